import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's main canvas: lifecycle callbacks, key handling, state changes, game setup,
// and drawing helpers for clipped fills, triangles and scaled sprite composites.
public class GameCanvas extends Canvas implements Runnable {
    public static final int SCREEN_WIDTH = 240;

    public static final int SCREEN_HEIGHT = 320;

    // top edge of the playfield below the status bar
    private static final int PLAY_AREA_Y = 39;

    static final int CWC_MAXITEMS = 9;

    static final int CWC_MAX_ATTRIBUTES = 5;

    private static int[] scratch;

    private static int[] glyphIndex;

    static final int[][] lookupTable;

    static final int[][] lookupTable2;

    private static int frameCount;

    private static int[] charCodes;

    static Graphics graphics;

    private static long frameStart;

    private static long lastTickTime;

    static byte[] keyFlags;

    private static byte[] keyState;

    private static boolean paused;

    private static long frameNow;

    private static boolean running;

    static int frameCounter;

    static int timer;

    private static long lastFrameTime;

    static long elapsedTime;

    public static SoundThread engine;

    static int currentState;

    static int previousState;

    private static int lastAction;

    private static byte menuPage;

    static boolean cheatEnabled;

    private static boolean firstFrame;

    static boolean hasPending;

    static boolean drawOverlay;

    private static boolean hasAlt;

    static int combo;

    static int dialogMode;

    static boolean fullVersion;

    private static boolean blinkEnabled;

    static int[] menuSelection;

    static boolean menuDirty;

    static boolean isPressed;

    static boolean[] selectedFlags;

    private static int[] slotOffsets;

    static byte[] cellTypes;

    private static boolean autoPlay;

    static boolean active;

    static int[] counters;

    static boolean animating;

    static boolean soundOn;

    static int score;

    static byte[][] slotStates;

    static int[][] bestScores;

    static int bestScore;

    static int hiScore;

    static Sprite[] sprites;

    private static int[] pixelBuffer;

    private static byte[][] animOffsets;

    private static Image[][] animFrames;

    static Sprite[] fonts;

    private static boolean introDone;

    private static int levelScore;

    private static int introStep;

    static int sharedValue;

    private static int cheatIndex;

    private static boolean cheatActive;

    private static int lockTimerMax;

    private static int checkpointIndex;

    private static long lastLockTick;

    private static int platformId;

    private static Image lockImage;

    private static String smscAddress;

    static byte[][][] itemAttributes;

    static byte[] attributeScale;

    static int[] curveTable;

    static byte[][] itemLevels;

    static byte[] currentSlot;

    private static int blinkCounter;

    private static int blinkPhase;

    private static String playerName;

    private static boolean hasSave;

    private static int highScore;

    private static int maxCount;

    static boolean fullVersion2;

