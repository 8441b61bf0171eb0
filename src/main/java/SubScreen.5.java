import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a standings table, bracket pairings and results, an image page and a wrapped text box, and
 * saves its tables through the display's flags.
 */
public final class SubScreen
{
  
  public GameCanvas display;
  
  
  public int mode;
  
  
  public int index;
  
  
  private int anchorX;
  
  
  private int barWidth;
  
  
  private int barHeight;
  
  
  private boolean hasHit;
  
  
  private int footerHeight;
  
  
  private int scrollOffset;
  
  
  private int labelPadding;
  
  
  private int gap;
  
  
  private int gap2;
  
  
  private int cellWidth;
  
  
  private int cellHeight;
  
  
  private int columnGap;
  
  
  private int columnCount;
  
  
  private int cursor;
  
  
  private int rowHeight;
  
  
  private int columns;
  
  
  private boolean animated;
  
  
  private boolean completed;
  
  
  private boolean cancelPressed;
  
  
  private String[] lines;
  
  
  public byte[] headerData;
  
  
  public String[] labels;
  
  
  /**
   * Each card row holds an id in slot 0, used as the label and shape index. Slots 1-5 hold the
   * values shown under strings 77-81, and slot 6 the value shown under string 82.
   */
  private short[][] cards;
  
  
  private byte[][] grid;
  
  
  private byte[] assignments;
  
  
  private byte[] extras;
  
  
  private int[] columnPositions;
  
  
  private int subState;
  
  
  private int lastX;
  
  
  private int lastY;
  
  
  private int count;
  
  
  private String leftText;
  
  
  private boolean dirty;
  
  
  private int bottomInset;
  
  
  private int boundsHeight;
  
  
  private int panelWidth;
  
  
  private int boxX;
  
  
  private int originY2;
  
  
  
  private int animFrame2;
  
  
  private Image cupBackImage;
  
  private ResourceReader layout;
  
  private int lineColor;
  
  private int closeDelay;
  
  private int marginTop;
  
  
  
  // Horizontal position of a bracket slot inside the panel.
  private int columnX(int col) {
    // Slots 0-7 and 8-15 sit at the left and right edges. Slots 16-19/20-23, 24-25/26-27 and 28/29
    // each step inward by 12 + animFrame2, so a nonzero animFrame2 widens the gap between rounds.
    if (col >= 29) {
      return boxX + panelWidth - labelPadding - 48 - animFrame2 * 3;
    }
    if (col >= 28) {
      return boxX + labelPadding + (12 + animFrame2) * 3;
    }
    if (col >= 26) {
      return boxX + panelWidth - labelPadding - 36 - (animFrame2 << 1);
    }
    if (col >= 24) {
      return boxX + labelPadding + (12 + animFrame2 << 1);
    }
    if (col >= 20) {
      return boxX + panelWidth - labelPadding - 24 - animFrame2;
    }
    if (col >= 16) {
      return boxX + labelPadding + 12 + animFrame2;
    }
    if (col >= 8) {
      return boxX + panelWidth - labelPadding - 12;
    }
    return boxX + labelPadding;
  }
  
  // Vertical position of a bracket slot inside the panel.
  private int rowY(int row) {
    // Later rounds sit halfway between the two slots they join. With gap2 = 2 the step is 12, so
    // rows 0 and 1 land at +2 and +14 and row 16 at +8. Rows 16 and 17 land at +8 and +32, row 24
    // at +20 and row 28 at +44. Rows 28 and 29 share the same height.
    if (row >= 29) {
      return originY2 + gap2 + (10 + gap2 << 2) - (10 + gap2 >> 1);
    }
    if (row >= 28) {
      return originY2 + gap2 + (10 + gap2 << 2) - (10 + gap2 >> 1);
    }
    if (row >= 26) {
      return originY2 + gap2 + (row - 26) * (10 + gap2 << 2) + (10 + gap2 << 1) - (10 + gap2 >> 1);
    }
    if (row >= 24) {
      return originY2 + gap2 + (row - 24) * (10 + gap2 << 2) + (10 + gap2 << 1) - (10 + gap2 >> 1);
    }
    if (row >= 20) {
      return originY2 + gap2 + (row - 20) * (10 + gap2 << 1) + (10 + gap2 >> 1);
    }
    if (row >= 16) {
      return originY2 + gap2 + (row - 16) * (10 + gap2 << 1) + (10 + gap2 >> 1);
    }
    if (row >= 8) {
      return originY2 + gap2 + (row - 8) * (10 + gap2);
    }
    return originY2 + gap2 + row * (10 + gap2);
  }
  
  
  
