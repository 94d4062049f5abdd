/*
 * Draws ten cells across the view, each showing the thumbnail for one tenth of the video, with a
 * line cursor at progress or, while dragging, at dragProgress. The first draw with a non-zero size
 * starts a chain of grabs, one tenth after another, each sized to a cell. Touch moves the cursor
 * and, through showBigThumbnail, fills the ImageView given by setBigThumbnail: first with the
 * strip's frame, then with a larger grab, of which only one runs at a time. reSet cancels both
 * kinds of grab and frees the bitmaps; setImageOf calls it before taking a new video.
 */
package com.talrolio.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.lib.screenshot.ScreenShotLib;

/**
 * The quick-seek bar: a strip of ten thumbnails of the video, taken at each tenth of its
 * duration, with a cursor at the playing position. Dragging over the strip shows a big thumbnail
 * of the place under the finger in the view given by setBigThumbnail; letting go reports the
 * place as a percentage of the duration.
 */
public class QuickSeekView extends View {
	static final int THUMB_COUNT = 10;

	public interface ProgressChangedListener {
		/**
		 * percent is 0-100 of the duration.
		 */
		public void onChanged(int percent);
	}

	String videoPath = null;
	int duration = 0;
	/**
	 * Index i holds the frame for tenth i, or null until its grab finishes. reSet recycles them
	 * all.
	 */
	Bitmap[] thumbnails = new Bitmap[THUMB_COUNT];
	/** True once the chain of thumbnail grabs has been started for videoPath. */
	boolean loadStarted = false;
	ScreenShotLib thumbTask = null;

	int progress = 0;
	boolean isDragging = false;
	int dragProgress = 0;

	ImageView bigThumbnail = null;
	/**
	 * The large grab currently shown; it is owned here and recycled when replaced. Strip frames
	 * shown in the big view are never stored here, so they are never freed through it.
	 */
	Bitmap bigBitmap = null;
	/** The tenth whose big thumbnail is wanted, -1 for none. */
	int bigIndex = -1;
	ScreenShotLib bigTask = null;

	ProgressChangedListener mProgressChangedListener = null;

	Paint emptyPaint = new Paint();
	Paint cursorPaint = new Paint();
	Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	Rect dst = new Rect();

	public QuickSeekView(Context context) {
		super(context);
		init();
	}

	public QuickSeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public QuickSeekView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		emptyPaint.setColor(getResources().getColor(R.color.quick_seek_empty));
		cursorPaint.setColor(getResources().getColor(R.color.quick_seek_cursor));
		cursorPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setProgressChangedListener(ProgressChangedListener listener) {
		mProgressChangedListener = listener;
	}

	/**
	 * The ImageView that shows the big thumbnail while the strip is dragged; it is shown only
	 * then.
	 */
	public void setBigThumbnail(ImageView view) {
		bigThumbnail = view;
	}

	/**
	 * Takes the video whose thumbnails the strip shows; durationMs is its length. The thumbnails
	 * are made once the strip is drawn.
	 */
	public void setImageOf(String path, int durationMs) {
		reSet();
		videoPath = path;
		duration = durationMs;
		invalidate();
	}

