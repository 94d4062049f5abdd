package com.talrolio.android.nil.tv;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.DanmakuLib;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.lib.screenshot.ScreenShotLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.ScreenShotDialogLib;
import java.util.ArrayList;
import java.util.HashMap;
import master.flame.danmaku.controller.IDanmakuView;

public class SystemPlayer extends BaseActivity implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {

    MarqueeText tvFileName;
    ImageButton btnSeek;
    private TextView tvSeekingTime;
    TextView tvMessage;
    private TextView tvCurrTime;
    private TextView tvDtime;
    private TextView tvSubtitle;
    ImageView imageSubtitle;

    ImageView switch_subtitle;

    /**
     * 秒
     */
    float cutStartTime;
    /**
     * In seconds, like cutStartTime. It is compared against the position divided by 1000.
     */
    float cutStopTime;

    private BatteryInfo mBatteryInfo;
    ImageView batteryCharging;

    private SubtitleLib mSubtitle;

    private IDanmakuView mDanmakuView;

    private static String filename = "";

    public static MediaPlayer mSysMp = null;
    LinearLayout mPlayContollerPanel;
    SeekBar playerSeekBar;

    SeekBar cut_seekbar;

    TextView scale_tip;
    QuickSeekView player_seek_image;

    private FrameLayout seek_layout;

    boolean isPlayerSeekBarTracking = false;
    /**
     * Playing is state 1 throughout this class. The tick, the double tap and the screenshot
     * listeners all test for it.
     */
    int playerState = 2;

    LinearLayout mTopMessagePanel;
    boolean mShownPlayContollerPanel = true;

    LinearLayout llVolumeAndLight = null;

    private int seekIngTime = 0;

    ImageView unlock = null;
    LinearLayout llSlide = null;

    MediaLibrary.MediaItem currentItem = null;

    WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

    public  static WindowManager mWindowManager = null;

    public RelativeLayout smallVideoView = null;

    SeekBar smallSeek = null;
    LinearLayout bottomBar = null;

    boolean needMiniVideoWindow = true;

    boolean showingVideoWindow = false;

    ImageView smallLogo = null;

    RelativeLayout player_playlist_layout;

    LinearLayout downloadLayout = null;
    LinearLayout subtitleCalibratLayout = null;

    int bottomBarTime = 0;
    int rightToolsBarTime = 0;

    int currentTime = 0;

    int lastState = -1;

    ArrayList<OpenSubtitleData> subtitleList;

    boolean isHomeKeyPressed;

    boolean isCut = false;

    boolean isCutPlay = false;


    int times = 0;

    ImageButton player_video_cut_btn;

    LinearLayout llSlideBarLeft;


