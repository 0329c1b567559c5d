/*
 * Stand-in for the audio token's native driver libAudioPass2003 (JNI bodies of
 * com.ft.key.audio.KeyDeviceWrapper): there is no key in a headset jack here, so the module
 * starts, resets and reports a fixed serial; the PKCS#11 side is the in-memory token of
 * stubs/java/iaik/pkcs/pkcs11/wrapper. Built by the Maven build with gcc.
 */
#include <jni.h>
#include <string.h>

static const char SERIAL[] = "AP2003-STANDIN";

JNIEXPORT jint JNICALL Java_com_ft_key_audio_KeyDeviceWrapper_Initialize(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ft_key_audio_KeyDeviceWrapper_Reset(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_ft_key_audio_KeyDeviceWrapper_ModuelStart(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_ft_key_audio_KeyDeviceWrapper_ModuelFinish(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL Java_com_ft_key_audio_KeyDeviceWrapper_IsDeviceMicSavePower(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ft_key_audio_KeyDeviceWrapper_GetDeviceSerial(JNIEnv *env, jclass cls, jint timeout,
        jbyteArray serialNo, jintArray length, jint sleepTime) {
    jint n = (jint) strlen(SERIAL);
    if ((*env)->GetArrayLength(env, serialNo) < n || (*env)->GetArrayLength(env, length) < 1)
        return 1;
    (*env)->SetByteArrayRegion(env, serialNo, 0, n, (const jbyte *) SERIAL);
    (*env)->SetIntArrayRegion(env, length, 0, 1, &n);
    return 0;
}
