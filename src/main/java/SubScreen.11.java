import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubScreen {
  public static final int DIR_MESSAGE = 300;
  public static final int DIR_POLL_A = 301;
  public static final int DIR_POLL_C = 302;
  public static final int DIR_POLL_D = 303;

  public GameCanvas display;
  public int mode;
  public int index;
  public int defaultIndex;

  private int cursor;
  private int scrollOffset;
  private int columnCount, gap, gap2, itemCount;
  private int animFrame2, animTick;
  private int colCount, rowHeight;
  private int barWidth, barHeight;
  private int mode2, areaHeight;
  private int cellHeight, anchorX;
  private int columnGap, cellWidth;

  private int columns;
  private int marginTop, bottomInset;
  private boolean hasHit;
  private int rowOffset;

  private int anchorX2, anchorY;

  public String[] labels;

  private byte[][] grid;

  private String headerText;
  private Image headerImage;
  private int fadeLevel, alphaLevel;
  private int labelPadding, gapY;
  private int borderWidth;
  private boolean hasIcons;
  private Image background;
  private Image menuBarLeftImage, bandTile, bannerImage, effectImage;
  private int hitX;
  private int arrowHalfHeight, arrowWidth, arrowTopOffset;
  private int arrowLeftX, contentHeight;
  private int boxX, originY2, panelWidth;
  private int boundsHeight2;

  private void moveCursor() {
    if (display.leftPressed || display.leftAltPressed) {
      // Both the key and its alternate flag are cleared, so one press moves one step.
      display.leftAltPressed = false;
      display.leftPressed = false;
      cursor -= colCount;
      // A left step that would go below zero is undone, so the cursor stays in the first column.
      cursor = cursor < 0 ? cursor + colCount : cursor;
      animFrame2--;
      if (animFrame2 < 0) {
        animFrame2 = 0;
        // The window scrolls back one column only when the visible column is already at the left
        // edge.
        animTick -= colCount;
        animTick = animTick < 0 ? animTick + colCount : animTick;
      }
    }
    else if (display.rightPressed || display.rightAltPressed) {
      display.rightAltPressed = false;
      display.rightPressed = false;
      cursor += colCount;
      // A right step past the last item, defaultIndex - 1, is undone.
      cursor = cursor > defaultIndex - 1 ? cursor - colCount : cursor;
      animFrame2++;
      if (animFrame2 >= itemCount) {
        animFrame2 = itemCount - 1;
        animTick += colCount;
        // The window start never passes the point where itemCount columns still end at
        // defaultIndex.
        animTick = animTick > defaultIndex - itemCount * colCount ? animTick - colCount : animTick;
      }
    }
    else if (display.upPressed || display.upAltPressed) {
      display.upAltPressed = false;
      display.upPressed = false;
      rowHeight--;
      // In the top row, up only clamps and the cursor moves only when the row actually changes.
      // Moving up from index 0 wraps to the last item.
      if (rowHeight < 0) {
        rowHeight = 0;
      }
      else {
        cursor--;
        cursor = cursor < 0 ? defaultIndex - 1 : cursor;
      }
    }
    else if (display.downPressed || display.downAltPressed) {
      display.downAltPressed = false;
      display.downPressed = false;
      rowHeight ++;
      if (rowHeight >= colCount) {
        rowHeight = colCount - 1;
      }
      else {
        cursor++;
        cursor = cursor >= defaultIndex ? defaultIndex - 1 : cursor;
      }
    }
  }

  private void drawTitleBar(Graphics graphics) {
    drawBackground(graphics);
    int tileWidth = this.bandTile != null ? this.bandTile.getWidth() : 6;
    int textWidth = this.display.measureText(this.headerText, this.fadeLevel, true);
    int startX = textWidth + tileWidth + this.borderWidth;
    // The box starts at least two border widths in from the right, plus the tile. Width 176, tile
    // 6, text 60 and border 8 give 176 - 74 - 6 = 96.
    startX = this.display.width - (startX < this.borderWidth << 1 ? this.borderWidth << 1 : startX) - tileWidth;
    // On screens under 176 high the header sits 5 pixels higher, matching the marginTop lift in
    // setHeader.
    int top = (this.headerImage.getHeight() >> 1) - (this.display.height < 176 ? 5 : 0);
    this.drawBorderImage(graphics, startX, top, this.display.width, this.headerImage);
    // Text wider than the space is centred in font 0. The next test is reached only when the width
    // equals the space exactly.
    if (textWidth > this.display.width - tileWidth) {
      this.display.drawText(
          graphics,
          this.headerText,
          this.display.width - this.display.measureText(this.headerText, 0, false) >> 1,
          top + this.gapY + (this.display.bigLineHeight - this.display.smallLineHeight >> 1),
          0,
          16,
          0,
          0);
    } else if (textWidth >= this.display.width - tileWidth) {
      this.display.drawText(
          graphics,
          this.headerText,
          this.display.width - textWidth >> 1,
          top + this.gapY,
          this.fadeLevel,
          this.alphaLevel,
          0,
          0);
    } else {
      this.display.drawText(graphics, this.headerText, startX + this.borderWidth, top + this.gapY, this.fadeLevel, this.alphaLevel, 0, 0);
    }

    // The first argument is the band's start y and the second its length. The band ends
    // arrowTopOffset above the bottom of the content.
    this.drawTiles(graphics, this.contentHeight, this.display.height - (this.contentHeight + this.arrowTopOffset));
  }

  private void drawBackground(Graphics graphics) {
    if (this.background != null) {
      // Anchor 20 is TOP | LEFT.
      graphics.drawImage(this.background, 0, 0, 20);
    } else {
      graphics.setColor(this.display.backgroundColor);
      graphics.setClip(0, 0, this.display.width, this.display.height);
      graphics.fillRect(0, 0, this.display.width, this.display.height);
    }

    if (this.mode2 != 1) {
      if (this.bannerImage != null) {
        graphics.drawImage(this.bannerImage, this.display.width - this.bannerImage.getWidth() >> 1, 0, 20);
      }

      // scrolling strip over the banner, placed according to the banner size
      if (this.effectImage != null) {
        int offsetX = 0;
        int bandY = 0;
        // The strip width selects fixed offsets for where the strip sits on the banner.
        if (this.effectImage.getWidth() == 202) {
          offsetX = 10;
          bandY += 42;
        } else if (this.effectImage.getWidth() == 134) {
          offsetX = 7;
          bandY += 27;
        } else {
          offsetX = 3;
          bandY += 20;
        }

        graphics.setClip(this.hitX, bandY, this.effectImage.getHeight() << 2, this.effectImage.getHeight());
        // Shift binds looser than addition, so offsetX is halved with the rest: offset 10, width
        // 240 and banner 202 give (10 + 38) >> 1 = 24.
        graphics.drawImage(this.effectImage, offsetX + (this.display.width - this.bannerImage.getWidth()) >> 1, bandY, 20);
        // The strip moves 16 pixels left per frame and restarts from the right edge.
        this.hitX -= 16;
        if (this.hitX < -(this.display.height << 2)) {
          this.hitX = this.display.width;
        }
      }
    }
  }

  private void drawBorderImage(Graphics graphics, int x, int y, int x2, Image image) {
    int loops;
    int startX;
    int offset;
    if (image != null) {
      if (this.hasIcons) {
        // left cap, repeated middle slice, then right cap
        graphics.setClip(x, y, this.borderWidth, image.getHeight());
        graphics.drawImage(image, x, y, 20);
        // The image's first borderWidth columns form the left cap, the next slice is the repeated
        // middle, and its last borderWidth columns form the right cap.
        loops = x2 - x - (this.borderWidth << 1);
        startX = x + this.borderWidth;
        offset = 0;

        while (offset < loops) {
          graphics.setClip(startX + offset, y, this.borderWidth, image.getHeight());
          graphics.drawImage(image, startX + offset - this.borderWidth, y, 20);
          if ((offset += this.borderWidth) > loops) {
            offset -= loops;
          }
        }

        // When the span cannot hold two caps, the right cap is left out.
        if (startX + this.borderWidth > x2) {
          return;
        }

        graphics.setClip(x2 - this.borderWidth, y, this.borderWidth, image.getHeight());
        graphics.drawImage(image, x2 - this.borderWidth - (image.getWidth() - this.borderWidth), y, 20);
      } else {
        graphics.setClip(x, y, image.getWidth(), image.getHeight());
        graphics.drawImage(image, x, y, 20);
      }
    }
  }

  private void drawTiles(Graphics graphics, int x, int y) {
    int loops;
    int end;
    int tileY;
    if (this.menuBarLeftImage != null) {
      loops = this.display.height >> 3;
      // The left bar starts at one eighth of the screen height. Later tiles are shifted up by
      // arrowHalfHeight, so only the image's lower half repeats.
      graphics.setClip(0, loops, this.arrowWidth, this.arrowHalfHeight);
      graphics.drawImage(this.menuBarLeftImage, 0, loops, 20);

      for (tileY = loops + this.arrowHalfHeight; tileY < this.display.height; tileY += this.arrowHalfHeight) {
        graphics.setClip(0, tileY, this.arrowWidth, this.arrowHalfHeight);
        graphics.drawImage(this.menuBarLeftImage, 0, tileY - this.arrowHalfHeight, 20);
      }
    }

    if (this.bandTile != null) {
      end = x + y;
      for (tileY = x; tileY < end; tileY += this.arrowTopOffset) {
        graphics.setClip(this.arrowLeftX, tileY, this.bandTile.getHeight(), this.arrowTopOffset);
        // Inside the band each step shows the third arrowTopOffset-high slice of the tile. At the
        // end it shows the fourth slice, below the end the first slice, and just above the start
        // the second slice.
        graphics.drawImage(this.bandTile, this.arrowLeftX, tileY - (this.arrowTopOffset << 1), 20);
      }

      loops = end;
      graphics.setClip(this.arrowLeftX, loops, this.bandTile.getWidth(), this.arrowTopOffset);
      graphics.drawImage(this.bandTile, this.arrowLeftX, loops - this.arrowTopOffset * 3, 20);

      while (loops < this.display.height) {
        loops += this.arrowTopOffset;
        graphics.setClip(this.arrowLeftX, loops, this.bandTile.getWidth(), this.arrowTopOffset);
        graphics.drawImage(this.bandTile, this.arrowLeftX, loops, 20);
      }

      loops = x;
      loops -= this.arrowTopOffset;
      graphics.setClip(this.arrowLeftX, loops, this.bandTile.getWidth(), this.arrowTopOffset);
      graphics.drawImage(this.bandTile, this.arrowLeftX, loops - this.arrowTopOffset, 20);

      while (loops >= 0) {
        loops -= this.arrowTopOffset;
        graphics.setClip(this.arrowLeftX, loops, this.bandTile.getWidth(), this.arrowTopOffset);
        graphics.drawImage(this.bandTile, this.arrowLeftX, loops, 20);
      }
    }
  }

  private void drawFrame(Graphics graphics, int x, int y, int x2, int y2, boolean fill) {
      this.display.drawPanel(graphics, x, y, x2, y2, fill);
  }

  private void drawTextPanel(Graphics graphics, int x, int y, int x2, int y2, String text, String text2, boolean flag, int style) {
      this.display.drawTextPanel(graphics, x, y, x2, y2, text, text2, flag, style);
  }

  private void setHeader(int mode2, String headerText) {
    this.marginTop = 0;
    this.bottomInset = this.display.softKeyHeight;
    this.mode2 = mode2;
    this.headerText = headerText;
    if (this.mode2 == 1) {
      // mode2 1 reserves two header heights on top, 5 less on short screens, and one header height
      // at the bottom instead of the soft keys. drawBackground also skips the banner in this mode.
      this.marginTop = (this.headerImage.getHeight() << 1) - (this.display.height < 176 ? 5 : 0);
      this.bottomInset = this.headerImage.getHeight();
      return;
    }
    if (this.mode2 == 2) {
      this.marginTop = this.contentHeight;
    }
  }

  private void drawGrid(Graphics graphics) {
    this.drawFrame(graphics, this.boxX, this.originY2, this.panelWidth, this.boundsHeight2, true);
    // While introPlaying is set, only the empty frame is drawn.
    if (this.display.introPlaying) {
      return;
    }
    int rightArrowWidth = this.display.measureText(">", 0, true);
    // scroll arrows blink with the frame counter
    if ((this.display.frameCounter & 7) > 3) {
      if (this.animTick > 0) {
        this.display.drawText(graphics, "<", this.boxX + this.labelPadding, this.originY2 + (this.boundsHeight2 - this.display.bigLineHeight >> 1), 0, 0, 0, 0);
      }

      // The right arrow appears while items remain past the visible itemCount columns.
      if (this.defaultIndex > this.itemCount * this.colCount + this.animTick) {
        this.display.drawText(
            graphics, ">", this.boxX + this.panelWidth - rightArrowWidth - this.labelPadding, this.originY2 + (this.boundsHeight2 - this.display.bigLineHeight >> 1), 0, 0, 0, 0);
      }
    }

    // Centres itemCount cells of width 12 with labelPadding between them. 8 cells with padding 5
    // take 131 pixels, so in a 216-wide panel they start 42 pixels in.
    int left = this.boxX + (this.panelWidth - (this.itemCount * (12 + this.labelPadding) - this.labelPadding) >> 1);
    int top = this.originY2 + this.gap2;

    for (int column = 0; column < this.itemCount; column++) {
      int cellX = left + (12 + this.labelPadding) * column;
      for (int row = 0; row < this.colCount; row++) {
        int cellY = top + (10 + this.gap2) * row;
        // Cells are numbered column by column from animTick, so left and right step the index by
        // colCount and up and down step it by one.
        this.display.drawShape(graphics, cellX, cellY, 12, 10, column * this.colCount + row + this.animTick);
        if (column * this.colCount + row + this.animTick == this.cursor) {
          graphics.setClip(0, 0, this.display.width, this.display.height);
          graphics.setColor(this.display.highlightColor);
          // The three rectangles form rings one, two and three pixels outside the 12 by 10 cell.
          graphics.drawRect(cellX - 2, cellY - 2, 15, 13);
          graphics.setColor(this.display.highlightBorderColor);
          graphics.drawRect(cellX - 3, cellY - 3, 17, 15);
          graphics.setColor(this.display.highlightBorderColor);
          graphics.drawRect(cellX - 1, cellY - 1, 13, 11);
        }
      }
    }
  }

  private void drawRow(Graphics graphics, int y, int leftIndex, int rightIndex, String text, int textStyle) {
    // Splits the space left after the centre text and two label blocks into three equal gaps. The
    // shift doubles the whole block. Panel 216, text 40 and "WWW" 30 give (216 - 40 - 88) / 3 =
    // 29.
    int margin = (this.panelWidth
        - this.display.measureText(text, 0, false)
        - (12 + this.display.measureText("WWW", 0, false) + 2 << 1)) / 3;
    // Centres small text on the 10-pixel shape, one pixel lower. smallLineHeight 8 gives 2.
    int textOffset = 1 + (10 - this.display.smallLineHeight >> 1);
    int leftX = this.boxX + margin;
    this.display.drawShape(graphics, leftX, y, 12, 10, leftIndex);
    this.display.drawText(graphics, this.labels[leftIndex], leftX + 12 + 2, y + textOffset, 0, textStyle, 0, 0);
    // Records where the marked shape was drawn. If both sides match, the right side wins.
    if (leftIndex == this.display.markedIndex) {
      this.barWidth = leftX;
      this.barHeight = y;
      this.hasHit = true;
    }

    int rightX = this.boxX + this.panelWidth - this.display.measureText(this.labels[rightIndex], 0, false) - 12 - 2 - margin;
    this.display.drawText(graphics, this.labels[rightIndex], rightX, y + textOffset, 0, textStyle, 0, 0);
    this.display.drawShape(graphics, rightX + this.display.measureText(this.labels[rightIndex], 0, false) + 2, y, 12, 10, rightIndex);
    if (rightIndex == this.display.markedIndex) {
      this.barWidth = rightX + this.display.measureText(this.labels[rightIndex], 0, false) + 2;
      this.barHeight = y;
      this.hasHit = true;
    }

    this.display.drawText(graphics, text, this.boxX + (this.panelWidth - this.display.measureText(text, 0, false) >> 1), y + textOffset, 0, textStyle, 0, 0);
  }

  private void layout(int dirMode, boolean isLazy) {
    this.boxX = 12;
    // Screens under 120 high give up the soft keys and the bottom inset.
    if (this.display.height < 120) {
      this.bottomInset = 0;
      this.display.setSoftKeys(-1, -1, -1);
    }

    this.panelWidth = this.display.width - (this.boxX << 1);
    this.areaHeight = this.display.height - this.marginTop - this.bottomInset;
    this.display.viewX = this.boxX;
    this.display.viewHeight = this.areaHeight - 16;
    this.display.viewWidth = this.display.width - (this.display.viewX << 1);
    this.display.viewY = this.marginTop + (this.bottomInset >> 1);
    this.anchorX2 = 0;
    this.anchorY = 0;
    if (dirMode == DIR_POLL_A) {
      // Panels on screens narrower than 240 are widened to 216, which can be wider than the
      // screen.
      this.panelWidth = this.display.width < 240 ? 240 - (this.boxX << 1) : this.panelWidth;
      this.columns = 8;
      this.labelPadding = 5;
      this.gap2 = 10;
      this.animFrame2 = 10;
      this.rowHeight = 10 + this.gap2;
      // Eight 20-pixel rows plus a 10-pixel gap give 170.
      this.boundsHeight2 = this.rowHeight * this.columns + this.gap2;
      this.originY2 = this.marginTop + (this.areaHeight - this.boundsHeight2 >> 1);
      this.display.introPlaying = isLazy;
      // anchorY is half the overflow: viewHeight 150 gives (170 - 150) >> 1 = 10.
      this.anchorY = this.boundsHeight2 > this.display.viewHeight ? this.boundsHeight2 - this.display.viewHeight >> 1 : 0;
      this.display.frameCounter = 0;
    } else if (dirMode == DIR_MESSAGE) {
      this.columns = 5;
      this.labelPadding = 2;
      this.gap2 = 3;
      this.columnGap = 12 + this.display.measureText("WWW", 0, false) + (this.labelPadding << 1) + 1;
      this.columnGap = this.display.width < 176 ? this.display.measureText("WWW", 0, false) + this.labelPadding : this.columnGap;
      this.cellWidth = (this.panelWidth - (this.columnGap << 1)) / 5;
      this.cellHeight = 16;
      // The 1 is added before the shift: cellHeight 16 and smallLineHeight 12 give (1 + 4) >> 1 =
      // 2.
      this.anchorX = 1 + (this.cellHeight - this.display.smallLineHeight) >> 1;
      this.boundsHeight2 = this.cellHeight * this.columns + (this.gap2 << 1);
      this.originY2 = this.marginTop + (this.areaHeight - this.boundsHeight2 - this.cellHeight - this.gap2 >> 1);
      this.display.introPlaying = isLazy;
      this.rowOffset = 0;
      if (this.mode == 143 || this.mode == 145 && 143 == this.display.getSetting(38)) {
        // grid[0] must exist. There is one row per entry plus one.
        this.columns = this.grid[0].length + 1;
        this.boundsHeight2 = this.cellHeight * this.columns;
        if (this.boundsHeight2 > this.areaHeight || this.display.height < 160) {
          // Fits as many 16-pixel rows as remain after reserving two cell heights. areaHeight 120
          // gives (120 - 32) / 16 = 5 rows and a height of 112. rowHeight becomes the last visible
          // row.
          this.columns = this.areaHeight - (this.cellHeight << 1);
          this.columns /= this.cellHeight;
          this.rowHeight = this.columns - 1;
          this.boundsHeight2 = this.cellHeight * this.columns + (this.cellHeight << 1);
        }

        this.originY2 = this.marginTop + (this.areaHeight - this.boundsHeight2 >> 1) + 2;
        this.display.viewHeight = this.display.height;
      } else if (this.display.height < 160) {
        this.columns = this.grid[0].length + 1;
        this.boundsHeight2 = this.cellHeight * this.columns;
        // Inside this branch the height test always holds, so the row count is always refitted.
        if (this.boundsHeight2 > this.areaHeight || this.display.height < 160) {
          this.columns = this.areaHeight - (this.cellHeight << 1);
          this.columns /= this.cellHeight;
          this.rowHeight = this.columns - 1;
          this.boundsHeight2 = this.cellHeight * this.columns;
        }

        this.originY2 = this.marginTop + (this.areaHeight - this.boundsHeight2 - this.cellHeight >> 1);
      }
    } else if (dirMode == DIR_POLL_C || dirMode == DIR_POLL_D) {
      this.columns = 2;
      this.labelPadding = 2;
      this.gap2 = 20;
      this.cellHeight = 32;
      this.boundsHeight2 = this.cellHeight * (this.columns + 2) - 48;
      // Screens up to 128 high use a fixed height of 48.
      this.boundsHeight2 = this.display.height <= 128 ? 48 : this.boundsHeight2;
      this.originY2 = this.marginTop + (this.areaHeight - this.boundsHeight2 >> 1);
      this.anchorX = 1 + (16 - this.display.smallLineHeight) >> 1;
      this.display.introPlaying = isLazy;
      if (this.mode == 143 || this.mode == 145 && 143 == this.display.getSetting(38)) {
        this.gap2 = 4;
        this.cellHeight = 32;
        // Entries are shown in pairs, rounded up, so 7 entries give 4 rows.
        this.columns = this.grid[0].length + 1 >> 1;
        this.boundsHeight2 = this.cellHeight * (this.columns + 2) - 48;
        this.rowHeight = this.columns;
        this.anchorX = 1 + (16 - this.display.smallLineHeight) >> 1;
        if (this.boundsHeight2 > this.areaHeight) {
          this.columns = this.areaHeight / this.cellHeight;
          // At least three rows are kept, so the height is at least 32 * 3 - 48 = 48.
          this.columns = this.columns < 3 ? 3 : this.columns;
          this.rowHeight = this.columns - 2;
          this.boundsHeight2 = this.cellHeight * this.columns - 48;
          this.boundsHeight2 = this.boundsHeight2 <= 0 ? 48 : this.boundsHeight2;
          this.display.setSoftKeys(93, 27, -1);
        }

        this.originY2 = this.marginTop + (this.areaHeight - this.boundsHeight2 >> 1);
      }
    }
  }
}
