/*
 * Binds media items to list rows or grid cells, choosing the layout from the static isList mode
 * and reusing a recycled view only when its recorded style matches. Video thumbnails are read from
 * Global's rounded-corner caches; on a miss, one ScanAndLoadLib task per path is started, and its
 * listener marks the position previewable in isCanPreviewList. A separate static cache,
 * mBitmapTable, is filled by getBitmap (directly or on BitmapThread) and emptied by the
 * recyleBitmap overloads, with isSafeTime steering readers away during a full clear. setPreview
 * chains ten ScreenShotLib tasks, one after another, then a one-second Timer steps thumbIndx
 * through the frames, and each step refreshes the views through mHandler.
 */
package com.talrolio.android.nil.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.lib.ScanAndLoadLib;
import com.talrolio.android.nil.tv.lib.screenshot.ScreenShotLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GridAdapter extends BaseAdapter {
	/**
	 * Default bitmaps for audio items and items without a thumbnail. They are static so the static
	 * cache methods can return them, and each initDefaultThumbnail call recycles the old pair and
	 * replaces it.
	 */
	static Bitmap musicBg;
	static Bitmap normalBg;
	/**
	 * Holds the file paths of gridlist in the same order, so recyleBitmap(start, end) can turn
	 * positions into mBitmapTable keys; it is static and shared by every adapter.
	 */
	static ArrayList<String> pathlist = new ArrayList<String>();
	Context context;
	/**
	 * Passed back unchanged as arg2 of the "more" message.
	 */
	int isAll = 0;
	String currentPath = "";
	/**
	 * Set by setSelect, which also refreshes the views.
	 */
	int selectIndex = -1;
	/**
	 * While isPreview is true, the cell at this position shows the quick-seek frames instead of
	 * its thumbnail.
	 */
	int previewIndex = -1;
	/**
	 * Current frame in thumbnails, from 0 to 9; the preview's progress bar is drawn at thumbIndx /
	 * 10 of its width.
	 */
	int thumbIndx = 0;
	View.OnTouchListener plistener;
	/**
	 * The adapter's own copy of the items; setList replaces its contents instead of keeping the
	 * caller's list.
	 */
	ArrayList<MediaLibrary.MediaItem> gridlist = new ArrayList<MediaLibrary.MediaItem>();
	public HashMap<Integer, Boolean> isCanPreviewList = new HashMap<Integer, Boolean>();// 缩略图已加载、可预览的位置
	int lastPosition = 0;// 给动画记上次的位置
	/**
	 * Chooses the list or grid layout for every instance; getMyView compares it with the style tag
	 * of recycled views.
	 */
	static boolean isList = true;
	/**
	 * In list mode, shows or hides the second row and the "more" button.
	 */
	static boolean isShowMore = true;

	public void setCurrentPath(String path) {
		this.currentPath = path;
	}

	// BitmapThread fills the cache while the main thread reads and recycles it
	public static Map<String, Bitmap> mBitmapTable = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Set false only while recyleBitmap() empties the whole table; both getBitmapByPath overloads
	 * then return normalBg instead of reading bitmaps that are being recycled.
	 */
	static volatile boolean isSafeTime = true;

	/**
	 * View holder stored on each inflated view under tag_grid_adapter; LinearLayout02 and
	 * more_layout are only looked up for the list layout and stay null in grid cells.
	 */
	public class ViewObject {
		LinearLayout LinearLayout01;

		TextView tv_title;
		TextView tv_path;
		TextView tv_info;
		ImageView ivdefault;
		ImageView ivHd;
		public ImageView image;
		public ImageView image_thumb_bg;
		ImageView ivplaytime;
		FrameLayout fl_video;

		FrameLayout videoFlagLayout = null;

		// list
		LinearLayout LinearLayout02;

		// more btn
		FrameLayout more_layout = null;
	}

	/**
	 * context must be assigned before initDefaultThumbnail, which loads its bitmaps through
	 * context.getResources().
	 */
	public GridAdapter(Context c, View.OnTouchListener play, Handler mHandler,
			int isAll) {
		context = c;
		plistener = play;
		initDefaultThumbnail();
		this.handler = mHandler;
		this.isAll = isAll;

		isCanPreviewList = new HashMap<Integer, Boolean>();
	}

	/**
	 * Receives the msg_more messages; when it is null, no "more" click listener is installed.
	 */
	Handler handler;

	/**
	 * Builds or reuses the view for one position: it sizes the thumbnail for the current mode,
	 * chooses a bitmap (cached thumbnail, preview frame or default), sizes the watched-progress
	 * bar, and fits as much of duration, resolution and size into the info line as its measured
	 * width allows.
	 */
	public View getMyView(final Context context, View.OnTouchListener play,
			final MediaLibrary.MediaItem item, final int index, ViewGroup parent,
			View convertView) {
		View myview = null;
		boolean rowListStyle = true;
		// A recycled view is reused only if the style it was built with matches isList; otherwise
		// a fresh layout is inflated, because the other layout has different child views.
		if (convertView == null) {
			rowListStyle = isList;
		} else {
			rowListStyle = Global.parseBoolean(convertView.getTag(
					R.id.tag_list_style).toString());
		}
		final ViewObject mViewObject;
		if (convertView == null || rowListStyle != isList) {
			LayoutInflater layout = LayoutInflater.from(context);
			if (isList) {
				myview = layout.inflate(R.layout.thumbnail_list, null);
			} else {
				myview = layout.inflate(R.layout.thumbnail, null);
			}
			mViewObject = new ViewObject();

			mViewObject.LinearLayout01 = (LinearLayout) myview
					.findViewById(R.id.LinearLayout01);

			mViewObject.tv_title = (TextView) myview.findViewById(R.id.tv_title);
			mViewObject.tv_info = (TextView) myview.findViewById(R.id.tv_info);
			if (isList) {
				mViewObject.LinearLayout02 = (LinearLayout) myview
						.findViewById(R.id.LinearLayout02);
				mViewObject.more_layout = (FrameLayout) myview
						.findViewById(R.id.more_layout);
			}

			mViewObject.ivHd = (ImageView) myview.findViewById(R.id.ivHD);
			mViewObject.image = (ImageView) myview
					.findViewById(R.id.image_thumb);
			mViewObject.ivdefault = (ImageView) myview
					.findViewById(R.id.ImageView03);
			mViewObject.ivplaytime = (ImageView) myview
					.findViewById(R.id.ivplaytime);
			mViewObject.videoFlagLayout = (FrameLayout) myview
					.findViewById(R.id.FrameLayout02);
			mViewObject.image_thumb_bg = (ImageView) myview
					.findViewById(R.id.image_thumb_bg);
			mViewObject.fl_video = (FrameLayout) myview
					.findViewById(R.id.fl_video);
			myview.setTag(R.id.tag_grid_adapter, mViewObject);
		} else {
			myview = convertView;
			mViewObject = (ViewObject) myview.getTag(R.id.tag_grid_adapter);
		}
		// Set on every bind so the next reuse check compares against the style this view now has.
		myview.setTag(R.id.tag_list_style, isList);
		int playtimeWidth = 0;
		int thumbWidth = 0;
		int thumbHeight = 0;
		if (isList) {
			playtimeWidth = (int) context.getResources().getDimension(
					R.dimen.video_list_playtime_Width);
			thumbWidth = (int) context.getResources().getDimension(
					R.dimen.video_list_thumbWidth);
			thumbHeight = (int) context.getResources().getDimension(
					R.dimen.video_list_thumbHeight);
			int thumbBgWidth = (int) context.getResources().getDimension(
					R.dimen.video_list_thumbBgWidth);

			int thumbBgHeight = (int) context.getResources().getDimension(
					R.dimen.video_list_thumbBgHeight);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					thumbBgWidth, thumbBgHeight);
			mViewObject.image_thumb_bg.setLayoutParams(params);
		} else {
			// Grid cells split the parent's width evenly. For example, a width of 1000 px, 2
			// columns, 20 px of right padding and a margin integer of 10 give maxWidth (1000 - 40)
			// / 2 = 480, thumbWidth 470 and thumbHeight 470 * 9 / 16 = 264 by integer division.
			int padding = context.getResources()
					.getInteger(R.integer.video_grid_margin);
			int padding_right = (int) context.getResources().getDimension(
					R.dimen.video_grid_item_padding_right);
			int maxWidth = (parent.getWidth() - columns
					* Global.dip2px(context, padding_right))
					/ columns;
			thumbWidth = maxWidth - padding;
			thumbHeight = thumbWidth * 9 / 16;
			int thumbBg_height = Global.dip2px(context, 53) + thumbHeight
					+ padding;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					maxWidth, thumbBg_height);
			mViewObject.image_thumb_bg.setLayoutParams(params);

			RelativeLayout.LayoutParams fl_video_params = new RelativeLayout.LayoutParams(
					thumbWidth, thumbHeight);
			mViewObject.fl_video.setLayoutParams(fl_video_params);
			RelativeLayout.LayoutParams title_info_layout_params = new RelativeLayout.LayoutParams(
					thumbWidth, Global.dip2px(context, 53));
			title_info_layout_params.addRule(RelativeLayout.BELOW,
					mViewObject.fl_video.getId());
			mViewObject.LinearLayout01
					.setLayoutParams(title_info_layout_params);

			// In grid mode the progress bar spans the full thumbnail width.
			playtimeWidth = thumbWidth;
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				thumbWidth, thumbHeight);
		mViewObject.image.setLayoutParams(params);

		// A marquee only scrolls while the TextView is selected, so setSelected(true) is needed
		// for the title to scroll its 6 times.
		if (!isList) {
			if (Global.displayFileNameCircular) {
				mViewObject.tv_title.setSelected(true);
				mViewObject.tv_title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				mViewObject.tv_title.setMarqueeRepeatLimit(6);
			} else {
				mViewObject.tv_title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			}
		}

		// Both tags are rewritten on every bind, so a recycled view never keeps the previous
		// item's path, track indexes or subtitle flag.
		myview.setTag(item.filefullpath);
		myview.setOnTouchListener(play);
		myview.setTag(R.layout.thumbnail, item.soundTrackSelectedIndex + "\n"
				+ item.subtitleSelectedIndex + "\n" + item.hasSubTitle);

		String format = item.fileFormat;
		if (format != null) {
			format = format.toLowerCase();
		}

		Bitmap newbmp = null;
		boolean isMusic = false;
		if (item.filefullpath != null) {
			if (MediaLibrary.checkIsMusic(item.filefullpath)) {
				// 音频文件 没有画面
				isMusic = true;
			}
		}
		// With thumbnail creation off, newbmp stays null, so videos show normalBg and audio shows
		// musicBg.
		if (Setting.createThumb) {
			if (!isMusic) {
				// The video thumbnail is read from Global's cache for the current mode, keyed by
				// the item's thumb path. On a miss, hasLoadedMap makes sure only one
				// ScanAndLoadLib task per file is started, however often the row is bound again,
				// until setMode clears the map.
				newbmp = getBitmapByPath(MediaLibrary.getThumbPath(item.filefullpath), false);
				if (newbmp == null) {
					if (!hasLoadedMap.containsKey(item.filefullpath)) {
						int minthumbType = ScanAndLoadLib.type_of_rounded_corner;
						if (!isList) {
							minthumbType = ScanAndLoadLib.type_of_topRounded_corner;
						}
						ScanAndLoadLib mScanAndLoadLib = new ScanAndLoadLib(
								myview, mViewObject, mScanFinishedListener,
								isMusic, context, minthumbType, index);
						mScanAndLoadLib.execute(item);
						hasLoadedMap.put(item.filefullpath, mScanAndLoadLib);
					}
				}
			}

			if (isMusic) {
				// The two-argument lookup ignores isMusic and checks Global's map by the file path
				// itself. On a miss, a scaled rounded bitmap is built from the file right here, on
				// the calling thread.
				newbmp = getBitmapByPath(item.filefullpath, isMusic);
				if (newbmp == null) {
					if (isList) {
						newbmp = Global.getRoundedCornerScaledBitmap(
								item.filefullpath, Global.thumbnailWidth,
								Global.thumbnailHeight);
					} else {
						newbmp = Global.getTopRoundedCornerScaledBitmap(
								item.filefullpath, Global.thumbnailWidth,
								Global.thumbnailHeight);
					}
				}

			}
		}
		// The background bar is given playtimeWidth and ivdefault's own drawable height; the
		// ivplaytime bar is then sized as a fraction of that width.
		int ivHeight = mViewObject.ivdefault.getDrawable()
				.getIntrinsicHeight();

		mViewObject.ivdefault.setLayoutParams(new FrameLayout.LayoutParams(
				playtimeWidth, ivHeight));

		if (!isMusic) {
			// In the preview cell the current frame replaces the thumbnail; a missing or recycled
			// frame leaves the image as it was. For example, thumbIndx 4 gives 0.4, so the bar is
			// 0.4 * playtimeWidth wide.
			if (isPreview && previewIndex == index) {
				mViewObject.ivHd.setVisibility(View.GONE);
				if (thumbnails[thumbIndx] == null
						|| thumbnails[thumbIndx].isRecycled()) {
				} else {
					mViewObject.image.setImageBitmap(thumbnails[thumbIndx]);
				}

				float present = (float) thumbIndx / 10;
				if (present > 1) {
					present = 1;
				}
				mViewObject.ivplaytime
						.setLayoutParams(new FrameLayout.LayoutParams(
								(int) (present * playtimeWidth), ivHeight));
			} else {

				if (newbmp != null) {
					mViewObject.image.setVisibility(View.VISIBLE);
					// Only the first bind records a position; after that, only
					// mScanFinishedListener changes false to true, and clearCanPreviewList forgets
					// all entries.
					if (!isCanPreviewList.containsKey(index)) {
						isCanPreviewList.put(index, true);
					}
					// The fade plays only for positions after lastPosition, the furthest one faded.
					if (Global.setting_thumb_animation && index > lastPosition) {
						AlphaAnimation mAlphaAnimation = new AlphaAnimation(
								0.3f, 1.0f);
						mAlphaAnimation.setDuration(700);
						AccelerateDecelerateInterpolator i = new AccelerateDecelerateInterpolator();
						mAlphaAnimation.setInterpolator(i);
						mViewObject.image.startAnimation(mAlphaAnimation);
						lastPosition = index;
					}
					mViewObject.image.setImageBitmap(newbmp);

					mViewObject.image.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					if (!isCanPreviewList.containsKey(index)) {
						isCanPreviewList.put(index, false);
					}
					mViewObject.image.setImageBitmap(normalBg);
				}
				if (item.isHD) {
					mViewObject.ivHd.setVisibility(View.VISIBLE);
				} else {
					mViewObject.ivHd.setVisibility(View.GONE);
				}
				// The bar shows saved position over duration. For example, a startTime of 30000
				// and a videoFullTime of 120000 give 0.25. A zero duration gives Infinity, which
				// is clamped to 1, or NaN when startTime is also 0, which casts to a width of 0.
				float present = 0;
				if (MediaLibrary.mediaPlayTimeMap != null) {
					if (MediaLibrary.mediaPlayTimeMap
							.containsKey(item.filefullpath)) {
						present = (float) MediaLibrary.mediaPlayTimeMap
								.get(item.filefullpath).startTime
								/ item.videoFullTime;
					}
				}
				if (present > 1) {
					present = 1;
				}
				mViewObject.ivplaytime
						.setLayoutParams(new FrameLayout.LayoutParams(
								(int) (present * playtimeWidth), ivHeight));

			}
		} else {
			// Audio positions are recorded as not previewable; no scan task is started for them
			// here.
			if (!isCanPreviewList.containsKey(index)) {
				isCanPreviewList.put(index, false);
			}
			if (newbmp != null) {
				mViewObject.image.setImageBitmap(newbmp);
			} else {
				mViewObject.image.setImageBitmap(musicBg);
			}
			mViewObject.ivHd.setVisibility(View.GONE);

			float present = 0;
			if (MediaLibrary.mediaPlayTimeMap != null) {
				if (MediaLibrary.mediaPlayTimeMap
						.containsKey(item.filefullpath)) {
					present = (float) MediaLibrary.mediaPlayTimeMap
							.get(item.filefullpath).startTime
							/ item.videoFullTime;
				}
			}
			if (present > 1) {
				present = 1;
			}
			mViewObject.ivplaytime
					.setLayoutParams(new FrameLayout.LayoutParams(
							(int) (present * playtimeWidth), ivHeight));
		}

		// The name is the text after the last '/', or the whole path if there is none. When
		// extensions are hidden, the text from the last dot on is cut only if the dot is not the
		// first character: "/sdcard/a.mp4" becomes "a", while ".nomedia" stays as it is.
		if (item.filefullpath != null) {
			String name = item.filefullpath.substring(item.filefullpath
					.lastIndexOf("/") + 1);
			// the settings' "show file extensions"
			if (!Setting.bshowFileExtension && name.lastIndexOf('.') > 0)
				name = name.substring(0, name.lastIndexOf('.'));
			mViewObject.tv_title.setText(name);
		}

		// sbuffer is what gets displayed; totalStr only builds candidate text to measure. The
		// duration is always shown when it is positive, the resolution only if duration plus
		// resolution fit, and the size only if all three fit.
		StringBuffer sbuffer = new StringBuffer();
		if (item.videoFullTime > 0) {
			sbuffer.append(MainActivity.formatTime1(item.videoFullTime) + "  ");
		}
		String totalStr = new String();
		totalStr = sbuffer.toString();
		if (item.resolution != null) {
			totalStr += item.resolution + " ";
		}
		// A throwaway TextView at 12dip, measured with UNSPECIFIED specs, gives the text's natural
		// one-line width to compare with the space left.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		TextView tempTextView = new TextView(context);
		tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tempTextView.setText(totalStr);
		tempTextView.measure(widthSpec, heightSpec);
		int barWidth = tempTextView.getMeasuredWidth();
		if (isList) {
			if (parent.getWidth() != 0) {
				// The space for the list row is the parent width minus the thumbnail minus a fixed
				// 120 px; while the parent width is still 0, only the duration is shown.
				int listViewWidth = parent.getWidth() - thumbWidth - 120;
				if (barWidth <= listViewWidth) {
					if (item.resolution != null) {
						sbuffer.append(item.resolution + "  ");
					}
					if (item.fileSize != 0) {
						totalStr += MainActivity.formatFileSize(item.fileSize)
								+ "  ";
					}
					TextView newTempTextView = new TextView(context);
					newTempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					newTempTextView.setText(totalStr);
					newTempTextView.measure(widthSpec, heightSpec);
					int newBarWidth = newTempTextView.getMeasuredWidth();
					if (newBarWidth <= listViewWidth) {
						if (item.fileSize != 0) {
							sbuffer.append(MainActivity.formatFileSize(item.fileSize)
									+ "  ");
						}
					}
				}
			}
		} else {
			// In a grid cell the info line must fit within the thumbnail width less 10 px.
			if (parent.getWidth() != 0 && barWidth <= (thumbWidth - 10)) {
				if (item.resolution != null) {
					sbuffer.append(item.resolution + "  ");
				}
				String newTotalStr = new String();
				newTotalStr = totalStr;
				if (item.fileSize != 0) {
					newTotalStr += MainActivity.formatFileSize(item.fileSize)
							+ "  ";
				}

				widthSpec = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				heightSpec = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				TextView newTempTextView = new TextView(context);
				newTempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				newTempTextView.setText(newTotalStr);
				newTempTextView.measure(widthSpec, heightSpec);
				int newBarWidth = newTempTextView.getMeasuredWidth();
				if (newBarWidth <= (thumbWidth - 10)) {
					if (item.fileSize != 0) {
						sbuffer.append(MainActivity.formatFileSize(item.fileSize)
								+ "  ");
					}
				}

			}
		}

		mViewObject.tv_info.setText(sbuffer);

		if (index == selectIndex) {
		}
		if (isList) {// list
			if (isShowMore) {
				mViewObject.LinearLayout02.setVisibility(View.VISIBLE);
				mViewObject.more_layout.setVisibility(View.VISIBLE);
			} else {
				mViewObject.LinearLayout02.setVisibility(View.GONE);
				mViewObject.more_layout.setVisibility(View.GONE);
			}

		}
		// A new listener is set on every bind, so the captured index and item always belong to the
		// row now shown. It sends the position in arg1, isAll in arg2 and the path in obj.
		if (isList && handler != null) {
			mViewObject.more_layout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Message msg = new Message();
							msg.what = msg_more;
							msg.arg1 = index;
							msg.arg2 = isAll;
							msg.obj = item.filefullpath;
							handler.sendMessage(msg);

						}
					});
		}

		return myview;
	}

	/**
	 * Reads from mBitmapTable. Audio gets musicBg, and normalBg is returned during a full clear.
	 * On a miss without a handler, the file is decoded right here and its result is returned. With
	 * a handler, a BitmapThread decodes it and normalBg is returned as a placeholder; a refresh
	 * comes later through the handler. A thrown Error also falls back to normalBg.
	 */
	public static Bitmap getBitmapByPath(String path, boolean isMusic,
			Handler handler) {
		try {
			if (isMusic) {
				return musicBg;
			}
			if (!isSafeTime) {
				return normalBg;
			}
			Bitmap cached = mBitmapTable.get(path);
			if (cached != null) {
				return cached;
			} else {
				if (handler == null) {
					return getBitmap(path, null);
				} else {
					new BitmapThread(path, handler).start();
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		}
		return normalBg;
	}

	/**
	 * Unlike the three-argument version, a miss returns null, so the caller can start a scan. The
	 * map used follows the current mode, and isMusic is not read.
	 */
	public static Bitmap getBitmapByPath(String path, boolean isMusic) {
		Bitmap tempBitmap = null;
		try {

			if (!isSafeTime) {
				tempBitmap = normalBg;
			} else {
				if (isList) {
					tempBitmap = Global.roundedCornerimagesMap.get(path);
				} else {
					tempBitmap = Global.topRoundedCornerimagesMap.get(path);
				}

			}
		} catch (Error e) {
			e.printStackTrace();
		}
		return tempBitmap;
	}

	/**
	 * Runs getBitmap off the caller's thread, so the decode and the cache insert happen there.
	 */
	private static class BitmapThread extends Thread {
		String path = null;
		Handler mHandler = null;

		public BitmapThread(String path, Handler mHandler) {
			this.path = path;
			this.mHandler = mHandler;
		}

		public void run() {
			getBitmap(path, mHandler);
		}

	}

	/**
	 * Counts decodes across all calls. A refresh message is sent only once at least two decodes
	 * have happened and the current one succeeded. For example, the first decode leaves flag at 1;
	 * a successful second decode sends the message and resets flag to 0, while a failed one leaves
	 * it at 2 until the next success.
	 */
	static int flag = 0;

	static Bitmap getBitmap(String path, Handler mHandler) {
		Bitmap newbmp = null;
		File file = new File(path);
		if (file.exists()) {

			// The first pass with inJustDecodeBounds only fills outWidth and outHeight, so the 100
			// set before it is overwritten; Global.computeSampleSize then picks the subsampling
			// from those bounds for the real decode.
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.outHeight = 100;
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, op);
			op.inJustDecodeBounds = false;

			op.inSampleSize = Global.computeSampleSize(op, -1, 64 * 1024);
			// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4.
			op.inPreferredConfig = Bitmap.Config.RGB_565;

			try {
				newbmp = BitmapFactory.decodeFile(path, op);

			} catch (OutOfMemoryError e) {

			}
			flag++;
			if (flag >= 2) {
				if (mHandler != null) {
					if (newbmp != null) {
						flag = 0;
						mHandler.sendEmptyMessage(0);
					}

				}

			}

			// An out-of-memory decode leaves newbmp null, and that null is still stored under the
			// path.
			mBitmapTable.put(path, newbmp);

		} else {
			// A missing file returns the default bitmap without touching the cache.
			if (normalBg != null) {
				newbmp = normalBg;
			}
		}
		return newbmp;
	}

	/**
	 * Recycles and drops every cached bitmap. isSafeTime is cleared first, so the lookups stop
	 * handing out bitmaps that are about to be recycled. Iterating a Collections.synchronizedMap
	 * view requires holding the map's lock, hence the synchronized block.
	 */
	public static void recyleBitmap() {
		if (mBitmapTable != null) {
			isSafeTime = false;
			synchronized (mBitmapTable) {
				Set<String> keys = mBitmapTable.keySet();
				Iterator<String> iterators = keys.iterator();
				while (iterators.hasNext()) {
					String key = iterators.next();
					Bitmap tempBitmap = mBitmapTable.get(key);
					if (tempBitmap != null && !tempBitmap.isRecycled()) {
						tempBitmap.recycle();
					}

				}
				mBitmapTable.clear();
			}
			isSafeTime = true;
		}

	}

	/**
	 * The entry is removed only when it holds a live bitmap, so null or already recycled entries
	 * stay in the table.
	 */
	public static void recyleBitmap(String path) {
		if (mBitmapTable != null) {
			Bitmap tempBitmap = mBitmapTable.get(path);
			if (tempBitmap != null && !tempBitmap.isRecycled()) {
				tempBitmap.recycle();
				mBitmapTable.remove(path);
			}
		}
	}

	/**
	 * Frees cached bitmaps for positions outside start..end, both ends included. For example, with
	 * 50 paths, start 10 and end 20, positions 0 to 9 and 21 to 49 are freed. Nothing happens
	 * unless pathlist has more than end entries.
	 */
	public static void recyleBitmap(int start, int end) {

		if (pathlist != null && pathlist.size() > 0
				&& pathlist.size() > end
				&& mBitmapTable != null) {
			for (int i = 0; i < pathlist.size(); i++) {
				if (i < start || i > end) {
					String path = pathlist.get(i);
					Bitmap tempBitmap = mBitmapTable.get(path);
					if (tempBitmap != null && !tempBitmap.isRecycled()) {
						tempBitmap.recycle();
						mBitmapTable.remove(path);
					}

				}

			}
		}
	}

	/**
	 * A null list is ignored and the old items stay. There is no notifyDataSetChanged here, so the
	 * caller must refresh the views.
	 */
	public void setList(ArrayList<MediaLibrary.MediaItem> list) {
		if (list != null) {
			gridlist.clear();
			pathlist.clear();
			gridlist.addAll(list);
			int len = list.size();

			for (int i = 0; i < len; i++) {
				pathlist.add(gridlist.get(i).filefullpath);
			}
		}
	}

	/**
	 * Forgets which positions are previewable, stops any running preview and frees its frames,
	 * then redraws.
	 */
	public void clearCanPreviewList() {
		if (isCanPreviewList != null && isCanPreviewList.size() > 0) {
			isCanPreviewList.clear();
		}
		if (isPreview) {
			isPreview = false;
			thumbIndx = 0;
			if (this.mTimer != null) {
				this.mTimer.cancel();
			}
			reSet();
		}
		notifyDataSetChanged();
	}

	public void setSelect(int index) {
		selectIndex = index;
		notifyDataSetChanged();
	}

	/**
	 * Out-of-range positions are ignored.
	 */
	public void setItemClicked(int position) {
		if (position >= 0 && position < gridlist.size()) {
			gridlist.get(position).hasAlert = true;
		}
	}

	@Override
	public int getCount() {

		return gridlist.size();
	}

	@Override
	public Object getItem(int position) {

		if (gridlist != null && position >= 0 && position < gridlist.size()) {
			return gridlist.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	/**
	 * Positions past the end of the list get an empty View instead of an exception.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= gridlist.size()) {
			return new View(context);
		}

		return getMyView(context, plistener, gridlist.get(position), position,parent,convertView);
	}

	
	/**
	 * Used only for the grid width split in getMyView.
	 */
	int columns = 2;

	public void setColumns(int columns) {
		this.columns = columns;
	}

	/**
	 * Switching mode frees Global's thumbnail cache for the other mode, rebuilds the default
	 * bitmaps with the matching corners, and clears hasLoadedMap so thumbnails are scanned again
	 * in the new style.
	 */
	public void setMode(boolean b, boolean mshowmore) {
		isList = b;
		isShowMore = mshowmore;
		initDefaultThumbnail();
		if (isList) {
			Global.releaseTopRoundedCornerScaledBitmap();
		} else {
			Global.releaseRoundedCornerScaledBitmap();
		}
		this.hasLoadedMap.clear();
		notifyDataSetChanged();

	}

	/**
	 * File paths for which a ScanAndLoadLib task has already been started.
	 */
	HashMap<String, ScanAndLoadLib> hasLoadedMap = new HashMap<String, ScanAndLoadLib>();
	/**
	 * Changes a position only from false to true; positions that have not been bound yet, and null
	 * results, are left alone.
	 */
	ScanAndLoadLib.ScanFinishedListener mScanFinishedListener = new ScanAndLoadLib.ScanFinishedListener() {
		@Override
		public void onFinished(MediaLibrary.MediaItem data, int index) {
			if (data != null && isCanPreviewList != null) {
				if (isCanPreviewList.containsKey(index)
						&& !isCanPreviewList.get(index).booleanValue()) {
					isCanPreviewList.put(index, true);
				} 
			}
		}
	};
	

	/**
	 * Loads each default drawable, scales it to Global.thumbnailWidth by Global.thumbnailHeight,
	 * and rounds its corners. The previous defaults and the intermediate bitmaps are recycled, so
	 * views still showing an old default must be redrawn after this.
	 */
	private void initDefaultThumbnail() {
		if (isList) {
			// listView
			if (musicBg != null) {
				musicBg.recycle();
			}
			Bitmap tempBitmap = Global.getBitmapById(
					context.getResources(), R.drawable.player_music_bg_list);
			Bitmap tempbmp = Global.getScaledBitmap(tempBitmap,
					Global.thumbnailWidth, Global.thumbnailHeight);
			musicBg = Global.getRoundedCornerBitmap(tempbmp, context
					.getResources().getInteger(R.integer.video_list_corner));
			tempBitmap.recycle();
			tempbmp.recycle();

			if (normalBg != null) {
				normalBg.recycle();
			}
			tempBitmap = Global.getBitmapById(context.getResources(),
					R.drawable.mobo_video_default_list);
			tempbmp = Global.getScaledBitmap(tempBitmap, Global.thumbnailWidth,
					Global.thumbnailHeight);
			normalBg = Global.getRoundedCornerBitmap(tempbmp, context
					.getResources().getInteger(R.integer.video_list_corner));
			tempBitmap.recycle();
			tempbmp.recycle();
		} else {
			// gridView
			if (musicBg != null) {
				musicBg.recycle();
			}
			Bitmap tempBitmap = Global.getBitmapById(
					context.getResources(), R.drawable.player_music_bg);
			Bitmap tempbmp = Global.getScaledBitmap(tempBitmap,
					Global.thumbnailWidth, Global.thumbnailHeight);
			musicBg = Global.getRoundedCornerBitmap(tempbmp, context
					.getResources().getInteger(R.integer.video_list_corner));
			tempBitmap.recycle();
			tempbmp.recycle();

			if (normalBg != null) {
				normalBg.recycle();
			}
			tempBitmap = Global.getBitmapById(context.getResources(),
					R.drawable.mobo_video_default);
			tempbmp = Global.getScaledBitmap(tempBitmap, Global.thumbnailWidth,
					Global.thumbnailHeight);
			normalBg = Global.getTopRoundedCornerBitmap(tempbmp, context
					.getResources().getInteger(R.integer.video_list_corner));
			tempbmp.recycle();
			tempBitmap.recycle();
		}

	}

	/**
	 * Positions that were never bound count as not previewable.
	 */
	public boolean isCanPreview(int position) {
		if (isCanPreviewList != null
				&& isCanPreviewList.containsKey(position)) {
			boolean isLoaded = isCanPreviewList.get(position).booleanValue();
			return isLoaded;
		}
		return false;
	}

	/**
	 * Preview state: whether a preview runs, its ten frames, and the timer that steps through
	 * them.
	 */
	boolean isPreview = false;
	Bitmap[] thumbnails = null;
	Timer mTimer;
	ArrayList<ScreenShotLib> screenShotLibList = new ArrayList<ScreenShotLib>();

	/**
	 * Stops any earlier preview and frees its frames before starting the new one. Only frame 0 is
	 * requested here; each callback requests the next. isRounded tells ScreenShotLib the corner
	 * style: 1 for list, 2 for grid.
	 */
	public void setPreview(int postion, String path, int videoTime) {
		if (mTimer != null) {
			mTimer.cancel();
		}
		reSet();
		isPreview = true;
		previewIndex = postion;
		finishCount = 0;

		if (GridAdapter.isList) {
			isRounded = 1;
		} else {
			isRounded = 2;
		}

		thumbnails = new Bitmap[10];
		previewPath = path;
		previewDuration = videoTime;
		ScreenShotLib mScreenShotLib = new ScreenShotLib(context, path,
				videoTime, Global.thumbnailWidth, Global.thumbnailHeight,
				ScreenShotLib.type_of_thumbnail_quick_seek, isRounded);
		mScreenShotLib.setScreenShotListener(mScreenShotListener);
		mScreenShotLib.execute(finishCount);
		screenShotLibList.add(mScreenShotLib);

	}

	/**
	 * Tasks are cancelled from the last one backwards, so removing an element never shifts one
	 * that has not been visited yet. Frames are recycled and their slots set to null, while the
	 * array itself is kept.
	 */
	public void reSet() {
		if (screenShotLibList != null && screenShotLibList.size() > 0) {
			for (int i = screenShotLibList.size() - 1; i >= 0; i--) {
				ScreenShotLib temp = screenShotLibList.get(i);
				if (!temp.isCancelled()) {
					temp.cancel(true);
				}
				screenShotLibList.remove(temp);
			}
		}
		if (thumbnails != null && thumbnails.length > 0) {
			int length = thumbnails.length;
			for (int i = 0; i < length; i++) {
				Bitmap temp = thumbnails[i];
				if (temp != null && !temp.isRecycled()) {
					temp.recycle();
					thumbnails[i] = null;
				}
			}
		}
	}

	/**
	 * Number of screenshot callbacks received for the current preview; it is also the procNum of
	 * the next request.
	 */
	int finishCount = 0;
	String previewPath = "";
	int previewDuration = 0;
	int isRounded = 0;
	public static final int msg_more = 30;
	ScreenShotLib.ScreenShotListener mScreenShotListener = new ScreenShotLib.ScreenShotListener() {

		@Override
		public void onFinished(int procNum, ScreenShotBean mScreenShotData,
				Bitmap thumbnail) {

		}

		@Override
		public void onFinished(int procNum, int type, Bitmap thumbnail) {

			// Only the type requested in setPreview is stored, but every callback counts toward
			// the 10 frames.
			if (type == ScreenShotLib.type_of_thumbnail_quick_seek) {
				// procNum equals the finishCount the task was started with, 0 to 9, so each frame
				// lands in its own slot.
				thumbnails[procNum] = thumbnail;

			}
			finishCount++;
			// Frames are requested one after another: the next task starts only when the previous
			// one reports.
			if (finishCount <= 9) {
				ScreenShotLib mScreenShotLib = new ScreenShotLib(context,
						previewPath, previewDuration, Global.thumbnailWidth,
						Global.thumbnailHeight, ScreenShotLib.type_of_thumbnail_quick_seek, isRounded);
				mScreenShotLib.setScreenShotListener(mScreenShotListener);
				mScreenShotLib.execute(finishCount);
				screenShotLibList.add(mScreenShotLib);
			}

			// After the tenth callback, the timer ticks first after 1 s and then every second.
			// Each tick queues a refresh and then advances thumbIndx in the same runnable, so the
			// redraw already shows the advanced frame. When thumbIndx would pass 9, the preview
			// stops and its frames are freed.
			if (finishCount == 10) {
				thumbIndx = 0;
				mTimer = new Timer();
				TimerTask mTimerTask = new TimerTask() {
					@Override
					public void run() {
						// the frame steps on the main thread, which draws and frees the frames
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mHandler.sendEmptyMessage(0);
								thumbIndx++;
								if (thumbIndx > 9) {
									isPreview = false;
									thumbIndx = 0;
									if (GridAdapter.this.mTimer != null) {
										GridAdapter.this.mTimer.cancel();
									}
									reSet();
								}
							}
						});
					}
				};
				mTimer.schedule(mTimerTask, 1000, 1000);
			}

		}

		@Override
		public void onFinished(int procNum, String generateDir,
				Bitmap thumbnail) {

		}

	};

	/**
	 * Every message just redraws the views; the preview ticks use it to show each new frame.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
		}
	};
}
