import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas keeps nearly all of its state in static fields, so every instance shares it.
 * Constructing a second canvas resets the shared key arrays and menu state for the first one too.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * keyListA and keyListB both hold 7 entries, and each holds a run of consecutive values.
     */
    static final int[] keyListA = {9, 10, 11, 12, 13, 14, 15};
    static final int[] keyListB = {274, 275, 276, 277, 278, 279, 280};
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
    static final int[][] itemTable;
    static final int[][] entryTable;
    private static int entryCount;
    static final int[][] baseStats;
    static final int[][] levelTable;
    private static int levelCount;
    private static int[][] cardTable;
    private static int[] cycleOrder;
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
    public static SoundThread engine;
    static int currentState;
    static int previousState;
    private static int lastAction;
    private static int returnState;
    private static byte menuPage;
    static boolean needsRepaint;
    private static boolean firstFrame;
    static boolean hasPending;
    static boolean drawOverlay;
    private static boolean hasAlt;
    private static int decayStep;
    private static Graphics backGraphics;
    private static Image backImage;
    private static Graphics savedScreen;
    static int combo;
    static int dialogMode;
    private static int splashTimer;
    private static Image splashImage;
    private static Sprite bgSprite;
    static Sprite cursorSprite;
    static Sprite footerSprite;
    static Sprite iconSprite;
    static Sprite iconSprite2;
    static Sprite cursorSprite2;
    static Sprite badgeSprite;
    private static boolean bgLoaded;
    static Sprite bannerSprite;
    static Sprite[] buttonSprites;
    static byte[] scratchBytes;
    static boolean fullVersion;
    private static boolean blinkEnabled;
    private static int cursorY;
    static int[] menuSelection;
    static boolean menuDirty;
    static boolean isPressed;
    static boolean[] stateFlags;
    private static int[] savedNodes;
    static int counter;
    private static int currentNode;
    static byte[] cellTypes;
    static int gameMode;
    private static int[] recentScores;
    private static boolean autoPlay;
    static boolean allCleared;
    private static boolean menuLocked;
    static int[] counters;
    private static String appVersion;
    private static int currentPromptId;
    static boolean menuOpened;
    private static boolean promptShown;
    private static int retryIndex;
    private static byte menuCount;
    static int scrollOffset;
    static int extraCounter;
    private static byte[][][] tileData;
    static int[][][] boardMap;
    private static int[] frameDelays;
    static int dropTimer;
    static boolean animating;
    static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean vibrationSupported;
    private static int vibrationTime;
    private static int dirtyTimer;
    static int dirtyLevel;
    static byte[][] slotStates;
    static int[][] bestScores;
    static int bestScore;
    static int hiScore;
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
    private static Sprite wheelSprite;
    private static int[] pixelBuffer;
    private static byte[][] animData;
    private static Image[][] animFrames;
    private static int[] floatTypes;
    private static int[] floatTimers;
    private static int bonusPending;
    private static int bonusTimer2;
    private static int comboCount2;
    static int carColor;
    static Sprite[] cars;
    static Sprite playerSprite;
    private static int charIndex;
    private static boolean effectsDone;
    private static short[] distanceMarks;
    private static short[][] animTimings;
    static byte[] laneFlags;
    static byte[] laneTypes;
    private static int cameraAngle;
    private static int prevAngle;
    static int steerAngle;
    private static int angle;
    static int gravity;
    private static int animStep;
    private static int horizonOffset;
    private static int playerRow;
    private static int playerX;
    private static int heightOffset;
    private static int aimAngle;
    private static int baseDepth;
    static int hitCount;
    static int killCount;
    static int boostTimer;
    static int horizonY;
    private static int[] layoutParams;
    private static int[] zoneOffsets;
    private static Image overlayImage;
    private static Sprite pointerSprite;
    private static int baseX;
    private static int drawX;
    private static int comboCount;
    private static int baseY;
    private static int drawY;
    private static int panelWidth;
    private static int panelHeight;
    private static int bonusTimer;
    private static int borderColor;
    private static int fillColor;
    private static int boxColor;
    private static int textColor;
    private static int highlightColor;
    private static int accentColor;
    private static int fogStart;
    private static Image[] cloudImages;
    private static int evenColor;
    private static int oddColor;
    static int tileWidth;
    static int tileHeight;
    private static int bottomColor;
    private static int subtitleColor;
    static byte rowCount;
    private static short[] rawShorts;
    static int stepLength;
    static int startOffset;
    static int activeCount;
    static int activeMask;
    static int segmentCount;
    static int[] segmentAnglesX;
    static int[] segmentAnglesY;
    static byte[] angleSteps;
    static int currentLap;
    static boolean fastMode;
    static int frameIndex;
    private static int cellSize;
    private static int shapeCount;
    private static byte[] extraBytes;
    private static short[][][] polyData;
    static short[][] sceneIndex;
    private static int pointCount;
    private static int[] pointIds;
    private static int[][] paletteIndices;
    private static byte[] pointFlags;
    static short[][] sceneA;
    static short[][] sceneB;
    static int[] spriteOffsetX;
    static int[] spriteOffsetY;
    private static int markerCount;
    static byte[] markerFlags;
    static short[] markerPositions;
    static short[] itemOffsets;
    static byte[] itemBytes;
    private static int[] lineBuffer;
    static int[] leftEdges;
    static int[] rightEdges;
    static int[] midEdges;
    static int[] deltaX;
    static int[] bottomEdges;
    static int[] deltaY;
    private static int[] segmentScales;
    private static int[] clipBottoms;
    private static int[] clipLefts;
    private static int[] clipWidths;
    private static short[] cellCounts;
    private static Entity[][] carRows;
    private static short[] backCounts;
    private static Entity[][] backObjects;
    private static int horizonLimit;
    private static int[] frontStarts;
    private static int[] backStarts;
    private static int[] laneStarts;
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
    static Entity player;
    static Entity aiCar;
    static boolean crashed;
    static int cameraPos;
    static Entity opponentB;
    static Entity[] blockPool;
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
    static int[] slotValues;
    static byte[][] itemLevels;
    static byte[] currentSlot;
    private static int[][] stepTable;
    static int[][] paletteTable;
    private static byte[] frameTypes;
    static short[][] frameBounds;
    static int[] lockIndices;
    private static byte[] numberBuffer;
    private static int numStart;
    private static int numEnd;
    private static int blinkCounter;
    private static int blinkPhase;
    private static boolean fadeDone;
    private static boolean[] rowDone;
    static final int[] rewardValues;
    private static int[] glyphCodes;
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
    private static int[] labelIds;
    static int returnMenuId;
    private static int textX;
    private static int[][] slotRewards;
    private static boolean pendingExit;
    private static boolean exitWaiting;
    private static int itemCount2;
    private static int itemOffset;
    private static int firstItemRow;
    private static int firstItemCol;
    private static int itemsPerPage;
    private static boolean needsReload;
    private static String[][] menuLabels;
    private static int cursorRow;
    private static int cursorCol;
    private static String playerName;
    public static boolean hasSave;
    private static boolean shopDone;
    private static boolean loginPending;
    static int selectedIndex;
    private static int[] speedSteps;
    private static int[][] bonusTable;
    static byte[][] rankData;
    static byte[] levelUnlocks;
    static byte[][] trackData;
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
    private static String[] labels;
    private static String playerName2;
    private static String playerCode;
    private static boolean inSubMenu;
    static int[] menuItems;
    private static int[] optionsMenuItems;
    private static int[] hiScoreMenuItems;
    private static int[] helpMenuItems;
    private static int[] extraMenuItems;
    private static int[] settingsMenuItems;
    private static int[] aboutMenuItems;
    private static String[] countryNames;
    private static String[] countryCodes;
    private static short[] shortCodes;
    private static int labelIndex;
    private static String undefinedLabel;
    private static String zeroLabel;
    private static boolean netPending;
    private static int[] labelIds3;
    private static int[] bestTimes;
    private static int netState;
    private static int netResult;
    static Session session;
    private static StringBuffer inputBuffer;
    private static int[] inputState;
    private static char[][] charTable;
    private static String[][] upperKeyboard;
    private static String[][] digitKeyboard;
    private static String[][] activeKeyboard;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static boolean pointerHeld;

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
        itemTable = new int[][]{{122, 4, 216}, {123, 3, 207}, {126, 5, 200}, {124, 2, 206}, {128, 1, 211}, {127, 6, 208},
                {129, 0, 210}};
        // entryCount is taken from the table itself, 6 here, so adding or removing a row keeps the
        // count in step. In every row the first column equals the row index.
        entryCount = (entryTable = new int[][]{{0, 110, 27, 103, 2}, {1, 112, 27, 102, 1}, {2, 109, 27, 104, 0}, {3, 113, 27, 105, 4},
                {4, 114, 27, 107, 5}, {5, 111, 27, 106, 3}}).length;
        // The first column lists 4, 5, 2, 1, 0, 3, 6, the same order as the first column of
        // levelTable. A row added to either table needs its matching row in the other.
        baseStats = new int[][]{{4, 11}, {5, 12}, {2, 9}, {1, 8}, {0, 7}, {3, 10}, {6, 13}};
        // levelCount is taken from the table, 7 here. levelUnlocks is sized from it further down,
        // so this assignment has to stay ahead of that line.
        levelCount = (levelTable = new int[][]{{4, 0, 11, 93, 1, 42, 2, 0}, {5, 5, 12, 92, 10, -1, 0, 16500},
                {2, 15, 9, 97, 5, 43, 0, 114200}, {1, 20, 8, 100, 4, 37, 0, 230000}, {0, 25, 7, 91, 2, 40, 0, 457500},
                {3, 32, 10, 96, 6, 44, 0, 1240000}, {6, 0, 0, 94, 9, 41, 2, 0}}).length;
        cardTable = new int[][]{{249, -1, 0}, {258, 2, 1}, {259, 4, 3}, {260, 6, 5}, {261, 8, 7}};
        cycleOrder = new int[]{3, 2, 7, 9};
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
        dialogMode = -1;
        bgLoaded = false;
        cursorY = -1;
        recentScores = new int[3];
        menuOpened = false;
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
        // The length follows GameData.entries, so reading it here triggers GameData's own static
        // initialisation before this line completes. Entries added there grow this array
        // automatically.
        levelProgress = new int[GameData.entries.length];
        labelIds = new int[]{115, 116, 118, 120};
        int[] startCounts = {5, 3, 2, 0, 0, 0, 0, 0};
        returnMenuId = -1;
        textX = 120;
        // Ten pairs, and every second value is -1, as are both values of the last three pairs.
        slotRewards = new int[][]{{500, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {-1, -1},
                {-1, -1}, {-1, -1}};
        pendingExit = false;
        exitWaiting = false;
        itemCount2 = 0;
        itemOffset = 0;
        firstItemRow = -1;
        firstItemCol = -1;
        itemsPerPage = 0;
        needsReload = false;
        // A 6 × 9 grid in which null marks an empty cell. Row 4 holds only two labels and row 5
        // none, so any code that walks the grid meets nulls.
        menuLabels = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H", "I"},
                {"J", "K", "L", "M", "N", "O", "P", "Q", "R"}, {"S", "T", "U", "V", "W", "X", "Y", "Z", "0"},
                {"1", "2", "3", "4", "5", "6", "7", "8", "9"}, {"_", ".", null, null, null, null, null, null, null},
                {null, null, null, null, null, null, null, null, null}};
        hasSave = false;
        shopDone = false;
        loginPending = false;
        selectedIndex = -1;
        int[] levelSteps = {5, 10, 16, 22, 30};
        speedSteps = new int[]{50000, 35000, 15000};
        int[][] rewardPairs = {{30, 45000}, {40, 60000}, {20, 30000}, {0, 0}, {20, 30000}, {30, 45000}};
        bonusTable = new int[][]{{0, 0}, {1, 15}, {2, 25}, {3, 35}, {4, 40}, {5, 45}};
        rankData = new byte[6][5];
        // One byte per levelTable row (7 with the current table). It depends on levelCount being
        // set above.
        levelUnlocks = new byte[levelCount];
        trackData = new byte[9][4];
        menuIds = new int[]{298, 299, 289, 301, 302, 62};
        labels = null;
        playerName2 = "";
        playerCode = "";
        inSubMenu = false;
        optionsMenuItems = new int[]{291, 290, 292, 293, 294};
        hiScoreMenuItems = new int[]{325, 330};
        helpMenuItems = new int[]{320, 321, 322, 323, 324, 330};
        extraMenuItems = new int[]{326, 327, 328, 330};
        settingsMenuItems = new int[]{317, 315, 316, 318, 319, 314, 330};
        aboutMenuItems = new int[]{329, 330};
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
        labelIds3 = new int[]{295, 296};
        bestTimes = new int[]{0, 0, 0, 0, 0};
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
        activeKeyboard = null;
        pressX = -1;
        pressY = -1;
        releaseX = -1;
        releaseY = -1;
        pointerHeld = false;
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
        lastAction = -1;
        returnState = -1;
        menuPage = 0;
        needsRepaint = true;
        canvasHelper = MenuInput.create(this);
        setFullScreenMode(true);
        engine = new SoundThread();
        // The sound engine runs on its own thread and is started before the descriptor is read, so
        // a failure in the vibration setup below cannot keep it from running.
        new Thread(engine).start();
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
            if (!SoundManager.isActive(0)) {
                return;
            }
            // Channel states of 7 and above are stopped outright; lower active states are only
            // paused.
            if (SoundManager.channelStates[0] >= 7) {
                SoundManager.stop(0);
                return;
            }
            SoundManager.pause(0);
        } catch (Exception e) {}
    }
}
