/*
 * Lays its children out side by side, each one screen wide, and scrolls itself over them. Touch
 * dragging moves the scroll offset by hand. A release or getToNextScreen starts a Scroller
 * animation that computeScroll plays frame by frame. When that animation ends, finishSnap jumps
 * off a copy screen. Every change of screen goes through notifyIndex, which turns the screen
 * number into a poster index for the activity.
 */
package com.talrolio.mobo.android.nil.online.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

import com.talrolio.mobo.android.nil.online.Activity.RecommendActivity;

/**
 * The poster carousel: its children are screens of one screen width side by side, moved by a
 * drag (or a fling) or by getToNextScreen, and they always come to rest on a whole screen.
 * The first and the last screen are copies of the last and the first poster: coming to rest on
 * one of them jumps, unseen, to the poster it copies, so the carousel goes round. Screen s shows
 * poster s-1; every move tells the activity the poster's index (postIndexChanged), and a tap on a
 * shown poster asks it to open that poster's movie (resolvedClickOfPosterViewGroup).
 */
public class PostViewGroup extends ViewGroup {

	/**
	 * In pixels per second, because the velocity is computed over units of 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private RecommendActivity activity;
	private int screenWidth;
	/**
	 * The child being shown, or being snapped to while the Scroller runs.
	 */
	private int currentScreen = 0;
	/**
	 * True from snapToScreen until computeScroll sees the Scroller finish. While it is true,
	 * getToNextScreen does nothing.
	 */
	private boolean snapping = false;
	private boolean dragging = false;
	private int touchSlop;
	private float downX, lastX;

	public PostViewGroup(Context context) {
		super(context);
		init(context);
	}

	public PostViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setActivity(RecommendActivity activity) {
		this.activity = activity;
	}

	/**
	 * An explicit width wins; without one the view's own width is used, which is 0 before layout.
	 */
	private int getScreenWidth() {
		return screenWidth > 0 ? screenWidth : getWidth();
	}

	/** Shows screen at once, with no scrolling. */
	public void scrollToTargetScreen(int screen) {
		scroller.forceFinished(true);
		snapping = false;
		// Clamped to the children, so with 5 children a request for 7 shows screen 4.
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(currentScreen * getScreenWidth(), 0);
		notifyIndex();
	}

	/** Scrolls on to the next poster, unless a finger or a scroll is moving the carousel. */
	public void getToNextScreen() {
		// Fewer than 3 children means there are no copy screens, so the carousel cannot go round.
		if (dragging || snapping || getChildCount() < 3)
			return;
		snapToScreen(currentScreen + 1);
	}

	private void snapToScreen(int screen) {
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = currentScreen * getScreenWidth() - getScrollX();
		// The scroll always takes 500 ms, whatever the distance.
		scroller.startScroll(getScrollX(), 0, dx, 0, 500);
		snapping = true;
		// The activity hears the new index when the scroll starts, not when it ends.
		notifyIndex();
		invalidate();
	}

	/** At rest on a copy (the first or the last screen), jumps to the poster it copies. */
	private void finishSnap() {
		snapping = false;
		int count = getChildCount();
		if (count < 3)
			return;
		// With 5 children, posters 0 to 2 sit on screens 1 to 3. Resting on screen 0, the copy of
		// poster 2, jumps to screen 3; resting on screen 4 jumps to screen 1.
		if (currentScreen == 0)
			scrollToTargetScreen(count - 2);
		else if (currentScreen == count - 1)
			scrollToTargetScreen(1);
	}

	private void notifyIndex() {
		if (activity == null)
			return;
		int count = getChildCount();
		// Screen s shows poster s-1. With 5 children, screen 0 reports count-3 = 2 and screen 4
		// reports 0, the posters they copy.
		int index = currentScreen - 1;
		if (count >= 3) {
			if (currentScreen == 0)
				index = count - 3;
			else if (currentScreen == count - 1)
				index = 0;
		}
		activity.postIndexChanged(index);
	}

	@Override
	public void computeScroll() {
		// Called on each drawing pass while the Scroller runs. The first pass after it ends runs
		// finishSnap once, because finishSnap clears snapping.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		} else if (snapping) {
			finishSnap();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every child is exactly one screen wide and as tall as the carousel, whatever its own
		// layout asks.
		int childWidth = MeasureSpec.makeMeasureSpec(getScreenWidth() > 0 ? getScreenWidth() : width,
				MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The children are placed left to right with no gaps, so child i starts at i times its
			// width, the offset the snaps scroll to.
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		float x = event.getX();
		int width = getScreenWidth();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// abortAnimation puts the Scroller at its final position, so a touch completes the
			// snap at once, including the jump off a copy screen.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
				scrollTo(scroller.getCurrX(), 0);
				finishSnap();
			}
			downX = lastX = x;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Movement inside the touch slop counts as a possible tap, not a drag.
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				dragging = true;
				// The list around the carousel must not take a sideways drag as its own scroll.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				// The drag stops at the first and last screens; it never scrolls past them.
				int max = (getChildCount() - 1) * width;
				// The finger moving left, with x decreasing, raises scrollX and brings in later
				// screens.
				int scrollX = Math.max(0, Math.min(max, getScrollX() + (int) (lastX - x)));
				scrollTo(scrollX, 0);
				lastX = x;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				// A fast rightward fling goes back one screen, but only if the drag has already
				// moved left of the current screen; the leftward case is the mirror of this.
				// Otherwise the nearest screen wins: with a width of 1000 and scrollX 1600,
				// (1600+500)/1000 = 2.
				if (velocity > SNAP_VELOCITY && getScrollX() < currentScreen * width)
					snapToScreen(currentScreen - 1);
				else if (velocity < -SNAP_VELOCITY && getScrollX() > currentScreen * width)
					snapToScreen(currentScreen + 1);
				else
					snapToScreen((getScrollX() + width / 2) / width);
			} else {
				View child = getChildAt(currentScreen);
				// Only a shown poster opens a movie: a blank screen has no movie behind it.
				if (activity != null && child instanceof ImageView && ((ImageView) child).getDrawable() != null)
					activity.resolvedClickOfPosterViewGroup();
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			// The width check avoids dividing by zero before layout.
			if (dragging && width > 0)
				snapToScreen((getScrollX() + width / 2) / width);
			endTouch();
			return true;
		}
		return true;
	}

	/**
	 * Every touch sequence that ends, by UP or by CANCEL, releases the tracker; the next DOWN
	 * obtains a new one.
	 */
	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
