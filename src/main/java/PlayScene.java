import javax.microedition.lcdui.Graphics;

/**
 * Scene 4: shows the saved level that the next battle plays. Select starts it, the right soft
 * key goes back to the menu.
 */
public final class PlayScene implements GameScene {
	public void onResume() {
	}
	public void runGameLoop() {
		if (GameMidlet.isKeyPressed(0x50020) || GameMidlet.isSoftKeyTouch(0x10000))
			GameMidlet.switchScene(6);
		else if (GameMidlet.isKeyPressed(0x20000) || GameMidlet.isSoftKeyTouch(0x20000))
			GameMidlet.switchScene(2);
	}
	public void render(Graphics g) {
		GameMidlet.fillScreen(g, 0xFF000000);
		g.setColor(0xFFFFFF);
		g.setFont(GameUtil.font);
		g.drawString(new StringBuffer().append("\u7b2c ").append(GameMidlet.getStatInt(3) + 1).append(" \u5173").toString(), GameMidlet.screenWidth >> 1, GameMidlet.midY, Graphics.HCENTER | Graphics.BASELINE);
	}
}
