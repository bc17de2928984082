/*
 * Moves one grid-walking character, either the player or a computer-controlled one, keeping its
 * pixel position in pos and a tenfold-scaled copy in target that each step advances by speed.
 * chooseMove scores the open neighbouring tiles and a slam (placing a FireSpread) from threatAt
 * and the player's position, then passes the chosen direction code (1 up, 2 left, 5 right, 6 down,
 * 8 slam, anything else still) to move. move walks, slides around corners, calls collectTile as a
 * tile boundary is crossed, and scrolls the camera for the player. takeHit moves state on to
 * protected or absorbing, and move then plays the absorbing frames and walks absorbed non-players
 * off the right edge. All actors read the shared GameCanvas, so setGame must run before
 * chooseMove, move, draw, threatAt, ownedCount or canEnter.
 */
import javax.microedition.lcdui.Graphics;

/** Generic aggressor used for Dextor and the Mobix */
public class Actor
{
    /* ===================================== CLASS METHODS ========================================== */

    public static void setGame( GameCanvas gc ) {
        // One canvas is shared by every actor; replacing it affects all of them at once.
        game = gc;
    }

    /* ==================================== CLASS VARIABLES ========================================= */

    public static GameCanvas game;

    /* === CONSTANTS === */
    final static byte KIND_PLAYER     = 0;
    /**
     * Kind values also index game.dextorSprites in move and draw, so each kind in use needs a
     * sprite row there; KIND_JOSUE only selects a different set of avoidance tests in chooseMove.
     */
    final static byte KIND_JOSUE      = 3;

    /**
     * spawn, spawnWith and startIdle enter PROTECTED; move turns PROTECTED into NORMAL after 2500
     * ms; takeHit turns NORMAL into PROTECTED or ABSORBING; move turns ABSORBING into ABSORBED
     * when the sprite frames run out.
     */
    final static byte STATE_NORMAL    = 0;
    final static byte STATE_PROTECTED = 1;
    final static byte STATE_ABSORBING = 2;
    final static byte STATE_ABSORBED  = 3;


    /* ===================================== INSTANCE VARIABLES ========================================= */

    public byte kind;        // KIND_*
    /**
     * Pixel position; dividing by 16 gives the tile column and row used by chooseMove, move and
     * the slam.
     */
    public int[] pos = new int[2];
    /**
     * The same point as pos scaled by ten, so speed moves it in tenths of a pixel; move rebuilds
     * pos from it by integer division by 10, and it is tested against game.fieldWidth and
     * game.fieldHeight for tile alignment.
     */
    public int[] target = new int[2];
    /**
     * Step size in target units; also the divisor in the walk-frame interval (250 / speed) * 10,
     * so it must not be zero, e.g. 20 gives 120 ms between frames.
     */
    public byte speed = 1;

    /**
     * Sprite index in game.dextorSprites[kind]: 0 to 2 up, 3 to 5 down, 6 to 8 left, 9 to 11 right
     * (idle frame first, then two walking frames), and 12 onward the absorbing sequence.
     */
    public byte frame;
    /**
     * Facing as a direction code (1, 2, 5 or 6); chooseMove uses it to penalise reversing and move
     * uses it to pick the slam tile and the idle frame.
     */
    public byte dir = 0;
    public byte state;
    /**
     * Time of the last state change; PROTECTED compares it against 2500 ms and ABSORBING against
     * 500 ms per frame.
     */
    public long stateTime;
    /**
     * Time of the last walking-frame flip, used to pace the animation by speed.
     */
    public long turnTime;

    /**
     * Toggled on every move call while protected, so the actor flickers; draw skips the sprite
     * when false.
     */
    public boolean visible = true;
    public boolean hasKey  = false;
    /**
     * takeHit lowers it by one; a hit at 0 absorbs the actor, so an actor with health h survives h
     * hits. maxHealth is used only for the health bar ratio.
     */
    public byte health;
    public byte maxHealth;

    public byte range    = 1;       // Flame range
    public byte slots    = 1;       // Match spread count

    /* ======================================= INSTANCE METHODS ============================================== */

    public Actor( byte kind ) {
        // Only the kind is set here; position, stats and state keep their defaults until spawn or
        // spawnWith runs.
        this.kind = kind;
    }

    /** Spawn without stats */
    public void spawn( int c, int r ) {
        // c and r go straight into pos, so they are pixel coordinates, and target gets the same
        // point times ten.
        pos[0] = c;
        pos[1] = r;
        target[0] = c * 10;
        target[1] = r * 10;
        state = STATE_NORMAL;
        // Frame 3 with dir 6 is the idle sprite facing down.
        frame = 3;
        dir = 6;
        visible = true;

        // The actor starts protected, so move flickers it and takeHit ignores it for the next 2500
        // ms; health and stats are left as they were.
        state = STATE_PROTECTED;
        stateTime = GameCanvas.timeMillis;
    }

