/*
 * Hosts inner activities through LocalActivityManager, swapping each one's window into
 * contentLayout under a fixed id and highlighting the matching tab. A worker thread loads the hot
 * kinds, the movies of each kind and the carousel list through DataSource; the results are stored
 * on the UI thread in public fields that the inner activities read. Until the data arrives, the
 * Recommend tab shows a loading text, or a failure text that a further tap on the tab retries. The
 * tag of recommendImageView holds an open movie, so the tab returns to its details. Back, from the
 * key or backButtonListener, closes the details or else finishes the frame.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.tv.R;
import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.utils.DataSource;

import java.util.ArrayList;

/**
 * The online screens' frame: it loads the online service's hot kinds, the movies of each kind
 * and the carousel's movies, then shows its inner activities (the recommend screen, a movie's
 * details, the downloads) one at a time above a tab bar (Recommend, Downloads). The inner
 * activities read the loaded lists from its public fields. The Recommend tab remembers an open
 * movie's details (recommendImageView's tag holds that movie); Back closes the details, or else
 * the frame.
 */
public class MoboFrame extends ActivityGroup {

	/**
	 * The ids under which LocalActivityManager keeps the inner activities. showWindow compares
	 * against them to pick the tab, and goBack to tell whether details are open.
	 */
	private static final String RECOMMEND_ID = "recommendActivity";
	private static final String DETAILS_ID = "movieDetailsActivity";
	private static final String DOWNLOAD_ID = "downloadActivity";

	/**
	 * Both are created in onCreate, so they are null before it. They wrap goBack and
	 * showSearchDialog as touch buttons for views elsewhere.
	 */
	public View.OnTouchListener backButtonListener;
	public View.OnTouchListener searchButtonListener;

	/** The hot kinds; sortMediaListTotal.get(i) holds the movies of hotKindList.get(i). */
	public ArrayList<MediaKindInfo> hotKindList;
	/**
	 * Only kinds with at least one movie are kept, so index i of this list matches index i of
	 * hotKindList.
	 */
	public ArrayList<ArrayList<MovieInfo>> sortMediaListTotal;
	/** The carousel's movies. */
	public ArrayList<MovieInfo> scrollMovieList;
	/** The movie MovieDetailsActivity shows. */
	public MovieInfo currentMovieInfoForMovieDetailsActivity;
	/** The Recommend tab. */
	public View recommendImageView;

	private View downloadTabView;
	private FrameLayout contentLayout;
	private TextView loadingTextView;
	/** The inner activity shown, or null while the Recommend tab shows the loading text. */
	private String currentId;
	/**
	 * Set while the load thread runs, so a tap on the Recommend tab does not start a second load.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_activity_frame);
		contentLayout = (FrameLayout) findViewById(R.id.mbo_frame_content);
		loadingTextView = (TextView) findViewById(R.id.mbo_frame_loading);
		recommendImageView = findViewById(R.id.mbo_frame_recommend);
		downloadTabView = findViewById(R.id.mbo_frame_download);
		backButtonListener = new ButtonTouchListener() {
			void onClicked() {
				goBack();
			}
		};
		searchButtonListener = new ButtonTouchListener() {
			void onClicked() {
				showSearchDialog();
			}
		};
		recommendImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRecommendTab();
			}
		});
		downloadTabView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInnerActivity(DownloadActivity.class, DOWNLOAD_ID);
			}
		});
		// Highlights Recommend before any inner activity exists, matching the loading text that is
		// shown while currentId is null.
		selectTab(recommendImageView);
		loadData();
	}

	/**
	 * Shows the activity of intent as the inner activity id, started anew (an activity already
	 * under that id is ended first).
	 */
	public void startInnerActivity(Intent intent, String id) {
		// CLEAR_TOP makes the manager end the activity under id and start a new one, so details
		// for a different movie are built afresh instead of reused.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		showWindow(getLocalActivityManager().startActivity(id, intent), id);
	}

