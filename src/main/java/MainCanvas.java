/*
 * Runs the game's frame loop and draws each frame. A thread calls the touch controller's update
 * and asks for a repaint every 50 ms, while pointer events go straight to that controller and key
 * events fill heldKeys. The static fields hold the game state the touch layer reads and writes,
 * and the runCheat methods flip some of them. Paint draws the visible touch keys into a landscape
 * image, then turns it onto the portrait screen.
 */
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's canvas. It holds the game state that the touch layer reads, keeps the keys that are
 * held, and runs the frame loop.
 */
public final class MainCanvas extends Canvas implements Runnable {
    public static int screen = 0;
    public static int menuSelection = -1;
    public static int listOffset = 0;
    public static int sliderSelection = 0;
    public static int secondarySelection = 0;
    public static String[] menuItems = new String[6];
    public static int itemCount = 0;
    public static int dialogType = 0;
    public static int sliderTotal = 0;
    public static int sliderFirst = 0;
    public static int sliderVisible = 0;
    public static int sliderItemHeight = 0;
    public static int scrollPosition = 0;
    public static boolean confirmMode = false;
    public static boolean overlayActive = false;
    public static boolean dialogActive = false;
    public static boolean backKeyEnabled = false;
    public static int pendingEvent = -1;
    public static boolean scriptRunning = false;
    public static boolean menuOpen = false;
    public static boolean popupOpen = false;
    public static int messageTimer = 0;
    public static String messageText = "";
    public static boolean selectionMode = false;
    public static Player player = new Player();
    /**
     * Item counts, one slot per item, reached through GameState.itemIndex; ten slots, so item
     * numbers 0 to 9.
     */
    public static int[] inventory = new int[10];
    public static boolean canUseAction = false;
    public static boolean actionRequested = false;
    public static boolean mapAvailable = false;
    public static boolean talkMode = false;
    public static boolean talkTarget = false;
    public static boolean targetLocked = false;
    public static boolean cheatInputMode = false;
    public static int cheatSelection = -1;
    public static boolean cheatToggle = false;
    public static int actionType = 0;
    /**
     * Indexed by region number and read through isRegionDisabled; twenty entries.
     */
    public static boolean[] regionDisabled = new boolean[20];
    // The key codes held down, as Integer
    public static Vector heldKeys = new Vector();
    /**
     * The one controller that every pointer event and every frame update goes to.
     */
    private final TouchKeyController touch;
    // The landscape 320 by 240 frame, turned a quarter turn onto the portrait screen
    private final Image frame = Image.createImage(320, 240);
    private Image icons;
    private Thread loop;

    public MainCanvas() {
        setFullScreenMode(true);
        touch = TouchKeyController.getInstance(this);
        try {
            // The icon strip is loaded once; a missing or unreadable file makes construction fail
            // with a RuntimeException carrying the IOException's text.
            icons = Image.createImage("/icons.png");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    final void start() {
        // Each call starts a new thread; an older one sees that loop no longer names it and ends
        // after its current frame.
        loop = new Thread(this);
        loop.start();
    }

    final void stop() {
        // Clearing loop ends the running thread at its next check, within one sleep; the thread is
        // not interrupted.
        loop = null;
    }

    public void run() {
        Thread current = Thread.currentThread();
        // Comparing with the running thread lets stop, or a later start, end this loop without
        // touching the thread itself.
        while (loop == current) {
            touch.update();
            repaint();
            try {
                // The 50 ms sleep holds the loop to at most about 20 updates a second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        touch.onPointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        touch.onPointerDragged(x, y);
    }

    protected void pointerReleased(int x, int y) {
        touch.onPointerReleased(x, y);
    }

    protected void keyPressed(int keyCode) {
        Integer key = new Integer(keyCode);
        // A key already held is not added twice, so repeated presses before a release leave one
        // entry; contains compares by equals, so a fresh Integer matches.
        if (!heldKeys.contains(key)) {
            heldKeys.addElement(key);
        }
    }

    protected void keyReleased(int keyCode) {
        // Only the first equal entry is removed, and releasing a key that is not held changes
        // nothing.
        heldKeys.removeElement(new Integer(keyCode));
    }

    public static void clearKeyState() {
        heldKeys.removeAllElements();
    }

    public static int currentActionType() {
        return actionType;
    }

    public static boolean isRegionDisabled(int region) {
        // A negative region counts as enabled; a region of 20 or more throws
        // ArrayIndexOutOfBoundsException.
        return region >= 0 && regionDisabled[region];
    }

    public static void outlineRect(Graphics graphics, int x, int y, int width, int height) {
        // drawRect covers width plus one by height plus one pixels, so the outline sits one pixel
        // past a square of that size.
        graphics.drawRect(x, y, width, height);
    }

    final void onCheatButton(int digit) {
        cheatSelection = digit;
    }

    /**
     * Each runCheat method flips one flag, except runCheat1300, which adds one to a count.
     */
    static void runCheat1100() {
        mapAvailable = !mapAvailable;
    }

    static void runCheat1300() {
        // itemIndex returns 9 here, so the last of the ten inventory slots gains one.
        inventory[GameState.itemIndex(9)]++;
    }

    static void runCheat2100() {
        canUseAction = !canUseAction;
    }

    static void runCheat2300() {
        GameState.altActionReady = !GameState.altActionReady;
    }

    static void runCheat3100() {
        GameState.itemActionReady = !GameState.itemActionReady;
    }

    static void runCheat3200() {
        backKeyEnabled = !backKeyEnabled;
    }

    protected void paint(Graphics graphics) {
        Graphics frameGraphics = frame.getGraphics();
        frameGraphics.setColor(0);
        // Clearing the whole frame to black each paint makes a key drawn last time but now hidden
        // disappear.
        frameGraphics.fillRect(0, 0, 320, 240);
        // The icon strip holds square frames side by side
        int size = icons.getHeight();
        // The source square for a key is taken at x = keyFrame times size; with 16-pixel icons,
        // frame 14 reads columns 224 to 239.
        for (int index = 0; index < TouchKeyController.keyHighlighted.length; index++) {
            int keyFrame = TouchKeyController.getKeyFrame(index);
            // A negative frame means the key is never drawn; otherwise it shows when enabled or
            // when highlighted since the last paint.
            if (keyFrame >= 0 && (TouchKeyController.isKeyEnabled(index) || TouchKeyController.keyHighlighted[index])) {
                int x = TouchKeyController.getKeyX(index);
                int y = TouchKeyController.getKeyY(index);
                frameGraphics.drawRegion(icons, keyFrame * size, 0, size, size, Sprite.TRANS_NONE, x, y,
                        Graphics.TOP | Graphics.LEFT);
                // A flashing key gets a white outline over its icon.
                if (TouchKeyController.isKeyFlashing(index)) {
                    frameGraphics.setColor(0xFFFFFF);
                    outlineRect(frameGraphics, x, y, size, size);
                }
            }
            // Highlights are cleared once painted, so a highlight lasts one paint unless the
            // controller sets it again.
            TouchKeyController.keyHighlighted[index] = false;
        }
        // Cheat buttons are drawn after the keys, so they lie on top of them.
        TouchKeyController.drawCheatButtons(frameGraphics);
        // A quarter turn clockwise: frame point (x, y) shows at screen point (240 - y, x)
        graphics.drawRegion(frame, 0, 0, 320, 240, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
