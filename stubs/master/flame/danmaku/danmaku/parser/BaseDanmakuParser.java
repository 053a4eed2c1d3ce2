// Stands in for DanmakuFlameMaster's BaseDanmakuParser as ImageDetailView subclasses it; written from the app's calls.
package master.flame.danmaku.danmaku.parser;

import android.util.DisplayMetrics;

import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.Danmakus;

/** A subclass builds the items in parse(); DanmakuView runs it through load() with the display and its timer. */
public abstract class BaseDanmakuParser {

	protected float mDispDensity;
	protected DanmakuTimer mTimer;
	private DisplayMetrics mDisp;

	protected abstract Danmakus parse();

	/** The display the items are made for, passed on to DanmakuFactory. */
	public DisplayMetrics getDisplayer() {
		return mDisp;
	}

	public Danmakus load(DisplayMetrics disp, DanmakuTimer timer) {
		mDisp = disp;
		mDispDensity = disp.density;
		mTimer = timer;
		return parse();
	}
}
