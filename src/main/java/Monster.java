/*
 * Drives the grid-walking enemies: each call to move() either picks a direction and advances, or
 * plays the death frames until the monster removes itself from game.monsters. Kind 0 wanders at
 * random over tiles with flag 2, and kind 1 scores its open neighbours with flag 1 to head toward
 * the position passed in. Positions are kept in tenths of a pixel in subX and subY, and the
 * whole-pixel x and y are derived from them. The touch tests compare an 8-pixel core of the sprite
 * with the player, the companion and burning fires, and paint() draws only when the sprite
 * overlaps the view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Monster {
/**
 * Indexed by kind and then by frame. Only element 0 (the base frame) and the length are read; the
 * animation cycles through the length frames that start at the base.
 */
public final static byte[][] idleFrames = {{0,1},{0,1}};
public final static byte[][] leftFrames = {{0,1},{4,5}};
public final static byte[][] rightFrames = {{0,1},{6,7}};
public final static byte[][] downFrames = {{0,1},{2,3}};
public final static byte[][] deadFrames = {{2,3,4},{8,9,10}};
public static GameCanvas game;
public byte kind;
/**
 * x and y are pixels and subX and subY are tenths of a pixel; lastDirection uses 1 up, 6 down, 2
 * left, 5 right and -1 for standing still.
 */
