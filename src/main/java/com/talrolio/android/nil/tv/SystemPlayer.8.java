package com.talrolio.android.nil.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.talrolio.android.nil.tv.lib.LogData;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.view.QuickSeekView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import master.flame.danmaku.controller.IDanmakuView;

/**
 * Plays one file with the platform MediaPlayer on a SurfaceView. When the home key is pressed, it
 * can move playback into a floating window and restore it when the activity comes back.
 */
public class SystemPlayer extends BaseActivity implements MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {

	private IDanmakuView mDanmakuView;

	private SubtitleLib mSubtitle;

	SurfaceView mSysSufView;
	SurfaceHolder surfaceHolder;

	public static MediaPlayer mSysMp;

	public static WindowManager mWindowManager = null;

	static Context mContext = null;

	RelativeLayout cut_loading;

	FrameLayout player_video_cut_layout;

	int lastVideoWidth = 0;
	int lastVideoHeight = 0;

	private int videoWidth;
	private int videoHeight;

	int mSdkVersion = 0;

	private static String filename = "";

	FrameLayout play_main_layout;

	FrameLayout videoLayout = null;
	private ImageView musicLogo = null;

	ImageButton btnPlay;
	ImageButton btnSeek;
	ImageButton btnSeekBack;
	ImageView switch_subtitle;
	QuickSeekView player_seek_image;

	// 0 = paused, 1 = playing, 2 = initial
	int playerState = 2;

	private long mStartTime = 0;

	boolean mShownPlayContollerPanel = true;

	boolean isBackKeyPressed = false;

	String fileName = "";
	LinearLayout llSlide = null;

	MediaLibrary.MediaItem currentItem = null;

	boolean fromPlaylist = false;

	Timer mTimer;

	WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	public RelativeLayout smallVideoView = null;
	FrameLayout smallVideoViewLayout = null;
	SeekBar smallSeek = null;
	boolean needMiniVideoWindow = true;
	boolean showingVideoWindow = false;
	public boolean needResumeToStart = false;
	boolean decodeError = false;
	boolean isGotSubtitle = false;
	boolean isRingCame = false;
	LogData mLogData = null;
	int bottomBarTime = 0;
	private boolean hasNext = false;
	boolean isFromSmallToNormal = false;
	boolean isStopped = false;
	private boolean mLockScreen = false;
	private boolean mLastLockScreen = false;
	int minWidth = Global.windowMiniWidth;
	int minHeight = 0;
	boolean decodeAudioBySoft = false;
	int lastState = -1;
	ArrayList<OpenSubtitleData> subtitleList;
	boolean isHomeKeyPressed;
	boolean isCut;
	boolean isCutSeek;
	boolean isCutPlay;

