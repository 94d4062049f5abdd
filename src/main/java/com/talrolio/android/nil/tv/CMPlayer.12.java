package com.talrolio.android.nil.tv;

import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;
import com.talrolio.android.view.DialogClickListener;
import com.talrolio.android.view.PlayerABLoopDialogLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.RangeSeekBar;
import com.talrolio.moboplayer.android.videocut.CutListener;
import com.talrolio.moboplayer.android.videocut.VideoCutLib;
import java.util.ArrayList;

public class CMPlayer extends BaseActivity {
	ImageView play_mode;
    /**
     * Loop mode 0..4, cycled and drawn by exchangePlayerRecyleMode.
     */
    public int play_recyle_mode;

    private FrameLayout seek_layout;

    GestureDetector mGestureDetector;

    /**
     * -------------for Video Cut----------------
     */
    int playerState = 2;
    boolean isCutFirst = true;

    String fileName = "";
    MediaLibrary.MediaItem currentItem = null;

    ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<MediaLibrary.MediaItem>();

    int playingIndex = 0;
    int lastState = 0;
    /**
     * A-B loop bounds in seconds; they are multiplied by 1000 before seeking.
     */
    public int recyle_partly_start_time;
    public int recyle_partly_end_time;

    int widthSpec;
    int heightSpec;

    ImageButton player_video_cut_btn;
    FrameLayout play_main_layout;
    FrameLayout player_video_cut_layout;
    RelativeLayout cut_top_layout;
    LinearLayout mMaskControllerPanel,cut_view_layout;
    FrameLayout video_cut_seek_layout;
    TextView cut_total_time, cut_play_curtime, cut_low_time, cut_hight_time,
            cut_play_totaltime;
    RelativeLayout cut_loading;
    RangeSeekBar mRangeSeekBar;
    public RangeSeekBar.RangeSeekBarListener mRangeSeekBarListener;
    CutListener mCutListener;
    ImageButton cut_back, cut_go, cut_play;
    SeekBar cut_seekbar;
    /**
     * Cut start and cut length in seconds; they are multiplied by 1000 for display and seeking.
     */
    float cutStartTime, cutTotalTime;
    boolean isCut;
    boolean isCutSeek, isCutPlay, isCutReDraw;
    /***            ---    End    **/
    LinearLayout mPlayContollerPanel;
    PopupWindowCreateLib playModePopupWindow;
    DialogClickListener mDialogClickListener;

