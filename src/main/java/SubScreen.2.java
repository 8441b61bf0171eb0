import javax.microedition.lcdui.Image;

/**
 * One screen object reused for every menu state, and enterState reconfigures it. columnPositions
 * holds the value of each menu row, parallel to the label array passed to layout.
 */
public final class SubScreen {
  public GameCanvas display;
  private int cursor;
  public int mode;
  private int[] columnPositions;
  public int index;
  private int lineIdx;
  private int lineWidth;
  private int subState;
  private boolean completed;
  private boolean cancelPressed;
  private String[] lines;
  public ResourceReader assets;
  public int selection;
  public byte[] headerData;
  public String[] itemNames;
  public String[] labels;
  private int columnCount;
  private int lastX;
  private String headerText;
  private int hitX;
  private int gap2;
  private int itemCount;
  private int colCount;
  private int animFrame2;
  private int rowHeight;
  private int animTick;
  private int marginTop;
  private int bottomInset;
  private int areaHeight;
  private boolean hasHit;
  private Image backgroundImage;
  private Image cursorImage;
  private Image cardImage;
  private Image cupBackImage;
  private AnimatedSprite labelView;
  private AnimatedSprite goalkeeperSprite;
  private byte[] dotColors;
  private int hitX2;
  private int len;
  public int defaultIndex;
  private int closeDelay;
  private int textStartX;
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
   * Resets the fields shared by every screen, then builds the one for mode n. Some branches switch
   * the display state and return before any layout. Both if-chains below are tested, so modes 3–6
   * only get their first-chain setup.
   */
  public final void enterState(int n) {
    
    mode = n;
    cursor = 0;
    cancelPressed = false;
    completed = false;
    textStartX = display.width;
    hasHit = false;
    
    display.savedAlt = 0;
    display.menuFirst = 0;
    display.sessionScore = display.width;
    display.boardStartX = display.height;
    hitX2 = len = 0;

    // The menu column is 120 pixels wide on screens wider than 132, else 90. It sits flush right,
    // e.g. at x = 56 on a 176-wide screen.
    int menuItemW = (display.width > 132) ? 120 : 90;
    labelView = null;
    goalkeeperSprite = null;
    
    int n2 = 0;
    
    display.setSoftKeys(-1, -1, -1);
    setTitleMode(0, "");
    
    if (mode == 3) {
      
      // Without the "L1" image the screen is skipped: to state 4 while pendingLanguage is -1, else
      // to state 5.
      if((backgroundImage = display.loadImage("L1")) == null) {
        if(display.pendingLanguage == -1) display.setState(4);
        else display.setState(5);
        return;
      }
      
    } else if(mode == 4 || mode == 164) {
      
      final String[] array = new String[6];
      
      
      // Row values equal row positions 0–5. Labels take every fourth entry of languageNames, so it
      // needs at least 21 entries.
      final int n17 = n2;
      columnPositions[n17] = n2;
      array[n17] = display.languageNames[0];
      
      columnPositions[1] = 1;
      array[1] = display.languageNames[4];
      
      columnPositions[2] = 2;
      array[2] = display.languageNames[8];
      
      columnPositions[3] = 3;
      array[3] = display.languageNames[12];
      
      columnPositions[4] = 4;
      array[4] = display.languageNames[16];
      
      columnPositions[5] = 5;
      array[5] = display.languageNames[20];
      
      selectValue(display.languageIndex);
      
      layout(display.width - menuItemW, contentHeight, menuItemW, display.height - contentHeight, array, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
    } else if(mode == 5) {
      
      // Flag 2 at 0 means no sound choice is stored, so sound defaults to mode 1 and text 0 is
      // shown with two soft keys.
      if (display.getFlag(2) == 0) {
         
         display.soundMode = 1;
         display.setSoftKeys(1, 2, -1);
         showTextId(0, true);
      } else {
        
        display.soundMode = display.getFlag(2);
        display.setSoftKeys(-1, 27, -1);
      }
      
    } else if(mode == 6) {
      
      // Without "T" the screen is skipped straight to state 7.
      if((backgroundImage = display.loadImage("T")) == null) {
        display.setState(7);
        return;
      }
      
    }
    
    if(mode == 7) {// Menu Inicial
      
      display.setActiveSprite(0);
      // Seven rows, or eight when flag 7 is nonzero and the row for string 195 is added, so
      // columnPositions needs room for eight.
      int n5 = 3;
      n5++;
      if (display.getFlag(7) != 0) n5++;
      n5++;
      n5++;
      n5++;
      final String[] array2 = new String[n5];
      int n6 = 0;
      array2[0] = display.getString(3);
      this.columnPositions[0] = 190;
      n6++;
      
      array2[1] = display.getString(4);
      this.columnPositions[1] = 120;
      n6++;
      
      if (display.getFlag(7) != 0) {
        array2[2] = display.getString(195);
        this.columnPositions[n6++] = 500;
      }
      
      array2[n6] = display.getString(6);
      this.columnPositions[n6++] = 140;
      
      array2[n6] = display.getString(5);
      this.columnPositions[n6] = 130;
      n6++;
      
      array2[n6] = display.getString(8);
      this.columnPositions[n6++] = 160;
      
      array2[n6] = display.getString(9);
      this.columnPositions[n6++] = 170;
      
      array2[n6] = display.getString(10);
      this.columnPositions[n6] = 180;
      
      display.optionScroll = 0;
      selectValue(index);
      
      layout(display.width - menuItemW, contentHeight, menuItemW, display.height - contentHeight, array2, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
    } else if(mode == 500){
      
      display.masterPoints = display.getFlag(741);
      
      final String[] array = new String[2];
      String string;
      
      string = display.getString(197);
      array[0] = string;
      columnPositions[0] = 501;
      
      string = display.getString(196);
      array[1] = string;
      columnPositions[1] = 502;
      
      setTitleMode(1, display.getString(195));
      
      boxX = 16;
      panelWidth = display.width - (boxX << 1);
      
      boundsHeight = display.fontHeight << 2;
      // Centres the box in the space below marginTop, never above it. For example, height 208,
      // marginTop 40, fontHeight 12 and closeDelay 0 give 40 + (208 - 40 - 48) / 2 = 100.
      originY2 = marginTop + ((display.height - marginTop - boundsHeight - (closeDelay << 2)) >> 1);
      originY2 = originY2 < marginTop ? marginTop : originY2;
      
      selectValue(index);
      

      layout(display.width - menuItemW, contentHeight, menuItemW, display.height - contentHeight, array, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      // On screens 120 pixels high or less, the soft keys stay off from the reset above.
      if(display.height <= 120) return;
      
      display.setSoftKeys(93, 27, -1);
      
    } else if(mode == 503) {
      
      setTitleMode(1, display.getString(195));
      display.setSoftKeys(-1, 27, -1);
      cursor = 0;
      
    } else if(mode == 507) {
      
      cursor = 0;
      
      // sessionTag must not be longer than nameBuffer, or setCharAt throws.
      for(int i = 0; i < display.nameBuffer.length(); i++)
        display.nameBuffer.setCharAt(i, ' ');
      
      for(int i = 0; i < display.sessionTag.length(); i++)
        display.nameBuffer.setCharAt(i, display.sessionTag.charAt(i));
      
      lines = (display.wrapText(display.getString(230), display.width - 16, 0, 0));
      display.setSoftKeys(-1, 27, -1);
      
    } else if(mode == 506) {
      
      cursor = "".length();
      
      lines = (display.wrapText(display.getString(194), display.width - 16, 0, 0));
      
      for(int i = 0; i < display.nameBuffer.length(); i++) 
        display.nameBuffer.setCharAt(i, ' ');
      
      for(int i = 0; i < display.sessionName.length(); i++)
        display.nameBuffer.setCharAt(i, display.sessionName.charAt(i));
      
      display.setSoftKeys(-1,27, -1);
      
    } else if (mode == 120) {
      
      
      dotColors = new byte[11];
      
      int c;
      
      display.pendingScore = display.getFlag(7);
      
      display.coins = display.getFlag(8);
      display.savedSeed = display.getFlag(31);
      display.bestScore = display.getFlag(9);
      display.lastScore = display.getFlag(10);
      assets = display.loadModel("P");
      c = display.getFlag(11);
      display.playerName = "";
      for(int i = 0; i < c; i++) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append(display.playerName);
        display.playerName = sb.append((char)display.getFlag(12 + i)).toString();
      }
      
      display.playerTag = "";
      
      for(int i = 0; i < 3; i++) {
        final StringBuffer sb2;
        (sb2 = new StringBuffer()).append(display.playerTag);
        display.playerTag = sb2.append((char)display.getFlag(28 + i)).toString();
      }
      
      
      // n2 first stores the sub-state, then becomes the row count: 3, or 2 when flag 7 is -1.
      n2 = 120;
      subState = n2;
      
      columnPositions[0] = 125;columnPositions[1] = 126;
      columnPositions[2] = 127;
      n2 = 3;
      
      selectValue(index);
      
      display.setSoftKeys(-1, 27, -1);
      
      if(display.height < 120)
        display.setSoftKeys(-1, -1, -1);
      
      if(display.getFlag(7) == -1) {
        
        display.setSoftKeys(245, 246, -1);
        --n2;
      }
      
      setTitleMode(1, display.getString(4));
      
      areaHeight = display.height - marginTop - bottomInset;
      hitX = (display.width < 132) ? 4 : 8;
      gap2 = 8;
      this.rowHeight = 16;
      itemCount = n2;
      
      boxX = display.width < 132 ? 10 : 16;
      panelWidth = display.width - (boxX << 1);
      
      boundsHeight = 80;
      // cursorImage must already be loaded. A width under 69 pixels selects the 64-pixel box.
      if(cursorImage.getWidth() < 69) boundsHeight = 64;
      duration = 0;
      
      // Centraliza verticalmente
      originY2 = marginTop + ((areaHeight - boundsHeight - duration - (this.rowHeight << 1)) >> 1); 
      originY2 = originY2 < marginTop ? marginTop : originY2;
      defaultIndex = index >= itemCount ? 0 : index;
      
      display.hintsOn = true;
      
      // Flag 7 at 0 means no profile yet. Name entry (state 121) starts with "A" and the rest
      // blank.
      if(display.pendingScore == 0) {
        
        for(int i = 0; i < display.nameBuffer.length(); i++) 
          display.nameBuffer.setCharAt(i, ' ');
        
        display.nameBuffer.setCharAt(0, 'A');
        display.coins = selection;
        cursor = 0;
        subState = 121;
        boundsHeight = display.inputHeight + (gap2 << 1);
        duration = 10 + (gap2 << 1);
        originY2 = marginTop - 4 + 
            ((areaHeight - boundsHeight - duration - 32 - (gap2 << 1) - (display.fontHeight << 1)) >> 1);
        
        // Below 176 pixels tall the box shrinks to 32 and is centred without the extra rows.
        if(display.height < 176) {
          boundsHeight = 32;
          originY2 = marginTop + ((areaHeight - boundsHeight) >> 1);
        }
        
        // Keeps at least one font line between marginTop and the box.
        originY2 = originY2 < marginTop + display.fontHeight ? marginTop + display.fontHeight : originY2;
        
        listX = boxX;
        this.delay = panelWidth;
        
        display.setSoftKeys(93, 27, -1);
        
        labelView = display.createSprite("P_RUN", 0, 0, 64, 64, 1);
        labelView.setDirection(true);
        goalkeeperSprite = display.createSprite("G_WALK", 0, 0, 64, 64, 1);
        goalkeeperSprite.setDirection(true);
        labelView.renderer = display.createTexture(64, 64, true, "buf");
        // labels needs at least one entry. If "<labels[0]>1" has no texture, "PLAYER1" is used,
        // and both sprites share one 64×64 render buffer.
        labelView.image = display.loadTexture("PLAYER", new StringBuffer().append(labels[0]).append("1").toString());
        
        if(labelView.image == null) labelView.image = display.loadTexture("PLAYER", "PLAYER1");
        goalkeeperSprite.renderer = labelView.renderer;
        goalkeeperSprite.image = display.loadDefaultTexture("GOALKEEPER");
        
        
      } else {
        
         // If flag 31 (loaded into savedSeed) is not -1, the three-letter prefix is taken from
         // bits 8–15, 16–23 and 24–31 in that order, and the low byte is ignored. For example
         // 0x43424100 gives "ABC". The reset in mode 128 writes the -1 value.
         String playerNameTrimmed;
         
         // Prefixo de três letras guardado nos bytes altos de savedSeed
         if (display.savedSeed != -1)
           playerNameTrimmed = new StringBuffer().append("").append((char)((display.savedSeed >> 8) & 0xFF)).append((char)((display.savedSeed >> 16) & 0xFF)).append((char)((display.savedSeed >> 24) & 0xFF)).append("").toString();
         else
           playerNameTrimmed = display.playerTag;
         
         labelView = display.createSprite("P_RUN", 0, 0, 64, 64, 1);
         labelView.setDirection(true);
         goalkeeperSprite = display.createSprite("G_WALK", 0, 0, 64, 64, 1);
         goalkeeperSprite.setDirection(true);
         labelView.renderer = display.createTexture(64, 64, true, "buf");
         labelView.image = display.loadTexture("PLAYER", new StringBuffer().append(playerNameTrimmed).append("1").toString());
         
         if(labelView.image == null) labelView.image = display.loadTexture("PLAYER", "PLAYER1");
         goalkeeperSprite.renderer = labelView.renderer;
         goalkeeperSprite.image = display.loadDefaultTexture("GOALKEEPER");
         
      }
      
    } else if(mode == 128) { // PREPARAR DADOS A ZERO
      
      display.setSoftKeys(93, 27, -1);
      
      // Flag 31 goes back to -1, the value mode 120 reads as "no prefix". Flags 742–757 are filled
      // with 32, the character code of a space.
      display.setFlag(7, 0);
      display.setFlag(34, 0);
      display.setFlag(35, 0);
      display.setFlag(36, 0);
      display.setFlag(37, 0);
      display.setFlag(32, 0x000F); // Todas as copas desbloqueadas
      display.setFlag(38, 0);
      display.setFlag(31, -1);
      display.sessionName = "";
      display.sessionTag = "";
      
      display.masterPoints = 0;
      display.setFlag(741, 0);
      
      for(int i = 0; i < 5; i++)
        display.setFlag(742 + i, 32);
      
      for(int i = 0; i < 11; i++)
        display.setFlag(747 + i, 32);
      
      // Saved before the sub-state check, so the reset persists whichever screen follows.
      display.saveRecords();
      
      // Only 128 builds the reset layout. 120 keeps its state, and anything else becomes -1.
      if(subState == 128) {
        
        setTitleMode(1, display.getString(69));
        
        hitX = 6;
        gap2 = 5;
        boxX = display.width < 132 ? 10 : 16;
        panelWidth = display.width - (boxX << 1);
        
        // Counts how many 18-pixel cells (hitX 6 + 12) fit between the two ">"-wide arrows. For
        // example, width 176 gives panelWidth 144, a 6-pixel ">" gives navW 24, and 120 / 18 = 6
        // cells.
        int itemW = hitX + 12;
        int navW = (display.measureText(">", 0, true) + hitX) << 1;
        int iterationsLeft = panelWidth - navW;
        itemCount = iterationsLeft / itemW;
        
        colCount = 4;
        
        if(display.height < 160) colCount = 2;
        
        // For example, four rows with gap 5 give 5 + 4 * 15 = 65 pixels.
        boundsHeight = gap2 + colCount * (10 + gap2);
        areaHeight = display.height - marginTop - bottomInset;
        
        listX = boxX;
        delay = panelWidth;
        duration = ((display.fontHeight + gap2) << 1) + 2;
        
        originY2 = marginTop + ((areaHeight - boundsHeight - duration) >> 1);
        if(display.height < 120) originY2 -= 4;
        
        buttonY = originY2 + boundsHeight + gap2;
        
        if(display.height < 120) buttonY -= 2;
        
        display.hintsOn = true;
        
        cursor = 0;
        animFrame2 = 0;
        rowHeight = 0;
        animTick = 0;
        
      } else if(subState == 120) {
        

      } else subState = -1;
      
    } else if(mode == 127) {
      
      cursor = 0;
      itemCount = 0;
      
      // Counts how many of the four cup bits in flag 32 are set; the loop below then leaves cursor
      // on the lowest set bit. Flag 32 must have at least one of bits 0–3 set: with 0 the search
      // never ends, since Java int shift counts wrap every 32.
      for(int i = 0; i < 4; i++) 
        if((display.getFlag(32) & (1 << i)) != 0)
          itemCount += 1;
      
      
      while((display.getFlag(32) & (1 << cursor)) == 0) cursor += 1;
      
      
      cardImage = display.loadImage("CUPS");
      cupBackImage = display.loadImage("CUPB");
      lines = display.wrapText(display.getString(73 + cursor), panelWidth - 16, 16, 0);
      
      setTitleMode(1, display.getString(50));
      
      areaHeight = display.height - marginTop - bottomInset;
      hitX = display.width <= 132 ? 4 : 8;
      gap2 = display.height < 160 ? 2 : 8;
      boxX = display.width <= 132 ? 10 : 16;
      panelWidth = display.width - (boxX << 1);
      
      // For example, a 40-pixel card, gap 8, font 12 and three lines give 40 + 64 + 14 * 4 - 2 =
      // 158.
      boundsHeight = cardImage.getHeight() + (gap2 << 3) + ((display.fontHeight + 2) * (lines.length + 1)) - 2;
      originY2 = marginTop + ((areaHeight - boundsHeight) >> 1);
      
      display.hintsOn = true;
      display.setSoftKeys(-1, 27, -1);
      
    } else if(mode == 130) {
      
      display.setActiveSprite(0);
      display.setFlag(40, 130);
      
      // Returning from round 132 or 139 sets index to the value of the second or third row.
      if(display.roundCount == 132) index = 132;
      if(display.roundCount == 139) index = 139;
      
      display.saveRecords();
      
      String[] array;
      (array = new String[4])[0] = display.getString(13);
      columnPositions[0] = 223;
      array[1] = display.getString(34);
      columnPositions[1] = 132;
      array[2] = display.getString(107);
      columnPositions[2] = 139;
      array[3] = display.getString(14);
      columnPositions[3] = 1390;
      
      selectValue(index);
      
      layout(display.width - menuItemW, contentHeight, menuItemW, display.height - contentHeight - display.bottomBarHeight, array, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      
      display.setSoftKeys(-1, 27, -1);
      
      
    } else if(mode == 140) {
      
      display.setActiveSprite(0);

      
      display.playerTeam = display.getFlag(8);
      
      String[] array;
      (array = new String[5])[0] =  display.getString(29);
      columnPositions[0] = 141;
      array[1] = display.getString(30);
      columnPositions[1] = 142;
      array[2] = display.getString(31);
      columnPositions[2] = 143;
      array[3] = display.getString(32);
      columnPositions[3] = 144;
     
      
      // Above 1, flag 38 means a custom competition exists. Its name is the ten characters in
      // flags 45 to 54, padding included.
      if(display.getFlag(38) > 1) {        
        display.selectedName = "";
        
        for(int i = 0; i < 10; i++) {
          final StringBuffer sb;
          (sb = new StringBuffer()).append(display.selectedName);
          display.selectedName = sb.append((char)display.getFlag(45 + i)).toString();
        }
        
        
        array[4] = display.selectedName;
        
      } else array[4] = display.getString(33);
      columnPositions[4] = 145;
      
      
      selectValue(index);
      
      layout(display.width - menuItemW, contentHeight, menuItemW, display.height - contentHeight - display.bottomBarHeight, array, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      display.setSoftKeys(93, 27, -1);
      
    } else if (mode == 141) {
      
      display.setActiveSprite(0);
      cardImage = display.loadImage("CUPS");
      setTitleMode(1, display.getString(29));
      
      display.setFlag(40, 141);
      display.saveRecords();
      
      subState = display.getFlag(39);

      // Unless index is 191, a stored state of 302 or 303 is shown as 301 when lastX exceeds 3,
      // and as 300 otherwise.
      if(index != 191)
        if(subState == 302 || subState == 303) {
          
          subState = lastX > 3 ? 301 : 300;
          
        }
      
      
      
      // State 200 with flag 684 equal to 1 hands off to state 200 with both sides filled in. The
      // player's side comes from playerTeam and the opponent from flag 685, so labels, itemNames
      // and headerData must cover both indices. The return skips the soft keys and applySubState.
      if (subState == 200) {
        
        if(display.getFlag(684) == 1) {

          display.playerPrefix = labels[display.playerTeam];
          display.leftName = itemNames[display.playerTeam];
          display.leftTeamData = headerData[display.playerTeam];
          
          display.boardIndex = display.getFlag(685);
          
          display.opponentPrefix = labels[display.boardIndex];
          display.rightName = itemNames[display.boardIndex];
          display.boardSpacing = headerData[display.boardIndex];
          
          display.pendingTransition = true;
          display.setState(200);
          return;
        }
        
        
        startRound(34, 39, false);
        
        // Flag 39 is set to 303 and saved before the round runs. Re-entering this screen then
        // finds 303 instead of 200, and the check above turns it into 300 or 301, so the round is
        // not replayed. subState is then re-read from the flag.
        display.setFlag(39, 303);
        display.saveRecords();
        
        runStep(34);
        showResult(34);
        
        subState = display.getFlag(39);
        applySubState(subState, true);
        
        
        display.setSoftKeys(93, -1, -1);
      } else {
      
      
        display.setSoftKeys(93, 27, -1);
        applySubState(subState, true);
        
      }
      
    } else if (mode == 142) {
      
      display.setActiveSprite(0);
      cardImage = display.loadImage("CUPS");
      setTitleMode(1, display.getString(30));
      
      display.setFlag(40, 142);
      display.saveRecords();
      
      subState = display.getFlag(43);
      
      if(index != 191)
        if(subState == 302 || subState == 303) {
          
          subState = 301;        
        }
      
      if (subState == 200) {
        
        if(display.getFlag(698) == 1) {
 
          display.playerPrefix = labels[display.playerTeam];
          display.leftName = itemNames[display.playerTeam];
          display.leftTeamData = headerData[display.playerTeam];
          
          display.boardIndex = display.getFlag(699);
          
          display.opponentPrefix = labels[display.boardIndex];
          display.rightName = itemNames[display.boardIndex];
          display.boardSpacing = headerData[display.boardIndex];
          
          display.pendingTransition = true;
          display.setState(200);
          return;
        }
        
        
        // Same order as the single cup: flag 43 holds 303 on disk before the step runs.
        startDouble(35, 43, false);
        
        display.setFlag(43, 303);
        display.saveRecords();
        
        runStep(35);
        showResult(35);
        subState = display.getFlag(43);
        
        applySubState(subState, true);
        
        
        display.setSoftKeys(93, -1, -1);
      } else {
        
        display.setSoftKeys(93, 27, -1);
        applySubState(subState, true);
        
      }

      
    } else if (mode == 143) {
      
      display.setActiveSprite(0);
      setTitleMode(1, display.getString(31));
      
      display.setFlag(40, 143);
      display.saveRecords();
      
      subState = display.getFlag(41);
      
      // Only 303 is remapped here, to 300, and index is not checked.
      if(subState == 303) subState = 300;
      
      if (subState == 200) {
        
        if(display.getFlag(712) == 1) {

          display.playerPrefix = labels[display.playerTeam];
          display.leftName = itemNames[display.playerTeam];
          display.leftTeamData = headerData[display.playerTeam];
          
          display.boardIndex = display.getFlag(713);
          
          display.opponentPrefix = labels[display.boardIndex];
          display.rightName = itemNames[display.boardIndex];
          display.boardSpacing = headerData[display.boardIndex];
          
          display.pendingTransition = true;
          display.setState(200);
          return;
        }
        
        
        // Unlike the other cups, subState is forced to 303 afterwards instead of being re-read
        // from flag 41.
        startTriple(36, 42, 41, false);
        
        display.setFlag(41, 303);
        display.saveRecords();
        
        playRound(42);
        showResult(36);
        
        subState = 303;
        display.setSoftKeys(93, -1, -1);
        applySubState(subState, true);
        
        
      } else{
        display.setSoftKeys(93, 27, -1);
        applySubState(subState, true);
        
      }
      
      
      
    } else if (mode == 144) {

      
      display.setActiveSprite(0);
      display.setFlag(40, 144);
      display.saveRecords();
      
      subState = display.getFlag(44);
      
      if(subState == 200) {
        
        // A positive bonusFlag counts one more completed round in flag 37 before the message. In
        // both cases flag 44 is then stored as 303, so this branch runs once per result.
        if(display.bonusFlag > 0) {
          display.setFlag(37, display.getFlag(37) + 1);
          showTextId(215, true);
        }
        else
          showTextId(216, true);
        
        display.setSoftKeys(93, 27, -1);
        
        subState = 303;
        display.setFlag(44, subState);
        display.saveRecords();
        return;
        
      } else {
        // Flag 37 holds rounds completed, and ten or more ends the series.
        int round = display.getFlag(37);
        if (round >= 10) {
          
          // Adds 750 to the points kept in flag 741 and writes the total back through
          // masterPoints.
          display.masterPoints = display.getFlag(741) + 750;
          display.setFlag(741, display.masterPoints);
          
          setTitleMode(2, "");
          
          subState = 304;
          display.setFlag(44, subState);
          display.saveRecords();

          cupBackImage = display.loadImage("CUPB");

            

          // cursor 3 selects string 76 (73 + 3) for the wrapped text.
          cursor = 3;
            
          lines = display.wrapText(display.getString(73 + cursor), display.width, 16, 0);
          
          display.setSoftKeys(93, -1, -1);
          return;
          
        } else {
          
          subState = 302;
          display.setFlag(44, subState);
          display.saveRecords();
          
          final StringBuffer sb = new StringBuffer();
          // Builds "<243> n <244> 10" with n = round + 1, then the literal two characters
          // backslash and N, then the round's text. Round 0 uses string 217 and round 9 uses
          // string 226.
          sb.append(display.getString(243)).append(" ").append(Integer.toString(1 + round)).append(" ").append(display.getString(244)).append(" ").append(Integer.toString(10));
          sb.append("\\N").append(display.getString(217 + round));
          
          showText(sb.toString(), true);
          
          display.setSoftKeys(93, 27, -1);
        }
      }
      
      
    } else if (mode == 145) {
      
      display.setActiveSprite(0);
      setTitleMode(1, display.selectedName);
      
      display.setFlag(40, 145);
      display.saveRecords();
      
      // Flag 38 says which cup format the custom competition follows (141, 142 or 143). All three
      // share flag 59 for state and flags 726 and 727 for the hand-off. Any other value shows
      // string 33 as the title, with state 145.
      if(display.getFlag(38) == 141) {
        
        subState = display.getFlag(59);
        
        if(index != 191)
          if(subState == 302 || subState == 303) {
            
            subState = lastX > 3 ? 301 : 300;
            
          }
        
        
        
        cardImage = display.loadImage("CUPS");
        
        if(subState == 200) {
          

            if(display.getFlag(726) == 1) {

              display.playerPrefix = labels[display.playerTeam];
              display.leftName = itemNames[display.playerTeam];
              display.leftTeamData = headerData[display.playerTeam];
              
              display.boardIndex = display.getFlag(727);
              
              display.opponentPrefix = labels[display.boardIndex];
              display.rightName = itemNames[display.boardIndex];
              display.boardSpacing = headerData[display.boardIndex];
              
              display.pendingTransition = true;
              display.setState(200);
              return;
            }
            
            
            startRound(57, 59, false);
            
            display.setFlag(59, 303);
            display.saveRecords();
            
            runStep(57);
            showResult(57);
            
            subState = display.getFlag(59);
            display.setSoftKeys(93, -1, -1);
            applySubState(subState, true);
            return;
            
        }
        
      } else if(display.getFlag(38) == 142)  {
        
        subState = display.getFlag(59);
        
        if(index != 191)
          if(subState == 302 || subState == 303) {
            
            subState = 301;        
          }
        
        
        
        cardImage = display.loadImage("CUPS");
        if(subState == 200) {
          

            
            if(display.getFlag(726) == 1) {

              display.playerPrefix = labels[display.playerTeam];
              display.leftName = itemNames[display.playerTeam];
              display.leftTeamData = headerData[display.playerTeam];
              
              display.boardIndex = display.getFlag(727);
              
              display.opponentPrefix = labels[display.boardIndex];
              display.rightName = itemNames[display.boardIndex];
              display.boardSpacing = headerData[display.boardIndex];
              
              display.pendingTransition = true;
              display.setState(200);
              return;
            }
            
            
            startDouble(57, 59, false);
            
            display.setFlag(59, 303);
            display.saveRecords();
            
            runStep(57);
            showResult(57);
            
            subState = display.getFlag(59);
            display.setSoftKeys(93, -1, -1);
            applySubState(subState, true);
            return;
        }
        
      } else if(display.getFlag(38) == 143)  {
        
        subState = display.getFlag(59);
        
        if(subState == 303) subState = 300;
        
        if(subState == 200) {

          if(display.getFlag(726) == 1) {

            display.playerPrefix = labels[display.playerTeam];
            display.leftName = itemNames[display.playerTeam];
            display.leftTeamData = headerData[display.playerTeam];
            
            display.boardIndex = display.getFlag(727);
            
            display.opponentPrefix = labels[display.boardIndex];
            display.rightName = itemNames[display.boardIndex];
            display.boardSpacing = headerData[display.boardIndex];
            
            display.pendingTransition = true;
            display.setState(200);
            return;
          }
          
          
          // The triple format has no step here, so state 200 without the hand-off flag becomes
          // 302.
          subState = 302;
          
        }
        
        
        
      } else {
         subState = 145;
         setTitleMode(1, display.getString(33));
      }
      
      display.setSoftKeys(93, 27, -1);
      applySubState(subState, true);
      
      
      
    }  else if (mode == 1452) {
      
      
      display.savedTeam = display.getFlag(55);
      display.selectedName = "";
      
      // Rebuilds the ten-character name from flags 45–54 and blanks the first ten nameBuffer
      // slots, which must exist. The edit buffer then starts as "A".
      for(int i = 0; i < 10; i++) {
        
        final StringBuffer sb;
        (sb = new StringBuffer()).append(display.selectedName);
        display.selectedName = sb.append((char)display.getFlag(45 + i)).toString();
        display.nameBuffer.setCharAt(i, ' ');
      }
      
      display.nameBuffer.setCharAt(0, 'A');
      cursor = 0; 
      
      columnPositions[0] = 1452;
      columnPositions[1] = 1453;
      
      selectValue(index);
      
      setTitleMode(1, display.getString(33));
      
      rowHeight = 12 + 4 * 1;
      
      hitX = 8;
      gap2 = hitX;
      boxX = 16;
      
      panelWidth = display.width - (boxX << 1);
      boundsHeight = rowHeight * 3;
      originY2 = marginTop + ((display.height - marginTop - bottomInset - boundsHeight) >> 1);
      
      defaultIndex = index >= itemCount ? 0 : index;
      display.hintsOn = true;
      
      display.setSoftKeys(93, 27, -1);
      
    } else if (mode == 1451) {
      
      // Writing 1 to flag 38 makes mode 140 show string 33 instead of a stored name, since that
      // test needs a value above 1.
      display.setFlag(38, 1);
      display.saveRecords();
      
      String[] array;
      (array = new String[3])[0] = display.getString(29);
      columnPositions[0] = 141;
      array[1] = display.getString(30);
      columnPositions[1] = 142;
      array[2] = display.getString(31);
      columnPositions[2] = 143;
      
      
      
      selectValue(index);
      
      layout(display.width - menuItemW, contentHeight, menuItemW, display.height - contentHeight, array, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      display.setSoftKeys(93, 27, -1);
      
    } else if (mode == 150) {
      
      display.setFlag(40, 150);
      
      String[] array;
      (array = new String[2])[0] = display.getString(13);
      columnPositions[0] = 223;
      array[1] = display.getString(14);
      columnPositions[1] = 152;
      
      selectValue(index);
      
      layout(display.width - menuItemW, contentHeight, menuItemW, display.height - contentHeight, array, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      
      display.setSoftKeys(-1, 27, -1);
      
    } else if (mode == 152 || mode == 166) {
      
      setTitleMode(1, display.getString(14));
      lines = display.wrapText(display.getString(201), display.width - 8, 16, 0);
      
      display.setSoftKeys(-1, 27, -1);
      
    } else if (mode == 151) {
      
      
      
    } else if (mode == 1390) {
      
      setTitleMode(1, display.getString(14));
      lines = display.wrapText(display.getString(201), display.width - 8, 16, 0);
      
      display.setSoftKeys(-1, 27, -1);

      
    } else if (mode == 160) { // Opções de Jogo
      

      
      display.vibrationMode = display.getFlag(3);
      display.gameSpeed = display.getFlag(4);
      display.soundMode = display.getFlag(2);
      
      columnPositions[0] = 161; columnPositions[1] = 162; 
      columnPositions[2] = 163; columnPositions[3] = 164; 
      
      columnPositions[4] = 1651; columnPositions[5] = 1652; 
      
      
      display.matchTime = display.getFlag(5);
      display.difficulty = display.getFlag(6);
      
      columnPositions[6] = 166;
      
      selectValue(index);
      
      setTitleMode(1, display.getString(8));
      
      hitX = 8;
      this.rowHeight = 12 + 4 * 1;
      boxX = display.width < 176 ? 10 : 16;
      itemCount = 7;
      
      panelWidth = display.width - (boxX << 1);
      boundsHeight = this.rowHeight * itemCount;
      
      display.hintsOn = true;
      cursor = 0;
      
      // Entering with index 7 starts the list scrolled to the top; any other index keeps
      // optionScroll.
      display.optionScrollStart = index == 7 ? 0 : display.optionScroll;
      
      defaultIndex = index >= itemCount ? 0 : index;
      
      // If seven 16-pixel rows don't fit, the box height comes from the previous visibleRows plus
      // two rows. visibleRows is then recomputed from the final height and kept at least 2. For
      // example, 7 rows give 112 pixels and visibleRows 5.
      if (boundsHeight > display.height - marginTop - bottomInset - 6) {
        boundsHeight = display.height - marginTop - bottomInset - 6;
        boundsHeight = (display.visibleRows + 2) * 16;
        originY2 = ((display.height - boundsHeight) >> 1) - 3;
      }
      
      display.visibleRows = (boundsHeight / 16) - 2;

      if (display.visibleRows < 2) display.visibleRows = 2;
      
      originY2 = marginTop + ((display.height - marginTop - bottomInset - boundsHeight) >> 1);

      
      display.setSoftKeys(-1, 27, -1);

      
      
    } else if (mode == 170) {
      
      lines = display.wrapText(display.getString(200), display.width - 8, 16, 0);
      
      setTitleMode(2, "");
      display.setSoftKeys(-1, 27, -1);
      
      
    } else if (mode == 180) {
      
      setTitleMode(2, "");
      showTextId(202, true);
      
    } else if (mode == 190) {
      
      
      display.playerTeam = -1;
      
      display.boardIndex = display.nextRandom(selection);
      display.battleRound = display.battleScore = 0;
      setTitleMode(1, display.getString(69));
      
      hitX = 6;
      gap2 = 5;
      boxX = display.width < 176 ? 10 : 16;
      panelWidth = display.width - (boxX << 1);
      
      // Same cell count as the reset screen, but here boxX switches at width 176 and the row count
      // at height 182.
      int itemW = hitX + 12;
      int navW = (display.measureText(">", 0, true) + hitX) << 1;
      int iterationsLeft = panelWidth - navW;
      itemCount = iterationsLeft / itemW;
      
      colCount = 4;
      
      if(display.height < 182) colCount = 2;
      
      boundsHeight = gap2 + colCount * (10 + gap2);
      areaHeight = display.height - marginTop - bottomInset;
      
      listX = boxX;
      this.delay = panelWidth;
      
      if(display.height >= 182) {
        
        duration = ((display.fontHeight + gap2) << 1) + 2;
        originY2 = marginTop + ((areaHeight - boundsHeight - 16 - (duration << 1) - display.fontHeight - 4) >> 1);
        buttonY = originY2 + boundsHeight + 8;
        
      } else {
        
        duration = ((display.fontHeight + gap2) << 1) + 2;
        originY2 = marginTop + ((areaHeight - boundsHeight - 16 - (duration << 1) - display.fontHeight - 4) >> 1);
        // On short screens the box may sit up to 2 pixels above marginTop, but no higher.
        originY2 = originY2 <= marginTop ? marginTop - 2 : originY2;
        
        buttonY = originY2 + boundsHeight + 2;
        
      }
      
      display.hintsOn = true;
      
      
      cursor = 0;
      animFrame2 = 0;
      rowHeight = 0;
      animTick = 0;
      
      
      display.setSoftKeys(93, 27, -1);
      
      
      if(display.height < 120) display.setSoftKeys(-1, -1, -1);
      
      
    } else if (mode == 191) {
      
      
      {
        
        dotColors = new byte[11];
        
        boolean b = false;
        
        int n5 = b ? 1 : 0;
        
        labelView = display.createSprite("P_RUN", 0, 0, 64, 64, 1);
        labelView.setDirection(true);
        labelView.renderer = display.createTexture(64, 64, true, "buf");
        labelView.image = display.loadDefaultTexture("PLAYER");
        assets = display.loadModel("P");
        
        columnPositions[n5++] = 125;
        columnPositions[n5++] = 126;
        
        // Two rows, with values 125 and 126, so itemCount is 2.
        itemCount = n5;
        
        // Flag 40 holds the last menu that set it (130, 141–145 or 150). Any other value titles
        // the screen with string 3 and stores 7.
        switch(display.getFlag(40)) {
        default:
          headerText = display.getString(3);
          display.setFlag(40, 7); // Vai p. Menu principal
          break;
        case 141:
          headerText = display.getString(29);
          break;
        case 142:
          headerText = display.getString(30);
          break;
        case 143:
          headerText = display.getString(31);
          break;
        case 144:
          headerText = display.getString(32);
          break;
        case 145:
          headerText = display.selectedName;
          break;
          
        }
        
        setTitleMode(1, headerText);
        
        areaHeight = display.height - marginTop - bottomInset;
        hitX = display.width < 132 ? 4 : 8;
        gap2 = 8;
        rowHeight = 16;
        
        boxX = display.width < 132 ? 10 : 16;
        panelWidth = display.width - (boxX << 1);
        
        boundsHeight = 80;
        if(cursorImage.getWidth() < 69) boundsHeight = 64;
        
        originY2 = marginTop + 2 + ((areaHeight - boundsHeight) >> 1);
        display.hintsOn = true;
        defaultIndex = 0;
        
        // Under 120 pixels the soft keys stay off and the box moves down one font line. The return
        // skips enabling them.
        if(display.height < 120) {
          display.setSoftKeys(-1, -1, -1);
          originY2 += display.fontHeight;
          return;
        }
        
        display.setSoftKeys(93, 27, -1);
        
      }
      
    }
      
  }
  
}
