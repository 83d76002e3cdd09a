/*
 * Tests the touch controller inside the running game. The emulator starts the MIDlet in a portrait
 * 240 by 320 screen, the test waits for the main menu to be laid out, then pauses the MIDlet so
 * its loop thread ends and calls update itself, one call per frame. Before every test any delayed
 * press is run out, touch and held keys are cleared and screens 7 then 0 are shown. Helpers turn
 * landscape frame points into raw touches and read painted pixels back through the same turn. Game
 * state is static and shared by all tests, so tests that set flags put them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started in MicroEmulator, touched through the canvas's own pointer methods in the
 * portrait 240 by 320 space, with frames run by the test. Points are given in the landscape 320
 * by 240 frame and turned into raw touches.
 */
public class TouchKeyControllerTest {
    private static GameMIDlet midlet;
    private static MainCanvas canvas;
    private static TouchKeyController touch;
    /**
     * Whether the canvas was on screen once start-up finished, kept for the first test.
     */
    private static boolean current;
    /**
     * Whether start-up left screen 7 laid out, taken before any test changes the screen.
     */
    private static boolean menuLaidOut;

    @BeforeClass
    public static void startGame() throws Exception {
        // The system class loader makes the game's classes, and their static fields, the same ones
        // the test reads and sets.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
        // Waits at most 100 rounds of 50 ms, about five seconds, for the canvas to be current and
        // the forceRedraw set by startApp to have gone false.
        for (int wait = 0; wait < 100 && (canvas == null || TouchKeyController.forceRedraw); wait++) {
            Thread.sleep(50);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null ? null : (MainCanvas) Display.getDisplay(midlet).getCurrent();
        }
        current = canvas != null && canvas.isShown();
        menuLaidOut = MainCanvas.screen == 7 && !TouchKeyController.forceRedraw;
        // The test runs the frames from here on
        midlet.pauseApp();
        Thread.sleep(200);
        // From here on the test calls update on this controller itself.
        touch = TouchKeyController.getInstance(null);
    }

    @Before
    public void leaveScreen() {
        // A delayed press left by the last test is run out frame by frame so it cannot fire into
        // this one.
        while (TouchKeyController.delayActive) {
            touch.update();
        }
        touch.resetTouch();
        // Showing screen 7 then screen 0 lays each out, so every test starts from screen 0 and its
        // own show is always a change of screen.
        show(7);
        show(0);
        MainCanvas.clearKeyState();
    }

    private static void show(int screen) {
        MainCanvas.screen = screen;
        // forceRedraw makes the next update lay the screen out even if its number is unchanged;
        // one frame is run for that.
        TouchKeyController.forceRedraw = true;
        frames(1);
    }

    private static void frames(int count) {
        for (int index = 0; index < count; index++) {
            touch.update();
        }
    }

    private static void press(int x, int y) {
        // Frame point (x, y) becomes raw touch (240 - y, x); the soft key point (20, 225) becomes
        // raw (15, 20).
        canvas.pointerPressed(240 - y, x);
        frames(1);
    }

    private static void drag(int x, int y) {
        canvas.pointerDragged(240 - y, x);
        frames(1);
    }

    private static void release(int x, int y) {
        canvas.pointerReleased(240 - y, x);
        frames(1);
    }

    /**
     * A tap runs two frames, one after the press and one after the release.
     */
    private static void tap(int x, int y) {
        press(x, y);
        release(x, y);
    }

    private static boolean held(int keyCode) {
        // A fresh Integer matches by equals the one the canvas stored.
        return MainCanvas.heldKeys.contains(new Integer(keyCode));
    }

    /** A tap on a region selects it; its 53 goes out after the blink and is released after. */
    private static void assertRegionFires(int x, int y) {
        // Counting the tap's two frames, 53 is not held through frame six, is held on frame seven,
        // the fifth after the release, and is gone on frame eight.
        tap(x, y);
        frames(4);
        assertFalse(held(53));
        frames(1);
        assertTrue(held(53));
        frames(1);
        assertFalse(held(53));
    }

    private static int[] paint() {
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] pixels = new int[240 * 320];
        // Pixels are read row by row, 240 to a row.
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** The colour shown at frame point (x, y), on the screen at (239 - y, x). */
    private static int pixel(int[] pixels, int x, int y) {
        // Screen row x, column 239 - y; frame point (60, 180) is pixels[60 * 240 + 59], with the
        // alpha byte masked off.
        return pixels[x * 240 + 239 - y] & 0xFFFFFF;
    }

