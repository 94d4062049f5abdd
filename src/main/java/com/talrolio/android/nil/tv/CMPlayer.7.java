package com.talrolio.android.nil.tv;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.recommend.lib.MoboShareTo;
import com.talrolio.android.view.QuickSeekView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CMPlayer extends BaseActivity {
	private static String filename = "";

	public static int REQ_CODE_PLAYER = 9751;

	// 窗口管理
	public static WindowManager mWindowManager = null;

	public static Bitmap musicBitmap = null;
	ImageView player_quick_seek_visible;
	ImageView player_quick_seek_invisible;
	// 播放视频 的 view
	NativeSurfaceView mSurfaceView;
	View topBg;
	View topValue;
	View bottomBg;
	View bottomValue;
	TextView topTitle;
	TextView bottomTitle;
	Timer mTimer;
	ImageButton btnSeek;
	ImageButton btnSeekBack;
	boolean isSeekImageVisible;
	QuickSeekView player_seek_image;
	int h, w;
	// Android SDK version
	int mSdkVersion = 0;
	private long mStartTime = 0;

	private TextView tvSubtitle;
	private ImageView musicLogo = null;

	private int videoWidth, videoHeight;

	private int seekIngTime = 0;
	private int seekingPanelTime;
	LinearLayout llVolumeAndLight = null;
	int playerState = 2;

	int displayMode = 0;

	ImageView switch_subtitle;// Subtitle switch view
	boolean mShownPlayContollerPanel = true;// Whether to display the main
											// control panel
	boolean isCutFirst = true;// Clipped layout
	String fileName = "";
	String playParams = "";// Parameters passed when playing
	private FrameLayout flVideoView;
	private RelativeLayout flVoice;
	private FrameLayout flLight;
	private LinearLayout llLoadingPanel;
	private Thread mOpenWaitingThread;

	// Screen lock.
	ImageView unlock = null;
	String screenLockSetting = "";

	ImageView imageSubtitle;

	// progress bar
	SeekBar playerSeekBar;
	ImageButton small_decrease, small_increase;
	FrameLayout smallVideoViewLayout = null;
	ImageView smallVideoMusic = null;

	FrameLayout.LayoutParams batteryParams = null;
	ImageView batteryBg, batteryValue;

	TextView batterInfo = null;
	MediaLibrary.MediaItem currentItem = null;

	int currentTime = 0;
	private BatteryInfo mBatteryInfo;
	ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<MediaLibrary.MediaItem>();
	int playingIndex = 0;

	PopupWindow subAdjustPopupWindow;
	int volumeShowTime = 0;
	int lightShowTime = 0;

	public boolean needResumeToStart = false;

	TelephonyManager mTelephonyManager = null;

	boolean isStreaming = false;
	LinearLayout subtitleCalibratLayout = null;// Subtitle calibration layout

	private SubtitleLib mSubtitle;

	public int subtitleDelay = 0;

	
	private boolean mLockScreen = false;
	private int mLockTipsHideTime = 0;
	int lastState = 0;

	/***
	 * Play the item at the given index of the play list
	 * 
	 * @param idx
	 */
	public void playIndexOf(int idx) {
		playingIndex = idx;
		// The old file's subtitles are closed before switching, so they are never read against the
		// new file.
		if (mSubtitle != null) {
			mSubtitle.closeAllSubtitle();
			mSubtitle = null;
		}

		if (playList != null && playingIndex < playList.size()) {
			// Save the play position of the current file
			long ptime = nativeGetCurrTime();
			long dtime = nativeGetDurationTime();
			savePlayTime(fileName, ptime, dtime);

			if (audioChannelDialog != null) {
				audioChannelDialog = null;
			}

			// start init varaiable
			speedIndex = 5;
			mStartTime = 0;
			fileName = playList.get(idx).filefullpath;
			Setting.saveSetting(this, "current_playpath", fileName);
			// The name shown is the part after the last '/'. With no '/', the whole path is shown.
			filename = fileName.substring(fileName.lastIndexOf("/") + 1) + "";

			tvFileName.setText(filename);

			// Determine whether there is no playback record before
			MediaLibrary.mediaPlayTimeMap = MediaLibrary.readMediaTimeMap(this);
			if (MediaLibrary.mediaPlayTimeMap != null
					&& MediaLibrary.mediaPlayTimeMap.containsKey(fileName)) {
				// Resume only when more than 10 s would remain. Total 600000 with start 595000
				// leaves 5000, so playback starts at 0.
				if (MediaLibrary.mediaPlayTimeMap.get(fileName).totalTime
						- MediaLibrary.mediaPlayTimeMap.get(fileName).startTime > 10 * 1000) {
					mStartTime = MediaLibrary.mediaPlayTimeMap.get(fileName).startTime;
				}
			}

			if (MediaLibrary.mediaHashMap != null) {
				currentItem = MediaLibrary.mediaHashMap.get(fileName);
			}

			playerState = 1;
			switchPlayState();
			nativeClose();
			
			
			// Operation to make the selected audio + subtitle align
			if (currentItem != null) {
				int subSelect = currentItem.subtitleSelectedIndex;
				// A stored subtitle index past the end of the list falls back to 0.
				if (currentItem.subtitleSelectedIndex >= currentItem.subtitleList
						.size()) {
					subSelect = 0;
				}

				// playParams is three newline-separated fields in this order: sound track index,
				// subtitle index, hasSubTitle.
				playParams = currentItem.soundTrackSelectedIndex + "\n"
						+ subSelect + "\n" + currentItem.hasSubTitle;
			} else {
				playParams = "";
			}

			//Remove the view
			if (mWindowManager != null) {
				// The surface is detached from whichever container endOpen put it in. A non-null
				// mWindowManager means the small video layout holds it.
				smallVideoViewLayout.removeView(mSurfaceView);
			} else if(mSurfaceView!=null){
				flVideoView.removeView(mSurfaceView);
			}

			// refresh progress
			if (mTimer != null) {
				// The progress timer is stopped before the next file opens, so no tick runs
				// against the old file. endOpen starts a new one.
				mTimer.cancel();
				mTimer = null;
			}

			// The partial range markers are cleared so they do not carry over to the new file.
			recyle_partly_start_time = 0;
			recyle_partly_end_time = 0;

			// open and play
			mOpenWaitingThread = new Thread(startPlayRunnable);
			// Opening runs on a separate thread. The UI setup for the new file happens in endOpen.
			mOpenWaitingThread.start();

		} else {
			stopPlay();
		}
	}

	/***
	 * Save the play time
	 * 
	 * @param currentPath
	 * @param startTime
	 * @param duration
	 */
	public void savePlayTime(String currentPath, Long startTime, Long duration) {
		MediaLibrary.TimeItem titem = new MediaLibrary.TimeItem();
		titem.startTime = startTime;
		titem.totalTime = duration;
		// In less than ten seconds, currently less than the start of 5 seconds,
		// the next start of play again from the beginning, the > 10s, currently
		// less than 5 seconds or the end of the next start.
		if ((titem.startTime + 5 * 1000 > 10 * 1000
				&& titem.startTime + 5 * 1000 >= titem.totalTime)
				|| (titem.startTime + 5 * 1000 <= 10 * 1000 && titem.startTime >= titem.totalTime)) {
			// The stored position is reset to 0 so the next start plays from the beginning. For
			// files longer than 10 s this happens when the position is within 5 s of the end:
			// duration 60000 and start 56000 gives 61000 >= 60000, so it resets. For files of 10 s
			// or less it happens only once the position has reached the end: duration 8000 and
			// start 3000 is kept, start 8000 resets.
			titem.startTime = 0;
		}
		String lastPlayPath = currentPath;
		MediaLibrary.mediaPlayTimeMap = MediaLibrary.readMediaTimeMap(this);
		if (MediaLibrary.mediaPlayTimeMap == null) {
			MediaLibrary.mediaPlayTimeMap = new HashMap<String, MediaLibrary.TimeItem>();
		}

		// The entry is stored under the path both with and without a leading "/mnt", so
		// "/mnt/sdcard/a.mp4" and "/sdcard/a.mp4" find the same record whichever form is used
		// later.
		String otherPath;
		if (lastPlayPath.startsWith("/mnt")) {
			otherPath = lastPlayPath.replaceFirst("/mnt", "");
		} else {
			otherPath = "/mnt" + lastPlayPath;
		}

		MediaLibrary.mediaPlayTimeMap.put(lastPlayPath, titem);
		MediaLibrary.mediaPlayTimeMap.put(otherPath, titem);
		MediaLibrary.seliMediaTimeList(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A result from sharing only clears the resume flag and does nothing else.
		if (requestCode == MoboShareTo.result_code_share_to) {
			needResumeToStart = false;
		} else {
			if (requestCode == REQ_CODE_PLAYER && data != null) {
				// Resume playing if it was playing before
				if (lastState == 1 && playerState != 1) {
					playerState = 0;
					switchPlayState();
				}

				// add the latest subtitle
				String path = data.getStringExtra("subtitlePath");
				// The returned subtitle path is added and then made current.
				addSubtitle(path, null);
				exchangeSubtitle();
			}
		}
	}

	/***
	 * Modify the battery
	 * 
	 * @param max
	 * @param value
	 */
	public void changeBattery(int max, int value) {
		if (batteryBg == null || batteryValue == null)
			return;
		Log.v("tag", "cmplayer:changeBattery" + max + ":" + value);
		// A zero max is treated as 100, which keeps the division below defined.
		if (max == 0) {
			max = 100;
		}
		// 100 x 100 is used when the background has no drawable to take an intrinsic size from.
		int maxw = 100, maxh = 100;
		if (batteryBg.getDrawable() != null) {
			maxw = batteryBg.getDrawable().getIntrinsicWidth();
			maxh = batteryBg.getDrawable().getIntrinsicHeight();
		}
		batteryBg.setLayoutParams(new FrameLayout.LayoutParams(maxw, maxh));
		int h;
		// The fill width is the charge fraction of the background width. For example, value 45,
		// max 100 and maxw 40 give 18 px. This local h hides the field h.
		h = (int) ((float) value / max * maxw);
		batteryParams = new FrameLayout.LayoutParams(h, maxh);

		batteryValue.setLayoutParams(batteryParams);
		batterInfo.setText(value + "%");
	}

	private void progressOnLock(boolean needShow) {
		if ("display_nothing".equals(screenLockSetting)) {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);

			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);

			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
		} else if ("display_progress".equals(screenLockSetting)) {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);

			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);

			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
		} else {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);

			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);

			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
		}

		if (!needShow) {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);

			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);

			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);

			// Hide the unlock button once the screen is no longer locked
			if (!mLockScreen && unlock != null && unlock.isShown()) {
				unlock.setVisibility(View.GONE);
			}
		} else {
			// After locking the screen, hide the control bar
			if (mLockScreen && mShownPlayContollerPanel) {
				switchPlayContollerPanel();
			}
			
			int widTop = topBg.getWidth();
			int widBottom = bottomBg.getWidth();
			long ptime = nativeGetCurrTime();
			long dtime = nativeGetDurationTime();

			topTitle.setText(getResources().getString(R.string.battery_lock)
					+ mBatteryInfo.getCurrentBattery() + "%");
			bottomTitle.setText(getResources().getString(
					R.string.progress_lock)
					+ playtime2Display(ptime));

			// A zero duration is skipped to avoid division by zero. With widBottom 300, ptime
			// 60000 and dtime 240000, the bar is 75 px wide. ptime is long, so the product is
			// computed in long.
			if (dtime != 0) {
				bottomValue.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) (widBottom * ptime / dtime), bottomBg.getHeight()));
			}
			// A zero battery scale is skipped to avoid division by zero.
			if (mBatteryInfo.getBatteryScale() != 0) {
				topValue.setLayoutParams(new RelativeLayout.LayoutParams(
						widTop * mBatteryInfo.getCurrentBattery()
								/ mBatteryInfo.getBatteryScale(), topBg
								.getHeight()));
			}
		}
	}

	boolean isCutReDraw;

	@Override
	public void onConfigurationChanged(Configuration arg0) {
		super.onConfigurationChanged(arg0);
		Log.e("Mobo_Text", "onConfigurationChanged()");
		// Before the first position can not be calculated!
		if (playerState != 2) {
			// Clearing w and h makes the next scale pass measure again for the new orientation.
			w = 0;
			h = 0;

			// Open popups are dismissed and dropped because their position was computed for the
			// old orientation.
			if (morePopupWindow != null && morePopupWindow.isShowing()) {
				morePopupWindow.dismiss();
				morePopupWindow = null;
			}

			if (subAdjustPopupWindow != null && subAdjustPopupWindow.isShowing()) {
				subAdjustPopupWindow.dismiss();
				subAdjustPopupWindow = null;
			}

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				btnSeek.setVisibility(View.VISIBLE);
				btnSeekBack.setVisibility(View.VISIBLE);
				changeScale();

				if (isSeekImageVisible
						&& !MediaLibrary.checkIsMusic(fileName)
						&& !isStreaming) {

					exchangeQuickSeek(true);
				} else {
					if (!player_quick_seek_visible.isShown()
							&& !MediaLibrary.checkIsMusic(fileName)
							&& !isStreaming) {
						player_quick_seek_visible.setVisibility(View.VISIBLE);
					}
				}

			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				btnSeek.setVisibility(View.GONE);
				btnSeekBack.setVisibility(View.GONE);
				changeScale();

				if (player_seek_image.isShown()) {
					exchangeQuickSeek(false);
				}

				if (player_quick_seek_visible.isShown()) {
					player_quick_seek_visible.setVisibility(View.GONE);
				}
			}

			// Relayout the cut mode bottom bar depending on the system UI visibility
			if (mSdkVersion >= 11) {
				isCutReDraw = true;
				if (getWindow().getDecorView().getSystemUiVisibility() != 0
						&& getWindow().getDecorView().getSystemUiVisibility() != 1792) {
					if (!isCutFirst) {
						setVideoCutBottomLayoutFull();
					}

				} else {
					if (!isCutFirst) {
						setVideoCutBottomLayout();
					}
				}

			}
		}
	}

	private void endOpen() {

		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(new PhoneCommingListener(),
				PhoneStateListener.LISTEN_CALL_STATE);

		llLoadingPanel.setVisibility(View.GONE);
		tvSubtitle.setVisibility(View.VISIBLE);
		imageSubtitle.setVisibility(View.VISIBLE);

		tvSubtitle.setText("");

		// Check subtitle
		if (currentItem != null && currentItem.subtitleList != null
				&& currentItem.subtitleList.size() > 0) {
			currentItem.checkOutSubtitle();
		}

		// Subtitle switch
		if (currentItem != null && currentItem.subtitleList != null
				&& currentItem.subtitleList.size() > 0) {
			switch_subtitle.setVisibility(View.VISIBLE);
		} else {
			switch_subtitle.setVisibility(View.GONE);
		}

		// View subtitle and select
		if (currentItem != null) {

			// Select the default subtitle automatically.
			if (currentItem.subtitleList != null
					&& currentItem.subtitleList.size() > 0
					&& !currentItem.checkSubtitleHasSelect()) {
				// With no subtitle chosen yet, one is picked from the device's default language
				// and country.
				currentItem.initSubtitleSelect(
						Locale.getDefault().getLanguage(), Locale.getDefault()
								.getCountry());
			}

			exchangeSubtitle();
		}

		mSurfaceView = new NativeSurfaceView(this);
		mSurfaceView.holder.setFixedSize(videoWidth, videoHeight);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth,
				videoHeight, Gravity.CENTER);
		mSurfaceView.setLayoutParams(lp);

		if (mWindowManager != null) {
			// Index 0 puts the surface beneath the other children, so overlays stay on top.
			smallVideoViewLayout.addView(mSurfaceView, 0);

			rescaleVideoView(1.0f);

			if (MediaLibrary.checkIsMusic(fileName)) {
				small_decrease.setVisibility(View.GONE);
				small_increase.setVisibility(View.GONE);
				smallVideoMusic.setImageBitmap(musicBitmap);
				smallVideoMusic.setVisibility(View.VISIBLE);
			} else {
				small_decrease.setVisibility(View.VISIBLE);
				small_increase.setVisibility(View.VISIBLE);
				smallVideoMusic.setVisibility(View.GONE);
			}
		} else {
			flVideoView.addView(mSurfaceView, 0);

			if (MainActivity.full_screen_play) {
				displayMode = 0;
				changeScale();
			} else {
				changeScale();
			}
		}

		if (MediaLibrary.checkIsMusic(fileName)) {
			Bitmap bmp = Global.createAlbumArt(currentItem.filefullpath);
			musicLogo.setVisibility(View.VISIBLE);
			musicLogo.setBackgroundResource(0);
			musicLogo.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			if (bmp != null) {
				musicLogo.setImageBitmap(bmp);
				musicLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				musicLogo.setImageResource(R.drawable.player_music_bg);
			}
		} else {
			musicLogo.setVisibility(View.GONE);
		}

		// Audio, network streams and portrait use the plain progress bar instead of the quick seek bar
		if (player_seek_image != null) {
			if (isStreaming || MediaLibrary.checkIsMusic(fileName)
					|| getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				player_quick_seek_invisible.setVisibility(View.GONE);
				player_quick_seek_visible.setVisibility(View.GONE);

				playerSeekBar.setVisibility(View.VISIBLE);
				player_seek_image.setVisibility(View.GONE);
			} else {

				if (player_seek_image.isShown()) {
					player_seek_image.setVisibility(View.INVISIBLE);
					player_seek_image.reSet();
					player_seek_image.setVisibility(View.VISIBLE);
				} else {
					player_seek_image.reSet();

					if (!player_quick_seek_visible.isShown()) {
						player_quick_seek_visible.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// Playback state is switched before the resume seek is issued. There is a short pause
		// before seeking to mStartTime.
		switchPlayState();

		if (mStartTime > 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			playerSeek(mStartTime);
		}

		// Time schedule
		mTimer = new Timer();
		// The first tick runs at once, then every 1000 ms. TimerTask runs off the UI thread, so
		// TimerMethod posts the work to it.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 0, 1000);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e("CMPlayer", "onStart()");
	}

	private void procTitle(long ptime) {
		// Subtitles are looked up at play time minus the delay. At 10000 ms with a delay of 500,
		// the 9500 ms subtitle is shown, so a positive delay makes subtitles appear later.
		long currTime = ptime - subtitleDelay;
		String text = "";
		if (mSubtitle != null) {
			text = mSubtitle.getTextSubtitle((int) currTime);
			if (mSubtitle.subtitleType == 1) {
				Bitmap bitmap = mSubtitle.getImageSubtitle((int) currTime);

				subtitleCalibratLayout.setVisibility(View.VISIBLE);

				if (bitmap != null) {
					imageSubtitle.setImageBitmap(bitmap);
				} else {
					imageSubtitle.setImageBitmap(null);
				}
			}
		}

		// When the text differs from the last one shown, the subtitle view is rewritten. A null
		// text clears it.
		if (lastSubtitleText != text) {
			subtitleCalibratLayout.setVisibility(View.VISIBLE);

			lastSubtitleText = text;
			if (text != null) {
				if (text.contains(">") && text.contains("<")) {
					// Text holding both '<' and '>' is rendered as HTML, and newlines become <br/>
					// so line breaks survive the HTML rendering.
					tvSubtitle.setText("\n"
							+ Html.fromHtml(lastSubtitleText
									.replace("\n", "<br/>")));
				} else {
					tvSubtitle.setText("\n" + lastSubtitleText);
				}
			} else {
				tvSubtitle.setText("");
			}
		}
	}

	private String lastSubtitleText;

	private void TimerMethod() {
		runOnUiThread(Timer_Tick);
	}

	/***
	 * Playing time style
	 */
	public static String playtime2Display(long utime) {
		String tmp = "00:00";

		// Exactly 0 returns early. Values under 1000 also format as "00:00".
		if (utime == 0) {
			return tmp;
		}

		// Milliseconds are truncated to whole seconds. 3725000 gives "01:02:05" and 125000 gives
		// "02:05". The hour field is shown only when it is non-zero.
		int seconds = (int) (utime / 1000);
		int hours = seconds / 3600;
		int min = (seconds % 3600) / 60;
		int sec = seconds % 60;

		if (hours != 0) {
			// over 1小时
			tmp = String.format("%02d:%02d:%02d", hours, min, sec);
		} else {
			tmp = String.format("%02d:%02d", min, sec);
		}

		return tmp;
	}

	private void procPanelHide() {
		// Each counter counts down once per call. A value of 0 triggers the hide. A negative
		// lock-tips value means no hide is pending, so it is left alone.
		if (mLockTipsHideTime == 0) {
			hideLockTips();
		} else if (mLockTipsHideTime > 0) {
			mLockTipsHideTime--;
		}

		// The light and volume counters keep decreasing below zero while hidden. The <= 0 test
		// still holds when the panel is shown again without resetting its counter.
		if (lightShowTime <= 0 && flLight.getVisibility() == View.VISIBLE) {
			llVolumeAndLight.setVisibility(View.GONE);
			flLight.setVisibility(View.GONE);
		} else {
			lightShowTime--;
		}

		if (volumeShowTime <= 0 && flVoice.getVisibility() == View.VISIBLE) {
			llVolumeAndLight.setVisibility(View.GONE);
			flVoice.setVisibility(View.GONE);
		} else {
			volumeShowTime--;
		}

		// When the seek display time runs out, seekIngTime is reset and the file name and message
		// lines are shown again.
		if (seekingPanelTime <= 0) {
			seekIngTime = 0;

			tvFileName.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.VISIBLE);
		} else {
			seekingPanelTime--;
		}
	}

	ArrayList<OpenSubtitleData> subtitleList;

	PopupWindow morePopupWindow;
	int speedIndex;
	Dialog audioChannelDialog;
	MarqueeText tvFileName;
	TextView tvMessage;
	public int recyle_partly_start_time, recyle_partly_end_time;

}
