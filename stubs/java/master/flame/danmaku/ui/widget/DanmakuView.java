// Stand-in for DanmakuFlameMaster's DanmakuView (DanmakuFlameMaster is not served anywhere): a
// transparent view that draws the danmakus due at its timer's time, each scrolling from the right
// edge to the left in DURATION ms, on the first free line from the top. The timer runs with the
// clock while started and not paused; the owner's Callback.updateTimer may set it each frame.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View implements IDanmakuView {
	/** How long a danmaku takes to cross the view, in ms. */
	public static final long DURATION = 3800;

	private DrawHandler.Callback callback;
	private final DanmakuTimer timer = new DanmakuTimer();
	private Danmakus danmakus = new Danmakus();
	private boolean prepared, started, paused, shown = true;
	private boolean showFps, drawingCache;
	private long lastFrameTime;
	private long fpsFrom;
	private int fpsFrames;
	private float fps;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The line each danmaku on screen was given. */
	private IdentityHashMap<BaseDanmaku, Integer> lines = new IdentityHashMap<BaseDanmaku, Integer>();
	private IdentityHashMap<BaseDanmaku, Bitmap> cache = new IdentityHashMap<BaseDanmaku, Bitmap>();

	public DanmakuView(Context context) {
		super(context);
	}

	public DanmakuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DanmakuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setCallback(DrawHandler.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void prepare(BaseDanmakuParser parser) {
		danmakus = parser.getDanmakus();
		prepared = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (prepared && callback != null)
					callback.prepared();
			}
		});
	}

	@Override
	public boolean isPrepared() {
		return prepared;
	}

	@Override
	public void showFPS(boolean show) {
		showFps = show;
	}

	@Override
	public void enableDanmakuDrawingCache(boolean enable) {
		drawingCache = enable;
	}

	@Override
	public void start() {
		started = true;
		paused = false;
		lastFrameTime = SystemClock.uptimeMillis();
		postInvalidate();
	}

	@Override
	public void pause() {
		paused = true;
	}

	@Override
	public void resume() {
		paused = false;
		lastFrameTime = SystemClock.uptimeMillis();
		postInvalidate();
	}

	@Override
	public boolean isPaused() {
		return paused;
	}

	@Override
	public void show() {
		shown = true;
		setVisibility(View.VISIBLE);
		postInvalidate();
	}

	@Override
	public void hide() {
		shown = false;
		setVisibility(View.INVISIBLE);
	}

	@Override
	public void seekTo(Long ms) {
		timer.update(ms);
		lines.clear();
		postInvalidate();
	}

	@Override
	public void addDanmaku(BaseDanmaku item) {
		danmakus.addItem(item);
		postInvalidate();
	}

	@Override
	public void release() {
		prepared = false;
		started = false;
		danmakus.clear();
		lines.clear();
		for (Bitmap bitmap : cache.values()) {
			bitmap.recycle();
		}
		cache.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!started || !shown)
			return;
		long now = SystemClock.uptimeMillis();
		if (!paused) {
			timer.update(timer.currMillisecond + now - lastFrameTime);
			if (callback != null)
				callback.updateTimer(timer);
		}
		lastFrameTime = now;
		long time = timer.currMillisecond;
		DanmakuGlobalConfig config = DanmakuGlobalConfig.DEFAULT;

		IdentityHashMap<BaseDanmaku, Integer> nextLines = new IdentityHashMap<BaseDanmaku, Integer>();
		IdentityHashMap<BaseDanmaku, Bitmap> nextCache = new IdentityHashMap<BaseDanmaku, Bitmap>();
		HashMap<Integer, Float> lineEnds = new HashMap<Integer, Float>();
		HashSet<String> texts = new HashSet<String>();
		List<BaseDanmaku> due = danmakus.sub(time - DURATION, time);
		// Danmakus already on a line keep it; each new one then takes the first line whose danmakus end
		// left of where it starts.
		ArrayList<BaseDanmaku> placing = new ArrayList<BaseDanmaku>();
		for (BaseDanmaku item : due) {
			if (lines.containsKey(item)) {
				nextLines.put(item, lines.get(item));
				float end = xOf(item, time) + widthOf(item);
				Float lineEnd = lineEnds.get(lines.get(item));
				lineEnds.put(lines.get(item), lineEnd == null ? end : Math.max(lineEnd, end));
				texts.add(item.text);
			} else {
				placing.add(item);
			}
		}
		for (BaseDanmaku item : placing) {
			if (config.duplicateMergingEnabled && texts.contains(item.text))
				continue;
			int lineCount = Math.max(1, (int) (getHeight() / lineHeightOf(item)));
			float x = xOf(item, time);
			for (int line = 0; line < lineCount; line++) {
				Float lineEnd = lineEnds.get(line);
				if (lineEnd == null || lineEnd + item.margin <= x) {
					nextLines.put(item, line);
					break;
				}
			}
			if (!nextLines.containsKey(item) && item.priority > 0)
				nextLines.put(item, 0);
			if (nextLines.containsKey(item)) {
				int line = nextLines.get(item);
				float end = x + widthOf(item);
				Float lineEnd = lineEnds.get(line);
				lineEnds.put(line, lineEnd == null ? end : Math.max(lineEnd, end));
				texts.add(item.text);
			}
		}

		for (BaseDanmaku item : due) {
			Integer line = nextLines.get(item);
			if (line == null)
				continue;
			float x = xOf(item, time);
			float y = line * lineHeightOf(item) + item.margin;
			// Each bitmap is made here during the draw pass, kept while its danmaku stays on
			// screen and recycled once it leaves, while DanmakuFlameMaster builds its drawing
			// cache ahead of time in its cache-managing draw task.
			if (drawingCache) {
				Bitmap bitmap = cache.remove(item);
				if (bitmap == null) {
					bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(widthOf(item))),
							Math.max(1, (int) Math.ceil(heightOf(item))), Bitmap.Config.ARGB_8888);
					drawItem(new Canvas(bitmap), item, 0, 0);
				}
				nextCache.put(item, bitmap);
				canvas.drawBitmap(bitmap, x, y, null);
			} else {
				drawItem(canvas, item, x, y);
			}
		}
		for (Bitmap bitmap : cache.values()) {
			bitmap.recycle();
		}
		cache = nextCache;
		lines = nextLines;

		if (showFps) {
			fpsFrames++;
			if (now - fpsFrom >= 1000) {
				fps = fpsFrames * 1000f / (now - fpsFrom);
				fpsFrom = now;
				fpsFrames = 0;
			}
			paint.reset();
			paint.setColor(Color.RED);
			paint.setTextSize(30);
			canvas.drawText(String.format("fps %.1f", fps), 10, getHeight() - 10, paint);
		}
		// Each draw asks for the next one while not paused, so the view runs its own frame loop
		// and pause() takes effect after the current frame, whereas DanmakuFlameMaster's
		// DrawHandler drives the frames through its own messages.
		if (!paused)
			postInvalidateOnAnimation();
	}

	/**
	 * The left edge at `time`: the view's right edge when the danmaku is due, and DURATION later
	 * its right end leaves the view's left edge.
	 */
	private float xOf(BaseDanmaku item, long time) {
		return getWidth() - (getWidth() + widthOf(item)) * (time - item.time) / (float) DURATION;
	}

	private float widthOf(BaseDanmaku item) {
		paint.setTextSize(item.textSize);
		return paint.measureText(item.text) + 2 * item.padding;
	}

	private float heightOf(BaseDanmaku item) {
		paint.setTextSize(item.textSize);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		return metrics.descent - metrics.ascent + 2 * item.padding;
	}

	private float lineHeightOf(BaseDanmaku item) {
		return heightOf(item) + item.margin;
	}

	/** Background, border, then the text in the configured style, with (x, y) the top left. */
	private void drawItem(Canvas canvas, BaseDanmaku item, float x, float y) {
		RectF box = new RectF(x, y, x + widthOf(item), y + heightOf(item));
		paint.reset();
		paint.setAntiAlias(true);
		if (item.backgroundColor != 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(item.backgroundColor);
			canvas.drawRoundRect(box, item.cornerRadian, item.cornerRadian, paint);
		}
		if (item.borderColor != 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(item.borderColor);
			canvas.drawRoundRect(box, item.cornerRadian, item.cornerRadian, paint);
		}
		paint.setTextSize(item.textSize);
		float baseline = y + item.padding - paint.getFontMetrics().ascent;
		DanmakuGlobalConfig config = DanmakuGlobalConfig.DEFAULT;
		float value = config.styleValues.length > 0 ? config.styleValues[0] : 0;
		if (config.danmakuStyle == DanmakuGlobalConfig.DANMAKU_STYLE_STROKEN) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(value);
			paint.setColor(item.textShadowColor);
			canvas.drawText(item.text, x + item.padding, baseline, paint);
		} else if (config.danmakuStyle == DanmakuGlobalConfig.DANMAKU_STYLE_SHADOW) {
			paint.setShadowLayer(value, 0, 0, item.textShadowColor);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(item.textColor);
		canvas.drawText(item.text, x + item.padding, baseline, paint);
	}
}
