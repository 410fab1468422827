/*
 * Loads the PNG images shipped on the class path. Image.createImage(String) finds resources only
 * while a MIDlet runs, so the stream is opened here.
 */
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * Returns "/" + name + ".png", or null when it cannot be read.
     */
    static Image load(String name) {
        try {
            return Image.createImage(ResourceLoader.class.getResourceAsStream("/" + name + ".png"));
        } catch(IOException e) {
            return null;
        }
    }
}
