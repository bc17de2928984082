import static org.junit.Assert.*;

import org.junit.Test;

/** Continue, from the menu opened in play: the saved level, stats, lives and hints. */
public class ContinueTest {
	@Test
	public void continueStartsTheSavedLevelWithTheSavedStats() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		// level 4, lives 3, health 2, fires 3, range 2, speed 2, every hint but the range one still to show
		phone.continueWith(new byte[] {4, 3, 2, 3, 2, 2, 1 | 2 | 8 | 16 | 32});
		assertEquals(4, game.level);
		assertEquals(3, game.lives);
		assertEquals(2, game.player.health);
		assertEquals(3, game.player.slots);
		assertEquals(2, game.player.range);
		assertEquals(40, game.player.speed);
		// The range hint is bit 4, the one left out of the hint byte, so its flag reads false.
		assertFalse(game.flagRangeFirst);
		assertTrue(game.flagFireFirst);
		phone.until(3);
		// The turrets of the saved level exist only once play (state 3) has begun.
		assertEquals(2, game.turrets.size());
	}
}
