package com.talrolio.android.nil.tv;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.TextView;

import com.talrolio.android.nil.net.MoboNetUtil;
import com.talrolio.android.nil.net.bean.MediaInfoBean;
import com.talrolio.android.nil.tv.adapter.PlayerListAdapter;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.DownloadData;
import com.talrolio.android.nil.tv.lib.DownloadService;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.view.QuickSeekView;
import java.util.ArrayList;
import java.util.TimeZone;

public class CMPlayer extends BaseActivity {
	private static String filename = "";
	
	// 音量控制
	float currenVolume;
	// 亮度控制
	float currentLight;
	LinearLayout playerLayout = null;
	LinearLayout bottom_layout;
	ImageView player_back;
	private TextView tvCurrTime;
	private TextView tvDtime;
	private TextView tvInfo;
	private TextView tvFps;
	ImageButton btnInfo;
	ImageButton btnOption;
	private LinearLayout llMid; // 中间栏目（提示音量，快进倍数等）
	ImageButton btnPlay;
	ImageButton btnSeek;
	ImageButton btnSeekBack;
	private TextView tvMidCurrentTime;
	MarqueeText tvFileName;
	ImageButton btnFullScreen;
	TextView tvscreenmode;
	ImageButton player_video_cut_btn;
	SeekBar playerSeekBar; // 主栏目进度条
	private FrameLayout flMain;
	private FrameLayout flVideoView;
	TextView tvMessage;

	private LinearLayout llInfoPanel; // 信息描述面板

	private LinearLayout llLoadingPanel; // 文件载入面板

	LinearLayout mPlayContollerPanel; // 播放控制面板
	private RelativeLayout flLockPanel; // 锁屏状态下，一个全屏黑板。挡住控制事件
	private Button btnSeekingOk, btnSeekingCancel; // “确定”，“取消”
	private TextView tvSeekingTime; // 显示“正在拖动:”
	LinearLayout mTopMessagePanel;
	
	

	private RelativeLayout flVoice; // 调节音量面板
	private FrameLayout flLight; // 调节亮度面板
	GestureDetector mGestureDetector;
	private ImageView iviewLight;
	private ImageView iviewHeavy;
	private TextView tvVolume; // 音量百分比
	private TextView tvLight; // 亮度百分比

	private BatteryInfo mBatteryInfo;
	ImageView batteryBg;
	ImageView batteryValue;
	ImageView batteryCharging;

	ImageView lockedScreen;

	ListView player_playlist = null;
	RelativeLayout player_playlist_layout;
	RelativeLayout player_playlist1;
	private Thread mOpenWaitingThread;

	// AudioManager
	AudioManager audioManager;
	int volume = 0;
	ImageView player_playlist_img;
	PlayerListAdapter playerListAdapter;
	LinearLayout searchSubtitleOnline, searchSubtitleLocal, switchSubtitle;
	Button switchSubtitleBut, subtitlePrev, subtitleAfter;
	Button onLineSubtitleBut, localSubtitleBut;
	private SubtitleLib mSubtitle;
	