    /** Spawn and set stats */
    public void spawnWith( int c, int r, byte life, byte slots, byte range, byte speed ) {
        pos[0] = c;
        pos[1] = r;
        target[0] = c * 10;
        target[1] = r * 10;
        
        // Health starts equal to its maximum, so the health bar begins full.
        this.maxHealth = life;
        this.health = life;
        this.slots = slots;
        this.range = range;
        // Scaled to target units, e.g. speed 1 becomes 20, which is 2 pixels per step; arguments
        // above 6 no longer fit the byte after scaling (6 gives 120).
        this.speed = (byte) (speed * 20);

        hasKey    = false;
        frame     = 3;
        dir       = 6;
        state     = STATE_PROTECTED;
        visible   = true;
        stateTime = GameCanvas.timeMillis;
    }


    /** Reset state */
    public void startIdle() {
        // Restarts the 2500 ms protected period from now without touching position, frame or
        // health.
        state     = STATE_PROTECTED;
        stateTime = GameCanvas.timeMillis;
    }


    /** Pick next direction */
    public void chooseMove() {
        // Only read if the state switch leaves it unset; every branch below assigns it before move
        // is called.
        int executeDir = 0;

        // The player's pixel position drives both the slam bonus and the avoidance penalties,
        // including when this actor is the player itself.
        int px = game.player.pos[0];
        int py = game.player.pos[1];

        // Only walking states choose a new direction; absorbing and absorbed actors keep dir and
        // let move run their own state logic.
        switch ( state ) {
            case STATE_NORMAL:
            case STATE_PROTECTED:
                // Only choose a new direction when aligned to the grid
                if ( (dir ==  1 || dir ==  6) && target[1] % game.fieldHeight == 0 ||
                     (dir ==  2 || dir ==  5) && target[0] % game.fieldWidth  == 0 ) {
                    // Room for the stay candidate, the slam and four directions, so numCands never
                    // passes 6.
                    int[] candidates = new int[6];
                    int numCands = 1;
                    // -1 means stay put; it starts as the single best choice with the threat of
                    // the current tile as its score, and move treats -1 as its still branch,
                    // showing the idle frame.
                    candidates[0] = -1;
                    int candDir = 0;

                    // Inspect current position
                    int bestScore = threatAt( pos[0], pos[1] );
                    // Tile under the actor's top-left pixel; the four neighbour samples test the
                    // tiles around it for flag 1.
                    int bC = pos[0] / 16;
                    int bR = pos[1] / 16;

                    // Slam
                    if ( game.hasTileFlag((byte) 1, bC, bR) && slots > 0 ) {
                        // A slam starts 100 below staying, so it only wins with the +500 bonus or
                        // when staying is worse than that; e.g. standing on a free tile gives stay
                        // 0 and slam -100.
                        int score = bestScore - 100;
                        // If against player, slam
                        if ( (py >= pos[1] - 16 + 2 && py <= pos[1] + 16 - 2 &&
                                 Math.abs(px - pos[0]) <= (range * 16 + game.mapOffsetX)) ||
                             (px >= pos[0] - 16 + 2 && px <= pos[0] + 16 - 2 &&
                                 Math.abs(py - pos[1]) <= (range * 16 + game.mapOffsetY)) ) {
                            // The player lies in a band within 14 px of this row or column and
                            // within range * 16 plus the map offset along it; e.g. range 2 and
                            // offset 8 allow 40 px.
                            score += 500;
                        }

                        // Is it best candidate?
                        if ( score > bestScore ) {
                            // A strictly better score discards earlier candidates; an equal score
                            // is added so ties can be broken at random.
                            bestScore = score;
                            candidates[0] = 8;
                            numCands = 1;
                        } else if ( score == bestScore ) {
                            candidates[ numCands++ ] = 8;
                        }
                    }

                        // Up sample
                    if ( game.hasTileFlag((byte) 1, bC, bR - 1) ) {
                        // An open tile above scores 200 plus its threat (threatAt is never
                        // positive), minus 100 for reversing from down, and minus 100 more when
                        // the player is over 32 px below or when the kind-specific nearness test
                        // below matches.
                        int score = 200 + threatAt( pos[0], pos[1] - 16 );
                        if ( dir == 6 ) {
                            score -= 100;
                        }
                        if ( (pos[1] - py) < -16*2 ) {
                            score -= 100;
                        } else if ( kind == KIND_JOSUE ) {
                            // For KIND_JOSUE the penalty applies when the player is less than 32
                            // px above, or anywhere below within 32 px, and horizontally within
                            // mapOffsetX of the actor.
                            if ( (pos[1] - py) < 16*2 &&
                                 px <= pos[0] + game.mapOffsetX &&
                                 px >= pos[0] - game.mapOffsetX ) {
                                score -= 100;
                            }
                        } else {
                            // Other kinds use a slightly larger vertical window (32 plus
                            // mapOffsetY) but a fixed 16 px horizontal band; e.g. actor y 64,
                            // player y 40 in the same column gives 24, which is within the window,
                            // so the score becomes 100.
                            if ( (pos[1] - py) <= 16*2 + game.mapOffsetY &&
                                     px <= pos[0] + 16 &&
                                     px >= pos[0] - 16 ) {
                                score -= 100;
                            }
                        }

                        // Is it best candidate?
                        if ( score > bestScore ) {
                            bestScore = score;
                            candidates[0] = 1;
                            numCands = 1;
                        } else if ( score == bestScore ) {
                            candidates[ numCands++ ] = 1;
                        }
                    }

                    // Down sample
                    if ( game.hasTileFlag((byte) 1, bC, bR + 1) ) {
                        // Mirrors the up sample with the vertical difference reversed; the
                        // reversal penalty applies when currently facing up.
                        int score = 200 + threatAt( pos[0], pos[1] + 16 );
                        if ( dir == 1 ) {
                            score -= 100;
                        }
                        if ( (py - pos[1]) < -16*2 ) {
                            score -= 100;
                        } else if ( kind == KIND_JOSUE ) {
                            if ( (py - pos[1]) < 16*2 &&
                                 px <= pos[0] + game.mapOffsetX &&
                                 px >= pos[0] - game.mapOffsetX ) {
                                score -= 100;
                            }
                        } else {
                            if ( (py - pos[1]) <= 16*2 + game.mapOffsetY &&
                                       px <= pos[0] + 16 &&
                                       px >= pos[0] - 16 ) {
                                score -= 100;
                            }
                        }

                        // Is it best candidate?
                        if ( score > bestScore ) {
                            // E.g. facing down with no fire nearby and the player far away: up
                            // scores 100, down 200, so down replaces up as the single best
                            // candidate.
                            bestScore = score;
                            candidates[0] = 6;
                            numCands = 1;
                        } else if ( score == bestScore ) {
                            candidates[ numCands++ ] = 6;
                        }
                    }

                    // Left sample
                    if ( game.hasTileFlag((byte) 1, bC - 1, bR) ) {
                        // Mirrors the up sample on the horizontal axis; the reversal penalty
                        // applies when facing right and the band test uses the player's row.
                        int score = 200 + threatAt( pos[0] - 16, pos[1] );
                        if ( dir == 5 ) {
                            score -= 100;
                        }
                        if ( (pos[0] - px) < -16*2 ) {
                            score -= 100;
                        } else if ( kind == KIND_JOSUE ) {
                            if ( (pos[0] - px) < 16*2 &&
                                 py <= pos[1] + game.mapOffsetY &&
                                 py >= pos[1] - game.mapOffsetY ) {
                                score -= 100;
                            }
                        } else {
                            if ( (pos[0] - px) <= 16*2 + game.mapOffsetX &&
                                       py <= pos[1] + 16 &&
                                       py >= pos[1] - 16 ) {
                                score -= 100;
                            }
                        }

                        // Is it best candidate?
                        if ( score > bestScore ) {
                            bestScore = score;
                            candidates[0] = 2;
                            numCands = 1;
                        } else if ( score == bestScore ) {
                            candidates[ numCands++ ] = 2;
                        }
                    }

                    // Right sample
                    if ( game.hasTileFlag((byte) 1, bC + 1, bR) ) {
                        // Mirrors the left sample with the horizontal difference reversed; the
                        // reversal penalty applies when facing left.
                        int score = 200 + threatAt( pos[0] + 16, pos[1] );
                        if ( dir == 2 ) {
                            score -= 100;
                        }
                        if ( (px - pos[0]) < -16*2 ) {
                            score -= 100;
                        } else if ( kind == KIND_JOSUE ) {
                            if ( (px - pos[0]) < 16*2 &&
                                 py <= pos[1] + game.mapOffsetY &&
                                 py >= pos[1] - game.mapOffsetY ) {
                                score -= 100;
                            }
                        } else {
                            if ( (px - pos[0]) <= 16*2 + game.mapOffsetX &&
                                       py <= pos[1] + 16 &&
                                       py >= pos[1] - 16 ) {
                                score -= 100;
                            }
                        }

                        // Is it best candidate?
                        if ( score > bestScore ) {
                            bestScore = score;
                            candidates[0] = 5;
                            numCands = 1;
                        } else if ( score == bestScore ) {
                            // E.g. left and right both scoring 200 leave two candidates, and one
                            // of them is picked at random below.
                            candidates[ numCands++ ] = 5;
                        }
                    }

                    // Execute
                    if ( numCands == 1 ) {
                        executeDir = candidates[0];
                    } else {
                        // Ties are broken with game.random, so equally scored moves vary from call
                        // to call.
                        executeDir = candidates[ Math.abs(game.random.nextInt()) % numCands ];
                    }
                } else {
                    // Between tiles the actor keeps its heading until it realigns, so decisions
                    // are only taken on tile boundaries.
                    executeDir = dir;
                }
                break;
            default:
                executeDir = dir;
        }
        // move runs on every call, so timers, flicker and the absorbing and absorbed logic advance
        // even when no direction changes.
        move( executeDir );
    }


