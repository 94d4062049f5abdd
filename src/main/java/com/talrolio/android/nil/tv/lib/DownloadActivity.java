/*
 * Shows DownloadService's download list, filtered by the chosen tab, and reloads it every second
 * while the screen is in front. Clicking a tab or moving focus onto it both go through selectTab.
 * selectTab sets tag, the value showList passes to the adapter with a fresh copy of the list.
 * Clicking a row in the first tab sends a start command to the service.
 */
package com.talrolio.android.nil.tv.lib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.BaseActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.adapter.DownloadContentAdapter;

/**
 * The download manager (Setting's "setting_key_download_manager"): two tabs, the downloads in
 * progress (tag 0) and the finished ones (tag 1), from DownloadService's list, refreshed every
 * second while shown. Choosing an unfinished download starts it again from its start.
 */
public class DownloadActivity extends BaseActivity {

	TextView tabLoading, tabFinished, emptyView;
	ListView listView;
	DownloadContentAdapter adapter;
	/**
	 * 0 for the downloads-in-progress tab, 1 for the finished tab. It is read by showList and by
	 * the row click.
	 */
	int tag = 0;

	Handler mHandler = new Handler();
	/**
	 * The runnable posts itself again after each run. onResume starts it and onPause removes it,
	 * so it runs only while the screen is in front.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			showList();
			mHandler.postDelayed(this, 1000);
		}
	};

	View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view other than tabFinished counts as the first tab.
			selectTab(v == tabFinished ? 1 : 0);
		}
	};

	View.OnFocusChangeListener tabFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus does nothing; only gaining it changes the tab.
			if (hasFocus)
				selectTab(v == tabFinished ? 1 : 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_manager);
		tabLoading = (TextView) findViewById(R.id.download_tab_loading);
		tabFinished = (TextView) findViewById(R.id.download_tab_finished);
		emptyView = (TextView) findViewById(R.id.download_empty);
		listView = (ListView) findViewById(R.id.download_list);

		tabLoading.setOnClickListener(tabClickListener);
		tabFinished.setOnClickListener(tabClickListener);
		tabLoading.setOnFocusChangeListener(tabFocusListener);
		tabFinished.setOnFocusChangeListener(tabFocusListener);

		adapter = new DownloadContentAdapter(this);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Acts only in the first tab, and only when the row view carries a DownloadData as
				// its tag. The service works out for itself whether that URL is already running or
				// finished.
				if (tag == 0 && view.getTag() instanceof DownloadData) {
					Intent intent = new Intent(DownloadActivity.this, DownloadService.class);
					intent.putExtra("msg_download_data", (DownloadData) view.getTag());
					intent.putExtra("msg_download_key", DownloadService.key_start);
					startService(intent);
				}
			}
		});
		// This fills the list once before onResume starts the refresh loop.
		selectTab(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHandler.post(refreshRunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(refreshRunnable);
	}

	void selectTab(int t) {
		// tag must be set before showList, which passes it on.
		tag = t;
		tabLoading.setSelected(t == 0);
		tabFinished.setSelected(t == 1);
		emptyView.setText(t == 0 ? R.string.download_empty_loading : R.string.download_empty_finished);
		showList();
	}

	void showList() {
		// Each call reads a new copy of the service's list, so additions show up; progress shows
		// because the items themselves are shared.
		adapter.setData(DownloadService.getDownloadList(this), tag);
	}
}
