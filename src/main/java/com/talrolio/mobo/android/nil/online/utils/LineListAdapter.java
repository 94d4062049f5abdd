/*
 * Adapts a list of kinds, each paired with its movies at the same index, to a vertical ListView.
 * getView inflates or reuses a line and sets the kind's name. It then rebuilds the line's row of
 * movie items, sizes each one from the screen width, starts each poster download and wires each
 * item's click to the RecommendActivity. Kinds decide the line count; a missing movie list only
 * leaves a line empty.
 */
package com.talrolio.mobo.android.nil.online.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.R;
import com.talrolio.mobo.android.nil.online.Activity.RecommendActivity;
import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;

import java.util.ArrayList;

/**
 * The recommend screen's list: one line per kind, its name over a sideways row of its movies
 * (poster and name, four to a screen width). Choosing a movie opens its details through the
 * RecommendActivity. kindList.get(i) and movieLists.get(i) belong together.
 */
public class LineListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private int itemWidth;
	private ArrayList<MediaKindInfo> kindList;
	private ArrayList<ArrayList<MovieInfo>> movieLists;
	private ImageSource imageSource;

	public LineListAdapter(Context context, int screenWidth, ArrayList<MediaKindInfo> kindList,
			ArrayList<ArrayList<MovieInfo>> movieLists) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// For example, a 1280-pixel screen gives 320-pixel items.
		itemWidth = screenWidth / 4;
		this.kindList = kindList;
		this.movieLists = movieLists;
		imageSource = new ImageSource(context);
	}

	public int getCount() {
		// A null kind list gives an empty list rather than a crash.
		return kindList == null ? 0 : kindList.size();
	}

	public Object getItem(int position) {
		return kindList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (parent instanceof ListView) {
			// The movies in the lines take the focus, so a remote's keys can reach them.
			((ListView) parent).setItemsCanFocus(true);
		}
		View view = convertView;
		if (view == null)
			view = inflater.inflate(R.layout.mbo_line_list_item, parent, false);
		TextView kindName = (TextView) view.findViewById(R.id.line_kind_name);
		LinearLayout movies = (LinearLayout) view.findViewById(R.id.line_movies);
		kindName.setText(kindList.get(position).name);
		// A reused line still holds the old kind's movies, so they are cleared before the new ones
		// are added.
		movies.removeAllViews();
		// A line with no matching or null movie list shows its kind name and nothing else.
		if (movieLists == null || position >= movieLists.size() || movieLists.get(position) == null)
			return view;
		// The movie is final so that the click listener below can capture it.
		for (final MovieInfo movie : movieLists.get(position)) {
			View item = inflater.inflate(R.layout.mbo_line_list_movie, movies, false);
			ImageView poster = (ImageView) item.findViewById(R.id.line_movie_poster);
			TextView name = (TextView) item.findViewById(R.id.line_movie_name);
			item.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			// For example, a 320-pixel item with 10 pixels of padding on each side gives a
			// 300-pixel poster that is 300*9/16 = 168 pixels high, with the integer division
			// dropping .75.
			int posterWidth = itemWidth - item.getPaddingLeft() - item.getPaddingRight();
			poster.setLayoutParams(new LinearLayout.LayoutParams(posterWidth, posterWidth * 9 / 16));
			name.setText(movie.chs_name);
			// Downloads run in the background. A new request for the same poster view replaces one
			// still loading for the movie it showed before.
			imageSource.injectBitmap(poster, "setImageBitmap", movie.poster_url);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clicks do nothing when the adapter was built with any other kind of context.
					if (context instanceof RecommendActivity)
						((RecommendActivity) context).startMovieDetailsActivity(movie);
				}
			});
			movies.addView(item);
		}
		return view;
	}
}
