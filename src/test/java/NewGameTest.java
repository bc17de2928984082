import static org.junit.Assert.*;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** New game: the slide, level 0's scenes (5 turns a page, 0 skips them all), Ready, play. */
public class NewGameTest {
	@Test
	public void newGameSlidesInPlaysTheScenesThenReady() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		phone.menu();
		phone.select(0);
		phone.waitFor(game);
		// New game begins with the slide (state 2), and 37 frames bring the level 0 scenes (state
		// 8).
		assertEquals(2, game.state);
		phone.frames(37);
		assertEquals(8, game.state);
		assertEquals(0, game.level);
		assertTrue(Scene.scenes.elementAt(0) instanceof ScrollText);
		// On the scrolling text, 5 moves on to the dialogue, and inside the dialogue each 5 turns
		// one page.
		phone.press(GameCanvas.KEY_NUM5);
		TextPager dialogue = (TextPager) Scene.scenes.elementAt(0);
		assertTrue(TextResources.getText(1).startsWith(dialogue.pages[0]));
		phone.press(GameCanvas.KEY_NUM5);
		assertEquals(1, dialogue.pageIndex);
		// 0 drops every queued scene at once and goes to Ready (state 6), which lasts 30 frames
		// before play.
		phone.press(GameCanvas.KEY_NUM0);
		assertEquals(0, Scene.scenes.size());
		assertEquals(6, game.state);
		phone.frames(30);
		assertEquals(3, game.state);

		// the ending's dialogue with its scrolling text behind: 0 skips both, the map shows and the typing sound stops
		Scene.showMessage(11);
		phone.press(GameCanvas.KEY_NUM0);
		assertTrue(game.drawMap);
		assertEquals(Sound.SOUND_STOPPED, GameCanvas.sounds[1].getState());
	}
}
