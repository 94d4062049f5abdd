/*
 * Full-screen player activity built on the platform MediaPlayer. Each time its SurfaceView's
 * surface is created, it opens a new player and prepares it asynchronously. onPrepared then seeks
 * to the saved start time, starts playback, loads subtitles and the barrage view, and restarts a
 * one-second timer. That timer's tick, Timer_Tick, runs on the UI thread and drives the progress
 * bars, the panel auto-hide counters, the subtitle lookup, the stop at the end of a cut range and
 * the advance at the end of an item. The fields playerState and lastState (saved before dialogs,
 * pauses and lifecycle changes) decide what each dialog close, onResume and onPrepared restore.
 * playNextOrPrev picks the next index by loop mode and playIndexOf rebuilds the player, surface
 * and timer for it, while onStop and onRestart can move the video into a floating system window
 * after the home key and back.
 */
package com.talrolio.android.nil.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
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
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar.OnSeekBarChangeListener;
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
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleListener;
import com.talrolio.android.nil.tv.subtitle.OpensubtitleLib;
import com.talrolio.android.nil.tv.subtitle.SubtitleDownloadThread;
import com.talrolio.android.recommend.lib.MoboShareTo;
import com.talrolio.android.view.AudioTrackDialogLib;
import com.talrolio.android.view.DialogClickListener;
import com.talrolio.android.view.OnlineSubtitleDialogCreateLib;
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
 * Activity that plays media through android.media.MediaPlayer on a SurfaceView; it listens for
 * player preparation, surface lifecycle and video size changes.
 *
 * Player activity that renders a MediaPlayer into a SurfaceView and also hosts subtitles, barrage,
 * video cut and loop playback.
 *
 * Full-screen player built on android.media.MediaPlayer. Per-file settings are kept under
 * "<path>:<name>" keys such as ":vol", ":lig" and ":proportion".
 *
 * Plays one file with the platform MediaPlayer on a SurfaceView. When the home key is pressed, it
 * can move playback into a floating window and restore it when the activity comes back.
 *
 * Danmaku (barrage) loading and sending, and the barrage and feedback dialogs.
 */
