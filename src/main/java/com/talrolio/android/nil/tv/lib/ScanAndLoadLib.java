/*
 * Loads a thumbnail bitmap for one media item off the UI thread and shows it either in a grid
 * cell, checked against the cell's view tag, or in a single ImageView, depending on the
 * constructor used. doInBackground schedules a ten-second cancel. For non-music items it asks the
 * native screenshot library to write a thumbnail file when none exists, then takes the bitmap from
 * a per-style Global cache or decodes the file. If the native library finishes later, its callback
 * triggers onProgressUpdate, which decodes the new file on the UI thread.
 */
package com.talrolio.android.nil.tv.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.GridAdapter;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.moboplayer.android.nil.codec.ScreenShotLibJni;

public class ScanAndLoadLib extends AsyncTask<MediaLibrary.MediaItem, Void, MediaLibrary.MediaItem> {
	public static final int type_of_normal = 1;
	public static final int type_of_rounded_corner = 2;
	public static final int type_of_topRounded_corner = 3;
	final int frame_of_thumbnail=50000;
	View mView = null;
	MediaLibrary.MediaItem mMediaItem = null;
	ScanFinishedListener mScanFinishedListener;
	GridAdapter.ViewObject viewHolder = null;
	ImageView imageView = null;
	Bitmap mBitmap = null;
	Context mContext = null;
	int type;// 类型
	String imagePath = null;
	boolean isMusic = false;
	int index = 0;
	String musicAlbumArtPath = null;

	/**
	 * Grid mode: the bitmap goes to viewHolder.image only while myview's tag equals the item's
	 * path, and index is handed back to the listener.
	 */
	public ScanAndLoadLib(View myview, GridAdapter.ViewObject viewHolder, ScanFinishedListener listener, boolean flag, Context con,
			int type, int index) {
		super();
		mView = myview;
		this.viewHolder = viewHolder;
		this.mScanFinishedListener = listener;
		this.isMusic = flag;
		this.mContext = con;
		this.type = type;
		this.index = index;
	}

	/**
	 * Single-view mode: viewHolder stays null, so onPostExecute takes the imageView branch for any
	 * non-null result and the listener is never called.
	 */
	public ScanAndLoadLib(ScanFinishedListener listener, Context con, ImageView imageView, int type) {
		super();
		this.imageView = imageView;
		this.mScanFinishedListener = listener;
		this.mContext = con;
		this.type = type;
	}

	@Override
	protected void onProgressUpdate(Void... progresses) {
		// Triggered by the screenshot callback and runs on the UI thread. It decodes the new
		// thumbnail file if doInBackground got no bitmap, and only for grid cells whose view tag
		// is still this item's path, as in onPostExecute.
		if (viewHolder != null && viewHolder.image != null && mMediaItem.filefullpath.equals(mView.getTag())) {
			if (mBitmap == null) {
				if (type == type_of_normal) {
					mBitmap = Global.getBitmapByPath(imagePath);
				} else if (type == type_of_rounded_corner) {
					mBitmap = Global.getRoundedCornerScaledBitmap(imagePath, Global.thumbnailWidth, Global.thumbnailHeight);
				} else if (type == type_of_topRounded_corner) {
					mBitmap = Global.getTopRoundedCornerScaledBitmap(imagePath, Global.thumbnailWidth,
							Global.thumbnailHeight);
				}
			}
			viewHolder.image.setImageBitmap(mBitmap);
		}
	}

