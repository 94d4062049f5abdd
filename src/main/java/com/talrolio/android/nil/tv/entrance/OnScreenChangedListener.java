/*
 * Callbacks a ScrollLayout sends for touch down, drag, release and page changes, with page indexes
 * counted from 0.
 */
package com.talrolio.android.nil.tv.entrance;

/**
 * What a ScrollLayout reports while its pages turn.
 */
public interface OnScreenChangedListener {
	void screenChanged(int whichScreen);

	void onDown();

	/** percent: how far past the current page the pages are dragged, in page widths (> 0 towards the next). */
	void onMove(int moveX, float percent);

	void onUp(int whichScreen);
}
