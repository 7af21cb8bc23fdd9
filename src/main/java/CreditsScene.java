import javax.microedition.lcdui.Graphics;

/**
 * Scene 11, after a lost battle: the About text from menu.pak; the right soft key goes back to
 * the menu.
 */
public final class CreditsScene implements GameScene {
	private TextBox text;

	public void onResume() {
		text = new TextBox(0, GameMidlet.screenWidth, GameMidlet.screenHeight, -1, 0xFF000000, 0, 0);
		// Built afresh on each entry, so the text starts from the top every time. readEntry opens
		// and closes menu.pak itself, so no pak may be open here.
		text.setText(GameUtil.decodeText(GameUtil.readEntry("/menu.pak", 41)), false);
	}
	public void runGameLoop() {
		text.update();
		if (GameMidlet.isKeyPressed(GameMidlet.IN_SOFT_RIGHT) || GameMidlet.isSoftKeyTouch(GameMidlet.IN_SOFT_RIGHT))
			GameMidlet.switchScene(GameMidlet.SCENE_MENU);
	}
	public void render(Graphics g) {
		text.draw(g, 0, 0);
	}
}
