// Stands in for DanmakuFlameMaster's DrawHandler, only its Callback as ImageDetailView uses it; written from the app's calls.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

	/** DanmakuView calls prepared() on the main thread once parsing is done, and updateTimer(timer) as playback advances. */
	public interface Callback {
		void prepared();

		void updateTimer(DanmakuTimer timer);
	}
}
