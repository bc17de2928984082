/*
 * Advances the game one frame on each Timer tick.
 */
import java.util.TimerTask;

public class GameTask extends TimerTask {
public GameCanvas game;
public GameTask( GameCanvas g ) {
	game = g;
}
public void run() {
	try {
		game.updateFrame();
	} catch( Exception e ) {
		// Catching here keeps an exception from ending the Timer thread.
		e.printStackTrace();
	}
}
}
