import javax.microedition.lcdui.Graphics;

/**
 * Scene 4: shows the saved level that the next battle plays. Select starts it, the right soft
 * key goes back to the menu.
 */
public final class PlayScene implements GameScene {
	public void onResume() {
	}
	public void runGameLoop() {
		if (GameMidlet.isKeyPressed(GameMidlet.IN_UI_SELECT | GameMidlet.IN_SOFT_LEFT | GameMidlet.IN_NUM5) || GameMidlet.isSoftKeyTouch(GameMidlet.IN_SOFT_LEFT))
			GameMidlet.switchScene(GameMidlet.SCENE_BATTLE);
		else if (GameMidlet.isKeyPressed(GameMidlet.IN_SOFT_RIGHT) || GameMidlet.isSoftKeyTouch(GameMidlet.IN_SOFT_RIGHT))
			GameMidlet.switchScene(GameMidlet.SCENE_MENU);
	}
	public void render(Graphics g) {
		GameMidlet.fillScreen(g, 0xFF000000);
		g.setColor(0xFFFFFF);
		g.setFont(GameUtil.font);
		// Stat 3 counts levels from 0, so it is shown plus one. The text is centred on the
		// screen's middle line.
		g.drawString(new StringBuffer().append("\u7b2c ").append(GameMidlet.getStatInt(3) + 1).append(" \u5173").toString(), GameMidlet.screenWidth >> 1, GameMidlet.midY, Graphics.HCENTER | Graphics.BASELINE);
	}
}
