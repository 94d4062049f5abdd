package com.talrolio.android.nil.tv;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleListener;
import com.talrolio.android.nil.tv.subtitle.OpensubtitleLib;
import com.talrolio.android.nil.tv.subtitle.SubtitleDownloadThread;
import com.talrolio.android.view.DialogClickListener;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import com.talrolio.android.view.RangeSeekBar;
import com.talrolio.moboplayer.android.videocut.CutListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import master.flame.danmaku.controller.IDanmakuView;

import org.json.JSONObject;

/**
 * Player activity that renders a MediaPlayer into a SurfaceView and also hosts subtitles, barrage,
 * video cut and loop playback.
 */
public class SystemPlayer extends BaseActivity implements MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {

	ImageButton btnSeek, btnSeekBack;
	ImageView player_back;
	ImageView player_quick_seek_invisible;
	ImageView player_quick_seek_visible;
	SurfaceView mSysSufView;
	private TextView tvCurrTime, tvDtime;
	SeekBar playerSeekBar;

	int w;
	int h;

	boolean isSeekImageVisible;

	ToggleButton leftChannel;
	ToggleButton rightChannel;

	private IDanmakuView mDanmakuView;

	LinearLayout searchSubtitleLocal;
	LinearLayout searchSubtitleOnline;
	LinearLayout switchSubtitle;
	TextView subtitle;
	Button subtitlePrev;
	Button subtitleAfter;

	View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = null;

	Toast toast = null;

	float cutStartTime;
	float cutStopTime;
	float cutTotalTime;
	RelativeLayout cut_loading;
	TextView cut_low_time;
	TextView cut_hight_time;
	TextView cut_total_time;

	int lastVideoWidth = 0;
	int lastVideoHeight = 0;

	int mSdkVersion = 0;

	int playerState = 2;

	int displayMode = 0;


	String fileName = "";

	boolean needMiniVideoWindow = true;

	
	ImageView screenShot = null;
	
	boolean isStreaming = false;

	long subtitleLoadDely = 0;
	TextView subtitleCalibration = null;

	boolean isGotSubtitle = false;

	int i = 1;

	int bottomBarTime = 0;
	int rightToolsBarTime = 0;

	int currentTime = 0;

	boolean isCutFirst = true;

	int lastState = -1;

	final int dialog_msg_no_wifi = 1;
	final int dialog_msg_network_changed = 2;
	final int dialog_msg_change_subtitle = 3;

	/**
	 * Handler message code. It shares the value 3 with dialog_msg_change_subtitle, but the two are
	 * used in separate places (handler versus showDialogs).
	 */
	private final int msg_refrsh_seek = 3;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_refrsh_seek:
				int position = msg.arg1;
				long mDursationTime = mgetDuration();
				tvCurrTime.setText(CMPlayer.playtime2Display(position));
				tvDtime.setText(CMPlayer.playtime2Display(mDursationTime));
				// The seek bar counts whole seconds while arg1 and the duration are in
				// milliseconds. For example, 125000 ms becomes 125.
				playerSeekBar.setMax((int) mDursationTime / 1000);
				playerSeekBar.setProgress((msg.arg1) / 1000);
				break;