    /** Score of the tile at the pixel: -10000 if an active spread covers it,
        else the lowest (stateTime - now) of the spreads covering it, or 0 */
    public int threatAt( int px, int py ) {
        // Starts at 0 and only decreases, so spreads whose stateTime is still ahead of the clock
        // never lower the result.
        int score = 0;
        FireSpread fire;
        int turns;
        for ( int i = 0;  i < game.fires.size(); ++i ) {
            fire = (FireSpread) game.fires.elementAt( i );

            // The sample is a 16 by 16 box at the given pixel, one tile in size.
            if ( fire.overlapsRect( px, py, 16, 16 ) ) {
                // Any covering spread in a non-zero state decides the result at once; the
                // remaining spreads are not examined.
                if ( fire.state != 0 ) {
                    // Blocked
                    return -10000;
                } else {
                    // Milliseconds from now to the spread's stateTime; the lowest wins, e.g.
                    // values 300 and -200 give -200, and 300 alone leaves 0.
                    turns = (int) (fire.stateTime - GameCanvas.timeMillis);
                    if ( turns <= score ) {
                        score = turns;
                    }
                }
            }
        }
        return score;
    }


    /** Move to given direction, or do aggressive stuff */
    public void move( final int dir ) {
        // Tile coordinates of the neighbour being tested or the tile a slam targets.
        int tC, tR;
        switch ( state ) {
            // Movement
            case STATE_NORMAL:
            case STATE_PROTECTED:
                // Flick if needed
                if ( state == STATE_PROTECTED ) {
                    // Flips every call, so a protected actor is drawn on alternate frames; once
                    // 2500 ms have passed it becomes visible and NORMAL with a fresh stateTime.
                    visible = !visible;
                    if ( GameCanvas.timeMillis - stateTime >= 2500 ) {
                        visible = true;
                        state = STATE_NORMAL;
                        stateTime = GameCanvas.timeMillis;
                    }
                }

                // Move character
                switch ( dir ) {
                    // Move up
                    case 1:
                        // cR first holds the horizontal remainder; when the actor is
                        // column-aligned it is reused for the vertical remainder, and a fully
                        // aligned actor only steps up when the tile above is inside the map and
                        // has flag 1.
                        int cR = target[0] % game.fieldWidth;
                        if ( cR == 0 ) {
                            cR = target[1] % game.fieldHeight;
                            if ( cR == 0 ) {
                                tC = pos[0] / 16;
                                tR = pos[1] / 16 - 1;
                                if ( tR >= 0 && game.hasTileFlag((byte) 1, tC, tR) ) {
                                    target[1] -= speed;
                                }
                            } else {
                                // Mid-tile the step always happens; a remainder equal to speed
                                // means this step lands exactly on the boundary, e.g. remainder 20
                                // with speed 20, so the tile now reached is collected.
                                target[1] -= speed;
                                if ( cR == speed ) {
                                    game.collectTile( this, target[0] / game.fieldWidth,
                                                            target[1] / game.fieldHeight );
                                }
                            }
                        } else {
                            // Between two columns and on a row boundary, both tiles above (tC and
                            // tC + 1) must be open to go straight up; if only one is, the actor
                            // slides sideways toward it instead.
                            if ( target[1] % game.fieldHeight == 0 ) {
                                tC = pos[0] / 16;
                                tR = pos[1] / 16 - 1;
                                if ( tR >= 0 ) {
                                    if ( game.hasTileFlag((byte) 1, tC, tR) && game.hasTileFlag((byte) 1, tC + 1, tR ) ) {
                                        target[1] -= speed;
                                    }
                                    // Slide to left
                                    else if ( game.hasTileFlag((byte) 1, tC, tR) ) {
                                        target[0] -= speed;
                                        // The slide left finishes when the horizontal remainder
                                        // equals speed, so the current row's tile at tC is
                                        // collected then.
                                        if ( cR == speed ) {
                                            game.collectTile( this, tC, tR + 1 );
                                        }
                                    }

                                    // Slide to right
                                    else if ( game.hasTileFlag((byte) 1, tC + 1, tR) ) {
                                        target[0] += speed;
                                        // Sliding right ends when the remainder is fieldWidth -
                                        // speed, since this step reaches the next column, so the
                                        // tile at tC + 1 is collected.
                                        if ( cR == game.fieldWidth - speed ) {
                                            game.collectTile( this, tC + 1, tR + 1 );
                                        }
                                    }
                                }
                            } else {
                                // Not yet on a row boundary, so the actor keeps moving up.
                                target[1] -= speed;
                            }
                        }

                        // Graphics
                        if ( this.dir != 1 ) {
                            // Turning into this direction starts on walking frame 1 and restarts
                            // the timer; while still heading up, frames alternate 1 and 2 each
                            // time the speed-based interval passes.
                            frame = 1;
                            turnTime = GameCanvas.timeMillis;
                        } else if ( ((GameCanvas.timeMillis - turnTime) > (250 / speed)*10) ) {
                            frame = (byte) ((frame % 2) + 1);
                            turnTime = GameCanvas.timeMillis;
                        }
                        // dir is updated after the frame logic so the turn test above sees the
                        // previous heading.
                        this.dir = 1;
                        break;

                    // Move left
                    case 2:
                        // Mirrors the up case with the axes swapped: the two tiles to the left are
                        // tR and tR + 1, and the actor slides up or down toward whichever one is
                        // open.
                        cR = target[1] % game.fieldHeight;
                        if ( cR == 0 ) {
                            cR = target[0] % game.fieldWidth;
                            if ( cR == 0 ) {
                                tC = pos[0] / 16 - 1;
                                tR = pos[1] / 16;
                                if ( tC >= 0 && game.hasTileFlag((byte) 1, tC, tR) ) {
                                    target[0] -= speed;
                                }
                            } else {
                                target[0] -= speed;
                                if ( cR == speed ) {
                                    game.collectTile( this, target[0] / game.fieldWidth,
                                            target[1] / game.fieldHeight );
                                }
                            }
                        } else {
                            if ( target[0] % game.fieldWidth == 0 ) {
                                tC = pos[0] / 16 - 1;
                                tR = pos[1] / 16;
                                if ( tC >= 0 ) {
                                    if ( game.hasTileFlag((byte) 1, tC, tR) && game.hasTileFlag((byte) 1, tC, tR + 1 ) ) {
                                        target[0] -= speed;
                                    }
                                    // Slide to up
                                    else if ( game.hasTileFlag((byte) 1, tC, tR) ) {
                                        target[1] -= speed;
                                        if ( cR == speed ) {
                                            game.collectTile( this, tC + 1, tR );
                                        }
                                    }

                                    // Slide to down
                                    else if ( game.hasTileFlag((byte) 1, tC, tR + 1) ) {
                                        target[1] += speed;
                                        if ( cR == game.fieldHeight - speed ) {
                                            game.collectTile( this, tC + 1, tR + 1 );
                                        }
                                    }
                                }
                            } else {
                                target[0] -= speed;
                            }
                        }

                        // Graphics
                        if ( this.dir != 2 ) {
                            // Right after a turn the interval check below sees no elapsed time, so
                            // frame 7 stays; later, walking frames alternate 7 and 8.
                            frame = 7;
                            turnTime = GameCanvas.timeMillis;
                        }
                        if ( ((GameCanvas.timeMillis - turnTime) > (250 / speed)*10) ) {
                            frame = (byte) (((frame - 6) % 2) + 7);
                            turnTime = GameCanvas.timeMillis;
                        }
                        this.dir = 2;
                        break;

                    // Move right
                    case 5:
                        // Mirrors the left case toward larger columns, bounded by game.mapCols,
                        // and collects when the remainder is fieldWidth - speed because target
                        // grows.
                        cR = target[1] % game.fieldHeight;
                        if ( cR == 0 ) {
                            cR = target[0] % game.fieldWidth;
                            if ( cR == 0 ) {
                                tC = pos[0] / 16 + 1;
                                tR = pos[1] / 16;
                                if ( tC < game.mapCols && game.hasTileFlag((byte) 1, tC, tR) ) {
                                    target[0] += speed;
                                }
                            } else {
                                target[0] += speed;
                                if ( cR == game.fieldWidth - speed ) {
                                    game.collectTile( this, target[0] / game.fieldWidth,
                                            target[1] / game.fieldHeight );
                                }
                            }
                        } else {
                            if ( target[0] % game.fieldWidth == 0 ) {
                                tC = pos[0] / 16 + 1;
                                tR = pos[1] / 16;
                                if ( tC < game.mapCols ) {
                                    if ( game.hasTileFlag((byte) 1, tC, tR) && game.hasTileFlag((byte) 1, tC, tR + 1 ) ) {
                                        target[0] += speed;
                                    }
                                    // Slide to up
                                    else if ( game.hasTileFlag((byte) 1, tC, tR) ) {
                                        target[1] -= speed;
                                        if ( cR == speed ) {
                                            // The slide up finishes when the vertical remainder
                                            // equals speed, so the tile at the actor's own column,
                                            // one left of tC, is collected.
                                            game.collectTile( this, tC - 1, tR );
                                        }
                                    }

                                    // Slide to down
                                    else if ( game.hasTileFlag((byte) 1, tC, tR + 1) ) {
                                        target[1] += speed;
                                        if ( cR == game.fieldHeight - speed ) {
                                            game.collectTile( this, tC - 1, tR + 1 );
                                        }
                                    }
                                }
                            } else {
                                target[0] += speed;
                            }
                        }

                        // Graphics
                        if ( this.dir != 5 ) {
                            // Walking right alternates frames 10 and 11.
                            frame = 10;
                            turnTime = GameCanvas.timeMillis;
                        }
                        if ( ((GameCanvas.timeMillis - turnTime) > (250 / speed)*10) ) {
                            frame = (byte) (((frame - 9) % 2) + 10);
                            turnTime = GameCanvas.timeMillis;
                        }
                        this.dir = 5;
                        break;

                    // Move down
                    case 6:
                        // Mirrors the up case toward larger rows, bounded by game.mapRows; moving
                        // down collects when the remainder is fieldHeight - speed.
                        cR = target[0] % game.fieldWidth;
                        if ( cR == 0 ) {
                            cR = target[1] % game.fieldHeight;
                            if ( cR == 0 ) {
                                tC = pos[0] / 16;
                                tR = pos[1] / 16 + 1;
                                if ( tR < game.mapRows && game.hasTileFlag((byte) 1, tC, tR) ) {
                                    target[1] += speed;
                                }
                            } else {
                                target[1] += speed;
                                if ( cR == game.fieldHeight - speed ) {
                                    game.collectTile( this, target[0] / game.fieldWidth,
                                            target[1] / game.fieldHeight );
                                }
                            }
                        } else {
                            if ( target[1] % game.fieldHeight == 0 ) {
                                tC = pos[0] / 16;
                                tR = pos[1] / 16 + 1;
                                if ( tR < game.mapRows ) {
                                    if ( game.hasTileFlag((byte) 1, tC, tR) && game.hasTileFlag((byte) 1, tC + 1, tR ) ) {
                                        target[1] += speed;
                                    }
                                    // Slide to left
                                    else if ( game.hasTileFlag((byte) 1, tC, tR) ) {
                                        target[0] -= speed;
                                        if ( cR == speed ) {
                                            game.collectTile( this, tC, tR - 1 );
                                        }
                                    }

                                    // Slide to right
                                    else if ( game.hasTileFlag((byte) 1, tC + 1, tR) ) {
                                        target[0] += speed;
                                        if ( cR == game.fieldWidth - speed ) {
                                            game.collectTile( this, tC + 1, tR - 1 );
                                        }
                                    }
                                }
                            } else {
                                target[1] += speed;
                            }
                        }

                        // Graphics
                        if ( this.dir != 6 ) {
                            // Walking down alternates frames 4 and 5.
                            frame = 4;
                            turnTime = GameCanvas.timeMillis;
                        }
                        if ( ((GameCanvas.timeMillis - turnTime) > (250 / speed)*10) ) {
                            frame = (byte) (((frame - 3) % 2) + 4);
                            turnTime = GameCanvas.timeMillis;
                        }
                        this.dir = 6;
                        break;

                    // Slam
                    case 8:
                        // The slam targets one tile of the 2x2 block the actor overlaps, chosen by
                        // comparing its offset inside the tile with mapOffsetX and mapOffsetY;
                        // both facing groups below reach the same tile for the same position.
                        tC = pos[0] / 16;
                        tR = pos[1] / 16;

                        // Facings other than 1, 2, 5 and 6 place nothing; slots are not checked
                        // here, only in chooseMove.
                        switch ( this.dir ) {
                            case 1:
                            case 6:
                                if ( pos[1] % 16 < game.mapOffsetY ) {
                                    // Upper rheight
                                    if ( pos[0] % 16 < game.mapOffsetX ) {
                                        // Slam left
                                        if ( canEnter(tC, tR) ) {
                                            // A spread is created only where canEnter allows it,
                                            // and its range comes from this actor.
                                            new FireSpread( this, tC, tR, range );
                                        }
                                    } else {
                                        // Slam right
                                        if ( canEnter(tC + 1, tR) ) {
                                            new FireSpread( this, tC + 1, tR, range );
                                        }
                                    }
                                } else {
                                    // Lower rheight
                                    if ( pos[0] % 16 < game.mapOffsetX ) {
                                        // Slam left
                                        if ( canEnter(tC, tR + 1) ) {
                                            new FireSpread( this, tC, tR + 1, range );
                                        }
                                    } else {
                                        // Slam right
                                        if ( canEnter(tC + 1, tR + 1) ) {
                                            new FireSpread( this, tC + 1, tR + 1, range );
                                        }
                                    }
                                }
                                break;
                            case 2:
                            case 5:
                                // Left column
                                if ( pos[0] % 16 < game.mapOffsetX ) {
                                    // Upper rheight
                                    if ( pos[1] % 16 < game.mapOffsetY ) {
                                        // Slam up
                                        if ( canEnter(tC, tR) ) {
                                            new FireSpread( this, tC, tR, range );
                                        }
                                    } else {
                                        // Slam down
                                        if ( canEnter(tC, tR + 1) ) {
                                            new FireSpread( this, tC, tR + 1, range );
                                        }
                                    }
                                } else {
                                    // Right column
                                    if ( pos[1] % 16 < game.mapOffsetY ) {
                                        // Slam up
                                        if ( canEnter(tC + 1, tR) ) {
                                            new FireSpread( this, tC + 1, tR, range );
                                        }
                                    } else {
                                        // Slam down
                                        if ( canEnter(tC + 1, tR + 1) ) {
                                            new FireSpread( this, tC + 1, tR + 1, range );
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    /* Still */
                    default:
                        // Graphics
                        switch ( this.dir ) {
                            // Move up
                            case 1:
                                // Standing still keeps dir and shows the idle frame of that
                                // facing.
                                frame = 0;
                                break;

                            // Move left
                            case 2:
                                frame = 6;
                                break;

                            // Move right
                            case 5:
                                frame = 9;
                                break;

                            // Move down
                            case 6:
                                frame = 3;
                                break;
                        }
                        break;
                }

                // For the player the camera scrolls by exactly the pixel change before pos is
                // updated, e.g. target[0] from 320 to 340 gives nC 34 against pos 32, so
                // scrollRight(2).
                if ( kind == KIND_PLAYER ) {
                    // Counter screenpos
                    int nC = target[0] / 10;
                    int nR = target[1] / 10;

                    // Detect horizontal offset
                    final int dC = nC - pos[0];
                    final int dR = nR - pos[1];
                    if ( dC < 0 ) {
                        game.scrollLeft( -dC );
                    } else if ( dC > 0 ) {
                        game.scrollRight( dC );
                    }

                    // Detect cameraY offset
                    if ( dR < 0 ) {
                        game.scrollUp( -dR );
                    } else if ( dR > 0 ) {
                        game.scrollDown( dR );
                    }

                    // Update last
                    pos[0] = nC;
                    pos[1] = nR;
                } else {
                    // Other actors just take the rescaled target; the camera is left alone.
                    pos[0] = target[0] / 10;
                    pos[1] = target[1] / 10;
                }
                break;

            // Absorbing state
            case STATE_ABSORBING:
                // Every 500 ms the absorbing animation advances one frame from 12; stepping past
                // the kind's last sprite steps back to it and enters ABSORBED.
                if ( (GameCanvas.timeMillis - stateTime) > 500 ) {
                    ++frame;

                    if ( frame >= game.dextorSprites[kind].length ) {
                        state = STATE_ABSORBED;
                        --frame;


                        // A non-player's absorption shows a level-specific message on levels 3, 7
                        // and 11, unless game.state is 5.
                        if ( game.state != 5 && kind != KIND_PLAYER ) {
                            switch (game.level) {
                                case 3:
                                    Scene.showMessage(7); break;
                                case 7:
                                    Scene.showMessage(8); break;
                                case 11:
                                    Scene.showMessage(10); break;
                            }
                        }
                    }

                    // Restarted after each frame step so every frame lasts at least 500 ms.
                    stateTime = GameCanvas.timeMillis;
                }
                break;

            // Moving to exit
            case STATE_ABSORBED:
                // An absorbed non-player walks right 8 px per call directly on pos, bypassing
                // target, until it passes game.mapPixelWidth.
                if ( game.state != 5 && kind != KIND_PLAYER ) {
                    if ( pos[0] < game.mapPixelWidth ) {
                        speed = 8;
                        // Move player to right
                        pos[0] += speed;

                        // Graphics
                        this.dir = 5;
                        // With speed 8 the frame interval is (250 / 8) * 10 = 310 ms, alternating
                        // right-walking frames 10 and 11.
                        if ( ((GameCanvas.timeMillis - turnTime) > (250 / speed) * 10) ) {
                            frame = (byte) (((frame - 9) % 2) + 10);
                            turnTime = GameCanvas.timeMillis;
                        }

                        // Reached exit
                        if ( pos[0] >= game.mapPixelWidth ) {
                            // Messages fire only on the call where the edge is crossed; level 11
                            // also sets game.state to 9 first.
                            if ( game.level == 7 ) {
                                Scene.showMessage(9);
                            } else if ( game.level == 11 ) {
                                game.state = 9;
                                Scene.showMessage(11);
                            }
                        }
                    } else if ( !game.exitOpen ) {
                        // Once the actor is past the edge, openExit is called whenever exitOpen is
                        // still false.
                        game.openExit();
                    }
                }
                break;
        }
    }


    /** Paint at actual screen position */
    public void draw( Graphics g ) {
        // Position
        final int tx = pos[0] + game.cameraX;
        // Screen position is the pixel position shifted by the camera; non-player sprites are
        // drawn 16 px higher.
        int ty = pos[1] + game.cameraY;
        if ( kind != KIND_PLAYER ) {
            ty -= 16;
        }

        // Flicker if protected
        if ( visible ) {
            // Skipped on flicker frames, but a non-player's health bar below is still drawn.
            game.dextorSprites[kind][frame].draw( g, tx, ty );
        }

        // Health bar
        if ( kind != KIND_PLAYER && state != STATE_ABSORBING && state != STATE_ABSORBED ) {
            // Absorbing and absorbed actors, and the player, get no bar.
            final int HEIGHT = 4;

            // Border
            g.setColor( 0x000000 );
            // The border is 4 px tall and 16 px wide at the sprite's top-left, just above it.
            g.drawRect( tx, ty - HEIGHT, 16, HEIGHT );

            // Health bar
            int percent = (health + 1) * 100 / (maxHealth + 1);
            if ( percent >= 67 ) {
                g.setColor( 0x00ff00 );
            } else if ( percent >= 33 ) {
                g.setColor( 0xffff00 );
            } else {
                g.setColor( 0xff0000 );
            }
            // The fill sits 1 px inside the border; 100 % gives a width of 15, and 16 % gives 256
            // / 100 - 1 = 1.
            g.fillRect( tx + 1, ty - HEIGHT + 1, (16 * percent) / 100 - 1, HEIGHT - 1 );
        }
    }


    /** Actor got hit! */
    public void takeHit() {
        // Only NORMAL actors take damage, so hits during protection, absorbing or absorbed are
        // ignored.
        if ( state == STATE_NORMAL ) {
            // Lose health
            --health;
            // Health is decremented first, so a hit at 0 goes below zero, is clamped back to 0 and
            // starts absorption at frame 12.
            if ( health < 0 ) {
                health = 0;
                GameCanvas.playSound(3, 1);
                state = STATE_ABSORBING;
                frame = 12;
                if ( kind == KIND_PLAYER ) {
                    game.vibrate( 400 );
                } else {
                    // A non-player's defeat adds 200 score at its position; the player's own
                    // defeat only vibrates.
                    game.addScore( 200, pos[0], pos[1] );
                }
            } else {
                // A surviving hit grants the 2500 ms protected period; for the player the HUD is
                // flagged for redraw.
                state = STATE_PROTECTED;

                // Feedback on hit
                if ( kind == KIND_PLAYER ) {
                    game.drawHUD = true;
                    game.vibrate( 100 );
                }
            }
            // Set for both outcomes, so it times either protection or the first absorbing frame.
            stateTime = GameCanvas.timeMillis;
        }
    }


    /** Number of active spreads owned by this actor plus its free slots */
    public byte ownedCount() {
        // Spreads in game.fires are matched by identity with their owner field, then free slots
        // are added and the sum is cast to byte.
        FireSpread fire;
        byte count = 0;

        // Check all fire spreads
        for ( int i = 0; i < game.fires.size(); ++i ) {
            fire = (FireSpread) game.fires.elementAt( i );
            if ( fire.owner == this ) {
               ++count;
            }
        }

        // Add free slots
        return (byte) (count + slots);
    }


    /** Whether a new spread may be placed on the tile */
    public boolean canEnter( int tC, int tR ) {
        // The tile needs flag 1 and a mapTiles value below 43 other than 28; mapTiles is indexed
        // by column then row, and no bounds check is made here.
        return game.hasTileFlag((byte) 1, tC, tR) &&
               game.mapTiles[tC][tR] < 43 &&
               game.mapTiles[tC][tR] != 28;
    }
}
