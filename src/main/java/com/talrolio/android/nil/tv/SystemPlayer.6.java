package com.talrolio.android.nil.tv;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.talrolio.android.nil.net.MoboNetUtil;
import com.talrolio.android.nil.net.bean.MediaInfoBean;
import com.talrolio.android.nil.tv.adapter.PlayerListAdapter;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.DownloadData;
import com.talrolio.android.nil.tv.lib.DownloadService;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.view.QuickSeekView;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen player built on android.media.MediaPlayer. Per-file settings are kept under
 * "<path>:<name>" keys such as ":vol", ":lig" and ":proportion".
 */
public class SystemPlayer extends BaseActivity implements OnPreparedListener, SurfaceHolder.Callback, OnVideoSizeChangedListener {

	/**
	 * Static, so it is shared across instances and replaced with a new MediaPlayer on every
	 * onCreate.
	 */
	public static MediaPlayer mSysMp = null;
	private static String filename = "";
	FrameLayout videoLayout = null;;
	private ImageView musicLogo = null;
	ImageButton btnPlay = null;
	ImageButton btnSeek = null;
	ImageButton btnSeekBack = null;
	private TextView tvSeekingTime = null;
	private Button btnSeekingOk = null;
	private Button btnSeekingCancel = null;
	ImageButton btnFullScreen = null;
	private TextView tvCurrTime = null;
	private TextView tvDtime = null;
	private TextView tvInfo = null;
	private TextView tvFps = null;
	ImageButton btnInfo = null;
	private FrameLayout flMain = null;
	private LinearLayout llMid = null;;
	private TextView tvMidCurrentTime = null;;
	private TextView tvSubtitle = null;
	ImageView imageSubtitle = null;
	TextView tvMessage = null;
	MarqueeText tvFileName;
	boolean isPlayerSeekBarTracking = false;
	int playerState = 2;
	LinearLayout mPlayContollerPanel = null;
	SeekBar playerSeekBar = null;
	Timer mTimer = null;
	private long mStartTime = 0;
	private BatteryInfo mBatteryInfo;;
	private SubtitleLib mSubtitle = null;
	// view layout showed for video and detail info;
	LinearLayout mTopMessagePanel = null;
	View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = null;
	int mSdkVersion = 0;
	int interval = -1;
	int lastInterval = -1;
	
