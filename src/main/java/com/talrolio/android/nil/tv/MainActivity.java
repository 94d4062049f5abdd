package com.talrolio.android.nil.tv;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.library.NativeLibrary;

/**
 * The main screen: the hub the splash and the boot receiver open.
 */
public class MainActivity extends BaseActivity {

	/** What the native loader reports, line by line. */
	public static String content = "";
	/** The FFmpeg build's CPU name, e.g. "armv7_neon" or "x86". */
	public static String libName = "";

	public static int requestCode_help = 101;
	public static int requestCode_getLib = 102;

	GridView gridView;
	TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The boot receiver opens this screen without the splash, so the start-up work is done here too.
		Global.initSize(this);
		NativeLibrary.loadNativeLibrary();

		gridView = (GridView) findViewById(R.id.main_grid);
		emptyView = (TextView) findViewById(R.id.main_empty);
		gridView.setEmptyView(emptyView);
	}
}
