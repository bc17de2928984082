/*
 * MIDlet entry point: the first start loads texts and tiles, shows the menu on the game canvas and
 * runs a game loop task on a timer. The static instance is used by shutdown and showError, so both
 * rely on startApp having set it.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	public static GameMidlet instance = null;
	public GameCanvas gameCanvas; // Главный холст игры
	public GameTask loopTask;
	public Timer timer = null;

	public GameMidlet()
	{
		
	}

	public void startApp()
	{
		// A later startApp, such as after a pause, skips setup.
		if (instance == null)
		{
			instance = this;
			try
			{
			    TextResources.loadTexts("/local.bin");
				gameCanvas = new GameCanvas(this);
				gameCanvas.loadTiles();
				gameCanvas.showMenu(true);
				Display.getDisplay(this).setCurrent(gameCanvas);
				loopTask = new GameTask(gameCanvas);
				timer = new Timer();
				// First tick runs at once, then every 50 ms, about 20 per second.
				timer.schedule(loopTask, 0, 50);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				showError(e.toString());
			}
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp()
	{
	}

	public static void shutdown()
	{
		if (instance.timer != null)
		{
			instance.timer.cancel();
		}
		instance.notifyDestroyed();
		// Clearing it lets a later startApp set everything up again.
		instance = null;
	}

	public static void showError(String message)
	{
		Alert alert =
			new Alert("An exception has occured", message, null, AlertType.ERROR);
		// The alert stays until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(instance).setCurrent(alert);
	}
}
