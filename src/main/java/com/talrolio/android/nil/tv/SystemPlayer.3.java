package com.talrolio.android.nil.tv;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleListener;
import com.talrolio.android.view.AudioTrackDialogLib;
import com.talrolio.android.view.DialogClickListener;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.RangeSeekBar;
import com.talrolio.moboplayer.android.videocut.CutListener;
import java.util.ArrayList;

public class SystemPlayer extends BaseActivity implements
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		MediaPlayer.OnVideoSizeChangedListener {
	public static MediaPlayer mSysMp = null;
	SurfaceView mSysSufView;
	/**
	 * 2 is neither playing nor paused, so the bottom play button starts playback from this state.
	 */
	int playerState = 2;// 1-playing 0-pause
	ImageView player_playlist_img, play_mode;
	public static WindowManager mWindowManager = null;
	public static int decode_audio_state = -1;
	private SubtitleLib mSubtitle;

	private long mStartTime = 0;

	ImageView switch_subtitle, switch_audio_track;
	MediaLibrary.MediaItem currentItem = null;
	public RelativeLayout smallVideoView = null;
	LinearLayout bottomBar = null;
	boolean showingVideoWindow = false;
	ImageView smallLogo = null;
	int i = 1;
	LinearLayout toolsBar = null;

	PopupWindowCreateLib mSutitleChoiceDialogCreateLib = null;
	View.OnClickListener small_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (smallLogo == v) {
				// Saves the state before restoring the window so it can be compared with later.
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

					if (Global.screen_ratation)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					if (Global.screenTips)
						showToast(getResources().getString(
								R.string.unlock_screen));

					unlockPanel();
					break;
				case R.id.bigger:
					// 1.3 and 0.77 are roughly reciprocal (1.3 * 0.77 = 1.001), so bigger then
					// smaller returns to about the same size.
					rescaleVideoView(1.3f);
					break;
				case R.id.smaller:
					rescaleVideoView(0.77f);
					break;
				case R.id.bottom_play:
					if (playerState == 1)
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
					lastState = playerState;
					// Pauses before the audio track dialog opens; onOk and onCancel resume it from
					// lastState.
					if (playerState == 1) {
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
					// The fields are nulled below, so a second close does nothing.
					if (mWindowManager == null || smallVideoView == null)
						break;
					if (mSubtitle != null) {
						mSubtitle.closeAllSubtitle();
						mSubtitle = null;
					}
					// The result is broadcast with requestCode 9515 before finishing. A failed
					// removeView is ignored so cleanup still completes.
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
					lastState = playerState;
					// The position is saved only while playing, otherwise the earlier mStartTime
					// is kept.
					if (mSysMp != null && mSysMp.isPlaying())
						mStartTime = mSysMp.getCurrentPosition();
					try {

						Intent i = new Intent(SystemPlayer.this, SystemPlayer.class);
						// NEW_TASK is required because the activity is started from the
						// application context, not an activity.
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
					if (mSysMp != null && mSysMp.isPlaying())
						mStartTime = mSysMp.getCurrentPosition();
					minimizeWindow();
					break;
				default:
					break;
				}
		}
	};
	boolean decodeAudioBySoft = false;
	AudioTrackDialogLib.DecodeChangedListener mDecodeChangedListener = new AudioTrackDialogLib.DecodeChangedListener() {
		@Override
		public void onOk(int which, boolean decodeBySoft) {

			decodeAudioBySoft = decodeBySoft;
			// The soft-decoding channel dialog is dropped when switching to hardware decoding.
			if (!decodeBySoft && audioChannelDialog != null) {
				audioChannelDialog = null;
			}
			if (currentItem != null) {
				currentItem.soundTrackSelectedIndex = which;
				currentItem.decodeAudioBySoft = decodeBySoft;
			}
			if (decodeBySoft) {
				// Each confirmation with soft decoding starts a new decoder thread.
				AudioDecoderThread thread = new AudioDecoderThread(which);
				thread.start();
			} else {
				// Only when soft audio decoding is in state 1 or 2 is it stopped and the
				// MediaPlayer volume set back to full (1, 1).
				if (decode_audio_state == 1 || decode_audio_state == 2) {
					stopDecodeAudio();
					mSysMp.setVolume(1, 1);
				}
			}
			// Playback resumes only if it was playing before the dialog paused it (lastState 1)
			// and is still paused.
			if (lastState == 1 && playerState == 0)
				switchPlayState();

		}

		@Override
		public void onCancel() {
			if (lastState == 1 && playerState == 0)
				switchPlayState();
		}
	};

	// Related to smallvideo seekbar
	int index_of_audio_track = 0;
	SeekBar.OnSeekBarChangeListener smallSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				// Treats progress as a percentage of the duration in ms, e.g. duration 200000 and
				// progress 25 seek to 50000. Any exception, such as a null mSysMp, is swallowed
				// and no seek happens.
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

	int lastState = -1;

	int times = 0;
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.

			handleMessage(msg);
			// Counts every message. Toolbars hide once at least three have arrived since the last
			// hide, and the count then resets.
			times++;
			int screenWidth = (int) getWindowManager().getDefaultDisplay()
					.getWidth();
			int screenHeight = (int) getWindowManager().getDefaultDisplay()
					.getHeight();
			switch (msg.what) {
			case 0:
				// A surface wider than the screen is brought back with rescaleVideoView(1).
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
				// Ignored entirely while the background data setting is off.
				if (cm.getBackgroundDataSetting()) {
					int networkState = info.getType();
					// lastNetworkState starts at -1, so the first broadcast always counts as a
					// change. Only a change of type prompts, so the dialog appears once per
					// switch.
					if (lastNetworkState != networkState) {
						//如果切换到2G/3G，提醒一次
						if ((network == null || !network.isAvailable())
								&& networkInfo != null && networkInfo.isAvailable()) {
							showDialogs(2);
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
	final int dialog_msg_no_wifi;
	final int dialog_msg_network_changed;
	final int dialog_msg_change_subtitle;
	private final int msg_refrsh_seek;
	Handler mHandler;
	View.OnClickListener mOnClickListener;
	ArrayList<OpenSubtitleData> subtitleList;
	OpenSubtitleListener openSubtitleListener;
	DialogInterface.OnClickListener onClickListener;
	boolean isHomeKeyPressed;
	public AudioTrack mAudio;
	PopupWindow morePopupWindow;
	Dialog audioChannelDialog;
	CompoundButton.OnCheckedChangeListener soundCheckedListener;
	Dialog subtitleDialog;
	ProgressBar searchProgress;
	boolean isOutDismiss;
	Dialog barrageDialog;
	private boolean isloadedDanmaku;
	boolean isOpenBarrage;
	Dialog feedbackDialog;
	String feedback_content;
	SimpleNetAsyncTask.SimpleNetListener simpleNetListener;
	public RangeSeekBar.RangeSeekBarListener mRangeSeekBarListener;
	CutListener mCutListener;
	boolean isCut;
	boolean isCutSeek;
	boolean isCutPlay;
	boolean isCutReDraw;
	PopupWindowCreateLib playModePopupWindow;
	public int play_recyle_mode;
	public int recyle_partly_start_time;
	public int recyle_partly_end_time;
	DialogClickListener mDialogClickListener;
	protected QuickSeekView.ProgressChangedListener mProgressChangedListener;
	PopupWindow subAdjustPopupWindow;
}
