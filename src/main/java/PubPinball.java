/*
 * MIDlet entry point: the constructor builds the game canvas for this display, startApp shows and
 * starts it on every call, and destroyApp shuts the game down through GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PubPinball extends MIDlet {

    public Display display;
    private GameCanvas canvas;
    private boolean started = false;

    static {
        System.gc();
    }

    public PubPinball() {
        display = Display.getDisplay(this);
        // Create the game canvas:
        canvas = new GameCanvas(this, display);
    }

    public void startApp() {
        display.setCurrent(canvas);
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean flag) {
        GameCanvas.shutdown();
    }
}
