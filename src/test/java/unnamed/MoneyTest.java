/*
 * Checks prices and prizes on a fresh save: model 0 is affordable, each upgrade level is charged
 * its own price, a won event pays a quarter, and money stops at 99999999.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** What cars and upgrades cost, what wins pay, and where the wallet stops. */
public class MoneyTest {
    @Before
    public void firstStart() throws Exception {
        Harness.wipe();
    }

    @Test(timeout = 30000)
    public void aFirstStartAffordsACarAndEachUpgradeCostsItsOwnLevel() throws Exception {
        GameCanvas canvas = Harness.load();
        assertTrue(GameCanvas.getMoney() >= canvas.getModelPrice(0));
        GameCanvas.addMoney(1000000);
        int[] prices = GameCanvas.getUpgradePrices()[1];
        for (int level = 0; level < prices.length; level++) {
            int cash = GameCanvas.getMoney();
            canvas.buyUpgrade(3, 1, (byte) (level + 1));
            // The charge is the level's price from row 1 of the table, scaled by model 3's 16.16
            // factor through mul.
            assertEquals(FixedMath.mul(prices[level], canvas.getModelUpgradePriceFactor(3)), cash - GameCanvas.getMoney());
        }
    }

    @Test(timeout = 30000)
    public void anEventPaysAQuarterOnceWonAndCashStopsAtTheCap() throws Exception {
        GameCanvas canvas = Harness.load();
        int reward = canvas.getEventPrize(0, 1);
        GameCanvas.setEventWon(0, 1);
        // Integer division, so a prize of 1001 would pay 250.
        assertEquals(reward / 4, canvas.getEventPrize(0, 1));
        GameCanvas.addMoney(99999990);
        GameCanvas.addMoney(99999990);
        // Two additions of 99999990 would reach 199999980, but the total stops at the cap.
        assertEquals(99999999, GameCanvas.getMoney());
    }
}
