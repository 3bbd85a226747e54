/*
 * Turns pointer events into the game's key presses and menu selections. The pointer callbacks only
 * record the latest position and event kind. Each call to update rebuilds the touch layout when
 * the screen changes, then matches the recorded event against two things: a static table of key
 * regions, which call game.keyPressed and keyReleased directly, and a list of button rectangles,
 * which write the chosen row into GameCanvas through applyResult and then press a key. That key
 * press happens at once or after a countdown, and update does nothing else while the countdown
 * runs. A key pressed from a tap is released on the following update, and that release also clears
 * the spent pointer event; create must have run before update, which sends keys through the canvas
 * it stores.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Only one instance is ever built, by create. The region table, the deferred-press fields and the
 * press latch are static, so the static query methods can read them without an instance.
 */
final class MenuInput {

    // ── State ──
    private int lastScreen = -1;
    /**
     * A value other than -1 in either of these key fields makes the next update count as a screen
     * change. That update then puts the field back to -1.
     */
    private int lastPressedKey = -1;
    private int lastReleasedKey = -1;
    /**
     * Result of the last change check. Each handler rebuilds its layout on the update where this
     * is true.
     */
    private boolean screenChanged = true;

    /**
     * One flag per keyRegions entry, by the same index. A set flag makes the next update send
     * keyReleased for that entry's key code, so a press caused by a tap lasts exactly one update.
     */
    private boolean[] keyHeld = new boolean[14];

    // Deferred key press fired a few updates after a button tap
    public static boolean holdActive = false;
    /**
     * Countdown for the deferred press. update decrements it and fires the key once it drops below
     * zero, and isInputBlocked flashes on its parity.
     */
    private static int holdFrames = -1;
    /**
     * Delay, in updates, that is copied into holdFrames when a button is released. 0 makes buttons
     * press their key at once; screens set it while building a layout, and resetPointer sets it
     * back to 0.
     */
    private static int holdLength = 0;
    /**
     * Key code of the button that started the countdown.
     */
    private static int deferredKeyCode = -1;

    // ── Init flag ──
    private boolean initPending = false;

    // ── Button registry ──
    private int buttonCount;
    /**
     * Five ints per button (x, y, width, height, keyCode) packed back to back, so the 500 slots
     * fit the 100 buttons that addButton allows. Only the first buttonCount entries are live, and
     * the registration order is the row index passed to applyResult.
     */
    private int[] buttonRects = new int[500];

    // Set while the pointer is pressing a button
    private static boolean pressLatched = false;

    private int[] scratch = new int[60];
    private int menuStep = 0;
    private int selectedIndex = -9999;
    private boolean needsPaint = false;
    /**
     * Soft key choices made by the current screen through setSoftKeys. They take effect only when
     * updateSoftKeys turns them into regions 12 and 13.
     */
    private boolean showRightSoftkey = false;
    private boolean showLeftSoftkey = false;
    /**
     * When true, updateSoftKeys puts the left soft key region in the top-left corner instead of
     * along the bottom. It stays set until an updateSoftKeys call runs with the left soft key off.
     */
    private boolean altSoftkeyLayout = false;
    /**
     * itemCount seen by the slot screen at its last check. A difference forces one more layout
     * rebuild there.
     */
    private int lastItemCount = 0;

    /**
     * Canvas that receives every key press and release made here. It is set by the constructor and
     * held statically.
     */
    private static GameCanvas game;
    private static MenuInput instance;

    /**
     * Latest pointer position. After a reset it is -9999, which lies outside every region and
     * button registered here.
     */
    private int pointerX = -9999;
    private int pointerY = -9999;
    /**
     * Kind of the latest pointer event (one of the PE values), or -1 once spent; dispatchPointer
     * and hitTestButtons do nothing while it is -1. A press or drag does not clear itself, so it
     * keeps being matched on later updates until a release, a fired key or a reset clears it.
     */
    private int pointerEvent = -1;

    // Pointer event kinds stored in pointerEvent
    private static final int PE_PRESS = 0;
    private static final int PE_RELEASE = 1;
    private static final int PE_DRAG = 2;

    // ── Key region map (14 entries) ──
    // Layout: {x, y, width, height, keyCode, state, type}
    // state: 0=off, 1=normal, 2=pressed
    // type:  0=held while touched, 1=fires on release, 2=fires on drag
    private static int[][] keyRegions;
    static {
        // Entries 0 to 9 are the digit keys in order, so an index equals its digit. 10 and 11 are
        // pound and star, and 12 and 13 carry the codes 21 and 22 that the soft key regions use.
        // Every entry starts off (state 0) with no area until a screen calls setKeyRegion.
        keyRegions = new int[][] {
            {-1, -1, -1, -1, Canvas.KEY_NUM0, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM1, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM2, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM3, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM4, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM5, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM6, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM7, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM8, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM9, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_POUND, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_STAR, 0, 0},
            {-1, -1, -1, -1, 21, 0, 0},
            {-1, -1, -1, -1, 22, 0, 0}
        };
    }

