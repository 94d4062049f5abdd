// Stand-in for DanmakuFlameMaster's BaseDanmakuParser (DanmakuFlameMaster is not served
// anywhere): a source of danmakus; a view takes them through getDanmakus().
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.android.Danmakus;

public abstract class BaseDanmakuParser {

	protected abstract Danmakus parse();

	public Danmakus getDanmakus() {
		// Parses anew on every call, where DanmakuFlameMaster keeps its first parse() result and
		// returns that on later calls.
		Danmakus danmakus = parse();
		return danmakus != null ? danmakus : new Danmakus();
	}
}
