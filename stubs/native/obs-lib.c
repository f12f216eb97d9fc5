/*
 * Stand-in for the app's native library "obs-lib" (loaded by cn.com.jalranix.obslib.utils.NativeUtils),
 * which is not in the tree. The real library signs the token requests sent to the project's token
 * service; this one decodes nothing and holds no secret. Each function returns a value made from its
 * argument only: the FNV-1a 64-bit hash, as 16 lower-case hex digits, of "<tag>:<timestamp>", with tag
 * "bos", "huawei" or "ali". The storage stand-in (stubs/server/java/standin/storage) computes the
 * same value to accept the request.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

static jstring state_of(JNIEnv *env, const char *tag, jstring timestamp) {
    uint64_t hash = 14695981039346656037ULL;
    const char *p;
    const char *ts = timestamp ? (*env)->GetStringUTFChars(env, timestamp, NULL) : NULL;
    char out[17];

    for (p = tag; *p; p++) { hash ^= (unsigned char) *p; hash *= 1099511628211ULL; }
    hash ^= (unsigned char) ':'; hash *= 1099511628211ULL;
    if (ts) {
        for (p = ts; *p; p++) { hash ^= (unsigned char) *p; hash *= 1099511628211ULL; }
        (*env)->ReleaseStringUTFChars(env, timestamp, ts);
    }
    snprintf(out, sizeof out, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_cn_com_jalranix_obslib_utils_NativeUtils_getBaiduBosState(JNIEnv *env, jclass cls, jstring timestamp) {
    return state_of(env, "bos", timestamp);
}

JNIEXPORT jstring JNICALL
Java_cn_com_jalranix_obslib_utils_NativeUtils_getHuaWeiCloudToken(JNIEnv *env, jclass cls, jstring timestamp) {
    return state_of(env, "huawei", timestamp);
}

JNIEXPORT jstring JNICALL
Java_cn_com_jalranix_obslib_utils_NativeUtils_getAliOssStsToken(JNIEnv *env, jclass cls, jstring timestamp) {
    return state_of(env, "ali", timestamp);
}
