package com.talrolio.android.nil.tv;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import master.flame.danmaku.controller.IDanmakuView;

/*
 * Danmaku (barrage) loading and sending, and the barrage and feedback dialogs.
 */
public class SystemPlayer extends BaseActivity implements MediaPlayer.OnPreparedListener,SurfaceHolder.Callback,MediaPlayer.OnVideoSizeChangedListener{
    private static String filename = "";
    private IDanmakuView mDanmakuView;

    int playerState = 2;
    String fileName = "";
    MediaLibrary.MediaItem currentItem = null;
    int i = 1;
    int lastState = -1;
    Dialog barrageDialog;
    private boolean isloadedDanmaku;
    boolean isOpenBarrage;

    /**
     * Uses the hash cached on the current item when present; otherwise hashes fileName in the
     * background and caches the result, so later calls skip the hashing.
     */
    void openDanmaku()
    {
    	if(currentItem!=null&&currentItem.hashValue!=null){
    		loadDanmaku(currentItem.hashValue);
    	}else{
    		MD5CheckLib.GetMd5HashAsyncTask task = new MD5CheckLib.GetMd5HashAsyncTask();
        	task.listener = new MD5CheckLib.GetMd5HashAsyncTask.GetMd5HashListener(){

				@Override
				public void onPre() {
					
				}

				@Override
				public void onFinish(String result) {
					if(currentItem!=null){
						currentItem.hashValue = result;
					}
					loadDanmaku(result);
				}
        		
        	};
        	task.execute(fileName);
    	}
    	
    }
    void loadDanmaku(String hash)
    {
    	// A null hash loads nothing, and isloadedDanmaku stays false so that enabling the barrage
    	// again retries.
    	if(hash!=null){
    		MoboNetUtil.getSubtitle(this, hash, new SimpleNetAsyncTask.SimpleNetListener(){

				@Override
				public void onPre() {
					
				}

				@Override
				public void onFinish(String result) {					
					Gson gs = new Gson();
					List<GetSubtitleBean> list = null;
					// If the JSON cannot be parsed, list stays null and isloadedDanmaku stays
					// false.
					try{
						list = gs.fromJson(result, new TypeToken<List<GetSubtitleBean>>(){}.getType());
					}catch(Exception e){
						e.printStackTrace();
					}
					if(list!=null){
						// Content is a six-digit second offset, a separator, then the text
						for(GetSubtitleBean bean:list){
							// The try is per entry, so one malformed or null Content only drops
							// that entry. For example, "000012:hi" gives 12000 ms and the text
							// "hi".
							try{
								if(!bean.Content.equals("")&&bean.Content.length()>7){
									String timeStr = bean.Content.substring(0,6);
									long time = Long.parseLong(timeStr)*1000;
									sendDanmaku(bean.Content.substring(7), time);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}	
						// Set even when the list is empty, so an empty result is not fetched
						// again.
						isloadedDanmaku = true;
					}
					
				}

				@Override
				public void onProgressUpdate(float progress) {
					
					
				}
    			
    		});
    	}
    }
    private void sendDanmaku(String msg,long time)
    {
    	Message message = new Message();
    	message.what = 6; 
    	message.obj = msg;
    	// Six-digit seconds reach at most 999,999,000 ms, which fits in an int.
    	message.arg1 = (int)time;
    	handler.sendMessage(message);
    }
    LinearLayout open_barrage_check_layout;
    CheckBox open_barrage;
    EditText input_barrage;
    Button barrage_ok;
    Button barrage_cancel;
    WindowManager.LayoutParams lp;
    void showBarrageDialog()
    {
    	
    	
    	// A new dialog and listeners are built on every call, unlike the feedback dialog, which is
    	// built once.
    	barrageDialog = new Dialog(SystemPlayer.this,R.style.NoShadowDialogTheme);
    	LinearLayout layout = (LinearLayout)LayoutInflater.from(SystemPlayer.this).inflate(R.layout.dialog_barrage, null);
    	open_barrage_check_layout = (LinearLayout)layout.findViewById(R.id.check_layout);
    	open_barrage_check_layout.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setChecked fires the checked listener below, which saves the setting and shows
				// or hides the view.
				isOpenBarrage = !isOpenBarrage;
				open_barrage.setChecked(isOpenBarrage);
				
			}
		});
    	open_barrage = (CheckBox)layout.findViewById(R.id.open_check);
    	input_barrage = (EditText)layout.findViewById(R.id.barrage_input);
    	open_barrage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				isOpenBarrage = arg1;
				Setting.saveSetting(SystemPlayer.this, "isOpenBarrage", isOpenBarrage);
				if(arg1){
					mDanmakuView.show();
				}else{
					mDanmakuView.hide();
				}
				// Danmaku are fetched only on the first enable that finds them not yet loaded.
				if(arg1&&!isloadedDanmaku){
					openDanmaku();
				}
			}
		});
		// Placed after the listener is set, so a change to checked saves the setting, shows the
		// view and loads danmaku.
		open_barrage.setChecked(true);
    	barrage_ok  = (Button)layout.findViewById(R.id.dialog_ok);
    	barrage_cancel = (Button)layout.findViewById(R.id.dialog_cancel);
    	barrage_ok.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isOpenBarrage){
					String msg = input_barrage.getText().toString();
					if(!msg.trim().equals("")){
						// The danmaku is shown locally right away, at the current playback
						// position.
						Long time = (long)mgetCurrentPosition();
						sendDanmaku(msg, time);
						PostSubtitleBean bean = new PostSubtitleBean();
						if(currentItem!=null){
							// media_hash stays unset when there is no current item or its hash has
							// not been computed yet.
							bean.media_hash = currentItem.hashValue;
						}
						bean.send_time = (System.currentTimeMillis()/1000)+"";
						// Pads seconds to six digits in the format loadDanmaku parses; 75000 ms
						// becomes "000075:msg". Seven or more digits get no padding.
						String timestr = (time/1000)+"";
						int size = 6-timestr.length();
						for(int i=0;i<size;i++){
							timestr="0"+timestr;
						}
						bean.subtitle_content = timestr+":"+msg;
						bean.video_name = filename;
						MoboNetUtil.postSubtitle(SystemPlayer.this, bean, null);		
					}
				}
				// The input is cleared even when nothing was sent.
				input_barrage.setText("");
				// Resumes only if the state was 1 before the dialog opened and is not 1 now.
				// playerState is set to 0 first so that switchPlayState starts from that state.
				// The same check appears on every exit path.
				if(lastState==1&&playerState!=1){
					playerState = 0;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
    	barrage_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(lastState==1&&playerState!=1){
					playerState = 0;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
    	barrageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(lastState==1&&playerState!=1){
					playerState = 0;
					switchPlayState();
				}
				barrageDialog.dismiss();
			}
		});
    	barrageDialog.setContentView(layout);
    	barrageDialog.setCanceledOnTouchOutside(true);
    	Window window = barrageDialog.getWindow();
    	WindowManager.LayoutParams lp = window.getAttributes();
    	lp.width = Global.dialogWidth;
    	window.setAttributes(lp);
    	
		open_barrage.setChecked(true);
    	barrageDialog.show();
    }

    String feedback_content;
    LinearLayout check_layout;
    TextView dialog_title;
    TextView tip_msg;
    EditText input_feedback;
    EditText input_contact;
    Button feedback_ok;
    Button feedback_cancel;
    Dialog feedbackDialog;
    SimpleNetAsyncTask.SimpleNetListener simpleNetListener;
    void showFeedbackDialog()
    {
    	// Built once and reused, which is why OK clears both inputs.
    	if(feedbackDialog==null){
    		feedbackDialog = new Dialog(SystemPlayer.this,R.style.NoShadowDialogTheme);
    		LinearLayout layout = (LinearLayout)LayoutInflater.from(SystemPlayer.this).inflate(R.layout.dialog_barrage, null);
    		dialog_title = (TextView)layout.findViewById(R.id.dialog_title);
    		dialog_title.setText(R.string.help_us_feedback);
    		check_layout = (LinearLayout)layout.findViewById(R.id.check_layout);
    		// Reuses the barrage layout; the barrage toggle row is hidden and the contact field is
    		// shown.
    		check_layout.setVisibility(View.GONE);
    		tip_msg = (TextView)layout.findViewById(R.id.tip_msg);
    		tip_msg.setText(R.string.feedback_msg);
    		input_feedback = (EditText)layout.findViewById(R.id.barrage_input);
    		input_feedback.setHint(R.string.feedback_description);
    		input_feedback.setHintTextColor(getResources().getColor(R.color.grey_bg));
    		input_contact = (EditText)layout.findViewById(R.id.contact_input);
    		input_contact.setVisibility(View.VISIBLE);
    		feedback_ok  = (Button)layout.findViewById(R.id.dialog_ok);
    		feedback_ok.setText(R.string.help_us_feedback);
    		feedback_cancel = (Button)layout.findViewById(R.id.dialog_cancel);
    		feedback_ok.setOnClickListener(new android.view.View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				String msg = input_feedback.getText().toString();
    				String contact = input_contact.getText().toString();
    				// Feedback is sent only for non-blank text; the contact may be empty.
    				if(!msg.trim().equals("")){
    					FeedbackBean bean = new FeedbackBean();
    					
    					bean.send_time = (System.currentTimeMillis()/1000)+"";
    					bean.feedback_content = msg;
    					feedback_content = msg;
    					bean.contact = contact;
    					MoboNetUtil.postFeedback(SystemPlayer.this, bean,simpleNetListener);		
    				}
    				input_feedback.setText("");
    				input_contact.setText("");
    				if(lastState==1&&playerState!=1){
    					playerState = 0;
    					switchPlayState();
    				}
    				feedbackDialog.dismiss();
    			}
    		});
    		feedback_cancel.setOnClickListener(new android.view.View.OnClickListener() {
    			@Override
    			public void onClick(View v) {

    				if(lastState==1&&playerState!=1){
    					playerState = 0;
    					switchPlayState();
    				}
    				feedbackDialog.dismiss();
    			}
    		});
    		feedbackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {

    				if(lastState==1&&playerState!=1){
    					playerState = 0;
    					switchPlayState();
    				}
    				feedbackDialog.dismiss();
    			}
    		});
    		feedbackDialog.setContentView(layout);
    		feedbackDialog.setCanceledOnTouchOutside(true);
    		Window window = feedbackDialog.getWindow();
    		WindowManager.LayoutParams lp = window.getAttributes();
    		lp.width = Global.dialogWidth;
    		window.setAttributes(lp);
    		
    	}
    	
    	feedbackDialog.show();
    }

}
