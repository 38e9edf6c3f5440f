/*
 * Stand-in for libnnm, the app's native library (SNPE network runner, YUV conversion and model
 * decryption), which is not in the tree. The Maven build compiles this file with gcc and the JNI
 * headers of the running JDK into target/native/libnnm.so; the tests find it through
 * java.library.path (surefire's argLine).
 *
 * No model file is read. A network is a handle slot whose input is 224 x 224 with batch 1, or the
 * batch given to nativeLoadNetworkWithChangingBatch. Outputs are computed from the input pixels
 * (packed ARGB ints) by these rules, with luma Y = (299 R + 587 G + 114 B) / 1000:
 *  - CVF (768 floats): output i is the mean luma / 255 of cell i of a 32 x 24 grid, row by row.
 *  - AE (1 float): the mean luma / 255 of the frame.
 *  - SR (one float per label): output k (k = 0..7) is the share of pixels whose colour code
 *    4 * (R >= 128) + 2 * (G >= 128) + (B >= 128) is k; the other outputs are 0.
 *  - OD (600 floats per batch image: 100 classes, 100 scores, 100 boxes y1 x1 y2 x2; the batch is
 *    laid out as the Java side reads it): row 0 is one box around the pixels that stand out from
 *    the image's mean colour (|R - mR| + |G - mG| + |B - mB| > 96); its score is the share of such
 *    pixels in the box and its class value the strongest mean channel of those pixels (0 red,
 *    1 green, 2 blue). Every other row is 0.
 *  - Face analysis (512 floats): the histogram of the crop's colours over the 8 x 8 x 8 bins of the
 *    top 3 bits of R, G and B, scaled to unit length. Pixels with alpha 0 (outside the frame) are
 *    skipped; with none left the call returns false.
 *  - nativeGetExecNs: the measured time of the handle's last execute call.
 * convertYUV420ToARGB8888 does the real conversion (BT.601, full range); hwc is not used. The model
 * decryption entry point (NNMUtils.o) decodes nothing and leaves its output untouched.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_NETS 64
#define INPUT_SIZE 224

static struct { int used; int batch; jlong execNs; } nets[MAX_NETS];
static pthread_mutex_t netsLock = PTHREAD_MUTEX_INITIALIZER;

static jlong nowNs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static int valid(jint p) {
    return p >= 0 && p < MAX_NETS && nets[p].used;
}

static int newNet(int batch) {
    int p = -1;
    pthread_mutex_lock(&netsLock);
    for (int i = 0; i < MAX_NETS && p < 0; i++) {
        if (!nets[i].used) {
            nets[i].used = 1;
            nets[i].batch = batch;
            nets[i].execNs = 0;
            p = i;
        }
    }
    pthread_mutex_unlock(&netsLock);
    return p;
}

#define R(c) (((c) >> 16) & 0xff)
#define G(c) (((c) >> 8) & 0xff)
#define B(c) ((c) & 0xff)
#define LUMA(c) ((299 * R(c) + 587 * G(c) + 114 * B(c)) / 1000.0f)

#define SNPE(name) Java_jp_co_welrirel_android_nnmodule_SNPENative_##name

JNIEXPORT jstring JNICALL SNPE(nativeGetVersion)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "nnm-stand-in");
}

JNIEXPORT jboolean JNICALL SNPE(nativeSetNativeLibDir)(JNIEnv *env, jclass c, jstring dir) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL SNPE(nativeSetCacheDir)(JNIEnv *env, jclass c, jstring dir) {
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL SNPE(nativeLoadNetwork)(JNIEnv *env, jclass c, jobject am, jstring name,
        jboolean obfuscated, jint runtime, jint preset, jobjectArray outputNames) {
    return newNet(1);
}

JNIEXPORT jint JNICALL SNPE(nativeLoadNetworkWithChangingBatch)(JNIEnv *env, jclass c, jobject am,
        jstring name, jboolean obfuscated, jint runtime, jint preset, jobjectArray outputNames,
        jstring inputName, jint batch) {
    return newNet(batch > 0 ? batch : 1);
}

JNIEXPORT void JNICALL SNPE(nativeRelease)(JNIEnv *env, jclass c, jint p) {
    pthread_mutex_lock(&netsLock);
    if (valid(p)) nets[p].used = 0;
    pthread_mutex_unlock(&netsLock);
}

JNIEXPORT jstring JNICALL SNPE(nativeGetInfoString)(JNIEnv *env, jclass c, jint p) {
    char s[64];
    snprintf(s, sizeof s, "is:%d:%d:%d", valid(p) ? nets[p].batch : 1, INPUT_SIZE, INPUT_SIZE);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jlong JNICALL SNPE(nativeGetExecNs)(JNIEnv *env, jclass c, jint p) {
    return valid(p) ? nets[p].execNs : 0;
}

/* The pixels and outputs of one execute call. */
typedef struct { jint *px; jsize n; jfloat *out; jsize outN; jlong start; } Call;

