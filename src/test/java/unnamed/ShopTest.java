/*
 * Drives the dealer and tuner menus by simulated key presses from the main menu. Each press is
 * followed by a waitPage check that the expected page appeared. The tests then check money, owned
 * models, upgrade levels and the saved record.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** The car dealer and the tuner shop, driven by keys. */
public class ShopTest {
    @Before
    public void firstStart() throws Exception {
        Harness.wipe();
    }

    @Test(timeout = 60000)
    public void aCarIsBoughtAndSaved() throws Exception {
        Harness h = Harness.menu();
        int cash = GameCanvas.getMoney();
        h.choose(302);
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(10));
        // The second FIRE completes the purchase and leaves the menu on page 8.
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(8));
        assertTrue(GameCanvas.ownsModel((byte) 0));
        assertEquals(cash - h.canvas().getModelPrice(0), GameCanvas.getMoney());
        DataInputStream saved = Harness.record("nfsmw2dat");
        // The byte at offset 7 of the saved record must read 0, the bought model's index, so the
        // purchase reached storage and is not only held in memory.
        saved.skipBytes(7);
        assertEquals(0, saved.readByte());
        h.stop();
    }

    @Test(timeout = 60000)
    public void anUpgradeIsBoughtAndChangesTheCarsValues() throws Exception {
        Harness h = Harness.menu();
        GameCanvas canvas = h.canvas();
        // Buying, selecting and racing with model 0 first records its per-gear top speeds as the
        // baseline before tuning.
        canvas.buyModel((byte) 0);
        canvas.setSelectedModel(0);
        canvas.setupRace(3, 0, 0);
        int[] topSpeeds = canvas.getPlayerGearTopSpeeds();
        int cash = GameCanvas.getMoney();
        h.choose(303);
        assertTrue(h.waitPage(7));
        // The three FIRE presses go through pages 9, 10 and back to 9, and the upgrade is bought
        // by then.
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(9));
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(10));
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(9));
        assertEquals(1, GameCanvas.getUpgradeLevel(0, 0));
        assertTrue(GameCanvas.getMoney() < cash);
        // The race is set up again so the speeds are read after the upgrade, and every gear must
        // be faster.
        canvas.setupRace(3, 0, 0);
        for (int gear = 0; gear < topSpeeds.length; gear++) assertTrue(canvas.getPlayerGearTopSpeeds()[gear] > topSpeeds[gear]);
        h.stop();
    }

    @Test(timeout = 60000)
    public void tooLittleMoneyBuysNothing() throws Exception {
        Harness h = Harness.menu();
        int cash = GameCanvas.getMoney();
        h.choose(302);
        // UP moves the selection to a car that the test asserts costs more than the starting
        // money.
        h.press(Harness.UP);
        int car = GameCanvas.getMenuSelected(((MenuScreen) h.screen()).menu);
        assertTrue(h.canvas().getModelPrice(car) > cash);
        h.press(Harness.FIRE);
        // With too little money, FIRE leads to page 11 instead of 10, and the next FIRE returns to
        // page 8 with nothing changed.
        assertTrue(h.waitPage(11));
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(8));
        assertEquals(cash, GameCanvas.getMoney());
        assertFalse(GameCanvas.ownsModel((byte) car));
        h.stop();
    }
}
