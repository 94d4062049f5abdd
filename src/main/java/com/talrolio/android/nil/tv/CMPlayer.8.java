package com.talrolio.android.nil.tv;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.LogData;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.view.PlayerScaleViewLib;
import com.talrolio.android.view.PopupWindowCreateLib;
import com.talrolio.android.view.QuickSeekView;
import java.util.ArrayList;
import java.util.Timer;
import master.flame.danmaku.controller.IDanmakuView;

public class CMPlayer extends BaseActivity{
	int mSdkVersion = 0;

	ImageButton btnPlay;
	ImageButton btnSeek;
	ImageButton btnSeekBack;
	float currentLight;
	RelativeLayout cut_loading;
	private FrameLayout flLight;
	private FrameLayout flVideoView;
	private RelativeLayout flVoice;
	private ImageView iviewLight;
	private LinearLayout llLoadingPanel;
	private LinearLayout llMid;
	WindowManager.LayoutParams lp;
	private BatteryInfo mBatteryInfo;
	private IDanmakuView mDanmakuView;
	private SubtitleLib mSubtitle;
	NativeSurfaceView mSurfaceView;
	FrameLayout play_main_layout;
	SeekBar playerSeekBar;
	FrameLayout player_video_cut_layout;
	TextView scale_tip;
	private int seekingPanelTime;
	MarqueeText tvFileName;
	TextView tvMessage;
	private TextView tvMidCurrentTime;
	private TextView tvVolume;
	public int lastType = 0;
	PlayerScaleViewLib mPlayerScaleViewLib = null;
	HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;
	ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<>();
	int playingIndex = 0;
	int bottomBarTime = 0;
	public AudioTrack mAudio = null;
	int mFileKey = 323234312;
	private boolean mLockScreen = false;
	private boolean mLastLockScreen = false;
	int minWidth = Global.windowMiniWidth;
	PopupWindowCreateLib mSutitleChoiceDialogCreateLib = null;
	int lastState = 0;
	boolean isHomeKeyPressed;
	PopupWindow morePopupWindow;
	boolean isCut;
	boolean isCutSeek;
	boolean isCutPlay;
	public int play_recyle_mode;
	public int recyle_partly_end_time;
	PopupWindow subAdjustPopupWindow;

	/**
	 * Description: 播放鼠标时间的显示
	 */
	private TextView tvCurrTime;
	private TextView tvSeekingTime;
	private int seekIngTime = 0;  
	
	
	/**
	 * Description: 左右拉动改变音量或亮度的定义
	 */
	LinearLayout llVolumeAndLight = null;


	int playerState = 2;
	int displayMode = 0;

	private int videoWidth;
	private int videoHeight;

	Timer mTimer;
	boolean isPlayerSeekBarTracking = false;
	boolean mShownPlayContollerPanel = true;
	boolean isVisible = true;
	AudioManager audioManager;
	String fileName = "";
	String playParams = "";
	QuickSeekView player_seek_image;

	
	public static int REQ_CODE_PLAYER = 9751;
	LinearLayout llSlide = null;

	boolean fromPlaylist = false;

	OrientationEventListener mOrientationEventListener = null;

	public static WindowManager mWindowManager = null;//小窗口管理器  
	WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();//窗口参数  
	public RelativeLayout smallVideoView = null;//小窗口
	FrameLayout smallVideoViewLayout = null;
	SeekBar smallSeek = null;
	boolean needMiniVideoWindow = true;//返回到播放列表时，使用内嵌浮框播放
	boolean showingVideoWindow = false;
	public boolean needResumeToStart = false;
	
    PhoneScreenReceiver mPhoneScreenReceiver = null;
	IntentFilter filter = null;
	
	long subtitleLoadDely = 0;
	boolean isGotSubtitle = false;
	boolean isRingCame = false;
	