    private static void pressCheats(int[] buttons) {
        // The x centres of cheat buttons 1, 2 and 3 along the top of the frame; every press is
        // made at y 20.
        int[] centres = {72, 175, 252};
        for (int index = 0; index < buttons.length; index++) {
            tap(centres[buttons[index] - 1], 20);
        }
    }

    private static boolean cheatsShown() {
        // The cheat buttons count as shown when frame point (72, 40) is painted pure blue,
        // 0x0000FF.
        return pixel(paint(), 72, 40) == 255;
    }

    @Test
    public void startShowsTheCanvasAndLaysOutTheMainMenu() {
        assertTrue(current);
        assertTrue(menuLaidOut);
    }

    @Test
    public void mainMenuTapSelectsAnEntryAndSends53AfterItsBlink() {
        show(7);
        // Point (100, 140) lies on menu entry 1.
        assertRegionFires(100, 140);
        assertEquals(1, MainCanvas.menuSelection);
        // Entries 2 to 4 are the square buttons on the right
        assertRegionFires(290, 170);
        assertEquals(3, MainCanvas.menuSelection);
    }

    @Test
    public void cheatButtonsEnableCheatsEnterInputModeAndRunCodesInPlay() {
        show(7);
        // Whatever the cheat display was, pressing 1, 2, 3, 1 flips it, and a second round when it
        // started on leaves it on for the rest.
        tap(160, 200);
        boolean enabled = cheatsShown();
        pressCheats(new int[]{1, 2, 3, 1});
        assertEquals(!enabled, cheatsShown());
        if (enabled) {
            pressCheats(new int[]{1, 2, 3, 1});
        }
        // With cheats on, 3, 3 enters input mode, where a single button press is taken as the
        // selection.
        pressCheats(new int[]{3, 3});
        assertTrue(MainCanvas.cheatInputMode);
        pressCheats(new int[]{2});
        assertEquals(2, MainCanvas.cheatSelection);
        MainCanvas.cheatInputMode = false;
        // Screen 17 is play, where 1, 1 flips the map flag and with it whether key 10 is enabled,
        // and 2, 2 flips cheatToggle.
        show(17);
        frames(1);
        boolean map = MainCanvas.mapAvailable;
        boolean toggle = MainCanvas.cheatToggle;
        tap(200, 150);
        pressCheats(new int[]{1, 1});
        frames(1);
        assertEquals(!map, MainCanvas.mapAvailable);
        assertEquals(!map, TouchKeyController.isKeyEnabled(10));
        pressCheats(new int[]{2, 2});
        assertEquals(!toggle, MainCanvas.cheatToggle);
    }

    @Test
    public void twoButtonChoiceSelectsTheButtonTapped() {
        show(14);
        // Point (200, 170) lies on the second button, index 1.
        assertRegionFires(200, 170);
        assertEquals(1, MainCanvas.menuSelection);
    }

    @Test
    public void softKeysSendTheirCodesFromTheCorners() {
        show(5);
        // The left soft key sends -6 at once and lets it go one frame later.
        tap(20, 225);
        assertTrue(held(-6));
        frames(1);
        assertFalse(held(-6));
        tap(300, 225);
        assertTrue(held(-7));
        // Screen 40 has no right soft key, while screen 29 does.
        show(40);
        tap(300, 225);
        assertFalse(held(-7));
        show(29);
        tap(300, 225);
        assertTrue(held(-7));
    }

    @Test
    public void listRowsAreCentredWithArrowsOverFourItems() {
        // Three rows are centred without arrows, so (160, 130) is row 1 and a tap at y 220 sends
        // nothing; with six items arrows appear, the same point is row 2 and the bottom arrow
        // sends 54.
        MainCanvas.itemCount = 3;
        show(9);
        assertRegionFires(160, 130);
        assertEquals(1, MainCanvas.menuSelection);
        tap(160, 220);
        assertFalse(held(54));
        MainCanvas.itemCount = 6;
        show(10);
        tap(160, 130);
        frames(6);
        assertEquals(2, MainCanvas.menuSelection);
        tap(160, 220);
        assertTrue(held(54));
    }

    @Test
    public void arrowScreenSendsLeftAndRight() {
        show(22);
        // The left and right edges send 52 and 54.
        tap(20, 120);
        assertTrue(held(52));
        tap(300, 120);
        assertTrue(held(54));
    }

