package com.talrolio.android.nil.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.talrolio.android.nil.tv.adapter.PlayerListAdapter;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.DanmakuLib;
import com.talrolio.android.nil.tv.lib.LogData;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.view.PlayerScaleViewLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.RangeSeekBar;
import com.talrolio.android.view.ScreenShotDialogLib;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Player screen. The fields below hold the control panels, the subtitle and danmaku views, the
 * playlist and the lock overlay. All view changes go through the main-thread handler or the UI
 * listeners.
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
     * must stay the highest, because the click handler wraps after 4.
     */
    private static final int PLAY_DISPLAY_MODE_FULL_SCREEN = 0;
    private static final int PLAY_DISPLAY_MODE_STRETCH = 1;
    private static final int PLAY_DISPLAY_MODE_CUT = 2;
    private static final int PLAY_DISPLAY_MODE_SQUARE = 3;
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

    public static final String EXT_FILE_PATH = "EXT_FILE_PATH";
    public static final String EXT_START_TIME = "EXT_START_TIME";
    public static final String EXT_TOTAL_TIME = "EXT_TOTAL_TIME";
    public static final String EXT_SUBTITLE_SOUNDTRACK = "EXT_SUBTITLE_SOUNDTRACK";
    public static final String EXT_LOCAL_PLAY_LIST = "EXT_LOCAL_PLAY_LIST";// 本地播放列表
    public static final String EXT_PLAY_LIST = "EXT_PLAY_LIST";// 播放列表
    public static final String EXT_LOCAL_PLAY_INDEX = "EXT_LOCAL_PLAY_INDEX";// 本地播放列表中的位置
    /**
     * The loop_mode_off to loop_mode_AB values (0 to 4) are also popup positions, because the
     * play-mode popup stores its selected index directly as play_recyle_mode.
     */
    public static final int loop_mode_list = 1;
    private static final int MSG_ID_HIDE_SCALETIP_AUTO = 1;
    private static final int MSG_ID_SHOW_SWITCH_SUBTITLE_BUTTON = 2;
    private static final int MSG_ADD_SUBTITLE = 4;
    private static final int MSG_SEND_DANMU = 6;
    public static int REQ_CODE_PLAYER = 9751;
    public static WindowManager mWindowManager = null;
    public static Bitmap musicBitmap = null;
    public static boolean needExit = false;
    private static String filename = "";
    Timer mTimer;
    private long mStartTime = 0;
    private int seekIngTime = 0;
    private ImageView iviewLight;
    private ImageView iviewHeavy;
    private float X, Y, Z;
    private TextView tvSubtitle, tvSeekingTime;

    public static final int loop_mode_off = 0;
    public static final int loop_mode_random = 2;
    public static final int loop_mode_single = 3;
    public static final int loop_mode_null = 5;
    public static final int loop_mode_AB = 4;
    private static final int CutScaleMax = 60;
    private static final int CutScaleMin = 10;
    private static long lastStartTime;
    public static int SEEK_INTERVAL_MIN = 84;
    ArrayList<OpenSubtitleData> subtitleList;
    public int play_recyle_mode;

    int lastState = 0;

    private static int mSensorRotation = 0;

    private String mMediaInfo;
    private Thread mOpenWaitingThread;

    private SubtitleLib mSubtitle;
    private IDanmakuView mDanmakuView;

    ListView player_playlist = null;
    RelativeLayout player_playlist_layout;

    /**
     * Hides the scale tip about three seconds after a ratio change. Each ratio click starts its
     * own thread, so the first one to wake hides the tip. That can be earlier than three seconds
     * after the latest click.
     */
    class HideScaleTipThread extends Thread {
        @Override
        public void run() {
            try {
                sleep(3000);
                // The visibility check runs off the UI thread, so the actual hiding is posted to
                // the handler.
                if (scale_tip.getVisibility() == View.VISIBLE) {
                    Message msg = new Message();
                    // The literal 1 has to stay equal to MSG_ID_HIDE_SCALETIP_AUTO, or the handler
                    // ignores the message.
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens for system dialog close broadcasts. Only the home-key reason sets isHomeKeyPressed.
     * The recent-apps reason and a missing reason change nothing.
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

    private RelativeLayout flLockPanel;
    private FrameLayout flVideoView;
    private FrameLayout flMain;// 视频主界面
    private FrameLayout flLight;
    private FrameLayout flSeekPanel;
    private RelativeLayout flVoice;

    AudioManager audioManager;
    Button barrage_cancel, barrage_ok;
    ImageView batteryBg, batteryCharging, batteryValue;
    LinearLayout bottom_layout;
    ImageButton btnClose, btnFullScreen, btnInfo, btnOption, btnPlay, btnSeek, btnSeekBack;
    private Button btnSeekingCancel, btnSeekingOk;
    TextView bullet_screen, channel;
    LinearLayout check_layout;
    float currenVolume, currentLight;
    float cutStartTime, cutStopTime, cutTotalTime;
    ImageButton cut_back, cut_go, cut_play;
    TextView cut_hight_time, cut_low_time, cut_play_curtime, cut_play_totaltime, cut_total_time;
    RelativeLayout cut_loading, cut_top_layout;
    SeekBar cut_seekbar;
    LinearLayout cut_view_layout;
    TextView dialog_title, feedback;
    Button feedback_cancel, feedback_ok;
    int h, w;
    ImageView imageSubtitle;
    EditText input_barrage, input_contact, input_feedback;
    boolean isSeekImageVisible;
    ToggleButton leftChannel, rightChannel;
    private LinearLayout llInfoPanel, llLoadingPanel, llMid;
    LinearLayout llSlideBarLeft;
    ImageView lockedScreen;
    WindowManager.LayoutParams lp;
    private BatteryInfo mBatteryInfo;
    GestureDetector mGestureDetector;
    LinearLayout mMaskControllerPanel;
    private BaseDanmakuParser mParser;
    LinearLayout mPlayContollerPanel;
    RangeSeekBar mRangeSeekBar;
    ScreenShotDialogLib mScreenShotDialogLib;
    NativeSurfaceView mSurfaceView;
    LinearLayout mTopMessagePanel;
    TextView online_subtitle, open_subtitle;
    CheckBox open_barrage;
    LinearLayout open_barrage_check_layout;
    FrameLayout play_main_layout;
    ImageView play_mode;
    SeekBar playerSeekBar;
    ImageView player_back, player_center_image;
    RelativeLayout player_playlist1;
    ImageView player_playlist_img;
    ImageView player_quick_seek_invisible, player_quick_seek_visible;
    QuickSeekView player_seek_image;
    TextView player_subtitle_adjust_amount;
    ImageView player_subtitle_adjust_decrease, player_subtitle_adjust_increase;
    ImageButton player_video_cut_btn;
    FrameLayout player_video_cut_layout;
    AlertDialog screenShotProgress;
    LinearLayout searchSubtitleLocal, searchSubtitleOnline;
    private FrameLayout seek_layout;
    private int seekingPanelTime;
    ImageButton small_close, small_decrease, small_enterance, small_increase, small_logo;
    TextView speed, subtitle, subtitle_adjust;
    Button subtitleAfter, subtitlePrev;
    LinearLayout switchSubtitle;
    ImageView switch_subtitle;
    TextView tip_msg;
    private TextView tvCurrTime, tvDtime, tvFps, tvInfo, tvLight;
    TextView tvMessage;
    private TextView tvMidCurrentTime, tvVolume;
    TextView tv_info, tv_path, tvscreenmode;
    FrameLayout video_cut_seek_layout;
    View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = null;
    Toast toast = null;
    int lastVideoWidth = 0;
    int lastVideoHeight = 0;
    int mSdkVersion = 0;
    int interval = -1;
    int lastInterval = -1;
    WifiManager wifiManager = null;
    boolean showFps = false;
    LinearLayout playerLayout = null;
    private ImageView musicLogo = null;
    LinearLayout llVolumeAndLight = null;
    /**
     * Starts at 2, which is PLAY_STATE_STOP.
     */
    int playerState = 2;
    /**
     * Indexes the PLAY_DISPLAY_MODE_* values from 0 to 4. The full-screen button cycles through
     * them in numeric order.
     */
    int displayMode = 0;
    int displayCustomScaleWidth = 0;
    int displayCustomScaleHeight = 0;
    boolean isPlayerSeekBarTracking = false;
    boolean mShownPlayContollerPanel = true;
    boolean isFirst = true;
    boolean isCutFirst = true;
    boolean isVisible = true;

    private int videoWidth = 0, videoHeight = 0;

    private String lastSubtitleText;

    int bottomBarTime = 0;
    int heightSpec = 0;

    int widthSpec = 0;

    Button switchSubtitleBut, localSubtitleBut, onLineSubtitleBut;
    View bottomBg, bottomValue, topBg, topValue;
    TextView topTitle, bottomTitle;
    TextView scale_tip;
    MarqueeText tvFileName;
    TextView tv_play_next;
    OrientationEventListener mOrientationEventListener = null;
    int angulation = 0;
    boolean isVerticleDefault = true;
    boolean hasChecked = false;
    Display mDisplay = null;
    WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
    public RelativeLayout smallVideoView = null;
    FrameLayout smallVideoViewLayout = null;
    ImageView small_video_window_contraller = null;
    ImageView smallVideoMusic = null;
    ImageView smallPlay = null;
    SeekBar smallSeek = null;
    LinearLayout bottomBar = null;
    boolean needMiniVideoWindow = true;
    boolean showingVideoWindow = false;
    public boolean needResumeToStart = false;
    ImageView smallLogo = null;
    PhoneScreenReceiver mPhoneScreenReceiver = null;
    TelephonyManager mTelephonyManager = null;
    IntentFilter filter = null;
    boolean isStreaming = false;
    LinearLayout downloadLayout = null;
    ImageView downloadImage = null;
    ImageView screenShot = null;
    long subtitleLoadDely = 0;
    TextView subtitleCalibration = null;
    LinearLayout subtitleCalibratLayout = null;
    ProgressBar searchProgress = null;
    boolean isGotSubtitle = false;
    boolean isRingCame = false;
    LogData mLogData = null;
    LinearLayout weiqianVideoLayout = null;
    public int lastType = 0;
    PlayerScaleViewLib mPlayerScaleViewLib = null;
    HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;
    SharedPreferences.Editor edit = null;
    /**
     * Panel visibility changes only when the show animation ends, not when it starts. The top
     * message panel is shown only when Setting.bShowBettoryMsg is set.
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
     * Once the hide animation ends, the playlist, the download area and the cut button are hidden
     * together with the control panels. Reopening the panel therefore does not bring them back.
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
    View.OnClickListener mFullScreenOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // 切换画面比例
            bottomBarTime = 0;
            // Wraps from 4 back to 0, giving the cycle full screen, stretch, cut, 100%, custom,
            // full screen.
            displayMode++;
            if (displayMode > 4)
                displayMode = 0;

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
                    // The state is saved before pausing, so the state from before the scale dialog
                    // opened is still known afterwards.
                    lastState = playerState;
                    // switchPlayState toggles, so it is called only while playing. Calling it
                    // while paused would start playback.
                    if (playerState == PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showScaleDialog();
            }

            // The tip shares the volume/light area. The middle panel and both sliders are cleared
            // so that only the scale tip shows.
            if (llMid.getVisibility() == View.VISIBLE)
                llMid.setVisibility(View.GONE);
            if (llVolumeAndLight.getVisibility() == View.GONE)
                llVolumeAndLight.setVisibility(View.VISIBLE);
            flVoice.setVisibility(View.GONE);
            flLight.setVisibility(View.GONE);
            scale_tip.setVisibility(View.VISIBLE);
            // Applied after the mode and the tip text are updated. The auto-hide thread is started
            // last.
            changeScale();
            new HideScaleTipThread().start();

        }
    };
    /**
     * Created in a field initializer, so it binds to the looper of the thread that builds the
     * activity, which is the main thread. The message ids 1, 2, 4 and 6 must stay distinct.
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
                    // Unchecked cast: the sender must put a HashMap<String, String> in obj. A null
                    // or empty map is ignored, and the current subtitle is then left unchanged.
                    HashMap<String, String> selectedSubtitleList = (HashMap<String, String>) msg.obj;
                    if (selectedSubtitleList != null && selectedSubtitleList.size() > 0) {
                        addSubtitle(null, selectedSubtitleList);
                        exchangeSubtitle();
                    }
                    break;
                case MSG_SEND_DANMU:
                    // obj must be non-null because toString is called on it. arg1 is passed
                    // through to DanmakuLib unchanged.
                    mDanmakuView.addDanmaku(DanmakuLib.getBaseDanmuku(CMPlayer.this, msg.obj.toString(), msg.arg1));
                    break;
                case MSG_ID_SHOW_SWITCH_SUBTITLE_BUTTON:
                    // The switch button shows only when the current item has at least one
                    // subtitle. With no current item it is hidden.
                    if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
                        switch_subtitle.setVisibility(View.VISIBLE);
                    } else {
                        switch_subtitle.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    PopupWindowCreateLib.OnPopwindowSelectedListener mOnPopwindowSelectedListener = new PopupWindowCreateLib.OnPopwindowSelectedListener() {
        public void selectItem(int selectIndex, PopupWindow popWindow, View relatedView) {

            // Subtitle selection leaves the popup open. The index is stored on the item before
            // exchangeSubtitle reads it.
            if (relatedView == switch_subtitle && currentItem != null) {
                currentItem.subtitleSelectedIndex = selectIndex;
                currentItem.exchangeSubtitleSelectState(selectIndex);
                exchangeSubtitle();
            }

            // Play-mode selection closes the popup. The index is used as the loop mode with no
            // mapping, so the popup order must match the loop_mode_* values.
            if (relatedView == play_mode) {
                if (popWindow != null) {
                    popWindow.dismiss();
                }
                play_recyle_mode = selectIndex;
                exchangePlayerRecyleMode(false);
            }
        }

        @Override
        public void onOptionalStateChanged(boolean isSelect, View relatedView) {
        }

        @Override
        public void onScrolling(View relatedView) {
            // Popup scrolling counts as activity, like list scrolling.
            bottomBarTime = 0;
        }
    };

    int minVideoWidth = 240;
    int maxVideoWidth = 2160;
    Dialog scaleDialog = null;

    String fileName = "", playParams = "";
    boolean hasNativeSubtitle = false;
    boolean showInnerSubtitle = true;
    int innerSubtitleCount = 0;
    ImageView unLockScreen = null;
    WindowManager windowManager = null;

    RelativeLayout lockLayout = null;
    /**
     * Always consumes the touch, so the views under the lock layout receive nothing while it is
     * shown. The first touch reveals the unlock icon if it is hidden.
     */
    View.OnTouchListener mOnTouchListener_3 = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (v == lockLayout && unlock != null&&!unlock.isShown()) {
                unlock.setVisibility(View.VISIBLE);
            }
            return true;
        }
    };
    ImageView unlock = null;
    String screenLockSetting = "";
    FrameLayout.LayoutParams batteryParams = null;
    TextView batterInfo = null;
    LinearLayout batteryInfoLayout = null;
    LinearLayout llSlide = null;
    FrameLayout llSlideBarRight = null;
    MediaLibrary.MediaItem currentItem = null;
    boolean fromPlaylist = false;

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

    protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Tapping the item that is already playing does not restart it. The highlight is
            // updated in both cases.
            if (playingIndex != position)
                playIndexOf(position);
            playerListAdapter.setSelectIndex(position);
        }

    };


    PlayerListAdapter playerListAdapter;
    /**
     * Positions in this list match the adapter positions used by the item click listener.
     * playingIndex indexes this list.
     */
    ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<MediaLibrary.MediaItem>();
    int playingIndex = 0;
    SharedPreferences sp = null;
}
