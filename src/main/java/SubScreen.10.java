import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A vertical menu whose rows slide in one at a time, with a back-and-forth scroll for an over-long
 * selected label, plus the step that picks the player's opponent.
 */
public final class SubScreen {
    public GameCanvas display;
    private int cursor;
    public int mode;
    public int index;
    private int scrollOffset;
    private int gap;
    public byte[] headerData;
    public String[] itemNames;
    public String[] labels;
    private short[][] cards;
    private byte[] extras;
    private int count;
    private int columnCount;
    private int lastX;
    private int rowHeight;
    private int anchorX;
    private int columns;
    private ResourceReader[] particles;
    private ResourceReader layout;
    private int frameSlot;
    private int focusIndex;
    private int originY;
    private int itemWidth;
    private int lineColor;
    private int animFrame;
    public int activeMenu;
    private int borderColor;
    private int firstRowY;
    private int closeDelay;
    private int fadeLevel;
    private int alphaLevel;
    private int colorIndex;
    private int alignMode;
    private int borderColor2;
    private int iconSize;
    private int[] itemColors;
    private int[] itemSizes;
    private String[] iconNames;
    private boolean isAnimating;
    private Image headerImage;
    private Image rightIcon;
    private int gapX;
    private int gapY;
    private int borderWidth;
    private boolean hasIcons;
    private int depthOffset;
    private int itemPadding = 8;
    private int labelOffset;
    private int ellipsisWidth;
    private int minWidth;
    private int maxWidth;
    private int columnSpacing = 2;
    private int pauseLimit = 12;
    private int scrollItemIndex;
    private int endTime;
    private int maxHeight = 32;
    private Image arrowImage;
    private int arrowWidth;

