public final class BoardView {

    public int cellWidth;
    public int baseY;
    public GameCanvas game;
    public int cameraX;
    public boolean active;
    public int state;
    public int counter;
    public int mapWidth;
    public int mapHeight;
    public int action;
    private int animTick;
    private ResourceReader pointsReader;
    public int posX;
    public int posY;
    private int clampedX;
    private int clampedY;
    public Actor currentUnit;
    public Actor grabbedBody;
    public int unitCount;
    public Actor[] homePlayers;
    public Actor[] awayPlayers;
    public Actor[] activeSprites;
    public Actor[] defendingTeam;
    private Actor[] allPlayers;
    private int[] distances;
    public Actor[] waypoints;
    public int targetCount;
    public int waypointIndex;
    public int formationY;
    public int shadeB;
    public int ballHolder;
    public int lookY;
    public int lastKicker;
    public int overtakes;
    public int passCount;
    public int flankCount;
    public int chargeCount;
    public int maxDamage;
    public int sideOneMoves;
    public int cornerKicks;
    public int brakeCount;
    public int crashCount;
    public int sideTwoStyleA;
    public int extraTime;
    public int halfCount;
    public int lookY2;
    public int lookX2;
    public int ballHomeRun;
    public int ballAwayRun;
    public int keeperDive;
    public int hitsByB;
    public int linesmanFlag;
    public int offsideFlag;
    public int fanSound;
    public int backCount;
    public int refereeCall;
    private int dirX;
    private int dirY;
    private int dirZ;
    private int sideTwoCountB;
    private int sideOneBonus;
    private int sideTwoBonus;
    public int hitsThisFrame;
    public int selectedIndex;
    public int hudX;
    public int borderLow;
    public int borderHigh;

    /**
     * Returns true when hitsThisFrame is 0. Otherwise it clamps the position, counts the move,
     * picks an action, sets state 15 and returns false.
     */
    private boolean updateAi() {
        if (hitsThisFrame != 0) {
            clampedX = posX;
            clampedY = posY;
            // Clamps to 0..mapWidth << 8 and 0..mapHeight << 8, the map in the same 8-bit fixed
            // point as posX and posY.
            if (clampedX < 0) clampedX = 0;
            if (clampedX > mapWidth << 8) clampedX = mapWidth << 8;
            if (clampedY < 0) clampedY = 0;
            if (clampedY > mapHeight << 8) clampedY = mapHeight << 8;

            // A value of 2 takes the away branch, counted in offsideFlag. Any other nonzero value
            // takes the home branch, counted in sideOneMoves.
            if (hitsThisFrame == 2) {
                offsideFlag++;
                if (game.random(256) < 48) {
                    awayPlayers[selectedIndex].aiPhase++;
                    awayPlayers[selectedIndex].setState(19);
                    if (game.random(256) < 24)
                        action = 18;
                    else
                        action = 16;
                } else if (posX > mapWidth - hudX << 8 && posY > borderLow << 8 && posY < borderHigh << 8)
                    action = 29;
                else
                    action = 13;
            } else {
                sideOneMoves++;
                if (game.random(256) < 48) {
                    homePlayers[selectedIndex].aiPhase++;
                    homePlayers[selectedIndex].setState(19);
                    if (game.random(256) < 24)
                        action = 19;
                    else
                        action = 17;
                } else if (posX < hudX << 8 && posY > borderLow << 8 && posY < borderHigh << 8)
                    action = 30;
                else
                    action = 14;
            }
            setState(15);
            return false;
        }
        return true;
    }