    /**
     * Runs when the canvas becomes visible again. Key state is cleared so keys held while hidden
     * do not stay pressed, and both frame clocks are reset so the first frame's delta does not
     * include the hidden time.
     */
    public void showNotify() {
        cheatEnabled = true;
        firstFrame = true;
        clearKeyState();
        frameStart = lastFrameTime = System.currentTimeMillis();
        try {
            if (currentState < 52) {
                if (FixedMath.flags[0] == 0) {
                    FixedMath.setValue(0, 0, 1);
                } else {
                    FixedMath.enable(0);
                }
            } else {
                if (currentState >= 67) {
                    if (FixedMath.isReady(0)) {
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
            String s = e.toString().substring(0, 15);
            String b = e.toString().substring(16, e.toString().length() - 1);
            graphics.drawString(s, 0, 40, 0);
            graphics.drawString(b, 0, 60, 0);
            graphics.drawString(e.getMessage(), 0, 80, 0);
        }
        SoundThread.stop();
        engine = null;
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
            // hasPending is true only on the first frame after showNotify.
            hasPending = firstFrame;
            firstFrame = false;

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
                String s = e.toString().substring(0, 15);
                String b = e.toString().substring(16, e.toString().length() - 1);
                graphics.drawString(s, 0, 40, 0);
                graphics.drawString(b, 0, 60, 0);
                graphics.drawString(e.getMessage(), 0, 80, 0);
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
            // A state change sets hasAlt, so drawOverlay is true for exactly the frame after it.
            drawOverlay = hasAlt;
            hasAlt = false;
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

    protected void keyPressed(int i) {
        byte key = keyToAction(i);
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

    protected void keyRepeated(int i) {
    }

    protected void keyReleased(int i) {
        byte key = keyToAction(i);
        if (keyState[key] > 0) {
            keyState[key] = (byte) (-keyState[key]);
        }
    }

    // maps a key code to its index in the key state arrays
    private static byte keyToAction(int i) {
        switch (Math.abs(i)) {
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

    private static void clearKeyState() {
        for (int i = 0; i < 20; i++) {
            keyFlags[i] = 0;
            keyState[i] = 0;
        }
    }

    /**
     * Records the old state as previousState, resets menuPage, and flags the overlay for the next
     * frame. States 12 and 49 also zero levelScore and introStep.
     */
    static void setState(int new_state) {
        previousState = currentState;
        currentState = new_state;
        menuPage = 0;
        cheatEnabled = true;
        hasAlt = true;

        if (currentState == 12 || currentState == 49) {
            levelScore = introStep = 0;
        }

    }

    static void setStateWithPending(int new_state, int pending_state) {
        setState(new_state);
        // Stored for applyPendingState, which switches to it later.
        lastAction = pending_state;
    }

    private static void applyPendingState() {
        int i = lastAction;
        setState(i);
    }

    /**
     * setState overwrites previousState with the current state, so two reverts in a row switch
     * back and forth between the same two states.
     */
    private static void revertState() {
        setState(previousState);
    }

    /**
     * cellTypes and itemLevels must be allocated before resetGame2, which writes them. itemLevels
     * takes its row count from frameCount, and charCodes and glyphIndex must already exist.
     */
    private static void initGame() {
        ResourceCache.cacheMgr = null;
        introDone = false;
        autoPlay = false;
        active = true;
        sprites = new Sprite[30];
        fonts = new Sprite[2];
        pixelBuffer = new int[20000];
        Sprite.pixels = pixelBuffer;
        cellTypes = new byte[4];
        itemLevels = new byte[frameCount][9];
        counters = new int[14];
        menuSelection = new int[10];
        selectedFlags = new boolean[10];
        slotOffsets = new int[10];
        menuDirty = true;
        for (int i = 0; i < charCodes.length; i++) {
            // charCodes[i] = i + 32, so entry 0 holds 32 and entry 1 holds 33.
            charCodes[i] = i + 32;
        }
        for (int i = 0; i < glyphIndex.length; i++) {
            glyphIndex[i] = i + 197;
        }

        curveTable = new int[5];
        combo = -1;
        FixedMath.init(10, 100);
        isPressed = false;
        soundOn = false;
        slotStates = new byte[6][5];
        bestScores = new int[6][5];
        resetGame2();
        blinkEnabled = true;
    }

    private static void resetGame2() {
        bestScore = 0;
        highScore = 0;
        maxCount = 0;
        hiScore = 0;
        score = 0;
        fullVersion = false;
        // Clears all 4 entries of cellTypes.
        for (int i = 0; i <= 3; i++) {
            cellTypes[i] = 0;
        }

        hasSave = false;

        for (int i = 0; i < frameCount; ++i) {
            for (int j = 0; j < 9; ++j) {
                itemLevels[i][j] = 0;
            }
        }
        animating = true;
        cheatIndex = 0;
        cheatActive = false;
        playerName = null;
    }

    /**
     * dialogMode 1 to 6 loads "/8" to "/13" (mode n loads n + 7). Any other mode loads "/3".
     */
    public static void loadLevelAsset() {
        if (dialogMode == 1) {
            FixedMath.load("/8");
        } else if (dialogMode == 2) {
            FixedMath.load("/9");
        } else if (dialogMode == 3) {
            FixedMath.load("/10");
        } else if (dialogMode == 4) {
            FixedMath.load("/11");
        } else if (dialogMode == 5) {
            FixedMath.load("/12");
        } else if (dialogMode == 6) {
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
     * Sums each attribute over the 9 items, using each item's level from outStats. Each sum is
     * then scaled by its attributeScale percentage into 20.12 fixed point. Example: sum 50 at
     * scale 80 gives (50*80 << 12) / 100 = 163840 (40.0). The product sum*scale must stay below
     * 524288, or the shift overflows int.
     */
    static void computeStats(int[] name, byte[] outStats) {
        for (int i = 0; i < CWC_MAX_ATTRIBUTES; ++i) {
            name[i] = 0;
        }
        for (int i = 0; i < CWC_MAXITEMS; ++i) {
            for (int j = 0; j < CWC_MAX_ATTRIBUTES; ++j) {
                name[j] += itemAttributes[i][outStats[i]][j];
            }
        }
        for (int i = 0; i < CWC_MAX_ATTRIBUTES; ++i) {
            name[i] = (name[i] * attributeScale[i] << 12) / 100;
        }
    }

    /**
     * Scales name by 1 + param2[param1] in 4.12 fixed point. Example: 2048 (0.5) turns 100 into
     * 150. Index 3 is applied with its sign flipped.
     */
    static int applyStat(int name, int param1, int[] param2) {
        int num = param2[param1];

        if (param1 == 3) {
            num = -num;
        }
        return name + (name * num >> 12);
    }

    static void loadSlot(int slot) {
        // currentSlot must hold at least 9 entries.
        for (int i = 0; i < CWC_MAXITEMS; ++i) {
            currentSlot[i] = itemLevels[slot][i];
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
            sprites[overlaySpriteId].paint(sourceGraphics, overlayFrame, -minX + overlayOffsetX, -minY + overlayOffsetY,
                    0);
        }
        sprites[baseSpriteId].paint(sourceGraphics, baseFrame, -minX, -minY, 0);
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
            offsets[frameIndex << 1] = (byte) ((bounds[0] * scale) >> 12);
            offsets[(frameIndex << 1) + 1] = (byte) ((bounds[1] * scale) >> 12);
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
        int frameSlots = frames.length;
        if (scale > 0x1000)
            scale = 0x1000;
        int index = (frameSlots * scale - 1) >> 12;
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
            drawTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        // Bits 0, 1 and 2 mark vertices 1, 2 and 3 past the left edge in x1_, or past the right
        // edge in x2_.
        int x1_ = 0, x2_ = 0;
        if (x1 < 0) {
            x1_ = 1;
        } else if (x1 >= SCREEN_WIDTH) {
            x2_ = 1;
        }
        if (x2 < 0) {
            x1_ |= 2;
        } else if (x2 >= SCREEN_WIDTH) {
            x2_ |= 2;
        }
        if (x3 < 0) {
            x1_ |= 4;
        } else if (x3 >= SCREEN_WIDTH) {
            x2_ |= 4;
        }
        // When two vertices are outside, each slides along its edge toward the third vertex until
        // it meets the boundary. Example: (-10,50) toward (30,90) becomes (0,60). With all three
        // outside, nothing is drawn.
        switch (x1_) {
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
        switch (x2_) {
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
        int y1_ = 0, y2_ = 0;
        if (y1 < PLAY_AREA_Y) {
            y1_ = 1;
        } else if (y1 >= SCREEN_HEIGHT) {
            y2_ = 1;
        }
        if (y2 < PLAY_AREA_Y) {
            y1_ |= 2;
        } else if (y2 >= SCREEN_HEIGHT) {
            y2_ |= 2;
        }
        if (y3 < PLAY_AREA_Y) {
            y1_ |= 4;
        } else if (y3 >= SCREEN_HEIGHT) {
            y2_ |= 4;
        }
        switch (y1_) {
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
        switch (y2_) {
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
        drawTriangle(x1, y1, x2, y2, x3, y3);
    }

}