  private void paintScreen(Graphics g)
  {
    drawTitleBar(g);
    drawFrame(g, boxX, originY2, panelWidth, boundsHeight, true);
    if (display.introPlaying) {
      return;
    }
    
    if (subState == 302) {
      display.drawText(g, display.getString(89) + " " + Integer.toString(lastY + 1), boxX + labelPadding, originY2 - gap2 - display.smallLineHeight, 0, 16, 0, 0);
      
      int y = originY2 + 3 + 16;
      for (int row = 0; row < rowHeight; row++) {
        // Each group lastX owns a block of columnCount cards. i and j are the two cards paired in
        // row row + cursor of round lastY.
        int i = pairIndex(lastY, row + cursor, columnCount) + columnCount * lastX;
        int j = mirrorIndex(lastY, row + cursor, columnCount) + columnCount * lastX;
        
        drawRow(g, y + cellHeight * row, cards[i][0], cards[j][0], display.getString(88), 16);
      }
      
      int arrowX = boxX + (panelWidth - display.measureText("{", 0, false) >> 1);
      // The scroll arrows blink, showing on four of every eight ticks.
      if ((display.tickCount & 0x7) > 3) {
        if (cursor > 0) {
          display.drawText(g, "{", arrowX, originY2 + anchorX, 0, 20, 0, 0);
        }
        // A round holds columnCount / 2 pairs, so the down arrow shows while some pairs lie below
        // the visible rows.
        if (cursor + rowHeight < columnCount >> 1) {
          display.drawText(g, "}", arrowX, originY2 + boundsHeight - anchorX - display.smallLineHeight, 0, 20, 0, 0);
        }
      }
      
    }
    else if (subState == 303) {
      display.drawText(g, display.getString(89) + " " + Integer.toString(lastY) + " " + display.getString(90), boxX + labelPadding, originY2 - gap2 - display.smallLineHeight, 0, 16, 0, 0);
      
      int y = originY2 + 3 + 16;
      for (int row = 0; row < rowHeight; row++) {
        int i = pairIndex(lastY - 1, row + cursor, columnCount) + columnCount * lastX;
        int j = mirrorIndex(lastY - 1, row + cursor, columnCount) + columnCount * lastX;
        
        // Shows each side's entry in assignments, looked up by card id.
        leftText = (" " + assignments[cards[i][0]] + " : " + assignments[cards[j][0]] + " ");
        drawRow(g, y + cellHeight * row, cards[i][0], cards[j][0], leftText, 16);
      }
      
      int arrowX = boxX + (panelWidth - display.measureText("{", 0, false) >> 1);
      if ((display.tickCount & 0x7) > 3) {
        if (cursor > 0) {
          display.drawText(g, "{", arrowX, originY2 + anchorX, 0, 20, 0, 0);
        }
        if (cursor + rowHeight < columnCount >> 1) {
          display.drawText(g, "}", arrowX, originY2 + boundsHeight - anchorX - display.smallLineHeight, 0, 20, 0, 0);
        }
      }
      
    }
    else if (subState == 300) {
      int x = boxX;
      int y = originY2 + (grid[0].length + 1 == columns ? 0 : cellHeight);
      int i1 = 0;int i2 = 0;int i3 = 0;
      
      // The first of the columns rows is the header, so columns - 1 data rows are shown, starting
      // at cursor.
      int rowH = columns - 1;
      
      this.rowHeight = rowH;
      
      display.drawText(g, display.getString(31) + " " + Integer.toString(3 - lastX), x + labelPadding, originY2 - display.smallLineHeight - 4, 0, 16, 0, 0);
      

      int hx = x + columnGap;
      int hy = y;
      for (int i = 0; i < 5; i++) {
        g.setColor(display.colorText);
        g.setClip(0, 0, display.width, display.height);
        
        g.drawLine(hx, hy, hx, hy - 1 + cellHeight * columns);
        
        // Below 176 pixels the column widths follow the header text widths; wider screens use a
        // fixed cellWidth.
        if (display.width < 176) {
          display.drawText(g, display.getString(77 + i), hx + 2, hy + anchorX, 0, 16, 0, 0);
          hx += display.measureText(display.getString(77 + i), 0, false) + 3;


        }
        else
        {

          display.drawText(g, display.getString(77 + i), hx + 1 + (cellWidth - display.measureText(display.getString(77 + i), 0, false) >> 1), hy + anchorX, 0, 16, 0, 0);
          
          hx += cellWidth;
        }
      }
      
      g.setClip(0, 0, display.width, display.height);
      g.drawLine(hx, hy, hx, hy - 1 + cellHeight * columns);
      display.drawText(g, display.getString(82), hx + (boxX + panelWidth - hx - display.measureText(display.getString(82), 0, false) >> 1), hy + anchorX, 0, 16, 0, 0);
      

      for (int row = 1; row < columns; row++) {
        int i9 = row - 1 + cursor;
        int rowIndex = findStatRow(grid[lastX][i9]);
        int ry = y + cellHeight * row;
        int rx = x + labelPadding + 2;
        
        // The row of display.boardX is remembered so the blinking highlight at the end can be
        // drawn over it.
        if (cards[rowIndex][0] == display.boardX) {
          footerHeight = rowIndex;
          barWidth = rx;
          barHeight = ry + gap2;
          
          hasHit = true;
        }
        
        if (display.width < 176) {
          display.drawText(g, labels[cards[rowIndex][0]], rx - 1, ry + anchorX, 0, 20, 0, 0);
          int bx = x + columnGap;
          for (int col = 1; col < 6; col++) {
            cellWidth = (display.measureText(display.getString(77 + (col - 1)), 0, false) + 2);
            display.drawText(g, 
              
              Integer.toString(cards[rowIndex][col]), 
              bx + col + (cellWidth - display.measureText(Integer.toString(cards[rowIndex][col]), 0, false) >> 1), 
              
              ry + anchorX, 
              0, 
              16, 0, 0);
            
            bx += cellWidth;
          }
          bx += 6;
          display.drawText(g, 
            
            Integer.toString(cards[rowIndex][6]), 
            bx + (boxX + panelWidth - bx - display.measureText(Integer.toString(cards[rowIndex][6]), 0, false) >> 1), 
            
            ry + anchorX, 
            0, 
            16, 0, 0);
          


        }
        else
        {
          display.drawShape(g, rx, ry + gap2, 12, 10, cards[rowIndex][0]);
          
          display.drawText(g, 
          
            labels[cards[rowIndex][0]], 
            
            rx + 12 + 2, 
            
            ry + anchorX, 
            
            0, 
            16, 0, 0);
          for (int col = 1; col < 6; col++) {
            int bx = x + columnGap + col * cellWidth - cellWidth;
            display.drawText(g, 
              
              Integer.toString(cards[rowIndex][col]), 
              bx + 1 + (cellWidth - display.measureText(Integer.toString(cards[rowIndex][col]), 0, false) >> 1), 
              
              ry + anchorX, 
              0, 
              16, 0, 0);
          }
          
          int bx = x + columnGap + cellWidth * 5;
          display.drawText(g, 
            
            Integer.toString(cards[rowIndex][6]), 
            bx + (columnGap - display.measureText(Integer.toString(cards[rowIndex][6]), 0, false) >> 1), 
            
            ry + anchorX, 
            0, 
            16, 0, 0);
        }
      }
      

      int arrowX = boxX + (panelWidth - display.measureText("{", 0, false) >> 1);
      if ((display.tickCount & 0x7) > 3) {
        if (cursor > 0) {
          display.drawText(g, "{", arrowX, originY2 + anchorX, 0, 20, 0, 0);
        }
        if (cursor + rowHeight < grid[0].length - 1) {
          display.drawText(g, "}", arrowX, originY2 + boundsHeight - anchorX - display.smallLineHeight, 0, 20, 0, 0);
        }
      }
    }
    else if (subState == 304) {
      drawBackground(g);
      
      if (mode == 145)
      {
        display.drawText(
          g, 
          display.getString(191), 
          display.width - display.measureText(display.getString(191), 0, true) >> 1, 
          display.height - display.bigLineHeight >> 1, 
          0, 0, 0, 0);
        
        return;
      }
      
      int h = 0;int w = 0;
      if (cupBackImage != null) {
        h = cupBackImage.getHeight();
        w = cupBackImage.getWidth();
      }
      

      // The image is a strip of four frames; only the current one is shown.
      int x = display.width - (w >> 2) >> 1;
      int y = display.height - h - display.bigLineHeight >> 1;
      
      // The title is never drawn above marginTop, even when the image and text are taller than the
      // screen.
      if (y < marginTop) {
        y = marginTop;
      }
      
      display.drawText(g, display.getString(191), display.width - display.measureText(display.getString(191), 0, true) >> 1, y, 0, 0, 0, 0);
      

      y += display.bigLineHeight - 2;
      


      if (cupBackImage != null) {
        g.setClip(x, y, w >> 2, h);
        // cursor selects the frame. With a 128 pixel wide strip each frame is 32 wide, and cursor
        // 2 shifts the image left by 64.
        g.drawImage(cupBackImage, x - cursor * (w >> 2), y, 20);
      }
      

      y += h + display.smallLineHeight - 2;
      for (int i = 0; i < lines.length; i++) {
        display.drawText(
          g, 
          lines[i], 
          display.width - display.measureText(lines[i], 0, false) >> 1, 
          y + (display.smallLineHeight + 2) * i, 
          0, 
          
          16, 0, 0);
      }
    }
    
    // tickCount & 0x6 is above 3 only when bit 2 is set, which gives the same blink phase as the
    // scroll arrows.
    if ((hasHit) && (
      (subState == 300) || (subState == 303) || (subState == 302)) && (
      
      (display.tickCount & 0x6) > 3)) {
      if ((display.width < 176) && (subState == 300)) {
        display.drawText(g, labels[cards[footerHeight][0]], barWidth - 1, barHeight + 2, 0, 16, 0, 0);
      }
      else
      {
        g.setColor(display.colorDim);
        // The rectangle is one pixel larger on each side than the 12 by 10 shape drawn at
        // barWidth, barHeight, so it frames that shape.
        g.setClip(barWidth - 1, barHeight - 1, 14, 12);
        g.drawRect(barWidth - 1, barHeight - 1, 13, 11);
        return;
      }
    }
  }
  
