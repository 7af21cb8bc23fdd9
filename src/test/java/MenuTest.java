/*
 * Starts the game once, and all tests step through that shared main menu. Each test first moves
 * the cursor to its own item, since the tests run in no fixed order.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start to menu, stepping through the main menu, the volume option and About. */
public class MenuTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
	}

	static int bank() throws Exception {
		return ((Byte) Game.get(GameMidlet.class, null, "menuCursorBank")).intValue();
	}

	@Test
	public void startShowsTheMainMenuAfterAFullSplash() throws Exception {
		assertEquals(100, GameUtil.loadProgress);
		assertArrayEquals(new byte[] { 3, 6, 4, 2 }, GameMidlet.menuData[0]);
		assertTrue(Game.scene() instanceof OptionsScene);
	}

	@Test
	public void leftAndRightStepThroughTheItemsAndWrap() throws Exception {
		// There are four items: left from 0 wraps to 3, and key '6' steps right like the arrow.
		Game.moveTo(0);
		Game.press(Game.LEFT);
		assertEquals(3, Game.cursor());
		Game.press(Game.RIGHT);
		assertEquals(0, Game.cursor());
		Game.press('6');
		assertEquals(1, Game.cursor());
	}

	@Test
	public void volumeStepsAndIsSavedWhenLeavingOptions() throws Exception {
		Game.moveTo(1);
		Game.press(Game.SELECT);
		assertEquals(1, bank());
		// Each select steps the volume byte through 3, 0, 1 and 2, giving volumes of 100, 0, 33
		// and 66.
		int[] volumes = { 100, 0, 33, 66 };
		for (int i = 0; i < 4; ++i) {
			Game.press(Game.SELECT);
			assertEquals((i + 3) % 4, GameMidlet.getMenuByte(GameMidlet.MENU_BYTE_VOLUME));
			assertEquals(volumes[i], EffectPlayer.volume);
		}
		// A fifth select sets the byte to 3 again while byte 84 of record 0 still holds 2; leaving
		// with the right soft key writes 3 and returns to item 1.
		Game.press(Game.SELECT);
		assertEquals(2, GameUtil.readRecord(0)[84]);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, bank());
		assertEquals(1, Game.cursor());
		assertEquals(3, GameUtil.readRecord(0)[84]);
	}

	@Test
	public void aboutShowsItsTextAndBackReturns() throws Exception {
		Game.moveTo(2);
		Game.press(Game.SELECT);
		Game.waitFor("about", new Game.Check() {
			boolean ok() {
				return GameMidlet.menuState == GameMidlet.MENU_ABOUT;
			}
		});
		assertNotNull(Game.get(GameMidlet.class, null, "dialog"));
		// The right soft key closes About and leaves the cursor on the About item.
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor("menu", new Game.Check() {
			boolean ok() {
				return GameMidlet.menuState == GameMidlet.MENU_VISIBLE;
			}
		});
		assertEquals(2, Game.cursor());
	}
}
