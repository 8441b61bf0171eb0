import javax.microedition.lcdui.Image;

/**
 * Drives the tournament sub-screens. subState takes the values 300 to 304. Each change is written
 * to the flag slot charIdx and saved, so a reload can resume the same screen; -1 in that slot
 * marks the event finished.
 */
public final class SubScreen {

    public GameCanvas     display;
    private int      cursor;
    public int       mode;
    public int       index;
    private int      scrollOffset;
    private int      timer;
    private boolean  cupMode;
    private int      subState;
    private boolean  completed;
    private boolean  cancelPressed;
    private String[] lines;
    public ResourceReader assets;
    public byte[]    headerData;
    public String[]  itemNames;
    public String[]  labels;
    private short[][] cards;
    private byte[][] grid;
    private int      count;
    private int      columnCount;
    private int      lastX;
    private int      lastY;
    private int      pageStart;
    private int      rowHeight;
    private int      textTop;
    private int      originX;
    private int      originY;
    private int      areaWidth;
    private int      areaHeight;
    private boolean  hasHit;
    private Image    cupBackImage;
    private int      rowOffset;
    private int      anchorX2;
    private int      anchorY;
    private Image    backgroundImage;
    private Image    overlayImage;
    private int      scrollTop;
    private int      panelWidth;
    private int      boundsHeight;


