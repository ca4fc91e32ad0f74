/*
 * Exercises career progression from a wiped save. One test sets event wins directly and checks
 * which districts stay locked. The other drives the menu with key presses and checks that locked
 * choices end on the message page instead of starting a race.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Districts open when the boss before them falls; a boss opens when its district's other events are won. */
public class CareerTest {
    @Before
    public void firstStart() throws Exception {
        Harness.wipe();
    }

    /**
     * Index of the first event whose mode is 6, the district's boss.
     */
    static int boss(GameCanvas canvas, int stage) {
        int event = 0;
        while (canvas.getEventMode(stage, event) != 6) event++;
        return event;
    }

    @Test(timeout = 30000)
    public void locksOpenAsEventsAndBossesAreWon() throws Exception {
        GameCanvas canvas = Harness.load();
        int boss = boss(canvas, 0);
        assertFalse(canvas.isStageLocked(0));
        assertTrue(canvas.isStageLocked(1));
        assertFalse(canvas.isStageComplete(0));
        for (int event = 0; event < canvas.getStageEventCount(0); event++) {
            if (event != boss) GameCanvas.setEventWon(0, event);
        }
        // Winning every non-boss event completes district 0 but leaves district 1 locked until the
        // boss is won and marked beaten.
        assertTrue(canvas.isStageComplete(0));
        assertTrue(canvas.isStageLocked(1));
        GameCanvas.setEventWon(0, boss);
        canvas.markBossBeaten(0);
        assertFalse(canvas.isStageLocked(1));
        assertEquals(1, canvas.getLatestOpenStage());
    }

    @Test(timeout = 60000)
    public void aLockedDistrictOrBossSaysSoAndStartsNoRace() throws Exception {
        Harness h = Harness.menu();
        h.choose(300);
        assertTrue(h.waitPage(5));
        h.press(Harness.DOWN, Harness.FIRE);
        assertTrue(h.waitPage(11));
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(5));
        h.press(Harness.UP, Harness.FIRE);
        assertTrue(h.waitPage(6));
        // Moves the highlight down to the boss row; choosing it opens a message because district 0
        // is not complete after the wipe.
        for (int i = boss(h.canvas(), 0); i > 0; i--) h.press(Harness.DOWN);
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(11));
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(6));
        h.stop();
    }
}
