/**
 * Holds the player's action state and two flags, each flag read through its own getter.
 */
public final class Player {
    public int actionState = 0;
    public boolean actionLocked = false;
    public boolean holdingItem = false;

    public boolean isActionLocked() {
        return actionLocked;
    }

    public boolean isHoldingItem() {
        return holdingItem;
    }
}
