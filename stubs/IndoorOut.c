/*
 * Stand-in for libIndoorOut, the lock's native frame library, which is not to be had.
 *
 * JniClient.java2cEx(frame, payload, 0, 0, type) fills frame with the command frame
 *   [0xaa, length, type, payload..., checksum, 0x0a]
 * where the payload takes what the frame's length leaves (length - 5 bytes, zero-padded) and the
 * checksum is the low byte of the sum of every byte before it. It returns the frame's length.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_renvovio_safedoor_util_JniClient_java2cEx(JNIEnv *env, jclass cls,
        jbyteArray frame, jbyteArray payload, jint inLen, jint outLen, jint type) {
    jsize len = (*env)->GetArrayLength(env, frame);
    jsize payloadLen = (*env)->GetArrayLength(env, payload);
    jbyte *out, *in;
    jsize i;
    unsigned int sum = 0;

    if (len < 5) {
        return 0;
    }
    out = (*env)->GetByteArrayElements(env, frame, NULL);
    in = (*env)->GetByteArrayElements(env, payload, NULL);
    out[0] = (jbyte) 0xaa;
    out[1] = (jbyte) len;
    out[2] = (jbyte) type;
    for (i = 0; i < len - 5; i++) {
        out[3 + i] = i < payloadLen ? in[i] : 0;
    }
    for (i = 0; i < len - 2; i++) {
        sum += (unsigned char) out[i];
    }
    out[len - 2] = (jbyte) sum;
    out[len - 1] = 0x0a;
    (*env)->ReleaseByteArrayElements(env, payload, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, frame, out, 0);
    return len;
}