    private void handleKey(int key, int entryId, int charIdx) {

        if (subState == 302) {
            // There is no return after accept, so checkRedraw below is still tested in the same
            // call.
            if (consumeAccept()) {
                hasHit = false;
                // Accept leaves 302 for the sub-state matching lastX: 301 above 3, otherwise 300.
                subState = lastX > 3 ? 301 : 300;
                display.setFlag(charIdx, subState);
                display.saveRecords();
                layout(subState, false);
            }
            if (checkRedraw()) {
                cursor     = 0;
                hasHit     = false;
                applyTransition();
                // The caller's key and flag slot are kept in scrollOffset and subState while state
                // 191 runs. The scores are copied first so that state starts from the current
                // values.
                scrollOffset = key;
                subState = charIdx;
                display.streak     = display.bestScore;
                display.missed     = display.lastScore;
                enterState(191);
            }
            int maxCursor = 0;
            int step      = 1;
            // In layout 4 the cursor moves in steps of 4 over count * 2 positions. With count 8 it
            // visits 0, 4, 8 and 12, and left from 0 wraps to 12.
            switch (lastX) {
                case 1:
                case 2:
                case 3:
                    maxCursor = count;
                    break;
                case 4:
                    maxCursor = count << 1;
                    step      = 4;
                    break;
                case 5:
                    if (count != 2 && count != 4) {
                        maxCursor = 8;
                        step      = 4;
                    }
                    break;
                default:
                    break;
            }
            if (display.keyLeft || display.key4) {
                display.key4 = false;
                display.keyLeft = false;
                cursor -= step;
                cursor = cursor < 0 ? maxCursor - step : cursor;
                hasHit = false;
                return;
            }
            if (display.keyRight || display.key6) {
                display.key6 = false;
                display.keyRight = false;
                cursor += step;
                cursor = cursor >= maxCursor ? 0 : cursor;
                hasHit = false;
                return;
            }
        } else if (subState == 303) {
            if (checkRedraw()) {
                // lastX takes the stored flag before the branch below decides between 300 and 301.
                lastX = display.getFlag(entryId);
                hasHit   = false;
                display.setSoftKeys(93, 27, -1);
                // Goes to 301 when the flag is above 4 for key 141 (but not 100), or above 3 for
                // key 142. Otherwise it goes to 300. For example, flag 5 with 141 and flag 4 with
                // 142 both give 301, while flag 4 with 141 gives 300.
                if (display.getFlag(entryId) <= 4 || key != 141 || display.getFlag(entryId) == 100) {
                    if (display.getFlag(entryId) <= 3 || key != 142) {
                        subState = 300;
                        display.setFlag(charIdx, subState);
                        display.saveRecords();
                        layout(subState, true);
                        return;
                    }
                }
                subState = 301;
                display.setFlag(charIdx, subState);
                display.saveRecords();
                layout(subState, true);
                return;
            }
            int maxCursor = 0;
            int step      = 1;
            switch (lastX) {
                case 1:
                case 2:
                case 3:
                    maxCursor = count;
                    break;
                case 4:
                    maxCursor = count << 1;
                    step      = 4;
                    break;
                case 5:
                    if (count != 2 && count != 4) {
                        maxCursor = 8;
                        step      = 4;
                    }
                    break;
                default:
                    break;
            }
            if (display.keyLeft || display.key4) {
                display.key4 = false;
                display.keyLeft = false;
                cursor -= step;
                cursor = cursor < 0 ? maxCursor - step : cursor;
                hasHit = false;
                return;
            }
            if (display.keyRight || display.key6) {
                display.key6 = false;
                display.keyRight = false;
                cursor += step;
                cursor = cursor >= maxCursor ? 0 : cursor;
                hasHit = false;
                return;
            }
        } else if (subState == 300) {
            if (consumeAccept()) {
                display.setState(140);
            }
            if (checkRedraw()) {
                // A flag of 100 ends the event. It is reset to 0 before leaving to state 140.
                if (display.getFlag(entryId) == 100) {
                    display.setFlag(entryId, 0);
                    display.setState(140);
                    return;
                }
                if (display.getFlag(entryId) == 4) {
                    subState = 301;
                    display.setFlag(charIdx, subState);
                    display.saveRecords();
                    layout(subState, true);
                    return;
                }
                subState = 302;
                // scrollOffset records which sub-state 302 was entered from.
                scrollOffset    = 300;
                display.setFlag(charIdx, subState);
                display.saveRecords();
                display.setSoftKeys(93, 27, -1);
                layout(subState, true);
                return;
            }
            if (display.keyLeft || display.key4) {
                display.key4 = false;
                display.keyLeft = false;
                cursor--;
                cursor = cursor < 0 ? count - 1 : cursor;
                hasHit = false;
                return;
            }
            if (display.keyRight || display.key6) {
                display.key6 = false;
                display.keyRight = false;
                cursor++;
                cursor = cursor >= count ? 0 : cursor;
                hasHit = false;
                return;
            }
            if (display.keyUp || display.key2) {
                display.key2 = false;
                display.keyUp = false;
                rowOffset -= rowHeight;
                rowOffset = rowOffset < 0 ? 0 : rowOffset;
                hasHit    = false;
                return;
            }
            if (display.keyDown || display.key8) {
                display.key8 = false;
                display.keyDown = false;
                rowOffset += rowHeight;
                // rowOffset stops at the last full page of grid[0].
                rowOffset = rowOffset > grid[0].length - rowHeight ? grid[0].length - rowHeight : rowOffset;
                hasHit    = false;
                return;
            }
        } else if (subState == 301) {
            if (consumeAccept()) {
                display.setState(140);
            }
            // the key flags are left set here so the panel keeps scrolling while a key is held
            if (display.keyLeft || display.key4) {
                anchorX2 += 4;
                anchorX2 = anchorX2 > 0 ? 0 : anchorX2;
            } else if (display.keyRight || display.key6) {
                anchorX2 -= 4;
                anchorX2 = anchorX2 <= display.clipRight - panelWidth ? display.clipRight - panelWidth : anchorX2;
            } else if (display.keyUp || display.key2) {
                if (boundsHeight > display.clipBottom) {
                    anchorY += 4;
                    // Vertical travel is limited to half the overflow either way. With
                    // boundsHeight 400 and clipBottom 300, anchorY stays within -50 to 50.
                    anchorY = anchorY >= (boundsHeight - display.clipBottom) >> 1
                            ? (boundsHeight - display.clipBottom) >> 1 : anchorY;
                } else {
                    // A panel that fits the clip returns here, so select is not checked on the
                    // same frame.
                    return;
                }
            } else if (display.keyDown || display.key8) {
                if (boundsHeight > display.clipBottom) {
                    anchorY -= 4;
                    anchorY = anchorY <= (display.clipBottom - boundsHeight) >> 1
                            ? (display.clipBottom - boundsHeight) >> 1 : anchorY;
                } else {
                    return;
                }
            }
            if (checkRedraw()) {
                if (display.getFlag(entryId) == 100) {
                    display.setFlag(entryId, 0);
                    display.setState(140);
                    return;
                }
                // Any flag other than 8 plays another match. At 8, the entrant in grid[0][0]
                // decides whether the reward screen is shown.
                if (display.getFlag(entryId) != 8) {
                    cursor = 0;
                    subState = 302;
                    scrollOffset    = 301;
                    display.setFlag(charIdx, subState);
                    display.saveRecords();
                    display.setSoftKeys(93, 27, -1);
                    layout(subState, true);
                    return;
                }
                if (grid[0][0] == display.boardX) {
                    subState = 304;
                    cupBackImage = display.loadImage("CUPB");
                    display.setSoftKeys(93, -1, -1);
                    setCaption(2, "");
                    // cursor picks the text shown: 0 for key 141 and 1 for key 142, giving strings
                    // 73 and 74.
                    if (key == 141) {
                        cursor = 0;
                    }
                    if (key == 142) {
                        cursor = 1;
                    }
                    lines        = display.wrapText(display.getString(73 + cursor), display.width, 16, 0);
                } else {
                    display.setFlag(entryId, 0);
                    display.setState(140);
                }
                layout(subState, true);
                display.setFlag(charIdx, subState);
                display.saveRecords();
                return;
            }
        } else if (subState == 304) {
            if (checkRedraw()) {
                display.setFlag(entryId, 0);
                if (key == 141) {
                    // Each event kind sets its own bit in flag 32: 1 for 141, 2 for 142, 4 for 143
                    // in handleSelect.
                    display.setFlag(32, display.getFlag(32) | 1);
                }
                if (key == 142) {
                    display.setFlag(32, display.getFlag(32) | 2);
                }
                if (key == 145) {
                    display.setFlag(38, 1);
                }
                // Flag 741 builds up across events, gaining 750 here and 1500 in handleSelect.
                display.sessionScore = display.getFlag(741) + 750;
                display.setFlag(741, display.sessionScore);
                // -1 clears the saved sub-state so the event is not resumed.
                display.setFlag(charIdx, -1);
                display.saveRecords();
                display.setState(140);
                return;
            }
        } else {
            // completed starts the chosen event with true and cancelPressed with false. Each flag
            // is cleared first so it acts only once.
            if (completed) {
                completed = false;
                if (key == 141) {
                    startRound(entryId, charIdx, true);
                }
                if (key == 142) {
                    startDouble(entryId, charIdx, true);
                }
                display.setState(key);
                return;
            }
            if (cancelPressed) {
                cancelPressed = false;
                if (key == 141) {
                    startRound(entryId, charIdx, false);
                }
                if (key == 142) {
                    startDouble(entryId, charIdx, false);
                }
                display.setState(key);
                return;
            }
        }
    }

