/*
 * Steps the start frame by frame. State 0 shows the logo, and state 1 arrives at 1500 ms of game
 * time with the first sound playing. The title is not yet blinking 16 frames in but is by 24. A
 * key then opens the seven-item main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** Start: the logo, the blinking title with music, a key: the main menu. */
public class StartTest {
	@Test
	public void startShowsLogoThenBlinkingTitleThenMenu() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		assertEquals(0, game.state);
		assertNotNull(game.logoImage);
		phone.until(1);
		assertEquals(1500, GameCanvas.timeMillis);
		assertEquals(Sound.SOUND_PLAYING, GameCanvas.sounds[0].getState());
		phone.frames(16);
		assertFalse(game.blinking);
		phone.frames(8);
		assertTrue(game.blinking);
		phone.press(GameCanvas.KEY_NUM1);
		List menu = (List) phone.waitFor(phone.mainList());
		assertEquals("Dexter", menu.getTitle());
		assertEquals(7, menu.size());
		assertEquals("New game", menu.getString(0));
		assertEquals("Exit", menu.getString(6));
	}
}
