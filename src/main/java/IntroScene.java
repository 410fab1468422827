/*
 * Plays one of several timed full-screen transitions, chosen by type, which the caller advances by
 * calling paint once per frame. paint sends each call to a phase machine for that type. The
 * machines draw combinations of a translucent 16×16 tile repeated over the screen, a fading or
 * upward-scrolling TextPanel, and a portrait. Fades work by shiftAlpha adding a multiple of 1<<24
 * to every ARGB int in pixels, so only the alpha byte moves, wrapping modulo 256. nextPixel
 * holds the value the next step would give, and its sign is used to stop one step before a wrap.
 * Progress is reported through the public flags ready, dimmed and finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene {

    /**
     * ARGB of the single tile drawn everywhere; every element always holds the same value, so
     * pixels[pixelCount - 1] stands for the whole tile.
     */
    private int[] pixels;
    private int pixelCount;
    private Image buffer;

    /**
     * The last pixel plus one more shift step; a sign that differs from the pixel's alpha shows
     * the next step would wrap the alpha byte.
     */
    private int nextPixel;
    /**
     * Gray level, 0 to 255, passed to setColor in the flash and text-fade phases.
     */
    private int fadeLevel;
    /**
     * Step within the current type's sequence; it only ever moves forward.
     */
    private byte phase;
    private int rowCount;
    private int columnCount;
    /**
     * 21 rows × 16 columns of 16-pixel tiles is 256×336, which covers the 240×320 area the fills
     * in this class paint.
     */
    private int tileCount;

    /**
     * Types 1, 2, 4, 5 and 6 have paint sequences; type 3 and any other value draw nothing.
     */
    public byte type;
    /**
     * Set once the current sequence ends; nothing in this class clears it.
     */
    public boolean finished;
    /**
     * True only from the end of a tile fade-in until the next paint call, which clears it.
     */
    public boolean ready;
    /**
     * Set when paintFadeIn has faded the text back to black.
     */
    public boolean dimmed;

    private TextPanel dialog;
    private int dialogX;
    private int dialogY;

    private Image portrait;
    private int portraitX;
    private int portraitY;

    /**
     * Time when a portrait hold phase began, used for the 8000 ms waits.
     */
    private long phaseStart;
    /**
     * Kept at or below about 3000 so that the every-second-frame parity test never overflows.
     */
    private int frameCounter = 0;

    public IntroScene(byte type) {
        dialog = new TextPanel();
        dialog.setSize(200, 240);

        dialogX = 20;
        dialogY = 20;

        this.type = type;

        switch(type) {
        case 3:
            // Type 3 only presets the level; paint does nothing for it.
            fadeLevel = 255;
            break;

        case 1:
            buffer = Image.createImage(16, 16);
            Graphics graphics = buffer.getGraphics();
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 16, 16);

            pixels = new int[256];
            pixelCount = pixels.length;
            // Copies the opaque white fill, so every pixel is 0xFFFFFFFF.
            buffer.getRGB(pixels, 0, 16, 0, 0, 16, 16);

            rowCount = 21;
            columnCount = 16;
            tileCount = rowCount * columnCount;
            break;

        case 2:
            buffer = Image.createImage(16, 16);
            graphics = buffer.getGraphics();

            pixels = new int[256];
            pixelCount = pixels.length;
            // The pixels are read here, before the fill below, so the later fill changes only
            // buffer.
            buffer.getRGB(pixels, 0, 16, 0, 0, 16, 16);

            rowCount = 21;
            columnCount = 16;
            tileCount = rowCount * columnCount;

            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 16, 16);
            // 256 << 24 overflows to 0, so pixels stay as read and nextPixel becomes the last
            // pixel's value.
            shiftAlpha(pixels, 256);
            break;

        case 4:
            pixels = new int[256];
            pixelCount = pixels.length;
            rowCount = 21;
            columnCount = 16;
            tileCount = rowCount * columnCount;
            // 128 << 24 is 0x80000000, so each zeroed pixel becomes black at alpha 128;
            // nextPixel wraps to 0.
            shiftAlpha(pixels, 128);
            break;

        case 5:
            pixels = new int[256];
            pixelCount = pixels.length;
            rowCount = 21;
            columnCount = 16;
            tileCount = rowCount * columnCount;
            shiftAlpha(pixels, 128);
            break;

        case 6:
            portrait = ResourceLoader.load("cg0");
            // Centers the portrait horizontally in the 240-pixel width.
            portraitX = (240 - portrait.getWidth()) / 2;
            portraitY = 20;
            // The text starts 40 pixels below the portrait, 10 below the clip top set in
            // paintPortrait.
            dialogY = portraitY + portrait.getHeight() + 40;

            buffer = Image.createImage(16, 16);
            graphics = buffer.getGraphics();
            // The opaque black fill makes each pixel 0xFF000000, a fully covering black tile.
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 16, 16);

            pixels = new int[256];
            pixelCount = pixels.length;
            buffer.getRGB(pixels, 0, 16, 0, 0, 16, 16);

            rowCount = 21;
            columnCount = 16;
            tileCount = rowCount * columnCount;
            break;
        }
    }

    public final void paint(Graphics graphics) {
        switch(type) {
        case 1:
            paintTiles(graphics);
            break;

        case 2:
            paintFadeOut(graphics);
            break;

        case 4:
            paintFadeInTiles(graphics);
            break;

        case 5:
            paintFadeIn(graphics);
            break;

        case 6:
            paintPortrait(graphics);
            break;

        default:
            break;
        }
    }

    /**
     * Scrolls the dialog upward one pixel per frame under a portrait, clipped 30 pixels below it.
     * A black tile layer fades out, holds for 8 s, and fades back in, which hides the swap to the
     * second portrait and its text. The layer then fades out, holds, and fades in again before
     * finished is set.
     */
    private void paintPortrait(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 240, 320);
    // The dialog is drawn in white over the black.
    graphics.setColor(255, 255, 255);

    switch(phase) {
    case 0:
        graphics.drawImage(portrait, portraitX, portraitY, 0);
        graphics.setClip(0, portraitY + portrait.getHeight() + 30, 240, 320);
        // Decremented in every phase, so the scrolling never pauses.
        dialogY--;
        dialog.draw(graphics, dialogX, dialogY, 0, 0, false);

        graphics.setClip(0, 0, 240, 320);

        // Rebuilt every frame because the image is built from the array's contents at this moment,
        // and shiftAlpha keeps changing them.
        Image image = Image.createRGBImage(pixels, 16, 16, true);
        for (int i = 0; i < tileCount; i++) {
            int x = (i % columnCount) * 16;
            int y = (i / columnCount) * 16;
            graphics.drawImage(image, x, y, 0);
        }

        // The alpha byte goes 255, 245, …, 5. At 5 the pixel's alpha is non-negative but
        // nextPixel (0xFB000000) is negative, so the phase ends after 25 frames, just short of
        // wrapping.
        shiftAlpha(pixels, -10);
            if (pixels[pixelCount - 1] >> 24 >= 0 && nextPixel < 0) {
                phaseStart = System.currentTimeMillis();
                phase = 1;
            }
            break;

        case 1:
            graphics.drawImage(portrait, portraitX, portraitY, 0);
            graphics.setClip(0, portraitY + portrait.getHeight() + 30, 240, 320);
            dialogY--;
            dialog.draw(graphics, dialogX, dialogY, 0, 0, false);

            graphics.setClip(0, 0, 240, 320);
            // The clock check keeps the hold at 8 seconds whatever the frame rate.
            if(System.currentTimeMillis() - phaseStart > 8000) {
                phase = 2;
            }
            break;

        case 2:
            graphics.drawImage(portrait, portraitX, portraitY, 0);
            graphics.setClip(0, portraitY + portrait.getHeight() + 30, 240, 320);
            dialogY--;
            dialog.draw(graphics, dialogX, dialogY, 0, 0, false);

            graphics.setClip(0, 0, 240, 320);

            image = Image.createRGBImage(pixels, 16, 16, true);
            for (int i = 0; i < tileCount; i++) {
                int x = (i % columnCount) * 16;
                int y = (i / columnCount) * 16;
                graphics.drawImage(image, x, y, 0);
            }

            // From 5 the byte rises 15, …, 255. At 255 the pixel is negative while nextPixel
            // wraps to 0x09000000, so the cover is fully opaque after 25 frames.
            shiftAlpha(pixels, 10);
            if(pixels[pixelCount - 1] >> 24 <= 0 && nextPixel > 0) {
                // The swap happens while the black cover is opaque.
                portrait = ResourceLoader.load("cg1");
                dialogY = portraitY + portrait.getHeight() + 40;
                showText("一位热心的旅行商人把你带出了伤心之地，并将你托付给他的朋友，老兵头-霍特.克雷摩尔，新生活由此开始。 命运正是如此微妙，而这些经历都将散布在寓言中的某个角落。", true);
                phase = 3;
            }
            break;

        case 3:
            graphics.drawImage(portrait, portraitX, portraitY, 0);
            graphics.setClip(0, portraitY + portrait.getHeight() + 30, 240, 320);
            dialogY--;
            dialog.draw(graphics, dialogX, dialogY, 0, 0, false);

            graphics.setClip(0, 0, 240, 320);

            image = Image.createRGBImage(pixels, 16, 16, true);
            for (int i = 0; i < tileCount; i++) {
                int x = (i % columnCount) * 16;
                int y = (i / columnCount) * 16;
                graphics.drawImage(image, x, y, 0);
            }

            shiftAlpha(pixels, -10);
            if (pixels[pixelCount - 1] >> 24 >= 0 && nextPixel < 0) {
                phaseStart = System.currentTimeMillis();
                phase = 4;
            }
            break;

        case 4:
            graphics.drawImage(portrait, portraitX, portraitY, 0);
            graphics.setClip(0, portraitY + portrait.getHeight() + 30, 240, 320);
            dialogY--;
            dialog.draw(graphics, dialogX, dialogY, 0, 0, false);

            graphics.setClip(0, 0, 240, 320);
            if(System.currentTimeMillis() - phaseStart > 8000) {
                phase = 5;
            }
            break;
        case 5:
            graphics.drawImage(portrait, portraitX, portraitY, 0);
            graphics.setClip(0, portraitY + portrait.getHeight() + 30, 240, 320);
            dialogY--;
            dialog.draw(graphics, dialogX, dialogY, 0, 0, false);
            graphics.setClip(0, 0, 240, 320);
            image = Image.createRGBImage(pixels, 16, 16, true);
            for(int i = 0; i < tileCount; i++) {
                int x = (i % columnCount) * 16;
                int y = (i / columnCount) * 16;
                graphics.drawImage(image, x, y, 0);
            }
            // Ends on a fully opaque black cover, as in phase 2.
            shiftAlpha(pixels, 10);
            if (pixels[pixelCount - 1] >> 24 <= 0 && nextPixel > 0) {
                finished = true;
            }
            break;
        }
    }

    /**
     * Fades the black tile layer in, fades the dialog text up from black and back down, then fades
     * the tile layer out.
     */
    private void paintFadeIn(Graphics graphics) {
        switch(phase) {
        case 0:
            Image image = Image.createRGBImage(pixels, 16, 16, true);
            for(int i = 0; i < tileCount; i++) {
                int x = (i % columnCount) * 16;
                int y = (i / columnCount) * 16;
                graphics.drawImage(image, x, y, 0);
            }

            // Starting at alpha 128, the byte reaches 248 after 12 steps. There nextPixel is
            // 0x02000000, positive, so the tiles stop one step before wrapping.
            shiftAlpha(pixels, 10);
            if (pixels[pixelCount - 1] >> 24 <= 0 && nextPixel > 0) {
                ready = true;
                phase = 1;
            }
            break;

        case 1:
            if(ready) ready = false;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);

            if(frameCounter > 3000) frameCounter = 0;
            frameCounter++;
            // +5 on every second frame: 0 to 255 takes 51 steps, about 102 frames.
            if(frameCounter % 2 == 0) fadeLevel += 5;
            if(fadeLevel >= 255) {
                fadeLevel = 255;
                phase = 2;
            }

            // The current color is set before dialog.draw so that the draw happens at this gray
            // level.
            graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
            dialog.draw(graphics, dialogX, dialogY, 0 , 0, false);
            break;

        case 2:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);

            if(frameCounter > 3000) frameCounter = 0;
            frameCounter++;
            if(frameCounter % 2 == 0) fadeLevel -= 5;
                if(fadeLevel <= 0) {
                    fadeLevel = 0;
                    phase = 3;
                    dimmed = true;
                }

                graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
                dialog.draw(graphics, dialogX, dialogY, 0 , 0, false);
                break;

        case 3:
            image = Image.createRGBImage(pixels, 16, 16, true);
            for(int i = 0; i < tileCount; i++) {
                int x = (i % columnCount) * 16;
                int y = (i / columnCount) * 16;
                graphics.drawImage(image, x, y, 0);
            }

            // From 248 the alpha falls to 8 in 24 frames, stopping before it wraps below zero.
            shiftAlpha(pixels, -10);
            if (pixels[pixelCount - 1] >> 24 >= 0 && nextPixel < 0) {
                finished = true;
            }
            break;
        }
    }

    /**
     * Same tile fade-in as paintFadeIn, then an immediate fade-out with no text in between.
     */
    private void paintFadeInTiles(Graphics graphics) {
        switch(phase) {
        case 0:
            Image image = Image.createRGBImage(pixels, 16, 16, true);
            for(int i = 0; i < tileCount; i++) {
                int x = (i % columnCount) * 16;
                int y = (i / columnCount) * 16;
                graphics.drawImage(image, x, y, 0);
            }

            shiftAlpha(pixels, 10);
            if (pixels[pixelCount - 1] >> 24 <= 0 && nextPixel > 0) {
                ready = true;
                phase = 1;
            }
            break;

        case 1:
            if(ready) ready = false;
            image = Image.createRGBImage(pixels, 16, 16, true);
            for(int i = 0; i < tileCount; i++) {
                int x = (i % columnCount) * 16;
                int y = (i / columnCount) * 16;
                graphics.drawImage(image, x, y, 0);
            }

            shiftAlpha(pixels, -10);
            if (pixels[pixelCount - 1] >> 24 >= 0 && nextPixel < 0) {
                finished = true;
            }
            break;
        }
    }

    /**
     * Fades a white tile layer in, flashes the screen from white down to black, then fades the
     * dialog text up and back down before setting finished.
     */
    private void paintFadeOut(Graphics graphics) {
        switch(phase) {
        case 0:
            Image image = Image.createRGBImage(pixels, 16, 16, true);
            for(int i = 0; i < tileCount; i++) {
                int x = (i % columnCount) * 16;
                int y = (i / columnCount) * 16;
                graphics.drawImage(image, x, y, 0);
            }

            // The test runs before the shift. The constructor's nextPixel of -1 fails it, then
            // the alpha goes 9, 19, …, 249. At 249 the pixel is negative and nextPixel is
            // 0x03FFFFFF, so the flash starts on the 26th frame.
            if(pixels[pixelCount - 1] >> 24 <= 0 && nextPixel >= 0) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 240, 320);
                phase = 1;
                fadeLevel = 255;
            }

            shiftAlpha(pixels, 10);
            break;

        case 1:
            // 10 per frame takes 255 down to 0 in 26 frames.
            fadeLevel -= 10;
            if(fadeLevel <= 0) {
                fadeLevel = 0;
                phase = 2;
            }

            graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
            graphics.fillRect(0, 0, 240, 320);
            break;

        case 2:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);

            if(frameCounter > 3000) frameCounter = 0;
            frameCounter++;
            if(frameCounter % 2 == 0) fadeLevel += 5;
            if(fadeLevel >= 255) {
                fadeLevel = 255;
                phase = 3;
            }

            graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
            dialog.draw(graphics, dialogX, dialogY, 0, 0, false);
            break;

        case 3:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);

            if(frameCounter > 3000) frameCounter = 0;
            frameCounter++;
            if(frameCounter % 2 == 0) fadeLevel -= 5;
            if(fadeLevel <= 0) {
                fadeLevel = 0;
                finished = true;
            }

            graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
            dialog.draw(graphics, dialogX, dialogY, 0, 0, false);
            break;
        }
    }

    /**
     * Fades an opaque white tile layer out over 25 frames (255 down to 5), then sets finished.
     */
    private void paintTiles(Graphics graphics) {

        Image image = Image.createRGBImage(pixels, 16, 16, true);
        for(int i = 0; i < tileCount; i++) {
            int x = (i % columnCount) * 16;
            int y = (i / columnCount) * 16;
            graphics.drawImage(image, x, y, 0);
        }

        shiftAlpha(pixels, -10);
        if (pixels[pixelCount - 1] >> 24 >= 0 && nextPixel < 0) {
            finished = true;
        }
    }

    /**
     * With clear true the dialog's text is replaced; otherwise content is appended.
     */
    public final void showText(String content, boolean clear) {
        if(clear) dialog.clear();
        dialog.append(content);
    }

    /**
     * Shifting by 24 moves the step into the alpha byte. For example, +10 gives 0x0A000000, and
     * 0xFFFFFFFF + 0x0A000000 gives 0x09FFFFFF because the carry out of bit 31 is dropped. The
     * color bits stay the same and the alpha wraps modulo 256.
     */
    private void shiftAlpha(int[] pixels, int step) {

        step <<= 24;
        for(int i = 0; i < pixelCount; i++) {
            pixels[i] += step;
        }
        // This is the value one more identical step would produce, read by the paint phases' end
        // tests.
        nextPixel = pixels[pixelCount - 1] + step;
    }

    /**
     * Drops only the dialog and buffer references; pixels and portrait stay held.
     */
    public final void release() {
        dialog = null;
        buffer = null;
    }
}
