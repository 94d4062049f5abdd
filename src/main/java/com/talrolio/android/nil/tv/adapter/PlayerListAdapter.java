/*
 * Shows the player's playlist and highlights one row. The caller sets the list and moves the
 * highlight as playback moves.
 */
package com.talrolio.android.nil.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.util.ArrayList;

/**
 * The player's playlist: one row per item with its name; the row at the select index (the item
 * playing) is highlighted.
 */
public class PlayerListAdapter extends BaseAdapter {
	ArrayList<MediaLibrary.MediaItem> list = new ArrayList<MediaLibrary.MediaItem>();
	LayoutInflater inflater = null;
	Context context = null;
	/**
	 * -1 highlights no row.
	 */
	int selectIndex = -1;

	public PlayerListAdapter(Context con) {
		context = con;
		inflater = LayoutInflater.from(con);
	}

	/**
	 * A null list leaves the adapter empty.
	 */
	public void setList(ArrayList<MediaLibrary.MediaItem> items) {
		// Keeps the caller's list itself; setList does not redraw, so the caller must call
		// notifyDataSetChanged after it.
		list = items != null ? items : new ArrayList<MediaLibrary.MediaItem>();
	}

	/**
	 * Moves the highlight to the row at index and redraws the list.
	 */
	public void setSelectIndex(int index) {
		selectIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position gives null instead of throwing.
		if (position >= 0 && position < list.size()) {
			return list.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so both branches below set the colours; a reused row never keeps an
		// old highlight.
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.player_list_item, parent, false);
		}
		TextView name = (TextView) view.findViewById(R.id.player_list_name);
		name.setText(list.get(position).name);
		if (position == selectIndex) {
			name.setTextColor(context.getResources().getColor(R.color.player_list_text_selected));
			view.setBackgroundColor(context.getResources().getColor(R.color.player_list_selected_bg));
		} else {
			name.setTextColor(context.getResources().getColor(R.color.player_list_text));
			view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		}
		return view;
	}
}
