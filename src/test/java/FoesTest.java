import static org.junit.Assert.*;

import org.junit.Test;

/** Level 6: flowers wander, pikeballs chase, touching one hurts, a fire kills them for score. */
public class FoesTest {
	@Test
	public void flowersWanderPikeballsChaseHurtAndBurn() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		// level 6, lives 1, health 1, one fire of range 2, speed 1, no hints
		phone.continueWith(new byte[] {6, 1, 1, 1, 2, 1, 0});
		phone.until(3);
		// The seed is reset once play starts, so the flower wanders and the pikeball chases the
		// same way on every run.
		game.random.setSeed(1);
		Monster pikeball = (Monster) game.monsters.elementAt(0);
		Monster flower = (Monster) game.monsters.elementAt(1);
		assertEquals(1, pikeball.kind);
		assertEquals(0, flower.kind);
		int flowerX = flower.x, flowerY = flower.y;

		// The player lays a fire and walks three tiles down out of its reach, to y 64.
		phone.hold(GameCanvas.KEY_NUM5, 1);
		phone.hold(GameCanvas.KEY_NUM8, 24);
		assertEquals(64, game.player.pos[1]);
		// The pikeball has moved more than a tile left from x 80, toward the player.
		assertTrue(pikeball.x < 80 - 20);
		assertTrue(flower.x != flowerX || flower.y != flowerY);
		// Thirty-seven more frames let the fire burst and kill the pikeball for 5000 points.
		phone.frames(37);
		assertEquals(1, pikeball.state);
		assertEquals(5000, phone.score());

		// With health 1, the first touch by the flower ends him within at most 1200 frames.
		for (int i = 0; i < 1200 && game.player.health > 0; i++) {
			game.updateFrame();
		}
		assertEquals(0, game.player.health);
		assertEquals(1, game.player.state);
	}
}