	@Override
	protected MediaLibrary.MediaItem doInBackground(MediaLibrary.MediaItem... arg0) {
		setTimeOut(10);
		MediaLibrary.MediaItem data = arg0[0];
		if (data != null && data.filefullpath != null) {
			mMediaItem = data;

			imagePath = MediaLibrary.getThumbPath(data.filefullpath);
			// The cast applies before the division, so 90000 gives 30. Anything under 3000 gives
			// 0, which is replaced by 5.
			int time = (int) data.videoFullTime / 3000;
			if (time == 0) {
				time = 5;
			}
			if (!isMusic) {
				// 检测是否存在缩略图
				if (!Global.isFileExistedOf(imagePath)) {
					ScreenShotLibJni.getInstance().setOnBitmapCreatedListener(mOnBitmapCreatedListener);
					// The suffix test is case-sensitive and runs on the path, so "clip.f4v" uses
					// the IDR frame call and "CLIP.F4V" the key-frame one.
					if (data.fileFormat != null && data.filefullpath.endsWith("f4v")) {
						ScreenShotLibJni.getInstance().getIDRFrameThumbnail(data.filefullpath, imagePath, Global.thumbnailWidth,
								Global.thumbnailHeight);
					}else{
						ScreenShotLibJni.getInstance().getKeyFrameScreenShot(data.filefullpath, imagePath, time,
							Global.thumbnailWidth, Global.thumbnailHeight);
					}
				}

			}

			// The cached bitmap is looked up first. On a miss the file is decoded, and that file
			// may not exist yet if the native call has not finished writing it.
			if (type == type_of_normal) {
				mBitmap = Global.imagesMap.get(imagePath);
				if (mBitmap == null) {
					mBitmap = Global.getBitmapByPath(imagePath);
				}
			} else if (type == type_of_rounded_corner) {
				mBitmap = Global.roundedCornerimagesMap.get(imagePath);
				if (mBitmap == null) {
					mBitmap = Global.getRoundedCornerScaledBitmap(imagePath, Global.thumbnailWidth, Global.thumbnailHeight);
				}
			} else if (type == type_of_topRounded_corner) {
				mBitmap = Global.topRoundedCornerimagesMap.get(imagePath);
				if (mBitmap == null) {
					mBitmap = Global.getTopRoundedCornerScaledBitmap(imagePath, Global.thumbnailWidth,
							Global.thumbnailHeight);
				}
			}
		}
		return data;
	}

	@Override
	protected void onPostExecute(MediaLibrary.MediaItem data) {
		if (data != null) {
			Object obj = null;
			if (viewHolder != null) {
				obj = mView.getTag();
			}
			// When the tag no longer matches, grid mode leaves the cell as is, because imageView
			// is null there. The listener fires only when a bitmap was set.
			if (obj != null && obj.toString().equals(data.filefullpath)) {
				if (mBitmap != null) {
					viewHolder.image.setImageBitmap(mBitmap);
					mScanFinishedListener.onFinished(data, index);

				}
			} else {
				if (imageView != null) {
					imageView.setImageBitmap(mBitmap);

				}
			}
		}

	}

	/**
	 * 音乐封面图片
	 * 
	 * @param path
	 * @param id
	 * @return
	 */
	private String getAudioThumbnail(String path, int id) {// 取得album_id,用这个albumID，从albumart表里得到图片地址
		String musicAlbumUri = "content://media/external/audio/album";
		String[] projection = new String[] { "album_art" };
		ContentResolver cr = ((Activity) mContext).getContentResolver();
		// Reads the album_art column of the album row with this id, and returns null when there is
		// no such row.
		Cursor cursor = cr.query(Uri.parse(musicAlbumUri + "/" + id), projection, null, null, null);
		String thumbnailPath = null;
		if (cursor.moveToFirst()) {
			thumbnailPath = cursor.getString(0);
		}
		cursor.close();

		return thumbnailPath;
	}

	/**
	 * Returns the album_id of the MediaStore audio row whose _data equals path, or 0 when no row
	 * matches. mContext must be an Activity, or the cast throws.
	 */
	private int getAlbumId(String path) {
		String selection = "_data=?";
		String[] selectionArgs = new String[] { path };
		String[] proj = new String[] { "album_id" };
		ContentResolver cr = ((Activity) mContext).getContentResolver();

		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, null);
		int id = 0;
		if (cursor.moveToFirst()) {
			id = cursor.getInt(cursor.getColumnIndex("album_id"));
		}
		cursor.close();

		return id;
	}

	public interface ScanFinishedListener {
		public void onFinished(MediaLibrary.MediaItem data, int i);
	}

	ScreenShotLibJni.OnBitmapCreatedListener mOnBitmapCreatedListener = new ScreenShotLibJni.OnBitmapCreatedListener() {

		@Override
		public void onBitmapCreated(Bitmap bmp, String videoPath, String outpath) {
			// The delivered bitmap is released at once, and onProgressUpdate decodes the written
			// file instead.
			if (bmp != null) {
				bmp.recycle();
			}
			publishProgress(new Void[]{null});

		}

		@Override
		public void onBitmapCreatedFailed(String videoPath) {
		}
	};

	/**
	 * The Handler is created inside runOnUiThread so it is bound to the main looper. After time
	 * seconds, a task still running is cancelled with interruption, which makes AsyncTask skip
	 * onPostExecute. Without an Activity context no timeout is set.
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
							if (getStatus() != AsyncTask.Status.FINISHED) {
								cancel(true);
							}
						}
					}, time * 1000);
				}
			});
		}
	}
}