  public final void showTextId(int textId, boolean showChoice)
  {
    layoutText(display.getString(textId), showChoice);
  }
  
  public final void layoutText(String text, boolean showChoice)
  {
    boxX = (display.width < 132 ? 6 : 16);
    // The wrap width leaves boxX + 2 on each side. At width 176, boxX is 16 and lines wrap at 140
    // pixels.
    lines = display.wrapText(text, display.width - (boxX + 2 << 1), 16, 1);
    // The previous mode is kept in gap before the screen switches to mode 8.
    gap = mode;
    mode = 8;

    animated = showChoice;
    completed = false;
    cancelPressed = false;
    setTitleMode(2, "");
    // Sixteen pixels are reserved at the bottom when a choice or any soft key label is shown. This
    // adds to whatever bottomInset already holds.
    bottomInset += (!showChoice) && (display.centerLabel == "") && (display.leftLabel == "") && (display.rightLabel == "") ? 0 : 16;
    int lineStep = display.smallLineHeight + 2;
    int length = lines.length;
    // Every line takes smallLineHeight + 2 except the last. With a line height of 12, three lines
    // need 40 pixels.
    int totalH = length * lineStep - 2;
    int avail = display.height - lineStep - marginTop - bottomInset;
    int startY; if (totalH > avail) {
      // Text taller than the free space is cut to the whole lines that fit and centred between
      // marginTop and bottomInset. It never starts at or above marginTop.
      startY = marginTop + (display.height - marginTop - bottomInset - avail / lineStep * lineStep - lineStep >> 1);
      

      startY = startY <= marginTop ? marginTop + 2 : startY;
      boundsHeight = (avail + lineStep + 5);
    }
    else {
      startY = marginTop + (avail - totalH >> 1);
      boundsHeight = (totalH + lineStep);
    }
    
    panelWidth = (display.width - (boxX << 1));
    

    originY2 = (startY + 1);
    display.introPlaying = false;
    if (showChoice) {
      display.setSoftKeys(1, 2, -1);
    }
  }
  
