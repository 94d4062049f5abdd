/*
 * Shows the missing-plug-in notice until its OK button closes it.
 */
package com.talrolio.android.nil.tv.entrance;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talrolio.android.nil.tv.BaseActivity;
import com.talrolio.android.nil.tv.R;

/**
 * Tells that the decoder plug-in for this device is missing; the splash tries the load again
 * when it closes.
 */
public class PluginNotifyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_notify);
		Button ok = (Button) findViewById(R.id.plugin_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() returns control to whichever screen started this one.
				finish();
			}
		});
	}
}