    @Test
    public void scrollingTextScrollsByDragAndConfirmModeSwapsSoftKeys() {
        MainCanvas.confirmMode = false;
        show(13);
        press(160, 50);
        // Dragging 100 pixels down and holding there moves scrollPosition by one each frame, two
        // over two frames.
        drag(160, 150);
        int position = MainCanvas.scrollPosition;
        frames(2);
        assertEquals(position + 2, MainCanvas.scrollPosition);
        release(160, 150);
        tap(300, 225);
        assertTrue(held(-7));
        // In confirm mode the right soft key sends nothing and the left one sends -6.
        MainCanvas.confirmMode = true;
        show(13);
        tap(300, 225);
        assertFalse(held(-7));
        tap(20, 225);
        assertTrue(held(-6));
        MainCanvas.confirmMode = false;
    }

    @Test
    public void tapAnywhereGoesOn() {
        show(15);
        // On screen 15 a tap anywhere sends 53 at once, without the selection blink.
        tap(160, 120);
        assertTrue(held(53));
    }

    @Test
    public void dialPadHoldsTheDirectionUnderTheFinger() {
        show(17);
        // The dial holds the direction under the finger: right gives 54, sliding down-left onto
        // the lower side switches to 56, and lifting releases it.
        press(98, 175);
        assertTrue(held(54));
        drag(58, 215);
        assertFalse(held(54));
        assertTrue(held(56));
        release(58, 215);
        assertFalse(held(56));
    }

    @Test
    public void actionAndMapKeysFollowTheGameState() {
        // With these flags the action key 5 shows frame 14 and key 0 shows frame 10.
        GameState.actionAllowed = true;
        GameState.mode = 6;
        GameState.altActionReady = true;
        MainCanvas.canUseAction = true;
        MainCanvas.mapAvailable = false;
        show(17);
        frames(1);
        assertEquals(14, TouchKeyController.getKeyFrame(5));
        assertEquals(10, TouchKeyController.getKeyFrame(0));
        tap(295, 150);
        assertTrue(held(48));
        // The map key at the top right sends 35 only while mapAvailable is true.
        tap(295, 20);
        assertFalse(held(35));
        MainCanvas.mapAvailable = true;
        tap(295, 20);
        assertTrue(held(35));
        // An action type other than 0 makes the action key a held one
        MainCanvas.actionType = 1;
        frames(1);
        assertEquals(13, TouchKeyController.getKeyFrame(5));
        // A held action key keeps 53 held over frames while pressed and lets it go on release.
        press(295, 205);
        frames(2);
        assertTrue(held(53));
        release(295, 205);
        assertFalse(held(53));
        MainCanvas.actionType = 0;
        GameState.actionAllowed = false;
        GameState.mode = 0;
        GameState.altActionReady = false;
        MainCanvas.canUseAction = false;
        MainCanvas.mapAvailable = false;
    }

    @Test
    public void overlayAndDialogInPlayAnswerTapsAndSoftKeys() {
        // With the overlay up, a tap anywhere sends 53 and the right soft key -7; with a dialog
        // up, the left soft key sends -6 and a middle tap sends nothing.
        MainCanvas.overlayActive = true;
        show(17);
        tap(160, 120);
        assertTrue(held(53));
        tap(300, 225);
        assertTrue(held(-7));
        MainCanvas.overlayActive = false;
        MainCanvas.dialogActive = true;
        frames(1);
        tap(20, 225);
        assertTrue(held(-6));
        tap(160, 120);
        assertFalse(held(53));
        MainCanvas.dialogActive = false;
    }

    @Test
    public void dialogLaysOutSliderRowsButtonsAndArrowsByType() {
        // Twelve slider entries, entries 2 to 6 visible, 20 pixels each, placed at the slot set
        // next; the row under (100, 130) is selection 3.
        MainCanvas.dialogType = 0;
        MainCanvas.sliderTotal = 12;
        MainCanvas.sliderFirst = 2;
        MainCanvas.sliderVisible = 5;
        MainCanvas.sliderItemHeight = 20;
        TouchKeyController.setSlot(50, 60, 200, 0);
        show(28);
        assertRegionFires(100, 130);
        assertEquals(3, MainCanvas.sliderSelection);
        // A new dialogType lays the dialog out again without forceRedraw
        MainCanvas.dialogType = 4;
        frames(1);
        // Type 4 lays out two buttons, the right one being index 1; type 5 puts button 0 at (150,
        // 150); type 7 adds arrows and the left soft key.
        assertRegionFires(200, 140);
        assertEquals(1, MainCanvas.secondarySelection);
        MainCanvas.dialogType = 5;
        frames(1);
        assertRegionFires(150, 150);
        assertEquals(0, MainCanvas.secondarySelection);
        MainCanvas.dialogType = 7;
        frames(1);
        tap(100, 130);
        assertTrue(held(52));
        tap(20, 225);
        assertTrue(held(-6));
        MainCanvas.dialogType = 0;
    }

