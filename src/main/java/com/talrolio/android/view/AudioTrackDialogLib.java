/*
 * Shows a dialog where the user picks one of a media item's audio tracks and turns soft decoding
 * on or off, then reports the choice through DecodeChangedListener. showDialog inflates the
 * layout, sends the OK button, the Cancel button and the soft-decode row to one click listener,
 * and fills the track list through the inner adapter. selectIndex and isSoftDecoder are shared by
 * the listeners and become the arguments of onOk. Every dismissal, including the one OK causes,
 * reaches onCancel through the dismiss listener.
 */
package com.talrolio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.library.MediaLibrary;

public class AudioTrackDialogLib {

	Context mContext = null;
	Dialog audioDialog = null;

	ListView radioGroup = null;
	CheckBox decodeBySoft = null;
	Button ok, cancel = null;
	RelativeLayout decode_soft_layout;
	public AudioTrackDialogLib(Context con) {
		mContext = con;
	}

	
	MediaLibrary.MediaItem mMediaItem = null;
	
	DecodeChangedListener mDecodeChangedListener = null;
	/**
	 * Each call builds a new Dialog on con, while the list adapter inflates its rows from the
	 * constructor's mContext.
	 */
	public void showDialog(MediaLibrary.MediaItem item,Context con,DecodeChangedListener d, boolean isSelect) {
		mMediaItem = item;
		mDecodeChangedListener = d;
		
		audioDialog = new Dialog(con, R.style.NoShadowDialogTheme);
		audioDialog.setCanceledOnTouchOutside(true);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(con).inflate(R.layout.dialog_audio, null);


		radioGroup = (ListView) layout
				.findViewById(R.id.audio_list);
		radioGroup.setVisibility(View.GONE);
		decode_soft_layout = (RelativeLayout) layout.findViewById(R.id.decode_soft_layout);
		decode_soft_layout.setOnClickListener(mOnClickListener);
		decodeBySoft = (CheckBox) layout.findViewById(R.id.decode_soft);
		ok = (Button) layout.findViewById(R.id.dialog_ok);
		cancel = (Button) layout.findViewById(R.id.dialog_cancel);

		ok.setOnClickListener(mOnClickListener);
		cancel.setOnClickListener(mOnClickListener);
		
		// The listener is attached before setChecked, so if isSelect changes the box's state the
		// listener copies it into isSoftDecoder.
		decodeBySoft.setOnCheckedChangeListener(mCheckedChangedListener);
		decodeBySoft.setChecked(isSelect);
		
		if(item!=null)
		{
			// The list is shown only when the stored track index falls inside the list: with three
			// tracks, index 2 shows it and index 3 leaves it hidden. A null item skips the list
			// entirely.
			if (item.audioInfoList.size() > item.soundTrackSelectedIndex) {
				radioGroup.setVisibility(View.VISIBLE);
				adapter = new AudiolistAdapter();
				radioGroup.setAdapter(adapter);

				selectIndex = mMediaItem.soundTrackSelectedIndex;
				adapter.setChecked(selectIndex);

				radioGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Choosing a track also ticks soft decoding, which the checked-change
						// listener turns into isSoftDecoder = true.
						decodeBySoft.setChecked(true);
						selectIndex = position;
						adapter.setChecked(selectIndex);
					}
				});
			}
		}

		audioDialog.setContentView(layout);
		audioDialog.setOnDismissListener(mOnDismissListener);
		Window window = audioDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		lp.width = Global.dialogWidth+5;
		window.setAttributes(lp);
		audioDialog.show();
	}


	/**
	 * Runs for any dismissal: OK, Cancel, or a touch outside the dialog, since
	 * setCanceledOnTouchOutside is on.
	 */
	DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mDecodeChangedListener != null)
				mDecodeChangedListener.onCancel();
		}
	};

	/**
	 * These are the track index and soft-decode flag that OK hands to onOk; selectIndex starts at
	 * the item's stored index and follows list clicks.
	 */
	int selectIndex = 0;
	boolean isSoftDecoder = false;

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (arg0 == ok) {
				// cancel() dismisses the dialog, so the dismiss listener also calls onCancel for
				// this OK.
				audioDialog.cancel();
				if (mDecodeChangedListener != null)
					mDecodeChangedListener.onOk(selectIndex,isSoftDecoder);
			}else if (arg0 == cancel) {
				audioDialog.cancel();
				audioDialog.dismiss();
			} else if (arg0 == decode_soft_layout) {
				// The row toggles the flag and pushes it to the box; the checked-change listener
				// then stores the same value again.
				isSoftDecoder = !isSoftDecoder;
				decodeBySoft.setChecked(isSoftDecoder);
			}

		}
	};

	CompoundButton.OnCheckedChangeListener mCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			isSoftDecoder = arg1;
		}
	};

	AudiolistAdapter adapter;

	class AudiolistAdapter extends BaseAdapter {
		LayoutInflater inflater = null;

		public AudiolistAdapter() {
			inflater = LayoutInflater.from(mContext);
		}

		/**
		 * -1 leaves every row unchecked until setChecked is called.
		 */
		int index = -1;

		public void setChecked(int checked) {
			index = checked;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mMediaItem.audioInfoList != null?mMediaItem.audioInfoList.size():0;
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
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Each call inflates a fresh row; convertView is not used. The checkbox is made
			// non-focusable and non-clickable so a tap on the row reaches the ListView's item
			// click listener.
			LinearLayout view = (LinearLayout) inflater.inflate(
					R.layout.player_audio_adapter, null);

			TextView tv = (TextView) view.findViewById(R.id.audio_title);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.audio_select);
			checkBox.setFocusable(false);
			checkBox.setClickable(false);
			tv.setText(mMediaItem.audioInfoList.get(position).title);
			if(position==index)
			{
				checkBox.setChecked(true);
			}else
			{
				checkBox.setChecked(false);
			}
			return view;
		}
	}

	/**
	 * onOk gets the chosen track index and the soft-decode flag; onCancel runs whenever the dialog
	 * is dismissed.
	 */
	public static interface DecodeChangedListener {
		public void onOk(int audioTrackIndex, boolean soft);
		public void onCancel();
	}

}
