import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Match state: ball physics, replay history, background ripples and ball rendering. */
public final class Match {
    public int viewWidth;
    public int viewHeight;
    public Game game;
    public int state;

    /** True while the replay is being played back from the history buffers. */
    public boolean flipped;

    /** True once the history ring buffer has wrapped around. */
    public boolean frame;

    /** Capacity of the history ring buffer. */
    public int historyLength;

    /** Replay read position in the history buffers. */
    public int frameCount;

    /** Replay history write head position. */
    public int historyWriteIndex;

    public int[] historyStateA;
    public int[] frameRecord;
    public int[] historyPosX;
    public int[] historyPosY;
    public int[] historyFlags;
    public int[] historyTimer;
    public int[] activeFlags;
    public int[] historyScoreB;
    public int[][] historyLimbAX;
    public int[][] historyLimbAY;
    public int[][] historyLimbAState;
    public int[][] historyLimbBX;
    public int[][] historyLimbBY;
    public int[][] historyLimbBState;
    private int activeRippleCount;
    private int compassAngle;
    private int rippleLimit;
    private int[] particleY;
    private int[] particleX;
    private int[] particleLength;
    private int slotHead;
    public int mapWidth;
    public int mapHeight;
    public int anchorX;
    public int anchorY;
    public int offsetX;
    public int animTicks;
    public int ballOffsetX;
    private int animTick;
    public int cameraMode;

    /** Output X from the last call to projectToScreen. */
    public int focusX;

    /** Output Y from the last call to projectToScreen. */
    public int focusY;
    private Image emblemLong;
    private Image emblemMid;
    private Image ballImage;
    private Image ballsImage;
    private int blinkTimerA;
    private int blinkTimerB;

    /** Ball position in 8.8 fixed point. */
    public int posX;
    public int posY;
    public int lastAnchorX;
    public int lastAnchorY;

    /** Sprite sheet selection flags; bit 8 enables the shadow image. */
    public int facingBits;
    public int contactFlags;
    public boolean airborne;
    public int velX;
    public int goalsAway;
    public int accelX;
    public int accelY;
    private int kickTimer;
    private int cooldown2;
    public int hitsThisTick;
    public int spriteOffsetY;
    private int frameWidth;
    private int frameHeight;

    /** Current ball height above the ground, drawn as a vertical sprite offset. */
    public int distToEnemy;
    private int hudPosX;

    /** Bounce phase step; -1 when no bounce is running. */
    private int hudPosY;
    private int hudAlpha;

    /** Remaining frames of the current eased flight. */
    private int flipFrames;

    /** Total length of the current eased flight. */
    private int flipDuration;
    private int flipStrength;
    private boolean autoFire;
    private int scanRange;
    public Player grabbedBody;
    private int cooldown;
    public int unitCount;
    public Player[] homePlayers;
    public Player[] awayPlayers;
    public Player[] activeSprites;
    public int contactState;
    public int contactY;
    public int contactTarget;
    private Camera camera;

