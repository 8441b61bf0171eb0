import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubScreen
{
    public GameCanvas display;
    private int cursor;
    public int mode2;
    private int colWidths[];
    public int index;
    private int animFrame;
    private boolean dirty;
    private int subState;
    private String lines[];
    public String labels[];
    private short cards[][];
    private byte grid[][];
    private byte assignments[];
    private byte extras[];
    private int count;
    private int columnCount;
    private int lastX;
    private String leftText;
    private String rightText;
    private int labelPadding;
    private int gap2;
    private int rowHeight;
    private int marginTop;
    private int columnGap;
    private int cellWidth;
    private int cellHeight;
    private int anchorX;
    private int columns;
    private int barWidth;
    private int barHeight;
    private int markedRow;
    private boolean hasHit;
    private Image cardImage;
    private Image cupBackImage;
    private ResourceReader layout;
    private int rowOffset;
    private int extraOffset;
    private int anchorY;
    private int pauseLimit;
    private int closeDelay;
    private int endTime;
    private int mode;
    private int lastMenu;
    private int scrollOffset;
    private int footerHeight = 12;
    private int scrollItemIndex;
    private int alphaLevel;
    private int maxHeight = 32;
    private int boxX;
    private int originY2;
    private int panelWidth;
    private int boundsHeight;
    
    /**
     * Paints the sub-screen for subState 300 to 304 over the title bar and frame. While the intro
     * plays, only the frame is drawn.
     */
    private void paintSlot(final Graphics g) {
        this.drawTitleBar(g);
        int width = this.panelWidth;
        int height = this.boundsHeight;
        int n = this.originY2;
        // This keeps the frame inside the display's clip. A frame that is too tall is also moved
        // up to the clip top.
        if (this.panelWidth > this.display.clipRight) {
            width = this.display.clipRight;
        }
        if (this.boundsHeight > this.display.clipBottom) {
            height = this.display.clipBottom;
            n = this.display.clipTop;
        }
        this.drawFrame(g, this.boxX, n, width, height, true);
        if (this.display.introPlaying) {
            return;
        }
        int n2 = 0;
        int n3 = 0;
        String string = "";
        // lastX 1..7 choose the header text; any other value, such as 8, leaves it empty.
        switch (this.lastX) {
            case 1:
            case 2:
            case 3: {
                // Groups are lettered from the cursor: 0 gives "A" and 2 gives "C".
                string = this.display.getString(84) + " " + (char)(65 + this.cursor);
                break;
            }
            case 4: {
                string = this.display.getString(95);
                break;
            }
            case 5: {
                string = this.display.getString(96);
                break;
            }
            case 6: {
                string = this.display.getString(97);
                break;
            }
            case 7: {
                string = this.display.getString(98);
                break;
            }
        }
        if (this.subState == 302) {
            // The clamped top and height are written back into the fields, so later frames and the
            // arrow position below start from them. The 301 branch leaves these fields unclamped.
            this.originY2 = n;
            this.boundsHeight = height;
            this.display.drawText(g, string, this.boxX + this.labelPadding, this.originY2 - this.display.smallLineHeight - 4, 0, 16, 0, 0);
            // Rows start 3 pixels into the box, plus 16 more on displays taller than 128.
            final int n4 = this.originY2 + 3 + ((this.display.height > 128) ? 16 : 0);
            switch (this.lastX) {
                case 1: {
                    n3 = 1;
                    // The group at cursor starts at card row cursor*columnCount, and four rows are
                    // read, so columnCount must be at least 4. lastX 1, 2 and 3 pair those rows as
                    // 0-1/2-3, 1-2/3-0 and 0-2/1-3. For example, cursor 2 with columnCount 4 reads
                    // rows 8..11.
                    final int n5 = this.cursor * this.columnCount;
                    this.drawRow(g, n4, this.cards[n5 + 0][0], this.cards[n5 + 1][0], this.display.getString(88), 16);
                    this.drawRow(g, n4 + this.cellHeight, this.cards[n5 + 2][0], this.cards[n5 + 3][0], this.display.getString(88), 16);
                    break;
                }
                case 2: {
                    n3 = 1;
                    final int n6 = this.cursor * this.columnCount;
                    this.drawRow(g, n4, this.cards[n6 + 1][0], this.cards[n6 + 2][0], this.display.getString(88), 16);
                    this.drawRow(g, n4 + this.cellHeight, this.cards[n6 + 3][0], this.cards[n6 + 0][0], this.display.getString(88), 16);
                    break;
                }
                case 3: {
                    n3 = 1;
                    final int n7 = this.cursor * this.columnCount;
                    this.drawRow(g, n4, this.cards[n7 + 0][0], this.cards[n7 + 2][0], this.display.getString(88), 16);
                    this.drawRow(g, n4 + this.cellHeight, this.cards[n7 + 1][0], this.cards[n7 + 3][0], this.display.getString(88), 16);
                    break;
                }
                case 4: {
                    int n8 = 0;
                    n3 = 1;
                    // count selects the block of extras: 2 reads from 24 and hides the arrows, 4
                    // reads from 16, and any other value reads from 0. The cursor is added
                    // unscaled, so n8+cursor+3 must stay inside extras.
                    if (this.count == 2) {
                        n8 = 24;
                        n3 = 0;
                    }
                    else if (this.count == 4) {
                        n8 = 16;
                    }
                    this.drawRow(g, n4, this.extras[n8 + this.cursor + 0], this.extras[n8 + this.cursor + 1], this.display.getString(88), 16);
                    this.drawRow(g, n4 + this.cellHeight, this.extras[n8 + this.cursor + 2], this.extras[n8 + this.cursor + 3], this.display.getString(88), 16);
                    break;
                }
                case 5: {
                    if (this.count == 4) {
                        this.drawRow(g, n4, this.extras[24], this.extras[25], this.display.getString(88), 16);
                        this.drawRow(g, n4 + this.cellHeight, this.extras[26], this.extras[27], this.display.getString(88), 16);
                        break;
                    }
                    n3 = 1;
                    this.drawRow(g, n4, this.extras[16 + this.cursor + 0], this.extras[16 + this.cursor + 1], this.display.getString(88), 16);
                    this.drawRow(g, n4 + this.cellHeight, this.extras[16 + this.cursor + 2], this.extras[16 + this.cursor + 3], this.display.getString(88), 16);
                    break;
                }
                case 6: {
                    this.drawRow(g, n4, this.extras[24], this.extras[25], this.display.getString(88), 16);
                    this.drawRow(g, n4 + this.cellHeight, this.extras[26], this.extras[27], this.display.getString(88), 16);
                    break;
                }
                case 7: {
                    // b and b2 are the entries of pairs 24/25 and 26/27 that are not in slots 28
                    // and 29. They fill the second row.
                    final byte b = (this.extras[28] == this.extras[24]) ? this.extras[25] : this.extras[24];
                    final byte b2 = (this.extras[29] == this.extras[26]) ? this.extras[27] : this.extras[26];
                    // The last argument alternates between 16 and 20 every four ticks, since
                    // (tickCount & 7) > 3 holds for ticks 4..7 of each 8.
                    this.drawRow(g, n4, this.extras[28], this.extras[29], this.display.getString(88), ((this.display.tickCount & 0x7) > 3) ? 16 : 20);
                    this.drawRow(g, n4 + this.cellHeight, b, b2, this.display.getString(88), 16);
                    if (this.display.height > 128) {
                        this.display.drawText(g, this.display.getString(109), this.boxX + (this.panelWidth - this.display.measureText(this.display.getString(109), 0, false) >> 1), n4 + this.anchorX - 16, 0, 20, 0, 0);
                    }
                    this.display.drawText(g, this.display.getString(99), this.boxX + (this.panelWidth - this.display.measureText(this.display.getString(99), 0, false) >> 1), n4 + (this.cellHeight >> 1) + this.anchorX, 0, 16, 0, 0);
                    break;
                }
            }
            // The side arrows show only when the case set n3, and only in the same half of each
            // 8-tick cycle.
            if ((this.display.tickCount & 0x7) > 3 && n3 != 0) {
                // Shift binds looser than minus, so this centres one small line: boundsHeight 60
                // and smallLineHeight 10 give originY2 + 25.
                final int n9 = this.originY2 + (this.boundsHeight - this.display.smallLineHeight >> 1);
                this.display.drawText(g, "<", this.boxX + (this.labelPadding << 2), n9, 0, 20, 0, 0);
                this.display.drawText(g, ">", this.boxX + this.panelWidth - (this.labelPadding << 2) - this.display.measureText(">", 0, false), n9, 0, 20, 0, 0);
            }
        }
        else if (this.subState == 303) {
            this.originY2 = n;
            this.boundsHeight = height;
            String s3 = null;
            // When the letter plus string 90 would reach the display edge, only string 90 is
            // shown.
            if (this.boxX + this.labelPadding + this.display.measureText(string + " " + this.display.getString(90), 0, false) >= this.display.width) {
                s3 = this.display.getString(90);
            }
            else {
                s3 = string + " " + this.display.getString(90);
            }
            this.display.drawText(g, s3, this.boxX + this.labelPadding, this.originY2 - this.display.smallLineHeight - 4, 0, 16, 0, 0);
            final int n10 = this.originY2 + 3 + ((this.display.height > 128) ? 16 : 0);
            switch (this.lastX) {
                case 1: {
                    n3 = 1;
                    final int n11 = this.cursor * this.columnCount;
                    // Each text shows the two assignments values of its row, such as " 3 : 1 ",
                    // and stays in leftText/rightText after painting.
                    this.leftText = " " + this.assignments[this.cards[n11 + 0][0]] + " : " + this.assignments[this.cards[n11 + 1][0]] + " ";
                    this.rightText = " " + this.assignments[this.cards[n11 + 2][0]] + " : " + this.assignments[this.cards[n11 + 3][0]] + " ";
                    this.drawRow(g, n10, this.cards[n11 + 0][0], this.cards[n11 + 1][0], this.leftText, 16);
                    this.drawRow(g, n10 + this.cellHeight, this.cards[n11 + 2][0], this.cards[n11 + 3][0], this.rightText, 16);
                    break;
                }
                case 2: {
                    final int n12 = this.cursor * this.columnCount;
                    n3 = 1;
                    this.leftText = " " + this.assignments[this.cards[n12 + 1][0]] + " : " + this.assignments[this.cards[n12 + 2][0]] + " ";
                    this.rightText = " " + this.assignments[this.cards[n12 + 3][0]] + " : " + this.assignments[this.cards[n12 + 0][0]] + " ";
                    this.drawRow(g, n10, this.cards[n12 + 1][0], this.cards[n12 + 2][0], this.leftText, 16);
                    this.drawRow(g, n10 + this.cellHeight, this.cards[n12 + 3][0], this.cards[n12 + 0][0], this.rightText, 16);
                    break;
                }
                case 3: {
                    n3 = 1;
                    final int n13 = this.cursor * this.columnCount;
                    this.leftText = " " + this.assignments[this.cards[n13 + 0][0]] + " : " + this.assignments[this.cards[n13 + 2][0]] + " ";
                    this.rightText = " " + this.assignments[this.cards[n13 + 1][0]] + " : " + this.assignments[this.cards[n13 + 3][0]] + " ";
                    this.drawRow(g, n10, this.cards[n13 + 0][0], this.cards[n13 + 2][0], this.leftText, 16);
                    this.drawRow(g, n10 + this.cellHeight, this.cards[n13 + 1][0], this.cards[n13 + 3][0], this.rightText, 16);
                    break;
                }
                case 4: {
                    int n14 = 0;
                    n3 = 1;
                    if (this.count == 2) {
                        n14 = 24;
                        n3 = 0;
                    }
                    else if (this.count == 4) {
                        n14 = 16;
                    }
                    this.leftText = " " + this.assignments[this.extras[n14 + this.cursor + 0]] + " : " + this.assignments[this.extras[n14 + this.cursor + 1]] + " ";
                    this.rightText = " " + this.assignments[this.extras[n14 + this.cursor + 2]] + " : " + this.assignments[this.extras[n14 + this.cursor + 3]] + " ";
                    this.drawRow(g, n10, this.extras[n14 + this.cursor + 0], this.extras[n14 + this.cursor + 1], this.leftText, 16);
                    this.drawRow(g, n10 + this.cellHeight, this.extras[n14 + this.cursor + 2], this.extras[n14 + this.cursor + 3], this.rightText, 16);
                    break;
                }
                case 5: {
                    if (this.count == 4) {
                        this.leftText = " " + this.assignments[this.extras[24]] + " : " + this.assignments[this.extras[25]] + " ";
                        this.rightText = " " + this.assignments[this.extras[26]] + " : " + this.assignments[this.extras[27]] + " ";
                        this.drawRow(g, n10, this.extras[24], this.extras[25], this.leftText, 16);
                        this.drawRow(g, n10 + this.cellHeight, this.extras[26], this.extras[27], this.rightText, 16);
                        break;
                    }
                    n3 = 1;
                    this.leftText = " " + this.assignments[this.extras[16 + this.cursor + 0]] + " : " + this.assignments[this.extras[16 + this.cursor + 1]] + " ";
                    this.rightText = " " + this.assignments[this.extras[16 + this.cursor + 2]] + " : " + this.assignments[this.extras[16 + this.cursor + 3]] + " ";
                    this.drawRow(g, n10, this.extras[16 + this.cursor + 0], this.extras[16 + this.cursor + 1], this.leftText, 16);
                    this.drawRow(g, n10 + this.cellHeight, this.extras[16 + this.cursor + 2], this.extras[16 + this.cursor + 3], this.rightText, 16);
                    break;
                }
                case 6: {
                    this.leftText = " " + this.assignments[this.extras[24]] + " : " + this.assignments[this.extras[25]] + " ";
                    this.rightText = " " + this.assignments[this.extras[26]] + " : " + this.assignments[this.extras[27]] + " ";
                    this.drawRow(g, n10, this.extras[24], this.extras[25], this.leftText, 16);
                    this.drawRow(g, n10 + this.cellHeight, this.extras[26], this.extras[27], this.rightText, 16);
                    break;
                }
                case 7: {
                    final byte b3 = (this.extras[28] == this.extras[24]) ? this.extras[25] : this.extras[24];
                    final byte b4 = (this.extras[29] == this.extras[26]) ? this.extras[27] : this.extras[26];
                    this.leftText = " " + this.assignments[this.extras[28]] + " : " + this.assignments[this.extras[29]] + " ";
                    this.rightText = " " + this.assignments[b3] + " : " + this.assignments[b4] + " ";
                    this.drawRow(g, n10, this.extras[28], this.extras[29], this.leftText, ((this.display.tickCount & 0x7) > 3) ? 16 : 20);
                    this.drawRow(g, n10 + this.cellHeight, b3, b4, this.rightText, 16);
                    if (this.display.height > 128) {
                        this.display.drawText(g, this.display.getString(109), this.boxX + (this.panelWidth - this.display.measureText(this.display.getString(109), 0, false) >> 1), n10 + this.anchorX - 16, 0, 20, 0, 0);
                    }
                    this.display.drawText(g, this.display.getString(99), this.boxX + (this.panelWidth - this.display.measureText(this.display.getString(99), 0, false) >> 1), n10 + (this.cellHeight >> 1) + this.anchorX, 0, 16, 0, 0);
                    break;
                }
            }
            if ((this.display.tickCount & 0x7) > 3 && n3 != 0) {
                final int n15 = this.originY2 + (this.boundsHeight - this.display.smallLineHeight >> 1);
                this.display.drawText(g, "<", this.boxX + (this.labelPadding << 2), n15, 0, 20, 0, 0);
                this.display.drawText(g, ">", this.boxX + this.panelWidth - (this.labelPadding << 2) - this.display.measureText(">", 0, false), n15, 0, 20, 0, 0);
            }
        }
        else if (this.subState == 300) {
            this.originY2 = n;
            this.boundsHeight = height;
            this.display.drawText(g, string, this.boxX + this.labelPadding, this.originY2 - this.display.smallLineHeight - 4, 0, 16, 0, 0);
            n2 = this.boxX + this.columnGap;
            int n16 = this.originY2;
            int n17 = 0;
            int n18 = 0;
            int n19 = 0;
            // rowHeight becomes the number of data rows; row 0 of the table holds the headers.
            this.rowHeight = this.columns - 1;
            // column headers
            for (int i = 0; i < 5; ++i) {
                g.setColor(this.display.colorText);
                g.setClip(0, 0, this.display.width, this.display.height);
                g.drawLine(n2, n16, n2, n16 + this.boundsHeight - 1);
                // Screens narrower than 176 size each column to its header plus 3; wider screens
                // use cellWidth.
                if (this.display.width < 176) {
                    this.display.drawText(g, this.display.getString(77 + i), n2 + 2, n16 + this.anchorX, 0, 16, 0, 0);
                    n2 += this.display.measureText(this.display.getString(77 + i), 0, false) + 3;
                }
                else {
                    this.display.drawText(g, this.display.getString(77 + i), n2 + 1 + (this.cellWidth - this.display.measureText(this.display.getString(77 + i), 0, false) >> 1), n16 + this.anchorX, 0, 16, 0, 0);
                    n2 += this.cellWidth;
                }
            }
            g.setClip(0, 0, this.display.width, this.display.height);
            g.drawLine(n2, n16, n2, n16 + this.boundsHeight - 1);
            this.display.drawText(g, this.display.getString(82), n2 + (this.boxX + this.panelWidth - n2 - this.display.measureText(this.display.getString(82), 0, false) >> 1), n16 + this.anchorX, 0, 16, 0, 0);
            // one row per visible entry, starting at the scroll offset
            for (int k = 1; k < this.columns; ++k) {
                // Visible row k shows grid entry k-1+rowOffset, so rowOffset must stay within
                // grid[cursor].length - rowHeight.
                final int findStatRow2 = this.findStatRow(this.grid[this.cursor][k - 1 + this.rowOffset]);
                final int n20 = n16 + this.cellHeight * k;
                final int n21 = this.boxX + this.labelPadding + 2;
                // The row whose first column matches boardX is remembered for the highlight drawn
                // at the end. This method only ever sets hasHit and never clears it.
                if (this.cards[findStatRow2][0] == this.display.boardX) {
                    this.markedRow = findStatRow2;
                    this.barWidth = n21;
                    this.barHeight = n20 + this.gap2;
                    this.hasHit = true;
                }
                if (this.display.width < 176) {
                    this.display.drawText(g, this.labels[this.cards[findStatRow2][0]], n21 - 1, n20 + this.anchorX, 0, 20, 0, 0);
                    int n22 = this.boxX + this.columnGap;
                    for (int j = 1; j < 6; ++j) {
                        // On narrow screens cellWidth is overwritten with the header width plus 2.
                        // Adding j to the x makes up the extra pixel per column that the header
                        // step (width plus 3) uses.
                        this.cellWidth = this.display.measureText(this.display.getString(77 + (j - 1)), 0, false) + 2;
                        this.display.drawText(g, Integer.toString(this.cards[findStatRow2][j]), n22 + j + (this.cellWidth - this.display.measureText(Integer.toString(this.cards[findStatRow2][j]), 0, false) >> 1), n20 + this.anchorX, 0, 16, 0, 0);
                        n22 += this.cellWidth;
                    }
                    // There is a six-pixel gap before the last column, which is centred in the
                    // space left up to the panel's right edge.
                    n22 += 6;
                    this.display.drawText(g, Integer.toString(this.cards[findStatRow2][6]), n22 + (this.boxX + this.panelWidth - n22 - this.display.measureText(Integer.toString(this.cards[findStatRow2][6]), 0, false) >> 1), n20 + this.anchorX, 0, 16, 0, 0);
                }
                else {
                    this.display.drawShape(g, n21, n20 + this.gap2, 12, 10, this.cards[findStatRow2][0]);
                    this.display.drawText(g, this.labels[this.cards[findStatRow2][0]], n21 + 12 + 2, n20 + this.anchorX, 0, 16, 0, 0);
                    for (int l = 1; l < 6; ++l) {
                        final int n23 = this.boxX + this.columnGap + this.cellWidth * (l - 1);
                        this.display.drawText(g, Integer.toString(this.cards[findStatRow2][l]), n23 + 1 + (this.cellWidth - this.display.measureText(Integer.toString(this.cards[findStatRow2][l]), 0, false) >> 1), n20 + this.anchorX, 0, 16, 0, 0);
                    }
                    final int n24 = this.boxX + this.columnGap + this.cellWidth * 5;
                    this.display.drawText(g, Integer.toString(this.cards[findStatRow2][6]), n24 + (this.columnGap - this.display.measureText(Integer.toString(this.cards[findStatRow2][6]), 0, false) >> 1), n20 + this.anchorX, 0, 16, 0, 0);
                }
            }
            // "{" and "}" show only when entries lie above or below the window, and only in the
            // same blink phase.
            final int n25 = this.boxX + (this.panelWidth - this.display.measureText("{", 0, false) >> 1);
            if ((this.display.tickCount & 0x7) > 3) {
                if (this.rowOffset > 0) {
                    this.display.drawText(g, "{", n25, this.originY2 - this.display.smallLineHeight, 0, 20, 0, 0);
                }
                // With 8 entries and rowHeight 5, "}" shows while rowOffset is at most 2. At 3 the
                // rows cover entries 3..7 and nothing lies below.
                if (this.rowOffset + this.rowHeight <= this.grid[0].length - 1) {
                    this.display.drawText(g, "}", n25, this.originY2 + this.boundsHeight, 0, 20, 0, 0);
                }
            }
            final int n26 = this.boxX;
            // The footer bar sits gap2 below the box, and one more small line lower on displays
            // shorter than 160.
            final int n27 = this.originY2 + this.boundsHeight + this.gap2 + ((this.display.height < 160) ? (this.display.smallLineHeight - 1) : 0);
            g.setClip(n26, n27, this.panelWidth, this.cellHeight);
            g.setColor(this.display.colorAccent);
            g.fillRect(n26, n27, this.panelWidth, this.cellHeight);
            if (this.display.tileImage != null) {
                g.drawImage(this.display.tileImage, n26, n27, 20);
            }
            g.setColor(this.display.colorHighlight);
            g.drawRect(n26, n27, this.panelWidth - 1, this.cellHeight - 1);
            this.drawLabel(g, n26, n27 + (this.cellHeight - this.display.smallLineHeight >> 1), this.panelWidth, this.display.smallLineHeight, "", this.display.getString(84) + " " + (char)(65 + this.cursor), true, 16);
        }
        else if (this.subState == 301) {
            this.display.drawText(g, string, this.boxX + this.labelPadding, n - this.display.smallLineHeight - 4, 0, 16, 0, 0);
            // This vertical offset centres rowHeight rows of 8 pixels plus gap2 in the box.
            // rowHeight is whatever was last stored, for example by the 300 branch. With
            // boundsHeight 100, rowHeight 8 and gap2 4 it is (100 - 64 - 4) >> 1 = 16.
            final int n28 = this.boundsHeight - (this.rowHeight << 3) - this.gap2 >> 1;
            int n29 = 8;
            int n30 = 15;
            int n31 = 0;
            if (this.count == 4) {
                n29 = 20;
                n30 = 23;
            }
            else if (this.count == 2) {
                n29 = 26;
                n30 = 27;
            }
            int n32 = 0;
            int n33 = 0;
            // 127 marks an unused slot, 126 an empty one
            for (int n34 = 0; n34 < this.extras.length; ++n34) {
                if (this.extras[n34] != 127) {
                    n2 = this.columnX(n34) + this.extraOffset;
                    int n16 = this.rowY(n34) + this.anchorY;
                    // slot of the previous round whose entry is shown faded beside this one
                    int n17;
                    // Every slot from 16 up is fed by the pair starting at 2*slot-32. Slot 21 is
                    // fed by 10 and 11, slot 28 by 24 and 25, and slot 29 by 26 and 27. n17 takes
                    // the partner that differs from this slot's value. Slots below 16 have no
                    // feeder and reuse 126 as "none".
                    if (n34 >= 29) {
                        if (this.extras[n34] == this.extras[n34 - 3]) {
                            n17 = n34 - 2;
                        }
                        else {
                            n17 = n34 - 3;
                        }
                    }
                    else if (n34 >= 28) {
                        if (this.extras[n34] == this.extras[n34 - 4]) {
                            n17 = n34 - 3;
                        }
                        else {
                            n17 = n34 - 4;
                        }
                    }
                    else if (n34 >= 26) {
                        if (this.extras[n34] == this.extras[n34 - 6 + (n34 - 26)]) {
                            n17 = n34 - 5 + (n34 - 26);
                        }
                        else {
                            n17 = n34 - 6 + (n34 - 26);
                        }
                    }
                    else if (n34 >= 24) {
                        if (this.extras[n34] == this.extras[n34 - 8 + (n34 - 24)]) {
                            n17 = n34 - 7 + (n34 - 24);
                        }
                        else {
                            n17 = n34 - 8 + (n34 - 24);
                        }
                    }
                    else if (n34 >= 20) {
                        if (this.extras[n34] == this.extras[n34 - 12 + (n34 - 20)]) {
                            n17 = n34 - 11 + (n34 - 20);
                        }
                        else {
                            n17 = n34 - 12 + (n34 - 20);
                        }
                    }
                    else if (n34 >= 16) {
                        if (this.extras[n34] == this.extras[n34 - 16 + (n34 - 16)]) {
                            n17 = n34 - 15 + (n34 - 16);
                        }
                        else {
                            n17 = n34 - 16 + (n34 - 16);
                        }
                    }
                    else {
                        n17 = 126;
                    }
                    g.setColor(this.display.colorBorder);
                    this.display.clipToArea(g, 0, 0, this.display.width, this.display.height);
                    // drawRect of 11 by 9 covers 12 by 10 pixels, the same size as the shapes
                    // drawn below.
                    g.drawRect(n2, n16 + n28, 11, 9);
                    // Slots from n29 to n30 get no stub to their right, and every slot from n29 up
                    // gets one to its left. count moves that range from the default 8..15 to
                    // 20..23 or 26..27.
                    if (n34 < n29 || n34 > n30) {
                        g.drawLine(n2 + 12, n16 + n28 + 5, n2 + 12 + this.labelPadding, n16 + n28 + 5);
                    }
                    if (n34 > n29 - 1) {
                        g.drawLine(n2 - this.labelPadding, n16 + n28 + 5, n2, n16 + n28 + 5);
                    }
                    // Slots 28 and 29 are joined through the middle of the panel.
                    if (n34 == 28) {
                        g.drawLine(n2 + 12, n16 + n28 + 5, this.extraOffset + this.boxX + (this.panelWidth >> 1), n16 + n28 + 5);
                    }
                    if (n34 == 29) {
                        g.drawLine(this.extraOffset + this.boxX + (this.panelWidth >> 1), n16 + n28 + 5, n2, n16 + n28 + 5);
                    }
                    // Even slots draw the vertical line that joins them to the next slot. Slots
                    // 8..15, 20..23 and 26..27 hang it on their left; the others hang it on their
                    // right. Its length doubles each round: with gap2 4 it is 14, then 28, then 56
                    // pixels.
                    if (n34 >= 8 && n34 < 16) {
                        if (n34 % 2 == 0) {
                            g.drawLine(n2 - this.labelPadding, n16 + n28 + 5, n2 - this.labelPadding, n16 + n28 + 5 + 10 + this.gap2);
                        }
                    }
                    else if (n34 >= 20 && n34 < 24) {
                        if (n34 % 2 == 0) {
                            g.drawLine(n2 - this.labelPadding, n16 + n28 + 5, n2 - this.labelPadding, n16 + n28 + 5 + (10 + this.gap2 << 1));
                        }
                    }
                    else if (n34 >= 26 && n34 < 28) {
                        if (n34 % 2 == 0) {
                            g.drawLine(n2 - this.labelPadding, n16 + n28 + 5, n2 - this.labelPadding, n16 + n28 + 5 + (10 + this.gap2 << 2));
                        }
                    }
                    else if (n34 < 16) {
                        if (n34 % 2 == 0) {
                            g.drawLine(n2 + 12 + this.labelPadding, n16 + n28 + 5, n2 + 12 + this.labelPadding, n16 + n28 + 5 + (10 + this.gap2));
                        }
                    }
                    else if (n34 < 24) {
                        if (n34 % 2 == 0) {
                            g.drawLine(n2 + 12 + this.labelPadding, n16 + n28 + 5, n2 + 12 + this.labelPadding, n16 + n28 + 5 + (10 + this.gap2 << 1));
                        }
                    }
                    else if (n34 < 28) {
                        if (n34 % 2 == 0) {
                            g.drawLine(n2 + 12 + this.labelPadding, n16 + n28 + 5, n2 + 12 + this.labelPadding, n16 + n28 + 5 + (10 + this.gap2 << 2));
                        }
                    }
                    // A 126 slot keeps its empty box but gets no shape.
                    if (this.extras[n34] != 126) {
                        this.display.drawShape(g, n2, n16 + n28, 12, 10, this.extras[n34]);
                        if (this.extras[n34] == this.display.boardX) {
                            this.barWidth = n2;
                            this.barHeight = n16;
                            this.hasHit = true;
                        }
                        if (n17 != 126 && this.extras[n17] != 127) {
                            final int n35 = this.columnX(n17) + this.extraOffset;
                            final int n36 = this.rowY(n17) + this.anchorY;
                            this.display.drawShape(g, n35, n36, 12, 10, -this.extras[n17]);
                        }
                    }
                }
            }
            final int width2 = this.cardImage.getWidth();
            final int height2 = this.cardImage.getHeight();
            // cardImage holds four frames side by side, and only one quarter of its width is
            // clipped and shown. mode2 142 shifts the image left by one frame to show the second
            // frame. A 96-pixel-wide image gives 24-pixel frames.
            n2 = this.boxX + (this.panelWidth - (this.cardImage.getWidth() >> 2) >> 1) + this.extraOffset;
            int n37 = this.originY2 + (this.boundsHeight - this.cardImage.getHeight() >> 1) - this.cardImage.getHeight() - 2 + this.anchorY;
            final int n38 = (this.mode2 == 142) ? (this.cardImage.getWidth() >> 2) : 0;
            this.display.clipToArea(g, n2, n37, this.cardImage.getWidth() >> 2, this.cardImage.getHeight());
            g.drawImage(this.cardImage, n2 - n38, n37, 20);
            if (this.lastX == 8) {
                // This centres the 12-pixel shape in one frame; a 24-pixel frame gives an inset of
                // 6.
                final int n39 = this.extraOffset + this.boxX + (this.panelWidth - (width2 >> 2) >> 1) + ((width2 >> 2) - 12 >> 1);
                final int n40 = this.anchorY + this.originY2 + (this.boundsHeight - height2 >> 1) + 1;
                this.display.drawShape(g, n39, n40, 12, 10, this.grid[0][0]);
                if (this.grid[0][0] == this.display.boardX) {
                    this.barWidth = n39 + this.extraOffset;
                    this.barHeight = n40 + this.anchorY;
                    this.hasHit = true;
                }
            }
            if (this.lastX == 8 || this.lastX == 7) {
                // This is the same pick as in the 302 branch: the two entries that did not reach
                // slots 28 and 29.
                final byte b5 = (this.extras[28] == this.extras[24]) ? this.extras[25] : this.extras[24];
                final byte b6 = (this.extras[29] == this.extras[26]) ? this.extras[27] : this.extras[26];
                n37 = this.originY2 + this.boundsHeight - 16 + this.anchorY;
                g.setColor(this.display.colorBorder);
                this.display.clipToArea(g, 0, 0, this.display.width, this.display.height);
                g.drawLine(this.extraOffset + this.columnX(28) + 12, this.anchorY + this.originY2 + this.boundsHeight - 16 + 5, this.columnX(29) + this.extraOffset, this.anchorY + this.originY2 + this.boundsHeight - 16 + 5);
                this.display.drawShape(g, this.columnX(28) + this.extraOffset, n37, 12, 10, b5);
                this.display.drawShape(g, this.columnX(29) + this.extraOffset, n37, 12, 10, b6);
                if (this.lastX == 8) {
                    this.display.clipToArea(g, 0, 0, this.display.width, this.display.height);
                    g.setColor(this.display.colorBright);
                    // checkered overlay on one of the two last slots, chosen by their values
                    final int n41 = this.extraOffset + this.columnX((this.assignments[b5] > this.assignments[b6]) ? 29 : 28) - 1;
                    // When the two assignments values are equal, the overlay goes on slot 28.
                    for (int n42 = 0; n42 < 11; ++n42) {
                        for (int n43 = 0; n43 < 13; ++n43) {
                            // This sets the pixels where row and column parity agree, giving a 13
                            // by 11 checkerboard that starts one pixel left of the slot.
                            if (n42 % 2 == 0 && n43 % 2 == 0 || n42 % 2 != 0 && n43 % 2 != 0) {
                                g.fillRect(n41 + n43, n37 + n28 + n42, 1, 1);
                            }
                        }
                    }
                }
            }
            // The scroll hint glyphs appear only while the panel exceeds the clip, and only during
            // the first 90 ticks. The arrows alternate their anchor; the "O" does not.
            if ((this.panelWidth > this.display.clipRight || this.boundsHeight > this.display.clipBottom) && this.display.tickCount < 90) {
                final int n44 = this.display.clipLeft + this.display.clipRight - 2 - this.display.measureText("{", 0, false) * 3;
                final int n45 = this.display.clipTop + 2;
                final int n46 = ((this.display.tickCount & 0x7) > 3) ? 20 : 16;
                this.display.drawText(g, "{", n44 + this.display.measureText("<", 0, false), n45 + 1, 0, n46, 0, 0);
                this.display.drawText(g, "}", n44 + this.display.measureText("<", 0, false), n45 + (this.display.smallLineHeight << 1), 0, n46, 0, 0);
                this.display.drawText(g, "<", n44, n45 + this.display.smallLineHeight, 0, n46, 0, 0);
                this.display.drawText(g, ">", n44 + 1 + this.display.measureText("<", 0, false) + this.display.measureText("}", 0, false), n45 + this.display.smallLineHeight, 0, n46, 0, 0);
                this.display.drawText(g, "O", n44 + 1 + this.display.measureText("<", 0, false), n45 + this.display.smallLineHeight, 0, 16, 0, 0);
            }
        }
        else if (this.subState == 304) {
            this.drawBackground(g);
            // mode2 145 shows only the centred string 191.
            if (this.mode2 == 145) {
                this.display.drawText(g, this.display.getString(191), this.display.width - this.display.measureText(this.display.getString(191), 0, true) >> 1, this.display.height - this.display.bigLineHeight >> 1, 0, 0, 0, 0);
                return;
            }
            int height3 = 0;
            int n47 = 0;
            if (this.cupBackImage != null) {
                height3 = this.cupBackImage.getHeight();
                n47 = this.cupBackImage.getWidth();
            }
            // cupBackImage also holds four frames, and cursor picks one, so cursor must be 0..3
            // for the clip to show image content. Without the image, its height and width stay 0
            // and only the text is laid out.
            n2 = this.display.width - (n47 >> 2) >> 1;
            int n16;
            // Title and image are centred vertically, but never placed above marginTop.
            if ((n16 = this.display.height - height3 - this.display.bigLineHeight >> 1) < this.marginTop) {
                n16 = this.marginTop;
            }
            this.display.drawText(g, this.display.getString(191), this.display.width - this.display.measureText(this.display.getString(191), 0, true) >> 1, n16, 0, 0, 0, 0);
            n16 += this.display.bigLineHeight - 2;
            if (this.cupBackImage != null) {
                g.setClip(n2, n16, n47 >> 2, height3);
                g.drawImage(this.cupBackImage, n2 - this.cursor * (n47 >> 2), n16, 20);
            }
            n16 += height3 + this.display.smallLineHeight - 2;
            for (int n49 = 0; n49 < this.lines.length; ++n49) {
                this.display.drawText(g, this.lines[n49], this.display.width - this.display.measureText(this.lines[n49], 0, false) >> 1, n16 + (this.display.smallLineHeight + 2) * n49, 0, 16, 0, 0);
            }
        }
        // tickCount & 6 is 0, 2, 4 or 6, so this holds in ticks 4..7 of each 8, the same phase as
        // the arrows. The highlight uses the position stored by whichever branch last matched
        // boardX.
        if (this.hasHit && (this.subState == 301 || this.subState == 300 || this.subState == 303 || this.subState == 302) && (this.display.tickCount & 0x6) > 3) {
            // On narrow table screens the label is redrawn at the stored spot instead of drawing a
            // box.
            if (this.display.width < 176 && this.subState == 300) {
                this.display.drawText(g, this.labels[this.cards[this.markedRow][0]], this.barWidth - 1, this.barHeight + 2, 0, 16, 0, 0);
                return;
            }
            g.setColor(this.display.colorDim);
            // This is a 13 by 11 outline one pixel outside the 12 by 10 shape; the 14 by 12 clip
            // just covers it.
            this.display.clipToArea(g, this.barWidth - 1, this.barHeight - 1, 14, 12);
            g.drawRect(this.barWidth - 1, this.barHeight - 1, 13, 11);
        }
    }
}
