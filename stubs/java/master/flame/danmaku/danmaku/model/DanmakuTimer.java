// Stand-in for DanmakuFlameMaster's DanmakuTimer (DanmakuFlameMaster is not served anywhere): the
// danmaku clock, in ms.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
	public long currMillisecond;

	/** Sets the time; gives how far it moved. */
	public long update(long curr) {
		long interval = curr - currMillisecond;
		currMillisecond = curr;
		return interval;
	}
}
