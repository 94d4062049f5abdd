package com.talrolio.android.recommend.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Opens the system's share chooser for a picture and a text. The chooser is started for a result
 * with result_code_share_to, so the activity can tell in onActivityResult that it comes back from
 * sharing.
 */
public class MoboShareTo {
	public static int result_code_share_to = 9601;

	Activity mActivity = null;

	public MoboShareTo(Activity act) {
		mActivity = act;
	}

	/**
	 * filePath is the picture to attach; when it names no file, only the text is shared. title is
	 * the subject and the chooser's title.
	 */
	public void sharedTo(String filePath, String title, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		File file = filePath != null ? new File(filePath) : null;
		// isFile is false for null, missing or directory paths, and all of them fall back to
		// sharing text only.
		if (file != null && file.isFile()) {
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			shareIntent.setType("text/plain");
		}
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The subject and text go out in both cases.
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		// The title also heads the chooser.
		mActivity.startActivityForResult(Intent.createChooser(shareIntent, title), result_code_share_to);
	}
}
