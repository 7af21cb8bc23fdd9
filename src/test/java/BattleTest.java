/*
 * Plays one level-1 battle through its tests in name order, a_ to d_, each starting from the state
 * the one before left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One battle played in order: entering it, moving, firing, pausing, the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static BattleScene battle;

	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
		battle = Game.playLevel(1);
	}

	@Test
	public void a_playOpensTheBattleOfTheSavedLevel() throws Exception {
		assertEquals(1, battle.level);
		assertEquals(2, battle.stage.objectLists[3].length);
		assertEquals(6, battle.stage.spawnQueue.length);
	}

	@Test
	public void b_arrowsMoveThePlayerAndSelectFires() throws Exception {
		int x = battle.player.posX;
		Game.hold(Game.LEFT, 4);
		assertTrue(battle.player.posX < x);
		assertEquals(3, battle.player.facing);
		// Select stays down until a shot appears in list 4; that shot flies in direction 6.
		GameMidlet.instance.keyPressed(Game.SELECT);
		Game.waitFor("a shot", new Game.Check() {
			boolean ok() {
				return battle.stage.objectLists[4].length > 0;
			}
		});
		GameMidlet.instance.keyReleased(Game.SELECT);
		assertEquals(6, battle.stage.objectLists[4][0].dir);
	}

	@Test
	public void c_rightSoftKeyPausesAndResumes() throws Exception {
		Game.press(Game.SOFT_RIGHT);
		assertTrue(GameUtil.paused);
		// Energy stays the same over three paused frames and changes within three once resumed, so
		// pausing stops the battle.
		Object energy = Game.get(BattleScene.class, battle, "energy");
		Game.frames(3);
		assertEquals(energy, Game.get(BattleScene.class, battle, "energy"));
		Game.press(Game.SOFT_RIGHT);
		assertFalse(GameUtil.paused);
		Game.frames(3);
		assertNotEquals(energy, Game.get(BattleScene.class, battle, "energy"));
	}

	@Test
	public void d_inGameMenuGoesBackOrSavesAndLeaves() throws Exception {
		Game.press(Game.SOFT_LEFT);
		// The left soft key opens the in-game menu, and select on its first item just closes it,
		// back to the same battle.
		assertArrayEquals(new byte[] { 0, 1, 6, 4 }, GameMidlet.menuData[2]);
		Game.press(Game.SELECT);
		assertNull(GameMidlet.menuData);
		assertSame(battle, Game.scene());
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.RIGHT);
		// Record 1 is emptied first, so the 30 bytes found after selecting the next item come from
		// this save; loading it gives stat 3, the level, as 1.
		GameUtil.saveRecord(1, new byte[0]);
		Game.press(Game.SELECT);
		Game.waitForScene(OptionsScene.class);
		assertEquals(30, GameUtil.readRecord(1).length);
		assertTrue(GameMidlet.loadData(1));
		assertEquals(1, GameMidlet.getStatInt(3));
	}
}
