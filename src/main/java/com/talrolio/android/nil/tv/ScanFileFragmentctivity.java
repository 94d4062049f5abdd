/*
 * Hosts ScanFileDisplayFragment and keeps a copy of the folder map for it. On Back it saves the
 * map and sets RESULT_OK only when the contents differ from that copy.
 */
package com.talrolio.android.nil.tv;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talrolio.android.nil.tv.fragment.ScanFileDisplayFragment;
import com.talrolio.android.nil.tv.library.MediaLibrary;

/**
 * Shows the scanned folders (MediaLibrary.mediaPath) for deleting, hiding and restoring. On the
 * way out a changed folder list is saved and reported with RESULT_OK.
 */
public class ScanFileFragmentctivity extends FragmentActivity {

	ScanFileDisplayFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the fragment already exists under "scan_file", so it is reused rather
		// than added twice.
		fragment = (ScanFileDisplayFragment) getSupportFragmentManager().findFragmentByTag("scan_file");
		if (fragment == null) {
			fragment = ScanFileDisplayFragment.getInstance();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment, "scan_file").commit();
		}
		// What Restore goes back to.
		if (MediaLibrary.mediaPath != null) {
			fragment.originalList.putAll(MediaLibrary.mediaPath);
		}
	}

	@Override
	public void onBackPressed() {
		// equals compares the maps' contents, so editing a folder and then restoring it counts as
		// no change.
		if (MediaLibrary.mediaPath != null && !MediaLibrary.mediaPath.equals(fragment.originalList)) {
			MediaLibrary.seliFilelist(this);
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}
}