    public final int getStat(int stat, boolean home) {
        int result = 0;
        // home picks activeSprites, otherwise defendingTeam. Every side-specific counter below is
        // then chosen by comparing that array with homePlayers by reference, so the result follows
        // whichever array is stored there, not the flag itself.
        Actor[] list = activeSprites;
        if (!home)
            list = defendingTeam;
        switch (stat) {
            case 0:
                for (int k = 0; k < unitCount; k++) {
                    // Flag 3 counts twice here and once in stat 1, so one unit can add to both
                    // stats.
                    if (list[k].flags == 1) result++;
                    if (list[k].flags == 3) result += 2;
                }
                if (list == homePlayers)
                    result += dirX;
                else
                    result += dirY;
                break;

            case 1:
                for (int k = 0; k < unitCount; k++) {
                    if (list[k].flags == 2) result++;
                    if (list[k].flags == 3) result++;
                }
                if (list == homePlayers)
                    result += dirZ;
                else
                    result += sideTwoCountB;
                break;

            case 2:
                if (list == homePlayers)
                    result = chargeCount;
                else
                    result = hitsByB;
                break;

            case 3:
                if (list == homePlayers)
                    result = maxDamage;
                else
                    result = linesmanFlag;
                break;

            case 4:
                if (list == homePlayers)
                    result = flankCount;
                else
                    result = keeperDive;
                break;

            case 5:
                if (list == homePlayers)
                    result = overtakes;
                else
                    result = ballHomeRun;
                break;

            case 6:
                if (list == homePlayers)
                    result = passCount;
                else
                    result = ballAwayRun;
                break;

            case 7:
                if (list == homePlayers)
                    result = sideOneMoves;
                else
                    result = offsideFlag;
                break;

            case 8:
                if (list == homePlayers)
                    result = cornerKicks;
                else
                    result = fanSound;
                break;

            case 9:
                if (list == homePlayers)
                    result = brakeCount;
                else
                    result = backCount;
                break;

            case 10:
                if (list == homePlayers) {
                    if (flankCount > 0 && overtakes > 0) {
                        // A zero in either counter leaves 0, which also avoids dividing by zero.
                        // Example: 3 overtakes over 4 flanks gives 75; anything above 100 is
                        // capped.
                        result = overtakes * 100 / flankCount;
                        if (result > 100) result = 100;
                    }
                } else {
                    if (keeperDive > 0 && ballHomeRun > 0) {
                        result = ballHomeRun * 100 / keeperDive;
                        if (result > 100) result = 100;
                    }
                }
                if (list == homePlayers) {
                    if (sideOneBonus > 0)
                        if (result == 0) {
                            result = sideOneBonus;
                        } else {
                            // Shift binds looser than plus, so this is (result + bonus) / 2
                            // rounded down. A ratio of 75 and a bonus of 60 give 67. A zero ratio
                            // takes the bonus alone instead of halving it.
                            result = result + sideOneBonus >> 1;
                        }
                } else if (sideTwoBonus > 0)
                    if (result == 0) {
                        result = sideTwoBonus;
                    } else {
                        result = result + sideTwoBonus >> 1;
                    }
                break;

            case 11:
                if (list == homePlayers)
                    result = crashCount;
                else
                    result = refereeCall;
                break;

            case 12:
                // Returns -1 when neither is set. currentUnit takes precedence over grabbedBody; 0
                // means its team is homePlayers, 1 means any other team.
                result = -1;
                if (currentUnit != null) {
                    if (currentUnit.team == homePlayers) {
                        result = 0;
                        break;
                    }
                    result = 1;
                    break;
                }
                if (grabbedBody != null) {
                    if (grabbedBody.team == homePlayers) {
                        result = 0;
                        break;
                    }
                    result = 1;
                }
                break;
        }
        return result;
    }

    public final int setStat(int stat, boolean home, int value) {
        // Same array selection as getStat. Each case writes the counter getStat reads, except stat
        // 10: it stores the bonus that getStat averages in, not the reported value.
        Actor[] list = activeSprites;
        if (!home)
            list = defendingTeam;
        switch (stat) {
            case 0:
                if (list == homePlayers) {
                    dirX = value;
                    break;
                }
                dirY = value;
                break;

            case 1:
                if (list == homePlayers) {
                    dirZ = value;
                    break;
                }
                sideTwoCountB = value;
                break;

            case 2:
                if (list == homePlayers) {
                    chargeCount = value;
                    break;
                }
                hitsByB = value;
                break;

            case 3:
                if (list == homePlayers) {
                    maxDamage = value;
                    break;
                }
                linesmanFlag = value;
                break;

            case 4:
                if (list == homePlayers) {
                    flankCount = value;
                    break;
                }
                keeperDive = value;
                break;

            case 5:
                if (list == homePlayers) {
                    overtakes = value;
                    break;
                }
                ballHomeRun = value;
                break;

            case 6:
                if (list == homePlayers) {
                    passCount = value;
                    break;
                }
                ballAwayRun = value;
                break;

            case 7:
                if (list == homePlayers) {
                    sideOneMoves = value;
                    break;
                }
                offsideFlag = value;
                break;

            case 8:
                if (list == homePlayers) {
                    cornerKicks = value;
                    break;
                }
                fanSound = value;
                break;

            case 9:
                if (list == homePlayers) {
                    brakeCount = value;
                    break;
                }
                backCount = value;
                break;

            case 10:
                if (list == homePlayers) {
                    sideOneBonus = value;
                    break;
                }
                sideTwoBonus = value;
                break;

            case 11:
                if (list == homePlayers) {
                    crashCount = value;
                    break;
                }
                refereeCall = value;
                break;
        }
        // Always returns 0. Stat 12 and unknown stats change nothing.
        return 0;
    }

