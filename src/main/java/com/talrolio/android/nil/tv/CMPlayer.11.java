package com.talrolio.android.nil.tv;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talrolio.android.nil.net.MoboNetUtil;
import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.net.bean.FeedbackBean;
import com.talrolio.android.nil.net.bean.GetSubtitleBean;
import com.talrolio.android.nil.net.bean.PostSubtitleBean;
import com.talrolio.android.nil.tv.lib.MD5CheckLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/******************
 * 视频的主界面
 *******************/
public class CMPlayer extends BaseActivity {

	private static String filename="";

	int playerState = 2;

	String fileName = "";

	MediaLibrary.MediaItem currentItem = null;
	long time = 0L;
	int lastState = 0;

	void initDanmuKu(){
		FrameLayout danmu_layout = (FrameLayout)findViewById(R.id.danmu_layout);
		
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		int topHeight = Global.getStatusBarHeight(CMPlayer.this);
		// Pulls the comment layer up under the status bar, 15 px short of its full height.
		params1.topMargin = topHeight-15;
		danmu_layout.setLayoutParams(params1);
		
		mDanmakuView = (IDanmakuView)findViewById(R.id.sv_danmaku);
		DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 1).setDuplicateMergingEnabled(false);
		if (mDanmakuView != null) {
			mParser = createParser();
			mDanmakuView.setCallback(new DrawHandler.Callback() {
				
				// Keeps the comment clock tied to the native player's current time.
				public void updateTimer(DanmakuTimer timer) {
					timer.update(nativeGetCurrTime());
					
				}
				
				public void prepared() {
					// The saved setting defaults to true. The view is started either way, and
					// comments load only when it is on.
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
	
	private IDanmakuView mDanmakuView;
	private BaseDanmakuParser mParser;
	
	void openDanmaku(){
		// The hash is stored on currentItem, so the MD5 runs once per item. With no currentItem it
		// is computed again on every call.
		if(currentItem!=null && currentItem.hashValue!=null){
			loadDanmaku(currentItem.hashValue);
		}else{
			MD5CheckLib.GetMd5HashAsyncTask task = new MD5CheckLib.GetMd5HashAsyncTask();
			task.listener = new MD5CheckLib.GetMd5HashAsyncTask.GetMd5HashListener() {
				
				@Override
				public void onPre() {
					
				}
				
				@Override
				public void onFinish(String result) {
					if(currentItem!=null)
						currentItem
							.hashValue = result;
					loadDanmaku(result);
				}
			};
			task.execute(new String[]{fileName});
		}
	}
	
	
	void loadDanmaku(String hash){

		if(hash!=null){
			MoboNetUtil.getSubtitle(CMPlayer.this, hash,
					new SimpleNetAsyncTask.SimpleNetListener() {
						
						@Override
						public void onPre() {
							
						}
						
						@Override
						public void onFinish(String result) {
							Gson gs = new Gson();
							
							List<GetSubtitleBean> list = null;
							try{
								list = gs.fromJson(result, new TypeToken<List<GetSubtitleBean>>(){}.getType());
							}catch(Exception e1){
								e1.printStackTrace();
							}
							
							if(list!=null){
								for (GetSubtitleBean bean : list) {
									// Each entry is parsed on its own, so a malformed stamp skips
									// only that entry and the rest still load.
									try{
										// Server entries look like "NNNNNN:text". The first six
										// characters are whole seconds and the text starts after
										// the separator at index 6. Length must exceed 7 so the
										// text is not empty. "000125:hi" shows "hi" at 125 s,
										// which is 125000 ms.
										if(!bean.Content.equals("") && bean.Content.length()>7){
											String timeStr = bean.Content.substring(0, 6);
											long time = Long.parseLong(timeStr);
											time*=1000;
											sendDanmaku(bean.Content.substring(7), time);
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}
								// Set only when the reply parsed into a list, so a failed or
								// unparsable reply lets turning the checkbox on try again.
								isloadedDanmaku = true;
							}
						}
						
						@Override
						public void onProgressUpdate(float progress) {
							
						}
					});
			
		}
		
		
	}
	
	private boolean isloadedDanmaku;//判断是否加载过弹幕

	/**
	 * Queues one comment for display at a playback position in milliseconds. The position is
	 * narrowed to int for arg1; the largest six-digit stamp, 999999 s, is 999,999,000 ms and still
	 * fits.
	 */
	private void sendDanmaku(String msg,long time) {
		Message message = new Message();
		message.what = 6;
		message.obj = msg;
		message.arg1 = (int)time;
		handler.sendMessage(message);
	}
	boolean isOpenBarrage;
	Dialog barrageDialog;
	EditText input_barrage;
	LinearLayout open_barrage_check_layout;
	CheckBox open_barrage;
	Button barrage_ok,barrage_cancel;
	
	void showBarrageDialog(){
		// A new dialog is built on every call, unlike the feedback dialog, which is built once and
		// reused.
		barrageDialog = new Dialog(CMPlayer.this,
				R.style.NoShadowDialogTheme);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(CMPlayer.this).inflate(R.layout.dialog_barrage,
				null);
		open_barrage_check_layout=(LinearLayout)layout.findViewById(R.id.check_layout);
		open_barrage_check_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggling through the row keeps isOpenBarrage in step with the box. setChecked
				// then reaches the listener, which saves the setting.
				isOpenBarrage = !isOpenBarrage;
				open_barrage.setChecked(isOpenBarrage);
			}
		});
		open_barrage = (CheckBox)layout.findViewById(R.id.open_check);
		input_barrage = (EditText)layout.findViewById(R.id.barrage_input);
		// The listener is attached before the setChecked(true) calls. If the box starts unchecked,
		// opening the dialog saves the setting as on, shows the view and loads comments when none
		// were loaded.
		open_barrage.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				isOpenBarrage = arg1;
				Setting.saveSetting(CMPlayer.this, "isOpenBarrage", isOpenBarrage);
				if(arg1){
					mDanmakuView.show();
				}else{
					mDanmakuView.hide();
				}
				
				if (arg1 && !isloadedDanmaku) {
					openDanmaku();
				}
			}
		});
		open_barrage.setChecked(true);
		barrage_ok = (Button)layout.findViewById(R.id.dialog_ok);
		barrage_cancel = (Button)layout.findViewById(R.id.dialog_cancel);
		barrage_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isOpenBarrage){
					String msg = input_barrage.getText().toString();
					if(!msg.trim().equals("")){
						Long time = nativeGetCurrTime();
						// Shown locally at once, in milliseconds, before the post is built.
						sendDanmaku(msg, time);
						PostSubtitleBean bean = new PostSubtitleBean();
						if(currentItem!=null)
							bean.media_hash = currentItem.hashValue;
						bean.send_time = System.currentTimeMillis()/1000+"";
						// Stored in the same "NNNNNN:text" form the loader reads: current time in
						// whole seconds, left-padded with zeros to six digits. At 83,500 ms this
						// gives "000083:msg". Seven or more digits are left unpadded.
						String timestr = time/1000+"";
						int size =  6-timestr.length();
						for (int i = 0; i < size; i++) {
							timestr="0"+timestr;
						}
						bean.subtitle_content = timestr+":"+msg;
						bean.video_name = filename;
						MoboNetUtil.postSubtitle(CMPlayer.this, bean,null);
					}
				}
				input_barrage.setText("");
				// Playback is switched back only when lastState was 1 and the player is not in
				// state 1 now. playerState is set to 0 first, so switchPlayState acts from that
				// state. Ok, cancel and back-press all follow this rule.
				if(lastState==1 && playerState != 1){
					playerState = 0;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
		barrage_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(lastState==1 && playerState != 1){
					playerState = 0;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
		barrageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				if(lastState==1 && playerState != 1){
					playerState = 0;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
		barrageDialog.setContentView(layout);
		barrageDialog.setCanceledOnTouchOutside(true);//外部是否可以点击
		Window window = barrageDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = Global.dialogWidth;
		window.setAttributes(lp);
		open_barrage.setChecked(true);
		barrageDialog.show();
	}
	
	
	Dialog feedbackDialog;
	EditText input_feedback,input_contact;
	Button feedback_ok,feedback_cancel;
	TextView tip_msg,dialog_title;
	LinearLayout check_layout;
	
	String feedback_content;
	SimpleNetAsyncTask.SimpleNetListener simpleNetListener;
	
	void showFeedbackDialog() {
		// Built once. Later calls reuse the same views, so the inputs are cleared after each send.
		if (feedbackDialog == null) {
			feedbackDialog = new Dialog(CMPlayer.this,
					R.style.NoShadowDialogTheme);
			LinearLayout layout = (LinearLayout) LayoutInflater.from(CMPlayer.this).inflate(R.layout.dialog_barrage,
					null);
			
			dialog_title=(TextView)layout.findViewById(R.id.dialog_title);
			dialog_title.setText(R.string.help_us_feedback);
			check_layout = (LinearLayout)layout.findViewById(R.id.check_layout);
			check_layout.setVisibility(View.GONE);
			tip_msg = (TextView)layout.findViewById(R.id.tip_msg);
			tip_msg.setText(R.string.feedback_msg);
			input_feedback = (EditText)layout.findViewById(R.id.barrage_input);
			input_feedback.setHint(R.string.feedback_description);
			input_feedback.setHintTextColor(getResources().getColor(R.color.grey_bg));
	        
			input_contact = (EditText)layout.findViewById(R.id.contact_input);
			input_contact.setVisibility(View.VISIBLE);
			feedback_ok = (Button)layout.findViewById(R.id.dialog_ok);
			feedback_ok.setText(R.string.help_us_feedback);
			feedback_cancel = (Button)layout.findViewById(R.id.dialog_cancel);
			feedback_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String msg = input_feedback.getText().toString();
					String contact = input_contact.getText().toString();
					
					// Blank text sends nothing, but the dialog still clears and closes.
					if(!msg.trim().equals("")){
						FeedbackBean bean = new FeedbackBean();
						bean.send_time = System.currentTimeMillis()/1000+"";
						bean.feedback_content = msg;
						feedback_content = msg;
						bean.contact = contact;
						MoboNetUtil.postFeedback(CMPlayer.this, bean,simpleNetListener);
					}
					
					input_feedback.setText("");
					input_contact.setText("");
					if(lastState==1 && playerState != 1){
						playerState = 0;
						switchPlayState();
					}
					feedbackDialog.dismiss();
				}
			});
			feedback_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(lastState==1 && playerState != 1){
						playerState = 0;
						switchPlayState();
					}
					feedbackDialog.dismiss();
				}
			});
			feedbackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if(lastState==1 && playerState != 1){
						playerState = 0;
						switchPlayState();
					}
					feedbackDialog.dismiss();
				}
			});
			feedbackDialog.setContentView(layout);
			feedbackDialog.setCanceledOnTouchOutside(true);// 外部是否可以点击
			Window window = feedbackDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = Global.dialogWidth;
			window.setAttributes(lp);
		}
		feedbackDialog.show();
	}
	Dialog audioChannelDialog;
	ToggleButton leftChannel,rightChannel;
	WindowManager.LayoutParams lp;
	void showAudioChannelDialog(){

		if (audioChannelDialog == null) {
			audioChannelDialog = new Dialog(CMPlayer.this,
					R.style.NoShadowDialogTheme);
			LinearLayout layout = (LinearLayout) LayoutInflater.from(CMPlayer.this).inflate(R.layout.dialog_audio_channel,
					null);
			
			leftChannel = (ToggleButton)layout.findViewById(R.id.left_channel);
			rightChannel = (ToggleButton)layout.findViewById(R.id.right_channel);
			
			// Both channels start checked before the listener is attached, so setup does not fire
			// it.
			leftChannel.setChecked(true);
			rightChannel.setChecked(true);
			
			leftChannel.setOnCheckedChangeListener(soundCheckedListener);
			rightChannel.setOnCheckedChangeListener(soundCheckedListener);
			
			audioChannelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					audioChannelDialog.dismiss();
				}
			});
			
			audioChannelDialog.setContentView(layout);
			audioChannelDialog.setCanceledOnTouchOutside(true);// 外部是否可以点击
			Window window = audioChannelDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = Global.dialogWidth;
			window.setAttributes(lp);
		}
		audioChannelDialog.show();
	}
}