    @Test
    public void paintDrawsEnabledKeysClearsHighlightsAndBlinksADeferredPress() {
        show(17);
        press(98, 175);
        // Pressing the dial highlights key 6, and one paint clears the highlight.
        assertTrue(TouchKeyController.keyHighlighted[6]);
        int[] pixels = paint();
        assertFalse(TouchKeyController.keyHighlighted[6]);
        // The highlighted dial key and the enabled action key show; the disabled key 0 does not
        assertEquals(0x808080, pixel(pixels, 60, 180));
        assertEquals(0x808080, pixel(pixels, 280, 190));
        assertEquals(0, pixel(pixels, 280, 135));
        release(98, 175);
        show(7);
        tap(100, 110);
        boolean[] blinks = new boolean[5];
        // Over five frames the pending menu selection blinks on, off, on, off, on.
        for (int index = 0; index < 5; index++) {
            blinks[index] = TouchKeyController.isRegionFlashing();
            frames(1);
        }
        assertEquals("[true, false, true, false, true]", java.util.Arrays.toString(blinks));
    }

    @Test
    public void rawTouchLandsWhereTheKeyIsDrawn() {
        MainCanvas.actionType = 1;
        show(17);
        frames(1);
        int[] pixels = paint();
        // Raw touch (43, 286) is frame point (286, 197), on the action key's icon
        assertEquals(0x808080, pixels[286 * 240 + 43] & 0xFFFFFF);
        canvas.pointerPressed(43, 286);
        frames(1);
        assertTrue(held(53));
        canvas.pointerReleased(43, 286);
        frames(1);
        MainCanvas.actionType = 0;
    }

    @Test
    public void cheatCodeKeepsItsLastFourPressesAndAPressOffTheButtonsClearsIt() {
        show(7);
        tap(160, 200);
        boolean enabled = cheatsShown();
        // Only the last four presses count, so 3, 1, 2, 3, 1 still ends in 1, 2, 3, 1 and flips
        // the display.
        pressCheats(new int[]{3, 1, 2, 3, 1});
        assertEquals(!enabled, cheatsShown());
        pressCheats(new int[]{1, 2});
        // A press away from the buttons clears 1, 2, so the next 3, 1 completes no code.
        tap(160, 200);
        pressCheats(new int[]{3, 1});
        assertEquals(!enabled, cheatsShown());
    }

    @Test
    public void disabledRegionDoesNotFire() {
        show(7);
        // A disabled region ignores the tap: no selection and no delay; the flag is put back
        // before the asserts so a failure cannot leave it set.
        MainCanvas.regionDisabled[1] = true;
        tap(100, 140);
        frames(6);
        MainCanvas.regionDisabled[1] = false;
        assertEquals(-1, MainCanvas.menuSelection);
        assertFalse(TouchKeyController.delayActive);
    }

    @Test
    public void dialHasADeadZoneAndTurnsSlopesIntoDiagonals() {
        show(17);
        // A press near the dial's centre holds nothing; a shallow slope down-right gives 57 and
        // up-left gives 49.
        press(62, 178);
        assertTrue(MainCanvas.heldKeys.isEmpty());
        drag(98, 195);
        assertTrue(held(57));
        drag(18, 155);
        assertTrue(held(49));
        release(18, 155);
    }

    @Test
    public void pressDelayBlocksInputUntilItFiresOnTheFifthFrame() {
        show(7);
        // The second tap falls inside the first one's delay and is dropped, so entry 0 fires on
        // the fifth frame after the first release.
        tap(100, 110);
        tap(100, 140);
        frames(2);
        assertFalse(held(53));
        frames(1);
        assertTrue(held(53));
        assertEquals(0, MainCanvas.menuSelection);
    }

    @Test
    public void sliderWithoutASlotRetriesUntilOneArrives() {
        MainCanvas.dialogType = 1;
        MainCanvas.sliderTotal = 3;
        MainCanvas.sliderFirst = 0;
        MainCanvas.sliderVisible = 3;
        MainCanvas.sliderItemHeight = 30;
        show(28);
        // With no slot set the slider tap never fires; once setSlot is called the next taps work,
        // and (100, 100) is row 1.
        tap(100, 75);
        frames(6);
        assertFalse(held(53));
        TouchKeyController.setSlot(50, 60, 200, 0);
        frames(1);
        assertRegionFires(100, 100);
        assertEquals(1, MainCanvas.sliderSelection);
        MainCanvas.dialogType = 0;
    }
}
