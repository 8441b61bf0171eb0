import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the camera, player and replay state of the board and paints one frame of it in a fixed
 * back-to-front order.
 */
public final class BoardView {
    public int mode;
    public int phase;
    public MainCanvas canvas;
    public int round;
    public boolean flipped;
    public int step;
    public int frameCount;
    public int[] historyPosX;
    public int[] historyPosY;
    public int[][] historyLimbAY;
    public int[][] historyLimbBY;
    private int activeRippleCount;
    private int rippleAngle;
    private int[] particleY;
    private int[] particleX;
    private int[] particleLength;
    public int pitchLength;
    public int aimRange;
    public int state;
    private int animTick;
    private int depthCounter;
    public int cameraMode;
    public int focusX;
    public int focusY;
    private Image emblemDefault;
    private Image gaugeDefault;
    private Image emblemMid;
    private Image emblemLow;
    private Image gaugeMid;
    private Image gaugeLow;
    private Image arrowImage;
    private Image bushImage;
    private Image com2Image;
    public Image background;
    private Image cactusImage;
    private Image pmanImage;
    public Image effectLayer;
    private Image gsImage;
    private Image an1Image;
    private Image an2Image;
    private Image cflashImage;
    public boolean interactive;
    private int blinkTimerA;
    private int blinkTimerB;
    private int shadowX;
    private int shadowY;
    private int gaugeRange;
    private int kickAngle;
    private int gaugeRangeB;
    private int hitTimer;
    public int posX;
    public int posY;
    public int posZ;
    private boolean allowBoost;
    public Actor currentUnit;
    public Actor awayMid;
    public int unitCount;
    public Actor[] homePlayers;
    public Actor[] awayPlayers;
    public Actor[] activeSprites;
    private Actor[] allPlayers;
    private int[] sortKeys;
    public boolean chasing;
    private TileMap camera;
    private int lineCount;
    private int[] lineCoords;
    public int frameLimit;

