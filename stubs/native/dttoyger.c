/*
 * Stand-in for the native library "dttoyger" (outside code, not part of this program).
 * It exports the two message-channel calls of com.veldavan.zoloz.toyger.algorithm.Astro:
 * sub_message_channel_init opens the channel and says whether it did, and
 * sub_message_channel_ack takes a message's bytes and id on an open channel.
 */
#include <jni.h>

static int channel_open = 0;
static jlong last_acked_id = -1;

JNIEXPORT jboolean JNICALL
Java_com_veldavan_zoloz_toyger_algorithm_Astro_sub_1message_1channel_1init(JNIEnv *env, jclass clazz) {
    channel_open = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_veldavan_zoloz_toyger_algorithm_Astro_sub_1message_1channel_1ack(JNIEnv *env, jclass clazz,
                                                                        jbyteArray data, jlong id) {
    if (!channel_open) {
        jclass ex = (*env)->FindClass(env, "java/lang/IllegalStateException");
        (*env)->ThrowNew(env, ex, "message channel is not open");
        return;
    }
    if (data != NULL && (*env)->GetArrayLength(env, data) >= 0) {
        last_acked_id = id;
    }
}
