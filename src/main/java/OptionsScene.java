import javax.microedition.lcdui.Graphics;

/**
 * Scene 2, the main menu. Entering it ends the loading splash; Play leads to the level screen,
 * and GameMidlet handles Options, About and Exit itself.
 */
public final class OptionsScene implements GameScene {
	public void onResume() {
		GameMidlet.enterMenu(0, 0, 100);
	}
	public void runGameLoop() {
		// Only Play is acted on here. The other menu choices are handled inside GameMidlet's menu
		// code.
		if (GameMidlet.updateMenu() == GameMidlet.MENU_ID_PLAY)
			GameMidlet.switchScene(GameMidlet.SCENE_PLAY);
	}
	public void render(Graphics g) {
		GameMidlet.fillScreen(g, 0xFF000000);
		GameMidlet.drawMenu(g);
	}
}
