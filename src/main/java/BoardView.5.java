import javax.microedition.lcdui.Image;

/**
 * Match board: holds the camera, the ball position and both teams, and drives the play
 * frame by frame.
 */
public final class BoardView {
    public int viewWidth;
    public int viewHeight;
    public GameCanvas game;
    public int cameraX;
    public int cameraY;
    public boolean flipped;
    public boolean paused;
    public int historySize;
    public int frameCount;
    public int historyEnd;
    public int[] historyBallX;
    public int[] frameRecord;
    public int[] historyBallY;
    public int[] historyState;
    public int[] historyPosX;
    public int[] historyPosY;
    public int[][] tileMap;
    public int tileCols;
    public int tileRows;
    public int tileSize;
    public int pitchLeft;
    public int pitchTop;
    public int pitchRight;
    public int pitchBottom;
    public int midfieldX;
    public int midfieldY;
    public int[] tileFlags;
    public int scoreHome;
    public int scoreAway;
    private int[] sortKeys;
    private int[] sortOrder;
    public int mapWidth;
    public int mapHeight;
    public int matchTime;
    public int state;
    public int action;
    private int animTick;
    private int depthCounter;
    public int counter;
    public int focusX;
    public int focusY;
    public int controlMode;
    private Image cflashImage;
    private int blinkTimerA;
    private int blinkTimerB;
    private boolean chargingShot;
    private int shadowX;
    private int shadowY;
    private int spawnTimer;
    private int gaugeRange;
    private int kickAngle;
    private boolean isKickoff;
    private int gaugeRangeB;
    private int hitTimer;
    private boolean isBallOut;
    public int posX;
    public int posY;
    public int lastAnchorX;
    public int lastAnchorY;
    public int facingBits;
    public boolean frameDone;
    private int clampedX;
    private int clampedY;
    public int velX;
    public int goalsAway;
    public int accelX;
    public int accelY;
    public int pendingHits;
    public int hitsThisTick;
    public int idleTicks;
    private int delayTicks;
    public int distToEnemy;
    private boolean crossedLine;
    public int selectedPlayer;
    private Actor autoFire;
    private boolean blocked;
    private int attackPhase;
    private int attackPhaseLength;
    private boolean boosting;
    public Actor currentUnit;
    public Actor grabbedBody;
    public Actor awayMid;
    public Actor focusActor;
    private int cooldown;
    public int attackCount;
    public boolean groupMoveLatch;
    private int cornerCount;
    public int moveUpTicks;
    public int combo;
    public int kills;
    public int deaths;
    public int unitCount;
    public Actor[] homePlayers;
    public Actor[] awayPlayers;
    public Actor[] activeSprites;
    public Actor[] defendingTeam;
    private Actor[] allPlayers;
    private int[] distances;
    public Actor[] waypoints;
    public int replayLength;
    public int selectedIndex;
    private int aggression;
    public int damageThisTurn;
    public int flankCount;
    public int chargeCount;
    public int keeperDive;
    public int hitsByB;
    public boolean chasing;
    private int camLeft;
    private int camRight;
    private boolean hasMoved;
    private Camera camera;
    public boolean holdBack;
    public boolean forceAttack;
    public boolean callSent;
    private int gap;
    private boolean holdCamera;
    public int ballSpeedX;
    private Actor ballOwner;
    private int bounceCount;
    public int hitsThisFrame;
    public int bookedIndex;
    public int bookedTeam;
    public int boxDepth;
    public int boxTop;
    public int boxBottom;
    public boolean isIdle;
    public int frameLimit;

