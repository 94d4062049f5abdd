/*
 * Supplies background-picture cells for an adapter view, one per entry of resourceId, and frames
 * the cell at selectedIndex. setSelected moves the frame and asks the view to rebind. A cell is a
 * RelativeLayout with a frame view at child 0 and the picture at child 1; it is built on first use
 * and rebound when it is recycled.
 */
package com.talrolio.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrolio.android.nil.tv.R;

public class BackgroundAdapter extends BaseAdapter {
	
	/**
	 * Entry 0 only holds a slot: position 0 always draws background_0, so this 0 is never passed
	 * to setBackgroundResource. The length, 7, is the cell count.
	 */
	public static int [] resourceId = new int[]{
		 0
		,R.drawable.pad_layout_bg
		,R.drawable.pad_layout_bg_1
		,R.drawable.pad_layout_bg_2
		,R.drawable.pad_layout_bg_3
		,R.drawable.pad_layout_bg_4
		,R.drawable.pad_layout_bg_5
	};

	int selectedIndex = 0;
	
	Context con = null;
	
	public BackgroundAdapter(Context context)
	{
		con = context;
	}


	/**
	 * notifyDataSetChanged makes the view call getView again, so the frame follows the new index.
	 */
	public void setSelected(int index) {
		selectedIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return resourceId.length;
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
		
		if (convertView == null) {
			RelativeLayout relative = new RelativeLayout(con);
			ImageView img = new ImageView(con);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageView imgView = new ImageView(con);
			imgView.setBackgroundResource(R.drawable.bg_img_frame);
			if (position == selectedIndex) {
				imgView.setVisibility(View.VISIBLE);
			} else {
				imgView.setVisibility(View.INVISIBLE);
			}
			if(position==0)
			{
				img.setBackgroundResource(R.drawable.background_0);
			}
			else 
			{
				img.setBackgroundResource(resourceId[position]);
			}
			
			// One 100 by 100 pixel params object with 2-pixel margins is shared by both children,
			// so the frame and the picture get the same size and place.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
			params.setMargins(2, 2, 2, 2);
			relative.setGravity(Gravity.CENTER);
			
			// The frame is added first. The recycled branch finds it with getChildAt(0) and the
			// picture with getChildAt(1), so this order must stay.
			relative.addView(imgView, params);
			relative.addView(img, params);
			
			convertView = relative;
		} else {
			// A recycled cell gets its position's picture, frame visibility and cell background.
			RelativeLayout relative = (RelativeLayout) convertView;
			ImageView imgView = (ImageView) relative.getChildAt(0);
			ImageView img = (ImageView) relative.getChildAt(1);
			img.setBackgroundResource(position == 0 ? R.drawable.background_0 : resourceId[position]);
			if (position == selectedIndex) {
				imgView.setVisibility(View.VISIBLE);
			} else {
				imgView.setVisibility(View.INVISIBLE);
			}
			// The recycled path also sets the cell's own background to the frame drawable, or
			// clears it with 0.
			if (position == selectedIndex) {
				convertView.setBackgroundResource(R.drawable.bg_img_frame);
			} else {
				convertView.setBackgroundResource(0);
			}
		}
		return convertView;
	}

}
