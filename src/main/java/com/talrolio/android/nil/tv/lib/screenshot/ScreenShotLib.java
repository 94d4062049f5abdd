/*
 * Produces a frame image of a video file on a background task and hands the decoded bitmap to a
 * listener. doInBackground picks an output path from type and index, and asks the native
 * ScreenShotLibJni singleton to write a PNG there only when no file exists yet. initBitmap then
 * reads that file back into tempBitmap, and for full screenshots also into a ScreenShotBean.
 * onPostExecute passes the result on through onScreenShotFinished. When the Context is an
 * Activity, a ten-second UI-thread timer cancels a task still running; a cancelled task never
 * reaches onPostExecute, so its listener is not called.
 */
package com.talrolio.android.nil.tv.lib.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.moboplayer.android.nil.codec.ScreenShotLibJni;

import java.io.File;

public class ScreenShotLib extends AsyncTask<Integer, Void, Bitmap> {
	/**
	 * Values for type: the first selects a timed screenshot, and the other four select thumbnails
	 * whose file names differ by a flag string.
	 */
	public static final int type_of_screen_shot = 1;
	public static final int type_of_thumbnail = 2;
	public static final int type_of_thumbnail_big = 3;
	public static final int type_of_thumbnail_quick_seek = 4;
	public static final int type_of_thumbnail_quick_seek_big = 5;

	int type = 0;
	String videoPath = null, savePathNoSuffix = null, savePath = null;
	int duration = 0;
	Bitmap tempBitmap = null;
	int width, height;
	/**
	 * 0 keeps the plain decode; 1 and 2 make initBitmap replace it with a corner-rounded copy
	 * scaled to width and height.
	 */
	int isRounded = 0;
	ScreenShotBean mScreenShotData = null;
	ScreenShotListener mScreenShotListener = null;
	Context mContext;
	/**
	 * Taken from the first execute argument: seconds into the video for a screenshot, or the
	 * tenth-of-duration step for a thumbnail.
	 */
	int index = 0;
	/**
	 * Set after the first call to onScreenShotFinished, so the listener hears from this task at
	 * most once.
	 */
	boolean flag = false;

	/**
	 * onScreenShotFinished calls the ScreenShotBean variant for type_of_screen_shot and the
	 * int-type variant for every other type.
	 */
	public interface ScreenShotListener {
		public void onFinished(int index, ScreenShotBean mScreenShotData, Bitmap bitmap);

		public void onFinished(int index, String savePath, Bitmap bitmap);
		
		public void onFinished(int index, int type, Bitmap bitmap);
	}

	public ScreenShotLib(Context mcon, String videoPath, int duration, int width, int height, int type,
			int isRounded) {
		this.mContext = mcon;
		this.videoPath = videoPath;
		this.duration = duration;
		this.width = width;
		this.height = height;
		this.type = type;
		this.isRounded = isRounded;
	}

