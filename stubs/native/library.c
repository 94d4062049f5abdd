/*
 * Stand-in for the app's native decoder library (libcmplayer_*.so): the natives of
 * com.talrolio.android.nil.tv.library.NativeLibrary, on Debian's FFmpeg libraries.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <libavformat/avformat.h>

/* The real library loads its FFmpeg build here; this one is linked to the system's FFmpeg:
 * 0 when that answers. */
JNIEXPORT jint JNICALL
Java_com_talrolio_android_nil_tv_library_NativeLibrary_nativeLoadFFmpegLib(JNIEnv *env, jclass cls,
		jstring packageName, jstring fileName)
{
	return avformat_version() > 0 ? 0 : -1;
}

/* Appends one printf-style line to buf. */
static void line(char *buf, size_t size, const char *fmt, ...)
{
	size_t used = strlen(buf);
	va_list args;
	if (used >= size - 1)
		return;
	if (used > 0)
		buf[used++] = '\n', buf[used] = 0;
	va_start(args, fmt);
	vsnprintf(buf + used, size - used, fmt, args);
	va_end(args);
}

static const char *tag(AVDictionary *metadata, const char *key)
{
	AVDictionaryEntry *entry = av_dict_get(metadata, key, NULL, 0);
	/* a ';' would split the field: none is written */
	return entry && !strchr(entry->value, ';') ? entry->value : "";
}

/*
 * The facts of a media file, one line per stream, as MediaLibrary's parsers read them:
 *   v;<codec>;<width>;<height>;<max bitrate kbps>;<frames per second>
 *   a;<sample rate>;<channels>;<bitrate kbps>;<codec>;<title>;<language>
 *   s;<codec>;<name>;<language>
 *   l;<container>;<bitrate kbps>;<duration ms>
 * or null when the file can't be opened as media.
 */
JNIEXPORT jstring JNICALL
Java_com_talrolio_android_nil_tv_library_MediaLibrary_scanMediaFile(JNIEnv *env, jclass cls,
		jstring filePath, jstring option)
{
	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
	AVFormatContext *fmt = NULL;
	char buf[8192] = "", container[64];
	unsigned i;
	jstring result = NULL;

	if (avformat_open_input(&fmt, path, NULL, NULL) == 0) {
		if (avformat_find_stream_info(fmt, NULL) >= 0) {
			for (i = 0; i < fmt->nb_streams; i++) {
				AVStream *st = fmt->streams[i];
				AVCodecParameters *par = st->codecpar;
				const char *codec = avcodec_get_name(par->codec_id);
				if (par->codec_type == AVMEDIA_TYPE_VIDEO && !(st->disposition & AV_DISPOSITION_ATTACHED_PIC)) {
					double fps = st->avg_frame_rate.den ? av_q2d(st->avg_frame_rate) : 0;
					line(buf, sizeof(buf), "v;%s;%d;%d;%lld;%d", codec, par->width, par->height,
							(long long) (par->bit_rate / 1000), (int) (fps + 0.5));
				} else if (par->codec_type == AVMEDIA_TYPE_AUDIO) {
					line(buf, sizeof(buf), "a;%d;%d;%lld;%s;%s;%s", par->sample_rate,
							par->ch_layout.nb_channels, (long long) (par->bit_rate / 1000), codec,
							tag(st->metadata, "title"), tag(st->metadata, "language"));
				} else if (par->codec_type == AVMEDIA_TYPE_SUBTITLE) {
					line(buf, sizeof(buf), "s;%s;%s;%s", codec, tag(st->metadata, "title"),
							tag(st->metadata, "language"));
				}
			}
			snprintf(container, sizeof(container), "%s", fmt->iformat->name);
			container[strcspn(container, ",")] = 0;
			line(buf, sizeof(buf), "l;%s;%lld;%lld", container, (long long) (fmt->bit_rate / 1000),
					(long long) (fmt->duration > 0 ? fmt->duration / 1000 : 0));
			result = (*env)->NewStringUTF(env, buf);
		}
		avformat_close_input(&fmt);
	}
	(*env)->ReleaseStringUTFChars(env, filePath, path);
	return result;
}
