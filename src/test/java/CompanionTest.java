import static org.junit.Assert.*;

import org.junit.Test;

/** Companions: level 2's walks right, level 5's walks to the exit and opens it. */
public class CompanionTest {
	/**
	 * Level 2's companion is the only one shown walking right; level 5's walks to the exit and
	 * opens it.
	 */
	@Test
	public void companionsWalkRightAndOpenTheExit() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		// level 2, lives 2, health 5, one fire of range 1, speed 1, no hints
		phone.continueWith(new byte[] {2, 2, 5, 1, 1, 1, 0});
		phone.until(3);
		assertEquals(112, game.companion.posX);
		// Forty frames move the companion 40 pixels right, so it walks one pixel a frame.
		phone.frames(40);
		assertEquals(152, game.companion.posX);
		assertEquals(144, game.companion.posY);
		phone.frames(40);
		assertEquals(game.mapPixelWidth, game.companion.posX);

		// Each code goes in once play (state 3) is on, and one frame lets the game act on it;
		// three codes take level 2 to 5.
		for (int level = 2; level < 5; level++) {
			phone.until(3);
			phone.type("1234567890");
			phone.frames(1);
		}
		assertEquals(5, game.level);
		phone.until(3);
		assertEquals(144, game.companion.posX);
		assertEquals(96, game.companion.posY);
		// The loop stops as soon as the exit opens, with 200 frames as the limit.
		for (int i = 0; i < 200 && !game.exitOpen; i++) {
			game.updateFrame();
		}
		assertTrue(game.exitOpen);
		assertEquals(game.exitPos[1], game.companion.posY);
		// exitPos holds pixels, and the map holds 16-pixel tiles, so dividing by 16 gives the
		// exit's tile.
		assertEquals(21, game.mapTiles[game.exitPos[0] / 16][game.exitPos[1] / 16]);
	}
}
