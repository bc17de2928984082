/*
 * Boots with the MIDlet's own timer running and picks item 6 from the menu. A cancelled timer
 * refuses new tasks with IllegalStateException, which shows the timer was stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the menu destroys the MIDlet and stops its timer. */
public class ExitTest {
	@Test
	public void exitDestroysTheMidletAndStopsItsTimer() throws Exception {
		Phone phone = new Phone(false);
		GameMidlet midlet = phone.midlet;
		// The timer drives the frames here, so the test sleeps until the title state 1 is reached.
		while (phone.game.state != 1) {
			Thread.sleep(20);
		}
		phone.game.keyPressed(GameCanvas.KEY_NUM1);
		phone.waitFor(phone.mainList());
		phone.select(6);
		assertNull(GameMidlet.instance);
		try {
			midlet.timer.schedule(new GameTask(phone.game), 0);
			fail("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}
}
