/*
 * Every path gets a row and a floating window, and index i is shared by viewCreateLibArray, the
 * row and the MoboVideoView's indexFlag. That is how a window callback carrying an index finds its
 * row. The callbacks only relabel rows, and onDestroy removes every window.
 */
package com.talrolio.android.nil.tv.multiplewindow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrolio.android.nil.tv.BaseActivity;
import com.talrolio.android.nil.tv.R;

import java.util.ArrayList;

/**
 * Plays the videos of the extra "video_list" (ArrayList&lt;String&gt; of paths, from
 * MultipleWindowListActivity) together, each in its own floating WindowCreateLib window, so they
 * go on over other apps. The screen lists the open windows with their state. Closing a window
 * hides its row; when the last one closes the activity finishes, and finishing the activity
 * (Back) closes every window. A window's entrance button brings this screen back; the manifest
 * makes it singleTop so that no second, empty copy is started.
 */
public class MultipleWindowActivity extends BaseActivity implements WindowCreateLib.OnStateChangedListener {

	/** One per video, at the index of its view's indexFlag. */
	public ViewCreateLib[] viewCreateLibArray = new ViewCreateLib[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiple_window);
		ArrayList<String> paths = getIntent().getStringArrayListExtra("video_list");
		// There is nothing to show. Returning after finish keeps the rest of onCreate from running
		// on a null or empty list.
		if (paths == null || paths.isEmpty()) {
			finish();
			return;
		}
		LinearLayout container = (LinearLayout) findViewById(R.id.multiple_window_rows);
		LayoutInflater inflater = LayoutInflater.from(this);
		viewCreateLibArray = new ViewCreateLib[paths.size()];
		for (int i = 0; i < paths.size(); i++) {
			// Inflating with the container but without attaching gives the row the container's
			// layout params; addView then attaches it.
			View row = inflater.inflate(R.layout.multiple_window_item, container, false);
			container.addView(row);
			viewCreateLibArray[i] = new ViewCreateLib(row, paths.get(i));
		}
		// the windows come after every row exists: a window reports to the row of its index
		for (int i = 0; i < paths.size(); i++) {
			WindowCreateLib window = new WindowCreateLib(this);
			window.setOnStateChangedListener(this);
			// Keeping the window on its row lets onDestroy remove it later.
			viewCreateLibArray[i].window = window;
			window.addVideoView(new MoboVideoView(this, paths.get(i), i));
		}
	}

	/** How many windows are still open (shown or minimized). */
	public int showingVideoCount() {
		int count = 0;
		for (int i = 0; i < viewCreateLibArray.length; i++) {
			// Counts rows whose invisibleView has not been called.
			if (viewCreateLibArray[i] != null && viewCreateLibArray[i].showing)
				count++;
		}
		return count;
	}

	@Override
	public void invisibleVideoView(int index) {
		// The range check drops any index outside the array, which is empty when onCreate finished
		// early.
		if (index >= 0 && index < viewCreateLibArray.length)
			viewCreateLibArray[index].setMinimized(true);
	}

	@Override
	public void visibleVideoView(int index) {
		if (index >= 0 && index < viewCreateLibArray.length)
			viewCreateLibArray[index].setMinimized(false);
	}

	@Override
	protected void onDestroy() {
		// Windows live only as long as this activity; without this they would stay over other apps
		// with no screen to manage them.
		for (int i = 0; i < viewCreateLibArray.length; i++) {
			if (viewCreateLibArray[i] != null && viewCreateLibArray[i].window != null)
				viewCreateLibArray[i].window.removeView();
		}
		super.onDestroy();
	}

	/**
	 * The row of one video on this screen: its name and whether its window plays or is
	 * minimized.
	 */
	public class ViewCreateLib {
		View row;
		TextView stateView;
		WindowCreateLib window = null;
		boolean showing = true;

		ViewCreateLib(View row, String path) {
			this.row = row;
			((TextView) row.findViewById(R.id.multiple_window_name)).setText(path
					.substring(path.lastIndexOf("/") + 1));
			stateView = (TextView) row.findViewById(R.id.multiple_window_state);
			setMinimized(false);
		}

		void setMinimized(boolean minimized) {
			stateView.setText(minimized ? R.string.multiple_window_minimized
					: R.string.multiple_window_showing);
		}

		/** The window is closed: the row goes and the video no longer counts as showing. */
		public void invisibleView() {
			showing = false;
			// GONE also gives up the row's space in the layout.
			row.setVisibility(View.GONE);
		}
	}
}
