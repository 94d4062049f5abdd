// Stand-in for DanmakuFlameMaster's Danmakus (DanmakuFlameMaster is not served anywhere): a set of
// danmakus in time order.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class Danmakus {
	private final ArrayList<BaseDanmaku> items = new ArrayList<BaseDanmaku>();

	public synchronized void addItem(BaseDanmaku item) {
		int i = items.size();
		while (i > 0 && items.get(i - 1).time > item.time)
			i--;
		items.add(i, item);
	}

	/** The danmakus with from < time <= to, in time order. */
	public synchronized List<BaseDanmaku> sub(long from, long to) {
		ArrayList<BaseDanmaku> list = new ArrayList<BaseDanmaku>();
		for (BaseDanmaku item : items) {
			if (item.time > to)
				break;
			if (item.time > from)
				list.add(item);
		}
		return list;
	}

	public synchronized void clear() {
		items.clear();
	}
}
