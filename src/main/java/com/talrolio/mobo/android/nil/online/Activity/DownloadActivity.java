/*
 * Activity that only shows the download layout, with no behaviour of its own.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.talrolio.android.nil.tv.R;

public class DownloadActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_activity_download);
	}
}
