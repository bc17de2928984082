import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Boots the real GameMidlet in MicroEmulator's headless mode, as a fresh phone, and works its screens.
 * MicroEmulator's headless host runs one MIDlet a JVM: one Phone a test class.
 */
public class Phone {
	public final GameMidlet midlet;
	public final GameCanvas game;

	/** With ownFrames the MIDlet's timer is stopped and the test steps the frames itself, with the same foes' moves each run. */
	public Phone(boolean ownFrames) throws Exception {
		// With the system class loader, the MIDlet's classes are the same ones the tests link
		// against, so their statics are read directly.
		Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
		midlet = GameMidlet.instance;
		if (ownFrames) {
			// With the timer cancelled, frames run only when a test calls updateFrame, so nothing
			// races the checks.
			midlet.timer.cancel();
		}
		game = midlet.gameCanvas;
		// The seed is fixed so that random moves repeat from run to run.
		game.random.setSeed(0);
		waitFor(game);
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Display.setCurrent takes effect on the emulator's event thread. */
	public Displayable waitFor(Displayable screen) throws InterruptedException {
		// The wait lasts at most 300 × 10 ms = 3 s and returns whatever screen is current, so
		// callers compare or cast it themselves.
		for (int i = 0; i < 300 && current() != screen; i++) {
			Thread.sleep(10);
		}
		return current();
	}

	/** Waits for the screen that follows this one. */
	public Displayable next(Displayable screen) throws InterruptedException {
		// The same 3 s limit applies; if nothing follows in that time, the same screen comes back.
		for (int i = 0; i < 300 && current() == screen; i++) {
			Thread.sleep(10);
		}
		return current();
	}

	public void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			game.updateFrame();
		}
	}

	/** A key held for one frame. */
	public void press(int key) throws Exception {
		game.keyPressed(key);
		game.updateFrame();
		game.keyReleased(key);
	}

	/** A key held for some frames. */
	public void hold(int key, int count) throws Exception {
		game.keyPressed(key);
		frames(count);
		game.keyReleased(key);
	}

	/** Turns the pages of the scenes shown with 5 until play goes on. */
	public void dismiss() throws Exception {
		// At most 20 pages are turned, then the method fails if play (state 3) has not resumed.
		for (int i = 0; i < 20 && game.state == 8; i++) {
			press(GameCanvas.KEY_NUM5);
		}
		if (game.state != 3) {
			throw new AssertionError("state " + game.state + ", not 3");
		}
	}

	/** Runs frames until the game is in this state, at most a minute of game time. */
	public void until(int state) throws Exception {
		// At 50 ms a frame, 1200 frames make a minute; StartTest's 1500 ms after 30 frames bears
		// this out.
		for (int i = 0; i < 1200 && game.state != state; i++) {
			game.updateFrame();
		}
		if (game.state != state) {
			throw new AssertionError("state " + game.state + ", not " + state);
		}
	}

	/** From the title: New game, its scenes skipped with 0, Ready, then play on level 0. */
	public void newGame() throws Exception {
		menu();
		select(0);
		waitFor(game);
		until(8);
		press(GameCanvas.KEY_NUM0);
		until(3);
	}

	/** Continue, from the menu opened in play, with this record in the "save" store. */
	public void continueWith(byte[] values) throws Exception {
		// The record is written after New game, just before Continue, so it is the record Continue
		// reads.
		newGame();
		RecordStore.deleteRecordStore("save");
		RecordStore save = RecordStore.openRecordStore("save", true);
		save.addRecord(values, 0, values.length);
		save.closeRecordStore();
		game.keyPressed(GameCanvas.KEY_SOFTKEY1);
		waitFor(mainList());
		select(1);
		waitFor(game);
	}

	/** Keys typed in play, without frames between them. */
	public void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			// A digit's char code is its MIDP key code (KEY_NUM0 is 48), so "1234567890" presses
			// keys 1 to 0.
			game.keyPressed(keys.charAt(i));
			game.keyReleased(keys.charAt(i));
		}
	}

	/** Once the actor can be hurt, a fire bursts on its tile, as a cannonball's does where it lands. */
	public void burn(Actor actor) throws Exception {
		// The actor is waited for, up to 1200 frames, until it can be hurt (state 0).
		for (int i = 0; i < 1200 && actor.state != 0; i++) {
			game.updateFrame();
		}
		// Adding 8 before dividing by 16 finds the tile under the actor's middle; for example, pos
		// 24 gives tile 2.
		new FireSpread((actor.pos[0] + 8) / 16, (actor.pos[1] + 8) / 16, 0).startBurning(-1);
		// The burst is applied on the next frame.
		game.updateFrame();
	}

	public int score() throws Exception {
		return ((Integer) field(game, "score")).intValue();
	}

	/** A field the game keeps private. */
	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, never its superclasses.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The title screen, then a key: the main menu. */
	public List menu() throws Exception {
		// The logo lasts 30 frames, so the 31st frame is on the title, where a key opens the menu.
		frames(31);
		press(GameCanvas.KEY_NUM5);
		return (List) waitFor(mainList());
	}

	public List mainList() throws Exception {
		return (List) field(game, "mainList");
	}

	/** Picks an item of the main menu. */
	public void select(int item) throws Exception {
		List list = mainList();
		list.setSelectedIndex(item, true);
		// setSelectedIndex notifies no listener, so the select command is sent to the game by
		// hand.
		game.commandAction(List.SELECT_COMMAND, list);
	}

	/** Presses the soft key of the current screen's command with this label. */
	public void command(String label) throws Exception {
		Displayable screen = current();
		// MIDP gives Displayable no public way to read its commands or listener, so reflection
		// reaches MicroEmulator's own methods.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector all = (Vector) commands.invoke(screen);
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) listener.invoke(screen)).commandAction(c, screen);
				return;
			}
		}
		// An unknown label fails the test instead of being skipped.
		throw new AssertionError("no command " + label + " on " + screen);
	}
}