	public void setScreenShotListener(ScreenShotListener listener) {
		mScreenShotListener = listener;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Bitmap doInBackground(Integer... arg0) {
		// Only the first argument is read, so execute must be given at least one Integer.
		index = arg0[0];
		int time = 0;
		if (videoPath != null) {
			setTimeOut(10);// 十秒后cancel
			if (type == type_of_screen_shot) {// 1
				// For screenshots index counts seconds: index 7 gives time 7000, and the native
				// call below receives 7.
				time = index * 1000;
				savePathNoSuffix = Global.getScreenShotWithoutSuffixPathOf(videoPath, time);
				savePath = Global.getScreenShotPathOf(videoPath, time);
			} else if (type == type_of_thumbnail || type == type_of_thumbnail_big
					|| type == type_of_thumbnail_quick_seek || type == type_of_thumbnail_quick_seek_big) {
				// This local string shadows the boolean field flag and only feeds the thumbnail
				// file name. It is empty for plain thumbnails, "_b" for big ones, and the path
				// hash plus the file length for quick-seek kinds, so the name changes when the
				// file length changes.
				String flag = ""; //$NON-NLS-1$
				if (type == type_of_thumbnail_big) {
					flag = "_b";
				} else if (type == type_of_thumbnail_quick_seek) {
					flag = videoPath.hashCode() + "_" + new File(videoPath).length();
				} else if (type == type_of_thumbnail_quick_seek_big) {
					flag = videoPath.hashCode() + "_" + new File(videoPath).length() + "_b";
				}
				savePathNoSuffix = Global.getQuickThumbnailWithoutSuffixPathOf(videoPath, flag, index);
				savePath = Global.getQuickThumbnailPathOf(videoPath, flag, index);

				// Thumbnails sit at tenth-of-duration steps plus one second. With duration 60000
				// and index 3 this gives 6000*3+1000 = 19000, and the native call receives 19
				// because of the /1000 below.
				time = (duration / 10) * index + 1000;
			}
			// An existing file is reused, so the native decoder runs only when the output is
			// missing.
			if (!Global.isFileExistedOf(savePath)) {
					// The listener is set on the shared singleton before each call. It only
					// recycles whatever bitmap the native side reports.
					ScreenShotLibJni.getInstance().setOnBitmapCreatedListener(mOnBitmapCreatedListener);
				Bitmap tmpBitmap = null;
				if (type == type_of_screen_shot) {
					tmpBitmap = ScreenShotLibJni.getInstance().getScreenShot(videoPath, savePathNoSuffix + ".png",
							time / 1000, width, height);
					// If the exact-time grab returns nothing, a key-frame grab at the same second
					// is tried.
					if (tmpBitmap == null) {

						tmpBitmap = ScreenShotLibJni.getInstance().getKeyFrameScreenShot(videoPath,
								savePathNoSuffix + ".png", time / 1000, width, height);
					}
				} else if (type == type_of_thumbnail || type == type_of_thumbnail_big
						|| type == type_of_thumbnail_quick_seek || type == type_of_thumbnail_quick_seek_big) {
					tmpBitmap = ScreenShotLibJni.getInstance().getKeyFrameScreenShot_2(videoPath,
							savePathNoSuffix + ".png", time / 1000, width, height);
				}
				// The returned bitmap is only freed here; the result is read back from the saved
				// file by initBitmap.
				if (tmpBitmap != null) {
					tmpBitmap.recycle();
				}
			}

		}
		// initBitmap runs whether or not the native call above ran, reading whatever file is at
		// savePath.
		initBitmap();
		return tempBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		Log.e("Moboplayer2", "gen_thumbnail---onPostExecute finished");
		onScreenShotFinished();
	}

	@Override
	protected void onProgressUpdate(Void... values) {

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Runs from onPostExecute on the UI thread.
	 */
	void onScreenShotFinished() {
		if (!flag && mScreenShotListener != null) {
			if (type == type_of_screen_shot) {
				mScreenShotListener.onFinished(index, mScreenShotData, tempBitmap);
			} else {
				mScreenShotListener.onFinished(index, type, tempBitmap);
			}
		}
		flag = true;
	}

	void initBitmap() {
		if (type == type_of_screen_shot) {// 1
			tempBitmap = Global.getLessThanScreenBitmap(savePath);

			mScreenShotData = new ScreenShotBean();
			mScreenShotData.savePath = savePath;
			if (tempBitmap != null) {
				mScreenShotData.imageW = tempBitmap.getWidth();
				mScreenShotData.imageH = tempBitmap.getHeight();
			}
			// file_name is the text after the last slash. A path without a slash keeps the whole
			// string, because lastIndexOf returns -1.
			mScreenShotData.file_name = savePath.substring(savePath.lastIndexOf("/") + 1); //$NON-NLS-1$
			File file = new File(savePath);
			if (file.exists() && file != null) {
				mScreenShotData.bytes = file.length();
			}
		} else if (type == type_of_thumbnail || type == type_of_thumbnail_big
				|| type == type_of_thumbnail_quick_seek || type == type_of_thumbnail_quick_seek_big) {
			// For isRounded 1 or 2 this first decode is replaced by a second read of the same
			// path.
			tempBitmap = Global.getLessThanScreenBitmap(savePath);
			if (isRounded == 1) {
				// 圆角
				tempBitmap = Global.getRoundedCornerScaledBitmap(savePath, width, height);
			} else if (isRounded == 2) {
				// 上方圆角
				tempBitmap = Global.getTopRoundedCornerScaledBitmap(savePath, width, height);
			}
		}
	}

	/**
	 * The Handler is created inside runOnUiThread so it binds to the main looper. A Context that
	 * is not an Activity gets no timeout. cancel(true) may interrupt the worker thread.
	 */
	private void setTimeOut(final int time) {
		if (mContext != null && mContext instanceof Activity) {
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (getStatus() != Status.FINISHED) {
								ScreenShotLib.this.cancel(true);
							}
						}
					}, time * 1000);
				}
			});
		}
	}

	/**
	 * Recycles each bitmap the native side creates, because this class only uses the file written
	 * to disk.
	 */
	ScreenShotLibJni.OnBitmapCreatedListener mOnBitmapCreatedListener = new ScreenShotLibJni.OnBitmapCreatedListener() {
		@Override
		public void onBitmapCreated(Bitmap bitmap, String videoPath, String savePath) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		@Override
		public void onBitmapCreatedFailed(String videoPath) {
		}
	};
}