	/**
	 * Runs once prepareAsync from surfaceCreated finishes. A zero video dimension is treated as a
	 * decode error, and any exception thrown here is swallowed.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			if (mSysMp.getVideoHeight() != 0 && mSysMp.getVideoHeight() != 0) {

				if (MediaLibrary.checkIsMusic(fileName)) {
					Bitmap bmp = Global.createAlbumArt(fileName);

					musicLogo.setVisibility(View.VISIBLE);
					musicLogo.setBackgroundResource(0);

					musicLogo.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT));
					if (bmp != null) {
						musicLogo.setImageBitmap(bmp);
						musicLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
					} else {
						musicLogo.setImageResource(R.drawable.player_music_bg);
					}
				} else {
					musicLogo.setVisibility(View.GONE);
				}

				// Seeks to the resume position first, then starts only if the seek did not already
				// leave the player running.
				if (mStartTime > 0) {
					playerSeek(mStartTime);
					if (!mSysMp.isPlaying()) {
						playerState = 1;
						mSysMp.start();
					}
				} else {
					playerState = 1;
					mSysMp.start();

				}
				btnPlay.setImageResource(R.drawable.video_player_control_pause_h);

				enableScreenOnSetting();

				if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
					currentItem.checkOutSubtitle();
				}

				// Subtitle visibility is decided only after checkOutSubtitle has run on the same
				// item.
				if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
					switch_subtitle.setVisibility(View.VISIBLE);
				} else {
					switch_subtitle.setVisibility(View.GONE);
				}

				if (currentItem != null) {
					if (currentItem.subtitleList != null
							&& currentItem.subtitleList.size() > 0
							&& !currentItem.checkSubtitleHasSelect()) {
						// When nothing is selected yet, the default subtitle follows the device
						// language and country.
						currentItem.initSubtitleSelect(
								Locale.getDefault().getLanguage(),
								Locale.getDefault().getCountry());
					}
					exchangeSubtitle();
				}

				// This path handles returning from a ring or a subtitle fetch. start() has just
				// run, so playerState is set to 1 before switchPlayState to match the player and
				// restore a paused state.
				if (isRingCame || isGotSubtitle) {
					isRingCame = false;
					if (lastState == 0) {
						playerState = 1;
						switchPlayState();
					}
				} else {

					if (lastState == 0) {
						if (isFromSmallToNormal) {
							playerState = 1;
							switchPlayState();
						} else {
							pauseSmallVideo();
							long currentTimt = mgetCurrentPosition();
							long durationTime = mgetDuration();
							if (smallSeek != null && durationTime != 0) {
								// The percentage is computed in long before the cast, e.g. 30000
								// ms of 120000 ms gives 25. The durationTime check avoids dividing
								// by zero.
								int progress = (int) ((100 * currentTimt) / durationTime);
								smallSeek.setProgress(progress);
							}
						}

						btnPlay.setImageResource(R.drawable.video_player_control_play_h);
						playerSeek(mStartTime);
					} else if (lastState == 1) {
						if (isFromSmallToNormal) {
							playerState = 0;
							switchPlayState();
						} else {
							startSmallVideo();
						}

					}
				}

				// The log entry is built only once per activity, so re-preparing after the
				// floating window keeps the first start time.
				if (mLogData == null) {
					mLogData = new LogData();
					mLogData.setMoviePath(fileName);
					mLogData.setMovieName(filename);
					mLogData.setOperationTime(Global.getCurrentTime());
					mLogData.setStartTime(MainActivity.formatTime(mStartTime));
					if (currentItem != null) {
						mLogData.setSize(MainActivity
								.formatFileSize(currentItem.fileSize));
						mLogData.setDuration(MainActivity
								.formatTime(currentItem.videoFullTime));
					} else {
						File file = new File(fileName);
						if (file.exists()) {
							mLogData.setSize(MainActivity.formatFileSize(file
									.length()));
						} else {
							mLogData.setSize("0MB");
						}
						mLogData.setDuration("0");
					}

				}

				if (mDanmakuView == null) {
					initDanmuKu();
				} else {
					danmakuResume();
				}

				// Cancels the previous timer so that re-preparing never leaves two running.
				// TimerMethod first runs after 500 ms, then every 1000 ms on the timer thread.
				if (mTimer != null) {
					mTimer.cancel();
				}
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						TimerMethod();
					}
				}, 500, 1000);
				player_seek_image.setImageOf(fileName, mgetDuration());
			} else {
				decodeError();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * After 8 seconds, asks the handler (what = 0) to act on the controller panel if it is still
	 * shown. A new thread starts on every onStart.
	 */
	public class HideControllPanelThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(8000);
				if (mShownPlayContollerPanel) {
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

		}
	}

	WindowManager.LayoutParams lp;
	private String mCurrentPath;

	public static void startPlayer(Context c, long beginTime, String filePath, int index,
			ArrayList<MediaLibrary.MediaItem> list) {
		// Keeps only the last path segment, e.g. "/sdcard/movies/a.mp4" gives "a.mp4"; a path with
		// no "/" is kept whole. The field is static, so each call overwrites it.
		filename = filePath.substring(filePath.lastIndexOf("/") + 1);
		Intent i = new Intent(c, SystemPlayer.class);
		i.putExtra("EXT_START_TIME", beginTime);
		i.putExtra("EXT_FILE_PATH", filePath);
		i.putExtra("EXT_LOCAL_PLAY_LIST", list);
		i.putExtra("EXT_LOCAL_PLAY_INDEX", index);
		// Only an exact PlayListActivity counts; a subclass does not. The caller must be an
		// Activity because of the cast below, and 9515 is also the request code sent in the
		// home-key broadcast.
		if (c.getClass() == PlayListActivity.class) {
			i.putExtra("EXT_PLAY_LIST", true);
		}
		mContext = c;
		((Activity) c).startActivityForResult(i, 9515);
	}

	@Override
	protected void onStart() {
		super.onStart();
		new HideControllPanelThread().start();

		Log.e("CMPlayer", "onStart()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// D-pad left and right seek only while the panel is hidden; while it is shown they just
		// reset bottomBarTime.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (!mShownPlayContollerPanel) {
				seekOnClickListener.onClick(btnSeekBack);
			} else {
				bottomBarTime = 0;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (!mShownPlayContollerPanel) {
				seekOnClickListener.onClick(btnSeek);
			} else {
				bottomBarTime = 0;
			}
		} else if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			try {
				if (mShownPlayContollerPanel == false) {
					switchPlayState();
				}
			} catch (Exception e) {

			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first leaves cut mode and resumes playback if it was playing; only outside cut
			// mode does it close the slide panel or stop.
			if (isCut) {
				if (lastState == 1 && playerState != 1) {
					playerState = 0;
					switchPlayState();
				}
				isCut = false;
				isCutSeek = false;
				isCutPlay = false;
				cut_loading.setVisibility(View.GONE);
				play_main_layout.setVisibility(View.VISIBLE);
				player_video_cut_layout.setVisibility(View.GONE);
			} else {
				if (llSlide.getVisibility() == View.VISIBLE) {
					llSlide.setVisibility(View.GONE);
					// getSystemUiVisibility needs API level 11.
					if (mSdkVersion >= 11
							&& getWindow().getDecorView()
									.getSystemUiVisibility() == 0
							&& !isHomeKeyPressed) {
						isVisible = true;
						switchSoftKeyBarVisiblity();
					}
				} else {
					stopPlay();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
				|| keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
			// currentIndex is advanced before the bounds check. A playlist start always finishes
			// with a "next" result.
			if (Global.teleplayList.size() > 1 || fromPlaylist) {
				Global.currentIndex++;

				if (Global.currentIndex >= Global.teleplayList.size()
						&& !fromPlaylist) {
					showToast(getResources().getString(R.string.no_next));
				} else {
					setPlayerResult(true);
					needMiniVideoWindow = false;
					finish();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
				|| keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
			// previous is not handled
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			seekOnClickListener.onClick(btnSeek);
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
			seekOnClickListener.onClick(btnSeekBack);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (mShownPlayContollerPanel) {
				bottomBarTime = 0;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (mShownPlayContollerPanel) {
				bottomBarTime = 0;
			}
		}

		// Returning false leaves every key unconsumed, so default handling still follows.
		return false;
	}

	/**
	 * The play position is saved only when decoding did not fail. EXT_START_TIME carries the
	 * current position so the caller can resume there.
	 */
	Intent setPlayerResult(boolean next) {
		hasNext = next;
		Intent i = new Intent();

		long currentTime = mgetCurrentPosition();
		long durationTime = mgetDuration();
		if (!decodeError) {
			savePlayTime(fileName, currentTime, durationTime);
		}
		i.putExtra("next", next);
		i.putExtra("video_path", fileName);
		long start_time = currentTime;
		if (mLogData != null && MainActivity.mOperationLog != null) {
			mLogData.setEndTime(MainActivity.formatTime(start_time));
			MainActivity.mOperationLog.addLog(mLogData);
		}
		i.putExtra("EXT_START_TIME", start_time);
		i.putExtra("EXT_TOTAL_TIME", durationTime);
		setResult(RESULT_OK, i);
		return i;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("SystemPlayer", "onResume()");
		if (lastState == 1
				&& playerState == 0 && mSysMp != null) {
			switchPlayState();
		}

		if (mLastLockScreen) {
			mLastLockScreen = false;
			lockPanel();
		}

		danmakuResume();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		isStopped = false;
		
		// Home-key options "1" and "4" use the floating window, and "2" finishes. On return here,
		// the floating player is released and mStartTime keeps the position only if it was
		// playing.
		if (needMiniVideoWindow && isHomeKeyPressed) {
			isHomeKeyPressed = false;
			if (!Global.operation_of_home_key.equals("1")
					&& !Global.operation_of_home_key.equals("4")) {
				if (Global.operation_of_home_key.equals("2")) {
					finish();
				} else if (Global.operation_of_home_key.equals("3")) {
					// nothing to do for option 3
				}
			} else {
				isFromSmallToNormal = true;
				lastState = playerState;
				if (mSysMp != null && mSysMp.isPlaying()) {
					mStartTime = mSysMp.getCurrentPosition();
				}
				if (mWindowManager != null) {
					stopSmallVideo();
				}

				try {
					if (mSysMp != null) {
						mSysMp.stop();
						mSysMp.release();
					}
				} catch (Exception e) {
				}
				stopDecodeAudio();
				if (mSysSufView != null) {
					int width = 0;
					int height = 0;
					if (videoWidth != 0 && videoHeight != 0) {
						width = videoWidth;
						height = videoHeight;
					} else {
						width = minWidth;
						// With no known video size, a 16:9 box is used, e.g. a width of 640 gives
						// 360.
						height = width * 9 / 16;
					}

					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							width, height, Gravity.CENTER);
					mSysSufView.setLayoutParams(lp);
				}

			}
		} else {

			// Runs after a ring or subtitle fetch, or after stopPlayer released the player.
			// Re-adding the surface at index 0 keeps it under the other views, and the new
			// callback makes surfaceCreated build a fresh player.
			if (isGotSubtitle || isRingCame || mSysMp == null) {
				isGotSubtitle = false;
				needMiniVideoWindow = true;
				if (mSysSufView.getParent() != null) {
					if (smallVideoViewLayout != null) {
						smallVideoViewLayout.removeView(mSysSufView);
					}
					videoLayout.removeView(mSysSufView);
				}
				videoLayout.addView(mSysSufView, 0);
				surfaceHolder = mSysSufView.getHolder();
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				surfaceHolder.addCallback(this);
				if (mSysSufView != null) {
					int width = 0;
					int height = 0;

					if (videoWidth != 0 && videoHeight != 0) {
						width = videoWidth;
						height = videoHeight;
					} else {
						width = minWidth;
						height = width * 9 / 16;
					}
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							width, height, Gravity.CENTER);
					mSysSufView.setLayoutParams(lp);
				}
			}

		}

	}

	boolean isVisible = true;


	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onStop() {
		isStopped = true;
		try {
			// Remembered so that onResume can lock the panel again.
			mLastLockScreen = mLockScreen;
			if (mLockScreen) {
				unlockPanel();
			}
			if (needMiniVideoWindow) {
				if (isHomeKeyPressed) {
					isFromSmallToNormal = false;
					try {
						if (mSysMp.isPlaying()) {
							mStartTime = mSysMp.getCurrentPosition();
						}
					} catch (Exception e) {
						mStartTime = 0;
					}

					if (needResumeToStart) {
						needResumeToStart = false;
					} else {
						if (Global.operation_of_home_key.equals("1")
								|| Global.operation_of_home_key.equals("4")) {
							// move playback into the floating mini window
							initSmallViewLayout();
							int width = minWidth;
							int height = minHeight;
							if (videoWidth != 0 && videoHeight != 0) {
								// Keeps the video aspect at the floating width, e.g. 1920x1080 at
								// width 480 gives 270.
								height = (int) (videoHeight * width / videoWidth);
							} else {
								height = width * 9 / 16;
							}
							// A size stored from an earlier floating window takes priority over
							// the computed one.
							if (Global.lastMiniVideoWidth == 0) {
								wmParams.width = width;
							} else {
								wmParams.width = Global.lastMiniVideoWidth;
							}
							if (Global.lastMiniVideoHeight == 0) {
								wmParams.height = height;
							} else {
								wmParams.height = Global.lastMiniVideoHeight;
							}
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
									width, height, Gravity.CENTER);
							// The surface cannot follow the view into the floating window, so the
							// player is released and a new SurfaceView is created there. Its
							// surfaceCreated starts a new player from mStartTime.
							videoLayout.removeView(mSysSufView);
							mSysMp.stop();
							mSysMp.release();
							if (decodeAudioBySoft) {
								stopDecodeAudio();
							}
							mSysSufView = new SurfaceView(SystemPlayer.this);
							surfaceHolder = mSysSufView.getHolder();
							surfaceHolder
									.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
							surfaceHolder.addCallback(this);
							smallVideoViewLayout.addView(mSysSufView, 0);
							mSysSufView.setLayoutParams(lp);
							mWindowManager.addView(smallVideoView, wmParams);
							showingVideoWindow = true;
						} else if (Global.operation_of_home_key.equals("2")) {
							Intent intent = setPlayerResult(false);
							intent.setAction("PLAY_NEXT_ACTION");
							intent.putExtra("result", RESULT_OK);
							intent.putExtra("requestCode", 9515);
							sendBroadcast(intent);
							if (mSubtitle != null) {
								mSubtitle.closeAllSubtitle();
								mSubtitle = null;
							}
							finish();
						} else if (Global.operation_of_home_key.equals("3")) {
							// nothing to do for option 3
						}
					}

				} else {
					if (!Global.playWhileScreenOff) {
						stopPlayer();
					}
				}
			} else {
				if ((isGotSubtitle || isRingCame)) {
					if (isGotSubtitle || isRingCame) {
						stopPlayer();
					}
				}

			}
		} catch (Exception e) {

		}
		super.onStop();
	}

	/**
	 * Saves the position, or 0 if reading it fails. The player is nulled afterwards so that
	 * onRestart rebuilds it.
	 */
	void stopPlayer() {
		try {
			mStartTime = mSysMp.getCurrentPosition();
		} catch (Exception e) {
			mStartTime = 0;
		}
		mSysMp.stop();
		mSysMp.release();
		mSysMp = null;
	}

	public static int decode_audio_state = -1;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			// A player that is already running keeps its surface; any other state gets a new
			// player.
			if (mSysMp != null && mSysMp.isPlaying()) {
				return;
			}
		} catch (Exception e) {
		}

		try {
			decodeError = false;

			mSysMp = new MediaPlayer();
			mSysMp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer player) {
					// With decode_audio_state 1, the separately decoded audio follows the seek;
					// otherwise a soft-decoded item starts its audio thread on the selected track.
					if (decode_audio_state == 1) {
						seekAudio(player.getCurrentPosition());
					} else {
						if (currentItem != null && currentItem.decodeAudioBySoft) {
							new AudioDecoderThread(currentItem.soundTrackSelectedIndex)
									.start();
						}
					}
				}
			});
			mSysMp.setScreenOnWhilePlaying(true);
			mSysMp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mSysMp.setDisplay(surfaceHolder);
			mSysMp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Errors during a back press are ignored. Returning true marks the error as
					// handled, so the completion listener is not called for it.
					if (!isBackKeyPressed) {
						decodeError();
					}
					return true;
				}
			});
			mSysMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.e("System", "Has finished()");

					// Removes the floating window when playback ends.
					if (showingVideoWindow) {
						if (mWindowManager != null && smallVideoView != null) {
							try {
								mWindowManager.removeView(smallVideoView);
							} catch (Exception e) {
							}
						}
					}

					needMiniVideoWindow = false;
					if (!decodeError) {
						playNextOrPrev(true);
					}
				}
			});
			mSysMp.setOnPreparedListener(this);
			mSysMp.setOnVideoSizeChangedListener(this);
			if (mCurrentPath.startsWith("content://")) {
				mSysMp.setDataSource(this, Uri.parse(mCurrentPath));
			} else {
				mSysMp.setDataSource(mCurrentPath);
			}
			mSysMp.prepareAsync();
		} catch (Exception e) {
			// A failure here finishes with decodeError set, so the play time is not saved.
			decodeError = true;
			needMiniVideoWindow = false;
			finish();
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.e("tag", String.format("surfaceChanged width = %d,height=%d", width,
				height));
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Takes height before width. It does nothing until the video size is known, then applies the
	 * given size centred.
	 */
	void setSurfaceVideoSize(int height, int width) {
		if (videoWidth < 1 || videoHeight < 1) {
			return;
		}

		float realRatio = (float) videoWidth / videoHeight;
		Global.getRealSize(SystemPlayer.this);
		int realScreenHeight = Global.realScreenHeight;
		int realScreenWidth = Global.realScreenWidth;

		lastVideoWidth = width;
		lastVideoHeight = height;

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
				height, Gravity.CENTER);
		mSysSufView.setLayoutParams(lp);
	}

}
