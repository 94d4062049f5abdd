/*
 * Builds a fresh Dialog on each showDialog call, holding a list whose adapter draws every speed
 * string with a check box ticked on the row at selectIndex. Clicking a row records its position,
 * dismisses the dialog, and only then calls the listener with that position. The dialog's width
 * comes from Global.dialogWidth and is applied through the window attributes after the content is
 * set.
 */
package com.talrolio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;

/**
 * Dialog listing the playback speeds with the current one checked. Choosing a row reports its
 * position and closes the dialog.
 */
public class PlaySpeedDialogCreateLib {
	Context mContext = null;
	String[] speeds = null;
	Dialog dialog = null;
	int selectIndex = -1;

	public interface OnSpeedItemChangedListener {
		public void onChanged(int position);
	}

	public PlaySpeedDialogCreateLib(Context con, String[] speeds) {
		mContext = con;
		// A null array becomes an empty one, so the adapter reports zero rows instead of failing
		// on length.
		this.speeds = speeds != null ? speeds : new String[0];
	}

	/**
	 * selected is the position checked when the dialog opens.
	 */
	public void showDialog(final OnSpeedItemChangedListener listener, int selected) {
		selectIndex = selected;
		dialog = new Dialog(mContext, R.style.NoShadowDialogTheme);
		dialog.setCanceledOnTouchOutside(true);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_play_speed, null);
		ListView list = (ListView) layout.findViewById(R.id.play_speed_list);
		list.setAdapter(new SpeedAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectIndex = position;
				dialog.dismiss();
				listener.onChanged(position);
			}
		});
		// Scrolls to the checked row only when it exists. A position of -1 or one beyond the list
		// leaves the list at its top with no row checked.
		if (selectIndex >= 0 && selectIndex < speeds.length) {
			list.setSelection(selectIndex);
		}
		dialog.setContentView(layout);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The width set here overrides the window's default; the height keeps its default.
		lp.width = Global.dialogWidth;
		window.setAttributes(lp);
		dialog.show();
	}

	class SpeedAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return speeds.length;
		}

		@Override
		public Object getItem(int position) {
			return speeds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled, so the title and check state are set on every bind;
			// otherwise a reused row would show the state of the row it was before.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.popup_window_item, parent, false);
			}
			TextView title = (TextView) view.findViewById(R.id.popup_item_title);
			CheckBox check = (CheckBox) view.findViewById(R.id.popup_item_check);
			// The box only shows the state; the row takes the clicks.
			check.setFocusable(false);
			check.setClickable(false);
			title.setText(speeds[position]);
			check.setChecked(position == selectIndex);
			return view;
		}
	}
}
