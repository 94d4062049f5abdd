/*
 * Shows a ListView in a new PopupWindow dropped below an anchor view. The same adapter serves both
 * modes, and isChecked decides each row's tick. In multiple choice that tick is read from stateMap
 * by row name; in single choice it is the row at selectIndex. Clicks write the new state back,
 * refresh the adapter and then call the listener. The popup is focusable and closes on outside
 * touches; dismiss closes only the popup made by the latest showDialog.
 */
package com.talrolio.android.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrolio.android.nil.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A drop-down list under an anchor view. Built from a list of names and a name-to-checked map it
 * is a multiple choice whose rows toggle on click and stay open; built from a string array it is
 * a single choice with one checked row. Every choice is reported with the anchor view, so one
 * listener can serve several popups.
 */
public class PopupWindowCreateLib {
	Context mContext = null;
	ArrayList<String> items = new ArrayList<String>();
	HashMap<String, Boolean> stateMap = null;
	boolean isMultiple = false;
	int selectIndex = -1;
	PopupWindow popWindow = null;
	ItemAdapter adapter = null;

	public interface OnPopwindowSelectedListener {
		/**
		 * index is the row clicked; popWindow is passed so the listener can close it.
		 */
		public void selectItem(int index, PopupWindow popWindow, View relatedView);

		/**
		 * A row of a multiple choice was ticked (true) or unticked (false).
		 */
		public void onOptionalStateChanged(boolean isSelect, View relatedView);

		public void onScrolling(View relatedView);
	}

	/**
	 * Multiple choice: a row is checked when stateMap maps its name to true.
	 */
	public PopupWindowCreateLib(Context con, ArrayList<String> names, HashMap<String, Boolean> stateMap) {
		mContext = con;
		if (names != null) {
			// The caller's list is kept, not copied, and the same holds for a non-null map. Ticks
			// written by clicks go into the caller's own map, so the caller can read the final
			// state there.
			items = names;
		}
		this.stateMap = stateMap != null ? stateMap : new HashMap<String, Boolean>();
		isMultiple = true;
	}

	/**
	 * Single choice over the strings of a string-array resource.
	 */
	public PopupWindowCreateLib(Context con, int arrayId) {
		mContext = con;
		// Wrapped in an ArrayList, so the mutable list field can hold it.
		items = new ArrayList<String>(Arrays.asList(con.getResources().getStringArray(arrayId)));
		isMultiple = false;
	}

	public void showDialog(View anchor, OnPopwindowSelectedListener listener) {
		// Passing -1 means no row is checked in single choice.
		showDialog(anchor, -1, listener);
	}

	/**
	 * selectedIndex is the row checked in a single choice (-1 for none); a multiple choice takes
	 * its checks from the map. Nothing is shown without an anchor.
	 */
	public void showDialog(final View anchor, int selectedIndex, final OnPopwindowSelectedListener listener) {
		if (anchor == null) {
			return;
		}
		selectIndex = selectedIndex;
		ListView listView = new ListView(mContext);
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isMultiple) {
					// A name missing from the map counts as unchecked, so the first click maps it
					// to true.
					boolean checked = !isChecked(position);
					stateMap.put(items.get(position), checked);
					adapter.notifyDataSetChanged();
					listener.onOptionalStateChanged(checked, anchor);
				} else {
					selectIndex = position;
					// The popup stays open after a single-choice click; the listener can close it
					// through the popWindow it receives.
					adapter.notifyDataSetChanged();
				}
				// Called in both modes, after onOptionalStateChanged in multiple choice, so one
				// click in a multiple choice produces two callbacks.
				listener.selectItem(position, popWindow, anchor);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Called on every scroll-state change, including the change back to idle when
				// scrolling stops, not only while the list moves.
				listener.onScrolling(anchor);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		if (selectIndex >= 0 && selectIndex < items.size()) {
			listView.setSelection(selectIndex);
		}

		// A new PopupWindow on every call replaces the field. An earlier popup still showing is no
		// longer reachable through dismiss.
		popWindow = new PopupWindow(mContext);
		// A background lets outside touches and the back key close the popup.
		popWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.popup_window_bg)));
		// Focusable so the list receives D-pad keys while the popup is open.
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		popWindow.setWidth(mContext.getResources().getDimensionPixelSize(R.dimen.popup_window_width));
		popWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popWindow.setContentView(listView);
		popWindow.showAsDropDown(anchor, 0, 0);
	}

	/**
	 * Does nothing when the popup was never shown or is already closed.
	 */
	public void dismiss() {
		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}

	/**
	 * Multiple choice looks rows up by name, so rows with the same name share one tick.
	 */
	boolean isChecked(int position) {
		if (isMultiple) {
			Boolean b = stateMap.get(items.get(position));
			return b != null && b.booleanValue();
		}
		return position == selectIndex;
	}

	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.popup_window_item, parent, false);
			}
			TextView title = (TextView) view.findViewById(R.id.popup_item_title);
			CheckBox check = (CheckBox) view.findViewById(R.id.popup_item_check);
			// The box only shows the state; the row takes the clicks.
			check.setFocusable(false);
			check.setClickable(false);
			title.setText(items.get(position));
			// Set on every bind, because row views are recycled.
			check.setChecked(isChecked(position));
			return view;
		}
	}
}
