/*
 * Stand-in for the app's native decoder (libcmplayer_*.so): the natives of
 * com.talrolio.android.nil.tv.CMPlayer, on Debian's FFmpeg libraries. It opens the file with
 * libavformat and reads its facts (duration, size, picture size, frame rate), tells
 * NativeSurfaceView the picture size and makes the player's AudioTrack as the decoder does, and
 * keeps a play clock that honours play, pause, seek, speed and the end. It draws no picture and
 * plays no sound. One player at a time: the state is kept in statics.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include "playclock.h"
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/avutil.h>

/* how many frames nativeOpen decodes to learn the average decode time */
#define DECODE_SAMPLE_FRAMES 10

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int opened;
static char file_path[4096];
static long long file_size;		/* bytes */
static int video_width, video_height;
static int fps100;			/* frames per second x 100, -1 without a video stream */
static int dec_avg_ms;			/* average decode time of a video frame */
static int subtitle_streams;
static char container[64], video_codec[64], audio_codec[64];
static char play_params[256];		/* "track\nsubtitle[\nhasSub]" as the player passed it */

static struct play_clock clk = {0, 0, 0, 0, 1.f};
static float volume_multiplier = 1.f;

static jobject audio_buffer;		/* global reference to nativeInitAudioBuffer's buffer */

/* Decodes up to DECODE_SAMPLE_FRAMES frames of the video stream; the average time in ms. */
static int measure_decode(AVFormatContext *fmt, int stream)
{
	const AVCodec *codec = avcodec_find_decoder(fmt->streams[stream]->codecpar->codec_id);
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	int frames = 0;
	long long start, spent = 0;

	if (!codec || !(ctx = avcodec_alloc_context3(codec)))
		return 0;
	pkt = av_packet_alloc();
	frame = av_frame_alloc();
	if (pkt && frame && avcodec_parameters_to_context(ctx, fmt->streams[stream]->codecpar) >= 0
			&& avcodec_open2(ctx, codec, NULL) >= 0) {
		while (frames < DECODE_SAMPLE_FRAMES && av_read_frame(fmt, pkt) >= 0) {
			if (pkt->stream_index == stream) {
				start = clock_now_ms();
				if (avcodec_send_packet(ctx, pkt) >= 0)
					while (avcodec_receive_frame(ctx, frame) >= 0)
						frames++;
				spent += clock_now_ms() - start;
			}
			av_packet_unref(pkt);
		}
	}
	av_frame_free(&frame);
	av_packet_free(&pkt);
	avcodec_free_context(&ctx);
	return frames > 0 ? (int) (spent / frames) : 0;
}

/* Up-call: NativeSurfaceView.setVideoSize(width, height). */
static void report_video_size(JNIEnv *env, int width, int height)
{
	jclass cls = (*env)->FindClass(env, "com/talrolio/android/nil/tv/NativeSurfaceView");
	jmethodID set;
	if (cls && (set = (*env)->GetStaticMethodID(env, cls, "setVideoSize", "(II)V")))
		(*env)->CallStaticVoidMethod(env, cls, set, width, height);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
}

/* Up-call: the player's newAudioTrack(rate, channels, bufSize), as the decoder makes its output. */
static void make_audio_track(JNIEnv *env, jobject player, int rate, int channels)
{
	jclass cls = (*env)->GetObjectClass(env, player);
	jmethodID make = (*env)->GetMethodID(env, cls, "newAudioTrack", "(III)Landroid/media/AudioTrack;");
	if (make)
		(*env)->CallObjectMethod(env, player, make, rate, channels, rate * channels * 2);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
}

/* Closes the opened file. Called with the lock held. */
static void close_file(void)
{
	opened = 0;
	clock_reset(&clk, 0);
	file_size = 0;
	video_width = video_height = 0;
	fps100 = -1;
	dec_avg_ms = 0;
	subtitle_streams = 0;
	file_path[0] = container[0] = video_codec[0] = audio_codec[0] = play_params[0] = 0;
}

/* 0 when the file opened as media, -1 when it can't be read as media. The clock starts paused
 * at 0. */
