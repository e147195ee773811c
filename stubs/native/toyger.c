/*
 * Stand-in for the native face algorithm library "toyger" (outside code, not part of this
 * program), behind com.veldavan.toyger.base.face.ToygerFaceService.
 *
 * It judges each NV21 frame from its luma (the first width*height bytes) alone:
 *  - the face region is the centre of the frame: columns width/4 .. 3*width/4-1, rows
 *    height/4 .. 3*height/4-1;
 *  - no face (tip 1) when the mean luma of the face region differs from the mean luma of the
 *    rest of the frame by less than 16;
 *  - too dark (tip 8) when the face region's mean is below 60, too bright (tip 8) above 200;
 *  - otherwise the face is fine (tip 0) with quality 100 - |mean - 128| * 100 / 128.
 * After 5 fine frames in a row the capture is complete; the frame of best quality among them
 * is kept. A frame that is not fine starts the count again.
 * The lips moved (the 8th value) when the mean luma of the mouth area, the centre of the face
 * region (columns 3*width/8 .. 5*width/8-1, rows 3*height/8 .. 5*height/8-1), differs by 8 or
 * more from the previous frame's.
 * The real algorithm's parameters (the protocol's algorithm section, the face regions and
 * actions the screen reports) are accepted and not used.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define GOOD_FRAMES_NEEDED 5
#define MIN_CONTRAST 16
#define MIN_LUMA 60
#define MAX_LUMA 200
#define MIN_LIP_CHANGE 8

static int good_frames = 0;
static unsigned char *best = NULL;
static int best_size = 0;
static int best_info[8];
static int last_mouth = -1;

static void reset_run(void) {
    good_frames = 0;
    free(best);
    best = NULL;
    best_size = 0;
    memset(best_info, 0, sizeof(best_info));
}

JNIEXPORT jboolean JNICALL
Java_com_veldavan_toyger_base_face_ToygerFaceService_nativeInit(JNIEnv *env, jclass clazz, jstring params) {
    reset_run();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_veldavan_toyger_base_face_ToygerFaceService_nativeConfig(JNIEnv *env, jclass clazz, jstring params) {
}

JNIEXPORT jintArray JNICALL
Java_com_veldavan_toyger_base_face_ToygerFaceService_nativeProcess(JNIEnv *env, jclass clazz, jbyteArray frame,
                                                                   jint width, jint height) {
    jint result[8] = {1, 0, 0, width / 4, height / 4, width * 3 / 4 - 1, height * 3 / 4 - 1, 0};
    jsize length = (*env)->GetArrayLength(env, frame);
    if (width > 0 && height > 0 && length >= width * height) {
        jbyte *luma = (*env)->GetByteArrayElements(env, frame, NULL);
        long long in_sum = 0, all_sum = 0, mouth_sum = 0;
        int in_count = 0, mouth_count = 0, x, y;
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                int value = (unsigned char) luma[y * width + x];
                all_sum += value;
                if (x >= result[3] && x <= result[5] && y >= result[4] && y <= result[6]) {
                    in_sum += value;
                    in_count++;
                }
                if (x >= width * 3 / 8 && x < width * 5 / 8 && y >= height * 3 / 8 && y < height * 5 / 8) {
                    mouth_sum += value;
                    mouth_count++;
                }
            }
        }
        int in_mean = (int) (in_sum / in_count);
        int out_count = width * height - in_count;
        int out_mean = out_count > 0 ? (int) ((all_sum - in_sum) / out_count) : in_mean;
        int contrast = abs(in_mean - out_mean);
        int mouth = (int) (mouth_sum / mouth_count);
        result[7] = last_mouth >= 0 && abs(mouth - last_mouth) >= MIN_LIP_CHANGE;
        last_mouth = mouth;
        if (contrast < MIN_CONTRAST) {
            result[0] = 1;
        } else if (in_mean < MIN_LUMA || in_mean > MAX_LUMA) {
            result[0] = 8;
        } else {
            result[0] = 0;
            result[1] = 100 - abs(in_mean - 128) * 100 / 128;
        }
        if (result[0] == 0) {
            good_frames++;
            if (best == NULL || result[1] > best_info[2]) {
                if (best_size != length) {
                    free(best);
                    best = malloc(length);
                    best_size = length;
                }
                memcpy(best, luma, length);
                best_info[0] = width;
                best_info[1] = height;
                best_info[2] = result[1];
                memcpy(&best_info[3], &result[3], 4 * sizeof(jint));
                best_info[7] = contrast > 100 ? 100 : contrast;
            }
            result[2] = good_frames >= GOOD_FRAMES_NEEDED;
        } else {
            reset_run();
        }
        (*env)->ReleaseByteArrayElements(env, frame, luma, JNI_ABORT);
    }
    jintArray out = (*env)->NewIntArray(env, 8);
    (*env)->SetIntArrayRegion(env, out, 0, 8, result);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_veldavan_toyger_base_face_ToygerFaceService_nativeBestFrame(JNIEnv *env, jclass clazz) {
    if (best == NULL) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, best_size);
    (*env)->SetByteArrayRegion(env, out, 0, best_size, (const jbyte *) best);
    return out;
}

JNIEXPORT jintArray JNICALL
Java_com_veldavan_toyger_base_face_ToygerFaceService_nativeBestInfo(JNIEnv *env, jclass clazz) {
    jintArray out = (*env)->NewIntArray(env, 8);
    (*env)->SetIntArrayRegion(env, out, 0, 8, (const jint *) best_info);
    return out;
}

/* 107 (retry), 108 (countdown ran out) and 109 (close pressed) end the run; 102 and 106 are not used. */
JNIEXPORT void JNICALL
Java_com_veldavan_toyger_base_face_ToygerFaceService_nativeUpdateState(JNIEnv *env, jclass clazz, jint code,
                                                                       jstring payload) {
    if (code == 107 || code == 108 || code == 109) {
        reset_run();
    }
}

JNIEXPORT void JNICALL
Java_com_veldavan_toyger_base_face_ToygerFaceService_nativeReset(JNIEnv *env, jclass clazz) {
    reset_run();
}

JNIEXPORT void JNICALL
Java_com_veldavan_toyger_base_face_ToygerFaceService_nativeRelease(JNIEnv *env, jclass clazz) {
    reset_run();
}
