/*
 * Flips the three option toggles from the menu, restarts the MIDlet, and checks that the saved
 * states come back both in the getters and in the options page's row flags.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    static boolean[] options(Harness h) {
        return new boolean[] {h.canvas().getSoundManager().isEnabled(), GameCanvas.isVibrationEnabled(), GameCanvas.isSfxOn()};
    }

    @Test(timeout = 60000)
    public void togglesAreSavedAndComeBackAfterARestart() throws Exception {
        Harness h = Harness.menu();
        boolean[] first = options(h);
        h.choose(22);
        // FIRE flips row 0, then each DOWN and FIRE flips the next row, so all three toggles flip.
        h.press(Harness.FIRE, Harness.DOWN, Harness.FIRE, Harness.DOWN, Harness.FIRE);
        boolean[] flipped = options(h);
        for (int i = 0; i < 3; i++) assertEquals(!first[i], flipped[i]);
        h.stop();

        // A new MIDlet loads the saved settings, which must match the flipped values.
        h = Harness.menu();
        assertArrayEquals(flipped, options(h));
        h.choose(22);
        short[] menu = ((MenuScreen) h.screen()).menu;
        for (int row = 0; row < 3; row++) assertEquals(flipped[row], GameCanvas.isRowFlagSet(menu, row));
        h.stop();
    }
}