    /**
     * Swaps each code with its opposite (0/3, 1/5, 2/4, 6/7) and returns any other value
     * unchanged, so applying it twice gives back the input.
     */
    public static int reverseDirection(int dir) {
        if (dir == 0) {
            dir = 3;
        } else if (dir == 1) {
            dir = 5;
        } else if (dir == 2) {
            dir = 4;
        } else if (dir == 3) {
            dir = 0;
        } else if (dir == 4) {
            dir = 2;
        } else if (dir == 5) {
            dir = 1;
        } else if (dir == 6) {
            dir = 7;
        } else if (dir == 7) {
            dir = 6;
        }
        return dir;
    }

    // Maps a vector to one of the eight direction codes.
    public static int directionOf(int dx, int dy) {
        // Axis codes: 3 for +dx, 0 for -dx, 7 for +dy, 6 for -dy. Diagonals: 5 (+,+), 4 (+,-), 2
        // (-,+), 1 (-,-). An axis wins when its component is at least twice the other: (10,4)
        // gives 3, (10,6) gives 5, and (0,0) gives 3. In the (-,-) quadrant the tests are strict,
        // so (-8,-4) gives 1, not 0.
        int dx2 = dx * 2;
        int dy2 = dy * 2;
        if (dx >= 0) {
            if (dy >= 0) {
                if (dx >= dy2) return 3;
                if (dy >= dx2)
                    return 7;
                return 5;
            }
            if (dx >= -dy2) return 3;
            if (-dy >= dx2) return 6;
            return 4;
        }
        if (dy >= 0) {
            if (-dx >= dy2) return 0;
            if (dy >= -dx2) return 7;
            return 2;
        }
        if (dx < dy2) return 0;
        if (dy < dx2) return 6;
        return 1;
    }

    /**
     * Accepts dir when it is the reverse of side. A unit other than currentUnit also accepts the
     * two codes beside that reverse: side 0 accepts 3, and 4 or 5 for others. A side outside 0 to
     * 7 always fails.
     */
    public final boolean canReach(int dir, int side, Actor unit) {
        int notCurrent = 1;
        if (unit == currentUnit)
            notCurrent = 0;
        switch (side) {
            case 0:
                if (dir == 3) return true;
                if (notCurrent == 1) {
                    if (dir == 4) return true;
                    if (dir == 5) return true;
                }
                break;

            case 1:
                if (dir == 5) return true;
                if (notCurrent == 1) {
                    if (dir == 3) return true;
                    if (dir == 7) return true;
                }
                break;

            case 2:
                if (dir == 4) return true;
                if (notCurrent == 1) {
                    if (dir == 3) return true;
                    if (dir == 6) return true;
                }
                break;

            case 3:
                if (dir == 0) return true;
                if (notCurrent == 1) {
                    if (dir == 1) return true;
                    if (dir == 2) return true;
                }
                break;

            case 4:
                if (dir == 2) return true;
                if (notCurrent == 1) {
                    if (dir == 0) return true;
                    if (dir == 7) return true;
                }
                break;

            case 5:
                if (dir == 1) return true;
                if (notCurrent == 1) {
                    if (dir == 6) return true;
                    if (dir == 0) return true;
                }
                break;

            case 6:
                if (dir == 7) return true;
                if (notCurrent == 1) {
                    if (dir == 2) return true;
                    if (dir == 5) return true;
                }
                break;

            case 7:
                if (dir == 6) return true;
                if (notCurrent == 1) {
                    if (dir == 4) return true;
                    if (dir == 1) return true;
                }
                break;
        }
        return false;
    }

