package com.talrolio.android.nil.tv;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleListener;
import com.talrolio.android.view.DialogClickListener;
import com.talrolio.android.view.PlaySpeedDialogCreateLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.RangeSeekBar;
import com.talrolio.moboplayer.android.videocut.CutListener;
import java.util.ArrayList;

public class CMPlayer extends BaseActivity {

	private SubtitleLib mSubtitle;

	NativeSurfaceView mSurfaceView;

	ImageView player_playlist_img, play_mode, switch_subtitle;

	public static int REQ_CODE_PLAYER = 9751;
	int playerState = 2;
	boolean isPlayerSeekBarTracking = false;
	MediaLibrary.MediaItem currentItem = null;

	// 窗口浮动成员变量
	public static WindowManager mWindowManager = null;
	WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	public RelativeLayout smallVideoView = null;
	ImageView small_video_window_contraller = null;
	ImageView smallPlay = null;
	LinearLayout bottomBar = null;

	// 固定到播放器场景中
	boolean showingVideoWindow = false;
	ImageView smallLogo = null;
	int bottomBarTime = 0;
	boolean isGestureScrolling = false;

	// 上下面板
	LinearLayout toolsBar = null;

	// 触摸拖动、双击支持
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		float endX;
		float endY;
		float disX;
		float disY = 0;

