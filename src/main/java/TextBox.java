/**
 * The game's text box, which list screens centre on.
 */
public final class TextBox {
    public static int y = 0;
    /**
     * By default the box spans the whole 240-high landscape frame from y 0.
     */
    public static int height = 240;
}
