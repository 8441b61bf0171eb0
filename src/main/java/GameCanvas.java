/*
 * Runs a J2ME football game on one canvas: onUpdate advances the current integer state each tick,
 * renderFrame paints it, and setState frees the old state's images and builds the new one, usually
 * by way of transition state 2. Startup loads settings, fonts, texts, colors and music, one step
 * every few ticks. The live match keeps its clock, periods, extra time and shootout here, lets a
 * BoardView play, and hears back from it through onEvent. Banners, menus, statistics and flags all
 * draw from shared fields, and a running match can be packed into fourteen settings and resumed
 * later.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas that runs the whole game through one integer `state`. onUpdate() advances logic once
 * per tick, renderFrame() paints the same state, and setState() swaps resources between states. State
 * 200 is the live match; while in it, the match sub-phase is held in matchPhase.
 */
public final class GameCanvas extends BaseCanvas {
    /**
     * Together with soundMode this decides whether playMusic starts a track: playback starts only
     * when soundEnabled is true and soundMode is 1. The options page flips both and writes
     * soundMode to setting 2.
     */
    public boolean soundEnabled;
    public int soundMode;
    /**
     * Index into musicPlayers of the track that is playing, or -1 when none plays. stopMusic
     * releases that player and resets the index, and playMusic sets it only after it has started a
     * player.
     */
    private int currentTrack;
    /**
     * Players indexed by track number; loading step 5 creates a single one, the MENU music, at
     * index 0.
     */
    private MidiPlayer[] musicPlayers;
    private Image smallFontImage;
    private Image smallFontImageAlt;
    /**
     * Advance width of each small-font glyph, indexed by the low byte of the character. Codes that
     * the FS table does not list keep width 0, so they take no space.
     */
    private byte[] smallCharWidths;
    private byte smallSpaceWidth;
    /**
     * Height of one small-font line, and also the distance between glyph rows in the small font
     * image.
     */
    public byte smallFontHeight;
    /**
     * Row offset of each small-font glyph within its image. drawText draws the whole image shifted
     * up by this amount, so the wanted glyph lands at the pen position.
     */
    private short[] smallCharOffsets;
    private Image bigFontImage;
    private Image bigFontImageAlt;
    /**
     * Advance widths for the big font. textWidth, clipText and firstVisibleOffset use this table
     * for big fonts (0..4), and wrapText uses it for fonts below 8.
     */
    private byte[] bigCharWidths;
    /**
     * Row (Y) and column (X) of each big-font glyph in the FB1 image, which holds its glyphs in
     * several columns of width bigCellWidth. loadFonts fills each column top to bottom before
     * moving right.
     */
    private short[] bigCharOffsetsY;
    private short[] bigCharOffsetsX;
    /**
     * Width of one glyph column in the big font image. drawText also uses it as the clip width of
     * every big glyph, so the neighboring column stays hidden.
     */
    private byte bigCellWidth;
    private byte bigSpaceWidth;
    public byte bigFontHeight;
    /**
     * Display names of the 24 languages, read once from L by loadTexts(true).
     */
    public String[] languageNames;
    public int language;
    public int savedLanguage;
    /**
     * Localized strings indexed by a one-byte id. loadTexts fills only the ids present in the
     * chosen language file, and getText returns null for the rest.
     */
    private String[] texts;
    /**
     * Wrapped lines of the text page on screen (states 209, 210 and 211); setState clears it.
     */
    private String[] textLines;
    /**
     * Statistic labels wrapped from text 105 when a match starts; drawStats shows one per row.
     */
    private String[] statLabels;
    /**
     * 16-bit value stored with each text entry, assembled from the byte before its id (low) and
     * the byte after it (high).
     */
    private int[] textCodes;
    private ResourceReader textReader;
    /**
     * Cursor shared by many states: item ids 203..210 in the pause menu, 163/1651/1652/211 on the
     * options page, 0..5 in the training menu, 0..4 on the replay bar, and the first shown line on
     * text pages. setState, wrapText and splitText reset it to 0.
     */
    private int selection;
    /**
     * Updates since the last setState, incremented at the start of onUpdate. Many match phases
     * reset it to time their own waits.
     */
    public int ticks;
    /**
     * Loading step 0..12 in state 1, which renderFrame turns into the progress bar, and the chosen
     * replay mode in state 204; setState resets it.
     */
    private int step;
    /**
     * Soft key captions set by setSoftLabels. An empty center caption lets drawSoftBar show the
     * left and right ones.
     */
    public String leftSoftLabel;
    public String rightSoftLabel;
    public String centerSoftLabel;
    public boolean softBarVisible;
    /**
     * Set by callers before setState to force the transition screen even when the new state equals
     * pendingState; setState clears it.
     */
    public boolean showTransition;
    /**
     * State that transition state 2 hands over to after a few ticks. setState also compares each
     * new state with it, so the second call for the same state builds it directly.
     */
    private int pendingState;
    /**
     * Shared handler for all menu states without their own branch. It is created together with the
     * flag table when first needed and is dropped when a board state starts.
     */
    private SubScreen menuScreen;
    /**
     * Match board, built on demand for the match and demo states and set to null whenever a menu
     * state takes over. Code in board states must not expect it to survive a menu.
     */
    private BoardView board;
    /**
     * Mirrors of settings 3, 4, 6 and 5. A match start reads them again from the settings.
     */
    public int difficulty;
    public int matchLength;
    public int commentaryOn;
    public int radarOn;
    /**
     * Bits set as the clock passes minutes 45, 90, 105 and 120, giving values 1, 3, 7 and 15, so
     * each period end fires only once. It is saved in the clock word of a stored match.
     */
    public int periodFlags;
    /**
     * Reader over the F flag data; it is kept open only after loadFlags(-1, -1), for drawFlag to
     * seek in.
     */
    private ResourceReader flagReader;
    /**
     * Byte offset of every flag record in the F data, counted from its start. loadFlags(-1, -1)
     * keeps it for drawFlag, while loadFlags with two indexes sets it to null after decoding.
     */
    public int[] flagOffsets;
    /**
     * Decoded flags for the current match, index 0 home and 1 away. loadFlags fills them and
     * drawTeamFlag reads them, so they stay valid after flagReader is released.
     */
    private int[] flagBaseColors;
    private int[] flagShapeCounts;
    private int[][] flagShapeColors;
    private byte[][] flagShapeTypes;
    private byte[][] flagX1;
    private byte[][] flagY1;
    private byte[][] flagX2;
    private byte[][] flagY2;
    private byte[][] flagX3;
    private byte[][] flagY3;
    public int customTeamCount;
    public String playerName;
    public String playerInitials;
    public int playerTeam;
    public int savedFormation;
    public int savedTactic;
    /**
     * Copy of setting 31, where -1 means none. Otherwise bits 8..31 hold three characters that
     * replace the home short name when the home kit name is built.
     */
    public int customTeamCode;
    /**
     * Scratch buffer of 32 characters, used on a first run to write the space-filled name
     * settings.
     */
    public StringBuffer nameBuffer;
    public String customCompetitionName;
    public int profileState;
    /**
     * Flag indexes of the two teams, passed to loadFlags when a match starts; awayFlag is also
     * saved with a match.
     */
    public int homeFlag;
    public int awayFlag;
    /**
     * Score copied from the board's statistic 5 at each goal. Commentary, period ends and the
     * ranking update read it.
     */
    public int homeGoals;
    public int awayGoals;
    /**
     * Short names are drawn beside the flags; the full names appear inside commentary sentences.
     */
    public String homeShortName;
    public String awayShortName;
    public String homeName;
    public String awayName;
    /**
     * Current line-up choices: formation cycles through 0..9 and tactic through 0..6 in the pause
     * menu. Both are stored in the scores word of a saved match.
     */
    public int formation;
    public int tactic;
    public int playerSkill;
    public int cpuSkill;
    public int homeKit;
    public int awayKit;
    /**
     * Picture of the current state: the splash or loading picture, or the FACE commentator strip
     * in board states. When it is null, banners switch to a text-only layout with 30-pixel height.
     */
    private Image pictureImage;
    /**
     * Index in commentLines of the first line the banner shows.
     */
    private int commentLine;
    /**
     * Number of ticks on which scrollComment reported the end of the text; the banner closes after
     * three.
     */
    private int commentScrolls;
    /**
     * Length of the two lines that slide in when a banner opens. drawBanner grows it by
     * bannerLineSpeed per painted frame up to screenWidth, and shrinks it by twice that when the
     * banner closes.
     */
    private int bannerLineLength;
    /**
     * Current half-height of the banner. drawBanner opens it by bannerOpenSpeed per frame up to
     * bannerHalfHeight, and scrollComment waits until it gets there.
     */
    private int bannerOpen;
    /**
     * Animation speeds chosen when a banner opens: 64 and 8 for commentary, 16 and 4 for hints.
     */
    private int bannerLineSpeed;
    private int bannerOpenSpeed;
    /**
     * Offset of the accent strokes from the banner edges. It is counted down to 0 on frames where
     * (ticks & 7) > 1, so the strokes settle onto the edges.
     */
    private int bannerAccent;
    /**
     * Vertical center of the banner: two banner heights above the bottom, or one banner height
     * plus 8 pixels above it on screens under 208 pixels.
     */
    private int bannerCenterY;
    /**
     * Full banner height: 20 for the short 302 and 303 banners, otherwise a third of the picture
     * height or 30 without a picture.
     */
    private int bannerHeight;
    private int bannerHalfHeight;
    /**
     * Id of the last banner requested. It is stored even when commentary is off, because
     * onUpdate's switch on it drives the match flow.
     */
    private int commentId;
    /**
     * Which third of the commentator picture to show. showComment copies commentatorFrame into it,
     * and showHint sets 2, which the rest of the code also treats as the mark of a hint.
     */
    private int speakerFrame;
    /**
     * Number of comment lines shown at once, derived from the banner height. scrollComment moves
     * commentLine so that this many lines always remain inside commentLines.
     */
    private int visibleCommentLines;
    /**
     * Vertical padding that centers the shown comment lines within the banner.
     */
    private int commentTopMargin;
    /**
     * Ticks since the banner last scrolled; a new line scrolls in once it passes 16.
     */
    private int commentScrollTimer;
    /**
     * Text of the short 302 and 303 banners: text 88, or the score as "home : away".
     */
    private String bannerText;
    private String[] commentLines;
    /**
     * True while a banner is open or opening. Clearing it makes drawBanner run the closing
     * animation, and onUpdate uses it to decide when follow-up banners or phases may start.
     */
    private boolean bannerActive;
    /**
     * Title drawn by drawMenuBackground at the top of the pause menu and its sub-pages.
     */
    private String menuTitle;
    public Image softBarImage;
    public Image panelStripeImage;
    public int softBarHeight = 16;
    /**
     * Opening animation progress for drawPanel. Loading step 4 resets it, and setting panelOpening
     * to true restarts the animation on the next panel drawn.
     */
    public int panelOpenHeight;
    public int panelOpenWidth;
    public int panelOpenPhase;
    public boolean panelOpening;
    /**
     * Panel rectangle last laid out by renderFrame or drawStats. The options page reads panelX
     * when it wraps the about text.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int clockSeconds;
    private int clockMinutes;
    /**
     * Real milliseconds per game second, set from matchLength. With 5 it is 55, so 90 minutes
     * (5400 game seconds) last at least 5400 × 55 ms, about five minutes, and longer when updates
     * run slower.
     */
    private int tickMillis;
    private long lastTickTime;
    /**
     * Refreshed every match update. Its parity picks several options, such as whether stoppage
     * time is scheduled and whether commentary gets an extra clause.
     */
    private long currentTime;
    /**
     * Clock and score strings for the scoreboard, rebuilt when the clock ticks, a goal is scored
     * or a match is loaded.
     */
    private String clockText;
    private String scoreText;
    /**
     * When true the match clock does not advance. onEvent sets it to the event's started flag, and
     * period ends and banners also pause it.
     */
    private boolean clockPaused;
    /**
     * True when the home team plays from the left. It decides which of playerSkill and the CPU
     * strength goes to each side in setupMatch, and swapSides inverts it.
     */
    private boolean homeOnLeft;
    /**
     * Position of the flashing goal text. It is chosen at random and moved again whenever (ticks &
     * 15) == 1.
     */
    private int goalTextX;
    private int goalTextY;
    private boolean goalFlash;
    /**
     * Colors from the C table, read in this order at loading step 3.
     */
    public int tableLineColor;
    public int bracketLineColor;
    public int panelFillColor;
    public int panelStripeColor;
    public int panelBorderColor;
    public int bracketShadeColor;
    public int playerMarkColor;
    public int splashBackColor;
    public int dotColor0;
    public int dotColor1;
    public int dotColor2;
    public int dotColor3;
    public int dotOutlineColor;
    public int pickerBlinkColor;
    public int pickerPickedColor;
    public int menuBackColor;
    public int gridCursorInnerColor;
    public int gridCursorOuterColor;
    public int color20;
    private int bannerLineColor;
    private int bannerFillColor;
    private int softBarColor;
    /**
     * Goal font strip and its per-character width and offset tables, built by loadGoalFont. They
     * stay null when FG is missing, and the big font is used instead.
     */
    private byte[] goalGlyphWidths;
    private int[] goalGlyphOffsets;
    private Image goalFontImage;
    /**
     * Ticks without progress. In the shootout it forces the next kick after 600, and in training
     * it restarts the drill after 600.
     */
    private int idleCounter;
    /**
     * Three match options packed for setupMatch and read back as bits 4..5, 2..3 and 0..1.
     * storeMatch keeps it in bits 16..23 of the style word.
     */
    private int kitStyle;
    /**
     * Index of the current shootout kick into penaltyResults. The shootout is decided when it
     * reaches 10, and odd values are drawn on the second row of the shootout panel.
     */
    private int penaltyRound;
    /**
     * Board scene of the current kick, switching between 31 and 32 after every kick; the first is
     * 31 when the home team is on the left.
     */
    private int penaltyScene;
    /**
     * Shootout tallies, incremented by onEvent on each event 20 (home) or 21 (away) and compared
     * when penaltyRound reaches 10.
     */
    private int homePenaltyGoals;
    private int awayPenaltyGoals;
    /**
     * Outcome of each of ten shootout kicks, true for a goal; bit i of a saved style word holds
     * entry i.
     */
    private boolean[] penaltyResults;
    private boolean penaltyTaken;
    public int matchPhase;
    /**
     * Added time still to run, counted down only while the clock stands at 45 or 90.
     */
    private int stoppageMinutes;
    private int stoppageSeconds;
    /**
     * Clock time at which stoppage time begins in the current half, or -1 when none is scheduled.
     * When the clock matches it, 1 + nextRandom(3) minutes are added.
     */
    private int stoppageMinute;
    private int stoppageSecond;
    /**
     * Board scene for demo states 223 and 139. In state 139 the value 202 means the training menu
     * is on screen instead of a drill.
     */
    private int scene;
    private boolean stoppageTime;
    private String stoppageText;
    /**
     * Whether the statistics panel is open at half-time or full time; the first key press opens it
     * and the next one moves on.
     */
    private boolean statsShown;
    /**
     * Copy of board.ownGoal taken when a goal starts; when it is set, buildComment uses text 151
     * for the goal.
     */
    private boolean specialGoal;
    /**
     * Active flag of every unit, home units first and away units after them. It carries those
     * flags across setupMatch in swapSides and brings them in from a saved match in loadMatch.
     */
    private boolean[] playerStates;
    /**
     * Becomes 1 when a goal condition checked at the end of a match is met. State 223 also ends a
     * scene when it is above 40 or equal to -1.
     */
    public int challengeResult;
    /**
     * Icon strip of the current state: the loading bar in state 1, and six columns by two rows of
     * replay icons in the match.
     */
    private Image iconsImage;
    /**
     * Random 0 or 1 chosen at match start; showComment copies it into speakerFrame.
     */
    private int commentatorFrame;
    /**
     * Board scene used when the first-half kick-off banner closes: 1 by default, or derived from a
     * saved match.
     */
    private int kickoffScene;
    /**
     * Banner id saved when info state 228 opens, restored when it closes.
     */
    private int savedCommentId;
    /**
     * Half-time delay counter. It is -1 when idle, set to 40 at minute 45 if the board is busy,
     * and counted down only while board.state is 0, 1 or 2. While it is above 0, the clock code is
     * skipped entirely.
     */
    private int clockHold;
    public int savedCursorRow;
    /**
     * menuScroll holds the first visible item id (203..210) in pause menu state 202, but a row
     * index into statLabels in the statistics view. savedMenuScroll and savedCursorRow restore it
     * when a sub-page closes.
     */
    public int savedMenuScroll;
    public int menuScroll;
    /**
     * Number of list rows that fit the current panel, recomputed by renderFrame and drawStats.
     * onUpdate uses it to keep cursorRow inside the window.
     */
    public int visibleItems;
    public int cursorRow;
    /**
     * Area that clipTo keeps drawing inside, less a one-pixel border; setState resets it to the
     * whole screen.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public HttpTask rankingTask;
    /**
     * Kind of the pending ranking request: replies to 502 are parsed as name and score lists,
     * other replies as a single number.
     */
    public int requestType;
    /**
     * Account name and code, read from settings 747..757 and 742..746 at startup, and ranking
     * points from setting 741.
     */
    public String accountName;
    public int rankingPoints;
    public String accountCode;
    /**
     * Parsed ranking list, filled pairwise by handleServerReply.
     */
    public int[] rankingScores;
    public String[] rankingNames;

    /**
     * Creates the ranking request helper, then enters splash state 3. setState drops straight to
     * loading state 1 when the splash image is missing.
     */
    public final void onLoad() {
        rankingTask = new HttpTask(this);
        setState(3);
    }

    /**
     * Builds glyph lookups for the small and big fonts from the FS and FB tables. Each table
     * starts with the space width and line height (plus the column width for the big font), then
     * (code, width) pairs until a code byte of -1. Each glyph sits one font height below the
     * previous one, so with smallFontHeight 10, three glyphs get offsets 0, 10 and 20.
     */
    private void loadFonts() {
        smallFontImage = loadImage("FS1");
        smallFontImageAlt = loadImage("FS1", "FS2");
        ResourceReader reader = openData("FS");
        smallSpaceWidth = reader.readByte();
        smallFontHeight = reader.readByte();
        smallCharWidths = new byte[256];
        smallCharOffsets = new short[256];
        for (int index = 0; index < 256; index++) {
            smallCharWidths[index] = 0;
        }
        int code = 0;
        int row = 0;
        byte value;
        // The first byte of each pair is the character code, read unsigned; the second is its
        // width.
        while (code != -1 && (value = reader.readByte()) != -1) {
            code = value & 0xff;
            smallCharWidths[code] = reader.readByte();
            smallCharOffsets[code] = (short) row;
            row += smallFontHeight;
        }
        // Space keeps its stored width but gets offset 8000, which moves the image far above the
        // clip, so nothing visible is drawn for it.
        smallCharWidths[32] = smallSpaceWidth;
        smallCharOffsets[32] = 8000;
        bigFontImage = loadImage("FB1");
        bigFontImageAlt = loadImage("FB1", "FB2");
        ResourceReader bigReader = openData("FB");
        bigSpaceWidth = bigReader.readByte();
        bigFontHeight = bigReader.readByte();
        bigCellWidth = bigReader.readByte();
        bigCharOffsetsX = new short[256];
        int column = 0;
        bigCharWidths = new byte[256];
        bigCharOffsetsY = new short[256];
        for (int index = 0; index < 256; index++) {
            bigCharWidths[index] = 0;
        }
        int bigCode = 0;
        int bigRow = 0;
        byte bigValue;
        // Example with bigFontHeight 12 and an image 36 pixels high: the first three glyphs get
        // rows 0, 12 and 24 in column 0, and the fourth starts at row 0 of column bigCellWidth.
        while (bigCode != -1 && (bigValue = bigReader.readByte()) != -1) {
            bigCode = bigValue & 0xff;
            bigCharWidths[bigCode] = bigReader.readByte();
            bigCharOffsetsY[bigCode] = (short) bigRow;
            bigRow += bigFontHeight;
            bigCharOffsetsX[bigCode] = (short) column;
            // glyphs continue in the next column once the image height is used up
            if (bigRow >= bigFontImage.getHeight()) {
                bigRow = 0;
                column += bigCellWidth;
            }
        }
        bigCharWidths[32] = bigSpaceWidth;
        bigCharOffsetsY[32] = 8000;
    }

    /**
     * Loads the strings of the current language into texts. With firstLoad it first allocates the
     * tables and reads the 24 language names; without it, the old reader is dropped, and the new
     * file overwrites the ids it contains in the existing tables. language must be 0..5, since
     * only those values open a file.
     */
    public final void loadTexts(boolean firstLoad) {
        if (firstLoad) {
            texts = new String[256];
            textCodes = new int[256];
            languageNames = new String[24];
            ResourceReader reader = openData("L");
            for (int index = 0; index < 24; index++) {
                languageNames[index] = reader.readString();
            }
        } else {
            textReader = null;
        }
        if (language == 0) {
            textReader = openData("T_EN");
        }
        if (language == 1) {
            textReader = openData("T_FR");
        }
        if (language == 2) {
            textReader = openData("T_DE");
        }
        if (language == 3) {
            textReader = openData("T_ES");
        }
        if (language == 4) {
            textReader = openData("T_PT");
        }
        if (language == 5) {
            textReader = openData("T_IT");
        }
        // Each entry is: low code byte, text id, high code byte, then the string. A repeated id
        // overwrites the earlier entry.
        int count = textReader.readByte() & 0xff;
        for (int entry = 0; entry < count; entry++) {
            int low = textReader.readByte() & 0xff;
            int id = textReader.readByte() & 0xff;
            textCodes[id] = (textReader.readByte() & 0xff) << 8 | low;
            texts[id] = textReader.readString();
            if (id == 200) {
                // replaces the <VER> placeholder in the about text with the version string
                String source = texts[id];
                String result = "";
                for (int pos = 0; pos < source.length(); pos++) {
                    char ch;
                    if ((ch = source.charAt(pos)) == '<') {
                        // The five-character lookahead assumes a '<' in text 200 is never within
                        // four characters of the end. A '<' closer to the end throws
                        // StringIndexOutOfBoundsException.
                        if (source.charAt(pos + 1) == 'V' && source.charAt(pos + 2) == 'E' && source.charAt(pos + 3) == 'R'
                                && source.charAt(pos + 4) == '>') {
                            // pos += 4, together with the loop's own increment, steps past all
                            // five characters of <VER>.
                            result = new StringBuffer().append(result).append(appVersion).toString();
                            pos += 4;
                        } else {
                            result = new StringBuffer().append(result).append(ch).toString();
                        }
                    } else {
                        result = new StringBuffer().append(result).append(ch).toString();
                    }
                }
                texts[id] = result;
            }
        }
    }

    /**
     * Returns the string for a one-byte text id; ids that the language file did not contain give
     * null.
     */
    public final String getText(int id) {
        String text;
        return text = texts[id];
    }