JNIEXPORT jint JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeOpen(JNIEnv *env, jobject thiz, jstring path,
		jint openFlag, jstring extra, jint extraFlag)
{
	const char *cpath, *cextra;
	AVFormatContext *fmt = NULL;
	struct stat st;
	int video = -1, audio = -1, width = 0, height = 0, rate = 0, channels = 0;
	unsigned i;

	if (path == NULL)
		return -1;
	cpath = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&lock);
	close_file();
	if (avformat_open_input(&fmt, cpath, NULL, NULL) != 0) {
		pthread_mutex_unlock(&lock);
		(*env)->ReleaseStringUTFChars(env, path, cpath);
		return -1;
	}
	if (avformat_find_stream_info(fmt, NULL) < 0) {
		avformat_close_input(&fmt);
		pthread_mutex_unlock(&lock);
		(*env)->ReleaseStringUTFChars(env, path, cpath);
		return -1;
	}
	snprintf(file_path, sizeof(file_path), "%s", cpath);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (extra != NULL) {
		cextra = (*env)->GetStringUTFChars(env, extra, NULL);
		snprintf(play_params, sizeof(play_params), "%s", cextra);
		(*env)->ReleaseStringUTFChars(env, extra, cextra);
	}

	for (i = 0; i < fmt->nb_streams; i++) {
		AVStream *s = fmt->streams[i];
		enum AVMediaType type = s->codecpar->codec_type;
		if (type == AVMEDIA_TYPE_VIDEO && video < 0 && !(s->disposition & AV_DISPOSITION_ATTACHED_PIC))
			video = i;
		else if (type == AVMEDIA_TYPE_AUDIO && audio < 0)
			audio = i;
		else if (type == AVMEDIA_TYPE_SUBTITLE)
			subtitle_streams++;
	}
	clk.duration_ms = fmt->duration > 0 ? fmt->duration / 1000 : 0;
	file_size = fmt->pb && avio_size(fmt->pb) > 0 ? avio_size(fmt->pb)
			: (stat(file_path, &st) == 0 ? (long long) st.st_size : 0);
	snprintf(container, sizeof(container), "%s", fmt->iformat->name);
	container[strcspn(container, ",")] = 0;
	if (video >= 0) {
		AVStream *s = fmt->streams[video];
		AVRational r = s->avg_frame_rate.den ? s->avg_frame_rate : s->r_frame_rate;
		width = video_width = s->codecpar->width;
		height = video_height = s->codecpar->height;
		fps100 = r.den ? (int) (av_q2d(r) * 100 + 0.5) : -1;
		snprintf(video_codec, sizeof(video_codec), "%s", avcodec_get_name(s->codecpar->codec_id));
		dec_avg_ms = measure_decode(fmt, video);
	}
	if (audio >= 0) {
		rate = fmt->streams[audio]->codecpar->sample_rate;
		channels = fmt->streams[audio]->codecpar->ch_layout.nb_channels;
		snprintf(audio_codec, sizeof(audio_codec), "%s", avcodec_get_name(fmt->streams[audio]->codecpar->codec_id));
	}
	avformat_close_input(&fmt);
	opened = 1;
	clk.anchor_ms = clock_now_ms();
	pthread_mutex_unlock(&lock);

	report_video_size(env, width, height);
	if (audio >= 0)
		make_audio_track(env, thiz, rate, channels);
	return 0;
}

JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeClose(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	close_file();
	if (audio_buffer) {
		(*env)->DeleteGlobalRef(env, audio_buffer);
		audio_buffer = NULL;
	}
	pthread_mutex_unlock(&lock);
	report_video_size(env, 0, 0);
}

JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativePlay(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	if (opened)
		clock_play(&clk);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativePause(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	clock_pause(&clk);
	pthread_mutex_unlock(&lock);
}

/* Moves the clock to time (ms), kept within the file. */
JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeSeek(JNIEnv *env, jobject thiz, jlong time)
{
	pthread_mutex_lock(&lock);
	if (opened)
		clock_seek(&clk, time);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetCurrTime(JNIEnv *env, jobject thiz)
{
	long long pos;
	pthread_mutex_lock(&lock);
	pos = opened ? clock_position(&clk) : 0;
	pthread_mutex_unlock(&lock);
	return pos;
}

JNIEXPORT jlong JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetDurationTime(JNIEnv *env, jobject thiz)
{
	long long d;
	pthread_mutex_lock(&lock);
	d = clk.duration_ms;
	pthread_mutex_unlock(&lock);
	return d;
}

/* 1 once the clock has reached the end of a file of known length. */
JNIEXPORT jint JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetEnd(JNIEnv *env, jobject thiz)
{
	int end;
	pthread_mutex_lock(&lock);
	end = opened && clk.duration_ms > 0 && clock_position(&clk) >= clk.duration_ms;
	pthread_mutex_unlock(&lock);
	return end;
}

/* The play rate: 1 is normal, 2 twice as fast. */
JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeSetPlayMultiplier(JNIEnv *env, jobject thiz, jfloat multiplier)
{
	pthread_mutex_lock(&lock);
	if (multiplier > 0)
		clock_set_speed(&clk, multiplier);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeSetVolumeMultiplier(JNIEnv *env, jobject thiz, jfloat multiplier)
{
	pthread_mutex_lock(&lock);
	volume_multiplier = multiplier;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetVolumeMultiplier(JNIEnv *env, jobject thiz)
{
	float v;
	pthread_mutex_lock(&lock);
	v = volume_multiplier;
	pthread_mutex_unlock(&lock);
	return v;
}

/* A music file: its cover picture, if any, is no video to show. */
JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeSetIsAudioFile(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	fps100 = -1;
	dec_avg_ms = 0;
	pthread_mutex_unlock(&lock);
}

/* Frames per second x 100 (2997 for 29.97), -1 when there is no video. */
JNIEXPORT jint JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetFPS(JNIEnv *env, jobject thiz)
{
	int f;
	pthread_mutex_lock(&lock);
	f = opened ? fps100 : -1;
	pthread_mutex_unlock(&lock);
	return f;
}

/* The average decode time of a video frame in ms, measured on the first frames at the open. */
JNIEXPORT jint JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetVideoDecAvgTime(JNIEnv *env, jobject thiz)
{
	int t;
	pthread_mutex_lock(&lock);
	t = dec_avg_ms;
	pthread_mutex_unlock(&lock);
	return t;
}

/* The opened file's facts: path;size;duration ms;container;video codec WxH;audio codec. */
JNIEXPORT jstring JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetFileInfo(JNIEnv *env, jobject thiz)
{
	char buf[4400];
	pthread_mutex_lock(&lock);
	snprintf(buf, sizeof(buf), "%s;%lld;%lld;%s;%s %dx%d;%s", file_path, file_size, clk.duration_ms,
			container, video_codec, video_width, video_height, audio_codec);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, buf);
}

/* The play state: state;position;duration;speed;volume multiplier;play parameters. */
JNIEXPORT jstring JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetPlayInfo(JNIEnv *env, jobject thiz)
{
	char buf[512];
	pthread_mutex_lock(&lock);
	snprintf(buf, sizeof(buf), "%s;%lld;%lld;%.2f;%.2f;%s",
			!opened ? "closed" : (clk.playing ? "playing" : "paused"),
			opened ? clock_position(&clk) : 0, clk.duration_ms, clk.speed, volume_multiplier, play_params);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, buf);
}

/* Keeps the buffer the decoder's sound would be written to (this stand-in writes none). */
JNIEXPORT void JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeInitAudioBuffer(JNIEnv *env, jobject thiz, jbyteArray buffer)
{
	pthread_mutex_lock(&lock);
	if (audio_buffer)
		(*env)->DeleteGlobalRef(env, audio_buffer);
	audio_buffer = buffer ? (*env)->NewGlobalRef(env, buffer) : NULL;
	pthread_mutex_unlock(&lock);
}

/* The number of subtitle streams in the opened file. */
JNIEXPORT jint JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetSubtileCount(JNIEnv *env, jobject thiz)
{
	int n;
	pthread_mutex_lock(&lock);
	n = subtitle_streams;
	pthread_mutex_unlock(&lock);
	return n;
}

/* The decoded subtitle picture at the clock: none, as this stand-in decodes no subtitle stream
 * (SubtitleJni reads the file's text streams). */
JNIEXPORT jbyteArray JNICALL
Java_com_talrolio_android_nil_tv_CMPlayer_nativeGetSubtitle(JNIEnv *env, jobject thiz)
{
	return NULL;
}