    // Picks the opponent paired with the player's slot and copies both sides' data to the display.
    private void applyTransition() {
        int k = 0;
        // lastX selects which slots of each four-slot group face each other: case 1 pairs 0-1 and
        // 2-3, case 2 pairs 1-2 and 0-3, case 3 pairs 0-2 and 1-3. If boardX matches no slot,
        // boardIndex keeps its previous value.
        switch (lastX) {
        case 1:
            for (int pair = 0; pair < count; pair++) {
                int base = cursor * columnCount;
                if (display.boardX == cards[0 + base][0])
                    display.boardIndex = cards[1 + base][0];
                else if (display.boardX == cards[1 + base][0])
                    display.boardIndex = cards[0 + base][0];
                else if (display.boardX == cards[2 + base][0])
                    display.boardIndex = cards[3 + base][0];
                else if (display.boardX == cards[3 + base][0])
                    display.boardIndex = cards[2 + base][0];
            }
            break;

        case 2:
            for (int pair = 0; pair < count; pair++) {
                int base = cursor * columnCount;
                if (display.boardX == cards[1 + base][0])
                    display.boardIndex = cards[2 + base][0];
                else if (display.boardX == cards[2 + base][0])
                    display.boardIndex = cards[1 + base][0];
                else if (display.boardX == cards[0 + base][0])
                    display.boardIndex = cards[3 + base][0];
                else if (display.boardX == cards[3 + base][0])
                    display.boardIndex = cards[0 + base][0];
            }
            break;

        case 3:
            for (int pair = 0; pair < count; pair++) {
                int base = pair * columnCount;
                if (display.boardX == cards[0 + base][0])
                    display.boardIndex = cards[2 + base][0];
                else if (display.boardX == cards[2 + base][0])
                    display.boardIndex = cards[0 + base][0];
                else if (display.boardX == cards[1 + base][0])
                    display.boardIndex = cards[3 + base][0];
                else if (display.boardX == cards[3 + base][0])
                    display.boardIndex = cards[1 + base][0];
            }
            break;

        case 4:
            // extras is read in fours, each holding two pairs. Count 2 reads 24..27, count 4 reads
            // 16..23, and other counts read from 0 over count * 2 entries.
            int offset = 0;
            if (count == 2)
                offset = 24;
            else
            if (count == 4)
                offset = 16;
            for (int idx = 0; idx < count << 1; idx += 4) {
                if (display.boardX == extras[offset + idx])
                    display.boardIndex = extras[offset + idx + 1];
                else if (display.boardX == extras[offset + idx + 1])
                    display.boardIndex = extras[offset + idx];
                else if (display.boardX == extras[offset + idx + 2])
                    display.boardIndex = extras[offset + idx + 3];
                else if (display.boardX == extras[offset + idx + 3])
                    display.boardIndex = extras[offset + idx + 2];
            }

            break;

        case 5:
            if (count == 4) {
                if (display.boardX == extras[24])
                    display.boardIndex = extras[25];
                else if (display.boardX == extras[25])
                    display.boardIndex = extras[24];
                else if (display.boardX == extras[26])
                    display.boardIndex = extras[27];
                else if (display.boardX == extras[27])
                    display.boardIndex = extras[26];
            } else {
                for (int off = 0; off < 8; off += 4)
                    if (display.boardX == extras[16 + off])
                        display.boardIndex = extras[16 + off + 1];
                    else if (display.boardX == extras[16 + off + 1])
                        display.boardIndex = extras[16 + off];
                    else if (display.boardX == extras[16 + off + 2])
                        display.boardIndex = extras[16 + off + 3];
                    else if (display.boardX == extras[16 + off + 3])
                        display.boardIndex = extras[16 + off + 2];

            }
            break;

        case 6:
            if (display.boardX == extras[24])
                display.boardIndex = extras[25];
            else if (display.boardX == extras[25])
                display.boardIndex = extras[24];
            else if (display.boardX == extras[26])
                display.boardIndex = extras[27];
            else if (display.boardX == extras[27])
                display.boardIndex = extras[26];
            break;

        // Entries 28 and 29 face each other. The other member of the 24/25 pair and the other
        // member of the 26/27 pair face each other.
        case 7:
            byte pairFirst;
            if (extras[28] == extras[24])
                pairFirst = extras[25];
            else
                pairFirst = extras[24];
            byte pairSecond;
            if (extras[29] == extras[26])
                pairSecond = extras[27];
            else
                pairSecond = extras[26];
            if (display.boardX == extras[28])
                display.boardIndex = extras[29];
            else if (display.boardX == extras[29])
                display.boardIndex = extras[28];
            else if (display.boardX == pairFirst)
                display.boardIndex = pairSecond;
            else if (display.boardX == pairSecond)
                display.boardIndex = pairFirst;
            break;
        }
        // boardX and boardIndex both index labels, itemNames and headerData, so they must stay
        // within those arrays.
        display.playerPrefix = labels[display.boardX];
        display.opponentPrefix = labels[display.boardIndex];
        display.leftName = itemNames[display.boardX];
        display.rightName = itemNames[display.boardIndex];
        display.boardStartX = headerData[display.boardX];
        display.boardSpacing = headerData[display.boardIndex];
    }

