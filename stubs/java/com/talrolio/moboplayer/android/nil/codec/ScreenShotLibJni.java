// Stand-in for the native decoder's screenshot/thumbnail bridge (com.talrolio.moboplayer codec
// classes are not served anywhere). It decodes nothing: for a video file that exists it writes a
// plain black frame of the asked size to the asked path as PNG, hands the bitmap to the listener
// and returns it; otherwise it reports the failure and returns null.
package com.talrolio.moboplayer.android.nil.codec;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenShotLibJni {

	public interface OnBitmapCreatedListener {
		void onBitmapCreated(Bitmap bitmap, String videoPath, String savePath);

		void onBitmapCreatedFailed(String videoPath);
	}

	private static ScreenShotLibJni instance;

	private OnBitmapCreatedListener listener;

	public static synchronized ScreenShotLibJni getInstance() {
		if (instance == null)
			instance = new ScreenShotLibJni();
		return instance;
	}

	public void setOnBitmapCreatedListener(OnBitmapCreatedListener listener) {
		this.listener = listener;
	}

	/** The frame at second `time`. */
	public Bitmap getScreenShot(String videoPath, String savePath, int time, int width, int height) {
		return createFrame(videoPath, savePath, width, height);
	}

	/** The key frame nearest to second `time`. */
	public Bitmap getKeyFrameScreenShot(String videoPath, String savePath, int time, int width, int height) {
		return createFrame(videoPath, savePath, width, height);
	}

	/** The key frame nearest to second `time`, for the thumbnails. */
	public Bitmap getKeyFrameScreenShot_2(String videoPath, String savePath, int time, int width, int height) {
		return createFrame(videoPath, savePath, width, height);
	}

	/** The first IDR frame. */
	public Bitmap getIDRFrameThumbnail(String videoPath, String savePath, int width, int height) {
		return createFrame(videoPath, savePath, width, height);
	}

	private Bitmap createFrame(String videoPath, String savePath, int width, int height) {
		OnBitmapCreatedListener l = listener;
		Bitmap bitmap = null;
		if (videoPath != null && new File(videoPath).isFile() && width > 0 && height > 0) {
			try {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.BLACK);
				FileOutputStream out = new FileOutputStream(savePath);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				new File(savePath).delete();
				bitmap = null;
			}
		}
		if (l != null) {
			if (bitmap != null)
				l.onBitmapCreated(bitmap, videoPath, savePath);
			else
				l.onBitmapCreatedFailed(videoPath);
		}
		return bitmap;
	}
}
