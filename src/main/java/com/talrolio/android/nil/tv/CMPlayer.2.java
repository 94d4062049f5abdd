package com.talrolio.android.nil.tv;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.LogData;
import com.talrolio.android.nil.tv.lib.screenshot.ScreenShotLib;
import com.talrolio.android.nil.tv.library.CPUInfo;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.ScreenShotDialogLib;

import java.io.File;

/**
 * Player activity. Native open calls run off the UI thread and report back through runOnUiThread;
 * Timer_Tick reads native state on each run to drive the controls, subtitles, cut playback and
 * auto-advance.
 */
public class CMPlayer extends BaseActivity {

	private static String filename = "";
	MarqueeText tvFileName;
	TextView tvMessage;
	ImageView batteryCharging;

	private TextView tvSubtitle;
	private LinearLayout llMid;

	private TextView tvCurrTime;
	private TextView tvDtime;

	QuickSeekView player_seek_image;

	SeekBar playerSeekBar;
	SeekBar cut_seekbar;

	ToggleButton leftChannel, rightChannel;

	LinearLayout mTopMessagePanel;
	private BatteryInfo mBatteryInfo;

	private int videoWidth;
	private int videoHeight;

	boolean showFps = false;

	private TextView	tvFps;

    private long        	mStartTime = 0;

	private TextView	tvSeekingTime;
	private int				seekIngTime = 0;

	int playerState = 2;

	boolean isPlayerSeekBarTracking = false;

	boolean mShownPlayContollerPanel = true;
	boolean isVisible = true;

	String fileName = "";
	String playParams = "";
	ImageButton btnSeek;
	public static int SEEK_INTERVAL_MIN = 84;

	ImageView unlock = null;
	TextView batterInfo = null;
	LinearLayout llSlide = null;

	MediaLibrary.MediaItem currentItem = null;
	
	SeekBar						smallSeek = null;
	LinearLayout				llSlideBarLeft;
	GestureDetector				mGestureDetector;

	boolean						needMiniVideoWindow = true;

	LogData							mLogData = null;
	ScreenShotDialogLib				mScreenShotDialogLib;

	int lastState = 0;
	
	boolean isHomeKeyPressed;

	boolean isCut;
	boolean isCutPlay;
	float cutStartTime;
	float cutStopTime;
	// Point 2 on touch
	View.OnTouchListener mOnTouchListener_2 = new View.OnTouchListener() {
		// The 3 states (events) which the user is trying to perform
		static final int	NONE = 0;
		static final int	DRAG = 1;
		static final int	ZOOM = 2;
		int	action_mode = NONE;

		float	oldDist = 1.f;
		float	newDist = 1.f;
		final int	scaleBase = 30;

		int flag = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int	action = event.getAction();
			// Masking strips the pointer index so second-finger down and up events match their
			// cases.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				action_mode = DRAG;

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// A second finger starts zoom only when spacing exceeds scaleBase (30); closer
				// pairs leave the mode unchanged.
				if(oldDist > scaleBase) {
					action_mode = ZOOM;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if(action_mode == ZOOM) {

					newDist = spacing(event);
					// The 10-unit dead zone ignores finger jitter while zooming.
					if(Math.abs(newDist - oldDist) > 10) {
						// Only every fifth qualifying move resizes, so pinching out steadily for
						// ten moves gives two 5% steps, 1.05 * 1.05 = about 1.10.
						if((flag++ % 5) == 0) {
							if(newDist - oldDist > 10) {
								resizeVideoView(1.05f);
							}
							else if(oldDist - newDist > 10) {
								resizeVideoView(0.95f);
							}
						}
					}
					// Zoom moves are consumed here and never reach mGestureDetector.
					return true;
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				action_mode = NONE;

				isPlayerSeekBarTracking = false;
				isGestureScrolling = false;

				// Hides the middle panel one second after any finger lifts.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						llMid.setVisibility(View.GONE);
					}
				}, 1000);

