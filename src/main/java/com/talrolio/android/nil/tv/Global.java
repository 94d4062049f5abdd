/*
 * Holds static state and helpers shared by the whole process, with no locking. The service URLs
 * point at the chosen server only after getServerAddress has run. The screen fields are set only
 * by initSize and stay 0 until then, so getLessThanScreenBitmap decodes at full size before that
 * call. The decode helpers fill the bitmap caches. The release methods recycle what two of those
 * caches hold and then empty them.
 */
package com.talrolio.android.nil.tv;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's shared state: screen sizes, the server it talks to, the settings mirrors that the
 * screens and players read (Setting.loadSetting fills them), and bitmap helpers with their caches.
 */
public class Global {

	/** 1 skips the splash's picture and wait. */
	public static int internal_type = 0;

	/** The app's online service; every net call is made against it. */
	public static String serverAddress = "http://api.vendor.example/";
	/**
	 * These URLs are built from the built-in address when the class loads. getServerAddress
	 * rewrites them, so a value read before that call still holds the built-in address.
	 */
	public static String SubtitleSearchUrl = serverAddress + "subtitle/search/";
	public static String UpvoteScreenShotUrl = serverAddress + "screenshot/upvote/";
	public static String DownvoteScreenShotUrl = serverAddress + "screenshot/downvote/";
	public static String UploadScreenShotToServerUrl = serverAddress + "screenshot/upload";
	public static String AddScreenShotInfoToServerUrl = serverAddress + "screenshot/add";

	/** The app's folder on the storage. */
	public static String rootPath = Environment.getExternalStorageDirectory().getPath() + File.separator + ".mobo";

	/**
	 * initSize sets screenWidth to the longer side and screenHeight to the shorter, whatever the
	 * orientation.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * Unlike screenWidth and screenHeight, these follow the current orientation and include the
	 * system bars.
	 */
	public static int realScreenWidth, realScreenHeight;
	public static int thumbnailWidth, thumbnailHeight;
	public static int dialogWidth;
	public static int windowMiniWidth;

	// Settings mirrors (Setting.loadSetting and onSharedPreferenceChanged)
	public static boolean screen_ratation;
	public static String characterSet = "Auto";
	public static String volumeKeySetting = "volume_key_valume";
	public static boolean screenTips = true;
	public static boolean showBatteryInfo = true;
	public static int backgroundColor = 0xFFEEEEEE;
	public static int tempBgColor;
	public static float defaultLight = -1;
	public static float defaultVolume = -1;
	public static boolean bgColorRandom;
	public static boolean playNext = true;
	public static boolean save_brightness_volume;
	public static boolean double_click_to_quit;
	public static boolean seek_by_percent;
	public static boolean setting_thumb_animation = true;
	public static int bgImgIndex;
	public static String operation_of_home_key = "1";
	public static boolean exitCompletely;
	public static boolean displayFileNameCircular;
	public static boolean playWhileScreenOff;
	public static boolean scanFilter = true;
	public static boolean hasRemovedAd;
	public static boolean saveProportionAuto;
	public static boolean saveDecodeMode;
	public static int lastProportion;
	public static int lastCustomProportionHeight = 9;
	public static int lastCustomProportionWidth = 16;

	// Scan types: the extensions, and each one's checked state (0 or 2 on, 1 off)
	public static String[] typeList;
	public static ArrayList<String> typeArray = new ArrayList<String>();
	public static ArrayList<Integer> typeSelectArray = new ArrayList<Integer>();

	// The players' shared state
	public static CMPlayer mCMPlayer;
	public static SystemPlayer mSystemPlayer;
	/** The episodes of the playing series; the players move through it with currentIndex. */
	public static List<MediaLibrary.MediaItem> teleplayList = new ArrayList<MediaLibrary.MediaItem>();
	public static int currentIndex;
	/** The floating window's last size and place. */
	public static int lastMiniVideoWidth, lastMiniVideoHeight;
	public static int lastX, lastY;