    /**
     * On even animTick the input passes straight through. Around the ring 0, 1, 6, 4, 3, 5, 7, 2,
     * an odd tick returns the neighbour of input that lies toward dir. Example: dir 0 with input 4
     * gives 6. An input equal or next to dir, or any code not listed, leaves dir unchanged.
     */
    public final int adjustDirection(int dir, int input) {
        if ((animTick & 1) == 0) return input;
        switch (dir) {
            case 0:
                if (input == 6) {
                    dir = 1;
                    break;
                }
                if (input == 4) {
                    dir = 6;
                    break;
                }
                if (input == 3) {
                    dir = 4;
                    break;
                }
                if (input == 5) {
                    dir = 7;
                    break;
                }
                if (input == 7) dir = 2;
                break;

            case 1:
                if (input == 4) {
                    dir = 6;
                    break;
                }
                if (input == 3) {
                    dir = 4;
                    break;
                }
                if (input == 5) {
                    dir = 3;
                    break;
                }
                if (input == 7) {
                    dir = 2;
                    break;
                }
                if (input == 2) dir = 0;
                break;

            case 2:
                if (input == 1) {
                    dir = 0;
                    break;
                }
                if (input == 6) {
                    dir = 1;
                    break;
                }
                if (input == 4) {
                    dir = 6;
                    break;
                }
                if (input == 3) {
                    dir = 5;
                    break;
                }
                if (input == 5) dir = 7;
                break;

            case 3:
                if (input == 6) {
                    dir = 4;
                    break;
                }
                if (input == 1) {
                    dir = 6;
                    break;
                }
                if (input == 0) {
                    dir = 1;
                    break;
                }
                if (input == 2) {
                    dir = 7;
                    break;
                }
                if (input == 7) dir = 5;
                break;

            case 4:
                if (input == 5) {
                    dir = 3;
                    break;
                }
                if (input == 7) {
                    dir = 5;
                    break;
                }
                if (input == 2) {
                    dir = 7;
                    break;
                }
                if (input == 0) {
                    dir = 1;
                    break;
                }
                if (input == 1) dir = 6;
                break;

            case 5:
                if (input == 2) {
                    dir = 7;
                    break;
                }
                if (input == 0) {
                    dir = 2;
                    break;
                }
                if (input == 1) {
                    dir = 0;
                    break;
                }
                if (input == 6) {
                    dir = 4;
                    break;
                }
                if (input == 4) dir = 3;
                break;

            case 6:
                if (input == 3) {
                    dir = 4;
                    break;
                }
                if (input == 5) {
                    dir = 3;
                    break;
                }
                if (input == 7) {
                    dir = 5;
                    break;
                }
                if (input == 2) {
                    dir = 0;
                    break;
                }
                if (input == 0) dir = 1;
                break;

            case 7:
                if (input == 0) {
                    dir = 2;
                    break;
                }
                if (input == 1) {
                    dir = 0;
                    break;
                }
                if (input == 6) {
                    dir = 1;
                    break;
                }
                if (input == 4) {
                    dir = 3;
                    break;
                }
                if (input == 3) dir = 5;
                break;
        }
        return dir;
    }

    public final int distance(int dx, int dy) {
        int sq, result;
        // Components within ±32767 keep the sum of squares inside int.
        result = GameCanvas.sqrt(sq = dx * dx + dy * dy);
        return result;
    }

    /**
     * distances, allPlayers and waypoints need at least unitCount - 1 slots.
     */
    private void assignTargets(int radius, Actor[] list, Actor unit) {
        int i2 = 0;
        int half = radius >> 2;
        // Index 0 is never a candidate; only active units other than unit are.
        for (int i4 = 1; i4 < unitCount; i4++) {
            if (list[i4] != unit && list[i4].active) {
                // Shift binds looser than minus, so the difference is shifted. Dropping 10 bits
                // removes the 8 fraction bits and 2 more, which keeps distance() far from
                // overflow.
                int dxs = list[i4].nextX - unit.posX >> 10;
                distances[i2] = distance(dxs, list[i4].nextY - unit.posY >> 10);
                if (dxs > 0) {
                    // A close candidate with dxs > 0 for the away list, or dxs <= 0 for the home
                    // list, is raised to half - 1. That is the largest value still under half, so
                    // it still passes the test below while giving up its nearer key.
                    if (list == awayPlayers && distances[i2] < half)
                        distances[i2] = half - 1;
                } else if (list == homePlayers && distances[i2] < half)
                    distances[i2] = half - 1;
                allPlayers[i2] = list[i4];
                i2++;
            }
        }
        sortByKey(i2);
        // The first sorted entry is always taken, whatever its distance; later ones only while
        // under half. unit then faces that first entry.
        waypoints[0] = allPlayers[0];
        targetCount = 1;
        for (int i4 = 1; i4 < i2; i4++)
            if (distances[i4] < half)
                waypoints[targetCount++] = allPlayers[i4];

        unit.direction = directionOf(waypoints[0].posX - unit.posX, waypoints[0].posY - unit.posY);
        unit.computeFrame();
        waypointIndex = -1;
    }

