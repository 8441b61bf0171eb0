import javax.microedition.lcdui.Graphics;

public final class SubScreen
{
    public GameCanvas display;
    public int index;
    public int mode;
    private int[] columnPositions;
    private int marginTop;
    private int bottomInset;
    private String[] lines;
    private int selectionState;
    private int spacing;

    private void drawItems(Graphics g, int phase) {

        int itemHeight = this.display.smallLineHeight + 2;
        boolean paginated = false;

        // The last row has no 2-pixel gap below it, so n rows need n * itemHeight - 2 pixels.
        int totalHeight = itemHeight * this.lines.length - 2;
        // One row height is held back from the view; the result is how tall the row area may be
        // before the list must scroll.
        int viewHeight = this.display.height - itemHeight - this.marginTop - this.bottomInset;
        int startY = 0;

        if (totalHeight > viewHeight) {
            paginated = true;
            // The row count is rounded down to whole rows before centring: with height 128,
            // margins 20 and 20 and itemHeight 12, viewHeight is 76, six rows take 72, so startY
            // is 20 + (88 - 72) / 2 = 28.
            startY = this.marginTop + (this.display.height - this.marginTop - this.bottomInset - viewHeight / itemHeight * itemHeight >> 1);

            if (startY < this.marginTop) {
                startY = this.marginTop + 2;
            }
            startY += 2;

            // On screens under 160 pixels tall, phase 0 lifts the list by half the bottom inset.
            if (this.display.height < 160 && phase == 0) {
                startY -= this.bottomInset >> 1;
            }
        }
        else {
            startY = this.marginTop + (viewHeight - totalHeight >> 1);
        }

        startY += (itemHeight >> 1) + 1;
        int k = 0;
        int limit = this.lines.length;
        if (paginated) {
            if (this.display.keyUp || this.display.key2Pressed) {
                this.display.key2Pressed = this.display.keyUp = false;
                this.cursor--;

                if (this.cursor < 0) {
                    this.cursor = 0;
                }
            }

            int visibleRows = viewHeight / itemHeight;

            if (this.display.keyDown || this.display.key8Pressed) {
                this.display.key8Pressed = this.display.keyDown = false;
                this.cursor++;

                // Clamps the first visible row so the last page is always full; with 10 lines and
                // 6 visible rows, cursor stays within 0..4.
                if (this.cursor >= this.lines.length - visibleRows) {
                    this.cursor = this.lines.length - visibleRows;
                }
            }

            k = this.cursor;
            limit = k + visibleRows;
        }
        else {
            this.cursor = 0;
        }

        // A marker is drawn above the list only when rows are hidden above it.
        if (this.cursor > 0) {
            this.display.drawText(g, "{", 0, startY - itemHeight + 3, 0, 16, 1, this.display.width - this.display.measureText("{", 0, false));
        }

        for (; k < limit; k++)
        {
            this.display.drawText(g, this.lines[k], 0, startY, 0, 16, 1, this.display.width - this.display.measureText(this.lines[k], 0, false));
            startY += itemHeight;
        }

        // The loop ends before the last line only when rows remain below, so this marker shows
        // only then.
        if (k != this.lines.length) {
            this.display.drawText(g, "}", 0, startY - 2, 0, 16, 1, this.display.width - this.display.measureText("}", 0, false));
        }
    }

    /**
     * Shared state: the first visible row in drawItems, and the edited character position in
     * editChar and drawCharPicker.
     */
    private int cursor;

    private boolean checkRedraw() {

        if (!this.display.needsRedraw && !this.display.needsRepaint && !this.display.key5Pressed)
        {
            return false;
        }

        this.display.refresh();
        // All three flags are cleared together, so any one of them leads to a single refresh.
        this.display.key5Pressed = this.display.needsRepaint = this.display.needsRedraw = false;
        return true;
    }

    private boolean consumeAccept()
    {
        // index takes mode on every call, whether or not an accept was pending.
        this.index = this.mode;

        if (this.display.acceptPending)
        {
            this.display.acceptPending = false;
            return true;
        }

        return false;
    }

    private void selectValue(int value)
    {
        for (int k = 0; k < this.columnPositions.length; k++)
        {
            if (this.columnPositions[k] == value)
            {
                this.index = k;
                return;
            }
        }

        // A value not found in columnPositions selects entry 0; duplicates resolve to the first
        // match.
        this.index = 0;
    }

    /**
     * Zero when idle; after a digit is typed, counts calls until the cursor advances on its own.
     */
    private int hoverIndex;