	// Bitmap caches by file path
	public static Map<String, Bitmap> imagesMap = new HashMap<String, Bitmap>();
	public static Map<String, Bitmap> roundedCornerimagesMap = new HashMap<String, Bitmap>();
	public static Map<String, Bitmap> topRoundedCornerimagesMap = new HashMap<String, Bitmap>();

	/**
	 * Takes the service's address that the preferences hold ("server_address" in
	 * "open_manager"), or keeps the built-in one.
	 */
	public static void getServerAddress(Context context) {
		// The stored value defaults to the current serverAddress, so when nothing is saved the
		// replacements below change nothing.
		String address = context.getSharedPreferences("open_manager", Context.MODE_PRIVATE)
				.getString("server_address", serverAddress);
		// Each URL swaps the old address for the new one: a saved address A turns
		// <old>subtitle/search/ into A followed by subtitle/search/. serverAddress is set last
		// because these replacements search for its old value.
		SubtitleSearchUrl = SubtitleSearchUrl.replace(serverAddress, address);
		UpvoteScreenShotUrl = UpvoteScreenShotUrl.replace(serverAddress, address);
		DownvoteScreenShotUrl = DownvoteScreenShotUrl.replace(serverAddress, address);
		UploadScreenShotToServerUrl = UploadScreenShotToServerUrl.replace(serverAddress, address);
		AddScreenShotInfoToServerUrl = AddScreenShotInfoToServerUrl.replace(serverAddress, address);
		serverAddress = address;
	}

