import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Drives IntroScene as its caller does: one paint a frame on a 240×320 screen filled with grey
 * first, reading the public flags and the pixels.
 */
public class IntroSceneTest {

    private static final int GREY = 0x808080;
    private static final int CG0 = 0x3060A0;
    private static final int CG1 = 0xA05030;
    private static final int FRAMES = 1000;
    /** More text than the dialog's box holds. */
    private static final String FULL_BOX = new String(new char[1000]).replace('\0', 'W');

    private static Image screen;

    private final int[] levels = new int[FRAMES];
    private final int[] flags = new int[FRAMES];

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
        screen = Image.createImage(240, 320);
    }

    /** Paints one frame over grey and returns the brightest blue level in the dialog's box. */
    private static int paint(IntroScene scene) {
        Graphics graphics = screen.getGraphics();
        graphics.setColor(GREY);
        graphics.fillRect(0, 0, 240, 320);
        scene.paint(graphics);
        int brightest = 0;
        for(int pixel : pixels(20, 20, 200, 240)) brightest = Math.max(brightest, pixel & 0xFF);
        return brightest;
    }

    private static int[] pixels(int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        for(int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** The centre of the portrait. */
    private static int portrait() {
        return pixels(120, 65, 1, 1)[0];
    }

    /** Paints until finished, keeping each frame's level and flags (1 ready, 2 dimmed); returns the last frame. */
    private int play(IntroScene scene) {
        for(int frame = 0; frame < FRAMES; frame++) {
            levels[frame] = paint(scene);
            flags[frame] = (scene.ready ? 1 : 0) | (scene.dimmed ? 2 : 0);
            if(scene.finished) return frame;
        }
        fail("never finished");
        return -1;
    }

    /**
     * Follows the levels from frame while they hold or move in direction by at most 10 a frame, up
     * to last; returns where they stop.
     */
    private int follow(int frame, int direction, int last) {
        while(frame < last) {
            int step = (levels[frame + 1] - levels[frame]) * direction;
            if(step < 0 || step > 10) break;
            frame++;
        }
        return frame;
    }

    private void assertFlags(int last, int ready, int dimmed) {
        int[] expected = new int[last + 1];
        expected[ready] = 1;
        if(dimmed >= 0) Arrays.fill(expected, dimmed, last + 1, 2);
        assertArrayEquals(expected, Arrays.copyOf(flags, last + 1));
    }

    private static IntroScene withText(int type, String text) {
        IntroScene scene = new IntroScene((byte) type);
        scene.showText(text, true);
        return scene;
    }

    /** The dialog's box of type 5 while its text fades up. */
    private static int[] dialog(IntroScene scene) {
        for(int frame = 0; frame < 60; frame++) paint(scene);
        return pixels(20, 20, 200, 240);
    }

    /** Paints until the portrait shows rgb (or, with shown false, anything else); returns the time. */
    private static long paintUntil(IntroScene scene, int rgb, boolean shown) {
        while((portrait() == rgb) != shown) {
            assertFalse(scene.finished);
            paint(scene);
        }
        return System.currentTimeMillis();
    }

    @Test
    public void type1FadesAWhiteCoverOut() {
        int last = play(new IntroScene((byte) 1));
        assertEquals(24, last);
        assertEquals(255, levels[0]);
        assertEquals(last, follow(0, -1, last));
        assertTrue(levels[last] < 0xA0);
    }

    @Test
    public void type2FadesWhiteInFlashesDownAndFadesTheTextUpAndDown() {
        int last = play(withText(2, "Text"));
        // The first frame draws the tile as the constructor read it; the fade-in starts after it.
        int white = follow(1, 1, last);
        assertEquals(255, levels[white]);
        int black = follow(white, -1, last);
        assertEquals(0, levels[black]);
        int text = follow(black, 1, last);
        assertEquals(255, levels[text]);
        assertEquals(last, follow(text, -1, last));
        assertEquals(0, levels[last]);
    }

    @Test
    public void type3AndOtherTypesDrawNothingAndNeverFinish() {
        int[] grey = new int[240 * 320];
        Arrays.fill(grey, GREY);
        for(int type : new int[] {3, 7}) {
            IntroScene scene = withText(type, "Text");
            for(int frame = 0; frame < 100; frame++) paint(scene);
            assertFalse(scene.finished);
            assertArrayEquals(grey, pixels(0, 0, 240, 320));
        }
    }

    @Test
    public void type4FadesABlackCoverInThenOut() {
        int last = play(new IntroScene((byte) 4));
        int darkest = follow(0, -1, last);
        assertTrue(levels[darkest] < 10);
        assertFlags(last, darkest - 1, -1);
        assertEquals(last, follow(darkest, 1, last));
        assertTrue(levels[last] > 100);
    }

    @Test
    public void type5FadesTheTextUpAndDownUnderABlackCover() {
        int last = play(withText(5, "Text"));
        int black = follow(0, -1, last);
        assertEquals(0, levels[black]);
        int text = follow(black, 1, last);
        assertEquals(255, levels[text]);
        int dimmed = follow(text, -1, last);
        assertEquals(0, levels[dimmed]);
        assertFlags(last, black - 1, dimmed);
        assertEquals(last, follow(dimmed, 1, last));
        assertTrue(levels[last] > 100);
    }

    @Test(timeout = 40000)
    public void type6ShowsEachPortraitWithItsTextBetweenBlackFades() {
        // The box filled down to the screen's bottom.
        IntroScene scene = withText(6, FULL_BOX);
        paint(scene);
        assertEquals(0, portrait());
        long shown = paintUntil(scene, CG0, true);
        assertEquals(255, paint(scene));
        int[] before = pixels(0, 141, 240, 179);
        paint(scene);
        // The dialog scrolls up one pixel a frame.
        assertArrayEquals(before, pixels(0, 140, 240, 179));
        // Held 8 s, give or take the frames at either end.
        assertTrue(paintUntil(scene, CG0, false) - shown > 7900);

        shown = paintUntil(scene, CG1, true);
        assertEquals(255, paint(scene));
        // The second text alone ends well above the bottom, where the first would still be drawn.
        assertArrayEquals(new int[240 * 30], pixels(0, 290, 240, 30));
        assertTrue(paintUntil(scene, CG1, false) - shown > 7900);
        while(!scene.finished) paint(scene);
        // The last frame draws the cover one step short of opaque.
        assertTrue(portrait() < 0x0A0A0A);
    }

    @Test
    public void showTextReplacesOrAppendsTheDialogsText() {
        IntroScene replaced = withText(5, "AB");
        replaced.showText("CD", true);
        IntroScene appended = withText(5, "AB");
        appended.showText("CD", false);
        int[] cd = dialog(withText(5, "CD"));
        int[] abcd = dialog(withText(5, "ABCD"));
        assertFalse(Arrays.equals(cd, abcd));
        assertArrayEquals(cd, dialog(replaced));
        assertArrayEquals(abcd, dialog(appended));
    }

    @Test
    public void dialogWrapsItsTextWithinItsBox() {
        IntroScene scene = withText(5, FULL_BOX);
        dialog(scene);
        int[] screenPixels = pixels(0, 0, 240, 320);
        boolean right = false;
        boolean bottom = false;
        for(int i = 0; i < screenPixels.length; i++) {
            int x = i % 240;
            int y = i / 240;
            if(screenPixels[i] == 0) continue;
            assertTrue(x >= 20 && x < 220 && y >= 20 && y < 260);
            right |= x >= 200;
            bottom |= y >= 240;
        }
        assertTrue(right && bottom);
    }

    @Test
    public void canvasPlaysTheTypeOfTheKeyOverGrey() {
        IntroCanvas canvas = new IntroCanvas();
        canvas.paint(screen.getGraphics());
        // The story opening begins under its opaque black cover.
        assertEquals(0, portrait());
        canvas.keyPressed(Canvas.KEY_NUM1);
        canvas.paint(screen.getGraphics());
        assertEquals(0xFFFFFF, portrait());
        canvas.keyPressed(Canvas.KEY_NUM3);
        canvas.paint(screen.getGraphics());
        assertEquals(GREY, portrait());
    }
}
