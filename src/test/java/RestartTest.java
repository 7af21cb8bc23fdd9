import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Exit ends the MIDlet; a new start reads back the settings and progress it saved. */
public class RestartTest {
	@Test
	public void exitSavesAndANewStartReadsSettingsAndProgressBack() throws Exception {
		// Deleting the temp file and making a directory at its path gives a new empty home for
		// each run.
		File home = File.createTempFile("home", "");
		home.delete();
		home.mkdir();
		System.setProperty("user.home", home.getPath());
		Game.start(new String[] { "--rms", "file" });
		GameMidlet.setMenuByte(GameMidlet.MENU_BYTE_VOLUME, 1);
		GameMidlet.setStatInt(3, 5);
		GameMidlet.saveData(1);
		Game.moveTo(3);
		Game.press(Game.SELECT);
		while (!GameUtil.exitRequested)
			Thread.sleep(20);
		// The frame count stays the same over 300 ms only if the game loop stopped after the exit.
		int frame = GameUtil.frameCount;
		Thread.sleep(300);
		assertEquals(frame, GameUtil.frameCount);

		// A fresh start loads the game's classes anew in the emulator's own class loader.
		Headless.main(new String[] { "--rms", "file", "--device", "org/microemu/device/large/device.xml", "GameStart" });
		// The emulator's loader holds its own GameMidlet class, apart from the one this test
		// compiled against.
		Class game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameMidlet");
		// menuData is non-null only after the restarted MIDlet has loaded its settings.
		while (Game.get(game, null, "menuData") == null)
			Thread.sleep(50);
		assertEquals(Byte.valueOf((byte) 1), game.getMethod("getMenuByte", new Class[] { int.class }).invoke(null, new Object[] { Integer.valueOf(0) }));
		assertEquals(Integer.valueOf(5), game.getMethod("getStatInt", new Class[] { int.class }).invoke(null, new Object[] { Integer.valueOf(3) }));
	}
}
