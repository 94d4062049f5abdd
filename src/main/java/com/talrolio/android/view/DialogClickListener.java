package com.talrolio.android.view;

/**
 * Dialog button callbacks; onOk is overloaded for a single time or a start and end time, in seconds.
 */
public interface DialogClickListener {
	public void onOk(int seekTime);
	public void onOk(int startTime,int endTime);
	public void onCancel();
}
