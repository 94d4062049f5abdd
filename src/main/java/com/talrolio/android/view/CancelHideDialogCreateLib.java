/*
 * Lists in a dialog the folder paths that MediaLibrary.mediaPath marks false, lets the user tick
 * some of them, and on OK writes true for each ticked path back into mediaPath. showDialog
 * rebuilds hideMediaPath from mediaPath on each call and opens nothing when it comes out empty.
 * Row taps toggle paths in selectMediaPath, using the path getView stores as each row's tag, and
 * the OK button is shown only while that map is non-empty. selectMediaPath is never cleared, so
 * ticks stay across showings until they are tapped off.
 */
package com.talrolio.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CancelHideDialogCreateLib {
	public static final int msg_cancel_hide = 301;
	Context mContext = null;

	/**
	 * These are the paths whose mediaPath value is false, in mediaPath's iteration order; they are
	 * the list rows, by position.
	 */
	ArrayList<String> hideMediaPath = new ArrayList<String>();

	/**
	 * Holds the ticked paths, each mapped to true; these values are what putAll later writes into
	 * mediaPath.
	 */
	HashMap<String, Boolean> selectMediaPath = new HashMap<String, Boolean>();

	ListView listView = null;
	SortAdapter mSortAdapter = null;

	Dialog dialog = null;

	Handler handler = null;
	/**
	 * Both constructors keep the context and the handler that receives the OK message; the handler
	 * may be null.
	 */
	public CancelHideDialogCreateLib(Activity act,Handler handler)
	{
		mContext = act;
		this.handler = handler;
	}
	
	public CancelHideDialogCreateLib(Context con,Handler handler){
		mContext = con;
		this.handler = handler;
	}

	
	Button dialog_ok, dialog_cancel;
	public void showDialog() {
		// The list is collected afresh on every showing.
		hideMediaPath.clear();
		// mediaPath is reloaded through readFilePathList only when it is null or empty, so a map
		// that is already loaded is reused.
		if(MediaLibrary.mediaPath == null
				|| MediaLibrary.mediaPath.size() ==0)
		{
			MediaLibrary.mediaPath = MediaLibrary.readFilePathList(mContext);
		}
		if (MediaLibrary.mediaPath != null && MediaLibrary.mediaPath.size() > 0) {
			Iterator<Map.Entry<String, Boolean>> iter = MediaLibrary.mediaPath
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Boolean> entry = iter
						.next();
				String tempPath = entry.getKey();
				if (tempPath != null) {
					// A false value marks a hidden path, and only those paths are listed; a null
					// key is skipped.
					if (!entry.getValue()) {
						hideMediaPath.add(tempPath);
					}
				}

			}
		}
		
		// With nothing hidden, no dialog is built and the dialog field keeps whatever it held
		// before.
		if (hideMediaPath == null || hideMediaPath.size() == 0 ) {
			return;
		}

		LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.dialog_sort, null);
		TextView mTextView = (TextView) layout.findViewById(R.id.dialog_title);
		mTextView.setText(R.string.cancel_hide);
		listView = (ListView) layout.findViewById(R.id.sort_item_list);
		mSortAdapter = new SortAdapter();
		listView.setAdapter(mSortAdapter);
		listView.setOnItemClickListener(mOnItemClickListener);

		dialog_ok = (Button) layout.findViewById(R.id.dialog_ok);
		// Ticks left from an earlier showing make OK visible at once.
		if (selectMediaPath != null && selectMediaPath.size()>0) {
			dialog_ok.setVisibility(View.VISIBLE);
		}else {
			dialog_ok.setVisibility(View.GONE);
		}

		dialog_cancel = (Button) layout.findViewById(R.id.dialog_cancel);

		dialog_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// putAll turns each ticked path's false into true: with mediaPath {a=false,
				// b=false} and a ticked, it becomes {a=true, b=false}, and the next showing lists
				// only b. The handler gets message 31 even when nothing was written.
				if (selectMediaPath != null && selectMediaPath.size() > 0
						&& MediaLibrary.mediaPath !=null) {
					MediaLibrary.mediaPath.putAll(selectMediaPath);
					MediaLibrary.seliFilelist(mContext);
				}
				if (handler != null) {
					Message msg = new Message();
					msg.what = 31;
					handler.sendMessage(msg);
				}
				dismissDialog();
			}
		});

		dialog_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});

		dialog = new Dialog(mContext, R.style.NoShadowDialogTheme);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(layout);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = Global.dialogWidth;
		window.setAttributes(lp);
		dialog.show();

	}

	/**
	 * Dismisses only a dialog that is showing, so calling it when the dialog is already closed
	 * does nothing.
	 */
	public void dismissDialog() {
		if (dialog.isShowing())
			dialog.dismiss();
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The tag is the row's path, set in getView; the first tap adds it and a second tap
			// removes it.
			if (arg1.getTag()!=null) {
				String path = arg1.getTag().toString() + "";
				if (!selectMediaPath.containsKey(path)) {
					selectMediaPath.put(path, true);
				} else {
					selectMediaPath.remove(path);
				}

				// Rebinding the rows redraws every checkbox from selectMediaPath.
				if (mSortAdapter != null) {
					mSortAdapter.notifyDataSetChanged();
				}
				if (selectMediaPath != null && selectMediaPath.size() > 0) {
					dialog_ok.setVisibility(View.VISIBLE);
				}else {
					dialog_ok.setVisibility(View.GONE);
				}
			}

		}
	};

	CompoundButton.OnCheckedChangeListener checklistener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.getTag() != null) {
				String path = buttonView.getTag().toString() + "";
				if (isChecked) {
					if (!selectMediaPath.containsKey(path)) {
						selectMediaPath.put(path, true);
					}
				} else if (selectMediaPath.containsKey(path)) {
					selectMediaPath.remove(path);
				}

				if (selectMediaPath != null && selectMediaPath.size() > 0) {
					dialog_ok.setVisibility(View.VISIBLE);
				}else {
					dialog_ok.setVisibility(View.GONE);
				}
			}
		}
	};

	class SortAdapter extends BaseAdapter {
		int index = 0;

		float textsize;
		int leftP;
		int topP;

		public SortAdapter() {
			// The text size steps with screen width: a width of 600 gives 17, 1080 gives 21 and
			// 1440 gives 25.
			if (Global.screenWidth < 720) {
				textsize = 17;
			} else if (Global.screenWidth <= 1080) {
				textsize = 21;
			} else if (Global.screenWidth > 1080) {
				textsize = 25;
			}

			leftP = (int) mContext.getResources().getDimension(
					R.dimen.soft_list_padding_left);
			topP = (int) mContext.getResources().getDimension(
					R.dimen.soft_list_padding_top);
		}

		public void setSelected(int index) {
			this.index = index;
		}

		@Override
		public int getCount() {
			return hideMediaPath.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are reused, so every per-row setting below is applied on each call, not only
			// when a row is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_playlist_item, null);
			}
			ImageView imgView = (ImageView) convertView.findViewById(R.id.check);
			imgView.setVisibility(View.GONE);

			CheckBox check_hide = (CheckBox) convertView
					.findViewById(R.id.check_hide);
			check_hide.setVisibility(View.VISIBLE);

			TextView playlist_name = (TextView) convertView
					.findViewById(R.id.playlist_name);
			playlist_name.setText(hideMediaPath.get(position));

			// The checkbox takes no taps or focus, so a tap goes to the row's item click listener,
			// which toggles the selection.
			check_hide.setFocusable(false);
			check_hide.setClickable(false);

			String folderPath = hideMediaPath.get(position);
			convertView.setTag(folderPath);
			if (selectMediaPath != null
					&& selectMediaPath.containsKey(folderPath)) {
				check_hide.setChecked(true);
			} else {
				check_hide.setChecked(false);
			}
			return convertView;
		}

	}
}
