/*
 * Saved progress must survive a reload, and a record with an unexpected leading int must be thrown
 * away. Each test starts from wiped storage. The first test changes state through GameCanvas
 * setters, saves, loads again with Harness.load and reads the state back through the static
 * getters. The second test writes raw records into both stores before loading.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The progress record: everything saved comes back on the next start; a foreign record starts afresh. */
public class SaveTest {
    @Before
    public void firstStart() throws Exception {
        Harness.wipe();
    }

    @Test(timeout = 30000)
    public void progressComesBackAfterARestart() throws Exception {
        GameCanvas canvas = Harness.load();
        // Money is read only after every purchase, so the check does not depend on any price.
        GameCanvas.addMoney(50000);
        // Model 2 is bought before model 0, and after the reload owned slot 0 holds 2 and slot 1
        // holds 0, so the purchase order is what gets kept.
        canvas.buyModel((byte) 2);
        canvas.buyModel((byte) 0);
        canvas.buyUpgrade(2, 1, (byte) 1);
        GameCanvas.setEventWon(0, 1);
        GameCanvas.setEventWon(1, 0);
        canvas.markBossBeaten(0);
        GameCanvas.setMode((byte) 3);
        canvas.setCurrentTrack(1);
        canvas.recordBestLapTime(61000);
        canvas.recordHigherTrackRecord(12);
        canvas.recordBestStuntScore(7);
        int money = GameCanvas.getMoney();
        assertTrue(canvas.saveProgress());

        canvas = Harness.load();
        assertEquals(money, GameCanvas.getMoney());
        assertEquals(2, GameCanvas.getOwnedModelCount());
        assertEquals(2, GameCanvas.getOwnedModel((byte) 0));
        assertEquals(0, GameCanvas.getOwnedModel((byte) 1));
        assertEquals(1, GameCanvas.getUpgradeLevel(2, 1));
        assertEquals(0, GameCanvas.getUpgradeLevel(2, 0));
        assertTrue(GameCanvas.isEventWon(0, 1) && GameCanvas.isEventWon(1, 0) && !GameCanvas.isEventWon(0, 0));
        // Beating boss 0 shows up after the reload as latest open stage 1.
        assertEquals(1, canvas.getLatestOpenStage());
        assertEquals(3, GameCanvas.getMode());
        // Lap time, track record and stunt score are kept per track, here track 1 as set above.
        assertEquals(61000, GameCanvas.getBestLapTime(1));
        assertEquals(12, GameCanvas.getTrackRecord(1));
        assertEquals(7, GameCanvas.getBestStuntScore(1));
    }

    @Test(timeout = 30000)
    public void aRecordOfAnotherVersionGivesAFreshStartAndIsRewritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading 15 sits where the loader expects 16, as the asserts below show, so the
        // loader treats the record as foreign.
        out.writeInt(15);
        out.writeInt(123456);
        for (String name : new String[] {"nfsmw2set", "nfsmw2dat"}) {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        }
        GameCanvas canvas = Harness.load();
        // A fresh start gives model 0's price plus 2000 and no cars.
        assertEquals(canvas.getModelPrice(0) + 2000, GameCanvas.getMoney());
        assertEquals(0, GameCanvas.getOwnedModelCount());
        // Loading rewrites both stores with 16 at the front.
        assertEquals(16, Harness.record("nfsmw2set").readInt());
        assertEquals(16, Harness.record("nfsmw2dat").readInt());
    }
}
