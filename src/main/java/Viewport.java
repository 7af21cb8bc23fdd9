/**
 * Where the battle map sits on screen (screenX/screenY), how big it shows (width/height) and how
 * far its view is moved (scrollX/scrollY, the screen shake). Drawn at screen minus scroll.
 */
public final class Viewport {
	public int screenX;
	public int screenY;
	public int scrollX;
	public int scrollY;
	public int width;
	public int height;

	/** Places the map's top-left corner on screen at x, y. */
	public void scrollTo(int x, int y) {
		screenX = x;
		screenY = y;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/** Moves the map on screen by dx, dy. */
	public void shift(int dx, int dy) {
		// Drawing subtracts scroll, so a positive dx lowers scrollX and moves the map right.
		scrollX -= dx;
		scrollY -= dy;
	}
}
