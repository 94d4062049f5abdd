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
#include <time.h>
#include <libavformat/avformat.h>

static pthread_mutex_t sp_lock = PTHREAD_MUTEX_INITIALIZER;

static int sp_opened;
static int sp_playing;
static long long sp_duration_ms;	/* 0 when unknown */
static long long sp_base_ms;		/* the clock: sp_base_ms + (now - sp_anchor_ms) while playing */
static long long sp_anchor_ms;
static float sp_volume_multiplier = 1.f;

static long long sp_now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* The position now, held at the end of a track of known length. Called with the lock held. */
static long long sp_position(void)
{
	long long pos = sp_base_ms;
	if (sp_playing)
		pos += sp_now_ms() - sp_anchor_ms;
	if (sp_duration_ms > 0 && pos > sp_duration_ms)
		pos = sp_duration_ms;
	return pos;
}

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
	sp_playing = 0;
	sp_base_ms = 0;
	sp_anchor_ms = sp_now_ms();
	sp_duration_ms = duration;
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
	sp_playing = 0;
	sp_base_ms = 0;
	sp_duration_ms = 0;
	pthread_mutex_unlock(&sp_lock);
}

JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativePlay(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sp_lock);
	if (sp_opened && !sp_playing) {
		sp_anchor_ms = sp_now_ms();
		sp_playing = 1;
	}
	pthread_mutex_unlock(&sp_lock);
}

JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativePause(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sp_lock);
	if (sp_playing) {
		sp_base_ms = sp_position();
		sp_playing = 0;
	}
	pthread_mutex_unlock(&sp_lock);
}

/* Moves the clock to time (ms), kept within the track. */
JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_SystemPlayer_nativeSeek(JNIEnv *env, jobject thiz, jlong time)
{
	pthread_mutex_lock(&sp_lock);
	if (sp_opened) {
		if (time < 0)
			time = 0;
		if (sp_duration_ms > 0 && time > sp_duration_ms)
			time = sp_duration_ms;
		sp_base_ms = time;
		sp_anchor_ms = sp_now_ms();
	}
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
