// Stand-in for DanmakuFlameMaster's IDanmakuView (DanmakuFlameMaster is not served anywhere): the
// danmaku (scrolling comment) view the players drive. DanmakuView implements it.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {

	/** Gives the callback: prepared() once the parser's danmakus are in, updateTimer() each frame. */
	void setCallback(DrawHandler.Callback callback);

	/** Takes the parser's danmakus, then calls the callback's prepared() on the main thread. */
	void prepare(BaseDanmakuParser parser);

	boolean isPrepared();

	void showFPS(boolean show);

	void enableDanmakuDrawingCache(boolean enable);

	/** Starts drawing the danmakus that are due at the timer's time. */
	void start();

	void pause();

	void resume();

	boolean isPaused();

	void show();

	void hide();

	/** Moves the timer to ms. */
	void seekTo(Long ms);

	void addDanmaku(BaseDanmaku item);

	/** Stops drawing and drops every danmaku. */
	void release();
}