static int begin(JNIEnv *env, jint p, jintArray src, jfloatArray out, Call *k) {
    if (!valid(p) || src == NULL || out == NULL) return 0;
    k->start = nowNs();
    k->n = (*env)->GetArrayLength(env, src);
    k->outN = (*env)->GetArrayLength(env, out);
    k->px = (*env)->GetIntArrayElements(env, src, NULL);
    k->out = (*env)->GetFloatArrayElements(env, out, NULL);
    memset(k->out, 0, sizeof(jfloat) * k->outN);
    return 1;
}

static jboolean end(JNIEnv *env, jint p, jintArray src, jfloatArray out, Call *k, int ok) {
    (*env)->ReleaseIntArrayElements(env, src, k->px, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, out, k->out, 0);
    nets[p].execNs = nowNs() - k->start;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL SNPE(nativeExecuteCVF)(JNIEnv *env, jclass c, jint p, jint w, jint h,
        jintArray src, jint shape, jfloatArray out) {
    Call k;
    if (!begin(env, p, src, out, &k)) return JNI_FALSE;
    int ok = w > 0 && h > 0 && (jlong) w * h <= k.n;
    for (int i = 0; ok && i < 768 && i < k.outN; i++) {
        int x0 = (i % 32) * w / 32, x1 = (i % 32 + 1) * w / 32;
        int y0 = (i / 32) * h / 24, y1 = (i / 32 + 1) * h / 24;
        double sum = 0;
        int cnt = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++, cnt++) sum += LUMA(k.px[y * w + x]);
        k.out[i] = cnt ? (float) (sum / cnt / 255.0) : 0.0f;
    }
    return end(env, p, src, out, &k, ok);
}

JNIEXPORT jboolean JNICALL SNPE(nativeExecuteAE)(JNIEnv *env, jclass c, jint p, jint w, jint h,
        jintArray src, jint shape, jfloatArray out) {
    Call k;
    if (!begin(env, p, src, out, &k)) return JNI_FALSE;
    jlong n = (jlong) w * h;
    int ok = n > 0 && n <= k.n && k.outN > 0;
    double sum = 0;
    for (jlong i = 0; ok && i < n; i++) sum += LUMA(k.px[i]);
    if (ok) k.out[0] = (float) (sum / n / 255.0);
    return end(env, p, src, out, &k, ok);
}

JNIEXPORT jboolean JNICALL SNPE(nativeExecuteSR)(JNIEnv *env, jclass c, jint p, jint w, jint h,
        jintArray src, jint shape, jfloatArray out) {
    Call k;
    if (!begin(env, p, src, out, &k)) return JNI_FALSE;
    jlong n = (jlong) w * h;
    int ok = n > 0 && n <= k.n && k.outN >= 8;
    for (jlong i = 0; ok && i < n; i++) {
        jint px = k.px[i];
        k.out[4 * (R(px) >= 128) + 2 * (G(px) >= 128) + (B(px) >= 128)] += 1.0f / n;
    }
    return end(env, p, src, out, &k, ok);
}

/* Row 0 of one batch image of OD output; see the rule at the top. */
static void detect(const jint *px, int w, int h, jfloat *cls, jfloat *score, jfloat *box) {
    double mean[3] = {0, 0, 0}, hit[3] = {0, 0, 0};
    for (int i = 0; i < w * h; i++) {
        mean[0] += R(px[i]); mean[1] += G(px[i]); mean[2] += B(px[i]);
    }
    for (int ch = 0; ch < 3; ch++) mean[ch] /= (double) w * h;
    int x0 = w, y0 = h, x1 = -1, y1 = -1;
    long count = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            jint c = px[y * w + x];
            if (fabs(R(c) - mean[0]) + fabs(G(c) - mean[1]) + fabs(B(c) - mean[2]) <= 96) continue;
            count++;
            hit[0] += R(c); hit[1] += G(c); hit[2] += B(c);
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
        }
    }
    if (count == 0) return;
    *cls = (float) (hit[1] > hit[0] && hit[1] >= hit[2] ? 1 : hit[2] > hit[0] && hit[2] > hit[1] ? 2 : 0);
    *score = (float) count / ((float) (x1 - x0 + 1) * (y1 - y0 + 1));
    box[0] = (float) y0 / h;
    box[1] = (float) x0 / w;
    box[2] = (float) (y1 + 1) / h;
    box[3] = (float) (x1 + 1) / w;
}

