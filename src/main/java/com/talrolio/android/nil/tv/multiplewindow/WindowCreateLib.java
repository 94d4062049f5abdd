/*
 * Hosts one MoboVideoView in a floating system window and drives it from overlay controls and
 * touch gestures. addVideoView puts the video into the inflated layout, registers the playback
 * listener and calls initWindowManager. That method adds the layout to the WindowManager and
 * starts a one-second timer that hides the control bars. A single wmParams object holds the
 * position and size of whichever window is showing: the full layout, or the small logo window that
 * minisizeWindow adds and restoreWindow removes. Touches drag the window or, with two fingers,
 * zoom the video, and removeView stops playback, detaches both windows and cancels the timer.
 */
package com.talrolio.android.nil.tv.multiplewindow;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrolio.android.nil.tv.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * init runs from the constructor, so the view fields are set before addVideoView. mWindowManager
 * and mMoboVideoView stay null until addVideoView, and the listeners that use them rely on it
 * having run.
 */
public class WindowCreateLib {
    Context mContext = null;
    RelativeLayout layout = null;
    FrameLayout smallVideoViewLayout = null;
    LayoutInflater inflater = null;
    MoboVideoView mMoboVideoView = null;
    LinearLayout topLayout = null, bottomLayout = null;
    ImageButton topLogo, topEntrance, topClose,topIncrease,topDecrease;
    ImageView bottomPlay;
    ImageView small_video_window_contraller = null;
    TextView subtitleView = null;
    SeekBar playProgress = null;
    ImageView mutipleLogo = null;
    WindowManager mWindowManager = null;
    /**
     * Shared by the layout window and the logo window: drags move its x and y, and its width and
     * height switch between the video size and the logo size.
     */
    LayoutParams wmParams = new LayoutParams();
    OnStateChangedListener mOnStateChangedListener = null;