	/**
	 * Moves the cursor to percent (0-100) of the duration, unless the strip is being dragged.
	 */
	public void setProgress(int percent) {
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}
		// Ignored while dragging, so playback updates do not pull the cursor away from the finger.
		if (!isDragging && percent != progress) {
			progress = percent;
			invalidate();
		}
	}

	/**
	 * Stops the grabs, frees the thumbnails and hides the big thumbnail. The video is kept: the
	 * thumbnails are made again, at the strip's size then, when it is next drawn.
	 */
	public void reSet() {
		if (thumbTask != null) {
			thumbTask.cancel(true);
			thumbTask = null;
		}
		if (bigTask != null) {
			bigTask.cancel(true);
			bigTask = null;
		}
		// Clearing the flag lets the next onDraw start a fresh chain sized to the view at that
		// time.
		loadStarted = false;
		hideBigThumbnail();
		for (int i = 0; i < THUMB_COUNT; i++) {
			if (thumbnails[i] != null && !thumbnails[i].isRecycled()) {
				thumbnails[i].recycle();
			}
			thumbnails[i] = null;
		}
		isDragging = false;
		progress = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		// The grabs wait for a draw because their size comes from the laid-out view; a zero
		// duration or no path starts nothing.
		if (!loadStarted && videoPath != null && duration > 0) {
			loadStarted = true;
			loadThumbnail(0);
		}
		int top = getPaddingTop();
		for (int i = 0; i < THUMB_COUNT; i++) {
			// Integer division shares out the width. With w = 1005, cell 0 spans 0-100 and cell 1
			// spans 100-201, so the cells fill w exactly and differ by at most a pixel.
			int left = getPaddingLeft() + w * i / THUMB_COUNT;
			int right = getPaddingLeft() + w * (i + 1) / THUMB_COUNT;
			dst.set(left, top, right, top + h);
			Bitmap b = thumbnails[i];
			if (b != null && !b.isRecycled()) {
				canvas.drawBitmap(b, null, dst, bitmapPaint);
			} else {
				// One pixel apart, so the empty cells read as a strip of frames.
				dst.right -= 1;
				canvas.drawRect(dst, emptyPaint);
			}
		}
		int shown = isDragging ? dragProgress : progress;
		// With a left padding of 10, w = 1000 and 50 percent, the cursor is drawn at x = 510.
		float x = getPaddingLeft() + w * shown / 100f;
		canvas.drawLine(x, top, x, top + h, cursorPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		if (w <= 0) {
			return super.onTouchEvent(event);
		}
		// With a left padding of 10 and w = 1000, a touch at x = 760 gives 75 percent. Touches
		// past either edge clamp to 0 or 100.
		int percent = (int) ((event.getX() - getPaddingLeft()) * 100 / w);
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			isDragging = true;
			dragProgress = percent;
			// 75 percent maps to tenth 7. 100 percent would give 10, so it is clamped to 9, the
			// last cell.
			showBigThumbnail(Math.min(percent * THUMB_COUNT / 100, THUMB_COUNT - 1));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			isDragging = false;
			// The listener is told only on lift. A cancel below keeps the old progress and reports
			// nothing.
			progress = percent;
			hideBigThumbnail();
			invalidate();
			if (mProgressChangedListener != null) {
				mProgressChangedListener.onChanged(percent);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			hideBigThumbnail();
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Grabs the strip thumbnail of one tenth; each finished grab starts the next, so one grab runs
	 * at a time.
	 */
	void loadThumbnail(final int index) {
		// Each grab is one cell wide and the strip's full inner height, at least 1 px either way.
		int w = (getWidth() - getPaddingLeft() - getPaddingRight()) / THUMB_COUNT;
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		thumbTask = new ScreenShotLib(getContext(), videoPath, duration, Math.max(w, 1), Math.max(h, 1),
				ScreenShotLib.type_of_thumbnail_quick_seek, 0);
		// reSet cancels the grab, and a cancelled grab never reports, so a result always belongs
		// to the current video.
		thumbTask.setScreenShotListener(new ThumbListener() {
			@Override
			public void onFinished(int i, int type, Bitmap bitmap) {
				// The index captured by this call is used, not the i the grab passes back.
				thumbnails[index] = bitmap;
				thumbTask = null;
				invalidate();
				// The chain ends after tenth 9. A null result leaves that cell drawn empty, but
				// the chain still goes on.
				if (index + 1 < THUMB_COUNT) {
					loadThumbnail(index + 1);
				}
			}
		});
		thumbTask.execute(index);
	}

	void showBigThumbnail(int index) {
		if (bigThumbnail == null || videoPath == null || duration <= 0) {
			return;
		}
		bigThumbnail.setVisibility(View.VISIBLE);
		// On the same tenth the view is only made visible again; no new grab starts.
		if (index == bigIndex) {
			return;
		}
		bigIndex = index;
		// The strip's own frame stands in until the big one is ready.
		if (thumbnails[index] != null && !thumbnails[index].isRecycled()) {
			setBigBitmap(null);
			bigThumbnail.setImageBitmap(thumbnails[index]);
		}
		// A grab cancelled by its time-out never reports, so it no longer blocks the next one.
		if (bigTask == null || bigTask.isCancelled()) {
			loadBigThumbnail(index);
		}
	}

	void hideBigThumbnail() {
		bigIndex = -1;
		setBigBitmap(null);
		if (bigThumbnail != null) {
			bigThumbnail.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows bitmap (null: nothing) in the big view and frees the big one it replaces.
	 */
	void setBigBitmap(Bitmap bitmap) {
		Bitmap old = bigBitmap;
		bigBitmap = bitmap;
		if (bigThumbnail != null) {
			bigThumbnail.setImageBitmap(bitmap);
		}
		// The old != bitmap test keeps the bitmap just shown from being recycled when the same one
		// is set twice.
		if (old != null && old != bitmap && !old.isRecycled()) {
			old.recycle();
		}
	}

	/**
	 * One big grab runs at a time; when it ends while the finger has moved to another tenth, the
	 * grab for that one follows.
	 */
	void loadBigThumbnail(final int index) {
		int w = bigThumbnail.getWidth();
		int h = bigThumbnail.getHeight();
		if (w <= 0 || h <= 0) {
			// Before the big view is laid out, its size falls back to three cells wide and three
			// times the strip's height.
			w = (getWidth() / THUMB_COUNT) * 3;
			h = getHeight() * 3;
		}
		bigTask = new ScreenShotLib(getContext(), videoPath, duration, Math.max(w, 1), Math.max(h, 1),
				ScreenShotLib.type_of_thumbnail_quick_seek_big, 0);
		bigTask.setScreenShotListener(new ThumbListener() {
			@Override
			public void onFinished(int i, int type, Bitmap bitmap) {
				bigTask = null;
				// A result is kept only if the finger is still on its tenth; otherwise it is
				// recycled at once.
				if (index == bigIndex && bitmap != null) {
					setBigBitmap(bitmap);
				} else if (bitmap != null) {
					bitmap.recycle();
				}
				// If the finger moved on, the grab follows it. Once the big view is hidden,
				// bigIndex is -1 and the chain stops.
				if (bigIndex >= 0 && bigIndex != index) {
					loadBigThumbnail(bigIndex);
				}
			}
		});
		bigTask.execute(index);
	}

	/**
	 * Thumbnail grabs answer through onFinished(int, int, Bitmap) only.
	 */
	abstract static class ThumbListener implements ScreenShotLib.ScreenShotListener {
		/**
		 * Empty bodies, so the grab's other callbacks are ignored.
		 */
		@Override
		public void onFinished(int index, ScreenShotBean data, Bitmap bitmap) {
		}

		@Override
		public void onFinished(int index, String savePath, Bitmap bitmap) {
		}
	}
}