    public final void initUnits(int seed, int style, boolean useActive, boolean resetPos) {
        Actor[] list;
        if (useActive)
            list = activeSprites;
        else
            list = defendingTeam;
        // Each seed owns a 77-byte record, and the three loops below read 7 bytes per unit (one
        // triple, then two pairs). A record therefore holds exactly 11 units; a larger unitCount
        // reads into the next seed's record.
        pointsReader.position = 77 * seed;
        int i = 0;
        int base = 1;
        int offA = 0;
        int offB = 0;
        int offC = 0;
        // An unknown style leaves all three offsets 0. Styles 4 and 5 set identical values.
        if (style == 2) {
            offA = 96;
            offB = 160;
            offC = 160;
        }
        if (style == 1) {
            offA = -64;
            offB = 128;
            offC = 0;
        }
        if (style == 0) {
            offA = 21;
            offB = 80;
            offC = 80;
        }
        if (style == 3) {
            offA = 32;
            offB = 0;
            offC = 16;
        }
        if (style == 4) {
            offA = 32;
            offB = 0;
            offC = 32;
        }
        if (style == 5) {
            offA = 32;
            offB = 0;
            offC = 32;
        }
        if (style == 6) {
            offA = 64;
            offB = 128;
            offC = 255;
        }
        // The list is matched to awayPlayers by reference, not by useActive. The away side is
        // mirrored: with mapWidth 200, a 25 gives x = 150 instead of 50.
        if (list == awayPlayers) {
            i = mapWidth;
            base = -1;
            lookY2 = style;
            lookX2 = seed;
            sideTwoStyleA = offA;
            extraTime = offB;
            halfCount = offC;
        } else {
            lookY = style;
            lastKicker = seed;
            formationY = offA;
            shadeB = offB;
            ballHolder = offC;
        }
        for (int idx = 0; idx < unitCount; idx++) {
            byte px = pointsReader.readByte();
            byte py = pointsReader.readByte();
            byte pr = pointsReader.readByte();
            // The first byte of each triple is a percentage of mapHeight stored in homeY. The
            // second is a percentage of mapWidth stored in homeX. The third becomes aiMode. Bytes
            // are signed, so values outside 0 to 100 land off the map.
            list[idx].homeY = px * mapHeight / 100 << 8;
            list[idx].homeX = i + base * (py * mapWidth) / 100 << 8;
            // Unit 0 moves a further mapWidth / 300 along base: +x for home, -x for away.
            if (idx == 0) list[idx].homeX += base * mapWidth / 300 << 8;
            list[idx].aiMode = pr;
            // Without resetPos only the home points change and units keep their current position.
            if (resetPos) {
                list[idx].posX = list[idx].homeX;
                list[idx].posY = list[idx].homeY;
            }
        }
        // Must run after the first loop because it subtracts homeX and homeY. leftXScale ends as
        // an offset from homeY and leftYScale as an offset from homeX, using the same byte order
        // and mirroring as the home points. The right loop below does the same.
        for (int idx = 0; idx < unitCount; idx++) {
            list[idx].leftXScale = pointsReader.readByte() * mapHeight / 100 << 8;
            list[idx].leftYScale = i + base * (pointsReader.readByte() * mapWidth) / 100 << 8;
            list[idx].leftYScale -= list[idx].homeX;
            list[idx].leftXScale -= list[idx].homeY;
        }
        for (int idx = 0; idx < unitCount; idx++) {
            list[idx].rightXScale = pointsReader.readByte() * mapHeight / 100 << 8;
            list[idx].rightYScale = i + base * (pointsReader.readByte() * mapWidth) / 100 << 8;
            list[idx].rightYScale -= list[idx].homeX;
            list[idx].rightXScale -= list[idx].homeY;
        }
    }
}