  // Each card takes three record slots: four bytes, two shorts, then one short.
  private void saveData(int base, int count)
  {
    int recordSlot = 0;
    
    for (int i = 0; i < count; i++) {
      // Slot base + 3*i holds fields 0-3 as one byte each, base + 3*i + 1 holds fields 4 and 5 as
      // 16-bit halves, and base + 3*i + 2 holds field 6.
      int word0 = (byte) cards[i][0] | cards[i][1] << 8 | cards[i][2] << 16 | cards[i][3] << 24;
      
      display.setFlag(base + recordSlot++, word0);
      int word1 = cards[i][4] | cards[i][5] << 16;
      display.setFlag(base + recordSlot++, word1);
      int word2 = cards[i][6];
      display.setFlag(base + recordSlot++, word2);
    }
    
    display.saveRecords();
  }
  
  /**
   * Reverses saveData for the first count cards, reading the same three slots per card.
   */
  private void loadData(int base, int count)
  {
    int recordSlot = 0;
    
    for (int i = 0; i < count; i++) {
      int d1 = display.getFlag(base + recordSlot++);
      // Fields 0-3 come back as 0-255 and fields 4-5 as their low 16 bits, so larger values do not
      // survive a save and load.
      cards[i][0] = ((short)(d1 >> 0 & 0xFF));
      cards[i][1] = ((short)(d1 >> 8 & 0xFF));
      cards[i][2] = ((short)(d1 >> 16 & 0xFF));
      cards[i][3] = ((short)(d1 >> 24 & 0xFF));
      

      int d2 = display.getFlag(base + recordSlot++);
      cards[i][4] = ((short)(d2 >> 0 & 0xFFFF));
      cards[i][5] = ((short)(d2 >> 16 & 0xFFFF));
      

      int d3 = display.getFlag(base + recordSlot++);
      cards[i][6] = ((short)d3);
    }
  }
  
