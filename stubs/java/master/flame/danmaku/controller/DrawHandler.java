// Stand-in for DanmakuFlameMaster's DrawHandler (DanmakuFlameMaster is not served anywhere): only
// its Callback, through which a danmaku view reports to its owner.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

	public interface Callback {
		/** The view took its parser's danmakus and can be started. */
		void prepared();

		/** Each frame, before drawing: the owner may set the timer to its playback time. */
		void updateTimer(DanmakuTimer timer);
	}
}
