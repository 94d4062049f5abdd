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
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.talrolio.android.nil.tv.adapter.PlayerListAdapter;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.LogData;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.view.PlayerScaleViewLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.RangeSeekBar;
import com.talrolio.android.view.ScreenShotDialogLib;
import java.util.ArrayList;
import java.util.Timer;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Activity that plays media through android.media.MediaPlayer on a SurfaceView; it listens for
 * player preparation, surface lifecycle and video size changes.
 */
public class SystemPlayer
        extends BaseActivity
        implements
        MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback,
        MediaPlayer.OnVideoSizeChangedListener {

    boolean isGestureScrolling = false;
    int lastState = -1;

    SurfaceView mSysSufView;
    public static MediaPlayer mSysMp = null;
    ScreenShotDialogLib mScreenShotDialogLib = null;
    WindowManager.LayoutParams lp;
    int heightSpec;
    int widthSpec;
    int w;
    int h;

    private static final int MSG_ID_HIDE_CONTROLLPANEL_AUTO = 0;
    private static final int MSG_ID_HIDE_SCALETIP_AUTO = 1;
    private static final int MSG_ID_SHOW_SWITCH_SUBTITLE_BUTTON = 2;
    private static final int MSG_ID_HIDE_SUBTITLE_VIEW = 3;
    private static final int MSG_ADD_SUBTITLE = 4;
    private static final int MSG_SEND_DANMU = 6;

    private static final int CutScaleMax = 60;
    private static final int CutScaleMin = 10;

    static Context mContext = null;
    private static int mSensorRotation = 0;
    static int flag = 0;

    /**
     * Loop modes. The play-mode popup index is stored directly as play_recyle_mode, so the popup
     * entries must stay in this numeric order.
     */
    public static final int loop_mode_off = 0; // 不循环
    public static final int loop_mode_list = 1; // 列表循环
    public static final int loop_mode_random = 2; // 随机
    public static final int loop_mode_single = 3; // 单个循环
    public static final int loop_mode_AB = 4; // AB
    public static final int loop_mode_null = 5;

    public static final int decode_audio_state_null = -1;
    public static final int decode_audio_state_play = 1;
    public static final int decode_audio_state_pause = 2;
    public static final int decode_audio_state_stoped = 3;
    public static int decode_audio_state = -1;

    private float X, Y, Z;
    GestureDetector mGestureDetector;

    private static String filename = "";
    private static final int ANM_HIDE_TIME = 8;
    public static WindowManager mWindowManager = null;
    public static MediaPlayer mMediaPlayer = null;
    public static Bitmap musicBitmap = null;

    AudioManager audioManager;
    Button barrage_cancel;
    Button barrage_ok;
    ImageView batteryBg;
    ImageView batteryCharging;
    ImageView batteryValue;
    View bottomBg;
    TextView bottomTitle;
    View bottomValue;
    LinearLayout bottom_layout;
    ImageButton btnClose;
    ImageButton btnFullScreen;
    ImageButton btnInfo;
    ImageButton btnOption;
    ImageButton btnPlay;
    ImageButton btnSeek;
    ImageButton btnSeekBack;
    private Button btnSeekingCancel;
    private Button btnSeekingOk;
    TextView bullet_screen;
    TextView channel;
    LinearLayout check_layout;
    float currenVolume;
    float currentLight;
    float cutStartTime;
    float cutStopTime;
    float cutTotalTime;
    ImageButton cut_back;
    ImageButton cut_go;
    TextView cut_hight_time;
    RelativeLayout cut_loading;
    TextView cut_low_time;
    ImageButton cut_play;
    TextView cut_play_curtime;
    TextView cut_play_totaltime;
    SeekBar cut_seekbar;
    RelativeLayout cut_top_layout;
    TextView cut_total_time;
    LinearLayout cut_view_layout;
    TextView dialog_title;
    TextView feedback;
    Button feedback_cancel;
    Button feedback_ok;
    private FrameLayout flLight;
    private RelativeLayout flLockPanel;
    private FrameLayout flMain;
    private FrameLayout flSeekPanel;
    private RelativeLayout flVoice;
    ImageView imageSubtitle;
    EditText input_barrage;
    EditText input_contact;
    EditText input_feedback;
    boolean isSeekImageVisible;
    private ImageView iviewHeavy;
    private ImageView iviewLight;
    private String lastSubtitleText;
    ToggleButton leftChannel;
    private LinearLayout llMid;
    LinearLayout llSlideBarLeft;
    Button localSubtitleBut;
    ImageView lockedScreen;
    private BatteryInfo mBatteryInfo;
    private String mCurrentPath;
    private IDanmakuView mDanmakuView;
    LinearLayout mMaskControllerPanel;
    private BaseDanmakuParser mParser;
    LinearLayout mPlayContollerPanel;
    RangeSeekBar mRangeSeekBar;
    private SubtitleLib mSubtitle;
    Timer mTimer;
    LinearLayout mTopMessagePanel;
    Button onLineSubtitleBut;
    TextView online_subtitle;
    CheckBox open_barrage;
    LinearLayout open_barrage_check_layout;
    TextView open_subtitle;
    FrameLayout play_main_layout;
    ImageView play_mode;
    PlayerListAdapter playerListAdapter;
    SeekBar playerSeekBar;
    ImageView player_back;
    ImageView player_center_image;
    RelativeLayout player_playlist1;
    ImageView player_playlist_img;
    RelativeLayout player_playlist_layout;
    ImageView player_quick_seek_invisible;
    ImageView player_quick_seek_visible;
    QuickSeekView player_seek_image;
    TextView player_subtitle_adjust_amount;
    ImageView player_subtitle_adjust_decrease;
    ImageView player_subtitle_adjust_increase;
    ImageButton player_video_cut_btn;
    FrameLayout player_video_cut_layout;
    ToggleButton rightChannel;
    TextView scale_tip;
    AlertDialog screenShotProgress;
    LinearLayout searchSubtitleLocal;
    LinearLayout searchSubtitleOnline;
    private FrameLayout seek_layout;
    private int seekingPanelTime;
    ImageButton small_close;
    ImageButton small_decrease;
    ImageButton small_enterance;
    ImageButton small_increase;
    ImageButton small_logo;
    TextView subtitle;
    Button subtitleAfter;
    Button subtitlePrev;
    TextView subtitle_adjust;
    SurfaceHolder surfaceHolder;
    LinearLayout switchSubtitle;
    Button switchSubtitleBut;
    ImageView switch_audio_track;
    ImageView switch_subtitle;
    TextView tip_msg;
    View topBg;
    TextView topTitle;
    View topValue;
    private TextView tvCurrTime;
    private TextView tvDtime;
    MarqueeText tvFileName;
    private TextView tvFps;
    private TextView tvInfo;
    private TextView tvLight;
    TextView tvMessage;
    private TextView tvMidCurrentTime;
    private TextView tvSeekingTime;
    private TextView tvSubtitle;
    private TextView tvVolume;
    TextView tv_info;
    TextView tv_path;
    TextView tv_play_next;
    private int videoHeight;
    private int videoWidth;
    FrameLayout video_cut_seek_layout;
    View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = null;
    Toast toast = null;
    int lastVideoWidth = 0;
    int lastVideoHeight = 0;
    int mSdkVersion = 0;
    int interval = -1;
    int lastInterval = -1;
    public String strPath = null;
    FrameLayout videoLayout = null;
    private ImageView musicLogo = null;
    boolean isPlayerSeekBarTracking = false;
    boolean mShownPlayContollerPanel = true;
    int displayMode = 0;
    int displayCustomScaleWidth = 0;
    int displayCustomScaleHeight = 0;
    LinearLayout playerLayout = null;
    LinearLayout llVolumeAndLight = null;
    boolean isBackKeyPressed = false;

    /**
     * Records a Home key press from the system's close-dialogs broadcast. Other reasons, including
     * recent apps, leave isHomeKeyPressed unchanged.
     */
    public class HomeKeyBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_HOME_KEY = "homekey";
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // The reason extra may be absent, so it is null-checked before comparing.
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        isHomeKeyPressed = true;
                    } else {
                        reason.equals(SYSTEM_RECENT_APPS);
                    }
                }
            }
        }
    }

    /**
     * Cycles displayMode through the PLAY_DISPLAY_MODE_* values in numeric order and wraps to 0
     * after CUSTOM, e.g. 3 -> 4 -> 0. A new mode must be numbered below CUSTOM or the wrap check
     * changed.
     */
    View.OnClickListener mFullScreenOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Resetting bottomBarTime on each interaction restarts the panel auto-hide count.
            bottomBarTime = 0;
            displayMode++;
            if (displayMode > PLAY_DISPLAY_MODE_CUSTOM) {
                displayMode = 0;
            }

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
                btnFullScreen.setImageResource(R.drawable.video_player_ratio_custom);
                try {
                    // The state before pausing is kept in lastState so it is known afterwards
                    // whether playback was running when the custom-scale dialog opened.
                    lastState = playerState;
                    if (playerState == PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showScaleDialog();
            }

            if (llMid.getVisibility() == View.VISIBLE) {
                llMid.setVisibility(View.GONE);
            }

            if (llVolumeAndLight.getVisibility() == View.GONE) {
                llVolumeAndLight.setVisibility(View.VISIBLE);
            }
            flVoice.setVisibility(View.GONE);
            flLight.setVisibility(View.GONE);

            scale_tip.setVisibility(View.VISIBLE);

            // The scale is applied after the tip and panels are updated, so the tip shows the new
            // mode at once.
            changeScale();

            // Each click starts its own timer thread, so several pending hides can exist; each one
            // only hides the tip.
            new HideScaleTipThread().start();
        }
    };
    PopupWindowCreateLib.OnPopwindowSelectedListener mOnPopwindowSelectedListener = new PopupWindowCreateLib.OnPopwindowSelectedListener() {
        @Override
        public void onOptionalStateChanged(boolean isSelect, View relatedView) {
        }

        @Override
        public void selectItem(int index, PopupWindow popWindow,
                               View relatedView) {
            // The subtitle choice is ignored when no item is loaded, because the index is stored
            // on currentItem.
            if (relatedView == switch_subtitle) {// 切换字幕
                if (currentItem != null) {
                    currentItem.subtitleSelectedIndex = index;
                    currentItem.exchangeSubtitleSelectState(index);
                    exchangeSubtitle();
                }
            }

            if (relatedView == play_mode) {// 播放模式
                if (popWindow != null) {
                    popWindow.dismiss();
                }

                play_recyle_mode = index;

                exchangePlayerRecyleMode(false);
            }
        }

        @Override
        public void onScrolling(View relatedView) {
            bottomBarTime = 0;
        }
    };

    public int play_recyle_mode;

    int minVideoWidth = 240;
    int maxVideoWidth = 2160;
    Dialog scaleDialog = null;
    private int seekIngTime = 0;
    ImageView unLockScreen = null;
    WindowManager windowManager = null;
    RelativeLayout lockLayout = null;
    ImageView unlock = null;
    String screenLockSetting = "";
    FrameLayout.LayoutParams batteryParams = null;
    TextView batterInfo = null;
    LinearLayout batteryInfoLayout = null;
    String fileName = "";
    LinearLayout llSlide = null;
    FrameLayout llSlideBarRight = null;
    MediaLibrary.MediaItem currentItem = null;
    boolean fromPlaylist = false;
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
    boolean decodeError = false;
    PhoneScreenReceiver mPhoneScreenReceiver = null;
    TelephonyManager mTelephonyManager = null;
    IntentFilter filter = null;
    LinearLayout downloadLayout = null;
    ImageView downloadImage = null;
    ImageView screenShot = null;
    boolean isStreaming = false;
    long subtitleLoadDely = 0L;
    TextView subtitleCalibration = null;
    LinearLayout subtitleCalibratLayout = null;
    boolean isGotSubtitle = false;
    boolean isRingCame = false;
    int innerSubtitleCount = 0;
    LogData mLogData = null;
    public int lastType = 0;
    PlayerScaleViewLib mPlayerScaleViewLib = null;
    HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;
    ListView player_playlist = null;
    ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<>();
    int playingIndex = 0;
    SharedPreferences sp = null;
    SharedPreferences.Editor edit = null;
    boolean is_show_shot_tip = false;

    /**
     * Hides the scale tip after 3 s. The sleep runs off the UI thread, and the hide is sent
     * through handler so the view is only changed on the UI thread.
     */
    class HideScaleTipThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(3000);
                // Visibility is checked after the sleep, so no message is sent if the tip was
                // already hidden.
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
     * Restarts playback only when a different entry is tapped. The highlight is updated either
     * way.
     */
    protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (playingIndex != position) {

                playIndexOf(position);
            }

            playerListAdapter.setSelectIndex(position);
        }
    };

    private static final int PANEL_ANM_TIME = 500;

    /**
     * Player states. playerState starts as STOP until playback begins.
     */
    private static final int PLAY_STATE_PAUSE = 0;
    private static final int PLAY_STATE_PLAY = 1;
    private static final int PLAY_STATE_STOP = 2;

    /**
     * Display modes, cycled in this order by the full-screen button; CUSTOM must stay the largest
     * value.
     */
    private static final int PLAY_DISPLAY_MODE_FULL_SCREEN = 0;
    private static final int PLAY_DISPLAY_MODE_STRETCH = 1;
    private static final int PLAY_DISPLAY_MODE_CUT = 2;
    private static final int PLAY_DISPLAY_MODE_SQUARE = 3;
    private static final int PLAY_DISPLAY_MODE_CUSTOM = 4;

    int playerState = PLAY_STATE_STOP;
    private long mStartTime = 0;

    // Shows the unlock button when the lock layer is touched
    View.OnTouchListener mOnTouchListener_3 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v == lockLayout && unlock != null && !unlock.isShown()) {
                unlock.setVisibility(View.VISIBLE);
            }
            return true;
        }
    };

    // Pinch-to-zoom on the video; other touches go to the gesture detector
    View.OnTouchListener mOnTouchListener_2 = new View.OnTouchListener() {
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        int action_mode = NONE;
        final int scaleBase = 30;
        float oldDist = 1f;
        float newDist = 1f;
        // This counter shadows the static flag of the activity and is only used to throttle
        // resizing.
        int flag = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            // ACTION_MASK strips the pointer index bits so the second-finger down and up events
            // match their cases.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    action_mode = DRAG;
                    break;
                case MotionEvent.ACTION_UP:
                // Lifting any finger ends zoom mode. With one finger left, moves go to the gesture
                // detector until a new second finger lands.
                case MotionEvent.ACTION_POINTER_UP:
                    action_mode = NONE;
                    isPlayerSeekBarTracking = false;
                    isGestureScrolling = false;

                    // The middle overlay stays visible for 1 s after the finger lifts before it is
                    // hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            llMid.setVisibility(View.GONE);
                        }
                    }, 1000);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Zoom starts only if the two fingers are more than scaleBase (30) apart when
                    // the second one lands; closer pinches are handled as normal gestures.
                    if (oldDist > scaleBase) {
                        action_mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (action_mode == ZOOM) {
                        newDist = spacing(event);

                        // oldDist is never updated during the move, so direction and the 10-unit
                        // dead zone are measured from where the pinch started.
                        if (Math.abs(newDist - oldDist) > 10) {
                            int flag_temp = (flag++);

                            // Only every fifth qualifying move event resizes, by 5% each time. For
                            // example, 10 such events resize twice: 1.05 x 1.05 is about 1.10 when
                            // spreading, and 0.95 x 0.95 is about 0.90 when pinching in.
                            if ((flag_temp % 5) == 0) {
                                if (newDist - oldDist > 10) {
                                    resizeVideoView(1.05f);
                                } else if (oldDist - newDist > 10) {
                                    resizeVideoView(0.95f);
                                }
                            }
                        }

                        // Zoom moves are consumed here so the gesture detector does not also treat
                        // them as scrolls.
                        return true;
                    }
                    break;
            }
            mGestureDetector.onTouchEvent(event);
            return true;
        }
    };

    View.OnClickListener batteryInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles only between VISIBLE and GONE; an INVISIBLE info view is left unchanged.
            if (batterInfo.getVisibility() == View.VISIBLE) {
                batterInfo.setVisibility(View.GONE);
            } else if (batterInfo.getVisibility() == View.GONE) {
                batterInfo.setVisibility(View.VISIBLE);
            }
        }
    };

    int i = 1;
    boolean hasShow = false;
    int bottomBarTime = 0;
    int rightToolsBarTime = 0;
    int currentTime = 0;
}
