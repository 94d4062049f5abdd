package com.talrolio.android.nil.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.adapter.PlayerListAdapter;
import com.talrolio.android.nil.tv.lib.screenshot.ScreenShotLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.view.ScreenShotDialogLib;
import java.util.ArrayList;

public class CMPlayer extends BaseActivity{
    public static WindowManager mWindowManager = null;
    public static Bitmap musicBitmap = null;

    float currentLight;
    private FrameLayout flLight;
    private FrameLayout flVideoView;
    private RelativeLayout flVoice;
    WindowManager.LayoutParams lp;
    TextView scale_tip;
    private TextView tvLight;
    private int videoHeight;
    private int videoWidth;
	LinearLayout llVolumeAndLight = null;
	NativeSurfaceView mSurfaceView;
    private RelativeLayout flLockPanel;

    int playerState = 2;
    boolean mShownPlayContollerPanel = true;
    
    String fileName = "";
    ImageView unLockScreen = null;
    WindowManager windowManager = null;
    RelativeLayout lockLayout = null;
    ImageView unlock = null;
    MediaLibrary.MediaItem currentItem = null;
    WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
    public RelativeLayout smallVideoView = null;
    FrameLayout smallVideoViewLayout = null;
    ImageView small_video_window_contraller = null;
    ImageView smallVideoMusic = null;
    ImageView smallPlay = null;
    SeekBar smallSeek = null;
    LinearLayout bottomBar = null;
    boolean showingVideoWindow = false;
    ImageView smallLogo = null;
    ListView player_playlist = null;
    PlayerListAdapter playerListAdapter;
    ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<MediaLibrary.MediaItem>();
    int playingIndex = 0;
    int lightShowTime = 0;
    ScreenShotLib mScreenShotLib = null;
    private boolean mLockScreen = false;
    
    LinearLayout toolsBar = null;
    int topBarHeight = 0;
    int minWidth = Global.windowMiniWidth;
    int minHeight = 0;
    int maxWidth = 0;
    int maxHeight = 0;
    int miniVideoWidth = 0;
    int miniVideoHeight = 0;
    float videoScale = 0F;

	
	private void changeLight(float disy){
		if(flVoice.getVisibility()==View.VISIBLE)
			flVoice.setVisibility(View.GONE);
        if(scale_tip.getVisibility() == View.VISIBLE){
            scale_tip.setVisibility(View.GONE);
        }
		if(llMid.getVisibility()==View.VISIBLE)
			llMid.setVisibility(View.GONE);
		if(llVolumeAndLight.getVisibility()==View.GONE)
			llVolumeAndLight.setVisibility(View.VISIBLE);
		if(flLight.getVisibility()==View.GONE)
			flLight.setVisibility(View.VISIBLE);
		
		// Re-armed on every change, so the brightness panel stays up while the user keeps
		// dragging.
		lightShowTime = 3;

        // Window attributes are fetched once and reused, so each change builds on the previous
        // brightness.
        if(lp==null){
            lp = getWindow().getAttributes();
        }
        // The window default may be negative, meaning no override. The clamps below bring it into
        // range on the first change.
        currentLight = lp.screenBrightness;//这里最大是1F,你设置>1F，最后还是1F,即屏幕最大亮度
        
        // A drag of disy moves brightness by disy/Setting.lightChangeInterval. The result is kept
        // between 0.03 and 1, so the screen never goes fully dark.
        currentLight += disy / Setting.lightChangeInterval;
        if (currentLight >= 1.0f)
        	currentLight = 1.0f;
        if (currentLight <= 0.03) 
        	currentLight = 0.03f;
            
		lp.screenBrightness = currentLight;
        getWindow().setAttributes(lp);
        tvLight.setText(String.valueOf((int)(lp.screenBrightness*100))+"%");
        
        Log.e("", "currentLight="+currentLight);
    }

