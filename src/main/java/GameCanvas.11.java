import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    private static int[] cachedValues;
    static Graphics graphics;
    static byte[] keyFlags;
    static int frameCounter;
    public static MenuInput canvasHelper;
    static int currentState;
    private static int stateCounter;
    static boolean cheatEnabled;
    static int[] menuSelection;
    static boolean[] redrawFlags;
    public static boolean vibrationOn;
    public static boolean vibrationSupported;
    private static int lastKey;
    static int gameMode;
    static byte[][] levelData;
    static int[][] trackData;
    static int score;
    static int gold;
    static int bonusPoints;
    static int currentLevel;
    static int viewX;
    static int viewY;
    static boolean paused;
    static long startTime;
    static long lastTime;
    static Sprite[] fonts;
    private static int[][] particles;
    static boolean fullVersion2;
    private static int selectedIndex;
    private static String[] labels;
    static int[] activeItems;
    private static int[] menuItems;
    private static int[] labelIds2;
    private static int[] optionsMenuItems;
    private static int[] hiScoreTable;
    private static int[] helpMenuItems;
    private static int[] extraMenuItems;
    private static int labelIndex;
    private static boolean inSubMenu;
    private static int[] labelIds3;
    private static int[] bestTimes;
    private static int netState;
    static XPlayerClient scoreBoard;
    private static StringBuffer inputBuffer;
    private static int[] inputState;
    private static String[][] lowerKeyboard;
    private static String[][] upperKeyboard;
    private static String[][] keyboardChars;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int pressReleaseY;
    private static boolean pointerHeld;

    private static void drawMainMenu() {
        int i;
        int dy;
        int itemCount = menuItems.length;
        if (redrawFlags[2]) {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);
            GarageRenderer.drawDialogIcons(FixedMath.getText(2), null);

            fonts[1].setFrame(0);
            drawSprite(289, 1, 120, 10, Graphics.TOP | Graphics.HCENTER);
            dy = 70;

            for (i = 0; i < itemCount; i++) {
                boolean isSelected = i == menuSelection[2];
                if (isSelected && MenuInput.isInputBlocked()) {
                    selectedIndex = i;
                    GarageRenderer.drawLabelBar(graphics, 120, dy, true);
                    fonts[0].setFrame(2);
                } else {
                    GarageRenderer.drawLabelBar(graphics, 120, dy, false);
                    fonts[0].setFrame(0);
                }
                drawSprite(menuItems[i], 0, 120, dy, Graphics.HCENTER | Graphics.VCENTER);
                dy += 30;
            }
            redrawFlags[2] = false;
        }

        boolean handled = false;

        if (updateNavigation(2, itemCount, 11, 12, true)) {
            if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
                redrawFlags[3] = true;
                int sel = menuSelection[2];
                if (sel == 0) {
                    activeItems = labelIds2;
                    labelIndex = 0;
                } else if (sel == 1) {
                    activeItems = optionsMenuItems;
                    labelIndex = 1;
                } else if (sel == 2) {
                    activeItems = hiScoreTable;
                    labelIndex = 6;
                } else if (sel == 3) {
                    activeItems = helpMenuItems;
                    labelIndex = 9;
                } else if (sel == 4) {
                    activeItems = extraMenuItems;
                    labelIndex = 15;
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
            cheatEnabled = true;
        } else if (redrawFlags[2]) {
            redrawFlags[1] = true;
        }
        if (selectedIndex == menuSelection[2]) {
            redrawFlags[2] = true;
        }
    }

    private static void drawSubMenu() {
        int i;
        int dy;
        int itemCount = activeItems.length;
        if (redrawFlags[3]) {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);

            GarageRenderer.drawDialogIcons(FixedMath.getText(2), null);

            fonts[1].setFrame(0);
            drawSprite(300, 1, 120, 10, Graphics.TOP | Graphics.HCENTER);
            dy = 70;
            for (i = 0; i < itemCount; i++) {
                boolean isSelected = i == menuSelection[3];
                if (isSelected) {
                    selectedIndex = i;
                    GarageRenderer.drawLabelBar(graphics, 120, dy, true);
                    fonts[0].setFrame(2);
                } else {
                    GarageRenderer.drawLabelBar(graphics, 120, dy, false);
                    fonts[0].setFrame(0);
                }
                drawSprite(activeItems[i], 0, 120, dy, Graphics.HCENTER | Graphics.VCENTER);
                dy += 30;
            }
            redrawFlags[3] = false;
        }
        boolean handled = false;
        if (updateNavigation(3, itemCount, 11, 12, true)) {
            if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
                labels[2] = FixedMath.getText(activeItems[menuSelection[3]]);
                labelIndex = menuSelection[3] == itemCount - 1 ? 16 : labelIndex + menuSelection[3];
                handled = true;
            }
        } else if (keyFlags[18] < 0) {
            currentState = 63;
            selectedIndex = 0;
            menuSelection[2] = 0;
            redrawFlags[2] = true;
        }
        if (handled) {
            clearTextInput();
            currentState = 24;
            cheatEnabled = true;
            inSubMenu = false;
        }
        if (selectedIndex == menuSelection[3]) {
            redrawFlags[3] = true;
        }
    }

    private static void drawGameOver() {
        if (cheatEnabled) {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);
            drawTextBlock(wrapLines(FixedMath.getText(331) + scoreBoard.getRankTag() + FixedMath.getText(332), 1, 230), 1, 120, 160, 3);
            cheatEnabled = false;
        }
        GarageRenderer.drawDialogIcons(FixedMath.getText(2), FixedMath.getText(1));

        if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
            cheatEnabled = true;
            setState(25);
            System.out.println("AAAAAAAAAAAAAAAAAAA");
        }
        if (keyFlags[18] < 0) {
            cheatEnabled = true;
            setState(24);
        }
    }

    private static void drawScoreTable() {
        GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);
        drawTextBlock(wrapLines(FixedMath.getText(303), 1, 240), 1, 120, 40, 3);

        // the player's own row is added when the player is outside the top ten
        boolean drawMyScore = scoreBoard.getMyScore() > 10;
        int numberOfRecords = scoreBoard.getEntryCount() + (drawMyScore ? 1 : 0);
        // centre the rows vertically, with the header row above them
        int y = 50 + (270 - numberOfRecords * 13) / 2 + 5 - 13;
        if (drawMyScore) {
            --numberOfRecords;
        }
        fonts[0].setFrame(1);
        drawSprite(304, 0, 2, y, 6);
        drawSprite(298, 0, 40, y, 6);
        drawClippedText(FixedMath.getText(299), 0, 118, y, 63, 6);
        drawClippedText(FixedMath.getText(301), 0, 190, y, 47, 6);
        y += 13;
        for (int i = 0; i < numberOfRecords; ++i) {
            int entryScore = scoreBoard.getEntryScore(i);
            if (entryScore == menuSelection[1]) {
                fonts[0].setFrame(2);
            } else {
                fonts[0].setFrame(0);
            }
            drawText(entryScore + "", 0, 2, y, 6);
            drawText(truncateText(scoreBoard.getEntryName(i), 4), 0, 40, y, 6);
            drawText(abbreviate(scoreBoard.getEntryTag(i)), 0, 188, y, 10);
            drawText(Math.min(scoreBoard.getEntryLevel(i), 9999999) + "", 0, 238, y, 10);
            y += 13;
        }
        if (drawMyScore) {
            fonts[0].setFrame(2);
            drawClippedText(scoreBoard.getMyScore() + "", 0, 2, y, 35, 6);
            new Integer(scoreBoard.getMyScore()).toString().length();
            drawText(truncateText(scoreBoard.getRankTag(), 4), 0, 40, y, 6);
            drawText(abbreviate(labels[1]), 0, 188, y, 10);
            drawText(Math.min(scoreBoard.getMyRank(), 9999999) + "", 0, 238, y, 10);
        }

        GarageRenderer.drawDialogIcons((String) null, FixedMath.getText(0));
        cheatEnabled = false;

        if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
            System.out.println("BBBBBBBBBBBB");
            currentState = 24;
            cheatEnabled = true;
            if (fullVersion2) {
                setState(16);
                return;
            }
            menuSelection[1] = 0;
            setState(26);
        }
    }

    private static void updateModeMenu() {
        if (cheatEnabled) {
            setClipRect(0, 0, 240, 320);
            GarageRenderer.drawScreenFrame(graphics, null);
            GarageRenderer.resetLayout();
            GarageRenderer.drawMoneyInfo(graphics);
            GarageRenderer.drawDialogIcons(FixedMath.getText(2), null);
        }
        for (int i = 0; i < 2; ++i) {
            int dy = 145 + i * 30;
            if (menuSelection[1] == i && MenuInput.isInputBlocked()) {
                fonts[1].state = 1;
                GarageRenderer.drawLabelBar(graphics, 120, dy, true);
            } else {
                GarageRenderer.drawLabelBar(graphics, 120, dy, false);
                fonts[1].state = 0;
            }
            drawClippedText(FixedMath.getText(labelIds3[i]), 1, 120, dy, 170, 3);
        }
        if (updateNavigation(1, 2, 11, 12, true) && (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0)) {
            if (menuSelection[1] == 0) {
                labels = null;
                setState(24);
            } else {
                setState(27);
            }
        }
        if (keyFlags[18] < 0) {
            cheatEnabled = true;
            setState(18);
        }
    }

    private static void drawHighScores2() {
        if (cheatEnabled) {
            setClipRect(0, 0, 240, 320);
            GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);
            GarageRenderer.drawDialogIcons(FixedMath.getText(2), null);
            drawTextBlock(wrapLines(FixedMath.getText(296), 1, 235), 1, 120, 30, 3);
            for (int i = 0; i < bestTimes.length; i++) {
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(20, 60 + i * 30, 200, 30);
                drawText((i + 1) + ". ", 1, 40, 75 + i * 30, 6);

                drawText(bestTimes[i] + "", 1, 62, 75 + i * 30, 6);
            }
        }
        if (keyFlags[18] < 0) {
            cheatEnabled = true;
            setState(26);
        }
    }

    // Cuts a name at its '^' marker and replaces its tail with dots, at most 9 characters.
    private static String abbreviate(String string) {
        if (string != null) {
            int delim;
            int len = string.length();
            int idx = string.indexOf(94);
            if (idx < 0) {
                idx = len;
            }
            if (idx > 16) {
                idx = 16;
            }
            char[] nn = string.toCharArray();
            len = delim = idx - 6 > 0 ? idx - 6 : 0;
            while (len > 0) {
                nn[--idx] = '.';
                --len;
            }
            return new String(nn, 0, idx + delim > 9 ? 9 : idx + delim);
        }
        char[] dots = new char[3];
        for (int i = 0; i < dots.length; ++i) {
            dots[i] = 46;
        }
        return new String(dots);
    }

    private static void resetScores2() {
        netState = 0;
        scoreBoard.resetScores();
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
            keyboardChars = upperKeyboard;
            return;
        }
        keyboardChars = lowerKeyboard;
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

    private static int findFreeKeySlot() {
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
        int x = startX = (240 - width >> 1) + width - 42;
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
                    drawText(keyboardChars[row][col], 0, x + (w >> 1), y + 15, 3);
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
        int x = startX = (240 - width >> 1) + width - 42;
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
        vibrate2(lastKey);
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
}
