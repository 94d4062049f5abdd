package com.talrolio.android.nil.tv;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleListener;
import com.talrolio.android.nil.tv.subtitle.OpensubtitleLib;
import com.talrolio.android.nil.tv.subtitle.SubtitleDownloadThread;
import com.talrolio.android.view.DialogClickListener;
import com.talrolio.android.view.PlaySpeedDialogCreateLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.RangeSeekBar;
import com.talrolio.moboplayer.android.videocut.CutListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import master.flame.danmaku.controller.IDanmakuView;

import org.json.JSONObject;

/**
 * Player activity. Key handling, orientation, subtitle search and offset, the loop range, video
 * cutting and play speed all live here.
 */
public class CMPlayer extends BaseActivity {

	/**
	 * Request code for the subtitle file picker started from the subtitle buttons.
	 */
	public static int REQ_CODE_PLAYER = 9751;

	NativeSurfaceView mSurfaceView;
	RelativeLayout cut_loading;
	private LinearLayout llMid = null;
	LinearLayout llVolumeAndLight = null;
	private LinearLayout llLoadingPanel;

	TextView subtitle;

	// System.ui.visibility listener
	View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = null;

	Toast toast = null;

	int lastVideoWidth = 0;
	int lastVideoHeight = 0;
	int mSdkVersion = 0;

	// -1: not initialized; 1-4: orientation derived from the device angle
	int interval = -1, lastInterval = -1;

	ImageButton btnSeekBack, btnSeek;
	private FrameLayout flLight;
	private RelativeLayout flVoice;

	int playerState = 2; // playerState:0,playing;1:pause;2:end

	String fileName = ""; // Name of the current playing videofile

	int angulation = 0; // mobile's angulation
	boolean isVerticleDefault = true; // mobile's default orientation is vertical

	boolean needMiniVideoWindow = true; // if need startVideoWindow
	TextView scale_tip = null;

	ImageView screenShot = null;
	long subtitleLoadDely = 0;
	TextView subtitleCalibration = null;

	ProgressBar searchProgress = null;

	// if is Local or online subtitle
	boolean isGotSubtitle = false;

	int bottomBarTime = 0;
	long time = 0;
	int rightToolsBarTime = 0;

	int currentTime = 0;

	int volume = 0;
	private boolean mLockScreen = false;
	int lastState = 0;
	final int dialog_msg_no_wifi = 1;
	final int dialog_msg_network_changed = 2;
	final int dialog_msg_change_subtitle = 3;

