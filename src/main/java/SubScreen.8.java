public final class SubScreen {
    public CardCellMapper display;
    private int cursor;
    public int mode;
    private int[] columnPositions;
    public int previousMenu;
    private int scrollOffset;
    private int gap;
    private boolean animated;
    private int subState;
    private boolean completed;
    private boolean cancelPressed;
    private String[] lines;
    public Overlay overlay;
    public int defaultIndex;
    public byte[] headerData;
    public byte[] bodyData;
    public String[] itemNames;
    public String[] labels;
    private int rowHeight;
    private int columnCount;
    private int itemCount;
    private int animFrame2;
    private int count;
    private AnimatedSprite labelView;
    public int activeMenu;
    private int panelWidth;

    /** Handles the input of the current screen and moves between screens. */
    public final void processInput() {
        if (mode == 3) {
            // Waits for more than 50 ticks. pendingLanguage -1 means no language has been chosen
            // yet, so the language screen (4) comes first.
            if (this.display.tickCount > 50) {
                if (this.display.pendingLanguage == -1) {
                    this.display.setState(4);
                    return;
                }
                this.display.setState(5);
            }
        } else if (mode != 4 && mode != 164) {
            if (mode == 5) {
                // The sound question is asked only while flag 2 is still 0. Accepting stores
                // soundMode, and declining stores 3, so the prompt is not shown again.
                if (this.display.getFlag(2) == 0) {
                    if (completed) {
                        this.display.resetKeys();
                        this.display.soundOn = true;
                        completed = false;
                        this.display.setActiveSprite(0);
                        this.display.setFlag(2, this.display.soundMode);
                        this.display.saveRecords();
                        this.display.setState(6);
                    } else if (cancelPressed) {
                        this.display.resetKeys();
                        this.display.soundOn = false;
                        cancelPressed = false;
                        this.display.setFlag(2, 3);
                        this.display.saveRecords();
                        this.display.setState(6);
                    }
                }
            } else if (mode == 6) {
                if (this.display.tickCount > 50) {
                    this.display.setState(7);
                }
            } else if (mode == 7) {
                scroll();
                if (completed) {
                    completed = false;
                    this.display.setState(128);
                } else if (cancelPressed) {
                    cancelPressed = false;
                    this.display.setSoftKeys(-1, -1, -1);
                } else if (checkRedraw()) {
                    switch (columnPositions[activeMenu]) {
                        case 120:
                            if (this.display.getFlag(7) > 0) {
                                mode = 120;
                                subState = -1;
                                showTextId(204, true);
                                break;
                            }
                            this.display.setState(128);
                            break;
                        case 130:
                            subState = -1;
                            this.display.setState(columnPositions[activeMenu]);
                            break;
                        case 140:
                            if (this.display.getFlag(7) > 0) {
                                this.display.setState(columnPositions[activeMenu]);
                                break;
                            }
                            showTextId(203, true);
                            break;
                        case 163: {
                            // Each press toggles sound on or off. soundMode always ends as 1, so
                            // flag 2 stores 1 after any toggle.
                            if (!this.display.soundOn) {
                                this.display.soundOn = true;
                                this.display.soundMode = 1;
                                this.display.setActiveSprite(0);
                            } else if (this.display.soundMode == 1) {
                                this.display.releaseSprite();
                                this.display.soundMode = 1;
                                this.display.soundOn = false;
                            } else {
                                this.display.soundOn = false;
                                this.display.soundMode = 1;
                                this.display.setActiveSprite(0);
                            }
                            this.display.setFlag(2, this.display.soundMode);
                            this.display.saveRecords();
                            // The label shows string 22 followed by string 19 when sound is off,
                            // string 21 when it is on with mode 1, and string 20 otherwise.
                            String text = !this.display.soundOn
                                    ? new StringBuffer().append(this.display.getString(22)).append(" ")
                                    .append(this.display.getString(19)).toString()
                                    : this.display.soundMode == 1 ? this.display.getString(21) : this.display.getString(20);
                            setItemLabel(activeMenu, text);
                            break;
                        }
                        case 190:
                            this.display.setState(190);
                            break;
                        default:
                            this.display.setState(columnPositions[activeMenu]);
                            break;
                    }
                }
            } else if (mode == 504) {
                // Fires only on the tick equal to 3. tickCount was reset to 0 when mode 504 was
                // entered, so the request goes out once. pendingAction picks the call: 505
                // connects, 502 sends request type 8, and any other value sends the profile, tag
                // and name.
                if (this.display.tickCount == 3) {
                    if (this.display.pendingAction == 505) {
                        this.display.server.connect();
                    } else if (this.display.pendingAction == 502) {
                        this.display.server.send(Request.ofType(8));
                    } else {
                        this.display.server.send(this.display.server.createRequest(this.display.profileId,
                                this.display.sessionTag, this.display.sessionName, ""));
                    }
                }
            } else if (mode == 500) {
                scroll();
                if (completed) {
                    completed = false;
                    this.display.tickCount = 0;
                    mode = 504;
                    this.display.setSoftKeys(-1, -1, 131);
                } else if (cancelPressed) {
                    cancelPressed = false;
                    // After a 502 request, backing out with received data shows the result screen
                    // (503) instead of re-entering the list.
                    if (this.display.pendingAction == 502 && this.display.receivedData != null
                            && this.display.receivedData.length > 0) {
                        enterState(503);
                        return;
                    }
                    enterState(500);
                    // Re-entering the list resets its state, so the remembered row is put back
                    // afterwards.
                    activeMenu = this.display.savedMenuIndex;
                } else if (consumeAccept()) {
                    this.display.setState(7);
                } else if (checkRedraw()) {
                    this.display.resetKeys();
                    // Remembers the row so that re-entering mode 500 can restore it (line 151).
                    this.display.savedMenuIndex = activeMenu;
                    switch (columnPositions[activeMenu]) {
                        case 501:
                            // Sending needs both a name and a tag, and the tag must not start with
                            // a blank. Otherwise the player is sent to tag entry (507) first.
                            if (this.display.sessionName != null && this.display.sessionName != ""
                                    && this.display.sessionTag != null && this.display.sessionTag != ""
                                    && this.display.sessionTag.charAt(0) != ' ') {
                                this.display.pendingAction = 501;
                                showTextId(145, true);
                                break;
                            }
                            enterState(507);
                            break;
                        case 502:
                            this.display.pendingAction = 502;
                            showTextId(169, true);
                            break;
                        default:
                            break;
                    }
                }
            } else if (mode == 503) {
                if (consumeAccept()) {
                    enterState(500);
                    // Returns to the list with the second row highlighted.
                    activeMenu = 1;
                }
            } else if (mode == 507) {
                if (consumeAccept()) {
                    // Backing out of tag entry clears any tag built so far.
                    this.display.sessionTag = "";
                    enterState(500);
                }
                editChar(0, 5, false);
                // The tag is 5 characters. Only its first character has to be non-blank for the
                // confirm label to appear. The 5 key also confirms here.
                if (this.display.nameBuffer.charAt(0) == ' ') {
                    this.display.leftLabel = "";
                    return;
                }
                this.display.leftLabel = this.display.getString(93);
                if (this.display.softKeyLeft || this.display.keyFire || this.display.key5) {
                    this.display.resetKeys();
                    this.display.sessionTag = "";
                    for (int i = 0; i < 5; i++) {
                        this.display.sessionTag = new StringBuffer().append(this.display.sessionTag)
                                .append(this.display.nameBuffer.charAt(i)).toString();
                    }
                    enterState(506);
                }
            } else if (mode == 506) {
                if (consumeAccept()) {
                    enterState(507);
                }
                editChar("".length(), 11, true);
                // All 11 name characters must be non-blank before confirming is offered.
                for (int i = 0; i < 11; i++) {
                    if (this.display.nameBuffer.charAt(i) == ' ') {
                        this.display.leftLabel = "";
                        return;
                    }
                }
                this.display.leftLabel = this.display.getString(93);
                if (this.display.softKeyLeft || this.display.keyFire) {
                    this.display.resetKeys();
                    this.display.sessionName = "";
                    for (int i = 0; i < 11; i++) {
                        this.display.sessionName = new StringBuffer().append(this.display.sessionName)
                                .append(this.display.nameBuffer.charAt(i)).toString();
                        // The name characters go to flags 747..757 and the tag characters to flags
                        // 742..746, as character codes.
                        this.display.setFlag(747 + i, this.display.nameBuffer.charAt(i));
                    }
                    for (int i = 0; i < 5; i++) {
                        this.display.setFlag(742 + i, this.display.sessionTag.charAt(i));
                    }
                    this.display.saveRecords();
                    // Goes straight to the send prompt (action 501) without passing back through
                    // the list.
                    mode = 500;
                    this.display.pendingAction = 501;
                    showTextId(145, true);
                }
            } else if (mode == 120) {
                if (subState == 120) {
                    // The left soft key is active only while flag 7 is -1. It stores 1 in flag 7
                    // and copies it to profileState before returning to the main menu.
                    if (this.display.getFlag(7) == -1) {
                        if (this.display.softKeyLeft) {
                            this.display.resetKeys();
                            this.display.setSoftKeys(-1, 27, -1);
                            this.display.setFlag(7, 1);
                            this.display.profileState = this.display.getFlag(7);
                            this.display.saveRecords();
                            this.display.setState(7);
                        }
                    } else {
                        this.display.leftLabel = "";
                    }
                    if (consumeAccept()) {
                        this.display.saveRecords();
                        this.display.setState(7);
                    } else if (!this.display.keyUp && !this.display.key2) {
                        if (this.display.keyDown || this.display.key8) {
                            this.display.key8 = this.display.keyDown = false;
                            activeMenu++;
                            if (activeMenu >= itemCount) {
                                activeMenu = itemCount - 1;
                            }
                        }
                    } else {
                        this.display.key2 = this.display.keyUp = false;
                        activeMenu--;
                        if (activeMenu < 0) {
                            activeMenu = 0;
                        }
                    }
                    // The cursor has already moved this call, so the entry acted on is the one now
                    // highlighted.
                    switch (columnPositions[activeMenu]) {
                        case 121:
                            if (checkRedraw()) {
                                showTextId(204, true);
                                break;
                            }
                            if (completed) {
                                completed = false;
                                this.display.setState(128);
                                break;
                            }
                            if (cancelPressed) {
                                cancelPressed = false;
                                enterState(120);
                            }
                            break;
                        case 122:
                            if (checkRedraw()) {
                                showTextId(49, false);
                            }
                            break;
                        case 125: {
                            if (!this.display.keyLeft && !this.display.key4) {
                                if (!this.display.keyRight && !this.display.key6) {
                                    break;
                                }
                                this.display.key6 = this.display.keyRight = false;
                                this.display.bestScore++;
                                // bestScore cycles through 0..9 in both directions and is stored
                                // in flag 9.
                                if (this.display.bestScore > 9) {
                                    this.display.bestScore = 0;
                                }
                                this.display.setFlag(9, this.display.bestScore);
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.bestScore--;
                            if (this.display.bestScore < 0) {
                                this.display.bestScore = 9;
                            }
                            this.display.setFlag(9, this.display.bestScore);
                            break;
                        }
                        case 126: {
                            if (!this.display.keyLeft && !this.display.key4) {
                                if (!this.display.keyRight && !this.display.key6) {
                                    break;
                                }
                                this.display.key6 = this.display.keyRight = false;
                                this.display.lastScore++;
                                // lastScore cycles through 0..6 in both directions and is stored
                                // in flag 10.
                                if (this.display.lastScore > 6) {
                                    this.display.lastScore = 0;
                                }
                                this.display.setFlag(10, this.display.lastScore);
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.lastScore--;
                            if (this.display.lastScore < 0) {
                                this.display.lastScore = 6;
                            }
                            this.display.setFlag(10, this.display.lastScore);
                            break;
                        }
                        case 127:
                            this.display.leftLabel = this.display.getString(93);
                            if (checkRedraw()) {
                                if (this.display.getFlag(32) > 0) {
                                    this.display.setState(127);
                                    break;
                                }
                                showTextId(205, false);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (subState == 121) {
                    editChar(0, 10, false);
                    if (consumeAccept()) {
                        this.display.setState(7);
                    }
                    // The first three characters must be non-blank before the name can be
                    // confirmed. Line 387 relies on this when it takes substring(0, 3).
                    if (this.display.nameBuffer.charAt(0) == ' ' || this.display.nameBuffer.charAt(1) == ' '
                            || this.display.nameBuffer.charAt(2) == ' ') {
                        this.display.leftLabel = "";
                        return;
                    }
                    this.display.leftLabel = this.display.getString(93);
                    if (checkRedraw()) {
                        this.display.playerName = "";
                        for (int i = 0; i < 10; i++) {
                            this.display.setFlag(12 + i, this.display.nameBuffer.charAt(i));
                            this.display.playerName = new StringBuffer().append(this.display.playerName)
                                    .append(this.display.nameBuffer.charAt(i)).toString();
                        }
                        int i;
                        // Trailing blanks are dropped, but never below index 3, so at least four
                        // characters are kept. For example, "ANNA" padded to ten characters gives
                        // length 4, and "BOB" padded gives "BOB " with its blank.
                        for (i = 9; i > 3 && this.display.nameBuffer.charAt(i) == ' '; i--) {
                        }
                        this.display.playerName = this.display.playerName.substring(0, i + 1);
                        this.display.setFlag(11, i + 1);
                        this.display.saveRecords();
                        subState = 123;
                    }
                } else if (subState == 123) {
                    if (consumeAccept()) {
                        subState = 121;
                    } else if (checkRedraw()) {
                        this.display.setFlag(8, this.display.coins);
                        // savedSeed is reset to 0 here so the label chooser in subState 124 starts
                        // at label index 0.
                        this.display.savedSeed = 0;
                        this.display.saveRecords();
                        subState = 124;
                    } else if (!this.display.keyLeft && !this.display.key4) {
                        if (this.display.keyRight || this.display.key6) {
                            this.display.key6 = this.display.keyRight = false;
                            this.display.coins++;
                            // Keeps coins in defaultIndex..defaultIndex + 9, wrapping at both
                            // ends. With defaultIndex 0 the range is 0..9, so 9 + 1 becomes 0 and
                            // 0 - 1 becomes 9.
                            this.display.coins = this.display.coins >= defaultIndex + 10 ? defaultIndex : this.display.coins;
                        }
                    } else {
                        this.display.key4 = this.display.keyLeft = false;
                        this.display.coins--;
                        this.display.coins = this.display.coins < defaultIndex ? defaultIndex + 10 - 1 : this.display.coins;
                    }
                } else if (subState == 124) {
                    if (consumeAccept()) {
                        subState = 123;
                    } else if (checkRedraw()) {
                        // The new profile overwrites the slot picked in subState 123. Its header
                        // is fixed at 50 and its body value is random in 0..8.
                        itemNames[this.display.coins] = this.display.playerName;
                        labels[this.display.coins] = this.display.playerName.substring(0, 3);
                        headerData[this.display.coins] = 50;
                        bodyData[this.display.coins] = (byte) this.display.nextRandom(9);
                        // the three characters of the chosen label are packed above the label index
                        this.display.savedSeed = this.display.savedSeed | labels[this.display.savedSeed].charAt(0) << 8
                                | labels[this.display.savedSeed].charAt(1) << 16 | labels[this.display.savedSeed].charAt(2) << 24;
                        // Before packing, savedSeed is only the label index 0..9, so the low byte
                        // keeps that index. For example, index 2 with label "ABC" gives 2 | 65 <<
                        // 8 | 66 << 16 | 67 << 24. A packed value can never equal -1, the value
                        // line 439 writes for a stock label, because its low byte is 0..9.
                        this.display.setFlag(31, this.display.savedSeed);
                        // Flag 7 becomes -1 once a profile exists. Elsewhere flag 7 > 0 gates
                        // profile-only entries, and the left soft key in mode 120 sets it to 1.
                        this.display.setFlag(7, -1);
                        this.display.saveRecords();
                        this.display.setState(120);
                    } else if (!this.display.keyLeft && !this.display.key4) {
                        if (this.display.keyRight || this.display.key6) {
                            this.display.key6 = this.display.keyRight = false;
                            this.display.savedSeed++;
                            // Label index wraps within 0..9. The matching "1" texture is reloaded
                            // on every step.
                            this.display.savedSeed = this.display.savedSeed > 9 ? 0 : this.display.savedSeed;
                            labelView.image = this.display.loadTexture(labelView.image,
                                    new StringBuffer().append(labels[this.display.savedSeed & 0xff]).append("1").toString());
                        }
                    } else {
                        this.display.key4 = this.display.keyLeft = false;
                        this.display.savedSeed--;
                        this.display.savedSeed = this.display.savedSeed < 0 ? 9 : this.display.savedSeed;
                        labelView.image = this.display.loadTexture(labelView.image,
                                new StringBuffer().append(labels[this.display.savedSeed & 0xff]).append("1").toString());
                    }
                } else if (subState == -1) {
                    if (completed) {
                        completed = false;
                        this.display.setState(128);
                    } else if (cancelPressed) {
                        cancelPressed = false;
                        this.display.setState(120);
                    }
                }
            } else if (mode == 128) {
                if (subState == 128) {
                    if (consumeAccept()) {
                        subState = -1;
                        previousMenu = 120;
                        this.display.setState(7);
                    } else if (checkRedraw()) {
                        this.display.setFlag(7, -1);
                        // Copying a stock profile: flag 11 takes the name length, flags 12 onward
                        // the name characters, and flags 28 onward the label characters. savedSeed
                        // -1 marks that the label comes from the list, not from a packed custom
                        // value.
                        String name = itemNames[cursor];
                        this.display.setFlag(11, name.length());
                        for (int i = 0; i < name.length(); i++) {
                            this.display.setFlag(12 + i, name.charAt(i));
                        }
                        String label = labels[cursor];
                        for (int i = 0; i < label.length(); i++) {
                            this.display.setFlag(28 + i, label.charAt(i));
                        }
                        this.display.coins = cursor;
                        this.display.savedSeed = -1;
                        this.display.setFlag(8, this.display.coins);
                        this.display.setFlag(31, this.display.savedSeed);
                        this.display.saveRecords();
                        this.display.setState(120);
                    } else {
                        moveCursor();
                    }
                } else if (completed) {
                    completed = false;
                    subState = 128;
                    enterState(128);
                } else if (cancelPressed) {
                    cancelPressed = false;
                    this.display.setState(120);
                } else {
                    // Re-shows prompt 206 on each call until it is answered through completed or
                    // cancelPressed.
                    showTextId(206, true);
                }
            } else if (mode == 127) {
                if (consumeAccept()) {
                    previousMenu = 127;
                    this.display.setState(120);
                } else if (!this.display.keyLeft && !this.display.key4) {
                    if (this.display.keyRight || this.display.key6) {
                        this.display.key6 = this.display.keyRight = false;
                        cursor++;
                        // The loop searches bits 0..7 of flag 32 for the next set bit and wraps
                        // after the test. It ends only when such a bit is set. Mode 127 is entered
                        // only after flag 32 was found positive (line 327), and line 589 sets bit
                        // 3.
                        while ((this.display.getFlag(32) & 1 << cursor) == 0) {
                            cursor++;
                            cursor = cursor > 7 ? 0 : cursor;
                        }
                        // Text ids 73..80 match cursor 0..7. The text is re-wrapped to the panel
                        // width minus 16 every time the cursor changes.
                        lines = this.display.wrapText(this.display.getString(73 + cursor), panelWidth - 16, 16, 0);
                    }
                } else {
                    this.display.key4 = this.display.keyLeft = false;
                    cursor--;
                    while ((this.display.getFlag(32) & 1 << cursor) == 0) {
                        cursor--;
                        cursor = cursor < 0 ? 7 : cursor;
                    }
                    lines = this.display.wrapText(this.display.getString(73 + cursor), panelWidth - 16, 16, 0);
                }
            } else if (mode == 130) {
                if (consumeAccept()) {
                    this.display.setState(7);
                }
                scroll();
                if (checkRedraw()) {
                    if (columnPositions[activeMenu] == 223 && this.display.getFlag(740) == 0) {
                        this.display.setFlag(740, 1);
                        this.display.saveRecords();
                    }
                    if (this.display.getFlag(7) > 0) {
                        this.display.boardX = this.display.coins;
                        // The opponent is drawn from 10..41. If it equals the player's slot it is
                        // moved down by one, so the two indices always differ.
                        this.display.boardIndex = 10 + this.display.nextRandom(32);
                        this.display.boardIndex = this.display.boardIndex == this.display.boardX ? this.display.boardIndex - 1 : this.display.boardIndex;
                        this.display.opponentPrefix = labels[this.display.boardIndex];
                        this.display.playerPrefix = labels[this.display.boardX];
                        if (this.display.savedSeed != -1) {
                            // With a custom label, the opponent is drawn from all of 0..63 and the
                            // player prefix comes from savedSeed, not from labels[boardX].
                            this.display.boardIndex = this.display.nextRandom(64);
                            // Each character is taken back out with its own shift and a 0xff mask.
                            // A third character of 0x80 or above makes the packed int negative,
                            // and the mask stops the sign bits from reaching the result.
                            this.display.playerPrefix = new StringBuffer().append("").append((char) (this.display.savedSeed >> 8 & 0xff))
                                    .append((char) (this.display.savedSeed >> 16 & 0xff))
                                    .append((char) (this.display.savedSeed >> 24 & 0xff)).append("").toString();
                        }
                    } else {
                        // Without a profile, the player is drawn from 0..31 and the opponent from
                        // 32..47. The two ranges are disjoint, so no equality check is needed.
                        this.display.boardX = this.display.nextRandom(32);
                        this.display.boardIndex = 32 + this.display.nextRandom(16);
                        this.display.playerPrefix = labels[this.display.boardX];
                        this.display.opponentPrefix = labels[this.display.boardIndex];
                    }
                    this.display.pendingTransition = true;
                    this.display.setState(columnPositions[activeMenu]);
                }
            } else if (mode == 140) {
                if (consumeAccept()) {
                    this.display.setState(7);
                }
                scroll();
                if (checkRedraw()) {
                    switch (columnPositions[activeMenu]) {
                        case 141:
                            if (this.display.getFlag(34) == 0) {
                                startRound(34, 39, true);
                                this.display.setState(columnPositions[activeMenu]);
                                break;
                            }
                            mode = 141;
                            subState = -1;
                            showTextId(209, true);
                            break;
                        case 142:
                            if (this.display.getFlag(35) == 0) {
                                startDouble(35, 43, true);
                                this.display.setState(columnPositions[activeMenu]);
                                break;
                            }
                            mode = 142;
                            subState = -1;
                            showTextId(211, true);
                            break;
                        case 143:
                            if (this.display.getFlag(36) == 0) {
                                startTriple(36, 42, 41, true);
                                this.display.setState(columnPositions[activeMenu]);
                                break;
                            }
                            mode = 143;
                            subState = -1;
                            showTextId(210, true);
                            break;
                        case 144:
                            if (this.display.getFlag(37) == 0) {
                                this.display.setState(columnPositions[activeMenu]);
                                break;
                            }
                            mode = 144;
                            subState = -1;
                            showTextId(212, true);
                            break;
                        case 145:
                            if (this.display.getFlag(38) == 0) {
                                showTextId(207, false);
                                break;
                            }
                            // Flag 38 is 0 while entry 145 is locked, 1 once unlocked but with no
                            // mode chosen, and otherwise the chosen entry id (141..143), which
                            // leads to the continue prompt.
                            if (this.display.getFlag(38) == 1) {
                                this.display.setState(1451);
                                break;
                            }
                            mode = 145;
                            subState = 145;
                            showTextId(227, true);
                            break;
                        default:
                            this.display.setState(columnPositions[activeMenu]);
                            break;
                    }
                }
            } else if (mode == 141) {
                resolveDuo(141, 34, 39);
            } else if (mode == 142) {
                resolveDuo(142, 35, 43);
            } else if (mode == 143) {
                startGroup(143, 36, 42, 41);
            } else if (mode == 144) {
                if (subState == 304) {
                    if (checkRedraw()) {
                        this.display.setFlag(37, 0);
                        this.display.setFlag(44, 0);
                        if (this.display.getFlag(38) == 0) {
                            // Finishing entry 144 unlocks entry 145 (flag 38 from 0 to 1) and sets
                            // bit 3 of flag 32. Flag 44 ends at -1.
                            this.display.setFlag(38, 1);
                        }
                        this.display.setFlag(32, this.display.getFlag(32) | 8);
                        this.display.setFlag(44, -1);
                        this.display.saveRecords();
                        this.display.setState(140);
                    }
                } else if (subState == 302) {
                    if (consumeAccept() || cancelPressed) {
                        this.display.setState(140);
                    }
                    if (checkRedraw() || completed) {
                        cancelPressed = false;
                        completed = false;
                        // Remembers 144 as the return mode used by mode 191 when its setup is
                        // backed out of.
                        scrollOffset = 144;
                        this.display.boardX = this.display.coins;
                        // The opponent index drops by 5 for each step of flag 37, with 0..5 of
                        // random spread. For example, flag 37 = 2 gives 63 - 10 - (0..5) = 48..53.
                        this.display.boardIndex = 63 - this.display.getFlag(37) * 5 - this.display.nextRandom(6);
                        // First move off the player's own slot. The next line then pulls an index
                        // of 64 or more back to boardX - 1, keeping it below 64, the same bound
                        // nextRandom(64) uses at line 497.
                        this.display.boardIndex = this.display.boardIndex == this.display.boardX ? this.display.boardX + 1 : this.display.boardIndex;
                        this.display.boardIndex = this.display.boardIndex >= 64 ? this.display.boardX - 1 : this.display.boardIndex;
                        this.display.playerPrefix = labels[this.display.boardX];
                        this.display.leftName = itemNames[this.display.boardX];
                        this.display.leftHeader = headerData[this.display.boardX];
                        this.display.opponentPrefix = labels[this.display.boardIndex];
                        this.display.rightName = itemNames[this.display.boardIndex];
                        this.display.rightHeader = headerData[this.display.boardIndex];
                        // The match uses the configured bestScore and lastScore values. The setup
                        // screen in mode 191 can still change them.
                        this.display.streak = this.display.bestScore;
                        this.display.matchVariant = this.display.lastScore;
                        enterState(191);
                    }
                } else if (subState == 303) {
                    if (completed) {
                        completed = false;
                        subState = 302;
                        // Flag 44 records 302, so re-entering mode 144 resumes at the match setup.
                        this.display.setFlag(44, subState);
                        this.display.setState(144);
                    } else if (cancelPressed) {
                        cancelPressed = false;
                        this.display.setState(140);
                    }
                } else if (completed) {
                    completed = false;
                    this.display.setFlag(37, 0);
                    this.display.saveRecords();
                    this.display.setState(144);
                } else if (cancelPressed) {
                    cancelPressed = false;
                    this.display.setState(144);
                }
            } else if (mode == 145) {
                if (subState == 145) {
                    if (completed) {
                        completed = false;
                        this.display.setState(1451);
                    } else if (cancelPressed) {
                        cancelPressed = false;
                        switch (this.display.getFlag(38)) {
                            case 141:
                                startRound(57, 59, false);
                                break;
                            case 142:
                                startDouble(57, 59, false);
                                break;
                            case 143:
                                startTriple(57, 58, 59, false);
                                break;
                            default:
                                break;
                        }
                        this.display.setState(145);
                    }
                } else if (this.display.getFlag(38) == 141) {
                    resolveDuo(145, 57, 59);
                } else if (this.display.getFlag(38) == 142) {
                    resolveDuo(145, 57, 59);
                } else if (this.display.getFlag(38) == 143) {
                    startGroup(145, 57, 58, 59);
                }
            } else if (mode == 1453) {
                if (consumeAccept()) {
                    cursor = 0;
                    mode = 1452;
                } else if (checkRedraw()) {
                    this.display.setFlag(55, this.display.wins);
                    this.display.saveRecords();
                    switch (this.display.getFlag(38)) {
                        case 141:
                            startRound(57, 59, true);
                            break;
                        case 142:
                            startDouble(57, 59, true);
                            break;
                        case 143:
                            startTriple(57, 58, 59, true);
                            break;
                        default:
                            break;
                    }
                    this.display.setState(145);
                } else if (!this.display.keyLeft && !this.display.key4) {
                    if (this.display.keyRight || this.display.key6) {
                        this.display.key6 = this.display.keyRight = false;
                        if (this.display.getFlag(38) == 141) {
                            // The stake for 141 doubles within 8..32 (8, 16, 32). For 142 it
                            // doubles within 4..16. For 143 it steps by 2 within 8..20. Left
                            // applies the inverse with the same lower bounds.
                            this.display.wins <<= 1;
                            if (this.display.wins > 32) {
                                this.display.wins = 32;
                            }
                        } else if (this.display.getFlag(38) == 142) {
                            this.display.wins <<= 1;
                            if (this.display.wins > 16) {
                                this.display.wins = 16;
                            }
                        } else if (this.display.getFlag(38) == 143) {
                            this.display.wins += 2;
                            if (this.display.wins > 20) {
                                this.display.wins = 20;
                            }
                        }
                    }
                } else {
                    this.display.key4 = this.display.keyLeft = false;
                    if (this.display.getFlag(38) == 141) {
                        this.display.wins >>= 1;
                        if (this.display.wins < 8) {
                            this.display.wins = 8;
                        }
                    } else if (this.display.getFlag(38) == 142) {
                        this.display.wins >>= 1;
                        if (this.display.wins < 4) {
                            this.display.wins = 4;
                        }
                    } else if (this.display.getFlag(38) == 143) {
                        this.display.wins -= 2;
                        if (this.display.wins < 8) {
                            this.display.wins = 8;
                        }
                    }
                }
            } else if (mode == 1451) {
                scroll();
                if (consumeAccept()) {
                    // Backing out resets flag 38 to 1, so entry 145 reopens the chooser instead of
                    // the continue prompt.
                    this.display.setFlag(38, 1);
                    this.display.saveRecords();
                    this.display.setState(140);
                }
                if (checkRedraw()) {
                    this.display.setFlag(38, columnPositions[activeMenu]);
                    this.display.saveRecords();
                    this.display.setState(1452);
                }
            } else if (mode == 1452) {
                editChar(0, 10, false);
                if (consumeAccept()) {
                    this.display.setState(1451);
                }
                if (checkRedraw()) {
                    this.display.selectedName = "";
                    for (int i = 0; i < 10; i++) {
                        // The name characters go to flags 45..54.
                        this.display.setFlag(45 + i, this.display.nameBuffer.charAt(i));
                        this.display.selectedName = new StringBuffer().append(this.display.selectedName)
                                .append(this.display.nameBuffer.charAt(i)).toString();
                    }
                    // Each new named entry starts with a stake of 8, which line 669 later stores
                    // in flag 55.
                    this.display.wins = 8;
                    this.display.saveRecords();
                    mode = 1453;
                }
            } else if (mode == 150) {
                if (consumeAccept()) {
                    this.display.setState(7);
                }
                scroll();
                if (checkRedraw()) {
                    if (columnPositions[activeMenu] == 223) {
                        if (this.display.getFlag(740) == 0) {
                            this.display.setFlag(740, 1);
                            this.display.saveRecords();
                        }
                        if (this.display.getFlag(7) > 0) {
                            this.display.boardX = this.display.coins;
                            this.display.boardIndex = 10 + this.display.nextRandom(32);
                            this.display.boardIndex = this.display.boardIndex == this.display.boardX ? this.display.boardIndex - 1 : this.display.boardIndex;
                            this.display.opponentPrefix = labels[this.display.boardIndex];
                            this.display.playerPrefix = labels[this.display.boardX];
                            if (this.display.savedSeed != -1) {
                                this.display.boardIndex = this.display.nextRandom(64);
                                this.display.playerPrefix = new StringBuffer().append("").append((char) (this.display.savedSeed >> 8 & 0xff))
                                        .append((char) (this.display.savedSeed >> 16 & 0xff))
                                        .append((char) (this.display.savedSeed >> 24 & 0xff)).append("").toString();
                            }
                        } else {
                            this.display.boardX = this.display.nextRandom(32);
                            this.display.boardIndex = 32 + this.display.nextRandom(16);
                            this.display.playerPrefix = labels[this.display.boardX];
                            this.display.opponentPrefix = labels[this.display.boardIndex];
                        }
                    }
                    this.display.pendingTransition = true;
                    this.display.setState(columnPositions[activeMenu]);
                }
            } else if (mode == 152 && consumeAccept()) {
                this.display.setState(150);
            }
        } else {
            scroll();
            if (checkRedraw()) {
                this.display.languageIndex = columnPositions[activeMenu];
                this.display.setFlag(1, this.display.languageIndex);
                this.display.saveRecords();
                // On first run the choice leads on to the sound prompt (5), and flag 0 is set to
                // 1. Later changes return to the options screen (160).
                if (this.display.pendingLanguage == -1) {
                    this.display.pendingLanguage = this.display.languageIndex;
                    this.display.setState(5);
                    this.display.setFlag(0, 1);
                    this.display.saveRecords();
                } else {
                    this.display.pendingLanguage = this.display.languageIndex;
                    this.display.setState(160);
                }
                // Strings and names are reloaded after the switch so every later screen uses the
                // new language.
                this.display.loadStrings(false);
                loadNames();
            }
            // Backing out is possible only when a language was already set. It restores that
            // language as languageIndex.
            if (consumeAccept() && this.display.pendingLanguage != -1) {
                this.display.languageIndex = this.display.pendingLanguage;
                this.display.setState(160);
            }
        }
        // This second chain runs on every call after the first one. It handles modes the first
        // chain does not claim, such as the options screens and the match setup.
        if (mode == 166) {
            if (consumeAccept()) {
                this.display.savedMenuFirst = this.display.menuFirst;
                this.display.setState(160);
                return;
            }
        } else if (mode == 131) {
            if (consumeAccept()) {
                this.display.setState(130);
                return;
            }
        } else if (mode == 1390) {
            if (consumeAccept()) {
                this.display.setState(130);
                return;
            }
        } else if (mode == 160) {
            int i = 0;
            this.display.leftLabel = "";
            if (consumeAccept()) {
                this.display.setState(7);
                return;
            }
            if (!this.display.keyUp && !this.display.key2) {
                if (!this.display.keyDown && !this.display.key8) {
                    switch (columnPositions[activeMenu]) {
                        case 161: {
                            if (!this.display.keyLeft && !this.display.key4) {
                                if (!this.display.keyRight && !this.display.key6) {
                                    break;
                                }
                                this.display.key6 = this.display.keyRight = false;
                                this.display.difficulty++;
                                // difficulty wraps within 0..2 in both directions.
                                this.display.difficulty = this.display.difficulty > 2 ? 0 : this.display.difficulty;
                                this.display.setFlag(3, this.display.difficulty);
                                this.display.saveRecords();
                                return;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.difficulty--;
                            this.display.difficulty = this.display.difficulty < 0 ? 2 : this.display.difficulty;
                            this.display.setFlag(3, this.display.difficulty);
                            this.display.saveRecords();
                            return;
                        }
                        case 162: {
                            if (!this.display.keyLeft && !this.display.key4) {
                                if (!this.display.keyRight && !this.display.key6) {
                                    break;
                                }
                                this.display.key6 = this.display.keyRight = false;
                                // Right cycles matchLength through 3, 5, 7, 15 and back to 3. Any
                                // other stored value becomes 3 on right and 7 on left.
                                if (this.display.matchLength == 3) {
                                    this.display.matchLength = 5;
                                } else if (this.display.matchLength == 5) {
                                    this.display.matchLength = 7;
                                } else if (this.display.matchLength == 7) {
                                    this.display.matchLength = 15;
                                } else {
                                    this.display.matchLength = 3;
                                }
                                this.display.setFlag(4, this.display.matchLength);
                                this.display.saveRecords();
                                return;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            if (this.display.matchLength == 3) {
                                this.display.matchLength = 15;
                            } else if (this.display.matchLength == 7) {
                                this.display.matchLength = 5;
                            } else if (this.display.matchLength == 5) {
                                this.display.matchLength = 3;
                            } else {
                                this.display.matchLength = 7;
                            }
                            this.display.setFlag(4, this.display.matchLength);
                            this.display.saveRecords();
                            return;
                        }
                        case 163: {
                            if (!this.display.keyLeft && !this.display.key4) {
                                if (!this.display.keyRight && !this.display.key6) {
                                    break;
                                }
                                this.display.key6 = this.display.keyRight = false;
                                if (!this.display.soundOn) {
                                    this.display.soundOn = true;
                                    this.display.soundMode = 1;
                                    this.display.setActiveSprite(0);
                                } else if (this.display.soundMode == 1) {
                                    this.display.releaseSprite();
                                    this.display.soundMode = 1;
                                    this.display.soundOn = false;
                                } else {
                                    this.display.soundOn = false;
                                    this.display.soundMode = 1;
                                    this.display.setActiveSprite(0);
                                }
                                this.display.setFlag(2, this.display.soundMode);
                                this.display.saveRecords();
                                return;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            if (!this.display.soundOn || this.display.soundMode != 1) {
                                this.display.soundOn = true;
                                this.display.soundMode = 1;
                                this.display.setActiveSprite(0);
                            } else {
                                this.display.soundOn = false;
                                this.display.releaseSprite();
                            }
                            this.display.setFlag(2, this.display.soundMode);
                            this.display.saveRecords();
                            return;
                        }
                        case 164:
                            this.display.leftLabel = this.display.getString(93);
                            if (checkRedraw()) {
                                this.display.savedMenuIndex = activeMenu;
                                this.display.savedMenuFirst = this.display.menuFirst;
                                this.display.setState(columnPositions[activeMenu]);
                                return;
                            }
                            break;
                        case 166:
                            this.display.leftLabel = this.display.getString(93);
                            if (checkRedraw()) {
                                this.display.setState(columnPositions[activeMenu]);
                            }
                            break;
                        case 1651: {
                            if (!this.display.keyLeft && !this.display.key4 && !this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.key6 = this.display.keyRight = false;
                            this.display.optionFlag++;
                            // Incrementing and then masking with 1 flips the value between 0 and 1
                            // whatever key was pressed. Any other stored value collapses to its
                            // low bit.
                            this.display.optionFlag &= 1;
                            this.display.setFlag(5, this.display.optionFlag);
                            this.display.saveRecords();
                            return;
                        }
                        case 1652: {
                            if (!this.display.keyLeft && !this.display.key4 && !this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.key6 = this.display.keyRight = false;
                            this.display.hintsOn++;
                            this.display.hintsOn &= 1;
                            this.display.setFlag(6, this.display.hintsOn);
                            this.display.saveRecords();
                            return;
                        }
                        default:
                            break;
                    }
                    return;
                }
                this.display.key8 = this.display.keyDown = false;
                activeMenu++;
                // Rows visible at once is half of visibleRows, but at least 1. For example, 7
                // gives 3 and 1 gives 1.
                int rows = this.display.visibleRows >> 1 == 0 ? 1 : this.display.visibleRows >> 1;
                if (activeMenu >= itemCount) {
                    activeMenu = itemCount - 1;
                    // Past the last item, the window is pinned so that its last rows end at the
                    // final item.
                    this.display.menuFirst = itemCount - rows;
                    return;
                }
                // Once the cursor is at or beyond the first page, each step down also scrolls the
                // window by one row.
                this.display.menuFirst = activeMenu >= rows ? this.display.menuFirst + 1 : this.display.menuFirst;
                return;
            }
            this.display.key2 = this.display.keyUp = false;
            activeMenu--;
            if (activeMenu < 0) {
                activeMenu = 0;
            }
            int rows = this.display.visibleRows >> 1 == 0 ? 1 : this.display.visibleRows >> 1;
            if (this.display.menuFirst != activeMenu / rows) {
                // Snaps the window to the start of the page holding the cursor. For example,
                // activeMenu 7 with rows 3 gives menuFirst 6.
                this.display.menuFirst = activeMenu / rows * rows;
                return;
            }
        } else if (mode == 165) {
            if (consumeAccept()) {
                this.display.setState(160);
                return;
            }
            if (!this.display.keyUp && !this.display.key2) {
                if (!this.display.keyDown && !this.display.key8) {
                    switch (columnPositions[activeMenu]) {
                        case 1651: {
                            if (!this.display.keyLeft && !this.display.key4 && !this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.key6 = this.display.keyRight = false;
                            this.display.optionFlag++;
                            this.display.optionFlag &= 1;
                            this.display.setFlag(5, this.display.optionFlag);
                            this.display.saveRecords();
                            return;
                        }
                        case 1652: {
                            if (!this.display.keyLeft && !this.display.key4 && !this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.key6 = this.display.keyRight = false;
                            this.display.hintsOn++;
                            this.display.hintsOn &= 1;
                            this.display.setFlag(6, this.display.hintsOn);
                            this.display.saveRecords();
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                this.display.key8 = this.display.keyDown = false;
                activeMenu++;
                if (activeMenu >= itemCount) {
                    activeMenu = itemCount - 1;
                    return;
                }
            } else {
                this.display.key2 = this.display.keyUp = false;
                activeMenu--;
                if (activeMenu < 0) {
                    activeMenu = 0;
                    return;
                }
            }
        } else if (mode == 170) {
            if (consumeAccept()) {
                this.display.setState(7);
                return;
            }
        } else if (mode == 180) {
            if (completed) {
                // Confirming quits the program, and cancelling returns to the main menu.
                this.display.quit();
            }
            if (cancelPressed) {
                this.display.setState(7);
                return;
            }
        } else if (mode == 190) {
            if (consumeAccept()) {
                this.display.setState(7);
                return;
            }
            if (!checkRedraw()) {
                moveCursor();
                return;
            }
            // While busy is set, a confirm is ignored without resetting the selection.
            if (this.display.busy) {
                return;
            }
            // A boardX of -1 means no first pick yet. The first confirm stores it and then fakes a
            // direction key for moveCursor: left when animFrame2 has reached itemCount - 1, right
            // otherwise.
            if (this.display.boardX == -1) {
                this.display.boardX = cursor;
                if (animFrame2 >= itemCount - 1) {
                    this.display.keyLeft = true;
                } else {
                    this.display.keyRight = true;
                }
                moveCursor();
                return;
            }
            // Confirming the same entry as the first pick does nothing, so a side cannot face
            // itself.
            if (cursor != this.display.boardX) {
                this.display.boardIndex = cursor;
                this.display.playerPrefix = labels[this.display.boardX];
                this.display.opponentPrefix = labels[this.display.boardIndex];
                this.display.leftName = itemNames[this.display.boardX];
                this.display.rightName = itemNames[this.display.boardIndex];
                this.display.leftHeader = headerData[this.display.boardX];
                this.display.rightHeader = headerData[this.display.boardIndex];
                // The value 7 tells mode 191 that this is a quick match with no progress flag to
                // update.
                this.display.setFlag(40, 7);
                this.display.saveRecords();
                // Return mode for mode 191's back key.
                scrollOffset = 190;
                // A quick match gets a random streak in 0..8 and variant 0.
                this.display.streak = this.display.nextRandom(9);
                this.display.matchVariant = 0;
                enterState(191);
                return;
            }
        } else {
            if (mode == 191) {
                if (consumeAccept()) {
                    // scrollOffset holds the mode that opened this setup screen (144 from line
                    // 601, 190 from line 1086), so going back returns to that caller rather than
                    // to a fixed screen.
                    enterState(scrollOffset);
                    return;
                }
                if (checkRedraw()) {
                    this.display.pendingTransition = true;
                    int flag;
                    // Flag 40 holds the entry that started the match. A value of 7 (written for a
                    // quick match at line 1084) records nothing. Entries 141, 142, 143, 145 and
                    // 144 map to the same progress flags passed as the last argument to
                    // resolveDuo/startGroup (39, 43, 41, 59) or to flag 44, and that flag is set
                    // to 200.
                    if ((flag = this.display.getFlag(40)) != 7) {
                        if (flag == 141) {
                            flag = 39;
                        } else if (flag == 142) {
                            flag = 43;
                        } else if (flag == 143) {
                            flag = 41;
                        } else if (flag == 145) {
                            flag = 59;
                        } else if (flag == 144) {
                            flag = 44;
                        }
                        this.display.setFlag(flag, 200);
                        this.display.saveRecords();
                    }
                    // Flag 740 stays 0 until entry 223 has been chosen once (lines 486 and 758 set
                    // it to 1). Until then, starting a match goes to state 223 instead of 200.
                    if (this.display.getFlag(740) == 0) {
                        this.display.setState(223);
                        return;
                    }
                    this.display.setState(200);
                    return;
                }
                if (!this.display.keyUp && !this.display.key2) {
                    if (this.display.keyDown || this.display.key8) {
                        this.display.key8 = this.display.keyDown = false;
                        activeMenu++;
                        if (activeMenu >= itemCount) {
                            activeMenu = itemCount - 1;
                        }
                    }
                } else {
                    this.display.key2 = this.display.keyUp = false;
                    activeMenu--;
                    if (activeMenu < 0) {
                        activeMenu = 0;
                    }
                }
                switch (columnPositions[activeMenu]) {
                    case 125: {
                        if (!this.display.keyLeft && !this.display.key4) {
                            if (!this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key6 = this.display.keyRight = false;
                            this.display.streak++;
                            if (this.display.streak > 9) {
                                this.display.streak = 0;
                            }
                            this.display.setFlag(9, this.display.streak);
                            return;
                        }
                        this.display.key4 = this.display.keyLeft = false;
                        this.display.streak--;
                        if (this.display.streak < 0) {
                            this.display.streak = 9;
                        }
                        this.display.setFlag(9, this.display.streak);
                        return;
                    }
                    case 126: {
                        if (!this.display.keyLeft && !this.display.key4) {
                            if (!this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key6 = this.display.keyRight = false;
                            this.display.matchVariant++;
                            if (this.display.matchVariant > 6) {
                                this.display.matchVariant = 0;
                            }
                            this.display.setFlag(10, this.display.matchVariant);
                            break;
                        }
                        this.display.key4 = this.display.keyLeft = false;
                        this.display.matchVariant--;
                        if (this.display.matchVariant < 0) {
                            this.display.matchVariant = 6;
                        }
                        this.display.setFlag(10, this.display.matchVariant);
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            if (mode == 8) {
                if (checkRedraw()) {
                    completed = true;
                }
                if (consumeAccept()) {
                    cancelPressed = true;
                }
                // The chained assignment copies animated, which is false on this path, so both
                // completed and cancelPressed are cleared before enterState(gap). When animated is
                // true, only mode changes and both flags stay set. The target mode's own
                // completed/cancelPressed branch then acts on the answer on the next call.
                if (completed || cancelPressed) {
                    if (!animated) {
                        completed = cancelPressed = animated;
                        enterState(gap);
                        return;
                    }
                    mode = gap;
                }
                return;
            }
        }
    }
}
