/*
 * Calls the level-0 battle's private rule methods by reflection while the game is paused, so only
 * these calls change the battle. All tests share that one battle and stage, so objects a test adds
 * stay unless it removes them.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's rules on level 0, called directly while the battle is paused. */
public class BattleRulesTest {
	static BattleScene battle;
	static Stage stage;

	@BeforeClass
	public static void startBattle() throws Exception {
		Game.start();
		battle = Game.playLevel(0);
		Game.pause();
		stage = battle.stage;
	}

	/**
	 * The lookup matches the declared parameter types exactly, so primitives must be given as
	 * int.class, not Integer.class.
	 */
	static Object call(String name, Class[] types, Object[] args) throws Exception {
		return Game.call(battle, name, types, args);
	}

	static void hit(GameObject shot, int power) throws Exception {
		call("damageTiles", new Class[] { GameObject.class, int.class, int.class, int.class }, new Object[] { shot, Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(power) });
	}

	/**
	 * Turns pixels into 1/64 pixel units, so at(7, 20, 20) sits at 1280, 1280.
	 */
	static GameObject at(int prototype, int x, int y) {
		GameObject o = stage.prototypes[prototype].copy();
		o.setPosition(x << 6, y << 6);
		return o;
	}

	static int field(String name) throws Exception {
		return ((Number) Game.get(BattleScene.class, battle, name)).intValue();
	}

	@Test
	public void brickCracksFirstOpensOnTheSecondHitOrAtOnceAboveTwiceItsThreshold() throws Exception {
		// Block (1, 1) is brick of type 4 (threshold 10), block (0, 6) steel.
		GameObject shot = at(7, 20, 20);
		// A hit of exactly the threshold, 10, does nothing; 20 exceeds it and only cracks the
		// brick, with all four mask bits still set.
		hit(shot, 10);
		assertEquals(0, stage.crackMask(1, 1));
		hit(shot, 20);
		assertEquals(15, stage.wallMask(1, 1));
		assertEquals(1, stage.crackMask(1, 1));
		hit(shot, 20);
		assertEquals(14, stage.wallMask(1, 1));
		// 21 is above twice the threshold, so this single hit on the cracked brick clears a
		// further bit, 8, taking the mask from 14 to 6.
		hit(at(7, 28, 28), 21);
		assertEquals(6, stage.wallMask(1, 1));
		hit(at(7, 4, 100), 1000);
		assertEquals(15, stage.wallMask(0, 6));
	}

	@Test
	public void iceSpeedsUpAndBrakesSlowerThanGround() throws Exception {
		Class[] types = { GameObject.class, int.class, int.class };
		int[] speeds = new int[4];
		for (int terrain = 0; terrain <= 2; terrain += 2) {
			GameObject unit = at(0, 40, 88);
			unit.dir = 2;
			// From rest, one call gives 64 on ground but only 4 on ice.
			call("moveUnit", types, new Object[] { unit, Integer.valueOf(2), Integer.valueOf(terrain) });
			speeds[terrain] = unit.velX;
			unit.velX = 100;
			// From 100, ground brakes by 64 to 36 and ice only by 4 to 96.
			call("moveUnit", types, new Object[] { unit, Integer.valueOf(10), Integer.valueOf(terrain) });
			speeds[terrain + 1] = unit.velX;
		}
		assertArrayEquals(new int[] { 64, 36, 4, 96 }, speeds);
	}

	/**
	 * Adds the pickup prototype itself, with its effect in stats[0], either on the player or 40
	 * pixels to its right.
	 */
	static void pickUp(int effect, boolean touching) throws Exception {
		GameObject pickup = stage.prototypes[27];
		pickup.stats[0] = (short) effect;
		pickup.setPosition(battle.player.posX + (touching ? 0 : 40 << 6), battle.player.posY);
		stage.addObject(2, pickup);
		call("collectPickup", new Class[0], new Object[0]);
	}

	@Test
	public void pickupsApplyTheirEffectOnlyWhenTouched() throws Exception {
		pickUp(6, false);
		assertEquals(1, stage.objectLists[2].length);
		// The untouched pickup is the prototype itself and is still in list 2, so it is taken out
		// before the next call.
		stage.removeObject(2, stage.prototypes[27]);
		pickUp(0, true);
		assertEquals(0, stage.objectLists[2].length);
		assertEquals(3, field("shotType"));
		assertEquals(50, field("ammo"));
		// Passed as a Short because reflection only widens boxed values; effect 4 then refills
		// ammo from 7 to 50 and keeps shot type 3.
		Game.set(BattleScene.class, battle, "ammo", Short.valueOf((short) 7));
		pickUp(4, true);
		assertEquals(3, field("shotType"));
		assertEquals(50, field("ammo"));
		battle.player.stats[3] = 50;
		pickUp(5, true);
		assertEquals(100, battle.player.stats[3]);
		pickUp(6, true);
		assertEquals(100, field("energy"));
	}

