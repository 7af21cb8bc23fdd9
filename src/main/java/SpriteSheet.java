import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Numbered frames, one image each, in the order they were added.
 */
public final class SpriteSheet {
	public Image[] frames = new Image[0];

	public final void addImage(Image image) {
		// Each add copies the whole array. A frame's number is the order it was added, from 0.
		Image[] grown = new Image[frames.length + 1];
		System.arraycopy(frames, 0, grown, 0, frames.length);
		grown[frames.length] = image;
		frames = grown;
	}
	public final int frameWidth(int i) {
		return frames[i].getWidth();
	}
	public final int frameHeight(int i) {
		return frames[i].getHeight();
	}
	/** Draws the frame with its top-left corner at x, y. */
	public final void drawFrame(Graphics g, int i, int x, int y) {
		g.drawImage(frames[i], x, y, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * Draws the frame turned by transform (game.Sprite TRANS_* numbers) and anchored inside the
	 * box x, y, w, h by Graphics anchor bits. A 0 x 0 box is a point: HCENTER | VCENTER centres on it.
	 */
	public final void drawFrame(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
		Image image = frames[i];
		int fw = image.getWidth();
		int fh = image.getHeight();
		// Transforms 4..7 turn the frame a quarter, swapping its width and height.
		if (transform >= 4) {
			// Sprite transforms 4..7 include a 90 or 270 degree turn, so the drawn size has width
			// and height swapped.
			fw = fh;
			fh = image.getWidth();
		}
		// drawRegion anchors the transformed picture, so alignment uses the turned size fw x fh.
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, align(x, w, fw, anchor, Graphics.HCENTER, Graphics.RIGHT), align(y, h, fh, anchor, Graphics.VCENTER, Graphics.BOTTOM), Graphics.TOP | Graphics.LEFT);
	}
	/** Repeats the frame over the box. */
	public final void tileFrame(Graphics g, int i, int x, int y, int w, int h, int transform) {
		GameUtil.drawImage(g, frames[i], x, y, w, h, transform);
	}
	/**
	 * Where something of the given size starts inside the box along one axis: at the box start,
	 * centred when the anchor has centreBit, against the box end when it has endBit.
	 */
	static int align(int start, int box, int size, int anchor, int centreBit, int endBit) {
		if ((anchor & centreBit) != 0)
			return start + ((box - size) >> 1);
		if ((anchor & endBit) != 0)
			return start + box - size;
		return start;
	}
}
