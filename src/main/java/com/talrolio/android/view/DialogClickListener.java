package com.talrolio.android.view;

/**
 * Dialog button callbacks; onOk is overloaded for a single value or a pair of ids.
 */
public interface DialogClickListener {
	public void onOk(int keepDecode);
	public void onOk(int leftId,int rightId);
	public void onCancel();
}
