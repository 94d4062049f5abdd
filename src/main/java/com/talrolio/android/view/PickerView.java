/*
 * Draws a vertical wheel of strings centred on the text at selectedIndex and shifted by moveOffset
 * while a drag is under way. onTouchEvent and onKeyDown change those two fields, onDraw reads
 * them, and performSelect hands the selected text to the listener. setData and setSelected reset
 * the offset without reporting. Each row is a fifth of the view's height, so nothing is drawn or
 * dragged before the view has been laid out.
 */
package com.talrolio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.talrolio.android.nil.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of texts: the selected one in the middle, its neighbours above and below, smaller and
 * fainter. Dragging up or down, or the up and down keys while focused, turn the wheel; the choice
 * is reported when the finger lifts or the key moves it. setSelected does not report.
 */
public class PickerView extends View {
	/** Rows shown above and below the selected one. */
	static final int SIDE_ROWS = 2;

	public interface onSelectListener {
		public void onSelect(String text);
	}

	/**
	 * A private copy; setData replaces it, so later changes to the caller's list do not show on
	 * the wheel.
	 */
	List<String> data = new ArrayList<String>();
	int selectedIndex = 0;
	/** How far the wheel is dragged from the selected row, in pixels (down is positive). */
	float moveOffset = 0;
	float lastY = 0;
	onSelectListener mSelectListener = null;

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int colorNormal, colorSelected, colorFocused;
	Rect bounds = new Rect();

	public PickerView(Context context) {
		super(context);
		init();
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		paint.setTextAlign(Paint.Align.CENTER);
		colorNormal = getResources().getColor(R.color.picker_text_normal);
		colorSelected = getResources().getColor(R.color.picker_text_selected);
		colorFocused = getResources().getColor(R.color.picker_text_focused);
	}

	/**
	 * The texts of the wheel; the selection is kept where it still fits, else the last one.
	 */
	public void setData(List<String> list) {
		data = new ArrayList<String>();
		if (list != null) {
			data.addAll(list);
		}
		// With selection 7 and a new list of 3 texts, the selection becomes 2. An empty list
		// leaves it at 0, which onDraw, onTouchEvent and performSelect all check against the data
		// size.
		if (selectedIndex >= data.size()) {
			selectedIndex = Math.max(data.size() - 1, 0);
		}
		moveOffset = 0;
		invalidate();
	}

	/**
	 * Selects the text at index without reporting it; an index outside the data is ignored.
	 */
	public void setSelected(int index) {
		if (index >= 0 && index < data.size()) {
			selectedIndex = index;
			moveOffset = 0;
			invalidate();
		}
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	void performSelect() {
		// The size check matters for empty data, where selectedIndex is 0 but there is no text to
		// report.
		if (mSelectListener != null && selectedIndex < data.size()) {
			mSelectListener.onSelect(data.get(selectedIndex));
		}
	}

	/**
	 * With SIDE_ROWS at 2, five rows share the height, so a view 500 px high has rows of 100 px.
	 */
	float rowHeight() {
		return (float) getHeight() / (2 * SIDE_ROWS + 1);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float row = rowHeight();
		if (row <= 0 || data.size() == 0) {
			return;
		}
		float maxSize = row * 0.8f;
		float centerY = getHeight() / 2f;
		float x = getWidth() / 2f;
		// One extra row each side, so a row sliding in during a drag is drawn.
		for (int i = -SIDE_ROWS - 1; i <= SIDE_ROWS + 1; i++) {
			int index = selectedIndex + i;
			if (index < 0 || index >= data.size()) {
				continue;
			}
			float y = centerY + i * row + moveOffset;
			// 1 in the middle, falling to 0 two and a half rows away.
			float near = 1 - Math.min(Math.abs(y - centerY) / (row * (SIDE_ROWS + 0.5f)), 1);
			paint.setTextSize(maxSize * (0.5f + 0.5f * near));
			// i == 0 is always the selected index, even mid-drag when it sits off centre, so it
			// keeps the selected or focused colour.
			if (i == 0) {
				paint.setColor(hasFocus() ? colorFocused : colorSelected);
				paint.setAlpha(255);
			} else {
				paint.setColor(colorNormal);
				paint.setAlpha((int) (255 * (0.3f + 0.7f * near)));
			}
			String text = data.get(index);
			paint.getTextBounds(text, 0, text.length(), bounds);
			// drawText places the baseline at the given y, so adding half the text's bounds height
			// centres the glyphs roughly on y.
			canvas.drawText(text, x, y + bounds.height() / 2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float row = rowHeight();
		if (row <= 0 || data.size() == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			moveOffset += event.getY() - lastY;
			lastY = event.getY();
			// Past half a row the next text becomes the selected one.
			while (moveOffset > row / 2 && selectedIndex > 0) {
				selectedIndex--;
				moveOffset -= row;
			}
			while (moveOffset < -row / 2 && selectedIndex < data.size() - 1) {
				selectedIndex++;
				moveOffset += row;
			}
			// The ends of the wheel stop it.
			if (selectedIndex == 0 && moveOffset > 0) {
				moveOffset = 0;
			}
			if (selectedIndex == data.size() - 1 && moveOffset < 0) {
				moveOffset = 0;
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The offset snaps back, so the wheel settles on whichever row last crossed the
			// half-row mark. The text is reported on every lift or cancel, even when it has not
			// changed.
			moveOffset = 0;
			invalidate();
			performSelect();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At either end the key is passed to super, so focus can move on to another view.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selectedIndex > 0) {
			selectedIndex--;
			invalidate();
			performSelect();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selectedIndex < data.size() - 1) {
			selectedIndex++;
			invalidate();
			performSelect();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
