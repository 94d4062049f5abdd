/*
 * Builds the About content in code. It inflates about_view into itself as a vertical layout, then
 * fills the version line from the about_version string and the date line from Version.buildDate.
 */
package com.talrolio.android.nil.tv;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The About dialog's content: the app's name, version and build date.
 */
public class AboutView extends LinearLayout {

	public AboutView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.about_view, this);
		((TextView) findViewById(R.id.about_version)).setText(context.getString(R.string.about_version,
				Version.getVersionName()));
		((TextView) findViewById(R.id.about_date)).setText(Version.buildDate);
	}
}
