import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a box in GameUtil.font. Mode 2 centres each line, and the whole text when it
 * fits; other modes (0 About, 3 help) left-align from the top. Up and down scroll text taller
 * than the box.
 */
public final class TextBox {
	public int mode;
	private int width;
	private int height;
	private int colour;
	private int background;
	private String[] lines = new String[0];
	private int scroll;

	public TextBox(int mode, int width, int height, int colour, int background, int unused1, int unused2) {
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.colour = colour;
		this.background = background;
	}
	/**
	 * Breaks the text at newlines and where a line gets too wide: at its last space, or anywhere
	 * when it has none (Chinese text).
	 */
	public final void setText(String text, boolean unused) {
		Font font = GameUtil.font;
		Vector found = new Vector();
		int length = text.length();
		int start = 0;
		while (start < length) {
			int end = start;
			int space = -1;
			// Stops at a newline, at the end of the text, or at the first character that would
			// make the line too wide; space holds the last space before that point.
			while (end < length && text.charAt(end) != '\n' && font.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ')
					space = end;
				++end;
			}
			// Only a width break moves end: back to the last space, or one character on when not
			// even one fits. Either way start always advances, so the loop ends.
			if (end < length && text.charAt(end) != '\n') {
				if (space > start)
					end = space;
				else if (end == start)
					++end;
			}
			found.addElement(text.substring(start, end));
			start = end;
			// The space or newline a line broke at is not shown.
			if (start < length && (text.charAt(start) == '\n' || text.charAt(start) == ' '))
				++start;
		}
		lines = new String[found.size()];
		found.copyInto(lines);
		scroll = 0;
	}
	/** Scrolls with up/down; true while the end of the text is in view (at once when it fits). */
	public final boolean update() {
		// Negative when the text fits: 3 lines of 12 in a box of 50 give -14. Scroll is then held
		// at 0 and update returns true.
		int max = lines.length * GameUtil.font.getHeight() - height;
		if (GameMidlet.isKeyPressed(GameMidlet.IN_MOVE_UP) || GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_UP))
			scroll -= 4;
		if (GameMidlet.isKeyPressed(GameMidlet.IN_MOVE_DOWN) || GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_DOWN))
			scroll += 4;
		// Clamped to max before 0, so with a negative max scroll ends at 0.
		if (scroll > max)
			scroll = max;
		if (scroll < 0)
			scroll = 0;
		return scroll >= max;
	}
	/** Draws the box with its top-left at x, y; the background is filled when its alpha is not 0. */
	public final void draw(Graphics g, int x, int y) {
		// Alpha is the top byte of the ARGB colour.
		if ((background >>> 24) != 0)
			GameUtil.fillRect(g, x, y, width, height, background);
		// Saved because clipRect only narrows the clip. It is restored at the end so later drawing
		// is not cut to this box.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, width, height);
		Font font = GameUtil.font;
		g.setFont(font);
		g.setColor(colour);
		int lineHeight = font.getHeight();
		int top = y - scroll;
		// Centred text that fits ignores scroll: 3 lines of 12 in a box of 50 start 7 below y.
		if (mode == 2 && lines.length * lineHeight < height)
			top = y + ((height - lines.length * lineHeight) >> 1);
		for (int i = 0; i < lines.length; ++i) {
			if (mode == 2)
				g.drawString(lines[i], x + (width >> 1), top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			else
				g.drawString(lines[i], x, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
