import javax.microedition.lcdui.Graphics;

/**
 * A scene driven by GameMidlet's main loop: onResume when its pending id is applied, runGameLoop
 * once per frame, render from paint.
 */
public interface GameScene {
	/**
	 * Called each time the scene becomes current, so state built here starts fresh.
	 */
	void onResume();

	void runGameLoop();

	void render(Graphics g);
}
