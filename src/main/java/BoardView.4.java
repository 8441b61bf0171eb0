public final class BoardView {
    public int cellWidth;
    public int baseY;
    public GameCanvas game;
    public int currentSpeed;
    public boolean highlighted;
    public boolean wrapAround;
    public int entryCount;
    public int selection;
    public int boundary;
    public int[] historyStateA;
    public int[] historyPosY;
    public int frame;
    public int frameCount;
    public int historyWriteIndex;
    private int[] particleY;
    private int[] particleX;
    public int mapWidth;
    public int mapHeight;
    public int gameStage;
    public int ballOffsetX;
    public int stopReason;
    private int animTick;
    private int scrollCounter;
    public int menuMode;
    public int auxMode;
    public int waitStage;
    private int inputTimer;
    private int inputDelay;
    private boolean hasTarget;
    private int leftGoalY;
    private int rightGoalY;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    private int dragX;
    private int dragY;
    public int frameSeq;
    private int delayTicks;
    public int height;
    private int riseSpeed;
    private int fallRate;
    private int curve;
    private int stepSpeed;
    private int baseSpeed;
    private int fastSpeed;
    private int slowDistance;
    private int fullDistance;
    private int flightFrames;
    private int framesRemaining;
    private int friction;
    private int delayedAlpha;
    public int destX;
    public int destY;
    private int shotPower;
    private int shotType;
    public int shotDelay;
    private Actor returnTarget;
    private boolean returnPassMade;
    private int attackPhase;
    public Actor currentUnit;
    public Actor clickPlayer;
    private int cooldown;
    public int holdTime;
    public boolean actionDone;
    private int chargeTicks;
    public int unitCount;
    public Actor[] lineupA;
    public Actor[] lineupB;
    public Actor[] lineupC;
    public Actor[] lineupD;
    private Actor[] allPlayers;
    private int[] distances;
    public Actor[] targets;
    public int targetIndex;
    public int passChain;
    public int stallTicks;
    public int lineOutsA;
    public int bestChainA;
    public int lineOutsB;
    public int bestChainB;
    public boolean ignoreLineupD;
    private boolean touched;
    public boolean canKickOff;
    public boolean callSent;
    public boolean handled;
    public int offsideMargin;
    public boolean specialKick;
    public boolean awayControl;

    /**
     * Both position and target are set to the next spot, so units jump there with no movement in
     * between. Both lineups need at least unitCount entries.
     */
    private void syncUnitPositions() {
        for (int idx = 0; idx < unitCount; idx++) {
            lineupA[idx].updatePosition();
            lineupA[idx].posX = lineupA[idx].nextX;
            lineupA[idx].targetX = lineupA[idx].nextX;
            lineupA[idx].posY = lineupA[idx].nextY;
            lineupA[idx].targetY = lineupA[idx].nextY;
            lineupB[idx].updatePosition();
            lineupB[idx].posX = lineupB[idx].nextX;
            lineupB[idx].targetX = lineupB[idx].nextX;
            lineupB[idx].posY = lineupB[idx].nextY;
            lineupB[idx].targetY = lineupB[idx].nextY;
        }
    }

    public final boolean startUnitMove(Actor unit, boolean force) {
        if (!unit.active) {
            return false;
        }
        if (unit == this.clickPlayer && this.cooldown > 0 && !force) {
            return false;
        }
        if (this.ignoreLineupD && unit.team == this.lineupD) {
            return false;
        }
        if (this.awayControl && unit.controlMode != 1) {
            return false;
        }
        // Height is read here because it is zeroed further down, once the unit takes the ball.
        int ballHeight = this.height;
        // The finished pass chain goes to the old holder's team before the counter is reset.
        if (this.currentUnit != null) {
            if (this.currentUnit.team == this.lineupA) {
                if (this.passChain > this.bestChainA) {
                    this.bestChainA = this.passChain;
                }
            } else if (this.passChain > this.bestChainB) {
                this.bestChainB = this.passChain;
            }
        }
        this.passChain = 0;
        // the ball is too high to be taken
        if (ballHeight > 16640 && !force) {
            // Above 532480 the unit does not react at all; between the limits it only goes to
            // state 18.
            if (ballHeight < 532480) {
                unit.setState(18);
            }
            return false;
        }
        this.delayedAlpha = 127;
        int speed = distance(this.velX >> 10, this.velY >> 10);
        this.shotDelay = -1;
        this.hasTarget = false;
        this.specialKick = false;
        // the ball is too fast: it bounces off the unit
        if (speed > 9 && !force) {
            if (unit.controlMode == 1) {
                if (unit.team == this.lineupA) {
                    if (this.clickPlayer != null && this.clickPlayer.team == this.lineupB) {
                        this.callSent = false;
                        this.game.handleKey(22, true);
                    }
                } else if (this.clickPlayer != null && this.clickPlayer.team == this.lineupA) {
                    this.callSent = false;
                    this.game.handleKey(23, true);
                }
            }
            if (speed > 11) {
                // Unary minus applies before the shift, so a very fast ball reverses and keeps
                // about an eighth of each component. A moderately fast one keeps its direction at
                // half strength.
                this.accelX = -this.accelX >> 3;
                this.accelY = -this.accelY >> 3;
                this.velX = -this.velX >> 3;
                this.velY = -this.velY >> 3;
                this.dragX = -this.dragX >> 3;
                this.dragY = -this.dragY >> 3;
            } else {
                this.accelX >>= 1;
                this.accelY >>= 1;
                this.velX >>= 1;
                this.velY >>= 1;
                this.dragX >>= 1;
                this.dragY >>= 1;
            }
            // The same unit cannot retry for 20 ticks unless forced, as checked at the top.
            this.clickPlayer = unit;
            this.cooldown = 20;
            this.ballOffsetX = -1;
            return false;
        }
        for (int idx = 0; idx < this.unitCount; idx++) {
            this.lineupA[idx].isPursuing = false;
            this.lineupB[idx].isPursuing = false;
        }
        // Offside is checked only in open play, only when the ball was last played by a teammate,
        // and not when ballOffsetX is 3 to 10. Controlled units return before the check is used.
        int checkOffside = 0;
        if (this.gameStage == 0 && this.clickPlayer != unit && this.touched) {
            checkOffside = 1;
            if (this.clickPlayer != null && this.clickPlayer.team != unit.team) {
                checkOffside = 0;
            }
            if (this.ballOffsetX >= 3 && this.ballOffsetX <= 10) {
                checkOffside = 0;
            }
        }
        this.ballOffsetX = -1;
        if (this.currentUnit != null) {
            this.currentUnit.idleCounter = 0;
        }
        this.frameSeq = 0;
        // Example: skill 100 subtracts nothing, skill 0 subtracts 28, so low skill shortens the
        // delay by up to 28 ticks.
        this.delayTicks = 30 + this.game.nextRandom(30) - (100 - unit.skill) * 28 / 100;
        // The previous holder is read before clickPlayer is overwritten, for the possession call
        // below.
        Actor previous = this.clickPlayer;
        this.clickPlayer = this.currentUnit;
        this.currentUnit = unit;
        this.cooldown = 0;
        this.riseSpeed = 184320;
        this.height = 0;
        this.holdTime = 0;
        this.actionDone = false;
        this.chargeTicks = 0;
        this.handled = false;
        this.attackPhase = 0;
        if (this.currentUnit.controlMode == 1) {
            this.animTick = 0;
            this.frameSeq = 0;
            if (this.currentUnit.team == this.lineupA) {
                this.waitStage = 1;
                this.gameStage = 11;
                if (previous != null && previous.team == this.lineupB) {
                    this.callSent = true;
                    this.game.handleKey(22, true);
                }
            } else {
                this.waitStage = 2;
                this.gameStage = 12;
                if (previous != null && previous.team == this.lineupA) {
                    this.callSent = true;
                    this.game.handleKey(23, true);
                }
            }
            if (this.currentUnit.action == 32) {
                this.currentUnit.phase = 2;
            } else {
                this.currentUnit.phase = 1;
            }
            this.assignTargets(this.mapHeight * 3 >> 1, this.currentUnit.team, this.currentUnit);
            this.touched = true;
            this.stallTicks = 0;
            return true;
        }
        this.stallTicks = 0;
        if (checkOffside == 1) {
            if (this.currentUnit.team == this.lineupA) {
                // Minus binds tighter than the shift, so this is (mapWidth - offsideMargin) << 8,
                // the margin line in the same 8-bit fixed point as posX.
                if (this.posX > this.mapWidth - this.offsideMargin << 8) {
                    int ahead = 0;
                    // Starts at 1, so slot 0 of each lineup never counts as a unit level with or
                    // beyond the receiver.
                    for (int idx = 1; idx < this.unitCount; idx++) {
                        if (this.lineupA[idx].posX > this.currentUnit.posX && this.lineupA[idx] != this.currentUnit) {
                            ahead = 1;
                            break;
                        }
                        if (this.lineupB[idx].posX > this.currentUnit.posX) {
                            ahead = 1;
                            break;
                        }
                    }
                    if (ahead == 0) {
                        this.stopReason = 24;
                        this.setState(15);
                        return false;
                    }
                }
            } else if (this.posX < this.offsideMargin << 8) {
                int ahead = 0;
                for (int idx = 1; idx < this.unitCount; idx++) {
                    if (this.lineupB[idx].posX < this.currentUnit.posX && this.lineupB[idx] != this.currentUnit) {
                        ahead = 1;
                        break;
                    }
                    if (this.lineupA[idx].posX < this.currentUnit.posX) {
                        ahead = 1;
                        break;
                    }
                }
                if (ahead == 0) {
                    this.stopReason = 25;
                    this.setState(15);
                    return false;
                }
            }
        }
        this.returnPassMade = false;
        if (ballHeight >= 6400) {
            if (ballHeight >= 10752) {
                // (mapWidth << 8) - (mapWidth << 6) is three quarters of the width, so only a
                // lineup A unit in the last quarter heads toward the right goal. Line 285 mirrors
                // this with the first quarter.
                if (unit.team == this.lineupA && this.posX > (this.mapWidth << 8) - (this.mapWidth << 6)) {
                    this.lineOutsA++;
                    // A delay of 0 launches at once and clears currentUnit. The second call stores
                    // the same shot with delay 2, and that call's own updateMovement takes it down
                    // to 1.
                    this.setDestination(this.mapWidth << 8, this.rightGoalY << 8, 544, 3, 0, false);
                    this.setDestination(this.mapWidth << 8, this.rightGoalY << 8, 544, 3, 2, false);
                } else if (unit.team == this.lineupB && this.posX < this.mapWidth << 6) {
                    this.lineOutsB++;
                    this.setDestination(0, this.leftGoalY << 8, 544, 3, 0, false);
                    this.setDestination(0, this.leftGoalY << 8, 544, 3, 2, false);
                } else {
                    this.assignTargets(this.mapHeight, unit.team, unit);
                    this.setDestination(this.targets[0].posX, this.targets[0].posY, 272, 3, 0, false);
                    this.setDestination(this.targets[0].posX, this.targets[0].posY, 272, 3, 2, false);
                }
                unit.direction = this.directionOf(this.destX - unit.posX, this.destY - unit.posY);
                unit.setState(18);
            } else {
                // A lower ball is played back along its incoming path.
                unit.direction = this.directionOf(-this.velX, -this.velY);
                unit.setState(2);
            }
        } else if (this.returnTarget != null) {
            // give-and-go: pass straight back to the previous holder
            if (this.returnTarget.team == this.currentUnit.team) {
                // Lineup C returns only when the game has flagged it and uses the flag up. Other
                // teams return at random, 60 in 256 draws.
                if (this.returnTarget.team == this.lineupC) {
                    if (this.game.returnPassReady) {
                        this.returnTarget.isPursuing = true;
                        this.setDestination(this.returnTarget.posX, this.returnTarget.posY, 384, 0, 0, false);
                        this.game.returnPassReady = false;
                        this.returnPassMade = true;
                    }
                } else if (this.game.nextRandom(256) < 60) {
                    this.returnTarget.isPursuing = true;
                    this.setDestination(this.returnTarget.posX, this.returnTarget.posY, 384, 0, 0, false);
                }
            }
            // Cleared whether or not the return was made, so one touch uses it up.
            this.returnTarget = null;
        } else if (this.gameStage == 0) {
            // At kick-off the two sides face opposite directions.
            if (unit.team == this.lineupA) {
                unit.direction = 3;
            } else {
                unit.direction = 0;
            }
            unit.savedDirection = unit.direction;
            unit.setState(6);
        }
        this.touched = true;
        return true;
    }

    private void resetAt(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.fallRate = -1;
        this.height = 0;
        this.flightFrames = 0;
        this.framesRemaining = 0;
        this.dragX = 0;
        this.velX = 0;
        this.dragY = 0;
        this.velY = 0;
        this.delayedAlpha = 127;
        this.shotDelay = -1;
        this.hasTarget = false;
        this.lineupA[0].phase = 0;
        this.lineupB[0].phase = 0;
        this.stallTicks = 0;
        this.inputTimer = 0;
        this.inputDelay = 0;
        this.canKickOff = false;
    }

    public final void setDestination(int x, int y, int power, int type, int delay, boolean returnPass) {
        if (this.currentUnit != null && this.currentUnit.controlMode == 1) {
            // Controlled holders get a third more power, e.g. 384 becomes 512.
            power += power / 3;
        }

        this.destX = x;
        this.destY = y;
        this.shotPower = power;
        this.shotType = type;
        this.shotDelay = delay;
        // Remembers the holder so the next receiver can play it straight back.
        if (returnPass) {
            this.returnTarget = this.currentUnit;
        } else {
            this.returnTarget = null;
        }

        // Runs one tick now, so a delay of 0 launches within this call.
        this.updateMovement();
    }

    private void updateMovement() {
        // shotDelay is -1 with no shot pending, above 0 while counting down, and 0 on the tick the
        // ball is launched.
        if (this.shotDelay > 0) {
            // With awayControl the countdown freezes for a controlled holder.
            if (this.awayControl && this.currentUnit != null && this.currentUnit.controlMode == 1) {
                return;
            }

            this.shotDelay--;
            if (this.currentUnit != null) {
                if (this.specialKick) {
                    if (this.shotDelay == 40) {
                        this.currentUnit.setState(20);
                        return;
                    }
                } else {
                    if (this.currentUnit.controlMode == 1 && this.shotDelay == 9) {
                        this.currentUnit.setState(1);
                    }

                    if (this.currentUnit.controlMode == 1 && this.shotDelay == 1) {
                        int dist = distance(this.destX - this.posX >> 10, this.destY - this.posY >> 10);
                        int near = this.mapWidth >> 4;
                        if (this.currentUnit.phase == 2 && dist < near) {
                            this.currentUnit.setState(31);
                            return;
                        }

                        this.currentUnit.setState(5);
                    }
                }
            }

            return;
        }

        if (this.shotDelay != 0) {
            return;
        }

        // Stages 1 to 49 drop back to open play on a kick; 0 and 50 or more are left as they are.
        if (this.gameStage != 0 && this.gameStage < 50) {
            this.gameStage = 0;
        }

        this.shotDelay = -1;
        this.specialKick = false;
        int power = this.shotPower;
        int type = this.shotType;
        int carried = 0;
        if (this.currentUnit != null) {
            this.currentUnit.idleCounter = 0;
            if (this.currentUnit.action == 4) {
                carried = 1;
                if (power > 256) {
                    power = 256;
                }

                // A targetIndex of -1 means no receiver; otherwise a carried shot aims at the
                // receiver's current spot.
                if (this.targetIndex != -1 && this.targetIndex < this.targets.length) {
                    this.targets[this.targetIndex].isPursuing = true;
                    this.destX = this.targets[this.targetIndex].posX;
                    this.destY = this.targets[this.targetIndex].posY;
                }
            }
        }

        if (this.currentUnit != null) {
            if (this.currentUnit.team == this.lineupA) {
                if (this.passChain > this.bestChainA) {
                    this.bestChainA = this.passChain;
                }
            } else if (this.passChain > this.bestChainB) {
                this.bestChainB = this.passChain;
            }
        }

        this.passChain = 0;
        this.delayedAlpha = 127;
        this.lineupA[0].phase = 0;
        this.lineupB[0].phase = 0;
        int dx = this.destX - this.posX;
        int dy = this.destY - this.posY;
        // Power is a fraction over 256: 256 travels exactly dx, 384 travels 1.5 times dx. The
        // second shift drops position units to the coarse scale used for length.
        int scaledX = dx * power;
        int scaledY = dy * power;
        int stepX = scaledX >> 8;
        int stepY = scaledY >> 8;
        int coarseX = stepX >> 8;
        int coarseY = stepY >> 8;
        this.cooldown = 20;

        for (int idx = 0; idx < this.unitCount; idx++) {
            this.lineupA[idx].positionLocked = false;
            this.lineupB[idx].positionLocked = false;
        }

        // Roughly the magnitude of (coarseX, coarseY). It is clamped to 1 because short shots
        // divide by it.
        int length = GameCanvas.sqrt((coarseX * coarseX + coarseY * coarseY) >> 2) << 1;
        if (length == 0) {
            length = 1;
        }

        // speed grows with distance between the slow and the full range
        this.stepSpeed = this.baseSpeed;
        // Short shots are stretched to slowDistance and long ones capped at fullDistance, so
        // flight length stays in that range. Example: base 4, fast 8, slow 100, full 300 and
        // length 200 give a speed of 4 + 4 * 100 / 200 = 6. This requires fullDistance >
        // slowDistance.
        if (length > this.slowDistance) {
            if (length >= this.fullDistance) {
                if (length >= this.fullDistance && type != 0 && carried == 0) {
                    this.stepSpeed = this.fastSpeed + this.baseSpeed >> 1;
                } else {
                    this.stepSpeed = this.fastSpeed;
                }

                if (length >= this.fullDistance) {
                    stepX = stepX * this.fullDistance / length;
                    stepY = stepY * this.fullDistance / length;
                    length = this.fullDistance;
                }
            } else {
                int over = length - this.slowDistance;
                this.stepSpeed += (this.fastSpeed - this.baseSpeed) * over / (this.fullDistance - this.slowDistance);
            }
        } else {
            stepX = stepX * this.slowDistance / length;
            stepY = stepY * this.slowDistance / length;
            length = this.slowDistance;
        }

        this.flightFrames = length / this.stepSpeed;
        if (this.flightFrames < 1) {
            this.flightFrames = 1;
        }

        this.framesRemaining = this.flightFrames;
        int frameX = stepX / this.flightFrames;
        int frameY = stepY / this.flightFrames;
        this.velX = frameX;
        this.velY = frameY;
        this.accelX = frameX;
        this.accelY = frameY;

        // Drag is an eighth of the velocity against the motion and never 0, so the ball always
        // slows.
        this.dragX = -this.velX >> 3;
        if (this.dragX == 0) {
            if (this.velX > 0) {
                this.dragX = -1;
            } else {
                this.dragX = 1;
            }
        }

        this.dragY = -this.velY >> 3;
        if (this.dragY == 0) {
            if (this.velY > 0) {
                this.dragY = -1;
            } else {
                this.dragY = 1;
            }
        }

        if (type == 3) {
            this.curve = this.baseY << 6;
            this.friction = 32;
            this.riseSpeed = 23040;
            // Dividing by flightFrames makes the total fall the same whatever the flight time.
            this.fallRate = 102400 / this.flightFrames;
        } else if (type == 0) {
            // Ground passes get more friction as they get longer: 128 at zero length, 384 at
            // fullDistance.
            this.friction = 128 + length * 256 / this.fullDistance;
            this.curve = length << 1;
            this.riseSpeed = 2560;
            this.fallRate = 102400 / this.flightFrames;
        } else {
            if (type == 1) {
                this.curve = length * 10;
            } else {
                this.curve = length << 4;
            }

            this.friction = 32;
            this.riseSpeed = 2560;
            this.fallRate = 102400 / this.flightFrames;
            if (length >= this.fullDistance) {
                this.fallRate = 97280 / this.flightFrames;
                this.friction = 32;
                this.curve += this.curve >> 2;
                this.fallRate += this.fallRate >> 2;
                this.riseSpeed += this.riseSpeed >> 2;
            }

            // A shot shorter than a quarter of fullDistance passes both tests, so its curve is
            // halved twice.
            if (length < this.fullDistance / 4) {
                this.curve >>= 1;
            }

            if (length < this.fullDistance / 3) {
                this.curve >>= 1;
            }
        }

        this.attackPhase = 0;
        this.waitStage = 3;
        if (this.currentUnit != null && this.currentUnit.action == 0) {
            this.currentUnit.direction = this.directionOf(frameX, frameY);
            if (this.currentUnit.controlMode != 1) {
                this.currentUnit.setState(5);
            }
        }

        if (carried == 1) {
            this.currentUnit.launched = true;
            this.currentUnit.direction = this.directionOf(frameX, frameY);
            this.currentUnit.launch();
            // A carried shot replaces the arc chosen above with its own.
            this.fallRate = 92160 / this.flightFrames;
            if (length < this.fullDistance / 3) {
                this.curve = 5120;
                this.riseSpeed = 10240;
            } else {
                this.curve = 12800;
                this.riseSpeed = 5120;
            }
        }

        // After a launch nobody holds the ball; clickPlayer keeps the kicker, so the cooldown set
        // above blocks an immediate retake.
        this.clickPlayer = this.currentUnit;
        this.currentUnit = null;
    }

    // insertion sort of the first count players by distance
    private void sortByKey(int count) {
        for (int start = count - 2; start >= 0; start--) {
            int pos = start;
            int key = this.distances[start];
            Actor unit = this.allPlayers[start];
            while (pos < count - 1 && key > this.distances[pos + 1]) {
                this.distances[pos] = this.distances[pos + 1];
                this.allPlayers[pos] = this.allPlayers[pos + 1];
                pos++;
            }

            this.distances[pos] = key;
            this.allPlayers[pos] = unit;
        }
    }

    public final void setHighlighted(boolean on) {
        if (on) {
            this.highlighted = true;
            if (!this.wrapAround) {
                this.selection = 0;
            } else {
                // In wrap mode the list starts just after the boundary entry and wraps to 0 past
                // the end.
                this.selection = this.boundary + 1;
                if (this.selection >= this.entryCount) {
                    this.selection = 0;
                }
            }
        } else {
            this.highlighted = false;
            this.inputTimer = 0;
            this.inputDelay = 0;
        }
    }

    // moves the selection one step, skipping the boundary entry when wrapping
    public final boolean moveSelection(boolean forward) {
        // When wrapping, the order runs boundary+1 to entryCount-1, then 0 to boundary-1, and the
        // boundary entry acts as a wall at both ends. Without wrapping only 0 to boundary-1 can be
        // selected. Returns false when blocked, leaving scrollCounter and the ripples unchanged.
        if (!forward) {
            this.selection--;
            if (!this.wrapAround) {
                if (this.selection < 0) {
                    this.selection = 0;
                    return false;
                }
            } else {
                if (this.selection == this.boundary) {
                    this.selection = this.boundary + 1;
                    if (this.selection >= this.entryCount) {
                        this.selection = 0;
                    }
                    return false;
                }
                if (this.selection < 0) {
                    this.selection = this.entryCount - 1;
                }
            }
            this.scrollCounter--;
            if (this.menuMode == 3 || this.menuMode == 2) {
                this.advanceRipples(false);
            }
        } else {
            this.selection++;
            if (!this.wrapAround) {
                if (this.selection >= this.boundary) {
                    this.selection = this.boundary - 1;
                    if (this.selection < 0) {
                        this.selection = 0;
                    }
                    return false;
                }
            } else {
                if (this.selection == this.boundary) {
                    this.selection = this.boundary - 1;
                    if (this.selection < 0) {
                        this.selection = 0;
                    }
                    return false;
                }
                if (this.selection >= this.entryCount) {
                    this.selection = 0;
                }
            }
            this.scrollCounter++;
            if (this.menuMode == 3 || this.menuMode == 2) {
                this.advanceRipples(true);
            }
        }
        return true;
    }
}