  // Packs the grid, then the extras, four bytes per record slot.
  private void saveBoard(int base)
  {
    int recordSlot = 0;
    int byteCount = 0;
    

    int word = 0;
    for (int i = 0; i < grid.length; i++) {
      for (int j = 0; j < grid[i].length; j++)
      {
        // Bytes are packed low byte first, row by row. loadBoard unpacks in the same order, so the
        // loop order and grid sizes must match between save and load.
        word |= grid[i][j] << 8 * byteCount;
        byteCount++;
        if (byteCount == 4) {
          display.setFlag(base + recordSlot, word);
          recordSlot++;
          word = 0;
          byteCount = 0;
        }
      }
    }
    
    // A partly filled last word still takes its own slot, and extras start on the next one. With
    // 10 grid bytes, slots 0-1 are full, slot 2 holds two bytes and extras begin at slot 3.
    if (byteCount != 0) {
      display.setFlag(base + recordSlot, word);
      recordSlot++;
    }
    


    byteCount = 0;
    
    word = 0;
    for (int i = 0; i < extras.length; i++) {
      word |= extras[i] << 8 * byteCount;
      byteCount++;
      if (byteCount == 4) {
        display.setFlag(base + recordSlot, word);
        word = 0;
        byteCount = 0;
        recordSlot++;
      }
    }
    
    if (byteCount != 0) {
      display.setFlag(base + recordSlot, word);
    }
    
    display.saveRecords();
  }
  
