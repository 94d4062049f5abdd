package com.talrolio.android.nil.tv;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.view.OnlineSubtitleDialogCreateLib;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class SystemPlayer extends BaseActivity implements
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		MediaPlayer.OnVideoSizeChangedListener {

	public static MediaPlayer mSysMp; // 播放器对象
	private static String filename = "";

	private SubtitleLib mSubtitle;

	// 字幕列表
	ArrayList<OpenSubtitleData> subtitleList;

	int playerState = 2;

	String fileName = "";
	MediaLibrary.MediaItem currentItem = null;

	public AudioTrack mAudio;

	boolean needMiniVideoWindow = true;

	boolean isStreaming = false;

	/** 是否已获得字幕 */
	boolean isGotSubtitle = false;

	int i = 1;

	// 当前bottombar显示的时间
	int bottomBarTime = 0;

	boolean isStopped = false;

	int maxHeight = 0;

	boolean decodeAudioBySoft = false;

	int lastState = -1;

	Handler mHandler;

	ImageButton btnOption;
	WindowManager.LayoutParams lp;

	PopupWindow morePopupWindow;

	TextView feedback;
	TextView subtitle;
	TextView bullet_screen;
	TextView channel;
	ToggleButton leftChannel;
	ToggleButton rightChannel;
	Dialog audioChannelDialog;

	TextView open_subtitle;
	TextView online_subtitle;
	TextView subtitle_adjust;
	ProgressBar searchProgress;

	boolean isOutDismiss;

	boolean isOpenBarrage;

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
					// On a new path this appends at the last index and keeps looping; the next
					// pass meets the appended entry and breaks on the match. With 2 entries, index
					// 2 is selected twice, then the loop ends.
					for (int i = 0; i < currentItem.subtitleList.size(); i++) {
						// Appending "" turns a null name into text, so equals never sees null.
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
				// Only the keys are used as paths; values are ignored. Each key is handled like
				// the single-path branch, so the last key decides subtitleSelectedIndex.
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
		// Sent to handler, not mHandler, and sent even when nothing was added.
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}

	/** 异步切换字幕某条 */
	public void exchangeSubtitle() {
		if (currentItem != null) {
			new Thread() {
				public void run() {
					// Runs before the list is read, on this worker thread rather than the UI
					// thread.
					checkAndLoadSubtitle();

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

							// Inner subtitles share the media file's path and get consecutive
							// stream numbers; external files always use stream 0. For [inner,
							// external, inner] this gives streams 0, 0, 1 at list positions 0, 1,
							// 2.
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
	 * The prefix test is case-sensitive, and it also sets the isStreaming field as a side effect.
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

	/**
	 * mHandler must already be set, or this throws.
	 */
	void sendMessage(final int action, final int flag) {
		Message msg = new Message();
		msg.what = action;
		msg.arg1 = flag;
		mHandler.sendMessage(msg);
	}

	void release(MediaPlayer mMediaPlayer) {
		// A null player is ignored, and exceptions from stop or release are swallowed.
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			} catch (Exception e) {

			}
		}
	}

	/** 新建音频输出，采样率不超过设备原生输出采样率 */
	public AudioTrack newAudioTrack(int rate, int channels, int bufSize) {
		int originRate = rate;
		// 3: STREAM_MUSIC
		int maxSampleRate = AudioTrack.getNativeOutputSampleRate(3);
		try {
			// The previous track is stopped and released before a new one is made, so only one is
			// ever held.
			if (mAudio != null) {
				mAudio.stop();
				mAudio.release();
				mAudio = null;
			}
			// 2: 单声道配置, 3: 立体声配置
			if (channels == 1) {
				channels = 2;
			} else {
				channels = 3;
			}
			if (rate > maxSampleRate) {
				rate = maxSampleRate;
			}
			// 2: PCM 16bit, 1: MODE_STREAM
			bufSize = AudioTrack.getMinBufferSize(rate, channels, 2);
			mAudio = new AudioTrack(3, rate, channels, 2, bufSize, 1);
		} catch (Exception e) {
			try {
				// The fallback uses the native rate and the caller's bufSize. Channels may still
				// be the caller's count if the failure came before the mapping. If this also
				// fails, null is returned.
				mAudio = new AudioTrack(3, maxSampleRate, channels, 2, bufSize, 1);
			} catch (Exception e1) {

			}
		}
		if (mAudio != null) {
			// Capped at twice the native rate, the range setPlaybackRate accepts. On a 48000 Hz
			// device a 96000 source plays at 96000, and 192000 is cut to 96000.
			if (originRate > maxSampleRate * 2) {
				originRate = maxSampleRate * 2;
			}
			mAudio.setPlaybackRate(originRate);
		}
		return mAudio;
	}

	int heightSpec;
	int widthSpec;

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
						// Playback is switched away from state 1 before a dialog opens, and
						// lastState keeps the earlier state so the dialog's close can switch it
						// back.
						lastState = playerState;
						if (playerState == 1) {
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
						if (playerState == 1) {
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
						if (playerState == 1) {
							lastState = 1;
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

				// widthSpec and heightSpec are never assigned here, so they are 0, which
				// MeasureSpec reads as UNSPECIFIED and gives the row's natural size.
				feedback.measure(widthSpec, heightSpec);
				int height = feedback.getMeasuredHeight();
				// Room for four rows plus 24dp padding. With 40px rows and 24dp as 36px, the popup
				// is 196px high.
				int maxHeight = height * 4 + Global.dip2px(SystemPlayer.this, 24f);
				int width = feedback.getMeasuredWidth()+ Global.dip2px(SystemPlayer.this, 24f)*2;

				morePopupWindow = new PopupWindow(SystemPlayer.this);
				// A background is set so that outside touches can dismiss the popup.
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

	CompoundButton.OnCheckedChangeListener soundCheckedListener;
	/** 声道pop */
	void showAudioChannelDialog() {
		// Built once and reused, so the toggles start checked only on first creation and later
		// keep the user's choice. soundCheckedListener must be set before the first call, because
		// it is attached only here.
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
					// Resumes only when playback was running before and is now paused.
					if (lastState == 1 && playerState == 0) {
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

		// The first time this dialog opens, audio switches to software decoding of the selected
		// sound track; later calls do not start another decoder thread.
		if(!decodeAudioBySoft){
			decodeAudioBySoft = true;
			if(currentItem != null){
				currentItem.decodeAudioBySoft = true;
				new AudioDecoderThread(currentItem.soundTrackSelectedIndex).start();
			}

		}

	}

	Dialog subtitleDialog;

	/** 字幕pop */
	void showSubtitleDialog() {
		// isOutDismiss decides whether closing this dialog resumes playback. The open and online
		// actions clear it because their own flows handle resuming.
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
				if (lastState == 1) {
					// Marking the state as playing keeps the dismiss listener from switching it
					// again while the file picker is open.
					playerState = 1;
				}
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
				// key uses the static filename without its extension ("movie.en.mkv" gives
				// "movie.en"). path uses the instance fileName up to its last slash
				// ("/sdcard/v/a.mkv" gives "/sdcard/v"), or the whole name when there is no slash.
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

				OnlineSubtitleDialogCreateLib mOnlineSubtitleDialogCreateLib = new OnlineSubtitleDialogCreateLib(
						SystemPlayer.this, key, path, handler);
				mOnlineSubtitleDialogCreateLib
						.setOnlineSubtitleDialogListener(new OnlineSubtitleDialogCreateLib.OnlineSubtitleDialogListener() {

							@Override
							public void onDismiss() {
								if (lastState == 1 && playerState != 1) {
									// Forced to 0 first so switchPlayState moves it back to
									// playing.
									playerState = 0;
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
				if (isOutDismiss && lastState == 1 && playerState != 1) {
					playerState = 0;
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

	private IDanmakuView mDanmakuView;

	private BaseDanmakuParser mParser;

	private BaseDanmakuParser createParser() {

		return new BaseDanmakuParser() {

			@Override
			protected Danmakus parse() {
				// Starts with an empty set of comments, so the view can be prepared with nothing
				// to show.
				return new Danmakus();
			}
		};
	}

	void danmakuPause() {
		if (mDanmakuView != null && mDanmakuView.isPrepared()) {
			mDanmakuView.pause();
		}
	}

	void danmakuResume() {
		// Resumes only a prepared view that is actually paused.
		if (mDanmakuView != null && mDanmakuView.isPrepared()
				&& mDanmakuView.isPaused()) {
			mDanmakuView.resume();
		}
	}

	void initDanmuKu() {

		FrameLayout danmu_layout = (FrameLayout) findViewById(R.id.danmu_layout);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(-1, -1);
		int topHeight = Global.getStatusBarHeight(this);
		// The layout fills the parent (-1 is MATCH_PARENT) and its top sits 15px above the status
		// bar height.
		params1.topMargin = topHeight - 15;
		danmu_layout.setLayoutParams(params1);

		mDanmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
		DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 3.0f)
		        .setDuplicateMergingEnabled(false);
		if (mDanmakuView != null) {
			mParser = createParser();
			mDanmakuView
					.setCallback(new DrawHandler.Callback() {
						@Override
						public void updateTimer(DanmakuTimer timer) {
							// Comment time follows the player position, and only while a player
							// exists and is not stopped.
							if(mSysMp != null && !isStopped){
								timer.update(mgetCurrentPosition());
							}

						}

						@Override
						public void prepared() {
							// Defaults to on when the setting is missing. The view starts whether
							// or not comments are opened.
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

}