	View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = null;
	int mSdkVersion = 0;
	int interval = -1;
	int lastInterval = -1;
	private long mStartTime = 0L;
	/**
	 * 判断是否是第一次加载
	 */
	boolean isFirst = true;
	/**
	 * 判断是不是第一次切换到视频裁剪
	 */
	boolean isCutFirst = true;
	boolean isVisible = true;
	int widthSpec;
	int heightSpec;
	ImageView unlock = null;
	MediaLibrary.MediaItem currentItem = null;
	boolean fromPlaylist = false;
	OrientationEventListener mOrientationEventListener = null;
	WindowManager.LayoutParams lp;
	ImageView unLockScreen = null;
	String screenLockSetting = "";
	View topBg, topValue, bottomBg, bottomValue;
	private boolean mLockScreen = false;
	TextView topTitle, bottomTitle;
	private int mLockTipsHideTime = 0;
	LinearLayout batteryInfoLayout = null;
	TextView batterInfo = null;
	LinearLayout llSlide = null, llSlideBarLeft;
	FrameLayout llSlideBarRight = null;
	LinearLayout llVolumeAndLight = null;
	TextView scale_tip;
	TextView tv_path, tv_info, tv_play_next;
	private FrameLayout seek_layout;
	// 屏幕显示模式
	int displayMode = 0;
	int displayCustomScaleWidth = 0;
	int displayCustomScaleHeight = 0;
	boolean isPlayerSeekBarTracking = false;
	boolean mShownPlayContollerPanel = true;
	ImageView play_mode;
	ImageView switch_subtitle;
	int angulation = 0;
	boolean hasChecked = false;
	boolean needMiniVideoWindow = true;
	PhoneScreenReceiver mPhoneScreenReceiver = null;
	private ImageView musicLogo = null;
	boolean isStreaming = false;
	LinearLayout downloadLayout = null;
	String fileName = "";
	String playParams = "";
	ImageView downloadImage = null;
	ImageView screenShot = null;
	long subtitleLoadDely = 0L;
	TextView subtitleCalibration = null;
	LinearLayout subtitleCalibratLayout = null;
	public int lastType = 0;
	HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;
	// 快进图层和关键帧
	QuickSeekView player_seek_image;
	ImageView player_quick_seek_invisible;
	ImageView player_quick_seek_visible;
	ImageView player_center_image;
	ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<MediaLibrary.MediaItem>();
	ArrayList<OpenSubtitleData> subtitleList;
	ImageView imageSubtitle;
	private TextView tvSubtitle;
	
	int playingIndex = 0;
	SharedPreferences sp = null;
	SharedPreferences.Editor edit = null;
	int bottomBarTime = 0;

