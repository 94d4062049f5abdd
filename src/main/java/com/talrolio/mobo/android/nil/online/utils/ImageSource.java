/*
 * Wraps the process-wide Universal Image Loader singleton. The constructor starts it once with
 * caching options, and injectBitmap queues a URL against a SetterImageAware. The loader asks that
 * wrapper for the view's size and scale type, then gives it the decoded bitmap. The wrapper holds
 * the view only weakly and calls the named setter by reflection. Its id is the view's identity
 * hash, which is how the loader knows that two requests target the same view.
 */
package com.talrolio.mobo.android.nil.online.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.lang.ref.WeakReference;

/**
 * Loads pictures of the online screens from their URLs (Universal Image Loader: downloaded in
 * the background, kept in the memory and disk caches) and hands each bitmap to its view through
 * the setter named by the caller, on the UI thread. A newer request for the same view replaces
 * an older one still under way.
 */
public class ImageSource {

	/**
	 * Static and shared by every ImageSource: it is both the loader's default and the per-request
	 * options, so every picture is cached in memory and on disk.
	 */
	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();

	public ImageSource(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		// The loader is started only once per process, however many ImageSource objects are made.
		// Passing the application context means the configuration holds no activity.
		if (!loader.isInited())
			loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.defaultDisplayImageOptions(options).build());
	}

	/**
	 * Downloads url and calls target.&lt;setterName&gt;(Bitmap) with the picture, e.g.
	 * injectBitmap(iv, "setImageBitmap", url). Call it on the UI thread.
	 */
	public void injectBitmap(ImageView target, String setterName, String url) {
		// displayImage returns at once; the download, the decoding and the later setImageBitmap
		// call all happen through the loader.
		ImageLoader.getInstance().displayImage(url, new SetterImageAware(target, setterName), options);
	}

	/** The target view as the loader sees it; the bitmap goes through the named setter. */
	private static class SetterImageAware implements ImageAware {
		/**
		 * Weak, so a screen that has gone away is not kept alive by a pending download;
		 * isCollected then lets the loader drop the request.
		 */
		private WeakReference<ImageView> viewRef;
		private String setterName;
		private int id;

		SetterImageAware(ImageView view, String setterName) {
			viewRef = new WeakReference<ImageView>(view);
			this.setterName = setterName;
			// Two wrappers for the same view get equal ids, and the loader lets the newest request
			// for an id win.
			id = System.identityHashCode(view);
		}

		public int getWidth() {
			ImageView view = viewRef.get();
			if (view == null)
				return 0;
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// The layout width is used when it is a fixed size; a wrap or match value is not above
			// 0, so the width after layout is used, which is 0 before the first layout.
			if (params != null && params.width > 0)
				return params.width;
			return view.getWidth();
		}

		public int getHeight() {
			ImageView view = viewRef.get();
			if (view == null)
				return 0;
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params != null && params.height > 0)
				return params.height;
			return view.getHeight();
		}

		public ViewScaleType getScaleType() {
			// CROP tells the loader that the picture will fill the view, which affects how far it
			// scales the image down while decoding.
			return ViewScaleType.CROP;
		}

		public View getWrappedView() {
			return viewRef.get();
		}

		public boolean isCollected() {
			return viewRef.get() == null;
		}

		public int getId() {
			return id;
		}

		public boolean setImageDrawable(Drawable drawable) {
			// Drawables, such as placeholders, are refused, so the view keeps whatever it showed
			// until the real bitmap comes.
			return false;
		}

		public boolean setImageBitmap(Bitmap bitmap) {
			ImageView view = viewRef.get();
			if (view == null)
				return false;
			try {
				// getMethod looks only at public methods on the view's actual class and its
				// superclasses. A wrong name or parameter type throws, is printed, and the bitmap
				// is dropped with a false result.
				view.getClass().getMethod(setterName, Bitmap.class).invoke(view, bitmap);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
