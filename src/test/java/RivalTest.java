import static org.junit.Assert.*;

import org.junit.Test;

/** Level 3: the rival walks, lays fires, is beaten by fire, says so, walks off and opens the exit. */
public class RivalTest {
	@Test
	public void rivalLaysFiresIsBeatenWalksOffAndTheExitOpens() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		// level 3, lives 2, health 5, one fire of range 1, speed 1, no hints
		phone.continueWith(new byte[] {3, 2, 5, 1, 1, 1, 0});
		phone.until(3);
		// The seed is set after play starts, so the rival lays its fire at the same moment on
		// every run.
		game.random.setSeed(3);
		Actor rival = (Actor) game.rivals.elementAt(0);
		int x = rival.pos[0], y = rival.pos[1];
		boolean laid = false;
		// The loop stops at the first fire the rival itself owns.
		for (int i = 0; i < 1200 && !laid; i++) {
			game.updateFrame();
			laid = game.fires.size() > 0 && ((FireSpread) game.fires.elementAt(0)).owner == rival;
		}
		assertTrue(laid);
		// The rival has moved from its start by the time it lays the fire.
		assertTrue(rival.pos[0] != x || rival.pos[1] != y);

		// The first burn takes health 5 straight to 0 (state 1), and the second beats it (state 2)
		// for 50000 points.
		phone.burn(rival);
		assertEquals(0, rival.health);
		assertEquals(1, rival.state);
		phone.burn(rival);
		assertEquals(2, rival.state);
		assertEquals(50000, phone.score());
		phone.until(8);
		assertEquals(3, rival.state);
		assertTrue(TextResources.getText(14).startsWith(((TextPager) Scene.scenes.elementAt(0)).pages[0]));
		phone.dismiss();
		// The exit stays closed until the beaten rival has walked off the map.
		assertFalse(game.exitOpen);
		phone.frames(game.mapPixelWidth / 8);
		assertTrue(rival.pos[0] >= game.mapPixelWidth);
		assertTrue(game.exitOpen);
	}
}
