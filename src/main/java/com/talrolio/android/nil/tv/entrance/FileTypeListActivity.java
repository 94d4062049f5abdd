/*
 * Loads the saved scan types and their states, shows them as a ticked list, and keeps
 * Global.typeSelectArray in step with every tap. onCreate reads both files, falls back to "all
 * scanned" when they disagree, and copies the types into Global.typeArray. The click listener
 * flips a type in the map it shares with the adapter and works out the new state from it. onPause
 * writes the type list and the states back, so leaving the screen saves every change.
 */
package com.talrolio.android.nil.tv.entrance;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.BaseActivity;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.adapter.MultipleChoiceAdapter;
import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Picks the file types a scan looks for. The types go to Global.typeArray and their states to
 * Global.typeSelectArray (1 = not scanned), and both are written to the scan type files.
 */
public class FileTypeListActivity extends BaseActivity {

	ArrayList<String> types = new ArrayList<String>();
	HashMap<String, Boolean> checked = new HashMap<String, Boolean>();
	/** The states as read; a type ticked again gets its old state back (2 stays 2). */
	ArrayList<Integer> original;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_list_activity);
		((TextView) findViewById(R.id.check_list_tip)).setText(R.string.file_type_tip);

		// This must run before the size check below, because that check reads the
		// Global.typeSelectArray it fills.
		MediaLibrary.readTypeChecked(this);
		types.addAll(Arrays.asList(MediaLibrary.readScanTypeList(this)));
		if (Global.typeSelectArray.size() != types.size()) {
			// The two files don't match: every type is scanned.
			Global.typeSelectArray.clear();
			for (int i = 0; i < types.size(); i++) {
				Global.typeSelectArray.add(0);
			}
		}
		Global.typeArray.clear();
		Global.typeArray.addAll(types);
		// The copy is taken after any reset, so on a mismatch every original state is 0.
		original = new ArrayList<Integer>(Global.typeSelectArray);
		for (int i = 0; i < types.size(); i++) {
			// Only state 1 starts unticked; 0 and 2 both show as ticked.
			checked.put(types.get(i), original.get(i).intValue() != 1);
		}

		final MultipleChoiceAdapter adapter = new MultipleChoiceAdapter(types, checked, this);
		ListView list = (ListView) findViewById(R.id.check_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The new state is read back from checked, the map shared with the adapter, after
				// exchangeStateOf.
				adapter.exchangeStateOf(types.get(position));
				int old = original.get(position).intValue();
				// Unticking always gives 1. Ticking gives the original state back, with 1 turned
				// into 0. For example, an original 2 goes to 1 when unticked and back to 2 when
				// ticked; an original 1 ticked becomes 0.
				Global.typeSelectArray.set(position, checked.get(types.get(position)) ? (old == 1 ? 0 : old) : 1);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both lists are written on every pause, whether or not anything changed.
		MediaLibrary.writeScanTypeList(this);
		MediaLibrary.writeTypeChecked(this);
	}
}
