/*
 * Maps times in seconds onto a horizontal track between scaleMin and scaleMax. The range low-high
 * is drawn as a band with a handle at each end. Every setter stores one value and calls rebuild,
 * which recomputes low and high from all six settings and reports them through onCreate. Dragging
 * moves the handle nearer the touch down, keeps the length between cutScaleMin and cutScaleMax and
 * inside the window, and reports start, each move and stop. xOf and timeOf convert between seconds
 * and view x, and both draw and touch depend on them.
 */
package com.talrolio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;

/**
 * The cut range bar. It shows a window of the video's time (the scale range) with two handles
 * marking the start and end of the part to cut. All times are seconds. The cut is kept between
 * the cut-scale minimum and maximum length; it starts at the low start position and lasts the
 * last cut length (the maximum when none is set), inside the window.
 */
public class RangeSeekBar extends View {

	public interface RangeSeekBarListener {
		/**
		 * The range was set up again by one of the setters: its start, end and length, and the
		 * handles' x positions in the view.
		 */
		public void onCreate(RangeSeekBar rangeSeekBar, float lowTime, float highTime, float totalCutTime,
				int lowLeft, int highLeft);

		/**
		 * A handle was taken; the texts are the start and end as play times.
		 */
		public void onSeekStart(RangeSeekBar rangeSeekBar, String lowTime, String highTime, int lowLeft,
				int highLeft);

		/**
		 * A handle moved; the texts are the start, end and length as play times.
		 */
		public void onSeek(RangeSeekBar rangeSeekBar, String lowTime, String highTime, String totalTime,
				int lowLeft, int highLeft);

		/**
		 * A handle was let go at the range given.
		 */
		public void onSeekStop(RangeSeekBar rangeSeekBar, float lowTime, float highTime, float totalCutTime);
	}

	/**
	 * Which handle a touch is moving; THUMB_NONE between touches.
	 */
	static final int THUMB_NONE = 0, THUMB_LOW = 1, THUMB_HIGH = 2;

	RangeSeekBarListener mListener = null;
	/**
	 * The window of time shown across the track, in seconds.
	 */
	float scaleMin = 0, scaleMax = 0;
	float cutScaleMin = 0, cutScaleMax = 0;
	/** The cut length asked for; 0 takes cutScaleMax. */
	float cutScaleLast = 0;
	float cutLowStart = 0;
	/** The range shown. */
	float low = 0, high = 0;
	/**
	 * Also picks the pressed colour for that handle in onDraw.
	 */
	int pressedThumb = THUMB_NONE;

	int thumbWidth;
	Paint trackPaint = new Paint();
	Paint rangePaint = new Paint();
	Paint thumbPaint = new Paint();
	Paint thumbPressedPaint = new Paint();

	public RangeSeekBar(Context context) {
		super(context);
		init();
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		// 8 dp rounded to the nearest pixel; at density 1.5 that is 12.5, which becomes 12.
		thumbWidth = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
		trackPaint.setColor(getResources().getColor(R.color.range_seek_track));
		rangePaint.setColor(getResources().getColor(R.color.range_seek_range));
		thumbPaint.setColor(getResources().getColor(R.color.range_seek_thumb));
		thumbPressedPaint.setColor(getResources().getColor(R.color.range_seek_thumb_pressed));
	}

	public void setListener(RangeSeekBarListener listener) {
		mListener = listener;
	}

	public void setScaleRangeMaxPosition(float max) {
		scaleMax = max;
		rebuild();
	}

	public void setScaleRangeMinPosition(float min) {
		scaleMin = min;
		rebuild();
	}

	public void setCutScaleMin(float min) {
		cutScaleMin = min;
		rebuild();
	}

	public void setCutScaleMax(float max) {
		cutScaleMax = max;
		rebuild();
	}

	public void setCutScaleLast(float last) {
		cutScaleLast = last;
		rebuild();
	}

	public void setCutLowStartPosition(float start) {
		cutLowStart = start;
		rebuild();
	}