    /**
     * Advances the match by one frame, or shows a recorded frame while replaying.
     * Returns false when this frame interrupted play or a kick was taken.
     */
    public final boolean update() {
        // result turns false when a kick or pass is committed in this frame; the early returns
        // also give false.
        boolean result = true;
        lastAnchorX = posX;
        lastAnchorY = posY;
        frameDone = true;
        hitsThisFrame = 0;
        // With flipped set, the frame only replays recorded state (the else branch at the end).
        if (!flipped) {
            // While cflashImage is set, shadowX/shadowY jump to a random point in one of ten fixed
            // boxes every third frame: spawnTimer is reset to 2 and fires again on the third
            // decrement, when it passes below 0.
            if (cflashImage != null) {
                spawnTimer--;
                if (spawnTimer < 0) {
                    switch (game.nextRandom(10)) {
                        case 0:
                            shadowX = 151 + game.nextRandom(58);
                            shadowY = 359 + game.nextRandom(32);
                            break;
                        case 1:
                            shadowX = 246 + game.nextRandom(78);
                            shadowY = 328 + game.nextRandom(23);
                            break;
                        case 2:
                            shadowX = 358 + game.nextRandom(116);
                            shadowY = 281 + game.nextRandom(12);
                            break;
                        case 3:
                            shadowX = 582 + game.nextRandom(52);
                            shadowY = 217 + game.nextRandom(31);
                            break;
                        case 4:
                            shadowX = 665 + game.nextRandom(110);
                            shadowY = 188 + game.nextRandom(12);
                            break;
                        case 5:
                            shadowX = 814 + game.nextRandom(70);
                            shadowY = 138 + game.nextRandom(28);
                            break;
                        case 6:
                            shadowX = 958 + game.nextRandom(57);
                            shadowY = 89 + game.nextRandom(34);
                            break;
                        case 7:
                            shadowX = 1020 + game.nextRandom(76);
                            shadowY = 71 + game.nextRandom(24);
                            break;
                        case 8:
                            shadowX = 1141 + game.nextRandom(111);
                            shadowY = 30 + game.nextRandom(14);
                            break;
                        case 9:
                            shadowX = 1604 + game.nextRandom(51);
                            shadowY = 0 + game.nextRandom(37);
                            break;
                        default:
                            break;
                    }
                    spawnTimer = 2;
                }
            }
            // autoFire is dropped as soon as fire is released.
            if (autoFire != null && !game.keyFire) {
                autoFire = null;
            }
            animTick++;
            depthCounter++;
            // Per-frame hit counters start from zero every live frame.
            pendingHits = 0;
            hitsThisTick = 0;
            // The projection leaves its result in focusX/focusY, which are read right after.
            projectToScreen(cameraX, cameraY, false);
            projectToScreen(focusX + (game.width << 7), focusY + (game.height << 7), true);
            int screenX = focusX;
            int screenY = focusY;
            // The default pan is the ball's offset from that point; the branches below may replace
            // it before the camera moves.
            int panX = posX - screenX;
            int panY = posY - screenY;
            if (currentUnit != null) {
                // Width of the goal-side swing grows as the ball nears either goal
                int depth = ((mapWidth << 8) - posX) / mapWidth;
                // depth runs from 255 at x = 0 (256 before the clamp) down to 0 at the far line.
                // Example: mapWidth 400 and posX = 100 << 8 give (102400 - 25600) / 400 = 192.
                if (depth < 0) {
                    depth = 0;
                }
                if (depth > 255) {
                    depth = 255;
                }
                // With depth 192, far is 64 and near is 128 - 64 - 32 = 32. near reaches its top
                // of 96 for depth ≤ 128 (right half) and is 0 for depth ≥ 224 (the leftmost
                // eighth).
                int far = depth - 128;
                if (far < 0) {
                    far = 0;
                }
                int near = 128 - far;
                near -= 32;
                if (near < 0) {
                    near = 0;
                }
                // Evaluated as ((frameLimit * aggression / 50) * (near << 3)) >> 8, so the swing
                // is frameLimit plus up to 3 * frameLimit * aggression / 50. Example: frameLimit
                // 100, aggression 50, near 96 gives 100 + (100 * 768 >> 8) = 400.
                gaugeRange = frameLimit * 1 + (frameLimit * aggression / 50 * (near << 3) >> 8);
                // gaugeRangeB uses depth capped at 128, minus 32. It is widest (96) in the left
                // half and falls to frameLimit alone in the rightmost eighth, where depth ≤ 32.
                if (depth > 128) {
                    depth = 128;
                }
                depth -= 32;
                if (depth < 0) {
                    depth = 0;
                }
                gaugeRangeB = frameLimit * 1 + (frameLimit * aggression / 50 * (depth << 3) >> 8);
            }
            // In states 13/14 with holdBack set, left is ignored, which also keeps both aim sweeps
            // running.
            if ((state == 13 || state == 14) && game.keyLeft && holdBack) {
                game.keyLeft = false;
            }
            // While left is held, both aim values freeze. Otherwise each one sweeps back and forth
            // around mid = mapHeight / 2.
            if (!game.keyLeft) {
                int mid = mapHeight >> 1;
                if (isKickoff) {
                    // kickAngle moves gaugeRange / 12 per frame and turns at mid ± gaugeRange,
                    // with isKickoff as its direction. With gaugeRange 400 the step is 33, so one
                    // sweep from edge to edge takes about 25 frames. Below 12 the step is 0, and
                    // only the clamps below move the value.
                    kickAngle += gaugeRange / 12;
                    if (kickAngle > mid + gaugeRange) {
                        isKickoff = false;
                    }
                } else {
                    kickAngle -= gaugeRange / 12;
                    if (kickAngle < mid - gaugeRange) {
                        isKickoff = true;
                    }
                }
                // The clamps keep the value inside the band when gaugeRange shrinks between frames
                // or the last step overshoots.
                if (kickAngle > mid + gaugeRange) {
                    kickAngle = mid + gaugeRange;
                }
                if (kickAngle < mid - gaugeRange) {
                    kickAngle = mid - gaugeRange;
                }
                // hitTimer sweeps the same way inside mid ± gaugeRangeB, with isBallOut as its
                // direction flag.
                if (isBallOut) {
                    hitTimer += gaugeRangeB / 12;
                    if (hitTimer > mid + gaugeRangeB) {
                        isBallOut = false;
                    }
                } else {
                    hitTimer -= gaugeRangeB / 12;
                    if (hitTimer < mid - gaugeRangeB) {
                        isBallOut = true;
                    }
                }
                if (hitTimer > mid + gaugeRangeB) {
                    hitTimer = mid + gaugeRangeB;
                }
                if (hitTimer < mid - gaugeRangeB) {
                    hitTimer = mid - gaugeRangeB;
                }
            }
            if ((controlMode == 1 || controlMode == 2) && currentUnit != null && currentUnit.team == activeSprites
                    && attackPhase == 0) {
                // selectedIndex -1 means no manual target. Fire here selects index 0 and is
                // consumed.
                if (selectedIndex != -1) {
                    if (awayMid != null && selectedPlayer == -1) {
                        int dx = awayMid.posX - screenX;
                        int dy = awayMid.posY - screenY;
                        panX = dx >> 2;
                        panY = dy >> 2;
                    }
                } else if (game.keyFire) {
                    game.keyFire = false;
                    selectedIndex = 0;
                }
            }
            for (int u = 0; u < unitCount; u++) {
                homePlayers[u].highlighted = false;
                awayPlayers[u].highlighted = false;
            }
            // In states 50/51 each direction group sets one bit of selectedIndex: up 1, down 2,
            // left 4, right 8. The numeric keys count for every direction they share.
            if (state == 50 || state == 51) {
                if (game.upHeld || game.num1Held || game.num2Held || game.num3Held) {
                    // In state 51 a bit needs groupMoveLatch. The latch is set by a press while
                    // the group's window is still between 1 and 5, that is, a quick second tap.
                    // The bit is then recorded from the next held frame on.
                    if (state == 51) {
                        if (groupMoveLatch) {
                            selectedIndex |= 1;
                        }
                        if (moveUpTicks > 0 && moveUpTicks < 6 && !groupMoveLatch) {
                            groupMoveLatch = true;
                        }
                    } else {
                        selectedIndex |= 1;
                    }
                    // The window is reset to 6 while the key is held and counts down to 0 after
                    // release. combo, kills and deaths do the same below for down, left and right.
                    moveUpTicks = 6;
                } else {
                    moveUpTicks--;
                    if (moveUpTicks < 0) {
                        moveUpTicks = 0;
                    }
                }
                if (game.downHeld || game.num7Held || game.num8Held || game.num9Held) {
                    if (state == 51) {
                        if (groupMoveLatch) {
                            selectedIndex |= 2;
                        }
                        if (combo > 0 && combo < 6 && !groupMoveLatch) {
                            groupMoveLatch = true;
                        }
                    } else {
                        selectedIndex |= 2;
                    }
                    combo = 6;
                } else {
                    combo--;
                    if (combo < 0) {
                        combo = 0;
                    }
                }
                if (game.leftHeld || game.num1Held || game.num4Held || game.num7Held) {
                    if (state == 51) {
                        if (groupMoveLatch) {
                            selectedIndex |= 4;
                        }
                        if (kills > 0 && kills < 6 && !groupMoveLatch) {
                            groupMoveLatch = true;
                        }
                    } else {
                        selectedIndex |= 4;
                    }
                    kills = 6;
                } else {
                    kills--;
                    if (kills < 0) {
                        kills = 0;
                    }
                }
                if (game.rightHeld || game.num3Held || game.num6Held || game.num9Held) {
                    if (state == 51) {
                        if (groupMoveLatch) {
                            selectedIndex |= 8;
                        }
                        if (deaths > 0 && deaths < 6 && !groupMoveLatch) {
                            groupMoveLatch = true;
                        }
                    } else {
                        selectedIndex |= 8;
                    }
                    deaths = 6;
                } else {
                    deaths--;
                    if (deaths < 0) {
                        deaths = 0;
                    }
                }
                // State 50 never keeps the latch; state 51 drops it once all four windows have run
                // out.
                if (state == 50) {
                    groupMoveLatch = false;
                } else if (deaths == 0 && kills == 0 && moveUpTicks == 0 && combo == 0) {
                    groupMoveLatch = false;
                }
                // The keys are consumed here, so nothing later in the frame reacts to them.
                game.keyFire = false;
                game.keyLeft = false;
                game.keyStar = false;
                // The bounds are strict: a ball exactly on 0 or on the far edge counts as out,
                // which sets resultTimer to -1. resultTimer counts only once all four bits (15)
                // are set.
                if (posX > 0 && posY > 0 && posX < mapWidth << 8 && posY < mapHeight << 8) {
                    if (selectedIndex >= 15) {
                        game.resultTimer++;
                    } else {
                        game.resultTimer = 0;
                    }
                } else {
                    game.resultTimer = -1;
                }
            } else if (state == 52 || state == 54) {
                game.keyLeft = false;
                game.keyStar = false;
                // In state 52 selectedIndex moves to 2 once the last player of activeSprites holds
                // the ball. Fire is ignored while nobody holds it.
                if (selectedIndex <= 1) {
                    if (state == 52) {
                        if (currentUnit == null) {
                            game.keyFire = false;
                        }
                        if (activeSprites[unitCount - 1] == currentUnit) {
                            selectedIndex = 2;
                        }
                    } else {
                        // In state 54, blocked forces 1, and any owner then moves it to 2.
                        // resultTimer counts from 2 on.
                        if (blocked) {
                            selectedIndex = 1;
                        }
                        if (selectedIndex == 1 && currentUnit != null) {
                            selectedIndex = 2;
                        }
                    }
                }
                if (posX > 0 && posY > 0 && posX < mapWidth << 8 && posY < mapHeight << 8) {
                    if (selectedIndex >= 2) {
                        game.resultTimer++;
                    } else {
                        game.resultTimer = 0;
                    }
                } else {
                    game.resultTimer = -1;
                }
            } else if (state == 53) {
                game.keyStar = false;
                if (selectedIndex == 0) {
                    // For the home side, the ball crossing x = 0 is an immediate failure (-1,
                    // false).
                    if (posX < 0) {
                        if (activeSprites == homePlayers) {
                            game.resultTimer = -1;
                            return false;
                        }
                        // Within 512 (2 units) of either post the ball bounces. It is pinned to
                        // the line; velX and accelX are reversed and quartered (velX -800 becomes
                        // 200), and goalsAway and accelY are quartered.
                        if (posY >= camLeft - 512 && posY <= camLeft + 512) {
                            posX = 0;
                            goalsAway >>= 2;
                            velX = -velX >> 2;
                            accelY >>= 2;
                            accelX = -accelX >> 2;
                        } else if (posY >= camRight - 512 && posY <= camRight + 512) {
                            posX = 0;
                            goalsAway >>= 2;
                            velX = -velX >> 2;
                            accelY >>= 2;
                            accelX = -accelX >> 2;
                        } else {
                            // At or beyond camLeft/camRight the ball has missed.
                            if (posY <= camLeft || posY >= camRight) {
                                game.resultTimer = -1;
                                return false;
                            }
                            // Between the posts, distToEnemy under 12800 counts as scored:
                            // selectedIndex 1 with handleKey(21) here, mirrored as 2 with
                            // handleKey(20) at the other end.
                            if (distToEnemy < 12800) {
                                selectedIndex = 1;
                                crossedLine = true;
                                game.handleKey(21, true);
                            } else {
                                if (distToEnemy >= 12800) {
                                    game.resultTimer = -1;
                                    return false;
                                }
                                posX = 0;
                                velX = -velX >> 2;
                                goalsAway >>= 2;
                                accelX = -accelX >> 2;
                                accelY >>= 2;
                            }
                        }
                    } else if (posX > mapWidth << 8) {
                        if (activeSprites == awayPlayers) {
                            game.resultTimer = -1;
                            return false;
                        }
                        if (posY >= camLeft - 512 && posY <= camLeft + 512) {
                            posX = mapWidth << 8;
                            velX = -velX >> 2;
                            goalsAway >>= 2;
                            accelX = -accelX >> 2;
                            accelY >>= 2;
                        } else if (posY >= camRight - 512 && posY <= camRight + 512) {
                            posX = mapWidth << 8;
                            velX = -velX;
                            goalsAway >>= 2;
                            accelX = -accelX >> 2;
                            accelY >>= 2;
                        } else {
                            if (posY <= camLeft || posY >= camRight) {
                                game.resultTimer = -1;
                                return false;
                            }
                            if (distToEnemy < 12800) {
                                crossedLine = true;
                                selectedIndex = 2;
                                game.handleKey(20, true);
                            } else {
                                if (distToEnemy >= 12800) {
                                    game.resultTimer = -1;
                                    return false;
                                }
                                posX = mapWidth << 8;
                                velX = -velX >> 2;
                                goalsAway >>= 2;
                                accelX = -accelX >> 2;
                                accelY >>= 2;
                            }
                        }
                    } else if (posY > 0 && posY < mapHeight << 8) {
                        game.resultTimer = 0;
                    } else {
                        game.resultTimer = -1;
                    }
                } else {
                    // Once scored, resultTimer runs; from frame 36 on (above 35) handleKey with
                    // false is called every frame. Meanwhile the last attacker is held in state 9.
                    game.resultTimer++;
                    if (game.resultTimer > 35) {
                        if (selectedIndex == 1) {
                            game.handleKey(21, false);
                        } else {
                            game.handleKey(20, false);
                        }
                    }
                    activeSprites[unitCount - 1].setState(9);
                }
            } else if (state == 55) {
                int last = unitCount - 1;
                game.keyFire = false;
                game.keyLeft = false;
                // Star starts the kick only once: selectedIndex goes from 0 to 1 and the owner
                // enters state 17.
                if (game.keyStar && selectedIndex == 0) {
                    selectedIndex = 1;
                    currentUnit.setState(17);
                }
                // The defending last-slot player is pinned every frame at (mapWidth << 7,
                // mapHeight << 7), shifted in y by mapHeight / 70 units: minus for home, plus for
                // away. Example: mapHeight 700 gives 10 << 8 = 2560. The division comes first, so
                // a mapHeight under 70 gives no shift.
                int spotX = mapWidth << 7;
                int spotY = mapHeight << 7;
                int keeperY;
                if (defendingTeam == homePlayers) {
                    keeperY = spotY - (mapHeight / 70 << 8);
                } else {
                    keeperY = spotY + (mapHeight / 70 << 8);
                }
                // The ball follows the last attacker every frame.
                activeSprites[last].update();
                posX = activeSprites[last].posX;
                posY = activeSprites[last].posY;
                // Position, target and next position are all set, so the player's own movement
                // cannot drift between frames.
                defendingTeam[last].posX = spotX;
                defendingTeam[last].posY = keeperY;
                defendingTeam[last].targetX = spotX;
                defendingTeam[last].targetY = keeperY;
                defendingTeam[last].nextX = spotX;
                defendingTeam[last].nextY = keeperY;
                if (defendingTeam == homePlayers) {
                    defendingTeam[last].direction = 3;
                } else {
                    defendingTeam[last].direction = 0;
                }
                defendingTeam[last].setState(0);
                defendingTeam[last].computeFrame();
                if (posX > 0 && posY > 0 && posX < mapWidth << 8 && posY < mapHeight << 8) {
                    if (selectedIndex >= 1) {
                        game.resultTimer++;
                    } else {
                        game.resultTimer = 0;
                    }
                } else {
                    game.resultTimer = -1;
                }
            } else if (state == 56) {
                int last = unitCount - 1;
                game.keyStar = false;
                game.keyLeft = false;
                // Fire puts the last attacker into state 3 only once, and that player is updated
                // only while in state 3.
                if (game.keyFire && selectedIndex == 0) {
                    selectedIndex = 1;
                    activeSprites[last].setState(3);
                }
                if (activeSprites[last].state == 3) {
                    activeSprites[last].update();
                }
                // The ball sits on the defending last player until that player leaves state 0;
                // after that it moves under physics.
                if (defendingTeam[last].state != 0) {
                    defendingTeam[last].update();
                    updatePhysics(true);
                } else {
                    posX = defendingTeam[last].posX;
                    posY = defendingTeam[last].posY;
                }
                if (posX > 0 && posY > 0 && posX < mapWidth << 8 && posY < mapHeight << 8) {
                    if (selectedIndex >= 1) {
                        game.resultTimer++;
                    } else {
                        game.resultTimer = 0;
                    }
                } else {
                    game.resultTimer = -1;
                }
            } else if (state == 28) {
                int targetX;
                int targetY;
                // bookedTeam 1 picks homePlayers; any other value picks awayPlayers.
                if (bookedTeam == 1) {
                    targetX = homePlayers[bookedIndex].posX;
                    targetY = homePlayers[bookedIndex].posY;
                } else {
                    targetX = awayPlayers[bookedIndex].posX;
                    targetY = awayPlayers[bookedIndex].posY;
                }
                int dx = targetX - screenX;
                int dy = targetY - screenY;
                panX = dx >> 1;
                panY = dy >> 1;
            } else if (state == 27) {
                int centre = mapWidth << 7;
                int dx = centre - screenX;
                int dy = 0 - screenY;
                panX = dx >> 4;
                panY = dy >> 4;
            } else if (holdCamera) {
                panX = 0;
                panY = 0;
            }
            // Offsets within ±16 leave the camera still; larger ones move it by half the offset
            // per frame, so panX 100 moves it by 50. Together with the shifts above, state 28
            // closes a quarter of the gap per frame and state 27 a thirty-second.
            if (panX > 16) {
                cameraX += panX >> 1;
            } else if (panX < -16) {
                cameraX += panX >> 1;
            }
            if (panY > 16) {
                cameraY += panY >> 1;
            } else if (panY < -16) {
                cameraY += panY >> 1;
            }
            projectToScreen(cameraX >> 8, cameraY >> 8, false);
            camera.scrollX(focusX - camera.viewX);
            camera.scrollY(focusY - camera.viewY);
            updateMovement();
            // States 55/56 end the frame here, with no AI, facing bits, dots or history record.
            if (state == 55 || state == 56) {
                return false;
            }
            // States 22-25 run everyone with the shadow, evade and pursue flags cleared; the
            // defending side stands still while chasing is set. Once animTick passes 2, and not on
            // screenId 220, they move on: 22 to 11, 23 to 12, 24 to 14, 25 to 13.
            if (state == 22 || state == 23 || state == 24 || state == 25) {
                for (int u = 0; u < unitCount; u++) {
                    activeSprites[u].isShadowing = false;
                    activeSprites[u].isEvading = false;
                    activeSprites[u].isPursuing = false;
                    defendingTeam[u].isShadowing = false;
                    defendingTeam[u].isEvading = false;
                    defendingTeam[u].isPursuing = false;
                    activeSprites[u].update();
                    if (!chasing) {
                        defendingTeam[u].update();
                    }
                }
                updatePhysics(false);
                if (animTick > 2 && game.screenId != 220) {
                    holdBack = false;
                    if (state == 22) {
                        setState(11);
                    } else if (state == 23) {
                        setState(12);
                    } else if (state == 24) {
                        setState(14);
                    } else if (state == 25) {
                        setState(13);
                    }
                }
            } else if (state == 20 || state == 21) {
                // The actor's projected position minus half a screen (width << 7 is half of width
                // << 8) becomes the camera, which keeps the actor centred.
                if (focusActor != null) {
                    cameraX = focusActor.posX;
                    cameraY = focusActor.posY;
                    projectToScreen(cameraX, cameraY, false);
                    projectToScreen(focusX - (game.width << 7), focusY - (game.height << 7), true);
                    cameraX = focusX;
                    cameraY = focusY;
                }
                for (int u = 0; u < unitCount; u++) {
                    activeSprites[u].isShadowing = false;
                    activeSprites[u].isEvading = false;
                    activeSprites[u].isPursuing = false;
                    defendingTeam[u].isShadowing = false;
                    defendingTeam[u].isEvading = false;
                    defendingTeam[u].isPursuing = false;
                    activeSprites[u].update();
                    if (!chasing) {
                        defendingTeam[u].update();
                    }
                }
                updatePhysics(false);
                // Once animTick passes 22, state 20 moves to 2 and state 21 to 1.
                if (animTick > 22 && game.screenId != 220) {
                    if (state == 20) {
                        setState(2);
                    }
                    if (state == 21) {
                        setState(1);
                    }
                }
            } else if (state == 1 || state == 2) {
                // Fire in states 1/2 passes to awayMid at power 256 and dereferences it, so
                // awayMid must be set whenever these states accept fire.
                if (game.keyFire) {
                    result = false;
                    awayMid.isPursuing = true;
                    setDestination(awayMid.posX, awayMid.posY, 256, 0, 0, false);
                    game.handleKey(35, true);
                }
            } else if (state == 29 || state == 30) {
                awayMid = null;
                // ballSpeedX 0 is the wait before the run-up; it becomes 1 when the kick is
                // committed.
                if (ballSpeedX == 0) {
                    if (state == 29) {
                        awayPlayers[0].update();
                    } else {
                        homePlayers[0].update();
                    }
                    if (ballOwner.team == activeSprites) {
                        // The player's side kicks on fire or after 250 frames. The computer kicks
                        // after 30 to 49 frames, with that threshold re-rolled every frame.
                        if (game.keyFire || animTick > 250) {
                            result = false;
                            holdCamera = false;
                            ballSpeedX = 1;
                            if (state == 29) {
                                // The aim is latched here in 1/256 units (hitTimer for state 29,
                                // kickAngle for state 30), so later sweeping no longer changes it.
                                bounceCount = hitTimer << 8;
                            } else {
                                bounceCount = kickAngle << 8;
                            }
                        }
                    } else if (animTick > 30 + game.nextRandom(20)) {
                        holdCamera = false;
                        ballSpeedX = 1;
                        if (state == 29) {
                            bounceCount = hitTimer << 8;
                        } else {
                            bounceCount = kickAngle << 8;
                        }
                    }
                } else {
                    boolean reached = false;
                    if (state == 29) {
                        ballOwner.direction = 3;
                        // In state 29 the owner runs toward +x until within gap of the far line;
                        // in state 30 toward x ≤ gap.
                        int line = (mapWidth << 8) - gap;
                        if (ballOwner.posX >= line) {
                            reached = true;
                        }
                    } else {
                        ballOwner.direction = 0;
                        if (ballOwner.posX <= gap) {
                            reached = true;
                        }
                    }
                    if (reached) {
                        int kickY = bounceCount;
                        int kickX;
                        if (state == 29) {
                            kickX = mapWidth << 8;
                        } else {
                            kickX = 0;
                        }
                        // state is written directly, bypassing setState. The kick then goes to the
                        // goal line at power 1056, as kind 0 with a chance of 132 in 256.
                        state = 0;
                        if (currentUnit.team == homePlayers) {
                            flankCount++;
                        } else {
                            keeperDive++;
                        }
                        int kind = 1;
                        if (game.nextRandom(256) < 132) {
                            kind = 0;
                        }
                        setDestination(kickX, kickY, 1056, kind, 0, false);
                    } else {
                        ballOwner.tick++;
                        ballOwner.move();
                        ballOwner.computeFrame();
                    }
                }
            } else if (state == 28 || state == 16 || state == 17 || state == 18 || state == 19) {
                for (int u = 0; u < unitCount; u++) {
                    activeSprites[u].isShadowing = false;
                    activeSprites[u].isEvading = false;
                    activeSprites[u].isPursuing = false;
                    defendingTeam[u].isShadowing = false;
                    defendingTeam[u].isEvading = false;
                    defendingTeam[u].isPursuing = false;
                    activeSprites[u].update();
                    if (!chasing) {
                        defendingTeam[u].update();
                    }
                }
                if (state == 28) {
                    // The sent-off player walks off; play resumes once he is gone or fire is pressed
                    if (bookedTeam == 1) {
                        // The booked home player leaves once 100 units above the top edge (-25600)
                        // or on fire. A foul spot with x < boxDepth and boxTop < y < boxBottom (in
                        // units) leads to state 30; otherwise the ball restarts from the spot in
                        // state 14.
                        if (homePlayers[bookedIndex].posY < -25600 || game.keyFire) {
                            homePlayers[bookedIndex].active = false;
                            homePlayers[bookedIndex].setState(0);
                            result = false;
                            if (clampedX < boxDepth << 8 && clampedY > boxTop << 8 && clampedY < boxBottom << 8) {
                                game.handleKey(30, true);
                                setState(30);
                            } else {
                                posX = clampedX;
                                posY = clampedY;
                                setState(14);
                            }
                        }
                    } else if (awayPlayers[bookedIndex].posY < -25600 || game.keyFire) {
                        awayPlayers[bookedIndex].active = false;
                        awayPlayers[bookedIndex].setState(0);
                        result = false;
                        if (clampedX > (mapWidth - boxDepth) << 8 && clampedY > boxTop << 8
                                && clampedY < boxBottom << 8) {
                            game.handleKey(29, true);
                            setState(29);
                        } else {
                            posX = clampedX;
                            posY = clampedY;
                            setState(13);
                        }
                    }
                } else if (state == 16) {
                    if (animTick > 50) {
                        // With two or more cards the player goes through state 15 with action 18
                        // (19 for home), then through state 18/19, and after 50 more frames to
                        // state 28, where he is taken off (active = false).
                        if (awayPlayers[bookedIndex].cardCount >= 2) {
                            action = 18;
                            posX = clampedX;
                            posY = clampedY;
                            setState(15);
                        } else if (clampedX > (mapWidth - boxDepth) << 8 && clampedY > boxTop << 8
                                && clampedY < boxBottom << 8) {
                            game.handleKey(29, true);
                            setState(29);
                        } else {
                            posX = clampedX;
                            posY = clampedY;
                            setState(13);
                        }
                    }
                } else if (state == 17) {
                    if (animTick > 50) {
                        if (homePlayers[bookedIndex].cardCount >= 2) {
                            action = 19;
                            posX = clampedX;
                            posY = clampedY;
                            setState(15);
                        } else if (clampedX < boxDepth << 8 && clampedY > boxTop << 8 && clampedY < boxBottom << 8) {
                            game.handleKey(30, true);
                            setState(30);
                        } else {
                            posX = clampedX;
                            posY = clampedY;
                            setState(14);
                        }
                    }
                } else if ((state == 18 || state == 19) && animTick > 50) {
                    setState(28);
                }
            } else if (state == 33 || state == 34) {
                for (int u = 0; u < unitCount; u++) {
                    activeSprites[u].isShadowing = false;
                    activeSprites[u].isEvading = false;
                    activeSprites[u].isPursuing = false;
                    defendingTeam[u].isShadowing = false;
                    defendingTeam[u].isEvading = false;
                    defendingTeam[u].isPursuing = false;
                    activeSprites[u].update();
                    if (!chasing) {
                        defendingTeam[u].update();
                    }
                }
                updatePhysics(false);
            } else if (state == 15) {
                if ((action == 20 || action == 21) && focusActor != null) {
                    cameraX = focusActor.posX;
                    cameraY = focusActor.posY;
                    projectToScreen(cameraX, cameraY, false);
                    projectToScreen(focusX - (game.width << 7), focusY - (game.height << 7), true);
                    cameraX = focusX;
                    cameraY = focusY;
                }
                for (int u = 0; u < unitCount; u++) {
                    activeSprites[u].isShadowing = false;
                    activeSprites[u].isEvading = false;
                    activeSprites[u].isPursuing = false;
                    defendingTeam[u].isShadowing = false;
                    defendingTeam[u].isEvading = false;
                    defendingTeam[u].isPursuing = false;
                    activeSprites[u].update();
                    if (!chasing) {
                        defendingTeam[u].update();
                    }
                }
                updatePhysics(false);
                // Restarts wait 90 frames before handleKey and setState(action); touchline
                // restarts (actions 3-6) wait only 22.
                int delay = 90;
                if (action == 3 || action == 4 || action == 5 || action == 6) {
                    delay = 22;
                }
                if (animTick > delay) {
                    game.handleKey(action, false);
                    setState(action);
                }
            } else {
                // Open play: pick the home player nearest to the ball
                boolean homeFree = false;
                // homeFree is set when nobody holds the ball or an away player that is not role 1
                // does. States 3..14 never run the home search.
                if (currentUnit == null) {
                    homeFree = true;
                } else {
                    // On screenId 220 a role-1 owner ignores fire and left.
                    if (game.screenId == 220 && currentUnit.role == 1) {
                        game.keyFire = false;
                        game.keyLeft = false;
                    }
                    idleTicks++;
                    if (controlMode == 3) {
                        if (game.keyStar) {
                            game.keyStar = false;
                            currentUnit.setState(17);
                        }
                        damageThisTurn++;
                        if (currentUnit.team == homePlayers) {
                            chargeCount++;
                        } else {
                            hitsByB++;
                        }
                    }
                    if (currentUnit.team != homePlayers && currentUnit.role != 1) {
                        homeFree = true;
                    }
                }
                if (state >= 3 && state <= 14) {
                    homeFree = false;
                }
                if (homeFree && (controlMode == 3 || controlMode == 1)) {
                    // The first pass ranks by nextX/nextY in 4-unit steps (>> 10). A player with x
                    // beyond the ball's, or in slot 0, gets mapWidth added; an inactive one gets
                    // mapWidth << 4. Both therefore sort behind the rest.
                    for (int u = 0; u < unitCount; u++) {
                        distances[u] = distance(posX - homePlayers[u].nextX >> 10, posY - homePlayers[u].nextY >> 10);
                        if (posX - homePlayers[u].nextX < 0 || u == 0) {
                            distances[u] += mapWidth;
                        }
                        allPlayers[u] = homePlayers[u];
                        if (!allPlayers[u].active) {
                            distances[u] += mapWidth << 4;
                        }
                        allPlayers[u].isShadowing = false;
                    }
                    sortByKey(unitCount);
                    int rank;
                    // Only the top-ranked player gets isEvading; every other player has it
                    // cleared.
                    for (rank = 0; rank < 1; rank++) {
                        allPlayers[rank].isEvading = true;
                    }
                    for (; rank < unitCount; rank++) {
                        allPlayers[rank].isEvading = false;
                    }
                    // The second pass ranks by current position to pick who shadows the ball.
                    for (int u = 0; u < unitCount; u++) {
                        distances[u] = distance(posX - homePlayers[u].posX >> 10, posY - homePlayers[u].posY >> 10);
                        if (posX - homePlayers[u].posX < 0 || u == 0) {
                            distances[u] += mapWidth;
                        }
                        allPlayers[u] = homePlayers[u];
                        if (!allPlayers[u].active) {
                            distances[u] += mapWidth << 4;
                        }
                    }
                    sortByKey(unitCount);
                    // If the nearest player is grabbedBody while cooldown runs, the runner-up
                    // shadows instead. The length check keeps index 1 in range.
                    if (allPlayers[0] == grabbedBody && cooldown != 0 || state == 15 || state == 14) {
                        if (allPlayers.length > 1 && (allPlayers[1] != grabbedBody || cooldown == 0)) {
                            allPlayers[1].isShadowing = true;
                        }
                    } else {
                        allPlayers[0].isShadowing = true;
                    }
                    // The distance is re-measured in whole units (>> 8). Within 22 of a loose
                    // ball, the player takes it. Within 50 while the other team holds the ball, a
                    // player in state 0 starts a tackle (state 3): automatically for
                    // defendingTeam, and only on fire for the player's side.
                    distances[0] = distance(posX - allPlayers[0].posX >> 8, posY - allPlayers[0].posY >> 8);
                    if (distances[0] < 22 && currentUnit == null) {
                        startUnitMove(allPlayers[0], false);
                    } else if (distances[0] < 50 && currentUnit != null && currentUnit.team != allPlayers[0].team
                            && allPlayers[0].state == 0) {
                        if (allPlayers[0].team == activeSprites) {
                            allPlayers[0].highlighted = true;
                        }
                        if (allPlayers[0].team == defendingTeam || game.keyFire && allPlayers[0].team == activeSprites) {
                            allPlayers[0].setState(3);
                        }
                    }
                } else {
                    for (int u = 0; u < unitCount; u++) {
                        homePlayers[u].isShadowing = false;
                        homePlayers[u].isEvading = false;
                    }
                }
                // Same for the away team
                boolean awayFree = false;
                if (currentUnit == null) {
                    awayFree = true;
                } else if (currentUnit.team != awayPlayers && currentUnit.role != 1) {
                    awayFree = true;
                }
                if (state >= 3 && state <= 14) {
                    awayFree = false;
                }
                if (awayFree && (controlMode == 3 || controlMode == 2)) {
                    for (int u = 0; u < unitCount; u++) {
                        distances[u] = distance(posX - awayPlayers[u].nextX >> 10, posY - awayPlayers[u].nextY >> 10);
                        // This mirrors the home ranking, with the far-side test flipped because
                        // the away team attacks toward x = 0.
                        if (posX - awayPlayers[u].nextX > 0 || u == 0) {
                            distances[u] += mapWidth;
                        }
                        allPlayers[u] = awayPlayers[u];
                        if (!allPlayers[u].active) {
                            distances[u] += mapWidth << 4;
                        }
                        allPlayers[u].isShadowing = false;
                    }
                    sortByKey(unitCount);
                    int rank;
                    for (rank = 0; rank < 1; rank++) {
                        allPlayers[rank].isEvading = true;
                    }
                    for (; rank < unitCount; rank++) {
                        allPlayers[rank].isEvading = false;
                    }
                    for (int u = 0; u < unitCount; u++) {
                        distances[u] = distance(posX - awayPlayers[u].posX >> 10, posY - awayPlayers[u].posY >> 10);
                        if (posX - awayPlayers[u].posX > 0 || u == 0) {
                            distances[u] += mapWidth;
                        }
                        allPlayers[u] = awayPlayers[u];
                        if (!allPlayers[u].active) {
                            distances[u] += mapWidth << 4;
                        }
                    }
                    sortByKey(unitCount);
                    if (allPlayers[0] == grabbedBody && cooldown != 0 || state == 15 || state == 14) {
                        if (allPlayers.length > 1 && (allPlayers[1] != grabbedBody || cooldown == 0)) {
                            allPlayers[1].isShadowing = true;
                        }
                    } else {
                        allPlayers[0].isShadowing = true;
                    }
                    distances[0] = distance(posX - allPlayers[0].posX >> 8, posY - allPlayers[0].posY >> 8);
                    if (distances[0] < 22 && currentUnit == null) {
                        startUnitMove(allPlayers[0], false);
                    } else if (distances[0] < 50 && currentUnit != null && currentUnit.team != allPlayers[0].team
                            && allPlayers[0].state == 0) {
                        if (allPlayers[0].team == activeSprites) {
                            allPlayers[0].highlighted = true;
                        }
                        if (allPlayers[0].team == defendingTeam || game.keyFire && allPlayers[0].team == activeSprites) {
                            allPlayers[0].setState(3);
                        }
                    }
                } else {
                    for (int u = 0; u < unitCount; u++) {
                        awayPlayers[u].isEvading = false;
                        awayPlayers[u].isShadowing = false;
                    }
                }
                if (currentUnit != null && controlMode != 0) {
                    Actor[] ownTeam = currentUnit.team;
                    if (attackPhase == 0) {
                        int ownerX = currentUnit.posX;
                        int ownerY = currentUnit.posY;
                        int facing = currentUnit.direction;
                        int count = 0;
                        int goalY = mapHeight << 7;
                        int goalX;
                        if (ownTeam == awayPlayers) {
                            goalX = 0;
                        } else {
                            goalX = mapWidth << 8;
                        }
                        // Rank teammates ahead of the ball owner as pass targets
                        for (int u = 0; u < unitCount; u++) {
                            if (ownTeam[u] != currentUnit && ownTeam[u].active && state != 14 && state != 15) {
                                // panX is reused here as scratch. The camera has already moved
                                // this frame, so this value no longer affects it.
                                panX = ownTeam[u].posX - ownerX;
                                int dir = directionOf(panX, ownTeam[u].posY - ownerY);
                                int weight = 0;
                                // A teammate in the facing direction, or in one of the listed
                                // forward directions for this team, gets weight 3; wider angles
                                // get 2 or 1. Weight 0 leaves the teammate out of the candidates.
                                if (facing == dir) {
                                    weight = 3;
                                } else if (facing == 0) {
                                    if (ownTeam == homePlayers && (dir == 6 || dir == 7)) {
                                        weight = 3;
                                    } else if (dir == 1 || dir == 2) {
                                        weight = 2;
                                    } else if (dir == 6 || dir == 7) {
                                        weight = 1;
                                    }
                                } else if (facing == 1) {
                                    if (ownTeam == homePlayers && (dir == 6 || dir == 4)) {
                                        weight = 3;
                                    } else if (dir == 6 || dir == 0) {
                                        weight = 2;
                                    } else if (dir == 2 || dir == 4) {
                                        weight = 1;
                                    }
                                } else if (facing == 2) {
                                    if (ownTeam == homePlayers && (dir == 5 || dir == 7)) {
                                        weight = 3;
                                    } else if (dir == 0 || dir == 7) {
                                        weight = 2;
                                    } else if (dir == 1 || dir == 5) {
                                        weight = 1;
                                    }
                                } else if (facing == 3) {
                                    if (ownTeam == awayPlayers && (dir == 6 || dir == 7)) {
                                        weight = 3;
                                    } else if (dir == 5 || dir == 4) {
                                        weight = 2;
                                    } else if (dir == 6 || dir == 7) {
                                        weight = 1;
                                    }
                                } else if (facing == 4) {
                                    if (ownTeam == awayPlayers && (dir == 1 || dir == 6)) {
                                        weight = 3;
                                    } else if (dir == 3 || dir == 6) {
                                        weight = 2;
                                    } else if (dir == 1 || dir == 5) {
                                        weight = 1;
                                    }
                                } else if (facing == 5) {
                                    if (ownTeam == awayPlayers && (dir == 2 || dir == 7)) {
                                        weight = 3;
                                    } else if (dir == 7 || dir == 3) {
                                        weight = 2;
                                    } else if (dir == 4 || dir == 2) {
                                        weight = 1;
                                    }
                                } else if (facing == 6) {
                                    if (ownTeam == homePlayers && (dir == 4 || dir == 3)) {
                                        weight = 3;
                                    } else if (ownTeam == awayPlayers && (dir == 1 || dir == 0)) {
                                        weight = 3;
                                    } else if (dir == 4 || dir == 1) {
                                        weight = 2;
                                    } else if (dir == 0 || dir == 3) {
                                        weight = 1;
                                    }
                                } else if (facing == 7) {
                                    if (ownTeam == homePlayers && (dir == 4 || dir == 3)) {
                                        weight = 3;
                                    } else if (ownTeam == awayPlayers && (dir == 1 || dir == 0)) {
                                        weight = 3;
                                    } else if (dir == 2 || dir == 5) {
                                        weight = 2;
                                    } else if (dir == 0 || dir == 3) {
                                        weight = 1;
                                    }
                                }
                                // A lower score ranks first after sorting. near is in 8-unit steps
                                // (>> 11) and toGoal in 16-unit steps (>> 12), and the weight
                                // divides only the goal term. Example: near 5 and toGoal 30 score
                                // 15 with weight 3 and 35 with weight 1.
                                if (weight > 0) {
                                    int near = distance(ownerX - ownTeam[u].posX >> 11, ownerY - ownTeam[u].posY >> 11);
                                    int toGoal = distance(goalX - ownTeam[u].posX >> 12, goalY - ownTeam[u].posY >> 12);
                                    distances[count] = near + toGoal / weight;
                                    allPlayers[count] = ownTeam[u];
                                    count++;
                                }
                            }
                        }
                        if (count > 0) {
                            sortByKey(count);
                            awayMid = allPlayers[0];
                        } else {
                            awayMid = null;
                        }
                        // A manual choice (selectedIndex set in controlMode 1 or 2) overrides the
                        // ranked target.
                        if (selectedIndex != -1 && (controlMode == 1 || controlMode == 2)) {
                            awayMid = waypoints[selectedIndex];
                        }
                        boosting = false;
                        // The shooting zone is a quarter of the pitch length from the attacked
                        // goal line, halved for the defending team. Example: mapWidth 400 gives
                        // 25600, that is 100 units, or 50 for the defending team.
                        int zone = (mapWidth << 8) / 4;
                        if (ownTeam == defendingTeam) {
                            zone >>= 1;
                        }
                        // The zone test is skipped only in states 13/14 with holdBack set.
                        if (state != 13 && state != 14 || !holdBack) {
                            if (ownTeam == homePlayers) {
                                if (posX > (mapWidth << 8) - zone) {
                                    if (state < 3 || state > 14) {
                                        if (posY < mapHeight << 7) {
                                            // Facing the goal, or facing toward the middle from
                                            // this half, drops the pass target, so fire shoots
                                            // instead. The defending team never keeps a target
                                            // here.
                                            if (facing == 3 || facing == 5 || facing == 4 || facing == 7) {
                                                awayMid = null;
                                            }
                                            if (ownTeam == defendingTeam) {
                                                awayMid = null;
                                            }
                                            boosting = true;
                                        } else {
                                            if (facing == 3 || facing == 5 || facing == 4 || facing == 6) {
                                                awayMid = null;
                                            }
                                            if (ownTeam == defendingTeam) {
                                                awayMid = null;
                                            }
                                            boosting = true;
                                        }
                                    } else if (state >= 13 && selectedIndex == -1) {
                                        boosting = true;
                                    }
                                }
                            } else if (posX < zone) {
                                if (state >= 3 && state <= 14) {
                                    if (state >= 13 && selectedIndex == -1) {
                                        boosting = true;
                                    }
                                } else if (posY < mapHeight << 7) {
                                    if (facing == 0 || facing == 1 || facing == 2 || facing == 7) {
                                        awayMid = null;
                                    }
                                    if (ownTeam == defendingTeam) {
                                        awayMid = null;
                                    }
                                    boosting = true;
                                } else {
                                    if (facing == 0 || facing == 1 || facing == 2 || facing == 6) {
                                        awayMid = null;
                                    }
                                    if (ownTeam == defendingTeam) {
                                        awayMid = null;
                                    }
                                    boosting = true;
                                }
                            }
                        }
                        // keyLeft survives only inside the shooting zone, so a charged kick can
                        // start only there.
                        if (!boosting) {
                            game.keyLeft = false;
                        }
                        if (currentUnit.team == activeSprites) {
                            // Ball held by the player's team
                            if (controlMode != 3 && idleTicks > 250) {
                                if (selectedIndex == -1) {
                                    selectedIndex = 0;
                                    if (controlMode == 1 || controlMode == 2) {
                                        awayMid = waypoints[selectedIndex];
                                    }
                                    selectedPlayer = -1;
                                } else {
                                    game.keyFire = true;
                                }
                                idleTicks = 0;
                            }
                            // Precedence groups this as (no key pressed and idleTicks ≤ 250) or
                            // role != 1 or controlMode != 3 or boosting. The else branch is
                            // reached only by a role-1 owner in controlMode 3, outside the
                            // shooting zone, who has a key pressed or has idled past 250 frames;
                            // there control passes to the owner's side.
                            if (!game.keyLeft && !game.keyFire && idleTicks <= 250 || currentUnit.role != 1
                                    || controlMode != 3 || boosting) {
                                if (game.keyFire) {
                                    // Rolls 0-95 give kind 0 (96 in 256), 96-185 give kind 1 (90),
                                    // and 186-255 give kind 2 (70).
                                    int kind = 2;
                                    int power = 288;
                                    int roll = game.nextRandom(256);
                                    if (roll < 96) {
                                        kind = 0;
                                    } else if (roll < 186) {
                                        kind = 1;
                                    }
                                    int aimX;
                                    int aimY;
                                    if (awayMid != null) {
                                        if (state < 3 || state > 14) {
                                            awayMid.isPursuing = true;
                                        }
                                        aimX = awayMid.posX;
                                        aimY = awayMid.posY;
                                    } else if (!boosting) {
                                        // Precedence makes this ((mapWidth + mapHeight) << 8) / 3.
                                        // reach is 4 to 7 twentieths of it, and diagonal is 0.7 of
                                        // reach, so a diagonal kick covers about the same
                                        // distance. Example: 400 + 300 gives range 59733, reach
                                        // 11946 for roll 0, and diagonal 8362.
                                        int range = (mapWidth + mapHeight << 8) / 3;
                                        int reach = range * (4 + game.nextRandom(4)) / 20;
                                        int diagonal = 7 * reach / 10;
                                        aimX = ownerX;
                                        aimY = ownerY;
                                        // Facing codes as these offsets use them: 0 is -x, 1 is
                                        // -x-y, 2 is -x+y, 3 is +x, 4 is +x-y, 5 is +x+y, 6 is -y,
                                        // 7 is +y.
                                        if (facing == 0) {
                                            aimX -= reach;
                                        } else if (facing == 1) {
                                            aimX -= diagonal;
                                            aimY -= diagonal;
                                        } else if (facing == 2) {
                                            aimX -= diagonal;
                                            aimY += diagonal;
                                        } else if (facing == 3) {
                                            aimX += reach;
                                        } else if (facing == 4) {
                                            aimX += diagonal;
                                            aimY -= diagonal;
                                        } else if (facing == 5) {
                                            aimX += diagonal;
                                            aimY += diagonal;
                                        } else if (facing == 6) {
                                            aimY -= reach;
                                        } else if (facing == 7) {
                                            aimY += reach;
                                        }
                                    } else {
                                        // A shot goes to the goal line the owner's team attacks
                                        // (home x = mapWidth << 8, away x = 0), aimed at the
                                        // current sweep value in 1/256 units.
                                        if (ownTeam == homePlayers) {
                                            aimX = mapWidth << 8;
                                            aimY = hitTimer << 8;
                                        } else {
                                            aimX = 0;
                                            aimY = kickAngle << 8;
                                        }
                                        power = 640;
                                        // 192 in 256 shots take kind 0.
                                        if (game.nextRandom(256) < 192) {
                                            kind = 0;
                                        }
                                        if (currentUnit.team == homePlayers) {
                                            flankCount++;
                                        } else {
                                            keeperDive++;
                                        }
                                    }
                                    // States 7..14 override the kick: kind 2, or kind 1 with a
                                    // chance of 80 in 256, at power 512.
                                    if (state >= 7 && state <= 14) {
                                        kind = 2;
                                        if (game.nextRandom(256) < 80) {
                                            kind = 1;
                                        }
                                        power = 512;
                                    }
                                    // Role 1 always kicks kind 1, or kind 2 once the aim passes a
                                    // third of the pitch. For home that means aimX above W / 3;
                                    // for away, aimX below 2W / 3 (from mapWidth << 9), where W is
                                    // mapWidth << 8.
                                    if (currentUnit.role == 1) {
                                        kind = 1;
                                        if (currentUnit.team == homePlayers) {
                                            if (aimX > (mapWidth << 8) / 3) {
                                                kind = 2;
                                            }
                                        } else if (aimX < (mapWidth << 9) / 3) {
                                            kind = 2;
                                        }
                                        power = 416;
                                    }
                                    // In states 3..14 a kick waits 60 ticks and is skipped
                                    // entirely while selectedPlayer ≥ 0; both keys are consumed
                                    // either way.
                                    if (state >= 3 && state <= 14) {
                                        if (selectedPlayer < 0) {
                                            setDestination(aimX, aimY, power, kind, 60, false);
                                        }
                                        game.keyFire = false;
                                        game.keyLeft = false;
                                    } else {
                                        setDestination(aimX, aimY, power, kind, 0, true);
                                    }
                                } else if (game.keyLeft || game.keyFire) {
                                    game.keyLeft = true;
                                    game.keyFire = true;
                                    if (selectedPlayer == -1) {
                                        attackPhase = 1;
                                        chargingShot = true;
                                        attackPhaseLength = 12;
                                    }
                                }
                            } else {
                                idleTicks = 0;
                                game.keyLeft = false;
                                game.keyFire = false;
                                if (currentUnit.team == homePlayers) {
                                    controlMode = 1;
                                } else {
                                    controlMode = 2;
                                }
                                // assignTargets gets 1.5 times mapHeight, so 300 gives 450.
                                assignTargets(mapHeight * 3 >> 1, currentUnit.team, currentUnit);
                            }
                        } else {
                            // Ball held by the computer's team
                            boolean passNow = false;
                            boolean shootNow = false;
                            // Outside controlMode 3, the computer passes after 60 idle frames.
                            if (controlMode != 3 && idleTicks > 60) {
                                passNow = true;
                            }
                            if (controlMode == 3) {
                                // In controlMode 3 the wait is delayTicks. Inside the shooting
                                // zone it is cut to 1 with a chance of 50 in 256; with no pass
                                // target it is 16 times longer.
                                int wait = delayTicks;
                                if (boosting) {
                                    if (game.nextRandom(256) < 50) {
                                        wait = 1;
                                    }
                                } else if (awayMid == null) {
                                    wait <<= 4;
                                }
                                if (idleTicks > wait) {
                                    if (!boosting) {
                                        passNow = true;
                                    } else {
                                        shootNow = true;
                                    }
                                }
                            }
                            // Grouped the same way as the player's branch: the else branch is
                            // reached only by a role-1 owner in controlMode 3 that is due to pass
                            // or shoot, or has idled past 60 frames.
                            if (!passNow && !shootNow && idleTicks <= 60 || currentUnit.role != 1 || controlMode != 3) {
                                if (passNow && awayMid != null) {
                                    int kind = 2;
                                    int power = 288;
                                    int roll = game.nextRandom(256);
                                    if (roll < 96) {
                                        kind = 0;
                                    } else if (roll < 186) {
                                        kind = 1;
                                    }
                                    if (state >= 7 && state <= 14) {
                                        kind = 2;
                                        if (game.nextRandom(256) < 80) {
                                            kind = 1;
                                        }
                                        power = 512;
                                    }
                                    int delay = 0;
                                    if (currentUnit.role == 1) {
                                        kind = 1;
                                        if (currentUnit.team == homePlayers) {
                                            if (awayMid.posX > (mapWidth << 8) / 3) {
                                                kind = 2;
                                            }
                                        } else if (awayMid.posX < (mapWidth << 9) / 3) {
                                            kind = 2;
                                        }
                                        delay = 60;
                                        power = 416;
                                    }
                                    if (state >= 3 && state <= 14) {
                                        delay = 60;
                                    }
                                    if (selectedPlayer < 0) {
                                        if (delay == 0) {
                                            awayMid.isPursuing = true;
                                        }
                                        setDestination(awayMid.posX, awayMid.posY, power, kind, delay, true);
                                    }
                                } else if (passNow || shootNow) {
                                    int power = 288;
                                    int aimX;
                                    int aimY;
                                    if (!boosting) {
                                        int range = (mapWidth + mapHeight << 8) / 3;
                                        int reach = range * (4 + game.nextRandom(4)) / 20;
                                        int diagonal = 7 * reach / 10;
                                        aimX = ownerX;
                                        aimY = ownerY;
                                        if (facing == 0) {
                                            aimX -= reach;
                                        } else if (facing == 1) {
                                            aimX -= diagonal;
                                            aimY -= diagonal;
                                        } else if (facing == 2) {
                                            aimX -= diagonal;
                                            aimY += diagonal;
                                        } else if (facing == 3) {
                                            aimX += reach;
                                        } else if (facing == 4) {
                                            aimX += diagonal;
                                            aimY -= diagonal;
                                        } else if (facing == 5) {
                                            aimX += diagonal;
                                            aimY += diagonal;
                                        } else if (facing == 6) {
                                            aimY -= reach;
                                        } else if (facing == 7) {
                                            aimY += reach;
                                        }
                                    } else {
                                        if (ownTeam == homePlayers) {
                                            aimX = mapWidth << 8;
                                            aimY = hitTimer << 8;
                                        } else {
                                            aimX = 0;
                                            aimY = kickAngle << 8;
                                        }
                                        power = 640;
                                        if (currentUnit.team == homePlayers) {
                                            flankCount++;
                                        } else {
                                            keeperDive++;
                                        }
                                    }
                                    // Kind 2 with a chance of 96 in 256, otherwise kind 0; inside
                                    // the shooting zone it is an even split between 0 and 1.
                                    int kind = 0;
                                    if (game.nextRandom(256) < 96) {
                                        kind = 2;
                                    }
                                    if (boosting) {
                                        if (game.nextRandom(256) < 128) {
                                            kind = 0;
                                        } else {
                                            kind = 1;
                                        }
                                    }
                                    int delay = 0;
                                    if (currentUnit.role == 1) {
                                        kind = 1;
                                        if (currentUnit.team == homePlayers) {
                                            if (aimX > (mapWidth << 8) / 3) {
                                                kind = 2;
                                            }
                                        } else if (aimX < (mapWidth << 9) / 3) {
                                            kind = 2;
                                        }
                                        delay = 60;
                                    }
                                    if (selectedPlayer < 0) {
                                        setDestination(aimX, aimY, power, kind, delay, false);
                                    }
                                    attackPhase = 0;
                                }
                            } else {
                                idleTicks = 0;
                                if (currentUnit.team == homePlayers) {
                                    controlMode = 1;
                                } else {
                                    controlMode = 2;
                                }
                            }
                        }
                    } else if (game.keyLeft && game.keyFire && attackPhase < attackPhaseLength) {
                        // While both keys stay held, the charge grows by one per frame up to
                        // attackPhaseLength.
                        attackPhase++;
                    } else {
                        // Release of a charged kick
                        int power = 544 * attackPhase / attackPhaseLength;
                        int aimX;
                        int aimY;
                        if (!boosting) {
                            int facing = currentUnit.direction;
                            int range = (mapWidth + mapHeight << 8) / 3;
                            int minReach = range / 3;
                            // reach never drops below a third of range. Here the 0.7 factor
                            // applies to the straight directions as well.
                            int reach = range * attackPhase / attackPhaseLength;
                            if (reach < minReach) {
                                reach = minReach;
                            }
                            int step = 7 * reach / 10;
                            int offsetX = 0;
                            int offsetY = 0;
                            if (facing == 0) {
                                offsetX = -step;
                            } else if (facing == 1) {
                                offsetX = -step;
                                offsetY = -step;
                            } else if (facing == 2) {
                                offsetX = -step;
                                offsetY = step;
                            } else if (facing == 3) {
                                offsetX = step;
                            } else if (facing == 4) {
                                offsetX = step;
                                offsetY = -step;
                            } else if (facing == 5) {
                                offsetX = step;
                                offsetY = step;
                            } else if (facing == 6) {
                                offsetY = -step;
                            } else if (facing == 7) {
                                offsetY = step;
                            }
                            // The offsets start from the ball position, not the owner's.
                            aimX = offsetX + posX;
                            aimY = offsetY + posY;
                        } else {
                            if (ownTeam == homePlayers) {
                                aimX = mapWidth << 8;
                                aimY = hitTimer << 8;
                            } else {
                                aimX = 0;
                                aimY = kickAngle << 8;
                            }
                            power += 288;
                            if (currentUnit.team == homePlayers) {
                                flankCount++;
                            } else {
                                keeperDive++;
                            }
                        }
                        int kind = 1;
                        if (game.nextRandom(256) < 132) {
                            kind = 0;
                        }
                        int delay = 0;
                        if (currentUnit.role == 1) {
                            kind = 1;
                            if (currentUnit.team == homePlayers) {
                                if (aimX > (mapWidth << 8) / 3) {
                                    kind = 2;
                                }
                            } else if (aimX < (mapWidth << 9) / 3) {
                                kind = 2;
                            }
                            delay = 60;
                        }
                        if (state >= 3 && state <= 6) {
                            attackPhase >>= 1;
                        }
                        if (state >= 3 && state <= 14) {
                            delay = 60;
                        }
                        if (selectedPlayer < 0) {
                            setDestination(aimX, aimY, power, kind, delay, false);
                        }
                        game.keyFire = false;
                        game.keyLeft = false;
                    }
                } else {
                    awayMid = null;
                }
                // Everyone moves after the decisions above; the defending side stands still while
                // chasing is set.
                for (int u = 0; u < unitCount; u++) {
                    activeSprites[u].update();
                    if (!chasing) {
                        defendingTeam[u].update();
                    }
                }
                // These are the same tap windows as in states 50/51, but without the bits. Holding
                // any direction for more than 50 frames also latches; releasing all four clears
                // both.
                if (controlMode != 0) {
                    if (game.upHeld || game.num1Held || game.num2Held || game.num3Held) {
                        if (moveUpTicks > 0 && moveUpTicks < 6 && !groupMoveLatch) {
                            groupMoveLatch = true;
                        }
                        moveUpTicks = 6;
                    } else {
                        moveUpTicks--;
                        if (moveUpTicks < 0) {
                            moveUpTicks = 0;
                        }
                    }
                    if (game.downHeld || game.num7Held || game.num8Held || game.num9Held) {
                        if (combo > 0 && combo < 6 && !groupMoveLatch) {
                            groupMoveLatch = true;
                        }
                        combo = 6;
                    } else {
                        combo--;
                        if (combo < 0) {
                            combo = 0;
                        }
                    }
                    if (game.leftHeld || game.num1Held || game.num4Held || game.num7Held) {
                        if (kills > 0 && kills < 6 && !groupMoveLatch) {
                            groupMoveLatch = true;
                        }
                        kills = 6;
                    } else {
                        kills--;
                        if (kills < 0) {
                            kills = 0;
                        }
                    }
                    if (game.rightHeld || game.num3Held || game.num6Held || game.num9Held) {
                        if (deaths > 0 && deaths < 6 && !groupMoveLatch) {
                            groupMoveLatch = true;
                        }
                        deaths = 6;
                    } else {
                        deaths--;
                        if (deaths < 0) {
                            deaths = 0;
                        }
                    }
                    if (deaths == 0 && kills == 0 && moveUpTicks == 0 && combo == 0) {
                        groupMoveLatch = false;
                        cornerCount = 0;
                    } else {
                        cornerCount++;
                        if (cornerCount > 50) {
                            groupMoveLatch = true;
                        }
                    }
                } else {
                    moveUpTicks = 0;
                    combo = 0;
                    kills = 0;
                    deaths = 0;
                }
                if (currentUnit != null) {
                    if (controlMode != 0) {
                        // attackCount rises while any arrow is held and falls otherwise, kept
                        // within 0..150.
                        if (game.upHeld || game.downHeld || game.leftHeld || game.rightHeld) {
                            attackCount++;
                            if (attackCount > 150) {
                                attackCount = 150;
                            }
                        } else {
                            attackCount--;
                            if (attackCount < 0) {
                                attackCount = 0;
                            }
                        }
                    }
                    // The owner carries the ball unless isIdle is set; a loose ball moves under
                    // physics.
                    if (!isIdle) {
                        posX = currentUnit.posX;
                        posY = currentUnit.posY;
                    }
                } else {
                    updatePhysics(true);
                }
                if (state == 0) {
                    // Ball leaving the pitch: posts, goals, goal kicks, corners and throw-ins
                    if (posX < 0) {
                        // Within 2 units (512) of camLeft or camRight the ball bounces back, and
                        // hasMoved is cleared.
                        if (posY >= camLeft - 512 && posY <= camLeft + 512) {
                            posX = 0;
                            goalsAway >>= 2;
                            velX = -velX >> 2;
                            accelY >>= 2;
                            accelX = -accelX >> 2;
                            hasMoved = false;
                        } else if (posY >= camRight - 512 && posY <= camRight + 512) {
                            posX = 0;
                            goalsAway >>= 2;
                            velX = -velX >> 2;
                            accelY >>= 2;
                            accelX = -accelX >> 2;
                            hasMoved = false;
                        } else {
                            // Past the posts: action 22, or 9/10 (upper or lower half) when home
                            // last had the ball, meaning the owner, or grabbedBody if there is
                            // none.
                            if (posY <= camLeft || posY >= camRight) {
                                action = 22;
                                if (currentUnit != null) {
                                    if (currentUnit.team == homePlayers) {
                                        if (posY < mapHeight << 7) {
                                            action = 9;
                                        } else {
                                            action = 10;
                                        }
                                    }
                                } else if (grabbedBody != null && grabbedBody.team == homePlayers) {
                                    if (posY < mapHeight << 7) {
                                        action = 9;
                                    } else {
                                        action = 10;
                                    }
                                }
                                setState(15);
                                return false;
                            }
                            // Between the posts, distToEnemy under 12800 is a goal: action 21,
                            // with forceAttack set when the home side had the ball.
                            if (distToEnemy < 12800) {
                                crossedLine = true;
                                action = 21;
                                forceAttack = false;
                                if (currentUnit != null) {
                                    if (currentUnit.team == homePlayers) {
                                        forceAttack = true;
                                    }
                                } else if (grabbedBody != null && grabbedBody.team == homePlayers) {
                                    forceAttack = true;
                                }
                                setState(15);
                                return false;
                            }
                            if (distToEnemy >= 12800) {
                                callSent = false;
                                action = 22;
                                if (currentUnit != null) {
                                    if (currentUnit.team == homePlayers) {
                                        if (posY < mapHeight << 7) {
                                            action = 9;
                                        } else {
                                            action = 10;
                                        }
                                    }
                                } else if (grabbedBody != null && grabbedBody.team == homePlayers) {
                                    if (posY < mapHeight << 7) {
                                        action = 9;
                                    } else {
                                        action = 10;
                                    }
                                }
                                setState(15);
                                return false;
                            }
                            posX = 0;
                            velX = -velX >> 2;
                            goalsAway >>= 2;
                            accelX = -accelX >> 2;
                            accelY >>= 2;
                            hasMoved = false;
                        }
                    } else if (posX > mapWidth << 8) {
                        // The far end mirrors this: a miss gives action 23, or 7/8 after an away
                        // touch, and a goal gives action 20.
                        if (posY >= camLeft - 512 && posY <= camLeft + 512) {
                            posX = mapWidth << 8;
                            velX = -velX >> 2;
                            goalsAway >>= 2;
                            accelX = -accelX >> 2;
                            accelY >>= 2;
                            hasMoved = false;
                        } else if (posY >= camRight - 512 && posY <= camRight + 512) {
                            posX = mapWidth << 8;
                            velX = -velX;
                            goalsAway >>= 2;
                            accelX = -accelX >> 2;
                            accelY >>= 2;
                            hasMoved = false;
                        } else {
                            if (posY <= camLeft || posY >= camRight) {
                                action = 23;
                                if (currentUnit != null) {
                                    if (currentUnit.team == awayPlayers) {
                                        if (posY < mapHeight << 7) {
                                            action = 7;
                                        } else {
                                            action = 8;
                                        }
                                    }
                                } else if (grabbedBody != null && grabbedBody.team == awayPlayers) {
                                    if (posY < mapHeight << 7) {
                                        action = 7;
                                    } else {
                                        action = 8;
                                    }
                                }
                                setState(15);
                                return false;
                            }
                            if (distToEnemy < 12800) {
                                crossedLine = true;
                                action = 20;
                                forceAttack = false;
                                if (currentUnit != null) {
                                    if (currentUnit.team == awayPlayers) {
                                        forceAttack = true;
                                    }
                                } else if (grabbedBody != null && grabbedBody.team == awayPlayers) {
                                    forceAttack = true;
                                }
                                setState(15);
                                return false;
                            }
                            if (distToEnemy >= 12800) {
                                action = 23;
                                callSent = false;
                                if (currentUnit != null) {
                                    if (currentUnit.team == awayPlayers) {
                                        if (posY < mapHeight << 7) {
                                            action = 7;
                                        } else {
                                            action = 8;
                                        }
                                    }
                                } else if (grabbedBody != null && grabbedBody.team == awayPlayers) {
                                    if (posY < mapHeight << 7) {
                                        action = 7;
                                    } else {
                                        action = 8;
                                    }
                                }
                                setState(15);
                                return false;
                            }
                            posX = mapWidth << 8;
                            velX = -velX >> 2;
                            goalsAway >>= 2;
                            accelX = -accelX >> 2;
                            accelY >>= 2;
                            hasMoved = false;
                        }
                    } else if (posY <= 0) {
                        // The spot is clamped into 0..mapWidth << 8 and 0..mapHeight << 8 and kept
                        // in clampedX/clampedY for the restart. Over the top line, action 4
                        // follows a home touch and action 3 otherwise.
                        clampedX = posX;
                        clampedY = posY;
                        if (clampedX < 0) {
                            clampedX = 0;
                        }
                        if (clampedX > mapWidth << 8) {
                            clampedX = mapWidth << 8;
                        }
                        if (clampedY < 0) {
                            clampedY = 0;
                        }
                        if (clampedY > mapHeight << 8) {
                            clampedY = mapHeight << 8;
                        }
                        if (currentUnit != null) {
                            if (currentUnit.team == homePlayers) {
                                action = 4;
                            } else {
                                action = 3;
                            }
                        } else if (grabbedBody.team == homePlayers) {
                            action = 4;
                        } else {
                            action = 3;
                        }
                        setState(15);
                    } else if (posY >= mapHeight << 8) {
                        clampedX = posX;
                        clampedY = posY;
                        if (clampedX < 0) {
                            clampedX = 0;
                        }
                        if (clampedX > mapWidth << 8) {
                            clampedX = mapWidth << 8;
                        }
                        if (clampedY < 0) {
                            clampedY = 0;
                        }
                        if (clampedY > mapHeight << 8) {
                            clampedY = mapHeight << 8;
                        }
                        // Over the bottom line, the actions are 6 and 5.
                        if (currentUnit != null) {
                            if (currentUnit.team == homePlayers) {
                                action = 6;
                            } else {
                                action = 5;
                            }
                        } else if (grabbedBody.team == homePlayers) {
                            action = 6;
                        } else {
                            action = 5;
                        }
                        setState(15);
                    }
                    // Only state 0 runs the AI; a false result ends the frame without recording
                    // it.
                    if (!updateAi()) {
                        return false;
                    }
                }
            }
            // Pack the ball's drift into facing bits: x in bits 2-3, y in bits 0-1
            int stepX = posX - lastAnchorX >> 9;
            if (stepX > 2) {
                stepX = 2;
            }
            if (stepX < -2) {
                stepX = -2;
            }
            int facingX = stepX + (facingBits >> 2 & 3);
            facingBits &= 3;
            facingBits |= facingX << 2 & 0xc;
            int stepY = posY - lastAnchorY >> 10;
            if (stepY > 2) {
                stepY = 2;
            }
            if (stepY < -2) {
                stepY = -2;
            }
            int facingY = stepY + (facingBits & 3);
            facingBits &= 0xc;
            facingBits |= facingY & 3;
            // Bit 8 is cleared here and set again only outside states 3..6 while frameDone holds.
            facingBits &= 0xff;
            if ((state < 3 || state > 6) && frameDone) {
                facingBits |= 0x100;
            }
            updateDots();
            // A running blink timer counts 1 to 8 and resets to 0 on the ninth frame; 0 means
            // stopped.
            if (blinkTimerA > 0) {
                blinkTimerA++;
                if (blinkTimerA > 8) {
                    blinkTimerA = 0;
                }
            }
            if (blinkTimerB > 0) {
                blinkTimerB++;
                if (blinkTimerB > 8) {
                    blinkTimerB = 0;
                }
            }
            if (counter == 3 || counter == 2) {
                advanceRipples(true);
            }
            // Only frames that reach this point are recorded; every early return above leaves no
            // history entry for the frame.
            recordHistory();
        } else {
            // Replay: restore the recorded camera and blink timers
            camera.scrollX(historyPosX[frameCount] - camera.viewX);
            camera.scrollY(historyPosY[frameCount] - camera.viewY);
            blinkTimerB = frameRecord[frameCount] >> 8;
            blinkTimerA = frameRecord[frameCount] & 0xff;
        }
        return result;
    }
}
