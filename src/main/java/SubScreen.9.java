import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SubScreen draws the menu and info screens chosen by mode, and by subState within some modes.
 */
public final class SubScreen
{
    public GameCanvas display;
    private int       cursor;
    public int        mode;
    /**
     * Entries are compared against menu ids such as 125 or 161. A match draws that row
     * highlighted.
     */
    private int[]     columnPositions;
    public int        index;
    private int       gap;
    private int       scrollOffset;
    private int       subState;
    private boolean   completed;
    private boolean   cancelPressed;
    private String[]  lines;
    public ResourceReader assets;
    public byte[]     bodyData;
    public String[]   itemNames;
    private int       count;
    private int       titleWidth;

    private int labelPadding;
    private int gap2;
    private int itemCount;
    private int columnCount;
    private int rowHeight;
    private int marginTop;
    private int areaHeight;
    private int barHeight;

    private Image     backgroundImage;
    private Image     cursorImage;
    private Image     cardImage;
    private Image     cupBackImage;
    private AnimatedSprite labelView;
    /**
     * This array must hold at least 11 entries, one per dot.
     */
    private byte[]    dotColors;
    public int        activeMenu;
    private Image     bannerImage;

    private int contentHeight;
    private int boxX;
    private int originY2;
    private int panelWidth;
    private int boundsHeight;
    private int listX;
    private int buttonY;
    private int delay;
    private int duration;

