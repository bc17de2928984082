/*
 * Boots once into level 0 and runs four checks against that one shared game: fire on the map,
 * level codes, extra lives and the high-score table. The map, the score and the table carry over
 * between tests, so a test that needs play first waits for state 3.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on: fires, level codes, extra lives and the high-score table, on level 0. */
public class RulesTest {
	private static Phone phone;
	private static GameCanvas game;

	@BeforeClass
	public static void boot() throws Exception {
		phone = new Phone(true);
		game = phone.game;
		phone.newGame();
	}

	@Test
	public void fireStopsAtWallsAndBlocksIgnitesFuseAndBreaksBlocks() throws Exception {
		phone.until(3);
		// These create one fire at tile 5,3 and another at 5,5 for the first fire's flames to
		// reach.
		FireSpread fire = new FireSpread(5, 3, 3);
		FireSpread fuse = new FireSpread(5, 5, 1);
		// startBurning(-1) spreads the flames at once along row 3 from 3 to 7 and up to 5,1,
		// stopping before 8,3 and 5,0. It also sets the second fire to state 1.
		fire.startBurning(-1);
		assertEquals(30, game.mapTiles[4][3]);
		assertEquals(25, game.mapTiles[3][3]);
		assertEquals(25, game.mapTiles[7][3]);
		assertEquals(19, game.mapTiles[8][3]);
		assertEquals(33, game.mapTiles[5][1]);
		assertEquals(1, game.mapTiles[5][0]);
		assertEquals(1, fuse.state);
		assertEquals(4, fire.scanBottom);
		// After 8 frames the flames burn out: the block at 3,3 turns to tile 45, the burnt tiles
		// go back to 19, and no fires remain.
		phone.frames(8);
		assertEquals(45, game.mapTiles[3][3]);
		assertEquals(19, game.mapTiles[7][3]);
		assertEquals(19, game.mapTiles[4][3]);
		assertEquals(0, game.fires.size());
	}

	@Test
	public void aMistypedLevelCodeStartsAgain() throws Exception {
		phone.until(3);
		byte level = game.level;
		// A wrong digit resets the code, so after 1239 the full code still moves one level on.
		phone.type("1239");
		phone.frames(1);
		assertEquals(level, game.level);
		phone.type("1234567890");
		phone.frames(1);
		assertEquals(level + 1, game.level);
		phone.until(3);
		phone.type("0987654321");
		phone.frames(1);
		// The extra 0 press leaves the level where the back code put it.
		phone.press(GameCanvas.KEY_NUM0);
		assertEquals(level, game.level);
	}

	@Test
	public void everyQuarterMillionPointsGiveALife() throws Exception {
		int lives = game.lives;
		// The 999 stays short of the extra life, and the 1 added next crosses the threshold
		// exactly. Another 999 then stays short of the next one.
		game.addScore(999, 0, 0);
		assertEquals(lives, game.lives);
		game.addScore(1, 0, 0);
		assertEquals(lives + 1, game.lives);
		game.addScore(999, 0, 0);
		assertEquals(lives + 1, game.lives);
	}

	@Test
	public void highScoresGoInOrderAndPushTheRestDown() throws Exception {
		HighScoreCanvas table = game.highScores;
		// A score of 0 earns no place, so addScore returns false and shows no name form.
		assertFalse(table.addScore(0, game));
		enter(table, 300, "C");
		enter(table, 500, "A");
		enter(table, 400, "B");
		// The label counts places from 1. The 400 entered last lands between 500 and 300 and
		// pushes 300 down to index 2.
		assertEquals("Place 2 with 400 points. Your name:", table.nameField.getLabel());
		assertEquals("A", table.names[0]);
		assertEquals("B", table.names[1]);
		assertEquals("C", table.names[2]);
		assertEquals(300, table.scores[2]);
		assertEquals(0, table.scores[3]);
		table.keyPressed(GameCanvas.KEY_NUM1);
		phone.waitFor(game);
	}

	/**
	 * Waits for the name form to replace the current screen, fills in the name, confirms with OK
	 * and waits for the table again.
	 */
	private static void enter(HighScoreCanvas table, int score, String name) throws Exception {
		Displayable shown = phone.current();
		assertTrue(table.addScore(score, game));
		phone.next(shown);
		table.nameField.setString(name);
		phone.command("OK");
		phone.waitFor(table);
	}
}
