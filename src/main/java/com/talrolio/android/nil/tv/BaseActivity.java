package com.talrolio.android.nil.tv;

import android.app.Activity;

/**
 * The base of the app's screens. The players and dialogs extend it and use only Activity's API
 * through it.
 */
public class BaseActivity extends Activity {
}
