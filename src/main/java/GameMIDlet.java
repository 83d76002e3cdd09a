/*
 * Starts the game, making one canvas on the first start only, set to screen 7 with a forced
 * redraw, then shows it and starts its frame loop; pause and destroy both stop that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
            // The game opens on the main menu
            MainCanvas.screen = 7;
            TouchKeyController.forceRedraw = true;
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