    // ── Pointer events ──
    final void onPointerDragged(int x, int y) {
        // Each pointer callback only records the event; matching against regions and buttons waits
        // for the next update. A newer event of any kind overwrites one that has not been
        // processed yet.
        int[] pt = makePoint(x, y);
        pointerX = pt[0];
        pointerY = pt[1];
        pointerEvent = PE_DRAG;
        // On state 6 the painter also gets the event directly, and update still processes the
        // recorded event.
        if (GameCanvas.currentState == 6) {
            MenuPainter.pointerDragged(pointerX, pointerY);
        }
    }

    final void onPointerReleased(int x, int y) {
        // Same recording as the drag callback, marked as a release.
        int[] pt = makePoint(x, y);
        pointerX = pt[0];
        pointerY = pt[1];
        pointerEvent = PE_RELEASE;
        if (GameCanvas.currentState == 6) {
            MenuPainter.pointerReleased(pointerX, pointerY);
        }
    }

    final void onPointerPressed(int x, int y) {
        // Same recording as the drag callback, marked as a press.
        int[] pt = makePoint(x, y);
        pointerX = pt[0];
        pointerY = pt[1];
        pointerEvent = PE_PRESS;
        if (GameCanvas.currentState == 6) {
            MenuPainter.pointerPressed(pointerX, pointerY);
        }
    }

    // ── Value setter — sets result for current screen ──
    private static void applyResult(int value) {
        // Maps a button's registration index to the game's menu state. It switches on the raw
        // currentState, not on the grouped screen that update uses for layouts.
        switch (GameCanvas.currentState) {
            case 52: {
                GameCanvas.menuSelection[0] = value;
                GameCanvas.refreshFlags[0] = true;
                break;
            }
            case 16: {
                // value is a visible row; scrollOffset scrolls the list and the modulo wraps it. For
                // example, offset 5, row 3 and 7 items gives 1. The selected list must not be
                // empty, or the modulo throws ArithmeticException.
                GameCanvas.menuSelection[0] = (GameCanvas.scrollOffset + value)
                        % (GameCanvas.igpAvailable
                                ? GameCanvas.isTrialMode() ? GameCanvas.menuExtendedIgp.length : GameCanvas.menuDefaultIgp.length
                                : GameCanvas.isTrialMode() ? GameCanvas.menuExtended.length : GameCanvas.menuDefault.length);
                GameCanvas.refreshFlags[0] = true;
                break;
            }
            // Some states store only the selection and leave refreshFlags untouched.
            case 63: {
                GameCanvas.menuSelection[2] = value;
                break;
            }
            case 65: {
                GameCanvas.menuSelection[2] = value;
                break;
            }
            case 64: {
                GameCanvas.menuSelection[3] = value;
                break;
            }
            case 33: {
                GameCanvas.menuSelection[3] = value;
                break;
            }
            case 17:
            case 18:
            case 19:
            case 53: {
                GameCanvas.menuSelection[1] = value;
                GameCanvas.refreshFlags[1] = true;
                break;
            }
            case 54: {
                GameCanvas.menuSelection[1] = value;
                GameCanvas.refreshFlags[1] = true;
                break;
            }
            case 22: {
                GameCanvas.menuSelection[1] = value;
                break;
            }
            case 24: {
                GameCanvas.menuSelection[1] = value;
                break;
            }
            case 26: {
                GameCanvas.menuSelection[1] = value;
                break;
            }
            case 30: {
                // menuDepth must be a valid index into both menuSelection and refreshFlags.
                GameCanvas.menuSelection[GameCanvas.menuDepth] = value;
                GameCanvas.refreshFlags[GameCanvas.menuDepth] = true;
                break;
            }
            case 35: {
                if (GameCanvas.confirmOpen) {
                    // In prompt mode the button index becomes a dialog state that starts at 1: the
                    // first button gives 1, the second gives 2.
                    GameCanvas.dialogState = value + 1;
                    break;
                } else {
                    // menuDepth + 1 must be a valid index into menuSelection.
                    if (GameCanvas.itemStatus[GameCanvas.menuSelection[GameCanvas.menuDepth]] == 2) {
                        GameCanvas.menuSelection[GameCanvas.menuDepth + 1] = value;
                        break;
                    }
                }
                break;
            }
            case 38: {
                if (GameCanvas.confirmOpen) {
                    GameCanvas.dialogState = value + 1;
                    break;
                }
                break;
            }
            case 42: {
                GameCanvas.menuSelection[2] = value;
                GameCanvas.refreshFlags[2] = true;
                break;
            }
            case 28: {
                // Only the refresh flag is raised; the index itself is not stored for this state.
                GameCanvas.refreshFlags[0] = true;
                break;
            }
            default: {
                // States not listed write the index to slot 0 and flag slot 0.
                GameCanvas.menuSelection[0] = value;
                GameCanvas.refreshFlags[0] = true;
                break;
            }
        }
    }