	/**
	 * The screenshot view is ignored here. Every other view past the back and quick-seek checks
	 * falls through to refresh the calibration label.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (player_quick_seek_invisible == v)
			{
				isSeekImageVisible = false;
				exchangeQuickSeek(false);
			}
			else if (player_quick_seek_visible == v)
			{
				isSeekImageVisible = true;
				exchangeQuickSeek(true);
			}
			else if (player_back == v)
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			else if (v != screenShot)
			{
				if (v == searchSubtitleLocal || v == localSubtitleBut)
				{
					isGotSubtitle = true;
					needMiniVideoWindow = false;
					Intent intent = new Intent(CMPlayer.this, ActivitySDCardFileExplorer.class);
					intent.putExtra("from_activity", 1);
					startActivityForResult(intent, REQ_CODE_PLAYER);
				}
				else if (v == searchSubtitleOnline || v == onLineSubtitleBut)
				{
					// Both search controls are disabled so a second search cannot be started from
					// either one.
					searchSubtitleOnline.setEnabled(false);
					onLineSubtitleBut.setEnabled(false);
					searchProgress.setVisibility(View.VISIBLE);
					OpensubtitleLib lib = new OpensubtitleLib(CMPlayer.this, fileName, 1);
					lib.setOpenSubtitleListener(openSubtitleListener);
					lib.start();
				}
				else if (v == subtitlePrev)
				{
					rightToolsBarTime = 0;
					// Each tap moves the subtitle offset by half a second, in milliseconds, and
					// restarts the right tool bar's counter.
					subtitleLoadDely += -500L;
				}
				else if (v == subtitleAfter)
				{
					rightToolsBarTime = 0;
					subtitleLoadDely += 500L;
				}
				else if (v == subtitleCalibration)
				{
					subtitleLoadDely = 0;
				}
				else if (v == switchSubtitle || v == switchSubtitleBut )
				{
					showDialogs(dialog_msg_change_subtitle);
				}
				// Negative offsets already carry a minus sign, so only zero and positive values
				// get "+". For example, -1500 shows "-1.5" and 500 shows "+0.5".
				String calibration;
				if (subtitleLoadDely < 0)
					calibration = String.valueOf(subtitleLoadDely / 1000F);
				else
					calibration = "+" + subtitleLoadDely / 1000F;
				subtitleCalibration.setText(String.format(getString(R.string.subtitle_calibration), calibration));
			}
		}
	};
	ImageView player_back;
	ImageView player_quick_seek_visible, player_quick_seek_invisible;
	boolean isSeekImageVisible;
	LinearLayout searchSubtitleOnline, searchSubtitleLocal;
	LinearLayout switchSubtitle;
	Button localSubtitleBut, onLineSubtitleBut, switchSubtitleBut;
	Button subtitlePrev, subtitleAfter;

	SeekBar playerSeekBar;
	private TextView tvCurrTime;

	ArrayList<OpenSubtitleData> subtitleList = new ArrayList<>();

	OpenSubtitleListener openSubtitleListener = new OpenSubtitleListener() {

		@Override
		public void onSearchFinished(ArrayList<OpenSubtitleData> subtitleList) {
			// A null or empty result leaves the previous list in place. Otherwise the list is
			// replaced, not appended to.
			if (subtitleList != null && subtitleList.size() > 0) {
				CMPlayer.this.subtitleList.clear();
				CMPlayer.this.subtitleList.addAll(subtitleList);
				//Note:咱们不能在非UI线程显示UI，要在UI线程显示对话框（刷新相关UI组件）
				runOnUiThread(new OpensubtitleRunnable(2));
			}
		}

		@Override
		public void onDecompressFinished(String subtitlePath) {
			// Only the refresh is posted to the UI thread. These two calls run on whichever thread
			// delivers this callback.
			addSubtitle(subtitlePath, null);
			exchangeSubtitle();

			runOnUiThread(new OpensubtitleRunnable(1));
		}

		@Override
		public void onError(String error) {
			// Errors post the same runnable as a finished download.
			runOnUiThread(new OpensubtitleRunnable(1));
		}
	};

	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which indexes subtitleList, so the dialog items must keep the list's order.
			OpenSubtitleData data = subtitleList.get(which);
			SubtitleDownloadThread thread = new SubtitleDownloadThread(data.SubDownloadLink,
					fileName, data.SubFileName);
			thread.setOpenSubtitleListener(openSubtitleListener);
			thread.start();
			dialog.cancel();
		}
	};

	AudioManager audioManager;
	boolean isHomeKeyPressed = false;

	// 播放倍速
	PopupWindow morePopupWindow = null;
	/**
	 * Index into speeds. It is also updated by the speed dialog.
	 */
	int speedIndex = 5;
	String speeds[] = null;
	PlaySpeedDialogCreateLib.OnSpeedItemChangedListener mOnSpeedItemChangedListener = new PlaySpeedDialogCreateLib.OnSpeedItemChangedListener() {

		@Override
		public void onChanged(int position) {
			// 更新默认播放倍速
			speedIndex = position;
			// Parses the text after the first "x", so "x1.5" gives 1.5. With no "x", indexOf
			// returns -1 and the whole entry is parsed.
			float speed = Float.parseFloat(speeds[speedIndex]
					.substring(speeds[speedIndex].indexOf("x") + 1, speeds[speedIndex].length()));
			// 设定倍速
			nativeSetPlayMultiplier(speed);
		}
	};
	Dialog subtitleDialog = null;
	boolean isOutDismiss = true;
	Dialog barrageDialog = null;
	private IDanmakuView mDanmakuView;
	private boolean isloadedDanmaku = false;
	boolean isOpenBarrage = true;
	Dialog feedbackDialog = null;
	String feedback_content = "";
	SimpleNetAsyncTask.SimpleNetListener simpleNetListener = new SimpleNetAsyncTask.SimpleNetListener() {

		@Override
		public void onProgressUpdate(float process) {
		}

		@Override
		public void onPre() {
		}

		@Override
		public void onFinish(String data) {
			// A danmaku is sent only when the reply's "result" is "success". A missing key or bad
			// JSON throws, which is caught below.
			if (data != null) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject != null) {
						String result = jsonObject.getString("result");
						if (result != null && result.equals("success")) {
							// The danmaku is stamped with the playback time when the reply
							// arrives, not when the feedback was sent.
							Long time = nativeGetCurrTime();
							mDanmakuView.show();
							sendDanmaku(feedback_content, time);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};
	Dialog audioChannelDialog = null;

	// 剪切相关
	public RangeSeekBar.RangeSeekBarListener mRangeSeekBarListener = new RangeSeekBar.RangeSeekBarListener() {

		@Override
		public void onSeekStop(RangeSeekBar rangeSeekBar, float lowTime, float hightTime,
				float totalCutTime) {
			// Records that the user moved the cut range.
			isCutSeek = true;
			cutStartTime = lowTime;
			cutStopTime = hightTime;
			cutTotalTime = totalCutTime;
		}

		@Override
		public void onSeekStart(RangeSeekBar rangeSeekBar, String currLowTimeText,
				String currHightTimeText, int currLowThumbLeft, int currHightThumbLeft) {
		}

		@Override
		public void onSeek(RangeSeekBar rangeSeekBar, String currLowTimeText,
				String currHightTimeText, String currTotalTimeText, int currLowThumbLeft,
				int currHightThumbLeft) {
			cut_low_time.setText(currLowTimeText);
			cut_hight_time.setText(currHightTimeText);
			cut_total_time.setText(currTotalTimeText);

		}

		@Override
		public void onCreate(RangeSeekBar rangeSeekBar, float totalStart, float totalEnd,
				float totalDuration, int screenWidth, int currLowThumbLeftStart) {
			cutStartTime = totalStart;
			cutStopTime = totalEnd;
			cutTotalTime = totalDuration;

			// Range times arrive in seconds and are scaled to milliseconds for display, so 12.5
			// becomes 12500.
			cut_low_time.setText(Global.playtime2Display(1000 * totalStart));
			cut_hight_time.setText(Global.playtime2Display(1000 * totalEnd));
			cut_total_time.setText(Global.playtime2Display(1000 * totalDuration));
		}
	};
	CutListener mCutListener = new CutListener() {

		@Override
		public void onProgressChanged(int currentProgress, int totalProgress) {
		}

		@Override
		public void onFinished(int result) {
			cut_loading.setVisibility(View.GONE);
			// A result of 0 means the cut succeeded. Any other value is shown as failure.
			if (result == 0) {
				Toast.makeText(CMPlayer.this, "截取视频成功", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(CMPlayer.this, "截取视频失败", Toast.LENGTH_LONG).show();
			}
		}
	};
	TextView cut_hight_time, cut_low_time, cut_total_time;
	boolean isCut = false;
	float cutStartTime, cutStopTime, cutTotalTime;
	boolean isCutSeek = false;

	boolean isCutPlay = false;
	boolean isCutReDraw = false;
	PopupWindowCreateLib playModePopupWindow = null;
	public int play_recyle_mode = 0;

	public int recyle_partly_start_time = 0;
	public int recyle_partly_end_time = 0;

	DialogClickListener mDialogClickListener = new DialogClickListener() {

		@Override
		public void onOk(int seekTime) {
			// seekTime is in seconds, the unit of nativeGetDurationTime. The last second is
			// rejected: with a duration of 120, 119 is refused and 118 seeks to 118000 ms.
			if (seekTime >= nativeGetDurationTime() - 1) {
				showToast(getResources().getString(R.string.tv_player_seek_time_invalidate));
			} else {
				playerSeek(seekTime * 1000);
			}
		}

		@Override
		public void onOk(int startTime, int endTime) {
			// The end bound is checked before ordering. An equal start and end counts as invalid.
			if (endTime >= nativeGetDurationTime() - 1) {
				showToast(getResources().getString(R.string.tv_player_seek_time_invalidate));
			} else if (startTime >= endTime) {
				showToast(getResources().getString(R.string.tv_player_loop_invalidate_time));
			} else {
				recyle_partly_start_time = startTime;
				recyle_partly_end_time = endTime;
				// outside the loop range: jump to its start or move on
				if (nativeGetCurrTime() >= recyle_partly_end_time) {
					playNextOrPrev(true);
				} else if (nativeGetCurrTime() < recyle_partly_start_time) {
					playerSeek(recyle_partly_start_time * 1000);
				}
			}
		}

		@Override
		public void onCancel() {
			// Acts only when lastState is 1 and playerState is not 1. playerState is set to 0
			// before switchPlayState runs.
			if (lastState == 1 && playerState != 1) {
				playerState = 0;
				switchPlayState();
			}
		}
	};

	protected QuickSeekView.ProgressChangedListener mProgressChangedListener = new QuickSeekView.ProgressChangedListener() {

		@Override
		public void onChanged(int progress) {
			rightToolsBarTime = 0;
			bottomBarTime = 0;
			int max = playerSeekBar.getMax();
			// progress is a percentage of the seek bar range
			int currentTime = (int) (progress / 100.0F * max);
			// For example, progress 25 on a bar with max 3600 gives 900 s, which is sent as 900000
			// ms. This local shadows the field.
			playerSeek(currentTime * 1000);
			tvCurrTime.setText(playtime2Display(currentTime));
			tvCurrTime.setVisibility(View.VISIBLE);
		}
	};

	PopupWindow subAdjustPopupWindow = null;

	/**
	 * One Toast is reused, so a new message replaces the showing one instead of queuing. Its view
	 * is rebuilt on each call.
	 */
	private void showToast(String txt) {
		if (toast == null)
			toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_SHORT);

		LinearLayout layout = new LinearLayout(this);
		TextView tv = new TextView(this);
		tv.setText(txt);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		layout.addView(tv);

		toast.setView(layout);
		toast.show();
	}

	/**
	 * setSystemUiVisibility is called through reflection. Any exception silently leaves the bars
	 * and surface as they were.
	 */
	void controlSystemBar(int visiblity) {
		try {
			View parentView = getWindow().getDecorView();
			if (mSdkVersion >= 11)
				parentView.setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
			Method m = parentView.getClass().getMethod("setSystemUiVisibility", int.class);
			m.invoke(parentView, visiblity);
			// When the navigation bar is hidden, the surface is re-centred at the last video size.
			// This is skipped while either dimension is still 0.
			if (visiblity == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION && lastVideoWidth != 0
					&& lastVideoHeight != 0) {
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(lastVideoWidth, lastVideoHeight,
						Gravity.CENTER);
				mSurfaceView.setLayoutParams(lp1);
			}
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Falls back to true when reflection fails or returns a non-Boolean.
	 */
	boolean hasPermanentMenuKey() {
		ViewConfiguration vc = ViewConfiguration.get(this);
		try {
			Method m = vc.getClass().getMethod("hasPermanentMenuKey");
			Object temp;
			temp = m.invoke(vc);
			if (temp != null && temp instanceof Boolean)
				return Boolean.parseBoolean(temp.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * An unparsable SDK string gives 0, which keeps the vertical default. Only SDK 11 to 13 are
	 * treated as landscape-default.
	 */
	void setIsVerticleDefault() {
		try {
			mSdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			mSdkVersion = 0;
		}
		if (mSdkVersion > 10 && mSdkVersion < 14)
			isVerticleDefault = false;

	}

	void setOrientation() {
		// Angle buckets: 45–135 and 225–315 inclusive, 135–225 exclusive. Anything below 45 or
		// above 315 counts as upright.
		if (angulation >= 45 && angulation <= 315)
			if (angulation >= 45 && angulation <= 135) {
				//横屏
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (angulation > 135 && angulation < 225)
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			else if (angulation >= 225 && angulation <= 315)
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else
				;
		else if (isVerticleDefault)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * interval is 1 for upright, 2 for 45–135, 3 for 135–225, and 4 for 225–315.
	 */
	public void initInterval() {
		if (angulation >= 45 && angulation <= 315)
			if (angulation >= 45 && angulation <= 135)
				interval = 2;
			else if (angulation > 135 && angulation < 225)
				interval = 3;
			else if (angulation >= 225 && angulation <= 315)
				interval = 4;
			else
				;
		else
			interval = 1;
		// lastInterval takes the first computed interval only. Later calls leave it alone.
		if (lastInterval == -1){
			lastInterval = interval;
		}

	}

	/**
	 * Unlike setOrientation, this only ever requests landscape orientations. It acts only where
	 * the bucket and the default orientation disagree.
	 */
	void changeOrientation() {
		if (angulation >= 45 && angulation <= 315)
			if (angulation >= 45 && angulation <= 135) {
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else if (angulation > 135 && angulation < 225) {
				if (!isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else if (angulation >= 225 && angulation <= 315) {
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else
				;
		else if (!isVerticleDefault)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// While loading, every key except BACK is dropped without reaching the superclass.
		if (llLoadingPanel.getVisibility() == View.VISIBLE && keyCode != KeyEvent.KEYCODE_BACK) {
			result = false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
			if (!mLockScreen) {
				switchPlayContollerPanel();
			}
			result = true;
		} else {
			// Fetched lazily on the first key that gets this far. volume holds the stream's
			// maximum, not its current level.
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}

			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if ("volume_key_valume".equals(Global.volumeKeySetting)) {
					if (flLight.getVisibility() == View.VISIBLE) {
						flLight.setVisibility(View.GONE);
					}
					if (scale_tip.getVisibility() == View.VISIBLE) {
						scale_tip.setVisibility(View.GONE);
					}
					if (llMid.getVisibility() == View.VISIBLE) {
						llMid.setVisibility(View.GONE);
					}
					if (llVolumeAndLight.getVisibility() == View.GONE) {
						llVolumeAndLight.setVisibility(View.VISIBLE);
					}
					// The system volume is read, scaled by the native multiplier, only when the
					// panel first appears. Later presses adjust this cached value.
					if (flVoice.getVisibility() == View.GONE) {
						flVoice.setVisibility(View.VISIBLE);
						currenVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						currenVolume *= nativeGetVolumeMultiplier();
					}
					// 24 and 25 are the volume up and down key codes. Only ACTION_DOWN changes the
					// level.
					if (keyCode == 24 && action == KeyEvent.ACTION_DOWN) {
						currenVolume += 1;
					} else if (keyCode == 25 && action == KeyEvent.ACTION_DOWN) {
						currenVolume -= 1;
					}
					changeVolumeView();
				} else if ("volume_key_progress".equals(Global.volumeKeySetting)) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							seekOnClickListener.onClick(btnSeekBack);
						} else {
							seekOnClickListener.onClick(btnSeek);
						}
					}
				}
				// Volume keys are always consumed, on both down and up, so the system volume
				// control never sees them.
				result = true;
			} else if ((keyCode == 23 || keyCode == 66) && action == KeyEvent.ACTION_DOWN && mLockScreen) {
				if (Global.screen_ratation) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
				if (Global.screenTips) {
					showToast(getResources().getString(R.string.unlock_screen));
				}
				unlockPanel();
				result = true;
			} else if (mLockScreen) {
				showLockTips();
				result = true;
			} else {
				result = super.dispatchKeyEvent(event);
			}
		}

		return result;
	}

	float currenVolume;
}
