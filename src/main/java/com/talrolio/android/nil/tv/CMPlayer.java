/*
 * Runs the full-screen media player on top of a native decoder, which is reached through the
 * native methods at the end of the class. onCreate reads the file path and options from the
 * intent, builds the views and starts startPlayRunnable on a worker thread. That thread opens the
 * file natively, polls for the video size and returns to the UI thread through endWaitingRunnable.
 * endWaitingRunnable calls endOpen, which attaches a surface, starts playback and schedules a
 * one-second Timer whose Timer_Tick drives the seek bars, subtitles, panel auto-hide, cut preview
 * and end-of-file advance. The fields playerState and lastState are shared by every path: dialogs,
 * calls, screen-off, the home key, the floating mini window, the lock overlay, danmaku and video
 * cutting all go through switchPlayState, playerSeek, playNextOrPrev and playIndexOf.
 */
package com.talrolio.android.nil.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrolio.android.nil.net.MoboNetUtil;
import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.net.bean.FeedbackBean;
import com.talrolio.android.nil.net.bean.GetSubtitleBean;
import com.talrolio.android.nil.net.bean.MediaInfoBean;
import com.talrolio.android.nil.net.bean.PostSubtitleBean;
import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.adapter.PlayerListAdapter;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.DanmakuLib;
import com.talrolio.android.nil.tv.lib.DownloadData;
import com.talrolio.android.nil.tv.lib.DownloadService;
import com.talrolio.android.nil.tv.lib.LogData;
import com.talrolio.android.nil.tv.lib.MD5CheckLib;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.lib.screenshot.ScreenShotLib;
import com.talrolio.android.nil.tv.library.CPUInfo;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleListener;
import com.talrolio.android.nil.tv.subtitle.OpensubtitleLib;
import com.talrolio.android.nil.tv.subtitle.SubtitleDownloadThread;
import com.talrolio.android.recommend.lib.MoboShareTo;
import com.talrolio.android.view.DialogClickListener;
import com.talrolio.android.view.OnlineSubtitleDialogCreateLib;
import com.talrolio.android.view.PlaySpeedDialogCreateLib;
import com.talrolio.android.view.PlayerABLoopDialogLib;
import com.talrolio.android.view.PlayerScaleViewLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.RangeSeekBar;
import com.talrolio.android.view.ScreenShotDialogLib;
import com.talrolio.moboplayer.android.videocut.CutListener;
import com.talrolio.moboplayer.android.videocut.VideoCutLib;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import org.json.JSONObject;

/**
 * Player screen. The fields below hold the control panels, the subtitle and danmaku views, the
 * playlist and the lock overlay. All view changes go through the main-thread handler or the UI
 * listeners.
 *
 * Player activity. Native open calls run off the UI thread and report back through runOnUiThread;
 * Timer_Tick reads native state on each run to drive the controls, subtitles, cut playback and
 * auto-advance.
 *
 * Player activity. Key handling, orientation, subtitle search and offset, the loop range, video
 * cutting and play speed all live here.
 *
 * 提供操作界面,如播放暂停等控制
 *
 * 视频的主界面
 */
public class CMPlayer extends BaseActivity {
    /**
     * 播放器的动画持续时间
     */
    private static final int PANEL_ANM_TIME = 500;
    /**
     * 控制面板自动隐藏的时间
     */
    private static final int PANEL_AUTO_HIDE_TIME = 2;
    /**
     * Numeric order here is the order in which the ratio button steps through the modes. CUSTOM
     * must stay the highest, because the click handler wraps after it.
     */
    private static final int PLAY_DISPLAY_MODE_FULL_SCREEN = 0;
    /**
     * Stretch fills the whole screen area in changeScale, whatever the video's aspect ratio.
     */
    private static final int PLAY_DISPLAY_MODE_STRETCH = 1;
    /**
     * Cut scales the video to cover the screen while keeping its ratio, so part of the picture
     * lies outside the screen.
     */
    private static final int PLAY_DISPLAY_MODE_CUT = 2;
    /**
     * Square shows the video at its own pixel size; the ratio button labels this mode 100%.
     */
    private static final int PLAY_DISPLAY_MODE_SQUARE = 3;
    /**
     * Custom asks for a width:height ratio through showScaleDialog and fits that ratio inside the
     * screen.
     */
    private static final int PLAY_DISPLAY_MODE_CUSTOM = 4;

    /**
     * 播放进行状态
     */
    private static final int PLAY_STATE_PLAY = 1;

    /**
     * 播放暂停状态
     */
    private static final int PLAY_STATE_PAUSE = 0;

    /**
     * 播放停止状态
     */
    private static final int PLAY_STATE_STOP = 2;

    /**
     * Intent extra keys. startPlayer writes them as literal strings equal to these constants and
     * onCreate reads them back the same way, so renaming a value means changing both sides.
     */
    public static final String EXT_FILE_PATH = "EXT_FILE_PATH";
    public static final String EXT_START_TIME = "EXT_START_TIME";
    public static final String EXT_TOTAL_TIME = "EXT_TOTAL_TIME";
    /**
     * Holds newline-separated lines: the sound track index, the subtitle index, then the
     * hasSubTitle flag. onCreate keeps everything before the last newline as playParams for
     * nativeOpen.
     */
    public static final String EXT_SUBTITLE_SOUNDTRACK = "EXT_SUBTITLE_SOUNDTRACK";
    public static final String EXT_LOCAL_PLAY_LIST = "EXT_LOCAL_PLAY_LIST";// 本地播放列表
    public static final String EXT_PLAY_LIST = "EXT_PLAY_LIST";// 播放列表
    public static final String EXT_LOCAL_PLAY_INDEX = "EXT_LOCAL_PLAY_INDEX";// 本地播放列表中的位置
    /**
     * The loop modes number the items of the loop mode popup in order: off 0, list 1, random 2,
     * single 3, AB 4. exchangePlayerRecyleMode turns any value above loop_mode_AB back into off.
     */
    public static final int loop_mode_list = 1;
    /**
     * Sent by HideScaleTipThread three seconds after the ratio tip appears; the handler then hides
     * the tip and its container.
     */
    private static final int MSG_ID_HIDE_SCALETIP_AUTO = 1;
    /**
     * addSubtitle sends this id so that the subtitle switch icon follows the item's list,
     * whichever thread made the change.
     */
    private static final int MSG_ID_SHOW_SWITCH_SUBTITLE_BUTTON = 2;
    /**
     * checkAndLoadSubtitle sends show and hide from its worker thread, depending on the subtitle
     * on/off setting, because views may only change on the main thread.
     */
    private static final int MSG_ID_HIDE_SUBTITLE_VIEWS = 3;
    /**
     * A message with this id must carry a HashMap of subtitle paths as obj; the handler casts obj
     * to that type without checking.
     */
    private static final int MSG_ADD_SUBTITLE = 4;
    private static final int MSG_ID_SHOW_SUBTITLE_VIEWS = 5;
    /**
     * obj holds the comment text and arg1 the comment's play time in ms, which sendDanmaku casts
     * to int.
     */
    private static final int MSG_SEND_DANMU = 6;
    /**
     * Request code used for the subtitle file picker and for the player's own result. It is also
     * put into the PLAY_NEXT_ACTION broadcast as requestCode.
     */
    public static int REQ_CODE_PLAYER = 9751;
	// 窗口浮动成员变量
	// 窗口管理
    //小窗口管理器
    public static WindowManager mWindowManager = null;
    /**
     * Album art that initSmallViewLayout scales for the mini window; endOpen reuses it when a
     * music file opens inside an existing mini window.
     */
    public static Bitmap musicBitmap = null;
    public static boolean needExit = false;
    /**
     * Bare file name after the last slash, used for titles, logs and downloads. It is static so
     * that startPlayer can set it before the activity exists; playIndexOf sets it again for each
     * new item.
     */
    private static String filename = "";
    /**
     * One-second timer created by endOpen; playIndexOf and closePlayer cancel it.
     */
    Timer mTimer;
    /**
     * Resume position in ms. endOpen seeks to it after playback starts when it is above zero;
     * playIndexOf replaces it from the saved play time map.
     */
    private long mStartTime = 0;
    /**
     * Signed step in seconds of the current gesture seek. changeTime clears it after each step,
     * and procPanelHide clears it when the seek panel times out.
     */
    private int seekIngTime = 0;
    private ImageView iviewLight;
    private ImageView iviewHeavy;
    private float X, Y, Z;
    // tvSeekingTime: 显示“正在拖动:”
    private TextView tvSubtitle, tvSeekingTime;

    public static final int loop_mode_off = 0;
    public static final int loop_mode_random = 2;
    public static final int loop_mode_single = 3;
    public static final int loop_mode_null = 5;
    public static final int loop_mode_AB = 4;
    private static final int CutScaleMax = 60;
    private static final int CutScaleMin = 10;
    /**
     * Time of the last accepted startPlayer call; calls within 1500 ms after it are dropped.
     */
    private static long lastStartTime;
    /**
     * Step used by the seek buttons: seconds when Global.seek_by_percent is false, otherwise
     * percent of the duration.
     */
    public static int SEEK_INTERVAL_MIN = 84;
    /**
     * One of the loop_mode_ constants. It decides how playNextOrPrev and playerSeek move on at the
     * end of a file or of the AB range.
     */
    public int play_recyle_mode;

    /**
     * Play state saved before a dialog, cut mode, a screenshot, a pause or the home key. The
     * matching close path restarts playback only when this was PLAY.
     */
    int lastState = 0;

    private static int mSensorRotation = 0;

    private String mMediaInfo;
    /**
     * Worker thread running startPlayRunnable; a new one is started for each file that opens.
     */
    private Thread mOpenWaitingThread;

    /**
     * Created on demand, often on the subtitle worker thread. It is set to null after
     * closeAllSubtitle when switching files or stopping, so procTitle shows no text until
     * exchangeSubtitle builds it again.
     */
    private SubtitleLib mSubtitle;
    private IDanmakuView mDanmakuView;

    ListView player_playlist = null;
    RelativeLayout player_playlist_layout;

