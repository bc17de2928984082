/*
 * Plays level 0 on exact frame counts. A fire laid at the start bursts, breaks blocks and leaves a
 * range pickup with its hint. A second fire reveals tile 43, where the key is picked up. Walking
 * right with the key opens the exit at 15,1, and leaving through it starts level 1 and writes the
 * save.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Play level 0: fires, blocks, pickups, hints, the key, the exit, the save and level 1. */
public class PlayTest {
	@Test
	public void fireBreaksBlocksPickupsCountAndTheKeyOpensTheExit() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		phone.newGame();
		// mapTiles is indexed by column and then row in 16-pixel tiles, so the player's start at
		// 16,16 is tile 1,1.
		assertEquals(0, game.mapTiles[2][1]);
		phone.hold(GameCanvas.KEY_NUM5, 1);
		assertEquals(22, game.mapTiles[1][1]);
		phone.hold(GameCanvas.KEY_NUM8, 16);
		assertEquals(48, game.player.pos[1]);
		// After the move, tile 22 holds for 44 frames and bursts on the 44th, lighting its
		// neighbours.
		phone.frames(43);
		assertEquals(22, game.mapTiles[1][1]);
		phone.frames(1);
		assertEquals(29, game.mapTiles[1][1]);
		assertEquals(32, game.mapTiles[1][2]);
		assertEquals(25, game.mapTiles[2][1]);
		// Eight frames later the flames are gone, and the tile at 3,1 beyond range 1 is still 0.
		phone.frames(8);
		assertEquals(16, game.mapTiles[1][1]);
		assertEquals(44, game.mapTiles[2][1]);
		assertEquals(0, game.mapTiles[3][1]);

		phone.hold(GameCanvas.KEY_NUM2, 16);
		phone.hold(GameCanvas.KEY_NUM6, 8);
		assertEquals(2, game.player.range);
		assertEquals(8, game.state);
		assertTrue(TextResources.getText(41).startsWith(((TextPager) Scene.scenes.elementAt(0)).pages[0]));
		phone.dismiss();

		phone.hold(GameCanvas.KEY_NUM5, 1);
		phone.hold(GameCanvas.KEY_NUM4, 8);
		phone.hold(GameCanvas.KEY_NUM8, 16);
		phone.frames(70);
		assertEquals(43, game.mapTiles[3][1]);
		phone.hold(GameCanvas.KEY_NUM2, 16);
		phone.hold(GameCanvas.KEY_NUM6, 16);
		assertTrue(game.player.hasKey);
		phone.dismiss();
		// At 8 frames per tile, eleven tiles bring him beside the exit, which opens on the
		// following frame.
		phone.hold(GameCanvas.KEY_NUM6, 8 * 11);
		assertFalse(game.exitOpen);
		phone.frames(1);
		assertTrue(game.exitOpen);
		assertEquals(21, game.mapTiles[15][1]);
		phone.hold(GameCanvas.KEY_NUM6, 9);
		assertEquals(1, game.level);
		assertEquals(6, game.state);
		RecordStore save = RecordStore.openRecordStore("save", false);
		byte[] values = save.getRecord(1);
		save.closeRecordStore();
		// The save bytes follow continueWith's order: 0 is the level, 4 the range and 6 the hint
		// flags. A cleared bit 4 means the range hint is no longer pending.
		assertEquals(1, values[0]);
		assertEquals(2, values[4]);
		assertEquals(0, values[6] & 4);
	}
}
