import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match board. World positions are fixed point with 8 fraction bits, so mapWidth << 8 is the right
 * touch line and mapWidth << 7 the centre. focusX/focusY come back from projectToScreen in whole
 * units and are shifted by 8 before being stored in cameraX/cameraY.
 */
/**
 * Match board: holds the camera, the ball position and both teams, and drives the play
 * frame by frame.
 */
/**
 * Holds the camera, player and replay state of the board and paints one frame of it in a fixed
 * back-to-front order.
 */
/** Match state: ball physics, replay history, rain and ball rendering. */
public final class BoardView {
    public int spriteWidth;
    public int spriteHeight;
    public GameCanvas game;
    public int cameraX;
    public int cameraY;
    /** True while the replay is being played back from the history buffers. */
    public boolean replaying;
    /** True once the history ring buffer has wrapped around. */
    public boolean historyWrapped;
    /** Capacity of the history ring buffer. */
    public int historyLength;
    /** Replay read position in the history buffers. */
    public int replayIndex;
    /** Replay history write head position. */
    public int historyWriteIndex;
    public int[] historyTick;
    public int[] historyNetBlink;
    public int[] historyBallX;
    public int[] historyBallY;
    public int[] historyBallFrame;
    public int[] historyBallHeight;
    public int[] historyCamX;
    public int[] historyCamY;
    public int[][] historyHomeX;
    public int[][] historyHomeY;
    public int[][] historyHomeFrame;
    public int[][] historyAwayX;
    public int[][] historyAwayY;
    public int[][] historyAwayFrame;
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
    private int rainCount;
    private int rainAngle;
    private int rainLimit;
    private int[] rainY;
    private int[] rainX;
    private int[] rainLength;
    private int rainPhase;
    public int mapWidth;
    public int mapHeight;
    public int isoAnchorX;
    public int isoAnchorY;
    public int isoOriginX;
    public int isoOriginY;
    public int state;
    public int previousState;
    public int restartAction;
    private int stateTick;
    private int animCounter;
    private ResourceReader pointsReader;
    public int weatherMode;
    // camera X after projectToScreen
    /** Output X from the last call to projectToScreen. */
    public int focusX;
    // camera Y after projectToScreen
    /** Output Y from the last call to projectToScreen. */
    public int focusY;
    public int matchPhase;
    public AnimatedSprite homeSprite;
    public AnimatedSprite awaySprite;
    public AnimatedSprite keeperSprite;
    private Image leftNetImage;
    private Image rightNetImage;
    private Image leftNetShakeA;
    private Image leftNetShakeB;
    private Image rightNetShakeA;
    private Image rightNetShakeB;
    private Image cornerFlagImage;
    private Image ballImage;
    private Image ballShadowImage;
    private Image adBoard1Image;
    private Image adBoard2Image;
    public Image tunnelImage;
    private Image powerBarImage;
    private Image cameramanImage;
    private Image photographerImage;
    public Image playerShadowImage;
    public Image offscreenArrowImage;
    public Image activeMarkerImage;
    public Image idleMarkerImage;
    private Image goalAimImage;
    private Image crowdAnim1;
    private Image crowdAnim2;
    private Image cameraFlashImage;
    public boolean aimHudEnabled;
    private int leftNetBlink;
    private int rightNetBlink;
    private boolean chargingShot;
    private int flashX;
    private int flashY;
    private int flashTimer;
    private int leftAimRange;
    private int leftAimY;
    private boolean leftAimRising;
    private int rightAimRange;
    private int rightAimY;
    private boolean rightAimRising;
    // ball world X coordinate
    /** Ball position in 8.8 fixed point. */
    public int ballX;
    // ball world Y coordinate
    public int ballY;
    public int prevBallX;
    public int prevBallY;
    /** Sprite sheet selection flags; bit 8 enables the shadow image. */
    public int ballFrameBits;
    public boolean ballShadowOn;
    private int restartX;
    private int restartY;
    public int dribbleStrength;
    public boolean dribbleBurst;
    public int ballVX;
    public int ballVY;
    public int ballBaseVX;
    public int ballBaseVY;
    private int ballDragX;
    private int ballDragY;
    public int ballDrawOffX;
    public int ballDrawOffY;
    private int ballFrameW;
    private int ballFrameH;
    public int holdTicks;
    private int cpuKickDelay;
    /** Current ball height above the ground, drawn as a vertical sprite offset. */
    public int ballHeight;
    private int bouncePhase;
    /** Bounce phase step; -1 when no bounce is running. */
    private int bounceStep;
    private int bounceAmplitude;
    private int flightSpeed;
    private int minFlightSpeed;
    private int maxFlightSpeed;
    private int minFlightLength;
    private int maxFlightLength;
    /** Remaining frames of the current eased flight. */
    private int flightFramesLeft;
    /** Total length of the current eased flight. */
    private int flightFramesTotal;
    private int flightEase;
    private boolean ballInNet;
    private int aftertouch;
    public int kickTargetX;
    public int kickTargetY;
    private int kickPower;
    private int kickType;
    public int kickDelay;
    private Actor returnPassTarget;
    private boolean returnPassMade;
    private int chargeTicks;
    private int chargeMax;
    private boolean inShootingZone;
    public Actor ballHolder;
    public Actor lastToucher;
    public Actor passTarget;
    public Actor focusActor;
    private int retakeCooldown;
    public int dribbleFatigue;
    public boolean sprintLatch;
    private int sprintHoldTicks;
    public int upWindow;
    public int downWindow;
    public int leftWindow;
    public int rightWindow;
    // players per team
    public int unitCount;
    public Actor[] homePlayers;
    public Actor[] awayPlayers;
    // unitCount slots
    public Actor[] humanTeam;
    // unitCount slots
    public Actor[] cpuTeam;
    private Actor[] sortPlayers;
    private int[] sortKeys;
    public Actor[] passTargets;
    public int passTargetCount;
    public int passTargetIndex;
    public int homeBiasX;
    public int homeBiasY;
    public int homeTension;
    public int homeTactic;
    public int homeFormation;
    private int homeSkill;
    public int passChain;
    public int possessionTicks;
    public int shotSide;
    public int shotLineX;
    public int shotCrossY;
    public int homeGoals;
    public int homePasses;
    public int homeShots;
    public int homePossession;
    public int homeBestChain;
    public int homeFouls;
    public int homeCorners;
    public int homeThrowIns;
    public int homeOffsides;
    public int awayBiasX;
    public int awayBiasY;
    public int awayTension;
    public int awayTactic;
    public int awayFormation;
    private int awaySkill;
    public int awayGoals;
    public int awayPasses;
    public int awayShots;
    public int awayPossession;
    public int awayBestChain;
    public int awayFouls;
    public int awayCorners;
    public int awayThrowIns;
    public int awayOffsides;
    private int homeYellowBonus;
    private int awayYellowBonus;
    private int homeRedBonus;
    private int awayRedBonus;
    private int homeConversionBonus;
    private int awayConversionBonus;
    public boolean soloTraining;
    private int postTopY;
    private int postBottomY;
    private boolean playedSinceRestart;
    private TileMap camera;
    private int lineCount;
    // pitch line coordinates, four values per line
    private int[] lineCoords;
    public boolean holdBack;
    public int baseLayer;
    public int ballLayerA;
    public int ballLayerB;
    public boolean ownGoal;
    public boolean keeperHeld;
    private int penaltySpotDist;
    private boolean holdCamera;
    public boolean penaltyPending;
    public int penaltyPhase;
    private Actor penaltyTaker;
    private int penaltyAimY;
    public int foulSide;
    public int bookedIndex;
    public int bookedTeam;
    public int boxDepth;
    public int boxTop;
    public int boxBottom;
    public boolean setPieceHold;
    public boolean frozen;
    public int aimTolerance;
    // set by Actor: tackle turned into a foul / keeper parry; noTurn keeps the holder from turning to the selected teammate
    public boolean ballFree;
    public boolean ballLoose;
    public boolean noTurn;

    public BoardView(GameCanvas game) {
        this.game = game;
        // unitCount is set before the per-player history arrays below are sized from it.
        this.unitCount = 11;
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
        this.rainLimit = 35;
        this.rainCount = 35;
        this.rainPhase = 0;
        this.rainY = new int[this.rainLimit];
        this.rainX = new int[this.rainLimit];
        this.rainLength = new int[this.rainLimit];
        this.aimTolerance = 66;
        this.spriteWidth = 64;
        this.spriteHeight = 64;
        this.historyLength = 150;
        this.historyTick = new int[this.historyLength];
        this.historyNetBlink = new int[this.historyLength];
        this.historyBallX = new int[this.historyLength];
        this.historyBallY = new int[this.historyLength];
        this.historyBallFrame = new int[this.historyLength];
        this.historyBallHeight = new int[this.historyLength];
        this.historyCamX = new int[this.historyLength];
        this.historyCamY = new int[this.historyLength];
        this.historyHomeX = new int[this.unitCount][this.historyLength];
        this.historyHomeY = new int[this.unitCount][this.historyLength];
        this.historyHomeFrame = new int[this.unitCount][this.historyLength];
        this.historyAwayX = new int[this.unitCount][this.historyLength];
        this.historyAwayY = new int[this.unitCount][this.historyLength];
        this.historyAwayFrame = new int[this.unitCount][this.historyLength];
        // PLINES begins with a line count and then holds four shorts per line. A negative count
        // makes the array allocation throw.
        ResourceReader plines = this.game.openData("PLINES");
        this.lineCount = plines.readShort();
        this.lineCoords = new int[4 * this.lineCount];
        for (int idx = 0; idx < this.lineCount * 4; idx++) {
            this.lineCoords[idx] = plines.readShort();
        }
    }

