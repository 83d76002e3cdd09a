/**
 * The raw touch, before the quarter turn.
 */
public final class TouchInput {
    /**
     * Stays -1 until the first touch; after a release it keeps the last point.
     */
    public static int x = -1;
    public static int y = -1;
    /**
     * True from press to release; drags only move the point.
     */
    public static boolean touching = false;
    public static boolean extraMenuItem = false;

    public static void pointerPressed(int pointerX, int pointerY) {
        x = pointerX;
        y = pointerY;
        touching = true;
    }

    public static void pointerDragged(int pointerX, int pointerY) {
        x = pointerX;
        y = pointerY;
    }

    public static void pointerReleased(int pointerX, int pointerY) {
        x = pointerX;
        y = pointerY;
        // The release point is kept; only touching is cleared.
        touching = false;
    }

    /**
     * This tells whether the main menu's last entry is laid out.
     */
    public static boolean hasExtraMenuItem() {
        return extraMenuItem;
    }
}
