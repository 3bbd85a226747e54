import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static int[] intBuffer;
    static final int[] mainMenuIds;
    private static int[] mainMenuIcons;
    static final int[][] layoutTable;
    static final int[][] paramTable;
    static Graphics graphics;
    static byte[] keyFlags;
    static int prevState;
    static int stateTicks;
    static int currentState;
    static int timer;
    static boolean cheatEnabled;
    static boolean trialAdded;
    static boolean followTarget;
    private static boolean blockInput;
    static int stateCounter;
    static int[] menuSelection;
    static boolean isPressed;
    static boolean[] refreshFlags;
    static byte[] cellTypes;
    static int gameMode;
    private static int[] speedTable;
    private static boolean autoPlay;
    static boolean active;
    static int[] counters;
    static boolean stateFlag;
    static int scrollOffset;
    static int extraCounter;
    static int[][][] boardMap;
    static int dropTimer;
    static boolean animating;
    static boolean soundOn;
    public static boolean vibrationSupported;
    static int bestScore;
    static int levelPoints;
    static int coinTotal;
    static int bonusPoints;
    static int timePoints;
    static int tilePoints;
    static boolean timerRunning;
    static long lastTime;
    static GameFont[] fonts;
    private static int distanceMarks;
    static Actor player;
    static int difficultyLevel;
    static int frameNo;
    private static boolean[] rowDone;
    private static int[][] slotRewards;
    private static int[] speedSteps;
    private static int[][] bonusTable;
    static byte[][] glyphData;
    static int[][] cache;
    private static int[][] scoreRows;
    static boolean fullVersion;
    private static int selectedIndex;
    private static int[] menuIds;
    private static String[] labels;
    private static String username;
    private static String password;
    private static boolean m_bConnected;
    private static int[] MAX_STRINGS;
    private static String[] labels2;
    private static short[] shortCodes;
    private static int index;
    private static String hiddenLabel;
    private static int netStep;
    private static int netStatus;
    static ScoreClient scoreBoard;
    private static StringBuffer inputBuffer;
    private static int[] inputState;
    private static char[][] charTable;
    private static String[][] activeKeyboard;

    /**
     * Tuning menu. While cheatEnabled is set the whole screen is drawn; otherwise only the
     * selected and previously selected rows are repainted. keyFlags[18] below leads to state 51.
     */
    private static void updateMenu() {
        if (cheatEnabled) {
            if (trialAdded || followTarget || blockInput) {
                menuSelection[1] = 0;
                menuSelection[0] = 0;
            }
            refreshFlags[0] = true;
            for (int i = 0; i < mainMenuIcons.length; i++) {
                mainMenuIcons[i] = i + 22;
            }
        }

        if (cheatEnabled) {

            if (trialAdded || followTarget && timer >= 55) {
                renderScene();
            }

            setClipRect(0, 0, 240, 320);
            graphics.setColor(0);
            fillClippedRect(0, 0, 240, 320);
            GarageRenderer.drawHeader(graphics, GameData.getString(3));

            fonts[1].setPalette(0);
            drawSprite(3, 1, 120, 9, 3);

            // slot 3 is skipped when vibration is not supported
            int i = 0;
            int j = 0;
            while (i < 7) {
                if (!vibrationSupported && i == 3) {
                    j = i - 1;
                } else {
                    // Without vibration, j drops back by one at slot 3, so slots 4 to 6 draw one
                    // row higher. Row j sits at y = 79 + j * 31, so slot 4 lands at 172.
                    GarageRenderer.drawTuningSlot(33 + (j + 1) * 31 + 15, i);
                }
                i++;
                j++;
            }

            refreshFlags[0] = false;
        } else if (refreshFlags[0] ||
                MenuInput.pressed)
        {

            System.out.println("s_menuSel[" + 0 + "]:" + menuSelection[0]);
            int slot = menuSelection[0];
            // The same one-row shift as in the full draw keeps the selected slot where it was
            // drawn.
            if (!vibrationSupported && menuSelection[0] >= 3) {
                slot--;
            }

            GarageRenderer.drawTuningSlot(33 + (slot + 1) * 31 + 15, menuSelection[0]);

            if (menuSelection[0] != menuSelection[1]) {
                int oldY = 33 + (menuSelection[1] + 1) * 31 + 15;
                setClipRect(0, 0, 240, 320);
                GarageRenderer.drawTuningSlot(oldY, menuSelection[1]);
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

        if (updateNavigation(0, mainMenuIds.length, 11, 12, true)) {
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
        GameData.setVolume(0, soundOn ? 100 : 0);
    }

    private static void shiftImagePixels(Image a_image, int[] a_pixelsBuffer, int a_imageWidth, int a_screenWidth, int a_height, int a_yOffset, int a_numColumns, int a_numRows)
    {/*--------8o-------------------------------------------------------
      8o    Copy pixels to buffer and widen every row to a_screenWidth,
      8o    pushing the pixels to the right.
      8o--------------------------------------------------------------*/
        int i;
        int l_yOffset, l_xOffset;

        a_image.getRGB(a_pixelsBuffer, 0, a_numColumns, 0, 0, a_numColumns, a_numRows);

        l_xOffset = (a_screenWidth - a_numColumns);
        i = (l_xOffset * a_numRows);
        // A zero l_xOffset means the widths already match, and zero rows means nothing to move.
        // Either way the buffer stays as read.
        if (i == 0)
        {
            return;
        }

        // Move lines to the right, clearing the pixels they leave behind
        for (int j = (a_numRows - 1); j >= 0; j--)
        {
            // Rows are moved from the bottom up because each destination lies at or past its
            // source. Going top down would overwrite rows not yet copied.
            i -= l_xOffset;

            l_yOffset = j * a_numColumns;

            for (int k = 0; k < a_numColumns; k++)
            {
                // Row j lands at j * a_screenWidth, since i equals j * l_xOffset here. With 200
                // columns on a 240 screen, row 2 moves from 400 to 480, so the buffer must hold
                // a_numRows * a_screenWidth ints.
                a_pixelsBuffer[l_yOffset + i + k] = a_pixelsBuffer[l_yOffset + k];
                a_pixelsBuffer[l_yOffset + k] = 0;
            }
        }
    }

    private static void setDropModeFromPhase() {
        player.x = (frameNo + 1);

        // Modes not listed keep their difficultyLevel. For modes 1 and 6, speedTable needs an
        // entry for every value randomRange(0, 3) returns.
        if (gameMode == 0 ||
                gameMode == 3 ||
                gameMode == 4 ||
                gameMode == 2)
        {
            difficultyLevel = (byte) GameData.randomRange(0, 3);
        } else
        if (gameMode == 5)
        {
            difficultyLevel = 0;
        } else
        if (gameMode == 1 ||
                gameMode == 6)
        {
            difficultyLevel = 0;
            distanceMarks = speedTable[GameData.randomRange(0, 3)];
        }
    }

    /**
     * Modes 1 and 6 leave difficultyLevel unchanged here and only clear distanceMarks.
     */
    private static void setDropModeAlt() {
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

    private static void updateAutoPlay() {
        if (autoPlay) {
            int points = GarageRenderer.getTotalPoints();

            int targetCol = -1;

            byte val = cellTypes[1];
            // Columns 2 onward of this glyph row are set only when its first two values both
            // exceed 10.
            if (glyphData[val][0] > 10 &&
                    glyphData[val][1] > 10) {
                for (int j = 2; j < glyphData[val].length; j++) {
                    setTile(val, j, (byte) 1, (byte) 0, false);
                }
            }

            // first bonus entry whose tile is still set
            for (int i = 1; i < bonusTable.length; i++)
            {
                // The search starts at 1, so bonusTable[0] is never chosen.
                if (checkTile(bonusTable[i][0],
                        0,
                        (byte) 0) == 1) {
                    targetCol = i;

                    break;
                }
            }

            // bonusTable[x][1] is the number of points needed for the entry
            if (targetCol > 0 && points >= bonusTable[targetCol][1]) {

                for (int i = 0; i < 2; i++) {
                    setTile(bonusTable[targetCol][0],
                            i, (byte) 1, (byte) 0, false);
                }

                storeRecentValue(0, bonusTable[targetCol][0]);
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
            bestScore += coinTotal;
        }

        for (int i = 0; i < 10; i++) {

            if (!rowDone[i] && GarageRenderer.isUnlocked(i) && slotRewards[i][0] > 0)
            {
                // Each qualifying slot adds its reward times 1000, so 3 gives 3000. rowDone is not
                // set here, so every call adds it again.
                bestScore += (slotRewards[i][0] * 1000);
            }
        }

        if (autoPlay) {
            GarageRenderer.checkUnlockAchievements();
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
    static void storeRecentValue(int slot, int value)
    {
        if (cache == null) {
            cache = new int[5][];
        }

        if (cache[slot] == null) {
            cache[slot] = new int[10];
            for (int i = 0; i < cache[slot].length; i++) {
                cache[slot][i] = -1;
            }
        }

        // put the value into the first free entry
        for (int i = 0; i < cache[slot].length; i++) {
            if (cache[slot][i] == -1) {
                cache[slot][i] = value;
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

    private static void updateTitle()
    {/*--------88-------------------------------------------------------
          88    Draws the title text once and leaves when the user
          88    presses the left soft key.
          88--------------------------------------------------------------*/
        if (cheatEnabled)
        {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);
            GarageRenderer.drawDialogIcons(GameData.getString(2), null);

            measureText(wrapText(GameData.getString(310), 1, 235), 1, 120, 100, 3);

            cheatEnabled = false;
        }

        if (keyFlags[18] < 0)
        {
            // Re-arms cheatEnabled so state 18 draws in full on its first frame.
            cheatEnabled = true;
            setState(18);
        }
    }

    private static void updateLoginMenu() {
        if (cheatEnabled)
        {
            labels = null;
            // Failures while stopping or releasing sound 0 are ignored so the screen still opens.
            try {
                GameData.stopSound(0);
                GameData.releaseSound(0);
            } catch (Exception e) {}

            GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);
            measureText(wrapText(GameData.getString(313), 1, 240), 1, 120, 53, 3);

            menuSelection[1] = 0;

            refreshFlags[1] = true;
            cheatEnabled = false;
            labels = null;
        }

        if (refreshFlags[1] ||
                MenuInput.pressed) {
            setClipRect(0, 0, 240, 320);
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

                drawSprite(i == 0 ? 15 : 16, 1, 120, y, 3);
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

        if (selectedIndex == menuSelection[1])
        {
            refreshFlags[1] = true;
        }
    }

    // maps the selection to an entry index, skipping entries 3 and 5
    private static int findSelectedIndex(int startFrom, int round, int maxOverIndex) {
        int idx = menuSelection[1];

        int stepCounter = 0;
        int index = 0;
        while (index <= idx) {
            if (stepCounter == 3 || stepCounter == 5) {
                --index;
            }
            ++index;
            ++stepCounter;
        }
        --stepCounter;
        // Visible rows 0 to 2 map to themselves, row 3 to entry 4 and row 4 to entry 6.
        return stepCounter;
    }

    private static void updateNameEntry() {
        if (cheatEnabled)
        {
            GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);

            menuSelection[1] = 0;

            refreshFlags[1] = true;
            refreshFlags[2] = true;
            cheatEnabled = false;
            selectedIndex = 0;

            if (labels == null) {
                labels = new String[3];
                for (int i = 0; i < labels.length; i++) {
                    labels[0] = "GUEST";
                    labels[1] = "1234567890";
                    index = 0;
                    labels[i] = GameData.getString(MAX_STRINGS[0]);
                }
            }

            // These keep the opening values so an emptied field can be restored when text entry
            // ends.
            username = labels[0];
            password = labels[1];
            m_bConnected = false;
        }

        int length = menuIds.length;
        if (!fullVersion)
        {
            // The trial hides entries 3 and 5, so it has two fewer visible rows.
            length -= 2;
        }

        if (refreshFlags[1])
        {
            measureText(wrapText(GameData.getString(297), 1, 235), 1, 120, 30, 3);

            int y = 85;

            GameData.getString(1);
            if (!fullVersion) {
                GameData.getString(2);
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
                        drawText(GameData.getString(menuIds[j]), 0, 70, y, 3);
                    } else {
                        drawSprite(menuIds[j], 0, 120, y, 3);
                    }

                    if (j < labels.length) {
                        if (j == 2) {
                            drawClippedText(labels[j], 0, 175, y, 86, 3);
                        } else {
                            drawClippedText(labels[j], 0, 175, y, 90, 3);
                        }
                    }

                    if (j == 3 && fullVersion) {
                        drawText("" + coinTotal, 0, 175, y, 3);
                    }

                    y += 30;
                }
                j++;
            }

            if (!fullVersion) {
                GarageRenderer.drawDialogIcons(GameData.getString(2), null);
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
                resetInput();
                beginTextInput(labels[0], 8, 0);
                currentState = 61;
            } else if (choice == 1) {
                resetInput();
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

        // While the highlighted row is still the selection, the list is redrawn every frame.
        if (selectedIndex == menuSelection[1])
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
            GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);
            measureText(wrapText(GameData.getString(288), 1, 240), 1, 120, 160, 3);
            refreshFlags[2] = false;
        }

        GarageRenderer.drawDialogIcons(GameData.getString(2), GameData.getString(1));

        if (m_bConnected)
        {
            // The flag is set and then read at once, so while connected this screen is redrawn
            // every frame.
            refreshFlags[3] = true;

            int step = netStep;

            if (refreshFlags[3])
            {
                int l_rightButton = -1;
                if (step == -1)
                {
                    l_rightButton = 0;
                }

                GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);
                GarageRenderer.drawDialogIcons(null, (l_rightButton != -1) ? GameData.getString(0) : null);

                if (step != -1)
                {
                    fonts[1].setPalette(0);
                    measureText(wrapText(GameData.getString(305), 1, 240), 1, 120, 160, 3);
                }
                else
                {
                    int statusString = 306;
                    if (netStatus == -2) {
                        statusString = 307;
                    } else if (netStatus == 5) {
                        statusString = 308;
                        labels[0] = scoreBoard.getNickname();
                    }

                    String s = GameData.getString(statusString);
                    if (statusString == 306) {
                        // The generic failure text gets the status code appended, e.g. " (3)".
                        s = new StringBuffer().append(s).append(" (").append(netStatus).append(")").toString();
                    } else if (statusString == 308) {
                        // put the nickname in place of the first "%"
                        String name = labels[0];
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

                    measureText(wrapText(s, 1, 240), 1, 120, 160, 3);
                }

                refreshFlags[3] = false;
            }

            // Even steps send a request and move to the odd step after it; odd steps poll below.
            // The chain runs 0 login, 2 highscore, 6 rank list, 8 results, and -1 is the error
            // screen.
            if (step == 0)
            {
                // getLabel yields hiddenLabel when index is outside labels2, so the id always has
                // a part after "^".
                String accountId = labels[1] + "^" + getLabel(index, true);
                scoreBoard.setUserId(accountId);
                String nickname = labels[0];
                scoreBoard.setNickname(nickname);
                scoreBoard.setPlayerName(accountId);
                scoreBoard.sendLogin(null);

                netStep = 1;
            }
            else
            if (step == 2)
            {
                int scoreID = coinTotal;
                if (!fullVersion) {
                    // The trial reports 0 instead of coinTotal.
                    scoreID = 0;
                }
                scoreBoard.sendHighscore(scoreID, shortCodes[index], 1);

                netStep = 5;
            }
            else
            if (step == 6)
            {
                scoreBoard.sendRankGet(shortCodes[index], 10, 1, 0);

                netStep = 7;
            }
            else
            if (step == 8)
            {
                resetScores();

                menuSelection[1] = scoreBoard.getMyScore();

                // A match between the own nickname and the rank tag leads to state 25, anything
                // else to 28.
                if (labels[0].equals(scoreBoard.getRankTag())) {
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
                        scoreBoard.parseHttpResponse();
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
                resetScores();
                currentState = 24;
                cheatEnabled = true;
            }
            return;
        }

        // Before connecting, any of keys 15, 19 and 6 starts the chain on the next frame.
        if (keyFlags[15] < 0 || keyFlags[19] < 0 || keyFlags[6] < 0) {
            m_bConnected = true;
        }

        if (keyFlags[18] < 0) {
            currentState = 24;
            cheatEnabled = true;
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
            GarageRenderer.drawBorderedBox(graphics, 0, 0, 240, 320, false);
            GarageRenderer.drawDialogIcons(GameData.getString(2), GameData.getString(1));

            int label = 298;

            // The shift binds after the subtraction, so the whole free height is halved. Four
            // keyboard rows give (320 - 154) >> 1 = 83, and the keyboard then starts 28 + 6 px
            // lower, at 117.
            int y = 320 - (28 + (activeKeyboard.length * 32 - 2)) >> 1;

            if (currentState == 62) {
                label = 299;
            }

            fonts[1].setPalette(0);
            drawSprite(label, 1, 120, 10, 3);

            str = inputBuffer.toString();

            fonts[0].setPalette(1);
            int yoff = 5;
            if (currentState == 62) yoff = 30;
            drawText(str, 0, 120, yoff + 24, 3);

            // blinking pending character behind the text
            boolean invert = inputState[4] % 500 < 250;

            if (invert) {
                fonts[0].measureString(str, 0, str.length());
                int xoff = fonts[0].metrics[3];
                int width;

                // An odd width loses half a pixel when centred, so the pending character moves one
                // pixel right to stay flush with the text.
                if (((width = GameFont.textWidth) % 2) != 0) {
                    xoff++;
                }

                fonts[0].setPalette(0);
                // Addition binds before the shift, so x is (width + 240) / 2, the right edge of
                // the text centred on 120. A 50 px wide text puts the pending character at 145
                // plus xoff.
                drawText("" + (char) inputState[2], 0, (width + 240 >> 1) + xoff, yoff + 24, 6);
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
            boolean check = false;

            int type = readKeypadKey();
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

            boolean autoShift = inputState[2] != 0;
            // maxLen is 1 while another character fits. With cap 8, seven typed plus one pending
            // gives 0.
            int maxLen = (inputState[0] < 0 || length < inputState[0]) ? 1 : 0;
            if (type != -1)
            {
                if (mode == 1) {
                    // In numeric mode the key value is the digit itself, so key 0 types '0'.
                    char c = (char) ('0' + (char) type);   // num only
                    if (maxLen == 1) {
                        inputBuffer.append(c);
                        check = true;
                    }
                }
                else if (type > 0)
                {
                    // Key 0 has no letters; keys 1 and up index charTable from 0.
                    type -= 1;
                    if ((type == inputState[5]) && autoShift)
                    {
                        // same key again: next character on that key
                        inputState[6]++;
                        // Wraps back to the first character after the last one on the key.
                        inputState[6] %= charTable[type].length;
                        check = true;
                    }
                    else if (maxLen == 1)
                    {
                        // a different key ends the pending character
                        if (type != inputState[5])
                        {
                            commitChar();
                        }

                        inputState[5] = type;
                        inputState[6] = 0;
                        check = true;
                    }

                    if (check)
                    {
                        if (!autoShift)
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
                check = true;
            }

            if (check)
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

                if (str == null) {
                    str = inputBuffer.toString();
                }

                if (currentState == 61) {
                    labels[0] = str;
                } else {
                    labels[1] = str;
                }

                // An emptied field falls back to the value saved when the entry screen opened.
                if (labels[0].equals("")) {
                    labels[0] = username;
                }

                if (labels[1].equals("")) {
                    labels[1] = password;
                }
            }
        }

        if (exit == 1)
        {
            clearTextInput();
            currentState = 24;
            cheatEnabled = true;
            return;
        }

        if (refreshFlags[2]) {
            refreshFlags[1] = true;
        }
    }

    /**
     * Any failure reading labels2, such as an index out of range, yields hiddenLabel.
     */
    private static String getLabel(int a_index, boolean hide)
    {
        try {
            return labels2[a_index];
        } catch (Exception e) {
            return hiddenLabel;
        }
    }
}
