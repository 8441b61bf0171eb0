public final class SubScreen {

    // =========================================================================
    // Fields declared by this file
    // =========================================================================
    public GameCanvas display;
    private int cursor;
    public int currentIndex;
    private int highWater;
    private int selectionRow;
    private boolean pendingUpdate;
    private boolean updateWinRate;
    private boolean pendingRedraw;
    private String[] string_pool;
    public int teamCount;
    public byte[] byte_pool6;
    public byte[] byte_pool3;
    public String[] teamNames;
    public String[] teamShortNames;
    private short[][] short_pool;
    private byte[][] byte_pool;
    private byte[] byte_pool2;
    private byte[] byte_pool5;
    private int groupCount;
    private int columnCount2;
    private int entrantCount;
    private int lastX;
    private int lastY;

    private int findStatRow(int team) {
        // Row of short_pool whose column 0 holds the given team id; 0 if none matches.
        for (int row = 0; row < short_pool.length; row++) {
            if (short_pool[row][0] == team) return row;
        }
        return 0;
    }

    private void recordMatch(int teamA, int teamB, int scoreA, int scoreB) {
        // Remember each team's score of this match
        byte_pool2[teamA] = (byte) scoreA;
        byte_pool2[teamB] = (byte) scoreB;

        // Look up the stat rows for these teams and update wins/losses/draws/points/score
        int rowA = findStatRow(teamA);
        int rowB = findStatRow(teamB);

        if (scoreA > scoreB) {
            // scoreA > scoreB: row A wins (+1 win, +3 points), row B loses (+1 loss)
            short_pool[rowA][1]++;      // wins
            short_pool[rowA][4] += scoreA;   // goals for
            short_pool[rowA][5] += scoreB;   // goals against
            short_pool[rowA][6] += 3;   // total points (3 per win)
            short_pool[rowB][3]++;      // losses
            short_pool[rowB][4] += scoreB;
            short_pool[rowB][5] += scoreA;
        } else if (scoreA < scoreB) {
            // scoreA < scoreB: row B wins
            short_pool[rowB][1]++;
            short_pool[rowB][4] += scoreB;
            short_pool[rowB][5] += scoreA;
            short_pool[rowB][6] += 3;
            short_pool[rowA][3]++;
            short_pool[rowA][4] += scoreA;
            short_pool[rowA][5] += scoreB;
        } else {
            // Draw: both +1 draw, +1 point each
            short_pool[rowA][2]++;      // draws
            short_pool[rowB][2]++;
            short_pool[rowA][4] += scoreA;
            short_pool[rowB][4] += scoreB;
            short_pool[rowA][5] += scoreB;
            short_pool[rowB][5] += scoreA;
            short_pool[rowA][6]++;
            short_pool[rowB][6]++;
        }
    }

    private void sortGroups() {
        // Each group row is ordered on its own, by points, then goal difference, then goals for,
        // all descending. A tie on all three keeps the current order. Stat rows are found by id
        // because short_pool rows are never reordered.
        for (int outer = 0; outer < byte_pool.length; outer++) {
            // Every row is as wide as row 0, because byte_pool is always allocated rectangular.
            for (int i = 0; i < byte_pool[0].length - 1; i++) {
                for (int j = i + 1; j < byte_pool[0].length; j++) {
                    byte teamI = byte_pool[outer][i];
                    byte teamJ = byte_pool[outer][j];
                    int rowI = findStatRow(teamI);
                    int rowJ = findStatRow(teamJ);

                    // Sort by total points (column 6) descending
                    if (short_pool[rowI][6] < short_pool[rowJ][6]) {
                        byte temp = byte_pool[outer][i];
                        byte_pool[outer][i] = byte_pool[outer][j];
                        byte_pool[outer][j] = temp;
                        j = i + 1;
                        continue;
                    }
                    if (short_pool[rowI][6] == short_pool[rowJ][6]) {
                        // Tiebreak 1: goal difference (column 4 - column 5)
                        int diffI = short_pool[rowI][4] - short_pool[rowI][5];
                        int diffJ = short_pool[rowJ][4] - short_pool[rowJ][5];
                        if (diffI < diffJ) {
                            byte temp = byte_pool[outer][i];
                            byte_pool[outer][i] = byte_pool[outer][j];
                            byte_pool[outer][j] = temp;
                            j = i + 1;
                        } else if (diffI == diffJ) {
                            // Tiebreak 2: goals for (column 4)
                            if (short_pool[rowI][4] < short_pool[rowJ][4]) {
                                byte temp = byte_pool[outer][i];
                                byte_pool[outer][i] = byte_pool[outer][j];
                                byte_pool[outer][j] = temp;
                                j = i + 1;
                            }
                        }
                    }
                }
            }
        }
    }

    private void runStep(int sid) {
        int stage = display.getFlag(sid);

        // Stages 1-3 play the group matches, later stages the knockout rounds
        switch (stage) {
            case 1:
                for (int i = 0; i < groupCount; i++) {
                    // short_pool rows stay in draw order, with group g at rows g*columnCount2 to
                    // g*columnCount2+3, while byte_pool rows get re-sorted. Stages 1 to 3 pair 0v1
                    // and 2v3, then 1v2 and 3v0, then 0v2 and 1v3, so each team meets the other
                    // three once.
                    resolveCombat(short_pool[i * columnCount2][0], short_pool[i * columnCount2 + 1][0], true);
                    resolveCombat(short_pool[i * columnCount2 + 2][0], short_pool[i * columnCount2 + 3][0], true);
                }
                sortGroups();
                display.setFlag(sid, 2);
                break;
            case 2:
                for (int i = 0; i < groupCount; i++) {
                    resolveCombat(short_pool[i * columnCount2 + 1][0], short_pool[i * columnCount2 + 2][0], true);
                    resolveCombat(short_pool[i * columnCount2 + 3][0], short_pool[i * columnCount2][0], true);
                }
                sortGroups();
                display.setFlag(sid, 3);
                break;
            case 3:
                // Last group matches, then seed the knockout rounds
                display.setFlag(sid, 100);
                for (int i = 0; i < groupCount; i++) {
                    resolveCombat(short_pool[i * columnCount2][0], short_pool[i * columnCount2 + 2][0], true);
                    resolveCombat(short_pool[i * columnCount2 + 1][0], short_pool[i * columnCount2 + 3][0], true);
                }
                sortGroups();
                if (groupCount == 2) {
                    int count = 0;
                    for (int i = 24; i < byte_pool5.length; i++) byte_pool5[i] = 126;
                    // Seeds cross the groups: a group winner meets the runner-up of the partner
                    // group, and each two consecutive slots form a match. The bracket layout is
                    // 0-15 last sixteen, 16-23 quarter-finalists, 24-27 semi-finalists and 28-29
                    // finalists; fewer groups start further in.
                    byte_pool5[24] = byte_pool[0][0];
                    byte_pool5[25] = byte_pool[1][1];
                    byte_pool5[26] = byte_pool[0][1];
                    byte_pool5[27] = byte_pool[1][0];
                    if (byte_pool[0][0] == display.boardX || byte_pool[0][1] == display.boardX
                            || byte_pool[1][0] == display.boardX || byte_pool[1][1] == display.boardX) {
                        // Player advanced from the groups
                        display.setFlag(sid, 4);
                    }
                } else if (groupCount == 4) {
                    int idx = 16;
                    for (int i = 16; i < byte_pool5.length; i++) byte_pool5[i] = 126;
                    for (int i = 0; i < groupCount; i += 2) {
                        byte_pool5[idx++] = byte_pool[i][0];
                        byte_pool5[idx++] = byte_pool[i + 1][1];
                        byte_pool5[idx++] = byte_pool[i][1];
                        byte_pool5[idx++] = byte_pool[i + 1][0];
                    }
                    // Did the player advance?
                    for (int i = 0; i < groupCount; i++) {
                        if (byte_pool[i][0] == display.boardX || byte_pool[i][1] == display.boardX) {
                            display.setFlag(sid, 4);
                            break;
                        }
                    }
                } else {
                    int idx = 0;
                    for (int i = 0; i < byte_pool5.length; i++) byte_pool5[i] = 126;
                    for (int i = 0; i < groupCount; i += 2) {
                        byte_pool5[idx++] = byte_pool[i][0];
                        byte_pool5[idx++] = byte_pool[i + 1][1];
                        byte_pool5[idx++] = byte_pool[i][1];
                        byte_pool5[idx++] = byte_pool[i + 1][0];
                    }
                    // Did the player advance?
                    for (int i = 0; i < groupCount; i++) {
                        if (byte_pool[i][0] == display.boardX || byte_pool[i][1] == display.boardX) {
                            display.setFlag(sid, 4);
                            break;
                        }
                    }
                }
                break;
            case 4:
                // Simulate the first knockout round
                display.setFlag(sid, 100);
                for (int i = 0; i < groupCount; i += 2) {
                    // Column 3 is reused to hold this round's winner, so the id that stood there
                    // is lost.
                    byte_pool[i][3] = (byte) resolveCombat(byte_pool[i][0], byte_pool[i + 1][1], false);
                    byte_pool[i + 1][3] = (byte) resolveCombat(byte_pool[i][1], byte_pool[i + 1][0], false);
                }
                for (int i = 0; i < groupCount; i++) {
                    // Flag 5 is set only if the player won; otherwise it stays 100. With two
                    // groups this round was the semi-finals, and the flag then moves to 7 whatever
                    // the outcome.
                    if (byte_pool[i][3] == display.boardX) display.setFlag(sid, 5);
                }
                if (groupCount == 2) {
                    display.setFlag(sid, 7);
                    int idx = 0;
                    byte_pool5[28] = byte_pool[0][3];
                    byte_pool5[29] = byte_pool[1][3];
                } else if (groupCount == 4) {
                    int idx = 0;
                    byte_pool5[24] = byte_pool[0][3];
                    byte_pool5[25] = byte_pool[1][3];
                    byte_pool5[26] = byte_pool[2][3];
                    byte_pool5[27] = byte_pool[3][3];
                } else {
                    int idx = 0;
                    byte_pool5[16] = byte_pool[0][3];
                    byte_pool5[17] = byte_pool[1][3];
                    byte_pool5[18] = byte_pool[2][3];
                    byte_pool5[19] = byte_pool[3][3];
                    byte_pool5[20] = byte_pool[4][3];
                    byte_pool5[21] = byte_pool[5][3];
                    byte_pool5[22] = byte_pool[6][3];
                    byte_pool5[23] = byte_pool[7][3];
                }
                break;
            case 5:
                // Simulate the next knockout round
                display.setFlag(sid, 100);
                if (groupCount == 4) {
                    display.setFlag(sid, 7);
                    int idx = 0;
                    // Winners overwrite column 0, the group winners, which later stages no longer
                    // read.
                    byte_pool[0][0] = (byte) resolveCombat(byte_pool5[24], byte_pool5[25], false);
                    byte_pool[1][0] = (byte) resolveCombat(byte_pool5[26], byte_pool5[27], false);
                } else {
                    int idx = 0;
                    byte_pool[0][0] = (byte) resolveCombat(byte_pool5[16], byte_pool5[17], false);
                    byte_pool[1][0] = (byte) resolveCombat(byte_pool5[18], byte_pool5[19], false);
                    byte_pool[2][0] = (byte) resolveCombat(byte_pool5[20], byte_pool5[21], false);
                    byte_pool[3][0] = (byte) resolveCombat(byte_pool5[22], byte_pool5[23], false);
                    // Flag 6 is set only if the player won here; otherwise 100 stays.
                    for (int i = 0; i < 4; i++) {
                        if (byte_pool[i][0] == display.boardX) display.setFlag(sid, 6);
                    }
                }
                if (groupCount == 4) {
                    byte_pool5[28] = byte_pool[0][0];
                    byte_pool5[29] = byte_pool[1][0];
                } else {
                    byte_pool5[24] = byte_pool[0][0];
                    byte_pool5[25] = byte_pool[1][0];
                    byte_pool5[26] = byte_pool[2][0];
                    byte_pool5[27] = byte_pool[3][0];
                }
                break;
            case 6: {
                // Simulate the semi-finals
                display.setFlag(sid, 7);
                int idx = 0;
                byte_pool[0][0] = (byte) resolveCombat(byte_pool5[24], byte_pool5[25], false);
                byte_pool[1][0] = (byte) resolveCombat(byte_pool5[26], byte_pool5[27], false);
                byte_pool5[28] = byte_pool[0][0];
                byte_pool5[29] = byte_pool[1][0];
                break;
            }
            case 7:
                // Play the final
                int idx7 = 0;
                byte_pool[0][0] = (byte) resolveCombat(byte_pool5[28], byte_pool5[29], false);
                // Match between the two semi-final losers
                byte loserA = (byte_pool5[28] == byte_pool5[24]) ? byte_pool5[25] : byte_pool5[24];
                byte loserB = (byte_pool5[29] == byte_pool5[26]) ? byte_pool5[27] : byte_pool5[26];
                resolveCombat(loserA, loserB, false);
                display.setFlag(sid, 8);
                break;
            default:
                break;
        }
        // State is saved after every call, including unknown stages.
        display.saveRecords();
    }

    private void playRound(int round) {
        // Get round
        int r = display.getFlag(round);
        // Pair the teams for r round and resolve the match with an algorithm
        int mapPair;
        int i;
        for (i = 0, mapPair = 0; i < (columnCount2 >> 1); i++) {
            int piv1 = pairIndex(r, i, columnCount2);
            int piv2 = mirrorIndex(r, i, columnCount2);
            // Only groups 0 to 2 are handled, and group g uses short_pool rows offset by
            // g*columnCount2.
            if (lastX == 0) resolveCombat(short_pool[piv1][0], short_pool[piv2][0], true);
            if (lastX == 1) resolveCombat(short_pool[piv1 + columnCount2][0], short_pool[piv2 + columnCount2][0], true);
            if (lastX == 2) resolveCombat(short_pool[piv1 + (columnCount2 << 1)][0], short_pool[piv2 + (columnCount2 << 1)][0], true);
        }
        // Sort groups
        sortGroups();
        // On the second-to-last round, note whether the player leads the group.
        if (r == columnCount2 - 2) {
            if (display.boardX == byte_pool[lastX][0]) {
                updateWinRate = true;
            }
        }
        // The stored flag is the next round to play.
        lastY = r + 1;
        display.setFlag(round, lastY);
        display.saveRecords();
    }

    /**
     * Circle-method round-robin: the last slot stays fixed and the others rotate. Even rounds
     * start at round/2 and odd rounds at totalTeams/2 + round/2. For 8 teams, rounds 0 to 6 start
     * at 0, 4, 1, 5, 2, 6, 3, so every rotation is used exactly once.
     */
    private static int pairIndex(int round, int i, int totalTeams) {
        // Algorithm for the team pairing of a round for round-robin competitions
        int stakes1 = (round % 2 == 0) ? (round >> 1) : ((totalTeams >> 1) + (round >> 1));
        int stakes2 = stakes1 + i;
        return (stakes2 >= totalTeams - 1) ? stakes2 - (totalTeams - 1) : stakes2;
    }

    private int mirrorIndex(int round, int i, int totalTeams) {
        // Opponent of pairIndex() in the same round-robin pairing
        if (i == 0) return totalTeams - 1;
        else {
            // This parses as ((totalTeams >> 1) - i) << 1, since subtraction binds tighter than a
            // shift. For 8 teams, round 0 pairs 0-7, 1-6, 2-5, 3-4 and round 1 pairs 4-7, 5-3,
            // 6-2, 0-1.
            int pivot = (totalTeams >> 1) - i << 1;
            int stakes2 = pairIndex(round, i, totalTeams);
            int stakes20 = stakes2 + pivot - 1;
            return (stakes20 >= totalTeams - 1) ? stakes20 - (totalTeams - 1) : stakes20;
        }
    }

    private void showResult(int sid) {
        // Save the competition state
        if (sid == 34) {
            saveData(60, entrantCount);
            saveBoard(408);
        } else if (sid == 35) {
            saveData(228, entrantCount);
            saveBoard(528);
        } else if (sid == 36) {
            saveData(156, entrantCount);
            saveBoard(472);
        } else {
            saveData(276, entrantCount);
            saveBoard(592);
        }
        display.saveRecords();
    }

    private void loadNames() {
        ResourceReader in = display.loadModel("T");
        teamCount = in.readByte();
        teamNames = new String[teamCount];
        teamShortNames = new String[teamCount];
        byte_pool6 = new byte[teamCount];
        byte_pool3 = new byte[teamCount];
        // The loops always read 64 entries; the header's count only sizes the arrays.
        teamCount = 64;
        for (int i = 0; i < teamCount; i++) {
            teamShortNames[i] = in.readString();
            byte_pool6[i] = in.readByte();
            byte_pool3[i] = (byte) display.nextRandom(9);
        }
        // Load translated team names
        ResourceReader input = null;
        if (display.languageIndex == 0) input = display.loadModel("TM_EN");
        if (display.languageIndex == 1) input = display.loadModel("TM_FR");
        if (display.languageIndex == 2) input = display.loadModel("TM_DE");
        if (display.languageIndex == 3) input = display.loadModel("TM_ES");
        if (display.languageIndex == 4) input = display.loadModel("TM_PT");
        if (display.languageIndex == 5) input = display.loadModel("TM_IT");
        // Skips the count byte at the head of the translated file.
        input.readByte();
        for (int i = 0; i < teamCount; i++) {
            teamNames[i] = input.readString();
        }
        // The player's team takes slot coins, at or past the 64 loaded teams, so the arrays must
        // be longer than coins. playerName needs at least three characters, or substring throws.
        if (display.coins >= teamCount && display.playerName != null && display.playerName != ""
                && display.getFlag(7) > 0) {
            teamNames[display.coins] = display.playerName;
            teamShortNames[display.coins] = display.playerName.substring(0, 3);
            byte_pool6[display.coins] = 50;
            byte_pool3[display.coins] = (byte) display.bestScore;
        }
    }

    private void fillEntries(boolean cupMode) {
        // Clear all stat rows for a fresh start
        for (int i = 0; i < short_pool.length; i++) {
            for (int j = 0; j < short_pool[0].length; j++) {
                short_pool[i][j] = 0;
            }
        }
        // Slot 0 = boardX (always the player); slots 1+ are random opponents
        short_pool[0][0] = (short) display.boardX;
        int ran = display.nextRandom(teamCount);
        int ji = 0;
        int tim = 0;
        for (int i = 1; i < short_pool.length; i++) {
            // Ids are taken consecutively from a random start and wrap at teamCount. A duplicate
            // retries the same slot with the next id.
            if (ran >= teamCount) ran = 0;
            short_pool[i][0] = (short) ran;
            ran++;
            // When limited by strength, skip teams stronger than this group's cap
            if (cupMode) {
                // The strength cap grows with the group: group 0 admits up to 34, group 1 up to 68
                // and group 2 up to 102. A rejected team retries the slot with the next id, so
                // each group needs enough distinct teams under its cap or the draw never ends.
                // Slot 0, the player, is not checked.
                tim = ((i / columnCount2) + 1) * 34;
                if (byte_pool6[short_pool[i][0]] > tim) {
                    i--;
                    continue;
                }
            }
            ji = 0;
            while (ji < i) {
                if (short_pool[ji][0] == short_pool[i][0]) {
                    i--;
                    break;
                }
                ji++;
            }
        }
        // Copy the drawn team ids into byte_pool row by row
        for (int i = 0; i < byte_pool.length; i++) {
            int k = 0;
            for (int j = 0; j < byte_pool[0].length; j++) {
                // Filled row-major: byte_pool[g][j] takes the id from short_pool row g*width+j,
                // where width is byte_pool[0].length. The byte cast keeps ids only up to 127.
                k = i * byte_pool[0].length + j;
                byte_pool[i][j] = (byte) short_pool[k][0];
            }
        }
    }

    private void startRound(int sid, int fid, boolean newCup) {
        for (int i = 0; i < byte_pool5.length; i++) {
            byte_pool5[i] = 127;
        }
        // sid 34 uses 32 teams; otherwise the team count comes from flag 55
        if (sid == 34) {
            entrantCount = 32;
        } else {
            entrantCount = display.getFlag(55);
        }
        columnCount2 = 4;
        groupCount = entrantCount / columnCount2;
        // 32 teams give 8 groups of four.
        byte_pool = new byte[groupCount][4];

        if (!newCup) {
            // Continue from where the cup left off — load the saved state
            loadBoard(sid == 34 ? 408 : 592);
            loadData(sid == 34 ? 60 : 276, entrantCount);
            lastX = display.getFlag(sid);
        } else {
            // Reset teams and rounds
            display.setFlag(sid == 34 ? 684 : 726, 0);
            // A new cup starts at stage 1, the group matches, and lastX mirrors the stage flag.
            display.setFlag(sid, 1);
            display.setFlag(fid, 300);
            lastX = 1;
            display.saveRecords();
            // Create information/initial format of tournament with random teams
            fillEntries(false);
            showResult(sid);
        }
    }

    private void startTriple(int sid, int fid, int gid, boolean newGroup) {
        if (sid == 36) {
            entrantCount = 24;
        } else {
            // Three groups of the size given by flag 55
            entrantCount = display.getFlag(55) * 3;
        }
        groupCount = 3;
        columnCount2 = entrantCount / groupCount;
        byte_pool = new byte[groupCount][columnCount2];

        if (!newGroup) {
            loadBoard(sid == 36 ? 472 : 592);
            loadData(sid == 36 ? 156 : 276, entrantCount);
            // Flag sid counts down 3, 2, 1 as groups 0, 1, 2 are played, so a new competition
            // (flag 3) starts at group 0.
            lastX = 3 - display.getFlag(sid);
            lastY = display.getFlag(fid);
        } else {
            // Create information/initial format of competition
            fillEntries(true);
            lastX = 0;
            lastY = 0;
            display.setFlag(sid == 36 ? 712 : 726, 0);
            display.setFlag(fid, lastY);
            // Start tournament
            display.setFlag(sid, 3);
            display.setFlag(gid, 300);
            display.saveRecords();
            showResult(sid);
        }
    }

    private void startDouble(int sid, int fid, boolean newGroup) {
        for (int i = 0; i < byte_pool5.length; i++) {
            byte_pool5[i] = 127;
        }
        // sid 35 uses 16 teams; otherwise the team count comes from flag 55
        if (sid == 35) {
            entrantCount = 16;
        } else {
            entrantCount = display.getFlag(55);
        }
        columnCount2 = 2;
        groupCount = entrantCount / columnCount2;
        byte_pool = new byte[groupCount][4];
        if (!newGroup) {
            // Continue from where the cup left off — load the saved state
            loadBoard(sid == 35 ? 528 : 592);
            loadData(sid == 35 ? 228 : 276, entrantCount);
            lastX = display.getFlag(sid);
        } else {
            // Reset teams and rounds
            display.setFlag(sid == 35 ? 698 : 726, 0);
            // Stage 4 skips the group matches, and the bracket is seeded straight from the draw
            // order. With 16 teams that makes 8 pairs, seeded into slots 0-15.
            display.setFlag(sid, 4);
            display.setFlag(fid, 301);
            lastX = 4;
            display.saveRecords();
            fillEntries(false);
            // Seed the knockout bracket
            if (groupCount == 2) {
                for (int i = 24; i < byte_pool5.length; i++) byte_pool5[i] = 126;
                byte_pool5[24] = byte_pool[0][0];
                byte_pool5[25] = byte_pool[1][1];
                byte_pool5[26] = byte_pool[0][1];
                byte_pool5[27] = byte_pool[1][0];
            } else if (groupCount == 4) {
                int idx = 16;
                for (int i = 16; i < byte_pool5.length; i++) byte_pool5[i] = 126;
                for (int i = 0; i < groupCount; i += 2) {
                    byte_pool5[idx++] = byte_pool[i][0];
                    byte_pool5[idx++] = byte_pool[i + 1][1];
                    byte_pool5[idx++] = byte_pool[i][1];
                    byte_pool5[idx++] = byte_pool[i + 1][0];
                }
            } else {
                int idx = 0;
                for (int i = 0; i < byte_pool5.length; i++) byte_pool5[i] = 126;
                for (int i = 0; i < groupCount; i += 2) {
                    byte_pool5[idx++] = byte_pool[i][0];
                    byte_pool5[idx++] = byte_pool[i + 1][1];
                    byte_pool5[idx++] = byte_pool[i][1];
                    byte_pool5[idx++] = byte_pool[i + 1][0];
                }
            }
            showResult(sid);
        }
    }

}