    /**
     * paint dispatches on mode. Some modes read the key flags here, and some store layout values
     * in fields that later screens reuse.
     */
    public final void paint(Graphics g)
    {
        // These states skip the black clear and draw only the background, frame and items.
        if (mode == 8 || completed || cancelPressed) {
            drawBackground(g);
            drawFrame(g, boxX, originY2, panelWidth, boundsHeight, false);
            // While the intro plays, only the frame is drawn. Every screen below returns at this
            // point for the same reason.
            if (display.introPlaying) return;
            drawItems(g, 1);
            return;
        }

        // The clip is reset first so the black clear covers the whole screen, whatever clip an
        // earlier draw left.
        g.setClip(0, 0, display.width, display.height);
        g.setColor(0);
        g.fillRect(0, 0, display.width, display.height);

        // ---- Per-screen body draw ------------------------------------------
        if (mode == 3) {
            g.setColor(display.colorSky);
            g.fillRect(0, 0, display.width, display.height);
            // Subtraction binds tighter than >>, so this is (screen - image) / 2, which centres
            // the image. For width 176 and an image 160 wide, x = 8. Anchor 20 is TOP|LEFT.
            g.drawImage(backgroundImage,
                display.width  - backgroundImage.getWidth()  >> 1,
                display.height - backgroundImage.getHeight() >> 1, 20);
        }
        else if (mode == 4 || mode == 164) {
            paint2(g);
        }
        else if (mode == 5 || mode == 7) {
            paint2(g);
        }
        else if (mode == 6) {
            g.drawImage(backgroundImage,
                display.width  - backgroundImage.getWidth()  >> 1,
                display.height - backgroundImage.getHeight() >> 1, 20);
            // The banner is drawn only when it takes less than a third of the screen height.
            if (bannerImage.getHeight() < display.height / 3) {
                g.drawImage(bannerImage,
                    display.width - bannerImage.getWidth() >> 1, 0, 20);
            }
        }
        else if (mode == 504) {
            drawBackground(g);
        }
        else if (mode == 500) {
            drawTitleBar(g);
            paint2(g);
            drawFrame(g, boxX, originY2, panelWidth, boundsHeight, false);
            if (display.introPlaying) return;
            // This label sits one small line below the frame top. The score label sits two lines
            // above the frame bottom.
            drawLabel(g, boxX, originY2 - 1 + display.smallLineHeight,
                panelWidth, display.smallLineHeight, "<>",
                display.getString(198), true, 16);
            drawLabel(g, boxX, originY2 + 1 + boundsHeight - (display.smallLineHeight << 1),
                panelWidth, display.smallLineHeight, "<>",
                Integer.toString(display.sessionScore), true, 16);
        }
        else if (mode == 503) {
            drawTitleBar(g);

            // ── High-score table, scrolled with the up/down keys ──────────
            int listY = 50 * display.height / 208;
            if (listY < marginTop + display.bigLineHeight) {
                listY = marginTop + display.bigLineHeight + 4;
            }
            int rowGap = 4 + display.smallLineHeight;
            int rowLimit = display.height - 40;
            // Clipping from y = 30 keeps the list rows off the top 30 pixels.
            g.setClip(0, 30, display.width, display.height);
            g.setColor(0);
            // The list body is 132 pixels wide and centred. For width 176, bodyX is 22, and 32
            // after the rank indent below.
            int bodyX  = display.width - 132 >> 1;
            String scrollMark = null;

            // cursor is the first visible row. The key flags are cleared as they are used, so one
            // press moves one row. The up key is handled only while cursor > 0, so cursor never
            // goes below 0.
            if (cursor > 0) {
                if (display.keyUp) {
                    display.keyUp = false;
                    cursor--;
                }
                scrollMark = "{";
                display.drawText(g, scrollMark, 0,
                    listY, 0, 20, 1,
                    display.width - display.measureText(scrollMark, 0, false));
            }

            int textY = listY + rowGap;
            bodyX += 10;
            int i;
            for (i = cursor; i < 8;  i++) {
                // This leaves paint, not just the loop. With fewer than 8 names the down marker
                // and down-key handling below are never reached.
                if (i >= display.scoreNames.length) return;
                String entry = Integer.toString(i + 1) + ".";
                // The rank number is right-aligned to bodyX + 10.
                display.drawText(g, entry,
                    10 - display.measureText(entry, 0, false) + bodyX, textY,
                    0, 16, 0, 0);
                display.drawText(g, display.scoreNames[i],
                    bodyX + 12, textY, 0, 16, 0, 0);
                entry = Integer.toString(display.scoreValues[i]);
                display.drawText(g, entry,
                    display.width - bodyX - display.measureText(entry, 0, false),
                    textY, 0, 16, 0, 0);
                textY += rowGap;
                // The loop stops once the next row would pass 40 pixels from the bottom.
                if (textY >= rowLimit) break;
            }
            // After a break, i is the last row drawn, so this makes it the first row not drawn. If
            // the loop ran out at 8, i becomes 9. Either way the down marker and the down key act
            // only while entries remain below.
            i++;
            if (i < 8) {
                if (display.keyDown) {
                    display.keyDown = false;
                    cursor++;
                }
                scrollMark = "}";
                display.drawText(g, scrollMark, 0, textY - 2,
                    0, 20, 1,
                    display.width - display.measureText(scrollMark, 0, false));
            }
        }
        else if (mode == 506) {
            drawBackground(g);
            drawCharPicker(g, contentHeight >> 1, display.height, 11);
            for (int k = 0; k < lines.length; k++) {
                display.drawText(g, lines[k], 0,
                    contentHeight + 2 + k * display.bigLineHeight, 0, 0, 1,
                    display.width - display.measureText(lines[k], 0, true));
            }
        }
        else if (mode == 507) {
            drawBackground(g);
            drawCharPicker(g, contentHeight >> 1, display.height, 5);
            for (int k = 0; k < lines.length; k++) {
                display.drawText(g, lines[k], 0,
                    contentHeight + 2 + k * display.bigLineHeight, 0, 0, 1,
                    display.width - display.measureText(lines[k], 0, true));
            }
        }
        else if (mode == 120) {
            int iconW = 0, iconH = 0;
            int halfW = 0, halfH = 0, imgW = 0, imgH = 0;
            int xl0 = 0, xl1 = 0;

            if (subState == 120) {
                drawTitleBar(g);
                int bodyX = boxX + labelPadding;
                int bodyY = originY2;

                // The icon box used to scale dot coordinates depends on the image width: 90 gives
                // 60x50, 69 gives 46x38, and any other width gives 22x18.
                if (cursorImage.getWidth() == 90) {
                    iconW = 60; iconH = 50;
                } else if (cursorImage.getWidth() == 69) {
                    iconW = 46; iconH = 38;
                } else {
                    iconW = 22; iconH = 18;
                }
                halfW = iconW >> 1;
                halfH = iconH >> 1;
                imgW  = cursorImage.getWidth();
                imgH  = cursorImage.getHeight();

                drawFrame(g, boxX, originY2, panelWidth, boundsHeight, true);
                if (display.introPlaying) return;

                int col0H = rowHeight;
                // columnCount holds the vertical offset that centres a small text line in a row.
                // For rowHeight 20 and smallLineHeight 12, it is 4.
                columnCount = col0H - display.smallLineHeight >> 1;

                display.drawShape(g, bodyX,
                    bodyY + (col0H - 10 >> 1), 12, 10, display.coins);
                display.drawText(g, display.playerName,
                    bodyX + 12 + labelPadding,
                    bodyY + columnCount, 0, 16, 0, 0);

                bodyY += rowHeight;
                bodyX = boxX + (panelWidth - imgW >> 1);
                g.setClip(0, 0, display.width, display.height);
                g.drawImage(cursorImage, bodyX, bodyY, 20);

                // The record for bestScore starts at 77 * bestScore. It holds 11 three-byte
                // entries. This first pass keeps only the third byte of each entry, the colour.
                // The position must be set back to the same start before the second pass reads the
                // coordinates.
                assets.position = 77 * display.bestScore;
                for (int k = 0; k < 11; k++) {
                    assets.readByte();
                    assets.readByte();
                    dotColors[k] = assets.readByte();
                }

                // This reset is needed because the colour pass above left position 33 bytes past
                // the start of the record.
                assets.position = 77 * display.bestScore;
                for (int k = 0; k < 11; k++) {
                    // The first byte is a percentage of the icon height and the second a
                    // percentage of the icon width, each moved back 2 pixels. Subtracting the half
                    // sizes then measures from the icon centre. For a byte of 50 and iconH 50:
                    // 50*50/100 - 2 = 23, and 23 - 25 = -2.
                    int row = (assets.readByte() * (halfH << 1)) / 100 - 2;
                    int col = (assets.readByte() * (halfW << 1)) / 100 - 2;
                    assets.readByte();
                    col -= halfW;
                    row -= halfH;
                    // Rotate by 45 degrees (181/256) and flatten vertically
                    xl0 = col * 181 >> 8;
                    xl1 = row * 181 >> 8;
                    int rx = xl0 + xl1;
                    int ry = (xl1 - xl0) / 3;
                    rx += imgW >> 1;
                    ry += imgH >> 1;

                    // Only colours 0 to 3 change the pen. Any other value keeps the current
                    // colour, which may be the outline colour left by the previous dot.
                    switch (dotColors[k]) {
                        case 0: g.setColor(display.colorWarn); break;
                        case 1: g.setColor(display.colorOk);   break;
                        case 2: g.setColor(display.colorBad);  break;
                        case 3: g.setColor(display.colorHeader); break;
                    }
                    g.fillRect(bodyX + rx - 1, bodyY + ry - 1, 2, 2);

                    // Outline the dot on the larger images
                    if (cursorImage.getWidth() >= 69) {
                        g.setColor(display.colorFooter);
                        g.fillRect(bodyX + rx - 1, bodyY + ry - 2, 2, 1);
                        g.fillRect(bodyX + rx - 1, bodyY + ry + 1, 2, 1);
                        g.fillRect(bodyX + rx - 2, bodyY + ry - 1, 1, 2);
                        g.fillRect(bodyX + rx + 1, bodyY + ry - 1, 1, 2);
                    }
                }

                int statsW = panelWidth;
                // The label rows start below the image. With the small image they move up by one
                // row.
                int statsH = columnCount + (rowHeight << 1) + bodyY;
                if (cursorImage.getWidth() < 69) {
                    statsH -= rowHeight;
                }

                // Highlighting is true when the active menu entry is the given id: 125, 126 or 127
                // here.
                drawLabel(g, boxX, statsH + 2, panelWidth, display.smallLineHeight,
                    "", display.getString(51 + display.bestScore),
                    columnPositions[activeMenu] == 125, 16); statsH += rowHeight;
                drawLabel(g, boxX, statsH, panelWidth, display.smallLineHeight,
                    "", display.getString(61 + display.lastScore),
                    columnPositions[activeMenu] == 126, 16); statsH += display.smallLineHeight << 1;

                // When flag 7 is -1, the bottom button is not drawn.
                if (display.getFlag(7) == -1) return;

                int bottomBtnH = display.smallLineHeight + 4;
                g.setClip(boxX, statsH, statsW, bottomBtnH);
                g.setColor(display.colorAccent);
                g.fillRect(boxX, statsH, statsW, bottomBtnH);
                g.setColor(display.colorHighlight);
                g.drawRect(boxX, statsH, statsW - 1, bottomBtnH - 1);

                drawLabel(g, boxX + (statsW - display.measureText(display.getString(50), 0, false) >> 1),
                    statsH + 2, panelWidth, display.smallLineHeight,
                    display.getString(50), "", columnPositions[activeMenu] == 127, 16);
            }
            else if (subState == 121) {
                drawTitleBar(g);
                drawFrame(g, boxX, originY2, panelWidth, boundsHeight, true);
                if (display.introPlaying) return;

                drawCharPicker(g, originY2, boundsHeight, 10);
                display.drawText(g, display.getString(44), boxX,
                    originY2 - display.smallLineHeight - (gap2 >> 1),
                    0, 16, 0, 0);

                // Screens shorter than 176 do not get the two buttons below the picker.
                if (display.height < 176) return;

                buttonY = originY2 + boundsHeight + gap2 + display.smallLineHeight;
                duration = 10 + (gap2 << 1);
                g.setClip(listX, buttonY, delay, duration);
                g.setColor(display.colorAccent);
                g.fillRect(listX, buttonY, delay, duration);
                g.setColor(display.colorHighlight);
                g.drawRect(listX, buttonY, delay - 1, duration - 1);

                display.drawShape(g,
                    listX + (delay - 12 >> 1),
                    buttonY + (duration - 10 >> 1), 12, 10, display.coins);

                buttonY += duration + gap2 + display.smallLineHeight;
                duration = 32 + (gap2 << 1);
                g.setClip(listX, buttonY, delay, duration);
                g.setColor(display.colorAccent);
                g.fillRect(listX, buttonY, delay, duration);
                g.setColor(display.colorHighlight);
                g.drawRect(listX, buttonY, delay - 1, duration - 1);

                // The frame is set again on every paint, so the sprite does not carry animation
                // state over from another screen.
                labelView.frame      = 58;
                labelView.frameTimer = 2;
                labelView.nextFrame();
                // The 64x64 sprite is centred in the button.
                labelView.paint(g,
                    listX + (delay - 64 >> 1),
                    buttonY + (duration - 64 >> 1));
            }
            else if (subState == 123) {
                drawTitleBar(g);
                int prevX = boxX, prevY = originY2, prevW = panelWidth,
                    prevH = boundsHeight;
                if (display.height >= 176) {
                    if (!display.introPlaying) {
                        g.setClip(prevX, prevY, prevW, prevH);
                        g.setColor(display.colorAccent);
                        g.fillRect(prevX, prevY, prevW, prevH);
                        g.setColor(display.colorHighlight);
                        g.drawRect(prevX, prevY, prevW - 1, prevH - 1);
                        display.drawText(g, display.playerName,
                            prevX + (prevW - display.measureText(display.playerName, 0, true) >> 1),
                            prevY + (prevH - display.bigLineHeight >> 1),
                            0, 0, 0, 0);
                    }
                    buttonY  = originY2 + boundsHeight + gap2 + display.smallLineHeight;
                    duration = 10 + (gap2 << 1);
                } else {
                    // On short screens there is no preview box, and the frame is centred in the
                    // content area by boundsHeight.
                    buttonY  = marginTop + (areaHeight - boundsHeight >> 1);
                }
                drawFrame(g, listX, buttonY, delay, duration, true);
                if (display.introPlaying) return;

                display.drawText(g, display.getString(46), listX,
                    buttonY - display.smallLineHeight - (gap2 >> 1),
                    0, 16, 0, 0);

                int arrLeftX = listX + (delay - 12 >> 1);
                int arrTopY  = buttonY + (duration - 10 >> 1);
                display.drawShape(g, arrLeftX, arrTopY, 12, 10, display.coins);

                // This blinks the arrows: they are shown for 4 ticks out of every 8.
                if ((display.tickCount & 7) > 3) {
                    int leftArrowW = display.measureText("<", 0, true);
                    int arrLeftI   = arrLeftX - leftArrowW - labelPadding;
                    int arrRightI  = labelPadding + 12 + arrLeftX;
                    display.drawText(g, "<", arrLeftI,
                        arrTopY + (10 - display.bigLineHeight >> 1),
                        0, 0, 0, 0);
                    display.drawText(g, ">", arrRightI,
                        arrTopY + (10 - display.bigLineHeight >> 1),
                        0, 0, 0, 0);
                }

                if (display.height < 176) return;

                buttonY = buttonY + duration + gap2 + display.smallLineHeight;
                duration = 32 + (gap2 << 1);
                g.setClip(listX, buttonY, prevW, duration);
                g.setColor(display.colorAccent);
                g.fillRect(listX, buttonY, prevW, duration);
                g.setColor(display.colorHighlight);
                g.drawRect(listX, buttonY, prevW - 1, duration - 1);
                labelView.frame      = 58;
                labelView.frameTimer = 2;
                labelView.nextFrame();
                labelView.paint(g,
                    listX + (delay - 64 >> 1),
                    buttonY + (duration - 64 >> 1));
            }
            else if (subState == 124) {
                drawTitleBar(g);
                int prevX = boxX, prevY = originY2, prevW = panelWidth,
                    prevH = boundsHeight;
                if (display.height >= 176) {
                    if (!display.introPlaying) {
                        g.setClip(prevX, prevY, prevW, prevH);
                        g.setColor(display.colorAccent);
                        g.fillRect(prevX, prevY, prevW, prevH);
                        g.setColor(display.colorHighlight);
                        g.drawRect(prevX, prevY, prevW - 1, prevH - 1);
                        display.drawText(g, display.playerName,
                            prevX + (prevW - display.measureText(display.playerName, 0, true) >> 1),
                            prevY + (prevH - display.bigLineHeight >> 1),
                            0, 0, 0, 0);
                    }
                    buttonY  = originY2 + boundsHeight + gap2 + display.smallLineHeight;
                    duration = 10 + (gap2 << 1);
                    if (!display.introPlaying) {
                        g.setClip(prevX, buttonY, prevW, duration);
                        g.setColor(display.colorAccent);
                        g.fillRect(prevX, buttonY, prevW, duration);
                        g.setColor(display.colorHighlight);
                        g.drawRect(prevX, buttonY, prevW - 1, duration - 1);
                        display.drawShape(g,
                            listX + (delay - 12 >> 1),
                            buttonY + (duration - 10 >> 1), 12, 10, display.coins);
                    }
                    buttonY = buttonY + duration + gap2 + display.smallLineHeight;
                } else {
                    buttonY = marginTop + (areaHeight - boundsHeight >> 1);
                }
                duration = 32 + (gap2 << 1);
                drawFrame(g, listX, buttonY, prevW, duration, true);
                if (display.introPlaying) return;

                display.drawText(g, display.getString(45), listX,
                    buttonY - display.smallLineHeight - (gap2 >> 1),
                    0, 16, 0, 0);

                int arrLeftX = listX + (delay - 64 >> 1);
                int arrTopY  = buttonY + (duration - 64 >> 1);
                // barHeight advances every second tick. Its low 3 bits cycle the sprite through
                // frames 56 to 63, each shown for 2 ticks.
                if ((display.tickCount & 1) == 1) {
                    barHeight++;
                }
                labelView.frame      = 56 + (barHeight & 7);
                labelView.frameTimer = 2;
                labelView.nextFrame();
                labelView.paint(g, arrLeftX, arrTopY);

                if ((display.tickCount & 7) > 3) {
                    int leftArrowW = display.measureText("<", 0, true);
                    // The arrows bracket the middle 32 pixels of the 64-pixel sprite, at offsets
                    // 16 and 48.
                    int arrLeftI   = arrLeftX + 16 - leftArrowW - labelPadding;
                    int arrRightI  = arrLeftX + 16 + 32 + labelPadding;
                    display.drawText(g, "<", arrLeftI,
                        arrTopY + (64 - display.bigLineHeight >> 1),
                        0, 0, 0, 0);
                    display.drawText(g, ">", arrRightI,
                        arrTopY + (64 - display.bigLineHeight >> 1),
                        0, 0, 0, 0);
                }
            }
        }
        else if (mode == 128) {
            if (subState == 128) {
                drawTitleBar(g);
                drawGrid(g);
                if (display.introPlaying) return;
                // This uses the button bounds held in the fields. paint does not set them for this
                // mode.
                g.setClip(listX, buttonY, delay, duration);
                g.setColor(display.colorAccent);
                g.fillRect(listX, buttonY, delay, duration);
                g.setColor(display.colorHighlight);
                g.drawRect(listX, buttonY, delay - 1, duration - 1);
                display.drawText(g, itemNames[cursor],
                    listX + (labelPadding << 1) + 12, buttonY + gap2,
                    0, 16, 0, 0);
                display.drawText(g,
                    display.getString(51 + bodyData[cursor]),
                    listX + (labelPadding << 1) + 12,
                    buttonY + duration - gap2 - display.smallLineHeight,
                    0, 16, 0, 0);
                display.drawShape(g,
                    listX + labelPadding,
                    buttonY + (duration - 10 >> 1), 12, 10, cursor);
            }
        }
        else if (mode == 127) {
            drawTitleBar(g);
            drawFrame(g, boxX, originY2, panelWidth, boundsHeight, true);
            if (display.introPlaying) return;

            int arrowX0 = boxX + (labelPadding << 2);
            int arrowY0 = originY2 + (gap2 << 1);
            if (cupBackImage == null) {
                // cardImage is a horizontal strip of four frames, so one frame is a quarter of its
                // width. With no cup image, the card box is centred in the panel. Otherwise it
                // sits 4 * labelPadding from the left.
                int halfImgW = (cardImage.getWidth() >> 2) + (labelPadding << 1);
                arrowX0 = boxX + (panelWidth - halfImgW >> 1);
            }
            g.setClip(0, 0, display.width, display.height);
            g.setColor(display.colorAccent);
            g.fillRect(arrowX0, arrowY0,
                (cardImage.getWidth() >> 2) + (labelPadding << 1),
                cardImage.getHeight() + (gap2 << 1));
            g.setColor(display.colorHighlight);
            g.drawRect(arrowX0, arrowY0,
                (cardImage.getWidth() >> 2) + (labelPadding << 1) - 1,
                cardImage.getHeight() + (gap2 << 1) - 1);

            // The arrows only appear when there is more than one item, and they blink for 4 ticks
            // out of every 8.
            if (itemCount > 1 && (display.tickCount & 7) > 3) {
                int leftArrowW = display.measureText("<", 0, true);
                int arrowTextY = arrowY0 + (cardImage.getHeight() + gap2 - display.bigLineHeight >> 1);
                display.drawText(g, "<",
                    arrowX0 - leftArrowW - labelPadding,
                    arrowTextY,
                    0, 0, 0, 0);
                display.drawText(g, ">",
                    arrowX0 + (cardImage.getWidth() >> 2) + (labelPadding << 1) + labelPadding,
                    arrowTextY,
                    0, 0, 0, 0);
            }

            // The card sits one labelPadding inside the box and one gap2 below its top edge. The
            // box starts at 2 * gap2, so the card starts at 3 * gap2.
            int cardX = boxX + (labelPadding << 2) + labelPadding;
            int cardY = originY2 + (gap2 << 1) + gap2;
            if (cupBackImage == null) {
                cardX = boxX + (panelWidth - (cardImage.getWidth() >> 2) - (labelPadding << 1) >> 1)
                          + labelPadding;
            }
            // The clip shows one frame, and the strip is shifted left by cursor frames. For a
            // 160-wide strip (40 per frame) and cursor 2, the strip is drawn at cardX - 80. cursor
            // must stay within 0..3.
            g.setClip(cardX, cardY, cardImage.getWidth() >> 2, cardImage.getHeight());
            g.drawImage(cardImage,
                cardX - cursor * (cardImage.getWidth() >> 2), cardY, 20);

            if (cupBackImage == null) {
                // textY centres a small line in the bottom 16 pixels of the frame. The lines stack
                // upward from there, so the last line always lands in that band.
                int textY = originY2 + boundsHeight - 16 + (16 - display.smallLineHeight >> 1);
                for (int k = 0; k < lines.length; k++) {
                    display.drawText(g, lines[k],
                        boxX + (panelWidth - display.measureText(lines[k], 0, false) >> 1),
                        textY + (display.smallLineHeight + 2) * k - (display.smallLineHeight + 2) * (lines.length - 1),
                        0, 16, 0, 0);
                }
            } else {
                int margin = labelPadding;
                // Screens narrower than 132 use a quarter of the usual margin.
                if (display.width < 132) margin = labelPadding >> 2;
                int cupX = boxX + panelWidth - (margin << 1) - (cupBackImage.getWidth() >> 2);
                int textY = originY2 + boundsHeight - 16 + (16 - display.smallLineHeight >> 1);
                int cupRowY = originY2 + boundsHeight - (gap2 << 1) - cupBackImage.getHeight();
                if (cupRowY + cupBackImage.getHeight() >= textY - (display.smallLineHeight + 2)) {
                    cupRowY += cupRowY + cupBackImage.getHeight() - textY - (display.smallLineHeight + 2);
                }
                g.setClip(cupX, cupRowY, cupBackImage.getWidth() >> 2, cupBackImage.getHeight());
                g.drawImage(cupBackImage,
                    cupX - cursor * (cupBackImage.getWidth() >> 2), cupRowY, 20);
                // The lines start one line above textY.
                for (int k = 0; k < lines.length; k++) {
                    display.drawText(g, lines[k], boxX + (margin << 2),
                        textY + (display.smallLineHeight + 2) * k - (display.smallLineHeight + 2),
                        0, 16, 0, 0);
                }
            }
        }
        else if (mode == 130) {
            paint2(g);
        }
        else if (mode == 140) {
            paint2(g);
        }
        else if (mode == 141) {
            paintSlot(g);
        }
        else if (mode == 142) {
            paintSlot(g);
        }
        else if (mode == 143) {
            paintScreen(g);
        }
        else if (mode == 144) {
            if (subState == 302) {
                drawBackground(g);
            } else if (subState == 303) {
                drawBackground(g);
            } else if (subState == 304) {
                drawBackground(g);

                int imgH = 0, imgW = 0;
                if (cupBackImage != null) {
                    imgH = cupBackImage.getHeight();
                    imgW = cupBackImage.getWidth();
                }
                // This centres the title, image and text block vertically, but never lets it start
                // above marginTop.
                int titleY = display.height - imgH - display.bigLineHeight >> 1;
                if (titleY < marginTop) {
                    titleY = marginTop;
                }
                display.drawText(g, display.getString(191),
                    display.width - display.measureText(display.getString(191), 0, true) >> 1,
                    titleY, 0, 0, 0, 0);

                titleY += display.bigLineHeight - 2;
                if (cupBackImage != null) {
                    // cupBackImage is also a four-frame strip. cursor picks the frame, and the
                    // clip limits drawing to that frame.
                    g.setClip(display.width - (imgW >> 2) >> 1, titleY, imgW >> 2, imgH);
                    g.drawImage(cupBackImage,
                        (display.width - (imgW >> 2) >> 1) - cursor * (imgW >> 2), titleY, 20);
                }
                titleY += imgH + display.smallLineHeight - 2;
                for (int k = 0; k < lines.length; k++) {
                    display.drawText(g, lines[k],
                        display.width - display.measureText(lines[k], 0, false) >> 1,
                        titleY + (display.smallLineHeight + 2) * k,
                        0, 16, 0, 0);
                }
            }
        }
        else if (mode == 145) {
            if (display.getFlag(38) == 141) {
                paintSlot(g);
            } else if (display.getFlag(38) == 142) {
                paintSlot(g);
            } else if (display.getFlag(38) == 143) {
                paintScreen(g);
            } else if (subState == 145) {
                display.drawText(g, "EVENT " + display.getFlag(38),
                    10, 0, 0, 0, 0, 0);
            }
        }
        else if (mode == 1453) {
            drawTitleBar(g);
            drawFrame(g, boxX, originY2, panelWidth, boundsHeight, true);
            if (display.introPlaying) return;

            display.drawText(g, display.getString(92), boxX,
                originY2 - (gap2 >> 1) - display.smallLineHeight,
                0, 16, 0, 0);

            drawLabel(g, boxX + labelPadding,
                originY2 + rowHeight
                    + (rowHeight - display.smallLineHeight >> 1),
                panelWidth - (labelPadding << 1), display.smallLineHeight,
                display.getString(68),
                Integer.toString(display.wins), true, 16);
        }
        else if (mode == 1451) {
            paint2(g);
        }
        else if (mode == 1452) {
            drawTitleBar(g);
            drawFrame(g, boxX, originY2, panelWidth, boundsHeight, true);
            if (display.introPlaying) return;

            display.drawText(g, display.getString(44), boxX,
                originY2 - (gap2 >> 1) - display.smallLineHeight,
                0, 16, 0, 0);
            drawCharPicker(g, originY2, boundsHeight, 10);
        }
        else if (mode == 150) {
            paint2(g);
        }
        else if (mode == 152 || mode == 166) {
            drawTitleBar(g);
            drawItems(g, 0);
        }
        else if (mode == 131) {
        }
        else if (mode == 1390) {
            drawTitleBar(g);
            drawItems(g, 0);
        }

        // ── Screens drawn after the per-screen body chain ──
        if (mode == 160) {
            drawTitleBar(g);
            drawFrame(g, boxX, originY2, panelWidth, boundsHeight, true);
            if (display.introPlaying) return;

            int bodyX = boxX + labelPadding;
            int bodyWidth = panelWidth - (labelPadding << 1);
            columnCount = rowHeight - display.smallLineHeight >> 1;

            // Screens 176 or wider show every entry on a single row and never scroll.
            if (display.width >= 176) {
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(70),
                    display.getString(23 + display.playerLevel),
                    columnPositions[activeMenu] == 161, 16); columnCount += rowHeight;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(26),
                    Integer.toString(display.speedSetting),
                    columnPositions[activeMenu] == 162, 16); columnCount += rowHeight;

                String soundValue = !display.soundOn
                    ? display.getString(19)
                    : (display.soundMode == 1
                        ? display.getString(21)
                        : display.getString(20));
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(22),
                    soundValue,
                    columnPositions[activeMenu] == 163, 16); columnCount += rowHeight;

                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(28),
                    "",
                    columnPositions[activeMenu] == 164, 16);
                // This is drawn at the same y as the row above, laying the value over the label
                // row. languageNames holds four entries per language, and languageIndex * 4 picks
                // the first of them.
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, ">",
                    display.languageNames[display.languageIndex << 2],
                    columnPositions[activeMenu] == 164, 16); columnCount += rowHeight;

                String hintsValue = display.optionFlag > 0
                    ? display.getString(18)
                    : display.getString(19);
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(16),
                    hintsValue,
                    columnPositions[activeMenu] == 1651, 16); columnCount += rowHeight;

                String lastScoresValue = display.hintsOn > 0
                    ? display.getString(18)
                    : display.getString(19);
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(17),
                    lastScoresValue,
                    columnPositions[activeMenu] == 1652, 16); columnCount += rowHeight;

                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(14),
                    "",
                    columnPositions[activeMenu] == 166, 16);
                return;
            }

            // Compact form for narrow screens: each entry takes two rows and the
            // list scrolls, starting at display.menuFirst.
            if (display.menuFirst > 0) {
                display.drawText(g, "{", 0,
                    originY2 + (16 - display.smallLineHeight >> 1),
                    0, 16, 1,
                    display.width - display.measureText("{", 0, false));
            }
            // The down marker shows while the list can still scroll. For itemCount 7 and
            // visibleRows 6, it shows while menuFirst < 3.
            if (display.menuFirst < itemCount - (display.visibleRows >> 1) - 1) {
                display.drawText(g, "}", 0,
                    originY2 + (16 - display.smallLineHeight >> 1) + boundsHeight - 16,
                    0, 16, 1,
                    display.width - display.measureText("}", 0, false));
            }

            // The first row is left empty, so the scroll marker drawn at the frame top does not
            // cover an entry.
            columnCount += rowHeight;
            if (display.menuFirst <= 0) {
                // This is columnCount + rowHeight > boundsHeight written out. paint returns at the
                // first row that would pass the frame bottom.
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(70) + ":",
                    "", columnPositions[activeMenu] == 161, 16);
                columnCount += rowHeight;
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, "",
                    display.getString(23 + display.playerLevel),
                    columnPositions[activeMenu] == 161, 16);
                columnCount += rowHeight;
            }
            if (display.menuFirst <= 1) {
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(26)
                        + ":", "",
                    columnPositions[activeMenu] == 162, 16);
                columnCount += rowHeight;
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, "",
                    Integer.toString(display.speedSetting),
                    columnPositions[activeMenu] == 162, 16);
                columnCount += rowHeight;
            }
            if (display.menuFirst <= 2) {
                String soundValue = !display.soundOn
                    ? display.getString(19)
                    : (display.soundMode == 1
                        ? display.getString(21)
                        : display.getString(20));
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(22)
                        + ":", "",
                    columnPositions[activeMenu] == 163, 16);
                columnCount += rowHeight;
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, "",
                    soundValue,
                    columnPositions[activeMenu] == 163, 16);
                columnCount += rowHeight;
            }
            if (display.menuFirst <= 3) {
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(28)
                        + ":", "",
                    columnPositions[activeMenu] == 164, 16);
                columnCount += rowHeight;
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, "<>",
                    display.languageNames[display.languageIndex << 2],
                    columnPositions[activeMenu] == 164, 16);
                columnCount += rowHeight;
            }
            if (display.menuFirst <= 4) {
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(16)
                        + ":", "",
                    columnPositions[activeMenu] == 1651, 16);
                columnCount += rowHeight;
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, "",
                    display.optionFlag > 0
                        ? display.getString(18)
                        : display.getString(19),
                    columnPositions[activeMenu] == 1651, 16);
                columnCount += rowHeight;
            }
            if (display.menuFirst <= 5) {
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(17)
                        + ":", "",
                    columnPositions[activeMenu] == 1652, 16);
                columnCount += rowHeight;
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, "",
                    display.hintsOn > 0
                        ? display.getString(18)
                        : display.getString(19),
                    columnPositions[activeMenu] == 1652, 16);
                columnCount += rowHeight;
            }
            if (display.menuFirst <= 6) {
                if (originY2 + columnCount + rowHeight > originY2 + boundsHeight) return;
                drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                    display.smallLineHeight, display.getString(14),
                    "",
                    columnPositions[activeMenu] == 166, 16);
            }
        }
        else if (mode == 165) {
            drawTitleBar(g);
            drawFrame(g, boxX, originY2, panelWidth, boundsHeight, true);
            if (display.introPlaying) return;

            int bodyX = boxX + labelPadding;
            int bodyWidth = panelWidth - (labelPadding << 1);
            columnCount = rowHeight - display.smallLineHeight >> 1;
            drawLabel(g, bodyX, originY2 + columnCount, bodyWidth,
                display.smallLineHeight, display.getString(16),
                display.optionFlag > 0
                    ? display.getString(18)
                    : display.getString(19),
                columnPositions[activeMenu] == 1651, 16);
            drawLabel(g, bodyX, originY2 + rowHeight + columnCount, bodyWidth,
                display.smallLineHeight, display.getString(17),
                display.hintsOn > 0
                    ? display.getString(18)
                    : display.getString(19),
                columnPositions[activeMenu] == 1652, 16);
        }
        else if (mode == 170) {
            drawBackground(g);
            drawItems(g, 0);
        }
        else if (mode == 180) {
        }
        else if (mode == 190) {
            drawTitleBar(g);
            drawGrid(g);
            if (display.introPlaying) return;

            // boardX == -1 means no item has been picked yet. In that case this box shows the
            // cursor item and no second box is drawn. Once an item is picked, this box shows it
            // and the second box shows the cursor item.
            int showItem = display.boardX == -1 ? cursor : display.boardX;

            // On screens shorter than 182, the single box grows by one line so the price text fits
            // under it.
            int extra = (display.height < 182 && display.boardX == -1)
                ? (display.smallLineHeight + gap2) : 0;
            g.setClip(listX, buttonY, delay, duration + extra);
            g.setColor(display.colorAccent);
            g.fillRect(listX, buttonY, delay, duration + extra);
            g.setColor(display.colorHighlight);
            g.drawRect(listX, buttonY, delay - 1, duration + extra - 1);

            display.drawText(g, itemNames[showItem],
                listX + (labelPadding << 1) + 12,
                buttonY + gap2, 0, 16, 0, 0);
            display.drawText(g, display.getString(51 + bodyData[showItem]),
                listX + (labelPadding << 1) + 12,
                buttonY + duration - gap2 - display.smallLineHeight,
                0, 16, 0, 0);
            display.drawShape(g, listX + labelPadding,
                buttonY + (duration - 10 >> 1), 12, 10, showItem);

            if (display.height >= 182 || extra != 0) {
                String price = display.getString(86);
                int priceW = display.measureText(price, 0, false);
                display.drawText(g, price,
                    listX + delay - labelPadding - priceW,
                    buttonY + duration + extra - gap2 - display.smallLineHeight,
                    0, 16, 0, 0);
            }

            // The box outline blinks for 4 ticks out of every 8, and nothing else is drawn.
            if (display.boardX == -1) {
                if ((display.tickCount & 7) > 3) {
                    g.setColor(display.colorMark);
                    g.setClip(listX, buttonY, delay, duration + extra);
                    g.drawRect(listX, buttonY, delay - 1, duration + extra - 1);
                }
                return;
            }

            int secondY = buttonY + duration;
            String title2 = display.getString(88);
            display.drawText(g, title2,
                display.width - display.measureText(title2, 0, false) >> 1,
                secondY + 2, 0, 16, 0, 0);
            secondY += display.smallLineHeight + 4;
            // Below 240 pixels height, the second box grows by one line for its price text.
            extra = display.height < 240 ? (display.smallLineHeight + gap2) : 0;

            // If the second box would come within 16 pixels of the bottom, it is drawn over the
            // first box's position instead.
            if (secondY + duration + extra > display.height - 16) {
                secondY = buttonY;
            }
            g.setClip(listX, secondY, delay, duration + extra);
            g.setColor(display.colorAccent);
            g.fillRect(listX, secondY, delay, duration + extra);
            g.setColor(display.colorHighlight);
            g.drawRect(listX, secondY, delay - 1, duration + extra - 1);

            int someIndex = display.boardX != -1 ? cursor : display.boardIndex;

            display.drawText(g, itemNames[someIndex],
                listX + (labelPadding << 1) + 12,
                secondY + gap2, 0, 16, 0, 0);
            display.drawText(g, display.getString(51 + bodyData[someIndex]),
                listX + (labelPadding << 1) + 12,
                secondY + duration - gap2 - display.smallLineHeight,
                0, 16, 0, 0);
            display.drawShape(g, listX + labelPadding,
                secondY + (duration - 10 >> 1), 12, 10, someIndex);

            String price = display.getString(87);
            int priceW = display.measureText(price, 0, false);
            int priceX = listX + delay - labelPadding - priceW;
            // A price too wide to right-align inside the box is centred instead.
            if (priceX <= listX) {
                priceX = listX + (delay - display.measureText(display.getString(87), 0, false) >> 1);
            }
            display.drawText(g, price, priceX,
                secondY + duration + extra - gap2 - display.smallLineHeight,
                0, 16, 0, 0);

            // The blink uses colorMark while the cursor is on a different item from the one
            // picked, and colorSoft when they match.
            if (display.boardX != -1 && (display.tickCount & 7) > 3) {
                if (cursor != display.boardX) {
                    g.setColor(display.colorMark);
                } else {
                    g.setColor(display.colorSoft);
                }
                g.setClip(listX, secondY, delay, duration + extra);
                g.drawRect(listX, secondY, delay - 1, duration + extra - 1);
            }

            // paint sets the left soft-key text as a side effect. It is string 93 while the cursor
            // differs from the picked item, and empty otherwise.
            if (display.boardX != -1) {
                if (cursor != display.boardX) {
                    display.leftLabel = display.getString(93);
                } else {
                    display.leftLabel = "";
                }
            }
        }
        else if (mode == 191) {
            drawTitleBar(g);
            drawFrame(g, boxX, originY2, panelWidth, boundsHeight, true);
            if (display.introPlaying) return;

            display.drawText(g, display.getString(100), boxX,
                originY2 - display.smallLineHeight - 4, 0, 16, 0, 0);

            columnCount = rowHeight - display.smallLineHeight >> 1;
            int bodyX = boxX + labelPadding;
            int statsY = originY2;

            int iconW, iconH;
            if (cursorImage.getWidth() == 90) {
                iconW = 60; iconH = 50;
            } else if (cursorImage.getWidth() == 69) {
                iconW = 46; iconH = 38;
            } else {
                iconW = 22; iconH = 18;
            }
            int halfW = iconW >> 1;
            int halfH = iconH >> 1;
            int imgW  = cursorImage.getWidth();
            int imgH  = cursorImage.getHeight();

            display.drawShape(g, bodyX, statsY + (rowHeight - 10 >> 1),
                12, 10, display.boardX);
            display.drawText(g, itemNames[display.boardX],
                bodyX + 12 + labelPadding, statsY + columnCount,
                0, 16, 0, 0);

            statsY += rowHeight;
            bodyX = boxX + (panelWidth - imgW >> 1);
            g.setClip(0, 0, display.width, display.height);
            g.drawImage(cursorImage, bodyX, statsY, 20);

            assets.position = 77 * display.streak;
            for (int k = 0; k < 11; k++) {
                assets.readByte();
                assets.readByte();
                dotColors[k] = assets.readByte();
            }

            assets.position = 77 * display.streak;
            for (int k = 0; k < 11; k++) {
                int row = (assets.readByte() * (halfH << 1)) / 100 - 2;
                int col = (assets.readByte() * (halfW << 1)) / 100 - 2;
                assets.readByte();
                col -= halfW;
                row -= halfH;
                // Rotate by 45 degrees (181/256) and flatten vertically
                int xl0 = col * 181 >> 8;
                int xl1 = row * 181 >> 8;
                int rx = xl0 + xl1;
                int ry = (xl1 - xl0) / 3;
                rx += imgW >> 1;
                ry += imgH >> 1;

                switch (dotColors[k]) {
                    case 0: g.setColor(display.colorWarn); break;
                    case 1: g.setColor(display.colorOk);   break;
                    case 2: g.setColor(display.colorBad);  break;
                    case 3: g.setColor(display.colorHeader); break;
                }
                g.fillRect(bodyX + rx - 1, statsY + ry - 1, 2, 2);

                if (cursorImage.getWidth() >= 69) {
                    g.setColor(display.colorFooter);
                    g.fillRect(bodyX + rx - 1, statsY + ry - 2, 2, 1);
                    g.fillRect(bodyX + rx - 1, statsY + ry + 1, 2, 1);
                    g.fillRect(bodyX + rx - 2, statsY + ry - 1, 1, 2);
                    g.fillRect(bodyX + rx + 1, statsY + ry - 1, 1, 2);
                }
            }

            int statsH = columnCount + (rowHeight << 1) + statsY;
            if (cursorImage.getWidth() < 69) {
                statsH -= rowHeight;
            }

            drawLabel(g, boxX, statsH + 2, panelWidth, display.smallLineHeight,
                "", display.getString(51 + display.streak),
                columnPositions[activeMenu] == 125, 16); statsH += rowHeight;
            drawLabel(g, boxX, statsH, panelWidth, display.smallLineHeight,
                "", display.getString(61 + display.missed),
                columnPositions[activeMenu] == 126, 16);
        }
    }
}
