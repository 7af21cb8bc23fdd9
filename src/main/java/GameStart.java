import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: runs GameMidlet's loop on its own thread and ends once the loop
 * returns on an exit request.
 */
public final class GameStart extends MIDlet implements Runnable {
	private boolean started = false;

	protected void startApp() {
		// startApp runs again after a pause. This guard keeps it to one loop thread and one
		// GameMidlet.
		if (started)
			return;
		started = true;
		GameUtil.midlet = this;
		new Thread(this).start();
	}
	/**
	 * MicroEmulator's repaint can throw (a race in its event queue), which ends the loop without an
	 * exit request; the loop then goes on where it was.
	 */
	public void run() {
		GameMidlet game = new GameMidlet();
		do {
			game.runGameLoop();
		} while (!GameUtil.exitRequested);
		notifyDestroyed();
	}
	protected void pauseApp() {
	}
	protected void destroyApp(boolean unconditional) {
		// The run loop checks this flag after each return of runGameLoop and then calls
		// notifyDestroyed.
		GameUtil.exitRequested = true;
	}
}