	boolean mShownPlayContollerPanel = true;
	GestureDetector mGestureDetector = null;;
	int displayMode = 0;
	int displayCustomScaleWidth = 0;
	int displayCustomScaleHeight = 0;
	LinearLayout playerLayout = null;;
	float currentLight = 0;
	float currenVolume = 0;
	AudioManager audioManager;
	int volume = 0;
	LinearLayout llVolumeAndLight = null;;
	private RelativeLayout flVoice = null;
	private RelativeLayout flLockPanel;
	private FrameLayout flLight = null;
	private ImageView iviewLight = null;
	private ImageView iviewHeavy = null;
	private TextView tvVolume = null;
	private TextView tvLight = null;
	private int seekIngTime = 0;
	ImageView lockedScreen = null;
	ImageView unLockScreen = null;
	ImageView unlock = null;
	String screenLockSetting = "";
	WindowManager.LayoutParams lp = null;
	private FrameLayout seek_layout = null;
	TextView scale_tip = null;
	LinearLayout searchSubtitleLocal = null;
	LinearLayout searchSubtitleOnline = null;
	LinearLayout switchSubtitle = null;
	ImageView play_mode = null;
	ImageView switch_audio_track = null;
	ImageView switch_subtitle = null;
	TextView topTitle = null;
	TextView bottomTitle = null;
	ImageView player_playlist_img = null;
	View topBg, topValue, bottomBg, bottomValue = null;
	LinearLayout llSlideBarLeft = null;
	FrameLayout llSlideBarRight = null;
	LinearLayout llSlide = null;
	TextView tv_path;
	TextView tv_info;
	TextView tv_play_next;
	LinearLayout bottom_layout;
	ImageView player_back = null;
	private String mCurrentPath;
	String fileName = "";
	MediaLibrary.MediaItem currentItem = null;
	boolean fromPlaylist = false;
	OrientationEventListener mOrientationEventListener = null;
	int angulation = 0;
	boolean hasChecked = false;
	boolean needMiniVideoWindow = true;
	PhoneScreenReceiver mPhoneScreenReceiver = null;
	TelephonyManager mTelephonyManager = null;
	LinearLayout downloadLayout = null;
	ImageView downloadImage = null;
	ImageView screenShot = null;
	boolean isStreaming = false;
	/**
	 * The subtitle delay in ms. It is shown divided by 1000 as seconds.
	 */
	long subtitleLoadDely = 0L;
	ImageButton btnOption = null;
	ImageView batteryBg = null;
	ImageView batteryValue = null;
	ImageView batteryCharging = null;
	TextView batterInfo = null;
	LinearLayout batteryInfoLayout = null;
	Button subtitlePrev = null;
	Button subtitleAfter = null;
	TextView subtitleCalibration = null;
	LinearLayout subtitleCalibratLayout = null;
	HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;
	Button localSubtitleBut = null;
	Button onLineSubtitleBut = null;
	Button switchSubtitleBut = null;
	ListView player_playlist = null;
	ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<MediaLibrary.MediaItem>();
	// PlayList info;
	int playingIndex = 0;
	PlayerListAdapter playerListAdapter;
	RelativeLayout player_playlist_layout;
	RelativeLayout player_playlist1;
	SharedPreferences sp = null;
	SharedPreferences.Editor edit = null;
	int bottomBarTime = 0;
	int widthSpec = 0;
	int heightSpec = 0;
	boolean isFirst = true;
	boolean isCutFirst = true;
	boolean isVisible = true;
	private boolean mLockScreen = false;
	private int mLockTipsHideTime = 0;
	View.OnClickListener mOnClickListener;
	boolean isCutReDraw;
	ImageButton player_video_cut_btn;
	ImageView player_quick_seek_invisible;
	ImageView player_quick_seek_visible;
	ImageView player_center_image;
	QuickSeekView player_seek_image;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Only one player activity is kept in Global.mSystemPlayer. An existing one is released
		// and the UI thread then blocks for 300 ms before this one registers itself. An interrupt
		// during the wait is only printed, and setup goes on.
		if (Global.mSystemPlayer != null) {
			Global.mSystemPlayer.release();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		sp = PreferenceManager.getDefaultSharedPreferences(SystemPlayer.this);
		edit = sp.edit();
		long time1 = System.currentTimeMillis();
		Log.e("SystemPlayer", "onCreate() start......");
		Global.mSystemPlayer = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// here,register the home key pressed broadcast;
		mHomeKeyBroadCastReceiver = new HomeKeyBroadCastReceiver();
		// ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast used to notice the home key.
		registerReceiver(mHomeKeyBroadCastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// we use this receiver to calculate screen status
		mPhoneScreenReceiver = new PhoneScreenReceiver();
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mPhoneScreenReceiver, screenFilter);
		mTelephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		mTelephonyManager.listen(new PhoneCommingListener(), PhoneStateListener.LISTEN_CALL_STATE);
		setIsVerticleDefault();
		/**
		 * 根据重力传感器自动旋转屏幕
		 **/
		mOrientationEventListener = new OrientationEventListener(SystemPlayer.this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				angulation = orientation;
				if (!hasChecked) {
					hasChecked = true;
				}
				// Rotation follows the sensor only while Global.screen_ratation is false and the
				// screen is not locked. changeOrientation runs only when the computed interval
				// differs from the last one, so repeated events within one interval do nothing.
				if (!Global.screen_ratation) {
					if (!mLockScreen) {
						initInterval();
						if (lastInterval != interval) {
							lastInterval = interval;
							changeOrientation();
						}
					}
				}
			}
		};
		mOrientationEventListener.enable();
		if (mSdkVersion >= 11) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		screenLockSetting = Setting.getByKey("setting_key_screen_lock", "display_progress").toString();
		// With automatic rotation off, landscape is forced and the orientation is applied once
		// now, without waiting for the first sensor event.
		if (Global.screen_ratation == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			initInterval();
			changeOrientation();
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		mSysMp = new MediaPlayer();
		fromPlaylist = getIntent().getBooleanExtra("EXT_PLAY_LIST", false);
		fileName = getIntent().getStringExtra("EXT_FILE_PATH");

		// A missing EXT_FILE_PATH ends the activity here, before any view is set up.
		// needMiniVideoWindow is cleared before finish(), as on every other explicit exit in this
		// method.
		if (fileName == null) {
			needMiniVideoWindow = false;
			finish();
			return;
		}
		
		// The cached library map is tried first. currentItem may still be null after both lookups,
		// and every later use checks for that.
		if (MediaLibrary.mediaHashMap != null) {
			currentItem = MediaLibrary.mediaHashMap.get(fileName);
		}
		if (currentItem == null) {
			currentItem = MediaLibrary.getAllInfoToItem(fileName);
		}
		// report the opened media file;
		MediaInfoBean bean = new MediaInfoBean();
		bean.user_id = MoboNetUtil.getUUID(this);
		if(currentItem != null){
			bean.file_hash = currentItem.hashValue;
			bean.file_name = currentItem.fileName;
			// The extension is taken after the last '.', so "/sdcard/a.b/movie.mkv" gives "mkv". A
			// path with no '.' gives the whole path, because lastIndexOf returns -1.
			bean.file_ext = currentItem.filefullpath.substring(currentItem.filefullpath.lastIndexOf('.') + 1);
			bean.file_size = currentItem.fileSize + "";
			// videoFullTime is in ms and is reported in seconds, e.g. 5400000 becomes "5400".
			bean.file_duration = currentItem.videoFullTime / 1000l + "";
			
			if(currentItem.resolution != null){
				// Resolution is expected as WIDTHxHEIGHT, e.g. "1920x1080" gives width "1920" and
				// height "1080".
				bean.file_width = currentItem.resolution.split("x")[0];
				bean.file_height = currentItem.resolution.split("x")[1];
			}
			else{
				bean.file_width = "";
				bean.file_height = "";
			}
		}
		bean.time_zone = TimeZone.getDefault().getID() + "";
		bean.open_time = System.currentTimeMillis() / 1000l + "";
		MoboNetUtil.mediaFilePlayed(this, bean, null);
		try {
			// The per-file subtitle delay is stored in ms under "<path>:subtitle_dely". A parse
			// failure leaves it at 0.
			subtitleLoadDely = Global.parseLong(Setting.getByKey(fileName + ":subtitle_dely", 0l).toString());
		} catch (Exception e1) {
		}
		if (lp == null) {
			lp = SystemPlayer.this.getWindow().getAttributes();
		}
		if (Global.save_brightness_volume) {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			try {
				Object obj = Setting.getByKey(fileName + ":vol", -1f);
				// -1f is the "nothing saved for this file" marker. The global default volume is
				// then used, and if that is also -1 the stream volume is left as it is. If the
				// stored value is not a Float, the cast throws, the exception is swallowed, and no
				// volume is applied.
				if (((Float) obj).floatValue() == -1) {
					if (Global.defaultVolume != -1) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Global.defaultVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						currenVolume = Global.defaultVolume;
					}
				} else {
					currenVolume = Global.parseFloat(obj.toString());
					// The volume is saved as a float but set as an int index, so 7.8 becomes 7.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
			} catch (Exception e) {
			}
			try {
				Object obj = Setting.getByKey(fileName + ":lig", -1f);
				// Brightness is a window fraction in 0..1. A missing or non-positive value falls
				// back to 0.4f, or to Global.defaultLight when that is positive.
				if (((Float) obj).floatValue() == -1) {
					if (Global.defaultLight > 0) {
						lp.screenBrightness = Global.defaultLight;
					} else {
						lp.screenBrightness = 0.4f;
					}
				} else {
					currentLight = Global.parseFloat(obj.toString());
					if (currentLight <= 0) {
						currentLight = 0.4f;
					}
					lp.screenBrightness = currentLight;
				}
			} catch (Exception e) {
			}
			getWindow().setAttributes(lp);
			// currentLight is read back so it matches whatever brightness was actually applied,
			// including the fallbacks.
			currentLight = lp.screenBrightness;
		} else {
			// When brightness is not saved, every file starts at 0.4f.
			lp.screenBrightness = 0.4f;
			getWindow().setAttributes(lp);
		}
		Object obj = Setting.getByKey(fileName + ":custom_proportion_width", -1);
		// A stored -1 means no per-file value, so the last global custom proportion is used. A
		// missing key or a non-Integer value leaves the field at 0.
		if (obj != null && (obj instanceof Integer)) {
			displayCustomScaleWidth = Global.parseInt(obj.toString());
			if (displayCustomScaleWidth == -1) {
				displayCustomScaleWidth = Global.lastCustomProportionWidth;
			}
		}
		obj = Setting.getByKey(fileName + ":custom_proportion_height", -1);
		if (obj != null && (obj instanceof Integer)) {
			displayCustomScaleHeight = Global.parseInt(obj.toString());
			if (displayCustomScaleHeight == -1) {
				displayCustomScaleHeight = Global.lastCustomProportionHeight;
			}
		}
		// The display mode is restored per file only when saveProportionAuto is set. Otherwise it
		// stays 0.
		if (Global.saveProportionAuto) {
			obj = Setting.getByKey(fileName + ":proportion", -1);
			if (obj != null && (obj instanceof Integer)) {
				displayMode = Global.parseInt(obj.toString());
				if (displayMode == -1) {
					displayMode = Global.lastProportion;
				}
			}
		}
		setContentView(R.layout.systemplayer);
		widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		player_back = (ImageView) findViewById(R.id.player_back);
		// The on-screen back button is hidden only on devices that have a back key and no smart
		// bar.
		if (!Global.hasSmartBar() && Global.hasBackKey()) {
			player_back.setVisibility(View.GONE);
		} else {
			player_back.setVisibility(View.VISIBLE);
		}
		player_back.setOnClickListener(mOnClickListener);
		tvCurrTime = (TextView) findViewById(R.id.tvCurrTime);
		tvDtime = (TextView) findViewById(R.id.tvDTime);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvFps = (TextView) findViewById(R.id.tvFps);
		btnInfo = (ImageButton) findViewById(R.id.BtnInfo);
		flMain = (FrameLayout) findViewById(R.id.FLMain);
		llMid = (LinearLayout) findViewById(R.id.llMid);
		llMid.setVisibility(View.GONE);
		tvMidCurrentTime = (TextView) findViewById(R.id.tvMidCurrentTime);
		tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
		imageSubtitle = (ImageView) findViewById(R.id.imageSubtitle);
		tvSubtitle.setVisibility(View.VISIBLE);
		imageSubtitle.setVisibility(View.VISIBLE);
		try {
			// An unparsable text size falls back to 14 and an invalid colour to white.
			String subtitleTextSize = Setting.getByKey(getResources().getString(R.string.setting_key_subtitle_textsize), "14").toString();
			tvSubtitle.setTextSize(Float.valueOf(subtitleTextSize));
		} catch (Exception e) {
			tvSubtitle.setTextSize(14);
		}
		try {
			String fontColor = Setting.getByKey(getResources().getString(R.string.setting_key_fontcolor_test), "#FFFFFF").toString();
			tvSubtitle.setTextColor(Color.parseColor(fontColor));
		} catch (Exception e) {
			tvSubtitle.setTextColor(Color.WHITE);
		}
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		tvFileName = (MarqueeText) findViewById(R.id.tvfilename);
		mTopMessagePanel = (LinearLayout) findViewById(R.id.llTopMid);
		mTopMessagePanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Touching the panel resets bottomBarTime, as every control interaction in this
				// method does.
				bottomBarTime = 0;
			}
		});
		mBatteryInfo = new BatteryInfo(this);
		mBatteryInfo.initBatteryInfo();
		tvSubtitle.setText("");
		tvSeekingTime = (TextView) findViewById(R.id.tvSeekingTime);

		btnSeekingOk = (Button) findViewById(R.id.btnSeekingOK);
		tvSeekingTime.setOnClickListener(seekOnClickListener);
		btnSeekingCancel = (Button) findViewById(R.id.btnSeekingCancel);
		btnSeekingCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				seekIngTime = 0;
				tvFileName.setVisibility(View.VISIBLE);
				tvMessage.setVisibility(View.VISIBLE);
			}
		});
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		playerLayout = (LinearLayout) findViewById(R.id.player_layout);
		playerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The first layout pass is skipped until isFirst is cleared elsewhere.
				if (!isFirst) {
					setBottomLayout();
					setTopLayout();
				}

			}
		});
		llVolumeAndLight = (LinearLayout) findViewById(R.id.llVolumeAndLight);
		flVoice = (RelativeLayout) findViewById(R.id.flvolume);
		flLight = (FrameLayout) findViewById(R.id.fllight);
		iviewLight = (ImageView) findViewById(R.id.iviewlight);
		iviewHeavy = (ImageView) findViewById(R.id.iviewheavy);
		tvVolume = (TextView) findViewById(R.id.tvVolume);
		tvLight = (TextView) findViewById(R.id.tvlight);
		flLockPanel = (RelativeLayout) findViewById(R.id.flLockPanel);
		flLockPanel.setVisibility(View.GONE);
		FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int topHeight = Global.getStatusBarHeight(this);
		mParams.topMargin = topHeight;
		flLockPanel.setLayoutParams(mParams);
		lockedScreen = (ImageView) findViewById(R.id.ivLockedIcon);
		lockedScreen.setOnClickListener(small_click_listener);
		// While the lock panel is shown it consumes every touch, so nothing underneath receives
		// it, and each touch only shows the lock tips.
		flLockPanel.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showLockTips();
				return true;
			}
		});
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPlayerResult(false);
				needMiniVideoWindow = false;
				finish();
			}
		});
		// This replaces the initial empty list and can be null when the extra is absent. The
		// playlist setup below checks for null or empty.
		playList = (ArrayList<MediaLibrary.MediaItem>) getIntent().getSerializableExtra("EXT_LOCAL_PLAY_LIST");
		playingIndex = getIntent().getIntExtra("EXT_LOCAL_PLAY_INDEX", 0);
		mStartTime = getIntent().getLongExtra("EXT_START_TIME", 0);
		mCurrentPath = getIntent().getStringExtra("EXT_FILE_PATH");
		videoLayout = (FrameLayout) findViewById(R.id.player_video_layout);
		musicLogo = (ImageView) findViewById(R.id.music_logo);
		initVideoView();
		isStreaming(fileName);
		mPlayContollerPanel = (LinearLayout) findViewById(R.id.LLControllerPanel);
		bottom_layout = (LinearLayout) findViewById(R.id.LinearLayout03);
		bottom_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBarTime = 0;
			}

		});
		btnPlay = (ImageButton) findViewById(R.id.BtnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					switchPlayState();
				} catch (Exception e) {
				}
			}
		});

		btnSeek = (ImageButton) findViewById(R.id.BtnSeek);
		btnSeek.setOnClickListener(seekOnClickListener);
		seek_layout = (FrameLayout) findViewById(R.id.seek_layout);
		// the seek bar sits half over the top edge of the controller panel
		FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPlayContollerPanel.measure(widthSpec, heightSpec);
		seek_layout.measure(widthSpec, heightSpec);
		// The bottom margin is the panel height minus half the seek layout height, plus 3 dp. For
		// example, a 120 px panel, a 40 px seek layout and 3 dp = 6 px give 120 - 20 + 6 = 106 px.
		// Both heights come from the UNSPECIFIED measure just above, because the views are not
		// laid out yet.
		int height = mPlayContollerPanel.getMeasuredHeight() - seek_layout.getMeasuredHeight() / 2 + Global.dip2px(this, 3);
		bottomParams.bottomMargin = height;
		bottomParams.gravity = Gravity.BOTTOM;
		seek_layout.setLayoutParams(bottomParams);
		playerSeekBar = (SeekBar) findViewById(R.id.seek);
		playerSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			private int currentprogress = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				currentprogress = progress;
				// SeekBar progress is in seconds, and playtime2Display takes ms.
				String currText = CMPlayer.playtime2Display(progress * 1000);
				tvCurrTime.setText(currText);
				tvMidCurrentTime.setText(currText);
				if (isValidteLoopPart()) {
					// In loop-part mode, progress and recyle_partly_end_time are both in seconds
					// and are compared in ms. With an end of 90 the threshold is 89999, so
					// reaching progress 90 (90000) triggers playNextOrPrev(true).
					if ((progress * 1000) >= (recyle_partly_end_time * 1000 - 1)) {
						playNextOrPrev(true);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				bottomBarTime = 0;
				isPlayerSeekBarTracking = true;
				if (llVolumeAndLight.getVisibility() == View.VISIBLE) {
					llVolumeAndLight.setVisibility(View.GONE);
				}
				llMid.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isPlayerSeekBarTracking = false;
				// Seeking happens once, on release. The progress is in seconds and is converted to
				// ms, then reset. The middle time panel hides 1 s later.
				playerSeek(currentprogress * 1000);
				this.currentprogress = 0;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						llMid.setVisibility(View.GONE);
					}
				}, 1000);

			}
		});
		btnSeekBack = (ImageButton) findViewById(R.id.BtnSeekBack);
		btnSeekBack.setOnClickListener(seekOnClickListener);
		btnFullScreen = (ImageButton) findViewById(R.id.BtnFullScreen);
		btnFullScreen.setOnClickListener(mFullScreenOnClickListener);
		// Modes 0 to 4 each pick an icon. Any other value keeps the layout's default image.
		if (displayMode == 0) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_full_screen);
		} else if (displayMode == 1) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_stretch);
		} else if (displayMode == 2) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_cut);
		} else if (displayMode == 3) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_11);
		} else if (displayMode == 4) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_custom);
		}

		scale_tip = (TextView) findViewById(R.id.scale_tip);
		llVolumeAndLight.setVisibility(View.GONE);
		scale_tip.setVisibility(View.GONE);
		mTimer = new Timer();
		// TimerMethod runs on the Timer's own thread, not the UI thread. It first runs after 500
		// ms and then every 1000 ms.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 500, 1000);
		CMPlayer.addHeader(flMain, this);
		topBg = findViewById(R.id.viewLockTopBackgrand);
		topValue = findViewById(R.id.viewLockTopValue);
		bottomBg = findViewById(R.id.viewLockBottomBackgrand);
		bottomValue = findViewById(R.id.viewLockBottomValue);
		unLockScreen = (ImageView) findViewById(R.id.ivLockIcon);
		play_mode = (ImageView) findViewById(R.id.play_mode);
		switch_audio_track = (ImageView) findViewById(R.id.switch_audio_track);
		switch_subtitle = (ImageView) findViewById(R.id.switch_subtitle);
		player_playlist_img = (ImageView) findViewById(R.id.player_playlist_img);
		unLockScreen.setOnClickListener(small_click_listener);
		play_mode.setOnClickListener(small_click_listener);
		switch_audio_track.setOnClickListener(small_click_listener);
		switch_subtitle.setOnClickListener(small_click_listener);
		player_playlist_img.setOnClickListener(small_click_listener);
		topTitle = (TextView) findViewById(R.id.top_title);
		bottomTitle = (TextView) findViewById(R.id.bottom_title);
		// The seek buttons show in landscape, or whenever rotation is fixed, since landscape is
		// forced then.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || !Global.screen_ratation) {
			btnSeek.setVisibility(View.VISIBLE);
			btnSeekBack.setVisibility(View.VISIBLE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			btnSeek.setVisibility(View.GONE);
			btnSeekBack.setVisibility(View.GONE);
		}
		batteryBg = (ImageView) findViewById(R.id.battery_change_bg);
		batteryValue = (ImageView) findViewById(R.id.battery_change_value);
		batteryCharging = (ImageView) findViewById(R.id.battery_charging);
		batterInfo = (TextView) findViewById(R.id.battery_info);
		batteryCharging.setVisibility(View.GONE);
		tvMessage.setText("");
		batterInfo.setText("");
		batteryInfoLayout = (LinearLayout) findViewById(R.id.battery_info_layout);
		batteryInfoLayout.setOnClickListener(batteryInfoListener);
		tvMessage.setOnClickListener(batteryInfoListener);
		batteryBg.setOnClickListener(batteryInfoListener);
		playerState = 1;
		if (!Setting.bShowBettoryMsg) {
			mTopMessagePanel.setVisibility(View.GONE);
		}
		enableScreenOnSetting();
		llSlideBarRight = (FrameLayout) findViewById(R.id.llSiderBarRight);
		llSlideBarLeft = (LinearLayout) findViewById(R.id.llSiderBarLeft);
		llSlideBarLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				llSlide.setVisibility(View.GONE);
				// The soft key bar is toggled only while the decor is fully visible and the home
				// key has not been pressed.
				if (mSdkVersion >= 11 && getWindow().getDecorView().getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE) {
					if (!isHomeKeyPressed) {
						isVisible = true;
						switchSoftKeyBarVisiblity();
					}
				}
			}
		});
		llSlide = (LinearLayout) findViewById(R.id.LLSider);
		llSlide.setVisibility(View.GONE);
		llSlide.setOnClickListener(null);
		tv_path = (TextView) findViewById(R.id.slide_video_name);
		tv_info = (TextView) findViewById(R.id.slide_video_info);
		tv_play_next = (TextView) findViewById(R.id.slide_play_next);
		// With at most one teleplay entry and no playlist, the "next" button stops playback and
		// closes the activity instead.
		if (Global.teleplayList.size() <= 1 && !this.fromPlaylist) {
			tv_play_next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setPlayerResult(false);
					needMiniVideoWindow = false;
					finish();
				}
			});
			tv_play_next.setText(R.string.sto_play);
		} else {
			tv_play_next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is advanced before the bound check. Coming from a playlist skips
					// that check.
					Global.currentIndex++;
					if (Global.currentIndex >= Global.teleplayList.size() && !fromPlaylist) {
						showToast(getResources().getString(R.string.no_next));
					} else {
						setPlayerResult(true);
						needMiniVideoWindow = false;
						finish();
					}
				}

			});
		}
		// Clickable is only ever set to true here, when a next teleplay entry exists.
		if (Global.teleplayList.size() > 1 && (Global.currentIndex >= 0 && Global.currentIndex < Global.teleplayList.size() - 1)) {
			tv_play_next.setClickable(true);
		}
		if (currentItem != null) {
			String resolution = currentItem.resolution;
			if (resolution == null) {
				resolution = " ";
			}
			tv_path.setText(currentItem.fileName);
			tv_info.setText(MainActivity.formatFileSize(currentItem.fileSize) + " " + MainActivity.formatTime(currentItem.videoFullTime) + " " + resolution);
		}
		player_playlist_layout = (RelativeLayout) findViewById(R.id.player_playlist_layout);
		setTopLayout();
		player_playlist1 = (RelativeLayout) findViewById(R.id.player_playlist1);
		player_playlist = (ListView) findViewById(R.id.player_playlist);
		player_playlist.setOnScrollListener(mOnScrollListener);
		// The playlist is one fifth of the screen width, e.g. 1920 gives 384 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Global.screenWidth / 5, LayoutParams.WRAP_CONTENT);
		player_playlist.setLayoutParams(params);
		player_playlist.setDivider(null);
		player_playlist_layout.setVisibility(View.GONE);
		if (playList == null || playList.size() <= 0) {
			player_playlist_img.setVisibility(View.GONE);
		} else {
			playerListAdapter = new PlayerListAdapter(SystemPlayer.this);
			playerListAdapter.setList(playList);
			playerListAdapter.notifyDataSetChanged();
			// The highlighted row is the EXT_LOCAL_PLAY_INDEX extra, which defaults to 0.
			playerListAdapter.setSelectIndex(playingIndex);
			player_playlist.setAdapter(playerListAdapter);
			player_playlist.setOnItemClickListener(mOnItemClickListener);
			player_playlist.scrollTo(0, 0);
			player_playlist_img.setVisibility(View.VISIBLE);
		}
		btnOption = (ImageButton) findViewById(R.id.BtnOptionPannel);
		btnOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBarTime = 0;
				showMoreDialog(v);
			}
		});

		initVideoCutLayout();
		
		// for mbo-downloading software;
		downloadLayout = (LinearLayout)findViewById(R.id.mbo_download_layout);
		downloadImage = (ImageView)findViewById(R.id.mbo_download_img);
		
		downloadImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemPlayer.this, DownloadService.class);
				DownloadData data = new DownloadData();
				data.fileName = filename;
				if(fileName.contains(".")){
					data.format = filename.substring(filename.indexOf(".") + 1);
				}
				else{
					data.format = "";
				}
				data.downloadUrl = fileName;
				
				intent.putExtra("msg_download_data", data);
				intent.putExtra("msg_download_key", 1);
				startService(intent);
				
			}
		});
		
		screenShot = (ImageView)findViewById(R.id.screen_shot);
		
		// The video cut button is hidden in both cases. The download layout is kept only for
		// streams.
		if (!isStreaming) {
			player_video_cut_btn.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.GONE);
		} else {
			player_video_cut_btn.setVisibility(View.GONE);
		}
		searchSubtitleOnline = (LinearLayout) findViewById(R.id.subtitle_search_online);
		searchSubtitleLocal = (LinearLayout) findViewById(R.id.subtitle_search_local);
		switchSubtitle = (LinearLayout) findViewById(R.id.subtitle_switch);
		localSubtitleBut = (Button) findViewById(R.id.subtitle_search_local_but);
		onLineSubtitleBut = (Button) findViewById(R.id.subtitle_search_online_but);
		switchSubtitleBut = (Button) findViewById(R.id.subtitle_switch_but);
		subtitlePrev = (Button) findViewById(R.id.subtitle_calibrat_prev);
		subtitleAfter = (Button) findViewById(R.id.subtitle_calibrat_after);
		subtitleCalibration = (TextView) findViewById(R.id.subtitle_calibration);
		subtitleCalibratLayout = (LinearLayout) findViewById(R.id.subtitle_calibrat_layout);
		flMain.setOnTouchListener(mOnTouchListener_2);
		// Online subtitle search is offered only on wifi.
		if (!checkWifi()) {
			onLineSubtitleBut.setVisibility(View.GONE);
		}
		if (mSubtitle == null) {
			subtitleCalibratLayout.setVisibility(View.GONE);
		}
		String dely = "";
		// The delay is shown in seconds with an explicit sign: 1500 gives "+1.5", -500 gives
		// "-0.5", and 0 gives "+0.0".
		if (subtitleLoadDely < 0) {
			dely = String.valueOf(subtitleLoadDely / 1000f);
		} else {
			dely = "+" + subtitleLoadDely / 1000f;
		}
		subtitleCalibration.setText(String.format(getString(R.string.subtitle_calibration), dely));
		localSubtitleBut.setOnClickListener(mOnClickListener);
		onLineSubtitleBut.setOnClickListener(mOnClickListener);
		switchSubtitleBut.setOnClickListener(mOnClickListener);
		searchSubtitleLocal.setOnClickListener(mOnClickListener);
		searchSubtitleOnline.setOnClickListener(mOnClickListener);
		switchSubtitle.setOnClickListener(mOnClickListener);
		subtitlePrev.setOnClickListener(mOnClickListener);
		subtitleAfter.setOnClickListener(mOnClickListener);
		subtitleCalibration.setOnClickListener(mOnClickListener);
		// The subtitle switch is shown only when the item has at least one subtitle.
		if (currentItem != null && (currentItem.subtitleList != null) && currentItem.subtitleList.size() > 0) {
			switch_subtitle.setVisibility(View.VISIBLE);
		} else {
			switch_subtitle.setVisibility(View.GONE);
		}
		long time2 = System.currentTimeMillis();
		Log.e("SystemPlayer", "onCreate() end......duration=" + (time2 - time1));
		if (mSdkVersion >= 11) {
			mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// When system UI becomes visible, the bar counter is reset and the lock tips
					// get 7 more ticks. When locked, the unlock icon is shown; otherwise the
					// controller panel is brought back.
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
						bottomBarTime = 0;
						mLockTipsHideTime = 7;
						if (mLockScreen) {
							if (unlock != null && !unlock.isShown()) {
								unlock.setVisibility(View.VISIBLE);
							}
							if (!isHomeKeyPressed) {
								if (!isVisible) {
									switchSoftKeyBarVisiblity();
								}
							}
						} else {
							if (!mShownPlayContollerPanel) {
								switchPlayContollerPanel();
							}
						}
						if (!isCutFirst) {
							setVideoCutBottomLayout();
						}
					} else {

						if (!isCutReDraw) {
							setVideoCutBottomLayoutFull();
						}
						isVisible = false;
						if (mLockScreen) {
							if (unlock != null && !unlock.isShown()) {
								unlock.setVisibility(View.GONE);
							}
						}
					}
				}
			};
		}
		player_quick_seek_invisible = (ImageView) findViewById(R.id.player_quick_seek_invisible);
		player_quick_seek_invisible.setFocusable(true);
		player_quick_seek_invisible.setClickable(true);
		player_quick_seek_visible = (ImageView) findViewById(R.id.player_quick_seek_visible);
		player_center_image = (ImageView) findViewById(R.id.player_center_image);
		player_seek_image = (QuickSeekView) findViewById(R.id.player_seek_image);
		player_seek_image.setProgressChangedListener(mProgressChangedListener);
		player_seek_image.setBigThumbnail(player_center_image);
		player_quick_seek_invisible.setOnClickListener(mOnClickListener);
		player_quick_seek_visible.setOnClickListener(mOnClickListener);
		// Quick seek is hidden in portrait, for music files and for streams.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || MediaLibrary.checkIsMusic(fileName) || isStreaming) {
			player_quick_seek_visible.setVisibility(View.GONE);
		}
	}

}
