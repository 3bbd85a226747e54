import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static int[] workTable;
    static final int[][] layoutTable;
    static final int[][] offsetTable;
    static final int[][] stepTable;
    static Graphics graphics;
    static byte[] dataBuffer;
    static int frameNo;
    static int tickCount;
    static long lastTime;
    public static SoundThread engine;
    static int currentState;
    static int nextState;
    static boolean placeChanged;
    static boolean pauseRequested;
    static boolean exitRequested;
    static Sprite backgroundSprite;
    static Sprite cursorSprite2;
    static Sprite badgeSprite;
    static byte[] settings;
    static int gameMode;
    private static int[] goalValues;
    static boolean raceFinished;
    static boolean useMetric;
    static int score;
    private static int lastKey;
    static int dirtyFlags;
    static int currentSpeed;
    private static int heightMid;
    private static int heightRight;
    private static int previousPlace;
    private static int gaugeAngle;
    private static int prevAngle;
    static Sprite[] sprites;
    private static Sprite buttonSprite;
    private static byte[][] levelData;
    private static Image[][] levelImages;
    private static int[] tileIndices;
    private static int[] tileFlags;
    static Sprite[] fonts;
    static Sprite hudSprite;
    private static int collectedCount;
    static int cameraOffset;
    private static int curveAngle;
    private static int pitchAngle;
    private static int segmentIndex;
    private static int segmentOffset;
    private static int cameraHeight;
    private static int horizonShift;
    private static int laneOffset;
    static int curveAccum;
    static int heightAccum;
    static int horizonY;
    private static int[] scratchTable;
    private static Sprite skySprite;
    private static int farBaseY;
    private static int farLayerY;
    private static int backgroundScrollX;
    private static int nearBaseY;
    private static int nearLayerY;
    private static int farDepth;
    private static int nearDepth;
    private static int horizonBase;
    private static int textColor;
    private static int boxColor;
    private static Image[] backgroundImages;
    private static short[] roadsideTypes;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static byte[] segmentFlags;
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
    private static short[] nearCarCounts;
    private static Sprite2[][] nearCars;
    private static short[] farCarCounts;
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
    static Sprite2 player;
    static Sprite2 extraCar;
    static boolean rivalWaiting;
    static Sprite2 rivalCar;
    static Sprite2[] trafficCars;
    static int currentPlace;
    static int raceTime;
    private static String statusText;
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

    // Releases all race data so it can be garbage collected.
    private static void resetLevel() {
        // After this runs, every race array and car is null and must be loaded again before the
        // next race frame.
        scratchTable = null;
        FixedMath.releaseBank(0);
        FixedMath.releaseChannel(0);
        // The group index depends on settings[3], so it has to match the group loaded for the
        // current setting.
        FixedMath.releaseGroup(1 + settings[3]);
        FixedMath.releaseGroup(5);
        FixedMath.releaseGroup(6);
        FixedMath.releaseGroup(7);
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
        segmentCurves = null;
        segmentSlopes = null;
        segmentFlags = null;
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
        FixedMath.releaseAll();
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

    private static void clipStatusBar() {
        // This clips the screen below the 39-pixel status bar, from y 39 to 320.
        setClipRect(0, 39, 240, 281);
    }

    // Only the y offset and height are applied; the clip always spans the full 240 pixel width.
    static void setClipRect(int x, int y, int width, int height) {
        // Subtracting the stored translation turns screen coordinates into the current translated
        // space.
        graphics.setClip(0 - translateX, y - translateY, 240, height);
    }

    private static void paintHud() {
        // The HUD is drawn at the untranslated origin, whatever offset the race view left.
        translateView(0, 0);
        if (flashTimer > 0) {
            hudSprite.drawFrame(graphics, 4, 120, 160, 0);
        }
        int phase = 1 << GameCanvas.frameNo % 6;
        setClipRect(0, 0, 240, 320);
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
            drawText("/", 1, 64, 11, 3);
        }

        sprites[19].drawFrame(graphics, 0, 119, 14, 0);
        drawText("/" + totalLaps, 1, 111, 14, 6);

        if (dirtyFlags != 0) {
            graphics.setColor(textColor);
            if ((dirtyFlags & 8) != 0 && (blinkMask & 0x44) != 0) {
                // Clamped so lap 0 shows as 1 and any lap past the last shows as totalLaps.
                int lap = Math.min(Math.max(player.lap, 1), totalLaps);
                drawPanelBox(3);
                drawText("" + lap, 1, 111, 14, 10);
                dirtyFlags &= ~8;
            }

            if (gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x10) != 0 && (blinkMask & 0x48) != 0
                    || gameMode == 4 || gameMode == 1) {
                drawPanelBox(5);
                // Places are zero-based, so one is added for display. Mode 4 shows the rival's
                // position instead.
                int cur = gameMode == 4 ? rivalPosition + 1 : currentPlace + 1;
                drawText("" + cur, 1, 62, 11, 40);
                dirtyFlags &= ~0x10;
            }

            if (gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x20) != 0 && (blinkMask & 0x48) != 0
                    || gameMode == 4 || gameMode == 1) {
                int k = 0;
                int stage = GameCanvas.stageIndex;
                drawPanelBox(4);
                drawText("" + (stage + 1), 1, 67, 10, 20);
                dirtyFlags &= ~0x20;
            }

            if ((dirtyFlags & 0x40) != 0 && (blinkMask & 0x50) != 0) {
                drawPanelBox(2);
                drawNumber(score, 110, 0, 1, 237, 14, 10);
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
            if (lastKey != -1 && lastKey != 93 && lastKey != 91 && lastKey != 96) {
                if (messageTimer > 0) {
                    GarageRenderer.drawEngineImage(graphics, FixedMath.getText(lastKey), 107, 103, 133, 43, true);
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
                    drawText(formatTime((long) raceTime, 11), 0, 32, 60, 36);
                }

                if ((dirtyFlags & 0x2000) != 0 && gameMode == 2 && statusText != null && statusTextTimer > 0) {
                    drawText(statusText, 0, 120, 120, 17);
                    statusTextTimer--;
                }
            }

            int speed;
            int shownSpeed;
            if ((speed = player.speed) == 0) {
                shownSpeed = 0;
            } else {
                int converted;
                if (useMetric) {
                    // The factors 3.6 and 2.237 convert per-second speed to km/h and mph before
                    // the >> 12 drops the fraction. For example, speed 81920 shows 72 KM/H or 44
                    // MPH. speed * 2237 stays within int only below about 960000.
                    converted = speed * 36 / 10 >> 12;
                } else {
                    converted = speed * 2237 / 1000 >> 12;
                }
                shownSpeed = converted;
            }
            String speedStr = "" + shownSpeed;

            drawText(speedStr + (useMetric ? " KM/H" : " MPH"), 1, 120, 45, 33);

            // Saved as the starting point for the next blend in updateCamera.
            prevAngle = gaugeAngle;
            setClipRect(0, 0, 240, 320);
        }

        drawSpeedBars();

        if (gameMode != 3 && gameMode != 4) {
            if (gameMode == 2) {
                sprites[19].drawFrame(graphics, 3, 17, 60, 0);
            } else if (gameMode == 1) {
                sprites[19].drawFrame(graphics, 4, 17, 60, 0);

                int goal = goalValues[0];
                fonts[0].setPalette(0);
                drawText(FixedMath.getText(107) + " " + collectedCount + "/" + goal, 0, 32, 60, 36);
            }
        } else {
            sprites[19].drawFrame(graphics, 1, 17, 60, 0);
        }

        if (currentState == 67) {
            setClipRect(0, 0, 240, 320);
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
            drawSprite(67, 0, 120, 36, 3);

            int shd = 67;
            String str = "";
            for (int k = 0; k < 3; k++) {
                if (gameMode != 1 && gameMode != 6) {
                    if (gameMode == 2) {
                        str = formatTime((long) goalValues[2 - k], 11);
                    } else if (gameMode == 3) {
                        str = formatTime((long) goalValues[k + 0], 11);
                    }
                } else {
                    str = FixedMath.getText(107) + " " + goalValues[k + 0];
                }
                fonts[1].setPalette(0);
                drawText(str, 1, 143, shd, 3);
                cursorSprite2.drawFrame(graphics, 0, 35, shd, 0);
                badgeSprite.drawFrame(graphics, k + 8, 35, shd, 0);
                shd += 66;
            }
        }
    }

    // Moves the rev gauge toward the position of the current speed within the gear's range.
    private static void updateCamera(int d) {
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
        int y5 = (currentSpeed * 82 >> 12) + 65 + 6;
        int y2 = (heightMid * 82 >> 12) + 65 + 6;
        int y3 = (heightRight * 82 >> 12) + 65 + 6;

        for (int k = 0; k < 6; k++) {
            graphics.setColor(barColors[0][k]);
            graphics.drawLine(k + 10, 255, k + 10, 320 - (y5 - k));

            if (currentSpeed != heightRight) {
                graphics.setColor(barColors[1][k]);
                graphics.drawLine(k + 10, 320 - (y3 - k), k + 10, 320 - (y5 - k));
            }

            if (currentSpeed != heightMid) {
                graphics.setColor(barColors[2][k]);
                graphics.drawLine(k + 10, 320 - (y2 - k), k + 10, 320 - (y5 - k));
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
                w = 240;
                h = 39;
                break;
        }

        graphics.setColor(boxColor);
        fillClippedRect(x, y, w, h);
    }

    private static void updateRace(int d) {
        inLongCurve = false;
        if (segmentCurves[player.segment] != 0) {
            boolean sm = false;
            for (int loop = 1; loop <= 8; loop++) {
                // The check looks 8 segments ahead, wrapping at segmentCount. A straight segment
                // or one curving the other way (product <= 0) cancels the flag. So inLongCurve
                // holds only when the current curve continues in the same direction for all 8
                // segments.
                int dir = segmentCurves[(player.segment + loop) % segmentCount];
                if (segmentCurves[player.segment] * dir <= 0) {
                    sm = true;
                    break;
                }
            }
            if (!sm) {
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
                        int limit = goalValues[2];
                        // penaltySeconds is converted to the same millisecond scale as raceTime
                        // before comparing. The first goal not exceeded gives the place. For
                        // example, goals 60000/70000/80000 with 65000 ms plus 2 penalty seconds
                        // (67000) give place 1. A total equal to goalValues[2] fails the strict
                        // test and gets place 3.
                        if (raceTime + penaltySeconds * 1000L < limit) {
                            for (int k = 0; k < 3; k++) {
                                int goal = goalValues[k + 0];
                                if (raceTime + penaltySeconds * 1000L <= goal) {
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
        laneOffset += Math.min(Math.max(d * 5, 0), 4096) * (player.lateral - laneOffset) >> 12;

        segmentIndex = player.segment;
        // The camera sits 700 + cameraOffset units behind the player, and a segment is 1024 units
        // long. A negative result borrows one segment, wrapping below 0 to the last segment. For
        // example, segmentPos 300 with cameraOffset 0 gives -400, which becomes 624 in the
        // previous segment. Only one borrow is done, so 700 + cameraOffset must stay at or below
        // 1024.
        if ((segmentOffset = player.segmentPos - (700 + cameraOffset)) < 0) {
            segmentOffset += 1024;
            if (--segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
            curveAngle = -(segmentCurves[player.segment] * player.segmentPos) >> 10;
            // sinTable[(512 - a) & 0x7ff] reads a quarter turn ahead on the 2048-step circle,
            // which gives the cosine. The >> 12 treats entries as 12-bit fractions, and the << 10
            // scales by the 1024-unit segment length.
            cameraHeight = player.height - (FixedMath.sinTable[512 - curveAngle & 0x7ff] << 10 >> 12)
                    - (FixedMath.sinTable[512 - (curveAngle + segmentCurves[player.segment]) & 0x7ff]
                            * player.segmentPos >> 12);
        } else {
            curveAngle = segmentCurves[player.segment] * (1024 - player.segmentPos) >> 10;
            cameraHeight = player.height
                    - (FixedMath.sinTable[512 - curveAngle & 0x7ff] * player.segmentPos >> 12);
        }

        // With the factor d * 3, a d of 1366 or more snaps the pitch to the segment slope.
        pitchAngle += Math.min(Math.max(d * 3, 0), 4096) * (segmentSlopes[segmentIndex] - pitchAngle) >> 12;
        // This is the accumulated curve plus the fraction of the current segment, masked to
        // 0..2047 and scaled by 240 >> 11 to 0..239 pixels. For example, a masked 1024 gives 120.
        // nearDepth must be nonzero.
        backgroundScrollX = 240
                * ((curveAccum + (segmentCurves[player.segment] * player.segmentPos >> 10) << 7) / nearDepth
                        & 0x7ff) >> 11;
        int height = heightAccum + (segmentSlopes[player.segment] * player.segmentPos >> 10);
        // Dividing by each layer's depth makes the layer with the smaller depth shift more, which
        // produces the parallax. farDepth and nearDepth must be nonzero.
        int farTilt = ((FixedMath.sinTable[512 - pitchAngle & 0x7ff] << 13) / farDepth >> 12) + horizonBase;
        int nearTilt = ((FixedMath.sinTable[512 - pitchAngle & 0x7ff] << 13) / nearDepth >> 12) + horizonBase;
        farLayerY = farBaseY + (height << 2) / farDepth + farTilt;
        nearLayerY = nearBaseY + (height << 2) / nearDepth + nearTilt;

        int elapsed = d;
        if (GameCanvas.shakeTimer > 0) {
            int shakeStart = GameCanvas.shakeTimer;
            int amplitude = (0 << 12) / 0;
            translateView((amplitude * 0 >> 12) * shakeSign, (amplitude * 0 >> 12) * shakeSign);
            shakeSign = -shakeSign;
            if ((GameCanvas.shakeTimer -= elapsed) <= 0) {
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
}
