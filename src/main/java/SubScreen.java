import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of one sub-screen. The constructor loads the shared menu images and optional
 * menu figure models, then runs an initial full-screen layout.
 *
 * One screen object reused for every menu state, and enterState reconfigures it. columnPositions
 * holds the value of each menu row, parallel to the label array passed to layout.
 *
 * Draws a standings table, bracket pairings and results, an image page and a wrapped text box, and
 * saves its tables through the display's flags.
 *
 * Drives the tournament sub-screens. subState takes the values 300 to 304. Each change is written
 * to the flag slot charIdx and saved, so a reload can resume the same screen; -1 in that slot
 * marks the event finished.
 *
 * SubScreen draws the menu and info screens chosen by mode, and by subState within some modes.
 *
 * A vertical menu whose rows slide in one at a time, with a back-and-forth scroll for an over-long
 * selected label, plus the step that picks the player's opponent.
 */
public final class SubScreen {
    public static final int VIEW_TABLE = 300;
    public static final int VIEW_BRACKET = 301;
    public static final int VIEW_FIXTURES = 302;
    public static final int VIEW_RESULTS = 303;
    public GameCanvas display;
    public int subState;
    /**
     * Entries are compared against menu ids such as 125 or 161. A match draws that row
     * highlighted.
     */
    private int[] columnPositions;
    public int index;
    private int frameSlot;
    private int rowPitch;
    private boolean isAnimating;
    private int gridRows;
    private String[] lines;
    public ResourceReader assets;
    public int mode;
    public byte[] teamStrengths;
    public byte[] teamFormations;
    public String[] teamCodes;
    /**
    * Each card row holds an id in slot 0, used as the label and shape index. Slots 1-5 hold the
    * values shown under strings 77-81, and slot 6 the value shown under string 82.
    */
    private short[][] standings;
    private byte[][] groups;
    private byte[] lastGoals;
    private byte[] bracket;
    private int listWidth;
    private int visibleRowCount;
    private String leftText;
    private String rightText;
    private int labelPadding;
    private int itemCount;
    private int marqueeSpeed = 2;
    private int pauseLimit = 12;
    private int slideX;
    private int rowSpacing;
    private int menuFont;
    private Image backgroundImage;
    private Image pitchImage;
    private Image cupsImage;
    private Image cupBackImage;
    private AnimatedSprite playerSprite;
    private AnimatedSprite goalkeeperSprite;
    /**
     * This array must hold at least 11 entries, one per dot.
     */
    private byte[] dotColors;
    private ResourceReader[] figureFrames;
    private ResourceReader ballModel;
    private int letterSpacing;
    private int borderWidth;
    /**
     * Shared state: the first visible row in drawItems, and the edited character position in
     * editChar and drawCharPicker.
     */
    private int cursor;
    public int activeMenu;
    private int backState;
    private int rowHeight;
    private int[] labelWidths;
    private Image arrowImage;
    private Image menuImage;
    private Image menuBarLeftImage;
    private Image bandTile;
    private Image bannerImage;
    private Image effectImage;
    private int leftTileStep;
    private int leftBarWidth;
    private int bandSlice;
    private int bandX;
    private int bannerHeight;
    private boolean answeredYes;
    private boolean answeredNo;
    public int teamCount;
    public String[] teamNames;
    private int columnCount;
    private int lastX;
    private String headerText;
    private int gap;
    private int animFrame2;
    private int gridStart;
    private int marginTop;
    private int bottomInset;
    private int areaHeight;
    private boolean hasHit;
    private int hitX2;
    private int len;
    private int stripX;
    private int boxX;
    private int boxY;
    private int panelWidth;
    private int boundsHeight;
    private int buttonX;
    private int buttonY;
    private int buttonWidth;
    private int buttonHeight;
    /**
     * Zero when idle; after a digit is typed, counts calls until the cursor advances on its own.
     */
    private int advanceTimer;
    private int count;
    private int columnGap;
    private int cellWidth;
    private int cellHeight;
    private int cellTextOffset;
    private int columns;
    private int highlightX;
    private int highlightY;
    private int markedRow;
    private int rowOffset;
    private int panX;
    private int panY;
    private int slidingRow;
    private int slideStep = 32;
    public int returnState;
    private boolean showsChoice;
    private int lastY;
    private int listHeight;
    private boolean cupMode;
    private int entrantCount;
    private int listTop;
    private int listLeft;
    private int topRow;
    private int firstRowY;
    private int alignMode;
    private int textInset;
    private int lineHeight;
    private int[] labelX;
    private String[] menuLabels;
    private Image headerImage;
    private Image selectionImage;
    private int rowImageX;
    private int textOffsetY;
    private boolean hasIcons;
    private int selectedShift;
    private int shiftStep = 8;
    private int marqueePause;
    private int ellipsisWidth;
    private int marqueeStep;
    private int marqueeOffset;
    private int headerMode;
    private Image background;

    public SubScreen(GameCanvas display) {
        this.display = display;
        // These are fixed capacities: 16 column widths and 60 standings rows of 7 values each.
        columnPositions = new int[16];
        standings = new short[60][7];
        lastGoals = new byte[74];
        bracket = new byte[30];
        pitchImage = this.display.loadImage("BS");
        bannerImage = this.display.loadImage("L");
        effectImage = this.display.loadImage("LEFX");
        menuImage = this.display.loadImage("M");
        menuBarLeftImage = this.display.loadImage("MBL");
        bandTile = this.display.loadImage("MBR");
        arrowImage = this.display.loadImage("MTRI");
        this.display.softBarImage = this.display.loadImage("BPANEL");
        // Without the banner image, a fixed 16-pixel banner height is used.
        if (this.display.softBarImage == null) {
            this.display.softBarHeight = 16;
        } else {
            this.display.softBarHeight = this.display.softBarImage.getHeight();
        }
        // fall back to fixed margins when the menu border images are missing
        if (menuBarLeftImage != null && bandTile != null) {
            // For example, a 32-pixel-tall left border gives 16 here, and a 32-pixel-tall right
            // border gives 8 below.
            leftTileStep = menuBarLeftImage.getHeight() >> 1;
            leftBarWidth = menuBarLeftImage.getWidth();
            bandSlice = bandTile.getHeight() >> 2;
            // For example, a 240-wide display and a 10-wide right border put the right edge at
            // 230.
            bandX = this.display.width - bandTile.getWidth();
        } else {
            leftTileStep = 0;
            leftBarWidth = 6;
            bandSlice = 0;
            bandX = this.display.width - 6;
        }
        // There is no null check on bannerImage, so a missing "L" image makes construction fail
        // with a NullPointerException.
        bannerHeight = bannerImage.getHeight();
        loadNames();
        ResourceReader firstFrame;
        // Figure models exist only when "MM1" loads. Otherwise figureFrames stays null, and code
        // using it must check for that first.
        if ((firstFrame = this.display.openData("MM1")) != null) {
            ballModel = this.display.openData("MMB");
            figureFrames = new ResourceReader[8];
            figureFrames[0] = firstFrame;
            frameSlot = 0;
            // Slot i-1 gets model "MM" + i. For example, i=2 fills slot 1 and i=8 fills slot 7,
            // so all 8 slots are used. Any of them can still be null if that model fails to load.
            for (int i = 2; i <= 8; i++) {
                figureFrames[i - 1] = this.display.openData("MM" + i);
            }
        } else {
            figureFrames = null;
        }
        layout(0, 0, this.display.width, this.display.height, null, 2, 0, 0, 4, 0, index, 0, this.display.loadImage("MBAR"), this.display.loadImage("MSEL"), true);
    }

    /**
     * This drops only per-screen data. Images loaded in the constructor are kept, along with the
     * figure models.
     */
    public final void releaseResources() {
        backgroundImage = null;
        cupsImage = null;
        cupBackImage = null;
        assets = null;
        lines = null;
        dotColors = null;
        playerSprite = null;
        goalkeeperSprite = null;
    }

  /**
   * Resets the fields shared by every screen, then builds the one for mode n. Some branches switch
   * the display state and return before any layout. Both if-chains below are tested, so modes 3–6
   * only get their first-chain setup.
   */
  public final void enterState(int n) {
    
    mode = n;
    cursor = 0;
    answeredNo = false;
    answeredYes = false;
    stripX = display.width;
    hasHit = false;
    
    display.clipX = 0;
    display.clipY = 0;
    display.clipWidth = display.width;
    display.clipHeight = display.height;
    hitX2 = len = 0;

    // The menu column is 120 pixels wide on screens wider than 132, else 90. It sits flush right,
    // e.g. at x = 56 on a 176-wide screen.
    int menuItemW = (display.width > 132) ? 120 : 90;
    playerSprite = null;
    goalkeeperSprite = null;
    
    int rowCount = 0;
    
    display.setSoftLabels(-1, -1, -1);
    setHeader(0, "");
    
    if (mode == 3) {
      
      // Without the "L1" image the screen is skipped: to state 4 while savedLanguage is -1, else
      // to state 5.
      if((backgroundImage = display.loadImage("L1")) == null) {
        if(display.savedLanguage == -1) display.setState(4);
        else display.setState(5);
        return;
      }
      
    } else if(mode == 4 || mode == 164) {
      
      final String[] rowLabels = new String[6];
      
      
      // Row values equal row positions 0–5. Labels take every fourth entry of languageNames, so it
      // needs at least 21 entries.
      columnPositions[0] = 0;
      rowLabels[0] = display.languageNames[0];
      
      columnPositions[1] = 1;
      rowLabels[1] = display.languageNames[4];
      
      columnPositions[2] = 2;
      rowLabels[2] = display.languageNames[8];
      
      columnPositions[3] = 3;
      rowLabels[3] = display.languageNames[12];
      
      columnPositions[4] = 4;
      rowLabels[4] = display.languageNames[16];
      
      columnPositions[5] = 5;
      rowLabels[5] = display.languageNames[20];
      
      selectValue(display.language);
      
      layout(display.width - menuItemW, bannerHeight, menuItemW, display.height - bannerHeight, rowLabels, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
    } else if(mode == 5) {
      
      // Flag 2 at 0 means no sound choice is stored, so sound defaults to mode 1 and text 0 is
      // shown with two soft keys.
      if (display.getFlag(2) == 0) {
         
         display.soundMode = 1;
         display.setSoftLabels(1, 2, -1);
         showTextId(0, true);
      } else {
        
        display.soundMode = display.getFlag(2);
        display.setSoftLabels(-1, 27, -1);
      }
      
    } else if(mode == 6) {
      
      // Without "T" the screen is skipped straight to state 7.
      if((backgroundImage = display.loadImage("T")) == null) {
        display.setState(7);
        return;
      }
      
    }
    
    if(mode == 7) {// Menu Inicial
      
      display.playMusic(0);
      // Seven rows, or eight when flag 7 is nonzero and the row for string 195 is added, so
      // columnPositions needs room for eight.
      int labelCount = 3;
      labelCount++;
      if (display.getFlag(7) != 0) labelCount++;
      labelCount++;
      labelCount++;
      labelCount++;
      final String[] rowLabels = new String[labelCount];
      int row = 0;
      rowLabels[0] = display.getText(3);
      this.columnPositions[0] = 190;
      row++;
      
      rowLabels[1] = display.getText(4);
      this.columnPositions[1] = 120;
      row++;
      
      if (display.getFlag(7) != 0) {
        rowLabels[2] = display.getText(195);
        this.columnPositions[row++] = 500;
      }
      
      rowLabels[row] = display.getText(6);
      this.columnPositions[row++] = 140;
      
      rowLabels[row] = display.getText(5);
      this.columnPositions[row] = 130;
      row++;
      
      rowLabels[row] = display.getText(8);
      this.columnPositions[row++] = 160;
      
      rowLabels[row] = display.getText(9);
      this.columnPositions[row++] = 170;
      
      rowLabels[row] = display.getText(10);
      this.columnPositions[row] = 180;
      
      display.savedMenuScroll = 0;
      selectValue(index);
      
      layout(display.width - menuItemW, bannerHeight, menuItemW, display.height - bannerHeight, rowLabels, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
    } else if(mode == 500){
      
      display.rankingPoints = display.getFlag(741);
      
      final String[] rowLabels = new String[2];
      
      rowLabels[0] = display.getText(197);
      columnPositions[0] = 501;
      
      rowLabels[1] = display.getText(196);
      columnPositions[1] = 502;
      
      setHeader(1, display.getText(195));
      
      boxX = 16;
      panelWidth = display.width - (boxX << 1);
      
      boundsHeight = display.smallFontHeight << 2;
      // Centres the box in the space below marginTop, never above it. For example, height 208,
      // marginTop 40, smallFontHeight 12 and rowPitch 0 give 40 + (208 - 40 - 48) / 2 = 100.
      boxY = marginTop + ((display.height - marginTop - boundsHeight - (rowPitch << 2)) >> 1);
      boxY = boxY < marginTop ? marginTop : boxY;
      
      selectValue(index);
      

      layout(display.width - menuItemW, bannerHeight, menuItemW, display.height - bannerHeight, rowLabels, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      // On screens 120 pixels high or less, the soft keys stay off from the reset above.
      if(display.height <= 120) return;
      
      display.setSoftLabels(93, 27, -1);
      
    } else if(mode == 503) {
      
      setHeader(1, display.getText(195));
      display.setSoftLabels(-1, 27, -1);
      cursor = 0;
      
    } else if(mode == 507) {
      
      cursor = 0;
      
      // accountCode must not be longer than nameBuffer, or setCharAt throws.
      for(int i = 0; i < display.nameBuffer.length(); i++)
        display.nameBuffer.setCharAt(i, ' ');
      
      for(int i = 0; i < display.accountCode.length(); i++)
        display.nameBuffer.setCharAt(i, display.accountCode.charAt(i));
      
      lines = (display.wrapText(display.getText(230), display.width - 16, 0, 0));
      display.setSoftLabels(-1, 27, -1);
      
    } else if(mode == 506) {
      
      cursor = "".length();
      
      lines = (display.wrapText(display.getText(194), display.width - 16, 0, 0));
      
      for(int i = 0; i < display.nameBuffer.length(); i++) 
        display.nameBuffer.setCharAt(i, ' ');
      
      for(int i = 0; i < display.accountName.length(); i++)
        display.nameBuffer.setCharAt(i, display.accountName.charAt(i));
      
      display.setSoftLabels(-1,27, -1);
      
    } else if (mode == 120) {
      
      
      dotColors = new byte[11];
      
      int nameLength;
      
      display.profileState = display.getFlag(7);
      
      display.playerTeam = display.getFlag(8);
      display.customTeamCode = display.getFlag(31);
      display.savedFormation = display.getFlag(9);
      display.savedTactic = display.getFlag(10);
      assets = display.openData("P");
      nameLength = display.getFlag(11);
      display.playerName = "";
      for(int i = 0; i < nameLength; i++) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append(display.playerName);
        display.playerName = sb.append((char)display.getFlag(12 + i)).toString();
      }
      
      display.playerInitials = "";
      
      for(int i = 0; i < 3; i++) {
        final StringBuffer sb2;
        (sb2 = new StringBuffer()).append(display.playerInitials);
        display.playerInitials = sb2.append((char)display.getFlag(28 + i)).toString();
      }
      
      
      // The row count is 3, or 2 when flag 7 is -1.
      subState = 120;
      
      columnPositions[0] = 125;columnPositions[1] = 126;
      columnPositions[2] = 127;
      rowCount = 3;
      
      selectValue(index);
      
      display.setSoftLabels(-1, 27, -1);
      
      if(display.height < 120)
        display.setSoftLabels(-1, -1, -1);
      
      if(display.getFlag(7) == -1) {
        
        display.setSoftLabels(245, 246, -1);
        --rowCount;
      }
      
      setHeader(1, display.getText(4));
      
      areaHeight = display.height - marginTop - bottomInset;
      labelPadding = (display.width < 132) ? 4 : 8;
      gap = 8;
      this.rowHeight = 16;
      itemCount = rowCount;
      
      boxX = display.width < 132 ? 10 : 16;
      panelWidth = display.width - (boxX << 1);
      
      boundsHeight = 80;
      // pitchImage must already be loaded. A width under 69 pixels selects the 64-pixel box.
      if(pitchImage.getWidth() < 69) boundsHeight = 64;
      buttonHeight = 0;
      
      // Centraliza verticalmente
      boxY = marginTop + ((areaHeight - boundsHeight - buttonHeight - (this.rowHeight << 1)) >> 1); 
      boxY = boxY < marginTop ? marginTop : boxY;
      activeMenu = index >= itemCount ? 0 : index;
      
      display.panelOpening = true;
      
      // Flag 7 at 0 means no profile yet. Name entry (state 121) starts with "A" and the rest
      // blank.
      if(display.profileState == 0) {
        
        for(int i = 0; i < display.nameBuffer.length(); i++) 
          display.nameBuffer.setCharAt(i, ' ');
        
        display.nameBuffer.setCharAt(0, 'A');
        display.playerTeam = teamCount;
        cursor = 0;
        subState = 121;
        boundsHeight = display.bigFontHeight + (gap << 1);
        buttonHeight = 10 + (gap << 1);
        boxY = marginTop - 4 + 
            ((areaHeight - boundsHeight - buttonHeight - 32 - (gap << 1) - (display.smallFontHeight << 1)) >> 1);
        
        // Below 176 pixels tall the box shrinks to 32 and is centred without the extra rows.
        if(display.height < 176) {
          boundsHeight = 32;
          boxY = marginTop + ((areaHeight - boundsHeight) >> 1);
        }
        
        // Keeps at least one font line between marginTop and the box.
        boxY = boxY < marginTop + display.smallFontHeight ? marginTop + display.smallFontHeight : boxY;
        
        buttonX = boxX;
        this.buttonWidth = panelWidth;
        
        display.setSoftLabels(93, 27, -1);
        
        playerSprite = display.createSprite("P_RUN", 0, 0, 64, 64, 1);
        playerSprite.setDirection(true);
        goalkeeperSprite = display.createSprite("G_WALK", 0, 0, 64, 64, 1);
        goalkeeperSprite.setDirection(true);
        playerSprite.renderer = display.createTexture(64, 64, true, "buf");
        // teamCodes needs at least one entry. If "<teamCodes[0]>1" has no texture, "PLAYER1" is used,
        // and both sprites share one 64×64 render buffer.
        playerSprite.image = display.loadTexture("PLAYER", new StringBuffer().append(teamCodes[0]).append("1").toString());
        
        if(playerSprite.image == null) playerSprite.image = display.loadTexture("PLAYER", "PLAYER1");
        goalkeeperSprite.renderer = playerSprite.renderer;
        goalkeeperSprite.image = display.loadTexture("GOALKEEPER");
        
        
      } else {
        
         // If flag 31 (loaded into customTeamCode) is not -1, the three-letter prefix is taken from
         // bits 8–15, 16–23 and 24–31 in that order, and the low byte is ignored. For example
         // 0x43424100 gives "ABC". The reset in mode 128 writes the -1 value.
         String kitCode;
         
         // Prefixo de três letras guardado nos bytes altos de customTeamCode
         if (display.customTeamCode != -1)
           kitCode = new StringBuffer().append("").append((char)((display.customTeamCode >> 8) & 0xFF)).append((char)((display.customTeamCode >> 16) & 0xFF)).append((char)((display.customTeamCode >> 24) & 0xFF)).append("").toString();
         else
           kitCode = display.playerInitials;
         
         playerSprite = display.createSprite("P_RUN", 0, 0, 64, 64, 1);
         playerSprite.setDirection(true);
         goalkeeperSprite = display.createSprite("G_WALK", 0, 0, 64, 64, 1);
         goalkeeperSprite.setDirection(true);
         playerSprite.renderer = display.createTexture(64, 64, true, "buf");
         playerSprite.image = display.loadTexture("PLAYER", new StringBuffer().append(kitCode).append("1").toString());
         
         if(playerSprite.image == null) playerSprite.image = display.loadTexture("PLAYER", "PLAYER1");
         goalkeeperSprite.renderer = playerSprite.renderer;
         goalkeeperSprite.image = display.loadTexture("GOALKEEPER");
         
      }
      
    } else if(mode == 128) { // PREPARAR DADOS A ZERO
      
      display.setSoftLabels(93, 27, -1);
      
      // Flag 31 goes back to -1, the value mode 120 reads as "no prefix". Flags 742–757 are filled
      // with 32, the character code of a space.
      display.setFlag(7, 0);
      display.setFlag(34, 0);
      display.setFlag(35, 0);
      display.setFlag(36, 0);
      display.setFlag(37, 0);
      display.setFlag(32, 0);
      display.setFlag(38, 0);
      display.setFlag(31, -1);
      display.accountName = "";
      display.accountCode = "";
      
      display.rankingPoints = 0;
      display.setFlag(741, 0);
      
      for(int i = 0; i < 5; i++)
        display.setFlag(742 + i, 32);
      
      for(int i = 0; i < 11; i++)
        display.setFlag(747 + i, 32);
      
      // Saved before the sub-state check, so the reset persists whichever screen follows.
      display.saveRecords();
      
      // Only 128 builds the reset layout. 120 keeps its state, and anything else becomes -1.
      if(subState == 128) {
        
        setHeader(1, display.getText(69));
        
        labelPadding = 6;
        gap = 5;
        boxX = display.width < 132 ? 10 : 16;
        panelWidth = display.width - (boxX << 1);
        
        // Counts how many 18-pixel cells (labelPadding 6 + 12) fit between the two ">"-wide arrows. For
        // example, width 176 gives panelWidth 144, a 6-pixel ">" gives navW 24, and 120 / 18 = 6
        // cells.
        int itemW = labelPadding + 12;
        int navW = (display.textWidth(">", 0, true) + labelPadding) << 1;
        int iterationsLeft = panelWidth - navW;
        itemCount = iterationsLeft / itemW;
        
        gridRows = 4;
        
        if(display.height < 160) gridRows = 2;
        
        // For example, four rows with gap 5 give 5 + 4 * 15 = 65 pixels.
        boundsHeight = gap + gridRows * (10 + gap);
        areaHeight = display.height - marginTop - bottomInset;
        
        buttonX = boxX;
        buttonWidth = panelWidth;
        buttonHeight = ((display.smallFontHeight + gap) << 1) + 2;
        
        boxY = marginTop + ((areaHeight - boundsHeight - buttonHeight) >> 1);
        if(display.height < 120) boxY -= 4;
        
        buttonY = boxY + boundsHeight + gap;
        
        if(display.height < 120) buttonY -= 2;
        
        display.panelOpening = true;
        
        cursor = 0;
        animFrame2 = 0;
        rowHeight = 0;
        gridStart = 0;
        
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
      
      
      cupsImage = display.loadImage("CUPS");
      cupBackImage = display.loadImage("CUPB");
      lines = display.wrapText(display.getText(73 + cursor), panelWidth - 16, 16, 0);
      
      setHeader(1, display.getText(50));
      
      areaHeight = display.height - marginTop - bottomInset;
      labelPadding = display.width <= 132 ? 4 : 8;
      gap = display.height < 160 ? 2 : 8;
      boxX = display.width <= 132 ? 10 : 16;
      panelWidth = display.width - (boxX << 1);
      
      // For example, a 40-pixel card, gap 8, font 12 and three lines give 40 + 64 + 14 * 4 - 2 =
      // 158.
      boundsHeight = cupsImage.getHeight() + (gap << 3) + ((display.smallFontHeight + 2) * (lines.length + 1)) - 2;
      boxY = marginTop + ((areaHeight - boundsHeight) >> 1);
      
      display.panelOpening = true;
      display.setSoftLabels(-1, 27, -1);
      
    } else if(mode == 130) {
      
      display.playMusic(0);
      display.setFlag(40, 130);
      
      // Returning from round 132 or 139 sets index to the value of the second or third row.
      if(display.matchPhase == 132) index = 132;
      if(display.matchPhase == 139) index = 139;
      
      display.saveRecords();
      
      String[] rowLabels;
      (rowLabels = new String[4])[0] = display.getText(13);
      columnPositions[0] = 223;
      rowLabels[1] = display.getText(34);
      columnPositions[1] = 132;
      rowLabels[2] = display.getText(107);
      columnPositions[2] = 139;
      rowLabels[3] = display.getText(14);
      columnPositions[3] = 1390;
      
      selectValue(index);
      
      layout(display.width - menuItemW, bannerHeight, menuItemW, display.height - bannerHeight - display.softBarHeight, rowLabels, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      
      display.setSoftLabels(-1, 27, -1);
      
      
    } else if(mode == 140) {
      
      display.playMusic(0);

      
      display.homeFlag = display.getFlag(8);
      
      String[] rowLabels;
      (rowLabels = new String[5])[0] =  display.getText(29);
      columnPositions[0] = 141;
      rowLabels[1] = display.getText(30);
      columnPositions[1] = 142;
      rowLabels[2] = display.getText(31);
      columnPositions[2] = 143;
      rowLabels[3] = display.getText(32);
      columnPositions[3] = 144;
     
      
      // Above 1, flag 38 means a custom competition exists. Its name is the ten characters in
      // flags 45 to 54, padding included.
      if(display.getFlag(38) > 1) {        
        display.customCompetitionName = "";
        
        for(int i = 0; i < 10; i++) {
          final StringBuffer sb;
          (sb = new StringBuffer()).append(display.customCompetitionName);
          display.customCompetitionName = sb.append((char)display.getFlag(45 + i)).toString();
        }
        
        
        rowLabels[4] = display.customCompetitionName;
        
      } else rowLabels[4] = display.getText(33);
      columnPositions[4] = 145;
      
      
      selectValue(index);
      
      layout(display.width - menuItemW, bannerHeight, menuItemW, display.height - bannerHeight - display.softBarHeight, rowLabels, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      display.setSoftLabels(93, 27, -1);
      
    } else if (mode == 141) {
      
      display.playMusic(0);
      cupsImage = display.loadImage("CUPS");
      setHeader(1, display.getText(29));
      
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
      // player's side comes from homeFlag and the opponent from flag 685, so teamCodes, teamNames
      // and teamStrengths must cover both indices. The return skips the soft keys and layout.
      if (subState == 200) {
        
        if(display.getFlag(684) == 1) {

          display.homeShortName = teamCodes[display.homeFlag];
          display.homeName = teamNames[display.homeFlag];
          display.playerSkill = teamStrengths[display.homeFlag];
          
          display.awayFlag = display.getFlag(685);
          
          display.awayShortName = teamCodes[display.awayFlag];
          display.awayName = teamNames[display.awayFlag];
          display.cpuSkill = teamStrengths[display.awayFlag];
          
          display.showTransition = true;
          display.setState(200);
          return;
        }
        
        
        startGroupCup(34, 39, false);
        
        // Flag 39 is set to 303 and saved before the round runs. Re-entering this screen then
        // finds 303 instead of 200, and the check above turns it into 300 or 301, so the round is
        // not replayed. subState is then re-read from the flag.
        display.setFlag(39, 303);
        display.saveRecords();
        
        playCupStage(34);
        saveCompetition(34);
        
        subState = display.getFlag(39);
        layout(subState, true);
        
        
        display.setSoftLabels(93, -1, -1);
      } else {
      
      
        display.setSoftLabels(93, 27, -1);
        layout(subState, true);
        
      }
      
    } else if (mode == 142) {
      
      display.playMusic(0);
      cupsImage = display.loadImage("CUPS");
      setHeader(1, display.getText(30));
      
      display.setFlag(40, 142);
      display.saveRecords();
      
      subState = display.getFlag(43);
      
      if(index != 191)
        if(subState == 302 || subState == 303) {
          
          subState = 301;        
        }
      
      if (subState == 200) {
        
        if(display.getFlag(698) == 1) {
 
          display.homeShortName = teamCodes[display.homeFlag];
          display.homeName = teamNames[display.homeFlag];
          display.playerSkill = teamStrengths[display.homeFlag];
          
          display.awayFlag = display.getFlag(699);
          
          display.awayShortName = teamCodes[display.awayFlag];
          display.awayName = teamNames[display.awayFlag];
          display.cpuSkill = teamStrengths[display.awayFlag];
          
          display.showTransition = true;
          display.setState(200);
          return;
        }
        
        
        // Same order as the single cup: flag 43 holds 303 on disk before the step runs.
        startKnockout(35, 43, false);
        
        display.setFlag(43, 303);
        display.saveRecords();
        
        playCupStage(35);
        saveCompetition(35);
        subState = display.getFlag(43);
        
        layout(subState, true);
        
        
        display.setSoftLabels(93, -1, -1);
      } else {
        
        display.setSoftLabels(93, 27, -1);
        layout(subState, true);
        
      }

      
    } else if (mode == 143) {
      
      display.playMusic(0);
      setHeader(1, display.getText(31));
      
      display.setFlag(40, 143);
      display.saveRecords();
      
      subState = display.getFlag(41);
      
      // Only 303 is remapped here, to 300, and index is not checked.
      if(subState == 303) subState = 300;
      
      if (subState == 200) {
        
        if(display.getFlag(712) == 1) {

          display.homeShortName = teamCodes[display.homeFlag];
          display.homeName = teamNames[display.homeFlag];
          display.playerSkill = teamStrengths[display.homeFlag];
          
          display.awayFlag = display.getFlag(713);
          
          display.awayShortName = teamCodes[display.awayFlag];
          display.awayName = teamNames[display.awayFlag];
          display.cpuSkill = teamStrengths[display.awayFlag];
          
          display.showTransition = true;
          display.setState(200);
          return;
        }
        
        
        // Unlike the other cups, subState is forced to 303 afterwards instead of being re-read
        // from flag 41.
        startLeague(36, 42, 41, false);
        
        display.setFlag(41, 303);
        display.saveRecords();
        
        playRound(42);
        saveCompetition(36);
        
        subState = 303;
        display.setSoftLabels(93, -1, -1);
        layout(subState, true);
        
        
      } else{
        display.setSoftLabels(93, 27, -1);
        layout(subState, true);
        
      }
      
      
      
    } else if (mode == 144) {

      
      display.playMusic(0);
      display.setFlag(40, 144);
      display.saveRecords();
      
      subState = display.getFlag(44);
      
      if(subState == 200) {
        
        // A positive challengeResult counts one more completed round in flag 37 before the message. In
        // both cases flag 44 is then stored as 303, so this branch runs once per result.
        if(display.challengeResult > 0) {
          display.setFlag(37, display.getFlag(37) + 1);
          showTextId(215, true);
        }
        else
          showTextId(216, true);
        
        display.setSoftLabels(93, 27, -1);
        
        subState = 303;
        display.setFlag(44, subState);
        display.saveRecords();
        return;
        
      } else {
        // Flag 37 holds rounds completed, and ten or more ends the series.
        int round = display.getFlag(37);
        if (round >= 10) {
          
          // Adds 750 to the points kept in flag 741 and writes the total back through
          // rankingPoints.
          display.rankingPoints = display.getFlag(741) + 750;
          display.setFlag(741, display.rankingPoints);
          
          setHeader(2, "");
          
          subState = 304;
          display.setFlag(44, subState);
          display.saveRecords();

          cupBackImage = display.loadImage("CUPB");

            

          // cursor 3 selects string 76 (73 + 3) for the wrapped text.
          cursor = 3;
            
          lines = display.wrapText(display.getText(73 + cursor), display.width, 16, 0);
          
          display.setSoftLabels(93, -1, -1);
          return;
          
        } else {
          
          subState = 302;
          display.setFlag(44, subState);
          display.saveRecords();
          
          final StringBuffer sb = new StringBuffer();
          // Builds "<243> n <244> 10" with n = round + 1, then the literal two characters
          // backslash and N, then the round's text. Round 0 uses string 217 and round 9 uses
          // string 226.
          sb.append(display.getText(243)).append(" ").append(Integer.toString(1 + round)).append(" ").append(display.getText(244)).append(" ").append(Integer.toString(10));
          sb.append("\\N").append(display.getText(217 + round));
          
          layoutText(sb.toString(), true);
          
          display.setSoftLabels(93, 27, -1);
        }
      }
      
      
    } else if (mode == 145) {
      
      display.playMusic(0);
      setHeader(1, display.customCompetitionName);
      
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
        
        
        
        cupsImage = display.loadImage("CUPS");
        
        if(subState == 200) {
          

            if(display.getFlag(726) == 1) {

              display.homeShortName = teamCodes[display.homeFlag];
              display.homeName = teamNames[display.homeFlag];
              display.playerSkill = teamStrengths[display.homeFlag];
              
              display.awayFlag = display.getFlag(727);
              
              display.awayShortName = teamCodes[display.awayFlag];
              display.awayName = teamNames[display.awayFlag];
              display.cpuSkill = teamStrengths[display.awayFlag];
              
              display.showTransition = true;
              display.setState(200);
              return;
            }
            
            
            startGroupCup(57, 59, false);
            
            display.setFlag(59, 303);
            display.saveRecords();
            
            playCupStage(57);
            saveCompetition(57);
            
            subState = display.getFlag(59);
            display.setSoftLabels(93, -1, -1);
            layout(subState, true);
            return;
            
        }
        
      } else if(display.getFlag(38) == 142)  {
        
        subState = display.getFlag(59);
        
        if(index != 191)
          if(subState == 302 || subState == 303) {
            
            subState = 301;        
          }
        
        
        
        cupsImage = display.loadImage("CUPS");
        if(subState == 200) {
          

            
            if(display.getFlag(726) == 1) {

              display.homeShortName = teamCodes[display.homeFlag];
              display.homeName = teamNames[display.homeFlag];
              display.playerSkill = teamStrengths[display.homeFlag];
              
              display.awayFlag = display.getFlag(727);
              
              display.awayShortName = teamCodes[display.awayFlag];
              display.awayName = teamNames[display.awayFlag];
              display.cpuSkill = teamStrengths[display.awayFlag];
              
              display.showTransition = true;
              display.setState(200);
              return;
            }
            
            
            startKnockout(57, 59, false);
            
            display.setFlag(59, 303);
            display.saveRecords();
            
            playCupStage(57);
            saveCompetition(57);
            
            subState = display.getFlag(59);
            display.setSoftLabels(93, -1, -1);
            layout(subState, true);
            return;
        }
        
      } else if(display.getFlag(38) == 143)  {
        
        subState = display.getFlag(59);
        
        if(subState == 303) subState = 300;
        
        if(subState == 200) {

          if(display.getFlag(726) == 1) {

            display.homeShortName = teamCodes[display.homeFlag];
            display.homeName = teamNames[display.homeFlag];
            display.playerSkill = teamStrengths[display.homeFlag];
            
            display.awayFlag = display.getFlag(727);
            
            display.awayShortName = teamCodes[display.awayFlag];
            display.awayName = teamNames[display.awayFlag];
            display.cpuSkill = teamStrengths[display.awayFlag];
            
            display.showTransition = true;
            display.setState(200);
            return;
          }
          
          
          // Same steps as mode 143: load the league, play the round and show its results.
          startLeague(57, 58, 59, false);
          
          display.setFlag(59, 303);
          display.saveRecords();
          
          playRound(58);
          saveCompetition(57);
          
          subState = 303;
          
        }
        
        
        
      } else {
         subState = 145;
         setHeader(1, display.getText(33));
      }
      
      display.setSoftLabels(93, 27, -1);
      layout(subState, true);
      
      
      
    }  else if (mode == 1452) {
      
      
      display.customTeamCount = display.getFlag(55);
      display.customCompetitionName = "";
      
      // Rebuilds the ten-character name from flags 45–54 and blanks the first ten nameBuffer
      // slots, which must exist. The edit buffer then starts as "A".
      for(int i = 0; i < 10; i++) {
        
        final StringBuffer sb;
        (sb = new StringBuffer()).append(display.customCompetitionName);
        display.customCompetitionName = sb.append((char)display.getFlag(45 + i)).toString();
        display.nameBuffer.setCharAt(i, ' ');
      }
      
      display.nameBuffer.setCharAt(0, 'A');
      cursor = 0; 
      
      columnPositions[0] = 1452;
      columnPositions[1] = 1453;
      
      selectValue(index);
      
      setHeader(1, display.getText(33));
      
      rowHeight = 12 + 4 * 1;
      
      labelPadding = 8;
      gap = labelPadding;
      boxX = 16;
      
      panelWidth = display.width - (boxX << 1);
      boundsHeight = rowHeight * 3;
      boxY = marginTop + ((display.height - marginTop - bottomInset - boundsHeight) >> 1);
      
      activeMenu = index >= itemCount ? 0 : index;
      display.panelOpening = true;
      
      display.setSoftLabels(93, 27, -1);
      
    } else if (mode == 1451) {
      
      // Writing 1 to flag 38 makes mode 140 show string 33 instead of a stored name, since that
      // test needs a value above 1.
      display.setFlag(38, 1);
      display.saveRecords();
      
      String[] rowLabels;
      (rowLabels = new String[3])[0] = display.getText(29);
      columnPositions[0] = 141;
      rowLabels[1] = display.getText(30);
      columnPositions[1] = 142;
      rowLabels[2] = display.getText(31);
      columnPositions[2] = 143;
      
      
      
      selectValue(index);
      
      layout(display.width - menuItemW, bannerHeight, menuItemW, display.height - bannerHeight, rowLabels, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      display.setSoftLabels(93, 27, -1);
      
    } else if (mode == 150) {
      
      display.setFlag(40, 150);
      
      String[] rowLabels;
      (rowLabels = new String[2])[0] = display.getText(13);
      columnPositions[0] = 223;
      rowLabels[1] = display.getText(14);
      columnPositions[1] = 152;
      
      selectValue(index);
      
      layout(display.width - menuItemW, bannerHeight, menuItemW, display.height - bannerHeight, rowLabels, 2, 0, 0, 4, 0, index, 0, display.loadImage("MBAR"), display.loadImage("MSEL"), true);
      
      
      display.setSoftLabels(-1, 27, -1);
      
    } else if (mode == 152 || mode == 166) {
      
      setHeader(1, display.getText(14));
      lines = display.wrapText(display.getText(201), display.width - 8, 16, 0);
      
      display.setSoftLabels(-1, 27, -1);
      
    } else if (mode == 151) {
      
      
      
    } else if (mode == 1390) {
      
      setHeader(1, display.getText(14));
      lines = display.wrapText(display.getText(201), display.width - 8, 16, 0);
      
      display.setSoftLabels(-1, 27, -1);

      
    } else if (mode == 160) { // Opções de Jogo
      

      
      display.difficulty = display.getFlag(3);
      display.matchLength = display.getFlag(4);
      display.soundMode = display.getFlag(2);
      
      columnPositions[0] = 161; columnPositions[1] = 162; 
      columnPositions[2] = 163; columnPositions[3] = 164; 
      
      columnPositions[4] = 1651; columnPositions[5] = 1652; 
      
      
      display.radarOn = display.getFlag(5);
      display.commentaryOn = display.getFlag(6);
      
      columnPositions[6] = 166;
      
      selectValue(index);
      
      setHeader(1, display.getText(8));
      
      labelPadding = 8;
      this.rowHeight = 12 + 4 * 1;
      boxX = display.width < 176 ? 10 : 16;
      itemCount = 7;
      
      panelWidth = display.width - (boxX << 1);
      boundsHeight = this.rowHeight * itemCount;
      
      display.panelOpening = true;
      cursor = 0;
      
      // Entering with index 7 starts the list scrolled to the top; any other index keeps
      // savedMenuScroll.
      display.menuScroll = index == 7 ? 0 : display.savedMenuScroll;
      
      activeMenu = index >= itemCount ? 0 : index;
      
      // If seven 16-pixel rows don't fit, the box height comes from the previous visibleItems plus
      // two rows. visibleItems is then recomputed from the final height and kept at least 2. For
      // example, 7 rows give 112 pixels and visibleItems 5.
      if (boundsHeight > display.height - marginTop - bottomInset - 6) {
        boundsHeight = display.height - marginTop - bottomInset - 6;
        boundsHeight = (display.visibleItems + 2) * 16;
        boxY = ((display.height - boundsHeight) >> 1) - 3;
      }
      
      display.visibleItems = (boundsHeight / 16) - 2;

      if (display.visibleItems < 2) display.visibleItems = 2;
      
      boxY = marginTop + ((display.height - marginTop - bottomInset - boundsHeight) >> 1);

      
      display.setSoftLabels(-1, 27, -1);

      
      
    } else if (mode == 170) {
      
      lines = display.wrapText(display.getText(200), display.width - 8, 16, 0);
      
      setHeader(2, "");
      display.setSoftLabels(-1, 27, -1);
      
      
    } else if (mode == 180) {
      
      setHeader(2, "");
      showTextId(202, true);
      
    } else if (mode == 190) {
      
      
      display.homeFlag = -1;
      
      display.awayFlag = display.nextRandom(teamCount);
      display.homeGoals = display.awayGoals = 0;
      setHeader(1, display.getText(69));
      
      labelPadding = 6;
      gap = 5;
      boxX = display.width < 176 ? 10 : 16;
      panelWidth = display.width - (boxX << 1);
      
      // Same cell count as the reset screen, but here boxX switches at width 176 and the row count
      // at height 182.
      int itemW = labelPadding + 12;
      int navW = (display.textWidth(">", 0, true) + labelPadding) << 1;
      int iterationsLeft = panelWidth - navW;
      itemCount = iterationsLeft / itemW;
      
      gridRows = 4;
      
      if(display.height < 182) gridRows = 2;
      
      boundsHeight = gap + gridRows * (10 + gap);
      areaHeight = display.height - marginTop - bottomInset;
      
      buttonX = boxX;
      this.buttonWidth = panelWidth;
      
      if(display.height >= 182) {
        
        buttonHeight = ((display.smallFontHeight + gap) << 1) + 2;
        boxY = marginTop + ((areaHeight - boundsHeight - 16 - (buttonHeight << 1) - display.smallFontHeight - 4) >> 1);
        buttonY = boxY + boundsHeight + 8;
        
      } else {
        
        buttonHeight = ((display.smallFontHeight + gap) << 1) + 2;
        boxY = marginTop + ((areaHeight - boundsHeight - 16 - (buttonHeight << 1) - display.smallFontHeight - 4) >> 1);
        // On short screens the box may sit up to 2 pixels above marginTop, but no higher.
        boxY = boxY <= marginTop ? marginTop - 2 : boxY;
        
        buttonY = boxY + boundsHeight + 2;
        
      }
      
      display.panelOpening = true;
      
      
      cursor = 0;
      animFrame2 = 0;
      rowHeight = 0;
      gridStart = 0;
      
      
      display.setSoftLabels(93, 27, -1);
      
      
      if(display.height < 120) display.setSoftLabels(-1, -1, -1);
      
      
    } else if (mode == 191) {
      
      
      {
        
        dotColors = new byte[11];
        
        int row = 0;
        
        playerSprite = display.createSprite("P_RUN", 0, 0, 64, 64, 1);
        playerSprite.setDirection(true);
        playerSprite.renderer = display.createTexture(64, 64, true, "buf");
        playerSprite.image = display.loadTexture("PLAYER");
        assets = display.openData("P");
        
        columnPositions[row++] = 125;
        columnPositions[row++] = 126;
        
        // Two rows, with values 125 and 126, so itemCount is 2.
        itemCount = row;
        
        // Flag 40 holds the last menu that set it (130, 141–145 or 150). Any other value titles
        // the screen with string 3 and stores 7.
        switch(display.getFlag(40)) {
        default:
          headerText = display.getText(3);
          display.setFlag(40, 7); // Vai p. Menu principal
          break;
        case 141:
          headerText = display.getText(29);
          break;
        case 142:
          headerText = display.getText(30);
          break;
        case 143:
          headerText = display.getText(31);
          break;
        case 144:
          headerText = display.getText(32);
          break;
        case 145:
          headerText = display.customCompetitionName;
          break;
          
        }
        
        setHeader(1, headerText);
        
        areaHeight = display.height - marginTop - bottomInset;
        labelPadding = display.width < 132 ? 4 : 8;
        gap = 8;
        rowHeight = 16;
        
        boxX = display.width < 132 ? 10 : 16;
        panelWidth = display.width - (boxX << 1);
        
        boundsHeight = 80;
        if(pitchImage.getWidth() < 69) boundsHeight = 64;
        
        boxY = marginTop + 2 + ((areaHeight - boundsHeight) >> 1);
        display.panelOpening = true;
        activeMenu = 0;
        
        // Under 120 pixels the soft keys stay off and the box moves down one font line. The return
        // skips enabling them.
        if(display.height < 120) {
          display.setSoftLabels(-1, -1, -1);
          boxY += display.smallFontHeight;
          return;
        }
        
        display.setSoftLabels(93, 27, -1);
        
      }
      
    }
      
  }

    private void drawItems(Graphics g, int phase) {

        int itemHeight = this.display.smallFontHeight + 2;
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
            if (this.display.keyUp || this.display.key2) {
                this.display.key2 = this.display.keyUp = false;
                this.cursor--;

                if (this.cursor < 0) {
                    this.cursor = 0;
                }
            }

            int visibleRows = viewHeight / itemHeight;

            if (this.display.keyDown || this.display.key8) {
                this.display.key8 = this.display.keyDown = false;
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
            this.display.drawText(g, "{", 0, startY - itemHeight + 3, 0, 16, 1, this.display.width - this.display.textWidth("{", 0, false));
        }

        for (; k < limit; k++)
        {
            this.display.drawText(g, this.lines[k], 0, startY, 0, 16, 1, this.display.width - this.display.textWidth(this.lines[k], 0, false));
            startY += itemHeight;
        }

        // The loop ends before the last line only when rows remain below, so this marker shows
        // only then.
        if (k != this.lines.length) {
            this.display.drawText(g, "}", 0, startY - 2, 0, 16, 1, this.display.width - this.display.textWidth("}", 0, false));
        }
    }


    private boolean consumeSelect() {

        if (!this.display.softKeyLeft && !this.display.keyFire && !this.display.key5)
        {
            return false;
        }

        this.display.resetKeys();
        // All three flags are cleared together, so any one of them gives a single select.
        this.display.key5 = this.display.keyFire = this.display.softKeyLeft = false;
        return true;
    }

    private boolean consumeBack()
    {
        // index takes mode on every call, whether or not Back was pressed.
        this.index = this.mode;

        if (this.display.softKeyRight)
        {
            this.display.softKeyRight = false;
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


    private void editChar(int pos, int count, boolean digitsMode)
    {
        int lower = 65;
        int upper = 90;

        if (digitsMode)
        {
            if (this.display.key0)
            {
                this.display.key0 = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '0');
            }
            else if (this.display.key1)
            {
                this.display.key1 = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '1');
            }
            else if (this.display.key2)
            {
                // Each digit key also clears the direction flag it shares a key with, so one press
                // is not also taken as a move below.
                this.display.key2 = this.display.keyUp = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '2');
            }
            else if (this.display.key3)
            {
                this.display.key3 = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '3');
            }

            if (this.display.key4)
            {
                this.display.key4 = this.display.keyLeft = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '4');
            }

            if (this.display.key5)
            {
                this.display.key5 = this.display.keyFire = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '5');
            }

            if (this.display.key6)
            {
                this.display.key6 = this.display.keyRight = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '6');
            }

            if (this.display.key7)
            {
                this.display.key7 = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '7');
            }

            if (this.display.key8)
            {
                this.display.key8 = this.display.keyDown = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '8');
            }

