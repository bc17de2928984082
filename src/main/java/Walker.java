/*
 * A walking character on the tile map that moves one pixel per update in one of four directions.
 * Kind 0 simply walks right until it passes the map width. Kind 1 steers toward the tile left of
 * the exit, picking a direction only when aligned to the 16-pixel grid; it opens the exit there
 * and walks right once the exit is open. After moving, the animation either switches to the set
 * for the new direction or cycles the current set every 200 ms.
 */
import javax.microedition.lcdui.Graphics;

public class Walker {
	
	/**
	 * Direction codes are -1 for standing, 1 up, 2 left, 5 right and 6 down.
	 */
	private int dir;
	private GameCanvas game;
	private byte kind;
	private byte[] frames;
	/**
	 * Two-frame walking sets and one-frame standing sets for each direction, as indexes into the
	 * character sprites.
	 */
	public static final byte[] leftFrames = new byte[] {10, 11};
	public static final byte[] rightFrames = new byte[] {7, 8};
	public static final byte[] upFrames = new byte[] {4, 5};
	public static final byte[] downFrames = new byte[] {1, 2};
	
	private byte frameIndex;
	public static final byte[] upIdle = new byte[] {3};
	public static final byte[] downIdle = new byte[] {0};
	public static final byte[] leftIdle = new byte[] {9};
	public static final byte[] rightIdle = new byte[] {6};
	private byte frame;
	public short posX;
	public short posY;
	private long frameTime;
	private boolean moved = false;

	public Walker(GameCanvas game, byte kind, int x, int y) {
		
		this.game = game;
		this.kind = kind;
		posX = (short) x;
		posY = (short) y;
		
		if (kind == 0) {
			this.dir = 1;
			this.frames = upFrames;
		} else {
			this.dir = 6;
			this.frames = downFrames;
		}
		this.frameIndex = 0;
		this.frame = frames[this.frameIndex];
		this.frameTime = GameCanvas.timeMillis;
	}

	/**
	 * Hits have no effect on this character.
	 */
	public void takeHit() {
	}
	
	
	public void update() {
		
		switch (this.kind) {
		case 0:
			// Kind 0 walks right until posX reaches the map's pixel width, and then stands facing
			// its last direction.
			if (posX < game.mapPixelWidth) {
				dir = 5;
			} else {
				dir = -1;
			}
			break;
		case 1: {
			// Arriving exactly one tile left of the exit opens it, and direction choice still runs
			// in the same update.
			if (posX == game.exitPos[0] - 16 && posY == game.exitPos[1]) {
				game.openExit();
			} else if (game.exitOpen) {
				if (posX < game.mapPixelWidth) {
					dir = 5;
				} else {
					dir = -1;
				}
				break;
			}
			short dx = game.exitPos[0];
			short dy = game.exitPos[1];
			// choose a new direction only when aligned to the tile grid
			if (((dir == 1 || dir == 6) && posY % 16 == 0)
					|| ((dir == 2 || dir == 5) && posX % 16 == 0)
					|| dir == -1) {
				
				// Each open neighbour tile scores 30. Reversing the current direction costs 20,
				// and a direction that does not lead toward the exit costs 10; ties are collected
				// for a random pick. For example, heading up with the exit below-right scores up
				// 20, down 10 and right 30, so the character goes right. With no open neighbour,
				// it stands.
				int[] directions = new int[5];
				int count = 1;
				directions[0] = -1;
				int bestScore = 0;
				int w = posX / 16;
				int h = posY / 16;
				if (game.hasTileFlag((byte)1, (w), (h - 1))) {
					int score = 30;
					if (dir == 6) {
						score -= 20;
					} else if (posY - dy <= 0) {
						score -= 10;
					}
					if (score > bestScore) {
						bestScore = score;
						count = 1;
						directions[0] = 1;
					} else if (score == bestScore) {
						directions[count] = 1;
						count++;
					}
				}
				if (game.hasTileFlag((byte)1, (w), (h + 1))) {
					int score = 30;
					if (dir == 1) {
						score -= 20;
					} else if (dy - posY <= 0) {
						score -= 10;
					}
					if (score > bestScore) {
						bestScore = score;
						count = 1;
						directions[0] = 6;
					} else if (score == bestScore) {
						directions[count] = 6;
						count++;
					}
				}
				if (game.hasTileFlag((byte)1, (w - 1), (h))) {
					int score = 30;
					if (dir == 5) {
						score -= 20;
					} else if (posX - dx <= 0) {
						score -= 10;
					}
					if (score > bestScore) {
						bestScore = score;
						count = 1;
						directions[0] = 2;
					} else if (score == bestScore) {
						directions[count] = 2;
						count++;
					}
				}
				if (game.hasTileFlag((byte)1, (w + 1), (h))) {
					int score = 30;
					if (dir == 2) {
						score -= 20;
					} else if (dx - posX <= 0) {
						score -= 10;
					}
					if (score > bestScore) {
						count = 1;
						directions[0] = 5;
					} else if (score == bestScore) {
						directions[count] = 5;
						count++;
					}
				}
				if (count == 1) {
					dir = directions[0];
				} else {
					// A random index picks among the equally scored directions.
					int i = Math.abs(game.random.nextInt()) % count;
					dir = directions[i];
				}
			}
			break;
		}
		}
		byte[] next = frames;
		
		switch (dir) {
		case -1:
			// When standing, the character keeps facing the way it last walked by mapping its
			// walking set to the matching standing frame.
			if (frames == upFrames) {
				next = upIdle;
			} else if (frames == downFrames) {
				next = downIdle;
			} else if (frames == leftFrames) {
				next = leftIdle;
			} else if (frames == rightFrames) {
				next = rightIdle;
			}
			break;
		case 1:
			posY--;
			next = upFrames;
			break;
		case 2:
			posX--;
			next = leftFrames;
			break;
		case 5:
			posX++;
			next = rightFrames;
			break;
		case 6:
			posY++;
			next = downFrames;
		}
		
		// Switching sets restarts at the first frame. Staying in the same set steps to the next
		// frame every 200 ms and wraps around.
		if (next != frames) {
			this.frameIndex = 0;
			this.frames = next;
			this.frame = frames[this.frameIndex];
			this.frameTime = GameCanvas.timeMillis;
		} else {
			if (GameCanvas.timeMillis - this.frameTime >= 200L) {
				this.frameIndex++;
				if (this.frameIndex >= frames.length) {
					this.frameIndex = 0;
				}
				this.frame = frames[this.frameIndex];
				this.frameTime = GameCanvas.timeMillis;
			}
		}
	}

	public void draw(Graphics g) {
		int x = this.posX + game.cameraX;
		// The sprite is drawn 16 pixels above posY.
		int y = this.posY + game.cameraY - 32 + 16;
		game.deedeeSprites[this.frame].draw(g, x, y);
	}
}
