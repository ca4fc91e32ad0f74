package unnamed;

import static org.junit.Assert.*;
import static unnamed.Harness.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The race screen as the front end starts it: loading, countdown, driving, the result, the pause list, cheats.
 * GameScreen.state: 2 loaded (waits for FIRE), 3 intro, 5 countdown, 6 racing, 11 closing lines, 13 results,
 * 14 "Try again?"; overlayPage is the pause overlay (0 none, 1 list, 2 help, 3 about, 4 options, 5 quit, 6 restart).
 */
public class RaceTest {
    @Before
    public void firstStart() throws Exception {
        Harness.wipe();
    }

    static int get(Object o, String name) {
        Object value = Harness.field(o, name);
        // Booleans read as 0 or 1, so one getter can compare any field.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /** The race screen, or null while another screen shows. */
    static GameScreen race(Harness h) {
        try {
            Widget w = h.screen();
            return w instanceof GameScreen ? (GameScreen) w : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean waitState(Harness h, int state, long millis) throws InterruptedException {
        // A state counts only once any fade has finished.
        return waitFor(millis, () -> race(h) != null && get(race(h), "state") == state && !GameCanvas.isFadeActive());
    }

    /** From the main menu: Career (300) or Quick Race (301), the first district, the event, the garage's car. */
    static GameScreen load(Harness h, int menuItem, int event) throws Exception {
        h.choose(menuItem);
        assertTrue(h.waitPage(5));
        h.press(FIRE);
        assertTrue(h.waitPage(6));
        // The event list starts on row 0, so event is the number of DOWN presses.
        for (int i = 0; i < event; i++) h.press(DOWN);
        h.press(FIRE);
        assertTrue(h.waitPage(7));
        h.press(FIRE);
        // Loading a track takes a while in the emulator, hence 30 seconds.
        assertTrue(waitState(h, 2, 30000));
        return race(h);
    }

    /** Leaves the loaded screen with FIRE, goes on through the opening lines (state 4) and waits for the countdown's end. */
    static GameScreen go(Harness h, GameScreen race) throws Exception {
        h.press(FIRE);
        // Polls in 300 ms slices for up to 20 seconds, pressing FIRE on each opening line once its
        // fade has ended.
        for (long end = System.currentTimeMillis() + 20000; !waitState(h, 6, 300) && System.currentTimeMillis() < end; ) {
            if (get(race, "state") == 4 && !GameCanvas.isFadeActive()) h.press(FIRE);
        }
        // A wait of 0 checks just once.
        assertTrue(waitState(h, 6, 0));
        return race;
    }

    /** Presses FIRE through the results and the closing lines until the race shows the state or the menu returns. */
    static void results(Harness h, int until) throws Exception {
        // Stops at the given state or when the race screen is gone. No state is -1, so -1 runs
        // until the menu returns.
        for (GameScreen race; (race = race(h)) != null && get(race, "state") != until; Thread.sleep(300)) {
            int state = get(race, "state");
            // FIRE only on the results or a closing line, with no state change pending and no fade
            // running.
            if ((state == 13 || state == 11) && get(race, "pendingState") == -1 && !GameCanvas.isFadeActive()) h.press(FIRE);
        }
    }

    /** Holds the steering key until the car moves that way across the road (it swings on a while after a turn). */
    static boolean steers(Harness h, Car car, int key) throws InterruptedException {
        int x = car.getLanePosition();
        h.keyDown(key);
        // Moving left lowers the lane position; moving right raises it.
        boolean moved = waitFor(3000, () -> key == LEFT ? car.getLanePosition() < x : car.getLanePosition() > x);
        h.keyUp(key);
        return moved;
    }

    /** Buys the fastest car with every upgrade: it soon leads a race. */
    static void fastestCar(GameCanvas canvas) {
        GameCanvas.addMoney(1000000);
        canvas.buyModel((byte) 7);
        // Model 7 with level 4 in each of the four upgrade categories.
        for (int category = 0; category < 4; category++) canvas.buyUpgrade(7, category, (byte) 4);
    }

    @Test(timeout = 60000)
    public void aCareerEventLoadsItsTrackAndCountsDownToTheStart() throws Exception {
        Harness h = Harness.menu();
        GameCanvas canvas = h.canvas();
        canvas.buyModel((byte) 0);
        GameScreen race = load(h, 300, 1);
        // The race takes its mode from the chosen event.
        assertEquals(canvas.getEventMode(0, 1), get(race, "gameMode"));
        assertTrue(race.getTrackSpline().getPointCount() > 0);
        Thread.sleep(300);
        assertEquals(2, get(race, "state"));
        h.press(FIRE);
        assertTrue(waitState(h, 3, 5000));
        assertTrue(waitState(h, 5, 6000));
        Car car = race.getPlayer();
        // During the countdown (state 5) the car stays on the grid; it moves only once racing.
        int grid = car.getTrackPosition();
        Thread.sleep(500);
        assertEquals(5, get(race, "state"));
        assertEquals(grid, car.getTrackPosition());
        assertTrue(waitState(h, 6, 6000));
        Thread.sleep(1000);
        assertTrue(car.getSpeed() > 0 && car.getTrackPosition() != grid);
        h.stop();
    }

    @Test(timeout = 90000)
    public void anImageThatDoesNotLoadIsTriedAgainAtTheNextFrameWhileTheGameGoesOn() throws Exception {
        Harness h = Harness.menu();
        h.canvas().buyModel((byte) 0);
        String path = GameAssets.assetPaths[192];
        // The thread puts the real path back, so a later try finds the image.
        GameAssets.assetPaths[192] = "/missing.png";
        boolean[] ticking = new boolean[1];
        Thread watch = new Thread(() -> {
            try {
                // the road image is row 13 of the loading list; the frames go on while it waits there
                waitFor(30000, () -> race(h) != null && get(race(h), "resourcesLoaded") == 13);
                Thread.sleep(300);
                // A rising loadTimer shows the frames go on while the image is missing.
                ticking[0] = waitFor(2000, () -> get(race(h), "loadTimer") > 0);
            } catch (InterruptedException e) {
            }
            // Restored even when interrupted, so the load can still succeed.
            GameAssets.assetPaths[192] = path;
        });
        watch.start();
        GameScreen race = load(h, 301, 1);
        watch.join();
        assertTrue(ticking[0]);
        // The image arrived on a later try.
        assertNotNull(Harness.field(race, "roadImage"));
        h.stop();
    }

    @Test(timeout = 150000)
    public void keysDriveTheCarToTheFinishAndTheWinIsPaidAndSaved() throws Exception {
        Harness h = Harness.menu();
        GameCanvas canvas = h.canvas();
        // the fastest car with every upgrade (nitro needs one in the career): the sprint then takes half a minute
        fastestCar(canvas);
        int cash = GameCanvas.getMoney();
        int prize = canvas.getEventPrize(0, 2);
        GameScreen race = go(h, load(h, 300, 2));
        Car car = race.getPlayer();
        Thread.sleep(500);
        assertTrue(steers(h, car, LEFT));
        assertTrue(steers(h, car, RIGHT));
        // A speed above the last gear's limit shows nitro was used.
        int top = car.getGearLimit(canvas.getPlayerGearCount() - 1), fastest = 0, held = 0;
        // steer back to the middle of the road, nitro (Up) whenever it is ready
        for (long end = System.currentTimeMillis() + 60000; get(race, "endReason") == 0 && System.currentTimeMillis() < end; ) {
            // Shifting by 10 counts in steps of 1/64. ±15 is a dead band of about ±0.23 around the
            // middle.
            int lateral = car.getLanePosition() >> 10, want = lateral > 15 ? LEFT : lateral < -15 ? RIGHT : 0;
            if (want != held) {
                if (held != 0) h.keyUp(held);
                if (want != 0) h.keyDown(want);
                held = want;
            }
            // The meter is 16.16, so this means more than 20.
            boolean nitro = !car.isBoosting() && get(race, "nitroMeter") > 20 << 16;
            if (nitro) h.keyDown(UP);
            Thread.sleep(40);
            if (nitro) h.keyUp(UP);
            fastest = Math.max(fastest, car.getSpeed());
        }
        if (held != 0) h.keyUp(held);
        assertTrue(fastest > top);
        // 1 is a finish; the lose cheat gives 2.
        assertEquals(1, get(race, "endReason"));
        results(h, -1);
        assertTrue(h.waitPage(6));
        assertEquals(cash + prize, GameCanvas.getMoney());
        assertTrue(GameCanvas.isEventWon(0, 2));
        int cars = ((short[]) Harness.field(canvas, "modelNames")).length;
        DataInputStream saved = Harness.record("nfsmw2dat");
        // Save layout: 7 bytes and one byte per car come before the money.
        saved.skipBytes(7 + cars);
        assertEquals(cash + prize, saved.readInt());
        // Then the stage, per-car and two further bytes come before the won flag read next.
        saved.skipBytes(canvas.getStageCount() - 1 + 4 * cars + 2);
        assertTrue(saved.readBoolean());
        h.stop();
    }

    @Test(timeout = 90000)
    public void thePauseListHoldsTheRaceAndItsItemsWork() throws Exception {
        Harness h = Harness.menu();
        GameCanvas canvas = h.canvas();
        canvas.buyModel((byte) 0);
        GameScreen race = load(h, 301, 1);
        h.press(FIRE);
        assertTrue(waitState(h, 3, 5000));
        int grid = race.getPlayer().getTrackPosition();
        assertTrue(waitState(h, 6, 15000));
        Car car = race.getPlayer();
        h.press(SOFT_RIGHT);
        assertEquals(1, race.overlayPage);
        int at = car.getTrackPosition();
        Thread.sleep(300);
        // The car stays put while the list is shown.
        assertEquals(at, car.getTrackPosition());
        // Options: its first row turns the sound over; the soft key goes back to the list
        boolean sound = canvas.getSoundManager().isEnabled();
        h.press(DOWN, FIRE);
        assertEquals(4, race.overlayPage);
        h.press(FIRE);
        assertEquals(!sound, canvas.getSoundManager().isEnabled());
        h.press(SOFT_RIGHT);
        assertEquals(1, race.overlayPage);
        // Help, About
        h.press(DOWN, DOWN, FIRE);
        assertEquals(2, race.overlayPage);
        h.press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(3, race.overlayPage);
        // Restart and Quit ask first; No keeps the race
        h.press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(6, race.overlayPage);
        h.press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(5, race.overlayPage);
        h.press(SOFT_RIGHT);
        assertEquals(1, race.overlayPage);
        // Resume closes the list and the race goes on
        h.press(DOWN, FIRE);
        assertEquals(0, race.overlayPage);
        Thread.sleep(300);
        assertTrue(car.getTrackPosition() != at);
        // Restart (two rows up from Resume), Yes: the race starts again from the grid
        h.press(SOFT_RIGHT, UP, UP, FIRE, FIRE);
        assertTrue(waitState(h, 5, 8000));
        assertEquals(0, race.overlayPage);
        assertEquals(grid, race.getPlayer().getTrackPosition());
        // Quit, Yes: back to the events
        h.press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(5, race.overlayPage);
        h.press(FIRE);
        assertTrue(h.waitPage(6));
        h.stop();
    }

    @Test(timeout = 60000)
    public void theLoseCheatEndsTheRaceLostAndUnpaidEvenInTheLead() throws Exception {
        Harness h = Harness.menu();
        GameCanvas canvas = h.canvas();
        fastestCar(canvas);
        int cash = GameCanvas.getMoney();
        GameScreen race = go(h, load(h, 300, 1));
        // Rank 0 is first place: the cheat must end the race lost even from the lead.
        assertTrue(waitFor(15000, () -> race.getPlayer().getRank() == 0));
        h.press('*', '*', '5', '6', '7', '3');
        assertTrue(waitFor(1000, () -> get(race, "state") != 6));
        assertEquals(2, get(race, "endReason"));
        assertTrue(waitState(h, 13, 5000));
        assertEquals(177, get(race, "resultTitleId"));
        // The end of the race leaves cheats 2 and 3 off.
        assertFalse(canvas.isCheatActive(2) || canvas.isCheatActive(3));
        // the results, the closing line, then "Try again?": No goes back to the events
        results(h, 14);
        assertTrue(waitState(h, 14, 5000));
        h.press(SOFT_RIGHT);
        assertTrue(h.waitPage(6));
        // Nothing paid and the event not won.
        assertEquals(cash, GameCanvas.getMoney());
        assertFalse(GameCanvas.isEventWon(0, 1));
        h.stop();
    }

    @Test(timeout = 90000)
    public void theWinCheatEndsOnlyTheRaceItIsTypedIn() throws Exception {
        Harness h = Harness.menu();
        GameCanvas canvas = h.canvas();
        canvas.buyModel((byte) 0);
        // the second district opens: its first event is a pursuit
        GameCanvas.setEventWon(0, CareerTest.boss(canvas, 0));
        canvas.markBossBeaten(0);
        GameScreen race = go(h, load(h, 300, 0));
        assertEquals(3, get(race, "gameMode"));
        h.press('*', '*', '9', '4', '6');
        assertTrue(waitFor(1000, () -> get(race, "endReason") == 1));
        results(h, -1);
        assertTrue(h.waitPage(6));
        h.press(DOWN, FIRE);
        assertTrue(h.waitPage(7));
        h.press(FIRE);
        assertTrue(waitState(h, 2, 30000));
        // The next event is a new race screen, read again from the harness.
        GameScreen next = go(h, race(h));
        Thread.sleep(1500);
        assertEquals(6, get(next, "state"));
        // The win cheat does not carry over: the new race goes on.
        assertEquals(0, get(next, "endReason"));
        h.stop();
    }
}
