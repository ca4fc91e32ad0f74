/*
 * Drives the front end by keys. Help and About each open page 4 with their own wrapped text and
 * differing pixels, and the right soft key returns to page 2. A key sequence typed on the main
 * menu lets the second district's events open.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Help, About and a front-end cheat, driven by keys. */
public class MenuPagesTest {
    /**
     * The pause lets the new page render before the whole frame is read as ARGB ints.
     */
    static int[] pixels(Harness h) throws Exception {
        Thread.sleep(200);
        BufferedImage image = h.frame();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test(timeout = 60000)
    public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
        Harness h = Harness.menu();
        h.choose(25);
        assertTrue(h.waitPage(4));
        assertTrue(GameCanvas.getWrappedLineCount() > 2);
        int[] help = pixels(h);
        h.press(Harness.SOFT_RIGHT);
        assertTrue(h.waitPage(2));
        h.choose(24);
        assertTrue(h.waitPage(4));
        // About wraps to exactly two lines, while Help needs more than two.
        assertEquals(2, GameCanvas.getWrappedLineCount());
        java.lang.reflect.Field shown = GameCanvas.class.getDeclaredField("wrappedText");
        shown.setAccessible(true);
        assertTrue(TextTest.string((TextBuffer) shown.get(null)).endsWith("Version 1.0.0"));
        assertFalse(java.util.Arrays.equals(help, pixels(h)));
        h.press(Harness.SOFT_RIGHT);
        assertTrue(h.waitPage(2));
        h.stop();
    }

    @Test(timeout = 60000)
    public void theEventsCheatOpensEveryDistrict() throws Exception {
        Harness h = Harness.menu();
        // This sequence is typed on the main menu; after it, the district list's second row leads
        // to the events page (6).
        h.press(42, 42, 51, 56, 51, 54, 56, 55, 35, 35);
        h.choose(300);
        assertTrue(h.waitPage(5));
        h.press(Harness.DOWN, Harness.FIRE);
        assertTrue(h.waitPage(6));
        h.stop();
    }
}
