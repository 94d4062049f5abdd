package com.talrolio.android.nil.tv;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.view.QuickSeekView;
import java.util.ArrayList;

public class CMPlayer extends BaseActivity {

    int h;
    int w;
    private SubtitleLib mSubtitle;
    int playerState = 2;
    boolean mShownPlayContollerPanel = true;
    String fileName = "";
    ArrayList<OpenSubtitleData> subtitleList;
    int innerSubtitleCount = 0;
    MediaLibrary.MediaItem currentItem = null;
    ImageView small_video_window_contraller = null;
    boolean needMiniVideoWindow = true;
    boolean showingVideoWindow = false;
    ProgressBar searchProgress = null;
    boolean isRingCame = false;
    public int subtitleDelay = 0;
    int bottomBarTime = 0;
    boolean isGestureScrolling = false;
    private boolean mLockScreen = false;
    int lastState = 0;
    boolean isHomeKeyPressed;
    boolean isCut;
    PopupWindow subAdjustPopupWindow;

    /**
     * 视频播放结束和退出时根据设置，确定是否记忆声音和亮度
     */
    public void stopPlay() {
        // Volume and brightness are kept both under a per-file key and as global defaults, so the
        // next file starts from the last values. A value of -1 means it was not changed and
        // nothing is written. Nothing is saved while gestures are turned off.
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
        // Cleared before finish so closing the player does not leave a mini window open.
        needMiniVideoWindow = false;
        if (mSubtitle != null) {
            mSubtitle.closeAllSubtitle();
            // Subtitles are closed and the reference dropped before finish, so a second call skips
            // them.
            mSubtitle = null;
        }
        finish();
    }


    class HideScaleTipThread extends Thread {

        public void run() {
            try {
                // Waits 3 seconds, then asks the handler to hide the scale tip only if it is still
                // visible. An interrupt ends the wait without sending anything.
                Thread.sleep(3000);
                if (scale_tip.getVisibility() == View.VISIBLE) {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    QuickSeekView player_seek_image;
    TextView player_subtitle_adjust_amount;
    ImageView player_subtitle_adjust_increase;
    ImageView player_subtitle_adjust_decrease;
    ImageView player_quick_seek_visible;
    ImageView player_quick_seek_invisible;
    TextView scale_tip;

    void exchangeQuickSeek(boolean needQuickSeek) {
        // Swaps the quick-seek image and the normal seek bar; the button that shows quick seek
        // never appears for music files.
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

    public void showSubtitleAdjustDialog(View view) {
        // Each tap restarts the bottomBarTime count, as do the increase and decrease buttons
        // below.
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

        // subtitleDelay is held in milliseconds and shown in seconds: 600 displays as "0.6", -300
        // as "-0.3".
        player_subtitle_adjust_amount.setText(""
                + (subtitleDelay / 1000f));
        player_subtitle_adjust_increase
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        bottomBarTime = 0;

                        // Steps are 300 ms with no upper or lower bound, so the delay can become
                        // negative.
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
        // Not focusable and closed by outside touches, so the player keeps receiving input while
        // it is open.
        subAdjustPopupWindow.setFocusable(false);
        subAdjustPopupWindow.setOutsideTouchable(true);
        // Created at full screen size, then shrunk to wrap its content before being shown.
        subAdjustPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        subAdjustPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        subAdjustPopupWindow.setContentView(subtitleAdjustLayout);


        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Placed one and a half view widths to the right of the anchor's left edge, at a third of
        // its height on screen: a view at (100, 600) that is 80 wide puts the popup at (220, 200).
        subAdjustPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() * 3 / 2,
                location[1] / 3);
    }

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

    public native int nativeOpen(String path, int openFlag, String extra, int extraFlag);

    public native void nativePause();

    public native void nativePlay();

    public native void nativeSetIsAudioFile();

    public native void nativeSetPlayMultiplier(float multiplier);

    public native void nativeSetVolumeMultiplier(float multiplier);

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
            // A null list counts as zero rows.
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

            // A new row is inflated for every call and convertView is never reused. The row's tag
            // carries its subtitle data.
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
            // Every row reports itself disabled.
            return false;
        }
    }

    DialogInterface.OnClickListener onClickListener;

    LinearLayout searchSubtitleOnline;
    LinearLayout switchSubtitle;
    Button onLineSubtitleBut;
    SeekBar playerSeekBar;

    class OpensubtitleRunnable implements Runnable {

        int flag = 0;

        public OpensubtitleRunnable(int flag) {
            this.flag = flag;
        }

        public void run() {
            // A flag of 1 only reveals the switch-subtitle button when the item holds more than
            // innerSubtitleCount + 1 subtitles. Any other flag ends an online search and needs
            // subtitleList to be non-null.
            if (flag != 1) {
                searchSubtitleOnline.setEnabled(true);
                onLineSubtitleBut.setEnabled(true);
                searchProgress.setVisibility(View.GONE);
                String[] subtitleArray = new String[subtitleList.size()];
                for (int i = 0; i < subtitleList.size(); i++) {
                    OpenSubtitleData tempData = subtitleList.get(i);
                    // Each choice shows the file name and the language on two lines.
                    subtitleArray[i] = tempData.SubFileName + "\r\n" + tempData.LanguageName;
                }
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CMPlayer.this);
                    builder.setTitle(getString(R.string.app_name));

                    // -1 leaves no choice preselected.
                    builder.setSingleChoiceItems(subtitleArray, -1, onClickListener);

                    // Any failure while building or showing the dialog is dropped, so the search
                    // then ends with no choices shown.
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
                        // With the small window showing and its controller hidden, the call pauses
                        // and minimizes that window instead of touching the full player.
                        pauseSmallVideo();
                        minimizeWindow();

                    } else {
                        if (!showingVideoWindow) {
                            // In the full player a ringing call clears needMiniVideoWindow, marks
                            // the call, and lifts any screen lock so the user can reach the phone.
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
                            // switchPlayState is called only from state 1, so picking up a call
                            // can only leave that state, never enter it.
                            if (playerState == 1) {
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                // Any broadcast with a non-null action pauses, whatever the action is; every
                // exception is dropped.
                if (action != null) {
                    if (showingVideoWindow
                            && small_video_window_contraller != null
                            && small_video_window_contraller.getVisibility() == View.GONE) {
                        pauseSmallVideo();
                    } else {
                        if (!showingVideoWindow) {
                            if (playerState == 1) {
                                switchPlayState();
                            }

                        }
                    }
                }
            } catch (Exception error) {
            }
        }
    }

    class PhoneScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With playing while the screen is off enabled, both screen off and unlock are ignored
            // entirely.
            if (!Global.playWhileScreenOff) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {

                        if (showingVideoWindow) {
                            // Records the state before pausing, because unlocking resumes the
                            // small window only if it was in state 1 here.
                            lastState = playerState;
                            if (small_video_window_contraller != null
                                    && small_video_window_contraller.getVisibility() == View.GONE) {
                                pauseSmallVideo();
                            }

                        } else {
                            if (!showingVideoWindow) {
                                if (playerState == 1) {
                                    switchPlayState();
                                }

                            }
                        }
                    } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                        if (showingVideoWindow
                                && small_video_window_contraller != null) {
                            if (lastState == 1) {
                                startSmallVideo();
                            }
                        } else {
                            if (!showingVideoWindow) {
                                // Resumes only if the player was in state 1 when the screen went
                                // off and is not already in state 1, so unlocking never starts a
                                // video that was paused beforehand.
                                if (lastState == 1 && playerState != 1) {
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
     * 监听Home键的Receiver
     */
    public class HomeKeyBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_HOME_KEY = "homekey"; // home key
        /**
         * Reason sent when home is long-pressed to open recent apps; nothing is done for it.
         */
        static final String SYSTEM_RECENT_APPS = "recentapps"; //long home key

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        // Set only here and never cleared in this class.
                        isHomeKeyPressed = true;
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) {
                        // recent apps: nothing to do
                    }
                }
            }
        }
    }

