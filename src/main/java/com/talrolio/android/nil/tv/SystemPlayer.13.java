package com.talrolio.android.nil.tv;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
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

public class SystemPlayer extends BaseActivity implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {
	private static String filename = "";
	public static WindowManager mWindowManager = null;
     GestureDetector mGestureDetector;
    FrameLayout play_main_layout;
  FrameLayout player_video_cut_layout;
   FrameLayout video_cut_seek_layout;
  private FrameLayout seek_layout;
  ImageButton player_video_cut_btn;
  ImageView play_mode;
   RelativeLayout cut_top_layout;
   LinearLayout cut_view_layout;
  RangeSeekBar mRangeSeekBar;
  LinearLayout mMaskControllerPanel;
   LinearLayout mPlayContollerPanel;
   
  SeekBar cut_seekbar;
 int widthSpec;
   int heightSpec;
  ImageButton cut_back, cut_go, cut_play;
  TextView cut_play_curtime, cut_play_totaltime;
  TextView cut_low_time;//截取视频开始时间
   TextView cut_hight_time;//截取视频结束时间
  TextView cut_total_time;//截取总时间
   RelativeLayout cut_loading;//等待进度条
   float cutStartTime;
  float cutTotalTime; //截取
  int playerState = 2;
  MediaLibrary.MediaItem currentItem = null;
  ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<>();
  int playingIndex = 0;
  int i = 1;
  boolean isCutFirst = true;
  int lastState = -1;
  CutListener mCutListener;
  boolean isCut;
  boolean isCutSeek;
  boolean isCutPlay;
  boolean isCutReDraw;
      
    public RangeSeekBar.RangeSeekBarListener mRangeSeekBarListener;
	 void initVideoCutLayout() {
			
			player_video_cut_btn = (ImageButton)findViewById(R.id.player_video_cut_btn);
			player_video_cut_btn.setVisibility(View.GONE);
		        FrameLayout.LayoutParams bottomParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
	                     FrameLayout.LayoutParams.WRAP_CONTENT);
	             
	             // Uses measured heights without measuring here. Both views must already be
	             // measured, or the values read 0.
	             int height1 = mPlayContollerPanel.getMeasuredHeight() +seek_layout.getMeasuredHeight()/2+Global.dip2px(SystemPlayer.this, 3);
	             bottomParams2.bottomMargin = height1+Global.dip2px(SystemPlayer.this, 10);
	             bottomParams2.rightMargin = Global.dip2px(SystemPlayer.this, 45);
	             bottomParams2.gravity = Gravity.BOTTOM|Gravity.RIGHT;
	              
	             player_video_cut_btn.setLayoutParams(bottomParams2);
			
		 play_main_layout = (FrameLayout) findViewById(R.id.play_main_layout);
		 player_video_cut_layout = (FrameLayout)findViewById(R.id.player_video_cut_layout);
		 play_main_layout.setVisibility(View.VISIBLE);
		 player_video_cut_layout.setVisibility(View.GONE);
		 
		 video_cut_seek_layout = (FrameLayout)findViewById(R.id.video_cut_seek_layout);
		 cut_top_layout = (RelativeLayout)findViewById(R.id.cut_top);
		 mMaskControllerPanel =(LinearLayout)findViewById( R.id.Mask_ControllerPanel);
		 cut_view_layout = (LinearLayout)findViewById(R.id.cut_view);
		 