	LogData mLogData = null;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		
		// While the loading panel is shown, only key 4 (back) is handled. Every key returns false,
		// so nothing is reported as consumed.
		if(llLoadingPanel.getVisibility() != View.VISIBLE || keyCode == 4){
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { // 播放器快退
				if(!mShownPlayContollerPanel){
					seekOnClickListener.onClick(btnSeekBack);
				}else
					bottomBarTime = 0;
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { // 播放器快进
				if(!mShownPlayContollerPanel){
					seekOnClickListener.onClick(btnSeek);
				}else
					bottomBarTime = 0;
			} else if(keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { // 播放器播放和暂停
				if(!mShownPlayContollerPanel){
					switchPlayState();
				}
			} else if(keyCode == 4) { // 操作播放器协调面板
				// Leaving cut mode resumes playback only if it was playing before it paused.
				if(isCut){
					if(lastState == 1 && playerState !=1){
						playerState = 0;
						switchPlayState();
					}
					isCut = false;
					isCutSeek = false;
					isCutPlay = false;
					cut_loading.setVisibility(View.GONE);
					play_main_layout.setVisibility(View.VISIBLE);
					player_video_cut_layout.setVisibility(View.GONE);
				}else if(llSlide.getVisibility() == View.VISIBLE){
					llSlide.setVisibility(View.GONE);
					if(mSdkVersion >= 11){
						if(getWindow().getDecorView().getSystemUiVisibility() == 0 && !isHomeKeyPressed){
							isVisible = true;
							switchSoftKeyBarVisiblity();
						}
					}
				}else {
					stopPlay();
		        }
			} else if(keyCode == 167 || keyCode == 87) { // 播放下一个
				if(Global.teleplayList.size() > 1|| fromPlaylist){
					Global.currentIndex++;
				if(Global.currentIndex<Global.teleplayList.size() ||fromPlaylist){
						setPlayerResult(true);
						needMiniVideoWindow = false;
						CMPlayer.this.finish();
					}else{
						showToast(getResources().getString(R.string.no_next));
					}
				}
			} else if(keyCode == 166 || keyCode == 88) { // 播放上一个
				
			} else if(keyCode == 90) { // 快进
				seekOnClickListener.onClick(btnSeek);
				
			} else if(keyCode == 89) { // 快退
				seekOnClickListener.onClick(btnSeekBack);
				
			} else if(keyCode == 19) { // 向上
				if(mShownPlayContollerPanel)
					bottomBarTime = 0;
				
			} else if(keyCode == 20) { // 向下
				if(mShownPlayContollerPanel){
					bottomBarTime = 0;
				}
				
			} 
		}
		return false;
	}
    Intent setPlayerResult(boolean next){
		hasNext = next;
		Intent i = new Intent();
		i.putExtra("next", next);
		long start_time = nativeGetCurrTime();	//最后的播放时间点
		// Resume point is moved back five seconds once past ten seconds, e.g. 62000 becomes 57000,
		// while 9000 stays 9000. It is saved and returned with the duration and path.
		if(start_time > 10000)
			start_time -= 5000;					//回退五秒
		if(mLogData!=null){
			if(MainActivity.mOperationLog!=null){
				mLogData.setEndTime(MainActivity.formatTime(start_time));
				MainActivity.mOperationLog.addLog(mLogData);
			}
		}
		savePlayTime(fileName, start_time, nativeGetDurationTime());//保存播放时间
		i.putExtra("EXT_START_TIME", start_time);
		i.putExtra("EXT_TOTAL_TIME", nativeGetDurationTime());
		i.putExtra("video_path", fileName);
		setResult(RESULT_OK,i);
		return i;
	}
    
	@Override
	public void onResume() {
		super.onResume();

		// lastState is recorded in onPause before pausing, so only media that was playing
		// restarts.
		if(lastState == 1 && playerState !=1){
			switchPlayState();
		}
		// Lock is undone in onStop and restored here on return.
		if(mLastLockScreen){
			mLastLockScreen = false;
			lockPanel();
		}
		//恢复弹幕
		danmakuResume();
	}
	/*****************************************************************************************/
	
	
	@Override
	protected void onRestart(){
		super.onRestart();
		if(needMiniVideoWindow){
			if(isHomeKeyPressed){
				isHomeKeyPressed = false;
				// Home-key modes 1 and 4 bring the floating window's playback back into the
				// activity at playParams, or at 0 if that fails to parse. Mode 2 closes, and mode
				// 3 only restores the previous state.
				if(Global.operation_of_home_key.equals("1")||Global.operation_of_home_key.equals("4")){
            		lastState = playerState;
            		if(mWindowManager != null){
            			stopSmallVideo();
            		}
            		changeScale();
            		if(playerState !=1)
            			switchPlayState();
            		try{
            			playerSeek(Global.parseLong(playParams));
            		} catch (Exception e) {
            			playerSeek(0);
            		}
    				restoreLastPlayState();
    				
    			}else if(Global.operation_of_home_key.equals("2")){
    				finish();
    			}else if(Global.operation_of_home_key.equals("3")){
    				restoreLastPlayState();
    			}
			}
		}else{
			if(isGotSubtitle){
				isGotSubtitle = false;
				if(playerState !=1){
					switchPlayState();
					needMiniVideoWindow = true;
				}
			}else if(isRingCame){
				isRingCame = false;
				needMiniVideoWindow = true;
				if(lastState ==1)
					switchPlayState();
			}
		}
	}
	
	private boolean hasNext = false;
	/*****************************************************************************************/
	@Override
	protected void onStop() {
		super.onStop();
		try{
			// Remembered before unlocking so onResume can lock again.
			mLastLockScreen = mLockScreen;
			if(mLockScreen)
				unlockPanel();
			
			if(needMiniVideoWindow){
				if(isHomeKeyPressed){
					if(playerState ==1)
						switchPlayState();
					
					if(needResumeToStart){
						needResumeToStart = false;
					}else
						if(Global.operation_of_home_key.equals("1")||Global.operation_of_home_key.equals("4")){
							initSmallViewLayout();
							// Uses the last floating size, falling back to minWidth at 16:9, e.g.
							// 320 gives 180.
							if(Global.lastMiniVideoWidth == 0)
								wmParams.width = minWidth;
							else
								wmParams.width = Global.lastMiniVideoWidth;
							if(Global.lastMiniVideoHeight ==0)
								wmParams.height = minWidth * 9 /16 ;
							else
								wmParams.height = Global.lastMiniVideoHeight;
							
							// A fresh surface is created inside the floating layout. Index 0
							// places it beneath the layout's other children.
							flVideoView.removeView(mSurfaceView);
							mSurfaceView = new NativeSurfaceView(CMPlayer.this);
							smallVideoViewLayout.addView(mSurfaceView,0); 
							mSurfaceView.holder.setFixedSize(videoWidth, videoHeight);
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth,videoHeight, 
				        			Gravity.CENTER); 
							mSurfaceView.setLayoutParams(lp);
							
							mWindowManager.addView(smallVideoView, wmParams);    

							if(playerState !=1)
				            	switchPlayState();
							// Playback is started first and then paused again when it was not
							// playing before. The small seek bar shows percent, guarded against a
							// zero duration.
							if(lastState !=1){
								pauseSmallVideo();
								long currentTimt = nativeGetCurrTime();
								long durationTime = nativeGetDurationTime();
								if(smallSeek!=null&&durationTime!=0){
									int progress = (int) (100 * currentTimt / durationTime);
									smallSeek.setProgress(progress);
								}
							}
							rescaleVideoView(1.0f);
							updateViewPosition(Global.lastX, Global.lastY);
							showingVideoWindow = true;
							
						}else if(Global.operation_of_home_key.equals("2")){
							Intent i = setPlayerResult(false);
							i.setAction("PLAY_NEXT_ACTION");
							i.putExtra("result", RESULT_OK);
							i.putExtra("requestCode", REQ_CODE_PLAYER);
							sendBroadcast(i);
							finish();
						}else if(Global.operation_of_home_key.equals("3")){
						}
				}
			}else{
				// Leaving for subtitle selection or an incoming call keeps the activity and only
				// pauses. Any other stop returns the result by broadcast and finishes.
				if(!isGotSubtitle && !isRingCame){
					Intent i = setPlayerResult(hasNext);
					i.setAction("PLAY_NEXT_ACTION");
					i.putExtra("result", RESULT_OK);
					i.putExtra("requestCode", REQ_CODE_PLAYER);
					sendBroadcast(i);
					finish();
				}else{
					if(playerState ==1)
						switchPlayState();
				}
			}
		}catch(Exception ex){
		}
	}
	/*****************************************************************************************/
	@Override
	public void onPause() 
	{
		super.onPause();

		// Saved before pausing so onResume and onRestart know whether to restart.
		lastState = playerState;
		if(!Global.playWhileScreenOff){
			if(playerState == 1 ){
				switchPlayState();
				btnPlay.setImageResource(R.drawable.video_player_control_play_h);
			}
		}
		
		// Popups and subtitles are torn down only when the activity is really finishing.
		if(isFinishing()){
			
    		if(mPlayerScaleViewLib != null){
    			mPlayerScaleViewLib.dismiss();
    			mPlayerScaleViewLib = null;
    		}
    		if(morePopupWindow != null){
    			morePopupWindow.dismiss();
    			morePopupWindow = null;
    		}
    		if(subAdjustPopupWindow != null&& subAdjustPopupWindow.isShowing()){
    			 subAdjustPopupWindow.dismiss();
    			 subAdjustPopupWindow = null;
    		}
    		if(mSutitleChoiceDialogCreateLib != null){
    			mSutitleChoiceDialogCreateLib.dismiss();
    			mSutitleChoiceDialogCreateLib = null;
    		}
    		if(mSubtitle!=null){
    			mSubtitle.closeAllSubtitle();
    			mSubtitle = null;
    		}
    	}
		//暂停弹幕
		danmakuPause();
	}
	/*****************************************************************************************/
	boolean isScrrenOn = false;
	void enableScreenOnSetting(){
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The isScrrenOn flag pairs each wake-lock acquire with one release.
		if(!isScrrenOn)
			enableScreenOnSettingWhileFloat();
	}
	void releaseScreenOnSetting(){
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(isScrrenOn)
			releaseScreenOnSettingWhileFloat();
	}
	void enableScreenOnSettingWhileFloat(){
		isScrrenOn = true;
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MoboPlayer");
		mWakeLock.acquire();
	}
	void releaseScreenOnSettingWhileFloat(){ 
	    isScrrenOn = false;
		if (mWakeLock != null) {
			mWakeLock.release();
		    mWakeLock = null;
		}
	}
	PowerManager.WakeLock mWakeLock = null;
	/*****************************************************************************************/
	private boolean closePlayer() {
		mOrientationEventListener.disable();
		releaseScreenOnSetting();

		// Native playback is closed before the audio track is released. State 2 then blocks
		// further seeks.
		nativeClose();
		playerState = 2;
		if (mTimer != null)
			mTimer.cancel();

		try {
			if (mAudio != null) {
	 			mAudio.stop();
	 			mAudio.release();
	 			mAudio = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mBatteryInfo != null)
			mBatteryInfo.uninitBatteryInfo();
		return false;
	}
	/*****************************************************************************************/
	boolean isDestroied = false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// release() sets isDestroied, so the work runs at most once.
		if(!isDestroied)
			release();

		if (mDanmakuView != null) {
			mDanmakuView.release();
			mDanmakuView = null;
		}
	}
	void release(){
		// Clearing Global.mCMPlayer makes any later call a no-op.
		if(Global.mCMPlayer != null){
			
			
			if(player_seek_image!=null){
				player_seek_image.reSet();
			}
			Global.mCMPlayer = null;
			isDestroied = true;
			Setting.saveSetting(this, "lastType", lastType);
			if(Global.saveProportionAuto){
				Setting.saveSetting(this, fileName+":proportion", displayMode);
				Global.lastProportion = displayMode;
			}
			
			if(filter != null){
				try{
					unregisterReceiver(networkListener);
				}catch(Exception ex){
					
				}
			}
			
			unregisterReceiver(mPhoneScreenReceiver);
			closePlayer();//关闭播放
			
			if(!Setting.CLOSE_GUESTURE && fileName != null){
				// A value of -1 skips saving. Otherwise the value is stored per file and as the
				// new default.
				if(currenVolume !=-1){
					Setting.saveSetting(this, fileName+":vol", currenVolume);
					Setting.saveSetting(this, "CMVolume", currenVolume);
					Global.defaultVolume = currenVolume;
				}
				if(currentLight != -1){
					Setting.saveSetting(this, fileName+":lig", currentLight);
					Setting.saveSetting(this, "CMLight", currentLight);
					Global.defaultLight = currentLight;
				}
			}

			Setting.saveSetting(this, fileName+":subtitle_dely", subtitleLoadDely);//保存字幕延迟播放时间
			
			
			if(mHomeKeyBroadCastReceiver!=null)
				unregisterReceiver(mHomeKeyBroadCastReceiver);
		}
		
	}
	/*****************************************************************************************/
	public void playerSeek(long time) {
		// State 2 is the closed state set by closePlayer, so seeks after closing are ignored.
		if (playerState == 2)
			return;

		if (time < 0)
			return;

		// 到达结尾或循环片段的结束点时切换或停止
		if (nativeGetDurationTime() > 0 && (time >= nativeGetDurationTime() - 1 ||  (isValidteLoopPart()&&time >= recyle_partly_end_time*1000-1)))
 		{
			// In mode 0, a single item or the last item stops playback. Other modes always
			// advance.
			if(play_recyle_mode == 0){
				if(playList==null||playList.size()==1||playingIndex == playList.size()-1){
					stopPlay();
				}else{
					playNextOrPrev(true);
				}
			}else{
				playNextOrPrev(true);
			}
		} else {
			nativeSeek(time);
			if(mDanmakuView!=null)
				mDanmakuView.seekTo(time);
		}
	}
	
