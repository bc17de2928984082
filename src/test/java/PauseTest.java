/*
 * Starts play on level 0 and pauses with * into state 4. While paused, a held key neither moves
 * the player nor advances timeMillis. After resuming, the same 8 frames move him 16 pixels. Soft
 * key 2 opens the main menu, and its Back returns to play in state 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Pause with *, and the in-game menu on a soft key whose Back returns to the game. */
public class PauseTest {
	@Test
	public void starPausesAndResumesAndTheSoftKeyMenuReturnsToTheGame() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		phone.newGame();
		game.keyPressed(GameCanvas.KEY_STAR);
		assertEquals(4, game.state);
		long time = GameCanvas.timeMillis;
		phone.hold(GameCanvas.KEY_NUM8, 8);
		assertEquals(time, GameCanvas.timeMillis);
		assertEquals(16, game.player.pos[1]);
		game.keyPressed(GameCanvas.KEY_STAR);
		assertEquals(3, game.state);
		phone.hold(GameCanvas.KEY_NUM8, 8);
		assertEquals(32, game.player.pos[1]);

		game.keyPressed(GameCanvas.KEY_SOFTKEY2);
		assertSame(phone.mainList(), phone.waitFor(phone.mainList()));
		phone.command("Back");
		assertSame(game, phone.waitFor(game));
		assertEquals(3, game.state);
	}
}
