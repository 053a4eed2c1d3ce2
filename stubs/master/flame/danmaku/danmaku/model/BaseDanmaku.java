// Stands in for DanmakuFlameMaster's BaseDanmaku as ImageDetailView calls it; written from the app's calls.
package master.flame.danmaku.danmaku.model;

/** One scrolling comment: it enters at time (ms from the start) and DanmakuView draws it with these values. */
public class BaseDanmaku {

	public static final int TYPE_SCROLL_RL = 1;

	public long time;
	public CharSequence text;
	public float textSize;
	public int textColor;
	/** Colour of the text's outline. */
	public int textShadowColor;
	/** Colour of a frame around the item; 0 draws none. */
	public int borderColor;
	/** Picks the row: index modulo the number of paintHeight rows that fit. */
	public int index;
	public int padding;
	/** Height of one row. */
	public float paintHeight;

	private DanmakuTimer timer;

	public void setTimer(DanmakuTimer timer) {
		this.timer = timer;
	}

	/** Ms since the item entered, by the timer it was given (negative before it enters). */
	public long elapsed() {
		return timer.currMillisecond - time;
	}
}