	void startScreenShot(){
		// Only a playerState of 1 is toggled, so the capture runs with playback switched by
		// switchPlayState first.
		if(playerState == 1){
			switchPlayState();
		}
		showScreenShotLoading();
		mScreenShotLib = new ScreenShotLib(this, fileName, (int)nativeGetDurationTime(), NativeSurfaceView.getVideoWidth(), NativeSurfaceView.getVideoHeight(), 1, 0);
		mScreenShotLib.setScreenShotListener(mScreenShotListener);
		// The cast applies before the division, so the long time is cut to int and then divided by
		// 1000. For example, 125400 gives 125.
		mScreenShotLib.execute((int)nativeGetCurrTime()/1000);
	}
    
    AlertDialog screenShotProgress;
    void showScreenShotLoading(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.NoShadowDialogTheme);
    	LinearLayout loading = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        screenShotProgress = builder.create();
        screenShotProgress.setCancelable(true);
        screenShotProgress.setView(loading);
        screenShotProgress.setCanceledOnTouchOutside(true);
        screenShotProgress.show();
    }
    
	ScreenShotDialogLib mScreenShotDialogLib;
	
    protected void showScreenShotDialog(final Bitmap bitmap, final ScreenShotBean data) {

    	if(!isFinishing()){
    		mScreenShotDialogLib = new ScreenShotDialogLib(this, bitmap, data, fileName);
    		mScreenShotDialogLib.setScreenShotDialogListener(mScreenShotDialogListener);
    		mScreenShotDialogLib.showDialog();
        }
	}
	
	/**
	 * 锁住屏幕
	 */
    private void lockPanel(){
    	mLockScreen = true;
    	progressOnLock(true);
    	flLockPanel.setVisibility(View.VISIBLE);
    	FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	int topHeight = Global.getStatusBarHeight(this);
    	// Starts the lock panel below the status bar so the status bar area is not covered.
    	mParams.topMargin = topHeight;
    	mParams.gravity = Gravity.TOP;
    	flLockPanel.setLayoutParams(mParams);
    	
    	unLockScreen.setImageResource(R.drawable.player_lock_screen);
    }
    
    /**
     * 解锁屏幕
     */
    private void unlockPanel(){
    	mLockScreen = false;
    	progressOnLock(false);
    	flLockPanel.setVisibility(View.GONE);
    	unLockScreen.setImageResource(R.drawable.player_unlock_screen);
    	// Unlocking always leaves the controller panel visible.
    	if(!mShownPlayContollerPanel){
    		switchPlayContollerPanel();
    	}
    }
    
    /**
     * 切换屏幕被锁 状态
     */
    protected void switchLockView() {
    	if (windowManager == null) {
    		windowManager = (WindowManager) getApplicationContext()
    				.getSystemService(Context.WINDOW_SERVICE);
    		
    	}
    	if (lockLayout == null) {
    		lockLayout = new RelativeLayout(this);
    	}
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// Places the overlay icon at the same height as the in-activity lock button.
    	params.topMargin = unLockScreen.getTop();
    	params.leftMargin = 20;
    	unlock = new ImageView(this);
    	unlock.setBackgroundResource(R.color.transparent);
    	unlock.setImageResource(R.drawable.player_lock_screen);
    	unlock.setPadding(30, 30, 0, 20);
    	// The overlay icon starts hidden if the in-activity lock button is not on screen.
    	if (!unLockScreen.isShown()) {
    		unlock.setVisibility(View.GONE);
    	}
    	lockLayout.addView(unlock, params);

    	lockLayout.setOnTouchListener(mOnTouchListener_3);
    	
    	unlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Orientation is handed back to the user only when rotation is enabled in Global.
				if(Global.screen_ratation){
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
                if(Global.screenTips){
            	    showToast(getResources().getString(R.string.unlock_screen));
                }
                unlockPanel();
			}
		});

    	WindowManager.LayoutParams vmParams = new WindowManager.LayoutParams();

        vmParams.gravity = Gravity.LEFT;
        vmParams.dimAmount = 0;
        vmParams.format = 1;
        // Copies the current brightness so the overlay window does not fall back to a different
        // level.
        vmParams.screenBrightness = currentLight;
        vmParams.buttonBrightness = currentLight;
        vmParams.flags = 0x00000408;
        // TYPE_SYSTEM_ALERT needs the overlay permission, otherwise addView throws.
        vmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        vmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        vmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        lockLayout.setFocusable(false);
        windowManager.addView(lockLayout, vmParams);
    	
    }
    
    private void showLockTips(){
    	mLockTipsHideTime = 3;
    	flLockPanel.getChildCount();
    	progressOnLock(true);
    }
    
    private void hideLockTips(){
    	flLockPanel.getChildCount();
    	progressOnLock(false);
    }

    ImageButton small_enterance;
    ImageButton small_logo;
    ImageButton small_close;
    ImageButton small_decrease;
    ImageButton small_increase;
    private LinearLayout llMid;
	private int mLockTipsHideTime = 0;
    RelativeLayout player_playlist_layout;
    
    
    /**
     * 初始化迷你窗口
     */
    void initSmallViewLayout(){
    	mWindowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    	smallVideoView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.layout_small_videoview_soft, null);
        smallLogo = new ImageView(this);
        smallLogo.setBackgroundResource(R.drawable.mobo_small);
        smallLogo.setOnClickListener(small_click_listener);
        smallLogo.setVisibility(View.GONE);
        small_enterance = (ImageButton)smallVideoView.findViewById(R.id.mobo_open);
        small_increase = (ImageButton)smallVideoView.findViewById(R.id.bigger);
        small_decrease = (ImageButton)smallVideoView.findViewById(R.id.smaller);
        small_close = (ImageButton)smallVideoView.findViewById(R.id.close);
        small_logo = (ImageButton)smallVideoView.findViewById(R.id.mobo_logo);
        smallVideoViewLayout = (FrameLayout)smallVideoView.findViewById(R.id.small_video_view_layout);
        small_video_window_contraller = (ImageView)smallVideoView.findViewById(R.id.small_video_view_contraller);
        smallVideoMusic = (ImageView)smallVideoView.findViewById(R.id.small_video_view_music);
        smallPlay = (ImageView)smallVideoView.findViewById(R.id.bottom_play);
        smallSeek = (SeekBar)smallVideoView.findViewById(R.id.seek_progress);
        bottomBar = (LinearLayout)smallVideoView.findViewById(R.id.bottom_bar);
        smallSeek.setMax(100);
        smallSeek.setOnSeekBarChangeListener(smallSeekBarChangeListener);
        small_video_window_contraller.setOnClickListener(small_click_listener);
        small_video_window_contraller.setVisibility(View.GONE);
        toolsBar = (LinearLayout)smallVideoView.findViewById(R.id.top_bar);
        
        // currentItem must be set before this call. Files without album art fall back to the
        // bundled music background.
        Bitmap tempBitmap = Global.createAlbumArt(currentItem.filefullpath);
        if(tempBitmap == null){
        	tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_music_bg);
        }
        // Fits the album art into a 16:9 box. With minWidth 320, minHeight = 320*9/16 = 180. A
        // 500-wide image becomes 320x180. A narrow image taller than 180 becomes 320x180 as well.
        // Any other image uses 240 x (135 - topBarHeight).
        int imgWidth = tempBitmap.getWidth();
        int imgHeight = tempBitmap.getHeight();
        int needWidth = 240;
        int needHeight = 135 - topBarHeight;
        // Skips the 16:9 fitting when the bitmap has a zero dimension, leaving the defaults above.
        if(imgWidth!=0 && imgHeight != 0){
        	minHeight = minWidth * 9/16;
        	if(imgWidth>minWidth){
        		needWidth = minWidth;
        		needHeight = needWidth * 9/16;
        		if(needHeight > minHeight){
        			needHeight = minHeight;
        			needWidth = minHeight * 16/9;
        		}
        	}else if(imgHeight>minHeight){
        		needHeight = minHeight;
        		needWidth = minHeight * 16/9;
        	}
        }
        // Reset to 0 so the first rescaleVideoView call recomputes minHeight from the video's own
        // aspect ratio instead of this fixed 16:9 value.
        minHeight = 0;
        musicBitmap = Bitmap.createScaledBitmap(tempBitmap, needWidth, needHeight, false);
    	if(MediaLibrary.checkIsMusic(fileName)){
    		small_decrease.setVisibility(View.GONE);
    		small_increase.setVisibility(View.GONE);
    		smallVideoMusic.setImageBitmap(musicBitmap);
    		smallVideoMusic.setVisibility(View.VISIBLE);
    	}
        small_logo.setOnClickListener(small_click_listener);
        small_close.setOnClickListener(small_click_listener);
        small_enterance.setOnClickListener(small_click_listener);
        small_increase.setOnClickListener(small_click_listener);
        small_decrease.setOnClickListener(small_click_listener);
        smallPlay.setOnClickListener(small_click_listener);
        smallVideoView.setOnTouchListener(mOnTouchListener);
        smallLogo.setOnTouchListener(mOnTouchListener);
        
        // wmParams is shared by the mini video window and the minimized logo. Size changes in one
        // carry into the other.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner of the screen.
        wmParams.gravity = Gravity.LEFT|Gravity.TOP;
        wmParams.format = PixelFormat.RGBA_8888;
        
        wmParams.x = 0;
        wmParams.y = 50;
    }
    
    /**
     * 缩放小窗口
     * @param scale
     */
    void rescaleVideoView(float scale){
    	try{
			if(mSurfaceView!=null){
		        //the image must have the same scale with the surfaceview.
		        int videoWidth = NativeSurfaceView.getVideoWidth();
		        int videoHeight = NativeSurfaceView.getVideoHeight();
		        
		        if(Global.operation_of_home_key.equals("4")){
			        miniVideoWidth = 0;
			        miniVideoHeight = 0;
		        }else{
			    	if(!MediaLibrary.checkIsMusic(fileName) && videoWidth != 0 && videoHeight !=0){
				        // minHeight of 0 means the base size has not been computed yet. For a
				        // 1280x720 video with minWidth 320: minHeight = 720*320/1280 = 180 and
				        // videoScale is about 1.78. If the window already has a width of 400, the
				        // height becomes 400/1.78 = 225.
				        if(minHeight == 0){
				        	minHeight = (int)((float)videoHeight*minWidth/videoWidth);
				        	videoScale = (float)videoWidth/videoHeight;
					        if(wmParams.width != 0){
						        miniVideoWidth = wmParams.width;
						        miniVideoHeight = (int)(miniVideoWidth/videoScale);
					        }else{
					        	miniVideoWidth = minWidth;
					        	miniVideoHeight = minHeight;
					        }
				        }
				    	// Scale multiplies the current size, so repeated calls compound. Scale 1.2
				    	// turns 320x180 into 384x216, and a second 1.2 gives 460x259.
				    	miniVideoWidth = (int)(miniVideoWidth * scale);
				    	miniVideoHeight = (int)(miniVideoHeight * scale);
				    	
				    	// Growing is capped by the real screen size, keeping the aspect ratio. The
				    	// top bar's height is taken out of the screen height, because the window
				    	// is video plus bar.
				    	if(scale>=1){
				    		Global.getRealSize(this);
				    		maxWidth = Global.realScreenWidth;
					        maxHeight = Global.realScreenHeight;
					        if(miniVideoWidth>=maxWidth){
					        	miniVideoWidth = maxWidth;
					        	miniVideoHeight = (int)(miniVideoWidth/videoScale);
					        	if(miniVideoHeight >= (maxHeight - topBarHeight)){
					        		miniVideoHeight = maxHeight - topBarHeight;
					        		miniVideoWidth = (int)(miniVideoHeight * videoScale);
					        	}
					        }else{
					        	if(miniVideoHeight >= (maxHeight - topBarHeight)){
					        		miniVideoHeight = maxHeight - topBarHeight;
					        		miniVideoWidth = (int)(miniVideoHeight * videoScale);
					        	}
					        }
				    	}else if(scale<1){
				    		// Shrinking below either minimum snaps both sides back to the minimum
				    		// size, so the aspect ratio is kept.
				    		if(miniVideoWidth<minWidth || miniVideoHeight<minHeight){
				    			miniVideoWidth = minWidth;
				    			miniVideoHeight = minHeight;
				    		}
				    	}
			    	}else{
			        	// Music, or a video whose size is still 0, gets a 16:9 box at minWidth. In
			        	// this branch minHeight stays 0.
			        	miniVideoWidth = minWidth;
			        	miniVideoHeight = miniVideoWidth * 9/16;
			    	}
		        }
			        
		        wmParams.width = miniVideoWidth;
		        // The window is taller than the video by the top bar. The surface itself gets only
		        // miniVideoWidth x miniVideoHeight.
		        wmParams.height = miniVideoHeight + topBarHeight;
		        Global.lastMiniVideoWidth = wmParams.width;
		        Global.lastMiniVideoHeight = wmParams.height;
		        
		        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(miniVideoWidth, miniVideoHeight, Gravity.CENTER);
		        mSurfaceView.setLayoutParams(lp);
	            // Measured with EXACTLY before the layout and window update so the new size takes
	            // effect now instead of waiting for a later layout pass.
	            mSurfaceView.measure(MeasureSpec.makeMeasureSpec(miniVideoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(miniVideoHeight, MeasureSpec.EXACTLY));
	            smallVideoViewLayout.measure(MeasureSpec.makeMeasureSpec(miniVideoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(miniVideoHeight, MeasureSpec.EXACTLY));
	            smallVideoView.layout(wmParams.x, wmParams.y, wmParams.x + wmParams.width, wmParams.y + wmParams.height);
	            mWindowManager.updateViewLayout(smallVideoView, wmParams);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * 
     * 重新定位view的位置
     */
    private void updateViewPosition(int x, int y) {
        // 更新浮动窗口位置参数
        Global.lastX = x;
        Global.lastY = y;
        wmParams.x = x;
        wmParams.y = y;
        // Errors such as a detached window are ignored. Global.lastX and Global.lastY are still
        // updated.
        try{
            mWindowManager.updateViewLayout(smallVideoView, wmParams); // 刷新显示
        }catch(Exception e){
        }
    }
    
    /**
     * 暂停小屏幕播放
     */
    private void pauseSmallVideo(){
    	if(small_video_window_contraller != null){
    		if(playerState == 1){
    			switchPlayState();
    		}
    		small_video_window_contraller.setVisibility(View.VISIBLE);
    	}
    	if(smallPlay != null){
    		smallPlay.setBackgroundResource(R.drawable.videoplayer_control_play);
    	}
    }
    
    /**
     * 开始小屏幕播放
     */
    private void startSmallVideo(){
    	if(small_video_window_contraller != null){
    		small_video_window_contraller.setVisibility(View.GONE);
    	}
    	if(smallPlay != null){
    		smallPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
    	}
    	// Unlike pauseSmallVideo, there is no state check here. Calling this while already playing
    	// toggles playback off.
    	switchPlayState();
    }
	
	/**
	 * 将小的悬浮窗口,最小化
	 */
    private void minimizeWindow() {
    	try{
	        wmParams.x += small_logo.getTop();
	        wmParams.y += small_logo.getLeft();

	        // The window shrinks to the logo drawable's natural size.
	        wmParams.width = smallLogo.getBackground().getIntrinsicWidth();
	        wmParams.height = smallLogo.getBackground().getIntrinsicHeight();
	        
	    	// addView throws if the logo is already attached. That exception is caught and logged
	    	// here.
	    	mWindowManager.addView(smallLogo, wmParams);
	    	smallVideoView.setVisibility(View.GONE);
		    smallLogo.setVisibility(View.VISIBLE);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * 弹出最小化后的窗口,
     */
    private void restoreWindow() {
    	// Throws if the logo is not attached. This method has no catch.
    	mWindowManager.removeView(smallLogo);
        wmParams.width = miniVideoWidth;
        wmParams.height = miniVideoHeight;
        mWindowManager.updateViewLayout(smallVideoView, wmParams);
    	smallVideoView.setVisibility(View.VISIBLE);
    }
	
    /**
     * 停止小屏幕播放
     */
    private void stopSmallVideo(){
    	nativePause();
    	danmakuPause();  
        try{
	        smallVideoViewLayout.removeView(mSurfaceView);
	        // Index 0 puts the surface beneath the other children of the full-screen layout.
	        flVideoView.addView(mSurfaceView, 0);
        }catch(Exception e){
        	e.printStackTrace();
        }
    	if(mWindowManager!=null && smallVideoView!=null){
    		try{
	    		mWindowManager.removeView(smallVideoView);
    		}catch(Exception e){
    			
    		}
    		// Cleared so later calls skip removal. initSmallViewLayout fetches the window manager
    		// again.
    		mWindowManager = null;
    		smallVideoView = null;
    		showingVideoWindow = false;
    	}
    }
    
    /**
     * 计算两指间距离
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
    	float mSpacing = 0f;
    	// Returns 0 with fewer than two pointers. Pointers at (0,0) and (3,4) give 5.
    	if (event.getPointerCount() >= 2) {
	    	try{
		    	float x = event.getX(0) - event.getX(1);
		    	float y = event.getY(0) - event.getY(1);
		    	mSpacing = FloatMath.sqrt(x * x + y * y);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
    	}
    	return mSpacing;
    }
    
    void onPlayListButtonClicked(){
    	// Does nothing when the playlist is empty. Otherwise each call toggles the list.
    	if(playList!=null && playList.size()>0){
	    	if(!player_playlist_layout.isShown()){
	    		player_playlist_layout.setVisibility(View.VISIBLE);
	    		// Selects the playing entry only when its index is within the list.
	    		if(playList != null && playList.size()>0 && playingIndex<playList.size()){
	    			playerListAdapter.setSelectIndex(playingIndex);
	    			player_playlist.requestFocus();
	    			player_playlist.setSelection(playingIndex);
	    		}
	    	}else{
	    		player_playlist_layout.setVisibility(View.GONE);
	    	}
    	}
    }
    
    /**
     * 判断当前的wifi是否可用
     * 
     * @return true可用，false不可用
     */
    public boolean checkWifi() {
        ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean wifi = false;
        NetworkInfo networkInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(networkInfo!=null){
        	NetworkInfo.State wifiState = networkInfo.getState();
        	if(wifiState!=null){
        		// Only CONNECTED counts, so a network that is still connecting returns false.
        		// getNetworkInfo returns null on devices without this network type.
        		wifi = wifiState.equals(NetworkInfo.State.CONNECTED);
        	}
        }
        return wifi;
    }
    
    /**
     * 判断当前移动网络是否可用
     */
    public boolean checkMobile() {
        ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean mobile = false;
        if(networkInfo!=null){
        	NetworkInfo.State mobileState = networkInfo.getState();
        	if(mobileState!=null){
                // Same rule as checkWifi: only CONNECTED returns true.
                mobile = mobileState.equals(NetworkInfo.State.CONNECTED);
        	}
        }
        return mobile;
    }
    
}