	static void spawn() throws Exception {
		call("spawnWaveStep", new Class[0], new Object[0]);
	}

	@Test
	public void lanesTakeTurnsLeftRightMiddleAndTheFieldHoldsAtMostFive() throws Exception {
		// With nothing alive, lane 1 next and all lanes ready, three calls place enemies at x 9,
		// 199 and 104 (left, right, middle), each of the next queued kind.
		stage.spawnQueue = new byte[] { 1, 2, 3, 1, 2, 3, 1, 2 };
		Game.set(BattleScene.class, battle, "spawnIndex", Byte.valueOf((byte) 0));
		battle.enemiesAlive = 0;
		battle.nextLane = 1;
		battle.spawnLeftReady = battle.spawnRightReady = battle.spawnMidReady = true;
		int[] lanes = { 9, 199, 104 };
		for (int i = 0; i < 3; ++i) {
			spawn();
			GameObject[] enemies = stage.objectLists[5];
			assertEquals(lanes[i], enemies[enemies.length - 1].worldX);
			assertEquals(stage.spawnQueue[i], enemies[enemies.length - 1].kind);
		}
		assertEquals(1, battle.nextLane);
		// No lane has been made ready again, so this call spawns nothing.
		spawn();
		assertEquals(3, field("spawnIndex"));
		battle.spawnLeftReady = true;
		// Five alive blocks even a ready lane, while at four it spawns.
		battle.enemiesAlive = 5;
		spawn();
		assertEquals(3, field("spawnIndex"));
		battle.enemiesAlive = 4;
		spawn();
		assertEquals(4, field("spawnIndex"));
		assertEquals(5, ((Number) Game.get(BattleScene.class, null, "maxEnemiesAlive")).intValue());
	}

	@Test
	public void shotsMeetOnlyTheListsOfTheirPassMask() throws Exception {
		GameObject enemy = at(1, 40, 40);
		stage.addObject(5, enemy);
		GameObject shot = at(7, 40, 40);
		// An enemy in list 5 stops a shot under the player's shot mask but not under the enemies';
		// the player's base is the reverse.
		assertTrue(stage.blockedBy(shot, 0, battle.playerShotMask, 0, false));
		assertFalse(stage.blockedBy(shot, 0, battle.enemyShotMask, 0, false));
		shot = at(7, battle.playerBase.worldX, battle.playerBase.worldY);
		assertFalse(stage.blockedBy(shot, 0, battle.playerShotMask, 0, false));
		assertTrue(stage.blockedBy(shot, 0, battle.enemyShotMask, 0, false));
		assertFalse(stage.blockedBy(battle.player, 0, battle.moveMask, 0, false));
		stage.removeObject(5, enemy);
	}

	@Test
	public void fastShotsStopSpeedingUpAtTheirOwnSizeInEveryDirection() throws Exception {
		// Kind 5 is 4 pixels a side and starts at 288 (4.5 pixels a tick): one step of 64 takes
		// it past its size. Vertical shots fly in the open column 4, horizontal ones in row 5.
		Class[] types = { int.class, int.class, int.class, int.class, int.class, boolean.class };
		int[] speeds = new int[4];
		for (int dir = 0; dir < 8; dir += 2) {
			// Vertical directions 0 and 4 start at pixel 72, 72, and horizontal 2 and 6 at 40, 88.
			int x = dir % 4 == 0 ? 72 << 6 : 40 << 6, y = dir % 4 == 0 ? 72 << 6 : 88 << 6;
			call("fireProjectile", types, new Object[] { Integer.valueOf(5), Integer.valueOf(dir), Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(0), Boolean.TRUE });
			GameObject shot = stage.objectLists[4][stage.objectLists[4].length - 1];
			for (int tick = 0; tick < 20; ++tick) {
				shot.setPosition(x, y);
				call("updatePlayerShots", new Class[0], new Object[0]);
			}
			// Up (0) and left (6) fly at negative velocity, so their sum is negated; every
			// direction ends at 288 + 64 = 352 and speeds up no more.
			speeds[dir >> 1] = dir == 0 || dir == 6 ? -shot.velX - shot.velY : shot.velX + shot.velY;
			stage.removeObject(4, shot);
		}
		assertArrayEquals(new int[] { 352, 352, 352, 352 }, speeds);
	}
}