    /**
     * Draws text from the glyph images with its top at y. Fonts 0..4 use the big font (0 the main
     * image, the others the alternate one); higher fonts use the small font (12 and 20 the
     * alternate one). Align 0 starts at x, 1 adds half of areaWidth, 2 adds all of it, and 3
     * spreads areaWidth across the gaps; callers center text by passing screenWidth minus its
     * width with align 1. Empty text draws nothing.
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int spacing, int font, int align, int areaWidth) {
        Image image = this.smallFontImage;
        byte lineHeight = this.smallFontHeight;
        byte[] widths = this.smallCharWidths;
        short[] offsetsY = this.smallCharOffsets;
        int top = y;
        int length;
        if ((length = text.length()) <= 0) {
            return;
        }
        if (font > 4) {
            if (font == 12 || font == 20) {
                image = smallFontImageAlt;
            }
        } else {
            lineHeight = bigFontHeight;
            widths = bigCharWidths;
            offsetsY = bigCharOffsetsY;
            if (font == 0) {
                image = bigFontImage;
            } else {
                image = bigFontImageAlt;
            }
        }
        // pen position and spacing are kept in 12-bit fixed point
        int advance = spacing << 12;
        if (align == 1) {
            x += areaWidth >> 1;
        } else if (align == 2) {
            x += areaWidth;
        } else if (align == 3 && length > 1 && (advance += (areaWidth << 12) / (length - 1)) < 0) {
            advance = 0;
        }
        int penX = x << 12;
        // Fonts below 8 clip each glyph to one big-font cell, so the neighboring column of the
        // image stays hidden. This includes fonts 5..7, which take small-font widths and offsets.
        if (font < 8) {
            for (int index = 0; index < length; index++) {
                int code = text.charAt(index) & 0xff;
                int drawX = penX >> 12;
                graphics.setClip(drawX, y, bigCellWidth, bigFontHeight);
                // Shifting the image left by the glyph's column and up by its row puts that
                // glyph's cell at the pen position.
                graphics.drawImage(image, drawX - bigCharOffsetsX[code], top - offsetsY[code], 20);
                penX += (widths[code] << 12) + advance;
            }
        } else {
            // Small-font glyphs are stacked in one column, so a single clip band of lineHeight
            // across the screen serves the whole string.
            graphics.setClip(0, y, screenWidth, lineHeight);
            for (int index = 0; index < length; index++) {
                int code = text.charAt(index) & 0xff;
                graphics.drawImage(image, penX >> 12, top - offsetsY[code], 20);
                penX += (widths[code] << 12) + advance;
            }
        }
    }

    /**
     * Splits text into lines no wider than maxWidth in two passes, using big widths for fonts
     * below 8: the first pass counts lines and the second builds them, so both must take the same
     * break decisions. A line breaks at the last space once a later space or the final character
     * shows the width was exceeded, and at every two-character backslash-N marker. The method also
     * resets selection to 0, which text pages use as their scroll position.
     */
    public final String[] wrapText(String text, int maxWidth, int font, int mode) {
        selection = 0;
        byte[] widths = this.smallCharWidths;
        if (font < 8) {
            widths = bigCharWidths;
        }
        int length = text.length();
        int lineWidth = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        int breakLine = 0;
        // With every character 1 pixel wide and maxWidth 4, "aa bb cc" gives "aa", "bb" and "cc",
        // and "A\NB" gives "A" and "B". A run without spaces is never split, so a word wider than
        // maxWidth stays whole on its line.
        for (int pos = 0; pos < length; pos++) {
            char ch = text.charAt(pos);
            byte charWidth = widths[ch & 0xff];
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakLine = 1;
                        // Rewinds to the previous space so the next line starts right after it;
                        // the width measured so far is discarded.
                        pos = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = pos;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = pos;
                    widthAtSpace = lineWidth;
                }
            } else if (pos == length - 1) {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth) {
                    breakLine = 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && pos < length - 1 && text.charAt(pos + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakLine = 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakLine = 1;
                    pos++;
                    lastSpace = -1;
                }
            }
            int nextWidth;
            // The last character always closes a line, so a non-empty text gives at least one
            // line, and empty text gives none.
            if (breakLine == 0 && pos != length - 1) {
                nextWidth = lineWidth + charWidth;
            } else {
                lineCount++;
                nextWidth = 0;
                breakLine = 0;
            }
            lineWidth = nextWidth + 0;
        }
        // Sized by the count from the first pass.
        String[] lines = new String[lineCount];
        int currentWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        int spaceIndex = -1;
        int widthBeforeSpace = 0;
        int lineIndex = 0;
        String line = "";
        int breakNow = 0;
        for (int pos = 0; pos < length; pos++) {
            char ch = text.charAt(pos);
            byte charWidth = widths[ch & 0xff];
            if (ch == ' ') {
                if (spaceIndex != -1) {
                    if (currentWidth > maxWidth) {
                        breakNow = 1;
                        int lastChar = spaceIndex - 1;
                        nextStart = spaceIndex + 1;
                        pos = spaceIndex;
                        currentWidth = widthBeforeSpace;
                        spaceIndex = -1;
                        // lineStart is where line begins in text, so lastChar - lineStart + 1
                        // keeps everything before the previous space and drops the rest.
                        line = line.substring(0, lastChar - lineStart + 1);
                    } else {
                        spaceIndex = pos;
                        widthBeforeSpace = currentWidth;
                    }
                } else {
                    spaceIndex = pos;
                    widthBeforeSpace = currentWidth;
                }
            } else if (pos == length - 1) {
                if (spaceIndex != -1 && currentWidth + charWidth > maxWidth) {
                    breakNow = 1;
                    int lastChar = spaceIndex - 1;
                    nextStart = spaceIndex + 1;
                    pos = spaceIndex;
                    currentWidth = widthBeforeSpace;
                    spaceIndex = -1;
                    line = line.substring(0, lastChar - lineStart + 1);
                }
            } else if (ch == '\\' && pos < length - 1 && text.charAt(pos + 1) == 'N') {
                if (currentWidth > maxWidth && spaceIndex != -1) {
                    breakNow = 1;
                    int lastChar = spaceIndex - 1;
                    nextStart = spaceIndex + 1;
                    pos = spaceIndex;
                    currentWidth = widthBeforeSpace;
                    spaceIndex = -1;
                    line = line.substring(0, lastChar - lineStart + 1);
                } else {
                    breakNow = 1;
                    // nextStart skips both characters of the marker, and pos++ plus the loop
                    // increment moves past them.
                    nextStart = pos + 2;
                    pos++;
                    spaceIndex = -1;
                }
            }
            int nextWidth;
            if (breakNow == 0 && pos != length - 1) {
                line = new StringBuffer().append(line).append(ch).toString();
                nextWidth = currentWidth + charWidth;
            } else {
                // Without a break, the final character is appended before the line is stored. When
                // a break fired, line was already cut or a marker was skipped.
                if (breakNow == 0) {
                    line = new StringBuffer().append(line).append(ch).toString();
                }
                lines[lineIndex] = line;
                lineIndex++;
                nextWidth = 0;
                breakNow = 0;
                lineStart = nextStart;
                line = "";
            }
            currentWidth = nextWidth + 0;
        }
        return lines;
    }

    /**
     * Width in pixels: the sum of the glyph widths plus spacing between neighbors. "ab" with
     * widths 5 and 6 and spacing 1 gives 12; empty text gives -spacing.
     */
    public final int textWidth(String text, int spacing, boolean bigFont) {
        int length;
        int width = ((length = text.length()) - 1) * spacing;
        if (bigFont) {
            for (int index = 0; index < length; index++) {
                width += bigCharWidths[text.charAt(index) & 0xff];
            }
        } else {
            for (int index = 0; index < length; index++) {
                width += smallCharWidths[text.charAt(index) & 0xff];
            }
        }
        return width;
    }

    /**
     * Returns the characters that start at or right of position 0 and still fit in available
     * pixels, which lets a caller scroll text with a negative offset. With 4-pixel glyphs, spacing
     * 0, offset -6 and available 8, characters 0 and 1 start left of 0 and are skipped, characters
     * 2 and 3 fit, and character 4 stops the scan. Fonts 0..4 use big widths.
     */
    public final String clipText(String text, int offset, int spacing, int font, int available) {
        byte[] widths = this.smallCharWidths;
        int length;
        if ((length = text.length()) <= 0) {
            return "";
        }
        String result = "";
        if (font <= 4) {
            widths = bigCharWidths;
        }
        for (int index = 0; index < length; index++) {
            char ch;
            int advance = widths[(ch = text.charAt(index)) & 0xff] + spacing;
            if (offset >= 0) {
                if ((available -= advance) < 0) {
                    return result;
                }
                result = new StringBuffer().append(result).append(ch).toString();
            }
            offset += advance;
        }
        return result;
    }

    /**
     * Companion to clipText: returns the pen position of the first character starting at or right
     * of 0, or 0 when there is none or the text is empty. The clipText example gives 2.
     */
    public final int firstVisibleOffset(String text, int offset, int spacing, int font) {
        byte[] widths = this.smallCharWidths;
        int length;
        if ((length = text.length()) <= 0) {
            return 0;
        }
        if (font <= 4) {
            widths = bigCharWidths;
        }
        for (int index = 0; index < length; index++) {
            char ch;
            int advance = widths[(ch = text.charAt(index)) & 0xff] + spacing;
            if (offset >= 0) {
                return offset;
            }
            offset += advance;
        }
        return 0;
    }

    /**
     * Releases the current player, if any, and marks that no track is playing.
     */
    public final void stopMusic() {
        if (currentTrack != -1) {
            musicPlayers[currentTrack].release();
            currentTrack = -1;
        }
    }

    /**
     * Asking for the track already playing does nothing, and -1 only stops the music. Otherwise
     * the old track is stopped and the new one started, only when soundMode is 1 and soundEnabled
     * is true: track 0 with play(-1), the others with play(1).
     */
    public final void playMusic(int track) {
        if (track == this.currentTrack && track != -1) {
            return;
        }
        stopMusic();
        if (this.currentTrack == -1 && soundMode == 1 && track != -1 && soundEnabled) {
            if (track == 0) {
                musicPlayers[track].play(-1);
            } else {
                musicPlayers[track].play(1);
            }
            this.currentTrack = track;
        }
    }

    /**
     * Chooses soft key captions by text id, with -1 meaning none. A center caption clears both
     * side captions; otherwise left and right are set independently. The bar is hidden only when
     * all three ids are -1.
     */
    public final void setSoftLabels(int left, int right, int center) {
        softBarVisible = true;
        if (center == -1) {
            centerSoftLabel = "";
            softBarVisible = false;
            if (left == -1) {
                leftSoftLabel = "";
            } else {
                leftSoftLabel = getText(left);
                softBarVisible = true;
            }
            if (right == -1) {
                rightSoftLabel = "";
                return;
            }
            rightSoftLabel = getText(right);
            softBarVisible = true;
            return;
        }
        centerSoftLabel = getText(center);
        leftSoftLabel = "";
        rightSoftLabel = "";
    }

    /**
     * Switches to newState: drops the previous state's images and menu resources, clears key
     * state, requests garbage collection twice 100 ms apart, resets counters and the clip area,
     * then builds the new state. Unless newState is 1, 3 or already pendingState, it first parks
     * in transition state 2 with pendingState set, and state 2 calls setState(pendingState) a few
     * ticks later.
     */
    public final void setState(int newState) {
        // `running` stays false until the new state is built, so render/update code elsewhere can
        // tell a half-built state.
        running = false;
        state = newState;
        textLines = null;
        statLabels = null;
        pictureImage = null;
        commentLines = null;
        iconsImage = null;
        playerStates = null;
        goalFontImage = null;
        goalGlyphWidths = null;
        goalGlyphOffsets = null;
        if (menuScreen != null) {
            menuScreen.releaseResources();
        }
        resetKeys();
        Runtime runtime;
        (runtime = Runtime.getRuntime()).gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {}
        runtime.gc();
        ticks = 0;
        step = 0;
        selection = 0;
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        // Example: setState(200) from a menu parks in state 2 with pendingState 200. Five updates
        // later, setState(200) finds newState equal to pendingState and builds the match.
        if (newState != pendingState && newState != 1 && newState != 3) {
            showTransition = true;
        }
        if (showTransition) {
            showTransition = false;
            pendingState = newState;
            state = 2;
            setSoftLabels(-1, -1, 12);
            running = true;
            return;
        }
        // A missing splash picture goes straight to loading state 1 through a nested setState.
        if (state == 3) {
            pictureImage = loadImage("L1");
            if (pictureImage == null) {
                setState(1);
            }
        } else if (state == 1) {
            pictureImage = loadImage("L");
            iconsImage = loadImage("LEFX");
        } else if (state == 200) {
            stopMusic();
            iconsImage = loadImage("R");
            loadGoalFont();
            setSoftLabels(-1, -1, -1);
            radarOn = getFlag(5);
            commentaryOn = getFlag(6);
            matchLength = getFlag(4);
            menuScreen = null;
            softBarImage = null;
            pictureImage = loadImage("FACE");
            penaltyResults = new boolean[10];
            homeGoals = 0;
            awayGoals = 0;
            homePenaltyGoals = 0;
            awayPenaltyGoals = 0;
            clockMinutes = 0;
            clockSeconds = 0;
            clockText = "00:00";
            stoppageText = "0:00";
            currentTime = System.currentTimeMillis();
            lastTickTime = currentTime;
            clockPaused = true;
            scoreText = "0:0";
            matchPhase = 200;
            goalFlash = false;
            // Both values come from nextRandom of the current time; an odd value puts the home
            // team on the left.
            homeOnLeft = nextRandom((int) currentTime) % 2 != 0;
            commentatorFrame = nextRandom((int) currentTime) % 2;
            stoppageTime = false;
            statsShown = false;
            periodFlags = 0;
            stoppageMinute = -1;
            clockHold = -1;
            challengeResult = 0;
            idleCounter = 0;
            statLabels = wrapText(getText(105), screenWidth, 16, 0);
            // When setting 740 is 1 it becomes 2, and kitStyle and homeKit keep the values set
            // earlier, as state 223 leaves them when it hands over with setting 740 at 1.
            // Otherwise both are drawn afresh.
            if (getFlag(740) == 1) {
                setFlag(740, 2);
                saveRecords();
            } else {
                // Packs three kit options. Bit 4 is nextRandom(2); bits 2..3 are 1 + nextRandom(3);
                // bits 0..1 are nextRandom(4). Example: draws 1, 2, 3 give 16 | 12 | 3 = 31, which
                // unpacks as 1, 3, 3.
                kitStyle = nextRandom(2) << 4 | (1 + nextRandom(3)) << 2 | nextRandom(4);
                homeKit = nextRandom((int) currentTime) % 2 + 1;
            }
            difficulty = getFlag(3);
            kickoffScene = 1;
            // On an even millisecond time, stoppage is scheduled in the first half at minute 43 +
            // nextRandom(3); otherwise stoppageMinute stays -1.
            if (currentTime % 2L == 0L) {
                stoppageMinute = 43 + nextRandom(3);
                stoppageSecond = nextRandom(50);
            }
            // Example: matchLength 15 gives 166 ms per game second, so 90 game minutes take about
            // 15 real minutes. Any other value keeps the previous tickMillis.
            switch (matchLength) {
                case 3:
                    tickMillis = 33;
                    break;
                case 5:
                    tickMillis = 55;
                    break;
                case 7:
                    tickMillis = 77;
                    break;
                case 15:
                    tickMillis = 166;
                    break;
                default:
                    break;
            }
            if (board == null) {
                board = new BoardView(this);
            }
            // Two entries per unit, all starting active; loadMatch may overwrite them.
            playerStates = new boolean[board.unitCount << 1];
            for (int index = 0; index < playerStates.length; index++) {
                playerStates[index] = true;
            }
            int slot;
            // Setting 40 names the state to return to after the match. Values 7 and 144 keep no
            // saved match. Values 141, 142, 143 and 145 map to the first of 14 settings at 684,
            // 698, 712 or 726, and any other value is used as the slot unchanged. A block whose
            // first setting is 1 holds a match to resume.
            if ((slot = getFlag(40)) != 7 && slot != 144) {
                if (slot == 141) {
                    slot = 684;
                } else if (slot == 142) {
                    slot = 698;
                } else if (slot == 143) {
                    slot = 712;
                } else if (slot == 145) {
                    slot = 726;
                }
                // This first load sets homeOnLeft, kitStyle, the kits, difficulty and matchPhase
                // before setupMatch and the banner choice use them. The second load, after
                // initUnits, writes the saved statistics into the set-up board.
                if (getFlag(slot) == 1) {
                    loadMatch(slot);
                }
            }
            // A match resumed during or just before the shootout gets banner 219 and no radar;
            // every other start gets banner 215.
            if (matchPhase != 220 && matchPhase != 219) {
                showComment(215);
            } else {
                showComment(219);
                radarOn = 0;
            }
            loadFlags(homeFlag, awayFlag);
            // CPU strength grows by 15 percent of cpuSkill per difficulty level above 1, with the
            // percentage truncated first: cpuSkill 60 at difficulty 3 gives 60 + 9 × 2 = 78.
            int cpuStrength = cpuSkill + cpuSkill * 15 / 100 * (difficulty - 1 < 0 ? 0 : difficulty - 1);
            String homeKitName = new StringBuffer().append(homeShortName).append(Integer.toString(homeKit)).toString();
            // With a custom team in setting 31 (and setting 40 not 7), the home kit name is three
            // characters from customTeamCode followed by 1, so the away kit becomes 2.
            if (getFlag(31) != -1 && slot != 7) {
                homeKit = 1;
                homeKitName = new StringBuffer().append((char) (customTeamCode >> 8 & 0xff))
                        .append((char) (customTeamCode >> 16 & 0xff)).append((char) (customTeamCode >> 24 & 0xff))
                        .append(Integer.toString(homeKit)).toString();
            }
            awayKit = homeKit == 1 ? 2 : 1;
            // Skills follow the sides: the player's skill goes to the home team's side and CPU
            // strength to the other, as homeOnLeft decides.
            board.setupMatch(26, homeOnLeft ? playerSkill : cpuStrength, homeOnLeft ? cpuStrength : playerSkill, homeOnLeft,
                    kitStyle >> 4 & 3, kitStyle >> 2 & 3, kitStyle & 3, homeKitName,
                    new StringBuffer().append(awayShortName).append(Integer.toString(awayKit)).toString());
            board.initUnits(formation, tactic, true, true);
            if (slot != 7 && slot != 144 && getFlag(slot) == 1) {
                loadMatch(slot);
            }
            // Copies the active flags, all true or restored by loadMatch, onto the board's units.
            for (int index = 0; index < board.unitCount; index++) {
                board.homePlayers[index].active = playerStates[index];
                board.awayPlayers[index].active = playerStates[board.unitCount + index];
            }
            // A resumed shootout restarts the board at its saved kick scene instead of kick-off
            // scene 26.
            if (matchPhase != 220 && matchPhase != 219) {
                board.setState(26);
            } else {
                board.setState(penaltyScene);
            }
            // With setting 40 at 144, setting 37 value 8 starts straight in the shootout, and
            // value 9 starts at 45:00 trailing 0:1 with no scheduled stoppage.
            if (getFlag(40) == 144) {
                if (getFlag(37) == 8) {
                    commentId = 200;
                    radarOn = 0;
                    matchPhase = 220;
                    penaltyRound = 0;
                    homePenaltyGoals = 0;
                    awayPenaltyGoals = 0;
                    penaltyScene = homeOnLeft ? 31 : 32;
                    for (int index = 0; index < penaltyResults.length; index++) {
                        penaltyResults[index] = false;
                    }
                    board.setState(penaltyScene);
                } else if (getFlag(37) == 9) {
                    periodFlags = 1;
                    clockMinutes = 45;
                    homeGoals = 0;
                    awayGoals = 1;
                    scoreText = "0:1";
                    stoppageMinute = -1;
                    board.setStat(5, true, homeGoals);
                    board.setStat(5, false, awayGoals);
                }
            }
        } else if (state == 223) {
            stopMusic();
            menuScreen = null;
            if (board == null) {
                board = new BoardView(this);
            }
            pictureImage = loadImage("FACE");
            currentTime = System.currentTimeMillis();
            commentatorFrame = nextRandom(2);
            scene = 50;
            commentaryOn = 1;
            radarOn = 0;
            clockPaused = true;
            kitStyle = nextRandom(2) << 4 | (1 + nextRandom(3)) << 2 | nextRandom(4);
            loadGoalFont();
            goalFlash = false;
            homeKit = nextRandom((int) currentTime) % 2 + 1;
            String homeKitName = new StringBuffer().append(homeShortName).append(Integer.toString(homeKit)).toString();
            if (getFlag(31) != -1) {
                homeKit = 1;
                homeKitName = new StringBuffer().append((char) (customTeamCode >> 8 & 0xff))
                        .append((char) (customTeamCode >> 16 & 0xff)).append((char) (customTeamCode >> 24 & 0xff))
                        .append(Integer.toString(homeKit)).toString();
            }
            awayKit = homeKit == 1 ? 2 : 1;
            board.setupMatch(scene, 50, 50, true, kitStyle >> 4 & 3, kitStyle >> 2 & 3, kitStyle & 3, homeKitName,
                    new StringBuffer().append(awayShortName).append(Integer.toString(awayKit)).toString());
            showComment(229);
        } else if (state == 132) {
            menuScreen = null;
            stopMusic();
            loadGoalFont();
            commentaryOn = 0;
            radarOn = 0;
            goalFlash = false;
            setSoftLabels(-1, -1, -1);
            if (board == null) {
                board = new BoardView(this);
            }
            homeKit = nextRandom((int) currentTime) % 2 + 1;
            awayKit = homeKit == 1 ? 2 : 1;
            board.setupMatch(1, 50, 50, true, 0, 1, 0,
                    new StringBuffer().append(homeShortName).append(Integer.toString(homeKit)).toString(),
                    new StringBuffer().append(awayShortName).append(Integer.toString(awayKit)).toString());
        } else if (state == 139) {
            menuScreen = null;
            stopMusic();
            loadGoalFont();
            scene = 202;
            selection = 0;
            commentaryOn = 0;
            goalFlash = false;
            radarOn = getFlag(5);
            idleCounter = 0;
            setSoftLabels(-1, -1, -1);
            if (board == null) {
                board = new BoardView(this);
            }
            homeKit = nextRandom((int) currentTime) % 2 + 1;
            awayKit = homeKit == 1 ? 2 : 1;
            board.setupMatch(1, 50, 50, true, 0, 1, 0,
                    new StringBuffer().append(homeShortName).append(Integer.toString(homeKit)).toString(),
                    new StringBuffer().append(awayShortName).append(Integer.toString(awayKit)).toString());
        } else {
            // Every menu state shares one SubScreen, which is created along with the flag table
            // only when missing. The board is dropped to free memory.
            board = null;
            if (menuScreen == null) {
                loadFlags(-1, -1);
                menuScreen = new SubScreen(this);
            }
            menuScreen.enterState(state);
        }
        running = true;
    }

    /**
     * Called when the game is paused: during a live match it opens the pause menu on its first
     * item, as the right soft key does.
     */
    public final void onPause() {
        if (state == 200) {
            state = 202;
            selection = 203;
            menuScroll = 203;
            cursorRow = 0;
            menuTitle = getText(106);
            panelOpening = true;
            setSoftLabels(-1, 27, -1);
        }
    }

    /**
     * Saves a running match from the match, quit-confirm or exit-confirm states into the block
     * chosen by setting 40, mapped as in setState. For 144 it writes 302 into setting 44 instead,
     * and for 7 it stores nothing.
     */
    public final void saveMatch() {
        if (state == 200 || state == 209 || state == 210) {
            int slot;
            if ((slot = getFlag(40)) == 144) {
                setFlag(44, 302);
                saveRecords();
                return;
            }
            if (slot != 7) {
                if (slot == 141) {
                    slot = 684;
                } else if (slot == 142) {
                    slot = 698;
                } else if (slot == 143) {
                    slot = 712;
                } else if (slot == 145) {
                    slot = 726;
                }
                storeMatch(slot);
            }
        }
    }

    /**
     * Advances the current state by one tick. Loading, transition, replay, the live match with its
     * clock, the demo and training states, the replay bar, the pause menu, options and text pages
     * each have a branch here; all other states go to menuScreen.processInput.
     */
    public final void onUpdate() {
        ticks++;
        if (state == 3) {
            // The splash stays for 50 updates.
            if (ticks > 50) {
                setState(1);
                return;
            }
        } else if (state == 1) {
            // One loading step runs every third update. Steps 0..5 load settings, fonts, texts,
            // colors, the panel image and menu music; steps 6..11 only advance the progress bar;
            // step 12 moves on.
            if (ticks > 2) {
                ticks = 0;
                if (step == 0) {
                    language = 0;
                    nameBuffer = new StringBuffer("A");
                    nameBuffer.setLength(32);
                    // Setting 0 at 0 marks a first run: defaults are written and the name and
                    // account slots are filled with spaces.
                    if (getFlag(0) == 0) {
                        savedLanguage = -1;
                        matchLength = 5;
                        difficulty = 1;
                        commentaryOn = 1;
                        radarOn = 1;
                        setFlag(0, 1);
                        setFlag(2, 0);
                        setFlag(4, matchLength);
                        setFlag(3, difficulty);
                        setFlag(5, radarOn);
                        setFlag(6, commentaryOn);
                        setFlag(1, language);
                        setFlag(7, 0);
                        setFlag(32, 0);
                        setFlag(31, -1);
                        setFlag(34, 0);
                        setFlag(35, 0);
                        setFlag(36, 0);
                        setFlag(37, 0);
                        setFlag(38, 0);
                        setFlag(55, 16);
                        setFlag(56, 8);
                        setFlag(740, 0);
                        setFlag(684, 0);
                        setFlag(698, 0);
                        setFlag(712, 0);
                        setFlag(726, 0);
                        setFlag(11, 10);
                        // The ten name characters live in settings 12..21, and another ten in
                        // 45..54, each set to a space; setting 11 holds the name length, 10.
                        for (int index = 0; index < 10; index++) {
                            nameBuffer.setCharAt(index, ' ');
                            setFlag(12 + index, nameBuffer.charAt(index));
                        }
                        for (int index = 0; index < 10; index++) {
                            nameBuffer.setCharAt(index, ' ');
                            setFlag(45 + index, nameBuffer.charAt(index));
                        }
                        playerName = "";
                        customTeamCode = getFlag(31);
                        accountName = "";
                        accountCode = "";
                        rankingPoints = 0;
                        setFlag(741, 0);
                        // The account code uses settings 742..746 and the account name 747..757,
                        // both filled with character 32; setting 741 holds the ranking points.
                        for (int index = 0; index < 5; index++) {
                            setFlag(742 + index, 32);
                        }
                        for (int index = 0; index < 11; index++) {
                            setFlag(747 + index, 32);
                        }
                        saveRecords();
                    } else {
                        // Otherwise the stored settings are read back: the name is built from
                        // setting 11 characters starting at setting 12, and the initials from
                        // settings 28..30.
                        setFlag(2, 0);
                        language = getFlag(1);
                        savedLanguage = language;
                        saveRecords();
                        playerTeam = getFlag(8);
                        customTeamCode = getFlag(31);
                        savedFormation = getFlag(9);
                        savedTactic = getFlag(10);
                        int nameLength = getFlag(11);
                        playerName = "";
                        for (int index = 0; index < nameLength; index++) {
                            playerName = new StringBuffer().append(playerName).append((char) getFlag(12 + index)).toString();
                        }
                        playerInitials = "";
                        for (int index = 0; index < 3; index++) {
                            playerInitials = new StringBuffer().append(playerInitials).append((char) getFlag(28 + index))
                                    .toString();
                        }
                        accountCode = "";
                        for (int index = 0; index < 5; index++) {
                            accountCode = new StringBuffer().append(accountCode).append((char) getFlag(742 + index)).toString();
                        }
                        accountName = "";
                        for (int index = 0; index < 11; index++) {
                            accountName = new StringBuffer().append(accountName).append((char) getFlag(747 + index)).toString();
                        }
                    }
                }
                if (step == 1) {
                    loadFonts();
                }
                if (step == 2) {
                    loadTexts(true);
                }
                if (step == 3) {
                    // Colors are read in file order. The three values read without being kept hold
                    // their places, so the later colors line up.
                    ResourceReader reader = openData("C");
                    tableLineColor = reader.readInt();
                    bracketLineColor = reader.readInt();
                    panelFillColor = reader.readInt();
                    panelStripeColor = reader.readInt();
                    panelBorderColor = reader.readInt();
                    bracketShadeColor = reader.readInt();
                    playerMarkColor = reader.readInt();
                    splashBackColor = reader.readInt();
                    dotColor0 = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    dotColor1 = reader.readInt();
                    dotColor2 = reader.readInt();
                    dotColor3 = reader.readInt();
                    dotOutlineColor = reader.readInt();
                    pickerBlinkColor = reader.readInt();
                    pickerPickedColor = reader.readInt();
                    menuBackColor = reader.readInt();
                    gridCursorInnerColor = reader.readInt();
                    gridCursorOuterColor = reader.readInt();
                    color20 = reader.readInt();
                    bannerLineColor = reader.readInt();
                    bannerFillColor = reader.readInt();
                    reader.readInt();
                    softBarColor = reader.readInt();
                }
                if (step == 4) {
                    panelStripeImage = loadImage("BGW");
                    panelOpenWidth = 0;
                    panelOpenHeight = 0;
                    panelOpenPhase = 0;
                }
                if (step == 5) {
                    musicPlayers = new MidiPlayer[1];
                    musicPlayers[0] = loadMusic("MENU");
                    currentTrack = -1;
                }
                if (step == 12) {
                    // savedLanguage is -1 only on a first run, which goes to state 4; later runs
                    // go to state 5.
                    if (savedLanguage == -1) {
                        setState(4);
                        return;
                    }
                    setState(5);
                }
                step++;
                return;
            }
        } else if (state == 2) {
            if (ticks > 4) {
                setState(pendingState);
                return;
            }
        } else if (state == 228) {
            // Closes info state 228 and restores the banner id that was current before it opened.
            if (softKeyLeft) {
                resetKeys();
                state = 200;
                commentId = savedCommentId;
                bannerActive = false;
                setSoftLabels(-1, -1, -1);
                return;
            }
        } else {
            // Replay after a goal: it ends on the right soft key or when stepReplay(true) reports
            // the end, restoring the radar setting either way. The board still updates on this
            // tick.
            if (state == 227) {
                if (softKeyRight) {
                    resetKeys();
                    state = 200;
                    radarOn = getFlag(5);
                    board.setReplaying(false);
                    setSoftLabels(-1, -1, -1);
                }
                if (!board.stepReplay(true)) {
                    state = 200;
                    radarOn = getFlag(5);
                    board.setReplaying(false);
                    setSoftLabels(-1, -1, -1);
                }
                board.update();
                return;
            }
            if (state == 200) {
                // With setting 40 at 144, the left soft key opens info state 228 and remembers
                // commentId, but not while a banner is showing.
                if (getFlag(40) == 144 && softKeyLeft) {
                    if (bannerActive) {
                        return;
                    }
                    resetKeys();
                    state = 228;
                    savedCommentId = commentId;
                    showComment(228);
                    setSoftLabels(93, -1, -1);
                    return;
                }
                if (softKeyRight) {
                    resetKeys();
                    state = 202;
                    selection = 203;
                    menuScroll = 203;
                    cursorRow = 0;
                    menuTitle = getText(106);
                    panelOpening = true;
                    setSoftLabels(-1, 27, -1);
                }
                // Once the last lines have been passed, scrollComment(false) returns true on every
                // further tick, so the banner closes on the third of them. Banner 302 is never
                // closed this way.
                if ((commentaryOn != 0 || speakerFrame == 2) && bannerActive && commentId != 302 && scrollComment(false)) {
                    commentScrolls++;
                    if (commentScrolls > 2) {
                        bannerActive = false;
                    }
                }
                // After a banner has closed, commentary for ids 16..19 is followed by its hint,
                // and a hint for any other id is followed by the commentary for that id.
                if (!bannerActive) {
                    if (speakerFrame != 2) {
                        if (commentId == 16 || commentId == 17 || commentId == 18 || commentId == 19) {
                            showHint(commentId);
                        }
                    } else if (commentId != 16 && commentId != 17 && commentId != 18 && commentId != 19) {
                        showComment(commentId);
                    }
                }
                switch (commentId) {
                    case 212:
                        // Kick-off banners 212 and 215 hold the board until 180 ticks have passed,
                        // fire or 5 is pressed, or the left soft key is pressed after the banner
                        // has closed. Then play starts and the short 303 or 302 banner follows.
                        if (ticks <= 180 && (bannerActive || !softKeyLeft) && !keyFire && !key5) {
                            break;
                        }
                        resetKeys();
                        board.setState(2);
                        showComment(303);
                        break;
                    // Banners 213 and 217 lead to 221 and 222 once they have closed and 16 ticks
                    // have passed.
                    case 213:
                        if (!bannerActive && ticks > 16) {
                            showComment(221);
                        }
                        break;
                    case 215:
                        if (ticks <= 180 && (bannerActive || !softKeyLeft) && !keyFire && !key5) {
                            break;
                        }
                        resetKeys();
                        board.setState(kickoffScene);
                        showComment(302);
                        break;
                    case 217:
                        if (!bannerActive && ticks > 16) {
                            showComment(222);
                        }
                        break;
                    // Banner 218 leads to phase 219, which waits for a key press to start the
                    // shootout.
                    case 218:
                        if (!bannerActive && ticks > 16) {
                            showComment(219);
                            matchPhase = 219;
                            ticks = 0;
                            resetKeys();
                        }
                        break;
                    // Fire or 5 closes the short 302 and 303 banners early, but only after 16
                    // ticks.
                    case 302:
                        if (!keyFire && !key5 || !bannerActive || ticks <= 16) {
                            break;
                        }
                        bannerActive = false;
                        break;
                    case 303:
                        if (!keyFire && !key5 || !bannerActive || ticks <= 16) {
                            break;
                        }
                        bannerActive = false;
                        break;
                    default:
                        break;
                }
                switch (matchPhase) {
                    // Phase 26 holds for 180 ticks before normal play starts with board state 2.
                    case 26:
                        if (ticks > 180) {
                            matchPhase = 200;
                            board.setState(2);
                        }
                        break;
                    // Full time: board state 27 at tick 90. The first key press after 16 ticks
                    // with no banner shows the statistics. The next one updates the ranking for
                    // saved-block matches, checks the setting 37 condition when setting 40 is 144,
                    // and leaves for the state in setting 40.
                    case 214:
                        if (ticks == 90) {
                            board.setState(27);
                        }
                        if (ticks > 16 && !bannerActive && (keyFire || key5 || softKeyLeft)) {
                            resetKeys();
                            if (!statsShown) {
                                statsShown = true;
                                menuScroll = 0;
                                setSoftLabels(93, -1, -1);
                                return;
                            }
                            int slot;
                            if ((slot = getFlag(40)) != 7 && slot != 144) {
                                if (slot == 141) {
                                    slot = 684;
                                } else if (slot == 142) {
                                    slot = 698;
                                } else if (slot == 143) {
                                    slot = 712;
                                } else if (slot == 145) {
                                    slot = 726;
                                }
                                // Ranking example: from 100, a 3:1 win gives 150, then +30 for
                                // goals scored and -5 for goals conceded, 175. The stored value is
                                // clamped at 0, while rankingPoints keeps the unclamped sum.
                                // Clearing the block's first setting makes loadMatch skip this
                                // match from now on.
                                if (homeGoals > awayGoals) {
                                    rankingPoints = getFlag(741) + 50;
                                    setFlag(741, rankingPoints);
                                } else if (homeGoals < awayGoals) {
                                    rankingPoints = getFlag(741) - 35;
                                    setFlag(741, rankingPoints);
                                }
                                rankingPoints = getFlag(741) + homeGoals * 10;
                                setFlag(741, rankingPoints);
                                rankingPoints = getFlag(741) - awayGoals * 5;
                                setFlag(741, rankingPoints);
                                setFlag(741, rankingPoints < 0 ? 0 : rankingPoints);
                                setFlag(slot, 0);
                                saveRecords();
                            }
                            // Each value 0..9 of setting 37 is a condition on the board's
                            // statistics for the home side, the away side or both; when it holds,
                            // challengeResult becomes 1.
                            if (getFlag(40) == 144) {
                                switch (getFlag(37)) {
                                    case 0:
                                        if (board.getStat(4, true) >= 3) {
                                            challengeResult = 1;
                                        }
                                        break;
                                    case 1:
                                        if (board.getStat(5, true) >= 1) {
                                            challengeResult = 1;
                                        }
                                        break;
                                    case 2:
                                        if (board.getStat(5, false) <= 1) {
                                            challengeResult = 1;
                                        }
                                        break;
                                    case 3:
                                        if (board.getStat(5, false) == 0 && board.getStat(5, true) >= 2) {
                                            challengeResult = 1;
                                        }
                                        break;
                                    case 4:
                                        {
                                            int total;
                                            int share;
                                            // share is the home percentage of statistic 2, or 0
                                            // when both sides have 0; 30 against 20 gives 60,
                                            // which meets the threshold of 50.
                                            if ((share = (total = board.getStat(2, true) + board.getStat(2, false)) > 0
                                                    ? board.getStat(2, true) * 100 / total : 0) >= 50) {
                                                challengeResult = 1;
                                            }
                                            break;
                                        }
                                    case 5:
                                        if (board.getStat(0, true) <= 3 && board.getStat(1, true) == 0) {
                                            challengeResult = 1;
                                        }
                                        break;
                                    case 6:
                                        {
                                            int total;
                                            int share;
                                            if ((share = (total = board.getStat(2, true) + board.getStat(2, false)) > 0
                                                    ? board.getStat(2, true) * 100 / total : 0) >= 50
                                                    && board.getStat(5, true) > board.getStat(5, false)) {
                                                challengeResult = 1;
                                            }
                                            break;
                                        }
                                    case 7:
                                        {
                                            int total;
                                            int share;
                                            if ((share = (total = board.getStat(2, true) + board.getStat(2, false)) > 0
                                                    ? board.getStat(2, true) * 100 / total : 0) >= 50
                                                    && board.getStat(5, true) > board.getStat(5, false)
                                                    && board.getStat(5, false) == 0) {
                                                challengeResult = 1;
                                            }
                                            break;
                                        }
                                    case 8:
                                        if (board.getStat(5, true) >= 4) {
                                            challengeResult = 1;
                                        }
                                        break;
                                    case 9:
                                        if (board.getStat(5, true) > board.getStat(5, false)) {
                                            challengeResult = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            showTransition = true;
                            setState(getFlag(40));
                            return;
                        }
                        if (!statsShown && !bannerActive && ticks > 90) {
                            statsShown = true;
                            menuScroll = 0;
                            cursorRow = 0;
                            bannerActive = false;
                            setSoftLabels(93, -1, -1);
                        }
                        break;
                    // Half-time: the first key press shows the statistics, and the second restarts
                    // play with sides swapped from scene 26 and banner 212. With setting 40 at
                    // 144, setting 37 values 0 and 1 end the match here when already met.
                    case 216:
                        if (ticks > 16 && !bannerActive && (keyFire || key5 || softKeyLeft)) {
                            resetKeys();
                            if (!statsShown) {
                                menuScroll = 0;
                                cursorRow = 0;
                                statsShown = true;
                                setSoftLabels(93, -1, -1);
                                return;
                            }
                            if (getFlag(40) == 144) {
                                switch (getFlag(37)) {
                                    case 0:
                                        if (board.getStat(4, true) >= 3) {
                                            challengeResult = 1;
                                            showTransition = true;
                                            setState(getFlag(40));
                                            return;
                                        }
                                        break;
                                    case 1:
                                        if (board.getStat(5, true) >= 1) {
                                            challengeResult = 1;
                                            showTransition = true;
                                            setState(getFlag(40));
                                            return;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            swapSides(26);
                            ticks = 0;
                            matchPhase = 200;
                            statsShown = false;
                            showComment(212);
                            setSoftLabels(-1, -1, -1);
                            return;
                        }
                        if (!statsShown && ticks > 90) {
                            bannerActive = false;
                            statsShown = true;
                            menuScroll = 0;
                            cursorRow = 0;
                            setSoftLabels(93, -1, -1);
                        }
                        break;
                    // After banner 222, a key press starts the second extra half with sides
                    // swapped, from scene 2.
                    case 217:
                        if (commentId == 222 && (keyFire || key5 || softKeyLeft)) {
                            ticks = 0;
                            matchPhase = 200;
                            swapSides(2);
                            return;
                        }
                        break;
                    // Before the shootout, key presses made before the banner closes and 32 ticks
                    // pass are discarded each tick, so a press must come after both. Starting
                    // resets the tallies, the goal statistics and the results, and begins with
                    // scene 31 or 32 depending on the side.
                    case 219:
                        clockPaused = true;
                        if (!bannerActive && ticks > 32 && (keyFire || key5 || softKeyLeft)) {
                            resetKeys();
                            matchPhase = 220;
                            penaltyRound = 0;
                            homePenaltyGoals = 0;
                            awayPenaltyGoals = 0;
                            ticks = 0;
                            idleCounter = 0;
                            penaltyTaken = false;
                            board.keeperHeld = false;
                            board.setStat(5, true, 0);
                            board.setStat(5, false, 0);
                            penaltyScene = homeOnLeft ? 31 : 32;
                            radarOn = 0;
                            for (int index = 0; index < penaltyResults.length; index++) {
                                penaltyResults[index] = false;
                            }
                            board.setState(penaltyScene);
                            setSoftLabels(-1, -1, -1);
                            return;
                        }
                        resetKeys();
                        break;
                    // Shootout: after ten kicks, a setting 40 value of 144 ends the match at once;
                    // otherwise an uneven tally finishes the match with board state 33 or 34.
                    case 220:
                        clockPaused = true;
                        idleCounter++;
                        if (penaltyRound == 10) {
                            if (getFlag(40) == 144) {
                                if (board.getStat(5, true) >= 4) {
                                    challengeResult = 1;
                                }
                                showTransition = true;
                                setState(getFlag(40));
                                return;
                            }
                            if (homePenaltyGoals != awayPenaltyGoals) {
                                ticks = 0;
                                idleCounter = 0;
                                menuScroll = 0;
                                homeGoals = board.getStat(5, true);
                                awayGoals = board.getStat(5, false);
                                if (homePenaltyGoals > awayPenaltyGoals) {
                                    board.setState(33);
                                } else {
                                    board.setState(34);
                                }
                                matchPhase = 214;
                                showComment(214);
                                return;
                            }
                            // still level after five kicks each: continue with sudden death
                            homePenaltyGoals = 0;
                            awayPenaltyGoals = 0;
                            penaltyRound = 8;
                            idleCounter = 0;
                            board.setStat(5, true, 0);
                            board.setStat(5, false, 0);
                            for (int index = 0; index < penaltyResults.length; index++) {
                                penaltyResults[index] = false;
                            }
                        }
                        // The next kick starts once penaltyTaken (set by onEvent) or
                        // board.keeperHeld is true, or idleCounter passes 600, provided 20 ticks
                        // have passed and no banner shows.
                        if (ticks > 20 && (penaltyTaken || board.keeperHeld || idleCounter > 600) && !bannerActive) {
                            resetKeys();
                            penaltyRound++;
                            penaltyScene = penaltyScene == 31 ? 32 : 31;
                            board.setState(penaltyScene);
                            idleCounter = 0;
                            penaltyTaken = false;
                            goalFlash = false;
                            board.keeperHeld = false;
                        }
                        break;
                    // Coin toss for extra time: an even draw swaps sides from scene 1; an odd one
                    // keeps the sides and puts the board in state 1.
                    case 221:
                        if (commentId == 221 && (keyFire || key5 || softKeyLeft)) {
                            ticks = 0;
                            matchPhase = 200;
                            int coin;
                            if ((coin = nextRandom(100) % 2) == 0) {
                                swapSides(1);
                                break;
                            }
                            board.setState(1);
                        }
                        break;
                    default:
                        break;
                }
                // A false return from board.update drops pending key presses.
                if (!board.update()) {
                    resetKeys();
                }
                // While clockHold is above 0, nothing below runs. It counts down only in board
                // states 0..2, and reaching 0 lets the half-time check end the half without
                // waiting again.
                if (clockHold > 0) {
                    if (board.state == 0 || board.state == 1 || board.state == 2) {
                        clockHold--;
                    }
                    return;
                }
                currentTime = System.currentTimeMillis();
                // At most one game second passes per update, however late the update comes.
                if (!clockPaused && currentTime - lastTickTime > tickMillis) {
                    lastTickTime = currentTime;
                    if (clockHold < 0) {
                        // At 45 or 90 during stoppage, the main clock stands still and the added
                        // time counts down: 2:00 becomes 1:59 on the next tick.
                        if (clockMinutes != 45 && clockMinutes != 90 || !stoppageTime) {
                            clockSeconds++;
                            if (clockSeconds > 59) {
                                clockMinutes++;
                                clockSeconds = 0;
                            }
                        } else {
                            stoppageSeconds--;
                            if (stoppageSeconds < 0) {
                                stoppageMinutes--;
                                stoppageSeconds = 59;
                            }
                        }
                    }
                    // The added time appears at the scheduled moment but counts down only once the
                    // clock reaches 45 or 90, so the main clock keeps running until then.
                    if (clockMinutes == stoppageMinute && clockSeconds == stoppageSecond) {
                        stoppageMinutes = 1 + nextRandom(3);
                        stoppageSeconds = 0;
                        stoppageTime = true;
                    }
                    // Example: 7 minutes 5 seconds gives "07:05"; from 100 minutes on, the minute
                    // field has three digits.
                    if (clockMinutes < 10) {
                        clockText = new StringBuffer().append("0").append(Integer.toString(clockMinutes)).toString();
                    } else {
                        clockText = Integer.toString(clockMinutes);
                    }
                    clockText = new StringBuffer().append(clockText).append(":").toString();
                    if (clockSeconds < 10) {
                        clockText = new StringBuffer().append(clockText).append("0").append(Integer.toString(clockSeconds))
                                .toString();
                    } else {
                        clockText = new StringBuffer().append(clockText).append(Integer.toString(clockSeconds)).toString();
                    }
                    if (stoppageMinutes < 10) {
                        stoppageText = new StringBuffer().append("0").append(Integer.toString(stoppageMinutes)).toString();
                    } else {
                        stoppageText = Integer.toString(stoppageMinutes);
                    }
                    stoppageText = new StringBuffer().append(stoppageText).append(":").toString();
                    if (stoppageSeconds < 10) {
                        stoppageText = new StringBuffer().append(stoppageText).append("0")
                                .append(Integer.toString(stoppageSeconds)).toString();
                    } else {
                        stoppageText = new StringBuffer().append(stoppageText).append(Integer.toString(stoppageSeconds))
                                .toString();
                    }
                    // The first half ends at 45 once stoppage has reached 0:00. If the board is
                    // not in state 0, clockHold delays the end by 40 ticks counted in board states
                    // 0..2. The second half's stoppage is then scheduled on an even millisecond
                    // time.
                    if (clockMinutes == 45 && (periodFlags & 1) == 0) {
                        if (stoppageMinutes != 0 || stoppageSeconds != 0) {
                            return;
                        }
                        if (board.state != 0 && clockHold < 0) {
                            clockHold = 40;
                            return;
                        }
                        clockSeconds = 0;
                        periodFlags = 1;
                        clockPaused = true;
                        ticks = 0;
                        clockHold = -1;
                        matchPhase = 216;
                        stoppageTime = false;
                        stoppageMinute = -1;
                        if (currentTime % 2L == 0L) {
                            stoppageMinute = 87 + nextRandom(3);
                            stoppageSecond = nextRandom(60);
                        }
                        board.setState(27);
                        showComment(303);
                    }
                    // Full time at 90, once any stoppage has run out. Without extra time, the
                    // board shows state 33 or 34 for a winner, with the side taken from
                    // homeOnLeft, or state 27 for a draw.
                    if (clockMinutes == 90 && (periodFlags & 2) == 0) {
                        if (stoppageMinutes != 0 || stoppageSeconds != 0) {
                            return;
                        }
                        clockSeconds = 0;
                        periodFlags = 3;
                        clockPaused = true;
                        ticks = 0;
                        stoppageTime = false;
                        int extraTime = 0;
                        // A draw goes to extra time only in modes 141 and 142 whose stored round
                        // value (setting 34, 35, or 57 for mode 145) is 4..7. Mode 145 takes its
                        // effective mode from setting 38.
                        if (homeGoals == awayGoals) {
                            int slot;
                            if ((slot = getFlag(40)) == 145) {
                                slot = getFlag(38);
                                extraTime = 57;
                            } else if (slot == 141) {
                                extraTime = 34;
                            } else if (slot == 142) {
                                extraTime = 35;
                            } else if (slot == 143) {
                                extraTime = 36;
                            }
                            switch (slot) {
                                case 141:
                                case 142:
                                    switch (getFlag(extraTime)) {
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                            extraTime = 1;
                                            break;
                                        default:
                                            extraTime = 0;
                                            break;
                                    }
                                    break;
                                default:
                                    extraTime = 0;
                                    break;
                            }
                        }
                        if (extraTime == 1) {
                            board.setState(27);
                            matchPhase = 221;
                            showComment(213);
                        } else {
                            if (homeGoals > awayGoals) {
                                board.setState(homeOnLeft ? 33 : 34);
                            } else if (homeGoals < awayGoals) {
                                board.setState(homeOnLeft ? 34 : 33);
                            } else {
                                board.setState(27);
                            }
                            matchPhase = 214;
                            showComment(214);
                        }
                    }
                    // End of the first extra half at 105, followed by banner 217 and phase 217.
                    if (clockMinutes == 105 && (periodFlags & 4) == 0) {
                        periodFlags = 7;
                        clockSeconds = 0;
                        clockPaused = true;
                        ticks = 0;
                        matchPhase = 217;
                        board.setState(27);
                        showComment(217);
                    }
                    // End of extra time at 120: a winner ends the match as at 90, and a draw goes
                    // through banner 218 to the shootout.
                    if (clockMinutes == 120 && (periodFlags & 8) == 0) {
                        periodFlags = 15;
                        clockSeconds = 0;
                        clockPaused = true;
                        ticks = 0;
                        if (homeGoals != awayGoals) {
                            if (homeGoals > awayGoals) {
                                board.setState(homeOnLeft ? 33 : 34);
                            } else {
                                board.setState(homeOnLeft ? 34 : 33);
                            }
                            showComment(214);
                            matchPhase = 214;
                            return;
                        }
                        matchPhase = 218;
                        board.setState(27);
                        showComment(218);
                        return;
                    }
                }
            } else if (state == 223) {
                // In state 223 a scene ends after 300 ticks without a result, or at once when
                // challengeResult is above 40 or equal to -1. Banner 225 reports success and 226
                // failure.
                if (!clockPaused && (ticks == 300 && challengeResult == 0 || challengeResult > 40 || challengeResult == -1)) {
                    setSoftLabels(93, getFlag(740) == 0 ? 120 : 27, -1);
                    if (challengeResult > 0) {
                        showComment(225);
                    } else {
                        showComment(226);
                    }
                    ticks = 0;
                    clockPaused = true;
                }
                if (bannerActive) {
                    scrollComment(true);
                    // While a banner shows in state 223, matchPhase holds its kind: 229 is the
                    // intro, 302 a scene description and 303 the result. The right soft key leaves
                    // for state 200 while setting 740 is still 0.
                    switch (matchPhase) {
                        case 229:
                            if (softKeyLeft) {
                                resetKeys();
                                bannerActive = false;
                                showComment(scene);
                            }
                            if (getFlag(740) == 0 && softKeyRight) {
                                setFlag(740, 1);
                                saveRecords();
                                showTransition = true;
                                setState(200);
                                return;
                            }
                            break;
                        case 302:
                            {
                                // Closing the scene description starts the scene: the clock runs
                                // again and matchPhase takes the scene number.
                                if (softKeyLeft) {
                                    setSoftLabels(7, getFlag(740) == 0 ? 120 : 27, -1);
                                    bannerActive = false;
                                    matchPhase = scene;
                                    ticks = 0;
                                    clockPaused = false;
                                }
                                if (getFlag(740) == 0 && softKeyRight) {
                                    setFlag(740, 1);
                                    saveRecords();
                                    showTransition = true;
                                    setState(200);
                                    return;
                                }
                                resetKeys();
                                board.update();
                                return;
                            }
                        case 303:
                            // After a result, success advances to the next scene up to 56 and
                            // failure repeats the same one. After scene 56 the sequence ends,
                            // going to state 200 on first completion (setting 740 at 0) or to the
                            // state in setting 40.
                            if (softKeyLeft) {
                                resetKeys();
                                if (challengeResult > 0) {
                                    scene++;
                                    if (scene > 56) {
                                        if (getFlag(740) == 0) {
                                            setFlag(740, 1);
                                            saveRecords();
                                            showTransition = true;
                                            setState(200);
                                            return;
                                        }
                                        showTransition = true;
                                        setState(getFlag(40));
                                        return;
                                    }
                                    board.setState(scene);
                                } else {
                                    board.setState(scene);
                                }
                                showComment(scene);
                                setSoftLabels(93, -1, -1);
                                return;
                            }
                            if (softKeyRight) {
                                if (getFlag(740) == 0) {
                                    setFlag(740, 1);
                                    saveRecords();
                                    showTransition = true;
                                    setState(200);
                                    return;
                                }
                                showTransition = true;
                                setState(getFlag(40));
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (softKeyLeft) {
                    resetKeys();
                    showComment(scene);
                } else if (softKeyRight) {
                    resetKeys();
                    if (getFlag(740) == 0) {
                        setFlag(740, 1);
                        saveRecords();
                        showTransition = true;
                        setState(200);
                        return;
                    }
                    showTransition = true;
                    setState(getFlag(40));
                }
                if (!board.update()) {
                    resetKeys();
                    return;
                }
            } else if (state == 132) {
                // The right soft key returns to the state in setting 40, marking matchPhase 132.
                if (softKeyRight) {
                    matchPhase = 132;
                    setState(getFlag(40));
                }
                if (!board.update()) {
                    resetKeys();
                    return;
                }
            } else if (state == 139) {
                // Training menu: up and down wrap over items 0..5. Items 0..4 start a drill with
                // the listed board scene (item 2 picks 7 or 8 by the parity of ticks), and item 5
                // returns to the state in setting 40.
                if (scene == 202) {
                    if (!keyUp && !key2) {
                        if (keyDown || key8) {
                            keyDown = false;
                            key8 = false;
                            selection++;
                            selection = selection > 5 ? 0 : selection;
                        }
                    } else {
                        keyUp = false;
                        key2 = false;
                        selection--;
                        selection = selection < 0 ? 5 : selection;
                    }
                    switch (selection) {
                        case 0:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            idleCounter = 0;
                            goalFlash = false;
                            board.setState(36);
                            scene = 36;
                            return;
                        case 1:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            idleCounter = 0;
                            goalFlash = false;
                            board.setState(37);
                            scene = 37;
                            return;
                        case 2:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            scene = ticks % 2 == 0 ? 8 : 7;
                            idleCounter = 0;
                            goalFlash = false;
                            board.setState(scene);
                            return;
                        case 3:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            idleCounter = 0;
                            goalFlash = false;
                            board.setState(38);
                            scene = 38;
                            return;
                        case 4:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            idleCounter = 0;
                            goalFlash = false;
                            board.setState(29);
                            scene = 29;
                            return;
                        case 5:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            idleCounter = 0;
                            goalFlash = false;
                            matchPhase = 139;
                            setState(getFlag(40));
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // During a drill, the left soft key returns to the menu, and the drill restarts
                // after 600 idle ticks. onEvent sets the counter to 580 when the board reports a
                // different event, so a restart follows about 20 ticks later.
                if (softKeyLeft) {
                    resetKeys();
                    scene = 202;
                }
                if (idleCounter++ > 600) {
                    switch (selection) {
                        case 0:
                            board.setState(36);
                            break;
                        case 1:
                            board.setState(37);
                            break;
                        case 2:
                            board.setState(7);
                            break;
                        case 3:
                            board.setState(38);
                            break;
                        case 4:
                            board.setState(29);
                            break;
                        default:
                            break;
                    }
                    idleCounter = 0;
                    goalFlash = false;
                }
                if (!board.update()) {
                    resetKeys();
                    return;
                }
            } else if (state == 204) {
                if (softKeyRight) {
                    resetKeys();
                    state = 202;
                    selection = 204;
                    menuTitle = getText(101);
                    panelOpening = true;
                    board.setReplaying(false);
                    setSoftLabels(-1, 27, -1);
                    radarOn = getFlag(5);
                }
                if (step == 1) {
                    if (!board.stepReplay(true)) {
                        selection = 3;
                        step = 3;
                        board.setReplaying(true);
                    }
                    if (!board.update()) {
                        resetKeys();
                    }
                }
                if (keyFire || key5) {
                    if (step == 0) {
                        board.stepReplay(false);
                        if (!board.update()) {
                            resetKeys();
                        }
                    }
                    if (step == 4) {
                        board.stepReplay(true);
                        if (!board.update()) {
                            resetKeys();
                        }
                    }
                    switch (selection) {
                        case 0:
                            step = selection;
                            return;
                        case 1:
                            key5 = false;
                            keyFire = false;
                            // Pressing icon 1 while already in mode 1 switches to mode 2.
                            if (step == selection) {
                                selection = 2;
                            }
                            step = selection;
                            return;
                        case 2:
                            // Falls through to case 4, which sets the step, after clearing the
                            // keys.
                            key5 = false;
                            keyFire = false;
                        case 4:
                            step = selection;
                            break;
                        case 3:
                            key5 = false;
                            keyFire = false;
                            step = selection;
                            board.setReplaying(true);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (keyLeft || key4) {
                    key4 = false;
                    keyLeft = false;
                    selection--;
                    selection = selection < 0 ? 4 : selection;
                    return;
                }
                if (keyRight || key6) {
                    key6 = false;
                    keyRight = false;
                    selection++;
                    selection = selection > 4 ? 0 : selection;
                    return;
                }
            } else {
                // Pause menu over items 203..210. menuScroll is the id of the first visible item,
                // so with four rows visible and the cursor on the last row at 206, moving down
                // gives 207 with menuScroll 204. Down from 210 wraps to the top, and up from 203
                // wraps to 210 with menuScroll set to 210 - visibleItems + 1.
                if (state == 202) {
                    if (softKeyRight) {
                        resetKeys();
                        state = 200;
                        menuScroll = 0;
                        board.initUnits(formation, tactic, true, false);
                        setSoftLabels(-1, -1, -1);
                        return;
                    }
                    if (!keyUp && !key2) {
                        if (keyDown || key8) {
                            keyDown = false;
                            key8 = false;
                            selection++;
                            cursorRow++;
                            menuScroll = cursorRow > visibleItems - 1 ? menuScroll + 1 : menuScroll;
                            cursorRow = cursorRow > visibleItems - 1 ? visibleItems - 1 : cursorRow;
                            if (selection > 210) {
                                selection = 203;
                                menuScroll = 203;
                                cursorRow = 0;
                            }
                            if (selection == 203) {
                                menuTitle = getText(106);
                            }
                            if (selection == 204) {
                                menuTitle = getText(83);
                            }
                            if (selection == 205) {
                                menuTitle = getText(8);
                            }
                            if (selection == 206) {
                                menuTitle = getText(48);
                            }
                            if (selection == 207) {
                                menuTitle = getText(47);
                            }
                            if (selection == 208) {
                                menuTitle = getText(104);
                            }
                            if (selection == 209) {
                                menuTitle = getText(102);
                            }
                            if (selection == 210) {
                                menuTitle = getText(103);
                            }
                        }
                    } else {
                        keyUp = false;
                        key2 = false;
                        selection--;
                        cursorRow--;
                        menuScroll = cursorRow < 0 ? menuScroll - 1 : menuScroll;
                        cursorRow = cursorRow < 0 ? 0 : cursorRow;
                        if (selection < 203) {
                            selection = 210;
                            cursorRow = visibleItems - 1;
                            menuScroll = 210 - visibleItems + 1;
                        }
                        // The title is reset first and then set for the selected item.
                        menuTitle = getText(106);
                        if (selection == 203) {
                            menuTitle = getText(106);
                        }
                        if (selection == 204) {
                            menuTitle = getText(83);
                        }
                        if (selection == 205) {
                            menuTitle = getText(8);
                        }
                        if (selection == 206) {
                            menuTitle = getText(48);
                        }
                        if (selection == 207) {
                            menuTitle = getText(47);
                        }
                        if (selection == 208) {
                            menuTitle = getText(104);
                        }
                        if (selection == 209) {
                            menuTitle = getText(102);
                        }
                        if (selection == 210) {
                            menuTitle = getText(103);
                        }
                    }
                    // Items 203 and 204 to 210 act on fire, 5 or the left soft key, except tactic
                    // and formation, which change with left and right.
                    switch (selection) {
                        case 203:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            menuScroll = 0;
                            state = 200;
                            board.initUnits(formation, tactic, true, false);
                            setSoftLabels(-1, -1, -1);
                            return;
                        // Opens the replay bar in play mode with the radar hidden.
                        case 204:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            selection = 1;
                            step = selection;
                            state = 204;
                            radarOn = 0;
                            board.setReplaying(true);
                            setSoftLabels(-1, -1, -1);
                            return;
                        // The cursor position is saved so that returning from the options page
                        // restores it.
                        case 205:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            panelOpening = true;
                            menuTitle = getText(8);
                            savedCursorRow = cursorRow;
                            savedMenuScroll = menuScroll;
                            state = 205;
                            selection = 163;
                            return;
                        case 206:
                            // Tactic cycles through 0..6 and formation through 0..9; each is
                            // written to setting 10 or 9 at once.
                            if (!keyLeft && !key4) {
                                if (!keyRight && !key6) {
                                    break;
                                }
                                key6 = false;
                                keyRight = false;
                                tactic++;
                                if (tactic > 6) {
                                    tactic = 0;
                                }
                                setFlag(10, tactic);
                                return;
                            }
                            key4 = false;
                            keyLeft = false;
                            tactic--;
                            if (tactic < 0) {
                                tactic = 6;
                            }
                            setFlag(10, tactic);
                            return;
                        case 207:
                            if (!keyLeft && !key4) {
                                if (!keyRight && !key6) {
                                    break;
                                }
                                key6 = false;
                                keyRight = false;
                                formation++;
                                if (formation > 9) {
                                    formation = 0;
                                }
                                setFlag(9, formation);
                                return;
                            }
                            key4 = false;
                            keyLeft = false;
                            formation--;
                            if (formation < 0) {
                                formation = 9;
                            }
                            setFlag(9, formation);
                            return;
                        case 208:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            panelOpening = true;
                            savedCursorRow = cursorRow;
                            savedMenuScroll = menuScroll;
                            menuScroll = 0;
                            menuTitle = getText(104);
                            state = 208;
                            return;
                        case 209:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            // Confirm pages 209 and 210 show wrapped text with soft keys 1 and 2:
                            // left confirms and right returns to their pause menu item.
                            resetKeys();
                            state = 209;
                            textLines = wrapText(getText(228), screenWidth - 8, 16, 0);
                            menuTitle = getText(106);
                            setSoftLabels(1, 2, -1);
                            return;
                        case 210:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            state = 210;
                            textLines = wrapText(getText(202), screenWidth - 8, 16, 0);
                            menuTitle = getText(106);
                            setSoftLabels(1, 2, -1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (state == 205) {
                    // Options page: up and down move through the four items in the order given
                    // below, and the right soft key returns to pause menu item 205.
                    if (!keyUp && !key2) {
                        if (!keyDown && !key8) {
                            if (softKeyRight) {
                                resetKeys();
                                state = 202;
                                selection = 205;
                                menuTitle = getText(8);
                                menuScroll = savedMenuScroll;
                                cursorRow = savedCursorRow;
                                return;
                            }
                        } else {
                            keyDown = false;
                            key8 = false;
                            // Menu order: 163 sound, 1651 radar, 1652 commentary, 211 about,
                            // then back to 163.
                            switch (selection) {
                                case 163:
                                    selection = 1651;
                                    break;
                                case 211:
                                    selection = 163;
                                    break;
                                case 1651:
                                    selection = 1652;
                                    break;
                                case 1652:
                                    selection = 211;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        keyUp = false;
                        key2 = false;
                        switch (selection) {
                            case 163:
                                selection = 211;
                                break;
                            case 211:
                                selection = 1652;
                                break;
                            case 1651:
                                selection = 163;
                                break;
                            case 1652:
                                selection = 1651;
                                break;
                            default:
                                break;
                        }
                    }
                    switch (selection) {
                        case 163:
                            // The right arrow toggles sound. The left arrow turns it off only when
                            // it is on in mode 1, and on otherwise. Turning it off stops the
                            // music. After either arrow soundMode is 1, setting 2 receives it, and
                            // the records are saved.
                            if (!keyLeft && !key4) {
                                if (!keyRight && !key6) {
                                    break;
                                }
                                key6 = false;
                                keyRight = false;
                                if (!soundEnabled) {
                                    soundEnabled = true;
                                    soundMode = 1;
                                } else if (soundMode == 1) {
                                    stopMusic();
                                    soundMode = 1;
                                    soundEnabled = false;
                                } else {
                                    soundEnabled = false;
                                    soundMode = 1;
                                }
                                setFlag(2, soundMode);
                                saveRecords();
                                return;
                            }
                            key4 = false;
                            keyLeft = false;
                            if (!soundEnabled || soundMode != 1) {
                                soundEnabled = true;
                                soundMode = 1;
                            } else {
                                soundEnabled = false;
                                stopMusic();
                            }
                            setFlag(2, soundMode);
                            saveRecords();
                            return;
                        case 211:
                            if (!softKeyLeft && !keyFire && !key5) {
                                break;
                            }
                            resetKeys();
                            selection = 0;
                            state = 211;
                            // The about text is wrapped to the panel interior, using the panelX
                            // that renderFrame last set for this page.
                            textLines = wrapText(getText(201), screenWidth - (panelX << 1) - 12, 16, 0);
                            menuTitle = getText(14);
                            break;
                        case 1651:
                            if (!keyLeft && !key4 && !keyRight && !key6) {
                                break;
                            }
                            key4 = false;
                            keyLeft = false;
                            key6 = false;
                            keyRight = false;
                            // Radar and commentary toggle between 0 and 1 and are saved at once.
                            radarOn++;
                            radarOn &= 1;
                            setFlag(5, radarOn);
                            saveRecords();
                            return;
                        case 1652:
                            if (!keyLeft && !key4 && !keyRight && !key6) {
                                break;
                            }
                            key4 = false;
                            keyLeft = false;
                            key6 = false;
                            keyRight = false;
                            commentaryOn++;
                            commentaryOn &= 1;
                            setFlag(6, commentaryOn);
                            saveRecords();
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (state == 208) {
                    if (softKeyRight) {
                        resetKeys();
                        state = 202;
                        selection = 208;
                        menuTitle = getText(104);
                        menuScroll = savedMenuScroll;
                        cursorRow = savedCursorRow;
                        return;
                    }
                } else if (state == 211) {
                    if (softKeyRight) {
                        resetKeys();
                        state = 205;
                        selection = 211;
                        menuTitle = getText(8);
                        return;
                    }
                } else if (state == 209) {
                    // Confirming saves the match and leaves for state 7; the exit confirm page
                    // saves and quits instead.
                    if (softKeyLeft) {
                        resetKeys();
                        saveMatch();
                        showTransition = true;
                        setState(7);
                        return;
                    }
                    if (softKeyRight) {
                        resetKeys();
                        selection = state;
                        state = 202;
                        menuTitle = getText(102);
                        setSoftLabels(-1, 27, -1);
                        return;
                    }
                } else if (state == 210) {
                    if (softKeyLeft) {
                        saveMatch();
                        quit();
                        return;
                    }
                    if (softKeyRight) {
                        resetKeys();
                        selection = state;
                        state = 202;
                        menuTitle = getText(103);
                        setSoftLabels(-1, 27, -1);
                        return;
                    }
                } else {
                    // All other states belong to the shared SubScreen.
                    menuScreen.processInput();
                }
            }
        }
    }

    /**
     * Rebuilds the board for a new half with the sides exchanged. It copies the statistics and
     * active flags out, calls setupMatch and initUnits, then writes them back onto the rebuilt
     * board. startScene is the scene play resumes from.
     */
    private void swapSides(int startScene) {
        int homeScored = board.getStat(5, true);
        int awayScored = board.getStat(5, false);
        int homeShots = board.getStat(4, true);
        int awayShots = board.getStat(4, false);
        int homeShotsAgain = board.getStat(4, true);
        int awayShotsAgain = board.getStat(4, false);
        int homeFouls = board.getStat(7, true);
        int awayFouls = board.getStat(7, false);
        int homeCorners = board.getStat(8, true);
        int awayCorners = board.getStat(8, false);
        int homeOffsides = board.getStat(11, true);
        int awayOffsides = board.getStat(11, false);
        int homePossession = board.getStat(2, true);
        int awayPossession = board.getStat(2, false);
        int homeConversion = board.getStat(10, true);
        int awayConversion = board.getStat(10, false);
        for (int index = 0; index < board.unitCount; index++) {
            playerStates[index] = board.homePlayers[index].active;
            playerStates[board.unitCount + index] = board.awayPlayers[index].active;
        }
        homeOnLeft = !homeOnLeft;
        String homeKitName = new StringBuffer().append(homeShortName).append(Integer.toString(homeKit)).toString();
        // Same custom-team kit name as in setState.
        if (customTeamCode != -1) {
            homeKit = 1;
            homeKitName = new StringBuffer().append((char) (customTeamCode >> 8 & 0xff))
                    .append((char) (customTeamCode >> 16 & 0xff)).append((char) (customTeamCode >> 24 & 0xff))
                    .append(Integer.toString(homeKit)).toString();
        }
        board.setupMatch(startScene, homeOnLeft ? playerSkill : cpuSkill, homeOnLeft ? cpuSkill : playerSkill, homeOnLeft,
                kitStyle >> 4 & 3, kitStyle >> 2 & 3, kitStyle & 3, homeKitName,
                new StringBuffer().append(awayShortName).append(Integer.toString(awayKit)).toString());
        board.initUnits(formation, tactic, true, true);
        for (int index = 0; index < board.unitCount; index++) {
            board.homePlayers[index].active = playerStates[index];
            board.awayPlayers[index].active = playerStates[board.unitCount + index];
        }
        board.setState(startScene);
        board.setStat(5, true, homeScored);
        board.setStat(5, false, awayScored);
        board.setStat(4, true, homeShots);
        board.setStat(4, false, awayShots);
        board.setStat(4, true, homeShotsAgain);
        board.setStat(4, false, awayShotsAgain);
        board.setStat(7, true, homeFouls);
        board.setStat(7, false, awayFouls);
        board.setStat(8, true, homeCorners);
        board.setStat(8, false, awayCorners);
        board.setStat(11, true, homeOffsides);
        board.setStat(11, false, awayOffsides);
        board.setStat(2, true, homePossession);
        board.setStat(2, false, awayPossession);
        board.setStat(10, true, homeConversion);
        board.setStat(10, false, awayConversion);
    }

    /**
     * Fills a triangle row by row. Example with corners (0,0), (4,2) and (0,4): the long edge runs
     * along x 0, rows 0..3 get spans of 0, 2, 4 and 2 pixels, and the bottom row 4 is not drawn.
     */
    private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // sort the corners by y, then fill horizontal spans using 16-bit fixed point edges
        if (y1 > y2) {
            int swapX = x2;
            int swapY = y2;
            x2 = x1;
            y2 = y1;
            x1 = swapX;
            y1 = swapY;
        }
        if (y2 > y3) {
            int swapX = x3;
            int swapY = y3;
            x3 = x2;
            y3 = y2;
            x2 = swapX;
            y2 = swapY;
        }
        if (y1 > y2) {
            int swapX = x2;
            int swapY = y2;
            x2 = x1;
            y2 = y1;
            x1 = swapX;
            y1 = swapY;
        }
        // Edge deltas in x are shifted left by 16, so each per-row slope keeps a 16-bit fraction.
        int deltaX12 = x2 - x1 << 16;
        int deltaX13 = x3 - x1 << 16;
        int deltaX23 = x3 - x2 << 16;
        int deltaY12 = y2 - y1;
        int deltaY13 = y3 - y1;
        int deltaY23 = y3 - y2;
        int longEdge = x1 << 16;
        int upperSlope;
        int shortEdge;
        // A flat top (y1 == y2) starts the short edge at x2, and any zero height gives slope 0, so
        // there is no division by zero.
        if (deltaY12 != 0) {
            upperSlope = deltaX12 / deltaY12;
            shortEdge = longEdge;
        } else {
            upperSlope = 0;
            shortEdge = x2 << 16;
        }
        int longSlope;
        if (deltaY13 != 0) {
            longSlope = deltaX13 / deltaY13;
        } else {
            longSlope = 0;
        }
        int lowerSlope;
        if (deltaY23 != 0) {
            lowerSlope = deltaX23 / deltaY23;
        } else {
            lowerSlope = 0;
        }
        // The upper part follows the first short edge and the lower part the second; the long edge
        // continues across both.
        while (deltaY12 > 0) {
            int left = longEdge >> 16;
            int right;
            if ((right = shortEdge >> 16) > left) {
                graphics.fillRect(left, y1, right - left, 1);
            } else {
                graphics.fillRect(right, y1, left - right, 1);
            }
            longEdge += longSlope;
            shortEdge += upperSlope;
            deltaY12--;
            y1++;
        }
        while (deltaY23 > 0) {
            int left = longEdge >> 16;
            int right;
            if ((right = shortEdge >> 16) > left) {
                graphics.fillRect(left, y1, right - left, 1);
            } else {
                graphics.fillRect(right, y1, left - right, 1);
            }
            longEdge += longSlope;
            shortEdge += lowerSlope;
            deltaY23--;
            y1++;
        }
    }

    /**
     * Receives board events, with started true when an event begins and false when it ends. Demo
     * states 223 and 132 react only to goals (20, 21); training state 139 does too, and moves its
     * idle timer near the limit when the event differs from the drill. Events that reach the
     * switch set clockPaused to started, then show hints, commentary, goal effects or shootout
     * results.
     */
    public final void onEvent(int event, boolean started) {
        if (state == 139) {
            if (scene != event) {
                idleCounter = 580;
            }
            if (event != 20 && event != 21) {
                return;
            }
        }
        if (state == 223 && event != 20 && event != 21) {
            return;
        }
        if (state == 132 && event != 20 && event != 21) {
            return;
        }
        clockPaused = started;
        switch (event) {
            case 3:
            case 4:
            case 5:
            case 6:
                if (started) {
                    // Hints open when these events begin; commentary for 16..19 opens when they
                    // end.
                    showHint(event);
                    return;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                if (started) {
                    showHint(event);
                    return;
                }
                break;
            case 13:
            case 14:
                if (started) {
                    showHint(event);
                    return;
                }
                break;
            case 16:
            case 17:
                if (!started) {
                    showComment(event);
                    return;
                }
                break;
            case 18:
            case 19:
                if (!started) {
                    showComment(event);
                    return;
                }
                break;
            case 20:
                // A goal start turns on the goal text, takes the score from the board and rebuilds
                // scoreText. Its end switches to replay state 227 outside the demo states; in the
                // shootout the replay still starts, but the kick is recorded as scored instead of
                // commentary opening.
                goalFlash = started;
                homePenaltyGoals++;
                if (started) {
                    specialGoal = board.ownGoal;
                    if (goalFontImage != null) {
                        // The text goes at a random x that keeps it on screen, and a random y in a
                        // band starting a quarter of the way down: with a 208-pixel screen and a
                        // 40-pixel font, y is 52 + nextRandom(42).
                        goalTextX = nextRandom(screenWidth - goalTextWidth(getText(108)));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - goalFontImage.getHeight() >> 2);
                    } else {
                        goalTextX = nextRandom(screenWidth - textWidth(getText(108), 0, true));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - bigFontHeight >> 2);
                    }
                    homeGoals = board.getStat(5, true);
                    awayGoals = board.getStat(5, false);
                    scoreText = new StringBuffer().append(Integer.toString(homeGoals)).append(":")
                            .append(Integer.toString(awayGoals)).toString();
                    return;
                }
                if (state != 223 && state != 132 && state != 139) {
                    state = 227;
                    radarOn = 0;
                    board.setReplaying(true);
                    setSoftLabels(-1, 120, -1);
                    clockPaused = true;
                    if (matchPhase == 220) {
                        ticks = 0;
                        idleCounter = 0;
                        penaltyTaken = true;
                        penaltyResults[penaltyRound] = true;
                        return;
                    }
                    showComment(event);
                    return;
                }
                return;
            case 21:
                goalFlash = started;
                awayPenaltyGoals++;
                if (started) {
                    // Starting ticks at 15 makes the next reposition check, (ticks & 15) == 1,
                    // come two ticks later.
                    ticks = 15;
                    specialGoal = board.ownGoal;
                    if (goalFontImage != null) {
                        goalTextX = nextRandom(screenWidth - goalTextWidth(getText(108)));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - goalFontImage.getHeight() >> 2);
                    } else {
                        goalTextX = nextRandom(screenWidth - textWidth(getText(108), 0, true));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - bigFontHeight >> 2);
                    }
                    homeGoals = board.getStat(5, true);
                    awayGoals = board.getStat(5, false);
                    scoreText = new StringBuffer().append(Integer.toString(homeGoals)).append(":")
                            .append(Integer.toString(awayGoals)).toString();
                    return;
                }
                if (state != 223 && state != 132 && state != 139) {
                    state = 227;
                    radarOn = 0;
                    board.setReplaying(true);
                    setSoftLabels(-1, 120, -1);
                    clockPaused = true;
                    if (matchPhase == 220) {
                        ticks = 0;
                        idleCounter = 0;
                        penaltyTaken = true;
                        penaltyResults[penaltyRound] = true;
                        return;
                    }
                    showComment(event);
                    return;
                }
                return;
            // Events 22 and 23 restart the clock whatever started says. In the shootout they
            // record the kick as not scored; otherwise they open commentary.
            case 22:
            case 23:
                clockPaused = false;
                if (started) {
                    if (matchPhase == 220) {
                        ticks = 0;
                        idleCounter = 0;
                        penaltyTaken = true;
                        penaltyResults[penaltyRound] = false;
                    }
                    if (matchPhase == 220) {
                        return;
                    }
                    showComment(event);
                    return;
                }
                break;
            case 24:
            case 25:
                if (started) {
                    showHint(event);
                }
                break;
            case 29:
            case 30:
                if (started) {
                    showHint(event);
                    return;
                }
                break;
            // Event 35 only unpauses the clock.
            case 35:
                clockPaused = false;
                return;
            default:
                break;
        }
    }

    // A team's strength plus a random bonus of up to half of it, for matches the menus simulate.
    public final int rollStrength(int strength) {
        return strength + nextRandom(strength / 2 + 1);
    }

    /**
     * Indexes the F flag data. The first pass walks every record (base color int, shape count
     * byte, then per shape a type byte, a color int and 4, 4, 2 or 6 coordinate bytes for types
     * 0..3) to fill flagOffsets; a record with one rectangle takes 4 + 1 + 1 + 8 = 14 bytes. With
     * two indexes, the home and away flags are then decoded into arrays and the reader is
     * released; with -1, the reader stays for drawFlag.
     */
    private void loadFlags(int homeIndex, int awayIndex) {
        flagReader = openData("F");
        byte count = flagReader.readByte();
        flagOffsets = new int[count];
        int offset = 1;
        for (int flag = 0; flag < count; flag++) {
            flagOffsets[flag] = offset;
            flagReader.readInt();
            offset += 4;
            byte shapes = flagReader.readByte();
            offset++;
            for (int shape = 0; shape < shapes; shape++) {
                offset++;
                switch (flagReader.readByte()) {
                    case 0:
                        offset += 8;
                        flagReader.skip(8);
                        break;
                    case 1:
                        offset += 8;
                        flagReader.skip(8);
                        break;
                    case 2:
                        offset += 6;
                        flagReader.skip(6);
                        break;
                    case 3:
                        offset += 10;
                        flagReader.skip(10);
                        break;
                    default:
                        break;
                }
            }
        }
        // Only this branch frees the reader, so drawFlag works only after a loadFlags(-1, -1)
        // call, which setState makes when it creates the menu screen.
        if (homeIndex != -1 && awayIndex != -1) {
            flagShapeCounts = new int[2];
            flagBaseColors = new int[2];
            // The reader seeks by resetting position to 0 and skipping forward to the record.
            flagReader.position = 0;
            flagReader.skip(flagOffsets[homeIndex]);
            flagBaseColors[0] = flagReader.readInt();
            flagShapeCounts[0] = flagReader.readByte();
            flagReader.position = 0;
            flagReader.skip(flagOffsets[awayIndex]);
            flagBaseColors[1] = flagReader.readInt();
            flagShapeCounts[1] = flagReader.readByte();
            // Both arrays are sized for whichever flag has more shapes.
            int maxShapes = flagShapeCounts[0] > flagShapeCounts[1] ? flagShapeCounts[0] : flagShapeCounts[1];
            flagShapeTypes = new byte[2][maxShapes];
            flagShapeColors = new int[2][maxShapes];
            flagX1 = new byte[2][maxShapes];
            flagY1 = new byte[2][maxShapes];
            flagX2 = new byte[2][maxShapes];
            flagY2 = new byte[2][maxShapes];
            flagX3 = new byte[2][maxShapes];
            flagY3 = new byte[2][maxShapes];
            for (int side = 0; side < 2; side++) {
                flagReader.position = 0;
                flagReader.skip(flagOffsets[side == 0 ? homeIndex : awayIndex]);
                flagReader.readInt();
                flagReader.readByte();
                for (int shape = 0; shape < flagShapeCounts[side]; shape++) {
                    flagShapeTypes[side][shape] = flagReader.readByte();
                    flagShapeColors[side][shape] = flagReader.readInt();
                    switch (flagShapeTypes[side][shape]) {
                        case 0:
                            flagX1[side][shape] = flagReader.readByte();
                            flagY1[side][shape] = flagReader.readByte();
                            flagX2[side][shape] = flagReader.readByte();
                            flagY2[side][shape] = flagReader.readByte();
                            break;
                        case 1:
                            flagX1[side][shape] = flagReader.readByte();
                            flagY1[side][shape] = flagReader.readByte();
                            flagX2[side][shape] = flagReader.readByte();
                            flagY2[side][shape] = flagReader.readByte();
                            break;
                        case 2:
                            flagX1[side][shape] = flagReader.readByte();
                            flagY1[side][shape] = flagReader.readByte();
                            break;
                        case 3:
                            flagX1[side][shape] = flagReader.readByte();
                            flagY1[side][shape] = flagReader.readByte();
                            flagX2[side][shape] = flagReader.readByte();
                            flagY2[side][shape] = flagReader.readByte();
                            flagX3[side][shape] = flagReader.readByte();
                            flagY3[side][shape] = flagReader.readByte();
                            break;
                        default:
                            break;
                    }
                }
            }
            flagReader = null;
            flagOffsets = null;
            return;
        }
    }

    /**
     * Draws a decoded match flag: a black 1-pixel shadow to the left and below, the base color,
     * then the shapes relative to (x, y) and clipped to the flag. Shape 0 is a filled rectangle, 1
     * a line, 2 a single pixel and 3 a triangle.
     */
    private void drawTeamFlag(Graphics graphics, int x, int y, int width, int height, boolean home) {
        int side = home ? 0 : 1;
        graphics.setClip(x - 1, y, width + 1, height + 1);
        graphics.setColor(0);
        graphics.fillRect(x - 1, y + 1, width, height);
        graphics.setClip(x, y, width, height);
        graphics.setColor(flagBaseColors[side]);
        graphics.fillRect(x, y, width, height);
        for (int shape = 0; shape < flagShapeCounts[side]; shape++) {
            graphics.setColor(flagShapeColors[side][shape]);
            switch (flagShapeTypes[side][shape]) {
                case 0:
                    graphics.fillRect(x + flagX1[side][shape], y + flagY1[side][shape], flagX2[side][shape], flagY2[side][shape]);
                    break;
                case 1:
                    graphics.drawLine(x + flagX1[side][shape], y + flagY1[side][shape], x + flagX2[side][shape],
                            y + flagY2[side][shape]);
                    break;
                case 2:
                    graphics.fillRect(x + flagX1[side][shape], y + flagY1[side][shape], 1, 1);
                    break;
                case 3:
                    fillTriangle(graphics, x + flagX1[side][shape], y + flagY1[side][shape], x + flagX2[side][shape],
                            y + flagY2[side][shape], x + flagX3[side][shape], y + flagY3[side][shape]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws flag number flag straight from the F data, in the same layout as drawTeamFlag. Indexes
     * at or past the table size draw nothing. A negative index draws flag -flag darkened by
     * halving each channel, with the mask clearing bits the shift moves across channels: 0xFF8040
     * becomes 0x7F4020.
     */
    public final void drawFlag(Graphics graphics, int x, int y, int width, int height, int flag) {
        if (flag >= flagOffsets.length) {
            return;
        }
        int shift = 0;
        int mask = 16777215;
        // a negative index draws the flag with darkened colors
        if (flag < 0) {
            flag = -flag;
            shift = 1;
            mask = 8355711;
        }
        flagReader.position = 0;
        flagReader.skip(flagOffsets[flag]);
        // clipTo keeps the flag inside the area held in clipX..clipHeight.
        clipTo(graphics, x - 1, y, width + 1, height + 1);
        graphics.setColor(0);
        graphics.fillRect(x - 1, y + 1, width, height);
        graphics.setColor(flagReader.readInt() >> shift & mask);
        graphics.fillRect(x, y, width, height);
        byte shapes = flagReader.readByte();
        for (int shape = 0; shape < shapes; shape++) {
            switch (flagReader.readByte()) {
                case 0:
                    graphics.setColor(flagReader.readInt() >> shift & mask);
                    graphics.fillRect(x + flagReader.readByte(), y + flagReader.readByte(), flagReader.readByte(),
                            flagReader.readByte());
                    break;
                case 1:
                    graphics.setColor(flagReader.readInt() >> shift & mask);
                    graphics.drawLine(x + flagReader.readByte(), y + flagReader.readByte(), x + flagReader.readByte(),
                            y + flagReader.readByte());
                    break;
                case 2:
                    graphics.setColor(flagReader.readInt() >> shift & mask);
                    graphics.fillRect(x + flagReader.readByte(), y + flagReader.readByte(), 1, 1);
                    break;
                case 3:
                    graphics.setColor(flagReader.readInt() >> shift & mask);
                    fillTriangle(graphics, x + flagReader.readByte(), y + flagReader.readByte(), x + flagReader.readByte(),
                            y + flagReader.readByte(), x + flagReader.readByte(), y + flagReader.readByte());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints the current state. The soft bar is drawn last unless a branch returned early, which
     * happens while a panel opens; drawPanel then draws the bar itself.
     */
    public final void renderFrame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (state == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(pictureImage, screenWidth - pictureImage.getWidth() >> 1,
                    screenHeight - pictureImage.getHeight() >> 1, 20);
        } else if (state == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int top = screenHeight - pictureImage.getHeight() >> 1;
            graphics.drawImage(pictureImage, screenWidth - pictureImage.getWidth() >> 1, top, 20);
            if (iconsImage != null) {
                int barOffset;
                // The picture offset and the bar position depend on which of three sizes the LEFX
                // image has.
                if (iconsImage.getWidth() == 202) {
                    barOffset = 10;
                    top += 42;
                } else if (iconsImage.getWidth() == 134) {
                    barOffset = 7;
                    top += 27;
                } else {
                    barOffset = 3;
                    top += 20;
                }
                int barX = barOffset + (screenWidth - pictureImage.getWidth() >> 1);
                // Only the part of the bar image right of the progress point is drawn: at step 6
                // with a 134-pixel image, drawing starts 67 pixels in.
                int percent = step * 100 / 12;
                graphics.setClip(barX + iconsImage.getWidth() * percent / 100, top, iconsImage.getWidth(),
                        iconsImage.getHeight());
                graphics.drawImage(iconsImage, barX, top, 20);
            } else {
                graphics.setColor(16711680);
                int progress;
                // Without the image, a 4-pixel bar shows step + 1 twelfths of the screen width.
                if ((progress = step + 1) > 12) {
                    progress = 12;
                }
                graphics.fillRect(0, screenHeight - 4, screenWidth * progress / 12, 4);
            }
        } else if (state == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Before a board state the screen is cleared to black; for other target states it is
            // not cleared here.
            if (pendingState == 200 || pendingState == 223 || pendingState == 132 || pendingState == 139) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (softBarImage != null) {
                graphics.drawImage(softBarImage, screenWidth - softBarImage.getWidth() >> 1,
                        screenHeight - softBarImage.getHeight(), 20);
            } else {
                graphics.setColor(14079702);
                graphics.fillRect(0, screenHeight - softBarHeight, screenWidth, softBarHeight);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - softBarHeight - 1, screenWidth, 1);
            }
        } else if (state == 228) {
            board.paint(graphics);
            drawBanner(graphics);
        } else if (state == 227) {
            board.paint(graphics);
            if (iconsImage != null) {
                // The icon image has six columns and two rows. The blinking icon uses column 5; on
                // alternate halves of each 8-tick cycle the x shift points one column past the
                // image, so nothing shows and the icon blinks.
                int iconWidth = iconsImage.getWidth() / 6;
                int iconHeight = iconsImage.getHeight() >> 1;
                int iconX = screenWidth - iconWidth - 2;
                graphics.setClip(iconX, 2, iconWidth, iconHeight);
                graphics.drawImage(iconsImage, iconX - iconWidth * 5 - ((ticks & 7) > 3 ? 0 : iconWidth), 2, 20);
            }
        } else if (state == 200) {
            board.paint(graphics);
            if (matchPhase == 220) {
                // The shootout panel fits a flag, a three-letter name and five columns of marks.
                // Kicks alternate between the home row and the away row, and each pair after the
                // first moves one column right.
                panelWidth = 28 + textWidth("WWW", 0, false) + 5 * (textWidth("X", 0, false) + 4);
                panelX = 4;
                panelHeight = 32;
                panelY = 4;
                int rowY = panelY + 1;
                int flagX = panelX + 4;
                drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, true);
                if (panelOpening) {
                    return;
                }
                drawTeamFlag(graphics, flagX, rowY - 2 + 3, 12, 10, true);
                drawTeamFlag(graphics, flagX, rowY - 2 + 3 + 16, 12, 10, false);
                int nameX = flagX + 16;
                drawText(graphics, homeShortName, nameX, rowY + (16 - this.smallFontHeight >> 1), 0, 16, 0, 0);
                drawText(graphics, awayShortName, nameX, rowY + (16 - this.smallFontHeight >> 1) + 16, 0, 16, 0, 0);
                int markX = nameX + (textWidth("WWW", 0, false) + 4);
                for (int kick = 0; kick < penaltyRound; kick++) {
                    markX += kick > 1 && kick % 2 == 0 ? textWidth("X", 0, false) + 4 : 0;
                    drawText(graphics, penaltyResults[kick] ? "X" : "O", markX,
                            rowY + (16 - this.smallFontHeight >> 1) + (kick % 2 != 0 ? 16 : 0), 0, 16, 0, 0);
                }
            } else {
                // The clock is placed so that a time up to "000:00" fits at the right; stoppage
                // time goes below it in the small font.
                int clockX = screenWidth - textWidth("000:00", 0, true) - 4;
                drawText(graphics, clockText, clockX, 4, 0, 0, 0, 0);
                if (stoppageTime) {
                    int stoppageY = 4 + bigFontHeight;
                    drawText(graphics, stoppageText, clockX + (textWidth("00:00", 0, true) - textWidth("00:00", 0, false)),
                            stoppageY, 0, 20, 0, 0);
                }
                // Left to right: home name, home flag, score, away flag, away name.
                drawText(graphics, homeShortName, 4, 4 + (bigFontHeight - this.smallFontHeight - 1), 0, 16, 0, 0);
                int homeFlagX = 4 + (textWidth(homeShortName, 0, false) + 4);
                drawTeamFlag(graphics, homeFlagX, 4 + (bigFontHeight - 10 >> 1), 12, 10, true);
                int scoreX = homeFlagX + 16;
                drawText(graphics, scoreText, scoreX, 4, 0, 0, 0, 0);
                int awayFlagX = scoreX + (textWidth(scoreText, 0, true) + 4);
                drawTeamFlag(graphics, awayFlagX, 4 + (bigFontHeight - 10 >> 1), 12, 10, false);
                drawText(graphics, awayShortName, awayFlagX + 16, 4 + (bigFontHeight - this.smallFontHeight - 1), 0, 16, 0, 0);
            }
            if (goalFlash) {
                // The goal text switches every four ticks between font 0 and font 4, and moves
                // every 16 ticks.
                int fontVariant;
                if ((ticks & 7) > 3) {
                    fontVariant = 4;
                } else {
                    fontVariant = 0;
                }
                if ((ticks & 0xf) == 1) {
                    if (goalFontImage != null) {
                        goalTextX = nextRandom(screenWidth - goalTextWidth(getText(108)));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - goalFontImage.getHeight() >> 2);
                    } else {
                        goalTextX = nextRandom(screenWidth - textWidth(getText(108), 0, true));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - bigFontHeight >> 2);
                    }
                }
                if (goalFontImage != null) {
                    drawGoalText(graphics, goalTextX, goalTextY, getText(108));
                } else {
                    drawText(graphics, getText(108), goalTextX, goalTextY, 0, 0 + fontVariant, 0, 0);
                }
            }
            drawBanner(graphics);
            // The "}" glyph is drawn at the bottom left when setting 40 is 144.
            if (getFlag(40) == 144) {
                drawText(graphics, "}", 2, screenHeight - bigFontHeight, 0, 0, 0, 0);
            }
            switch (matchPhase) {
                case 214:
                case 216:
                    if (statsShown) {
                        drawStats(graphics);
                    }
                    break;
                default:
                    break;
            }
        } else if (state == 223) {
            board.paint(graphics);
            if (goalFlash) {
                int fontVariant;
                if ((ticks & 7) > 3) {
                    fontVariant = 4;
                } else {
                    fontVariant = 0;
                }
                if ((ticks & 0xf) == 1) {
                    if (goalFontImage != null) {
                        goalTextX = nextRandom(screenWidth - goalTextWidth(getText(108)));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - goalFontImage.getHeight() >> 2);
                    } else {
                        goalTextX = nextRandom(screenWidth - textWidth(getText(108), 0, true));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - bigFontHeight >> 2);
                    }
                }
                if (goalFontImage != null) {
                    drawGoalText(graphics, goalTextX, goalTextY, getText(108));
                } else {
                    drawText(graphics, getText(108), goalTextX, goalTextY, 0, 0 + fontVariant, 0, 0);
                }
            }
            drawBanner(graphics);
        } else if (state == 132) {
            board.paint(graphics);
            if (goalFlash) {
                int fontVariant;
                if ((ticks & 7) > 3) {
                    fontVariant = 4;
                } else {
                    fontVariant = 0;
                }
                if ((ticks & 0xf) == 1) {
                    if (goalFontImage != null) {
                        goalTextX = nextRandom(screenWidth - goalTextWidth(getText(108)));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - goalFontImage.getHeight() >> 2);
                    } else {
                        goalTextX = nextRandom(screenWidth - textWidth(getText(108), 0, true));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - bigFontHeight >> 2);
                    }
                }
                if (goalFontImage != null) {
                    drawGoalText(graphics, goalTextX, goalTextY, getText(108));
                } else {
                    drawText(graphics, getText(108), goalTextX, goalTextY, 0, 0 + fontVariant, 0, 0);
                }
            }
            drawText(graphics, "}", screenWidth - textWidth("}", 0, true) - 2, screenHeight - bigFontHeight, 0, 0, 0, 0);
        } else if (state == 139) {
            board.paint(graphics);
            if (goalFlash) {
                int fontVariant;
                if ((ticks & 7) > 3) {
                    fontVariant = 4;
                } else {
                    fontVariant = 0;
                }
                if ((ticks & 0xf) == 1) {
                    if (goalFontImage != null) {
                        goalTextX = nextRandom(screenWidth - goalTextWidth(getText(108)));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - goalFontImage.getHeight() >> 2);
                    } else {
                        goalTextX = nextRandom(screenWidth - textWidth(getText(108), 0, true));
                        goalTextY = (screenHeight >> 2) + nextRandom(screenHeight - bigFontHeight >> 2);
                    }
                }
                if (goalFontImage != null) {
                    drawGoalText(graphics, goalTextX, goalTextY, getText(108));
                } else {
                    drawText(graphics, getText(108), goalTextX, goalTextY, 0, 0 + fontVariant, 0, 0);
                }
            }
            if (scene != 202) {
                drawText(graphics, "}", 2, screenHeight - bigFontHeight, 0, 0, 0, 0);
                return;
            }
            // Training menu panel: 4 or 16 pixels from the sides depending on screen width, and 96
            // or 128 pixels high depending on screen height.
            panelX = screenWidth < 176 ? 4 : 16;
            panelWidth = screenWidth - (panelX << 1);
            panelHeight = screenHeight < 160 ? 96 : 128;
            panelY = screenHeight - panelHeight >> 1;
            drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, true);
            if (panelOpening) {
                return;
            }
            byte lineHeight = this.smallFontHeight;
            int itemY = panelY + (16 - lineHeight >> 1) + (screenHeight < 160 ? 0 : 16);
            drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(35), false, 16);
            itemY += 16;
            drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(36), false, 16);
            itemY += 16;
            drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(37), false, 16);
            itemY += 16;
            drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(38), false, 16);
            itemY += 16;
            drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(39), false, 16);
            itemY += 16;
            // The exit item uses text 10 when text 241 is too wide for the panel.
            int exitTextId = panelWidth <= textWidth(getText(241), 0, false) ? 10 : 241;
            drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(exitTextId), false, 16);
            int firstY = panelY + (16 - lineHeight >> 1) + (screenHeight < 160 ? 0 : 16);
            // The selected item is drawn again on top with selected set, which switches it to the
            // highlight font.
            switch (this.selection) {
                case 0:
                    drawMenuItem(graphics, 0, firstY, screenWidth, lineHeight, "<>", getText(35), true, 16);
                    break;
                case 1:
                    drawMenuItem(graphics, 0, firstY + 16, screenWidth, lineHeight, "<>", getText(36), true, 16);
                    break;
                case 2:
                    drawMenuItem(graphics, 0, firstY + 32, screenWidth, lineHeight, "<>", getText(37), true, 16);
                    break;
                case 3:
                    drawMenuItem(graphics, 0, firstY + 48, screenWidth, lineHeight, "<>", getText(38), true, 16);
                    break;
                case 4:
                    drawMenuItem(graphics, 0, firstY + 64, screenWidth, lineHeight, "<>", getText(39), true, 16);
                    break;
                case 5:
                    drawMenuItem(graphics, 0, firstY + 80, screenWidth, lineHeight, "<>", getText(exitTextId), true, 16);
                    break;
                default:
                    break;
            }
        } else if (state == 204) {
            board.paint(graphics);
            drawText(graphics, "}", screenWidth - textWidth("}", 0, true) - 2, screenHeight - bigFontHeight, 0, 0, 0, 0);
            if (iconsImage != null) {
                int iconWidth = iconsImage.getWidth() / 6;
                int iconHeight = iconsImage.getHeight() >> 1;
                int gap = iconWidth;
                // The five icons are centered with a gap of one icon width between them, and the
                // selected icon is drawn again from the second row of the image.
                int startX = screenWidth - 5 * iconWidth - 4 * gap >> 1;
                int iconY = screenHeight - iconHeight - 4;
                graphics.setClip(0, iconY, screenWidth, iconHeight);
                for (int icon = 0; icon < 5; icon++) {
                    int iconX = startX + icon * (iconWidth + gap);
                    graphics.setClip(iconX, iconY, iconWidth, iconHeight);
                    graphics.drawImage(iconsImage, iconX - icon * iconWidth, iconY, 20);
                }
                graphics.setClip(startX + this.selection * (iconWidth + gap), iconY, iconWidth, iconHeight);
                graphics.drawImage(iconsImage, startX + this.selection * (iconWidth + gap) - this.selection * iconWidth,
                        iconY - iconHeight, 20);
                int blinkX = screenWidth - iconWidth - 2;
                graphics.setClip(blinkX, 2, iconWidth, iconHeight);
                graphics.drawImage(iconsImage, blinkX - iconWidth * 5 - ((ticks & 7) > 3 ? 0 : iconWidth), 2, 20);
            }
        } else if (state == 202) {
            // Pause menu layout: a 160-pixel panel shows eight items. If it overlaps the title or
            // the soft bar, it shrinks to whole rows: on a 160-pixel screen with a 12-pixel big
            // font it becomes 118, then five rows plus two, 112 pixels at y 24.
            drawMenuBackground(graphics);
            panelX = 8;
            panelWidth = screenWidth - (panelX << 1);
            panelHeight = 160;
            panelY = screenHeight - panelHeight >> 1;
            int titleHeight = bigFontHeight + 8;
            this.visibleItems = panelHeight / 16 - 2;
            if (panelY < titleHeight || panelHeight > screenHeight - titleHeight - 16 - 6) {
                panelHeight = screenHeight - titleHeight - 16 - 6;
                this.visibleItems = panelHeight / 16 - 2;
                this.visibleItems = this.visibleItems < 0 ? 1 : this.visibleItems;
                panelHeight = (this.visibleItems + 2) * 16;
                panelY = screenHeight - panelHeight >> 1;
            }
            drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, true);
            if (panelOpening) {
                return;
            }
            byte lineHeight = this.smallFontHeight;
            int itemY = panelY + 1 + 16 + (16 - lineHeight >> 1);
            int offset = 0;
            int remaining = this.visibleItems;
            // The loop ends only after visibleItems rows have matched ids 203..210, so menuScroll
            // must leave that many ids up to 210. Ids below 203 are stepped over, so a menuScroll
            // of 0 still works.
            while (remaining > 0) {
                if (menuScroll + offset == 203) {
                    drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(101), this.selection == 203, 16);
                    itemY += 16;
                    remaining--;
                    offset++;
                    continue;
                }
                if (menuScroll + offset == 204) {
                    drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(83), this.selection == 204, 16);
                    itemY += 16;
                    remaining--;
                    offset++;
                    continue;
                }
                if (menuScroll + offset == 205) {
                    drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(8), this.selection == 205, 16);
                    itemY += 16;
                    remaining--;
                    offset++;
                    continue;
                }
                if (menuScroll + offset == 206) {
                    drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "", getText(61 + tactic), this.selection == 206, 16);
                    itemY += 16;
                    remaining--;
                    offset++;
                    continue;
                }
                if (menuScroll + offset == 207) {
                    drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "", getText(51 + formation), this.selection == 207,
                            16);
                    itemY += 16;
                    remaining--;
                    offset++;
                    continue;
                }
                if (menuScroll + offset == 208) {
                    drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(104), this.selection == 208, 16);
                    itemY += 16;
                    remaining--;
                    offset++;
                    continue;
                }
                if (menuScroll + offset == 209) {
                    drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(102), this.selection == 209, 16);
                    itemY += 16;
                    remaining--;
                    offset++;
                    continue;
                }
                if (menuScroll + offset == 210) {
                    drawMenuItem(graphics, 0, itemY, screenWidth, lineHeight, "<>", getText(103), this.selection == 210, 16);
                    itemY += 16;
                    remaining--;
                    offset++;
                    continue;
                }
                offset++;
            }
            // Arrows at the top and bottom show that the list is longer than the window.
            if (this.visibleItems < 8) {
                drawText(graphics, "{", 0, panelY + 1 + (16 - lineHeight >> 1), 0, 16, 1, screenWidth - textWidth("{", 0, false));
                drawText(graphics, "}", 0, itemY, 0, 16, 1, screenWidth - textWidth("}", 0, false));
            }
        } else if (state == 205) {
            drawMenuBackground(graphics);
            panelX = 4;
            panelWidth = screenWidth - (panelX << 1);
            panelHeight = 96;
            panelY = screenHeight - panelHeight >> 1;
            drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, true);
            if (panelOpening) {
                return;
            }
            int itemX = panelX << 1;
            byte lineHeight = this.smallFontHeight;
            int itemY = panelY + 16 + (16 - lineHeight >> 1);
            // Sound shows text 19 when off, 21 in mode 1 and 20 otherwise.
            String soundLabel = !soundEnabled ? getText(19) : soundMode == 1 ? getText(21) : getText(20);
            drawMenuItem(graphics, itemX, itemY, screenWidth - (itemX << 1), lineHeight, getText(22), soundLabel,
                    this.selection == 163, 16);
            itemY += 16;
            drawMenuItem(graphics, itemX, itemY, screenWidth - (itemX << 1), lineHeight, getText(16),
                    radarOn > 0 ? getText(18) : getText(19), this.selection == 1651, 16);
            itemY += 16;
            drawMenuItem(graphics, itemX, itemY, screenWidth - (itemX << 1), lineHeight, getText(17),
                    commentaryOn > 0 ? getText(18) : getText(19), this.selection == 1652, 16);
            itemY += 16;
            drawMenuItem(graphics, itemX, itemY, screenWidth - (itemX << 1), lineHeight, getText(14), "",
                    this.selection == 211, 16);
        } else if (state == 208) {
            drawMenuBackground(graphics);
            drawStats(graphics);
        } else if (state != 211 && state != 209 && state != 210) {
            menuScreen.paint(graphics);
        } else {
            drawMenuBackground(graphics);
            // Text page: lines are smallFontHeight + 3 apart. When they do not fit, the window
            // shrinks and the up and down flags read here scroll it one line per painted frame:
            // with 13-pixel rows, 20 lines and a 208-pixel screen, the area is 144 pixels, 11
            // lines show, and selection stops at 9.
            int lineStep = this.smallFontHeight + 3;
            int length;
            int textHeight = (length = textLines.length) * lineStep - 3;
            int maxHeight = screenHeight - 32 - 6;
            int areaHeight;
            int top;
            if (textHeight > maxHeight) {
                areaHeight = screenHeight - 32 - 6 - (lineStep << 1);
                top = (screenHeight - areaHeight / lineStep * lineStep - lineStep >> 1) + 3;
            } else {
                top = (areaHeight = screenHeight) - textHeight - lineStep >> 1;
            }
            int lineY = top + (lineStep >> 1);
            int firstLine;
            if (textHeight > areaHeight) {
                if (keyUp || key2) {
                    this.selection--;
                    if (this.selection < 0) {
                        this.selection = 0;
                    }
                }
                int linesShown = areaHeight / lineStep;
                if (keyDown || key8) {
                    this.selection++;
                    if (this.selection >= textLines.length - linesShown) {
                        this.selection = textLines.length - linesShown;
                    }
                }
                length = linesShown + this.selection;
                firstLine = this.selection;
            } else {
                firstLine = 0;
                this.selection = 0;
            }
            panelX = 8;
            panelWidth = screenWidth - (panelX << 1);
            // The panel spans the shown lines plus one line above them and one below.
            panelHeight = lineStep * (length - firstLine + 2);
            panelY = screenHeight - panelHeight >> 1;
            drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, false);
            if (panelOpening) {
                return;
            }
            if (this.selection > 0) {
                drawText(graphics, "{", 0, lineY - lineStep + 3, 0, 16, 1, screenWidth - textWidth("{", 0, false));
            }
            for (; firstLine < length; firstLine++) {
                drawText(graphics, textLines[firstLine], 0, lineY, 0, 16, 1, screenWidth - textWidth(textLines[firstLine], 0, false));
                lineY += lineStep;
            }
            if (firstLine != textLines.length) {
                drawText(graphics, "}", 0, lineY - 3, 0, 16, 1, screenWidth - textWidth("}", 0, false));
            }
        }
        drawSoftBar(graphics);
    }

    /**
     * Draws the soft bar with either the center caption alone or the left and right captions.
     * Captions are compared by reference with the "" literal that setSoftLabels assigns when a
     * caption is absent.
     */
    private void drawSoftBar(Graphics graphics) {
        if (!softBarVisible) {
            return;
        }
        int barY = screenHeight - softBarHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (softBarImage != null) {
            graphics.drawImage(softBarImage, screenWidth - softBarImage.getWidth() >> 1, barY, 20);
        } else {
            graphics.setColor(softBarColor);
            graphics.fillRect(0, barY, screenWidth, softBarHeight);
            graphics.setColor(0);
            graphics.fillRect(0, barY - 1, screenWidth, 1);
        }
        int textY = barY + (softBarHeight - smallFontHeight >> 1);
        if (centerSoftLabel != "") {
            drawText(graphics, centerSoftLabel, screenWidth - textWidth(centerSoftLabel, 0, false) >> 1, textY, 0, 16, 0, 0);
            return;
        }
        if (leftSoftLabel != "") {
            drawText(graphics, leftSoftLabel, 2, textY, 0, 16, 0, 0);
        }
        if (rightSoftLabel != "") {
            drawText(graphics, rightSoftLabel, screenWidth - textWidth(rightSoftLabel, 0, false) - 2, textY, 0, 16, 0, 0);
        }
    }

    /**
     * Shows match statistics, with home values centered in the left third of the screen and away
     * values in the right third. The panel fits all labels plus three rows, or shrinks to whole
     * rows; on screens under 176 pixels each statistic takes two rows, label then values. When not
     * everything fits, the up and down keys scroll menuScroll here, during painting.
     */
    private void drawStats(Graphics graphics) {
        panelX = screenWidth < 132 ? 4 : 8;
        panelWidth = screenWidth - (panelX << 1);
        panelHeight = 16 * (statLabels.length + 3);
        panelY = screenHeight - 16 - panelHeight >> 1;
        visibleItems = statLabels.length;
        // narrow screens show the label and the values on separate rows
        int doubleRows = screenWidth < 176 ? 1 : 0;
        if (panelHeight > screenHeight - 16 - 6) {
            panelHeight = screenHeight - 16 - 6;
            visibleItems = panelHeight / 16 - 2;
            visibleItems = visibleItems < 0 ? 1 : visibleItems;
            panelHeight = (visibleItems + 2) * 16;
            panelY = (screenHeight - panelHeight >> 1) - 3;
        }
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, true);
        if (panelOpening) {
            return;
        }
        // When nothing scrolls the flags sit one row down; when scrolling, they use the panel's
        // top row.
        int headerY = visibleItems == statLabels.length ? panelY + 16 : panelY;
        int flagX = screenWidth / 3 - 12 >> 1;
        drawTeamFlag(graphics, flagX, headerY + 3, 12, 10, true);
        drawTeamFlag(graphics, screenWidth - screenWidth / 3 + flagX, headerY + 3, 12, 10, false);
        int homeValue = 0;
        int awayValue = 0;
        int rowY = headerY + ((16 - smallFontHeight >> 1) + 1);
        for (int row = 0; row < visibleItems; row++) {
            rowY += 16;
            int stat;
            // With two rows per statistic, row >> 1 picks the statistic, and row advances once
            // more for the value row.
            if ((stat = menuScroll + (row >> doubleRows)) < statLabels.length) {
                drawMenuItem(graphics, 0, rowY, screenWidth, 16, "<>", statLabels[stat], false, 16);
                rowY += doubleRows * 16;
                row += doubleRows;
                if (rowY <= panelY + panelHeight - 16) {
                    switch (stat) {
                        case 0:
                            homeValue = board.getStat(5, true);
                            awayValue = board.getStat(5, false);
                            break;
                        case 1:
                            homeValue = board.getStat(4, true);
                            awayValue = board.getStat(4, false);
                            break;
                        case 2:
                            homeValue = board.getStat(4, true);
                            awayValue = board.getStat(4, false);
                            break;
                        case 3:
                            homeValue = board.getStat(7, true);
                            awayValue = board.getStat(7, false);
                            break;
                        case 4:
                            homeValue = board.getStat(8, true);
                            awayValue = board.getStat(8, false);
                            break;
                        case 5:
                            homeValue = board.getStat(11, true);
                            awayValue = board.getStat(11, false);
                            break;
                        case 6:
                            {
                                int total;
                                // Possession as percentages: 30 against 20 gives 60 and 40. When
                                // the home share is 0, the away share is 100 if the away count is
                                // not 0, and 0 when neither side has any.
                                if ((awayValue = (homeValue = (total = board.getStat(2, true) + board.getStat(2, false)) > 0
                                        ? board.getStat(2, true) * 100 / total : 0) > 0 ? 100 - homeValue : 0) == 0
                                        && board.getStat(2, false) != 0) {
                                    awayValue = 100;
                                }
                                break;
                            }
                        case 7:
                            homeValue = board.getStat(10, true);
                            awayValue = board.getStat(10, false);
                            break;
                        default:
                            break;
                    }
                    String homeText = new StringBuffer().append(Integer.toString(homeValue))
                            .append(stat != 6 && stat != 7 ? "" : "%").toString();
                    drawText(graphics, homeText, screenWidth / 3 - textWidth(homeText, 0, false) >> 1, rowY, 0, 20, 0, 0);
                    String awayText = new StringBuffer().append(Integer.toString(awayValue))
                            .append(stat != 6 && stat != 7 ? "" : "%").toString();
                    int awayOffset = screenWidth / 3 - textWidth(awayText, 0, false) >> 1;
                    drawText(graphics, awayText, screenWidth - screenWidth / 3 + awayOffset, rowY, 0, 20, 0, 0);
                }
            }
        }
        if (visibleItems != statLabels.length) {
            if (keyUp || key2) {
                key2 = false;
                keyUp = false;
                menuScroll--;
                if (menuScroll < 0) {
                    menuScroll = 0;
                }
            }
            if (keyDown || key8) {
                key8 = false;
                keyDown = false;
                menuScroll++;
                // Scrolling stops when the last statistic reaches the bottom of the window.
                if (menuScroll > statLabels.length - (visibleItems >> doubleRows)) {
                    menuScroll = statLabels.length - (visibleItems >> doubleRows);
                }
            }
            if (menuScroll > 0) {
                drawText(graphics, "{", 0, panelY + 5 + 0, 0, 16, 1, screenWidth - textWidth("{", 0, false));
            }
            if (menuScroll < statLabels.length - (visibleItems >> doubleRows)) {
                drawText(graphics, "}", 0, panelY + 5 + 0 + panelHeight - 16, 0, 16, 1, screenWidth - textWidth("}", 0, false));
            }
        }
    }

    /**
     * Builds a commentary sentence for id from randomly picked texts, team names, the score and
     * the clock. Some ids also change state: 50..56, 225, 226 and 229 set matchPhase, and 50..56
     * and 229 set the soft keys too. Ids without a case get text 184 + nextRandom(3).
     */
    private String buildComment(int id) {
        String detail = "";
        String comment;
        switch (id) {
            case 7:
            case 8:
            case 9:
            case 10:
                comment = getText(121 + nextRandom(2));
                break;
            case 13:
            case 14:
                comment = board.getStat(7, true) == 0 && board.getStat(7, false) == 0 ? getText(125)
                        : new StringBuffer().append(getText(124)).append(" ").append(getText(125)).toString();
                break;
            case 16:
            case 17:
                comment = getText(138 + nextRandom(2));
                break;
            case 18:
            case 19:
                comment = getText(136 + nextRandom(2));
                break;
            case 20:
            case 21:
                {
                    comment = getText(152 + nextRandom(7));
                    // When the board flagged the goal as ownGoal, the whole sentence becomes text
                    // 151.
                    if (specialGoal) {
                        comment = getText(151);
                        break;
                    }
                    // With a lead, variant 6 is kept only for a one-goal margin, and variant 2
                    // turns into 3 for margins above 3, so a 3:0 lead can still use variant 2.
                    if (homeGoals != awayGoals) {
                        int variant = nextRandom((int) currentTime) % 7;
                        int difference;
                        int margin = (difference = homeGoals - awayGoals) < 0 ? -difference : difference;
                        if (variant == 6 && margin != 1) {
                            variant = nextRandom(6);
                        }
                        if (variant == 2 && margin > 3) {
                            variant = 3;
                        }
                        switch (variant) {
                            case 0:
                                comment = new StringBuffer().append(comment).append(" ").append(getText(159)).toString();
                                break;
                            case 1:
                                comment = new StringBuffer().append(comment).append(" ").append(getText(160)).toString();
                                break;
                            case 2:
                                comment = new StringBuffer().append(comment).append(" ").append(getText(163)).append(" ")
                                        .append(homeGoals < awayGoals ? homeName : awayName).append(" ").append(getText(164))
                                        .toString();
                                break;
                            case 3:
                                comment = new StringBuffer().append(comment).append(" ").append(getText(165)).append(" ")
                                        .append(homeGoals < awayGoals ? homeName : awayName).append(".").toString();
                                break;
                            case 4:
                                comment = new StringBuffer().append(comment).append(" ").append(getText(166)).append(" ")
                                        .append(homeGoals > awayGoals ? homeName : awayName).append(".").toString();
                                break;
                            case 5:
                                comment = new StringBuffer().append(comment).append(" ").append(getText(167)).append(" ")
                                        .append(homeGoals < awayGoals ? homeName : awayName).append(".").toString();
                                break;
                            case 6:
                                comment = new StringBuffer().append(comment).append(" ")
                                        .append(homeGoals > awayGoals ? homeName : awayName).append(" ").append(getText(168))
                                        .toString();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // When the score is level after the goal, variant 2 uses text 162 between
                    // minutes 5 and 85 and text 161 otherwise.
                    int drawVariant;
                    switch (drawVariant = nextRandom((int) currentTime) % 3) {
                        case 0:
                            comment = new StringBuffer().append(comment).append(" ").append(getText(159)).toString();
                            break;
                        case 1:
                            comment = new StringBuffer().append(comment).append(" ").append(getText(160)).toString();
                            break;
                        case 2:
                            if (clockMinutes >= 5 && clockMinutes <= 85) {
                                comment = new StringBuffer().append(comment).append(" ").append(getText(162)).toString();
                                break;
                            }
                            comment = new StringBuffer().append(comment).append(" ").append(getText(161)).toString();
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 22:
            case 23:
                {
                    // When the keeper holds the ball, picks above 171 are drawn again from 172 +
                    // nextRandom(2); picks of 170 and 171 stay.
                    int textId = 170 + nextRandom(4);
                    if (board.keeperHeld && textId > 171) {
                        textId = 172 + nextRandom(2);
                    }
                    comment = getText(textId);
                    // On an even millisecond time a second clause is appended.
                    if (currentTime % 2L == 0L) {
                        comment = new StringBuffer().append(comment).append(" ").append(getText(175 + nextRandom(2))).toString();
                    }
                    break;
                }
            case 29:
            case 30:
                comment = getText(128 + nextRandom(3));
                break;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
                // Scenes 50..56 take texts 231..237.
                comment = getText(231 + (id - 50));
                matchPhase = 302;
                setSoftLabels(93, getFlag(740) == 0 ? 120 : -1, -1);
                break;
            case 212:
                comment = getText(141 + nextRandom(4));
                if (currentTime % 2L == 0L) {
                    int variant;
                    // Variant 4 is kept only when the score is level. Variants 1 and 5 name a
                    // leading or trailing side, so they fall back to 0 when the score is level.
                    if ((variant = nextRandom((int) currentTime) % 6) == 4 && homeGoals != awayGoals) {
                        variant = nextRandom(4);
                    }
                    if ((variant == 1 || variant == 5) && homeGoals == awayGoals) {
                        variant = 0;
                    }
                    switch (variant) {
                        case 0:
                            comment = new StringBuffer().append(comment).append(" ").append(getText(178)).append(" ")
                                    .append(Integer.toString(homeGoals)).append(":").append(Integer.toString(awayGoals))
                                    .append(".").toString();
                            break;
                        case 1:
                            comment = new StringBuffer().append(comment).append(" ")
                                    .append(homeGoals > awayGoals ? homeName : awayName).append(" ").append(getText(179))
                                    .toString();
                            break;
                        case 2:
                            comment = new StringBuffer().append(comment).append(" ").append(getText(180)).append(" ")
                                    .append(Integer.toString(homeGoals)).append(":").append(Integer.toString(awayGoals))
                                    .append(".").toString();
                            break;
                        case 3:
                            comment = new StringBuffer().append(comment).append(" ").append(getText(181)).append(" ")
                                    .append(Integer.toString(homeGoals)).append(":").append(Integer.toString(awayGoals))
                                    .append(".").toString();
                            break;
                        case 4:
                            comment = new StringBuffer().append(comment).append(" ").append(getText(182)).append(" ")
                                    .append(Integer.toString(homeGoals)).append(":").append(Integer.toString(awayGoals))
                                    .append(".").toString();
                            break;
                        case 5:
                            comment = new StringBuffer().append(comment).append(" ")
                                    .append(homeGoals < awayGoals ? homeName : awayName).append(" ").append(getText(183))
                                    .append(" ").append(Integer.toString(homeGoals)).append(":")
                                    .append(Integer.toString(awayGoals)).toString();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 213:
                comment = getText(146);
                break;
            case 214:
                {
                    int textId = 147 + nextRandom(3);
                    comment = getText(textId);
                    // Text 149 is followed by the current minute and text 150.
                    if (textId == 149) {
                        comment = new StringBuffer().append(comment).append(" ").append(Integer.toString(clockMinutes))
                                .append(" ").append(getText(150)).toString();
                    }
                    if (homeGoals != awayGoals) {
                        int variant;
                        if ((variant = nextRandom((int) currentTime) % 3) == 0) {
                            comment = new StringBuffer().append(comment).append(" ")
                                    .append(homeGoals < awayGoals ? homeName : awayName).append(" ").append(getText(187))
                                    .append(" ").append(Integer.toString(homeGoals)).append(":")
                                    .append(Integer.toString(awayGoals)).append(".").toString();
                        }
                        if (variant == 1) {
                            comment = new StringBuffer().append(comment).append(" ")
                                    .append(homeGoals > awayGoals ? homeName : awayName).append(" ").append(getText(188))
                                    .append(" ").append(homeGoals < awayGoals ? homeName : awayName).append(". ")
                                    .append(getText(189)).append(" ").append(Integer.toString(homeGoals)).append(":")
                                    .append(Integer.toString(awayGoals)).append(".").toString();
                        }
                        if (variant == 2) {
                            comment = new StringBuffer().append(comment).append(" ")
                                    .append(homeGoals < awayGoals ? homeName : awayName).append(" ").append(getText(190))
                                    .append(" ").append(homeGoals > awayGoals ? homeName : awayName).append(".").toString();
                        }
                    }
                    break;
                }
            case 215:
                {
                    int number = 110 + nextRandom(5);
                    comment = getText(number);
                    // On an even millisecond time a detail taken from a setting is added. Mode 145
                    // takes its effective mode from setting 38 and reads setting 57. Modes 141 and
                    // 142 read settings 34 and 35 and map values 1..7 to texts. Mode 143 reads
                    // setting 36 and shows 3 - value + 1, so a stored 1 shows 3. Other modes use
                    // text 118.
                    if (currentTime % 2L == 0L) {
                        int slot;
                        if ((slot = getFlag(40)) == 145) {
                            slot = getFlag(38);
                            number = 57;
                        } else if (slot == 141) {
                            number = 34;
                        } else if (slot == 142) {
                            number = 35;
                        } else if (slot == 143) {
                            number = 36;
                        }
                        switch (slot) {
                            case 141:
                            case 142:
                                switch (getFlag(number)) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        detail = new StringBuffer().append(getText(84)).append(" ").append(getText(123))
                                                .toString();
                                        break;
                                    case 4:
                                        detail = getText(95);
                                        break;
                                    case 5:
                                        detail = getText(96);
                                        break;
                                    case 6:
                                        detail = getText(97);
                                        break;
                                    case 7:
                                        detail = getText(98);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 143:
                                detail = new StringBuffer().append(getText(31)).append(" ")
                                        .append(Integer.toString(3 - getFlag(number) + 1)).toString();
                                break;
                            default:
                                detail = getText(118);
                                break;
                        }
                        comment = new StringBuffer().append(comment).append(" ").append(getText(115)).append(" ").append(detail)
                                .append(" ").append(getText(116)).append(" ").append(homeName).append(" ").append(getText(117))
                                .append(" ").append(awayName).append(".").toString();
                    }
                    break;
                }
            case 217:
            case 218:
                {
                    String prefix = getText(149);
                    comment = new StringBuffer().append(prefix).append(" ").append(Integer.toString(clockMinutes)).append(" ")
                            .append(getText(150)).toString();
                    break;
                }
            case 219:
                comment = getText(132 + nextRandom(3));
                break;
            case 221:
                comment = getText(192);
                break;
            case 222:
                comment = getText(193);
                break;
            case 225:
                {
                    // The final scene, 56, uses text 242 instead of 238.
                    int textId = 238;
                    if (scene == 56) {
                        textId = 242;
                    }
                    comment = getText(textId);
                    matchPhase = 303;
                    break;
                }
            case 226:
                comment = getText(239);
                matchPhase = 303;
                break;
            case 228:
                // The info banner text is chosen by setting 37.
                comment = getText(217 + getFlag(37));
                break;
            case 229:
                comment = getText(254);
                clockPaused = true;
                matchPhase = 229;
                setSoftLabels(93, getFlag(740) == 0 ? 120 : -1, -1);
                break;
            default:
                comment = getText(184 + nextRandom(3));
                break;
        }
        return comment;
    }

    /**
     * Opens the commentary banner for commentId. With commentary off, only the score, kick-off and
     * challenge banners (302, 303, 228) appear. The id is stored even when nothing is shown, so
     * onUpdate() can react to it.
     */
    private void showComment(int commentId) {
        this.commentId = commentId;
        if (commentaryOn == 0 && commentId != 302 && commentId != 303 && commentId != 228) {
            return;
        }
        // Commentary banners open faster than hints: line speed 64 and open speed 8, against 16
        // and 4.
        bannerLineLength = 0;
        bannerOpen = 0;
        bannerLineSpeed = 64;
        bannerOpenSpeed = 8;
        bannerAccent = 8;
        bannerActive = true;
        commentScrolls = 0;
        commentLine = 0;
        speakerFrame = commentatorFrame;
        commentScrollTimer = 0;
        // Ids 3..6, 24 and 25 never open commentary; they appear only as hints. Ids 13 and 14 are
        // dropped while board.holdBack is set, and otherwise fall into the default case.
        switch (this.commentId) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 24:
            case 25:
                bannerActive = false;
                return;
            case 13:
            case 14:
                if (board.holdBack) {
                    bannerActive = false;
                    return;
                }
            default:
                // The wrap width leaves room for the picture plus 24 pixels of margin. Example: a
                // 90-pixel picture gives a 30-pixel banner; with an 8-pixel font three lines fit,
                // so a five-line comment shows two at a time and scrolls, a two-line comment shows
                // both, and the top margin is (30 - 20 + 2) / 2 = 6.
                commentLines = wrapText(buildComment(this.commentId),
                        screenWidth - (pictureImage == null ? 8 : pictureImage.getWidth() + 24), 16, 0);
                bannerHeight = pictureImage == null ? 30 : pictureImage.getHeight() / 3;
                visibleCommentLines = bannerHeight / (smallFontHeight + 2);
                visibleCommentLines = commentLines.length >= visibleCommentLines && commentLines.length != 1
                        ? visibleCommentLines - 1 : commentLines.length;
                commentTopMargin = bannerHeight - (smallFontHeight + 2) * visibleCommentLines + 2 >> 1;
                break;
            // Short banners 302 and 303 are 20 pixels high and show text 88 or the score between
            // the team flags.
            case 302:
                bannerText = getText(88);
                bannerHeight = 20;
                break;
            case 303:
                bannerText = new StringBuffer().append(Integer.toString(homeGoals)).append(" : ")
                        .append(Integer.toString(awayGoals)).toString();
                bannerHeight = 20;
                break;
        }
        bannerHalfHeight = bannerHeight >> 1;
        bannerCenterY = screenHeight - (bannerHeight << 1);
        if (screenHeight < 208) {
            bannerCenterY = screenHeight - bannerHeight - 8;
        }
    }

    /**
     * Opens a hint banner with the third picture row and slower animation. The condition reduces
     * to state 200 outside shootout phase 220; anywhere else, and for ids without a hint text,
     * nothing opens.
     */
    private void showHint(int commentId) {
        if (state == 200 && (state != 200 || matchPhase != 220)) {
            this.commentId = commentId;
            bannerLineLength = 0;
            bannerOpen = 0;
            bannerLineSpeed = 16;
            bannerOpenSpeed = 4;
            bannerAccent = 4;
            bannerActive = true;
            commentScrolls = 0;
            commentLine = 0;
            speakerFrame = 2;
            commentScrollTimer = 0;
            String hint;
            switch (commentId) {
                case 3:
                case 4:
                case 5:
                case 6:
                    hint = getText(250);
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    hint = getText(252);
                    break;
                case 13:
                case 14:
                    hint = getText(126);
                    break;
                case 16:
                case 17:
                    hint = getText(247);
                    break;
                case 18:
                case 19:
                    hint = getText(248);
                    break;
                case 24:
                case 25:
                    hint = getText(249);
                    break;
                case 29:
                case 30:
                    hint = getText(251);
                    break;
                default:
                    bannerActive = false;
                    return;
            }
            commentLines = wrapText(hint, screenWidth - (pictureImage == null ? 8 : pictureImage.getWidth() + 24), 16, 0);
            bannerHeight = pictureImage == null ? 30 : pictureImage.getHeight() / 3;
            visibleCommentLines = bannerHeight / (smallFontHeight + 2);
            visibleCommentLines = commentLines.length >= visibleCommentLines && commentLines.length != 1
                    ? visibleCommentLines - 1 : commentLines.length;
            commentTopMargin = bannerHeight - (smallFontHeight + 2) * visibleCommentLines + 2 >> 1;
            bannerHalfHeight = bannerHeight >> 1;
            bannerCenterY = screenHeight - (bannerHeight << 1);
            if (screenHeight < 208) {
                bannerCenterY = screenHeight - bannerHeight - 8;
            }
            return;
        }
    }

    /**
     * Draws one step of the banner animation per painted frame, so its speed follows the frame
     * rate. Opening: two lines slide in from opposite sides, the banner grows from its center,
     * then it shows its content while accent strokes settle. Closing runs backwards: the banner
     * shrinks, then a centered line shrinks at twice the line speed. With commentary off, only
     * 302, 303, 228 and hints are drawn.
     */
    private void drawBanner(Graphics graphics) {
        if (commentaryOn == 0 && commentId != 302 && commentId != 303 && commentId != 228 && speakerFrame != 2) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (bannerActive) {
            // opening animation: two lines slide in, then the banner grows vertically
            if (bannerLineLength < screenWidth) {
                graphics.setColor(bannerLineColor);
                graphics.drawLine(0, bannerCenterY - bannerHalfHeight, bannerLineLength, bannerCenterY - bannerHalfHeight);
                graphics.drawLine(screenWidth - bannerLineLength, bannerCenterY + bannerHalfHeight, screenWidth,
                        bannerCenterY + bannerHalfHeight);
                bannerLineLength += bannerLineSpeed;
                return;
            }
            if (bannerOpen < bannerHalfHeight) {
                graphics.setColor(bannerFillColor);
                graphics.fillRect(0, bannerCenterY - bannerOpen, screenWidth, bannerOpen << 1);
                graphics.setColor(bannerLineColor);
                graphics.drawLine(0, bannerCenterY - bannerOpen, screenWidth, bannerCenterY - bannerOpen);
                graphics.drawLine(0, bannerCenterY + bannerOpen, screenWidth, bannerCenterY + bannerOpen);
                bannerOpen += bannerOpenSpeed;
                return;
            }
            bannerOpen = bannerHalfHeight;
            if ((ticks & 7) > 1) {
                bannerAccent--;
                bannerAccent = bannerAccent < 0 ? 0 : bannerAccent;
            }
            int topLine = bannerCenterY - bannerOpen + bannerAccent;
            graphics.setColor(bannerLineColor);
            graphics.drawLine(0, topLine - 1, screenWidth >> 2, topLine - 1);
            graphics.drawLine(0, topLine - 2, (screenWidth >> 2) - 1, topLine - 2);
            int bottomLine = bannerCenterY + bannerOpen - bannerAccent;
            graphics.drawLine(screenWidth - (screenWidth >> 2), bottomLine + 1, screenWidth, bottomLine + 1);
            graphics.drawLine(screenWidth - (screenWidth >> 2) + 1, bottomLine + 2, screenWidth, bottomLine + 2);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(bannerFillColor);
            graphics.fillRect(0, bannerCenterY - bannerOpen, screenWidth, bannerHeight);
            graphics.setColor(bannerLineColor);
            graphics.drawLine(0, bannerCenterY - bannerOpen, screenWidth, bannerCenterY - bannerOpen);
            graphics.drawLine(0, bannerCenterY + bannerOpen, screenWidth, bannerCenterY + bannerOpen);
            switch (commentId) {
                case 302:
                case 303:
                    {
                        // flagGap is half of what remains of half the screen after one flag and a
                        // name as wide as "WWW"; the two flags sit that far either side of the
                        // center.
                        int flagGap = (screenWidth >> 1) - 12 - textWidth("WWW", 0, true) >> 1;
                        drawTeamFlag(graphics, (screenWidth >> 1) - flagGap - 12, bannerCenterY - 5, 12, 10, true);
                        drawTeamFlag(graphics, (screenWidth >> 1) + flagGap, bannerCenterY - 5, 12, 10, false);
                        int textY = bannerCenterY - (smallFontHeight >> 1);
                        drawText(graphics, bannerText, screenWidth - textWidth(bannerText, 0, false) >> 1, textY, 0, 16, 0, 0);
                        int nameY = bannerCenterY - (bigFontHeight >> 1);
                        drawText(graphics, homeShortName, 8, nameY, 0, 0, 0, 0);
                        int awayX = screenWidth - textWidth(awayShortName, 0, true) - 8;
                        drawText(graphics, awayShortName, awayX, nameY, 0, 0, 0, 0);
                        return;
                    }
                default:
                    {
                        // The picture holds three faces stacked vertically, and speakerFrame picks
                        // the one shown beside the text.
                        if (pictureImage != null) {
                            int faceHeight = pictureImage.getHeight() / 3;
                            graphics.setClip(8, bannerCenterY - (faceHeight >> 1), pictureImage.getWidth(), faceHeight);
                            graphics.drawImage(pictureImage, 8, bannerCenterY - (faceHeight >> 1) - speakerFrame * faceHeight, 20);
                            for (int line = 0; line < visibleCommentLines; line++) {
                                drawText(graphics, commentLines[commentLine + line], pictureImage.getWidth() + 16,
                                        bannerCenterY - bannerHalfHeight + commentTopMargin + (smallFontHeight + 2) * line, 0,
                                        16, 0, 0);
                            }
                            break;
                        }
                        for (int line = 0; line < visibleCommentLines; line++) {
                            drawText(graphics, commentLines[commentLine + line], 4,
                                    bannerCenterY - bannerHalfHeight + commentTopMargin + (smallFontHeight + 2) * line, 0, 16, 0,
                                    0);
                        }
                        break;
                    }
            }
        } else {
            if (bannerOpen > 0) {
                graphics.setColor(bannerFillColor);
                graphics.fillRect(0, bannerCenterY - bannerOpen, screenWidth, bannerOpen << 1);
                graphics.setColor(bannerLineColor);
                graphics.drawLine(0, bannerCenterY - bannerOpen, screenWidth, bannerCenterY - bannerOpen);
                graphics.drawLine(0, bannerCenterY + bannerOpen, screenWidth, bannerCenterY + bannerOpen);
                bannerOpen -= bannerOpenSpeed;
                return;
            }
            if (bannerLineLength > 0) {
                graphics.setColor(bannerLineColor);
                graphics.fillRect(screenWidth - bannerLineLength >> 1, bannerCenterY, bannerLineLength, 1);
                bannerLineLength -= bannerLineSpeed << 1;
                return;
            }
        }
    }

    /**
     * Advances the comment one line every 17 ticks once the banner is fully open. At the end it
     * goes back to the first line when loop is true; otherwise it stays on the last page and
     * returns true, the only case that returns true. Example: five lines with two visible run
     * commentLine from 0 to 3.
     */
    private boolean scrollComment(boolean loop) {
        if (!bannerActive) {
            return false;
        }
        if (bannerOpen < bannerHalfHeight) {
            return false;
        }
        commentScrollTimer++;
        if (commentScrollTimer > 16) {
            commentLine++;
            if (commentLine > commentLines.length - visibleCommentLines) {
                if (loop) {
                    commentLine = 0;
                    commentScrollTimer = 0;
                    return false;
                }
                commentLine = commentLines.length - visibleCommentLines;
                return true;
            }
            commentScrollTimer = 0;
        }
        return false;
    }

    /**
     * Draws one menu row, choosing the layout by reference comparison with literals. "<>" centers
     * the value and ">" right-aligns it. A label with a value puts the label left and the value
     * right, with arrows around the value. An empty label centers the value with arrows; a value
     * of " " draws the label between arrows; an empty value draws only the label. Fonts above 8
     * are small, and selection switches to font 20, or 4 for big fonts.
     */
    public final void drawMenuItem(Graphics graphics, int x, int y, int width, int height, String label, String value,
            boolean selected, int font) {
        int gap = screenWidth < 176 ? 2 : 4;
        int labelX = x + gap;
        int textY = y;
        boolean bigFont = true;
        int drawFont;
        int arrowY;
        if (font > 8) {
            bigFont = false;
            drawFont = selected ? 20 : font;
            arrowY = y + (height - smallFontHeight >> 1);
        } else {
            drawFont = selected ? 4 : font;
            arrowY = y + (height - bigFontHeight >> 1);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (label != "" && value == " ") {
            drawText(graphics, label, labelX + textWidth("<", 0, bigFont), textY, 0, drawFont, 0, 0);
            // Arrows blink, showing on ticks 4..7 of every 8-tick cycle.
            if (selected && (ticks & 7) > 3) {
                drawText(graphics, "<", x, arrowY, 0, drawFont, 0, 0);
                drawText(graphics, ">", labelX + textWidth("<", 0, bigFont) + textWidth(label, 0, bigFont) + gap, arrowY, 0,
                        drawFont, 0, 0);
                return;
            }
        } else {
            if (value != "" && label == "<>") {
                int centeredX;
                drawText(graphics, value, centeredX = x + (width - textWidth(value, 0, bigFont) >> 1), textY, 0, drawFont, 0, 0);
                return;
            }
            if (value != "" && label == ">") {
                drawText(graphics, value,
                        x + width - gap - textWidth(new StringBuffer().append(value).append(">").toString(), 0, bigFont), textY,
                        0, drawFont, 0, 0);
                return;
            }
            if (label != "" && value != "") {
                drawText(graphics, label, x, textY, 0, drawFont, 0, 0);
                int valueX = x + width - gap - textWidth(new StringBuffer().append(value).append(">").toString(), 0, bigFont);
                drawText(graphics, value, valueX, textY, 0, drawFont, 0, 0);
                if (selected && (ticks & 7) > 3) {
                    drawText(graphics, "<", valueX - (gap + textWidth("<", 0, bigFont)), arrowY, 0, drawFont, 0, 0);
                    drawText(graphics, ">", x + width - textWidth(">", 0, bigFont), arrowY, 0, drawFont, 0, 0);
                    return;
                }
            } else if (value != "") {
                int centeredX;
                int valueX = centeredX = x + (width - textWidth(value, 0, bigFont) >> 1);
                drawText(graphics, value, valueX, textY, 0, drawFont, 0, 0);
                if (selected && (ticks & 7) > 3) {
                    drawText(graphics, "<", valueX - (gap + textWidth("<", 0, bigFont)), arrowY, 0, drawFont, 0, 0);
                    drawText(graphics, ">", centeredX + textWidth(value, 0, bigFont) + gap, arrowY, 0, drawFont, 0, 0);
                    return;
                }
            } else {
                drawText(graphics, label, x, textY, 0, drawFont, 0, 0);
            }
        }
    }

    /**
     * Paints the board behind a menu and, except in statistics state 208, a title strip: a black
     * band, a bannerFillColor band inset one pixel, and menuTitle centered in the big font.
     */
    private void drawMenuBackground(Graphics graphics) {
        board.paint(graphics);
        if (state == 208) {
            return;
        }
        byte titleHeight = this.bigFontHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 2, screenWidth, titleHeight + 4);
        graphics.setColor(bannerFillColor);
        graphics.fillRect(0, 3, screenWidth, titleHeight + 2);
        drawMenuItem(graphics, 0, 4, screenWidth, titleHeight, "<>", menuTitle, false, 0);
    }

    /**
     * Draws a menu panel with a border and bevel strokes. While panelOpening is set, each call
     * draws one animation frame plus the soft bar and returns: the corner lines grow 16 pixels
     * down and 32 across per frame, then the filled panel and the bare border alternate until the
     * phase passes 4, when panelOpening clears.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean striped) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(panelBorderColor);
        int halfHeight = height >> 1;
        int halfWidth = width >> 1;
        int cornerY = y + halfHeight;
        int right = x + width;
        // The bevel is always drawn once the panel is open, and while it opens only on ticks 4..7
        // of each 8-tick cycle.
        if (!panelOpening || panelOpening && (ticks & 7) > 3) {
            graphics.drawLine(x - 1, y - 3, x - 1, cornerY);
            graphics.drawLine(x - 2, y - 2, x - 2, cornerY - 1);
            graphics.drawLine(x - 3, y - 1, x - 3, cornerY - 2);
            cornerY--;
            graphics.drawLine(right, cornerY - 2, right, cornerY + halfHeight - 1);
            graphics.drawLine(right + 1, cornerY - 1, right + 1, cornerY + halfHeight - 2);
            graphics.drawLine(right + 2, cornerY, right + 2, cornerY + halfHeight - 3);
            graphics.drawLine(x, y - 1, halfWidth, y - 1);
            graphics.drawLine(x, y - 2, halfWidth - 1, y - 2);
            graphics.drawLine(x, y - 3, halfWidth - 2, y - 3);
        }
        if (panelOpening) {
            if (panelOpenPhase > 1) {
                if (panelOpenPhase % 2 == 0) {
                    graphics.setColor(panelFillColor);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(panelBorderColor);
                    graphics.drawRect(x, y, width - 1, height - 1);
                }
                if (panelOpenPhase++ > 4) {
                    panelOpenPhase = 0;
                    panelOpenHeight = 0;
                    panelOpenWidth = 0;
                    panelOpening = false;
                }
                drawSoftBar(graphics);
                return;
            }
            graphics.drawLine(x, y, x + panelOpenWidth, y);
            graphics.drawLine(x, y, x, y + panelOpenHeight);
            graphics.drawLine(x + width, y + height, x + width - panelOpenWidth, y + height);
            graphics.drawLine(x + width, y + height, x + width, y + height - panelOpenHeight);
            panelOpenHeight += 16;
            panelOpenWidth += 32;
            if (panelOpenHeight > height) {
                panelOpenHeight = height;
                panelOpenPhase = 1;
            }
            if (panelOpenWidth > width) {
                panelOpenWidth = width;
                panelOpenPhase++;
            }
            drawSoftBar(graphics);
            return;
        }
        graphics.setClip(x, y, width, height);
        graphics.setColor(panelFillColor);
        graphics.fillRect(x, y, width, height);
        // Stripes repeat every 32 pixels, drawn from the stripe image when it is loaded or as
        // 16-pixel color bands otherwise.
        if (striped) {
            graphics.setColor(panelStripeColor);
            for (int offset = 0; offset < height; offset += 32) {
                if (panelStripeImage != null) {
                    graphics.drawImage(panelStripeImage, x, y + offset, 20);
                } else {
                    graphics.fillRect(x, y + offset, width, 16);
                }
            }
        }
        graphics.setColor(panelBorderColor);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Draws text in the goal font: each glyph is clipped to its own width in the strip and
     * followed by a 1-pixel gap. Characters whose width was never set draw nothing and take 1
     * pixel.
     */
    private void drawGoalText(Graphics graphics, int x, int y, String text) {
        int offset = 0;
        for (int index = 0; index < text.length(); index++) {
            byte glyphWidth = goalGlyphWidths[text.charAt(index)];
            int glyphX = x + offset;
            graphics.setClip(glyphX, y, glyphWidth, goalFontImage.getHeight());
            graphics.drawImage(goalFontImage, glyphX - goalGlyphOffsets[text.charAt(index)], y, 20);
            offset += glyphWidth + 1;
        }
    }

    /**
     * Matches drawGoalText's advance, including the gap after the last glyph: "GOAL" gives 28 + 28
     * + 28 + 20 + 4 = 108.
     */
    private int goalTextWidth(String text) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            width += goalGlyphWidths[text.charAt(index)] + 1;
        }
        return width;
    }

    /**
     * Writes the match into 14 consecutive settings starting at slot, then saves. The order is:
     * the marker 1, the away flag, words packing four byte fields each (clock and side, score and
     * line-up, stoppage and phase, shootout, results with kitStyle and difficulty, three
     * statistics words), both possession counts, statistic 12 with the kits, and the active bits.
     * loadMatch reads the same layout, so the two must change together.
     */
    private void storeMatch(int slot) {
        // packs the running match into consecutive setting slots
        setFlag(slot++, 1);
        setFlag(slot++, awayFlag);
        // Example: 37:05 in the first half with the home team on the left gives 37 | 5 << 8 | 0 <<
        // 16 | 1 << 24 = 16778533.
        int clockWord = (byte) clockMinutes | clockSeconds << 8 | periodFlags << 16;
        int sideBit = homeOnLeft ? 1 : 0;
        setFlag(slot++, clockWord | sideBit << 24);
        int scoreWord = (byte) homeGoals | awayGoals << 8 | tactic << 16 | formation << 24;
        setFlag(slot++, scoreWord);
        int stoppageWord = (byte) stoppageMinutes | stoppageSeconds << 8 | matchPhase << 16;
        int stoppageBit = stoppageTime ? 1 : 0;
        setFlag(slot++, stoppageWord | stoppageBit << 24);
        int penaltyWord = (byte) penaltyRound | penaltyScene << 8 | homePenaltyGoals << 16 | awayPenaltyGoals << 24;
        setFlag(slot++, penaltyWord);
        int resultBits = 0;
        for (int index = 0; index < penaltyResults.length; index++) {
            resultBits |= penaltyResults[index] ? 1 << index : 0;
        }
        int styleWord = resultBits | kitStyle << 16 | difficulty << 24;
        setFlag(slot++, styleWord);
        int shotsWord = (byte) board.getStat(4, true) | board.getStat(4, false) << 8 | board.getStat(4, true) << 16
                | board.getStat(4, false) << 24;
        setFlag(slot++, shotsWord);
        int foulCornerWord = (byte) board.getStat(7, true) | board.getStat(7, false) << 8 | board.getStat(8, true) << 16
                | board.getStat(8, false) << 24;
        setFlag(slot++, foulCornerWord);
        int offsideWord = (byte) board.getStat(11, true) | board.getStat(11, false) << 8 | board.getStat(10, true) << 16
                | board.getStat(10, false) << 24;
        setFlag(slot++, offsideWord);
        setFlag(slot++, board.getStat(2, true));
        setFlag(slot++, board.getStat(2, false));
        byte ballSide;
        // Statistic 12 is stored as 0 when it is negative.
        int kitWord = ((ballSide = (byte) board.getStat(12, true)) < 0 ? 0 : ballSide) | homeKit << 8 | awayKit << 16;
        setFlag(slot++, kitWord);
        int activeBits = 0;
        // Home units use bits 0..15 and away units bits 16..31, so at most 16 units per side fit.
        for (int index = 0; index < board.unitCount; index++) {
            if (board.homePlayers[index].active) {
                activeBits |= 1 << index;
            }
            if (board.awayPlayers[index].active) {
                activeBits |= 1 << 16 + index;
            }
        }
        setFlag(slot, activeBits);
        saveRecords();
    }

    /**
     * Restores a match written by storeMatch; a first setting of 0 means nothing is saved, and
     * nothing changes. Every field is read as an unsigned byte, and the statistics go straight
     * into the board, so board, playerStates and penaltyResults must exist. The clock and stoppage
     * strings are rebuilt at the end.
     */
    private void loadMatch(int slot) {
        if (getFlag(slot++) == 0) {
            return;
        }
        awayFlag = getFlag(slot++);
        int clockWord = getFlag(slot++);
        clockMinutes = clockWord & 0xff;
        clockSeconds = clockWord >> 8 & 0xff;
        periodFlags = clockWord >> 16 & 0xff;
        homeOnLeft = (clockWord >> 24 & 0xff) == 1;
        int scoreWord = getFlag(slot++);
        homeGoals = scoreWord & 0xff;
        awayGoals = scoreWord >> 8 & 0xff;
        tactic = scoreWord >> 16 & 0xff;
        formation = scoreWord >> 24 & 0xff;
        int stoppageWord = getFlag(slot++);
        stoppageMinutes = stoppageWord & 0xff;
        stoppageSeconds = stoppageWord >> 8 & 0xff;
        matchPhase = stoppageWord >> 16 & 0xff;
        stoppageTime = (stoppageWord >> 24 & 0xff) == 1;
        int penaltyWord = getFlag(slot++);
        penaltyRound = penaltyWord & 0xff;
        penaltyScene = penaltyWord >> 8 & 0xff;
        homePenaltyGoals = penaltyWord >> 16 & 0xff;
        awayPenaltyGoals = penaltyWord >> 24 & 0xff;
        int styleWord = getFlag(slot++);
        for (int index = 0; index < penaltyResults.length; index++) {
            penaltyResults[index] = (styleWord >> index & 1) == 1;
        }
        kitStyle = styleWord >> 16 & 0xff;
        difficulty = styleWord >> 24 & 0xff;
        int shotsWord = getFlag(slot++);
        board.setStat(4, true, shotsWord & 0xff);
        board.setStat(4, false, shotsWord >> 8 & 0xff);
        board.setStat(4, true, shotsWord >> 16 & 0xff);
        board.setStat(4, false, shotsWord >> 24 & 0xff);
        int foulCornerWord = getFlag(slot++);
        board.setStat(7, true, foulCornerWord & 0xff);
        board.setStat(7, false, foulCornerWord >> 8 & 0xff);
        board.setStat(8, true, foulCornerWord >> 16 & 0xff);
        board.setStat(8, false, foulCornerWord >> 24 & 0xff);
        int offsideWord = getFlag(slot++);
        board.setStat(11, true, offsideWord & 0xff);
        board.setStat(11, false, offsideWord >> 8 & 0xff);
        board.setStat(10, true, offsideWord >> 16 & 0xff);
        board.setStat(10, false, offsideWord >> 24 & 0xff);
        board.setStat(2, true, getFlag(slot++));
        board.setStat(2, false, getFlag(slot++));
        int kitWord = getFlag(slot++);
        kickoffScene = kitWord & 0xff;
        homeKit = kitWord >> 8 & 0xff;
        awayKit = kitWord >> 16 & 0xff;
        // The saved statistic 12 picks the kick-off scene: 1 becomes 2, and anything else becomes
        // 1.
        if (kickoffScene == 1) {
            kickoffScene = 2;
        } else {
            kickoffScene = 1;
        }
        int activeBits = getFlag(slot);
        for (int index = 0; index < board.unitCount; index++) {
            playerStates[index] = (activeBits >> index & 1) == 1;
            playerStates[board.unitCount + index] = (activeBits >> 16 + index & 1) == 1;
        }
        board.setStat(5, true, homeGoals);
        board.setStat(5, false, awayGoals);
        scoreText = new StringBuffer().append(Integer.toString(homeGoals)).append(":").append(Integer.toString(awayGoals))
                .toString();
        if (clockMinutes < 10) {
            clockText = new StringBuffer().append("0").append(Integer.toString(clockMinutes)).toString();
        } else {
            clockText = Integer.toString(clockMinutes);
        }
        clockText = new StringBuffer().append(clockText).append(":").toString();
        if (clockSeconds < 10) {
            clockText = new StringBuffer().append(clockText).append("0").append(Integer.toString(clockSeconds)).toString();
        } else {
            clockText = new StringBuffer().append(clockText).append(Integer.toString(clockSeconds)).toString();
        }
        if (stoppageMinutes < 10) {
            stoppageText = new StringBuffer().append("0").append(Integer.toString(stoppageMinutes)).toString();
        } else {
            stoppageText = Integer.toString(stoppageMinutes);
        }
        stoppageText = new StringBuffer().append(stoppageText).append(":").toString();
        if (stoppageSeconds < 10) {
            stoppageText = new StringBuffer().append(stoppageText).append("0").append(Integer.toString(stoppageSeconds))
                    .toString();
            return;
        }
        stoppageText = new StringBuffer().append(stoppageText).append(Integer.toString(stoppageSeconds)).toString();
    }

    /**
     * Sets the clip to the given rectangle, cut to the clip area less a 1-pixel border. With an
     * area of 0, 0, 176, 208, the usable part starts at 1, 1 and is 174 by 206, so a request at x
     * -5 with width 20 becomes x 1 with width 14. A rectangle starting past the right or bottom
     * edge gets an empty clip.
     */
    public final void clipTo(Graphics graphics, int x, int y, int width, int height) {
        int left = clipX + 1;
        int top = clipY + 1;
        int areaWidth = clipWidth - 2;
        int areaHeight = clipHeight - 2;
        if (x <= left + areaWidth && y <= top + areaHeight) {
            if (x < left) {
                width -= left - x;
                x = left;
            }
            int clippedWidth = x + width > left + areaWidth ? left + areaWidth - x : width;
            if (y < top) {
                height -= top - y;
                y = top;
            }
            graphics.setClip(x, y, clippedWidth, y + height > top + areaHeight ? top + areaHeight - y : height);
            return;
        }
        graphics.setClip(0, 0, 0, 0);
    }

    /**
     * Loads the goal font strip and its glyph table; without the image the tables stay unset and
     * callers fall back to the big font. Offsets add up the widths in strip order: G at 0, O at
     * 28, A at 56, L at 84, B at 104.
     */
    private void loadGoalFont() {
        goalFontImage = loadImage("FG");
        if (goalFontImage == null) {
            return;
        }
        goalGlyphWidths = new byte[256];
        goalGlyphOffsets = new int[256];
        // the strip holds the glyphs G, O, A, L, B, R, U, T, E, ! and z side by side
        goalGlyphWidths[71] = 28;
        goalGlyphWidths[79] = 28;
        goalGlyphWidths[65] = 28;
        goalGlyphWidths[76] = 20;
        goalGlyphWidths[66] = 28;
        goalGlyphWidths[82] = 28;
        goalGlyphWidths[85] = 28;
        goalGlyphWidths[84] = 27;
        goalGlyphWidths[69] = 27;
        goalGlyphWidths[33] = 11;
        goalGlyphWidths[122] = 11;
        goalGlyphOffsets[71] = 0;
        goalGlyphOffsets[79] = goalGlyphWidths[71];
        goalGlyphOffsets[65] = goalGlyphOffsets[79] + goalGlyphWidths[79];
        goalGlyphOffsets[76] = goalGlyphOffsets[65] + goalGlyphWidths[65];
        goalGlyphOffsets[66] = goalGlyphOffsets[76] + goalGlyphWidths[76];
        goalGlyphOffsets[82] = goalGlyphOffsets[66] + goalGlyphWidths[66];
        goalGlyphOffsets[85] = goalGlyphOffsets[82] + goalGlyphWidths[82];
        goalGlyphOffsets[84] = goalGlyphOffsets[85] + goalGlyphWidths[85];
        goalGlyphOffsets[69] = goalGlyphOffsets[84] + goalGlyphWidths[84];
        goalGlyphOffsets[33] = goalGlyphOffsets[69] + goalGlyphWidths[69];
        goalGlyphOffsets[122] = goalGlyphOffsets[33] + goalGlyphWidths[33];
    }

    /**
     * Handles a ranking reply. For request 502 the parts alternate name and score, so
     * "aa@120@bb@95" gives names aa and bb with scores 120 and 95, and the menu then enters state
     * 503. Any parse failure, including an odd part count, enters state 500. Other replies must be
     * a single number, shown after text 140 with return state 500.
     */
    public final void handleServerReply(String reply) {
        setSoftLabels(93, 27, -1);
        if (requestType == 502) {
            // the reply alternates names and scores separated by '@'
            try {
                String[] parts;
                int length = (parts = splitText(reply, screenWidth, 16, 1, '@')).length;
                rankingScores = null;
                rankingNames = null;
                rankingScores = new int[length >> 1];
                rankingNames = new String[length >> 1];
                int part = 0;
                int entry = 0;
                while (part < length) {
                    rankingScores[entry] = Integer.parseInt(parts[part + 1]);
                    rankingNames[entry] = parts[part];
                    part += 2;
                    entry++;
                }
            } catch (Exception ex) {
                menuScreen.enterState(500);
                return;
            }
            menuScreen.enterState(503);
            return;
        }
        try {
            menuScreen.layoutText(new StringBuffer().append(getText(140)).append(" ").append(Integer.parseInt(reply)).toString(),
                    false);
            menuScreen.returnState = 500;
            return;
        } catch (Exception ex) {
            menuScreen.enterState(500);
            return;
        }
    }

    /**
     * On failure, any request other than 502 is recorded as 505, and text 177 is shown with return
     * state 500.
     */
    public final void onRequestFailed() {
        if (requestType != 502) {
            requestType = 505;
        }
        menuScreen.showTextId(177, true);
        menuScreen.returnState = 500;
    }

    /**
     * Splits text at separator in two passes. The count pass also breaks at spaces once a part
     * passes maxWidth, while the filling pass splits only at the separator, so slots past the
     * filled parts stay null. The separator itself is dropped, and a separator at the very end
     * stays in the last part. The method also resets selection to 0.
     */
    private String[] splitText(String text, int maxWidth, int font, int mode, char separator) {
        selection = 0;
        byte[] widths = this.smallCharWidths;
        if (font < 8) {
            widths = bigCharWidths;
        }
        int length = text.length();
        int lineWidth = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int partCount = 0;
        int breakPart = 0;
        for (int pos = 0; pos < length; pos++) {
            char ch = text.charAt(pos);
            byte charWidth = widths[ch & 0xff];
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakPart = 1;
                        pos = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = pos;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = pos;
                    widthAtSpace = lineWidth;
                }
            } else if (pos == length - 1) {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth) {
                    breakPart = 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == separator && pos < length - 1) {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakPart = 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakPart = 1;
                    lastSpace = -1;
                }
            }
            int nextWidth;
            if (breakPart == 0 && pos != length - 1) {
                nextWidth = lineWidth + charWidth;
            } else {
                partCount++;
                nextWidth = 0;
                breakPart = 0;
            }
            lineWidth = nextWidth + 0;
        }
        String[] parts = new String[partCount];
        int partIndex = 0;
        String part = "";
        int split = 0;
        for (int pos = 0; pos < length; pos++) {
            char ch = text.charAt(pos);
            if (pos != length - 1 && ch == separator && pos < length - 1) {
                split = 1;
            }
            if (split == 0 && pos != length - 1) {
                part = new StringBuffer().append(part).append(ch).toString();
            } else {
                if (split == 0) {
                    part = new StringBuffer().append(part).append(ch).toString();
                }
                parts[partIndex] = part;
                partIndex++;
                split = 0;
                part = "";
            }
        }
        return parts;
    }
}
