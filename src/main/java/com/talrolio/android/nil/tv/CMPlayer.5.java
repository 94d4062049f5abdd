package com.talrolio.android.nil.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.view.PlayerScaleViewLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 提供操作界面,如播放暂停等控制
 */
public class CMPlayer extends BaseActivity {
	private static long lastStartTime = 0;
	private static String filename = "";
	public static int REQ_CODE_PLAYER = 9751;

	public static void startPlayer(Context context, long _start_time,
			String file_path, String config_name, int index,
			ArrayList<MediaLibrary.MediaItem> list) {
		long now = System.currentTimeMillis();
		// The throttle timestamp is static, so it is shared by every caller, and it is stored
		// before the format check. A rejected "divx" path therefore also blocks any start within
		// the next 1500 ms.
		if (lastStartTime <= (now - 1500)) {// 间隔低于1.5S的情况下不启动Player
			lastStartTime = now;
			// This matches any lower-cased path ending in "divx", with or without a dot before it.
			if (file_path.toLowerCase().endsWith("divx")) {
				if (Locale.getDefault().getLanguage().contains("zh")) {
					Toast.makeText(context, "暂不支持该格式.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "Don't support this format.",
							Toast.LENGTH_LONG).show();
				}
				return;
			} else {
				// If the path has no '/', lastIndexOf returns -1 and the whole path becomes the
				// name.
				filename = file_path.substring(file_path.lastIndexOf("/") + 1);
				if (MediaLibrary.mediaHashMap != null) {
					MediaLibrary.MediaItem t = MediaLibrary.mediaHashMap.get(file_path);
					if (t != null) {
						int position = t.soundTrackSelectedIndex;
						// A stored subtitle index at or past the list size falls back to 0. With
						// an empty list, 0 is still passed.
						int subtitle = t.subtitleSelectedIndex >= t.subtitleList.size() ? 0
								: t.subtitleSelectedIndex;

						// This replaces the caller's config with three newline-separated fields:
						// sound track, subtitle and hasSubTitle, for example "1\n0\ntrue".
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
				// This is an exact class match, so a subclass of PlayListActivity does not get the
				// flag.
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

	private int videoWidth;
	private int videoHeight;
	int lastVideoWidth = 0;
	int lastVideoHeight = 0;
	NativeSurfaceView mSurfaceView;
	
	int mSdkVersion = 0;
	
	
	LinearLayout llVolumeAndLight = null;

	ImageButton btnPlay;
	ImageButton cut_play;
	// 播放状态: 0暂停, 1播放
	int playerState = 2;
	private FrameLayout flLight;
	private RelativeLayout flVoice;

	private TextView tvDtime;// 现在时间
	TextView scale_tip;//尺寸提示
	/**
	 * 显示比例 0按比例适应 1全屏拉伸 2按比例铺满 3原始尺寸 4自定义
	 */
	int displayMode = 0;
	/**
	 * 自定义比例的宽度
	 */
	int displayCustomScaleWidth = 0;
	/**
	 * 自定义比例的高度
	 */
	int displayCustomScaleHeight = 0;

	int h, w, heightSpec, widthSpec;
	LinearLayout mTopMessagePanel, mPlayContollerPanel;
	RelativeLayout player_playlist_layout;
	/**
	 * 显示工具栏
	 */
	boolean mShownPlayContollerPanel = true;
	ImageButton player_video_cut_btn;//切换按钮
	private FrameLayout seek_layout;//搜索条
	boolean isFirst = true;
	boolean isCutFirst = true;
	boolean isVisible = true;
	int minVideoWidth = 240;
	int maxVideoWidth = 2160;
	Dialog scaleDialog = null;

	String fileName = "";
	boolean isStreaming = false;
	/**
	 * 下载布局
	 */
	LinearLayout downloadLayout = null;

	PlayerScaleViewLib mPlayerScaleViewLib = null;

	/**
	 * 底部布局显示的时间
	 */
	int bottomBarTime = 0;

	/**
	 * 音量和亮度显示时间
	 */
	int lightShowTime = 0;

	PopupWindowCreateLib mSutitleChoiceDialogCreateLib = null;

	int lastState = 0;
	ArrayList<OpenSubtitleData> subtitleList;
	boolean isHomeKeyPressed;
	PopupWindow morePopupWindow;
	boolean isCut;
	PopupWindow subAdjustPopupWindow;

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
		// Both panels are measured first so that getMeasuredHeight returns usable values below.
		mPlayContollerPanel.measure(widthSpec, heightSpec);
		seek_layout.measure(widthSpec, heightSpec);
		// The seek bar overlaps the controller by half its own height. For example, a 120 px
		// controller and a 40 px seek bar at density 2 give 120 - 20 + 6 = 106.
		int bottom_margin = mPlayContollerPanel.getMeasuredHeight()
				- (seek_layout.getMeasuredHeight() / 2)
				+ Global.dip2px(this, 3);
		pa1.bottomMargin = bottom_margin;
		FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		bottom_margin = Global.getScreentHeightChanged(this);
		pa.bottomMargin = bottom_margin;
		pa.rightMargin = Global.getScreentWidthChanged(this);
		pa.gravity = Gravity.BOTTOM;

		mPlayContollerPanel.setLayoutParams(pa);

		// The seek bar margin stacks on top of the controller's own bottom margin.
		bottom_margin = bottom_margin + pa1.bottomMargin;

		pa1.bottomMargin = bottom_margin;
		pa1.rightMargin = Global.getScreentWidthChanged(this);
		pa1.gravity = Gravity.BOTTOM;
		seek_layout.setLayoutParams(pa1);

		FrameLayout.LayoutParams pa2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The cut button sits at the seek bar's midline plus 3 dp, then 10 dp higher and 45 dp in
		// from the right.
		bottom_margin = mPlayContollerPanel.getMeasuredHeight()
				+ pa.bottomMargin
				+ (seek_layout.getMeasuredHeight() / 2)
				+ Global.dip2px(this, 3);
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
		FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		int top_marign = Global.getStatusBarHeight(this);
		pa.topMargin = top_marign;
		// The right margin is applied only after the first panel toggle, which clears isFirst.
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
		isFirst = false;
		if (isCutFirst && isCut) {
			isCutFirst = false;
		}
		/**
		 * 显示工具栏
		 */
		mShownPlayContollerPanel = !mShownPlayContollerPanel;
		// The system bars are toggled only when their state differs from the panel state, and
		// never once the home key was pressed.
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
			// The cut button is hidden in both cases; only streaming shows the download layout.
			if (isStreaming) {
				player_video_cut_btn.setVisibility(View.GONE);
				downloadLayout.setVisibility(View.VISIBLE);
			} else {
				player_video_cut_btn.setVisibility(View.GONE);
			}
		} else {
			// The hide animations last 500 ms and move the views by one full own height or width:
			// up, down, left or right.
			TranslateAnimation topAnm = new TranslateAnimation(
					Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f);
			topAnm.setDuration(500);
			topAnm.setAnimationListener(mAnmHideListener);
			TranslateAnimation bottomAnm = new TranslateAnimation(
					Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			bottomAnm.setDuration(500);
			bottomAnm.setAnimationListener(mAnmHideListener);
			// 下载布局将会用动画的展现方式
			TranslateAnimation leftAnm = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f, 0, 0f, 0, 0f);
			leftAnm.setDuration(500);
			leftAnm.setAnimationListener(mAnmHideListener);
			TranslateAnimation rightAnm = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f, 0, 0f, 0, 0f);
			rightAnm.setDuration(500);
			rightAnm.setAnimationListener(mAnmHideListener);
			if (mPlayerScaleViewLib != null) {
				mPlayerScaleViewLib.dismiss();
				mPlayerScaleViewLib = null;
			}
			
			if(morePopupWindow!=null){
				morePopupWindow.dismiss();
				morePopupWindow=null;
			}
			
			// This window is dismissed only if it is showing. Otherwise the reference is kept.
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
			// One animation instance is shared by both bottom views, so they move together.
			seek_layout.startAnimation(bottomAnm);
			if (llVolumeAndLight.getVisibility() == View.VISIBLE) {
				llVolumeAndLight.setVisibility(View.GONE);
			}
		}
	}

	void switchSoftKeyBarVisiblity() {
		if (isVisible) {
			isVisible = false;
			// API 11–13 only dims the bars, 14 and up hides them, and below 11 nothing is sent.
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
		bottomBarTime = 0;
		try {
			if (playerState == 1) {
				releaseScreenOnSetting();
				nativePause();
				danmakuPause();
				btnPlay.setImageResource(R.drawable.playplayclick);
				cut_play.setImageResource(R.drawable.play_cut_play);
				playerState = 0;
			} else {
				enableScreenOnSetting();
				nativePlay();
				danmakuResume();
				btnPlay.setImageResource(R.drawable.playparseclick);
				cut_play.setImageResource(R.drawable.play_cut_pause);
				playerState = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addHeader(ViewGroup mainView, Activity context) {
	}

	/**
	 * This recomputes the surface size from displayMode. It does nothing until both video
	 * dimensions are known.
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
			// Mode 4 with a zero custom width or height leaves a 0×0 size. Any unknown mode also
			// gives 0×0.
			if (displayMode == 4) {
				// 自定义大小
				if (displayCustomScaleWidth != 0
						&& displayCustomScaleHeight != 0) {
					float customScale = (float) areaWidth
							/ (float) areaHeight;
					float scaleCustomScale = (float) displayCustomScaleWidth
							/ (float) displayCustomScaleHeight;
					// For example, a 1024×768 screen (1.33) with 16:9 gives height 1024*9/16 = 576
					// and width 1024.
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
			} else if (displayMode == 0) {
				// Fit inside. For example, a 1920×1080 screen with a 4:3 video: 1080*1.33 = 1440 <
				// 1920, so the result is 1440×1080.
				if (logWidth > (int) (logHeight * scale)) {
					logWidth = (int) (logHeight * scale);
				} else {
					logHeight = (int) (logWidth / scale);
				}
				// default model
				showWidth = logWidth;
				showHeight = logHeight;
			} else if (displayMode == 1) {
				// screen width*screen height and stretchability
				// 屏幕适应
				showWidth = areaWidth;
				showHeight = areaHeight;
			} else if (displayMode == 2) {
				// 按比例铺满屏幕
				float windowRatio = (float) areaWidth / (float) areaHeight;
				float scaleRatio = (float) videoWidth / (float) videoHeight;
				// Fill the screen. For a 1920×1080 screen with a 4:3 video, only the height
				// changes: 1920/1.33 = 1440, giving 1920×1440, larger than the screen. With equal
				// ratios both branches run.
				if (!(windowRatio > scaleRatio)) {
					areaWidth = (int) (areaHeight * scaleRatio);
				}
				if (!(windowRatio < scaleRatio)) {
					areaHeight = (int) (areaWidth / scaleRatio);
				}
				showWidth = areaWidth;
				showHeight = areaHeight;
			} else if (displayMode == 3) {
				// Original size
				// 1:1
				showWidth = videoWidth;
				showHeight = videoHeight;
			}
			lastVideoWidth = showWidth;
			lastVideoHeight = showHeight;
			FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(
					showWidth, showHeight, Gravity.CENTER);
			mSurfaceView.setLayoutParams(pa);
		}
	}

	/**
	 * This multiplies the current on-screen size by size, truncating to int. Only the width is
	 * clamped to minVideoWidth..maxVideoWidth, and the height is rescaled to keep the view's
	 * current ratio.
	 */
	void resizeVideoView(float size) {
		try {
			if (videoHeight > 0 && videoWidth > 0) {
				int showWidth = mSurfaceView.getWidth();
				int showHeight = mSurfaceView.getHeight();
				// A zero size means the view has not been laid out yet, so nothing changes.
				if (showWidth != 0 && showHeight != 0) {
					showWidth *= size;
					showHeight *= size;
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
					// The percentage is relative to the video's own width. For example, shown at
					// 1920 for a 1280 video gives 150%.
					int scale = (int) (((float) showWidth / videoWidth) * 100);
					// This shows the scale tip in the volume/light box and sets its counter to 3.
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

				// A parse failure keeps the previous values, which are then checked for <= 0.
				try {
					displayCustomScaleWidth = Integer.parseInt(width);
					displayCustomScaleHeight = Integer.parseInt(height);
				} catch (Exception e) {
				}
				if (displayCustomScaleWidth <= 0) {
					showToast(getString(R.string.player_invalid_width));

					// Forcing 0 makes switchPlayState take its play branch. Playback resumes only
					// if it was playing before the dialog opened.
					if (lastState == 1 && playerState != 1) {
						playerState = 0;
						switchPlayState();
					}

					return;
				}
				if (displayCustomScaleHeight <= 0) {
					showToast(getString(R.string.player_invalid_height));

					if (lastState == 1 && playerState != 1) {
						playerState = 0;
						switchPlayState();
					}
					return;
				}
				changeScale();

				if (lastState == 1 && playerState != 1) {
					playerState = 0;
					switchPlayState();
				}
				// 主要记住是怎么输入进行的设置
				Global.lastCustomProportionHeight = displayCustomScaleHeight;
				Global.lastCustomProportionWidth = displayCustomScaleWidth;
				// The ratio is saved twice: per file under fileName, and as the last value used
				// for any file.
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
				if (lastState == 1 && playerState != 1) {
					playerState = 0;
					switchPlayState();
				}
				scaleDialog.dismiss();
			}
		});
		scaleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (lastState == 1 && playerState != 1) {
					playerState = 0;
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

}
