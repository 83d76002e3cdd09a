/*
 * Turns pointer input on a 320 by 240 touch layout into the keypad key codes that MainCanvas
 * handles through keyPressed and keyReleased. The pointer callbacks record the latest event in
 * rotated coordinates, and the press callback also reads the cheat buttons at once. Each call to
 * update picks a layout from the screen category and tests that event against on-screen key rows,
 * selectable regions, and pads that track drags and drive a direction dial. Tap presses get their
 * release on a later update through pendingRelease, and deferred presses count down inside update.
 */
import javax.microedition.lcdui.Graphics;

public final class TouchKeyController {
    /**
     * Dialog type the category 28 layout was last built for. While it differs from
     * MainCanvas.dialogType, update forces a rebuild; -1 also marks a list layout that could not
     * be built yet.
     */
    private static int sliderMode = -1;
    /**
     * Row figures copied from MainCanvas while a list dialog is laid out; they go back to -1 right
     * after, so they carry no meaning between layouts.
     */
    private static int rowTotal = -1;
    private static int rowVisible = -1;
    private static int rowFirst = -1;
    private static int rowCount = -1;
    /**
     * Origin and width of the list rows, set by setSlot and used up by the next list layout, which
     * resets them to -1. A negative slotX means no slot has been given yet.
     */
    private static int slotX = -1;
    private static int slotY = -1;
    private static int slotWidth = -1;
    /**
     * Category and raw screen seen on the previous update; a difference in either resets all touch
     * state.
     */
    private int lastCategory = -1;
    private int lastScreen = -1;
    /**
     * Set from outside to make the next update rebuild the current category's layout; the case for
     * that category clears it again.
     */
    public static boolean forceRedraw = false;
    /**
     * One flag per key row, set by markKeyDown; the next update that is not waiting on a delay
     * sends the matching keyReleased.
     */
    private boolean[] pendingRelease = new boolean[keys.length];
    /**
     * True while a deferred press counts down; update then does nothing but decrement
     * delayCounter.
     */
    public static boolean delayActive = false;
    /**
     * Updates left before the deferred press fires; it fires once the count drops below zero.
     */
    private static int delayCounter = -1;
    /**
     * 1 defers a press from the key table, 2 defers a region's key code; 0 holds only until the
     * first reset.
     */
    private static int delayMode = 0;
    /**
     * Set when the dialog type on screen 28 changes, so the next update rebuilds that layout.
     */
    private boolean sliderChanged = false;
    // Per key: x, y, width, height, key code, state, touch mode, press delay, frame, icon x, icon y
    private static int[][] keys = {{-1, -1, -1, -1, 48, 0, 0, 0, 9, 273, 128},
            {-1, -1, -1, -1, 49, 0, 0, 0, 19, 58, 175}, {-1, -1, -1, -1, 50, 0, 0, 0, 20, 58, 175},
            {-1, -1, -1, -1, 51, 0, 0, 0, 21, 58, 175}, {-1, -1, -1, -1, 52, 0, 0, 0, 22, 58, 175},
            {-1, -1, -1, -1, 53, 0, 0, 0, 14, 270, 180}, {-1, -1, -1, -1, 54, 0, 0, 0, 23, 58, 175},
            {-1, -1, -1, -1, 55, 0, 0, 0, 24, 58, 175}, {-1, -1, -1, -1, 56, 0, 0, 0, 25, 58, 175},
            {-1, -1, -1, -1, 57, 0, 0, 0, 26, 58, 175}, {-1, -1, -1, -1, 35, 0, 0, 0, -1, -1, -1},
            {-1, -1, -1, -1, 42, 0, 0, 0, 15, 270, 180}, {-1, -1, -1, -1, -6, 0, 0, 0, 8, 3, 3},
            {-1, -1, -1, -1, -7, 0, 0, 0, -1, -1, -1}, {-1, -1, -1, -1, -7, 0, 0, 0, -1, -1, -1}};
    /**
     * Set for the row under the pointer or the active dial direction, for drawing; update clears
     * every entry when the screen or category changes.
     */
    public static boolean[] keyHighlighted;
    /**
     * Row whose press is deferred; isKeyFlashing also reads it to make that row blink.
     */
    private static int delayedKeyIndex = -1;
    /**
     * State written to the deferred row when it fires, if flag bit 2 is set.
     */
    private int delayedKeyState = -1;
    /**
     * Bit 1 resets the touch, bit 2 writes delayedKeyState and bit 4 schedules a release when the
     * deferred row fires.
     */
    private int delayedFlags = 0;
    /**
     * Holds a row index after processKeyPress or handleTouch, but a raw key code (or the -9999
     * dead-zone value) on the dial path of update.
     */
    private static int activeKey = -1;
    /**
     * Set by a press seen in handleTouch so a later release counts as a tap; a release with no
     * press before it sends nothing.
     */
    private static boolean touchStarted = false;
    /**
     * Number of filled five-int records in regions, at most 20.
     */
    private int regionCount;
    // Per region: x, y, width, height, key code
    private int[] regions = new int[100];
    /**
     * Region picked by the last press, drag or release, or -1; a layout starts it at the first
     * region.
     */
    private int selectedRegion;
    /**
     * Updates a region's key is held back after a release on it; every layout that sets it uses 4.
     */
    private int selectDelay = 0;
    /**
     * Key code a region release sends when its delay runs out.
     */
    private int delayedKeyCode = 0;
    // Per pad: id, x, y, width, height, flags (1 = used, 2 = active, 4 = touched)
    private int[] pads = new int[120];
    /**
     * Number of six-int records in pads, at most 20, kept sorted by id.
     */
    private int padCount = 0;
    /**
     * Pointer state seen by the last pad update, so the idle case clears the touched flags once
     * rather than on every update.
     */
    private int lastPointerState = -9999;
    /**
     * Pointer position copied on each pad update; computeDialKey reads it.
     */
    private int padPointerX = -9999;
    /**
     * Pointer position at the first touch inside a pad; drag offsets are measured from it.
     */
    private int dragStartX = -9999;
    private int padPointerY = -9999;
    private int dragStartY = -9999;
    /**
     * Position in the sorted pad list of the pad under the pointer, or -1.
     */
    private int hoveredPad = -1;
    /**
     * hoveredPad as of its last change, so update can react when the pointer moves between pads.
     */
    private int lastHoveredPad = -1;
    /**
     * Id, not list position, of the pad a release landed on, or -1.
     */
    private int tappedPad = -1;
    /**
     * Offset from the drag origin; -9999 while no drag is under way.
     */
    private int dragDx = -9999;
    private int dragDy = -9999;
    /**
     * Requested soft key visibility; updateSoftKeys turns these into enabled or disabled rows 12
     * and 13.
     */
    public static boolean leftSoftKeyVisible = false;
    public static boolean rightSoftKeyVisible = false;
    /**
     * Shows the left soft key as a 35 by 35 button at the top left instead of the bar at the
     * bottom left.
     */
    public static boolean compactLeftSoftKey = false;
    /**
     * Three 40 by 40 buttons along the top edge as x, y, width, height; button n enters digit n +
     * 1.
     */
    private static int[][] cheatButtons = {{52, 0, 40, 40}, {155, 0, 40, 40}, {232, 0, 40, 40}};
    /**
     * Digits tapped so far as one number, never more than four digits.
     */
    private static int cheatCode = 0;
    /**
     * 1000 after resetCheats; only the last three digits of cheatCode are kept before a new digit
     * is appended.
     */
    private static int cheatModulus = 1;
    /**
     * Toggled by code 1231 on screen 7; the screen 17 codes and the screen 7 input mode need it
     * on.
     */
    private static boolean cheatsEnabled = false;
    /**
     * Raw screen number as last read by getScreenCategory; the press callback uses it to decide
     * whether cheat buttons are live.
     */
    private static int currentScreen = -1;
    // Key codes for the dial directions, three per quadrant
    private static int[] dialKeys = {54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
    /**
     * True while the direction dial is in use; fireDialKey does nothing while it is false.
     */
    public static boolean dialPadActive = false;
    /**
     * Direction code found under the finger on the current update.
     */
    private static int dialKey = -1;
    /**
     * Direction code with an outstanding keyPressed in dial mode 0, or -1.
     */
    private static int heldDialKey = -1;
    /**
     * 0 makes the dial act as held keys inside update; any other value makes fireDialKey send
     * single presses.
     */
    private static int dialMode = -1;
    private static boolean dialLocked = false;
    /**
     * Receives every synthesized keyPressed and keyReleased; set by the first getInstance call.
     */
    private static MainCanvas canvas;
    /**
     * 2 after a press, 0 after a drag, 1 after a release, -1 when nothing is pending or the event
     * was consumed.
     */
    private int pointerState = -1;
    /**
     * Single shared instance made by getInstance.
     */
    private static TouchKeyController instance;
    /**
     * Last pointer position in rotated layout coordinates; -9999 when no event is pending.
     */
    private int pointerX;
    private int pointerY;

    /**
     * Records a press and handles the cheat buttons at once instead of waiting for update.
     */
    final void onPointerPressed(int x, int y) {
        // The raw device coordinates are handed on before the rotation below.
        TouchInput.pointerPressed(x, y);
        // Rotates device coordinates into the layout: the raw y becomes x and 240 minus the raw x
        // becomes y. A raw press at (40, 100) is stored as (100, 200).
        int[] point = makePoint(y, 240 - x);
        int px = point[0];
        int py = point[1];
        pointerX = px;
        pointerY = py;
        pointerState = 2;
        // Cheat buttons are live on screens 7 and 17; currentScreen is refreshed by
        // getScreenCategory during update, so this follows the screen seen on the last update.
        if ((currentScreen == 7 || currentScreen == 17) && pointerState == 2) {
            boolean hit = false;
            int button = 0;
            // Tests the buttons in order with edges included; the first hit is handled and the
            // break after the code check ends the loop.
            while (button < cheatButtons.length) {
                if (!(px >= cheatButtons[button][0] && px <= cheatButtons[button][0] + cheatButtons[button][2]
                        && py >= cheatButtons[button][1] && py <= cheatButtons[button][1] + cheatButtons[button][3])) {
                    button++;
                    continue;
                }
                hit = true;
                int digit = button + 1;
                // Append the digit and pad the code to a fixed number of digits
                cheatCode = cheatCode % cheatModulus * 10 + digit;
                int code = cheatCode;
                // Trailing zeros let a code match before four digits are tapped. Tapping buttons
                // 1, 2, 3 and 1 gives codes 1000, 1200, 1230 and 1231.
                while (code < cheatModulus) {
                    code *= 10;
                }
                // 1231 switches cheats on or off, but only on screen 7; on screen 17 it just
                // clears the code.
                if (code == 1231) {
                    if (currentScreen == 7) {
                        cheatsEnabled = !cheatsEnabled;
                    }
                    cheatCode = 0;
                } else if (cheatsEnabled) {
                    if (currentScreen == 7) {
                        // In input mode every tap goes to the canvas as a digit instead of being
                        // matched.
                        if (MainCanvas.cheatInputMode) {
                            canvas.onCheatButton(digit);
                        } else if (code == 3300) {
                            MainCanvas.cheatInputMode = true;
                            MainCanvas.cheatSelection = -1;
                            cheatCode = 0;
                        }
                    } else {
                        // On screen 17 each listed code runs its action and clears the code; other
                        // values keep building. With cheats on, taps 2, 1, 1 give 2000, then 2100,
                        // which runs at the second tap, so the third tap starts a new code at
                        // 1000.
                        switch (code) {
                            case 1100:
                                MainCanvas.runCheat1100();
                                cheatCode = 0;
                                break;
                            case 1300:
                                MainCanvas.runCheat1300();
                                cheatCode = 0;
                                break;
                            case 2100:
                                MainCanvas.runCheat2100();
                                cheatCode = 0;
                                break;
                            case 2200:
                                MainCanvas.cheatToggle = !MainCanvas.cheatToggle;
                                cheatCode = 0;
                                break;
                            case 2300:
                                MainCanvas.runCheat2300();
                                cheatCode = 0;
                                break;
                            case 3100:
                                MainCanvas.runCheat3100();
                                cheatCode = 0;
                                break;
                            case 3200:
                                MainCanvas.runCheat3200();
                                cheatCode = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            }
            // A press outside all three buttons throws away the digits tapped so far.
            if (!hit) {
                cheatCode = 0;
            }
        }
    }

    /**
     * Only records the moved point as a drag (state 0); update does the hit testing.
     */
    final void onPointerDragged(int x, int y) {
        TouchInput.pointerDragged(x, y);
        int[] point = makePoint(y, 240 - x);
        int px = point[0];
        int py = point[1];
        pointerX = px;
        pointerY = py;
        pointerState = 0;
    }

    /**
     * Records a release (state 1); key rows, regions and pads act on it in update.
     */
    final void onPointerReleased(int x, int y) {
        TouchInput.pointerReleased(x, y);
        int[] point = makePoint(y, 240 - x);
        int px = point[0];
        int py = point[1];
        pointerX = px;
        pointerY = py;
        pointerState = 1;
    }

    /**
     * Packs two ints into a new array; callers pass them already swapped into layout order.
     */
    private static int[] makePoint(int first, int second) {
        return new int[]{first, second};
    }

    /**
     * Maps the raw screen to the category whose layout update builds; screens sharing a layout
     * share a category, and unlisted screens such as 7, 13, 17 and 28 are their own category. As a
     * side effect it stores the raw screen in currentScreen.
     */
    private static int getScreenCategory() {
        currentScreen = MainCanvas.screen;
        switch (MainCanvas.screen) {
            case 3:
            case 14:
            case 32:
            case 34:
                return 3;
            case 4:
            case 15:
                return 15;
            case 5:
            case 23:
            case 24:
            case 35:
            case 40:
                return 5;
            case 9:
            case 10:
            case 11:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 30:
            case 33:
            case 36:
            case 37:
                return 9;
            case 12:
            case 22:
                return 12;
            case 29:
            case 31:
                return 29;
            default:
                return MainCanvas.screen;
        }
    }

    /**
     * Writes the picked region plus MainCanvas.listOffset into the field the current screen reads.
     * In category 28, dialog types 0-3 use sliderSelection and 4-6 secondarySelection; other
     * dialog types there write nothing.
     */
    private void storeSliderValue(int index) {
        if (getScreenCategory() == 28) {
            if (sliderMode == 0 || sliderMode == 1 || sliderMode == 2 || sliderMode == 3) {
                MainCanvas.sliderSelection = index + MainCanvas.listOffset;
                return;
            }
            if (sliderMode == 4 || sliderMode == 6 || sliderMode == 5) {
                MainCanvas.secondarySelection = index + MainCanvas.listOffset;
                return;
            }
        } else {
            MainCanvas.menuSelection = index + MainCanvas.listOffset;
        }
    }

    /**
     * Stores the row origin and width for the next list dialog on screen 28; row height comes from
     * MainCanvas.sliderItemHeight.
     */
    public static void setSlot(int x, int y, int width, int unused) {
        slotX = x;
        slotY = y;
        slotWidth = width;
    }

    /**
     * Drops any pending pointer event; -9999 lies outside every target.
     */
    public final void resetTouch() {
        pointerX = -9999;
        pointerY = -9999;
        pointerState = -1;
        touchStarted = false;
    }

    /**
     * On each call it first serves a running delay or pending releases, then resets state if the
     * screen changed, then either rebuilds the category's layout or feeds the pointer event to
     * that layout's targets. The pointer callbacks only store the event, so nothing reaches the
     * canvas until this runs.
     */
    public final void update() {
        // While a deferred press counts down, no releases are sent and the pointer event is left
        // as it is.
        if (delayActive) {
            // A counter of 4 fires on the fifth call here, when it drops to -1.
            if (--delayCounter < 0) {
                delayActive = false;
                // Mode 1 replays a key row under its stored flags; every caller that starts it
                // stores 7, so the touch is reset, the row's state set to 1 and a release
                // scheduled.
                if (delayMode == 1) {
                    int index = delayedKeyIndex;
                    canvas.keyPressed(keys[index][4]);
                    if ((delayedFlags & 1) != 0) {
                        resetTouch();
                    }
                    if ((delayedFlags & 2) != 0) {
                        keys[index][5] = delayedKeyState;
                    }
                    if ((delayedFlags & 4) != 0) {
                        markKeyDown(keys[index][4]);
                    }
                    return;
                }
                // Mode 2 sends a region's key code and schedules its release.
                if (delayMode == 2) {
                    canvas.keyPressed(delayedKeyCode);
                    markKeyDown(delayedKeyCode);
                }
            }
            return;
        }
        // Sends releases for presses synthesized earlier. Clearing pointerState also drops the
        // event that caused the press, so a release is not handled twice.
        for (int index = 0; index < pendingRelease.length; index++) {
            if (pendingRelease[index]) {
                canvas.keyReleased(keys[index][4]);
                pointerState = -1;
                pendingRelease[index] = false;
            }
        }
        int category = getScreenCategory();
        int screen = MainCanvas.screen;
        boolean changed = false;
        if (category != lastCategory) {
            lastCategory = category;
            changed = true;
        }
        if (screen != lastScreen) {
            lastScreen = screen;
            changed = true;
        }
        // A new dialog type on screen 28 counts as a change, and sliderChanged makes the case
        // below rebuild the layout.
        if (getScreenCategory() == 28 && sliderMode != MainCanvas.dialogType) {
            sliderChanged = true;
            changed = true;
        }
        // A change only clears state; the layouts are built by the switch below when forceRedraw
        // or sliderChanged is set.
        if (changed) {
            resetTouch();
            resetRegions();
            activeKey = -1;
            for (int index = 0; index < keys.length; index++) {
                keyHighlighted[index] = false;
                for (int column = 0; column < keys[index].length; column++) {
                    // Clears rectangle, state, mode and delay; the key code and the icon frame and
                    // position in columns 8-10 are kept.
                    if (column != 4 && column < 8) {
                        keys[index][column] = 0;
                    }
                }
            }
            delayedKeyIndex = -1;
            // Leaves isRegionFlashing true and isKeyFlashing false until a new delay starts.
            delayMode = 2;
            padCount = 0;
            MainCanvas.clearKeyState();
            setSoftKeys(false, false);
            for (int index = 0; index < keys.length; index++) {
                releaseKey(index);
            }
            dialPadActive = false;
        }
        // Each case either rebuilds its layout and returns, or handles the pending pointer event
        // against the targets that layout made.
        switch (lastCategory) {
            // Screens 3, 14, 32 and 34 show a two-button choice; only regions take input here, no
            // key rows.
            case 3:
                {
                    if (!forceRedraw && !sliderChanged) {
                        hitTestRegions();
                        // hoveredPad and tappedPad are refreshed only by updatePointerState, which
                        // the category 13 and 17 cases call; when the pointer moves off a pad, the
                        // dial key fires once.
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        // A release on a pad fires the dial key once and ends this update.
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                            return;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    MainCanvas.menuSelection = -1;
                    MainCanvas.listOffset = 0;
                    int top;
                    // Vertical position of the two buttons depends on the screen; other screens in
                    // this category use 185.
                    switch (MainCanvas.screen) {
                        case 14:
                            top = 175;
                            break;
                        case 32:
                            top = 120;
                            break;
                        case 34:
                            top = 215;
                            break;
                        default:
                            top = 185;
                            break;
                    }
                    // Two 76 by 25 regions side by side at x 72 and 172, their top 12 above the
                    // chosen value, so y 173 on screen 3. Both send 53.
                    layoutRegions(2, 72, top - 12, 76, 25, 100, 0, 53);
                    selectDelay = 4;
                    setSoftKeys(false, false);
                    updateSoftKeys();
                    return;
                }
            // Screens 5, 23, 24, 35 and 40 use key rows only, here the soft keys.
            case 5:
                {
                    if (!forceRedraw && !sliderChanged) {
                        processKeyPress();
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                            return;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    MainCanvas.menuSelection = -1;
                    MainCanvas.listOffset = 0;
                    // Screen 40 offers only the left soft key.
                    if (MainCanvas.screen != 40) {
                        setSoftKeys(true, true);
                    } else {
                        setSoftKeys(true, false);
                    }
                    // A zero press delay makes the soft keys fire at once rather than through the
                    // countdown.
                    clearKeyDelay(12, 0);
                    clearKeyDelay(13, 0);
                    updateSoftKeys();
                    return;
                }
            // Screen 7 lays out one region per menu item and reads both key rows and regions.
            case 7:
                {
                    if (!forceRedraw && !sliderChanged) {
                        processKeyPress();
                        hitTestRegions();
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                            return;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    MainCanvas.menuSelection = -1;
                    MainCanvas.listOffset = 0;
                    // The last menu item is left out when TouchInput reports no extra item.
                    int length = MainCanvas.menuItems.length;
                    if (!TouchInput.hasExtraMenuItem()) {
                        length--;
                    }
                    resetRegions();
                    int x = 53;
                    int y = 98;
                    // The last three entries are laid out as square buttons on the right
                    for (int index = 0; index < length; index++) {
                        if (index < length - 3) {
                            addRegion(x, y, 181, 30, 53);
                            y += 30;
                        } else {
                            // slot counts the square buttons from 0. With six items, rows sit at y
                            // 98, 128 and 158 and squares at y 120, 160 and 200.
                            int slot = index - (length - 3);
                            x = 274;
                            y = 120 + slot * 40;
                            addRegion(274, y, 40, 40, 53);
                        }
                    }
                    selectedRegion = 0;
                    selectDelay = 4;
                    setSoftKeys(false, false);
                    updateSoftKeys();
                    return;
                }
            // This category lays out up to four rows of choices from MainCanvas.itemCount, with
            // arrow keys when there are more.
            case 9:
                {
                    if (!forceRedraw && !sliderChanged) {
                        processKeyPress();
                        hitTestRegions();
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                            return;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    MainCanvas.menuSelection = -1;
                    MainCanvas.listOffset = 0;
                    int count = MainCanvas.itemCount;
                    int spacing = 30;
                    int width = 181;
                    // With more than four items, keys 4 and 6 (codes 52 and 54) become 46 by 46
                    // arrow buttons centred at the top and bottom, and only four rows are laid
                    // out.
                    if (count > 4) {
                        setKey(4, 137, 23, 46, 46);
                        setKey(6, 137, 200, 46, 46);
                        count = 4;
                    }
                    // Rows centre on the text box unless screen 33 or 36 fixes the centre; screen
                    // 36 also uses 25-pixel spacing and full-width rows.
                    int centerY = TextBox.y + (TextBox.height >> 1);
                    if (MainCanvas.screen == 33) {
                        centerY = 110;
                    } else if (MainCanvas.screen == 36) {
                        spacing = 25;
                        width = 240;
                        centerY = 108;
                    }
                    // With four items, spacing 30 and a centre of 120, top is 120 - 3 * 15 - 12 =
                    // 63 and extra is 5, so the rows land at x 69 (half of 320 - 181) and y 61,
                    // 91, 121 and 151, each 181 by 30 and touching.
                    int top = centerY - ((count < 4 ? count : 4) - 1) * (spacing >> 1) - 12;
                    int extra = spacing - 25;
                    layoutRegions(count, 320 - width >> 1, top - extra / 2, width, extra + 25, 0, spacing, 53);
                    selectDelay = 4;
                    setSoftKeys(false, true);
                    clearKeyDelay(13, 0);
                    updateSoftKeys();
                    return;
                }
            case 12:
                {
                    if (!forceRedraw && !sliderChanged) {
                        processKeyPress();
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                            return;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    // Two arrow buttons at the left and right edges, the only rows here besides
                    // the right soft key.
                    setKey(4, 0, 100, 46, 46);
                    setKey(6, 274, 100, 46, 46);
                    setSoftKeys(false, true);
                    clearKeyDelay(13, 0);
                    updateSoftKeys();
                    return;
                }
            // This screen scrolls by vertical drags over a full-screen pad and offers one soft
            // key.
            case 13:
                {
                    if (!forceRedraw && !sliderChanged) {
                        // Uses the drag offset from the previous update, before updatePointerState
                        // refreshes it. The offset resets only on release, so a drag held past 70
                        // pixels moves the scroll position by one on every update; -9999 is
                        // excluded because it means no drag.
                        if (dragDy > 70) {
                            MainCanvas.scrollPosition++;
                        } else if (dragDy < -70 && dragDy != -9999) {
                            MainCanvas.scrollPosition--;
                        }
                        processKeyPress();
                        updatePointerState();
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                            return;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    // Pad 0 covers the full 320 by 240 area so any drag on the screen is tracked.
                    addPad(0, 0, 0, 320, 240);
                    // In confirm mode only the left soft key is offered, otherwise only the right.
                    if (!MainCanvas.confirmMode) {
                        setSoftKeys(false, true);
                        clearKeyDelay(13, 0);
                    } else {
                        setSoftKeys(true, false);
                        clearKeyDelay(12, 0);
                    }
                    updateSoftKeys();
                    return;
                }
            // Screens 4 and 15 treat any tap as key 53 and show no soft keys.
            case 15:
                {
                    if (!forceRedraw && !sliderChanged) {
                        handleTouch(false, false);
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    setSoftKeys(false, false);
                    updateSoftKeys();
                    return;
                }
            // Screen 17 combines the direction dial, action keys, soft keys and regions, and
            // switches among them by overlay, dialog and game state.
            case 17:
                {
                    if (!forceRedraw && !sliderChanged) {
                        // With an overlay, the action keys are off, the right soft key 13 is on,
                        // and taps go through handleTouch, which sends 53 for a tap away from the
                        // soft keys.
                        if (MainCanvas.overlayActive) {
                            releaseKey(5);
                            releaseKey(11);
                            releaseKey(0);
                            enableKey(13);
                            releaseKey(14);
                            releaseAllKeys();
                            handleTouch(true, true);
                        } else if (MainCanvas.dialogActive) {
                            releaseKey(5);
                            releaseKey(11);
                            releaseKey(0);
                            if (compactLeftSoftKey) {
                                compactLeftSoftKey = false;
                                setKey(12, 0, 209, 61, 31);
                            }
                            releaseAllKeys();
                            enableKey(13);
                            releaseKey(14);
                            processKeyPress();
                        } else {
                            // Otherwise the left soft key is the compact top-left button and key
                            // 14, which carries the same -7 code as key 13, replaces the
                            // bottom-right bar.
                            if (!compactLeftSoftKey) {
                                setKey(12, 0, 0, 35, 35);
                                compactLeftSoftKey = true;
                            }
                            releaseKey(13);
                            enableKey(14);
                            // The left soft key is on only while MainCanvas allows going back.
                            if (!MainCanvas.backKeyEnabled) {
                                releaseKey(12);
                            } else {
                                enableKey(12);
                            }
                            // The dial and action buttons appear only when nothing is pending from
                            // events, scripts, menus, popups or dialogs and the message check
                            // passes; otherwise keys 0-11 are released and the dial turned off.
                            if (MainCanvas.pendingEvent == -1 && !MainCanvas.scriptRunning && !MainCanvas.menuOpen
                                    && !MainCanvas.popupOpen && !MainCanvas.dialogActive
                                    && (MainCanvas.messageTimer != 0 || MainCanvas.messageText == "")) {
                                dialPadActive = true;
                                // Key 5 (code 53) is a held key at the bottom right and key 0
                                // (code 48) above it fires on release; the branches below may hide
                                // them or change their modes.
                                setKey(5, 270, 180, 55, 55, 0);
                                releaseKey(11);
                                setKey(0, 270, 125, 55, 55, 1);
                                enableKey(10);
                                // Key 11 (code 42) shares key 5's rectangle, so the two are
                                // swapped by enabling one and releasing the other.
                                if (MainCanvas.selectionMode) {
                                    releaseKey(5);
                                } else if (MainCanvas.player.isActionLocked()) {
                                    releaseKey(5);
                                    if (MainCanvas.inventory[GameState.itemIndex(9)] > 0) {
                                        enableKey(11);
                                    }
                                } else {
                                    // Action type 9 swaps in key 42; action type 0 makes key 53
                                    // fire on release instead of being held.
                                    if (MainCanvas.currentActionType() == 9) {
                                        releaseKey(5);
                                        enableKey(11);
                                    } else if (MainCanvas.currentActionType() == 0) {
                                        setKey(5, 270, 180, 55, 55, 1);
                                    }
                                    // Modes 12 and 13 hide key 53, and mode 6 hides it while
                                    // canUseAction is false.
                                    if (GameState.mode != 12 && GameState.mode != 13) {
                                        if (GameState.mode == 6 && !MainCanvas.canUseAction) {
                                            releaseKey(5);
                                        }
                                    } else {
                                        releaseKey(5);
                                    }
                                }
                                // Key 48 is hidden in selection mode or when the game cannot act
                                // and no action is requested; in mode 6 with a busy player it
                                // becomes a held key.
                                if (MainCanvas.selectionMode) {
                                    releaseKey(0);
                                } else if (!GameState.canAct() && !MainCanvas.actionRequested) {
                                    releaseKey(0);
                                } else if (GameState.mode == 6 && MainCanvas.player.actionState != 0) {
                                    setKey(0, 270, 125, 55, 55, 0);
                                }
                                // Key 35 at the top right shows only when a map is available.
                                if (!MainCanvas.mapAvailable) {
                                    releaseKey(10);
                                }
                            } else {
                                releaseAllKeys();
                                dialPadActive = false;
                            }
                            // Icon for key 53: frame 14 for action type 0, otherwise 13.
                            int frame = 13;
                            int actionType = MainCanvas.currentActionType();
                            if (isKeyEnabled(5)) {
                                if (actionType == 0) {
                                    frame = 14;
                                }
                                setKeyFrame(5, frame);
                            }
                            if (isKeyEnabled(0)) {
                                // Icon for key 48: 12 in mode 10, with an action requested or
                                // while talking, falling back to 9 for a requested action with a
                                // talk target. In mode 6 it is 11, becoming 10 for an idle,
                                // untargeted player when altActionReady (empty hands, no lock) or
                                // itemActionReady (otherwise) is set. Elsewhere 9.
                                int actionFrame = 9;
                                if (GameState.mode != 10 && !MainCanvas.actionRequested && !MainCanvas.talkMode) {
                                    if (GameState.mode == 6) {
                                        if (MainCanvas.player.actionState != 0) {
                                            actionFrame = 11;
                                        } else {
                                            actionFrame = 11;
                                            if (MainCanvas.targetLocked) {
                                                actionFrame = 11;
                                            } else if (!MainCanvas.player.isHoldingItem() && !MainCanvas.player.isActionLocked()) {
                                                if (GameState.altActionReady) {
                                                    actionFrame = 10;
                                                }
                                            } else if (GameState.itemActionReady) {
                                                actionFrame = 10;
                                            }
                                        }
                                    }
                                } else {
                                    actionFrame = 12;
                                    if (MainCanvas.actionRequested && MainCanvas.talkTarget) {
                                        actionFrame = 9;
                                    }
                                }
                                setKeyFrame(0, actionFrame);
                            }
                            // Pads must be refreshed before the dial check, which reads the
                            // touched flag and the pointer copy written here.
                            updatePointerState();
                            // In dial mode 0 the direction under the finger stays pressed until it
                            // changes or the finger leaves.
                            if (dialPadActive && dialMode == 0) {
                                // Binary search for the dial pad (id 99) in the sorted pad list
                                int low = 0;
                                int high = padCount;
                                int found;
                                while (true) {
                                    if (high <= low) {
                                        found = -1;
                                        break;
                                    }
                                    int mid = low + (high - low >> 1);
                                    int id = pads[mid * 6];
                                    if (99 > id) {
                                        low = mid;
                                        continue;
                                    }
                                    if (99 >= id) {
                                        found = mid;
                                        break;
                                    }
                                    high = mid;
                                }
                                // Flag 4 means the pointer is currently inside pad 99.
                                if (found >= 0 && (pads[found * 6 + 5] & 4) != 0) {
                                    activeKey = dialKey = computeDialKey();
                                    // The old direction is released before the new one is pressed,
                                    // so only one direction key is held at a time.
                                    if (heldDialKey != dialKey) {
                                        if (heldDialKey >= 0) {
                                            canvas.keyReleased(heldDialKey);
                                        }
                                        if (dialKey >= 0) {
                                            heldDialKey = dialKey;
                                            canvas.keyPressed(dialKey);
                                        }
                                    }
                                } else {
                                    // Leaving the dial or lifting the finger releases whatever
                                    // direction was pressed and clears the dial state.
                                    if (dialKey >= 0) {
                                        canvas.keyReleased(dialKey);
                                    }
                                    if (heldDialKey >= 0) {
                                        canvas.keyReleased(heldDialKey);
                                    }
                                    activeKey = -1;
                                    dialKey = -1;
                                    heldDialKey = -1;
                                }
                                // Highlights the row whose code matches the direction: codes 49-57
                                // sit at row code minus 48. 53 never comes from dialKeys.
                                if (activeKey != -1) {
                                    switch (activeKey) {
                                        case 49:
                                            keyHighlighted[1] = true;
                                            break;
                                        case 50:
                                            keyHighlighted[2] = true;
                                            break;
                                        case 51:
                                            keyHighlighted[3] = true;
                                            break;
                                        case 52:
                                            keyHighlighted[4] = true;
                                            break;
                                        case 54:
                                            keyHighlighted[6] = true;
                                            break;
                                        case 55:
                                            keyHighlighted[7] = true;
                                            break;
                                        case 56:
                                            keyHighlighted[8] = true;
                                            break;
                                        case 57:
                                            keyHighlighted[9] = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // The other key rows are tested after the dial; regions take input
                            // only in selection mode.
                            processKeyPress();
                            if (MainCanvas.selectionMode) {
                                hitTestRegions();
                            }
                            // Cleared on each pass through this branch, so a request set elsewhere
                            // lasts until the next update.
                            MainCanvas.actionRequested = false;
                        }
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                            return;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    activeKey = -1;
                    dialPadActive = false;
                    dialKey = -1;
                    heldDialKey = -1;
                    dialMode = 0;
                    dialLocked = false;
                    // Dial pad 99 is 170 by 170 with its centre at (58, 175), the point
                    // computeDialKey measures from and the icon position of the direction keys;
                    // part of it lies off the left edge.
                    addPad(99, -27, 90, 170, 170);
                    dialPadActive = true;
                    setKey(5, 270, 180, 55, 55, 0);
                    // Key 11 gets key 5's rectangle; which of the two is enabled decides what a
                    // touch there sends.
                    setKey(11, 270, 180, 55, 55);
                    setKey(0, 270, 125, 55, 55, 1);
                    // Key 35 at the top right, and key 14 below the compact left soft key.
                    setKey(10, 267, 0, 53, 42);
                    setKey(14, 2, 40, 47, 47);
                    compactLeftSoftKey = true;
                    setSoftKeys(true, true);
                    // Disables keys 0-11 just placed and clears dialPadActive again; rectangles
                    // and modes stay, and the branch above re-enables the keys that apply on the
                    // next update.
                    releaseAllKeys();
                    // Two 210 by 20 regions at y 62 and 112, used only in selection mode.
                    layoutRegions(2, 85, 62, 210, 20, 0, 50, 53);
                    updateSoftKeys();
                    return;
                }
            // Screen 28 lays out according to MainCanvas.dialogType rather than the screen alone.
            case 28:
                {
                    if (!forceRedraw && !sliderChanged) {
                        // Input is ignored until the layout matches the current dialog type.
                        if (sliderMode == MainCanvas.dialogType) {
                            processKeyPress();
                            hitTestRegions();
                        }
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                            return;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    compactLeftSoftKey = false;
                    MainCanvas.listOffset = 0;
                    // Records the dialog type being laid out; type 10 gets no layout, only the
                    // soft key update.
                    if ((sliderMode = MainCanvas.dialogType) != 10) {
                        switch (sliderMode) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                {
                                    // Without a slot from setSlot the list cannot be placed;
                                    // sliderMode -1 differs from the dialog type, so the next
                                    // update retries the layout.
                                    if (slotX < 0) {
                                        sliderMode = -1;
                                        break;
                                    }
                                    rowTotal = MainCanvas.sliderTotal;
                                    rowFirst = MainCanvas.sliderFirst;
                                    rowVisible = MainCanvas.sliderVisible;
                                    // Rows run from sliderFirst to the end, capped at
                                    // sliderVisible, or all rows if sliderFirst is past the total.
                                    // With total 10, first 7 and visible 5, three rows are laid
                                    // out.
                                    if ((rowCount = rowTotal - rowFirst) < 0) {
                                        rowCount = rowTotal;
                                    }
                                    if (rowCount > rowVisible) {
                                        rowCount = rowVisible;
                                    }
                                    layoutRegions(rowCount, slotX, slotY, slotWidth, MainCanvas.sliderItemHeight, 0,
                                            MainCanvas.sliderItemHeight, 53);
                                    selectDelay = 4;
                                    setSoftKeys(false, true);
                                    // The figures are cleared so each list layout needs a fresh
                                    // setSlot call.
                                    rowTotal = -1;
                                    rowVisible = -1;
                                    rowFirst = -1;
                                    rowCount = -1;
                                    slotX = -1;
                                    slotY = -1;
                                    slotWidth = -1;
                                    clearKeyDelay(12, 0);
                                    clearKeyDelay(13, 0);
                                    break;
                                }
                            case 4:
                            case 6:
                                {
                                    // Two 76 by 25 buttons at x 75 and 166, y 128.
                                    layoutRegions(2, 75, 128, 76, 25, 91, 0, 53);
                                    selectDelay = 4;
                                    setSoftKeys(false, false);
                                    clearKeyDelay(12, 0);
                                    clearKeyDelay(13, 0);
                                    break;
                                }
                            case 5:
                                {
                                    // A single 76 by 25 button at (119, 143).
                                    layoutRegions(1, 119, 143, 76, 25, 0, 0, 53);
                                    selectDelay = 4;
                                    setSoftKeys(false, false);
                                    clearKeyDelay(12, 0);
                                    clearKeyDelay(13, 0);
                                    break;
                                }
                            // Arrow keys 4 and 6 at (83, 114) and (188, 114), then this falls
                            // through to the left soft key setup of type 9.
                            case 7:
                            case 8:
                            case 11:
                                setKey(4, 83, 114, 45, 45);
                                setKey(6, 188, 114, 45, 45);
                            case 9:
                                setSoftKeys(true, false);
                                clearKeyDelay(12, 0);
                                clearKeyDelay(13, 0);
                                break;
                            default:
                                clearKeyDelay(12, 0);
                                clearKeyDelay(13, 0);
                                break;
                        }
                    }
                    updateSoftKeys();
                    return;
                }
            // Screens 29 and 31 offer only the right soft key and take no region input.
            case 29:
                {
                    if (!forceRedraw && !sliderChanged) {
                        processKeyPress();
                        if (lastHoveredPad != hoveredPad) {
                            if (lastHoveredPad >= 0) {
                                fireDialKey();
                            }
                            lastHoveredPad = hoveredPad;
                        }
                        if (tappedPad >= 0) {
                            fireDialKey();
                            tappedPad = -1;
                            return;
                        }
                        break;
                    }
                    sliderChanged = false;
                    forceRedraw = false;
                    setSoftKeys(false, true);
                    clearKeyDelay(13, 0);
                    updateSoftKeys();
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Schedules a keyReleased for a later update by flagging the first row with the code. The
     * release sends the row's code, so with -7 shared by rows 13 and 14 it does not matter which
     * is flagged; a code with no row gets no release.
     */
    private void markKeyDown(int keyCode) {
        for (int index = 0; index < keys.length; index++) {
            if (keys[index][4] == keyCode) {
                pendingRelease[index] = true;
                return;
            }
        }
    }

    /**
     * Inclusive on all four edges. Disabled rows keep their rectangle until a screen change zeroes
     * it, so this test alone does not say whether the key is live.
     */
    private static boolean isInsideKey(int index, int x, int y) {
        return x >= keys[index][0] && x <= keys[index][0] + keys[index][2] && y >= keys[index][1] && y <= keys[index][1] + keys[index][3];
    }

    /**
     * State 1 is enabled and 2 is touched; 0 is disabled.
     */
    public static boolean isKeyEnabled(int index) {
        return keys[index][5] > 0;
    }

    /**
     * A touched row (state 2) gets a keyReleased and a cleared canvas key state before being
     * disabled.
     */
    public final void releaseKey(int index) {
        if (keys[index][5] == 2) {
            canvas.keyReleased(keys[index][4]);
            MainCanvas.clearKeyState();
        }
        keys[index][5] = 0;
    }

    /**
     * Moves a row and sets its touch mode. A disabled row becomes enabled, while a touched one
     * stays touched, so relaying it out mid-touch does not drop it.
     */
    private static void setKey(int index, int x, int y, int width, int height, int mode) {
        keys[index][0] = x;
        keys[index][1] = y;
        keys[index][2] = width;
        keys[index][3] = height;
        if (keys[index][5] <= 0) {
            keys[index][5] = 1;
        }
        keys[index][6] = mode;
    }

    /**
     * Uses mode 1, so the key fires on release.
     */
    public final void setKey(int index, int x, int y, int width, int height) {
        setKey(index, x, y, width, height, 1);
    }

    /**
     * Turns on a disabled row without changing a touched one.
     */
    private static void enableKey(int index) {
        if (keys[index][5] <= 0) {
            keys[index][5] = 1;
        }
    }

    /**
     * Rows 12 to 14, the soft keys, are left alone.
     */
    private void releaseAllKeys() {
        dialPadActive = false;
        for (int index = 0; index < 12; index++) {
            releaseKey(index);
        }
    }

    /**
     * This runs one pointer event against the enabled keys. Mode 0 holds the key while touched,
     * mode 1 fires on a release, and mode 2 fires on a press.
     */
    private void processKeyPress() {
        int x = pointerX;
        int y = pointerY;
        if (pointerState != -1) {
            boolean handled = false;
            activeKey = -1;
            // Scans from the last row down, so where rectangles overlap the higher row claims the
            // touch. handled lets only one row take the pointer; the break statements leave the
            // switch, not the loop, so later rows still run their other paths.
            for (int index = keys.length - 1; index >= 0; index--) {
                int mode = keys[index][6];
                if (isKeyEnabled(index)) {
                    switch (mode) {
                        case 0:
                            // Held key: pressed while touched, released when the finger lifts
                            if (!handled && isInsideKey(index, x, y)) {
                                handled = true;
                                // A release on a held key sends its keyReleased and consumes the
                                // event.
                                if (pointerState == 1) {
                                    canvas.keyReleased(keys[index][4]);
                                    pointerState = -1;
                                    keys[index][5] = 1;
                                    resetTouch();
                                } else if (pointerState == 2 || pointerState == 0) {
                                    // Dragging across the key does not repeat the press.
                                    if (keys[index][5] != 2) {
                                        canvas.keyPressed(keys[index][4]);
                                    }
                                    keys[index][5] = 2;
                                }
                                activeKey = index;
                                break;
                            }
                            // Any other touched row, such as one the finger slid off, is released
                            // here.
                            if (keys[index][5] == 2) {
                                canvas.keyReleased(keys[index][4]);
                                MainCanvas.clearKeyState();
                                activeKey = index;
                            }
                            keys[index][5] = 1;
                            break;
                        case 1:
                            // Key fired on release
                            if (!handled && isInsideKey(index, x, y)) {
                                handled = true;
                                if (pointerState == 1) {
                                    // A non-zero press delay hands the press to update, which
                                    // sends it when the count ends; isKeyFlashing blinks the row
                                    // meanwhile.
                                    if (keys[index][7] > 0) {
                                        delayActive = true;
                                        delayMode = 1;
                                        delayCounter = keys[index][7];
                                        delayedKeyIndex = index;
                                        delayedKeyState = 1;
                                        delayedFlags = 7;
                                    } else {
                                        canvas.keyPressed(keys[index][4]);
                                        resetTouch();
                                        keys[index][5] = 1;
                                        // The release for this synthetic press is sent on a later
                                        // update.
                                        markKeyDown(keys[index][4]);
                                    }
                                } else if (pointerState == 2 || pointerState == 0) {
                                    keys[index][5] = 2;
                                }
                                activeKey = index;
                                break;
                            }
                            // Rows of this mode send nothing on a press, so a touch that slid off
                            // sends no keyReleased.
                            if (keys[index][5] == 2) {
                                MainCanvas.clearKeyState();
                                activeKey = index;
                            }
                            keys[index][5] = 1;
                            break;
                        case 2:
                            // Key fired on press
                            if (!handled && isInsideKey(index, x, y)) {
                                handled = true;
                                if (pointerState == 2) {
                                    if (keys[index][7] > 0) {
                                        delayActive = true;
                                        delayMode = 1;
                                        delayCounter = keys[index][7];
                                        delayedKeyIndex = index;
                                        delayedKeyState = 1;
                                        delayedFlags = 7;
                                    } else {
                                        canvas.keyPressed(keys[index][4]);
                                        resetTouch();
                                        markKeyDown(keys[index][4]);
                                        keys[index][5] = 1;
                                    }
                                }
                                // After an immediate press resetTouch has cleared pointerState, so
                                // the row stays at 1; with a delay the row is marked touched.
                                if (pointerState == 2 || pointerState == 0) {
                                    keys[index][5] = 2;
                                }
                                activeKey = index;
                                break;
                            }
                            if (keys[index][5] == 2) {
                                MainCanvas.clearKeyState();
                                activeKey = index;
                            }
                            keys[index][5] = 1;
                            break;
                        default:
                            break;
                    }
                }
            }
            // The bounds check covers both the row index and -1 for no row.
            if (activeKey >= 0 && activeKey < keyHighlighted.length) {
                keyHighlighted[activeKey] = true;
            }
        }
    }

    /**
     * Handles a screen where any tap is key 53, with optional soft key rectangles tested first.
     * Soft keys fire on release and get their release through markKeyDown like other rows.
     */
    private void handleTouch(boolean checkRightKey, boolean checkLeftKey) {
        if (pointerState < 0) {
            return;
        }
        if (pointerState == 2) {
            touchStarted = true;
        }
        // Soft key rectangles are tested whether or not the rows are enabled.
        if (checkRightKey && isInsideKey(13, pointerX, pointerY)) {
            activeKey = 13;
            keyHighlighted[activeKey] = true;
            if (pointerState == 1) {
                canvas.keyPressed(keys[13][4]);
                resetTouch();
                keys[13][5] = 1;
                markKeyDown(keys[13][4]);
            }
        } else if (checkLeftKey && isInsideKey(12, pointerX, pointerY)) {
            activeKey = 12;
            keyHighlighted[activeKey] = true;
            if (pointerState == 1) {
                canvas.keyPressed(keys[12][4]);
                resetTouch();
                keys[12][5] = 1;
                markKeyDown(keys[12][4]);
            }
        } else if (touchStarted && pointerState == 1) {
            canvas.keyPressed(53);
            markKeyDown(53);
        }
        // A release is consumed whatever it hit.
        if (pointerState == 1) {
            pointerState = -1;
            touchStarted = false;
        }
    }

    /**
     * Zero press delay makes the row fire at once rather than through update's countdown.
     */
    private static void clearKeyDelay(int index, int unused) {
        keys[index][7] = 0;
    }

    /**
     * Icon frame for drawing the row; -1 for rows whose table entry has none.
     */
    public static int getKeyFrame(int index) {
        return keys[index][8];
    }

    /**
     * Icon position, kept through screen resets.
     */
    public static int getKeyX(int index) {
        return keys[index][9];
    }

    public static int getKeyY(int index) {
        return keys[index][10];
    }

    private static void setKeyFrame(int index, int frame) {
        keys[index][8] = frame;
    }

    /**
     * Only the row recorded by a key delay (delayMode 1) can report true, and it stays true after
     * the delay ends until resetRegions switches to mode 2.
     */
    public static boolean isKeyFlashing(int index) {
        if (index == delayedKeyIndex && delayMode == 1) {
            // This is false on alternate updates while the delay counts down and true at rest.
            // The deferred key blinks for that reason.
            if (delayActive && delayCounter % 2 != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Empties the region list and sets delayMode 2, which stops isKeyFlashing for the last
     * deferred row.
     */
    private void resetRegions() {
        regionCount = 0;
        selectedRegion = -1;
        selectDelay = 0;
        delayMode = 2;
    }

    /**
     * This lays out count equal regions from (x, y), each shifted by (stepX, stepY), and selects
     * the first. Every region sends keyCode.
     */
    private void layoutRegions(int count, int x, int y, int width, int height, int stepX, int stepY, int keyCode) {
        resetRegions();
        int regionX = x;
        int regionY = y;
        for (int index = 0; index < count; index++) {
            addRegion(regionX, regionY, width, height, keyCode);
            regionX += stepX;
            regionY += stepY;
        }
        selectedRegion = 0;
    }

    /**
     * Regions past the twentieth are dropped, matching the 100-int array of five-int records.
     */
    private void addRegion(int x, int y, int width, int height, int keyCode) {
        if (regionCount < 20) {
            int base = regionCount * 5;
            regions[base] = x;
            regions[base + 1] = y;
            regions[base + 2] = width;
            regions[base + 3] = height;
            regions[base + 4] = keyCode;
            regionCount++;
        }
    }

    /**
     * This returns the index of the region under the pointer, or -1. The hit region becomes the
     * selection, and a release inside it sends its key.
     */
    private int hitTestRegions() {
        int x = pointerX;
        int y = pointerY;
        // No pending event means no hit and no selection change.
        if (pointerState == -1) {
            return -1;
        }
        int hit = -1;
        int offset = 0;
        for (int index = 0; index < regionCount; index++) {
            int regionX = regions[offset];
            int regionY = regions[offset + 1];
            int regionWidth = regions[offset + 2];
            int regionHeight = regions[offset + 3];
            offset += 5;
            // Half-open: left and top edges in, right and bottom edges out; the first matching
            // region wins.
            if (x >= regionX && y >= regionY && x < regionX + regionWidth && y < regionY + regionHeight) {
                hit = index;
                break;
            }
        }
        // Outside screen 28 the canvas may veto the region, which then acts as no hit.
        if (getScreenCategory() != 28 && MainCanvas.isRegionDisabled(hit)) {
            return -1;
        }
        // A press or drag moves the selection and writes it to the screen's selection field.
        if (hit >= 0) {
            switch (pointerState) {
                case 0:
                case 2:
                    selectedRegion = hit;
                    storeSliderValue(hit);
                    break;
                case 1:
                    selectedRegion = hit;
                    storeSliderValue(hit);
                    if (selectedRegion == hit) {
                        int regionX = regions[hit * 5];
                        int regionY = regions[hit * 5 + 1];
                        int regionWidth = regions[hit * 5 + 2];
                        int regionHeight = regions[hit * 5 + 3];
                        // The bounds here are strict, while the hit test above includes the left
                        // and top edges. A release on those edges selects without firing.
                        if (pointerX > regionX && pointerY > regionY && pointerX < regionX + regionWidth && pointerY < regionY + regionHeight) {
                            // With the layouts' delay of 4 the key is sent on the fifth update;
                            // the release event stays pending meanwhile, and the pending-release
                            // pass after the press clears it.
                            if (selectDelay > 0) {
                                delayActive = true;
                                delayMode = 2;
                                delayCounter = selectDelay;
                                delayedKeyCode = regions[hit * 5 + 4];
                                break;
                            }
                            // The release event is not consumed here; the pending-release pass on
                            // the next update clears it.
                            canvas.keyPressed(regions[hit * 5 + 4]);
                            markKeyDown(regions[hit * 5 + 4]);
                        }
                        break;
                    }
                    resetTouch();
                    break;
                default:
                    break;
            }
        } else if (selectedRegion >= 0) {
            selectedRegion = hit;
        }
        return hit;
    }

    /**
     * True when a region delay counts at an even value or none is running; with a count of 4 it
     * reads false at 3 and 1, so the picked region blinks.
     */
    public static boolean isRegionFlashing() {
        if (delayMode != 2) {
            return false;
        }
        if (delayActive && delayCounter % 2 != 0) {
            return false;
        }
        return true;
    }

    /**
     * Adds or updates pad id, reusing its slot, else the first unused slot, else a new slot while
     * fewer than 20 exist. The pad is marked used and active, with its touched flag cleared.
     */
    private void addPad(int id, int x, int y, int width, int height) {
        int slot = -1;
        int offset = 0;
        for (int index = 0; index < padCount; index++) {
            if (pads[offset] == id) {
                slot = index;
                break;
            }
            offset += 6;
        }
        if (slot == -1) {
            offset = 0;
            for (int index = 0; index < padCount; index++) {
                if ((pads[offset + 5] & 1) == 0) {
                    slot = index;
                    break;
                }
                offset += 6;
            }
        }
        if (slot == -1 && padCount < 20) {
            slot = padCount;
            padCount++;
        }
        if (slot >= 0) {
            int base = slot * 6;
            pads[base] = id;
            pads[base + 1] = x;
            pads[base + 2] = y;
            pads[base + 3] = width;
            pads[base + 4] = height;
            pads[base + 5] = 3;
        }
        // Keep the pads sorted by id
        int first = 0;
        int[] swap = new int[6];
        // Exchange sort moving whole six-int records so ids ascend; the search for pad 99 in
        // update halves the list and depends on this order. Adding id 99 and then id 0 leaves 0
        // first.
        for (int index = 0; index < padCount - 1; index++) {
            int second = first + 6;
            for (int other = index + 1; other < padCount; other++) {
                if (pads[first] > pads[second]) {
                    System.arraycopy(pads, first, swap, 0, 6);
                    System.arraycopy(pads, second, pads, first, 6);
                    System.arraycopy(swap, 0, pads, second, 6);
                }
                second += 6;
            }
            first += 6;
        }
    }

    private void updatePointerState() {
        int x = pointerX;
        int y = pointerY;
        // With no pads nothing changes, not even hoveredPad or tappedPad.
        if (padCount != 0) {
            int offset = 0;
            padPointerX = x;
            padPointerY = y;
            hoveredPad = -1;
            tappedPad = -1;
            switch (pointerState) {
                // When the pointer goes idle the touched flags are cleared once.
                case -1:
                    if (lastPointerState != -1) {
                        lastPointerState = -1;
                        for (int index = 0; index < padCount; index++) {
                            pads[offset + 5] &= ~4;
                            offset += 6;
                        }
                    }
                    break;
                case 0:
                case 2:
                    {
                        lastPointerState = pointerState;
                        boolean found = false;
                        for (int index = 0; index < padCount; index++) {
                            // Only pads flagged used and active count, and the first one
                            // containing the point, which has the lowest id, is marked touched.
                            if ((pads[offset + 5] & 1) != 0 && (pads[offset + 5] & 2) != 0) {
                                int padX = pads[offset + 1];
                                int padY = pads[offset + 2];
                                int padWidth = pads[offset + 3];
                                int padHeight = pads[offset + 4];
                                if (!found && isInsideRect(x, y, padX, padY, padWidth, padHeight)) {
                                    // The drag origin is fixed at the first touch inside a pad and
                                    // kept until the release resets the deltas to -9999.
                                    if (dragDx == -9999) {
                                        dragStartX = padPointerX;
                                        dragStartY = padPointerY;
                                    }
                                    dragDx = padPointerX - dragStartX;
                                    dragDy = padPointerY - dragStartY;
                                    pads[offset + 5] |= 4;
                                    found = true;
                                    hoveredPad = index;
                                } else {
                                    pads[offset + 5] &= ~4;
                                }
                            }
                            offset += 6;
                        }
                        break;
                    }
                // A release ends the drag and reports the id of the first pad it falls in, then
                // consumes the event.
                case 1:
                    dragDy = -9999;
                    dragDx = -9999;
                    lastPointerState = pointerState;
                    for (int index = 0; index < padCount; index++) {
                        if (tappedPad < 0 && (pads[offset + 5] & 1) != 0 && (pads[offset + 5] & 2) != 0
                                && isInsideRect(x, y, pads[offset + 1], pads[offset + 2], pads[offset + 3], pads[offset + 4])) {
                            tappedPad = pads[offset];
                        }
                        pads[offset + 5] &= ~4;
                        offset += 6;
                    }
                    if (tappedPad >= 0) {
                        resetTouch();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateSoftKeys() {
        // Left soft key: a 61 by 31 bar at the bottom left, or the 35 by 35 corner button while
        // compactLeftSoftKey holds; hiding the compact one also ends compact mode.
        if (!compactLeftSoftKey) {
            if (leftSoftKeyVisible) {
                setKey(12, 0, 209, 61, 31);
            } else {
                releaseKey(12);
            }
        } else if (leftSoftKeyVisible) {
            setKey(12, 0, 0, 35, 35);
        } else {
            releaseKey(12);
            compactLeftSoftKey = false;
        }
        // The right soft key bar at (259, 209) reaches the bottom-right corner of the 320 by 240
        // layout.
        if (rightSoftKeyVisible) {
            setKey(13, 259, 209, 61, 31);
            return;
        }
        releaseKey(13);
    }

    /**
     * Only records the request; updateSoftKeys applies it to rows 12 and 13.
     */
    private static void setSoftKeys(boolean left, boolean right) {
        leftSoftKeyVisible = left;
        rightSoftKeyVisible = right;
    }

    public static boolean isLeftSoftKeyVisible() {
        return leftSoftKeyVisible;
    }

    public static boolean isRightSoftKeyVisible() {
        return rightSoftKeyVisible;
    }

    /**
     * Strict on every edge, unlike isInsideKey, so a point on a pad's border is outside.
     */
    private static boolean isInsideRect(int x, int y, int rectX, int rectY, int width, int height) {
        return x > rectX && y > rectY && x < rectX + width && y < rectY + height;
    }

    /**
     * cheatModulus ends at 10 to the third, 1000, which keeps the code to four digits.
     */
    private static void resetCheats() {
        currentScreen = -1;
        cheatsEnabled = false;
        cheatCode = 0;
        cheatModulus = 1;
        for (int digit = 1; digit < 4; digit++) {
            cheatModulus *= 10;
        }
    }

    /**
     * Outlines the cheat buttons only while cheats are on and the last seen screen is 7 or 17.
     */
    public static void drawCheatButtons(Graphics graphics) {
        if (cheatsEnabled && (currentScreen == 7 || currentScreen == 17)) {
            graphics.setColor(255);
            for (int index = 0; index < cheatButtons.length; index++) {
                MainCanvas.outlineRect(graphics, cheatButtons[index][0], cheatButtons[index][1], cheatButtons[index][2], cheatButtons[index][3]);
            }
        }
    }

    /**
     * One-shot dial press for dial modes other than 0; the release follows on a later update
     * through markKeyDown. The dead-zone value -9999 is skipped.
     */
    private void fireDialKey() {
        if (!dialPadActive) {
            return;
        }
        if (dialMode != 0 && (dialKey = computeDialKey()) >= 0) {
            canvas.keyPressed(dialKey);
            markKeyDown(dialKey);
        }
        dialKey = -1;
    }

    /**
     * Maps the pad pointer position to one of eight direction codes, measured from the dial centre
     * (58, 175).
     */
    private int computeDialKey() {
        int dy = padPointerY - 175;
        int dx = padPointerX - 58;
        // quadrant is the base index into dialKeys: 0 below right, 3 below left, 6 above left and
        // 9 above right, with screen y growing downward. Each triple runs from shallow to steep
        // after rotation, so quadrant 6 gives 52, 49 and 50.
        int quadrant = 0;
        // Rotate the offset into the first quadrant
        if (dx < 0 && dy < 0) {
            quadrant = 6;
            dx = -dx;
            dy = -dy;
        } else if (dx < 0) {
            quadrant = 3;
            int turned = -dx;
            dx = dy;
            dy = turned;
        } else if (dy < 0) {
            quadrant = 9;
            int turned = -dy;
            dy = dx;
            dx = turned;
        }
        // Within 10 pixels on both rotated axes the touch is the dead centre and gives -9999,
        // which callers treat as no direction.
        if (dx < 10 && dy < 10) {
            return -9999;
        }
        if (dx != 0) {
            // slope is dy/dx in 8.8 fixed point, and scaled is the squared slope shifted back to
            // the same scale, so 256 means a 45 degree angle. The thresholds 54 and 1200 fall at
            // about 25 and 65 degrees. Worked example: dx 40 and dy 20 give slope 128 and scaled
            // 128 * 128 >> 8 = 64, so the middle entry of the quadrant is returned.
            int slope = (dy << 8) / dx;
            int scaled = slope * slope >> 8;
            if (scaled <= 54) {
                return dialKeys[quadrant];
            }
            if (scaled <= 1200) {
                return dialKeys[quadrant + 1];
            }
            return dialKeys[quadrant + 2];
        }
        // dx 0 points straight along the rotated axis, so the steep entry is returned without
        // dividing.
        return dialKeys[quadrant + 2];
    }

    /**
     * keyHighlighted is static but made here, so it stays null until the first getInstance call.
     */
    private TouchKeyController(MainCanvas gameCanvas) {
        canvas = gameCanvas;
        pointerX = -9999;
        pointerY = -9999;
        keyHighlighted = new boolean[keys.length];
        for (int index = 0; index < keyHighlighted.length; index++) {
            keyHighlighted[index] = false;
        }
        resetCheats();
    }

    /**
     * The canvas passed on later calls is ignored; the first one is kept.
     */
    public static TouchKeyController getInstance(MainCanvas gameCanvas) {
        if (instance == null) {
            instance = new TouchKeyController(gameCanvas);
        }
        return instance;
    }
}