			default:
				break;
			}
		}
	};

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (player_quick_seek_invisible == v) {
				isSeekImageVisible = false;
				SystemPlayer.this.exchangeQuickSeek(false);
			} else if (player_quick_seek_visible == v) {
				isSeekImageVisible = true;
				SystemPlayer.this.exchangeQuickSeek(true);
			} else if (player_back == v) {
				SystemPlayer.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} else if (v != screenShot) {
				if (v == searchSubtitleLocal || v == localSubtitleBut) {
					isGotSubtitle = true;
					needMiniVideoWindow = false;
					Intent intent = new Intent(SystemPlayer.this,
							ActivitySDCardFileExplorer.class);
					intent.putExtra("from_activity", 0);
					startActivityForResult(intent, 9515);
				} else if (v == searchSubtitleOnline || v == onLineSubtitleBut) {
					// Both online-search entry points stay disabled while the search runs.
					searchSubtitleOnline.setEnabled(false);
					onLineSubtitleBut.setEnabled(false);
					searchProgress.setVisibility(View.VISIBLE);
					OpensubtitleLib opensubtitleLib = new OpensubtitleLib(
							SystemPlayer.this, fileName, 1);
					opensubtitleLib.setOpenSubtitleListener(openSubtitleListener);
					opensubtitleLib.start();
				} else if (v == subtitlePrev) {
					rightToolsBarTime = 0;
					// Each tap moves subtitles 500 ms and restarts the right tools bar counter.
					subtitleLoadDely += -500;
				} else if (v == subtitleAfter) {
					rightToolsBarTime = 0;
					subtitleLoadDely += 500;
				} else if (v == subtitleCalibration) {
					subtitleLoadDely = 0;
				} else if (v == switchSubtitle || v == switchSubtitleBut) {
					showDialogs(dialog_msg_change_subtitle);
				}
				// This runs for every click except quick seek, back and screenShot. Negative
				// numbers already carry their sign, so "+" is added only for zero or more. For
				// example, -500 gives "-0.5" and 500 gives "+0.5".
				String dely = subtitleLoadDely < 0 ? "" + subtitleLoadDely
						/ (float) 1000.0 : "+" + subtitleLoadDely / (float) 1000.0;
				subtitleCalibration.setText(String.format(
						getString(R.string.subtitle_calibration), dely));
			}
		}
	};

	ArrayList<OpenSubtitleData> subtitleList = new ArrayList<OpenSubtitleData>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// No layout work is done while playerState is 2.
		if (playerState == 2) {
			return;
		}

		w = 0;
		h = 0;
		
		// The popup is dismissed and its reference cleared. The reference is cleared only if the
		// popup was showing.
		if (morePopupWindow != null && morePopupWindow.isShowing()) {
			morePopupWindow.dismiss();
			morePopupWindow = null;
		}
		
		if(subAdjustPopupWindow !=null && subAdjustPopupWindow.isShowing()){
			subAdjustPopupWindow.dismiss();
			subAdjustPopupWindow = null;
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			btnSeek.setVisibility(View.VISIBLE);
			btnSeekBack.setVisibility(View.VISIBLE);
			
			changeScale();

			// The fixed size is applied only after the surface has been measured (both sides > 0),
			// only in displayMode 1, and not after the home key.
			if (!isHomeKeyPressed && displayMode == 1
					&& mSysSufView != null && mSysSufView.getHolder() != null
					&& mSysSufView.getWidth() > 0 && mSysSufView.getHeight() > 0) {

				mSysSufView.getHolder().setFixedSize(mSysSufView.getWidth(),
						mSysSufView.getHeight());
			}
			// Quick-seek controls are never offered for music or streams.
			if (isSeekImageVisible && !MediaLibrary.checkIsMusic(fileName)
					&& !isStreaming) {
				exchangeQuickSeek(true);
			} else if (!player_quick_seek_visible.isShown() && !MediaLibrary.checkIsMusic(fileName) && !isStreaming) {

				player_quick_seek_visible.setVisibility(View.VISIBLE);
			}

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			btnSeek.setVisibility(View.GONE);
			btnSeekBack.setVisibility(View.GONE);

			changeScale();

			if (!isHomeKeyPressed && displayMode == 1
					&& mSysSufView != null && mSysSufView.getHolder() != null
					&& mSysSufView.getWidth() > 0 && mSysSufView.getHeight() > 0) {

				mSysSufView.getHolder().setFixedSize(mSysSufView.getWidth(),
						mSysSufView.getWidth());
			}
			exchangeQuickSeek(false);
			player_quick_seek_visible.setVisibility(View.GONE);
		}

		// 剪辑功能的控件位置重新刷新下
		if (mSdkVersion >= 11) {

			isCutReDraw = true;
			// The cut bar layout follows whether system UI visibility differs from both of these
			// values. It is skipped until the first cut layout has been done (isCutFirst).
			if (getWindow().getDecorView().getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE
					&& getWindow().getDecorView().getSystemUiVisibility() != 1792) {
				if (!isCutFirst) {
					setVideoCutBottomLayoutFull();
				}
			} else {
				if (!isCutFirst) {
					setVideoCutBottomLayout();
				}
			}
		}

	}

	/**
	 * One Toast instance is reused; each call gives it a new view. The shadow keeps the text
	 * readable on video.
	 */
	private void showToast(String content) {
		if (toast == null) {
			toast = new Toast(SystemPlayer.this);
		}
		toast.setDuration(Toast.LENGTH_SHORT);
		LinearLayout linearLayout = new LinearLayout(SystemPlayer.this);
		TextView textView = new TextView(SystemPlayer.this);
		textView.setText(content);
		textView.setShadowLayer(1, 1, 1, 0xff000000);
		linearLayout.addView(textView);
		toast.setView(linearLayout);
		toast.show();
	}

	/**
	 * setSystemUiVisibility is called through reflection, and every exception is swallowed. On
	 * failure the system bars simply stay as they were.
	 */
	void controlSystemBar(int visiblity) {
		try {
			View paerntView = getWindow().getDecorView();
			Method method = null;
			Class clazz = paerntView.getClass();
			if (mSdkVersion >= 11) {
				paerntView
						.setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
			}
			method = clazz.getMethod("setSystemUiVisibility", int.class);
			method.invoke(paerntView, visiblity);

			// After the navigation bar is hidden, the surface is re-centred at the last video
			// size, but only when both dimensions are known (non-zero).
			if (visiblity == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
				// 更改视频高度，居中显示
				if (lastVideoWidth != 0 && lastVideoHeight != 0) {
					FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
							(int) lastVideoWidth, (int) lastVideoHeight,
							Gravity.CENTER);
					mSysSufView.setLayoutParams(lp1);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * This returns true when the method is missing or the call fails. Only a Boolean result
	 * overrides that default.
	 */
	boolean hasPermanentMenuKey() {
		boolean result = true;
		ViewConfiguration vc = ViewConfiguration.get(this);
		Class clazz = vc.getClass();
		try {
			Method method1 = clazz.getMethod("hasPermanentMenuKey");
			Object object = method1.invoke(vc);
			if (object != null && object instanceof Boolean) {
				result = Boolean.parseBoolean(object.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	

	/**
	 * Static, so every instance of this activity shares one player.
	 */
	public static MediaPlayer mSysMp = null;
	public AudioTrack mAudio = null;

	boolean isHomeKeyPressed = false;

	PopupWindow morePopupWindow = null;

	

	Dialog audioChannelDialog = null;

	CompoundButton.OnCheckedChangeListener soundCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// A checked channel plays at full volume and an unchecked one is silent, so unchecking
			// both mutes. AudioTrack takes priority over MediaPlayer. With neither, only the
			// backgrounds change.
			float leftVol = 0.0f;
			float rightVol = 0.0f;
			if (leftChannel.isChecked()) {
				leftVol = 1.0f;
			}
			if (rightChannel.isChecked()) {
				rightVol = 1.0f;
			}
			leftChannel
					.setBackgroundResource(leftChannel.isChecked() ? R.drawable.audio_channel_focus
							: R.color.transparent);
			rightChannel
					.setBackgroundResource(rightChannel.isChecked() ? R.drawable.audio_channel_focus
							: R.color.transparent);
			if (mAudio == null) {
				if (mSysMp != null) {
					mSysMp.setVolume(leftVol, rightVol);
				}
			} else {
				mAudio.setStereoVolume(leftVol, rightVol);
			}
		}
	};

	Dialog subtitleDialog = null;
	ProgressBar searchProgress = null;

	boolean isOutDismiss = true;

	Dialog barrageDialog = null;

	private boolean isloadedDanmaku = false;

	boolean isOpenBarrage = true;

	Dialog feedbackDialog = null;

	String feedback_content = "";

	SimpleNetAsyncTask.SimpleNetListener simpleNetListener = new SimpleNetAsyncTask.SimpleNetListener() {

		@Override
		public void onPre() {

		}

		@Override
		public void onProgressUpdate(float percent) {

		}

		// A barrage item is shown only for a JSON reply whose "result" is "success". A null reply
		// is ignored, and a malformed one only prints a stack trace.
		@Override
		public void onFinish(String result) {
			JSONObject jsonObject;
			if (result != null) {
				try {
					jsonObject = new JSONObject(result);
					String result_info = jsonObject.getString("result");
					if (result_info != null && result_info.equals("success")) {
						Long currentTime = (long) mgetCurrentPosition();
						mDanmakuView.show();
						sendDanmaku(feedback_content, currentTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 下载字幕返回信息
	 */
	OpenSubtitleListener openSubtitleListener = new OpenSubtitleListener() {

		@Override
		public void onSearchFinished(ArrayList<OpenSubtitleData> data) {
			// A null or empty result keeps the previous list and posts nothing.
			if (data != null && data.size() > 0) {
				subtitleList.clear();
				subtitleList.addAll(data);
				// Search callbacks may come from a worker thread, so UI work is posted to the UI
				// thread.
				SystemPlayer.this.runOnUiThread(new OpensubtitleRunnable(2));
			}
		}

		@Override
		public void onError(String errorInfo) {
			SystemPlayer.this.runOnUiThread(new OpensubtitleRunnable(1));
		}

		@Override
		public void onDecompressFinished(final String srcFile) {
			addSubtitle(srcFile, null);
			exchangeSubtitle();
			SystemPlayer.this.runOnUiThread(new OpensubtitleRunnable(1));
		}

	};

	/**
	 * 网络字幕选择点击事件，当选择后，字幕开始下载，然后解压，等二个回掉函数被触发
	 */
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is an index into subtitleList, so the dialog items must keep the list's order.
			OpenSubtitleData openSubtitleData = subtitleList.get(which);
			SubtitleDownloadThread subtitleDownloadThread = new SubtitleDownloadThread(
					openSubtitleData.SubDownloadLink, fileName,
					openSubtitleData.SubFileName);
			subtitleDownloadThread.setOpenSubtitleListener(openSubtitleListener);
			subtitleDownloadThread.start();
			dialog.cancel();
		}
	};

	public RangeSeekBar.RangeSeekBarListener mRangeSeekBarListener = new RangeSeekBar.RangeSeekBarListener() {

		@Override
		public void onCreate(RangeSeekBar rangeSeekBar, float lowTime,
				float hightTime, float totalCutTime, int lowLeft, int hightLeft) {
			// The range bar reports seconds; display takes milliseconds. For example, 12.5 s is
			// 12500.
			cutStartTime = lowTime;
			cutStopTime = hightTime;
			cutTotalTime = totalCutTime;
			cut_low_time.setText(Global.playtime2Display(lowTime * 1000.0f));
			cut_hight_time.setText(Global.playtime2Display(hightTime * 1000.0f));
			cut_total_time.setText(Global.playtime2Display(totalCutTime * 1000.0f));
		}

		@Override
		public void onSeek(RangeSeekBar rangeSeekBar, String lowTime,
				String hightTime, String totalTime, int lowLeft, int hightLeft) {
			cut_low_time.setText(lowTime);
			cut_hight_time.setText(hightTime);
			cut_total_time.setText(totalTime);
		}

		@Override
		public void onSeekStart(RangeSeekBar rangeSeekBar, String lowTime,
				String hightTime, int lowLeft, int hightLeft) {

		}

		@Override
		public void onSeekStop(RangeSeekBar rangeSeekBar, float lowTime,
				float hightTime, float totalCutTime) {
			// Only the stop event marks a cut seek and stores the final range.
			isCutSeek = true;
			cutStartTime = lowTime;
			cutStopTime = hightTime;
			cutTotalTime = totalCutTime;
		}
	};

	CutListener mCutListener = new CutListener() {

		@Override
		public void onFinished(int resultCode) {
			cut_loading.setVisibility(View.GONE);
			if (resultCode == 0) {
				Toast.makeText(SystemPlayer.this, "\u622a\u53d6\u89c6\u9891\u6210\u529f", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SystemPlayer.this, "\u622a\u53d6\u89c6\u9891\u5931\u8d25", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onProgressChanged(int progress, int duration) {

		}
	};

	boolean isCut = false;
	boolean isCutSeek = false;
	boolean isCutPlay = false;
	boolean isCutReDraw = false;

	PopupWindowCreateLib playModePopupWindow = null;
	Button onLineSubtitleBut;
	Button localSubtitleBut;
	Button switchSubtitleBut;

	// =============================循环播放功能===============================
	 
	 public int play_recyle_mode = 0;
	 public int recyle_partly_start_time = 0;
	 public int recyle_partly_end_time = 0;

	DialogClickListener mDialogClickListener = new DialogClickListener() {
		
		@Override
		public void onOk(int seekTime) {
			
			// seekTime is in seconds; playerSeek is given milliseconds.
			if (seekTime >= mSysMp.getDuration() - 1) {
				showToast(getResources().getString(R.string.tv_player_seek_time_invalidate));
			} else {
				playerSeek(seekTime * 1000);
			}
		
		}
		
		@Override
		public void onOk(int startTime, int endTime) {
			
			// The loop end must lie before the duration, and the start must be strictly earlier
			// than the end, so equal values are rejected.
			if(endTime >= mSysMp.getDuration() - 1){
				showToast(getResources().getString(R.string.tv_player_seek_time_invalidate));
			}
			else if(startTime >= endTime){
				showToast(getResources().getString(R.string.tv_player_loop_invalidate_time));
			}else{
				recyle_partly_start_time = startTime;
				recyle_partly_end_time = endTime;
				// Past the loop end, playNextOrPrev(true) runs. Before the start, playback jumps
				// to the start.
				if(mgetCurrentPosition() >= recyle_partly_end_time){
					playNextOrPrev(true);
				}else if(mgetCurrentPosition() < recyle_partly_start_time){
					playerSeek(recyle_partly_start_time * 1000);
				}
			}
		}
		
		@Override
		public void onCancel() {
			
			// Playback resumes only if it was in state 1 before the dialog and is not in state 1
			// now. playerState is set to 0 before switchPlayState.
			if ((lastState == 1)
					&& (playerState != 1)) {
				playerState = 0;
				switchPlayState();
			}
		}
	};
		
	// =============================end===============================
	
	

	
	protected QuickSeekView.ProgressChangedListener mProgressChangedListener = new QuickSeekView.ProgressChangedListener() {
        @Override
        public void onChanged(int position) {
            // position is a percentage of the seek bar's maximum in seconds. For example, 25 with
            // a max of 200 gives 50, which is sought as 50000 ms.
            int value = (int) (position / 100f * playerSeekBar.getMax());
            
            rightToolsBarTime = 0;
            bottomBarTime = 0;
            playerSeek(value*1000);
            tvCurrTime.setText(CMPlayer.playtime2Display(value));
            tvCurrTime.setVisibility(View.VISIBLE);
        }
     };
     
     PopupWindow subAdjustPopupWindow = null;
}
