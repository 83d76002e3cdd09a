/**
 * Holds static game flags that other classes read and set; itemIndex hands back its argument
 * unchanged as the inventory index, and canAct reports actionAllowed.
 */
public final class GameState {
    public static int mode = 0;
    public static boolean altActionReady = false;
    public static boolean itemActionReady = false;
    public static boolean actionAllowed = false;

    /**
     * This returns the item's place in MainCanvas.inventory.
     */
    public static int itemIndex(int item) {
        return item;
    }

    public static boolean canAct() {
        return actionAllowed;
    }
}
