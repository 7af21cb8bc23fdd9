import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Test driver: starts the real MIDlet in MicroEmulator headless, in this JVM, and plays it with
 * key presses between frames. The game's state is static, so each test class runs in its own JVM.
 */
final class Game {
	/**
	 * Negative codes for arrows, select and soft keys. Digits are sent as their characters, as
	 * MenuTest does with '6'.
	 */
	static final int LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet and waits until the main menu is up and the splash has ended. */
	static void start() throws Exception {
		start(new String[0]);
	}

	static void start(String[] options) throws Exception {
		launch(options);
		waitForMenu();
	}

	static void waitForMenu() throws Exception {
		waitFor("menu", new Check() {
			boolean ok() throws Exception {
				return GameMidlet.menuData != null && GameMidlet.menuState == GameMidlet.MENU_VISIBLE;
			}
		});
	}

	/** Starts the MIDlet without waiting: the intro runs for a second before the saves load. */
	static void launch(String[] options) throws Exception {
		// With the system class loader, the game's classes are the ones this class sees, so their
		// static fields can be read and set directly.
		String[] args = { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GameStart" };
		// Options go first because the MIDlet class name must stay last.
		String[] all = new String[options.length + args.length];
		System.arraycopy(options, 0, all, 0, options.length);
		System.arraycopy(args, 0, all, options.length, args.length);
		Headless.main(all);
	}

	abstract static class Check {
		abstract boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Also waits for calm, so every wait outlasts transitions and the splash.
		while (!check.ok() || !calm()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** True when no transition or splash is running, so a key press reaches the scene. */
	static boolean calm() throws Exception {
		// The second check reads a private static flag through reflection.
		return GameMidlet.transitionState == GameMidlet.TRANS_NONE_STATE && !((Boolean) get(GameMidlet.class, null, "splashActive")).booleanValue();
	}

	static void frames(int count) throws Exception {
		// frameCount is advanced by the game's thread. This only polls it.
		int end = GameUtil.frameCount + count;
		while (GameUtil.frameCount < end)
			Thread.sleep(5);
	}

	/** Presses and releases a key once the screen is calm; the scene sees it on the next frame. */
	static void press(int key) throws Exception {
		hold(key, 1);
	}

	static void hold(int key, int count) throws Exception {
		// The check is always true, so this waits only for a calm screen.
		waitFor("calm screen", new Check() {
			boolean ok() {
				return true;
			}
		});
		GameMidlet.instance.keyPressed(key);
		frames(count);
		GameMidlet.instance.keyReleased(key);
		// Two more frames so the scene has handled the key before the caller asserts.
		frames(2);
	}

	static Object scene() throws Exception {
		return get(GameMidlet.class, null, "currentScene");
	}

	static BattleScene battle() throws Exception {
		waitForScene(BattleScene.class);
		return (BattleScene) scene();
	}

	static void waitForScene(final Class type) throws Exception {
		waitFor(type.getName(), new Check() {
			boolean ok() throws Exception {
				return type.isInstance(scene());
			}
		});
	}

	/** From the main menu: Play, then select on the level screen, with the saved level set first. */
	static BattleScene playLevel(int level) throws Exception {
		// Set before opening Play so the level screen starts on this level.
		GameMidlet.setStatInt(3, level);
		moveTo(0);
		press(SELECT);
		waitForScene(PlayScene.class);
		press(SELECT);
		return battle();
	}

	static int cursor() throws Exception {
		return ((Byte) get(GameMidlet.class, null, "menuCursorIndex")).intValue();
	}

	/** Steps right through the menu until the item at index is shown. */
	static void moveTo(int index) throws Exception {
		// The menu wraps, so stepping right reaches any index in it.
		while (cursor() != index)
			press(RIGHT);
	}

	/** Stops the battle from advancing, so a test may call its rules directly. */
	static void pause() throws Exception {
		GameMidlet.setPaused(true);
		frames(2);
	}

	static Object get(Class type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// Needed for private fields. set unboxes but does not narrow, so the value must be boxed
		// as the field's own type, such as Short or Byte.
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Class type, Object owner, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	static Object call(Object owner, String name, Class[] types, Object[] args) throws Exception {
		// Finds only methods declared on the owner's own class, with exactly these parameter
		// types.
		Method method = owner.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(owner, args);
	}
}
