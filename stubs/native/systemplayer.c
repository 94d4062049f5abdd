/*
 * Stand-in for the natives of com.talrolio.android.nil.tv.SystemPlayer in the app's native
 * decoder library (libcmplayer_*.so): the soft audio decoding that plays beside a muted
 * MediaPlayer. On Debian's FFmpeg libraries it opens the file's chosen audio track with
 * libavformat, makes the player's AudioTrack through its newAudioTrack(rate, channels, bufSize)
 * as the decoder does, and keeps a play clock that honours play, pause, seek and close, and the
 * volume boost. It decodes and plays no sound. One decoder at a time: the state is kept in
 * statics.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "playclock.h"
#include <libavformat/avformat.h>

static pthread_mutex_t sp_lock = PTHREAD_MUTEX_INITIALIZER;

static int sp_opened;
static struct play_clock sp_clock = {0, 0, 0, 0, 1.f};
static float sp_volume_multiplier = 1.f;

/*
 * Opens the file's audio track number options' first line (0 = the first audio stream; the
 * other lines are the decoder's flags) and makes the player's AudioTrack for it. 0 when it
 * opened, -1 when the file can't be read or has no such track. The clock starts paused at 0.
 */
JNIEXPORT jint JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativeOpen(JNIEnv *env, jobject thiz, jstring path,
		jint sdk_version, jstring options)
{
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	const char *copts = options ? (*env)->GetStringUTFChars(env, options, NULL) : NULL;
	int track = copts ? atoi(copts) : 0;
	AVFormatContext *fmt = NULL;
	int i, found = -1, rate = 0, channels = 0;
	long long duration = 0;
	jclass cls;
	jmethodID make;

	if (avformat_open_input(&fmt, cpath, NULL, NULL) == 0) {
		if (avformat_find_stream_info(fmt, NULL) >= 0) {
			for (i = 0; i < (int) fmt->nb_streams; i++) {
				if (fmt->streams[i]->codecpar->codec_type == AVMEDIA_TYPE_AUDIO && track-- == 0) {
					found = i;
					break;
				}
			}
			if (found >= 0) {
				rate = fmt->streams[found]->codecpar->sample_rate;
				channels = fmt->streams[found]->codecpar->ch_layout.nb_channels;
				if (fmt->duration != AV_NOPTS_VALUE)
					duration = fmt->duration / (AV_TIME_BASE / 1000);
			}
		}
		avformat_close_input(&fmt);
	}
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (copts)
		(*env)->ReleaseStringUTFChars(env, options, copts);
	if (found < 0)
		return -1;

	pthread_mutex_lock(&sp_lock);
	sp_opened = 1;
	clock_reset(&sp_clock, duration);
	pthread_mutex_unlock(&sp_lock);

	/* the decoder's output: 16-bit PCM, a second's worth of buffer */
	cls = (*env)->GetObjectClass(env, thiz);
	make = (*env)->GetMethodID(env, cls, "newAudioTrack", "(III)Landroid/media/AudioTrack;");
	if (make)
		(*env)->CallObjectMethod(env, thiz, make, rate, channels, rate * channels * 2);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	return 0;
}

/* Safe to call when nothing is open. */
JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativeClose(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sp_lock);
	sp_opened = 0;
	clock_reset(&sp_clock, 0);
	pthread_mutex_unlock(&sp_lock);
}

JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativePlay(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sp_lock);
	if (sp_opened)
		clock_play(&sp_clock);
	pthread_mutex_unlock(&sp_lock);
}

JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativePause(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sp_lock);
	clock_pause(&sp_clock);
	pthread_mutex_unlock(&sp_lock);
}

/* Moves the clock to time (ms), kept within the track. */
JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativeSeek(JNIEnv *env, jobject thiz, jlong time)
{
	pthread_mutex_lock(&sp_lock);
	if (sp_opened)
		clock_seek(&sp_clock, time);
	pthread_mutex_unlock(&sp_lock);
}

/* The boost over the stream volume: 1 is none, 2 twice as loud. */
JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativeSetVolumeMultiplier(JNIEnv *env, jobject thiz, jfloat multiplier)
{
	pthread_mutex_lock(&sp_lock);
	sp_volume_multiplier = multiplier;
	pthread_mutex_unlock(&sp_lock);
}

JNIEXPORT jfloat JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativeGetVolumeMultiplier(JNIEnv *env, jobject thiz)
{
	float v;
	pthread_mutex_lock(&sp_lock);
	v = sp_volume_multiplier;
	pthread_mutex_unlock(&sp_lock);
	return v;
}
