package com.talrolio.android.nil.tv;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.view.OnlineSubtitleDialogCreateLib;
import com.talrolio.android.view.PlaySpeedDialogCreateLib;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class CMPlayer extends BaseActivity {
	/**
	 * Static, so it is shared by every instance of the player.
	 */
	private static String filename = "";
	private Thread mOpenWaitingThread;
	public static int REQ_CODE_PLAYER = 9751;
	/**
	 * Starts at 2, which is neither the playing nor the paused value.
	 */
	int playerState = 2;// 1: Playing; 0: Pause
	private SubtitleLib mSubtitle;
	private IDanmakuView mDanmakuView;
	ImageView imageSubtitle;
	private TextView tvSubtitle;
	String fileName = "";
	int innerSubtitleCount = 0;
	MediaLibrary.MediaItem currentItem = null;
	boolean needMiniVideoWindow = true;
	boolean showingVideoWindow = false;
	boolean isStreaming = false;
	ProgressBar searchProgress = null;
	boolean isGotSubtitle = false;
	int bottomBarTime = 0;
	int maxHeight = 0;
	int lastState = 0;
	ArrayList<OpenSubtitleData> subtitleList;
	ImageButton btnOption;
	PopupWindow morePopupWindow;
	TextView feedback;
	TextView subtitle;
	TextView bullet_screen;
	TextView speed;
	TextView channel;
	int widthSpec;
	int heightSpec;
	ImageButton btnPlay;
	int speedIndex;
	String[] speeds;
	PlaySpeedDialogCreateLib.OnSpeedItemChangedListener mOnSpeedItemChangedListener;
	TextView open_subtitle;
	TextView online_subtitle;
	TextView subtitle_adjust;
	Dialog subtitleDialog;
	boolean isOutDismiss;

	public void showDialogs(final int id) {
		switch (id) {
		case 1:
		case 2: {
			// Network changed: ask whether to go on playing
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.app_name);
			builder2.setMessage(R.string.network_changed);
			builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Id 2 resumes only when not already playing, using the small window if one is
					// showing. Id 1 restarts the open sequence on a new thread.
					if (id == 2) {
						if (playerState != 1) {
							if (showingVideoWindow) {
								startSmallVideo();
							} else {
								switchPlayState();
							}
						}
					} else if (id == 1) {
						mOpenWaitingThread = new Thread(startPlayRunnable);
						mOpenWaitingThread.start();
					}
				}
			});
			builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing needMiniVideoWindow before finish() keeps the small window from
					// opening on the way out. Back does the same.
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
		}
		case 3:
			if (currentItem != null) {
				int subtitleCount = currentItem.subtitleList.size();
				if (subtitleCount > 0) {
					this.innerSubtitleCount = 0;
					final ArrayList<String> subtitleList = new ArrayList<String>();
					for (int i = 0; i < subtitleCount; i++) {
						String subtitleName = currentItem.subtitleList.get(i).name;
						SubtitleLib subtitle = new SubtitleLib();
						File file = new File(subtitleName);
						if (file.exists() && subtitle.isMatchSubtitle(subtitleName, subtitleName)) {
							subtitleList.add(subtitleName);
						} else {
							// Missing files and names that fail the match are counted as inner, so
							// they share the single inner row.
							innerSubtitleCount++;
						}
					}
					if (subtitleList.size() > 0) {
						CharSequence[] subtitles = null;
						int subtitleIndex = 0;
						if (innerSubtitleCount > 0) {
							subtitles = new CharSequence[subtitleList.size() + 1];
							subtitles[subtitleIndex++] = getString(R.string.subtitle_inner);
						} else {
							subtitles = new CharSequence[subtitleList.size()];
						}
						for (int i = 0; i < subtitleList.size(); i++) {
							subtitles[subtitleIndex++] = subtitleList.get(i);
						}
						int selectIndex = 0;
						// Dialog rows differ from list positions: every inner subtitle, and every
						// entry whose file is missing or fails the match, is folded into row 0.
						// For example, with 2 such entries, list index 3 maps to row 3 - 2 + 1 =
						// 2. Any index below the inner count selects row 0.
						if (currentItem.subtitleSelectedIndex < innerSubtitleCount) {
							selectIndex = 0;
						} else if (innerSubtitleCount > 0) {
							selectIndex = currentItem.subtitleSelectedIndex - innerSubtitleCount + 1;
						} else {
							selectIndex = currentItem.subtitleSelectedIndex - innerSubtitleCount;
						}
						AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
						builder3.setTitle(R.string.app_name);
						builder3.setSingleChoiceItems(subtitles, selectIndex, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked on a radio button */
								if (innerSubtitleCount > 0) {
									// Reverse mapping: row 0 selects the last inner entry (inner
									// count - 1), and row r selects list index inner count + r -
									// 1. For example, with 2 inner entries, row 0 gives index 1
									// and row 2 gives index 3.
									currentItem.subtitleSelectedIndex = innerSubtitleCount + whichButton - 1;
								} else {
									currentItem.subtitleSelectedIndex = whichButton;
								}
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

	public void addSubtitle(String subtitlePath, HashMap<String, String> subtitleList) {
		if (subtitlePath == null || subtitlePath.equals("")) {
			if (subtitleList != null && subtitleList.size() > 0 && currentItem != null && currentItem.subtitleList != null) {
				try {
					Iterator<Map.Entry<String, String>> iter = subtitleList.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, String> entry = iter.next();
						String subtitle_path = entry.getKey();
						MediaLibrary.MediaItem.Subtitle tempSubtitle = new MediaLibrary.MediaItem.Subtitle();
						tempSubtitle.name = subtitle_path;
						tempSubtitle.type = -1;
						tempSubtitle.isInnerSubtitle = false;
						tempSubtitle.isSelected = true;
						// Only the map keys are used; the values are ignored. Each new key becomes
						// an external, selected subtitle, and the last key handled stays selected.
						if (currentItem.subtitleList.size() > 0) {
							for (int i = 0; i < currentItem.subtitleList.size(); i++) {
								String subtitleName = currentItem.subtitleList.get(i).name + "";
								if (subtitle_path.equals(subtitleName)) {
									currentItem.subtitleSelectedIndex = i;
									break;
								} else if (i == currentItem.subtitleList.size() - 1) {
									// Adding grows the list, so the loop runs once more on the new
									// entry. That entry matches and breaks with the same index, so
									// the path is stored once.
									currentItem.subtitleList.add(tempSubtitle);
									currentItem.subtitleSelectedIndex = i + 1;
								}
							}
						} else {
							currentItem.subtitleList.add(tempSubtitle);
							currentItem.subtitleSelectedIndex = 0;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (currentItem != null && currentItem.subtitleList != null) {
			MediaLibrary.MediaItem.Subtitle tempSubtitle = new MediaLibrary.MediaItem.Subtitle();
			tempSubtitle.name = subtitlePath;
			tempSubtitle.type = -1;
			tempSubtitle.isInnerSubtitle = false;
			tempSubtitle.isSelected = true;
			if (currentItem.subtitleList.size() > 0) {
				for (int i = 0; i < currentItem.subtitleList.size(); i++) {
					String subtitleName = currentItem.subtitleList.get(i).name + "";
					if (subtitlePath.equals(subtitleName)) {
						currentItem.subtitleSelectedIndex = i;
						break;
					} else if (i == currentItem.subtitleList.size() - 1) {
						currentItem.subtitleList.add(tempSubtitle);
						currentItem.subtitleSelectedIndex = i + 1;
					}
				}
			} else {
				currentItem.subtitleList.add(tempSubtitle);
				currentItem.subtitleSelectedIndex = 0;
			}
		}
		// Message 2 is posted on every call, even when nothing was added or currentItem is null.
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}

	void checkAndLoadSubtitle() {
		if (Setting.bShowSubtitleOrNot) {
			imageSubtitle.setVisibility(View.VISIBLE);
			tvSubtitle.setVisibility(View.VISIBLE);
			if (mSubtitle == null) {
				mSubtitle = new SubtitleLib();
			}
			if (mSubtitle.loadSubTitleByVideo(fileName) && mSubtitle.subtitlePath != null) {
				String subtitlePath = mSubtitle.subtitlePath;
				if (subtitlePath != null && !subtitlePath.equals("")) {
					addSubtitle(subtitlePath, null);
				}
			}
		} else {
			tvSubtitle.setVisibility(View.GONE);
			imageSubtitle.setVisibility(View.GONE);
		}
	}

	public void exchangeSubtitle() {
		if (currentItem != null) {
			// The list walk and the file opening run off the calling thread.
			new Thread() {
				@Override
				public void run() {
					checkAndLoadSubtitle();
					// Runs after checkAndLoadSubtitle, so a subtitle it just found is already in
					// the list. Assumes subtitleList is non-null.
					if (currentItem.subtitleList.size() > 0) {
						int innerStreamIndex = -1;
						for (int i = 0; i < currentItem.subtitleList.size(); i++) {
							MediaLibrary.MediaItem.Subtitle tmpSub = currentItem.subtitleList.get(i);
							String subtitlePath;
							if (tmpSub.isInnerSubtitle) {
								subtitlePath = currentItem.filefullpath;
							} else {
								subtitlePath = tmpSub.name;
							}
							int subStreamIndex = 0;
							if (tmpSub.isInnerSubtitle) {
								// Inner subtitles get stream numbers 0, 1, 2… in list order, while
								// external files always get 0. The list position i is passed
								// alongside as the track number.
								subStreamIndex = ++innerStreamIndex;
							}
							if (mSubtitle == null) {
								mSubtitle = new SubtitleLib();
							}
							// Paths ending in "idx" are neither opened nor closed here.
							if (!subtitlePath.endsWith("idx")) {
								if (tmpSub.isSelected) {
									mSubtitle.openSubtitleFile(subtitlePath, i, subStreamIndex);
								} else {
									mSubtitle.closeSubtitle(subtitlePath, i, subStreamIndex);
								}
							}
						}
					}
				}
			}.start();

		}
	}

	boolean isStreaming(String videoPath) {
		boolean isNetWork = false;
		// Only these four scheme prefixes count as streams, and matching is case-sensitive. The
		// field isStreaming is updated as a side effect.
		if (videoPath != null && (videoPath.startsWith("http://") || videoPath.startsWith("rtsp://") || videoPath.startsWith("mms://") || videoPath.startsWith("rtmp://"))) {
			isNetWork = true;
			this.isStreaming = true;
		} else {
			this.isStreaming = false;
		}
		return isNetWork;
	}

	/** 恢复播放状态为最后一次状态 */
	void restoreLastPlayState() {
		// Only 1 means playing; any other saved state pauses both the video and the danmaku.
		if (lastState == 1) {
			nativePlay();
			danmakuResume();
			btnPlay.setImageResource(R.drawable.playparseclick);
			playerState = 1;
		} else {
			nativePause();
			danmakuPause();
			btnPlay.setImageResource(R.drawable.playplayclick);
			playerState = 0;
		}
	}

	public void showMoreDialog(View view) {
		if (!isFinishing() && view != null) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_player_more, null);
			feedback = (TextView) layout.findViewById(R.id.feedback);
			subtitle = (TextView) layout.findViewById(R.id.subtitle);
			bullet_screen = (TextView) layout.findViewById(R.id.barrage);
			speed = (TextView) layout.findViewById(R.id.speed);
			channel = (TextView) layout.findViewById(R.id.channel);
			speed.setVisibility(View.VISIBLE);
			channel.setVisibility(View.VISIBLE);

			feedback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (morePopupWindow != null) {
						morePopupWindow.dismiss();
						morePopupWindow = null;
					}
					// The state is saved before pausing so the dialog can resume playback when it
					// closes.
					lastState = playerState;
					if (playerState == 1) {
						switchPlayState();
					}
					// 触发意见反馈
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
					// 触发字幕对话框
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
						switchPlayState();
					}
					// 触发弹幕对话框
					showBarrageDialog();
				}
			});

			// Speed and channel do not pause or save the state.
			speed.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (morePopupWindow != null) {
						morePopupWindow.dismiss();
						morePopupWindow = null;
					}
					// 触发播放倍速对话框
					showSpeedDialog();
				}
			});
			channel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (morePopupWindow != null) {
						morePopupWindow.dismiss();
						morePopupWindow = null;
					}
					// 触发声道设置对话框
					showAudioChannelDialog();
				}
			});

			speed.measure(widthSpec, heightSpec);
			int height = speed.getMeasuredHeight();
			// The popup holds five rows of the measured row height plus 24dp of padding. Its width
			// is the row width plus 24dp on each side. This local maxHeight hides the field, which
			// is left unchanged.
			int maxHeight = height * 5 + Global.dip2px(this, 24.0F);
			int width = speed.getMeasuredWidth() + Global.dip2px(this, 24.0F) * 2;
			morePopupWindow = new PopupWindow(this);
			// On older platform versions, a PopupWindow is dismissed by outside touches only when
			// it has a background.
			morePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			morePopupWindow.setFocusable(true);
			morePopupWindow.setOutsideTouchable(true);
			morePopupWindow.setWidth(width);
			morePopupWindow.setHeight(maxHeight);
			morePopupWindow.setContentView(layout);
			morePopupWindow.showAsDropDown(view, 0, 0);
		}
	}

	void showSpeedDialog() {
		if (speeds != null) {
			speeds = null;
		}
		// The speed labels are reloaded from resources each time the dialog opens.
		speeds = getResources().getStringArray(R.array.speed);
		PlaySpeedDialogCreateLib mPlayListDialogCreateLib = new PlaySpeedDialogCreateLib(this, speeds);
		mPlayListDialogCreateLib.showDialog(mOnSpeedItemChangedListener, speedIndex);
	}

	/** 字幕对话框 */
	void showSubtitleDialog() {
		// isOutDismiss tells dismissals that should resume playback (cancel, back, outside, OK,
		// adjust) from those that hand off to another screen (open file, online search), which
		// clear it.
		isOutDismiss = true;
		subtitleDialog = new Dialog(this, R.style.NoShadowDialogTheme);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_subtitle, null);
		open_subtitle = (TextView) layout.findViewById(R.id.open_subtitle);
		online_subtitle = (TextView) layout.findViewById(R.id.online_subtitle);
		subtitle_adjust = (TextView) layout.findViewById(R.id.subtitle_adjust);
		searchProgress = (ProgressBar) layout.findViewById(R.id.search_progres);
		searchProgress.setVisibility(View.GONE);
		open_subtitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records the state as playing without toggling playback, since the file picker
				// takes over the screen.
				if (lastState == 1) {
					playerState = 1;
				}
				isOutDismiss = false;
				isGotSubtitle = true;
				needMiniVideoWindow = false;
				Intent intent = new Intent(CMPlayer.this, ActivitySDCardFileExplorer.class);
				intent.putExtra("from_activity", 1);
				startActivityForResult(intent, REQ_CODE_PLAYER);
				subtitleDialog.dismiss();
			}
		});

		online_subtitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isOutDismiss = false;
				// Both entries are disabled so the search cannot be started twice.
				open_subtitle.setEnabled(false);
				online_subtitle.setEnabled(false);//禁止再被点击
				String key;
				// The key comes from the static filename without its extension, e.g. "movie.mkv"
				// gives "movie". The path is the directory part of fileName, e.g.
				// "/sdcard/a/movie.mkv" gives "/sdcard/a"; a name without a slash is used whole.
				if (filename.contains(".")) {
					key = filename.substring(0, filename.lastIndexOf("."));
				} else {
					key = filename;
				}

				String path;
				if(fileName.contains("/")){
					 path = fileName.substring(0, fileName.lastIndexOf("/"));
				}else{
					path = fileName;
				}
				OnlineSubtitleDialogCreateLib mOnlineSubtitleDialogCreateLib = new OnlineSubtitleDialogCreateLib(CMPlayer.this, key, path, handler);
				mOnlineSubtitleDialogCreateLib.setOnlineSubtitleDialogListener(new OnlineSubtitleDialogCreateLib.OnlineSubtitleDialogListener() {
					
					@Override
					public void onDismiss() {
						// Resumes only when playback was on before the dialog opened and is not on
						// now.
						if(lastState == 1){
							if(playerState != 1){
								playerState = 0;
								switchPlayState();
							}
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
			public void onCancel(DialogInterface arg0) {
				isOutDismiss = true;
				subtitleDialog.dismiss();
			}
		});

		subtitleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (isOutDismiss) {
					if (lastState == 1) {
						if (playerState != 1) {
							// 当过程中有点过一次暂停，如果退出字幕，则自动播放
							playerState = 0;
							switchPlayState();
						}
					}

				}

			}
		});

		subtitleDialog.setContentView(layout);
		// Outside touches cancel the dialog, which sets isOutDismiss and so may resume playback.
		subtitleDialog.setCanceledOnTouchOutside(true);
		Window window = subtitleDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = Global.dialogWidth;
		window.setAttributes(lp);
		subtitleDialog.show();
	}

	private BaseDanmakuParser createParser() {
		BaseDanmakuParser parser = new BaseDanmakuParser() {

			@Override
			protected Danmakus parse() {
				// The parser always yields an empty danmaku set.
				return new Danmakus();
			}
		};
		return parser;
	}

	void danmakuPause() {// 弹幕暂停
		if (mDanmakuView != null && mDanmakuView.isPrepared()) {
			mDanmakuView.pause();
		}
	}

	void danmakuResume() {// 弹幕恢复
		// Resumes only a prepared view that is currently paused.
		if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
			mDanmakuView.resume();
		}
	}

}
