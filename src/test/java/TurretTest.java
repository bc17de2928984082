import static org.junit.Assert.*;

import org.junit.Test;

/** Level 2: the turret turns, its cannonballs burst into fire, fires stun it, it dies and the exit opens. */
public class TurretTest {
	@Test
	public void turretTurnsShootsIsStunnedDiesAndOpensTheExit() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		// level 2, lives 2, health 5, one fire of range 1, speed 1, no hints
		phone.continueWith(new byte[] {2, 2, 5, 1, 1, 1, 0});
		phone.until(3);
		game.random.setSeed(2);
		Enemy turret = (Enemy) game.turrets.elementAt(0);
		byte facing = turret.frame;
		FireSpread landed = null;
		for (int i = 0; i < 100 && landed == null; i++) {
			game.updateFrame();
			for (int j = 0; j < game.fires.size(); j++) {
				FireSpread fire = (FireSpread) game.fires.elementAt(j);
				// A fire with no owner is a cannonball's burst, as Phone.burn makes one.
				landed = fire.owner == null ? fire : landed;
			}
		}
		assertNotNull(landed);
		assertTrue(turret.frame != facing);

		// He walks four tiles right toward the turret.
		phone.hold(GameCanvas.KEY_NUM6, 32);
		// Each round he lays a fire next to the turret and steps away: the first burst stuns it,
		// and the second kills it (state 1).
		for (int hit = 0; hit < 2; hit++) {
			phone.hold(GameCanvas.KEY_NUM8, 16);
			phone.hold(GameCanvas.KEY_NUM5, 1);
			phone.hold(GameCanvas.KEY_NUM2, 16);
			phone.hold(GameCanvas.KEY_NUM6, 16);
			// The burst lands on the 29th frame of this wait, never sooner.
			phone.frames(28);
			assertEquals(Boolean.FALSE, Phone.field(turret, "stunned"));
			phone.frames(1);
			assertEquals(hit == 0, Phone.field(turret, "stunned"));
			assertEquals(hit, turret.state);
			// Once the flames clear, he walks back to where the round began.
			phone.frames(40);
			phone.hold(GameCanvas.KEY_NUM4, 16);
		}
		assertEquals(0, game.turrets.size());
		assertTrue(game.exitOpen);
	}
}
