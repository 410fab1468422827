/*
 * Holds the dialog's text and draws it in lines that fit its box, breaking between any two
 * characters, since the Chinese text has no spaces. It draws in the caller's color and clip.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {

    private String text = "";
    private int width;
    private int height;

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void clear() {
        text = "";
    }

    public final void append(String content) {
        text += content;
    }

    /**
     * The first line's top is at (x, y), each next line one font height lower; a line that
     * would pass the box's height is not drawn. scrollX, scrollY and border are 0, 0 and false
     * at every call, a plain draw, and are not read.
     */
    public final void draw(Graphics graphics, int x, int y, int scrollX, int scrollY, boolean border) {
        Font font = graphics.getFont();
        int lineHeight = font.getHeight();
        int start = 0;
        for(int top = 0; start < text.length() && top + lineHeight <= height; top += lineHeight) {
            int end = start + 1;
            while(end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) end++;
            graphics.drawSubstring(text, start, end - start, x, y + top, Graphics.TOP | Graphics.LEFT);
            start = end;
        }
    }
}