    /**
     * Hides the ratio tip three seconds after it is shown. The hide goes through the handler
     * because views must change on the main thread; each tap on the ratio button starts a new
     * thread.
     */
    class HideScaleTipThread extends Thread {
        @Override
        public void run() {
            try {
                sleep(3000);
                // The visibility is read on this worker thread; only the hide itself is posted to
                // the handler.
                if (scale_tip.getVisibility() == View.VISIBLE) {
                    Message msg = new Message();
                    msg.what = MSG_ID_HIDE_SCALETIP_AUTO;
                    handler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets isHomeKeyPressed when the system closes its dialogs because of the home key. onStop and
     * onRestart read that flag to choose, by Global.operation_of_home_key, between the mini
     * window, closing, or only pausing.
     */
    public class HomeKeyBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_RECENT_APPS = "recentapps";
        static final String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // The reason extra may be missing; without it the flag stays as it is.
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        // 表示按了home键,程序直接进入到后台
                        isHomeKeyPressed = true;
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) {
                        // 表示长按home键,显示最近使用的程序列表
                    }
                }
            }
        }
    }

    // 锁屏状态下，一个全屏黑板。挡住控制事件
    private RelativeLayout flLockPanel;
    /**
     * Full-screen parent of mSurfaceView. The surface moves between this layout and
     * smallVideoViewLayout when the mini window opens or closes.
     */
    private FrameLayout flVideoView;
    /**
     * Root of the video screen; mOnTouchListener_2 is attached to it for pinch zoom and gestures.
     */
    private FrameLayout flMain;// 视频主界面
    // 调节亮度面板
    private FrameLayout flLight;
    private FrameLayout flSeekPanel;
    // 调节音量面板
    private RelativeLayout flVoice;

	// AudioManager
    AudioManager audioManager;
    Button barrage_cancel, barrage_ok;
    ImageView batteryBg, batteryCharging, batteryValue;
    LinearLayout bottom_layout;
    ImageButton btnClose, btnFullScreen, btnInfo, btnOption, btnPlay, btnSeek, btnSeekBack;
    // btnSeekingOk, btnSeekingCancel: “确定”，“取消”
    private Button btnSeekingCancel, btnSeekingOk;
    TextView bullet_screen, channel;
    LinearLayout check_layout;
	// 音量控制
	// 亮度控制
	/**
	 * Description:改变音量
	 */
    /**
     * -1 marks an unchanged value that stopPlay does not save; currentLight uses the same mark.
     */
    // currenVolume: 原始声音值
    float currenVolume = -1, currentLight = -1;
    /**
     * Cut range in seconds, taken from the range bar. cut_go turns the values into time strings
     * for VideoCutLib, and Timer_Tick ends the cut preview at cutStopTime.
     */
    float cutStartTime, cutStopTime, cutTotalTime;
    ImageButton cut_back, cut_go, cut_play;
    TextView cut_hight_time, cut_low_time, cut_play_curtime, cut_play_totaltime, cut_total_time;
    RelativeLayout cut_loading, cut_top_layout;
    SeekBar cut_seekbar;
    LinearLayout cut_view_layout;
    TextView dialog_title, feedback;
    Button feedback_cancel, feedback_ok;
    /**
     * Screen size cached by MyGestureListener.onScroll. onConfigurationChanged sets both to 0 so
     * the next gesture measures the rotated screen.
     */
    int h, w;
    ImageView imageSubtitle;
    EditText input_barrage, input_contact, input_feedback;
    /**
     * Remembers whether the user chose the thumbnail seek bar, so that turning back to landscape
     * restores it.
     */
    boolean isSeekImageVisible;
    ToggleButton leftChannel, rightChannel;
    // llMid: 中间栏目（提示音量，快进倍数等）
    // llInfoPanel: 信息描述面板
    // llLoadingPanel: 文件载入面板
    private LinearLayout llInfoPanel, llLoadingPanel, llMid;
    LinearLayout llSlideBarLeft;
    ImageView lockedScreen;
    /**
     * Window attributes read once and reused for brightness changes by onCreate and changeLight.
     */
    WindowManager.LayoutParams lp;
    private BatteryInfo mBatteryInfo;
    GestureDetector mGestureDetector;
    LinearLayout mMaskControllerPanel;
    private BaseDanmakuParser mParser;
    // 播放控制面板
    LinearLayout mPlayContollerPanel;
    RangeSeekBar mRangeSeekBar;
    ScreenShotDialogLib mScreenShotDialogLib;
	// 播放视频 的 view
    NativeSurfaceView mSurfaceView;
    LinearLayout mTopMessagePanel;
    TextView online_subtitle, open_subtitle;
    CheckBox open_barrage;
    LinearLayout open_barrage_check_layout;
    FrameLayout play_main_layout;
    ImageView play_mode;
    // 主栏目进度条
	// progress bar
    SeekBar playerSeekBar;
    ImageView player_back, player_center_image;
    RelativeLayout player_playlist1;
    ImageView player_playlist_img;
    ImageView player_quick_seek_invisible, player_quick_seek_visible;
	// 快进图层和关键帧
    QuickSeekView player_seek_image;
    TextView player_subtitle_adjust_amount;
    ImageView player_subtitle_adjust_decrease, player_subtitle_adjust_increase;
    //切换按钮
    ImageButton player_video_cut_btn;
    FrameLayout player_video_cut_layout;
    AlertDialog screenShotProgress;
    LinearLayout searchSubtitleLocal, searchSubtitleOnline;
    //搜索条
    private FrameLayout seek_layout;
    private int seekingPanelTime;
    ImageButton small_close, small_decrease, small_enterance, small_increase, small_logo;
    TextView speed, subtitle, subtitle_adjust;
    Button subtitleAfter, subtitlePrev;
    LinearLayout switchSubtitle;
    // Subtitle switch view
    ImageView switch_subtitle;
    TextView tip_msg;
    // tvDtime: 现在时间
    // tvLight: 亮度百分比
	/**
	 * Description: 播放鼠标时间的显示
	 */
    private TextView tvCurrTime, tvDtime, tvFps, tvInfo, tvLight;
    TextView tvMessage;
    // tvVolume: 音量百分比
    private TextView tvMidCurrentTime, tvVolume;
    TextView tv_info, tv_path, tvscreenmode;
    FrameLayout video_cut_seek_layout;
	// System.ui.visibility listener
    View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = null;
    Toast toast = null;
    /**
     * Last size given to the surface by changeScale or resizeVideoView. controlSystemBar applies
     * it again when navigation is hidden; 0 means no size yet.
     */
    int lastVideoWidth = 0;
    int lastVideoHeight = 0;
	// Android SDK version
    int mSdkVersion = 0;
	// -1: not initialized; 1-4: orientation derived from the device angle
    int interval = -1;
    /**
     * Orientation bucket last acted on. The sensor listener requests a new orientation only when
     * initInterval gives a different bucket.
     */
    int lastInterval = -1;
    WifiManager wifiManager = null;
    /**
     * When true, Timer_Tick writes the native frame rate and decode time into tvFps.
     */
    boolean showFps = false;
    LinearLayout playerLayout = null;
    private ImageView musicLogo = null;
	/**
	 * Description: 左右拉动改变音量或亮度的定义
	 */
    LinearLayout llVolumeAndLight = null;
    // playerState:0,playing;1:pause;2:end
	// 播放状态: 0暂停, 1播放
    // 1: Playing; 0: Pause
    int playerState = PLAY_STATE_STOP;
	/**
	 * 显示比例 0按比例适应 1全屏拉伸 2按比例铺满 3原始尺寸 4自定义
	 */
	// 屏幕显示模式
    int displayMode = 0;
	/**
	 * 自定义比例的宽度
	 */
    int displayCustomScaleWidth = 0;
	/**
	 * 自定义比例的高度
	 */
    int displayCustomScaleHeight = 0;
    /**
     * True while the user drags the seek bar or a horizontal gesture seeks. Timer_Tick skips all
     * of its work meanwhile, so the clock does not move the bar under the finger.
     */
    boolean isPlayerSeekBarTracking = false;
	/**
	 * 显示工具栏
	 */
    // Whether to display the main
											// control panel
    boolean mShownPlayContollerPanel = true;
	/**
	 * 判断是否是第一次加载
	 */
    boolean isFirst = true;
	/**
	 * 判断是不是第一次切换到视频裁剪
	 */
    // Clipped layout
    boolean isCutFirst = true;
    /**
     * Whether the system bars are meant to be shown; switchSoftKeyBarVisiblity flips it and
     * chooses the flags from it.
     */
    boolean isVisible = true;

    /**
     * Decoded video size that the open thread reads from NativeSurfaceView. changeScale and
     * resizeVideoView do nothing while either one is 0.
     */
    private int videoWidth = 0, videoHeight = 0;

    private String lastSubtitleText;

	/**
	 * 底部布局显示的时间
	 */
    int bottomBarTime = 0;
    /**
     * UNSPECIFIED measure specs, set in onCreate, that let panels report their natural size for
     * margin calculations before layout.
     */
    int heightSpec = 0;

    int widthSpec = 0;

    Button switchSubtitleBut, localSubtitleBut, onLineSubtitleBut;
    View bottomBg, bottomValue, topBg, topValue;
    TextView topTitle, bottomTitle;
    //尺寸提示
    TextView scale_tip;
    MarqueeText tvFileName;
    TextView tv_play_next;
    /**
     * Writes the sensor angle into angulation. A value of -1, which the listener gives when the
     * angle is unknown, falls into the upright bucket.
     */
    OrientationEventListener mOrientationEventListener = null;
    // mobile's angulation
    int angulation = 0;
    // mobile's default orientation is vertical
    boolean isVerticleDefault = true;
    boolean hasChecked = false;
    Display mDisplay = null;
    //窗口参数
    WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
    //小窗口
    public RelativeLayout smallVideoView = null;
    FrameLayout smallVideoViewLayout = null;
    ImageView small_video_window_contraller = null;
    ImageView smallVideoMusic = null;
    ImageView smallPlay = null;
    SeekBar smallSeek = null;
    LinearLayout bottomBar = null;
    // if need startVideoWindow
    //返回到播放列表时，使用内嵌浮框播放
    boolean needMiniVideoWindow = true;
	// 固定到播放器场景中
    boolean showingVideoWindow = false;
    /**
     * Set false by a share result in onActivityResult. When it is true, onStop skips opening the
     * mini window once and clears it.
     */
    public boolean needResumeToStart = false;
    ImageView smallLogo = null;
    PhoneScreenReceiver mPhoneScreenReceiver = null;
    TelephonyManager mTelephonyManager = null;
    PhoneCommingListener mPhoneCommingListener = new PhoneCommingListener();
    IntentFilter filter = null;
    /**
     * Set by isStreaming(String) from the URL scheme. Streams get the download entry, no cut
     * button and no thumbnail seek.
     */
    boolean isStreaming = false;
	/**
	 * 下载布局
	 */
    LinearLayout downloadLayout = null;
    ImageView downloadImage = null;
    ImageView screenShot = null;
    /**
     * Per-file subtitle offset in ms, changed in steps of 500 by the side panel buttons. onCreate
     * loads it and release saves it under the file's key.
     */
    long subtitleLoadDely = 0;
    TextView subtitleCalibration = null;
    // Subtitle calibration layout
    LinearLayout subtitleCalibratLayout = null;
    /**
     * Progress bar of the subtitle dialog; it stays null until that dialog has been shown once.
     */
    ProgressBar searchProgress = null;
	// if is Local or online subtitle
    boolean isGotSubtitle = false;
    /**
     * Set when a call rings during full-screen play. onStop then only pauses, and onRestart
     * resumes if lastState was PLAY.
     */
    boolean isRingCame = false;
    /**
     * Play log filled in by endWaitingRunnable; setPlayerResult adds it to the operation log
     * together with the end time.
     */
    LogData mLogData = null;
    LinearLayout weiqianVideoLayout = null;
    /**
     * Read from settings in onCreate, moved on 1, 2, 3, 1 on each open, and saved back in release.
     */
    public int lastType = 0;
    PlayerScaleViewLib mPlayerScaleViewLib = null;
    HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;
    SharedPreferences.Editor edit = null;
    /**
     * Makes the panels visible once a show animation ends; the top panel follows the battery
     * message setting.
     */
    Animation.AnimationListener mAnmShowListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            mPlayContollerPanel.setVisibility(View.VISIBLE);
            seek_layout.setVisibility(View.VISIBLE);
            if (Setting.bShowBettoryMsg) {
                mTopMessagePanel.setVisibility(View.VISIBLE);
            } else {
                mTopMessagePanel.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Attached to the hide animations in switchPlayContollerPanel. The views stay visible while
     * they slide out and are set to gone only here, when an animation ends.
     */
    Animation.AnimationListener mAnmHideListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            mPlayContollerPanel.setVisibility(View.GONE);
            seek_layout.setVisibility(View.GONE);
            mTopMessagePanel.setVisibility(View.GONE);
            player_playlist_layout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);
            player_video_cut_btn.setVisibility(View.GONE);
        }
    };
    /**
     * Moves displayMode to the next ratio, changes the button icon and tip text, rescales the
     * surface and schedules the tip to hide. The custom mode also pauses playback and asks for a
     * ratio; the dialog's buttons restart playback through lastState.
     */
    View.OnClickListener mFullScreenOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // 切换画面比例
            bottomBarTime = 0;
            // After CUSTOM the mode goes back to FULL_SCREEN, so five taps cycle through every
            // mode.
            displayMode++;
            if (displayMode > PLAY_DISPLAY_MODE_CUSTOM)
                displayMode = PLAY_DISPLAY_MODE_FULL_SCREEN;

            if (displayMode == PLAY_DISPLAY_MODE_FULL_SCREEN) {
                btnFullScreen.setImageResource(R.drawable.video_player_ratio_full_screen);
                scale_tip.setText("全屏");
            } else if (displayMode == PLAY_DISPLAY_MODE_STRETCH) {
                btnFullScreen.setImageResource(R.drawable.video_player_ratio_stretch);
                scale_tip.setText("拉伸");
            } else if (displayMode == PLAY_DISPLAY_MODE_CUT) {
                btnFullScreen.setImageResource(R.drawable.video_player_ratio_cut);
                scale_tip.setText("剪切");
            } else if (displayMode == PLAY_DISPLAY_MODE_SQUARE) {
                btnFullScreen.setImageResource(R.drawable.video_player_ratio_11);
                scale_tip.setText("100%");
            } else if (displayMode == PLAY_DISPLAY_MODE_CUSTOM) {
                btnFullScreen.setImageResource(R.drawable.video_player_ratio_custom);// 自定义
                try {
                    // lastState is saved before pausing so that the scale dialog knows whether to
                    // restart playback when it closes.
                    lastState = playerState;
                    if (playerState == PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showScaleDialog();
            }

            if (llMid.getVisibility() == View.VISIBLE)
                llMid.setVisibility(View.GONE);
            if (llVolumeAndLight.getVisibility() == View.GONE)
                llVolumeAndLight.setVisibility(View.VISIBLE);
            flVoice.setVisibility(View.GONE);
            flLight.setVisibility(View.GONE);
            scale_tip.setVisibility(View.VISIBLE);
            // changeScale runs at once with the old custom ratio; the dialog's OK runs it again
            // with the new one.
            changeScale();
            new HideScaleTipThread().start();

        }
    };
    /**
     * Created in a field initializer, so it binds to the looper of the thread that builds the
     * activity, which is the main thread. The message ids 1 to 6 must stay distinct.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ID_HIDE_SCALETIP_AUTO:
                    llVolumeAndLight.setVisibility(View.GONE);
                    scale_tip.setVisibility(View.GONE);
                    break;
                case MSG_ADD_SUBTITLE:
                    // Unchecked cast: obj must be a HashMap<String,String> whose keys are subtitle
                    // file paths.
                    HashMap<String, String> selectedSubtitleList = (HashMap<String, String>) msg.obj;
                    if (selectedSubtitleList != null && selectedSubtitleList.size() > 0) {
                        addSubtitle(null, selectedSubtitleList);
                        exchangeSubtitle();
                    }
                    break;
                case MSG_SEND_DANMU:
                    // Builds a danmaku item from the text and the time in arg1 and adds it to the
                    // view, here on the main thread.
                    mDanmakuView.addDanmaku(DanmakuLib.getBaseDanmuku(CMPlayer.this, msg.obj.toString(), msg.arg1));
                    break;
                case MSG_ID_SHOW_SUBTITLE_VIEWS:
                    imageSubtitle.setVisibility(View.VISIBLE);
                    tvSubtitle.setVisibility(View.VISIBLE);
                    break;
                case MSG_ID_HIDE_SUBTITLE_VIEWS:
                    tvSubtitle.setVisibility(View.GONE);
                    imageSubtitle.setVisibility(View.GONE);
                    break;
                case MSG_ID_SHOW_SWITCH_SUBTITLE_BUTTON:
                    // Shows the switch icon only when the current item has at least one subtitle.
                    if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
                        switch_subtitle.setVisibility(View.VISIBLE);
                    } else {
                        switch_subtitle.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Shared by two popups: the subtitle chooser anchored on switch_subtitle and the loop mode
     * list anchored on play_mode. relatedView tells which one is answering.
     */
    PopupWindowCreateLib.OnPopwindowSelectedListener mOnPopwindowSelectedListener = new PopupWindowCreateLib.OnPopwindowSelectedListener() {
        public void selectItem(int selectIndex, PopupWindow popWindow, View relatedView) {

            if (relatedView == switch_subtitle && currentItem != null) {
                // Stores the index and lets the item update each subtitle's selected flag;
                // exchangeSubtitle then opens or closes the files to match.
                currentItem.subtitleSelectedIndex = selectIndex;
                currentItem.exchangeSubtitleSelectState(selectIndex);
                exchangeSubtitle();
            }

            if (relatedView == play_mode) {
                if (popWindow != null) {
                    popWindow.dismiss();
                }
                // The popup's index is used directly as a loop_mode_ value, so the order of items
                // in the loop mode array must match those constants.
                play_recyle_mode = selectIndex;
                exchangePlayerRecyleMode(false);
            }
        }

        @Override
        public void onOptionalStateChanged(boolean isSelect, View relatedView) {
        }

        @Override
        public void onScrolling(View relatedView) {
            // Scrolling the popup counts as interaction and keeps the controls from hiding.
            bottomBarTime = 0;
        }
    };

    /**
     * Pinch zoom in resizeVideoView keeps the surface width between these two values, in pixels.
     */
    int minVideoWidth = 240;
    int maxVideoWidth = 2160;
    Dialog scaleDialog = null;

    // fileName: Name of the current playing videofile
    // playParams: Parameters passed when playing
    String fileName = "", playParams = "";
    boolean hasNativeSubtitle = false;
    boolean showInnerSubtitle = true;
    int innerSubtitleCount = 0;
    ImageView unLockScreen = null;
    WindowManager windowManager = null;

    RelativeLayout lockLayout = null;
    /**
     * Attached to the lock overlay window. Any touch shows the unlock icon and consumes the event,
     * so nothing reaches the player beneath.
     */
    View.OnTouchListener mOnTouchListener_3 = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (v == lockLayout && unlock != null&&!unlock.isShown()) {
                unlock.setVisibility(View.VISIBLE);
            }
            return true;
        }
    };
	// Screen lock.
    ImageView unlock = null;
    /**
     * Chooses what the lock tips show: display_progress shows the battery and play progress bars;
     * display_nothing, or any other value, shows none of them.
     */
    String screenLockSetting = "";
    FrameLayout.LayoutParams batteryParams = null;
    TextView batterInfo = null;
    LinearLayout batteryInfoLayout = null;
    LinearLayout llSlide = null;
    FrameLayout llSlideBarRight = null;
    /**
     * Media library entry of the playing file. It can be null for files outside the library, so
     * most subtitle paths check it first.
     */
    MediaLibrary.MediaItem currentItem = null;
    boolean fromPlaylist = false;

    /**
     * Scrolling the playlist resets the auto-hide count so the panel stays while the user browses.
     */
    protected AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            bottomBarTime = 0;

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {


        }

    };

    /**
     * Tapping the entry already playing only moves the highlight; any other entry opens that file
     * through playIndexOf.
     */
    protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (playingIndex != position)
                playIndexOf(position);
            playerListAdapter.setSelectIndex(position);
        }

    };


    PlayerListAdapter playerListAdapter;
    /**
     * Replaced in onCreate by the list from the intent, which may be null; most uses check for
     * null first.
     */
    ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<MediaLibrary.MediaItem>();
    /**
     * Index of the playing entry in playList. playNextOrPrev moves it and playIndexOf opens the
     * entry it points to.
     */
    int playingIndex = 0;
    SharedPreferences sp = null;

	// Point 2 on touch
	View.OnTouchListener mOnTouchListener_2 = new View.OnTouchListener() {
		// The 3 states (events) which the user is trying to perform
		static final int	NONE = 0;
		// Pinch state for the main view: DRAG after one finger goes down, ZOOM once two fingers
		// are more than scaleBase pixels apart.
		static final int	DRAG = 1;
		static final int	ZOOM = 2;
		int	action_mode = NONE;

		// Finger spacing when the second finger went down. It stays fixed during the pinch, so
		// fingers held apart keep enlarging the video by 5% on every fifth move.
		float	oldDist = 1.f;
		float	newDist = 1.f;
		final int	scaleBase = 30;

		// Counts qualifying moves; only every fifth one resizes, which slows the zoom down.
		int flag = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int	action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				action_mode = DRAG;

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Fingers closer than 30 px do not start a zoom.
				if(oldDist > scaleBase) {
					action_mode = ZOOM;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if(action_mode == ZOOM) {

					newDist = spacing(event);
					// A change of more than 10 px either way counts. With oldDist 200, a newDist
					// of 215 grows the video by 5% and one of 185 shrinks it by 5%.
					if(Math.abs(newDist - oldDist) > 10) {
						if((flag++ % 5) == 0) {
							if(newDist - oldDist > 10) {
								resizeVideoView(1.05f);
							}
							else if(oldDist - newDist > 10) {
								resizeVideoView(0.95f);
							}
						}
					}
					// Zoom moves are consumed here, so the gesture detector does not also read
					// them as a seek or a volume scroll.
					return true;
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				action_mode = NONE;

				// Lifting a finger ends any seek drag and gesture scroll, which lets Timer_Tick
				// update the controls again.
				isPlayerSeekBarTracking = false;
				isGestureScrolling = false;

				// The middle time panel stays visible for one second after the finger lifts.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						llMid.setVisibility(View.GONE);
					}
				}, 1000);

				break;
			}

			// All remaining events go to the gesture detector for taps, scrolls, flings and long
			// press.
			mGestureDetector.onTouchEvent(event);

			return true;
		}

	};

	/**
	 * Turns each channel fully on or off through the AudioTrack's stereo volume; with both
	 * unchecked the track is silent. Nothing happens before an AudioTrack exists.
	 */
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

				// Highlights the channel buttons that are on.
				leftChannel.setBackgroundResource(leftChannel.isChecked() ? R.drawable.audio_channel_focus
						: R.color.transparent);
				rightChannel.setBackgroundResource(rightChannel.isChecked() ? R.drawable.audio_channel_focus
						: R.color.transparent);

				mAudio.setStereoVolume(left, right);
			}
		}
	};

	/**
	 * Runs on a worker thread. It opens the file natively and waits up to 100 × 50 ms, about five
	 * seconds, for the decoder to report a video size, then hands over to the UI thread. Files
	 * that never report a size still finish after the wait; a negative open result shows an error
	 * and closes the player.
	 */
	Runnable startPlayRunnable = new Runnable() {

		public void run() {
			NativeLibrary.loadNativeLibrary();
			// playParams holds whatever the field has now: the track string from the intent or
			// from playIndexOf, or, once ticks have run, the last position string that Timer_Tick
			// wrote.
			final int ret = nativeOpen(fileName, NativeLibrary.getSDKVersionNumber(), playParams, CPUInfo.cpuCount);
			if(ret >= 0) {
				// Music files are flagged to the native side right after a successful open.
				if(MediaLibrary.checkIsMusic(fileName)) {
					nativeSetIsAudioFile();
				}
				// getFileInfo may finish the activity; the size wait below still runs.
				getFileInfo();
				
				int i = 100;
				while(i-- > 0) {
					try {
						Thread.sleep(50);
					}
					catch(InterruptedException e) {
						e.printStackTrace();
					}
					// Both values stay 0 until the native decoder knows the frame size.
					videoHeight = NativeSurfaceView.getVideoHeight();
					videoWidth = NativeSurfaceView.getVideoWidth();

					if(videoHeight > 0 && videoWidth > 0) {
						runOnUiThread(endWaitingRunnable);
						break;
					}
				}
				// If the loop found a size, endWaitingRunnable was already posted; otherwise it is
				// posted now so that files without a size still start.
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

						// needMiniVideoWindow is cleared first so that onStop finishes the
						// activity instead of opening a mini window.
						needMiniVideoWindow = false;
						finish();
					}
				});
			}
		}
	};

	/**
	 * Toggles the battery percentage text. tvMessage, the battery icon and the battery layout all
	 * share this listener.
	 */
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

	/**
	 * Runs on the UI thread once the open thread is done. endOpen builds the surface and starts
	 * playback, then a play log entry is filled from the media item or, without one, from the file
	 * itself.
	 */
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
					// Streams and missing files are logged with a size of 0MB.
					mLogData.setSize("0MB");
				}
				mLogData.setDuration("0");
			}
			// Passes the path and duration so the thumbnail seek view can prepare its frames for
			// this file.
			player_seek_image.setImageOf(fileName, (int) nativeGetDurationTime());
			// A saved volume above the system maximum comes back as a multiplier: with a maximum
			// of 15 and a saved 22.5, the native side plays 1.5 times louder. It is skipped while
			// volume is still 0.
			if(volume > 0 && currenVolume > volume) {
				nativeSetVolumeMultiplier(currenVolume / volume);
			}
		}
	};

	public long SUBTITLE_DEFER_TIME = 500;

	/**
	 * Subtitle offset in ms set by the adjust popup in steps of 300. Unlike subtitleLoadDely it is
	 * not saved per file.
	 */
	public int subtitleDelay = 0;
	long time = 0;
	boolean hasStart = false;
	/**
	 * Timer ticks since the side panel was opened or used; at 7 or more the tick closes the panel.
	 */
	int rightToolsBarTime = 0;
	/**
	 * Play position in ms as an int, refreshed each tick; changeTime starts its gesture seek from
	 * it.
	 */
	int currentTime = 0;

	/**
	 * Runs on the UI thread once a second. Nothing is updated while paused, stopped or while the
	 * user drags. Otherwise it advances the auto-hide counters, reads the native clock and
	 * duration, draws subtitles, ends a cut preview, and at the end of the file moves on through
	 * playNextOrPrev.
	 */
	private Runnable Timer_Tick = new Runnable() {

		public void run() {
			if(isPlayerSeekBarTracking == false && playerState == PLAY_STATE_PLAY) {
				// bottomBarTime counts idle seconds; input handlers set it back to 0.
				bottomBarTime++;
				// After 7 idle seconds the controls hide. If they are already hidden, the system
				// bars are hidden instead, unless the home key was pressed.
				if(bottomBarTime >= 7) {
					bottomBarTime = 0;
					if(mShownPlayContollerPanel) {
						switchPlayContollerPanel();
					}
					else if (! isHomeKeyPressed) {
						isVisible = true;
						switchSoftKeyBarVisiblity();
					}

					// The floating unlock icon hides together with the controls.
					if (unlock != null) {
						if (unlock.isShown()) {
							unlock.setVisibility(View.GONE);
						}
					}
				}

				// Counts down the lock tips, volume, brightness and seek panels.
				procPanelHide();

				rightToolsBarTime++;
				// The side panel is closed by simulating a tap on its left bar, which also hides
				// the system bars again.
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
				// The position is kept as a string so that onRestart can seek back to it when
				// returning from the mini window.
				playParams = String.valueOf(currTime);

				if(Setting.bShowSubtitleOrNot == true) {
					procTitle(currTime);
				}
				else {
					tvSubtitle.setVisibility(View.GONE);
				}

				// Cut preview plays from cutStartTime and pauses once the clock, in seconds,
				// reaches cutStopTime; the cut bar is then moved back to the start.
				if (isCutPlay && playerState == PLAY_STATE_PLAY && currTime/1000>=cutStopTime) {
					switchPlayState();
					isCutPlay = false;
					cut_seekbar.setProgress((int)cutStartTime);
				}

				// The end of a file needs the clock at or past the duration, the native end flag
				// and a playing state. The lock is released first so that the next file shows its
				// controls.
				if(currTime >= dtime && nativeGetEnd() == 1 && playerState == PLAY_STATE_PLAY) {
					if(mLockScreen) {
						unlockPanel();
					}

					// This pause is followed by playIndexOf, which pauses and closes before the
					// new open; endOpen then restarts playback.
					switchPlayState();
					playNextOrPrev(true);
				}
				else {
					if(showFps) {
						String fpsString = "";
						if(fps >= 0) {
							// The native value is in hundredths, so 2997 prints as FPS:29.97.
							fpsString = String.format("FPS:%d.%02d[vda:%d]",(fps/100),(fps%100),(decTime));
						}
						tvFps.setText(fpsString);
					}

					if(dtime > 0 && player_seek_image.isShown()) {
						// The thumbnail bar takes a percentage: 30000 ms of 120000 ms gives 25.
						player_seek_image.setProgress((int)((currentTime)*100L/dtime));
					}
					tvCurrTime.setText(playtime2Display(currTime));
					tvDtime.setText(playtime2Display(dtime));
					// Both bars count whole seconds, so a duration of 95500 ms gives a maximum of
					// 95.
					playerSeekBar.setMax((int)dtime/1000);
					playerSeekBar.setProgress((int)currTime/1000);
					
					if (isCut && isCutPlay) {
						cut_seekbar.setProgress((int)currTime/1000);
					}
					
					if(smallSeek != null) {
						if(dtime != 0) {
							// The mini window bar uses 0-100 percent and is skipped when the
							// duration is 0.
							int prog =(int)(100 * currTime / dtime);
							smallSeek.setProgress(prog);
						}
					}


					// The battery figures and file name are refreshed only while the top panel is
					// visible.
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

    /**
     * Whether the last result asked for the next item; onStop passes it on in the PLAY_NEXT_ACTION
     * broadcast.
     */
    private boolean hasNext = false;
    /**
     * Opens the file again and waits up to 30 × 50 ms for a video size, then posts
     * endPlayerRunnable on the UI thread whether or not a size came.
     */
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

    /**
     * Starts playback if needed, sizes the mini window from the video at scale 1 and moves it to
     * position (1, 1).
     */
    Runnable endPlayerRunnable = new Runnable() {
        public void run() {
            if(playerState != PLAY_STATE_PLAY) {
                switchPlayState();
            }

            rescaleVideoView(1.f);
            updateViewPosition(1, 1);
            Log.e("CMPlayer", "hasPlayed-->" + nativeGetDurationTime());
        }
    };

	/**
	 * Screen-bright wake lock held while playing, alongside the window's keep-screen-on flag;
	 * isScrrenOn tells whether it is held.
	 */
	PowerManager.WakeLock mWakeLock = null;

	boolean isScrrenOn = false;

	/**
	 * Set by release so that onDestroy does not release a second time.
	 */
	boolean isDestroied = false;
	/**
	 * AudioTrack created by newAudioTrack; the channel listener and closePlayer use it.
	 */
	public AudioTrack mAudio = null;

	/**
	 * Shared by the seek buttons, volume keys, D-pad keys and tvSeekingTime; the view passed in
	 * selects forward, back or the pending gesture offset. A target at or past the end moves to
	 * the next file instead of seeking.
	 */
	View.OnClickListener seekOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Seeking is ignored until the first open has set a play state.
			if(playerState != PLAY_STATE_STOP) {
				long currTime = nativeGetCurrTime();
				long dtime = nativeGetDurationTime();

				if(v == btnSeek) { // next
					bottomBarTime = 0;
					if(!Global.seek_by_percent) {
						// With a step of 84 seconds, a press at 60000 ms targets 144000 ms.
						currTime = currTime + SEEK_INTERVAL_MIN * 1000;
					}
					else {
						// By percent: 84 percent of a 100000 ms file added to 10000 gives 94000; a
						// result past the end is set to the duration, which then moves on to the
						// next file.
						currTime = currTime + (SEEK_INTERVAL_MIN * dtime / 100);
						if(currTime > dtime) {
							currTime = dtime;
						}
					}
				}
				else if(v == tvSeekingTime) {
					// Applies the offset, in seconds, that the gesture left in seekIngTime, and
					// clears it.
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
						currTime = currTime -(SEEK_INTERVAL_MIN * dtime / 100);
						if(currTime < 0) {
							currTime = 0;
						}
					}
				}

				// Reaching the end counts as finishing the file.
				if(currTime >= dtime) {
					playNextOrPrev(true);
				}
				else {
					if(currTime > dtime) {
						currTime = dtime;
					}
					// Seeking back before the start lands at 0.
					if(currTime < 0) {
						currTime = 0;
					}

					playerSeek(currTime);
				}
			}
		}
	};

	/**
	 * Compared in getFileInfo with a value derived from the native file info; when they differ,
	 * the player closes.
	 */
	int mFileKey = 323234312;

	/**
	 * System maximum of the music stream, read when audioManager is first fetched; 0 until then.
	 */
	int volume = 0;
	/**
	 * Ticks left before the volume panel hides; each change sets it to 3.
	 */
	int volumeShowTime = 0;
	/**
	 * 音量和亮度显示时间
	 */
	int lightShowTime = 0;
	/**
	 * True after the first scroll event of a gesture. changeTime runs on that first event and
	 * afterwards only on events whose x distance is a multiple of 3.
	 */
	boolean isGestureScrolling = false;

	ScreenShotLib mScreenShotLib = null;

	boolean isScreenShoting = false;
	/**
	 * Read when a capture finishes; when set, the bitmap is freed instead of shown.
	 */
	boolean isScreenShotCancel = false;

	/**
	 * Restarts playback when the screenshot dialog closes, unless it closed to share, and only if
	 * playback was on before the capture.
	 */
	ScreenShotDialogLib.ScreenShotDialogListener mScreenShotDialogListener = new ScreenShotDialogLib.ScreenShotDialogListener() {
		@Override
		public void onDismiss() {
			isScreenShoting = false;
			if(mScreenShotDialogLib != null && mScreenShotDialogLib.isShare == false) {
				if(lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
					// Setting PAUSE first makes switchPlayState take its play branch.
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
			}
			// The dialog object is dropped so that a new capture builds a new one.
			mScreenShotDialogLib = null;
		}
	};

	/**
	 * Only the ScreenShotBean variant does anything: it closes the progress dialog and then shows
	 * the shot, or resumes playback when no bitmap came back.
	 */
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

			screenShotProgress.dismiss();
			if(isScreenShotCancel) {
				// A cancelled capture frees its bitmap at once because no dialog will use it.
				if(shot != null && !shot.isRecycled()) {
					shot.recycle();
				}
			}
			else {
				if(shot == null) {
					if(lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
						playerState = PLAY_STATE_PAUSE;
						switchPlayState();
					}
				}
				else {
					showScreenShotDialog(shot, mScreenShotData);
				}
			}
		}
	};
	/**
	 * True while the controls are locked; keys and touches then only show the lock tips.
	 */
	private boolean mLockScreen = false;
	/**
	 * Lock state saved in onStop, because onStop unlocks; onResume locks again from it.
	 */
	private boolean mLastLockScreen = false;

	/**
	 * Ticks until the lock tips hide. While it is 0, procPanelHide hides them on every tick; a
	 * negative value leaves them alone.
	 */
	private int mLockTipsHideTime = 0;

	// 上下面板
	LinearLayout toolsBar = null;

	int topBarHeight = 0;
	/**
	 * Minimum mini window width, taken from Global; rescaleVideoView derives the minimum height
	 * from it and the video ratio.
	 */
	int minWidth = Global.windowMiniWidth;
	/**
	 * 0 means not yet computed; rescaleVideoView derives it on first use and initSmallViewLayout
	 * sets it back to 0.
	 */
	int minHeight = 0;
	int maxWidth = 0;
	int maxHeight = 0;

	/**
	 * Current mini video size in pixels, without the tool bar; each zoom step rescales it and
	 * restoreWindow applies it again.
	 */
	int miniVideoWidth = 0;
	int miniVideoHeight = 0;
	/**
	 * Video width divided by height, set together with minHeight.
	 */
	float videoScale = 0;


	// 触摸拖动、双击支持
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		// Touch handling for the floating mini window and its minimized logo: one finger drags the
		// window, two fingers resize it, and two taps within 900 ms near the same place toggle
		// playback.
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		// Raw screen coordinates of the current event; raw values are used because the window
		// itself moves under the finger.
		float endX;
		float endY;
		// Offset from the window corner to the finger, taken on down, so the grab point stays
		// under the finger while dragging.
		float disX;
		float disY = 0;

		// Double-tap detection: 0 means no tap is pending. The second tap compares times and
		// window positions, and then both values are reset.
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
			// Any touch restarts the myHandler hide count and brings the tool bars back.
			times = 0;
			if (toolsBar.getVisibility() == View.GONE) {
				toolsBar.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// For example, touching at raw (300, 400) with the window at (100, 250) stores
				// (200, 150); a move to (350, 420) then places the window at (150, 270).
				disX = endX - wmParams.x;
				disY = endY - wmParams.y;
				action_mode = DRAG;
				hasDoubleClicked = false;
				if (firstClickTime == 0) {
					startPointX = wmParams.x;
					startPointY = wmParams.y;
					firstClickTime = System.currentTimeMillis();
				} else if (secondClickTime == 0) {
					// The distance compares window positions, not finger positions, so a second
					// tap after dragging the window more than 20 px is not a double tap.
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
				// With no break after it, a down event continues into the pointer-down step; with
				// one finger the spacing is 0, below scaleBase, so the mode stays DRAG.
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
				// The toggle happens when the second tap is released.
				if (hasDoubleClicked) {
					if (playerState == PLAY_STATE_PLAY) {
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
						// Every third qualifying move resizes the window by 7%, up or down.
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
			// Returning false for the minimized logo lets its click listener see the tap and
			// restore the window.
			if (smallLogo != v)
				return true;
			return false;
		}

	};

	/**
	 * The subtitle popup now shown, kept so that hiding the panel and onPause can dismiss it.
	 */
	PopupWindowCreateLib mSutitleChoiceDialogCreateLib = null;
	/**
	 * Click handler shared by the minimized logo, the mini window buttons, the lock icons, the
	 * loop mode and subtitle switch icons and the playlist button.
	 */
	View.OnClickListener small_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (smallLogo == v) {
				// Restoring continues in the state playerState says; the native calls are made
				// directly, so the state field does not change.
				restoreWindow();
				if (playerState == PLAY_STATE_PLAY) {
					if (small_video_window_contraller != null)
						small_video_window_contraller.setVisibility(View.GONE);
					if (smallPlay != null)
						smallPlay
								.setBackgroundResource(R.drawable.videoplayer_control_pause);
					nativePlay();
					danmakuResume();
				} else {
					if (small_video_window_contraller != null) {
						if (playerState == PLAY_STATE_PLAY)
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
					// Locks the controls; the unlock case below also hands rotation back to the
					// user when the system rotation setting is on.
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
					if (playerState == PLAY_STATE_PLAY)
						pauseSmallVideo();
					else
						startSmallVideo();
					break;
				case R.id.small_video_view_contraller:
					startSmallVideo();
					break;
				case R.id.mobo_logo:
					// Minimizing pauses decoding and danmaku through direct calls only, leaving
					// playerState as it was.
					nativePause();
					danmakuPause();
					minimizeWindow();
					break;
				case R.id.mobo_open: {
					// Reopens the player from the mini window with the launcher action and
					// new-task flags, since the start comes from the application context.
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
					// The two size buttons scale the mini window by 0.77 and 1.3, which roughly
					// undo each other.
					rescaleVideoView(0.77f);
					break;
				case R.id.bigger:
					rescaleVideoView(1.3f);
					break;
				case R.id.switch_subtitle:
					if (currentItem != null) {
						// Builds a popup from the item's subtitle names and selection states; the
						// choice goes to mOnPopwindowSelectedListener.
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
				// Closing releases subtitles, broadcasts RESULT_OK with REQ_CODE_PLAYER, closes
				// native playback and removes the floating view. Clearing the static
				// mWindowManager makes a second close do nothing.
				case R.id.close:
					if (mWindowManager != null && smallVideoView != null) {
						if (mSubtitle != null) {
							mSubtitle.closeAllSubtitle();
							mSubtitle = null;
						}
						// setPlayerResult saves the play position before the result is sent as a
						// broadcast.
						Intent intent = setPlayerResult(false);
						intent.setAction("PLAY_NEXT_ACTION");
						intent.putExtra("result", RESULT_OK);
						intent.putExtra("requestCode", REQ_CODE_PLAYER);
						sendBroadcast(intent);
						nativeClose();
						try {
							// Any error from removeView is ignored so that the state below is
							// still cleared.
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

	/**
	 * The mini window bar seeks only on release: progress 40 on a 200000 ms file seeks to 80000
	 * ms.
	 */
	SeekBar.OnSeekBarChangeListener smallSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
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

	/**
	 * Hide count for the mini window tool bars: each myHandler message adds one and each touch
	 * resets it.
	 */
	int times = 0;
	/**
	 * On message 0, shrinks the mini video back to scale 1 if it is wider than the screen, and
	 * hides the tool bars once three messages have come since the last touch.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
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

	/**
	 * Watches connectivity. When the active network type changes and only mobile data is
	 * available, it warns the user and pauses. lastNetworkState starts at -1, so the first
	 * broadcast with a network counts as a change.
	 */
	BroadcastReceiver networkListener = new BroadcastReceiver() {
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
				// Nothing happens while background data is turned off.
				if (manager.getBackgroundDataSetting()) {
					int type = info.getType();
					if (lastNetworkState != type) {
						// switched to mobile data without wifi
						if ((wifiNetInfo == null || !wifiNetInfo.isAvailable())
								&& mobileNetInfo != null
								&& mobileNetInfo.isAvailable()) {
							showDialogs(dialog_msg_network_changed);
							if (playerState == PLAY_STATE_PLAY) {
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

	/**
	 * Ids for showDialogs; no_wifi and network_changed share one dialog and differ only in what
	 * its OK button does.
	 */
	final int dialog_msg_no_wifi = 1;
	final int dialog_msg_network_changed = 2;
	final int dialog_msg_change_subtitle = 3;

	/**
	 * Handles the quick seek toggles, the back icon and the side panel's subtitle controls; after
	 * any subtitle control the offset label is redrawn.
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
					// isGotSubtitle set and needMiniVideoWindow cleared keep onStop from closing
					// the player while the file picker is open.
					isGotSubtitle = true;
					needMiniVideoWindow = false;
					Intent intent = new Intent(CMPlayer.this, ActivitySDCardFileExplorer.class);
					intent.putExtra("from_activity", 1);
					startActivityForResult(intent, REQ_CODE_PLAYER);
				}
				else if (v == searchSubtitleOnline || v == onLineSubtitleBut)
				{
					// Both online buttons stay disabled until OpensubtitleRunnable enables them
					// again after the search.
					searchSubtitleOnline.setEnabled(false);
					onLineSubtitleBut.setEnabled(false);
					// The progress bar is the subtitle dialog's, there once that dialog was shown.
					if (searchProgress != null)
						searchProgress.setVisibility(View.VISIBLE);
					// Searches by the file's hash; results come back through openSubtitleListener
					// off the UI thread.
					OpensubtitleLib lib = new OpensubtitleLib(CMPlayer.this, fileName, OpensubtitleLib.SEARCH_BY_HASH);
					lib.setOpenSubtitleListener(openSubtitleListener);
					lib.start();
				}
				else if (v == subtitlePrev)
				{
					rightToolsBarTime = 0;
					// Each tap moves subtitles by 0.5 s; prev shows them earlier, because
					// procTitle subtracts the offset from the play time.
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
				String calibration;
				// Formats seconds with a sign: -1500 shows -1.5 and 1000 shows +1.0.
				if (subtitleLoadDely < 0)
					calibration = String.valueOf(subtitleLoadDely / 1000F);
				else
					calibration = "+" + subtitleLoadDely / 1000F;
				subtitleCalibration.setText(String.format(getString(R.string.subtitle_calibration), calibration));
			}
		}
	};

	/**
	 * Latest online search results; the choice dialog and SubtitleAdapter index into this list.
	 */
	ArrayList<OpenSubtitleData> subtitleList = new ArrayList<>();

	/**
	 * Receives search, download and error events off the UI thread; view work goes through
	 * OpensubtitleRunnable, with 2 for listing results and 1 for finishing.
	 */
	OpenSubtitleListener openSubtitleListener = new OpenSubtitleListener() {

		@Override
		public void onSearchFinished(ArrayList<OpenSubtitleData> subtitleList) {
			if (subtitleList != null && subtitleList.size() > 0) {
				// The results are copied into the field before the dialog is built, because the
				// dialog reads the field.
				CMPlayer.this.subtitleList.clear();
				CMPlayer.this.subtitleList.addAll(subtitleList);
				//Note:咱们不能在非UI线程显示UI，要在UI线程显示对话框（刷新相关UI组件）
				runOnUiThread(new OpensubtitleRunnable(2));
			}
		}

		@Override
		public void onDecompressFinished(String subtitlePath) {
			// A downloaded subtitle is added and loaded here on the listener's thread; only the
			// switch entry update goes to the UI thread.
			addSubtitle(subtitlePath, null);
			exchangeSubtitle();

			runOnUiThread(new OpensubtitleRunnable(1));
		}

		@Override
		public void onError(String error) {
			runOnUiThread(new OpensubtitleRunnable(1));
		}
	};

	/**
	 * Downloads the chosen search result on a new thread;
	 * openSubtitleListener.onDecompressFinished then adds it.
	 */
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			OpenSubtitleData data = subtitleList.get(which);
			SubtitleDownloadThread thread = new SubtitleDownloadThread(data.SubDownloadLink,
					fileName, data.SubFileName);
			thread.setOpenSubtitleListener(openSubtitleListener);
			thread.start();
			dialog.cancel();
		}
	};
	/**
	 * Set by HomeKeyBroadCastReceiver and cleared in onRestart; while it is set, panel toggles
	 * leave the system bars alone.
	 */
	boolean isHomeKeyPressed = false;

	// 播放倍速
	PopupWindow morePopupWindow = null;
	/**
	 * Index into the speed array; playIndexOf sets it back to 5 for each new file.
	 */
	int speedIndex = 5;
	String speeds[] = null;
	PlaySpeedDialogCreateLib.OnSpeedItemChangedListener mOnSpeedItemChangedListener = new PlaySpeedDialogCreateLib.OnSpeedItemChangedListener() {

		@Override
		public void onChanged(int position) {
			// 更新默认播放倍速
			speedIndex = position;
			// Reads the number after the first x in the chosen label; for a label such as x1.5
			// this gives 1.5.
			float speed = Float.parseFloat(speeds[speedIndex]
					.substring(speeds[speedIndex].indexOf("x") + 1, speeds[speedIndex].length()));
			// 设定倍速
			nativeSetPlayMultiplier(speed);
		}
	};
	Dialog subtitleDialog = null;
	/**
	 * Whether the subtitle dialog closed without starting another action; only then does its
	 * dismiss listener restart playback.
	 */
	boolean isOutDismiss = true;
	Dialog barrageDialog = null;
	//判断是否加载过弹幕
	private boolean isloadedDanmaku = false;
	/**
	 * Whether danmaku are shown; kept in the isOpenBarrage setting.
	 */
	boolean isOpenBarrage = true;
	Dialog feedbackDialog = null;
	/**
	 * Last feedback text sent; on success simpleNetListener also shows it as a danmaku at the
	 * current time.
	 */
	String feedback_content = "";
	/**
	 * Expects a JSON reply whose result is success; any other reply, or a parse error, does
	 * nothing.
	 */
	SimpleNetAsyncTask.SimpleNetListener simpleNetListener = new SimpleNetAsyncTask.SimpleNetListener() {

		@Override
		public void onProgressUpdate(float process) {
		}

		@Override
		public void onPre() {
		}

		@Override
		public void onFinish(String data) {
			if (data != null) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject != null) {
						String result = jsonObject.getString("result");
						if (result != null && result.equals("success")) {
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

		// Stores the new cut range when a drag on the range bar ends; isCutSeek then makes later
		// moves of the cut bar keep this length.
		@Override
		public void onSeekStop(RangeSeekBar rangeSeekBar, float lowTime, float hightTime,
				float totalCutTime) {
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

		// Initial range when the bar is built; the labels take ms, so the seconds are multiplied
		// by 1000.
		@Override
		public void onCreate(RangeSeekBar rangeSeekBar, float totalStart, float totalEnd,
				float totalDuration, int screenWidth, int currLowThumbLeftStart) {
			cutStartTime = totalStart;
			cutStopTime = totalEnd;
			cutTotalTime = totalDuration;

			cut_low_time.setText(Global.playtime2Display(1000 * totalStart));
			cut_hight_time.setText(Global.playtime2Display(1000 * totalEnd));
			cut_total_time.setText(Global.playtime2Display(1000 * totalDuration));
		}
	};
	/**
	 * Hides the loading view when cutting ends; a result of 0 means success.
	 */
	CutListener mCutListener = new CutListener() {

		@Override
		public void onProgressChanged(int currentProgress, int totalProgress) {
		}

		@Override
		public void onFinished(int result) {
			cut_loading.setVisibility(View.GONE);
			if (result == 0) {
				Toast.makeText(CMPlayer.this, "截取视频成功", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(CMPlayer.this, "截取视频失败", Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * True while the cut screen replaces the main controls; double taps, scrolls and flings are
	 * ignored then.
	 */
	boolean isCut = false;
	boolean isCutSeek = false;

	/**
	 * True while the cut range is previewed; the cut bar then follows playback and ignores its own
	 * changes.
	 */
	boolean isCutPlay = false;
	/**
	 * Set by onConfigurationChanged before it relays out the cut screen; while it is set, the
	 * system UI listener skips the full-screen layout.
	 */
	boolean isCutReDraw = false;
	PopupWindowCreateLib playModePopupWindow = null;

	/**
	 * AB loop bounds in seconds; with both at 0 there is no range, and isValidteLoopPart returns
	 * false.
	 */
	public int recyle_partly_start_time = 0;
	public int recyle_partly_end_time = 0;

	/**
	 * Answers from the AB loop dialog: one value seeks, two values set the loop range, and cancel
	 * restarts playback.
	 */
	DialogClickListener mDialogClickListener = new DialogClickListener() {

		@Override
		public void onOk(int seekTime) {
			// seekTime is in seconds, nativeGetDurationTime in ms. The last second is rejected:
			// with a duration of 120 s, 119 is refused and 118 seeks to 118000 ms.
			if (seekTime >= nativeGetDurationTime() / 1000 - 1) {
				showToast(getResources().getString(R.string.tv_player_seek_time_invalidate));
			} else {
				playerSeek(seekTime * 1000);
			}
		}

		@Override
		public void onOk(int startTime, int endTime) {
			// The end bound is checked before ordering. An equal start and end counts as invalid.
			// The bounds are in seconds; the duration and the clock are in ms.
			if (endTime >= nativeGetDurationTime() / 1000 - 1) {
				showToast(getResources().getString(R.string.tv_player_seek_time_invalidate));
			} else if (startTime >= endTime) {
				showToast(getResources().getString(R.string.tv_player_loop_invalidate_time));
			} else {
				recyle_partly_start_time = startTime;
				recyle_partly_end_time = endTime;
				// outside the loop range: jump to its start or move on
				if (nativeGetCurrTime() >= recyle_partly_end_time * 1000L) {
					playNextOrPrev(true);
				} else if (nativeGetCurrTime() < recyle_partly_start_time * 1000L) {
					playerSeek(recyle_partly_start_time * 1000);
				}
			}
		}

		// Restarts playback only if it was playing before the dialog opened.
		@Override
		public void onCancel() {
			if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
				playerState = PLAY_STATE_PAUSE;
				switchPlayState();
			}
		}
	};

	protected QuickSeekView.ProgressChangedListener mProgressChangedListener = new QuickSeekView.ProgressChangedListener() {

		@Override
		public void onChanged(int progress) {
			// Thumbnail seeking counts as use of both the bottom controls and the side panel.
			rightToolsBarTime = 0;
			bottomBarTime = 0;
			int max = playerSeekBar.getMax();
			// progress is a percentage of the seek bar range
			int currentTime = (int) (progress / 100.0F * max);
			// For example, progress 25 on a bar with max 3600 gives 900 s, which is sent and shown
			// as 900000 ms. This local shadows the field.
			playerSeek(currentTime * 1000);
			tvCurrTime.setText(playtime2Display(currentTime * 1000));
			tvCurrTime.setVisibility(View.VISIBLE);
		}
	};

	PopupWindow subAdjustPopupWindow = null;

	/**
	 * Reuses one Toast object and gives it a fresh shadowed text view for each message.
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
	 * Calls setSystemUiVisibility through reflection; any failure, such as on an SDK without it,
	 * is ignored. When navigation is hidden, the last surface size is applied again.
	 */
	void controlSystemBar(int visiblity) {
		try {
			View parentView = getWindow().getDecorView();
			if (mSdkVersion >= 11)
				parentView.setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
			Method m = parentView.getClass().getMethod("setSystemUiVisibility", int.class);
			m.invoke(parentView, visiblity);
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
	 * Asks ViewConfiguration through reflection; if the call fails, the answer is true.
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

	void setIsVerticleDefault() {
		try {
			// mSdkVersion becomes 0 if the SDK string is not a number, which turns off the SDK 11
			// and later system UI paths.
			mSdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			mSdkVersion = 0;
		}
		// SDK 11 to 13 devices are treated as landscape by default, which changes the orientation
		// mapping.
		if (mSdkVersion > 10 && mSdkVersion < 14)
			isVerticleDefault = false;

	}

	/**
	 * Maps the sensor angle to a requested orientation. Angles 45-135, 136-224 and 225-315 form
	 * three buckets; anything else, including -1, counts as upright. Landscape-default devices use
	 * a different orientation for each bucket.
	 */
	void setOrientation() {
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
	 * Turns the angle into a bucket: 1 upright (below 45 or above 315), 2 for 45-135, 3 for
	 * 136-224, 4 for 225-315; 100 degrees gives 2. The first call also seeds lastInterval, so no
	 * rotation fires at once.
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
		if (lastInterval == -1){
			lastInterval = interval;
		}

	}

	/**
	 * Requests an orientation only for the buckets the device should follow: portrait-default
	 * devices turn for the two side buckets, landscape-default ones for upright and upside-down.
	 * Other buckets keep the current request.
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

	/**
	 * Filters every key before onKeyDown: while loading only back passes, menu toggles the
	 * controls, the volume keys change volume or seek by setting, and a locked screen swallows
	 * keys except center or enter, which unlock.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// Returning false without calling super means the key never reaches onKeyDown.
		if (llLoadingPanel.getVisibility() == View.VISIBLE && keyCode != KeyEvent.KEYCODE_BACK) {
			result = false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
			if (!mLockScreen) {
				switchPlayContollerPanel();
			}
			result = true;
		} else {
			// The maximum music volume is read once, together with the manager.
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
					if (flVoice.getVisibility() == View.GONE) {
						flVoice.setVisibility(View.VISIBLE);
						// On the first press the level is read from the system and multiplied by
						// the native multiplier, so a 1.5 boost on level 15 starts at 22.5.
						currenVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						currenVolume *= nativeGetVolumeMultiplier();
					}
					// Only ACTION_DOWN changes the level.
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && action == KeyEvent.ACTION_DOWN) {
						currenVolume += 1;
					} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && action == KeyEvent.ACTION_DOWN) {
						currenVolume -= 1;
					}
					changeVolumeView();
				} else if ("volume_key_progress".equals(Global.volumeKeySetting)) {
					// In progress mode the keys act like the seek buttons, on key down only.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							seekOnClickListener.onClick(btnSeek);
						} else {
							seekOnClickListener.onClick(btnSeekBack);
						}
					}
				}
				// Volume keys are always consumed here, so the default volume handling does not
				// run.
				result = true;
			} else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && action == KeyEvent.ACTION_DOWN && mLockScreen) {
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
				// Only with the screen unlocked do other keys reach the normal dispatch and
				// onKeyDown.
				result = super.dispatchKeyEvent(event);
			}
		}

		return result;
	}


	/**
	 * Starts the player for a file with its start time and play list, refusing divx files and
	 * calls within 1.5 s of the last one. When the library knows the file, its sound track and
	 * subtitle choices replace config_name as three newline-separated lines. The context must be
	 * an Activity, because the player is started for a result.
	 */
	public static void startPlayer(Context context, long _start_time,
			String file_path, String config_name, int index,
			ArrayList<MediaLibrary.MediaItem> list) {
		long now = System.currentTimeMillis();
		if (lastStartTime <= (now - 1500)) {// 间隔低于1.5S的情况下不启动Player
			lastStartTime = now;
			if (file_path.toLowerCase().endsWith("divx")) {
				if (Locale.getDefault().getLanguage().contains("zh")) {
					Toast.makeText(context, "暂不支持该格式.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "Don't support this format.",
							Toast.LENGTH_LONG).show();
				}
				return;
			} else {
				filename = file_path.substring(file_path.lastIndexOf("/") + 1);
				if (MediaLibrary.mediaHashMap != null) {
					MediaLibrary.MediaItem t = MediaLibrary.mediaHashMap.get(file_path);
					if (t != null) {
						int position = t.soundTrackSelectedIndex;
						// A stale subtitle index beyond the list falls back to 0.
						int subtitle = t.subtitleSelectedIndex >= t.subtitleList.size() ? 0
								: t.subtitleSelectedIndex;

						config_name = position + "\n" + subtitle + "\n"
								+ t.hasSubTitle;
					}
				}
				Intent intent = new Intent(context, CMPlayer.class);
				intent.putExtra("EXT_START_TIME", _start_time);
				intent.putExtra("EXT_FILE_PATH", file_path);
				intent.putExtra("EXT_SUBTITLE_SOUNDTRACK", config_name);
				intent.putExtra("EXT_LOCAL_PLAY_LIST", list);
				intent.putExtra("EXT_LOCAL_PLAY_INDEX", index);
				// Only a call from PlayListActivity marks the launch as coming from a play list.
				if (context.getClass() == PlayListActivity.class) {
					intent.putExtra("EXT_PLAY_LIST", true);
				}
				Log.e("CMPlayer", "beginTime=" + _start_time + ";filePath="
						+ file_path + ";params=" + config_name);
				((Activity) context).startActivityForResult(intent,
						REQ_CODE_PLAYER);
			}
		}
	}

	/**
	 * Positions the bottom controls: the control panel at the screen inset, the seek bar
	 * straddling the panel's top edge, and the cut button above the seek bar on the right.
	 */
	void setBottomLayout() {
		android.widget.LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.RIGHT;
		tvDtime.setGravity(Gravity.RIGHT);
		tvDtime.setLayoutParams(textParams);

		// 下载布局
		FrameLayout.LayoutParams pa1 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		mPlayContollerPanel.measure(widthSpec, heightSpec);
		seek_layout.measure(widthSpec, heightSpec);
		// The seek bar sits half over the panel: a 120 px panel and a 40 px bar, with 3 dp of 6
		// px, give a 106 px margin before the inset is added.
		int bottom_margin = mPlayContollerPanel.getMeasuredHeight()
				- (seek_layout.getMeasuredHeight() / 2)
				+ Global.dip2px(this, 3);
		pa1.bottomMargin = bottom_margin;
		FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The panel is lifted by Global.getScreentHeightChanged and moved in from the right by
		// getScreentWidthChanged; the seek bar and cut button add the same offsets.
		bottom_margin = Global.getScreentHeightChanged(this);
		pa.bottomMargin = bottom_margin;
		pa.rightMargin = Global.getScreentWidthChanged(this);
		pa.gravity = Gravity.BOTTOM;

		mPlayContollerPanel.setLayoutParams(pa);

		bottom_margin = bottom_margin + pa1.bottomMargin;

		pa1.bottomMargin = bottom_margin;
		pa1.rightMargin = Global.getScreentWidthChanged(this);
		pa1.gravity = Gravity.BOTTOM;
		seek_layout.setLayoutParams(pa1);

		FrameLayout.LayoutParams pa2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		bottom_margin = mPlayContollerPanel.getMeasuredHeight()
				+ pa.bottomMargin
				+ (seek_layout.getMeasuredHeight() / 2)
				+ Global.dip2px(this, 3);
		// The cut button sits 10 dp above the top of the seek bar and 45 dp in from the right
		// edge.
		pa2.bottomMargin = bottom_margin + Global.dip2px(this, 10);
		pa2.rightMargin = Global.getScreentWidthChanged(this)
				+ Global.dip2px(this, 45);
		pa2.gravity = Gravity.BOTTOM | Gravity.RIGHT;

		player_video_cut_btn.setLayoutParams(pa2);
	}

	/**
	 * 顶布局
	 */
	void setTopLayout() {
		// Places the top panel and the playlist below the status bar; the right inset is applied
		// only after the first panel toggle.
		FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		int top_marign = Global.getStatusBarHeight(this);
		pa.topMargin = top_marign;
		if (!isFirst) {
			pa.rightMargin = Global.getScreentWidthChanged(this);
		}
		mTopMessagePanel.setLayoutParams(pa);

		FrameLayout.LayoutParams pa1 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		int bottom_margin = Global.getStatusBarHeight(this);
		pa1.topMargin = bottom_margin;
		if (!isFirst) {
			pa1.rightMargin = Global.getScreentWidthChanged(this);
		}
		player_playlist_layout.setLayoutParams(pa1);
	}

	/**
	 * 转换工具栏的显示方式
	 */
	void switchPlayContollerPanel() {
		// Any toggle ends the first-load state, which lets the layout listener move the panels
		// from now on.
		isFirst = false;
		if (isCutFirst && isCut) {
			isCutFirst = false;
		}
		/**
		 * 显示工具栏
		 */
		mShownPlayContollerPanel = !mShownPlayContollerPanel;
		// The system bars follow the panel, shown with it and hidden with it, except after the
		// home key.
		if ((mShownPlayContollerPanel != isVisible) && !isHomeKeyPressed) {
			switchSoftKeyBarVisiblity();
		}
		if (mShownPlayContollerPanel) {
			mPlayContollerPanel.setVisibility(View.VISIBLE);
			seek_layout.setVisibility(View.VISIBLE);
			bottomBarTime = 0;
			if (Setting.bShowBettoryMsg) {
				// 判断显示
				mTopMessagePanel.setVisibility(View.VISIBLE);
			} else {
				mTopMessagePanel.setVisibility(View.GONE);
			}
			// Streaming shows the download layout, a local file the cut button.
			if (isStreaming) {
				player_video_cut_btn.setVisibility(View.GONE);
				downloadLayout.setVisibility(View.VISIBLE);
			} else {
				player_video_cut_btn.setVisibility(View.VISIBLE);
			}
		} else {
			// bottomAnm slides the panel and seek bar down by their own height; leftAnm and
			// rightAnm slide the download entry and the cut button out sideways.
			TranslateAnimation topAnm = new TranslateAnimation(
					Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f);
			topAnm.setDuration(PANEL_ANM_TIME);
			topAnm.setAnimationListener(mAnmHideListener);
			TranslateAnimation bottomAnm = new TranslateAnimation(
					Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			bottomAnm.setDuration(PANEL_ANM_TIME);
			bottomAnm.setAnimationListener(mAnmHideListener);
			// 下载布局将会用动画的展现方式
			TranslateAnimation leftAnm = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
			leftAnm.setDuration(PANEL_ANM_TIME);
			leftAnm.setAnimationListener(mAnmHideListener);
			TranslateAnimation rightAnm = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
			rightAnm.setDuration(PANEL_ANM_TIME);
			rightAnm.setAnimationListener(mAnmHideListener);
			// Hiding the controls also closes every popup anchored to them.
			if (mPlayerScaleViewLib != null) {
				mPlayerScaleViewLib.dismiss();
				mPlayerScaleViewLib = null;
			}
			
			if(morePopupWindow!=null){
				morePopupWindow.dismiss();
				morePopupWindow=null;
			}
			
			if(subAdjustPopupWindow!=null&&subAdjustPopupWindow.isShowing()){
				subAdjustPopupWindow.dismiss();
				subAdjustPopupWindow=null;
				
			}
			
			if (mSutitleChoiceDialogCreateLib != null) {
				mSutitleChoiceDialogCreateLib.dismiss();
				mSutitleChoiceDialogCreateLib = null;
			}
			downloadLayout.startAnimation(leftAnm);
			player_video_cut_btn.startAnimation(rightAnm);

			mPlayContollerPanel.startAnimation(bottomAnm);
			seek_layout.startAnimation(bottomAnm);
			if (llVolumeAndLight.getVisibility() == View.VISIBLE) {
				llVolumeAndLight.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Flips isVisible and applies matching flags: SDK 11-13 only dims the bars, while SDK 14 and
	 * later hide the navigation and status bars and keep a stable full-screen layout.
	 */
	void switchSoftKeyBarVisiblity() {
		if (isVisible) {
			isVisible = false;
			if (mSdkVersion >= 11 && mSdkVersion < 14) {
				controlSystemBar(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} else if (mSdkVersion >= 14) {
				controlSystemBar(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		} else {
			isVisible = true;
			if (mSdkVersion >= 11 && mSdkVersion < 14) {
				controlSystemBar(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			} else if (mSdkVersion >= 14) {
				controlSystemBar(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		}
	}

	/**
	 * 暂停和开始播放
	 */
	void switchPlayState() {
		// Toggles between play and pause and keeps native playback, danmaku, the screen-on hold
		// and both play buttons in step. playerState starts as STOP, and any state other than
		// PLAY, including STOP, starts playback; this is how endOpen's first call begins a file.
		// Every toggle restarts the auto-hide count.
		bottomBarTime = 0;
		try {
			if (playerState == PLAY_STATE_PLAY) {
				releaseScreenOnSetting();
				nativePause();
				danmakuPause();
				btnPlay.setImageResource(R.drawable.playplayclick);
				cut_play.setImageResource(R.drawable.play_cut_play);
				playerState = PLAY_STATE_PAUSE;
			} else {
				enableScreenOnSetting();
				nativePlay();
				danmakuResume();
				btnPlay.setImageResource(R.drawable.playparseclick);
				cut_play.setImageResource(R.drawable.play_cut_pause);
				playerState = PLAY_STATE_PLAY;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addHeader(ViewGroup mainView, Activity context) {
	}

	/**
	 * Sizes the surface for displayMode from the video ratio and the real screen size, centred.
	 * Nothing happens until the video size is known.
	 */
	void changeScale() {
		if (videoHeight > 0 && videoWidth > 0) {
			float scale = (float) videoWidth / (float) videoHeight;
			int showWidth = 0;
			int showHeight = 0;
			bottomBarTime = 0;
			Global.getRealSize(this);
			int logWidth = Global.realScreenWidth;
			int logHeight = Global.realScreenHeight;
			int areaWidth = logWidth;
			int areaHeight = logHeight;
			if (displayMode == PLAY_DISPLAY_MODE_CUSTOM) {
				// 自定义大小
				if (displayCustomScaleWidth != 0
						&& displayCustomScaleHeight != 0) {
					// With a custom 4:3 on a 1920×1080 screen, the screen ratio 1.78 is larger
					// than 1.33, so the height stays 1080 and the width becomes 1440.
					float customScale = (float) areaWidth
							/ (float) areaHeight;
					float scaleCustomScale = (float) displayCustomScaleWidth
							/ (float) displayCustomScaleHeight;
					if (customScale > scaleCustomScale) {
						// 本宽度放大
						showWidth = areaHeight * displayCustomScaleWidth
								/ displayCustomScaleHeight;
						showHeight = areaHeight;
					} else {
						// 本宽度倍率*
						showHeight = areaWidth * displayCustomScaleHeight
								/ displayCustomScaleWidth;
						showWidth = areaWidth;
					}
				}
			} else if (displayMode == PLAY_DISPLAY_MODE_FULL_SCREEN) {
				// Fit mode: a 4:3 video on 1920×1080 gets a width of 1080 × 1.33 = 1440 and keeps
				// a height of 1080.
				if (logWidth > (int) (logHeight * scale)) {
					logWidth = (int) (logHeight * scale);
				} else {
					logHeight = (int) (logWidth / scale);
				}
				// default model
				showWidth = logWidth;
				showHeight = logHeight;
			} else if (displayMode == PLAY_DISPLAY_MODE_STRETCH) {
				// screen width*screen height and stretchability
				// 屏幕适应
				showWidth = areaWidth;
				showHeight = areaHeight;
			} else if (displayMode == PLAY_DISPLAY_MODE_CUT) {
				// 按比例铺满屏幕
				float windowRatio = (float) areaWidth / (float) areaHeight;
				float scaleRatio = (float) videoWidth / (float) videoHeight;
				// Cover mode: a 4:3 video on 1920×1080 keeps a width of 1920 and gets a height of
				// 1920 / 1.33 = 1440, so the top and bottom extend past the screen.
				if (!(windowRatio > scaleRatio)) {
					areaWidth = (int) (areaHeight * scaleRatio);
				}
				if (!(windowRatio < scaleRatio)) {
					areaHeight = (int) (areaWidth / scaleRatio);
				}
				showWidth = areaWidth;
				showHeight = areaHeight;
			} else if (displayMode == PLAY_DISPLAY_MODE_SQUARE) {
				// Original size
				// 1:1
				showWidth = videoWidth;
				showHeight = videoHeight;
			}
			// The size is kept so that controlSystemBar can apply it again when the bars hide.
			lastVideoWidth = showWidth;
			lastVideoHeight = showHeight;
			FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(
					showWidth, showHeight, Gravity.CENTER);
			mSurfaceView.setLayoutParams(pa);
		}
	}

	/**
	 * Scales the current surface size by the pinch factor, keeps the width between 240 and 2160 px
	 * with the same shape, and shows the result as a percent of the video's width.
	 */
	void resizeVideoView(float size) {
		try {
			if (videoHeight > 0 && videoWidth > 0) {
				int showWidth = mSurfaceView.getWidth();
				int showHeight = mSurfaceView.getHeight();
				if (showWidth != 0 && showHeight != 0) {
					showWidth *= size;
					showHeight *= size;
					// For example 250 × 0.95 = 237 is below 240, so the width becomes 240 and the
					// height follows the old ratio.
					if (showWidth < minVideoWidth) {
						showWidth = minVideoWidth;
						showHeight = showWidth * mSurfaceView.getHeight()
								/ mSurfaceView.getWidth();
					} else if (showWidth > maxVideoWidth) {
						showWidth = maxVideoWidth;
						showHeight = showWidth * mSurfaceView.getHeight()
								/ mSurfaceView.getWidth();
					}
					lastVideoWidth = showWidth;
					lastVideoHeight = showHeight;
					FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(
							showWidth, showHeight, Gravity.CENTER);
					mSurfaceView.setLayoutParams(pa);
					// A 960 px surface for a 640 px video shows 150%.
					int scale = (int) (((float) showWidth / videoWidth) * 100);
					lightShowTime = 3;
					scale_tip.setVisibility(View.VISIBLE);
					llVolumeAndLight.setVisibility(View.VISIBLE);
					flVoice.setVisibility(View.GONE);
					flLight.setVisibility(View.GONE);
					scale_tip.setText(scale + "%");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a custom width and height, with the current values as hints. OK applies them, saves
	 * them for this file and as the last ratio used, and restarts playback if it was playing.
	 */
	void showScaleDialog() {
		scaleDialog = new Dialog(this, R.style.NoShadowDialogTheme);
		LinearLayout inflateLinearLayout = (LinearLayout) LayoutInflater.from(
				this).inflate(R.layout.dialog_scale, null);
		final EditText scale1 = (EditText) inflateLinearLayout.findViewById(R.id.scale1);
		scale1.setInputType(InputType.TYPE_CLASS_NUMBER);

		scale1.setHint(String.valueOf(displayCustomScaleWidth));

		final EditText scale2 = (EditText) inflateLinearLayout.findViewById(R.id.scale2);
		scale2.setHint(String.valueOf(displayCustomScaleHeight));
		scale2.setInputType(InputType.TYPE_CLASS_NUMBER);

		Button ok = (Button) inflateLinearLayout.findViewById(R.id.scale_ok);
		Button cancel = (Button) inflateLinearLayout
				.findViewById(R.id.scale_cancel);
		ok.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String width = null;
				String height = null;

				Editable editable1 = scale1.getEditableText();
				Editable editable2 = scale2.getEditableText();

				// An empty field falls back to its hint, which holds the current value.
				if (editable1 != null && !"".equals(editable1.toString())) {
					width = editable1.toString();
				} else {
					if (scale1.getHint() != null) {
						width = scale1.getHint().toString();
					}
				}
				if (editable2 != null && !"".equals(editable2.toString())) {
					height = editable2.toString();
				} else {
					if (scale2.getHint() != null) {
						height = scale2.getHint().toString();
					}
				}

				// A parse failure keeps the previous values, which are then checked for <= 0. Both
				// are parsed before either changes, so a bad number keeps the pair.
				try {
					int customWidth = Integer.parseInt(width);
					displayCustomScaleHeight = Integer.parseInt(height);
					displayCustomScaleWidth = customWidth;
				} catch (Exception e) {
				}
				if (displayCustomScaleWidth <= 0) {
					showToast(getString(R.string.player_invalid_width));

					if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
						playerState = PLAY_STATE_PAUSE;
						switchPlayState();
					}

					return;
				}
				if (displayCustomScaleHeight <= 0) {
					showToast(getString(R.string.player_invalid_height));

					if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
						playerState = PLAY_STATE_PAUSE;
						switchPlayState();
					}
					return;
				}
				changeScale();

				if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				// 主要记住是怎么输入进行的设置
				Global.lastCustomProportionHeight = displayCustomScaleHeight;
				Global.lastCustomProportionWidth = displayCustomScaleWidth;
				// The ratio is saved under this file's path and also as the last ratio, which
				// files without their own ratio start from.
				Setting.saveSetting(CMPlayer.this, fileName
						+ ":custom_proportion_width",
						displayCustomScaleWidth);
				Setting.saveSetting(CMPlayer.this, fileName
						+ ":custom_proportion_height",
						displayCustomScaleHeight);
				Setting.saveSetting(CMPlayer.this,
						"player_last_proportion_height",
						Global.lastCustomProportionHeight);
				Setting.saveSetting(CMPlayer.this,
						"player_last_proportion_width",
						Global.lastCustomProportionWidth);
				scaleDialog.dismiss();
			}
		});
		cancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				scaleDialog.dismiss();
			}
		});
		// Closing by touching outside or by back also restarts playback according to lastState.
		scaleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				scaleDialog.dismiss();
			}
		});
		scaleDialog.setContentView(inflateLinearLayout);
		scaleDialog.setCanceledOnTouchOutside(true);
		Window window = scaleDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = Global.dialogWidth;

		window.setAttributes(lp);
		scaleDialog.show();
	}


	/**
	 * Sets up everything before the file opens: replaces any earlier player, registers the home,
	 * screen and orientation watchers, restores per-file volume, brightness and ratio, reports the
	 * file, builds the views and starts startPlayRunnable on a worker thread. A missing file path
	 * closes the activity at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only one player lives at a time; the previous instance is released, which closes its
		// native player and receivers, before this one opens.
		if (Global.mCMPlayer != null) {
			Global.mCMPlayer.release();
		}
		Global.mCMPlayer = this;
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		edit = sp.edit();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mHomeKeyBroadCastReceiver = new HomeKeyBroadCastReceiver();
		registerReceiver(mHomeKeyBroadCastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		mPhoneScreenReceiver = new PhoneScreenReceiver();
		IntentFilter screenintenfilter = new IntentFilter();
		screenintenfilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenintenfilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mPhoneScreenReceiver, screenintenfilter);
		setIsVerticleDefault();
		// Rotation follows the sensor only when the system rotation setting is off and the screen
		// is unlocked, and only when the bucket changes.
		mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int rotation) {
				angulation = rotation;
				if (!hasChecked) {
					hasChecked = true;
				}
				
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
		// Older systems get plain fullscreen instead of layout-in-screen.
		if (mSdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		screenLockSetting = Setting.getByKey("setting_key_screen_lock", "display_progress").toString();
		if (Global.screen_ratation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			initInterval();
			changeOrientation();
		}

		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		NativeLibrary.loadNativeLibrary();
		fromPlaylist = getIntent().getBooleanExtra("EXT_PLAY_LIST", false);
		fileName = getIntent().getStringExtra("EXT_FILE_PATH");
		// Without a path there is nothing to play, so the activity ends before any view exists.
		if (fileName == null) {
			needMiniVideoWindow = false;
			finish();
			return;
		}

		try {
			// Loads this file's saved subtitle offset; any error keeps 0.
			subtitleLoadDely = Global.parseLong(Setting.getByKey(fileName + ":subtitle_dely", 0L).toString());
		} catch (Exception e) {

		}
		if (MediaLibrary.mediaHashMap != null) {
			currentItem = MediaLibrary.mediaHashMap.get(fileName);
		}
		// Files not in the library map are looked up directly, so that currentItem is set whenever
		// possible.
		if (currentItem == null) {
			currentItem = MediaLibrary.getAllInfoToItem(fileName);
		}

		// 发送记录连接
		MediaInfoBean mediaInfoBean = new MediaInfoBean();
		// Builds a play report from the item and sends it; without an item only the user id, time
		// zone and open time are filled.
		mediaInfoBean.user_id = MoboNetUtil.getUUID(this);

		if (currentItem != null) {
			mediaInfoBean.file_hash = currentItem.hashValue;
			mediaInfoBean.file_name = currentItem.fileName;
			mediaInfoBean.file_ext = currentItem.filefullpath.substring(currentItem.filefullpath.lastIndexOf('.') + 1);
			mediaInfoBean.file_size = currentItem.fileSize + "";
			mediaInfoBean.file_duration = currentItem.videoFullTime / 1000L + "";
			if (currentItem.resolution != null) {
				// resolution is expected as WIDTHxHEIGHT, such as 1280x720.
				mediaInfoBean.file_width = currentItem.resolution.split("x")[0];
				mediaInfoBean.file_height = currentItem.resolution.split("x")[1];
			} else {
				mediaInfoBean.file_width = "";
				mediaInfoBean.file_height = "";
			}
		}

		mediaInfoBean.time_zone = TimeZone.getDefault().getID() + "";
		mediaInfoBean.open_time = (System.currentTimeMillis() / 1000) + "";
		MoboNetUtil.mediaFilePlayed(this, mediaInfoBean, null);

		if (lp == null) {
			lp = CMPlayer.this.getWindow().getAttributes();
		}
		// With saving on, the file's own volume and brightness win, then the last used defaults;
		// -1 means nothing was saved.
		if (Global.save_brightness_volume) {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			try {
				// 设置音量
				Object volume_tmp = Setting.getByKey(fileName + ":vol", -1.f);
				if (((Float) volume_tmp).floatValue() == -1.f) {
					if (Global.defaultVolume != -1.f) {
						// The saved default volume is applied to the system music stream as a
						// whole level.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Global.defaultVolume,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						currenVolume = Global.defaultVolume;
					}
				} else {
					try {
						currenVolume = Global.parseFloat(volume_tmp.toString());
					} catch (Exception e) {

					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
			} catch (Exception e) {

			}
			try {
				// 设置亮度
				Object lightObj = Setting.getByKey(fileName + ":lig", -1.f);
				if (((Float) lightObj).floatValue() == -1.f) {
					if (Global.defaultLight > 0.f) {
						lp.screenBrightness = Global.defaultLight;
					} else {
						// Without any saved brightness the window uses 0.4.
						lp.screenBrightness = 0.4f;
					}
				} else {
					currentLight = Global.parseFloat(lightObj.toString());
					// A saved brightness of 0 or less becomes 0.4, so the screen is not left dark.
					if (currentLight <= 0.f) {
						currentLight = 0.4f;
					}
					lp.screenBrightness = currentLight;
				}
			} catch (Exception e) {

			}
			CMPlayer.this.getWindow().setAttributes(lp);
			// currentLight is taken from the window even when it came from a default, so release
			// saves it.
			currentLight = lp.screenBrightness;
		} else {
			lp.screenBrightness = 0.4f;
			CMPlayer.this.getWindow().setAttributes(lp);
		}
		// Per-file custom ratio; -1 means none was saved, and the last ratio used on any file
		// applies instead.
		Object proportionCustomWidth = Setting.getByKey(fileName + ":custom_proportion_width", -1);
		if (proportionCustomWidth != null && proportionCustomWidth instanceof Integer) {
			displayCustomScaleWidth = Global.parseInt(proportionCustomWidth.toString());
			if (displayCustomScaleWidth == -1) {
				displayCustomScaleWidth = Global.lastCustomProportionWidth;
			}
		}
		Object proportionCustomHeight = Setting.getByKey(fileName + ":custom_proportion_height", -1);
		if (proportionCustomHeight != null && proportionCustomHeight instanceof Integer) {
			displayCustomScaleHeight = Global.parseInt(proportionCustomHeight.toString());
			if (displayCustomScaleHeight == -1) {
				displayCustomScaleHeight = Global.lastCustomProportionHeight;
			}
		}
		// The per-file display mode is restored only when automatic ratio saving is on.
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
			playParams = subArgs.substring(0, subArgs.lastIndexOf("\n"));
		}

		setContentView(R.layout.cmplayer);
		// UNSPECIFIED specs let the panels report their natural size for the margin calculations.
		widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// 定义控件及其事件处理方法
		player_back = (ImageView) findViewById(R.id.player_back);
		// The on-screen back icon is hidden on devices that have a hardware back key and no smart
		// bar.
		if (!Global.hasSmartBar() && Global.hasBackKey()) {
			player_back.setVisibility(View.GONE);
		} else {
			player_back.setVisibility(View.VISIBLE);
		}
		// The danmaku view is prepared early; its prepared callback loads comments once the view
		// is ready.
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
			// Text sizes outside 5-100 are ignored and the layout's size stays; a value that is
			// not a number falls back to 14.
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
			// A colour string that cannot be parsed falls back to white.
			tvSubtitle.setTextColor(Color.parseColor(color_subtitle));
		} catch (Exception e) {
			tvSubtitle.setTextColor(Color.WHITE);
		}

		// 电池进度条显示
		mBatteryInfo = new BatteryInfo(CMPlayer.this);
		mBatteryInfo.initBatteryInfo();

		flLockPanel = (RelativeLayout) findViewById(R.id.flLockPanel);
		flLockPanel.setVisibility(View.GONE);
		// The lock panel covers everything below the status bar.
		FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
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
		// Any touch on the lock panel only shows the lock tips.
		flLockPanel.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showLockTips();
				return true;
			}
		});

		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		playerLayout = (LinearLayout) findViewById(R.id.player_layout);
		playerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Size handled last, -1 until the first pass.
			int lastWidth = -1, lastHeight = -1;

			@Override
			public void onGlobalLayout() {
				// setContentView 有获取宽高的方法时 onGlobalLayout会走多次
				// The panels are laid out again only when the layout's size changed: setting
				// their params asks for another layout pass, which would come back here.
				if (!isFirst && (playerLayout.getWidth() != lastWidth || playerLayout.getHeight() != lastHeight)) {
					lastWidth = playerLayout.getWidth();
					lastHeight = playerLayout.getHeight();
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
		// The info button closes the player with a plain result.
		btnInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setPlayerResult(false);
				needMiniVideoWindow = false;
				finish();
			}
		});

		// Serializable extra from startPlayer; it may be null when the caller passed no list.
		playList = (ArrayList<MediaLibrary.MediaItem>) getIntent().getSerializableExtra("EXT_LOCAL_PLAY_LIST");
		playingIndex = getIntent().getIntExtra("EXT_LOCAL_PLAY_INDEX", 0);
		mStartTime = getIntent().getLongExtra("EXT_START_TIME", 0L);

		mPlayContollerPanel = (LinearLayout) findViewById(R.id.LLControllerPanel);
		tvFileName = (MarqueeText) findViewById(R.id.tvfilename);
		tvMessage = (TextView) findViewById(R.id.tvMessage);

		mTopMessagePanel = (LinearLayout) findViewById(R.id.llTopMid);
		// The screen is kept on from the start, before playback begins.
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
		// Both bars are measured once so the seek bar sits half over the panel, 3 dp higher.
		mPlayContollerPanel.measure(widthSpec, heightSpec);
		seek_layout.measure(widthSpec, heightSpec);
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
				// Progress is in seconds; the labels change on every update, including those made
				// by Timer_Tick.
				currentprogress = progress;
				String currText = playtime2Display(progress * 1000);
				tvCurrTime.setText(currText);
				tvMidCurrentTime.setText(currText);
				// Moving past the AB loop end goes on at once: with an end of 60 s, progress 60
				// gives 60000 ≥ 59999 and triggers it.
				if (isValidteLoopPart()) {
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
				// The player seeks only on release, not on every progress change, to the bar's
				// progress.
				playerSeek(seekBar.getProgress() * 1000);
				currentprogress = 0;
				// The middle time panel stays for a second after release.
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
		// The ratio button shows the mode restored from settings.
		if (displayMode == PLAY_DISPLAY_MODE_FULL_SCREEN) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_full_screen);
		} else if (displayMode == PLAY_DISPLAY_MODE_STRETCH) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_stretch);
		} else if (displayMode == PLAY_DISPLAY_MODE_CUT) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_cut);
		} else if (displayMode == PLAY_DISPLAY_MODE_SQUARE) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_11);
		} else if (displayMode == PLAY_DISPLAY_MODE_CUSTOM) {
			btnFullScreen.setImageResource(R.drawable.video_player_ratio_custom);
		}

		scale_tip = (TextView) findViewById(R.id.scale_tip);

		llVolumeAndLight.setVisibility(View.GONE);
		scale_tip.setVisibility(View.GONE);

		// lastType cycles through 1, 2, 3 on each open; a missing setting reads as 1 and becomes
		// 2.
		Object obj = Setting.getByKey("lastType", 1);

		if (obj != null && !"".equals(obj.toString())) {
			lastType = Integer.parseInt(obj.toString());
		}

		lastType++;
		if (lastType > 3) {
			lastType = 1;
		}

		// Called for its side effect of setting the isStreaming field.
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

		// The thumbnail seek entry is hidden in portrait, for music and for streams.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				|| MediaLibrary.checkIsMusic(fileName) || isStreaming) {
			player_quick_seek_visible.setVisibility(View.GONE);
		}

		// Starts the native open on a worker thread; the rest of onCreate continues while it waits
		// for the video size.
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
		// The seek buttons show in landscape or whenever the system rotation setting is off; only
		// a portrait screen that follows the system hides them.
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
		// Closing the side panel also hides the system bars again if they are showing and the home
		// key was not pressed.
		llSlideBarLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				llSlide.setVisibility(View.GONE);
				if (mSdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					if (getWindow().getDecorView().getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE && !isHomeKeyPressed) {
						isVisible = true;
						switchSoftKeyBarVisiblity();
					}
				}

			}

		});

		llSlide = (LinearLayout) findViewById(R.id.LLSider);
		llSlide.setVisibility(View.GONE);
		llSlide.setOnClickListener(null);// 拦截

		tv_path = (TextView) findViewById(R.id.slide_video_name);
		tv_info = (TextView) findViewById(R.id.slide_video_info);
		tv_play_next = (TextView) findViewById(R.id.slide_play_next);
		// With one item or none and no play list, the next entry becomes a stop button.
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
					// toast is shown instead of closing, and the index is taken back.
					Global.currentIndex++;
					// Past the end without a play list, the index is taken back and a toast shown;
					// otherwise the player closes asking for the next item.
					if (Global.currentIndex >= Global.teleplayList.size() && !fromPlaylist) {
						Global.currentIndex--;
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
			if (Global.currentIndex >= 0 && Global.currentIndex < Global.teleplayList.size() - 1) {
				tv_play_next.setClickable(true);
			}
		}

		if (currentItem != null) {
			String resolution = currentItem.resolution;// 解析度
			if (resolution == null) {
				resolution = " ";
			}

			tv_path.setText(currentItem.fileName);
			// Shows size, duration and resolution, with a blank when the resolution is unknown.
			tv_info.setText(MainActivity.formatFileSize(currentItem.fileSize) + " "
					+ MainActivity.formatTime(currentItem.videoFullTime) + " " + resolution);
		}

		if (!Setting.bShowBettoryMsg) {
			mTopMessagePanel.setVisibility(View.GONE);
		}

		// Runs after mPlayContollerPanel and seek_layout are found, because it measures them, and
		// before the code below that sets the cut button's visibility.
		initVideoCutLayout();

		downloadLayout = (LinearLayout) findViewById(R.id.mbo_download_layout);
		downloadImage = (ImageView) findViewById(R.id.mbo_download_img);
		downloadImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands the stream URL and the file's name and extension to DownloadService with
				// the start key.
				Intent intent = new Intent(CMPlayer.this, DownloadService.class);
				DownloadData data = new DownloadData();
				data.fileName = filename;
				if (filename.contains(".")) {
					data.format = filename.substring(filename.lastIndexOf(".") + 1);
				} else {
					data.format = "";
				}
				data.downloadUrl = fileName;
				intent.putExtra("msg_download_data", data);
				intent.putExtra("msg_download_key", DownloadService.key_start);
				startService(intent);
			}
		});
		screenShot = (ImageView) findViewById(R.id.screen_shot);
		// The download entry is shown only for streams, the cut button only for local files.
		if (!isStreaming) {
			// Local files hide the download entry and show the cut button.
			downloadLayout.setVisibility(View.GONE);
			player_video_cut_btn.setVisibility(View.VISIBLE);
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
		if (mSubtitle == null) {
			subtitleCalibratLayout.setVisibility(View.GONE);
		}

		String subtitlCurrString = "";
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

		if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
			switch_subtitle.setVisibility(View.VISIBLE);
		} else {
			switch_subtitle.setVisibility(View.GONE);
		}

		if (mSdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// When the system bars come back, the controls show again, or with the screen locked
			// the unlock icon does; when they go, the cut screen takes the full-screen layout.
			mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
						bottomBarTime = 0;
						// Lock tips stay 7 ticks after the bars reappear.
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
		// The playlist is one fifth of the screen wide.
		RelativeLayout.LayoutParams playListParams = new RelativeLayout.LayoutParams(Global.screenWidth / 5,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		player_playlist.setLayoutParams(playListParams);
		player_playlist.setDivider(null);
		player_playlist_layout.setVisibility(View.GONE);
		// The playlist button shows only for a non-empty list.
		if (playList != null && playList.size() > 0) {
			playerListAdapter = new PlayerListAdapter(CMPlayer.this);
			playerListAdapter.setList(playList);
			playerListAdapter.notifyDataSetChanged();
			playerListAdapter.setSelectIndex(playingIndex);
			player_playlist.setAdapter(playerListAdapter);
			player_playlist.setOnItemClickListener(mOnItemClickListener);
			player_playlist.scrollTo(0, 0);
			player_playlist_img.setVisibility(View.VISIBLE);
		} else {
			player_playlist_img.setVisibility(View.GONE);
		}
	}


	/***
	 * Play the item at the given index of the play list
	 * 
	 * @param idx
	 */
	public void playIndexOf(int idx) {
		// The index is stored before the range check, so an out-of-range index still replaces
		// playingIndex before stopPlay.
		playingIndex = idx;
		if (mSubtitle != null) {
			mSubtitle.closeAllSubtitle();
			mSubtitle = null;
		}

		if (playList != null && playingIndex < playList.size()) {
			// Save the play position of the current file
			long ptime = nativeGetCurrTime();
			// The old file's position is saved before fileName changes to the new file.
			long dtime = nativeGetDurationTime();
			savePlayTime(fileName, ptime, dtime);

			// Dropping the dialog makes the next one start again with both channels on.
			if (audioChannelDialog != null) {
				audioChannelDialog = null;
			}

			// start init varaiable
			speedIndex = 5;
			mStartTime = 0;
			fileName = playList.get(idx).filefullpath;
			Setting.saveSetting(this, "current_playpath", fileName);
			filename = fileName.substring(fileName.lastIndexOf("/") + 1) + "";

			tvFileName.setText(filename);

			// Determine whether there is no playback record before
			MediaLibrary.mediaPlayTimeMap = MediaLibrary.readMediaTimeMap(this);
			if (MediaLibrary.mediaPlayTimeMap != null
					&& MediaLibrary.mediaPlayTimeMap.containsKey(fileName)) {
				// The new file resumes from its saved position only when more than 10 s remain; at
				// 50 s of a 55 s file it starts from 0.
				if (MediaLibrary.mediaPlayTimeMap.get(fileName).totalTime
						- MediaLibrary.mediaPlayTimeMap.get(fileName).startTime > 10 * 1000) {
					mStartTime = MediaLibrary.mediaPlayTimeMap.get(fileName).startTime;
				}
			}

			if (MediaLibrary.mediaHashMap != null) {
				currentItem = MediaLibrary.mediaHashMap.get(fileName);
			}

			// Forcing PLAY makes switchPlayState pause and release the screen-on hold before the
			// native player closes.
			playerState = PLAY_STATE_PLAY;
			switchPlayState();
			nativeClose();
			
			
			// Operation to make the selected audio + subtitle align
			if (currentItem != null) {
				int subSelect = currentItem.subtitleSelectedIndex;
				if (currentItem.subtitleSelectedIndex >= currentItem.subtitleList
						.size()) {
					subSelect = 0;
				}

				// Builds the same three-line track string that startPlayer builds, for nativeOpen.
				playParams = currentItem.soundTrackSelectedIndex + "\n"
						+ subSelect + "\n" + currentItem.hasSubTitle;
			} else {
				playParams = "";
			}

			//Remove the view
			if (mWindowManager != null) {
				// The surface is removed from whichever parent holds it; endOpen creates a new
				// one.
				smallVideoViewLayout.removeView(mSurfaceView);
			} else if(mSurfaceView!=null){
				flVideoView.removeView(mSurfaceView);
			}

			// refresh progress
			if (mTimer != null) {
				// The old timer is cancelled so that no tick reads the native clock while no file
				// is open; endOpen schedules a new one.
				mTimer.cancel();
				mTimer = null;
			}

			// Loop bounds belong to the old file and are cleared.
			recyle_partly_start_time = 0;
			recyle_partly_end_time = 0;

			// open and play
			mOpenWaitingThread = new Thread(startPlayRunnable);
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
		// Saves a resume point under the path and under its twin with or without the /mnt prefix,
		// so either form of the same path finds it.
		MediaLibrary.TimeItem titem = new MediaLibrary.TimeItem();
		titem.startTime = startTime;
		titem.totalTime = duration;
		// In less than ten seconds, currently less than the start of 5 seconds,
		// the next start of play again from the beginning, the > 10s, currently
		// less than 5 seconds or the end of the next start.
		if ((titem.startTime + 5 * 1000 > 10 * 1000
				&& titem.startTime + 5 * 1000 >= titem.totalTime)
				|| (titem.startTime + 5 * 1000 <= 10 * 1000 && titem.startTime >= titem.totalTime)) {
			// Positions within 5 s of the end reset to 0: at 56 s of 60 s, 56 + 5 = 61 ≥ 60, so
			// the next play starts over. A position of 5 s or less resets only when it is at or
			// past the end.
			titem.startTime = 0;
		}
		String lastPlayPath = currentPath;
		// The map is read fresh from storage so that entries written elsewhere are kept.
		MediaLibrary.mediaPlayTimeMap = MediaLibrary.readMediaTimeMap(this);
		if (MediaLibrary.mediaPlayTimeMap == null) {
			MediaLibrary.mediaPlayTimeMap = new HashMap<String, MediaLibrary.TimeItem>();
		}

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

	/**
	 * A share result only clears the resume flag. A picker result restarts playback if it was
	 * playing and adds the chosen subtitle file.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MoboShareTo.result_code_share_to) {
			needResumeToStart = false;
		} else {
			if (requestCode == REQ_CODE_PLAYER && data != null) {
				// Resume playing if it was playing before
				if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}

				// add the latest subtitle
				String path = data.getStringExtra("subtitlePath");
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
		// A scale of 0 is treated as 100 so the division below works.
		if (max == 0) {
			max = 100;
		}
		int maxw = 100, maxh = 100;
		if (batteryBg.getDrawable() != null) {
			maxw = batteryBg.getDrawable().getIntrinsicWidth();
			maxh = batteryBg.getDrawable().getIntrinsicHeight();
		}
		batteryBg.setLayoutParams(new FrameLayout.LayoutParams(maxw, maxh));
		int h;
		// The fill width is the charge fraction of the icon width: 40 of 100 on a 50 px icon gives
		// 20 px.
		h = (int) ((float) value / max * maxw);
		batteryParams = new FrameLayout.LayoutParams(h, maxh);

		batteryValue.setLayoutParams(batteryParams);
		batterInfo.setText(value + "%");
	}

	/**
	 * Shows or hides the lock screen's battery and progress bars. With needShow true the bars are
	 * also filled with the current battery level and play position.
	 */
	private void progressOnLock(boolean needShow) {
		if ("display_nothing".equals(screenLockSetting)) {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);

			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);

			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
		} else if ("display_progress".equals(screenLockSetting)) {
			topBg.setVisibility(View.VISIBLE);
			topValue.setVisibility(View.VISIBLE);

			bottomBg.setVisibility(View.VISIBLE);
			bottomValue.setVisibility(View.VISIBLE);

			topTitle.setVisibility(View.VISIBLE);
			bottomTitle.setVisibility(View.VISIBLE);
		} else {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);

			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);

			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
		}

		// needShow false hides every bar, whatever the setting.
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
				// Showing the lock tips also hides the controls when the screen is locked.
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

			// Bar widths scale to their background: 30 of 120 minutes on a 400 px bar fills 100
			// px.
			if (dtime != 0) {
				bottomValue.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) (widBottom * ptime / dtime), bottomBg.getHeight()));
			}
			if (mBatteryInfo.getBatteryScale() != 0) {
				topValue.setLayoutParams(new RelativeLayout.LayoutParams(
						widTop * mBatteryInfo.getCurrentBattery()
								/ mBatteryInfo.getBatteryScale(), topBg
								.getHeight()));
			}
		}
	}

	/**
	 * Handles rotation without recreating the activity: closes popups, shows or hides the seek
	 * buttons and thumbnail seek for the new orientation, rescales the video and lays out the cut
	 * screen again. Nothing happens before the first open has set a play state.
	 */
	@Override
	public void onConfigurationChanged(Configuration arg0) {
		super.onConfigurationChanged(arg0);
		Log.e("Mobo_Text", "onConfigurationChanged()");
		// Before the first position can not be calculated!
		if (playerState != PLAY_STATE_STOP) {
			// Clearing w and h makes the next scroll gesture measure the new screen size.
			w = 0;
			h = 0;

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
				// Any visibility other than these two fixed values means the bars are hidden, so
				// the cut screen takes the full-screen layout.
				if (getWindow().getDecorView().getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE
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

	/**
	 * Finishes the open on the UI thread: listens for calls, selects subtitles, creates the
	 * surface in the full-screen layout or in the mini window, chooses the seek bar style, starts
	 * playback, seeks to the resume point and starts the one-second tick.
	 */
	private void endOpen() {

		// One listener serves every file the player opens; release takes it off.
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// One listener serves every file the player opens; release removes it.
		mTelephonyManager.listen(mPhoneCommingListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		llLoadingPanel.setVisibility(View.GONE);
		tvSubtitle.setVisibility(View.VISIBLE);
		imageSubtitle.setVisibility(View.VISIBLE);

		tvSubtitle.setText("");

		// Check subtitle
		if (currentItem != null && currentItem.subtitleList != null
				&& currentItem.subtitleList.size() > 0) {
			// checkOutSubtitle runs only when the item has subtitles.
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
				// With nothing selected yet, the subtitle matching the device language and country
				// is chosen.
				currentItem.initSubtitleSelect(
						Locale.getDefault().getLanguage(), Locale.getDefault()
								.getCountry());
			}

			exchangeSubtitle();
		}

		mSurfaceView = new NativeSurfaceView(this);
		// The surface buffer takes the decoded size; changeScale or rescaleVideoView sets its
		// layout size afterwards.
		mSurfaceView.holder.setFixedSize(videoWidth, videoHeight);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth,
				videoHeight, Gravity.CENTER);
		mSurfaceView.setLayoutParams(lp);

		// A mini window still open from an earlier file takes the new surface.
		if (mWindowManager != null) {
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

			// MainActivity.full_screen_play forces fit mode before scaling.
			if (MainActivity.full_screen_play) {
				displayMode = PLAY_DISPLAY_MODE_FULL_SCREEN;
				changeScale();
			} else {
				changeScale();
			}
		}

		if (MediaLibrary.checkIsMusic(fileName)) {
			// Music files show their album art, or a default background, over the empty video.
			Bitmap bmp = Global.createAlbumArt(fileName);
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

				// Resetting is done while hidden so the old file's thumbnails are not drawn for
				// the new one.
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

		// playerState is STOP or PAUSE here, so this call starts playback.
		switchPlayState();

		// The resume seek waits 50 ms after playback starts; the UI thread is blocked for that
		// time.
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
		// The timer thread only posts Timer_Tick to the UI thread, once at once and then every
		// 1000 ms.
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
		// Subtitles are looked up at play time minus both delays (the popup's and the side
		// panel's, saved per file). At 10000 ms with a delay of 500, the 9500 ms subtitle is
		// shown, so a positive delay makes subtitles appear later.
		long currTime = ptime - subtitleDelay - subtitleLoadDely;
		String text = "";
		if (mSubtitle != null) {
			text = mSubtitle.getTextSubtitle((int) currTime);
			// Type 1 subtitles are images; the bitmap is drawn in imageSubtitle next to any text.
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

		if (lastSubtitleText != text) {
			subtitleCalibratLayout.setVisibility(View.VISIBLE);

			lastSubtitleText = text;
			if (text != null) {
				// Text with angle brackets is read as HTML, with line breaks turned into br tags;
				// the leading newline moves the text down one line.
				if (text.contains(">") && text.contains("<")) {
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

	/**
	 * Called on the Timer's thread; the tick itself must run on the UI thread.
	 */
	private void TimerMethod() {
		runOnUiThread(Timer_Tick);
	}

	/***
	 * Playing time style
	 */
	public static String playtime2Display(long utime) {
		// Formats ms as mm:ss, or hh:mm:ss from one hour: 3725000 gives 01:02:05 and 65000 gives
		// 01:05. Fractions of a second are dropped.
		String tmp = "00:00";

		if (utime == 0) {
			return tmp;
		}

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

	/**
	 * Counts each timed panel down once per tick and hides it at zero; at 3 ticks a panel stays
	 * about three seconds after the last change.
	 */
	private void procPanelHide() {
		if (mLockTipsHideTime == 0) {
			hideLockTips();
		} else if (mLockTipsHideTime > 0) {
			mLockTipsHideTime--;
		}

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

		// When the seek panel times out, the pending gesture offset is dropped and the file name
		// and message show again.
		if (seekingPanelTime <= 0) {
			seekIngTime = 0;

			tvFileName.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.VISIBLE);
		} else {
			seekingPanelTime--;
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		
		// While the loading panel is shown, only the back key is handled. Every key returns false,
		// so nothing is reported as consumed.
		if(llLoadingPanel.getVisibility() != View.VISIBLE || keyCode == KeyEvent.KEYCODE_BACK){
			// Left and right seek only with the controls hidden; with them shown, the key only
			// keeps them up.
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { // 播放器快退
				if(!mShownPlayContollerPanel){
					seekOnClickListener.onClick(btnSeekBack);
				}else
					bottomBarTime = 0;
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { // 播放器快进
				if(!mShownPlayContollerPanel){
					seekOnClickListener.onClick(btnSeek);
				}else
					bottomBarTime = 0;
			} else if(keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { // 播放器播放和暂停
				if(!mShownPlayContollerPanel){
					switchPlayState();
				}
			} else if(keyCode == KeyEvent.KEYCODE_BACK) { // 操作播放器协调面板
				// Back leaves the cut screen first, then the side panel, and only then stops the
				// player.
				if(isCut){
					if(lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY){
						playerState = PLAY_STATE_PAUSE;
						switchPlayState();
					}
					isCut = false;
					isCutSeek = false;
					isCutPlay = false;
					cut_loading.setVisibility(View.GONE);
					play_main_layout.setVisibility(View.VISIBLE);
					player_video_cut_layout.setVisibility(View.GONE);
				}else if(llSlide.getVisibility() == View.VISIBLE){
					llSlide.setVisibility(View.GONE);
					if(mSdkVersion >= 11){
						if(getWindow().getDecorView().getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE && !isHomeKeyPressed){
							isVisible = true;
							switchSoftKeyBarVisiblity();
						}
					}
				}else {
					stopPlay();
		        }
			} else if(keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) { // 播放下一个
				// The next index is tried; past the end without a play list, it is taken back and
				// a toast is shown.
				if(Global.teleplayList.size() > 1|| fromPlaylist){
					Global.currentIndex++;
				if(Global.currentIndex<Global.teleplayList.size() ||fromPlaylist){
						setPlayerResult(true);
						needMiniVideoWindow = false;
						CMPlayer.this.finish();
					}else{
						Global.currentIndex--;
						showToast(getResources().getString(R.string.no_next));
					}
				}
			} else if(keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { // 播放上一个
				
			} else if(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { // 快进
				seekOnClickListener.onClick(btnSeek);
				
			} else if(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) { // 快退
				seekOnClickListener.onClick(btnSeekBack);
				
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) { // 向上
				if(mShownPlayContollerPanel)
					bottomBarTime = 0;
				
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { // 向下
				if(mShownPlayContollerPanel){
					bottomBarTime = 0;
				} else {
					// with the controls hidden, down shows the side panel; the tick hides it again
					llSlide.setVisibility(View.VISIBLE);
					rightToolsBarTime = 0;
				}
				
			} 
		}
		return false;
	}
    /**
     * Builds the player's result: whether to play the next item, a start time 5 s before the
     * current position once past 10 s, the duration and the path. It also saves that position,
     * logs the session, and returns the intent for callers that broadcast it.
     */
    Intent setPlayerResult(boolean next){
		hasNext = next;
		Intent i = new Intent();
		i.putExtra("next", next);
		long start_time = nativeGetCurrTime();	//最后的播放时间点
		// For example 65000 ms becomes 60000, while 9000 stays 9000.
		if(start_time > 10000)
			start_time -= 5000;					//回退五秒
		if(mLogData!=null){
			if(MainActivity.mOperationLog!=null){
				mLogData.setEndTime(MainActivity.formatTime(start_time));
				MainActivity.mOperationLog.addLog(mLogData);
			}
		}
		savePlayTime(fileName, start_time, nativeGetDurationTime());//保存播放时间
		i.putExtra("EXT_START_TIME", start_time);
		i.putExtra("EXT_TOTAL_TIME", nativeGetDurationTime());
		i.putExtra("video_path", fileName);
		setResult(RESULT_OK,i);
		return i;
	}
    
	/**
	 * Restarts playback if it was on when the activity paused, restores a lock undone by onStop,
	 * and resumes danmaku.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY){
			switchPlayState();
		}
		if(mLastLockScreen){
			mLastLockScreen = false;
			lockPanel();
		}
		//恢复弹幕
		danmakuResume();
	}
	/*****************************************************************************************/
	
	
	@Override
	protected void onRestart(){
		// After the home key, options 1 and 4 bring the video back from the mini window and seek
		// to the position Timer_Tick saved, 2 closes, and 3 only restores the play state. Other
		// returns resume after the subtitle picker or a call.
		super.onRestart();
		if(needMiniVideoWindow){
			if(isHomeKeyPressed){
				isHomeKeyPressed = false;
				if(Global.operation_of_home_key.equals("1")||Global.operation_of_home_key.equals("4")){
            		lastState = playerState;
            		if(mWindowManager != null){
            			stopSmallVideo();
            		}
            		changeScale();
            		if(playerState != PLAY_STATE_PLAY)
            			switchPlayState();
            		try{
            			// playParams holds the last tick's position in ms; if it is not a number,
            			// playback restarts from 0.
            			playerSeek(Global.parseLong(playParams));
            		} catch (Exception e) {
            			playerSeek(0);
            		}
    				restoreLastPlayState();
    				
    			}else if(Global.operation_of_home_key.equals("2")){
    				finish();
    			}else if(Global.operation_of_home_key.equals("3")){
    				restoreLastPlayState();
    			}
			}
		}else{
			if(isGotSubtitle){
				isGotSubtitle = false;
				if(playerState != PLAY_STATE_PLAY){
					switchPlayState();
					needMiniVideoWindow = true;
				}
			}else if(isRingCame){
				isRingCame = false;
				needMiniVideoWindow = true;
				if(lastState == PLAY_STATE_PLAY)
					switchPlayState();
			}
		}
	}
	/*****************************************************************************************/
	@Override
	protected void onStop() {
		// Decides what leaving the screen means. After the home key, options 1 and 4 move the
		// video into a floating mini window, 2 closes and reports back, and 3 only pauses. When no
		// mini window is wanted, the player reports and finishes unless a subtitle pick or a call
		// is in progress, which only pause.
		super.onStop();
		try{
			// The lock is undone here and remembered in mLastLockScreen for onResume.
			mLastLockScreen = mLockScreen;
			if(mLockScreen)
				unlockPanel();
			
			if(needMiniVideoWindow){
				if(isHomeKeyPressed){
					if(playerState == PLAY_STATE_PLAY)
						switchPlayState();
					
					if(needResumeToStart){
						needResumeToStart = false;
					}else
						if(Global.operation_of_home_key.equals("1")||Global.operation_of_home_key.equals("4")){
							initSmallViewLayout();
							// The first mini window is minWidth wide and 16:9; later ones reuse
							// the last size.
							if(Global.lastMiniVideoWidth == 0)
								wmParams.width = minWidth;
							else
								wmParams.width = Global.lastMiniVideoWidth;
							if(Global.lastMiniVideoHeight ==0)
								wmParams.height = minWidth * 9 /16 ;
							else
								wmParams.height = Global.lastMiniVideoHeight;
							
							// A new surface replaces the full-screen one inside the mini window.
							flVideoView.removeView(mSurfaceView);
							mSurfaceView = new NativeSurfaceView(CMPlayer.this);
							smallVideoViewLayout.addView(mSurfaceView,0); 
							mSurfaceView.holder.setFixedSize(videoWidth, videoHeight);
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth,videoHeight, 
				        			Gravity.CENTER); 
							mSurfaceView.setLayoutParams(lp);
							
							mWindowManager.addView(smallVideoView, wmParams);    

							// Playback starts in the mini window; if it was paused before, it is
							// paused again and the mini bar is set to the current percent.
							if(playerState != PLAY_STATE_PLAY)
				            	switchPlayState();
							if(lastState != PLAY_STATE_PLAY){
								pauseSmallVideo();
								long currentTimt = nativeGetCurrTime();
								long durationTime = nativeGetDurationTime();
								if(smallSeek!=null&&durationTime!=0){
									int progress = (int) (100 * currentTimt / durationTime);
									smallSeek.setProgress(progress);
								}
							}
							rescaleVideoView(1.0f);
							updateViewPosition(Global.lastX, Global.lastY);
							showingVideoWindow = true;
							
						}else if(Global.operation_of_home_key.equals("2")){
							// Option 2 closes at once and sends the result as a broadcast.
							Intent i = setPlayerResult(false);
							i.setAction("PLAY_NEXT_ACTION");
							i.putExtra("result", RESULT_OK);
							i.putExtra("requestCode", REQ_CODE_PLAYER);
							sendBroadcast(i);
							finish();
						}else if(Global.operation_of_home_key.equals("3")){
						}
				}
			}else{
				if(!isGotSubtitle && !isRingCame){
					Intent i = setPlayerResult(hasNext);
					i.setAction("PLAY_NEXT_ACTION");
					i.putExtra("result", RESULT_OK);
					i.putExtra("requestCode", REQ_CODE_PLAYER);
					sendBroadcast(i);
					finish();
				}else{
					if(playerState == PLAY_STATE_PLAY)
						switchPlayState();
				}
			}
		}catch(Exception ex){
		}
	}
	/*****************************************************************************************/
	@Override
	public void onPause() 
	{
		// Saves the play state, pauses unless playback continues with the screen off, and when
		// finishing closes all popups and subtitles.
		super.onPause();

		lastState = playerState;
		if(!Global.playWhileScreenOff){
			if(playerState == PLAY_STATE_PLAY ){
				switchPlayState();
				// The play button then shows its highlighted play icon.
				btnPlay.setImageResource(R.drawable.video_player_control_play_h);
			}
		}
		
		if(isFinishing()){
			
    		if(mPlayerScaleViewLib != null){
    			mPlayerScaleViewLib.dismiss();
    			mPlayerScaleViewLib = null;
    		}
    		if(morePopupWindow != null){
    			morePopupWindow.dismiss();
    			morePopupWindow = null;
    		}
    		if(subAdjustPopupWindow != null&& subAdjustPopupWindow.isShowing()){
    			 subAdjustPopupWindow.dismiss();
    			 subAdjustPopupWindow = null;
    		}
    		if(mSutitleChoiceDialogCreateLib != null){
    			mSutitleChoiceDialogCreateLib.dismiss();
    			mSutitleChoiceDialogCreateLib = null;
    		}
    		if(mSubtitle!=null){
    			mSubtitle.closeAllSubtitle();
    			mSubtitle = null;
    		}
    	}
		//暂停弹幕
		danmakuPause();
	}
	/**
	 * Keeps the screen on through the window flag and, if not already held, a wake lock.
	 */
	void enableScreenOnSetting(){
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(!isScrrenOn)
			enableScreenOnSettingWhileFloat();
	}
	/**
	 * Drops both the window flag and the wake lock.
	 */
	void releaseScreenOnSetting(){
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(isScrrenOn)
			releaseScreenOnSettingWhileFloat();
	}
	void enableScreenOnSettingWhileFloat(){
		isScrrenOn = true;
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright; acquire without a timeout holds
		// it until release.
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MoboPlayer");
		mWakeLock.acquire();
	}
	void releaseScreenOnSettingWhileFloat(){ 
	    isScrrenOn = false;
		if (mWakeLock != null) {
			mWakeLock.release();
		    mWakeLock = null;
		}
	}
	/*****************************************************************************************/
	private boolean closePlayer() {
		// Stops the orientation listener, the screen-on hold, native playback, the tick timer, the
		// audio track and the battery watcher, and marks the player stopped. It always returns
		// false.
		mOrientationEventListener.disable();
		releaseScreenOnSetting();

		// After nativeClose, playerState STOP makes playerSeek and the lifecycle code treat the
		// player as closed.
		nativeClose();
		playerState = PLAY_STATE_STOP;
		if (mTimer != null)
			mTimer.cancel();

		try {
			if (mAudio != null) {
				try {
					mAudio.stop();
				} catch (IllegalStateException e) {
					// a track that never initialized can't stop; it is released all the same
				}
	 			mAudio.release();
	 			mAudio = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mBatteryInfo != null)
			mBatteryInfo.uninitBatteryInfo();
		return false;
	}
	/**
	 * release runs only if it has not run yet; the danmaku view and any lock overlay are freed
	 * after it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(!isDestroied)
			release();

		if (mDanmakuView != null) {
			mDanmakuView.release();
			mDanmakuView = null;
		}
		// A lock overlay still shown is the application's window: it goes with the player.
		if (lockLayout != null && lockLayout.getParent() != null) {
			windowManager.removeView(lockLayout);
		}
	}
	/**
	 * Tears the player down once: clears the global instance, saves the ratio, lastType, volume,
	 * brightness and subtitle offset, unregisters receivers and the call listener, and closes the
	 * native player. Clearing Global.mCMPlayer first makes a second call do nothing.
	 */
	void release(){
		if(Global.mCMPlayer != null){
			
			
			if(player_seek_image!=null){
				player_seek_image.reSet();
			}
			Global.mCMPlayer = null;
			isDestroied = true;
			Setting.saveSetting(this, "lastType", lastType);
			if(Global.saveProportionAuto){
				Setting.saveSetting(this, fileName+":proportion", displayMode);
				Global.lastProportion = displayMode;
			}
			
			// networkListener is unregistered only when filter was set; any error is ignored.
			if(filter != null){
				try{
					unregisterReceiver(networkListener);
				}catch(Exception ex){
					
				}
			}
			
			unregisterReceiver(mPhoneScreenReceiver);
			if (mTelephonyManager != null)
				mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_NONE);
			closePlayer();//关闭播放
			
			// Volume and brightness are saved only when gestures are on and a value moved away
			// from -1.
			if(!Setting.CLOSE_GUESTURE && fileName != null){
				if(currenVolume !=-1){
					Setting.saveSetting(this, fileName+":vol", currenVolume);
					Setting.saveSetting(this, "CMVolume", currenVolume);
					Global.defaultVolume = currenVolume;
				}
				if(currentLight != -1){
					Setting.saveSetting(this, fileName+":lig", currentLight);
					Setting.saveSetting(this, "CMLight", currentLight);
					Global.defaultLight = currentLight;
				}
			}

			Setting.saveSetting(this, fileName+":subtitle_dely", subtitleLoadDely);//保存字幕延迟播放时间
			
			
			if(mHomeKeyBroadCastReceiver!=null)
				unregisterReceiver(mHomeKeyBroadCastReceiver);
		}
		
	}
	/*****************************************************************************************/
	public void playerSeek(long time) {
		// Seeks native playback and danmaku to a time in ms. A target at the end, or past the AB
		// loop end, instead stops or moves on: with looping off and no later item the player
		// stops, otherwise playNextOrPrev picks the next. Calls while stopped or with a negative
		// time do nothing.
		if (playerState == PLAY_STATE_STOP)
			return;

		if (time < 0)
			return;

		// 到达结尾或循环片段的结束点时切换或停止
		if (nativeGetDurationTime() > 0 && (time >= nativeGetDurationTime() - 1 ||  (isValidteLoopPart()&&time >= recyle_partly_end_time*1000-1)))
 		{
			if(play_recyle_mode == loop_mode_off){
				if(playList==null||playList.size()==1||playingIndex == playList.size()-1){
					stopPlay();
				}else{
					playNextOrPrev(true);
				}
			}else{
				playNextOrPrev(true);
			}
		} else {
			nativeSeek(time);
			if(mDanmakuView!=null)
				mDanmakuView.seekTo(time);
		}
	}
	
	/*****************************************************************************************/
	public AudioTrack newAudioTrack(int rate, int channels, int bufSize) {
		// Replaces the AudioTrack for a stream of the given rate and channel count. The track is
		// built at no more than the device's output rate, then set to play at the original rate
		// capped at twice that: 96000 on a 48000 device is built at 48000 and played at 96000.
		int orgRate = rate;
		int maxRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

		try{
			if (mAudio != null) {
				try {
					mAudio.stop();
				} catch (IllegalStateException e) {
					// a track that never initialized can't stop; it is released all the same
				}
				mAudio.release();
				mAudio = null;
			}

			// Mono uses the front left channel alone; anything else uses front left and right.
			channels = channels == 1 ? AudioFormat.CHANNEL_OUT_FRONT_LEFT
								: (AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT);
			if (rate > maxRate) {
				rate = maxRate;
			}
			// The buffer size is worked out again from the final rate; the caller's value is used
			// only by the retry.
			bufSize = AudioTrack.getMinBufferSize(rate,
					                                  channels,
					                                  AudioFormat.ENCODING_PCM_16BIT);

			Log.v("player",
					String.format("new AudioTrack rate =%d,channels =%d,bufsize =%d",
						rate, channels, bufSize));

			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
					channels, AudioFormat.ENCODING_PCM_16BIT, bufSize,
					AudioTrack.MODE_STREAM);
		}
		catch(Exception Ex)
		{
			// If building fails, one retry uses the output rate and the caller's buffer size; a
			// second failure is ignored.
			try{
				mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, maxRate,
							channels, AudioFormat.ENCODING_PCM_16BIT, bufSize,
								AudioTrack.MODE_STREAM);
			}catch(Exception ex2){
				
			}
		}
		if (mAudio != null) {
			if (orgRate > maxRate * 2) {
				orgRate = maxRate * 2;
			}
			mAudio.setPlaybackRate(orgRate);
		}

		return mAudio;
	}

	/**
	 * Reads file info from the native player and closes the activity when a value derived from it
	 * does not match mFileKey; it always returns true.
	 */
	private boolean getFileInfo() {
		String str = nativeGetFileInfo();
		// 文件信息校验不通过时关闭播放器
		int fileInfoKey = str.hashCode()/4;
		if(fileInfoKey != mFileKey){
			needMiniVideoWindow = false;
			this.finish();
		}

		return true;
	}
	/**
	 * Seeks by a fixed step per scroll event: 5, 3 or 1 s by the gesture sensitivity setting,
	 * backwards for a leftward scroll. The target is kept within the file and shown in the seek
	 * label, the bar and the middle panel. Nothing happens before the timer runs.
	 */
	protected synchronized void changeTime(int distanceX, int startY, int w, int h) {
		isPlayerSeekBarTracking = true;
		if (mTimer != null) {
			tvFileName.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.VISIBLE);
			seekingPanelTime = 5;
			int destTime = 0;
			destTime = currentTime;
			// From 30000 ms on a 60000 ms file with a 5 s step forward, the target is 35000 and
			// the label shows 58%.
			int duration = (int) nativeGetDurationTime();
			
			if (duration > 0) {
				if(Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_HIGH){
					seekIngTime = 5;
				}else if(Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_MODEL){
					seekIngTime = 3;
				}else if(Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_LOW){
					seekIngTime = 1;
				}
				// Only the sign of distanceX matters, not its size.
				if(distanceX < 0)
					seekIngTime = -1*seekIngTime;
				destTime += seekIngTime*1000;
				
				
				if(destTime>duration)
					destTime = duration;
				if(destTime<0)
					destTime = 0;
			
				String content = String.format(
					getResources().getString(R.string.seekto), playtime2Display(destTime), destTime*100L/duration,seekIngTime>0?"+":"",seekIngTime);
				
				tvSeekingTime.setText(content);
				tvCurrTime.setText(playtime2Display(destTime));
				playerSeekBar.setProgress(destTime/1000);
				
				playerSeek(destTime);
				currentTime = destTime;
				seekIngTime = 0;
			
				if(llVolumeAndLight.getVisibility() == View.VISIBLE){
					llVolumeAndLight.setVisibility(View.GONE);
				}
				
				llMid.setVisibility(View.VISIBLE);
				tvMidCurrentTime.setText(playtime2Display(destTime));

			}
		}
	}
	/**
	 * Adds the scroll distance divided by the volume interval setting to the level; the first call
	 * reads the current level, as the volume keys do.
	 */
	private void changeVolume(float disy) {
		if (audioManager == null ) {
			audioManager =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		if (flLight.getVisibility() == View.VISIBLE) {
			flLight.setVisibility(View.GONE);
		}
		if(scale_tip.getVisibility() == View.VISIBLE)
			scale_tip.setVisibility(View.GONE);
		
		if(llMid.getVisibility() == View.VISIBLE)
			llMid.setVisibility(View.GONE);
		if (llVolumeAndLight.getVisibility() == View.GONE) {
			llVolumeAndLight.setVisibility(View.VISIBLE);
		}
			
		if (flVoice.getVisibility() == View.GONE) {
			flVoice.setVisibility(View.VISIBLE);
			currenVolume =audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			currenVolume *= nativeGetVolumeMultiplier();
		}
		// The distance is measured from the touch-down point, so with an interval of 20 an upward
		// scroll of 40 px adds 2 levels on that event.
		currenVolume += (disy/Setting.volumeChangeInterval);

		changeVolumeView();
	}
	/**
	 * Applies currenVolume: levels above the system maximum become a native multiplier of up to 2,
	 * and levels below 0 become 0. With a maximum of 15, a level of 27 plays 1.8 times louder and
	 * shows 180%.
	 */
	private void changeVolumeView() {
		volumeShowTime = 3;
		iviewLight.getDrawable().getIntrinsicHeight();
		iviewLight.getDrawable().getIntrinsicWidth();
		// 超过系统最大音量的部分通过音量倍数放大，最多放大到两倍
		if(currenVolume>volume){
			if(currenVolume>volume*2){
				currenVolume = volume *2;
			}
			nativeSetVolumeMultiplier((currenVolume)/volume);
		}else{
			nativeSetVolumeMultiplier(1);
		}
		if (currenVolume < 0) {
			currenVolume = 0;
		}
		tvVolume.setText(String.valueOf((int)((currenVolume / volume) * 100)) + "%");
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	

	
	/**
	 * Adds the scroll distance divided by the brightness interval setting to the window
	 * brightness, kept between 0.03 and 1.0; with an interval of 500 an upward 100 px adds 0.2.
	 */
	private void changeLight(float disy){
		if(flVoice.getVisibility()==View.VISIBLE)
			flVoice.setVisibility(View.GONE);
        if(scale_tip.getVisibility() == View.VISIBLE){
            scale_tip.setVisibility(View.GONE);
        }
		if(llMid.getVisibility()==View.VISIBLE)
			llMid.setVisibility(View.GONE);
		if(llVolumeAndLight.getVisibility()==View.GONE)
			llVolumeAndLight.setVisibility(View.VISIBLE);
		if(flLight.getVisibility()==View.GONE)
			flLight.setVisibility(View.VISIBLE);
		
		lightShowTime = 3;

        if(lp==null){
            lp = getWindow().getAttributes();
        }
        currentLight = lp.screenBrightness;//这里最大是1F,你设置>1F，最后还是1F,即屏幕最大亮度
        
        currentLight += disy / Setting.lightChangeInterval;
        if (currentLight >= 1.0f)
        	currentLight = 1.0f;
        if (currentLight <= 0.03) 
        	currentLight = 0.03f;
            
		lp.screenBrightness = currentLight;
        getWindow().setAttributes(lp);
        tvLight.setText(String.valueOf((int)(lp.screenBrightness*100))+"%");
        
        Log.e("", "currentLight="+currentLight);
    }

	void startScreenShot(){
		// Only a playerState of 1 is toggled, so the capture runs with playback switched by
		// switchPlayState first. lastState keeps the state for the dialog's dismiss to resume.
		lastState = playerState;
		if(playerState == PLAY_STATE_PLAY){
			switchPlayState();
		}
		showScreenShotLoading();
		// The capture takes the file, its duration, the decoded size and the current second; the
		// result arrives in mScreenShotListener.
		mScreenShotLib = new ScreenShotLib(this, fileName, (int)nativeGetDurationTime(), NativeSurfaceView.getVideoWidth(), NativeSurfaceView.getVideoHeight(), ScreenShotLib.type_of_screen_shot, 0);
		mScreenShotLib.setScreenShotListener(mScreenShotListener);
		mScreenShotLib.execute((int)nativeGetCurrTime()/1000);
	}
    /**
     * Shows a cancelable loading dialog; mScreenShotListener dismisses it when the capture ends.
     */
    void showScreenShotLoading(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.NoShadowDialogTheme);
    	LinearLayout loading = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        screenShotProgress = builder.create();
        screenShotProgress.setCancelable(true);
        screenShotProgress.setView(loading);
        screenShotProgress.setCanceledOnTouchOutside(true);
        screenShotProgress.show();
    }
	
    protected void showScreenShotDialog(final Bitmap bitmap, final ScreenShotBean data) {

    	// Skipped when the activity is finishing.
    	if(!isFinishing()){
    		mScreenShotDialogLib = new ScreenShotDialogLib(this, bitmap, data, filename);
    		mScreenShotDialogLib.setScreenShotDialogListener(mScreenShotDialogListener);
    		mScreenShotDialogLib.showDialog();
        }
	}
	
	/**
	 * 锁住屏幕
	 */
    private void lockPanel(){
    	// Locks the player: the lock panel covers it below the status bar and the tips show; keys
    	// and touches now only show the tips.
    	mLockScreen = true;
    	progressOnLock(true);
    	flLockPanel.setVisibility(View.VISIBLE);
    	FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	int topHeight = Global.getStatusBarHeight(this);
    	mParams.topMargin = topHeight;
    	mParams.gravity = Gravity.TOP;
    	flLockPanel.setLayoutParams(mParams);
    	
    	unLockScreen.setImageResource(R.drawable.player_lock_screen);
    }
    
    /**
     * 解锁屏幕
     */
    private void unlockPanel(){
    	// Unlocking hides the tips and the lock panel and brings the controls back.
    	mLockScreen = false;
    	progressOnLock(false);
    	flLockPanel.setVisibility(View.GONE);
    	unLockScreen.setImageResource(R.drawable.player_unlock_screen);
    	if(!mShownPlayContollerPanel){
    		switchPlayContollerPanel();
    	}
    }
    
    /**
     * 切换屏幕被锁 状态
     */
    protected void switchLockView() {
    	// Adds a full-screen overlay window with an unlock icon placed at the lock button's
    	// height; a tap on the icon removes the overlay and unlocks.
    	if (windowManager == null) {
    		windowManager = (WindowManager) getApplicationContext()
    				.getSystemService(Context.WINDOW_SERVICE);
    		
    	}
    	if (lockLayout == null) {
    		lockLayout = new RelativeLayout(this);
    	}
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	params.topMargin = unLockScreen.getTop();
    	params.leftMargin = 20;
    	// A new icon is made on each call and added to the reused layout.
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
				// The overlay and its icon go with the lock; the next lock adds them again.
				windowManager.removeView(lockLayout);
				lockLayout.removeView(v);
				if(Global.screen_ratation){
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
                if(Global.screenTips){
            	    showToast(getResources().getString(R.string.unlock_screen));
                }
                unlockPanel();
			}
		});

    	WindowManager.LayoutParams vmParams = new WindowManager.LayoutParams();

        vmParams.gravity = Gravity.LEFT;
        vmParams.dimAmount = 0;
        vmParams.format = PixelFormat.RGBA_8888;
        vmParams.screenBrightness = currentLight;
        vmParams.buttonBrightness = currentLight;
        vmParams.flags = 0x00000408;
        vmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        vmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        vmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        lockLayout.setFocusable(false);
        windowManager.addView(lockLayout, vmParams);
    	
    }
    
    /**
     * Shows the lock tips for 3 ticks.
     */
    private void showLockTips(){
    	mLockTipsHideTime = 3;
    	flLockPanel.getChildCount();
    	progressOnLock(true);
    }
    
    /**
     * Hides the lock tips at once.
     */
    private void hideLockTips(){
    	flLockPanel.getChildCount();
    	progressOnLock(false);
    }
    
    
    /**
     * 初始化迷你窗口
     */
    void initSmallViewLayout(){
    	// Inflates the floating window, wires its buttons and touch handling, scales album art to
    	// a 16:9 box within the minimum size, and prepares wmParams at position (0, 50). The
    	// window is added by onStop, not here, and mWindowManager stays set until the window is
    	// closed.
    	mWindowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    	smallVideoView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.layout_small_videoview_soft, null);
        smallLogo = new ImageView(this);
        smallLogo.setBackgroundResource(R.drawable.mobo_small);
        smallLogo.setOnClickListener(small_click_listener);
        smallLogo.setVisibility(View.GONE);
        small_enterance = (ImageButton)smallVideoView.findViewById(R.id.mobo_open);
        small_increase = (ImageButton)smallVideoView.findViewById(R.id.bigger);
        small_decrease = (ImageButton)smallVideoView.findViewById(R.id.smaller);
        small_close = (ImageButton)smallVideoView.findViewById(R.id.close);
        small_logo = (ImageButton)smallVideoView.findViewById(R.id.mobo_logo);
        smallVideoViewLayout = (FrameLayout)smallVideoView.findViewById(R.id.small_video_view_layout);
        small_video_window_contraller = (ImageView)smallVideoView.findViewById(R.id.small_video_view_contraller);
        smallVideoMusic = (ImageView)smallVideoView.findViewById(R.id.small_video_view_music);
        smallPlay = (ImageView)smallVideoView.findViewById(R.id.bottom_play);
        smallSeek = (SeekBar)smallVideoView.findViewById(R.id.seek_progress);
        bottomBar = (LinearLayout)smallVideoView.findViewById(R.id.bottom_bar);
        smallSeek.setMax(100);
        smallSeek.setOnSeekBarChangeListener(smallSeekBarChangeListener);
        small_video_window_contraller.setOnClickListener(small_click_listener);
        small_video_window_contraller.setVisibility(View.GONE);
        toolsBar = (LinearLayout)smallVideoView.findViewById(R.id.top_bar);
        
        // Files without album art fall back to the bundled music background.
        Bitmap tempBitmap = Global.createAlbumArt(fileName);
        // Files without album art fall back to the bundled music background.
        if(tempBitmap == null){
        	tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_music_bg);
        }
        int imgWidth = tempBitmap.getWidth();
        int imgHeight = tempBitmap.getHeight();
        int needWidth = 240;
        int needHeight = 135 - topBarHeight;
        // For example, with minWidth 320 the minimum height is 180, and art wider than 320 gets a
        // 320 × 180 box.
        if(imgWidth!=0 && imgHeight != 0){
        	minHeight = minWidth * 9/16;
        	if(imgWidth>minWidth){
        		needWidth = minWidth;
        		needHeight = needWidth * 9/16;
        		if(needHeight > minHeight){
        			needHeight = minHeight;
        			needWidth = minHeight * 16/9;
        		}
        	}else if(imgHeight>minHeight){
        		needHeight = minHeight;
        		needWidth = minHeight * 16/9;
        	}
        }
        // minHeight is reset so that rescaleVideoView derives it from the video ratio.
        minHeight = 0;
        musicBitmap = Bitmap.createScaledBitmap(tempBitmap, needWidth, needHeight, false);
    	if(MediaLibrary.checkIsMusic(fileName)){
    		small_decrease.setVisibility(View.GONE);
    		small_increase.setVisibility(View.GONE);
    		smallVideoMusic.setImageBitmap(musicBitmap);
    		smallVideoMusic.setVisibility(View.VISIBLE);
    	}
        small_logo.setOnClickListener(small_click_listener);
        small_close.setOnClickListener(small_click_listener);
        small_enterance.setOnClickListener(small_click_listener);
        small_increase.setOnClickListener(small_click_listener);
        small_decrease.setOnClickListener(small_click_listener);
        smallPlay.setOnClickListener(small_click_listener);
        smallVideoView.setOnTouchListener(mOnTouchListener);
        smallLogo.setOnTouchListener(mOnTouchListener);
        
        // TYPE_SYSTEM_ERROR places the window above other apps; its position is taken from the top
        // left.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wmParams.gravity = Gravity.LEFT|Gravity.TOP;
        wmParams.format = PixelFormat.RGBA_8888;
        
        wmParams.x = 0;
        wmParams.y = 50;
    }
    
    /**
     * 缩放小窗口
     * @param scale
     */
    void rescaleVideoView(float scale){
    	// Resizes the mini window by scale while keeping the video ratio: growth stops at the
    	// screen size minus the tool bar, shrinking stops at the minimum, and music uses a fixed
    	// 16:9 minimum. Home key option 4 collapses the video to 0 × 0. The new size is stored
    	// globally for the next mini window.
    	try{
			if(mSurfaceView!=null){
		        //the image must have the same scale with the surfaceview.
		        int videoWidth = NativeSurfaceView.getVideoWidth();
		        int videoHeight = NativeSurfaceView.getVideoHeight();
		        
		        if(Global.operation_of_home_key.equals("4")){
			        miniVideoWidth = 0;
			        miniVideoHeight = 0;
		        }else{
			    	if(!MediaLibrary.checkIsMusic(fileName) && videoWidth != 0 && videoHeight !=0){
				        if(minHeight == 0){
				        	// On first use minHeight follows the video: minWidth 320 and a 1280 ×
				        	// 720 video give 180, and the starting size comes from wmParams.width
				        	// if it is set.
				        	minHeight = (int)((float)videoHeight*minWidth/videoWidth);
				        	videoScale = (float)videoWidth/videoHeight;
					        if(wmParams.width != 0){
						        miniVideoWidth = wmParams.width;
						        miniVideoHeight = (int)(miniVideoWidth/videoScale);
					        }else{
					        	miniVideoWidth = minWidth;
					        	miniVideoHeight = minHeight;
					        }
				        }
				    	miniVideoWidth = (int)(miniVideoWidth * scale);
				    	miniVideoHeight = (int)(miniVideoHeight * scale);
				    	
				    	if(scale>=1){
				    		Global.getRealSize(this);
				    		maxWidth = Global.realScreenWidth;
					        maxHeight = Global.realScreenHeight;
					        // A width over the screen is cut to it and the height follows the
					        // ratio; then a height over the screen is cut and the width follows.
					        if(miniVideoWidth>=maxWidth){
					        	miniVideoWidth = maxWidth;
					        	miniVideoHeight = (int)(miniVideoWidth/videoScale);
					        	if(miniVideoHeight >= (maxHeight - topBarHeight)){
					        		miniVideoHeight = maxHeight - topBarHeight;
					        		miniVideoWidth = (int)(miniVideoHeight * videoScale);
					        	}
					        }else{
					        	if(miniVideoHeight >= (maxHeight - topBarHeight)){
					        		miniVideoHeight = maxHeight - topBarHeight;
					        		miniVideoWidth = (int)(miniVideoHeight * videoScale);
					        	}
					        }
				    	}else if(scale<1){
				    		// Shrinking below either minimum snaps back to the minimum size.
				    		if(miniVideoWidth<minWidth || miniVideoHeight<minHeight){
				    			miniVideoWidth = minWidth;
				    			miniVideoHeight = minHeight;
				    		}
				    	}
			    	}else{
			        	miniVideoWidth = minWidth;
			        	miniVideoHeight = miniVideoWidth * 9/16;
			    	}
		        }
			        
		        wmParams.width = miniVideoWidth;
		        wmParams.height = miniVideoHeight + topBarHeight;
		        Global.lastMiniVideoWidth = wmParams.width;
		        Global.lastMiniVideoHeight = wmParams.height;
		        
		        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(miniVideoWidth, miniVideoHeight, Gravity.CENTER);
		        mSurfaceView.setLayoutParams(lp);
	            // Measures and lays out the views at once so that the window update uses the new
	            // size.
	            mSurfaceView.measure(MeasureSpec.makeMeasureSpec(miniVideoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(miniVideoHeight, MeasureSpec.EXACTLY));
	            smallVideoViewLayout.measure(MeasureSpec.makeMeasureSpec(miniVideoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(miniVideoHeight, MeasureSpec.EXACTLY));
	            smallVideoView.layout(wmParams.x, wmParams.y, wmParams.x + wmParams.width, wmParams.y + wmParams.height);
	            mWindowManager.updateViewLayout(smallVideoView, wmParams);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * 
     * 重新定位view的位置
     */
    private void updateViewPosition(int x, int y) {
        // 更新浮动窗口位置参数
        Global.lastX = x;
        Global.lastY = y;
        wmParams.x = x;
        wmParams.y = y;
        // The position is also stored globally so the next mini window opens in the same place;
        // update errors are ignored.
        try{
            mWindowManager.updateViewLayout(smallVideoView, wmParams); // 刷新显示
        }catch(Exception e){
        }
    }
    
    /**
     * 暂停小屏幕播放
     */
    private void pauseSmallVideo(){
    	// Pauses if playing and shows the large play overlay and play icon on the mini window.
    	if(small_video_window_contraller != null){
    		if(playerState == PLAY_STATE_PLAY){
    			switchPlayState();
    		}
    		small_video_window_contraller.setVisibility(View.VISIBLE);
    	}
    	if(smallPlay != null){
    		smallPlay.setBackgroundResource(R.drawable.videoplayer_control_play);
    	}
    }
    
    /**
     * 开始小屏幕播放
     */
    private void startSmallVideo(){
    	// Hides the overlay and toggles the play state, so it starts playback only from pause.
    	if(small_video_window_contraller != null){
    		small_video_window_contraller.setVisibility(View.GONE);
    	}
    	if(smallPlay != null){
    		smallPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
    	}
    	switchPlayState();
    }
	
	/**
	 * 将小的悬浮窗口,最小化
	 */
    private void minimizeWindow() {
    	// Replaces the window with its logo at the logo button's screen position, sized to the
    	// logo image.
    	try{
	        wmParams.x += small_logo.getLeft();
	        wmParams.y += small_logo.getTop();

	        wmParams.width = smallLogo.getBackground().getIntrinsicWidth();
	        wmParams.height = smallLogo.getBackground().getIntrinsicHeight();
	        
	    	mWindowManager.addView(smallLogo, wmParams);
	    	smallVideoView.setVisibility(View.GONE);
		    smallLogo.setVisibility(View.VISIBLE);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * 弹出最小化后的窗口,
     */
    private void restoreWindow() {
    	// Removes the logo and shows the window again at the last mini video size.
    	mWindowManager.removeView(smallLogo);
        wmParams.width = miniVideoWidth;
        wmParams.height = miniVideoHeight;
        mWindowManager.updateViewLayout(smallVideoView, wmParams);
    	smallVideoView.setVisibility(View.VISIBLE);
    }
	
    /**
     * 停止小屏幕播放
     */
    private void stopSmallVideo(){
    	// Pauses and moves the surface back to the full-screen layout, then removes the floating
    	// window or its logo and clears the mini window state.
    	nativePause();
    	danmakuPause();  
        try{
	        smallVideoViewLayout.removeView(mSurfaceView);
	        flVideoView.addView(mSurfaceView, 0);
        }catch(Exception e){
        	e.printStackTrace();
        }
    	if(mWindowManager!=null && smallVideoView!=null){
    		try{
	    		mWindowManager.removeView(smallVideoView);
    		}catch(Exception e){
    			
    		}
    		// A window minimized to its logo has the logo on the screen instead.
    		if (smallLogo.getParent() != null)
    			mWindowManager.removeView(smallLogo);
    		mWindowManager = null;
    		smallVideoView = null;
    		showingVideoWindow = false;
    	}
    }
    
    /**
     * 计算两指间距离
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
    	// Distance in pixels between the first two pointers, 0 with fewer than two: pointers 30 px
    	// apart on x and 40 px on y give 50.
    	float mSpacing = 0f;
    	if (event.getPointerCount() >= 2) {
	    	try{
		    	float x = event.getX(0) - event.getX(1);
		    	float y = event.getY(0) - event.getY(1);
		    	mSpacing = FloatMath.sqrt(x * x + y * y);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
    	}
    	return mSpacing;
    }
    
    void onPlayListButtonClicked(){
    	// Toggles the playlist, selecting and scrolling to the playing entry when it opens.
    	if(playList!=null && playList.size()>0){
	    	if(!player_playlist_layout.isShown()){
	    		player_playlist_layout.setVisibility(View.VISIBLE);
	    		if(playList != null && playList.size()>0 && playingIndex<playList.size()){
	    			playerListAdapter.setSelectIndex(playingIndex);
	    			player_playlist.requestFocus();
	    			player_playlist.setSelection(playingIndex);
	    		}
	    	}else{
	    		player_playlist_layout.setVisibility(View.GONE);
	    	}
    	}
    }
    
    /**
     * 判断当前的wifi是否可用
     * 
     * @return true可用，false不可用
     */
    public boolean checkWifi() {
        // True only when the Wi-Fi network state is CONNECTED.
        ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean wifi = false;
        NetworkInfo networkInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(networkInfo!=null){
        	NetworkInfo.State wifiState = networkInfo.getState();
        	if(wifiState!=null){
        		wifi = wifiState.equals(NetworkInfo.State.CONNECTED);
        	}
        }
        return wifi;
    }
    
    /**
     * 判断当前移动网络是否可用
     */
    public boolean checkMobile() {
        // True only when the mobile network state is CONNECTED.
        ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean mobile = false;
        if(networkInfo!=null){
        	NetworkInfo.State mobileState = networkInfo.getState();
        	if(mobileState!=null){
                mobile = mobileState.equals(NetworkInfo.State.CONNECTED);
        	}
        }
        return mobile;
    }
    

	public void showDialogs(final int id) {
		// Shows one of three dialogs by id: the network dialog, for no Wi-Fi or a switch to mobile
		// data, or the choice of external subtitle files.
		switch (id) {
		case dialog_msg_no_wifi:
		case dialog_msg_network_changed: {
			// Network changed: ask whether to go on playing
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.app_name);
			builder2.setMessage(R.string.network_changed);
			builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A network change resumes only if not playing, using the small window if one
					// is showing. No Wi-Fi restarts the open sequence on a new thread.
					if (id == dialog_msg_network_changed) {
						// A network change resumes only if not playing, using the small window if
						// one is showing; no Wi-Fi starts the open sequence again on a new thread.
						if (playerState != PLAY_STATE_PLAY) {
							if (showingVideoWindow) {
								startSmallVideo();
							} else {
								switchPlayState();
							}
						}
					} else if (id == dialog_msg_no_wifi) {
						mOpenWaitingThread = new Thread(startPlayRunnable);
						mOpenWaitingThread.start();
					}
				}
			});
			builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining closes the player without a mini window.
					needMiniVideoWindow = false;
					finish();
				}
			});
			builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					needMiniVideoWindow = false;
					finish();
				}
			});
			builder2.show();
			break;
		}
		case dialog_msg_change_subtitle:
			if (currentItem != null) {
				// Subtitle files that exist and match are listed; the rest count as inner
				// subtitles and share one first entry.
				int subtitleCount = currentItem.subtitleList.size();
				if (subtitleCount > 0) {
					this.innerSubtitleCount = 0;
					final ArrayList<String> subtitleList = new ArrayList<String>();
					for (int i = 0; i < subtitleCount; i++) {
						String subtitleName = currentItem.subtitleList.get(i).name;
						SubtitleLib subtitle = new SubtitleLib();
						File file = new File(subtitleName);
						if (file.exists() && subtitle.isMatchSubtitle(subtitleName, subtitleName)) {
							subtitleList.add(subtitleName);
						} else {
							innerSubtitleCount++;
						}
					}
					if (subtitleList.size() > 0) {
						CharSequence[] subtitles = null;
						int subtitleIndex = 0;
						if (innerSubtitleCount > 0) {
							subtitles = new CharSequence[subtitleList.size() + 1];
							subtitles[subtitleIndex++] = getString(R.string.subtitle_inner);
						} else {
							subtitles = new CharSequence[subtitleList.size()];
						}
						for (int i = 0; i < subtitleList.size(); i++) {
							subtitles[subtitleIndex++] = subtitleList.get(i);
						}
						int selectIndex = 0;
						// Maps the item index to a row: with 2 inner subtitles and index 3, the
						// row is 3 - 2 + 1 = 2; indexes below 2 select the inner row.
						if (currentItem.subtitleSelectedIndex < innerSubtitleCount) {
							selectIndex = 0;
						} else if (innerSubtitleCount > 0) {
							selectIndex = currentItem.subtitleSelectedIndex - innerSubtitleCount + 1;
						} else {
							selectIndex = currentItem.subtitleSelectedIndex - innerSubtitleCount;
						}
						AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
						builder3.setTitle(R.string.app_name);
						builder3.setSingleChoiceItems(subtitles, selectIndex, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked on a radio button */
								if (innerSubtitleCount > 0) {
									// The reverse mapping: row 2 with 2 inner subtitles gives
									// index 3, and row 0 gives index 1, the last inner one.
									currentItem.subtitleSelectedIndex = innerSubtitleCount + whichButton - 1;
								} else {
									currentItem.subtitleSelectedIndex = whichButton;
								}
								dialog.cancel();
							}
						});
						builder3.show();
					}
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Adds subtitle paths to the current item and selects them: a single path, or every key of the
	 * map when the path is empty. A path already listed is only selected; each new entry is an
	 * external subtitle marked selected.
	 */
	public void addSubtitle(String subtitlePath, HashMap<String, String> subtitleList) {
		if (subtitlePath == null || subtitlePath.equals("")) {
			if (subtitleList != null && subtitleList.size() > 0 && currentItem != null && currentItem.subtitleList != null) {
				try {
					Iterator<Map.Entry<String, String>> iter = subtitleList.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, String> entry = iter.next();
						String subtitle_path = entry.getKey();
						MediaLibrary.MediaItem.Subtitle tempSubtitle = new MediaLibrary.MediaItem.Subtitle();
						tempSubtitle.name = subtitle_path;
						tempSubtitle.type = -1;
						tempSubtitle.isInnerSubtitle = false;
						tempSubtitle.isSelected = true;
						// Walks the list for a match; reaching the last entry without one appends
						// the path and selects its new index, so with 3 entries and no match it
						// becomes index 3.
						if (currentItem.subtitleList.size() > 0) {
							for (int i = 0; i < currentItem.subtitleList.size(); i++) {
								String subtitleName = currentItem.subtitleList.get(i).name + "";
								if (subtitle_path.equals(subtitleName)) {
									currentItem.subtitleSelectedIndex = i;
									break;
								} else if (i == currentItem.subtitleList.size() - 1) {
									currentItem.subtitleList.add(tempSubtitle);
									currentItem.subtitleSelectedIndex = i + 1;
								}
							}
						} else {
							currentItem.subtitleList.add(tempSubtitle);
							currentItem.subtitleSelectedIndex = 0;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (currentItem != null && currentItem.subtitleList != null) {
			MediaLibrary.MediaItem.Subtitle tempSubtitle = new MediaLibrary.MediaItem.Subtitle();
			tempSubtitle.name = subtitlePath;
			tempSubtitle.type = -1;
			tempSubtitle.isInnerSubtitle = false;
			tempSubtitle.isSelected = true;
			if (currentItem.subtitleList.size() > 0) {
				for (int i = 0; i < currentItem.subtitleList.size(); i++) {
					String subtitleName = currentItem.subtitleList.get(i).name + "";
					if (subtitlePath.equals(subtitleName)) {
						currentItem.subtitleSelectedIndex = i;
						break;
					} else if (i == currentItem.subtitleList.size() - 1) {
						currentItem.subtitleList.add(tempSubtitle);
						currentItem.subtitleSelectedIndex = i + 1;
					}
				}
			} else {
				currentItem.subtitleList.add(tempSubtitle);
				currentItem.subtitleSelectedIndex = 0;
			}
		}
		// This is posted on every call, even when nothing was added or currentItem is null.
		Message msg = new Message();
		// This message is sent on every call, even when nothing was added or currentItem is null.
		msg.what = MSG_ID_SHOW_SWITCH_SUBTITLE_BUTTON;
		handler.sendMessage(msg);
	}

	void checkAndLoadSubtitle() {
		// exchangeSubtitle runs this on its worker thread, so the views change through the handler.
		if (Setting.bShowSubtitleOrNot) {
			handler.sendEmptyMessage(MSG_ID_SHOW_SUBTITLE_VIEWS);
			if (mSubtitle == null) {
				mSubtitle = new SubtitleLib();
			}
			// Looks for a subtitle file that matches the video and adds it to the item when one is
			// found.
			if (mSubtitle.loadSubTitleByVideo(fileName) && mSubtitle.subtitlePath != null) {
				String subtitlePath = mSubtitle.subtitlePath;
				if (subtitlePath != null && !subtitlePath.equals("")) {
					addSubtitle(subtitlePath, null);
				}
			}
		} else {
			handler.sendEmptyMessage(MSG_ID_HIDE_SUBTITLE_VIEWS);
		}
	}

	/**
	 * On a new thread, finds any matching subtitle file, then opens each selected entry and closes
	 * each unselected one in mSubtitle. Inner subtitles open from the video file itself, with a
	 * stream number that counts only inner entries; idx files are skipped.
	 */
	public void exchangeSubtitle() {
		if (currentItem != null) {
			new Thread() {
				@Override
				public void run() {
					checkAndLoadSubtitle();
					if (currentItem.subtitleList.size() > 0) {
						int innerStreamIndex = -1;
						for (int i = 0; i < currentItem.subtitleList.size(); i++) {
							MediaLibrary.MediaItem.Subtitle tmpSub = currentItem.subtitleList.get(i);
							String subtitlePath;
							if (tmpSub.isInnerSubtitle) {
								subtitlePath = currentItem.filefullpath;
							} else {
								subtitlePath = tmpSub.name;
							}
							int subStreamIndex = 0;
							if (tmpSub.isInnerSubtitle) {
								// The first inner entry gets stream 0, the next 1, and so on;
								// external files pass 0.
								subStreamIndex = ++innerStreamIndex;
							}
							if (mSubtitle == null) {
								mSubtitle = new SubtitleLib();
							}
							if (!subtitlePath.endsWith("idx")) {
								if (tmpSub.isSelected) {
									mSubtitle.openSubtitleFile(subtitlePath, i, subStreamIndex);
								} else {
									mSubtitle.closeSubtitle(subtitlePath, i, subStreamIndex);
								}
							}
						}
					}
				}
			}.start();

		}
	}

	/**
	 * Treats http, rtsp, mms and rtmp URLs as streams and records the answer in the field.
	 */
	boolean isStreaming(String videoPath) {
		boolean isNetWork = false;
		if (videoPath != null && (videoPath.startsWith("http://") || videoPath.startsWith("rtsp://") || videoPath.startsWith("mms://") || videoPath.startsWith("rtmp://"))) {
			isNetWork = true;
			this.isStreaming = true;
		} else {
			this.isStreaming = false;
		}
		return isNetWork;
	}

	/** 恢复播放状态为最后一次状态 */
	void restoreLastPlayState() {
		// Sets native playback, danmaku and the play button straight to lastState instead of
		// toggling.
		if (lastState == PLAY_STATE_PLAY) {
			nativePlay();
			danmakuResume();
			btnPlay.setImageResource(R.drawable.playparseclick);
			playerState = PLAY_STATE_PLAY;
		} else {
			nativePause();
			danmakuPause();
			btnPlay.setImageResource(R.drawable.playplayclick);
			playerState = PLAY_STATE_PAUSE;
		}
	}

	/**
	 * Shows the more menu under the view. Feedback, subtitles and danmaku save lastState and pause
	 * playback first; speed and channel leave playback running.
	 */
	public void showMoreDialog(View view) {
		if (!isFinishing() && view != null) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_player_more, null);
			feedback = (TextView) layout.findViewById(R.id.feedback);
			subtitle = (TextView) layout.findViewById(R.id.subtitle);
			bullet_screen = (TextView) layout.findViewById(R.id.barrage);
			speed = (TextView) layout.findViewById(R.id.speed);
			channel = (TextView) layout.findViewById(R.id.channel);
			speed.setVisibility(View.VISIBLE);
			channel.setVisibility(View.VISIBLE);

			feedback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (morePopupWindow != null) {
						morePopupWindow.dismiss();
						morePopupWindow = null;
					}
					lastState = playerState;
					if (playerState == PLAY_STATE_PLAY) {
						switchPlayState();
					}
					// 触发意见反馈
					showFeedbackDialog();

				}
			});

			subtitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (morePopupWindow != null) {
						morePopupWindow.dismiss();
						morePopupWindow = null;
					}
					lastState = playerState;
					if (playerState == PLAY_STATE_PLAY) {
						switchPlayState();
					}
					// 触发字幕对话框
					showSubtitleDialog();
				}
			});

			bullet_screen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (morePopupWindow != null) {
						morePopupWindow.dismiss();
						morePopupWindow = null;
					}
					lastState = playerState;
					if (playerState == PLAY_STATE_PLAY) {
						switchPlayState();
					}
					// 触发弹幕对话框
					showBarrageDialog();
				}
			});

			speed.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (morePopupWindow != null) {
						morePopupWindow.dismiss();
						morePopupWindow = null;
					}
					// 触发播放倍速对话框
					showSpeedDialog();
				}
			});
			channel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (morePopupWindow != null) {
						morePopupWindow.dismiss();
						morePopupWindow = null;
					}
					// 触发声道设置对话框
					showAudioChannelDialog();
				}
			});

			// The popup is sized from one measured row: five rows plus 24 dp high, and the row's
			// width plus 24 dp on each side.
			speed.measure(widthSpec, heightSpec);
			int height = speed.getMeasuredHeight();
			int maxHeight = height * 5 + Global.dip2px(this, 24.0F);
			int width = speed.getMeasuredWidth() + Global.dip2px(this, 24.0F) * 2;
			morePopupWindow = new PopupWindow(this);
			morePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			morePopupWindow.setFocusable(true);
			morePopupWindow.setOutsideTouchable(true);
			morePopupWindow.setWidth(width);
			morePopupWindow.setHeight(maxHeight);
			morePopupWindow.setContentView(layout);
			morePopupWindow.showAsDropDown(view, 0, 0);
		}
	}

	/**
	 * Loads the speed labels and shows them with the current index selected.
	 */
	void showSpeedDialog() {
		if (speeds != null) {
			speeds = null;
		}
		speeds = getResources().getStringArray(R.array.speed);
		PlaySpeedDialogCreateLib mPlayListDialogCreateLib = new PlaySpeedDialogCreateLib(this, speeds);
		mPlayListDialogCreateLib.showDialog(mOnSpeedItemChangedListener, speedIndex);
	}

	/** 字幕对话框 */
	void showSubtitleDialog() {
		// Shows the subtitle menu: open a local file, search online, or adjust timing. Paths that
		// start another action clear isOutDismiss, so closing the menu does not restart playback.
		isOutDismiss = true;
		subtitleDialog = new Dialog(this, R.style.NoShadowDialogTheme);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_subtitle, null);
		open_subtitle = (TextView) layout.findViewById(R.id.open_subtitle);
		online_subtitle = (TextView) layout.findViewById(R.id.online_subtitle);
		subtitle_adjust = (TextView) layout.findViewById(R.id.subtitle_adjust);
		searchProgress = (ProgressBar) layout.findViewById(R.id.search_progres);
		searchProgress.setVisibility(View.GONE);
		open_subtitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lastState == PLAY_STATE_PLAY) {
					playerState = PLAY_STATE_PLAY;
				}
				isOutDismiss = false;
				isGotSubtitle = true;
				needMiniVideoWindow = false;
				Intent intent = new Intent(CMPlayer.this, ActivitySDCardFileExplorer.class);
				intent.putExtra("from_activity", 1);
				startActivityForResult(intent, REQ_CODE_PLAYER);
				subtitleDialog.dismiss();
			}
		});

		online_subtitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isOutDismiss = false;
				open_subtitle.setEnabled(false);
				online_subtitle.setEnabled(false);//禁止再被点击
				String key;
				// The search key is the file name without its extension, and the path is the
				// file's folder.
				if (filename.contains(".")) {
					key = filename.substring(0, filename.lastIndexOf("."));
				} else {
					key = filename;
				}

				String path;
				if(fileName.contains("/")){
					 path = fileName.substring(0, fileName.lastIndexOf("/"));
				}else{
					path = fileName;
				}
				// The online dialog gets the main handler; its dismiss listener restarts playback
				// if it was playing.
				OnlineSubtitleDialogCreateLib mOnlineSubtitleDialogCreateLib = new OnlineSubtitleDialogCreateLib(CMPlayer.this, key, path, handler);
				mOnlineSubtitleDialogCreateLib.setOnlineSubtitleDialogListener(new OnlineSubtitleDialogCreateLib.OnlineSubtitleDialogListener() {
					
					@Override
					public void onDismiss() {
						if(lastState == PLAY_STATE_PLAY){
							if(playerState != PLAY_STATE_PLAY){
								playerState = PLAY_STATE_PAUSE;
								switchPlayState();
							}
						}
					}
				});
				subtitleDialog.dismiss();
			}
		});
		subtitle_adjust.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBarTime = 0;
				if (subtitleDialog != null) {
					subtitleDialog.dismiss();
				}
				showSubtitleAdjustDialog(btnOption);
			}
		});
		Button ok = (Button) layout.findViewById(R.id.dialog_ok);
		Button cancel = (Button) layout.findViewById(R.id.dialog_cancel);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subtitleDialog.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOutDismiss = true;
				subtitleDialog.dismiss();
			}
		});
		subtitleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				isOutDismiss = true;
				subtitleDialog.dismiss();
			}
		});

		subtitleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (isOutDismiss) {
					if (lastState == PLAY_STATE_PLAY) {
						if (playerState != PLAY_STATE_PLAY) {
							// 当过程中有点过一次暂停，如果退出字幕，则自动播放
							playerState = PLAY_STATE_PAUSE;
							switchPlayState();
						}
					}

				}

			}
		});

		subtitleDialog.setContentView(layout);
		subtitleDialog.setCanceledOnTouchOutside(true);
		Window window = subtitleDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = Global.dialogWidth;
		window.setAttributes(lp);
		subtitleDialog.show();
	}

	/**
	 * Gives the danmaku view an empty list; comments are added later one at a time.
	 */
	private BaseDanmakuParser createParser() {
		BaseDanmakuParser parser = new BaseDanmakuParser() {

			@Override
			protected Danmakus parse() {
				return new Danmakus();
			}
		};
		return parser;
	}

	/**
	 * Pauses only a prepared view.
	 */
	void danmakuPause() {// 弹幕暂停
		if (mDanmakuView != null && mDanmakuView.isPrepared()) {
			mDanmakuView.pause();
		}
	}

	/**
	 * Resumes only a prepared view that is paused.
	 */
	void danmakuResume() {// 弹幕恢复
		if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
			mDanmakuView.resume();
		}
	}


	/**
	 * Places the danmaku layer just under the status bar and prepares the view. Its clock follows
	 * the native play time, and once prepared it loads comments if they are on and starts.
	 */
	void initDanmuKu(){
		FrameLayout danmu_layout = (FrameLayout)findViewById(R.id.danmu_layout);
		
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		int topHeight = Global.getStatusBarHeight(CMPlayer.this);
		params1.topMargin = topHeight-15;
		danmu_layout.setLayoutParams(params1);
		
		mDanmakuView = (IDanmakuView)findViewById(R.id.sv_danmaku);
		DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(DanmakuGlobalConfig.DANMAKU_STYLE_STROKEN, 1).setDuplicateMergingEnabled(false);
		if (mDanmakuView != null) {
			mParser = createParser();
			mDanmakuView.setCallback(new DrawHandler.Callback() {
				
				public void updateTimer(DanmakuTimer timer) {
					// Danmaku time follows the player, so comments pause and seek with the video.
					timer.update(nativeGetCurrTime());
					
				}
				
				public void prepared() {
					isOpenBarrage = Global.parseBoolean(Setting.getByKey("isOpenBarrage", true).toString());
					
					if(isOpenBarrage){
						openDanmaku();
					}
					
					mDanmakuView.start();
				}
			});
			mDanmakuView.prepare(mParser);
			mDanmakuView.showFPS(false);
			mDanmakuView.enableDanmakuDrawingCache(true);
		}
	}
	
	/**
	 * Loads comments by the file hash, computing an MD5 in the background first when the item has
	 * none.
	 */
	void openDanmaku(){
		if(currentItem!=null && currentItem.hashValue!=null){
			loadDanmaku(currentItem.hashValue);
		}else{
			MD5CheckLib.GetMd5HashAsyncTask task = new MD5CheckLib.GetMd5HashAsyncTask();
			task.listener = new MD5CheckLib.GetMd5HashAsyncTask.GetMd5HashListener() {
				
				@Override
				public void onPre() {
					
				}
				
				@Override
				public void onFinish(String result) {
					if(currentItem!=null)
						currentItem
							.hashValue = result;
					loadDanmaku(result);
				}
			};
			task.execute(new String[]{fileName});
		}
	}
	
	
	/**
	 * Fetches comments for the hash and schedules each one. Content starts with a six-digit second
	 * count and a separator, so 000125:hello shows hello at 125000 ms; content of 7 characters or
	 * fewer is skipped.
	 */
	void loadDanmaku(String hash){

		if(hash!=null){
			MoboNetUtil.getSubtitle(CMPlayer.this, hash,
					new SimpleNetAsyncTask.SimpleNetListener() {
						
						@Override
						public void onPre() {
							
						}
						
						@Override
						public void onFinish(String result) {
							Gson gs = new Gson();
							
							List<GetSubtitleBean> list = null;
							try{
								list = gs.fromJson(result, new TypeToken<List<GetSubtitleBean>>(){}.getType());
							}catch(Exception e1){
								e1.printStackTrace();
							}
							
							if(list!=null){
								for (GetSubtitleBean bean : list) {
									try{
										if(!bean.Content.equals("") && bean.Content.length()>7){
											String timeStr = bean.Content.substring(0, 6);
											long time = Long.parseLong(timeStr);
											time*=1000;
											sendDanmaku(bean.Content.substring(7), time);
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}
								isloadedDanmaku = true;
							}
						}
						
						@Override
						public void onProgressUpdate(float progress) {
							
						}
					});
			
		}
		
		
	}

	/**
	 * Goes through the main handler so the view changes on the main thread, whatever thread calls
	 * this.
	 */
	private void sendDanmaku(String msg,long time) {
		Message message = new Message();
		message.what = MSG_SEND_DANMU;
		message.obj = msg;
		message.arg1 = (int)time;
		handler.sendMessage(message);
	}
	
	/**
	 * Shows the danmaku dialog: the check box turns comments on or off, and OK sends the typed
	 * text. A sent comment shows at once and is posted as six zero-padded seconds, a colon and the
	 * text.
	 */
	void showBarrageDialog(){
		barrageDialog = new Dialog(CMPlayer.this,
				R.style.NoShadowDialogTheme);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(CMPlayer.this).inflate(R.layout.dialog_barrage,
				null);
		open_barrage_check_layout=(LinearLayout)layout.findViewById(R.id.check_layout);
		open_barrage_check_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isOpenBarrage = !isOpenBarrage;
				open_barrage.setChecked(isOpenBarrage);
			}
		});
		open_barrage = (CheckBox)layout.findViewById(R.id.open_check);
		input_barrage = (EditText)layout.findViewById(R.id.barrage_input);
		// The listener is attached before the setChecked(isOpenBarrage) calls. If the box starts
		// unchecked and danmaku are on, opening the dialog saves the setting, shows the view and
		// loads comments when none were loaded.
		open_barrage.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			// The listener is attached before setChecked is called, so opening the dialog with the
			// box unchecked and comments on saves the setting, shows the view and loads comments
			// if none were loaded.
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				isOpenBarrage = arg1;
				Setting.saveSetting(CMPlayer.this, "isOpenBarrage", isOpenBarrage);
				if(arg1){
					mDanmakuView.show();
				}else{
					mDanmakuView.hide();
				}
				
				if (arg1 && !isloadedDanmaku) {
					openDanmaku();
				}
			}
		});
		open_barrage.setChecked(isOpenBarrage);
		barrage_ok = (Button)layout.findViewById(R.id.dialog_ok);
		barrage_cancel = (Button)layout.findViewById(R.id.dialog_cancel);
		barrage_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isOpenBarrage){
					String msg = input_barrage.getText().toString();
					if(!msg.trim().equals("")){
						Long time = nativeGetCurrTime();
						sendDanmaku(msg, time);
						PostSubtitleBean bean = new PostSubtitleBean();
						if(currentItem!=null)
							bean.media_hash = currentItem.hashValue;
						bean.send_time = System.currentTimeMillis()/1000+"";
						String timestr = time/1000+"";
						// Pads the seconds to six digits: 125 becomes 000125.
						int size =  6-timestr.length();
						for (int i = 0; i < size; i++) {
							timestr="0"+timestr;
						}
						bean.subtitle_content = timestr+":"+msg;
						bean.video_name = filename;
						MoboNetUtil.postSubtitle(CMPlayer.this, bean,null);
					}
				}
				input_barrage.setText("");
				if(lastState==PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY){
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
		barrage_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(lastState==PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY){
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
		barrageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				if(lastState==PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY){
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
		barrageDialog.setContentView(layout);
		barrageDialog.setCanceledOnTouchOutside(true);//外部是否可以点击
		Window window = barrageDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = Global.dialogWidth;
		window.setAttributes(lp);
		open_barrage.setChecked(isOpenBarrage);
		barrageDialog.show();
	}
	
	/**
	 * Reuses the danmaku layout for feedback, built once and kept. OK posts non-empty text with
	 * the contact, and every way of closing restarts playback according to lastState.
	 */
	void showFeedbackDialog() {
		if (feedbackDialog == null) {
			feedbackDialog = new Dialog(CMPlayer.this,
					R.style.NoShadowDialogTheme);
			LinearLayout layout = (LinearLayout) LayoutInflater.from(CMPlayer.this).inflate(R.layout.dialog_barrage,
					null);
			
			dialog_title=(TextView)layout.findViewById(R.id.dialog_title);
			dialog_title.setText(R.string.help_us_feedback);
			check_layout = (LinearLayout)layout.findViewById(R.id.check_layout);
			check_layout.setVisibility(View.GONE);
			tip_msg = (TextView)layout.findViewById(R.id.tip_msg);
			tip_msg.setText(R.string.feedback_msg);
			input_feedback = (EditText)layout.findViewById(R.id.barrage_input);
			input_feedback.setHint(R.string.feedback_description);
			input_feedback.setHintTextColor(getResources().getColor(R.color.grey_bg));
	        
			input_contact = (EditText)layout.findViewById(R.id.contact_input);
			input_contact.setVisibility(View.VISIBLE);
			feedback_ok = (Button)layout.findViewById(R.id.dialog_ok);
			feedback_ok.setText(R.string.help_us_feedback);
			feedback_cancel = (Button)layout.findViewById(R.id.dialog_cancel);
			feedback_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String msg = input_feedback.getText().toString();
					String contact = input_contact.getText().toString();
					
					if(!msg.trim().equals("")){
						FeedbackBean bean = new FeedbackBean();
						bean.send_time = System.currentTimeMillis()/1000+"";
						bean.feedback_content = msg;
						feedback_content = msg;
						bean.contact = contact;
						MoboNetUtil.postFeedback(CMPlayer.this, bean,simpleNetListener);
					}
					
					input_feedback.setText("");
					input_contact.setText("");
					if(lastState==PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY){
						playerState = PLAY_STATE_PAUSE;
						switchPlayState();
					}
					feedbackDialog.dismiss();
				}
			});
			feedback_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(lastState==PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY){
						playerState = PLAY_STATE_PAUSE;
						switchPlayState();
					}
					feedbackDialog.dismiss();
				}
			});
			feedbackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if(lastState==PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY){
						playerState = PLAY_STATE_PAUSE;
						switchPlayState();
					}
					feedbackDialog.dismiss();
				}
			});
			feedbackDialog.setContentView(layout);
			feedbackDialog.setCanceledOnTouchOutside(true);// 外部是否可以点击
			Window window = feedbackDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = Global.dialogWidth;
			window.setAttributes(lp);
		}
		feedbackDialog.show();
	}
	/**
	 * Built once per file with both channels on; playIndexOf drops it so that the next file starts
	 * with both channels again.
	 */
	void showAudioChannelDialog(){

		if (audioChannelDialog == null) {
			audioChannelDialog = new Dialog(CMPlayer.this,
					R.style.NoShadowDialogTheme);
			LinearLayout layout = (LinearLayout) LayoutInflater.from(CMPlayer.this).inflate(R.layout.dialog_audio_channel,
					null);
			
			leftChannel = (ToggleButton)layout.findViewById(R.id.left_channel);
			rightChannel = (ToggleButton)layout.findViewById(R.id.right_channel);
			
			leftChannel.setChecked(true);
			rightChannel.setChecked(true);
			
			leftChannel.setOnCheckedChangeListener(soundCheckedListener);
			rightChannel.setOnCheckedChangeListener(soundCheckedListener);
			
			audioChannelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					audioChannelDialog.dismiss();
				}
			});
			
			audioChannelDialog.setContentView(layout);
			audioChannelDialog.setCanceledOnTouchOutside(true);// 外部是否可以点击
			Window window = audioChannelDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = Global.dialogWidth;
			window.setAttributes(lp);
		}
		audioChannelDialog.show();
	}


    /**
     * Finds and places the cut screen's views and wires its buttons: the cut button enters cut
     * mode paused, play previews the range, back restores the main controls, and go cuts the range
     * into a new file beside the source.
     */
    void initVideoCutLayout() {

        player_video_cut_btn = (ImageButton) findViewById(R.id.player_video_cut_btn);
        player_video_cut_btn.setVisibility(View.GONE);

        android.widget.FrameLayout.LayoutParams bottomParams2 = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int height1 = mPlayContollerPanel.getMeasuredHeight()
                + seek_layout.getMeasuredHeight() / 2
                + Global.dip2px(this, 3);
        bottomParams2.bottomMargin = Global.dip2px(this, 10) + height1;
        bottomParams2.rightMargin = Global.dip2px(this, 45);
        bottomParams2.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        player_video_cut_btn.setLayoutParams(bottomParams2);

        play_main_layout = (FrameLayout) this
                .findViewById(R.id.play_main_layout);
        player_video_cut_layout = (FrameLayout) this
                .findViewById(R.id.player_video_cut_layout);

        play_main_layout.setVisibility(View.VISIBLE);
        player_video_cut_layout.setVisibility(View.GONE);
        video_cut_seek_layout = (FrameLayout) this
                .findViewById(R.id.video_cut_seek_layout);

        cut_top_layout = (RelativeLayout) this
                .findViewById(R.id.cut_top);
        mMaskControllerPanel = (LinearLayout) this.findViewById(R.id.Mask_ControllerPanel);
        cut_view_layout=(LinearLayout) this.findViewById(R.id.cut_view);

        android.widget.FrameLayout.LayoutParams topmParams = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int topHeight = Global.getStatusBarHeight(this);
        topmParams.topMargin = topHeight;
        if (!isCutFirst) {
            topmParams.rightMargin = Global.getScreentWidthChanged(this);
        } else {
            topmParams.rightMargin = 0;
        }
        topmParams.gravity = Gravity.TOP;
        cut_top_layout.setLayoutParams(topmParams);


        android.widget.FrameLayout.LayoutParams bottomParams1 = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mMaskControllerPanel.measure(widthSpec, heightSpec);
        video_cut_seek_layout.measure(widthSpec, heightSpec);
        int height = (mMaskControllerPanel.getMeasuredHeight()) - video_cut_seek_layout.getMeasuredHeight() / 2
                + Global.dip2px(this, 3);
        bottomParams1.bottomMargin = height;
        bottomParams1.gravity = Gravity.BOTTOM;
        video_cut_seek_layout.setLayoutParams(bottomParams1);

        cut_back = (ImageButton) this.findViewById(R.id.cut_back);
        cut_go = (ImageButton) this.findViewById(R.id.cut_go);
        cut_play = (ImageButton) this.findViewById(R.id.cut_play);

        player_video_cut_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        player_video_cut_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // lastState is saved so that leaving cut mode restarts playback only if it was on.
                lastState = playerState;
                if (playerState == PLAY_STATE_PLAY) {
                    switchPlayState();

                }
                isCut = true;
                isCutSeek = false;
                play_main_layout.setVisibility(View.GONE);
                player_video_cut_layout.setVisibility(View.VISIBLE);
                initVideoCutTime();

            }
        });
        cut_play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchPlayState();
                if (playerState == PLAY_STATE_PLAY) {
                    isCutPlay = true;
                    cut_seekbar.setProgress((int) cutStartTime);
                    playerSeek((long) cutStartTime * 1000);
                } else {
                    isCutPlay = false;
                }

            }
        });
        cut_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
                    playerState = PLAY_STATE_PAUSE;
                    switchPlayState();
                }
                isCut = false;
                isCutSeek = false;
                isCutPlay = false;

                cut_loading.setVisibility(View.GONE);
                play_main_layout.setVisibility(View.VISIBLE);
                player_video_cut_layout.setVisibility(View.GONE);

            }
        });
        cut_go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cut_loading.setVisibility(View.VISIBLE);
                // The output is the input path with .mp4 added, such as movie.mkv.mp4.
                String outputFilePath = fileName + ".mp4";
                String resolution = "";
                int sampleRate = 0;
                if (currentItem != null && currentItem.resolution != null) {
                    // A resolution of WIDTHxHEIGHT becomes WIDTH*HEIGHT for the cutter; an unknown
                    // resolution passes an empty string.
                    String file_width = currentItem.resolution.split("x")[0];
                    String file_height = currentItem.resolution.split("x")[1];
                    resolution = file_width + "*" + file_height;
                }

                Log.i("开始剪辑：  ", "  inputFilePath=====" + fileName);
                Log.i("开始剪辑：  ", "  outputFilePath=====" + outputFilePath);
                Log.i("开始剪辑：  ",
                        "  startTime====="
                                + Global.playtime2Display(cutStartTime * 1000));
                Log.i("开始剪辑：  ",
                        "  duration====="
                                + Global.playtime2Display(cutTotalTime * 1000));
                Log.i("开始剪辑：  ", "  resolution=====" + resolution);
                VideoCutLib mVideoCutLib = new VideoCutLib(fileName,
                        outputFilePath, resolution,
                        Global.playtime2Display(cutStartTime * 1000),
                        Global.playtime2Display(cutTotalTime * 1000), sampleRate);

                String libPrefix = NativeLibrary.getNativeFFmpegLibName();
                libPrefix = "ffmpeg_" + libPrefix;
                // The cutter loads a native FFmpeg library named after the player's own library
                // variant.
                mVideoCutLib.loadNativeLibs(libPrefix, "mobo_command");
                mVideoCutLib.cutAsynchronous(mCutListener);
            }
        });
        cut_seekbar = (SeekBar) this.findViewById(R.id.cut_seek);
        cut_seekbar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    private int currentprogress = 0;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // During preview the bar follows playback, so user changes are ignored.
                        if (isCutPlay) {
                            return;
                        }
                        playerSeek(currentprogress * 1000);
                        currentprogress = 0;

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (isCutPlay) {
                            return;
                        }
                        currentprogress = progress;
                        String currText = playtime2Display(progress * 1000);
                        cut_play_curtime.setText(currText);
                        // While paused, moving the cut bar moves the range bar's window, normally
                        // 180 s from the bar position with the cut starting there. Near the end
                        // the window and the cut start shift back so that a full cut still fits.
                        float scaleRangeMaxTime = currentprogress + 180;
                        float scaleRangeMinTime = currentprogress;
                        float cutLowStartPosition = currentprogress;
                        float cutScaleLast = 60;
                        if (playerState == PLAY_STATE_PAUSE) {
                            // Files under 180 s show their whole length; under 60 s a 10 s cut is
                            // kept inside, otherwise a 60 s one.
                            if ((nativeGetDurationTime() / 1000) < 180) {
                                scaleRangeMaxTime = nativeGetDurationTime() / 1000;
                                scaleRangeMinTime = 0;
                                if ((nativeGetDurationTime() / 1000) < 60) {
                                    if ((nativeGetDurationTime() / 1000)
                                            - currentprogress < 10) {
                                        cutLowStartPosition = (nativeGetDurationTime() / 1000) - 10;
                                    }
                                } else if ((nativeGetDurationTime() / 1000)
                                        - currentprogress < 60) {
                                    cutLowStartPosition = (nativeGetDurationTime() / 1000) - 60;
                                }

                            } else {

                                if ((nativeGetDurationTime() / 1000)
                                        - currentprogress < 180) {
                                    scaleRangeMaxTime = nativeGetDurationTime() / 1000;
                                    scaleRangeMinTime = (nativeGetDurationTime() / 1000) - 180;
                                }

                                if ((nativeGetDurationTime() / 1000)
                                        - currentprogress < 60) {
                                    cutLowStartPosition = (nativeGetDurationTime() / 1000) - 60;
                                }
                            }
                            // After a drag on the range, its length is kept: a 30 s cut near the
                            // end of a 100 s file starts at 70 when fewer than 30 s remain.
                            if (isCutSeek) {
                                cutScaleLast = cutTotalTime;
                                if ((nativeGetDurationTime() / 1000)
                                        - currentprogress < cutScaleLast) {
                                    cutLowStartPosition = (nativeGetDurationTime() / 1000)
                                            - cutScaleLast;

                                } else {
                                    cutLowStartPosition = currentprogress;
                                }
                            }
                            mRangeSeekBar
                                    .setScaleRangeMaxPosition(scaleRangeMaxTime);
                            mRangeSeekBar.setCutScaleMin(CutScaleMin);
                            mRangeSeekBar.setCutScaleMax(CutScaleMax);
                            mRangeSeekBar.setCutScaleLast(cutScaleLast);
                            mRangeSeekBar
                                    .setCutLowStartPosition(cutLowStartPosition);
                            mRangeSeekBar
                                    .setScaleRangeMinPosition(scaleRangeMinTime);

                        }
                    }
                });
        mRangeSeekBar = (RangeSeekBar) this.findViewById(R.id.trimmaskview);
        mRangeSeekBar.setListener(mRangeSeekBarListener);

        cut_play_curtime = (TextView) this.findViewById(R.id.cut_play_curtime);
        cut_play_totaltime = (TextView) this
                .findViewById(R.id.cut_play_totaltime);
        cut_low_time = (TextView) this.findViewById(R.id.cut_low_time);
        cut_hight_time = (TextView) this.findViewById(R.id.cut_hight_time);
        cut_total_time = (TextView) this.findViewById(R.id.cut_total_time);

        cut_loading = (RelativeLayout) this.findViewById(R.id.cut_loading);
        cut_loading.setVisibility(View.GONE);
    }

    /**
     * Sets the cut bars from the current position when cut mode opens: at 570 s of a 600 s file,
     * the window is 420-600 s and the cut starts at 540 s.
     */
    void initVideoCutTime() {

        long currentTimt = nativeGetCurrTime();
        long durationTime = nativeGetDurationTime();

        cut_play_curtime.setText(playtime2Display(currentTimt));
        cut_play_totaltime.setText(playtime2Display(durationTime));
        cut_seekbar.setMax((int) durationTime / 1000);
        cut_seekbar.setProgress((int) currentTimt / 1000);
        float scaleRangeMaxTime = 180 + (currentTimt / 1000);
        float scaleRangeMinTime = (currentTimt / 1000);
        float cutLowStartPosition = (currentTimt / 1000);
        if ((durationTime / 1000) < 180) {
            scaleRangeMaxTime = durationTime / 1000;
            scaleRangeMinTime = 0;
            if ((durationTime / 1000) < 60) {
                if (((durationTime / 1000) - (currentTimt / 1000)) < 10) {
                    cutLowStartPosition = (durationTime / 1000) - 10;
                }
            } else if (((durationTime / 1000) - (currentTimt / 1000)) < 60) {
                cutLowStartPosition = (durationTime / 1000) - 60;
            }

        } else {

            if (((durationTime / 1000) - (currentTimt / 1000)) < 180) {
                scaleRangeMaxTime = durationTime / 1000;
                scaleRangeMinTime = (durationTime / 1000) - 180;
            }
            if (((durationTime / 1000) - (currentTimt / 1000)) < 60) {
                cutLowStartPosition = (durationTime / 1000) - 60;
            }
        }
        mRangeSeekBar.setScaleRangeMaxPosition(scaleRangeMaxTime);
        mRangeSeekBar.setCutScaleMin(CutScaleMin);
        mRangeSeekBar.setCutScaleMax(CutScaleMax);
        mRangeSeekBar.setCutLowStartPosition(cutLowStartPosition);
        mRangeSeekBar.setScaleRangeMinPosition(scaleRangeMinTime);

    }

    /**
     * Lays out the cut screen above the screen insets, like setBottomLayout does for the main
     * controls; here the seek bar sits 3 dp lower instead of higher.
     */
    void setVideoCutBottomLayout() {
        android.widget.FrameLayout.LayoutParams bottomParams1 = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mMaskControllerPanel.measure(widthSpec, heightSpec);
        video_cut_seek_layout.measure(widthSpec, heightSpec);
        int height1 = (mMaskControllerPanel.getMeasuredHeight())
                - video_cut_seek_layout.getMeasuredHeight() / 2
                - Global.dip2px(this, 3);

        android.widget.FrameLayout.LayoutParams bottomParams2 = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int bottomHeigh = Global.getScreentHeightChanged(this);
        bottomParams2.bottomMargin = bottomHeigh;
        bottomParams2.rightMargin = Global.getScreentWidthChanged(this);
        bottomParams2.gravity = Gravity.BOTTOM;
        mMaskControllerPanel.setLayoutParams(bottomParams2);
        height1 = height1 + bottomHeigh;
        bottomParams1.bottomMargin = height1;
        bottomParams1.rightMargin = Global.getScreentWidthChanged(this);
        bottomParams1.gravity = Gravity.BOTTOM;
        video_cut_seek_layout.setLayoutParams(bottomParams1);

        android.widget.FrameLayout.LayoutParams topmParams = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int topHeight = Global.getStatusBarHeight(this);
        topmParams.topMargin = topHeight;
        topmParams.rightMargin = Global.getScreentWidthChanged(this);
        topmParams.gravity = Gravity.TOP;
        cut_top_layout.setLayoutParams(topmParams);
        isCutReDraw = false;

    }

    /**
     * The same layout without insets, used while the system bars are hidden.
     */
    void setVideoCutBottomLayoutFull() {
        android.widget.FrameLayout.LayoutParams bottomParams1 = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mMaskControllerPanel.measure(widthSpec, heightSpec);
        video_cut_seek_layout.measure(widthSpec, heightSpec);
        int height1 = (mMaskControllerPanel.getMeasuredHeight())
                - video_cut_seek_layout.getMeasuredHeight() / 2
                - Global.dip2px(this, 3);

        android.widget.FrameLayout.LayoutParams bottomParams2 = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int bottomHeigh = Global.getScreentHeightChanged(this);
        bottomHeigh = 0;
        bottomParams2.bottomMargin = 0;
        bottomParams2.rightMargin = 0;
        bottomParams2.gravity = Gravity.BOTTOM;
        mMaskControllerPanel.setLayoutParams(bottomParams2);
        height1 = height1 + bottomHeigh;
        bottomParams1.bottomMargin = height1;
        bottomParams1.rightMargin = 0;
        bottomParams1.gravity = Gravity.BOTTOM;
        video_cut_seek_layout.setLayoutParams(bottomParams1);

        android.widget.FrameLayout.LayoutParams topmParams = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int topHeight = Global.getStatusBarHeight(this);
        topmParams.topMargin = topHeight;
        topmParams.gravity = Gravity.TOP;
        cut_top_layout.setLayoutParams(topmParams);
        isCutReDraw = false;

    }


    /**
     * Shows the loop modes with the current one selected.
     */
    public void showPlayModePopupWindow() {
        playModePopupWindow = new PopupWindowCreateLib(CMPlayer.this,
                R.array.loop_mode_item);
        playModePopupWindow.showDialog(play_mode, play_recyle_mode,
                mOnPopwindowSelectedListener);
    }


    /**
     * Updates the loop icon for play_recyle_mode. Choosing AB pauses and opens the range dialog,
     * whose answers go to mDialogClickListener.
     */
    public void exchangePlayerRecyleMode(boolean justChangeBg) {

        if (play_recyle_mode > loop_mode_AB) {
            play_recyle_mode = loop_mode_off;
        }
        switch (play_recyle_mode) {

            case loop_mode_off:
                play_mode.setImageResource(R.drawable.play_mode_off);
                break;
            case loop_mode_list:
                play_mode.setImageResource(R.drawable.play_mode_list);
                break;
            case loop_mode_random:
                play_mode.setImageResource(R.drawable.play_mode_random);
                break;
            case loop_mode_single:
                play_mode.setImageResource(R.drawable.play_mode_single);
                break;
            case loop_mode_AB:
                lastState = playerState;
                if (playerState == PLAY_STATE_PLAY) {
                    switchPlayState();

                }
                PlayerABLoopDialogLib mPlayerABLoopDialogLib = new PlayerABLoopDialogLib(
                        CMPlayer.this);
                mPlayerABLoopDialogLib.setDialogClickListener(mDialogClickListener);
                // The AB dialog is shown only once the duration is known.
                if (nativeGetDurationTime() > 0)
                    mPlayerABLoopDialogLib.showDialog((nativeGetCurrTime()),
                            nativeGetDurationTime());

                play_mode.setImageResource(R.drawable.play_mode_ab);
                break;
            case loop_mode_null:
                play_mode.setImageResource(R.drawable.play_mode_ab);
                break;
            default:
                break;

        }
    }

    /**
     * Chooses the next item by loop mode and opens it: off stops past either end, list wraps
     * around, random picks one, single replays the same index, and AB seeks back to the range
     * start. With Global.playNext off it always stops.
     */
    public void playNextOrPrev(boolean next) {
        if (!Global.playNext) {
            stopPlay();
        } else {
            switch (play_recyle_mode) {
                case loop_mode_off:
                    if (next) {
                        playingIndex++;
                    } else {
                        playingIndex--;
                    }
                    if (playingIndex < 0 || ((playList != null && playingIndex >= playList
                            .size()))) {
                        stopPlay();
                        return;
                    }
                    break;
                case loop_mode_list:

                    if (next) {
                        playingIndex++;
                    } else {
                        playingIndex--;
                    }
                    if (playList != null && playingIndex >= playList.size()) {
                        playingIndex = 0;
                    } else if (playList != null && playingIndex < 0) {
                        playingIndex = playList.size() - 1;
                    }
                    break;
                case loop_mode_random:
                    // A list of one item or none skips the draw and gets index 0.
                    if (playList != null && playList.size() <= 1) {
                        playingIndex = 0;
                    } else {
                        // Draws 0..99, then halves until the index fits the list. With 7 items, 58
                        // becomes 29, then 14, then 7, then 3. A list of one item or none skips
                        // the draw and gets index 0, where no index would fit an empty one.
                        playingIndex = (int) (Math.random() * 100);
                        while (playList != null
                                && playingIndex >= playList.size()) {
                            playingIndex = playingIndex / 2;
                        }
                    }
                    break;
                case loop_mode_AB:
                    playerSeek(recyle_partly_start_time * 1000);
                    return;
                default:
                    break;
            }
            playIndexOf(playingIndex);
        }
    }

    /**
     * True only in AB mode with an end after a start that is not negative.
     */
    public boolean isValidteLoopPart() {
        return (play_recyle_mode == loop_mode_AB && recyle_partly_start_time >= 0 && recyle_partly_end_time > recyle_partly_start_time);
    }


    /**
     * 视频播放结束和退出时根据设置，确定是否记忆声音和亮度
     */
    public void stopPlay() {
        // Reports the result, saves volume and brightness as release does, closes subtitles and
        // finishes.
        setPlayerResult(false);

        if (!Setting.CLOSE_GUESTURE) {

            if (fileName != null) {
                if (currenVolume != -1) {
                    Setting.saveSetting(
                            CMPlayer.this,
                            fileName + ":vol",
                            currenVolume);

                    Setting.saveSetting(
                            CMPlayer.this,
                            "CMVolume",
                            currenVolume);

                    Global.defaultVolume = currenVolume;
                }
                if (currentLight != -1) {
                    Setting.saveSetting(
                            CMPlayer.this,
                            fileName + ":lig",
                            currentLight);

                    Setting.saveSetting(
                            CMPlayer.this,
                            "CMLight",
                            currentLight);

                    Global.defaultLight = currentLight;
                }

            }
        }
        needMiniVideoWindow = false;
        if (mSubtitle != null) {
            mSubtitle.closeAllSubtitle();
            mSubtitle = null;
        }
        finish();
    }

    /**
     * Switches between the thumbnail seek view and the plain bar; the button that brings
     * thumbnails back returns only for files that are not music.
     */
    void exchangeQuickSeek(boolean needQuickSeek) {
        if (!needQuickSeek) {
            player_seek_image.setVisibility(View.GONE);
            player_quick_seek_invisible.setVisibility(View.GONE);
            if (!MediaLibrary.checkIsMusic(fileName)) {
                player_quick_seek_visible.setVisibility(View.VISIBLE);
            }
            playerSeekBar.setVisibility(View.VISIBLE);
        } else {
            player_seek_image.setVisibility(View.VISIBLE);
            player_quick_seek_invisible.setVisibility(View.VISIBLE);
            player_quick_seek_visible.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a popup with the subtitle delay in seconds and buttons that change it by 0.3 s, placed
     * to the right of the view at a third of its screen y.
     */
    public void showSubtitleAdjustDialog(View view) {
        bottomBarTime = 0;
        if (isFinishing()) {
            return;
        }
        if (view == null) {
            return;
        }
        LinearLayout subtitleAdjustLayout = (LinearLayout) LayoutInflater
                .from(this).inflate(
                        R.layout.dialog_player_subtitle_adjust,
                        null);

        player_subtitle_adjust_increase = (ImageView) subtitleAdjustLayout
                .findViewById(R.id.player_subtitle_adjust_increase);
        player_subtitle_adjust_decrease = (ImageView) subtitleAdjustLayout
                .findViewById(R.id.player_subtitle_adjust_decrease);
        player_subtitle_adjust_amount = (TextView) subtitleAdjustLayout
                .findViewById(R.id.player_subtitle_adjust_amount);

        player_subtitle_adjust_amount.setText(""
                + (subtitleDelay / 1000f));
        player_subtitle_adjust_increase
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        bottomBarTime = 0;

                        subtitleDelay += 300;
                        player_subtitle_adjust_amount
                                .setText(""
                                        + (subtitleDelay / 1000f));
                    }
                });

        player_subtitle_adjust_decrease
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        bottomBarTime = 0;
                        subtitleDelay -= 300;
                        player_subtitle_adjust_amount
                                .setText(""
                                        + (subtitleDelay / 1000f));

                    }
                });

        subAdjustPopupWindow = new PopupWindow(
                subtitleAdjustLayout,
                Global.screenWidth,
                Global.screenHeight);
        subAdjustPopupWindow.setFocusable(false);
        subAdjustPopupWindow.setOutsideTouchable(true);
        subAdjustPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        subAdjustPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        subAdjustPopupWindow.setContentView(subtitleAdjustLayout);


        int[] location = new int[2];
        view.getLocationOnScreen(location);
        subAdjustPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() * 3 / 2,
                location[1] / 3);
    }

    /**
     * Native player bindings; NativeLibrary.loadNativeLibrary loads the library before the first
     * call. Times are in ms.
     */
    private native long nativeGetCurrTime();

    private native long nativeGetDurationTime();

    private native void nativeInitAudioBuffer(byte[] buffer);

    private native void nativeSeek(long time);

    public native void nativeClose();

    public native int nativeGetEnd();

    public native int nativeGetFPS();

    public native String nativeGetFileInfo();

    public native String nativeGetPlayInfo();

    public native int nativeGetSubtileCount();

    public native byte[] nativeGetSubtitle();

    public native int nativeGetVideoDecAvgTime();

    public native float nativeGetVolumeMultiplier();

    /**
     * Returns a negative value on failure; startPlayRunnable passes the SDK version, the track
     * string and the CPU count.
     */
    public native int nativeOpen(String path, int openFlag, String extra, int extraFlag);

    public native void nativePause();

    public native void nativePlay();

    public native void nativeSetIsAudioFile();

    public native void nativeSetPlayMultiplier(float multiplier);

    public native void nativeSetVolumeMultiplier(float multiplier);

    /**
     * List adapter for online search results: one row per entry of subtitleList with its name,
     * download count and language. Rows are built fresh on each call and report as disabled.
     */
    class SubtitleAdapter implements android.widget.ListAdapter {

        String titleDownloads = null;
        String titleLanguage = null;

        LayoutInflater inflater = null;

        public SubtitleAdapter() {
            inflater = LayoutInflater
                    .from(CMPlayer.this);
            titleDownloads = getString(R.string.subtitle_downloads);
            titleLanguage = getString(R.string.subtitle_language);
        }

        @Override
        public int getCount() {
            return subtitleList != null ? subtitleList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            OpenSubtitleData subtitleData = subtitleList.get(position);
            RelativeLayout item = (RelativeLayout) inflater.inflate(
                    R.layout.adapter_download_subtitle, null);

            TextView subTitle = (TextView) item.findViewById(R.id.subtitle_name);
            TextView subDownloadCount = (TextView) item
                    .findViewById(R.id.subtitle_download_count);

            TextView subLanuage = (TextView) item.findViewById(R.id.subtitle_lanuage);

            subTitle.setText(subtitleData.SubFileName + "");
            subDownloadCount.setText(titleDownloads + subtitleData.SubDownloadsCnt);
            subLanuage.setText(titleLanguage + subtitleData.LanguageName);

            item.setTag(subtitleData);
            return item;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * UI-thread step after an online subtitle event. Any flag other than 1 enables the search
     * buttons again and lists the results for choice; flag 1 shows the switch entry once the item
     * has more than one subtitle beyond the inner ones.
     */
    class OpensubtitleRunnable implements Runnable {

        int flag = 0;

        public OpensubtitleRunnable(int flag) {
            this.flag = flag;
        }

        public void run() {
            if (flag != 1) {
                searchSubtitleOnline.setEnabled(true);
                onLineSubtitleBut.setEnabled(true);
                if (searchProgress != null)
                    searchProgress.setVisibility(View.GONE);
                String[] subtitleArray = new String[subtitleList.size()];
                for (int i = 0; i < subtitleList.size(); i++) {
                    OpenSubtitleData tempData = subtitleList.get(i);
                    subtitleArray[i] = tempData.SubFileName + "\r\n" + tempData.LanguageName;
                }
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CMPlayer.this);
                    builder.setTitle(getString(R.string.app_name));

                    builder.setSingleChoiceItems(subtitleArray, -1, onClickListener);

                    builder.show();
                } catch (Exception error) {
                }
            } else {
                if (currentItem != null && currentItem.subtitleList != null
                        && currentItem.subtitleList.size() > innerSubtitleCount + 1) {
                    switchSubtitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 来电时自动暂停视频
     */
    class PhoneCommingListener extends PhoneStateListener {
        /**
         * Ringing minimizes a playing mini window, or in full screen marks the call so that onStop
         * only pauses and onRestart resumes. Answering pauses whichever player is playing.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (showingVideoWindow
                            && small_video_window_contraller != null
                            && small_video_window_contraller.getVisibility() != View.VISIBLE) {
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (showingVideoWindow
                            && small_video_window_contraller != null
                            && small_video_window_contraller.getVisibility() == View.GONE) {
                        pauseSmallVideo();
                        minimizeWindow();

                    } else {
                        if (!showingVideoWindow) {
                            needMiniVideoWindow = false;
                            isRingCame = true;
                            if (mLockScreen) {
                                unlockPanel();
                            }

                        }

                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    if (showingVideoWindow
                            && small_video_window_contraller != null
                            && small_video_window_contraller.getVisibility() == View.GONE) {
                        pauseSmallVideo();
                    } else {
                        if (!showingVideoWindow) {
                            if (playerState == PLAY_STATE_PLAY) {
                                switchPlayState();
                            }

                        }
                    }
                    break;
            }
        }

    }

    /**
     * 来电时自动暂停视频
     */
    class PhoneStateReceiver extends BroadcastReceiver {
        /**
         * Pauses on any broadcast that has an action, in the mini window or in the full player.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action != null) {
                    if (showingVideoWindow
                            && small_video_window_contraller != null
                            && small_video_window_contraller.getVisibility() == View.GONE) {
                        pauseSmallVideo();
                    } else {
                        if (!showingVideoWindow) {
                            if (playerState == PLAY_STATE_PLAY) {
                                switchPlayState();
                            }

                        }
                    }
                }
            } catch (Exception error) {
            }
        }
    }

    /**
     * Unless playback continues with the screen off, pauses when the screen turns off and resumes
     * on unlock if it was playing.
     */
    class PhoneScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Global.playWhileScreenOff) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {

                        if (showingVideoWindow) {
                            lastState = playerState;
                            if (small_video_window_contraller != null
                                    && small_video_window_contraller.getVisibility() == View.GONE) {
                                pauseSmallVideo();
                            }

                        } else {
                            if (!showingVideoWindow) {
                                if (playerState == PLAY_STATE_PLAY) {
                                    switchPlayState();
                                }

                            }
                        }
                    } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                        if (showingVideoWindow
                                && small_video_window_contraller != null) {
                            if (lastState == PLAY_STATE_PLAY) {
                                startSmallVideo();
                            }
                        } else {
                            if (!showingVideoWindow) {
                                if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
                                    switchPlayState();
                                }

                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Gestures on the main view: double tap toggles playback and shows the controls, single tap
     * toggles the controls, long press takes a screenshot, vertical scrolls at the edges change
     * brightness or volume, and horizontal scrolls seek. Double tap, scrolls and flings do nothing
     * in cut mode.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!isCut) {
                switchPlayState();
                if (!mShownPlayContollerPanel) {
                    switchPlayContollerPanel();
                }
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float distanceX,
                float distanceY) {
            // A fling to the left from the screen's right quarter shows the side panel.
            if (!isCut && e1 != null && e1.getX() > w * 3 / 4 && distanceX < 0
                    && Math.abs(distanceX) > Math.abs(distanceY)) {
                llSlide.setVisibility(View.VISIBLE);
                rightToolsBarTime = 0;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Screenshots are taken only for video files, not music.
            if (!MediaLibrary.checkIsMusic(fileName)) {
                startScreenShot();
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(
                MotionEvent e1,
                MotionEvent e2,
                float distanceX,
                float distanceY) {
            if (!isCut) {
                bottomBarTime = 0;
                int touch_y_start = (int) e1.getY();
                int touch_x_start = (int) e1.getX();
                int touch_x_distance = (int) (e2.getX() - e1.getX());
                // Distances are measured from the touch-down point, not per event.
                float touch_y_percent = (int) (e2.getY() - e1.getY());
                // The ratio of vertical to horizontal distance picks the gesture; above 1 counts
                // as vertical.
                float touch_check = Math.abs((e1.getY() - e2.getY())
                        / (e1.getX() - e2.getX()));
                if (w == 0 || h == 0) {
                    Global.getRealSize(CMPlayer.this);
                    h = Global.realScreenHeight;
                    w = Global.realScreenWidth;
                }
                // Only the outer quarters react to vertical scrolls: the left quarter changes
                // brightness and the right quarter volume.
                float per_3_4 = w * 3 / 4;
                if (touch_check > 1) {//判断是否竖直滑动

                    if (e2.getX() < w / 4) {
                        if (!Setting.CLOSE_GUESTURE) {
                            changeLight(-touch_y_percent);
                        }
                    } else if (e2.getX() > per_3_4) {
                        if (!Setting.CLOSE_GUESTURE) {
                            changeVolume(-touch_y_percent);
                        }
                    }
                } else {
                    // The first scroll always seeks; later events seek only when the x distance is
                    // a multiple of 3, which thins out the steps.
                    if (touch_x_distance % 3 == 0
                            || !isGestureScrolling) {
                        changeTime(
                                touch_x_distance,
                                touch_y_start,
                                w,
                                h);
                    }
                }
                if (!isGestureScrolling) isGestureScrolling = true;
            }
            return super.onFling(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        /**
         * A confirmed single tap shows or hides the controls.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            bottomBarTime = 0;
            switchPlayContollerPanel();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

    }
}
