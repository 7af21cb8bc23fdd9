import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touch icon of the menu: its image is drawn at its hit rect, which is the image's size.
 */
public final class Sprite {
	public static final int KIND_SELECT = 0;
	public static final int KIND_BACK = 1;
	public int kind;
	public boolean visible = true;
	public int hitX;
	public int hitY;
	public int hitW;
	public int hitH;
	private Image image;

	public Sprite(int kind, Image image) {
		this.kind = kind;
		this.image = image;
		// The hit rect takes the image's size once, here; setBox and setPosition move it without
		// resizing it.
		hitW = image.getWidth();
		hitH = image.getHeight();
	}
	/** Puts the icon's top-left corner at x, y. */
	public final void setPosition(int x, int y) {
		hitX = x;
		hitY = y;
	}
	/** Moves the icon to its place inside the box by Graphics anchor bits. */
	public final void setBox(int x, int y, int w, int h, int anchor) {
		// With a 240 x 40 box at 0, 0 and a 20-wide icon, HCENTER puts hitX at 110.
		hitX = SpriteSheet.align(x, w, hitW, anchor, Graphics.HCENTER, Graphics.RIGHT);
		hitY = SpriteSheet.align(y, h, hitH, anchor, Graphics.VCENTER, Graphics.BOTTOM);
	}
	public final void draw(Graphics g) {
		g.drawImage(image, hitX, hitY, Graphics.TOP | Graphics.LEFT);
	}
	/** A new array of count + grow entries holding the first count of array. */
	public static Sprite[] resize(Sprite[] array, int count, int grow) {
		// Entries from count onward are left null.
		Sprite[] grown = new Sprite[count + grow];
		System.arraycopy(array, 0, grown, 0, count);
		return grown;
	}
}
