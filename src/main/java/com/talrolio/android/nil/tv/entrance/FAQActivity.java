/*
 * Shows a static FAQ page from its layout.
 */
package com.talrolio.android.nil.tv.entrance;

import android.os.Bundle;

import com.talrolio.android.nil.tv.BaseActivity;
import com.talrolio.android.nil.tv.R;

/**
 * Answers to the questions users ask most.
 */
public class FAQActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All the content comes from the faq layout; there is no logic here.
		setContentView(R.layout.faq);
	}
}
