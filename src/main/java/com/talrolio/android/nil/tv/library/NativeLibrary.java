/*
 * Loads the player's native code and runs a startup notice with a date check. The loader's name is
 * built from CPUInfo flags and the cached SDK level, and is loaded through System.loadLibrary
 * before the native FFmpeg loader and the subtitle JNI are called. The inited flag makes later
 * calls return true at once. showFirst builds a dialog and then calls getFileName, which may
 * redirect and finish the activity. Loader progress is appended to MainActivity.content as
 * diagnostic text.
 */
package com.talrolio.android.nil.tv.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrolio.android.nil.tv.FileUtils;
import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.Version;
import com.talrolio.moboplayer.android.nil.codec.SubtitleJni;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

public class NativeLibrary {

	/**
	 * Set only after the library load, the FFmpeg load and the subtitle setup have all succeeded.
	 * After any failure it stays false, so the next call retries from the start.
	 */
	public static boolean inited = false;

	/**
	 * Formats the three values with single spaces, then passes that text to
	 * FileUtils.getStringMD5. For example, user "a", period 3 and mdate 0 format as "a 3 42",
	 * because 0x2A is added to mdate first.
	 */
	public static String genKey(String user, int period, long mdate) {
		return FileUtils.getStringMD5(String.format("%s %d %d", user, period, 0x2A + mdate));
	}

	/**
	 * Zero means "not cached yet", so a failed parse is retried on the next call.
	 */
	private static int mSdkVersion = 0;