    private void layout(int left, int top, int width, int height, String[] iconNames, int colorIdx, int fade, int alpha, int spare, int align, int menu, int extraWidth, Image headerImg, Image rightImg, boolean withIcons) {
        // left is stored in focusIndex, top in originY, width in itemWidth and height in
        // lineColor.
        focusIndex = left;
        originY = top;
        itemWidth = width;
        lineColor = height;
        fadeLevel = fade;
        alphaLevel = alpha;
        colorIndex = colorIdx;
        this.iconNames = iconNames;
        alignMode = align;
        itemSizes = null;
        itemColors = null;
        borderColor2 = 0;
        this.headerImage = headerImg;
        this.rightIcon = rightImg;
        this.hasIcons = withIcons;
        // The row pitch is the line height plus colorIdx spacing, and is replaced by the image
        // height when an image is given.
        iconSize = alpha < 8 ? (int) display.bigLineHeight : (int) display.smallLineHeight;
        closeDelay = iconSize + colorIndex;
        if (this.headerImage != null) {
            // Centres the image in the row, so a 100-wide row with a 60-pixel image starts 20
            // pixels in. gapY centres the text line vertically in the image.
            gapX = focusIndex + (itemWidth - this.headerImage.getWidth() >> 1);
            gapY = this.headerImage.getHeight() - (alphaLevel > 4 ? display.smallLineHeight : display.bigLineHeight) >> 1;
            closeDelay = this.headerImage.getHeight() + colorIndex;
            // With icons, a third of the image width becomes the text inset here, or the selected
            // row's starting shift for the right icon.
            if (this.hasIcons) {
                borderWidth = this.headerImage.getWidth() / 3;
                gapX = focusIndex;
                borderColor2 = borderWidth;
            }
        } else
        if (this.rightIcon != null) {
            gapX = focusIndex + (itemWidth - this.rightIcon.getWidth() >> 1);
            gapY = this.rightIcon.getHeight() - (alphaLevel > 4 ? display.smallLineHeight : display.bigLineHeight) >> 1;
            closeDelay = this.rightIcon.getHeight() + colorIndex;
            if (this.hasIcons) {
                borderWidth = this.rightIcon.getWidth() / 3;
                gapX = focusIndex;
                depthOffset = borderWidth;
            }
        }
        isAnimating = false;
        scrollItemIndex = 0;
        // The first row starts its slide from the right screen edge.
        endTime = display.screenWidth - focusIndex;
        isAnimating = true;
        ellipsisWidth = display.measureText("W", fadeLevel, alphaLevel <= 4) + extraWidth;
        minWidth = columnSpacing;
        maxWidth = 0;
        labelOffset = 0;
        // With no names, the item arrays stay null and the rest of the setup is skipped.
        if (this.iconNames == null)
            return;
        this.activeMenu = menu;
        animFrame = 0;
        borderColor = 0;
        itemSizes = new int[this.iconNames.length];
        itemColors = new int[this.iconNames.length];
        // Visible row count is the height minus one line above and one below, divided by the row
        // pitch, so closeDelay must not be zero. With 200 height, 16-pixel lines and pitch 20:
        // (200 - 32) / 20 = 8.
        animFrame = lineColor - (iconSize << 1);
        animFrame /= closeDelay;
        animFrame = animFrame >= this.iconNames.length ? this.iconNames.length : animFrame;
        // If only one item would be left out, all items are shown instead.
        if (animFrame + 1 == this.iconNames.length)
            animFrame = this.iconNames.length;
        // Centres the visible rows in the height. The spacing is added back once because the last
        // row has no gap after it. Height 200, 8 rows at pitch 20 and spacing 4 give top + (200 -
        // 160 + 4) / 2 = top + 22.
        firstRowY = originY + (lineColor - animFrame * closeDelay + colorIndex >> 1);
        int widest = 0;
        for (int idx = 0; idx < this.iconNames.length; idx++) {
            String label = this.iconNames[idx];
            int dotsWidth = display.measureText("...", fadeLevel, alphaLevel <= 4);
            itemColors[idx] = display.measureText(label, fadeLevel, alpha < 8);
            // itemColors holds each label's full width and itemSizes its x. Labels reaching within
            // 4 pixels of the inset right edge are clipped to leave room for "...".
            if (itemColors[idx] >= itemWidth - borderColor2 - 4)
                label = (new StringBuffer()).append(display.clipText(label, 0, fadeLevel, alphaLevel, (itemWidth - borderColor2 - dotsWidth) - 4)).append("...").toString();
            // alignMode 1 centres, 2 right-aligns, and anything else left-aligns after the inset.
            if (alignMode == 1)
                itemSizes[idx] = borderColor2 + (focusIndex + (itemWidth - display.measureText(label, fadeLevel, alpha < 8) >> 1));
            else
            if (alignMode == 2)
                itemSizes[idx] = (focusIndex + itemWidth) - borderColor2 - display.measureText(label, fadeLevel, alpha < 8);
            else
                itemSizes[idx] = focusIndex + borderColor2;
        }

        // An out-of-range selection falls back to the first item.
        if (this.activeMenu >= this.iconNames.length)
            this.activeMenu = 0;
        // A selection past the first page opens at the top of the window, clamped so the window
        // stays full. With 10 items, 4 rows and selection 8, the first visible index is 6.
        if (this.activeMenu >= animFrame) {
            borderColor = this.activeMenu;
            if (borderColor + animFrame >= this.iconNames.length)
                borderColor = this.iconNames.length - animFrame;
        }
    }

