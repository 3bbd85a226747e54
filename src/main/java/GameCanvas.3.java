import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    private static int[] scratch;
    static final int[][] baseStats;
    static final int[][] colorsC;
    private static int frameCount;
    static Graphics graphics;
    static int frameCounter;
    private static int decayStep;
    static int combo;
    static int dialogMode;
    static boolean fullVersion;
    private static boolean blinkEnabled;
    static byte[] cellTypes;
    static int gameMode;
    static int[] counters;
    static boolean animating;
    static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean vibrationSupported;
    private static int difficulty;
    static int score;
    static byte[][] slotStates;
    static int[][] bestScores;
    static int bestScore;
    static int hiScore;
    static int coinTotal;
    static int cursorPos;
    static int energyRate;
    private static int rewardMessage;
    static int dirtyFlags;
    private static int[] floatTypes;
    private static int[] floatTimers;
    private static int bonusPending;
    private static int bonusTimer2;
    private static int comboCount2;
    static Sprite[] fonts;
    private static int distanceMarks;
    static int frameNo;
    static byte[][] itemLevels;
    private static byte[] numberBuffer;
    private static int numStart;
    private static int numEnd;
    private static int blinkCounter;
    private static boolean[] rowDone;
    static final int[] rewardValues;
    private static int rewardTimer;
    private static String playerName;
    private static boolean hasSave;
    static byte[][] glyphData;
    static byte[] itemStatus;
    static byte[][] achievementFlags;
    private static int highScore;
    private static int[] bestTimes;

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
            byte[] suffix = Texts.bytes(suffixId);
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
            if ((breakPos = findLineBreak(result, font, start, maxWidth)) == start && text.charAt(breakPos) == '\\') {
                start++;
                continue;
            }
            // If no progress is possible, the rest of the text stays on this line and the loop
            // ends.
            if (breakPos == start && text.charAt(breakPos) != '\n') {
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
    private static void drawScrollingText(String text, int font, int x, int y, int width, int anchor) {
        fonts[font].measure(text, 0, text.length());
        int overflow = Sprite.textWidth - width;
        int offset = 0;
        // Anchor bit 1 is Graphics.HCENTER, so the clip box is shifted left by half its width.
        if ((anchor & 1) != 0) {
            offset = width / 2;
        }
        if (overflow < 0) {
            drawText(text, font, x, y, anchor);
            return;
        }
        graphics.setClip(x - offset, 0, width, 320);
        // The scroll offset wraps to 0 once the whole text plus one box width has passed.
        if (blinkCounter > overflow + width) {
            blinkCounter = 0;
        }
        drawText(text, font, x - blinkCounter + width / 2, y, anchor);
        // The clip is restored to the full 240x320 screen.
        graphics.setClip(0, 0, 240, 320);
    }

    static final void drawResText(int textId, int font, int x, int y, int anchor) {
        fonts[font].drawString(graphics, Texts.get(textId), x, y, anchor, false);
    }

    static final void drawResTextOpt(int textId, int font, int x, int y, int anchor, boolean flag) {
        fonts[font].drawString(graphics, Texts.get(textId), x, y, anchor, false);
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
        // Anchor 3 is HCENTER | VCENTER, and 120 is half the 240-pixel screen width.
        return fonts[font].drawParagraph(graphics, text, 120, y, 3);
    }

    static boolean saveGame() {
        try {
            byte[] data = new byte[RecordLayout.recordSize];
            RecordStore store = RecordStore.openRecordStore("a4", true);
            // Record format version
            data[0] = 1;
            data[1] = (byte) combo;
            data[2] = (byte) dialogMode;
            data[3] = (byte) (animating ? 1 : 0);
            data[7] = (byte) difficulty;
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
            for (int i = 0; i < bestTimes.length; i++) {
                data[RecordLayout.bestTimesOffset + (i << 2)] = (byte) (bestTimes[i] >> 24);
                data[RecordLayout.bestTimesOffset + (i << 2) + 1] = (byte) (bestTimes[i] >>> 16);
                data[RecordLayout.bestTimesOffset + (i << 2) + 2] = (byte) (bestTimes[i] >>> 8);
                data[RecordLayout.bestTimesOffset + (i << 2) + 3] = (byte) bestTimes[i];
            }
            for (int i = 0; i < frameCount; i++) {
                System.arraycopy(itemLevels[i], 0, data, 159 + i * 9, 9);
            }
            for (int i = 0; i < 9; i++) {
                System.arraycopy(achievementFlags[i], 0, data, RecordLayout.achievementsOffset + (i << 2), 4);
            }
            for (int i = 0; i < glyphData.length; i++) {
                System.arraycopy(glyphData[i], 0, data, RecordLayout.glyphDataOffset + i * glyphData[i].length,
                        glyphData[i].length);
            }
            System.arraycopy(itemStatus, 0, data, RecordLayout.itemStatusOffset, RecordLayout.itemStatusLength);
            data[RecordLayout.highScoreOffset] = (byte) (highScore >> 24);
            data[RecordLayout.highScoreOffset + 1] = (byte) (highScore >>> 16);
            data[RecordLayout.highScoreOffset + 2] = (byte) (highScore >>> 8);
            data[RecordLayout.highScoreOffset + 3] = (byte) highScore;
            data[RecordLayout.bestScoreOffset] = (byte) (bestScore >> 24);
            data[RecordLayout.bestScoreOffset + 1] = (byte) (bestScore >>> 16);
            data[RecordLayout.bestScoreOffset + 2] = (byte) (bestScore >>> 8);
            data[RecordLayout.bestScoreOffset + 3] = (byte) bestScore;
            data[RecordLayout.hiScoreOffset] = (byte) (hiScore >> 24);
            data[RecordLayout.hiScoreOffset + 1] = (byte) (hiScore >>> 16);
            data[RecordLayout.hiScoreOffset + 2] = (byte) (hiScore >>> 8);
            data[RecordLayout.hiScoreOffset + 3] = (byte) hiScore;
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
            System.arraycopy(cellTypes, 0, data, RecordLayout.cellTypesOffset, 4);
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
        }
    }

    private static boolean loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("a4", true);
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
                    combo = data[1];
                    dialogMode = data[2];
                    animating = data[3] != 0;
                    soundOn = data[4] != 0;
                    // Without vibration support the stored choice is ignored and vibrationOn keeps
                    // its current value.
                    if (vibrationSupported) {
                        vibrationOn = data[5] != 0;
                    }
                    hasSave = data[6] != 0;
                    difficulty = data[7];
                    blinkEnabled = data[8] != 0;
                    for (int i = 0; i < slotStates.length; i++) {
                        System.arraycopy(data, 9 + i * 5, slotStates[i], 0, 5);
                    }
                    for (int i = 0; i < bestTimes.length; i++) {
                        bestTimes[i] = (data[RecordLayout.bestTimesOffset + (i << 2)] & 0xff) << 24
                                | (data[RecordLayout.bestTimesOffset + (i << 2) + 1] & 0xff) << 16
                                | (data[RecordLayout.bestTimesOffset + (i << 2) + 2] & 0xff) << 8
                                | data[RecordLayout.bestTimesOffset + (i << 2) + 3] & 0xff;
                    }
                    for (int i = 0; i < bestScores.length; i++) {
                        for (int j = 0; j < bestScores[i].length; j++) {
                            bestScores[i][j] = (data[39 + (i * bestScores[i].length + j << 2)] & 0xff) << 24
                                    | (data[39 + (i * bestScores[i].length + j << 2) + 1] & 0xff) << 16
                                    | (data[39 + (i * bestScores[i].length + j << 2) + 2] & 0xff) << 8
                                    | data[39 + (i * bestScores[i].length + j << 2) + 3] & 0xff;
                        }
                    }
                    for (int i = 0; i < frameCount; i++) {
                        System.arraycopy(data, 159 + i * 9, itemLevels[i], 0, 9);
                    }
                    for (int i = 0; i < 9; i++) {
                        System.arraycopy(data, RecordLayout.achievementsOffset + (i << 2), achievementFlags[i], 0, 4);
                    }
                    for (int i = 0; i < glyphData.length; i++) {
                        System.arraycopy(data, RecordLayout.glyphDataOffset + i * glyphData[i].length, glyphData[i],
                                0, glyphData[i].length);
                    }
                    System.arraycopy(data, RecordLayout.itemStatusOffset, itemStatus, 0,
                            RecordLayout.itemStatusLength);
                    highScore = (data[RecordLayout.highScoreOffset] & 0xff) << 24
                            | (data[RecordLayout.highScoreOffset + 1] & 0xff) << 16
                            | (data[RecordLayout.highScoreOffset + 2] & 0xff) << 8
                            | data[RecordLayout.highScoreOffset + 3] & 0xff;
                    bestScore = (data[RecordLayout.bestScoreOffset] & 0xff) << 24
                            | (data[RecordLayout.bestScoreOffset + 1] & 0xff) << 16
                            | (data[RecordLayout.bestScoreOffset + 2] & 0xff) << 8
                            | data[RecordLayout.bestScoreOffset + 3] & 0xff;
                    hiScore = (data[RecordLayout.hiScoreOffset] & 0xff) << 24
                            | (data[RecordLayout.hiScoreOffset + 1] & 0xff) << 16
                            | (data[RecordLayout.hiScoreOffset + 2] & 0xff) << 8
                            | data[RecordLayout.hiScoreOffset + 3] & 0xff;
                    score = (data[RecordLayout.scoreOffset] & 0xff) << 24
                            | (data[RecordLayout.scoreOffset + 1] & 0xff) << 16
                            | (data[RecordLayout.scoreOffset + 2] & 0xff) << 8
                            | data[RecordLayout.scoreOffset + 3] & 0xff;
                    byte nameLength;
                    byte[] nameBytes = new byte[nameLength = data[RecordLayout.playerNameOffset]];
                    System.arraycopy(data, RecordLayout.playerNameOffset + 1, nameBytes, 0, nameLength);
                    playerName = new String(nameBytes);
                    System.arraycopy(data, RecordLayout.cellTypesOffset, cellTypes, 0, 4);
                    fullVersion = data[RecordLayout.fullVersionOffset] != 0;
                }
                rowDone = new boolean[10];
                for (int i = 0; i < 10; i++) {
                    rowDone[i] = GarageRenderer.isCompleted(i);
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
        }
    }

    static int getState(int row, int col, byte query) {
        switch (query) {
            case 0:
                if (glyphData[row][col] == 0) {
                    return 1;
                }
                return 0;
            case 1:
                if (glyphData[row][col] == 1) {
                    return 1;
                }
                return 0;
            case 2:
                if (glyphData[row][col] >= 2) {
                    return 1;
                }
                return 0;
            // Stored values from 2 upward carry a level: the result is value - 2, but above 10 it
            // is value - 10. For example 5 gives 3 and 13 gives 3.
            case 8:
                {
                    int level;
                    if ((level = glyphData[row][col] - 2) < 0) {
                        return 0;
                    }
                    int extra;
                    if ((extra = glyphData[row][col] - 10) > 0) {
                        return extra;
                    }
                    return level;
                }
            case 11:
                if (glyphData[row][col] >= 11) {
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
    static void setState(int row, int col, byte state, byte level, boolean force) {
        if (state < 8) {
            if (force || glyphData[row][col] < 2) {
                glyphData[row][col] = state;
                return;
            }
        } else {
            if (force || glyphData[row][col] < level) {
                glyphData[row][col] = level;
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
            itemStatus[i] = (byte) colorsC[i][6];
        }
        for (int i = 0; i < glyphData.length; i++) {
            for (int j = 0; j < glyphData[i].length; j++) {
                setState(i, j, (byte) 0, (byte) 0, true);
            }
        }
        for (int i = 0; i < achievementFlags.length; i++) {
            for (int j = 0; j < achievementFlags[i].length; j++) {
                // Rows 0 and 1, and column 0 of every row, start at 2; all other flags start at 0.
                if (i != 0 && i != 1 && j != 0) {
                    achievementFlags[i][j] = 0;
                } else {
                    achievementFlags[i][j] = 2;
                }
            }
        }
        // The first two cells of row 0 start in state 1; every other cell is 0.
        for (int j = 0; j < 2; j++) {
            setState(0, j, (byte) 1, (byte) 0, true);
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
            bonusTimer2 = 8192;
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
                // it is 15 pixels up. Anchor 17 is HCENTER | TOP.
                int rise = (4096 - floatTimers[0]) * 30 / 4096;
                fonts[1].palette = 0;
                drawText(new StringBuffer().append("+").append(rewardValues[floatTypes[0]]).toString(), 1, x,
                        y - rise, 17);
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
}