  private void loadBoard(int base)
  {
    int recordSlot = 0;
    int byteCount = 0;
    
    int word = display.getFlag(base);
    for (int i = 0; i < grid.length; i++) {
      for (int j = 0; j < grid[i].length; j++) {
        grid[i][j] = ((byte)(word >> 8 * byteCount & 0xFF));
        byteCount++;
        if (byteCount == 4) {
          recordSlot++;
          byteCount = 0;
          word = display.getFlag(base + recordSlot);
        }
      }
    }
    // Steps past the partly used slot so extras are read from the slot saveBoard wrote them to.
    if (byteCount != 0) {
      recordSlot++;
    }
    


    byteCount = 0;
    word = display.getFlag(base + recordSlot);
    
    for (int i = 0; i < extras.length; i++) {
      extras[i] = ((byte)(word >> 8 * byteCount & 0xFF));
      byteCount++;
      if (byteCount == 4) {
        recordSlot++;
        byteCount = 0;
        word = display.getFlag(base + recordSlot);
      }
    }
  }
  
  // Plays a match between two sides, records the score and returns the winner (-1 for a draw).
  private int resolveCombat(int attacker, int defender, boolean aggressive)
  {
    // A match involving display.boardX is not simulated. It takes the score already held in
    // display.leftScore and rightScore, and a level score counts as a win for boardX.
    if ((attacker == display.boardX) || (defender == display.boardX)) {
      recordMatch(display.boardX, display.boardIndex, display.leftScore, display.rightScore);
      
      return display.leftScore >= display.rightScore ? 
        display.boardX : display.boardIndex;
    }
    


    int aAtk = display.rollStrength(headerData[attacker]);
    int dAtk = display.rollStrength(headerData[defender]);
    
    if (aAtk > dAtk) {
      int leftScore = 1 + display.nextRandom(2);
      int rightScore = display.nextRandom(2);
      // A loser's roll that is not below the winner's score is redrawn from leftScore - 1
      // downward.
      rightScore = rightScore < leftScore ? rightScore : leftScore - 1 - display.nextRandom(leftScore - 1);
      
      recordMatch(attacker, defender, leftScore, rightScore);
      return attacker;
    }
    if (aAtk < dAtk) {
      int leftScore = display.nextRandom(2);
      int rightScore = 1 + display.nextRandom(2);
      leftScore = leftScore < rightScore ? leftScore : rightScore - 1 - display.nextRandom(rightScore - 1);
      
      recordMatch(attacker, defender, leftScore, rightScore);
      return defender;
    }
    

    // Strength rolls were equal. Outside aggressive mode the higher headerData value wins, and the
    // defender wins when those are equal too.
    if (!aggressive) {
      int aIon = headerData[attacker];
      int dIon = headerData[defender];
      if (aIon > dIon) {
        int leftScore = 1 + display.nextRandom(2);
        int rightScore = display.nextRandom(2);
        rightScore = rightScore < leftScore ? rightScore : leftScore - 1 - display.nextRandom(leftScore - 1);
        
        recordMatch(attacker, defender, leftScore, rightScore);
        return attacker;
      }
      int leftScore = display.nextRandom(2);
      int rightScore = 1 + display.nextRandom(2);
      leftScore = leftScore < rightScore ? leftScore : rightScore - 1 - display.nextRandom(rightScore - 1);
      
      recordMatch(attacker, defender, leftScore, rightScore);
      return defender;
    }
    
    // Only equal strength rolls reach here, so an aggressive match at level strength is recorded
    // as a draw with the same score on both sides.
    if ((aAtk >= dAtk) && (aAtk - dAtk <= 3)) {
      int pushOut = display.nextRandom(1);
      recordMatch(attacker, defender, pushOut, pushOut);
      return -1;
    }
    if ((aAtk < dAtk) && (dAtk - aAtk <= 3)) {
      int pushOut = display.nextRandom(1);
      recordMatch(attacker, defender, pushOut, pushOut);
      return -1;
    }
    
    return 0;
  }
}