    private void setItem(int index, String text) {
        // Only the upper bound is checked. layout must have run with a non-null list so the width
        // arrays exist.
        if (index >= iconNames.length)
            return;
        iconNames[index] = text;
        int dotsWidth = display.measureText("...", fadeLevel, alphaLevel <= 4);
        itemColors[index] = display.measureText(text, fadeLevel, alphaLevel < 8);
        if (itemColors[index] >= itemWidth - borderColor2 - 4)
            text = (new StringBuffer()).append(display.clipText(text, 0, fadeLevel, alphaLevel, (itemWidth - dotsWidth - borderColor2) - 4)).append("...").toString();
        if (alignMode == 1)
            itemSizes[index] = borderColor2 + focusIndex + (itemWidth - display.measureText(text, fadeLevel, alphaLevel < 8) >> 1);
        else
        if (alignMode == 2)
            itemSizes[index] = (focusIndex + itemWidth) - borderColor2 - display.measureText(text, fadeLevel, alphaLevel < 8);
        else
            itemSizes[index] = focusIndex + borderColor2;
    }

    private void scroll() {
        // The selected row's shift grows by 8 per call and snaps to the full borderWidth once past
        // half of it. With 30 it goes 0, 8, 16, 30.
        depthOffset += itemPadding;
        if (depthOffset > borderWidth >> 1)
            depthOffset = borderWidth;
        isAnimating = true;
        if (scrollItemIndex < animFrame) {
            // Rows slide in from the right, 32 pixels per call. With a 240-pixel screen and a left
            // edge of 20, a row takes 7 calls. Input is ignored until every visible row has
            // arrived.
            endTime -= maxHeight;
            if (endTime < 0) {
                scrollItemIndex++;
                endTime = display.screenWidth - focusIndex;
            }
            return;
        }
        isAnimating = false;
        if (display.upPressed || display.upHeld) {
            display.upPressed = false;
            display.upHeld = false;
            // At the first item, an up press is consumed with no change.
            if (activeMenu == 0)
                return;
            activeMenu--;
            depthOffset = 0;
            labelOffset = 0;
            maxWidth = 0;
            minWidth = columnSpacing;
            // Moves the window one row so the selection stays visible.
            if (activeMenu < borderColor)
                borderColor--;
            if (activeMenu < 0) {
                activeMenu = 0;
                borderColor = 0;
            }
            if (activeMenu < borderColor)
                activeMenu = borderColor;
        } else
        if (display.downPressed || display.downHeld) {
            display.downPressed = false;
            display.downHeld = false;
            if (activeMenu == iconNames.length - 1)
                return;
            activeMenu++;
            depthOffset = 0;
            labelOffset = 0;
            maxWidth = 0;
            minWidth = columnSpacing;
            // Moves the window one row so the selection stays visible.
            if (activeMenu - borderColor >= animFrame)
                borderColor++;
            if (activeMenu >= iconNames.length) {
                activeMenu = iconNames.length - 1;
                borderColor = iconNames.length - animFrame;
            }
            if (activeMenu >= borderColor + animFrame)
                activeMenu = (borderColor + animFrame) - 1;
        }
        // Long selected labels scroll back and forth after a short pause.
        if (itemColors[activeMenu] > (itemWidth - borderColor2) - 4 && labelOffset++ > pauseLimit) {
            maxWidth -= minWidth;
            // The scroll reverses once the label has moved left by its hidden overflow, or once a
            // rightward sweep passes 0. A 150-pixel label in a 100-pixel visible window stops at
            // -50. Each reversal restarts the pause.
            if (minWidth > 0 && maxWidth < -(itemColors[activeMenu] - ((itemWidth + depthOffset) - borderColor2 - 4 - ellipsisWidth)) || minWidth < 0 && maxWidth > 0) {
                minWidth = -minWidth;
                labelOffset = 0;
            }
        }
    }

