/*
 * The full screen: plays the current IntroScene over a plain grey picture, one paint a frame from a
 * thread of its own, and starts a new scene of type 1 to 6 on the number keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class IntroCanvas extends Canvas implements Runnable {

    private static final String LINE = "Long ago, a child walked out of a burned village.";

    private IntroScene scene;

    public IntroCanvas() {
        setFullScreenMode(true);
        // The story opening plays at launch.
        play((byte) 6);
    }

    private void play(byte type) {
        IntroScene next = new IntroScene(type);
        next.showText(LINE, true);
        scene = next;
    }

    protected void paint(Graphics graphics) {
        // Stands for the program's own picture under the translucent covers.
        graphics.setColor(128, 128, 128);
        graphics.fillRect(0, 0, 240, 320);
        scene.paint(graphics);
    }

    protected void keyPressed(int keyCode) {
        if(keyCode >= KEY_NUM1 && keyCode <= KEY_NUM6) play((byte) (keyCode - KEY_NUM0));
    }

    /**
     * Asks for a frame every 80 ms, and for none once the scene is finished: painted past its end, a
     * scene starts shifting its alpha again.
     */
    public void run() {
        while(true) {
            if(!scene.finished) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(80);
            } catch(InterruptedException e) {
            }
        }
    }
}