public int x, y, subX, subY, lastDirection;
public byte state;
public byte speed = 5;
public byte frame;
public long frameTime = 0;
public Monster( int _x, int _y, byte _kind, byte spd ) {
	x = _x;
	y = _y;
	// With speed 5 a monster moves half a pixel per call: subX 100 gives x 10, then 105 still
	// gives 10, and 110 gives 11.
	subX = _x * 10;
	subY = _y * 10;
	kind = _kind;
	speed = spd;
	state = 0;
	frame = downFrames[_kind][0];
	lastDirection = -1;
	frameTime = GameCanvas.timeMillis;
}
public void move( int px, int py ) {
	switch( state ) {
		case 0:
			// select movement direction
			{
				int moveX = 0, moveY = 0;
				int orig = lastDirection;
				select:
				switch( kind ) {
					// random move
					case 0:
					{
						int tx = 0, ty = 0;
						Vector options = null;
						switch( lastDirection ) {
							case 1: // up
								// A monster that keeps its heading only reconsiders once it is
								// aligned to a 16-pixel tile. It then turns if the next tile lacks
								// flag 2, or with a 1 in 8 chance even when the way is open; break
								// select keeps the current heading.
								if( y % 16 != 0 ) { break select; }
								tx = x / 16;
								ty = y / 16;
								if( !game.hasTileFlag((byte) 2, tx, ty - 1)
								|| Math.abs(game.random.nextInt()) % 8 == 0 ) {
									// The options leave out the current direction but keep its
									// reverse, so a monster in a dead end can turn back.
									options = new Vector();
									options.addElement( new Integer(6) );
									options.addElement( new Integer(2) );
									options.addElement( new Integer(5) );
									break;
								}
								break select;
							case 6: // down
								if( y % 16 != 0 ) { break select; }
								tx = x / 16;
								ty = y / 16;
								if( !game.hasTileFlag((byte) 2, tx, ty + 1)
								|| Math.abs(game.random.nextInt()) % 8 == 0 ) {
									options = new Vector();
									options.addElement( new Integer(1) );
									options.addElement( new Integer(2) );
									options.addElement( new Integer(5) );
									break;
								}
								break select;
							case 2: // left
								if( x % 16 != 0 ) { break select; }
								tx = x / 16;
								ty = y / 16;
								if( !game.hasTileFlag((byte) 2, tx - 1, ty)
								|| Math.abs(game.random.nextInt()) % 8 == 0 ) {
									options = new Vector();
									options.addElement( new Integer(1) );
									options.addElement( new Integer(6) );
									options.addElement( new Integer(5) );
									break;
								}
								break select;
							case 5: // right
								if( x % 16 != 0 ) { break select; }
								tx = x / 16;
								ty = y / 16;
								if( !game.hasTileFlag((byte) 2, tx + 1, ty)
								|| Math.abs(game.random.nextInt()) % 8 == 0 ) {
									options = new Vector();
									options.addElement( new Integer(1) );
									options.addElement( new Integer(6) );
									options.addElement( new Integer(2) );
									break;
								}
								break select;
							default:
								tx = x / 16;
								ty = y / 16;
								options = new Vector();
								options.addElement( new Integer(1) );
								options.addElement( new Integer(6) );
								options.addElement( new Integer(2) );
								options.addElement( new Integer(5) );
								break;
						}
						// Draws directions at random without repeats and takes the first whose
						// neighbour has flag 2. If every option fails, the monster stands still
						// with -1, and the next call tries all four directions.
						while( options.size() > 0 ) {
							Integer dir = (Integer)options.elementAt(
								Math.abs(game.random.nextInt()) % options.size() );
							switch( dir.intValue() ) {
								case 1:
									if( game.hasTileFlag((byte) 2, tx, ty - 1) ) {
										lastDirection = 1;
										break select;
									}
									break;
								case 6:
									if( game.hasTileFlag((byte) 2, tx, ty + 1) ) {
										lastDirection = 6;
										break select;
									}
									break;
								case 2:
									if( game.hasTileFlag((byte) 2, tx - 1, ty) ) {
										lastDirection = 2;
										break select;
									}
									break;
								case 5:
									if( game.hasTileFlag((byte) 2, tx + 1, ty) ) {
										lastDirection = 5;
										break select;
									}
									break;
							}
							options.removeElement( dir );
						}
						lastDirection = -1;
					}
					break;
					// guided move
					case 1:
					{
						// only select a new direction when aligned to the grid or standing still
						if( (lastDirection != 1 && lastDirection != 6)
						|| subY % game.fieldHeight != 0 ) {
							if( (lastDirection != 2 && lastDirection != 5)
							|| subX % game.fieldWidth != 0 ) {
								if( lastDirection != -1 ) break;
							}
						}
						int[] dirs = new int[] { -1,0,0,0,0 };
						int best = 0;
						int cnt = 1;
						int tx = x / 16, ty = y / 16;
						// check up
						if( game.hasTileFlag((byte) 1, tx, ty - 1) ) {
							int tmp = 30;
							if( lastDirection == 6 ) tmp -= 20;
							else if( y - py <= 0 ) tmp -= 10;
							if( tmp > best ) {
								dirs[0] = 1;
								cnt = 1;
								best = tmp;
							}
							else if( tmp == best ) {
								dirs[cnt++] = 1;
							}
						}
						// check down
						if( game.hasTileFlag((byte) 1, tx, ty + 1) ) {
							int tmp = 30;
							if( lastDirection == 1 ) tmp -= 20;
							else if( py - y <= 0 ) tmp -= 10;
							if( tmp > best ) {
								dirs[0] = 6;
								cnt = 1;
								best = tmp;
							}
							else if( tmp == best ) {
								dirs[cnt++] = 6;
							}
						}
						// check left
						if( game.hasTileFlag((byte) 1, tx - 1, ty) ) {
							int tmp = 30;
							if( lastDirection == 5 ) tmp -= 20;
							else if( x - px <= 0 ) tmp -= 10;
							if( tmp > best ) {
								dirs[0] = 2;
								cnt = 1;
								best = tmp;
							}
							else if( tmp == best ) {
								dirs[cnt++] = 2;
							}
						}
						// check right
						if( game.hasTileFlag((byte) 1, tx + 1, ty) ) {
							int tmp = 30;
							if( lastDirection == 2 ) tmp -= 20;
							else if( px - x <= 0 ) tmp -= 10;
							if( tmp > best ) {
								dirs[0] = 5;
								cnt = 1;
							}
							else if( tmp == best ) {
								dirs[cnt++] = 5;
							}
						}
						// randomly select among the best directions
						if( cnt == 1 ) {
							lastDirection = dirs[0];
						}
						else {
							lastDirection =
								dirs[Math.abs(game.random.nextInt()) % cnt];
						}
					}
					break;
				}
				// move monster
				int frameToUse = -1;
				// Resetting frameTime to 0 makes the next elapsed check pass at once, so a turn
				// shows its new frame straight away.
				if( orig != lastDirection ) {
					frameTime = 0;
				}
				switch( lastDirection ) {
					case 1: // up
						subY -= speed;
						y = subY / 10;
						if( GameCanvas.timeMillis - frameTime > 200 ) {
							// Cycles within the table's range: with base 4 and length 2, frame 4
							// gives 5 % 2 + 4 = 5 and frame 5 gives 6 % 2 + 4 = 4.
							frame = (byte)((frame + 1) %
								idleFrames[kind].length + idleFrames[kind][0]);
							frameTime = GameCanvas.timeMillis;
						}
						break;
					case 2: // left
						subX -= speed;
						x = subX / 10;
						if( GameCanvas.timeMillis - frameTime > 200 ) {
							frame = (byte)((frame + 1) %
								leftFrames[kind].length + leftFrames[kind][0]);
							frameTime = GameCanvas.timeMillis;
						}
						break;
					case 5: // right
						subX += speed;
						x = subX / 10;
						if( GameCanvas.timeMillis - frameTime > 200 ) {
							frame = (byte)((frame + 1) %
								rightFrames[kind].length + rightFrames[kind][0]);
							frameTime = GameCanvas.timeMillis;
						}
						break;
					case 6: // down
						subY += speed;
						y = subY / 10;
						if( GameCanvas.timeMillis - frameTime > 200 ) {
							frame = (byte)((frame + 1) %
								downFrames[kind].length + downFrames[kind][0]);
							frameTime = GameCanvas.timeMillis;
						}
						break;
				}
			}
			break;
		// die
		case 1:
			// Moves on one dying frame every 400 ms; once frame reaches the number of sprites for
			// this kind, the monster leaves game.monsters.
			if( GameCanvas.timeMillis - frameTime >= 400 ) {
				frame++;
				if( frame >= game.enemySprites[kind].length ) {
					game.monsters.removeElement( this );
				}
				frameTime = GameCanvas.timeMillis;
			}
			break;
	}
}
public void startDying() {
	// Only a live monster starts dying, so repeated hits do not restart the sound or the
	// animation.
	if( state == 0 ) {
		GameCanvas.playSound(4, 1);
		state = 1;
		frame = deadFrames[kind][0];
		frameTime = GameCanvas.timeMillis;
	}
}
public boolean touchesPlayer() {
	if( state == 0 ) {
		// The monster's box is inset by 4 pixels, so its core spans x+4 to x+12, and it is tested
		// against the player's full 16 by 16 box.
		return y + 4 < game.player.pos[1] + 16 - 0 && y + 16 - 4 > game.player.pos[1] + 0
		  && x + 4 < game.player.pos[0] + 16 - 0 && x + 16 - 4 > game.player.pos[0] + 0;
	}
	return false;
}
public boolean touchesCompanion() {
	if( state == 0 ) {
		// The companion's box is 16 pixels wide and 32 tall.
		return y + 4 < game.companion.posY + 32 - 0 && y + 16 - 4 > game.companion.posY + 0
		  && x + 4 < game.companion.posX + 16 - 0 && x + 16 - 4 > game.companion.posX + 0;
	}
	return false;
}
public boolean touchesFire() {
	if( state == 0 ) {
		FireSpread frs;
		for( int i=0; i < game.fires.size(); i++ ) {
			frs = (FireSpread)game.fires.elementAt(i);
			// Same two-stage test as FireSpread.overlapsRect(): first the cross's bounding box,
			// then the center column or row, here with the full 16-pixel center tile and the
			// monster's 8-pixel core.
			if( frs.state == 1
			&& ( x + 4 < frs.rightEdge && x + 16 - 4 > frs.leftEdge
			  && y + 4 < frs.bottomEdge && y + 16 - 4 > frs.topEdge ) ) {
				if( x + 4 < frs.pixelX + 16
				 && x + 16 - 4 > frs.pixelX
				 || y + 4 < frs.pixelY + 16
				 && y + 16 - 4 > frs.pixelY ) {
					return true;
				}
			}
		}
	}
	return false;
}
public void paint( Graphics g ) {
	int x2 = x + game.cameraX;
	int y2 = y + game.cameraY;
	// Draws only when the sprite, shifted by the camera offset, overlaps the view rectangle.
	if( x2 < game.viewWidth && x2 + 16 > 0
	&&  y2 < game.viewHeight && y2 + 16 > 0 ) {
		game.enemySprites[kind][frame].draw( g, x2, y2 );
	}
}
}
