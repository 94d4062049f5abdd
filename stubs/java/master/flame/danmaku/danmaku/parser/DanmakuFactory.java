// Stand-in for DanmakuFlameMaster's DanmakuFactory (DanmakuFlameMaster is not served anywhere):
// makes an empty danmaku of a type. This stand-in draws only right-to-left scrolling danmakus
// (type 1); any other type gives null, as upstream gives for a type it doesn't know.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

	public static BaseDanmaku createDanmaku(int type) {
		if (type == BaseDanmaku.TYPE_SCROLL_RL)
			return new BaseDanmaku(type);
		return null;
	}
}