    /** Advances the sinusoidal ripple phase, scrolling and recycling particles each tick. */
    private void advanceRipples(boolean reverse) {
        if (reverse) {
            slotHead++;
        } else {
            slotHead--;
        }
        // The phase moves one step per tick in either direction.
        compassAngle = Game.sin(slotHead >> 4) >> 3;
        // Ramp over a 1024-step cycle: 0..255 rises, 256..768 holds at 255, and 769..1023 mirrors
        // down (1023 gives 1).
        activeRippleCount = slotHead >> 3 & 0x3FF;
        if (activeRippleCount > 255) {
            if (activeRippleCount > 768) {
                activeRippleCount = 1024 - activeRippleCount;
            } else {
                activeRippleCount = 255;
            }
        }
        // Scaled to rippleLimit/256, then kept below rippleLimit so it can index the particle
        // arrays. Example: 128 with rippleLimit 40 gives 20.
        activeRippleCount = (activeRippleCount * rippleLimit) >> 8;
        if (activeRippleCount < 0) {
            activeRippleCount = 0;
        }
        if (activeRippleCount >= rippleLimit) {
            activeRippleCount = rippleLimit - 1;
        }
        int field_width = game.level;
        if (field_width < game.levelFloor) {
            field_width = game.levelFloor;
        }
        // One and a quarter of the level, which never goes below levelFloor. Example: 400 gives
        // 500, and line_v is then 500/36 = 13.
        field_width += field_width >> 2;
        int line_v = field_width / 36;
        if (cameraMode == 2) {
            line_v = 2 + game.nextRandom(2);
        }
        if (reverse) {
            for (int i = 0; i < activeRippleCount; i++) {
                particleX[i] -= particleLength[i];
                // This threshold, computed from the old length, is the spawn point of the forward
                // branch, so both directions recycle over the same span.
                if (particleX[i] < (particleLength[i] << 4) - (field_width >> 2)) {
                    particleY[i] = game.nextRandom(field_width);
                    particleX[i] = field_width;
                    particleLength[i] = (line_v >> 1) + game.nextRandom(line_v);
                }
            }
        } else {
            for (int i = 0; i < activeRippleCount; i++) {
                particleX[i] += particleLength[i];
                if (particleX[i] > field_width) {
                    particleY[i] = game.nextRandom(field_width);
                    particleX[i] = (particleLength[i] << 4) - (field_width >> 2);
                    particleLength[i] = (line_v >> 1) + game.nextRandom(line_v);
                }
            }
        }
    }

    /**
     * Projects world coordinates onto isometric screen space, or screen coordinates back
     * onto the world when rawInput is set. The result is stored in focusX/focusY.
     */
    public final void projectToScreen(int worldX, int worldY, boolean rawInput){
        int sx, sy;
        if (!rawInput) {
            int dx = worldX - anchorX;
            int dy = worldY - anchorY;
            // 181/256 is roughly cos 45 degrees
            int dx2 = (dx * 181) >> 8;
            int dy2 = (dy * 181) >> 8;
            int depth = (dy2 - dx2) / 3;
            sx = dy2 + dx2 + offsetX;
            sy = depth + animTicks;
        } else {
            // Inverse path undoes the forward one: multiplying by 3 restores the depth, and
            // 181/256 twice halves the sum and difference. Integer shifts make the round trip
            // inexact by a unit or so.
            int sx_col = worldX - offsetX;
            int sy_row = worldY - animTicks;
            int row = sy_row * 3;
            int col = sx_col * 181;
            row = (row * 181) >> 8;
            col = col >> 8;
            sx = (col - row) + anchorX;
            sy = row + col + anchorY;
        }
        // Both outputs are overwritten on every call, so callers must read focusX/focusY before
        // projecting again.
        focusX = sx;
        focusY = sy;
    }

    private void resetHistory() {
        frameCount = 0;
        historyWriteIndex = 0;
        frame = false;
        for (int i = 0; i < historyLength; i++) {
            historyStateA[i] = 0;
            frameRecord[i] = 0;
            historyPosX[i] = 0;
            historyPosY[i] = 0;
            historyFlags[i] = 0;
            historyTimer[i] = 0;
            activeFlags[i] = 0;
            historyScoreB[i] = 0;
            for (int j = 0; j < unitCount; j++) {
                historyLimbAX[j][i] = 0;
                historyLimbAY[j][i] = 0;
                historyLimbAState[j][i] = 0;
                historyLimbBX[j][i] = 0;
                historyLimbBY[j][i] = 0;
                historyLimbBState[j][i] = 0;
            }
        }
    }

