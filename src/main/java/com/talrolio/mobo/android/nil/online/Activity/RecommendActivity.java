/*
 * Shows a recommendation screen inside its parent MoboFrame. A list of category rows, fed by the
 * frame's shared lists, sits below a header holding a poster carousel and a caption bar. onCreate
 * needs a fixed order: initListView adds posterView as the list header before the caption bar and
 * carousel are looked up inside posterView. A Timer fires every four seconds on its own thread and
 * posts message 1 to the handler, which advances the carousel on the UI thread. postIndexChanged
 * keeps the caption in step with the carousel. A carousel click opens details for the movie at the
 * caption's current index.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrolio.android.nil.tv.R;
import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.utils.DataSource;
import com.talrolio.mobo.android.nil.online.utils.ImageSource;
import com.talrolio.mobo.android.nil.online.utils.LineListAdapter;
import com.talrolio.mobo.android.nil.online.view.PostTextBar;
import com.talrolio.mobo.android.nil.online.view.PostViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecommendActivity extends Activity {

	private Handler handler;
	Timer postTimer;
	TimerTask postTimerTask;
	
	private MoboFrame frame;
	
    private ImageView backButtonImageView;
    private ImageView searchButtonImageView;

    private ArrayList<MediaKindInfo> hotKindList;
    private ArrayList<ArrayList<MovieInfo>> sortMediaListTotal;
	private ArrayList<MovieInfo> scrollMovieList = null;
	
    private ListView list;
    private View posterView;
    
    public LineListAdapter adapter;

    ImageSource imageSource;
    DataSource dataSource;
    
    private PostViewGroup postViewGroup;
    private FrameLayout postFrameLayout;
    
    private PostTextBar postTextBar;
    
    List<String> textList = new ArrayList<String>();
    int screenWidth;
    float startx = 0.0F;
    float starty = 0.0F;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate!");
		setContentView(R.layout.mbo_activity_recommend);
		// This activity must be hosted inside a MoboFrame, whose listeners and lists are read
		// straight after this cast.
		frame = (MoboFrame)getParent();
		
		backButtonImageView = (ImageView)findViewById(R.id.recommend_backButtonImageView);
		searchButtonImageView = (ImageView)findViewById(R.id.recommend_searchButtonImageView);
		posterView = LayoutInflater.from(this).inflate(R.layout.mbo_activity_recommend_header,null);
		imageSource = new ImageSource(this);
		dataSource = new DataSource();
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		backButtonImageView.setOnTouchListener(frame.backButtonListener);
		searchButtonImageView.setOnTouchListener(frame.searchButtonListener);
		hotKindList = frame.hotKindList;
		sortMediaListTotal = frame.sortMediaListTotal;
		// The frame's carousel list is shared by reference; a null list becomes an empty local
		// list so later size checks work.
		scrollMovieList = frame.scrollMovieList;
		if(scrollMovieList == null){
			scrollMovieList = new ArrayList<MovieInfo>();
		}
		initPostTimer();
		initListView();
		initTextList();
		
	    postTextBar = (PostTextBar)posterView.findViewById(R.id.recommend_postTextBar);
	    // The caption bar is a quarter of the 16:9 poster height, so a 1080 pixel width gives
	    // 1080*9/16 = 607, then 151 after integer division.
	    postTextBar.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenWidth*9/16/4, Gravity.BOTTOM));
	    postTextBar.setBackgroundColor(getResources().getColor(R.color.recommend_posttextbar_background_grey));
		postTextBar.setList(textList);
		// Starts the caption on the first movie, matching the carousel's first real screen.
		postTextBar.changeIndex(0);
		initPostViewGroup();
		
	}
	
	//填充海报listView
	public void initListHeader() {
		list.addHeaderView(posterView);
		postFrameLayout = (FrameLayout)posterView.findViewById(R.id.recommend_postFrameLayout);
		// Gives the poster area a 16:9 shape based on the screen width.
		postFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth*9/16));
	}
	
	//初始化listView
	public void initListView() {
		Log.e("RecommendActivity","initListView");
		list = (ListView) this.findViewById(R.id.linelist);
		list.setDividerHeight(0);
		initListHeader();
		adapter = new LineListAdapter(RecommendActivity.this, screenWidth, hotKindList,sortMediaListTotal);

		list.setAdapter(adapter);
		list.setSaveEnabled(true);
		list.setScrollingCacheEnabled(true);		

	}
	public void notifyAdp(){
	}
	private void initPostTimer() {
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					postViewGroup.getToNextScreen();
					break;
				}
			}
		};
		postTimer = new Timer();
		postTimerTask = new TimerTask(){

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				// TimerTask runs off the UI thread, so the carousel is advanced through the
				// handler instead of being called here.
				handler.sendMessage(msg);
				Log.d("timertask","timertask");
			}
		};
		// The first advance comes after four seconds, then one every four seconds until onDestroy
		// cancels the timer.
		postTimer.schedule(postTimerTask, 4000, 4000);
	}
	
	/**
	 * Screen 0 repeats screen 7 (item 6), screens 1 to 7 hold list items 0 to 6, and the
	 * last screen repeats item 0. Slots beyond the list size stay blank.
	 */
	private void initPostViewGroup() {
		postViewGroup = (PostViewGroup) posterView.findViewById(R.id.recommend_postScrollLayout);
		postViewGroup.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenWidth*9/16));
		postViewGroup.setScreenWidth(screenWidth);
		postViewGroup.setActivity(this);
		
		ImageView firstIv = new ImageView(this);
		firstIv.setScaleType(ImageView.ScaleType.FIT_XY);
		firstIv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenWidth*9/16));
		// The first screen gets a poster only when the list has more than six items; otherwise it
		// stays blank.
		if(scrollMovieList.size()==0){
			
		}else if(scrollMovieList.size()>6){
			MovieInfo mi = scrollMovieList.get(6);
			imageSource.injectBitmap(firstIv, "setImageBitmap", mi.poster_url);
		}
		postViewGroup.addView(firstIv);
		
		for(int i=0;i<7;i++){
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenWidth*9/16));
			if(scrollMovieList.size()==0){
				
			}else if(i>=0 && i<scrollMovieList.size()){
				MovieInfo mi = scrollMovieList.get(i);
				imageSource.injectBitmap(iv, "setImageBitmap", mi.poster_url);
			}
			postViewGroup.addView(iv);
		}
		
		
		ImageView lastIv = new ImageView(this);
		lastIv.setScaleType(ImageView.ScaleType.FIT_XY);
		lastIv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenWidth*9/16));
		// With an empty list the last screen is never added and no initial scroll happens, so the
		// carousel holds eight blank screens.
		if(scrollMovieList.size()==0){
			
		}else {
			MovieInfo mi = scrollMovieList.get(0);
			imageSource.injectBitmap(lastIv, "setImageBitmap", mi.poster_url);
			postViewGroup.addView(lastIv);
			// Starts on screen 1, the first real item, so the repeated screens on both ends can
			// wrap.
			postViewGroup.scrollToTargetScreen(1);
		}
	}
	
	/**
	 * Keeps one caption per movie, using "EMPTY" for a missing name, so caption index i always
	 * refers to scrollMovieList item i.
	 */
	private void initTextList() {
		textList.clear();
		for(int i=0;i<scrollMovieList.size();i++){
			if(scrollMovieList.get(i).chs_name != null){
				textList.add(scrollMovieList.get(i).chs_name);
			} else{
				textList.add("EMPTY");
			}
		}
	}
	// 状态

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so it no longer posts carousel advances after the activity is gone.
		postTimer.cancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		System.out.println("onResume!");
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	public void postIndexChanged(int index) {
		postTextBar.changeIndex(index);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up is reported as unhandled, and the superclass handler is not called.
		return false;
	}
	
	public void startMovieDetailsActivity(MovieInfo movieInfo){
		// The chosen movie is stored on the frame before the details activity starts, so that
		// activity can read it from the frame.
		frame.currentMovieInfoForMovieDetailsActivity = movieInfo;
		Intent intent = new Intent();
		intent.setClass(frame, MovieDetailsActivity.class);
		frame.startInnerActivity(intent,"movieDetailsActivity");
		frame.recommendImageView.setTag(movieInfo);
	}
	
	public void resolvedClickOfPosterViewGroup(){
		// Uses the caption bar's current index as the position in scrollMovieList, which relies on
		// the list and textList staying aligned.
		startMovieDetailsActivity(scrollMovieList.get(postTextBar.index));
	}
}