	/**
	 * Works the range out from the settings, so the order the setters are called in does not
	 * matter: the last call gives the final range.
	 */
	void rebuild() {
		// Example: window 0-100, cut 5 to 30, no last length, start 90. The length is 30, low is
		// 90 and high is 100; 10 seconds is at least 5, so low stays. With start 98, the range
		// would be 2 seconds, so low moves back to 95.
		float length = cutScaleLast > 0 ? cutScaleLast : cutScaleMax;
		if (length > cutScaleMax) {
			length = cutScaleMax;
		}
		// Checked after the maximum, so if the minimum exceeds the maximum the minimum wins.
		if (length < cutScaleMin) {
			length = cutScaleMin;
		}
		low = Math.max(scaleMin, Math.min(cutLowStart, scaleMax));
		high = Math.min(low + length, scaleMax);
		// Near the window's end the start moves back to keep the shortest cut.
		if (high - low < cutScaleMin) {
			low = Math.max(scaleMin, high - cutScaleMin);
		}
		invalidate();
		if (mListener != null) {
			// Reported on every setter call, so six setter calls give six onCreate calls and the
			// last one carries the final range.
			mListener.onCreate(this, low, high, high - low, xOf(low), xOf(high));
		}
	}

	/**
	 * The track is inset by half a handle at each side, so a handle centred on either end of the
	 * track stays inside the padding.
	 */
	int trackLeft() {
		return getPaddingLeft() + thumbWidth / 2;
	}

	int trackWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth;
	}

	/** The x of a time in the view. */
	int xOf(float time) {
		if (scaleMax <= scaleMin || trackWidth() <= 0) {
			return trackLeft();
		}
		// With window 0-100, a track 400 px wide and trackLeft 16, time 25 maps to x 116.
		return trackLeft() + (int) ((time - scaleMin) / (scaleMax - scaleMin) * trackWidth());
	}

	/** The whole second at an x of the view. */
	float timeOf(float x) {
		if (trackWidth() <= 0) {
			return scaleMin;
		}
		// The inverse of xOf, rounded to a whole second: x 116 gives 25. An x outside the track
		// gives a time outside the window, which the move handling clamps.
		return Math.round(scaleMin + (x - trackLeft()) / trackWidth() * (scaleMax - scaleMin));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until the window has positive length and the view is wider than its
		// padding plus one handle.
		if (scaleMax <= scaleMin || trackWidth() <= 0) {
			return;
		}
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		canvas.drawRect(trackLeft(), top, trackLeft() + trackWidth(), bottom, trackPaint);
		int lowX = xOf(low);
		int highX = xOf(high);
		canvas.drawRect(lowX, top, highX, bottom, rangePaint);
		canvas.drawRect(lowX - thumbWidth / 2, top, lowX + thumbWidth / 2, bottom,
				pressedThumb == THUMB_LOW ? thumbPressedPaint : thumbPaint);
		canvas.drawRect(highX - thumbWidth / 2, top, highX + thumbWidth / 2, bottom,
				pressedThumb == THUMB_HIGH ? thumbPressedPaint : thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scaleMax <= scaleMin || trackWidth() <= 0) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer handle is taken.
			pressedThumb = Math.abs(x - xOf(low)) <= Math.abs(x - xOf(high)) ? THUMB_LOW : THUMB_HIGH;
			invalidate();
			if (mListener != null) {
				mListener.onSeekStart(this, display(low), display(high), xOf(low), xOf(high));
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb == THUMB_NONE) {
				return true;
			}
			float t = timeOf(x);
			if (pressedThumb == THUMB_LOW) {
				// The start stays in the window with the length between the minimum and maximum.
				float from = Math.max(scaleMin, high - cutScaleMax);
				float to = high - cutScaleMin;
				// When no start fits, for example when high is already below scaleMin plus the
				// minimum length, the handle stays put.
				if (from <= to) {
					low = Math.max(from, Math.min(t, to));
				}
			} else {
				float from = low + cutScaleMin;
				// The same rule mirrored for the end: at least the minimum and at most the maximum
				// length after low, and never past scaleMax.
				float to = Math.min(scaleMax, low + cutScaleMax);
				if (from <= to) {
					high = Math.max(from, Math.min(t, to));
				}
			}
			invalidate();
			if (mListener != null) {
				// Reported on every move event, even when the clamp left the range unchanged.
				mListener.onSeek(this, display(low), display(high), display(high - low), xOf(low), xOf(high));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A lift or cancel with no handle taken reports nothing.
			if (pressedThumb == THUMB_NONE) {
				return true;
			}
			pressedThumb = THUMB_NONE;
			invalidate();
			if (mListener != null) {
				mListener.onSeekStop(this, low, high, high - low);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	static String display(float seconds) {
		// Global.playtime2Display is given milliseconds, so seconds are multiplied by 1000.
		return Global.playtime2Display(seconds * 1000);
	}
}