    /** Stores the current frame in the history ring buffer for replay playback. */
    private void recordHistory() {
        historyStateA[historyWriteIndex] = animTick;
        // blinkTimerA must stay below 256, or it runs into blinkTimerB's bits.
        frameRecord[historyWriteIndex] = (blinkTimerB << 8) | blinkTimerA;
        // Stored in whole pixels with the draw offsets already added, which is what drawSprite
        // uses during playback.
        historyPosX[historyWriteIndex] = (posX >> 8) + hitsThisTick;
        historyPosY[historyWriteIndex] = (posY >> 8) + spriteOffsetY;
        historyFlags[historyWriteIndex] = facingBits;
        historyTimer[historyWriteIndex] = distToEnemy;
        activeFlags[historyWriteIndex] = camera.x;
        historyScoreB[historyWriteIndex] = camera.y;
        for (int i = 0; i < unitCount; i++) {
            historyLimbAX[i][historyWriteIndex] = homePlayers[i].x - homePlayers[i].originX;
            historyLimbAY[i][historyWriteIndex] = homePlayers[i].y - homePlayers[i].originY;
            // animFrame sits in the low 16 bits and flags in the high bits. A frame of 65536 or
            // more would corrupt the flags.
            historyLimbAState[i][historyWriteIndex] = homePlayers[i].animFrame | (homePlayers[i].flags << 16);
            historyLimbBX[i][historyWriteIndex] = awayPlayers[i].x - awayPlayers[i].originX;
            historyLimbBY[i][historyWriteIndex] = awayPlayers[i].y - awayPlayers[i].originY;
            historyLimbBState[i][historyWriteIndex] = awayPlayers[i].animFrame | (awayPlayers[i].flags << 16);
        }
        historyWriteIndex++;
        // Once wrapped, every slot holds a recorded frame; frame records that.
        if (historyWriteIndex >= historyLength) {
            historyWriteIndex = 0;
            frame = true;
        }
    }

