/*
 * Builds a drop-down menu of strings in a PopupWindow anchored below a given view, and lets the
 * caller react to the chosen entry. The constructor fills the shared data list from the top_menu
 * string array, adds a refresh entry and, when needed, a cancel-hide entry, and starts mThread to
 * fetch a title over HTTP. mThread stores the result in recomTitle and posts message 0 to
 * mHandler. mHandler may append that title to data and refresh the adapter if showDialog has
 * already created one. showDialog sizes and shows the popup, and a row click hands the row's tag
 * and the popup to the caller's listener.
 */
package com.talrolio.android.view;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.HttpPost;

import java.util.ArrayList;
import java.util.Locale;

public class TopMenuViewLib {
    /**
     * Created anew on each showDialog call; stays null until the first call, which dismiss checks
     * for.
     */
    PopupWindow popWindow = null;

    /**
     * Address fetched by mThread; the body of the response becomes recomTitle.
     */
    public static  String titleUrl="http://menu-host.example:8222/get_title";
    /**
     * Menu entries in display order, read by MenuAdapter and appended to by mHandler.
     */
    ArrayList<String> data=new ArrayList<String>();
    Activity mActivity=null;
    Drawable drawable=null;
    int widthMax=0;
    /**
     * Set when any stored media path is flagged false; MenuAdapter uses it to hide the cancel-hide
     * row.
     */
    boolean hasHide=false;
    String arrays[];
    /**
     * Written by mThread on its own thread and read by mHandler after message 0 arrives.
     */
    String recomTitle = "";
    MenuAdapter adapter ;
    public interface OnPopwindowSelectedListener{
    	abstract void selectItem(String s,PopupWindow pop);
    }
    OnPopwindowSelectedListener mOnPopwindowSelectedListener;
    /**
     * Created without a Looper, so it handles messages on the thread that constructed this object,
     * which lets it touch data and the adapter there.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
             if (msg.what==0){
              Locale locale= Locale.getDefault();
               String lang=  locale.getLanguage();
               // The title is only added under a Chinese default locale, and only when the text is
               // non-null, non-empty and does not contain "null".
               if(lang.contains(Locale.CHINA.getLanguage())&&recomTitle!=null&&!recomTitle.equals("")&&!recomTitle.contains("null")){
                   data.add(recomTitle.trim());
               }

               // The adapter is null until showDialog runs; in that case the next showDialog
               // builds a new adapter over data that already includes the title.
               if (adapter!=null){
                   adapter.notifyDataSetChanged();
               }
             }
        }
    };

    public TopMenuViewLib(Activity act){
        this.mActivity=act;
        if(data!=null && data.size()>0){
        	data.clear();
        }
        arrays=mActivity.getResources().getStringArray(R.array.top_menu);
        mThread rt = new mThread();
        rt.start();
        for(int i=0;i<arrays.length;i++){
            data.add(arrays[i]);
        }
        // Inserting at index 1 shifts later entries, so with array [A, B, C] the list becomes [A,
        // refresh, B, C].
        data.add(1,mActivity.getResources().getString(R.string.action_title_refrush));
        if(MediaLibrary.mediaPath==null || MediaLibrary.mediaPath.size()==0){
        	// The media path list is loaded from storage only when it is not already held in
        	// memory.
        	MediaLibrary.mediaPath= MediaLibrary.readFilePathList(act);
        }
        if(MediaLibrary.mediaPath!=null && MediaLibrary.mediaPath.size()>0 && MediaLibrary.mediaPath.containsValue(false)){
        	hasHide=true;
        	// The index is arrays.length, counted after the refresh entry was inserted, so for [A,
        	// refresh, B, C] the cancel-hide entry lands before C.
        	data.add(arrays.length, mActivity.getResources().getString(R.string.mobo_top_menu_cancel_hide));
        }
    }

    public void showDialog(View imgV,final OnPopwindowSelectedListener f){
    	if(!mActivity.isFinishing() && imgV!=null){
    		this.mOnPopwindowSelectedListener=f;
    		LinearLayout view=new LinearLayout(mActivity);
    		//滚动条最长句
    		TextView line=new TextView(mActivity);
    		line.setText(R.string.multiple_action_title);
    		line.setTextSize(16);
    		line.setPadding(10, 0, 10, 0);
    		Rect bounds = new Rect();
    		line.getPaint().getTextBounds(line.getText().toString(), 0, line.getText().toString().length(), bounds);
			// The base width is the pixel width of the multiple_action_title text plus 50, so text
			// measuring 200 pixels gives 250.
			int x=bounds.width() + 50;
			ListView scrollView=new ListView(mActivity);
			scrollView.setSelector(R.drawable.tv_button_selector);
			scrollView.setDivider(null);
    		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		view.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.menu_bg));
    		view.addView(scrollView, params);
    		mActivity.getResources().getStringArray(R.array.top_menu);
    		adapter=new MenuAdapter();
    		scrollView.setAdapter(adapter);
    		scrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
    					long arg3) {
    				// The listener receives the row's tag, which getView sets to the row text.
    				f.selectItem(view.getTag().toString(),popWindow);
    			}

    		});
    		    		
    		DisplayMetrics dm = new DisplayMetrics();
    		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    		int heightPixels = dm.heightPixels;
    		int widthPixels = dm.widthPixels;
    		// Width is widened by screen size, so 250 becomes 290 on a 1920 by 1080 screen and 260
    		// on a 1280 by 720 screen.
    		if(widthPixels>=720  && widthPixels<1080){
    			if(heightPixels>=1080){
    				x+=40;
    			}else{
    				x+=10;
    			}
    		}
    		if(widthPixels>=1080){
    			x+=40;
    		}
    		
    		popWindow=new PopupWindow(mActivity);
    		// A non-null background lets the popup close on outside touches and the back key.
    		popWindow.setBackgroundDrawable(new BitmapDrawable());
    		popWindow.setFocusable(true);
    		popWindow.setOutsideTouchable(true);
    		popWindow.setWidth(x);
    		popWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
    		popWindow.setContentView(view);
    		// Shows the popup directly below the left edge of the anchor view.
    		popWindow.showAsDropDown(imgV, 0, 0);
    	}
    }

    /**
	 * 从服务器获取推荐的菜单标题
	 * 
	 * */
	private class mThread extends Thread {
		/**
		 * Runs the HTTP fetch off the calling thread; if the request throws, recomTitle is left
		 * unchanged and no message is sent.
		 */
		public void run() {
			try {
				HttpPost mTV = new HttpPost();

				String httpResult = mTV.httpGet(titleUrl);

                recomTitle = httpResult;

                Message msg = new Message();
                msg.what=0;
                mHandler.sendMessage(msg);
			} catch (Exception E) {
				E.printStackTrace();
			}
		}
	}