		 FrameLayout.LayoutParams topmParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                 FrameLayout.LayoutParams.WRAP_CONTENT);
         int topHeight = Global.getStatusBarHeight(this);
         
         topmParams.topMargin = topHeight;
         // After the first time, the top bar is shifted left by the changed screen width.
         if(!isCutFirst) {
        	 topmParams.rightMargin = Global.getScreentWidthChanged(this);
		} else {
			topmParams.rightMargin = 0;
		}
         topmParams.gravity = Gravity.TOP;
         cut_top_layout.setLayoutParams(topmParams);
		 FrameLayout.LayoutParams bottomParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                 FrameLayout.LayoutParams.WRAP_CONTENT);
         
         // Measured explicitly because the views may not be laid out yet, and getMeasuredHeight
         // would be 0.
         mMaskControllerPanel.measure(widthSpec,heightSpec);
         video_cut_seek_layout.measure(widthSpec,heightSpec);
         // Half of the seek layout overlaps the top edge of the mask panel, raised by 3 dp.
         int height = mMaskControllerPanel.getMeasuredHeight() - video_cut_seek_layout.getMeasuredHeight()/2+Global.dip2px(SystemPlayer.this, 3);
         
         bottomParams1.bottomMargin = height;
         bottomParams1.gravity = Gravity.BOTTOM;
         video_cut_seek_layout.setLayoutParams(bottomParams1);
		 cut_back = (ImageButton)findViewById(R.id.cut_back);
		 cut_go = (ImageButton)findViewById(R.id.cut_go);
		 cut_play = (ImageButton)findViewById(R.id.cut_play);
		 
		 player_video_cut_layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch, so nothing reaches the player layout beneath while in cut
				// mode.
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});
		 
		 player_video_cut_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Remember whether playback was running, so cut_back can resume it.
					lastState = playerState;
				    if(playerState == 1){ // playing
				    	
						switchPlayState();
					}
			    	
          		    isCut = true;
          		    // A new cut session starts without a chosen length, so the 60 s default
          		    // applies.
          		    isCutSeek = false;
          		    
          		    play_main_layout.setVisibility(View.GONE);
          		    player_video_cut_layout.setVisibility(View.VISIBLE);
          		    
          		    initVideoCutTime();
				
          		   
			}
		});
		 cut_play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchPlayState();
				
				if(playerState == 1) {
					// 播放状态
					isCutPlay = true;
					cut_seekbar.setProgress((int)cutStartTime);
					
					// The cast applies before the multiply, so fractional seconds are dropped,
					// e.g. 12.7 s seeks to 12000 ms. Preview always restarts at the selection
					// start.
					playerSeek((long)cutStartTime*1000);
				}  else {
					// 暂停
					isCutPlay = false;
				}
				
			}
		});
		 
		 cut_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(lastState == 1) {
					if(playerState != 1) {
						// Forced to 0 so that the switchPlayState toggle resumes playback,
						// restoring the state from before cut mode was entered.
						playerState = 0;
					    switchPlayState();
					}
					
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
				String cutVideoName = filename;
				// Everything up to and including the last '/' of fileName. With no '/', the
				// directory is empty.
				String cutVideoAbsPath = fileName.substring(0,fileName.lastIndexOf("/")+1);
				String originalCutVideoPath = cutVideoAbsPath+cutVideoName;
				
				String inputFilePath = originalCutVideoPath;
				
				String outputFilePath = "";
                            	// The output sits beside the input with ".mp4" appended, e.g.
                            	// a.avi becomes a.avi.mp4.
                            	outputFilePath = originalCutVideoPath+".mp4";
                             
				
				if(cutVideoName.contains(" ")) {
			    	   
				}
				
				int sampleRate = 0;//输出音频频率 0表示输入频率
				String resolution = "";//输出分辨率
				if(currentItem != null && currentItem.resolution != null) {
					// Resolution is expected as WIDTHxHEIGHT, e.g. "1920x1080" becomes
					// "1920*1080". An unknown resolution is passed as an empty string.
					String file_width = currentItem.resolution.split("x")[0];
	                String file_height = currentItem.resolution.split("x")[1];
	                resolution =file_width +"*"+ file_height;
				}
				
				Log.i("开始剪辑：  ", "  inputFilePath====="+inputFilePath);
				Log.i("开始剪辑：  ", "  outputFilePath====="+outputFilePath);
				Log.i("开始剪辑：  ", "  startTime====="+Global.playtime2Display(cutStartTime*1000));
				Log.i("开始剪辑：  ", "  duration====="+Global.playtime2Display(cutTotalTime*1000));
				Log.i("开始剪辑：  ", "  resolution====="+resolution);
			    
				VideoCutLib mVideoCutLib = new VideoCutLib(inputFilePath, outputFilePath, resolution, 
						Global.playtime2Display(cutStartTime*1000), Global.playtime2Display(cutTotalTime*1000), sampleRate);
				mVideoCutLib.loadNativeLibs("ffmpeg_"+NativeLibrary.getNativeFFmpegLibName(), "mobo_command");
				 // Runs in the background. The result goes to mCutListener, and cut_loading stays
				 // visible until it is hidden elsewhere, e.g. by cut_back.
				 mVideoCutLib.cutAsynchronous(mCutListener);   
			}
		});
		  
		  cut_seekbar = (SeekBar)findViewById(R.id.cut_seek);
		 
		  cut_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				private int currentprogress = 0;
				@Override  
				public void onStopTrackingTouch(SeekBar seekBar) { 
				// 当结束拖动时响应的动作
					if(!isCutPlay) {
						// Progress is in seconds and the player seeks in ms.
						playerSeek(currentprogress*1000);
						currentprogress = 0;
					}
					
				}
				
				@Override  
				public void onStartTrackingTouch(SeekBar seekBar) {
					
		 
				}
				
				@Override  
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// While the cut preview plays, progress comes from playback, so no seek or
					// range update is done.
					if(!isCutPlay) {
						currentprogress = progress;
							
						String currText = CMPlayer.playtime2Display(progress*1000);
						cut_play_curtime.setText(currText);
						
						
						// 设置整个视频时间轴的最大值和最小值
						float scaleRangeMaxTime = currentprogress + 180;
						float scaleRangeMinTime = 0;
						float cutLowStartPosition = 0;
						float cutScaleLast = 60;
						scaleRangeMinTime = currentprogress;
						cutLowStartPosition = currentprogress;
						// The range bar is recomputed only while paused (state 0), with the same
						// rules as initVideoCutTime.
						if(playerState == 0) {
							
							if(mgetDuration()/1000 < 180) {
								scaleRangeMaxTime = mgetDuration()/1000;
								scaleRangeMinTime = 0;
								if(mgetDuration()/1000 < 60) {
									if(mgetDuration()/1000 - currentprogress < 10) {
										cutLowStartPosition = mgetDuration()/1000 - 10;
									}
								}  else {
									if(mgetDuration()/1000 - currentprogress < 60) {
										cutLowStartPosition = mgetDuration()/1000 - 60;//开始值 要显示的数字 
									}
								}
								
							
							} else {
								if(mgetDuration()/1000 - currentprogress <  180) {
									scaleRangeMaxTime = mgetDuration()/1000;
									scaleRangeMinTime = mgetDuration()/1000 - 180;
								}
								if(mgetDuration()/1000 - currentprogress < 60) {
									cutLowStartPosition = mgetDuration()/1000 - 60;
								}
							}
							// When a selection length is already set, that length replaces the
							// default 60 s when keeping the start far enough from the end.
							if(isCutSeek) {
								cutScaleLast  = cutTotalTime;
								if(mgetDuration()/1000 - currentprogress < cutScaleLast) {
									cutLowStartPosition = mgetDuration()/1000 - cutScaleLast;//剪辑
								} else {
									cutLowStartPosition = currentprogress;
								}
									
							}
						
							// 刷新中间区域
							mRangeSeekBar.setScaleRangeMaxPosition(scaleRangeMaxTime);
							mRangeSeekBar.setCutScaleMin(10);
							mRangeSeekBar.setCutScaleMax(60);
							mRangeSeekBar.setCutScaleLast(cutScaleLast);    
							mRangeSeekBar.setCutLowStartPosition(cutLowStartPosition);
							mRangeSeekBar.setScaleRangeMinPosition(scaleRangeMinTime);
						}
				
					}
				}  
		 
			});
          this.mRangeSeekBar = (RangeSeekBar)findViewById(R.id.trimmaskview);
          // mRangeSeekBarListener must be assigned before this method runs, or a null listener is
          // set.
          mRangeSeekBar.setListener(mRangeSeekBarListener);
		  
		  
		  cut_play_curtime = (TextView)findViewById(R.id.cut_play_curtime);
		  cut_play_totaltime = (TextView)findViewById(R.id.cut_play_totaltime);
		  cut_low_time = (TextView)findViewById(R.id.cut_low_time);
		  cut_hight_time = (TextView)findViewById(R.id.cut_hight_time);
		  cut_total_time = (TextView)findViewById(R.id.cut_total_time);
		  cut_loading = (RelativeLayout)findViewById(R.id.cut_loading);
		  cut_loading.setVisibility(View.GONE);

	}
	//视频剪辑处理
	 void initVideoCutTime() {
		 long currentTimt = mgetCurrentPosition();
         long durationTime = mgetDuration();
         cut_play_curtime.setText(CMPlayer.playtime2Display(currentTimt));
         cut_play_totaltime.setText(CMPlayer.playtime2Display(durationTime));
         // Max and progress are in seconds, e.g. 95400 ms becomes 95.
         cut_seekbar.setMax((int)durationTime/1000);
         cut_seekbar.setProgress((int) currentTimt / 1000);
		 
		// All range values are in whole seconds. The scale defaults to a 180 s window starting at
		// the current position.
		float scaleRangeMaxTime = 180+currentTimt/1000;
		float scaleRangeMinTime = 0;
		float cutLowStartPosition = 0;
		scaleRangeMinTime = currentTimt/1000;
		cutLowStartPosition = currentTimt/1000;
		
		// Clips under three minutes show the whole clip on the scale. Example: 100 s long at 70 s
		// gives a 0..100 scale and, with only 30 s left, a start of 100 - 60 = 40.
		if(durationTime/1000 < 180) {//小于三分钟的片
			scaleRangeMaxTime = durationTime/1000;
			scaleRangeMinTime = 0;
			// Under one minute only the 10 s minimum has to fit, e.g. 45 s long at 40 s starts at
			// 35.
			if(durationTime/1000 < 60) {
				if(durationTime/1000 - currentTimt/1000 < 10) {
					cutLowStartPosition = durationTime/1000 - 10;
				}
			}  else {
				if(durationTime/1000 - currentTimt/1000 < 60) {
					cutLowStartPosition = durationTime/1000 - 60;
				}
			}
			
		
		} else {
			// Near the end of a long clip the 180 s window is pinned to the end, e.g. 300 s long
			// at 250 s gives 120..300 and a start of 240.
			if(durationTime/1000 - currentTimt/1000 < 180) {
				scaleRangeMaxTime = durationTime/1000;
				scaleRangeMinTime = durationTime/1000 - 180;
			}
			if(durationTime/1000 - currentTimt/1000 < 60) {
				cutLowStartPosition = durationTime/1000 - 60;
			}
		}
		mRangeSeekBar.setScaleRangeMaxPosition(scaleRangeMaxTime);
		mRangeSeekBar.setCutScaleMin(10);//此处10为最小值
		mRangeSeekBar.setCutScaleMax(60);//此处60为最大值
		mRangeSeekBar.setCutLowStartPosition(cutLowStartPosition);//开始值 要显示的数字 
		mRangeSeekBar.setScaleRangeMinPosition(scaleRangeMinTime);
	}
	 
	 void setVideoCutBottomLayout() {
		  FrameLayout.LayoutParams bottomParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
	                FrameLayout.LayoutParams.WRAP_CONTENT);
            
            mMaskControllerPanel.measure(widthSpec,heightSpec);
            video_cut_seek_layout.measure(widthSpec,heightSpec);
            // Here the 3 dp is subtracted, not added as in initVideoCutLayout.
            int height = mMaskControllerPanel.getMeasuredHeight() - video_cut_seek_layout.getMeasuredHeight()/2-Global.dip2px(SystemPlayer.this, 3);
            FrameLayout.LayoutParams bottomParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                 FrameLayout.LayoutParams.WRAP_CONTENT);
            int bottomHeight = Global.getScreentHeightChanged(this);
            bottomParams2.bottomMargin = bottomHeight;
            bottomParams2.rightMargin = Global.getScreentWidthChanged(this);
            bottomParams2.gravity = Gravity.BOTTOM;
             
            mMaskControllerPanel.setLayoutParams(bottomParams2);
            // The seek layout is raised by the same extra height as the panel, so the two stay
            // aligned.
            height += bottomHeight;
            bottomParams1.bottomMargin = height;
            bottomParams1.rightMargin = Global.getScreentWidthChanged(this);
            bottomParams1.gravity = Gravity.BOTTOM;
            video_cut_seek_layout.setLayoutParams(bottomParams1);
            
            FrameLayout.LayoutParams topmParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            int topHeight = Global.getStatusBarHeight(this);
            
            topmParams.topMargin = topHeight;
            topmParams.rightMargin = Global.getScreentWidthChanged(this);
            topmParams.gravity = Gravity.TOP;
            cut_top_layout.setLayoutParams(topmParams);
            
            isCutReDraw = false;
		 
	 }
	 /*
	  * 视频剪辑视频布局
	  */
	 void setVideoCutBottomLayoutFull() {
		 FrameLayout.LayoutParams bottomParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
	                FrameLayout.LayoutParams.WRAP_CONTENT);
           
           mMaskControllerPanel.measure(widthSpec,heightSpec);
           video_cut_seek_layout.measure(widthSpec,heightSpec);
           int height = mMaskControllerPanel.getMeasuredHeight() - video_cut_seek_layout.getMeasuredHeight()/2-Global.dip2px(SystemPlayer.this, 3);
           FrameLayout.LayoutParams bottomParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
           Global.getScreentHeightChanged(this);
           // Full-screen variant: all margins are zero, only the status bar height is kept at the
           // top.
           bottomParams2.bottomMargin = 0;
           bottomParams2.rightMargin = 0;
           bottomParams2.gravity = Gravity.BOTTOM;
            
           mMaskControllerPanel.setLayoutParams(bottomParams2);
           height += 0;
           bottomParams1.bottomMargin = height;
           bottomParams1.rightMargin = 0;
           bottomParams1.gravity = Gravity.BOTTOM;
           video_cut_seek_layout.setLayoutParams(bottomParams1);
           
           FrameLayout.LayoutParams topmParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                   FrameLayout.LayoutParams.WRAP_CONTENT);
           int topHeight = Global.getStatusBarHeight(this);
           
           topmParams.topMargin = topHeight;
           topmParams.gravity = Gravity.TOP;
           cut_top_layout.setLayoutParams(topmParams);
           
           isCutReDraw = false;
		 
	 }
	 PopupWindowCreateLib playModePopupWindow;
	 public void showPlayModePopupWindow()
		{    
		     playModePopupWindow = new PopupWindowCreateLib(SystemPlayer.this, R.array.loop_mode_item);
			 playModePopupWindow.showDialog(play_mode, play_recyle_mode, mOnPopwindowSelectedListener);	
		}
	 
	 public int play_recyle_mode;   //播放循环模式
	 public int recyle_partly_start_time;
		DialogClickListener mDialogClickListener;
	public void exchangePlayerRecyleMode(boolean justChangeBg){
			// Values above 4 wrap back to 0, so this cycles through modes 0 to 4.
			if(play_recyle_mode > 4){
				play_recyle_mode = 0;
			};
			switch(play_recyle_mode){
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
				   // Entering A-B mode pauses playback first and records the prior state. The
				   // dialog is shown only once a duration is known.
				   lastState = playerState;
				    if(playerState == 1){ // playing
						switchPlayState();
					}
					PlayerABLoopDialogLib mPlayerABLoopDialogLib = new PlayerABLoopDialogLib(this);
					mPlayerABLoopDialogLib.setDialogClickListener(mDialogClickListener);
					if(mgetDuration() > 0) {
						mPlayerABLoopDialogLib.showDialog(mgetCurrentPosition(), mgetDuration());
					}
					play_mode.setImageResource(R.drawable.play_mode_ab);	
					break;
			case 5:
					play_mode.setImageResource(R.drawable.play_mode_ab);
					break;
			}
		}
	
	 String fileName = "";   //文件路径
	 public void playNextOrPrev(boolean next){
		 	// With auto-next turned off, reaching here always stops playback.
		 	if(!Global.playNext){
		 		stopPlay();
		 	}else{
		 		// A floating small window, if one exists, is closed before another item starts.
		 		if(mWindowManager != null) {
		 			stopSmallVideo();
				}
		 		
		 		
		 			switch(play_recyle_mode){
				 		case 0:
						
							if(next){
								playingIndex++;
							}else{
								playingIndex--;
							}
							
							// Mode 0 stops at either end of the list instead of wrapping.
							if((playingIndex < 0) || (playList != null && playingIndex >= playList.size())){
								stopPlay();
								
								return;
							}
				 			break;
						case 1:
							
							if(next){
								playingIndex++;
							}else{
								playingIndex--;
							}
							// Mode 1 wraps: past the end goes to 0, before the start goes to the
							// last item.
							if(playList != null && playingIndex >= playList.size()){
								playingIndex = 0;
							}
							if(playList != null && playingIndex < 0){
								playingIndex = playList.size() - 1;
							}
							break;
						case 2:
							
							// A single-item list always replays index 0.
							if(playList != null && playList.size() == 1){
								playingIndex = 0;
							}else{
								// Math.random()*100 gives 0 to 99, halved until it fits the list,
								// e.g. size 7: 45 becomes 22, 11, then 5. Indexes of 100 and above
								// are never picked.
								playingIndex = (int)(Math.random()*100);
								while(playList != null && playingIndex >= playList.size()){
									playingIndex = playingIndex/2;
								}
							}
							break;
						// Single-repeat leaves playingIndex unchanged, so the same item is played
						// again.
						case 3:
							break;
						case 4:
							// A-B loop seeks back to the loop start in ms and returns, so the
							// current item keeps playing and playIndexOf is skipped.
							playerSeek(recyle_partly_start_time*1000);
							return;
				 		}
						
				 		playIndexOf(playingIndex);
				
		 		
		 	}
	}
}