    private void handleSelect(int key, int entryId, int prevEntryId, int charIdx) {

        if (subState == 302) {
            if (consumeAccept()) {
                hasHit = false;
                subState = 300;
                display.setFlag(charIdx, subState);
                display.saveRecords();
                layout(subState, true);
                return;
            }
            if (display.keyUp || display.key2) {
                display.key2 = false;
                display.keyUp = false;
                cursor -= rowHeight;
                cursor = cursor < 0 ? 0 : cursor;
                hasHit = false;
                return;
            }
            if (display.keyDown || display.key8) {
                display.key8 = false;
                display.keyDown = false;
                cursor += rowHeight;
                // The cursor is clamped to the last full page of the columnCount / 2 pairs.
                cursor = cursor > (columnCount >> 1) - rowHeight ? (columnCount >> 1) - rowHeight : cursor;
                hasHit = false;
                return;
            }
            // Pairs are laid out columnCount apart per round, so rows for round lastX start at
            // columnCount * lastX. With columnCount 8 there are 4 pairs, and round 2 uses rows 16
            // to 23. Whichever side holds boardX gives the other side as the opponent.
            if (checkRedraw()) {
                // find the opponent paired with the player in the current round
                for (int i = 0; i < columnCount >> 1; i++) {
                    if (0 < rowHeight) {
                        int temp  = pairIndex(lastY, i, columnCount) + columnCount * lastX;
                        int temp2 = mirrorIndex(lastY, i, columnCount) + columnCount * lastX;
                        if (display.boardX == cards[temp][0]) {
                            display.boardIndex = cards[temp2][0];
                        } else if (display.boardX == cards[temp2][0]) {
                            display.boardIndex = cards[temp][0];
                        }
                    }
                }
                display.playerPrefix = labels[display.boardX];
                display.opponentPrefix = labels[display.boardIndex];
                display.leftName     = itemNames[display.boardX];
                display.rightName     = itemNames[display.boardIndex];
                display.boardStartX = headerData[display.boardX];
                display.boardSpacing = headerData[display.boardIndex];
                scrollOffset = key;
                subState  = charIdx;
                display.streak     = display.bestScore;
                display.missed     = display.lastScore;
                enterState(191);
                return;
            }
        } else if (subState == 303) {
            if (display.keyUp || display.key2) {
                display.key2 = false;
                display.keyUp = false;
                cursor -= rowHeight;
                cursor = cursor < 0 ? 0 : cursor;
                hasHit = false;
                return;
            }
            if (display.keyDown || display.key8) {
                display.key8 = false;
                display.keyDown = false;
                cursor += rowHeight;
                cursor = cursor > (columnCount >> 1) - rowHeight ? (columnCount >> 1) - rowHeight : cursor;
                hasHit = false;
                return;
            }
            if (checkRedraw()) {
                hasHit   = false;
                lastY = display.getFlag(prevEntryId);
                subState = 300;
                display.setFlag(charIdx, subState);
                display.saveRecords();
                display.setSoftKeys(93, 27, -1);
                layout(subState, true);
                return;
            }
        } else if (subState == 300) {
            if (consumeAccept()) {
                display.setState(140);
                return;
            }
            if (checkRedraw()) {
                // The round is over once the match counter in prevEntryId reaches columnCount - 1.
                // Otherwise the next match is played from sub-state 302.
                if (display.getFlag(prevEntryId) == columnCount - 1) {
                    // In cup mode a count of 1 means the last round. It is marked 8 and goes
                    // straight to the reward screen with cursor 2, which selects text 75.
                    if (cupMode) {
                        if (display.getFlag(entryId) == 1) {
                            display.setFlag(entryId, 8);
                            display.saveRecords();
                            subState = 304;
                            display.setSoftKeys(93, -1, -1);
                            setCaption(2, "");
                            cupBackImage = display.loadImage("CUPB");
                            cursor       = 2;
                            lines        = display.wrapText(display.getString(73 + cursor), display.width, 16, 0);
                            return;
                        }
                        // Only columns from 1 on are cleared. Column 0 keeps each entrant's id for
                        // the next round.
                        for (int i2 = 0; i2 < cards.length; i2++) {
                            for (int i3 = 1; i3 < cards[0].length; i3++) {
                                cards[i2][i3] = 0;
                            }
                        }
                        // Shows the count as it is before the decrement below.
                        layoutText(display.getString(214) + " " + display.getFlag(entryId), false);
                        display.setFlag(prevEntryId, 0);
                        display.setFlag(entryId, display.getFlag(entryId) - 1);
                        // lastX is derived from the remaining count after the decrement. A count
                        // of 3 becomes 2, so lastX is 1 and the swap below touches grid[1] and
                        // grid[0].
                        lastX = 3 - display.getFlag(entryId);
                        // swap the last slot of this round with the first slot of the previous one
                        int temp11 = grid[lastX][grid[0].length - 1];
                        int temp22 = grid[lastX - 1][0];
                        byte temp  = grid[lastX][grid[0].length - 1];
                        grid[lastX][grid[0].length - 1] = grid[lastX - 1][0];
                        grid[lastX - 1][0]              = temp;
                        // temp11 and temp22 start as ids taken from grid and are turned into the
                        // cards rows holding those ids. Swapping column 0 of those rows keeps
                        // cards in step with the grid swap.
                        for (int i4 = 0; i4 < cards.length; i4++) {
                            if (temp11 == cards[i4][0]) {
                                temp11 = i4;
                                break;
                            }
                        }
                        for (int i5 = 0; i5 < cards.length; i5++) {
                            if (temp22 == cards[i5][0]) {
                                temp22 = i5;
                                break;
                            }
                        }
                        temp = (byte) cards[temp11][0];
                        cards[temp11][0] = cards[temp22][0];
                        cards[temp22][0] = (short) temp;
                    } else {
                        for (int i6 = 0; i6 < cards.length; i6++) {
                            for (int i7 = 1; i7 < cards[0].length; i7++) {
                                cards[i6][i7] = 0;
                            }
                        }
                        // This branch swaps using the count minus one without storing the
                        // decrement. lastX is then recomputed from the stored count, so a count of
                        // 2 swaps in grid[2] and leaves lastX at 1.
                        lastX = 3 - (display.getFlag(entryId) - 1);
                        int temp11 = grid[lastX][grid[0].length - 1];
                        int temp22 = grid[lastX - 1][0];
                        byte temp  = grid[lastX][grid[0].length - 1];
                        grid[lastX][grid[0].length - 1] = grid[lastX - 1][0];
                        grid[lastX - 1][0]              = temp;
                        for (int i8 = 0; i8 < cards.length; i8++) {
                            if (temp11 == cards[i8][0]) {
                                temp11 = i8;
                                break;
                            }
                        }
                        for (int i9 = 0; i9 < cards.length; i9++) {
                            if (temp22 == cards[i9][0]) {
                                temp22 = i9;
                                break;
                            }
                        }
                        temp = (byte) cards[temp11][0];
                        cards[temp11][0] = cards[temp22][0];
                        cards[temp22][0] = (short) temp;
                        lastX = 3 - display.getFlag(entryId);
                        display.setFlag(prevEntryId, 0);
                    }
                    showResult(entryId);
                    subState = 300;
                    // prevEntryId was reset to 0 above, so lastY restarts at the first match.
                    lastY = display.getFlag(prevEntryId);
                    hasHit        = false;
                    display.setFlag(charIdx, subState);
                    display.setSoftKeys(93, 27, -1);
                    layout(subState, true);
                    display.saveRecords();
                    return;
                }
                hasHit   = false;
                cursor = 0;
                subState = 302;
                display.setFlag(charIdx, subState);
                scrollOffset    = 300;
                layout(subState, true);
                display.setSoftKeys(93, 27, -1);
                return;
            }
            if (display.keyUp || display.key2) {
                display.key2 = false;
                display.keyUp = false;
                cursor -= rowHeight;
                cursor = cursor < 0 ? 0 : cursor;
                hasHit = false;
                return;
            }
            if (display.keyDown || display.key8) {
                display.key8 = false;
                display.keyDown = false;
                cursor += rowHeight;
                cursor = cursor > grid[0].length - rowHeight ? grid[0].length - rowHeight : cursor;
                hasHit = false;
                return;
            }
        } else if (subState == 304) {
            if (checkRedraw()) {
                display.setFlag(entryId, 0);
                if (key == 143) {
                    display.setFlag(32, display.getFlag(32) | 4);
                }
                if (key == 145) {
                    display.setFlag(38, 1);
                }
                display.sessionScore = display.getFlag(741) + 1500;
                display.setFlag(741, display.sessionScore);
                display.setFlag(charIdx, -1);
                display.saveRecords();
                display.setState(140);
                return;
            }
        } else if (completed) {
            completed = false;
            startTriple(entryId, prevEntryId, charIdx, true);
            display.setState(key);
        } else if (cancelPressed) {
            cancelPressed = false;
            startTriple(entryId, prevEntryId, charIdx, false);
            display.setState(key);
        }
    }

}