            if (this.display.key9)
            {
                this.display.key9 = false;
                this.advanceTimer = 1;
                this.display.nameBuffer.setCharAt(this.cursor, '9');
            }

            // after a digit is typed, advance the cursor automatically a few frames later
            if (this.advanceTimer > 0 && this.advanceTimer++ > 8)
            {
                this.display.keyRight = true;
                this.advanceTimer = 0;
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
        int y = top + (areaHeight - this.display.bigFontHeight >> 1);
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
                this.display.drawText(g, "{", x - (this.display.textWidth("{", 0, false) >> 1),
                        y - 5,
                        0,
                        16, 0, 0);
                this.display.drawText(g, "}", x - (this.display.textWidth("}", 0, false) >> 1),
                        y + 13,
                        0,
                        16, 0, 0);

                // blink the character under the cursor
                if ((this.display.ticks & 0x7) < 3)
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
                    g.fillRect(x - 4, y + this.display.smallFontHeight - 2, 9, 3);
                    g.setColor(0xFFFF00);
                    g.fillRect(x - 4 + 1, y + this.display.smallFontHeight - 2 + 1, 7, 1);
                }
                else
                {
                    String text = new StringBuffer().append("").append(ch).toString();
                    int textX = x - (this.display.textWidth(text, 0, true) >> 1);
                    this.display.drawText(g, text, textX, y, 0, 0, 0, 0);
                }
            }

            sx += step;
        }
    }

    /**
     * Paints the sub-screen for subState 300 to 304 over the title bar and frame. While the intro
     * plays, only the frame is drawn.
     */
    private void paintCup(final Graphics g) {
        this.drawTitleBar(g);
        int width = this.panelWidth;
        int height = this.boundsHeight;
        int frameY = this.boxY;
        // This keeps the frame inside the display's clip. A frame that is too tall is also moved
        // up to the clip top.
        if (this.panelWidth > this.display.clipWidth) {
            width = this.display.clipWidth;
        }
        if (this.boundsHeight > this.display.clipHeight) {
            height = this.display.clipHeight;
            frameY = this.display.clipY;
        }
        this.drawFrame(g, this.boxX, frameY, width, height, true);
        if (this.display.panelOpening) {
            return;
        }
        int x = 0;
        int showArrows = 0;
        String stageTitle = "";
        // lastX 1..7 choose the header text; any other value, such as 8, leaves it empty.
        switch (this.lastX) {
            case 1:
            case 2:
            case 3: {
                // Groups are lettered from the cursor: 0 gives "A" and 2 gives "C".
                stageTitle = this.display.getText(84) + " " + (char)(65 + this.cursor);
                break;
            }
            case 4: {
                stageTitle = this.display.getText(95);
                break;
            }
            case 5: {
                stageTitle = this.display.getText(96);
                break;
            }
            case 6: {
                stageTitle = this.display.getText(97);
                break;
            }
            case 7: {
                stageTitle = this.display.getText(98);
                break;
            }
        }
        if (this.subState == 302) {
            // The clamped top and height are written back into the fields, so later frames and the
            // arrow position below start from them. The 301 branch leaves these fields unclamped.
            this.boxY = frameY;
            this.boundsHeight = height;
            this.display.drawText(g, stageTitle, this.boxX + this.labelPadding, this.boxY - this.display.smallFontHeight - 4, 0, 16, 0, 0);
            // Rows start 3 pixels into the box, plus 16 more on displays taller than 128.
            final int rowsTop = this.boxY + 3 + ((this.display.height > 128) ? 16 : 0);
            switch (this.lastX) {
                case 1: {
                    showArrows = 1;
                    // The group at cursor starts at card row cursor*columnCount, and four rows are
                    // read, so columnCount must be at least 4. lastX 1, 2 and 3 pair those rows as
                    // 0-1/2-3, 1-2/3-0 and 0-2/1-3. For example, cursor 2 with columnCount 4 reads
                    // rows 8..11.
                    final int groupStart = this.cursor * this.columnCount;
                    this.drawRow(g, rowsTop, this.standings[groupStart + 0][0], this.standings[groupStart + 1][0], this.display.getText(88), 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.standings[groupStart + 2][0], this.standings[groupStart + 3][0], this.display.getText(88), 16);
                    break;
                }
                case 2: {
                    showArrows = 1;
                    final int groupStart = this.cursor * this.columnCount;
                    this.drawRow(g, rowsTop, this.standings[groupStart + 1][0], this.standings[groupStart + 2][0], this.display.getText(88), 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.standings[groupStart + 3][0], this.standings[groupStart + 0][0], this.display.getText(88), 16);
                    break;
                }
                case 3: {
                    showArrows = 1;
                    final int groupStart = this.cursor * this.columnCount;
                    this.drawRow(g, rowsTop, this.standings[groupStart + 0][0], this.standings[groupStart + 2][0], this.display.getText(88), 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.standings[groupStart + 1][0], this.standings[groupStart + 3][0], this.display.getText(88), 16);
                    break;
                }
                case 4: {
                    int pairBase = 0;
                    showArrows = 1;
                    // count selects the block of bracket slots: 2 reads from 24 and hides the arrows, 4
                    // reads from 16, and any other value reads from 0. The cursor is added
                    // unscaled, so pairBase+cursor+3 must stay inside bracket.
                    if (this.count == 2) {
                        pairBase = 24;
                        showArrows = 0;
                    }
                    else if (this.count == 4) {
                        pairBase = 16;
                    }
                    this.drawRow(g, rowsTop, this.bracket[pairBase + this.cursor + 0], this.bracket[pairBase + this.cursor + 1], this.display.getText(88), 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.bracket[pairBase + this.cursor + 2], this.bracket[pairBase + this.cursor + 3], this.display.getText(88), 16);
                    break;
                }
                case 5: {
                    if (this.count == 4) {
                        this.drawRow(g, rowsTop, this.bracket[24], this.bracket[25], this.display.getText(88), 16);
                        this.drawRow(g, rowsTop + this.cellHeight, this.bracket[26], this.bracket[27], this.display.getText(88), 16);
                        break;
                    }
                    showArrows = 1;
                    this.drawRow(g, rowsTop, this.bracket[16 + this.cursor + 0], this.bracket[16 + this.cursor + 1], this.display.getText(88), 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.bracket[16 + this.cursor + 2], this.bracket[16 + this.cursor + 3], this.display.getText(88), 16);
                    break;
                }
                case 6: {
                    this.drawRow(g, rowsTop, this.bracket[24], this.bracket[25], this.display.getText(88), 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.bracket[26], this.bracket[27], this.display.getText(88), 16);
                    break;
                }
                case 7: {
                    // semiLoserA and semiLoserB are the entries of pairs 24/25 and 26/27 that are not in slots 28
                    // and 29. They fill the second row.
                    final byte semiLoserA = (this.bracket[28] == this.bracket[24]) ? this.bracket[25] : this.bracket[24];
                    final byte semiLoserB = (this.bracket[29] == this.bracket[26]) ? this.bracket[27] : this.bracket[26];
                    // The last argument alternates between 16 and 20 every four ticks, since
                    // (ticks & 7) > 3 holds for ticks 4..7 of each 8.
                    this.drawRow(g, rowsTop, this.bracket[28], this.bracket[29], this.display.getText(88), ((this.display.ticks & 0x7) > 3) ? 16 : 20);
                    this.drawRow(g, rowsTop + this.cellHeight, semiLoserA, semiLoserB, this.display.getText(88), 16);
                    if (this.display.height > 128) {
                        this.display.drawText(g, this.display.getText(109), this.boxX + (this.panelWidth - this.display.textWidth(this.display.getText(109), 0, false) >> 1), rowsTop + this.cellTextOffset - 16, 0, 20, 0, 0);
                    }
                    this.display.drawText(g, this.display.getText(99), this.boxX + (this.panelWidth - this.display.textWidth(this.display.getText(99), 0, false) >> 1), rowsTop + (this.cellHeight >> 1) + this.cellTextOffset, 0, 16, 0, 0);
                    break;
                }
            }
            // The side arrows show only when the case set showArrows, and only in the same half of each
            // 8-tick cycle.
            if ((this.display.ticks & 0x7) > 3 && showArrows != 0) {
                // Shift binds looser than minus, so this centres one small line: boundsHeight 60
                // and smallFontHeight 10 give boxY + 25.
                final int arrowY = this.boxY + (this.boundsHeight - this.display.smallFontHeight >> 1);
                this.display.drawText(g, "<", this.boxX + (this.labelPadding << 2), arrowY, 0, 20, 0, 0);
                this.display.drawText(g, ">", this.boxX + this.panelWidth - (this.labelPadding << 2) - this.display.textWidth(">", 0, false), arrowY, 0, 20, 0, 0);
            }
        }
        else if (this.subState == 303) {
            this.boxY = frameY;
            this.boundsHeight = height;
            String title = null;
            // When the letter plus string 90 would reach the display edge, only string 90 is
            // shown.
            if (this.boxX + this.labelPadding + this.display.textWidth(stageTitle + " " + this.display.getText(90), 0, false) >= this.display.width) {
                title = this.display.getText(90);
            }
            else {
                title = stageTitle + " " + this.display.getText(90);
            }
            this.display.drawText(g, title, this.boxX + this.labelPadding, this.boxY - this.display.smallFontHeight - 4, 0, 16, 0, 0);
            final int rowsTop = this.boxY + 3 + ((this.display.height > 128) ? 16 : 0);
            switch (this.lastX) {
                case 1: {
                    showArrows = 1;
                    final int groupStart = this.cursor * this.columnCount;
                    // Each text shows the two lastGoals values of its row, such as " 3 : 1 ",
                    // and stays in leftText/rightText after painting.
                    this.leftText = " " + this.lastGoals[this.standings[groupStart + 0][0]] + " : " + this.lastGoals[this.standings[groupStart + 1][0]] + " ";
                    this.rightText = " " + this.lastGoals[this.standings[groupStart + 2][0]] + " : " + this.lastGoals[this.standings[groupStart + 3][0]] + " ";
                    this.drawRow(g, rowsTop, this.standings[groupStart + 0][0], this.standings[groupStart + 1][0], this.leftText, 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.standings[groupStart + 2][0], this.standings[groupStart + 3][0], this.rightText, 16);
                    break;
                }
                case 2: {
                    final int groupStart = this.cursor * this.columnCount;
                    showArrows = 1;
                    this.leftText = " " + this.lastGoals[this.standings[groupStart + 1][0]] + " : " + this.lastGoals[this.standings[groupStart + 2][0]] + " ";
                    this.rightText = " " + this.lastGoals[this.standings[groupStart + 3][0]] + " : " + this.lastGoals[this.standings[groupStart + 0][0]] + " ";
                    this.drawRow(g, rowsTop, this.standings[groupStart + 1][0], this.standings[groupStart + 2][0], this.leftText, 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.standings[groupStart + 3][0], this.standings[groupStart + 0][0], this.rightText, 16);
                    break;
                }
                case 3: {
                    showArrows = 1;
                    final int groupStart = this.cursor * this.columnCount;
                    this.leftText = " " + this.lastGoals[this.standings[groupStart + 0][0]] + " : " + this.lastGoals[this.standings[groupStart + 2][0]] + " ";
                    this.rightText = " " + this.lastGoals[this.standings[groupStart + 1][0]] + " : " + this.lastGoals[this.standings[groupStart + 3][0]] + " ";
                    this.drawRow(g, rowsTop, this.standings[groupStart + 0][0], this.standings[groupStart + 2][0], this.leftText, 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.standings[groupStart + 1][0], this.standings[groupStart + 3][0], this.rightText, 16);
                    break;
                }
                case 4: {
                    int pairBase = 0;
                    showArrows = 1;
                    if (this.count == 2) {
                        pairBase = 24;
                        showArrows = 0;
                    }
                    else if (this.count == 4) {
                        pairBase = 16;
                    }
                    this.leftText = " " + this.lastGoals[this.bracket[pairBase + this.cursor + 0]] + " : " + this.lastGoals[this.bracket[pairBase + this.cursor + 1]] + " ";
                    this.rightText = " " + this.lastGoals[this.bracket[pairBase + this.cursor + 2]] + " : " + this.lastGoals[this.bracket[pairBase + this.cursor + 3]] + " ";
                    this.drawRow(g, rowsTop, this.bracket[pairBase + this.cursor + 0], this.bracket[pairBase + this.cursor + 1], this.leftText, 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.bracket[pairBase + this.cursor + 2], this.bracket[pairBase + this.cursor + 3], this.rightText, 16);
                    break;
                }
                case 5: {
                    if (this.count == 4) {
                        this.leftText = " " + this.lastGoals[this.bracket[24]] + " : " + this.lastGoals[this.bracket[25]] + " ";
                        this.rightText = " " + this.lastGoals[this.bracket[26]] + " : " + this.lastGoals[this.bracket[27]] + " ";
                        this.drawRow(g, rowsTop, this.bracket[24], this.bracket[25], this.leftText, 16);
                        this.drawRow(g, rowsTop + this.cellHeight, this.bracket[26], this.bracket[27], this.rightText, 16);
                        break;
                    }
                    showArrows = 1;
                    this.leftText = " " + this.lastGoals[this.bracket[16 + this.cursor + 0]] + " : " + this.lastGoals[this.bracket[16 + this.cursor + 1]] + " ";
                    this.rightText = " " + this.lastGoals[this.bracket[16 + this.cursor + 2]] + " : " + this.lastGoals[this.bracket[16 + this.cursor + 3]] + " ";
                    this.drawRow(g, rowsTop, this.bracket[16 + this.cursor + 0], this.bracket[16 + this.cursor + 1], this.leftText, 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.bracket[16 + this.cursor + 2], this.bracket[16 + this.cursor + 3], this.rightText, 16);
                    break;
                }
                case 6: {
                    this.leftText = " " + this.lastGoals[this.bracket[24]] + " : " + this.lastGoals[this.bracket[25]] + " ";
                    this.rightText = " " + this.lastGoals[this.bracket[26]] + " : " + this.lastGoals[this.bracket[27]] + " ";
                    this.drawRow(g, rowsTop, this.bracket[24], this.bracket[25], this.leftText, 16);
                    this.drawRow(g, rowsTop + this.cellHeight, this.bracket[26], this.bracket[27], this.rightText, 16);
                    break;
                }
                case 7: {
                    final byte semiLoserA = (this.bracket[28] == this.bracket[24]) ? this.bracket[25] : this.bracket[24];
                    final byte semiLoserB = (this.bracket[29] == this.bracket[26]) ? this.bracket[27] : this.bracket[26];
                    this.leftText = " " + this.lastGoals[this.bracket[28]] + " : " + this.lastGoals[this.bracket[29]] + " ";
                    this.rightText = " " + this.lastGoals[semiLoserA] + " : " + this.lastGoals[semiLoserB] + " ";
                    this.drawRow(g, rowsTop, this.bracket[28], this.bracket[29], this.leftText, ((this.display.ticks & 0x7) > 3) ? 16 : 20);
                    this.drawRow(g, rowsTop + this.cellHeight, semiLoserA, semiLoserB, this.rightText, 16);
                    if (this.display.height > 128) {
                        this.display.drawText(g, this.display.getText(109), this.boxX + (this.panelWidth - this.display.textWidth(this.display.getText(109), 0, false) >> 1), rowsTop + this.cellTextOffset - 16, 0, 20, 0, 0);
                    }
                    this.display.drawText(g, this.display.getText(99), this.boxX + (this.panelWidth - this.display.textWidth(this.display.getText(99), 0, false) >> 1), rowsTop + (this.cellHeight >> 1) + this.cellTextOffset, 0, 16, 0, 0);
                    break;
                }
            }
            if ((this.display.ticks & 0x7) > 3 && showArrows != 0) {
                final int arrowY = this.boxY + (this.boundsHeight - this.display.smallFontHeight >> 1);
                this.display.drawText(g, "<", this.boxX + (this.labelPadding << 2), arrowY, 0, 20, 0, 0);
                this.display.drawText(g, ">", this.boxX + this.panelWidth - (this.labelPadding << 2) - this.display.textWidth(">", 0, false), arrowY, 0, 20, 0, 0);
            }
        }
        else if (this.subState == 300) {
            this.boxY = frameY;
            this.boundsHeight = height;
            this.display.drawText(g, stageTitle, this.boxX + this.labelPadding, this.boxY - this.display.smallFontHeight - 4, 0, 16, 0, 0);
            x = this.boxX + this.columnGap;
            int tableY = this.boxY;
            // rowHeight becomes the number of data rows; row 0 of the table holds the headers.
            this.rowHeight = this.columns - 1;
            // column headers
            for (int i = 0; i < 5; ++i) {
                g.setColor(this.display.tableLineColor);
                g.setClip(0, 0, this.display.width, this.display.height);
                g.drawLine(x, tableY, x, tableY + this.boundsHeight - 1);
                // Screens narrower than 176 size each column to its header plus 3; wider screens
                // use cellWidth.
                if (this.display.width < 176) {
                    this.display.drawText(g, this.display.getText(77 + i), x + 2, tableY + this.cellTextOffset, 0, 16, 0, 0);
                    x += this.display.textWidth(this.display.getText(77 + i), 0, false) + 3;
                }
                else {
                    this.display.drawText(g, this.display.getText(77 + i), x + 1 + (this.cellWidth - this.display.textWidth(this.display.getText(77 + i), 0, false) >> 1), tableY + this.cellTextOffset, 0, 16, 0, 0);
                    x += this.cellWidth;
                }
            }
            g.setClip(0, 0, this.display.width, this.display.height);
            g.drawLine(x, tableY, x, tableY + this.boundsHeight - 1);
            this.display.drawText(g, this.display.getText(82), x + (this.boxX + this.panelWidth - x - this.display.textWidth(this.display.getText(82), 0, false) >> 1), tableY + this.cellTextOffset, 0, 16, 0, 0);
            // one row per visible entry, starting at the scroll offset
            for (int k = 1; k < this.columns; ++k) {
                // Visible row k shows groups entry k-1+rowOffset, so rowOffset must stay within
                // groups[cursor].length - rowHeight.
                final int statRow = this.findStatRow(this.groups[this.cursor][k - 1 + this.rowOffset]);
                final int lineY = tableY + this.cellHeight * k;
                final int nameX = this.boxX + this.labelPadding + 2;
                // The row whose first column matches homeFlag is remembered for the highlight drawn
                // at the end. This method only ever sets hasHit and never clears it.
                if (this.standings[statRow][0] == this.display.homeFlag) {
                    this.markedRow = statRow;
                    this.highlightX = nameX;
                    this.highlightY = lineY + this.gap;
                    this.hasHit = true;
                }
                if (this.display.width < 176) {
                    this.display.drawText(g, this.teamCodes[this.standings[statRow][0]], nameX - 1, lineY + this.cellTextOffset, 0, 20, 0, 0);
                    int cellX = this.boxX + this.columnGap;
                    for (int j = 1; j < 6; ++j) {
                        // On narrow screens cellWidth is overwritten with the header width plus 2.
                        // Adding j to the x makes up the extra pixel per column that the header
                        // step (width plus 3) uses.
                        this.cellWidth = this.display.textWidth(this.display.getText(77 + (j - 1)), 0, false) + 2;
                        this.display.drawText(g, Integer.toString(this.standings[statRow][j]), cellX + j + (this.cellWidth - this.display.textWidth(Integer.toString(this.standings[statRow][j]), 0, false) >> 1), lineY + this.cellTextOffset, 0, 16, 0, 0);
                        cellX += this.cellWidth;
                    }
                    // There is a six-pixel gap before the last column, which is centred in the
                    // space left up to the panel's right edge.
                    cellX += 6;
                    this.display.drawText(g, Integer.toString(this.standings[statRow][6]), cellX + (this.boxX + this.panelWidth - cellX - this.display.textWidth(Integer.toString(this.standings[statRow][6]), 0, false) >> 1), lineY + this.cellTextOffset, 0, 16, 0, 0);
                }
                else {
                    this.display.drawFlag(g, nameX, lineY + this.gap, 12, 10, this.standings[statRow][0]);
                    this.display.drawText(g, this.teamCodes[this.standings[statRow][0]], nameX + 12 + 2, lineY + this.cellTextOffset, 0, 16, 0, 0);
                    for (int l = 1; l < 6; ++l) {
                        final int cellX = this.boxX + this.columnGap + this.cellWidth * (l - 1);
                        this.display.drawText(g, Integer.toString(this.standings[statRow][l]), cellX + 1 + (this.cellWidth - this.display.textWidth(Integer.toString(this.standings[statRow][l]), 0, false) >> 1), lineY + this.cellTextOffset, 0, 16, 0, 0);
                    }
                    final int lastColumnX = this.boxX + this.columnGap + this.cellWidth * 5;
                    this.display.drawText(g, Integer.toString(this.standings[statRow][6]), lastColumnX + (this.columnGap - this.display.textWidth(Integer.toString(this.standings[statRow][6]), 0, false) >> 1), lineY + this.cellTextOffset, 0, 16, 0, 0);
                }
            }
            // "{" and "}" show only when entries lie above or below the window, and only in the
            // same blink phase.
            final int arrowX = this.boxX + (this.panelWidth - this.display.textWidth("{", 0, false) >> 1);
            if ((this.display.ticks & 0x7) > 3) {
                if (this.rowOffset > 0) {
                    this.display.drawText(g, "{", arrowX, this.boxY - this.display.smallFontHeight, 0, 20, 0, 0);
                }
                // With 8 entries and rowHeight 5, "}" shows while rowOffset is at most 2. At 3 the
                // rows cover entries 3..7 and nothing lies below.
                if (this.rowOffset + this.rowHeight <= this.groups[0].length - 1) {
                    this.display.drawText(g, "}", arrowX, this.boxY + this.boundsHeight, 0, 20, 0, 0);
                }
            }
            final int footerX = this.boxX;
            // The footer bar sits gap below the box, and one more small line lower on displays
            // shorter than 160.
            final int footerY = this.boxY + this.boundsHeight + this.gap + ((this.display.height < 160) ? (this.display.smallFontHeight - 1) : 0);
            g.setClip(footerX, footerY, this.panelWidth, this.cellHeight);
            g.setColor(this.display.panelFillColor);
            g.fillRect(footerX, footerY, this.panelWidth, this.cellHeight);
            if (this.display.panelStripeImage != null) {
                g.drawImage(this.display.panelStripeImage, footerX, footerY, 20);
            }
            g.setColor(this.display.panelBorderColor);
            g.drawRect(footerX, footerY, this.panelWidth - 1, this.cellHeight - 1);
            this.drawTextPanel(g, footerX, footerY + (this.cellHeight - this.display.smallFontHeight >> 1), this.panelWidth, this.display.smallFontHeight, "", this.display.getText(84) + " " + (char)(65 + this.cursor), true, 16);
        }
        else if (this.subState == 301) {
            this.display.drawText(g, stageTitle, this.boxX + this.labelPadding, frameY - this.display.smallFontHeight - 4, 0, 16, 0, 0);
            // This vertical offset centres rowHeight rows of 8 pixels plus gap in the box.
            // rowHeight is whatever was last stored, for example by the 300 branch. With
            // boundsHeight 100, rowHeight 8 and gap 4 it is (100 - 64 - 4) >> 1 = 16.
            final int offsetY = this.boundsHeight - (this.rowHeight << 3) - this.gap >> 1;
            int rightStart = 8;
            int rightEnd = 15;
            if (this.count == 4) {
                rightStart = 20;
                rightEnd = 23;
            }
            else if (this.count == 2) {
                rightStart = 26;
                rightEnd = 27;
            }
            // 127 marks an unused slot, 126 an empty one
            for (int slot = 0; slot < this.bracket.length; ++slot) {
                if (this.bracket[slot] != 127) {
                    x = this.columnX(slot) + this.panX;
                    int slotY = this.rowY(slot) + this.panY;
                    // slot of the previous round whose entry is shown faded beside this one
                    int feederSlot;
                    // Every slot from 16 up is fed by the pair starting at 2*slot-32. Slot 21 is
                    // fed by 10 and 11, slot 28 by 24 and 25, and slot 29 by 26 and 27. feederSlot takes
                    // the partner that differs from this slot's value. Slots below 16 have no
                    // feeder and reuse 126 as "none".
                    if (slot >= 29) {
                        if (this.bracket[slot] == this.bracket[slot - 3]) {
                            feederSlot = slot - 2;
                        }
                        else {
                            feederSlot = slot - 3;
                        }
                    }
                    else if (slot >= 28) {
                        if (this.bracket[slot] == this.bracket[slot - 4]) {
                            feederSlot = slot - 3;
                        }
                        else {
                            feederSlot = slot - 4;
                        }
                    }
                    else if (slot >= 26) {
                        if (this.bracket[slot] == this.bracket[slot - 6 + (slot - 26)]) {
                            feederSlot = slot - 5 + (slot - 26);
                        }
                        else {
                            feederSlot = slot - 6 + (slot - 26);
                        }
                    }
                    else if (slot >= 24) {
                        if (this.bracket[slot] == this.bracket[slot - 8 + (slot - 24)]) {
                            feederSlot = slot - 7 + (slot - 24);
                        }
                        else {
                            feederSlot = slot - 8 + (slot - 24);
                        }
                    }
                    else if (slot >= 20) {
                        if (this.bracket[slot] == this.bracket[slot - 12 + (slot - 20)]) {
                            feederSlot = slot - 11 + (slot - 20);
                        }
                        else {
                            feederSlot = slot - 12 + (slot - 20);
                        }
                    }
                    else if (slot >= 16) {
                        if (this.bracket[slot] == this.bracket[slot - 16 + (slot - 16)]) {
                            feederSlot = slot - 15 + (slot - 16);
                        }
                        else {
                            feederSlot = slot - 16 + (slot - 16);
                        }
                    }
                    else {
                        feederSlot = 126;
                    }
                    g.setColor(this.display.bracketLineColor);
                    this.display.clipTo(g, 0, 0, this.display.width, this.display.height);
                    // drawRect of 11 by 9 covers 12 by 10 pixels, the same size as the shapes
                    // drawn below.
                    g.drawRect(x, slotY + offsetY, 11, 9);
                    // Slots from rightStart to rightEnd get no stub to their right, and every slot from rightStart up
                    // gets one to its left. count moves that range from the default 8..15 to
                    // 20..23 or 26..27.
                    if (slot < rightStart || slot > rightEnd) {
                        g.drawLine(x + 12, slotY + offsetY + 5, x + 12 + this.labelPadding, slotY + offsetY + 5);
                    }
                    if (slot > rightStart - 1) {
                        g.drawLine(x - this.labelPadding, slotY + offsetY + 5, x, slotY + offsetY + 5);
                    }
                    // Slots 28 and 29 are joined through the middle of the panel.
                    if (slot == 28) {
                        g.drawLine(x + 12, slotY + offsetY + 5, this.panX + this.boxX + (this.panelWidth >> 1), slotY + offsetY + 5);
                    }
                    if (slot == 29) {
                        g.drawLine(this.panX + this.boxX + (this.panelWidth >> 1), slotY + offsetY + 5, x, slotY + offsetY + 5);
                    }
                    // Even slots draw the vertical line that joins them to the next slot. Slots
                    // 8..15, 20..23 and 26..27 hang it on their left; the others hang it on their
                    // right. Its length doubles each round: with gap 4 it is 14, then 28, then 56
                    // pixels.
                    if (slot >= 8 && slot < 16) {
                        if (slot % 2 == 0) {
                            g.drawLine(x - this.labelPadding, slotY + offsetY + 5, x - this.labelPadding, slotY + offsetY + 5 + 10 + this.gap);
                        }
                    }
                    else if (slot >= 20 && slot < 24) {
                        if (slot % 2 == 0) {
                            g.drawLine(x - this.labelPadding, slotY + offsetY + 5, x - this.labelPadding, slotY + offsetY + 5 + (10 + this.gap << 1));
                        }
                    }
                    else if (slot >= 26 && slot < 28) {
                        if (slot % 2 == 0) {
                            g.drawLine(x - this.labelPadding, slotY + offsetY + 5, x - this.labelPadding, slotY + offsetY + 5 + (10 + this.gap << 2));
                        }
                    }
                    else if (slot < 16) {
                        if (slot % 2 == 0) {
                            g.drawLine(x + 12 + this.labelPadding, slotY + offsetY + 5, x + 12 + this.labelPadding, slotY + offsetY + 5 + (10 + this.gap));
                        }
                    }
                    else if (slot < 24) {
                        if (slot % 2 == 0) {
                            g.drawLine(x + 12 + this.labelPadding, slotY + offsetY + 5, x + 12 + this.labelPadding, slotY + offsetY + 5 + (10 + this.gap << 1));
                        }
                    }
                    else if (slot < 28) {
                        if (slot % 2 == 0) {
                            g.drawLine(x + 12 + this.labelPadding, slotY + offsetY + 5, x + 12 + this.labelPadding, slotY + offsetY + 5 + (10 + this.gap << 2));
                        }
                    }
                    // A 126 slot keeps its empty box but gets no shape.
                    if (this.bracket[slot] != 126) {
                        this.display.drawFlag(g, x, slotY + offsetY, 12, 10, this.bracket[slot]);
                        if (this.bracket[slot] == this.display.homeFlag) {
                            this.highlightX = x;
                            this.highlightY = slotY + offsetY;
                            this.hasHit = true;
                        }
                        if (feederSlot != 126 && this.bracket[feederSlot] != 127) {
                            final int feederX = this.columnX(feederSlot) + this.panX;
                            final int feederY = this.rowY(feederSlot) + this.panY;
                            this.display.drawFlag(g, feederX, feederY, 12, 10, -this.bracket[feederSlot]);
                        }
                    }
                }
            }
            final int imageWidth = this.cupsImage.getWidth();
            final int imageHeight = this.cupsImage.getHeight();
            // cupsImage holds four frames side by side, and only one quarter of its width is
            // clipped and shown. mode 142 shifts the image left by one frame to show the second
            // frame. A 96-pixel-wide image gives 24-pixel frames.
            x = this.boxX + (this.panelWidth - (this.cupsImage.getWidth() >> 2) >> 1) + this.panX;
            int imageY = this.boxY + (this.boundsHeight - this.cupsImage.getHeight() >> 1) - this.cupsImage.getHeight() - 2 + this.panY;
            final int frameShift = (this.mode == 142) ? (this.cupsImage.getWidth() >> 2) : 0;
            this.display.clipTo(g, x, imageY, this.cupsImage.getWidth() >> 2, this.cupsImage.getHeight());
            g.drawImage(this.cupsImage, x - frameShift, imageY, 20);
            if (this.lastX == 8) {
                // This centres the 12-pixel shape in one frame; a 24-pixel frame gives an inset of
                // 6.
                final int winnerX = this.panX + this.boxX + (this.panelWidth - (imageWidth >> 2) >> 1) + ((imageWidth >> 2) - 12 >> 1);
                final int winnerY = this.panY + this.boxY + (this.boundsHeight - imageHeight >> 1) + 1;
                this.display.drawFlag(g, winnerX, winnerY, 12, 10, this.groups[0][0]);
                if (this.groups[0][0] == this.display.homeFlag) {
                    this.highlightX = winnerX;
                    this.highlightY = winnerY;
                    this.hasHit = true;
                }
            }
            if (this.lastX == 8 || this.lastX == 7) {
                // This is the same pick as in the 302 branch: the two entries that did not reach
                // slots 28 and 29.
                final byte semiLoserA = (this.bracket[28] == this.bracket[24]) ? this.bracket[25] : this.bracket[24];
                final byte semiLoserB = (this.bracket[29] == this.bracket[26]) ? this.bracket[27] : this.bracket[26];
                imageY = this.boxY + this.boundsHeight - 16 + this.panY;
                g.setColor(this.display.bracketLineColor);
                this.display.clipTo(g, 0, 0, this.display.width, this.display.height);
                g.drawLine(this.panX + this.columnX(28) + 12, this.panY + this.boxY + this.boundsHeight - 16 + 5, this.columnX(29) + this.panX, this.panY + this.boxY + this.boundsHeight - 16 + 5);
                this.display.drawFlag(g, this.columnX(28) + this.panX, imageY, 12, 10, semiLoserA);
                this.display.drawFlag(g, this.columnX(29) + this.panX, imageY, 12, 10, semiLoserB);
                if (this.lastX == 8) {
                    this.display.clipTo(g, 0, 0, this.display.width, this.display.height);
                    g.setColor(this.display.bracketShadeColor);
                    // checkered overlay on one of the two last slots, chosen by their values
                    final int checkX = this.panX + this.columnX((this.lastGoals[semiLoserA] > this.lastGoals[semiLoserB]) ? 29 : 28) - 1;
                    // When the two lastGoals values are equal, the overlay goes on slot 28.
                    for (int py = 0; py < 11; ++py) {
                        for (int px = 0; px < 13; ++px) {
                            // This sets the pixels where row and column parity agree, giving a 13
                            // by 11 checkerboard that starts one pixel left of the slot.
                            if (py % 2 == 0 && px % 2 == 0 || py % 2 != 0 && px % 2 != 0) {
                                g.fillRect(checkX + px, imageY + offsetY + py, 1, 1);
                            }
                        }
                    }
                }
            }
            // The scroll hint glyphs appear only while the panel exceeds the clip, and only during
            // the first 90 ticks. The arrows alternate their anchor; the "O" does not.
            if ((this.panelWidth > this.display.clipWidth || this.boundsHeight > this.display.clipHeight) && this.display.ticks < 90) {
                final int hintX = this.display.clipX + this.display.clipWidth - 2 - this.display.textWidth("{", 0, false) * 3;
                final int hintY = this.display.clipY + 2;
                final int hintAnchor = ((this.display.ticks & 0x7) > 3) ? 20 : 16;
                this.display.drawText(g, "{", hintX + this.display.textWidth("<", 0, false), hintY + 1, 0, hintAnchor, 0, 0);
                this.display.drawText(g, "}", hintX + this.display.textWidth("<", 0, false), hintY + (this.display.smallFontHeight << 1), 0, hintAnchor, 0, 0);
                this.display.drawText(g, "<", hintX, hintY + this.display.smallFontHeight, 0, hintAnchor, 0, 0);
                this.display.drawText(g, ">", hintX + 1 + this.display.textWidth("<", 0, false) + this.display.textWidth("}", 0, false), hintY + this.display.smallFontHeight, 0, hintAnchor, 0, 0);
                this.display.drawText(g, "O", hintX + 1 + this.display.textWidth("<", 0, false), hintY + this.display.smallFontHeight, 0, 16, 0, 0);
            }
        }
        else if (this.subState == 304) {
            this.drawBackground(g);
            // mode 145 shows only the centred string 191.
            if (this.mode == 145) {
                this.display.drawText(g, this.display.getText(191), this.display.width - this.display.textWidth(this.display.getText(191), 0, true) >> 1, this.display.height - this.display.bigFontHeight >> 1, 0, 0, 0, 0);
                return;
            }
            int imageHeight = 0;
            int imageWidth = 0;
            if (this.cupBackImage != null) {
                imageHeight = this.cupBackImage.getHeight();
                imageWidth = this.cupBackImage.getWidth();
            }
            // cupBackImage also holds four frames, and cursor picks one, so cursor must be 0..3
            // for the clip to show image content. Without the image, its height and width stay 0
            // and only the text is laid out.
            x = this.display.width - (imageWidth >> 2) >> 1;
            int y;
            // Title and image are centred vertically, but never placed above marginTop.
            if ((y = this.display.height - imageHeight - this.display.bigFontHeight >> 1) < this.marginTop) {
                y = this.marginTop;
            }
            this.display.drawText(g, this.display.getText(191), this.display.width - this.display.textWidth(this.display.getText(191), 0, true) >> 1, y, 0, 0, 0, 0);
            y += this.display.bigFontHeight - 2;
            if (this.cupBackImage != null) {
                g.setClip(x, y, imageWidth >> 2, imageHeight);
                g.drawImage(this.cupBackImage, x - this.cursor * (imageWidth >> 2), y, 20);
            }
            y += imageHeight + this.display.smallFontHeight - 2;
            for (int line = 0; line < this.lines.length; ++line) {
                this.display.drawText(g, this.lines[line], this.display.width - this.display.textWidth(this.lines[line], 0, false) >> 1, y + (this.display.smallFontHeight + 2) * line, 0, 16, 0, 0);
            }
        }
        // ticks & 6 is 0, 2, 4 or 6, so this holds in ticks 4..7 of each 8, the same phase as
        // the arrows. The highlight uses the position stored by whichever branch last matched
        // homeFlag.
        if (this.hasHit && (this.subState == 301 || this.subState == 300 || this.subState == 303 || this.subState == 302) && (this.display.ticks & 0x6) > 3) {
            // On narrow table screens the label is redrawn at the stored spot instead of drawing a
            // box.
            if (this.display.width < 176 && this.subState == 300) {
                this.display.drawText(g, this.teamCodes[this.standings[this.markedRow][0]], this.highlightX - 1, this.highlightY + 2, 0, 16, 0, 0);
                return;
            }
            g.setColor(this.display.playerMarkColor);
            // This is a 13 by 11 outline one pixel outside the 12 by 10 shape; the 14 by 12 clip
            // just covers it.
            this.display.clipTo(g, this.highlightX - 1, this.highlightY - 1, 14, 12);
            g.drawRect(this.highlightX - 1, this.highlightY - 1, 13, 11);
        }
    }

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
    // Later rounds sit halfway between the two slots they join. With gap = 2 the step is 12, so
    // rows 0 and 1 land at +2 and +14 and row 16 at +8. Rows 16 and 17 land at +8 and +32, row 24
    // at +20 and row 28 at +44. Rows 28 and 29 share the same height.
    if (row >= 29) {
      return boxY + gap + (10 + gap << 2) - (10 + gap >> 1);
    }
    if (row >= 28) {
      return boxY + gap + (10 + gap << 2) - (10 + gap >> 1);
    }
    if (row >= 26) {
      return boxY + gap + (row - 26) * (10 + gap << 2) + (10 + gap << 1) - (10 + gap >> 1);
    }
    if (row >= 24) {
      return boxY + gap + (row - 24) * (10 + gap << 2) + (10 + gap << 1) - (10 + gap >> 1);
    }
    if (row >= 20) {
      return boxY + gap + (row - 20) * (10 + gap << 1) + (10 + gap >> 1);
    }
    if (row >= 16) {
      return boxY + gap + (row - 16) * (10 + gap << 1) + (10 + gap >> 1);
    }
    if (row >= 8) {
      return boxY + gap + (row - 8) * (10 + gap);
    }
    return boxY + gap + row * (10 + gap);
  }
  
  
  
  private void paintLeague(Graphics g)
  {
    drawTitleBar(g);
    drawFrame(g, boxX, boxY, panelWidth, boundsHeight, true);
    if (display.panelOpening) {
      return;
    }
    
    if (subState == 302) {
      display.drawText(g, display.getText(89) + " " + Integer.toString(lastY + 1), boxX + labelPadding, boxY - gap - display.smallFontHeight, 0, 16, 0, 0);
      
      int y = boxY + 3 + 16;
      for (int row = 0; row < rowHeight; row++) {
        // Each group lastX owns a block of columnCount standings rows. i and j are the two rows paired in
        // row row + cursor of round lastY.
        int i = pairIndex(lastY, row + cursor, columnCount) + columnCount * lastX;
        int j = mirrorIndex(lastY, row + cursor, columnCount) + columnCount * lastX;
        
        drawRow(g, y + cellHeight * row, standings[i][0], standings[j][0], display.getText(88), 16);
      }
      
      int arrowX = boxX + (panelWidth - display.textWidth("{", 0, false) >> 1);
      // The scroll arrows blink, showing on four of every eight ticks.
      if ((display.ticks & 0x7) > 3) {
        if (cursor > 0) {
          display.drawText(g, "{", arrowX, boxY + cellTextOffset, 0, 20, 0, 0);
        }
        // A round holds columnCount / 2 pairs, so the down arrow shows while some pairs lie below
        // the visible rows.
        if (cursor + rowHeight < columnCount >> 1) {
          display.drawText(g, "}", arrowX, boxY + boundsHeight - cellTextOffset - display.smallFontHeight, 0, 20, 0, 0);
        }
      }
      
    }
    else if (subState == 303) {
      display.drawText(g, display.getText(89) + " " + Integer.toString(lastY) + " " + display.getText(90), boxX + labelPadding, boxY - gap - display.smallFontHeight, 0, 16, 0, 0);
      
      int y = boxY + 3 + 16;
      for (int row = 0; row < rowHeight; row++) {
        int i = pairIndex(lastY - 1, row + cursor, columnCount) + columnCount * lastX;
        int j = mirrorIndex(lastY - 1, row + cursor, columnCount) + columnCount * lastX;
        
        // Shows each side's entry in lastGoals, looked up by card id.
        leftText = (" " + lastGoals[standings[i][0]] + " : " + lastGoals[standings[j][0]] + " ");
        drawRow(g, y + cellHeight * row, standings[i][0], standings[j][0], leftText, 16);
      }
      
      int arrowX = boxX + (panelWidth - display.textWidth("{", 0, false) >> 1);
      if ((display.ticks & 0x7) > 3) {
        if (cursor > 0) {
          display.drawText(g, "{", arrowX, boxY + cellTextOffset, 0, 20, 0, 0);
        }
        if (cursor + rowHeight < columnCount >> 1) {
          display.drawText(g, "}", arrowX, boxY + boundsHeight - cellTextOffset - display.smallFontHeight, 0, 20, 0, 0);
        }
      }
      
    }
    else if (subState == 300) {
      int x = boxX;
      int y = boxY + (groups[0].length + 1 == columns ? 0 : cellHeight);
      
      // The first of the columns rows is the header, so columns - 1 data rows are shown, starting
      // at cursor.
      this.rowHeight = columns - 1;
      
      display.drawText(g, display.getText(31) + " " + Integer.toString(3 - lastX), x + labelPadding, boxY - display.smallFontHeight - 4, 0, 16, 0, 0);
      

      int hx = x + columnGap;
      int hy = y;
      for (int i = 0; i < 5; i++) {
        g.setColor(display.tableLineColor);
        g.setClip(0, 0, display.width, display.height);
        
        g.drawLine(hx, hy, hx, hy - 1 + cellHeight * columns);
        
        // Below 176 pixels the column widths follow the header text widths; wider screens use a
        // fixed cellWidth.
        if (display.width < 176) {
          display.drawText(g, display.getText(77 + i), hx + 2, hy + cellTextOffset, 0, 16, 0, 0);
          hx += display.textWidth(display.getText(77 + i), 0, false) + 3;


        }
        else
        {

          display.drawText(g, display.getText(77 + i), hx + 1 + (cellWidth - display.textWidth(display.getText(77 + i), 0, false) >> 1), hy + cellTextOffset, 0, 16, 0, 0);
          
          hx += cellWidth;
        }
      }
      
      g.setClip(0, 0, display.width, display.height);
      g.drawLine(hx, hy, hx, hy - 1 + cellHeight * columns);
      display.drawText(g, display.getText(82), hx + (boxX + panelWidth - hx - display.textWidth(display.getText(82), 0, false) >> 1), hy + cellTextOffset, 0, 16, 0, 0);
      

      for (int row = 1; row < columns; row++) {
        int entry = row - 1 + cursor;
        int rowIndex = findStatRow(groups[lastX][entry]);
        int ry = y + cellHeight * row;
        int rx = x + labelPadding + 2;
        
        // The row of display.homeFlag is remembered so the blinking highlight at the end can be
        // drawn over it.
        if (standings[rowIndex][0] == display.homeFlag) {
          markedRow = rowIndex;
          highlightX = rx;
          highlightY = ry + gap;
          
          hasHit = true;
        }
        
        if (display.width < 176) {
          display.drawText(g, teamCodes[standings[rowIndex][0]], rx - 1, ry + cellTextOffset, 0, 20, 0, 0);
          int bx = x + columnGap;
          for (int col = 1; col < 6; col++) {
            cellWidth = (display.textWidth(display.getText(77 + (col - 1)), 0, false) + 2);
            display.drawText(g, 
              
              Integer.toString(standings[rowIndex][col]), 
              bx + col + (cellWidth - display.textWidth(Integer.toString(standings[rowIndex][col]), 0, false) >> 1), 
              
              ry + cellTextOffset, 
              0, 
              16, 0, 0);
            
            bx += cellWidth;
          }
          bx += 6;
          display.drawText(g, 
            
            Integer.toString(standings[rowIndex][6]), 
            bx + (boxX + panelWidth - bx - display.textWidth(Integer.toString(standings[rowIndex][6]), 0, false) >> 1), 
            
            ry + cellTextOffset, 
            0, 
            16, 0, 0);
          


        }
        else
        {
          display.drawFlag(g, rx, ry + gap, 12, 10, standings[rowIndex][0]);
          
          display.drawText(g, 
          
            teamCodes[standings[rowIndex][0]], 
            
            rx + 12 + 2, 
            
            ry + cellTextOffset, 
            
            0, 
            16, 0, 0);
          for (int col = 1; col < 6; col++) {
            int bx = x + columnGap + col * cellWidth - cellWidth;
            display.drawText(g, 
              
              Integer.toString(standings[rowIndex][col]), 
              bx + 1 + (cellWidth - display.textWidth(Integer.toString(standings[rowIndex][col]), 0, false) >> 1), 
              
              ry + cellTextOffset, 
              0, 
              16, 0, 0);
          }
          
          int bx = x + columnGap + cellWidth * 5;
          display.drawText(g, 
            
            Integer.toString(standings[rowIndex][6]), 
            bx + (columnGap - display.textWidth(Integer.toString(standings[rowIndex][6]), 0, false) >> 1), 
            
            ry + cellTextOffset, 
            0, 
            16, 0, 0);
        }
      }
      

      int arrowX = boxX + (panelWidth - display.textWidth("{", 0, false) >> 1);
      if ((display.ticks & 0x7) > 3) {
        if (cursor > 0) {
          display.drawText(g, "{", arrowX, boxY + cellTextOffset, 0, 20, 0, 0);
        }
        if (cursor + rowHeight <= groups[0].length - 1) {
          display.drawText(g, "}", arrowX, boxY + boundsHeight - cellTextOffset - display.smallFontHeight, 0, 20, 0, 0);
        }
      }
    }
    else if (subState == 304) {
      drawBackground(g);
      
      if (mode == 145)
      {
        display.drawText(
          g, 
          display.getText(191), 
          display.width - display.textWidth(display.getText(191), 0, true) >> 1, 
          display.height - display.bigFontHeight >> 1, 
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
      int y = display.height - h - display.bigFontHeight >> 1;
      
      // The title is never drawn above marginTop, even when the image and text are taller than the
      // screen.
      if (y < marginTop) {
        y = marginTop;
      }
      
      display.drawText(g, display.getText(191), display.width - display.textWidth(display.getText(191), 0, true) >> 1, y, 0, 0, 0, 0);
      

      y += display.bigFontHeight - 2;
      


      if (cupBackImage != null) {
        g.setClip(x, y, w >> 2, h);
        // cursor selects the frame. With a 128 pixel wide strip each frame is 32 wide, and cursor
        // 2 shifts the image left by 64.
        g.drawImage(cupBackImage, x - cursor * (w >> 2), y, 20);
      }
      

      y += h + display.smallFontHeight - 2;
      for (int i = 0; i < lines.length; i++) {
        display.drawText(
          g, 
          lines[i], 
          display.width - display.textWidth(lines[i], 0, false) >> 1, 
          y + (display.smallFontHeight + 2) * i, 
          0, 
          
          16, 0, 0);
      }
    }
    
    // ticks & 0x6 is above 3 only when bit 2 is set, which gives the same blink phase as the
    // scroll arrows.
    if ((hasHit) && (
      (subState == 300) || (subState == 303) || (subState == 302)) && (
      
      (display.ticks & 0x6) > 3)) {
      if ((display.width < 176) && (subState == 300)) {
        display.drawText(g, teamCodes[standings[markedRow][0]], highlightX - 1, highlightY + 2, 0, 16, 0, 0);
      }
      else
      {
        g.setColor(display.playerMarkColor);
        // The rectangle is one pixel larger on each side than the 12 by 10 shape drawn at
        // highlightX, highlightY, so it frames that shape.
        g.setClip(highlightX - 1, highlightY - 1, 14, 12);
        g.drawRect(highlightX - 1, highlightY - 1, 13, 11);
        return;
      }
    }
  }
  
  public final void showTextId(int textId, boolean showChoice)
  {
    layoutText(display.getText(textId), showChoice);
  }
  
  public final void layoutText(String text, boolean showChoice)
  {
    boxX = (display.width < 132 ? 6 : 16);
    // The wrap width leaves boxX + 2 on each side. At width 176, boxX is 16 and lines wrap at 140
    // pixels.
    lines = display.wrapText(text, display.width - (boxX + 2 << 1), 16, 1);
    // The previous mode is kept in returnState before the screen switches to mode 8.
    returnState = mode;
    mode = 8;

    showsChoice = showChoice;
    answeredYes = false;
    answeredNo = false;
    setHeader(2, "");
    // Sixteen pixels are reserved at the bottom when a choice or any soft key label is shown. This
    // adds to whatever bottomInset already holds.
    bottomInset += (!showChoice) && (display.centerSoftLabel == "") && (display.leftSoftLabel == "") && (display.rightSoftLabel == "") ? 0 : 16;
    int lineStep = display.smallFontHeight + 2;
    int length = lines.length;
    // Every line takes smallFontHeight + 2 except the last. With a line height of 12, three lines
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
    

    boxY = (startY + 1);
    display.panelOpening = false;
    if (showChoice) {
      display.setSoftLabels(1, 2, -1);
    }
  }
  
  // Each card takes three record slots: four bytes, two shorts, then one short.
  private void saveData(int base, int count)
  {
    int recordSlot = 0;
    
    for (int i = 0; i < count; i++) {
      // Slot base + 3*i holds fields 0-3 as one byte each, base + 3*i + 1 holds fields 4 and 5 as
      // 16-bit halves, and base + 3*i + 2 holds field 6.
      int word0 = (byte) standings[i][0] | standings[i][1] << 8 | standings[i][2] << 16 | standings[i][3] << 24;
      
      display.setFlag(base + recordSlot++, word0);
      int word1 = standings[i][4] | standings[i][5] << 16;
      display.setFlag(base + recordSlot++, word1);
      int word2 = standings[i][6];
      display.setFlag(base + recordSlot++, word2);
    }
    
    display.saveRecords();
  }
  
  /**
   * Reverses saveData for the first count standings rows, reading the same three slots per card.
   */
  private void loadData(int base, int count)
  {
    int recordSlot = 0;
    
    for (int i = 0; i < count; i++) {
      int d1 = display.getFlag(base + recordSlot++);
      // Fields 0-3 come back as 0-255 and fields 4-5 as their low 16 bits, so larger values do not
      // survive a save and load.
      standings[i][0] = ((short)(d1 >> 0 & 0xFF));
      standings[i][1] = ((short)(d1 >> 8 & 0xFF));
      standings[i][2] = ((short)(d1 >> 16 & 0xFF));
      standings[i][3] = ((short)(d1 >> 24 & 0xFF));
      

      int d2 = display.getFlag(base + recordSlot++);
      standings[i][4] = ((short)(d2 >> 0 & 0xFFFF));
      standings[i][5] = ((short)(d2 >> 16 & 0xFFFF));
      

      int d3 = display.getFlag(base + recordSlot++);
      standings[i][6] = ((short)d3);
    }
  }
  
  // Packs the groups, then the bracket, four bytes per record slot.
  private void saveBoard(int base)
  {
    int recordSlot = 0;
    int byteCount = 0;
    

    int word = 0;
    for (int i = 0; i < groups.length; i++) {
      for (int j = 0; j < groups[i].length; j++)
      {
        // Bytes are packed low byte first, row by row. loadBoard unpacks in the same order, so the
        // loop order and group sizes must match between save and load.
        word |= groups[i][j] << 8 * byteCount;
        byteCount++;
        if (byteCount == 4) {
          display.setFlag(base + recordSlot, word);
          recordSlot++;
          word = 0;
          byteCount = 0;
        }
      }
    }
    
    // A partly filled last word still takes its own slot, and the bracket starts on the next one. With
    // 10 group bytes, slots 0-1 are full, slot 2 holds two bytes and the bracket begins at slot 3.
    if (byteCount != 0) {
      display.setFlag(base + recordSlot, word);
      recordSlot++;
    }
    


    byteCount = 0;
    
    word = 0;
    for (int i = 0; i < bracket.length; i++) {
      word |= bracket[i] << 8 * byteCount;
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
    for (int i = 0; i < groups.length; i++) {
      for (int j = 0; j < groups[i].length; j++) {
        groups[i][j] = ((byte)(word >> 8 * byteCount & 0xFF));
        byteCount++;
        if (byteCount == 4) {
          recordSlot++;
          byteCount = 0;
          word = display.getFlag(base + recordSlot);
        }
      }
    }
    // Steps past the partly used slot so the bracket is read from the slot saveBoard wrote them to.
    if (byteCount != 0) {
      recordSlot++;
    }
    


    byteCount = 0;
    word = display.getFlag(base + recordSlot);
    
    for (int i = 0; i < bracket.length; i++) {
      bracket[i] = ((byte)(word >> 8 * byteCount & 0xFF));
      byteCount++;
      if (byteCount == 4) {
        recordSlot++;
        byteCount = 0;
        word = display.getFlag(base + recordSlot);
      }
    }
  }
  
  // Plays a match between two sides, records the score and returns the winner (-1 for a draw).
  private int playMatch(int teamA, int teamB, boolean drawAllowed)
  {
    // A match involving display.homeFlag is not simulated. It takes the score already held in
    // display.homeGoals and display.awayGoals, and a level score counts as a win for homeFlag.
    if ((teamA == display.homeFlag) || (teamB == display.homeFlag)) {
      recordMatch(display.homeFlag, display.awayFlag, display.homeGoals, display.awayGoals);
      
      return display.homeGoals >= display.awayGoals ? 
        display.homeFlag : display.awayFlag;
    }
    


    int rollA = display.rollStrength(teamStrengths[teamA]);
    int rollB = display.rollStrength(teamStrengths[teamB]);
    
    if (rollA > rollB) {
      int scoreA = 1 + display.nextRandom(2);
      int scoreB = display.nextRandom(2);
      // A loser's roll that is not below the winner's score is redrawn from scoreA - 1
      // downward.
      scoreB = scoreB < scoreA ? scoreB : scoreA - 1 - display.nextRandom(scoreA - 1);
      
      recordMatch(teamA, teamB, scoreA, scoreB);
      return teamA;
    }
    if (rollA < rollB) {
      int scoreA = display.nextRandom(2);
      int scoreB = 1 + display.nextRandom(2);
      scoreA = scoreA < scoreB ? scoreA : scoreB - 1 - display.nextRandom(scoreB - 1);
      
      recordMatch(teamA, teamB, scoreA, scoreB);
      return teamB;
    }
    

    // Strength rolls were equal. Unless drawAllowed is set, the higher teamStrengths value wins, and the
    // teamB wins when those are equal too.
    if (!drawAllowed) {
      int strengthA = teamStrengths[teamA];
      int strengthB = teamStrengths[teamB];
      if (strengthA > strengthB) {
        int scoreA = 1 + display.nextRandom(2);
        int scoreB = display.nextRandom(2);
        scoreB = scoreB < scoreA ? scoreB : scoreA - 1 - display.nextRandom(scoreA - 1);
        
        recordMatch(teamA, teamB, scoreA, scoreB);
        return teamA;
      }
      int scoreA = display.nextRandom(2);
      int scoreB = 1 + display.nextRandom(2);
      scoreA = scoreA < scoreB ? scoreA : scoreB - 1 - display.nextRandom(scoreB - 1);
      
      recordMatch(teamA, teamB, scoreA, scoreB);
      return teamB;
    }
    
    // Only equal strength rolls reach here, so a match with drawAllowed at level strength is recorded
    // as a draw with the same score on both sides.
    if ((rollA >= rollB) && (rollA - rollB <= 3)) {
      int goals = display.nextRandom(1);
      recordMatch(teamA, teamB, goals, goals);
      return -1;
    }
    if ((rollA < rollB) && (rollB - rollA <= 3)) {
      int goals = display.nextRandom(1);
      recordMatch(teamA, teamB, goals, goals);
      return -1;
    }
    
    return 0;
  }

    private int findStatRow(int team) {
        // Row of standings whose column 0 holds the given team id; 0 if none matches.
        for (int row = 0; row < standings.length; row++) {
            if (standings[row][0] == team) return row;
        }
        return 0;
    }

    private void recordMatch(int teamA, int teamB, int scoreA, int scoreB) {
        // Remember each team's score of this match
        lastGoals[teamA] = (byte) scoreA;
        lastGoals[teamB] = (byte) scoreB;

        // Look up the stat rows for these teams and update wins/losses/draws/points/score
        int rowA = findStatRow(teamA);
        int rowB = findStatRow(teamB);

        if (scoreA > scoreB) {
            // scoreA > scoreB: row A wins (+1 win, +3 points), row B loses (+1 loss)
            standings[rowA][1]++;      // wins
            standings[rowA][4] += scoreA;   // goals for
            standings[rowA][5] += scoreB;   // goals against
            standings[rowA][6] += 3;   // total points (3 per win)
            standings[rowB][3]++;      // losses
            standings[rowB][4] += scoreB;
            standings[rowB][5] += scoreA;
        } else if (scoreA < scoreB) {
            // scoreA < scoreB: row B wins
            standings[rowB][1]++;
            standings[rowB][4] += scoreB;
            standings[rowB][5] += scoreA;
            standings[rowB][6] += 3;
            standings[rowA][3]++;
            standings[rowA][4] += scoreA;
            standings[rowA][5] += scoreB;
        } else {
            // Draw: both +1 draw, +1 point each
            standings[rowA][2]++;      // draws
            standings[rowB][2]++;
            standings[rowA][4] += scoreA;
            standings[rowB][4] += scoreB;
            standings[rowA][5] += scoreB;
            standings[rowB][5] += scoreA;
            standings[rowA][6]++;
            standings[rowB][6]++;
        }
    }

    private void sortGroups() {
        // Each group row is ordered on its own, by points, then goal difference, then goals for,
        // all descending. A tie on all three keeps the current order. Stat rows are found by id
        // because standings rows are never reordered.
        for (int outer = 0; outer < groups.length; outer++) {
            // Every row is as wide as row 0, because groups is always allocated rectangular.
            for (int i = 0; i < groups[0].length - 1; i++) {
                for (int j = i + 1; j < groups[0].length; j++) {
                    byte teamI = groups[outer][i];
                    byte teamJ = groups[outer][j];
                    int rowI = findStatRow(teamI);
                    int rowJ = findStatRow(teamJ);

                    // Sort by total points (column 6) descending
                    if (standings[rowI][6] < standings[rowJ][6]) {
                        byte temp = groups[outer][i];
                        groups[outer][i] = groups[outer][j];
                        groups[outer][j] = temp;
                        j = i + 1;
                        continue;
                    }
                    if (standings[rowI][6] == standings[rowJ][6]) {
                        // Tiebreak 1: goal difference (column 4 - column 5)
                        int diffI = standings[rowI][4] - standings[rowI][5];
                        int diffJ = standings[rowJ][4] - standings[rowJ][5];
                        if (diffI < diffJ) {
                            byte temp = groups[outer][i];
                            groups[outer][i] = groups[outer][j];
                            groups[outer][j] = temp;
                            j = i + 1;
                        } else if (diffI == diffJ) {
                            // Tiebreak 2: goals for (column 4)
                            if (standings[rowI][4] < standings[rowJ][4]) {
                                byte temp = groups[outer][i];
                                groups[outer][i] = groups[outer][j];
                                groups[outer][j] = temp;
                                j = i + 1;
                            }
                        }
                    }
                }
            }
        }
    }

    private void playCupStage(int sid) {
        int stage = display.getFlag(sid);

        // Stages 1-3 play the group matches, later stages the knockout rounds
        switch (stage) {
            case 1:
                for (int i = 0; i < count; i++) {
                    // standings rows stay in draw order, with group g at rows g*columnCount to
                    // g*columnCount+3, while the groups rows get re-sorted. Stages 1 to 3 pair 0v1
                    // and 2v3, then 1v2 and 3v0, then 0v2 and 1v3, so each team meets the other
                    // three once.
                    playMatch(standings[i * columnCount][0], standings[i * columnCount + 1][0], true);
                    playMatch(standings[i * columnCount + 2][0], standings[i * columnCount + 3][0], true);
                }
                sortGroups();
                display.setFlag(sid, 2);
                break;
            case 2:
                for (int i = 0; i < count; i++) {
                    playMatch(standings[i * columnCount + 1][0], standings[i * columnCount + 2][0], true);
                    playMatch(standings[i * columnCount + 3][0], standings[i * columnCount][0], true);
                }
                sortGroups();
                display.setFlag(sid, 3);
                break;
            case 3:
                // Last group matches, then seed the knockout rounds
                display.setFlag(sid, 100);
                for (int i = 0; i < count; i++) {
                    playMatch(standings[i * columnCount][0], standings[i * columnCount + 2][0], true);
                    playMatch(standings[i * columnCount + 1][0], standings[i * columnCount + 3][0], true);
                }
                sortGroups();
                if (count == 2) {
                    int count = 0;
                    for (int i = 24; i < bracket.length; i++) bracket[i] = 126;
                    // Seeds cross the groups: a group winner meets the runner-up of the partner
                    // group, and each two consecutive slots form a match. The bracket layout is
                    // 0-15 last sixteen, 16-23 quarter-finalists, 24-27 semi-finalists and 28-29
                    // finalists; fewer groups start further in.
                    bracket[24] = groups[0][0];
                    bracket[25] = groups[1][1];
                    bracket[26] = groups[0][1];
                    bracket[27] = groups[1][0];
                    if (groups[0][0] == display.homeFlag || groups[0][1] == display.homeFlag
                            || groups[1][0] == display.homeFlag || groups[1][1] == display.homeFlag) {
                        // Player advanced from the groups
                        display.setFlag(sid, 4);
                    }
                } else if (count == 4) {
                    int idx = 16;
                    for (int i = 16; i < bracket.length; i++) bracket[i] = 126;
                    for (int i = 0; i < count; i += 2) {
                        bracket[idx++] = groups[i][0];
                        bracket[idx++] = groups[i + 1][1];
                        bracket[idx++] = groups[i][1];
                        bracket[idx++] = groups[i + 1][0];
                    }
                    // Did the player advance?
                    for (int i = 0; i < count; i++) {
                        if (groups[i][0] == display.homeFlag || groups[i][1] == display.homeFlag) {
                            display.setFlag(sid, 4);
                            break;
                        }
                    }
                } else {
                    int idx = 0;
                    for (int i = 0; i < bracket.length; i++) bracket[i] = 126;
                    for (int i = 0; i < count; i += 2) {
                        bracket[idx++] = groups[i][0];
                        bracket[idx++] = groups[i + 1][1];
                        bracket[idx++] = groups[i][1];
                        bracket[idx++] = groups[i + 1][0];
                    }
                    // Did the player advance?
                    for (int i = 0; i < count; i++) {
                        if (groups[i][0] == display.homeFlag || groups[i][1] == display.homeFlag) {
                            display.setFlag(sid, 4);
                            break;
                        }
                    }
                }
                break;
            case 4:
                // Simulate the first knockout round
                display.setFlag(sid, 100);
                for (int i = 0; i < count; i += 2) {
                    // Column 3 is reused to hold this round's winner, so the id that stood there
                    // is lost.
                    groups[i][3] = (byte) playMatch(groups[i][0], groups[i + 1][1], false);
                    groups[i + 1][3] = (byte) playMatch(groups[i][1], groups[i + 1][0], false);
                }
                for (int i = 0; i < count; i++) {
                    // Flag 5 is set only if the player won; otherwise it stays 100. With two
                    // groups this round was the semi-finals, and the flag then moves to 7 whatever
                    // the outcome.
                    if (groups[i][3] == display.homeFlag) display.setFlag(sid, 5);
                }
                if (count == 2) {
                    display.setFlag(sid, 7);
                    int idx = 0;
                    bracket[28] = groups[0][3];
                    bracket[29] = groups[1][3];
                } else if (count == 4) {
                    int idx = 0;
                    bracket[24] = groups[0][3];
                    bracket[25] = groups[1][3];
                    bracket[26] = groups[2][3];
                    bracket[27] = groups[3][3];
                } else {
                    int idx = 0;
                    bracket[16] = groups[0][3];
                    bracket[17] = groups[1][3];
                    bracket[18] = groups[2][3];
                    bracket[19] = groups[3][3];
                    bracket[20] = groups[4][3];
                    bracket[21] = groups[5][3];
                    bracket[22] = groups[6][3];
                    bracket[23] = groups[7][3];
                }
                break;
            case 5:
                // Simulate the next knockout round
                display.setFlag(sid, 100);
                if (count == 4) {
                    display.setFlag(sid, 7);
                    int idx = 0;
                    // Winners overwrite column 0, the group winners, which later stages no longer
                    // read.
                    groups[0][0] = (byte) playMatch(bracket[24], bracket[25], false);
                    groups[1][0] = (byte) playMatch(bracket[26], bracket[27], false);
                } else {
                    int idx = 0;
                    groups[0][0] = (byte) playMatch(bracket[16], bracket[17], false);
                    groups[1][0] = (byte) playMatch(bracket[18], bracket[19], false);
                    groups[2][0] = (byte) playMatch(bracket[20], bracket[21], false);
                    groups[3][0] = (byte) playMatch(bracket[22], bracket[23], false);
                    // Flag 6 is set only if the player won here; otherwise 100 stays.
                    for (int i = 0; i < 4; i++) {
                        if (groups[i][0] == display.homeFlag) display.setFlag(sid, 6);
                    }
                }
                if (count == 4) {
                    bracket[28] = groups[0][0];
                    bracket[29] = groups[1][0];
                } else {
                    bracket[24] = groups[0][0];
                    bracket[25] = groups[1][0];
                    bracket[26] = groups[2][0];
                    bracket[27] = groups[3][0];
                }
                break;
            case 6: {
                // Simulate the semi-finals
                display.setFlag(sid, 7);
                int idx = 0;
                groups[0][0] = (byte) playMatch(bracket[24], bracket[25], false);
                groups[1][0] = (byte) playMatch(bracket[26], bracket[27], false);
                bracket[28] = groups[0][0];
                bracket[29] = groups[1][0];
                break;
            }
            case 7:
                // Play the final
                groups[0][0] = (byte) playMatch(bracket[28], bracket[29], false);
                // Match between the two semi-final losers
                byte loserA = (bracket[28] == bracket[24]) ? bracket[25] : bracket[24];
                byte loserB = (bracket[29] == bracket[26]) ? bracket[27] : bracket[26];
                playMatch(loserA, loserB, false);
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
        int i;
        for (i = 0; i < (columnCount >> 1); i++) {
            int leftRow = pairIndex(r, i, columnCount);
            int rightRow = mirrorIndex(r, i, columnCount);
            // Only groups 0 to 2 are handled, and group g uses standings rows offset by
            // g*columnCount.
            if (lastX == 0) playMatch(standings[leftRow][0], standings[rightRow][0], true);
            if (lastX == 1) playMatch(standings[leftRow + columnCount][0], standings[rightRow + columnCount][0], true);
            if (lastX == 2) playMatch(standings[leftRow + (columnCount << 1)][0], standings[rightRow + (columnCount << 1)][0], true);
        }
        // Sort groups
        sortGroups();
        // On the second-to-last round, note whether the player leads the group.
        if (r == columnCount - 2) {
            if (display.homeFlag == groups[lastX][0]) {
                cupMode = true;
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
        int start = (round % 2 == 0) ? (round >> 1) : ((totalTeams >> 1) + (round >> 1));
        int slot = start + i;
        return (slot >= totalTeams - 1) ? slot - (totalTeams - 1) : slot;
    }

    private int mirrorIndex(int round, int i, int totalTeams) {
        // Opponent of pairIndex() in the same round-robin pairing
        if (i == 0) return totalTeams - 1;
        else {
            // This parses as ((totalTeams >> 1) - i) << 1, since subtraction binds tighter than a
            // shift. For 8 teams, round 0 pairs 0-7, 1-6, 2-5, 3-4 and round 1 pairs 4-7, 5-3,
            // 6-2, 0-1.
            int pivot = (totalTeams >> 1) - i << 1;
            int slot = pairIndex(round, i, totalTeams);
            int opposite = slot + pivot - 1;
            return (opposite >= totalTeams - 1) ? opposite - (totalTeams - 1) : opposite;
        }
    }

    private void saveCompetition(int sid) {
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
        ResourceReader in = display.openData("T");
        teamCount = in.readByte();
        teamNames = new String[teamCount];
        teamCodes = new String[teamCount];
        teamStrengths = new byte[teamCount];
        teamFormations = new byte[teamCount];
        // The loops always read 64 entries; the header's count only sizes the arrays.
        teamCount = 64;
        for (int i = 0; i < teamCount; i++) {
            teamCodes[i] = in.readString();
            teamStrengths[i] = in.readByte();
            teamFormations[i] = (byte) display.nextRandom(9);
        }
        // Load translated team names
        ResourceReader input = null;
        if (display.language == 0) input = display.openData("TM_EN");
        if (display.language == 1) input = display.openData("TM_FR");
        if (display.language == 2) input = display.openData("TM_DE");
        if (display.language == 3) input = display.openData("TM_ES");
        if (display.language == 4) input = display.openData("TM_PT");
        if (display.language == 5) input = display.openData("TM_IT");
        // Skips the count byte at the head of the translated file.
        input.readByte();
        for (int i = 0; i < teamCount; i++) {
            teamNames[i] = input.readString();
        }
        // The player's team takes slot playerTeam, at or past the 64 loaded teams, so the arrays must
        // be longer than playerTeam. playerName needs at least three characters, or substring throws.
        if (display.playerTeam >= teamCount && display.playerName != null && display.playerName != ""
                && display.getFlag(7) > 0) {
            teamNames[display.playerTeam] = display.playerName;
            teamCodes[display.playerTeam] = display.playerName.substring(0, 3);
            teamStrengths[display.playerTeam] = 50;
            teamFormations[display.playerTeam] = (byte) display.savedFormation;
        }
    }

    private void pickEntrants(boolean cupMode) {
        // Clear all stat rows for a fresh start
        for (int i = 0; i < standings.length; i++) {
            for (int j = 0; j < standings[0].length; j++) {
                standings[i][j] = 0;
            }
        }
        // Slot 0 = homeFlag (always the player); slots 1+ are random opponents
        standings[0][0] = (short) display.homeFlag;
        int ran = display.nextRandom(teamCount);
        int ji = 0;
        int tim = 0;
        for (int i = 1; i < standings.length; i++) {
            // Ids are taken consecutively from a random start and wrap at teamCount. A duplicate
            // retries the same slot with the next id.
            if (ran >= teamCount) ran = 0;
            standings[i][0] = (short) ran;
            ran++;
            // When limited by strength, skip teams stronger than this group's cap
            if (cupMode) {
                // The strength cap grows with the group: group 0 admits up to 34, group 1 up to 68
                // and group 2 up to 102. A rejected team retries the slot with the next id, so
                // each group needs enough distinct teams under its cap or the draw never ends.
                // Slot 0, the player, is not checked.
                tim = ((i / columnCount) + 1) * 34;
                if (teamStrengths[standings[i][0]] > tim) {
                    i--;
                    continue;
                }
            }
            ji = 0;
            while (ji < i) {
                if (standings[ji][0] == standings[i][0]) {
                    i--;
                    break;
                }
                ji++;
            }
        }
        // Copy the drawn team ids into groups row by row
        for (int i = 0; i < groups.length; i++) {
            int k = 0;
            for (int j = 0; j < groups[0].length; j++) {
                // Filled row-major: groups[g][j] takes the id from standings row g*width+j,
                // where width is groups[0].length. The byte cast keeps ids only up to 127.
                k = i * groups[0].length + j;
                groups[i][j] = (byte) standings[k][0];
            }
        }
    }

    private void startGroupCup(int sid, int fid, boolean newCup) {
        for (int i = 0; i < bracket.length; i++) {
            bracket[i] = 127;
        }
        // sid 34 uses 32 teams; otherwise the team count comes from flag 55
        if (sid == 34) {
            entrantCount = 32;
        } else {
            entrantCount = display.getFlag(55);
        }
        columnCount = 4;
        count = entrantCount / columnCount;
        // 32 teams give 8 groups of four.
        groups = new byte[count][4];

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
            pickEntrants(false);
            saveCompetition(sid);
        }
    }

    private void startLeague(int sid, int fid, int gid, boolean newGroup) {
        if (sid == 36) {
            entrantCount = 24;
        } else {
            // Three groups of the size given by flag 55
            entrantCount = display.getFlag(55) * 3;
        }
        count = 3;
        columnCount = entrantCount / count;
        groups = new byte[count][columnCount];

        if (!newGroup) {
            loadBoard(sid == 36 ? 472 : 592);
            loadData(sid == 36 ? 156 : 276, entrantCount);
            // Flag sid counts down 3, 2, 1 as groups 0, 1, 2 are played, so a new competition
            // (flag 3) starts at group 0.
            lastX = 3 - display.getFlag(sid);
            lastY = display.getFlag(fid);
        } else {
            // Create information/initial format of competition
            pickEntrants(true);
            lastX = 0;
            lastY = 0;
            display.setFlag(sid == 36 ? 712 : 726, 0);
            display.setFlag(fid, lastY);
            // Start tournament
            display.setFlag(sid, 3);
            display.setFlag(gid, 300);
            display.saveRecords();
            saveCompetition(sid);
        }
    }

    private void startKnockout(int sid, int fid, boolean newGroup) {
        for (int i = 0; i < bracket.length; i++) {
            bracket[i] = 127;
        }
        // sid 35 uses 16 teams; otherwise the team count comes from flag 55
        if (sid == 35) {
            entrantCount = 16;
        } else {
            entrantCount = display.getFlag(55);
        }
        columnCount = 2;
        count = entrantCount / columnCount;
        groups = new byte[count][4];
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
            pickEntrants(false);
            // Seed the knockout bracket
            if (count == 2) {
                for (int i = 24; i < bracket.length; i++) bracket[i] = 126;
                bracket[24] = groups[0][0];
                bracket[25] = groups[1][1];
                bracket[26] = groups[0][1];
                bracket[27] = groups[1][0];
            } else if (count == 4) {
                int idx = 16;
                for (int i = 16; i < bracket.length; i++) bracket[i] = 126;
                for (int i = 0; i < count; i += 2) {
                    bracket[idx++] = groups[i][0];
                    bracket[idx++] = groups[i + 1][1];
                    bracket[idx++] = groups[i][1];
                    bracket[idx++] = groups[i + 1][0];
                }
            } else {
                int idx = 0;
                for (int i = 0; i < bracket.length; i++) bracket[i] = 126;
                for (int i = 0; i < count; i += 2) {
                    bracket[idx++] = groups[i][0];
                    bracket[idx++] = groups[i + 1][1];
                    bracket[idx++] = groups[i][1];
                    bracket[idx++] = groups[i + 1][0];
                }
            }
            saveCompetition(sid);
        }
    }

    private void handleCupInput(int competition, int stageFlag, int subStateFlag) {

        if (subState == 302) {
            // There is no return after Back, so consumeSelect below is still tested in the same
            // call.
            if (consumeBack()) {
                hasHit = false;
                // Accept leaves 302 for the sub-state matching lastX: 301 above 3, otherwise 300.
                subState = lastX > 3 ? 301 : 300;
                display.setFlag(subStateFlag, subState);
                display.saveRecords();
                layout(subState, false);
            }
            if (consumeSelect()) {
                cursor     = 0;
                hasHit     = false;
                findOpponent();
                // The caller's competition and flag slot are kept in backState and subState while state
                // 191 runs. The scores are copied first so that state starts from the current
                // values.
                backState = competition;
                subState = subStateFlag;
                display.formation     = display.savedFormation;
                display.tactic     = display.savedTactic;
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
            if (consumeSelect()) {
                // lastX takes the stored flag before the branch below decides between 300 and 301.
                lastX = display.getFlag(stageFlag);
                hasHit   = false;
                display.setSoftLabels(93, 27, -1);
                // Goes to 301 when the flag is above 4 for competition 141 (but not 100), or above 3 for
                // competition 142. Otherwise it goes to 300. For example, flag 5 with 141 and flag 4 with
                // 142 both give 301, while flag 4 with 141 gives 300. Key 145 goes by its format in
                // flag 38.
                int kind = competition == 145 ? display.getFlag(38) : competition;
                if (display.getFlag(stageFlag) <= 4 || kind != 141 || display.getFlag(stageFlag) == 100) {
                    if (display.getFlag(stageFlag) <= 3 || kind != 142) {
                        subState = 300;
                        display.setFlag(subStateFlag, subState);
                        display.saveRecords();
                        layout(subState, true);
                        return;
                    }
                }
                subState = 301;
                display.setFlag(subStateFlag, subState);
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
            if (consumeBack()) {
                display.setState(140);
            }
            if (consumeSelect()) {
                // A flag of 100 ends the event. It is reset to 0 before leaving to state 140.
                if (display.getFlag(stageFlag) == 100) {
                    display.setFlag(stageFlag, 0);
                    display.setState(140);
                    return;
                }
                if (display.getFlag(stageFlag) == 4) {
                    subState = 301;
                    display.setFlag(subStateFlag, subState);
                    display.saveRecords();
                    layout(subState, true);
                    return;
                }
                subState = 302;
                // backState records which sub-state 302 was entered from.
                backState    = 300;
                display.setFlag(subStateFlag, subState);
                display.saveRecords();
                display.setSoftLabels(93, 27, -1);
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
                // rowOffset stops at the last full page of groups[0].
                rowOffset = rowOffset > groups[0].length - rowHeight ? groups[0].length - rowHeight : rowOffset;
                hasHit    = false;
                return;
            }
        } else if (subState == 301) {
            if (consumeBack()) {
                display.setState(140);
            }
            // the key flags are left set here so the panel keeps scrolling while a key is held
            if (display.keyLeft || display.key4) {
                panX += 4;
                panX = panX > 0 ? 0 : panX;
            } else if (display.keyRight || display.key6) {
                panX -= 4;
                panX = panX <= display.clipWidth - panelWidth ? display.clipWidth - panelWidth : panX;
            } else if (display.keyUp || display.key2) {
                if (boundsHeight > display.clipHeight) {
                    panY += 4;
                    // Vertical travel is limited to half the overflow either way. With
                    // boundsHeight 400 and clipHeight 300, panY stays within -50 to 50.
                    panY = panY >= (boundsHeight - display.clipHeight) >> 1
                            ? (boundsHeight - display.clipHeight) >> 1 : panY;
                } else {
                    // A panel that fits the clip returns here, so select is not checked on the
                    // same frame.
                    return;
                }
            } else if (display.keyDown || display.key8) {
                if (boundsHeight > display.clipHeight) {
                    panY -= 4;
                    panY = panY <= (display.clipHeight - boundsHeight) >> 1
                            ? (display.clipHeight - boundsHeight) >> 1 : panY;
                } else {
                    return;
                }
            }
            if (consumeSelect()) {
                if (display.getFlag(stageFlag) == 100) {
                    display.setFlag(stageFlag, 0);
                    display.setState(140);
                    return;
                }
                // Any flag other than 8 plays another match. At 8, the entrant in groups[0][0]
                // decides whether the reward screen is shown.
                if (display.getFlag(stageFlag) != 8) {
                    cursor = 0;
                    subState = 302;
                    backState    = 301;
                    display.setFlag(subStateFlag, subState);
                    display.saveRecords();
                    display.setSoftLabels(93, 27, -1);
                    layout(subState, true);
                    return;
                }
                if (groups[0][0] == display.homeFlag) {
                    subState = 304;
                    cupBackImage = display.loadImage("CUPB");
                    display.setSoftLabels(93, -1, -1);
                    setHeader(2, "");
                    // cursor picks the text shown: 0 for competition 141 and 1 for competition 142, giving strings
                    // 73 and 74.
                    if (competition == 141) {
                        cursor = 0;
                    }
                    if (competition == 142) {
                        cursor = 1;
                    }
                    lines        = display.wrapText(display.getText(73 + cursor), display.width, 16, 0);
                } else {
                    display.setFlag(stageFlag, 0);
                    display.setState(140);
                }
                layout(subState, true);
                display.setFlag(subStateFlag, subState);
                display.saveRecords();
                return;
            }
        } else if (subState == 304) {
            if (consumeSelect()) {
                display.setFlag(stageFlag, 0);
                if (competition == 141) {
                    // Each event kind sets its own bit in flag 32: 1 for 141, 2 for 142, 4 for 143
                    // in handleLeagueInput.
                    display.setFlag(32, display.getFlag(32) | 1);
                }
                if (competition == 142) {
                    display.setFlag(32, display.getFlag(32) | 2);
                }
                if (competition == 145) {
                    display.setFlag(38, 1);
                }
                // Flag 741 builds up across events, gaining 750 here and 1500 in handleLeagueInput.
                display.rankingPoints = display.getFlag(741) + 750;
                display.setFlag(741, display.rankingPoints);
                // -1 clears the saved sub-state so the event is not resumed.
                display.setFlag(subStateFlag, -1);
                display.saveRecords();
                display.setState(140);
                return;
            }
        } else {
            // answeredYes starts the chosen event with true and answeredNo with false. Each flag
            // is cleared first so it acts only once.
            if (answeredYes) {
                answeredYes = false;
                if (competition == 141) {
                    startGroupCup(stageFlag, subStateFlag, true);
                }
                if (competition == 142) {
                    startKnockout(stageFlag, subStateFlag, true);
                }
                display.setState(competition);
                return;
            }
            if (answeredNo) {
                answeredNo = false;
                if (competition == 141) {
                    startGroupCup(stageFlag, subStateFlag, false);
                }
                if (competition == 142) {
                    startKnockout(stageFlag, subStateFlag, false);
                }
                display.setState(competition);
                return;
            }
        }
    }

    private void handleLeagueInput(int competition, int divisionFlag, int roundFlag, int subStateFlag) {

        if (subState == 302) {
            if (consumeBack()) {
                hasHit = false;
                subState = 300;
                display.setFlag(subStateFlag, subState);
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
            // to 23. Whichever side holds homeFlag gives the other side as the opponent.
            if (consumeSelect()) {
                // find the opponent paired with the player in the current round
                for (int i = 0; i < columnCount >> 1; i++) {
                    if (0 < rowHeight) {
                        int leftRow  = pairIndex(lastY, i, columnCount) + columnCount * lastX;
                        int rightRow = mirrorIndex(lastY, i, columnCount) + columnCount * lastX;
                        if (display.homeFlag == standings[leftRow][0]) {
                            display.awayFlag = standings[rightRow][0];
                        } else if (display.homeFlag == standings[rightRow][0]) {
                            display.awayFlag = standings[leftRow][0];
                        }
                    }
                }
                display.homeShortName = teamCodes[display.homeFlag];
                display.awayShortName = teamCodes[display.awayFlag];
                display.homeName     = teamNames[display.homeFlag];
                display.awayName     = teamNames[display.awayFlag];
                display.playerSkill = teamStrengths[display.homeFlag];
                display.cpuSkill = teamStrengths[display.awayFlag];
                backState = competition;
                subState  = subStateFlag;
                display.formation     = display.savedFormation;
                display.tactic     = display.savedTactic;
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
            if (consumeSelect()) {
                hasHit   = false;
                lastY = display.getFlag(roundFlag);
                subState = 300;
                display.setFlag(subStateFlag, subState);
                display.saveRecords();
                display.setSoftLabels(93, 27, -1);
                layout(subState, true);
                return;
            }
        } else if (subState == 300) {
            if (consumeBack()) {
                display.setState(140);
                return;
            }
            if (consumeSelect()) {
                // The round is over once the match counter in roundFlag reaches columnCount - 1.
                // Otherwise the next match is played from sub-state 302.
                if (display.getFlag(roundFlag) == columnCount - 1) {
                    // In cup mode a count of 1 means the last round. It is marked 8 and goes
                    // straight to the reward screen with cursor 2, which selects text 75.
                    if (cupMode) {
                        if (display.getFlag(divisionFlag) == 1) {
                            display.setFlag(divisionFlag, 8);
                            display.saveRecords();
                            subState = 304;
                            display.setSoftLabels(93, -1, -1);
                            setHeader(2, "");
                            cupBackImage = display.loadImage("CUPB");
                            cursor       = 2;
                            lines        = display.wrapText(display.getText(73 + cursor), display.width, 16, 0);
                            return;
                        }
                        // Only columns from 1 on are cleared. Column 0 keeps each entrant's id for
                        // the next round.
                        for (int row = 0; row < standings.length; row++) {
                            for (int col = 1; col < standings[0].length; col++) {
                                standings[row][col] = 0;
                            }
                        }
                        // Shows the count as it is before the decrement below.
                        layoutText(display.getText(214) + " " + display.getFlag(divisionFlag), false);
                        display.setFlag(roundFlag, 0);
                        display.setFlag(divisionFlag, display.getFlag(divisionFlag) - 1);
                        // lastX is derived from the remaining count after the decrement. A count
                        // of 3 becomes 2, so lastX is 1 and the swap below touches groups[1] and
                        // groups[0].
                        lastX = 3 - display.getFlag(divisionFlag);
                        // swap the last slot of this round with the first slot of the previous one
                        int lastEntry = groups[lastX][groups[0].length - 1];
                        int firstEntry = groups[lastX - 1][0];
                        byte temp  = groups[lastX][groups[0].length - 1];
                        groups[lastX][groups[0].length - 1] = groups[lastX - 1][0];
                        groups[lastX - 1][0]              = temp;
                        // lastEntry and firstEntry start as ids taken from groups and are turned into the
                        // standings rows holding those ids. Swapping column 0 of those rows keeps
                        // standings in step with the groups swap.
                        for (int row = 0; row < standings.length; row++) {
                            if (lastEntry == standings[row][0]) {
                                lastEntry = row;
                                break;
                            }
                        }
                        for (int row = 0; row < standings.length; row++) {
                            if (firstEntry == standings[row][0]) {
                                firstEntry = row;
                                break;
                            }
                        }
                        temp = (byte) standings[lastEntry][0];
                        standings[lastEntry][0] = standings[firstEntry][0];
                        standings[firstEntry][0] = temp;
                    } else {
                        for (int row = 0; row < standings.length; row++) {
                            for (int col = 1; col < standings[0].length; col++) {
                                standings[row][col] = 0;
                            }
                        }
                        // This branch swaps using the count minus one without storing the
                        // decrement. lastX is then recomputed from the stored count, so a count of
                        // 2 swaps in groups[2] and leaves lastX at 1. The top division (count 1) has
                        // no division above it, so its winner stays and the player replays it.
                        lastX = 3 - (display.getFlag(divisionFlag) - 1);
                        if (lastX < count) {
                            int lastEntry = groups[lastX][groups[0].length - 1];
                            int firstEntry = groups[lastX - 1][0];
                            byte temp  = groups[lastX][groups[0].length - 1];
                            groups[lastX][groups[0].length - 1] = groups[lastX - 1][0];
                            groups[lastX - 1][0]              = temp;
                            for (int row = 0; row < standings.length; row++) {
                                if (lastEntry == standings[row][0]) {
                                    lastEntry = row;
                                    break;
                                }
                            }
                            for (int row = 0; row < standings.length; row++) {
                                if (firstEntry == standings[row][0]) {
                                    firstEntry = row;
                                    break;
                                }
                            }
                            temp = (byte) standings[lastEntry][0];
                            standings[lastEntry][0] = standings[firstEntry][0];
                            standings[firstEntry][0] = temp;
                        }
                        lastX = 3 - display.getFlag(divisionFlag);
                        display.setFlag(roundFlag, 0);
                    }
                    saveCompetition(divisionFlag);
                    subState = 300;
                    // roundFlag was reset to 0 above, so lastY restarts at the first match.
                    lastY = display.getFlag(roundFlag);
                    hasHit        = false;
                    display.setFlag(subStateFlag, subState);
                    display.setSoftLabels(93, 27, -1);
                    layout(subState, true);
                    display.saveRecords();
                    return;
                }
                hasHit   = false;
                cursor = 0;
                subState = 302;
                display.setFlag(subStateFlag, subState);
                backState    = 300;
                layout(subState, true);
                display.setSoftLabels(93, 27, -1);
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
                cursor = cursor > groups[0].length - rowHeight ? groups[0].length - rowHeight : cursor;
                hasHit = false;
                return;
            }
        } else if (subState == 304) {
            if (consumeSelect()) {
                display.setFlag(divisionFlag, 0);
                if (competition == 143) {
                    display.setFlag(32, display.getFlag(32) | 4);
                }
                if (competition == 145) {
                    display.setFlag(38, 1);
                }
                display.rankingPoints = display.getFlag(741) + 1500;
                display.setFlag(741, display.rankingPoints);
                display.setFlag(subStateFlag, -1);
                display.saveRecords();
                display.setState(140);
                return;
            }
        } else if (answeredYes) {
            answeredYes = false;
            startLeague(divisionFlag, roundFlag, subStateFlag, true);
            display.setState(competition);
        } else if (answeredNo) {
            answeredNo = false;
            startLeague(divisionFlag, roundFlag, subStateFlag, false);
            display.setState(competition);
        }
    }

    /** Handles the input of the current screen and moves between screens. */
    public final void processInput() {
        if (mode == 3) {
            // Waits for more than 50 ticks. savedLanguage -1 means no language has been chosen
            // yet, so the language screen (4) comes first.
            if (this.display.ticks > 50) {
                if (this.display.savedLanguage == -1) {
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
                    if (answeredYes) {
                        this.display.resetKeys();
                        this.display.soundEnabled = true;
                        answeredYes = false;
                        this.display.playMusic(0);
                        this.display.setFlag(2, this.display.soundMode);
                        this.display.saveRecords();
                        this.display.setState(6);
                    } else if (answeredNo) {
                        this.display.resetKeys();
                        this.display.soundEnabled = false;
                        answeredNo = false;
                        this.display.setFlag(2, 3);
                        this.display.saveRecords();
                        this.display.setState(6);
                    }
                }
            } else if (mode == 6) {
                if (this.display.ticks > 50) {
                    this.display.setState(7);
                }
            } else if (mode == 7) {
                scroll();
                if (answeredYes) {
                    answeredYes = false;
                    this.display.setState(128);
                } else if (answeredNo) {
                    answeredNo = false;
                    this.display.setSoftLabels(-1, -1, -1);
                } else if (consumeSelect()) {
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
                            if (!this.display.soundEnabled) {
                                this.display.soundEnabled = true;
                                this.display.soundMode = 1;
                                this.display.playMusic(0);
                            } else if (this.display.soundMode == 1) {
                                this.display.stopMusic();
                                this.display.soundMode = 1;
                                this.display.soundEnabled = false;
                            } else {
                                this.display.soundEnabled = false;
                                this.display.soundMode = 1;
                                this.display.playMusic(0);
                            }
                            this.display.setFlag(2, this.display.soundMode);
                            this.display.saveRecords();
                            // The label shows string 22 followed by string 19 when sound is off,
                            // string 21 when it is on with mode 1, and string 20 otherwise.
                            String text = !this.display.soundEnabled
                                    ? new StringBuffer().append(this.display.getText(22)).append(" ")
                                    .append(this.display.getText(19)).toString()
                                    : this.display.soundMode == 1 ? this.display.getText(21) : this.display.getText(20);
                            setItem(activeMenu, text);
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
                // Fires only on the tick equal to 3. ticks was reset to 0 when mode 504 was
                // entered, so the request goes out once. requestType picks the call: 505
                // retries the last request, 502 asks for the ranking list, and any other value
                // sends the points, name and tag.
                if (this.display.ticks == 3) {
                    if (this.display.requestType == 505) {
                        this.display.rankingTask.relaunch();
                    } else if (this.display.requestType == 502) {
                        this.display.rankingTask.launch(HttpTask.buildGetUrl(8));
                    } else {
                        this.display.rankingTask.launch(this.display.rankingTask.buildAddUrl(this.display.rankingPoints,
                                this.display.accountCode, this.display.accountName, ""));
                    }
                }
            } else if (mode == 500) {
                scroll();
                if (answeredYes) {
                    answeredYes = false;
                    this.display.ticks = 0;
                    mode = 504;
                    this.display.setSoftLabels(-1, -1, 131);
                } else if (answeredNo) {
                    answeredNo = false;
                    // After a 502 request, backing out with received data shows the result screen
                    // (503) instead of re-entering the list.
                    if (this.display.requestType == 502 && this.display.rankingNames != null
                            && this.display.rankingNames.length > 0) {
                        enterState(503);
                        return;
                    }
                    enterState(500);
                    // Re-entering the list resets its state, so the remembered row is put back
                    // afterwards.
                    activeMenu = this.display.savedCursorRow;
                } else if (consumeBack()) {
                    this.display.setState(7);
                } else if (consumeSelect()) {
                    this.display.resetKeys();
                    // Remembers the row so that re-entering mode 500 can restore it.
                    this.display.savedCursorRow = activeMenu;
                    switch (columnPositions[activeMenu]) {
                        case 501:
                            // Sending needs both a name and a tag, and the tag must not start with
                            // a blank. Otherwise the player is sent to tag entry (507) first.
                            if (this.display.accountName != null && this.display.accountName != ""
                                    && this.display.accountCode != null && this.display.accountCode != ""
                                    && this.display.accountCode.charAt(0) != ' ') {
                                this.display.requestType = 501;
                                showTextId(145, true);
                                break;
                            }
                            enterState(507);
                            break;
                        case 502:
                            this.display.requestType = 502;
                            showTextId(169, true);
                            break;
                        default:
                            break;
                    }
                }
            } else if (mode == 503) {
                if (consumeBack()) {
                    enterState(500);
                    // Returns to the list with the second row highlighted.
                    activeMenu = 1;
                }
            } else if (mode == 507) {
                if (consumeBack()) {
                    // Backing out of tag entry clears any tag built so far.
                    this.display.accountCode = "";
                    enterState(500);
                }
                editChar(0, 5, false);
                // The tag is 5 characters. Only its first character has to be non-blank for the
                // confirm label to appear. The 5 key also confirms here.
                if (this.display.nameBuffer.charAt(0) == ' ') {
                    this.display.leftSoftLabel = "";
                    return;
                }
                this.display.leftSoftLabel = this.display.getText(93);
                if (this.display.softKeyLeft || this.display.keyFire || this.display.key5) {
                    this.display.resetKeys();
                    this.display.accountCode = "";
                    for (int i = 0; i < 5; i++) {
                        this.display.accountCode = new StringBuffer().append(this.display.accountCode)
                                .append(this.display.nameBuffer.charAt(i)).toString();
                    }
                    enterState(506);
                }
            } else if (mode == 506) {
                if (consumeBack()) {
                    enterState(507);
                }
                editChar("".length(), 11, true);
                // All 11 name characters must be non-blank before confirming is offered.
                for (int i = 0; i < 11; i++) {
                    if (this.display.nameBuffer.charAt(i) == ' ') {
                        this.display.leftSoftLabel = "";
                        return;
                    }
                }
                this.display.leftSoftLabel = this.display.getText(93);
                if (this.display.softKeyLeft || this.display.keyFire) {
                    this.display.resetKeys();
                    this.display.accountName = "";
                    for (int i = 0; i < 11; i++) {
                        this.display.accountName = new StringBuffer().append(this.display.accountName)
                                .append(this.display.nameBuffer.charAt(i)).toString();
                        // The name characters go to flags 747..757 and the tag characters to flags
                        // 742..746, as character codes.
                        this.display.setFlag(747 + i, this.display.nameBuffer.charAt(i));
                    }
                    for (int i = 0; i < 5; i++) {
                        this.display.setFlag(742 + i, this.display.accountCode.charAt(i));
                    }
                    this.display.saveRecords();
                    // Goes straight to the send prompt (action 501) without passing back through
                    // the list.
                    mode = 500;
                    this.display.requestType = 501;
                    showTextId(145, true);
                }
            } else if (mode == 120) {
                if (subState == 120) {
                    // The left soft key is active only while flag 7 is -1. It stores 1 in flag 7
                    // and copies it to profileState before returning to the main menu.
                    if (this.display.getFlag(7) == -1) {
                        if (this.display.softKeyLeft) {
                            this.display.resetKeys();
                            this.display.setSoftLabels(-1, 27, -1);
                            this.display.setFlag(7, 1);
                            this.display.profileState = this.display.getFlag(7);
                            this.display.saveRecords();
                            this.display.setState(7);
                        }
                    } else {
                        this.display.leftSoftLabel = "";
                    }
                    if (consumeBack()) {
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
                            if (consumeSelect()) {
                                showTextId(204, true);
                                break;
                            }
                            if (answeredYes) {
                                answeredYes = false;
                                this.display.setState(128);
                                break;
                            }
                            if (answeredNo) {
                                answeredNo = false;
                                enterState(120);
                            }
                            break;
                        case 122:
                            if (consumeSelect()) {
                                showTextId(49, false);
                            }
                            break;
                        case 125: {
                            if (!this.display.keyLeft && !this.display.key4) {
                                if (!this.display.keyRight && !this.display.key6) {
                                    break;
                                }
                                this.display.key6 = this.display.keyRight = false;
                                this.display.savedFormation++;
                                // savedFormation cycles through 0..9 in both directions and is stored
                                // in flag 9.
                                if (this.display.savedFormation > 9) {
                                    this.display.savedFormation = 0;
                                }
                                this.display.setFlag(9, this.display.savedFormation);
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.savedFormation--;
                            if (this.display.savedFormation < 0) {
                                this.display.savedFormation = 9;
                            }
                            this.display.setFlag(9, this.display.savedFormation);
                            break;
                        }
                        case 126: {
                            if (!this.display.keyLeft && !this.display.key4) {
                                if (!this.display.keyRight && !this.display.key6) {
                                    break;
                                }
                                this.display.key6 = this.display.keyRight = false;
                                this.display.savedTactic++;
                                // savedTactic cycles through 0..6 in both directions and is stored
                                // in flag 10.
                                if (this.display.savedTactic > 6) {
                                    this.display.savedTactic = 0;
                                }
                                this.display.setFlag(10, this.display.savedTactic);
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.savedTactic--;
                            if (this.display.savedTactic < 0) {
                                this.display.savedTactic = 6;
                            }
                            this.display.setFlag(10, this.display.savedTactic);
                            break;
                        }
                        case 127:
                            this.display.leftSoftLabel = this.display.getText(93);
                            if (consumeSelect()) {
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
                    if (consumeBack()) {
                        this.display.setState(7);
                    }
                    // The first three characters must be non-blank before the name can be
                    // confirmed. loadNames relies on this when it takes substring(0, 3).
                    if (this.display.nameBuffer.charAt(0) == ' ' || this.display.nameBuffer.charAt(1) == ' '
                            || this.display.nameBuffer.charAt(2) == ' ') {
                        this.display.leftSoftLabel = "";
                        return;
                    }
                    this.display.leftSoftLabel = this.display.getText(93);
                    if (consumeSelect()) {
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
                    if (consumeBack()) {
                        subState = 121;
                    } else if (consumeSelect()) {
                        this.display.setFlag(8, this.display.playerTeam);
                        // customTeamCode is reset to 0 here so the label chooser in subState 124 starts
                        // at label index 0.
                        this.display.customTeamCode = 0;
                        this.display.saveRecords();
                        subState = 124;
                    } else if (!this.display.keyLeft && !this.display.key4) {
                        if (this.display.keyRight || this.display.key6) {
                            this.display.key6 = this.display.keyRight = false;
                            this.display.playerTeam++;
                            // Keeps playerTeam in teamCount..teamCount + 9, wrapping at both
                            // ends. With teamCount 0 the range is 0..9, so 9 + 1 becomes 0 and
                            // 0 - 1 becomes 9.
                            this.display.playerTeam = this.display.playerTeam >= teamCount + 10 ? teamCount : this.display.playerTeam;
                        }
                    } else {
                        this.display.key4 = this.display.keyLeft = false;
                        this.display.playerTeam--;
                        this.display.playerTeam = this.display.playerTeam < teamCount ? teamCount + 10 - 1 : this.display.playerTeam;
                    }
                } else if (subState == 124) {
                    if (consumeBack()) {
                        subState = 123;
                    } else if (consumeSelect()) {
                        // The new profile overwrites the slot picked in subState 123. Its header
                        // is fixed at 50 and its body value is random in 0..8.
                        teamNames[this.display.playerTeam] = this.display.playerName;
                        teamCodes[this.display.playerTeam] = this.display.playerName.substring(0, 3);
                        teamStrengths[this.display.playerTeam] = 50;
                        teamFormations[this.display.playerTeam] = (byte) this.display.nextRandom(9);
                        // the three characters of the chosen label are packed above the label index
                        this.display.customTeamCode = this.display.customTeamCode | teamCodes[this.display.customTeamCode].charAt(0) << 8
                                | teamCodes[this.display.customTeamCode].charAt(1) << 16 | teamCodes[this.display.customTeamCode].charAt(2) << 24;
                        // Before packing, customTeamCode is only the label index 0..9, so the low byte
                        // keeps that index. For example, index 2 with label "ABC" gives 2 | 65 <<
                        // 8 | 66 << 16 | 67 << 24. A packed value can never equal -1, the value
                        // mode 128 writes for a stock label, because its low byte is 0..9.
                        this.display.setFlag(31, this.display.customTeamCode);
                        // Flag 7 becomes -1 once a profile exists. Elsewhere flag 7 > 0 gates
                        // profile-only entries, and the left soft key in mode 120 sets it to 1.
                        this.display.setFlag(7, -1);
                        this.display.saveRecords();
                        this.display.setState(120);
                    } else if (!this.display.keyLeft && !this.display.key4) {
                        if (this.display.keyRight || this.display.key6) {
                            this.display.key6 = this.display.keyRight = false;
                            this.display.customTeamCode++;
                            // Label index wraps within 0..9. The matching "1" texture is reloaded
                            // on every step.
                            this.display.customTeamCode = this.display.customTeamCode > 9 ? 0 : this.display.customTeamCode;
                            playerSprite.image = this.display.recolor(playerSprite.image,
                                    new StringBuffer().append(teamCodes[this.display.customTeamCode & 0xff]).append("1").toString());
                        }
                    } else {
                        this.display.key4 = this.display.keyLeft = false;
                        this.display.customTeamCode--;
                        this.display.customTeamCode = this.display.customTeamCode < 0 ? 9 : this.display.customTeamCode;
                        playerSprite.image = this.display.recolor(playerSprite.image,
                                new StringBuffer().append(teamCodes[this.display.customTeamCode & 0xff]).append("1").toString());
                    }
                } else if (subState == -1) {
                    if (answeredYes) {
                        answeredYes = false;
                        this.display.setState(128);
                    } else if (answeredNo) {
                        answeredNo = false;
                        this.display.setState(120);
                    }
                }
            } else if (mode == 128) {
                if (subState == 128) {
                    if (consumeBack()) {
                        subState = -1;
                        index = 120;
                        this.display.setState(7);
                    } else if (consumeSelect()) {
                        this.display.setFlag(7, -1);
                        // Copying a stock profile: flag 11 takes the name length, flags 12 onward
                        // the name characters, and flags 28 onward the label characters. customTeamCode
                        // -1 marks that the label comes from the list, not from a packed custom
                        // value.
                        String name = teamNames[cursor];
                        this.display.setFlag(11, name.length());
                        for (int i = 0; i < name.length(); i++) {
                            this.display.setFlag(12 + i, name.charAt(i));
                        }
                        String label = teamCodes[cursor];
                        for (int i = 0; i < label.length(); i++) {
                            this.display.setFlag(28 + i, label.charAt(i));
                        }
                        this.display.playerTeam = cursor;
                        this.display.customTeamCode = -1;
                        this.display.setFlag(8, this.display.playerTeam);
                        this.display.setFlag(31, this.display.customTeamCode);
                        this.display.saveRecords();
                        this.display.setState(120);
                    } else {
                        moveCursor();
                    }
                } else if (answeredYes) {
                    answeredYes = false;
                    subState = 128;
                    enterState(128);
                } else if (answeredNo) {
                    answeredNo = false;
                    this.display.setState(120);
                } else {
                    // Re-shows prompt 206 on each call until it is answered through answeredYes or
                    // answeredNo.
                    showTextId(206, true);
                }
            } else if (mode == 127) {
                if (consumeBack()) {
                    index = 127;
                    this.display.setState(120);
                } else if (!this.display.keyLeft && !this.display.key4) {
                    if (this.display.keyRight || this.display.key6) {
                        this.display.key6 = this.display.keyRight = false;
                        cursor++;
                        // The loop searches bits 0..7 of flag 32 for the next set bit and wraps
                        // after the test. It ends only when such a bit is set. Mode 127 is entered
                        // only after flag 32 was found positive (mode 120 input), and mode 144 sets bit
                        // 3.
                        while ((this.display.getFlag(32) & 1 << cursor) == 0) {
                            cursor++;
                            cursor = cursor > 7 ? 0 : cursor;
                        }
                        // Text ids 73..80 match cursor 0..7. The text is re-wrapped to the panel
                        // width minus 16 every time the cursor changes.
                        lines = this.display.wrapText(this.display.getText(73 + cursor), panelWidth - 16, 16, 0);
                    }
                } else {
                    this.display.key4 = this.display.keyLeft = false;
                    cursor--;
                    while ((this.display.getFlag(32) & 1 << cursor) == 0) {
                        cursor--;
                        cursor = cursor < 0 ? 7 : cursor;
                    }
                    lines = this.display.wrapText(this.display.getText(73 + cursor), panelWidth - 16, 16, 0);
                }
            } else if (mode == 130) {
                if (consumeBack()) {
                    this.display.setState(7);
                }
                scroll();
                if (consumeSelect()) {
                    if (columnPositions[activeMenu] == 223 && this.display.getFlag(740) == 0) {
                        this.display.setFlag(740, 1);
                        this.display.saveRecords();
                    }
                    if (this.display.getFlag(7) > 0) {
                        this.display.homeFlag = this.display.playerTeam;
                        // The opponent is drawn from 10..41. If it equals the player's slot it is
                        // moved down by one, so the two indices always differ.
                        this.display.awayFlag = 10 + this.display.nextRandom(32);
                        this.display.awayFlag = this.display.awayFlag == this.display.homeFlag ? this.display.awayFlag - 1 : this.display.awayFlag;
                        this.display.awayShortName = teamCodes[this.display.awayFlag];
                        this.display.homeShortName = teamCodes[this.display.homeFlag];
                        if (this.display.customTeamCode != -1) {
                            // With a custom label, the opponent is drawn from all of 0..63 and the
                            // player prefix comes from customTeamCode, not from teamCodes[homeFlag].
                            this.display.awayFlag = this.display.nextRandom(64);
                            // Each character is taken back out with its own shift and a 0xff mask.
                            // A third character of 0x80 or above makes the packed int negative,
                            // and the mask stops the sign bits from reaching the result.
                            this.display.homeShortName = new StringBuffer().append("").append((char) (this.display.customTeamCode >> 8 & 0xff))
                                    .append((char) (this.display.customTeamCode >> 16 & 0xff))
                                    .append((char) (this.display.customTeamCode >> 24 & 0xff)).append("").toString();
                        }
                    } else {
                        // Without a profile, the player is drawn from 0..31 and the opponent from
                        // 32..47. The two ranges are disjoint, so no equality check is needed.
                        this.display.homeFlag = this.display.nextRandom(32);
                        this.display.awayFlag = 32 + this.display.nextRandom(16);
                        this.display.homeShortName = teamCodes[this.display.homeFlag];
                        this.display.awayShortName = teamCodes[this.display.awayFlag];
                    }
                    this.display.showTransition = true;
                    this.display.setState(columnPositions[activeMenu]);
                }
            } else if (mode == 140) {
                if (consumeBack()) {
                    this.display.setState(7);
                }
                scroll();
                if (consumeSelect()) {
                    switch (columnPositions[activeMenu]) {
                        case 141:
                            if (this.display.getFlag(34) == 0) {
                                startGroupCup(34, 39, true);
                                this.display.setState(columnPositions[activeMenu]);
                                break;
                            }
                            mode = 141;
                            subState = -1;
                            showTextId(209, true);
                            break;
                        case 142:
                            if (this.display.getFlag(35) == 0) {
                                startKnockout(35, 43, true);
                                this.display.setState(columnPositions[activeMenu]);
                                break;
                            }
                            mode = 142;
                            subState = -1;
                            showTextId(211, true);
                            break;
                        case 143:
                            if (this.display.getFlag(36) == 0) {
                                startLeague(36, 42, 41, true);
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
                handleCupInput(141, 34, 39);
            } else if (mode == 142) {
                handleCupInput(142, 35, 43);
            } else if (mode == 143) {
                handleLeagueInput(143, 36, 42, 41);
            } else if (mode == 144) {
                if (subState == 304) {
                    if (consumeSelect()) {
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
                    if (consumeBack() || answeredNo) {
                        this.display.setState(140);
                    }
                    if (consumeSelect() || answeredYes) {
                        answeredNo = false;
                        answeredYes = false;
                        // Remembers 144 as the return mode used by mode 191 when its setup is
                        // backed out of.
                        backState = 144;
                        this.display.homeFlag = this.display.playerTeam;
                        // The opponent index drops by 5 for each step of flag 37, with 0..5 of
                        // random spread. For example, flag 37 = 2 gives 63 - 10 - (0..5) = 48..53.
                        this.display.awayFlag = 63 - this.display.getFlag(37) * 5 - this.display.nextRandom(6);
                        // First move off the player's own slot. The next line then pulls an index
                        // of 64 or more back to homeFlag - 1, keeping it below 64, the same bound
                        // the nextRandom(64) draws for the opponent use.
                        this.display.awayFlag = this.display.awayFlag == this.display.homeFlag ? this.display.homeFlag + 1 : this.display.awayFlag;
                        this.display.awayFlag = this.display.awayFlag >= 64 ? this.display.homeFlag - 1 : this.display.awayFlag;
                        this.display.homeShortName = teamCodes[this.display.homeFlag];
                        this.display.homeName = teamNames[this.display.homeFlag];
                        this.display.playerSkill = teamStrengths[this.display.homeFlag];
                        this.display.awayShortName = teamCodes[this.display.awayFlag];
                        this.display.awayName = teamNames[this.display.awayFlag];
                        this.display.cpuSkill = teamStrengths[this.display.awayFlag];
                        // The match uses the configured savedFormation and savedTactic values. The setup
                        // screen in mode 191 can still change them.
                        this.display.formation = this.display.savedFormation;
                        this.display.tactic = this.display.savedTactic;
                        enterState(191);
                    }
                } else if (subState == 303) {
                    if (answeredYes) {
                        answeredYes = false;
                        subState = 302;
                        // Flag 44 records 302, so re-entering mode 144 resumes at the match setup.
                        this.display.setFlag(44, subState);
                        this.display.setState(144);
                    } else if (answeredNo) {
                        answeredNo = false;
                        this.display.setState(140);
                    }
                } else if (answeredYes) {
                    answeredYes = false;
                    this.display.setFlag(37, 0);
                    this.display.saveRecords();
                    this.display.setState(144);
                } else if (answeredNo) {
                    answeredNo = false;
                    this.display.setState(144);
                }
            } else if (mode == 145) {
                if (subState == 145) {
                    if (answeredYes) {
                        answeredYes = false;
                        this.display.setState(1451);
                    } else if (answeredNo) {
                        answeredNo = false;
                        switch (this.display.getFlag(38)) {
                            case 141:
                                startGroupCup(57, 59, false);
                                break;
                            case 142:
                                startKnockout(57, 59, false);
                                break;
                            case 143:
                                startLeague(57, 58, 59, false);
                                break;
                            default:
                                break;
                        }
                        this.display.setState(145);
                    }
                } else if (this.display.getFlag(38) == 141) {
                    handleCupInput(145, 57, 59);
                } else if (this.display.getFlag(38) == 142) {
                    handleCupInput(145, 57, 59);
                } else if (this.display.getFlag(38) == 143) {
                    handleLeagueInput(145, 57, 58, 59);
                }
            } else if (mode == 1453) {
                if (consumeBack()) {
                    cursor = 0;
                    mode = 1452;
                } else if (consumeSelect()) {
                    this.display.setFlag(55, this.display.customTeamCount);
                    this.display.saveRecords();
                    switch (this.display.getFlag(38)) {
                        case 141:
                            startGroupCup(57, 59, true);
                            break;
                        case 142:
                            startKnockout(57, 59, true);
                            break;
                        case 143:
                            startLeague(57, 58, 59, true);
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
                            this.display.customTeamCount <<= 1;
                            if (this.display.customTeamCount > 32) {
                                this.display.customTeamCount = 32;
                            }
                        } else if (this.display.getFlag(38) == 142) {
                            this.display.customTeamCount <<= 1;
                            if (this.display.customTeamCount > 16) {
                                this.display.customTeamCount = 16;
                            }
                        } else if (this.display.getFlag(38) == 143) {
                            this.display.customTeamCount += 2;
                            if (this.display.customTeamCount > 20) {
                                this.display.customTeamCount = 20;
                            }
                        }
                    }
                } else {
                    this.display.key4 = this.display.keyLeft = false;
                    if (this.display.getFlag(38) == 141) {
                        this.display.customTeamCount >>= 1;
                        if (this.display.customTeamCount < 8) {
                            this.display.customTeamCount = 8;
                        }
                    } else if (this.display.getFlag(38) == 142) {
                        this.display.customTeamCount >>= 1;
                        if (this.display.customTeamCount < 4) {
                            this.display.customTeamCount = 4;
                        }
                    } else if (this.display.getFlag(38) == 143) {
                        this.display.customTeamCount -= 2;
                        if (this.display.customTeamCount < 8) {
                            this.display.customTeamCount = 8;
                        }
                    }
                }
            } else if (mode == 1451) {
                scroll();
                if (consumeBack()) {
                    // Backing out resets flag 38 to 1, so entry 145 reopens the chooser instead of
                    // the continue prompt.
                    this.display.setFlag(38, 1);
                    this.display.saveRecords();
                    this.display.setState(140);
                }
                if (consumeSelect()) {
                    this.display.setFlag(38, columnPositions[activeMenu]);
                    this.display.saveRecords();
                    this.display.setState(1452);
                }
            } else if (mode == 1452) {
                editChar(0, 10, false);
                if (consumeBack()) {
                    this.display.setState(1451);
                }
                if (consumeSelect()) {
                    this.display.customCompetitionName = "";
                    for (int i = 0; i < 10; i++) {
                        // The name characters go to flags 45..54.
                        this.display.setFlag(45 + i, this.display.nameBuffer.charAt(i));
                        this.display.customCompetitionName = new StringBuffer().append(this.display.customCompetitionName)
                                .append(this.display.nameBuffer.charAt(i)).toString();
                    }
                    // Each new named entry starts with a stake of 8, which mode 1453 later stores
                    // in flag 55.
                    this.display.customTeamCount = 8;
                    this.display.saveRecords();
                    mode = 1453;
                }
            } else if (mode == 150) {
                if (consumeBack()) {
                    this.display.setState(7);
                }
                scroll();
                if (consumeSelect()) {
                    if (columnPositions[activeMenu] == 223) {
                        if (this.display.getFlag(740) == 0) {
                            this.display.setFlag(740, 1);
                            this.display.saveRecords();
                        }
                        if (this.display.getFlag(7) > 0) {
                            this.display.homeFlag = this.display.playerTeam;
                            this.display.awayFlag = 10 + this.display.nextRandom(32);
                            this.display.awayFlag = this.display.awayFlag == this.display.homeFlag ? this.display.awayFlag - 1 : this.display.awayFlag;
                            this.display.awayShortName = teamCodes[this.display.awayFlag];
                            this.display.homeShortName = teamCodes[this.display.homeFlag];
                            if (this.display.customTeamCode != -1) {
                                this.display.awayFlag = this.display.nextRandom(64);
                                this.display.homeShortName = new StringBuffer().append("").append((char) (this.display.customTeamCode >> 8 & 0xff))
                                        .append((char) (this.display.customTeamCode >> 16 & 0xff))
                                        .append((char) (this.display.customTeamCode >> 24 & 0xff)).append("").toString();
                            }
                        } else {
                            this.display.homeFlag = this.display.nextRandom(32);
                            this.display.awayFlag = 32 + this.display.nextRandom(16);
                            this.display.homeShortName = teamCodes[this.display.homeFlag];
                            this.display.awayShortName = teamCodes[this.display.awayFlag];
                        }
                    }
                    this.display.showTransition = true;
                    this.display.setState(columnPositions[activeMenu]);
                }
            } else if (mode == 152 && consumeBack()) {
                this.display.setState(150);
            }
        } else {
            scroll();
            if (consumeSelect()) {
                this.display.language = columnPositions[activeMenu];
                this.display.setFlag(1, this.display.language);
                this.display.saveRecords();
                // On first run the choice leads on to the sound prompt (5), and flag 0 is set to
                // 1. Later changes return to the options screen (160).
                if (this.display.savedLanguage == -1) {
                    this.display.savedLanguage = this.display.language;
                    this.display.setState(5);
                    this.display.setFlag(0, 1);
                    this.display.saveRecords();
                } else {
                    this.display.savedLanguage = this.display.language;
                    this.display.setState(160);
                }
                // Strings and names are reloaded after the switch so every later screen uses the
                // new language.
                this.display.loadTexts(false);
                loadNames();
            }
            // Backing out is possible only when a language was already set. It restores that
            // language as display.language.
            if (consumeBack() && this.display.savedLanguage != -1) {
                this.display.language = this.display.savedLanguage;
                this.display.setState(160);
            }
        }
        // This second chain runs on every call after the first one. It handles modes the first
        // chain does not claim, such as the options screens and the match setup.
        if (mode == 166) {
            if (consumeBack()) {
                this.display.savedMenuScroll = this.display.menuScroll;
                this.display.setState(160);
                return;
            }
        } else if (mode == 131) {
            if (consumeBack()) {
                this.display.setState(130);
                return;
            }
        } else if (mode == 1390) {
            if (consumeBack()) {
                this.display.setState(130);
                return;
            }
        } else if (mode == 160) {
            int i = 0;
            this.display.leftSoftLabel = "";
            if (consumeBack()) {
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
                                if (!this.display.soundEnabled) {
                                    this.display.soundEnabled = true;
                                    this.display.soundMode = 1;
                                    this.display.playMusic(0);
                                } else if (this.display.soundMode == 1) {
                                    this.display.stopMusic();
                                    this.display.soundMode = 1;
                                    this.display.soundEnabled = false;
                                } else {
                                    this.display.soundEnabled = false;
                                    this.display.soundMode = 1;
                                    this.display.playMusic(0);
                                }
                                this.display.setFlag(2, this.display.soundMode);
                                this.display.saveRecords();
                                return;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            if (!this.display.soundEnabled || this.display.soundMode != 1) {
                                this.display.soundEnabled = true;
                                this.display.soundMode = 1;
                                this.display.playMusic(0);
                            } else {
                                this.display.soundEnabled = false;
                                this.display.stopMusic();
                            }
                            this.display.setFlag(2, this.display.soundMode);
                            this.display.saveRecords();
                            return;
                        }
                        case 164:
                            this.display.leftSoftLabel = this.display.getText(93);
                            if (consumeSelect()) {
                                this.display.savedCursorRow = activeMenu;
                                this.display.savedMenuScroll = this.display.menuScroll;
                                this.display.setState(columnPositions[activeMenu]);
                                return;
                            }
                            break;
                        case 166:
                            this.display.leftSoftLabel = this.display.getText(93);
                            if (consumeSelect()) {
                                this.display.setState(columnPositions[activeMenu]);
                            }
                            break;
                        case 1651: {
                            if (!this.display.keyLeft && !this.display.key4 && !this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.key6 = this.display.keyRight = false;
                            this.display.radarOn++;
                            // Incrementing and then masking with 1 flips the value between 0 and 1
                            // whatever key was pressed. Any other stored value collapses to its
                            // low bit.
                            this.display.radarOn &= 1;
                            this.display.setFlag(5, this.display.radarOn);
                            this.display.saveRecords();
                            return;
                        }
                        case 1652: {
                            if (!this.display.keyLeft && !this.display.key4 && !this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.key6 = this.display.keyRight = false;
                            this.display.commentaryOn++;
                            this.display.commentaryOn &= 1;
                            this.display.setFlag(6, this.display.commentaryOn);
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
                // Rows visible at once is half of visibleItems, but at least 1. For example, 7
                // gives 3 and 1 gives 1.
                int rows = this.display.visibleItems >> 1 == 0 ? 1 : this.display.visibleItems >> 1;
                if (activeMenu >= itemCount) {
                    activeMenu = itemCount - 1;
                    // Past the last item, the window is pinned so that its last rows end at the
                    // final item.
                    this.display.menuScroll = itemCount - rows;
                    return;
                }
                // Once the cursor is at or beyond the first page, each step down also scrolls the
                // window by one row.
                this.display.menuScroll = activeMenu >= rows ? this.display.menuScroll + 1 : this.display.menuScroll;
                return;
            }
            this.display.key2 = this.display.keyUp = false;
            activeMenu--;
            if (activeMenu < 0) {
                activeMenu = 0;
            }
            int rows = this.display.visibleItems >> 1 == 0 ? 1 : this.display.visibleItems >> 1;
            if (this.display.menuScroll != activeMenu / rows) {
                // Snaps the window to the start of the page holding the cursor. For example,
                // activeMenu 7 with rows 3 gives menuScroll 6.
                this.display.menuScroll = activeMenu / rows * rows;
                return;
            }
        } else if (mode == 165) {
            if (consumeBack()) {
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
                            this.display.radarOn++;
                            this.display.radarOn &= 1;
                            this.display.setFlag(5, this.display.radarOn);
                            this.display.saveRecords();
                            return;
                        }
                        case 1652: {
                            if (!this.display.keyLeft && !this.display.key4 && !this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key4 = this.display.keyLeft = false;
                            this.display.key6 = this.display.keyRight = false;
                            this.display.commentaryOn++;
                            this.display.commentaryOn &= 1;
                            this.display.setFlag(6, this.display.commentaryOn);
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
            if (consumeBack()) {
                this.display.setState(7);
                return;
            }
        } else if (mode == 180) {
            if (answeredYes) {
                // Confirming quits the program, and cancelling returns to the main menu.
                this.display.quit();
            }
            if (answeredNo) {
                this.display.setState(7);
                return;
            }
        } else if (mode == 190) {
            if (consumeBack()) {
                this.display.setState(7);
                return;
            }
            if (!consumeSelect()) {
                moveCursor();
                return;
            }
            // While busy is set, a confirm is ignored without resetting the selection.
            if (this.display.panelOpening) {
                return;
            }
            // A homeFlag of -1 means no first pick yet. The first confirm stores it and then fakes a
            // direction key for moveCursor: left when animFrame2 has reached itemCount - 1, right
            // otherwise.
            if (this.display.homeFlag == -1) {
                this.display.homeFlag = cursor;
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
            if (cursor != this.display.homeFlag) {
                this.display.awayFlag = cursor;
                this.display.homeShortName = teamCodes[this.display.homeFlag];
                this.display.awayShortName = teamCodes[this.display.awayFlag];
                this.display.homeName = teamNames[this.display.homeFlag];
                this.display.awayName = teamNames[this.display.awayFlag];
                this.display.playerSkill = teamStrengths[this.display.homeFlag];
                this.display.cpuSkill = teamStrengths[this.display.awayFlag];
                // The value 7 tells mode 191 that this is a quick match with no progress flag to
                // update.
                this.display.setFlag(40, 7);
                this.display.saveRecords();
                // Return mode for mode 191's back key.
                backState = 190;
                // A quick match gets a random streak in 0..8 and variant 0.
                this.display.formation = this.display.nextRandom(9);
                this.display.tactic = 0;
                enterState(191);
                return;
            }
        } else {
            if (mode == 191) {
                if (consumeBack()) {
                    // backState holds the mode that opened this setup screen (144 from the
                    // challenge screen, 190 from the team picker), so going back returns to that caller rather than
                    // to a fixed screen.
                    enterState(backState);
                    return;
                }
                if (consumeSelect()) {
                    this.display.showTransition = true;
                    int flag;
                    // Flag 40 holds the entry that started the match. A value of 7 (written for a
                    // quick match by the team picker) records nothing. Entries 141, 142, 143, 145 and
                    // 144 map to the same progress flags passed as the last argument to
                    // handleCupInput/handleLeagueInput (39, 43, 41, 59) or to flag 44, and that flag is set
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
                    // Flag 740 stays 0 until entry 223 has been chosen once (modes 130 and 150 set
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
                            this.display.formation++;
                            if (this.display.formation > 9) {
                                this.display.formation = 0;
                            }
                            this.display.setFlag(9, this.display.formation);
                            return;
                        }
                        this.display.key4 = this.display.keyLeft = false;
                        this.display.formation--;
                        if (this.display.formation < 0) {
                            this.display.formation = 9;
                        }
                        this.display.setFlag(9, this.display.formation);
                        return;
                    }
                    case 126: {
                        if (!this.display.keyLeft && !this.display.key4) {
                            if (!this.display.keyRight && !this.display.key6) {
                                break;
                            }
                            this.display.key6 = this.display.keyRight = false;
                            this.display.tactic++;
                            if (this.display.tactic > 6) {
                                this.display.tactic = 0;
                            }
                            this.display.setFlag(10, this.display.tactic);
                            break;
                        }
                        this.display.key4 = this.display.keyLeft = false;
                        this.display.tactic--;
                        if (this.display.tactic < 0) {
                            this.display.tactic = 6;
                        }
                        this.display.setFlag(10, this.display.tactic);
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            if (mode == 8) {
                if (consumeSelect()) {
                    answeredYes = true;
                }
                if (consumeBack()) {
                    answeredNo = true;
                }
                // The chained assignment copies showsChoice, which is false on this path, so both
                // answeredYes and answeredNo are cleared before enterState(returnState). When showsChoice is
                // true, only mode changes and both flags stay set. The target mode's own
                // answeredYes/answeredNo branch then acts on the answer on the next call.
                if (answeredYes || answeredNo) {
                    if (!showsChoice) {
                        answeredYes = answeredNo = showsChoice;
                        enterState(returnState);
                        return;
                    }
                    mode = returnState;
                }
                return;
            }
        }
    }

    /**
     * paint dispatches on mode. Some modes read the key flags here, and some store layout values
     * in fields that later screens reuse.
     */
    public final void paint(Graphics g)
    {
        int textOffset;
        // These states skip the black clear and draw only the background, frame and items.
        if (mode == 8 || answeredYes || answeredNo) {
            drawBackground(g);
            drawFrame(g, boxX, boxY, panelWidth, boundsHeight, false);
            // While the intro plays, only the frame is drawn. Every screen below returns at this
            // point for the same reason.
            if (display.panelOpening) return;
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
            g.setColor(display.splashBackColor);
            g.fillRect(0, 0, display.width, display.height);
            // Subtraction binds tighter than >>, so this is (screen - image) / 2, which centres
            // the image. For width 176 and an image 160 wide, x = 8. Anchor 20 is TOP|LEFT.
            g.drawImage(backgroundImage,
                display.width  - backgroundImage.getWidth()  >> 1,
                display.height - backgroundImage.getHeight() >> 1, 20);
        }
        else if (mode == 4 || mode == 164) {
            paintList(g);
        }
        else if (mode == 5 || mode == 7) {
            paintList(g);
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
            paintList(g);
            drawFrame(g, boxX, boxY, panelWidth, boundsHeight, false);
            if (display.panelOpening) return;
            // This label sits one small line below the frame top. The score label sits two lines
            // above the frame bottom.
            drawTextPanel(g, boxX, boxY - 1 + display.smallFontHeight,
                panelWidth, display.smallFontHeight, "<>",
                display.getText(198), true, 16);
            drawTextPanel(g, boxX, boxY + 1 + boundsHeight - (display.smallFontHeight << 1),
                panelWidth, display.smallFontHeight, "<>",
                Integer.toString(display.rankingPoints), true, 16);
        }
        else if (mode == 503) {
            drawTitleBar(g);

            // ── High-score table, scrolled with the up/down keys ──────────
            int listY = 50 * display.height / 208;
            if (listY < marginTop + display.bigFontHeight) {
                listY = marginTop + display.bigFontHeight + 4;
            }
            int rowGap = 4 + display.smallFontHeight;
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
                    display.width - display.textWidth(scrollMark, 0, false));
            }

            int textY = listY + rowGap;
            bodyX += 10;
            int i;
            for (i = cursor; i < 8;  i++) {
                // This leaves paint, not just the loop. With fewer than 8 names the down marker
                // and down-key handling below are never reached.
                if (i >= display.rankingNames.length) return;
                String entry = Integer.toString(i + 1) + ".";
                // The rank number is right-aligned to bodyX + 10.
                display.drawText(g, entry,
                    10 - display.textWidth(entry, 0, false) + bodyX, textY,
                    0, 16, 0, 0);
                display.drawText(g, display.rankingNames[i],
                    bodyX + 12, textY, 0, 16, 0, 0);
                entry = Integer.toString(display.rankingScores[i]);
                display.drawText(g, entry,
                    display.width - bodyX - display.textWidth(entry, 0, false),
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
                    display.width - display.textWidth(scrollMark, 0, false));
            }
        }
        else if (mode == 506) {
            drawBackground(g);
            drawCharPicker(g, bannerHeight >> 1, display.height, 11);
            for (int k = 0; k < lines.length; k++) {
                display.drawText(g, lines[k], 0,
                    bannerHeight + 2 + k * display.bigFontHeight, 0, 0, 1,
                    display.width - display.textWidth(lines[k], 0, true));
            }
        }
        else if (mode == 507) {
            drawBackground(g);
            drawCharPicker(g, bannerHeight >> 1, display.height, 5);
            for (int k = 0; k < lines.length; k++) {
                display.drawText(g, lines[k], 0,
                    bannerHeight + 2 + k * display.bigFontHeight, 0, 0, 1,
                    display.width - display.textWidth(lines[k], 0, true));
            }
        }
        else if (mode == 120) {
            int iconW = 0, iconH = 0;
            int halfW = 0, halfH = 0, imgW = 0, imgH = 0;
            int turnedCol = 0, turnedRow = 0;

            if (subState == 120) {
                drawTitleBar(g);
                int bodyX = boxX + labelPadding;
                int bodyY = boxY;

                // The icon box used to scale dot coordinates depends on the image width: 90 gives
                // 60x50, 69 gives 46x38, and any other width gives 22x18.
                if (pitchImage.getWidth() == 90) {
                    iconW = 60; iconH = 50;
                } else if (pitchImage.getWidth() == 69) {
                    iconW = 46; iconH = 38;
                } else {
                    iconW = 22; iconH = 18;
                }
                halfW = iconW >> 1;
                halfH = iconH >> 1;
                imgW  = pitchImage.getWidth();
                imgH  = pitchImage.getHeight();

                drawFrame(g, boxX, boxY, panelWidth, boundsHeight, true);
                if (display.panelOpening) return;

                int col0H = rowHeight;
                // textOffset holds the vertical offset that centres a small text line in a row.
                // For rowHeight 20 and smallFontHeight 12, it is 4.
                textOffset = col0H - display.smallFontHeight >> 1;

                display.drawFlag(g, bodyX,
                    bodyY + (col0H - 10 >> 1), 12, 10, display.playerTeam);
                display.drawText(g, display.playerName,
                    bodyX + 12 + labelPadding,
                    bodyY + textOffset, 0, 16, 0, 0);

                bodyY += rowHeight;
                bodyX = boxX + (panelWidth - imgW >> 1);
                g.setClip(0, 0, display.width, display.height);
                g.drawImage(pitchImage, bodyX, bodyY, 20);

                // The record for savedFormation starts at 77 * savedFormation. It holds 11 three-byte
                // entries. This first pass keeps only the third byte of each entry, the colour.
                // The position must be set back to the same start before the second pass reads the
                // coordinates.
                assets.position = 77 * display.savedFormation;
                for (int k = 0; k < 11; k++) {
                    assets.readByte();
                    assets.readByte();
                    dotColors[k] = assets.readByte();
                }

                // This reset is needed because the colour pass above left position 33 bytes past
                // the start of the record.
                assets.position = 77 * display.savedFormation;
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
                    turnedCol = col * 181 >> 8;
                    turnedRow = row * 181 >> 8;
                    int rx = turnedCol + turnedRow;
                    int ry = (turnedRow - turnedCol) / 3;
                    rx += imgW >> 1;
                    ry += imgH >> 1;

                    // Only colours 0 to 3 change the pen. Any other value keeps the current
                    // colour, which may be the outline colour left by the previous dot.
                    switch (dotColors[k]) {
                        case 0: g.setColor(display.dotColor0); break;
                        case 1: g.setColor(display.dotColor1);   break;
                        case 2: g.setColor(display.dotColor2);  break;
                        case 3: g.setColor(display.dotColor3); break;
                    }
                    g.fillRect(bodyX + rx - 1, bodyY + ry - 1, 2, 2);

                    // Outline the dot on the larger images
                    if (pitchImage.getWidth() >= 69) {
                        g.setColor(display.dotOutlineColor);
                        g.fillRect(bodyX + rx - 1, bodyY + ry - 2, 2, 1);
                        g.fillRect(bodyX + rx - 1, bodyY + ry + 1, 2, 1);
                        g.fillRect(bodyX + rx - 2, bodyY + ry - 1, 1, 2);
                        g.fillRect(bodyX + rx + 1, bodyY + ry - 1, 1, 2);
                    }
                }

                int statsW = panelWidth;
                // The label rows start below the image. With the small image they move up by one
                // row.
                int statsH = textOffset + (rowHeight << 1) + bodyY;
                if (pitchImage.getWidth() < 69) {
                    statsH -= rowHeight;
                }

                // Highlighting is true when the active menu entry is the given id: 125, 126 or 127
                // here.
                drawTextPanel(g, boxX, statsH + 2, panelWidth, display.smallFontHeight,
                    "", display.getText(51 + display.savedFormation),
                    columnPositions[activeMenu] == 125, 16); statsH += rowHeight;
                drawTextPanel(g, boxX, statsH, panelWidth, display.smallFontHeight,
                    "", display.getText(61 + display.savedTactic),
                    columnPositions[activeMenu] == 126, 16); statsH += display.smallFontHeight << 1;

                // When flag 7 is -1, the bottom button is not drawn.
                if (display.getFlag(7) == -1) return;

                int bottomBtnH = display.smallFontHeight + 4;
                g.setClip(boxX, statsH, statsW, bottomBtnH);
                g.setColor(display.panelFillColor);
                g.fillRect(boxX, statsH, statsW, bottomBtnH);
                g.setColor(display.panelBorderColor);
                g.drawRect(boxX, statsH, statsW - 1, bottomBtnH - 1);

                drawTextPanel(g, boxX + (statsW - display.textWidth(display.getText(50), 0, false) >> 1),
                    statsH + 2, panelWidth, display.smallFontHeight,
                    display.getText(50), "", columnPositions[activeMenu] == 127, 16);
            }
            else if (subState == 121) {
                drawTitleBar(g);
                drawFrame(g, boxX, boxY, panelWidth, boundsHeight, true);
                if (display.panelOpening) return;

                drawCharPicker(g, boxY, boundsHeight, 10);
                display.drawText(g, display.getText(44), boxX,
                    boxY - display.smallFontHeight - (gap >> 1),
                    0, 16, 0, 0);

                // Screens shorter than 176 do not get the two buttons below the picker.
                if (display.height < 176) return;

                buttonY = boxY + boundsHeight + gap + display.smallFontHeight;
                buttonHeight = 10 + (gap << 1);
                g.setClip(buttonX, buttonY, buttonWidth, buttonHeight);
                g.setColor(display.panelFillColor);
                g.fillRect(buttonX, buttonY, buttonWidth, buttonHeight);
                g.setColor(display.panelBorderColor);
                g.drawRect(buttonX, buttonY, buttonWidth - 1, buttonHeight - 1);

                display.drawFlag(g,
                    buttonX + (buttonWidth - 12 >> 1),
                    buttonY + (buttonHeight - 10 >> 1), 12, 10, display.playerTeam);

                buttonY += buttonHeight + gap + display.smallFontHeight;
                buttonHeight = 32 + (gap << 1);
                g.setClip(buttonX, buttonY, buttonWidth, buttonHeight);
                g.setColor(display.panelFillColor);
                g.fillRect(buttonX, buttonY, buttonWidth, buttonHeight);
                g.setColor(display.panelBorderColor);
                g.drawRect(buttonX, buttonY, buttonWidth - 1, buttonHeight - 1);

                // The frame is set again on every paint, so the sprite does not carry animation
                // state over from another screen.
                playerSprite.frame      = 58;
                playerSprite.frameTimer = 2;
                playerSprite.nextFrame();
                // The 64x64 sprite is centred in the button.
                playerSprite.paint(g,
                    buttonX + (buttonWidth - 64 >> 1),
                    buttonY + (buttonHeight - 64 >> 1));
            }
            else if (subState == 123) {
                drawTitleBar(g);
                int prevX = boxX, prevY = boxY, prevW = panelWidth,
                    prevH = boundsHeight;
                if (display.height >= 176) {
                    if (!display.panelOpening) {
                        g.setClip(prevX, prevY, prevW, prevH);
                        g.setColor(display.panelFillColor);
                        g.fillRect(prevX, prevY, prevW, prevH);
                        g.setColor(display.panelBorderColor);
                        g.drawRect(prevX, prevY, prevW - 1, prevH - 1);
                        display.drawText(g, display.playerName,
                            prevX + (prevW - display.textWidth(display.playerName, 0, true) >> 1),
                            prevY + (prevH - display.bigFontHeight >> 1),
                            0, 0, 0, 0);
                    }
                    buttonY  = boxY + boundsHeight + gap + display.smallFontHeight;
                    buttonHeight = 10 + (gap << 1);
                } else {
                    // On short screens there is no preview box, and the frame is centred in the
                    // content area by boundsHeight.
                    buttonY  = marginTop + (areaHeight - boundsHeight >> 1);
                }
                drawFrame(g, buttonX, buttonY, buttonWidth, buttonHeight, true);
                if (display.panelOpening) return;

                display.drawText(g, display.getText(46), buttonX,
                    buttonY - display.smallFontHeight - (gap >> 1),
                    0, 16, 0, 0);

                int itemX = buttonX + (buttonWidth - 12 >> 1);
                int itemY  = buttonY + (buttonHeight - 10 >> 1);
                display.drawFlag(g, itemX, itemY, 12, 10, display.playerTeam);

                // This blinks the arrows: they are shown for 4 ticks out of every 8.
                if ((display.ticks & 7) > 3) {
                    int leftArrowW = display.textWidth("<", 0, true);
                    int leftArrowX   = itemX - leftArrowW - labelPadding;
                    int rightArrowX  = labelPadding + 12 + itemX;
                    display.drawText(g, "<", leftArrowX,
                        itemY + (10 - display.bigFontHeight >> 1),
                        0, 0, 0, 0);
                    display.drawText(g, ">", rightArrowX,
                        itemY + (10 - display.bigFontHeight >> 1),
                        0, 0, 0, 0);
                }

                if (display.height < 176) return;

                buttonY = buttonY + buttonHeight + gap + display.smallFontHeight;
                buttonHeight = 32 + (gap << 1);
                g.setClip(buttonX, buttonY, prevW, buttonHeight);
                g.setColor(display.panelFillColor);
                g.fillRect(buttonX, buttonY, prevW, buttonHeight);
                g.setColor(display.panelBorderColor);
                g.drawRect(buttonX, buttonY, prevW - 1, buttonHeight - 1);
                playerSprite.frame      = 58;
                playerSprite.frameTimer = 2;
                playerSprite.nextFrame();
                playerSprite.paint(g,
                    buttonX + (buttonWidth - 64 >> 1),
                    buttonY + (buttonHeight - 64 >> 1));
            }
            else if (subState == 124) {
                drawTitleBar(g);
                int prevX = boxX, prevY = boxY, prevW = panelWidth,
                    prevH = boundsHeight;
                if (display.height >= 176) {
                    if (!display.panelOpening) {
                        g.setClip(prevX, prevY, prevW, prevH);
                        g.setColor(display.panelFillColor);
                        g.fillRect(prevX, prevY, prevW, prevH);
                        g.setColor(display.panelBorderColor);
                        g.drawRect(prevX, prevY, prevW - 1, prevH - 1);
                        display.drawText(g, display.playerName,
                            prevX + (prevW - display.textWidth(display.playerName, 0, true) >> 1),
                            prevY + (prevH - display.bigFontHeight >> 1),
                            0, 0, 0, 0);
                    }
                    buttonY  = boxY + boundsHeight + gap + display.smallFontHeight;
                    buttonHeight = 10 + (gap << 1);
                    if (!display.panelOpening) {
                        g.setClip(prevX, buttonY, prevW, buttonHeight);
                        g.setColor(display.panelFillColor);
                        g.fillRect(prevX, buttonY, prevW, buttonHeight);
                        g.setColor(display.panelBorderColor);
                        g.drawRect(prevX, buttonY, prevW - 1, buttonHeight - 1);
                        display.drawFlag(g,
                            buttonX + (buttonWidth - 12 >> 1),
                            buttonY + (buttonHeight - 10 >> 1), 12, 10, display.playerTeam);
                    }
                    buttonY = buttonY + buttonHeight + gap + display.smallFontHeight;
                } else {
                    buttonY = marginTop + (areaHeight - boundsHeight >> 1);
                }
                buttonHeight = 32 + (gap << 1);
                drawFrame(g, buttonX, buttonY, prevW, buttonHeight, true);
                if (display.panelOpening) return;

                display.drawText(g, display.getText(45), buttonX,
                    buttonY - display.smallFontHeight - (gap >> 1),
                    0, 16, 0, 0);

                int itemX = buttonX + (buttonWidth - 64 >> 1);
                int itemY  = buttonY + (buttonHeight - 64 >> 1);
                // highlightY advances every second tick. Its low 3 bits cycle the sprite through
                // frames 56 to 63, each shown for 2 ticks.
                if ((display.ticks & 1) == 1) {
                    highlightY++;
                }
                playerSprite.frame      = 56 + (highlightY & 7);
                playerSprite.frameTimer = 2;
                playerSprite.nextFrame();
                playerSprite.paint(g, itemX, itemY);

                if ((display.ticks & 7) > 3) {
                    int leftArrowW = display.textWidth("<", 0, true);
                    // The arrows bracket the middle 32 pixels of the 64-pixel sprite, at offsets
                    // 16 and 48.
                    int leftArrowX   = itemX + 16 - leftArrowW - labelPadding;
                    int rightArrowX  = itemX + 16 + 32 + labelPadding;
                    display.drawText(g, "<", leftArrowX,
                        itemY + (64 - display.bigFontHeight >> 1),
                        0, 0, 0, 0);
                    display.drawText(g, ">", rightArrowX,
                        itemY + (64 - display.bigFontHeight >> 1),
                        0, 0, 0, 0);
                }
            }
        }
        else if (mode == 128) {
            if (subState == 128) {
                drawTitleBar(g);
                drawGrid(g);
                if (display.panelOpening) return;
                // This uses the button bounds held in the fields. paint does not set them for this
                // mode.
                g.setClip(buttonX, buttonY, buttonWidth, buttonHeight);
                g.setColor(display.panelFillColor);
                g.fillRect(buttonX, buttonY, buttonWidth, buttonHeight);
                g.setColor(display.panelBorderColor);
                g.drawRect(buttonX, buttonY, buttonWidth - 1, buttonHeight - 1);
                display.drawText(g, teamNames[cursor],
                    buttonX + (labelPadding << 1) + 12, buttonY + gap,
                    0, 16, 0, 0);
                display.drawText(g,
                    display.getText(51 + teamFormations[cursor]),
                    buttonX + (labelPadding << 1) + 12,
                    buttonY + buttonHeight - gap - display.smallFontHeight,
                    0, 16, 0, 0);
                display.drawFlag(g,
                    buttonX + labelPadding,
                    buttonY + (buttonHeight - 10 >> 1), 12, 10, cursor);
            }
        }
        else if (mode == 127) {
            drawTitleBar(g);
            drawFrame(g, boxX, boxY, panelWidth, boundsHeight, true);
            if (display.panelOpening) return;

            int cupBoxX = boxX + (labelPadding << 2);
            int cupBoxY = boxY + (gap << 1);
            if (cupBackImage == null) {
                // cupsImage is a horizontal strip of four frames, so one frame is a quarter of its
                // width. With no cup image, the cup box is centred in the panel. Otherwise it
                // sits 4 * labelPadding from the left.
                int cupBoxWidth = (cupsImage.getWidth() >> 2) + (labelPadding << 1);
                cupBoxX = boxX + (panelWidth - cupBoxWidth >> 1);
            }
            g.setClip(0, 0, display.width, display.height);
            g.setColor(display.panelFillColor);
            g.fillRect(cupBoxX, cupBoxY,
                (cupsImage.getWidth() >> 2) + (labelPadding << 1),
                cupsImage.getHeight() + (gap << 1));
            g.setColor(display.panelBorderColor);
            g.drawRect(cupBoxX, cupBoxY,
                (cupsImage.getWidth() >> 2) + (labelPadding << 1) - 1,
                cupsImage.getHeight() + (gap << 1) - 1);

            // The arrows only appear when there is more than one item, and they blink for 4 ticks
            // out of every 8.
            if (itemCount > 1 && (display.ticks & 7) > 3) {
                int leftArrowW = display.textWidth("<", 0, true);
                int arrowTextY = cupBoxY + (cupsImage.getHeight() + gap - display.bigFontHeight >> 1);
                display.drawText(g, "<",
                    cupBoxX - leftArrowW - labelPadding,
                    arrowTextY,
                    0, 0, 0, 0);
                display.drawText(g, ">",
                    cupBoxX + (cupsImage.getWidth() >> 2) + (labelPadding << 1) + labelPadding,
                    arrowTextY,
                    0, 0, 0, 0);
            }

            // The cup frame sits one labelPadding inside the box and one gap below its top edge. The
            // box starts at 2 * gap, so the frame starts at 3 * gap.
            int cupFrameX = boxX + (labelPadding << 2) + labelPadding;
            int cupFrameY = boxY + (gap << 1) + gap;
            if (cupBackImage == null) {
                cupFrameX = boxX + (panelWidth - (cupsImage.getWidth() >> 2) - (labelPadding << 1) >> 1)
                          + labelPadding;
            }
            // The clip shows one frame, and the strip is shifted left by cursor frames. For a
            // 160-wide strip (40 per frame) and cursor 2, the strip is drawn at cupFrameX - 80. cursor
            // must stay within 0..3.
            g.setClip(cupFrameX, cupFrameY, cupsImage.getWidth() >> 2, cupsImage.getHeight());
            g.drawImage(cupsImage,
                cupFrameX - cursor * (cupsImage.getWidth() >> 2), cupFrameY, 20);

            if (cupBackImage == null) {
                // textY centres a small line in the bottom 16 pixels of the frame. The lines stack
                // upward from there, so the last line always lands in that band.
                int textY = boxY + boundsHeight - 16 + (16 - display.smallFontHeight >> 1);
                for (int k = 0; k < lines.length; k++) {
                    display.drawText(g, lines[k],
                        boxX + (panelWidth - display.textWidth(lines[k], 0, false) >> 1),
                        textY + (display.smallFontHeight + 2) * k - (display.smallFontHeight + 2) * (lines.length - 1),
                        0, 16, 0, 0);
                }
            } else {
                int margin = labelPadding;
                // Screens narrower than 132 use a quarter of the usual margin.
                if (display.width < 132) margin = labelPadding >> 2;
                int cupX = boxX + panelWidth - (margin << 1) - (cupBackImage.getWidth() >> 2);
                int textY = boxY + boundsHeight - 16 + (16 - display.smallFontHeight >> 1);
                int cupRowY = boxY + boundsHeight - (gap << 1) - cupBackImage.getHeight();
                if (cupRowY + cupBackImage.getHeight() >= textY - (display.smallFontHeight + 2)) {
                    cupRowY -= cupRowY + cupBackImage.getHeight() - textY + (display.smallFontHeight + 2);
                }
                g.setClip(cupX, cupRowY, cupBackImage.getWidth() >> 2, cupBackImage.getHeight());
                g.drawImage(cupBackImage,
                    cupX - cursor * (cupBackImage.getWidth() >> 2), cupRowY, 20);
                // The lines start one line above textY.
                for (int k = 0; k < lines.length; k++) {
                    display.drawText(g, lines[k], boxX + (margin << 2),
                        textY + (display.smallFontHeight + 2) * k - (display.smallFontHeight + 2),
                        0, 16, 0, 0);
                }
            }
        }
        else if (mode == 130) {
            paintList(g);
        }
        else if (mode == 140) {
            paintList(g);
        }
        else if (mode == 141) {
            paintCup(g);
        }
        else if (mode == 142) {
            paintCup(g);
        }
        else if (mode == 143) {
            paintLeague(g);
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
                int titleY = display.height - imgH - display.bigFontHeight >> 1;
                if (titleY < marginTop) {
                    titleY = marginTop;
                }
                display.drawText(g, display.getText(191),
                    display.width - display.textWidth(display.getText(191), 0, true) >> 1,
                    titleY, 0, 0, 0, 0);

                titleY += display.bigFontHeight - 2;
                if (cupBackImage != null) {
                    // cupBackImage is also a four-frame strip. cursor picks the frame, and the
                    // clip limits drawing to that frame.
                    g.setClip(display.width - (imgW >> 2) >> 1, titleY, imgW >> 2, imgH);
                    g.drawImage(cupBackImage,
                        (display.width - (imgW >> 2) >> 1) - cursor * (imgW >> 2), titleY, 20);
                }
                titleY += imgH + display.smallFontHeight - 2;
                for (int k = 0; k < lines.length; k++) {
                    display.drawText(g, lines[k],
                        display.width - display.textWidth(lines[k], 0, false) >> 1,
                        titleY + (display.smallFontHeight + 2) * k,
                        0, 16, 0, 0);
                }
            }
        }
        else if (mode == 145) {
            if (display.getFlag(38) == 141) {
                paintCup(g);
            } else if (display.getFlag(38) == 142) {
                paintCup(g);
            } else if (display.getFlag(38) == 143) {
                paintLeague(g);
            } else if (subState == 145) {
                display.drawText(g, "EVENT " + display.getFlag(38),
                    10, 0, 0, 0, 0, 0);
            }
        }
        else if (mode == 1453) {
            drawTitleBar(g);
            drawFrame(g, boxX, boxY, panelWidth, boundsHeight, true);
            if (display.panelOpening) return;

            display.drawText(g, display.getText(92), boxX,
                boxY - (gap >> 1) - display.smallFontHeight,
                0, 16, 0, 0);

            drawTextPanel(g, boxX + labelPadding,
                boxY + rowHeight
                    + (rowHeight - display.smallFontHeight >> 1),
                panelWidth - (labelPadding << 1), display.smallFontHeight,
                display.getText(68),
                Integer.toString(display.customTeamCount), true, 16);
        }
        else if (mode == 1451) {
            paintList(g);
        }
        else if (mode == 1452) {
            drawTitleBar(g);
            drawFrame(g, boxX, boxY, panelWidth, boundsHeight, true);
            if (display.panelOpening) return;

            display.drawText(g, display.getText(44), boxX,
                boxY - (gap >> 1) - display.smallFontHeight,
                0, 16, 0, 0);
            drawCharPicker(g, boxY, boundsHeight, 10);
        }
        else if (mode == 150) {
            paintList(g);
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
            drawFrame(g, boxX, boxY, panelWidth, boundsHeight, true);
            if (display.panelOpening) return;

            int bodyX = boxX + labelPadding;
            int bodyWidth = panelWidth - (labelPadding << 1);
            textOffset = rowHeight - display.smallFontHeight >> 1;

            // Screens 176 or wider show every entry on a single row and never scroll.
            if (display.width >= 176) {
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(70),
                    display.getText(23 + display.difficulty),
                    columnPositions[activeMenu] == 161, 16); textOffset += rowHeight;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(26),
                    Integer.toString(display.matchLength),
                    columnPositions[activeMenu] == 162, 16); textOffset += rowHeight;

                String soundValue = !display.soundEnabled
                    ? display.getText(19)
                    : (display.soundMode == 1
                        ? display.getText(21)
                        : display.getText(20));
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(22),
                    soundValue,
                    columnPositions[activeMenu] == 163, 16); textOffset += rowHeight;

                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(28),
                    "",
                    columnPositions[activeMenu] == 164, 16);
                // This is drawn at the same y as the row above, laying the value over the label
                // row. languageNames holds four entries per language, and language * 4 picks
                // the first of them.
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, ">",
                    display.languageNames[display.language << 2],
                    columnPositions[activeMenu] == 164, 16); textOffset += rowHeight;

                String radarValue = display.radarOn > 0
                    ? display.getText(18)
                    : display.getText(19);
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(16),
                    radarValue,
                    columnPositions[activeMenu] == 1651, 16); textOffset += rowHeight;

                String commentaryValue = display.commentaryOn > 0
                    ? display.getText(18)
                    : display.getText(19);
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(17),
                    commentaryValue,
                    columnPositions[activeMenu] == 1652, 16); textOffset += rowHeight;

                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(14),
                    "",
                    columnPositions[activeMenu] == 166, 16);
                return;
            }

            // Compact form for narrow screens: each entry takes two rows and the
            // list scrolls, starting at display.menuScroll.
            if (display.menuScroll > 0) {
                display.drawText(g, "{", 0,
                    boxY + (16 - display.smallFontHeight >> 1),
                    0, 16, 1,
                    display.width - display.textWidth("{", 0, false));
            }
            // The down marker shows while the list can still scroll. For itemCount 7 and
            // visibleItems 6, it shows while menuScroll < 3.
            if (display.menuScroll < itemCount - (display.visibleItems >> 1) - 1) {
                display.drawText(g, "}", 0,
                    boxY + (16 - display.smallFontHeight >> 1) + boundsHeight - 16,
                    0, 16, 1,
                    display.width - display.textWidth("}", 0, false));
            }

            // The first row is left empty, so the scroll marker drawn at the frame top does not
            // cover an entry.
            textOffset += rowHeight;
            if (display.menuScroll <= 0) {
                // This is textOffset + rowHeight > boundsHeight written out. paint returns at the
                // first row that would pass the frame bottom.
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(70) + ":",
                    "", columnPositions[activeMenu] == 161, 16);
                textOffset += rowHeight;
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, "",
                    display.getText(23 + display.difficulty),
                    columnPositions[activeMenu] == 161, 16);
                textOffset += rowHeight;
            }
            if (display.menuScroll <= 1) {
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(26)
                        + ":", "",
                    columnPositions[activeMenu] == 162, 16);
                textOffset += rowHeight;
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, "",
                    Integer.toString(display.matchLength),
                    columnPositions[activeMenu] == 162, 16);
                textOffset += rowHeight;
            }
            if (display.menuScroll <= 2) {
                String soundValue = !display.soundEnabled
                    ? display.getText(19)
                    : (display.soundMode == 1
                        ? display.getText(21)
                        : display.getText(20));
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(22)
                        + ":", "",
                    columnPositions[activeMenu] == 163, 16);
                textOffset += rowHeight;
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, "",
                    soundValue,
                    columnPositions[activeMenu] == 163, 16);
                textOffset += rowHeight;
            }
            if (display.menuScroll <= 3) {
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(28)
                        + ":", "",
                    columnPositions[activeMenu] == 164, 16);
                textOffset += rowHeight;
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, "<>",
                    display.languageNames[display.language << 2],
                    columnPositions[activeMenu] == 164, 16);
                textOffset += rowHeight;
            }
            if (display.menuScroll <= 4) {
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(16)
                        + ":", "",
                    columnPositions[activeMenu] == 1651, 16);
                textOffset += rowHeight;
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, "",
                    display.radarOn > 0
                        ? display.getText(18)
                        : display.getText(19),
                    columnPositions[activeMenu] == 1651, 16);
                textOffset += rowHeight;
            }
            if (display.menuScroll <= 5) {
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(17)
                        + ":", "",
                    columnPositions[activeMenu] == 1652, 16);
                textOffset += rowHeight;
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, "",
                    display.commentaryOn > 0
                        ? display.getText(18)
                        : display.getText(19),
                    columnPositions[activeMenu] == 1652, 16);
                textOffset += rowHeight;
            }
            if (display.menuScroll <= 6) {
                if (boxY + textOffset + rowHeight > boxY + boundsHeight) return;
                drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                    display.smallFontHeight, display.getText(14),
                    "",
                    columnPositions[activeMenu] == 166, 16);
            }
        }
        else if (mode == 165) {
            drawTitleBar(g);
            drawFrame(g, boxX, boxY, panelWidth, boundsHeight, true);
            if (display.panelOpening) return;

            int bodyX = boxX + labelPadding;
            int bodyWidth = panelWidth - (labelPadding << 1);
            textOffset = rowHeight - display.smallFontHeight >> 1;
            drawTextPanel(g, bodyX, boxY + textOffset, bodyWidth,
                display.smallFontHeight, display.getText(16),
                display.radarOn > 0
                    ? display.getText(18)
                    : display.getText(19),
                columnPositions[activeMenu] == 1651, 16);
            drawTextPanel(g, bodyX, boxY + rowHeight + textOffset, bodyWidth,
                display.smallFontHeight, display.getText(17),
                display.commentaryOn > 0
                    ? display.getText(18)
                    : display.getText(19),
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
            if (display.panelOpening) return;

            // homeFlag == -1 means no item has been picked yet. In that case this box shows the
            // cursor item and no second box is drawn. Once an item is picked, this box shows it
            // and the second box shows the cursor item.
            int homeTeam = display.homeFlag == -1 ? cursor : display.homeFlag;

            // On screens shorter than 182, the single box grows by one line so the price text fits
            // under it.
            int extra = (display.height < 182 && display.homeFlag == -1)
                ? (display.smallFontHeight + gap) : 0;
            g.setClip(buttonX, buttonY, buttonWidth, buttonHeight + extra);
            g.setColor(display.panelFillColor);
            g.fillRect(buttonX, buttonY, buttonWidth, buttonHeight + extra);
            g.setColor(display.panelBorderColor);
            g.drawRect(buttonX, buttonY, buttonWidth - 1, buttonHeight + extra - 1);

            display.drawText(g, teamNames[homeTeam],
                buttonX + (labelPadding << 1) + 12,
                buttonY + gap, 0, 16, 0, 0);
            display.drawText(g, display.getText(51 + teamFormations[homeTeam]),
                buttonX + (labelPadding << 1) + 12,
                buttonY + buttonHeight - gap - display.smallFontHeight,
                0, 16, 0, 0);
            display.drawFlag(g, buttonX + labelPadding,
                buttonY + (buttonHeight - 10 >> 1), 12, 10, homeTeam);

            if (display.height >= 182 || extra != 0) {
                String price = display.getText(86);
                int priceW = display.textWidth(price, 0, false);
                display.drawText(g, price,
                    buttonX + buttonWidth - labelPadding - priceW,
                    buttonY + buttonHeight + extra - gap - display.smallFontHeight,
                    0, 16, 0, 0);
            }

            // The box outline blinks for 4 ticks out of every 8, and nothing else is drawn.
            if (display.homeFlag == -1) {
                if ((display.ticks & 7) > 3) {
                    g.setColor(display.pickerBlinkColor);
                    g.setClip(buttonX, buttonY, buttonWidth, buttonHeight + extra);
                    g.drawRect(buttonX, buttonY, buttonWidth - 1, buttonHeight + extra - 1);
                }
                return;
            }

            int secondY = buttonY + buttonHeight;
            String versusText = display.getText(88);
            display.drawText(g, versusText,
                display.width - display.textWidth(versusText, 0, false) >> 1,
                secondY + 2, 0, 16, 0, 0);
            secondY += display.smallFontHeight + 4;
            // Below 240 pixels height, the second box grows by one line for its price text.
            extra = display.height < 240 ? (display.smallFontHeight + gap) : 0;

            // If the second box would come within 16 pixels of the bottom, it is drawn over the
            // first box's position instead.
            if (secondY + buttonHeight + extra > display.height - 16) {
                secondY = buttonY;
            }
            g.setClip(buttonX, secondY, buttonWidth, buttonHeight + extra);
            g.setColor(display.panelFillColor);
            g.fillRect(buttonX, secondY, buttonWidth, buttonHeight + extra);
            g.setColor(display.panelBorderColor);
            g.drawRect(buttonX, secondY, buttonWidth - 1, buttonHeight + extra - 1);

            int awayTeam = display.homeFlag != -1 ? cursor : display.awayFlag;

            display.drawText(g, teamNames[awayTeam],
                buttonX + (labelPadding << 1) + 12,
                secondY + gap, 0, 16, 0, 0);
            display.drawText(g, display.getText(51 + teamFormations[awayTeam]),
                buttonX + (labelPadding << 1) + 12,
                secondY + buttonHeight - gap - display.smallFontHeight,
                0, 16, 0, 0);
            display.drawFlag(g, buttonX + labelPadding,
                secondY + (buttonHeight - 10 >> 1), 12, 10, awayTeam);

            String price = display.getText(87);
            int priceW = display.textWidth(price, 0, false);
            int priceX = buttonX + buttonWidth - labelPadding - priceW;
            // A price too wide to right-align inside the box is centred instead.
            if (priceX <= buttonX) {
                priceX = buttonX + (buttonWidth - display.textWidth(display.getText(87), 0, false) >> 1);
            }
            display.drawText(g, price, priceX,
                secondY + buttonHeight + extra - gap - display.smallFontHeight,
                0, 16, 0, 0);

            // The blink uses pickerBlinkColor while the cursor is on a different item from the one
            // picked, and pickerPickedColor when they match.
            if (display.homeFlag != -1 && (display.ticks & 7) > 3) {
                if (cursor != display.homeFlag) {
                    g.setColor(display.pickerBlinkColor);
                } else {
                    g.setColor(display.pickerPickedColor);
                }
                g.setClip(buttonX, secondY, buttonWidth, buttonHeight + extra);
                g.drawRect(buttonX, secondY, buttonWidth - 1, buttonHeight + extra - 1);
            }

            // paint sets the left soft-key text as a side effect. It is string 93 while the cursor
            // differs from the picked item, and empty otherwise.
            if (display.homeFlag != -1) {
                if (cursor != display.homeFlag) {
                    display.leftSoftLabel = display.getText(93);
                } else {
                    display.leftSoftLabel = "";
                }
            }
        }
        else if (mode == 191) {
            drawTitleBar(g);
            drawFrame(g, boxX, boxY, panelWidth, boundsHeight, true);
            if (display.panelOpening) return;

            display.drawText(g, display.getText(100), boxX,
                boxY - display.smallFontHeight - 4, 0, 16, 0, 0);

            textOffset = rowHeight - display.smallFontHeight >> 1;
            int bodyX = boxX + labelPadding;
            int statsY = boxY;

            int iconW, iconH;
            if (pitchImage.getWidth() == 90) {
                iconW = 60; iconH = 50;
            } else if (pitchImage.getWidth() == 69) {
                iconW = 46; iconH = 38;
            } else {
                iconW = 22; iconH = 18;
            }
            int halfW = iconW >> 1;
            int halfH = iconH >> 1;
            int imgW  = pitchImage.getWidth();
            int imgH  = pitchImage.getHeight();

            display.drawFlag(g, bodyX, statsY + (rowHeight - 10 >> 1),
                12, 10, display.homeFlag);
            display.drawText(g, teamNames[display.homeFlag],
                bodyX + 12 + labelPadding, statsY + textOffset,
                0, 16, 0, 0);

            statsY += rowHeight;
            bodyX = boxX + (panelWidth - imgW >> 1);
            g.setClip(0, 0, display.width, display.height);
            g.drawImage(pitchImage, bodyX, statsY, 20);

            assets.position = 77 * display.formation;
            for (int k = 0; k < 11; k++) {
                assets.readByte();
                assets.readByte();
                dotColors[k] = assets.readByte();
            }

            assets.position = 77 * display.formation;
            for (int k = 0; k < 11; k++) {
                int row = (assets.readByte() * (halfH << 1)) / 100 - 2;
                int col = (assets.readByte() * (halfW << 1)) / 100 - 2;
                assets.readByte();
                col -= halfW;
                row -= halfH;
                // Rotate by 45 degrees (181/256) and flatten vertically
                int turnedCol = col * 181 >> 8;
                int turnedRow = row * 181 >> 8;
                int rx = turnedCol + turnedRow;
                int ry = (turnedRow - turnedCol) / 3;
                rx += imgW >> 1;
                ry += imgH >> 1;

                switch (dotColors[k]) {
                    case 0: g.setColor(display.dotColor0); break;
                    case 1: g.setColor(display.dotColor1);   break;
                    case 2: g.setColor(display.dotColor2);  break;
                    case 3: g.setColor(display.dotColor3); break;
                }
                g.fillRect(bodyX + rx - 1, statsY + ry - 1, 2, 2);

                if (pitchImage.getWidth() >= 69) {
                    g.setColor(display.dotOutlineColor);
                    g.fillRect(bodyX + rx - 1, statsY + ry - 2, 2, 1);
                    g.fillRect(bodyX + rx - 1, statsY + ry + 1, 2, 1);
                    g.fillRect(bodyX + rx - 2, statsY + ry - 1, 1, 2);
                    g.fillRect(bodyX + rx + 1, statsY + ry - 1, 1, 2);
                }
            }

            int statsH = textOffset + (rowHeight << 1) + statsY;
            if (pitchImage.getWidth() < 69) {
                statsH -= rowHeight;
            }

            drawTextPanel(g, boxX, statsH + 2, panelWidth, display.smallFontHeight,
                "", display.getText(51 + display.formation),
                columnPositions[activeMenu] == 125, 16); statsH += rowHeight;
            drawTextPanel(g, boxX, statsH, panelWidth, display.smallFontHeight,
                "", display.getText(61 + display.tactic),
                columnPositions[activeMenu] == 126, 16);
        }
    }

    // Picks the opponent paired with the player's slot and copies both sides' data to the display.
    private void findOpponent() {
        int k = 0;
        // lastX selects which slots of each four-slot group face each other: case 1 pairs 0-1 and
        // 2-3, case 2 pairs 1-2 and 0-3, case 3 pairs 0-2 and 1-3. If homeFlag matches no slot,
        // awayFlag keeps its previous value.
        switch (lastX) {
        case 1:
            for (int pair = 0; pair < count; pair++) {
                int base = pair * columnCount;
                if (display.homeFlag == standings[0 + base][0])
                    display.awayFlag = standings[1 + base][0];
                else if (display.homeFlag == standings[1 + base][0])
                    display.awayFlag = standings[0 + base][0];
                else if (display.homeFlag == standings[2 + base][0])
                    display.awayFlag = standings[3 + base][0];
                else if (display.homeFlag == standings[3 + base][0])
                    display.awayFlag = standings[2 + base][0];
            }
            break;

        case 2:
            for (int pair = 0; pair < count; pair++) {
                int base = pair * columnCount;
                if (display.homeFlag == standings[1 + base][0])
                    display.awayFlag = standings[2 + base][0];
                else if (display.homeFlag == standings[2 + base][0])
                    display.awayFlag = standings[1 + base][0];
                else if (display.homeFlag == standings[0 + base][0])
                    display.awayFlag = standings[3 + base][0];
                else if (display.homeFlag == standings[3 + base][0])
                    display.awayFlag = standings[0 + base][0];
            }
            break;

        case 3:
            for (int pair = 0; pair < count; pair++) {
                int base = pair * columnCount;
                if (display.homeFlag == standings[0 + base][0])
                    display.awayFlag = standings[2 + base][0];
                else if (display.homeFlag == standings[2 + base][0])
                    display.awayFlag = standings[0 + base][0];
                else if (display.homeFlag == standings[1 + base][0])
                    display.awayFlag = standings[3 + base][0];
                else if (display.homeFlag == standings[3 + base][0])
                    display.awayFlag = standings[1 + base][0];
            }
            break;

        case 4:
            // bracket is read in fours, each holding two pairs. Count 2 reads 24..27, count 4 reads
            // 16..23, and other counts read from 0 over count * 2 entries.
            int offset = 0;
            if (count == 2)
                offset = 24;
            else
            if (count == 4)
                offset = 16;
            for (int idx = 0; idx < count << 1; idx += 4) {
                if (display.homeFlag == bracket[offset + idx])
                    display.awayFlag = bracket[offset + idx + 1];
                else if (display.homeFlag == bracket[offset + idx + 1])
                    display.awayFlag = bracket[offset + idx];
                else if (display.homeFlag == bracket[offset + idx + 2])
                    display.awayFlag = bracket[offset + idx + 3];
                else if (display.homeFlag == bracket[offset + idx + 3])
                    display.awayFlag = bracket[offset + idx + 2];
            }

            break;

        case 5:
            if (count == 4) {
                if (display.homeFlag == bracket[24])
                    display.awayFlag = bracket[25];
                else if (display.homeFlag == bracket[25])
                    display.awayFlag = bracket[24];
                else if (display.homeFlag == bracket[26])
                    display.awayFlag = bracket[27];
                else if (display.homeFlag == bracket[27])
                    display.awayFlag = bracket[26];
            } else {
                for (int off = 0; off < 8; off += 4)
                    if (display.homeFlag == bracket[16 + off])
                        display.awayFlag = bracket[16 + off + 1];
                    else if (display.homeFlag == bracket[16 + off + 1])
                        display.awayFlag = bracket[16 + off];
                    else if (display.homeFlag == bracket[16 + off + 2])
                        display.awayFlag = bracket[16 + off + 3];
                    else if (display.homeFlag == bracket[16 + off + 3])
                        display.awayFlag = bracket[16 + off + 2];

            }
            break;

        case 6:
            if (display.homeFlag == bracket[24])
                display.awayFlag = bracket[25];
            else if (display.homeFlag == bracket[25])
                display.awayFlag = bracket[24];
            else if (display.homeFlag == bracket[26])
                display.awayFlag = bracket[27];
            else if (display.homeFlag == bracket[27])
                display.awayFlag = bracket[26];
            break;

        // Entries 28 and 29 face each other. The other member of the 24/25 pair and the other
        // member of the 26/27 pair face each other.
        case 7:
            byte pairFirst;
            if (bracket[28] == bracket[24])
                pairFirst = bracket[25];
            else
                pairFirst = bracket[24];
            byte pairSecond;
            if (bracket[29] == bracket[26])
                pairSecond = bracket[27];
            else
                pairSecond = bracket[26];
            if (display.homeFlag == bracket[28])
                display.awayFlag = bracket[29];
            else if (display.homeFlag == bracket[29])
                display.awayFlag = bracket[28];
            else if (display.homeFlag == pairFirst)
                display.awayFlag = pairSecond;
            else if (display.homeFlag == pairSecond)
                display.awayFlag = pairFirst;
            break;
        }
        // homeFlag and awayFlag both index teamCodes, teamNames and teamStrengths, so they must stay
        // within those arrays.
        display.homeShortName = teamCodes[display.homeFlag];
        display.awayShortName = teamCodes[display.awayFlag];
        display.homeName = teamNames[display.homeFlag];
        display.awayName = teamNames[display.awayFlag];
        display.playerSkill = teamStrengths[display.homeFlag];
        display.cpuSkill = teamStrengths[display.awayFlag];
    }

    private void layout(int left, int top, int width, int height, String[] menuLabels, int rowGap, int textSpacing, int fontId, int spare, int align, int menu, int extraWidth, Image headerImg, Image selectionImg, boolean withIcons) {
        // left is stored in listLeft, top in listTop, width in listWidth and height in
        // listHeight.
        listLeft = left;
        listTop = top;
        listWidth = width;
        listHeight = height;
        letterSpacing = textSpacing;
        menuFont = fontId;
        rowSpacing = rowGap;
        this.menuLabels = menuLabels;
        alignMode = align;
        labelX = null;
        labelWidths = null;
        textInset = 0;
        this.headerImage = headerImg;
        this.selectionImage = selectionImg;
        this.hasIcons = withIcons;
        // The row pitch is the line height plus rowGap spacing, and is replaced by the image
        // height when an image is given.
        lineHeight = fontId < 8 ? display.bigFontHeight : display.smallFontHeight;
        rowPitch = lineHeight + rowSpacing;
        if (this.headerImage != null) {
            // Centres the image in the row, so a 100-wide row with a 60-pixel image starts 20
            // pixels in. textOffsetY centres the text line vertically in the image.
            rowImageX = listLeft + (listWidth - this.headerImage.getWidth() >> 1);
            textOffsetY = this.headerImage.getHeight() - (menuFont > 4 ? display.smallFontHeight : display.bigFontHeight) >> 1;
            rowPitch = this.headerImage.getHeight() + rowSpacing;
            // With icons, a third of the image width becomes the text inset here, or the selected
            // row's starting shift for the right icon.
            if (this.hasIcons) {
                borderWidth = this.headerImage.getWidth() / 3;
                rowImageX = listLeft;
                textInset = borderWidth;
            }
        } else
        if (this.selectionImage != null) {
            rowImageX = listLeft + (listWidth - this.selectionImage.getWidth() >> 1);
            textOffsetY = this.selectionImage.getHeight() - (menuFont > 4 ? display.smallFontHeight : display.bigFontHeight) >> 1;
            rowPitch = this.selectionImage.getHeight() + rowSpacing;
            if (this.hasIcons) {
                borderWidth = this.selectionImage.getWidth() / 3;
                rowImageX = listLeft;
                selectedShift = borderWidth;
            }
        }
        isAnimating = false;
        slidingRow = 0;
        // The first row starts its slide from the right screen edge.
        slideX = display.screenWidth - listLeft;
        isAnimating = true;
        ellipsisWidth = display.textWidth("W", letterSpacing, menuFont <= 4) + extraWidth;
        marqueeStep = marqueeSpeed;
        marqueeOffset = 0;
        marqueePause = 0;
        // With no names, the item arrays stay null and the rest of the setup is skipped.
        if (this.menuLabels == null)
            return;
        this.activeMenu = menu;
        visibleRowCount = 0;
        topRow = 0;
        labelX = new int[this.menuLabels.length];
        labelWidths = new int[this.menuLabels.length];
        // Visible row count is the height minus one line above and one below, divided by the row
        // pitch, so rowPitch must not be zero. With 200 height, 16-pixel lines and pitch 20:
        // (200 - 32) / 20 = 8.
        visibleRowCount = listHeight - (lineHeight << 1);
        visibleRowCount /= rowPitch;
        visibleRowCount = visibleRowCount >= this.menuLabels.length ? this.menuLabels.length : visibleRowCount;
        // If only one item would be left out, all items are shown instead.
        if (visibleRowCount + 1 == this.menuLabels.length)
            visibleRowCount = this.menuLabels.length;
        // Centres the visible rows in the height. The spacing is added back once because the last
        // row has no gap after it. Height 200, 8 rows at pitch 20 and spacing 4 give top + (200 -
        // 160 + 4) / 2 = top + 22.
        firstRowY = listTop + (listHeight - visibleRowCount * rowPitch + rowSpacing >> 1);
        int widest = 0;
        for (int idx = 0; idx < this.menuLabels.length; idx++) {
            String label = this.menuLabels[idx];
            int dotsWidth = display.textWidth("...", letterSpacing, menuFont <= 4);
            labelWidths[idx] = display.textWidth(label, letterSpacing, fontId < 8);
            // labelWidths holds each label's full width and labelX its x. Labels reaching within
            // 4 pixels of the inset right edge are clipped to leave room for "...".
            if (labelWidths[idx] >= listWidth - textInset - 4)
                label = (new StringBuffer()).append(display.clipText(label, 0, letterSpacing, menuFont, (listWidth - textInset - dotsWidth) - 4)).append("...").toString();
            // alignMode 1 centres, 2 right-aligns, and anything else left-aligns after the inset.
            if (alignMode == 1)
                labelX[idx] = textInset + (listLeft + (listWidth - display.textWidth(label, letterSpacing, fontId < 8) >> 1));
            else
            if (alignMode == 2)
                labelX[idx] = (listLeft + listWidth) - textInset - display.textWidth(label, letterSpacing, fontId < 8);
            else
                labelX[idx] = listLeft + textInset;
        }

        // An out-of-range selection falls back to the first item.
        if (this.activeMenu >= this.menuLabels.length)
            this.activeMenu = 0;
        // A selection past the first page opens at the top of the window, clamped so the window
        // stays full. With 10 items, 4 rows and selection 8, the first visible index is 6.
        if (this.activeMenu >= visibleRowCount) {
            topRow = this.activeMenu;
            if (topRow + visibleRowCount >= this.menuLabels.length)
                topRow = this.menuLabels.length - visibleRowCount;
        }
    }

    private void setItem(int index, String text) {
        // Only the upper bound is checked. layout must have run with a non-null list so the width
        // arrays exist.
        if (index >= menuLabels.length)
            return;
        menuLabels[index] = text;
        int dotsWidth = display.textWidth("...", letterSpacing, menuFont <= 4);
        labelWidths[index] = display.textWidth(text, letterSpacing, menuFont < 8);
        if (labelWidths[index] >= listWidth - textInset - 4)
            text = (new StringBuffer()).append(display.clipText(text, 0, letterSpacing, menuFont, (listWidth - dotsWidth - textInset) - 4)).append("...").toString();
        if (alignMode == 1)
            labelX[index] = textInset + listLeft + (listWidth - display.textWidth(text, letterSpacing, menuFont < 8) >> 1);
        else
        if (alignMode == 2)
            labelX[index] = (listLeft + listWidth) - textInset - display.textWidth(text, letterSpacing, menuFont < 8);
        else
            labelX[index] = listLeft + textInset;
    }

    private void scroll() {
        // The selected row's shift grows by 8 per call and snaps to the full borderWidth once past
        // half of it. With 30 it goes 0, 8, 16, 30.
        selectedShift += shiftStep;
        if (selectedShift > borderWidth >> 1)
            selectedShift = borderWidth;
        isAnimating = true;
        if (slidingRow < visibleRowCount) {
            // Rows slide in from the right, 32 pixels per call. With a 240-pixel screen and a left
            // edge of 20, a row takes 7 calls. Input is ignored until every visible row has
            // arrived.
            slideX -= slideStep;
            if (slideX < 0) {
                slidingRow++;
                slideX = display.screenWidth - listLeft;
            }
            return;
        }
        isAnimating = false;
        if (display.keyUp || display.key2) {
            display.keyUp = false;
            display.key2 = false;
            // At the first item, an up press is consumed with no change.
            if (activeMenu == 0)
                return;
            activeMenu--;
            selectedShift = 0;
            marqueePause = 0;
            marqueeOffset = 0;
            marqueeStep = marqueeSpeed;
            // Moves the window one row so the selection stays visible.
            if (activeMenu < topRow)
                topRow--;
            if (activeMenu < 0) {
                activeMenu = 0;
                topRow = 0;
            }
            if (activeMenu < topRow)
                activeMenu = topRow;
        } else
        if (display.keyDown || display.key8) {
            display.keyDown = false;
            display.key8 = false;
            if (activeMenu == menuLabels.length - 1)
                return;
            activeMenu++;
            selectedShift = 0;
            marqueePause = 0;
            marqueeOffset = 0;
            marqueeStep = marqueeSpeed;
            // Moves the window one row so the selection stays visible.
            if (activeMenu - topRow >= visibleRowCount)
                topRow++;
            if (activeMenu >= menuLabels.length) {
                activeMenu = menuLabels.length - 1;
                topRow = menuLabels.length - visibleRowCount;
            }
            if (activeMenu >= topRow + visibleRowCount)
                activeMenu = (topRow + visibleRowCount) - 1;
        }
        // Long selected labels scroll back and forth after a short pause.
        if (labelWidths[activeMenu] > (listWidth - textInset) - 4 && marqueePause++ > pauseLimit) {
            marqueeOffset -= marqueeStep;
            // The scroll reverses once the label has moved left by its hidden overflow, or once a
            // rightward sweep passes 0. A 150-pixel label in a 100-pixel visible window stops at
            // -50. Each reversal restarts the pause.
            if (marqueeStep > 0 && marqueeOffset < -(labelWidths[activeMenu] - ((listWidth + selectedShift) - textInset - 4 - ellipsisWidth)) || marqueeStep < 0 && marqueeOffset > 0) {
                marqueeStep = -marqueeStep;
                marqueePause = 0;
            }
        }
    }

    private void paintList(Graphics graphics) {
        int markY = 0;
        if (mode == 500)
            markY = 1;
        // Mode 500 skips the background and figures. markY serves as that flag before it holds the
        // selected row's y.
        if (markY == 0) {
            drawBackground(graphics);
            if (figureFrames != null) {
                // Animated figure drawn as line segments read from the current frame's data.
                frameSlot = display.ticks % 8;
                ResourceReader frame;
                (frame = figureFrames[frameSlot]).position = 0;
                int figureSegments = frame.readUByte();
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
                for (int p = 0; p < figureSegments; p++)
                    graphics.drawLine((frame.readUByte() * scale >> 8) + baseX, (frame.readUByte() * scale >> 8) + baseY, (frame.readUByte() * scale >> 8) + baseX, (frame.readUByte() * scale >> 8) + baseY);

                // phase cycles through 0..1079. lift bounces during the first 540, each later
                // third at half the previous height, and is zero afterwards.
                int phase = display.ticks * 8192 / 360 % 1080;
                int driftX = 0;
                int lift = 0;
                if (phase < 540) {
                    int amplitude;
                    if ((amplitude = BaseCanvas.sin(phase) >> 4) < 0)
                        amplitude = -amplitude;
                    if (phase > 180)
                        amplitude >>= 1;
                    if (phase > 360)
                        amplitude >>= 1;
                    lift = amplitude * scale >> 8;
                }
                int wave;
                if (phase < 680)
                    wave = BaseCanvas.sin(phase * 90 / 680) * 128 >> 8;
                else
                    wave = (1080 - phase) * 128 / 400;
                int waveDist = wave * scale >> 8;
                ResourceReader ball;
                (ball = this.ballModel).position = 0;
                int ballSegments = ball.readUByte();
                graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                graphics.setColor(0);
                int lw = 28 * scale >> 8;
                int startX = baseX + ((102 * scale >> 8) + waveDist);
                int startY = display.screenHeight - lw - display.screenHeight / 30 - lift;
                for (int p = 0; p < ballSegments; p++)
                    graphics.drawLine((ball.readUByte() * scale >> 8) + startX, (ball.readUByte() * scale >> 8) + startY, (ball.readUByte() * scale >> 8) + startX, (ball.readUByte() * scale >> 8) + startY);

            }
        }
        int slide = 0;
        for (int row = 0; row < visibleRowCount; row++) {
            int itemIdx = topRow + row;
            int rowY = firstRowY + row * rowPitch;
            String label = menuLabels[itemIdx];
            // Rows not yet slid in are skipped, and the sliding row is drawn slideX pixels to the
            // right. Earlier rows, and all rows once sliding ends, are drawn in place.
            if (row > slidingRow)
                continue;
            if (row == slidingRow)
                slide = slideX;
            int textShift = 0;
            // Labels wider than the row are cut with "...". The selected label instead shows the
            // part starting at the scroll offset marqueeOffset.
            if (labelWidths[itemIdx] > (listWidth + (itemIdx != activeMenu ? 0 : selectedShift)) - textInset - 4) {
                if (itemIdx != activeMenu) {
                    label = (new StringBuffer()).append(display.clipText(label, 0, letterSpacing, menuFont, ((listWidth - textInset) - 4) - display.textWidth("...", letterSpacing, menuFont <= 4))).append("...").toString();
                } else {
                    textShift = display.firstVisibleOffset(label, marqueeOffset, letterSpacing, menuFont);
                    label = display.clipText(menuLabels[itemIdx], marqueeOffset, letterSpacing, menuFont, ((listWidth + selectedShift) - textInset - 4) - ellipsisWidth);
                }
            }
            if (itemIdx == activeMenu) {
                drawBorderImage(graphics, (slide + rowImageX) - selectedShift, rowY, slide + listLeft + listWidth, headerImage);
                int clipX = (rowImageX - borderWidth) - leftBarWidth;
                if (selectionImage != null) {
                    graphics.setClip(leftBarWidth, rowY - (selectionImage.getHeight() >> 1), clipX, selectionImage.getHeight());
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawImage(selectionImage, (leftBarWidth + clipX) - selectionImage.getWidth(), rowY - (selectionImage.getHeight() >> 1), 20);
                }
                markY = rowY;
                int textY = rowY + textOffsetY;
                display.drawText(graphics, label, (slide + labelX[itemIdx] + textShift) - selectedShift, textY, letterSpacing, menuFont, 0, 0);
                continue;
            }
            drawBorderImage(graphics, slide + rowImageX, rowY, slide + listLeft + listWidth, headerImage);
            int textY = rowY + textOffsetY;
            display.drawText(graphics, label, slide + labelX[itemIdx], textY, letterSpacing, menuFont, 0, 0);
        }

        drawTiles(graphics, firstRowY - (rowPitch >> 2), visibleRowCount * rowPitch + (rowPitch >> 1));
        if (isAnimating)
            return;
        // Shown on four of every eight ticks, and only after sliding has finished. The left half
        // goes at x 0 and the right half at the list's right edge.
        if (arrowImage != null && (display.ticks & 7) > 3) {
            int halfWidth = arrowImage.getWidth() >> 1;
            arrowImage.getHeight();
            headerImage.getHeight();
            graphics.setClip(0, markY, halfWidth, arrowImage.getHeight());
            graphics.drawImage(arrowImage, 0, markY, 20);
            graphics.setClip(listLeft + listWidth - halfWidth, markY, halfWidth, arrowImage.getHeight());
            // Drawing the image halfWidth further left puts its right half inside the clip.
            graphics.drawImage(arrowImage, listLeft + listWidth - halfWidth - halfWidth, markY, 20);
        }
        // The markers appear only when items are hidden above or below the window.
        if (topRow > 0)
            display.drawText(graphics, "{", listLeft + (listWidth - display.textWidth("{", letterSpacing, menuFont <= 4) >> 1), firstRowY - lineHeight, 0, menuFont, 0, 0);
        if (topRow + visibleRowCount < menuLabels.length)
            display.drawText(graphics, "}", listLeft + (listWidth - display.textWidth("{", letterSpacing, menuFont <= 4) >> 1), (firstRowY + visibleRowCount * rowPitch) - rowSpacing, 0, menuFont, 0, 0);
    }

  private void moveCursor() {
    if (display.keyLeft || display.key4) {
      // Both the key and its alternate flag are cleared, so one press moves one step.
      display.key4 = false;
      display.keyLeft = false;
      cursor -= gridRows;
      // A left step that would go below zero is undone, so the cursor stays in the first column.
      cursor = cursor < 0 ? cursor + gridRows : cursor;
      animFrame2--;
      if (animFrame2 < 0) {
        animFrame2 = 0;
        // The window scrolls back one column only when the visible column is already at the left
        // edge.
        gridStart -= gridRows;
        gridStart = gridStart < 0 ? gridStart + gridRows : gridStart;
      }
    }
    else if (display.keyRight || display.key6) {
      display.key6 = false;
      display.keyRight = false;
      cursor += gridRows;
      // A right step past the last item, teamCount - 1, is undone.
      cursor = cursor > teamCount - 1 ? cursor - gridRows : cursor;
      animFrame2++;
      if (animFrame2 >= itemCount) {
        animFrame2 = itemCount - 1;
        gridStart += gridRows;
        // The window start never passes the point where itemCount columns still end at
        // teamCount.
        gridStart = gridStart > teamCount - itemCount * gridRows ? gridStart - gridRows : gridStart;
      }
    }
    else if (display.keyUp || display.key2) {
      display.key2 = false;
      display.keyUp = false;
      rowHeight--;
      // In the top row, up only clamps and the cursor moves only when the row actually changes.
      // Moving up from index 0 wraps to the last item.
      if (rowHeight < 0) {
        rowHeight = 0;
      }
      else {
        cursor--;
        cursor = cursor < 0 ? teamCount - 1 : cursor;
      }
    }
    else if (display.keyDown || display.key8) {
      display.key8 = false;
      display.keyDown = false;
      rowHeight ++;
      if (rowHeight >= gridRows) {
        rowHeight = gridRows - 1;
      }
      else {
        cursor++;
        cursor = cursor >= teamCount ? teamCount - 1 : cursor;
      }
    }
  }

  private void drawTitleBar(Graphics graphics) {
    drawBackground(graphics);
    int tileWidth = this.bandTile != null ? this.bandTile.getWidth() : 6;
    int textWidth = this.display.textWidth(this.headerText, this.letterSpacing, true);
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
          this.display.width - this.display.textWidth(this.headerText, 0, false) >> 1,
          top + this.textOffsetY + (this.display.bigFontHeight - this.display.smallFontHeight >> 1),
          0,
          16,
          0,
          0);
    } else if (textWidth >= this.display.width - tileWidth) {
      this.display.drawText(
          graphics,
          this.headerText,
          this.display.width - textWidth >> 1,
          top + this.textOffsetY,
          this.letterSpacing,
          this.menuFont,
          0,
          0);
    } else {
      this.display.drawText(graphics, this.headerText, startX + this.borderWidth, top + this.textOffsetY, this.letterSpacing, this.menuFont, 0, 0);
    }

    // The first argument is the band's start y and the second its length. The band ends
    // bandSlice above the bottom of the content.
    this.drawTiles(graphics, this.bannerHeight, this.display.height - (this.bannerHeight + this.bandSlice));
  }

  private void drawBackground(Graphics graphics) {
    if (this.background != null) {
      // Anchor 20 is TOP | LEFT.
      graphics.drawImage(this.background, 0, 0, 20);
    } else {
      graphics.setColor(this.display.menuBackColor);
      graphics.setClip(0, 0, this.display.width, this.display.height);
      graphics.fillRect(0, 0, this.display.width, this.display.height);
    }

    if (this.headerMode != 1) {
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

        graphics.setClip(this.stripX, bandY, this.effectImage.getHeight() << 2, this.effectImage.getHeight());
        // Shift binds looser than addition, so offsetX is halved with the rest: offset 10, width
        // 240 and banner 202 give (10 + 38) >> 1 = 24.
        graphics.drawImage(this.effectImage, offsetX + (this.display.width - this.bannerImage.getWidth()) >> 1, bandY, 20);
        // The strip moves 16 pixels left per frame and restarts from the right edge.
        this.stripX -= 16;
        if (this.stripX < -(this.display.height << 2)) {
          this.stripX = this.display.width;
        }
      }
    }
  }

  private void drawBorderImage(Graphics graphics, int x, int y, int endX, Image image) {
    int span;
    int startX;
    int offset;
    if (image != null) {
      if (this.hasIcons) {
        // left cap, repeated middle slice, then right cap
        graphics.setClip(x, y, this.borderWidth, image.getHeight());
        graphics.drawImage(image, x, y, 20);
        // The image's first borderWidth columns form the left cap, the next slice is the repeated
        // middle, and its last borderWidth columns form the right cap.
        span = endX - x - (this.borderWidth << 1);
        startX = x + this.borderWidth;
        offset = 0;

        while (offset < span) {
          graphics.setClip(startX + offset, y, this.borderWidth, image.getHeight());
          graphics.drawImage(image, startX + offset - this.borderWidth, y, 20);
          if ((offset += this.borderWidth) > span) {
            offset -= span;
          }
        }

        // When the span cannot hold two caps, the right cap is left out.
        if (startX + this.borderWidth > endX) {
          return;
        }

        graphics.setClip(endX - this.borderWidth, y, this.borderWidth, image.getHeight());
        graphics.drawImage(image, endX - this.borderWidth - (image.getWidth() - this.borderWidth), y, 20);
      } else {
        graphics.setClip(x, y, image.getWidth(), image.getHeight());
        graphics.drawImage(image, x, y, 20);
      }
    }
  }

  private void drawTiles(Graphics graphics, int bandTop, int bandLength) {
    int loops;
    int end;
    int tileY;
    if (this.menuBarLeftImage != null) {
      loops = this.display.height >> 3;
      // The left bar starts at one eighth of the screen height. Later tiles are shifted up by
      // leftTileStep, so only the image's lower half repeats.
      graphics.setClip(0, loops, this.leftBarWidth, this.leftTileStep);
      graphics.drawImage(this.menuBarLeftImage, 0, loops, 20);

      for (tileY = loops + this.leftTileStep; tileY < this.display.height; tileY += this.leftTileStep) {
        graphics.setClip(0, tileY, this.leftBarWidth, this.leftTileStep);
        graphics.drawImage(this.menuBarLeftImage, 0, tileY - this.leftTileStep, 20);
      }
    }

    if (this.bandTile != null) {
      end = bandTop + bandLength;
      for (tileY = bandTop; tileY < end; tileY += this.bandSlice) {
        graphics.setClip(this.bandX, tileY, this.bandTile.getWidth(), this.bandSlice);
        // Inside the band each step shows the third bandSlice-high slice of the tile. At the
        // end it shows the fourth slice, below the end the first slice, and just above the start
        // the second slice.
        graphics.drawImage(this.bandTile, this.bandX, tileY - (this.bandSlice << 1), 20);
      }

      loops = end;
      graphics.setClip(this.bandX, loops, this.bandTile.getWidth(), this.bandSlice);
      graphics.drawImage(this.bandTile, this.bandX, loops - this.bandSlice * 3, 20);

      while (loops < this.display.height) {
        loops += this.bandSlice;
        graphics.setClip(this.bandX, loops, this.bandTile.getWidth(), this.bandSlice);
        graphics.drawImage(this.bandTile, this.bandX, loops, 20);
      }

      loops = bandTop;
      loops -= this.bandSlice;
      graphics.setClip(this.bandX, loops, this.bandTile.getWidth(), this.bandSlice);
      graphics.drawImage(this.bandTile, this.bandX, loops - this.bandSlice, 20);

      while (loops >= 0) {
        loops -= this.bandSlice;
        graphics.setClip(this.bandX, loops, this.bandTile.getWidth(), this.bandSlice);
        graphics.drawImage(this.bandTile, this.bandX, loops, 20);
      }
    }
  }

  private void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean striped) {
      this.display.drawPanel(graphics, x, y, width, height, striped);
  }

  private void drawTextPanel(Graphics graphics, int x, int y, int width, int height, String label, String value, boolean selected, int font) {
      this.display.drawMenuItem(graphics, x, y, width, height, label, value, selected, font);
  }

  private void setHeader(int headerMode, String headerText) {
    this.marginTop = 0;
    this.bottomInset = this.display.softBarHeight;
    this.headerMode = headerMode;
    this.headerText = headerText;
    if (this.headerMode == 1) {
      // headerMode 1 reserves two header heights on top, 5 less on short screens, and one header height
      // at the bottom instead of the soft keys. drawBackground also skips the banner in this mode.
      this.marginTop = (this.headerImage.getHeight() << 1) - (this.display.height < 176 ? 5 : 0);
      this.bottomInset = this.headerImage.getHeight();
      return;
    }
    if (this.headerMode == 2) {
      this.marginTop = this.bannerHeight;
    }
  }

  private void drawGrid(Graphics graphics) {
    this.drawFrame(graphics, this.boxX, this.boxY, this.panelWidth, this.boundsHeight, true);
    // While panelOpening is set, only the empty frame is drawn.
    if (this.display.panelOpening) {
      return;
    }
    int rightArrowWidth = this.display.textWidth(">", 0, true);
    // scroll arrows blink with the frame counter
    if ((this.display.ticks & 7) > 3) {
      if (this.gridStart > 0) {
        this.display.drawText(graphics, "<", this.boxX + this.labelPadding, this.boxY + (this.boundsHeight - this.display.bigFontHeight >> 1), 0, 0, 0, 0);
      }

      // The right arrow appears while items remain past the visible itemCount columns.
      if (this.teamCount > this.itemCount * this.gridRows + this.gridStart) {
        this.display.drawText(
            graphics, ">", this.boxX + this.panelWidth - rightArrowWidth - this.labelPadding, this.boxY + (this.boundsHeight - this.display.bigFontHeight >> 1), 0, 0, 0, 0);
      }
    }

    // Centres itemCount cells of width 12 with labelPadding between them. 8 cells with padding 5
    // take 131 pixels, so in a 216-wide panel they start 42 pixels in.
    int left = this.boxX + (this.panelWidth - (this.itemCount * (12 + this.labelPadding) - this.labelPadding) >> 1);
    int top = this.boxY + this.gap;

    for (int column = 0; column < this.itemCount; column++) {
      int cellX = left + (12 + this.labelPadding) * column;
      for (int row = 0; row < this.gridRows; row++) {
        int cellY = top + (10 + this.gap) * row;
        // Cells are numbered column by column from gridStart, so left and right step the index by
        // gridRows and up and down step it by one.
        this.display.drawFlag(graphics, cellX, cellY, 12, 10, column * this.gridRows + row + this.gridStart);
        if (column * this.gridRows + row + this.gridStart == this.cursor) {
          graphics.setClip(0, 0, this.display.width, this.display.height);
          graphics.setColor(this.display.gridCursorInnerColor);
          // The three rectangles form rings one, two and three pixels outside the 12 by 10 cell.
          graphics.drawRect(cellX - 2, cellY - 2, 15, 13);
          graphics.setColor(this.display.gridCursorOuterColor);
          graphics.drawRect(cellX - 3, cellY - 3, 17, 15);
          graphics.setColor(this.display.gridCursorOuterColor);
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
        - this.display.textWidth(text, 0, false)
        - (12 + this.display.textWidth("WWW", 0, false) + 2 << 1)) / 3;
    // Centres small text on the 10-pixel shape, one pixel lower. smallFontHeight 8 gives 2.
    int textOffset = 1 + (10 - this.display.smallFontHeight >> 1);
    int leftX = this.boxX + margin;
    this.display.drawFlag(graphics, leftX, y, 12, 10, leftIndex);
    this.display.drawText(graphics, this.teamCodes[leftIndex], leftX + 12 + 2, y + textOffset, 0, textStyle, 0, 0);
    // Records where the marked shape was drawn. If both sides match, the right side wins.
    if (leftIndex == this.display.homeFlag) {
      this.highlightX = leftX;
      this.highlightY = y;
      this.hasHit = true;
    }

    int rightX = this.boxX + this.panelWidth - this.display.textWidth(this.teamCodes[rightIndex], 0, false) - 12 - 2 - margin;
    this.display.drawText(graphics, this.teamCodes[rightIndex], rightX, y + textOffset, 0, textStyle, 0, 0);
    this.display.drawFlag(graphics, rightX + this.display.textWidth(this.teamCodes[rightIndex], 0, false) + 2, y, 12, 10, rightIndex);
    if (rightIndex == this.display.homeFlag) {
      this.highlightX = rightX + this.display.textWidth(this.teamCodes[rightIndex], 0, false) + 2;
      this.highlightY = y;
      this.hasHit = true;
    }

    this.display.drawText(graphics, text, this.boxX + (this.panelWidth - this.display.textWidth(text, 0, false) >> 1), y + textOffset, 0, textStyle, 0, 0);
  }

  private void layout(int view, boolean opening) {
    this.boxX = 12;
    // Screens under 120 high give up the soft keys and the bottom inset.
    if (this.display.height < 120) {
      this.bottomInset = 0;
      this.display.setSoftLabels(-1, -1, -1);
    }

    this.panelWidth = this.display.width - (this.boxX << 1);
    this.areaHeight = this.display.height - this.marginTop - this.bottomInset;
    this.display.clipX = this.boxX;
    this.display.clipHeight = this.areaHeight - 16;
    this.display.clipWidth = this.display.width - (this.display.clipX << 1);
    this.display.clipY = this.marginTop + (this.bottomInset >> 1);
    this.panX = 0;
    this.panY = 0;
    if (view == VIEW_BRACKET) {
      // Panels on screens narrower than 240 are widened to 216, which can be wider than the
      // screen.
      this.panelWidth = this.display.width < 240 ? 240 - (this.boxX << 1) : this.panelWidth;
      this.columns = 8;
      this.labelPadding = 5;
      this.gap = 10;
      this.animFrame2 = 10;
      this.rowHeight = 10 + this.gap;
      // Eight 20-pixel rows plus a 10-pixel gap give 170.
      this.boundsHeight = this.rowHeight * this.columns + this.gap;
      this.boxY = this.marginTop + (this.areaHeight - this.boundsHeight >> 1);
      this.display.panelOpening = opening;
      // panY is half the overflow: clipHeight 150 gives (170 - 150) >> 1 = 10.
      this.panY = this.boundsHeight > this.display.clipHeight ? this.boundsHeight - this.display.clipHeight >> 1 : 0;
      this.display.ticks = 0;
    } else if (view == VIEW_TABLE) {
      this.columns = 5;
      this.labelPadding = 2;
      this.gap = 3;
      this.columnGap = 12 + this.display.textWidth("WWW", 0, false) + (this.labelPadding << 1) + 1;
      this.columnGap = this.display.width < 176 ? this.display.textWidth("WWW", 0, false) + this.labelPadding : this.columnGap;
      this.cellWidth = (this.panelWidth - (this.columnGap << 1)) / 5;
      this.cellHeight = 16;
      // The 1 is added before the shift: cellHeight 16 and smallFontHeight 12 give (1 + 4) >> 1 =
      // 2.
      this.cellTextOffset = 1 + (this.cellHeight - this.display.smallFontHeight) >> 1;
      this.boundsHeight = this.cellHeight * this.columns + (this.gap << 1);
      this.boxY = this.marginTop + (this.areaHeight - this.boundsHeight - this.cellHeight - this.gap >> 1);
      this.display.panelOpening = opening;
      this.rowOffset = 0;
      if (this.mode == 143 || this.mode == 145 && 143 == this.display.getFlag(38)) {
        // groups[0] must exist. There is one row per entry plus one.
        this.columns = this.groups[0].length + 1;
        this.boundsHeight = this.cellHeight * this.columns;
        if (this.boundsHeight > this.areaHeight || this.display.height < 160) {
          // Fits as many 16-pixel rows as remain after reserving two cell heights. areaHeight 120
          // gives (120 - 32) / 16 = 5 rows and a height of 112. rowHeight becomes the last visible
          // row.
          this.columns = this.areaHeight - (this.cellHeight << 1);
          this.columns /= this.cellHeight;
          this.rowHeight = this.columns - 1;
          this.boundsHeight = this.cellHeight * this.columns + (this.cellHeight << 1);
        }

        this.boxY = this.marginTop + (this.areaHeight - this.boundsHeight >> 1) + 2;
        this.display.clipHeight = this.display.height;
      } else if (this.display.height < 160) {
        this.columns = this.groups[0].length + 1;
        this.boundsHeight = this.cellHeight * this.columns;
        // Inside this branch the height test always holds, so the row count is always refitted.
        if (this.boundsHeight > this.areaHeight || this.display.height < 160) {
          this.columns = this.areaHeight - (this.cellHeight << 1);
          this.columns /= this.cellHeight;
          this.rowHeight = this.columns - 1;
          this.boundsHeight = this.cellHeight * this.columns;
        }

        this.boxY = this.marginTop + (this.areaHeight - this.boundsHeight - this.cellHeight >> 1);
      }
    } else if (view == VIEW_FIXTURES || view == VIEW_RESULTS) {
      this.columns = 2;
      this.labelPadding = 2;
      this.gap = 20;
      this.cellHeight = 32;
      this.boundsHeight = this.cellHeight * (this.columns + 2) - 48;
      // Screens up to 128 high use a fixed height of 48.
      this.boundsHeight = this.display.height <= 128 ? 48 : this.boundsHeight;
      this.boxY = this.marginTop + (this.areaHeight - this.boundsHeight >> 1);
      this.cellTextOffset = 1 + (16 - this.display.smallFontHeight) >> 1;
      this.display.panelOpening = opening;
      if (this.mode == 143 || this.mode == 145 && 143 == this.display.getFlag(38)) {
        this.gap = 4;
        this.cellHeight = 32;
        // Entries are shown in pairs, rounded up, so 7 entries give 4 rows.
        this.columns = this.groups[0].length + 1 >> 1;
        this.boundsHeight = this.cellHeight * (this.columns + 2) - 48;
        this.rowHeight = this.columns;
        this.cellTextOffset = 1 + (16 - this.display.smallFontHeight) >> 1;
        if (this.boundsHeight > this.areaHeight) {
          this.columns = this.areaHeight / this.cellHeight;
          // At least three rows are kept, so the height is at least 32 * 3 - 48 = 48.
          this.columns = this.columns < 3 ? 3 : this.columns;
          this.rowHeight = this.columns - 2;
          this.boundsHeight = this.cellHeight * this.columns - 48;
          this.boundsHeight = this.boundsHeight <= 0 ? 48 : this.boundsHeight;
          this.display.setSoftLabels(93, 27, -1);
        }

        this.boxY = this.marginTop + (this.areaHeight - this.boundsHeight >> 1);
      }
    }
  }
}
