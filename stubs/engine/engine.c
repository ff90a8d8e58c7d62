/*
 * Stand-in for the game's native engine, which is not rebuilt here: a JNI library that implements
 * the Java side's six native methods so that its jobs run end to end. Each NetworkController
 * callback reports what it got through android.util.Log.d with the tag "engine"; SFXPlayer.runNative
 * hands SFXPlayer.writeOutput one block of square-wave samples, then sleeps a few milliseconds.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#define SHOWN_BYTES 64
#define BLOCK_SAMPLES 256

static void logd(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_NetworkController_loadComplete(
		JNIEnv *env, jclass cls, jbyteArray content, jint dataSize)
{
	jbyte head[SHOWN_BYTES];
	char text[SHOWN_BYTES + 32];
	int shown = dataSize < SHOWN_BYTES ? dataSize : SHOWN_BYTES;
	int length = snprintf(text, sizeof text, "loadComplete %d ", (int) dataSize);
	(*env)->GetByteArrayRegion(env, content, 0, shown, head);
	for (int i = 0; i < shown; i++)
		text[length++] = head[i] >= 32 && head[i] < 127 ? head[i] : '.';
	text[length] = '\0';
	logd(env, text);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_NetworkController_loadError(
		JNIEnv *env, jclass cls, jint responseCode)
{
	char text[32];
	snprintf(text, sizeof text, "loadError %d", (int) responseCode);
	logd(env, text);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_NetworkController_downloadComplete(
		JNIEnv *env, jclass cls, jint requestId)
{
	char text[48];
	snprintf(text, sizeof text, "downloadComplete %d", (int) requestId);
	logd(env, text);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_NetworkController_downloadLoadComplete(
		JNIEnv *env, jclass cls, jbyteArray content, jint dataSize, jint requestId)
{
	char text[64];
	snprintf(text, sizeof text, "downloadLoadComplete %d %d", (int) requestId, (int) dataSize);
	logd(env, text);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_NetworkController_downloadLoadError(
		JNIEnv *env, jclass cls, jint responseCode, jint requestId)
{
	char text[64];
	snprintf(text, sizeof text, "downloadLoadError %d %d", (int) responseCode, (int) requestId);
	logd(env, text);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_SFXPlayer_runNative(JNIEnv *env, jclass cls)
{
	jshort block[BLOCK_SAMPLES];
	struct timespec pause = {0, 5 * 1000 * 1000};
	for (int i = 0; i < BLOCK_SAMPLES; i++)
		block[i] = (i / 32) % 2 ? -1000 : 1000;
	jshortArray samples = (*env)->NewShortArray(env, BLOCK_SAMPLES);
	(*env)->SetShortArrayRegion(env, samples, 0, BLOCK_SAMPLES, block);
	jmethodID writeOutput = (*env)->GetStaticMethodID(env, cls, "writeOutput", "([S)V");
	(*env)->CallStaticVoidMethod(env, cls, writeOutput, samples);
	(*env)->DeleteLocalRef(env, samples);
	nanosleep(&pause, NULL);
}
