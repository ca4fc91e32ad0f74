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
        GameCanvas.addMoney(50000);
        canvas.collectItem((byte) 2);
        canvas.collectItem((byte) 0);
        canvas.setSlotValue(2, 1, (byte) 1);
        GameCanvas.setFlagAt(0, 1);
        GameCanvas.setFlagAt(1, 0);
        canvas.clearPendingFlag(0);
        GameCanvas.setMode((byte) 3);
        canvas.setCurrentIndex(1);
        canvas.recordBestTime(61000);
        canvas.recordMaximum(12);
        canvas.recordTotal(7);
        int money = GameCanvas.getMoney();
        assertTrue(canvas.saveProgress());

        canvas = Harness.load();
        assertEquals(money, GameCanvas.getMoney());
        assertEquals(2, GameCanvas.getCollectCount());
        assertEquals(2, GameCanvas.getCollectedValue((byte) 0));
        assertEquals(0, GameCanvas.getCollectedValue((byte) 1));
        assertEquals(1, GameCanvas.getSlotValue(2, 1));
        assertEquals(0, GameCanvas.getSlotValue(2, 0));
        assertTrue(GameCanvas.isFlagAt(0, 1) && GameCanvas.isFlagAt(1, 0) && !GameCanvas.isFlagAt(0, 0));
        assertEquals(1, canvas.getFirstUnlocked());
        assertEquals(3, GameCanvas.getMode());
        assertEquals(61000, GameCanvas.getSlotTime(1));
        assertEquals(12, GameCanvas.getSlotHigh(1));
        assertEquals(7, GameCanvas.getSlotTotal(1));
    }

    @Test(timeout = 30000)
    public void aRecordOfAnotherVersionGivesAFreshStartAndIsRewritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(15);
        out.writeInt(123456);
        for (String name : new String[] {"nfsmw2set", "nfsmw2dat"}) {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        }
        GameCanvas canvas = Harness.load();
        assertEquals(canvas.getPartStart(0) + 2000, GameCanvas.getMoney());
        assertEquals(0, GameCanvas.getCollectCount());
        assertEquals(16, Harness.record("nfsmw2set").readInt());
        assertEquals(16, Harness.record("nfsmw2dat").readInt());
    }
}
