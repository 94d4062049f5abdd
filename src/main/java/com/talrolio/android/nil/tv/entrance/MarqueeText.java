/*
 * Sets a TextView up for an endless one-line marquee in each constructor, and always reports focus
 * so the scroll keeps running.
 */
package com.talrolio.android.nil.tv.entrance;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls sideways when it is too long to fit, without needing
 * focus.
 */
public class MarqueeText extends TextView {

	public MarqueeText(Context context) {
		super(context);
		init();
	}

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MarqueeText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * TextView runs its marquee only while focused or selected; reporting focus keeps it running
	 * on a view that never takes focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
