package com.talrolio.android.nil.tv;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.lib.screenshot.ScreenShotLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.view.PlayerScaleViewLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.ScreenShotDialogLib;
import java.util.ArrayList;
import java.util.Timer;
import master.flame.danmaku.controller.IDanmakuView;

public class SystemPlayer extends BaseActivity implements
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {

	public static int decode_audio_state = -1;
	public static MediaPlayer mSysMp;
	public int lastType = 0;
	SurfaceView mSysSufView;
	SurfaceHolder surfaceHolder;
	private int videoHeight;
	private int videoWidth;
	public RelativeLayout smallVideoView = null;
	FrameLayout smallVideoViewLayout = null;
	boolean needMiniVideoWindow = true;
	AlertDialog screenShotProgress;
	ScreenShotDialogLib mScreenShotDialogLib;
	SeekBar playerSeekBar;
	QuickSeekView player_seek_image;
	private FrameLayout flLight;
	boolean isPlayerSeekBarTracking = false;
	private RelativeLayout flVoice;
	MarqueeText tvFileName;
	TextView tvMessage;
	TextView scale_tip;
	private TextView tvCurrTime;
	private TextView tvSeekingTime;
	ImageButton btnPlay;
	ImageButton cut_play;
	int playerState = 2;
	private long mStartTime = 0;
	Timer mTimer;
	private TextView tvVolume;
	private TextView tvLight;
	private ImageView iviewLight;
	LinearLayout llVolumeAndLight = null;

	private TextView tvMidCurrentTime;
	boolean mShownPlayContollerPanel = true;
	private LinearLayout llMid;
	int displayMode = 0;
	private int seekingPanelTime;
	private int seekIngTime = 0;
	int bottomBarTime = 0;
	int currentTime = 0;
	String fileName = "";
	OrientationEventListener mOrientationEventListener = null;
	boolean decodeError = false;
	PhoneScreenReceiver mPhoneScreenReceiver = null;
	IntentFilter filter = null;
	PlayerScaleViewLib mPlayerScaleViewLib = null;
	HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;
	ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<>();
	int playingIndex = 0;
	private boolean hasNext = false;
	PopupWindowCreateLib mSutitleChoiceDialogCreateLib = null;
	boolean decodeAudioBySoft = false;
	PopupWindow morePopupWindow;
	PopupWindow subAdjustPopupWindow;
	private SubtitleLib mSubtitle;

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// The surface buffer is fixed to the reported video size before the view is rescaled, so
		// scaling works from the new dimensions. setSurfaceVideoSize takes height first.
		Log.e("SystemPlayer", "onVideoSizeChanged()-->width=" + width
				+ ";height=" + height);
		videoHeight = height;
		videoWidth = width;
		surfaceHolder.setFixedSize(videoWidth, videoHeight);
		if (mSysSufView != null) {
			setSurfaceVideoSize(videoHeight, videoWidth);
		}
		// Full-screen play resets the display mode to 0 before rescaling. Otherwise the current
		// mode is kept.
		if (MainActivity.full_screen_play) {
			displayMode = 0;
			changeScale();
		} else {
			changeScale();
		}
		// The mini window is rescaled and moved back to the last saved position only when all of
		// its views exist.
		if (needMiniVideoWindow && smallVideoView != null
				&& mSysSufView != null && smallVideoViewLayout != null) {
			rescaleVideoView(1);
			updateViewPosition(Global.lastX, Global.lastY);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Record whether playback was running before it is paused here, so the earlier state
		// survives the pause.
		lastState = playerState;
		if (!Global.playWhileScreenOff) {
			try {
				// switchPlayState toggles, so it is called only while playing. Calling it in any
				// other state would start playback.
				if (playerState == 1) {
					switchPlayState();
				}
			} catch (Exception e) {
			}
		}
		if (isFinishing()) {
			if (mPlayerScaleViewLib != null) {
				mPlayerScaleViewLib.dismiss();
				mPlayerScaleViewLib = null;
			}
			if (morePopupWindow != null) {
                morePopupWindow.dismiss();
                morePopupWindow = null;
			}
            if (subAdjustPopupWindow != null && subAdjustPopupWindow.isShowing()) {
                subAdjustPopupWindow.dismiss();
                subAdjustPopupWindow = null;
            }
            if (mSutitleChoiceDialogCreateLib != null) {
                mSutitleChoiceDialogCreateLib.dismiss();
                mSutitleChoiceDialogCreateLib = null;
            }
			// When finishing, tell listeners to move on. After a decode error, the file, list and
			// index are also sent so the same item can be played again.
			Intent intent = setPlayerResult(hasNext);
			intent.setAction("PLAY_NEXT_ACTION");
			intent.putExtra("result", Activity.RESULT_OK);
			intent.putExtra("requestCode", 9515);
			if (decodeError) {
				intent.putExtra("hard_decode_failed", true);
				intent.putExtra("file_name", fileName);
				intent.putExtra("video_path", fileName);
				intent.putExtra("video_list", playList);
				intent.putExtra("video_index", playingIndex);
			}
			sendBroadcast(intent);
            if (mSubtitle != null) {
                mSubtitle.closeAllSubtitle();
                mSubtitle = null;
            }
			finish();
			// isDestroied guards against running release twice, since onDestroy also calls it.
			if (!isDestroied) {
				release();
			}
		}
		danmakuPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!isDestroied) {
			release();
		}
		if (mDanmakuView != null){
			mDanmakuView.release();
			mDanmakuView = null;
		}
	}

	void release() {
		// Global.mSystemPlayer is cleared and isDestroied set at the start, so any later call does
		// nothing.
		if (Global.mSystemPlayer != null) {
            if(player_seek_image != null){
                player_seek_image.reSet();
            }
			Global.mSystemPlayer = null;
			isDestroied = true;
            Setting.saveSetting(this,"lastType",lastType);
			if (Global.saveProportionAuto) {
				Setting.saveSetting(this, fileName + ":proportion", displayMode);
				Global.lastProportion = displayMode;
			}
			if (filter != null) {
				try {
					unregisterReceiver(networkListener);
				} catch (Exception e) {
				}
			}
			unregisterReceiver(mPhoneScreenReceiver);
			try {
				mOrientationEventListener.disable();
			} catch (Exception e) {

			}
			// The player is stopped before it is released and then nulled. Each step is wrapped so
			// one failure does not skip the rest of teardown.
			try {
				if (mSysMp.isPlaying()) {
					mSysMp.stop();
				}
			} catch (Exception e) {

			}

			try {
				releaseScreenOnSetting();
			} catch (Exception e) {
			}
			release(mSysMp);
			mSysMp = null;
			try {
				if (mTimer != null) {
					mTimer.cancel();
				}
			} catch (Exception e) {
			}
			if (!Setting.CLOSE_GUESTURE) {
				if (fileName != null) {
				    // -1 marks a volume or brightness that was never changed by gesture. Those are
				    // not saved, so the stored per-file and default values stay as they were.
				    if (currenVolume != -1) {
    					Setting.saveSetting(this, fileName + ":vol",
    							currenVolume);
    					Setting.saveSetting(this, "CMVolume",
    							currenVolume);
    					Global.defaultVolume = currenVolume;
				    }
					if (currentLight != -1) {
						Setting.saveSetting(this, fileName + ":lig",
								currentLight);
						Setting.saveSetting(this, "CMLight",
								currentLight);
						Global.defaultLight = currentLight;
					}
				}
			}
			try {
				mBatteryInfo.uninitBatteryInfo();
			} catch (Exception e) {
			}
			Setting.saveSetting(this, fileName + ":subtitle_dely",
					subtitleLoadDely);
			if (mHomeKeyBroadCastReceiver != null) {
				unregisterReceiver(mHomeKeyBroadCastReceiver);
			}
			// The soft audio decoder is stopped unless its state is -1 or 3.
			if (decode_audio_state != -1 && decode_audio_state != 3) {
				stopDecodeAudio();
			}
		}
	}

	void switchPlayState() {
		// Any state other than 1, including the initial 2, starts playback. Only 1 pauses.
		bottomBarTime = 0;
		try {
			if (playerState != 1) {
				enableScreenOnSetting();
				// playerState and the icons change only after start or pause returns. If either
				// throws, the state stays as it was.
				mSysMp.start();
				danmakuResume();
				if (decode_audio_state == 2) {
					startDecodeAudio();
				}
				playerState = 1;
				btnPlay.setImageResource(R.drawable.video_player_control_pause_h);
				cut_play.setImageResource(R.drawable.play_cut_pause);
			} else {
				releaseScreenOnSetting();
				// The pause position is kept in mStartTime.
				mStartTime = (long)mSysMp.getCurrentPosition();
				mSysMp.pause();
				danmakuPause();
				if (decode_audio_state == 1) {
					pauseDecodeAudio();
				}
				playerState = 0;
				btnPlay.setImageResource(R.drawable.video_player_control_play_h);
				cut_play.setImageResource(R.drawable.play_cut_play);
			}
		} catch (Exception e) {
		}
	}
	void enableScreenOnSetting() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The wake lock is created only when none is held, so repeated plays do not acquire it
		// again without a matching release.
		if (!isScrrenOn) {
			enableScreenOnSettingWhileFloat();
		}
	}

	void releaseScreenOnSetting() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (isScrrenOn) {
			releaseScreenOnSettingWhileFloat();
		}
	}

	void enableScreenOnSettingWhileFloat() {
		isScrrenOn = true;
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MoboPlayer");
		mWakeLock.acquire();
	}

	void releaseScreenOnSettingWhileFloat() {
		isScrrenOn = false;
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	PowerManager.WakeLock mWakeLock = null;
	boolean isScrrenOn = false;
	float currentLight;
	float currenVolume;

	protected synchronized void changeTime(int distanceX, int startY, int w,
			int h) {
		// Runs only once the timer exists. Each call moves the position by one fixed step.
		isPlayerSeekBarTracking = true;
		if (mTimer != null) {
			tvFileName.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.VISIBLE);
			seekingPanelTime = 5;
			int destTime = currentTime;
			int durationTime = mgetDuration();
			if (durationTime > 0) {
				// The step comes from the volume interval setting: 5 s, 3 s or 1 s. For any other
				// value the step stays 0, because it is reset after every use.
				if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_HIGH) {
					seekIngTime = 5;
				} else if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_MODEL) {
					seekIngTime = 3;
				} else if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_LOW) {
					seekIngTime = 1;
				}
				// A negative horizontal distance seeks backwards.
				if (distanceX < 0) {
					seekIngTime = seekIngTime * (-1);
				}
				destTime += seekIngTime * 1000;
				// The result is clamped to [0, duration]. For example, at 58000 ms with a 5 s step
				// and a 60000 ms duration, it lands on 60000 and shows 100%.
				if (destTime > durationTime) {
					destTime = durationTime;
				}
				if (destTime < 0) {
					destTime = 0;
				}
				String text = String.format(
						getResources().getString(R.string.seekto),
						CMPlayer.playtime2Display(destTime), destTime * 100
								/ durationTime, seekIngTime > 0 ? "+" : "",
						seekIngTime);
				tvSeekingTime.setText(text);
				tvCurrTime.setText(CMPlayer.playtime2Display(destTime));
				// The seek bar counts seconds, while destTime is in milliseconds.
				playerSeekBar.setProgress(destTime / 1000);
				playerSeek(destTime);
				currentTime = destTime;
				seekIngTime = 0;
				if(llVolumeAndLight.getVisibility() == View.VISIBLE){
					llVolumeAndLight.setVisibility(View.GONE);
				}
				llMid.setVisibility(View.VISIBLE);
				tvMidCurrentTime
						.setText(CMPlayer.playtime2Display(destTime));
			}
		}
	}

	int volume = 0;
	int volumeShowTime = 0;
	int lightShowTime = 0;
	AudioManager audioManager;
	WindowManager.LayoutParams lp;

	private void changeVolume(float disy) {
		// The stream maximum is read once and cached in volume.
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		if (flLight.getVisibility() == View.VISIBLE) {
			flLight.setVisibility(View.GONE);
		}
		if (scale_tip.getVisibility() == View.VISIBLE) {
			scale_tip.setVisibility(View.GONE);
		}
		if (llMid.getVisibility() == View.VISIBLE) {
			llMid.setVisibility(View.GONE);
		}
		// volume and brightness share one panel
		if (llVolumeAndLight.getVisibility() == View.GONE) {
			llVolumeAndLight.setVisibility(View.VISIBLE);
		}
		// The level is read from the system only when the panel first appears. After that,
		// fractional changes build up in the float across one gesture. With soft decoding, the
		// boost multiplier is folded back in.
		if (flVoice.getVisibility() == View.GONE) {
			flVoice.setVisibility(View.VISIBLE);
			currenVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (decodeAudioBySoft) {
				currenVolume *= nativeGetVolumeMultiplier();
			}
		}
		// For example, a move of 30 with an interval of 10 adds 3 steps.
		currenVolume = currenVolume + disy
				/ Setting.volumeChangeInterval;
		changeVolumeView();
	}
	private void changeVolumeView() {
		volumeShowTime = 3;
		iviewLight.getDrawable().getIntrinsicHeight();
		iviewLight.getDrawable().getIntrinsicWidth();
		// with soft audio decoding the volume may be boosted up to twice the stream maximum
		if (currenVolume > volume) {
			// With soft decoding, a level above the stream maximum becomes a multiplier. For
			// example, 22.5 with a maximum of 15 gives 1.5. The shown percentage can then exceed
			// 100.
			if (!decodeAudioBySoft) {
				currenVolume = volume;
			} else if (currenVolume > volume * 2) {
				currenVolume = volume * 2;
			} else {
				nativeSetVolumeMultiplier(currenVolume / volume);
			}
		} else {
			if (decodeAudioBySoft) {
				nativeSetVolumeMultiplier(1.0f);
			}
		}
		if (currenVolume < 0) {
			currenVolume = 0;
		}
		tvVolume.setText((int) (currenVolume / volume * 100) + "%");
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) currenVolume, AudioManager.FLAG_VIBRATE);
	}

	private void changeLight(float disy) {
		if (flVoice.getVisibility() == View.VISIBLE) {
			flVoice.setVisibility(View.GONE);
		}
		if (scale_tip.getVisibility() == View.VISIBLE) {
			scale_tip.setVisibility(View.GONE);
		}
		if (llMid.getVisibility() == View.VISIBLE) {
			llMid.setVisibility(View.GONE);
		}
		// volume and brightness share one panel
		if (llVolumeAndLight.getVisibility() == View.GONE) {
			llVolumeAndLight.setVisibility(View.VISIBLE);
		}
		if (flLight.getVisibility() == View.GONE) {
			flLight.setVisibility(View.VISIBLE);
		}
		lightShowTime = 3;
		if (lp == null) {
			lp = getWindow().getAttributes();
		}
		// Brightness is re-read from the window on every call. A negative value, the window
		// default of no override, is pulled up to the 0.03 floor.
		currentLight = lp.screenBrightness;
		currentLight = currentLight
				+ disy / Setting.lightChangeInterval;
		if (currentLight > 1) {
			currentLight = 1;
		}
		if (currentLight <= 0.03) {
			currentLight = (float) 0.03;
		}
		lp.screenBrightness = currentLight;
		getWindow().setAttributes(lp);
		tvLight.setText((int) (lp.screenBrightness * 100) + "%");
	}

	ScreenShotLib mScreenShotLib = null;

	void startScreenShot() {
		// Playback is paused first so the captured position does not move. The task is given the
		// position in seconds.
		if (playerState == 1) {
			switchPlayState();
		}
		showScreenShotLoading();
		mScreenShotLib = new ScreenShotLib(this, fileName,
				mgetCurrentPosition(), NativeSurfaceView.getVideoWidth(),
				NativeSurfaceView.getVideoHeight(), 1, 0);
		mScreenShotLib.setScreenShotListener(mScreenShotListener);
		mScreenShotLib.execute(new Integer[]{Integer.valueOf(mgetCurrentPosition() / 1000)});
	}

	void showScreenShotLoading() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.NoShadowDialogTheme);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.dialog_loading, null);
		screenShotProgress = builder.create();
		screenShotProgress.setCancelable(true);
		screenShotProgress.setView(layout);
		screenShotProgress.setCanceledOnTouchOutside(true);
		screenShotProgress.show();
	}

	protected void showScreenShotDialog(Bitmap bitmap, ScreenShotBean data) {
		// The dialog is not shown once the activity is finishing, since its window is going away.
		if (!isFinishing()) {
			mScreenShotDialogLib = new ScreenShotDialogLib(this, bitmap, data,fileName);
			mScreenShotDialogLib.setScreenShotDialogListener(mScreenShotDialogListener);
			mScreenShotDialogLib.showDialog();
		}
	}


	private boolean mLockScreen = false;
	private int mLockTipsHideTime = 0;

	 private RelativeLayout flLockPanel;
	private BatteryInfo mBatteryInfo;
	long subtitleLoadDely = 0;
	 private IDanmakuView mDanmakuView;

	private void lockPanel() {
		mLockScreen = true;
		progressOnLock(true);
		flLockPanel.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The lock panel starts below the status bar.
		int topHeight = Global.getStatusBarHeight(this);
		mParams.topMargin = topHeight;
		mParams.gravity = Gravity.TOP;
		flLockPanel.setLayoutParams(mParams);
		unLockScreen.setImageResource(R.drawable.player_lock_screen);
	}

	private void unlockPanel() {
		mLockScreen = false;
		progressOnLock(false);
		flLockPanel.setVisibility(View.GONE);
		unLockScreen.setImageResource(R.drawable.player_unlock_screen);
		// Unlocking brings back the controller panel if it was hidden.
		if (!mShownPlayContollerPanel) {
			switchPlayContollerPanel();
		}
	}
	int lastState = -1;

	ImageView unLockScreen = null;

	protected void switchLockView() {
		// lockLayout is reused. Each call adds a new unlock image to it and adds it to the window
		// manager again, so it must be detached before this runs again. TYPE_SYSTEM_ALERT needs
		// the overlay permission.
		if (windowManager == null) {
			windowManager = (WindowManager) getApplicationContext()
					.getSystemService("window");
		}
		if (lockLayout == null) {
			lockLayout = new RelativeLayout(this);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = unLockScreen.getTop();
		params.leftMargin = 20;
		unlock = new ImageView(this);
		unlock.setBackgroundResource(R.color.transparent);
		unlock.setImageResource(R.drawable.player_lock_screen);
		unlock.setPadding(30, 30, 0, 20);
		if (!unLockScreen.isShown()) {
			unlock.setVisibility(View.GONE);
		}
		lockLayout.addView(unlock, params);
		lockLayout.setOnTouchListener(mOnTouchListener_3);
		unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlocking gives orientation back to the user when rotation is allowed.
				if(Global.screen_ratation){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
				if (Global.screenTips) {
					showToast(getResources().getString(R.string.unlock_screen));
				}
				unlockPanel();
			}
		});
		// full-screen overlay window that does not take focus
		WindowManager.LayoutParams vmParams = new WindowManager.LayoutParams();
		vmParams.gravity = Gravity.LEFT;
		vmParams.dimAmount = 0.0f;
		vmParams.format = 1;
		vmParams.screenBrightness = currentLight;
		vmParams.buttonBrightness = currentLight;
		vmParams.flags = 1032;
		vmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		vmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		vmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lockLayout.setFocusable(false);
		windowManager.addView(lockLayout, vmParams);
	}
	WindowManager windowManager = null;
	RelativeLayout lockLayout = null;
	ImageView unlock = null;

	private void showLockTips() {
		mLockTipsHideTime = 3;
		flLockPanel.getChildCount();
		progressOnLock(true);
	}

	private void hideLockTips() {
		flLockPanel.getChildCount();
		progressOnLock(false);
	}
	boolean isDestroied = false;
}