    /**
     * Dispatches by comparing the clicked view with each control field, so a view with no matching
     * branch does nothing.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == topClose) {
                mMoboVideoView.stop();
                mMoboVideoView.setVisibility(View.GONE);
                // Reports the finish through the playback listener, so closing takes the same
                // teardown path as a video that ends on its own.
                if (mOnVideoPlayedStateChangedListener != null)
                    mOnVideoPlayedStateChangedListener
                            .onFinished(mMoboVideoView.indexFlag);
            } else if (v == topLogo) {
                minisizeWindow();
            } else if (v == mutipleLogo) {
                restoreWindow();
            } else if (v == topEntrance) {
                // NEW_TASK is needed because the start goes through the application context, which
                // is not an activity; the intent names the hosting context's own class.
                Intent i = new Intent(mContext, mContext.getClass());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setAction(Intent.ACTION_MAIN);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                mContext.getApplicationContext().startActivity(i);
            } else if (v == bottomPlay) {
                // Toggles playback and shows the icon for the next action: the play icon while
                // paused, the pause icon while playing.
                if (mMoboVideoView.isPlaying()) {
                    mMoboVideoView.pause();
                    bottomPlay
                            .setBackgroundResource(R.drawable.videoplayer_control_play);
                } else {
                    mMoboVideoView.startPlay();
                    bottomPlay
                            .setBackgroundResource(R.drawable.videoplayer_control_pause);
                }
            } else if (v == topIncrease) {
                mMoboVideoView.increase();
            } else if (v == topDecrease) {
                mMoboVideoView.decrease();
            }
        }
    };
    /**
     * Seeks only when the finger lifts, not on each progress step; the bar's 0-100 value is passed
     * to seekTo as it is.
     */
    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mMoboVideoView.seekTo(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        }

    };
    OnVideoPlayedStateChangedListener mOnVideoPlayedStateChangedListener = new OnVideoPlayedStateChangedListener() {

        boolean resize = false;

        @Override
        public void onStart() {
            // Converts the position to a percentage for the 0-100 bar, e.g. position 30000 of
            // duration 120000 gives 25; the zero check avoids dividing by zero before the duration
            // is known.
            if (mMoboVideoView.duration != 0)
                playProgress.setProgress(mMoboVideoView.currentPosition * 100
                        / mMoboVideoView.duration);

            bottomPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
        }

        @Override
        public void onFinished(int index) {
            // Tears down this window, then hides the view in the activity's viewCreateLibArray
            // slot for indexFlag; the context must be a MultipleWindowActivity or the cast throws
            // ClassCastException.
            removeView();
            mMoboVideoView.setVisibility(View.GONE);
            ((MultipleWindowActivity) mContext).viewCreateLibArray[mMoboVideoView.indexFlag]
                    .invisibleView();
            // The activity finishes once no video is left showing.
            if (((MultipleWindowActivity) mContext).showingVideoCount() == 0) {
                ((MultipleWindowActivity) mContext).finish();
            }
        }

        @Override
        public void onSizeChanged(int index, int width, int height) {
            // Puts the new size into the shared wmParams, sizes the video to it centred in its
            // frame, remeasures the frame at exactly that size and pushes the params to the window
            // manager; any exception along the way is swallowed.
            wmParams.width = width;
            wmParams.height = height;
            try {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                        height, Gravity.CENTER);
                mMoboVideoView.setLayoutParams(lp);
                smallVideoViewLayout.measure(MeasureSpec.makeMeasureSpec(
                        width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                                height, MeasureSpec.EXACTLY));
                layout.layout(wmParams.x, wmParams.y, wmParams.x +wmParams.width, wmParams.y +wmParams.height);
                mWindowManager.updateViewLayout(layout, wmParams);
                
            } catch (Exception e) {
            }
        }

        @Override
        public void onProgressChanged(int index, int progress) {
            // The bar's max is 100, so the progress is read on that scale and larger values show
            // as full.
            playProgress.setProgress(progress);

        }
    };
    /**
     * One listener serves the layout, the video view and the logo, so its fields keep the gesture
     * state across events from any of them.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        float disX = 0, disY = 0;
        float oldDist = 1f, newDist = 1f;
        final int scaleBase = 30;
        float endX, endY;
        int action_mode = NONE;
        long startTime = 0, endTime = 0;
        int flag = 0;

        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Raw coordinates are screen-based, so they stay valid while the window itself moves
            // under the finger.
            endX = event.getRawX();
            endY = event.getRawY();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the finger's offset from the window origin; e.g. a touch at raw (150, 400)
                // on a window at (100, 300) gives (50, 100), so a move to (200, 450) places the
                // window at (150, 350).
                disX = endX - wmParams.x;
                disY = endY - wmParams.y;
                updateViewPosition(wmParams.x, wmParams.y);
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                action_mode = DRAG;
                startTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Any move restarts the timer's auto-hide count.
                showTime = 0;
                if (action_mode == DRAG) {
                    updateViewPosition((int) (endX - disX),
                            (int) (endY - disY));
                } else {
                    // In zoom mode, a change of more than 10 pixels from the distance at the
                    // second finger's press steps the video size. flag++ % 3 lets only every third
                    // such event act: with oldDist 100, distances 115, 118 and 120 give one
                    // increase. oldDist is not updated, so holding the spread keeps stepping.
                    newDist = spacing(event);
                    if (Math.abs(newDist - oldDist) > 10f
                            && flag++ % 3 == 0) {
                        if (newDist - oldDist > 10f) {
                            mMoboVideoView.increase();
                        } else if (oldDist - newDist > 10f) {
                            mMoboVideoView.decrease();
                        }
                        
                    }
                }
                break;
            // Lifting any finger ends the gesture and toggles playback, after drags and pinches as
            // well; the controller icon is shown while paused.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                action_mode = NONE;
                endTime = System.currentTimeMillis();
                if (mMoboVideoView.isPlaying()) {
                    small_video_window_contraller.setVisibility(View.VISIBLE);
                    mMoboVideoView.pause();
                } else {
                    small_video_window_contraller.setVisibility(View.GONE);
                    mMoboVideoView.startPlay();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to zoom only when the two are more than 30 pixels
                // apart; otherwise the mode stays as it was.
                oldDist = spacing(event);
                if (oldDist > scaleBase) {
                    action_mode = ZOOM;
                }
                break;
            }

            // a short tap on the minimized logo is left to the click listener
            if (v == mutipleLogo&&endTime - startTime < 300) {
                return false;
            }

            // Every other touch is consumed, so a drag or a press of 300 ms or more on the logo
            // does not also fire its click and restore the window.
            return true;
        }
    };

    /**
     * Timer ticks that found a bar visible since the last move or hide; the timer thread counts it
     * up and touch moves set it back to 0.
     */
    int showTime = 0;
    Timer mTimer = null;
    TimerTask task = null;
    /**
     * The timer runs off the UI thread, so hiding the bars is posted here; this Handler uses the
     * looper of the thread that creates the object.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }

    };

    /**
     * Builds the views only; nothing is shown until addVideoView.
     */
    public WindowCreateLib(Context con) {
        mContext = con;
        inflater = LayoutInflater.from(con);
        init();
    }

    void init() {
        // Inflated with no parent because it becomes the root of its own window.
        layout = (RelativeLayout) inflater.inflate(R.layout.window_layout,
                null);
        smallVideoViewLayout = (FrameLayout) layout
                .findViewById(R.id.small_video_view_layout);

        // The logo is built in code and shown in its own window while minimized; touch and click
        // both reach it.
        mutipleLogo = new ImageView(mContext);
        mutipleLogo.setBackgroundResource(R.drawable.mobo_small);
        mutipleLogo.setOnTouchListener(mOnTouchListener);
        topLayout = (LinearLayout) layout.findViewById(R.id.top_layout);
        bottomLayout = (LinearLayout) layout.findViewById(R.id.bottom_layout);
        topLogo = (ImageButton) layout.findViewById(R.id.top_logo);
        topEntrance = (ImageButton) layout.findViewById(R.id.top_entrance);
        topClose = (ImageButton) layout.findViewById(R.id.top_close);
        topIncrease = (ImageButton) layout.findViewById(R.id.top_increase);
        topDecrease= (ImageButton) layout.findViewById(R.id.top_decrease);
        bottomPlay = (ImageView) layout.findViewById(R.id.bottom_play);
        small_video_window_contraller = (ImageView) layout
                .findViewById(R.id.small_video_view_contraller);
        // The pause indicator starts hidden; the touch listener shows it when a tap pauses.
        small_video_window_contraller.setVisibility(View.GONE);
        subtitleView = (TextView) layout.findViewById(R.id.subtitle_view);
        playProgress = (SeekBar) layout.findViewById(R.id.bottom_progress);

        topLogo.setOnClickListener(mOnClickListener);
        topEntrance.setOnClickListener(mOnClickListener);
        topClose.setOnClickListener(mOnClickListener);
        bottomPlay.setOnClickListener(mOnClickListener);
        topIncrease.setOnClickListener(mOnClickListener);
        topDecrease.setOnClickListener(mOnClickListener);
        mutipleLogo.setOnClickListener(mOnClickListener);

        // Progress is a percentage: onStart and seeking both use this 0-100 scale.
        playProgress.setMax(100);

        playProgress
                .setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        layout.setOnTouchListener(mOnTouchListener);

    }

    void initWindowManager() {
        mWindowManager = (WindowManager) mContext
                .getApplicationContext().getSystemService(
                        Context.WINDOW_SERVICE);

        // A system alert window floats over other apps and needs the overlay permission. It takes
        // no focus and only the touches on itself, so the keys and the touches elsewhere go on to
        // the screens beneath.
        wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // Top-left gravity makes x and y absolute screen offsets, which the drag arithmetic in the
        // touch listener relies on.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        int width = mMoboVideoView.viewWidth;
        int height = mMoboVideoView.viewHeight;
        // Falls back to 320x180 when the video reports no size yet.
        if (width == 0 || height == 0) {
            width = 320;
            height = 180;
        }
        wmParams.width =width;
        wmParams.height = height;
        wmParams.x = 0;
        // stack the windows vertically by their index
        wmParams.y = wmParams.height * mMoboVideoView.indexFlag;

        // With the 180 fallback height, index 2 starts at y 360. The video is then measured to
        // exactly the window size.
        mWindowManager.addView(layout, wmParams);
       
      mMoboVideoView.measure(MeasureSpec.makeMeasureSpec(
      wmParams.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
      wmParams.height, MeasureSpec.EXACTLY));

        // hides the control bars once they have been shown for a while, ticking once a second
        mTimer = new Timer();
        task = new TimerTask() {

            @Override
            public void run() {

                if (topLayout.getVisibility() == View.VISIBLE
                        || bottomLayout.getVisibility() == View.VISIBLE) {
                    // showTime++ > 7 fires on the ninth tick that finds a bar visible, about nine
                    // seconds, and then resets the count.
                    if (showTime++ > 7) {
                        showTime = 0;
                        mHandler.sendEmptyMessage(0);
                    }
                }

            }
        };
        // First tick one second after the window is added, then every second.
        mTimer.schedule(task, 1000, 1000);

    }

    /**
     * Each step sits in its own try block, so a failure such as removing a window that is not
     * attached does not skip the rest. A second call finds the timer and task already null, and
     * its window removals fail inside their catch blocks.
     */
    public void removeView() {
        try {
            if (mMoboVideoView != null) {
                mMoboVideoView.stop();
            }
        } catch (Exception e) {
            
        }
        try {
            if (smallVideoViewLayout != null && mMoboVideoView != null)
                smallVideoViewLayout.removeView(mMoboVideoView);
            if (mWindowManager != null && layout != null) {
                // Detaching the touch listener stops the video from calling back into this object.
                mMoboVideoView.setOnTouchListener(null);
                try {
                    layout.removeView(mMoboVideoView);
                    mWindowManager.removeView(layout);
                } catch (Exception e) {
                    
                }
                // mutipleLogo is attached only while minimized, so removing it can throw, and
                // that is ignored.
                try {
                    mWindowManager.removeView(mutipleLogo);
                } catch (Exception e) {
                    
                }
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (task != null) {
                task.cancel();
                task = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Order matters: the video must be in smallVideoViewLayout before initWindowManager adds the
     * layout, and initWindowManager sets wmParams before the video's layout params are taken from
     * it. Index 0 draws the video beneath the frame's other children.
     */
    public void addVideoView(MoboVideoView videoView) {
        if (videoView != null) {
            try {
                mMoboVideoView = videoView;
                mMoboVideoView
                        .setOnVideoPlayedStateChangedListener(mOnVideoPlayedStateChangedListener);
                mMoboVideoView.setOnTouchListener(mOnTouchListener);
                smallVideoViewLayout.addView(mMoboVideoView, 0);
                initWindowManager();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        wmParams.width, wmParams.height, Gravity.CENTER);
                mMoboVideoView.setLayoutParams(lp);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves whichever window is showing, the full layout when it is visible and the logo window
     * otherwise; any exception, such as from a window that is not attached, is ignored.
     */
    private void updateViewPosition(int x, int y) {
        wmParams.x = x;
        wmParams.y = y;
        try {
            if (layout.getVisibility() == View.VISIBLE)
                mWindowManager.updateViewLayout(layout, wmParams);
            else
                mWindowManager.updateViewLayout(mutipleLogo, wmParams);
        } catch (Exception e) {
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    /**
     * The logo is added as a second window at the current x and y with the logo button's measured
     * size. The full layout stays attached but GONE. restoreWindow removes the logo window and gives
     * the shared wmParams the video's size again, for the layout window.
     */
    public void minisizeWindow() {
        // Pauses first, then tells the listener by index that the video is hidden.
        mMoboVideoView.pause();
        if (mOnStateChangedListener != null)
            mOnStateChangedListener.invisibleVideoView(mMoboVideoView.indexFlag);
        // The logo takes the top logo button's measured size, so that button must have been laid
        // out; x and y are kept, so the logo appears at the window's corner.
        wmParams.width = topLogo.getMeasuredWidth();
        wmParams.height = topLogo.getMeasuredHeight();
        mWindowManager.addView(mutipleLogo, wmParams);
        layout.setVisibility(View.GONE);
        mutipleLogo.setVisibility(View.VISIBLE);
    }

    public void restoreWindow() {
        if (mOnStateChangedListener != null)
            mOnStateChangedListener.visibleVideoView(mMoboVideoView.indexFlag);
        layout.setVisibility(View.VISIBLE);
        if (small_video_window_contraller != null)
            small_video_window_contraller.setVisibility(View.GONE);
        mutipleLogo.setVisibility(View.GONE);
        // Removing the logo needs it attached, which holds when this runs from a click on the logo
        // while minimized.
        mWindowManager.removeView(mutipleLogo);
        // Width and height come straight from viewWidth and viewHeight, without the 320x180
        // fallback that initWindowManager applies.
        wmParams.width = mMoboVideoView.viewWidth;
        wmParams.height = mMoboVideoView.viewHeight;
        mWindowManager.updateViewLayout(layout, wmParams);
    }

    /**
     * Pixel distance between the first two pointers, or 0 with fewer than two, which keeps a
     * single finger below the 30-pixel zoom threshold; e.g. pointers at (0, 0) and (30, 40) give
     * 50.
     */
    private float spacing(MotionEvent event) {
        float distance = 0;
        if (event.getPointerCount() >= 2) {
            try {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                distance = FloatMath.sqrt(x * x + y * y);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return distance;
    }

    /**
     * Lets the owner track which indexed video is minimized: minisizeWindow calls
     * invisibleVideoView and restoreWindow calls visibleVideoView.
     */
    public interface OnStateChangedListener {
        public void invisibleVideoView(int index);

        public void visibleVideoView(int index);
    }

}
