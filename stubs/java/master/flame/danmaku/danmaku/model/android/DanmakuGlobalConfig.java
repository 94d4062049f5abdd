// Stand-in for DanmakuFlameMaster's DanmakuGlobalConfig (DanmakuFlameMaster is not served
// anywhere): how every danmaku view draws.
package master.flame.danmaku.danmaku.model.android;

public class DanmakuGlobalConfig {
	public static final int DANMAKU_STYLE_NONE = 0;
	/** values[0]: the shadow's radius. */
	public static final int DANMAKU_STYLE_SHADOW = 1;
	/** values[0]: the outline's width. */
	public static final int DANMAKU_STYLE_STROKEN = 2;

	public static DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

	public int danmakuStyle = DANMAKU_STYLE_NONE;
	public float[] styleValues = new float[0];
	public boolean duplicateMergingEnabled = false;

	/** The text's outline or shadow, drawn in each danmaku's textShadowColor. */
	public DanmakuGlobalConfig setDanmakuStyle(int style, float... values) {
		// Only stored here for DanmakuView to read on its next frame; DanmakuFlameMaster also
		// passes the style to its displayer and notifies its config listeners.
		danmakuStyle = style;
		styleValues = values;
		return this;
	}

	/** When on, a danmaku whose text is already on screen is not shown again. */
	public DanmakuGlobalConfig setDuplicateMergingEnabled(boolean enabled) {
		duplicateMergingEnabled = enabled;
		return this;
	}
}
