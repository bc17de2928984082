/*
 * Runs a tile-based action game on a Nokia full-screen canvas. A thread loops in run, calling
 * updateFrame every 50 ms; updateFrame advances a byte state machine (logo, title, transition,
 * play, pause, game over, ready, scene, finished) and then repaints. Images and maps come from
 * packed resource files through the static openResource, readResource and closeResource trio, and
 * a pack must be open before any read. loadTiles and loadMap fill the sprite tables and the
 * mapTiles and mapBackup grids that paint, hasTileFlag, breakTile and collectTile all share.
 * commandAction drives the menu screens, reads and writes the "save" and "settings" record stores,
 * and starts levels through startLevel.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements CommandListener, Runnable {

	/**
	 * keyPressed matches these digit sequences against keyBuffer during state 3. A full match of
	 * entry 0 moves up one level and a full match of entry 1 moves down one, both through
	 * restartPending.
	 */
	public final static String CODES[] = {
		"1234567890", 
		"0987654321", 
	};
	
	/**
	 * Holds the digits typed so far towards one of CODES. It is reset to empty after a full match,
	 * or as soon as no code starts with it.
	 */
	public String keyBuffer = "";
	
	
	// the tile flags: breakable, walkable, walkable for flowers
	public boolean[][] tileFlags;
	/**
	 * hasTileFlag returns these for off-map coordinates, indexed like the second dimension of
	 * tileFlags. Because all three are false, a cell outside the map never counts as having flag
	 * 0, 1 or 2.
	 */
	private boolean[] outsideFlags = {false, false, false};
	
	// sound and vibration settings
	public static boolean vibraEnabled = true;
	/**
	 * sfxEnabled gates sounds 1 to 6 in playSound, and soundEnabled gates only sound 0. The three
	 * flags are stored as bits 1 (sound), 2 (sfx) and 4 (vibra) of the single "settings" byte.
	 */
	public static boolean sfxEnabled = true;
	public static boolean soundEnabled = true;

	/**
	 * backCommand and okCommand are both of type BACK, so commandAction tells them apart only by
	 * reference. menuCommand even shares backCommand's label.
	 */
	private Command backCommand = new Command(TextResources.getText(52), Command.BACK, 1);
	private Command okCommand = new Command(TextResources.getText(51), Command.BACK, 1);
	private Command menuCommand = new Command(TextResources.getText(52), Command.BACK, 1);
	
	// menu controls
	private List mainList;
	/**
	 * commandAction finds the chosen entry by comparing its label text with these entries. Index 0
	 * resets stats to level 0, 1 loads the save, 2 shows scores, 3 to 5 open the options, help and
	 * about forms, and 6 shuts down. Two equal labels would make the later entry unreachable.
	 */
	private String[] menuItems = {
		TextResources.getText(44),
		TextResources.getText(45),
		TextResources.getText(46),
		TextResources.getText(47),
		TextResources.getText(48),
		TextResources.getText(49),
		TextResources.getText(50),
	};
	/**
	 * When this is false, or in states 8 and 2, keyPressed turns a soft-key press into a KEY_NUM5
	 * press. It is cleared by showMenu and set again when the title screen starts.
	 */
	private boolean menuActive = true;
	public HighScoreCanvas highScores;
	public Form optionsForm;
	public Form helpForm;
	public Form aboutForm;
	public ChoiceGroup optionsGroup;
	public Image logoImage;
	public Image endImage;
	public boolean resourcesLoaded = false;
	/**
	 * Visibility of the title-screen prompt. updateFrame keeps it shown for 800 ms of game time
	 * and hidden for 400 ms.
	 */
	public boolean blinking = true;
	/**
	 * Horizontal shift of the splash image in state 2. It grows by screenWidth / 30 per frame: on
	 * a 128-pixel screen that is 4 per frame, so it passes 128 after 33 frames and the level
	 * starts.
	 */
	public int scrollX = 0;
	
	/**
	 * The game clock. updateFrame advances it by a fixed 50 per frame instead of reading the
	 * system time, so every timer counts frames. It does not move while the game is paused (state
	 * 4).
	 */
	public static long timeMillis;
	public short fieldWidth = 160;
	public short fieldHeight = 160;
	public short screenWidth;
	public short screenHeight;
	
	// the screen area used for the playfield and the hud
	public short viewWidth;
	public short viewHeight;
	public short viewX;
	public short viewY;
	public short viewCenterX;
	public short viewCenterY;
	
	/**
	 * Position and size of the HUD strip, which loadTiles places directly below the playfield
	 * view.
	 */
	public short barX;
	public short barY;
	public short barWidth;
	public short barHeight;

	/**
	 * Pixel margin added to the player position when the camera is centred and when the respawn
	 * Tween is placed.
	 */
	public short mapOffsetX;
	public short mapOffsetY;
	/**
	 * The map size is read as an int and then narrowed to a byte, so maps stay within 127 columns
	 * and 127 rows.
	 */
	public byte mapCols;
	public byte mapRows;
	
	public Random random;
	public Font font;
	
	// miscellaneous images
	public Image portraitImage;
	public Image cannonballImage;
	public Image skipImage;
	public Image exitImage;
	
	public ImageSlice[] numSprites;
	
	// static game image slices
	public ImageSlice[] tileSprites;
	public ImageSlice[] breakSprites;
	public ImageSlice[] fuseSprites;
	public ImageSlice[] turretSprites;
	public ImageSlice[] explosionSprites;
	public ImageSlice[] deedeeSprites;
	public ImageSlice[][] flameSprites;
	/**
	 * loadMap fills slot 0 from flyer.png for monster type 0 and slot 1 from robot.png for monster
	 * type 1.
	 */
	public ImageSlice[][] enemySprites = new ImageSlice[2][];
	public ImageSlice[][] dextorSprites = new ImageSlice[3][];
	private GameMidlet midlet;
	/**
	 * mapTiles is indexed [column][row]. mapBackup holds the tile hidden under each cell, and 61
	 * means nothing is hidden there.
	 */
	public byte[][] mapTiles;
	public byte[][] mapBackup;
	
	// current game state
	public byte state;
	public byte level;
	private int score = 0;
	/**
	 * Points gained since the last extra life. addScore grants a life and resets it to zero once
	 * it reaches 250000.
	 */
	private int scoreCounter;
	public int intervalMillis = 200;
	public byte lives;
	/**
	 * Pixel position of the exit tile, or -1 and -1 when the map has none. openExit checks for
	 * that value before acting.
	 */
	public short[] exitPos = new short[2];
	/**
	 * The timeMillis value when the current state or blink phase began. The timers compare against
	 * it.
	 */
	public long stateStartMillis = 0;
	public long intervalStartMillis = 0;
	public long messageStartTime;
	public long blinkStartMillis;
	/**
	 * The action of the key held down now, from getGameAction. It is -1 when no key is held,
	 * because keyReleased clears it.
	 */
	public int gameAction;
	/**
	 * paint draws the HUD bar only while this is set and then clears it. Any change to lives,
	 * stats or score must set it again.
	 */
	public boolean drawHUD;
	public boolean drawMap = true;
	public boolean exitOpen;
	public boolean blinkOn = false;
	
	// the player's stats and lives at the level's start (stored as level progress)
	public byte startSlots = 1;
	public byte startRange = 1;
	public byte startSpeed = 1;	
	public byte startHealth = 1;
	public byte startLives = 3;
	
	// message display flags (stored with the progress)
	public boolean flagRangeFirst = true;
	/**
	 * Each flag is true until its first-time message has been shown. saveGame packs them into bits
	 * of save byte 6.
	 */
	public boolean flagFireFirst = true;
	public boolean flagSpeedFirst = true;
	public boolean flagHealthFirst = true;
	public boolean flagKeyFirst = true;
	public boolean flagTeleportFirst = true;
	
	public Actor player;
	public Walker companion = null;
	public Vector rivals = new Vector();
	public Vector monsters = new Vector();
	public Vector fires = new Vector();
	public Vector turrets = new Vector();
	public Vector markers = new Vector();
	public Vector effects = new Vector();
	/**
	 * Toggled every 300 ms of game time. paint then draws or omits a white outline around pickup
	 * tiles.
	 */
	public boolean pickupHighlight;
	/**
	 * Pixel position of the door tile, where loseLife respawns the player.
	 */
	public short doorX;
	public short doorY;
	/**
	 * Both counters are reset at the start of every frame, so repeated hits in one frame score
	 * more. The third tile broken in a frame scores 250 * 3 = 750, and the second monster burned
	 * scores 250 * 40 = 10000.
	 */
	private int tileCounter = 0;
	private int monsterCounter = 0;
	/**
	 * Set by the cheat codes in keyPressed. The next updateFrame restarts the level and clears it.
	 */
	public boolean restartPending = false;
	
	// sound resources
	public static Sound[] sounds;
	
	/**
	 * Map size in pixels and the camera. cameraX and cameraY are the screen offsets of the map's
	 * top-left corner, so they are zero or negative when the map is larger than the view.
	 * cameraRight and cameraBottom hold cameraX + mapPixelWidth and cameraY + mapPixelHeight.
	 */
	public int mapPixelWidth;
	public int mapPixelHeight;
	public int cameraX;
	public int cameraY;
	public int cameraRight;
	public int cameraBottom;
	public int cameraTargetX;
	public int cameraTargetY;

	public GameCanvas(GameMidlet midlet) throws Exception {
		
		// Sets the Nokia display lights to full level, 100 on the API's 0 to 100 scale.
		DeviceControl.setLights(0, 100);

		// get the base game and font
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
		// get the screen size
		screenWidth = (short)getWidth();
		screenHeight = (short)getHeight();
		
		// give the enemies access to the game
		Enemy.game = this;
		// numbers.png is read from res1.pak, so the pack has to be open before readResource is
		// called below.
		openResource("/res1.pak");
		
		// init the sounds
		loadSounds();
		
		// init the menu handler to hold hiscores and settings
		highScores = new HighScoreCanvas(this.midlet);
		
		// load the digit sprites
		byte[] raw;
		// numbers.png is a strip of ten 5x7 cells. Slice i is the glyph drawNumber uses for the
		// character '0' + i.
		raw = readResource("numbers.png");
		int num = 10;
		Image numImage = DirectUtils.createImage(raw, 0, raw.length);
		numSprites = new ImageSlice[num];
		for (int i = 0; i < num; i++) {
			numSprites[i] = new ImageSlice(numImage, i, 0, 5, 7);
		}
		raw = null;
	}

	/**
	 * Draws a string with 5-pixel steps, turning each character into an index into numSprites.
	 * Only '0' to '9' are valid; any other character gives an index outside 0 to 9.
	 */
	public void drawNumber(Graphics g, String s, int x, int y) {
		for (int i = 0, x1 = x, y1 = y, l1 = s.length(); i < l1; i++, x1 += 5) {
			numSprites[s.charAt(i) - '0'].draw(g, x1, y1);
		}
	}
	
	/**
	 * Adds 250 points per unit of len, shows a floating Countdown at (x, y) and may grant an extra
	 * life. For example, len 3 adds 750 to both score and scoreCounter.
	 */
	public void addScore(int len, int x, int y) {
		int scoreIncrement = 250 * len;
		effects.addElement(new Countdown(scoreIncrement, x, y));
		score += scoreIncrement;
		scoreCounter += scoreIncrement;
		if(scoreCounter >= 250000) {
			lives++;
			scoreCounter = 0;
		}
		drawHUD = true;
	}
	
	public void setMapTile(byte type, int col, int row) {
		mapTiles[col][row] = type;
	}
	
	/**
	 * Initialises the canvas, loading the images and setting defaults.
	 * 
	 * @throws Exception 
	 */
	public void loadTiles() throws Exception {
		
		// load the graphics
		byte[] raw;
		// Returns at once if res1.pak is still the open pack. Equal string literals are one shared
		// instance, so openResource's reference comparison matches them.
		openResource("/res1.pak");
		
		// the area in the screen reserved for the playfield and hud
		mapOffsetX = 8;
		mapOffsetY = 8;
		barHeight = 16;
		barWidth = screenWidth;
		viewWidth = screenWidth;
		viewHeight = (short)(screenHeight - barHeight);
		viewX = 0;
		viewY = 0;
		viewCenterX = (short)(viewWidth / 2);
		viewCenterY = (short)(viewHeight / 2);
		barX = viewX;
		barY = (short)(viewY + viewHeight);
		
		// load the tile properties
		random = new Random();
		// tiles.prop holds two shorts, the number of tile types and the number of flags per tile,
		// followed by one byte per flag where nonzero means true. The result is indexed
		// tileFlags[tileType][flag], which is how hasTileFlag reads it.
		ByteArrayInputStream s = new ByteArrayInputStream(readResource("tiles.prop"));
		DataInputStream ds = new DataInputStream(s);
		short rows = ds.readShort();
		short cols = ds.readShort();
		tileFlags = new boolean[rows][cols];
		for(byte i = 0; i < rows; i++) {
			for(byte j = 0; j < cols; j++) {
				tileFlags[i][j] = (ds.readByte() != 0);
			}
		}
		ds.close();
		
		// load the tile sprites
		raw = readResource("tiles.png");
		Image tileImage = DirectUtils.createImage(raw, 0, raw.length);
		// tiles.png has two rows of 29 cells of 16x16 pixels. Ids 0 to 28 come from row 0, and id
		// 29 + k comes from column k of row 1.
		tileSprites = new ImageSlice[58];
		byte j;
		for (j = 0; j < 29; j++)  {
			tileSprites[j] = new ImageSlice(tileImage, j, 0, 16, 16);
		}
		for (j = 29; j < 58; j++)  {
			tileSprites[j] = new ImageSlice(tileImage, j - 29, 1, 16, 16);
		}
		tileImage = null;
		raw = null;
		// These ids are replaced by slices built from another id's slice plus an integer argument.
		// They reuse that neighbour's pixels instead of their own sheet cell.
		tileSprites[10] = new ImageSlice(tileSprites[9], 8192);
		tileSprites[12] = new ImageSlice(tileSprites[11], 8192);
		tileSprites[15] = new ImageSlice(tileSprites[14], 8192);
		tileSprites[32] = new ImageSlice(tileSprites[31], 16384);
		tileSprites[35] = new ImageSlice(tileSprites[34], 8192);
		tileSprites[39] = new ImageSlice(tileSprites[38], 16384);
		tileSprites[42] = new ImageSlice(tileSprites[41], 8192);
		tileSprites[50] = new ImageSlice(tileSprites[48], 8192);
		tileSprites[53] = new ImageSlice(tileSprites[51], 8192);
		tileSprites[56] = new ImageSlice(tileSprites[54], 8192);
		// The break, fuse and flame tables hold the same ImageSlice objects as tileSprites, so
		// they share the replacements made above.
		breakSprites = new ImageSlice[3];
		breakSprites[0] = tileSprites[25];
		breakSprites[1] = tileSprites[26];
		breakSprites[2] = tileSprites[27];
		fuseSprites = new ImageSlice[3];
		fuseSprites[0] = tileSprites[22];
		fuseSprites[1] = tileSprites[23];
		fuseSprites[2] = tileSprites[24];
		// Two flame sets of seven frames each. Their order does not follow the sheet order, so
		// frame indexes used elsewhere map through this table.
		flameSprites = new ImageSlice[2][7];
		flameSprites[0][0] = tileSprites[29];
		flameSprites[0][1] = tileSprites[33];
		flameSprites[0][2] = tileSprites[30];
		flameSprites[0][3] = tileSprites[31];
		flameSprites[0][4] = tileSprites[32];
		flameSprites[0][5] = tileSprites[34];
		flameSprites[0][6] = tileSprites[35];
		flameSprites[1][0] = tileSprites[36];
		flameSprites[1][1] = tileSprites[40];
		flameSprites[1][2] = tileSprites[37];
		flameSprites[1][3] = tileSprites[38];
		flameSprites[1][4] = tileSprites[39];
		flameSprites[1][5] = tileSprites[41];
		flameSprites[1][6] = tileSprites[42];

		// Asks for a collection after tileImage and raw are nulled, before the next image is
		// decoded.
		System.gc();
		
		raw = readResource("explosion.png");
		Image explosionImage = DirectUtils.createImage(raw, 0, raw.length);
		explosionSprites = new ImageSlice[3];
		for (byte i = 0; i < 3; i++)  {
			explosionSprites[i] = new ImageSlice(explosionImage, i, 0, 12, 12);
		}
		explosionImage = null;
		raw = null;
		
		raw = readResource("cannonball.png");
		cannonballImage = DirectUtils.createImage(raw, 0, raw.length);
		raw = null;
		
		raw = readResource("skip.png");
		skipImage = DirectUtils.createImage(raw, 0, raw.length);
		raw = null;
		
		raw = readResource("exit.png");
		exitImage = Image.createImage(raw, 0, raw.length);
		raw = null;
		
		// give the game classes access to the canvas and create the player
		Actor.setGame(this);
		Monster.game = this;
		FireSpread.setGame(this);
		Scene.setGame(this);
		player = new Actor((byte)0);
		// updateFrame checks this in state 2 so that the tiles are loaded only once per run.
		resourcesLoaded = true;
		
		System.gc();
	}
	
	/**
	 * paint draws the HUD only when drawHUD is set, so the bar is forced to redraw whenever the
	 * canvas becomes visible again.
	 */
	public void showNotify() {
		drawHUD = true;
	}
	
	/**
	 * Tests flag number flag (0 to 2) for tile column tx and row ty. Off-map cells use
	 * outsideFlags, so the map array is never indexed out of range here.
	 */
	public boolean hasTileFlag(byte flag, int tx, int ty) {
		if(tx < 0 || ty < 0 || tx >= mapCols || ty >= mapRows) {
			return outsideFlags[flag];
		} else {
			return tileFlags[mapTiles[tx][ty]][flag];
		}
	}

	/**
	 * With exit true this sets up the first launch: state 0 logo, stored settings and all menu
	 * forms. With exit false it returns to the title screen (state 1) with music.
	 */
	public void showMenu(boolean exit) throws Exception {
	
		openResource("/res1.pak");
		
		// drop the in-game menu command
		removeCommand(menuCommand);
		menuActive = false;
		
		// wipe all the sprites to save some memory
		logoImage = null;
		// State 9 means the game has finished. The level sprite sets are dropped and endscreen.png
		// becomes the title image.
		if(state == 9) {
			enemySprites[1] = null;
			enemySprites[0] = null;
			dextorSprites[0] = null;
			dextorSprites[1] = null;
			deedeeSprites= null;
			turretSprites = null;
			byte[] raw = readResource("endscreen.png");
			endImage = Image.createImage(raw, 0, raw.length);
		}
		
		// create the menu for the titlescreen
		if(exit) {
			state = 0;
			byte[] raw = readResource("brand_logo.png");
			logoImage = Image.createImage(raw, 0, raw.length);
			
			// read settings or create default
			try {
				// On first run this writes a default save with level 0, 2 lives, health 0, slots,
				// range and speed 1, and message flags 0, in saveGame's byte layout.
				RecordStore s1 = RecordStore.openRecordStore("save", true);
				if(s1.getNumRecords() == 0) {
					byte[] temp = {0, 2, 0, 1, 1, 1, 0};
					s1.addRecord(temp, 0, temp.length);
				}
				s1.closeRecordStore();
				// The default settings byte 7 has bits 1, 2 and 4 set, so sound, effects and
				// vibration start enabled.
				RecordStore s2 = RecordStore.openRecordStore("settings", true);
				byte[] data;
				if(s2.getNumRecords() == 0) {
					data = new byte[1];
					data[0] = 7;
					s2.addRecord(data, 0, data.length);
				} else {
					// Reads record id 1. A fresh store gives its first record id 1, and the
					// settings writer deletes and recreates the store each time.
					data = s2.getRecord(1);
				}
				s2.closeRecordStore();
				soundEnabled = (data[0] & 1) == 1;
				sfxEnabled = (data[0] & 2) == 2;
				vibraEnabled = (data[0] & 4) == 4;
			} catch(Exception e) {
			}
			
			// the help screen
			helpForm = new Form(menuItems[4]);
			helpForm.append(TextResources.getText(53));
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);
			
			// the about screen
			aboutForm = new Form(menuItems[5]);
			aboutForm.append(TextResources.getText(54));
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this);
			
			// the options screen
			optionsForm = new Form(menuItems[3]);
			String[] items = {
				TextResources.getText(55), 
				TextResources.getText(56),
				TextResources.getText(57),
			};
			// The options are checked with MULTIPLE choice, and indexes 0, 1 and 2 stand for
			// sound, effects and vibration. commandAction reads them back by the same indexes.
			optionsGroup = new ChoiceGroup("", Choice.MULTIPLE, items, null);
			optionsGroup.setSelectedIndex(0, soundEnabled);
			optionsGroup.setSelectedIndex(1, sfxEnabled);
			optionsGroup.setSelectedIndex(2, vibraEnabled);
			optionsForm.append(optionsGroup);
			optionsForm.addCommand(okCommand);
			optionsForm.setCommandListener(this);
		
			// the main menu
			mainList = new List(TextResources.getText(43), List.IMPLICIT, menuItems, null);
			mainList.setCommandListener(this);

		} else {
			state = 1;
			menuActive = true;
			playSound(0, 0);
		}
		System.gc();
	}
	
	/**
	 * Deletes and recreates the "save" store so the single record gets id 1, the id that the load
	 * path reads. Any failure is caught and ignored.
	 */
	public void saveGame() {
		try {
			RecordStore.deleteRecordStore("save");
			RecordStore s1 = RecordStore.openRecordStore("save", true);
			byte[] values = new byte[7];
			values[0] = level;
			values[1] = startLives;
			values[2] = startHealth;
			values[3] = startSlots;
			values[4] = startRange;
			values[5] = startSpeed;
			values[6] = 0;
			// Bit layout of save byte 6: 1 health, 2 fire, 4 range, 8 speed, 16 key, 32 teleport.
			// With all six flags still true the byte is 63.
			if(flagHealthFirst) {
				values[6] |= 1;
			}
			if(flagFireFirst) {
				values[6] |= 2;
			}
			if(flagRangeFirst) {
				values[6] |= 4;
			}
			if(flagSpeedFirst) {
				values[6] |= 8;
			}
			if(flagKeyFirst) {
				values[6] |= 16;
			}
			if(flagTeleportFirst) {
				values[6] |= 32;
			}
			s1.addRecord(values, 0, values.length);
			s1.closeRecordStore();
		} catch(Exception e) {
		}
	}
	
    public void paintIntro(Graphics g) {
    	
    	switch(state) {
    	case 0: // present screen
        	
            // setup
			Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(textFont);
    		g.setColor(255, 255, 255);
    		g.fillRect(0, 0, screenWidth, screenHeight);
    		g.setColor(0, 0, 0);
    		
    		// centre vertically
    		int y1 = screenHeight / 2 - (logoImage.getHeight() + textFont.getHeight() + font.getHeight()) / 2;
    		g.drawImage(logoImage, screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
    		y1 += logoImage.getHeight() + textFont.getHeight();
    		
    		// draw 'presents'
    		g.setFont(textFont);
    		g.drawString("presents", screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
    		break;
    		
    	case 1: // title screen
    		g.setColor(0);
    		g.fillRect(0, 0, screenWidth, screenHeight);
    		g.drawImage(endImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    		if(blinking) {
        		g.setFont(font);
    			g.setColor(-1);
    			g.drawString("Press any key", 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    		}
    		break;
    		
    	case 2: // game transition
    		g.setColor(0);
    		g.fillRect(0, 0, screenWidth, screenHeight);
    		// In state 2 the splash image slides right by scrollX. It stops being drawn once
    		// scrollX passes the screen width.
    		if(scrollX <= screenWidth) {
        		g.drawImage(endImage, (screenWidth / 2) + scrollX, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    		}
    		break;
    	}
    }
	
	/**
	 * Clears any scenes and enters state 6 (ready) with the given lives. It spawns the player at
	 * (16, 16); loadMap respawns the player at the door tile and recentres the camera once the new
	 * map size is known. menuCommand is added to the menu list so the list offers a return to the
	 * game.
	 */
	public void startLevel(byte level, byte lives) throws Exception {
		Scene.exitAll();
		state = 6;
		this.lives = lives;
		this.level = level;
		player.spawnWith(16, 16, startHealth, startSlots, startRange, startSpeed);
		centerCamera(player.pos[0] + mapOffsetX, player.pos[1] + mapOffsetY);
		loadMap(this.level);
		mainList.addCommand(menuCommand);
		stateStartMillis = timeMillis;
	}
	
    /**
     * Shares the canvas lock with updateFrame, so menu actions that start a level cannot run in
     * the middle of a frame.
     */
    public synchronized void commandAction(Command c, Displayable d) {
  		try {
            if(c == backCommand) {
    			Display.getDisplay(midlet).setCurrent(mainList);
    		} else if(c == menuCommand) {
    			// Returning from the menu resumes a paused game (state 4) as play (state 3).
    			if(state == 4) {
    				state = 3;
    				stateStartMillis = timeMillis;
    			}
    			Display.getDisplay(midlet).setCurrent(this);
    		} else if(c == okCommand) {
    			// The settings store is rewritten only when at least one check box differs from
    			// the current flags.
    			if(optionsGroup.isSelected(0) != soundEnabled || optionsGroup.isSelected(1) != sfxEnabled || optionsGroup.isSelected(2) != vibraEnabled) {
    				soundEnabled = optionsGroup.isSelected(0);
    				sfxEnabled = optionsGroup.isSelected(1);
    				vibraEnabled = optionsGroup.isSelected(2);
    				try {
    					RecordStore.deleteRecordStore("settings");
    					RecordStore s2 = RecordStore.openRecordStore("settings", true);
    					byte[] data = new byte[1];
    					if(soundEnabled) {
    						data[0] |= 1;
    					} 
    					if(sfxEnabled) {
    						data[0] |= 2;
    					} 
    					if(vibraEnabled) {
    						data[0] |= 4;
    					} 
    					s2.addRecord(data, 0, data.length);
    					s2.closeRecordStore();
    				} catch(Exception e) {
    					e.printStackTrace();
    				}
    				// restart the music
    				if (state == 1) {
        				if(!soundEnabled) { 
        					stopSound(0);
        				} else { 
        					playSound(0, 0);
        				}
    				}
    			}
    			Display.getDisplay(midlet).setCurrent(mainList);
    		} else if(c == List.SELECT_COMMAND) {
    	 		String selected = mainList.getString(mainList.getSelectedIndex());
   	    	  	if(selected.equals(menuItems[1])) {
   	    	  		// After game over, this replays the current level with startLives without
   	    	  		// reading the save. Scene.dialogsEnabled is cleared only while startLevel
   	    	  		// runs.
   	    	  		if(state == 5) {
   	    	  			Scene.dialogsEnabled = false;
	    	    		startLevel(this.level, startLives);
	    	    		score = 0;
	    	    		Scene.dialogsEnabled = true;
	    	    		Display.getDisplay(midlet).setCurrent(this);
   	    	  		} else {
	    	    		try {
	    	    			// Reads save record 1 in the layout written by saveGame.
	    	    			RecordStore record = RecordStore.openRecordStore("save", true);
		    	    		byte[] values = record.getRecord(1);
		    	    		record.closeRecordStore();
		    	    		level = values[0];
		    	    		startLives = values[1];
		    	    		startHealth = values[2];
		    	    		startSlots = values[3];
		    	    		startRange = values[4];
		    	    		startSpeed = values[5];
		    	    		flagHealthFirst = (values[6] & 1) == 1;
		    	    		flagFireFirst = (values[6] & 2) == 2;
		    	    		flagRangeFirst = (values[6] & 4) == 4;
		    	    		flagSpeedFirst = (values[6] & 8) == 8;
		    	    		flagKeyFirst = (values[6] & 16) == 16;
		    	    		flagTeleportFirst = (values[6] & 32) == 32;
		    	    		score = 0;
		    	    		// From the title screen only state 2 is set, so updateFrame runs the
		    	    		// slide transition, loads the tiles and then calls startLevel. From
		    	    		// any other state the level starts at once.
		    	    		if(state == 1) {
		    	    			state = 2;
		    	    		} else {
			    	    		startLevel(this.level, startLives);
		    	    		}
		    	    		Display.getDisplay(midlet).setCurrent(this);
	    	    		} catch (Exception e) {
	    	    			GameMidlet.showError(e.toString());
	    	    		}
   	    	  		}
   		    	} else if(selected.equals(menuItems[0])) {
   		    		// New game: fresh stats, 2 start lives, level 0 and all first-time messages
   		    		// enabled.
   		    		startHealth = 0;
   		    		startSlots = 1;
   		    		startRange = 1;
   		    		startSpeed = 1;
   		    		startLives = 2;
   		    		flagHealthFirst = true;
   		    		flagFireFirst = true;
   		    		flagRangeFirst = true;
   		    		flagSpeedFirst = true;
   		    		flagKeyFirst = true;
   		    		flagTeleportFirst = true;
   		    		score = 0;
   		    		level = 0;
   		    		if(state == 1) {
   		    			state = 2;
   		    		} else {
	   		    		startLevel(level, startLives);
   		    		}
	    			Display.getDisplay(midlet).setCurrent(this);
   		    	} else if(selected.equals(menuItems[2])) {
   		    		highScores.showScores(mainList);
   		    	} else if(selected.equals(menuItems[3])) {
   		    		Display.getDisplay(midlet).setCurrent(optionsForm);
   		    	} else if(selected.equals(menuItems[4])) {
   		    		Display.getDisplay(midlet).setCurrent(helpForm);
   		    	} else if(selected.equals(menuItems[5])) {
   		    		Display.getDisplay(midlet).setCurrent(aboutForm);
   		    	} else if(selected.equals(menuItems[6])) {
   		    		GameMidlet.shutdown();
   		    	}
    	 	}
        } catch (Exception e) {
        }
    }
	
	/**
	 * Loads a level.
	 * 
	 * @param level the level number
	 * @throws Exception
	 */
	public void loadMap(short level) throws Exception {
		
		// Maps come from res2.pak and character sprites from res3.pak. Each openResource call
		// closes the pack that was open before.
		openResource("/res2.pak");
		portraitImage = null;
		System.gc();

		// ready the hud
		drawHUD = true;
		
		// clear any existing content
		monsters.removeAllElements();
		rivals.removeAllElements();
		fires.removeAllElements();
		turrets.removeAllElements();
		markers.removeAllElements();
		effects.removeAllElements();
		companion = null;
		exitOpen = false;

		// which sprite sets this level needs
		boolean pikeball = false;
		boolean flower = false;
		boolean mandark = false;
		boolean deedee = false;
		boolean turret = false;
		
		// load the map
		DataInputStream s = new DataInputStream(new ByteArrayInputStream(readResource(level + ".map")));
		mapCols = (byte)s.readInt();
		mapRows = (byte)s.readInt();
		mapTiles = new byte[mapCols][mapRows];
		mapBackup = new byte[mapCols][mapRows];
		boolean hasHiddenKey = false;
		exitPos[0] = -1;
		exitPos[1] = -1;
		for(byte x = 0; x < mapCols; x++) {
			for(byte y = 0; y < mapRows; y++) {
				mapTiles[x][y] = s.readByte();
				// Every cell starts with 61, meaning nothing hidden. The hidden-pickup cases below
				// overwrite it.
				mapBackup[x][y] = 61;
				// Tile 20 marks a closed exit, 21 an open one, and 58 the player's door. Tiles 43
				// to 47 and 57 are pickups hidden under tile 0, while 59 and 60 spawn monsters and
				// leave floor behind.
				switch(mapTiles[x][y]) {
				
				// set the exit position and state
				case 20:
					exitPos[0] = (short)(x * 16);
					exitPos[1] = (short)(y * 16);
					break;
				case 21: 
					exitOpen = true;
					break;
					
				// the player's door
				case 58:
					doorX = (short) (x * 16);
					doorY = (short) (y * 16);
					player.spawnWith(doorX, doorY, startHealth, startSlots, startRange, startSpeed);
					setFloorTile(x, y);
					break;
					
				// hide a pickup under the floor
				case 43:
					mapBackup[x][y] = mapTiles[x][y];
					mapTiles[x][y] = 0;
					// The object section follows the whole tile grid, so this flag is final before
					// any Enemy is built from it below.
					hasHiddenKey = true;
					break;
				case 44:
				case 45:
				case 46:
				case 47:
				case 57:
					mapBackup[x][y] = mapTiles[x][y];
					mapTiles[x][y] = 0;
					break;
				case 59:
					monsters.addElement(new Monster(x * 16, y * 16, (byte)1, (byte)10));
					setFloorTile(x, y);
					pikeball = true;
					break;
				case 60:
					monsters.addElement(new Monster(x * 16, y * 16, (byte)0, (byte)10));
					setFloorTile(x, y);
					flower = true;
					break;
				}
			}
		}
		
		// skip the special data
		s.skip(s.readInt() * 4);
		
		// load the other items
		int objectsTotal = s.readInt();
		// The loop counter is a byte, so more than 127 objects cannot be read.
		for (byte i = 0; i < objectsTotal; i++) {
			
			byte objType = s.readByte();
			short worldX = (short)Integer.parseInt(s.readUTF());
			short worldY = (short)Integer.parseInt(s.readUTF());
			
			switch(objType) {
			
			// scene text
			case 0:
				new ScrollText(TextResources.getText(Integer.parseInt(s.readUTF())));
				break;
			case 1:
				new TextPager(Integer.parseInt(s.readUTF()), TextResources.getText(Integer.parseInt(s.readUTF())));
				break;
			case 2:
				new Tween(worldX, worldY, Integer.parseInt(s.readUTF()));
				break;
				
			// add an enemy object
			case 3: {
				// The tile is taken one cell further right and down than the world position.
				// worldX 32, for example, gives tileX (32 + 16) / 16 = 3.
				int tileX = (worldX + 16) / 16;
				int tileY = (worldY + 16) / 16;
				int speed = Integer.parseInt(s.readUTF());
				int turnDelay = Integer.parseInt(s.readUTF());
				int fireDelay = Integer.parseInt(s.readUTF());
				int range = Integer.parseInt(s.readUTF());
				int shotLimit = Integer.parseInt(s.readUTF());
				boolean aggressive = Integer.parseInt(s.readUTF()) != 0;
				int health = Integer.parseInt(s.readUTF());
				turrets.addElement(new Enemy(tileX, tileY, speed, turnDelay, fireDelay, range, shotLimit, health, aggressive, !hasHiddenKey));
				turret = true;
				break;
			}
				
			// add an extra actor
			case 4: {
				// A second Actor of type 1. Its four UTF fields are passed to spawnWith in the
				// same order as the player's health, slots, range and speed.
				Actor actor = new Actor((byte)1);
				actor.spawnWith(worldX, worldY, (byte)Integer.parseInt(s.readUTF()), (byte)Integer.parseInt(s.readUTF()), (byte)Integer.parseInt(s.readUTF()), 
						(byte)Integer.parseInt(s.readUTF()));
				rivals.addElement(actor);
				mandark = true;
				break;
			}
				
			// move marker
			case 5:
				// A move marker stamps tile 28 on its cell. The Rect's width and height fields
				// carry the pixel destination that collectTile teleports the player to.
				mapTiles[worldX / 16][worldY / 16] = 28;
				markers.addElement(new Rect(worldX, worldY, 
						Integer.parseInt(s.readUTF()), Integer.parseInt(s.readUTF())));
				break;
				
			default:
				// An unknown object type stops the load with an exception, leaving the map only
				// partly set up.
				throw new Exception("unknown object");
			}
		}
		s.close();
		
		// add the companion on the levels that have one
		s = null;
		// Only levels 2 and 5 have a companion, each with its own type and position.
		if(level == 2) {
			companion = new Walker(this, (byte)0, 112, 144);
			deedee = true;
		} else if(level == 5) {
			companion = new Walker(this, (byte)1, 144, 96);
			deedee = true;
		}
		
		// remove unused images
		if(!pikeball) {
			enemySprites[1] = null;
		}
		if(!flower) {
			enemySprites[0] = null;
		}
		if(!mandark) {
			dextorSprites[1] = null;
		}
		if(!deedee) {
			deedeeSprites = null;
		}
		if(!turret) {
			turretSprites = null;
		}
		
		// load the enemies sprites
		openResource("/res3.pak");
		byte[] raw;
		if(deedee && deedeeSprites == null) {
			raw = readResource("deedee.png");
			Image deedee1 = DirectUtils.createImage(raw, 0, raw.length);
			deedeeSprites = new ImageSlice[12];
			for(byte i = 0; i < 9; i++) {
				deedeeSprites[i] = new ImageSlice(deedee1, i, 0, 16, 32);
			}
			deedeeSprites[9] = new ImageSlice(deedeeSprites[6], 8192);
			deedeeSprites[10] = new ImageSlice(deedeeSprites[7], 8192);
			deedeeSprites[11] = new ImageSlice(deedeeSprites[8], 8192);
			deedee1 = null;
			raw = null;
		}
		// The player set is loaded when slot 0 is empty, which happens on the first level and
		// after showMenu's end-of-game wipe. The new outer array also discards slot 1, so the
		// mandark block below reloads it when needed.
		if(dextorSprites[0] == null) {
			raw = readResource("dextor.png");
			Image dextor = DirectUtils.createImage(raw, 0, raw.length);
			dextorSprites = new ImageSlice[3][];
			dextorSprites[0] = new ImageSlice[13];
			dextorSprites[0][0] = new ImageSlice(dextor, 3, 0, 16, 16);
			dextorSprites[0][1] = new ImageSlice(dextor, 4, 0, 16, 16);
			dextorSprites[0][2] = new ImageSlice(dextor, 5, 0, 16, 16);
			dextorSprites[0][3] = new ImageSlice(dextor, 0, 0, 16, 16);
			dextorSprites[0][4] = new ImageSlice(dextor, 1, 0, 16, 16);
			dextorSprites[0][5] = new ImageSlice(dextor, 2, 0, 16, 16);
			dextorSprites[0][9] = new ImageSlice(dextor, 6, 0, 16, 16);
			dextorSprites[0][10] = new ImageSlice(dextor, 7, 0, 16, 16);
			dextorSprites[0][11] = new ImageSlice(dextor, 8, 0, 16, 16);
			dextorSprites[0][6] = new ImageSlice(dextorSprites[0][9], 8192);
			dextorSprites[0][7] = new ImageSlice(dextorSprites[0][10], 8192);
			dextorSprites[0][8] = new ImageSlice(dextorSprites[0][11], 8192);
			dextorSprites[0][12] = new ImageSlice(dextor, 9, 0, 16, 16);
			dextor = null;
			raw = null;
		}
		// This block replaces the whole enemySprites array, which discards slot 1. It must stay
		// before the robot block so a level with both monster types keeps both sets.
		if(flower && enemySprites[0] == null) {
			raw = readResource("flyer.png");
			Image flyer = DirectUtils.createImage(raw, 0, raw.length);
			raw = null;
			enemySprites = new ImageSlice[2][];
			enemySprites[0] = new ImageSlice[5];
			for(byte i = 0; i < 5; i++) {
				enemySprites[0][i] = new ImageSlice(flyer, i, 0, 16, 16);
			}
			flyer = null;
		}
		if(mandark && dextorSprites[1] == null) {
			raw = readResource("mandark.png");
			Image mandarkImage = DirectUtils.createImage(raw, 0, raw.length);
			raw = null;
			dextorSprites[1] = new ImageSlice[16];
			dextorSprites[1][0] = new ImageSlice(mandarkImage, 3, 0, 16, 32);
			dextorSprites[1][1] = new ImageSlice(mandarkImage, 4, 0, 16, 32);
			dextorSprites[1][2] = new ImageSlice(mandarkImage, 5, 0, 16, 32);
			dextorSprites[1][3] = new ImageSlice(mandarkImage, 0, 0, 16, 32);
			dextorSprites[1][4] = new ImageSlice(mandarkImage, 1, 0, 16, 32);
			dextorSprites[1][5] = new ImageSlice(mandarkImage, 2, 0, 16, 32);
			dextorSprites[1][9] = new ImageSlice(mandarkImage, 6, 0, 16, 32);
			dextorSprites[1][10] = new ImageSlice(mandarkImage, 7, 0, 16, 32);
			dextorSprites[1][11] = new ImageSlice(mandarkImage, 8, 0, 16, 32);
			dextorSprites[1][6] = new ImageSlice(dextorSprites[1][9], 8192);
			dextorSprites[1][7] = new ImageSlice(dextorSprites[1][10], 8192);
			dextorSprites[1][8] = new ImageSlice(dextorSprites[1][11], 8192);
			dextorSprites[1][12] = new ImageSlice(mandarkImage, 9, 0, 16, 32);
			dextorSprites[1][13] = new ImageSlice(mandarkImage, 10, 0, 16, 32);
			dextorSprites[1][14] = new ImageSlice(mandarkImage, 11, 0, 16, 32);
			dextorSprites[1][15] = new ImageSlice(mandarkImage, 12, 0, 16, 32);
			mandarkImage = null;
		}
		if(pikeball && enemySprites[1] == null) {
			raw = readResource("robot.png");
			Image robots = DirectUtils.createImage(raw, 0, raw.length);
			raw = null;
			enemySprites[1] = new ImageSlice[11];
			enemySprites[1][0] = new ImageSlice(robots, 0, 0, 16, 16);
			enemySprites[1][1] = new ImageSlice(robots, 1, 0, 16, 16);
			enemySprites[1][2] = new ImageSlice(robots, 4, 0, 16, 16);
			enemySprites[1][3] = new ImageSlice(robots, 5, 0, 16, 16);
			enemySprites[1][6] = new ImageSlice(robots, 2, 0, 16, 16);
			enemySprites[1][7] = new ImageSlice(robots, 3, 0, 16, 16);
			enemySprites[1][4] = new ImageSlice(enemySprites[1][6], 8192);
			enemySprites[1][5] = new ImageSlice(enemySprites[1][7], 8192);
			enemySprites[1][8] = new ImageSlice(robots, 6, 0, 16, 16);
			enemySprites[1][9] = new ImageSlice(robots, 7, 0, 16, 16);
			enemySprites[1][10] = new ImageSlice(robots, 8, 0, 16, 16);
			robots = null;
		}
		if(turret && turretSprites == null) {
			raw = readResource("turret.png");
			Image tur = DirectUtils.createImage(raw, 0, raw.length);
			raw = null;
			turretSprites = new ImageSlice[11];
			turretSprites[0] = new ImageSlice(tur, 0, 0, 32, 32);
			turretSprites[1] = new ImageSlice(tur, 1, 0, 32, 32);
			turretSprites[2] = new ImageSlice(tur, 2, 0, 32, 32);
			turretSprites[3] = new ImageSlice(tur, 3, 0, 32, 32);
			turretSprites[4] = new ImageSlice(tur, 4, 0, 32, 32);
			turretSprites[5] = new ImageSlice(turretSprites[3], 8192);
			turretSprites[6] = new ImageSlice(turretSprites[2], 8192);
			turretSprites[7] = new ImageSlice(turretSprites[1], 8192);
			turretSprites[8] = new ImageSlice(tur, 5, 0, 32, 32);
			turretSprites[9] = new ImageSlice(tur, 6, 0, 32, 32);
			turretSprites[10] = new ImageSlice(tur, 7, 0, 32, 32);
			tur = null;
		}
		
		// finally load the portraits image
		if(portraitImage == null) {
			raw = readResource("portraits.png");
			portraitImage = DirectUtils.createImage(raw, 0, raw.length);
			raw = null;
		}
		
		// close the resource
		closeResource();
		
		// update the rendering engine
		updateMapSize(player.pos[0] + mapOffsetX, player.pos[1] + mapOffsetY);
		centerCamera(player.pos[0] + mapOffsetX, player.pos[1] + mapOffsetY);
		Scene.pause();
	}
	
	/**
	 * Steps at a fixed 50 ms. A frame that takes longer is not made up, and timeMillis still
	 * advances by only 50, so the game slows down instead of skipping. An exception from
	 * updateFrame ends the loop and the thread.
	 */
	public void run() {
		try {
			while (true) {
		        long startTime = System.currentTimeMillis();
	    		updateFrame();
	            
	            int elapsed = (int)(System.currentTimeMillis() - startTime);
	    		if(elapsed < 50) {
	    			try {
	    				Thread.sleep(50 - elapsed);
	    			} catch(Exception e) {};
	    		}
	        }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("end thread");
	}
	
	public synchronized void updateFrame() throws Exception {
		
		// The game stands still while a menu or form is on screen, because frames are skipped
		// unless this canvas is current.
		if(Display.getDisplay(midlet).getCurrent() != this) {
			return;
		}
		
		// reset the cumulative scores
		tileCounter = 0;
		monsterCounter = 0;
		
		// check for level reload
		if(restartPending) {
			startLevel(level, startLives);
			restartPending = false;
			return;
		}
		
		// intro screens
		if(state <= 2) {
	    	timeMillis += 50;
	    	switch(state) {
	    	case 0:
	    		// After 1500 ms of game time (30 frames) the logo gives way to the title screen.
	    		// splash.png is read from res1.pak, which is still open, and the pack is then
	    		// closed.
	    		if(timeMillis >= 1500) {
	    			// start the title screen
	    			playSound(0, 0);
	                state = 1;
	                menuActive = true;
	                stateStartMillis = timeMillis;
	                gameAction = -1;
	                logoImage = null;
	                System.gc();
	        		System.out.println(Runtime.getRuntime().freeMemory());
	        		byte[] raw = readResource("splash.png");
	        		endImage = Image.createImage(raw, 0, raw.length);
	        		raw = null;
	        		closeResource();
	                repaint();
	                serviceRepaints();
	    		}
	    		break;
	    		
	    	case 1:
	    		// Any key held on the title screen opens the main menu list.
	    		if(gameAction != -1) {
	    			Display.getDisplay(midlet).setCurrent(mainList);
	    			return;
	    		} else if(blinking) {
	    			if(timeMillis - stateStartMillis >= 800) {
	    				blinking = false;
	    				repaint();
	    				serviceRepaints();
	    				stateStartMillis = timeMillis;
	    			}
	    		} else {
	    			if(timeMillis - stateStartMillis >= 400) {
	    				blinking = true;
	    				repaint();
	    				serviceRepaints();
	    				stateStartMillis = timeMillis;
	    			}
	    		}
	    		break;
	    		
	    	case 2:
	    		// When the slide has finished, the intro images are freed and the tiles are loaded
	    		// if needed. A loading failure is ignored and the level starts anyway.
	    		if(scrollX > screenWidth) {
	    			stopSound(0);
	    			logoImage = null;
	    			endImage = null;
					System.gc();
	    			try {
	    				if(!resourcesLoaded) {
	    					loadTiles();
	    				}
	    			} catch(Exception e) {};
	    			startLevel(level, startLives);
	    			return;
	    		} else {
	    			scrollX += screenWidth / 30;
	    			repaint();
	    	        serviceRepaints();
	    		}
	    		break;
	    	}
		} else {
			// The clock is frozen while paused, so all timers measured against timeMillis stop
			// with it.
			if(state != 4) {
		    	timeMillis += 50;
			}
			// During a scene, updateMessages can restore the saved state. A resulting state 9
			// hands the score to the high scores and returns to the title screen.
			if(state == 8) {
        		updateMessages();
        		
        		// scene blinking
        		if(timeMillis - blinkStartMillis >= 400) {
        			blinkOn = !blinkOn;
        			blinkStartMillis = timeMillis;
        		}
        		
        		// scene finishing
        		if(state == 9) {
        			mainList.removeCommand(menuCommand);
        			highScores.addScore(score, this);
        			try {
						showMenu(false);
					} catch (Exception e) {
						
					}
        			return;
        		}
			} else  if(state == 6) {
				// "Ready" is shown for 1500 ms (30 frames) before play begins in state 3.
				if(timeMillis - stateStartMillis >= 1500) {
					player.startIdle();
    				state = 3;
    				stateStartMillis = timeMillis;
				}
			} else if(state == 4) {
				// disable all main game activity
			} else {
				
				// check player
				if(state != 5) {
					if(player.state == Actor.STATE_ABSORBED) {
						loseLife();
					} else if(exitOpen) {
						
						if(timeMillis - blinkStartMillis >= 400) {
	            			blinkOn = !blinkOn;
	            			blinkStartMillis = timeMillis;
	            		}

						
		    			// The exit is entered only when the player's pixel position equals the
		    			// exit tile's position exactly.
		    			if(player.pos[0] == exitPos[0] && player.pos[1] == exitPos[1]) {
		    				completeLevel();
		    	    		blinkOn = false;
		    	    		return;
		    			}
					} else if(player.hasKey && player.pos[0] == exitPos[0] - 16 && player.pos[1] == exitPos[1]) {
						openExit();
					}
				}
				
				// ensure any move markers are showing
				int markerTotal = markers.size();
				for (int i = 0; i < markerTotal; i++) {
					Rect rect = (Rect)markers.elementAt(i);
					mapTiles[rect.posX / 16][rect.posY / 16] = 28;
				}
				
				// update the score effects
				int effectsTotal = effects.size();
				// i advances only when the effect is kept, because removing an element shifts the
				// next one into index i.
				for (int i = 0; i < effectsTotal; ) {
					Countdown effect = ((Countdown)effects.elementAt(i));
					effect.tick();
					if (!effect.running) {
						effects.removeElement(effect);
						effectsTotal--;
					} else {
						i++;
					}
				}
				
				// update the player
				player.move(gameAction);
				
				// update the companion
				if(companion != null) {
					companion.update();
				}
				
				
				int rivalsTotal = rivals.size();
				for (int i = 0; i < rivalsTotal; i++) {
					((Actor)rivals.elementAt(i)).chooseMove();
				}
				// A monster that touches fire adds 20 * monsterCounter units. The first in a frame
				// scores 5000 and the second 10000.
				for (int i = 0; i < monsters.size(); i++) {
					Monster monster = (Monster)monsters.elementAt(i);
					monster.move(player.pos[0], player.pos[1]);
					if (monster.touchesPlayer()) {
						player.takeHit();
					}
					if (monster.touchesFire()) {
						monsterCounter++;
						addScore(20 * monsterCounter, monster.x, monster.y);
						monster.startDying();
					}
					if (companion != null) if(monster.touchesCompanion()) companion.takeHit();
				}
				
				for (int i = 0; i < turrets.size(); i++) {
					((Enemy)turrets.elementAt(i)).tick();
				}
				
				// run the fires and check player collides
				for (int i = fires.size() - 1; i >= 0; i--) {
					FireSpread fire = (FireSpread)fires.elementAt(i);
					
					// burn items
					if (fire.state == 1) {
						
						// touches player, companion, rivals or turrets
						if (fire.touchesActor(player)) {
							player.takeHit();
						}
						if(companion != null) if (fire.overlapsRect(companion.posX, companion.posY, 16, 32)) {
							companion.takeHit();
						}
						for (byte j = 0; j < rivals.size(); j++) {
							Actor rival = (Actor)rivals.elementAt(j);
							if (fire.touchesActor(rival)) {
								rival.takeHit();
							}
						}
						for (byte j = 0; j < turrets.size(); j++) {
							Enemy mon = (Enemy)turrets.elementAt(j);
							// The turret hit box is 50x50 pixels, starting one pixel above and
							// left of the cell before the turret's tile. For tileX 3 it spans x 31
							// to 80.
							if (fire.overlapsRect((mon.tileX - 1) * 16 - 1, (mon.tileY - 1) * 16 - 1, 50, 50)) {
								mon.takeHit();
							}
						}
					}
					
					// advance the fire
					fire.update();
					
				}
				
				// toggle the pickup highlight
				if(timeMillis - intervalStartMillis >= 300) {
					pickupHighlight = !pickupHighlight;
					intervalStartMillis = timeMillis;
				}
			}
			 
			// redraw
			repaint();
	        serviceRepaints();
		}
	}
	
	/**
	 * Does nothing when the map has no exit. Otherwise it uses up the key, marks the exit open and
	 * shows tile 21 in its place.
	 */
	public void openExit() {
		if(exitPos[0] != -1) {
			player.hasKey = false;
			exitOpen = true;
			setMapTile((byte)21, exitPos[0] / 16, exitPos[1] / 16);
		}
	}
	
	public void paint(Graphics g) {
		
		// paint the intro stuff
		if(state <= 2) {
			paintIntro(g);
			return;
		}
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.setColor(0);
		g.fillRect(viewX, viewY, viewWidth, viewHeight);
		if(drawMap) {
			
			// work out the visible tile range
			byte cameraLeftCol = (byte)(-cameraX / 16);
			byte cameraTopRow = (byte)(-cameraY / 16);
			if(cameraLeftCol < 0) {
				cameraLeftCol = 0;
			}
			if(cameraTopRow < 0) {
				cameraTopRow = 0;
			}
			// The range includes one extra column and row for partly shown tiles. A 128-pixel view
			// covers the left column plus 8, which is 9 columns, clamped to the last map index.
			byte cameraRightCol = (byte)(cameraLeftCol + (viewWidth / 16));
			byte cameraBottomRow = (byte)(cameraTopRow + (viewHeight / 16));
			if(cameraRightCol >= mapCols) {
				cameraRightCol = (byte)(mapCols - 1);
			}
			if(cameraBottomRow >= mapRows) {
				cameraBottomRow = (byte)(mapRows - 1);
			}
			
			// draw the tiles
			int tx = (cameraX < 0 ? cameraX % 16 : cameraX) + viewX;
			int ty = (cameraY < 0 ? cameraY % 16 : cameraY) + viewY;
			for(int x = cameraLeftCol; x <= cameraRightCol; x++, tx += 16) {
				
				for(int y = cameraTopRow, oy = ty; y <= cameraBottomRow; y++, oy += 16) {

					// Pickup tiles 43 to 47 are drawn over floor tile 19, since their sprites are
					// drawn on top of it.
					if (mapTiles[x][y] >= 43 && mapTiles[x][y] <= 47) {
						tileSprites[19].draw(g, tx, oy);
						tileSprites[mapTiles[x][y]].draw(g, tx, oy);
						if (pickupHighlight) {
							g.setColor(16777215);
							g.drawRect(tx, oy, 15, 15);
						}
					} else {
						tileSprites[mapTiles[x][y]].draw(g, tx, oy);
					}
				}
			}
			
			// draw the actors and foes
			player.draw(g);
			if(companion != null) {
				companion.draw(g);
			}
			int total = monsters.size();
			for(int i = 0; i < total; i++) {
				((Monster)monsters.elementAt(i)).paint(g);
			}
			 total = rivals.size();
			for(int i = 0; i < total; i++) {
				((Actor)rivals.elementAt(i)).draw(g);
			}
			total = turrets.size();
			for(int i = 0; i < total; i++) {
				((Enemy)turrets.elementAt(i)).draw(g);
			}
			
			// draw the effects
			int effectsTotal = effects.size();
			for(int i = 0; i < effectsTotal; i++) {
				Countdown effect = (Countdown)effects.elementAt(i);
				// Effect positions are map coordinates, so the camera offset turns them into
				// screen positions.
				drawNumber(g, "" + effect.value, cameraX + effect.posX, cameraY + effect.posY);
			}
			
			// draw the fixed parts
			g.setClip(viewX, viewY, viewWidth, viewHeight + barHeight);
			if(drawHUD) {
				g.setColor(127, 186, 206);
				g.fillRect(barX, barY, barWidth, barHeight);
				g.setColor(-16777216);
				g.drawLine(barX, barY, barX + barWidth, barY);
				// HUD layout: lives at the right edge, then from the left speed, range, slots,
				// health, the key icon when held, and the score. Speed is shown as speed / 20, so
				// 40 shows as 2.
				int xpos = barX + barWidth - 16 - 1;
				tileSprites[57].draw(g, xpos, barY);
				drawNumber(g, "" + lives, xpos + 11, barY + 9);
				xpos = barX;
				tileSprites[46].draw(g, xpos, barY);
				drawNumber(g, "" + (player.speed / 20), xpos + 11, barY + 9);
				xpos += 16;
				tileSprites[44].draw(g, xpos, barY);
				drawNumber(g, "" + player.range, xpos + 11, barY + 9);
				xpos += 16;
				tileSprites[45].draw(g, xpos, barY);
				drawNumber(g, "" + player.ownedCount(), xpos + 11, barY + 9);
				xpos += 16;
				tileSprites[47].draw(g, xpos, barY);
				drawNumber(g, "" + player.health, xpos + 11, barY + 9);
				xpos += 16;
				if(player.hasKey) {
					tileSprites[43].draw(g, xpos, barY);
				}
				xpos += 16 + 1;
				drawNumber(g, "" + score, xpos, barY + 6);
				drawHUD = false;
			}
			// The exit image overlay blinks with blinkOn while the exit is open.
			if(exitOpen && blinkOn) {
				g.drawImage(exitImage, viewX, viewY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// show the scene
		if(state == 8) {
			((Scene)Scene.scenes.elementAt(0)).paint(g);
			if(blinkOn) {
				g.setClip(viewX, viewY, viewWidth, viewHeight);
				g.drawImage(skipImage, viewX, viewY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// draw status
		if(state == 4) {
			// Status text is drawn in black and then in white one pixel to the left, which gives
			// it a shadow.
			g.setColor(-16777216);
			g.drawString("Paused", screenWidth / 2, (viewHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(-1);
			g.drawString("Paused", screenWidth / 2 - 1, (viewHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		} else if(state == 5) {
			g.setColor(-16777216);
			g.drawString("Game Over", screenWidth / 2, (viewHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(-1);
			g.drawString("Game Over", screenWidth / 2 - 1, (viewHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		} else if(state == 6) {
			g.setColor(-16777216);
			g.drawString("Ready", screenWidth / 2, (viewHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(-1);
			g.drawString("Ready", screenWidth / 2 - 1, (viewHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	public void keyPressed(int keyCode) {
		
		// level skip codes typed during play
		if(state == 3) {
			boolean found = false;
			// MIDP number keys have the codes '0' to '9', so a digit is appended. Any other key
			// appends a number no code starts with, which resets the buffer.
			keyBuffer += (keyCode - '0');
			// The loop stops at the first code the buffer is a prefix of. These two codes start
			// with different digits, so at most one can match.
			for(int i = 0; i < CODES.length; i++) {
				if(!CODES[i].startsWith(keyBuffer)) {
					continue;
				}
				found = true;
				if(CODES[i].equals(keyBuffer)) {
					switch(i) {
					case 0:
						// The cheat can step up only to level 11 and down only to level 0.
						if(level < 11) {
							level++;
							restartPending = true;
						}
						break;
					case 1:
						if(level > 0) {
							level--;
							restartPending = true;
						}
						break;
					}
					keyBuffer = "";
				}
				break;
			}
			if(!found) keyBuffer = "";
			
		}
		switch(keyCode) {
		// In states 5 and 9 the score goes to the high scores. When highScores.addScore returns
		// false, the menu list is shown here.
		case KEY_SOFTKEY1: 
		case KEY_SOFTKEY2:
			if(!menuActive || state == 8 || state == 2) {
				keyPressed(KEY_NUM5);
			} else if(state == 5 || state == 9) {
				mainList.removeCommand(menuCommand);
				if(!highScores.addScore(score, mainList)) {
					Display.getDisplay(midlet).setCurrent(mainList);
				}
			} else {
				Display.getDisplay(midlet).setCurrent(mainList);
			}
			break;
		// Star resumes a paused game, or else asks pause to pause it, which works only in play or
		// ready.
		case KEY_STAR: 
			if(state == 4) {
				state = 3;
				stateStartMillis = timeMillis;
			} else {
				pause();
			}
			break;
		default:
			gameAction = getGameAction(keyCode);
		}
	}
	
	/**
	 * Maps the number pad to movement and fire. KEY_NUM0 is returned unchanged so updateMessages
	 * can detect it as the skip key.
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
			case KEY_NUM2: 
				return UP;
			case KEY_NUM4: 
				return LEFT;
			case KEY_NUM5: 
				return FIRE;
			case KEY_NUM6: 
				return RIGHT;
			case KEY_NUM8: 
				return DOWN;
			case KEY_NUM0: 
				return KEY_NUM0;
		}
		return super.getGameAction(keyCode);
	}
	
	/**
	 * The held action is cleared only if the released key maps to it, so releasing a second key
	 * does not cancel the first.
	 */
	public void keyReleased(int keyCode) {
		if(getGameAction(keyCode) == gameAction) {
			gameAction = -1;
		}
	}
	
	public void pause() {
		if(state == 3 || state == 6) {
			state = 4;
			stateStartMillis = timeMillis;
		}
	}

	/**
	 * Lives fall below zero only when the player dies with 0 left. That case clamps lives to 0 and
	 * ends the game in state 5; otherwise the player respawns protected at the door.
	 */
	public void loseLife() {
		lives--;
		if(lives < 0) {
			lives = 0;
			state = 5;
		} else {
			new Tween(doorX + mapOffsetX, doorY + mapOffsetY, 10);
			Scene.pause();
			player.spawn(doorX, doorY);
			player.state = Actor.STATE_PROTECTED;
		}
		drawHUD = true;
		stateStartMillis = timeMillis;
	}
	
	/**
	 * The player's current stats become the next level's starting stats and are saved before the
	 * level loads. Speed is stored divided by 20, so speed 40 is saved as 2.
	 */
	public void completeLevel() throws Exception {
		playSound(6, 1);
		startHealth = player.health;
		startSlots = player.ownedCount();
		startRange = player.range;
		startSpeed = (byte)(player.speed / 20);
		startLives = lives;
		level++;
		saveGame();
		startLevel(level, startLives);
	}
	
	/**
	 * posX and posY are tile coordinates. A cell with nothing hidden becomes floor, otherwise its
	 * hidden pickup appears. The nth tile broken in a frame scores 250 * n.
	 */
	public void breakTile(int posX, int posY) {
		tileCounter++;
		if(mapBackup[posX][posY] == 61) {
			setFloorTile(posX, posY);
		} else {
			setMapTile(mapBackup[posX][posY], posX, posY);
		}
		mapBackup[posX][posY] = 61;
		addScore(1 * tileCounter, posX * 16, posY * 16);
	}
	
	/**
	 * The row check comes first and off-map cells fail hasTileFlag, so mapTiles is indexed only in
	 * range. Tiles 43 and above, the pickups and beyond, never count as walkable.
	 */
	public boolean canWalk(int x, int y) {
		return y < mapRows - 1 && hasTileFlag((byte)1, x, y) && mapTiles[x][y] < 43;
	}

	public void collectTile(Actor actor, int x, int y) { switch(mapTiles[x][y]) {
		
		// Only the player can use a teleport tile. The first marker Rect containing the cell sends
		// the player to the position stored in its width and height.
		case 28:
			if(actor == player) {
				playSound(5, 1);
				Rect rect;
				int markersTotal = markers.size();
				for (int i = 0; i < markersTotal; i++) {
					rect = (Rect)markers.elementAt(i);
					if(rect.contains(x * 16, y * 16)) {
						new Tween(rect.width, rect.height, 20);
						Scene.pause();
						player.spawn(rect.width, rect.height);
						break;
					}
				}
				if(flagTeleportFirst) {
					flagTeleportFirst = false;
					Scene.showMessage(6);
				}
			}
			break;
		case 43:
			addScore(2 * 20, x * 16, y * 16);
			playSound(5, 1);
			setFloorTile(x, y);
			actor.hasKey = true;
			if(flagKeyFirst) {
				flagKeyFirst = false;
				Scene.showMessage(4);
			}
			drawHUD = true;
			break;
		case 44:
			addScore(2 * 20, x * 16, y * 16);
			playSound(5, 1);
			setFloorTile(x, y);
			actor.range++;
			if(flagRangeFirst) {
				flagRangeFirst = false;
				Scene.showMessage(1);
			}
			drawHUD = true;
			break;
		case 45:
			addScore(2 * 20, x * 16, y * 16);
			playSound(5, 1);
			setFloorTile(x, y);
			actor.slots++;
			if(flagFireFirst) {
				flagFireFirst = false;
				Scene.showMessage(2);
			}
			drawHUD = true;
			break;
		case 46:
			addScore(2 * 20, x * 16, y * 16);
			playSound(5, 1);
			setFloorTile(x, y);
			// Speed rises in steps of 20 up to a cap of 40, which the HUD shows as 2.
			actor.speed += 20;
			if(actor.speed > 40) {
				actor.speed = 40;
			}
			if(flagSpeedFirst) {
				flagSpeedFirst = false;
				Scene.showMessage(3);
			}
			drawHUD = true;
			break;
		case 47:
			addScore(2 * 20, x * 16, y * 16);
			playSound(5, 1);
			setFloorTile(x, y);
			actor.health++;
			if(flagHealthFirst) {
				flagHealthFirst = false;
				Scene.showMessage(5);
			}
			drawHUD = true;
			break;
		case 57:
			playSound(5, 1);
			setFloorTile(x, y);
			lives++;
			drawHUD = true;
			break;

		}
	}

	/**
	 * Linear search for a fire on tile (px, py). It returns null when there is none.
	 */
	public FireSpread findFire(int px, int py) {
		for(int i = 0; i < fires.size(); i++) {
			FireSpread spot = (FireSpread)fires.elementAt(i);
			if(spot.tileX == px && spot.tileY == py) {
				return spot;
			}
		}
		return null;
	}

	/**
	 * Starts vibration at level 50 for length ms when enabled. Device errors are ignored.
	 */
	public void vibrate(int length) {
		try {
			if(vibraEnabled) {
				DeviceControl.startVibra(50, length);
			}
		}
		catch(Exception e) {
		}
	}
	
	public static void loadSounds() {
		try {
			// Seven Nokia tone sequences. Index 0 is the music, which playSound treats differently
			// from the rest.
			sounds = new Sound[7];
			sounds[0] = new Sound(hexToBytes("024A3A59B58DD1BDB994040045244A05205605E0650408558518450408418498690410650410600400" +
			"A2254996186152906166289208208A0821270000"), Sound.FORMAT_TONE);
			sounds[1] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400552871A42071A42041872042072042041871A4207204204187204207204207" +
			"2042041871A42072042071A42041872042072042041872042071A420720420418000            "), Sound.FORMAT_TONE);
			sounds[2] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000F344A06604605E0835000"), Sound.FORMAT_TONE);
			sounds[3] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000B345204E04A046000"), Sound.FORMAT_TONE);
			sounds[4] = new Sound(hexToBytes("024A3A59B58DD1BDB99404001534520839049B820BC125A000"), Sound.FORMAT_TONE);
			sounds[5] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000F344604E0560620A23000"), Sound.FORMAT_TONE);
			sounds[6] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400112083102104918158184000"), Sound.FORMAT_TONE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Music (0) starts only if it is stopped, so calling again does not restart it. The other
	 * sounds play on every call while effects are on. loop goes straight to Sound.play, and any
	 * failure, such as sounds being null, is ignored.
	 */
	public static void playSound(int sound, int loop) {
		try {
			if(sound == 0) {
				if(soundEnabled && sounds[sound].getState() == Sound.SOUND_STOPPED) {
					sounds[0].play(loop);
				}
			} else if(sfxEnabled) {
				sounds[sound].play(loop);
			}
		} catch(Exception e) {
		}
	}
	
	public static void stopSound(int sound) {
		try {
			sounds[sound].stop();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Decodes pairs of hex digits into bytes, accepting only 0 to 9 and uppercase A to F. "3F"
	 * gives 3 * 16 + 15 = 63, and results over 127 wrap to negative byte values. An odd-length
	 * string makes charAt(i + 1) throw on the last pair.
	 */
	public static byte[] hexToBytes(String hexcodes) {
	    byte[] bytes = new byte[hexcodes.length() / 2];
	    for (int i = 0; i < hexcodes.length(); i += 2) {
	    	// low nibble comes from the second character of the pair
	    	int nibble = hexcodes.charAt(i + 1);
	    	if (nibble < '0' || nibble > '9') {
	    		nibble = nibble - 'A' + 10;
	    	} else {
	    		nibble -= '0';
	    	}
	    	byte byteVal = (byte)nibble;
	    	nibble = hexcodes.charAt(i);
	        if (nibble < '0' || nibble > '9') {
	            nibble = nibble - 'A' + 10;
	        } else {
	        	nibble -= '0';
	        }
	        byteVal += (byte)nibble * 16;
	        bytes[i / 2] = byteVal;
	    }
	    return bytes;
	}


	/** detect and handle a map size change **/
	public void updateMapSize(int w, int h) {
		// mapTiles is column-major, so its outer length is the column count. For example, 20
		// columns give a map 320 pixels wide.
		mapPixelWidth = 16 * mapTiles.length;
		mapPixelHeight = 16 * mapTiles[0].length;
	}
	
	/** center the map on camera position **/
	public void centerCamera(int x, int y) {
		cameraTargetX = x;
		cameraTargetY = y;
		
		// x offset
		if (mapPixelWidth <= viewWidth) {
			cameraX = (viewWidth - mapPixelWidth) / 2;
		} else if (cameraTargetX <= viewCenterX) {
			cameraX = 0;
		} else if (cameraTargetX >= mapPixelWidth - viewCenterX) {
			cameraX = viewWidth - mapPixelWidth;
		} else {
			cameraX = viewCenterX - cameraTargetX ;
		}

		// y offset 
		if (mapPixelHeight <= viewHeight) {
			cameraY = (viewHeight - mapPixelHeight) / 2;
		} else if (cameraTargetY <= viewCenterY) {
			cameraY = 0;
		} else if (cameraTargetY >= mapPixelHeight - viewCenterY) {
			cameraY = viewHeight - mapPixelHeight;
		} else {
			cameraY = viewCenterY - cameraTargetY ;
		}
		
		// recalculate the right and bottom offsets
		cameraRight = cameraX + mapPixelWidth;
		cameraBottom = cameraY + mapPixelHeight;
	}
	
	/** check whether to scroll the map left **/
	public void scrollLeft(int amount) {
		// The target always moves, but the map scrolls only while it is already scrolled (cameraX
		// < 0). Scrolling is clamped so the left edge never passes 0.
		cameraTargetX -= amount;
		if(cameraX >= 0 || (mapPixelWidth - cameraTargetX) <= viewCenterX) {
			return;
		} 
		cameraX += amount;
		if(cameraX > 0) {
			cameraX = 0;
		}
		cameraRight = cameraX + mapPixelWidth;
	}
	
	/** check whether to scroll the map right **/
	public void scrollRight(int amount) {
		// The map scrolls only while part of it lies past the view's right edge and the target is
		// past the centre. It is clamped so the right edge stays at the view edge.
		cameraTargetX += amount;
		if(cameraRight <= viewWidth || cameraTargetX <= viewCenterX) {
			return;
		}
		cameraX -= amount;
		if(cameraX < viewWidth - mapPixelWidth) {
			cameraX = viewWidth - mapPixelWidth;
		}
		cameraRight = cameraX + mapPixelWidth;
	}
	
	/** check whether to scroll the map up **/
	public void scrollUp(int amount) {
		// Same rule as scrollLeft, applied to the vertical offset and the top edge.
		cameraTargetY -= amount;
		if(cameraY >= 0 || (mapPixelHeight - cameraTargetY) <= viewCenterY) {
			return;
		} 
		cameraY += amount;
		if(cameraY > 0) {
			cameraY = 0;
		}
		cameraBottom = cameraY + mapPixelHeight;
	}
	
	/** check whether to scroll the map down **/
	public void scrollDown(int amount) {
		// Same rule as scrollRight, applied to the vertical offset and the bottom edge.
		cameraTargetY += amount;
		if(cameraBottom <= viewHeight || cameraTargetY <= viewCenterY) {
			return;
		}
		cameraY -= amount;
		if(cameraY < viewHeight - mapPixelHeight) {
			cameraY = viewHeight - mapPixelHeight;
		}
		cameraBottom = cameraY + mapPixelHeight;
	}
	
	/**
	 * Runs only while Scene.sceneState is 1. Holding 0 ends all scenes, and once none remain the
	 * state saved in Scene.savedMode returns.
	 */
	public void updateMessages() {  
		
		// update any scenes
		if(Scene.sceneState != 1) {
			return;
		}
		((Scene)Scene.scenes.elementAt(0)).update();
		if(gameAction == KEY_NUM0) {
			Scene.exitAll();
			blinkOn = false;
		}
		if(Scene.scenes.size() <= 0) {
			state = Scene.savedMode;
			Scene.sceneState = 0;
			stateStartMillis = timeMillis;
			messageStartTime = stateStartMillis;
		}
	}
	
	/**
	 * Picks the floor tile by position: column 1 gets 16, or 18 on the second-to-last row, and
	 * other columns get 19, or 17 on that row. With 10 rows, (1, 8) gets 18.
	 */
	public void setFloorTile(int x, int y) {
		if(x == 1) {
			if(y == (mapRows - 2)) {
				setMapTile((byte)18, x, y);
			} else {
				setMapTile((byte)16, x, y);
			}
		} else {
			if(y == (mapRows - 2)) {
				setMapTile((byte)17, x, y);
			} else {
				setMapTile((byte)19, x, y);
			}
		}
	}
	
	/**
	 * Static state of the one open pack: its name, the index of entry names, offsets and sizes,
	 * and a forward-only stream with its byte position.
	 */
	private static String resourceName;
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static int[] resourceSizes;
	private static DataInputStream resourceStream = null;
	private static int resourcePos = 0;
	
	/**
	 * The pack starts with an ignored int and an int index length, then 32-byte entries: a 24-byte
	 * padded name and two ints, offset and size. A 96-byte index holds 3 entries. The early return
	 * compares names by reference.
	 */
	static public void openResource(String filename) throws Exception {
		if(filename == resourceName) {
			return;
		}
		try {
			closeResource();
			resourceName = filename;
			InputStream resource = GameMidlet.instance.getClass().getResourceAsStream(filename);
			DataInputStream s = new DataInputStream(resource);
			s.readInt();
			int totalBytes = s.readInt();
			resourceNames = new String[totalBytes / 32];
			resourceOffsets = new int[totalBytes / 32];
			resourceSizes = new int[totalBytes / 32];
			byte[] name = new byte[24];
			int i = 0;
			for(int cumBytes = 0; cumBytes < totalBytes; cumBytes += 32, i++) {
				s.readFully(name);
				resourceNames[i] = new String(name).trim();
				resourceOffsets[i] = s.readInt();
				resourceSizes[i] = s.readInt();
			}
			s.close();
		} catch(Exception e) {
			// Any read failure is replaced by a generic exception, which drops the original cause.
			throw new Exception("failed to initialise resource handler");
		}
	}
	
	/**
	 * Returns a copy of the named entry's bytes, or null if no entry has that name. The stream
	 * only moves forward, so reading entries in offset order avoids reopening the pack. An entry
	 * before the current position reopens it and skips from the start.
	 */
	static public byte[] readResource(String filename) throws Exception {
		for(int i = 0; i < resourceNames.length; i++) {
			if(filename.equals(resourceNames[i])) {
				
				// reopen the pack if the entry lies behind the current position
				if(resourceStream == null || resourcePos > resourceOffsets[i]) { 
					if(resourceStream != null) {
						resourceStream.close();
						resourceStream = null;
					}
					resourceStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(resourceName));
					resourceStream.skip(resourceOffsets[i]);
				} else {
					if(resourcePos <= resourceOffsets[i]) {
						resourceStream.skip(resourceOffsets[i] - resourcePos);
					}
				}
				
				// read the entry
				byte[] newBytes = new byte[resourceSizes[i]];
				resourceStream.readFully(newBytes);
				// Records the end of the entry just read, so the next call knows how far to skip
				// or whether it must reopen.
				resourcePos = resourceOffsets[i] + resourceSizes[i];
				return newBytes;
			}
		}
		return null;
	}
	
	/**
	 * Clears the index as well as the stream. readResource then fails until openResource is called
	 * again, and openResource's name check no longer matches.
	 */
	static public void closeResource() {
		try {
			if(resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}
			resourceNames = null;
			resourceOffsets = null;
			resourceSizes = null;
			resourceName = null;
			resourcePos = 0;
		} catch(Exception e) {
		}
	}
}
