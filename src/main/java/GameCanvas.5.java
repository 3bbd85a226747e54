import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static final int[] resourceIds = {63, 65, 64, 71, 67, 68, 69};
    private static int[] tempValues;
    static final int[][] layoutTable;
    static final int[][] trackInfo;
    private static int trackCount;
    static final int[][] baseStats;
    static final int[][] vehicleKindToModelType;
    private static int frameCount;
    static int tick;
    static Graphics graphics;
    static int offsetX;
    static int offsetY;
    public static SoundThread engine;
    public static MenuInput canvasHelper;
    static int currentState;
    private static int screenMode;
    private static Graphics backGraphics;
    private static Image backImage;
    static int combo;
    static int frameDelay;
    private static Sprite bgSprite;
    static Sprite cursorSprite;
    static Sprite footerSprite;
    static Sprite iconSprite;
    static Sprite cursorSprite2;
    static Sprite badgeSprite;
    private static boolean bgLoaded;
    static Sprite panelSprite;
    static Sprite[] buttonSprites;
    static byte[] settings;
    static byte[] cellTypes;
    static int gameMode;
    private static String appVersion;
    static boolean altMenu;
    private static boolean menuOpened;
    private static int retryIndex;
    private static byte menuCount;
    private static byte[][][] stageData;
    static int[][][] boardMap;
    private static int[] frameDelays;
    static Sprite[] sprites;
    private static Sprite wheelSprite;
    private static int[] pixelBuffer;
    private static int[] floatTypes;
    private static int[] floatTimers;
    static Sprite hudPanel;
    private static int introStep;
    private static int levelScore;
    private static int[] layoutParams;
    private static int[] gradientBuffer;
    private static Image overlay;
    private static Sprite introSprite;
    private static int fadeColorFar;
    private static int fadeColorNear;
    private static Image[] cloudImages;
    private static int textColor;
    static byte rowCount;
    private static short[] rawShorts;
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
    private static DriverComponent[][] carRows;
    private static short[] backCounts;
    private static DriverComponent[][] backObjects;
    private static int[] frontStarts;
    private static int[] backStarts;
    private static int[] laneStarts;
    private static int carSlot;
    private static int comboSlot;
    private static int lastSlot;
    static DriverComponent player;
    static DriverComponent aiCar;
    static DriverComponent opponentB;
    static DriverComponent[] blockPool;
    private static boolean introDone2;
    static int[] entryTotals;
    static int[] entryLimits;
    static byte[] entryCounts;
    static int[][] entryValues;
    static byte[][] entryFlags;
    static byte[][][] statTable;
    static byte[] statScale;
    static int[] levelTable;
    static int[] slotValues;
    static byte[][] itemLevels;
    static byte[] currentSlot;
    private static int[][] frameMasks;
    static int[][] framePalettes;
    private static byte[] frameTypes;
    static short[][] frameBounds;
    static int[] totalWeights;
    private static boolean[] spriteUsed;
    static Image titleImage;
    private static int[][] scoreRows;
    private static int[] hiScoreTable;

    /**
     * Runs one loading step per call and returns true once loading is finished. Each call does the
     * work for introStep and then advances it. A step that decrements introStep first runs again
     * on the next call, which spreads per-item loops across calls. Step numbers without a case
     * only advance. Step 34 returns before advancing, so later calls keep returning true.
     */
    private static boolean runIntroStep() {
        // Requests a collection before each step, so memory dropped by the previous step can be
        // reused.
        System.gc();
        switch (introStep) {
            case 1: {
                loadLevelAsset();
                PairFormula.configure(0, combo);
                PairFormula.closePack();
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
                    backImage = Image.createImage(240, 320);
                    backGraphics = backImage.getGraphics();
                }
                break;
            }
            case 4:
                frameMasks = new int[frameCount][9];
                framePalettes = new int[frameCount][];
                frameTypes = new byte[frameCount];
                frameBounds = new short[frameCount][6];
                currentSlot = new byte[9];
                slotValues = new int[5];
                frameDelays = new int[frameCount];
                break;
            case 5: {
                PairFormula.openPack("/6");
                levelScore = 0;
                break;
            }
            case 6:
                // Loads one frame entry per step
                if (levelScore < frameCount) {
                    loadFrameData(levelScore);
                    introStep--;
                    levelScore++;
                } else {
                    PairFormula.closePack();
                }
                break;
            case 7: {
                PairFormula.openPack("/4");
                break;
            }
            case 8:
                if (!bgLoaded) {
                    bgSprite = new Sprite();
                    bgSprite = createSprite(14, false, 0, -1);
                    pushScreen();
                    bgSprite.draw(graphics, 0, 0, 0, 0);
                    popScreen();
                }
                break;
            case 9:
                cursorSprite = createSprite(15, true, 0, -1);
                footerSprite = createSprite(7, true, 0, -1);
                break;
            case 10:
                iconSprite = createSprite(16, true, 0, -1);
                cursorSprite2 = createSprite(18, true, 0, -1);
                break;
            case 11:
                buttonSprites = new Sprite[6];
                for (int i = 0; i < 6; i++) {
                    buttonSprites[i] = createSprite(20 + i, false, 0, -1);
                }
                break;
            case 12:
                badgeSprite = createSprite(19, true, 0, -1);
                PairFormula.closePack();
                break;
            case 13: {
                PairFormula.openPack("/5");
                break;
            }
            case 14:
                levelScore = 0;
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
                if (levelScore < frameCount - 1) {
                    if (frameTypes[levelScore] != -1) {
                        loadSprite(frameTypes[levelScore], false);
                    }
                    introStep--;
                    levelScore++;
                } else {
                    levelScore = 0;
                }
                break;
            case 17:
                levelScore = 0;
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
                byte compIdx = cellTypes[0];
                int bodyIdx = baseStats[compIdx][1];
                loadSprite(bodyIdx, false);
                loadSprite(13, false);
                break;
            }
            case 21:
                loadSprite(26, false);
                break;
            case 22: {
                PairFormula.closePack();
                break;
            }
            case 23: {
                PairFormula.openPack("/1");
                break;
            }
            case 24: {
                PairFormula.seekEntry(3);
                // Index 0 of statScale is never read from the pack and stays 0.
                statScale = new byte[5];
                for (int i = 1; i < 5; i++) {
                    statScale[i] = (byte) PairFormula.readByte();
                }

                entryTotals = new int[9];
                entryLimits = new int[9];
                entryCounts = new byte[9];
                entryValues = new int[9][];
                entryFlags = new byte[9][];
                statTable = new byte[9][][];

                for (int i = 0; i < 9; i++) {
                    entryTotals[i] = PairFormula.readShort();
                    entryLimits[i] = PairFormula.readByte();
                    entryCounts[i] = (byte) PairFormula.readByte();

                    entryValues[i] = new int[entryCounts[i]];
                    statTable[i] = new byte[entryCounts[i]][5];
                    entryFlags[i] = new byte[entryCounts[i]];

                    // The first entry of each group is a bare short with no flag and no stats, so
                    // its stats stay zero. Every group needs a count of at least 1, or index 0
                    // does not exist.
                    entryValues[i][0] = PairFormula.readShort();
                    for (int j = 1; j < entryCounts[i]; j++) {
                        int combined = PairFormula.readShort();
                        // The low 12 bits are the entry value, so the word 0x5123 gives value 291
                        // and sign bits 5.
                        entryValues[i][j] = combined & 0xFFF;
                        entryFlags[i][j] = (byte) PairFormula.readByte();

                        statTable[i][j][0] = (byte) PairFormula.readByte();

                        // High nibble of the value word holds the sign bits of the four packed stats
                        int signBits = combined >> 12;
                        int packed = PairFormula.readShort();
                        for (int k = 1; k < 5; k++) {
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

                totalWeights = new int[5];
                for (int k = 1; k < 5; k++) {
                    for (int i = 0; i < 9; i++) {
                        // The scan starts from entry 0, whose stats are always zero. Each group
                        // therefore adds its largest stat or 0, never a negative amount.
                        byte maxVal = statTable[i][0][k];
                        for (int j = 1; j < entryCounts[i]; j++) {
                            if (maxVal < statTable[i][j][k]) {
                                maxVal = statTable[i][j][k];
                            }
                        }
                        totalWeights[k] += maxVal;
                    }
                }
                break;
            }
            case 25: {
                byte end = 0;
                for (int i = 0; i < 9; i++) {
                    if (end < entryCounts[i]) {
                        end = entryCounts[i];
                    }
                }
                int max = Math.max(end, frameCount);
                int max1 = Math.max(max, trackCount);
                Math.max(max1, 9);
                menuCount = 0;
                break;
            }
            case 26: {
                PairFormula.closePack();
                break;
            }
            case 27: {
                stageData = new byte[trackCount][][];
                boardMap = new int[trackCount][][];
                PairFormula.openPack("/2");
                break;
            }
            case 28:
                for (int i = 0; i < trackCount; i++) {
                    // Fields are read in file order but stored out of index order in boardMap, so
                    // the reads must not be reordered.
                    PairFormula.seekEntry(trackInfo[i][0]);
                    int count = PairFormula.readByte();
                    stageData[i] = new byte[count][32];
                    boardMap[i] = new int[count][10];
                    for (int j = 0; j < count; j++) {
                        boardMap[i][j][0] = PairFormula.readByte();
                        boardMap[i][j][6] = PairFormula.readShort();
                        boardMap[i][j][7] = PairFormula.readShort();
                        boardMap[i][j][8] = PairFormula.readShort();
                        boardMap[i][j][1] = PairFormula.readByte();
                        boardMap[i][j][9] = PairFormula.readByte();
                        boardMap[i][j][2] = PairFormula.readByte();
                        boardMap[i][j][3] = PairFormula.readShort();
                        boardMap[i][j][4] = PairFormula.readByte();
                        boardMap[i][j][5] = PairFormula.readByte();
                        PairFormula.readBytes(stageData[i][j], 0, 32);
                        // Each record is followed by a byte count of 5-byte items and a short
                        // count of 2-byte items; both are skipped.
                        PairFormula.skip(PairFormula.readByte() * 5);
                        PairFormula.skip(PairFormula.readShort() << 1);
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
                PairFormula.closePack();
                // Only boardMap outlives this step; the 32-byte block read per record is dropped.
                stageData = null;
                break;
            case 30: {
                PairFormula.openPack("/7");
                PairFormula.loadSound(0);
                PairFormula.loadSound(7);
                PairFormula.loadSound(9);
                PairFormula.closePack();
                break;
            }
            case 31:
                // Screen mode 43 plays sound 9 in place of sound 0.
                if (screenMode == 43) {
                    PairFormula.playSound(9, 0);
                } else {
                    PairFormula.playSound(0, 0);
                }
                finishLoading();
                break;
            case 34:
                return true;
            default:
                break;
        }
        introStep++;
        return false;
    }

    /**
     * Frees the intro-only data. Sprite slot 27 is kept, and every other slot from 0 to 29 is
     * dropped. Sound 0 is stopped and its channel closed before the sounds are unloaded. Ends by
     * setting introDone2.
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

        PairFormula.stopSound(0);
        PairFormula.closeChannel(0);
        PairFormula.unloadSound(0);
        PairFormula.unloadSound(7);
        PairFormula.unloadSound(9);

        statScale = null;
        entryTotals = null;
        entryLimits = null;
        entryCounts = null;
        entryValues = null;
        entryFlags = null;
        statTable = null;
        slotValues = null;
        frameMasks = null;
        currentSlot = null;
        stageData = null;
        boardMap = null;
        frameDelays = null;

        PairFormula.clearCache();

        if (buttonSprites != null) {
            for (int i = 0; i < buttonSprites.length; i++) {
                buttonSprites[i].releaseData();
                buttonSprites[i] = null;
            }
            buttonSprites = null;
        }
        appVersion = null;

        introDone2 = true;
    }

    /**
     * Uses the same one-step-per-call scheme as runIntroStep for race setup. Step 28 returns true
     * without advancing. Steps 21 and 24 only advance.
     */
    private static boolean runMenuStep() {
        System.gc();
        switch (introStep) {
            case 1: {
                saveGame();
                // Slots flagged here are loaded in step 14. Steps 11 to 13 set the flags, and
                // steps 15 to 20 expect the flagged sprites to exist.
                spriteUsed = new boolean[30];
                loadLevelAsset();
                PairFormula.configure(1, combo);

                scoreRows = new int[5][3];
                break;
            }
            case 2: {
                PairFormula.openPack("/7");
                PairFormula.loadSound(1 + cellTypes[3]);
                PairFormula.loadSound(5);
                PairFormula.loadSound(6);
                PairFormula.loadSound(7);
                // Music track 1 + cellTypes[3] starts playing as soon as it is loaded.
                PairFormula.playSound(1 + cellTypes[3], 0);
                PairFormula.loadSound(8);
                PairFormula.loadSound(9);
                break;
            }
            case 3: {
                lineBuffer = new int[6];
                // The edge and start arrays hold 7 entries; the per-row arrays hold 6.
                leftEdges = new int[7];
                rightEdges = new int[7];
                midEdges = new int[7];
                deltaX = new int[6];
                bottomEdges = new int[6];
                deltaY = new int[6];
                segmentScales = new int[7];
                clipBottoms = new int[6];
                clipLefts = new int[7];
                clipWidths = new int[7];
                cellCounts = new short[6];
                carRows = new DriverComponent[6][10];
                backCounts = new short[6];
                backObjects = new DriverComponent[6][10];
                frontStarts = new int[7];
                backStarts = new int[7];
                laneStarts = new int[7];
                break;
            }
            case 4: {
                if (menuOpened) {
                    // A retry reloads trackInfo[retryIndex] with 0 as the second argument.
                    // Otherwise the track and second argument come from cellTypes[1] and
                    // cellTypes[2].
                    loadLevel(trackInfo[retryIndex][0], 0);
                } else {
                    loadLevel(trackInfo[cellTypes[1]][0], cellTypes[2]);
                }
                break;
            }
            case 5: {
                PairFormula.openPack("/4");
                introSprite = createSprite(layoutParams[1], true, 0, -1);

                gradientBuffer = new int[1024];
                cloudImages = new Image[79];
                levelScore = 0;
                break;
            }
            case 6: {
                overlay = PairFormula.loadImage(layoutParams[2]);
                levelScore = 0;
                break;
            }
            case 7: {
                shiftImagePixels(overlay, gradientBuffer, 0, 64, 0, 0, 64, 16);
                overlay = null;
                System.gc();

                // Builds one two-row strip per width from 50 to 680, sampled from the
                // 64x16 source and blended toward a fade color near either end
                int[] scanlineColors = gradientBuffer;
                Image[] sparkleDisplays = cloudImages;
                int sparkleStep = layoutParams[4];
                int fgMax = layoutParams[6];
                int fgMin = layoutParams[5];
                int heightMax = 680;
                int heightMin = 50;

                int bgDisplay = 0;
                int phase2 = 2;
                // Widths run 50, 58, ..., 674 in steps of 8. That makes 79 strips, exactly filling
                // cloudImages. Every width is even, so the two mirrored halves cover every column.
                for (int y = heightMin; y <= heightMax; y += 8) {
                    int subColor = 0;
                    int war = 0;
                    if (y >= fgMax) {
                        // The blend weight grows from 0 at fgMax toward 256 at width 680. Widths
                        // between fgMin and fgMax keep weight 0.
                        subColor = ((y - fgMax) << 8) / (heightMax - fgMax);
                        war = fadeColorFar;
                    } else if (y <= fgMin) {
                        // The weight grows from 0 at fgMin to 256 at width 50. fgMin must differ
                        // from 50, since width 50 takes this branch and the divisor would be zero.
                        subColor = ((y - fgMin) << 8) / (heightMin - fgMin);
                        war = fadeColorNear;
                    }
                    // Narrower strips get a larger scroll value: 5120 at width 50, 379 at width
                    // 674. The derived shift chooses which of the 16 source rows starts the strip.
                    // sparkleStep must be nonzero.
                    int scrollPos = 256000 / y;
                    int scrollMod16 = scrollPos * 15 / sparkleStep % 16;

                    // pixelBuffer holds both rows of the current strip back to back, so it must
                    // hold at least 2 × 674 ints.
                    int[] rowBuf = pixelBuffer;
                    // This is the source step in 8.8 fixed point, chosen so half a strip spans the
                    // 64-pixel source row. For example, width 64 gives 512, which is 2.0 pixels
                    // per column over 32 columns.
                    int cAdv = 32768 / y;
                    for (int row = 0; row < phase2; row++) {
                        int srcRow;
                        // Wraps the row index into 0..15 by repeated subtraction.
                        for (srcRow = scrollMod16 + row; srcRow >= 16; srcRow -= 16) {
                        }
                        int srcOffset = (srcRow * 64) << 8;
                        int dstOffset = row * y;
                        // Left half is computed, right half mirrors it
                        for (int col = 0; col < (y >> 1); col++) {
                            int srcIdx = srcOffset >> 8;
                            int c1 = scanlineColors[srcIdx];
                            // Interpolation with the next pixel is skipped on the last column of a
                            // source row, so it never reads into the following row.
                            if ((srcIdx + 1) % 64 != 0) {
                                int c2 = scanlineColors[srcIdx + 1];
                                c1 = blendColor(c2, c1, srcOffset & 0xFF);
                            }
                            int c = blendColor(war, c1, subColor);
                            rowBuf[dstOffset + col] = c;
                            rowBuf[dstOffset + (y - col - 1)] = c;
                            srcOffset += cAdv;
                        }
                    }
                    sparkleDisplays[bgDisplay++] = Image.createRGBImage(pixelBuffer, y, 2, false);
                }

                levelScore = 2;
                break;
            }
            case 8: {
                rawShorts = new short[79];
                for (int i = 0; i < rawShorts.length; i++) {
                    if (cloudImages[i] != null) {
                        // rowCount must be nonzero.
                        rawShorts[i] = (short) (cloudImages[i].getWidth() / rowCount);
                    }
                }

                layoutParams = null;
                gradientBuffer = null;
                System.gc();
                break;
            }
            case 9: {
                PairFormula.closePack();

                // Title strip: the magenta key color becomes transparent and the
                // image fades in from left to right
                Graphics graphics;
                titleImage = Image.createImage(133, 43);
                graphics = titleImage.getGraphics();
                // The key is compared as the device displays it. A display with fewer colors may
                // store 0xFF00FF as a nearby value.
                int keyBaseColor = graphics.getDisplayColor(0xFF00FF) & 0xFFFFFF;
                graphics.setColor(0xFF00FF);
                graphics.fillRect(0, 0, 133, 43);
                BannerPainter.paint(graphics, 0, 0, 133, 43);

                int[] colorPixels = new int[133 * 43];
                shiftImagePixels(titleImage, colorPixels, 0, 133, 0, 0, 133, 43);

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

                titleImage = Image.createRGBImage(colorPixels, 133, 43, true);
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
                player = new DriverComponent(0);
                if (altMenu) {
                    carSlot = loadStageData(6, player);
                    comboSlot = 8;
                    spriteUsed[8] = true;
                } else {
                    carSlot = loadStageData(vehicleKindToModelType[cellTypes[0]][0], player);
                }
                spriteUsed[carSlot] = true;
                // A player made of more than one part also needs sprite slot 6, which step 19
                // recolors.
                if (!player.singlePart) {
                    spriteUsed[6] = true;
                }
                blockPool = new DriverComponent[2];
                for (int bi = 0; bi < 2; bi++) {
                    blockPool[bi] = new DriverComponent(3);
                }

                // aiCar and opponentB exist only outside modes 2 and 3. Steps 18 and 22 use the
                // same guard.
                if (gameMode != 2 && gameMode != 3) {
                    spriteUsed[2] = true;
                    aiCar = new DriverComponent(2);
                    aiCar.stats = new short[12];
                    aiCar.stats[6] = 120;
                    aiCar.stats[9] = 200;
                }

                if (gameMode != 2 && gameMode != 3) {
                    opponentB = new DriverComponent(1);
                    opponentB.copyFrom(player);
                    // opponentB starts as a copy of the player with stats[9] halved.
                    opponentB.stats[9] /= 2;
                }

                System.gc();
                levelScore = 0;

                PairFormula.openPack("/5");
                break;
            }
            case 14: {
                wheelSprite = new Sprite();
                wheelSprite = createSprite(20, true, 0, -1);

                // Loads the next flagged sprite slot per step
                while (levelScore < spriteUsed.length && !spriteUsed[levelScore]) {
                    levelScore++;
                }
                if (levelScore < spriteUsed.length) {
                    loadSprite(levelScore, false);
                    levelScore++;
                    introStep--;
                } else {
                    levelScore = 0;
                    PairFormula.closePack();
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
                hudPanel = sprites[17];
                DriverComponent.bodySprite = sprites[carSlot];
                DriverComponent.effectSprite = sprites[3];
                DriverComponent.extraSprite = sprites[5];
                DriverComponent.tintedSprite = sprites[4];
                break;
            }
            case 18: {
                if (gameMode != 2 && gameMode != 3) {
                    int spriteSlot = altMenu ? comboSlot : carSlot;
                    int upLifts = altMenu ? 1 : player.variantCount;

                    // Random variant, never the same as the one to avoid
                    int compIdx = PairFormula.randomInt(0, upLifts);
                    if (!altMenu) {
                        if (compIdx == itemLevels[cellTypes[0]][0]) {
                            compIdx = (compIdx + 1) % upLifts;
                        }
                    } else {
                        if (lastSlot == compIdx) {
                            compIdx = (compIdx + 1) % upLifts;
                        }
                        lastSlot = compIdx;
                    }

                    sprites[spriteSlot].selectVariant(compIdx);

                    int mapIdx = 0;

                    short pool = player.singlePart ? (short) 0 : altMenu ? (short) 0 : player.stats[10];

                    Sprite compRef = sprites[spriteSlot];
                    buildComposite(mapIdx, spriteSlot, compRef.sequenceFrame(2, 0), -1, -1, 4);

                    int compId = sprites[spriteSlot].sequenceFrame(1, 0);
                    if (player.singlePart) {
                        buildComposite(1, spriteSlot, compId, -1, -1, 1);
                    } else {
                        sprites[6].palette = 0;
                        buildComposite(1, spriteSlot, compId, 6, sprites[6].sequenceFrame(pool, 0), 1);
                    }
                }

                // A single-part player skips step 19 through this extra advance. Otherwise
                // levelScore is reset for step 19's two passes.
                if (player.singlePart) {
                    introStep++;
                } else {
                    levelScore = 0;
                }
                break;
            }
            case 19: {
                // Recolors the rider frames of both sequences, one per step
                Sprite compRef = sprites[6];
                byte palette = itemLevels[altMenu ? (byte) 6 : cellTypes[0]][1];
                short rawOverride;
                // Pass 0 recolors sequence stats[10]; pass 1 recolors sequence stats[11].
                if (levelScore == 0) {
                    rawOverride = player.stats[10];
                } else {
                    rawOverride = player.stats[11];
                }
                for (int fi = 0; fi < compRef.sequenceLength(rawOverride); fi++) {
                    int frame = compRef.sequenceFrame(rawOverride, fi);
                    for (int j = 0; j < compRef.frameModuleCount(frame); j++) {
                        int palIdx = compRef.frameModule(frame, j);
                        compRef.applyPalette(palette, palIdx, palIdx, -1);
                    }
                }

                if (++levelScore < 2) {
                    introStep--;
                } else {
                    compRef.releaseData();
                    compRef.palette = palette;
                    // After both passes, sprite 6 becomes the shared rider sprite and its slot is
                    // cleared.
                    DriverComponent.riderSprite = compRef;
                    sprites[6] = null;
                }
                break;
            }
            case 20: {
                Sprite compRef = sprites[carSlot];
                byte palette = itemLevels[altMenu ? (byte) 6 : cellTypes[0]][0];
                compRef.palette = palette;
                compRef.applyPalette(palette, 0, -1, -1);
                compRef.releaseData();
                if (altMenu) {
                    sprites[comboSlot].releaseData();
                }

                // Sequence 14 is cached only for slot 12 without altMenu; every other case caches
                // 10.
                int genCar = !altMenu && carSlot == 12 ? 14 : 10;
                sprites[carSlot].cacheSequence(genCar, palette);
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
                DriverComponent car = player;
                int[] table = levelTable;
                for (int i = 0; i < 4; i++) {
                    // Each upgrade value is mapped through levelTable.
                    car.upgrades[i] = lookupLevel(car.upgrades[i], 1, table);
                }
                car.upgradeLevel = lookupLevel(car.upgradeLevel, 3, table);
                break;
            }
            case 26:
                floatTypes = new int[1];
                floatTimers = new int[1];
                setupEffects();
                break;
            case 27:
                spriteUsed = null;
                break;
            case 28:
                return true;
            default:
                break;
        }
        introStep++;
        return false;
    }
}
