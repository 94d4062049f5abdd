package com.talrolio.android.nil.tv;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.recommend.lib.MoboShareTo;
import com.talrolio.android.view.PlayerScaleViewLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import master.flame.danmaku.controller.IDanmakuView;

public class SystemPlayer extends BaseActivity implements
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		MediaPlayer.OnVideoSizeChangedListener {

	ImageButton player_video_cut_btn;
	private IDanmakuView mDanmakuView;
	private static String filename = "";
	/**
	 * This field is static, so one player is shared by every SystemPlayer instance.
	 */
	public static MediaPlayer mSysMp = null;
	private BatteryInfo mBatteryInfo;
	SurfaceView mSysSufView;

	LinearLayout mPlayContollerPanel;
	LinearLayout mTopMessagePanel;
	private FrameLayout seek_layout;

	QuickSeekView player_seek_image;
	private TextView tvSubtitle;
	SeekBar playerSeekBar;
	MarqueeText tvFileName;
	TextView tvMessage;
	private TextView tvDtime;
	private RelativeLayout flVoice;
	private FrameLayout flLight;
	TextView topTitle, bottomTitle;
	SurfaceHolder surfaceHolder;
	Timer mTimer;
	private String mCurrentPath;
	int mSdkVersion = 0;
	FrameLayout videoLayout = null;

	int playerState = 2;
	private String lastSubtitleText;
	private SubtitleLib mSubtitle;


	private long mStartTime = 0;
	ImageView player_quick_seek_invisible, player_quick_seek_visible;

	boolean mShownPlayContollerPanel = true;

	LinearLayout llVolumeAndLight = null;

	int widthSpec;
	int heightSpec;
	private int seekIngTime = 0;
	private int seekingPanelTime;

	ImageView batteryBg, batteryValue;
	LinearLayout downloadLayout = null;
	ImageView unlock = null;
	String screenLockSetting = "";

	FrameLayout.LayoutParams batteryParams = null;
	TextView batterInfo = null;
	String fileName = "";
	boolean isStreaming = false;
	MediaLibrary.MediaItem currentItem = null;

	public boolean needResumeToStart = false;
	LinearLayout subtitleCalibratLayout = null;
	ImageView imageSubtitle;

	PlayerScaleViewLib mPlayerScaleViewLib = null;
	ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<MediaLibrary.MediaItem>();
	int playingIndex = 0;
	RelativeLayout player_playlist_layout;
	View topBg, topValue, bottomBg, bottomValue;
	int bottomBarTime = 0;
	int currentTime = 0;
	/**
	 * This value is in milliseconds and is subtracted from the playback time before the subtitle
	 * lookup.
	 */
	public int subtitleDelay = 0;
	boolean isFirst = true;
	boolean isCutFirst = true;

	boolean isVisible = true;
	int volumeShowTime = 0;
	int lightShowTime = 0;
	private boolean mLockScreen = false;
	private int mLockTipsHideTime = 0;
	PopupWindowCreateLib mSutitleChoiceDialogCreateLib = null;
	int lastState = -1;
	boolean isHomeKeyPressed;
	boolean isCut;
	/**
	 * recyle_partly_start_time and recyle_partly_end_time are in seconds, and both are reset to 0
	 * for each new item.
	 */
	public int play_recyle_mode;
	public int recyle_partly_start_time;
	public int recyle_partly_end_time;

    void initVideoView() {
        mSysSufView = new SurfaceView(this);
        videoLayout.addView(mSysSufView, 0);
        surfaceHolder = mSysSufView.getHolder();
        // Push buffers matter only on old platform versions; newer ones set the type
        // automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
    }

    public void playIndexOf(int index) {
        this.playingIndex = index;
        // An index at or beyond the list size stops playback instead.
        if (playList != null && playingIndex < playList.size()) {

            if (mSysMp != null) {
                // The current item's position must be saved before the player is stopped and
                // released below, because mSysMp is null afterwards.
                long startTime = mSysMp.getCurrentPosition();
                long duration = mSysMp.getDuration();
                this.savePlayTime(mCurrentPath, startTime, duration);
            }

            stopDecodeAudio();

            if (audioChannelDialog != null) {
                audioChannelDialog = null;
            }

            // initVideoView adds a new SurfaceView at index 0. Removing the old one first keeps
            // only one surface in videoLayout.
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

            // The old timer is cancelled first so only one tick timer runs. The new one fires
            // after 500 ms and then every 1000 ms.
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

            // The loop bounds and resume point belong to the previous item, so they are reset
            // before the new item's stored time is read.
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
            if (MediaLibrary.mediaPlayTimeMap != null && MediaLibrary.mediaPlayTimeMap.containsKey(mCurrentPath)) {
                // Resume only when more than 10000 ms would remain. For example, a stored 55000 of
                // 60000 leaves 5000, so playback starts from 0.
                if (MediaLibrary.mediaPlayTimeMap.get(mCurrentPath).totalTime
                        - MediaLibrary.mediaPlayTimeMap.get(mCurrentPath).startTime > 10000)
                    mStartTime = MediaLibrary.mediaPlayTimeMap
                            .get(mCurrentPath).startTime;
            }
            // Shows only the text after the last '/', for example "a.mp4" for "/sdcard/a.mp4".
            // With no '/', lastIndexOf gives -1 and the whole path is kept.
            filename = mCurrentPath.substring(mCurrentPath.lastIndexOf("/") + 1) + "";
            tvFileName.setText(filename);

            if (player_seek_image != null) {
                // The quick-seek image strip is used only for local, non-music files outside
                // portrait. Otherwise the plain SeekBar is shown instead.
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

    public void savePlayTime(String currentPath, Long startTime, Long duration) {
        MediaLibrary.TimeItem titem = new MediaLibrary.TimeItem();
        titem.startTime = startTime;
        titem.totalTime = duration;

        // A position more than 5 s in is cleared when it lies within 5 s of the end. For example,
        // start 95000 with total 98000 gives 100000 >= 98000, so it is stored as 0. A position
        // under 5 s is cleared only when it is at or past the total.
        if (titem.startTime + 5000 > 10000 && titem.startTime + 5000 >= titem.totalTime) {
            titem.startTime = 0L;
        } else if (titem.startTime + 5000 <= 10000 && titem.startTime >= titem.totalTime) {
            titem.startTime = 0L;
        }

        String playPath = currentPath;
        // The static map is replaced by whatever readMediaTimeMap returns, and the new entries are
        // added to that. A null result starts an empty map.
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

        // Both keys point at the same TimeItem before the map is written out.
        MediaLibrary.mediaPlayTimeMap.put(playPath, titem);
        MediaLibrary.mediaPlayTimeMap.put(otherTitle, titem);
        MediaLibrary.seliMediaTimeList(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MoboShareTo.result_code_share_to) {
            needResumeToStart = false;
        } else if (requestCode == 9515) {
            // For 9515 (subtitle pick), a player last in state 1 and now not in it is set to 0 and
            // toggled before the new subtitle is added.
            if (data != null) {
                if (lastState == 1
                        && this.playerState != 1) {
                    playerState = 0;
                    switchPlayState();
                }
                String path = data.getStringExtra("subtitlePath");
                addSubtitle(path, null);
                exchangeSubtitle();
            }
        }
    }

	public void changeBattery(int scale, int current) {

		if (batteryBg != null && batteryValue != null) {
			Log.v("tag", "system:changeBattery" + scale + ":" + current);

			// A scale of 0 is treated as 100 so the fill width below never divides by zero.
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
			// For example, current 40 of scale 100 on a 50 px image gives a 20 px fill.
			int currenWidth = (int) (current / (float) scale * width);
			Log.e("", currenWidth + "");
			batteryParams = new FrameLayout.LayoutParams(currenWidth, height);
			batteryValue.setLayoutParams(batteryParams);
			batterInfo.setText(current + "%");

		}
	}

	private void progressOnLock(boolean visible) {
		if ("display_nothing".equals(screenLockSetting)) {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);
			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);
			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);

		} else if ("display_progress".equals(screenLockSetting)) {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);
			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);
			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
		} else {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);
			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);
			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
		}
		// When hidden, the unlock button is removed only while the screen is not locked.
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

		// While locked, an open controller panel is closed.
		if (mLockScreen && this.mShownPlayContollerPanel)
			this.switchPlayContollerPanel();
		// A null player or any other failure is swallowed, and the bars keep their last size.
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
			// For example, a 400 px bar at 30000 of 120000 ms gives a 100 px fill. Long arithmetic
			// keeps the product from overflowing.
			if (duration != 0) {
				bottomValue.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) (bottomAllwidth * position / duration),
						bottomBg.getHeight()));
			}
			if (mBatteryInfo.getBatteryScale() != 0)
				topValue.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) (topAllWidth * mBatteryInfo.getCurrentBattery() / mBatteryInfo
								.getBatteryScale()), topBg.getHeight()));
		} catch (Exception e) {
		}
	}

    /**
     * Returns 0 when the call throws, including when mSysMp is null.
     */
    private int mgetCurrentPosition() {
        int currentPosition = 0;
        try {
            currentPosition = mSysMp.getCurrentPosition();
        } catch (Exception e) {
        }
        return currentPosition;
    }

    /**
     * Returns 0 when the call throws, including when mSysMp is null.
     */
    private int mgetDuration() {
        int duration = 0;
        try {
            duration = mSysMp.getDuration();
        } catch (Exception e) {
        }
        return duration;
    }

    /**
     * TimerTask runs on the Timer thread, so the view updates are posted to the UI thread.
     */
    private void TimerMethod() {
        this.runOnUiThread(Timer_Tick);
    }

    private void procPanelHide() {
        // 0 hides the lock tips, a positive value counts down one per call, and a negative value
        // leaves them untouched.
        if (mLockTipsHideTime == 0) {
            hideLockTips();
        } else if (mLockTipsHideTime > 0) {
            mLockTipsHideTime -= 1;
        }

        // getVisibility() 0 is VISIBLE. While the light panel is hidden the counter keeps
        // decreasing below 0. The panel is hidden once the counter is at or below 0 while it is
        // visible.
        if (lightShowTime > 0 || flLight.getVisibility() != 0) {
            lightShowTime -= 1;
        } else {
            llVolumeAndLight.setVisibility(View.GONE);
            flLight.setVisibility(View.GONE);
        }
        if (volumeShowTime > 0 || flVoice.getVisibility() != 0) {
            volumeShowTime -= 1;
        } else {
            llVolumeAndLight.setVisibility(View.GONE);
            flVoice.setVisibility(View.GONE);
        }
        // When the seek panel time runs out, the seek offset is cleared and the file name and
        // message come back.
        if (seekingPanelTime > 0) {
            seekingPanelTime -= 1;
        } else {
            seekIngTime = 0;
            tvFileName.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    private void procTitle(long currTime) {

        // A positive delay looks up an earlier subtitle, so subtitles appear later. For example,
        // time 10000 with delay 500 reads the entry at 9500.
        long subtitleTime = (long) (currTime - subtitleDelay);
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
            // This compares references, so only a different String instance refreshes the view.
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

    public void playerSeek(long progress) {
        if (progress >= 0) {
            try {
                // A seek at or past the last millisecond, or past the loop end when a loop part is
                // valid, counts as reaching the end. recyle_partly_end_time is in seconds, so 90
                // means 89999 ms.
                if (mSysMp.getDuration() > 0
                        && (progress >= mSysMp.getDuration() - 1
                        || (isValidteLoopPart() && progress >= recyle_partly_end_time * 1000 - 1))) {
                    // In mode 0 playback stops on the last or only item. Every other mode always
                    // advances, wrapping being left to playNextOrPrev.
                    if (play_recyle_mode == 0) {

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
                        // The danmaku view is seeked to the same position so it stays in step with
                        // the video.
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
        // The views are measured here because their heights are read before any layout pass may
        // have run.
        mPlayContollerPanel.measure(widthSpec, heightSpec);
        seek_layout.measure(widthSpec, heightSpec);

        // Division binds first, so the seek bar's bottom sits half its own height below the
        // panel's top edge, plus 3 dp. For example, a 120 px panel and a 40 px seek bar with 3 dp
        // = 6 px give 106, before the navigation-bar height is added.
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
        // The cut button sits above the seek bar's centre line: 10 dp higher and 45 dp in from the
        // right edge.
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
        // 5 is the value of Gravity.RIGHT.
        mLayoutParams2.gravity = 5 | Gravity.BOTTOM;
        player_video_cut_btn.setLayoutParams(mLayoutParams2);

    }

    void setTopLayout() {

        FrameLayout.LayoutParams params_topLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int navMenuDimen = Global
                .getStatusBarHeight(this);
        params_topLayout.topMargin = navMenuDimen;
        // isFirst is cleared by the first panel toggle. Until then no right margin is reserved.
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

	PopupWindow morePopupWindow;
	Dialog audioChannelDialog;

	PopupWindow subAdjustPopupWindow;

	void switchPlayContollerPanel() {
		isFirst = false;
		if (isCut) {
			isCutFirst = false;
		}
		mShownPlayContollerPanel = !mShownPlayContollerPanel;
		// Java binds ^ tighter than &&. The system bars are toggled only when their visible flag
		// disagrees with the new panel state, and never once the home key was pressed.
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

			if (isStreaming) {
				player_video_cut_btn.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
			} else {
				player_video_cut_btn.setVisibility(View.GONE);
			}

		} else {

			TranslateAnimation anim1 = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					-1);
			anim1.setDuration(500);
			anim1.setAnimationListener(mAnmHideListener);

			Animation anim2 = new TranslateAnimation(Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1);
			anim2.setDuration(500);
			anim2.setAnimationListener(mAnmHideListener);

			TranslateAnimation animationLeft = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1, Animation.ABSOLUTE,
					0.0f, Animation.ABSOLUTE, 0.0f);

			animationLeft.setDuration(500);
			animationLeft.setAnimationListener(mAnmHideListener);

			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.ABSOLUTE,
					0.0f, Animation.ABSOLUTE, 0.0f);

			animation.setDuration(500);
			animation.setAnimationListener(mAnmHideListener);
			if (mPlayerScaleViewLib != null) {
				mPlayerScaleViewLib.dismiss();
				mPlayerScaleViewLib = null;
			}
			if (morePopupWindow != null) {
				morePopupWindow.dismiss();
				morePopupWindow = null;
			}

			// This is dismissed only while showing; otherwise the reference is kept.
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

    void switchSoftKeyBarVisiblity() {

        if (isVisible) {
            isVisible = false;
            // API levels 11 to 13 get only the low-profile flag. API 14 and up also hide the
            // navigation and status bars.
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
}