    // Draws the background tiles, the scenery, the players, the aim gauges and the rain overlay.
    public final void paint(Graphics g) {
        // Set to 1 by whichever branch draws the sprite first, so drawSprite runs exactly once per
        // paint: between players by depth, before them when past the pitch end, or at the end if
        // no player is deeper.
        int lastDrawAction = 0;
        g.setClip(0, 0, canvas.width, canvas.height);
        int depthLimit = posY + posZ;
        int camX = camera.viewX;
        int camY = camera.viewY;
        projectToScreen(0, 0, false);
        int shiftedX = camX + focusX;
        int shiftedY = camY + focusY;

        projectToScreen(0, 0, false);
        int originX = shiftedX - focusX;
        int originY = shiftedY - focusY;

        // During replay the depth comes from the recorded track, shifted by 8 to the same
        // fixed-point scale as posY.
        if (flipped)
            depthLimit = historyPosY[frameCount] << 8;
        // Bias of 5: a player must be more than 5 units deeper than the sprite before the sprite
        // is drawn behind it.
        depthLimit += 5;
        // The tile layer goes first; everything after is drawn over it in world positions less the
        // camera offset.
        camera.paintTo(g, 0, 0);

            // The animated tiles show for 10 of every 16 counts. Counts 0–4 use the frame 48
            // pixels in, counts 5–9 the first frame, and counts 10–15 draw none.
            if ((depthCounter & 0xf) < 10) {
                if (an1Image != null) {
                    int col = 0, row = 0, tile = 0;
                    int frameOffset;
                    if ((depthCounter & 0xf) < 5)
                        frameOffset = 48;
                    else
                        frameOffset = 0;
                    int spanX = 0, spanY = 0;

                    int tileX = 48 * 24 - camX;
                    int tileY = 11 - camY;
                    // The clip is one 48×80 cell. Drawing the strip at tileX - frameOffset moves
                    // the chosen frame into it. Anchor 20 is TOP | LEFT.
                    g.setClip(tileX, tileY, 48, 80);
                    g.drawImage(an1Image, tileX - frameOffset, tileY, 20);
                    tileX = 48 * 20 - camX;
                    tileY = 75 - camY;
                    g.setClip(tileX, tileY, 48, 80);
                    g.drawImage(an1Image, tileX - frameOffset, tileY, 20);
                    tileX = 48 * 12 - camX;
                    tileY = 203 - camY;
                    g.setClip(tileX, tileY, 48, 80);
                    g.drawImage(an1Image, tileX - frameOffset, tileY, 20);
                    tileX = 48 * 8 - camX;
                    tileY = 275 - 8 - camY;
                    g.setClip(tileX, tileY, 48, 80);
                    g.drawImage(an1Image, tileX - frameOffset, tileY, 20);
                    tileX = -16 - camX;
                    tileY = 400 - camY;
                    // A diagonal run: each cell is 48 pixels right of and 16 pixels above the one
                    // before.
                    for (int n = 0; n < 7; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(an1Image, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                    tileX = 48 * 8 + 32 - camX;
                    tileY = 275 - 19 - camY;
                    for (int n = 0; n < 2; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(an1Image, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                    tileX = 608 - camX;
                    tileY = 192 - camY;
                    for (int n = 0; n < 6; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(an1Image, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                    tileX = 992 - camX;
                    tileY = 64 - camY;
                    for (int n = 0; n < 2; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(an1Image, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                    tileX = 1184 - camX;
                    tileY = 0 - camY;
                    for (int n = 0; n < 4; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(an1Image, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                }

                if (an2Image != null) {
                    int col = 0, row = 0;
                    int frameOffset;
                    if ((depthCounter & 0xf) < 5)
                        frameOffset = 64;
                    else
                        frameOffset = 0;

                    int tileX = 320 - camX;
                    int tileY = 288 - camY;
                    // Same scheme with 64×64 cells and a 64-pixel frame step.
                    g.setClip(tileX, tileY, 64, 64);
                    g.drawImage(an2Image, tileX - frameOffset, tileY, 20);

                    tileX = 512 - camX;
                    tileY = 224 - camY;
                    g.setClip(tileX, tileY, 64, 64);
                    g.drawImage(an2Image, tileX - frameOffset, tileY, 20);
                    tileX = 896 - camX;
                    tileY = 96 - camY;
                    g.setClip(tileX, tileY, 64, 64);
                    g.drawImage(an2Image, tileX - frameOffset, tileY, 20);
                    tileX = 1088 - camX;
                    tileY = 32 - camY;
                    g.setClip(tileX, tileY, 64, 64);
                    g.drawImage(an2Image, tileX - frameOffset, tileY, 20);
                }
            }

            if (cflashImage != null) {
                // Earlier steps leave a narrow clip, so each group resets it to the full screen
                // before drawing.
                g.setClip(0, 0, canvas.width, canvas.height);
                int flashX = this.shadowX;
                int flashY = this.shadowY;
                g.drawImage(cflashImage, flashX - camX, flashY - camY, 20);
            }
            if (cactusImage != null) {
                g.setClip(0, 0, canvas.width, canvas.height);
                g.drawImage(cactusImage, 49 + 35 + 408 + 103 - camX, 282 - camY, 20);
                g.drawImage(cactusImage, 804 - camX, 25 + 130 + 64 - camY, 20);
            }

            if (pmanImage != null) {
                g.setClip(0, 0, canvas.width, canvas.height);
                g.drawImage(pmanImage, 18 + 99 - camX, 96 + 351 - camY, 20);
                g.drawImage(pmanImage, 18 + 256 + 1011 - camX, 32 + 29 - camY, 20);
            }

            if (bushImage != null) {
                g.setClip(0, 0, canvas.width, canvas.height);
                g.drawImage(bushImage, 61 + 108 - camX, 372 + 48 - camY, 20);
                g.drawImage(bushImage, 61 + 75 + 255 - camX, 348 - camY, 20);
                g.drawImage(bushImage, 964 - camX, 158 - camY, 20);
                g.drawImage(bushImage, 1184 - camX, 54 + 32 - camY, 20);

                g.setClip(0, 0, canvas.width, canvas.height);
                g.drawImage(bushImage, 61 + 99 + 914 - camX, 672 + 48 + 44 - camY, 20);
                g.drawImage(bushImage, 1296 - camX, 648 + 44 - camY, 20);
                g.drawImage(bushImage, 1869 - camX, 502 - camY, 20);
                g.drawImage(bushImage, 2089 - camX, 54 + 32 + 344 - camY, 20);
            }

            if (com2Image != null) {
                g.setClip(0, 0, canvas.width, canvas.height);
                g.drawImage(com2Image, 277 - camX, 384 - camY, 20);
                g.drawImage(com2Image, 499 - camX, 348 - 36 - camY, 20);
                g.drawImage(com2Image, 856 - camX, 158 + 36 - camY, 20);
                g.drawImage(com2Image, 1078 - camX, 122 - camY, 20);

                g.setClip(0, 0, canvas.width, canvas.height);
                g.drawImage(com2Image, 1182 - camX, 636 + 92 - camY, 20);
                g.drawImage(com2Image, 1404 - camX, 656 - camY, 20);
                g.drawImage(com2Image, 1761 - camX, 502 + 36 - camY, 20);
                g.drawImage(com2Image, 1983 - camX, 466 - camY, 20);
            }

            // left half of the gauge, drawn behind the players
            int gaugeX = 1762 - camX;
            int gaugeY = 151 - camY;
            // Only the left 101 pixels of the gauge are drawn here, behind the players; the rest
            // is drawn after them, so players appear between the two halves.
            g.setClip(gaugeX, 0, 101, canvas.height);
            // Blink timer: values 2–3 show the low image, 6–7 the mid image, and 0, 1, 4, 5 and 8
            // upward the default. So a timer counting down flickers between images.
            if (blinkTimerB > 1) {
                if (blinkTimerB <= 3)
                    g.drawImage(gaugeLow, gaugeX, gaugeY, 20);
                else if (blinkTimerB > 5 && blinkTimerB <= 7)
                    g.drawImage(gaugeMid, gaugeX, gaugeY, 20);
                else
                    g.drawImage(gaugeDefault, gaugeX, gaugeY, 20);
            } else
                g.drawImage(gaugeDefault, gaugeX, gaugeY, 20);
            g.setClip(0, 0, canvas.width, canvas.height);
            // Each line is drawn twice: first this colour one pixel lower as a shadow, then white
            // on top. lineCoords holds four ints per line (x1, y1, x2, y2), so it needs at least 4
            // * lineCount entries.
            int shadowColor = 12241797;
            int idx = 0;
            g.setColor(shadowColor);
            for (int n = 0; n < lineCount; n++)
                g.drawLine(lineCoords[idx++] - camX, lineCoords[idx++] - camY + 1,
                        lineCoords[idx++] - camX, lineCoords[idx++] - camY + 1);

            int lineColor = 0xffffff;
            idx = 0;
            g.setColor(lineColor);
            for (int n = 0; n < lineCount; n++)
                g.drawLine(lineCoords[idx++] - camX, lineCoords[idx++] - camY,
                        lineCoords[idx++] - camX, lineCoords[idx++] - camY);
            // The extra lines are drawn only in live play, not during replay.
            if (!flipped)
                drawLines(g, camX, camY);
            if (arrowImage != null) {
                int arrowX = 1390 - camX;
                int arrowY = 50 - camY;
                int halfWidth = arrowImage.getWidth() >> 1;
                int frame;
                // The frame advances every 8 ticks through 0, 1, 2, 3, and 3 is mapped back to 1,
                // giving 0, 1, 2, 1.
                if ((frame = animTick >> 3 & 3) == 3)
                    frame = 1;
                // The part below the top 12 rows always comes from the left half. Only the top
                // 12-row strip animates: frame 1 takes it from the right half, and frame 2 takes
                // the band 12 rows lower in the right half.
                g.setClip(arrowX, arrowY + 12, halfWidth, arrowImage.getHeight() - 12);
                g.drawImage(arrowImage, arrowX, arrowY, 20);
                g.setClip(arrowX, arrowY, halfWidth, 12);
                if (frame >= 1)
                    arrowX -= halfWidth;
                if (frame == 2)
                    arrowY -= 12;
                g.drawImage(arrowImage, arrowX, arrowY, 20);
            }
            if (arrowImage != null) {
                int arrowX = 2160 + 63 + 30 - camX;
                int arrowY = 330 + 8 - camY;
                int halfWidth = arrowImage.getWidth() >> 1;
                int frame;
                if ((frame = animTick >> 3 & 3) == 3)
                    frame = 1;
                g.setClip(arrowX, arrowY + 12, halfWidth, arrowImage.getHeight() - 12);
                g.drawImage(arrowImage, arrowX, arrowY, 20);
                g.setClip(arrowX, arrowY, halfWidth, 12);
                if (frame >= 1)
                    arrowX -= halfWidth;
                if (frame == 2)
                    arrowY -= 12;
                g.drawImage(arrowImage, arrowX, arrowY, 20);
            }
            if (background != null) {
                int bgX = 567 - camX;
                int bgY = 214 - camY;
                // Everything but the left 75 columns is drawn here, behind the players. The left
                // 75×74 block is drawn after them so it covers them.
                g.setClip(bgX + 75, bgY, background.getWidth() - 75, 75 - 1);
                g.drawImage(background, bgX, bgY, 20);
            }
            int k15 = 0;
            // Home and away are interleaved, so allPlayers and sortKeys must hold at least 2 *
            // unitCount entries.
            int playerCount = unitCount << 1;

                // Live play sorts by current positions; replay sorts by the recorded tracks.
                if (!flipped) {
                    for (int n = 0; n < unitCount; n++) {
                        allPlayers[k15] = homePlayers[n];
                        // The sort key is the ground depth, posY less shiftY, which sortByKey uses
                        // to order drawing.
                        sortKeys[k15++] = homePlayers[n].posY
                                - homePlayers[n].shiftY;
                        allPlayers[k15] = awayPlayers[n];
                        sortKeys[k15++] = awayPlayers[n].posY
                                - awayPlayers[n].shiftY;
                    }

                    sortByKey(playerCount);
                    // First pass with the last argument true, done only when effectLayer is
                    // loaded; the second pass below uses false.
                    if (effectLayer != null) {
                        for (int n = 0; n < playerCount; n++) {
                            if (allPlayers[n].active) {
                                g.setClip(0, 0, canvas.width, canvas.height);
                                // While chasing, only players of the activeSprites team are drawn;
                                // otherwise all active players are.
                                if (chasing && allPlayers[n].team == activeSprites
                                        || !chasing) {
                                    allPlayers[n].draw(g, originX, originY, true);
                                }
                            }
                        }
                    }
                    drawDots(g, camX, camY);

                    if (currentUnit != null && interactive
                            && currentUnit.team == activeSprites) {
                        // A quarter of the pitch in the same ×256 scale as posX. For example,
                        // pitchLength 100 gives 25600 / 4 = 6400.
                        int quarter = (pitchLength << 8) / 4;
                        int drawX;
                        int drawY;
                        int arrowWidth = gsImage.getWidth();
                        int drawHeight = gsImage.getHeight() >> 1;
                        if (awayPlayers == activeSprites
                                && posX < quarter
                                && awayMid == null) {
                            // Clip height is half the image, so only its top half shows, placed
                            // just above the projected point.
                            projectToScreen(0, kickAngle, false);
                            drawX = focusX - camX + 1;
                            drawY = focusY - camY - drawHeight - 1;
                            g.setClip(drawX, drawY, arrowWidth, drawHeight);
                            g.drawImage(gsImage, drawX, drawY, 20);
                        }

                        if (homePlayers == activeSprites
                                && posX > (pitchLength << 8) - quarter
                                && awayMid == null) {
                            projectToScreen(pitchLength, hitTimer, false);
                            drawX = focusX - camX - arrowWidth - 6;
                            drawY = focusY - camY + 2;
                            g.setClip(drawX, drawY, arrowWidth, drawHeight);

                            // Drawn half a height above the clip, so the lower half of the image
                            // shows inside it.
                            g.drawImage(gsImage, drawX, drawY - drawHeight, 20);
                        }
                    }

                    // Past the pitch end the sprite is drawn now, before the front gauge half and
                    // the players, so they cover it.
                    if (posX > pitchLength << 8) {
                        lastDrawAction = 1;
                        drawSprite(g, originX, originY);
                    }

                    // right half of the gauge, drawn in front of the players
                    int frontX = 1762 - camX;
                    int frontY = 151 - camY;
                    g.setClip(frontX + 101, 0, gaugeDefault.getWidth() - 101,
                            canvas.height);
                    if (blinkTimerB > 1) {
                        if (blinkTimerB <= 3)
                            g.drawImage(gaugeLow, frontX, frontY, 20);
                        else if (blinkTimerB > 5 && blinkTimerB <= 7)
                            g.drawImage(gaugeMid, frontX, frontY, 20);
                        else
                            g.drawImage(gaugeDefault, frontX, frontY, 20);
                    } else
                        g.drawImage(gaugeDefault, frontX, frontY, 20);
                    for (int n = 0; n < playerCount; n++) {
                        if (allPlayers[n].active) {
                            // Players come here sorted by depth, so the first active player deeper
                            // than depthLimit gets the sprite drawn just before it. The sprite
                            // then sits in front of shallower players and behind deeper ones.
                            if (lastDrawAction == 0
                                    && allPlayers[n].posY
                                            - allPlayers[n].shiftY > depthLimit) {
                                lastDrawAction = 1;
                                drawSprite(g, originX, originY);
                            }
                            g.setClip(0, 0, canvas.width, canvas.height);
                            if (chasing
                                    && allPlayers[n].team == activeSprites
                                    || !chasing) {
                                allPlayers[n].draw(g, originX, originY, false);
                            }
                        }
                    }

                    // The aim bar shows by default. In states 13 and 14 it follows allowBoost, and
                    // in states 7 to 10 it never shows.
                    boolean flag1 = true;
                    if (state == 13 || state == 14)
                        flag1 = allowBoost;
                    if (state >= 7 && state <= 10)
                        flag1 = false;
                    if (currentUnit != null && interactive && flag1 == true
                            && currentUnit.team == activeSprites) {
                        int quarter = (pitchLength << 8) / 4;
                        if (awayPlayers == activeSprites && posX < quarter) {
                            projectToScreen(currentUnit.posX - currentUnit.shiftX >> 8,
                                    currentUnit.posY - currentUnit.shiftY >> 8, false);
                            int unitX = focusX - camX;
                            int unitY = focusY - camY;
                            int barX = unitX + -12;
                            int barY = unitY + 6;
                            g.setClip(0, 0, canvas.width, canvas.height);
                            g.setColor(0);
                            g.drawRect(barX - 1, barY - 1, 24 + 1, 2 + 1);
                            g.setColor(0x5f5f5f);
                            g.fillRect(barX, barY, 24, 2);
                            int offset = kickAngle - (aimRange >> 1);
                            // Maps offset from -gaugeRange..gaugeRange onto 1..21 inside the
                            // 24-pixel bar. With gaugeRange 10, offset -10 gives 1, 0 gives 11 and
                            // 10 gives 21. gaugeRange must not be 0 here.
                            int markX = barX + (20 * (offset + gaugeRange) / (gaugeRange * 2) + 1);
                            // Green while the offset is within ±frameLimit, red outside it.
                            if (offset <= frameLimit && offset >= -frameLimit)
                                g.setColor(0xff00);
                            else
                                g.setColor(0xff0000);
                            g.fillRect(markX - 1, barY, 4, 2);
                        }

                        if (homePlayers == activeSprites
                                && posX > (pitchLength << 8) - quarter) {
                            projectToScreen(currentUnit.posX - currentUnit.shiftX >> 8,
                                    currentUnit.posY - currentUnit.shiftY >> 8, false);
                            int unitX = focusX - camX;
                            int unitY = focusY - camY;
                            int barX = unitX + -12;
                            int barY = unitY + 6;
                            g.setClip(0, 0, canvas.width, canvas.height);
                            g.setColor(0);
                            g.drawRect(barX - 1, barY - 1, 24 + 1, 2 + 1);
                            g.setColor(0x5f5f5f);
                            g.fillRect(barX, barY, 24, 2);
                            int offset = hitTimer - (aimRange >> 1);
                            // As above, but scaled by gaugeRangeB, which likewise must not be 0.
                            int markX = barX + (20
                                    * (offset + gaugeRangeB) / (gaugeRangeB * 2) + 1);
                            if (offset <= frameLimit && offset >= -frameLimit)
                                g.setColor(0xff00);
                            else
                                g.setColor(0xff0000);
                            g.fillRect(markX - 1, barY, 4, 2);
                        }
                    }
                } else {
                for (int n = 0; n < unitCount; n++) {
                    allPlayers[k15] = homePlayers[n];
                    // In replay the sort keys come from the recorded tracks at frameCount, which
                    // must be a valid index into every history row.
                    sortKeys[k15++] = historyLimbAY[n][frameCount];
                    allPlayers[k15] = awayPlayers[n];
                    sortKeys[k15++] = historyLimbBY[n][frameCount];
                }

                sortByKey(playerCount);
                if (effectLayer != null) {
                    for (int n = 0; n < playerCount; n++) {
                        if (allPlayers[n].active) {
                            g.setClip(0, 0, canvas.width, canvas.height);
                            if (chasing && allPlayers[n].team == activeSprites
                                    || !chasing) {
                                allPlayers[n].draw(g, originX, originY, true);
                            }
                        }
                    }
                }
                drawDots(g, camX, camY);

                // Replay uses the recorded X instead of posX for the same past-the-end test.
                if (historyPosX[frameCount] > pitchLength << 8) {
                    lastDrawAction = 1;
                    drawSprite(g, originX, originY);
                }

                int frontX = 1762 - camX;
                int frontY = 151 - camY;
                g.setClip(frontX + 101, 0, gaugeDefault.getWidth() - 101, canvas.height);
                if (blinkTimerB > 1) {
                    if (blinkTimerB <= 3)
                        g.drawImage(gaugeLow, frontX, frontY, 20);
                    else if (blinkTimerB > 5 && blinkTimerB <= 7)
                        g.drawImage(gaugeMid, frontX, frontY, 20);
                    else
                        g.drawImage(gaugeDefault, frontX, frontY, 20);
                } else
                    g.drawImage(gaugeDefault, frontX, frontY, 20);
                for (int n = 0; n < playerCount; n++) {
                    if (allPlayers[n].active) {
                        if (lastDrawAction == 0
                                && historyLimbBY[allPlayers[n].slotIndex][frameCount] > depthLimit) {
                            lastDrawAction = 1;
                            drawSprite(g, originX, originY);
                        }
                        g.setClip(0, 0, canvas.width, canvas.height);
                        if (chasing && allPlayers[n].team == activeSprites
                                || !chasing) {
                            allPlayers[n].draw(g, originX, originY, false);
                        }
                    }
                }
            }
            if (arrowImage != null) {
                int arrowX = 47 - camX;
                int arrowY = 499 - camY;
                int halfWidth = arrowImage.getWidth() >> 1;
                int frame;
                if ((frame = animTick >> 3 & 3) == 3)
                    frame = 1;
                g.setClip(arrowX, arrowY + 12, halfWidth, arrowImage.getHeight() - 12);
                g.drawImage(arrowImage, arrowX, arrowY, 20);
                g.setClip(arrowX, arrowY, halfWidth, 12);
                if (frame >= 1)
                    arrowX -= halfWidth;
                if (frame == 2)
                    arrowY -= 12;
                g.drawImage(arrowImage, arrowX, arrowY, 20);
            }
            if (arrowImage != null) {
                int arrowX = 909 - camX;
                int arrowY = 785 - camY;
                int halfWidth = arrowImage.getWidth() >> 1;
                int frame;
                if ((frame = animTick >> 3 & 3) == 3)
                    frame = 1;
                g.setClip(arrowX, arrowY + 12, halfWidth, arrowImage.getHeight() - 12);
                g.drawImage(arrowImage, arrowX, arrowY, 20);
                g.setClip(arrowX, arrowY, halfWidth, 12);
                if (frame >= 1)
                    arrowX -= halfWidth;
                if (frame == 2)
                    arrowY -= 12;
                g.drawImage(arrowImage, arrowX, arrowY, 20);
            }
            // No player was deeper than the sprite, so it goes on top of all of them.
            if (lastDrawAction == 0) {
                drawSprite(g, originX, originY);
            }
            if (background != null) {
               int bgX = 567 - camX;
               int bgY = 214 - camY;
               // The left 75×74 block of the image, drawn over the players.
               g.setClip(bgX, bgY, 75, 75 - 1);
               g.drawImage(background, bgX, bgY, 20);
            }
            g.setClip(0, 0, canvas.width, canvas.height);
            // Same blink thresholds as the gauge, driven by blinkTimerA.
            if (blinkTimerA > 1) {
            if (blinkTimerA <= 3)
                g.drawImage(emblemLow, 396 - camX, 604 - camY, 20);
            else if (blinkTimerA > 5 && blinkTimerA <= 7)
                g.drawImage(emblemMid, 396 - camX, 604 - camY, 20);
            else
                g.drawImage(emblemDefault, 396 - camX, 604 - camY, 20);
        } else
            g.drawImage(emblemDefault, 396 - camX, 604 - camY, 20);

            // rain streaks, rotated about the screen centre and scrolled with the camera
            if (cameraMode == 3 || cameraMode == 2) {

                int angle;
                // cos(angle - 90) gives the sine. Both values are scaled by 256, hence the >> 8
                // after each product.
                int cosA = MainCanvas.cos(angle = this.rippleAngle);
                int sinA = MainCanvas.cos(angle - 90);
                int screenWidth;
                int centerX = (screenWidth = canvas.width) >> 1;
                int centerY = canvas.height >> 1;
                int scroll;
                // Java % keeps the sign of camX, so a negative result is wrapped. For example,
                // camX -50 with width 240 gives -50, then 190.
                if ((scroll = camX % screenWidth) < 0)
                    scroll += screenWidth;

                g.setColor(14675951);
                g.setClip(0, 0, screenWidth, canvas.height);
                for (int n = 0; n < activeRippleCount; n++) {
                    int dx = cosA * particleLength[n] >> 8;
                    int dy = sinA * particleLength[n] >> 8;
                    int relX = particleX[n] - centerX;
                    int relY = particleY[n] - centerY;
                    // Rotates each particle's start point about the screen centre by the same
                    // angle as its streak direction.
                    int rotX = cosA * relX - sinA * relY >> 8;
                    int rotY = sinA * relX + cosA * relY >> 8;
                    int pointX = rotX + centerX;
                    int pointY = rotY + centerY;
                    int shifted;
                    int lineX = (shifted = pointX - scroll) % screenWidth;
                    g.drawLine(lineX, pointY, lineX + dx, pointY + dy);
                }
            }

            // Drawn last so it sits above everything else.
            drawOverlay(g);

    }
}