    // ── Create a simple int[2] point ──
    private static int[] makePoint(int x, int y) {
        // A fresh array is made on each call, and the caller reads it once.
        int[] pt = new int[2];
        pt[0] = x;
        pt[1] = y;
        return pt;
    }

    // ── Public API ──
    /**
     * True while a tapped button is being pressed, and on every other update while its key press
     * is pending, so the tapped row flashes until the key fires.
     */
    public static boolean isInputBlocked() {
        // Example: with holdLength 6 the countdown shows 6, 5, 4, 3, 2, 1, 0. This reports true at
        // 5, 3 and 1 and false at the even values, then holdActive goes false when the key fires.
        if (holdActive && holdFrames % 2 != 0) return true;
        // Outside a countdown, only the press latch counts.
        return (pressLatched);
    }

    // ── Reset pointer ──
    private void resetPointer() {
        // Forgets the pointer and cancels any deferred press that has not fired. It leaves
        // pressLatched and the region states as they are.
        pointerY = -9999;
        pointerX = -9999;
        pointerEvent = -1;
        holdActive = false;
        holdFrames = -1;
        holdLength = 0;
        deferredKeyCode = -1;
    }

    // ── Main update ──
    public final void update() {
        // The order of steps matters. A pending deferred press blocks everything else; then keys
        // tapped on the previous update are released; then the screen check may reset the layout;
        // and only after that are regions and buttons matched, so a newly entered screen's layout
        // is built before the pointer is tested against it.
        int currentScreen;

        // Fire the pending key press once the delay runs out
        if (holdActive) {
            // Example: holdFrames set to 6 by a release fires on the seventh update after it, with
            // 5 down to 0 shown on the updates in between.
            holdFrames--;
            if (holdFrames < 0) {
                holdActive = false;
                // Marking the key held makes the next update send its release.
                game.keyPressed(deferredKeyCode);
                markKeyDown(deferredKeyCode);
            }
            // Returning here skips the screen check and all pointer matching for the whole
            // countdown.
            return;
        }

        // Release keys pressed on the previous update
        for (int i = 0; i < keyHeld.length; i++) {
            if (keyHeld[i]) {
                // keyRegions[i][4] is the same code that markKeyDown matched, so the press and the
                // release carry the same key.
                game.keyReleased(keyRegions[i][4]);
                // Clearing the event drops the release that caused the tap, so that release is not
                // matched a second time.
                pointerEvent = -1;
                keyHeld[i] = false;
            }
        }

        // Check if screen changed
        boolean dirty = false;
        // Several states share one layout: the first group is handled as screen 15, and 33 and 73
        // are handled as screen 33. Moving between states of one group is therefore not a screen
        // change.
        switch (GameCanvas.currentState) {
            case 15:
            case 43:
            case 44:
            case 45:
            case 46:
            case 72:
                currentScreen = 15; break;
            case 33:
            case 73:
                currentScreen = 33; break;
            default:
                currentScreen = GameCanvas.currentState; break;
        }
        if (currentScreen != lastScreen) {
            lastScreen = currentScreen;
            dirty = true;
        }
        // A pending value in either key field also forces the reset below.
        if (-1 != lastPressedKey) {
            lastPressedKey = -1;
            dirty = true;
        }
        if (-1 != lastReleasedKey) {
            lastReleasedKey = -1;
            dirty = true;
        }

        screenChanged = dirty;

        // On screen change, reset
        if (screenChanged) {
            // The reset cancels any deferred press, drops all buttons, turns both soft keys off
            // and switches every region off. Each screen so starts from an empty layout and
            // registers only what it needs.
            resetPointer();
            buttonCount = 0;
            menuStep = 0;
            setSoftKeys(false, false);
            clearAllKeyStates();
        }

        // ── Per-screen handlers ──
        switch (lastScreen) {

            // Each handler has one shape: build the layout once, on a change or a pending rebuild,
            // then match the pointer. This one registers only the two soft keys.
            case 28: {
                // initPending is cleared first, so one request causes exactly one rebuild.
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, true);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 24: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // The full version gets six rows and no soft key. Otherwise there are four
                    // rows and the right soft key.
                    if (GameCanvas.fullVersion)
                        setSoftKeys(false, false);
                    else
                        setSoftKeys(true, false);
                    if (GameCanvas.fullVersion)
                        for (int i = 0; i < 6; i++) {
                            // Rows are 30 pixels apart from y 70: 70, 100, 130 and so on, each 27
                            // tall.
                            addButton(30, 70 + (i * 30), 200, 27, Canvas.KEY_NUM5);
                        }
                    else {
                        for (int i = 0; i < 4; i++) {
                            addButton(30, 70 + (i * 30), 200, 27, Canvas.KEY_NUM5);
                        }
                    }
                    // holdLength 6 delays each button's key press by the countdown traced in
                    // update.
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 16: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    // Regions 2 and 8, the digit 2 and 8 keys, sit above and below the list and
                    // fire on release.
                    setKeyRegion(2, 90, 50, 60, 35, 1);
                    setKeyRegion(8, 90, 210, 60, 35, 1);
                    for (int i = 0; i < 4; i++) {
                        // The pitch is 26 + 5 = 31, so the four rows start at y 88, 119, 150 and
                        // 181.
                        addButton(15, 88 + (i * 26) + (i * 5), 200, 24, Canvas.KEY_NUM5);
                    }
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 52: {
                if (screenChanged || initPending) {
                    initPending = false;
                    int cursor = 0;
                    for (int i = 0; i < 7; i++) {
                        // Without vibration support, row 3 becomes a zero-size button that no
                        // point can hit, which keeps later button indices equal to their menu
                        // rows. Trace: rows 0 to 2 land at y 67, 98 and 129; at row 3 cursor is
                        // set to 2 and then 3; row 4 lands at y 160, where row 3 would have been.
                        if ((!GameCanvas.vibrationSupported) && (i == 3)) {
                            cursor = i - 1;
                            addButton(0, 0, 0, 0, Canvas.KEY_NUM5);
                        } else {
                            addButton(20, ((cursor + 1) * 31) + 36, 200, 24, Canvas.KEY_NUM5);
                        }
                        cursor++;
                    }
                    holdLength = 6;
                    updateSoftKeys();
                }
                // This handler does not dispatch to regions, and none are active after the reset;
                // the common calls after the switch still run.
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 22: {
                if (screenChanged || initPending) {
                    initPending = false;
                    for (int i = 0; i < 2; i++) {
                        // Two rows at y 90 and 120.
                        addButton(25, 90 + (i * 30), 200, 27, Canvas.KEY_NUM5);
                    }
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            // States 21, 20 and 55 build the same layout: the right soft key plus regions 4 and 6
            // at the left and right edges at y 130, each firing on release.
            case 21: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    setKeyRegion(4, 0, 130, 50, 50, 1);
                    setKeyRegion(6, 190, 130, 50, 50, 1);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 20: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    setKeyRegion(4, 0, 130, 50, 50, 1);
                    setKeyRegion(6, 190, 130, 50, 50, 1);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 37: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, true);
                    // Regions 4 and 6 sit near the top corners, and both soft keys are on.
                    setKeyRegion(4, 10, 55, 40, 40, 1);
                    setKeyRegion(6, 190, 55, 40, 40, 1);
                    buttonCount = 0;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 38: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // Outside the prompt, regions 4 and 6 and both soft keys are used. Inside it,
                    // both soft keys are off and two stacked buttons, each 37 tall, take their
                    // place.
                    if (!GameCanvas.confirmOpen) {
                        setSoftKeys(true, true);
                        setKeyRegion(4, 10, 60, 40, 40, 1);
                        setKeyRegion(6, 190, 60, 40, 40, 1);
                    } else {
                        setSoftKeys(false, false);
                    }
                    // buttonCount is set to zero before adding, so rebuilding on every update does
                    // not stack duplicate buttons up to the 100 cap.
                    buttonCount = 0;
                    if (GameCanvas.confirmOpen) {
                        buttonCount = 0;
                        addButton(10, 131, 220, 37, Canvas.KEY_NUM5);
                        addButton(10, 168, 220, 37, Canvas.KEY_NUM5);
                        holdLength = 6;
                    }
                    updateSoftKeys();
                }
                // While the prompt is open, the layout is rebuilt on each update and every region
                // is switched off at once, so regions 4 and 6 from before the prompt stop
                // responding. The prompt buttons appear on the update after the prompt is first
                // seen.
                if (GameCanvas.confirmOpen) {
                    initPending = true;
                    clearAllKeyStates();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 54: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // Two stacked buttons at y 145 and 185, each 30 tall.
                    addButton(10, 145, 200, 30, Canvas.KEY_NUM5);
                    addButton(10, 185, 200, 30, Canvas.KEY_NUM5);
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 53: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // Same two-button layout as state 54.
                    addButton(10, 145, 200, 30, Canvas.KEY_NUM5);
                    addButton(10, 185, 200, 30, Canvas.KEY_NUM5);
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 61: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // Both soft keys, with no regions or buttons of its own.
                    setSoftKeys(true, true);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 30: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    // Four full-width rows, 40 pixels apart, at y 31, 71, 111 and 151.
                    addButton(25, 31, 240, 34, Canvas.KEY_NUM5);
                    addButton(25, 71, 240, 34, Canvas.KEY_NUM5);
                    addButton(25, 111, 240, 34, Canvas.KEY_NUM5);
                    addButton(25, 151, 240, 34, Canvas.KEY_NUM5);
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 23: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 64: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    // One row per activeItems entry, at y 50 + 30·i. The length is read only when
                    // the layout is built, so a later change shows only after a rebuild.
                    for (int i = 0; i < GameCanvas.activeItems.length; i++) {
                        addButton(20, 50 + (i * 30), 200, 27, Canvas.KEY_NUM5);
                    }
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 59: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    // One row per entry of startLanguageTextIds, 31 pixels apart from y 43.
                    for (int i = 0; i < GameCanvas.startLanguageTextIds.length; i++) {
                        addButton(20, 43 + (i * 31), 200, 31, Canvas.KEY_NUM5);
                    }
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 63: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    // Five fixed rows from y 60, 30 pixels apart.
                    for (int i = 0; i < 5; i++) {
                        addButton(30, 60 + (i * 30), 200, 27, Canvas.KEY_NUM5);
                    }
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 35:
                // Outside the prompt, regions 4 and 6 are added only when altMenu is off, and
                // region 5 spans the bottom-left. The item slots are 25x25 buttons with no delay.
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, true);
                    if (!GameCanvas.confirmOpen) {
                        if (!GameCanvas.altMenu) {
                            setKeyRegion(4, 0, 35, 40, 40, 1);
                            setKeyRegion(6, 200, 35, 40, 40, 1);
                        }
                        setKeyRegion(5, 0, 230, 90, 50, 1);
                    }
                    // Buttons are cleared first, because this layout is rebuilt repeatedly without
                    // a screen change.
                    buttonCount = 0;
                    if (!GameCanvas.confirmOpen)
                        for (int i = 0; i < GameCanvas.itemCount; i++) {
                            // The slot column starts at y 95 when itemCount is 4 and at 123
                            // otherwise, with slots 26 apart; with 4 items they sit at 95, 121,
                            // 147 and 173. Key code -9999 matches no region, so markKeyDown marks
                            // nothing and no release follows the press.
                            addButton(7, i * 26 + (GameCanvas.itemCount == 4 ? 95 : 123), 25, 25, -9999);
                            // A delay of 0 makes a slot tap press its key inside hitTestButtons
                            // right away.
                            holdLength = 0;
                        }
                    else {
                        addButton(10, 131, 220, 37, Canvas.KEY_NUM5);
                        addButton(10, 168, 220, 37, Canvas.KEY_NUM5);
                        holdLength = 6;
                    }
                    updateSoftKeys();
                }
                // In prompt mode, and once each time itemCount changes, the layout is rebuilt on
                // the next update. Clearing all key states here turns every region off until then,
                // so only buttons respond.
                if (GameCanvas.confirmOpen || lastItemCount != GameCanvas.itemCount) {
                    initPending = true;
                    clearAllKeyStates();
                    lastItemCount = GameCanvas.itemCount;
                }
                // Buttons are matched before regions on this screen, the reverse of the other
                // handlers. A release is so applied to a slot before any region's resetPointer can
                // consume it.
                hitTestButtons(pointerX, pointerY);
                dispatchPointer(pointerX, pointerY);
                // No keyReleased clears a slot tap's release on the next update, so it is dropped
                // here once buttons and regions have seen it.
                if (pointerEvent == PE_RELEASE) pointerEvent = -1;
                if (needsPaint) needsPaint = false;
                break;

            case 19: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    // extendedMenu adds a row and isCompactMenu removes one, which gives 3 to 5
                    // rows.
                    int totalButtons = GameCanvas.extendedMenu ? (GameCanvas.isCompactMenu() ? 4 : 5) : (GameCanvas.isCompactMenu() ? 3 : 4);
                    int cursor = 0;
                    for (int i = 0; i < totalButtons; i++) {
                        // Without vibration support, row 1 becomes a zero-size placeholder. cursor
                        // drops to 0 and then rises to 1, so row 2 is drawn at y 75, row 1's
                        // position, and every row keeps its index.
                        if ((!GameCanvas.vibrationSupported) && (i == 1)) {
                            cursor = i - 1;
                            addButton(0, 0, 0, 0, Canvas.KEY_NUM5);
                        } else {
                            addButton(25, 44 + (cursor * 31), 200, 26, Canvas.KEY_NUM5);
                        }
                        cursor++;
                    }
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 17: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // No soft keys, and regions are not dispatched in this handler; two buttons at
                    // y 146 and 185.
                    addButton(20, 146, 200, 34, Canvas.KEY_NUM5);
                    addButton(20, 185, 200, 34, Canvas.KEY_NUM5);
                    holdLength = 6;
                    updateSoftKeys();
                }
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 26: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    for (int i = 0; i < 2; i++) {
                        // Two rows at y 130 and 160.
                        addButton(25, 130 + (i * 30), 200, 25, Canvas.KEY_NUM5);
                    }
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 18: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    // Two adjacent rows at y 115 and 145, each 30 tall, with no gap between them.
                    addButton(20, 115, 205, 30, Canvas.KEY_NUM5);
                    addButton(20, 145, 205, 30, Canvas.KEY_NUM5);
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 62: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // Both soft keys only.
                    setSoftKeys(true, true);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 15: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // One held-while-touched region for key 5 covers the whole screen, so touching
                    // anywhere holds the key until the pointer lifts or a reset happens. The soft
                    // keys stay off from the reset.
                    setKeyRegion(5, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 0);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 70: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // The flag is set before updateSoftKeys so the left soft key lands in the
                    // top-left corner; it is the only soft key shown here.
                    altSoftkeyLayout = true;
                    setSoftKeys(false, true);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 31: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    // Regions 4 and 6 are placed inward from the edges, near the top of the
                    // screen.
                    setKeyRegion(4, 45, 80, 40, 40, 1);
                    setKeyRegion(6, 160, 80, 40, 40, 1);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 67: {
                if (screenChanged || initPending) {
                    initPending = false;
                    altSoftkeyLayout = true;
                    setSoftKeys(false, true);
                    // Six held-while-touched regions: large left and right halves for 4 and 6, and
                    // smaller areas for 8, 5, 9 and 7. Each sends keyPressed when touched and
                    // keyReleased when the pointer lifts or slides out.
                    setKeyRegion(4, 0, 50, 110, 180, 0);
                    setKeyRegion(6, 130, 50, 110, 180, 0);
                    setKeyRegion(8, 30, 250, 56, 34, 0);
                    setKeyRegion(5, 155, 243, 46, 46, 0);
                    setKeyRegion(9, 95, 0, 50, 50, 0);
                    setKeyRegion(7, 190, 0, 50, 50, 0);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 42:
                if (screenChanged || initPending) {
                    initPending = false;
                    // Two stacked buttons at y 141 and 181, each 39 tall.
                    addButton(10, 141, 220, 39, Canvas.KEY_NUM5);
                    addButton(10, 181, 220, 39, Canvas.KEY_NUM5);
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;

            case 33: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, true);
                    // Regions 4 and 6 near the top corners, and both soft keys on; this layout is
                    // also used for state 73.
                    setKeyRegion(4, 0, 30, 50, 40, 1);
                    setKeyRegion(6, 200, 30, 50, 40, 1);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 34: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, true);
                    // Regions 2 and 8 are stacked along the left edge, one near the top and one
                    // lower down.
                    setKeyRegion(2, 5, 15, 50, 40, 1);
                    setKeyRegion(8, 5, 135, 50, 40, 1);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 14: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // Two touching rows at y 150 and 179.
                    addButton(15, 150, 200, 29, Canvas.KEY_NUM5);
                    addButton(15, 179, 200, 29, Canvas.KEY_NUM5);
                    holdLength = 6;
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 25: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // The left soft key only.
                    setSoftKeys(false, true);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 27: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // The right soft key only.
                    setSoftKeys(true, false);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 55: {
                if (screenChanged || initPending) {
                    initPending = false;
                    setSoftKeys(true, false);
                    // Same layout as states 21 and 20.
                    setKeyRegion(4, 0, 130, 50, 50, 1);
                    setKeyRegion(6, 190, 130, 50, 50, 1);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 65: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // The right soft key only, with no buttons of its own.
                    setSoftKeys(true, false);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            case 66: {
                if (screenChanged || initPending) {
                    initPending = false;
                    // Both soft keys only.
                    setSoftKeys(true, true);
                    updateSoftKeys();
                }
                dispatchPointer(pointerX, pointerY);
                hitTestButtons(pointerX, pointerY);
                if (needsPaint) needsPaint = false;
                break;
            }

            // Screens not listed register nothing after the reset, which leaves no buttons and no
            // active regions, so the calls below find nothing to match.
            default: {
                break;
            }
        }

        // Always dispatch pointer after screen handler
        dispatchPointer(pointerX, pointerY);
        // Buttons are matched a second time here, with the same pointer event unless the first
        // pass consumed it.
        hitTestButtons(pointerX, pointerY);
    }

    // ── Key state helpers ──
    private void markKeyDown(int keyCode) {
        // Only the first region with a matching key code is marked. A code with no region, such as
        // -9999, marks nothing and so gets no automatic release.
        for (int i = 0; i < keyHeld.length; i++) {
            if (keyRegions[i][4] == keyCode) {
                keyHeld[i] = true;
                return;
            }
        }
    }

    private static void clearKeyState(int idx) {
        // State 0 switches the region off but keeps its rectangle and type, so setKeyRegion must
        // run again to turn it back on.
        keyRegions[idx][5] = 0;
    }

    private static void setKeyRegion(int idx, int x, int y, int w, int h, int type) {
        keyRegions[idx][0] = x;
        keyRegions[idx][1] = y;
        keyRegions[idx][2] = w;
        keyRegions[idx][3] = h;
        // Turning a region on starts it in state 1, which drops any pressed state it had.
        keyRegions[idx][5] = 1;
        keyRegions[idx][6] = type;
    }

    private void addKeyRegion(int keyIdx, int x, int y, int w, int h) {
        // Shorthand for a region that fires on release (type 1); used for the soft keys.
        setKeyRegion(keyIdx, x, y, w, h, 1);
    }

    private static boolean isPointInRegion(int idx, int px, int py) {
        // Both edges are inclusive, so a region spans width + 1 pixels: x 0 with width 50 matches
        // px 0 to 50. Buttons use exclusive right and bottom edges instead.
        return (px >= keyRegions[idx][0]) &&
               (px <= keyRegions[idx][0] + keyRegions[idx][2]) &&
               (py >= keyRegions[idx][1]) &&
               (py <= keyRegions[idx][1] + keyRegions[idx][3]);
    }

    private void clearAllKeyStates() {
        // Switches every region off; their rectangles are kept.
        for (int i = 0; i < keyRegions.length; i++) {
            clearKeyState(i);
        }
    }

    // ── Core key-region dispatch ──
    private void dispatchPointer(int px, int py) {
        // Walks all 14 regions against one pointer event. A region that fires calls resetPointer,
        // which sets pointerEvent to -1. Regions later in the order then see no event and can only
        // leave state 2 when the point lies outside them.
        if (pointerEvent == -1) return;
        for (int i = 0; i < keyRegions.length; i++) {
            int type = keyRegions[i][6];
            boolean active = (keyRegions[i][5] > 0) ? true : false;
            if (!active) continue;
            switch (type) {
                case 0: {
                    // Held key: it is pressed when the pointer goes down in it or slides in, and
                    // released when the pointer lifts inside or slides out. State 2 keeps
                    // keyPressed from being sent again while the pointer stays inside.
                    if (isPointInRegion(i, px, py)) {
                        if (pointerEvent == PE_RELEASE) {
                            game.keyReleased(keyRegions[i][4]);
                            pointerEvent = -1;
                            keyRegions[i][5] = 1;
                            // The reset also cancels any deferred press still counting down.
                            resetPointer();
                        } else if (pointerEvent == PE_PRESS || pointerEvent == PE_DRAG) {
                            if (keyRegions[i][5] != 2) {
                                game.keyPressed(keyRegions[i][4]);
                            }
                            keyRegions[i][5] = 2;
                        }
                    } else if (keyRegions[i][5] == 2) {
                        // Sliding out of a held region releases its key even though no release
                        // event came.
                        game.keyReleased(keyRegions[i][4]);
                        keyRegions[i][5] = 1;
                    }
                    break;
                }
                case 1: {
                    // Fires on lift: a press or drag inside only highlights the region (state 2,
                    // seen through isKeyPressed). A release inside sends keyPressed, and update
                    // sends the matching keyReleased on its next call, through markKeyDown.
                    if (isPointInRegion(i, px, py)) {
                        if (pointerEvent == PE_RELEASE) {
                            game.keyPressed(keyRegions[i][4]);
                            resetPointer();
                            keyRegions[i][5] = 1;
                            markKeyDown(keyRegions[i][4]);
                        } else if (pointerEvent == PE_PRESS || pointerEvent == PE_DRAG) {
                            keyRegions[i][5] = 2;
                        }
                    } else {
                        keyRegions[i][5] = 1;
                    }
                    break;
                }
                case 2: {
                    // Fires as soon as a drag reaches the region; a plain press only highlights
                    // it. After firing, resetPointer has set pointerEvent to -1, so the check that
                    // follows leaves the state at 1.
                    if (isPointInRegion(i, px, py)) {
                        if (pointerEvent == PE_DRAG) {
                            game.keyPressed(keyRegions[i][4]);
                            resetPointer();
                            markKeyDown(keyRegions[i][4]);
                            keyRegions[i][5] = 1;
                        }
                        if (pointerEvent == PE_PRESS || pointerEvent == PE_DRAG) {
                            keyRegions[i][5] = 2;
                        }
                    } else {
                        keyRegions[i][5] = 1;
                    }
                    break;
                }
            }
        }
    }

    public static boolean isKeyPressed(int idx) {
        // True while region idx is highlighted or held (state 2). A region that is off or idle
        // reports false.
        return keyRegions[idx][5] == 2 ? true : false;
    }

    // ── Button registry ──
    private void addButton(int x, int y, int width, int height, int keyCode) {
        // Calls past 100 buttons are dropped without notice. A button's index is its position in
        // the order of calls.
        if (buttonCount < 100) {
            int offset = buttonCount * 5;
            buttonRects[offset] = x;
            buttonRects[offset + 1] = y;
            buttonRects[offset + 2] = width;
            buttonRects[offset + 3] = height;
            buttonRects[offset + 4] = keyCode;
            buttonCount++;
        }
    }

    private int hitTestButtons(int px, int py) {
        // Returns the first button containing the point, or -1. A press or drag latches and
        // applies the selection each time this runs, so dragging across rows moves the selection.
        // A release applies the selection again, unlatches, and presses the button's key, either
        // now or after holdLength updates.
        if (pointerEvent == -1) return -1;
        int matchIdx = -1;
        int offset = 0;
        for (int i = 0; i < buttonCount; i++) {
            int x = buttonRects[offset];
            int y = buttonRects[offset + 1];
            int w = buttonRects[offset + 2];
            int h = buttonRects[offset + 3];
            offset += 5;
            // Right and bottom edges are exclusive: a button at x 30 with width 200 matches px 30
            // to 229. Rows 30 apart with height 27 so leave 3-pixel gaps that hit nothing.
            if (px >= x && py >= y && px < x + w && py < y + h) {
                matchIdx = i;
                break;
            }
        }
        if (matchIdx >= 0) {
            switch (pointerEvent) {
                case PE_PRESS:
                case PE_DRAG:
                    pressLatched = true;
                    applyResult(matchIdx);
                    break;
                case PE_RELEASE:
                    pressLatched = false;
                    applyResult(matchIdx);
                    // applyResult writes nothing for state 38 outside the prompt, so the selection
                    // at the current menu depth is written here.
                    if (GameCanvas.currentState == 38) {
                        if (GameCanvas.confirmOpen) {
                            GameCanvas.dialogState = matchIdx + 1;
                        } else {
                            GameCanvas.menuSelection[GameCanvas.menuDepth] = matchIdx;
                            GameCanvas.refreshFlags[GameCanvas.menuDepth] = true;
                        }
                    }
                    // With a delay, the key code is stored and update fires it later. Without one,
                    // the key goes out now and is marked for release on the next update.
                    if (holdLength > 0) {
                        holdActive = true;
                        holdFrames = holdLength;
                        deferredKeyCode = buttonRects[matchIdx * 5 + 4];
                    } else {
                        game.keyPressed(buttonRects[matchIdx * 5 + 4]);
                        markKeyDown(buttonRects[matchIdx * 5 + 4]);
                    }
                    break;
            }
        }
        // A pointer event outside every button clears the latch, which ends the blocked state that
        // isInputBlocked reports.
        if (matchIdx < 0) pressLatched = false;
        return matchIdx;
    }

    // ── Soft key regions ──
    private void updateSoftKeys() {
        // Turns the setSoftKeys choices into release-fired regions. Entry 12 is a 55x30 area at
        // the bottom right (x 185, y 290); entry 13 is the same size at the bottom left.
        if (showRightSoftkey) {
            addKeyRegion(12, 185, 290, 55, 30);
        } else {
            clearKeyState(12);
        }
        if (!altSoftkeyLayout) {
            if (showLeftSoftkey) {
                addKeyRegion(13, 0, 290, 55, 30);
            } else {
                clearKeyState(13);
            }
        } else {
            // In the alternate layout, entry 13 is a 50x50 square in the top-left corner.
            if (showLeftSoftkey) {
                addKeyRegion(13, 0, 0, 50, 50);
            } else {
                clearKeyState(13);
                // Turning the left soft key off also ends the alternate layout, so a later screen
                // gets the bottom placement again.
                altSoftkeyLayout = false;
            }
        }
    }

    private void setSoftKeys(boolean right, boolean left) {
        // Only records the choice; regions change when updateSoftKeys runs.
        showRightSoftkey = right;
        showLeftSoftkey = left;
    }

    // ── Constructor ──
    private MenuInput(GameCanvas canvas) {
        // The canvas goes into a static field that the key dispatch in every method reads.
        game = canvas;
    }

    public static MenuInput create(GameCanvas canvas) {
        // Later calls return the first instance and ignore their canvas argument.
        if (instance == null) {
            instance = new MenuInput(canvas);
        }
        return instance;
    }
}