    /**
     * Safe before showDialog or after the popup has already closed, since it only acts on a
     * showing window.
     */
    public void dismiss(){
    	if(popWindow!=null && popWindow.isShowing()){
    		popWindow.dismiss();
    	}
    }

    /**
     * Renders one row per data entry; clicks rely on each row's tag, because getItem and getItemId
     * return no usable values.
     */
    class MenuAdapter extends BaseAdapter{
    	LayoutInflater inflater=null;
    	
    	public MenuAdapter(){
    		inflater=LayoutInflater.from(mActivity);
    	}

		@Override
		public int getCount() {
			return data!=null?data.size():0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused.
			LinearLayout view=(LinearLayout) inflater.inflate(R.layout.menu_top_adapter, null);
			TextView tv=(TextView) view.findViewById(R.id.menu_title);
			ImageView line=(ImageView) view.findViewById(R.id.menu_line);
			tv.setText(data.get(position));
			// Hides the divider under the last row.
			if(position==data.size()-1){
				line.setVisibility(View.GONE);
			}
			// A row whose text equals the cancel_hide string collapses and gets no tag when no
			// hidden path exists; every other row is tagged with its own text.
			if(data.get(position).equals(mActivity.getResources().getString(R.string.cancel_hide)) 
					&& !hasHide){
	    		tv.setVisibility(View.GONE);
	    		line.setVisibility(View.GONE);
	    	}else{
	    		view.setTag(data.get(position));
	    	}
			return view;
		}
    	
    }
}
