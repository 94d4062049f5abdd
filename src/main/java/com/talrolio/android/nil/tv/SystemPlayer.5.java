package com.talrolio.android.nil.tv;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SystemPlayer extends BaseActivity implements MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {
	SurfaceView mSysSufView;
	private LinearLayout llMid;
	private RelativeLayout flVoice;
	private FrameLayout flLight;
	AudioManager audioManager;
	ImageButton btnSeek;
	ImageButton btnSeekBack;
	float currenVolume;
	private int videoWidth;
	private int videoHeight;
	TextView scale_tip;
	int lastVideoWidth = 0;
	int lastVideoHeight = 0;

	int mSdkVersion = 0;

	int interval = -1;
	int lastInterval = -1;

	int playerState = 2;
	int displayMode = 0;
	int displayCustomScaleWidth = 0;
	int displayCustomScaleHeight = 0;
	LinearLayout llVolumeAndLight = null;
	String fileName = "";
	int angulation = 0;
	boolean isVerticleDefault = true;
	int bottomBarTime = 0;
	int lightShowTime = 0;
	private boolean mLockScreen = false;
	boolean decodeAudioBySoft = false;

	/**
	 * Build.VERSION.SDK is a string; if it does not parse, the level is taken as 0 and the device
	 * is treated as portrait by default. API levels 11 to 13 are treated as landscape by default.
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
	 * angulation is in degrees and split into four quadrants centred on 0, 90, 180 and 270. Values
	 * below 45 or above 315, including negatives and values past 360, fall into the first one.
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
	 * Uses the same quadrant bounds as setOrientation and maps them to 1 to 4. lastInterval is set
	 * only on the first call, so it keeps the starting quadrant for later comparison.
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
	 * Unlike setOrientation, this requests a change only for some quadrants. In the others the
	 * current orientation stays as it is.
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

	int volume = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		// MENU is consumed even while the screen is locked, so it never reaches the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
			if (!mLockScreen) {
				switchPlayContollerPanel();
			}
			return true;
		} else {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// volume holds the stream maximum, not the current level.
				volume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
				if ("volume_key_valume".equals(Global.volumeKeySetting)) {
					if (flLight.getVisibility() == View.VISIBLE)
						flLight.setVisibility(View.GONE);
					if (scale_tip.getVisibility() == View.VISIBLE)
						scale_tip.setVisibility(View.GONE);
					if (llMid.getVisibility() == View.VISIBLE)
						llMid.setVisibility(View.GONE);
					if (llVolumeAndLight.getVisibility() == View.GONE)
						llVolumeAndLight.setVisibility(View.VISIBLE);
					// The level is read from AudioManager only when the panel was hidden. While it
					// stays visible, repeated presses build on the cached value.
					if (flVoice.getVisibility() == View.GONE) {
						flVoice.setVisibility(View.VISIBLE);
						currenVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						if (decodeAudioBySoft) {
							currenVolume = currenVolume
									* nativeGetVolumeMultiplier();
						}
					}
					// Key-up events (action != 0) change nothing but still refresh the volume
					// view.
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && action == 0) {
						currenVolume += 1;
					} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
							&& action == 0) {
						currenVolume -= 1;
					}
					changeVolumeView();
				} else if ("volume_key_progress"
						.equals(Global.volumeKeySetting)) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							// In progress mode, volume up acts as a click on btnSeekBack and
							// volume down as a click on btnSeek.
							seekOnClickListener.onClick(btnSeekBack);
						} else {
							seekOnClickListener.onClick(btnSeek);
						}
					}
				}
				// Volume keys are consumed whatever the setting, including unknown values.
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

	public static boolean checkPlayerSystemMode(String path) {
		return true;
	}

	int lastState = -1;

	void changeScale() {
		// If videoHeight is 0, prop becomes Infinity or NaN, and the sizes below follow from that.
		float prop = (float) videoWidth / videoHeight;
		Log.e("SystemPlayer", "mFullScreenOnClickListener-->displayMode="
				+ displayMode);
		bottomBarTime = 0;
		int dstWidth = 0;
		int dstHeight = 0;
		Global.getRealSize(SystemPlayer.this);
		int h = Global.realScreenHeight;
		int w = Global.realScreenWidth;
		// Mode 4 fits the custom ratio inside the screen. For 4:3 on 1920x1080, 1920/1080 is
		// greater than 4/3, so the size is 1440x1080. If either custom value is 0, the size stays
		// 0x0.
		if (displayMode == 4) {
			if (displayCustomScaleWidth != 0 && displayCustomScaleHeight != 0) {
				float r = (float) w / h;
				if (r > (float) displayCustomScaleWidth
						/ displayCustomScaleHeight) {
					// The product is computed in int, so very large custom values wrap around.
					dstWidth = displayCustomScaleWidth * h / displayCustomScaleHeight;
					dstHeight = h;
				} else {
					dstWidth = w;
					dstHeight = displayCustomScaleHeight * w / displayCustomScaleWidth;
				}
			}
		} else if (displayMode == 0) {
			// Mode 0 letterboxes. A 640x480 video on 1920x1080 gives 1080*1.333 = 1440, which is
			// less than 1920, so the size is 1440x1080.
			if (w > (int) (h * prop)) {
				w = (int) (h * prop);
			} else {
				h = (int) (w / prop);
			}
			dstWidth = w;
			dstHeight = h;
		} else if (displayMode == 1) {
			dstWidth = w;
			dstHeight = h;
		} else if (displayMode == 2) {
			// Mode 2 fills the screen and may overflow it. For the same 4:3 video, h becomes
			// 1920/1.333 = 1440, so the size is 1920x1440.
			float r = (float) w / h;
			if (!(r > prop))
				w = (int) (h * prop);
			if (!(r < prop))
				h = (int) (w / prop);
			dstWidth = w;
			dstHeight = h;
		} else if (displayMode == 3) {
			// Mode 3 uses the video's own pixel size. Mode 1 stretches to the screen.
			dstWidth = videoWidth;
			dstHeight = videoHeight;
		}
		setSurfaceVideoSize(dstHeight, dstWidth);
	}

	int minVideoWidth = 240;
	int maxVideoWidth = 2160;
	Dialog scaleDialog = null;

	/**
	 * 程序缩放后调整view大小
	 * */
	void resizeVideoView(float scale) {
		try {

			if (videoHeight > 0 && videoWidth > 0) {
				int currentWidth = mSysSufView.getWidth();
				int currentHeight = mSysSufView.getHeight();
				// The view has no size before layout. This return also keeps the divisions below
				// from dividing by zero.
				if (currentWidth == 0 || currentHeight == 0)
					return;
				int newWidth = (int) (currentWidth * scale);
				int newHeight = (int) (currentHeight * scale);
				// Width is clamped to minVideoWidth through maxVideoWidth, and height keeps the
				// current aspect. For 1000x562 at scale 0.2, the width becomes 240 and the height
				// 240*562/1000 = 134.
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
				// The percentage is relative to the video's native width, not the screen. 240 wide
				// on a 1280-wide video shows 18%.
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
				// An empty field falls back to its hint, which is the current value.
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
					// If the width parses and the height does not, the width is already updated.
					displayCustomScaleWidth = Integer.parseInt(customWidth);
					displayCustomScaleHeight = Integer.parseInt(customHeight);
				} catch (Exception e) {
					// invalid input keeps the previous values
				}

				// Non-positive values leave the dialog open and save nothing.
				if (displayCustomScaleWidth <= 0) {
					showToast(getString(R.string.player_invalid_width));
					// Every exit path sets playerState to 0 and calls switchPlayState when
					// lastState is 1 and playerState is not 1.
					if (lastState == 1 && playerState != 1) {
						playerState = 0;
						switchPlayState();
					}
					return;
				} else if (displayCustomScaleHeight <= 0) {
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
				Global.lastCustomProportionHeight = displayCustomScaleHeight;
				Global.lastCustomProportionWidth = displayCustomScaleWidth;
				// Saved under a key for this file and also as the last-used proportion.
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

		scaleDialog.setContentView(root);
		scaleDialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = scaleDialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		layoutParams.width = Global.dialogWidth;
		dialogWindow.setAttributes(layoutParams);
		scaleDialog.show();
	}

	FrameLayout videoLayout = null;

}
