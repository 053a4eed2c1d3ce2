// Stands in for DanmakuFlameMaster's DanmakuTimer as ImageDetailView and DanmakuView use it; written from the app's calls.
package master.flame.danmaku.danmaku.model;

/** The playback position in ms, moved forward by DanmakuView. */
public class DanmakuTimer {

	public long currMillisecond;

	public void update(long curr) {
		currMillisecond = curr;
	}
}
