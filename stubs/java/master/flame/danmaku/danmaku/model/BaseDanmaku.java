// Stand-in for DanmakuFlameMaster's BaseDanmaku (DanmakuFlameMaster is not served anywhere), with
// the fork's margin, cornerRadian and backgroundColor: one danmaku (a comment shown over the
// video from `time`, ms) and how it looks. Sizes are pixels.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
	/** Scrolls from the right edge to the left. */
	public static final int TYPE_SCROLL_RL = 1;

	/**
	 * A field set at construction here; DanmakuFlameMaster's BaseDanmaku is abstract and each of
	 * its subclasses gives its type through getType().
	 */
	public final int type;
	public String text;
	public long time;
	public float textSize;
	public int textColor;
	public int textShadowColor;
	public int borderColor;
	public int backgroundColor;
	public int padding;
	public int margin;
	public int cornerRadian;
	/** Above 0: shown even when no line is free. */
	public byte priority;
	public boolean isLive;

	public BaseDanmaku(int type) {
		this.type = type;
	}
}
