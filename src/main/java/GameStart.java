import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: runs GameMidlet's loop on its own thread and ends when it returns.
 */
public final class GameStart extends MIDlet implements Runnable {
	private boolean started = false;

	protected void startApp() {
		if (started)
			return;
		started = true;
		GameUtil.midlet = this;
		new Thread(this).start();
	}
	public void run() {
		new GameMidlet().runGameLoop();
		notifyDestroyed();
	}
	protected void pauseApp() {
	}
	protected void destroyApp(boolean unconditional) {
		GameUtil.exitRequested = true;
	}
}
