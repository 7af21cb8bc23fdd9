/*
 * Drives one shared battle through a win at level 0 and then two losses at level 1. The tests run
 * in name order because each one works on the scene the previous one left: a_ moves on to level 1,
 * and b_ and c_ lose that level. The static battle is started once and replaced after the win.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Winning level 0 leads to level 1; losing it offers a retry, then the credits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OutcomeTest {
	static BattleScene battle;

	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
		battle = Game.playLevel(0);
	}

	/**
	 * Waits until the private phase field equals phase and phaseTimer has gone below zero, so a
	 * phase that is still counting down does not count as reached.
	 */
	static void waitForPhase(final int phase) throws Exception {
		Game.waitFor("phase " + phase, new Game.Check() {
			boolean ok() throws Exception {
				return ((Integer) Game.get(BattleScene.class, battle, "phase")).intValue() == phase && ((Integer) Game.get(BattleScene.class, battle, "phaseTimer")).intValue() < 0;
			}
		});
	}

	/**
	 * Pauses before zeroing the player's stats[3] so the change lands between ticks, then resumes
	 * and waits for phase 3, where both loss tests press their keys.
	 */
	static void lose() throws Exception {
		Game.pause();
		battle.player.stats[3] = 0;
		GameMidlet.setPaused(false);
		waitForPhase(3);
	}

	@Test
	public void a_killingEveryQueuedEnemyWinsAndSavesTheNextLevel() throws Exception {
		Game.pause();
		// Setting spawnIndex to the queue length leaves nothing still to spawn, and zeroing
		// stats[3] of every object in list 5 clears those already out, so the battle reaches phase
		// 2.
		Game.set(BattleScene.class, battle, "spawnIndex", Byte.valueOf((byte) battle.stage.spawnQueue.length));
		for (int i = 0; i < battle.stage.objectLists[5].length; ++i)
			battle.stage.objectLists[5][i].stats[3] = 0;
		GameMidlet.setPaused(false);
		waitForPhase(2);
		Game.press(Game.SELECT);
		Game.waitForScene(PlayScene.class);
		// Stat 3 and byte 15 of record 1 both read 1 after the win, and byte 1 of record 0 reads
		// 100.
		assertEquals(1, GameMidlet.getStatInt(3));
		assertEquals(1, GameUtil.readRecord(1)[15]);
		assertEquals(100, GameUtil.readRecord(0)[1]);
		Game.press(Game.SELECT);
		// A second SELECT on the play scene starts the next battle, which the later tests keep
		// using.
		battle = Game.battle();
		assertEquals(1, battle.level);
	}

	@Test
	public void b_retryAfterALossRebuildsTheBattle() throws Exception {
		lose();
		Game.press(Game.SELECT);
		Game.waitFor("a new battle", new Game.Check() {
			boolean ok() throws Exception {
				return ((Integer) Game.get(BattleScene.class, battle, "phase")).intValue() == 1;
			}
		});
		// Retry reuses the same BattleScene object, resets the player's stats[3] to 100 and makes
		// the player the first entry of list 3 again.
		assertSame(battle, Game.scene());
		assertEquals(100, battle.player.stats[3]);
		assertSame(battle.player, battle.stage.objectLists[3][0]);
	}

	@Test
	public void c_rightSoftKeyAfterALossShowsTheCreditsThenTheMenu() throws Exception {
		lose();
		Game.press(Game.SOFT_RIGHT);
		Game.waitForScene(CreditsScene.class);
		Game.press(Game.SOFT_RIGHT);
		Game.waitForScene(OptionsScene.class);
	}
}