JNIEXPORT jboolean JNICALL SNPE(nativeExecuteOD)(JNIEnv *env, jclass c, jint p, jint w, jint h,
        jintArray src, jint shape, jfloatArray out) {
    Call k;
    if (!begin(env, p, src, out, &k)) return JNI_FALSE;
    int batch = nets[p].batch;
    int ok = w > 0 && h > 0 && (jlong) w * h * batch <= k.n && k.outN >= 600 * batch;
    for (int b = 0; ok && b < batch; b++) {
        detect(k.px + (jlong) b * w * h, w, h,
               k.out + b * 100, k.out + 100 * batch + b * 100, k.out + 200 * batch + b * 400);
    }
    return end(env, p, src, out, &k, ok);
}

JNIEXPORT jboolean JNICALL SNPE(nativeExecuteFaceAnalysis)(JNIEnv *env, jclass c, jint p, jint w,
        jint h, jintArray src, jint shape, jfloatArray out) {
    Call k;
    if (!begin(env, p, src, out, &k)) return JNI_FALSE;
    jlong n = (jlong) w * h;
    int ok = n > 0 && n <= k.n && k.outN >= 512;
    double norm = 0;
    for (jlong i = 0; ok && i < n; i++) {
        jint px = k.px[i];
        if (((px >> 24) & 0xff) == 0) continue;
        k.out[(R(px) >> 5) * 64 + (G(px) >> 5) * 8 + (B(px) >> 5)] += 1.0f;
    }
    for (int i = 0; ok && i < 512; i++) norm += (double) k.out[i] * k.out[i];
    ok = ok && norm > 0;
    for (int i = 0; ok && i < 512; i++) k.out[i] = (float) (k.out[i] / sqrt(norm));
    return end(env, p, src, out, &k, ok);
}

static int clamp(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_nnmodule_PreprocessManager_convertYUV420ToARGB8888(
        JNIEnv *env, jclass c, jbyteArray yArr, jbyteArray uArr, jbyteArray vArr, jintArray outArr,
        jint w, jint h, jint yRowStride, jint uvRowStride, jint uvPixelStride, jboolean hwc) {
    jsize yn = (*env)->GetArrayLength(env, yArr), un = (*env)->GetArrayLength(env, uArr);
    jsize vn = (*env)->GetArrayLength(env, vArr), on = (*env)->GetArrayLength(env, outArr);
    jbyte *Y = (*env)->GetByteArrayElements(env, yArr, NULL);
    jbyte *U = (*env)->GetByteArrayElements(env, uArr, NULL);
    jbyte *V = (*env)->GetByteArrayElements(env, vArr, NULL);
    jint *out = (*env)->GetIntArrayElements(env, outArr, NULL);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w && y * w + x < on; x++) {
            int yi = y * yRowStride + x, ci = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
            float l = yi < yn ? (unsigned char) Y[yi] : 0;
            float cb = (ci < un ? (unsigned char) U[ci] : 128) - 128.0f;
            float cr = (ci < vn ? (unsigned char) V[ci] : 128) - 128.0f;
            int r = clamp((int) lrintf(l + 1.402f * cr));
            int g = clamp((int) lrintf(l - 0.344136f * cb - 0.714136f * cr));
            int b = clamp((int) lrintf(l + 1.772f * cb));
            out[y * w + x] = (jint) (0xff000000u | (unsigned) r << 16 | (unsigned) g << 8 | (unsigned) b);
        }
    }
    (*env)->ReleaseByteArrayElements(env, yArr, Y, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, uArr, U, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, vArr, V, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, outArr, out, 0);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_nnmodule_NNMUtils_o(JNIEnv *env, jclass c,
        jbyteArray enc, jbyteArray act) {
}