    /**
     * Periodic tick: updates progress bar and panels.
     */
    private Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {

            // The whole tick does nothing while the seek bar is being dragged or playback is not
            // in state 1, so the hide counters, subtitles and progress all freeze while paused.
            if (!isPlayerSeekBarTracking && playerState == 1) {
                bottomBarTime++;

                // Seven playing ticks without a reset hide the controller panel, or the soft key
                // bar if the panel is already hidden. Seek clicks reset bottomBarTime to 0 to
                // restart the count.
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

                rightToolsBarTime++;

                // rightToolsBarTime is not reset here, so once it reaches 7 every later tick
                // clicks llSlideBarLeft for as long as llSlide is shown.
                if (rightToolsBarTime >= 7) {
                    if (llSlide.isShown()) {
                        llSlideBarLeft.performClick();
                    }
                }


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
                    if (playerState == 1) {
                        // currTime is in milliseconds and cutStopTime in seconds, so the position
                        // is divided down first. The long division truncates, so with cutStopTime
                        // 13.0 playback at 12999 ms (12 s) continues and stops at 13000 ms.
                        if (currTime / 1000 >= cutStopTime) {
                            switchPlayState();
                            isCutPlay = false;
                            // After the cut preview stops, the cut bar jumps back to the start so
                            // the next preview begins from cutStartTime.
                            cut_seekbar.setProgress((int) cutStartTime);
                        }
                    }
                }

                if (currTime >= dtime && dtime > 0) { //线程延时较大，时间可能不会恰好相等，所以用 >=

                    if (mLockScreen) {
                        unlockPanel();
                    }

                    if (!showingVideoWindow) {
                        playNextOrPrev(true);
                    } else {

                        if (mWindowManager != null) {
                            if (smallVideoView != null) {
                                // The mini window view may no longer be attached, so a failed
                                // removal is ignored and teardown continues.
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
                        // isPlaying can throw if mSysMp is null or the player is already in an
                        // invalid state. A failure is treated as not playing, so release is
                        // skipped.
                        try {
                            isPlaying = mSysMp.isPlaying();
                        } catch (Exception e) {
                        }

                        if (isPlaying) {
                            release(mSysMp);
                        }

                    }

                }

                if (playerState == 1) {

                    if (dtime > 0) {
                        if (player_seek_image.isShown()) {
                            player_seek_image.setProgress((int) ((currentTime * 100) / dtime));
                        }
                    }

                    tvCurrTime.setText(CMPlayer.playtime2Display(currTime));
                    tvDtime.setText(CMPlayer.playtime2Display(dtime));

                    // The seek bar works in whole seconds. A duration of 125400 ms gives a max of
                    // 125.
                    playerSeekBar.setMax((int) dtime / 1000);
                    playerSeekBar.setProgress((int) currTime / 1000);

                    if (isCut) {
                        if (isCutPlay) {
                            cut_seekbar.setProgress((int) currTime / 1000);
                        }
                    }
                }


                if (smallSeek != null && dtime != 0) {
                    // The product is a long, so the percentage is safe for long files. For
                    // example, 30000 ms of 120000 ms gives 25.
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
    public int subtitleDelay = 0;

    View.OnClickListener seekOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currPosition = mgetCurrentPosition();
            int dur = mgetDuration();

            // btnSeek seeks forward, tvSeekingTime applies the accumulated seekIngTime seconds and
            // clears it, and any other view seeks backward.
            if (v == btnSeek) {
                bottomBarTime = 0;
                // The step is either SEEK_INTERVAL_MIN seconds or SEEK_INTERVAL_MIN percent of the
                // duration. With a step of 10 and a 600000 ms file, percent mode moves 60000 ms.
                if (Global.seek_by_percent == false)
                    currPosition += CMPlayer.SEEK_INTERVAL_MIN * 1000;
                else {
                    currPosition += (CMPlayer.SEEK_INTERVAL_MIN * dur / 100);
                    if (currPosition > dur)
                        currPosition = dur;
                }
            } else if (v == tvSeekingTime) {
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

            // Reaching or passing the end plays the next item instead of seeking. In percent mode
            // a forward step is clamped to dur, so it always lands here at the end.
            if (currPosition >= dur) {
                playNextOrPrev(true);
            } else {

                if (currPosition > dur)
                    currPosition = dur - 1;
                if (currPosition < 0)
                    currPosition = 0;
                sendMessage(3, currPosition);

                playerSeek(currPosition);
            }
        }
    };

    boolean isFirst = true;
    boolean isCutFirst = true;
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


    boolean isFromSmallToNormal = false;

    boolean isStopped = false;


    /**
     * 消息处理部分
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message codes: 0 toggles the panel, 1 hides the volume/brightness overlay and scale
            // tip, 2 shows the subtitle switch only when the item has subtitles, 3 hides the
            // subtitle views, 4 loads chosen subtitles, and 6 adds a danmaku.
            switch (msg.what) {
                case 0:
                    switchPlayContollerPanel();
                    break;
                case 1:
                    llVolumeAndLight.setVisibility(View.GONE);
                    scale_tip.setVisibility(View.GONE);
                    break;
                case 2:
                    if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size() > 0) {
                        switch_subtitle.setVisibility(View.VISIBLE);
                    } else {
                        switch_subtitle.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                	tvSubtitle.setVisibility(View.GONE);
                	imageSubtitle.setVisibility(View.GONE);
                    break;
                case 4: {
                    // 加载选中的字幕并切换
                    HashMap<String, String> selectedSubtitleList = (HashMap<String, String>) msg.obj;
                    // msg.obj must be a HashMap<String, String>. A null or empty map is ignored,
                    // so no subtitle switch happens.
                    if (selectedSubtitleList != null && selectedSubtitleList.size() > 0) {
                        addSubtitle(null, selectedSubtitleList);
                        exchangeSubtitle();
                    }
                    break;
                }

                case 6:
                    // msg.obj must be non-null because its text becomes the danmaku content. arg1
                    // is passed through with it.
                    mDanmakuView.addDanmaku(DanmakuLib.getBaseDanmuku(SystemPlayer.this, msg.obj.toString(), msg.arg1));

                    break;

                default:
                    break;
            }

        }
    };

    boolean isDestroied = false;

    /**
     * 电源管理
     */
    PowerManager.WakeLock mWakeLock = null;
    boolean isScrrenOn = false;

    /**
     * 音量
     */
    int volume = 0;
    int volumeShowTime = 0;
    int lightShowTime = 0;

    /**
     * 是否正在通过手势滚动屏幕
     */
    boolean isGestureScrolling = false;

    /****
     * 截屏
     ***/
    ScreenShotLib mScreenShotLib = null;

    boolean isScreenShoting = false;

    boolean isScreenShotCancel = false;
    ScreenShotDialogLib mScreenShotDialogLib = null;
    ScreenShotDialogLib.ScreenShotDialogListener mScreenShotDialogListener = new ScreenShotDialogLib.ScreenShotDialogListener() {
        @Override
        public void onDismiss() {
            isScreenShoting = false;

            if (mScreenShotDialogLib != null) {
                // Playback resumes only if the shot was not shared and the player was playing
                // before (lastState 1). playerState is forced to 0 first so switchPlayState starts
                // from a paused state.
                if (mScreenShotDialogLib.isShare == false) {
                    if (lastState == 1 && playerState != 1) {
                        playerState = 0;
                        switchPlayState();
                    }
                }
            }

            mScreenShotDialogLib = null;
        }
    };
    private ScreenShotLib.ScreenShotListener mScreenShotListener = new ScreenShotLib.ScreenShotListener() {

        // Only the ScreenShotBean overload reacts. This one and the next do nothing.
        @Override
        public void onFinished(int _index, int _total, Bitmap screenShot) {

        }

        @Override
        public void onFinished(int _index, String _status, Bitmap screenShot) {

        }

        @Override
        public void onFinished(int _index, ScreenShotBean _data, Bitmap screenShot) {
            screenShotProgress.dismiss();
            // A cancelled capture only frees the bitmap and shows no dialog.
            if (isScreenShotCancel == true) {
                if (screenShot != null) {
                    if (!screenShot.isRecycled()) {
                        screenShot.recycle();
                    }
                }

            } else if (screenShot == null) {

                // A failed capture resumes playback the same way dismissing the dialog does.
                if (lastState == 1 && playerState != 1) {
                    playerState = 0;
                    switchPlayState();
                }
            } else {
                showScreenShotDialog(screenShot, _data);
            }
        }
    };


    private boolean mLockScreen = false;
    private int mLockTipsHideTime = 0;
    private boolean mLastLockScreen = false;

    LinearLayout toolsBar = null;

    int topBarHeight = 0;


    int minWidth = Global.windowMiniWidth;
    int minHeight = 0;
    int maxWidth = 0;
    int maxHeight = 0;

    int miniVideoWidth = 0;
    int miniVideoHeight = 0;

    float videoScale = 0;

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

            // Any touch on the mini window brings its tool and bottom bars back.
            if (toolsBar.getVisibility() == View.GONE) {
                toolsBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // The finger's offset from the window origin is kept so dragging moves the
                    // window without jumping to the finger.
                    disX = endX - wmParams.x;
                    disY = endY - wmParams.y;
                    action_mode = DRAG;

                    hasDoubleClicked = false;
                    // Double tap: the first DOWN records the time and window position. The second
                    // counts as a double tap if it comes within 900 ms and the window moved under
                    // 20 px. Both times are then cleared, so a third tap starts a new pair.
                    if (firstClickTime == 0) {
                        startPointX = wmParams.x;
                        startPointY = wmParams.y;
                        firstClickTime = System.currentTimeMillis();
                    } else {
                        if (secondClickTime == 0) {
                            // These locals shadow the drag offsets above. They measure window
                            // movement, not finger movement.
                            int disX = wmParams.x - startPointX;
                            int disY = wmParams.y - startPointY;

                            double distance = Math.sqrt(disX * disX + disY * disY);

                            secondClickTime = System.currentTimeMillis();
                            // Distance is compared between window positions, so dragging the
                            // window between taps cancels the double tap.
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

                    // The double tap toggles playback on release, not on press.
                    if (hasDoubleClicked) {
                        if (playerState == 1) {
                            pauseSmallVideo();
                        } else {
                            startSmallVideo();
                        }

                    }

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Pinch zoom starts only when the second finger lands more than 30 px from the
                    // first; otherwise the gesture stays a drag.
                    if (oldDist > 30f) {
                        action_mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (action_mode == DRAG) {
                        updateViewPosition((int) (endX - disX), (int) (endY - disY));
                    } else {
                        newDist = spacing(event);

                        // oldDist is never updated during the pinch, so once the fingers differ by
                        // more than 10 px every further move keeps scaling. Only every third such
                        // event is applied, each by 7 percent up or down.
                        if (Math.abs(newDist - oldDist) > 10f) {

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


            // Returning false for smallLogo lets its own click handling run. Touches on other
            // views are consumed here.
            return smallLogo != v ? true : false;
        }
    };

    PopupWindowCreateLib mSutitleChoiceDialogCreateLib = null;
    AlertDialog screenShotProgress;

}