public class SystemPlayer
        extends BaseActivity
        implements
        MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * 是否正在通过手势滚动屏幕
     */
    boolean isGestureScrolling = false;
    /**
     * Player state captured before a dialog, screenshot, cut mode, pause or window move. Closing
     * handlers resume playback only when it was PLAY_STATE_PLAY and the player is no longer
     * playing. -1 means no state has been recorded yet.
     */
    int lastState = -1;

    SurfaceView mSysSufView;
    /**
     * Static, so one player is shared by every instance; onCreate releases any instance still
     * registered in Global.mSystemPlayer. surfaceCreated replaces it, and playIndexOf, stopPlayer
     * and release null it. That is why most reads go through try blocks or the mgetCurrentPosition
     * and mgetDuration helpers.
     */
    public static MediaPlayer mSysMp = null;
    ScreenShotDialogLib mScreenShotDialogLib = null;
    /**
     * Window attributes kept to change screenBrightness. They are fetched lazily in onCreate and
     * changeLight and written back with getWindow().setAttributes.
     */
    WindowManager.LayoutParams lp;
    /**
     * Both specs are UNSPECIFIED (set in onCreate), so measure() with them gives a panel's natural
     * size before layout; the margins of the seek bar, the cut button and the cut screen are
     * computed from those measured heights.
     */
    int heightSpec;
    int widthSpec;
    /**
     * Screen size used by MyGestureListener for its left and right gesture quarters.
     * onConfigurationChanged resets both to 0, so the next scroll reads the real size of the
     * rotated screen.
     */
    int w;
    int h;

    /**
     * Message ids handled by handler. Worker threads and sleep threads post these so that every
     * view change happens on the UI thread.
     */
    private static final int MSG_ID_HIDE_CONTROLLPANEL_AUTO = 0;
    private static final int MSG_ID_HIDE_SCALETIP_AUTO = 1;
    private static final int MSG_ID_SHOW_SWITCH_SUBTITLE_BUTTON = 2;
    private static final int MSG_ID_HIDE_SUBTITLE_VIEW = 3;
    private static final int MSG_ADD_SUBTITLE = 4;
    private static final int MSG_ID_SHOW_SUBTITLE_VIEW = 5;
    private static final int MSG_SEND_DANMU = 6;

    /**
     * Bounds in seconds handed to the range seek bar for the length of a cut. They match the 10
     * and 60 second fallbacks used when placing the range start in initVideoCutTime.
     */
    private static final int CutScaleMax = 60;
    private static final int CutScaleMin = 10;

    /**
     * Caller context stored by startPlayer.
     */
    static Context mContext = null;
    private static int mSensorRotation = 0;
    /**
     * Static counter of failures handled by decodeError. The select_cmplayer toast shows only
     * while it is still 0, so it appears once per process.
     */
    static int flag = 0;

    public static final int loop_mode_off = 0; // 不循环
    public static final int loop_mode_list = 1; // 列表循环
    public static final int loop_mode_random = 2; // 随机
    public static final int loop_mode_single = 3; // 单个循环
    public static final int loop_mode_AB = 4; // AB
    /**
     * exchangePlayerRecyleMode resets any value above loop_mode_AB to off before its switch; the
     * case for this value only shows the AB icon.
     */
    public static final int loop_mode_null = 5;

    /**
     * State of the native soft audio decoder, static and shared. startDecodeAudio,
     * pauseDecodeAudio and stopDecodeAudio set it after their native call, and switchPlayState,
     * the floating-window controls and the seek listener read it so the decoded audio follows the
     * picture.
     */
    public static final int decode_audio_state_null = -1;
    public static final int decode_audio_state_play = 1;
    public static final int decode_audio_state_pause = 2;
    public static final int decode_audio_state_stoped = 3;
    public static int decode_audio_state = -1;

    private float X, Y, Z;
    GestureDetector mGestureDetector;

    /**
     * Last path segment of the playing file, used for display, logs, screenshots, downloads and
     * cut output names. It is static because startPlayer sets it before the activity exists. It is
     * distinct from fileName, the full path.
     */
    private static String filename = "";
    private static final int ANM_HIDE_TIME = 8;
    /**
     * Window manager that hosts the floating mini window. initSmallViewLayout sets it, and
     * stopSmallVideo and the close button clear it. playNextOrPrev and onRestart treat a non-null
     * value as "the video currently lives in the floating window".
     */
    public static WindowManager mWindowManager = null;
    public static MediaPlayer mMediaPlayer = null;
    /**
     * Album art scaled to fit the mini window by initSmallViewLayout, shown there for music files.
     */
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
    /**
     * Stream volume in device steps as a float, -1 until known. With soft audio decoding it may
     * rise to twice the stream maximum, and the part above the maximum is applied as a native
     * multiplier. release and stopPlay save it under "<path>:vol" and as the global default when
     * it is not -1.
     */
    float currenVolume = -1;
    /**
     * Window brightness from 0.03 to 1, -1 until set. It is saved per file as ":lig" and as the
     * global default, like the volume.
     */
    float currentLight = -1;
    /**
     * 秒
     */
    float cutStartTime;
    /**
     * End of the cut range in seconds. Timer_Tick pauses the cut preview once the whole-second
     * position reaches it.
     */
    float cutStopTime;
    ImageButton cut_back;
    ImageButton cut_go;
    ImageButton cut_play;
    TextView cut_play_curtime;
    TextView cut_play_totaltime;
    SeekBar cut_seekbar;
    RelativeLayout cut_top_layout;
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
    /**
     * Whether the user chose the thumbnail quick-seek strip over the plain seek bar.
     * onConfigurationChanged shows the strip again on return to landscape when this is set.
     */
    boolean isSeekImageVisible;
    private ImageView iviewHeavy;
    private ImageView iviewLight;
    /**
     * Last text shown. procTitle compares it by reference with the new lookup, so the view is
     * rewritten only when getTextSubtitle returns a different object.
     */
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
    /**
     * Fires every second after a half-second delay, and each run posts Timer_Tick to the UI
     * thread. onPrepared and playIndexOf cancel it and create a new one, so a new schedule
     * replaces the old.
     */
    Timer mTimer;
	// view layout showed for video and detail info;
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
    /**
     * Ticks left before procPanelHide drops the pending gesture seek offset and shows the name and
     * message lines again. changeTime sets it to 5 on each gesture step.
     */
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
    /**
     * Last size given to the surface view by resizeVideoView or setSurfaceVideoSize.
     * controlSystemBar re-centres the view at this size when it hides the navigation bar.
     */
    int lastVideoWidth = 0;
    int lastVideoHeight = 0;
    /**
     * API level parsed by setIsVerticleDefault, 0 if it cannot be parsed. It gates the system UI
     * flags, the visibility listener and the cut layout refresh.
     */
    int mSdkVersion = 0;
    /**
     * Sector of the device angle from initInterval, 1 to 4. The orientation listener changes the
     * requested orientation only when the sector differs from lastInterval.
     */
    int interval = -1;
    int lastInterval = -1;
    public String strPath = null;
    FrameLayout videoLayout = null;
    private ImageView musicLogo = null;
    /**
     * True while the user drags the seek bar or scrolls to seek. Timer_Tick skips its whole tick
     * then, so it neither overwrites the dragged time nor advances the auto-hide counters.
     */
    boolean isPlayerSeekBarTracking = false;
    /**
     * Whether the controller panels are meant to be shown. switchPlayContollerPanel flips it
     * before it animates, so it is already false while the hide slide is still running.
     */
    boolean mShownPlayContollerPanel = true;
    /**
     * One of the PLAY_DISPLAY_MODE values, cycled by the ratio button and applied by changeScale.
     * onCreate restores it per file from ":proportion" and release saves it when
     * saveProportionAuto is on.
     */
    int displayMode = 0;
    /**
     * Aspect-ratio parts entered in showScaleDialog and restored per file; 0 means none has been
     * set.
     */
    int displayCustomScaleWidth = 0;
    int displayCustomScaleHeight = 0;
    LinearLayout playerLayout = null;
    LinearLayout llVolumeAndLight = null;
    /**
     * Set by stopPlay. The error listener then skips decodeError, so errors raised while the
     * player is being torn down do not mark the file as undecodable.
     */
    boolean isBackKeyPressed = false;

    /**
     * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS. A "homekey" reason sets
     * isHomeKeyPressed, which onStop uses to decide whether to open the floating window and
     * onRestart uses to bring the video back. Any other reason changes nothing.
     */
    public class HomeKeyBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_HOME_KEY = "homekey";
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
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
     * Cycles displayMode through full screen, stretch, cut, 100% and custom, then wraps back to
     * full screen. For custom it first pauses, remembering lastState, and opens the ratio dialog,
     * whose buttons resume playback. It then shows the scale tip alone in the shared volume and
     * light panel, applies the size, and starts a thread that hides the tip after 3 s.
     */
    View.OnClickListener mFullScreenOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Resetting the counter keeps Timer_Tick from hiding the controls for another 7 ticks;
            // the other handlers that set it to 0 do so for the same reason.
            bottomBarTime = 0;
            displayMode++;
            if (displayMode > PLAY_DISPLAY_MODE_CUSTOM) {
                displayMode = PLAY_DISPLAY_MODE_FULL_SCREEN;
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

            // In custom mode this runs with the previous ratio while the dialog is still open; the
            // dialog's OK button calls changeScale again with the new one.
            changeScale();

            new HideScaleTipThread().start();
        }
    };
    /**
     * Shared by the subtitle choice popup and the play-mode popup; relatedView tells which icon
     * opened the popup.
     */
    PopupWindowCreateLib.OnPopwindowSelectedListener mOnPopwindowSelectedListener = new PopupWindowCreateLib.OnPopwindowSelectedListener() {
        @Override
        public void onOptionalStateChanged(boolean isSelect, View relatedView) {
        }

        @Override
        public void selectItem(int index, PopupWindow popWindow,
                               View relatedView) {
            if (relatedView == switch_subtitle) {// 切换字幕
                if (currentItem != null) {
                    // Records the index, updates every entry's selected flag, and reopens the
                    // subtitle files on a worker thread through exchangeSubtitle.
                    currentItem.subtitleSelectedIndex = index;
                    currentItem.exchangeSubtitleSelectState(index);
                    exchangeSubtitle();
                }
            }

            if (relatedView == play_mode) {// 播放模式
                if (popWindow != null) {
                    popWindow.dismiss();
                }

                // The item index is taken directly as the loop mode, so the order of the
                // loop_mode_item array lines up with the loop_mode constants 0 to 4.
                play_recyle_mode = index;

                exchangePlayerRecyleMode(false);
            }
        }

        @Override
        public void onScrolling(View relatedView) {
            bottomBarTime = 0;
        }
    };

    /**
     * Width limits in pixels for pinch zoom in resizeVideoView; the height follows from the
     * current aspect ratio.
     */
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
    LinearLayout llSlide = null;
    FrameLayout llSlideBarRight = null;
    /**
     * Media library entry for fileName. It holds the subtitle list and selection, the sound track
     * and the hash. It may be null when the file is not in the library, so most uses check it
     * first.
     */
    MediaLibrary.MediaItem currentItem = null;
    /**
     * True when started from PlayListActivity. The next button and the next media key then finish
     * with a "next" result even past the end of Global.teleplayList.
     */
    boolean fromPlaylist = false;
    OrientationEventListener mOrientationEventListener = null;
    /**
     * Last angle from the orientation listener in degrees. The unknown value -1 falls into the
     * first sector test (below 45).
     */
    int angulation = 0;
    /**
     * Whether the device's natural orientation is portrait. It is assumed true except on API 11 to
     * 13, where setIsVerticleDefault sets it false; that swaps which landscape side setOrientation
     * and changeOrientation request.
     */
    boolean isVerticleDefault = true;
    boolean hasChecked = false;
    Display mDisplay = null;
    /**
     * Layout params of the floating window. x and y are its position, width and height its size;
     * they persist across drags, pinch scaling, minimise and restore.
     */
    WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
    public RelativeLayout smallVideoView = null;
    FrameLayout smallVideoViewLayout = null;
    ImageView small_video_window_contraller = null;
    ImageView smallVideoMusic = null;
    ImageView smallPlay = null;
    SeekBar smallSeek = null;
    LinearLayout bottomBar = null;
    /**
     * True from when onStop adds the floating window until stopSmallVideo or the close button
     * removes it. The tick, the completion listener, the receivers and decodeError all branch on
     * it.
     */
    boolean showingVideoWindow = false;
    /**
     * When set, the next home-key stop skips the floating window once and clears the flag; a
     * return from sharing clears it as well.
     */
    public boolean needResumeToStart = false;
    ImageView smallLogo = null;
    /**
     * Set when the media cannot be opened or played. setPlayerResult then skips saving the
     * position, and onPause adds the "hard_decode_failed" extras to its broadcast.
     */
    boolean decodeError = false;
    PhoneScreenReceiver mPhoneScreenReceiver = null;
    TelephonyManager mTelephonyManager = null;
    PhoneCommingListener mPhoneCommingListener = new PhoneCommingListener();
    IntentFilter filter = null;
    LinearLayout downloadLayout = null;
    ImageView downloadImage = null;
    ImageView screenShot = null;
    /**
     * Set by isStreaming(path) for http, rtsp, mms and rtmp. Streams get the download button
     * instead of the cut button and have no quick-seek strip.
     */
    boolean isStreaming = false;
    /**
     * Calibration offset in ms, stepped by 500 with the prev and next buttons and saved per file
     * as ":subtitle_dely". procTitle subtracts it from the position together with subtitleDelay.
     */
    long subtitleLoadDely = 0L;
    TextView subtitleCalibration = null;
    LinearLayout subtitleCalibratLayout = null;
	/** 是否已获得字幕 */
    boolean isGotSubtitle = false;
    /**
     * Set when a call rings while the full player is in front. With needMiniVideoWindow cleared,
     * onStop releases the player, onRestart re-adds the surface, and onPrepared keeps playback
     * paused if lastState was paused.
     */
    boolean isRingCame = false;
    /**
     * Number of subtitle entries that are not existing external files, counted while the switch
     * dialog is built. The dialog's row indexes are offset by it to map back into subtitleList.
     */
    int innerSubtitleCount = 0;
    LogData mLogData = null;
    public int lastType = 0;
    PlayerScaleViewLib mPlayerScaleViewLib = null;
    HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;
    ListView player_playlist = null;
    ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<>();
	// PlayList info;
    int playingIndex = 0;
    SharedPreferences sp = null;
    SharedPreferences.Editor edit = null;
    boolean is_show_shot_tip = false;

    /**
     * Sleeps 3 s, then posts MSG_ID_HIDE_SCALETIP_AUTO if the tip is still showing; the handler
     * hides the tip and the panel that holds it.
     */
    class HideScaleTipThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(3000);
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
     * Scrolling the playlist keeps the controls from auto-hiding.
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
     * Clicking a different row switches playback to it; the clicked row is marked selected even
     * when it is the current one.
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

    /**
     * Duration in ms of the slide animations that hide the panels.
     */
    private static final int PANEL_ANM_TIME = 500;

    private static final int PLAY_STATE_PAUSE = 0;
    private static final int PLAY_STATE_PLAY = 1;
    private static final int PLAY_STATE_STOP = 2;

    /**
     * The ratio button increments displayMode and wraps after CUSTOM, so these values must stay
     * consecutive in this order.
     */
    private static final int PLAY_DISPLAY_MODE_FULL_SCREEN = 0;
    private static final int PLAY_DISPLAY_MODE_STRETCH = 1;
    private static final int PLAY_DISPLAY_MODE_CUT = 2;
    private static final int PLAY_DISPLAY_MODE_SQUARE = 3;
    private static final int PLAY_DISPLAY_MODE_CUSTOM = 4;

	// 0 = paused, 1 = playing, 2 = initial
    int playerState = PLAY_STATE_STOP;
    /**
     * Position in ms to seek to when the player is next prepared. It comes from the intent and the
     * saved history, is updated whenever playback pauses or leaves its surface, and is reset to 0
     * for a new playlist item.
     */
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
        // Two fingers closer than 30 px are not treated as a pinch.
        final int scaleBase = 30;
        float oldDist = 1f;
        float newDist = 1f;
        // Counts move events beyond the dead band; only every fifth one resizes, so the video
        // grows or shrinks by 5% per five moves.
        int flag = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    action_mode = DRAG;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    action_mode = NONE;
                    isPlayerSeekBarTracking = false;
                    isGestureScrolling = false;

                    // The middle time panel stays visible for one second after the finger lifts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            llMid.setVisibility(View.GONE);
                        }
                    }, 1000);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    if (oldDist > scaleBase) {
                        action_mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (action_mode == ZOOM) {
                        newDist = spacing(event);

                        // The 10 px dead band ignores small changes in finger distance. Spreading
                        // beyond it enlarges the video by 5% and pinching shrinks it by 5%.
                        if (Math.abs(newDist - oldDist) > 10) {
                            int flag_temp = (flag++);

                            if ((flag_temp % 5) == 0) {
                                if (newDist - oldDist > 10) {
                                    resizeVideoView(1.05f);
                                } else if (oldDist - newDist > 10) {
                                    resizeVideoView(0.95f);
                                }
                            }
                        }

                        // Zoom moves are consumed here and never reach the gesture detector, so
                        // they cannot also be read as seek, volume or brightness scrolls.
                        return true;
                    }
                    break;
            }
            // Every other event, including down and up, feeds the gesture detector, which handles
            // taps, scrolls, flings and long presses.
            mGestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Toggles the battery percentage text between visible and gone.
     */
    View.OnClickListener batteryInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (batterInfo.getVisibility() == View.VISIBLE) {
                batterInfo.setVisibility(View.GONE);
            } else if (batterInfo.getVisibility() == View.GONE) {
                batterInfo.setVisibility(View.VISIBLE);
            }
        }
    };

    int i = 1;
    boolean hasShow = false;
	// 当前bottombar显示的时间
    int bottomBarTime = 0;
    /**
     * Ticks since the side panel was last used. From 7 on, Timer_Tick closes the panel through its
     * left strip's click.
     */
    int rightToolsBarTime = 0;
    /**
     * Position in ms from the last tick or gesture seek. changeTime adds to it and stores the
     * result, so consecutive scroll steps add up even before the player reports the new position.
     */
    int currentTime = 0;

	/**
	 * Stays true until the controller panel is toggled during cut mode. Until then, configuration
	 * and system UI changes do not recompute the cut layout's margins.
	 */
	boolean isCutFirst = true;

	final int dialog_msg_no_wifi = 1;
	final int dialog_msg_network_changed = 2;
	final int dialog_msg_change_subtitle = 3;

	/**
	 * Shares the value 3 with dialog_msg_change_subtitle, but it goes to mHandler, not
	 * showDialogs.
	 */
	private final int msg_refrsh_seek = 3;

	/**
	 * Refreshes the time labels and the seek bar from arg1 in ms. The seek bar works in seconds,
	 * so both values are divided by 1000.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_refrsh_seek:
				int position = msg.arg1;
				long mDursationTime = mgetDuration();
				tvCurrTime.setText(CMPlayer.playtime2Display(position));
				tvDtime.setText(CMPlayer.playtime2Display(mDursationTime));
				playerSeekBar.setMax((int) mDursationTime / 1000);
				playerSeekBar.setProgress((msg.arg1) / 1000);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Handles the quick-seek toggles, back, subtitle search, subtitle switching and calibration.
	 * Clicks on the screenshot view do nothing. Every branch after the first three ends by
	 * refreshing the calibration label.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (player_quick_seek_invisible == v) {
				isSeekImageVisible = false;
				SystemPlayer.this.exchangeQuickSeek(false);
			} else if (player_quick_seek_visible == v) {
				isSeekImageVisible = true;
				SystemPlayer.this.exchangeQuickSeek(true);
			} else if (player_back == v) {
				SystemPlayer.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} else if (v != screenShot) {
				if (v == searchSubtitleLocal || v == localSubtitleBut) {
					isGotSubtitle = true;
					needMiniVideoWindow = false;
					Intent intent = new Intent(SystemPlayer.this,
							ActivitySDCardFileExplorer.class);
					intent.putExtra("from_activity", 0);
					// Request code 9515 brings the chosen path back to onActivityResult, which
					// adds the subtitle. isGotSubtitle and the cleared needMiniVideoWindow make
					// onStop release the player instead of opening the floating window, and make
					// onRestart rebuild the surface.
					startActivityForResult(intent, 9515);
				} else if (v == searchSubtitleOnline || v == onLineSubtitleBut) {
					searchSubtitleOnline.setEnabled(false);
					onLineSubtitleBut.setEnabled(false);
					// The progress bar is the subtitle dialog's, there once that dialog was shown.
					if (searchProgress != null)
						searchProgress.setVisibility(View.VISIBLE);
					// The hash search runs on its own thread and reports through
					// openSubtitleListener, which switches back to the UI thread.
					// OpensubtitleRunnable with a flag other than 1 re-enables both buttons.
					OpensubtitleLib opensubtitleLib = new OpensubtitleLib(
							SystemPlayer.this, fileName, OpensubtitleLib.SEARCH_BY_HASH);
					opensubtitleLib.setOpenSubtitleListener(openSubtitleListener);
					opensubtitleLib.start();
				} else if (v == subtitlePrev) {
					rightToolsBarTime = 0;
					subtitleLoadDely += -500;
				} else if (v == subtitleAfter) {
					rightToolsBarTime = 0;
					subtitleLoadDely += 500;
				} else if (v == subtitleCalibration) {
					subtitleLoadDely = 0;
				} else if (v == switchSubtitle || v == switchSubtitleBut) {
					showDialogs(dialog_msg_change_subtitle);
				}
				// Label in seconds with an explicit sign: -1500 ms reads -1.5, 500 ms reads +0.5.
				String dely = subtitleLoadDely < 0 ? "" + subtitleLoadDely
						/ (float) 1000.0 : "+" + subtitleLoadDely / (float) 1000.0;
				subtitleCalibration.setText(String.format(
						getString(R.string.subtitle_calibration), dely));
			}
		}
	};

	// 字幕列表
	ArrayList<OpenSubtitleData> subtitleList = new ArrayList<OpenSubtitleData>();

	/**
	 * Rotation is handled in place, and nothing is redone before playback has started. Otherwise
	 * the popups tied to the old layout are dismissed, the seek buttons and quick-seek strip are
	 * set for the new orientation, and the surface is resized. From API 11, the cut screen is laid
	 * out again for the current system UI state.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		if (playerState == PLAY_STATE_STOP) {
			return;
		}

		// Cleared so MyGestureListener.onScroll reads the rotated screen size on its next use.
		w = 0;
		h = 0;
		
		if (morePopupWindow != null && morePopupWindow.isShowing()) {
			morePopupWindow.dismiss();
			morePopupWindow = null;
		}
		
		if(subAdjustPopupWindow !=null && subAdjustPopupWindow.isShowing()){
			subAdjustPopupWindow.dismiss();
			subAdjustPopupWindow = null;
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			btnSeek.setVisibility(View.VISIBLE);
			btnSeekBack.setVisibility(View.VISIBLE);
			
			changeScale();

			// In stretch mode the surface buffer is also fixed to the view's current size, unless
			// the home key has been pressed.
			if (!isHomeKeyPressed && displayMode == PLAY_DISPLAY_MODE_STRETCH
					&& mSysSufView != null && mSysSufView.getHolder() != null
					&& mSysSufView.getWidth() > 0 && mSysSufView.getHeight() > 0) {

				mSysSufView.getHolder().setFixedSize(mSysSufView.getWidth(),
						mSysSufView.getHeight());
			}
			if (isSeekImageVisible && !MediaLibrary.checkIsMusic(fileName)
					&& !isStreaming) {
				exchangeQuickSeek(true);
			} else if (!player_quick_seek_visible.isShown() && !MediaLibrary.checkIsMusic(fileName) && !isStreaming) {

				player_quick_seek_visible.setVisibility(View.VISIBLE);
			}

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			btnSeek.setVisibility(View.GONE);
			btnSeekBack.setVisibility(View.GONE);

			changeScale();

			if (!isHomeKeyPressed && displayMode == PLAY_DISPLAY_MODE_STRETCH
					&& mSysSufView != null && mSysSufView.getHolder() != null
					&& mSysSufView.getWidth() > 0 && mSysSufView.getHeight() > 0) {

				mSysSufView.getHolder().setFixedSize(mSysSufView.getWidth(),
						mSysSufView.getHeight());
			}
			exchangeQuickSeek(false);
			player_quick_seek_visible.setVisibility(View.GONE);
		}

		// 剪辑功能的控件位置重新刷新下
		if (mSdkVersion >= 11) {

			// While true, the system UI visibility listener skips its own full-screen cut layout;
			// both cut layout methods clear it.
			isCutReDraw = true;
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

	/**
	 * Reuses one Toast instance; its content view is rebuilt on every call as a shadowed text
	 * view.
	 */
	private void showToast(String content) {
		if (toast == null) {
			toast = new Toast(SystemPlayer.this);
		}
		toast.setDuration(Toast.LENGTH_SHORT);
		LinearLayout linearLayout = new LinearLayout(SystemPlayer.this);
		TextView textView = new TextView(SystemPlayer.this);
		textView.setText(content);
		textView.setShadowLayer(1, 1, 1, 0xff000000);
		linearLayout.addView(textView);
		toast.setView(linearLayout);
		toast.show();
	}

	/**
	 * Sets the decor view's system UI visibility through reflection, attaching the visibility
	 * listener first on API 11 and up; any failure is ignored. When the flags equal
	 * SYSTEM_UI_FLAG_HIDE_NAVIGATION exactly, the surface is re-centred at its last size.
	 */
	void controlSystemBar(int visiblity) {
		try {
			View paerntView = getWindow().getDecorView();
			Method method = null;
			Class clazz = paerntView.getClass();
			if (mSdkVersion >= 11) {
				paerntView
						.setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
			}
			method = clazz.getMethod("setSystemUiVisibility", int.class);
			method.invoke(paerntView, visiblity);

			if (visiblity == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
				// 更改视频高度，居中显示
				if (lastVideoWidth != 0 && lastVideoHeight != 0) {
					FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
							lastVideoWidth, lastVideoHeight,
							Gravity.CENTER);
					mSysSufView.setLayoutParams(lp1);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Asks ViewConfiguration through reflection and defaults to true when the method is missing or
	 * the call fails.
	 */
	boolean hasPermanentMenuKey() {
		boolean result = true;
		ViewConfiguration vc = ViewConfiguration.get(this);
		Class clazz = vc.getClass();
		try {
			Method method1 = clazz.getMethod("hasPermanentMenuKey");
			Object object = method1.invoke(vc);
			if (object != null && object instanceof Boolean) {
				result = Boolean.parseBoolean(object.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	/**
	 * AudioTrack built by newAudioTrack. When it exists, the channel toggles set its stereo volume
	 * instead of the MediaPlayer's.
	 */
	public AudioTrack mAudio = null;

	boolean isHomeKeyPressed = false;

	PopupWindow morePopupWindow = null;

	/**
	 * Built once by showAudioChannelDialog and then reused. It is dropped when playback leaves
	 * soft decoding or the item changes, so it is rebuilt next time.
	 */
	Dialog audioChannelDialog = null;

	/**
	 * Each checked channel gets full volume and each unchecked one silence, so left only gives (1,
	 * 0). The volume goes to the AudioTrack when soft decoding created one, otherwise to the
	 * MediaPlayer.
	 */
	CompoundButton.OnCheckedChangeListener soundCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			float leftVol = 0.0f;
			float rightVol = 0.0f;
			if (leftChannel.isChecked()) {
				leftVol = 1.0f;
			}
			if (rightChannel.isChecked()) {
				rightVol = 1.0f;
			}
			leftChannel
					.setBackgroundResource(leftChannel.isChecked() ? R.drawable.audio_channel_focus
							: R.color.transparent);
			rightChannel
					.setBackgroundResource(rightChannel.isChecked() ? R.drawable.audio_channel_focus
							: R.color.transparent);
			if (mAudio == null) {
				if (mSysMp != null) {
					mSysMp.setVolume(leftVol, rightVol);
				}
			} else {
				mAudio.setStereoVolume(leftVol, rightVol);
			}
		}
	};

	Dialog subtitleDialog = null;
	ProgressBar searchProgress = null;

	/**
	 * False while the subtitle dialog closes because the user went on to the file picker or the
	 * online search. Those flows restore playback themselves, so the dismiss listener must not
	 * resume it.
	 */
	boolean isOutDismiss = true;

	Dialog barrageDialog = null;

	/**
	 * Set once barrage comments have been fetched, so switching the barrage on again does not
	 * fetch them a second time.
	 */
	private boolean isloadedDanmaku = false;

	/**
	 * Read from the "isOpenBarrage" setting when the barrage view is prepared, and saved again
	 * whenever the checkbox changes.
	 */
	boolean isOpenBarrage = true;

	Dialog feedbackDialog = null;

	/**
	 * Last feedback text sent. On a success reply it is also shown as a barrage comment at the
	 * current position.
	 */
	String feedback_content = "";

	/**
	 * Receives the reply to a feedback post. Only a JSON body whose "result" is "success" shows
	 * the text; parse errors are printed and dropped.
	 */
	SimpleNetAsyncTask.SimpleNetListener simpleNetListener = new SimpleNetAsyncTask.SimpleNetListener() {

		@Override
		public void onPre() {

		}

		@Override
		public void onProgressUpdate(float percent) {

		}

		@Override
		public void onFinish(String result) {
			JSONObject jsonObject;
			if (result != null) {
				try {
					jsonObject = new JSONObject(result);
					String result_info = jsonObject.getString("result");
					if (result_info != null && result_info.equals("success")) {
						Long currentTime = (long) mgetCurrentPosition();
						mDanmakuView.show();
						sendDanmaku(feedback_content, currentTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 下载字幕返回信息
	 */
	OpenSubtitleListener openSubtitleListener = new OpenSubtitleListener() {

		@Override
		public void onSearchFinished(ArrayList<OpenSubtitleData> data) {
			// Only a non-empty result replaces subtitleList and opens the choice dialog on the UI
			// thread.
			if (data != null && data.size() > 0) {
				subtitleList.clear();
				subtitleList.addAll(data);
				SystemPlayer.this.runOnUiThread(new OpensubtitleRunnable(2));
			}
		}

		@Override
		public void onError(String errorInfo) {
			SystemPlayer.this.runOnUiThread(new OpensubtitleRunnable(1));
		}

		// Runs on the download thread. The subtitle is added to the item and reopened on another
		// worker thread, while the views change through handler and runOnUiThread.
		@Override
		public void onDecompressFinished(final String srcFile) {
			addSubtitle(srcFile, null);
			exchangeSubtitle();
			SystemPlayer.this.runOnUiThread(new OpensubtitleRunnable(1));
		}

	};

	/**
	 * 网络字幕选择点击事件，当选择后，字幕开始下载，然后解压，等二个回掉函数被触发
	 */
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the chosen row, and it indexes subtitleList in the order
			// OpensubtitleRunnable listed it. The download runs on its own thread and reports to
			// onDecompressFinished.
			OpenSubtitleData openSubtitleData = subtitleList.get(which);
			SubtitleDownloadThread subtitleDownloadThread = new SubtitleDownloadThread(
					openSubtitleData.SubDownloadLink, fileName,
					openSubtitleData.SubFileName);
			subtitleDownloadThread.setOpenSubtitleListener(openSubtitleListener);
			subtitleDownloadThread.start();
			dialog.cancel();
		}
	};

	/**
	 * Keeps cutStartTime, cutStopTime and cutTotalTime, all in seconds, in step with the range
	 * bar. onCreate and onSeekStop give float seconds, shown after converting to ms, while onSeek
	 * gives ready-made strings. onSeekStop also sets isCutSeek, so later seek bar moves keep the
	 * chosen length.
	 */
	public RangeSeekBar.RangeSeekBarListener mRangeSeekBarListener = new RangeSeekBar.RangeSeekBarListener() {

		@Override
		public void onCreate(RangeSeekBar rangeSeekBar, float lowTime,
				float hightTime, float totalCutTime, int lowLeft, int hightLeft) {
			cutStartTime = lowTime;
			cutStopTime = hightTime;
			cutTotalTime = totalCutTime;
			cut_low_time.setText(Global.playtime2Display(lowTime * 1000.0f));
			cut_hight_time.setText(Global.playtime2Display(hightTime * 1000.0f));
			cut_total_time.setText(Global.playtime2Display(totalCutTime * 1000.0f));
		}

		@Override
		public void onSeek(RangeSeekBar rangeSeekBar, String lowTime,
				String hightTime, String totalTime, int lowLeft, int hightLeft) {
			cut_low_time.setText(lowTime);
			cut_hight_time.setText(hightTime);
			cut_total_time.setText(totalTime);
		}

		@Override
		public void onSeekStart(RangeSeekBar rangeSeekBar, String lowTime,
				String hightTime, int lowLeft, int hightLeft) {

		}

		@Override
		public void onSeekStop(RangeSeekBar rangeSeekBar, float lowTime,
				float hightTime, float totalCutTime) {
			isCutSeek = true;
			cutStartTime = lowTime;
			cutStopTime = hightTime;
			cutTotalTime = totalCutTime;
		}
	};

	/**
	 * Hides the loading overlay when the cut ends; result code 0 shows one message and any other
	 * code the other.
	 */
	CutListener mCutListener = new CutListener() {

		@Override
		public void onFinished(int resultCode) {
			cut_loading.setVisibility(View.GONE);
			if (resultCode == 0) {
				Toast.makeText(SystemPlayer.this, "\u622a\u53d6\u89c6\u9891\u6210\u529f", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SystemPlayer.this, "\u622a\u53d6\u89c6\u9891\u5931\u8d25", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onProgressChanged(int progress, int duration) {

		}
	};

	/**
	 * True while the cut screen replaces the main controls. Double tap, fling and scroll gestures
	 * are ignored then, and back leaves cut mode.
	 */
	boolean isCut = false;
	/**
	 * Set once the user has moved the range; the cut seek bar then keeps cutTotalTime as the range
	 * length instead of 60 s.
	 */
	boolean isCutSeek = false;
	/**
	 * True while the cut preview plays from cutStartTime. Timer_Tick pauses it at cutStopTime and
	 * moves the cut seek bar while it plays.
	 */
	boolean isCutPlay = false;
	boolean isCutReDraw = false;

	PopupWindowCreateLib playModePopupWindow = null;

	/**
	 * recyle_partly_start_time and recyle_partly_end_time are in seconds, and both are reset to 0
	 * for each new item.
	 */
	// =============================循环播放功能===============================
	 
	 public int play_recyle_mode = 0;
	 public int recyle_partly_start_time = 0;
	 public int recyle_partly_end_time = 0;

	/**
	 * Callbacks of the A-B loop dialog; all times it passes are in seconds.
	 */
	DialogClickListener mDialogClickListener = new DialogClickListener() {
		
		@Override
		public void onOk(int seekTime) {
			
			// seekTime is in seconds; the duration and playerSeek are in milliseconds.
			if (seekTime >= mSysMp.getDuration() / 1000 - 1) {
				showToast(getResources().getString(R.string.tv_player_seek_time_invalidate));
			} else {
				// For example, a 90 s target on a 100000 ms item passes, since 90 < 99, and the
				// player seeks to 90000 ms.
				playerSeek(seekTime * 1000);
			}
		
		}
		
		@Override
		public void onOk(int startTime, int endTime) {
			
			// The times are in seconds and the player's in ms. The loop end must lie before the
			// duration, and the start must be strictly earlier than the end, so equal values are
			// rejected.
			if(endTime * 1000 >= mSysMp.getDuration() - 1){
				showToast(getResources().getString(R.string.tv_player_seek_time_invalidate));
			}
			else if(startTime >= endTime){
				showToast(getResources().getString(R.string.tv_player_loop_invalidate_time));
			}else{
				recyle_partly_start_time = startTime;
				recyle_partly_end_time = endTime;
				// Past the loop end, playNextOrPrev(true) runs. Before the start, playback jumps
				// to the start. Inside the loop it goes on.
				if(mgetCurrentPosition() >= recyle_partly_end_time * 1000){
					playNextOrPrev(true);
				}else if(mgetCurrentPosition() < recyle_partly_start_time * 1000){
					playerSeek(recyle_partly_start_time * 1000);
				}
			}
		}
		
		// Resumes only if playback was on before the dialog and has not resumed since; the loop
		// mode and its old bounds stay as they were.
		@Override
		public void onCancel() {
			
			if ((lastState == PLAY_STATE_PLAY)
					&& (playerState != PLAY_STATE_PLAY)) {
				// playerState is forced to PAUSE because switchPlayState toggles, so the call
				// starts playback. The other closing handlers use the same pattern.
				playerState = PLAY_STATE_PAUSE;
				switchPlayState();
			}
		}
	};

	// =============================end===============================
	
	

	
	protected QuickSeekView.ProgressChangedListener mProgressChangedListener = new QuickSeekView.ProgressChangedListener() {
        @Override
        public void onChanged(int position) {
            // position is a percentage of the seek bar maximum, which is in seconds. 25 on a 200 s
            // item gives 50 s, so the player seeks to 50000 ms.
            int value = (int) (position / 100f * playerSeekBar.getMax());
            
            rightToolsBarTime = 0;
            bottomBarTime = 0;
            playerSeek(value*1000);
            tvCurrTime.setText(CMPlayer.playtime2Display(value*1000));
            tvCurrTime.setVisibility(View.VISIBLE);
        }
     };

     PopupWindow subAdjustPopupWindow = null;

    /**
     * Counts myHandler messages since the floating window was last touched; the touch listener
     * resets it to 0.
     */
    int times = 0;

    /**
     * Periodic tick: updates progress bar and panels.
     */
    private Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {

            // Nothing happens while paused or while the user is seeking, so the auto-hide counters
            // stop then as well.
            if (!isPlayerSeekBarTracking && playerState == PLAY_STATE_PLAY) {
                bottomBarTime++;

                // After about 7 ticks without interaction the controls hide; if they are already
                // hidden, the system bars are hidden again instead. The lock overlay's unlock
                // image is hidden too.
                if (bottomBarTime >= 7) {
                    bottomBarTime = 0;
                    if (mShownPlayContollerPanel) {
                        switchPlayContollerPanel();
                    } else {
                        if (!isHomeKeyPressed) {
                            isVisible = true;
                            switchSoftKeyBarVisiblity();
                        }

                    }

                    if (unlock != null && unlock.isShown()) {
                        unlock.setVisibility(View.GONE);
                    }

                }


                procPanelHide();

                // The side panel closes after 7 ticks by clicking its left strip, which runs the
                // same code as a user tap.
                rightToolsBarTime++;

                if (rightToolsBarTime >= 7) {
                    if (llSlide.isShown()) {
                        llSlideBarLeft.performClick();
                    }
                }


                // currTime and the field currentTime both take this tick's position; changeTime
                // starts its gesture seeks from the field.
                long currTime = mgetCurrentPosition();
                long dtime = mgetDuration();
                currentTime = mgetCurrentPosition();

                if(Setting.bShowSubtitleOrNot){
                    procTitle(currTime);
                }else{
                    tvSubtitle.setVisibility(View.GONE);
                    imageSubtitle.setVisibility(View.GONE);
                    subtitleCalibratLayout.setVisibility(View.GONE);
                }

                if (isCutPlay) {
                    if (playerState == PLAY_STATE_PLAY) {
                        // The position is compared in whole seconds. With cutStopTime 75.5, 75600
                        // ms gives 75 and playback continues; at 76000 ms it pauses and the cut
                        // bar goes back to the start.
                        if (currTime / 1000 >= cutStopTime) {
                            switchPlayState();
                            isCutPlay = false;
                            cut_seekbar.setProgress((int) cutStartTime);
                        }
                    }
                }

                if (currTime >= dtime && dtime > 0) { //线程延时较大，时间可能不会恰好相等，所以用 >=

                    if (mLockScreen) {
                        unlockPanel();
                    }

                    // In the floating window, the end of the item closes everything: the window is
                    // removed, the result set, the subtitles closed and the activity finished, and
                    // the player is released if it is still playing.
                    if (!showingVideoWindow) {
                        playNextOrPrev(true);
                    } else {

                        if (mWindowManager != null) {
                            if (smallVideoView != null) {
                                try {
                                    mWindowManager.removeView(smallVideoView);
                                } catch (Exception e) {
                                }

                            }
                        }

                        setPlayerResult(false);
                        needMiniVideoWindow = false;

                        if (mSubtitle != null) {
                            mSubtitle.closeAllSubtitle();
                            mSubtitle = null;
                        }

                        finish();

                        Log.e("SystemPlayer", String.valueOf(currTime) + " >=" + dtime);

                        boolean isPlaying = false;
                        try {
                            isPlaying = mSysMp.isPlaying();
                        } catch (Exception e) {
                        }

                        if (isPlaying) {
                            release(mSysMp);
                        }

                    }

                }

                if (playerState == PLAY_STATE_PLAY) {

                    // The quick-seek strip takes a percentage: 30000 of 120000 ms gives 25.
                    if (dtime > 0) {
                        if (player_seek_image.isShown()) {
                            player_seek_image.setProgress((int) ((currentTime * 100) / dtime));
                        }
                    }

                    tvCurrTime.setText(CMPlayer.playtime2Display(currTime));
                    tvDtime.setText(CMPlayer.playtime2Display(dtime));

                    // The seek bar works in whole seconds, so both values are divided by 1000.
                    playerSeekBar.setMax((int) dtime / 1000);
                    playerSeekBar.setProgress((int) currTime / 1000);

                    if (isCut) {
                        if (isCutPlay) {
                            cut_seekbar.setProgress((int) currTime / 1000);
                        }
                    }
                }


                // The floating window's bar is a 0 to 100 percentage.
                if (smallSeek != null && dtime != 0) {
                    int time = (int) ((100 * currTime) / (dtime ));
                    smallSeek.setProgress(time);
                }

                if (mTopMessagePanel.getVisibility() == View.VISIBLE) {
                    changeBattery(mBatteryInfo.getBatteryScale(), mBatteryInfo.getCurrentBattery());

                    tvFileName.setText(filename);
                    tvMessage.setText(mBatteryInfo.getBatteryInfoText());
                    if (mBatteryInfo.getIsCharging()) {
                        batteryCharging.setVisibility(View.VISIBLE);
                    } else {
                        batteryCharging.setVisibility(View.GONE);
                    }
                }

                if(!Setting.bShowBettoryMsg){
                    mTopMessagePanel.setVisibility(View.GONE);
                }


            }
        }
    };

    public long SUBTITLE_DEFER_TIME = 500;
    /**
     * Extra subtitle delay in ms, changed in steps of 300 by the adjust popup. It is not saved,
     * unlike subtitleLoadDely.
     */
    public int subtitleDelay = 0;

    /**
     * One handler for forward, back and the gesture-seek label. With seek_by_percent,
     * SEEK_INTERVAL_MIN is a percentage of the duration, otherwise it is seconds; if it were 10, a
     * 600000 ms item would step 60000 ms in percent mode. Reaching the end goes to playNextOrPrev;
     * otherwise the labels refresh through mHandler and the player seeks.
     */
    View.OnClickListener seekOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currPosition = mgetCurrentPosition();
            int dur = mgetDuration();

            if (v == btnSeek) {
                bottomBarTime = 0;
                if (Global.seek_by_percent == false)
                    currPosition += CMPlayer.SEEK_INTERVAL_MIN * 1000;
                else {
                    currPosition += (CMPlayer.SEEK_INTERVAL_MIN * dur / 100);
                    if (currPosition > dur)
                        currPosition = dur;
                }
            } else if (v == tvSeekingTime) {
                // The label adds the pending gesture offset, in seconds, and clears it.
                currPosition += seekIngTime * 1000;
                seekIngTime = 0;
                tvFileName.setVisibility(View.VISIBLE);
                tvMessage.setVisibility(View.VISIBLE);
            } else {
                bottomBarTime = 0;
                if (Global.seek_by_percent == false)
                    currPosition -= CMPlayer.SEEK_INTERVAL_MIN * 1000;
                else {
                    currPosition -= (CMPlayer.SEEK_INTERVAL_MIN * dur / 100);
                    if (currPosition < 0)
                        currPosition = 0;
                }
            }

            // A step to or past the end counts as finishing the item; playNextOrPrev decides what
            // plays next for the loop mode.
            if (currPosition >= dur) {
                playNextOrPrev(true);
            } else {

                if (currPosition > dur)
                    currPosition = dur - 1;
                if (currPosition < 0)
                    currPosition = 0;
                sendMessage(msg_refrsh_seek, currPosition);

                playerSeek(currPosition);
            }
        }
    };

    /**
     * True until the controller panel is first toggled. Until then the global layout listener does
     * nothing and setTopLayout leaves the right margins alone.
     */
    boolean isFirst = true;
    /**
     * Whether the system bars are meant to be visible. switchSoftKeyBarVisiblity flips it, and the
     * visibility listener clears it when the system hides the bars.
     */
    boolean isVisible = true;

    //MARK:控制面板
    Animation.AnimationListener mAnmShowListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            mPlayContollerPanel.setVisibility(View.VISIBLE);
            seek_layout.setVisibility(View.VISIBLE);
            if (Setting.bShowBettoryMsg) {
                mTopMessagePanel.setVisibility(View.VISIBLE);
            } else {
                mTopMessagePanel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    //隐藏视频控制面板
    Animation.AnimationListener mAnmHideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // The views become GONE only when the slide ends. Each of the four slide animations
            // calls this, so it may run several times per hide.
            mPlayContollerPanel.setVisibility(View.GONE);
            seek_layout.setVisibility(View.GONE);
            mTopMessagePanel.setVisibility(View.GONE);
            player_playlist_layout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);
            player_video_cut_btn.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * 标识是否有下一个文件
     */
    private boolean hasNext = false;

    /**
     * Set when onRestart brings playback back from the floating window. onPrepared then restores
     * lastState with the full-screen controls instead of the floating ones.
     */
    boolean isFromSmallToNormal = false;

    /**
     * True between onStop and onRestart; the barrage clock stops following the player while it is
     * set.
     */
    boolean isStopped = false;

    /**
     * 消息处理部分
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_ID_HIDE_CONTROLLPANEL_AUTO:
                    switchPlayContollerPanel();
                    break;
                case MSG_ID_HIDE_SCALETIP_AUTO:
                    llVolumeAndLight.setVisibility(View.GONE);
                    scale_tip.setVisibility(View.GONE);
                    break;
                case MSG_ID_SHOW_SWITCH_SUBTITLE_BUTTON:
                    if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
                        switch_subtitle.setVisibility(View.VISIBLE);
                    } else {
                        switch_subtitle.setVisibility(View.GONE);
                    }
                    break;
                case MSG_ID_HIDE_SUBTITLE_VIEW:
                	tvSubtitle.setVisibility(View.GONE);
                	imageSubtitle.setVisibility(View.GONE);
                    break;
                case MSG_ID_SHOW_SUBTITLE_VIEW:
                    imageSubtitle.setVisibility(View.VISIBLE);
                    tvSubtitle.setVisibility(View.VISIBLE);
                    break;
                case MSG_ADD_SUBTITLE: {
                    // 加载选中的字幕并切换
                    HashMap<String, String> selectedSubtitleList = (HashMap<String, String>) msg.obj;
                    // obj must be a HashMap whose keys are subtitle paths; each one is added and
                    // the subtitles are reopened.
                    if (selectedSubtitleList != null && selectedSubtitleList.size() > 0) {
                        addSubtitle(null, selectedSubtitleList);
                        exchangeSubtitle();
                    }
                    break;
                }

                case MSG_SEND_DANMU:
                    // arg1 is the comment time in ms, already cut to int by sendDanmaku.
                    mDanmakuView.addDanmaku(DanmakuLib.getBaseDanmuku(SystemPlayer.this, msg.obj.toString(), msg.arg1));

                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Makes release run only once, although both a finishing onPause and onDestroy call it.
     */
    boolean isDestroied = false;

    /**
     * 电源管理
     */
    PowerManager.WakeLock mWakeLock = null;
    /**
     * True while mWakeLock is held. The enable and release methods check it so the lock is
     * acquired once and released once.
     */
    boolean isScrrenOn = false;

    /**
     * 音量
     */
    int volume = 0;
    /**
     * Ticks left before procPanelHide hides the volume or brightness panel; each change sets them
     * to 3.
     */
    int volumeShowTime = 0;
    int lightShowTime = 0;

    /****
     * 截屏
     ***/
    ScreenShotLib mScreenShotLib = null;

    boolean isScreenShoting = false;

    /**
     * A true value when the screenshot arrives drops the result and recycles its bitmap.
     */
    boolean isScreenShotCancel = false;
    /**
     * When the screenshot dialog closes, playback resumes if it was on, unless the user chose to
     * share.
     */
    ScreenShotDialogLib.ScreenShotDialogListener mScreenShotDialogListener = new ScreenShotDialogLib.ScreenShotDialogListener() {
        @Override
        public void onDismiss() {
            isScreenShoting = false;

            if (mScreenShotDialogLib != null) {
                if (mScreenShotDialogLib.isShare == false) {
                    if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
                        playerState = PLAY_STATE_PAUSE;
                        switchPlayState();
                    }
                }
            }

            mScreenShotDialogLib = null;
        }
    };
    /**
     * Only the ScreenShotBean overload acts. A null bitmap just restores playback; a bitmap opens
     * the dialog, whose dismiss restores playback instead.
     */
    private ScreenShotLib.ScreenShotListener mScreenShotListener = new ScreenShotLib.ScreenShotListener() {

        @Override
        public void onFinished(int _index, int _total, Bitmap screenShot) {

        }

        @Override
        public void onFinished(int _index, String _status, Bitmap screenShot) {

        }

        @Override
        public void onFinished(int _index, ScreenShotBean _data, Bitmap screenShot) {
            screenShotProgress.dismiss();
            if (isScreenShotCancel == true) {
                if (screenShot != null) {
                    if (!screenShot.isRecycled()) {
                        screenShot.recycle();
                    }
                }

            } else if (screenShot == null) {

                if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
                    playerState = PLAY_STATE_PAUSE;
                    switchPlayState();
                }
            } else {
                showScreenShotDialog(screenShot, _data);
            }
        }
    };

    /**
     * True while the controls are locked. Keys only show the lock tips, orientation changes are
     * not followed, and only the unlock icon or the enter key unlocks.
     */
    private boolean mLockScreen = false;
    /**
     * Ticks until the lock tips hide. showLockTips sets 3 and a system UI show sets 7; at 0,
     * procPanelHide hides the tips on every tick.
     */
    private int mLockTipsHideTime = 0;
    /**
     * Lock state saved by onStop, which unlocks; onResume locks again when it is set.
     */
    private boolean mLastLockScreen = false;

    LinearLayout toolsBar = null;

    /**
     * Height of the floating window's toolbar, added to the video height for the window size; it
     * stays 0 in this class.
     */
    int topBarHeight = 0;

    /**
     * Smallest width of the floating window. rescaleVideoView derives minHeight from it and the
     * video aspect, and 0 in minHeight means not derived yet.
     */
    int minWidth = Global.windowMiniWidth;
    int minHeight = 0;
    int maxWidth = 0;
    int maxHeight = 0;

    int miniVideoWidth = 0;
    int miniVideoHeight = 0;

    /**
     * Width divided by height of the surface when minHeight was derived; later resizes use it to
     * keep the aspect.
     */
    float videoScale = 0;

    /**
     * Touch handling of the floating window. One finger drags it, two fingers pinch its size, and
     * two downs within 900 ms with the window moved less than 20 px toggle play and pause. Any
     * touch shows the toolbars again.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        final int NONE = 0; // 初始状态
        final int DRAG = 1; // 拖动
        final int ZOOM = 2; // 缩放
        final int scaleBase = 30;

        float disX;
        float disY = 0;

        float endX;
        float endY;

        int startPointX;
        int startPointY;

        long firstClickTime = 0;
        long secondClickTime = 0;

        boolean hasDoubleClicked = false;

        int action_mode = NONE;

        float oldDist = 1f;
        float newDist = 1f;

        int flag = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            endX = event.getRawX();
            endY = event.getRawY();
            times = 0;

            if (toolsBar.getVisibility() == View.GONE) {
                toolsBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // disX and disY are the finger's offset inside the window, so a drag keeps the
                    // same point of the window under the finger.
                    disX = endX - wmParams.x;
                    disY = endY - wmParams.y;
                    action_mode = DRAG;

                    hasDoubleClicked = false;
                    // The first down records the time and the window position. The second compares
                    // them and clears both, whether or not it counted as a double tap.
                    if (firstClickTime == 0) {
                        startPointX = wmParams.x;
                        startPointY = wmParams.y;
                        firstClickTime = System.currentTimeMillis();
                    } else {
                        if (secondClickTime == 0) {
                            int disX = wmParams.x - startPointX;
                            int disY = wmParams.y - startPointY;

                            double distance = Math.sqrt(disX * disX + disY * disY);

                            secondClickTime = System.currentTimeMillis();
                            if (secondClickTime - firstClickTime < 900 && distance < 20) {
                                hasDoubleClicked = true;
                            }

                            firstClickTime = 0;
                            secondClickTime = 0;
                        }
                    }


                    updateViewPosition(wmParams.x, wmParams.y);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:

                    isPlayerSeekBarTracking = false;
                    isGestureScrolling = false;
                    action_mode = NONE;

                    if (hasDoubleClicked) {
                        if (playerState == PLAY_STATE_PLAY) {
                            pauseSmallVideo();
                        } else {
                            startSmallVideo();
                        }

                    }

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    if (oldDist > 30f) {
                        action_mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (action_mode == DRAG) {
                        updateViewPosition((int) (endX - disX), (int) (endY - disY));
                    } else {
                        newDist = spacing(event);

                        if (Math.abs(newDist - oldDist) > 10f) {

                            // Every third qualifying move scales the window by 7% up or down.
                            if (flag++ % 3 == 0) {
                                float scale = 1.0f;
                                if (newDist - oldDist > 10f) {
                                    scale = 1.07f;

                                    rescaleVideoView(scale);

                                } else if (oldDist - newDist > 10f) {
                                    scale = 0.93f;
                                    rescaleVideoView(scale);
                                }

                            }

                        }

                    }
                    break;
            }


            // Returning false for smallLogo lets its click listener still see the touch; every
            // other view consumes it.
            return smallLogo != v ? true : false;
        }
    };

    PopupWindowCreateLib mSutitleChoiceDialogCreateLib = null;

	/**
	 * One click handler for the floating window's buttons, the small logo and several controller
	 * icons, dispatched by view and then by id.
	 */
	View.OnClickListener small_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (smallLogo == v) {
				lastState = playerState;
				restoreWindow();
			} else
				switch (v.getId()) {
				case R.id.ivLockIcon:
					lockPanel();
					if (Global.screenTips)
						showToast(getResources()
								.getString(R.string.lock_screen));
					break;
				case R.id.ivLockedIcon:

					// Unlocking re-enables sensor rotation when rotation is on in the settings.
					if (Global.screen_ratation)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					if (Global.screenTips)
						showToast(getResources().getString(
								R.string.unlock_screen));

					unlockPanel();
					break;
				// The floating window grows by 30% or shrinks to 77%; rescaleVideoView clamps both
				// to the screen and the minimum size.
				case R.id.bigger:
					rescaleVideoView(1.3f);
					break;
				case R.id.smaller:
					rescaleVideoView(0.77f);
					break;
				case R.id.bottom_play:
					if (playerState == PLAY_STATE_PLAY)
						pauseSmallVideo();
					else
						startSmallVideo();
					break;
				case R.id.switch_subtitle:

					if (currentItem != null) {

						mSutitleChoiceDialogCreateLib = new PopupWindowCreateLib(
								SystemPlayer.this, currentItem
										.initSubtitleList(), currentItem
										.initSubtitleStateMap());
						mSutitleChoiceDialogCreateLib.showDialog(
								switch_subtitle, mOnPopwindowSelectedListener);
					}
					break;
				case R.id.player_playlist_img:
					onPlayListButtonClicked();
					break;
				case R.id.small_video_view_contraller:
					startSmallVideo();
					break;
				case R.id.play_mode:

					showPlayModePopupWindow();
					break;
				case R.id.switch_audio_track: {
					// Pauses first and remembers lastState; mDecodeChangedListener resumes after a
					// choice or a cancel.
					lastState = playerState;
					if (playerState == PLAY_STATE_PLAY) {
						switchPlayState();
					}
					AudioTrackDialogLib audioTrackDialogLib = new AudioTrackDialogLib(
							SystemPlayer.this);
					audioTrackDialogLib.showDialog(currentItem,
							SystemPlayer.this, mDecodeChangedListener,
							decodeAudioBySoft);
				}
					break;
				case R.id.close:
					if (mWindowManager == null || smallVideoView == null)
						break;
					if (mSubtitle != null) {
						mSubtitle.closeAllSubtitle();
						mSubtitle = null;
					}
					// Broadcasts PLAY_NEXT_ACTION with the play result so the caller learns the
					// position, then finishes and removes the window.
					Intent intent = setPlayerResult(false);
					intent.setAction("PLAY_NEXT_ACTION");
					intent.putExtra("result", Activity.RESULT_OK);
					intent.putExtra("requestCode", 9515);
					sendBroadcast(intent);
					finish();
					try {
						mWindowManager.removeView(smallVideoView);
					} catch (Exception e) {
					}
					mWindowManager = null;
					smallVideoView = null;
					showingVideoWindow = false;

					break;

				case R.id.mobo_open:
					// Remembers the position and brings this activity to the front through a
					// launcher-style intent; onRestart then moves the video back out of the
					// floating window.
					lastState = playerState;
					if (mSysMp != null && mSysMp.isPlaying())
						mStartTime = mSysMp.getCurrentPosition();
					try {

						Intent i = new Intent(SystemPlayer.this, SystemPlayer.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						i.setAction(Intent.ACTION_MAIN);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						getApplicationContext().startActivity(i);
					} catch (Exception e) {
					}

					break;
				case R.id.mobo_logo:
					// Remembers the position, then shrinks the window to the logo. minimizeWindow
					// releases the player, and restoreWindow's new surface reopens it at
					// mStartTime.
					if (mSysMp != null && mSysMp.isPlaying())
						mStartTime = mSysMp.getCurrentPosition();
					minimizeWindow();
					break;
				default:
					break;
				}
		}
	};
	/**
	 * Whether audio comes from the native decoder while the MediaPlayer is muted.
	 */
	boolean decodeAudioBySoft = false;
	/**
	 * which is the chosen sound track. Soft decoding starts a decoder thread for it. The system
	 * decoder stops the native one if it is running and unmutes the player. In either case
	 * playback resumes if it was on before the dialog.
	 */
	AudioTrackDialogLib.DecodeChangedListener mDecodeChangedListener = new AudioTrackDialogLib.DecodeChangedListener() {
		@Override
		public void onOk(int which, boolean decodeBySoft) {

			decodeAudioBySoft = decodeBySoft;
			// The channel dialog is dropped so it is rebuilt; showing it again switches soft
			// decoding back on.
			if (!decodeBySoft && audioChannelDialog != null) {
				audioChannelDialog = null;
			}
			if (currentItem != null) {
				currentItem.soundTrackSelectedIndex = which;
				currentItem.decodeAudioBySoft = decodeBySoft;
			}
			if (decodeBySoft) {
				AudioDecoderThread thread = new AudioDecoderThread(which);
				thread.start();
			} else {
				if (decode_audio_state == decode_audio_state_play || decode_audio_state == decode_audio_state_pause) {
					stopDecodeAudio();
					mSysMp.setVolume(1, 1);
				}
			}
			if (lastState == PLAY_STATE_PLAY && playerState == PLAY_STATE_PAUSE)
				switchPlayState();

		}

		@Override
		public void onCancel() {
			if (lastState == PLAY_STATE_PLAY && playerState == PLAY_STATE_PAUSE)
				switchPlayState();
		}
	};

	// Related to smallvideo seekbar
	int index_of_audio_track = 0;
	/**
	 * Seeks when the finger lifts. Progress is a percentage, so 40 on a 250000 ms item seeks to
	 * 100000 ms.
	 */
	SeekBar.OnSeekBarChangeListener smallSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				long current = mSysMp.getDuration() * seekBar.getProgress()
						/ 100;
				playerSeek(current);
			} catch (Exception e) {
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};
	/**
	 * Message 0 counts a tick. The floating video is refitted at scale 1 if it became wider than
	 * the screen, and the toolbars hide after three counts without a touch.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.

			handleMessage(msg);
			times++;
			int screenWidth = getWindowManager().getDefaultDisplay()
					.getWidth();
			int screenHeight = getWindowManager().getDefaultDisplay()
					.getHeight();
			switch (msg.what) {
			case 0:
				if (mSysSufView.getWidth() > screenWidth)
					rescaleVideoView(1);
				if (toolsBar != null && toolsBar.getVisibility() == View.VISIBLE)
					if (times >= 3) {
						toolsBar.setVisibility(View.GONE);
						bottomBar.setVisibility(View.GONE);
						times = 0;
					}
				break;

			}
		}

	};

	/**
	 * Acts when the active network type changes while background data is allowed. If Wi-Fi is
	 * unavailable and mobile data is, it shows the network-changed dialog and pauses (through
	 * pauseSmallVideo in the floating window). The first broadcast always counts as a change,
	 * since lastNetworkState starts at -1.
	 */
	BroadcastReceiver networkListener = new BroadcastReceiver() {
		int lastNetworkState = -1;

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null) {
				if (cm.getBackgroundDataSetting()) {
					int networkState = info.getType();
					if (lastNetworkState != networkState) {
						//如果切换到2G/3G，提醒一次
						if ((network == null || !network.isAvailable())
								&& networkInfo != null && networkInfo.isAvailable()) {
							showDialogs(dialog_msg_network_changed);
							try {
								if (mSysMp.isPlaying()) {
									if(showingVideoWindow)
										pauseSmallVideo();
									else
										switchPlayState();
								}
							} catch (Exception e) {
							}
						}
					}
					lastNetworkState = networkState;
				}
			}
		}
	};

	/**
	 * Reads the API level from the string Build.VERSION.SDK; API 11 to 13 are taken as
	 * landscape-first devices.
	 */
	void setIsVerticleDefault() {
		try {
			mSdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			mSdkVersion = 0;
		}

		if (mSdkVersion > 10 && mSdkVersion < 14)
			isVerticleDefault = false;

	}

	/**
	 * Maps the sensor angle to a fixed orientation in four sectors centred on 0, 90, 180 and 270
	 * degrees. For example, on a portrait-first device 100 degrees gives reverse landscape.
	 */
	void setOrientation() {
		if (angulation < 45 || angulation > 315) {
			if (isVerticleDefault)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (angulation >= 45 && angulation <= 135) {
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (angulation > 135 && angulation < 225) {
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

			} else if (angulation >= 225 && angulation <= 315) {
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

			}
		}
	}

	/**
	 * Sectors: 1 below 45 or above 315, 2 from 45 to 135, 3 from 136 to 224, 4 from 225 to 315.
	 * lastInterval takes the first value, so the first reading never counts as a change.
	 */
	public void initInterval() {
		if (angulation < 45 || angulation > 315) {
			interval = 1;
		} else {
			if (angulation >= 45 && angulation <= 135) {
				interval = 2;
			} else if (angulation > 135 && angulation < 225) {
				interval = 3;
			} else if (angulation >= 225 && angulation <= 315) {
				interval = 4;
			}
		}
		if (lastInterval == -1)
			lastInterval = interval;
	}

	/**
	 * Unlike setOrientation, this only requests the landscape variant for a sector and leaves the
	 * portrait sectors alone. On a portrait-first device, 260 degrees requests landscape and 10
	 * degrees requests nothing.
	 */
	void changeOrientation() {
		if (angulation < 45 || angulation > 315) {
			if (!isVerticleDefault)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (angulation >= 45 && angulation <= 135) {
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else if (angulation > 135 && angulation < 225) {
				if (!isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else if (angulation >= 225 && angulation <= 315) {
				if (isVerticleDefault)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * Menu toggles the controls unless locked. Volume keys follow Global.volumeKeySetting and are
	 * consumed either way. While locked, enter or centre unlocks and any other key only shows the
	 * lock tips.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
			if (!mLockScreen) {
				switchPlayContollerPanel();
			}
			return true;
		} else {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				volume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
				// "volume_key_valume" moves currenVolume one step per key-down and shows the
				// volume panel; "volume_key_progress" seeks like the forward and back buttons.
				if ("volume_key_valume".equals(Global.volumeKeySetting)) {
					if (flLight.getVisibility() == View.VISIBLE)
						flLight.setVisibility(View.GONE);
					if (scale_tip.getVisibility() == View.VISIBLE)
						scale_tip.setVisibility(View.GONE);
					if (llMid.getVisibility() == View.VISIBLE)
						llMid.setVisibility(View.GONE);
					if (llVolumeAndLight.getVisibility() == View.GONE)
						llVolumeAndLight.setVisibility(View.VISIBLE);
					// When the panel first appears, the volume is read again; with soft decoding
					// the native multiplier is applied, so 10 with 1.5 gives 15.
					if (flVoice.getVisibility() == View.GONE) {
						flVoice.setVisibility(View.VISIBLE);
						currenVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						if (decodeAudioBySoft) {
							currenVolume = currenVolume
									* nativeGetVolumeMultiplier();
						}
					}
					// Key-up events change nothing but still refresh the volume view.
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && action == KeyEvent.ACTION_DOWN) {
						currenVolume += 1;
					} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
							&& action == KeyEvent.ACTION_DOWN) {
						currenVolume -= 1;
					}
					changeVolumeView();
				} else if ("volume_key_progress"
						.equals(Global.volumeKeySetting)) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							// In progress mode, volume up acts as a click on btnSeek and
							// volume down as a click on btnSeekBack.
							seekOnClickListener.onClick(btnSeek);
						} else {
							seekOnClickListener.onClick(btnSeekBack);
						}
					}
				}
				return true;
			} else if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& action == KeyEvent.ACTION_DOWN
					&& mLockScreen) {
				if (Global.screen_ratation)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				if (Global.screenTips)
					showToast(getResources().getString(R.string.unlock_screen));
				unlockPanel();
				return true;
			} else if (mLockScreen) {
				showLockTips();
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Accepts every path.
	 */
	public static boolean checkPlayerSystemMode(String path) {
		return true;
	}

	/**
	 * Computes the surface size for displayMode from the real screen size and the video aspect.
	 * Full screen fits inside, stretch fills, cut covers and crops, 100% uses the video's own
	 * pixels, and custom fits the entered ratio. A 1920x1080 screen with 4:3 video gives 1440x1080
	 * in full screen.
	 */
	void changeScale() {
		// Before the video size is known videoHeight is 0, so prop is not a number;
		// setSurfaceVideoSize then returns without changing anything.
		float prop = (float) videoWidth / videoHeight;
		Log.e("SystemPlayer", "mFullScreenOnClickListener-->displayMode="
				+ displayMode);
		bottomBarTime = 0;
		int dstWidth = 0;
		int dstHeight = 0;
		Global.getRealSize(SystemPlayer.this);
		int h = Global.realScreenHeight;
		int w = Global.realScreenWidth;
		if (displayMode == PLAY_DISPLAY_MODE_CUSTOM) {
			if (displayCustomScaleWidth != 0 && displayCustomScaleHeight != 0) {
				// With a 1920x1080 screen (ratio 1.78), custom 4:3 gives 1440x1080 and custom 21:9
				// gives 1920x822.
				float r = (float) w / h;
				if (r > (float) displayCustomScaleWidth
						/ displayCustomScaleHeight) {
					dstWidth = displayCustomScaleWidth * h / displayCustomScaleHeight;
					dstHeight = h;
				} else {
					dstWidth = w;
					dstHeight = displayCustomScaleHeight * w / displayCustomScaleWidth;
				}
			}
		} else if (displayMode == PLAY_DISPLAY_MODE_FULL_SCREEN) {
			if (w > (int) (h * prop)) {
				w = (int) (h * prop);
			} else {
				h = (int) (w / prop);
			}
			dstWidth = w;
			dstHeight = h;
		} else if (displayMode == PLAY_DISPLAY_MODE_STRETCH) {
			dstWidth = w;
			dstHeight = h;
		} else if (displayMode == PLAY_DISPLAY_MODE_CUT) {
			// With a 1920x1080 screen and 4:3 video, r = 1.78 > 1.33, so the width is kept and the
			// height becomes 1440; the screen crops the overflow.
			float r = (float) w / h;
			if (!(r > prop))
				w = (int) (h * prop);
			if (!(r < prop))
				h = (int) (w / prop);
			dstWidth = w;
			dstHeight = h;
		} else if (displayMode == PLAY_DISPLAY_MODE_SQUARE) {
			dstWidth = videoWidth;
			dstHeight = videoHeight;
		}
		// setSurfaceVideoSize takes the height first.
		setSurfaceVideoSize(dstHeight, dstWidth);
	}

	/**
	 * 程序缩放后调整view大小
	 * */
	void resizeVideoView(float scale) {
		try {

			// Scales the surface's current size, clamps the width to 240..2160 px and recomputes
			// the height from the current aspect. 1000x562 scaled by 1.05 gives 1050x590.
			if (videoHeight > 0 && videoWidth > 0) {
				int currentWidth = mSysSufView.getWidth();
				int currentHeight = mSysSufView.getHeight();
				if (currentWidth == 0 || currentHeight == 0)
					return;
				int newWidth = (int) (currentWidth * scale);
				int newHeight = (int) (currentHeight * scale);
				if (newWidth < minVideoWidth) {
					newWidth = minVideoWidth;
					newHeight = (newWidth * currentHeight) / currentWidth;
				} else if (newWidth > maxVideoWidth) {
					newWidth = maxVideoWidth;
					newHeight = (newWidth * currentHeight) / currentWidth;
				}
				lastVideoWidth = newWidth;
				lastVideoHeight = newHeight;
				FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(newWidth,
						newHeight, Gravity.CENTER);
				mSysSufView.getHolder().setFixedSize(newWidth, newHeight);
				mSysSufView.setLayoutParams(frameParams);
				videoLayout.updateViewLayout(mSysSufView, frameParams);
				// The tip shows the width relative to the video's own width, so 1050 of 1280 reads
				// 82%.
				int scale_value = (int) (((float) newWidth / (float) videoWidth) * 100);
				lightShowTime = 3;
				scale_tip.setVisibility(View.VISIBLE);
				llVolumeAndLight.setVisibility(View.VISIBLE);
				flVoice.setVisibility(View.GONE);
				flLight.setVisibility(View.GONE);
				scale_tip.setText(scale_value + "%");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a custom width and height; an empty field falls back to its hint, which shows the
	 * current value. OK applies the ratio and saves it per file and as the last-used default.
	 * Every way of closing resumes playback if it was on before.
	 */
	void showScaleDialog() {
		scaleDialog = new Dialog(SystemPlayer.this, R.style.NoShadowDialogTheme);
		LinearLayout root = (LinearLayout) LayoutInflater.from(
				SystemPlayer.this).inflate(R.layout.dialog_scale, null);
		final EditText scale1 = (EditText) root.findViewById(R.id.scale1);
		scale1.setInputType(InputType.TYPE_CLASS_NUMBER);
		scale1.setHint(displayCustomScaleWidth + "");
		final EditText scale2 = (EditText) root.findViewById(R.id.scale2);
		scale2.setHint(displayCustomScaleHeight + "");
		scale2.setInputType(InputType.TYPE_CLASS_NUMBER);
		Button ok = (Button) root.findViewById(R.id.scale_ok);
		Button cancel = (Button) root.findViewById(R.id.scale_cancel);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String customWidth = null;
				String customHeight = null;
				Editable widthText = scale1.getEditableText();
				Editable heightText = scale2.getEditableText();
				if (widthText != null && !"".equals(widthText.toString())) {
					customWidth = widthText.toString();
				} else if (scale1.getHint() != null) {
					customWidth = scale1.getHint().toString();
				}
				if (heightText != null && !"".equals(heightText.toString())) {
					customHeight = heightText.toString();
				} else if (scale2.getHint() != null) {
					customHeight = scale2.getHint().toString();
				}

				try {
					// Both are parsed before either changes, so a bad number keeps the pair.
					int width = Integer.parseInt(customWidth);
					displayCustomScaleHeight = Integer.parseInt(customHeight);
					displayCustomScaleWidth = width;
				} catch (Exception e) {
					// invalid input keeps the previous values
				}

				// A zero or negative part is refused with a toast and changeScale is not called.
				if (displayCustomScaleWidth <= 0) {
					showToast(getString(R.string.player_invalid_width));
					if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
						playerState = PLAY_STATE_PAUSE;
						switchPlayState();
					}
					return;
				} else if (displayCustomScaleHeight <= 0) {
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
				Global.lastCustomProportionHeight = displayCustomScaleHeight;
				Global.lastCustomProportionWidth = displayCustomScaleWidth;
				Setting.saveSetting(SystemPlayer.this, fileName
						+ ":custom_proportion_width",
						displayCustomScaleWidth);
				Setting.saveSetting(SystemPlayer.this, fileName
						+ ":custom_proportion_height",
						displayCustomScaleHeight);
				Setting.saveSetting(SystemPlayer.this,
						"player_last_proportion_height",
						Global.lastCustomProportionHeight);
				Setting.saveSetting(SystemPlayer.this,
						"player_last_proportion_width",
						Global.lastCustomProportionWidth);
				scaleDialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				scaleDialog.dismiss();
			}
		});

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

		scaleDialog.setContentView(root);
		scaleDialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = scaleDialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		layoutParams.width = Global.dialogWidth;
		dialogWindow.setAttributes(layoutParams);
		scaleDialog.show();
	}

	/**
	 * Reads the path, playlist and start time from the intent and restores this file's volume,
	 * brightness, ratio and subtitle delay. It builds the views and listeners and starts the tick
	 * timer. The player itself is opened later by surfaceCreated, once the surface added by
	 * initVideoView exists. A missing EXT_FILE_PATH finishes at once.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A previous instance still registered in Global is released first, then the UI thread
		// sleeps 300 ms before this one registers itself.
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
		// release unregisters these receivers and the call listener again.
		registerReceiver(mHomeKeyBroadCastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// we use this receiver to calculate screen status
		mPhoneScreenReceiver = new PhoneScreenReceiver();
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mPhoneScreenReceiver, screenFilter);
		mTelephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_CALL_STATE);
		setIsVerticleDefault();
		/**
		 * 根据重力传感器自动旋转屏幕
		 **/
		mOrientationEventListener = new OrientationEventListener(SystemPlayer.this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Only when sensor rotation is off and the screen is unlocked does a sector change
				// request a landscape variant.
				angulation = orientation;
				if (!hasChecked) {
					hasChecked = true;
				}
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
		// With sensor rotation off the player starts in landscape and then only turns between the
		// two landscape sides.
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

		if (fileName == null) {
			needMiniVideoWindow = false;
			finish();
			return;
		}
		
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
			// The extension is the text after the last dot. The resolution is split at "x", so
			// "1280x720" gives width 1280 and height 720.
			bean.file_ext = currentItem.filefullpath.substring(currentItem.filefullpath.lastIndexOf('.') + 1);
			bean.file_size = currentItem.fileSize + "";
			bean.file_duration = currentItem.videoFullTime / 1000l + "";
			
			if(currentItem.resolution != null){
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
			// Calibration offset in ms that release saved for this file.
			subtitleLoadDely = Global.parseLong(Setting.getByKey(fileName + ":subtitle_dely", 0l).toString());
		} catch (Exception e1) {
		}
		if (lp == null) {
			lp = SystemPlayer.this.getWindow().getAttributes();
		}
		// With save_brightness_volume, ":vol" and ":lig" restore this file's volume and
		// brightness, where -1 means nothing was saved and the global defaults apply. The
		// brightness falls back to 0.4 when nothing usable is stored.
		if (Global.save_brightness_volume) {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			try {
				Object obj = Setting.getByKey(fileName + ":vol", -1f);
				if (((Float) obj).floatValue() == -1) {
					if (Global.defaultVolume != -1) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Global.defaultVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						currenVolume = Global.defaultVolume;
					}
				} else {
					currenVolume = Global.parseFloat(obj.toString());
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
			} catch (Exception e) {
			}
			try {
				Object obj = Setting.getByKey(fileName + ":lig", -1f);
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
			currentLight = lp.screenBrightness;
		} else {
			lp.screenBrightness = 0.4f;
			getWindow().setAttributes(lp);
		}
		// -1 means no custom ratio was saved for this file; the last ratio used for any file is
		// taken instead.
		Object obj = Setting.getByKey(fileName + ":custom_proportion_width", -1);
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
		// The saved display mode is read only with saveProportionAuto; -1 falls back to the last
		// mode used.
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
		// The on-screen back button is hidden when the device has a back key and no smart bar.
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
			int lastWidth = -1, lastHeight = -1;

			@Override
			public void onGlobalLayout() {
				// The first layout pass is skipped until isFirst is cleared elsewhere. The panels
				// are laid out again only when the layout's size changed: setting their params
				// asks for another layout pass, which would come back here.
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
		flLockPanel = (RelativeLayout) findViewById(R.id.flLockPanel);
		flLockPanel.setVisibility(View.GONE);
		FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int topHeight = Global.getStatusBarHeight(this);
		mParams.topMargin = topHeight;
		flLockPanel.setLayoutParams(mParams);
		lockedScreen = (ImageView) findViewById(R.id.ivLockedIcon);
		lockedScreen.setOnClickListener(small_click_listener);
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
		// The playlist arrives as a serializable extra and may be null; the playlist button is
		// then hidden.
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
		// The seek bar straddles the panel's top edge. For example, a 120 px panel, a 40 px seek
		// bar and 3 dp of 6 px give a bottom margin of 106 px.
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
				String currText = CMPlayer.playtime2Display(progress * 1000);
				tvCurrTime.setText(currText);
				tvMidCurrentTime.setText(currText);
				// Dragging to the AB loop end acts like reaching it: playNextOrPrev in AB mode
				// seeks back to the loop start.
				if (isValidteLoopPart()) {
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
				// Seeking happens once, on release, to the bar's progress. The progress is in
				// seconds and is converted to ms. The middle time panel hides 1 s later.
				playerSeek(seekBar.getProgress() * 1000);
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
		mTimer = new Timer();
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
		// The seek buttons show in landscape or whenever sensor rotation is off.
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
		// playerState leaves the initial stop state here, so the tick and onConfigurationChanged
		// act from now on; onPrepared actually starts the player.
		playerState = PLAY_STATE_PLAY;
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
		// With at most one teleplay entry and no playlist, the button says stop and just finishes.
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
					// that check; past the end, the index is taken back.
					Global.currentIndex++;
					if (Global.currentIndex >= Global.teleplayList.size() && !fromPlaylist) {
						Global.currentIndex--;
						showToast(getResources().getString(R.string.no_next));
					} else {
						setPlayerResult(true);
						needMiniVideoWindow = false;
						finish();
					}
				}

			});
		}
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

		// Needs mPlayContollerPanel and seek_layout already found and measured above, since the
		// cut button's margin uses their measured heights.
		initVideoCutLayout();
		
		// for mbo-downloading software;
		downloadLayout = (LinearLayout)findViewById(R.id.mbo_download_layout);
		downloadImage = (ImageView)findViewById(R.id.mbo_download_img);
		
		// Hands the stream URL (fileName), the display name and the text after its last dot, or an
		// empty format, to DownloadService with key_start.
		downloadImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemPlayer.this, DownloadService.class);
				DownloadData data = new DownloadData();
				data.fileName = filename;
				if(filename.contains(".")){
					data.format = filename.substring(filename.lastIndexOf(".") + 1);
				}
				else{
					data.format = "";
				}
				data.downloadUrl = fileName;
				
				intent.putExtra("msg_download_data", data);
				intent.putExtra("msg_download_key", DownloadService.key_start);
				startService(intent);
				
			}
		});
		
		screenShot = (ImageView)findViewById(R.id.screen_shot);
		
		// The download layout is kept only for streams, the video cut button only for local
		// files.
		if (!isStreaming) {
			player_video_cut_btn.setVisibility(View.VISIBLE);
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
		// Touches on the main frame go through the pinch handler, which forwards the rest to the
		// gesture detector.
		flMain.setOnTouchListener(mOnTouchListener_2);
		// The online subtitle button is shown only while Wi-Fi is connected.
		if (!checkWifi()) {
			onLineSubtitleBut.setVisibility(View.GONE);
		}
		if (mSubtitle == null) {
			subtitleCalibratLayout.setVisibility(View.GONE);
		}
		String dely = "";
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
		if (currentItem != null && (currentItem.subtitleList != null) && currentItem.subtitleList.size() > 0) {
			switch_subtitle.setVisibility(View.VISIBLE);
		} else {
			switch_subtitle.setVisibility(View.GONE);
		}
		long time2 = System.currentTimeMillis();
		Log.e("SystemPlayer", "onCreate() end......duration=" + (time2 - time1));
		if (mSdkVersion >= 11) {
			// When the system bars return, the controls or the lock's unlock image show and the
			// cut layout makes room for the bars. When the bars go, the full-screen cut layout
			// applies unless a configuration change is already redoing it.
			mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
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
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || MediaLibrary.checkIsMusic(fileName) || isStreaming) {
			player_quick_seek_visible.setVisibility(View.GONE);
		}
	}

    /**
     * Adds a fresh SurfaceView at the bottom of the video layout and registers this activity as
     * its callback, so surfaceCreated opens mCurrentPath once the surface exists. The surface type
     * is ignored from API 11.
     */
    void initVideoView() {
        mSysSufView = new SurfaceView(this);
        videoLayout.addView(mSysSufView, 0);
        surfaceHolder = mSysSufView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
    }

    /**
     * Switches to playList[index]. It saves the old position, stops native audio, removes the
     * surface, releases the player, closes subtitles and restarts the timer. It then adds a new
     * surface, whose creation opens the new path. An index at or past the end stops playback
     * instead.
     */
    public void playIndexOf(int index) {
        this.playingIndex = index;
        if (playList != null && playingIndex < playList.size()) {

            if (mSysMp != null) {
                long startTime = mSysMp.getCurrentPosition();
                long duration = mSysMp.getDuration();
                this.savePlayTime(mCurrentPath, startTime, duration);
            }

            stopDecodeAudio();

            if (audioChannelDialog != null) {
                audioChannelDialog = null;
            }

            if (mSysSufView.getParent() != null) {
                videoLayout.removeView(mSysSufView);

            }

            if (mSysMp != null) {
                mSysMp.stop();
                mSysMp.release();
                mSysMp = null;
            }

            if (mSubtitle != null) {
                mSubtitle.closeAllSubtitle();
                mSubtitle = null;
            }

            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            initVideoView();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TimerMethod();
                }
            }, 500, 1000);

            // AB loop bounds apply to one item only and are cleared for the next.
            recyle_partly_start_time = 0;
            recyle_partly_end_time = 0;
            mStartTime = 0;

            mCurrentPath = playList.get(index).filefullpath;
            fileName = playList.get(index).filefullpath;
            if (MediaLibrary.mediaHashMap != null) {
                currentItem = MediaLibrary.mediaHashMap.get(fileName);
            }


            Setting.saveSetting(this, "current_playpath", mCurrentPath);

            MediaLibrary.mediaPlayTimeMap = MediaLibrary
                    .readMediaTimeMap(this);
            // The saved position is used only when more than 10 s would remain: 50000 of 55000 ms
            // starts from 0, while 40000 of 55000 resumes at 40000.
            if (MediaLibrary.mediaPlayTimeMap != null && MediaLibrary.mediaPlayTimeMap.containsKey(mCurrentPath)) {
                if (MediaLibrary.mediaPlayTimeMap.get(mCurrentPath).totalTime
                        - MediaLibrary.mediaPlayTimeMap.get(mCurrentPath).startTime > 10000)
                    mStartTime = MediaLibrary.mediaPlayTimeMap
                            .get(mCurrentPath).startTime;
            }
            filename = mCurrentPath.substring(mCurrentPath.lastIndexOf("/") + 1) + "";
            tvFileName.setText(filename);

            if (player_seek_image != null) {
                if (!isStreaming && !MediaLibrary.checkIsMusic(fileName)
                        && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    if (player_seek_image.isShown()) {
                        player_seek_image.setVisibility(View.INVISIBLE);
                        player_seek_image.reSet();
                        player_seek_image.setVisibility(View.VISIBLE);
                    } else {
                        player_seek_image.reSet();
                        if (!player_quick_seek_visible.isShown())
                            player_quick_seek_visible.setVisibility(View.VISIBLE);
                    }
                } else {
                    player_quick_seek_invisible.setVisibility(View.GONE);
                    player_quick_seek_visible.setVisibility(View.GONE);
                    playerSeekBar.setVisibility(View.VISIBLE);

                    player_seek_image.setVisibility(View.GONE);
                }
            }

        } else {
            stopPlay();
        }
    }

    /**
     * Stores the position in the shared play-time map under the path with and without "/mnt", then
     * saves the map. Positions within 5 s of the end are stored as 0 so the item starts over, as
     * for 596000 of 600000 ms; for positions of 5 s or less only one at or past the end is reset.
     */
    public void savePlayTime(String currentPath, Long startTime, Long duration) {
        MediaLibrary.TimeItem titem = new MediaLibrary.TimeItem();
        titem.startTime = startTime;
        titem.totalTime = duration;

        if (titem.startTime + 5000 > 10000 && titem.startTime + 5000 >= titem.totalTime) {
            titem.startTime = 0L;
        } else if (titem.startTime + 5000 <= 10000 && titem.startTime >= titem.totalTime) {
            titem.startTime = 0L;
        }

        String playPath = currentPath;
        // The map is read again from storage first, so entries saved elsewhere are kept.
        MediaLibrary.mediaPlayTimeMap = MediaLibrary.readMediaTimeMap(this);
        if (MediaLibrary.mediaPlayTimeMap == null) {
            MediaLibrary.mediaPlayTimeMap = new HashMap<String, MediaLibrary.TimeItem>();
        }
        // store the time under both the path with and without the "/mnt" prefix
        String otherTitle = "";
        if (playPath.startsWith("/mnt"))
            otherTitle = playPath.replaceFirst("/mnt", "");
        else
            otherTitle = "/mnt" + playPath;

        MediaLibrary.mediaPlayTimeMap.put(playPath, titem);
        MediaLibrary.mediaPlayTimeMap.put(otherTitle, titem);
        MediaLibrary.seliMediaTimeList(this);
    }

    /**
     * A return from sharing clears needResumeToStart. Request 9515 with data is the subtitle
     * picker: playback resumes if it was on, then the chosen path is added and opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MoboShareTo.result_code_share_to) {
            needResumeToStart = false;
        } else if (requestCode == 9515) {
            if (data != null) {
                if (lastState == PLAY_STATE_PLAY
                        && this.playerState != PLAY_STATE_PLAY) {
                    playerState = PLAY_STATE_PAUSE;
                    switchPlayState();
                }
                String path = data.getStringExtra("subtitlePath");
                addSubtitle(path, null);
                exchangeSubtitle();
            }
        }
    }

	/**
	 * Sizes the battery fill to current/scale of the background image's width, reading a scale of
	 * 0 as 100. For example, 60 of 100 on a 40 px image gives a 24 px fill.
	 */
	public void changeBattery(int scale, int current) {

		if (batteryBg != null && batteryValue != null) {
			Log.v("tag", "system:changeBattery" + scale + ":" + current);

			if (scale == 0) {
				scale = 100;
			}
			int width = 100;
			int height = 100;
			if (batteryBg.getDrawable() != null) {
				width = batteryBg.getDrawable().getIntrinsicWidth();
				height = batteryBg.getDrawable().getIntrinsicHeight();
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					width, height);
			batteryBg.setLayoutParams(params);
			int currenWidth = (int) (current / (float) scale * width);
			Log.e("", currenWidth + "");
			batteryParams = new FrameLayout.LayoutParams(currenWidth, height);
			batteryValue.setLayoutParams(batteryParams);
			batterInfo.setText(current + "%");

		}
	}

	/**
	 * Shows or hides the lock panel's battery and progress bars. "display_progress" shows them,
	 * any other setting hides them, and visible=false always hides them. When shown, the fills
	 * follow battery and position, so 30000 of 120000 ms on a 400 px bar gives 100 px.
	 */
	private void progressOnLock(boolean visible) {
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
		if (!visible) {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);
			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);
			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
			if (!mLockScreen && unlock != null && unlock.isShown())
				unlock.setVisibility(View.GONE);
			return;
		}

		// While locked, the controller panel is hidden before the tips show.
		if (mLockScreen && this.mShownPlayContollerPanel)
			this.switchPlayContollerPanel();
		try {
			int topAllWidth = topBg.getWidth();
			int bottomAllwidth = bottomBg.getWidth();
			long position = mSysMp.getCurrentPosition();
			long duration = mSysMp.getDuration();
			topTitle.setText(getResources().getString(R.string.battery_lock)
					+ mBatteryInfo.getCurrentBattery() + "%");
			bottomTitle.setText(getResources()
					.getString(R.string.progress_lock)
					+ CMPlayer.playtime2Display(position));
			if (duration != 0) {
				bottomValue.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) (bottomAllwidth * position / duration),
						bottomBg.getHeight()));
			}
			if (mBatteryInfo.getBatteryScale() != 0)
				topValue.setLayoutParams(new RelativeLayout.LayoutParams(
						(topAllWidth * mBatteryInfo.getCurrentBattery() / mBatteryInfo
								.getBatteryScale()), topBg.getHeight()));
		} catch (Exception e) {
		}
	}

    /**
     * Returns 0 when the player is null or in a state that throws, so callers need no checks;
     * mgetDuration below does the same.
     */
    private int mgetCurrentPosition() {
        int currentPosition = 0;
        try {
            currentPosition = mSysMp.getCurrentPosition();
        } catch (Exception e) {
        }
        return currentPosition;
    }

    private int mgetDuration() {
        int duration = 0;
        try {
            duration = mSysMp.getDuration();
        } catch (Exception e) {
        }
        return duration;
    }

    /**
     * Runs on the Timer's thread, so the tick is posted to the UI thread.
     */
    private void TimerMethod() {
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Counts down the lock tips, volume, brightness and gesture-seek timers once per tick and
     * hides each panel when its count runs out.
     */
    private void procPanelHide() {
        if (mLockTipsHideTime == 0) {
            hideLockTips();
        } else if (mLockTipsHideTime > 0) {
            mLockTipsHideTime -= 1;
        }

        // While the light panel is hidden the counter keeps
        // decreasing below 0. The panel is hidden once the counter is at or below 0 while it is
        // visible.
        if (lightShowTime > 0 || flLight.getVisibility() != View.VISIBLE) {
            lightShowTime -= 1;
        } else {
            llVolumeAndLight.setVisibility(View.GONE);
            flLight.setVisibility(View.GONE);
        }
        if (volumeShowTime > 0 || flVoice.getVisibility() != View.VISIBLE) {
            volumeShowTime -= 1;
        } else {
            llVolumeAndLight.setVisibility(View.GONE);
            flVoice.setVisibility(View.GONE);
        }
        // Once seekingPanelTime has run out, every tick clears the pending gesture offset and
        // shows the name and message lines.
        if (seekingPanelTime > 0) {
            seekingPanelTime -= 1;
        } else {
            seekIngTime = 0;
            tvFileName.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the subtitle for the position minus both delays. Image subtitles show only for type
     * 1; text is rendered from HTML under a leading line break, and empty when the lookup returns
     * null.
     */
    private void procTitle(long currTime) {

        // A positive delay looks up an earlier subtitle, so subtitles appear later. For example,
        // time 10000 with delay 500 reads the entry at 9500. The adjust dialog's delay and the
        // calibration buttons' (kept per file) add up.
        long subtitleTime = (currTime - subtitleDelay - subtitleLoadDely);
        if (mSubtitle != null) {

            // type 1 carries image subtitles
            if (mSubtitle.subtitleType == 1) {
                Bitmap bitmap = mSubtitle
                        .getImageSubtitle((int) subtitleTime);
                subtitleCalibratLayout.setVisibility(View.VISIBLE);
                if (bitmap != null) {
                    imageSubtitle.setImageBitmap(bitmap);
                } else {
                    imageSubtitle.setImageBitmap(null);
                }

            }
            String text = mSubtitle.getTextSubtitle((int) subtitleTime);
            if (lastSubtitleText != text) {
                subtitleCalibratLayout.setVisibility(View.VISIBLE);
                lastSubtitleText = text;
                if (text != null)
                    tvSubtitle.setText("\n" + Html.fromHtml(lastSubtitleText));
                else
                    tvSubtitle.setText("");
            }

        }
    }

    /**
     * Seeks in ms; negative targets are ignored. A target at duration - 1 or later, or at the AB
     * loop end, counts as finishing: with looping off, the last or only item stops, otherwise the
     * next one plays. With an AB loop of 10..20 s, a seek to 19999 ms goes back to 10000.
     */
    public void playerSeek(long progress) {
        if (progress >= 0) {
            try {
                if (mSysMp.getDuration() > 0
                        && (progress >= mSysMp.getDuration() - 1
                        || (isValidteLoopPart() && progress >= recyle_partly_end_time * 1000 - 1))) {
                    if (play_recyle_mode == loop_mode_off) {

                        if (playList == null || playList.size() == 1
                                || (playingIndex == playList.size() - 1)) {
                            stopPlay();
                        } else
                            playNextOrPrev(true);
                    } else {
                        playNextOrPrev(true);
                    }

                } else {
                    if (mSysMp != null) {
                        mSysMp.seekTo((int) progress);
                        if (mDanmakuView != null) {
                            mDanmakuView.seekTo(progress);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lays out the controller panel, seek bar and cut button from measured heights plus the
     * navigation bar size from Global, so they sit above the bar. The seek bar's bottom margin is
     * the panel height minus half its own height plus 3 dp.
     */
    void setBottomLayout() {
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvDtime.setGravity(Gravity.RIGHT);
        mParams.gravity = Gravity.RIGHT;
        tvDtime.setLayoutParams(mParams);

        FrameLayout.LayoutParams mLayoutParams1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mPlayContollerPanel.measure(widthSpec, heightSpec);
        seek_layout.measure(widthSpec, heightSpec);

        int ns = mPlayContollerPanel.getMeasuredHeight()
                - seek_layout.getMeasuredHeight() / 2
                + Global.dip2px(this, 3);
        int heightSpace = ns;

        FrameLayout.LayoutParams params_topLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int navMenuDimen = Global
                .getScreentHeightChanged(this);
        params_topLayout.bottomMargin = navMenuDimen;
        params_topLayout.rightMargin = Global
                .getScreentWidthChanged(this);
        params_topLayout.gravity = Gravity.BOTTOM;
        mPlayContollerPanel.setLayoutParams(params_topLayout);

        mLayoutParams1.bottomMargin = heightSpace + navMenuDimen;
        mLayoutParams1.rightMargin = Global
                .getScreentWidthChanged(this);
        mLayoutParams1.gravity = Gravity.BOTTOM;
        seek_layout.setLayoutParams(mLayoutParams1);

        FrameLayout.LayoutParams mLayoutParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int ns2 = mPlayContollerPanel.getMeasuredHeight()
                + navMenuDimen
                + seek_layout.getMeasuredHeight() / 2 +
                Global.dip2px(this, 3);

        int rightM = Global
                .getScreentWidthChanged(this)
                + Global.dip2px(this, 45);
        int bottomM = ns2 + Global.dip2px(this, 10);

        mLayoutParams2.rightMargin = rightM;
        mLayoutParams2.bottomMargin = bottomM;
        mLayoutParams2.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        player_video_cut_btn.setLayoutParams(mLayoutParams2);

    }

    /**
     * Puts the top message panel and the playlist below the status bar; after the first toggle
     * they also keep clear of the navigation bar on the right.
     */
    void setTopLayout() {

        FrameLayout.LayoutParams params_topLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int navMenuDimen = Global
                .getStatusBarHeight(this);
        params_topLayout.topMargin = navMenuDimen;
        if (!isFirst)
            params_topLayout.rightMargin = Global
                    .getScreentWidthChanged(this);
        mTopMessagePanel.setLayoutParams(params_topLayout);

        FrameLayout.LayoutParams params_playerListLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params_playerListLayout.topMargin = Global
                .getStatusBarHeight(this);
        if (!isFirst)
            params_playerListLayout.rightMargin = Global
                    .getScreentWidthChanged(this);
        player_playlist_layout.setLayoutParams(params_playerListLayout);
    }

	/**
	 * Toggles the controls. Showing sets everything visible at once. Hiding closes the popups and
	 * slides the panels out over 500 ms, and mAnmHideListener makes them GONE at the end.
	 */
	void switchPlayContollerPanel() {
		isFirst = false;
		if (isCut) {
			isCutFirst = false;
		}
		mShownPlayContollerPanel = !mShownPlayContollerPanel;
		// The XOR is true when bar visibility and panel state differ, such as a panel just hidden
		// while the bars are still visible; the bars then follow, unless the home key was pressed.
		if (isVisible ^ mShownPlayContollerPanel && !isHomeKeyPressed) {
			switchSoftKeyBarVisiblity();
		}
		if (mShownPlayContollerPanel) {
			mPlayContollerPanel.setVisibility(View.VISIBLE);
			seek_layout.setVisibility(View.VISIBLE);
			bottomBarTime = 0;
			if (Setting.bShowBettoryMsg)
				mTopMessagePanel.setVisibility(View.VISIBLE);
			else
				mTopMessagePanel.setVisibility(View.GONE);

			// Streaming shows the download layout, a local file the cut button.
			if (isStreaming) {
				player_video_cut_btn.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
			} else {
				player_video_cut_btn.setVisibility(View.VISIBLE);
			}

		} else {

			TranslateAnimation anim1 = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					-1);
			anim1.setDuration(PANEL_ANM_TIME);
			anim1.setAnimationListener(mAnmHideListener);

			// anim2 slides the bottom panel and seek bar down by their own height; the download
			// layout slides left and the cut button right.
			Animation anim2 = new TranslateAnimation(Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1);
			anim2.setDuration(PANEL_ANM_TIME);
			anim2.setAnimationListener(mAnmHideListener);

			TranslateAnimation animationLeft = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1, Animation.ABSOLUTE,
					0.0f, Animation.ABSOLUTE, 0.0f);

			animationLeft.setDuration(PANEL_ANM_TIME);
			animationLeft.setAnimationListener(mAnmHideListener);

			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.ABSOLUTE,
					0.0f, Animation.ABSOLUTE, 0.0f);

			animation.setDuration(PANEL_ANM_TIME);
			animation.setAnimationListener(mAnmHideListener);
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
			downloadLayout.startAnimation(animationLeft);
			player_video_cut_btn.startAnimation(animation);
			mPlayContollerPanel.startAnimation(anim2);
			seek_layout.startAnimation(anim2);
			if (llVolumeAndLight.getVisibility() == View.VISIBLE) {
				llVolumeAndLight.setVisibility(View.GONE);
			}

		}

	}

    /**
     * Flips isVisible and applies the matching flags. Hiding uses low profile on API 11 to 13, and
     * full screen, hidden navigation and low profile from API 14. Showing keeps only the layout
     * flags.
     */
    void switchSoftKeyBarVisiblity() {

        if (isVisible) {
            isVisible = false;
            if (mSdkVersion >= 11 && mSdkVersion < 14) {
                controlSystemBar(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (mSdkVersion >= 14) {
                controlSystemBar(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {
            isVisible = true;
            if (mSdkVersion >= 11 && mSdkVersion < 14) {
                controlSystemBar(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (mSdkVersion >= 14) {
                controlSystemBar(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }
    }

	/**
	 * Runs once prepareAsync from surfaceCreated finishes. A zero video dimension is treated as a
	 * decode error, except for a music file, which has no picture. Any exception thrown here is
	 * swallowed.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			if (MediaLibrary.checkIsMusic(fileName) || mSysMp.getVideoHeight() != 0 && mSysMp.getVideoWidth() != 0) {

				// Music shows the album art, or a default image when the file has none, over the
				// whole video area.
				if (MediaLibrary.checkIsMusic(fileName)) {
					Bitmap bmp = Global.createAlbumArt(fileName);

					musicLogo.setVisibility(View.VISIBLE);
					musicLogo.setBackgroundResource(0);

					musicLogo.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT));
					if (bmp != null) {
						musicLogo.setImageBitmap(bmp);
						musicLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
					} else {
						musicLogo.setImageResource(R.drawable.player_music_bg);
					}
				} else {
					musicLogo.setVisibility(View.GONE);
				}

				// A saved start time is sought before starting; a position at the end makes
				// playerSeek move on instead.
				if (mStartTime > 0) {
					playerSeek(mStartTime);
					if (!mSysMp.isPlaying()) {
						playerState = PLAY_STATE_PLAY;
						mSysMp.start();
					}
				} else {
					playerState = PLAY_STATE_PLAY;
					mSysMp.start();

				}
				btnPlay.setImageResource(R.drawable.video_player_control_pause_h);

				enableScreenOnSetting();

				// For an item with subtitles and no selection yet, one is chosen from the device's
				// language and country.
				if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
					currentItem.checkOutSubtitle();
				}

				if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
					switch_subtitle.setVisibility(View.VISIBLE);
				} else {
					switch_subtitle.setVisibility(View.GONE);
				}

				if (currentItem != null) {
					if (currentItem.subtitleList != null
							&& currentItem.subtitleList.size() > 0
							&& !currentItem.checkSubtitleHasSelect()) {
						currentItem.initSubtitleSelect(
								Locale.getDefault().getLanguage(),
								Locale.getDefault().getCountry());
					}
					exchangeSubtitle();
				}

				// After a call or the subtitle picker, a player that was paused before is paused
				// again: playerState is set to PLAY so the toggle pauses.
				if (isRingCame || isGotSubtitle) {
					isRingCame = false;
					if (lastState == PLAY_STATE_PAUSE) {
						playerState = PLAY_STATE_PLAY;
						switchPlayState();
					}
				} else {

					// Otherwise lastState is restored. Coming back from the floating window, the
					// full controls are used; in the floating window, its own play and pause are
					// used and the position is reapplied.
					if (lastState == PLAY_STATE_PAUSE) {
						if (isFromSmallToNormal) {
							playerState = PLAY_STATE_PLAY;
							switchPlayState();
						} else {
							pauseSmallVideo();
							long currentTimt = mgetCurrentPosition();
							long durationTime = mgetDuration();
							if (smallSeek != null && durationTime != 0) {
								int progress = (int) ((100 * currentTimt) / durationTime);
								smallSeek.setProgress(progress);
							}
						}

						btnPlay.setImageResource(R.drawable.video_player_control_play_h);
						playerSeek(mStartTime);
					} else if (lastState == PLAY_STATE_PLAY) {
						if (isFromSmallToNormal) {
							playerState = PLAY_STATE_PAUSE;
							switchPlayState();
						} else {
							startSmallVideo();
						}

					}
				}

				if (mLogData == null) {
					mLogData = new LogData();
					mLogData.setMoviePath(fileName);
					mLogData.setMovieName(filename);
					mLogData.setOperationTime(Global.getCurrentTime());
					mLogData.setStartTime(MainActivity.formatTime(mStartTime));
					if (currentItem != null) {
						mLogData.setSize(MainActivity
								.formatFileSize(currentItem.fileSize));
						mLogData.setDuration(MainActivity
								.formatTime(currentItem.videoFullTime));
					} else {
						File file = new File(fileName);
						if (file.exists()) {
							mLogData.setSize(MainActivity.formatFileSize(file
									.length()));
						} else {
							mLogData.setSize("0MB");
						}
						mLogData.setDuration("0");
					}

				}

				// The barrage view is built on the first prepare and only resumed on later ones.
				if (mDanmakuView == null) {
					initDanmuKu();
				} else {
					danmakuResume();
				}

				if (mTimer != null) {
					mTimer.cancel();
				}
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						TimerMethod();
					}
				}, 500, 1000);
				player_seek_image.setImageOf(fileName, mgetDuration());
			} else {
				decodeError();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * After 8 seconds, asks the handler to act on the controller panel if it is still
	 * shown. A new thread starts on every onStart.
	 */
	public class HideControllPanelThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(8000);
				if (mShownPlayContollerPanel) {
					Message msg = new Message();
					msg.what = MSG_ID_HIDE_CONTROLLPANEL_AUTO;
					handler.sendMessage(msg);
				}
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

		}
	}

	/**
	 * Launches the player with request code 9515, passing the start time, path, playlist and
	 * index; a PlayListActivity caller also sets EXT_PLAY_LIST. c must be an Activity. filename is
	 * set here because the activity does not exist yet.
	 */
	public static void startPlayer(Context c, long beginTime, String filePath, int index,
			ArrayList<MediaLibrary.MediaItem> list) {
		filename = filePath.substring(filePath.lastIndexOf("/") + 1);
		Intent i = new Intent(c, SystemPlayer.class);
		i.putExtra("EXT_START_TIME", beginTime);
		i.putExtra("EXT_FILE_PATH", filePath);
		i.putExtra("EXT_LOCAL_PLAY_LIST", list);
		i.putExtra("EXT_LOCAL_PLAY_INDEX", index);
		if (c.getClass() == PlayListActivity.class) {
			i.putExtra("EXT_PLAY_LIST", true);
		}
		mContext = c;
		((Activity) c).startActivityForResult(i, 9515);
	}

	@Override
	protected void onStart() {
		super.onStart();
		new HideControllPanelThread().start();

		Log.e("CMPlayer", "onStart()");
	}

	/**
	 * Maps remote and media keys. Left and right seek when the controls are hidden; enter, centre
	 * and space toggle play; back leaves cut mode, closes the side panel or stops. Next finishes
	 * with a "next" result, fast forward and rewind seek, and previous does nothing. Every key
	 * returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (!mShownPlayContollerPanel) {
				seekOnClickListener.onClick(btnSeekBack);
			} else {
				bottomBarTime = 0;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (!mShownPlayContollerPanel) {
				seekOnClickListener.onClick(btnSeek);
			} else {
				bottomBarTime = 0;
			}
		} else if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			try {
				if (mShownPlayContollerPanel == false) {
					switchPlayState();
				}
			} catch (Exception e) {

			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isCut) {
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
			} else {
				// Back first closes an open side panel, restoring the hidden bars; only a second
				// back stops playback.
				if (llSlide.getVisibility() == View.VISIBLE) {
					llSlide.setVisibility(View.GONE);
					if (mSdkVersion >= 11
							&& getWindow().getDecorView()
									.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE
							&& !isHomeKeyPressed) {
						isVisible = true;
						switchSoftKeyBarVisiblity();
					}
				} else {
					stopPlay();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
				|| keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
			// currentIndex is advanced before the bounds check, and taken back past the end. A
			// playlist start always finishes with a "next" result.
			if (Global.teleplayList.size() > 1 || fromPlaylist) {
				Global.currentIndex++;

				if (Global.currentIndex >= Global.teleplayList.size()
						&& !fromPlaylist) {
					Global.currentIndex--;
					showToast(getResources().getString(R.string.no_next));
				} else {
					setPlayerResult(true);
					needMiniVideoWindow = false;
					finish();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
				|| keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
			// previous is not handled
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			seekOnClickListener.onClick(btnSeek);
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
			seekOnClickListener.onClick(btnSeekBack);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (mShownPlayContollerPanel) {
				bottomBarTime = 0;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (mShownPlayContollerPanel) {
				bottomBarTime = 0;
			} else {
				// with the controls hidden, down shows the side panel; the tick hides it again
				llSlide.setVisibility(View.VISIBLE);
				rightToolsBarTime = 0;
			}
		}

		return false;
	}

	/**
	 * Saves the position unless decoding failed, logs the session end, and sets RESULT_OK with the
	 * next flag, path, position and duration. The same intent is returned so callers can also
	 * broadcast it as PLAY_NEXT_ACTION.
	 */
	Intent setPlayerResult(boolean next) {
		hasNext = next;
		Intent i = new Intent();

		long currentTime = mgetCurrentPosition();
		long durationTime = mgetDuration();
		if (!decodeError) {
			savePlayTime(fileName, currentTime, durationTime);
		}
		i.putExtra("next", next);
		i.putExtra("video_path", fileName);
		long start_time = currentTime;
		if (mLogData != null && MainActivity.mOperationLog != null) {
			mLogData.setEndTime(MainActivity.formatTime(start_time));
			MainActivity.mOperationLog.addLog(mLogData);
		}
		i.putExtra("EXT_START_TIME", start_time);
		i.putExtra("EXT_TOTAL_TIME", durationTime);
		setResult(RESULT_OK, i);
		return i;
	}

	/**
	 * Resumes playback paused by onPause, locks again if onStop unlocked, and resumes the barrage.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e("SystemPlayer", "onResume()");
		if (lastState == PLAY_STATE_PLAY
				&& playerState == PLAY_STATE_PAUSE && mSysMp != null) {
			switchPlayState();
		}

		if (mLastLockScreen) {
			mLastLockScreen = false;
			lockPanel();
		}

		danmakuResume();

	}

	/**
	 * Coming back after the home key with floating options "1" or "4", the window is closed, the
	 * player released and the surface returned to the main layout, which reopens playback at
	 * mStartTime with isFromSmallToNormal set. Option "2" finishes. Otherwise, after the picker, a
	 * call or a released player, the surface is re-added so it is created again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		isStopped = false;
		
		if (needMiniVideoWindow && isHomeKeyPressed) {
			isHomeKeyPressed = false;
			if (!Global.operation_of_home_key.equals("1")
					&& !Global.operation_of_home_key.equals("4")) {
				if (Global.operation_of_home_key.equals("2")) {
					finish();
				} else if (Global.operation_of_home_key.equals("3")) {
					// nothing to do for option 3
				}
			} else {
				isFromSmallToNormal = true;
				lastState = playerState;
				if (mSysMp != null && mSysMp.isPlaying()) {
					mStartTime = mSysMp.getCurrentPosition();
				}
				if (mWindowManager != null) {
					stopSmallVideo();
				}

				try {
					if (mSysMp != null) {
						mSysMp.stop();
						mSysMp.release();
					}
				} catch (Exception e) {
				}
				stopDecodeAudio();
				if (mSysSufView != null) {
					int width = 0;
					int height = 0;
					if (videoWidth != 0 && videoHeight != 0) {
						width = videoWidth;
						height = videoHeight;
					} else {
						width = minWidth;
						// With no known video size the surface gets a 16:9 box at minWidth; a
						// minWidth of 320 gives 320x180.
						height = width * 9 / 16;
					}

					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							width, height, Gravity.CENTER);
					mSysSufView.setLayoutParams(lp);
				}

			}
		} else {

			if (isGotSubtitle || isRingCame || mSysMp == null) {
				isGotSubtitle = false;
				needMiniVideoWindow = true;
				if (mSysSufView.getParent() != null) {
					if (smallVideoViewLayout != null) {
						smallVideoViewLayout.removeView(mSysSufView);
					}
					videoLayout.removeView(mSysSufView);
				}
				videoLayout.addView(mSysSufView, 0);
				surfaceHolder = mSysSufView.getHolder();
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				surfaceHolder.addCallback(this);
				if (mSysSufView != null) {
					int width = 0;
					int height = 0;

					if (videoWidth != 0 && videoHeight != 0) {
						width = videoWidth;
						height = videoHeight;
					} else {
						width = minWidth;
						height = width * 9 / 16;
					}
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							width, height, Gravity.CENTER);
					mSysSufView.setLayoutParams(lp);
				}
			}

		}

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Saves and clears the lock. After the home key, options "1" and "4" move the video into the
	 * floating window and option "2" broadcasts the result and finishes. Without the home key, the
	 * player is released unless playWhileScreenOff. When the window is not wanted, only the picker
	 * or a call releases it. Exceptions are swallowed so super.onStop still runs.
	 */
	@Override
	protected void onStop() {
		isStopped = true;
		try {
			mLastLockScreen = mLockScreen;
			if (mLockScreen) {
				unlockPanel();
			}
			if (needMiniVideoWindow) {
				if (isHomeKeyPressed) {
					isFromSmallToNormal = false;
					try {
						if (mSysMp.isPlaying()) {
							mStartTime = mSysMp.getCurrentPosition();
						}
					} catch (Exception e) {
						mStartTime = 0;
					}

					if (needResumeToStart) {
						needResumeToStart = false;
					} else {
						if (Global.operation_of_home_key.equals("1")
								|| Global.operation_of_home_key.equals("4")) {
							// move playback into the floating mini window
							initSmallViewLayout();
							int width = minWidth;
							int height = minHeight;
							if (videoWidth != 0 && videoHeight != 0) {
								// The window follows the video aspect at minWidth unless an
								// earlier window size was kept; a minWidth of 320 with 1280x720
								// video gives 320x180.
								height = (videoHeight * width / videoWidth);
							} else {
								height = width * 9 / 16;
							}
							if (Global.lastMiniVideoWidth == 0) {
								wmParams.width = width;
							} else {
								wmParams.width = Global.lastMiniVideoWidth;
							}
							if (Global.lastMiniVideoHeight == 0) {
								wmParams.height = height;
							} else {
								wmParams.height = Global.lastMiniVideoHeight;
							}
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
									width, height, Gravity.CENTER);
							videoLayout.removeView(mSysSufView);
							// The old player is released here; adding the new surface to the
							// floating window triggers surfaceCreated, which opens a new player at
							// mStartTime.
							mSysMp.stop();
							mSysMp.release();
							if (decodeAudioBySoft) {
								stopDecodeAudio();
							}
							mSysSufView = new SurfaceView(SystemPlayer.this);
							surfaceHolder = mSysSufView.getHolder();
							surfaceHolder
									.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
							surfaceHolder.addCallback(this);
							smallVideoViewLayout.addView(mSysSufView, 0);
							mSysSufView.setLayoutParams(lp);
							mWindowManager.addView(smallVideoView, wmParams);
							showingVideoWindow = true;
						} else if (Global.operation_of_home_key.equals("2")) {
							Intent intent = setPlayerResult(false);
							intent.setAction("PLAY_NEXT_ACTION");
							intent.putExtra("result", RESULT_OK);
							intent.putExtra("requestCode", 9515);
							sendBroadcast(intent);
							if (mSubtitle != null) {
								mSubtitle.closeAllSubtitle();
								mSubtitle = null;
							}
							finish();
						} else if (Global.operation_of_home_key.equals("3")) {
							// nothing to do for option 3
						}
					}

				} else {
					if (!Global.playWhileScreenOff) {
						stopPlayer();
					}
				}
			} else {
				if ((isGotSubtitle || isRingCame)) {
					if (isGotSubtitle || isRingCame) {
						stopPlayer();
					}
				}

			}
		} catch (Exception e) {

		}
		super.onStop();
	}

	/**
	 * Keeps the position in mStartTime for the next prepare and releases the player; the next
	 * surfaceCreated makes a new one.
	 */
	void stopPlayer() {
		try {
			mStartTime = mSysMp.getCurrentPosition();
		} catch (Exception e) {
			mStartTime = 0;
		}
		mSysMp.stop();
		mSysMp.release();
		mSysMp = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			if (mSysMp != null && mSysMp.isPlaying()) {
				return;
			}
		} catch (Exception e) {
		}

		try {
			decodeError = false;

			mSysMp = new MediaPlayer();
			mSysMp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer player) {
					// After a seek, running native audio jumps to the new position; if soft
					// decoding was chosen but is not running, it starts now.
					if (decode_audio_state == decode_audio_state_play) {
						seekAudio(player.getCurrentPosition());
					} else {
						if (currentItem != null && currentItem.decodeAudioBySoft) {
							new AudioDecoderThread(currentItem.soundTrackSelectedIndex)
									.start();
						}
					}
				}
			});
			mSysMp.setScreenOnWhilePlaying(true);
			mSysMp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mSysMp.setDisplay(surfaceHolder);
			mSysMp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (!isBackKeyPressed) {
						decodeError();
					}
					// Returning true tells the player the error is handled, so the completion
					// listener is not called as well.
					return true;
				}
			});
			mSysMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.e("System", "Has finished()");

					if (showingVideoWindow) {
						if (mWindowManager != null && smallVideoView != null) {
							try {
								mWindowManager.removeView(smallVideoView);
							} catch (Exception e) {
							}
						}
					}

					needMiniVideoWindow = false;
					if (!decodeError) {
						playNextOrPrev(true);
					}
				}
			});
			mSysMp.setOnPreparedListener(this);
			mSysMp.setOnVideoSizeChangedListener(this);
			if (mCurrentPath.startsWith("content://")) {
				mSysMp.setDataSource(this, Uri.parse(mCurrentPath));
			} else {
				mSysMp.setDataSource(mCurrentPath);
			}
			mSysMp.prepareAsync();
		} catch (Exception e) {
			decodeError = true;
			needMiniVideoWindow = false;
			finish();
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.e("tag", String.format("surfaceChanged width = %d,height=%d", width,
				height));
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Applies the size (height first), centred, and keeps it as the last size; nothing changes
	 * until the video size is known.
	 */
	void setSurfaceVideoSize(int height, int width) {
		if (videoWidth < 1 || videoHeight < 1) {
			return;
		}

		float realRatio = (float) videoWidth / videoHeight;
		Global.getRealSize(SystemPlayer.this);
		int realScreenHeight = Global.realScreenHeight;
		int realScreenWidth = Global.realScreenWidth;

		lastVideoWidth = width;
		lastVideoHeight = height;

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
				height, Gravity.CENTER);
		mSysSufView.setLayoutParams(lp);
	}

	/**
	 * Records the video size, fixes the surface buffer to it and applies the display mode;
	 * full_screen_play forces full-screen mode. In the floating window, the window is refitted and
	 * moved back to Global.lastX and lastY.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.e("SystemPlayer", "onVideoSizeChanged()-->width=" + width
				+ ";height=" + height);
		videoHeight = height;
		videoWidth = width;
		surfaceHolder.setFixedSize(videoWidth, videoHeight);
		if (mSysSufView != null) {
			setSurfaceVideoSize(videoHeight, videoWidth);
		}
		if (MainActivity.full_screen_play) {
			displayMode = PLAY_DISPLAY_MODE_FULL_SCREEN;
			changeScale();
		} else {
			changeScale();
		}
		if (needMiniVideoWindow && smallVideoView != null
				&& mSysSufView != null && smallVideoViewLayout != null) {
			rescaleVideoView(1);
			updateViewPosition(Global.lastX, Global.lastY);
		}
	}

	/**
	 * Remembers the state and pauses unless playWhileScreenOff. When finishing, the popups close
	 * and the result is broadcast as PLAY_NEXT_ACTION, with decode-failure extras when decoding
	 * failed; then the subtitles close and release runs. The barrage always pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		lastState = playerState;
		if (!Global.playWhileScreenOff) {
			try {
				if (playerState == PLAY_STATE_PLAY) {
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
		// A lock overlay still shown is the application's window: it goes with the player.
		if (lockLayout != null && lockLayout.getParent() != null) {
			windowManager.removeView(lockLayout);
		}
	}

	/**
	 * Runs once, only while this instance is registered in Global. It saves the last type, the
	 * ratio and this file's volume, brightness and subtitle delay, unregisters the receivers and
	 * listeners, and stops the player, wake lock, timer and native audio.
	 */
	void release() {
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
			mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_NONE);
			try {
				mOrientationEventListener.disable();
			} catch (Exception e) {

			}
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
			if (decode_audio_state != decode_audio_state_null && decode_audio_state != decode_audio_state_stoped) {
				stopDecodeAudio();
			}
		}
	}

	/**
	 * Toggles between play and pause and keeps the screen-on flag, barrage, native audio and both
	 * play buttons in step; pausing stores the position in mStartTime. An exception leaves
	 * playerState as it was if it happens before the state is set.
	 */
	void switchPlayState() {
		bottomBarTime = 0;
		try {
			if (playerState != PLAY_STATE_PLAY) {
				enableScreenOnSetting();
				mSysMp.start();
				danmakuResume();
				if (decode_audio_state == decode_audio_state_pause) {
					startDecodeAudio();
				}
				playerState = PLAY_STATE_PLAY;
				btnPlay.setImageResource(R.drawable.video_player_control_pause_h);
				cut_play.setImageResource(R.drawable.play_cut_pause);
			} else {
				releaseScreenOnSetting();
				mStartTime = mSysMp.getCurrentPosition();
				mSysMp.pause();
				danmakuPause();
				if (decode_audio_state == decode_audio_state_play) {
					pauseDecodeAudio();
				}
				playerState = PLAY_STATE_PAUSE;
				btnPlay.setImageResource(R.drawable.video_player_control_play_h);
				cut_play.setImageResource(R.drawable.play_cut_play);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Keeps the screen on with the window flag, plus a bright wake lock taken once so the screen
	 * also stays on while only the floating window plays.
	 */
	void enableScreenOnSetting() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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

	/**
	 * One gesture seek step. It moves currentTime by 5, 3 or 1 s depending on the change-interval
	 * setting, backwards for a leftward drag, clamps to the item, seeks and shows the target. At
	 * 60000 of 120000 ms with the middle setting, a rightward step goes to 63000 ms, shown as 52%.
	 */
	protected synchronized void changeTime(int distanceX, int startY, int w,
			int h) {
		isPlayerSeekBarTracking = true;
		if (mTimer != null) {
			tvFileName.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.VISIBLE);
			seekingPanelTime = 5;
			int destTime = currentTime;
			int durationTime = mgetDuration();
			if (durationTime > 0) {
				if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_HIGH) {
					seekIngTime = 5;
				} else if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_MODEL) {
					seekIngTime = 3;
				} else if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_LOW) {
					seekIngTime = 1;
				}
				if (distanceX < 0) {
					seekIngTime = seekIngTime * (-1);
				}
				destTime += seekIngTime * 1000;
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

	/**
	 * disy is the upward drag in pixels, divided by Setting.volumeChangeInterval to give volume
	 * steps; with an interval of 20, a 60 px drag adds 3.
	 */
	private void changeVolume(float disy) {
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
		if (flVoice.getVisibility() == View.GONE) {
			flVoice.setVisibility(View.VISIBLE);
			currenVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (decodeAudioBySoft) {
				currenVolume *= nativeGetVolumeMultiplier();
			}
		}
		currenVolume = currenVolume + disy
				/ Setting.volumeChangeInterval;
		changeVolumeView();
	}
	/**
	 * Clamps currenVolume to 0..maximum, or to twice the maximum with soft decoding, where the
	 * part above the maximum becomes a native multiplier. 22 with a maximum of 15 sets about 1.47
	 * and the label reads 146%.
	 */
	private void changeVolumeView() {
		volumeShowTime = 3;
		iviewLight.getDrawable().getIntrinsicHeight();
		iviewLight.getDrawable().getIntrinsicWidth();
		// with soft audio decoding the volume may be boosted up to twice the stream maximum
		if (currenVolume > volume) {
			if (!decodeAudioBySoft) {
				currenVolume = volume;
			} else {
				if (currenVolume > volume * 2) {
					currenVolume = volume * 2;
				}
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

	/**
	 * Adds disy / lightChangeInterval to the window brightness and clamps it to 0.03..1; 0.5 plus
	 * a 100 px drag at an interval of 500 gives 0.7.
	 */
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

	void startScreenShot() {
		// Playback is paused first so the captured position does not move. The task is given the
		// position in seconds. lastState keeps the state for the dialog's dismiss to resume.
		lastState = playerState;
		if (playerState == PLAY_STATE_PLAY) {
			switchPlayState();
		}
		showScreenShotLoading();
		mScreenShotLib = new ScreenShotLib(this, fileName,
				mgetCurrentPosition(), videoWidth,
				videoHeight, ScreenShotLib.type_of_screen_shot, 0);
		mScreenShotLib.setScreenShotListener(mScreenShotListener);
		mScreenShotLib.execute(new Integer[]{Integer.valueOf(mgetCurrentPosition() / 1000)});
	}

	/**
	 * Loading dialog shown while the screenshot task runs; the screenshot listener dismisses it.
	 */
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
		if (!isFinishing()) {
			mScreenShotDialogLib = new ScreenShotDialogLib(this, bitmap, data,filename);
			mScreenShotDialogLib.setScreenShotDialogListener(mScreenShotDialogListener);
			mScreenShotDialogLib.showDialog();
		}
	}

	/**
	 * Shows the lock panel below the status bar with the progress tips; from now on, keys and
	 * touches on the panel only show the tips.
	 */
	private void lockPanel() {
		mLockScreen = true;
		progressOnLock(true);
		flLockPanel.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
		if (!mShownPlayContollerPanel) {
			switchPlayContollerPanel();
		}
	}

	protected void switchLockView() {
		// lockLayout is reused. Each call adds a new unlock image to it and adds it to the window
		// manager again; the unlock image's click takes both away. TYPE_SYSTEM_ALERT needs the
		// overlay permission.
		if (windowManager == null) {
			windowManager = (WindowManager) getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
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
				if(Global.screen_ratation){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
				if (Global.screenTips) {
					showToast(getResources().getString(R.string.unlock_screen));
				}
				unlockPanel();
				lockLayout.removeView(v);
				windowManager.removeView(lockLayout);
			}
		});
		// full-screen overlay window that does not take focus
		WindowManager.LayoutParams vmParams = new WindowManager.LayoutParams();
		vmParams.gravity = Gravity.LEFT;
		vmParams.dimAmount = 0.0f;
		vmParams.format = PixelFormat.RGBA_8888;
		// The overlay keeps the current brightness for the screen and buttons.
		vmParams.screenBrightness = currentLight;
		vmParams.buttonBrightness = currentLight;
		vmParams.flags = 1032;
		vmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		vmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		vmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lockLayout.setFocusable(false);
		windowManager.addView(lockLayout, vmParams);
	}

	/**
	 * Shows the tips for 3 ticks; procPanelHide hides them afterwards.
	 */
	private void showLockTips() {
		mLockTipsHideTime = 3;
		flLockPanel.getChildCount();
		progressOnLock(true);
	}

	private void hideLockTips() {
		flLockPanel.getChildCount();
		progressOnLock(false);
	}

	/**
	 * Inflates the floating window, wires its buttons and touch handling, and scales the album art
	 * to fit. The window is placed top-left at (0, 50) as TYPE_SYSTEM_ERROR, which needs the
	 * system alert window permission.
	 */
	void initSmallViewLayout() {
		mWindowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		smallVideoView = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.layout_small_videoview, null);
		smallLogo = new ImageView(this);
		smallLogo.setBackgroundResource(R.drawable.mobo_small);

		smallLogo.setOnClickListener(small_click_listener);
		smallLogo.setVisibility(View.GONE);

		small_enterance = (ImageButton) smallVideoView
				.findViewById(R.id.mobo_open);
		small_decrease = (ImageButton) smallVideoView
				.findViewById(R.id.smaller);
		small_increase = (ImageButton) smallVideoView
				.findViewById(R.id.bigger);
		small_close = (ImageButton) smallVideoView
				.findViewById(R.id.close);
		small_logo = (ImageButton) smallVideoView
				.findViewById(R.id.mobo_logo);
		smallVideoViewLayout = (FrameLayout) smallVideoView
				.findViewById(R.id.small_video_view_layout);
		toolsBar = (LinearLayout) smallVideoView
				.findViewById(R.id.top_bar);

		small_video_window_contraller = (ImageView) smallVideoView
				.findViewById(R.id.small_video_view_contraller);
		smallVideoMusic = (ImageView) smallVideoView
				.findViewById(R.id.small_video_view_music);

		smallPlay = (ImageView) smallVideoView
				.findViewById(R.id.bottom_play);

		smallSeek = (SeekBar)	smallVideoView.findViewById(R.id.seek_progress);
		bottomBar = (LinearLayout) smallVideoView
				.findViewById(R.id.bottom_bar);

		smallSeek.setMax(100);
		smallSeek.setOnSeekBarChangeListener(smallSeekBarChangeListener);

		small_video_window_contraller.setOnClickListener(small_click_listener);
		small_video_window_contraller.setVisibility(View.GONE);

		// Fit the album art into a 16:9 box no larger than the mini window
		int width = 0, height = 0, bitmapWidth = 240, bitmapHeight = 135 - topBarHeight;
		Bitmap tempBitmap = Global.createAlbumArt(fileName);
		if (tempBitmap == null) {
			tempBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.player_music_bg);
		}
		width = tempBitmap.getWidth();
		height = tempBitmap.getHeight();
		// With minWidth 320, minHeight is 180. Art wider than 320 becomes 320x180, and art 200
		// wide but 300 tall also becomes 320x180.
		if (width != 0 && height != 0) {
			minHeight = minWidth * 9 / 16;
			if (width > minWidth) {
				bitmapWidth = minWidth;
				bitmapHeight = bitmapWidth * 9 / 16;
				if (bitmapHeight > minHeight) {
					bitmapHeight = minHeight;
					bitmapWidth = bitmapHeight * 16 / 9;
				}
			} else if (height > minHeight) {
				bitmapHeight = minHeight;
				bitmapWidth = bitmapHeight * 16 / 9;
			}
		}
		// minHeight is reset so that rescaleVideoView derives it from the video instead.
		minHeight = 0;

		musicBitmap = Bitmap.createScaledBitmap(tempBitmap, bitmapWidth,
				bitmapHeight, false);
		if (MediaLibrary.checkIsMusic(fileName)) {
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

		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.format = PixelFormat.RGBA_8888;

		wmParams.x = 0;
		wmParams.y = 50;
	}

	/**
	 * Resizes the floating window by scale from the surface's current size, keeping the aspect;
	 * growing stays within the screen, and shrinking stops at minWidth by minHeight. Music and an
	 * unsized surface get a 16:9 box at minWidth, and home option "4" sets 0. The result is
	 * remembered in Global.
	 */
	void rescaleVideoView(float scale) {
		int videoWidth = 0, videoHeight = 0;
		try {
			if (mSysSufView != null) {
				videoWidth = mSysSufView.getWidth();
				videoHeight = mSysSufView.getHeight();
				if(Global.operation_of_home_key.equals("4")){
					miniVideoHeight = miniVideoWidth = 0;
				}else if (MediaLibrary.checkIsMusic(fileName)
						|| videoWidth == 0 || videoHeight == 0) {
					miniVideoWidth = minWidth;
					miniVideoHeight = miniVideoWidth * 9 / 16;
				} else {
					// The first call derives minHeight from minWidth and the aspect (a 1280x720
					// surface with minWidth 320 gives 180), and starts from the window's current
					// width if one is set.
					if (minHeight == 0) {
						minHeight = (int) ((float) videoHeight * minWidth / videoWidth);
						videoScale = (float) videoWidth / videoHeight;
						if (wmParams.width != 0) {
							miniVideoWidth = wmParams.width;
							miniVideoHeight = (int) (miniVideoWidth / videoScale);
						} else {
							miniVideoWidth = minWidth;
							miniVideoHeight = minHeight;
						}
					}

					miniVideoWidth = (int) (miniVideoWidth * scale);
					miniVideoHeight = (int) (miniVideoHeight * scale);
					if (scale >= 1.0f) {
						// Keep the enlarged window inside the screen, preserving the aspect ratio
						maxWidth = getWindowManager().getDefaultDisplay()
								.getWidth();
						maxHeight = getWindowManager().getDefaultDisplay()
								.getHeight();

						// 2000x1125 on a 1920x1080 screen becomes 1920x1080.
						if (miniVideoWidth >= maxWidth) {
							miniVideoWidth = maxWidth;
							miniVideoHeight = (int) (maxWidth / videoScale);
							if (miniVideoHeight >= maxHeight - topBarHeight) {
								miniVideoHeight = maxHeight - topBarHeight;
								miniVideoWidth = (int) (miniVideoHeight * videoScale);
							}
						} else if (miniVideoHeight >= maxHeight - topBarHeight) {
							miniVideoHeight = maxHeight - topBarHeight;
							miniVideoWidth = (int) (miniVideoHeight * videoScale);
						}
					} else if (scale < 1.0f
							&& (miniVideoWidth < minWidth || miniVideoHeight < minHeight)) {
						miniVideoWidth = minWidth;
						miniVideoHeight = minHeight;
					}
				}
				wmParams.width = miniVideoWidth;
				wmParams.height = miniVideoHeight + topBarHeight;
				Global.lastMiniVideoWidth = wmParams.width;
				Global.lastMiniVideoHeight = wmParams.height;
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						miniVideoWidth, miniVideoHeight, Gravity.CENTER);
				mSysSufView.setLayoutParams(lp);

				mSysSufView.measure(
						MeasureSpec.makeMeasureSpec(miniVideoWidth,
								MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
								miniVideoHeight, MeasureSpec.EXACTLY));

				smallVideoViewLayout.measure(MeasureSpec.makeMeasureSpec(
						miniVideoWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(miniVideoHeight,
								MeasureSpec.EXACTLY));
				
				smallVideoView.layout(wmParams.x, wmParams.y,
						wmParams.x + wmParams.width,
						wmParams.y + wmParams.height);
				mWindowManager.updateViewLayout(smallVideoView,
						wmParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the floating window; errors while it is not attached are ignored.
	 */
	private void updateViewPosition(int x, int y) {
		wmParams.x = x;
		wmParams.y = y;
		try {
			mWindowManager.updateViewLayout(smallVideoView, wmParams);
		} catch (Exception e) {
		}
	}

	/**
	 * Reopens the same MediaPlayer on mCurrentPath from 0 inside the floating window; prepareAsync
	 * leads to onPrepared. Callers set mCurrentPath first.
	 */
	private void playMiniVideo(String path) {
		mStartTime = 0;
		mSysMp.stop();
		mSysMp.reset();
		try {
			if (mCurrentPath.startsWith("content://")) {
				mSysMp.setDataSource(this, Uri.parse(mCurrentPath));
			} else {
				mSysMp.setDataSource(mCurrentPath);
			}
			mSysMp.prepareAsync();

			filename = mCurrentPath.substring(mCurrentPath.lastIndexOf("/") + 1) + "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pauseSmallVideo() {
		if (mSysMp != null) {
			try {
				mSysMp.pause();
				mStartTime = mSysMp.getCurrentPosition();
			} catch (Exception e) {
			}
		}
		if(decode_audio_state == decode_audio_state_play){
			pauseDecodeAudio();
		}
		playerState = PLAY_STATE_PAUSE;
		if (small_video_window_contraller != null) {
			small_video_window_contraller.setVisibility(View.VISIBLE);
		}

		if (smallPlay != null) {
			smallPlay.setBackgroundResource(R.drawable.videoplayer_control_play);
		}
		releaseScreenOnSetting();
	}

	private void startSmallVideo() {
		if (small_video_window_contraller != null) {
			small_video_window_contraller.setVisibility(View.GONE);
		}
		if (smallPlay != null) {
			smallPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
		}
		if (mSysMp != null) {
			try {
				mSysMp.start();
			} catch (Exception e) {
			}
		}
		// The soft-decoded audio that pauseSmallVideo paused plays on with the picture.
		if (decode_audio_state == decode_audio_state_pause) {
			startDecodeAudio();
		}

		playerState = PLAY_STATE_PLAY;
	}

	/**
	 * Replaces the floating video with the small logo: the surface is removed, the player released
	 * and the window sized to the logo image. Any failure clears mStartTime.
	 */
	private void minimizeWindow() {
		try {
			smallVideoViewLayout.removeView(mSysSufView);
			mSysMp.stop();
			mSysMp.release();

			wmParams.width = smallLogo.getBackground().getIntrinsicWidth();
			wmParams.height = smallLogo.getBackground().getIntrinsicHeight();
			mWindowManager.addView(smallLogo, wmParams);
			smallVideoView.setVisibility(View.GONE);
			smallLogo.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			mStartTime = 0;
		}

	}

	/**
	 * Builds a new surface in the floating window, whose creation reopens the player at
	 * mStartTime, then removes the logo and restores the window size.
	 */
	private void restoreWindow() {
		initSmallVideoView();
		mWindowManager.removeView(smallLogo);

		wmParams.width = miniVideoWidth;
		wmParams.height = miniVideoHeight;
		mWindowManager.updateViewLayout(smallVideoView, wmParams);
		smallVideoView.setVisibility(View.VISIBLE);
	}

	private void initSmallVideoView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				miniVideoWidth, miniVideoHeight, Gravity.CENTER);
		mSysSufView = new SurfaceView(this);
		surfaceHolder = mSysSufView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		smallVideoViewLayout.addView(mSysSufView, 0);
		mSysSufView.setLayoutParams(lp);
	}

	/**
	 * Moves the surface back into the main video layout and removes the floating window, and the
	 * logo if it is attached, then clears the window state.
	 */
	private void stopSmallVideo() {
		if (!smallLogo.isShown() && mSysMp != null) {
			mSysMp.pause();
		}
		danmakuPause();
		if (smallVideoViewLayout != null && mSysSufView != null) {
			smallVideoViewLayout.removeView(mSysSufView);
		}
		videoLayout.addView(mSysSufView, 0);
		if (mWindowManager != null && smallVideoView != null) {
			try {
				mWindowManager.removeView(smallVideoView);
			} catch (Exception e) {
			}
			// A window shrunk to its logo has the logo on the screen instead.
			if (smallLogo.getParent() != null) {
				mWindowManager.removeView(smallLogo);
			}
			mWindowManager = null;
			smallVideoView = null;
			showingVideoWindow = false;
		}
	}

	/**
	 * Distance between the first two pointers, or 0 with fewer than two.
	 */
	private float spacing(MotionEvent event) {
		float process = 0;
		if (event.getPointerCount() >= 2) {
			try {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				process = FloatMath.sqrt(x * x + y * y);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return process;
	}

	/**
	 * Toggles the playlist panel and, when opening it, selects and scrolls to the playing row.
	 */
	void onPlayListButtonClicked() {
		if (playList != null && playList.size() > 0) {
			if (!player_playlist_layout.isShown()) {
				player_playlist_layout.setVisibility(View.VISIBLE);
				if (playList != null && playList.size() > 0
						&& playingIndex < playList.size()) {
					playerListAdapter.setSelectIndex(playingIndex);
					player_playlist.requestFocus();
					player_playlist.setSelection(playingIndex);
				}
			} else {
				player_playlist_layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * These wrappers keep decode_audio_state in step with each native call.
	 */
	void startDecodeAudio(){
		nativePlay();
		decode_audio_state = decode_audio_state_play;
	}

	void pauseDecodeAudio(){
		nativePause();
		decode_audio_state = decode_audio_state_pause;
	}

	void stopDecodeAudio(){
		nativeClose();
		decode_audio_state = decode_audio_state_stoped;
	}

	void seekAudio(long seektime){
		nativeSeek(seektime);
	}

	/**
	 * True only when the Wi-Fi network reports CONNECTED.
	 */
	public boolean checkWifi() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null) {
			State state = netInfo.getState();
			if (state != null) {
				return state.equals(State.CONNECTED);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * True only when the mobile network reports CONNECTED.
	 */
	public boolean checkMobile() {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null) {
			State state = netInfo.getState();
			if (state != null) {
				result = state.equals(State.CONNECTED);
			}
		}

		return result;
	}

	/**
	 * Network dialogs: OK resumes playback after a network change, or rebuilds the surface for the
	 * no-Wi-Fi case; cancel or back finishes. The subtitle dialog lists the external subtitle
	 * files that exist and match.
	 */
	public void showDialogs(final int id) {
		switch (id) {
		case dialog_msg_no_wifi:
		case dialog_msg_network_changed:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.app_name);
			builder2.setMessage(R.string.network_changed);
			builder2.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (dialog_msg_network_changed == id) {
								try {
									if (mSysMp != null
											&& !mSysMp.isPlaying()) {
										if(showingVideoWindow){
											startSmallVideo();
										}else{
											switchPlayState();
										}
										
									}
								} catch (Exception e) {
								}
							}else if(dialog_msg_no_wifi == id){
								initVideoView();
							}
						}
					});
			builder2.setNegativeButton(R.string.cancel, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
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
		case dialog_msg_change_subtitle:
			if (currentItem != null && currentItem.subtitleList != null
					&& currentItem.subtitleList.size() > 0) {
				final int subtitleCount = currentItem.subtitleList.size();
				if (subtitleCount > 0) {
					innerSubtitleCount = 0;
					ArrayList<String> subtitleArrayList = new ArrayList<String>();

					// External subtitle files are listed; the rest count as embedded ones
					for (int index = 0; index < subtitleCount; index++) {
						String name = currentItem.subtitleList.get(index).name;
						SubtitleLib subtitleLib = new SubtitleLib();
						File subtitleFile = new File(name);
						if (subtitleFile.exists()
								&& subtitleLib.isMatchSubtitle(name, name)) {
							subtitleArrayList.add(name);
						} else {
							innerSubtitleCount += 1;
						}
					}
					if (subtitleArrayList.size() > 0) {
						CharSequence[] subtitle = new CharSequence[subtitleArrayList
								.size()];
						for (int j = 0; j < subtitleArrayList.size(); j++) {
							subtitle[j] = subtitleArrayList.get(j);
						}
						int selectIndex;
						// With 2 embedded entries and selection 3, row 1 is preselected; choosing
						// row 0 stores 2.
						if (currentItem.subtitleSelectedIndex < innerSubtitleCount) {
							selectIndex = 0;
						} else {
							selectIndex = currentItem.subtitleSelectedIndex
									- innerSubtitleCount;
						}
						AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
						builder3.setTitle(R.string.app_name);
						builder3.setSingleChoiceItems(subtitle, selectIndex,
								new DialogInterface.OnClickListener() {
			
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										currentItem.subtitleSelectedIndex = innerSubtitleCount
												+ whichButton;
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

	void checkAndLoadSubtitle() {
		// exchangeSubtitle runs this on its worker thread, so the views change through the handler.
		if (Setting.bShowSubtitleOrNot) {
			handler.sendEmptyMessage(MSG_ID_SHOW_SUBTITLE_VIEW);

			if (mSubtitle == null) {
				mSubtitle = new SubtitleLib();
			}
			if (mSubtitle.loadSubTitleByVideo(fileName)) {
				if (mSubtitle.subtitlePath != null) {
					String subtitlePath = mSubtitle.subtitlePath;
					if (subtitlePath != null && !subtitlePath.equals("")) {
						addSubtitle(subtitlePath, null);
					}
				}
			}
		} else {
			// With subtitles disabled, nothing is loaded and the subtitle views are hidden instead.
			Message msg = new Message();
			msg.what = MSG_ID_HIDE_SUBTITLE_VIEW;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Adds one path, or every key of the map, to the item's subtitle list unless it is already
	 * there, and selects it; then it posts the switch button refresh. For a list of 3 without the
	 * path, it is appended at index 3 and index 3 is selected.
	 */
	public void addSubtitle(String subtitlePath,
			HashMap<String, String> subtitleList) {
		if (subtitlePath != null && !subtitlePath.equals("")) {
			if (currentItem != null && currentItem.subtitleList != null) {
				// **************************多媒体库添加动作,建议将下面代码抽出为一个函数,并加入MediaLibrary文件
				MediaLibrary.MediaItem.Subtitle tempSubtitle = new MediaLibrary.MediaItem.Subtitle();
				tempSubtitle.name = subtitlePath;
				tempSubtitle.type = -1;
				tempSubtitle.isInnerSubtitle = false;
				tempSubtitle.isSelected = true;
				if (currentItem.subtitleList.size() > 0) {
					for (int i = 0; i < currentItem.subtitleList.size(); i++) {
						String subtitleName = currentItem.subtitleList.get(i).name
								+ "";
						if (subtitlePath.equals(subtitleName)) {
							currentItem.subtitleSelectedIndex = i;
							break;
						} else if (i == currentItem.subtitleList.size() - 1) {
							currentItem.subtitleList.add(tempSubtitle);
							currentItem.subtitleSelectedIndex = i + 1;
						} else {
							continue;
						}
					}
				} else {
					currentItem.subtitleList.add(tempSubtitle);
					currentItem.subtitleSelectedIndex = 0;
				}
				// **************************上面代码建议抽出为一个函数
			}
		} else if (subtitleList != null && subtitleList.size() > 0
				&& currentItem != null && currentItem.subtitleList != null) {
			try {
				Iterator<Map.Entry<String, String>> iter = subtitleList
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String subtitle_path = entry.getKey();
					// **************************多媒体库添加动作,建议将下面代码抽出为一个函数,并加入MediaLibrary文件
					MediaLibrary.MediaItem.Subtitle tempSubtitle = new MediaLibrary.MediaItem.Subtitle();
					tempSubtitle.name = subtitle_path;
					tempSubtitle.type = -1;
					tempSubtitle.isInnerSubtitle = false;
					tempSubtitle.isSelected = true;
					if (currentItem.subtitleList.size() > 0) {
						for (int i = 0; i < currentItem.subtitleList.size(); i++) {
							String subtitleName = currentItem.subtitleList
									.get(i).name + "";
							if (subtitle_path.equals(subtitleName)) {
								currentItem.subtitleSelectedIndex = i;
								break;
							} else if (i == currentItem.subtitleList.size() - 1) {
								currentItem.subtitleList.add(tempSubtitle);
								currentItem.subtitleSelectedIndex = i + 1;
							} else {
								continue;
							}
						}
					} else {
						currentItem.subtitleList.add(tempSubtitle);
						currentItem.subtitleSelectedIndex = 0;
					}
					// **************************上面代码建议抽出为一个函数
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Message msg = new Message();
		msg.what = MSG_ID_SHOW_SWITCH_SUBTITLE_BUTTON;
		handler.sendMessage(msg);
	}

	/** 异步切换字幕某条 */
	public void exchangeSubtitle() {
		if (currentItem != null) {
			new Thread() {
				public void run() {
					checkAndLoadSubtitle();

					// Opens each selected entry and closes each unselected one. Embedded entries
					// use the video file with their own stream index counted among embedded
					// entries, so the second one gets 1; external entries use stream 0.
					if (currentItem.subtitleList.size() > 0) {
						int subStreamIndex = 0;
						int innerStreamIndex = -1;
						for (int i = 0; i < currentItem.subtitleList.size(); i++) {
							String subtitlePath;
							MediaLibrary.MediaItem.Subtitle tmpSub = currentItem.subtitleList.get(i);
							if (tmpSub.isInnerSubtitle) {
								subtitlePath = currentItem.filefullpath;
							} else {
								subtitlePath = tmpSub.name;
							}

							if (tmpSub.isInnerSubtitle) {
								innerStreamIndex++;
								subStreamIndex = innerStreamIndex;
							} else {
								subStreamIndex = 0;
							}
							if (mSubtitle == null) {
								mSubtitle = new SubtitleLib();
							}
							// idx 字幕不在这里打开或关闭
							if (!subtitlePath.endsWith("idx")) {
								if (tmpSub.isSelected) {
									mSubtitle.openSubtitleFile(subtitlePath, i,
											subStreamIndex);
								} else {
									mSubtitle.closeSubtitle(subtitlePath, i,
											subStreamIndex);
								}
							}
						}

					}
				};
			}.start();
		}
	}

	/**
	 * Also stores the answer in the isStreaming field.
	 */
	boolean isStreaming(String videoPath) {
		if (videoPath != null
				&& (videoPath.startsWith("http://")
						|| videoPath.startsWith("rtsp://")
						|| videoPath.startsWith("mms://") || videoPath
							.startsWith("rtmp://"))) {
			isStreaming = true;
			return true;
		} else {
			isStreaming = false;
			return false;
		}

	}

	void sendMessage(final int action, final int flag) {
		Message msg = new Message();
		msg.what = action;
		msg.arg1 = flag;
		mHandler.sendMessage(msg);
	}

	void release(MediaPlayer mMediaPlayer) {
		if (mMediaPlayer != null) {
			try {
				try {
					mMediaPlayer.stop();
				} catch (IllegalStateException e) {
					// a player in error or idle can't stop; it is released all the same
				}
				mMediaPlayer.release();
			} catch (Exception e) {

			}
		}
	}

	/** 新建音频输出，采样率不超过设备原生输出采样率 */
	public AudioTrack newAudioTrack(int rate, int channels, int bufSize) {
		int originRate = rate;
		int maxSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		try {
			if (mAudio != null) {
				mAudio.stop();
				mAudio.release();
				mAudio = null;
			}
			if (channels == 1) {
				channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			} else {
				channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			}
			if (rate > maxSampleRate) {
				rate = maxSampleRate;
			}
			bufSize = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			try {
				mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, maxSampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
			} catch (Exception e1) {

			}
		}
		if (mAudio != null) {
			// The playback rate may go up to twice the native rate: a 96000 Hz source on a 44100
			// Hz device is built at 44100 and played at 88200.
			if (originRate > maxSampleRate * 2) {
				originRate = maxSampleRate * 2;
			}
			mAudio.setPlaybackRate(originRate);
		}
		return mAudio;
	}

	/** 更多pop */
	public void showMoreDialog(View view) {
		if (!this.isFinishing()) {
			if (view != null) {

				LinearLayout layout;
				layout = (LinearLayout) LayoutInflater.from(SystemPlayer.this)
						.inflate(R.layout.dialog_player_more, null);

				feedback = (TextView) layout.findViewById(R.id.feedback);

				subtitle = (TextView) layout.findViewById(R.id.subtitle);
				bullet_screen = (TextView) layout
						.findViewById(R.id.barrage);
				channel = (TextView) layout.findViewById(R.id.channel);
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
							lastState = PLAY_STATE_PLAY;
							switchPlayState();
						}

						showBarrageDialog();

					}
				});
				channel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (morePopupWindow != null) {
							morePopupWindow.dismiss();
							morePopupWindow = null;
						}
						showAudioChannelDialog();

					}
				});

				// The popup is sized from one item: four item heights plus 24 dp, and the item
				// width plus 24 dp on each side.
				feedback.measure(widthSpec, heightSpec);
				int height = feedback.getMeasuredHeight();
				int maxHeight = height * 4 + Global.dip2px(SystemPlayer.this, 24f);
				int width = feedback.getMeasuredWidth()+ Global.dip2px(SystemPlayer.this, 24f)*2;

				morePopupWindow = new PopupWindow(SystemPlayer.this);
				morePopupWindow.setBackgroundDrawable(new BitmapDrawable());
				morePopupWindow.setFocusable(true);
				morePopupWindow.setOutsideTouchable(true);

				morePopupWindow.setWidth(width);
				morePopupWindow.setHeight(maxHeight);
				morePopupWindow.setContentView(layout);
				morePopupWindow.showAsDropDown(view, 0, 0);
			}
		}
	}
	/** 声道pop */
	void showAudioChannelDialog() {
		if (audioChannelDialog == null) {
			audioChannelDialog = new Dialog(SystemPlayer.this,
					R.style.NoShadowDialogTheme);

			LinearLayout layout;
			layout = (LinearLayout) LayoutInflater.from(SystemPlayer.this)
					.inflate(R.layout.dialog_audio_channel, null);

			leftChannel = (ToggleButton) layout.findViewById(R.id.left_channel);
			rightChannel = (ToggleButton) layout
					.findViewById(R.id.right_channel);

			leftChannel.setChecked(true);
			rightChannel.setChecked(true);

			leftChannel.setOnCheckedChangeListener(soundCheckedListener);
			rightChannel.setOnCheckedChangeListener(soundCheckedListener);

			audioChannelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					audioChannelDialog.dismiss();
					if (lastState == PLAY_STATE_PLAY && playerState == PLAY_STATE_PAUSE) {
						switchPlayState();
					}
				}
			});

			audioChannelDialog.setContentView(layout);
			audioChannelDialog.setCanceledOnTouchOutside(true);
			Window window = audioChannelDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = Global.dialogWidth;
			window.setAttributes(lp);
		}
		audioChannelDialog.show();

		// Showing the dialog also turns on soft decoding for the item's track if it is off.
		if(!decodeAudioBySoft){
			decodeAudioBySoft = true;
			if(currentItem != null){
				currentItem.decodeAudioBySoft = true;
				new AudioDecoderThread(currentItem.soundTrackSelectedIndex).start();
			}

		}

	}

	/** 字幕pop */
	void showSubtitleDialog() {
		isOutDismiss = true;
		subtitleDialog = new Dialog(SystemPlayer.this,
				R.style.NoShadowDialogTheme);

		LinearLayout layout;
		layout = (LinearLayout) LayoutInflater.from(SystemPlayer.this).inflate(
				R.layout.dialog_subtitle, null);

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
				// The dismiss listener must not resume here; the picker's return resumes through
				// onActivityResult and onPrepared.
				isOutDismiss = false;
				isGotSubtitle = true;
				needMiniVideoWindow = false;
				Intent intent = new Intent(SystemPlayer.this,
						ActivitySDCardFileExplorer.class);
				intent.putExtra("from_activity", 0);
				startActivityForResult(intent, 9515);
				subtitleDialog.dismiss();
			}
		});
		online_subtitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isOutDismiss = false;
				open_subtitle.setEnabled(false);
				online_subtitle.setEnabled(false);
				String key;
				if (filename.contains(".")) {
					key = filename.substring(0, filename.lastIndexOf("."));
				} else {
					key = filename;
				}

				String path;
				if (fileName.contains("/")) {
					path = fileName.substring(0, fileName
							.lastIndexOf("/"));
				} else {
					path = fileName;
				}

				// The online search gets the file name without its extension as key, the folder as
				// path, and handler.
				OnlineSubtitleDialogCreateLib mOnlineSubtitleDialogCreateLib = new OnlineSubtitleDialogCreateLib(
						SystemPlayer.this, key, path, handler);
				mOnlineSubtitleDialogCreateLib
						.setOnlineSubtitleDialogListener(new OnlineSubtitleDialogCreateLib.OnlineSubtitleDialogListener() {

							@Override
							public void onDismiss() {
								if (lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
									playerState = PLAY_STATE_PAUSE;
									switchPlayState();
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
			public void onCancel(DialogInterface dialog) {
				isOutDismiss = true;
				subtitleDialog.dismiss();
			}
		});
		subtitleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (isOutDismiss && lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY) {
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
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
	 * The parser returns no comments; comments are added one by one later through MSG_SEND_DANMU.
	 */
	private BaseDanmakuParser createParser() {

		return new BaseDanmakuParser() {

			@Override
			protected Danmakus parse() {
				return new Danmakus();
			}
		};
	}

	/**
	 * Both act only on a prepared view; resume also needs it to be paused.
	 */
	void danmakuPause() {
		if (mDanmakuView != null && mDanmakuView.isPrepared()) {
			mDanmakuView.pause();
		}
	}

	void danmakuResume() {
		if (mDanmakuView != null && mDanmakuView.isPrepared()
				&& mDanmakuView.isPaused()) {
			mDanmakuView.resume();
		}
	}

	/**
	 * Sets up the barrage view over the video, with its clock following the player's position
	 * except while stopped. When prepared, it loads the comments if the barrage setting is on,
	 * then starts.
	 */
	void initDanmuKu() {

		FrameLayout danmu_layout = (FrameLayout) findViewById(R.id.danmu_layout);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int topHeight = Global.getStatusBarHeight(this);
		// The layout fills the parent and its top sits 15px above the status
		// bar height.
		params1.topMargin = topHeight - 15;
		danmu_layout.setLayoutParams(params1);

		mDanmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
		DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(DanmakuGlobalConfig.DANMAKU_STYLE_STROKEN, 3.0f)
		        .setDuplicateMergingEnabled(false);
		if (mDanmakuView != null) {
			mParser = createParser();
			mDanmakuView
					.setCallback(new DrawHandler.Callback() {
						@Override
						public void updateTimer(DanmakuTimer timer) {
							if(mSysMp != null && !isStopped){
								timer.update(mgetCurrentPosition());
							}

						}

						@Override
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
     * Uses the item's hash, or computes the file's MD5 asynchronously and stores it on the item,
     * before loading the comments.
     */
    void openDanmaku()
    {
    	if(currentItem!=null&&currentItem.hashValue!=null){
    		loadDanmaku(currentItem.hashValue);
    	}else{
    		MD5CheckLib.GetMd5HashAsyncTask task = new MD5CheckLib.GetMd5HashAsyncTask();
        	task.listener = new MD5CheckLib.GetMd5HashAsyncTask.GetMd5HashListener(){

				@Override
				public void onPre() {
					
				}

				@Override
				public void onFinish(String result) {
					if(currentItem!=null){
						currentItem.hashValue = result;
					}
					loadDanmaku(result);
				}
        		
        	};
        	task.execute(fileName);
    	}
    	
    }
    /**
     * Fetches the comments for the hash and queues each one at its time. "000125:hello" shows
     * "hello" at 125000 ms; entries of 7 characters or fewer are skipped.
     */
    void loadDanmaku(String hash)
    {
    	if(hash!=null){
    		MoboNetUtil.getSubtitle(this, hash, new SimpleNetAsyncTask.SimpleNetListener(){

				@Override
				public void onPre() {
					
				}

				@Override
				public void onFinish(String result) {					
					Gson gs = new Gson();
					List<GetSubtitleBean> list = null;
					try{
						list = gs.fromJson(result, new TypeToken<List<GetSubtitleBean>>(){}.getType());
					}catch(Exception e){
						e.printStackTrace();
					}
					if(list!=null){
						// Content is a six-digit second offset, a separator, then the text
						for(GetSubtitleBean bean:list){
							try{
								if(!bean.Content.equals("")&&bean.Content.length()>7){
									String timeStr = bean.Content.substring(0,6);
									long time = Long.parseLong(timeStr)*1000;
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
     * Posts to handler so the view is touched only on the UI thread; the time is cut to int ms.
     */
    private void sendDanmaku(String msg,long time)
    {
    	Message message = new Message();
    	message.what = MSG_SEND_DANMU;
    	message.obj = msg;
    	message.arg1 = (int)time;
    	handler.sendMessage(message);
    }
    /**
     * Sends the typed comment at the current position locally and posts it with the time as six
     * zero-padded seconds: 125 s becomes "000125:text", the format loadDanmaku reads back. Every
     * close resumes playback if it was on.
     */
    void showBarrageDialog()
    {
    	
    	
    	barrageDialog = new Dialog(SystemPlayer.this,R.style.NoShadowDialogTheme);
    	LinearLayout layout = (LinearLayout)LayoutInflater.from(SystemPlayer.this).inflate(R.layout.dialog_barrage, null);
    	open_barrage_check_layout = (LinearLayout)layout.findViewById(R.id.check_layout);
    	open_barrage_check_layout.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isOpenBarrage = !isOpenBarrage;
				open_barrage.setChecked(isOpenBarrage);
				
			}
		});
    	open_barrage = (CheckBox)layout.findViewById(R.id.open_check);
    	input_barrage = (EditText)layout.findViewById(R.id.barrage_input);
    	open_barrage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				isOpenBarrage = arg1;
				Setting.saveSetting(SystemPlayer.this, "isOpenBarrage", isOpenBarrage);
				if(arg1){
					mDanmakuView.show();
				}else{
					mDanmakuView.hide();
				}
				if(arg1&&!isloadedDanmaku){
					openDanmaku();
				}
			}
		});
		open_barrage.setChecked(isOpenBarrage);
    	barrage_ok  = (Button)layout.findViewById(R.id.dialog_ok);
    	barrage_cancel = (Button)layout.findViewById(R.id.dialog_cancel);
    	barrage_ok.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isOpenBarrage){
					String msg = input_barrage.getText().toString();
					if(!msg.trim().equals("")){
						Long time = (long)mgetCurrentPosition();
						sendDanmaku(msg, time);
						PostSubtitleBean bean = new PostSubtitleBean();
						if(currentItem!=null){
							bean.media_hash = currentItem.hashValue;
						}
						bean.send_time = (System.currentTimeMillis()/1000)+"";
						String timestr = (time/1000)+"";
						// Pads on the left, so "125" becomes "000125".
						int size = 6-timestr.length();
						for(int i=0;i<size;i++){
							timestr="0"+timestr;
						}
						bean.subtitle_content = timestr+":"+msg;
						bean.video_name = filename;
						MoboNetUtil.postSubtitle(SystemPlayer.this, bean, null);		
					}
				}
				input_barrage.setText("");
				if(lastState==PLAY_STATE_PLAY&&playerState!=PLAY_STATE_PLAY){
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
    	barrage_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(lastState==PLAY_STATE_PLAY&&playerState!=PLAY_STATE_PLAY){
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
    	barrageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(lastState==PLAY_STATE_PLAY&&playerState!=PLAY_STATE_PLAY){
					playerState = PLAY_STATE_PAUSE;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
    	barrageDialog.setContentView(layout);
    	barrageDialog.setCanceledOnTouchOutside(true);
    	Window window = barrageDialog.getWindow();
    	WindowManager.LayoutParams lp = window.getAttributes();
    	lp.width = Global.dialogWidth;
    	window.setAttributes(lp);
    	
		open_barrage.setChecked(isOpenBarrage);
    	barrageDialog.show();
    }
    /**
     * Built once and reused. It reuses the barrage layout with the checkbox hidden and the contact
     * field shown; only non-blank text is sent.
     */
    void showFeedbackDialog()
    {
    	if(feedbackDialog==null){
    		feedbackDialog = new Dialog(SystemPlayer.this,R.style.NoShadowDialogTheme);
    		LinearLayout layout = (LinearLayout)LayoutInflater.from(SystemPlayer.this).inflate(R.layout.dialog_barrage, null);
    		dialog_title = (TextView)layout.findViewById(R.id.dialog_title);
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
    		feedback_ok  = (Button)layout.findViewById(R.id.dialog_ok);
    		feedback_ok.setText(R.string.help_us_feedback);
    		feedback_cancel = (Button)layout.findViewById(R.id.dialog_cancel);
    		feedback_ok.setOnClickListener(new android.view.View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				String msg = input_feedback.getText().toString();
    				String contact = input_contact.getText().toString();
    				if(!msg.trim().equals("")){
    					FeedbackBean bean = new FeedbackBean();
    					
    					bean.send_time = (System.currentTimeMillis()/1000)+"";
    					bean.feedback_content = msg;
    					feedback_content = msg;
    					bean.contact = contact;
    					MoboNetUtil.postFeedback(SystemPlayer.this, bean,simpleNetListener);		
    				}
    				input_feedback.setText("");
    				input_contact.setText("");
    				if(lastState==PLAY_STATE_PLAY&&playerState!=PLAY_STATE_PLAY){
    					playerState = PLAY_STATE_PAUSE;
    					switchPlayState();
    				}
    				feedbackDialog.dismiss();
    			}
    		});
    		feedback_cancel.setOnClickListener(new android.view.View.OnClickListener() {
    			@Override
    			public void onClick(View v) {

    				if(lastState==PLAY_STATE_PLAY&&playerState!=PLAY_STATE_PLAY){
    					playerState = PLAY_STATE_PAUSE;
    					switchPlayState();
    				}
    				feedbackDialog.dismiss();
    			}
    		});
    		feedbackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {

    				if(lastState==PLAY_STATE_PLAY&&playerState!=PLAY_STATE_PLAY){
    					playerState = PLAY_STATE_PAUSE;
    					switchPlayState();
    				}
    				feedbackDialog.dismiss();
    			}
    		});
    		feedbackDialog.setContentView(layout);
    		feedbackDialog.setCanceledOnTouchOutside(true);
    		Window window = feedbackDialog.getWindow();
    		WindowManager.LayoutParams lp = window.getAttributes();
    		lp.width = Global.dialogWidth;
    		window.setAttributes(lp);
    		
    	}
    	
    	feedbackDialog.show();
    }

  TextView cut_low_time;//截取视频开始时间
   TextView cut_hight_time;//截取视频结束时间
  TextView cut_total_time;//截取总时间
   RelativeLayout cut_loading;//等待进度条
  float cutTotalTime; //截取
	 /**
	  * Finds the cut screen's views and wires them. The cut button pauses and opens the cut
	  * screen; play previews from the range start; back leaves; go runs the cut through
	  * VideoCutLib. Margins come from measured panel heights.
	  */
	 void initVideoCutLayout() {
			
			player_video_cut_btn = (ImageButton)findViewById(R.id.player_video_cut_btn);
			player_video_cut_btn.setVisibility(View.GONE);
		        FrameLayout.LayoutParams bottomParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
	                     FrameLayout.LayoutParams.WRAP_CONTENT);
	             
	             int height1 = mPlayContollerPanel.getMeasuredHeight() +seek_layout.getMeasuredHeight()/2+Global.dip2px(SystemPlayer.this, 3);
	             bottomParams2.bottomMargin = height1+Global.dip2px(SystemPlayer.this, 10);
	             bottomParams2.rightMargin = Global.dip2px(SystemPlayer.this, 45);
	             bottomParams2.gravity = Gravity.BOTTOM|Gravity.RIGHT;
	              
	             player_video_cut_btn.setLayoutParams(bottomParams2);
			
		 play_main_layout = (FrameLayout) findViewById(R.id.play_main_layout);
		 player_video_cut_layout = (FrameLayout)findViewById(R.id.player_video_cut_layout);
		 play_main_layout.setVisibility(View.VISIBLE);
		 player_video_cut_layout.setVisibility(View.GONE);
		 
		 video_cut_seek_layout = (FrameLayout)findViewById(R.id.video_cut_seek_layout);
		 cut_top_layout = (RelativeLayout)findViewById(R.id.cut_top);
		 mMaskControllerPanel =(LinearLayout)findViewById( R.id.Mask_ControllerPanel);
		 cut_view_layout = (LinearLayout)findViewById(R.id.cut_view);
		 
		 FrameLayout.LayoutParams topmParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                 FrameLayout.LayoutParams.WRAP_CONTENT);
         int topHeight = Global.getStatusBarHeight(this);
         
         topmParams.topMargin = topHeight;
         if(!isCutFirst) {
        	 topmParams.rightMargin = Global.getScreentWidthChanged(this);
		} else {
			topmParams.rightMargin = 0;
		}
         topmParams.gravity = Gravity.TOP;
         cut_top_layout.setLayoutParams(topmParams);
		 FrameLayout.LayoutParams bottomParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                 FrameLayout.LayoutParams.WRAP_CONTENT);
         
         mMaskControllerPanel.measure(widthSpec,heightSpec);
         video_cut_seek_layout.measure(widthSpec,heightSpec);
         int height = mMaskControllerPanel.getMeasuredHeight() - video_cut_seek_layout.getMeasuredHeight()/2+Global.dip2px(SystemPlayer.this, 3);
         
         bottomParams1.bottomMargin = height;
         bottomParams1.gravity = Gravity.BOTTOM;
         video_cut_seek_layout.setLayoutParams(bottomParams1);
		 cut_back = (ImageButton)findViewById(R.id.cut_back);
		 cut_go = (ImageButton)findViewById(R.id.cut_go);
		 cut_play = (ImageButton)findViewById(R.id.cut_play);
		 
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
					lastState = playerState;
				    if(playerState == PLAY_STATE_PLAY){
				    	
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
				
				if(playerState == PLAY_STATE_PLAY) {
					// 播放状态
					isCutPlay = true;
					cut_seekbar.setProgress((int)cutStartTime);
					
					playerSeek((long)cutStartTime*1000);
				}  else {
					// 暂停
					isCutPlay = false;
				}
				
			}
		});
		 
		 cut_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(lastState == PLAY_STATE_PLAY) {
					if(playerState != PLAY_STATE_PLAY) {
						playerState = PLAY_STATE_PAUSE;
					    switchPlayState();
					}
					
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
				String cutVideoName = filename;
				// Input is the folder of fileName plus filename, and the output appends ".mp4", so
				// "/sd/a.avi" gives "/sd/a.avi.mp4".
				String cutVideoAbsPath = fileName.substring(0,fileName.lastIndexOf("/")+1);
				String originalCutVideoPath = cutVideoAbsPath+cutVideoName;
				
				String inputFilePath = originalCutVideoPath;
				
				String outputFilePath = "";
                            	outputFilePath = originalCutVideoPath+".mp4";
                             
				
				if(cutVideoName.contains(" ")) {
			    	   
				}
				
				int sampleRate = 0;//输出音频频率 0表示输入频率
				String resolution = "";//输出分辨率
				// The output size is the item's resolution with "*" in place of "x", so "1280x720"
				// becomes "1280*720".
				if(currentItem != null && currentItem.resolution != null) {
					String file_width = currentItem.resolution.split("x")[0];
	                String file_height = currentItem.resolution.split("x")[1];
	                resolution =file_width +"*"+ file_height;
				}
				
				Log.i("开始剪辑：  ", "  inputFilePath====="+inputFilePath);
				Log.i("开始剪辑：  ", "  outputFilePath====="+outputFilePath);
				Log.i("开始剪辑：  ", "  startTime====="+Global.playtime2Display(cutStartTime*1000));
				Log.i("开始剪辑：  ", "  duration====="+Global.playtime2Display(cutTotalTime*1000));
				Log.i("开始剪辑：  ", "  resolution====="+resolution);
			    
				// Start and length are passed as display time strings.
				VideoCutLib mVideoCutLib = new VideoCutLib(inputFilePath, outputFilePath, resolution, 
						Global.playtime2Display(cutStartTime*1000), Global.playtime2Display(cutTotalTime*1000), sampleRate);
				mVideoCutLib.loadNativeLibs("ffmpeg_"+NativeLibrary.getNativeFFmpegLibName(), "mobo_command");
				 mVideoCutLib.cutAsynchronous(mCutListener);   
			}
		});
		  
		  cut_seekbar = (SeekBar)findViewById(R.id.cut_seek);
		 
		  cut_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				private int currentprogress = 0;
				@Override  
				public void onStopTrackingTouch(SeekBar seekBar) { 
				// 当结束拖动时响应的动作
					if(!isCutPlay) {
						playerSeek(currentprogress*1000);
						currentprogress = 0;
					}
					
				}
				
				@Override  
				public void onStartTrackingTouch(SeekBar seekBar) {
					
		 
				}
				
				@Override  
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(!isCutPlay) {
						currentprogress = progress;
							
						String currText = CMPlayer.playtime2Display(progress*1000);
						cut_play_curtime.setText(currText);
						
						
						// 设置整个视频时间轴的最大值和最小值
						float scaleRangeMaxTime = currentprogress + 180;
						float scaleRangeMinTime = 0;
						float cutLowStartPosition = 0;
						float cutScaleLast = 60;
						scaleRangeMinTime = currentprogress;
						cutLowStartPosition = currentprogress;
						// Paused at 100 s of a 150 s item, the scale runs 0..150 and the range
						// starts at 90, so a 60 s range still fits.
						if(playerState == PLAY_STATE_PAUSE) {
							
							if(mgetDuration()/1000 < 180) {
								scaleRangeMaxTime = mgetDuration()/1000;
								scaleRangeMinTime = 0;
								if(mgetDuration()/1000 < 60) {
									if(mgetDuration()/1000 - currentprogress < 10) {
										cutLowStartPosition = mgetDuration()/1000 - 10;
									}
								}  else {
									if(mgetDuration()/1000 - currentprogress < 60) {
										cutLowStartPosition = mgetDuration()/1000 - 60;//开始值 要显示的数字 
									}
								}
								
							
							} else {
								if(mgetDuration()/1000 - currentprogress <  180) {
									scaleRangeMaxTime = mgetDuration()/1000;
									scaleRangeMinTime = mgetDuration()/1000 - 180;
								}
								if(mgetDuration()/1000 - currentprogress < 60) {
									cutLowStartPosition = mgetDuration()/1000 - 60;
								}
							}
							// Once the user has set a range, its length is kept instead of 60 s.
							if(isCutSeek) {
								cutScaleLast  = cutTotalTime;
								if(mgetDuration()/1000 - currentprogress < cutScaleLast) {
									cutLowStartPosition = mgetDuration()/1000 - cutScaleLast;//剪辑
								} else {
									cutLowStartPosition = currentprogress;
								}
									
							}
						
							// 刷新中间区域
							mRangeSeekBar.setScaleRangeMaxPosition(scaleRangeMaxTime);
							mRangeSeekBar.setCutScaleMin(CutScaleMin);
							mRangeSeekBar.setCutScaleMax(CutScaleMax);
							mRangeSeekBar.setCutScaleLast(cutScaleLast);    
							mRangeSeekBar.setCutLowStartPosition(cutLowStartPosition);
							mRangeSeekBar.setScaleRangeMinPosition(scaleRangeMinTime);
						}
				
					}
				}  
		 
			});
          this.mRangeSeekBar = (RangeSeekBar)findViewById(R.id.trimmaskview);
          mRangeSeekBar.setListener(mRangeSeekBarListener);
		  
		  
		  cut_play_curtime = (TextView)findViewById(R.id.cut_play_curtime);
		  cut_play_totaltime = (TextView)findViewById(R.id.cut_play_totaltime);
		  cut_low_time = (TextView)findViewById(R.id.cut_low_time);
		  cut_hight_time = (TextView)findViewById(R.id.cut_hight_time);
		  cut_total_time = (TextView)findViewById(R.id.cut_total_time);
		  cut_loading = (RelativeLayout)findViewById(R.id.cut_loading);
		  cut_loading.setVisibility(View.GONE);

	}
	//视频剪辑处理
	 void initVideoCutTime() {
		 long currentTimt = mgetCurrentPosition();
         long durationTime = mgetDuration();
         cut_play_curtime.setText(CMPlayer.playtime2Display(currentTimt));
         cut_play_totaltime.setText(CMPlayer.playtime2Display(durationTime));
         cut_seekbar.setMax((int)durationTime/1000);
         cut_seekbar.setProgress((int) currentTimt / 1000);
		 
		float scaleRangeMaxTime = 180+currentTimt/1000;
		float scaleRangeMinTime = 0;
		float cutLowStartPosition = 0;
		scaleRangeMinTime = currentTimt/1000;
		cutLowStartPosition = currentTimt/1000;
		
		if(durationTime/1000 < 180) {//小于三分钟的片
			scaleRangeMaxTime = durationTime/1000;
			scaleRangeMinTime = 0;
			if(durationTime/1000 < 60) {
				if(durationTime/1000 - currentTimt/1000 < 10) {
					cutLowStartPosition = durationTime/1000 - 10;
				}
			}  else {
				if(durationTime/1000 - currentTimt/1000 < 60) {
					cutLowStartPosition = durationTime/1000 - 60;
				}
			}
			
		
		} else {
			if(durationTime/1000 - currentTimt/1000 < 180) {
				scaleRangeMaxTime = durationTime/1000;
				scaleRangeMinTime = durationTime/1000 - 180;
			}
			if(durationTime/1000 - currentTimt/1000 < 60) {
				cutLowStartPosition = durationTime/1000 - 60;
			}
		}
		mRangeSeekBar.setScaleRangeMaxPosition(scaleRangeMaxTime);
		mRangeSeekBar.setCutScaleMin(CutScaleMin);
		mRangeSeekBar.setCutScaleMax(CutScaleMax);
		mRangeSeekBar.setCutLowStartPosition(cutLowStartPosition);//开始值 要显示的数字 
		mRangeSeekBar.setScaleRangeMinPosition(scaleRangeMinTime);
	}

	 /**
	  * Cut layout with the system bars shown: the margins include the navigation bar size from
	  * Global, and isCutReDraw is cleared.
	  */
	 void setVideoCutBottomLayout() {
		  FrameLayout.LayoutParams bottomParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
	                FrameLayout.LayoutParams.WRAP_CONTENT);
            
            mMaskControllerPanel.measure(widthSpec,heightSpec);
            video_cut_seek_layout.measure(widthSpec,heightSpec);
            int height = mMaskControllerPanel.getMeasuredHeight() - video_cut_seek_layout.getMeasuredHeight()/2-Global.dip2px(SystemPlayer.this, 3);
            FrameLayout.LayoutParams bottomParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                 FrameLayout.LayoutParams.WRAP_CONTENT);
            int bottomHeight = Global.getScreentHeightChanged(this);
            bottomParams2.bottomMargin = bottomHeight;
            bottomParams2.rightMargin = Global.getScreentWidthChanged(this);
            bottomParams2.gravity = Gravity.BOTTOM;
             
            mMaskControllerPanel.setLayoutParams(bottomParams2);
            height += bottomHeight;
            bottomParams1.bottomMargin = height;
            bottomParams1.rightMargin = Global.getScreentWidthChanged(this);
            bottomParams1.gravity = Gravity.BOTTOM;
            video_cut_seek_layout.setLayoutParams(bottomParams1);
            
            FrameLayout.LayoutParams topmParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            int topHeight = Global.getStatusBarHeight(this);
            
            topmParams.topMargin = topHeight;
            topmParams.rightMargin = Global.getScreentWidthChanged(this);
            topmParams.gravity = Gravity.TOP;
            cut_top_layout.setLayoutParams(topmParams);
            
            isCutReDraw = false;
		 
	 }
	 /*
	  * 视频剪辑视频布局
	  */
	 void setVideoCutBottomLayoutFull() {
		 // Same layout for hidden system bars, so the margins are 0.
		 FrameLayout.LayoutParams bottomParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
	                FrameLayout.LayoutParams.WRAP_CONTENT);
           
           mMaskControllerPanel.measure(widthSpec,heightSpec);
           video_cut_seek_layout.measure(widthSpec,heightSpec);
           int height = mMaskControllerPanel.getMeasuredHeight() - video_cut_seek_layout.getMeasuredHeight()/2-Global.dip2px(SystemPlayer.this, 3);
           FrameLayout.LayoutParams bottomParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
           Global.getScreentHeightChanged(this);
           bottomParams2.bottomMargin = 0;
           bottomParams2.rightMargin = 0;
           bottomParams2.gravity = Gravity.BOTTOM;
            
           mMaskControllerPanel.setLayoutParams(bottomParams2);
           height += 0;
           bottomParams1.bottomMargin = height;
           bottomParams1.rightMargin = 0;
           bottomParams1.gravity = Gravity.BOTTOM;
           video_cut_seek_layout.setLayoutParams(bottomParams1);
           
           FrameLayout.LayoutParams topmParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                   FrameLayout.LayoutParams.WRAP_CONTENT);
           int topHeight = Global.getStatusBarHeight(this);
           
           topmParams.topMargin = topHeight;
           topmParams.gravity = Gravity.TOP;
           cut_top_layout.setLayoutParams(topmParams);
           
           isCutReDraw = false;
		 
	 }
	 /**
	  * The popup marks the current loop mode; a choice goes to mOnPopwindowSelectedListener.
	  */
	 public void showPlayModePopupWindow()
		{    
		     playModePopupWindow = new PopupWindowCreateLib(SystemPlayer.this, R.array.loop_mode_item);
			 playModePopupWindow.showDialog(play_mode, play_recyle_mode, mOnPopwindowSelectedListener);	
		}
	/**
	 * Sets the loop-mode icon. AB mode pauses and opens the loop dialog with the position and
	 * duration when the duration is known.
	 */
	public void exchangePlayerRecyleMode(boolean justChangeBg){
			if(play_recyle_mode > loop_mode_AB){
				play_recyle_mode = loop_mode_off;
			};
			switch(play_recyle_mode){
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
				    if(playerState == PLAY_STATE_PLAY){
						switchPlayState();
					}
					PlayerABLoopDialogLib mPlayerABLoopDialogLib = new PlayerABLoopDialogLib(this);
					mPlayerABLoopDialogLib.setDialogClickListener(mDialogClickListener);
					if(mgetDuration() > 0) {
						mPlayerABLoopDialogLib.showDialog(mgetCurrentPosition(), mgetDuration());
					}
					play_mode.setImageResource(R.drawable.play_mode_ab);	
					break;
			case loop_mode_null:
					play_mode.setImageResource(R.drawable.play_mode_ab);
					break;
			}
		}

	 String fileName = "";   //文件路径
	 /**
	  * Without Global.playNext every end stops. Otherwise the floating window is closed first and
	  * the loop mode picks the index. Off stops past either end, list wraps, random picks an
	  * index, single replays the same one, and AB seeks to the loop start without reloading.
	  */
	 public void playNextOrPrev(boolean next){
		 	if(!Global.playNext){
		 		stopPlay();
		 	}else{
		 		if(mWindowManager != null) {
		 			stopSmallVideo();
				}
		 		
		 		
		 			switch(play_recyle_mode){
				 		case loop_mode_off:
						
							if(next){
								playingIndex++;
							}else{
								playingIndex--;
							}
							
							// With 5 items at index 4, "next" stops when looping is off and wraps
							// to 0 in list mode.
							if((playingIndex < 0) || (playList != null && playingIndex >= playList.size())){
								stopPlay();
								
								return;
							}
				 			break;
						case loop_mode_list:
							
							if(next){
								playingIndex++;
							}else{
								playingIndex--;
							}
							if(playList != null && playingIndex >= playList.size()){
								playingIndex = 0;
							}
							if(playList != null && playingIndex < 0){
								playingIndex = playList.size() - 1;
							}
							break;
						case loop_mode_random:
							
							// A single-item list always replays index 0; an empty one gets 0 too,
							// which playIndexOf takes as the end.
							if(playList != null && playList.size() <= 1){
								playingIndex = 0;
							}else{
								// A random 73 with 10 items halves to 36, then 18, then 9.
								playingIndex = (int)(Math.random()*100);
								while(playList != null && playingIndex >= playList.size()){
									playingIndex = playingIndex/2;
								}
							}
							break;
						case loop_mode_single:
							break;
						case loop_mode_AB:
							playerSeek(recyle_partly_start_time*1000);
							return;
				 		}
						
				 		playIndexOf(playingIndex);
				
		 		
		 	}
	}

	/**
	 * True only in AB mode with a non-negative start strictly before the end.
	 */
	public boolean isValidteLoopPart()
	{
		return play_recyle_mode == loop_mode_AB
				&& recyle_partly_start_time >= 0
				&& recyle_partly_end_time > recyle_partly_start_time;
	}

	/**
	 * Saves the result and this file's volume and brightness, closes the subtitles and finishes.
	 * isBackKeyPressed makes the error listener ignore errors raised during shutdown.
	 */
	public void stopPlay()
	{
		isBackKeyPressed = true;
		setPlayerResult(false);
		if (!Setting.CLOSE_GUESTURE && fileName != null)
		{
			if (this.currenVolume!=-1)
			{
				Setting.saveSetting(this, fileName+":vol", this.currenVolume);
				Setting.saveSetting(this, "CMVolume", this.currenVolume);
				Global.defaultVolume = this.currenVolume;
			}
			if (this.currentLight!=-1)
			{
				Setting.saveSetting(this, fileName+":lig", this.currentLight);
				Setting.saveSetting(this, "CMLight", this.currentLight);
				Global.defaultLight = this.currentLight;
			}
		}
		needMiniVideoWindow = false;
		if (mSubtitle !=  null)
		{
			mSubtitle.closeAllSubtitle();
			mSubtitle = null;
		}
		finish();
	}
	/**
	 * Flag 1 shows the switch button when there are more subtitles than embedded ones. Other flags
	 * re-enable the search, then list the results as name plus language, and onClickListener
	 * downloads the chosen one.
	 */
	class OpensubtitleRunnable implements Runnable
	{
		int flag;
		public OpensubtitleRunnable(int f)
		{
			this.flag = f;
		}
		public void run()
		{

			if (flag == 1) {

				if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size()>innerSubtitleCount) {
					switchSubtitle.setVisibility(View.VISIBLE);
				}

			} else {
				searchSubtitleOnline.setEnabled(true);
				onLineSubtitleBut.setEnabled(true);
				if (searchProgress != null)
					searchProgress.setVisibility(View.GONE);

				String[] subtitleArray = new String[ subtitleList.size() ];
				for ( int i = 0 ; i < subtitleList.size() ; i ++) {
					OpenSubtitleData tempData = subtitleList.get(i);
					subtitleArray[i] = tempData.SubFileName + "\r\n" + tempData.LanguageName;
				}
				try{
					AlertDialog.Builder  builder = new AlertDialog.Builder(SystemPlayer.this);
					builder.setTitle(getString(R.string.app_name));
					builder.setSingleChoiceItems(subtitleArray, -1, onClickListener);
					builder.show();
				}catch(Exception e)
				{
					return;
				}
			}

		}
	}
	/**
	 * Adapter for search results. Each row shows the name, download count and language, no row is
	 * enabled, and the result is kept as the row's tag.
	 */
	class SubtitleAdapter implements ListAdapter
	{
		LayoutInflater inflater = null;
		String titleDownloads = null;
		String titleLanguage = null;
		public SubtitleAdapter()
		{
			inflater = LayoutInflater.from(SystemPlayer.this);
			titleDownloads = SystemPlayer.this.getString(R.string.subtitle_downloads);
			titleLanguage = SystemPlayer.this.getString(R.string.subtitle_language);
		}
		public boolean areAllItemsEnabled() {
			return false;
		}
		public boolean isEnabled(int position) {
			return false;
		}
		public void registerDataSetObserver(DataSetObserver observer) {
		}
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		public int getCount() {
			return subtitleList != null? subtitleList.size(): 0;
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public int getItemViewType(int position) {
			return 1;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			OpenSubtitleData subtitleData = subtitleList.get(position);
			RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.adapter_download_subtitle, null);
			TextView subTitle = (TextView)layout.findViewById(R.id.subtitle_name);
			TextView subDownloadCount = (TextView)layout.findViewById(R.id.subtitle_download_count);
			TextView subLanuage = (TextView)layout.findViewById(R.id.subtitle_lanuage);
			subTitle.setText("" + subtitleData.SubFileName);
			subDownloadCount.setText(titleDownloads +subtitleData.SubDownloadsCnt);
			subLanuage.setText(titleLanguage+subtitleData.LanguageName);

			layout.setTag(subtitleData);
			return layout;
		}
		public int getViewTypeCount() {
			return 1;
		}
		public boolean hasStableIds() {
			return false;
		}
		public boolean isEmpty() {
			return false;
		}
	}
	/**
	 * Gestures on the main video. Double tap toggles play and shows the controls; single tap
	 * toggles the controls; long press takes a screenshot of video. Horizontal scroll seeks, and
	 * vertical scroll sets brightness in the left quarter and volume in the right. A left fling
	 * from the right quarter opens the side panel.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!isCut)
			{
				try {
					switchPlayState();
				} catch (Exception e1) {

				}
				if (!mShownPlayContollerPanel)
				{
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
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling to the left from the screen's right quarter shows the side panel.
			if (!isCut && e1 != null && e1.getX() > w * 3 / 4 && velocityX < 0
					&& Math.abs(velocityX) > Math.abs(velocityY)) {
				llSlide.setVisibility(View.VISIBLE);
				rightToolsBarTime = 0;
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (!MediaLibrary.checkIsMusic(fileName))
			{
				startScreenShot();
			}

			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			if (!isCut)
			{
				bottomBarTime = 0;
				int y = (int) e1.getY();
				int x = (int) e1.getX();
				int disx = (int) (e2.getX() - e1.getX());
				float disy = e2.getY() - e1.getY();

				// steeper than 45 degrees: vertical gesture for light / volume
				float areaTag = Math.abs((e1.getY() - e2.getY())
						/ (e1.getX() - e2.getX()));
				if (h == 0 || w == 0)
				{
					Global.getRealSize(SystemPlayer.this);
					h = Global.realScreenHeight;
					w = Global.realScreenWidth;
				}
				// A drag 30 px down and 10 px across gives 3 > 1, so it is vertical.
				if (areaTag > 1)
				{
					if (e2.getX() <= w / 4)
					{
						// disy is negated, so dragging up raises the brightness or volume.
						if (!Setting.CLOSE_GUESTURE)
							changeLight(-disy);
					}
					else if (e2.getX() > (w * 3 / 4.0f))
					{
						if (!Setting.CLOSE_GUESTURE)
							changeVolume(-disy);
					}
				}
				else
				{
					// The first scroll event always seeks; later ones only when disx is a multiple
					// of 3 px.
					if (disx % 3 == 0 || !isGestureScrolling)
					{
						changeTime(disx, y, w, h);
					}
				}
				if (!isGestureScrolling)
					isGestureScrolling = true;
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {

			super.onShowPress(e);
		}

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

	/**
	 * Switches between the thumbnail quick-seek strip and the plain seek bar; music never shows
	 * the strip's toggle.
	 */
	void exchangeQuickSeek(boolean exchange)
	{
		if (!exchange)
		{
			player_seek_image.setVisibility(View.GONE);
			player_quick_seek_invisible.setVisibility(View.GONE);
			if (!MediaLibrary.checkIsMusic(fileName))
				player_quick_seek_visible.setVisibility(View.VISIBLE);
			playerSeekBar.setVisibility(View.VISIBLE);
		}
		else
		{
			player_seek_image.setVisibility(View.VISIBLE);
			player_quick_seek_invisible.setVisibility(View.VISIBLE);
			player_quick_seek_visible.setVisibility(View.GONE);
			playerSeekBar.setVisibility(View.GONE);
		}
	}

	/**
	 * In the floating window with a further item, the next playlist entry plays there. Otherwise
	 * the decode error is recorded and the activity finishes; it then closes the floating window,
	 * or shows the toast once per process.
	 */
	void decodeError()
	{
		if (showingVideoWindow && (Global.teleplayList.size()>1 && Global.currentIndex<Global.teleplayList.size()-1 || fromPlaylist))
		{
			playingIndex++;
			if (playingIndex<playList.size())
			{
				mCurrentPath = playList.get(playingIndex).filefullpath;
				playMiniVideo(mCurrentPath);
			}
		}
		else
		{
			decodeError = true;
			needMiniVideoWindow = false;
			if (mSubtitle!= null)
			{
				mSubtitle.closeAllSubtitle();
				mSubtitle = null;
			}
			finish();
			if (showingVideoWindow)
				stopSmallVideo();
			else if (flag++<1)
				Toast.makeText(this,
						getResources().getString(R.string.select_cmplayer),
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows +/-300 ms buttons at one and a half anchor widths to the right of the anchor and a
	 * third of its screen y.
	 */
	public void showSubtitleAdjustDialog(View view)
	{
		bottomBarTime = 0;
		if (!isFinishing() && view != null)
		{
			LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.dialog_player_subtitle_adjust, null);
			player_subtitle_adjust_increase = (ImageView) layout.findViewById(R.id.player_subtitle_adjust_increase);
			player_subtitle_adjust_decrease = (ImageView) layout.findViewById(R.id.player_subtitle_adjust_decrease);
			player_subtitle_adjust_amount = (TextView) layout.findViewById(R.id.player_subtitle_adjust_amount);
			player_subtitle_adjust_amount.setText("" + subtitleDelay / 1000.0f);
			// each click moves the subtitles by 300 ms
			player_subtitle_adjust_increase.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					bottomBarTime = 0;
					subtitleDelay += 300;
					player_subtitle_adjust_amount.setText("" + subtitleDelay / 1000.0f);
				}
			});
			player_subtitle_adjust_decrease.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					bottomBarTime = 0;
					subtitleDelay -= 300;
					player_subtitle_adjust_amount.setText("" + subtitleDelay / 1000.0f);
				}
			});
			subAdjustPopupWindow = new PopupWindow(layout, Global.screenWidth, Global.screenHeight);
			subAdjustPopupWindow.setFocusable(false);
			subAdjustPopupWindow.setOutsideTouchable(true);
			subAdjustPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			subAdjustPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			subAdjustPopupWindow.setContentView(layout);
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			subAdjustPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
					location[0] + view.getWidth() * 3 / 2, location[1] / 3);
		}
	}
	/**
	 * Restarts the native decoder on the chosen track from the player's position, paused if
	 * playback is. It then mutes the MediaPlayer and reapplies any volume boost above the maximum.
	 * The options are passed as newline-separated values.
	 */
	class AudioDecoderThread extends Thread
	{
		public AudioDecoderThread(int index_of_audio_track)
		{
			SystemPlayer.this.index_of_audio_track = index_of_audio_track;
		}
		@Override
		public void run()
		{
			stopDecodeAudio();
			decodeAudioBySoft = true;

			nativeOpen(mCurrentPath, NativeLibrary.getSDKVersionNumber(),
					index_of_audio_track+"\n"+0
					+"\n"+1
					+"\n"+(false));
			startDecodeAudio();
			seekAudio(mgetCurrentPosition());
			if (playerState == PLAY_STATE_PAUSE)
			{
				pauseDecodeAudio();
			}
			// the system player is muted while the audio is decoded natively
			if (mSysMp!= null)
				mSysMp.setVolume(0, 0);
			if (volume > 0)
			{
				if (currenVolume > volume)
				{
					nativeSetVolumeMultiplier(currenVolume/volume);
				}
			}
		}
	}
	boolean needMiniVideoWindow = true;// whether the small video window may be shown

	/**
	 * These need their JNI library loaded before the first call.
	 */
	private native void nativeSeek(long time);
	public native void nativeClose();
	public native String nativeGetPlayInfo();
	public native float nativeGetVolumeMultiplier();
	public native int nativeOpen(String path, int sdkVersion, String options);
	public native void nativePause();
	public native void nativePlay();
	public native void nativeSetVolumeMultiplier(float multiplier);

	/**
	 * For any action while a player exists, it pauses a playing floating window or toggles
	 * full-screen playback.
	 */
	class PhoneStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( action == null) return;
			if (mSysMp != null)
			try {

				if (showingVideoWindow && small_video_window_contraller != null && small_video_window_contraller.getVisibility() == View.GONE)
					pauseSmallVideo();
				else if (!showingVideoWindow)
					switchPlayState();
			}catch(Exception e){}
		}

	}
	/**
	 * Unless playWhileScreenOff, screen off pauses and user present resumes what was playing
	 * before.
	 */
	class PhoneScreenReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context,Intent intent)
		{
			if (!Global.playWhileScreenOff && mSysMp!= null)
			{
				String action = intent.getAction();
				if (action == null)
					return;
				if(action.equals(Intent.ACTION_SCREEN_OFF))
				{
					if (showingVideoWindow)
					{
						lastState = playerState;
						if (small_video_window_contraller !=null && small_video_window_contraller.getVisibility() == View.GONE)
							pauseSmallVideo();
					}
					else if (!showingVideoWindow && playerState == PLAY_STATE_PLAY)
						switchPlayState();
				}
				else if(action.equals(Intent.ACTION_USER_PRESENT))
				{
						if (showingVideoWindow && small_video_window_contraller != null)
						{
								if (lastState == PLAY_STATE_PLAY)
								{
									startSmallVideo();
								}
						}
						else if (!showingVideoWindow && lastState == PLAY_STATE_PLAY && playerState != PLAY_STATE_PLAY)
							switchPlayState();
				}
			}
		}
    }
	/**
	 * Ringing pauses a playing floating window and shrinks it to the logo; in full screen it marks
	 * isRingCame and unlocks, so onStop releases the player. An answered call pauses, and idle
	 * does nothing.
	 */
	class PhoneCommingListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state,
				String incomingNumber)
		{
			try{
				if (mSysMp!=null)
				{
					if (mSysMp.isLooping()) {
						mSysMp.getCurrentPosition();
					}
				}
			}catch(Exception e){e.printStackTrace();return;}
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// nothing is resumed when the call ends
					if (showingVideoWindow && small_video_window_contraller != null
							&& small_video_window_contraller.getVisibility() != View.VISIBLE)
					{
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (showingVideoWindow && small_video_window_contraller != null
							&& small_video_window_contraller.getVisibility() == View.GONE)
					{
						pauseSmallVideo();
						minimizeWindow();
					}
					else if(!showingVideoWindow)
					{
						needMiniVideoWindow = false;
						isRingCame = true;
						if (mLockScreen)
							unlockPanel();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (showingVideoWindow && small_video_window_contraller != null
							&& small_video_window_contraller.getVisibility() == View.GONE)
						pauseSmallVideo();
					else if (!showingVideoWindow && playerState == PLAY_STATE_PLAY)
					{
						switchPlayState();
					}
					break;
				default:
					break;
			}
		}
	}
}
