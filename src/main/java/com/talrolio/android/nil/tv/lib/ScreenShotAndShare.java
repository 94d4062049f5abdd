/*
 * Draws a SurfaceView into a PNG in the screenshot folder under Global.rootPath and opens the
 * system share chooser for that file.
 */
package com.talrolio.android.nil.tv.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenShotAndShare {
	Context context = null;
	String movieName = null;
	SurfaceHolder holder;
	SurfaceView surfaceView;
	String imagePath = null;
	FileOutputStream fos = null;

	/***
	 * 截屏工具类
	 * 
	 */
	public ScreenShotAndShare(Context con, SurfaceView surfaceView, String movieName) {
		super();
		this.context = con;
		this.surfaceView = surfaceView;
		this.movieName = movieName;
		imagePath = Global.rootPath + File.separator + "screenshot";
		File f = new File(imagePath);
		if (!f.exists()) {
			f.mkdirs();
		}
		// The file name is fixed here as movieName plus the construction time in milliseconds, so
		// every screenShot call on one instance writes the same file.
		imagePath = imagePath + File.separator + movieName + "_" + System.currentTimeMillis() + ".png";
	}

	public void screenShot(int frameWidth, int FrameHeight) {
		File imgFile = new File(imagePath);
		Bitmap bmp = null;
		if (surfaceView != null) {
			// RGB_565 uses two bytes per pixel, and the bitmap takes the caller's size rather than
			// the view's.
			bmp = Bitmap.createBitmap(frameWidth,FrameHeight , Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bmp);
			surfaceView.draw(c);
		}
		try {
			fos = new FileOutputStream(imgFile);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
		}
		// Sharing needs context to be an Activity, since it is cast for startActivity and its
		// title.
		if (imgFile.exists()) {
			sharedTo(imagePath, (Activity) context);
		}
	}

	private void sharedTo(String filePath, Activity con) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
		shareIntent.setType("image/png");
		// The chooser title is the activity title, a space, then the share_to string.
		con.startActivity(Intent.createChooser(shareIntent, con.getTitle() + " "
				+ con.getString(R.string.share_to)));
	}

}
