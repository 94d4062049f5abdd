package com.talrolio.android.nil.tv.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrolio.android.nil.tv.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows a list of strings, each with a checkbox whose state comes from a map keyed by the same
 * strings. The constructor keeps the caller's list and map objects, so both sides see changes.
 * exchangeStateOf flips a key and redraws, and in style 3 getView sets each checkbox from the map.
 */
public class MultipleChoiceAdapter extends BaseAdapter {

	String[] data = null;
	ArrayList<String> dataList = new ArrayList<String>();
	HashMap<String, Boolean> stateMap = null;
	LayoutInflater inflater = null;
	int style = 3;
	int[] imageArray=null;
	
	public MultipleChoiceAdapter(ArrayList<String> dataList,
			HashMap<String, Boolean> dataMap, Activity mActivity) {
		this.dataList = dataList;
		this.stateMap = dataMap;
		inflater = LayoutInflater.from(mActivity);
	}
	
	public void setStyle(int style){
		this.style = style;
	}
	
	public void setImageArray(int[] array){
		this.imageArray=array;
	}
	
	/**
	 * Keys not in the map are ignored and cause no redraw.
	 */
	public void exchangeStateOf(String data) {
		if (stateMap.containsKey(data)) {
			stateMap.put(data, !stateMap.get(data));
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return dataList != null ? dataList.size() : 0;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout img = null;
		img = (LinearLayout) inflater.inflate(R.layout.player_scale_adapter,
				null);
		img.setFocusable(false);
		TextView tv = (TextView) img.findViewById(R.id.scale_title);
		CheckBox checkBox = (CheckBox) img.findViewById(R.id.scale_select);
		String data = dataList.get(position);
		// getItem returns null, so callers read the row's text from this tag.
		img.setTag(data);
		tv.setText(data);
		
		if (style == 3) {
			checkBox.setVisibility(View.VISIBLE);
			// The checkbox cannot take focus or clicks, so row clicks go to the list and toggling
			// happens through exchangeStateOf.
			checkBox.setFocusable(false);
			checkBox.setClickable(false);
			// The Boolean is unboxed, so every string in dataList needs an entry in stateMap or
			// this throws a NullPointerException.
			if (stateMap.get(data) == true) {
				checkBox.setChecked(true);

			} else {

				checkBox.setChecked(false);
			}

		} else {

			checkBox.setVisibility(View.GONE);
		}
		return img;
	}
}
