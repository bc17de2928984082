/*
 * Starts level 0 from a record with one life and one health point. The player is caught by his own
 * fires twice, once costing the life and once ending the game. Play then goes to the name form,
 * the high-score table and its record store. Continue then restarts level 0 with score 0 and one
 * life.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Hurt by his own fires: health, flicker, a life, Game Over, the name, the table, Continue. */
public class HurtTest {
	@Test
	public void hitsCostHealthThenALifeThenTheGameAndAskANameForTheTable() throws Exception {
		Phone phone = new Phone(true);
		GameCanvas game = phone.game;
		// level 0, lives 1, health 1, one fire of range 1, speed 1, no hints
		phone.continueWith(new byte[] {0, 1, 1, 1, 1, 1, 0});
		phone.until(8);
		// The 0 key skips level 0's opening scenes at once.
		phone.press(GameCanvas.KEY_NUM0);
		phone.until(3);
		phone.hold(GameCanvas.KEY_NUM5, 1);
		phone.hold(GameCanvas.KEY_NUM8, 16);
		// The fire laid before the move burns in these frames, and the score reads 250 afterwards.
		phone.frames(52);
		assertEquals(250, phone.score());
		phone.hold(GameCanvas.KEY_NUM2, 16);

		phone.hold(GameCanvas.KEY_NUM5, 1);
		// A fire laid where he stands leaves health at 1 after 60 frames, and the 61st frame takes
		// it to 0.
		phone.frames(60);
		assertEquals(1, game.player.health);
		phone.frames(1);
		assertEquals(0, game.player.health);
		assertEquals(1, game.player.state);
		// In state 1 the player flickers, so his visibility flips on the next frame.
		boolean shown = game.player.visible;
		phone.frames(1);
		assertEquals(!shown, game.player.visible);

		phone.frames(60);
		phone.hold(GameCanvas.KEY_NUM5, 1);
		phone.frames(61);
		// The second hit leaves state 2, spends the last life, and starts a Tween before play at
		// tile 16,16.
		assertEquals(2, game.player.state);
		phone.until(8);
		assertEquals(0, game.lives);
		assertTrue(Scene.scenes.elementAt(0) instanceof Tween);
		assertEquals(16, game.player.pos[0]);
		assertEquals(16, game.player.pos[1]);
		phone.until(3);

		phone.frames(50);
		phone.hold(GameCanvas.KEY_NUM5, 1);
		phone.until(5);
		assertEquals(0, game.lives);
		// Soft key 1 in state 5 leads to the table's name form, which is the table's own
		// nameField.
		game.keyPressed(GameCanvas.KEY_SOFTKEY1);
		HighScoreCanvas table = game.highScores;
		TextField name = (TextField) ((Form) phone.next(game)).get(0);
		assertSame(table.nameField, name);
		name.setString("Ann");
		phone.command("OK");
		assertSame(table, phone.waitFor(table));
		assertEquals("Ann", table.names[0]);
		assertEquals(250, table.scores[0]);
		// The table is kept in the store "Dexter HighScore". Its record 1 starts with the top
		// score as an int, followed by the name as UTF.
		RecordStore store = RecordStore.openRecordStore("Dexter HighScore", false);
		java.io.DataInputStream record = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(250, record.readInt());
		assertEquals("Ann", record.readUTF());
		table.keyPressed(GameCanvas.KEY_NUM1);
		phone.waitFor(phone.mainList());
		// Item 1 of the main menu is Continue.
		phone.select(1);
		phone.waitFor(game);
		assertEquals(0, game.level);
		assertEquals(0, phone.score());
		assertEquals(1, game.lives);
	}
}
