/*
 * Starts the program: puts the IntroCanvas on the display and its frame thread to work.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class IntroMIDlet extends MIDlet {

    private IntroCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made once.
        if(canvas == null) {
            canvas = new IntroCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
