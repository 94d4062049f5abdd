/*
 * Lists the library's paths that are not music, in the order MyComparator(0) gives, with each
 * path's check held in the selected map. The same list and map are handed to
 * MultipleChoiceAdapter. Clicks go to the adapter by path, and Play reads the map back, so the two
 * must describe the same paths.
 */
package com.talrolio.android.nil.tv.multiplewindow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.tv.BaseActivity;
import com.talrolio.android.nil.tv.MyComparator;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.adapter.MultipleChoiceAdapter;
import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Chooses videos of the library (MediaLibrary.mediaHashMap, music left out) to play together in
 * floating windows. "Play" opens MultipleWindowActivity with the chosen paths, in the list's
 * order (by name), as the extra "video_list".
 */
public class MultipleWindowListActivity extends BaseActivity {

	/**
	 * Row position is the index in this list: onItemClick maps position to path through it.
	 */
	ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Every listed path starts false, so the Boolean read in Play is never null for a listed path.
	 */
	HashMap<String, Boolean> selected = new HashMap<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiple_window_list);

		// When mediaHashMap is null the list stays empty and the empty view shows.
		if (MediaLibrary.mediaHashMap != null) {
			// The values are copied into a list so they can be sorted without touching the map.
			ArrayList<MediaLibrary.MediaItem> items = new ArrayList<MediaLibrary.MediaItem>(
					MediaLibrary.mediaHashMap.values());
			Collections.sort(items, new MyComparator(0));
			for (int i = 0; i < items.size(); i++) {
				String path = items.get(i).filefullpath;
				if (path != null && !MediaLibrary.checkIsMusic(path)) {
					paths.add(path);
					selected.put(path, false);
				}
			}
		}

		final MultipleChoiceAdapter adapter = new MultipleChoiceAdapter(paths, selected, this);
		adapter.setStyle(3);
		ListView list = (ListView) findViewById(R.id.multiple_list);
		list.setEmptyView((TextView) findViewById(R.id.multiple_list_empty));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This position matches paths only because the adapter was built from the same
				// list.
				adapter.exchangeStateOf(paths.get(position));
			}
		});

		Button play = (Button) findViewById(R.id.multiple_list_play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> chosen = new ArrayList<String>();
				// Walking paths rather than the map keeps the chosen paths in list order, since
				// HashMap iteration has no order.
				for (int i = 0; i < paths.size(); i++) {
					if (selected.get(paths.get(i)))
						chosen.add(paths.get(i));
				}
				if (chosen.isEmpty()) {
					Toast.makeText(MultipleWindowListActivity.this, R.string.multiple_window_none_chosen,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(MultipleWindowListActivity.this, MultipleWindowActivity.class);
				intent.putStringArrayListExtra("video_list", chosen);
				startActivity(intent);
				// Finishing means Back from the player screen does not return to this list.
				finish();
			}
		});
	}
}
