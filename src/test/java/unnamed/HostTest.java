/*
 * Drives the host calls from the main menu: Exit must end the MIDlet and write the settings store,
 * and pauseApp must stop keys from reaching the menu until startApp runs again.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** What the phone does to the MIDlet: pausing, resuming, and the player leaving by the menu's Exit. */
public class HostTest {
    @Before
    public void firstStart() throws Exception {
        Harness.wipe();
    }

    @Test(timeout = 60000)
    public void exitEndsTheMidletAndSaves() throws Exception {
        Harness h = Harness.menu();
        // Harness.destroyed is static and counts over the whole JVM, so the test compares against
        // a snapshot.
        int destroyed = Harness.destroyed;
        assertNull(Harness.record("nfsmw2set"));
        h.choose(306);
        // The MIDlet ends asynchronously after row 306 is chosen, so the count is polled.
        assertTrue(Harness.waitFor(3000, () -> Harness.destroyed > destroyed));
        assertNotNull(Harness.record("nfsmw2set"));
    }

    @Test(timeout = 60000)
    public void aPausedGameIgnoresKeysAndGoesOnWhenResumed() throws Exception {
        Harness h = Harness.menu();
        short[] menu = ((MenuScreen) h.screen()).menu;
        h.access().pauseApp();
        assertTrue(h.canvas().isPaused());
        h.press(Harness.DOWN);
        // The selection stays on row 0 while paused.
        assertEquals(0, GameCanvas.getMenuSelected(menu));
        h.access().startApp();
        h.drain();
        Thread.sleep(200);
        assertFalse(h.canvas().isPaused());
        h.press(Harness.DOWN);
        assertEquals(2, h.page());
        assertEquals(1, GameCanvas.getMenuSelected(menu));
        h.stop();
    }
}