    public final void setupMatch(int mode, int skillA, int skillB, boolean homeSide, int kitStyle, int extra, int weatherMode, String textureA, String textureB) {
        // Skill is squeezed into 50 plus 30 percent with integer division: 0 gives 50, 55 gives
        // 66, 100 gives 80.
        this.homeSkill = 50 + skillA * 30 / 100;
        this.awaySkill = 50 + skillB * 30 / 100;
        this.weatherMode = weatherMode;
        resetHistory();
        this.rainAngle = 25;
        advanceRain(true);
        this.flashX = 0;
        this.flashY = 0;
        this.flashTimer = 0;
        this.animCounter = 0;
        this.frozen = false;
        this.homeGoals = 0;
        this.homePasses = 0;
        this.homeShots = 0;
        this.homePossession = 0;
        this.homeBestChain = 0;
        this.homeFouls = 0;
        this.homeCorners = 0;
        this.homeThrowIns = 0;
        this.homeOffsides = 0;
        this.awayGoals = 0;
        this.awayPasses = 0;
        this.awayShots = 0;
        this.awayPossession = 0;
        this.awayBestChain = 0;
        this.awayFouls = 0;
        this.awayCorners = 0;
        this.awayThrowIns = 0;
        this.awayOffsides = 0;
        this.homeYellowBonus = 0;
        this.awayYellowBonus = 0;
        this.homeRedBonus = 0;
        this.awayRedBonus = 0;
        this.homeConversionBonus = 0;
        this.awayConversionBonus = 0;
        this.homeSprite = game.createSprite("P_RUN", 0, 0, this.spriteWidth, this.spriteHeight, 1);
        this.homeSprite.setDirection(true);
        this.awaySprite = game.createSprite("P_RUN", 0, 0, this.spriteWidth, this.spriteHeight, 1);
        this.awaySprite.setDirection(true);
        this.keeperSprite = game.createSprite("G_WALK", 0, 0, this.spriteWidth, this.spriteHeight, 1);
        this.keeperSprite.setDirection(true);
        if (homeSide) {
            this.homeSprite.renderer = game.createTexture(this.spriteWidth, this.spriteHeight, true, "buf");
            this.homeSprite.image = game.loadTexture("PLAYER", textureA);
            this.awaySprite.renderer = this.homeSprite.renderer;
            // The away kit is always a recolour of the home image, so textureB only has an effect
            // if textureA loaded.
            this.awaySprite.image = game.recolor(this.homeSprite.image, textureB);
            this.keeperSprite.renderer = this.homeSprite.renderer;
            this.keeperSprite.image = game.loadTexture("GOALKEEPER");
        } else {
            this.awaySprite.renderer = game.createTexture(this.spriteWidth, this.spriteHeight, true, "buf");
            this.awaySprite.image = game.loadTexture("PLAYER", textureA);
            // In this branch homeSprite takes awaySprite's renderer first, so keeper.renderer
            // below still ends up on the single buffer. All three sprites always draw through one
            // renderer.
            this.homeSprite.renderer = this.awaySprite.renderer;
            this.homeSprite.image = game.recolor(this.awaySprite.image, textureB);
            this.keeperSprite.renderer = this.homeSprite.renderer;
            this.keeperSprite.image = game.loadTexture("GOALKEEPER");
        }
        clearDots();
        clearLines();
        if (weatherMode == 2 || weatherMode == 3) {
            int maxSide;
            if ((maxSide = game.width) < game.height) {
                maxSide = game.height;
            }
            int dropSpeed = maxSide / 36;
            if (weatherMode == 2) {
                dropSpeed = 2 + game.nextRandom(2);
            }
            // rainCount must not exceed rainLimit, which sizes the particle arrays. A
            // 320-pixel longer side gives dropSpeed 8, so lengths are 4 plus nextRandom(8). Weather mode
            // 2 replaces dropSpeed with 2 plus nextRandom(2).
            for (int k = 0; k < this.rainCount; k++) {
                this.rainY[k] = game.nextRandom(maxSide);
                this.rainX[k] = game.nextRandom(maxSide);
                this.rainLength[k] = (dropSpeed >> 1) + game.nextRandom(dropSpeed);
            }
        }
        String prefixT = "T";
        String emptySuffix = "";
        String tnPrefix = new StringBuffer().append(prefixT).append("N").toString();
        String tnKey = "N";
        Image tnImage;
        String tnSuffix;
        // Every branch leaves tnSuffix as "1" and tnKey as "N", so anPrefix is always "AN".
        // tnImage can still be null after the fallbacks and goes to TileMap as it is.
        if ((tnImage = game.loadImage("TN1", new StringBuffer().append(tnPrefix).append(1).toString())) == null) {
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
        this.crowdAnim1 = game.loadImage("AN1", new StringBuffer().append(anPrefix).append("1").toString());
        this.crowdAnim2 = game.loadImage("AN2", new StringBuffer().append(anPrefix).append("2").toString());
        String sideKey;
        if (kitStyle == 0) {
            sideKey = "SN";
        } else {
            sideKey = "SH";
        }
        this.playerShadowImage = game.loadImage(new StringBuffer().append(sideKey).append("1").toString(),
                new StringBuffer().append(sideKey).append(tnSuffix).toString());
        // If the "SH" variant is missing, the "SN" layer is used, so kitStyle only changes the
        // look when its images exist.
        if (this.playerShadowImage == null) {
            this.playerShadowImage = game.loadImage("SN1", new StringBuffer().append("SN").append(tnSuffix).toString());
        }
        this.camera = new TileMap(game, this, "P1", game.width, game.height, tnImage);
        this.camera.setViewPosition(0, 0);
        this.ballShadowImage = game.loadImage("BALLS");
        this.ballImage = game.loadImage("BALLW", "BALLW");
        this.baseLayer = 5;
        this.ballLayerA = 0;
        this.ballLayerB = 10;
        // All 11 layers are hidden first so that only baseLayer is visible on each sprite
        // afterwards.
        for (int layer = 0; layer < 11; layer++) {
            this.homeSprite.setLayerVisible(layer, false);
            this.awaySprite.setLayerVisible(layer, false);
            this.keeperSprite.setLayerVisible(layer, false);
        }
        this.homeSprite.setLayerVisible(this.baseLayer, true);
        this.awaySprite.setLayerVisible(this.baseLayer, true);
        this.keeperSprite.setLayerVisible(this.baseLayer, true);
        this.adBoard1Image = game.loadImage("COM1");
        this.adBoard2Image = game.loadImage("COM2");
        this.tunnelImage = game.loadImage("ENTRY1", new StringBuffer().append("ENTRY").append(game.nextRandom(2) + 1).toString());
        if (this.tunnelImage == null) {
            this.tunnelImage = game.loadImage("ENTRY1");
        }
        this.cameramanImage = game.loadImage("CMAN");
        this.photographerImage = game.loadImage("PMAN");
        this.powerBarImage = game.loadImage("EBAR");
        this.offscreenArrowImage = game.loadImage("SP");
        this.activeMarkerImage = game.loadImage("SP1");
        this.idleMarkerImage = game.loadImage("SP1", "SP2");
        this.goalAimImage = game.loadImage("GS");
        this.cameraFlashImage = game.loadImage("CFLASH");
        this.leftNetShakeA = game.loadImage("GLA");
        // leftNetShakeB is only loaded when leftNetShakeA exists, so a non-null leftNetShakeB implies a
        // non-null leftNetShakeA. The same holds for rightNetShakeB and rightNetShakeA.
        if (this.leftNetShakeA != null) {
            this.leftNetShakeB = game.loadImage("GLB");
        }
        this.rightNetShakeA = game.loadImage("GRA");
        if (this.rightNetShakeA != null) {
            this.rightNetShakeB = game.loadImage("GRB");
        }
        this.cornerFlagImage = game.loadImage("CFLAG");
        this.leftNetImage = game.loadImage("GL");
        this.rightNetImage = game.loadImage("GR");
        this.ballFrameW = this.ballImage.getWidth();
        this.ballFrameH = this.ballImage.getHeight();
        // A square ball sheet is treated as a 4 by 4 grid and any other sheet as one row of 4
        // frames: 64x64 gives 16x16 frames, 64x16 gives 16x16 too. ballImage must have loaded or
        // this throws.
        if (this.ballFrameW == this.ballFrameH) {
            this.ballFrameW >>= 2;
            this.ballFrameH >>= 2;
        } else {
            this.ballFrameW >>= 2;
        }
        this.mapWidth = 1901;
        this.mapHeight = 1222;
        this.isoOriginX = 1150;
        this.isoOriginY = 444;
        // The shift binds after the subtraction and addition, so each edge is computed in pixels
        // and then moved to 8 fractional bits: with mapHeight 1222 the centre is 611, giving 531
        // << 8 = 135936 and 691 << 8 = 176896.
        this.postTopY = (this.mapHeight >> 1) - 80 << 8;
        this.postBottomY = (this.mapHeight >> 1) + 80 << 8;
        this.boxDepth = 275;
        this.boxTop = 270;
        this.boxBottom = 952;
        this.penaltySpotDist = 46080;
        this.minFlightSpeed = 8;
        this.maxFlightSpeed = 16;
        this.minFlightLength = 36;
        this.maxFlightLength = 1024;
        this.isoAnchorX = this.mapWidth >> 1;
        this.isoAnchorY = this.mapHeight >> 1;
        this.pointsReader = game.openData("P");
        this.cpuKickDelay = 20;
        // Shifting by 7 rather than 8 halves the spare width while converting to fixed point,
        // which centres the view: a 240-pixel screen gives (1901 - 240) << 7 = 212608, that is
        // 830.5 pixels.
        this.cameraX = this.mapWidth - game.width << 7;
        this.cameraY = this.mapHeight - game.height << 7;
        this.sortPlayers = new Actor[this.unitCount * 2];
        this.sortKeys = new int[this.unitCount * 2];
        this.homePlayers = new Actor[this.unitCount];
        this.awayPlayers = new Actor[this.unitCount];
        this.passTargets = new Actor[this.unitCount];
        for (int index = 0; index < this.unitCount; index++) {
            // the first player of each team is the goalkeeper
            int controlMode = 0;
            if (index == 0) {
                controlMode = 1;
            }
            this.homePlayers[index] = new Actor(this, this.homePlayers, controlMode, this.homeSkill, index);
            this.awayPlayers[index] = new Actor(this, this.awayPlayers, controlMode, this.awaySkill, index);
        }
        // Shifting by 7 gives half the pitch size with 8 fractional bits, so play is reset at the
        // pitch centre.
        resetAt(this.mapWidth << 7, this.mapHeight << 7);
        // The team lists must exist before they are assigned to humanTeam and cpuTeam.
        // Both are aliases, not copies.
        if (homeSide) {
            this.humanTeam = this.homePlayers;
            this.cpuTeam = this.awayPlayers;
        } else {
            this.humanTeam = this.awayPlayers;
            this.cpuTeam = this.homePlayers;
        }
        initUnits(7, 0, true, true);
        initUnits(7, 0, false, true);
        for (int index = 0; index < this.unitCount; index++) {
            this.homePlayers[index].setState(0);
            this.awayPlayers[index].setState(0);
        }
        this.restartX = this.mapWidth << 7;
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
        while (loopsLeft-- > 0) {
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
        for (int i = 0; i < this.dotCount; i++) {
            this.dotColors[i] = this.lineColor1;
            this.dotLives[i] = 0;
            this.dotXs[i] = -1;
            this.dotYs[i] = -1;
            this.dotVxs[i] = -1;
            this.dotVys[i] = -1;
        }
    }

    /**
     * Only live dots move. A dot stops once its life reaches 0 and stays until spawnDots reuses
     * its slot.
     */
    private void advanceDots() {
        for (int i = 0; i < this.dotCount; i++) {
            if (this.dotLives[i] > 0) {
                this.dotXs[i] += this.dotVxs[i];
                this.dotYs[i] += this.dotVys[i];
                this.dotLives[i]--;
            }
        }
    }

    private void drawDots(Graphics graphics, int shiftX, int shiftY) {
        // The clip is reset to the full screen so that a clip left by earlier drawing does not cut
        // off dots.
        graphics.setClip(0, 0, game.width, game.height);
        for (int i = 0; i < this.dotCount; i++) {
            if (this.dotLives[i] > 0) {
                graphics.setColor(this.dotColors[i]);
                // Dot positions drop their 8 fractional bits before the screen shift is taken off.
                graphics.fillRect((this.dotXs[i] >> 8) - shiftX, (this.dotYs[i] >> 8) - shiftY, 1, 1);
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
        while (count-- > 0) {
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
        for (int i = 0; i < this.lineCapacity; i++) {
            this.lineColors[i] = this.lineColor1;
            this.lineX1s[i] = -1;
            this.lineY1s[i] = -1;
            this.lineX2s[i] = -1;
            this.lineY2s[i] = -1;
        }
    }

    private void drawLines(Graphics graphics, int shiftX, int shiftY) {
        graphics.setClip(0, 0, game.width, game.height);
        for (int i = 0; i < this.lineCapacity; i++) {
            // A line whose jittered start lands exactly on x = -1 is treated as empty and skipped.
            if (this.lineX1s[i] != -1) {
                graphics.setColor(this.lineColors[i]);
                graphics.drawLine(this.lineX1s[i] - shiftX, this.lineY1s[i] - shiftY, this.lineX2s[i] - shiftX, this.lineY2s[i] - shiftY);
            }
        }
    }


    /**
     * Returns true when foulSide is 0. Otherwise it clamps the position, counts the move,
     * picks an action, sets state 15 and returns false.
     */
    private boolean checkFoul() {
        if (foulSide != 0) {
            restartX = ballX;
            restartY = ballY;
            // Clamps to 0..mapWidth << 8 and 0..mapHeight << 8, the map in the same 8-bit fixed
            // point as ballX and ballY.
            if (restartX < 0) restartX = 0;
            if (restartX > mapWidth << 8) restartX = mapWidth << 8;
            if (restartY < 0) restartY = 0;
            if (restartY > mapHeight << 8) restartY = mapHeight << 8;

            // A value of 2 takes the away branch, counted in awayFouls. Any other nonzero value
            // takes the home branch, counted in homeFouls.
            if (foulSide == 2) {
                awayFouls++;
                if (game.nextRandom(256) < 48) {
                    awayPlayers[bookedIndex].bookings++;
                    awayPlayers[bookedIndex].setState(19);
                    if (game.nextRandom(256) < 24)
                        restartAction = 18;
                    else
                        restartAction = 16;
                } else if (ballX > mapWidth - boxDepth << 8 && ballY > boxTop << 8 && ballY < boxBottom << 8)
                    restartAction = 29;
                else
                    restartAction = 13;
            } else {
                homeFouls++;
                if (game.nextRandom(256) < 48) {
                    homePlayers[bookedIndex].bookings++;
                    homePlayers[bookedIndex].setState(19);
                    if (game.nextRandom(256) < 24)
                        restartAction = 19;
                    else
                        restartAction = 17;
                } else if (ballX < boxDepth << 8 && ballY > boxTop << 8 && ballY < boxBottom << 8)
                    restartAction = 30;
                else
                    restartAction = 14;
            }
            setState(15);
            return false;
        }
        return true;
    }

    public final int getStat(int stat, boolean home) {
        int result = 0;
        // home picks humanTeam, otherwise cpuTeam. Every side-specific counter below is
        // then chosen by comparing that array with homePlayers by reference, so the result follows
        // whichever array is stored there, not the flag itself.
        Actor[] list = humanTeam;
        if (!home)
            list = cpuTeam;
        switch (stat) {
            case 0:
                for (int k = 0; k < unitCount; k++) {
                    // Flag 3 counts twice here and once in stat 1, so one unit can add to both
                    // stats.
                    if (list[k].cardFlags == 1) result++;
                    if (list[k].cardFlags == 3) result += 2;
                }
                if (list == homePlayers)
                    result += homeYellowBonus;
                else
                    result += awayYellowBonus;
                break;

            case 1:
                for (int k = 0; k < unitCount; k++) {
                    if (list[k].cardFlags == 2) result++;
                    if (list[k].cardFlags == 3) result++;
                }
                if (list == homePlayers)
                    result += homeRedBonus;
                else
                    result += awayRedBonus;
                break;

            case 2:
                if (list == homePlayers)
                    result = homePossession;
                else
                    result = awayPossession;
                break;

            case 3:
                if (list == homePlayers)
                    result = homeBestChain;
                else
                    result = awayBestChain;
                break;

            case 4:
                if (list == homePlayers)
                    result = homeShots;
                else
                    result = awayShots;
                break;

            case 5:
                if (list == homePlayers)
                    result = homeGoals;
                else
                    result = awayGoals;
                break;

            case 6:
                if (list == homePlayers)
                    result = homePasses;
                else
                    result = awayPasses;
                break;

            case 7:
                if (list == homePlayers)
                    result = homeFouls;
                else
                    result = awayFouls;
                break;

            case 8:
                if (list == homePlayers)
                    result = homeCorners;
                else
                    result = awayCorners;
                break;

            case 9:
                if (list == homePlayers)
                    result = homeThrowIns;
                else
                    result = awayThrowIns;
                break;

            case 10:
                if (list == homePlayers) {
                    if (homeShots > 0 && homeGoals > 0) {
                        // A zero in either counter leaves 0, which also avoids dividing by zero.
                        // Example: 3 homeGoals over 4 flanks gives 75; anything above 100 is
                        // capped.
                        result = homeGoals * 100 / homeShots;
                        if (result > 100) result = 100;
                    }
                } else {
                    if (awayShots > 0 && awayGoals > 0) {
                        result = awayGoals * 100 / awayShots;
                        if (result > 100) result = 100;
                    }
                }
                if (list == homePlayers) {
                    if (homeConversionBonus > 0)
                        if (result == 0) {
                            result = homeConversionBonus;
                        } else {
                            // Shift binds looser than plus, so this is (result + bonus) / 2
                            // rounded down. A ratio of 75 and a bonus of 60 give 67. A zero ratio
                            // takes the bonus alone instead of halving it.
                            result = result + homeConversionBonus >> 1;
                        }
                } else if (awayConversionBonus > 0)
                    if (result == 0) {
                        result = awayConversionBonus;
                    } else {
                        result = result + awayConversionBonus >> 1;
                    }
                break;

            case 11:
                if (list == homePlayers)
                    result = homeOffsides;
                else
                    result = awayOffsides;
                break;

            case 12:
                // Returns -1 when neither is set. ballHolder takes precedence over lastToucher; 0
                // means its team is homePlayers, 1 means any other team.
                result = -1;
                if (ballHolder != null) {
                    if (ballHolder.team == homePlayers) {
                        result = 0;
                        break;
                    }
                    result = 1;
                    break;
                }
                if (lastToucher != null) {
                    if (lastToucher.team == homePlayers) {
                        result = 0;
                        break;
                    }
                    result = 1;
                }
                break;
        }
        return result;
    }

    public final int setStat(int stat, boolean home, int value) {
        // Same array selection as getStat. Each case writes the counter getStat reads, except stat
        // 10: it stores the bonus that getStat averages in, not the reported value.
        Actor[] list = humanTeam;
        if (!home)
            list = cpuTeam;
        switch (stat) {
            case 0:
                if (list == homePlayers) {
                    homeYellowBonus = value;
                    break;
                }
                awayYellowBonus = value;
                break;

            case 1:
                if (list == homePlayers) {
                    homeRedBonus = value;
                    break;
                }
                awayRedBonus = value;
                break;

            case 2:
                if (list == homePlayers) {
                    homePossession = value;
                    break;
                }
                awayPossession = value;
                break;

            case 3:
                if (list == homePlayers) {
                    homeBestChain = value;
                    break;
                }
                awayBestChain = value;
                break;

            case 4:
                if (list == homePlayers) {
                    homeShots = value;
                    break;
                }
                awayShots = value;
                break;

            case 5:
                if (list == homePlayers) {
                    homeGoals = value;
                    break;
                }
                awayGoals = value;
                break;

            case 6:
                if (list == homePlayers) {
                    homePasses = value;
                    break;
                }
                awayPasses = value;
                break;

            case 7:
                if (list == homePlayers) {
                    homeFouls = value;
                    break;
                }
                awayFouls = value;
                break;

            case 8:
                if (list == homePlayers) {
                    homeCorners = value;
                    break;
                }
                awayCorners = value;
                break;

            case 9:
                if (list == homePlayers) {
                    homeThrowIns = value;
                    break;
                }
                awayThrowIns = value;
                break;

            case 10:
                if (list == homePlayers) {
                    homeConversionBonus = value;
                    break;
                }
                awayConversionBonus = value;
                break;

            case 11:
                if (list == homePlayers) {
                    homeOffsides = value;
                    break;
                }
                awayOffsides = value;
                break;
        }
        // Always returns 0. Stat 12 and unknown stats change nothing.
        return 0;
    }

    /**
     * Swaps each code with its opposite (0/3, 1/5, 2/4, 6/7) and returns any other value
     * unchanged, so applying it twice gives back the input.
     */
    public static int reverseDirection(int dir) {
        if (dir == 0) {
            dir = 3;
        } else if (dir == 1) {
            dir = 5;
        } else if (dir == 2) {
            dir = 4;
        } else if (dir == 3) {
            dir = 0;
        } else if (dir == 4) {
            dir = 2;
        } else if (dir == 5) {
            dir = 1;
        } else if (dir == 6) {
            dir = 7;
        } else if (dir == 7) {
            dir = 6;
        }
        return dir;
    }

    // Maps a vector to one of the eight direction codes.
    public static int directionOf(int dx, int dy) {
        // Axis codes: 3 for +dx, 0 for -dx, 7 for +dy, 6 for -dy. Diagonals: 5 (+,+), 4 (+,-), 2
        // (-,+), 1 (-,-). An axis wins when its component is at least twice the other: (10,4)
        // gives 3, (10,6) gives 5, and (0,0) gives 3. In the (-,-) quadrant the tests are strict,
        // so (-8,-4) gives 1, not 0.
        int dx2 = dx * 2;
        int dy2 = dy * 2;
        if (dx >= 0) {
            if (dy >= 0) {
                if (dx >= dy2) return 3;
                if (dy >= dx2)
                    return 7;
                return 5;
            }
            if (dx >= -dy2) return 3;
            if (-dy >= dx2) return 6;
            return 4;
        }
        if (dy >= 0) {
            if (-dx >= dy2) return 0;
            if (dy >= -dx2) return 7;
            return 2;
        }
        if (dx < dy2) return 0;
        if (dy < dx2) return 6;
        return 1;
    }

    /**
     * Accepts dir when it is the reverse of side. A unit other than ballHolder also accepts the
     * two codes beside that reverse: side 0 accepts 3, and 4 or 5 for others. A side outside 0 to
     * 7 always fails.
     */
    public final boolean canReach(int dir, int side, Actor unit) {
        int notCurrent = 1;
        if (unit == ballHolder)
            notCurrent = 0;
        switch (side) {
            case 0:
                if (dir == 3) return true;
                if (notCurrent == 1) {
                    if (dir == 4) return true;
                    if (dir == 5) return true;
                }
                break;

            case 1:
                if (dir == 5) return true;
                if (notCurrent == 1) {
                    if (dir == 3) return true;
                    if (dir == 7) return true;
                }
                break;

            case 2:
                if (dir == 4) return true;
                if (notCurrent == 1) {
                    if (dir == 3) return true;
                    if (dir == 6) return true;
                }
                break;

            case 3:
                if (dir == 0) return true;
                if (notCurrent == 1) {
                    if (dir == 1) return true;
                    if (dir == 2) return true;
                }
                break;

            case 4:
                if (dir == 2) return true;
                if (notCurrent == 1) {
                    if (dir == 0) return true;
                    if (dir == 7) return true;
                }
                break;

            case 5:
                if (dir == 1) return true;
                if (notCurrent == 1) {
                    if (dir == 6) return true;
                    if (dir == 0) return true;
                }
                break;

            case 6:
                if (dir == 7) return true;
                if (notCurrent == 1) {
                    if (dir == 2) return true;
                    if (dir == 5) return true;
                }
                break;

            case 7:
                if (dir == 6) return true;
                if (notCurrent == 1) {
                    if (dir == 4) return true;
                    if (dir == 1) return true;
                }
                break;
        }
        return false;
    }

    /**
     * On even stateTick the input passes straight through. Around the ring 0, 1, 6, 4, 3, 5, 7, 2,
     * an odd tick returns the neighbour of input that lies toward dir. Example: dir 0 with input 4
     * gives 6. An input equal or next to dir, or any code not listed, leaves dir unchanged.
     */
    public final int adjustDirection(int dir, int input) {
        if ((stateTick & 1) == 0) return input;
        switch (dir) {
            case 0:
                if (input == 6) {
                    dir = 1;
                    break;
                }
                if (input == 4) {
                    dir = 6;
                    break;
                }
                if (input == 3) {
                    dir = 4;
                    break;
                }
                if (input == 5) {
                    dir = 7;
                    break;
                }
                if (input == 7) dir = 2;
                break;

            case 1:
                if (input == 4) {
                    dir = 6;
                    break;
                }
                if (input == 3) {
                    dir = 4;
                    break;
                }
                if (input == 5) {
                    dir = 3;
                    break;
                }
                if (input == 7) {
                    dir = 2;
                    break;
                }
                if (input == 2) dir = 0;
                break;

            case 2:
                if (input == 1) {
                    dir = 0;
                    break;
                }
                if (input == 6) {
                    dir = 1;
                    break;
                }
                if (input == 4) {
                    dir = 6;
                    break;
                }
                if (input == 3) {
                    dir = 5;
                    break;
                }
                if (input == 5) dir = 7;
                break;

            case 3:
                if (input == 6) {
                    dir = 4;
                    break;
                }
                if (input == 1) {
                    dir = 6;
                    break;
                }
                if (input == 0) {
                    dir = 1;
                    break;
                }
                if (input == 2) {
                    dir = 7;
                    break;
                }
                if (input == 7) dir = 5;
                break;

            case 4:
                if (input == 5) {
                    dir = 3;
                    break;
                }
                if (input == 7) {
                    dir = 5;
                    break;
                }
                if (input == 2) {
                    dir = 7;
                    break;
                }
                if (input == 0) {
                    dir = 1;
                    break;
                }
                if (input == 1) dir = 6;
                break;

            case 5:
                if (input == 2) {
                    dir = 7;
                    break;
                }
                if (input == 0) {
                    dir = 2;
                    break;
                }
                if (input == 1) {
                    dir = 0;
                    break;
                }
                if (input == 6) {
                    dir = 4;
                    break;
                }
                if (input == 4) dir = 3;
                break;

            case 6:
                if (input == 3) {
                    dir = 4;
                    break;
                }
                if (input == 5) {
                    dir = 3;
                    break;
                }
                if (input == 7) {
                    dir = 5;
                    break;
                }
                if (input == 2) {
                    dir = 0;
                    break;
                }
                if (input == 0) dir = 1;
                break;

            case 7:
                if (input == 0) {
                    dir = 2;
                    break;
                }
                if (input == 1) {
                    dir = 0;
                    break;
                }
                if (input == 6) {
                    dir = 1;
                    break;
                }
                if (input == 4) {
                    dir = 3;
                    break;
                }
                if (input == 3) dir = 5;
                break;
        }
        return dir;
    }

    public final int distance(int dx, int dy) {
        // Components within ±32767 keep the sum of squares inside int.
        return GameCanvas.sqrt(dx * dx + dy * dy);
    }

    /**
     * sortKeys, sortPlayers and passTargets need at least unitCount - 1 slots.
     */
    private void assignTargets(int radius, Actor[] list, Actor unit) {
        int candidateCount = 0;
        int half = radius >> 2;
        // Index 0 is never a candidate; only active units other than unit are.
        for (int i = 1; i < unitCount; i++) {
            if (list[i] != unit && list[i].active) {
                // Shift binds looser than minus, so the difference is shifted. Dropping 10 bits
                // removes the 8 fraction bits and 2 more, which keeps distance() far from
                // overflow.
                int dxs = list[i].nextX - unit.posX >> 10;
                sortKeys[candidateCount] = distance(dxs, list[i].nextY - unit.posY >> 10);
                if (dxs > 0) {
                    // A close candidate with dxs > 0 for the away list, or dxs <= 0 for the home
                    // list, is raised to half - 1. That is the largest value still under half, so
                    // it still passes the test below while giving up its nearer key.
                    if (list == awayPlayers && sortKeys[candidateCount] < half)
                        sortKeys[candidateCount] = half - 1;
                } else if (list == homePlayers && sortKeys[candidateCount] < half)
                    sortKeys[candidateCount] = half - 1;
                sortPlayers[candidateCount] = list[i];
                candidateCount++;
            }
        }
        sortByKey(candidateCount);
        // The first sorted entry is always taken, whatever its distance; later ones only while
        // under half. unit then faces that first entry.
        passTargets[0] = sortPlayers[0];
        passTargetCount = 1;
        for (int i = 1; i < candidateCount; i++)
            if (sortKeys[i] < half)
                passTargets[passTargetCount++] = sortPlayers[i];

        unit.direction = directionOf(passTargets[0].posX - unit.posX, passTargets[0].posY - unit.posY);
        unit.computeFrame();
        passTargetIndex = -1;
    }

    public final void initUnits(int formation, int tactic, boolean useActive, boolean resetPos) {
        Actor[] list;
        if (useActive)
            list = humanTeam;
        else
            list = cpuTeam;
        // Each formation owns a 77-byte record, and the three loops below read 7 bytes per unit (one
        // triple, then two pairs). A record therefore holds exactly 11 units; a larger unitCount
        // reads into the next formation's record.
        pointsReader.position = 77 * formation;
        int originX = 0;
        int signX = 1;
        int biasX = 0;
        int biasY = 0;
        int tension = 0;
        // An unknown tactic leaves all three offsets 0. Tactics 4 and 5 set identical values.
        if (tactic == 2) {
            biasX = 96;
            biasY = 160;
            tension = 160;
        }
        if (tactic == 1) {
            biasX = -64;
            biasY = 128;
            tension = 0;
        }
        if (tactic == 0) {
            biasX = 21;
            biasY = 80;
            tension = 80;
        }
        if (tactic == 3) {
            biasX = 32;
            biasY = 0;
            tension = 16;
        }
        if (tactic == 4) {
            biasX = 32;
            biasY = 0;
            tension = 32;
        }
        if (tactic == 5) {
            biasX = 32;
            biasY = 0;
            tension = 32;
        }
        if (tactic == 6) {
            biasX = 64;
            biasY = 128;
            tension = 255;
        }
        // The list is matched to awayPlayers by reference, not by useActive. The away side is
        // mirrored: with mapWidth 200, a 25 gives x = 150 instead of 50.
        if (list == awayPlayers) {
            originX = mapWidth;
            signX = -1;
            awayTactic = tactic;
            awayFormation = formation;
            awayBiasX = biasX;
            awayBiasY = biasY;
            awayTension = tension;
        } else {
            homeTactic = tactic;
            homeFormation = formation;
            homeBiasX = biasX;
            homeBiasY = biasY;
            homeTension = tension;
        }
        for (int idx = 0; idx < unitCount; idx++) {
            byte yPercent = pointsReader.readByte();
            byte xPercent = pointsReader.readByte();
            byte aiMode = pointsReader.readByte();
            // The first byte of each triple is a percentage of mapHeight stored in homeY. The
            // second is a percentage of mapWidth stored in homeX. The third becomes aiMode. Bytes
            // are signed, so values outside 0 to 100 land off the map.
            list[idx].homeY = yPercent * mapHeight / 100 << 8;
            list[idx].homeX = originX + signX * (xPercent * mapWidth) / 100 << 8;
            // Unit 0 moves a further mapWidth / 300 along signX: +x for home, -x for away.
            if (idx == 0) list[idx].homeX += signX * mapWidth / 300 << 8;
            list[idx].aiMode = aiMode;
            // Without resetPos only the home points change and units keep their current position.
            if (resetPos) {
                list[idx].posX = list[idx].homeX;
                list[idx].posY = list[idx].homeY;
            }
        }
        // Must run after the first loop because it subtracts homeX and homeY. leftOffsetY ends as
        // an offset from homeY and leftOffsetX as an offset from homeX, using the same byte order
        // and mirroring as the home points. The right loop below does the same.
        for (int idx = 0; idx < unitCount; idx++) {
            list[idx].leftOffsetY = pointsReader.readByte() * mapHeight / 100 << 8;
            list[idx].leftOffsetX = originX + signX * (pointsReader.readByte() * mapWidth) / 100 << 8;
            list[idx].leftOffsetX -= list[idx].homeX;
            list[idx].leftOffsetY -= list[idx].homeY;
        }
        for (int idx = 0; idx < unitCount; idx++) {
            list[idx].rightOffsetY = pointsReader.readByte() * mapHeight / 100 << 8;
            list[idx].rightOffsetX = originX + signX * (pointsReader.readByte() * mapWidth) / 100 << 8;
            list[idx].rightOffsetX -= list[idx].homeX;
            list[idx].rightOffsetY -= list[idx].homeY;
        }
    }


	// Enters a new match state and places players, ball and camera for it
	public final void setState(int newState)
	{
		// previousState records the state being left. States 31, 32, 36, 37 and 38 call setState
		// again, so after them state holds the target state and previousState holds the
		// redirecting one.
		previousState = state;
		state = newState;
		stateTick = 0;
		// Gauge x is three gauge units less the given percent of one unit. With aimTolerance 40: 0%
		// gives 120, 50% gives 100 and 100% gives 80. Gauge y is in whole units, not fixed point.
		leftAimRange = aimTolerance * 3 - aimTolerance * awaySkill / 100;
		leftAimY = mapHeight >> 1;
		leftAimRising = true;
		rightAimRange = aimTolerance * 3 - aimTolerance * homeSkill / 100;
		rightAimY = mapHeight >> 1;
		rightAimRising = true;
		upWindow = 0;
		downWindow = 0;
		leftWindow = 0;
		rightWindow = 0;
		dribbleStrength = 0;
		dribbleBurst = false;
		setPieceHold = false;
		aimHudEnabled = true;
		sprintLatch = false;
		sprintHoldTicks = 0;
		dribbleFatigue = 0;
		retakeCooldown = 0;
		penaltyPending = false;
		soloTraining = false;
		chargeTicks = 0;
		returnPassTarget = null;
		returnPassMade = false;
		chargingShot = false;
		holdCamera = false;

		// Needs unitCount >= 1. The loop leaves index at unitCount - 1, which is the player kept
		// below.
		if (state == 50 || state == 51)
		{
			ballInNet = false;
			resetHistory();
			matchPhase = 3;
			soloTraining = true;
			aimHudEnabled = false;
			int index;
			// only the last player of the active team stays on the field
			for (index = 0; index < unitCount - 1; index++)
				humanTeam[index].active = false;

			resetAt(mapWidth << 7, mapHeight << 7);
			humanTeam[index].active = true;
			humanTeam[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			// game.width << 5 is width/8 whole units in fixed point. A width of 240 puts the
			// player 7680, that is 30 units, left of centre.
			int x = centerX - (game.width << 5);
			humanTeam[index].posX = x;
			humanTeam[index].posY = centerY;
			humanTeam[index].targetX = x;
			humanTeam[index].targetY = centerY;
			humanTeam[index].nextX = x;
			humanTeam[index].nextY = centerY;
			startUnitMove(humanTeam[index], true);
			passTargetIndex = 0;
			// Each projectToScreen call overwrites focusX/focusY, so the order matters. The second
			// call reads the first result to get the top-left corner for a view centred on the
			// map, and the third re-projects the stored camera.
			projectToScreen(mapWidth >> 1, mapHeight >> 1, false);
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			camera.setViewPosition(focusX, focusY);
			return;
		}
		// Needs unitCount >= 2. The loop leaves index at unitCount - 2, and the partner at index
		// + 1 is the last player.
		if (state == 52 || state == 54)
		{
			resetHistory();
			ballInNet = false;
			matchPhase = 3;
			soloTraining = true;
			aimHudEnabled = false;
			int index;
			// only the last two players of the active team stay on the field
			for (index = 0; index < unitCount - 2; index++)
				humanTeam[index].active = false;

			resetAt(mapWidth << 7, mapHeight << 7);
			humanTeam[index].active = true;
			humanTeam[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			int x = centerX + (game.width << 7);
			int y = centerY - (game.height << 6);
			humanTeam[index].posX = x;
			humanTeam[index].posY = y;
			humanTeam[index].targetX = x;
			humanTeam[index].targetY = y;
			humanTeam[index].nextX = x;
			humanTeam[index].nextY = y;
			startUnitMove(humanTeam[index], true);
			index++;
			// width << 9 is two screen widths in fixed point, so the partner starts two screen
			// widths left of the first player. Only the first player goes through startUnitMove.
			int partnerX = x - (game.width << 9);
			int partnerY = y + (game.height << 5);
			humanTeam[index].setState(0);
			humanTeam[index].posX = partnerX;
			humanTeam[index].posY = partnerY;
			humanTeam[index].targetX = partnerX;
			humanTeam[index].targetY = partnerY;
			humanTeam[index].nextX = partnerX;
			humanTeam[index].nextY = partnerY;
			humanTeam[index].active = true;
			passTarget = humanTeam[index];
			passTargetIndex = 0;
			projectToScreen(mapWidth >> 1, mapHeight >> 1, false);
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			camera.setViewPosition(focusX, focusY);
			return;
		}
		if (state == 53)
		{
			resetHistory();
			ballInNet = false;
			matchPhase = 3;
			soloTraining = true;
			int index;
			for (index = 0; index < unitCount - 1; index++)
				humanTeam[index].active = false;

			resetAt(mapWidth << 7, mapHeight << 7);
			humanTeam[index].active = true;
			humanTeam[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			int x;
			// Offset is centreX * (1/2 + 1/4 + 1/8). With mapWidth 640: 81920 + 71680 = 153600,
			// which is 600 units, 40 from the right line.
			if (humanTeam == homePlayers)
				x = centerX + ((centerX >> 1) + (centerX >> 2) + (centerX >> 3));
			else
				x = centerX - ((centerX >> 1) + (centerX >> 2) + (centerX >> 3));

			humanTeam[index].posX = x;
			humanTeam[index].posY = centerY;
			humanTeam[index].targetX = x;
			humanTeam[index].targetY = centerY;
			humanTeam[index].nextX = x;
			humanTeam[index].nextY = centerY;
			startUnitMove(humanTeam[index], true);
			if (humanTeam == homePlayers)
				humanTeam[index].direction = 3;
			else
				humanTeam[index].direction = 0;
			humanTeam[index].computeFrame();
			passTargetIndex = 0;
			// States 53, 55 and 56 do not recompute the focus. They re-project the camera left by
			// the previous state.
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			camera.setViewPosition(focusX, focusY);
			return;
		}
		if (state == 55)
		{
			resetHistory();
			ballInNet = false;
			matchPhase = 3;
			soloTraining = false;
			int index;
			// Both teams keep only their last player.
			for (index = 0; index < unitCount - 1; index++)
			{
				humanTeam[index].active = false;
				cpuTeam[index].active = false;
			}

			resetAt(mapWidth << 7, mapHeight << 7);
			humanTeam[index].active = true;
			humanTeam[index].setState(0);
			cpuTeam[index].active = true;
			cpuTeam[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			int x;
			if (humanTeam == homePlayers)
				x = centerX - (mapWidth / 70 << 8);
			else
				x = centerX + (mapWidth / 70 << 8);

			humanTeam[index].posX = x;
			humanTeam[index].posY = centerY;
			humanTeam[index].targetX = x;
			humanTeam[index].targetY = centerY;
			humanTeam[index].nextX = x;
			humanTeam[index].nextY = centerY;
			startUnitMove(humanTeam[index], true);
			if (humanTeam == homePlayers)
				humanTeam[index].direction = 3;
			else
				humanTeam[index].direction = 0;
			humanTeam[index].computeFrame();
			passTargetIndex = 0;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			camera.setViewPosition(focusX, focusY);
			return;
		}
		if (state == 56)
		{
			resetHistory();
			ballInNet = false;
			matchPhase = 3;
			soloTraining = false;
			int index;
			for (index = 0; index < unitCount - 1; index++)
			{
				humanTeam[index].active = false;
				cpuTeam[index].active = false;
			}

			resetAt(mapWidth << 7, mapHeight << 7);
			humanTeam[index].active = true;
			humanTeam[index].setState(0);
			cpuTeam[index].active = true;
			cpuTeam[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			int x;
			if (humanTeam == homePlayers)
				x = centerX - (mapWidth / 50 << 8);
			else
				x = centerX + (mapWidth / 50 << 8);

			humanTeam[index].posX = x;
			humanTeam[index].posY = centerY;
			humanTeam[index].targetX = x;
			humanTeam[index].targetY = centerY;
			humanTeam[index].nextX = x;
			humanTeam[index].nextY = centerY;
			if (humanTeam == homePlayers)
				humanTeam[index].direction = 3;
			else
				humanTeam[index].direction = 0;
			humanTeam[index].computeFrame();
			int y;
			if (cpuTeam == homePlayers)
				y = centerY - (mapHeight / 40 << 8);
			else
				y = centerY + (mapHeight / 40 << 8);

			cpuTeam[index].posX = x;
			cpuTeam[index].posY = y;
			cpuTeam[index].targetX = x;
			cpuTeam[index].targetY = y;
			cpuTeam[index].nextX = x;
			cpuTeam[index].nextY = y;
			if (cpuTeam == homePlayers)
				cpuTeam[index].direction = 3;
			else
				cpuTeam[index].direction = 0;
			cpuTeam[index].setState(0);
			cpuTeam[index].computeFrame();
			startUnitMove(cpuTeam[index], true);
			passTargetIndex = 0;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			camera.setViewPosition(focusX, focusY);
			return;
		}
		// Only matchPhase and the booked player's card mark change here. Everything else was already
		// reset at the top.
		if (state == 18 || state == 19 || state == 16 || state == 17)
		{
			matchPhase = 0;
			(state == 16 || state == 18 ? awayPlayers : homePlayers)[bookedIndex].cardFlags |= state < 18 ? 1 : 2;
			return;
		}
		if (state == 24 || state == 25)
		{
			matchPhase = 0;
			if (state == 25)
			{
				awayOffsides++;
				return;
			}
			homeOffsides++;
			return;
		}
		if (state == 20)
		{
			matchPhase = 0;
			return;
		}
		if (state == 21)
		{
			matchPhase = 0;
			return;
		}
		// For indices 1 and up, one team goes to 8 and the other to 9. Of the index 0 players,
		// only the team set to 8 is touched.
		if (state == 34 || state == 33)
		{
			matchPhase = 0;
			resetAt(ballX, ballY);
			ballHolder = null;
			lastToucher = null;
			if (state == 33)
			{
				for (int baseID = 1; baseID < unitCount; baseID++)
				{
					awayPlayers[baseID].setState(8);
					homePlayers[baseID].setState(9);
				}
				awayPlayers[0].setState(8);
				return;
			}
			for (int baseID = 1; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].setState(8);
				awayPlayers[baseID].setState(9);
			}
			homePlayers[0].setState(8);
			return;
		}
		if (state == 15)
		{
			matchPhase = 0;
			// keep the ball position inside the field
			restartX = ballX;
			restartY = ballY;
			if (restartX < 0)
				restartX = 0;
			if (restartX > mapWidth << 8)
				restartX = mapWidth << 8;
			if (restartY < 0)
				restartY = 0;
			if (restartY > mapHeight << 8)
				restartY = mapHeight << 8;
			if (restartAction == 20)
				homeGoals++;
			else if (restartAction == 21)
				awayGoals++;

			game.onEvent(restartAction, true);
			// focusActor must be taken before ballHolder and lastToucher are cleared.
			if (ballHolder != null)
			{
				focusActor = ballHolder;
				resetAt(ballX, ballY);
				ballHolder = null;
				lastToucher = null;
			} else
			{
				focusActor = lastToucher;
			}
			if (restartAction == 20)
			{
				for (int baseID = 1; baseID < unitCount; baseID++)
				{
					awayPlayers[baseID].setState(8);
					homePlayers[baseID].setState(9);
				}
				awayPlayers[0].setState(8);
			}
			if (restartAction == 21)
			{
				for (int baseID = 1; baseID < unitCount; baseID++)
				{
					homePlayers[baseID].setState(8);
					awayPlayers[baseID].setState(9);
				}
				homePlayers[0].setState(8);
			}
			if ((restartAction == 20 || restartAction == 21) && focusActor != null)
			{
				// move the camera onto the striker
				cameraX = focusActor.posX;
				cameraY = focusActor.posY;
				projectToScreen(cameraX, cameraY, false);
				projectToScreen(focusX - (game.width << 7), focusY - (game.height << 7), true);
				cameraX = focusX;
				cameraY = focusY;
				return;
			}
			return;
		}
		if (state == 11 || state == 12)
		{
			ballInNet = false;
			resetHistory();
			Actor[] team = homePlayers;
			if (state == 12)
				team = awayPlayers;
			team[0].posY = mapHeight << 7;
			if (state == 11)
				team[0].posX = (mapWidth << 8) / 75;
			else
				team[0].posX = (mapWidth << 8) - (mapWidth << 8) / 75;

			resetAt(mapWidth << 7, mapHeight << 7);
			ballHolder = null;
			lastToucher = null;
			team[0].setState(0);
			startUnitMove(team[0], true);
			if (state == 11)
				ballX = (mapWidth << 8) / 20;
			else
				ballX = (mapWidth << 8) - (mapWidth << 8) / 20;

			setPieceHold = true;
			assignTargets(mapHeight * 3 >> 1, ballHolder.team, ballHolder);
			return;
		}
		if (state == 9 || state == 10)
		{
			resetHistory();
			ballInNet = false;
			frozen = false;
			awayCorners++;
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			matchPhase = 1;
			// margin is 1/40 of the field width, 4096 for mapWidth 640. The ball starts one margin
			// outside the top or bottom line and is moved back by one margin at the end, so it
			// ends on the line while the taker stays outside.
			int margin = (mapWidth << 8) / 40;
			if (state == 9)
				resetAt(0, -margin);
			else
				resetAt(0, margin + (mapHeight << 8));
			syncUnitPositions();
			// last active away player takes the kick
			int unitID = unitCount - 1;
			while (!awayPlayers[unitID].active)
				unitID--;
			awayPlayers[unitID].posX = 0;
			if (state == 9)
				awayPlayers[unitID].posY = -margin;
			else
				awayPlayers[unitID].posY = margin + (mapHeight << 8);

			lastToucher = null;
			ballHolder = null;
			awayPlayers[unitID].setState(0);
			startUnitMove(awayPlayers[unitID], true);
			assignTargets(mapHeight * 3 >> 1, awayPlayers, awayPlayers[unitID]);
			if (state == 9)
			{
				ballY += margin;
				awayPlayers[unitID].direction = 7;
			} else
			{
				ballY -= margin;
				awayPlayers[unitID].direction = 6;
			}
			awayPlayers[unitID].computeFrame();
			setPieceHold = true;
			return;
		}
		if (state == 7 || state == 8)
		{
			resetHistory();
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			ballInNet = false;
			frozen = false;
			homeCorners++;
			matchPhase = 1;
			int margin = (mapWidth << 8) / 40;
			if (state == 7)
				resetAt(mapWidth << 8, -margin);
			else
				resetAt(mapWidth << 8, margin + (mapHeight << 8));
			syncUnitPositions();
			// last active home player takes the kick
			int unitID = unitCount - 1;
			while (!homePlayers[unitID].active)
				unitID--;
			homePlayers[unitID].posX = mapWidth << 8;
			if (state == 7)
				homePlayers[unitID].posY = -margin;
			else
				homePlayers[unitID].posY = margin + (mapHeight << 8);

			lastToucher = null;
			ballHolder = null;
			startUnitMove(homePlayers[unitID], true);
			homePlayers[unitID].setState(0);
			homePlayers[unitID].computeFrame();
			assignTargets(mapHeight * 3 >> 1, homePlayers, homePlayers[unitID]);
			if (state == 7)
			{
				ballY += margin;
				homePlayers[unitID].direction = 7;
			} else
			{
				ballY -= margin;
				homePlayers[unitID].direction = 6;
			}
			setPieceHold = true;
			return;
		}
		if (state == 6 || state == 5)
		{
			resetHistory();
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			ballInNet = false;
			frozen = false;
			matchPhase = 1;
			// States 5/6 put the taker on the bottom line and states 3/4 on the top line, both at
			// restartX. The even states use the away team and matchPhase 2.
			Actor[] takingTeam = homePlayers;
			if (state == 6)
			{
				awayThrowIns++;
				takingTeam = awayPlayers;
				matchPhase = 2;
			} else
			{
				homeThrowIns++;
			}
			int unitID = unitCount - 1;
			while (!takingTeam[unitID].active)
				unitID--;
			takingTeam[unitID].posX = restartX;
			takingTeam[unitID].posY = mapHeight << 8;
			lastToucher = null;
			ballHolder = null;
			startUnitMove(takingTeam[unitID], true);
			takingTeam[unitID].setState(4);
			assignTargets(mapHeight >> 1, takingTeam, takingTeam[unitID]);
			return;
		}
		if (state == 3 || state == 4)
		{
			resetHistory();
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			ballInNet = false;
			frozen = false;
			matchPhase = 1;
			Actor[] takingTeam = homePlayers;
			if (state == 4)
			{
				awayThrowIns++;
				takingTeam = awayPlayers;
				matchPhase = 2;
			} else
			{
				homeThrowIns++;
			}
			int unitID = unitCount - 1;
			while (!takingTeam[unitID].active)
				unitID--;
			takingTeam[unitID].posX = restartX;
			takingTeam[unitID].posY = 0;
			lastToucher = null;
			ballHolder = null;
			startUnitMove(takingTeam[unitID], true);
			takingTeam[unitID].setState(4);
			assignTargets(mapHeight >> 1, takingTeam, takingTeam[unitID]);
			return;
		}
		if (state == 28)
		{
			resetHistory();
			ballHolder = null;
			lastToucher = null;
			ballInNet = false;
			resetAt(mapWidth << 7, mapHeight << 7);
			matchPhase = 0;
			if (bookedTeam == 1)
			{
				homePlayers[bookedIndex].setState(11);
				return;
			}
			awayPlayers[bookedIndex].setState(11);
			return;
		}
		if (state == 27)
		{
			resetHistory();
			ballHolder = null;
			lastToucher = null;
			ballInNet = false;
			resetAt(mapWidth << 7, mapHeight << 7);
			matchPhase = 0;
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].inCeremony = true;
				awayPlayers[baseID].inCeremony = true;
				homePlayers[baseID].setState(11);
				awayPlayers[baseID].setState(11);
			}
			return;
		}
		if (state == 26)
		{
			resetHistory();
			holdCamera = true;
			ballHolder = null;
			lastToucher = null;
			ballInNet = false;
			resetAt(mapWidth << 7, mapHeight << 7);
			boolean homeActive = false;
			if (homePlayers == humanTeam)
				homeActive = true;
			initUnits(homeFormation, homeTactic, homeActive, true);
			boolean awayActive;
			if (homeActive)
				awayActive = false;
			else
				awayActive = true;
			initUnits(awayFormation, awayTactic, awayActive, true);
			matchPhase = 0;
			projectToScreen(mapWidth >> 1, 0, false);
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			int centerX = mapWidth << 7;
			// Without tunnelImage the line-up starts 25600, that is 100 units, above the top line.
			// Each next pair is 5120, or 20 units, higher. The columns sit 2048, or 8 units,
			// either side of centre.
			int y = -25600;
			if (tunnelImage != null)
				y = 0;
			// line both teams up in two columns
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].inCeremony = true;
				awayPlayers[baseID].inCeremony = true;
				homePlayers[baseID].posX = centerX - 2048;
				awayPlayers[baseID].posX = centerX + 2048;
				homePlayers[baseID].posY = y;
				awayPlayers[baseID].posY = y;
				homePlayers[baseID].animFrame = game.nextRandom(8);
				awayPlayers[baseID].animFrame = game.nextRandom(8);
				homePlayers[baseID].setState(10);
				awayPlayers[baseID].setState(10);
				y -= 5120;
			}
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			camera.setViewPosition(focusX, focusY);
			return;
		}
		if (state == 1 || state == 2)
		{
			resetHistory();
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			ballInNet = false;
			frozen = false;
			resetAt(mapWidth << 7, mapHeight << 7);
			boolean homeActive = false;
			if (homePlayers == humanTeam)
				homeActive = true;
			initUnits(homeFormation, homeTactic, homeActive, true);
			boolean awayActive;
			if (homeActive)
				awayActive = false;
			else
				awayActive = true;
			initUnits(awayFormation, awayTactic, awayActive, true);
			projectToScreen(mapWidth >> 1, mapHeight >> 1, false);
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			// Both limits are fieldWidth/40 from centre. With fieldWidth 163840, homeLimitX is 77824,
			// so a home player at 120000 scales to 97500 and is then clamped to 77824.
			int fieldWidth = mapWidth << 8;
			int homeLimitX = (fieldWidth >> 1) - fieldWidth / 40;
			int awayLimitX = (fieldWidth >> 1) + fieldWidth / 40;
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].inCeremony = false;
				awayPlayers[baseID].inCeremony = false;
				// pull every player towards their own half
				homePlayers[baseID].posX = homePlayers[baseID].posX * 13 / 16;
				if (homePlayers[baseID].posX > homeLimitX)
					homePlayers[baseID].posX = homeLimitX;
				// Mirror of the home rule. The distance to the right line shrinks to 13/16 and the
				// player may not pass awayLimitX.
				int distance = fieldWidth - awayPlayers[baseID].posX;
				int scaled = distance * 13 / 16;
				awayPlayers[baseID].posX = fieldWidth - scaled;
				if (awayPlayers[baseID].posX < awayLimitX)
					awayPlayers[baseID].posX = awayLimitX;
				homePlayers[baseID].animFrame = 0;
				awayPlayers[baseID].animFrame = 0;
				// turn the player to the ball
				homePlayers[baseID].direction = directionOf(ballX - homePlayers[baseID].posX, ballY - homePlayers[baseID].posY);
				awayPlayers[baseID].direction = directionOf(ballX - awayPlayers[baseID].posX, ballY - awayPlayers[baseID].posY);
			}
			Actor[] takingTeam = homePlayers;
			if (state == 2)
				takingTeam = awayPlayers;
			int unitID = unitCount - 1;
			while (!takingTeam[unitID].active)
				unitID--;
			if (state == 2)
			{
				// Shifted by 7, so mapWidth + mapWidth/160 puts the taker mapWidth/320 units right
				// of centre. For 640 that is (640 + 4) << 7 = 82432, 2 units past centre.
				takingTeam[unitID].posX = (mapWidth + mapWidth / 160) << 7;
				takingTeam[unitID].posY = (mapHeight - mapWidth / 90) << 7;
			} else
			{
				takingTeam[unitID].posX = (mapWidth - mapWidth / 120) << 7;
				takingTeam[unitID].posY = (mapHeight + mapWidth / 50) << 7;
			}
			lastToucher = null;
			ballHolder = null;
			startUnitMove(takingTeam[unitID], true);
			if (state == 2)
				takingTeam[unitID].direction = 7;
			else
				takingTeam[unitID].direction = 6;
			// the next active player of the same team
			do
				unitID--;
			while (!takingTeam[unitID].active);
			passTarget = takingTeam[unitID];
			if (state == 2)
			{
				passTarget.posX = mapWidth << 7;
				passTarget.posY = (mapHeight + mapWidth / 35) << 7;
				passTarget.direction = 1;
			} else
			{
				passTarget.posX = (mapWidth - mapWidth / 80) << 7;
				passTarget.posY = (mapHeight - mapWidth / 35) << 7;
				passTarget.direction = 7;
			}
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].computeFrame();
				awayPlayers[baseID].computeFrame();
			}
			matchPhase = 3;
			penaltyPending = false;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			camera.setViewPosition(focusX, focusY);
			return;
		}
		if (state == 31)
		{
			// frozen is set after the nested call, because entering 29 clears it. The net result
			// is state 29 with frozen true.
			setState(29);
			frozen = true;
			return;
		}
		if (state == 32)
		{
			setState(30);
			frozen = true;
			return;
		}
		if (state == 29 || state == 30)
		{
			frozen = false;
			resetHistory();
			ballInNet = false;
			holdCamera = true;
			// The ball sits at mid height, penaltySpotDist in from the right line for 29 or in from the
			// left line for 30.
			int dy = mapHeight << 7;
			int dx;
			if (state == 29)
				dx = (mapWidth << 8) - penaltySpotDist;
			else
				dx = penaltySpotDist;
			resetAt(dx, dy);
			syncUnitPositions();
			int backLineX;
			if (state != 29)
				backLineX = dx + penaltySpotDist;
			else
				backLineX = dx - penaltySpotDist;

			// For 29, backLineX is penaltySpotDist left of the ball; for 30 it is penaltySpotDist right of it. Outfield
			// players past backLineX are sent back behind it by a random amount.
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].inCeremony = false;
				awayPlayers[baseID].inCeremony = false;
				homePlayers[baseID].isEvading = false;
				homePlayers[baseID].isPursuing = false;
				homePlayers[baseID].isShadowing = false;
				awayPlayers[baseID].isEvading = false;
				awayPlayers[baseID].isPursuing = false;
				awayPlayers[baseID].isShadowing = false;
				// the first one is the goalkeeper and keeps his place
				if (baseID > 0)
				{
					if (state == 29)
					{
						if (homePlayers[baseID].posX > backLineX)
							homePlayers[baseID].posX = backLineX - game.nextRandom(3 * penaltySpotDist);
						if (awayPlayers[baseID].posX > backLineX)
							awayPlayers[baseID].posX = backLineX - game.nextRandom(3 * penaltySpotDist);
					} else
					{
						if (homePlayers[baseID].posX < backLineX)
							homePlayers[baseID].posX = backLineX + game.nextRandom(3 * penaltySpotDist);
						if (awayPlayers[baseID].posX < backLineX)
							awayPlayers[baseID].posX = backLineX + game.nextRandom(3 * penaltySpotDist);
					}
				}
				homePlayers[baseID].animFrame = 0;
				awayPlayers[baseID].animFrame = 0;
				// turn the player to the ball
				homePlayers[baseID].direction = directionOf(ballX - homePlayers[baseID].posX, ballY - homePlayers[baseID].posY);
				awayPlayers[baseID].direction = directionOf(ballX - awayPlayers[baseID].posX, ballY - awayPlayers[baseID].posY);
			}
			Actor[] takingTeam = homePlayers;
			if (state == 30)
				takingTeam = awayPlayers;
			int unitID = unitCount - 1;
			while (!takingTeam[unitID].active)
				unitID--;
			int takerX;
			if (state == 29)
			{
				takingTeam[unitID].direction = 3;
				// The taker stands a quarter of penaltySpotDist behind the ball, on the side away from the
				// goal.
				takerX = dx - (penaltySpotDist >> 2);
			} else
			{
				takingTeam[unitID].direction = 0;
				takerX = dx + (penaltySpotDist >> 2);
			}
			takingTeam[unitID].posX = takerX;
			takingTeam[unitID].posY = dy;
			penaltyTaker = takingTeam[unitID];
			projectToScreen(takerX >> 8, dy >> 8, false);
			if (state == 29)
			{
				// The focus is shifted towards the goal by half a screen less a sixteenth before
				// the corner is computed. The keeper facing the kick is put in state 33.
				focusX += (game.width >> 1) - (game.width >> 4);
				focusY -= game.height >> 4;
				awayPlayers[0].setState(33);
			} else
			{
				focusX += -(game.width >> 1) + (game.width >> 4);
				focusY += game.height >> 4;
				homePlayers[0].setState(33);
			}
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			lastToucher = null;
			ballHolder = null;
			startUnitMove(takingTeam[unitID], true);
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].computeFrame();
				awayPlayers[baseID].computeFrame();
			}
			homePlayers[0].phase = 1;
			awayPlayers[0].phase = 1;
			matchPhase = 3;
			penaltyPending = true;
			penaltyPhase = 0;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			camera.setViewPosition(focusX, focusY);
			return;
		}
		if (state == 0)
		{
			matchPhase = 3;
			ballInNet = false;
			ballHolder = null;
			lastToucher = null;
			passTarget = null;
			penaltyPending = false;
			return;
		}
		if (state == 38)
		{
			holdBack = false;
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].isEvading = false;
				homePlayers[baseID].isPursuing = false;
				homePlayers[baseID].isShadowing = false;
				awayPlayers[baseID].isEvading = false;
				awayPlayers[baseID].isPursuing = false;
				awayPlayers[baseID].isShadowing = false;
			}
			ballInNet = false;
			frozen = false;
			int centreX = mapWidth >> 1;
			int height = mapHeight;
			// + binds tighter than <<, so the whole sum is shifted. y lands at height/8 plus a
			// random part of 3/4 of the height.
			restartY = game.nextRandom(height * 3 >> 2) + (height >> 3) << 8;
			if (humanTeam == homePlayers)
			{
				// From centre, x lands a quarter of a half-width plus a random part of centreX/6
				// towards the away side.
				restartX = centreX + game.nextRandom(centreX / 6) + (centreX >> 2) << 8;
				setState(13);
			} else
			{
				restartX = centreX - game.nextRandom(centreX / 6) - (centreX >> 2) << 8;
				setState(14);
			}
			// State 13 may set holdBack, so it is cleared again. State 38 always leaves holdBack
			// false; states 36 and 37 keep what 13 or 14 set.
			holdBack = false;
			return;
		}
		if (state == 36)
		{
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].isEvading = false;
				homePlayers[baseID].isPursuing = false;
				homePlayers[baseID].isShadowing = false;
				awayPlayers[baseID].isEvading = false;
				awayPlayers[baseID].isPursuing = false;
				awayPlayers[baseID].isShadowing = false;
			}
			ballInNet = false;
			frozen = false;
			int centreX = mapWidth >> 1;
			int height = mapHeight;
			restartY = game.nextRandom(height * 3 >> 2) + (height >> 3) << 8;
			if (humanTeam == homePlayers)
			{
				// Offset is centreX/16 plus a random part of centreX/2, wider than in state 38.
				restartX = centreX + game.nextRandom(centreX >> 1) + (centreX >> 4) << 8;
				setState(13);
				return;
			}
			restartX = centreX - game.nextRandom(centreX >> 1) - (centreX >> 4) << 8;
			setState(14);
			return;
		}
		if (state == 37)
		{
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].isEvading = false;
				homePlayers[baseID].isPursuing = false;
				homePlayers[baseID].isShadowing = false;
				awayPlayers[baseID].isEvading = false;
				awayPlayers[baseID].isPursuing = false;
				awayPlayers[baseID].isShadowing = false;
			}
			ballInNet = false;
			frozen = false;
			int centreX = mapWidth >> 1;
			int height = mapHeight;
			restartY = game.nextRandom(height * 3 >> 2) + (height >> 3) << 8;
			if (humanTeam == homePlayers)
			{
				// Mirror of state 36: the ball goes to the home side and state 14 is used.
				restartX = centreX - game.nextRandom(centreX >> 1) - (centreX >> 4) << 8;
				setState(14);
				return;
			}
			restartX = centreX + game.nextRandom(centreX >> 1) + (centreX >> 4) << 8;
			setState(13);
			return;
		}
		if (state == 13)
		{
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				if (homePlayers[baseID].state == 19)
					homePlayers[baseID].setState(0);
				if (awayPlayers[baseID].state == 19)
					awayPlayers[baseID].setState(0);
			}
			resetHistory();
			ballInNet = false;
			frozen = false;
			matchPhase = 1;
			// The taker goes 1/40 of the field (4096 for mapWidth 640) behind the ball, and the
			// ball is moved forward again afterwards. restartX keeps the shifted value, so each
			// re-entry shifts it again.
			restartX -= (mapWidth << 8) / 40;
			resetAt(restartX, restartY);
			syncUnitPositions();
			// holdBack is set only while the ball is in the home half.
			if (ballX < mapWidth << 7)
				holdBack = true;
			// near the away goal the away team builds a wall
			if (ballX > 2 * mapWidth / 3 << 8)
			{
				// half is the vector from the ball to halfway to the away goal centre.
				// lengthSquared drops 8 bits from one factor so the products stay within int.
				int sx = (mapWidth << 8) - ballX;
				int sy = (mapHeight << 7) - ballY;
				int halfX = sx >> 1;
				int halfY = sy >> 1;
				int lengthSquared = halfX * (halfX >> 8) + halfY * (halfY >> 8);
				int k = GameCanvas.sqrt(lengthSquared);
				// If sqrt returns the square root, k is about 69616/|half|. The step is then about
				// 544 (2.1 units) along half. k truncates to 0 at zero length or when half exceeds
				// about 272 units, and then all wall members stand on one point.
				if (k != 0)
					k = 4351 / k;
				int stepX = halfX * k >> 7;
				int stepY = halfY * k >> 7;
				int midX = halfX + ballX;
				int midY = halfY + ballY;
				// Wall members are indices 2 up to wallCount - 1. wallCount is capped below
				// unitCount so the indices stay inside the array. Indices 0 and 1 never join the
				// wall.
				int wallCount = game.nextRandom(3) + 4;
				if (wallCount >= unitCount)
					wallCount = unitCount - 1;
				// (stepY, -stepX) is perpendicular to the step. The first member starts (wallCount
				// - 4)/2 steps to one side, and each next member goes one step the other way.
				int spotX = midX + (stepY * (wallCount - 4) >> 1);
				int spotY = midY - (stepX * (wallCount - 4) >> 1);
				int dir = directionOf(-stepX, -stepY);
				for (int member = 2; member < wallCount; member++)
				{
					// The lock values hold the member on the wall spot. The home player with the
					// same index is only reset to state 0.
					awayPlayers[member].positionLocked = true;
					awayPlayers[member].lockX = spotX;
					awayPlayers[member].lockY = spotY;
					awayPlayers[member].lockDir = dir;
					awayPlayers[member].posX = spotX;
					awayPlayers[member].posY = spotY;
					awayPlayers[member].direction = dir;
					awayPlayers[member].isEvading = false;
					awayPlayers[member].isPursuing = false;
					awayPlayers[member].isShadowing = false;
					awayPlayers[member].setState(0);
					homePlayers[member].setState(0);
					spotX -= stepY;
					spotY += stepX;
				}
			}
			int unitID = unitCount - 1;
			while (!homePlayers[unitID].active)
				unitID--;
			homePlayers[unitID].posX = restartX;
			homePlayers[unitID].posY = restartY;
			lastToucher = null;
			startUnitMove(homePlayers[unitID], true);
			// Moves the ball back to restartX plus 1/40, leaving the taker 1/40 of the field
			// behind it.
			ballX += (mapWidth << 8) / 40;
			setPieceHold = true;
			assignTargets(mapHeight * 3 >> 1, homePlayers, homePlayers[unitID]);
			homePlayers[unitID].direction = 3;
			homePlayers[unitID].setState(0);
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].computeFrame();
				awayPlayers[baseID].computeFrame();
			}
			return;
		}
		if (state == 14)
		{
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				if (homePlayers[baseID].state == 19)
					homePlayers[baseID].setState(0);
				if (awayPlayers[baseID].state == 19)
					awayPlayers[baseID].setState(0);
			}
			resetHistory();
			ballInNet = false;
			frozen = false;
			matchPhase = 2;
			restartX += (mapWidth << 8) / 40;
			resetAt(restartX, restartY);
			syncUnitPositions();
			// Mirror of state 13. holdBack is set when the ball is in the away half.
			if (ballX > mapWidth << 7)
				holdBack = true;
			// near the home goal the home team builds a wall
			if (ballX < mapWidth / 3 << 8)
			{
				// Same wall geometry as state 13, aimed at the home goal centre at x = 0. The home
				// team forms the wall.
				int sx = -ballX;
				int sy = (mapHeight << 7) - ballY;
				int halfX = sx >> 1;
				int halfY = sy >> 1;
				int lengthSquared = halfX * (halfX >> 8) + halfY * (halfY >> 8);
				int k = GameCanvas.sqrt(lengthSquared);
				if (k != 0)
					k = 4351 / k;
				int stepX = halfX * k >> 7;
				int stepY = halfY * k >> 7;
				int midX = halfX + ballX;
				int midY = halfY + ballY;
				int wallCount = game.nextRandom(3) + 4;
				if (wallCount >= unitCount)
					wallCount = unitCount - 1;
				int spotX = midX + (stepY * (wallCount - 4) >> 1);
				int spotY = midY - (stepX * (wallCount - 4) >> 1);
				int dir = directionOf(-stepX, -stepY);
				for (int member = 2; member < wallCount; member++)
				{
					homePlayers[member].positionLocked = true;
					homePlayers[member].lockX = spotX;
					homePlayers[member].lockY = spotY;
					homePlayers[member].lockDir = dir;
					homePlayers[member].posX = spotX;
					homePlayers[member].posY = spotY;
					homePlayers[member].direction = dir;
					homePlayers[member].isEvading = false;
					homePlayers[member].isPursuing = false;
					homePlayers[member].isShadowing = false;
					homePlayers[member].setState(0);
					awayPlayers[member].setState(0);
					spotX -= stepY;
					spotY += stepX;
				}
			}
			int unitID = unitCount - 1;
			while (!awayPlayers[unitID].active)
				unitID--;
			awayPlayers[unitID].posX = restartX;
			awayPlayers[unitID].posY = restartY;
			lastToucher = null;
			startUnitMove(awayPlayers[unitID], true);
			// Moves the ball back the 1/40 that restartX was shifted, so the away taker stands
			// behind it.
			ballX -= (mapWidth << 8) / 40;
			setPieceHold = true;
			assignTargets(mapHeight * 3 >> 1, awayPlayers, awayPlayers[unitID]);
			awayPlayers[unitID].direction = 0;
			awayPlayers[unitID].setState(0);
			for (int baseID = 0; baseID < unitCount; baseID++)
			{
				homePlayers[baseID].computeFrame();
				awayPlayers[baseID].computeFrame();
			}
		}
	}


    /**
     * Both position and target are set to the next spot, so units jump there with no movement in
     * between. Both lineups need at least unitCount entries.
     */
    private void syncUnitPositions() {
        for (int idx = 0; idx < unitCount; idx++) {
            homePlayers[idx].updatePosition();
            homePlayers[idx].posX = homePlayers[idx].nextX;
            homePlayers[idx].targetX = homePlayers[idx].nextX;
            homePlayers[idx].posY = homePlayers[idx].nextY;
            homePlayers[idx].targetY = homePlayers[idx].nextY;
            awayPlayers[idx].updatePosition();
            awayPlayers[idx].posX = awayPlayers[idx].nextX;
            awayPlayers[idx].targetX = awayPlayers[idx].nextX;
            awayPlayers[idx].posY = awayPlayers[idx].nextY;
            awayPlayers[idx].targetY = awayPlayers[idx].nextY;
        }
    }

    public final boolean startUnitMove(Actor unit, boolean force) {
        if (!unit.active) {
            return false;
        }
        if (unit == this.lastToucher && this.retakeCooldown > 0 && !force) {
            return false;
        }
        if (this.soloTraining && unit.team == this.cpuTeam) {
            return false;
        }
        if (this.frozen && unit.controlMode != 1) {
            return false;
        }
        // Height is read here because it is zeroed further down, once the unit takes the ball.
        int ballHeight = this.ballHeight;
        // The finished pass chain goes to the old holder's team before the counter is reset.
        if (this.ballHolder != null) {
            if (this.ballHolder.team == this.homePlayers) {
                if (this.passChain > this.homeBestChain) {
                    this.homeBestChain = this.passChain;
                }
            } else if (this.passChain > this.awayBestChain) {
                this.awayBestChain = this.passChain;
            }
        }
        this.passChain = 0;
        // the ball is too high to be taken
        if (ballHeight > 16640 && !force) {
            // Above 532480 the unit does not react at all; between the limits it only goes to
            // state 18.
            if (ballHeight < 532480) {
                unit.setState(18);
            }
            return false;
        }
        this.aftertouch = 127;
        int speed = distance(this.ballVX >> 10, this.ballVY >> 10);
        this.kickDelay = -1;
        this.chargingShot = false;
        this.setPieceHold = false;
        // the ball is too fast: it bounces off the unit
        if (speed > 9 && !force) {
            if (unit.controlMode == 1) {
                if (unit.team == this.homePlayers) {
                    if (this.lastToucher != null && this.lastToucher.team == this.awayPlayers) {
                        this.keeperHeld = false;
                        this.game.onEvent(22, true);
                    }
                } else if (this.lastToucher != null && this.lastToucher.team == this.homePlayers) {
                    this.keeperHeld = false;
                    this.game.onEvent(23, true);
                }
            }
            if (speed > 11) {
                // Unary minus applies before the shift, so a very fast ball reverses and keeps
                // about an eighth of each component. A moderately fast one keeps its direction at
                // half strength.
                this.ballBaseVX = -this.ballBaseVX >> 3;
                this.ballBaseVY = -this.ballBaseVY >> 3;
                this.ballVX = -this.ballVX >> 3;
                this.ballVY = -this.ballVY >> 3;
                this.ballDragX = -this.ballDragX >> 3;
                this.ballDragY = -this.ballDragY >> 3;
            } else {
                this.ballBaseVX >>= 1;
                this.ballBaseVY >>= 1;
                this.ballVX >>= 1;
                this.ballVY >>= 1;
                this.ballDragX >>= 1;
                this.ballDragY >>= 1;
            }
            // The same unit cannot retry for 20 ticks unless forced, as checked at the top.
            this.lastToucher = unit;
            this.retakeCooldown = 20;
            this.previousState = -1;
            return false;
        }
        for (int idx = 0; idx < this.unitCount; idx++) {
            this.homePlayers[idx].isPursuing = false;
            this.awayPlayers[idx].isPursuing = false;
        }
        // Offside is checked only in open play, only when the ball was last played by a teammate,
        // and not when previousState is 3 to 10. Controlled units return before the check is used.
        int checkOffside = 0;
        if (this.state == 0 && this.lastToucher != unit && this.playedSinceRestart) {
            checkOffside = 1;
            if (this.lastToucher != null && this.lastToucher.team != unit.team) {
                checkOffside = 0;
            }
            if (this.previousState >= 3 && this.previousState <= 10) {
                checkOffside = 0;
            }
        }
        this.previousState = -1;
        if (this.ballHolder != null) {
            this.ballHolder.idleCounter = 0;
        }
        this.holdTicks = 0;
        // Example: skill 100 subtracts nothing, skill 0 subtracts 28, so low skill shortens the
        // delay by up to 28 ticks.
        this.cpuKickDelay = 30 + this.game.nextRandom(30) - (100 - unit.skill) * 28 / 100;
        // The previous holder is read before lastToucher is overwritten, for the possession call
        // below.
        Actor previous = this.lastToucher;
        this.lastToucher = this.ballHolder;
        this.ballHolder = unit;
        this.retakeCooldown = 0;
        this.bouncePhase = 184320;
        this.ballHeight = 0;
        this.dribbleFatigue = 0;
        this.sprintLatch = false;
        this.sprintHoldTicks = 0;
        this.penaltyPending = false;
        this.chargeTicks = 0;
        if (this.ballHolder.controlMode == 1) {
            this.stateTick = 0;
            this.holdTicks = 0;
            if (this.ballHolder.team == this.homePlayers) {
                this.matchPhase = 1;
                this.state = 11;
                if (previous != null && previous.team == this.awayPlayers) {
                    this.keeperHeld = true;
                    this.game.onEvent(22, true);
                }
            } else {
                this.matchPhase = 2;
                this.state = 12;
                if (previous != null && previous.team == this.homePlayers) {
                    this.keeperHeld = true;
                    this.game.onEvent(23, true);
                }
            }
            if (this.ballHolder.state == 32) {
                this.ballHolder.phase = 2;
            } else {
                this.ballHolder.phase = 1;
            }
            this.assignTargets(this.mapHeight * 3 >> 1, this.ballHolder.team, this.ballHolder);
            this.playedSinceRestart = true;
            this.possessionTicks = 0;
            return true;
        }
        this.possessionTicks = 0;
        if (checkOffside == 1) {
            if (this.ballHolder.team == this.homePlayers) {
                // Minus binds tighter than the shift, so this is (mapWidth - boxDepth) << 8,
                // the margin line in the same 8-bit fixed point as ballX.
                if (this.ballX > this.mapWidth - this.boxDepth << 8) {
                    int ahead = 0;
                    // Starts at 1, so slot 0 of each lineup never counts as a unit level with or
                    // beyond the receiver.
                    for (int idx = 1; idx < this.unitCount; idx++) {
                        if (this.homePlayers[idx].posX > this.ballHolder.posX && this.homePlayers[idx] != this.ballHolder) {
                            ahead = 1;
                            break;
                        }
                        if (this.awayPlayers[idx].posX > this.ballHolder.posX) {
                            ahead = 1;
                            break;
                        }
                    }
                    if (ahead == 0) {
                        this.restartAction = 24;
                        this.setState(15);
                        return false;
                    }
                }
            } else if (this.ballX < this.boxDepth << 8) {
                int ahead = 0;
                for (int idx = 1; idx < this.unitCount; idx++) {
                    if (this.awayPlayers[idx].posX < this.ballHolder.posX && this.awayPlayers[idx] != this.ballHolder) {
                        ahead = 1;
                        break;
                    }
                    if (this.homePlayers[idx].posX < this.ballHolder.posX) {
                        ahead = 1;
                        break;
                    }
                }
                if (ahead == 0) {
                    this.restartAction = 25;
                    this.setState(15);
                    return false;
                }
            }
        }
        this.returnPassMade = false;
        if (ballHeight >= 6400) {
            if (ballHeight >= 10752) {
                // (mapWidth << 8) - (mapWidth << 6) is three quarters of the width, so only a
                // lineup A unit in the last quarter heads toward the right goal. Line 285 mirrors
                // this with the first quarter.
                if (unit.team == this.homePlayers && this.ballX > (this.mapWidth << 8) - (this.mapWidth << 6)) {
                    this.homeShots++;
                    // A delay of 0 launches at once and clears ballHolder. The second call stores
                    // the same shot with delay 2, and that call's own updateMovement takes it down
                    // to 1.
                    this.setDestination(this.mapWidth << 8, this.rightAimY << 8, 544, 3, 0, false);
                    this.setDestination(this.mapWidth << 8, this.rightAimY << 8, 544, 3, 2, false);
                } else if (unit.team == this.awayPlayers && this.ballX < this.mapWidth << 6) {
                    this.awayShots++;
                    this.setDestination(0, this.leftAimY << 8, 544, 3, 0, false);
                    this.setDestination(0, this.leftAimY << 8, 544, 3, 2, false);
                } else {
                    this.assignTargets(this.mapHeight, unit.team, unit);
                    this.setDestination(this.passTargets[0].posX, this.passTargets[0].posY, 272, 3, 0, false);
                    this.setDestination(this.passTargets[0].posX, this.passTargets[0].posY, 272, 3, 2, false);
                }
                unit.direction = this.directionOf(this.kickTargetX - unit.posX, this.kickTargetY - unit.posY);
                unit.setState(18);
            } else {
                // A lower ball is played back along its incoming path.
                unit.direction = this.directionOf(-this.ballVX, -this.ballVY);
                unit.setState(2);
            }
        } else if (this.returnPassTarget != null) {
            // give-and-go: pass straight back to the previous holder
            if (this.returnPassTarget.team == this.ballHolder.team) {
                // Lineup C returns only when the game has flagged it and uses the flag up. Other
                // teams return at random, 60 in 256 draws.
                if (this.returnPassTarget.team == this.humanTeam) {
                    if (this.game.keyFire) {
                        this.returnPassTarget.isPursuing = true;
                        this.setDestination(this.returnPassTarget.posX, this.returnPassTarget.posY, 384, 0, 0, false);
                        this.game.keyFire = false;
                        this.returnPassMade = true;
                    }
                } else if (this.game.nextRandom(256) < 60) {
                    this.returnPassTarget.isPursuing = true;
                    this.setDestination(this.returnPassTarget.posX, this.returnPassTarget.posY, 384, 0, 0, false);
                }
            }
            // Cleared whether or not the return was made, so one touch uses it up.
            this.returnPassTarget = null;
        } else if (this.state == 0) {
            // At kick-off the two sides face opposite directions.
            if (unit.team == this.homePlayers) {
                unit.direction = 3;
            } else {
                unit.direction = 0;
            }
            unit.savedDirection = unit.direction;
            unit.setState(6);
        }
        this.playedSinceRestart = true;
        return true;
    }

    private void resetAt(int x, int y) {
        this.ballX = x;
        this.ballY = y;
        this.bounceStep = -1;
        this.ballHeight = 0;
        this.flightFramesLeft = 0;
        this.flightFramesTotal = 0;
        this.ballDragX = 0;
        this.ballVX = 0;
        this.ballDragY = 0;
        this.ballVY = 0;
        this.aftertouch = 127;
        this.kickDelay = -1;
        this.chargingShot = false;
        this.homePlayers[0].phase = 0;
        this.awayPlayers[0].phase = 0;
        this.possessionTicks = 0;
        this.leftNetBlink = 0;
        this.rightNetBlink = 0;
        this.holdBack = false;
    }

    public final void setDestination(int x, int y, int power, int type, int delay, boolean returnPass) {
        if (this.ballHolder != null && this.ballHolder.controlMode == 1) {
            // Controlled holders get a third more power, e.g. 384 becomes 512.
            power += power / 3;
        }

        this.kickTargetX = x;
        this.kickTargetY = y;
        this.kickPower = power;
        this.kickType = type;
        this.kickDelay = delay;
        // Remembers the holder so the next receiver can play it straight back.
        if (returnPass) {
            this.returnPassTarget = this.ballHolder;
        } else {
            this.returnPassTarget = null;
        }

        // Runs one tick now, so a delay of 0 launches within this call.
        this.updateMovement();
    }

    private void updateMovement() {
        // kickDelay is -1 with no shot pending, above 0 while counting down, and 0 on the tick the
        // ball is launched.
        if (this.kickDelay > 0) {
            // With frozen the countdown freezes for a controlled holder.
            if (this.frozen && this.ballHolder != null && this.ballHolder.controlMode == 1) {
                return;
            }

            this.kickDelay--;
            if (this.ballHolder != null) {
                if (this.setPieceHold) {
                    if (this.kickDelay == 40) {
                        this.ballHolder.setState(20);
                        return;
                    }
                } else {
                    if (this.ballHolder.controlMode == 1 && this.kickDelay == 9) {
                        this.ballHolder.setState(1);
                    }

                    if (this.ballHolder.controlMode == 1 && this.kickDelay == 1) {
                        int dist = distance(this.kickTargetX - this.ballX >> 10, this.kickTargetY - this.ballY >> 10);
                        int near = this.mapWidth >> 4;
                        if (this.ballHolder.phase == 2 && dist < near) {
                            this.ballHolder.setState(31);
                            return;
                        }

                        this.ballHolder.setState(5);
                    }
                }
            }

            return;
        }

        if (this.kickDelay != 0) {
            return;
        }

        // Stages 1 to 49 drop back to open play on a kick; 0 and 50 or more are left as they are.
        if (this.state != 0 && this.state < 50) {
            this.state = 0;
        }

        this.kickDelay = -1;
        this.setPieceHold = false;
        int power = this.kickPower;
        int type = this.kickType;
        int carried = 0;
        if (this.ballHolder != null) {
            this.ballHolder.idleCounter = 0;
            if (this.ballHolder.state == 4) {
                carried = 1;
                if (power > 256) {
                    power = 256;
                }

                // A passTargetIndex of -1 means no receiver; otherwise a carried shot aims at the
                // receiver's current spot.
                if (this.passTargetIndex != -1 && this.passTargetIndex < this.passTargets.length) {
                    this.passTargets[this.passTargetIndex].isPursuing = true;
                    this.kickTargetX = this.passTargets[this.passTargetIndex].posX;
                    this.kickTargetY = this.passTargets[this.passTargetIndex].posY;
                }
            }
        }

        if (this.ballHolder != null) {
            if (this.ballHolder.team == this.homePlayers) {
                if (this.passChain > this.homeBestChain) {
                    this.homeBestChain = this.passChain;
                }
            } else if (this.passChain > this.awayBestChain) {
                this.awayBestChain = this.passChain;
            }
        }

        this.passChain = 0;
        this.aftertouch = 127;
        this.homePlayers[0].phase = 0;
        this.awayPlayers[0].phase = 0;
        int dx = this.kickTargetX - this.ballX;
        int dy = this.kickTargetY - this.ballY;
        // Power is a fraction over 256: 256 travels exactly dx, 384 travels 1.5 times dx. The
        // second shift drops position units to the coarse scale used for length.
        int scaledX = dx * power;
        int scaledY = dy * power;
        int stepX = scaledX >> 8;
        int stepY = scaledY >> 8;
        int coarseX = stepX >> 8;
        int coarseY = stepY >> 8;
        this.retakeCooldown = 20;

        for (int idx = 0; idx < this.unitCount; idx++) {
            this.homePlayers[idx].positionLocked = false;
            this.awayPlayers[idx].positionLocked = false;
        }

        // Roughly the magnitude of (coarseX, coarseY). It is clamped to 1 because short shots
        // divide by it.
        int length = GameCanvas.sqrt((coarseX * coarseX + coarseY * coarseY) >> 2) << 1;
        if (length == 0) {
            length = 1;
        }

        // speed grows with distance between the slow and the full range
        this.flightSpeed = this.minFlightSpeed;
        // Short shots are stretched to minFlightLength and long ones capped at maxFlightLength, so
        // flight length stays in that range. Example: base 4, fast 8, slow 100, full 300 and
        // length 200 give a speed of 4 + 4 * 100 / 200 = 6. This requires maxFlightLength >
        // minFlightLength.
        if (length > this.minFlightLength) {
            if (length >= this.maxFlightLength) {
                if (length >= this.maxFlightLength && type != 0 && carried == 0) {
                    this.flightSpeed = this.maxFlightSpeed + this.minFlightSpeed >> 1;
                } else {
                    this.flightSpeed = this.maxFlightSpeed;
                }

                if (length >= this.maxFlightLength) {
                    stepX = stepX * this.maxFlightLength / length;
                    stepY = stepY * this.maxFlightLength / length;
                    length = this.maxFlightLength;
                }
            } else {
                int over = length - this.minFlightLength;
                this.flightSpeed += (this.maxFlightSpeed - this.minFlightSpeed) * over / (this.maxFlightLength - this.minFlightLength);
            }
        } else {
            stepX = stepX * this.minFlightLength / length;
            stepY = stepY * this.minFlightLength / length;
            length = this.minFlightLength;
        }

        this.flightFramesLeft = length / this.flightSpeed;
        if (this.flightFramesLeft < 1) {
            this.flightFramesLeft = 1;
        }

        this.flightFramesTotal = this.flightFramesLeft;
        int frameX = stepX / this.flightFramesLeft;
        int frameY = stepY / this.flightFramesLeft;
        this.ballVX = frameX;
        this.ballVY = frameY;
        this.ballBaseVX = frameX;
        this.ballBaseVY = frameY;

        // Drag is an eighth of the velocity against the motion and never 0, so the ball always
        // slows.
        this.ballDragX = -this.ballVX >> 3;
        if (this.ballDragX == 0) {
            if (this.ballVX > 0) {
                this.ballDragX = -1;
            } else {
                this.ballDragX = 1;
            }
        }

        this.ballDragY = -this.ballVY >> 3;
        if (this.ballDragY == 0) {
            if (this.ballVY > 0) {
                this.ballDragY = -1;
            } else {
                this.ballDragY = 1;
            }
        }

        if (type == 3) {
            this.bounceAmplitude = this.spriteHeight << 6;
            this.flightEase = 32;
            this.bouncePhase = 23040;
            // Dividing by flightFramesLeft makes the total fall the same whatever the flight time.
            this.bounceStep = 102400 / this.flightFramesLeft;
        } else if (type == 0) {
            // Ground passes get more flightEase as they get longer: 128 at zero length, 384 at
            // maxFlightLength.
            this.flightEase = 128 + length * 256 / this.maxFlightLength;
            this.bounceAmplitude = length << 1;
            this.bouncePhase = 2560;
            this.bounceStep = 102400 / this.flightFramesLeft;
        } else {
            if (type == 1) {
                this.bounceAmplitude = length * 10;
            } else {
                this.bounceAmplitude = length << 4;
            }

            this.flightEase = 32;
            this.bouncePhase = 2560;
            this.bounceStep = 102400 / this.flightFramesLeft;
            if (length >= this.maxFlightLength) {
                this.bounceStep = 97280 / this.flightFramesLeft;
                this.flightEase = 32;
                this.bounceAmplitude += this.bounceAmplitude >> 2;
                this.bounceStep += this.bounceStep >> 2;
                this.bouncePhase += this.bouncePhase >> 2;
            }

            // A shot shorter than a quarter of maxFlightLength passes both tests, so its curve is
            // halved twice.
            if (length < this.maxFlightLength / 4) {
                this.bounceAmplitude >>= 1;
            }

            if (length < this.maxFlightLength / 3) {
                this.bounceAmplitude >>= 1;
            }
        }

        this.chargeTicks = 0;
        this.matchPhase = 3;
        if (this.ballHolder != null && this.ballHolder.state == 0) {
            this.ballHolder.direction = this.directionOf(frameX, frameY);
            if (this.ballHolder.controlMode != 1) {
                this.ballHolder.setState(5);
            }
        }

        if (carried == 1) {
            this.ballHolder.retreating = true;
            this.ballHolder.direction = this.directionOf(frameX, frameY);
            this.ballHolder.computeFrame();
            // A carried shot replaces the arc chosen above with its own.
            this.bounceStep = 92160 / this.flightFramesLeft;
            if (length < this.maxFlightLength / 3) {
                this.bounceAmplitude = 5120;
                this.bouncePhase = 10240;
            } else {
                this.bounceAmplitude = 12800;
                this.bouncePhase = 5120;
            }
        }

        // After a launch nobody holds the ball; lastToucher keeps the kicker, so the retakeCooldown set
        // above blocks an immediate retake.
        this.lastToucher = this.ballHolder;
        this.ballHolder = null;
    }

    // insertion sort of the first count players by distance
    private void sortByKey(int count) {
        for (int start = count - 2; start >= 0; start--) {
            int pos = start;
            int key = this.sortKeys[start];
            Actor unit = this.sortPlayers[start];
            while (pos < count - 1 && key > this.sortKeys[pos + 1]) {
                this.sortKeys[pos] = this.sortKeys[pos + 1];
                this.sortPlayers[pos] = this.sortPlayers[pos + 1];
                pos++;
            }

            this.sortKeys[pos] = key;
            this.sortPlayers[pos] = unit;
        }
    }

    public final void setReplaying(boolean on) {
        if (on) {
            this.replaying = true;
            if (!this.historyWrapped) {
                this.replayIndex = 0;
            } else {
                // In wrap mode the list starts just after the historyWriteIndex entry and wraps to 0 past
                // the end.
                this.replayIndex = this.historyWriteIndex + 1;
                if (this.replayIndex >= this.historyLength) {
                    this.replayIndex = 0;
                }
            }
        } else {
            this.replaying = false;
            this.leftNetBlink = 0;
            this.rightNetBlink = 0;
        }
    }

    // steps the replay one frame, skipping the historyWriteIndex entry when wrapping
    public final boolean stepReplay(boolean forward) {
        // When wrapping, the order runs historyWriteIndex+1 to historyLength-1, then 0 to historyWriteIndex-1, and the
        // historyWriteIndex entry acts as a wall at both ends. Without wrapping only 0 to historyWriteIndex-1 can be
        // selected. Returns false when blocked, leaving animCounter and the rain unchanged.
        if (!forward) {
            this.replayIndex--;
            if (!this.historyWrapped) {
                if (this.replayIndex < 0) {
                    this.replayIndex = 0;
                    return false;
                }
            } else {
                if (this.replayIndex < 0) {
                    this.replayIndex = this.historyLength - 1;
                }
                if (this.replayIndex == this.historyWriteIndex) {
                    this.replayIndex = this.historyWriteIndex + 1;
                    if (this.replayIndex >= this.historyLength) {
                        this.replayIndex = 0;
                    }
                    return false;
                }
            }
            this.animCounter--;
            if (this.weatherMode == 3 || this.weatherMode == 2) {
                this.advanceRain(false);
            }
        } else {
            this.replayIndex++;
            if (!this.historyWrapped) {
                if (this.replayIndex >= this.historyWriteIndex) {
                    this.replayIndex = this.historyWriteIndex - 1;
                    if (this.replayIndex < 0) {
                        this.replayIndex = 0;
                    }
                    return false;
                }
            } else {
                if (this.replayIndex >= this.historyLength) {
                    this.replayIndex = 0;
                }
                if (this.replayIndex == this.historyWriteIndex) {
                    this.replayIndex = this.historyWriteIndex - 1;
                    if (this.replayIndex < 0) {
                        this.replayIndex = 0;
                    }
                    return false;
                }
            }
            this.animCounter++;
            if (this.weatherMode == 3 || this.weatherMode == 2) {
                this.advanceRain(true);
            }
        }
        return true;
    }


    /**
     * Advances the match by one frame, or shows a recorded frame while replaying.
     * Returns false when this frame interrupted play or a kick was taken.
     */
    public final boolean update() {
        // result turns false when a kick or pass is committed in this frame; the early returns
        // also give false.
        boolean result = true;
        prevBallX = ballX;
        prevBallY = ballY;
        ballShadowOn = true;
        foulSide = 0;
        // With replaying set, the frame only replays recorded state (the else branch at the end).
        if (!replaying) {
            // While cameraFlashImage is set, flashX/flashY jump to a random point in one of ten fixed
            // boxes every third frame: flashTimer is reset to 2 and fires again on the third
            // decrement, when it passes below 0.
            if (cameraFlashImage != null) {
                flashTimer--;
                if (flashTimer < 0) {
                    switch (game.nextRandom(10)) {
                        case 0:
                            flashX = 151 + game.nextRandom(58);
                            flashY = 359 + game.nextRandom(32);
                            break;
                        case 1:
                            flashX = 246 + game.nextRandom(78);
                            flashY = 328 + game.nextRandom(23);
                            break;
                        case 2:
                            flashX = 358 + game.nextRandom(116);
                            flashY = 281 + game.nextRandom(12);
                            break;
                        case 3:
                            flashX = 582 + game.nextRandom(52);
                            flashY = 217 + game.nextRandom(31);
                            break;
                        case 4:
                            flashX = 665 + game.nextRandom(110);
                            flashY = 188 + game.nextRandom(12);
                            break;
                        case 5:
                            flashX = 814 + game.nextRandom(70);
                            flashY = 138 + game.nextRandom(28);
                            break;
                        case 6:
                            flashX = 958 + game.nextRandom(57);
                            flashY = 89 + game.nextRandom(34);
                            break;
                        case 7:
                            flashX = 1020 + game.nextRandom(76);
                            flashY = 71 + game.nextRandom(24);
                            break;
                        case 8:
                            flashX = 1141 + game.nextRandom(111);
                            flashY = 30 + game.nextRandom(14);
                            break;
                        case 9:
                            flashX = 1604 + game.nextRandom(51);
                            flashY = 0 + game.nextRandom(37);
                            break;
                        default:
                            break;
                    }
                    flashTimer = 2;
                }
            }
            // returnPassTarget is dropped as soon as fire is released.
            if (returnPassTarget != null && !game.keyFire) {
                returnPassTarget = null;
            }
            stateTick++;
            animCounter++;
            // Per-frame hit counters start from zero every live frame.
            ballDrawOffX = 0;
            ballDrawOffY = 0;
            // The projection leaves its result in focusX/focusY, which are read right after.
            projectToScreen(cameraX, cameraY, false);
            projectToScreen(focusX + (game.width << 7), focusY + (game.height << 7), true);
            int screenX = focusX;
            int screenY = focusY;
            // The default pan is the ball's offset from that point; the branches below may replace
            // it before the camera moves.
            int panX = ballX - screenX;
            int panY = ballY - screenY;
            if (ballHolder != null) {
                // Width of the goal-side swing grows as the ball nears either goal
                int depth = ((mapWidth << 8) - ballX) / mapWidth;
                // depth runs from 255 at x = 0 (256 before the clamp) down to 0 at the far line.
                // Example: mapWidth 400 and ballX = 100 << 8 give (102400 - 25600) / 400 = 192.
                if (depth < 0) {
                    depth = 0;
                }
                if (depth > 255) {
                    depth = 255;
                }
                // With depth 192, far is 64 and near is 128 - 64 - 32 = 32. near reaches its top
                // of 96 for depth ≤ 128 (right half) and is 0 for depth ≥ 224 (the leftmost
                // eighth).
                int far = depth - 128;
                if (far < 0) {
                    far = 0;
                }
                int near = 128 - far;
                near -= 32;
                if (near < 0) {
                    near = 0;
                }
                // Evaluated as ((aimTolerance * homeSkill / 50) * (near << 3)) >> 8, so the swing
                // is aimTolerance plus up to 3 * aimTolerance * homeSkill / 50. Example: aimTolerance
                // 100, homeSkill 50, near 96 gives 100 + (100 * 768 >> 8) = 400.
                leftAimRange = aimTolerance * 1 + (aimTolerance * homeSkill / 50 * (near << 3) >> 8);
                // rightAimRange uses depth capped at 128, minus 32. It is widest (96) in the left
                // half and falls to aimTolerance alone in the rightmost eighth, where depth ≤ 32.
                if (depth > 128) {
                    depth = 128;
                }
                depth -= 32;
                if (depth < 0) {
                    depth = 0;
                }
                rightAimRange = aimTolerance * 1 + (aimTolerance * homeSkill / 50 * (depth << 3) >> 8);
            }
            // In states 13/14 with holdBack set, the shot key 5 is ignored, which also keeps both aim
            // sweeps running.
            if ((state == 13 || state == 14) && game.key5 && holdBack) {
                game.key5 = false;
            }
            // While 5 is held, both aim values freeze. Otherwise each one sweeps back and forth
            // around mid = mapHeight / 2.
            if (!game.key5) {
                int mid = mapHeight >> 1;
                if (leftAimRising) {
                    // leftAimY moves leftAimRange / 12 per frame and turns at mid ± leftAimRange,
                    // with leftAimRising as its direction. With leftAimRange 400 the step is 33, so one
                    // sweep from edge to edge takes about 25 frames. Below 12 the step is 0, and
                    // only the clamps below move the value.
                    leftAimY += leftAimRange / 12;
                    if (leftAimY > mid + leftAimRange) {
                        leftAimRising = false;
                    }
                } else {
                    leftAimY -= leftAimRange / 12;
                    if (leftAimY < mid - leftAimRange) {
                        leftAimRising = true;
                    }
                }
                // The clamps keep the value inside the band when leftAimRange shrinks between frames
                // or the last step overshoots.
                if (leftAimY > mid + leftAimRange) {
                    leftAimY = mid + leftAimRange;
                }
                if (leftAimY < mid - leftAimRange) {
                    leftAimY = mid - leftAimRange;
                }
                // rightAimY sweeps the same way inside mid ± rightAimRange, with rightAimRising as its
                // direction flag.
                if (rightAimRising) {
                    rightAimY += rightAimRange / 12;
                    if (rightAimY > mid + rightAimRange) {
                        rightAimRising = false;
                    }
                } else {
                    rightAimY -= rightAimRange / 12;
                    if (rightAimY < mid - rightAimRange) {
                        rightAimRising = true;
                    }
                }
                if (rightAimY > mid + rightAimRange) {
                    rightAimY = mid + rightAimRange;
                }
                if (rightAimY < mid - rightAimRange) {
                    rightAimY = mid - rightAimRange;
                }
            }
            if ((matchPhase == 1 || matchPhase == 2) && ballHolder != null && ballHolder.team == humanTeam
                    && chargeTicks == 0) {
                // passTargetIndex -1 means no manual target. Fire here selects index 0 and is
                // consumed.
                if (passTargetIndex != -1) {
                    if (passTarget != null && kickDelay == -1) {
                        int dx = passTarget.posX - screenX;
                        int dy = passTarget.posY - screenY;
                        panX = dx >> 2;
                        panY = dy >> 2;
                    }
                } else if (game.keyFire) {
                    game.keyFire = false;
                    passTargetIndex = 0;
                }
            }
            for (int u = 0; u < unitCount; u++) {
                homePlayers[u].highlighted = false;
                awayPlayers[u].highlighted = false;
            }
            // In states 50/51 each direction group sets one bit of passTargetIndex: up 1, down 2,
            // left 4, right 8. The numeric keys count for every direction they share.
            if (state == 50 || state == 51) {
                if (game.keyUp || game.key1 || game.key2 || game.key3) {
                    // In state 51 a bit needs sprintLatch. The latch is set by a press while
                    // the group's window is still between 1 and 5, that is, a quick second tap.
                    // The bit is then recorded from the next held frame on.
                    if (state == 51) {
                        if (sprintLatch) {
                            passTargetIndex |= 1;
                        }
                        if (upWindow > 0 && upWindow < 6 && !sprintLatch) {
                            sprintLatch = true;
                        }
                    } else {
                        passTargetIndex |= 1;
                    }
                    // The window is reset to 6 while the key is held and counts down to 0 after
                    // release. downWindow, leftWindow and rightWindow do the same below for down, left and right.
                    upWindow = 6;
                } else {
                    upWindow--;
                    if (upWindow < 0) {
                        upWindow = 0;
                    }
                }
                if (game.keyDown || game.key7 || game.key8 || game.key9) {
                    if (state == 51) {
                        if (sprintLatch) {
                            passTargetIndex |= 2;
                        }
                        if (downWindow > 0 && downWindow < 6 && !sprintLatch) {
                            sprintLatch = true;
                        }
                    } else {
                        passTargetIndex |= 2;
                    }
                    downWindow = 6;
                } else {
                    downWindow--;
                    if (downWindow < 0) {
                        downWindow = 0;
                    }
                }
                if (game.keyLeft || game.key1 || game.key4 || game.key7) {
                    if (state == 51) {
                        if (sprintLatch) {
                            passTargetIndex |= 4;
                        }
                        if (leftWindow > 0 && leftWindow < 6 && !sprintLatch) {
                            sprintLatch = true;
                        }
                    } else {
                        passTargetIndex |= 4;
                    }
                    leftWindow = 6;
                } else {
                    leftWindow--;
                    if (leftWindow < 0) {
                        leftWindow = 0;
                    }
                }
                if (game.keyRight || game.key3 || game.key6 || game.key9) {
                    if (state == 51) {
                        if (sprintLatch) {
                            passTargetIndex |= 8;
                        }
                        if (rightWindow > 0 && rightWindow < 6 && !sprintLatch) {
                            sprintLatch = true;
                        }
                    } else {
                        passTargetIndex |= 8;
                    }
                    rightWindow = 6;
                } else {
                    rightWindow--;
                    if (rightWindow < 0) {
                        rightWindow = 0;
                    }
                }
                // State 50 never keeps the latch; state 51 drops it once all four windows have run
                // out.
                if (state == 50) {
                    sprintLatch = false;
                } else if (rightWindow == 0 && leftWindow == 0 && upWindow == 0 && downWindow == 0) {
                    sprintLatch = false;
                }
                // The keys are consumed here, so nothing later in the frame reacts to them.
                game.keyFire = false;
                game.key5 = false;
                game.keyStar = false;
                // The bounds are strict: a ball exactly on 0 or on the far edge counts as out,
                // which sets challengeResult to -1. challengeResult counts only once all four bits (15)
                // are set.
                if (ballX > 0 && ballY > 0 && ballX < mapWidth << 8 && ballY < mapHeight << 8) {
                    if (passTargetIndex >= 15) {
                        game.challengeResult++;
                    } else {
                        game.challengeResult = 0;
                    }
                } else {
                    game.challengeResult = -1;
                }
            } else if (state == 52 || state == 54) {
                game.key5 = false;
                game.keyStar = false;
                // In state 52 passTargetIndex moves to 2 once the last player of humanTeam holds
                // the ball. Fire is ignored while nobody holds it.
                if (passTargetIndex <= 1) {
                    if (state == 52) {
                        if (ballHolder == null) {
                            game.keyFire = false;
                        }
                        if (humanTeam[unitCount - 1] == ballHolder) {
                            passTargetIndex = 2;
                        }
                    } else {
                        // In state 54, blocked forces 1, and any owner then moves it to 2.
                        // challengeResult counts from 2 on.
                        if (returnPassMade) {
                            passTargetIndex = 1;
                        }
                        if (passTargetIndex == 1 && ballHolder != null) {
                            passTargetIndex = 2;
                        }
                    }
                }
                if (ballX > 0 && ballY > 0 && ballX < mapWidth << 8 && ballY < mapHeight << 8) {
                    if (passTargetIndex >= 2) {
                        game.challengeResult++;
                    } else {
                        game.challengeResult = 0;
                    }
                } else {
                    game.challengeResult = -1;
                }
            } else if (state == 53) {
                game.keyStar = false;
                if (passTargetIndex == 0) {
                    // For the home side, the ball crossing x = 0 is an immediate failure (-1,
                    // false).
                    if (ballX < 0) {
                        if (humanTeam == homePlayers) {
                            game.challengeResult = -1;
                            return false;
                        }
                        // Within 512 (2 units) of either post the ball bounces. It is pinned to
                        // the line; ballVX and ballBaseVX are reversed and quartered (ballVX -800 becomes
                        // 200), and ballVY and ballBaseVY are quartered.
                        if (ballY >= postTopY - 512 && ballY <= postTopY + 512) {
                            ballX = 0;
                            ballVY >>= 2;
                            ballVX = -ballVX >> 2;
                            ballBaseVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                        } else if (ballY >= postBottomY - 512 && ballY <= postBottomY + 512) {
                            ballX = 0;
                            ballVY >>= 2;
                            ballVX = -ballVX >> 2;
                            ballBaseVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                        } else {
                            // At or beyond postTopY/postBottomY the ball has missed.
                            if (ballY <= postTopY || ballY >= postBottomY) {
                                game.challengeResult = -1;
                                return false;
                            }
                            // Between the posts, ballHeight under 12800 counts as scored:
                            // passTargetIndex 1 with onEvent(21) here, mirrored as 2 with
                            // onEvent(20) at the other end.
                            if (ballHeight < 12800) {
                                passTargetIndex = 1;
                                ballInNet = true;
                                game.onEvent(21, true);
                            } else {
                                if (ballHeight >= 12800) {
                                    game.challengeResult = -1;
                                    return false;
                                }
                                ballX = 0;
                                ballVX = -ballVX >> 2;
                                ballVY >>= 2;
                                ballBaseVX = -ballBaseVX >> 2;
                                ballBaseVY >>= 2;
                            }
                        }
                    } else if (ballX > mapWidth << 8) {
                        if (humanTeam == awayPlayers) {
                            game.challengeResult = -1;
                            return false;
                        }
                        if (ballY >= postTopY - 512 && ballY <= postTopY + 512) {
                            ballX = mapWidth << 8;
                            ballVX = -ballVX >> 2;
                            ballVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                            ballBaseVY >>= 2;
                        } else if (ballY >= postBottomY - 512 && ballY <= postBottomY + 512) {
                            ballX = mapWidth << 8;
                            ballVX = -ballVX;
                            ballVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                            ballBaseVY >>= 2;
                        } else {
                            if (ballY <= postTopY || ballY >= postBottomY) {
                                game.challengeResult = -1;
                                return false;
                            }
                            if (ballHeight < 12800) {
                                ballInNet = true;
                                passTargetIndex = 2;
                                game.onEvent(20, true);
                            } else {
                                if (ballHeight >= 12800) {
                                    game.challengeResult = -1;
                                    return false;
                                }
                                ballX = mapWidth << 8;
                                ballVX = -ballVX >> 2;
                                ballVY >>= 2;
                                ballBaseVX = -ballBaseVX >> 2;
                                ballBaseVY >>= 2;
                            }
                        }
                    } else if (ballY > 0 && ballY < mapHeight << 8) {
                        game.challengeResult = 0;
                    } else {
                        game.challengeResult = -1;
                    }
                } else {
                    // Once scored, challengeResult runs; from frame 36 on (above 35) onEvent with
                    // false is called every frame. Meanwhile the last attacker is held in state 9.
                    game.challengeResult++;
                    if (game.challengeResult > 35) {
                        if (passTargetIndex == 1) {
                            game.onEvent(21, false);
                        } else {
                            game.onEvent(20, false);
                        }
                    }
                    humanTeam[unitCount - 1].setState(9);
                }
            } else if (state == 55) {
                int last = unitCount - 1;
                game.keyFire = false;
                game.key5 = false;
                // Star starts the kick only once: passTargetIndex goes from 0 to 1 and the owner
                // enters state 17.
                if (game.keyStar && passTargetIndex == 0) {
                    passTargetIndex = 1;
                    ballHolder.setState(17);
                }
                // The defending last-slot player is pinned every frame at (mapWidth << 7,
                // mapHeight << 7), shifted in y by mapHeight / 70 units: minus for home, plus for
                // away. Example: mapHeight 700 gives 10 << 8 = 2560. The division comes first, so
                // a mapHeight under 70 gives no shift.
                int spotX = mapWidth << 7;
                int spotY = mapHeight << 7;
                int keeperY;
                if (cpuTeam == homePlayers) {
                    keeperY = spotY - (mapHeight / 70 << 8);
                } else {
                    keeperY = spotY + (mapHeight / 70 << 8);
                }
                // The ball follows the last attacker every frame.
                humanTeam[last].update();
                ballX = humanTeam[last].posX;
                ballY = humanTeam[last].posY;
                // Position, target and next position are all set, so the player's own movement
                // cannot drift between frames.
                cpuTeam[last].posX = spotX;
                cpuTeam[last].posY = keeperY;
                cpuTeam[last].targetX = spotX;
                cpuTeam[last].targetY = keeperY;
                cpuTeam[last].nextX = spotX;
                cpuTeam[last].nextY = keeperY;
                if (cpuTeam == homePlayers) {
                    cpuTeam[last].direction = 3;
                } else {
                    cpuTeam[last].direction = 0;
                }
                cpuTeam[last].setState(0);
                cpuTeam[last].computeFrame();
                if (ballX > 0 && ballY > 0 && ballX < mapWidth << 8 && ballY < mapHeight << 8) {
                    if (passTargetIndex >= 1) {
                        game.challengeResult++;
                    } else {
                        game.challengeResult = 0;
                    }
                } else {
                    game.challengeResult = -1;
                }
            } else if (state == 56) {
                int last = unitCount - 1;
                game.keyStar = false;
                game.key5 = false;
                // Fire puts the last attacker into state 3 only once, and that player is updated
                // only while in state 3.
                if (game.keyFire && passTargetIndex == 0) {
                    passTargetIndex = 1;
                    humanTeam[last].setState(3);
                }
                if (humanTeam[last].state == 3) {
                    humanTeam[last].update();
                }
                // The ball sits on the defending last player until that player leaves state 0;
                // after that it moves under physics.
                if (cpuTeam[last].state != 0) {
                    cpuTeam[last].update();
                    updatePhysics(true);
                } else {
                    ballX = cpuTeam[last].posX;
                    ballY = cpuTeam[last].posY;
                }
                if (ballX > 0 && ballY > 0 && ballX < mapWidth << 8 && ballY < mapHeight << 8) {
                    if (passTargetIndex >= 1) {
                        game.challengeResult++;
                    } else {
                        game.challengeResult = 0;
                    }
                } else {
                    game.challengeResult = -1;
                }
            } else if (state == 28) {
                int targetX;
                int targetY;
                // bookedTeam 1 picks homePlayers; any other value picks awayPlayers.
                if (bookedTeam == 1) {
                    targetX = homePlayers[bookedIndex].posX;
                    targetY = homePlayers[bookedIndex].posY;
                } else {
                    targetX = awayPlayers[bookedIndex].posX;
                    targetY = awayPlayers[bookedIndex].posY;
                }
                int dx = targetX - screenX;
                int dy = targetY - screenY;
                panX = dx >> 1;
                panY = dy >> 1;
            } else if (state == 27) {
                int centre = mapWidth << 7;
                int dx = centre - screenX;
                int dy = 0 - screenY;
                panX = dx >> 4;
                panY = dy >> 4;
            } else if (holdCamera) {
                panX = 0;
                panY = 0;
            }
            // Offsets within ±16 leave the camera still; larger ones move it by half the offset
            // per frame, so panX 100 moves it by 50. Together with the shifts above, state 28
            // closes a quarter of the penaltySpotDist per frame and state 27 a thirty-second.
            if (panX > 16) {
                cameraX += panX >> 1;
            } else if (panX < -16) {
                cameraX += panX >> 1;
            }
            if (panY > 16) {
                cameraY += panY >> 1;
            } else if (panY < -16) {
                cameraY += panY >> 1;
            }
            projectToScreen(cameraX >> 8, cameraY >> 8, false);
            camera.scrollX(focusX - camera.viewX);
            camera.scrollY(focusY - camera.viewY);
            updateMovement();
            // States 55/56 end the frame here, with no AI, facing bits, dots or history record.
            if (state == 55 || state == 56) {
                return false;
            }
            // States 22-25 run everyone with the shadow, evade and pursue flags cleared; the
            // defending side stands still while soloTraining is set. Once stateTick passes 2, and not on
            // matchPhase 220, they move on: 22 to 11, 23 to 12, 24 to 14, 25 to 13.
            if (state == 22 || state == 23 || state == 24 || state == 25) {
                for (int u = 0; u < unitCount; u++) {
                    humanTeam[u].isShadowing = false;
                    humanTeam[u].isEvading = false;
                    humanTeam[u].isPursuing = false;
                    cpuTeam[u].isShadowing = false;
                    cpuTeam[u].isEvading = false;
                    cpuTeam[u].isPursuing = false;
                    humanTeam[u].update();
                    if (!soloTraining) {
                        cpuTeam[u].update();
                    }
                }
                updatePhysics(false);
                if (stateTick > 2 && game.matchPhase != 220) {
                    holdBack = false;
                    if (state == 22) {
                        setState(11);
                    } else if (state == 23) {
                        setState(12);
                    } else if (state == 24) {
                        setState(14);
                    } else if (state == 25) {
                        setState(13);
                    }
                }
            } else if (state == 20 || state == 21) {
                // The actor's projected position minus half a screen (width << 7 is half of width
                // << 8) becomes the camera, which keeps the actor centred.
                if (focusActor != null) {
                    cameraX = focusActor.posX;
                    cameraY = focusActor.posY;
                    projectToScreen(cameraX, cameraY, false);
                    projectToScreen(focusX - (game.width << 7), focusY - (game.height << 7), true);
                    cameraX = focusX;
                    cameraY = focusY;
                }
                for (int u = 0; u < unitCount; u++) {
                    humanTeam[u].isShadowing = false;
                    humanTeam[u].isEvading = false;
                    humanTeam[u].isPursuing = false;
                    cpuTeam[u].isShadowing = false;
                    cpuTeam[u].isEvading = false;
                    cpuTeam[u].isPursuing = false;
                    humanTeam[u].update();
                    if (!soloTraining) {
                        cpuTeam[u].update();
                    }
                }
                updatePhysics(false);
                // Once stateTick passes 22, state 20 moves to 2 and state 21 to 1.
                if (stateTick > 22 && game.matchPhase != 220) {
                    if (state == 20) {
                        setState(2);
                    }
                    if (state == 21) {
                        setState(1);
                    }
                }
            } else if (state == 1 || state == 2) {
                // Fire in states 1/2 passes to passTarget at power 256 and dereferences it, so
                // passTarget must be set whenever these states accept fire.
                if (game.keyFire) {
                    result = false;
                    passTarget.isPursuing = true;
                    setDestination(passTarget.posX, passTarget.posY, 256, 0, 0, false);
                    game.onEvent(35, true);
                }
            } else if (state == 29 || state == 30) {
                passTarget = null;
                // penaltyPhase 0 is the wait before the run-up; it becomes 1 when the kick is
                // committed.
                if (penaltyPhase == 0) {
                    if (state == 29) {
                        awayPlayers[0].update();
                    } else {
                        homePlayers[0].update();
                    }
                    if (penaltyTaker.team == humanTeam) {
                        // The player's side kicks on fire or after 250 frames. The computer kicks
                        // after 30 to 49 frames, with that threshold re-rolled every frame.
                        if (game.keyFire || stateTick > 250) {
                            result = false;
                            holdCamera = false;
                            penaltyPhase = 1;
                            if (state == 29) {
                                // The aim is latched here in 1/256 units (rightAimY for state 29,
                                // leftAimY for state 30), so later sweeping no longer changes it.
                                penaltyAimY = rightAimY << 8;
                            } else {
                                penaltyAimY = leftAimY << 8;
                            }
                        }
                    } else if (stateTick > 30 + game.nextRandom(20)) {
                        holdCamera = false;
                        penaltyPhase = 1;
                        if (state == 29) {
                            penaltyAimY = rightAimY << 8;
                        } else {
                            penaltyAimY = leftAimY << 8;
                        }
                    }
                } else {
                    boolean reached = false;
                    if (state == 29) {
                        penaltyTaker.direction = 3;
                        // In state 29 the owner runs toward +x until within penaltySpotDist of the far line;
                        // in state 30 toward x ≤ penaltySpotDist.
                        int line = (mapWidth << 8) - penaltySpotDist;
                        if (penaltyTaker.posX >= line) {
                            reached = true;
                        }
                    } else {
                        penaltyTaker.direction = 0;
                        if (penaltyTaker.posX <= penaltySpotDist) {
                            reached = true;
                        }
                    }
                    if (reached) {
                        int kickY = penaltyAimY;
                        int kickX;
                        if (state == 29) {
                            kickX = mapWidth << 8;
                        } else {
                            kickX = 0;
                        }
                        // state is written directly, bypassing setState. The kick then goes to the
                        // goal line at power 1056, as kind 0 with a chance of 132 in 256.
                        state = 0;
                        if (ballHolder.team == homePlayers) {
                            homeShots++;
                        } else {
                            awayShots++;
                        }
                        int kind = 1;
                        if (game.nextRandom(256) < 132) {
                            kind = 0;
                        }
                        setDestination(kickX, kickY, 1056, kind, 0, false);
                    } else {
                        penaltyTaker.tick++;
                        penaltyTaker.move();
                        penaltyTaker.computeFrame();
                    }
                }
            } else if (state == 28 || state == 16 || state == 17 || state == 18 || state == 19) {
                for (int u = 0; u < unitCount; u++) {
                    humanTeam[u].isShadowing = false;
                    humanTeam[u].isEvading = false;
                    humanTeam[u].isPursuing = false;
                    cpuTeam[u].isShadowing = false;
                    cpuTeam[u].isEvading = false;
                    cpuTeam[u].isPursuing = false;
                    humanTeam[u].update();
                    if (!soloTraining) {
                        cpuTeam[u].update();
                    }
                }
                if (state == 28) {
                    // The sent-off player walks off; play resumes once he is gone or fire is pressed
                    if (bookedTeam == 1) {
                        // The booked home player leaves once 100 units above the top edge (-25600)
                        // or on fire. A foul spot with x < boxDepth and boxTop < y < boxBottom (in
                        // units) leads to state 30; otherwise the ball restarts from the spot in
                        // state 14.
                        if (homePlayers[bookedIndex].posY < -25600 || game.keyFire) {
                            homePlayers[bookedIndex].active = false;
                            homePlayers[bookedIndex].setState(0);
                            result = false;
                            if (restartX < boxDepth << 8 && restartY > boxTop << 8 && restartY < boxBottom << 8) {
                                game.onEvent(30, true);
                                setState(30);
                            } else {
                                ballX = restartX;
                                ballY = restartY;
                                setState(14);
                            }
                        }
                    } else if (awayPlayers[bookedIndex].posY < -25600 || game.keyFire) {
                        awayPlayers[bookedIndex].active = false;
                        awayPlayers[bookedIndex].setState(0);
                        result = false;
                        if (restartX > (mapWidth - boxDepth) << 8 && restartY > boxTop << 8
                                && restartY < boxBottom << 8) {
                            game.onEvent(29, true);
                            setState(29);
                        } else {
                            ballX = restartX;
                            ballY = restartY;
                            setState(13);
                        }
                    }
                } else if (state == 16) {
                    if (stateTick > 50) {
                        // With two or more cards the player goes through state 15 with action 18
                        // (19 for home), then through state 18/19, and after 50 more frames to
                        // state 28, where he is taken off (active = false).
                        if (awayPlayers[bookedIndex].bookings >= 2) {
                            restartAction = 18;
                            ballX = restartX;
                            ballY = restartY;
                            setState(15);
                        } else if (restartX > (mapWidth - boxDepth) << 8 && restartY > boxTop << 8
                                && restartY < boxBottom << 8) {
                            game.onEvent(29, true);
                            setState(29);
                        } else {
                            ballX = restartX;
                            ballY = restartY;
                            setState(13);
                        }
                    }
                } else if (state == 17) {
                    if (stateTick > 50) {
                        if (homePlayers[bookedIndex].bookings >= 2) {
                            restartAction = 19;
                            ballX = restartX;
                            ballY = restartY;
                            setState(15);
                        } else if (restartX < boxDepth << 8 && restartY > boxTop << 8 && restartY < boxBottom << 8) {
                            game.onEvent(30, true);
                            setState(30);
                        } else {
                            ballX = restartX;
                            ballY = restartY;
                            setState(14);
                        }
                    }
                } else if ((state == 18 || state == 19) && stateTick > 50) {
                    setState(28);
                }
            } else if (state == 33 || state == 34) {
                for (int u = 0; u < unitCount; u++) {
                    humanTeam[u].isShadowing = false;
                    humanTeam[u].isEvading = false;
                    humanTeam[u].isPursuing = false;
                    cpuTeam[u].isShadowing = false;
                    cpuTeam[u].isEvading = false;
                    cpuTeam[u].isPursuing = false;
                    humanTeam[u].update();
                    if (!soloTraining) {
                        cpuTeam[u].update();
                    }
                }
                updatePhysics(false);
            } else if (state == 15) {
                if ((restartAction == 20 || restartAction == 21) && focusActor != null) {
                    cameraX = focusActor.posX;
                    cameraY = focusActor.posY;
                    projectToScreen(cameraX, cameraY, false);
                    projectToScreen(focusX - (game.width << 7), focusY - (game.height << 7), true);
                    cameraX = focusX;
                    cameraY = focusY;
                }
                for (int u = 0; u < unitCount; u++) {
                    humanTeam[u].isShadowing = false;
                    humanTeam[u].isEvading = false;
                    humanTeam[u].isPursuing = false;
                    cpuTeam[u].isShadowing = false;
                    cpuTeam[u].isEvading = false;
                    cpuTeam[u].isPursuing = false;
                    humanTeam[u].update();
                    if (!soloTraining) {
                        cpuTeam[u].update();
                    }
                }
                updatePhysics(false);
                // Restarts wait 90 frames before onEvent and setState(action); touchline
                // restarts (actions 3-6) wait only 22.
                int delay = 90;
                if (restartAction == 3 || restartAction == 4 || restartAction == 5 || restartAction == 6) {
                    delay = 22;
                }
                if (stateTick > delay) {
                    game.onEvent(restartAction, false);
                    setState(restartAction);
                }
            } else {
                // Open play: pick the home player nearest to the ball
                boolean homeFree = false;
                // homeFree is set when nobody holds the ball or an away player that is not controlMode 1
                // does. States 3..14 never run the home search.
                if (ballHolder == null) {
                    homeFree = true;
                } else {
                    // On matchPhase 220 a controlMode-1 owner ignores fire and left.
                    if (game.matchPhase == 220 && ballHolder.controlMode == 1) {
                        game.keyFire = false;
                        game.key5 = false;
                    }
                    holdTicks++;
                    if (matchPhase == 3) {
                        if (game.keyStar) {
                            game.keyStar = false;
                            ballHolder.setState(17);
                        }
                        possessionTicks++;
                        if (ballHolder.team == homePlayers) {
                            homePossession++;
                        } else {
                            awayPossession++;
                        }
                    }
                    if (ballHolder.team != homePlayers && ballHolder.controlMode != 1) {
                        homeFree = true;
                    }
                }
                if (state >= 3 && state <= 14) {
                    homeFree = false;
                }
                if (homeFree && (matchPhase == 3 || matchPhase == 1)) {
                    // The first pass ranks by nextX/nextY in 4-unit steps (>> 10). A player with x
                    // beyond the ball's, or in slot 0, gets mapWidth added; an inactive one gets
                    // mapWidth << 4. Both therefore sort behind the rest.
                    for (int u = 0; u < unitCount; u++) {
                        sortKeys[u] = distance(ballX - homePlayers[u].nextX >> 10, ballY - homePlayers[u].nextY >> 10);
                        if (ballX - homePlayers[u].nextX < 0 || u == 0) {
                            sortKeys[u] += mapWidth;
                        }
                        sortPlayers[u] = homePlayers[u];
                        if (!sortPlayers[u].active) {
                            sortKeys[u] += mapWidth << 4;
                        }
                        sortPlayers[u].isShadowing = false;
                    }
                    sortByKey(unitCount);
                    int rank;
                    // Only the top-ranked player gets isEvading; every other player has it
                    // cleared.
                    for (rank = 0; rank < 1; rank++) {
                        sortPlayers[rank].isEvading = true;
                    }
                    for (; rank < unitCount; rank++) {
                        sortPlayers[rank].isEvading = false;
                    }
                    // The second pass ranks by current position to pick who shadows the ball.
                    for (int u = 0; u < unitCount; u++) {
                        sortKeys[u] = distance(ballX - homePlayers[u].posX >> 10, ballY - homePlayers[u].posY >> 10);
                        if (ballX - homePlayers[u].posX < 0 || u == 0) {
                            sortKeys[u] += mapWidth;
                        }
                        sortPlayers[u] = homePlayers[u];
                        if (!sortPlayers[u].active) {
                            sortKeys[u] += mapWidth << 4;
                        }
                    }
                    sortByKey(unitCount);
                    // If the nearest player is lastToucher while retakeCooldown runs, the runner-up
                    // shadows instead. The length check keeps index 1 in range.
                    if (sortPlayers[0] == lastToucher && retakeCooldown != 0 || state == 15 || state == 14) {
                        if (sortPlayers.length > 1 && (sortPlayers[1] != lastToucher || retakeCooldown == 0)) {
                            sortPlayers[1].isShadowing = true;
                        }
                    } else {
                        sortPlayers[0].isShadowing = true;
                    }
                    // The distance is re-measured in whole units (>> 8). Within 22 of a loose
                    // ball, the player takes it. Within 50 while the other team holds the ball, a
                    // player in state 0 starts a tackle (state 3): automatically for
                    // cpuTeam, and only on fire for the player's side.
                    sortKeys[0] = distance(ballX - sortPlayers[0].posX >> 8, ballY - sortPlayers[0].posY >> 8);
                    if (sortKeys[0] < 22 && ballHolder == null) {
                        startUnitMove(sortPlayers[0], false);
                    } else if (sortKeys[0] < 50 && ballHolder != null && ballHolder.team != sortPlayers[0].team
                            && sortPlayers[0].state == 0) {
                        if (sortPlayers[0].team == humanTeam) {
                            sortPlayers[0].highlighted = true;
                        }
                        if (sortPlayers[0].team == cpuTeam || game.keyFire && sortPlayers[0].team == humanTeam) {
                            sortPlayers[0].setState(3);
                        }
                    }
                } else {
                    for (int u = 0; u < unitCount; u++) {
                        homePlayers[u].isShadowing = false;
                        homePlayers[u].isEvading = false;
                    }
                }
                // Same for the away team
                boolean awayFree = false;
                if (ballHolder == null) {
                    awayFree = true;
                } else if (ballHolder.team != awayPlayers && ballHolder.controlMode != 1) {
                    awayFree = true;
                }
                if (state >= 3 && state <= 14) {
                    awayFree = false;
                }
                if (awayFree && (matchPhase == 3 || matchPhase == 2)) {
                    for (int u = 0; u < unitCount; u++) {
                        sortKeys[u] = distance(ballX - awayPlayers[u].nextX >> 10, ballY - awayPlayers[u].nextY >> 10);
                        // This mirrors the home ranking, with the far-side test replaying because
                        // the away team attacks toward x = 0.
                        if (ballX - awayPlayers[u].nextX > 0 || u == 0) {
                            sortKeys[u] += mapWidth;
                        }
                        sortPlayers[u] = awayPlayers[u];
                        if (!sortPlayers[u].active) {
                            sortKeys[u] += mapWidth << 4;
                        }
                        sortPlayers[u].isShadowing = false;
                    }
                    sortByKey(unitCount);
                    int rank;
                    for (rank = 0; rank < 1; rank++) {
                        sortPlayers[rank].isEvading = true;
                    }
                    for (; rank < unitCount; rank++) {
                        sortPlayers[rank].isEvading = false;
                    }
                    for (int u = 0; u < unitCount; u++) {
                        sortKeys[u] = distance(ballX - awayPlayers[u].posX >> 10, ballY - awayPlayers[u].posY >> 10);
                        if (ballX - awayPlayers[u].posX > 0 || u == 0) {
                            sortKeys[u] += mapWidth;
                        }
                        sortPlayers[u] = awayPlayers[u];
                        if (!sortPlayers[u].active) {
                            sortKeys[u] += mapWidth << 4;
                        }
                    }
                    sortByKey(unitCount);
                    if (sortPlayers[0] == lastToucher && retakeCooldown != 0 || state == 15 || state == 14) {
                        if (sortPlayers.length > 1 && (sortPlayers[1] != lastToucher || retakeCooldown == 0)) {
                            sortPlayers[1].isShadowing = true;
                        }
                    } else {
                        sortPlayers[0].isShadowing = true;
                    }
                    sortKeys[0] = distance(ballX - sortPlayers[0].posX >> 8, ballY - sortPlayers[0].posY >> 8);
                    if (sortKeys[0] < 22 && ballHolder == null) {
                        startUnitMove(sortPlayers[0], false);
                    } else if (sortKeys[0] < 50 && ballHolder != null && ballHolder.team != sortPlayers[0].team
                            && sortPlayers[0].state == 0) {
                        if (sortPlayers[0].team == humanTeam) {
                            sortPlayers[0].highlighted = true;
                        }
                        if (sortPlayers[0].team == cpuTeam || game.keyFire && sortPlayers[0].team == humanTeam) {
                            sortPlayers[0].setState(3);
                        }
                    }
                } else {
                    for (int u = 0; u < unitCount; u++) {
                        awayPlayers[u].isEvading = false;
                        awayPlayers[u].isShadowing = false;
                    }
                }
                if (ballHolder != null && matchPhase != 0) {
                    Actor[] ownTeam = ballHolder.team;
                    if (chargeTicks == 0) {
                        int ownerX = ballHolder.posX;
                        int ownerY = ballHolder.posY;
                        int facing = ballHolder.direction;
                        int count = 0;
                        int goalY = mapHeight << 7;
                        int goalX;
                        if (ownTeam == awayPlayers) {
                            goalX = 0;
                        } else {
                            goalX = mapWidth << 8;
                        }
                        // Rank teammates ahead of the ball owner as pass targets
                        for (int u = 0; u < unitCount; u++) {
                            if (ownTeam[u] != ballHolder && ownTeam[u].active && state != 14 && state != 15) {
                                // panX is reused here as scratch. The camera has already moved
                                // this frame, so this value no longer affects it.
                                panX = ownTeam[u].posX - ownerX;
                                int dir = directionOf(panX, ownTeam[u].posY - ownerY);
                                int weight = 0;
                                // A teammate in the facing direction, or in one of the listed
                                // forward directions for this team, gets weight 3; wider angles
                                // get 2 or 1. Weight 0 leaves the teammate out of the candidates.
                                if (facing == dir) {
                                    weight = 3;
                                } else if (facing == 0) {
                                    if (ownTeam == homePlayers && (dir == 6 || dir == 7)) {
                                        weight = 3;
                                    } else if (dir == 1 || dir == 2) {
                                        weight = 2;
                                    } else if (dir == 6 || dir == 7) {
                                        weight = 1;
                                    }
                                } else if (facing == 1) {
                                    if (ownTeam == homePlayers && (dir == 6 || dir == 4)) {
                                        weight = 3;
                                    } else if (dir == 6 || dir == 0) {
                                        weight = 2;
                                    } else if (dir == 2 || dir == 4) {
                                        weight = 1;
                                    }
                                } else if (facing == 2) {
                                    if (ownTeam == homePlayers && (dir == 5 || dir == 7)) {
                                        weight = 3;
                                    } else if (dir == 0 || dir == 7) {
                                        weight = 2;
                                    } else if (dir == 1 || dir == 5) {
                                        weight = 1;
                                    }
                                } else if (facing == 3) {
                                    if (ownTeam == awayPlayers && (dir == 6 || dir == 7)) {
                                        weight = 3;
                                    } else if (dir == 5 || dir == 4) {
                                        weight = 2;
                                    } else if (dir == 6 || dir == 7) {
                                        weight = 1;
                                    }
                                } else if (facing == 4) {
                                    if (ownTeam == awayPlayers && (dir == 1 || dir == 6)) {
                                        weight = 3;
                                    } else if (dir == 3 || dir == 6) {
                                        weight = 2;
                                    } else if (dir == 1 || dir == 5) {
                                        weight = 1;
                                    }
                                } else if (facing == 5) {
                                    if (ownTeam == awayPlayers && (dir == 2 || dir == 7)) {
                                        weight = 3;
                                    } else if (dir == 7 || dir == 3) {
                                        weight = 2;
                                    } else if (dir == 4 || dir == 2) {
                                        weight = 1;
                                    }
                                } else if (facing == 6) {
                                    if (ownTeam == homePlayers && (dir == 4 || dir == 3)) {
                                        weight = 3;
                                    } else if (ownTeam == awayPlayers && (dir == 1 || dir == 0)) {
                                        weight = 3;
                                    } else if (dir == 4 || dir == 1) {
                                        weight = 2;
                                    } else if (dir == 0 || dir == 3) {
                                        weight = 1;
                                    }
                                } else if (facing == 7) {
                                    if (ownTeam == homePlayers && (dir == 4 || dir == 3)) {
                                        weight = 3;
                                    } else if (ownTeam == awayPlayers && (dir == 1 || dir == 0)) {
                                        weight = 3;
                                    } else if (dir == 2 || dir == 5) {
                                        weight = 2;
                                    } else if (dir == 0 || dir == 3) {
                                        weight = 1;
                                    }
                                }
                                // A lower score ranks first after sorting. near is in 8-unit steps
                                // (>> 11) and toGoal in 16-unit steps (>> 12), and the weight
                                // divides only the goal term. Example: near 5 and toGoal 30 score
                                // 15 with weight 3 and 35 with weight 1.
                                if (weight > 0) {
                                    int near = distance(ownerX - ownTeam[u].posX >> 11, ownerY - ownTeam[u].posY >> 11);
                                    int toGoal = distance(goalX - ownTeam[u].posX >> 12, goalY - ownTeam[u].posY >> 12);
                                    sortKeys[count] = near + toGoal / weight;
                                    sortPlayers[count] = ownTeam[u];
                                    count++;
                                }
                            }
                        }
                        if (count > 0) {
                            sortByKey(count);
                            passTarget = sortPlayers[0];
                        } else {
                            passTarget = null;
                        }
                        // A manual choice (passTargetIndex set in matchPhase 1 or 2) overrides the
                        // ranked target.
                        if (passTargetIndex != -1 && (matchPhase == 1 || matchPhase == 2)) {
                            passTarget = passTargets[passTargetIndex];
                        }
                        inShootingZone = false;
                        // The shooting zone is a quarter of the pitch length from the attacked
                        // goal line, halved for the defending team. Example: mapWidth 400 gives
                        // 25600, that is 100 units, or 50 for the defending team.
                        int zone = (mapWidth << 8) / 4;
                        if (ownTeam == cpuTeam) {
                            zone >>= 1;
                        }
                        // The zone test is skipped only in states 13/14 with holdBack set.
                        if (state != 13 && state != 14 || !holdBack) {
                            if (ownTeam == homePlayers) {
                                if (ballX > (mapWidth << 8) - zone) {
                                    if (state < 3 || state > 14) {
                                        if (ballY < mapHeight << 7) {
                                            // Facing the goal, or facing toward the middle from
                                            // this half, drops the pass target, so fire shoots
                                            // instead. The defending team never keeps a target
                                            // here.
                                            if (facing == 3 || facing == 5 || facing == 4 || facing == 7) {
                                                passTarget = null;
                                            }
                                            if (ownTeam == cpuTeam) {
                                                passTarget = null;
                                            }
                                            inShootingZone = true;
                                        } else {
                                            if (facing == 3 || facing == 5 || facing == 4 || facing == 6) {
                                                passTarget = null;
                                            }
                                            if (ownTeam == cpuTeam) {
                                                passTarget = null;
                                            }
                                            inShootingZone = true;
                                        }
                                    } else if (state >= 13 && passTargetIndex == -1) {
                                        inShootingZone = true;
                                    }
                                }
                            } else if (ballX < zone) {
                                if (state >= 3 && state <= 14) {
                                    if (state >= 13 && passTargetIndex == -1) {
                                        inShootingZone = true;
                                    }
                                } else if (ballY < mapHeight << 7) {
                                    if (facing == 0 || facing == 1 || facing == 2 || facing == 7) {
                                        passTarget = null;
                                    }
                                    if (ownTeam == cpuTeam) {
                                        passTarget = null;
                                    }
                                    inShootingZone = true;
                                } else {
                                    if (facing == 0 || facing == 1 || facing == 2 || facing == 6) {
                                        passTarget = null;
                                    }
                                    if (ownTeam == cpuTeam) {
                                        passTarget = null;
                                    }
                                    inShootingZone = true;
                                }
                            }
                        }
                        // key5 survives only inside the shooting zone, so a charged kick can
                        // start only there.
                        if (!inShootingZone) {
                            game.key5 = false;
                        }
                        if (ballHolder.team == humanTeam) {
                            // Ball held by the player's team
                            if (matchPhase != 3 && holdTicks > 250) {
                                if (passTargetIndex == -1) {
                                    passTargetIndex = 0;
                                    if (matchPhase == 1 || matchPhase == 2) {
                                        passTarget = passTargets[passTargetIndex];
                                    }
                                    kickDelay = -1;
                                } else {
                                    game.keyFire = true;
                                }
                                holdTicks = 0;
                            }
                            // Precedence groups this as (no key pressed and holdTicks ≤ 250) or
                            // controlMode != 1 or matchPhase != 3 or inShootingZone. The else branch is
                            // reached only by a controlMode-1 owner in matchPhase 3, outside the
                            // shooting zone, who has a key pressed or has idled past 250 frames;
                            // there control passes to the owner's side.
                            if (!game.key5 && !game.keyFire && holdTicks <= 250 || ballHolder.controlMode != 1
                                    || matchPhase != 3 || inShootingZone) {
                                if (game.keyFire) {
                                    // Rolls 0-95 give kind 0 (96 in 256), 96-185 give kind 1 (90),
                                    // and 186-255 give kind 2 (70).
                                    int kind = 2;
                                    int power = 288;
                                    int roll = game.nextRandom(256);
                                    if (roll < 96) {
                                        kind = 0;
                                    } else if (roll < 186) {
                                        kind = 1;
                                    }
                                    int aimX;
                                    int aimY;
                                    if (passTarget != null) {
                                        if (state < 3 || state > 14) {
                                            passTarget.isPursuing = true;
                                        }
                                        aimX = passTarget.posX;
                                        aimY = passTarget.posY;
                                    } else if (!inShootingZone) {
                                        // Precedence makes this ((mapWidth + mapHeight) << 8) / 3.
                                        // reach is 4 to 7 twentieths of it, and diagonal is 0.7 of
                                        // reach, so a diagonal kick covers about the same
                                        // distance. Example: 400 + 300 gives range 59733, reach
                                        // 11946 for roll 0, and diagonal 8362.
                                        int range = (mapWidth + mapHeight << 8) / 3;
                                        int reach = range * (4 + game.nextRandom(4)) / 20;
                                        int diagonal = 7 * reach / 10;
                                        aimX = ownerX;
                                        aimY = ownerY;
                                        // Facing codes as these offsets use them: 0 is -x, 1 is
                                        // -x-y, 2 is -x+y, 3 is +x, 4 is +x-y, 5 is +x+y, 6 is -y,
                                        // 7 is +y.
                                        if (facing == 0) {
                                            aimX -= reach;
                                        } else if (facing == 1) {
                                            aimX -= diagonal;
                                            aimY -= diagonal;
                                        } else if (facing == 2) {
                                            aimX -= diagonal;
                                            aimY += diagonal;
                                        } else if (facing == 3) {
                                            aimX += reach;
                                        } else if (facing == 4) {
                                            aimX += diagonal;
                                            aimY -= diagonal;
                                        } else if (facing == 5) {
                                            aimX += diagonal;
                                            aimY += diagonal;
                                        } else if (facing == 6) {
                                            aimY -= reach;
                                        } else if (facing == 7) {
                                            aimY += reach;
                                        }
                                    } else {
                                        // A shot goes to the goal line the owner's team attacks
                                        // (home x = mapWidth << 8, away x = 0), aimed at the
                                        // current sweep value in 1/256 units.
                                        if (ownTeam == homePlayers) {
                                            aimX = mapWidth << 8;
                                            aimY = rightAimY << 8;
                                        } else {
                                            aimX = 0;
                                            aimY = leftAimY << 8;
                                        }
                                        power = 640;
                                        // 192 in 256 shots take kind 0.
                                        if (game.nextRandom(256) < 192) {
                                            kind = 0;
                                        }
                                        if (ballHolder.team == homePlayers) {
                                            homeShots++;
                                        } else {
                                            awayShots++;
                                        }
                                    }
                                    // States 7..14 override the kick: kind 2, or kind 1 with a
                                    // chance of 80 in 256, at power 512.
                                    if (state >= 7 && state <= 14) {
                                        kind = 2;
                                        if (game.nextRandom(256) < 80) {
                                            kind = 1;
                                        }
                                        power = 512;
                                    }
                                    // Role 1 always kicks kind 1, or kind 2 once the aim passes a
                                    // third of the pitch. For home that means aimX above W / 3;
                                    // for away, aimX below 2W / 3 (from mapWidth << 9), where W is
                                    // mapWidth << 8.
                                    if (ballHolder.controlMode == 1) {
                                        kind = 1;
                                        if (ballHolder.team == homePlayers) {
                                            if (aimX > (mapWidth << 8) / 3) {
                                                kind = 2;
                                            }
                                        } else if (aimX < (mapWidth << 9) / 3) {
                                            kind = 2;
                                        }
                                        power = 416;
                                    }
                                    // In states 3..14 a kick waits 60 ticks and is skipped
                                    // entirely while kickDelay ≥ 0; both keys are consumed
                                    // either way.
                                    if (state >= 3 && state <= 14) {
                                        if (kickDelay < 0) {
                                            setDestination(aimX, aimY, power, kind, 60, false);
                                        }
                                        game.keyFire = false;
                                        game.key5 = false;
                                    } else {
                                        setDestination(aimX, aimY, power, kind, 0, true);
                                    }
                                } else if (game.key5 || game.keyFire) {
                                    game.key5 = true;
                                    game.keyFire = true;
                                    if (kickDelay == -1) {
                                        chargeTicks = 1;
                                        chargingShot = true;
                                        chargeMax = 12;
                                    }
                                }
                            } else {
                                holdTicks = 0;
                                game.key5 = false;
                                game.keyFire = false;
                                if (ballHolder.team == homePlayers) {
                                    matchPhase = 1;
                                } else {
                                    matchPhase = 2;
                                }
                                // assignTargets gets 1.5 times mapHeight, so 300 gives 450.
                                assignTargets(mapHeight * 3 >> 1, ballHolder.team, ballHolder);
                            }
                        } else {
                            // Ball held by the computer's team
                            boolean passNow = false;
                            boolean shootNow = false;
                            // Outside matchPhase 3, the computer passes after 60 idle frames.
                            if (matchPhase != 3 && holdTicks > 60) {
                                passNow = true;
                            }
                            if (matchPhase == 3) {
                                // In matchPhase 3 the wait is cpuKickDelay. Inside the shooting
                                // zone it is cut to 1 with a chance of 50 in 256; with no pass
                                // target it is 16 times longer.
                                int wait = cpuKickDelay;
                                if (inShootingZone) {
                                    if (game.nextRandom(256) < 50) {
                                        wait = 1;
                                    }
                                } else if (passTarget == null) {
                                    wait <<= 4;
                                }
                                if (holdTicks > wait) {
                                    if (!inShootingZone) {
                                        passNow = true;
                                    } else {
                                        shootNow = true;
                                    }
                                }
                            }
                            // Grouped the same way as the player's branch: the else branch is
                            // reached only by a controlMode-1 owner in matchPhase 3 that is due to pass
                            // or shoot, or has idled past 60 frames.
                            if (!passNow && !shootNow && holdTicks <= 60 || ballHolder.controlMode != 1 || matchPhase != 3) {
                                if (passNow && passTarget != null) {
                                    int kind = 2;
                                    int power = 288;
                                    int roll = game.nextRandom(256);
                                    if (roll < 96) {
                                        kind = 0;
                                    } else if (roll < 186) {
                                        kind = 1;
                                    }
                                    if (state >= 7 && state <= 14) {
                                        kind = 2;
                                        if (game.nextRandom(256) < 80) {
                                            kind = 1;
                                        }
                                        power = 512;
                                    }
                                    int delay = 0;
                                    if (ballHolder.controlMode == 1) {
                                        kind = 1;
                                        if (ballHolder.team == homePlayers) {
                                            if (passTarget.posX > (mapWidth << 8) / 3) {
                                                kind = 2;
                                            }
                                        } else if (passTarget.posX < (mapWidth << 9) / 3) {
                                            kind = 2;
                                        }
                                        delay = 60;
                                        power = 416;
                                    }
                                    if (state >= 3 && state <= 14) {
                                        delay = 60;
                                    }
                                    if (kickDelay < 0) {
                                        if (delay == 0) {
                                            passTarget.isPursuing = true;
                                        }
                                        setDestination(passTarget.posX, passTarget.posY, power, kind, delay, true);
                                    }
                                } else if (passNow || shootNow) {
                                    int power = 288;
                                    int aimX;
                                    int aimY;
                                    if (!inShootingZone) {
                                        int range = (mapWidth + mapHeight << 8) / 3;
                                        int reach = range * (4 + game.nextRandom(4)) / 20;
                                        int diagonal = 7 * reach / 10;
                                        aimX = ownerX;
                                        aimY = ownerY;
                                        if (facing == 0) {
                                            aimX -= reach;
                                        } else if (facing == 1) {
                                            aimX -= diagonal;
                                            aimY -= diagonal;
                                        } else if (facing == 2) {
                                            aimX -= diagonal;
                                            aimY += diagonal;
                                        } else if (facing == 3) {
                                            aimX += reach;
                                        } else if (facing == 4) {
                                            aimX += diagonal;
                                            aimY -= diagonal;
                                        } else if (facing == 5) {
                                            aimX += diagonal;
                                            aimY += diagonal;
                                        } else if (facing == 6) {
                                            aimY -= reach;
                                        } else if (facing == 7) {
                                            aimY += reach;
                                        }
                                    } else {
                                        if (ownTeam == homePlayers) {
                                            aimX = mapWidth << 8;
                                            aimY = rightAimY << 8;
                                        } else {
                                            aimX = 0;
                                            aimY = leftAimY << 8;
                                        }
                                        power = 640;
                                        if (ballHolder.team == homePlayers) {
                                            homeShots++;
                                        } else {
                                            awayShots++;
                                        }
                                    }
                                    // Kind 2 with a chance of 96 in 256, otherwise kind 0; inside
                                    // the shooting zone it is an even split between 0 and 1.
                                    int kind = 0;
                                    if (game.nextRandom(256) < 96) {
                                        kind = 2;
                                    }
                                    if (inShootingZone) {
                                        if (game.nextRandom(256) < 128) {
                                            kind = 0;
                                        } else {
                                            kind = 1;
                                        }
                                    }
                                    int delay = 0;
                                    if (ballHolder.controlMode == 1) {
                                        kind = 1;
                                        if (ballHolder.team == homePlayers) {
                                            if (aimX > (mapWidth << 8) / 3) {
                                                kind = 2;
                                            }
                                        } else if (aimX < (mapWidth << 9) / 3) {
                                            kind = 2;
                                        }
                                        delay = 60;
                                    }
                                    if (kickDelay < 0) {
                                        setDestination(aimX, aimY, power, kind, delay, false);
                                    }
                                    chargeTicks = 0;
                                }
                            } else {
                                holdTicks = 0;
                                if (ballHolder.team == homePlayers) {
                                    matchPhase = 1;
                                } else {
                                    matchPhase = 2;
                                }
                            }
                        }
                    } else if (game.key5 && game.keyFire && chargeTicks < chargeMax) {
                        // While both keys stay held, the charge grows by one per frame up to
                        // chargeMax.
                        chargeTicks++;
                    } else {
                        // Release of a charged kick
                        int power = 544 * chargeTicks / chargeMax;
                        int aimX;
                        int aimY;
                        if (!inShootingZone) {
                            int facing = ballHolder.direction;
                            int range = (mapWidth + mapHeight << 8) / 3;
                            int minReach = range / 3;
                            // reach never drops below a third of range. Here the 0.7 factor
                            // applies to the straight directions as well.
                            int reach = range * chargeTicks / chargeMax;
                            if (reach < minReach) {
                                reach = minReach;
                            }
                            int step = 7 * reach / 10;
                            int offsetX = 0;
                            int offsetY = 0;
                            if (facing == 0) {
                                offsetX = -step;
                            } else if (facing == 1) {
                                offsetX = -step;
                                offsetY = -step;
                            } else if (facing == 2) {
                                offsetX = -step;
                                offsetY = step;
                            } else if (facing == 3) {
                                offsetX = step;
                            } else if (facing == 4) {
                                offsetX = step;
                                offsetY = -step;
                            } else if (facing == 5) {
                                offsetX = step;
                                offsetY = step;
                            } else if (facing == 6) {
                                offsetY = -step;
                            } else if (facing == 7) {
                                offsetY = step;
                            }
                            // The offsets start from the ball position, not the owner's.
                            aimX = offsetX + ballX;
                            aimY = offsetY + ballY;
                        } else {
                            if (ownTeam == homePlayers) {
                                aimX = mapWidth << 8;
                                aimY = rightAimY << 8;
                            } else {
                                aimX = 0;
                                aimY = leftAimY << 8;
                            }
                            power += 288;
                            if (ballHolder.team == homePlayers) {
                                homeShots++;
                            } else {
                                awayShots++;
                            }
                        }
                        int kind = 1;
                        if (game.nextRandom(256) < 132) {
                            kind = 0;
                        }
                        int delay = 0;
                        if (ballHolder.controlMode == 1) {
                            kind = 1;
                            if (ballHolder.team == homePlayers) {
                                if (aimX > (mapWidth << 8) / 3) {
                                    kind = 2;
                                }
                            } else if (aimX < (mapWidth << 9) / 3) {
                                kind = 2;
                            }
                            delay = 60;
                        }
                        if (state >= 3 && state <= 6) {
                            chargeTicks >>= 1;
                        }
                        if (state >= 3 && state <= 14) {
                            delay = 60;
                        }
                        if (kickDelay < 0) {
                            setDestination(aimX, aimY, power, kind, delay, false);
                        }
                        game.keyFire = false;
                        game.key5 = false;
                    }
                } else {
                    passTarget = null;
                }
                // Everyone moves after the decisions above; the defending side stands still while
                // soloTraining is set.
                for (int u = 0; u < unitCount; u++) {
                    humanTeam[u].update();
                    if (!soloTraining) {
                        cpuTeam[u].update();
                    }
                }
                // These are the same tap windows as in states 50/51, but without the bits. Holding
                // any direction for more than 50 frames also latches; releasing all four clears
                // both.
                if (matchPhase != 0) {
                    if (game.keyUp || game.key1 || game.key2 || game.key3) {
                        if (upWindow > 0 && upWindow < 6 && !sprintLatch) {
                            sprintLatch = true;
                        }
                        upWindow = 6;
                    } else {
                        upWindow--;
                        if (upWindow < 0) {
                            upWindow = 0;
                        }
                    }
                    if (game.keyDown || game.key7 || game.key8 || game.key9) {
                        if (downWindow > 0 && downWindow < 6 && !sprintLatch) {
                            sprintLatch = true;
                        }
                        downWindow = 6;
                    } else {
                        downWindow--;
                        if (downWindow < 0) {
                            downWindow = 0;
                        }
                    }
                    if (game.keyLeft || game.key1 || game.key4 || game.key7) {
                        if (leftWindow > 0 && leftWindow < 6 && !sprintLatch) {
                            sprintLatch = true;
                        }
                        leftWindow = 6;
                    } else {
                        leftWindow--;
                        if (leftWindow < 0) {
                            leftWindow = 0;
                        }
                    }
                    if (game.keyRight || game.key3 || game.key6 || game.key9) {
                        if (rightWindow > 0 && rightWindow < 6 && !sprintLatch) {
                            sprintLatch = true;
                        }
                        rightWindow = 6;
                    } else {
                        rightWindow--;
                        if (rightWindow < 0) {
                            rightWindow = 0;
                        }
                    }
                    if (rightWindow == 0 && leftWindow == 0 && upWindow == 0 && downWindow == 0) {
                        sprintLatch = false;
                        sprintHoldTicks = 0;
                    } else {
                        sprintHoldTicks++;
                        if (sprintHoldTicks > 50) {
                            sprintLatch = true;
                        }
                    }
                } else {
                    upWindow = 0;
                    downWindow = 0;
                    leftWindow = 0;
                    rightWindow = 0;
                }
                if (ballHolder != null) {
                    if (matchPhase != 0) {
                        // dribbleFatigue rises while any arrow is held and falls otherwise, kept
                        // within 0..150.
                        if (game.keyUp || game.keyDown || game.keyLeft || game.keyRight) {
                            dribbleFatigue++;
                            if (dribbleFatigue > 150) {
                                dribbleFatigue = 150;
                            }
                        } else {
                            dribbleFatigue--;
                            if (dribbleFatigue < 0) {
                                dribbleFatigue = 0;
                            }
                        }
                    }
                    // The owner carries the ball unless setPieceHold is set; a loose ball moves under
                    // physics.
                    if (!setPieceHold) {
                        ballX = ballHolder.posX;
                        ballY = ballHolder.posY;
                    }
                } else {
                    updatePhysics(true);
                }
                if (state == 0) {
                    // Ball leaving the pitch: posts, goals, goal kicks, corners and throw-ins
                    if (ballX < 0) {
                        // Within 2 units (512) of postTopY or postBottomY the ball bounces back, and
                        // playedSinceRestart is cleared.
                        if (ballY >= postTopY - 512 && ballY <= postTopY + 512) {
                            ballX = 0;
                            ballVY >>= 2;
                            ballVX = -ballVX >> 2;
                            ballBaseVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                            playedSinceRestart = false;
                        } else if (ballY >= postBottomY - 512 && ballY <= postBottomY + 512) {
                            ballX = 0;
                            ballVY >>= 2;
                            ballVX = -ballVX >> 2;
                            ballBaseVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                            playedSinceRestart = false;
                        } else {
                            // Past the posts: action 22, or 9/10 (upper or lower half) when home
                            // last had the ball, meaning the owner, or lastToucher if there is
                            // none.
                            if (ballY <= postTopY || ballY >= postBottomY) {
                                restartAction = 22;
                                if (ballHolder != null) {
                                    if (ballHolder.team == homePlayers) {
                                        if (ballY < mapHeight << 7) {
                                            restartAction = 9;
                                        } else {
                                            restartAction = 10;
                                        }
                                    }
                                } else if (lastToucher != null && lastToucher.team == homePlayers) {
                                    if (ballY < mapHeight << 7) {
                                        restartAction = 9;
                                    } else {
                                        restartAction = 10;
                                    }
                                }
                                setState(15);
                                return false;
                            }
                            // Between the posts, ballHeight under 12800 is a goal: action 21,
                            // with ownGoal set when the home side had the ball.
                            if (ballHeight < 12800) {
                                ballInNet = true;
                                restartAction = 21;
                                ownGoal = false;
                                if (ballHolder != null) {
                                    if (ballHolder.team == homePlayers) {
                                        ownGoal = true;
                                    }
                                } else if (lastToucher != null && lastToucher.team == homePlayers) {
                                    ownGoal = true;
                                }
                                setState(15);
                                return false;
                            }
                            if (ballHeight >= 12800) {
                                keeperHeld = false;
                                restartAction = 22;
                                if (ballHolder != null) {
                                    if (ballHolder.team == homePlayers) {
                                        if (ballY < mapHeight << 7) {
                                            restartAction = 9;
                                        } else {
                                            restartAction = 10;
                                        }
                                    }
                                } else if (lastToucher != null && lastToucher.team == homePlayers) {
                                    if (ballY < mapHeight << 7) {
                                        restartAction = 9;
                                    } else {
                                        restartAction = 10;
                                    }
                                }
                                setState(15);
                                return false;
                            }
                            ballX = 0;
                            ballVX = -ballVX >> 2;
                            ballVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                            ballBaseVY >>= 2;
                            playedSinceRestart = false;
                        }
                    } else if (ballX > mapWidth << 8) {
                        // The far end mirrors this: a miss gives action 23, or 7/8 after an away
                        // touch, and a goal gives action 20.
                        if (ballY >= postTopY - 512 && ballY <= postTopY + 512) {
                            ballX = mapWidth << 8;
                            ballVX = -ballVX >> 2;
                            ballVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                            ballBaseVY >>= 2;
                            playedSinceRestart = false;
                        } else if (ballY >= postBottomY - 512 && ballY <= postBottomY + 512) {
                            ballX = mapWidth << 8;
                            ballVX = -ballVX;
                            ballVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                            ballBaseVY >>= 2;
                            playedSinceRestart = false;
                        } else {
                            if (ballY <= postTopY || ballY >= postBottomY) {
                                restartAction = 23;
                                if (ballHolder != null) {
                                    if (ballHolder.team == awayPlayers) {
                                        if (ballY < mapHeight << 7) {
                                            restartAction = 7;
                                        } else {
                                            restartAction = 8;
                                        }
                                    }
                                } else if (lastToucher != null && lastToucher.team == awayPlayers) {
                                    if (ballY < mapHeight << 7) {
                                        restartAction = 7;
                                    } else {
                                        restartAction = 8;
                                    }
                                }
                                setState(15);
                                return false;
                            }
                            if (ballHeight < 12800) {
                                ballInNet = true;
                                restartAction = 20;
                                ownGoal = false;
                                if (ballHolder != null) {
                                    if (ballHolder.team == awayPlayers) {
                                        ownGoal = true;
                                    }
                                } else if (lastToucher != null && lastToucher.team == awayPlayers) {
                                    ownGoal = true;
                                }
                                setState(15);
                                return false;
                            }
                            if (ballHeight >= 12800) {
                                restartAction = 23;
                                keeperHeld = false;
                                if (ballHolder != null) {
                                    if (ballHolder.team == awayPlayers) {
                                        if (ballY < mapHeight << 7) {
                                            restartAction = 7;
                                        } else {
                                            restartAction = 8;
                                        }
                                    }
                                } else if (lastToucher != null && lastToucher.team == awayPlayers) {
                                    if (ballY < mapHeight << 7) {
                                        restartAction = 7;
                                    } else {
                                        restartAction = 8;
                                    }
                                }
                                setState(15);
                                return false;
                            }
                            ballX = mapWidth << 8;
                            ballVX = -ballVX >> 2;
                            ballVY >>= 2;
                            ballBaseVX = -ballBaseVX >> 2;
                            ballBaseVY >>= 2;
                            playedSinceRestart = false;
                        }
                    } else if (ballY <= 0) {
                        // The spot is clamped into 0..mapWidth << 8 and 0..mapHeight << 8 and kept
                        // in restartX/restartY for the restart. Over the top line, action 4
                        // follows a home touch and action 3 otherwise.
                        restartX = ballX;
                        restartY = ballY;
                        if (restartX < 0) {
                            restartX = 0;
                        }
                        if (restartX > mapWidth << 8) {
                            restartX = mapWidth << 8;
                        }
                        if (restartY < 0) {
                            restartY = 0;
                        }
                        if (restartY > mapHeight << 8) {
                            restartY = mapHeight << 8;
                        }
                        if (ballHolder != null) {
                            if (ballHolder.team == homePlayers) {
                                restartAction = 4;
                            } else {
                                restartAction = 3;
                            }
                        } else if (lastToucher.team == homePlayers) {
                            restartAction = 4;
                        } else {
                            restartAction = 3;
                        }
                        setState(15);
                    } else if (ballY >= mapHeight << 8) {
                        restartX = ballX;
                        restartY = ballY;
                        if (restartX < 0) {
                            restartX = 0;
                        }
                        if (restartX > mapWidth << 8) {
                            restartX = mapWidth << 8;
                        }
                        if (restartY < 0) {
                            restartY = 0;
                        }
                        if (restartY > mapHeight << 8) {
                            restartY = mapHeight << 8;
                        }
                        // Over the bottom line, the actions are 6 and 5.
                        if (ballHolder != null) {
                            if (ballHolder.team == homePlayers) {
                                restartAction = 6;
                            } else {
                                restartAction = 5;
                            }
                        } else if (lastToucher.team == homePlayers) {
                            restartAction = 6;
                        } else {
                            restartAction = 5;
                        }
                        setState(15);
                    }
                    // Only state 0 runs the AI; a false result ends the frame without recording
                    // it.
                    if (!checkFoul()) {
                        return false;
                    }
                }
            }
            // Pack the ball's drift into facing bits: x in bits 2-3, y in bits 0-1
            int stepX = ballX - prevBallX >> 9;
            if (stepX > 2) {
                stepX = 2;
            }
            if (stepX < -2) {
                stepX = -2;
            }
            int facingX = stepX + (ballFrameBits >> 2 & 3);
            ballFrameBits &= 3;
            ballFrameBits |= facingX << 2 & 0xc;
            int stepY = ballY - prevBallY >> 10;
            if (stepY > 2) {
                stepY = 2;
            }
            if (stepY < -2) {
                stepY = -2;
            }
            int facingY = stepY + (ballFrameBits & 3);
            ballFrameBits &= 0xc;
            ballFrameBits |= facingY & 3;
            // Bit 8 is cleared here and set again only outside states 3..6 while ballShadowOn holds.
            ballFrameBits &= 0xff;
            if ((state < 3 || state > 6) && ballShadowOn) {
                ballFrameBits |= 0x100;
            }
            advanceDots();
            // A running blink timer counts 1 to 8 and resets to 0 on the ninth frame; 0 means
            // stopped.
            if (leftNetBlink > 0) {
                leftNetBlink++;
                if (leftNetBlink > 8) {
                    leftNetBlink = 0;
                }
            }
            if (rightNetBlink > 0) {
                rightNetBlink++;
                if (rightNetBlink > 8) {
                    rightNetBlink = 0;
                }
            }
            if (weatherMode == 3 || weatherMode == 2) {
                advanceRain(true);
            }
            // Only frames that reach this point are recorded; every early return above leaves no
            // history entry for the frame.
            recordHistory();
        } else {
            // Replay: restore the recorded camera and blink timers
            camera.scrollX(historyCamX[replayIndex] - camera.viewX);
            camera.scrollY(historyCamY[replayIndex] - camera.viewY);
            rightNetBlink = historyNetBlink[replayIndex] >> 8;
            leftNetBlink = historyNetBlink[replayIndex] & 0xff;
        }
        return result;
    }


    // Draws the background tiles, the scenery, the players, the aim gauges and the rain overlay.
    public final void paint(Graphics g) {
        // Set to 1 by whichever branch draws the sprite first, so drawBall runs exactly once per
        // paint: between players by depth, before them when past the pitch end, or at the end if
        // no player is deeper.
        int lastDrawAction = 0;
        g.setClip(0, 0, game.width, game.height);
        int depthLimit = ballY + ballHeight;
        int camX = camera.viewX;
        int camY = camera.viewY;
        projectToScreen(0, 0, false);
        int shiftedX = camX + focusX;
        int shiftedY = camY + focusY;

        projectToScreen(0, 0, false);
        int originX = shiftedX - focusX;
        int originY = shiftedY - focusY;

        // During replay the depth comes from the recorded track, shifted by 8 to the same
        // fixed-point scale as ballY.
        if (replaying)
            depthLimit = historyBallY[replayIndex] << 8;
        // Bias of 5: a player must be more than 5 units deeper than the sprite before the sprite
        // is drawn behind it.
        depthLimit += 5;
        // The tile layer goes first; everything after is drawn over it in world positions less the
        // camera offset.
        camera.paintTo(g, 0, 0);

            // The animated tiles show for 10 of every 16 counts. Counts 0–4 use the frame 48
            // pixels in, counts 5–9 the first frame, and counts 10–15 draw none.
            if ((animCounter & 0xf) < 10) {
                if (crowdAnim1 != null) {
                    int frameOffset;
                    if ((animCounter & 0xf) < 5)
                        frameOffset = 48;
                    else
                        frameOffset = 0;

                    int tileX = 48 * 24 - camX;
                    int tileY = 11 - camY;
                    // The clip is one 48×80 cell. Drawing the strip at tileX - frameOffset moves
                    // the chosen frame into it. Anchor 20 is TOP | LEFT.
                    g.setClip(tileX, tileY, 48, 80);
                    g.drawImage(crowdAnim1, tileX - frameOffset, tileY, 20);
                    tileX = 48 * 20 - camX;
                    tileY = 75 - camY;
                    g.setClip(tileX, tileY, 48, 80);
                    g.drawImage(crowdAnim1, tileX - frameOffset, tileY, 20);
                    tileX = 48 * 12 - camX;
                    tileY = 203 - camY;
                    g.setClip(tileX, tileY, 48, 80);
                    g.drawImage(crowdAnim1, tileX - frameOffset, tileY, 20);
                    tileX = 48 * 8 - camX;
                    tileY = 275 - 8 - camY;
                    g.setClip(tileX, tileY, 48, 80);
                    g.drawImage(crowdAnim1, tileX - frameOffset, tileY, 20);
                    tileX = -16 - camX;
                    tileY = 400 - camY;
                    // A diagonal run: each cell is 48 pixels right of and 16 pixels above the one
                    // before.
                    for (int n = 0; n < 7; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(crowdAnim1, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                    tileX = 48 * 8 + 32 - camX;
                    tileY = 275 - 19 - camY;
                    for (int n = 0; n < 2; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(crowdAnim1, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                    tileX = 608 - camX;
                    tileY = 192 - camY;
                    for (int n = 0; n < 6; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(crowdAnim1, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                    tileX = 992 - camX;
                    tileY = 64 - camY;
                    for (int n = 0; n < 2; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(crowdAnim1, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                    tileX = 1184 - camX;
                    tileY = 0 - camY;
                    for (int n = 0; n < 4; n++) {
                        g.setClip(tileX, tileY, 48, 80);
                        g.drawImage(crowdAnim1, tileX - frameOffset, tileY, 20);
                        tileX += 48;
                        tileY -= 16;
                    }
                }

                if (crowdAnim2 != null) {
                    int frameOffset;
                    if ((animCounter & 0xf) < 5)
                        frameOffset = 64;
                    else
                        frameOffset = 0;

                    int tileX = 320 - camX;
                    int tileY = 288 - camY;
                    // Same scheme with 64×64 cells and a 64-pixel frame step.
                    g.setClip(tileX, tileY, 64, 64);
                    g.drawImage(crowdAnim2, tileX - frameOffset, tileY, 20);

                    tileX = 512 - camX;
                    tileY = 224 - camY;
                    g.setClip(tileX, tileY, 64, 64);
                    g.drawImage(crowdAnim2, tileX - frameOffset, tileY, 20);
                    tileX = 896 - camX;
                    tileY = 96 - camY;
                    g.setClip(tileX, tileY, 64, 64);
                    g.drawImage(crowdAnim2, tileX - frameOffset, tileY, 20);
                    tileX = 1088 - camX;
                    tileY = 32 - camY;
                    g.setClip(tileX, tileY, 64, 64);
                    g.drawImage(crowdAnim2, tileX - frameOffset, tileY, 20);
                }
            }

            if (cameraFlashImage != null) {
                // Earlier steps leave a narrow clip, so each group resets it to the full screen
                // before drawing.
                g.setClip(0, 0, game.width, game.height);
                int flashX = this.flashX;
                int flashY = this.flashY;
                g.drawImage(cameraFlashImage, flashX - camX, flashY - camY, 20);
            }
            if (cameramanImage != null) {
                g.setClip(0, 0, game.width, game.height);
                g.drawImage(cameramanImage, 49 + 35 + 408 + 103 - camX, 282 - camY, 20);
                g.drawImage(cameramanImage, 804 - camX, 25 + 130 + 64 - camY, 20);
            }

            if (photographerImage != null) {
                g.setClip(0, 0, game.width, game.height);
                g.drawImage(photographerImage, 18 + 99 - camX, 96 + 351 - camY, 20);
                g.drawImage(photographerImage, 18 + 256 + 1011 - camX, 32 + 29 - camY, 20);
            }

            if (adBoard1Image != null) {
                g.setClip(0, 0, game.width, game.height);
                g.drawImage(adBoard1Image, 61 + 108 - camX, 372 + 48 - camY, 20);
                g.drawImage(adBoard1Image, 61 + 75 + 255 - camX, 348 - camY, 20);
                g.drawImage(adBoard1Image, 964 - camX, 158 - camY, 20);
                g.drawImage(adBoard1Image, 1184 - camX, 54 + 32 - camY, 20);

                g.setClip(0, 0, game.width, game.height);
                g.drawImage(adBoard1Image, 61 + 99 + 914 - camX, 672 + 48 + 44 - camY, 20);
                g.drawImage(adBoard1Image, 1296 - camX, 648 + 44 - camY, 20);
                g.drawImage(adBoard1Image, 1869 - camX, 502 - camY, 20);
                g.drawImage(adBoard1Image, 2089 - camX, 54 + 32 + 344 - camY, 20);
            }

            if (adBoard2Image != null) {
                g.setClip(0, 0, game.width, game.height);
                g.drawImage(adBoard2Image, 277 - camX, 384 - camY, 20);
                g.drawImage(adBoard2Image, 499 - camX, 348 - 36 - camY, 20);
                g.drawImage(adBoard2Image, 856 - camX, 158 + 36 - camY, 20);
                g.drawImage(adBoard2Image, 1078 - camX, 122 - camY, 20);

                g.setClip(0, 0, game.width, game.height);
                g.drawImage(adBoard2Image, 1182 - camX, 636 + 92 - camY, 20);
                g.drawImage(adBoard2Image, 1404 - camX, 656 - camY, 20);
                g.drawImage(adBoard2Image, 1761 - camX, 502 + 36 - camY, 20);
                g.drawImage(adBoard2Image, 1983 - camX, 466 - camY, 20);
            }

            // left half of the gauge, drawn behind the players
            int gaugeX = 1762 - camX;
            int gaugeY = 151 - camY;
            // Only the left 101 pixels of the gauge are drawn here, behind the players; the rest
            // is drawn after them, so players appear between the two halves.
            g.setClip(gaugeX, 0, 101, game.height);
            // Blink timer: values 2–3 show the low image, 6–7 the mid image, and 0, 1, 4, 5 and 8
            // upward the default. So a timer counting down flickers between images.
            if (rightNetBlink > 1) {
                if (rightNetBlink <= 3)
                    g.drawImage(rightNetShakeB, gaugeX, gaugeY, 20);
                else if (rightNetBlink > 5 && rightNetBlink <= 7)
                    g.drawImage(rightNetShakeA, gaugeX, gaugeY, 20);
                else
                    g.drawImage(rightNetImage, gaugeX, gaugeY, 20);
            } else
                g.drawImage(rightNetImage, gaugeX, gaugeY, 20);
            g.setClip(0, 0, game.width, game.height);
            // Each line is drawn twice: first this colour one pixel lower as a shadow, then white
            // on top. lineCoords holds four ints per line (x1, y1, x2, y2), so it needs at least 4
            // * lineCount entries.
            int shadowColor = 12241797;
            int idx = 0;
            g.setColor(shadowColor);
            for (int n = 0; n < lineCount; n++)
                g.drawLine(lineCoords[idx++] - camX, lineCoords[idx++] - camY + 1,
                        lineCoords[idx++] - camX, lineCoords[idx++] - camY + 1);

            int lineColor = 0xffffff;
            idx = 0;
            g.setColor(lineColor);
            for (int n = 0; n < lineCount; n++)
                g.drawLine(lineCoords[idx++] - camX, lineCoords[idx++] - camY,
                        lineCoords[idx++] - camX, lineCoords[idx++] - camY);
            // The extra lines are drawn only in live play, not during replay.
            if (!replaying)
                drawLines(g, camX, camY);
            if (cornerFlagImage != null) {
                int arrowX = 1390 - camX;
                int arrowY = 50 - camY;
                int halfWidth = cornerFlagImage.getWidth() >> 1;
                int frame;
                // The frame advances every 8 ticks through 0, 1, 2, 3, and 3 is mapped back to 1,
                // giving 0, 1, 2, 1.
                if ((frame = stateTick >> 3 & 3) == 3)
                    frame = 1;
                // The part below the top 12 rows always comes from the left half. Only the top
                // 12-row strip animates: frame 1 takes it from the right half, and frame 2 takes
                // the band 12 rows lower in the right half.
                g.setClip(arrowX, arrowY + 12, halfWidth, cornerFlagImage.getHeight() - 12);
                g.drawImage(cornerFlagImage, arrowX, arrowY, 20);
                g.setClip(arrowX, arrowY, halfWidth, 12);
                if (frame >= 1)
                    arrowX -= halfWidth;
                if (frame == 2)
                    arrowY -= 12;
                g.drawImage(cornerFlagImage, arrowX, arrowY, 20);
            }
            if (cornerFlagImage != null) {
                int arrowX = 2160 + 63 + 30 - camX;
                int arrowY = 330 + 8 - camY;
                int halfWidth = cornerFlagImage.getWidth() >> 1;
                int frame;
                if ((frame = stateTick >> 3 & 3) == 3)
                    frame = 1;
                g.setClip(arrowX, arrowY + 12, halfWidth, cornerFlagImage.getHeight() - 12);
                g.drawImage(cornerFlagImage, arrowX, arrowY, 20);
                g.setClip(arrowX, arrowY, halfWidth, 12);
                if (frame >= 1)
                    arrowX -= halfWidth;
                if (frame == 2)
                    arrowY -= 12;
                g.drawImage(cornerFlagImage, arrowX, arrowY, 20);
            }
            if (tunnelImage != null) {
                int bgX = 567 - camX;
                int bgY = 214 - camY;
                // Everything but the left 75 columns is drawn here, behind the players. The left
                // 75×74 block is drawn after them so it covers them.
                g.setClip(bgX + 75, bgY, tunnelImage.getWidth() - 75, 75 - 1);
                g.drawImage(tunnelImage, bgX, bgY, 20);
            }
            int sortCount = 0;
            // Home and away are interleaved, so sortPlayers and sortKeys must hold at least 2 *
            // unitCount entries.
            int playerCount = unitCount << 1;

                // Live play sorts by current positions; replay sorts by the recorded tracks.
                if (!replaying) {
                    for (int n = 0; n < unitCount; n++) {
                        sortPlayers[sortCount] = homePlayers[n];
                        // The sort key is the ground depth, posY less shiftY, which sortByKey uses
                        // to order drawing.
                        sortKeys[sortCount++] = homePlayers[n].posY
                                - homePlayers[n].shiftY;
                        sortPlayers[sortCount] = awayPlayers[n];
                        sortKeys[sortCount++] = awayPlayers[n].posY
                                - awayPlayers[n].shiftY;
                    }

                    sortByKey(playerCount);
                    // First pass with the last argument true, done only when playerShadowImage is
                    // loaded; the second pass below uses false.
                    if (playerShadowImage != null) {
                        for (int n = 0; n < playerCount; n++) {
                            if (sortPlayers[n].active) {
                                g.setClip(0, 0, game.width, game.height);
                                // While soloTraining, only players of the humanTeam team are drawn;
                                // otherwise all active players are.
                                if (soloTraining && sortPlayers[n].team == humanTeam
                                        || !soloTraining) {
                                    sortPlayers[n].draw(g, originX, originY, true);
                                }
                            }
                        }
                    }
                    drawDots(g, camX, camY);

                    if (ballHolder != null && aimHudEnabled
                            && ballHolder.team == humanTeam) {
                        // A quarter of the pitch in the same ×256 scale as ballX. For example,
                        // mapWidth 100 gives 25600 / 4 = 6400.
                        int quarter = (mapWidth << 8) / 4;
                        int drawX;
                        int drawY;
                        int arrowWidth = goalAimImage.getWidth();
                        int drawHeight = goalAimImage.getHeight() >> 1;
                        if (awayPlayers == humanTeam
                                && ballX < quarter
                                && passTarget == null) {
                            // Clip height is half the image, so only its top half shows, placed
                            // just above the projected point.
                            projectToScreen(0, leftAimY, false);
                            drawX = focusX - camX + 1;
                            drawY = focusY - camY - drawHeight - 1;
                            g.setClip(drawX, drawY, arrowWidth, drawHeight);
                            g.drawImage(goalAimImage, drawX, drawY, 20);
                        }

                        if (homePlayers == humanTeam
                                && ballX > (mapWidth << 8) - quarter
                                && passTarget == null) {
                            projectToScreen(mapWidth, rightAimY, false);
                            drawX = focusX - camX - arrowWidth - 6;
                            drawY = focusY - camY + 2;
                            g.setClip(drawX, drawY, arrowWidth, drawHeight);

                            // Drawn half a height above the clip, so the lower half of the image
                            // shows inside it.
                            g.drawImage(goalAimImage, drawX, drawY - drawHeight, 20);
                        }
                    }

                    // Past the pitch end the sprite is drawn now, before the front gauge half and
                    // the players, so they cover it.
                    if (ballX > mapWidth << 8) {
                        lastDrawAction = 1;
                        drawBall(g, originX, originY);
                    }

                    // right half of the gauge, drawn in front of the players
                    int frontX = 1762 - camX;
                    int frontY = 151 - camY;
                    g.setClip(frontX + 101, 0, rightNetImage.getWidth() - 101,
                            game.height);
                    if (rightNetBlink > 1) {
                        if (rightNetBlink <= 3)
                            g.drawImage(rightNetShakeB, frontX, frontY, 20);
                        else if (rightNetBlink > 5 && rightNetBlink <= 7)
                            g.drawImage(rightNetShakeA, frontX, frontY, 20);
                        else
                            g.drawImage(rightNetImage, frontX, frontY, 20);
                    } else
                        g.drawImage(rightNetImage, frontX, frontY, 20);
                    for (int n = 0; n < playerCount; n++) {
                        if (sortPlayers[n].active) {
                            // Players come here sorted by depth, so the first active player deeper
                            // than depthLimit gets the sprite drawn just before it. The sprite
                            // then sits in front of shallower players and behind deeper ones.
                            if (lastDrawAction == 0
                                    && sortPlayers[n].posY
                                            - sortPlayers[n].shiftY > depthLimit) {
                                lastDrawAction = 1;
                                drawBall(g, originX, originY);
                            }
                            g.setClip(0, 0, game.width, game.height);
                            if (soloTraining
                                    && sortPlayers[n].team == humanTeam
                                    || !soloTraining) {
                                sortPlayers[n].draw(g, originX, originY, false);
                            }
                        }
                    }

                    // The aim bar shows by default. In states 13 and 14 it follows inShootingZone, and
                    // in states 7 to 10 it never shows.
                    boolean showAimBar = true;
                    if (state == 13 || state == 14)
                        showAimBar = inShootingZone;
                    if (state >= 7 && state <= 10)
                        showAimBar = false;
                    if (ballHolder != null && aimHudEnabled && showAimBar == true
                            && ballHolder.team == humanTeam) {
                        int quarter = (mapWidth << 8) / 4;
                        if (awayPlayers == humanTeam && ballX < quarter) {
                            projectToScreen(ballHolder.posX - ballHolder.shiftX >> 8,
                                    ballHolder.posY - ballHolder.shiftY >> 8, false);
                            int unitX = focusX - camX;
                            int unitY = focusY - camY;
                            int barX = unitX + -12;
                            int barY = unitY + 6;
                            g.setClip(0, 0, game.width, game.height);
                            g.setColor(0);
                            g.drawRect(barX - 1, barY - 1, 24 + 1, 2 + 1);
                            g.setColor(0x5f5f5f);
                            g.fillRect(barX, barY, 24, 2);
                            int offset = leftAimY - (mapHeight >> 1);
                            // Maps offset from -leftAimRange..leftAimRange onto 1..21 inside the
                            // 24-pixel bar. With leftAimRange 10, offset -10 gives 1, 0 gives 11 and
                            // 10 gives 21. leftAimRange must not be 0 here.
                            int markX = barX + (20 * (offset + leftAimRange) / (leftAimRange * 2) + 1);
                            // Green while the offset is within ±aimTolerance, red outside it.
                            if (offset <= aimTolerance && offset >= -aimTolerance)
                                g.setColor(0xff00);
                            else
                                g.setColor(0xff0000);
                            g.fillRect(markX - 1, barY, 4, 2);
                        }

                        if (homePlayers == humanTeam
                                && ballX > (mapWidth << 8) - quarter) {
                            projectToScreen(ballHolder.posX - ballHolder.shiftX >> 8,
                                    ballHolder.posY - ballHolder.shiftY >> 8, false);
                            int unitX = focusX - camX;
                            int unitY = focusY - camY;
                            int barX = unitX + -12;
                            int barY = unitY + 6;
                            g.setClip(0, 0, game.width, game.height);
                            g.setColor(0);
                            g.drawRect(barX - 1, barY - 1, 24 + 1, 2 + 1);
                            g.setColor(0x5f5f5f);
                            g.fillRect(barX, barY, 24, 2);
                            int offset = rightAimY - (mapHeight >> 1);
                            // As above, but scaled by rightAimRange, which likewise must not be 0.
                            int markX = barX + (20
                                    * (offset + rightAimRange) / (rightAimRange * 2) + 1);
                            if (offset <= aimTolerance && offset >= -aimTolerance)
                                g.setColor(0xff00);
                            else
                                g.setColor(0xff0000);
                            g.fillRect(markX - 1, barY, 4, 2);
                        }
                    }
                } else {
                for (int n = 0; n < unitCount; n++) {
                    sortPlayers[sortCount] = homePlayers[n];
                    // In replay the sort keys come from the recorded tracks at replayIndex, which
                    // must be a valid index into every history row.
                    sortKeys[sortCount++] = historyHomeY[n][replayIndex];
                    sortPlayers[sortCount] = awayPlayers[n];
                    sortKeys[sortCount++] = historyAwayY[n][replayIndex];
                }

                sortByKey(playerCount);
                if (playerShadowImage != null) {
                    for (int n = 0; n < playerCount; n++) {
                        if (sortPlayers[n].active) {
                            g.setClip(0, 0, game.width, game.height);
                            if (soloTraining && sortPlayers[n].team == humanTeam
                                    || !soloTraining) {
                                sortPlayers[n].draw(g, originX, originY, true);
                            }
                        }
                    }
                }
                drawDots(g, camX, camY);

                // Replay uses the recorded X instead of ballX for the same past-the-end test.
                if (historyBallX[replayIndex] > mapWidth << 8) {
                    lastDrawAction = 1;
                    drawBall(g, originX, originY);
                }

                int frontX = 1762 - camX;
                int frontY = 151 - camY;
                g.setClip(frontX + 101, 0, rightNetImage.getWidth() - 101, game.height);
                if (rightNetBlink > 1) {
                    if (rightNetBlink <= 3)
                        g.drawImage(rightNetShakeB, frontX, frontY, 20);
                    else if (rightNetBlink > 5 && rightNetBlink <= 7)
                        g.drawImage(rightNetShakeA, frontX, frontY, 20);
                    else
                        g.drawImage(rightNetImage, frontX, frontY, 20);
                } else
                    g.drawImage(rightNetImage, frontX, frontY, 20);
                for (int n = 0; n < playerCount; n++) {
                    if (sortPlayers[n].active) {
                        if (lastDrawAction == 0
                                && historyAwayY[sortPlayers[n].slotIndex][replayIndex] > depthLimit) {
                            lastDrawAction = 1;
                            drawBall(g, originX, originY);
                        }
                        g.setClip(0, 0, game.width, game.height);
                        if (soloTraining && sortPlayers[n].team == humanTeam
                                || !soloTraining) {
                            sortPlayers[n].draw(g, originX, originY, false);
                        }
                    }
                }
            }
            if (cornerFlagImage != null) {
                int arrowX = 47 - camX;
                int arrowY = 499 - camY;
                int halfWidth = cornerFlagImage.getWidth() >> 1;
                int frame;
                if ((frame = stateTick >> 3 & 3) == 3)
                    frame = 1;
                g.setClip(arrowX, arrowY + 12, halfWidth, cornerFlagImage.getHeight() - 12);
                g.drawImage(cornerFlagImage, arrowX, arrowY, 20);
                g.setClip(arrowX, arrowY, halfWidth, 12);
                if (frame >= 1)
                    arrowX -= halfWidth;
                if (frame == 2)
                    arrowY -= 12;
                g.drawImage(cornerFlagImage, arrowX, arrowY, 20);
            }
            if (cornerFlagImage != null) {
                int arrowX = 909 - camX;
                int arrowY = 785 - camY;
                int halfWidth = cornerFlagImage.getWidth() >> 1;
                int frame;
                if ((frame = stateTick >> 3 & 3) == 3)
                    frame = 1;
                g.setClip(arrowX, arrowY + 12, halfWidth, cornerFlagImage.getHeight() - 12);
                g.drawImage(cornerFlagImage, arrowX, arrowY, 20);
                g.setClip(arrowX, arrowY, halfWidth, 12);
                if (frame >= 1)
                    arrowX -= halfWidth;
                if (frame == 2)
                    arrowY -= 12;
                g.drawImage(cornerFlagImage, arrowX, arrowY, 20);
            }
            // No player was deeper than the sprite, so it goes on top of all of them.
            if (lastDrawAction == 0) {
                drawBall(g, originX, originY);
            }
            if (tunnelImage != null) {
               int bgX = 567 - camX;
               int bgY = 214 - camY;
               // The left 75×74 block of the image, drawn over the players.
               g.setClip(bgX, bgY, 75, 75 - 1);
               g.drawImage(tunnelImage, bgX, bgY, 20);
            }
            g.setClip(0, 0, game.width, game.height);
            // Same blink thresholds as the gauge, driven by leftNetBlink.
            if (leftNetBlink > 1) {
            if (leftNetBlink <= 3)
                g.drawImage(leftNetShakeB, 396 - camX, 604 - camY, 20);
            else if (leftNetBlink > 5 && leftNetBlink <= 7)
                g.drawImage(leftNetShakeA, 396 - camX, 604 - camY, 20);
            else
                g.drawImage(leftNetImage, 396 - camX, 604 - camY, 20);
        } else
            g.drawImage(leftNetImage, 396 - camX, 604 - camY, 20);

            // rain streaks, rotated about the screen centre and scrolled with the camera
            if (weatherMode == 3 || weatherMode == 2) {

                int angle;
                // cos(angle - 90) gives the sine. Both values are scaled by 256, hence the >> 8
                // after each product.
                int cosA = GameCanvas.cos(angle = this.rainAngle);
                int sinA = GameCanvas.cos(angle - 90);
                int screenWidth;
                int centerX = (screenWidth = game.width) >> 1;
                int centerY = game.height >> 1;
                int scroll;
                // Java % keeps the sign of camX, so a negative result is wrapped. For example,
                // camX -50 with width 240 gives -50, then 190.
                if ((scroll = camX % screenWidth) < 0)
                    scroll += screenWidth;

                g.setColor(14675951);
                g.setClip(0, 0, screenWidth, game.height);
                for (int n = 0; n < rainCount; n++) {
                    int dx = cosA * rainLength[n] >> 8;
                    int dy = sinA * rainLength[n] >> 8;
                    int relX = rainX[n] - centerX;
                    int relY = rainY[n] - centerY;
                    // Rotates each particle's start point about the screen centre by the same
                    // angle as its streak direction.
                    int rotX = cosA * relX - sinA * relY >> 8;
                    int rotY = sinA * relX + cosA * relY >> 8;
                    int pointX = rotX + centerX;
                    int pointY = rotY + centerY;
                    int lineX = (pointX - scroll) % screenWidth;
                    g.drawLine(lineX, pointY, lineX + dx, pointY + dy);
                }
            }

            // Drawn last so it sits above everything else.
            drawHud(g);

    }

    
    
    
    private void drawHud(Graphics g)
	{
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		// Layout scales with screen height against 320; height 240 gives a 60 by 37 box.
		final int width = 80 * game.screenHeight / 320;
		final int height = 50 * game.screenHeight / 320;
		final int boxWidth = (width) / 8;
		final int boxInset = (height) / 4;
		final int circleSize = ((16 * game.screenHeight) / 280);
		int mapX = game.screenWidth - width - 1 - 4 * game.screenHeight / 320;
		int mapY = game.screenHeight - height - 1 - 4 * game.screenHeight / 320;
		if (game.radarOn != 0) {
			// border rectangle
			g.setColor(0x4B6200);
			g.drawRect(mapX - 1, mapY - 1, width + 2, height + 2);
			g.setColor(0xffffff);
			g.drawRect(mapX, mapY, width, height);
			g.drawRect(mapX, mapY, width / 2, height);
			// left and right boxes
			g.drawRect(mapX, mapY + boxInset, boxWidth, height - 2 * boxInset);
			g.drawRect(mapX + width - boxWidth, mapY + boxInset, boxWidth, height - 2
					* boxInset);
			// centre circle
			g.drawRoundRect((mapX + (width - circleSize) / 2), mapY
					+ (height - circleSize) / 2, circleSize, circleSize, 0x0f, 0x0f);
                        
			// Defender dots are hidden while soloTraining.
			if( !soloTraining)
				for (int i = 0; i < unitCount; i++) {

					if (cpuTeam[i].active && cpuTeam[i].posY >= 0) {
						// Positions carry 8 fraction bits, so the product is shifted before
						// dividing by the map size in whole cells; with width 80, posX 1280 and
						// mapWidth 10, the dot lands 40 pixels in. mapWidth and mapHeight must be
						// nonzero.
						int unitMapX = mapX + (width * cpuTeam[i].posX >> 8)
								/ mapWidth;
						int unitMapY = mapY + (height * cpuTeam[i].posY >> 8)
								/ mapHeight;
						g.setColor(0x000000);
						g.drawRect(unitMapX - 1, unitMapY - 1, 3, 3);
						g.setColor(0xff0000);
						g.fillRect(unitMapX, unitMapY, 2, 2);
						if (cpuTeam[i] == ballHolder) {
							g.setColor(0xffffff);
							g.drawRect(unitMapX - 2, unitMapY - 2, 5, 5);
						}
					}
				}
                        Actor otherUnit = passTarget;
			// The yellow frame shows only in stage 3 or while a waypoint is set.
			if (matchPhase != 3 && passTargetIndex == -1)
				otherUnit = null;

			// Own units are drawn after defenders, so they cover any overlap.
			for (int i = 0; i < unitCount; i++) {

				if (humanTeam[i].active && humanTeam[i].posY >= 0) {
					int unitMapX = mapX + (width * humanTeam[i].posX >> 8)
							/ mapWidth;
					int unitMapY = mapY + (height * humanTeam[i].posY >> 8)
							/ mapHeight;
					g.setColor(0x000000);
					g.drawRect(unitMapX - 1, unitMapY - 1, 3, 3);
					g.setColor(0x00ff00);
					g.fillRect(unitMapX, unitMapY, 2, 2);
					if (humanTeam[i] == otherUnit) {
						g.setColor(0xffff00);
						g.drawRect(unitMapX - 2, unitMapY - 2, 5, 5);
					}
					if (humanTeam[i] == ballHolder) {
						g.setColor(0xffffff);
						g.drawRect(unitMapX - 2, unitMapY - 2, 5, 5);
					}
				}
			}

			// The cursor uses the same fixed-point scale and is drawn only inside the map, edges
			// included.
			if (ballX >= 0 && ballY >= 0 && ballX <= (mapWidth << 8)
					&& ballY <= (mapHeight << 8)) {
				int unitX = (mapX + (width * (ballX) >> 8) / (mapWidth));
				int unitY = (mapY + (height * (ballY) >> 8) / (mapHeight));
				g.setColor(0xffffff);
				g.drawRect(unitX - 2, unitY - 2, 5, 5);
			}
		}
		if (!replaying && chargingShot) {
			final int powerX = 4;
			int powerY;
			int powerW;
			int powerH;
			if (powerBarImage == null) {
				g.setClip(0, 0, game.screenWidth, game.screenHeight);
				g.setColor(0x000000);
				powerW = game.screenWidth / 4;
				powerH = 5;
				powerY = game.screenHeight - 4 - 5;
				if (state >= 50)
					powerY -= 15;
				g.drawRect(powerX, powerY, powerW, 5);
				if (chargeTicks > 0) {
					g.setColor(0xff0000);
					g.fillRect(powerX + 1, powerY + 1, (powerW - 2)
							* chargeTicks / chargeMax, 4);
				}
			} else {
				powerW = powerBarImage.getWidth();
				// The image stacks an empty and a filled bar, so one bar is half its height.
				powerH = powerBarImage.getHeight() >> 1;
				powerY = game.screenHeight - 4 - powerH;
				if (state >= 50)
					powerY -= 3 * powerH;
				g.setClip(powerX, powerY, powerW, powerH);
				g.drawImage(powerBarImage, powerX, powerY, 0x14);
				if (chargeTicks > 0) {
					int clipWidth = powerW - 2;
					// Fill is proportional to chargeTicks over chargeMax, which must be
					// nonzero here; powerW 60 at phase 3 of 4 fills 43 pixels plus one.
					int fillWidth = clipWidth * chargeTicks / chargeMax;
					++fillWidth;// extra pixel
					g.setClip(powerX, powerY, fillWidth, powerH);

					// lower half of the image holds the filled bar
					g.drawImage(powerBarImage, powerX, powerY - powerH, 0x14);

				}
			}
			// Full clip is restored so the marker can reach past the bar. aftertouch 0..256 slides
			// the 5-pixel marker across; with powerW 60 and aftertouch 128 it starts 27 pixels in.
			g.setClip(0, 0, game.screenWidth, game.screenHeight);
			// marker is 5 pixels wide
			int markerX = powerX + ((powerW - 2 - (5)) * aftertouch >> 8) + 1;
			g.setColor(0x000000);
			g.fillRect(markerX, powerY - 2, 5, 1);
			g.fillRect(markerX - 1, powerY - 1, 1, 1);
			g.fillRect(markerX + 5, powerY - 1, 1, 1);

			g.fillRect(markerX, powerY + powerH + 1, 5, 1);
			g.fillRect(markerX - 1, powerY + powerH, 1, 1);
			g.fillRect(markerX + 5, powerY + powerH, 1, 1);

			g.setColor(0xffffff);
			g.fillRect(markerX, powerY - 1, 5, 1);
			g.fillRect(markerX, powerY + powerH, 5, 1);
			g.fillRect(markerX + 1, powerY + (powerH >> 1), 3, 1);
			g.fillRect(markerX + 2, powerY + ((powerH - 3) >> 1), 1, 3);
		}

	}


    /** Advances the sinusoidal rain phase, scrolling and recycling the drops each tick. */
    private void advanceRain(boolean reverse) {
        if (reverse) {
            rainPhase++;
        } else {
            rainPhase--;
        }
        // The phase moves one step per tick in either direction.
        rainAngle = GameCanvas.sin(rainPhase >> 4) >> 3;
        // Ramp over a 1024-step cycle: 0..255 rises, 256..768 holds at 255, and 769..1023 mirrors
        // down (1023 gives 1).
        rainCount = rainPhase >> 3 & 0x3FF;
        if (rainCount > 255) {
            if (rainCount > 768) {
                rainCount = 1024 - rainCount;
            } else {
                rainCount = 255;
            }
        }
        // Scaled to rainLimit/256, then kept below rainLimit so it can index the particle
        // arrays. Example: 128 with rainLimit 40 gives 20.
        rainCount = (rainCount * rainLimit) >> 8;
        if (rainCount < 0) {
            rainCount = 0;
        }
        if (rainCount >= rainLimit) {
            rainCount = rainLimit - 1;
        }
        int rainSpan = game.width;
        if (rainSpan < game.height) {
            rainSpan = game.height;
        }
        // One and a quarter of the larger of width and height. Example: 400 gives
        // 500, and dropSpeed is then 500/36 = 13.
        rainSpan += rainSpan >> 2;
        int dropSpeed = rainSpan / 36;
        if (weatherMode == 2) {
            dropSpeed = 2 + game.nextRandom(2);
        }
        if (reverse) {
            for (int i = 0; i < rainCount; i++) {
                rainX[i] -= rainLength[i];
                // This threshold, computed from the old length, is the spawn point of the forward
                // branch, so both directions recycle over the same span.
                if (rainX[i] < (rainLength[i] << 4) - (rainSpan >> 2)) {
                    rainY[i] = game.nextRandom(rainSpan);
                    rainX[i] = rainSpan;
                    rainLength[i] = (dropSpeed >> 1) + game.nextRandom(dropSpeed);
                }
            }
        } else {
            for (int i = 0; i < rainCount; i++) {
                rainX[i] += rainLength[i];
                if (rainX[i] > rainSpan) {
                    rainY[i] = game.nextRandom(rainSpan);
                    rainX[i] = (rainLength[i] << 4) - (rainSpan >> 2);
                    rainLength[i] = (dropSpeed >> 1) + game.nextRandom(dropSpeed);
                }
            }
        }
    }

    /**
     * Projects world coordinates onto isometric screen space, or screen coordinates back
     * onto the world when rawInput is set. The result is stored in focusX/focusY.
     */
    public final void projectToScreen(int worldX, int worldY, boolean rawInput){
        int sx, sy;
        if (!rawInput) {
            int dx = worldX - isoAnchorX;
            int dy = worldY - isoAnchorY;
            // 181/256 is roughly cos 45 degrees
            int scaledDx = (dx * 181) >> 8;
            int scaledDy = (dy * 181) >> 8;
            int depth = (scaledDy - scaledDx) / 3;
            sx = scaledDy + scaledDx + isoOriginX;
            sy = depth + isoOriginY;
        } else {
            // Inverse path undoes the forward one: multiplying by 3 restores the depth, and
            // 181/256 twice halves the sum and difference. Integer shifts make the round trip
            // inexact by a unit or so.
            int screenDx = worldX - isoOriginX;
            int screenDy = worldY - isoOriginY;
            int row = screenDy * 3;
            int col = screenDx * 181;
            row = (row * 181) >> 8;
            col = col >> 8;
            sx = (col - row) + isoAnchorX;
            sy = row + col + isoAnchorY;
        }
        // Both outputs are overwritten on every call, so callers must read focusX/focusY before
        // projecting again.
        focusX = sx;
        focusY = sy;
    }

    private void resetHistory() {
        replayIndex = 0;
        historyWriteIndex = 0;
        historyWrapped = false;
        for (int i = 0; i < historyLength; i++) {
            historyTick[i] = 0;
            historyNetBlink[i] = 0;
            historyBallX[i] = 0;
            historyBallY[i] = 0;
            historyBallFrame[i] = 0;
            historyBallHeight[i] = 0;
            historyCamX[i] = 0;
            historyCamY[i] = 0;
            for (int j = 0; j < unitCount; j++) {
                historyHomeX[j][i] = 0;
                historyHomeY[j][i] = 0;
                historyHomeFrame[j][i] = 0;
                historyAwayX[j][i] = 0;
                historyAwayY[j][i] = 0;
                historyAwayFrame[j][i] = 0;
            }
        }
    }

    /** Stores the current frame in the history ring buffer for replay playback. */
    private void recordHistory() {
        historyTick[historyWriteIndex] = stateTick;
        // leftNetBlink must stay below 256, or it runs into rightNetBlink's bits.
        historyNetBlink[historyWriteIndex] = (rightNetBlink << 8) | leftNetBlink;
        // Stored in whole pixels with the draw offsets already added, which is what drawBall
        // uses during playback.
        historyBallX[historyWriteIndex] = (ballX >> 8) + ballDrawOffX;
        historyBallY[historyWriteIndex] = (ballY >> 8) + ballDrawOffY;
        historyBallFrame[historyWriteIndex] = ballFrameBits;
        historyBallHeight[historyWriteIndex] = ballHeight;
        historyCamX[historyWriteIndex] = camera.viewX;
        historyCamY[historyWriteIndex] = camera.viewY;
        for (int i = 0; i < unitCount; i++) {
            historyHomeX[i][historyWriteIndex] = homePlayers[i].posX - homePlayers[i].shiftX;
            historyHomeY[i][historyWriteIndex] = homePlayers[i].posY - homePlayers[i].shiftY;
            // frame sits in the low 16 bits and action in the high bits. A frame of 65536 or
            // more would corrupt the action.
            historyHomeFrame[i][historyWriteIndex] = homePlayers[i].frame | (homePlayers[i].action << 16);
            historyAwayX[i][historyWriteIndex] = awayPlayers[i].posX - awayPlayers[i].shiftX;
            historyAwayY[i][historyWriteIndex] = awayPlayers[i].posY - awayPlayers[i].shiftY;
            historyAwayFrame[i][historyWriteIndex] = awayPlayers[i].frame | (awayPlayers[i].action << 16);
        }
        historyWriteIndex++;
        // Once wrapped, every slot holds a recorded frame; historyWrapped records that.
        if (historyWriteIndex >= historyLength) {
            historyWriteIndex = 0;
            historyWrapped = true;
        }
    }

    /** Runs one physics tick: trajectory interpolation, steering, boundary clamps and bouncing. */
    private void updatePhysics(boolean action) {
        int dx;
        int dy;
        dribbleStrength = 0;
        dribbleBurst = false;

        if (retakeCooldown > 0) {
            retakeCooldown--;
        }

        if (flightFramesLeft > 0) {
            // Speed falls linearly through the flight: ease starts near 272+strength/2, is 272 at
            // the midpoint and ends near 272-strength/2. Example: strength 64 gives 304 down to
            // 240. flightFramesTotal must be nonzero while frames remain.
            int sideSpin = flightEase * (flightFramesLeft - (flightFramesTotal >> 1));
            int ease = sideSpin / flightFramesTotal + 272;
            if (ease < 0) {
                ease = 0;
            }
            // ballBaseVX/ballBaseVY hold the base flight velocity; ballVX/ballVY are rebuilt from them
            // every tick.
            ballVX = (ballBaseVX * ease) >> 8;
            ballVY = (ballBaseVY * ease) >> 8;
            ballX += ballVX;
            ballY += ballVY;
            flightFramesLeft--;

            // ballDragX opposes the motion. Once it has driven the velocity to its own sign, both
            // are zeroed, so the ball stops rather than reverses.
            ballVX += ballDragX >> 2;
            if (ballDragX > 0 && ballVX > 0) {
                ballDragX = 0;
                ballVX = 0;
            } else if (ballDragX < 0 && ballVX < 0) {
                ballDragX = 0;
                ballVX = 0;
            }
            ballVY += ballDragY >> 2;
            if (ballDragY > 0 && ballVY > 0) {
                ballDragY = 0;
                ballVY = 0;
            } else if (ballDragY < 0 && ballVY < 0) {
                ballDragY = 0;
                ballVY = 0;
            }

            // Predict where the ball crosses the left or right end line
            shotSide = 0;
            if (ballVX != 0) {
                if (ballVX < 0) {
                    shotLineX = 0;
                    shotSide = 1;
                    if (lastToucher != null && lastToucher.team == homePlayers) {
                        shotSide = 0;
                    }
                } else {
                    shotLineX = mapWidth << 8;
                    shotSide = 2;
                    if (lastToucher != null && lastToucher.team == awayPlayers) {
                        shotSide = 0;
                    }
                }
                // Similar triangles give the Y where the path reaches the end line. Example:
                // ballX=1280, ballVX=-256, ballVY=128 gives shotCrossY = ballY+640.
                dx = shotLineX - ballX;
                shotCrossY = ballY + dx * ballVY / ballVX;
            }
        } else {
            ballVX += ballDragX;
            if (ballDragX > 0 && ballVX > 0) {
                ballDragX = 0;
                ballVX = 0;
            } else if (ballDragX < 0 && ballVX < 0) {
                ballDragX = 0;
                ballVX = 0;
            }
            ballVY += ballDragY;
            if (ballDragY > 0 && ballVY > 0) {
                ballDragY = 0;
                ballVY = 0;
            } else if (ballDragY < 0 && ballVY < 0) {
                ballDragY = 0;
                ballVY = 0;
            }

            ballX += ballVX;
            ballY += ballVY;
        }

        if (lastToucher != null && lastToucher.team == humanTeam) {
            // aftertouch starts a steer: right needs at least 127 and pushes it up, left needs at
            // most 127 and pushes it down. After the first step, the other direction stays locked
            // out.
            if (game.keyRight && action && aftertouch >= 127) {
                if (previousState == 13 || previousState == 14) {
                    // Moves the ball across its velocity by a quarter (or a sixth) of it, bending
                    // the path.
                    ballX -= ballVY / 4;
                    ballY += ballVX / 4;
                } else {
                    ballX -= ballVY / 6;
                    ballY += ballVX / 6;
                }
                aftertouch += 6;
                if (aftertouch > 255) {
                    aftertouch = 255;
                }
            }
            if (game.keyLeft && action && aftertouch <= 127) {
                if (previousState == 13 || previousState == 14) {
                    ballX += ballVY / 4;
                    ballY -= ballVX / 4;
                } else {
                    ballX += ballVY / 6;
                    ballY -= ballVX / 6;
                }
                aftertouch -= 6;
                if (aftertouch < 0) {
                    aftertouch = 0;
                }
            }
        }

        if (!ballInNet) {
            // The ball may run 120 pixels past the field ends and 85 past its sides. A side hit
            // reverses the vertical motion at an eighth of its speed; an end hit kills horizontal
            // motion.
            if (ballX < -30720) {
                ballX = -30720;
                ballVX = 0;
                ballVY >>= 3;
                ballBaseVX = 0;
                ballBaseVY >>= 3;
            }
            if (ballY < -21760) {
                ballY = -21760;
                ballVX >>= 3;
                ballVY = -(ballVY >> 3);
                ballBaseVX >>= 3;
                ballBaseVY = -(ballBaseVY >> 3);
            }
            dx = 30720 + (mapWidth << 8);
            dy = 21760 + (mapHeight << 8);
            if (ballX > dx) {
                ballX = dx;
                ballVX = 0;
                ballVY >>= 3;
                ballBaseVX = 0;
                ballBaseVY >>= 3;
            }
            if (ballY > dy) {
                ballY = dy;
                ballVX >>= 3;
                ballVY = -(ballVY >> 3);
                ballBaseVX >>= 3;
                ballBaseVY = -(ballBaseVY >> 3);
            }
        } else {
            int mid;
            // Only the wall on the ball's half is tested. mapWidth<<7 is half the width in fixed
            // point, and the walls sit 34 pixels outside each end.
            if (ballX < mapWidth << 7) {
                if (ballX < -8704) {
                    ballX = -8704;
                    ballVX = 0;
                    ballBaseVX = 0;
                    // Hitting an end wall ends any hop; the blink is set only if that side's
                    // emblem is loaded.
                    ballHeight = 0;
                    if (leftNetShakeA != null) {
                        leftNetBlink = 1;
                    }
                }
            } else {
                mid = (mapWidth << 8) + 8704;
                if (ballX > mid) {
                    ballX = mid;
                    ballVX = 0;
                    ballBaseVX = 0;
                    ballHeight = 0;
                    if (rightNetShakeA != null) {
                        rightNetBlink = 1;
                    }
                }
            }
            mid = mapHeight << 7;
            // Vertical travel is held to 57 pixels either side of the centre line.
            if (ballY < mid - 14592) {
                ballY = mid - 14592;
                ballVY = 0;
                ballBaseVY = 0;
            } else if (ballY > mid + 14592) {
                ballY = mid + 14592;
                ballVY = 0;
                ballBaseVY = 0;
            }
        }
        if (bounceStep != -1) {
            bouncePhase += bounceStep;
            int progress = bouncePhase >> 8;
            int edge;
            if (weatherMode == 3) {
                int nearEdge = progress % 180;
                if (nearEdge > 160 || nearEdge < 20) {
                    spawnDots(ballX, ballY, ballX - prevBallX, ballY - prevBallY);
                }
            }
            // Slow the ball down while it touches the ground between bounces
            if (weatherMode == 3) {
                // Narrow phase windows around 180, 360, 540 and 720 apply ground friction of
                // 170/256, about two thirds. The windows differ per weatherMode, and mode 2 has
                // none near 180.
                edge = (progress <= 700 || progress >= 750) && (progress <= 520 || progress >= 560) && (progress <= 350 || progress >= 370) && (progress <= 172 || progress >= 188) ? 0 : 170;
            } else if (weatherMode == 2) {
                edge = (progress <= 710 || progress >= 730) && (progress <= 530 || progress >= 540) && (progress <= 357 || progress >= 362) ? 0 : 170;
            } else {
                edge = (progress <= 710 || progress >= 740) && (progress <= 530 || progress >= 550) && (progress <= 355 || progress >= 365) && (progress <= 176 || progress >= 182) ? 0 : 170;
            }

            if (edge != 0) {
                ballVX = (ballVX * 170) >> 8;
                ballVY = (ballVY * 170) >> 8;
                ballBaseVX = (ballBaseVX * 170) >> 8;
                ballBaseVY = (ballBaseVY * 170) >> 8;
            }

            // Four segments of 180 phase units each (46080 = 180<<8). Each later segment advances
            // one more step per tick, and the bounce ends past 720.
            if (bouncePhase > 46080) {
                bouncePhase += bounceStep;
            }
            if (bouncePhase > 92160) {
                bouncePhase += bounceStep;
            }
            if (bouncePhase > 138240) {
                bouncePhase += bounceStep;
            }
            if (bouncePhase > 184320) {
                bounceStep = -1;
                ballHeight = 0;
                return;
            }
            int wave = GameCanvas.sin(bouncePhase >> 8);
            if (wave < 0) {
                wave = -wave;
            }
            int hopScale;
            // Hop height shrinks to 1/4, 1/16 and 1/64 of bounceAmplitude in the later segments.
            if (bouncePhase < 46080) {
                hopScale = bounceAmplitude;
            } else if (bouncePhase < 92160) {
                hopScale = bounceAmplitude >> 2;
            } else if (bouncePhase < 138240) {
                hopScale = bounceAmplitude >> 4;
            } else {
                hopScale = bounceAmplitude >> 6;
            }
            edge = wave * hopScale;
            ballHeight = edge >> 7;
        }
    }

    /** Draws the ball and its shadow at the current or replayed position. */
    private void drawBall(Graphics g, int drawX, int drawY) {
        int sx = (ballX >> 8) + ballDrawOffX;
        int sy = (ballY >> 8) + ballDrawOffY;
        int height = ballHeight;
        int frameBits = ballFrameBits;
        if (replaying) {
            sx = historyBallX[replayIndex];
            sy = historyBallY[replayIndex];
            frameBits = historyBallFrame[replayIndex];
            height = historyBallHeight[replayIndex];
        }
        projectToScreen(sx, sy, false);
        sx = focusX;
        sy = focusY;
        sx -= drawX;
        sy -= drawY;
        drawX = sx - (ballFrameW >> 1);
        drawY = sy - (ballFrameH >> 1);
        // Bit 8 draws the shadow at ground level. When airborne, the ball is lifted by height>>8;
        // when grounded, the shadow sits one pixel lower.
        if ((frameBits & 256) != 0) {
            if (height > 0) {
                g.setClip(drawX, drawY, ballFrameW, ballFrameH);
                g.drawImage(ballShadowImage, drawX, drawY, 20);
                drawY -= height >> 8;
            } else {
                g.setClip(drawX, drawY + 1, ballFrameW, ballFrameH);
                g.drawImage(ballShadowImage, drawX, drawY + 1, 20);
            }
        } else if (height > 0) {
            drawY -= height >> 8;
        }
        // Clipping to one frame makes the offset sheet show a single cell. Bits 2-3 pick the
        // column, and bits 0-1 pick the row only for a square sheet. Anchor 20 is TOP|LEFT. The
        // clip stays set after return.
        g.setClip(drawX, drawY, ballFrameW, ballFrameH);
        if (ballImage.getWidth() == ballImage.getHeight()) {
            g.drawImage(ballImage, drawX - ((frameBits >> 2) & 3) * ballFrameW, drawY - (frameBits & 3) * ballFrameH, 20);
        } else {
            g.drawImage(ballImage, drawX - ((frameBits >> 2) & 3) * ballFrameW, drawY, 20);
        }
    }
}
