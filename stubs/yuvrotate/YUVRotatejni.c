/*
 * Stand-in for libYUVRotatejni, the native library that ThunderViewBase loads for its
 * rotateNV21, which is not in the tree. The Maven build compiles this file with gcc and the JNI
 * headers of the running JDK into target/native/libYUVRotatejni.so, found through
 * java.library.path like libnnm.
 *
 * rotateNV21(src, dst, width, height, direction) does the real work: it turns the NV21 image src
 * (width x height: the Y plane, then interleaved V and U at half resolution) clockwise by
 * direction degrees (0, 90, 180 or 270; any other value copies) into dst, which then holds a
 * height x width image for 90 and 270.
 */
#include <jni.h>

/* Where the sample at (x, y) of a w x h plane lands when turned clockwise by deg. */
static int turned(int x, int y, int w, int h, int deg) {
    switch (deg) {
        case 90: return x * h + (h - 1 - y);
        case 180: return (h - 1 - y) * w + (w - 1 - x);
        case 270: return (w - 1 - x) * h + y;
        default: return y * w + x;
    }
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_cameraaimanager_aicontrol_ThunderViewBase_rotateNV21(
        JNIEnv *env, jobject self, jbyteArray srcArr, jbyteArray dstArr, jint w, jint h, jint deg) {
    jsize need = w * h + 2 * (w / 2) * (h / 2);
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, srcArr) < need
            || (*env)->GetArrayLength(env, dstArr) < need) return;
    jbyte *src = (*env)->GetByteArrayElements(env, srcArr, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, dstArr, NULL);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) dst[turned(x, y, w, h, deg)] = src[y * w + x];
    int cw = w / 2, ch = h / 2;
    jbyte *suv = src + w * h, *duv = dst + w * h;
    for (int y = 0; y < ch; y++) {
        for (int x = 0; x < cw; x++) {
            int to = turned(x, y, cw, ch, deg);
            duv[2 * to] = suv[2 * (y * cw + x)];
            duv[2 * to + 1] = suv[2 * (y * cw + x) + 1];
        }
    }
    (*env)->ReleaseByteArrayElements(env, srcArr, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dstArr, dst, 0);
}