	/** Shows the inner activity id, the one already there if it runs cls. */
	private void showInnerActivity(Class<?> cls, String id) {
		// Without that flag the manager reuses an activity already running under id, keeping its
		// state, for example the recommend screen's.
		showWindow(getLocalActivityManager().startActivity(id, new Intent(this, cls)), id);
	}

	private void showWindow(Window window, String id) {
		currentId = id;
		loadingTextView.setVisibility(View.GONE);
		// A decor view can only be added while it has no parent, so it is detached from wherever
		// it was before being added here.
		contentLayout.removeAllViews();
		View decor = window.getDecorView();
		if (decor.getParent() != null)
			((ViewGroup) decor.getParent()).removeView(decor);
		contentLayout.addView(decor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		decor.requestFocus();
		// Details and the recommend screen both light the Recommend tab; only the downloads id
		// lights Downloads.
		selectTab(DOWNLOAD_ID.equals(id) ? downloadTabView : recommendImageView);
	}

	private void selectTab(View tab) {
		((TextView) recommendImageView).setTextColor(getResources().getColor(
				tab == recommendImageView ? R.color.mbo_tab_text_selected : R.color.mbo_tab_text_normal));
		((TextView) downloadTabView).setTextColor(getResources().getColor(
				tab == downloadTabView ? R.color.mbo_tab_text_selected : R.color.mbo_tab_text_normal));
	}

	/**
	 * The Recommend tab: the open movie's details if there is one, else the recommend screen; the
	 * loading text while the lists are not loaded (loading them again if the last try failed).
	 */
	private void showRecommendTab() {
		// A null list means the data is not loaded yet or the last load failed.
		if (hotKindList == null) {
			currentId = null;
			contentLayout.removeAllViews();
			loadingTextView.setVisibility(View.VISIBLE);
			selectTab(recommendImageView);
			if (!loading)
				loadData();
			return;
		}
		// The tag is set by openMovieDetails and cleared by goBack, so the tab reopens the details
		// until Back closes them.
		if (recommendImageView.getTag() instanceof MovieInfo) {
			currentMovieInfoForMovieDetailsActivity = (MovieInfo) recommendImageView.getTag();
			showInnerActivity(MovieDetailsActivity.class, DETAILS_ID);
		} else {
			showInnerActivity(RecommendActivity.class, RECOMMEND_ID);
		}
	}

	private void loadData() {
		loading = true;
		loadingTextView.setText(R.string.mbo_loading);
		new Thread() {
			@Override
			public void run() {
				DataSource dataSource = new DataSource();
				// Runs off the UI thread. A null kind list is taken as a failed load; any kind
				// whose movie list is null or empty is simply skipped.
				final ArrayList<MediaKindInfo> kinds = dataSource.getHotKindList();
				final ArrayList<MediaKindInfo> loadedKinds = new ArrayList<MediaKindInfo>();
				final ArrayList<ArrayList<MovieInfo>> movieLists = new ArrayList<ArrayList<MovieInfo>>();
				ArrayList<MovieInfo> posters = null;
				if (kinds != null) {
					// A kind whose movies could not be had is left out, so the two lists stay aligned.
					for (MediaKindInfo kind : kinds) {
						ArrayList<MovieInfo> movies = dataSource.getMovieList(kind);
						if (movies != null && movies.size() > 0) {
							loadedKinds.add(kind);
							movieLists.add(movies);
						}
					}
					posters = dataSource.getScrollMovieList();
				}
				final ArrayList<MovieInfo> scrollMovies = posters;
				// Results are handed to the UI thread, so the public fields are written only
				// there.
				runOnUiThread(new Runnable() {
					public void run() {
						// A null kind list is passed as null, so onDataLoaded shows the failure
						// text. An empty but non-null list counts as loaded.
						onDataLoaded(kinds == null ? null : loadedKinds, movieLists, scrollMovies);
					}
				});
			}
		}.start();
	}

	private void onDataLoaded(ArrayList<MediaKindInfo> kinds, ArrayList<ArrayList<MovieInfo>> movieLists,
			ArrayList<MovieInfo> posters) {
		loading = false;
		// The frame may have been closed while the thread ran; the results are then dropped.
		if (isFinishing())
			return;
		if (kinds == null) {
			loadingTextView.setText(R.string.mbo_load_failed);
			return;
		}
		hotKindList = kinds;
		sortMediaListTotal = movieLists;
		// A missing carousel list becomes an empty one, so readers and search need not check for
		// null.
		scrollMovieList = posters != null ? posters : new ArrayList<MovieInfo>();
		// Only if the user is still waiting on the Recommend tab.
		if (currentId == null)
			showInnerActivity(RecommendActivity.class, RECOMMEND_ID);
	}

	/** Closes the open movie's details, back to the recommend screen; anywhere else ends the frame. */
	private void goBack() {
		if (DETAILS_ID.equals(currentId)) {
			// The tag is cleared first, so a later tap on the Recommend tab shows the recommend
			// screen rather than these details.
			recommendImageView.setTag(null);
			showInnerActivity(RecommendActivity.class, RECOMMEND_ID);
			// The details are destroyed only after their window has been replaced in
			// contentLayout.
			getLocalActivityManager().destroyActivity(DETAILS_ID, true);
		} else {
			// From the recommend screen, the downloads or the loading text, Back ends the whole
			// frame.
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * The frame handles Back for all its inner activities, so it does the same in each: it goes
	 * back when the key is released.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Down and repeat events are consumed without action, and a cancelled release does
			// nothing. Returning true keeps every Back event away from the inner activities.
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
				goBack();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/** Asks for a name and lists the loaded movies whose names hold it; choosing one opens it. */
	private void showSearchDialog() {
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setHint(R.string.mbo_search_hint);
		new AlertDialog.Builder(this).setTitle(R.string.mbo_search).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						search(input.getText().toString().trim());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void search(String word) {
		// An empty or blank query, which arrives trimmed, is ignored.
		if (word.length() == 0)
			return;
		ArrayList<ArrayList<MovieInfo>> lists = new ArrayList<ArrayList<MovieInfo>>();
		// The carousel is searched first and then each kind in order, so matches are listed in
		// that order.
		if (scrollMovieList != null)
			lists.add(scrollMovieList);
		if (sortMediaListTotal != null)
			lists.addAll(sortMediaListTotal);
		// Both sides are lower-cased in the default locale, so matching ignores case.
		String key = word.toLowerCase();
		final ArrayList<MovieInfo> found = new ArrayList<MovieInfo>();
		ArrayList<String> names = new ArrayList<String>();
		for (ArrayList<MovieInfo> list : lists) {
			for (MovieInfo movie : list) {
				// A movie shown in several lists is listed once.
				if (movie.chs_name != null && movie.chs_name.toLowerCase().contains(key)
						&& !names.contains(movie.chs_name)) {
					// Deduplicating by name means two different movies with the same name show
					// only the first one found.
					names.add(movie.chs_name);
					found.add(movie);
				}
			}
		}
		if (found.size() == 0) {
			Toast.makeText(this, getString(R.string.mbo_search_no_match, word), Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.mbo_search)
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes found, which lines up with names because both lists are
						// filled together.
						openMovieDetails(found.get(which));
					}
				}).show();
	}

	private void openMovieDetails(MovieInfo movie) {
		currentMovieInfoForMovieDetailsActivity = movie;
		startInnerActivity(new Intent(this, MovieDetailsActivity.class), DETAILS_ID);
		// Set after starting, so the Recommend tab later returns to this movie's details.
		recommendImageView.setTag(movie);
	}

	/** A touch button: pressed while the finger is down, acting when it lifts on the button. */
	private abstract class ButtonTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setPressed(true);
				break;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				// Coordinates are relative to the view, so lifting the finger outside it only
				// clears the pressed state.
				if (event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0
						&& event.getY() < v.getHeight())
					onClicked();
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setPressed(false);
				break;
			}
			// Returning true for every event, including the down, keeps the rest of the gesture
			// coming to this listener.
			return true;
		}

		abstract void onClicked();
	}
}