		long firstClickTime = 0, secondClickTime = 0;
		boolean hasDoubleClicked = false;
		int startPointX, startPointY;
		final int scaleBase = 30;
		int action_mode = NONE;
		float oldDist = 1;
		float newDist = 1;
		int flag = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			endX = event.getRawX();
			endY = event.getRawY();
			// Any touch restarts the idle count that myHandler uses to hide the panels.
			times = 0;
			if (toolsBar.getVisibility() == View.GONE) {
				toolsBar.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// The offset between the finger and the window origin is kept so that dragging
				// moves the window without jumping its corner under the finger.
				disX = endX - wmParams.x;
				disY = endY - wmParams.y;
				action_mode = DRAG;
				hasDoubleClicked = false;
				// Taps are paired: the first records time and position, and the second is judged
				// and then clears both times, so the next tap always starts a new pair even if
				// this one was too slow.
				if (firstClickTime == 0) {
					startPointX = wmParams.x;
					startPointY = wmParams.y;
					firstClickTime = System.currentTimeMillis();
				} else if (secondClickTime == 0) {
					// These locals shadow the fields and measure how far the window moved between
					// the two taps, not the finger; a drag between taps cancels the double click.
					int disX = wmParams.x - startPointX, disY = wmParams.y
							- startPointY;
					double distance = Math.sqrt(disX * disX + disY * disY);
					secondClickTime = System.currentTimeMillis();
					// two taps within 900 ms at nearly the same position
					if (secondClickTime - firstClickTime < 900 && distance < 20)
						hasDoubleClicked = true;
					firstClickTime = 0;
					secondClickTime = 0;
				}
				// There is no break here, so every ACTION_DOWN also runs the ACTION_POINTER_DOWN
				// step: the finger spacing is measured and the mode may switch to ZOOM.
				updateViewPosition(wmParams.x, wmParams.y);
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > scaleBase) {
					action_mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				isPlayerSeekBarTracking = false;
				isGestureScrolling = false;
				action_mode = NONE;
				if (hasDoubleClicked) {
					if (playerState == 1) {
						pauseSmallVideo();
					} else
						startSmallVideo();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (action_mode == DRAG) {
					updateViewPosition((int) (endX - disX),
							(int) (endY - disY));
				} else {
					newDist = spacing(event);
					if (Math.abs(newDist - oldDist) > 10) {
						// Only every third qualifying move rescales, by 1.07 or 0.93. oldDist is
						// not updated, so once the spacing differs by more than 10 the window
						// keeps scaling on every third move.
						if ((flag++) % 3 == 0) {
							if ((newDist - oldDist) > 10) {
								float scale = 1.07f;
								rescaleVideoView(scale);
							} else if ((oldDist - newDist) > 10) {
								float scale = 0.93f;
								rescaleVideoView(scale);
							}
						}
					}
				}
				break;
			}
			// Returning false for smallLogo leaves the event unconsumed, so its own handling still
			// runs and small_click_listener can receive the click; every other view consumes the
			// event.
			if (smallLogo != v)
				return true;
			return false;
		}

	};

	PopupWindowCreateLib mSutitleChoiceDialogCreateLib = null;
	View.OnClickListener small_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (smallLogo == v) {
				restoreWindow();
				// In state 1 the restored window resumes native playback and danmaku; otherwise
				// both are paused and the controller is shown.
				if (playerState == 1) {
					if (small_video_window_contraller != null)
						small_video_window_contraller.setVisibility(View.GONE);
					if (smallPlay != null)
						smallPlay
								.setBackgroundResource(R.drawable.videoplayer_control_pause);
					nativePlay();
					danmakuResume();
				} else {
					if (small_video_window_contraller != null) {
						if (playerState == 1)
							switchPlayState();
						small_video_window_contraller.setVisibility(View.VISIBLE);
					}
					if (smallPlay != null)
						smallPlay
								.setBackgroundResource(R.drawable.videoplayer_control_play);
					nativePause();
					danmakuPause();
				}
			} else {
				switch (v.getId()) {
				case R.id.ivLockIcon:
					lockPanel();
					if (Global.screenTips)
						showToast(getResources().getString(
								R.string.lock_screen));
					break;
				case R.id.ivLockedIcon:
					if (Global.screen_ratation)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					if (Global.screenTips)
						showToast(getResources().getString(
								R.string.unlock_screen));
					unlockPanel();
					break;
				case R.id.bottom_play:
					if (playerState == 1)
						pauseSmallVideo();
					else
						startSmallVideo();
					break;
				case R.id.small_video_view_contraller:
					startSmallVideo();
					break;
				case R.id.mobo_logo:
					nativePause();
					danmakuPause();
					minimizeWindow();
					break;
				case R.id.mobo_open: {
					// The current play state is saved before the activity is brought to the front.
					lastState = playerState;
					Intent i = new Intent(CMPlayer.this, CMPlayer.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					i.setAction(Intent.ACTION_MAIN);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					getApplicationContext().startActivity(i);

				}
					break;
				case R.id.smaller:
					rescaleVideoView(0.77f);
					break;
				case R.id.bigger:
					rescaleVideoView(1.3f);
					break;
				case R.id.switch_subtitle:
					if (currentItem != null) {
						mSutitleChoiceDialogCreateLib = new PopupWindowCreateLib(
								CMPlayer.this,
								currentItem.initSubtitleList(),
								currentItem.initSubtitleStateMap());
						mSutitleChoiceDialogCreateLib.showDialog(
								switch_subtitle,
								mOnPopwindowSelectedListener);
					}
					break;
				case R.id.player_playlist_img:
					onPlayListButtonClicked();
					break;
				case R.id.play_mode:

					showPlayModePopupWindow();

					break;
				// Closing releases subtitles, broadcasts a -1 result with REQ_CODE_PLAYER, closes
				// native playback and removes the floating view. Clearing the static
				// mWindowManager makes a second close do nothing.
				case R.id.close:
					if (mWindowManager != null && smallVideoView != null) {
						if (mSubtitle != null) {
							mSubtitle.closeAllSubtitle();
							mSubtitle = null;
						}
						Intent intent = setPlayerResult(false);
						intent.setAction("PLAY_NEXT_ACTION");
						intent.putExtra("result", -1);
						intent.putExtra("requestCode", REQ_CODE_PLAYER);
						sendBroadcast(intent);
						nativeClose();
						try {
							// A failure to remove the view is ignored so the rest of the teardown
							// still runs.
							mWindowManager.removeView(smallVideoView);
						} catch (Exception e) {
						}
						mWindowManager = null;
						smallVideoView = null;
						finish();
						showingVideoWindow = false;
					}
					break;

				}
			}

		}

	};

	SeekBar.OnSeekBarChangeListener smallSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek bar is a percentage of the duration, multiplied in long before dividing,
			// e.g. 200000 * 25 / 100 = 50000.
			long current = nativeGetDurationTime() * seekBar.getProgress()
					/ 100L;
			playerSeek(current);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			bottomBarTime = 0;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	int lastState = 0;

	int times = 0;
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each message counts one tick since the last touch; on the third tick the panels are
			// hidden and the count restarts.
			times++;
			Global.getRealSize(CMPlayer.this);
			int w = Global.realScreenWidth;
			int h = Global.realScreenHeight;
			switch (msg.what) {
			case 0:
				if (mSurfaceView != null) {
					if (mSurfaceView.getWidth() > w)
						rescaleVideoView(1f);
				}
				// hide the panels after three ticks without touch
				if (toolsBar != null && toolsBar.getVisibility() == View.VISIBLE) {
					if (times >= 3) {
						toolsBar.setVisibility(View.GONE);
						bottomBar.setVisibility(View.GONE);
						times = 0;
					}
				}
				break;
			}
		}
	};

	BroadcastReceiver networkListener = new BroadcastReceiver() {
		// Starting at -1 makes the first broadcast with an active network count as a change.
		int lastNetworkState = -1;

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			NetworkInfo mobileNetInfo = manager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = manager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (info != null) {
				if (manager.getBackgroundDataSetting()) {
					int type = info.getType();
					// The dialog and pause only happen when the active network type differs from
					// the last one seen; the type is stored even when no dialog is shown.
					if (lastNetworkState != type) {
						// switched to mobile data without wifi
						if ((wifiNetInfo == null || !wifiNetInfo.isAvailable())
								&& mobileNetInfo != null
								&& mobileNetInfo.isAvailable()) {
							showDialogs(2);
							if (playerState == 1) {
								if (showingVideoWindow)
									pauseSmallVideo();
								else
									switchPlayState();
							}
						}
					}
					lastNetworkState = type;
				}
			}

		}
	};

	final int dialog_msg_no_wifi;
	final int dialog_msg_network_changed;
	final int dialog_msg_change_subtitle;

	View.OnClickListener mOnClickListener;
	ArrayList<OpenSubtitleData> subtitleList;
	OpenSubtitleListener openSubtitleListener;

	DialogInterface.OnClickListener onClickListener;
	boolean isHomeKeyPressed;

	PopupWindow morePopupWindow;

	int speedIndex;
	String[] speeds;
	PlaySpeedDialogCreateLib.OnSpeedItemChangedListener mOnSpeedItemChangedListener;

	Dialog subtitleDialog;

	boolean isOutDismiss;
	Dialog barrageDialog;
	private boolean isloadedDanmaku;
	boolean isOpenBarrage;

	Dialog feedbackDialog;
	String feedback_content;
	Dialog audioChannelDialog;
	SimpleNetAsyncTask.SimpleNetListener simpleNetListener;

	public RangeSeekBar.RangeSeekBarListener mRangeSeekBarListener;

	CutListener mCutListener;

	boolean isCut;
	boolean isCutSeek, isCutPlay, isCutReDraw;
	PopupWindowCreateLib playModePopupWindow;

	public int play_recyle_mode;
	public int recyle_partly_start_time;
	public int recyle_partly_end_time;

	DialogClickListener mDialogClickListener;
	protected QuickSeekView.ProgressChangedListener mProgressChangedListener;
	PopupWindow subAdjustPopupWindow;

}
