/*
 * Starts level 2 and checks the private popup field. After SOFT_LEFT the popup comes back as a new
 * object while energy stays the same, and SOFT_RIGHT then leaves to the options scene.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** From level 2 on, the trial popup holds the battle; its right soft key leaves to the menu. */
public class TrialTest {
	@Test
	public void theTrialPopupReopensEveryTickAndLeavesToTheMenu() throws Exception {
		Game.start();
		final BattleScene battle = Game.playLevel(2);
		final Game.Check popupOpen = new Game.Check() {
			boolean ok() throws Exception {
				return Game.get(BattleScene.class, battle, "popup") != null;
			}
		};
		Game.waitFor("the popup", popupOpen);
		final Object first = Game.get(BattleScene.class, battle, "popup");
		// Energy is read before the dismissal so the later compare shows it did not change while
		// the popup cycled.
		Object energy = Game.get(BattleScene.class, battle, "energy");
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("the popup again", new Game.Check() {
			boolean ok() throws Exception {
				Object popup = Game.get(BattleScene.class, battle, "popup");
				// The identity compare with first tells a reopened popup apart from the one still
				// shown.
				return popup != null && popup != first;
			}
		});
		assertEquals(energy, Game.get(BattleScene.class, battle, "energy"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitForScene(OptionsScene.class);
	}
}