    /** Runs one physics tick: trajectory interpolation, steering, boundary clamps and bouncing. */
    private void updatePhysics(boolean action) {
        int dx;
        int dy;
        contactFlags = 0;
        airborne = false;

        if (cooldown > 0) {
            cooldown--;
        }

        if (flipFrames > 0) {
            // Speed falls linearly through the flight: ease starts near 272+strength/2, is 272 at
            // the midpoint and ends near 272-strength/2. Example: strength 64 gives 304 down to
            // 240. flipDuration must be nonzero while frames remain.
            int sideSpin = flipStrength * (flipFrames - (flipDuration >> 1));
            int ease = sideSpin / flipDuration + 272;
            if (ease < 0) {
                ease = 0;
            }
            // accelX/accelY hold the base flight velocity; velX/goalsAway are rebuilt from them
            // every tick.
            velX = (accelX * ease) >> 8;
            goalsAway = (accelY * ease) >> 8;
            posX += velX;
            posY += goalsAway;
            flipFrames--;

            // kickTimer opposes the motion. Once it has driven the velocity to its own sign, both
            // are zeroed, so the ball stops rather than reverses.
            velX += kickTimer >> 2;
            if (kickTimer > 0 && velX > 0) {
                kickTimer = 0;
                velX = 0;
            } else if (kickTimer < 0 && velX < 0) {
                kickTimer = 0;
                velX = 0;
            }
            goalsAway += cooldown2 >> 2;
            if (cooldown2 > 0 && goalsAway > 0) {
                cooldown2 = 0;
                goalsAway = 0;
            } else if (cooldown2 < 0 && goalsAway < 0) {
                cooldown2 = 0;
                goalsAway = 0;
            }

            // Predict where the ball crosses the left or right end line
            contactState = 0;
            if (velX != 0) {
                if (velX < 0) {
                    contactY = 0;
                    contactState = 1;
                    if (grabbedBody != null && grabbedBody.team == homePlayers) {
                        contactState = 0;
                    }
                } else {
                    contactY = mapWidth << 8;
                    contactState = 2;
                    if (grabbedBody != null && grabbedBody.team == awayPlayers) {
                        contactState = 0;
                    }
                }
                // Similar triangles give the Y where the path reaches the end line. Example:
                // posX=1280, velX=-256, goalsAway=128 gives contactTarget = posY+640.
                dx = contactY - posX;
                int dy2 = dx * goalsAway / velX;
                contactTarget = posY + dy2;
            }
        } else {
            velX += kickTimer;
            if (kickTimer > 0 && velX > 0) {
                kickTimer = 0;
                velX = 0;
            } else if (kickTimer < 0 && velX < 0) {
                kickTimer = 0;
                velX = 0;
            }
            goalsAway += cooldown2;
            if (cooldown2 > 0 && goalsAway > 0) {
                cooldown2 = 0;
                goalsAway = 0;
            } else if (cooldown2 < 0 && goalsAway < 0) {
                cooldown2 = 0;
                goalsAway = 0;
            }

            posX += velX;
            posY += goalsAway;
        }

        if (grabbedBody != null && grabbedBody.team == activeSprites) {
            // scanRange starts a steer: right needs at least 127 and pushes it up, left needs at
            // most 127 and pushes it down. After the first step, the other direction stays locked
            // out.
            if (game.keyRight && action && scanRange >= 127) {
                if (ballOffsetX == 13 || ballOffsetX == 14) {
                    // Moves the ball across its velocity by a quarter (or a sixth) of it, bending
                    // the path.
                    posX -= goalsAway / 4;
                    posY += velX / 4;
                } else {
                    posX -= goalsAway / 6;
                    posY += velX / 6;
                }
                scanRange += 6;
                if (scanRange > 255) {
                    scanRange = 255;
                }
            }
            if (game.keyLeft && action && scanRange <= 127) {
                if (ballOffsetX == 13 || ballOffsetX == 14) {
                    posX += goalsAway / 4;
                    posY -= velX / 4;
                } else {
                    posX += goalsAway / 6;
                    posY -= velX / 6;
                }
                scanRange -= 6;
                if (scanRange < 0) {
                    scanRange = 0;
                }
            }
        }

        if (!autoFire) {
            // The ball may run 120 pixels past the field ends and 85 past its sides. A side hit
            // reverses the vertical motion at an eighth of its speed; an end hit kills horizontal
            // motion.
            if (posX < -30720) {
                posX = -30720;
                velX = 0;
                goalsAway >>= 3;
                accelX = 0;
                accelY >>= 3;
            }
            if (posY < -21760) {
                posY = -21760;
                velX >>= 3;
                goalsAway = -(goalsAway >> 3);
                accelX >>= 3;
                accelY = -(accelY >> 3);
            }
            dx = 30720 + (mapWidth << 8);
            dy = 21760 + (mapHeight << 8);
            if (posX > dx) {
                posX = dx;
                velX = 0;
                goalsAway >>= 3;
                accelX = 0;
                accelY >>= 3;
            }
            if (posY > dy) {
                posY = dy;
                velX >>= 3;
                goalsAway = -(goalsAway >> 3);
                accelX >>= 3;
                accelY = -(accelY >> 3);
            }
        } else {
            int mid;
            // Only the wall on the ball's half is tested. mapWidth<<7 is half the width in fixed
            // point, and the walls sit 34 pixels outside each end.
            if (posX < mapWidth << 7) {
                if (posX < -8704) {
                    posX = -8704;
                    velX = 0;
                    accelX = 0;
                    // Hitting an end wall ends any hop; the blink is set only if that side's
                    // emblem is loaded.
                    distToEnemy = 0;
                    if (emblemLong != null) {
                        blinkTimerA = 1;
                    }
                }
            } else {
                mid = (mapWidth << 8) + 8704;
                if (posX > mid) {
                    posX = mid;
                    velX = 0;
                    accelX = 0;
                    distToEnemy = 0;
                    if (emblemMid != null) {
                        blinkTimerB = 1;
                    }
                }
            }
            mid = mapHeight << 7;
            // Vertical travel is held to 57 pixels either side of the centre line.
            if (posY < mid - 14592) {
                posY = mid - 14592;
                goalsAway = 0;
                accelY = 0;
            } else if (posY > mid + 14592) {
                posY = mid + 14592;
                goalsAway = 0;
                accelY = 0;
            }
        }
        if (hudPosY != -1) {
            hudPosX += hudPosY;
            int progress = hudPosX >> 8;
            int edge;
            if (cameraMode == 3) {
                int nearEdge = progress % 180;
                if (nearEdge > 160 || nearEdge < 20) {
                    spawnDots(posX, posY, posX - lastAnchorX, posY - lastAnchorY);
                }
            }
            // Slow the ball down while it touches the ground between bounces
            if (cameraMode == 3) {
                // Narrow phase windows around 180, 360, 540 and 720 apply ground friction of
                // 170/256, about two thirds. The windows differ per cameraMode, and mode 2 has
                // none near 180.
                edge = (progress <= 700 || progress >= 750) && (progress <= 520 || progress >= 560) && (progress <= 350 || progress >= 370) && (progress <= 172 || progress >= 188) ? 0 : 170;
            } else if (cameraMode == 2) {
                edge = (progress <= 710 || progress >= 730) && (progress <= 530 || progress >= 540) && (progress <= 357 || progress >= 362) ? 0 : 170;
            } else {
                edge = (progress <= 710 || progress >= 740) && (progress <= 530 || progress >= 550) && (progress <= 355 || progress >= 365) && (progress <= 176 || progress >= 182) ? 0 : 170;
            }

            if (edge != 0) {
                velX = (velX * 170) >> 8;
                goalsAway = (goalsAway * 170) >> 8;
                accelX = (accelX * 170) >> 8;
                accelY = (accelY * 170) >> 8;
            }

            // Four segments of 180 phase units each (46080 = 180<<8). Each later segment advances
            // one more step per tick, and the bounce ends past 720.
            if (hudPosX > 46080) {
                hudPosX += hudPosY;
            }
            if (hudPosX > 92160) {
                hudPosX += hudPosY;
            }
            if (hudPosX > 138240) {
                hudPosX += hudPosY;
            }
            if (hudPosX > 184320) {
                hudPosY = -1;
                distToEnemy = 0;
                return;
            }
            int d_act = Game.sin(hudPosX >> 8);
            if (d_act < 0) {
                d_act = -d_act;
            }
            int d_scale;
            // Hop height shrinks to 1/4, 1/16 and 1/64 of hudAlpha in the later segments.
            if (hudPosX < 46080) {
                d_scale = hudAlpha;
            } else if (hudPosX < 92160) {
                d_scale = hudAlpha >> 2;
            } else if (hudPosX < 138240) {
                d_scale = hudAlpha >> 4;
            } else {
                d_scale = hudAlpha >> 6;
            }
            edge = d_act * d_scale;
            distToEnemy = edge >> 7;
        }
    }

