/* Stand-in for the native presenter libgow3present.so (a renderer, not rebuilt here): implements Gow3Present's natives, keeps the surface it is given and counts frames while one is held. */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject surface;
static jboolean fullscreen;
static jlong frames;

/* Any app name is accepted: there is no real presenter to match it against. */
JNIEXPORT jstring JNICALL Java_ro_cymerel_fexdroid_Gow3Present_nativeStart(JNIEnv *env, jclass cls, jstring app) {
    return (*env)->NewStringUTF(env, "present running");
}

/* Replaces the held surface; null releases it. */
JNIEXPORT void JNICALL Java_ro_cymerel_fexdroid_Gow3Present_nativeSetSurface(JNIEnv *env, jclass cls, jobject s) {
    pthread_mutex_lock(&lock);
    if (surface) (*env)->DeleteGlobalRef(env, surface);
    surface = s ? (*env)->NewGlobalRef(env, s) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_ro_cymerel_fexdroid_Gow3Present_nativeSetFullscreen(JNIEnv *env, jclass cls, jboolean on) {
    pthread_mutex_lock(&lock);
    fullscreen = on;
    pthread_mutex_unlock(&lock);
}

/* One frame is "presented" per query while a surface is held. */
JNIEXPORT jlong JNICALL Java_ro_cymerel_fexdroid_Gow3Present_nativeFrames(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (surface) frames++;
    jlong count = frames;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT void JNICALL Java_ro_cymerel_fexdroid_Gow3Present_nativeShutdown(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (surface) (*env)->DeleteGlobalRef(env, surface);
    surface = NULL;
    pthread_mutex_unlock(&lock);
}
