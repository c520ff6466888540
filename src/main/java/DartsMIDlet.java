import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone creates this MIDlet, and startApp shows the game and starts its loop.
 */
public final class DartsMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {

        // startApp runs again after every pause. This guard keeps a single canvas and a single
        // loop thread.
        if(canvas == null) {

            canvas = new GameCanvas();
            canvas.midlet = this;
            canvas.version = getAppProperty("MIDlet-Version");
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
