/*
 * Stand-in for the game's native engine (libsandstorm.so): not the engine. It implements every
 * native method that the Java code declares and does nothing but return plain values, so that
 * the game screen, its renderer and its audio can run without the real engine.
 */
#include <jni.h>

#define FN(cls, name) Java_com_solsatra_android_GAND_GloftMCHP_##cls##_##name

/* Sandstorm */
JNIEXPORT void JNICALL FN(Sandstorm, nativeInit)(JNIEnv *env, jclass cls) {}

/* SandstormGLSurfaceView */
JNIEXPORT void JNICALL FN(SandstormGLSurfaceView, nativePause)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(SandstormGLSurfaceView, nativeResume)(JNIEnv *env, jobject self) {}

/* SandstormRenderer */
JNIEXPORT void JNICALL FN(SandstormRenderer, nativeResize)(JNIEnv *env, jclass cls, jint width, jint height) {}
JNIEXPORT void JNICALL FN(SandstormRenderer, nativeRender)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(SandstormRenderer, nativeInit)(JNIEnv *env, jobject self, jint support_keyboard,
		jint flag_one, jint device_width, jint device_height, jint lang_supported) {}
JNIEXPORT void JNICALL FN(SandstormRenderer, nativeDestroy)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(SandstormRenderer, nativeGetJNIEnv)(JNIEnv *env, jobject self) {}

/* GLMediaPlayer: small fixed counts, so that its arrays exist */
JNIEXPORT jint JNICALL FN(GLMediaPlayer, nativeGetTotalSounds)(JNIEnv *env, jclass cls) { return 16; }
JNIEXPORT jint JNICALL FN(GLMediaPlayer, nativeGetTotalSoundsOfSameInstance)(JNIEnv *env, jclass cls) { return 3; }
JNIEXPORT void JNICALL FN(GLMediaPlayer, nativeInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(GLMediaPlayer, nativeSetStopOnMusic)(JNIEnv *env, jclass cls, jint stopOnMusic) {}