	View.OnClickListener mOnClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only one player is kept in Global. A previous instance is released before this one takes
		// its place.
		if (Global.mCMPlayer != null) {
			Global.mCMPlayer.release();
		}
		Global.mCMPlayer = this;
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		edit = sp.edit();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mHomeKeyBroadCastReceiver = new HomeKeyBroadCastReceiver();
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the home key is pressed, which is how that
		// key is detected here.
		registerReceiver(mHomeKeyBroadCastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		mPhoneScreenReceiver = new PhoneScreenReceiver();
		IntentFilter screenintenfilter = new IntentFilter();
		// Screen-off and user-present are both watched so playback can react to the screen locking
		// and unlocking.
		screenintenfilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenintenfilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mPhoneScreenReceiver, screenintenfilter);
		setIsVerticleDefault();
		mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int rotation) {
				angulation = rotation;
				if (!hasChecked) {
					hasChecked = true;
				}
				
				// When rotation follows the system, the sensor is ignored. Otherwise, while
				// unlocked, the orientation is changed only when the computed interval differs
				// from the last one, which avoids re-applying it on every sensor tick.
				if (Global.screen_ratation) {
					// 跟随系统
				} else if (!mLockScreen) {
					initInterval();
					if (lastInterval != interval) {
						lastInterval = interval;
						changeOrientation();
					}
				}
			}
		};
		mOrientationEventListener.enable();
		// 0x0B is API 11. Older systems get plain fullscreen instead of layout-in-screen.
		if (mSdkVersion >= 0x0000000B) { // API 11
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		screenLockSetting = Setting.getByKey("setting_key_screen_lock", "display_progress").toString();
		if (Global.screen_ratation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			// With rotation fixed, landscape is requested and the interval is computed once so the
			// first orientation is applied before any sensor event.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			initInterval();
			changeOrientation();
		}

		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		NativeLibrary.loadNativeLibrary();
		fromPlaylist = getIntent().getBooleanExtra("EXT_PLAY_LIST", false);
		fileName = getIntent().getStringExtra("EXT_FILE_PATH");
		// Without a file path there is nothing to play. needMiniVideoWindow is cleared so closing
		// opens no mini window, and the early return skips all view setup.
		if (fileName == null) {
			needMiniVideoWindow = false;
			finish();
			return;
		}

		try {
			// The subtitle delay is stored per file in milliseconds. A parse failure leaves it at
			// 0.
			subtitleLoadDely = Global.parseLong(Setting.getByKey(fileName + ":subtitle_dely", 0L).toString());
		} catch (Exception e) {

		}
		// The cached entry is looked up by path first, and the file's full info is read only on a
		// miss.
		if (MediaLibrary.mediaHashMap != null) {
			currentItem = MediaLibrary.mediaHashMap.get(fileName);
		}
		if (currentItem == null) {
			currentItem = MediaLibrary.getAllInfoToItem(fileName);
		}

		// 发送记录连接
		MediaInfoBean mediaInfoBean = new MediaInfoBean();
		mediaInfoBean.user_id = MoboNetUtil.getUUID(this);

		if (currentItem != null) {
			mediaInfoBean.file_hash = currentItem.hashValue;
			mediaInfoBean.file_name = currentItem.fileName;
			// The extension is taken after the last dot. If the path has no dot, lastIndexOf
			// returns -1 and the whole path is used.
			mediaInfoBean.file_ext = currentItem.filefullpath.substring(currentItem.filefullpath.lastIndexOf('.') + 1);
			mediaInfoBean.file_size = currentItem.fileSize + "";
			// videoFullTime is in milliseconds and is reported in whole seconds.
			mediaInfoBean.file_duration = currentItem.videoFullTime / 1000L + "";
			if (currentItem.resolution != null) {
				mediaInfoBean.file_width = currentItem.resolution.split("x")[0];
				mediaInfoBean.file_height = currentItem.resolution.split("x")[1];
			} else {
				mediaInfoBean.file_width = "";
				mediaInfoBean.file_height = "";
			}
		}

		mediaInfoBean.time_zone = TimeZone.getDefault().getID() + "";
		// Open time is sent as Unix seconds.
		mediaInfoBean.open_time = (System.currentTimeMillis() / 1000) + "";
		MoboNetUtil.mediaFilePlayed(this, mediaInfoBean, null);

		if (lp == null) {
			lp = CMPlayer.this.getWindow().getAttributes();
		}
		if (Global.save_brightness_volume) {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// volume holds the music stream's maximum, not the current level.
				volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			try {
				// 设置音量
				Object volume_tmp = Setting.getByKey(fileName + ":vol", -1.f);
				// -1 means no volume was saved for this file. The global default is then applied
				// only if one is set. A stored value that is not a Float throws here, and the
				// outer catch skips volume setup.
				if (((Float) volume_tmp).floatValue() == -1.f) {
					if (Global.defaultVolume != -1.f) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Global.defaultVolume,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						currenVolume = Global.defaultVolume;
					}
				} else {
					try {
						currenVolume = Global.parseFloat(volume_tmp.toString());
					} catch (Exception e) {

					}
					// The cast truncates, so a saved 7.8 sets stream volume 7.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
			} catch (Exception e) {

			}
			try {
				// 设置亮度
				Object lightObj = Setting.getByKey(fileName + ":lig", -1.f);
				// -1 means no brightness was saved for this file. A missing default falls back to
				// 0.4, which is 40% window brightness.
				if (((Float) lightObj).floatValue() == -1.f) {
					if (Global.defaultLight > 0.f) {
						lp.screenBrightness = Global.defaultLight;
					} else {
						lp.screenBrightness = 0.4f;
					}
				} else {
					currentLight = Global.parseFloat(lightObj.toString());
					// A non-positive saved value is replaced by 0.4, so the window is never forced
					// to zero or to a negative (system-preference) brightness.
					if (currentLight <= 0.f) {
						currentLight = 0.4f;
					}
					lp.screenBrightness = currentLight;
				}
			} catch (Exception e) {

			}
			CMPlayer.this.getWindow().setAttributes(lp);
			// currentLight mirrors whatever brightness was actually applied, including the
			// fallbacks.
			currentLight = lp.screenBrightness;
		} else {
			lp.screenBrightness = 0.4f;
			CMPlayer.this.getWindow().setAttributes(lp);
		}
		// -1 means no custom width was saved for this file, so the last globally used width is
		// taken. A non-Integer stored value leaves 0.
		Object proportionCustomWidth = Setting.getByKey(fileName + ":custom_proportion_width", -1);
		if (proportionCustomWidth != null && proportionCustomWidth instanceof Integer) {
			displayCustomScaleWidth = Global.parseInt(proportionCustomWidth.toString());
			if (displayCustomScaleWidth == -1) {
				displayCustomScaleWidth = Global.lastCustomProportionWidth;
			}
		}
		// This follows the same rule as the custom width: -1 takes the last global height.
		Object proportionCustomHeight = Setting.getByKey(fileName + ":custom_proportion_height", -1);
		if (proportionCustomHeight != null && proportionCustomHeight instanceof Integer) {
			displayCustomScaleHeight = Global.parseInt(proportionCustomHeight.toString());
			if (displayCustomScaleHeight == -1) {
				displayCustomScaleHeight = Global.lastCustomProportionHeight;
			}
		}
		// The display mode is restored only when auto-saving of proportions is on. Otherwise it
		// stays 0.
		if (Global.saveProportionAuto) {
			Object proportion = Setting.getByKey(fileName + ":proportion", -1);
			if (proportion != null && proportion instanceof Integer) {
				displayMode = Global.parseInt(proportion.toString());
				if (displayMode == -1) {// 上次的设置
					displayMode = Global.lastProportion;
				}
			}
		}

		String subArgs = getIntent().getStringExtra("EXT_SUBTITLE_SOUNDTRACK");
		if (subArgs != null && subArgs.contains("\n")) {
			// playParams keeps everything before the last newline, so "a\nb\nc" gives "a\nb".
			// Without a newline it stays "".
			playParams = subArgs.substring(0, subArgs.lastIndexOf("\n"));
		}

		setContentView(R.layout.cmplayer);
		// UNSPECIFIED specs let the views be measured at their natural size before layout.
		widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// 定义控件及其事件处理方法
		player_back = (ImageView) findViewById(R.id.player_back);
		// The on-screen back button is hidden only when the device has a hardware back key and no
		// smart bar.
		if (!Global.hasSmartBar() && Global.hasBackKey()) {
			player_back.setVisibility(View.GONE);
		} else {
			player_back.setVisibility(View.VISIBLE);
		}
		initDanmuKu();
		player_back.setOnClickListener(mOnClickListener);
		tvCurrTime = (TextView) findViewById(R.id.tvCurrTime);
		tvDtime = (TextView) findViewById(R.id.tvDTime);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvFps = (TextView) findViewById(R.id.tvFps);
		btnInfo = (ImageButton) findViewById(R.id.BtnInfo);
		btnOption = (ImageButton) findViewById(R.id.BtnOptionPannel);
		btnOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBarTime = 0;
				showMoreDialog(v);
			}
		});
		flMain = (FrameLayout) findViewById(R.id.FLMain);
		flVideoView = (FrameLayout) findViewById(R.id.flVideoView);
		musicLogo = (ImageView) findViewById(R.id.music_logo);
		llMid = (LinearLayout) findViewById(R.id.llMid);
		llInfoPanel = (LinearLayout) findViewById(R.id.llInfoPanel);
		llLoadingPanel = (LinearLayout) findViewById(R.id.LLLoading);
		llMid.setVisibility(View.GONE);
		tvMidCurrentTime = (TextView) findViewById(R.id.tvMidCurrentTime);
		tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
		imageSubtitle = (ImageView) findViewById(R.id.imageSubtitle);
		String subtitleTextSize = Setting.getByKey(getResources().getString(R.string.setting_key_subtitle_textsize),
				"14").toString();
		try {
			// Sizes outside 5..100 leave the layout's own size. Non-numeric text falls back to 14.
			if (Global.parseInt(subtitleTextSize) > 100 || Global.parseInt(subtitleTextSize) < 5) {
			} else {
				tvSubtitle.setTextSize(Float.valueOf(subtitleTextSize));
			}
		} catch (Exception e) {
			tvSubtitle.setTextSize(14.0f);
		}
		//字体颜色
		try {
			String color_subtitle = Setting.getByKey(getResources().getString(R.string.setting_key_fontcolor_test), "#FFFFFF").toString();
			Log.v("hx", "color="+color_subtitle);
			// Color.parseColor throws on an unrecognised string, which falls back to white.
			tvSubtitle.setTextColor(Color.parseColor(color_subtitle));
		} catch (Exception e) {
			tvSubtitle.setTextColor(Color.WHITE);
		}

		// 电池进度条显示
		mBatteryInfo = new BatteryInfo(CMPlayer.this);
		mBatteryInfo.initBatteryInfo();

		flLockPanel = (RelativeLayout) findViewById(R.id.flLockPanel);
		flLockPanel.setVisibility(View.GONE);
		FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// The lock panel starts below the status bar so the bar stays visible while locked.
		int topHeight = Global.getStatusBarHeight(this);
		mParams.topMargin = topHeight;
		flLockPanel.setLayoutParams(mParams);
		lockedScreen = (ImageView) findViewById(R.id.ivLockedIcon);
		lockedScreen.setOnClickListener(small_click_listener);
		tvSeekingTime = (TextView) findViewById(R.id.tvSeekingTime);
		tvSeekingTime.setOnClickListener(seekOnClickListener);
		btnSeekingOk = (Button) findViewById(R.id.btnSeekingOK);
		btnSeekingOk.setOnClickListener(seekOnClickListener);
		btnSeekingCancel = (Button) findViewById(R.id.btnSeekingCancel);
		flLockPanel.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the controls under the lock panel never
				// receive it.
				showLockTips();
				return true;
			}
		});

		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		playerLayout = (LinearLayout) findViewById(R.id.player_layout);
		playerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// setContentView 有获取宽高的方法时 onGlobalLayout会走多次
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
		btnInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setPlayerResult(false);
				needMiniVideoWindow = false;
				finish();
			}
		});

		playList = (ArrayList<MediaLibrary.MediaItem>) getIntent().getSerializableExtra("EXT_LOCAL_PLAY_LIST");
		playingIndex = getIntent().getIntExtra("EXT_LOCAL_PLAY_INDEX", 0);
		mStartTime = getIntent().getLongExtra("EXT_START_TIME", 0L);

		mPlayContollerPanel = (LinearLayout) findViewById(R.id.LLControllerPanel);
		tvFileName = (MarqueeText) findViewById(R.id.tvfilename);
		tvMessage = (TextView) findViewById(R.id.tvMessage);

		mTopMessagePanel = (LinearLayout) findViewById(R.id.llTopMid);
		enableScreenOnSetting();
		mTopMessagePanel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bottomBarTime = 0;
			}

		});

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
				switchPlayState();
			}
		});

		btnSeek = (ImageButton) findViewById(R.id.BtnSeek);
		btnSeek.setOnClickListener(seekOnClickListener);

		seek_layout = (FrameLayout) findViewById(R.id.seek_layout);
		FrameLayout.LayoutParams seek_layout_params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPlayContollerPanel.measure(widthSpec, heightSpec);
		seek_layout.measure(widthSpec, heightSpec);
		// The seek bar's bottom margin is the controller panel height minus half the seek layout
		// height plus 3dp, so the bar sits across the panel's top edge. For example, a 60px panel,
		// a 20px seek layout and 3dp at density 2 give 60 - 10 + 6 = 56px.
		int margin = mPlayContollerPanel.getMeasuredHeight() - seek_layout.getMeasuredHeight() / 2
				+ Global.dip2px(CMPlayer.this, 3.0f);

		seek_layout_params.bottomMargin = margin;
		seek_layout_params.gravity = Gravity.BOTTOM;
		seek_layout.setLayoutParams(seek_layout_params);

		playerSeekBar = (SeekBar) findViewById(R.id.seek);
		playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			private int currentprogress = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				currentprogress = progress;
				// Progress is in seconds. It is multiplied by 1000 for the millisecond time
				// formatter.
				String currText = playtime2Display(progress * 1000);
				tvCurrTime.setText(currText);
				tvMidCurrentTime.setText(currText);
				if (isValidteLoopPart()) {
					// Progress is in seconds and the loop end is compared in milliseconds. With an
					// end of 30 s, the check fires at progress*1000 >= 29999, which means at
					// progress 30.
					if (progress * 1000 >= recyle_partly_end_time * 1000 - 1) {
						playNextOrPrev(true);
						return;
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
				// The player seeks only on release, not on every progress change, and the stored
				// progress is reset afterwards.
				playerSeek(currentprogress * 1000);
				currentprogress = 0;
				// The middle time panel stays visible one second after the drag ends.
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

		tvscreenmode = (TextView) findViewById(R.id.tvscreenmode);
		btnFullScreen = (ImageButton) findViewById(R.id.BtnFullScreen);
		btnFullScreen.setOnClickListener(mFullScreenOnClickListener);
		// Modes 0..4 each have an icon. Any other value keeps the layout's default image.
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

		Object obj = Setting.getByKey("lastType", 1);

		if (obj != null && !"".equals(obj.toString())) {
			lastType = Integer.parseInt(obj.toString());
		}

		// lastType cycles 1, 2, 3. The stored value is advanced and wraps, so a stored 3 becomes
		// 1.
		lastType++;
		if (lastType > 3) {
			lastType = 1;
		}

		isStreaming(fileName);

		// 快进图层和关键帧事件绑定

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

		// Quick seek is not offered in portrait, for music files or for streams.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				|| MediaLibrary.checkIsMusic(fileName) || isStreaming) {
			player_quick_seek_visible.setVisibility(View.GONE);
		}

		// Opening the media runs on its own thread, so the remaining view setup does not wait for
		// it.
		mOpenWaitingThread = new Thread(startPlayRunnable);
		mOpenWaitingThread.start();
		topBg = this.findViewById(R.id.viewLockTopBackgrand);
		topValue = findViewById(R.id.viewLockTopValue);
		bottomBg = findViewById(R.id.viewLockBottomBackgrand);
		bottomValue = findViewById(R.id.viewLockBottomValue);

		unLockScreen = (ImageView) findViewById(R.id.ivLockIcon);
		unLockScreen.setOnClickListener(small_click_listener);
		play_mode = (ImageView) findViewById(R.id.play_mode);
		play_mode.setOnClickListener(small_click_listener);
		switch_subtitle = (ImageView) findViewById(R.id.switch_subtitle);
		switch_subtitle.setOnClickListener(small_click_listener);
		player_playlist_img = (ImageView) findViewById(R.id.player_playlist_img);
		player_playlist_img.setOnClickListener(small_click_listener);
		topTitle = (TextView) findViewById(R.id.top_title);
		bottomTitle = (TextView) findViewById(R.id.bottom_title);
		// The seek buttons show in landscape, or whenever rotation is fixed. They are hidden only
		// for portrait while following the system.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || !Global.screen_ratation) {
			btnSeek.setVisibility(View.VISIBLE);
			btnSeekBack.setVisibility(View.VISIBLE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			//竖屏导致跟随系统
			btnSeek.setVisibility(View.GONE);
			btnSeekBack.setVisibility(View.GONE);
		}
		

		batteryBg = (ImageView) findViewById(R.id.battery_change_bg);
		batteryValue = (ImageView) findViewById(R.id.battery_change_value);
		batteryCharging = (ImageView) findViewById(R.id.battery_charging);
		batteryCharging.setVisibility(View.GONE);
		batterInfo = (TextView) findViewById(R.id.battery_info);
		batteryInfoLayout = (LinearLayout) findViewById(R.id.battery_info_layout);
		batteryInfoLayout.setOnClickListener(batteryInfoListener);
		tvMessage.setOnClickListener(batteryInfoListener);
		batteryBg.setOnClickListener(batteryInfoListener);
		tvMessage.setText("");
		batterInfo.setText("");
		llSlideBarRight = (FrameLayout) findViewById(R.id.llSiderBarRight);
		
		llSlideBarLeft = (LinearLayout) findViewById(R.id.llSiderBarLeft);
		llSlideBarLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				llSlide.setVisibility(View.GONE);
				if (mSdkVersion >= 0x0000000B) {
					if (getWindow().getDecorView().getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE && !isHomeKeyPressed) {
						isVisible = true;
						switchSoftKeyBarVisiblity();
					}
				}

			}

		});

		llSlide = (LinearLayout) findViewById(R.id.LLSider);
		llSlide.setVisibility(View.GONE);
		// Setting even a null click listener makes the side panel clickable, so taps on it are
		// consumed and do not reach the views beneath.
		llSlide.setOnClickListener(null);// 拦截

		tv_path = (TextView) findViewById(R.id.slide_video_name);
		tv_info = (TextView) findViewById(R.id.slide_video_info);
		tv_play_next = (TextView) findViewById(R.id.slide_play_next);
		// With at most one episode and no playlist, the "next" item becomes a stop action that
		// closes the player.
		if (Global.teleplayList.size() <= 1 && !fromPlaylist) {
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

					// The index is advanced before the check. Past the end without a playlist, a
					// toast is shown instead of closing.
					Global.currentIndex++;
					if (Global.currentIndex >= Global.teleplayList.size() && !fromPlaylist) {
						CMPlayer.this.showToast(getResources().getString(R.string.no_next));
					} else {
						setPlayerResult(true);
						needMiniVideoWindow = false;
						finish();
					}
				}

			});
		}

		if (Global.teleplayList.size() > 1) {
			// The next item is made clickable only when the current episode is not the last one.
			if (Global.currentIndex >= 0 && Global.currentIndex < Global.teleplayList.size() - 1) {
				tv_play_next.setClickable(true);
			}
		}

		if (currentItem != null) {
			String resolution = currentItem.resolution;// 解析度
			if (resolution == null) {
				// A missing resolution is shown as a blank so the info line still formats.
				resolution = " ";
			}

			tv_path.setText(currentItem.fileName);
			tv_info.setText(MainActivity.formatFileSize(currentItem.fileSize) + " "
					+ MainActivity.formatTime(currentItem.videoFullTime) + " " + resolution);
		}

		if (!Setting.bShowBettoryMsg) {
			mTopMessagePanel.setVisibility(View.GONE);
		}

		initVideoCutLayout();

		downloadLayout = (LinearLayout) findViewById(R.id.mbo_download_layout);
		downloadImage = (ImageView) findViewById(R.id.mbo_download_img);
		downloadImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CMPlayer.this, DownloadService.class);
				DownloadData data = new DownloadData();
				data.fileName = filename;
				if (fileName.contains(".")) {
					data.format = filename.substring(filename.indexOf(".") + 1);
				} else {
					data.format = "";
				}
				data.downloadUrl = fileName;
				intent.putExtra("msg_download_data", data);
				intent.putExtra("msg_download_key", 1);
				startService(intent);
			}
		});
		screenShot = (ImageView) findViewById(R.id.screen_shot);
		// The download entry is shown only for streams. The cut button is hidden in both cases.
		if (!isStreaming) {
			downloadLayout.setVisibility(View.GONE);
			player_video_cut_btn.setVisibility(View.GONE);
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
		// Online subtitle search is offered only on Wi-Fi.
		if (!checkWifi()) {
			onLineSubtitleBut.setVisibility(View.GONE);
		}
		// Delay calibration is hidden until a subtitle is loaded.
		if (mSubtitle == null) {
			subtitleCalibratLayout.setVisibility(View.GONE);
		}

		String subtitlCurrString = "";
		// The delay is shown in seconds with an explicit sign: -1500 shows "-1.5" and 2000 shows
		// "+2.0".
		if (subtitleLoadDely < 0) {
			subtitlCurrString = String.valueOf(subtitleLoadDely / 1000.0f);
		} else {
			subtitlCurrString = "+" + subtitleLoadDely / 1000.0f;
		}
		subtitleCalibration.setText(String.format(getString(R.string.subtitle_calibration), subtitlCurrString));

		localSubtitleBut.setOnClickListener(mOnClickListener);
		onLineSubtitleBut.setOnClickListener(mOnClickListener);
		switchSubtitleBut.setOnClickListener(mOnClickListener);

		searchSubtitleLocal.setOnClickListener(mOnClickListener);
		searchSubtitleOnline.setOnClickListener(mOnClickListener);
		subtitlePrev.setOnClickListener(mOnClickListener);
		subtitleAfter.setOnClickListener(mOnClickListener);
		subtitleCalibration.setOnClickListener(mOnClickListener);
		switchSubtitle.setOnClickListener(mOnClickListener);

		// The subtitle switch appears only when the item has at least one subtitle.
		if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
			switch_subtitle.setVisibility(View.VISIBLE);
		} else {
			switch_subtitle.setVisibility(View.GONE);
		}

		if (mSdkVersion >= 0x0000000B) {
			mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// When system bars reappear, the auto-hide counters restart. While locked,
					// only the unlock icon is restored; otherwise the controller panel is brought
					// back.
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
						bottomBarTime = 0;
						mLockTipsHideTime = 7;
						if (mLockScreen) {
							if (unlock != null && !unlock.isShown()) {
								unlock.setVisibility(View.VISIBLE);
							}
							if(!isHomeKeyPressed &&! isVisible ){
								switchSoftKeyBarVisiblity();
							}
						} else {
							if (!mShownPlayContollerPanel) { // 现在是隐藏模式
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
						if (mLockScreen && unlock != null && !unlock.isShown()) {
							unlock.setVisibility(View.GONE);
						}

					}
				}
			};
			
		}

		/********************* 播放列表 *******************************/
		player_playlist_layout = (RelativeLayout) findViewById(R.id.player_playlist_layout);
		setTopLayout();

		player_playlist1 = (RelativeLayout) findViewById(R.id.player_playlist1);
		player_playlist = (ListView) findViewById(R.id.player_playlist);
		
		player_playlist.setOnScrollListener(mOnScrollListener);
		// The playlist is one fifth of the screen width wide.
		RelativeLayout.LayoutParams playListParams = new RelativeLayout.LayoutParams(Global.screenWidth / 5,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		player_playlist.setLayoutParams(playListParams);
		player_playlist.setDivider(null);
		player_playlist_layout.setVisibility(View.GONE);
		// The adapter and the playlist button exist only for a non-empty list. A null or empty
		// list hides the button.
		if (playList != null && playList.size() > 0) {
			playerListAdapter = new PlayerListAdapter(CMPlayer.this);
			playerListAdapter.setList(playList);
			playerListAdapter.notifyDataSetChanged();
			playerListAdapter.setSelectIndex(playingIndex);
			player_playlist.setAdapter(playerListAdapter);
			player_playlist.setOnItemClickListener(mOnItemClickListener);
			// The list is scrolled to the top before it is first shown.
			player_playlist.scrollTo(0, 0);
			player_playlist_img.setVisibility(View.VISIBLE);
		} else {
			player_playlist_img.setVisibility(View.GONE);
		}
	}

}
