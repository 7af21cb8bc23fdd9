import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The battle's popup: a title, a message and the two soft-key labels, from GameUtil.textLines
 * lines 0..3 (only kind 0, the trial-over notice, is opened). Closed by a soft key.
 */
public final class PopupMenu {
	public int kind;
	private TextBox message;

	public PopupMenu(int kind, int arg) {
		this.kind = kind;
		int lineHeight = GameUtil.font.getHeight();
		// Leaves six lines of height: three above for the title (see draw), three below for the
		// soft-key labels.
		message = new TextBox(2, GameMidlet.screenWidth, GameMidlet.screenHeight - lineHeight * 6, -1, 0, 0, 0);
		// GameUtil.textLines must hold at least four lines, so configureText has to run before a
		// popup is built.
		message.setText(GameUtil.textLines[1], false);
	}
	/** 0 while open, 1 for the left soft key, 2 for the right soft key (leave). */
	public final int update() {
		// The left key is tested first, so it wins when both keys are pressed in the same frame.
		if (GameMidlet.isKeyPressed(GameMidlet.IN_SOFT_LEFT) || GameMidlet.isSoftKeyTouch(GameMidlet.IN_SOFT_LEFT))
			return 1;
		if (GameMidlet.isKeyPressed(GameMidlet.IN_SOFT_RIGHT) || GameMidlet.isSoftKeyTouch(GameMidlet.IN_SOFT_RIGHT))
			return 2;
		return 0;
	}
	public final void draw(Graphics g) {
		Font font = GameUtil.font;
		int lineHeight = font.getHeight();
		int width = GameMidlet.screenWidth;
		int height = GameMidlet.screenHeight;
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(GameUtil.textLines[0], width >> 1, lineHeight, Graphics.TOP | Graphics.HCENTER);
		message.draw(g, 0, lineHeight * 3);
		g.setColor(0xFFFFFF);
		g.drawString(GameUtil.textLines[2], 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(GameUtil.textLines[3], width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