    private void editChar(int pos, int count, boolean digitsMode)
    {
        int lower = 65;
        int upper = 90;

        if (digitsMode)
        {
            if (this.display.key0Pressed)
            {
                this.display.key0Pressed = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '0');
            }
            else if (this.display.key1Pressed)
            {
                this.display.key1Pressed = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '1');
            }
            else if (this.display.key2Pressed)
            {
                // Each digit key also clears the direction flag it shares a key with, so one press
                // is not also taken as a move below.
                this.display.key2Pressed = this.display.keyUp = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '2');
            }
            else if (this.display.key3Pressed)
            {
                this.display.key3Pressed = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '3');
            }

            if (this.display.key4Pressed)
            {
                this.display.key4Pressed = this.display.keyLeft = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '4');
            }

            if (this.display.key5Pressed)
            {
                this.display.key5Pressed = this.display.needsRepaint = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '5');
            }

            if (this.display.key6Pressed)
            {
                this.display.key6Pressed = this.display.keyRight = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '6');
            }

            if (this.display.key7Pressed)
            {
                this.display.key7Pressed = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '7');
            }

            if (this.display.key8Pressed)
            {
                this.display.key8Pressed = this.display.keyDown = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '8');
            }

            if (this.display.key9Pressed)
            {
                this.display.key9Pressed = false;
                this.hoverIndex = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '9');
            }

            // after a digit is typed, advance the cursor automatically a few frames later
            if (this.hoverIndex > 0 && this.hoverIndex++ > 8)
            {
                this.display.keyRight = true;
                this.hoverIndex = 0;
            }
        }

        if (this.display.keyLeft)
        {
            this.display.keyLeft = false;

            // In digit mode the cursor will not step onto a blank to its left, so digits stay
            // contiguous.
            if (digitsMode && this.display.nameBuffer.charAt(this.cursor - 1 < 0 ? count - 1 : this.cursor - 1) == ' ')
            {
                return;
            }

            this.cursor--;

            if (this.cursor < pos)
            {
                this.cursor = count - 1;
            }
        }

        if (this.display.keyRight)
        {
            this.display.keyRight = false;

            // In digit mode the cursor cannot leave a blank cell; it must be filled first.
            if (digitsMode && this.display.nameBuffer.charAt(this.cursor) == ' ')
            {
                return;
            }

            this.cursor++;

            if (this.cursor >= count)
            {
                this.cursor = pos;
            }
        }

        char currentChar = this.display.nameBuffer.charAt(this.cursor);

        if (digitsMode)
        {
            lower = 48;
            upper = 57;
        }

        if (this.display.keyUp)
        {
            this.display.keyUp = false;

            if (currentChar == ' ')
            {
                currentChar = (char)lower;
            }
            else
            {
                currentChar++;

                if (currentChar > upper)
                {
                    // Wrapping past the end gives a blank only when that leaves no gap: never at
                    // position 0, and not in digit mode before a filled cell.
                    if (this.cursor == 0)
                    {
                        currentChar = (char)lower;
                    }
                    else if (digitsMode && this.cursor + 1 < count &&

                            this.display.nameBuffer.charAt(this.cursor + 1) != ' ')
                    {
                        currentChar = (char)lower;
                    }
                    else
                    {
                        currentChar = ' ';
                    }
                }
            }
        }

        if (this.display.keyDown)
        {
            this.display.keyDown = false;

            if (currentChar == ' ')
            {
                currentChar = (char)upper;
            }
            else
            {
                currentChar--;

                if (currentChar < lower)
                {
                    if (this.cursor == 0)
                    {
                        currentChar = (char)upper;
                    }
                    else if (digitsMode && this.cursor + 1 < count &&

                            this.display.nameBuffer.charAt(this.cursor + 1) != ' ')
                    {
                        currentChar = (char)upper;
                    }
                    else
                    {
                        currentChar = ' ';
                    }
                }
            }
        }

        this.display.nameBuffer.setCharAt(this.cursor, currentChar);
    }

    private void drawCharPicker(Graphics g, int top, int areaHeight, int count) {
        int xOffset = 0;
        int yOffset = 0;
        int y = top + (areaHeight - this.display.bigLineHeight >> 1);
        // horizontal positions in 8.8 fixed point, starting at x = 40
        int sx = 10240;
        int range = this.display.width - 80 << 8;
        // Spreads glyph centres from 40 to width - 40; width 176 and count 8 give step 3510, about
        // 13.7 pixels. A single glyph divides by 1 and sits at 40.
        int step = range / (count > 1 ? count - 1 : 1);

        for (int j = 0; j < count; ++j) {
            char ch = this.display.nameBuffer.charAt(j);
            int x = sx >> 8;

            if (j == this.cursor) {
                this.display.drawText(g, "{", x - (this.display.measureText("{", 0, false) >> 1),
                        y - 5,
                        0,
                        16, 0, 0);
                this.display.drawText(g, "}", x - (this.display.measureText("}", 0, false) >> 1),
                        y + 13,
                        0,
                        16, 0, 0);

                // blink the character under the cursor
                if ((this.display.tickCount & 0x7) < 3)
                {
                    x = -1;
                }
            }

            if (x != -1)
            {
                if (ch == ' ')
                {
                    // A blank is drawn as a 9-pixel-wide underline centred on x, with a
                    // full-screen clip set first.
                    g.setClip(0, 0, this.display.width, this.display.height);
                    g.setColor(0);
                    g.fillRect(x - 4, y + this.display.smallLineHeight - 2, 9, 3);
                    g.setColor(0xFFFF00);
                    g.fillRect(x - 4 + 1, y + this.display.smallLineHeight - 2 + 1, 7, 1);
                }
                else
                {
                    String text = new StringBuffer().append("").append(ch).toString();
                    int textX = x - (this.display.measureText(text, 0, true) >> 1);
                    this.display.drawText(g, text, textX, y, 0, 0, 0, 0);
                }
            }

            sx += step;
        }
    }
}
