/**
 * Places a fuse on one map tile, then spreads flames in a plus shape from it and clears them
 * again. The constructor scans outward to record a starting extent and registers the object in
 * game.fires; update() counts down the fuse, then calls startBurning(), which re-scans the four
 * directions, paints the flame tiles and ignites any other fuse it meets. After the burn it
 * restores floor tiles, breaks tiles with flag 0 at the ends and removes itself from game.fires.
 * The pixel edges and the center pixel position feed overlapsRect(), which actors and monsters use
 * to test contact with the flames. setGame() must run before any instance is built, because
 * initArea() uses the static game.
 */
public class FireSpread {
/**
 * Shared by every instance and set only through setGame(), so it must be assigned before the first
 * constructor or update call.
 */
private static GameCanvas game;
public Actor owner;
/**
 * 0 while the fuse counts down and 1 while the flames are out; update() switches on these two
 * values.
 */
public byte state = 0;
public int pixelX, pixelY;
public int tileX, tileY;
public byte frame = 0;
public long stateTime, frameTime;
/**
 * Flame reach in tiles from the center; a scan or flame arm stops once its distance from the
 * center reaches this value.
 */
public int range;
/**
 * Pixel bounds of the flame cross, from the tile bounds times 16; the bottom and right bounds use
 * the next tile, so they are exclusive. A flame end at full range pulls its bound in by one pixel.
 */
public int topEdge = 0, bottomEdge = 0;
public int leftEdge = 0, rightEdge = 0;
/**
 * Tile coordinates where each arm ends, kept so that update() can redraw and clear exactly the
 * tiles that startBurning() painted.
 */
public int scanTop = 0, scanBottom = 0;
public int scanLeft = 0, scanRight = 0;

public FireSpread( int x, int y, int r ) {
	initArea( x, y, r );
}
/**
 * Takes one of the parent's slots, and update() gives it back when the burn ends; with no slot
 * free, nothing is set up and the object never joins game.fires, so update() never runs for it.
 */
public FireSpread( Actor parent, int x, int y, int r ) {
	if( parent.slots > 0 ) {
		owner = parent;
		owner.slots--;
		initArea( x, y, r );
	}
}
private void initArea( int x, int y, int r ) {
	range = r;
	tileX = x;
	tileY = y;
	// Tiles are 16 pixels wide, so tile 3 starts at pixel 48.
	pixelX = x * 16;
	pixelY = y * 16;
	frame = 0;
	game.fires.addElement( this );
	game.setMapTile( (byte) 22, x, y );
	// scan upwards for the top edge
	scanTop = y - 1;
	// Each scan stops before an unwalkable tile but sits on a tile with flag 0. A tile with flag 1
	// stops it only once the range is reached; startBurning() later recomputes these values.
	topEdge = 0;
	while( scanTop >= 0 ) {
		if( game.hasTileFlag((byte) 0, x, scanTop ) ) {
			break;
		}
		else if( game.hasTileFlag((byte) 1, x, scanTop ) && y - scanTop >= range ) {
			break;
		}
		else if( !game.canWalk(x, scanTop) ) { scanTop++; break; }
		scanTop--;
	}
	topEdge += scanTop * 16;
	// scan downwards for the bottom edge
	scanBottom = y + 1;
	bottomEdge = 0;
	while( scanBottom < game.mapRows ) {
		if( game.hasTileFlag((byte) 0, x, scanBottom ) ) {
			break;
		}
		else if( game.hasTileFlag((byte) 1, x, scanBottom ) && scanBottom - y >= range ) {
			break;
		}
		else if( !game.canWalk(x, scanBottom) ) {
			break;
		}
		scanBottom++;
	}
	// scanBottom + 1 makes the bound exclusive: a scan ending on row 4 gives 80, one pixel past
	// row 4's last pixel at 79.
	bottomEdge += (scanBottom + 1) * 16;
	// scan for left edge
	scanLeft = x - 1;
	leftEdge = 0;
	while( scanLeft >= 0 ) {
		if( game.hasTileFlag((byte) 0, scanLeft, y ) ) {
			break;
		}
		else if( game.hasTileFlag((byte) 1, scanLeft, y ) && x - scanLeft >= range ) {
			break;
		}
		else if( !game.canWalk(scanLeft, y) ) { scanLeft++; break; }
		scanLeft--;
	}
	leftEdge += scanLeft * 16;
	// scan for right edge
	scanRight = x + 1;
	rightEdge = 0;
	while( scanRight < game.mapCols ) {
		if( game.hasTileFlag((byte) 0, scanRight, y ) ) {
			break;
		}
		else if( game.hasTileFlag((byte) 1, scanRight, y ) && scanRight - x >= range ) {
			break;
		}
		else if( !game.canWalk(scanRight, y) ) {
			break;
		}
		scanRight++;
	}
	rightEdge += (scanRight + 1) * 16;
	stateTime = GameCanvas.timeMillis;
	frameTime = stateTime;
}
public static void setGame( GameCanvas parent ) {
	game = parent;
}
public void update() {
	switch( state ) {
		case 0:
			// The fuse lasts 3000 ms from creation. startBurning(-1) spreads in all four
			// directions, because no direction matches -1.
			if( GameCanvas.timeMillis - stateTime >= 3000 ) {
				GameCanvas.playSound(2, 1);
				startBurning(-1);
				break;
			}
			if( GameCanvas.timeMillis - frameTime >= 300 ) {
				// Cycles 0, 1, 2 every 300 ms, so the center tile shows 22, 23, 24 in turn;
				// startBurning() treats that range as another live fuse.
				frame = (byte)((frame + 1) % 3);
				game.mapTiles[tileX][tileY] = (byte)(22 + frame);
				frameTime = GameCanvas.timeMillis;
			}
			break;
		case 1:
			long t = GameCanvas.timeMillis - stateTime;
			
			// burnt out: clear the flames and destroy blocks at the ends
			if( t >= 400 ) {
				game.setFloorTile( tileX, tileY );
				for( int y=tileY-1; y >= scanTop; y-- ) {
					if( game.canWalk(tileX, y) ) {
						game.setFloorTile( tileX, y );
						if( tileY - y >= range ) {
							break;
						}
					}
					else {
						if( game.hasTileFlag((byte) 0, tileX, y ) ) {
							game.breakTile( tileX, y );
						}
						break;
					}
				}
				for( int y=tileY+1; y <= scanBottom; y++ ) {
					if( game.canWalk(tileX, y) ) {
						game.setFloorTile( tileX, y );
						if( y - tileY >= range ) {
							break;
						}
					}
					else {
						if( game.hasTileFlag((byte) 0, tileX, y ) ) {
							game.breakTile( tileX, y );
						}
						break;
					}
				}
				for( int x=tileX-1; x >= scanLeft; x-- ) {
					if( game.canWalk(x, tileY) ) {
						game.setFloorTile( x, tileY );
						if( tileX - x >= range ) {
							break;
						}
					}
					else {
						if( game.hasTileFlag((byte) 0, x, tileY ) ) {
							game.breakTile( x, tileY );
						}
						break;
					}
				}
				for( int x=tileX+1; x <= scanRight; x++ ) {
					if( game.canWalk(x, tileY) ) {
						game.setFloorTile( x, tileY );
						if( x - tileX >= range ) {
							break;
						}
					}
					else {
						if( game.hasTileFlag((byte) 0, x, tileY ) ) {
							game.breakTile( x, tileY );
						}
						break;
					}
				}
				if( owner != null ) {
					owner.slots++;
				}
				game.fires.removeElement(this);
				break;
			}
			// animate tile spread
			if( t % 100 == 0 ) {
				frame = (frame == 0) ? (byte)7 : (byte)0;
				game.mapTiles[tileX][tileY] = (byte)(29 + frame);
				for( int y=tileY-1; y >= scanTop; y-- ) {
					if( game.canWalk(tileX, y) ) {
						if( tileY - y >= range ) {
							game.mapTiles[tileX][y] = (byte)(31 + frame);
							break;
						}
						game.mapTiles[tileX][y] = (byte)(33 + frame);
					}
					else {
						break;
					}
				}
				for( int y=tileY+1; y <= scanBottom; y++ ) {
					if( game.canWalk(tileX, y) ) {
						if( y - tileY >= range ) {
							game.mapTiles[tileX][y] = (byte)(32 + frame);
							break;
						}
						game.mapTiles[tileX][y] = (byte)(33 + frame);
					}
					else {
						break;
					}
				}
				for( int x=tileX-1; x >= scanLeft; x-- ) {
					if( game.canWalk(x, tileY) ) {
						if( tileX - x >= range ) {
							game.mapTiles[x][tileY] = (byte)(34 + frame);
							break;
						}
						game.mapTiles[x][tileY] = (byte)(30 + frame);
					}
					else {
						break;
					}
				}
				for( int x=tileX+1; x <= scanRight; x++ ) {
					if( game.canWalk(x, tileY) ) {
						if( x - tileX >= range ) {
							game.mapTiles[x][tileY] = (byte)(35 + frame);
							break;
						}
						game.mapTiles[x][tileY] = (byte)(30 + frame);
					}
					else {
						break;
					}
				}
			}
			// animate solid blocks at the ends of the flames
			if( t % 150 == 0 ) {
				// t is below 400 here, so the exact multiples 0, 150 and 300 give 0, 1 and 2, and
				// the end blocks step through tiles 25, 26 and 27.
				t = t / 150;
				if( game.hasTileFlag((byte) 0, tileX, scanTop ) ) {
					game.mapTiles[tileX][scanTop] = (byte)(25 + t);
				}
				if( game.hasTileFlag((byte) 0, tileX, scanBottom ) ) {
					game.mapTiles[tileX][scanBottom] = (byte)(25 + t);
				}
				if( game.hasTileFlag((byte) 0, scanLeft, tileY ) ) {
					game.mapTiles[scanLeft][tileY] = (byte)(25 + t);
				}
				if( game.hasTileFlag((byte) 0, scanRight, tileY ) ) {
					game.mapTiles[scanRight][tileY] = (byte)(25 + t);
				}
			}
			break;
	}
}
/**
 * fromDir names the one direction that is not spread into: 1 up, 6 down, 2 left, 5 right. A fire
 * lit by a neighbour gets the direction back toward that neighbour, so the two do not paint over
 * each other.
 */
public void startBurning( int fromDir ) {
	frame = 1;
	state = 1;
	game.mapTiles[tileX][tileY] = 29;
	scanTop = tileY;
	topEdge = 0;
	if( fromDir != 1 ) {
		// spread upwards
		while( scanTop >= 0 ) {
			// stop at a solid block
			scanTop--;
			if( game.hasTileFlag((byte) 0, tileX, scanTop ) ) {
				game.mapTiles[tileX][scanTop] = 25;
				break;
			}
			else if( game.mapTiles[tileX][scanTop] >= 22 && game.mapTiles[tileX][scanTop] <= 24 ) {
				// ignite any fires in our path
				FireSpread other = game.findFire( tileX, scanTop );
				// Only a fire that is still on its fuse is started; one already burning keeps its
				// own timing. The scan then steps back so that this arm ends just short of the
				// other fire's tile.
				if( other.state == 0 ) {
					other.startBurning( 6 );
				}
				scanTop++;
				break;
			}
			// stop at obstacles (game.mapTiles not walkable)
			else if( !game.canWalk(tileX, scanTop)) {
				scanTop++;
				break;
			}
			// flame end at full range
			else if( tileY - scanTop >= range ) {
				// At full range the end tile gets a cap, and the bound moves one pixel inward.
				// Example: tileY 5, range 2: row 4 gets 33, then row 3 is the end, so topEdge = 1
				// + 3 * 16 = 49.
				topEdge++;
				game.mapTiles[tileX][scanTop] = 31;
				break;
			}
			game.mapTiles[tileX][scanTop] = 33;
		}
	}
	topEdge += scanTop * 16;
	// spread downwards
	scanBottom = tileY;
	bottomEdge = 0;
	if( fromDir != 6 ) {
		while( scanBottom < game.mapRows ) {
			scanBottom++;
			if( game.hasTileFlag((byte) 0, tileX, scanBottom ) ) {
				game.mapTiles[tileX][scanBottom] = 25;
				break;
			}
			else if( game.mapTiles[tileX][scanBottom] >= 22 && game.mapTiles[tileX][scanBottom] <= 24) {
				// ignite any fires in our path
				FireSpread other = game.findFire( tileX, scanBottom );
				if( other.state == 0 ) {
					other.startBurning( 1 );
				}
				scanBottom--;
				break;
			}
			else if( !game.canWalk(tileX, scanBottom) ) {
				scanBottom--;
				break;
			}
			else if( scanBottom - tileY >= range ) {
				// Mirrors the top cap: the exclusive bottom bound is pulled in by one pixel at
				// full range.
				bottomEdge--;
				game.mapTiles[tileX][scanBottom] = 32;
				break;
			}
			game.mapTiles[tileX][scanBottom] = 33;
		}
	}
	bottomEdge += (scanBottom + 1) * 16;
	// spread left
	scanLeft = tileX;
	leftEdge = 0;
	if( fromDir != 2 ) {
		while( scanLeft >= 0 ) {
			scanLeft--;
			if( game.hasTileFlag((byte) 0, scanLeft, tileY ) ) {
				game.mapTiles[scanLeft][tileY] = 25;
				break;
			}
			else if( game.mapTiles[scanLeft][tileY] >= 22 && game.mapTiles[scanLeft][tileY] <= 24) {
				// ignite any fires in our path
				FireSpread other = game.findFire( scanLeft, tileY );
				if( other.state == 0 ) {
					other.startBurning( 5 );
				}
				scanLeft++;
				break;
			}
			else if( !game.canWalk(scanLeft, tileY) ) {
				scanLeft++;
				break;
			}
			else if( tileX - scanLeft >= range ) {
				leftEdge++;
				game.mapTiles[scanLeft][tileY] = 34;
				break;
			}
			game.mapTiles[scanLeft][tileY] = 30;
		}
	}
	leftEdge += scanLeft * 16;
	// spread right
	scanRight = tileX;
	rightEdge = 0;
	if( fromDir != 5 ) {
		while( scanRight < game.mapCols ) {
			scanRight++;
			if( game.hasTileFlag((byte) 0, scanRight, tileY ) ) {
				game.mapTiles[scanRight][tileY] = 25;
				break;
			}
			else if( game.mapTiles[scanRight][tileY] >= 22 && game.mapTiles[scanRight][tileY] <= 24) {
				// ignite any fires in our path
				FireSpread other = game.findFire( scanRight, tileY );
				if( other.state == 0 ) {
					other.startBurning( 2 );
				}
				scanRight--;
				break;
			}
			else if( !game.canWalk(scanRight, tileY) ) {
				scanRight--;
				break;
			}
			else if( scanRight - tileX >= range ) {
				rightEdge--;
				game.mapTiles[scanRight][tileY] = 35;
				break;
			}
			game.mapTiles[scanRight][tileY] = 30;
		}
	}
	rightEdge += (scanRight + 1) * 16;
	// start fire state
	stateTime = GameCanvas.timeMillis;
}
/**
 * The edge test alone accepts the whole bounding box of the cross. The second test keeps only
 * rectangles that reach into the center column or center row, trimmed by one pixel on each side.
 * Example: center at pixelX 32 and a rectangle at x 20 with width 10 spans 20..30, which misses
 * 33..47, so it must meet the center row instead.
 */
public boolean overlapsRect( int x, int y, int w, int h ) {
	if( x < rightEdge && x + w > leftEdge && y < bottomEdge && y + h > topEdge ) {
		// only the column or row through the center tile burns
		if( x < pixelX + 15 && x + w > pixelX + 1
		||  y < pixelY + 15 && y + h > pixelY + 1 ) {
			return true;
		}
	}
	return false;
}
public boolean touchesActor( Actor a ) {
	// Only burning fires hurt, and only actors in STATE_NORMAL. The actor's 16-pixel box is inset
	// by 2 on each side, giving 12 by 12.
	if( state == 1 && a.state == Actor.STATE_NORMAL ) {
		return overlapsRect( a.pos[0] + 2, a.pos[1] + 2, 12, 12 );
	}
	return false;
}
}
