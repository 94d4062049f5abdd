/*
 * Keeps the folder shown in currentDir and what it lists in two lists that run side by side.
 * entries holds the Files and the adapter holds their names, index for index, so a clicked
 * position finds its File. showFolder refills both together; it runs from onCreate, from a click
 * on a folder and from the back key. The walk cannot go up past rootDir, the folder it started in,
 * because onKeyDown stops there.
 */
package com.talrolio.android.nil.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.lib.SubtitleLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Picks a subtitle file on the storage. It lists the folders and subtitle files of one folder,
 * starting at the storage's root; choosing a folder opens it, the back key goes up a folder and,
 * at the root, closes the picker with no result. Choosing a file returns its full path as the
 * extra "subtitlePath".
 */
public class ActivitySDCardFileExplorer extends BaseActivity {
	File rootDir = null;
	File currentDir = null;
	/** The entries of the folder shown, in the list's order. */
	ArrayList<File> entries = new ArrayList<File>();
	ArrayAdapter<String> adapter = null;
	TextView pathView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcard_file_explorer);
		pathView = (TextView) findViewById(R.id.explorer_path);
		ListView list = (ListView) findViewById(R.id.explorer_list);
		list.setEmptyView(findViewById(R.id.explorer_empty));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes entries, which showFolder keeps in the same order as the
				// adapter.
				File file = entries.get(position);
				if (file.isDirectory()) {
					showFolder(file);
				} else {
					Intent data = new Intent();
					// The caller reads the absolute path from the result under "subtitlePath".
					data.putExtra("subtitlePath", file.getAbsolutePath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		// The root is fixed once here. onKeyDown compares currentDir with it to know when back
		// should no longer go up.
		rootDir = Environment.getExternalStorageDirectory();
		showFolder(rootDir);
	}

	/**
	 * Lists dir: folders first, then subtitle files, each by name regardless of case. A folder
	 * that cannot be read shows as empty.
	 */
	void showFolder(File dir) {
		currentDir = dir;
		pathView.setText(dir.getAbsolutePath());
		ArrayList<File> folders = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		// listFiles gives null when dir cannot be read, which is why the check follows.
		File[] all = dir.listFiles();
		if (all != null) {
			for (File f : all) {
				if (f.isDirectory()) {
					folders.add(f);
				} else if (SubtitleLib.checkIsSubtitle(f.getName().toLowerCase())) {
					files.add(f);
				}
			}
		}
		Comparator<File> byName = new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		Collections.sort(folders, byName);
		Collections.sort(files, byName);
		// entries and the adapter are rebuilt from scratch in the same order, so that list
		// positions keep matching Files.
		entries.clear();
		entries.addAll(folders);
		entries.addAll(files);
		adapter.clear();
		for (File f : entries) {
			// A folder is marked by a trailing slash.
			adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up only below rootDir and only while a parent exists. At rootDir, or at a
		// folder with no parent, the key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentDir != null && !currentDir.equals(rootDir)
				&& currentDir.getParentFile() != null) {
			showFolder(currentDir.getParentFile());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