	public static int getSDKVersionNumber() {
		if(mSdkVersion != 0)
			return mSdkVersion;
		try {
			// Build.VERSION.SDK is a string, so it has to be parsed. Later calls return the cached
			// int.
			mSdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch(NumberFormatException e) {
			mSdkVersion = 0;
		}
		return mSdkVersion;
	}

	static boolean checked;

	/**
	 * The suffix picks the build matching CPU and API level. For example, x86 on SDK 19 gives
	 * "cmplayer_18" (19 >= JELLY_BEAN_MR2 but < KITKAT_WATCH), and ARMv7 with NEON on SDK 23
	 * gives "cmplayer_v7_23".
	 */
	private static String getNativeLibName() {
		String libFileName = "cmplayer";
		// x86 below SDK ICE_CREAM_SANDWICH (14) gets no suffix and loads plain "cmplayer".
		if(CPUInfo.isX86) {
		    if (NativeLibrary.getSDKVersionNumber() >= Build.VERSION_CODES.KITKAT_WATCH) {
			libFileName += "_21";
		    } else if (NativeLibrary.getSDKVersionNumber() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			libFileName += "_18";
		    } else if (NativeLibrary.getSDKVersionNumber() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			libFileName += "_14";
		    } 
		} else {
		    // Without v7 and NEON, the v5 build is used. For example, an ARMv6 device on SDK 4
		    // (DONUT) gets "cmplayer_v5_4" and no API suffix, because 4 is not above ECLAIR_MR1
		    // (7).
		    if (CPUInfo.armVersion >= 7 && CPUInfo.hasNeon()) {
			libFileName += "_v7";
		    } else {
			if (NativeLibrary.getSDKVersionNumber() == Build.VERSION_CODES.DONUT) {
			    libFileName += "_v5_4";
			} else {
			    libFileName += "_v5";
			}
		    }

		    if (NativeLibrary.getSDKVersionNumber() >= Build.VERSION_CODES.M) {
			libFileName += "_23";
		    } else if (NativeLibrary.getSDKVersionNumber() >= Build.VERSION_CODES.KITKAT_WATCH) {
			libFileName += "_21";
		    } else if (NativeLibrary.getSDKVersionNumber() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			libFileName += "_18";
		    } else if (NativeLibrary.getSDKVersionNumber() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			libFileName += "_14";
		    } else if (NativeLibrary.getSDKVersionNumber() > Build.VERSION_CODES.ECLAIR_MR1) {
			libFileName += "_8";
		    } 
		} 
		return libFileName;
	}

	/**
	 * Returns the byte at pos, or 0 on any exception. If pos is at or past the end, read returns
	 * -1 and leaves the new array zeroed, so 0 comes back too. A real zero byte can't be told
	 * apart from these cases.
	 */
	public static byte getDataOf(String filename, int pos) {
		try {
			RandomAccessFile raf = new RandomAccessFile(filename, "r");
			raf.seek(pos);
			byte bs[] = new byte[1];
			raf.read(bs);
			raf.close();
			return bs[0];
		} catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static String getNativeFFmpegLibFileName() {
		// x86 ignores the computed name and always uses "libffmpeg.so". ARMv7 with NEON gives
		// "libffmpeg_armv7_neon.so".
		return (CPUInfo.isX86) ? "libffmpeg.so" : "libffmpeg_" + getNativeFFmpegLibName() + ".so";
	}

	public static String getNativeFFmpegLibName() {
		String libFileName = "";
		if(CPUInfo.isX86) {
			libFileName += "x86";
		} else {
			if(CPUInfo.armVersion == 5)
				libFileName += "armv5te";
			else if(CPUInfo.armVersion == 6)
				libFileName += "armv6";
			else if(CPUInfo.armVersion >= 7)
				libFileName += "armv7";
			// Only one FPU suffix is added, in the order NEON, then VFPv3, then VFP. With none of
			// them, the bare architecture name is used.
			if(CPUInfo.hasNeon())
				libFileName += "_neon";
			else if(CPUInfo.hasVfpv3())
				libFileName += "_vfpv3";
			else if(CPUInfo.hasVfp())
				libFileName += "_vfp";
		}
		return libFileName;
	}

	public static boolean loadNativeLibrary() {
		if(!inited) {
			String str = null;
			try {
				MainActivity.content += getNativeLibName() + "\n\r";
				// This must succeed before nativeLoadFFmpegLib, which is declared native here and
				// needs the loaded library to resolve. The Error catch covers a missing library,
				// which throws an Error rather than an Exception.
				System.loadLibrary(getNativeLibName());
			} catch(Exception e) {
				MainActivity.content += "load native lib " + "Exception" + e.getMessage() + "\n\r";
				return false;
			} catch(Error e) {
				MainActivity.content += "load native lib " + "Error" + e.getMessage() + "\n\r";
				return false;
			}
			int iReturn = 0;

			String packageName = "com.talrolio.android.nil.tv";
			String FFmpegLibName = getNativeFFmpegLibFileName();

			MainActivity.content += FFmpegLibName + "\n\r";
			MainActivity.content += FFmpegLibName + "\n\r";
			Log.v("MoboPlayer", "FFmpegLibName = " + FFmpegLibName);

			try {
				// A nonzero result counts as failure below. str is still null here, so
				// loadOtherJNIMethod falls back to the default lib directory.
				iReturn = nativeLoadFFmpegLib(packageName, FFmpegLibName);

				loadOtherJNIMethod(str);
			} catch(Error e) {
				e.printStackTrace();
				return false;
			}

			if(iReturn != 0) {
				return false;
			}
			inited = true;
		}
		return true;
	}

	public static void loadOtherJNIMethod(String str) {
		// Use the directory of the given path, or the app's lib directory by default
		if(str != null && str.contains("/")) {
			// Keeps the trailing slash. For example, "/x/y/lib.so" becomes "/x/y/".
			str = str.substring(0, str.lastIndexOf("/") + 1);
		} else {
			str = "/data/data/com.talrolio.android.nil.tv" + File.separator + "lib" + File.separator;
		}
		new SubtitleJni();
		// Takes the same FFmpeg file name that nativeLoadFFmpegLib received, so both loaders use
		// one build.
		SubtitleJni.getInstance().loadFFmpegLibs(str, getNativeFFmpegLibFileName());
	}

	// Sends the user to the update page once this build has expired
	public static void getFileName(Activity ma) {
		checked = true;
		Date date = new Date();
		// Date.getMonth is zero-based. Index 4 or above clears the flag, index 3 keeps it at any
		// day, and index 2 clears it only when the day is above 15 (e.g. day 20 clears, day 10
		// keeps).
		if(date.getMonth() > 3) {
			checked = false;
		}
		if(date.getMonth() == 2 && date.getDate() > 15) {
			checked = false;
		}
		if(!checked) {
			gotoNext(ma);
		}
	}

	private static void gotoNext(Activity ma) {
		// Adds the version code string resource as a query parameter.
		Uri uri1 = Uri.parse("http://update.player.example/?v=" + ma.getResources().getString(R.string.verdion_code));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri1);
		ma.startActivity(intent);
		// Finishing the activity after starting the viewer stops the user from continuing in it.
		ma.finish();
	}

	private native static int nativeLoadFFmpegLib(String packageName, String fileName);

	public static void showFirst(final Activity ma) {
		AlertDialog.Builder dialogWarn = new AlertDialog.Builder(ma);
		dialogWarn.setTitle("Mobo");
		// The custom layout must contain tvMsg and tvIMEI, or findViewById returns null and
		// setText throws.
		View v = LayoutInflater.from(ma).inflate(R.layout.dialog_register, null);
		TextView tvMSG = (TextView) v.findViewById(R.id.tvMsg);
		// The two %s slots get the version name and a fixed build-time string.
		tvMSG.setText(String.format("\u951f\u65a4\u62f7\u8c22\u951f\u65a4\u62f7\u951f\u65a4\u62f7Mobo %s \u951f\u8282\u8be7\u62f7\u951f\u4fa5\u8be7\u62f7\u951f\u7686\uff4f\u62f7\u951f\u65a4\u62f7\u524d\u951f\u4fa5\u7248\u672c\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u65f6\u951f\u65a4\u62f7\u4e3a: %s\u951f\u65a4\u62f7\n\u76ee\u524d\u951f\u4fa5\u7248\u672c\u951f\u65a4\u62f7\u672a\u951f\u65a4\u62f7\u5168\u951f\u997a\u8bb9\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u4e9b\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5f0f\u951f\u82a5\u672c\u951f\u53eb\u5321\u62f7\u951f\u6770\u4f19\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u94f0\u7684\u53d8\u52a8\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u8fce\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u6155\u951f\u65a4\u62f7\u6924\ufffd\u951f\u8beb\u5c3d\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7a96\u222a\u2605\u62f7\u951f\u9175\ufffd\u951f\u65a4\u62f7\u951f\u9175\u7889\u62f7\u5a92\u951f\u65a4\u62f7\u951f\u4fa5\u7877\u62f7\u951f\u65a4\u62f7\u951f\u53eb\u8be7\u62f7\u951f\u7686\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u6267\u951f\u65a4\u62f7\u8bd3\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u811a\u7889\u62f7\u951f\u65a4\u62f7\u9891\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u8857\ufffd\u951f\u65a4\u62f7\u9891\u951f\u65a4\u62f7\u5f0f\u951f\u65a4\u62f7\u8c22\u8c22\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7a96\u6485\u62f7\u951f\u65a4\u62f7\u951f\u53eb\u7889\u62f7\u951f\u65a4\u62f7\u951f\u6770\u8be7\u62f7\u951f\u65a4\u62f7\u951f\u53eb\uff4f\u62f7\u951f\u65a4\u62f7ARMV7 800MHz\u951f\u65a4\u62f7\u951f\u501f\u5907(Acer A1)\u951f\u53eb\u5321\u62f7\u951f\u7686\u4f19\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u4fa5\u8be7\u62f7\u951f\u65a4\u62f7720P\u951f\u65a4\u62f7RMVB\u951f\u65a4\u62f7\u9891\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7ede\u7678\u62f7\u73ab\u951f\u65a4\u62f7\u749e\u9769\u62f7\u8c10\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u61ff\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u63ed\u8be7\u62f7\u951f\u65a4\u62f7\u77e5\u951f\u501f\u5907\u951f\u9175\u53f7\uff4f\u62f7\u8c22\u8c22", Version.getVersionName(),
				"Wed, 24 June 2016 10:40:30 CST"));
		TextView tvIMEI = (TextView) v.findViewById(R.id.tvIMEI);
		tvIMEI.setText("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u901a\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u59c6\u951f\u7ede\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u8f83\u7889\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5452\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u8bd3\u951f\ufffd");
		dialogWarn.setView(v);
		// Opens a web page in a viewer and leaves the dialog's activity running.
		dialogWarn.setNeutralButton("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5fae\u951f\u65a4\u62f7", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri1 = Uri.parse("http://t.sina.com/player_team");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri1);
				ma.startActivity(intent);
			}
		});

		dialogWarn.setPositiveButton("\u951f\u7ede\u7877\u62f7", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String[] mailto = { "feedback@player.example" };
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				String mailbody = "";
				sendIntent.setType("text/plain");
				// This second setType replaces the first, so the intent goes out as message/rfc822
				// with an empty body.
				sendIntent.setType("message/rfc822");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[MoboPlayer]Suggest");
				sendIntent.putExtra(Intent.EXTRA_TEXT, mailbody);
				ma.startActivity(sendIntent);
			}
		});
		// Does nothing beyond the dialog's own dismissal.
		dialogWarn.setNegativeButton("\u951f\u622a\u618b\u62f7", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialogWarn.show();
		// show() does not block, so the date check runs while the dialog is still on screen and
		// can finish the activity underneath it.
		getFileName(ma);
	}

}
