/*
 * Keeps a static queue of scenes: each new Scene appends itself, and element 0 is the one running.
 * pause() and showMessage() start the head, save game.state in savedMode, switch the game to state
 * 8 and set sceneState to 1. close() removes a finished scene and starts the next one, and
 * exitAll() drops the whole queue and recenters the camera on the player.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
/**
 * 1 while a scene is running and 0 otherwise; it keeps the head from being started twice.
 */
public static int sceneState = 0;
public static Vector scenes = new Vector();
public static GameCanvas game;
public static byte savedMode;
public static boolean dialogsEnabled = true;
public Scene() {
	scenes.addElement( this );
}
public static void setGame( GameCanvas g ) {
	game = g;
}
public static void pause() {
	if( scenes.size() > 0 ) {
		((Scene)scenes.elementAt(0)).start();
		savedMode = game.state;
		game.state = 8;
		game.gameAction = -1;
		sceneState = 1;
	}
}
public static void showMessage( int id ) {
	if( !dialogsEnabled ) {
		return;
	}
	// Each id queues pagers built from fixed text entries; an id outside 1..11 adds nothing, so
	// the start below relies on a scene already being queued.
	switch( id ) {
	case 1:
		new TextPager( 0, TextResources.getText(41) );
		break;
	case 2:
		new TextPager( 0, TextResources.getText(39) );
		break;
	case 3:
		new TextPager( 0, TextResources.getText(42) );
		break;
	case 4:
		new TextPager( 0, TextResources.getText(37) );
		break;
	case 5:
		new TextPager( 0, TextResources.getText(40) );
		break;
	case 6:
		new TextPager( 0, TextResources.getText(38) );
		break;
	case 7:
		new TextPager( 1, TextResources.getText(14) );
		break;
	case 8:
		new TextPager( 1, TextResources.getText(24) );
		break;
	case 9:
		new TextPager( 0, TextResources.getText(25) );
		break;
	case 10:
		new TextPager( 1, TextResources.getText(34) );
		break;
	case 11:
		new TextPager( 0, TextResources.getText(35) );
		new ScrollText( TextResources.getText(36) );
		break;
	}
	// Skipped while a scene is running, so a message raised mid-scene only queues up and does not
	// overwrite savedMode.
	if( sceneState != 1 ) {
		((Scene)scenes.elementAt(0)).start();
		savedMode = game.state;
		game.state = 8;
		game.gameAction = -1;
		sceneState = 1;
	}
}
public static void exitAll() {
	if( sceneState == 1 && scenes.size() > 0 ) {
		// Cutting the queue to its head first leaves close() no next scene to start.
		scenes.setSize( 1 );
		((Scene)scenes.elementAt(0)).close();
	}
	scenes.removeAllElements();
	sceneState = 0;
	game.centerCamera( game.player.pos[0] + game.mapOffsetX, game.player.pos[1] + game.mapOffsetY );
}
public abstract void start();
public abstract void update();
public abstract void paint( Graphics g );
public void close() {
	game.drawHUD = true;
	// Removing this scene makes the next one element 0, which is started at once.
	scenes.removeElement( this );
	System.gc();
	if( scenes.size() > 0 ) {
		((Scene)scenes.elementAt(0)).start();
	}
}
}
