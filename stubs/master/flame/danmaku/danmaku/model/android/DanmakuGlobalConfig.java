// Stands in for DanmakuFlameMaster's DanmakuGlobalConfig as ImageDetailView calls it; written from the app's calls.
package master.flame.danmaku.danmaku.model.android;

/** Drawing settings that DanmakuView reads from DEFAULT. */
public class DanmakuGlobalConfig {

	public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

	/** A style other than 0 outlines the text; the value is the outline width in px. */
	public int danmakuStyle;
	public float danmakuStyleValue;
	/** When set, an item whose text is already on screen is not drawn again. */
	public boolean duplicateMergingEnabled;
	/** At most this many items on screen at once; 0 or less means no limit. */
	public int maximumVisibleSize = -1;

	/**
	 * Every nonzero style draws an outline here; the library also has shadow and projection
	 * styles.
	 */
	public DanmakuGlobalConfig setDanmakuStyle(int style, float value) {
		danmakuStyle = style;
		danmakuStyleValue = value;
		return this;
	}

	public DanmakuGlobalConfig setDuplicateMergingEnabled(boolean enabled) {
		duplicateMergingEnabled = enabled;
		return this;
	}

	public DanmakuGlobalConfig setMaximumVisibleSizeInScreen(int max) {
		maximumVisibleSize = max;
		return this;
	}
}
