/*
 * Gives the play-list folder under the app's private files directory.
 */
package com.talrolio.android.nil.tv;

import android.content.Context;

import java.io.File;

/**
 * The play-list screen; the players mark a start from it. Its folder holds the play-list stores
 * (indexList.dat) and the scan type lists.
 */
public class PlayListActivity extends BaseActivity {

	/**
	 * &lt;filesDir&gt;/playlist. The folder is not created here.
	 */
	public static String getRootPath(Context con) {
		// getFilesDir() plus "/playlist"; callers create it if they need it.
		return con.getFilesDir().getPath() + File.separator + "playlist";
	}
}
