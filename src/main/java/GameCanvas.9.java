import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    private static final int ENTRY_GRID_CELL = 22;
    private static final int ENTRY_GRID_CELL_PAD = 2;
    private static final int ENTRY_GRID_TOP_Y = 110;
    private static final int ENTRY_FIELD_Y = 70;

    private static int[] scratch;
    static final int[][] colorsA;
    static final int[][] colorsC;

    static boolean confirmOpen;

    static int dialogState;

    static Graphics graphics;

    static byte[] keyFlags;

    static int frameCounter;

    static long elapsedTime;

    static int currentState;

    static int previousState;

    static boolean drawPhase;

    static Sprite cursorSprite;
    static Sprite badgeSprite;

    static byte[] scratchBytes;

    static boolean fullVersion;

    static int[] menuSelection;

    static boolean menuDirty;

    static boolean isPressed;

    static boolean[] activeKeys;

    static int counter;

    private static boolean autoPlay;

    private static boolean allCleared;

    private static boolean menuOpened;

    static int[][] slotState;

    private static long countdown;

    static Sprite[] sprites;

    static Sprite[] fonts;

    static int difficultyLevel;

    private static boolean[] rowDone;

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

    public static boolean autoRace;

    private static boolean hasSave;

    static byte[][] glyphData;

    static int[][] cache;

    private static int shownCount;

    private static int maxCount;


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

        if (drawPhase) {
            pushScreen();
            GarageRenderer.drawMenuScreen(graphics, FixedMath.getString(84), 2, 55, 236, 143, null, null, true, false, false);

            // The rows share the 143-pixel panel evenly, each centred in its band. With 2 rows the
            // bands are 71 pixels and the text sits at y 90 and 161.
            final int spacePerRow = 143 / rowCount;
            int startY = 55 + (spacePerRow >> 1);
            for (int i = 0; i < 10; i++) {
                if (!rowDone[i] && GarageRenderer.isUnlocked(i)) {
                    Sprite s = sprites[21];
                    s.draw(graphics, 3, 50, startY, 0);

                    fonts[0].setPalette(0);

                    final int rpadding = 0;
                    final String pointsText = FixedMath.getString(i + 222);
                    drawText(pointsText, rpadding, 80, startY, 36);

                    fonts[0].setPalette(1);

                    if (slotRewards[i][0] > 0) {
                        // The first reward value is shown in thousands, so a value of 3 is
                        // displayed from 3000.
                        final int shards = slotRewards[i][0] * 1000;
                        final String bonusText = "+" + GarageRenderer.formatNumber(shards);
                        drawText(bonusText, rpadding, 80, startY + 17, 0x24);
                    }
                    if (slotRewards[i][1] > 0) {
                        final int bonusNTRTextValue = slotRewards[i][1];
                        final String bonusNTRText = "x" + bonusNTRTextValue;
                        sprites[24].setPalette(0);
                        sprites[24].draw(graphics, 0, 160, startY + 17, 0);
                        drawText(bonusNTRText, rpadding, 170, startY + 17, 0x24);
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
                pendingExit = false;
            } else {
                pendingExit = true;
            }

            // Marking every unlocked slot as done keeps it off this summary next time.
            for (int i = 0; i < 10; i++) {
                rowDone[i] = GarageRenderer.isUnlocked(i);
            }
            setState(45);
        }

        drawFooter();
    }

    private static void drawCountdown() {
        if (!exitWaiting) {
            if (drawPhase) {
                // Each slot takes two frames. With maxCount 3 the countdown starts at 6, and slots
                // fill when it reaches 4, 2 and 0.
                countdown = maxCount << 1;

                pushScreen();
                GarageRenderer.drawMenuScreen(graphics, FixedMath.getString(82), 2, 28, 236, 197, null, null, true, true, false);

                int bottomTextId = 192;
                fonts[1].setPalette(0);
                drawText(FixedMath.getString(83), 1, 120, 51, 3);
                if (autoPlay) cursorSprite.draw(graphics, 0, 120, 99, 0);
                if (autoPlay) {
                    badgeSprite.draw(graphics, 8 + difficultyLevel, 120, 99, 0);
                    bottomTextId = 191;
                }

                fonts[0].setPalette(0);
                drawText(FixedMath.getString(bottomTextId), 0, 120, 174, 3);
                // Empty slots, filled one by one below
                sprites[24].setPalette(1);
                for (int i = 0; i < 5; i++) {
                    sprites[24].draw(graphics, 0, 88 + (i << 4), 151, 0);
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
                sprites[24].draw(graphics, 0, 88 + (i << 4), 151, 0);
            }
        } else {
            if (pendingExit) {
                pushScreen();
                GarageRenderer.drawMenuScreen(graphics, null, 2, 28, 236, 197, null, null, true, true, false);
                String t = wrapText(FixedMath.getMessage(268), 0, 226);
                drawText(t, 0, 120, 126, 3);
                popScreen();
                pendingExit = false;
            }
            drawBackBuffer();
        }

        // With pendingExit set, the next frame draws message 268 once and clears it, and
        // exitWaiting then holds the screen until a confirm key. Without pendingExit, the game
        // saves and moves on the frame after the skip.
        if (countdown < 0) {
            shownCount = 0;
            if (pendingExit) {
                exitWaiting = true;
            } else if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0 || !exitWaiting) {
                saveGame();
                pendingExit = false;
                exitWaiting = false;
                setState(46);
                needsReload = true;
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
        needsReload = false;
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

        if (!menuOpened) {
            if (autoRace) {
                enterNode(22);
            } else {
                enterNode(0);
            }
            followLink(2);
        }
    }

    private static void drawItemList() {
        if (drawPhase) {
            itemCount2 = 0;
            itemOffset = 0;
            // itemsPerPage is zeroed here and is only recomputed while firstItemRow and
            // firstItemCol are both -1. If they hold any other value on a draw phase, the list
            // closes at once.
            itemsPerPage = 0;

            pushScreen();
            GarageRenderer.drawMenuScreen(graphics, FixedMath.getString(175), 2, 28, 236, 197, null, null, true, true, false);

            fonts[1].setPalette(0);

            if (cache == null) {
                itemCount2 = 0;
            } else {
                for (int row = 0; row < 4; row++) {
                    if (cache[row] != null) {
                        for (int tLen = 0; tLen < cache[row].length; tLen++) {
                            if (cache[row][tLen] != -1) {
                                itemCount2++;
                            }
                        }
                    }
                }
            }
            popScreen();
        }
        if (itemCount2 == 0) {
            openMainMenu();
            return;
        } else {
            if (firstItemRow == -1 && firstItemCol == -1) {
                // The counter jumps to 100 at the first item of the page,
                // so the items counted after it give the page size.
                int firstItem = 0;
                for (int row = 0; row < 4; row++) {
                    if (cache[row] != null) {
                        for (int tLen = 0; tLen < cache[row].length; tLen++) {
                            if (cache[row][tLen] != -1) {
                                firstItem++;
                                if ((firstItem > itemOffset) && (firstItem < 100)) {
                                    firstItemRow = row;
                                    firstItemCol = tLen;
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
            int firstItem = 0;
            for (int row = 0; row < 4; row++) {
                if (cache[row] != null) {
                    for (int tLen = 0; tLen < cache[row].length && firstItem < itemsPerPage; tLen++) {
                        // This row-major comparison skips cells that come before the first item of
                        // the page.
                        if (row >= firstItemRow && (row != firstItemRow || tLen >= firstItemCol)) {
                            if (cache[row][tLen] != -1) {
                                GarageRenderer.drawPartInfo(graphics, firstItem, itemsPerPage, row, tLen);
                                firstItem++;
                            }
                        }
                    }
                    // The inner loop only ends its own row, so this stops the outer loop once the
                    // page is full.
                    if (firstItem >= itemsPerPage) break;
                }
            }
        }
        drawFooter();
        if (needsReload) {
            FixedMath.stopSound(0);
            FixedMath.playSound(9, 0, 1);
            needsReload = false;
        }

        if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
            if ((itemOffset >= itemCount2) || (itemCount2 == 0)) {
                openMainMenu();
                return;
            } else {
                // Next page
                needsReload = true;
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
            fonts[1].mode = 0;
            if (currentState == 15) {
                drawText(wrapText(FixedMath.getMessage(4), 1, 230), 1, 120, 220, 3);
                return;
            }
            drawText(wrapText(FixedMath.getMessage(4), 1, 230), 1, 120, 270, 3);
        }
    }

    private static void drawNameEntry() {
        final int rows = menuLabels.length;
        final int cols = menuLabels[0].length;

        if (drawPhase) {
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
            menuLabels[rows - 2][2] = FixedMath.getString(2);
            menuLabels[rows - 2][cols - 3] = FixedMath.getString(0);

            // Build screen
            pushScreen();
            fonts[1].setPalette(0);
            drawText(FixedMath.getString(81), 1, 120, 45, (1 << 0 | 1 << 4));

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
        final int cXStart = (240 - cWidth >> 1) + cWidth - 20;
        int cX = cXStart;
        int cY = ENTRY_GRID_TOP_Y;
        int wc = 20;

        for (int row = 0; row < rows; row++) {
            for (int col = cols - 1; col >= 0; col--) {
                if (menuLabels[row][col] != null) {
                    if (cursorRow == row && cursorCol == col) {
                        graphics.setColor(0x183038);
                        graphics.fillRect(cX, cY, wc, 24);
                    }
                    fonts[0].setPalette(0);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(cX, cY, wc - 1, 23); // Button rect
                    drawText(menuLabels[row][col], 0, cX + (wc >> 1), cY + 12, 3);
                    wc = 0;
                } else {
                    // An empty cell adds its 20 pixels plus the 2-pixel gap to wc, so the next key
                    // drawn spans it. One empty cell gives a 42-pixel key.
                    wc += 2;
                }
                cX -= ENTRY_GRID_CELL;
                wc += ENTRY_GRID_CELL - 2;
            }
            cX = cXStart;
            wc = 20;
            cY += 26;
        }

        // draw Player Name
        fonts[1].setPalette(0);
        drawText(playerName, 1, 120, ENTRY_FIELD_Y, (1 << 0 | 1 << 4));
        // Draw blinking cursor
        if (playerName.length() < 8 && (frameCounter % 10) < 5) {
            // measure reports the width only through Sprite.lastWidth, so it has to be read right
            // after this call.
            fonts[1].measure(playerName, 0, playerName.length());
            final int nameWidth = Sprite.lastWidth;
            int L_IY_tmp = (240 - nameWidth >> 1) + nameWidth + 2;
            int uYi_tmp = 20;
            // An empty name centres the cursor at x 120 instead of placing it after the text.
            if (nameWidth <= 0) {
                L_IY_tmp = 120;
                uYi_tmp = 1 << 0 | 1 << 4;
            }
            drawText("_", 1, L_IY_tmp, ENTRY_FIELD_Y, uYi_tmp);
        }

        GarageRenderer.drawDialogIcons(FixedMath.getString(2), FixedMath.getString(1));
        if (keyFlags[19] < 0 || keyFlags[15] < 0 || keyFlags[6] < 0) {
            final String selected = menuLabels[cursorRow][cursorCol];
            final int nameLength = playerName.length();

            if (selected.equals(FixedMath.getString(0))) {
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
            } else if (selected.equals(FixedMath.getString(2))) {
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

        // The scan is row-major over colorsA.length rows and the first 5 columns, and the first
        // match wins.
        for (int i = 0; i < colorsA.length && !unlocked; i++) {
            for (int j = 0; j < 5 && !unlocked; j++) {
                if (glyphData[i][j] != 0 && slotState[i][j] == -1) {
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
}
