import javax.microedition.lcdui.Graphics;

/**
 * Scene 1: a short plain screen, shown before any resource is loaded.
 */
public final class IntroScene implements GameScene {
	private int frames = 0;

	public void onResume() {
	}
	public void runGameLoop() {
		// == rather than >= switches scenes exactly once, on the 15th frame.
		if (++frames == 15)
			GameMidlet.switchScene(GameMidlet.SCENE_MENU);
	}
	public void render(Graphics g) {
		GameMidlet.fillScreen(g, 0xFF204060);
	}
}
