/*
 * Stand-in for the app's native decoder library (libcmplayer_*.so): the natives of
 * com.talrolio.android.nil.tv.library.NativeLibrary, on Debian's FFmpeg libraries.
 */
#include <jni.h>
#include <libavformat/avformat.h>

/* The real library loads its FFmpeg build here; this one is linked to the system's FFmpeg:
 * 0 when that answers. */
JNIEXPORT jint JNICALL
Java_com_talrolio_android_nil_tv_library_NativeLibrary_nativeLoadFFmpegLib(JNIEnv *env, jclass cls,
		jstring packageName, jstring fileName)
{
	return avformat_version() > 0 ? 0 : -1;
}
