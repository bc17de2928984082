/*
 * Types the next-level code and then the back code on level 0. Each takes effect on the following
 * frame, and the first one lands on level 1 in state 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level codes typed in play: 1234567890 next level, 0987654321 back one. */
public class LevelCodeTest {
	@Test
	public void codesMoveOneLevelOnAndBack() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		phone.newGame();
		phone.type("1234567890");
		phone.frames(1);
		assertEquals(1, game.level);
		assertEquals(6, game.state);
		phone.until(3);
		phone.type("0987654321");
		phone.frames(1);
		assertEquals(0, game.level);
	}
}
