/*
 * Draws one caption chosen from a list of strings. setList and changeIndex only store their value
 * and invalidate, so all the work is in onDraw. That method sizes the text and margins from the
 * bar's height, cuts the string to the space left, and centres it vertically.
 */
package com.talrolio.mobo.android.nil.online.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The caption bar over the poster carousel: it shows the caption of the poster at index, one
 * line, cut with "..." when too long. An index with no caption (a blank poster) shows nothing.
 */
public class PostTextBar extends View {

	/** The poster the bar shows the caption of. */
	public int index = 0;

	/**
	 * setList may store null; onDraw then draws nothing.
	 */
	private List<String> list = new ArrayList<String>();
	private TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	public PostTextBar(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
	}

	public PostTextBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
	}

	public void setList(List<String> list) {
		this.list = list;
		invalidate();
	}

	public void changeIndex(int index) {
		this.index = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A negative index or one past the end draws nothing; this is how a blank poster is shown.
		if (list == null || index < 0 || index >= list.size())
			return;
		int height = getHeight();
		// Both margin and text size follow the height. A 60-pixel bar has a 30-pixel margin on
		// each side and 24-pixel text, so a 400-pixel bar leaves 340 pixels for the text.
		float margin = height / 2f;
		paint.setTextSize(height * 0.4f);
		// A string too long for that width ends in an ellipsis.
		CharSequence text = TextUtils.ellipsize(list.get(index), paint, getWidth() - 2 * margin,
				TextUtils.TruncateAt.END);
		// The text's baseline puts the line in the middle of the bar.
		float y = (height - paint.ascent() - paint.descent()) / 2f;
		canvas.drawText(text, 0, text.length(), margin, y, paint);
	}
}
