#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): puts the AAR libraries' classes on the class path,
# runs Debian's aapt over the app's and the libraries' resources (R.java and the resource apk), and writes
# the config that tells Robolectric where the resource apk, manifest and assets are.
set -euo pipefail
framework="$1"
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/aar-classes" "$t/aar-res" "$t/generated-sources/r" "$t/android-test/com/android/tools"

res_args=()
packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name/"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  fi
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$t/aar-classes" >/dev/null 2>&1 || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    rm -rf "$t/aar-res/$name" && cp -r "$dir/res" "$t/aar-res/$name"
    # Debian's aapt (not aapt2) rejects three forms used by newer AARs
    find "$t/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find "$t/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$t/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# the compiler and the tests see the libraries' classes through the output folder
cp -r "$t/aar-classes/." "$t/classes/"
extra=$(IFS=:; echo "${packages[*]}"):cn.com.jalranix.lib

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" --extra-packages "$extra" -F "$t/android-test/resources.ap_"

cat > "$t/android-test/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/android-test/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=cn.com.jalranix.list
PROPS

# native stand-ins (stubs/native) and the TLS key store of the BOS stand-in (not committed)
mkdir -p "$t/native" "$t/standin"
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
for lib in app-lib obs-lib; do
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$t/native/lib$lib.so" "$base/stubs/native/$lib.c"
done
[ -f "$t/standin/standin.p12" ] || "$jh/bin/keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
  -keystore "$t/standin/standin.p12" -storepass standin -keypass standin