    private void paint2(Graphics graphics) {
        Object unused = null;
        int markY = 0;
        if (mode == 500)
            markY = 1;
        // Mode 500 skips the background and figures. markY serves as that flag before it holds the
        // selected row's y.
        if (markY == 0) {
            drawBackground(graphics);
            if (particles != null) {
                // Animated figure drawn as line segments read from the current frame's data.
                frameSlot = display.tickCount % 8;
                ResourceReader lg;
                (lg = particles[frameSlot]).position = 0;
                int starCount = lg.readUByte();
                graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                graphics.setColor(0);
                int sizeBase;
                // scale is 8.8 fixed point against a width-plus-height sum of 560. A 240 by 320
                // screen gives 256, a factor of 1. Every stored coordinate is multiplied by it and
                // shifted right by 8.
                int scale = (sizeBase = (display.screenWidth + display.screenHeight) * 256) / 560;
                int figureHeight = 145 * scale >> 8;
                int baseX = display.screenWidth / 30;
                int baseY = display.screenHeight - figureHeight - display.screenHeight / 30;
                for (int p = 0; p < starCount; p++)
                    graphics.drawLine((lg.readUByte() * scale >> 8) + baseX, (lg.readUByte() * scale >> 8) + baseY, (lg.readUByte() * scale >> 8) + baseX, (lg.readUByte() * scale >> 8) + baseY);

                // phase cycles through 0..1079. lift bounces during the first 540, each later
                // third at half the previous height, and is zero afterwards.
                int phase = display.tickCount * 8192 / 360 % 1080;
                int driftX = 0;
                int lift = 0;
                if (phase < 540) {
                    int amplitude;
                    if ((amplitude = GameCanvas.lookupSin(phase) >> 4) < 0)
                        amplitude = -amplitude;
                    if (phase > 180)
                        amplitude >>= 1;
                    if (phase > 360)
                        amplitude >>= 1;
                    lift = amplitude * scale >> 8;
                }
                int wave;
                if (phase < 680)
                    wave = GameCanvas.lookupSin(phase * 90 / 680) * 128 >> 8;
                else
                    wave = (1080 - phase) * 128 / 400;
                int waveDist = wave * scale >> 8;
                ResourceReader layout;
                (layout = this.layout).position = 0;
                int starCount2 = layout.readUByte();
                graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                graphics.setColor(0);
                int lw = 28 * scale >> 8;
                int startX = baseX + ((102 * scale >> 8) + waveDist);
                int startY = display.screenHeight - lw - display.screenHeight / 30 - lift;
                for (int k2 = 0; k2 < starCount2; k2++)
                    graphics.drawLine((layout.readUByte() * scale >> 8) + startX, (layout.readUByte() * scale >> 8) + startY, (layout.readUByte() * scale >> 8) + startX, (layout.readUByte() * scale >> 8) + startY);

            }
        }
        int slide = 0;
        for (int row = 0; row < animFrame; row++) {
            int itemIdx = borderColor + row;
            int rowY = firstRowY + row * closeDelay;
            String label = iconNames[itemIdx];
            // Rows not yet slid in are skipped, and the sliding row is drawn endTime pixels to the
            // right. Earlier rows, and all rows once sliding ends, are drawn in place.
            if (row > scrollItemIndex)
                continue;
            if (row == scrollItemIndex)
                slide = endTime;
            int textShift = 0;
            // Labels wider than the row are cut with "...". The selected label instead shows the
            // part starting at the scroll offset maxWidth.
            if (itemColors[itemIdx] > (itemWidth + (itemIdx != activeMenu ? 0 : depthOffset)) - borderColor2 - 4) {
                if (itemIdx != activeMenu) {
                    label = (new StringBuffer()).append(display.clipText(label, 0, fadeLevel, alphaLevel, ((itemWidth - borderColor2) - 4) - display.measureText("...", fadeLevel, alphaLevel <= 4))).append("...").toString();
                } else {
                    textShift = display.findTextFit(label, maxWidth, fadeLevel, alphaLevel);
                    label = display.clipText(iconNames[itemIdx], maxWidth, fadeLevel, alphaLevel, ((itemWidth + depthOffset) - borderColor2 - 4) - ellipsisWidth);
                }
            }
            if (itemIdx == activeMenu) {
                drawBorderImage(graphics, (slide + gapX) - depthOffset, rowY, slide + focusIndex + itemWidth, headerImage);
                int clipX = (gapX - borderWidth) - arrowWidth;
                if (rightIcon != null) {
                    graphics.setClip(arrowWidth, rowY - (rightIcon.getHeight() >> 1), clipX, rightIcon.getHeight());
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawImage(rightIcon, (arrowWidth + clipX) - rightIcon.getWidth(), rowY - (rightIcon.getHeight() >> 1), 20);
                }
                markY = rowY;
                int textY = rowY + gapY;
                display.drawText(graphics, label, (slide + itemSizes[itemIdx] + textShift) - depthOffset, textY, fadeLevel, alphaLevel, 0, 0);
                continue;
            }
            drawBorderImage(graphics, slide + gapX, rowY, slide + focusIndex + itemWidth, headerImage);
            int textY = rowY + gapY;
            display.drawText(graphics, label, slide + itemSizes[itemIdx], textY, fadeLevel, alphaLevel, 0, 0);
        }

        drawTiles(graphics, firstRowY - (closeDelay >> 2), animFrame * closeDelay + (closeDelay >> 1));
        if (isAnimating)
            return;
        // Shown on four of every eight ticks, and only after sliding has finished. The left half
        // goes at x 0 and the right half at the list's right edge.
        if (arrowImage != null && (display.tickCount & 7) > 3) {
            int halfWidth = arrowImage.getWidth() >> 1;
            arrowImage.getHeight();
            headerImage.getHeight();
            graphics.setClip(0, markY, halfWidth, arrowImage.getHeight());
            graphics.drawImage(arrowImage, 0, markY, 20);
            graphics.setClip(focusIndex + itemWidth - halfWidth, markY, halfWidth, arrowImage.getHeight());
            // Drawing the image halfWidth further left puts its right half inside the clip.
            graphics.drawImage(arrowImage, focusIndex + itemWidth - halfWidth - halfWidth, markY, 20);
        }
        // The markers appear only when items are hidden above or below the window.
        if (borderColor > 0)
            display.drawText(graphics, "{", focusIndex + (itemWidth - display.measureText("{", fadeLevel, alphaLevel <= 4) >> 1), firstRowY - iconSize, 0, alphaLevel, 0, 0);
        if (borderColor + animFrame < iconNames.length)
            display.drawText(graphics, "}", focusIndex + (itemWidth - display.measureText("{", fadeLevel, alphaLevel <= 4) >> 1), (firstRowY + animFrame * closeDelay) - colorIndex, 0, alphaLevel, 0, 0);
    }

}
