/*
 * Stand-in for the app's native library "app-lib" (loaded by cn.com.jalranix.lib.utils.NativeUtils),
 * which is not in the tree. The real library makes the "state" value sent with the session and start
 * requests; this one decodes nothing and holds no secret. getProjectState returns the FNV-1a 64-bit
 * hash, as 16 lower-case hex digits, of "app:<version>:<packageName>", made from its arguments only.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

static uint64_t fnv(uint64_t hash, const char *s) {
    for (; s && *s; s++) { hash ^= (unsigned char) *s; hash *= 1099511628211ULL; }
    return hash;
}

JNIEXPORT jstring JNICALL
Java_cn_com_jalranix_lib_utils_NativeUtils_getProjectState(JNIEnv *env, jclass cls, jstring version, jstring packageName) {
    const char *v = version ? (*env)->GetStringUTFChars(env, version, NULL) : NULL;
    const char *p = packageName ? (*env)->GetStringUTFChars(env, packageName, NULL) : NULL;
    uint64_t hash = fnv(14695981039346656037ULL, "app:");
    char out[17];

    hash = fnv(hash, v);
    hash = fnv(hash, ":");
    hash = fnv(hash, p);
    if (v) (*env)->ReleaseStringUTFChars(env, version, v);
    if (p) (*env)->ReleaseStringUTFChars(env, packageName, p);
    snprintf(out, sizeof out, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, out);
}
