/*
 * Runs the game headless through GameHost and checks three things: fire presses drain an enemy's
 * hit points until flag 256 takes it out of the visible roles, the enemy's strikes carry the hero
 * through state 5 and the full fade back to state 2, and flag 3 is set just once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Fighting, game over and the animation-end trigger. */
public class FightTest {

	private GameHost game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/**
	 * Only the first visibleCount entries of visibleIds count; anything past that count is
	 * ignored.
	 */
	private boolean visible(int role) throws Exception {
		short[] ids = (short[]) game.get("visibleIds");
		for (int i = 0; i < game.getInt("visibleCount"); i++)
			if (ids[i] == role)
				return true;
		return false;
	}

	@Test
	public void strikesRemoveTheEnemy() throws Exception {
		game = GameHost.startNewGame();
		// At four pixels a frame, 28 frames take the hero from 56 to at most 168, past 152 and
		// near role 2.
		game.hold(GameHost.RIGHT, 28);
		assertTrue(game.heroAttrs()[8] > 152);
		short[] life = (short[]) GameHost.field(game.role(2), "status");
		// Each strike takes one point, so the presses leave 2, 1, 0. The four frames after each
		// press let the attack end, because Hero.move ignores fire while the hero is attacking.
		for (int left = 2; left >= 0; left--) {
			game.press(GameHost.FIRE);
			game.frames(4);
			assertEquals(left, life[0]);
		}
		assertEquals(256, GameHost.attrs(game.role(2))[2] & 256);
		game.frames(2);
		assertFalse("no longer updated or drawn", visible(2));
	}

	@Test
	public void theEnemyStrikesTheHeroUntilTheGameEnds() throws Exception {
		game = GameHost.startNewGame();
		game.hold(GameHost.RIGHT, 28);
		short[] life = (short[]) GameHost.field(game.get("hero"), "status");
		game.waitFor("state", 5, 30000);
		assertEquals(0, life[0]);
		assertEquals(256, game.heroAttrs()[2] & 256);
		game.waitFor("fadeAlpha", 255, 10000);
		game.frames(1);
		assertEquals("游戏结束", Boolean.TRUE, game.get("gameOverShown"));
		game.waitFor("state", 2, 10000);
	}

	@Test
	public void animationEndRunsTheScriptOnce() throws Exception {
		game = GameHost.startToMenu();
		game.press(GameHost.FIRE);
		game.waitFor("state", 4, 20000);
		assertEquals(0, game.flag(3));
		long end = System.currentTimeMillis() + 3000;
		while (game.flag(3) == 0) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		game.frames(20);
		assertEquals("its condition holds it to once", 1, game.flag(3));
	}
}