    /** Draws the ball and its shadow at the current or replayed position. */
    private void drawSprite(Graphics g, int drawX, int drawY) {
        int sx = (posX >> 8) + hitsThisTick;
        int sy = (posY >> 8) + spriteOffsetY;
        // This local holds the ball height, not velocity.
        int velX = distToEnemy;
        int dist2 = facingBits;
        if (flipped) {
            sx = historyPosX[frameCount];
            sy = historyPosY[frameCount];
            dist2 = historyFlags[frameCount];
            velX = historyTimer[frameCount];
        }
        projectToScreen(sx, sy, false);
        sx = focusX;
        sy = focusY;
        sx -= drawX;
        sy -= drawY;
        drawX = sx - (frameWidth >> 1);
        drawY = sy - (frameHeight >> 1);
        // Bit 8 draws the shadow at ground level. When airborne, the ball is lifted by height>>8;
        // when grounded, the shadow sits one pixel lower.
        if ((dist2 & 256) != 0) {
            if (velX > 0) {
                g.setClip(drawX, drawY, frameWidth, frameHeight);
                g.drawImage(ballsImage, drawX, drawY, 20);
                drawY -= velX >> 8;
            } else {
                g.setClip(drawX, drawY + 1, frameWidth, frameHeight);
                g.drawImage(ballsImage, drawX, drawY + 1, 20);
            }
        } else if (velX > 0) {
            drawY -= velX >> 8;
        }
        // Clipping to one frame makes the offset sheet show a single cell. Bits 2-3 pick the
        // column, and bits 0-1 pick the row only for a square sheet. Anchor 20 is TOP|LEFT. The
        // clip stays set after return.
        g.setClip(drawX, drawY, frameWidth, frameHeight);
        if (ballImage.getWidth() == ballImage.getHeight()) {
            g.drawImage(ballImage, drawX - ((dist2 >> 2) & 3) * frameWidth, drawY - (dist2 & 3) * frameHeight, 20);
        } else {
            g.drawImage(ballImage, drawX - ((dist2 >> 2) & 3) * frameWidth, drawY, 20);
        }
    }
}
