/*
 * Lays its children out as full-size pages from left to right and moves between them by changing
 * its own scroll offset. setToScreen jumps straight to a page. snapToScreen starts the Scroller,
 * and computeScroll then advances it frame by frame. Touches are always taken from the children:
 * drags scroll the pages directly, and on release the layout snaps to a page and reports it.
 * currentScreen is the state these methods share; onLayout uses it to keep the page in place after
 * a size change.
 */
package com.talrolio.android.nil.tv.entrance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, one screen wide each, turned by a swipe or by setToScreen.
 */
public class ScrollLayout extends ViewGroup {

	private final Scroller scroller;
	private int currentScreen = 0;
	private float downX, lastX;
	private OnScreenChangedListener listener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	public void setOnScreenChangedListener(OnScreenChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child gets the parent's own spec, so a page is measured as wide as the whole
		// layout.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans i*width to (i+1)*width; with width 1280, page 2 covers x 2560 to 3840.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Re-applying the offset after a layout keeps the current page in view when the width
		// changes.
		scrollTo(currentScreen * width, 0);
	}

	/** Shows the page at once and reports it. */
	public void setToScreen(int whichScreen) {
		// Clamps into range: with 3 pages, 5 becomes 2 and -1 becomes 0. With no children, min
		// gives -1 and max then gives 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Stops any running slide, so computeScroll doesn't pull the view back after the jump.
		scroller.forceFinished(true);
		currentScreen = whichScreen;
		scrollTo(whichScreen * getWidth(), 0);
		if (listener != null)
			listener.screenChanged(whichScreen);
	}

	/** Slides to the page and reports it. */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels, capped at 500; a 300 px
		// slide takes 300 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta), 500));
		// currentScreen changes at the start of the slide, so listeners and onLayout already see
		// the target page.
		currentScreen = whichScreen;
		invalidate();
		if (listener != null)
			listener.screenChanged(whichScreen);
	}

	@Override
	public void computeScroll() {
		// Called on each draw. postInvalidate asks for another frame until the Scroller reports it
		// is done.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Always intercepting means the pages' children never receive touch events.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int width = getWidth();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			downX = lastX = event.getX();
			if (listener != null)
				listener.onDown();
			break;
		case MotionEvent.ACTION_MOVE:
			// The value is positive when the finger moves left, which scrolls towards the next
			// page.
			int moveX = (int) (lastX - event.getX());
			lastX = event.getX();
			scrollBy(moveX, 0);
			if (listener != null && width > 0)
				listener.onMove(moveX, (getScrollX() - currentScreen * width) / (float) width);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = downX - event.getX();
			int target = currentScreen;
			// The pages turn only when the total drag exceeds a quarter of the width: with width
			// 1000, dx 300 moves to the next page and dx -200 stays put. The clamp in snapToScreen
			// stops the target at either end.
			if (width > 0 && Math.abs(dx) > width / 4)
				target += dx > 0 ? 1 : -1;
			snapToScreen(target);
			// snapToScreen has already set currentScreen, so onUp gets the target page, after
			// screenChanged.
			if (listener != null)
				listener.onUp(currentScreen);
			break;
		}
		return true;
	}
}
