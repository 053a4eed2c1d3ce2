// Stands in for DanmakuFlameMaster's DanmakuFactory as ImageDetailView calls it; written from the app's calls.
package master.flame.danmaku.danmaku.parser;

import android.util.DisplayMetrics;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

	/** Only right-to-left scrolling items exist here; another type gives null. */
	public static BaseDanmaku createDanmaku(int type, DisplayMetrics disp) {
		// The library also builds fixed-position types.
		return type == BaseDanmaku.TYPE_SCROLL_RL ? new BaseDanmaku() : null;
	}
}
