/*
 * Callback that LogFileLib calls on its worker thread once extraction has finished.
 */
package com.talrolio.android.nil.tv.lib;

public interface LogUnzipFinishedListener {
	public void onFinished();
}
