/*
 * Builds the details screen once in onCreate from the MovieInfo that the hosting frame already
 * holds. Each text field goes through setDetail, which picks between a format string, the raw text
 * or hiding the view. The poster is fetched in the background by ImageSource and set later on the
 * UI thread, so the screen shows before the picture arrives.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.R;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.utils.ImageSource;

/**
 * A movie's details inside a MoboFrame: the frame's currentMovieInfoForMovieDetailsActivity,
 * with its poster, name, year, director, actors and summary. A detail the service left out is
 * not shown. The back button is the frame's.
 */
public class MovieDetailsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_activity_movie_details);
		// The activity must run as a child of a MoboFrame. The frame's movie field must be set
		// before this runs, since every line below reads it.
		MoboFrame frame = (MoboFrame) getParent();
		MovieInfo movie = frame.currentMovieInfoForMovieDetailsActivity;

		// Touches on the back image go to the frame's shared listener, so the frame decides what
		// going back means.
		findViewById(R.id.details_backButtonImageView).setOnTouchListener(frame.backButtonListener);
		((TextView) findViewById(R.id.details_title)).setText(movie.chs_name);
		((TextView) findViewById(R.id.details_name)).setText(movie.chs_name);
		// For example, a year of "2012" goes into the year format string's single argument; a null
		// or empty year hides the row instead.
		setDetail((TextView) findViewById(R.id.details_year), R.string.mbo_details_year, movie.year);
		setDetail((TextView) findViewById(R.id.details_director), R.string.mbo_details_director, movie.director);
		setDetail((TextView) findViewById(R.id.details_actors), R.string.mbo_details_actors, movie.actors);
		// A format id of 0 tells setDetail to show the summary text as it is, with no format
		// string around it.
		setDetail((TextView) findViewById(R.id.details_summary), 0, movie.summary);
		// The setter is found by name on the ImageView, so "setImageBitmap" must stay a public
		// one-Bitmap method of the poster view's class.
		new ImageSource(this).injectBitmap((ImageView) findViewById(R.id.details_poster), "setImageBitmap",
				movie.poster_url);
	}

	/** Shows value in view (through the format string formatId, if not 0), or hides view when there is none. */
	private void setDetail(TextView view, int formatId, String value) {
		// Null and "" are both treated as missing, and View.GONE also takes the row out of the
		// layout's spacing.
		if (value == null || value.length() == 0) {
			view.setVisibility(View.GONE);
			return;
		}
		// getString(formatId, value) fills the resource's format argument with the value.
		view.setText(formatId == 0 ? value : getString(formatId, value));
	}
}
