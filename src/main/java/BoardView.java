import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardView {
    public int spriteWidth;
    public int spriteHeight;
    public GameCanvas game;
    public int cameraX;
    public int cameraY;
    public boolean active;
    public boolean visible;
    public int historyLength;
    public int historyIndex;
    public int historyCount;
    public int[] historyStateA;
    public int[] frameRecord;
    public int[] historyPosX;
    public int[] historyPosY;
    public int[] historyFlags;
    public int[] historyTimer;
    public int[] activeFlags;
    public int[] historyScoreB;
    public int[][] historyLimbAX;
    public int[][] historyLimbAY;
    public int[][] historyLimbAState;
    public int[][] historyLimbBX;
    public int[][] historyLimbBY;
    public int[][] historyLimbBState;
    public int lineColor1;
    public int lineColor2;
    public int lineColor3;
    public int lineColor4;
    public int sparkColor1;
    public int sparkColor2;
    public int sparkColor3;
    public int sparkColor4;
    public int lineHead;
    public int lineCapacity;
    public int[] lineColors;
    public int[] lineX1s;
    public int[] lineY1s;
    public int[] lineX2s;
    public int[] lineY2s;
    public int dotHead;
    public int dotCount;
    public int[] dotColors;
    public int[] dotXs;
    public int[] dotYs;
    public int[] dotVxs;
    public int[] dotVys;
    public int[] dotLives;
    private int activeRippleCount;
    private int introTimer;
    private int rippleLimit;
    private int[] particleY;
    private int[] particleX;
    private int[] particleLength;
    private int slotHead;
    public int mapWidth;
    public int mapHeight;
    public int posX;
    public int posY;
    public int anchorX;
    public int anchorY;
    public int markerX;
    public int markerY;
    public int markerZ;
    private int scrollSpeed;
    private int pauseTimer;
    private DataReader pointsReader;
    public int cameraMode;
    public int focusX;
    public int focusY;
    public int focusDepth;
    public Sprite team1Player;
    public Sprite team2Player;
    public Sprite keeper;
    private Image emblemDefault;
    private Image gaugeDefault;
    private Image emblemMid;
    private Image emblemLow;
    private Image gaugeMid;
    private Image gaugeLow;
    private Image arrowImage;
    private Image ballImage;
    private Image ballsImage;
    private Image com1Image;
    private Image com2Image;
    public Image entryImage;
    private Image ebarImage;
    private Image cmanImage;
    private Image pmanImage;
    public Image effectLayer;
    public Image spImage;
    public Image sp1Image;
    public Image sp2Image;
    private Image gsImage;
    private Image an1Image;
    private Image an2Image;
    private Image cflashImage;
    public boolean highlight;
    private int flashTimer;
    private int flashCount;
    private boolean flashing;
    private int stateTimer;
    private int phaseTimer;
    private int eventTimer;
    private int eventX;
    private int eventY;
    private boolean eventPending;
    private int delayTimer;
    private int delayLength;
    private boolean delayActive;
    public int goalsHome;
    public int goalsAway;
    public int period;
    public int minute;
    public int second;
    public boolean goalScored;
    private int kickoffX;
    private int kickoffY;
    public int lastScorer;
    public boolean replaying;
    public int replayStart;
    public int replayEnd;
    public int replayFrame;
    public int replaySpeed;
    private int shakeX;
    private int shakeY;
    public int cursorX;
    public int cursorY;
    private int frameWidth;
    private int frameHeight;
    public int kickPower;
    private int delayTicks;
    public int kickAngle;
    private int stepX;
    private int stepY;
    private int stepCount;
    private int stepLimit;
    private int currentSpeed;
    private int baseSpeed;
    private int fastSpeed;
    private int slowDistance;
    private int fullDistance;
    private int curveX;
    private int curveY;
    private boolean curving;
    private int spinTimer;
    public int spin;
    public int spinDir;
    private int passTimer;
    private int passTarget;
    public int passCount;
    private Player passReceiver;
    private boolean passing;
    private int shotTimer;
    private int shotPower;
    private boolean shooting;
    public Player ballOwner;
    public Player lastToucher;
    public Player nearestHome;
    public Player nearestAway;
    private int ownerTimer;
    public int ownerSide;
    public boolean setPiece;
    private int setPieceTimer;
    public int setPieceType;
    public int setPieceSide;
    public int setPieceX;
    public int setPieceY;
    public int teamSize;
    public Player[] homePlayers;
    public Player[] awayPlayers;
    public Player[] activeSprites;
    public Player[] defendingTeam;
    private Player[] allPlayers;
    private int[] distances;
    public Player[] playerSlots;
    public int ballX;
    public int ballY;
    public int ballZ;
    public int ballVx;
    public int ballVy;
    public int ballVz;
    public int ballSpin;
    private int homeSkill;
    public int ballShadowX;
    public int ballShadowY;
    public int ballFrame;
    public int ballBounce;
    public int homeShots;
    public int awayShots;
    public int homeOnTarget;
    public int awayOnTarget;
    public int homeCorners;
    public int awayCorners;
    public int homeFouls;
    public int awayFouls;
    public int homePossession;
    public int timeLeft;
    public int matchTime;
    public int halfLength;
    public int extraTime;
    public int injuryTime;
    private int awaySkill;
    public int awayPossession;
    public int homeSaves;
    public int awaySaves;
    public int homeOffsides;
    public int awayOffsides;
    public int homePasses;
    public int awayPasses;
    public int homeCards;
    public int awayCards;
    private int homeFreeKicks;
    private int awayFreeKicks;
    private int homeThrowIns;
    private int awayThrowIns;
    private int homeGoalKicks;
    private int awayGoalKicks;
    public boolean halfTime;
    private int goalMouthTop;
    private int goalMouthBottom;
    private boolean goalLocked;
    private Camera camera;
    private int lineCount;
    // pitch line coordinates, four values per line
    private int[] lineCoords;
    public boolean layerChanged;
    public int focusIndex;
    public int lastFocus;
    public int maxFocus;
    public boolean homeControl;
    public boolean awayControl;
    private int spotDistance;
    private boolean offside;
    public boolean offsideCalled;
    public int offsideX;
    private Player offsidePlayer;
    private int offsideTimer;
    public int flagX;
    public int flagY;
    public int flagTimer;
    public int boxWidth;
    public int boxHeight;
    public int boxLength;
    public boolean soundOn;
    public boolean frozen;
    public int frameLimit;

    public BoardView(GameCanvas game) {
        this.game = game;
        // teamSize is set before the per-player history arrays below are sized from it.
        this.teamSize = 11;
        this.lineColor1 = 6505535;
        this.lineColor2 = 7086615;
        this.lineColor3 = 5196335;
        this.lineColor4 = 6684672;
        this.sparkColor1 = 6914568;
        this.sparkColor2 = 11907340;
        this.sparkColor3 = 9478682;
        this.sparkColor4 = 9023746;
        // These assignments overwrite the four spark colours set just above, so only these values
        // reach spawnDots.
        this.sparkColor1 = 10936560;
        this.sparkColor2 = 10539216;
        this.sparkColor3 = 12644607;
        this.sparkColor4 = 179195903;
        this.lineCapacity = 50;
        this.lineColors = new int[this.lineCapacity];
        this.lineX1s = new int[this.lineCapacity];
        this.lineY1s = new int[this.lineCapacity];
        this.lineX2s = new int[this.lineCapacity];
        this.lineY2s = new int[this.lineCapacity];
        this.dotCount = 100;
        this.dotColors = new int[this.dotCount];
        this.dotXs = new int[this.dotCount];
        this.dotYs = new int[this.dotCount];
        this.dotVxs = new int[this.dotCount];
        this.dotVys = new int[this.dotCount];
        this.dotLives = new int[this.dotCount];
        this.rippleLimit = 35;
        this.activeRippleCount = 35;
        this.slotHead = 0;
        this.particleY = new int[this.rippleLimit];
        this.particleX = new int[this.rippleLimit];
        this.particleLength = new int[this.rippleLimit];
        this.frameLimit = 66;
        this.spriteWidth = 64;
        this.spriteHeight = 64;
        this.historyLength = 150;
        this.historyStateA = new int[this.historyLength];
        this.frameRecord = new int[this.historyLength];
        this.historyPosX = new int[this.historyLength];
        this.historyPosY = new int[this.historyLength];
        this.historyFlags = new int[this.historyLength];
        this.historyTimer = new int[this.historyLength];
        this.activeFlags = new int[this.historyLength];
        this.historyScoreB = new int[this.historyLength];
        this.historyLimbAX = new int[this.teamSize][this.historyLength];
        this.historyLimbAY = new int[this.teamSize][this.historyLength];
        this.historyLimbAState = new int[this.teamSize][this.historyLength];
        this.historyLimbBX = new int[this.teamSize][this.historyLength];
        this.historyLimbBY = new int[this.teamSize][this.historyLength];
        this.historyLimbBState = new int[this.teamSize][this.historyLength];
        // PLINES begins with a line count and then holds four shorts per line. A negative count
        // makes the array allocation throw.
        DataReader plines = this.game.loadModel("PLINES");
        this.lineCount = plines.readShort();
        this.lineCoords = new int[4 * this.lineCount];
        for (int idx = 0; idx < this.lineCount * 4; idx++) {
            this.lineCoords[idx] = plines.readShort();
        }
    }

    public final void setupMatch(int mode, int skillA, int skillB, boolean homeSide, int kitStyle, int extra, int camMode, String textureA, String textureB) {
        // Skill is squeezed into 50 plus 30 percent with integer division: 0 gives 50, 55 gives
        // 66, 100 gives 80.
        this.homeSkill = 50 + skillA * 30 / 100;
        this.awaySkill = 50 + skillB * 30 / 100;
        this.cameraMode = camMode;
        resetHistory();
        this.introTimer = 25;
        advanceRipples(true);
        this.stateTimer = 0;
        this.phaseTimer = 0;
        this.eventTimer = 0;
        this.pauseTimer = 0;
        this.frozen = false;
        this.homeShots = 0;
        this.awayShots = 0;
        this.homeOnTarget = 0;
        this.awayOnTarget = 0;
        this.homeCorners = 0;
        this.awayCorners = 0;
        this.homeFouls = 0;
        this.awayFouls = 0;
        this.homePossession = 0;
        this.awayPossession = 0;
        this.homeSaves = 0;
        this.awaySaves = 0;
        this.homeOffsides = 0;
        this.awayOffsides = 0;
        this.homePasses = 0;
        this.awayPasses = 0;
        this.homeCards = 0;
        this.awayCards = 0;
        this.homeFreeKicks = 0;
        this.awayFreeKicks = 0;
        this.homeThrowIns = 0;
        this.awayThrowIns = 0;
        this.homeGoalKicks = 0;
        this.awayGoalKicks = 0;
        this.team1Player = game.createSprite("P_RUN", 0, 0, this.spriteWidth, this.spriteHeight, 1);
        this.team1Player.setDirection(true);
        this.team2Player = game.createSprite("P_RUN", 0, 0, this.spriteWidth, this.spriteHeight, 1);
        this.team2Player.setDirection(true);
        this.keeper = game.createSprite("G_WALK", 0, 0, this.spriteWidth, this.spriteHeight, 1);
        this.keeper.setDirection(true);
        if (homeSide) {
            this.team1Player.renderer = game.createTexture(this.spriteWidth, this.spriteHeight, true, "buf");
            this.team1Player.image = game.loadTexture("PLAYER", textureA);
            this.team2Player.renderer = this.team1Player.renderer;
            // The away kit is always a recolour of the home image, so textureB only has an effect
            // if textureA loaded.
            this.team2Player.image = game.recolor(this.team1Player.image, textureB);
            this.keeper.renderer = this.team1Player.renderer;
            this.keeper.image = game.loadSharedTexture("GOALKEEPER");
        } else {
            this.team2Player.renderer = game.createTexture(this.spriteWidth, this.spriteHeight, true, "buf");
            this.team2Player.image = game.loadTexture("PLAYER", textureA);
            // In this branch team1Player takes team2Player's renderer first, so keeper.renderer
            // below still ends up on the single buffer. All three sprites always draw through one
            // renderer.
            this.team1Player.renderer = this.team2Player.renderer;
            this.team1Player.image = game.recolor(this.team2Player.image, textureB);
            this.keeper.renderer = this.team1Player.renderer;
            this.keeper.image = game.loadSharedTexture("GOALKEEPER");
        }
        clearDots();
        clearLines();
        if (camMode == 2 || camMode == 3) {
            int maxSide;
            if ((maxSide = game.width) < game.height) {
                maxSide = game.height;
            }
            int dim = maxSide / 36;
            if (camMode == 2) {
                dim = 2 + game.nextRandom(2);
            }
            // activeRippleCount must not exceed rippleLimit, which sizes the particle arrays. A
            // 320-pixel longer side gives dim 8, so lengths are 4 plus nextRandom(8). Camera mode
            // 2 replaces dim with 2 plus nextRandom(2).
            for (int k = 0; k < this.activeRippleCount; k++) {
                this.particleY[k] = game.nextRandom(maxSide);
                this.particleX[k] = game.nextRandom(maxSide);
                this.particleLength[k] = (dim >> 1) + game.nextRandom(dim);
            }
        }
        String prefixT = "T";
        String emptySuffix = "";
        Object placeholder = null;
        String tnPrefix = new StringBuffer().append(prefixT).append("N").toString();
        String tnKey = "N";
        Image tnImage;
        String tnSuffix;
        // Every branch leaves tnSuffix as "1" and tnKey as "N", so anPrefix is always "AN".
        // tnImage can still be null after the fallbacks and goes to Camera as it is.
        if ((tnImage = game.loadImageVariant("TN1", new StringBuffer().append(tnPrefix).append(1).toString())) == null) {
            if ((tnImage = game.loadImage(new StringBuffer().append("TN").append(1).toString())) == null) {
                tnImage = game.loadImage("TN1");
                tnSuffix = new StringBuffer().append(emptySuffix).append("1").toString();
                tnKey = "N";
            } else {
                tnSuffix = new StringBuffer().append(emptySuffix).append("1").toString();
            }
        } else {
            tnSuffix = new StringBuffer().append(emptySuffix).append("1").toString();
        }
        String anPrefix = new StringBuffer().append("A").append(tnKey).toString();
        this.an1Image = game.loadImageVariant("AN1", new StringBuffer().append(anPrefix).append("1").toString());
        this.an2Image = game.loadImageVariant("AN2", new StringBuffer().append(anPrefix).append("2").toString());
        String sideKey;
        if (kitStyle == 0) {
            sideKey = "SN";
        } else {
            sideKey = "SH";
        }
        this.effectLayer = game.loadImageVariant(new StringBuffer().append(sideKey).append("1").toString(),
                new StringBuffer().append(sideKey).append(tnSuffix).toString());
        // If the "SH" variant is missing, the "SN" layer is used, so kitStyle only changes the
        // look when its images exist.
        if (this.effectLayer == null) {
            this.effectLayer = game.loadImageVariant("SN1", new StringBuffer().append("SN").append(tnSuffix).toString());
        }
        this.camera = new Camera(game, this, "P1", game.width, game.height, tnImage);
        this.camera.setViewPosition(0, 0);
        this.ballsImage = game.loadImage("BALLS");
        this.ballImage = game.loadImageVariant("BALLW", "BALLW");
        this.focusIndex = 5;
        this.lastFocus = 0;
        this.maxFocus = 10;
        // All 11 layers are hidden first so that only focusIndex is visible on each sprite
        // afterwards.
        for (int layer = 0; layer < 11; layer++) {
            this.team1Player.setLayerVisible(layer, false);
            this.team2Player.setLayerVisible(layer, false);
            this.keeper.setLayerVisible(layer, false);
        }
        this.team1Player.setLayerVisible(this.focusIndex, true);
        this.team2Player.setLayerVisible(this.focusIndex, true);
        this.keeper.setLayerVisible(this.focusIndex, true);
        this.com1Image = game.loadImage("COM1");
        this.com2Image = game.loadImage("COM2");
        this.entryImage = game.loadImageVariant("ENTRY1", new StringBuffer().append("ENTRY").append(game.nextRandom(2) + 1).toString());
        if (this.entryImage == null) {
            this.entryImage = game.loadImage("ENTRY1");
        }
        this.cmanImage = game.loadImage("CMAN");
        this.pmanImage = game.loadImage("PMAN");
        this.ebarImage = game.loadImage("EBAR");
        this.spImage = game.loadImage("SP");
        this.sp1Image = game.loadImage("SP1");
        this.sp2Image = game.loadImageVariant("SP1", "SP2");
        this.gsImage = game.loadImage("GS");
        this.cflashImage = game.loadImage("CFLASH");
        this.emblemMid = game.loadImage("GLA");
        // emblemLow is only loaded when emblemMid exists, so a non-null emblemLow implies a
        // non-null emblemMid. The same holds for gaugeLow and gaugeMid.
        if (this.emblemMid != null) {
            this.emblemLow = game.loadImage("GLB");
        }
        this.gaugeMid = game.loadImage("GRA");
        if (this.gaugeMid != null) {
            this.gaugeLow = game.loadImage("GRB");
        }
        this.arrowImage = game.loadImage("CFLAG");
        this.emblemDefault = game.loadImage("GL");
        this.gaugeDefault = game.loadImage("GR");
        this.frameWidth = this.ballImage.getWidth();
        this.frameHeight = this.ballImage.getHeight();
        // A square ball sheet is treated as a 4 by 4 grid and any other sheet as one row of 4
        // frames: 64x64 gives 16x16 frames, 64x16 gives 16x16 too. ballImage must have loaded or
        // this throws.
        if (this.frameWidth == this.frameHeight) {
            this.frameWidth >>= 2;
            this.frameHeight >>= 2;
        } else {
            this.frameWidth >>= 2;
        }
        this.mapWidth = 1901;
        this.mapHeight = 1222;
        this.anchorX = 1150;
        this.anchorY = 444;
        // The shift binds after the subtraction and addition, so each edge is computed in pixels
        // and then moved to 8 fractional bits: with mapHeight 1222 the centre is 611, giving 531
        // << 8 = 135936 and 691 << 8 = 176896.
        this.goalMouthTop = (this.mapHeight >> 1) - 80 << 8;
        this.goalMouthBottom = (this.mapHeight >> 1) + 80 << 8;
        this.boxWidth = 275;
        this.boxHeight = 270;
        this.boxLength = 952;
        this.spotDistance = 46080;
        this.currentSpeed = 8;
        this.baseSpeed = 16;
        this.fastSpeed = 36;
        this.slowDistance = 1024;
        this.posX = this.mapWidth >> 1;
        this.posY = this.mapHeight >> 1;
        this.pointsReader = game.loadModel("P");
        this.delayTicks = 20;
        // Shifting by 7 rather than 8 halves the spare width while converting to fixed point,
        // which centres the view: a 240-pixel screen gives (1901 - 240) << 7 = 212608, that is
        // 830.5 pixels.
        this.cameraX = this.mapWidth - game.width << 7;
        this.cameraY = this.mapHeight - game.height << 7;
        this.allPlayers = new Player[this.teamSize * 2];
        this.distances = new int[this.teamSize * 2];
        this.homePlayers = new Player[this.teamSize];
        this.awayPlayers = new Player[this.teamSize];
        this.playerSlots = new Player[this.teamSize];
        for (int index = 0; index < this.teamSize; index++) {
            // the first player of each team is the goalkeeper
            int k = 0;
            if (index == 0) {
                k = 1;
            }
            this.homePlayers[index] = new Player(this, this.homePlayers, k, this.homeSkill, index);
            this.awayPlayers[index] = new Player(this, this.awayPlayers, k, this.awaySkill, index);
        }
        // Shifting by 7 gives half the pitch size with 8 fractional bits, so play is reset at the
        // pitch centre.
        resetAt(this.mapWidth << 7, this.mapHeight << 7);
        // The team lists must exist before they are assigned to activeSprites and defendingTeam.
        // Both are aliases, not copies.
        if (homeSide) {
            this.activeSprites = this.homePlayers;
            this.defendingTeam = this.awayPlayers;
        } else {
            this.activeSprites = this.awayPlayers;
            this.defendingTeam = this.homePlayers;
        }
        initUnits(7, 0, true, true);
        initUnits(7, 0, false, true);
        for (int index = 0; index < this.teamSize; index++) {
            this.homePlayers[index].setState(0);
            this.awayPlayers[index].setState(0);
        }
        this.kickoffX = this.mapWidth << 7;
        // The state is set last, after players, camera and images are all in place.
        setState(mode);
    }

    /**
     * Positions come in with 8 fractional bits. Each call writes two dots into the ring,
     * overwriting the oldest once dotHead wraps at dotCount.
     */
    public final void spawnDots(int posX, int posY, int spreadX, int spreadY) {
        // projectToScreen leaves its result in focusX and focusY, which are read straight after.
        projectToScreen(posX >> 8, posY >> 8, false);
        int focusXFixed = this.focusX << 8;
        int focusYFixed = this.focusY << 8;
        int colorA = this.sparkColor1;
        int colorB = this.sparkColor2;
        int colorC = this.sparkColor3;
        int colorD = this.sparkColor4;
        int loopsLeft = 2;
        while (true) {
            int current = loopsLeft;
            loopsLeft = current - 1;
            if (current <= 0) {
                return;
            }
            int roll;
            // Each quarter of the 0 to 255 roll picks one of the four spark colours.
            if ((roll = game.nextRandom(256)) < 64) {
                this.dotColors[this.dotHead] = colorA;
            } else if (roll < 128) {
                this.dotColors[this.dotHead] = colorB;
            } else if (roll < 192) {
                this.dotColors[this.dotHead] = colorC;
            } else {
                this.dotColors[this.dotHead] = colorD;
            }
            // The offset range of 1536 minus 768 scatters the start within 3 pixels either side,
            // since 768 is 3 << 8.
            this.dotXs[this.dotHead] = focusXFixed + game.nextRandom(1536) - 768;
            this.dotYs[this.dotHead] = focusYFixed + game.nextRandom(1536) - 768;
            int jitterX = game.nextRandom(spreadX);
            int velocityX;
            // The velocity keeps the sign of the spread and grows its size by the jitter. Dividing
            // by 7 slows it: a spread of 700 with no jitter moves 100, about 0.39 pixels per tick.
            if (spreadX > 0) {
                velocityX = spreadX + jitterX;
            } else {
                velocityX = spreadX - jitterX;
            }
            this.dotVxs[this.dotHead] = velocityX / 7;
            int jitterY = game.nextRandom(spreadY);
            int velocityY;
            if (spreadY > 0) {
                velocityY = spreadY + jitterY;
            } else {
                velocityY = spreadY - jitterY;
            }
            this.dotVys[this.dotHead] = velocityY / 7;
            this.dotLives[this.dotHead] = 5 + game.nextRandom(10);
            this.dotHead++;
            if (this.dotHead >= this.dotCount) {
                this.dotHead = 0;
            }
        }
    }

    /**
     * A life of 0 is what hides a dot. The -1 coordinates are never read while the life stays 0.
     */
    private void clearDots() {
        this.dotHead = 0;
        for (int i1 = 0; i1 < this.dotCount; i1++) {
            this.dotColors[i1] = this.lineColor1;
            this.dotLives[i1] = 0;
            this.dotXs[i1] = -1;
            this.dotYs[i1] = -1;
            this.dotVxs[i1] = -1;
            this.dotVys[i1] = -1;
        }
    }

    /**
     * Only live dots move. A dot stops once its life reaches 0 and stays until spawnDots reuses
     * its slot.
     */
    private void advanceDots() {
        for (int i1 = 0; i1 < this.dotCount; i1++) {
            if (this.dotLives[i1] > 0) {
                int[] n = this.dotXs;
                n[i1] = n[i1] + this.dotVxs[i1];
                int[] n2 = this.dotYs;
                n2[i1] = n2[i1] + this.dotVys[i1];
                int[] n3 = this.dotLives;
                n3[i1] = n3[i1] - 1;
            }
        }
    }

    private void drawDots(Graphics graphics, int shiftX, int shiftY) {
        // The clip is reset to the full screen so that a clip left by earlier drawing does not cut
        // off dots.
        graphics.setClip(0, 0, game.width, game.height);
        for (int i3 = 0; i3 < this.dotCount; i3++) {
            if (this.dotLives[i3] > 0) {
                graphics.setColor(this.dotColors[i3]);
                // Dot positions drop their 8 fractional bits before the screen shift is taken off.
                graphics.fillRect((this.dotXs[i3] >> 8) - shiftX, (this.dotYs[i3] >> 8) - shiftY, 1, 1);
            }
        }
    }

    /**
     * Unlike dots, line ends are stored in screen pixels, not fixed point, and lines have no
     * lifetime. They stay until overwritten in the 50-slot ring or cleared.
     */
    public final void spawnLines(int posX, int posY, int targetX, int targetY, int lineStyle) {
        projectToScreen(posX >> 8, posY >> 8, false);
        int fromX = this.focusX;
        int fromY = this.focusY;
        projectToScreen(targetX >> 8, targetY >> 8, false);
        int toX = this.focusX;
        int toY = this.focusY;
        int count = 1;
        int jitter = 2;
        int jitterHalf = 1;
        // Styles up to 4 add two lines with jitter of about 2 pixels. Any other style adds one
        // line with jitter of about 1 pixel.
        if (lineStyle <= 4) {
            count = 2;
            jitter = 4;
            jitterHalf = 2;
        }
        while (true) {
            int remaining = count;
            count = remaining - 1;
            if (remaining <= 0) {
                return;
            }
            int roll;
            if ((roll = game.nextRandom(256)) < 64) {
                this.lineColors[this.lineHead] = this.lineColor1;
            } else if (roll < 128) {
                this.lineColors[this.lineHead] = this.lineColor2;
            } else if (roll < 192) {
                this.lineColors[this.lineHead] = this.lineColor3;
            } else {
                this.lineColors[this.lineHead] = this.lineColor4;
            }
            this.lineX1s[this.lineHead] = fromX + game.nextRandom(jitter) - jitterHalf;
            this.lineY1s[this.lineHead] = fromY + game.nextRandom(jitter) - jitterHalf;
            this.lineX2s[this.lineHead] = toX + game.nextRandom(jitter) - jitterHalf;
            this.lineY2s[this.lineHead] = toY + game.nextRandom(jitter) - jitterHalf;
            this.lineHead++;
            if (this.lineHead >= this.lineCapacity) {
                this.lineHead = 0;
            }
        }
    }

    /**
     * An x1 of -1 marks an empty slot for drawLines.
     */
    private void clearLines() {
        this.lineHead = 0;
        for (int i1 = 0; i1 < this.lineCapacity; i1++) {
            this.lineColors[i1] = this.lineColor1;
            this.lineX1s[i1] = -1;
            this.lineY1s[i1] = -1;
            this.lineX2s[i1] = -1;
            this.lineY2s[i1] = -1;
        }
    }

    private void drawLines(Graphics graphics, int shiftX, int shiftY) {
        graphics.setClip(0, 0, game.width, game.height);
        for (int i3 = 0; i3 < this.lineCapacity; i3++) {
            // A line whose jittered start lands exactly on x = -1 is treated as empty and skipped.
            if (this.lineX1s[i3] != -1) {
                graphics.setColor(this.lineColors[i3]);
                graphics.drawLine(this.lineX1s[i3] - shiftX, this.lineY1s[i3] - shiftY, this.lineX2s[i3] - shiftX, this.lineY2s[i3] - shiftY);
            }
        }
    }
}
