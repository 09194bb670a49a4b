/*
 * Stand-in for the native core's JNI layer (library quavatia_android_jni): binds the natives of
 * com.quavatia.jni.QuavaTiaJNI that the app calls to the core stand-in in quavatia_ffi.
 */
#include <jni.h>
#include <stdlib.h>

int quavatia_run(const char *toml);
char *quavatia_info(void);
int quavatia_verify_fresh(const char *name);
int quavatia_set_tun(const char *name, int fd);
int quavatia_retain(const char **names, int count);

JNIEXPORT jint JNICALL Java_com_quavatia_jni_QuavaTiaJNI_runPersonalVpnInstance(
        JNIEnv *env, jclass type, jstring toml) {
    if (!toml) return 1;
    const char *text = (*env)->GetStringUTFChars(env, toml, NULL);
    int result = quavatia_run(text);
    (*env)->ReleaseStringUTFChars(env, toml, text);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_quavatia_jni_QuavaTiaJNI_collectNetworkInfos(
        JNIEnv *env, jclass type) {
    char *info = quavatia_info();
    jstring result = (*env)->NewStringUTF(env, info);
    free(info);
    return result;
}

JNIEXPORT jint JNICALL Java_com_quavatia_jni_QuavaTiaJNI_verifyPinnedPrivateHostFresh(
        JNIEnv *env, jclass type, jstring name, jbyteArray fingerprint) {
    if (!name) return 0;
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    int result = quavatia_verify_fresh(text);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return result;
}

JNIEXPORT jint JNICALL Java_com_quavatia_jni_QuavaTiaJNI_setTunFd(
        JNIEnv *env, jclass type, jstring name, jint fd) {
    if (!name) return 1;
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    int result = quavatia_set_tun(text, fd);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return result;
}

JNIEXPORT jint JNICALL Java_com_quavatia_jni_QuavaTiaJNI_retainNetworkInstance(
        JNIEnv *env, jclass type, jobjectArray names) {
    int count = names ? (*env)->GetArrayLength(env, names) : 0;
    const char **texts = calloc(count + 1, sizeof *texts);
    jstring *strings = calloc(count + 1, sizeof *strings);
    for (int i = 0; i < count; i++) {
        strings[i] = (*env)->GetObjectArrayElement(env, names, i);
        texts[i] = strings[i] ? (*env)->GetStringUTFChars(env, strings[i], NULL) : "";
    }
    int result = quavatia_retain(texts, count);
    for (int i = 0; i < count; i++)
        if (strings[i]) (*env)->ReleaseStringUTFChars(env, strings[i], texts[i]);
    free(texts);
    free(strings);
    return result;
}
