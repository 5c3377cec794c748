/*
 * An immutable pair of ints set by the constructor, with no range check, so zero or negative sizes
 * pass through.
 */
package pl.meldabex.wsiiz.singletons;

/**
 * Size of a floor map in pixels.
 */
public class MapSize {
	private int mWidth;
	private int mHeight;

	public MapSize(int width, int height) {
		this.mWidth = width;
		this.mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
