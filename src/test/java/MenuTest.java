/*
 * Shares one phone, booted once and opened on the main menu, across all its tests. Each test ends
 * with the menu showing, so any test can start from it. It covers the high-score screen, the
 * options form and its store, and the Help and About texts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** The main menu's own screens. */
public class MenuTest {
	private static Phone phone;

	@BeforeClass
	public static void boot() throws Exception {
		phone = new Phone(true);
		phone.menu();
	}

	@Test
	public void highScoresShowSixEmptyRowsAndAnyKeyReturns() throws Exception {
		List menu = phone.mainList();
		phone.select(2);
		HighScoreCanvas table = (HighScoreCanvas) phone.waitFor(phone.game.highScores);
		assertSame(phone.game.highScores, table);
		for (int i = 0; i < 6; i++) {
			assertEquals("---", table.names[i]);
			assertEquals(0, table.scores[i]);
		}
		// Any key returns from the table to the menu; 7 is one example.
		table.keyPressed(GameCanvas.KEY_NUM7);
		assertSame(menu, phone.waitFor(menu));
	}

	@Test
	public void optionsAreKeptAndReadAtTheNextStartAndMusicOffStopsIt() throws Exception {
		List menu = phone.mainList();
		assertEquals(Sound.SOUND_PLAYING, GameCanvas.sounds[0].getState());
		phone.select(3);
		Form options = (Form) phone.waitFor(phone.game.optionsForm);
		assertEquals("Options", options.getTitle());
		// Only the first two options are cleared, and the checks below show sound and sound
		// effects turned off while vibra stays on.
		phone.game.optionsGroup.setSelectedIndex(0, false);
		phone.game.optionsGroup.setSelectedIndex(1, false);
		phone.command("OK");
		assertSame(menu, phone.waitFor(menu));
		assertEquals(Sound.SOUND_STOPPED, GameCanvas.sounds[0].getState());
		RecordStore store = RecordStore.openRecordStore("settings", false);
		// The options are kept in the first byte of record 1 of the "settings" store, and with the
		// first two cleared that byte reads 4.
		assertEquals(4, store.getRecord(1)[0]);
		store.closeRecordStore();

		// The flags are forced on by hand before showMenu(true), so the asserts prove the options
		// were read again from the store.
		GameCanvas.soundEnabled = true;
		GameCanvas.sfxEnabled = true;
		phone.game.showMenu(true);
		assertFalse(GameCanvas.soundEnabled);
		assertFalse(GameCanvas.sfxEnabled);
		assertTrue(GameCanvas.vibraEnabled);
		assertFalse(phone.game.optionsGroup.isSelected(1));
	}

	@Test
	public void helpAndAboutShowTheirTextsAndBackReturns() throws Exception {
		showsTextThenBack(4, phone.game.helpForm, "Help", 53);
		showsTextThenBack(5, phone.game.aboutForm, "About", 54);
	}

	/**
	 * Opens a menu item and checks the form's title and its first item against text resource
	 * number text. Back then returns to the menu.
	 */
	private static void showsTextThenBack(int item, Form form, String title, int text) throws Exception {
		List menu = phone.mainList();
		phone.select(item);
		assertSame(form, phone.waitFor(form));
		assertEquals(title, form.getTitle());
		assertEquals(TextResources.getText(text), ((StringItem) form.get(0)).getText());
		phone.command("Back");
		assertSame(menu, phone.waitFor(menu));
	}
}