	/*****************************************************************************************/
	public AudioTrack newAudioTrack(int rate, int channels, int bufSize) {
		// Returns null if both constructions fail; callers get mAudio as is.
		int orgRate = rate;
		int maxRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

		try{
			if (mAudio != null) {
				mAudio.stop();
				mAudio.release();
				mAudio = null;
			}

			// The incoming channel count is replaced by a channel mask: 1 becomes front-left, any
			// other value becomes stereo.
			channels = channels == 1 ? AudioFormat.CHANNEL_OUT_FRONT_LEFT
								: (AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT);
			if (rate > maxRate) {
				rate = maxRate;
			}
			// The bufSize argument is always overwritten with the minimum size for the clamped
			// rate and mask.
			bufSize = AudioTrack.getMinBufferSize(rate,
					                                  channels,
					                                  AudioFormat.ENCODING_PCM_16BIT);

			Log.v("player",
					String.format("new AudioTrack rate =%d,channels =%d,bufsize =%d",
						rate, channels, bufSize));

			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
					channels, AudioFormat.ENCODING_PCM_16BIT, bufSize,
					AudioTrack.MODE_STREAM);
		}
		catch(Exception Ex)
		{
			try{
				mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, maxRate,
							channels, AudioFormat.ENCODING_PCM_16BIT, bufSize,
								AudioTrack.MODE_STREAM);
			}catch(Exception ex2){
				
			}
		}
		if (mAudio != null) {
			// The track runs at most at the device output rate, and the source rate is applied as
			// playback rate, capped at twice that. For example, with a 48000 output rate, a 96000
			// source keeps 96000 and a 192000 source becomes 96000.
			if (orgRate > maxRate * 2) {
				orgRate = maxRate * 2;
			}
			mAudio.setPlaybackRate(orgRate);
		}

		return mAudio;
	}

	/**
	 * Always returns true. When the hash of the native file-info string, divided by 4, differs
	 * from mFileKey, the player closes itself without the mini window.
	 */
	private boolean getFileInfo() {
		String str = nativeGetFileInfo();
		// 文件信息校验不通过时关闭播放器
		int fileInfoKey = str.hashCode()/4;
		if(fileInfoKey != mFileKey){
			needMiniVideoWindow = false;
			this.finish();
		}

		return true;
	}
	int currentTime = 0;
	/**
	 * Seeks by a fixed step per gesture event: 5, 3 or 1 seconds from the interval setting,
	 * negated when distanceX is negative. For example, currentTime 10000 with step 3 gives 13000.
	 * The target is clamped to [0, duration]. Nothing happens until mTimer exists and the duration
	 * is positive.
	 */
	protected synchronized void changeTime(int distanceX, int startY, int w, int h) {
		isPlayerSeekBarTracking = true;
		if (mTimer != null) {
			tvFileName.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.VISIBLE);
			seekingPanelTime = 5;
			int destTime = 0;
			destTime = currentTime;
			int duration = (int) nativeGetDurationTime();
			
			if (duration > 0) {
				if(Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_HIGH){
					seekIngTime = 5;
				}else if(Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_MODEL){
					seekIngTime = 3;
				}else if(Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_LOW){
					seekIngTime = 1;
				}
				if(distanceX < 0)
					seekIngTime = -1*seekIngTime;
				destTime += seekIngTime*1000;
				
				
				if(destTime>duration)
					destTime = duration;
				if(destTime<0)
					destTime = 0;
			
				// The percent is in whole units, e.g. 13000*100/60000 = 21. The seek bar takes
				// seconds, so 13000 becomes 13.
				String content = String.format(
					getResources().getString(R.string.seekto), playtime2Display(destTime), destTime*100/duration,seekIngTime>0?"+":"",seekIngTime);
				
				tvSeekingTime.setText(content);
				tvCurrTime.setText(playtime2Display(destTime));
				playerSeekBar.setProgress(destTime/1000);
				
				playerSeek(destTime);
				currentTime = destTime;
				// Reset so the next event picks its step from the setting again. If no interval
				// constant matches, the step stays 0 and the position does not move.
				seekIngTime = 0;
			
				if(llVolumeAndLight.getVisibility() == View.VISIBLE){
					llVolumeAndLight.setVisibility(View.GONE);
				}
				
				llMid.setVisibility(View.VISIBLE);
				tvMidCurrentTime.setText(playtime2Display(destTime));

			}
		}
	}
	
	/*****************************************************************************************/
	/**
	 * Description:改变音量
	 */
	float currenVolume;
	int volume = 0;
	int volumeShowTime = 0;
	private void changeVolume(float disy) {
		if (audioManager == null ) {
			audioManager =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		if (flLight.getVisibility() == View.VISIBLE) {
			flLight.setVisibility(View.GONE);
		}
		if(scale_tip.getVisibility() == View.VISIBLE)
			scale_tip.setVisibility(View.GONE);
		
		if(llMid.getVisibility() == View.VISIBLE)
			llMid.setVisibility(View.GONE);
		if (llVolumeAndLight.getVisibility() == View.GONE) {
			llVolumeAndLight.setVisibility(View.VISIBLE);
		}
			
		if (flVoice.getVisibility() == View.GONE) {
			flVoice.setVisibility(View.VISIBLE);
			// Read only when the panel first appears. Multiplying by the current multiplier makes
			// a boosted level resume where it was, e.g. 15 * 1.5 = 22.5.
			currenVolume =audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			currenVolume *= nativeGetVolumeMultiplier();
		}
		currenVolume += (disy/Setting.volumeChangeInterval);

		changeVolumeView();
	}
	private void changeVolumeView() {
		volumeShowTime = 3;
		iviewLight.getDrawable().getIntrinsicHeight();
		iviewLight.getDrawable().getIntrinsicWidth();
		// 超过系统最大音量的部分通过音量倍数放大，最多放大到两倍
		if(currenVolume>volume){
			if(currenVolume>volume*2){
				currenVolume = volume *2;
			}else{
				nativeSetVolumeMultiplier((currenVolume)/volume);
			}
		}else{
			nativeSetVolumeMultiplier(1);
		}
		if (currenVolume < 0) {
			currenVolume = 0;
		}
		tvVolume.setText(String.valueOf((int)((currenVolume / volume) * 100)) + "%");
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
}
