/*
 * Plays level 11 from a saved record and burns its rival past its last health point. It then
 * follows the two ending scenes, the name form for the high-score table and the title screen that
 * comes after. The test steps every frame itself, so its frame counts and key presses decide where
 * each check lands.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Beating level 11's rival: the ending scenes, a name for the table, the ending picture on the title. */
public class EndingTest {
	@Test
	public void beatingTheLastRivalEndsTheGame() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		// level 11, lives 2, health 5, one fire of range 1, speed 1, no hints
		phone.continueWith(new byte[] {11, 2, 5, 1, 1, 1, 0});
		phone.until(3);
		// The game's random is seeded after the level starts, so the rival moves the same way on
		// each run.
		game.random.setSeed(11);
		Actor rival = (Actor) game.rivals.elementAt(0);
		// The loop runs health + 1 times; a rival with 5 health is burned 6 times.
		for (int life = rival.health; life >= 0; life--) {
			phone.burn(rival);
		}
		assertEquals(2, rival.state);
		phone.until(8);
		assertTrue(TextResources.getText(34).startsWith(((TextPager) Scene.scenes.elementAt(0)).pages[0]));
		phone.dismiss();
		// This is the same frame count RivalTest uses for a beaten rival to walk past the map's
		// width.
		phone.frames(game.mapPixelWidth / 8);
		assertEquals(8, game.state);
		assertEquals(9, Scene.savedMode);
		assertTrue(TextResources.getText(35).startsWith(((TextPager) Scene.scenes.elementAt(0)).pages[0]));
		// Pages turn with 5 until the ending's pager gives way to the scrolling text behind it.
		while (Scene.scenes.elementAt(0) instanceof TextPager) {
			phone.press(GameCanvas.KEY_NUM5);
		}
		assertTrue(Scene.scenes.elementAt(0) instanceof ScrollText);
		phone.press(GameCanvas.KEY_NUM5);

		assertEquals(1, game.state);
		// In state 1 the name form follows the game screen, and its first item is the name field.
		TextField name = (TextField) ((Form) phone.next(game)).get(0);
		name.setString("Dee");
		phone.command("OK");
		HighScoreCanvas table = (HighScoreCanvas) phone.waitFor(game.highScores);
		assertEquals("Dee", table.names[0]);
		table.keyPressed(GameCanvas.KEY_NUM1);
		assertSame(game, phone.waitFor(game));
		// On the title after the table, the ending picture is loaded and no turret sprites are
		// held.
		assertNotNull(game.endImage);
		assertNull(game.turretSprites);
	}
}
