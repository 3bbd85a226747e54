import com.mbizglobal.MoMIDlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas keeps nearly all of its state in static fields, so every instance shares it.
 * Constructing a second canvas resets the shared key arrays and menu state for the first one too.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * startLanguageTextIds and menuLanguageTextIds both hold 7 entries, and each holds a run of
     * consecutive values.
     */
    static final int[] startLanguageTextIds = {9, 10, 11, 12, 13, 14, 15};
    static final int[] menuLanguageTextIds = {274, 275, 276, 277, 278, 279, 280};
    static final int[] menuDefault = {63, 65, 64, 67, 68, 69};
    static final int[] menuExtended = {63, 65, 64, 67, 68, 69, 284, 285, 286};
    /**
     * This equals menuExtended with 71 inserted at index 3, and menuDefaultIgp does the same to
     * menuDefault. A change to one list usually needs the same change in its partner.
     */
    static final int[] menuExtendedIgp = {63, 65, 64, 71, 67, 68, 69, 284, 285, 286};
    static final int[] menuDefaultIgp = {63, 65, 64, 71, 67, 68, 69};
    private static int[] scratch;
    private static int[] menuSizes;
    private static int[] glyphIndex;
    private static int[] indexMap;
    static final int[] stepOffsets;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[][] commandTable;
    private static int[] scoreThresholds;
    static final int[][] raceTypes;
    static final int[][] carSpriteIds;
    private static int[][] resultCategories;
    private static int[] cheatSequence;
    static boolean confirmOpen;
    static int dialogState;
    private static int[] charCodes;
    static Graphics graphics;
    private static long frameStart;
    private static long lastTickTime;
    static byte[] keyFlags;
    private static byte[] keyState;
    private static byte[] keyMap;
    private static boolean paused;
    private static long frameNow;
    private static boolean running;
    static int frameCounter;
    static int timer;
    private static long lastFrameTime;
    static long elapsedTime;
    public static MenuInput canvasHelper;
    /** True while the portal, not the canvas, has the screen. */
    static boolean hidden;
    public static SoundThread soundEngine;
    static int currentState;
    static int previousState;
    private static int pendingState;
    private static int returnState;
    private static byte menuPage;
    static boolean needsRepaint;
    private static boolean showPending;
    static boolean justShown;
    static boolean firstFrameInState;
    private static boolean stateChanged;
    private static int decayStep;
    private static Graphics backGraphics;
    private static Image backImage;
    private static Graphics savedScreen;
    static int language;
    static int packLanguage;
    private static int splashTimer;
    private static Image splashImage;
    private static Sprite bgSprite;
    static Sprite cursorSprite;
    static Sprite footerSprite;
    /** Menu sprites of /4: the header strip (frames 0-2), the top frame and the dialog box. */
    static Sprite headerSprite;
    static Sprite topSprite;
    static Sprite dialogSprite;
    /** The options menu (19) has an extra row; MenuInput lays out its buttons by it. */
    static boolean extendedMenu;
    static Sprite iconSprite;
    static Sprite iconSprite2;
    static Sprite cursorSprite2;
    static Sprite badgeSprite;
    private static boolean bgLoaded;
    static Sprite bannerSprite;
    static Sprite[] locationSprites;
    static byte[] scratchBytes;
    static boolean fullVersion;
    private static boolean blinkEnabled;
    private static int igpEntryY;
    static int[] menuSelection;
    static boolean selectionEnabled;
    static boolean isPressed;
    private static int[] savedNodes;
    static int menuDepth;
    private static int currentNode;
    static byte[] raceSetup;
    static int gameMode;
    private static boolean careerRace;
    static boolean allCleared;
    private static boolean menuLocked;
    static int[] counters;
    private static String appVersion;
    private static int currentPromptId;
    static boolean quickRace;
    private static boolean promptShown;
    private static int quickRaceLocation;
    private static byte menuCount;
    static int scrollOffset;
    static int visibleRowCount;
    private static byte[][][] tileData;
    static int[][][] boardMap;
    private static int[] carBodySlots;
    static int mapStep;
    static boolean animating;
    static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean vibrationSupported;
    private static int vibrationTime;
    private static int dirtyTimer;
    static int dirtyLevel;
    static byte[][] slotStates;
    static int[][] bestScores;
    static int money;
    static int moneySpent;
    private static long countdown;
    static int coinTotal;
    static int cursorPos;
    static int energyRate;
    private static int dirtyFlags;
    private static int boostLevel;
    private static long startTime;
    static int currentSpeed;
    static boolean boostFlag;
    static long lastTime;
    static long tickInterval;
    static int scrolling;
    private static int lastKey2;
    private static int prevSelection;
    private static int heightMid;
    private static int heightRight;
    private static int lastPlace;
    static boolean introDone;
    static Sprite[] sprites;
    private static int[] pixelBuffer;
    private static byte[][] animData;
    private static Image[][] animFrames;
    private static int[] floatTypes;
    private static int[] floatTimers;
    private static int bonusPending;
    private static int bonusPendingTimer;
    private static int comboCount2;
    static int carColor;
    private static short[] charIndex;
    private static boolean effectsDone;
    private static int distanceMarks;
    private static short[][] fontMetrics;
    static byte[] laneFlags;
    static byte[] laneTypes;
    private static int cameraAngle;
    private static int prevAngle;
    static int steerAngle;
    static int gravity;
    private static int cameraPitch;
    private static int cameraSegment;
    private static int cameraSegmentPos;
    private static int cameraLateral;
    private static int aimAngle;
    private static int eyeHeight;
    static int hitCount;
    static int killCount;
    static int boostTimer;
    static int horizonY;
    private static int[] layoutParams;
    private static int[] zoneOffsets;
    private static Image roadTextureImage;
    private static int farBandBaseY;
    private static int farBandY;
    private static int overlayScrollX;
    private static int overlayBaseY;
    private static int overlayY;
    private static int bonusTimer;
    private static int borderColor;
    private static int fillColor;
    private static int boxColor;
    private static int textColor;
    private static int roadFogColor;
    private static int objectFogColor;
    private static int fogStart;
    private static Image[] roadImages;
    private static int evenColor;
    private static int oddColor;
    static int roadHalfWidth;
    static int tileHeight;
    private static int bottomColor;
    private static int subtitleColor;
    static byte laneCount;
    private static short[] roadLaneWidths;
    static int stepLength;
    static int startOffset;
    static int activeCount;
    static int activeMask;
    static int segmentCount;
    static byte[] angleSteps;
    static int currentLap;
    static boolean fastMode;
    static int frameIndex;
    private static int cellSize;
    private static int shapeCount;
    private static byte[] modelPartCounts;
    private static short[][][] modelParts;
    static short[][] sceneIndex;
    private static int barrierTypeCount;
    private static int[] barrierOffsets;
    private static int[][] barrierColors;
    private static byte[] barrierSideFlags;
    static short[][] sceneA;
    static short[][] sceneB;
    static int[] spriteOffsetX;
    static int[] spriteOffsetY;
    private static int markerCount;
    static byte[] markerFlags;
    static short[] markerPositions;
    static short[] itemOffsets;
    static byte[] itemBytes;
    private static int[] stripSegments;
    static int[] edgeX;
    static int[] edgeDepth;
    static int[] edgeHeight;
    static int[] deltaX;
    static int[] deltaDepth;
    static int[] deltaY;
    private static int[] segmentScales;
    private static int[] clipBottoms;
    private static int[] clipLefts;
    private static int[] clipWidths;
    private static short[] nearCarCounts;
    private static short[] farCarCounts;
    private static int horizonLimit;
    private static int[] edgeScreenX;
    private static int[] edgeScreenY;
    private static int[] edgeScreenWidth;
    private static int extraCount;
    private static int[] extraColors;
    private static short[] depthA;
    private static short[] depthB;
    private static int[] bannerWidths;
    private static int[] bannerHeights;
    private static int[] bannerOffsets;
    private static int barOffset;
    private static int barWidth;
    private static int hudStep;
    static Sprite2 player;
    static boolean crashed;
    static int cameraPos;
    static int difficultyLevel;
    static int distanceTravelled;
    private static int menuPage2;
    private static int menuSlot;
    private static String message;
    private static int attempts;
    static long clockStart;
    private static int phaseTimer;
    private static int phaseIndex;
    private static int accelCounter;
    private static int brakeTimer;
    private static int cooldown;
    static int frameNo;
    private static int[][] particles;
    private static int cheatIndex;
    private static boolean cheatActive;
    static int extLength;
    static boolean clockAnim;
    private static boolean refreshNeeded;
    private static boolean introPending;
    private static boolean pauseRequest;
    static boolean menuVisible;
    static int itemCount;
    public static boolean debugMode;
    private static int lockTimerMax;
    private static int checkpointIndex;
    private static long lastLockTick;
    private static int platformId;
    private static Image lockImage;
    private static String smscAddress;
    static int[] bonusIndices;
    static int[] bonusValues;
    static byte[] bonusFlags;
    static int[][] stageLayout;
    static byte[][] stageCells;
    static byte[][][] stageTiles;
    static byte[] stageFlags;
    static int[] curveTable;
    static int[] previewStats;
    static byte[][] itemLevels;
    static byte[] previewParts;
    private static int[][] stepTable;
    static int[][] paletteTable;
    private static byte[] frameTypes;
    static short[][] carSpecs;
    static int[] lockIndices;
    private static byte[] numberBuffer;
    private static int numStart;
    private static int numEnd;
    private static int blinkCounter;
    private static int blinkPhase;
    private static boolean fadeDone;
    private static boolean[] rowDone;
    static final int[] rewardValues;
    private static boolean[] spriteUsed;
    static Image rewardImage;
    private static int lastKey3;
    private static int shakeDir;
    private static int cameraX;
    private static int cameraY;
    private static int keyRepeat;
    private static int[][] roadColors;
    static int nextLaps;
    static int slideOffset;
    private static int[] levelProgress;
    static int[] labelIds;
    static int returnMenuId;
    private static int textX;
    private static int[][] slotRewards;
    private static boolean completionMessagePending;
    private static boolean exitWaiting;
    private static int unlockCount;
    private static int itemOffset;
    private static int firstItemRow;
    private static int firstItemCol;
    private static int itemsPerPage;
    private static boolean unlockSoundPending;
    private static String[][] menuLabels;
    private static int cursorRow;
    private static int cursorCol;
    private static String playerName;
    public static boolean hasSave;
    private static boolean resultsCounted;
    private static boolean loginPending;
    static int selectedIndex;
    private static int[] speedSteps;
    private static int[][] locationStarThresholds;
    static int[][] scoreRows;
    private static int highScore;
    private static int shownCount;
    private static int maxCount;
    private static int[][] resultRows;
    private static boolean canSave;
    private static int pendingFlags;
    static boolean saveEnabled;
    private static boolean menuClosing;
    private static int menuIndex;
    private static int[] menuIds;
    private static String[] accountFields;
    private static String playerName2;
    private static String playerCode;
    private static boolean inSubMenu;
    private static int[] regionItems;
    private static int[] africaCountryItems;
    private static int[] asiaCountryItems;
    private static int[] easternEuropeCountryItems;
    private static int[] europeCountryItems;
    private static int[] americaCountryItems;
    private static String[] countryNames;
    private static String[] countryCodes;
    private static short[] shortCodes;
    private static int countryIndex;
    private static String undefinedLabel;
    private static String zeroLabel;
    private static boolean netPending;
    private static int[] modeMenuItems;
    private static int[] bestTotals;
    private static int netResult;
    private static StringBuffer inputBuffer;
    private static int[] inputState;
    private static char[][] charTable;
    private static String[][] upperKeyboard;
    private static String[][] digitKeyboard;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static boolean pointerHeld;
    public static final int SCREEN_WIDTH = 240;

    public static final int SCREEN_HEIGHT = 320;

    // top edge of the playfield below the status bar
    private static final int PLAY_AREA_Y = 39;

    static final int CWC_MAXITEMS = 9;

    static final int CWC_MAX_ATTRIBUTES = 5;



    private static int carCount;

    static boolean fullRedraw;



    static boolean active;

    static int score;

    private static byte[][] animOffsets;

    static Sprite[] fonts;

    private static int loadCounter;

    private static int loadStep;

    static int sharedValue;



    static boolean fullVersion2;
    static final int[][] carTypes;
    static int podiumFlags;
    private static int rewardMessage;
    private static int rewardTimer;
    static byte[][] raceStatus;
    static byte[] itemStatus;
    static byte[][] partStatus;

	private static int[] workBuffer;
	
	static int tickCount;
	static boolean useFixedColors;
	static int[] angleX, angleY;
	static byte[] flags;
	
	static byte[] segmentFlags;
	private static int[][] frameMasks;
	static int[][] carColors;
	
	private static int[] glyphCodes;
    static final int[] resourceIds = {63, 65, 64, 71, 67, 68, 69};
    private static int[] tempValues;
    static final int[][] trackInfo;
    private static int trackCount;
    static int tick;
    static int offsetX;
    static int offsetY;
    static int frameDelay;
    static Sprite panelSprite;
    static boolean altMenu;
    private static byte[][][] stageData;
    private static int[] roadTexturePixels;
    private static Sprite overlay;
    private static int fadeColorFar;
    private static int fadeColorNear;
    private static int carSlot;
    private static int rivalSpriteSlot;
    private static int lastRivalPalette;
    private static boolean introAssetsUnloaded;
    static int[] categoryTextIds;
    static int[] categoryIcons;
    static byte[] partCounts;
    static int[][] partTextBases;
    static byte[][] partStarThresholds;
    static byte[][][] statTable;
    static byte[] statScale;
    static int[] maxStatBonus;
    static Image messageBanner;
    private static int[] workTable;
    static byte[] dataBuffer;
    static int nextState;
    static boolean placeChanged;
    static boolean pauseRequested;
    static boolean exitRequested;
    static Sprite backgroundSprite;
    private static int[] goalValues;
    static boolean raceFinished;
    static boolean useMetric;
    private static int messageTextId;
    private static int previousPlace;
    private static int gaugeAngle;
    private static Sprite buttonSprite;
    private static byte[][] levelData;
    private static Image[][] levelImages;
    private static int[] tileIndices;
    private static int[] tileFlags;
    static Sprite hudSprite;
    private static int collectedCount;
    static int cameraOffset;
    private static int curveAngle;
    private static int cameraHeight;
    private static int horizonShift;
    static int curveAccum;
    static int heightAccum;
    private static int[] scratchTable;
    private static Sprite skySprite;
    private static int farDepth;
    private static int nearDepth;
    private static int horizonBase;
    private static Image[] backgroundImages;
    private static short[] roadsideTypes;
    static int stageIndex;
    private static byte[] stageBytes;
    private static short[][][] spriteFrames;
    static short[][] frameRects;
    private static int[] effectTable;
    private static int[][] effectGrid;
    private static byte[] effectBytes;
    static short[][] roadObjects;
    static short[][] roadObjectParams;
    static int[] objectX;
    static int[] objectY;
    static byte[] objectTypes;
    static short[] objectWidths;
    static short[] objectHeights;
    static byte[] objectFlags;
    private static int[] laneTable;
    static int[] renderX;
    static int[] renderY;
    static int[] renderScale;
    static int[] renderWidth;
    static int[] renderTop;
    static int[] renderBottom;
    private static int[] stripX;
    private static int[] stripY;
    private static int[] stripWidth;
    private static int[] stripColor;
    private static Sprite2[][] nearCars;
    private static Sprite2[][] farCars;
    private static int[] sortKeys;
    private static int[] sortOrder;
    private static int[] sortDepth;
    private static int[] decorX;
    private static short[] decorY;
    private static short[] decorType;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    static Sprite2 extraCar;
    static boolean rivalWaiting;
    static Sprite2 rivalCar;
    static Sprite2[] trafficCars;
    static int currentPlace;
    static int raceTime;
    static String statusText;
    private static int statusTextTimer;
    static long penaltySeconds;
    private static int flashTimer;
    private static int rivalStartOffset;
    static int totalLaps;
    static int jitterCounter;
    static boolean inLongCurve;
    private static int shakeTimer;
    private static int shakeSign;
    private static int translateX;
    private static int translateY;
    private static int messageTimer;
    private static int[][] barColors;
    static int rivalPosition;
    private static int[] intTable;
    static int focalLength;  // perspective projection constant
	static boolean actionPending;
	static boolean metricUnits;
	static int savedMapSelection;
	public static boolean igpAvailable;
    private static final int ENTRY_GRID_CELL = 22;
    private static final int ENTRY_GRID_CELL_PAD = 2;
    private static final int ENTRY_GRID_TOP_Y = 110;
    private static final int ENTRY_FIELD_Y = 70;




    static int[][] newUnlocks;
    private static int[] intBuffer;
    static int[] pauseMenuItems = new int[7];
    static int prevState;
    static int stateTicks;
    static int stateCounter;
    static boolean[] refreshFlags;
    static boolean stateFlag;
    static int levelPoints;
    static int bonusPoints;
    static int timePoints;
    static int tilePoints;
    static boolean timerRunning;
    private static String savedName;
    private static String savedPhone;
    private static boolean connecting;
    private static int index;
    private static int netStep;
    private static int netStatus;
    static XPlayerClient scoreBoard;
    private static int[] cachedValues;
    static int gold;
    static int currentLevel;
    static int viewX;
    static int viewY;
    static int[] activeItems;
    private static String[][] keyboardChars;
    private static int pressReleaseY;


    static {
        int[] keyOrder = {63, 65, 64, 71, 73, 67, 68, 69};
        menuSizes = new int[]{17, 31, 25, 282, 30};
        glyphIndex = new int[]{17, 31, 25, 30};
        indexMap = new int[]{265, 266};
        stepOffsets = new int[]{4, 8, 12, 16, 5, 9, 10};
        rowValues = new int[19];
        columnValues = new int[19];
        // Rows range from a single entry up to 14 entries, so any reader must check a row's length
        // before indexing into it.
        commandTable = new int[][]{{16, 10, 1, 6, 7, 14, 9, 10, 11, 13}, {36, 2, 1, 2, 12, 16, 17}, {33, 2, 1, 3},
                {34, 2, 1, 5, 5}, {40, 2, 1, 5, 1, 2}, {48}, {47}, {18, 2, 1}, {0}, {19, 2, 1}, {20, 2, 10},
                {21, 2, 10}, {35, 2, 1, -1}, {17, 10, 1, -1, 8}, {29, 2, 1, 15}, {30, 2, 1, 2, 12, 16, 17}, {31, 2, 10},
                {37, 2, 10, 18, 2}, {38, 2, 10, -1}, {41, 2, 10, 5}, {4, 10, 10, 21}, {6, 10, 10, 0},
                {16, 10, 1, 6, 7, 14, 20, 9, 10, 11, 13}, {56}, {57}, {58},
                {16, 10, 1, 6, 7, 14, 20, 9, 10, 11, 23, 24, 25, 13}, {16, 10, 1, 6, 7, 14, 9, 10, 11, 23, 24, 25, 13}};
        // Thirty-one thresholds that rise steadily. They go up in steps of 20000 to 300000, then
        // in steps of 50000 up to 1000000, starting from 0.
        scoreThresholds = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
                240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
                800000, 850000, 900000, 950000, 1000000};
        int[] costsA = {8000, 4000, 2000};
        int[] costsB = {5000, 10000, 25000};
        // Seven rows, and the second column holds each value from 0 to 6 exactly once.
        raceTypes = new int[][]{{122, 4, 216}, {123, 3, 207}, {126, 5, 200}, {124, 2, 206}, {128, 1, 211}, {127, 6, 208},
                {129, 0, 210}};
        // trackCount is taken from the table itself, 6 here, so adding or removing a row keeps the
        // count in step. In every row the first column equals the row index.
        trackCount = (trackInfo = new int[][]{{0, 110, 27, 103, 2}, {1, 112, 27, 102, 1}, {2, 109, 27, 104, 0}, {3, 113, 27, 105, 4},
                {4, 114, 27, 107, 5}, {5, 111, 27, 106, 3}}).length;
        // The first column lists 4, 5, 2, 1, 0, 3, 6, the same order as the first column of
        // carTypes. A row added to either table needs its matching row in the other.
        carSpriteIds = new int[][]{{4, 11}, {5, 12}, {2, 9}, {1, 8}, {0, 7}, {3, 10}, {6, 13}};
        // carCount is taken from the table, 7 here. itemStatus is sized from it further down,
        // so this assignment has to stay ahead of that line.
        carCount = (carTypes = new int[][]{{4, 0, 11, 93, 1, 42, 2, 0}, {5, 5, 12, 92, 10, -1, 0, 16500},
                {2, 15, 9, 97, 5, 43, 0, 114200}, {1, 20, 8, 100, 4, 37, 0, 230000}, {0, 25, 7, 91, 2, 40, 0, 457500},
                {3, 32, 10, 96, 6, 44, 0, 1240000}, {6, 0, 0, 94, 9, 41, 2, 0}}).length;
        resultCategories = new int[][]{{249, -1, 0}, {258, 2, 1}, {259, 4, 3}, {260, 6, 5}, {261, 8, 7}};
        cheatSequence = new int[]{3, 2, 7, 9};
        charCodes = new int[30];
        graphics = null;
        lastTickTime = -1L;
        paused = false;
        running = false;
        frameCounter = 0;
        timer = 0;
        lastFrameTime = 0L;
        elapsedTime = 0L;
        System.currentTimeMillis();
        savedScreen = null;
        packLanguage = -1;
        bgLoaded = false;
        igpEntryY = -1;
        quickRace = false;
        // Vibration starts enabled, and the constructor switches it off when the application
        // descriptor does not turn it on.
        vibrationOn = true;
        vibrationSupported = true;
        // This default survives only when VIBRATIONTIME parses. When it does not, the constructor
        // also clears vibrationSupported.
        vibrationTime = 300;
        boostFlag = false;
        lastTime = 0L;
        tickInterval = 225L;
        hudStep = 0;
        // Five slots of two ints each, all starting at zero.
        particles = new int[5][2];
        refreshNeeded = false;
        introPending = true;
        pauseRequest = false;
        menuVisible = true;
        itemCount = 0;
        lockTimerMax = 90000;
        checkpointIndex = 0;
        lastLockTick = 0L;
        platformId = 0;
        lockImage = null;
        numberBuffer = new byte[30];
        numStart = 0;
        numEnd = 0;
        blinkCounter = 0;
        blinkPhase = 0;
        fadeDone = false;
        rewardValues = new int[]{200, 0, 500, 5, -1000, 10000, 2000};
        glyphCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        spriteUsed = null;
        cameraX = 0;
        cameraY = 0;
        keyRepeat = 50;
        roadColors = new int[][]{{4308209, 5690109, 10676222, 14284543, 10676222, 5690109, 4308209, 5690109, 10676222, 14284543},
                {15552604, 16609670, 16691132, 16767456, 16691132, 16609670, 16609670, 16691132, 16767456, 16691132},
                {6419286, 8715633, 12320431, 14286809, 12320431, 8715633, 8715633, 12320431, 14286809, 12320431}};
        String[] ordinalSuffixes = {"ST", "ND", "RD"};
        nextLaps = 0;
        int[] offsetTriples = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        int[][] neighbourSets = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        // One entry per location: trackCount is set at the top of this block.
        levelProgress = new int[trackCount];
        labelIds = new int[]{115, 116, 118, 120};
        int[] startCounts = {5, 3, 2, 0, 0, 0, 0, 0};
        returnMenuId = -1;
        textX = 120;
        // Ten pairs, and every second value is -1, as are both values of the last three pairs.
        slotRewards = new int[][]{{500, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {-1, -1},
                {-1, -1}, {-1, -1}};
        completionMessagePending = false;
        exitWaiting = false;
        unlockCount = 0;
        itemOffset = 0;
        firstItemRow = -1;
        firstItemCol = -1;
        itemsPerPage = 0;
        unlockSoundPending = false;
        // A 6 × 9 grid in which null marks an empty cell. Row 4 holds only two labels and row 5
        // none, so any code that walks the grid meets nulls.
        menuLabels = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H", "I"},
                {"J", "K", "L", "M", "N", "O", "P", "Q", "R"}, {"S", "T", "U", "V", "W", "X", "Y", "Z", "0"},
                {"1", "2", "3", "4", "5", "6", "7", "8", "9"}, {"_", ".", null, null, null, null, null, null, null},
                {null, null, null, null, null, null, null, null, null}};
        hasSave = false;
        resultsCounted = false;
        loginPending = false;
        selectedIndex = -1;
        int[] levelSteps = {5, 10, 16, 22, 30};
        speedSteps = new int[]{50000, 35000, 15000};
        int[][] rewardPairs = {{30, 45000}, {40, 60000}, {20, 30000}, {0, 0}, {20, 30000}, {30, 45000}};
        locationStarThresholds = new int[][]{{0, 0}, {1, 15}, {2, 25}, {3, 35}, {4, 40}, {5, 45}};
        raceStatus = new byte[6][5];
        // One byte per carTypes row (7 with the current table). It depends on carCount being
        // set above.
        itemStatus = new byte[carCount];
        partStatus = new byte[CWC_MAXITEMS][4];
        menuIds = new int[]{298, 299, 289, 301, 302, 62};
        accountFields = null;
        playerName2 = "";
        playerCode = "";
        inSubMenu = false;
        regionItems = new int[]{291, 290, 292, 293, 294};
        africaCountryItems = new int[]{325, 330};
        asiaCountryItems = new int[]{320, 321, 322, 323, 324, 330};
        easternEuropeCountryItems = new int[]{326, 327, 328, 330};
        europeCountryItems = new int[]{317, 315, 316, 318, 319, 314, 330};
        americaCountryItems = new int[]{329, 330};
        countryNames = new String[]{"Belgium", "Brazil", "China", "France", "Germany", "India", "Italy", "Mexico", "Netherlands",
                "Republic of Korea", "Russian Federation", "Singapore", "South Africa", "Spain", "Taiwan", "Thailand",
                "Ukraine", "United Kingdom", "United States", "Viet Nam"};
        countryCodes = new String[]{"ZA", "CN", "IN", "ID", "SG", "VN", "KZ", "RU", "UA", "BE", "FR", "DE", "IT", "ES", "GB",
                "BR", "OT"};
        // Seventeen entries running 1 to 17, the same count as countryCodes. countryNames holds
        // 20.
        shortCodes = new short[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
        undefinedLabel = "Undefined";
        zeroLabel = "0";
        netPending = false;
        modeMenuItems = new int[]{295, 296};
        bestTotals = new int[]{0, 0, 0, 0, 0};
        // Group lengths are 2, 3 or 4 characters, as on a phone keypad (ABC … PQRS, TUV, WXYZ).
        // Cycling through a group has to wrap at that group's own length.
        charTable = new char[][]{{'-', '_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        char[] letterChars = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
                'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
        char[] punctuationChars = {'.', '-'};
        char[] controlChars = {'\b', '\n', '\u001a'};
        char[][] digitGroups = {{'0', '1', '2', '3', '4', '5', '6'}, {'7', '8', '9'}};
        // Every row has 5 cells, and the unused cells in the last row are null. "<-" is stored as
        // an ordinary two-character label, so anything that tests for it must compare the whole
        // string.
        upperKeyboard = new String[][]{{"A", "B", "C", "D", "E"}, {"F", "G", "H", "I", "J"}, {"K", "L", "M", "N", "O"},
                {"P", "Q", "R", "S", "T"}, {"U", "V", "W", "X", "Y"}, {"Z", "_", "<-", null, null}};
        String[][] letterColumns = {{"z", "U", "B", "K", "F", "A"}, {"-", "V", "Q", "L", "G", "B"},
                {"<-", "W", "R", "M", "H", "C"}, {null, "X", "S", "N", "I", "D"}, {null, "Y", "T", "O", "J", "E"}};
        // This uses the same 5-column layout as upperKeyboard, with "<-" first in the last row and
        // nulls after it.
        digitKeyboard = new String[][]{{"0", "1", "2", "3", "4"}, {"5", "6", "7", "8", "9"}, {"<-", null, null, null, null}};
        String[][] digitColumns = {{"<-", "5", "0"}, {null, "6", "1"}, {null, "7", "2"}, {null, "8", "3"}, {null, "9", "4"}};
        pressX = -1;
        pressY = -1;
        releaseX = -1;
        releaseY = -1;
        pointerHeld = false;
        // The projection: screen offset = world offset * focalLength / depth, with the camera
        // eyeHeight units above the road.
        focalLength = 256;
        eyeHeight = 180;
        // Speed bar colours, bottom to top: the speed, the boost band and the top speed band.
        barColors = new int[][]{{0x00a000, 0x10b010, 0x20c020, 0x30d030, 0x40e040, 0x50f050},
                {0xa0a000, 0xb0b010, 0xc0c020, 0xd0d030, 0xe0e040, 0xf0f050},
                {0xa00000, 0xb01010, 0xc02020, 0xd03030, 0xe04040, 0xf05050}};
    }

    /**
     * This does nothing while vibrationOn is false. Any exception from the display is swallowed,
     * including the IllegalArgumentException that Display.vibrate raises for a negative duration,
     * so a refused vibration never reaches the caller.
     */
    private static void vibrate(int duration) {
        if (vibrationOn) {
            try {
                Display.getDisplay(GloftASP6.instance).vibrate(duration);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    GameCanvas() {
        keyFlags = new byte[20];
        keyState = new byte[20];
        // previousState is assigned after setState(1), so whatever setState writes there is
        // overwritten with -1. Moving these lines would change what the first state sees as its
        // predecessor.
        setState(1);
        previousState = -1;
        pendingState = -1;
        returnState = -1;
        menuPage = 0;
        needsRepaint = true;
        canvasHelper = MenuInput.create(this);
        setFullScreenMode(true);
        soundEngine = new SoundThread();
        // The sound engine runs on its own thread and is started before the descriptor is read, so
        // a failure in the vibration setup below cannot keep it from running.
        new Thread(soundEngine).start();
        // vibration support and duration come from the application descriptor
        try {
            // getAppProperty returns null when the key is absent, and indexOf on null throws a
            // NullPointerException, which the catch below turns into "unsupported". The match is a
            // case-sensitive substring test, so any value containing "true" enables vibration and
            // "TRUE" does not.
            vibrationSupported = GloftASP6.instance.getAppProperty("MVIBRATE").indexOf("true") != -1;
            // If MVIBRATE enabled vibration but VIBRATIONTIME is missing or not a plain integer,
            // parseInt throws and the catch clears vibrationSupported again. A bad duration
            // therefore disables vibration entirely, and vibrationTime keeps the 300 set in the
            // static block.
            vibrationTime = Integer.parseInt(GloftASP6.instance.getAppProperty("VIBRATIONTIME"));
        } catch (Exception e) {
            vibrationSupported = false;
        }
        // Clearing vibrationOn here makes vibrate() do nothing until something sets the flag
        // again, because vibrate() checks only vibrationOn and never vibrationSupported.
        if (!vibrationSupported) {
            vibrationOn = false;
            return;
        }
        try {
            // Reached only when the descriptor enabled vibration. An exception from the test
            // leaves vibrationOn unchanged, so vibration stays switched on.
            testVibration();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * MIDP calls this when the canvas leaves the screen. The game is flagged as paused and
     * pauseGame() runs before any sound call, so an exception from the sound code cannot leave the
     * game running underneath. Every exception from the sound handling is swallowed.
     */
    public void hideNotify() {
        paused = true;
        dialogState = 2;
        pauseGame();
        // stop or pause sound channel 0 depending on its state
        try {
            // An idle channel 0 needs neither stop nor pause.
            if (!FixedMath.isActive(0)) {
                return;
            }
            // Channel states of 7 and above are stopped outright; lower active states are only
            // paused.
            if (FixedMath.soundIds[0] >= 7) {
                FixedMath.stopSound(0);
                return;
            }
            FixedMath.pause(0);
        } catch (Exception e) {}
    }

    /**
     * Runs when the canvas becomes visible again. Key state is cleared so keys held while hidden
     * do not stay pressed, and both frame clocks are reset so the first frame's delta does not
     * include the hidden time.
     */
    public void showNotify() {
        fullRedraw = true;
        showPending = true;
        clearKeyState();
        frameStart = lastFrameTime = System.currentTimeMillis();
        try {
            if (currentState < 52) {
                if (FixedMath.pausedFlags[0] == 0) {
                    FixedMath.playSound(0, 0, 1);
                } else {
                    FixedMath.start(0);
                }
            } else {
                if (currentState >= 67) {
                    if (FixedMath.isPaused(0)) {
                        FixedMath.start(0);
                    }
                }
            }
        } catch (Exception ex) {
        }

        paused = false;
    }

    static void requestExit() {
        currentState = -1;
    }

    /**
     * Main loop. It runs until requestExit makes currentState negative, then stops sound and
     * destroys the app.
     */
    public void run() {
        try {
            setCommandListener(null);
            running = true;
            while (currentState >= 0) {
                // restart the notify cycle after a long stall in these states
                if (System.currentTimeMillis() - lastTickTime > 3000 && lastTickTime != -1
                        && (currentState >= 15 && currentState <= 48 || currentState >= 51 && currentState <= 71)) {
                    this.hideNotify();
                    this.showNotify();
                }
                lastTickTime = System.currentTimeMillis();
                if (!paused) {
                    frameStart = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    // Busy-yields until 66 ms have passed since the frame started, which caps the
                    // loop at about 15 frames per second.
                    while (System.currentTimeMillis() - frameStart < 66) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            graphics.setColor(0xff0000);
            String t = e.toString();
            String s = t.length() > 15 ? t.substring(0, 15) : t;
            String b = t.length() > 17 ? t.substring(16, t.length() - 1) : "";
            graphics.drawString(s, 0, 40, 0);
            graphics.drawString(b, 0, 60, 0);
            graphics.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
        }
        SoundThread.stop();
        soundEngine = null;
        GloftASP6.instance.destroyApp(true);
    }

    public void paint(Graphics g) {
        // blinkPhase alternates 1, 0, so blinkCounter advances on every second paint and wraps to
        // 0 after passing 1000.
        if (++blinkPhase % 2 == 0) {
            blinkCounter++;
        }
        if (blinkPhase == 2) {
            blinkPhase = 0;
        }
        if (blinkCounter > 1000) {
            blinkCounter = 0;
        }

        if (running && !paused) {
            // justShown is true only on the first frame after showNotify.
            justShown = showPending;
            showPending = false;

            frameNow = System.currentTimeMillis();
            timer = (int) (frameNow - lastFrameTime);
            lastFrameTime = frameNow;
            // Caps one frame's delta at 819 ms, so a long stall adds at most 819 to elapsedTime.
            if (timer > 819)
                timer = 819;
            elapsedTime += timer;
            frameCounter++;
            try {
                graphics = g;
                updateAndRender();
            } catch (Exception e) {
                graphics.setColor(0xff0000);
                String t = e.toString();
                String s = t.length() > 15 ? t.substring(0, 15) : t;
                String b = t.length() > 17 ? t.substring(16, t.length() - 1) : "";
                graphics.drawString(s, 0, 40, 0);
                graphics.drawString(b, 0, 60, 0);
                graphics.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
            }

            System.currentTimeMillis();

            // Key state per index: 0 is idle, positive is held for that many frames (saturating at
            // 126), negative is released. keyFlags receives the value before it advances, and a
            // released key returns to 0 one frame later.
            for (int i = 0; i < 20; ++i) {
                keyFlags[i] = keyState[i];
                if (keyState[i] != 0) {
                    if (keyState[i] < 0) {
                        keyState[i] = 0;
                    } else if (keyState[i] < 126) {
                        keyState[i]++;
                        // keys from index 18 on count as released after one frame
                        if (i >= 18) {
                            keyState[i] = (byte) (-keyState[i]);
                        }
                    }
                }
            }
            // A state change sets stateChanged, so firstFrameInState is true for exactly the frame
            // after it.
            firstFrameInState = stateChanged;
            stateChanged = false;
        }

        if (isTrialMode()) {
            if (currentState == 67 && !fullVersion2) {
                // Gaps below 0 or above 500 ms count as 0, so clock jumps and long pauses do not
                // drain checkpointIndex.
                int delta = (int) (System.currentTimeMillis() - lastLockTick);
                lastLockTick = System.currentTimeMillis();
                if (delta < 0 || delta > 500) {
                    delta = 0;
                }
                // When the countdown runs out, the state becomes 12 with 16 pending, and the
                // countdown refills to lockTimerMax.
                if ((checkpointIndex -= delta) <= 0) {
                    try {
                        FixedMath.reset();
                    } catch (Exception ignored) {
                    }

                    setStateWithPending(12, 16);
                    GloftASP6.restartScreen();
                    checkpointIndex = lockTimerMax;
                }
            }
            // Entering state 16 refills the countdown.
            if (currentState == 16) {
                checkpointIndex = lockTimerMax;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        byte key = keyToAction(keyCode);
        // An already held key ignores repeated press events.
        if (keyState[key] > 0) {
            return;
        }
        // Only one key is held at a time: pressing a key releases every other held key.
        for (int j = 0; j < 20; ++j) {
            if (keyState[j] > 0 && key != j) {
                keyState[j] = (byte) (-keyState[j]);
            }
        }
        keyState[key] = 1;
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
        byte key = keyToAction(keyCode);
        if (keyState[key] > 0) {
            keyState[key] = (byte) (-keyState[key]);
        }
    }

    // maps a key code to its index in the key state arrays
    private static byte keyToAction(int keyCode) {
        switch (Math.abs(keyCode)) {
            case Canvas.UP:
                return 11;
            case Canvas.LEFT:
                return 13;
            case Canvas.RIGHT:
                return 14;
            case Canvas.DOWN:
                return 12;
            case 20:
                return 15;
            case 21:
                return 18;
            case 22:
                return 19;
            case Canvas.KEY_POUND:
                return 17;
            case Canvas.KEY_STAR:
                return 16;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 3;
            case Canvas.KEY_NUM3:
                return 4;
            case Canvas.KEY_NUM4:
                return 5;
            case Canvas.KEY_NUM5:
                return 6;
            case Canvas.KEY_NUM6:
                return 7;
            case Canvas.KEY_NUM7:
                return 8;
            case Canvas.KEY_NUM8:
                return 9;
            case Canvas.KEY_NUM9:
                return 10;
            default:
                return 0;
        }
    }

    static void clearKeyState() {
        for (int i = 0; i < 20; i++) {
            keyFlags[i] = 0;
            keyState[i] = 0;
        }
    }

    /**
     * Records the old state as previousState, resets menuPage, and flags a full redraw and the
     * first frame in the new state. States 12 and 49 also zero loadCounter and loadStep.
     */
    static void setState(int newState) {
        previousState = currentState;
        currentState = newState;
        menuPage = 0;
        fullRedraw = true;
        stateChanged = true;

        if (currentState == 12 || currentState == 49) {
            loadCounter = loadStep = 0;
        }

    }

    static void setStateWithPending(int newState, int pending) {
        setState(newState);
        // Stored for applyPendingState, which switches to it later.
        pendingState = pending;
    }

    private static void applyPendingState() {
        setState(pendingState);
    }

    /**
     * setState overwrites previousState with the current state, so two reverts in a row switch
     * back and forth between the same two states.
     */
    private static void revertState() {
        setState(previousState);
    }

    /**
     * raceSetup and itemLevels must be allocated before resetProgress, which writes them. itemLevels
     * takes its row count from carCount, and charCodes and glyphIndex must already exist.
     */
    private static void initGame() {
        FixedMath.closeResource();
        introDone = false;
        careerRace = false;
        active = true;
        sprites = new Sprite[30];
        fonts = new Sprite[2];
        pixelBuffer = new int[20000];
        Sprite.pixels = pixelBuffer;
        raceSetup = new byte[4];
        itemLevels = new byte[carCount][CWC_MAXITEMS];
        counters = new int[14];
        menuSelection = new int[10];
        refreshFlags = new boolean[10];
        savedNodes = new int[10];
        selectionEnabled = true;
        for (int i = 0; i < charCodes.length; i++) {
            // charCodes[i] = i + 32, so entry 0 holds 32 and entry 1 holds 33.
            charCodes[i] = i + 32;
        }
        for (int i = 0; i < glyphIndex.length; i++) {
            glyphIndex[i] = i + 197;
        }

        curveTable = new int[5];
        language = -1;
        FixedMath.init(10, 100);
        isPressed = false;
        soundOn = false;
        slotStates = new byte[6][5];
        bestScores = new int[6][5];
        resetProgress();
        blinkEnabled = true;
    }

    private static void resetProgress() {
        money = 0;
        highScore = 0;
        maxCount = 0;
        moneySpent = 0;
        score = 0;
        fullVersion = false;
        // Clears all 4 entries of raceSetup.
        for (int i = 0; i <= 3; i++) {
            raceSetup[i] = 0;
        }

        hasSave = false;

        for (int i = 0; i < carCount; ++i) {
            for (int j = 0; j < CWC_MAXITEMS; ++j) {
                itemLevels[i][j] = 0;
            }
        }
        animating = true;
        cheatIndex = 0;
        cheatActive = false;
        playerName = null;
    }

    /**
     * packLanguage 1 to 6 loads "/8" to "/13" (language n loads n + 7). Any other value loads "/3".
     */
    public static void loadTextPack() {
        if (packLanguage == 1) {
            FixedMath.load("/8");
        } else if (packLanguage == 2) {
            FixedMath.load("/9");
        } else if (packLanguage == 3) {
            FixedMath.load("/10");
        } else if (packLanguage == 4) {
            FixedMath.load("/11");
        } else if (packLanguage == 5) {
            FixedMath.load("/12");
        } else if (packLanguage == 6) {
            FixedMath.load("/13");
        } else {
            FixedMath.load("/3");
        }
    }

    /**
     * True whenever getGameMode() returns anything other than 1.
     */
    public static boolean isTrialMode() {
        if (((MoMIDlet) GloftASP6.instance).getGameMode() != 1) {
            return true;
        }
        return false;
    }

    /**
     * The options menu (19) leaves out a row: updateOptions draws sound, vibration and language
     * only, and MenuInput lays out its buttons by this.
     */
    static boolean isCompactMenu() {
        return true;
    }

    /**
     * Draws the lock image right-aligned to `right` and vertically centred on centerY. The image
     * is loaded once and cached. If loading fails the cache is cleared, so the next call tries
     * again.
     */
    public static void drawLockIcon(Graphics g, int right, int centerY, int offsetTop) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            int x = right - lockImage.getWidth();
            int y = centerY - (lockImage.getHeight() >> 1);
            if (lockImage != null) {
                g.drawImage(lockImage, x, y, 0);
            }
        } catch (Exception e) {
            lockImage = null;
        }
    }

    public static boolean isSelectKey(int keyCode) {
        // Returns true for key codes 8, 25, 30, 64 and 7, and false otherwise.
        if (keyCode == 8) {
            return true;
        } else if (keyCode == 25 || keyCode == 30 || keyCode == 64 || keyCode == 7) {
            return true;
        }
        return false;
    }

    private static boolean hasSmsCenter() {
        try {
            // If reading the property throws, smscAddress keeps its value from an earlier call.
            smscAddress = System.getProperty("wireless.messaging.sms.smsc");
        } catch (Exception e) {
        }
        if (smscAddress != null && smscAddress.length() > 0) {
            return true;
        }
        return false;
    }

    public static boolean isSupportedPlatform() {
        platformId = MoMIDlet.getPlatform();
        // Only platform ids 7, 8 and 10 are accepted.
        if (platformId != 7 && platformId != 10 && platformId != 8) {
            return false;
        }
        return true;
    }

    /**
     * Sums each attribute over the 9 items, using each item's level from partLevels. Each sum is
     * then scaled by its statScale percentage into 20.12 fixed point. Example: sum 50 at
     * scale 80 gives (50*80 << 12) / 100 = 163840 (40.0). The product sum*scale must stay below
     * 524288, or the shift overflows int.
     */
    static void computeStats(int[] stats, byte[] partLevels) {
        for (int i = 0; i < CWC_MAX_ATTRIBUTES; ++i) {
            stats[i] = 0;
        }
        for (int i = 0; i < CWC_MAXITEMS; ++i) {
            for (int j = 0; j < CWC_MAX_ATTRIBUTES; ++j) {
                stats[j] += statTable[i][partLevels[i]][j];
            }
        }
        for (int i = 0; i < CWC_MAX_ATTRIBUTES; ++i) {
            stats[i] = (stats[i] * statScale[i] << 12) / 100;
        }
    }

    /**
     * Scales value by 1 + stats[statIndex] in 4.12 fixed point. Example: 2048 (0.5) turns 100 into
     * 150. Index 3 is applied with its sign flipped.
     */
    static int applyStat(int value, int statIndex, int[] stats) {
        int num = stats[statIndex];

        if (statIndex == 3) {
            num = -num;
        }
        return value + (value * num >> 12);
    }

    static void loadPreviewParts(int car) {
        // previewParts must hold at least 9 entries.
        for (int i = 0; i < CWC_MAXITEMS; ++i) {
            previewParts[i] = itemLevels[car][i];
        }
    }

    /**
     * Pre-renders frameCount scaled copies of a sprite frame, with an optional overlay frame drawn
     * beneath it. The results are stored per assetId for drawAnimFrame.
     */
    private static void buildComposite(int assetId, int baseSpriteId, int baseFrame, int overlaySpriteId,
            int overlayFrame, int frameCount) {
        int overlayOffsetX = 0, overlayOffsetY = 0;
        int[] bounds = new int[4];
        sprites[baseSpriteId].getBounds(bounds, baseFrame, 0, 0, 0);
        int minX = bounds[0];
        int minY = bounds[1];
        int width = bounds[2] - minX;
        int height = bounds[3] - minY;
        if (overlaySpriteId >= 0) {
            sprites[overlaySpriteId].getBounds(bounds, overlayFrame, 0, 0, 0);
            // The overlay's bounds are shifted by the base's top-left, and the canvas grows to
            // cover both rectangles.
            overlayOffsetX = minX;
            overlayOffsetY = minY;
            bounds[0] += overlayOffsetX;
            bounds[2] += overlayOffsetX;
            bounds[1] += overlayOffsetY;
            bounds[3] += overlayOffsetY;
            if (bounds[0] < minX) {
                width += minX - bounds[0];
                minX = bounds[0];
            }
            if (bounds[1] < minY) {
                height += minY - bounds[1];
                minY = bounds[1];
            }
            if (bounds[2] > minX + width) {
                width = bounds[2] - minX;
            }
            if (bounds[3] > minY + height) {
                height = bounds[3] - minY;
            }
        }
        Image sourceImage = Image.createImage(width, height);
        Graphics sourceGraphics = sourceImage.getGraphics();
        // Magenta is the key colour. The device may store it with reduced depth, so the value read
        // back is compared against getDisplayColor rather than 0xff00ff.
        int keyColor = sourceGraphics.getDisplayColor(0xff00ff) & 0xffffff;
        sourceGraphics.setColor(0xff00ff);
        sourceGraphics.fillRect(0, 0, width, height);
        if (overlaySpriteId >= 0) {
            sprites[overlaySpriteId].drawFrame(sourceGraphics, overlayFrame, -minX + overlayOffsetX, -minY + overlayOffsetY,
                    0);
        }
        sprites[baseSpriteId].drawFrame(sourceGraphics, baseFrame, -minX, -minY, 0);
        // The loop below samples pixelBuffer as the composite's pixels, so width*height must not
        // exceed its 20000 entries.
        shiftImagePixels(sourceImage, pixelBuffer, 0, width, 0, 0, width, height);
        System.gc();
        int[] scaledPixels = new int[width * height];
        byte[] offsets = new byte[frameCount << 1];
        Image[] scaledImages = new Image[frameCount];
        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
            // Frame i is drawn at (i+1)/frameCount of full size in 4.12 fixed point, so the last
            // frame is full size. Example: with 4 frames the scales are 1024, 2048, 3072 and 4096.
            int scale = ((frameIndex + 1) << 12) / frameCount;
            int scaledWidth = (width * scale) >> 12;
            int scaledHeight = (height * scale) >> 12;
            if (scaledWidth < 1)
                scaledWidth = 1;
            if (scaledHeight < 1)
                scaledHeight = 1;
            // The draw offsets are stored as bytes, so scaled bounds must stay within -128..127.
            offsets[frameIndex << 1] = (byte) ((minX * scale) >> 12);
            offsets[(frameIndex << 1) + 1] = (byte) ((minY * scale) >> 12);
            for (int y = 0; y < scaledHeight; y++) {
                for (int x = 0; x < scaledWidth; x++) {
                    // Nearest-neighbour sampling about the image centre, clamped to the source
                    // edges.
                    int sourceX = (((x - (scaledWidth >> 1)) << 12) / scale) + (width >> 1);
                    int sourceY = (((y - (scaledHeight >> 1)) << 12) / scale) + (height >> 1);
                    if (sourceX < 0)
                        sourceX = 0;
                    if (sourceX >= width)
                        sourceX = width - 1;
                    if (sourceY < 0)
                        sourceY = 0;
                    if (sourceY >= height)
                        sourceY = height - 1;
                    int pixel = pixelBuffer[sourceX + (sourceY * width)];
                    // Key-colour pixels are written as 0xff00ff, whose zero alpha byte makes them
                    // transparent in createRGBImage with alpha processing on.
                    if ((pixel & 0xffffff) == keyColor)
                        pixel = 0xff00ff;
                    scaledPixels[x + (y * scaledWidth)] = pixel;
                }
            }
            scaledImages[frameIndex] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
        }
        animOffsets[assetId] = offsets;
        animFrames[assetId] = scaledImages;
        System.gc();
    }

    /**
     * scale is in 4.12 fixed point and capped at 0x1000. It must be at least 1, or index becomes
     * -1. Example with 4 frames: 0x1000 gives (16384-1) >> 12 = 3, and 0x800 gives 8191 >> 12 = 1.
     * Returns the index of the frame it drew.
     */
    static int drawAnimFrame(int assetId, int scale, int posX, int posY, int transformIndex) {
        Image[] frames = animFrames[assetId];
        if (scale > 0x1000)
            scale = 0x1000;
        int index = (frames.length * scale - 1) >> 12;
        int arrayIndex = index << 1;
        byte[] offsets = animOffsets[assetId];
        int x = posX + offsets[arrayIndex];
        int y = posY + offsets[arrayIndex + 1];
        Image frame = frames[index];
        graphics.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), Sprite.transforms[transformIndex], x, y, 0);
        return index;
    }

    /**
     * Trims the rectangle to the current clip, and draws nothing if it lies wholly outside.
     */
    static void fillClippedRect(int x, int y, int width, int height) {
        int clipX1 = graphics.getClipX();
        int clipX2 = clipX1 + graphics.getClipWidth();
        int clipY1 = graphics.getClipY();
        int clipY2 = clipY1 + graphics.getClipHeight();

        if (x >= clipX2 || (x + width) < clipX1 || y >= clipY2 || (y + height) < clipY1) {
            return;
        }
        if (x < clipX1) {
            int offset = clipX1 - x;
            x += offset;
            width -= offset;
        }
        if ((x + width) >= clipX2) {
            width -= (x + width) - clipX2;
        }
        if (y < clipY1) {
            int offset = clipY1 - y;
            y += offset;
            height -= offset;
        }
        if ((y + height) >= clipY2) {
            height -= (y + height) - clipY2;
        }
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Same trimming, but against the fixed playfield: x from 0 to 240, y from PLAY_AREA_Y to 320.
     */
    private static void fillClippedPlayfieldRect(int x, int y, int width, int height) {
        if (x >= SCREEN_WIDTH || (x + width) < 0 || y >= SCREEN_HEIGHT || (y + height) < PLAY_AREA_Y) {
            return;
        }
        if (x < 0) {
            int offset = 0 - x;
            x += offset;
            width -= offset;
        }
        if ((x + width) >= SCREEN_WIDTH) {
            width -= (x + width) - SCREEN_WIDTH;
        }
        if (y < PLAY_AREA_Y) {
            int offset = PLAY_AREA_Y - y;
            y += offset;
            height -= offset;
        }
        if ((y + height) >= SCREEN_HEIGHT) {
            height -= (y + height) - SCREEN_HEIGHT;
        }
        graphics.fillRect(x, y, width, height);
    }

    static void fillClippedTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int minY = Math.min(y1, Math.min(y2, y3));
        int maxY = Math.max(y1, Math.max(y2, y3));
        int minX = Math.min(x1, Math.min(x2, x3));
        int maxX = Math.max(x1, Math.max(x2, x3));
        // Triangles with two coincident vertices are not drawn.
        if ((x2 == x1 && y2 == y1) || (x3 == x1 && y3 == y1) || (x3 == x2 && y3 == y2))
            return;
        if (maxX < 0) {
            return;
        }
        if (minX > SCREEN_WIDTH) {
            return;
        }
        if (maxY < PLAY_AREA_Y) {
            return;
        }
        if (minY > SCREEN_HEIGHT) {
            return;
        }
        // A zero cross product means the three points are collinear, so nothing is drawn.
        if ((x2 - x1) * (y3 - y1) == (x3 - x1) * (y2 - y1))
            return;
        // If any vertex leaves the playfield, only x values past the right edge are pulled in to
        // SCREEN_WIDTH - 1, and the triangle is drawn directly.
        if (y1 < PLAY_AREA_Y || y2 < PLAY_AREA_Y || y3 < PLAY_AREA_Y || y1 > SCREEN_HEIGHT || y2 > SCREEN_HEIGHT
                || y3 > SCREEN_HEIGHT || x1 < 0 || x2 < 0 || x3 < 0 || x1 > SCREEN_WIDTH || x2 > SCREEN_WIDTH
                || x3 > SCREEN_WIDTH) {
            if (x1 > SCREEN_WIDTH)
                x1 = SCREEN_WIDTH - 1;
            if (x2 > SCREEN_WIDTH)
                x2 = SCREEN_WIDTH - 1;
            if (x3 > SCREEN_WIDTH)
                x3 = SCREEN_WIDTH - 1;
            fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        // Bits 0, 1 and 2 mark vertices 1, 2 and 3 past the left edge in leftOut, or past the right
        // edge in rightOut.
        int leftOut = 0, rightOut = 0;
        if (x1 < 0) {
            leftOut = 1;
        } else if (x1 >= SCREEN_WIDTH) {
            rightOut = 1;
        }
        if (x2 < 0) {
            leftOut |= 2;
        } else if (x2 >= SCREEN_WIDTH) {
            rightOut |= 2;
        }
        if (x3 < 0) {
            leftOut |= 4;
        } else if (x3 >= SCREEN_WIDTH) {
            rightOut |= 4;
        }
        // When two vertices are outside, each slides along its edge toward the third vertex until
        // it meets the boundary. Example: (-10,50) toward (30,90) becomes (0,60). With all three
        // outside, nothing is drawn.
        switch (leftOut) {
            case 3: /* 011 */
                y1 += (y3 - y1) * (0 - x1) / (x3 - x1);
                y2 += (y3 - y2) * (0 - x2) / (x3 - x2);
                x1 = x2 = 0;
                break;
            case 5: /* 101 */
                y1 += (y2 - y1) * (0 - x1) / (x2 - x1);
                y3 += (y2 - y3) * (0 - x3) / (x2 - x3);
                x1 = x3 = 0;
                break;
            case 6: /* 110 */
                y2 += (y1 - y2) * (0 - x2) / (x1 - x2);
                y3 += (y1 - y3) * (0 - x3) / (x1 - x3);
                x2 = x3 = 0;
                break;
            case 7: /* 111 */
                return;
        }
        switch (rightOut) {
            case 3: /* 011 */
                y1 += (y3 - y1) * (SCREEN_WIDTH - (x1) - 1) / (x3 - x1);
                y2 += (y3 - y2) * (SCREEN_WIDTH - (x2) - 1) / (x3 - x2);
                x1 = x2 = SCREEN_WIDTH - 1;
                break;
            case 5: /* 101 */
                y1 += (y2 - y1) * (SCREEN_WIDTH - (x1) - 1) / (x2 - x1);
                y3 += (y2 - y3) * (SCREEN_WIDTH - (x3) - 1) / (x2 - x3);
                x1 = x3 = SCREEN_WIDTH - 1;
                break;
            case 6: /* 110 */
                y2 += (y1 - y2) * (SCREEN_WIDTH - (x2) - 1) / (x1 - x2);
                y3 += (y1 - y3) * (SCREEN_WIDTH - (x3) - 1) / (x1 - x3);
                x2 = x3 = SCREEN_WIDTH - 1;
                break;
            case 7: /* 111 */
                return;
        }
        // The same edge-sliding is applied against the top of the playfield and the bottom of the
        // screen.
        int topOut = 0, bottomOut = 0;
        if (y1 < PLAY_AREA_Y) {
            topOut = 1;
        } else if (y1 >= SCREEN_HEIGHT) {
            bottomOut = 1;
        }
        if (y2 < PLAY_AREA_Y) {
            topOut |= 2;
        } else if (y2 >= SCREEN_HEIGHT) {
            bottomOut |= 2;
        }
        if (y3 < PLAY_AREA_Y) {
            topOut |= 4;
        } else if (y3 >= SCREEN_HEIGHT) {
            bottomOut |= 4;
        }
        switch (topOut) {
            case 3: /* 011 */
                x1 += (x3 - x1) * (PLAY_AREA_Y - y1) / (y3 - y1);
                x2 += (x3 - x2) * (PLAY_AREA_Y - y2) / (y3 - y2);
                y1 = y2 = PLAY_AREA_Y;
                break;
            case 5: /* 101 */
                x1 += (x2 - x1) * (PLAY_AREA_Y - y1) / (y2 - y1);
                x3 += (x2 - x3) * (PLAY_AREA_Y - y3) / (y2 - y3);
                y1 = y3 = PLAY_AREA_Y;
                break;
            case 6: /* 110 */
                x2 += (x1 - x2) * (PLAY_AREA_Y - y2) / (y1 - y2);
                x3 += (x1 - x3) * (PLAY_AREA_Y - y3) / (y1 - y3);
                y2 = y3 = PLAY_AREA_Y;
                break;
            case 7: /* 111 */
                return;
        }
        switch (bottomOut) {
            case 3: /* 011 */
                x1 += (x3 - x1) * (SCREEN_HEIGHT - (y1) - 1) / (y3 - y1);
                x2 += (x3 - x2) * (SCREEN_HEIGHT - (y2) - 1) / (y3 - y2);
                y1 = y2 = SCREEN_HEIGHT - 1;
                break;
            case 5: /* 101 */
                x1 += (x2 - x1) * (SCREEN_HEIGHT - (y1) - 1) / (y2 - y1);
                x3 += (x2 - x3) * (SCREEN_HEIGHT - (y3) - 1) / (y2 - y3);
                y1 = y3 = SCREEN_HEIGHT - 1;
                break;
            case 6: /* 110 */
                x2 += (x1 - x2) * (SCREEN_HEIGHT - (y2) - 1) / (y1 - y2);
                x3 += (x1 - x3) * (SCREEN_HEIGHT - (y3) - 1) / (y1 - y3);
                y2 = y3 = SCREEN_HEIGHT - 1;
                break;
            case 7: /* 111 */
                return;
        }
        fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Small triangles are drawn as a fan of lines from the third corner.
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int minX = Math.min(Math.min(x1, x2), x3);
        int minY = Math.min(Math.min(y1, y2), y3);
        int maxX = Math.max(Math.max(x1, x2), x3);
        int maxY = Math.max(Math.max(y1, y2), y3);
        int boxWidth = maxX - minX;
        int boxHeight = maxY - minY;
        if (boxWidth >= 6 && boxHeight >= 6 && boxWidth * boxHeight >= 36) {
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        // The first two corners form the edge that is stepped along; when they coincide, a single
        // line is the whole shape.
        int dx = x1 > x2 ? x1 - x2 : x2 - x1;
        int dy = y1 > y2 ? y1 - y2 : y2 - y1;
        if (dx == 0 && dy == 0) {
            graphics.drawLine(x1, y1, x3, y3);
            return;
        }
        // The loop steps one pixel along the longer axis of that edge, so the fan leaves no gaps.
        // Here dx > dy >= 0, so x1 differs from x2 and the division is defined; in the other
        // branch dy is nonzero for the same reason.
        if (dx > dy) {
            for (int step = 0; step <= dx; step++) {
                graphics.drawLine(x1 + (x1 < x2 ? step : -step),
                        y1 + (x1 < x2 ? step * (y1 - y2) / (x1 - x2) : -step * (y1 - y2) / (x1 - x2)), x3, y3);
            }
        } else {
            for (int step = 0; step <= dy; step++) {
                graphics.drawLine(x1 + (y1 < y2 ? step * (x1 - x2) / (y1 - y2) : -step * (x1 - x2) / (y1 - y2)),
                        y1 + (y1 < y2 ? step : -step), x3, y3);
            }
        }
    }

    // Builds the number right-aligned in numberBuffer, followed by an optional suffix text.
    private static int drawNumber(int value, int suffixId, int unused, int font, int x, int y, int anchor) {
        int decimalPos = 0;
        int digitCount = 0;
        boolean negative = false;
        if (value < 0) {
            value = -value;
            negative = true;
        }
        // Text is built from the end of the buffer backwards: the suffix first, then the digits,
        // lowest digit first.
        int pos = numberBuffer.length - 1;
        if (suffixId >= 0) {
            byte[] suffix = FixedMath.getTextBytes(suffixId);
            int length = suffix.length;
            pos -= length;
            System.arraycopy(suffix, 0, numberBuffer, pos + 1, length);
        }
        do {
            digitCount++;
            numberBuffer[pos--] = (byte) (value % 10 + 48);
            value /= 10;
            if (decimalPos == digitCount) {
                numberBuffer[pos--] = 46;
            }
            // Thousands separator for these suffixes
            if (value > 0 && (suffixId == 262 || suffixId == 110) && digitCount % 3 == 0) {
                numberBuffer[pos--] = 32;
            }
        } while (pos >= 0 && value > 0);
        if (negative && pos >= 0) {
            numberBuffer[pos--] = 45;
        }
        numStart = pos + 1;
        numEnd = numberBuffer.length;
        // The draw range covers only the filled tail of the buffer and is reset to -1 right
        // afterwards; the width measured by the draw is returned.
        Sprite.rangeStart = numStart;
        Sprite.rangeEnd = numEnd;
        drawUtfText(numberBuffer, font, x, y, anchor);
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        return Sprite.textWidth;
    }

    // Returns the index where the line starting at start must break to fit maxWidth.
    private static int findLineBreak(String text, int font, int start, int maxWidth) {
        int pos = start;
        int length = text.length();
        boolean inWord = true;
        int width = 0;
        int breakPos = pos;
        int wordStart = pos;
        while (width < maxWidth) {
            // A backslash followed by a digit is a two-character escape. It always starts a new
            // line unless it is at index 0, where it is skipped.
            if (pos + 1 < length && text.charAt(pos) == '\\' && text.charAt(pos + 1) >= '0'
                    && text.charAt(pos + 1) <= '9') {
                if (pos != 0) {
                    return pos;
                }
                pos += 2;
            }
            if (pos != length && text.charAt(pos) != '\n') {
                if (inWord) {
                    if (text.charAt(pos) == ' ') {
                        fonts[font].measure(text, wordStart, pos);
                        if ((width += Sprite.textWidth) >= maxWidth) {
                            // If the first word alone is too wide, the line breaks after it anyway
                            // so that wrapping always advances.
                            if (breakPos == start) {
                                breakPos = pos;
                            }
                            return breakPos;
                        }
                        breakPos = pos;
                        inWord = false;
                        continue;
                    }
                    pos++;
                    continue;
                }
                if (text.charAt(pos) == ' ') {
                    // Each space between words adds the font's metrics[3] to the width.
                    width += fonts[font].metrics[3];
                    pos++;
                    continue;
                }
                wordStart = pos;
                inWord = true;
                continue;
            }
            if (inWord) {
                fonts[font].measure(text, wordStart, pos);
                width += Sprite.textWidth;
            }
            // At a newline or the end of the text, the break falls there if the last word fits or
            // if there is no earlier break.
            if (width < maxWidth || breakPos == start) {
                breakPos = pos;
            }
            return breakPos;
        }
        return breakPos;
    }

    /**
     * Returns null if the bytes cannot be decoded or encoded as UTF-8.
     */
    static final byte[] wrapTextBytes(byte[] data, int font, int maxWidth) {
        try {
            return wrapText(new String(data, "UTF-8"), font, maxWidth).getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // Inserts line breaks so that every line fits maxWidth.
    static final String wrapText(String text, int font, int maxWidth) {
        int start = 0;
        int length = text.length();
        String result = new String(text);
        while (start < length) {
            int breakPos;
            // A break at the current start on a backslash would repeat forever, so the scan moves
            // on by one character.
            if ((breakPos = findLineBreak(result, font, start, maxWidth)) == start && result.charAt(breakPos) == '\\') {
                start++;
                continue;
            }
            // If no progress is possible, the rest of the text stays on this line and the loop
            // ends.
            if (breakPos == start && result.charAt(breakPos) != '\n') {
                breakPos = length;
            }
            if (breakPos < length) {
                // A break before an escape keeps the backslash: a newline is inserted in front of
                // it, and breakPos moves past the inserted character. Otherwise the character at
                // the break (a space or newline) becomes the newline.
                if (result.charAt(breakPos) == '\\') {
                    result = new StringBuffer().append(result.substring(0, breakPos)).append('\n').append('\\')
                            .append(result.substring(breakPos + 1)).toString();
                    breakPos++;
                    length++;
                } else {
                    result = new StringBuffer().append(result.substring(0, breakPos)).append('\n')
                            .append(result.substring(breakPos + 1)).toString();
                }
            }
            start = breakPos + 1;
        }
        return result;
    }

    // Text wider than the box is clipped and shifted by blinkCounter.
    private static void drawClippedText(String text, int font, int x, int y, int width, int anchor) {
        fonts[font].measure(text, 0, text.length());
        int overflow = Sprite.textWidth - width;
        int offset = 0;
        // A horizontally centred anchor shifts the clip box left by half its width.
        if ((anchor & Graphics.HCENTER) != 0) {
            offset = width / 2;
        }
        if (overflow < 0) {
            drawText(text, font, x, y, anchor);
            return;
        }
        graphics.setClip(x - offset, 0, width, SCREEN_HEIGHT);
        // The scroll offset wraps to 0 once the whole text plus one box width has passed.
        if (blinkCounter > overflow + width) {
            blinkCounter = 0;
        }
        drawText(text, font, x - blinkCounter + width / 2, y, anchor);
        // The clip is restored to the full 240x320 screen.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    static final void drawResText(int textId, int font, int x, int y, int anchor) {
        fonts[font].drawString(graphics, FixedMath.getText(textId), x, y, anchor, false);
    }

    static final void drawResTextOpt(int textId, int font, int x, int y, int anchor, boolean flag) {
        fonts[font].drawString(graphics, FixedMath.getText(textId), x, y, anchor, false);
    }

    static final void drawText(String text, int font, int x, int y, int anchor) {
        fonts[font].drawString(graphics, text, x, y, anchor, false);
    }

    static final void drawTextOpt(String text, int font, int x, int y, int anchor, boolean flag) {
        fonts[font].drawString(graphics, text, x, y, anchor, false);
    }

    static final void drawUtfText(byte[] data, int font, int x, int y, int anchor) {
        try {
            fonts[font].drawString(graphics, new String(data, "UTF-8"), x, y, anchor, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final int drawUtfParagraph(byte[] data, int font, int x, int y, int anchor) {
        try {
            return fonts[font].drawParagraph(graphics, new String(data, "UTF-8"), x, y, anchor);
        } catch (Exception e) {
            return 0;
        }
    }

    // Always centred on the screen; x and anchor are ignored.
    static final int drawParagraphCentered(String text, int font, int x, int y, int anchor) {
        // 120 is half the 240-pixel screen width.
        return fonts[font].drawParagraph(graphics, text, 120, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    static boolean saveGame() {
        RecordStore store = null;
        try {
            byte[] data = new byte[RecordLayout.recordSize];
            store = RecordStore.openRecordStore("a4", true);
            // Record format version
            data[0] = 1;
            data[1] = (byte) language;
            data[2] = (byte) packLanguage;
            data[3] = (byte) (animating ? 1 : 0);
            data[7] = (byte) podiumFlags;
            data[4] = (byte) (soundOn ? 1 : 0);
            data[5] = (byte) (vibrationOn ? 1 : 0);
            data[6] = (byte) (hasSave ? 1 : 0);
            data[8] = (byte) (blinkEnabled ? 1 : 0);
            for (int i = 0; i < slotStates.length; i++) {
                System.arraycopy(slotStates[i], 0, data, 9 + i * 5, 5);
            }
            // Ints are stored big-endian
            for (int i = 0; i < bestScores.length; i++) {
                for (int j = 0; j < bestScores[i].length; j++) {
                    // The shift binds after the addition, so each score sits at 39 + (i *
                    // rowLength + j) * 4; for example i=1, j=2 with rows of 5 gives offset 67.
                    // Load reads the same positions.
                    data[39 + (i * bestScores[i].length + j << 2)] = (byte) (bestScores[i][j] >> 24);
                    data[39 + (i * bestScores[i].length + j << 2) + 1] = (byte) (bestScores[i][j] >>> 16);
                    data[39 + (i * bestScores[i].length + j << 2) + 2] = (byte) (bestScores[i][j] >>> 8);
                    data[39 + (i * bestScores[i].length + j << 2) + 3] = (byte) bestScores[i][j];
                }
            }
            for (int i = 0; i < bestTotals.length; i++) {
                data[RecordLayout.bestTotalsOffset + (i << 2)] = (byte) (bestTotals[i] >> 24);
                data[RecordLayout.bestTotalsOffset + (i << 2) + 1] = (byte) (bestTotals[i] >>> 16);
                data[RecordLayout.bestTotalsOffset + (i << 2) + 2] = (byte) (bestTotals[i] >>> 8);
                data[RecordLayout.bestTotalsOffset + (i << 2) + 3] = (byte) bestTotals[i];
            }
            for (int i = 0; i < carCount; i++) {
                System.arraycopy(itemLevels[i], 0, data, 159 + i * CWC_MAXITEMS, CWC_MAXITEMS);
            }
            for (int i = 0; i < CWC_MAXITEMS; i++) {
                System.arraycopy(partStatus[i], 0, data, RecordLayout.partStatusOffset + (i << 2), 4);
            }
            for (int i = 0; i < raceStatus.length; i++) {
                System.arraycopy(raceStatus[i], 0, data, RecordLayout.raceStatusOffset + i * raceStatus[i].length,
                        raceStatus[i].length);
            }
            System.arraycopy(itemStatus, 0, data, RecordLayout.itemStatusOffset, RecordLayout.itemStatusLength);
            data[RecordLayout.highScoreOffset] = (byte) (highScore >> 24);
            data[RecordLayout.highScoreOffset + 1] = (byte) (highScore >>> 16);
            data[RecordLayout.highScoreOffset + 2] = (byte) (highScore >>> 8);
            data[RecordLayout.highScoreOffset + 3] = (byte) highScore;
            data[RecordLayout.moneyOffset] = (byte) (money >> 24);
            data[RecordLayout.moneyOffset + 1] = (byte) (money >>> 16);
            data[RecordLayout.moneyOffset + 2] = (byte) (money >>> 8);
            data[RecordLayout.moneyOffset + 3] = (byte) money;
            data[RecordLayout.moneySpentOffset] = (byte) (moneySpent >> 24);
            data[RecordLayout.moneySpentOffset + 1] = (byte) (moneySpent >>> 16);
            data[RecordLayout.moneySpentOffset + 2] = (byte) (moneySpent >>> 8);
            data[RecordLayout.moneySpentOffset + 3] = (byte) moneySpent;
            data[RecordLayout.scoreOffset] = (byte) (score >> 24);
            data[RecordLayout.scoreOffset + 1] = (byte) (score >>> 16);
            data[RecordLayout.scoreOffset + 2] = (byte) (score >>> 8);
            data[RecordLayout.scoreOffset + 3] = (byte) score;
            // An empty or null name leaves the length byte at 0, so loading restores an empty
            // name.
            if (playerName != null && playerName.length() > 0) {
                data[RecordLayout.playerNameOffset] = (byte) playerName.length();
                System.arraycopy(playerName.getBytes(), 0, data, RecordLayout.playerNameOffset + 1,
                        playerName.length());
            }
            System.arraycopy(raceSetup, 0, data, RecordLayout.raceSetupOffset, 4);
            data[RecordLayout.fullVersionOffset] = (byte) (fullVersion ? 1 : 0);
            // Only record 1 is ever used. Overwriting an existing record returns true; the first
            // save adds the record with the values built above, resets the in-memory state
            // afterwards, and returns false.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
                return true;
            }
            resetSaveData();
            store.addRecord(data, 0, data.length);
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    private static boolean loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("a4", true);
            byte[] data = null;
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            // rowDone is cleared before the record is read so that it is defined even when no
            // record exists or loading throws.
            rowDone = new boolean[10];
            for (int i = 0; i < 10; i++) {
                rowDone[i] = false;
            }
            // A record of any other size is treated as missing. A version byte other than 1 leaves
            // every field unchanged but still rebuilds rowDone and returns true.
            if (data != null && data.length == RecordLayout.recordSize) {
                if (data[0] == 1) {
                    language = data[1];
                    packLanguage = data[2];
                    animating = data[3] != 0;
                    soundOn = data[4] != 0;
                    // Without vibration support the stored choice is ignored and vibrationOn keeps
                    // its current value.
                    if (vibrationSupported) {
                        vibrationOn = data[5] != 0;
                    }
                    hasSave = data[6] != 0;
                    podiumFlags = data[7];
                    blinkEnabled = data[8] != 0;
                    for (int i = 0; i < slotStates.length; i++) {
                        System.arraycopy(data, 9 + i * 5, slotStates[i], 0, 5);
                    }
                    for (int i = 0; i < bestTotals.length; i++) {
                        bestTotals[i] = (data[RecordLayout.bestTotalsOffset + (i << 2)] & 0xff) << 24
                                | (data[RecordLayout.bestTotalsOffset + (i << 2) + 1] & 0xff) << 16
                                | (data[RecordLayout.bestTotalsOffset + (i << 2) + 2] & 0xff) << 8
                                | data[RecordLayout.bestTotalsOffset + (i << 2) + 3] & 0xff;
                    }
                    for (int i = 0; i < bestScores.length; i++) {
                        for (int j = 0; j < bestScores[i].length; j++) {
                            bestScores[i][j] = (data[39 + (i * bestScores[i].length + j << 2)] & 0xff) << 24
                                    | (data[39 + (i * bestScores[i].length + j << 2) + 1] & 0xff) << 16
                                    | (data[39 + (i * bestScores[i].length + j << 2) + 2] & 0xff) << 8
                                    | data[39 + (i * bestScores[i].length + j << 2) + 3] & 0xff;
                        }
                    }
                    for (int i = 0; i < carCount; i++) {
                        System.arraycopy(data, 159 + i * CWC_MAXITEMS, itemLevels[i], 0, CWC_MAXITEMS);
                    }
                    for (int i = 0; i < CWC_MAXITEMS; i++) {
                        System.arraycopy(data, RecordLayout.partStatusOffset + (i << 2), partStatus[i], 0, 4);
                    }
                    for (int i = 0; i < raceStatus.length; i++) {
                        System.arraycopy(data, RecordLayout.raceStatusOffset + i * raceStatus[i].length, raceStatus[i],
                                0, raceStatus[i].length);
                    }
                    System.arraycopy(data, RecordLayout.itemStatusOffset, itemStatus, 0,
                            RecordLayout.itemStatusLength);
                    highScore = (data[RecordLayout.highScoreOffset] & 0xff) << 24
                            | (data[RecordLayout.highScoreOffset + 1] & 0xff) << 16
                            | (data[RecordLayout.highScoreOffset + 2] & 0xff) << 8
                            | data[RecordLayout.highScoreOffset + 3] & 0xff;
                    money = (data[RecordLayout.moneyOffset] & 0xff) << 24
                            | (data[RecordLayout.moneyOffset + 1] & 0xff) << 16
                            | (data[RecordLayout.moneyOffset + 2] & 0xff) << 8
                            | data[RecordLayout.moneyOffset + 3] & 0xff;
                    moneySpent = (data[RecordLayout.moneySpentOffset] & 0xff) << 24
                            | (data[RecordLayout.moneySpentOffset + 1] & 0xff) << 16
                            | (data[RecordLayout.moneySpentOffset + 2] & 0xff) << 8
                            | data[RecordLayout.moneySpentOffset + 3] & 0xff;
                    score = (data[RecordLayout.scoreOffset] & 0xff) << 24
                            | (data[RecordLayout.scoreOffset + 1] & 0xff) << 16
                            | (data[RecordLayout.scoreOffset + 2] & 0xff) << 8
                            | data[RecordLayout.scoreOffset + 3] & 0xff;
                    byte nameLength;
                    byte[] nameBytes = new byte[nameLength = data[RecordLayout.playerNameOffset]];
                    System.arraycopy(data, RecordLayout.playerNameOffset + 1, nameBytes, 0, nameLength);
                    playerName = new String(nameBytes);
                    System.arraycopy(data, RecordLayout.raceSetupOffset, raceSetup, 0, 4);
                    fullVersion = data[RecordLayout.fullVersionOffset] != 0;
                }
                rowDone = new boolean[10];
                for (int i = 0; i < 10; i++) {
                    rowDone[i] = GarageRenderer.isUnlocked(i);
                }
                return true;
            }
            // With no usable record, the defaults are restored and written at once, so the next
            // load finds a record; the caller gets false.
            resetSaveData();
            saveGame();
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    static int getRaceStatus(int row, int col, byte query) {
        switch (query) {
            case 0:
                if (raceStatus[row][col] == 0) {
                    return 1;
                }
                return 0;
            case 1:
                if (raceStatus[row][col] == 1) {
                    return 1;
                }
                return 0;
            case 2:
                if (raceStatus[row][col] >= 2) {
                    return 1;
                }
                return 0;
            // Stored values from 2 upward carry a level: the result is value - 2, but above 10 it
            // is value - 10. For example 5 gives 3 and 13 gives 3.
            case 8:
                {
                    int level;
                    if ((level = raceStatus[row][col] - 2) < 0) {
                        return 0;
                    }
                    int extra;
                    if ((extra = raceStatus[row][col] - 10) > 0) {
                        return extra;
                    }
                    return level;
                }
            case 11:
                if (raceStatus[row][col] >= 11) {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * A plain state (below 8) replaces the cell only while it holds 0 or 1, so a levelled cell is
     * not downgraded. A levelled state only raises the cell, for example 4 becomes 6 but 6 stays
     * at 6. force overrides both checks.
     */
    static void setRaceStatus(int row, int col, byte state, byte level, boolean force) {
        if (state < 8) {
            if (force || raceStatus[row][col] < 2) {
                raceStatus[row][col] = state;
                return;
            }
        } else {
            if (force || raceStatus[row][col] < level) {
                raceStatus[row][col] = level;
            }
        }
    }

    private static void resetSaveData() {
        for (int i = 0; i < slotStates.length; i++) {
            for (int j = 0; j < slotStates[i].length; j++) {
                // bestScores is cleared with slotStates' row lengths, so both arrays must have the
                // same shape.
                slotStates[i][j] = -1;
                bestScores[i][j] = -1;
            }
        }
        for (int i = 0; i < itemStatus.length; i++) {
            itemStatus[i] = (byte) carTypes[i][6];
        }
        for (int i = 0; i < raceStatus.length; i++) {
            for (int j = 0; j < raceStatus[i].length; j++) {
                setRaceStatus(i, j, (byte) 0, (byte) 0, true);
            }
        }
        for (int i = 0; i < partStatus.length; i++) {
            for (int j = 0; j < partStatus[i].length; j++) {
                // Rows 0 and 1, and column 0 of every row, start at 2; all other flags start at 0.
                if (i != 0 && i != 1 && j != 0) {
                    partStatus[i][j] = 0;
                } else {
                    partStatus[i][j] = 2;
                }
            }
        }
        // The first two cells of row 0 start in state 1; every other cell is 0.
        for (int j = 0; j < 2; j++) {
            setRaceStatus(0, j, (byte) 1, (byte) 0, true);
        }
    }

    private static void addReward(int rewardType, int energy, int counterIndex, int extraCounter, boolean bonus) {
        int value = rewardValues[rewardType];
        // energy is scaled by energyRate as 12-bit fixed point (4096 = 1.0) and the result is
        // capped at 4096. For example energy 1536 with a rate of 2048 adds 768.
        if ((cursorPos += energy * energyRate >> 12) > 4096) {
            cursorPos = 4096;
        }
        dirtyFlags |= 0x80000;
        // Bonus rewards are held in bonusPending with a fresh timer instead of going straight into
        // coinTotal.
        if (bonus) {
            bonusPending += value;
            bonusPendingTimer = 8192;
        } else {
            dirtyFlags |= 0x40;
            coinTotal += value;
        }
        comboCount2 += 15;
        counters[counterIndex] += value;
        if (extraCounter >= 0) {
            counters[extraCounter]++;
        }
    }

    // Rising "+value" text for the last reward.
    static void drawRewardPopup(int x, int y) {
        for (int i = 0; i < 1; i++) {
            if (floatTimers[0] > 0) {
                // floatTimers counts down from 4096, and the text rises up to 30 pixels; at 2048
                // it is 15 pixels up.
                int rise = (4096 - floatTimers[0]) * 30 / 4096;
                fonts[1].palette = 0;
                drawText(new StringBuffer().append("+").append(rewardValues[floatTypes[0]]).toString(), 1, x,
                        y - rise, Graphics.TOP | Graphics.HCENTER);
                floatTimers[0] -= decayStep;
            }
        }
    }

    static void giveReward(int type) {
        switch (type) {
            case 0:
                addReward(2, 10, 3, 4, false);
                break;
            case 1:
                addReward(3, 16, 3, 4, true);
                break;
            case 2:
                addReward(1, 0, 3, 4, false);
                break;
            case 3:
                addReward(0, 1536, 1, 2, false);
                break;
            case 4:
                addReward(4, 0, 7, 8, false);
                break;
            default:
                break;
        }
        // The cap is repeated here because addReward is skipped for unknown types.
        if (cursorPos > 4096) {
            cursorPos = 4096;
        }
        rewardTimer = 50;
        rewardMessage = type + 91;
    }

    static void onPickup(Sprite2 pickup, int mode) {
        if (mode == 0) {
            // In game mode 1, type-1 pickups are also counted in distanceMarks and set dirty flag
            // 0x10.
            if (gameMode == 1) {
                if (pickup.type == 1) {
                    distanceMarks++;
                }
                dirtyFlags |= 0x10;
            }
            if (pickup.type == 1) {
                giveReward(3);
                return;
            }
        } else if (pickup.type == 2) {
            giveReward(2);
        }
    }

	
	
	private static int loadCarDefinition(int resId, Sprite2 sprite)	// reads entry resId of resource /6 into sprite; palettes are only kept for sprite.kind 0
	{
		// Stays -1 when the resource cannot be read. Any exception is swallowed, so the sprite may
		// be left partly filled.
		int bodySlot = -1;
		try
		{
			FixedMath.openResource("/6");
			FixedMath.selectEntry(resId);
			
			sprite.reset(0, 0, 0, 0);
			
			bodySlot = FixedMath.readByte();
			sprite.singlePart = (FixedMath.readByte() != 0);
			sprite.decelerationTime = FixedMath.readShort() << 12;
			
			sprite.accelerationTime = FixedMath.scale(FixedMath.readShort(), 8);
			
			for (int i = 0; i < 4; i++)	
			{
				int time = FixedMath.readShort() << 12;
				// Durations are raw << 12 fixed point scaled by 10/36: raw 36 gives 147456 * 10 /
				// 36 = 40960, which is 10.0 with a 12-bit fraction. The product time * 10 fits in
				// an int only for raw values up to 52428.
				sprite.upgrades[i] = time * 10 / 36;
			}
			
			int gearCount = FixedMath.readByte();
			// One extra slot, so entry 0 is the start at 0 and entry i + 1 holds the top speed of
			// gear i + 1.
			sprite.gearSpeeds = new int[gearCount + 1];
			sprite.gearSpeeds[0] = 0;
			
			for (int i = 0; i < gearCount; i++)
			{
				int time = FixedMath.readShort() << 12;
				sprite.gearSpeeds[i + 1] = time * 10 / 36;
			}

			sprite.params = new short[12];
			
			// The multiply binds before the shift, so this is raw / 100 with a 12-bit fraction:
			// raw 50 gives (500 << 12) / 1000 = 2048, i.e. 0.5.
			sprite.params[0] = (short)((FixedMath.readByte() * 10 << 12) / 1000);
			sprite.params[1] = (short)((FixedMath.readByte() * 10 << 12) / 1000);
			sprite.params[2] = (short)(FixedMath.readByte() * 100); 
			sprite.baseParam = sprite.params[2];
			
			sprite.params[4] = (short)FixedMath.readByte(); 
			sprite.params[5] = (short)FixedMath.readByte(); 
			sprite.params[6] = (short)FixedMath.readByte(); 
			sprite.params[7] = (short)FixedMath.readByte();
			sprite.params[8] = (short)FixedMath.readByte();
			
			sprite.params[9] = (short)(FixedMath.readByte() * 10);
			
			sprite.params[10] = (short)FixedMath.readByte(); 
			sprite.params[11] = (short)FixedMath.readByte();
			
			if (sprite.kind == 0)
			{
				// Palettes are static on Sprite2, so loading a kind 0 sprite replaces them for
				// every instance.
				Sprite2.palettes = new byte[6][];
				
				for (int i = 0; i < Sprite2.palettes.length; i++)
				{
					int count = FixedMath.readByte();
					Sprite2.palettes[i] = new byte[count * 3];
					
					if (count > 0)
						FixedMath.readBytes(Sprite2.palettes[i], 0, Sprite2.palettes[i].length);
				}
			}
			else
			{
				// Other kinds still consume the six palette blocks so that mode is read from the
				// right position.
				for (int i = 0; i < 6; i++)
					FixedMath.skip(FixedMath.readByte() * 3);
			}
			
			sprite.variantCount = (byte)FixedMath.readByte();
		}
		catch (Exception e)
		{
		}
		
		return bodySlot;
	}

		
	
	private static void loadCarInfo(int car)
	{
		// Relies on resource /6 already being open. Nothing here catches exceptions, so a read
		// failure reaches the caller.
		FixedMath.selectEntry(carTypes[car][0]);
		
		carBodySlots[car] = FixedMath.readByte();
		// These 13 bytes match the looping flag, scale, speed and four timings that loadCarDefinition
		// reads after its first byte.
		FixedMath.skip(13);
		// The byte read here is the frame count. The 11 bytes match params 0-2 and 4-11, one byte
		// each.
		FixedMath.skip(11 + FixedMath.readByte() * 2);
		
		for (int j = 0; j < 6; j++)
		{
			FixedMath.skip(FixedMath.readByte() * 3);
		}
				
		int colorCount = FixedMath.readByte();
		carColors[car] = new int[colorCount];

		for (int j = 0; j < carColors[car].length; j++)
		{
			// Packs the three bytes as opaque 0xAARRGGBB.
			carColors[car][j] = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
		}
		 
		frameTypes[car] = (byte)FixedMath.readByte();
		
		carSpecs[car][0] = (short)FixedMath.readShort();
		carSpecs[car][1] = (short)FixedMath.readShort();
		carSpecs[car][2] = (short)FixedMath.readByte();
		carSpecs[car][3] = (short)FixedMath.readByte();
		
		int maskCount = FixedMath.readByte();
		
		for (int j = 0; j < maskCount; j++)
		{
			// The index must be below 9, the second dimension of frameMasks.
			int index = FixedMath.readByte();
			
			frameMasks[car][index] = FixedMath.readShort();
		}
		
		for (int j = 0; j < 9; j++)
		{
			// Bit 0 is forced on in every mask, so palette colour 0 is always enabled.
			frameMasks[car][j] |= 1;
		}
		
		// mask 0 enables every palette colour
		frameMasks[car][0] = (1 << colorCount) - 1;
	}

	
	private static void initTables()
	{
		charIndex = new short[560];
		fontMetrics = new short[2][4];
		
		try
		{
			// Any exception in this method is swallowed, leaving the tables at their defaults.
			for (int i = 0; i < charIndex.length; i++)
			{
				charIndex[i] = 0; // fill with default values
			}

			for (int i = 0; i < glyphCodes.length; i++)
			{
				// Every code in glyphCodes must be below 560. This maps each code back to its
				// position in glyphCodes.
				charIndex[glyphCodes[i]] = (byte)i;
			}
						
			for (int i = 0; i < fontMetrics.length; i++)
			{
				// Reads entries 1 and 2 of whatever resource FixedMath has open at call time, one
				// row per font.
				FixedMath.selectEntry(i + 1);
				
				for (int j = 0; j < fontMetrics[i].length; j++)
				{
					fontMetrics[i][j] = (short)(FixedMath.readShort());
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}

	
	
	private static void loadFont(int resId, int fontId)
	{
		fonts[fontId] = null;
		fonts[fontId] = new Sprite();
		fonts[fontId].load(FixedMath.loadEntry(resId), 0, 0, -1);
		
		// Both fonts reference the same charIndex array.
		fonts[fontId].charMap = charIndex;
		// fontId must be 0 or 1, the rows of fontMetrics.
		fonts[fontId].metrics = fontMetrics[fontId];
	}

	
	
	private static void loadLevel(int resId, int raceIndex)	// reads level resId from resource /2; raceIndex selects the entry whose item offsets are kept
	{
		try
		{
			FixedMath.openResource("/2");
			FixedMath.selectEntry(resId);
			
			// Read only for entry raceIndex. Further down it says how many segment blocks to skip.
			int skippedBlockCount = 0;
			
			int raceCount = FixedMath.readByte();
			for (int race = 0; race < raceCount; race++)
			{
				FixedMath.skip(7);
				
				int offsetCount;
				
				if (race == raceIndex)
					skippedBlockCount = FixedMath.readByte();	
				else
					FixedMath.readByte();
				
				FixedMath.skip(2 + 4 * 9);	// skipping
				
				FixedMath.skip(FixedMath.readByte() * 5);	// skipping
				
				offsetCount = FixedMath.readShort();
				
				// When raceIndex is not below raceCount, itemOffsets keeps its previous
				// array.
				if (race == raceIndex)
				{
					itemOffsets = new short[offsetCount];
					for (int ai = 0; ai < offsetCount; ai++)
					{
						itemOffsets[ai] = (short)FixedMath.readShort();
					}
				}
				else
				{
					FixedMath.skip(offsetCount << 1);	// skipping
				}
			}
						
			layoutParams = new int[7];
			
			layoutParams[0] = FixedMath.readByte();
			layoutParams[1] = FixedMath.readByte();
			farBandBaseY = 0 + FixedMath.readByte();
			overlayBaseY = 0 + FixedMath.readByte();
		
			farDepth = FixedMath.readByte();
			nearDepth = FixedMath.readByte();
			
			// Both branches read the same six bytes, so later fields stay aligned.
			if (!useFixedColors)
			{
				borderColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
				fillColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			}
			else	// colors are read but replaced by fixed ones
			{
				borderColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
				fillColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
				
				borderColor = 0xFF115381;
				fillColor = 0xFF176FAD;				
			}
			
			// Blends 100/256 of black over borderColor, scaling each channel to about 61%: 0x80
			// becomes 128 * 156 >> 8 = 78.
			boxColor = blendColor(0, borderColor, 100);
			
			textColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			roadFogColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			objectFogColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			
			fogStart = FixedMath.readShort();
			
			layoutParams[2] = FixedMath.readByte();
			layoutParams[3] = FixedMath.readByte();
			
			layoutParams[4] = FixedMath.readShort();
			layoutParams[5] = FixedMath.readShort();
			layoutParams[6] = FixedMath.readShort();
			
			evenColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			oddColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);

			// Bytes read only to advance the stream. Their number must match the file layout.
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			
			roadHalfWidth = FixedMath.readShort();
			tileHeight = FixedMath.readShort();
			
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			
			// high nibble: row count, low nibble: mask of active rows
			byte layoutFlags = (byte)FixedMath.readByte();
			
			// Only bits 4-6 give laneCount, so it ranges 0-7. A value of 0 makes the division below
			// throw, and the catch then drops the rest of the level.
			laneCount = (byte)((layoutFlags & 0x70) >> 4);
			activeMask = (byte)((layoutFlags & 0x0F));
			stepLength = ((roadHalfWidth << 1) / laneCount);
			// Centres the rows on 0: roadHalfWidth 30 and 3 rows give stepLength 20 and startOffset
			// -30 + 10 = -20, so rows sit at -20, 0 and 20.
			startOffset = (-(stepLength * laneCount) / 2) + (stepLength / 2);
			activeCount = 0;
			
			// Counts only mask bits within the first laneCount rows.
			for (int i = 0; i < laneCount; i++)
				if (((activeMask >> i) & 1) == 1)
					activeCount++;
			
			bottomColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			subtitleColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readShort();
			FixedMath.readShort();
			FixedMath.readShort();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readShort();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			
			extraCount = FixedMath.readByte();	
			if (extraCount != 0) 	// colors and depths
			{
				extraColors = new int[extraCount];
				depthA = new short[extraCount];
				depthB = new short[extraCount];
								
				for (int i = 0; i < extraCount; i++)
				{
					extraColors[i] = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
					depthA[i] = (short)FixedMath.readShort();
					depthB[i] = (short)FixedMath.readShort();
				}
			}
			else
			{
				extraColors = null;	
				depthA = null;	
				depthB = null;	
			}
				
			int spriteOffsetsCount = FixedMath.readShort();
			
			// With a count of 0 these arrays keep their previous contents.
			if (spriteOffsetsCount > 0)
			{
				spriteOffsetX = new int[spriteOffsetsCount];
				spriteOffsetY = new int[spriteOffsetsCount];
				sceneA = new short[spriteOffsetsCount][];
				sceneB = new short[spriteOffsetsCount][];
			
				for (int i = 0; i < spriteOffsetsCount; i++)
				{
					// 255 marks an unused value
					int sceneASprite = FixedMath.readByte();
					if (sceneASprite == 255) sceneASprite = -1;	
					int sceneAFrame = FixedMath.readByte();
					if (sceneAFrame == 255) sceneAFrame = -1;	
					int sceneBSprite = FixedMath.readByte();
					if (sceneBSprite == 255) sceneBSprite = -1;	
					int sceneBValue = FixedMath.readByte();
					if (sceneBValue == 255) sceneBValue = -1;

					// A scene slot is filled only when both values are valid. Otherwise it stays
					// null and refreshSprites passes over it.
					if (sceneASprite >= 0 && sceneAFrame >= 0)
					{					
						sceneA[i] = new short[2];
						
						sceneA[i][0] = (short)sceneASprite;
						sceneA[i][1] = (short)sceneAFrame;
					}
					if (sceneBSprite >= 0 && sceneBValue >= 0)
					{					
						sceneB[i] = new short[3];
						
						sceneB[i][0] = (short)sceneBSprite;
						sceneB[i][1] = (short)sceneBValue;
						
						sceneB[i][2] = 0;
					}
					spriteOffsetX[i] = FixedMath.readShort();
					spriteOffsetY[i] = FixedMath.readShort();
				}
			}
			
			shapeCount = FixedMath.readShort();
			
			if (shapeCount > 0)	
			{
				modelPartCounts = new byte[shapeCount];
				modelParts = new short[shapeCount][][];
				sceneIndex = new short[shapeCount][];
				
				for (int i = 0; i < shapeCount; i++)
				{
					int count;
					
					if ((count = FixedMath.readByte()) > 0)
					{
						// count pairs of shorts.
						sceneIndex[i] = new short[count << 1];
						for (int j = 0; j < sceneIndex[i].length; j++)
						{
							sceneIndex[i][j] = (short)FixedMath.readShort();
						}
					}
					modelPartCounts[i] = (byte)FixedMath.readByte();

					modelParts[i] = new short[modelPartCounts[i]][];
					
					for (int j = 0; j < modelPartCounts[i]; j++)
					{
						// Type 0 carries three bytes, types 1 and 3 four shorts, type 2 six
						// shorts. Any other type leaves the slot null and reads nothing more.
						byte polyType = (byte)FixedMath.readByte();
						
						if (polyType == 0)
						{
							modelParts[i][j] = new short[4];
							modelParts[i][j][0] = polyType;
							modelParts[i][j][1] = (short)FixedMath.readByte();
							modelParts[i][j][2] = (short)FixedMath.readByte();
							modelParts[i][j][3] = (short)FixedMath.readByte();
						}
						else if (polyType == 1)
						{
							modelParts[i][j] = new short[5];
							modelParts[i][j][0] = polyType;
							modelParts[i][j][1] = (short)FixedMath.readShort();
							modelParts[i][j][2] = (short)FixedMath.readShort();
							modelParts[i][j][3] = (short)FixedMath.readShort();
							modelParts[i][j][4] = (short)FixedMath.readShort();
						}
						else if (polyType == 2)
						{
							modelParts[i][j] = new short[7];
							modelParts[i][j][0] = polyType;
							modelParts[i][j][1] = (short)FixedMath.readShort();
							modelParts[i][j][2] = (short)FixedMath.readShort();
							modelParts[i][j][3] = (short)FixedMath.readShort();
							modelParts[i][j][4] = (short)FixedMath.readShort();
							modelParts[i][j][5] = (short)FixedMath.readShort();
							modelParts[i][j][6] = (short)FixedMath.readShort();
						}
						else if (polyType == 3)
						{
							modelParts[i][j] = new short[5];
							modelParts[i][j][0] = polyType;
							modelParts[i][j][1] = (short)FixedMath.readShort();
							modelParts[i][j][2] = (short)FixedMath.readShort();
							modelParts[i][j][3] = (short)FixedMath.readShort();
							modelParts[i][j][4] = (short)FixedMath.readShort();
						}
					}
				}
			}
			
			barrierTypeCount = FixedMath.readShort();
			if (barrierTypeCount > 0)
			{
				barrierOffsets = new int[barrierTypeCount];
				barrierSideFlags = new byte[barrierTypeCount];
				barrierColors = new int[barrierTypeCount][2];
				
				for (int i = 0; i < barrierTypeCount; i++)
				{
					barrierOffsets[i] = FixedMath.readShort();
					barrierSideFlags[i] = (byte)FixedMath.readByte();

					for (int j = 0; j < 2; j++)
					{
						barrierColors[i][j] = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
					}
				}
			}
				
			markerCount = FixedMath.readShort();
			if (markerCount > 0)
			{
				flags = new byte[markerCount];
				markerPositions = new short[markerCount];
				
				for (int i = 0; i < markerCount; i++)
				{
					flags[i] = (byte)FixedMath.readByte();
					markerPositions[i] = (short)FixedMath.readShort();
				}
			}
			
			Sprite2.hitBoxes = new int[8][];
			for (int i = 0; i < 8; i++)
				Sprite2.hitBoxes[i] = new int[2];
			
			FixedMath.readByte();
			// Each pass overwrites segmentCount, which is read afresh below.
			for (int i = 0; i < skippedBlockCount; i++)
				FixedMath.skip((segmentCount = FixedMath.readShort()) * 5);

			angleX = new int[segmentCount = FixedMath.readShort()];
			angleY = new int[segmentCount];
			angleSteps = new byte[segmentCount];
			
			for (int i = 0; i < angleX.length; i++)
			{
				// two signed 5-bit angles and a 6-bit step count
				int angle = FixedMath.readShort();
				
				// Bits 15-11 give ax and bits 10-6 give ay, each sign-extended so 16..31 become
				// -16..-1. Bits 5-0 are the step count.
				int ax = (angle >> 11) & 0x1F;
				if (ax > 15)
					ax -= 32;
					
				// Example: ax 9 gives (9 << 11) / 360 = 51. ax -3 gives -6144 / 360 = -17,
				// truncated toward zero.
				angleX[i] = (ax << 11) / 360;

				int ay = (angle >> 6) & 0x1F;
				if (ay > 15)
					ay -= 32;
				angleY[i] = (ay << 11) / 360;
				angleSteps[i] = (byte)(angle & 63);
			}
			
			for (int i = 0; i < angleX.length; i++)
			{
				short defaultOffset = (short)FixedMath.readShort();		
				// itemOffsets must hold at least segmentCount entries. An offset of zero takes the
				// value from this list.
				if (itemOffsets[i] == 0)
				{
					itemOffsets[i] = defaultOffset;
				}
				// Tag 0x4000 means the low 11 bits index flags, whose unsigned value picks a
				// sceneA entry, and that entry must exist. In mode 5 the item is cleared unless
				// the entry's second value is 1.
				if ((itemOffsets[i] & 0xF000) == 0x4000)
				{
					int sceneSlot = flags[itemOffsets[i] & 0x7FF];
					sceneSlot &= 0xFF;
					short sceneEntry = sceneA[sceneSlot][1];
					
					if (gameMode == 5)
					{
						if (sceneEntry != 1)
							itemOffsets[i] = 0;
					}
				}
			}
			
			segmentFlags = new byte[angleX.length];
			for (int i = 0; i < segmentFlags.length; i++)
				segmentFlags[i] = (byte)FixedMath.readByte();
			
			// The first 10 slots are kept apart: scene entry i uses slot i + 10, matching what
			// refreshSprites passes to buildComposite.
			animFrames = new Image[spriteOffsetsCount + 10][];
			animOffsets = new byte[spriteOffsetsCount + 10][];
			
			if (gameMode == 5 || gameMode == 2 || gameMode == 3)
				fastMode = false;
			else
				fastMode = true;
			frameIndex = 0;
									
			bannerWidths = new int[4];
			bannerWidths[0] = 400;
			bannerWidths[1] = 400;
			bannerWidths[2] = 380;
			bannerWidths[3] = 370;
			
			bannerHeights = new int[4];
			bannerHeights[0] = 118;
			bannerHeights[1] = 118;
			bannerHeights[2] = 120;
			bannerHeights[3] = 115;
			
			bannerOffsets = new int[4];
			bannerOffsets[0] = 0;
			bannerOffsets[1] = 0;
			bannerOffsets[2] = 10;
			bannerOffsets[3] = 20;
			
			FixedMath.closeResource();
		}
		catch (Exception e)
		{
			
		}
	}

	
	private static void refreshSprites(boolean doLoad)
	{
		// Needs sceneA and sceneB set by loadLevel. With doLoad false this only marks sprites as
		// used; with true it builds the composites.
		for (int i = 0; i < sceneA.length; i++)
		{
			if (sceneA[i] != null)
			{
				short spr = sceneA[i][0];
				short entry = sceneA[i][1];
				
				if (doLoad)
				{
					buildComposite(i + 10, spr, entry, -1, -1, 4);
				}
				else
					spriteUsed[spr] = true;
				
				short spr2 = -1;
				
				if (sceneB[i] != null)
				{
					if ((spr2 = sceneB[i][0]) >= 0)
						if (!doLoad)
							spriteUsed[spr2] = true;
				}
			}
		}
		
		// Sources are released in a second pass because several entries may share one sprite.
		// Clearing a sprite in the first pass would leave a null for a later buildComposite.
		if (doLoad)
		{
			for (int i = 0; i < sceneA.length; i++)
			{
				if (sceneA[i] != null)
				{
					short spr2;
					
					if ((spr2 = sceneA[i][0]) == 14)
					{
						sprites[14].applyPalette(0, 3, -1, -1);
						sprites[14].releaseData();

						if (spr2 == 100)
							sprites[14].setColors(null, 0, 0, -1);
					}
					else
						sprites[spr2] = null;
				}
				
				Sprite sp;
				
				if (sceneB[i] != null)
				{
					if ((sp = sprites[sceneB[i][0]]).moduleColours != null)
					{
						sp.applyPalette(0, 0, -1, -1);
						sp.releaseData();
					}
				}
			}
		}
		
		System.gc();
	}

	
	static final int blendColor(int c1, int c2, int factor)		// blends c1 over c2, factor in 0..256
	{
		int channelMask = 0xFF0000;
		int result = 0xFF000000;
		
		if (factor <= 0)
			return c2;
		
		if (factor >= 256)
			return c1;
		
		// Runs for red, green, then blue as channelMask moves from 0xFF0000 to 0xFF00 to 0xFF. Alpha is
		// always 0xFF.
		while (channelMask > 0)
		{
			// For red the sum can reach the sign bit. The arithmetic shift then spreads it, and &
			// channelMask drops those bits. Example: factor 128 with 0xFF0000 over black gives red 0x7F.
			result |= (((((((c1 & channelMask) * factor) + ((c2 & channelMask) * (256 - factor))) >> 8) & channelMask)));
			channelMask >>= 8;
		}
		
		return result;
	}

	
	private static Sprite createSprite(int resId, boolean renderAllPalettes, int firstModule, int lastModule)
	{		
		Sprite sprite = new Sprite();
		
		sprite.load(FixedMath.loadEntry(resId), 0, firstModule, lastModule);

		if (renderAllPalettes)
		{			
			// Every frame is prepared before a single commit.
			for (int i = 0; i < sprite.paletteCount; i++)
				sprite.applyPalette(i, firstModule, lastModule, -1);
			sprite.releaseData();
		}
		
		return sprite;
	}

	
	private static void loadSprite(int resId, boolean renderAllPalettes)
	{
		sprites[resId] = createSprite(resId, renderAllPalettes, 0, -1);
	}

	
	// performs one loading step per call; returns true once loading is finished
	private static boolean runLoadStep()
	{
		System.gc();
		
		FixedMath.setStatus(0);
		FixedMath.setProgress(0);
		
		// Each case does one chunk. Cases that decrement loadStep repeat until their loop ends,
		// since the increment below brings the step back. Steps with no case (2, 4-8, 11) only
		// advance. loadCounter serves as the loop counter.
		switch(loadStep)
		{
			case 0:
				{	
					frameMasks = new int[carCount][9];
					carColors = new int[carCount][];
					frameTypes = new byte[carCount];
					carSpecs = new short[carCount][4];
					
					previewParts = new byte[CWC_MAXITEMS];
					previewStats = new int[CWC_MAX_ATTRIBUTES];
					
					carBodySlots = new int[carCount];
					
					// Left open for case 1, which reads one frame entry per call and closes the
					// resource after the last one.
					FixedMath.openResource("/6");
				}
				
				loadCounter = 0;
				break;
				
			case 1:
				
				if (loadCounter < carCount)
				{
					loadCarInfo(loadCounter);
					loadStep -= 1;
					loadCounter++;
					
					break;
				}
				
				FixedMath.closeResource();
				loadCounter = 0;
				break;
				
			case 3:
				
				if (loadCounter < carCount)
				{
					if (frameTypes[loadCounter] != -1)
						loadSprite(frameTypes[loadCounter], false);
					loadStep -= 1;
					
					loadCounter++;
					break;
				}

				loadCounter = 0;
				break;
				
			case 9:
				{
					FixedMath.openResource("/5");
					
					loadCounter = 0;
					
					loadSprite(7, false);
					loadSprite(8, false);
					loadSprite(9, false);
					loadSprite(10, false);
					loadSprite(11, false);
					loadSprite(12, false);
				}
					
				break;
				
			case 10:
				
				// Loads carCount - 1 sprites from column 2 of carTypes, while /5, opened in step
				// 9, stays open.
				if (loadCounter < carCount - 1)
				{
					loadSprite(carTypes[loadCounter][2], false);
					loadCounter++;
					
					loadStep -= 1;
					break;
				}

				loadCounter = 0;
				
				break;
			
			case 12:
				
				// Returns before the increment, so later calls keep returning true.
				return true;
		}
		
		loadStep++;
		
		return false;
	}

    /**
     * Runs one loading step per call and returns true once loading is finished. Each call does the
     * work for loadStep and then advances it. A step that decrements loadStep first runs again
     * on the next call, which spreads per-item loops across calls. Step numbers without a case
     * only advance. Step 34 returns before advancing, so later calls keep returning true.
     */
    private static boolean runIntroStep() {
        // Requests a collection before each step, so memory dropped by the previous step can be
        // reused.
        System.gc();
        switch (loadStep) {
            case 1: {
                loadTextPack();
                FixedMath.selectResource(0, language);
                FixedMath.closeResource();
                break;
            }
            case 2:
                saveGame();
                break;
            case 3:
            {
                // The buffer is created only when absent. unloadIntroAssets clears it, so the next
                // intro run allocates it again.
                if (backImage == null) {
                    backImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
                    backGraphics = backImage.getGraphics();
                }
                break;
            }
            case 4:
                frameMasks = new int[carCount][9];
                carColors = new int[carCount][];
                frameTypes = new byte[carCount];
                carSpecs = new short[carCount][6];
                previewParts = new byte[CWC_MAXITEMS];
                previewStats = new int[CWC_MAX_ATTRIBUTES];
                carBodySlots = new int[carCount];
                break;
            case 5: {
                FixedMath.openResource("/6");
                loadCounter = 0;
                break;
            }
            case 6:
                // Loads one frame entry per step
                if (loadCounter < carCount) {
                    loadCarInfo(loadCounter);
                    loadStep--;
                    loadCounter++;
                } else {
                    FixedMath.closeResource();
                }
                break;
            case 7: {
                FixedMath.openResource("/4");
                break;
            }
            case 8:
                if (!bgLoaded) {
                    bgSprite = new Sprite();
                    bgSprite = createSprite(14, false, 0, -1);
                    pushScreen();
                    bgSprite.drawFrame(graphics, 0, 0, 0, 0);
                    popScreen();
                }
                break;
            case 9:
                cursorSprite = createSprite(15, true, 0, -1);
                footerSprite = createSprite(7, true, 0, -1);
                topSprite = createSprite(9, true, 0, -1);
                panelSprite = createSprite(11, true, 0, -1);
                break;
            case 10:
                iconSprite = createSprite(16, true, 0, -1);
                cursorSprite2 = createSprite(18, true, 0, -1);
                break;
            case 11:
                locationSprites = new Sprite[6];
                for (int i = 0; i < 6; i++) {
                    locationSprites[i] = createSprite(20 + i, false, 0, -1);
                }
                break;
            case 12:
                badgeSprite = createSprite(19, true, 0, -1);
                FixedMath.closeResource();
                break;
            case 13: {
                FixedMath.openResource("/5");
                break;
            }
            case 14:
                loadCounter = 0;
                sprites[6] = createSprite(6, true, 16, 33);
                loadSprite(21, true);
                break;
            case 15: {
                loadSprite(24, false);
                sprites[24].applyPalette(0, 0, -1, -1);
                sprites[24].applyPalette(1, 0, -1, -1);
                sprites[24].releaseData();
                loadSprite(25, true);
                break;
            }
            case 16:
                // Loads the sprite named by each frame type, one per call. A type of -1 means the
                // frame has no sprite.
                if (loadCounter < carCount) {
                    if (frameTypes[loadCounter] != -1) {
                        loadSprite(frameTypes[loadCounter], false);
                    }
                    loadStep--;
                    loadCounter++;
                } else {
                    loadCounter = 0;
                }
                break;
            case 17:
                loadCounter = 0;
                loadSprite(22, true);
                loadSprite(29, true);
                break;
            case 18:
                loadSprite(23, true);
                break;
            case 19:
                loadSprite(28, true);
                break;
            case 20: {
                loadSprite(carSpriteIds[raceSetup[0]][1], false);
                loadSprite(13, false);
                break;
            }
            case 21:
                loadSprite(26, false);
                break;
            case 22: {
                FixedMath.closeResource();
                break;
            }
            case 23: {
                FixedMath.openResource("/1");
                break;
            }
            case 24: {
                FixedMath.selectEntry(3);
                // Index 0 of statScale is never read from the pack and stays 0.
                statScale = new byte[CWC_MAX_ATTRIBUTES];
                for (int i = 1; i < CWC_MAX_ATTRIBUTES; i++) {
                    statScale[i] = (byte) FixedMath.readByte();
                }

                categoryTextIds = new int[CWC_MAXITEMS];
                categoryIcons = new int[CWC_MAXITEMS];
                partCounts = new byte[CWC_MAXITEMS];
                partTextBases = new int[CWC_MAXITEMS][];
                partStarThresholds = new byte[CWC_MAXITEMS][];
                statTable = new byte[CWC_MAXITEMS][][];

                for (int i = 0; i < CWC_MAXITEMS; i++) {
                    categoryTextIds[i] = FixedMath.readShort();
                    categoryIcons[i] = FixedMath.readByte();
                    partCounts[i] = (byte) FixedMath.readByte();

                    partTextBases[i] = new int[partCounts[i]];
                    statTable[i] = new byte[partCounts[i]][CWC_MAX_ATTRIBUTES];
                    partStarThresholds[i] = new byte[partCounts[i]];

                    // The first entry of each group is a bare short with no flag and no stats, so
                    // its stats stay zero. Every group needs a count of at least 1, or index 0
                    // does not exist.
                    partTextBases[i][0] = FixedMath.readShort();
                    for (int j = 1; j < partCounts[i]; j++) {
                        int combined = FixedMath.readShort();
                        // The low 12 bits are the entry value, so the word 0x5123 gives value 291
                        // and sign bits 5.
                        partTextBases[i][j] = combined & 0xFFF;
                        partStarThresholds[i][j] = (byte) FixedMath.readByte();

                        statTable[i][j][0] = (byte) FixedMath.readByte();

                        // High nibble of the value word holds the sign bits of the four packed stats
                        int signBits = combined >> 12;
                        int packed = FixedMath.readShort();
                        for (int k = 1; k < CWC_MAX_ATTRIBUTES; k++) {
                            // Each stat magnitude is a 4-bit field, with stat k in bits 4(k-1) to
                            // 4(k-1)+3. With packed 0x4321 and signBits 5 (binary 0101), the stats
                            // come out as -1, 2, -3, 4.
                            statTable[i][j][k] = (byte) ((packed >> ((k - 1) << 2)) & 0xF);
                            if (((signBits >> (k - 1)) & 1) != 0) {
                                statTable[i][j][k] = (byte) -statTable[i][j][k];
                            }
                        }
                    }
                }

                maxStatBonus = new int[CWC_MAX_ATTRIBUTES];
                for (int k = 1; k < CWC_MAX_ATTRIBUTES; k++) {
                    for (int i = 0; i < CWC_MAXITEMS; i++) {
                        // The scan starts from entry 0, whose stats are always zero. Each group
                        // therefore adds its largest stat or 0, never a negative amount.
                        byte maxVal = statTable[i][0][k];
                        for (int j = 1; j < partCounts[i]; j++) {
                            if (maxVal < statTable[i][j][k]) {
                                maxVal = statTable[i][j][k];
                            }
                        }
                        maxStatBonus[k] += maxVal;
                    }
                }
                break;
            }
            case 25: {
                byte end = 0;
                for (int i = 0; i < CWC_MAXITEMS; i++) {
                    if (end < partCounts[i]) {
                        end = partCounts[i];
                    }
                }
                int max = Math.max(end, carCount);
                int max1 = Math.max(max, trackCount);
                Math.max(max1, 9);
                menuCount = 0;
                break;
            }
            case 26: {
                FixedMath.closeResource();
                break;
            }
            case 27: {
                stageData = new byte[trackCount][][];
                boardMap = new int[trackCount][][];
                FixedMath.openResource("/2");
                break;
            }
            case 28:
                for (int i = 0; i < trackCount; i++) {
                    // Fields are read in file order but stored out of index order in boardMap, so
                    // the reads must not be reordered.
                    FixedMath.selectEntry(trackInfo[i][0]);
                    int count = FixedMath.readByte();
                    stageData[i] = new byte[count][32];
                    boardMap[i] = new int[count][10];
                    for (int j = 0; j < count; j++) {
                        boardMap[i][j][0] = FixedMath.readByte();
                        boardMap[i][j][6] = FixedMath.readShort();
                        boardMap[i][j][7] = FixedMath.readShort();
                        boardMap[i][j][8] = FixedMath.readShort();
                        boardMap[i][j][1] = FixedMath.readByte();
                        boardMap[i][j][9] = FixedMath.readByte();
                        boardMap[i][j][2] = FixedMath.readByte();
                        boardMap[i][j][3] = FixedMath.readShort();
                        boardMap[i][j][4] = FixedMath.readByte();
                        boardMap[i][j][5] = FixedMath.readByte();
                        FixedMath.readBytes(stageData[i][j], 0, 32);
                        // Each record is followed by a byte count of 5-byte items and a short
                        // count of 2-byte items; both are skipped.
                        FixedMath.skip(FixedMath.readByte() * 5);
                        FixedMath.skip(FixedMath.readShort() << 1);
                        // Record types 2, 3 and 4 have fields 6 to 8 scaled by 1000 here.
                        if (boardMap[i][j][0] == 3 || boardMap[i][j][0] == 4 || boardMap[i][j][0] == 2) {
                            boardMap[i][j][6] *= 1000;
                            boardMap[i][j][7] *= 1000;
                            boardMap[i][j][8] *= 1000;
                        }
                    }
                }
                break;
            case 29:
                FixedMath.closeResource();
                // Only boardMap outlives this step; the 32-byte block read per record is dropped.
                stageData = null;
                break;
            case 30: {
                FixedMath.openResource("/7");
                FixedMath.loadSound(0);
                FixedMath.loadSound(7);
                FixedMath.loadSound(9);
                FixedMath.closeResource();
                break;
            }
            case 31:
                // Screen mode 43 plays sound 9 in place of sound 0.
                if (pendingState == 43) {
                    FixedMath.playSound(9, 0, 1);
                } else {
                    FixedMath.playSound(0, 0, 1);
                }
                FixedMath.finishLoading();
                break;
            case 34:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    /**
     * Frees the intro-only data. Sprite slot 27 is kept, and every other slot from 0 to 29 is
     * dropped. Sound 0 is stopped and its channel closed before the sounds are unloaded. Ends by
     * setting introAssetsUnloaded.
     */
    private static void unloadIntroAssets() {
        backImage = null;
        backGraphics = null;

        for (int i = 0; i < 30; i++) {
            if (i == 27) continue;
            sprites[i] = null;
        }

        cursorSprite = null;
        footerSprite = null;
        iconSprite = null;

        FixedMath.stopSound(0);
        FixedMath.releaseChannel(0);
        FixedMath.unloadSound(0);
        FixedMath.unloadSound(7);
        FixedMath.unloadSound(9);

        statScale = null;
        categoryTextIds = null;
        categoryIcons = null;
        partCounts = null;
        partTextBases = null;
        partStarThresholds = null;
        statTable = null;
        previewStats = null;
        frameMasks = null;
        previewParts = null;
        stageData = null;
        boardMap = null;
        carBodySlots = null;

        FixedMath.closeResource();

        if (locationSprites != null) {
            for (int i = 0; i < locationSprites.length; i++) {
                locationSprites[i].releaseData();
                locationSprites[i] = null;
            }
            locationSprites = null;
        }
        appVersion = null;

        introAssetsUnloaded = true;
    }

    /**
     * Uses the same one-step-per-call scheme as runIntroStep for race setup. Step 28 returns true
     * without advancing. Steps 21 and 24 only advance.
     */
    private static boolean runRaceLoadStep() {
        System.gc();
        switch (loadStep) {
            case 1: {
                saveGame();
                // Slots flagged here are loaded in step 14. Steps 11 to 13 set the flags, and
                // steps 15 to 20 expect the flagged sprites to exist.
                spriteUsed = new boolean[30];
                loadTextPack();
                FixedMath.selectResource(1, language);

                scoreRows = new int[5][3];
                break;
            }
            case 2: {
                FixedMath.openResource("/7");
                FixedMath.loadSound(1 + raceSetup[3]);
                FixedMath.loadSound(5);
                FixedMath.loadSound(6);
                FixedMath.loadSound(7);
                // Music track 1 + raceSetup[3] starts playing as soon as it is loaded.
                FixedMath.playSound(1 + raceSetup[3], 0, 1);
                FixedMath.loadSound(8);
                FixedMath.loadSound(9);
                break;
            }
            case 3: {
                stripSegments = new int[6];
                // The edge and start arrays hold 7 entries; the per-row arrays hold 6.
                edgeX = new int[7];
                edgeDepth = new int[7];
                edgeHeight = new int[7];
                deltaX = new int[6];
                deltaDepth = new int[6];
                deltaY = new int[6];
                segmentScales = new int[7];
                clipBottoms = new int[6];
                clipLefts = new int[7];
                clipWidths = new int[7];
                nearCarCounts = new short[6];
                nearCars = new Sprite2[6][10];
                farCarCounts = new short[6];
                farCars = new Sprite2[6][10];
                edgeScreenX = new int[7];
                edgeScreenY = new int[7];
                edgeScreenWidth = new int[7];
                break;
            }
            case 4: {
                if (quickRace) {
                    // A quick race loads trackInfo[quickRaceLocation] with 0 as the second argument.
                    // Otherwise the track and second argument come from raceSetup[1] and
                    // raceSetup[2].
                    loadLevel(trackInfo[quickRaceLocation][0], 0);
                } else {
                    loadLevel(trackInfo[raceSetup[1]][0], raceSetup[2]);
                }
                break;
            }
            case 5: {
                FixedMath.openResource("/4");
                overlay = createSprite(layoutParams[1], true, 0, -1);

                roadTexturePixels = new int[1024];
                roadImages = new Image[79];
                loadCounter = 0;
                break;
            }
            case 6: {
                roadTextureImage = FixedMath.loadImage(layoutParams[2]);
                loadCounter = 0;
                break;
            }
            case 7: {
                shiftImagePixels(roadTextureImage, roadTexturePixels, 0, 64, 0, 0, 64, 16);
                roadTextureImage = null;
                System.gc();

                // Builds one two-row strip per width from 50 to 680, sampled from the
                // 64x16 source and blended toward a fade color near either end
                int sparkleStep = layoutParams[4];
                int upperFadeWidth = layoutParams[6];
                int lowerFadeWidth = layoutParams[5];
                int maxWidth = 680;
                int minWidth = 50;

                int stripIndex = 0;
                int rowsPerStrip = 2;
                // Widths run 50, 58, ..., 674 in steps of 8. That makes 79 strips, exactly filling
                // roadImages. Every width is even, so the two mirrored halves cover every column.
                for (int width = minWidth; width <= maxWidth; width += 8) {
                    int fadeWeight = 0;
                    int fadeColor = 0;
                    if (width >= upperFadeWidth) {
                        // The blend weight grows from 0 at upperFadeWidth toward 256 at width 680.
                        // Widths between lowerFadeWidth and upperFadeWidth keep weight 0.
                        fadeWeight = ((width - upperFadeWidth) << 8) / (maxWidth - upperFadeWidth);
                        fadeColor = fadeColorFar;
                    } else if (width <= lowerFadeWidth) {
                        // The weight grows from 0 at lowerFadeWidth to 256 at width 50. lowerFadeWidth
                        // must differ from 50, since width 50 takes this branch and the divisor
                        // would be zero.
                        fadeWeight = ((width - lowerFadeWidth) << 8) / (minWidth - lowerFadeWidth);
                        fadeColor = fadeColorNear;
                    }
                    // Narrower strips get a larger scroll value: 5120 at width 50, 379 at width
                    // 674. The derived shift chooses which of the 16 source rows starts the strip.
                    // sparkleStep must be nonzero.
                    int scrollPos = 256000 / width;
                    int scrollMod16 = scrollPos * 15 / sparkleStep % 16;

                    // pixelBuffer holds both rows of the current strip back to back, so it must
                    // hold at least 2 × 674 ints.
                    // This is the source step in 8.8 fixed point, chosen so half a strip spans the
                    // 64-pixel source row. For example, width 64 gives 512, which is 2.0 pixels
                    // per column over 32 columns.
                    int sourceStep = 32768 / width;
                    for (int row = 0; row < rowsPerStrip; row++) {
                        int srcRow;
                        // Wraps the row index into 0..15 by repeated subtraction.
                        for (srcRow = scrollMod16 + row; srcRow >= 16; srcRow -= 16) {
                        }
                        int srcOffset = (srcRow * 64) << 8;
                        int dstOffset = row * width;
                        // Left half is computed, right half mirrors it
                        for (int col = 0; col < (width >> 1); col++) {
                            int srcIdx = srcOffset >> 8;
                            int c1 = roadTexturePixels[srcIdx];
                            // Interpolation with the next pixel is skipped on the last column of a
                            // source row, so it never reads into the following row.
                            if ((srcIdx + 1) % 64 != 0) {
                                int c2 = roadTexturePixels[srcIdx + 1];
                                c1 = blendColor(c2, c1, srcOffset & 0xFF);
                            }
                            int c = blendColor(fadeColor, c1, fadeWeight);
                            pixelBuffer[dstOffset + col] = c;
                            pixelBuffer[dstOffset + (width - col - 1)] = c;
                            srcOffset += sourceStep;
                        }
                    }
                    roadImages[stripIndex++] = Image.createRGBImage(pixelBuffer, width, 2, false);
                }

                loadCounter = 2;
                break;
            }
            case 8: {
                roadLaneWidths = new short[79];
                for (int i = 0; i < roadLaneWidths.length; i++) {
                    if (roadImages[i] != null) {
                        // laneCount must be nonzero.
                        roadLaneWidths[i] = (short) (roadImages[i].getWidth() / laneCount);
                    }
                }

                layoutParams = null;
                roadTexturePixels = null;
                System.gc();
                break;
            }
            case 9: {
                FixedMath.closeResource();

                // Message banner: the magenta key color becomes transparent and the
                // image fades in from left to right
                Graphics bannerGraphics;
                messageBanner = Image.createImage(133, 43);
                bannerGraphics = messageBanner.getGraphics();
                // The key is compared as the device displays it. A display with fewer colors may
                // store 0xFF00FF as a nearby value.
                int keyBaseColor = bannerGraphics.getDisplayColor(0xFF00FF) & 0xFFFFFF;
                bannerGraphics.setColor(0xFF00FF);
                bannerGraphics.fillRect(0, 0, 133, 43);
                BannerPainter.paint(bannerGraphics, 0, 0, 133, 43);

                int[] colorPixels = new int[133 * 43];
                shiftImagePixels(messageBanner, colorPixels, 0, 133, 0, 0, 133, 43);

                for (int y = 0; y < 43; y++) {
                    for (int x = 0; x < 133; x++) {
                        if ((colorPixels[x + y * 133] & 0xFFFFFF) == keyBaseColor) {
                            // 0xFF00FF has a zero alpha byte, so key pixels stay fully transparent
                            // after the alpha mask below.
                            colorPixels[x + y * 133] = 0xFF00FF;
                        }
                        // The alpha cap ramps from 0 at x=0 to 253 at x=132, fading the strip in
                        // from left to right.
                        int alpha = (x * 0xFF) / 133;
                        colorPixels[x + y * 133] &= (alpha << 24) | 0xFFFFFF;
                    }
                }

                messageBanner = Image.createRGBImage(colorPixels, 133, 43, true);
                break;
            }
            case 10:
                refreshSprites(false);
                break;
            case 11:
                spriteUsed[3] = true;
                spriteUsed[5] = true;
                spriteUsed[4] = true;
                break;
            case 12:
                spriteUsed[17] = true;
                spriteUsed[18] = true;
                spriteUsed[19] = true;
                break;
            case 13: {
                player = new Sprite2(0);
                if (altMenu) {
                    carSlot = loadCarDefinition(6, player);
                    rivalSpriteSlot = 8;
                    spriteUsed[8] = true;
                } else {
                    carSlot = loadCarDefinition(carTypes[raceSetup[0]][0], player);
                }
                spriteUsed[carSlot] = true;
                // A player made of more than one part also needs sprite slot 6, which step 19
                // recolors.
                if (!player.singlePart) {
                    spriteUsed[6] = true;
                }
                trafficCars = new Sprite2[2];
                for (int bi = 0; bi < 2; bi++) {
                    trafficCars[bi] = new Sprite2(3);
                }

                // extraCar and rivalCar exist only outside modes 2 and 3. Steps 18 and 22 use the
                // same guard.
                if (gameMode != 2 && gameMode != 3) {
                    spriteUsed[2] = true;
                    extraCar = new Sprite2(2);
                    extraCar.params = new short[12];
                    extraCar.params[6] = 120;
                    extraCar.params[9] = 200;
                }

                if (gameMode != 2 && gameMode != 3) {
                    rivalCar = new Sprite2(1);
                    rivalCar.copyFrom(player);
                    // rivalCar starts as a copy of the player with params[9] halved.
                    rivalCar.params[9] /= 2;
                }

                System.gc();
                loadCounter = 0;

                FixedMath.openResource("/5");
                break;
            }
            case 14: {
                buttonSprite = new Sprite();
                buttonSprite = createSprite(20, true, 0, -1);

                // Loads the next flagged sprite slot per step
                while (loadCounter < spriteUsed.length && !spriteUsed[loadCounter]) {
                    loadCounter++;
                }
                if (loadCounter < spriteUsed.length) {
                    loadSprite(loadCounter, false);
                    loadCounter++;
                    loadStep--;
                } else {
                    loadCounter = 0;
                    FixedMath.closeResource();
                }
                break;
            }
            case 15: {
                // Every palette entry with a nonzero alpha byte takes textColor before the palette
                // is applied.
                for (int i = 0; i < sprites[4].palettes[0].length; i++) {
                    if ((sprites[4].palettes[0][i] & 0xFF000000) != 0) {
                        sprites[4].palettes[0][i] = textColor;
                    }
                }

                sprites[3].applyPalette(0, 0, -1, -1);
                sprites[3].releaseData();

                sprites[5].applyPalette(0, 0, -1, -1);
                sprites[5].releaseData();

                sprites[4].applyPalette(0, 0, -1, -1);
                sprites[4].releaseData();
                break;
            }
            case 16: {
                sprites[17].applyPalette(0, 0, -1, -1);
                sprites[17].releaseData();

                for (int i = 0; i < sprites[18].paletteCount; i++) {
                    sprites[18].applyPalette(i, 0, -1, -1);
                }
                sprites[18].releaseData();

                sprites[19].applyPalette(0, 0, -1, -1);
                sprites[19].releaseData();
                break;
            }
            case 17: {
                hudSprite = sprites[17];
                Sprite2.bodySprite = sprites[carSlot];
                Sprite2.effectSprite = sprites[3];
                Sprite2.extraSprite = sprites[5];
                Sprite2.tintedSprite = sprites[4];
                break;
            }
            case 18: {
                if (gameMode != 2 && gameMode != 3) {
                    int spriteSlot = altMenu ? rivalSpriteSlot : carSlot;
                    int variantCount = altMenu ? 1 : player.variantCount;

                    // Random variant, never the same as the one to avoid
                    int rivalPalette = FixedMath.randomRange(0, variantCount);
                    if (!altMenu) {
                        if (rivalPalette == itemLevels[raceSetup[0]][0]) {
                            rivalPalette = (rivalPalette + 1) % variantCount;
                        }
                    } else {
                        if (lastRivalPalette == rivalPalette) {
                            rivalPalette = (rivalPalette + 1) % variantCount;
                        }
                        lastRivalPalette = rivalPalette;
                    }

                    sprites[spriteSlot].setPalette(rivalPalette);

                    short riderSequence = player.singlePart ? 0 : altMenu ? 0 : player.params[10];

                    buildComposite(0, spriteSlot, sprites[spriteSlot].sequenceFrame(2, 0), -1, -1, 4);

                    int baseFrame = sprites[spriteSlot].sequenceFrame(1, 0);
                    if (player.singlePart) {
                        buildComposite(1, spriteSlot, baseFrame, -1, -1, 1);
                    } else {
                        sprites[6].palette = 0;
                        buildComposite(1, spriteSlot, baseFrame, 6, sprites[6].sequenceFrame(riderSequence, 0), 1);
                    }
                }

                // A single-part player skips step 19 through this extra advance. Otherwise
                // loadCounter is reset for step 19's two passes.
                if (player.singlePart) {
                    loadStep++;
                } else {
                    loadCounter = 0;
                }
                break;
            }
            case 19: {
                // Recolors the rider frames of both sequences, one per step
                Sprite riderSprite = sprites[6];
                byte palette = itemLevels[altMenu ? 6 : raceSetup[0]][1];
                short riderSequence;
                // Pass 0 recolors sequence stats[10]; pass 1 recolors sequence stats[11].
                if (loadCounter == 0) {
                    riderSequence = player.params[10];
                } else {
                    riderSequence = player.params[11];
                }
                for (int fi = 0; fi < riderSprite.sequenceLength(riderSequence); fi++) {
                    int frame = riderSprite.sequenceFrame(riderSequence, fi);
                    for (int j = 0; j < riderSprite.frameModuleCount(frame); j++) {
                        int module = riderSprite.frameModule(frame, j);
                        riderSprite.applyPalette(palette, module, module, -1);
                    }
                }

                if (++loadCounter < 2) {
                    loadStep--;
                } else {
                    riderSprite.releaseData();
                    riderSprite.palette = palette;
                    // After both passes, sprite 6 becomes the shared rider sprite and its slot is
                    // cleared.
                    Sprite2.riderSprite = riderSprite;
                    sprites[6] = null;
                }
                break;
            }
            case 20: {
                Sprite carSprite = sprites[carSlot];
                byte palette = itemLevels[altMenu ? 6 : raceSetup[0]][0];
                carSprite.palette = palette;
                carSprite.applyPalette(palette, 0, -1, -1);
                carSprite.releaseData();
                if (altMenu) {
                    sprites[rivalSpriteSlot].releaseData();
                }

                // Sequence 14 is cached only for slot 12 without altMenu; every other case caches
                // 10.
                int rearFrame = !altMenu && carSlot == 12 ? 14 : 10;
                sprites[carSlot].cacheFrame(rearFrame, palette);
                break;
            }
            case 22: {
                if (gameMode != 2 && gameMode != 3) {
                    buildComposite(3, 2, 2, -1, -1, 3);
                    buildComposite(2, 2, 1, -1, -1, 3);
                    // Sprite 2 is flagged for loading only in these modes, in step 13.
                    sprites[2] = null;
                }
                System.gc();
                break;
            }
            case 23: {
                buildComposite(5, 4, 1, -1, -1, 4);
                refreshSprites(true);
                break;
            }
            case 25: {
                Sprite2 car = player;
                for (int i = 0; i < 4; i++) {
                    // Each upgrade value is mapped through curveTable.
                    car.upgrades[i] = applyStat(car.upgrades[i], 1, curveTable);
                }
                car.accelerationTime = applyStat(car.accelerationTime, 3, curveTable);
                break;
            }
            case 26:
                floatTypes = new int[1];
                floatTimers = new int[1];
                initParticles();
                break;
            case 27:
                spriteUsed = null;
                break;
            case 28:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    // Releases all race data so it can be garbage collected.
    private static void resetLevel() {
        // After this runs, every race array and car is null and must be loaded again before the
        // next race frame.
        scratchTable = null;
        FixedMath.stopSound(0);
        FixedMath.releaseChannel(0);
        // The group index depends on raceSetup[3], so it has to match the group loaded for the
        // current setting.
        FixedMath.unloadSound(1 + raceSetup[3]);
        FixedMath.unloadSound(5);
        FixedMath.unloadSound(6);
        FixedMath.unloadSound(7);
        laneTable = null;
        renderX = null;
        renderY = null;
        renderScale = null;
        renderWidth = null;
        renderTop = null;
        renderBottom = null;
        stripX = null;
        stripY = null;
        stripWidth = null;
        stripColor = null;
        nearCarCounts = null;
        farCarCounts = null;
        if (nearCars != null) {
            for (int k = 0; k < nearCars.length; k++) {
                nearCars[k] = null;
            }
            nearCars = null;
        }
        if (farCars != null) {
            for (int k = 0; k < farCars.length; k++) {
                farCars[k] = null;
            }
            farCars = null;
        }
        sortKeys = null;
        sortOrder = null;
        sortDepth = null;
        skySprite = null;
        angleX = null;
        angleY = null;
        angleSteps = null;
        decorX = null;
        decorY = null;
        decorType = null;
        objectX = null;
        objectY = null;
        roadsideTypes = null;
        if (roadObjects != null) {
            for (int k = 0; k < roadObjects.length; k++) {
                roadObjects[k] = null;
            }
            roadObjects = null;
        }
        if (roadObjectParams != null) {
            for (int k = 0; k < roadObjectParams.length; k++) {
                roadObjectParams[k] = null;
            }
            roadObjectParams = null;
        }
        objectTypes = null;
        objectWidths = null;
        objectHeights = null;
        objectFlags = null;
        if (backgroundImages != null) {
            if (backgroundImages != null) {
                for (int k = 0; k < backgroundImages.length; k++) {
                    backgroundImages[k] = null;
                }
            }
            backgroundImages = null;
        }
        stageBytes = null;
        frameRects = null;
        if (spriteFrames != null) {
            for (int k = 0; k < spriteFrames.length; k++) {
                if (spriteFrames[k] != null) {
                    for (int m = 0; m < spriteFrames[k].length; m++) {
                        spriteFrames[k][m] = null;
                    }
                    spriteFrames[k] = null;
                }
            }
            spriteFrames = null;
        }
        particleX = null;
        particleY = null;
        particleLife = null;
        Sprite2.curveData = null;
        Sprite2.slopeData = null;
        Sprite2.speedData = null;
        Sprite2.laneData = null;
        Sprite2.gearData = null;
        hudSprite = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (extraCar != null) {
            extraCar.release();
            extraCar = null;
        }
        if (rivalCar != null) {
            rivalCar.release();
            rivalCar = null;
        }
        if (trafficCars != null) {
            for (int k = 0; k < trafficCars.length; k++) {
                if (trafficCars[k] != null) {
                    trafficCars[k].release();
                    trafficCars[k] = null;
                }
            }
            trafficCars = null;
        }
        if (Sprite2.frameCache != null) {
            for (int k = 0; k < Sprite2.frameCache.length; k++) {
                Sprite2.frameCache[k] = null;
            }
            Sprite2.frameCache = null;
        }
        tileIndices = null;
        tileFlags = null;
        if (levelData != null) {
            for (int k = 0; k < levelData.length; k++) {
                levelData[k] = null;
            }
            levelData = null;
        }
        if (levelImages != null) {
            for (int k = 0; k < levelImages.length; k++) {
                levelImages[k] = null;
            }
            levelImages = null;
        }
        FixedMath.closeResource();
        // Slot 27 is the only one of the first 30 sprites kept across races.
        for (int k = 0; k < 30; k++) {
            if (k != 27) {
                sprites[k] = null;
            }
        }
        effectTable = null;
        effectBytes = null;
        effectGrid = null;
        Sprite2.pathCache = null;
        // Runs after every reference has been dropped so the collector can reclaim them all.
        System.gc();
    }

    private static void translateView(int x, int y) {
        // Graphics.translate is cumulative, so only the difference from the stored offset is
        // applied. This keeps translateX/Y equal to the absolute origin.
        graphics.translate(x - translateX, y - translateY);
        translateX = x;
        translateY = y;
    }

    private static void clipPlayArea() {
        // This clips the screen below the 39-pixel status bar, from y 39 to 320.
        setClipRect(0, PLAY_AREA_Y, SCREEN_WIDTH, 281);
    }

    // Only the y offset and height are applied; the clip always spans the full 240 pixel width.
    static void setClipRect(int x, int y, int width, int height) {
        // Subtracting the stored translation turns screen coordinates into the current translated
        // space.
        graphics.setClip(0 - translateX, y - translateY, SCREEN_WIDTH, height);
    }

    private static void paintHud() {
        // The HUD is drawn at the untranslated origin, whatever offset the race view left.
        translateView(0, 0);
        if (flashTimer > 0) {
            hudSprite.drawFrame(graphics, 4, 120, 160, 0);
        }
        int phase = 1 << GameCanvas.frameNo % 6;
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Bit 0x40 is always set here, so every blinkMask test below passes and only dirtyFlags
        // decides what is redrawn.
        int blinkMask = phase | 0x40;
        // Clears the whole status bar before the fields are drawn.
        drawPanelBox(0);

        if (gameMode != 3 && gameMode != 2) {
            // These flags are set every frame, so the panel is fully redrawn each time. The other
            // modes mark lap, place, stage and score (0x8, 0x10, 0x20, 0x40). Modes 2 and 3 mark
            // lap, score, timer (0x1000) and status text (0x2000) instead of place and stage.
            dirtyFlags |= 0x100f8;
        } else {
            dirtyFlags |= 0x138c8;
        }

        fonts[1].spacing = 0;
        if ((dirtyFlags & 0x10) != 0) {
            drawText("/", 1, 64, 11, Graphics.VCENTER | Graphics.HCENTER);
        }

        sprites[19].drawFrame(graphics, 0, 119, 14, 0);
        drawText("/" + totalLaps, 1, 111, 14, Graphics.VCENTER | Graphics.LEFT);

        if (dirtyFlags != 0) {
            graphics.setColor(textColor);
            if ((dirtyFlags & 8) != 0 && (blinkMask & 0x44) != 0) {
                // Clamped so lap 0 shows as 1 and any lap past the last shows as totalLaps.
                int lap = Math.min(Math.max(player.lap, 1), totalLaps);
                drawPanelBox(3);
                drawText("" + lap, 1, 111, 14, Graphics.VCENTER | Graphics.RIGHT);
                dirtyFlags &= ~8;
            }

            if (gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x10) != 0 && (blinkMask & 0x48) != 0
                    || gameMode == 4 || gameMode == 1) {
                drawPanelBox(5);
                // Places are zero-based, so one is added for display. Mode 4 shows the rival's
                // position instead.
                int cur = gameMode == 4 ? rivalPosition + 1 : currentPlace + 1;
                drawText("" + cur, 1, 62, 11, Graphics.BOTTOM | Graphics.RIGHT);
                dirtyFlags &= ~0x10;
            }

            if (gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x20) != 0 && (blinkMask & 0x48) != 0
                    || gameMode == 4 || gameMode == 1) {
                int k = 0;
                drawPanelBox(4);
                drawText("" + (stageIndex + 1), 1, 67, 10, Graphics.TOP | Graphics.LEFT);
                dirtyFlags &= ~0x20;
            }

            if ((dirtyFlags & 0x40) != 0 && (blinkMask & 0x50) != 0) {
                drawPanelBox(2);
                drawNumber(score, 110, 0, 1, 237, 14, Graphics.VCENTER | Graphics.RIGHT);
                dirtyFlags &= ~0x40;
            }

            if ((dirtyFlags & 0x200) != 0) {
                dirtyFlags &= ~0x200;
            }

            if ((dirtyFlags & 0x400) != 0) {
                dirtyFlags &= ~0x400;
            }

            // -1 means no message. messageTimer keeps counting down below zero, and the message
            // shows only while it is positive.
            if (messageTextId != -1 && messageTextId != 93 && messageTextId != 91 && messageTextId != 96) {
                if (messageTimer > 0) {
                    GarageRenderer.drawRaceMessage(graphics, FixedMath.getText(messageTextId), 107, 103, 133, 43, true);
                }
                messageTimer--;
            }

            if (player.status != -1 || gameMode == 4) {
                if ((dirtyFlags & 0x800) != 0) {
                    dirtyFlags &= ~0x800;
                }
                // race timer
                if ((dirtyFlags & 0x1000) != 0 || gameMode == 4) {
                    fonts[0].setPalette(1);
                    drawText(formatTime(raceTime, 11), 0, 32, 60, Graphics.BOTTOM | Graphics.LEFT);
                }

                if ((dirtyFlags & 0x2000) != 0 && gameMode == 2 && statusText != null && statusTextTimer > 0) {
                    drawText(statusText, 0, 120, 120, Graphics.TOP | Graphics.HCENTER);
                    statusTextTimer--;
                }
            }

            int speed;
            int shownSpeed;
            if ((speed = player.speed) == 0) {
                shownSpeed = 0;
            } else {
                if (useMetric) {
                    // The factors 3.6 and 2.237 convert per-second speed to km/h and mph before
                    // the >> 12 drops the fraction. For example, speed 81920 shows 72 KM/H or 44
                    // MPH. speed * 2237 stays within int only below about 960000.
                    shownSpeed = speed * 36 / 10 >> 12;
                } else {
                    shownSpeed = speed * 2237 / 1000 >> 12;
                }
            }
            drawText("" + shownSpeed + (useMetric ? " KM/H" : " MPH"), 1, 120, 45, Graphics.BOTTOM | Graphics.HCENTER);

            // Saved as the starting point for the next blend in updateGauge.
            prevAngle = gaugeAngle;
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        drawSpeedBars();

        if (gameMode != 3 && gameMode != 4) {
            if (gameMode == 2) {
                sprites[19].drawFrame(graphics, 3, 17, 60, 0);
            } else if (gameMode == 1) {
                sprites[19].drawFrame(graphics, 4, 17, 60, 0);

                fonts[0].setPalette(0);
                drawText(FixedMath.getText(107) + " " + collectedCount + "/" + goalValues[0], 0, 32, 60, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            sprites[19].drawFrame(graphics, 1, 17, 60, 0);
        }

        if (currentState == 67) {
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        if (buttonSprite != null) {
            // Each button's pressed frame index is its released frame index plus one.
            if (MenuInput.isKeyPressed(5)) {
                buttonSprite.drawFrame(graphics, 1, 155, 239, 0);
            } else {
                buttonSprite.drawFrame(graphics, 0, 155, 239, 0);
            }
            if (MenuInput.isKeyPressed(8)) {
                buttonSprite.drawFrame(graphics, 5, 30, 250, 0);
            } else {
                buttonSprite.drawFrame(graphics, 4, 30, 250, 0);
            }
            if (MenuInput.isKeyPressed(13)) {
                buttonSprite.drawFrame(graphics, 7, 5, -3, 0);
            } else {
                buttonSprite.drawFrame(graphics, 6, 5, -3, 0);
            }
        }

        // The results box lists three goals 66 pixels apart, starting at y 67. Mode 2 lists them
        // in reverse order, and modes 1 and 6 show counts instead of times.
        if (player.status == -1 && gameMode != 4) {
            GarageRenderer.drawBorderedBox(graphics, 2, 30, 236, 225, false);
            fonts[0].setPalette(0);
            drawResText(67, 0, 120, 36, Graphics.VCENTER | Graphics.HCENTER);

            int rowY = 67;
            String str = "";
            for (int k = 0; k < 3; k++) {
                if (gameMode != 1 && gameMode != 6) {
                    if (gameMode == 2) {
                        str = formatTime(goalValues[2 - k], 11);
                    } else if (gameMode == 3) {
                        str = formatTime(goalValues[k + 0], 11);
                    }
                } else {
                    str = FixedMath.getText(107) + " " + goalValues[k + 0];
                }
                fonts[1].setPalette(0);
                drawText(str, 1, 143, rowY, Graphics.VCENTER | Graphics.HCENTER);
                cursorSprite2.drawFrame(graphics, 0, 35, rowY, 0);
                badgeSprite.drawFrame(graphics, k + 8, 35, rowY, 0);
                rowY += 66;
            }
        }
    }

    // Moves the rev gauge toward the position of the current speed within the gear's range.
    private static void updateGauge(int d) {
        gaugeAngle = 1024;

        int prev = player.gearSpeeds[Sprite2.currentGear - 1];
        int next = player.gearSpeeds[Sprite2.currentGear];
        int normalized;
        // This maps speed within the current gear's range onto 0..512, and the clamp allows
        // overshoot up to 768. For example, gears at 100 and 300 with speed 200 give (100 << 9) /
        // 200 = 256, so the target is 1280. Gear speeds must strictly increase, or this divides by
        // zero, and currentGear must be at least 1.
        if ((normalized = (player.speed - prev << 9) / (next - prev)) > 768) {
            normalized = 768;
        } else if (normalized < 0) {
            normalized = 0;
        }
        gaugeAngle += normalized;

        if (player.speed != player.maxSpeed) {
            // This is a 12-bit blend toward the target angle, masked to 0..2047. The factor d * 5
            // reaches the full 4096 at d >= 820, which snaps straight to the target; d = 100 moves
            // about 12% of the way. Bit 0x10 of jitterCounter adds a 16-step wobble. At maxSpeed
            // the gauge skips the blend and sits on the target.
            gaugeAngle = prevAngle
                    + (Math.min(Math.max(d * 5, 0), 4096) * ((gaugeAngle & 0x7ff) - prevAngle) >> 12)
                    + (jitterCounter & 0x10);
        }
    }

    private static void drawSpeedBars() {
        hudSprite.drawFrame(graphics, 0, 10, 255, 0);

        // Values on the 0..4096 scale map to 0..82 pixels plus a 71-pixel base. For example,
        // currentSpeed 2048 gives a bar top at 320 - 112 = 208. Each of the 6 columns ends one
        // pixel lower than the last, which slants the top.
        int speedBarHeight = (currentSpeed * 82 >> 12) + 65 + 6;
        int midBarHeight = (heightMid * 82 >> 12) + 65 + 6;
        int rightBarHeight = (heightRight * 82 >> 12) + 65 + 6;

        for (int k = 0; k < 6; k++) {
            graphics.setColor(barColors[0][k]);
            graphics.drawLine(k + 10, 255, k + 10, SCREEN_HEIGHT - (speedBarHeight - k));

            if (currentSpeed != heightRight) {
                graphics.setColor(barColors[1][k]);
                graphics.drawLine(k + 10, SCREEN_HEIGHT - (rightBarHeight - k), k + 10, SCREEN_HEIGHT - (speedBarHeight - k));
            }

            if (currentSpeed != heightMid) {
                graphics.setColor(barColors[2][k]);
                graphics.drawLine(k + 10, SCREEN_HEIGHT - (midBarHeight - k), k + 10, SCREEN_HEIGHT - (speedBarHeight - k));
            }
        }
    }

    /**
     * Type 0 and any other unlisted type fill the whole 240x39 bar. Types 2 to 5 cover only the
     * score, lap, stage and place fields before those are redrawn.
     */
    private static void drawPanelBox(int type) {
        int x;
        int y;
        int w;
        int h;
        switch (type) {
            case 2:
                x = 150;
                y = 6;
                w = 90;
                h = 16;
                break;
            case 3:
                x = 102;
                y = 9;
                w = 9;
                h = 10;
                break;
            case 4:
                x = 69;
                y = 8;
                w = 24;
                h = 19;
                break;
            case 5:
                x = 30;
                y = 0;
                w = 30;
                h = 15;
                break;
            default:
                x = 0;
                y = 0;
                w = SCREEN_WIDTH;
                h = PLAY_AREA_Y;
                break;
        }

        graphics.setColor(boxColor);
        fillClippedRect(x, y, w, h);
    }

    private static void updateRace(int d) {
        inLongCurve = false;
        if (angleX[player.segment] != 0) {
            boolean curveBroken = false;
            for (int loop = 1; loop <= 8; loop++) {
                // The check looks 8 segments ahead, wrapping at segmentCount. A straight segment
                // or one curving the other way (product <= 0) cancels the flag. So inLongCurve
                // holds only when the current curve continues in the same direction for all 8
                // segments.
                int dir = angleX[(player.segment + loop) % segmentCount];
                if (angleX[player.segment] * dir <= 0) {
                    curveBroken = true;
                    break;
                }
            }
            if (!curveBroken) {
                inLongCurve = true;
            }
        }

        player.updatePlayer(d);
        player.updatePosition(d);
        // Modes 2 and 3 run without the escort and rival cars. Every other mode needs extraCar and
        // rivalCar to be non-null.
        if (gameMode != 2 && gameMode != 3) {
            extraCar.updateEscort(d);
            extraCar.updatePosition(d);
        }
        if (gameMode != 2 && gameMode != 3) {
            rivalCar.updateRival(d);
            rivalCar.updatePosition(d);
        }
        for (int i = 0; i < trafficCars.length; i++) {
            trafficCars[i].update(d);
        }
        // This runs only after every car has moved this frame. Collisions are then skipped once
        // the player has finished.
        player.prepareCollisions();

        if (!player.finished) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i].active) {
                    trafficCars[i].collide();
                }
            }
            if (gameMode != 2 && gameMode != 3 && rivalCar.active) {
                rivalCar.prepareCollisions();
                rivalCar.collide();
            }
            if (gameMode != 2 && gameMode != 3 && extraCar.active) {
                extraCar.collide();
            }
        }

        if (!raceFinished) {
            if (gameMode == 5) {
                if (rivalCar.active) {
                    currentPlace = 0;
                    // In mode 5 the player is first unless an active rival is within -100 of the
                    // player. With an inactive rival, a progress of zero or less counts as first.
                    if (rivalCar.distanceTo(player) > -100) {
                        currentPlace++;
                    }
                } else if (rivalCar.progress() <= 0) {
                    currentPlace = 0;
                } else {
                    currentPlace = 1;
                }
            } else if (gameMode == 2) {
                // The place drops at most one step per frame. Place 3 checks goalValues[0], place
                // 2 checks [1], and place 1 checks [2].
                if (currentPlace > 0 && raceTime >= goalValues[3 - currentPlace]) {
                    currentPlace--;
                    if (previousPlace != currentPlace) {
                        placeChanged = true;
                    }
                    if (currentPlace < 0) {
                        currentPlace = 0;
                    }
                }
            } else if (gameMode == 3) {
                if (rivalCar != null) {
                    rivalPosition = rivalCar.rank;
                    if (rivalCar.active && rivalCar.distanceTo(player) > -100) {
                        rivalPosition++;
                    }
                }
                placeFound: {
                    if (gameMode != 4 || !player.finished) {
                        // penaltySeconds is converted to the same millisecond scale as raceTime
                        // before comparing. The first goal not exceeded gives the place. For
                        // example, goals 60000/70000/80000 with 65000 ms plus 2 penalty seconds
                        // (67000) give place 1. A total equal to goalValues[2] fails the strict
                        // test and gets place 3.
                        if (raceTime + penaltySeconds * 1000L < goalValues[2]) {
                            for (int k = 0; k < 3; k++) {
                                if (raceTime + penaltySeconds * 1000L <= goalValues[k + 0]) {
                                    currentPlace = k;
                                    break;
                                }
                            }
                            break placeFound;
                        }
                    }
                    currentPlace = 3;
                }
                if (previousPlace != currentPlace) {
                    placeChanged = true;
                }
            } else {
                // The rival's rank, pushed one place lower when an active rival is within -100 of
                // the player.
                currentPlace = rivalCar.rank;
                if (rivalCar.active && rivalCar.distanceTo(player) > -100) {
                    currentPlace++;
                }
            }
        }

        if (previousPlace != currentPlace) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                dirtyFlags |= 0x10;
            }
            // placeChanged and the place redraw fire only on the frame the place differs from the
            // last one.
            previousPlace = currentPlace;
        }

        horizonY = 224 + (horizonBase >> 1);
        horizonShift = 0;
        // Same 12-bit blend as the gauge; a d of 820 or more snaps to the player's lateral
        // position.
        cameraLateral += Math.min(Math.max(d * 5, 0), 4096) * (player.lateral - cameraLateral) >> 12;

        cameraSegment = player.segment;
        // The camera sits 700 + cameraOffset units behind the player, and a segment is 1024 units
        // long. A negative result borrows one segment, wrapping below 0 to the last segment. For
        // example, segmentPos 300 with cameraOffset 0 gives -400, which becomes 624 in the
        // previous segment. Only one borrow is done, so 700 + cameraOffset must stay at or below
        // 1024.
        if ((cameraSegmentPos = player.segmentPos - (700 + cameraOffset)) < 0) {
            cameraSegmentPos += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            curveAngle = -(angleX[player.segment] * player.segmentPos) >> 10;
            // cosTable[(512 - a) & 0x7ff] reads a quarter turn ahead on the 2048-step circle,
            // which gives the sine. The >> 12 treats entries as 12-bit fractions, and the << 10
            // scales by the 1024-unit segment length.
            cameraHeight = player.height - (FixedMath.cosTable[512 - curveAngle & 0x7ff] << 10 >> 12)
                    - (FixedMath.cosTable[512 - (curveAngle + angleX[player.segment]) & 0x7ff]
                            * player.segmentPos >> 12);
        } else {
            curveAngle = angleX[player.segment] * (1024 - player.segmentPos) >> 10;
            cameraHeight = player.height
                    - (FixedMath.cosTable[512 - curveAngle & 0x7ff] * player.segmentPos >> 12);
        }

        // With the factor d * 3, a d of 1366 or more snaps the pitch to the segment slope.
        cameraPitch += Math.min(Math.max(d * 3, 0), 4096) * (angleY[cameraSegment] - cameraPitch) >> 12;
        // This is the accumulated curve plus the fraction of the current segment, masked to
        // 0..2047 and scaled by 240 >> 11 to 0..239 pixels. For example, a masked 1024 gives 120.
        // nearDepth must be nonzero.
        overlayScrollX = 240
                * ((curveAccum + (angleX[player.segment] * player.segmentPos >> 10) << 7) / nearDepth
                        & 0x7ff) >> 11;
        int height = heightAccum + (angleY[player.segment] * player.segmentPos >> 10);
        // Dividing by each layer's depth makes the layer with the smaller depth shift more, which
        // produces the parallax. farDepth and nearDepth must be nonzero.
        int farTilt = ((FixedMath.cosTable[512 - cameraPitch & 0x7ff] << 13) / farDepth >> 12) + horizonBase;
        int nearTilt = ((FixedMath.cosTable[512 - cameraPitch & 0x7ff] << 13) / nearDepth >> 12) + horizonBase;
        farBandY = farBandBaseY + (height << 2) / farDepth + farTilt;
        overlayY = overlayBaseY + (height << 2) / nearDepth + nearTilt;

        if (GameCanvas.shakeTimer > 0) {
            int shakeStart = GameCanvas.shakeTimer;
            int amplitude = (0 << 12) / 0;
            translateView((amplitude * 0 >> 12) * shakeSign, (amplitude * 0 >> 12) * shakeSign);
            shakeSign = -shakeSign;
            if ((GameCanvas.shakeTimer -= d) <= 0) {
                translateView(0, 0);
            }
        }

        // the rival joins the race once the player starts the second lap
        if (gameMode == 5 && player.lap == 2 && player.lap != player.previousLap) {
            rivalCar.active = true;
            rivalCar.placeRelativeTo(player, rivalStartOffset << 10);
            rivalCar.behavior = 2;
            rivalCar.speed = player.speed;
            rivalWaiting = false;
        }
    }

    private static void renderScene() {
        int endX = 0;
        int endDepth = 0;
        int endHeight = 0;
        int segment = cameraSegment;
        int heading = curveAngle;
        int pitch = angleY[segment] - cameraPitch;
        int worldX = -cameraLateral;
        int worldDepth = -cameraSegmentPos;
        int baseHeight = -cameraHeight;
        // Height of the player above its segment start: position times the sine of the pitch,
        // with table values carrying 12 fraction bits.
        int playerLift = player.segmentPos * FixedMath.cosTable[512 - (angleY[player.segment] - cameraPitch) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            // When the player has moved past cameraSegment, a whole segment's rise is added; 1 << 10
            // is the 1024 units one strip can advance at most.
            playerLift += FixedMath.cosTable[512 - (angleY[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int worldHeight = baseHeight - (playerLift + eyeHeight);
        int roadWidth = roadHalfWidth << 1;
        int stepDepth = 0;
        int slot;
        // Project the edges of the six road strips ahead of the camera
        for (slot = 0; slot < 6; slot++) {
            nearCarCounts[slot] = 0;
            farCarCounts[slot] = 0;
            // Each strip advances by a quarter of these sine values (the >> 2 below), so at most
            // 1024 units along each axis.
            int stepX = -FixedMath.cosTable[512 - heading & 0x7ff];
            stepDepth = FixedMath.cosTable[heading & 0x7ff] * FixedMath.cosTable[pitch & 0x7ff] >> 12;
            short stepHeight = FixedMath.cosTable[512 - pitch & 0x7ff];
            stripSegments[slot] = segment;
            edgeX[slot] = worldX;
            edgeDepth[slot] = worldDepth;
            edgeHeight[slot] = worldHeight;
            deltaX[slot] = stepX;
            deltaDepth[slot] = stepDepth;
            deltaY[slot] = stepHeight;
            int startX = worldX - roadHalfWidth;
            int startDepth = worldDepth;
            int startHeight = worldHeight;
            worldX += stepX >> 2;
            worldDepth += stepDepth >> 2;
            worldHeight += stepHeight >> 2;
            endX = worldX - roadHalfWidth;
            endDepth = worldDepth;
            endHeight = worldHeight;
            edgeScreenWidth[slot] = 0;
            segmentScales[slot] = 0;
            if (endDepth >= 500) {
                // Clip the strip against the near plane
                if (startDepth < 500) {
                    // Moves the near end onto depth 500 by linear interpolation; with startDepth
                    // 300 and endDepth 1300, it moves 200 / 1000 of the way toward the far end.
                    startX = (endX - startX) * (500 - startDepth) / (endDepth - startDepth) + startX;
                    startHeight = (endHeight - startHeight) * (500 - startDepth) / (endDepth - startDepth) + startHeight;
                    startDepth = 500;
                }
                // Depth is at least 500 here, so there is no division by zero; screen offset =
                // world offset * focalLength / depth, with 12 fraction bits in scale.
                int scale = (focalLength << 12) / startDepth;
                int screenY = horizonY - (startHeight * scale >> 12);
                // 120 is the horizontal centre of the 240-pixel-wide view.
                int screenX = 120 + (startX * scale >> 12);
                int screenWidth = roadWidth * scale >> 12;
                // Rounds the strip's top row up to an even value (37 becomes 38, 38 stays 38)
                // because the road surface is drawn two scanlines at a time.
                int evenY = screenY + 1 & ~1;
                // Keeps (width - 50) >> 3 at 0 or above when it is used to pick a road image; at
                // the upper clamp of 680 the index is 78, so roadImages needs at least 79
                // entries.
                if (screenWidth < 50) {
                    screenX += screenWidth - 50 >> 1;
                    screenWidth = 50;
                } else if (screenWidth > 680) {
                    int excess = screenWidth - 680;
                    // Excess width is split evenly, plus a share that tracks cameraLateral across
                    // the 2 * roadHalfWidth road; with cameraLateral 0 and an excess of 100, the road
                    // moves right by 50 and stays centred.
                    screenX += (excess >> 1) + excess * cameraLateral / (roadHalfWidth << 1);
                    screenWidth = 680;
                }
                edgeScreenX[slot] = screenX;
                edgeScreenY[slot] = evenY;
                edgeScreenWidth[slot] = screenWidth;
                segmentScales[slot] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            heading += angleX[segment];
            pitch = angleY[segment] - cameraPitch;
        }
        // The loop leaves slot at 6; this closing far edge of strip 5 is projected only if it lies
        // past the near plane and the track still moves away.
        edgeScreenWidth[slot] = 0;
        segmentScales[slot] = 0;
        if (endDepth >= 500 && stepDepth > 0) {
            int scale = (focalLength << 12) / endDepth;
            int screenY = horizonY - (endHeight * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int screenWidth = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            edgeX[slot] = worldX;
            edgeDepth[slot] = worldDepth;
            edgeHeight[slot] = worldHeight;
            if (screenWidth < 50) {
                screenX += screenWidth - 50 >> 1;
                screenWidth = 50;
            }
            edgeScreenX[slot] = screenX;
            edgeScreenY[slot] = evenY;
            edgeScreenWidth[slot] = screenWidth;
            segmentScales[slot] = scale;
        }
        clipPlayArea();
        int fog = 0;
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftBarrierX = 0;
        int rightBarrierX = 0;
        int barrierStarted = 0;
        int hasLeftBarrier = 0;
        int hasRightBarrier = 0;
        int rowSegment = cameraSegment;
        // 320 is the bottom of the play area, so the first strip may fill up to there.
        horizonLimit = SCREEN_HEIGHT;
        // Bottom row for clipping objects in each strip; it only ever moves upward as crests are
        // met.
        int clipBottom = SCREEN_HEIGHT;
        int leftX = 0 - cameraX;
        graphics.setColor(16711680);
        clipPlayArea();
        for (int strip = 0; strip < 6; strip++) {
            int leftBarrierDrawn = 0;
            int rightBarrierDrawn = 0;
            // A strip is drawn only when both of its edges were projected; a width of 0 marks an
            // edge in front of the near plane.
            if (edgeScreenWidth[strip] != 0 && edgeScreenWidth[strip + 1] != 0) {
                clipBottoms[strip] = clipBottom;
                clipLefts[strip] = leftX;
                clipWidths[strip] = SCREEN_WIDTH;
                int nearX = edgeScreenX[strip];
                int nearY = edgeScreenY[strip];
                int nearWidth = edgeScreenWidth[strip];
                int farX = edgeScreenX[strip + 1];
                int farY = edgeScreenY[strip + 1];
                int farWidth = edgeScreenWidth[strip + 1];
                // Bits 2-3 and bits 4-5 of angleSteps give how many lanes are closed on the left
                // and on the right.
                int leftLanes = angleSteps[rowSegment] >> 2 & 3;
                int rightLanes = angleSteps[rowSegment] >> 4 & 3;
                int nearRoadX;
                int farRoadX;
                int nearRoadWidth;
                int farRoadWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    nearRoadX = nearX;
                    farRoadX = farX;
                    nearRoadWidth = nearWidth;
                    farRoadWidth = farWidth;
                } else if (leftLanes + rightLanes >= laneCount) {
                    nearRoadX = nearX + (nearWidth >> 1);
                    farRoadX = farX + (farWidth >> 1);
                    nearRoadWidth = 0;
                    farRoadWidth = 0;
                } else {
                    int nearLaneWidth = nearWidth / laneCount;
                    int farLaneWidth = farWidth / laneCount;
                    int nearLeftCut = nearLaneWidth * leftLanes;
                    int farLeftCut = farLaneWidth * leftLanes;
                    nearRoadX = nearX + nearLeftCut;
                    nearRoadWidth = nearWidth - (nearLeftCut + nearLaneWidth * rightLanes);
                    farRoadX = farX + farLeftCut;
                    farRoadWidth = farWidth - (farLeftCut + farLaneWidth * rightLanes);
                }
                // A change in closed lanes restarts the barriers so they hug the new road edges
                // instead of continuing from the old ones.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    barrierStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = segmentFlags[rowSegment];
                if (nearY >= PLAY_AREA_Y && farY <= SCREEN_HEIGHT) {
                    int stripDepth;
                    if ((stripDepth = edgeDepth[strip]) > fogStart) {
                        // Fog weight runs from 0 at fogStart to 256 at depth 6144, six strips of
                        // at most 1024; e.g. fogStart 2048 and depth 4096 give 128, a half blend.
                        // fogStart must not equal 6144.
                        fog = (stripDepth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fog = 0;
                    }
                    setClipRect(0, PLAY_AREA_Y, SCREEN_WIDTH, 280);
                    int rightX = leftX + SCREEN_WIDTH;
                    // A strip whose near edge is above its far edge faces away behind a crest; it
                    // is not filled, and clipBottom is raised so objects in later, farther strips
                    // are clipped above the crest line.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        clipBottoms[strip] = clipBottom;
                    } else if (nearY >= farY) {
                        int scanY = nearY;
                        // horizonLimit is the highest row already painted by nearer strips, so a
                        // farther strip starts two rows above it and never overdraws nearer road.
                        if (nearY >= horizonLimit) {
                            scanY = horizonLimit - 2;
                        } else if (scanY >= SCREEN_HEIGHT) {
                            scanY = 318;
                        }
                        if (farY < PLAY_AREA_Y) {
                            farY = PLAY_AREA_Y;
                        }
                        if (scanY >= farY && clipWidths[strip] > 0) {
                            int baseColor = (rowSegment & 1) == 0 ? evenColor : oddColor;
                            int roadColor = blendColor(roadFogColor, baseColor, fog);
                            // Roadside barriers
                            if ((flags & 0xc0) == 64) {
                                int barrierType = flags & 0xf;
                                int barrierBase = barrierColors[barrierType][rowSegment & 1];
                                int barrierColor = blendColor(objectFogColor, barrierBase, fog);
                                int barrierOffset = barrierOffsets[barrierType];
                                // Barrier edges carry over from the previous strip's far edge, so
                                // each is seeded from the near road edge only once per run.
                                if (barrierStarted == 0) {
                                    hasLeftBarrier = 0;
                                    hasRightBarrier = 0;
                                    byte barrierSides = barrierSideFlags[barrierType];
                                    int nearOffset = barrierOffset * segmentScales[strip] >> 12;
                                    if ((barrierSides & 1) != 0) {
                                        leftBarrierX = nearRoadX - nearOffset;
                                        hasLeftBarrier = 1;
                                    }
                                    if ((barrierSides & 2) != 0) {
                                        rightBarrierX = nearRoadX + nearRoadWidth + nearOffset;
                                        hasRightBarrier = 1;
                                    }
                                    barrierStarted = 1;
                                }
                                int farOffset = barrierOffset * segmentScales[strip + 1] >> 12;
                                int innerBound = 0;
                                if (hasLeftBarrier != 0) {
                                    int oldEdge = leftBarrierX;
                                    int newEdge;
                                    leftBarrierX = newEdge = farRoadX - farOffset;
                                    int edgeColor = barrierColor;
                                    int surfaceColor = roadColor;
                                    int edgeLimit = leftX;
                                    int topY = farY;
                                    int bottomY = nearY;
                                    int farInner = farRoadX + 4;
                                    int nearInner = nearRoadX + 4;
                                    int farEdge = newEdge;
                                    int nearEdge = oldEdge;
                                    int nearEdgeY = bottomY;
                                    int cornerX;
                                    int cornerY;
                                    int outerX;
                                    // If the barrier edge widens toward the screen edge going
                                    // down, the near end is cut at the screen edge by
                                    // interpolating its row; otherwise the far end is clamped.
                                    if (farEdge > nearEdge) {
                                        if (nearEdge < edgeLimit) {
                                            nearEdgeY = topY + (bottomY - topY) * (edgeLimit - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = edgeLimit;
                                        }
                                        cornerX = nearEdge;
                                        cornerY = topY;
                                        outerX = farEdge;
                                    } else {
                                        if (farEdge < edgeLimit) {
                                            farEdge = edgeLimit;
                                        }
                                        cornerX = farEdge;
                                        cornerY = bottomY;
                                        outerX = nearEdge;
                                    }
                                    int innerLimit;
                                    if ((innerLimit = Math.max(nearInner, farInner)) > edgeLimit) {
                                        if (innerLimit > outerX) {
                                            graphics.setColor(surfaceColor);
                                            graphics.fillRect(cornerX, topY, innerLimit - cornerX, bottomY - topY);
                                        }
                                        graphics.setColor(edgeColor);
                                        if (outerX > edgeLimit) {
                                            graphics.fillTriangle(nearEdge, nearEdgeY, farEdge, topY, cornerX, cornerY);
                                        }
                                        if (cornerX > edgeLimit) {
                                            graphics.fillRect(edgeLimit, topY, cornerX - edgeLimit, bottomY - topY);
                                        }
                                    }
                                    leftBarrierDrawn = 1;
                                    innerBound = Math.max(nearRoadX, farRoadX);
                                }
                                if (hasRightBarrier != 0) {
                                    int oldEdge = rightBarrierX;
                                    int newEdge;
                                    rightBarrierX = newEdge = farRoadX + farRoadWidth + farOffset;
                                    int edgeColor = barrierColor;
                                    int surfaceColor = roadColor;
                                    int edgeLimit = rightX;
                                    int innerStart = innerBound;
                                    int topY = farY;
                                    int bottomY = nearY;
                                    int farInner = farRoadX + farRoadWidth - 4;
                                    int nearInner = nearRoadX + nearRoadWidth - 4;
                                    int farEdge = newEdge;
                                    int nearEdge = oldEdge;
                                    int nearEdgeY = bottomY;
                                    int cornerX;
                                    int outerX;
                                    int cornerY;
                                    // Mirror image of the left barrier logic against the right
                                    // screen edge.
                                    if (farEdge < nearEdge) {
                                        if (nearEdge > edgeLimit) {
                                            nearEdgeY = topY + (bottomY - topY) * (edgeLimit - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = edgeLimit;
                                        }
                                        cornerX = nearEdge;
                                        outerX = farEdge;
                                        cornerY = topY;
                                    } else {
                                        if (farEdge > edgeLimit) {
                                            farEdge = edgeLimit;
                                        }
                                        cornerX = farEdge;
                                        outerX = nearEdge;
                                        cornerY = bottomY;
                                    }
                                    int innerLimit;
                                    if ((innerLimit = Math.min(nearInner, farInner)) < edgeLimit) {
                                        if (innerLimit < outerX) {
                                            graphics.setColor(surfaceColor);
                                            // Right-side road fill never starts left of the left
                                            // barrier's inner bound, so it cannot paint over that
                                            // barrier.
                                            if (innerLimit < innerStart) {
                                                innerLimit = innerStart;
                                            }
                                            graphics.fillRect(innerLimit, topY, cornerX - innerLimit, bottomY - topY);
                                        }
                                        graphics.setColor(edgeColor);
                                        if (outerX < edgeLimit) {
                                            graphics.fillTriangle(nearEdge, nearEdgeY, farEdge, topY, cornerX, cornerY);
                                        }
                                        if (cornerX < edgeLimit) {
                                            graphics.fillRect(cornerX, topY, edgeLimit - cornerX, bottomY - topY);
                                        }
                                    }
                                    rightBarrierDrawn = 1;
                                }
                            }
                            // Without a barrier, road colour fills from the screen edge to 4
                            // pixels past the road edge, overlapping the surface images so no gap
                            // shows.
                            if (leftBarrierDrawn == 0) {
                                int fillEnd = Math.min(Math.max(nearRoadX, farRoadX) + 4, rightX);
                                if (leftX < fillEnd) {
                                    graphics.setColor(roadColor);
                                    graphics.fillRect(leftX, farY, fillEnd - leftX, nearY - farY);
                                }
                            }
                            if (rightBarrierDrawn == 0) {
                                int fillStart = Math.max(Math.min(nearRoadX + nearRoadWidth, farRoadX + farRoadWidth) - 4, leftX);
                                if (rightX > fillStart) {
                                    graphics.setColor(roadColor);
                                    graphics.fillRect(fillStart, farY, rightX - fillStart, nearY - farY);
                                }
                            }
                            // farY never exceeds nearY on this path, so the divisor farY - nearY -
                            // 1 is at most -1 and never zero; e.g. nearY 200 and farY 180 step by
                            // (farX - nearX) / -21 per row in 16.16 fixed point.
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int rowX = (nearX << 16) + (scanY - nearY) * xStep;
                            int rowWidth = (nearWidth << 16) + (scanY - nearY) * widthStep;
                            int doubleXStep = xStep << 1;
                            int doubleWidthStep = widthStep << 1;
                            if (leftLanes + rightLanes < laneCount) {
                                setClipRect(0, PLAY_AREA_Y, SCREEN_WIDTH, 281);
                                Image[] images = roadImages;
                                // Draw the road surface two scanlines at a time, picking the image by line width
                                while (scanY >= farY) {
                                    int lineWidth = rowWidth >> 16;
                                    // Each road image is 8 pixels of line width wider than the
                                    // last, starting at 50; a 66-pixel line uses image 2.
                                    int imageIndex = lineWidth - 50 >> 3;
                                    int imageWidth = images[imageIndex].getWidth();
                                    int lineX = (rowX >> 16) - (imageWidth - lineWidth >> 1);
                                    // roadLaneWidths gives one lane's width in the chosen image, so
                                    // closed lanes are skipped on both sides of the source region.
                                    int srcX = roadLaneWidths[imageIndex] * leftLanes;
                                    int destX = lineX + srcX;
                                    int srcWidth = imageWidth - (srcX + roadLaneWidths[imageIndex] * rightLanes);
                                    int leftOverflow;
                                    // Overflow past the strip's clip area is taken from the source
                                    // region, so drawRegion never receives a rectangle beyond the
                                    // image.
                                    if ((leftOverflow = destX - clipLefts[strip]) < 0) {
                                        srcWidth += leftOverflow;
                                        srcX -= leftOverflow;
                                        destX = clipLefts[strip];
                                    }
                                    int rightOverflow;
                                    if ((rightOverflow = clipLefts[strip] + clipWidths[strip] - (destX + srcWidth)) < 0) {
                                        srcWidth += rightOverflow;
                                    }
                                    if (srcWidth > 0) {
                                        // Each call copies a 2-row band.
                                        graphics.drawRegion(images[imageIndex], srcX, 0, srcWidth, 2, 0, destX, scanY, Graphics.TOP | Graphics.LEFT);
                                    }
                                    scanY -= 2;
                                    rowX -= doubleXStep;
                                    rowWidth -= doubleWidthStep;
                                }
                                // The last band drawn started at scanY + 2, which becomes the
                                // limit for farther strips.
                                horizonLimit = scanY + 2;
                            } else {
                                // With every lane closed, no surface is drawn, and the strip's far
                                // edge becomes the limit.
                                horizonLimit = farY;
                            }
                        }
                    }
                }
                rowSegment++;
                if (rowSegment >= segmentCount) {
                    rowSegment = 0;
                }
                if ((flags & 0x20) != 0) {
                    barrierStarted = 0;
                }
                int polyColor = 0;
                for (int partIndex = 0; partIndex < modelPartCounts[0] && strip <= 5; partIndex++) {
                    short[] part = modelParts[0][partIndex];
                    if (part[0] == 0) {
                        // A type 0 part sets the colour for following parts from red, green and
                        // blue in part[1..3], fogged by the strip's distance.
                        polyColor = part[3] + (part[2] << 8) + (part[1] << 16);
                        if (fog != 0) {
                            polyColor = blendColor(objectFogColor, polyColor, fog);
                        }
                    } else if (part[0] == 2) {
                        // The top bits of each vertex's height word pick which strip edge it sits
                        // on relative to the current strip; the low 13 bits are the height above
                        // that edge.
                        int slotA = strip + (part[2] >> 14);
                        int slotB = strip + (part[4] >> 14);
                        int slotC = strip + (part[6] >> 14);
                        if (slotA < 6 && slotB < 6 && slotC < 6) {
                            int scaleA = segmentScales[slotA];
                            int scaleB = segmentScales[slotB];
                            int scaleC = segmentScales[slotC];
                            if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                int heightA = (part[2] & 0x1fff) + edgeHeight[slotA];
                                int heightB = (part[4] & 0x1fff) + edgeHeight[slotB];
                                int heightC = (part[6] & 0x1fff) + edgeHeight[slotC];
                                int offsetXA = part[1] + edgeX[slotA];
                                int offsetXB = part[3] + edgeX[slotB];
                                int offsetXC = part[5] + edgeX[slotC];
                                int screenXA = 120 + (offsetXA * scaleA >> 12);
                                int screenXB = 120 + (offsetXB * scaleB >> 12);
                                int screenXC = 120 + (offsetXC * scaleC >> 12);
                                int screenYA = horizonY - (heightA * scaleA >> 12);
                                int screenYB = horizonY - (heightB * scaleB >> 12);
                                int screenYC = horizonY - (heightC * scaleC >> 12);
                                graphics.setColor(polyColor);
                                // Triangles left of the centre are shifted 2 pixels further left.
                                if (screenXA < 120) {
                                    graphics.fillTriangle(screenXA - 2, screenYA, screenXB - 2, screenYB, screenXC - 2, screenYC);
                                } else {
                                    graphics.fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        }
                    }
                }
            } else {
                rowSegment++;
                if (rowSegment >= segmentCount) {
                    rowSegment = 0;
                }
            }
        }
        clipLefts[6] = leftX;
        clipWidths[6] = SCREEN_WIDTH;
        clipPlayArea();
        int overlayHeight = overlay.getHeight(0);
        int overlayBottom;
        // The overlay is cut off where road already covers the screen.
        if ((overlayBottom = overlayY + overlayHeight) > horizonLimit) {
            overlayHeight = horizonLimit - overlayY;
            overlayBottom = horizonLimit;
        } else {
            int gap;
            // If more than 2 rows of gap remain, the overlay drops down to meet the road.
            if ((gap = horizonLimit - overlayBottom) > 2) {
                overlayY += gap;
                overlayBottom += gap;
            }
        }
        if (clipWidths[6] > 0) {
            clipPlayArea();
            // cameraY shakes the view; the rows it exposes above or below the play area are
            // filled.
            if (cameraY > 0) {
                graphics.setColor(borderColor);
                graphics.fillRect(0 - cameraX, PLAY_AREA_Y - cameraY, SCREEN_WIDTH, cameraY);
            } else if (cameraY < 0) {
                graphics.setColor(bottomColor);
                graphics.fillRect(0 - cameraX, SCREEN_HEIGHT, SCREEN_WIDTH, -cameraY);
            }
            graphics.clipRect(clipLefts[6], PLAY_AREA_Y, clipWidths[6], 281);
            int bandHeight = 82;
            int bandBottom;
            // The 82-row band starting at farBandY is likewise cut off at horizonLimit.
            if ((bandBottom = farBandY + 82) > horizonLimit) {
                bandHeight = horizonLimit - farBandY;
                bandBottom = horizonLimit;
            }
            if (farBandY > PLAY_AREA_Y) {
                graphics.setColor(borderColor);
                graphics.fillRect(0 - cameraX, PLAY_AREA_Y, SCREEN_WIDTH, Math.min(farBandY, horizonLimit) - PLAY_AREA_Y);
            }
            if (bandBottom < overlayBottom) {
                graphics.setColor(fillColor);
                fillClippedRect(0 - cameraX, bandBottom, SCREEN_WIDTH, overlayBottom - bandBottom);
            } else {
                bandHeight = overlayBottom - farBandY;
            }
            if (bandHeight > 0) {
                graphics.setColor(borderColor);
                graphics.fillRect(0, farBandY, SCREEN_WIDTH, bandHeight);
            }
            if (overlayHeight > 0) {
                // The overlay wraps around horizontally, so it is drawn in two clipped pieces
                int firstClipX;
                int firstClipWidth;
                // The first copy sits at overlayScrollX - cameraX and the second 240 pixels to the
                // left, so a scrolled panorama covers the full width.
                if (cameraX + 240 < clipLefts[6]) {
                    firstClipX = clipLefts[6];
                    firstClipWidth = 0;
                } else {
                    firstClipX = Math.max(clipLefts[6], overlayScrollX - cameraX);
                    firstClipWidth = Math.min(clipLefts[6] + clipWidths[6], cameraX + 240) - firstClipX;
                }
                graphics.setClip(firstClipX, 40, firstClipWidth, overlayHeight + overlayY - 39 - 1);
                if (firstClipWidth > 0) {
                    if (altMenu) {
                        overlay.drawFrame(graphics, 1, overlayScrollX - cameraX + 120, overlayY, 0);
                    } else {
                        overlay.drawFrame(graphics, 0, overlayScrollX - cameraX + 120, overlayY, 0);
                    }
                }
                int secondClipX;
                int secondClipWidth;
                if (overlayScrollX - cameraX < clipLefts[6]) {
                    secondClipX = clipLefts[6];
                    secondClipWidth = 0;
                } else {
                    secondClipX = Math.max(clipLefts[6], -cameraX);
                    secondClipWidth = Math.min(clipLefts[6] + clipWidths[6], overlayScrollX - cameraX) - secondClipX;
                }
                graphics.setClip(secondClipX, 40, secondClipWidth, overlayHeight + overlayY - 39 - 1);
                if (secondClipWidth > 0) {
                    if (altMenu) {
                        overlay.drawFrame(graphics, 1, -240 + overlayScrollX - cameraX + 120, overlayY, 0);
                    } else {
                        overlay.drawFrame(graphics, 0, -240 + overlayScrollX - cameraX + 120, overlayY, 0);
                    }
                }
                // Restores the play-area clip that the split drawing narrowed.
                graphics.setClip(clipLefts[6], PLAY_AREA_Y, clipWidths[6], 281);
            }
            if (overlayBottom < horizonLimit) {
                graphics.setColor(roadFogColor);
                graphics.fillRect(0 - cameraX, overlayBottom, SCREEN_WIDTH, horizonLimit - overlayBottom);
            }
        }
        // Objects are sorted into per-strip lists whose counts were reset during projection, so
        // this must come after that loop.
        for (int carIndex = 0; carIndex < trafficCars.length; carIndex++) {
            insertIntoStrip(trafficCars[carIndex]);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertIntoStrip(extraCar);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertIntoStrip(rivalCar);
        }
        insertIntoStrip(player);
        int mirrorXA = 0;
        int mirrorXB = 0;
        int mirrorXC = 0;
        // Draw scenery and objects from the farthest strip to the nearest
        for (int strip = 5; strip >= 0; strip--) {
            clipPlayArea();
            // Each strip's objects are clipped to the row recorded for it, hiding what lies behind
            // a crest.
            graphics.clipRect(clipLefts[strip], PLAY_AREA_Y, clipWidths[strip], clipBottoms[strip] - PLAY_AREA_Y);
            int stripSegment = stripSegments[strip];
            int stripX = edgeX[strip];
            int stripDepth = edgeDepth[strip];
            int stripHeight = edgeHeight[strip];
            int stripScale = segmentScales[strip];
            int stripFog;
            if (stripDepth > fogStart) {
                stripFog = (stripDepth - fogStart << 8) / (6144 - fogStart);
            } else {
                stripFog = 0;
            }
            // Checkered banner over the first track segment
            if (stripSegment == 0 && stripDepth > 500) {
                int bannerTop = stripHeight + 800;
                int bannerBottom = stripHeight + 500;
                int bannerLeft = edgeScreenX[strip];
                int bannerRight = bannerLeft + edgeScreenWidth[strip];
                int bannerTopY = horizonY - (bannerTop * stripScale >> 12);
                int bannerBottomY = horizonY - (bannerBottom * stripScale >> 12);
                for (int row = 0; row < 2; row++) {
                    // Each row starts on the opposite shade, giving a checkerboard.
                    int shade = row & 1;
                    for (int column = 0; column < 8; column++) {
                        if (shade == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        fillClippedRect(((bannerRight - bannerLeft) * column >> 3) + bannerLeft, ((bannerBottomY - bannerTopY) * row >> 1) + bannerTopY, (bannerRight - bannerLeft >> 3) + 1,
                                (bannerBottomY - bannerTopY >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                graphics.setColor(0);
                graphics.drawLine(bannerLeft, bannerTopY, bannerLeft, edgeScreenY[strip]);
                graphics.drawLine(bannerRight, bannerTopY, bannerRight, edgeScreenY[strip]);
            }
            short item;
            // Items tagged 0x3 in the top nibble are models; bit 0x800 mirrors them and the low 11
            // bits select the model. The nearest strip never shows one.
            if ((item = itemOffsets[stripSegment]) != 0 && stripDepth > 500 && (item & 0xf000) == 12288 && strip != 0 && strip < 15) {
                int mirrored = (item & 0x800) != 0 ? 1 : 0;
                int model = item & 0x7ff;
                int modelColor = 0;
                for (int partIndex = 0; partIndex < modelPartCounts[model]; partIndex++) {
                    short[] part = modelParts[model][partIndex];
                    if (part[0] == 0) {
                        modelColor = part[3] + (part[2] << 8) + (part[1] << 16);
                        if (stripFog != 0) {
                            modelColor = blendColor(objectFogColor, modelColor, stripFog);
                        }
                    } else if (part[0] == 1) {
                        int boxRight;
                        int boxLeft;
                        if (mirrored != 0) {
                            boxRight = -part[1] + stripX;
                            boxLeft = boxRight - part[3];
                        } else {
                            boxLeft = part[1] + stripX;
                            boxRight = boxLeft + part[3];
                        }
                        int boxBottom = part[2] + stripHeight;
                        int boxTop = boxBottom + part[4];
                        // Beyond strip 3, parts less than 36 units tall are skipped.
                        if (strip <= 3 || Math.abs(boxBottom - boxTop) >= 36) {
                            int leftScreenX = 120 + (boxLeft * stripScale >> 12);
                            int rightScreenX = 120 + (boxRight * stripScale >> 12);
                            int topScreenY = horizonY - (boxTop * stripScale >> 12);
                            int bottomScreenY = horizonY - (boxBottom * stripScale >> 12);
                            graphics.setColor(modelColor);
                            fillClippedRect(leftScreenX, topScreenY, rightScreenX - leftScreenX, bottomScreenY - topScreenY);
                        }
                    } else if (part[0] == 2) {
                        int slotA = strip + (part[2] >> 14);
                        int slotB = strip + (part[4] >> 14);
                        int slotC = strip + (part[6] >> 14);
                        if (slotA < 6 && slotB < 6 && slotC < 6) {
                            int scaleA = segmentScales[slotA];
                            int scaleB = segmentScales[slotB];
                            int scaleC = segmentScales[slotC];
                            if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                int heightA = (part[2] & 0x1fff) + edgeHeight[slotA];
                                int heightB = (part[4] & 0x1fff) + edgeHeight[slotB];
                                int heightC = (part[6] & 0x1fff) + edgeHeight[slotC];
                                int offsetXA;
                                int offsetXB;
                                int offsetXC;
                                if (mirrored != 0) {
                                    offsetXA = -part[1] + edgeX[slotA];
                                    offsetXB = -part[3] + edgeX[slotB];
                                    offsetXC = -part[5] + edgeX[slotC];
                                } else {
                                    offsetXA = part[1] + edgeX[slotA];
                                    offsetXB = part[3] + edgeX[slotB];
                                    offsetXC = part[5] + edgeX[slotC];
                                }
                                // Model 2 is drawn a second time, reflected across the strip's
                                // centre line.
                                if (model == 2) {
                                    int mirrorOffsetA = (edgeX[slotA] << 1) - offsetXA;
                                    int mirrorOffsetB = (edgeX[slotB] << 1) - offsetXB;
                                    int mirrorOffsetC = (edgeX[slotC] << 1) - offsetXC;
                                    mirrorXA = 120 + (mirrorOffsetA * scaleA >> 12);
                                    mirrorXB = 120 + (mirrorOffsetB * scaleB >> 12);
                                    mirrorXC = 120 + (mirrorOffsetC * scaleC >> 12);
                                }
                                if (strip <= 3 || (Math.abs(heightB - heightA) >= 36 || Math.abs(heightC - heightA) >= 36)
                                        && (Math.abs(heightB - heightA) >= 36 || Math.abs(heightC - heightB) >= 36)) {
                                    int screenXA = 120 + (offsetXA * scaleA >> 12);
                                    int screenXB = 120 + (offsetXB * scaleB >> 12);
                                    int screenXC = 120 + (offsetXC * scaleC >> 12);
                                    int screenYA = horizonY - (heightA * scaleA >> 12);
                                    int screenYB = horizonY - (heightB * scaleB >> 12);
                                    int screenYC = horizonY - (heightC * scaleC >> 12);
                                    graphics.setColor(modelColor);
                                    fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                    if (model == 2) {
                                        fillTriangle(mirrorXA, screenYA, mirrorXB, screenYB, mirrorXC, screenYC);
                                    }
                                }
                            }
                        }
                    } else if (part[0] == 3) {
                        int slotA = strip + (part[2] >> 14);
                        int slotB = strip + (part[4] >> 14);
                        // Line parts may reach the closing edge at slot 6, unlike triangles.
                        if (slotA <= 6 && slotB <= 6) {
                            int scaleA = segmentScales[slotA];
                            int scaleB = segmentScales[slotB];
                            if (scaleA != 0 && scaleB != 0) {
                                int heightA = (part[2] & 0x1fff) + edgeHeight[slotA];
                                int heightB = (part[4] & 0x1fff) + edgeHeight[slotB];
                                int offsetXA;
                                int offsetXB;
                                if (mirrored != 0) {
                                    offsetXA = -part[1] + edgeX[slotA];
                                    offsetXB = -part[3] + edgeX[slotB];
                                } else {
                                    offsetXA = part[1] + edgeX[slotA];
                                    offsetXB = part[3] + edgeX[slotB];
                                }
                                int screenXA = 120 + (offsetXA * scaleA >> 12);
                                int screenXB = 120 + (offsetXB * scaleB >> 12);
                                int screenYA = horizonY - (heightA * scaleA >> 12);
                                int screenYB = horizonY - (heightB * scaleB >> 12);
                                graphics.setColor(modelColor);
                                graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                            }
                        }
                    }
                }
            }
            if (strip <= 12) {
                Sprite2[] behind = farCars[strip];
                short behindCount = farCarCounts[strip];
                // Objects behind a strip are drawn before those in front of it.
                for (int index = 0; index < behindCount; index++) {
                    behind[index].drawBehind();
                }
                Sprite2[] front = nearCars[strip];
                short frontCount = nearCarCounts[strip];
                for (int index = 0; index < frontCount; index++) {
                    front[index].draw();
                }
            }
        }
        clipPlayArea();
    }

	private static void drawItemDetail() {
		// The alternate menu offers only the last carTypes row; the normal one offers every row but
		// the last.
		int countMenuItems = altMenu ? 1 : carTypes.length - 1;
		int car;
		// Selections of 7 and above index the item tables 5 lower, so selection 7 reads row 2.
		if ((car = altMenu ? carTypes.length - 1 : menuSelection[menuDepth]) >= 7) {
			car -= 5;
		}
		if ((firstFrameInState) || (refreshFlags[menuDepth]) || (refreshNeeded)) {
			if (refreshNeeded)
				refreshNeeded = false;
			if (firstFrameInState) {
				menuSelection[menuDepth] = raceSetup[0];
				menuSelection[(menuDepth + 1)] = itemLevels[car][0];
				slideOffset = 0;
				car = altMenu ? carTypes.length - 1 : menuSelection[menuDepth];

				pushScreen();
				GarageRenderer.drawScreen(graphics, FixedMath.getText(76), 5, 75, 230, 149, FixedMath.getText(2), null, false, true, false);
				GarageRenderer.drawRatingPanel(graphics, 39, 240, 34, 34, 1077913, 10145002, 10145002, 12380668);
				popScreen();
			}
			if (itemStatus[car] != 0) {
				menuSelection[(menuDepth + 1)] = itemLevels[car][0];
			}
			refreshFlags[menuDepth] = false;
		}
		drawBackBuffer();
		if (!altMenu) {
			GarageRenderer.drawScrollArrows(graphics, 25, 220, 56, false);
		}
		fonts[0].setPalette(0);
		int inc = !altMenu ? 128 : 116;
		for (int i = 0; i < 4; i++) {
			int label;
			if (i != 2)
				label = labelIds[i];
			else if (metricUnits)
				label = labelIds[i];
			else
				label = labelIds[i] + 1;

			drawTextOpt(new StringBuffer().append(FixedMath.getText(label)).append(":").toString(), 0, 40, inc, Graphics.TOP | Graphics.LEFT, false);

			inc += 14;
		}
		if (itemStatus[car] != 0) {
			GarageRenderer.drawSoftkeys(null, FixedMath.getText(1));
		}
		if (!altMenu) {
			fonts[1].setPalette(0);

			drawText(wrapText(FixedMath.getText(carTypes[car][3]), 1, 230), 1, 120, 81, Graphics.TOP | Graphics.HCENTER);
		}
		short[] stats = carSpecs[car];
		fonts[0].setPalette(0);
		// Item status 0 draws the lock notice with the unlock cost, 1 offers a purchase at
		// carTypes[car][7], and 2 lets the player pick among carColors[car].
		if (itemStatus[car] == 0) {
			sprites[24].setPalette(0);
			sprites[24].drawFrame(graphics, 0, 30, 204, 0);

			fonts[0].setPalette(0);
			int starsNeeded = carTypes[car][1];
			drawText(new StringBuffer().append("x").append(starsNeeded).append(" ").append(FixedMath.getText(10)).toString(), 0, 40, 204, Graphics.BOTTOM | Graphics.LEFT);
		}
		inc = !altMenu ? 128 : 116;
		for (int i = 0; i < 4; i++) {
			short stat = stats[i];
			if (i == 0) {
				int unit = metricUnits ? 20 : 21;
				int speed;
				if (!metricUnits)
					speed = stat * 153 / 250;
				else
					speed = stat;

				drawTextOpt(new StringBuffer().append(speed).append(" ").append(FixedMath.getText(unit)).toString(), 0, 231, inc, Graphics.TOP | Graphics.RIGHT, false);
			}
			else if (i == 2) {
				// The stat is kept in tenths, so 57 prints as "5.7"; it assumes a non-negative
				// value.
				String str = new StringBuffer().append(stat / 10).append(".").append(stat % 10).toString();
				drawTextOpt(new StringBuffer().append(str).append(" ").append(FixedMath.getText(i + 1 + 20)).toString(), 0, 231, inc, Graphics.TOP | Graphics.RIGHT, false);
			}
			else if (i != 1) {
				drawTextOpt(new StringBuffer().append(stat).append(" ").append(FixedMath.getText(i + 1 + 20)).toString(), 0, 231, inc, Graphics.TOP | Graphics.RIGHT, false);
			}
			else {
				drawTextOpt(GarageRenderer.getEngineName(stat), 0, 231, inc, Graphics.TOP | Graphics.RIGHT, false);
			}
			inc += 14;
		}
		inc = 65 + slideOffset;

		int spriteIndex = altMenu ? 6 : carTypes[car][0];

		spriteIndex += 7;
		int palette = carColors[car].length;
		if (itemStatus[car] != 0) {
			palette = menuSelection[(menuDepth + 1)];
			sprites[28].drawFrame(graphics, carTypes[car][4], 120, 56, 0);
		} else {
			sprites[21].drawFrame(graphics, 4, 120, 56, 0);
		}
		sprites[spriteIndex].setPalette(palette);
		int frame = spriteIndex != 12 ? altMenu ? 10 : 10 : 14;
		if (altMenu) {
			sprites[spriteIndex].drawFrame(graphics, frame, inc, 279, 0);
		}
		else {
			sprites[spriteIndex].drawFrame(graphics, frame, inc, 275, 0);
		}
		if ((!altMenu) && (carTypes[car][5] > 0)) {
			int offsetY = sprites[spriteIndex].getOffsetY(10, 0);
			int offsetX = sprites[spriteIndex].getOffsetX(10, 0);
			sprites[6].setPalette(itemLevels[car][1]);
			if (itemStatus[car] != 0)
				sprites[6].drawFrame(graphics, carTypes[car][5], inc + offsetX, offsetY + 275, 0);
		}
		// The preview slides 20 px per frame toward 0 and clamps there; from 116 it takes six
		// frames. Palette input is read only once the slide has stopped.
		if (slideOffset < 0) {
			slideOffset += 20;
			if (slideOffset > 0)
				slideOffset = 0;
		}
		else if (slideOffset > 0) {
			slideOffset -= 20;
			if (slideOffset < 0) {
				slideOffset = 0;
			}
		}
		if (slideOffset == 0) {
			// Over a 20-frame cycle the purchase marker shows for frames 0 to 4 and the selected
			// swatch outline for frames 0 to 9.
			int blink = frameCounter % 20;
			fonts[0].setPalette(1);
			if (itemStatus[car] == 0) {
				GarageRenderer.drawIconBox(graphics, 18, 65, 255, 0);
			}
			else if (itemStatus[car] == 1) {
				fonts[0].setPalette(1);
				if ((blink < 5) && (!confirmOpen)) {
					drawResText(242, 0, 120, 190, Graphics.TOP | Graphics.HCENTER);
				}
				drawText(GarageRenderer.formatNumber(carTypes[car][7]), 0, 120, 179, Graphics.TOP | Graphics.HCENTER);
			}
			else {
				drawText(FixedMath.getText(270), 0, 120, 190, Graphics.TOP | Graphics.HCENTER);
				itemCount = carColors[car].length;
				// Centres the swatch column on y 149; rows are 27 px apart and a swatch is 24 px
				// high, so 3 palettes give 27*2+24 = 78, half 39, and the first swatch sits at y
				// 110.
				int y = 149 - (27 * (carColors[car].length - 1) + 24 >> 1);
				for (int swatch = 0; swatch < carColors[car].length; swatch++) {
					graphics.setColor(blendColor(16777215, carColors[car][swatch], 50));
					graphics.fillRect(8, y, 24, 24);
					if ((swatch == menuSelection[(menuDepth + 1)]) && (blink < 10)) {
						graphics.setColor(11524080);
						graphics.drawRect(8 - 1, y - 1, 26 - 1, 26 - 1);
					}
					else {
						graphics.setColor(7829367);
						graphics.drawRect(8 - 1, y - 1, 25 + 1 - 1, 25 + 1 - 1);
					}
					y += 27;
				}
			}
		}
		if (confirmOpen) {
			int price = carTypes[car][7];
			String message = FixedMath.getText(7);
			int dialogType = 0;
			if (money < price) {
				message = wrapText(FixedMath.getText(13), 0, 204);
				dialogType = 1;
			}
			// Dialog top for the two layouts: type 0 gives 126 - (181 >> 1) = 36 and type 1 gives
			// 126 - (136 >> 1) = 58.
			int y = 126 - (91 + (dialogType == 0 ? 90 : 45) >> 1);
			int result = GarageRenderer.drawChoiceDialog(message, dialogType, y, 204, 70);
			if (result == 1)
				try {
					// Status and balances change before saving; if saveGame throws, the exception
					// is swallowed and refreshNeeded stays unset.
					itemStatus[car] = 2;
					money -= price;
					moneySpent += price;
					saveGame();
					refreshNeeded = true;
				} catch (Exception e) {
				}
			pushScreen();
			GarageRenderer.drawMoneyInfo(graphics);
			popScreen();
		}
		else {
			if (itemStatus[car] == 0) {
				selectionEnabled = false;
			}
			else {
				selectionEnabled = true;
			}
			if ((updateNavigation(menuDepth, countMenuItems, 13, 14, true)) && (itemStatus[car] != 0)) {
				if (itemStatus[car] == 1) {
					confirmOpen = true;
					dialogState = 2; 
				}
				else {
					if (!altMenu) {
						// raceSetup[0] is written only from the normal menu; the alternate one
						// saves just the item's palette and goes to state 47.
						raceSetup[0] = ((byte)menuSelection[menuDepth]);
					}
					itemLevels[car][0] = ((byte)menuSelection[(menuDepth + 1)]);
					saveGame();
					if (altMenu) {
						setState(47);
					}
					else
						followLink(0);
				}
				
			}
			else if ((slideOffset == 0) && (itemStatus[car] == 2) && (updateNavigation(menuDepth + 1, carColors[car].length, 11, 12, true))) {
				itemLevels[car][0] = ((byte)menuSelection[(menuDepth + 1)]);
				saveGame();
			}
			if (refreshFlags[menuDepth]) {
				// A new item slides in from the right in the normal menu and appears in place in
				// the alternate one; its saved palette becomes the current choice.
				if (!altMenu)
					slideOffset = 116;
				else
					slideOffset = 0;
				menuSelection[(menuDepth + 1)] = itemLevels[car][0];
			}
			if ((refreshFlags[menuDepth]) || (refreshFlags[(menuDepth + 1)])) {
				clearCarImages(car);

				if (refreshFlags[(menuDepth + 1)]) {
					int selected = menuSelection[(menuDepth + 1)];
					Sprite carSprite;
					// build the frames for the chosen color only when they are not cached yet
					if (((carSprite = sprites[carSpriteIds[car][1]]).moduleImages == null) || (carSprite.moduleImages[selected] == null) || (carSprite.moduleImages[selected][0] == null)) {
						int carFrame = carSpriteIds[car][1] != 12 ? altMenu ? 10 : 10 : 14;
						carSprite.cacheFrame(carFrame, selected);
					}
				}
			}
			refreshFlags[(menuDepth + 1)] = false;
			if (keyFlags[18] < 0) {
				clearCarImages(car);
				goBack();
			}
		}
	}

	private static void drawUnlockScreen()
	{
		int location = 0;
		// Selections above 5 map 5 lower, so selection 6 reads locationIndexMap[1].
		if (menuSelection[menuDepth] > 5) { location = GarageRenderer.locationIndexMap[(menuSelection[menuDepth] - 5)];}
		else location = GarageRenderer.locationIndexMap[menuSelection[menuDepth] ];

		if ((!firstFrameInState) && (!refreshFlags[menuDepth])) {
			if ((mapStep != 3) && (!animating)) {
			}
			else {
				GarageRenderer.drawLocationSelect(graphics, mapStep);
				if ((getRaceStatus(location, 0, (byte)0) == 1)) {
					sprites[24].setPalette(0);
					sprites[24].drawFrame(graphics, 0, 30, 190, 0);

					fonts[0].setPalette(0);
					drawText(new StringBuffer().append("x").append(locationStarThresholds[location][1]).append(" ").append(FixedMath.getText(269)).toString(), 0, 40, 190, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}
		else {
			if (firstFrameInState) {
				// Starting at -1 makes the per-frame increment below bring the timer to 0 on this
				// frame.
				mapStep = -1;
				if (previousState == 34) {
					int entry;
					// If raceSetup[1] is not in locationIndexMap the search ends at locationIndexMap.length
					// and that becomes the selection.
					for (entry = 0; (entry < GarageRenderer.locationIndexMap.length) && (raceSetup[1] != GarageRenderer.locationIndexMap[entry]); entry++);
					menuSelection[menuDepth] = entry;
				} else {
					int unlockedSlot = findUnlockedSlot();
					int entry;
					// Only the upper 16 bits of the current selection are compared with
					// locationIndexMap.
					for (entry = 0; (entry < GarageRenderer.locationIndexMap.length) && ((unlockedSlot >> 16) != GarageRenderer.locationIndexMap[entry]); entry++);
					menuSelection[menuDepth] = entry;
					// savedMapSelection of -1 means none; any other value overrides the found location.
					if ((savedMapSelection != -1) && (savedMapSelection != entry)) {
						menuSelection[menuDepth] = savedMapSelection;
					}
				}
				pushScreen();
				GarageRenderer.drawScreen(graphics, FixedMath.getText(75), 5, 71, 230, 124, FixedMath.getText(2), null, true, true, true);
				GarageRenderer.drawRatingPanel(graphics, 34, 240, 34, 230, 1077913, 10145002, 10145002, 12380668);
				GarageRenderer.drawMap(graphics, 5, 68, -1, -1, -1, -1, -1, 760);
				popScreen();
			}
			GarageRenderer.drawLocationSelect(graphics, mapStep);
			refreshFlags[menuDepth] = false;
		}
		mapStep += 1;

		GarageRenderer.drawScrollArrows(graphics, 22, 223, 51, false);
		if (getRaceStatus(location, 0, (byte)0) != 1) {
			GarageRenderer.drawSoftkeys(null, FixedMath.getText(1));
		}
		if (getRaceStatus(location, 0, (byte)0) != 0) {
			selectionEnabled = false;
		} else {
			selectionEnabled = true;
		}
		if ((updateNavigation(menuDepth, trackInfo.length, 13, 14, true)) && (getRaceStatus(location, 0, (byte)0) == 0)) {
			raceSetup[1] = ((byte) location);
			followLink(0);
		}
		// Any direction key changes the shown location, so the next slot is flagged, the timer restarts
		// and memory is collected.
		if ((keyFlags[13] < 0) || (keyFlags[5] < 0) || (keyFlags[14] < 0) || (keyFlags[7] < 0)) {
			refreshFlags[(menuDepth + 1)] = true;

			mapStep = -1;
			System.gc();
		}
		if (keyFlags[18] < 0) {
			goBack();
			mapStep = -1;
		}
	}

	private static void runMainMenu()
	{
		// Each matching key advances the sequence; any key flagged negative in 1 to 19 resets it,
		// while key 0 is never checked.
		if (keyFlags[cheatSequence[cheatIndex]] >= 0)
		{
			// any other key breaks the cheat sequence
			boolean otherKeyPressed = false;
			for (int key = 1; key < 20; key++) {
				if (keyFlags[key] < 0) {
					otherKeyPressed = true; break;
				}
			}
			if (otherKeyPressed) cheatIndex = 0;
		}
		else
		{
			cheatIndex += 1;
		}

		// Completing the whole sequence toggles cheat mode and starts over, so repeating it turns
		// the mode off again.
		if (cheatIndex == cheatSequence.length)
		{
			cheatIndex = 0;
			cheatActive = (!cheatActive);
		}

		if (cheatActive)
		{
			if (keyFlags[4] < 0)
			{
				money = 99999999;
				fullRedraw = true;
				// Index 0 of itemStatus and of each part group is left unchanged.
				for (int item = 1; item < itemStatus.length; item++) {
					if (itemStatus[item] == 0) {
						itemStatus[item] = 1;
					}
				}
				for (int row = 0; row < raceStatus.length; row++) {
					for (int col = 0; col < raceStatus[row].length; col++) {
						if (getRaceStatus(row, col, (byte)0) == 1) {
							setRaceStatus(row, col, (byte)1, (byte)0, false);
						}
					}
				}
				for (int group = 0; group < partStatus.length; group++) {
					for (int flag = 1; flag < partStatus[group].length; flag++) {
						if (partStatus[group][flag] == 0) {
							partStatus[group][flag] = 1;
						}
					}
				}
			}
			if (keyFlags[5] < 0)
			{
				money = 99999999;
				fullRedraw = true;
				for (int item = 1; item < itemStatus.length; item++) {
					if (itemStatus[item] == 0) {
						itemStatus[item] = 1;
					}
				}
				for (int row = 0; row < raceStatus.length; row++) {
					for (int col = 0; col < raceStatus[row].length; col++) {
						if (getRaceStatus(row, col, (byte)0) == 1) {
							setRaceStatus(row, col, (byte)1, (byte)0, false);
						}
						// Layer 11 is set on every tile except row 5, column 4.
						if ((getRaceStatus(row, col, (byte)11) == 0) && ((row != 5) || (col != 4)))
						{
							setRaceStatus(row, col, (byte)11, (byte)11, true);
						}
					}
				}
				for (int group = 0; group < partStatus.length; group++) {
					for (int flag = 1; flag < partStatus[group].length; flag++) {
						if (partStatus[group][flag] == 0) {
							partStatus[group][flag] = 1;
						}
					}
				}
			}
		}

		// The IGP check runs only until igpAvailable becomes true, so it is not repeated once
		// available.
		if (((MoMIDlet) GloftASP6.instance).IGPSupport() && !isTrialMode() && hasSmsCenter() && !igpAvailable) {
			MenuPainter.initialize(GloftASP6.instance, GloftASP6.gameCanvas, SCREEN_WIDTH, SCREEN_HEIGHT);
			igpAvailable = MenuPainter.isAvailable();
		}
		// The IGP variants add entry 71 and the trial variants add 284 to 286.
		int[] menuItems;
		if (igpAvailable)
		{
			if (isTrialMode()) menuItems = menuExtendedIgp;
			else menuItems = menuDefaultIgp;
		}
		else if (isTrialMode()) menuItems = menuExtended;
		else menuItems = menuDefault;

		setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (firstFrameInState)
		{
			quickRace = false;
			altMenu = false;
			boostFlag = false;
			scrollOffset = 0;
			// At most four entries are visible at once.
			visibleRowCount = menuItems.length > 4 ? 4 : menuItems.length;

			if (igpAvailable) {
				if (isTrialMode())
					enterNode(26);
				else
					enterNode(22);
			}
			else if (isTrialMode())
				enterNode(27);
			else {
				enterNode(0);
			}
			menuPage = 0;
			pushScreen();
			GarageRenderer.drawScreenFrame(graphics, null);
			if (!bgLoaded) {
				bgSprite = null;

				bgLoaded = true;
			}
			GarageRenderer.drawMoneyInfo(graphics);
			GarageRenderer.checkUnlocks();
			sprites[27].drawFrame(graphics, 8, 120, 80, 0);
			sprites[27].drawFrame(graphics, 4, 120, 215, 0);
			refreshFlags[menuDepth] = false;

			GarageRenderer.drawSoftkeys(FixedMath.getText(2), null);
			popScreen();
			
		}
		drawBackBuffer();
		int itemSpacing = 31;
		// The first visible row starts so the list is centred in its area; with 4 rows (345 -
		// 31*5) >> 1 = 95, minus 25 plus 31 gives 101, then 132, 163 and 194.
		int start = (-25 + (345 - itemSpacing * (visibleRowCount + 1) >> 1)) + itemSpacing;

		igpEntryY = -1;

		for (int i = scrollOffset; i < scrollOffset + visibleRowCount; i++) {
			int y = start + (i - scrollOffset) * itemSpacing;
			// The index wraps, so scrolling past the end shows the first entries again.
			int itemIdx = i % menuItems.length;
			if (itemIdx == menuSelection[0]) {
				GarageRenderer.drawLabelBar(graphics, 120, y, true);
				if ((menuItems[itemIdx] != 71) && (menuItems[itemIdx] != 73)) {
					fonts[1].setPalette(1);
				} else {
					fonts[1].palette = 2;
					if (menuItems[itemIdx] == 71)
						igpEntryY = y;
				}
			}
			else {
				if ((menuItems[itemIdx] != 71) && (menuItems[itemIdx] != 73)) {
					fonts[1].palette = 0;
				} else {
					fonts[1].palette = 2;
					if (menuItems[itemIdx] == 71)
						igpEntryY = y;
				}
				GarageRenderer.drawLabelBar(graphics, 120, y, false);
			}
			String s = FixedMath.getText(menuItems[itemIdx]);
			fonts[1].measure(s, 0, s.length());
			// labels wider than the bar scroll inside a clip
			if (Sprite.textWidth > 180) {
				// Wide labels scroll left 2 px per frame from x 204 and restart after passing x
				// 36.
				if (textX < 36) {
					textX = 204;
				} else {
					textX -= 2;
				}
				graphics.setClip(36, y - 15 - 2, 168, 35);
				drawResTextOpt(menuItems[itemIdx], 1, textX, y, Graphics.VCENTER | Graphics.HCENTER, false);
				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			} else {
				drawResTextOpt(menuItems[itemIdx], 1, 120, y, Graphics.VCENTER | Graphics.HCENTER, false);
			}
			if ((isTrialMode()) && (isSelectKey(menuItems[itemIdx])))
				drawLockIcon(graphics, SCREEN_WIDTH - 5, y, 10);
		}
		if (cheatActive) {
			fonts[1].setPalette(2);
			drawText("CHEAT MODE", 1, 60, 10, Graphics.TOP | Graphics.VCENTER);
		}
		if ((igpEntryY != -1) && (igpAvailable) && (blinkEnabled)) {
			if (frameCounter % 10 < 5) {
				sprites[21].drawFrame(graphics, 6, SCREEN_WIDTH - 16, igpEntryY, 0);
			} else {
				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			}
		}
		if (MenuInput.isKeyPressed(2)) {
			sprites[27].drawFrame(graphics, 9, 120, 80, 0);
		}
		if (MenuInput.isKeyPressed(8)) {
			sprites[27].drawFrame(graphics, 5, 120, 215, 0);
		}
		if (MenuInput.isKeyPressed(4)) {
			sprites[27].drawFrame(graphics, 29, 30, 70, 0);
		}
		if (MenuInput.isKeyPressed(6)) {
			sprites[27].drawFrame(graphics, 31, 30, 98, 0);
		}
		if (keyFlags[18] < 0) {
			followLink(menuItems.length);
			return;
		}
		if (updateNavigation(0, menuItems.length, 11, 12, true)) {
			// In trial mode an entry whose target node starts with command 29 does nothing.
			if (isTrialMode() && commandTable[commandTable[currentNode][menuSelection[0] + 3]][0] == 29) {
				return;
			}
			followLink(menuSelection[0]);
		}
		if ((keyFlags[11] < 0) || (keyFlags[3] < 0) || (keyFlags[12] < 0) || (keyFlags[9] < 0)) {
			// The scroll follows the selection, so the chosen entry is drawn in the top row.
			scrollOffset = menuSelection[0];
		}
		else if ((keyFlags[13] < 0) || (keyFlags[5] < 0)) {
			// Links at menuItems.length and menuItems.length + 1 lie past the list entries and are
			// reached only by these keys.
			menuSelection[0] = menuItems.length;
			followLink(menuSelection[0]);
		}
		else if ((keyFlags[14] < 0) || (keyFlags[7] < 0)) {
			menuSelection[0] = (menuItems.length + 1);
			followLink(menuSelection[0]);
		}
	}

	public static String formatTime(long time, int style)
	{
		// Example: 125430 ms gives 2 minutes, 5 seconds and 43 hundredths, shown as "02:05.43";
		// minutes are not capped, so 100 or more print three digits.
		int minutes = (int)(time / 60000L);
		int seconds = (int)((time %= 60000L) / 1000L);
		int hundredths = (int)(time % 1000L) / 10;

		String minutesText = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();

		String secondsText = new StringBuffer().append(minutesText).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();

		return new StringBuffer().append(secondsText).append(".").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
	}

	private static void drawRaceResults() {
		if (firstFrameInState) {
			// All bits set: bits 0 to 4 mark a row label still to draw, bits 16 to 20 a row
			// number.
			pendingFlags = -1;
			resultsCounted = false;

			scoreRows[0][0] = 0;
			for (int entry = 1; entry < 5; entry++) {
				scoreRows[entry][0] = 0;
				// Rows 1 to 4 count toward their counters; row 0 keeps whatever target it already
				// holds.
				scoreRows[entry][1] = counters[resultCategories[entry][2]];
			}
			pushScreen();
			GarageRenderer.drawScreen(graphics, FixedMath.getText(82), 2, 55, 236, 143, null, null, true, false, false);
			popScreen();
		}

		drawBackBuffer();
		fonts[0].setPalette(0);
		fonts[1].setPalette(0);

		int row = 0;
		for (int entry = 0; entry < 5; entry++) {
			if ((pendingFlags & 1 << entry) != 0) {
				pushScreen();
				drawResTextOpt(resultCategories[entry][0], 0, 27, 70 + row * 17, Graphics.BOTTOM | Graphics.LEFT, false);
				popScreen();
				pendingFlags &= ~(1 << entry);
			}
			if ((pendingFlags & 1 << entry + 16) != 0) {
				drawText(GarageRenderer.formatNumber(scoreRows[entry][0]), 0, 219, 70 + row * 17, Graphics.BOTTOM | Graphics.RIGHT);
			}
			// rows count up one after another
			if (!addClamped(scoreRows[entry], scoreRows[entry][1] / 20)) {
				break;
			}
			pushScreen();
			if (row == 4) {
				fonts[0].setPalette(2);
			}
			else {
				fonts[0].setPalette(0);
			}
			drawNumber(scoreRows[entry][0], 262, 0, 0, 219, 70 + row * 17, Graphics.BOTTOM | Graphics.RIGHT);
			popScreen();
			pendingFlags &= ~(1 << entry + 16);
			row++;
			if (entry == 4)
				resultsCounted = true;
		}

		if (resultsCounted) {
			fonts[1].setPalette(0);
			drawText(FixedMath.getText(137), 1, 20, 173, Graphics.TOP | Graphics.LEFT);
			drawNumber(coinTotal, 262, 0, 1, 219, 173, Graphics.TOP | Graphics.RIGHT);
		}

		// canSave is cleared first, so the table is updated and saved once per results screen.
		if ((fullVersion2) && (canSave) && (resultsCounted)) {
			canSave = false;
			// bestTotals is kept in descending order: a larger total shifts the lower entries down
			// and the last drops off. [900, 500, 300] with 600 becomes [900, 600, 500]; a tie is
			// not inserted.
			for (int i = 0; i < bestTotals.length; i++) {
				if (bestTotals[i] < coinTotal) {
					if (i != bestTotals.length - 1)
						for (int j = bestTotals.length - 1; j > i; j--) {
							bestTotals[j] = bestTotals[(j - 1)];
						}
					bestTotals[i] = coinTotal;
					break;
				}
			}
			try
			{
				saveGame();
			}
			catch (Exception e)
			{
			}
		}

		// Pressed before the count finishes, these keys end it at once; a second press leaves the
		// screen.
		if ((keyFlags[15] < 0) || (keyFlags[19] < 0) || (keyFlags[6] < 0)) {
			if (resultsCounted) {
				if (altMenu)
					setState(22); 
				else {
					saveGame();
					setState(44);
				}
			}
			else {
				for (int entry = 0; entry < 5; entry++) {
					addClamped(scoreRows[entry], 0);
				}
				resultsCounted = true; 
			}
		}
		if (resultsCounted) {
			drawFooter();
		}
	}


    private static void drawSlotSummary() {
        int rowCount = 0;
        for (int i = 0; i < 10; i++) {
            if (!rowDone[i] && GarageRenderer.isUnlocked(i)) {
                rowCount++;
            }
        }

        // When there is nothing new to list, leave at once without drawing.
        if (rowCount == 0) {
            setState(45);
            return;
        }

        if (firstFrameInState) {
            pushScreen();
            GarageRenderer.drawScreen(graphics, FixedMath.getText(84), 2, 55, 236, 143, null, null, true, false, false);

            // The rows share the 143-pixel panel evenly, each centred in its band. With 2 rows the
            // bands are 71 pixels and the text sits at y 90 and 161.
            final int spacePerRow = 143 / rowCount;
            int startY = 55 + (spacePerRow >> 1);
            for (int i = 0; i < 10; i++) {
                if (!rowDone[i] && GarageRenderer.isUnlocked(i)) {
                    sprites[21].drawFrame(graphics, 3, 50, startY, 0);

                    fonts[0].setPalette(0);

                    drawText(FixedMath.getText(i + 222), 0, 80, startY, Graphics.BOTTOM | Graphics.LEFT);

                    fonts[0].setPalette(1);

                    if (slotRewards[i][0] > 0) {
                        // The first reward value is shown in thousands, so a value of 3 is
                        // displayed from 3000.
                        drawText("+" + GarageRenderer.formatNumber(slotRewards[i][0] * 1000), 0, 80, startY + 17, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (slotRewards[i][1] > 0) {
                        sprites[24].setPalette(0);
                        sprites[24].drawFrame(graphics, 0, 160, startY + 17, 0);
                        drawText("x" + slotRewards[i][1], 0, 170, startY + 17, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    startY += spacePerRow;
                }
            }
            fonts[0].setPalette(0);
            popScreen();
        }
        drawBackBuffer();

        // Keys 15, 19 and 6 are checked together as the confirm press on these screens.
        if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
            // Remember whether slot 0 was newly unlocked
            if (rowDone[0] || !GarageRenderer.isUnlocked(0)) {
                completionMessagePending = false;
            } else {
                completionMessagePending = true;
            }

            // Marking every unlocked slot as done keeps it off this summary next time.
            for (int i = 0; i < 10; i++) {
                rowDone[i] = GarageRenderer.isUnlocked(i);
            }
            setState(45);
        }

        drawFooter();
    }

    private static void drawStarsWon() {
        if (!exitWaiting) {
            if (firstFrameInState) {
                // Each slot takes two frames. With maxCount 3 the countdown starts at 6, and slots
                // fill when it reaches 4, 2 and 0.
                countdown = maxCount << 1;

                pushScreen();
                GarageRenderer.drawScreen(graphics, FixedMath.getText(82), 2, 28, 236, 197, null, null, true, true, false);

                int bottomTextId = 192;
                fonts[1].setPalette(0);
                drawText(FixedMath.getText(83), 1, 120, 51, Graphics.VCENTER | Graphics.HCENTER);
                if (careerRace) cursorSprite.drawFrame(graphics, 0, 120, 99, 0);
                if (careerRace) {
                    badgeSprite.drawFrame(graphics, 8 + difficultyLevel, 120, 99, 0);
                    bottomTextId = 191;
                }

                fonts[0].setPalette(0);
                drawText(FixedMath.getText(bottomTextId), 0, 120, 174, Graphics.VCENTER | Graphics.HCENTER);
                // Empty slots, filled one by one below
                sprites[24].setPalette(1);
                for (int i = 0; i < 5; i++) {
                    sprites[24].drawFrame(graphics, 0, 88 + (i << 4), 151, 0);
                }
                popScreen();
            }
            drawBackBuffer();

            // The decrement stops at 0, so countdown only turns negative through the skip below.
            // Once every slot is filled, the screen waits for a press.
            if (countdown > 0L) countdown--;
            if (shownCount < maxCount && (countdown % 2) == 0) {
                shownCount++;
            }
            sprites[24].setPalette(0);
            for (int i = 0; i < shownCount; i++) {
                sprites[24].drawFrame(graphics, 0, 88 + (i << 4), 151, 0);
            }
        } else {
            if (completionMessagePending) {
                pushScreen();
                GarageRenderer.drawScreen(graphics, null, 2, 28, 236, 197, null, null, true, true, false);
                drawText(wrapText(FixedMath.getText(268), 0, 226), 0, 120, 126, Graphics.VCENTER | Graphics.HCENTER);
                popScreen();
                completionMessagePending = false;
            }
            drawBackBuffer();
        }

        // With completionMessagePending set, the next frame draws message 268 once and clears it,
        // and exitWaiting then holds the screen until a confirm key. Without
        // completionMessagePending, the game saves and moves on the frame after the skip.
        if (countdown < 0) {
            shownCount = 0;
            if (completionMessagePending) {
                exitWaiting = true;
            } else if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0 || !exitWaiting) {
                saveGame();
                completionMessagePending = false;
                exitWaiting = false;
                setState(46);
                unlockSoundPending = true;
            }
        } else if ((keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0)) {
            // Skip the animation
            shownCount = maxCount;
            // Setting -1 ends the animation for the branch above on the next frame.
            countdown = -1;
        }

        drawFooter();
    }

    private static void openMainMenu() {
        unlockSoundPending = false;
        // The unlocks listed in state 46 have been shown; the list starts empty again.
        newUnlocks = null;
        // Loading stages below 7 are completed here before the menu is shown.
        if (FixedMath.loadStage[0] < 7) {
            FixedMath.finishLoading();
        }

        // With no save and allCleared set, state 72 replaces the main menu.
        if (!hasSave && allCleared) {
            setState(72);
            return;
        }
        setState(16);

        if (!quickRace) {
            if (igpAvailable) {
                enterNode(22);
            } else {
                enterNode(0);
            }
            followLink(2);
        }
    }

    private static void drawItemList() {
        if (firstFrameInState) {
            unlockCount = 0;
            itemOffset = 0;
            // itemsPerPage is zeroed here and is only recomputed while firstItemRow and
            // firstItemCol are both -1. If they hold any other value on a draw phase, the list
            // closes at once.
            itemsPerPage = 0;

            pushScreen();
            GarageRenderer.drawScreen(graphics, FixedMath.getText(175), 2, 28, 236, 197, null, null, true, true, false);

            fonts[1].setPalette(0);

            if (newUnlocks == null) {
                unlockCount = 0;
            } else {
                for (int row = 0; row < 4; row++) {
                    if (newUnlocks[row] != null) {
                        for (int col = 0; col < newUnlocks[row].length; col++) {
                            if (newUnlocks[row][col] != -1) {
                                unlockCount++;
                            }
                        }
                    }
                }
            }
            popScreen();
        }
        if (unlockCount == 0) {
            openMainMenu();
            return;
        } else {
            if (firstItemRow == -1 && firstItemCol == -1) {
                // The counter jumps to 100 at the first item of the page,
                // so the items counted after it give the page size.
                int firstItem = 0;
                for (int row = 0; row < 4; row++) {
                    if (newUnlocks[row] != null) {
                        for (int col = 0; col < newUnlocks[row].length; col++) {
                            if (newUnlocks[row][col] != -1) {
                                firstItem++;
                                if ((firstItem > itemOffset) && (firstItem < 100)) {
                                    firstItemRow = row;
                                    firstItemCol = col;
                                    firstItem = 100;
                                }
                            }
                        }
                    }
                }
                // With itemOffset 4 and six filled cells, the fifth cell sets firstItem to 100 and
                // the sixth to 101, so the page holds 101 - 99 = 2 items. If no cell lies past
                // itemOffset, firstItem stays under 100 and the page is empty.
                if (firstItem > 99) {
                    itemsPerPage = firstItem - 99;
                    if (itemsPerPage > 4) {
                        itemsPerPage = 4;
                    }
                } else {
                    itemsPerPage = 0;
                }
            }
            if (itemsPerPage == 0) {
                openMainMenu();
                return;
            }
        }
        drawBackBuffer();
        // Draw the items of the current page
        if (firstItemRow > -1 && firstItemCol > -1) {
            int pageRow = 0;
            for (int row = 0; row < 4; row++) {
                if (newUnlocks[row] != null) {
                    for (int col = 0; col < newUnlocks[row].length && pageRow < itemsPerPage; col++) {
                        // This row-major comparison skips cells that come before the first item of
                        // the page.
                        if (row >= firstItemRow && (row != firstItemRow || col >= firstItemCol)) {
                            if (newUnlocks[row][col] != -1) {
                                GarageRenderer.drawUnlockEntry(graphics, pageRow, itemsPerPage, row, col);
                                pageRow++;
                            }
                        }
                    }
                    // The inner loop only ends its own row, so this stops the outer loop once the
                    // page is full.
                    if (pageRow >= itemsPerPage) break;
                }
            }
        }
        drawFooter();
        if (unlockSoundPending) {
            FixedMath.stopSound(0);
            FixedMath.playSound(9, 0, 1);
            unlockSoundPending = false;
        }

        if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
            if ((itemOffset >= unlockCount) || (unlockCount == 0)) {
                openMainMenu();
                return;
            } else {
                // Next page
                unlockSoundPending = true;
                firstItemRow = -1;
                firstItemCol = -1;
                itemOffset += itemsPerPage;
            }
        }
    }

    /**
     * Draws the blinking prompt at the bottom of the screen.
     */
    private static void drawFooter() {
        // The prompt is visible while the low 9 bits of elapsedTime are 0 to 255, which is half of
        // each 512-unit cycle.
        if ((elapsedTime & 511) <= 255) {
            fonts[1].palette = 0;
            if (currentState == 15) {
                drawText(wrapText(FixedMath.getText(4), 1, 230), 1, 120, 220, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            drawText(wrapText(FixedMath.getText(4), 1, 230), 1, 120, 270, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private static void drawNameEntry() {
        final int rows = menuLabels.length;
        final int cols = menuLabels[0].length;

        if (firstFrameInState) {
            // If a name is already set, entry is skipped. Coming from state 16 goes forward
            // through link 0; any other previous state goes back.
            if (playerName != null && playerName.length() > 0) {
                if (previousState == 16) followLink(0);
                else goBack();
                return;
            }
            cursorRow = 0;
            cursorCol = 0;
            playerName = new String();
            // Build menu

            menuLabels[rows - 1][0] = " ";
            menuLabels[rows - 2][2] = FixedMath.getText(2);
            menuLabels[rows - 2][cols - 3] = FixedMath.getText(0);

            // Build screen
            pushScreen();
            fonts[1].setPalette(0);
            drawText(FixedMath.getText(81), 1, 120, 45, Graphics.TOP | Graphics.HCENTER);

            graphics.setColor(0xff);
            graphics.fillRect(60, 62, 120, 16);
            graphics.setColor(0);
            graphics.fillRect(60, 62, 120, 16);
            popScreen();
        }
        drawBackBuffer();

        // Keys are laid out right to left; an empty cell widens the key after it
        final int cWidth = cols * ENTRY_GRID_CELL - ENTRY_GRID_CELL_PAD;
        // This is the x of the rightmost key, with the row centred on a 240-wide screen. With 10
        // columns, cWidth is 218 and this gives 209.
        final int cXStart = (SCREEN_WIDTH - cWidth >> 1) + cWidth - 20;
        int cX = cXStart;
        int cY = ENTRY_GRID_TOP_Y;
        int keyWidth = 20;

        for (int row = 0; row < rows; row++) {
            for (int col = cols - 1; col >= 0; col--) {
                if (menuLabels[row][col] != null) {
                    if (cursorRow == row && cursorCol == col) {
                        graphics.setColor(0x183038);
                        graphics.fillRect(cX, cY, keyWidth, 24);
                    }
                    fonts[0].setPalette(0);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(cX, cY, keyWidth - 1, 23); // Button rect
                    drawText(menuLabels[row][col], 0, cX + (keyWidth >> 1), cY + 12, Graphics.VCENTER | Graphics.HCENTER);
                    keyWidth = 0;
                } else {
                    // An empty cell adds its 20 pixels plus the 2-pixel gap to keyWidth, so the next
                    // key drawn spans it. One empty cell gives a 42-pixel key.
                    keyWidth += ENTRY_GRID_CELL_PAD;
                }
                cX -= ENTRY_GRID_CELL;
                keyWidth += ENTRY_GRID_CELL - ENTRY_GRID_CELL_PAD;
            }
            cX = cXStart;
            keyWidth = 20;
            cY += 26;
        }

        // draw Player Name
        fonts[1].setPalette(0);
        drawText(playerName, 1, 120, ENTRY_FIELD_Y, Graphics.TOP | Graphics.HCENTER);
        // Draw blinking cursor
        if (playerName.length() < 8 && (frameCounter % 10) < 5) {
            // measure reports the width only through Sprite.textWidth, so it has to be read right
            // after this call.
            fonts[1].measure(playerName, 0, playerName.length());
            final int nameWidth = Sprite.textWidth;
            int cursorX = (SCREEN_WIDTH - nameWidth >> 1) + nameWidth + 2;
            int cursorAnchor = Graphics.TOP | Graphics.LEFT;
            // An empty name centres the cursor at x 120 instead of placing it after the text.
            if (nameWidth <= 0) {
                cursorX = 120;
                cursorAnchor = Graphics.TOP | Graphics.HCENTER;
            }
            drawText("_", 1, cursorX, ENTRY_FIELD_Y, cursorAnchor);
        }

        GarageRenderer.drawSoftkeys(FixedMath.getText(2), FixedMath.getText(1));
        if (keyFlags[19] < 0 || keyFlags[15] < 0 || keyFlags[6] < 0) {
            final String selected = menuLabels[cursorRow][cursorCol];
            final int nameLength = playerName.length();

            if (selected.equals(FixedMath.getText(0))) {
                // 'OK'
                if (nameLength > 0) {
                    // remove spaces from the end of the String
                    while (playerName.substring(playerName.length() - 1).equals(" ")) {
                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                    try {
                        saveGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    followLink(0);
                }
            } else if (selected.equals(" ")) {// SPACE
                // A space is refused as the first character, which keeps the trim loop from
                // emptying the name. Names are capped at 8 characters.
                if (nameLength > 0 && nameLength < 8) {
                    playerName += " ";
                }
            } else if (selected.equals(FixedMath.getText(2))) {
                // backspace
                if (nameLength > 0) {
                    playerName = playerName.substring(0, nameLength - 1);
                }
            } else {
                if (nameLength < 8) {
                    playerName += selected;
                }
            }
        }

        // Navigation
        if (keyFlags[11] < 0 || keyFlags[3] < 0) {
            // Rows and columns wrap around through the modulo.
            cursorRow = (cursorRow + rows - 1) % rows;
            // Stepping by -1 from an empty cell lands on the key drawn over it, because an empty
            // cell widens the key in the column below it.
            skipDisabledCell(-1);
        } else if (keyFlags[12] < 0 || keyFlags[9] < 0) {
            cursorRow = (cursorRow + 1) % rows;
            skipDisabledCell(-1);
        } else if (keyFlags[13] < 0 || keyFlags[5] < 0) {
            cursorCol = (cursorCol + cols - 1) % cols;
            skipDisabledCell(-1);
        } else if (keyFlags[14] < 0 || keyFlags[7] < 0) {
            cursorCol = (cursorCol + 1) % cols;
            // Moving right steps by +1, so it passes over the empty cell instead of landing back
            // on the key just left.
            skipDisabledCell(1);
        }
        if (keyFlags[18] < 0) {
            goBack();
            // Clearing the name makes the next draw phase start a fresh entry instead of skipping
            // it.
            playerName = null;
        }
    }

    private static void skipDisabledCell(int dir) {
        if (menuLabels[cursorRow][cursorCol] == null) { // Cell is disabled
            final int cols = menuLabels[0].length;
            // This scans the row in direction dir and wraps around. If every other cell is empty,
            // the cursor stays where it is.
            for (int i = (cursorCol + cols + dir) % cols; i != cursorCol; i = (i + cols + dir) % cols) {
                if (menuLabels[cursorRow][i] != null) {
                    cursorCol = i;
                    return;
                }
            }
        }
    }

    // Returns the first slot that has data but no state yet:
    // - 0xff0000 for row
    // - 0x0000ff for column
    private static int findUnlockedSlot() {
        boolean unlocked = false;
        int row = 0;
        int col = 0;

        // The scan is row-major over trackInfo.length rows and the first 5 columns, and the first
        // match wins.
        for (int i = 0; i < trackInfo.length && !unlocked; i++) {
            for (int j = 0; j < 5 && !unlocked; j++) {
                if (raceStatus[i][j] != 0 && slotStates[i][j] == -1) {
                    row = i;
                    col = j;
                    unlocked = true;
                }
            }
        }
        // The row goes in bits 16-23 and the column in bits 0-7, so row 2, column 3 gives
        // 0x020003. When nothing matches, the result is also 0, the same as row 0, column 0.
        return (row & 0xff) << 16 | col & 0xff;
    }

    /**
     * Pause menu. While fullRedraw is set the whole screen is drawn; otherwise only the
     * selected and previously selected rows are repainted. keyFlags[18] below leads to state 51.
     */
    private static void updatePauseMenu() {
        if (fullRedraw) {
            if (showPending || justShown || firstFrameInState) {
                menuSelection[1] = 0;
                menuSelection[0] = 0;
            }
            refreshFlags[0] = true;
            for (int i = 0; i < pauseMenuItems.length; i++) {
                pauseMenuItems[i] = i + 22;
            }
        }

        if (fullRedraw) {

            if (showPending || justShown && timer >= 55) {
                renderScene();
            }

            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            fillClippedRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            GarageRenderer.drawHeader(graphics, FixedMath.getText(3));

            fonts[1].setPalette(0);
            drawResText(3, 1, 120, 9, Graphics.VCENTER | Graphics.HCENTER);

            // slot 3 is skipped when vibration is not supported
            int i = 0;
            int j = 0;
            while (i < 7) {
                if (!vibrationSupported && i == 3) {
                    j = i - 1;
                } else {
                    // Without vibration, j drops back by one at slot 3, so slots 4 to 6 draw one
                    // row higher. Row j sits at y = 79 + j * 31, so slot 4 lands at 172.
                    GarageRenderer.drawPauseMenuRow(33 + (j + 1) * 31 + 15, i);
                }
                i++;
                j++;
            }

            refreshFlags[0] = false;
            fullRedraw = false;
        } else if (refreshFlags[0] ||
                MenuInput.holdActive)
        {

            System.out.println("s_menuSel[" + 0 + "]:" + menuSelection[0]);
            int slot = menuSelection[0];
            // The same one-row shift as in the full draw keeps the selected slot where it was
            // drawn.
            if (!vibrationSupported && menuSelection[0] >= 3) {
                slot--;
            }

            GarageRenderer.drawPauseMenuRow(33 + (slot + 1) * 31 + 15, menuSelection[0]);

            if (menuSelection[0] != menuSelection[1]) {
                int oldSlot = menuSelection[1];
                if (!vibrationSupported && oldSlot >= 3) {
                    oldSlot--;
                }
                setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                GarageRenderer.drawPauseMenuRow(33 + (oldSlot + 1) * 31 + 15, menuSelection[1]);
            }

            refreshFlags[0] = false;
        }

        if (menuSelection[0] == 2) {
            refreshFlags[0] = handleToggle(0);
        } else if (menuSelection[0] == 3) {
            refreshFlags[0] = handleToggle(1);
        }

        isPressed = (menuSelection[0] != 0);
        // Keeps the selection drawn this frame, so the next frame can repaint the row it leaves.
        menuSelection[1] = menuSelection[0];

        if (updateNavigation(0, pauseMenuItems.length, 11, 12, true)) {
            switch (menuSelection[0]) {
                case 0:
                    isPressed = true;
                    setState(51);
                    break;

                case 1:
                    if (isTrialMode()) {
                        return;
                    }
                    setState(53);
                    break;

                case 2:
                    refreshFlags[1] = true;
                    break;

                case 4:
                    setState(55);
                    break;

                case 5:
                    setState(53);
                    break;

                case 6:
                    setState(53);
                    break;
            }
        }

        if (keyFlags[18] < 0) {
            setState(51);
        }
    }

    static void applySoundState() {
        // Channel 0 plays at full volume or is muted.
        FixedMath.setVolume(0, soundOn ? 100 : 0);
    }

    private static void shiftImagePixels(Image image, int[] pixels, int imageWidth, int screenWidth, int height, int yOffset, int numColumns, int numRows)
    {/*--------8o-------------------------------------------------------
      8o    Copy pixels to buffer and widen every row to screenWidth,
      8o    pushing the pixels to the right.
      8o--------------------------------------------------------------*/
        int i;
        int rowStart, xOffset;

        image.getRGB(pixels, 0, numColumns, 0, 0, numColumns, numRows);

        xOffset = (screenWidth - numColumns);
        i = (xOffset * numRows);
        // A zero xOffset means the widths already match, and zero rows means nothing to move.
        // Either way the buffer stays as read.
        if (i == 0)
        {
            return;
        }

        // Move lines to the right, clearing the pixels they leave behind
        for (int j = (numRows - 1); j >= 0; j--)
        {
            // Rows are moved from the bottom up because each destination lies at or past its
            // source. Going top down would overwrite rows not yet copied.
            i -= xOffset;

            rowStart = j * numColumns;

            for (int k = numColumns - 1; k >= 0; k--)
            {
                // Row j lands at j * screenWidth, since i equals j * xOffset here. With 200
                // columns on a 240 screen, row 2 moves from 400 to 480, so the buffer must hold
                // numRows * screenWidth ints. Pixels go right to left because a row can
                // overlap its own destination: each is read before it is overwritten or cleared.
                pixels[rowStart + i + k] = pixels[rowStart + k];
                pixels[rowStart + k] = 0;
            }
        }
    }

    private static void setupQuickRace() {
        player.x = (frameNo + 1);

        // Modes not listed keep their difficultyLevel. For modes 1 and 6, goalValues needs an
        // entry for every value randomRange(0, 3) returns.
        if (gameMode == 0 ||
                gameMode == 3 ||
                gameMode == 4 ||
                gameMode == 2)
        {
            difficultyLevel = (byte) FixedMath.randomRange(0, 3);
        } else
        if (gameMode == 5)
        {
            difficultyLevel = 0;
        } else
        if (gameMode == 1 ||
                gameMode == 6)
        {
            difficultyLevel = 0;
            distanceMarks = goalValues[FixedMath.randomRange(0, 3)];
        }
    }

    /**
     * Modes 1 and 6 leave difficultyLevel unchanged here and only clear distanceMarks.
     */
    private static void setupCareerRace() {
        player.x = (frameNo + 1);

        if (gameMode == 0 ||
                gameMode == 3 ||
                gameMode == 4 ||
                gameMode == 2)
        {
            difficultyLevel = 4;
        } else
        if (gameMode == 5)
        {
            difficultyLevel = 1;
        } else
        if (gameMode == 1 ||
                gameMode == 6)
        {
            distanceMarks = 0;
        }
    }

    private static void updateCareerUnlocks() {
        if (careerRace) {
            int stars = GarageRenderer.totalStars();

            int lockedEntry = -1;

            byte location = raceSetup[1];
            // Columns 2 onward of this glyph row are set only when its first two values both
            // exceed 10.
            if (raceStatus[location][0] > 10 &&
                    raceStatus[location][1] > 10) {
                for (int j = 2; j < raceStatus[location].length; j++) {
                    setRaceStatus(location, j, (byte) 1, (byte) 0, false);
                }
            }

            // first bonus entry whose tile is still set
            for (int i = 1; i < locationStarThresholds.length; i++)
            {
                // The search starts at 1, so locationStarThresholds[0] is never chosen.
                if (getRaceStatus(locationStarThresholds[i][0],
                        0,
                        (byte) 0) == 1) {
                    lockedEntry = i;

                    break;
                }
            }

            // locationStarThresholds[x][1] is the number of stars needed for the entry
            if (lockedEntry > 0 && stars >= locationStarThresholds[lockedEntry][1]) {

                for (int i = 0; i < 2; i++) {
                    setRaceStatus(locationStarThresholds[lockedEntry][0],
                            i, (byte) 1, (byte) 0, false);
                }

                addNewUnlock(0, locationStarThresholds[lockedEntry][0]);
            }
        }
    }

    private static void accumulateScore() {

        if (gameMode == 5) {
            if (difficultyLevel == 0) {
                scoreRows[0][1] = speedSteps[difficultyLevel];
            }
        } else if (difficultyLevel < 3) {
            scoreRows[0][1] = speedSteps[difficultyLevel];
        }

        coinTotal += scoreRows[0][1];

        if (!fullVersion) {
            // The trial adds the running coinTotal, not just this round's amount.
            money += coinTotal;
        }

        for (int i = 0; i < 10; i++) {

            if (!rowDone[i] && GarageRenderer.isUnlocked(i) && slotRewards[i][0] > 0)
            {
                // Each qualifying slot adds its reward times 1000, so 3 gives 3000. The slot summary
                // (state 44), which follows the career's results, lists these rows and sets rowDone
                // when confirmed, so each reward is added once.
                money += (slotRewards[i][0] * 1000);
            }
        }

        if (careerRace) {
            GarageRenderer.checkUnlocks();
        }
    }

    /**
     * data[0] is the running value and data[1] its cap. A value of zero or less jumps straight to
     * the cap. Returns true once the cap is reached: {7, 10} plus 5 gives 10 and true, plus 2
     * gives 9 and false.
     */
    private static boolean addClamped(int[] data, int value) {
        if (value <= 0) {
            data[0] = data[1];
            return true;
        }

        data[0] += value;
        if (data[0] >= data[1]) {
            data[0] = data[1];
            return true;
        }

        return false;
    }

    /**
     * Slots 0 to 4 hold up to 10 values each, and -1 marks a free entry. A value arriving when all
     * 10 are used is dropped.
     */
    static void addNewUnlock(int kind, int value)
    {
        if (newUnlocks == null) {
            newUnlocks = new int[5][];
        }

        if (newUnlocks[kind] == null) {
            newUnlocks[kind] = new int[10];
            for (int i = 0; i < newUnlocks[kind].length; i++) {
                newUnlocks[kind][i] = -1;
            }
        }

        // put the value into the first free entry
        for (int i = 0; i < newUnlocks[kind].length; i++) {
            if (newUnlocks[kind][i] == -1) {
                newUnlocks[kind][i] = value;
                return;
            }
        }
    }

    /**
     * Strings over four characters are cut to four plus "..", so "RACER1" gives "RACE..". Null and
     * shorter strings come back unchanged.
     */
    private static String abbreviate(String val, int maxLen) {
        if (val != null && val.length() > 4) {
            return val.substring(0, 4) + "..";
        }

        return val;
    }

    private static void updateOnlineAbout()
    {/*--------88-------------------------------------------------------
          88    Draws the title text once and leaves when the user
          88    presses the left soft key.
          88--------------------------------------------------------------*/
        if (fullRedraw)
        {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
            GarageRenderer.drawSoftkeys(FixedMath.getText(2), null);

            drawParagraphCentered(wrapText(FixedMath.getText(310), 1, 235), 1, 120, 100, Graphics.VCENTER | Graphics.HCENTER);

            fullRedraw = false;
        }

        if (keyFlags[18] < 0)
        {
            // Re-arms fullRedraw so state 18 draws in full on its first frame.
            fullRedraw = true;
            setState(18);
        }
    }

    private static void updateLoginMenu() {
        if (fullRedraw)
        {
            accountFields = null;
            // Failures while stopping or releasing sound 0 are ignored so the screen still opens.
            try {
                FixedMath.stopSound(0);
                FixedMath.releaseChannel(0);
            } catch (Exception e) {}

            GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
            drawParagraphCentered(wrapText(FixedMath.getText(313), 1, 240), 1, 120, 53, Graphics.VCENTER | Graphics.HCENTER);

            menuSelection[1] = 0;

            refreshFlags[1] = true;
            fullRedraw = false;
            accountFields = null;
        }

        if (refreshFlags[1] ||
                MenuInput.holdActive) {
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            fonts[1].setPalette(0);

            for (int i = 0; i < 2; i++) {
                // Two rows, at y 105 and 136. Row 0 leads to state 16, row 1 to state 24.
                int y = 105 + (i * 31);

                if (i == menuSelection[1] && MenuInput.isInputBlocked()) {
                    selectedIndex = i;
                    GarageRenderer.drawLabelBar(graphics, 120, y, true);
                    fonts[1].setPalette(1);
                } else {
                    GarageRenderer.drawLabelBar(graphics, 120, y, false);
                    fonts[1].setPalette(0);
                }

                drawResText(i == 0 ? 15 : 16, 1, 120, y, Graphics.VCENTER | Graphics.HCENTER);
            }

            refreshFlags[1] = false;
        }

        System.out.println("s_menuSel[" + 1 + "]:" + menuSelection[1]);
        isPressed = (menuSelection[1] == 0);

        if (updateNavigation(1, 2, 11, 12, true))
        {
            isPressed = true;
            if (menuSelection[1] == 0)
            {
                setState(16);
            }
            else {
                setState(24);
            }
        }

        if (selectedIndex != menuSelection[1])
        {
            refreshFlags[1] = true;
        }
    }

    // maps the selection to an entry index, skipping entries 3 and 5
    private static int findSelectedIndex(int startFrom, int round, int maxOverIndex) {
        int visibleRow = menuSelection[1];

        int entry = 0;
        int row = 0;
        while (row <= visibleRow) {
            if (entry == 3 || entry == 5) {
                --row;
            }
            ++row;
            ++entry;
        }
        --entry;
        // Visible rows 0 to 2 map to themselves, row 3 to entry 4 and row 4 to entry 6.
        return entry;
    }

    private static void updateNameEntry() {
        if (fullRedraw)
        {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);

            menuSelection[1] = 0;

            refreshFlags[1] = true;
            refreshFlags[2] = true;
            fullRedraw = false;
            selectedIndex = 0;

            if (accountFields == null) {
                accountFields = new String[3];
                for (int i = 0; i < accountFields.length; i++) {
                    accountFields[0] = "GUEST";
                    accountFields[1] = "1234567890";
                    countryIndex = 0;
                    accountFields[i] = FixedMath.getText(africaCountryItems[0]);
                }
            }

            // These keep the opening values so an emptied field can be restored when text entry
            // ends.
            savedName = accountFields[0];
            savedPhone = accountFields[1];
            connecting = false;
        }

        int length = menuIds.length;
        if (!fullVersion)
        {
            // The trial hides entries 3 and 5, so it has two fewer visible rows.
            length -= 2;
        }

        if (refreshFlags[1])
        {
            drawParagraphCentered(wrapText(FixedMath.getText(297), 1, 235), 1, 120, 30, Graphics.VCENTER | Graphics.HCENTER);

            int y = 85;

            FixedMath.getText(1);
            if (!fullVersion) {
                FixedMath.getText(2);
            }

            int j = 0;
            for (int i = 0; i < length; i++) {

                // entries 3 and 5 are not shown in the trial
                if (!fullVersion && (j == 3 || j == 5)) {
                    // i-- keeps i counting visible rows while j walks the entries, so selection
                    // and y follow only what is drawn.
                    i--;
                } else {
                    final boolean selected = i == menuSelection[1];

                    if (selected && MenuInput.isInputBlocked()) {
                        selectedIndex = i;

                        if (j != 3) {
                            if (j > 2)
                            {
                                GarageRenderer.drawLabelBar(graphics, 120, y, true);
                            }
                            else {
                                GarageRenderer.drawIconRow(70, y, true);

                                graphics.setColor(0);
                                // The value box for entries 0 to 2 is 26 px tall from 71 + j * 30,
                                // around the row centre at y = 85 + j * 30.
                                graphics.fillRect(128, 71 + ((j) * 30), 97, 26);
                                graphics.setColor(0x00ffffff);
                                graphics.drawRect(128, 71 + ((j) * 30), 97, 26);
                            }

                            fonts[0].setPalette(2);
                        }
                    } else {
                        if (j == 3) {
                            graphics.setColor(0x00ffffff);
                            graphics.drawRect(16, 162, 210, 26);
                        }
                        else if (j > 2)
                        {
                            GarageRenderer.drawLabelBar(graphics, 120, y, false);
                        }
                        else {
                            GarageRenderer.drawIconRow(70, y, false);
                            graphics.setColor(0);
                            graphics.fillRect(128, 71 + ((j) * 30), 97, 26);
                            graphics.setColor(0x00ffffff);
                            graphics.drawRect(128, 71 + ((j) * 30), 97, 26);
                        }

                        fonts[0].setPalette(0);
                    }

                    if (menuIds[j] != 302 && menuIds[j] != 62) {
                        drawText(FixedMath.getText(menuIds[j]), 0, 70, y, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        drawResText(menuIds[j], 0, 120, y, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    if (j < accountFields.length) {
                        if (j == 2) {
                            drawClippedText(accountFields[j], 0, 175, y, 86, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            drawClippedText(accountFields[j], 0, 175, y, 90, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }

                    if (j == 3 && fullVersion) {
                        drawText("" + coinTotal, 0, 175, y, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    y += 30;
                }
                j++;
            }

            if (!fullVersion) {
                GarageRenderer.drawSoftkeys(FixedMath.getText(2), null);
            }

            refreshFlags[1] = false;
        }

        int choice;
        if (!fullVersion) {
            // In the trial menuSelection[1] counts visible rows and is mapped to an entry index.
            // The full version uses it directly.
            choice = findSelectedIndex(1, 3, 5);
        } else {
            choice = menuSelection[1];
        }

        if (updateNavigation(1, length, 11, 12, true)) {
            System.out.println("index " + choice + " selected");

            if (choice == 5)
            {
                setState(16);
            } else if (choice == 4) {
                currentState = 66;
            } else if (choice == 0) {
                clearKeyState();
                beginTextInput(accountFields[0], 8, 0);
                currentState = 61;
            } else if (choice == 1) {
                clearKeyState();
                beginTextInput(null, 16, 1);
                currentState = 62;
            } else if (choice == 2) {
                menuSelection[2] = 0;
                currentState = 63;
                selectedIndex = 0;
                menuSelection[2] = 0;
                beginTextInput(null, -1, 2);
            }
        }

        // A tap moves the selection without a redraw, so the list is redrawn until the highlighted
        // row is the selection again.
        if (selectedIndex != menuSelection[1])
        {
            refreshFlags[1] = true;
        }

        if (!fullVersion && keyFlags[18] < 0) {
            menuSelection[1] = 0;
            setState(26);
        }
    }

    private static void updateOnlineState()
    {/*--------88-------------------------------------------------------
          88    Runs the online steps one after another and redraws the
          88    screen whenever the step changes.
          88--------------------------------------------------------------*/
        if (refreshFlags[2])
        {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
            drawParagraphCentered(wrapText(FixedMath.getText(288), 1, 240), 1, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            refreshFlags[2] = false;
        }

        GarageRenderer.drawSoftkeys(FixedMath.getText(2), FixedMath.getText(1));

        if (connecting)
        {
            // The flag is set and then read at once, so while connected this screen is redrawn
            // every frame.
            refreshFlags[3] = true;

            int step = netStep;

            if (refreshFlags[3])
            {
                int leftButton = -1;
                if (step == -1)
                {
                    leftButton = 0;
                }

                GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
                GarageRenderer.drawSoftkeys(null, (leftButton != -1) ? FixedMath.getText(0) : null);

                if (step != -1)
                {
                    fonts[1].setPalette(0);
                    drawParagraphCentered(wrapText(FixedMath.getText(305), 1, 240), 1, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                }
                else
                {
                    int statusTextId = 306;
                    if (netStatus == -2) {
                        statusTextId = 307;
                    } else if (netStatus == 5) {
                        statusTextId = 308;
                        accountFields[0] = scoreBoard.getNickname();
                    }

                    String s = FixedMath.getText(statusTextId);
                    if (statusTextId == 306) {
                        // The generic failure text gets the status code appended, e.g. " (3)".
                        s = new StringBuffer().append(s).append(" (").append(netStatus).append(")").toString();
                    } else if (statusTextId == 308) {
                        // put the nickname in place of the first "%"
                        String name = accountFields[0];
                        String marker = "%";
                        boolean noName = name == null || name.length() == 0;
                        int pos = s.indexOf(marker);
                        if (pos != -1) {
                            String head = s.substring(0, pos);
                            if (!noName) {
                                head = head + name;
                            }
                            // Only the first "%" is replaced. An empty or null name just removes
                            // it, so "Hi %!" becomes "Hi BOB!" or "Hi !".
                            s = head + s.substring(pos + marker.length());
                        }
                    }

                    drawParagraphCentered(wrapText(s, 1, 240), 1, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                }

                refreshFlags[3] = false;
            }

            // Even steps send a request and move to the odd step after it; odd steps poll below.
            // The chain runs 0 login, 2 highscore, 6 rank list, 8 results, and -1 is the error
            // screen.
            if (step == 0)
            {
                // getCountryCode yields undefinedLabel when index is outside countryCodes, so the id
                // always has a part after "^".
                String accountId = accountFields[1] + "^" + getCountryCode(countryIndex, true);
                scoreBoard.setUserId(accountId);
                scoreBoard.setNickname(accountFields[0]);
                scoreBoard.setPlayerName(accountId);
                scoreBoard.sendLogin(null);

                netStep = 1;
            }
            else
            if (step == 2)
            {
                int submittedScore = coinTotal;
                if (!fullVersion) {
                    // The trial reports 0 instead of coinTotal.
                    submittedScore = 0;
                }
                scoreBoard.sendHighscore(submittedScore, shortCodes[countryIndex], 1);

                netStep = 5;
            }
            else
            if (step == 6)
            {
                scoreBoard.sendRankGet(shortCodes[countryIndex], 10, 1, 0);

                netStep = 7;
            }
            else
            if (step == 8)
            {
                resetNetRequest();

                menuSelection[1] = scoreBoard.getMyPosition();

                // A match between the own nickname and the rank tag leads to state 25, anything
                // else to 28.
                if (accountFields[0].equals(scoreBoard.getMyNickname())) {
                    setState(25);
                    return;
                }
                setState(28);
                return;
            }

            poll:
            {
                switch (netStep)
                {
                    case 1:
                        scoreBoard.parseLoginResponse();
                        break;

                    case 3:
                        scoreBoard.parseCountryResponse();
                        break;

                    case 5:
                        scoreBoard.parseRequestStatus();
                        break;

                    case 7:
                        scoreBoard.parseRankResponse();
                        break;

                    default:
                        break poll;
                }

                // -1 and -100 mean the request is still running
                if ((netStatus = scoreBoard.getStatus()) != -1 &&
                        netStatus != -100)
                {
                    // Any finished status other than 0 ends the chain on the error screen.
                    if (netStatus != 0)
                    {
                        netStep = -1;
                    }
                    else
                    {
                        // Success moves an odd step to the next even one, which sends its request
                        // on the following frame.
                        scoreBoard.cancelRequest();

                        switch (netStep)
                        {
                            case 1:
                                netStep = 2;
                                break;

                            case 3:
                                netStep = 4;
                                break;

                            case 5:
                                netStep = 6;
                                break;

                            case 7:
                                netStep = 8;
                                break;
                        }
                    }
                }
            }

            // A step change returns early and flags the screens for redraw, so the new step's text
            // appears next frame.
            if (netStep != step)
            {
                refreshFlags[1] = true;
                refreshFlags[2] = true;
                return;
            }

            boolean exit = false;
            if (step == -1 && (
                    (keyFlags[15] < 0) ||
                    (keyFlags[19] < 0) ||
                    (keyFlags[6] < 0)))
            {
                exit = true;
            }

            if (exit)
            {
                resetNetRequest();
                currentState = 24;
                fullRedraw = true;
            }
            return;
        }

        // Before connecting, any of keys 15, 19 and 6 starts the chain on the next frame.
        if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
            connecting = true;
        }

        if (keyFlags[18] < 0) {
            currentState = 24;
            fullRedraw = true;
        }
    }

    /**
     * Multi-tap text entry. inputState holds: [0] length cap, negative for none; [1] mode, where 1
     * takes digits directly and 2 turns delete off; [2] the pending, uncommitted character or 0;

     * [3] the clock in ms when it was chosen; [4] ms elapsed since; [5] the charTable row of the
     * last key; [6] the position in that row.
     */
    private static void updateTextInput()
    {
        String str = null;

        if (refreshFlags[2]) {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
            GarageRenderer.drawSoftkeys(FixedMath.getText(2), FixedMath.getText(1));

            int label = 298;

            // The shift binds after the subtraction, so the whole free height is halved. Four
            // keyboard rows give (320 - 154) >> 1 = 83, and the keyboard then starts 28 + 6 px
            // lower, at 117.
            int y = SCREEN_HEIGHT - (28 + (keyboardChars.length * 32 - 2)) >> 1;

            if (currentState == 62) {
                label = 299;
            }

            fonts[1].setPalette(0);
            drawResText(label, 1, 120, 10, Graphics.VCENTER | Graphics.HCENTER);

            str = inputBuffer.toString();

            fonts[0].setPalette(1);
            int yoff = 5;
            if (currentState == 62) yoff = 30;
            drawText(str, 0, 120, yoff + 24, Graphics.VCENTER | Graphics.HCENTER);

            // blinking pending character behind the text
            if (inputState[4] % 500 < 250) {
                fonts[0].measure(str, 0, str.length());
                int xoff = fonts[0].metrics[3];
                int width;

                // An odd width loses half a pixel when centred, so the pending character moves one
                // pixel right to stay flush with the text.
                if (((width = Sprite.textWidth) % 2) != 0) {
                    xoff++;
                }

                fonts[0].setPalette(0);
                // Addition binds before the shift, so x is (width + 240) / 2, the right edge of
                // the text centred on 120. A 50 px wide text puts the pending character at 145
                // plus xoff.
                drawText("" + (char) inputState[2], 0, (width + SCREEN_WIDTH >> 1) + xoff, yoff + 24, Graphics.VCENTER | Graphics.LEFT);
            }

            y += 28;
            drawKeyboard(y + 6, 0);
        }

        int exit = 0;

        if (handleKeyboardTouch())
        {
            refreshFlags[2] = true;
        }
        else
        {
            boolean changed = false;

            int digit = findTypedDigit();
            int length = inputBuffer.length();
            int mode = inputState[1];
            if (inputState[2] != 0)
            {
                int startTime = inputState[3];
                int currentTime = (int) System.currentTimeMillis();

                int diff = currentTime - startTime;
                // A pending character is committed once its key has been idle for more than 1000
                // ms.
                if (diff > 1000)
                {
                    commitChar();
                }
                else
                {
                    inputState[4] = diff;
                }

                // The pending character counts toward the cap before it is committed.
                ++length;
            }

            boolean charPending = inputState[2] != 0;
            // room is 1 while another character fits. With cap 8, seven typed plus one pending
            // gives 0.
            int room = (inputState[0] < 0 || length < inputState[0]) ? 1 : 0;
            if (digit != -1)
            {
                if (mode == 1) {
                    // In numeric mode the key value is the digit itself, so key 0 types '0'.
                    char c = (char) ('0' + (char) digit);   // num only
                    if (room == 1) {
                        inputBuffer.append(c);
                        changed = true;
                    }
                }
                else if (digit > 0)
                {
                    // Key 0 has no letters; keys 1 and up index charTable from 0.
                    digit -= 1;
                    if ((digit == inputState[5]) && charPending)
                    {
                        // same key again: next character on that key
                        inputState[6]++;
                        // Wraps back to the first character after the last one on the key.
                        inputState[6] %= charTable[digit].length;
                        changed = true;
                    }
                    else if (room == 1)
                    {
                        // a different key ends the pending character
                        if (digit != inputState[5])
                        {
                            commitChar();
                        }

                        inputState[5] = digit;
                        inputState[6] = 0;
                        changed = true;
                    }

                    if (changed)
                    {
                        if (!charPending)
                        {
                            inputState[3] = (int) System.currentTimeMillis();
                        }
                        else
                        {
                            // start plus elapsed is the clock of the last frame, so the 1000 ms
                            // window restarts from this press.
                            inputState[3] += inputState[4];
                        }

                        inputState[2] = charTable[inputState[5]][inputState[6]];
                        inputState[4] = 0;
                    }
                }
            }
            else
            if ((mode != 2) && (keyFlags[13] < 0))
            {
                // Delete removes a committed character only when none is pending; otherwise it
                // just drops the pending one.
                if (inputState[2] == 0) {
                    deleteChar();
                }
                inputState[2] = 0;
                changed = true;
            }

            if (changed)
            {
                refreshFlags[2] = true;
            }
            else
            if (keyFlags[15] >= 0 &&
                    keyFlags[19] >= 0 &&
                    keyFlags[6] >= 0)
            {
                // With none of keys 15, 19 and 6 pressed, keyFlags[18] leaves without storing the
                // text.
                if (keyFlags[18] < 0) {
                    exit = 1;
                }
            }
            else
            {
                exit = 1;

                // The pending character is part of the confirmed text.
                commitChar();
                str = inputBuffer.toString();

                if (currentState == 61) {
                    accountFields[0] = str;
                } else {
                    accountFields[1] = str;
                }

                // An emptied field falls back to the value saved when the entry screen opened.
                if (accountFields[0].equals("")) {
                    accountFields[0] = savedName;
                }

                if (accountFields[1].equals("")) {
                    accountFields[1] = savedPhone;
                }
            }
        }

        if (exit == 1)
        {
            clearTextInput();
            currentState = 24;
            fullRedraw = true;
            return;
        }

        if (refreshFlags[2]) {
            refreshFlags[1] = true;
        }
    }

    /**
     * Any failure reading countryCodes, such as an index out of range, yields undefinedLabel.
     */
    private static String getCountryCode(int country, boolean hide)
    {
        try {
            return countryCodes[country];
        } catch (Exception e) {
            return undefinedLabel;
        }
    }

    private static void updateRegionMenu() {
        int i;
        int dy;
        int itemCount = regionItems.length;
        if (refreshFlags[2]) {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
            GarageRenderer.drawSoftkeys(FixedMath.getText(2), null);

            fonts[1].setPalette(0);
            drawResText(289, 1, 120, 10, Graphics.TOP | Graphics.HCENTER);
            dy = 70;

            for (i = 0; i < itemCount; i++) {
                boolean isSelected = i == menuSelection[2];
                if (isSelected && MenuInput.isInputBlocked()) {
                    selectedIndex = i;
                    GarageRenderer.drawLabelBar(graphics, 120, dy, true);
                    fonts[0].setPalette(2);
                } else {
                    GarageRenderer.drawLabelBar(graphics, 120, dy, false);
                    fonts[0].setPalette(0);
                }
                drawResText(regionItems[i], 0, 120, dy, Graphics.HCENTER | Graphics.VCENTER);
                dy += 30;
            }
            refreshFlags[2] = false;
        }

        boolean handled = false;

        if (updateNavigation(2, itemCount, 11, 12, true)) {
            if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
                refreshFlags[3] = true;
                int sel = menuSelection[2];
                // The region lists hold country text ids, then "other" (countryCodes 16).
                if (sel == 0) {
                    activeItems = africaCountryItems;
                    countryIndex = 0;
                } else if (sel == 1) {
                    activeItems = asiaCountryItems;
                    countryIndex = 1;
                } else if (sel == 2) {
                    activeItems = easternEuropeCountryItems;
                    countryIndex = 6;
                } else if (sel == 3) {
                    activeItems = europeCountryItems;
                    countryIndex = 9;
                } else if (sel == 4) {
                    activeItems = americaCountryItems;
                    countryIndex = 15;
                }
                menuSelection[3] = 0;
                inSubMenu = true;
                currentState = 64;
                selectedIndex = 0;
            }
        } else if (keyFlags[18] < 0) {
            handled = true;
        }
        if (handled) {
            clearTextInput();
            menuSelection[1] = 0;
            currentState = 24;
            fullRedraw = true;
        } else if (refreshFlags[2]) {
            refreshFlags[1] = true;
        }
        if (selectedIndex != menuSelection[2]) {
            refreshFlags[2] = true;
        }
    }

    private static void updateCountryMenu() {
        int i;
        int dy;
        int itemCount = activeItems.length;
        if (refreshFlags[3]) {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);

            GarageRenderer.drawSoftkeys(FixedMath.getText(2), null);

            fonts[1].setPalette(0);
            drawResText(300, 1, 120, 10, Graphics.TOP | Graphics.HCENTER);
            dy = 70;
            for (i = 0; i < itemCount; i++) {
                boolean isSelected = i == menuSelection[3];
                if (isSelected) {
                    selectedIndex = i;
                    GarageRenderer.drawLabelBar(graphics, 120, dy, true);
                    fonts[0].setPalette(2);
                } else {
                    GarageRenderer.drawLabelBar(graphics, 120, dy, false);
                    fonts[0].setPalette(0);
                }
                drawResText(activeItems[i], 0, 120, dy, Graphics.HCENTER | Graphics.VCENTER);
                dy += 30;
            }
            refreshFlags[3] = false;
        }
        boolean handled = false;
        if (updateNavigation(3, itemCount, 11, 12, true)) {
            if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
                accountFields[2] = FixedMath.getText(activeItems[menuSelection[3]]);
                countryIndex = menuSelection[3] == itemCount - 1 ? 16 : countryIndex + menuSelection[3];
                handled = true;
            }
        } else if (keyFlags[18] < 0) {
            currentState = 63;
            selectedIndex = 0;
            menuSelection[2] = 0;
            refreshFlags[2] = true;
        }
        if (handled) {
            clearTextInput();
            currentState = 24;
            fullRedraw = true;
            inSubMenu = false;
        }
        if (selectedIndex != menuSelection[3]) {
            refreshFlags[3] = true;
        }
    }

    private static void drawRegisteredNotice() {
        if (fullRedraw) {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
            drawParagraphCentered(wrapText(FixedMath.getText(331) + scoreBoard.getMyNickname() + FixedMath.getText(332), 1, 230), 1, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            fullRedraw = false;
        }
        GarageRenderer.drawSoftkeys(FixedMath.getText(2), FixedMath.getText(1));

        if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
            fullRedraw = true;
            setState(25);
            System.out.println("AAAAAAAAAAAAAAAAAAA");
        }
        if (keyFlags[18] < 0) {
            fullRedraw = true;
            setState(24);
        }
    }

    private static void drawScoreTable() {
        GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
        drawParagraphCentered(wrapText(FixedMath.getText(303), 1, 240), 1, 120, 40, Graphics.VCENTER | Graphics.HCENTER);

        // the player's own row is added when the player is outside the top ten
        boolean drawOwnEntry = scoreBoard.getMyPosition() > 10;
        int numberOfRecords = scoreBoard.getEntryCount() + (drawOwnEntry ? 1 : 0);
        // centre the rows vertically, with the header row above them
        int y = 50 + (270 - numberOfRecords * 13) / 2 + 5 - 13;
        if (drawOwnEntry) {
            --numberOfRecords;
        }
        fonts[0].setPalette(1);
        drawResText(304, 0, 2, y, Graphics.VCENTER | Graphics.LEFT);
        drawResText(298, 0, 40, y, Graphics.VCENTER | Graphics.LEFT);
        drawClippedText(FixedMath.getText(299), 0, 118, y, 63, Graphics.VCENTER | Graphics.LEFT);
        drawClippedText(FixedMath.getText(301), 0, 190, y, 47, Graphics.VCENTER | Graphics.LEFT);
        y += 13;
        for (int i = 0; i < numberOfRecords; ++i) {
            int entryPosition = scoreBoard.getEntryPosition(i);
            if (entryPosition == menuSelection[1]) {
                fonts[0].setPalette(2);
            } else {
                fonts[0].setPalette(0);
            }
            drawText(entryPosition + "", 0, 2, y, Graphics.VCENTER | Graphics.LEFT);
            drawText(abbreviate(scoreBoard.getEntryName(i), 4), 0, 40, y, Graphics.VCENTER | Graphics.LEFT);
            drawText(abbreviate(scoreBoard.getEntryUserId(i)), 0, 188, y, Graphics.VCENTER | Graphics.RIGHT);
            drawText(Math.min(scoreBoard.getEntryBestScore(i), 9999999) + "", 0, 238, y, Graphics.VCENTER | Graphics.RIGHT);
            y += 13;
        }
        if (drawOwnEntry) {
            fonts[0].setPalette(2);
            drawClippedText(scoreBoard.getMyPosition() + "", 0, 2, y, 35, Graphics.VCENTER | Graphics.LEFT);
            new Integer(scoreBoard.getMyPosition()).toString().length();
            drawText(abbreviate(scoreBoard.getMyNickname(), 4), 0, 40, y, Graphics.VCENTER | Graphics.LEFT);
            drawText(abbreviate(accountFields[1]), 0, 188, y, Graphics.VCENTER | Graphics.RIGHT);
            drawText(Math.min(scoreBoard.getMyBestScore(), 9999999) + "", 0, 238, y, Graphics.VCENTER | Graphics.RIGHT);
        }

        GarageRenderer.drawSoftkeys(null, FixedMath.getText(0));
        fullRedraw = false;

        if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
            System.out.println("BBBBBBBBBBBB");
            currentState = 24;
            fullRedraw = true;
            if (fullVersion2) {
                setState(16);
                return;
            }
            menuSelection[1] = 0;
            setState(26);
        }
    }

    private static void updateModeMenu() {
        if (fullRedraw) {
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            GarageRenderer.drawScreenFrame(graphics, null);
            GarageRenderer.drawCar();
            GarageRenderer.drawMoneyInfo(graphics);
            GarageRenderer.drawSoftkeys(FixedMath.getText(2), null);
        }
        for (int i = 0; i < 2; ++i) {
            int dy = 145 + i * 30;
            if (menuSelection[1] == i && MenuInput.isInputBlocked()) {
                fonts[1].palette = 1;
                GarageRenderer.drawLabelBar(graphics, 120, dy, true);
            } else {
                GarageRenderer.drawLabelBar(graphics, 120, dy, false);
                fonts[1].palette = 0;
            }
            drawClippedText(FixedMath.getText(modeMenuItems[i]), 1, 120, dy, 170, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (updateNavigation(1, 2, 11, 12, true) && (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0)) {
            if (menuSelection[1] == 0) {
                accountFields = null;
                setState(24);
            } else {
                setState(27);
            }
        }
        if (keyFlags[18] < 0) {
            fullRedraw = true;
            setState(18);
        }
    }

    private static void drawLocalBestScores() {
        if (fullRedraw) {
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            GarageRenderer.drawBorderedBox(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
            GarageRenderer.drawSoftkeys(FixedMath.getText(2), null);
            drawParagraphCentered(wrapText(FixedMath.getText(296), 1, 235), 1, 120, 30, Graphics.VCENTER | Graphics.HCENTER);
            for (int i = 0; i < bestTotals.length; i++) {
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(20, 60 + i * 30, 200, 30);
                drawText((i + 1) + ". ", 1, 40, 75 + i * 30, Graphics.VCENTER | Graphics.LEFT);

                drawText(bestTotals[i] + "", 1, 62, 75 + i * 30, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        if (keyFlags[18] < 0) {
            fullRedraw = true;
            setState(26);
        }
    }

    // Cuts a name at its '^' marker and replaces its tail with dots, at most 9 characters.
    private static String abbreviate(String string) {
        if (string != null) {
            int dotCount;
            int len = string.length();
            int idx = string.indexOf(94);
            if (idx < 0) {
                idx = len;
            }
            if (idx > 16) {
                idx = 16;
            }
            char[] chars = string.toCharArray();
            len = dotCount = idx - 6 > 0 ? idx - 6 : 0;
            while (len > 0) {
                chars[--idx] = '.';
                --len;
            }
            return new String(chars, 0, idx + dotCount > 9 ? 9 : idx + dotCount);
        }
        char[] dots = new char[3];
        for (int i = 0; i < dots.length; ++i) {
            dots[i] = 46;
        }
        return new String(dots);
    }

    private static void resetNetRequest() {
        netStep = 0;
        scoreBoard.resetRequest();
        scoreBoard.cancelRequest();
    }

    private static void beginTextInput(String initialText, int maxLength, int mode) {
        inputBuffer = new StringBuffer();
        inputState = new int[10];
        if (mode != 2) {
            if (maxLength > 0) {
                inputBuffer.ensureCapacity(maxLength);
            }
            if (initialText != null) {
                inputBuffer.append(initialText);
            }
            inputState[0] = maxLength;
        } else {
            inputBuffer.append((char) inputState[2]);
            inputState[0] = -1;
        }
        if (mode < 1 && mode >= 3) {
            mode = 0;
        }
        inputState[1] = mode;
        inputState[5] = -1;
        inputState[7] = -1;
        inputState[8] = -1;
        if (inputState[1] == 1) {
            keyboardChars = digitKeyboard;
            return;
        }
        keyboardChars = upperKeyboard;
    }

    private static void clearTextInput() {
        inputBuffer = null;
        inputState = null;
    }

    private static void acceptKey(int key) {
        if (key == 0 || inputBuffer.length() < inputState[0] || inputState[0] < 0) {
            inputState[2] = key;
        }
    }

    private static int findTypedDigit() {
        for (int i = 0; i < 10; ++i) {
            if (keyFlags[i + 1] >= 0) continue;
            return i;
        }
        return -1;
    }

    private static void commitChar() {
        char ch = (char) inputState[2];
        if (ch == '\u0000') {
            return;
        }
        if (inputState[1] == 2) {
            inputBuffer.setCharAt(0, ch);
        } else {
            inputBuffer.append(ch);
        }
        inputState[2] = 0;
    }

    private static void deleteChar() {
        int len = inputBuffer.length();
        if (len > 0) {
            inputBuffer.setLength(len - 1);
        }
    }

    // Keys are laid out right to left; an empty cell widens the key to its left.
    private static void drawKeyboard(int y, int bottomY) {
        int keyRows = keyboardChars.length;
        int keyCols = keyboardChars[0].length;
        int width = keyCols * 44 - 2;
        int startX;
        int x = startX = (SCREEN_WIDTH - width >> 1) + width - 42;
        int w = 42;
        inputState[9] = y;
        for (int row = 0; row < keyRows; ++row) {
            for (int col = keyCols - 1; col >= 0; --col) {
                if (keyboardChars[row][col] != null) {
                    if (inputState[7] == row && inputState[8] == col) {
                        graphics.setColor(0xC06008);
                        graphics.fillRect(x, y, w, 30);
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(x, y, w - 1, 29);
                    drawText(keyboardChars[row][col], 0, x + (w >> 1), y + 15, Graphics.VCENTER | Graphics.HCENTER);
                    w = 0;
                } else {
                    w += 2;
                }
                x -= 44;
                w += 42;
            }
            x = startX;
            w = 42;
            y += 32;
        }
    }

    private static boolean handleKeyboardTouch() {
        int y = inputState[9];
        int keyRows = keyboardChars.length;
        int keyCols = keyboardChars[0].length;
        int width = keyCols * 44 - 2;
        int startX;
        int x = startX = (SCREEN_WIDTH - width >> 1) + width - 42;
        int keyWidth = 42;
        for (int row = 0; row < keyRows; ++row) {
            for (int col = keyCols - 1; col >= 0; --col) {
                String key = keyboardChars[row][col];
                if (key != null) {
                    boolean hit;
                    if (releaseX > x && releaseX < x + keyWidth && pressReleaseY > y && pressReleaseY < y + 30) {
                        clearPointer();
                        pointerHeld = false;
                        hit = true;
                    } else if (pressX > x && pressX < x + keyWidth && pressY > y && pressY < y + 30) {
                        releaseX = -1;
                        pressReleaseY = -1;
                        pointerHeld = true;
                        hit = true;
                    } else {
                        hit = false;
                    }
                    if (hit) {
                        inputState[7] = row;
                        inputState[8] = col;
                        if (key != "<-") {
                            acceptKey(key.charAt(0));
                            inputState[4] = 0;
                        } else {
                            acceptKey(0);
                        }
                        // the key takes effect once the pointer is released
                        if (!pointerHeld) {
                            inputState[7] = -1;
                            inputState[8] = -1;
                            if (key == "<-") {
                                deleteChar();
                            } else {
                                commitChar();
                            }
                        }
                        return true;
                    }
                    keyWidth = 0;
                } else {
                    keyWidth += 2;
                }
                x -= 44;
                keyWidth += 42;
            }
            x = startX;
            keyWidth = 42;
            y += 32;
        }
        if (pointerHeld) {
            inputState[7] = -1;
            inputState[8] = -1;
            acceptKey(0);
        }
        return false;
    }

    public void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        canvasHelper.onPointerPressed(x, y);
        vibrate(vibrationTime);
    }

    public void pointerReleased(int x, int y) {
        pressX = -1;
        pressY = -1;
        releaseX = x;
        pressReleaseY = y;
        pointerHeld = false;
        canvasHelper.onPointerReleased(x, y);
    }

    public void pointerDragged(int x, int y) {
        pressX = x;
        pressY = y;
        canvasHelper.onPointerDragged(x, y);
    }

    private static void clearPointer() {
        releaseX = -1;
        pressReleaseY = -1;
    }

    private static void initParticles() {
        for (int i = 0; i < 5; i++) {
            particles[i][0] = FixedMath.randomRange(0, 2048);
            particles[i][1] = FixedMath.randomRange(0, 50);
        }
    }

    /**
     * Runs one frame: the touch layer turns taps into key presses first, then the handler of the
     * current state updates and draws the screen.
     */
    private static void updateAndRender() {
        canvasHelper.update();
        switch (currentState) {
            case 0:
                requestExit();
                break;
            case 1:
                bootGame();
                break;
            case 12:
                if (firstFrameInState) {
                    GarageRenderer.drawBackground(graphics);
                }
                if (runIntroStep()) {
                    applyPendingState();
                } else {
                    GarageRenderer.drawProgress(graphics, 0, loadStep, 34);
                }
                break;
            case 14:
                GarageRenderer.updateSettingsPrompt();
                break;
            case 15:
                drawBackBuffer();
                drawFooter();
                if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
                    setState(16);
                }
                break;
            case 16:
                runMainMenu();
                break;
            case 17:
                // Row 0 is link 0 (back), row 1 link 1 (the exit node).
                int quit = runList(342, QUIT_ROWS, 163, 39, 1, false);
                if (quit >= 0) {
                    followLink(quit);
                }
                break;
            case 18:
                int online = runList(65, ONLINE_ROWS, 130, 30, 1, true);
                if (online == 0) {
                    setState(isTrialMode() ? 26 : 24);
                } else if (online == 1) {
                    setState(23);
                } else if (online == -2) {
                    goBack();
                }
                break;
            case 19:
                updateOptions();
                break;
            case 20:
            case 21:
            case 55:
                updateHelp();
                break;
            case 22:
                updateLoginMenu();
                break;
            case 23:
                updateOnlineAbout();
                break;
            case 24:
                updateNameEntry();
                break;
            case 25:
                drawScoreTable();
                break;
            case 26:
                updateModeMenu();
                break;
            case 27:
                drawLocalBestScores();
                break;
            case 28:
                drawRegisteredNotice();
                break;
            case 29:
                drawNameEntry();
                break;
            case 30:
                int hub = runList(64, HUB_ROWS, 48, 40, menuDepth, true);
                if (hub >= 0) {
                    followLink(hub);
                } else if (hub == -2) {
                    goBack();
                }
                break;
            case 31:
                updateRecords();
                break;
            case 33:
                drawUnlockScreen();
                break;
            case 34:
                updateTrackList();
                break;
            case 35:
                drawItemDetail();
                break;
            case 37:
                GarageRenderer.updateGarage();
                break;
            case 38:
                GarageRenderer.updatePartSelection();
                break;
            case 43:
                if (firstFrameInState) {
                    // The race's score and unlocks, now that the loader has the catalogue again.
                    updateCareerUnlocks();
                    accumulateScore();
                }
                drawRaceResults();
                break;
            case 44:
                drawSlotSummary();
                break;
            case 45:
                drawStarsWon();
                break;
            case 46:
                drawItemList();
                break;
            case 47:
            case 48:
                startRace();
                break;
            case 49:
                if (firstFrameInState) {
                    unloadIntroAssets();
                }
                if (runRaceLoadStep()) {
                    // The cars exist now: the race's difficulty follows its kind.
                    if (quickRace) {
                        setupQuickRace();
                    } else {
                        setupCareerRace();
                    }
                    setState(67);
                } else {
                    GarageRenderer.drawProgress(graphics, 0, loadStep, 28);
                }
                break;
            case 51:
                setState(67);
                break;
            case 52:
                updatePauseMenu();
                break;
            case 53:
                updateRaceConfirm();
                break;
            case 56:
            case 57:
            case 58:
                // The trial entries open the portal's screens; the menu is back when it returns.
                goBack();
                GloftASP6.showScreen(previousState - 56);
                break;
            case 59:
                GarageRenderer.updateLanguageMenu();
                break;
            case 61:
            case 62:
                updateTextInput();
                break;
            case 63:
                updateRegionMenu();
                break;
            case 64:
                updateCountryMenu();
                break;
            case 66:
                updateOnlineState();
                break;
            case 67:
                updateRace(timer);
                updateGauge(timer);
                renderScene();
                paintHud();
                // The left soft key, in the top-left corner of the race, pauses it.
                if (keyFlags[19] < 0) {
                    pauseGame();
                }
                checkRaceEnd();
                break;
            case 72:
                if (firstFrameInState) {
                    GarageRenderer.drawScreen(graphics, null, 5, 37, 230, 201, null, FixedMath.getText(1),
                            false, false, false);
                    drawParagraphCentered(wrapText(FixedMath.getText(345), 1, 220), 1, 120, 140, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
                    allCleared = false;
                    setState(16);
                }
                break;
        }
    }

    /** Text ids of the help pages (20, 55) and the about page (21). */
    private static final int[] HELP_PAGES = {336, 337, 338, 339, 340};
    private static final int[] ABOUT_PAGES = {341};

    /** Text ids of the rows of the quit prompt (17: no, yes), the online menu (18) and the hub (30). */
    private static final int[] QUIT_ROWS = {15, 16};
    private static final int[] ONLINE_ROWS = {346, 347};
    private static final int[] HUB_ROWS = {348, 349, 350, 351};

    /**
     * State 1: sets up the game, loads the fonts (entries 1 and 2 of /4 hold their metrics, 3 and
     * 4 their sheets), the shared menu sprite 27 and the saved game, then asks for the language.
     */
    private static void bootGame() {
        initGame();
        FixedMath.openResource("/4");
        initTables();
        loadFont(3, 0);
        loadFont(4, 1);
        // The language menu, the sound prompt and the loading screen come before the intro
        // loader, so their header and dialog sprites are loaded here.
        headerSprite = createSprite(8, true, 0, -1);
        dialogSprite = createSprite(10, true, 0, -1);
        FixedMath.openResource("/5");
        loadSprite(27, true);
        FixedMath.closeResource();
        loadGame();
        fullVersion = fullVersion2 = !isTrialMode();
        loadTextPack();
        FixedMath.selectResource(2, language);
        applySoundState();
        setState(59);
    }

    /**
     * One frame of a plain list: a title, one row per text id from y0 every dy, the row of
     * menuSelection[slot] highlighted. Returns the row confirmed, -2 for the back key, else -1.
     */
    private static int runList(int title, int[] rows, int y0, int dy, int slot, boolean back) {
        if (currentState == 53) {
            // The race holds the sprites, not the menus: a plain box over black.
            graphics.setColor(0);
            fillClippedRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            GarageRenderer.drawBorderedBox(graphics, 2, 77, 236, 166, false);
            fonts[1].setPalette(0);
            drawParagraphCentered(wrapText(FixedMath.getText(title), 1, 220), 1, 120, 115, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            GarageRenderer.drawScreen(graphics, FixedMath.getText(title), 0, 0, 0, 0,
                    back ? FixedMath.getText(2) : null, null, false, false, false);
        }
        for (int i = 0; i < rows.length; i++) {
            GarageRenderer.drawLabelBar(graphics, 120, y0 + i * dy, i == menuSelection[slot]);
            fonts[1].setPalette(i == menuSelection[slot] ? 1 : 0);
            drawResText(rows[i], 1, 120, y0 + i * dy, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (back && keyFlags[18] < 0) {
            return -2;
        }
        return updateNavigation(slot, rows.length, 11, 12, true) ? menuSelection[slot] : -1;
    }

    /**
     * Moves menuSelection[slot] through count rows with the previous/next keys (or 2/8, 4/6) and
     * flags the slot for a redraw. Returns true when the row is confirmed (fire, left soft key, 5).
     */
    static boolean updateNavigation(int slot, int count, int prevKey, int nextKey, boolean wrap) {
        int sel = menuSelection[slot];
        if (keyFlags[prevKey] < 0 || keyFlags[prevKey == 11 ? 3 : 5] < 0) {
            sel--;
        } else if (keyFlags[nextKey] < 0 || keyFlags[nextKey == 12 ? 9 : 7] < 0) {
            sel++;
        }
        if (sel < 0) {
            sel = wrap ? count - 1 : 0;
        } else if (sel >= count) {
            sel = wrap ? 0 : count - 1;
        }
        if (sel != menuSelection[slot]) {
            menuSelection[slot] = sel;
            refreshFlags[slot] = true;
        }
        return keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0;
    }

    /** Makes node the root of the menu graph without changing the state. */
    private static void enterNode(int node) {
        currentNode = node;
        menuDepth = 0;
    }

    /**
     * Follows link i of the current node (commandTable[node][3 + i]); -1 leads back. A link past
     * the node's last one leads nowhere.
     */
    static void followLink(int i) {
        if (3 + i >= commandTable[currentNode].length) {
            return;
        }
        int node = commandTable[currentNode][3 + i];
        if (node == -1) {
            goBack();
            return;
        }
        savedNodes[menuDepth++] = currentNode;
        currentNode = node;
        menuSelection[menuDepth] = 0;
        setState(commandTable[node][0]);
    }

    /** Returns to the node the current one was entered from. */
    static void goBack() {
        if (menuDepth > 0) {
            currentNode = savedNodes[--menuDepth];
        }
        refreshFlags[menuDepth] = true;
        setState(commandTable[currentNode][0]);
    }

    /** Sends the drawing to the back buffer until popScreen. */
    static void pushScreen() {
        savedScreen = graphics;
        graphics = backGraphics;
    }

    static void popScreen() {
        graphics = savedScreen;
    }

    static void drawBackBuffer() {
        graphics.drawImage(backImage, 0, 0, 0);
    }

    /** Opens the pause menu when the race loses the screen. */
    private static void pauseGame() {
        if (currentState == 67) {
            setState(52);
        }
    }

    /** Keeps vibration on only where the display can vibrate. */
    private static void testVibration() {
        vibrationOn = Display.getDisplay(GloftASP6.instance).vibrate(0);
    }

    /**
     * Switches sound (0) or vibration (1) with left, right or 4/6; returns true when it switched,
     * so the row is drawn again.
     */
    private static boolean handleToggle(int which) {
        if (keyFlags[13] >= 0 && keyFlags[14] >= 0 && keyFlags[5] >= 0 && keyFlags[7] >= 0) {
            return false;
        }
        toggleOption(which);
        return true;
    }

    /** Switches sound (0) or vibration (1) and saves the choice. */
    private static void toggleOption(int which) {
        if (which == 0) {
            soundOn = !soundOn;
            applySoundState();
        } else if (vibrationSupported) {
            vibrationOn = !vibrationOn;
            vibrate(vibrationTime);
        }
        saveGame();
    }

    /** Frees the colour frames cached for the car; the dealer builds them again when shown. */
    private static void clearCarImages(int car) {
        Sprite sprite = sprites[carSpriteIds[car][1]];
        if (sprite != null && sprite.moduleColours != null) {
            for (int p = 0; p < sprite.paletteCount; p++) {
                sprite.moduleImages[p] = new Image[sprite.moduleImages[p].length];
            }
        }
    }

    /** Saves the game and stops the sound when the MIDlet is destroyed. */
    static void cleanup() {
        saveGame();
        SoundThread.stop();
    }

    /** State 19: sound and vibration switch with the toggle keys, language opens the list 59. */
    private static void updateOptions() {
        int rows = vibrationSupported ? 3 : 2;
        if (firstFrameInState) {
            menuSelection[1] = 0;
        }
        GarageRenderer.drawScreen(graphics, FixedMath.getText(67), 0, 0, 0, 0, FixedMath.getText(2), null,
                false, false, false);
        for (int i = 0; i < rows; i++) {
            // Without vibration the language row moves up into the vibration row.
            int option = i == 1 && !vibrationSupported ? 2 : i;
            int y = 57 + i * 31;
            GarageRenderer.drawLabelBar(graphics, 120, y, i == menuSelection[1]);
            fonts[1].setPalette(i == menuSelection[1] ? 1 : 0);
            String label = FixedMath.getText(333 + option);
            if (option < 2) {
                label += " " + FixedMath.getText((option == 0 ? soundOn : vibrationOn) ? 352 : 353);
            }
            drawText(label, 1, 120, y, Graphics.VCENTER | Graphics.HCENTER);
        }
        int option = menuSelection[1] == 1 && !vibrationSupported ? 2 : menuSelection[1];
        if (option < 2) {
            handleToggle(option);
        }
        if (updateNavigation(1, rows, 11, 12, true)) {
            if (option == 2) {
                setState(59);
            } else {
                toggleOption(option);
            }
        }
        if (keyFlags[18] < 0) {
            goBack();
        }
    }

    /** States 20, 21 and 55: help or about pages turned with left and right. */
    private static void updateHelp() {
        int[] pages = currentState == 21 ? ABOUT_PAGES : HELP_PAGES;
        int count = pages.length;
        int top = GarageRenderer.showDialog(0, 0, 0, 0, false);
        if (currentState != 55) {
            GarageRenderer.drawScreen(graphics, FixedMath.getText(currentState == 21 ? 69 : 68), 5, 37, 230,
                    201, FixedMath.getText(2), null, false, false, false);
        }
        fonts[0].setPalette(0);
        drawParagraphCentered(wrapText(FixedMath.getText(pages[menuPage]), 0, 210), 0, 120,
                top + (currentState == 55 ? 83 : 124), Graphics.VCENTER | Graphics.HCENTER);
        if (count > 1) {
            drawText((menuPage + 1) + "/" + count, 0, 120, top + (currentState == 55 ? 150 : 225), Graphics.VCENTER | Graphics.HCENTER);
            GarageRenderer.drawScrollArrows(graphics, 25, 215, 155, false);
        }
        turnPage(count);
        if (keyFlags[18] < 0) {
            if (currentState == 55) {
                setState(52);
            } else {
                goBack();
            }
        }
    }

    /** State 31: the stars won at each of the six locations, one page each. */
    private static void updateRecords() {
        GarageRenderer.drawScreen(graphics, FixedMath.getText(350), 5, 37, 230, 201, FixedMath.getText(2),
                null, false, true, false);
        GarageRenderer.drawScrollArrows(graphics, 45, 200, 100, false);
        int loc = menuPage;
        fonts[1].setPalette(0);
        drawResText(trackInfo[loc][1], 1, 120, 100, Graphics.VCENTER | Graphics.HCENTER);
        int stars = 0;
        for (int i = 0; i < boardMap[loc].length; i++) {
            stars += getRaceStatus(loc, i, (byte) 8);
        }
        drawText(stars + "/" + boardMap[loc].length * 5, 1, 120, 140, Graphics.VCENTER | Graphics.HCENTER);
        turnPage(trackCount);
        if (keyFlags[18] < 0) {
            goBack();
        }
    }

    /** Turns menuPage through count pages with left and right (or 4 and 6), wrapping. */
    private static void turnPage(int count) {
        if (keyFlags[13] < 0 || keyFlags[5] < 0) {
            menuPage = (byte) ((menuPage + count - 1) % count);
        } else if (keyFlags[14] < 0 || keyFlags[7] < 0) {
            menuPage = (byte) ((menuPage + 1) % count);
        }
    }

    /** State 34: the races of the chosen location; one that is not locked starts (48). */
    private static void updateTrackList() {
        int loc = raceSetup[1];
        int count = boardMap[loc].length;
        if (firstFrameInState) {
            menuSelection[menuDepth] = 0;
            scrollOffset = 0;
        }
        visibleRowCount = Math.min(count, 5);
        int sel = menuSelection[menuDepth];
        if (sel < scrollOffset) {
            scrollOffset = sel;
        } else if (sel >= scrollOffset + visibleRowCount) {
            scrollOffset = sel - visibleRowCount + 1;
        }
        GarageRenderer.drawScreen(graphics, FixedMath.getText(trackInfo[loc][1]), 0, 0, 0, 0,
                FixedMath.getText(2), FixedMath.getText(1), false, true, false);
        GarageRenderer.drawTrackList(graphics, 0, 0, 0, 0, 0, 0, loc, sel, true);
        GarageRenderer.drawTrackList(graphics, 0, 64 + (sel - scrollOffset) * 29, 0, 0, 0, 0, loc, sel, false);
        if (updateNavigation(menuDepth, count, 11, 12, false) && getRaceStatus(loc, menuSelection[menuDepth], (byte) 0) != 1) {
            raceSetup[2] = (byte) menuSelection[menuDepth];
            followLink(0);
        } else if (keyFlags[18] < 0) {
            goBack();
        }
    }

    /**
     * States 47 (quick race) and 48 (career race): takes the race's mode, goals and laps from its
     * record and loads it (49), which sets the difficulty once the cars exist. The quick race
     * first has the player pick the car on the dealer's alternate page, then goes to a random
     * location.
     */
    private static void startRace() {
        int loc = raceSetup[1];
        int race = raceSetup[2];
        if (currentState == 47) {
            if (previousState != 35) {
                altMenu = true;
                setState(35);
                return;
            }
            quickRace = true;
            careerRace = false;
            quickRaceLocation = FixedMath.randomRange(0, trackCount);
            loc = quickRaceLocation;
            race = 0;
            gameMode = 0;
        } else {
            quickRace = false;
            altMenu = false;
            careerRace = true;
            gameMode = boardMap[loc][race][0];
        }
        int[] record = boardMap[loc][race];
        goalValues = new int[]{record[6], record[7], record[8]};
        totalLaps = record[1];
        rivalStartOffset = record[9];
        setState(49);
    }

    /**
     * Ends the race once the player has finished: a career result is recorded, and the results
     * (43), which count the score and the unlocks, come after the loading screen.
     */
    private static void checkRaceEnd() {
        if (!player.finished) {
            return;
        }
        raceFinished = true;
        canSave = true;
        if (!quickRace) {
            GarageRenderer.recordFinish(raceSetup[1], raceSetup[2], currentPlace, (byte) 0);
        }
        saveGame();
        resetLevel();
        setStateWithPending(12, 43);
    }

    /** Text ids of the yes and no rows of the race confirm (53). */
    private static final int[] CONFIRM_ROWS = {16, 15};

    /** State 53: confirms pause entries 1 (restart), 5 (main menu) and 6 (quit the game). */
    private static void updateRaceConfirm() {
        int entry = menuSelection[0];
        if (firstFrameInState) {
            menuSelection[1] = 0;
        }
        int answer = runList(entry == 1 ? 343 : entry == 5 ? 344 : 342, CONFIRM_ROWS, 160, 40, 1, false);
        if (answer == 0) {
            resetLevel();
            if (entry == 1) {
                setState(49);
            } else if (entry == 5) {
                setStateWithPending(12, 16);
            } else {
                setState(0);
            }
        } else if (answer == 1) {
            setState(52);
        }
    }

    // Car and part unlocks both follow the star total.
    static void checkUnlocks() {
        GarageRenderer.checkCarUnlocks();
        GarageRenderer.checkPartUnlocks();
    }

    /**
     * Sorts an active car or object into the draw lists of the strip that holds its segment: the
     * far half of the strip into farCars, the near half into nearCars, each farthest first.
     */
    private static void insertIntoStrip(Sprite2 obj) {
        for (int s = 0; s < 6; s++) {
            if (obj.active && stripSegments[s] == obj.segment) {
                boolean far = obj.segmentPos >= 512;
                Sprite2[] list = far ? farCars[s] : nearCars[s];
                int i = far ? farCarCounts[s]++ : nearCarCounts[s]++;
                while (i > 0 && list[i - 1].segmentPos < obj.segmentPos) {
                    list[i] = list[i - 1];
                    i--;
                }
                list[i] = obj;
                obj.row = s;
                return;
            }
        }
    }
}
