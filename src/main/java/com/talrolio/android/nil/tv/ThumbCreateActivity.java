/*
 * Shows a dialog-sized screen that runs a media scan on a background thread and displays its
 * progress. onStart stores this screen's handler in MediaLibrary.createThumbHandler, and onStop
 * clears it. onStart starts ScanMediaFileThread only when the static isWorking flag is false, so
 * coming back to a running scan does not start a second one. MSGID_ messages on the handler update
 * the labels and progress bar. MSGID_FINISH swaps the cancel button for a close button and starts
 * CloseThread. CloseThread's countdown ends in MSGID_CLOSE, which returns is_scan_finish.
 */
package com.talrolio.android.nil.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrolio.android.nil.tv.lib.StorageList;
import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.io.File;

public class ThumbCreateActivity extends BaseActivity{
	
	ImageView ivthumb = null;
	TextView info = null;
	SeekBar progressbar = null;
	TextView tvadd = null;
	TextView tvdel = null;
	Button btncancel = null;
	Button btnclose = null;
	ImageButton searchClose=null;

	LinearLayout bgLayout=null;
    /**
     * Shared by the close icon and both buttons. Leaving while the scan runs returns
     * scan_in_background as true.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.close_search:
                	// The cancel button stays visible until MSGID_FINISH hides it, so its
                	// visibility tells whether the scan is still running.
                	if(btncancel.getVisibility()==View.VISIBLE){
                		Intent intent=new Intent();
                    	intent.putExtra("scan_in_background", true);
                    	setResult(Activity.RESULT_OK, intent);
                    	finish();
                	}else{
                		setResult(Activity.RESULT_OK);
                    	finish();
                	}
                	break;
                case R.id.btnclose:
                	// Goes through the handler so a manual close takes the same MSGID_CLOSE path
                	// as the end of the countdown.
                	sendMsg(MSGID_CLOSE,0);
                	break;
                case R.id.btnCancel:
                	Intent intent=new Intent();
                	intent.putExtra("scan_in_background", true);
                	setResult(Activity.RESULT_OK, intent);
                	finish();
                	break;
            }
        }
    };
    
    protected void onStart() {
		super.onStart();
		MediaLibrary.createThumbHandler = handler;
		// isWorking is static and outlives this instance. If a scan is already running, only the
		// cancel button is enabled; it would otherwise wait for MSGID_SCAN_FINISH.
		if(isWorking){
			btncancel.setEnabled(true);
		}else{
			isWorking = true;
			MediaLibrary.Is_Run = true;
			new ScanMediaFileThread().start();
		}
    }
	 
	protected void onStop() {
		super.onStop();
		MediaLibrary.createThumbHandler = null;
	}
	
	
	/**
	 * MSGID_FINISH and each end of MediaLibrary.findAllMediaFile set this back to false.
	 */
	public static boolean isWorking = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);

		WindowManager gm = getWindowManager();
		Display d = gm.getDefaultDisplay();
		LayoutParams layout = getWindow().getAttributes();

		// The dialog takes 80% of the display width in landscape and 90% in portrait. For example,
		// a 1920-pixel-wide landscape display gives 1536.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layout.height = LayoutParams.WRAP_CONTENT;
			layout.width = (int) (d.getWidth()*0.8);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layout.height = LayoutParams.WRAP_CONTENT;
			layout.width = (int) (d.getWidth()*0.9);
		}

		ivthumb = (ImageView) findViewById(R.id.ivthumb);
		info = (TextView) findViewById(R.id.tvinfo);
		progressbar = (SeekBar) findViewById(R.id.SeekBar01);
		tvadd = (TextView) findViewById(R.id.tvadd);
		tvdel = (TextView) findViewById(R.id.tvdelete);
		btnclose = (Button) findViewById(R.id.btnclose);
		btncancel = (Button) findViewById(R.id.btnCancel);
		searchClose = (ImageButton) findViewById(R.id.close_search);
		searchClose.setOnClickListener(mOnClickListener);
		btnclose.setVisibility(View.GONE);
		btncancel.setVisibility(View.VISIBLE);
		// The cancel button stays disabled until MSGID_SCAN_FINISH arrives or onStart finds a scan
		// already running.
		btncancel.setEnabled(false);
		btnclose.setOnClickListener(mOnClickListener);
		btncancel.setOnClickListener(mOnClickListener);
		bgLayout=(LinearLayout) findViewById(R.id.refrush_dialog_bg);
		bgLayout.setBackgroundColor(getResources().getColor(R.color.white));
		
	}
	final public static int MSGID_CHANGE_THUMB = 1;
	final public static int MSGID_FINISH = 2;
	final public static int MSGID_CLEAR = 3;
	final public static int MSGID_SCAN_FINISH = 4;
	final public static int MSGID_CLOSE_TIME = 5;
	final public static int MSGID_CLOSE = 6;
	
	/**
	 * Only what and obj are set, so arg1 and arg2 arrive as 0.
	 */
	private void sendMsg(int what,Object obj){
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
	
	/**
	 * Holds the close button's original label, so each countdown tick rebuilds the text from it
	 * instead of adding to the previous suffix.
	 */
	String closeText = null;
	
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops messages that arrive after finish(), such as the countdown's last message.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case MSGID_CHANGE_THUMB:
				// arg1 is the count so far and arg2 the total, used as the bar's progress and
				// maximum. For example, arg1 5 and arg2 20 leave the bar a quarter full.
				MediaLibrary.MediaItem temp = (MediaLibrary.MediaItem) msg.obj;
				if (temp != null) {
					info.setText(temp.fileName);
					tvadd.setText(getResources()
							.getString(
									R.string.findfiles_count)
							+ msg.arg1);
					tvdel.setText(getResources().getString(
							R.string.findfiles_totalcount)
							+ msg.arg2);
					ivthumb.setBackgroundResource(0);
					progressbar.setMax(msg.arg2);
					progressbar.setProgress(msg.arg1);
					btncancel.setText(getResources().getString(R.string.scan_in_bg));
				}

				break;
			case MSGID_FINISH:
				// Is_Run makes a repeated MSGID_FINISH a no-op, so only one CloseThread is
				// started. Clearing it and isWorking lets the next onStart begin a new scan.
				if(MediaLibrary.Is_Run){
					new CloseThread().start();
					btnclose.setVisibility(View.VISIBLE);
					btncancel.setVisibility(View.GONE);
					tvadd.setText(getResources().getString(R.string.addfile_count)+ msg.arg1);
					tvdel.setText(getResources().getString(R.string.delfile_count) + msg.arg2);
					progressbar.setProgress(progressbar.getMax());
					
					MediaLibrary.Is_Run = false;
					isWorking = false;
				}
				
				break;
			case MSGID_CLEAR:
				setResult(RESULT_OK);
				finish();
				break;
			case MSGID_SCAN_FINISH:
				btncancel.setEnabled(true);
				break;
			case MSGID_CLOSE_TIME:
				if(closeText == null){
					closeText = btnclose.getText().toString();
				}
				Object obj = msg.obj;
				if( obj != null && obj instanceof Integer){
					// A label L with obj 2 becomes "L(2)".
					btnclose.setText(closeText + "(" + Integer.parseInt(obj.toString()) + ")");
				}
				break;
			case MSGID_CLOSE:
				Intent intent=new Intent();
            	intent.putExtra("is_scan_finish", true);
            	setResult(Activity.RESULT_OK, intent);
            	finish();
            	break;
			}
		}
	};
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager gm = getWindowManager();
		Display d = gm.getDefaultDisplay();
		LayoutParams layout = getWindow().getAttributes();

		// Uses the same 80%/90% rule as onCreate, then applies it with setAttributes.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layout.height = LayoutParams.WRAP_CONTENT;
			layout.width = (int) (d.getWidth()*0.8);
			getWindow().setAttributes(layout);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			layout.height = LayoutParams.WRAP_CONTENT;
			layout.width = (int) (d.getWidth()*0.9);
			getWindow().setAttributes(layout);
		}
	}
	
	private class ScanMediaFileThread extends Thread{
		public ScanMediaFileThread() {
		}
		
		@Override
		public void run() {
			// Runs the settings reads first, so the scan below uses the current types and path
			// list.
			MediaLibrary.readTypeChecked(ThumbCreateActivity.this);
			// the scan types as the settings have them now
			Global.typeList = MediaLibrary.getSelectType(MediaLibrary.readScanTypeList(ThumbCreateActivity.this));
			MediaLibrary.formatMap.clear();
			MediaLibrary.mediaPath = MediaLibrary.readFilePathList(ThumbCreateActivity.this);
			// folders made since the last scan: the storage's video folders are looked for first
			String[] roots = new StorageList(ThumbCreateActivity.this).getVolumePaths();
			// If no volume paths are found, the external storage directory is scanned instead.
			if (roots.length == 0)
				roots = new String[] {Environment.getExternalStorageDirectory().getPath()};
			// The loop checks mediaPath on each pass, so a null path list skips every root.
			for (int i = 0; MediaLibrary.mediaPath != null && i < roots.length; i++)
				MediaLibrary.scanAll(new File(roots[i]));
			// These steps run in order after the root scans, all on this background thread.
			MediaLibrary.findAllMediaFile(ThumbCreateActivity.this);
			MediaLibrary.seliMediaList(ThumbCreateActivity.this);
			MediaLibrary.mediaHashMap = MediaLibrary.readMediaMapInfo(ThumbCreateActivity.this);
		}
	}
	// Counts down on the close button once a second, then closes the dialog
	class CloseThread extends Thread{
		@Override
		public void run() {
			// Trace: the ticks send 2 and 1 as MSGID_CLOSE_TIME, then time 0 and then -1 send
			// MSGID_CLOSE. The loop ends when time is -1 at the check, after four sends about one
			// second apart. The handler's isFinishing check drops the second close.
			int time = 3;
			while(time--  >= 0){
				if(time > 0)
					sendMsg(MSGID_CLOSE_TIME,time);
				else
					sendMsg(MSGID_CLOSE,time);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			
		}
	}
}
