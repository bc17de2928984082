/*
 * An eight-direction turret that sits on one tile, turns on a timer and fires bullets along its
 * facing. Each tick first advances its bullets, then runs the alive state (0) or the dying state
 * (1). In the alive state, separate timers drive turning, firing, the stun blink and the muzzle
 * flash. takeHit moves the turret into stun or into state 1. The dying state plays three frames
 * and then removes the turret from game.turrets. draw renders the turret, its bullets and the
 * muzzle flash relative to the camera.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Enemy {
	
	public Vector bullets;
	public int posX;
	public int posY;
	public short tileX;
	public short tileY;
	public byte state;
	public byte frame;
	public byte shotFrame;
	/**
	 * stateTime is shared by two timers: the two-second stun while alive and the 250 ms
	 * death-frame steps while dying.
	 */
	public long stateTime = 0L;
	public long fireTime = 0L;
	public long thinkTime = 0L;
	public long blinkTime = 0L;
	public long shotTime = 0L;

	private short fireDelay;
	private short hp;
	private short thinkDelay;
	private short shotLimit;
	private short range;
	private short bulletSpeed;
	private boolean turnRight;
	private boolean visible;
	private boolean stunned;
	private boolean shooting;
	private byte facing;
	private boolean opensExit;
	private boolean aggressive;
	
	/**
	 * Sprite indexes 8 to 10 are used while dying; frames 0 to 7 are the eight facings.
	 */
	private static final byte[] deathFrames = new byte[] { 8, 9, 10 };	
	public static GameCanvas game;
	
	/**
	 * Pixel offset from the turret's top-left corner where the muzzle explosion is drawn, indexed
	 * by facing.
	 */
	private static final byte[][] shotOffsets = new byte[][] {
		{ 10, 25 },
		{ -6, 19 },
		{ -12, 7 },
		{ -6, -4 },
		{ 11, -11 },
		{ 26, -4 },
		{ 32, 7 },
		{ 26, 19 }
	};
	
	/**
	 * One-tile step for each facing, starting at down and going clockwise on screen: 0 down, 2
	 * left, 4 up, 6 right, with the diagonals at odd indexes.
	 */
	private static final byte[][] directions = new byte[][] {
		{ 0, 1 },
		{ -1, 1 },
		{ -1, 0 },
		{ -1, -1 },
		{ 0, -1 },
		{ 1, -1 },
		{ 1, 0 },
		{ 1, 1 }
	};
	
	public Enemy(int tx, int ty, int speed, int turnDelay, int fireDelay, int range, int shotLimit, int hp, boolean aggressive, boolean opensExit) {
		this.visible = true;
		this.stunned = false;
		this.shooting = false;
		this.opensExit = false;
		this.turnRight = true;
		this.bullets = new Vector();
		this.facing = 0;
		// Bullet speed doubles per level: speed 1 gives 2, 2 gives 4, 3 gives 8, and 0 gives 1.
		if (speed == 0) {
			this.bulletSpeed = 1;
		} else {
			this.bulletSpeed = (short) (2 << speed - 1);
		}

		// Higher settings shorten the delays: turnDelay 2 gives 600 ms between turns, and
		// fireDelay 3 gives 600 ms between shots.
		this.thinkDelay = (short) (1000 - turnDelay * 200);
		this.fireDelay = (short) (1500 - fireDelay * 300);
		this.range = (short) range;
		this.shotLimit = (short) shotLimit;
		this.hp = (short) hp;
		this.aggressive = aggressive;
		this.opensExit = opensExit;
		this.tileX = (short) tx;
		this.tileY = (short) ty;
		// The sprite is placed so it is centred horizontally on the tile and sits 4 pixels higher;
		// for example, tile (5,5) gives pixel (72,68).
		this.posX = tx * 16 - 8;
		this.posY = ty * 16 - 8 - 4;
	}

	public void tick() {
		int i;
		// Iterating from the end means that if a bullet removes itself during its tick, the next
		// bullet is not skipped.
		for (i = this.bullets.size() - 1; i >= 0; i--) {
			((Bullet) this.bullets.elementAt(i)).tick();
		}

		switch (this.state) {
		case 0:

			if (GameCanvas.timeMillis - this.thinkTime >= this.thinkDelay) {
				i = 0;
				// The player's coordinates are compared with the turret's own, and the turret
				// steps one notch toward the diagonal quadrant the player is in. If the player
				// shares a row or column, no branch matches, i stays 0 and the turret does not
				// turn. For example, with the player below-right, facing 6 steps to 7 and facing 7
				// steps back to 6, so the turret alternates around that diagonal.
				if (this.aggressive) {
					// turn towards the player's quadrant
					final int dx = game.player.pos[0];
					final int dy = game.player.pos[1];
					if (dx > this.posX && dy > this.posY) {
						if (this.facing >= 3 && this.facing < 7) {
							i = 1;
						} else {
							i = -1;
						}
					} else if (dx > this.posX && dy < this.posY) {
						if (this.facing < 5 && this.facing >= 1) {
							i = 1;
						} else {
							i = -1;
						}
					} else if (dx < this.posX && dy > this.posY) {
						if (this.facing <= 5 && this.facing > 1) {
							i = -1;
						} else {
							i = 1;
						}
					} else if (dx < this.posX && dy < this.posY) {
						if (this.facing > 3 && this.facing <= 7) {
							i = -1;
						} else {
							i = 1;
						}
					}
				} else {
					// nextInt() % 10 lies between -9 and 9, so only remainders of 8 and 9 reverse
					// the sweep direction. Every other value turns one notch.
					int ox = game.random.nextInt() % 10;
					if (ox < 8) {
						if (this.turnRight) {
							i = 1;
						} else {
							i = -1;
						}
					} else {
						this.turnRight = !this.turnRight;
					}
					
				}
				// Turning cancels any muzzle flash in progress. Adding 8 before the modulo keeps
				// the result non-negative, so facing 0 turned by -1 becomes 7.
				if (i != 0) {
					this.shotFrame = 0;
					this.shooting = false;
					this.facing = (byte) ((this.facing + i + 8) % 8);
				}
				this.thinkTime = GameCanvas.timeMillis;
			}
			if (GameCanvas.timeMillis - this.fireTime >= this.fireDelay) {
				// Straight facings try distances from range down to just above shotLimit, while
				// diagonals try from range-1 down to just above 0.
				i = this.range;
				short m = this.shotLimit;
				if (this.facing == 1|| this.facing == 7 || this.facing == 3 || this.facing == 5) {
					i = this.range - 1;
					m = 0;
				}
				// shorten the shot until it lands on a suitable tile
				int j;
				// The loop probes the tile j+1 steps ahead and stops at the first one that passes
				// the tile test. If no tile passes, j ends equal to m and no shot is fired. For
				// example, facing 6 from tileX 10 with range 4 and shotLimit 1 checks x 15, 14 and
				// 13.
				for (j = i; j > m; j--) {
					int x = this.tileX;
					int y = this.tileY;
					switch (this.facing) {
					case 0:
						y += j + 1;
						break;
					case 2:
						x += -j - 1;
						break;
					case 4:
						y += -j - 1;
						break;
					case 6:
						x += j + 1;
						break;
					case 1:
						x += -j - 1;
						y += j + 1;
						break;
					case 3:
						x += -j - 1;
						y += -j - 1;
						break;
					case 5:
						x += j + 1;
						y += -j - 1;
						break;
					case 7:
						x += j + 1;
						y += j + 1;
					}
					if (game.hasTileFlag((byte) 1, x, y) && (game.mapTiles[x][y] < 43) && (game.mapTiles[x][y] != 28)) {
						break;
					}
				}
				if (j > m) {
					
					// The bullet starts one tile ahead of the turret, in pixels, and carries the
					// chosen distance j.
					new Bullet(this,
							(this.tileX + Enemy.directions[this.facing][0]) * 16,
							(this.tileY + Enemy.directions[this.facing][1]) * 16, this.bulletSpeed,
							this.facing, j, this.shotLimit);
					
					this.shooting = true;
					this.shotTime = GameCanvas.timeMillis;
				}
				this.fireTime = GameCanvas.timeMillis;
			}
			// While stunned, the sprite is hidden for a single tick every 200 ms, because a hidden
			// sprite is shown again on the very next tick. The stun ends two seconds after takeHit
			// set stateTime.
			if (this.stunned) {
				if (this.visible) {
					if (GameCanvas.timeMillis - this.blinkTime >= 200L) {
						this.visible = !this.visible;
						this.blinkTime = GameCanvas.timeMillis;
					}
				} else {
					this.visible = true;
				}
				if (GameCanvas.timeMillis - this.stateTime >= 2000L) {
					this.stunned = false;
					this.visible = true;
					this.stateTime = GameCanvas.timeMillis;
				}
			}
			// The muzzle flash advances one explosion frame every 150 ms and stops after the last
			// frame.
			if (this.shooting && GameCanvas.timeMillis - this.shotTime >= 150L) {
				this.shotFrame++;
				if (this.shotFrame >= game.explosionSprites.length) {
					this.shotFrame = 0;
					this.shooting = false;
				}
				this.shotTime = GameCanvas.timeMillis;
			}
			this.frame = this.facing;
			break;

		case 1:
			// The frame advances 8, 9, 10 every 250 ms. Once it passes 10, the turret optionally
			// opens the exit and removes itself from the turret list.
			if (GameCanvas.timeMillis - this.stateTime >= 250L) {
				this.frame++;
				if (this.frame > deathFrames[2]) {
					if (this.opensExit) {
						game.openExit();
					}
					
					game.turrets.removeElement(this);
				}
				this.stateTime = GameCanvas.timeMillis;
			}
		}
	}

	/**
	 * Hits are ignored while the turret is dying or stunned. With hp 2, the first hit stuns it for
	 * two seconds, and a hit after the stun kills it and awards 100 points.
	 */
	public void takeHit() {
		if (this.state == 0 && !this.stunned) {
			this.hp--;
			if (this.hp <= 0) {
				game.addScore(100, this.posX, this.posY);
				this.hp = 0;
				this.state = 1;
				this.shooting = false;
				this.frame = deathFrames[0];
				this.stateTime = GameCanvas.timeMillis;
			} else {
				this.stunned = true;
				this.stateTime = GameCanvas.timeMillis;
			}
		}
	}

	public void draw(Graphics g) {
		int x = this.posX + game.cameraX;
		int y = this.posY + game.cameraY;
		// The turret is skipped when its 32 by 32 box lies fully outside the view. Its bullets and
		// muzzle flash are still drawn, even during the stun blink.
		if (this.visible && x < game.viewWidth && x + 32 > 0 && y < game.viewHeight && y + 32 > 0) {
			game.turretSprites[this.frame].draw(g, x, y);
		}
		for (int i = 0; i < this.bullets.size(); i++) {
			Bullet bullet = (Bullet) this.bullets.elementAt(i);
			g.drawImage(game.cannonballImage, bullet.x + game.cameraX, bullet.y + game.cameraY, Graphics.TOP | Graphics.LEFT);
		}
		if (this.shooting) {
			game.explosionSprites[this.shotFrame].draw(g, x + shotOffsets[this.facing][0],
					y + shotOffsets[this.facing][1]);
		}
	}
}
