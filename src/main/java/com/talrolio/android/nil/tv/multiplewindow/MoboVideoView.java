/*
 * Each view owns one MediaPlayer for its whole life: surfaceCreated opens it, onPrepared sizes the
 * view and starts playback, and progressRunnable reports progress every second while playing. A
 * lost surface only detaches the display, and a new surface reattaches it. stop releases the
 * player and sets stopped, which blocks any reopening. Completion, playback errors and a failed
 * open all end in finished, which stops the view and then tells the listener.
 */
package com.talrolio.android.nil.tv.multiplewindow;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talrolio.android.nil.tv.Global;

/**
 * Plays one video file on android.media.MediaPlayer in a SurfaceView, for a WindowCreateLib
 * window. The player is opened when the surface first appears and starts once prepared; the view
 * then asks for a size of its width by the video's aspect. duration and currentPosition are in
 * milliseconds, viewWidth and viewHeight in pixels.
 */
public class MoboVideoView extends SurfaceView implements SurfaceHolder.Callback {
	/** The step by which increase and decrease resize. */
	private static final float scale_step = 1.2f;
	private static final int min_width = 160;

	/**
	 * Passed back in every listener call, so one listener can tell several views apart.
	 */
	public int indexFlag = 0;
	public int duration = 0;
	public int currentPosition = 0;
	public int viewWidth = 320;
	public int viewHeight = 180;

	String videoPath = null;
	MediaPlayer mMediaPlayer = null;
	/**
	 * Set only by onPrepared and cleared by stop. It guards every call that needs a prepared
	 * player, such as getCurrentPosition, seekTo and pause.
	 */
	boolean prepared = false;
	/** Start as soon as prepared (the first time, or startPlay before that). */
	boolean startWhenPrepared = true;
	/**
	 * Once true, surfaceCreated and startPlay do nothing, so the view can never play again.
	 */
	boolean stopped = false;
	OnVideoPlayedStateChangedListener mListener = null;

	Handler mHandler = new Handler();
	Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// The loop reposts itself every 1000 ms; only pause and stop remove it. The long
			// multiply avoids overflow: 30 000 ms of 120 000 gives 25.
			if (mMediaPlayer != null && prepared) {
				currentPosition = mMediaPlayer.getCurrentPosition();
				if (mListener != null && duration > 0)
					mListener.onProgressChanged(indexFlag, (int) (currentPosition * 100L / duration));
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	public MoboVideoView(Context context, String videoPath, int indexFlag) {
		super(context);
		this.videoPath = videoPath;
		this.indexFlag = indexFlag;
		// The player is created only in surfaceCreated, because setDisplay needs the holder of an
		// existing surface.
		getHolder().addCallback(this);
	}

	public void setOnVideoPlayedStateChangedListener(OnVideoPlayedStateChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (stopped)
			return;
		// surfaceDestroyed only detached the display, so the same player keeps its position here.
		if (mMediaPlayer != null) {
			// back from the minimized logo: the player goes on in the new surface
			mMediaPlayer.setDisplay(holder);
			return;
		}
		open(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaching rather than releasing keeps the player and its position for the next surface.
		if (mMediaPlayer != null)
			mMediaPlayer.setDisplay(null);
	}

	private void open(SurfaceHolder holder) {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					duration = mp.getDuration();
					int w = mp.getVideoWidth(), h = mp.getVideoHeight();
					if (w > 0 && h > 0) {
						// The height follows the fixed width: a 1920×1080 video gives
						// 320*1080/1920 = 180. The integer division truncates.
						viewHeight = viewWidth * h / w;
						if (mListener != null)
							mListener.onSizeChanged(indexFlag, viewWidth, viewHeight);
					}
					// The flag is true by default, so the first preparation starts playback unless
					// pause came first.
					if (startWhenPrepared)
						startPlay();
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					finished();
				}
			});
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so onCompletion is not also
					// called.
					finished();
					return true;
				}
			});
			mMediaPlayer.setDataSource(videoPath);
			mMediaPlayer.setDisplay(holder);
			// prepareAsync returns at once, and onPrepared arrives later, so opening does not
			// block the caller.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// A bad path or data source also reaches the listener as onFinished, just like the end
			// of the video.
			finished();
		}
	}

	private void finished() {
		stop();
		if (mListener != null)
			mListener.onFinished(indexFlag);
	}

	public void startPlay() {
		if (stopped)
			return;
		// A call that comes too early is only remembered; onPrepared calls back here.
		if (mMediaPlayer == null || !prepared) {
			startWhenPrepared = true;
			return;
		}
		mMediaPlayer.start();
		// Removing first keeps a single progress loop when startPlay is called while already
		// playing.
		mHandler.removeCallbacks(progressRunnable);
		mHandler.post(progressRunnable);
		if (mListener != null)
			mListener.onStart();
	}

	public void pause() {
		// Clearing the flag keeps onPrepared from undoing a pause that came before preparation.
		startWhenPrepared = false;
		if (mMediaPlayer != null && prepared && mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
		mHandler.removeCallbacks(progressRunnable);
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && prepared && mMediaPlayer.isPlaying();
	}

	/**
	 * Ends playback for good and frees the player; the view plays nothing after this.
	 */
	public void stop() {
		stopped = true;
		mHandler.removeCallbacks(progressRunnable);
		if (mMediaPlayer != null) {
			try {
				// stop throws in some player states; the exception is ignored so that release
				// still runs.
				mMediaPlayer.stop();
			} catch (Exception e) {
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		prepared = false;
	}

	/** Goes to percent (0 to 100) of the duration. */
	public void seekTo(int percent) {
		if (mMediaPlayer != null && prepared && duration > 0) {
			// A 10-hour video is 36 000 000 ms, and times 100 that exceeds int, hence long.
			// Example: 120 000 ms at 25 gives 30 000.
			currentPosition = (int) ((long) duration * percent / 100);
			mMediaPlayer.seekTo(currentPosition);
		}
	}

	/** One step bigger, at most the screen's width. */
	public void increase() {
		int max = Global.screenWidth > 0 ? Global.screenWidth : getResources().getDisplayMetrics().widthPixels;
		// 320 becomes 384, then 460 (460.8 truncated), until the maximum stops it.
		resize(Math.min(max, (int) (viewWidth * scale_step)));
	}

	/** One step smaller, at least 160 px wide. */
	public void decrease() {
		// 320 / 1.2 = 266.67, truncated to 266.
		resize(Math.max(min_width, (int) (viewWidth / scale_step)));
	}

	private void resize(int width) {
		// At a limit the new width equals the old, so nothing changes and the listener is not
		// called. The viewWidth check guards the division below.
		if (width == viewWidth || viewWidth <= 0)
			return;
		// The height is scaled before viewWidth is replaced, because the formula needs the old
		// width: 180*384/320 = 216.
		viewHeight = viewHeight * width / viewWidth;
		viewWidth = width;
		if (mListener != null)
			mListener.onSizeChanged(indexFlag, viewWidth, viewHeight);
	}
}
