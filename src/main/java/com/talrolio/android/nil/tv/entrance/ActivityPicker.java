/*
 * Shows a grid of background pictures and a grid of colour swatches. A pick updates Global at once
 * and saves it to the default preferences. Both grids read Global's current values to mark the
 * choice.
 */
package com.talrolio.android.nil.tv.entrance;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.BaseActivity;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.view.BackgroundAdapter;

/**
 * Picks the main screen's background: a picture (Global.bgImgIndex, stored as
 * "setting_background_index"; 0 is the plain colour) or a colour (Global.backgroundColor, stored
 * as "background_keys_setting" in "#RRGGBB" form). Picking a colour also picks the plain
 * background.
 */
public class ActivityPicker extends BaseActivity {

	BackgroundAdapter pictureAdapter;
	ColorAdapter colorAdapter;
	String[] colors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picker);
		// Each entry is parsed with Color.parseColor, which throws IllegalArgumentException on a
		// string it can't read.
		colors = getResources().getStringArray(R.array.background_colors);

		pictureAdapter = new BackgroundAdapter(this);
		// Marks the picture in use when the screen opens.
		pictureAdapter.setSelected(Global.bgImgIndex);
		GridView pictures = (GridView) findViewById(R.id.picker_pictures);
		pictures.setAdapter(pictureAdapter);
		pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setPicture(position);
			}
		});

		colorAdapter = new ColorAdapter(this);
		GridView colorGrid = (GridView) findViewById(R.id.picker_colors);
		colorGrid.setAdapter(colorAdapter);
		colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The colour is set before setPicture(0), so the plain background uses the new
				// colour.
				Global.backgroundColor = Color.parseColor(colors[position]);
				PreferenceManager.getDefaultSharedPreferences(ActivityPicker.this).edit()
						.putString("background_keys_setting", colors[position]).commit();
				// Redraws the swatches so the tick moves to the new colour.
				colorAdapter.notifyDataSetChanged();
				setPicture(0);
			}
		});
	}

	/**
	 * Stores the index used by the main screen's background in Global and the preferences, and
	 * moves the picture grid's mark.
	 */
	void setPicture(int index) {
		Global.bgImgIndex = index;
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("setting_background_index", index).commit();
		pictureAdapter.setSelected(index);
	}

	/**
	 * One swatch a colour; the current colour is ticked.
	 */
	class ColorAdapter extends BaseAdapter {

		Context con;

		ColorAdapter(Context context) {
			con = context;
		}

		@Override
		public int getCount() {
			return colors.length;
		}

		@Override
		public Object getItem(int position) {
			return colors[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This adapter only ever creates TextViews, so a recycled view can be cast.
			TextView swatch = (TextView) convertView;
			if (swatch == null) {
				swatch = new TextView(con);
				// 100 by 100 pixels, not density-scaled.
				swatch.setLayoutParams(new AbsListView.LayoutParams(100, 100));
				swatch.setGravity(Gravity.CENTER);
				swatch.setTextColor(getResources().getColor(R.color.main_text));
			}
			int color = Color.parseColor(colors[position]);
			swatch.setBackgroundColor(color);
			// Compares parsed ints, so "#FFFFFF" and "#ffffff" both match the stored colour.
			swatch.setText(color == Global.backgroundColor ? "\u2713" : "");
			return swatch;
		}
	}
}