				break;
			}

			mGestureDetector.onTouchEvent(event);

			return true;
		}

	};

	CompoundButton.OnCheckedChangeListener soundCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mAudio != null) {
				float left = 0;
				float right = 0;
				if (leftChannel.isChecked()) {
					left = 1;
				}
				if (rightChannel.isChecked()) {
					right = 1;
				}

				leftChannel.setBackgroundResource(leftChannel.isChecked() ? R.drawable.audio_channel_focus
						: R.color.transparent);
				rightChannel.setBackgroundResource(rightChannel.isChecked() ? R.drawable.audio_channel_focus
						: R.color.transparent);

				mAudio.setStereoVolume(left, right);
			}
		}
	};

	Runnable startPlayRunnable = new Runnable() {

		public void run() {
			NativeLibrary.loadNativeLibrary();
			final int ret = nativeOpen(fileName, NativeLibrary.getSDKVersionNumber(), playParams, CPUInfo.cpuCount);
			if(ret >= 0) {
				if(MediaLibrary.checkIsMusic(fileName)) {
					nativeSetIsAudioFile();
				}
				getFileInfo();
				
				// Polls up to 100 times at 50 ms, about 5 s, for a nonzero video size.
				// endWaitingRunnable is posted exactly once whether or not the size arrives.
				int i = 100;
				while(i-- > 0) {
					try {
						Thread.sleep(50);
					}
					catch(InterruptedException e) {
						e.printStackTrace();
					}
					videoHeight = NativeSurfaceView.getVideoHeight();
					videoWidth = NativeSurfaceView.getVideoWidth();

					if(videoHeight > 0 && videoWidth > 0) {
						runOnUiThread(endWaitingRunnable);
						break;
					}
				}
				if(videoHeight > 0 && videoWidth > 0)
					return;
				runOnUiThread(endWaitingRunnable);
			}
			else {
				runOnUiThread(new Runnable() {
					public void run() {
						if(ret == -1128613112) {
							Toast.makeText(CMPlayer.this, R.string.play_failed_for_copyright, Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(CMPlayer.this, R.string.play_failed_for_invalid, Toast.LENGTH_LONG).show();
						}

						// Cleared before finish so closing after a failed open does not ask for
						// the mini window.
						needMiniVideoWindow = false;
						finish();
					}
				});
			}
		}
	};

	View.OnClickListener batteryInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(batterInfo.getVisibility() == View.VISIBLE) {
				batterInfo.setVisibility(View.GONE);
			}
			else if(batterInfo.getVisibility() == View.GONE) {
				batterInfo.setVisibility(View.VISIBLE);
			}
		}
	};

	private Runnable endWaitingRunnable = new Runnable() {

		public void run() {
			endOpen();

			mLogData = new LogData();
			mLogData.setMoviePath(fileName);
			mLogData.setMovieName(filename);
			mLogData.setOperationTime((Global.getCurrentTime()));
			mLogData.setStartTime(MainActivity.formatTime(mStartTime));

			if(currentItem != null) {
				mLogData.setSize(MainActivity.formatFileSize(currentItem.fileSize));
				mLogData.setDuration(MainActivity.formatTime(currentItem.videoFullTime));
			}
			else {
				File file = new File(fileName);
				if(file.exists()) {
					mLogData.setSize(MainActivity.formatFileSize(file.length()));
				}
				else {
					mLogData.setSize("0MB");
				}
				mLogData.setDuration("0");
			}
			player_seek_image.setImageOf(fileName, (int) nativeGetDurationTime());
			// Reapplies a boost above the base volume as a ratio, e.g. currenVolume 15 over volume
			// 10 gives a multiplier of 1.5. The volume > 0 check avoids dividing by zero.
			if(volume > 0 && currenVolume > volume) {
				nativeSetVolumeMultiplier(currenVolume / volume);
			}
		}
	};

	public long SUBTITLE_DEFER_TIME = 500;

	public int subtitleDelay = 0;
	int bottomBarTime = 0;
	long time = 0;
	boolean hasStart = false;
	int rightToolsBarTime = 0;
	int currentTime = 0;

	/**
	 * Per-tick work, done only while playing (playerState 1) and while the seek bar is not being
	 * dragged.
	 */
	private Runnable Timer_Tick = new Runnable() {

		public void run() {
			if(isPlayerSeekBarTracking == false && playerState == 1) {
				bottomBarTime++;
				// After 7 idle ticks, hides the controller panel, or the soft keys if the panel is
				// already hidden.
				if(bottomBarTime >= 7) {
					bottomBarTime = 0;
					if(mShownPlayContollerPanel) {
						switchPlayContollerPanel();
					}
					else if (! isHomeKeyPressed) {
						isVisible = true;
						switchSoftKeyBarVisiblity();
					}

					if (unlock != null) {
						if (unlock.isShown()) {
							unlock.setVisibility(View.GONE);
						}
					}
				}

				procPanelHide();

				rightToolsBarTime++;
				// rightToolsBarTime is not reset here, so past 7 every later tick clicks the slide
				// handle while the slide bar is shown.
				if(rightToolsBarTime >= 7) {
					if(llSlide.isShown()) {
						llSlideBarLeft.performClick();
					}
				}

				int fps = nativeGetFPS();
				int decTime = nativeGetVideoDecAvgTime();
				long currTime = nativeGetCurrTime();
				long dtime = nativeGetDurationTime();
				currentTime = (int)(nativeGetCurrTime());
				// Keeps the position in ms as text; playerRunnable passes playParams to
				// nativeOpen.
				playParams = String.valueOf(currTime);

				if(Setting.bShowSubtitleOrNot == true) {
					procTitle(currTime);
				}
				else {
					tvSubtitle.setVisibility(View.GONE);
				}

				// Cut bounds are in seconds and currTime is in ms, hence the division by 1000.
				if (isCutPlay && playerState == 1 && currTime/1000>=cutStopTime) {
					switchPlayState();
					isCutPlay = false;
					cut_seekbar.setProgress((int)cutStartTime);
				}

				// Advancing needs both the position reaching the duration and the native end flag.
				if(currTime >= dtime && nativeGetEnd() == 1 && playerState == 1) {
					if(mLockScreen) {
						unlockPanel();
					}

					switchPlayState();
					playNextOrPrev(true);
				}
				else {
					if(showFps) {
						String fpsString = "";
						if(fps >= 0) {
							// fps is in hundredths, so 2997 shows as "FPS:29.97".
							fpsString = String.format("FPS:%d.%d[vda:%d]",(fps/100),(fps%100),(decTime));
						}
						tvFps.setText(fpsString);
					}

					if(dtime > 0 && player_seek_image.isShown()) {
						// Percent of duration; the dtime > 0 check avoids dividing by zero.
						player_seek_image.setProgress((int)((currentTime)*100/dtime));
					}
					tvCurrTime.setText(playtime2Display(currTime));
					tvDtime.setText(playtime2Display(dtime));
					// The main seek bar works in whole seconds.
					playerSeekBar.setMax((int)dtime/1000);
					playerSeekBar.setProgress((int)currTime/1000);
					
					if (isCut && isCutPlay) {
						cut_seekbar.setProgress((int)currTime/1000);
					}
					
					if(smallSeek != null) {
						if(dtime != 0) {
							int prog =(int)(100 * currTime / dtime);
							smallSeek.setProgress(prog);
						}
					}


					if(mTopMessagePanel.getVisibility() == View.VISIBLE) {
						changeBattery(mBatteryInfo.getBatteryScale(),
								mBatteryInfo.getCurrentBattery());
						tvFileName.setText(filename);
						tvMessage.setText(mBatteryInfo.getBatteryInfoText());
						if(mBatteryInfo.getIsCharging()) {
							batteryCharging.setVisibility(View.VISIBLE);
						}
						else {
							batteryCharging.setVisibility(View.GONE);
						}
					}

					if(Setting.bShowBettoryMsg == false) {
						mTopMessagePanel.setVisibility(View.GONE);
					}
				}
			}
		}
	};

    private boolean hasNext = false;
    Runnable playerRunnable = new Runnable() {

        public void run() {
            nativeOpen(fileName, NativeLibrary.getSDKVersionNumber(), playParams, CPUInfo.cpuCount);

            int cnt = 30;
            while(cnt-- > 0) {
                try {
                    Thread.sleep(50);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
                videoHeight = NativeSurfaceView.getVideoHeight();
                videoWidth = NativeSurfaceView.getVideoWidth();

                if(videoHeight > 0 && videoWidth > 0) {
                    break;
                }
            }
            if(videoHeight <= 0 || videoWidth <= 0) {
                runOnUiThread(endPlayerRunnable);
            }
            else {
                runOnUiThread(endPlayerRunnable);
            }
        }
    };

    Runnable endPlayerRunnable = new Runnable() {
        public void run() {
            if(playerState != 1) {
                switchPlayState();
            }

            rescaleVideoView(1.f);
            updateViewPosition(1, 1);
            Log.e("CMPlayer", "hasPlayed-->" + nativeGetDurationTime());
        }
    };

	PowerManager.WakeLock mWakeLock = null;

	boolean isScrrenOn = false;

	boolean isDestroied = false;
	public AudioTrack mAudio = null;

	View.OnClickListener seekOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(playerState != 2) {
				long currTime = nativeGetCurrTime();
				long dtime = nativeGetDurationTime();

				// Steps forward by SEEK_INTERVAL_MIN seconds, or by that percent of the duration;
				// with 84 and a 600000 ms file, percent mode adds 504000 ms.
				if(v == btnSeek) { // next
					bottomBarTime = 0;
					if(!Global.seek_by_percent) {
						currTime = currTime + SEEK_INTERVAL_MIN * 1000;
					}
					else {
						currTime = currTime + (long)(SEEK_INTERVAL_MIN * dtime / 100);
						if(currTime > dtime) {
							currTime = dtime;
						}
					}
				}
				else if(v == tvSeekingTime) {
					// Applies the accumulated seekIngTime seconds once, then clears it.
					currTime = currTime + seekIngTime * 1000;
					seekIngTime = 0;
					tvFileName.setVisibility(View.VISIBLE);
					tvMessage.setVisibility(View.VISIBLE);

				}
				else { // last
					bottomBarTime = 0;
					if(!Global.seek_by_percent) {
						currTime = currTime -SEEK_INTERVAL_MIN * 1000;
					}
					else {
						currTime = currTime -(long)(SEEK_INTERVAL_MIN * dtime / 100);
						if(currTime < 0) {
							currTime = 0;
						}
					}
				}

				// A forward seek that reaches the end moves to the next item instead of seeking.
				if(currTime >= dtime) {
					playNextOrPrev(true);
				}
				else {
					if(currTime > dtime) {
						currTime = dtime;
					}
					// A backward step in seconds mode can go negative; it is clamped to 0 here.
					if(currTime < 0) {
						currTime = 0;
					}

					playerSeek(currTime);
				}
			}
		}
	};

	int mFileKey = 323234312;

	int volume = 0;
	float currenVolume;
	int volumeShowTime = 0;
	int lightShowTime = 0;
	boolean isGestureScrolling = false;

	ScreenShotLib mScreenShotLib = null;

	boolean isScreenShoting = false;
	boolean isScreenShotCancel = false;

	ScreenShotDialogLib.ScreenShotDialogListener mScreenShotDialogListener = new ScreenShotDialogLib.ScreenShotDialogListener() {
		@Override
		public void onDismiss() {
			isScreenShoting = false;
			if(mScreenShotDialogLib != null && mScreenShotDialogLib.isShare == false) {
				// Resumes only if playback was running before the shot and the dialog was not
				// closed for sharing.
				if(lastState == 1 && playerState !=  1) {
					playerState = 0;
					switchPlayState();
				}
			}
			mScreenShotDialogLib = null;
		}
	};

	AlertDialog screenShotProgress;

	private ScreenShotLib.ScreenShotListener mScreenShotListener = new ScreenShotLib.ScreenShotListener() {
		@Override
		public void onFinished(int listIndex, String file, Bitmap shot) {
		}
		@Override
		public void onFinished(int listIndex, int screenState,
				Bitmap shot) {
		}
		@Override
		public void onFinished(int listIndex, ScreenShotBean mScreenShotData, Bitmap shot) {

			// The progress dialog is dismissed on every result, including cancel.
			screenShotProgress.dismiss();
			if(isScreenShotCancel) {
				if(shot != null && !shot.isRecycled()) {
					shot.isRecycled();
				}
			}
			else {
				// A failed shot with no dialog to show resumes playback here, under the same rule
				// as onDismiss.
				if(shot == null) {
					if(lastState == 1 && playerState !=  1) {
						playerState = 0;
						switchPlayState();
					}
				}
				else {
					showScreenShotDialog(shot, mScreenShotData);
				}
			}
		}
	};
	private boolean mLockScreen = false;
	private boolean mLastLockScreen = false;

	private int mLockTipsHideTime = 0;

	LinearLayout toolsBar = null;

	int topBarHeight = 0;
	int minWidth = Global.windowMiniWidth;
	int minHeight = 0;
	int maxWidth = 0;
	int maxHeight = 0;

	int miniVideoWidth = 0;
	int miniVideoHeight = 0;
	float videoScale = 0;

}