    float currentLight;
    /**
     * -1 marks an unchanged value that stopPlay does not save; currentLight uses the same mark.
     */
    float currenVolume;//原始声音值

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap toggles playback and makes sure the controller panel is visible, but does
            // nothing while isCut is set.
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
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press takes a screenshot, except for music files.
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
                // Any scroll restarts the bottomBarTime count.
                bottomBarTime = 0;
                int touch_y_start = (int) e1.getY();
                int touch_x_start = (int) e1.getX();
                int touch_x_distance = (int) (e2.getX() - e1.getX());
                // Cast to int before being stored as a float, so fractions of a pixel are dropped.
                float touch_y_percent = (int) (e2.getY() - e1.getY());
                // Ratio of vertical to horizontal travel since the gesture began; above 1 the
                // swipe is mostly vertical. With no horizontal travel the float division gives
                // Infinity, which counts as vertical, but with no travel at all it gives NaN,
                // which fails the test and falls to the seek branch.
                float touch_check = Math.abs((e1.getY() - e2.getY())
                        / (e1.getX() - e2.getX()));
                // The real screen size is fetched lazily, on the first scroll that finds either
                // dimension unset.
                if (w == 0 || h == 0) {
                    Global.getRealSize(CMPlayer.this);
                    h = Global.realScreenHeight;
                    w = Global.realScreenWidth;
                }
                // Integer arithmetic before the float store: with w = 1080 this is 810, and w / 4
                // is 270.
                float per_3_4 = w * 3 / 4;
                if (touch_check > 1) {//判断是否竖直滑动

                    if (e2.getX() < w / 4) {
                        if (!Setting.CLOSE_GUESTURE) {
                            // The distance is negated because screen y grows downward, so an
                            // upward swipe gives a positive change. Only the left quarter of the
                            // width adjusts brightness, only the right quarter adjusts volume, and
                            // the middle half does nothing on a vertical swipe.
                            changeLight(-touch_y_percent);
                        }
                    } else if (e2.getX() > per_3_4) {
                        if (!Setting.CLOSE_GUESTURE) {
                            changeVolume(-touch_y_percent);
                        }
                    }
                } else {
                    // Seeks on the first scroll event of a gesture, then only when the horizontal
                    // distance is a multiple of 3 pixels, which thins out seek calls during a long
                    // drag.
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