    void initVideoCutLayout() {

        player_video_cut_btn = (ImageButton) findViewById(R.id.player_video_cut_btn);
        player_video_cut_btn.setVisibility(View.GONE);

        android.widget.FrameLayout.LayoutParams bottomParams2 = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The cut button sits above the controller panel, 3 dp plus half the seek bar height
        // higher, with another 10 dp of margin. mPlayContollerPanel and seek_layout are not
        // measured here; unmeasured views report a height of 0.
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
        // The first cut layout keeps no right margin. Later ones are offset by
        // getScreentWidthChanged.
        if (!isCutFirst) {
            topmParams.rightMargin = Global.getScreentWidthChanged(this);
        } else {
            topmParams.rightMargin = 0;
        }
        topmParams.gravity = Gravity.TOP;
        cut_top_layout.setLayoutParams(topmParams);


        android.widget.FrameLayout.LayoutParams bottomParams1 = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Measured with widthSpec and heightSpec so the heights read below are current. Both specs
        // must be set before this runs.
        mMaskControllerPanel.measure(widthSpec, heightSpec);
        video_cut_seek_layout.measure(widthSpec, heightSpec);
        // Places the cut seek layout so its vertical center sits near the top edge of the mask
        // controller panel.
        int height = (mMaskControllerPanel.getMeasuredHeight()) - video_cut_seek_layout.getMeasuredHeight() / 2
                + Global.dip2px(this, 3);
        bottomParams1.bottomMargin = height;
        bottomParams1.gravity = Gravity.BOTTOM;
        video_cut_seek_layout.setLayoutParams(bottomParams1);

        cut_back = (ImageButton) this.findViewById(R.id.cut_back);
        cut_go = (ImageButton) this.findViewById(R.id.cut_go);
        cut_play = (ImageButton) this.findViewById(R.id.cut_play);

        // Returns true so every touch on the cut layout is consumed there and only feeds
        // mGestureDetector. mGestureDetector must be set before the first touch.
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
                // lastState keeps the state from before cut mode. cut_back uses it to restore
                // playback.
                lastState = playerState;
                // Cut mode is opened with the player paused. State 1 is toggled away before the
                // cut layout shows.
                if (playerState == 1) {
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
                // Toggles first, then checks the result. Only a switch to state 1 starts cut
                // playback from cutStartTime.
                switchPlayState();
                if (playerState == 1) {
                    isCutPlay = true;
                    // cut_seekbar is in seconds and playerSeek takes milliseconds.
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
                // Restores playback only if it was running when cut mode opened. playerState is
                // forced to 0 first, so the toggle always lands on the same state.
                if (lastState == 1 && playerState != 1) {
                    playerState = 0;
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
                // The output name is the input path with ".mp4" appended: "a.avi" becomes
                // "a.avi.mp4".
                String outputFilePath = fileName + ".mp4";
                String resolution = "";
                int sampleRate = 0;
                // The media resolution "1920x1080" is passed as "1920*1080". Without it the cutter
                // gets an empty string.
                if (currentItem != null && currentItem.resolution != null) {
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
                // Start and length go to the cutter as display strings built from milliseconds.
                // sampleRate is passed as 0.
                VideoCutLib mVideoCutLib = new VideoCutLib(fileName,
                        outputFilePath, resolution,
                        Global.playtime2Display(cutStartTime * 1000),
                        Global.playtime2Display(cutTotalTime * 1000), sampleRate);

                // The native library name gets the "ffmpeg_" prefix, and the libraries are loaded
                // before the asynchronous cut starts. Progress and completion reach mCutListener.
                String libPrefix = NativeLibrary.getNativeFFmpegLibName();
                libPrefix = "ffmpeg_" + libPrefix;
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
                        // While cut playback runs, progress changes come from playback, not the
                        // user. Both callbacks ignore them so the range bar is not moved.
                        if (isCutPlay) {
                            return;
                        }
                        // Seeks only when the drag ends; the stored progress is then reset to 0.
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
                        // The range bar shows a 180 s window starting at the dragged second. The
                        // low handle starts there too, and the default cut length is 60 s.
                        float scaleRangeMaxTime = currentprogress + 180;
                        float scaleRangeMinTime = currentprogress;
                        float cutLowStartPosition = currentprogress;
                        float cutScaleLast = 60;
                        // The range bar is rebuilt only in state 0; in any other state only the
                        // time label follows the drag.
                        if (playerState == 0) {
                            // Near the end the window and the handle are pulled back so they stay
                            // inside the duration. Under 60 s the handle keeps 10 s before the
                            // end; otherwise it keeps 60 s.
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
                            // After a cut-range seek, the cut length is cutTotalTime instead of
                            // 60. The low handle is pushed back so the cut still ends at or before
                            // the duration.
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
                            mRangeSeekBar.setCutScaleMin(10);
                            mRangeSeekBar.setCutScaleMax(60);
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

    void initVideoCutTime() {

        long currentTimt = nativeGetCurrTime();
        long durationTime = nativeGetDurationTime();

        cut_play_curtime.setText(playtime2Display(currentTimt));
        cut_play_totaltime.setText(playtime2Display(durationTime));
        cut_seekbar.setMax((int) durationTime / 1000);
        cut_seekbar.setProgress((int) currentTimt / 1000);
        // Times from the native player are in milliseconds; the range bar and cut_seekbar work in
        // whole seconds.
        float scaleRangeMaxTime = 180 + (currentTimt / 1000);
        float scaleRangeMinTime = (currentTimt / 1000);
        float cutLowStartPosition = (currentTimt / 1000);
        // Worked cases, in seconds. Duration 45 at 40 gives a window of 0..45 and a low start of
        // 35. Duration 120 at 100 gives 0..120 and 60. Duration 300 at 270 gives 120..300 and 240.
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
        mRangeSeekBar.setCutScaleMin(10);
        mRangeSeekBar.setCutScaleMax(60);
        mRangeSeekBar.setCutLowStartPosition(cutLowStartPosition);
        mRangeSeekBar.setScaleRangeMinPosition(scaleRangeMinTime);

    }

    /**
     * Lays out the cut panels offset from the bottom and right by getScreentHeightChanged and
     * getScreentWidthChanged. The seek layout is raised by the same bottom offset as the panel so
     * the two stay aligned. Clears isCutReDraw.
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
     * Same layout as setVideoCutBottomLayout but with every bottom and right offset at 0. Only the
     * status bar height is kept at the top.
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


    public void showPlayModePopupWindow() {
        playModePopupWindow = new PopupWindowCreateLib(CMPlayer.this,
                R.array.loop_mode_item);
        playModePopupWindow.showDialog(play_mode, play_recyle_mode,
                mOnPopwindowSelectedListener);
    }


    public void exchangePlayerRecyleMode(boolean justChangeBg) {

        // Values above 4 wrap back to mode 0, so repeated increments cycle through 0..4.
        if (play_recyle_mode > 4) {
            play_recyle_mode = 0;
        }
        // Icons by mode: 0 off, 1 list, 2 random, 3 single, 4 A-B loop.
        switch (play_recyle_mode) {

            case 0:
                play_mode.setImageResource(R.drawable.play_mode_off);
                break;
            case 1:
                play_mode.setImageResource(R.drawable.play_mode_list);
                break;
            case 2:
                play_mode.setImageResource(R.drawable.play_mode_random);
                break;
            case 3:
                play_mode.setImageResource(R.drawable.play_mode_single);
                break;
            case 4:
                // Entering A-B mode pauses playback and opens the loop dialog. The dialog opens
                // only when a positive duration is known.
                lastState = playerState;
                if (playerState == 1) {
                    switchPlayState();

                }
                PlayerABLoopDialogLib mPlayerABLoopDialogLib = new PlayerABLoopDialogLib(
                        CMPlayer.this);
                mPlayerABLoopDialogLib.setDialogClickListener(mDialogClickListener);
                if (nativeGetDurationTime() > 0)
                    mPlayerABLoopDialogLib.showDialog((nativeGetCurrTime()),
                            nativeGetDurationTime());

                play_mode.setImageResource(R.drawable.play_mode_ab);
                break;
            case 5:
                play_mode.setImageResource(R.drawable.play_mode_ab);
                break;
            default:
                break;

        }
    }

    public void playNextOrPrev(boolean next) {
        // With Global.playNext off, the end of an item always stops playback, whatever the loop
        // mode.
        if (!Global.playNext) {
            stopPlay();
        } else {
            switch (play_recyle_mode) {
                // Mode 0 stops at either end of the list instead of wrapping.
                case 0:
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
                // Mode 1 wraps: past the last item goes to 0, before the first goes to the last.
                case 1:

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
                case 2:
                    if (playList != null && playList.size() == 1) {
                        playingIndex = 0;
                    } else {
                        // Draws 0..99, then halves until the index fits the list. With 7 items, 58
                        // becomes 29, then 14, then 7, then 3. A one-item list skips the draw and
                        // gets index 0.
                        playingIndex = (int) (Math.random() * 100);
                        while (playList != null
                                && playingIndex >= playList.size()) {
                            playingIndex = playingIndex / 2;
                        }
                    }
                    break;
                // A-B mode seeks back to the loop start in milliseconds and does not change item.
                case 4:
                    playerSeek(recyle_partly_start_time * 1000);
                    return;
                // Mode 3 and other values leave playingIndex unchanged, so the same item plays
                // again.
                default:
                    break;
            }
            playIndexOf(playingIndex);
        }
    }

    /**
     * A loop part counts only in A-B mode with a start of 0 or more and an end after the start.
     * Both are in seconds.
     */
    public boolean isValidteLoopPart() {
        return (play_recyle_mode == 4 && recyle_partly_start_time >= 0 && recyle_partly_end_time > recyle_partly_start_time);
    }
}