	/**
	 * Fills the screen's size and the sizes derived from it: a thumbnail is a fifth of the
	 * longer side at 16:9, a dialog two thirds of the shorter side, the floating window a third of
	 * the longer side.
	 */
	public static void initSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Taking the max and the min makes the sizes the same in either orientation. A 1080x1920
		// portrait screen gives screenWidth 1920, screenHeight 1080, a 384x216 thumbnail,
		// dialogWidth 720 and windowMiniWidth 640.
		screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
		screenHeight = Math.min(dm.widthPixels, dm.heightPixels);
		thumbnailWidth = screenWidth / 5;
		thumbnailHeight = thumbnailWidth * 9 / 16;
		dialogWidth = screenHeight * 2 / 3;
		windowMiniWidth = screenWidth / 3;
		getRealSize(context);
	}

	/** The whole display's size in its current orientation, bars included. */
	public static void getRealSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics counts the system bars, which getMetrics leaves out; navigationBar works
		// from the difference between the two.
		wm.getDefaultDisplay().getRealMetrics(dm);
		realScreenWidth = dm.widthPixels;
		realScreenHeight = dm.heightPixels;
	}

	/** How much the navigation bar takes from the display's height. */
	public static int getScreentHeightChanged(Context context) {
		return navigationBar(context)[1];
	}

	/** How much the navigation bar takes from the display's width (a bar at the side). */
	public static int getScreentWidthChanged(Context context) {
		return navigationBar(context)[0];
	}

	/** The whole display's size less the part the app may use: {width, height}. */
	private static int[] navigationBar(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics real = new DisplayMetrics(), usable = new DisplayMetrics();
		wm.getDefaultDisplay().getRealMetrics(real);
		wm.getDefaultDisplay().getMetrics(usable);
		// Real 1920x1080 and usable 1920x1008 give {0, 72}, a bar at the bottom; a bar at the side
		// shows in the first value instead.
		return new int[] {real.widthPixels - usable.widthPixels, real.heightPixels - usable.heightPixels};
	}

	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		// The system dimension is looked up by name at run time, and 0 means the device does not
		// define it.
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/** Meizu's Smart Bar, which some of its phones have in place of keys. */
	public static boolean hasSmartBar() {
		// The maker's name is lower-cased with Locale.US, so the user's locale cannot change the
		// letters being compared.
		return android.os.Build.MANUFACTURER.toLowerCase(Locale.US).contains("meizu");
	}

	public static boolean hasBackKey() {
		return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}

	public static boolean isPad(Context context) {
		// The masked size class is compared as a number, so both large and xlarge screens count.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 1.5 gives 15,
		// and 3 dp gives 4.5 + 0.5, which is 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean checkMobile(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the mobile data link is asked about, and a missing service reads as false.
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	/** Whether the storage is there and the library holds videos. */
	public static boolean checkHasData(Context context) {
		// A null or empty mediaHashMap reads as no data, as does storage that is not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& MediaLibrary.mediaHashMap != null && !MediaLibrary.mediaHashMap.isEmpty();
	}

	public static int parseInt(String s) {
		try {
			// Null, blank or malformed text all give 0: " 12 " gives 12, but "1.5" gives 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float parseFloat(String s) {
		try {
			// Text such as "1.5" or "1e3" parses; null or anything else gives 0.
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean parseBoolean(String s) {
		// Only "true" in any letter case, after trimming, gives true, and null gives false.
		return s != null && Boolean.parseBoolean(s.trim());
	}

	/** Now, as the operation log writes it. */
	public static String getCurrentTime() {
		// A new formatter is made on each call, in the device's time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** A play time in milliseconds as h:mm:ss, or mm:ss under an hour. */
	public static String playtime2Display(float ms) {
		// The cast drops any fraction of a millisecond before formatting.
		return MainActivity.formatTime1((long) ms);
	}

	public static boolean isFileExistedOf(String path) {
		return path != null && new File(path).exists();
	}

	private static String nameOf(String videoPath) {
		String name = new File(videoPath).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that only starts with a dot, such as ".hidden", whole, while
		// "clip.mp4" gives "clip".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** A screenshot's file, without ".png": <rootPath>/screenshot/<video name>_<ms>. */
	public static String getScreenShotWithoutSuffixPathOf(String videoPath, int time) {
		File dir = new File(rootPath, "screenshot");
		// mkdirs runs on every call and leaves an existing folder as it is.
		dir.mkdirs();
		// /x/clip.mp4 at time 61000 gives <rootPath>/screenshot/clip_61000.
		return dir.getPath() + File.separator + nameOf(videoPath) + "_" + time;
	}

	public static String getScreenShotPathOf(String videoPath, int time) {
		return getScreenShotWithoutSuffixPathOf(videoPath, time) + ".png";
	}

	/** A seek or list thumbnail's file, without ".png": <rootPath>/thumbs/<path hash><flag>_<index>. */
	public static String getQuickThumbnailWithoutSuffixPathOf(String videoPath, String flag, int index) {
		File dir = new File(rootPath, "thumbs");
		dir.mkdirs();
		// Files are named by String.hashCode of the full path, so the same video always gives the
		// same names. The hash can be negative, so a name may begin with '-'.
		return dir.getPath() + File.separator + videoPath.hashCode() + flag + "_" + index;
	}

	public static String getQuickThumbnailPathOf(String videoPath, String flag, int index) {
		return getQuickThumbnailWithoutSuffixPathOf(videoPath, flag, index) + ".png";
	}

	/** The picture embedded in a media file (an album's cover), or null. */
	public static Bitmap createAlbumArt(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A missing or unreadable file makes setDataSource throw. That error, like any decode
			// error, gives null.
			retriever.setDataSource(path);
			byte[] art = retriever.getEmbeddedPicture();
			return art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				// release runs whether or not the read worked, and its own errors are ignored.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The sample size that keeps a decoded picture within maxNumOfPixels pixels and its shorter
	 * side at minSideLength or more (-1: no limit), rounded to a power of two up to 8.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth, h = options.outHeight;
		// lowerBound is the smallest factor that brings w*h within the pixel cap.
		int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// upperBound is the largest factor that still keeps both sides at least minSideLength.
		int upperBound = minSideLength == -1 ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// When the two limits conflict, the pixel cap wins.
		int initial = upperBound < lowerBound ? lowerBound
				: (maxNumOfPixels == -1 && minSideLength == -1) ? 1 : minSideLength == -1 ? lowerBound : upperBound;
		// A 4000x3000 picture with a cap of 2073600 pixels gives lowerBound ceil(sqrt(5.79)),
		// which is 3. With no side limit that is the start value, and it rounds up to 4, decoding
		// 1000x750.
		if (initial <= 8) {
			int size = 1;
			while (size < initial)
				size <<= 1;
			return size;
		}
		// Above 8 the factor rounds up to a multiple of 8, so 11 gives 16.
		return (initial + 7) / 8 * 8;
	}

	public static Bitmap getBitmapById(Resources res, int id) {
		return BitmapFactory.decodeResource(res, id);
	}

	/** The picture of the file, kept in imagesMap. */
	public static Bitmap getBitmapByPath(String path) {
		Bitmap bitmap = imagesMap.get(path);
		// A cached bitmap that has been recycled is decoded again. A decode that fails returns
		// null and caches nothing.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null)
				imagesMap.put(path, bitmap);
		}
		return bitmap;
	}

	/** The picture of the file, decoded no larger than the screen. */
	public static Bitmap getLessThanScreenBitmap(String path) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// decoded.
		BitmapFactory.decodeFile(path, op);
		// The cap multiplies the larger known width by the larger known height. Before initSize
		// both are 0, so the cap becomes -1 and the picture decodes at full size.
		int max = Math.max(realScreenWidth, screenWidth) * Math.max(realScreenHeight, screenHeight);
		op.inSampleSize = computeSampleSize(op, -1, max > 0 ? max : -1);
		op.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, op);
	}

	public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null)
			return null;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		return roundCorners(bitmap, radius, false);
	}

	/** Rounds the top corners only, for a grid cell with its title below. */
	public static Bitmap getTopRoundedCornerBitmap(Bitmap bitmap, int radius) {
		return roundCorners(bitmap, radius, true);
	}

	private static Bitmap roundCorners(Bitmap bitmap, int radius, boolean topOnly) {
		if (bitmap == null)
			return null;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Path path = new Path();
		float r = radius;
		// radii holds x,y pairs clockwise from the top-left corner, so topOnly rounds the two top
		// corners and leaves the bottom ones square.
		float[] radii = topOnly ? new float[] {r, r, r, r, 0, 0, 0, 0} : new float[] {r, r, r, r, r, r, r, r};
		path.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);
		canvas.drawPath(path, paint);
		// SRC_IN keeps the picture only where the rounded shape was drawn, so the corners stay
		// clear. The shape has to be drawn before the picture for this to work.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
		return output;
	}

	private static Bitmap decodeScaled(String path, int width, int height) {
		Bitmap source = BitmapFactory.decodeFile(path);
		if (source == null)
			return null;
		Bitmap scaled = getScaledBitmap(source, width, height);
		// createScaledBitmap can return the source itself when the size already matches, so the
		// source is recycled only when a new bitmap was made.
		if (scaled != source)
			source.recycle();
		return scaled;
	}

	/** The file's picture at the thumbnail size with rounded corners, kept in roundedCornerimagesMap. */
	public static Bitmap getRoundedCornerScaledBitmap(String path, int width, int height) {
		Bitmap scaled = decodeScaled(path, width, height);
		if (scaled == null)
			return null;
		// The radius is a twentieth of the width, so a 384 px thumbnail gets 19.
		Bitmap rounded = getRoundedCornerBitmap(scaled, width / 20);
		// roundCorners drew into a new bitmap, so the square copy is no longer needed and is
		// recycled.
		scaled.recycle();
		roundedCornerimagesMap.put(path, rounded);
		return rounded;
	}

	/** The same with the top corners rounded, kept in topRoundedCornerimagesMap. */
	public static Bitmap getTopRoundedCornerScaledBitmap(String path, int width, int height) {
		Bitmap scaled = decodeScaled(path, width, height);
		if (scaled == null)
			return null;
		Bitmap rounded = getTopRoundedCornerBitmap(scaled, width / 20);
		scaled.recycle();
		topRoundedCornerimagesMap.put(path, rounded);
		return rounded;
	}

	public static void releaseRoundedCornerScaledBitmap() {
		release(roundedCornerimagesMap);
	}

	public static void releaseTopRoundedCornerScaledBitmap() {
		release(topRoundedCornerimagesMap);
	}

	private static void release(Map<String, Bitmap> map) {
		// Bitmaps already recycled elsewhere are skipped, and the map is then emptied so that
		// later calls decode again.
		for (Bitmap bitmap : map.values())
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		map.clear();
	}
}
