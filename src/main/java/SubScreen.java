import javax.microedition.lcdui.Image;

/**
 * Holds the state of one sub-screen. The constructor loads the shared menu images and optional
 * trophy layouts, then runs an initial full-screen layout.
 */
public final class SubScreen {
    public GameCanvas display;
    private int activeTab;
    public int subState;
    private int[] colWidths;
    public int index;
    private int frameSlot;
    private int closeDelay;
    private boolean isAnimating;
    private boolean closeRequested;
    private int colCount;
    private boolean enabled;
    private boolean highlighted;
    private String[] lines;
    public ResourceReader assets;
    public int mode;
    public byte[] headerData;
    public byte[] bodyData;
    public String[] labels;
    public String[] trophyNames;
    private short[][] cards;
    private byte[][] cardStats;
    private byte[] indexPositions;
    private byte[] slotData;
    private int closeAnimFrames;
    private int itemWidth;
    private int equipItemHeight;
    private int animFrame;
    private int contentTop;
    private String title;
    private String leftText;
    private String rightText;
    private int labelPadding;
    private int textExtraPadding;
    private int layoutItemSpacing;
    private int itemCount;
    private int iconCooldown;
    private int columnSpacing;
    private int titleHeight;
    private int pauseLimit;
    private int countdownTime;
    private int endTime;
    private int extraPanelHeight;
    private int iconMode;
    private int iconRow;
    private int usedColumnWidth;
    private int dropStartX;
    private int prevSubState;
    private int hiddenPanelHeight;
    private int colorIndex;
    private int alphaLevel;
    private boolean needsRepaint;
    private Image backgroundImage;
    private Image cursorImage;
    private Image cardImage;
    private Image cupBackImage;
    private LabelView labelView;
    private LabelView secondaryLabelView;
    private byte[] dotColors;
    private ResourceReader[] trophyModels;
    private ResourceReader trophyBase;
    private int selectedPos;
    private int fadeLevel;
    private int slideStep;
    private int borderWidth;
    private int accentWidth;
    private int savedX;
    private int topOffset;
    private int cursor;
    private int selectedTrophy;
    private int menuWidth;
    public int activeMenu;
    private int menuHeight;
    private int lastKey;
    private int cursorY;
    private int scrollOffset;
    private int scrollMax;
    private int visibleRows;
    private int rowHeight;
    private int firstVisible;
    private int lastVisible;
    private int[] itemColors;
    private int[] iconY;
    private String[] squadNames;
    private boolean popupVisible;
    private Image popupImage;
    private Image arrowImage;
    private int popupX;
    private int popupY;
    private int popupTimer;
    private boolean blinkOn;
    private int blinkTimer;
    private int lineSpacing = 8;
    private int tabX;
    private int tabY;
    private int tabWidth;
    private int tabHeight;
    private int tabGap = 2;
    private int tabPadding = 12;
    private int tabOffset;
    private int tabCount;
    private int tabMaxWidth = 32;
    private Image menuTriangleImage;
    private Image menuImage;
    private Image menuLeftImage;
    private Image menuRightImage;
    private Image labelImage;
    private Image effectImage;
    private int menuOffset;
    private int menuLeftHalfHeight;
    private int menuLeftWidth;
    private int menuRightQuarterHeight;
    private int menuRightX;
    private int labelHeight;
    private int menuX;
    private int menuY;
    private int menuAnimStep;
    private int menuTargetY;
    private int menuStartY;
    private int menuSpeed;
    private int menuAlpha;
    private int menuTimer;

    public SubScreen(GameCanvas display) {
        this.display = display;
        // These are fixed capacities: 16 column widths and 60 cards of 7 values each.
        colWidths = new int[16];
        cards = new short[60][7];
        indexPositions = new byte[74];
        slotData = new byte[30];
        cursorImage = this.display.loadImage("BS");
        labelImage = this.display.loadImage("L");
        effectImage = this.display.loadImage("LEFX");
        menuImage = this.display.loadImage("M");
        menuLeftImage = this.display.loadImage("MBL");
        menuRightImage = this.display.loadImage("MBR");
        menuTriangleImage = this.display.loadImage("MTRI");
        this.display.topBanner = this.display.loadImage("BPANEL");
        // Without the banner image, a fixed 16-pixel banner height is used.
        if (this.display.topBanner == null) {
            this.display.topBannerHeight = 16;
        } else {
            this.display.topBannerHeight = this.display.topBanner.getHeight();
        }
        // fall back to fixed margins when the menu border images are missing
        if (menuLeftImage != null && menuRightImage != null) {
            // For example, a 32-pixel-tall left border gives 16 here, and a 32-pixel-tall right
            // border gives 8 below.
            menuLeftHalfHeight = menuLeftImage.getHeight() >> 1;
            menuLeftWidth = menuLeftImage.getWidth();
            menuRightQuarterHeight = menuRightImage.getHeight() >> 2;
            // For example, a 240-wide display and a 10-wide right border put the right edge at
            // 230.
            menuRightX = this.display.width - menuRightImage.getWidth();
        } else {
            menuLeftHalfHeight = 0;
            menuLeftWidth = 6;
            menuRightQuarterHeight = 0;
            menuRightX = 6;
        }
        // There is no null check on labelImage, so a missing "L" image makes construction fail
        // with a NullPointerException.
        labelHeight = labelImage.getHeight();
        loadNames();
        ResourceReader lg;
        // Trophy models exist only when "MM1" loads. Otherwise trophyModels stays null, and code
        // using it must check for that first.
        if ((lg = this.display.loadLayout("MM1")) != null) {
            trophyBase = this.display.loadLayout("MMB");
            trophyModels = new ResourceReader[8];
            trophyModels[0] = lg;
            selectedPos = 0;
            // Slot i-1 gets layout "MM" + i. For example, i=2 fills slot 1 and i=8 fills slot 7,
            // so all 8 slots are used. Any of them can still be null if that layout fails to load.
            for (int i = 2; i <= 8; i++) {
                trophyModels[i - 1] = this.display.loadLayout("MM" + i);
            }
        } else {
            trophyModels = null;
        }
        layout(0, 0, this.display.width, this.display.height, null, 2, 0, 0, 4, 0, index, 0, this.display.loadImage("MBAR"), this.display.loadImage("MSEL"), true);
    }

    /**
     * This drops only per-screen data. Images loaded in the constructor are kept, along with the
     * trophy models.
     */
    public final void releaseResources() {
        backgroundImage = null;
        cardImage = null;
        cupBackImage = null;
        assets = null;
        lines = null;
        dotColors = null;
        labelView = null;
        secondaryLabelView = null;
    }
}
