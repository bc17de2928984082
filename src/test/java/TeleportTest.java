import static org.junit.Assert.*;

import org.junit.Test;

/** Level 10: a teleport marker moves the player to its target with a camera pan and its hint. */
public class TeleportTest {
	@Test
	public void markerMovesThePlayerWithAPanAndAHint() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		// level 10, lives 2, health 1, one fire of range 1, speed 1, only the teleport hint still to show
		phone.continueWith(new byte[] {10, 2, 1, 1, 1, 1, 32});
		phone.until(3);
		// Walking 64 pixels down and then right brings him onto the marker, which puts him at
		// 16,112 and starts the pan.
		phone.hold(GameCanvas.KEY_NUM8, 32);
		phone.hold(GameCanvas.KEY_NUM6, 64);
		assertEquals(16, game.player.pos[0]);
		assertEquals(112, game.player.pos[1]);
		assertEquals(8, game.state);
		assertTrue(Scene.scenes.elementAt(0) instanceof Tween);
		// The pan takes 20 frames, then the teleport hint shows once.
		phone.frames(20);
		TextPager hint = (TextPager) Scene.scenes.elementAt(0);
		assertTrue(TextResources.getText(38).startsWith(hint.pages[0]));
		// The hint flag clears when the hint shows, so it will not show again.
		assertFalse(game.flagTeleportFirst);
		phone.dismiss();
	}
}
