/*
 * Lists every library path by name, ticks the ones saved before, and saves the ticked set on every
 * pause. The paths list gives the order, and the selected map, shared with the adapter, gives the
 * ticks.
 */
package com.talrolio.android.nil.tv;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.adapter.MultipleChoiceAdapter;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.recommend.lib.DataSaveLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Picks the library's videos that play after the device boots. The paths are saved as an
 * ArrayList&lt;String&gt; under "boot_play_list", which lib.BootReceiver reads.
 */
public class PlayAfterBootActivity extends BaseActivity {

	DataSaveLib bootList;
	ArrayList<String> paths = new ArrayList<String>();
	HashMap<String, Boolean> selected = new HashMap<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_list_activity);
		((TextView) findViewById(R.id.check_list_tip)).setText(R.string.boot_list_tip);
		TextView empty = (TextView) findViewById(R.id.check_list_empty);
		empty.setText(R.string.boot_list_empty);

		// The store saves and reads back the path list under "boot_play_list".
		bootList = new DataSaveLib(this, "", "boot_play_list");
		// null when nothing has been saved yet; the cast is unchecked.
		ArrayList<String> saved = (ArrayList<String>) bootList.getData();
		if (MediaLibrary.mediaHashMap != null) {
			ArrayList<MediaLibrary.MediaItem> items = new ArrayList<MediaLibrary.MediaItem>(
					MediaLibrary.mediaHashMap.values());
			// Count 0 is the name order, so the saved list keeps that order too.
			Collections.sort(items, new MyComparator(0));
			for (int i = 0; i < items.size(); i++) {
				String path = items.get(i).filefullpath;
				paths.add(path);
				// Every path gets an entry, which onPause relies on when it unboxes selected.get.
				// Saved paths no longer in the library are dropped at the next save.
				selected.put(path, saved != null && saved.contains(path));
			}
		}

		final MultipleChoiceAdapter adapter = new MultipleChoiceAdapter(paths, selected, this);
		ListView list = (ListView) findViewById(R.id.check_list);
		list.setEmptyView(empty);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds this same selected map, so the toggle is what onPause reads.
				adapter.exchangeStateOf(paths.get(position));
			}
		});
	}

	/**
	 * Saves the ticked paths in the list's order (by name).
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < paths.size(); i++) {
			if (selected.get(paths.get(i))) {
				list.add(paths.get(i));
			}
		}
		bootList.saveData(list);
	}
}
