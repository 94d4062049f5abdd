package com.talrolio.android.nil.tv.multiplewindow;

/**
 * What a MoboVideoView reports; index is the view's indexFlag.
 */
public interface OnVideoPlayedStateChangedListener {
	/** Playback started or went on after a pause. */
	public void onStart();

	/** The video ended, could not be played, or was stopped. */
	public void onFinished(int index);

	/** The view wants this size in pixels. */
	public void onSizeChanged(int index, int width, int height);

	/** The position as a percent (0 to 100) of the duration, about once a second. */
	public void onProgressChanged(int index, int progress);
}
