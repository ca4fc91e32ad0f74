package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import com.ea.nfsmw2.MonkeyApp;

/** Runs the real MIDlet inside MicroEmulator in this JVM, headless, and presses its keys. */
final class Harness {
    /**
     * Negative codes are the game keys passed straight to keyPressed. Positive codes are character
     * keys, as the cheat tests type them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * One display component serves the whole JVM, and frame() reads the last image drawn into it.
     */
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static Common common;
    /** Counts the MIDlet's notifyDestroyed calls: the host then takes the MIDlet down. */
    static volatile int destroyed;
    MonkeyApp app;

    /** Sets up the emulator once per JVM (its state is static); the record stores live in memory. */
    private static void boot() throws Exception {
        // The emulator's state is static, so a second boot would build a second Common over the
        // same bridge.
        if (common != null) return;
        EmulatorContext ctx = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx) {
            {
                // The jad is read in the subclass initializer, so its properties are in place
                // before initParams below.
                jad.read(new java.io.FileInputStream("src/main/jad/nfsmw2.jad"));
            }
            public void notifyDestroyed(org.microemu.MIDletContext context) {
                destroyed++;
                super.notifyDestroyed(context);
            }
        };
        // "--rms memory" keeps the stores in memory: they last only as long as this JVM, and
        // wipe() is what resets them between tests.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // wipe() and record() open stores before any MIDlet has started, so the store manager is
        // set up here.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
    }

    /** Starts the MIDlet as the phone would: constructor, then startApp. */
    static Harness start() throws Exception {
        boot();
        Harness h = new Harness();
        try {
            h.app = new MonkeyApp();
        } finally {
            // Clears the MIDlet context from the test thread, even when the constructor throws.
            MIDletBridge.setThreadMIDletContext(null);
        }
        h.access().startApp();
        // Returns only after the work that startApp queued has run.
        h.drain();
        return h;
    }

    /** Constructs the MIDlet only: every file is loaded, but no screen runs (for the rule tests). */
    static GameCanvas load() throws Exception {
        boot();
        try {
            new MonkeyApp();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        // The same instance that canvas() returns.
        return GameCanvas.getInstance();
    }

    /** Deletes the game's record stores: the next start is a first start. */
    static void wipe() throws Exception {
        boot();
        for (String name : new String[] {"nfsmw2set", "nfsmw2dat"}) {
            try {
                // A store that does not exist already is the first-start state.
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreNotFoundException e) {
            }
        }
    }

    /** Record 1 of a store, or null if there is none. */
    static DataInputStream record(String name) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is read. A store without it throws instead of giving null.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    /** Starts the game and waits for its main menu. */
    static Harness menu() throws Exception {
        Harness h = start();
        if (!h.waitPage(1)) throw new AssertionError("no title page");
        h.press(FIRE);
        if (!h.waitPage(2)) throw new AssertionError("no main menu");
        return h;
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(app);
    }

    GameCanvas canvas() {
        return GameCanvas.getInstance();
    }

    /** Waits until the display's event queue has run everything queued so far. */
    void drain() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opens once they have
        // all run.
        Display.getDisplay(app).callSerially(latch::countDown);
        // The result is ignored: after five seconds the wait simply goes on.
        latch.await(5, TimeUnit.SECONDS);
    }

    /** Presses and releases a key, leaving the game a few ticks to see each. */
    void press(int keyCode) throws Exception {
        access().getDisplayAccess().keyPressed(keyCode);
        drain();
        // The pause lets the game's ticks see the key down before it is released.
        Thread.sleep(80);
        // A key such as Exit can end the MIDlet, after which there is no display access.
        if (access().getDisplayAccess() == null) return; // the key ended the MIDlet
        access().getDisplayAccess().keyReleased(keyCode);
        drain();
        Thread.sleep(80);
    }

    void press(int... keyCodes) throws Exception {
        for (int k : keyCodes) press(k);
    }

    /** Holds a key down for the given time. */
    void hold(int keyCode, long millis) throws Exception {
        access().getDisplayAccess().keyPressed(keyCode);
        // There is no drain here, so the key stays down for the full time.
        Thread.sleep(millis);
        access().getDisplayAccess().keyReleased(keyCode);
        drain();
    }

    /** Polls the condition until it holds or the time is up; returns whether it held. */
    static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            // Polls every 20 ms. A last check after the deadline still counts a condition that
            // became true at the end.
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    Widget screen() throws Exception {
        // The current widget is private, so it is read reflectively.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("currentWidget");
        f.setAccessible(true);
        return (Widget) f.get(canvas());
    }

    /** Presses a key and keeps it down (keyUp releases it), for driving. */
    void keyDown(int keyCode) {
        access().getDisplayAccess().keyPressed(keyCode);
    }

    void keyUp(int keyCode) {
        access().getDisplayAccess().keyReleased(keyCode);
    }

    /** A private field of the object, found in its class or a superclass (the race keeps its state in them). */
    static Object field(Object o, String name) {
        // getDeclaredField sees only one class's own fields, so the search climbs the
        // superclasses. The first match wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The front end's page (MenuScreen comment), or -1 on another screen. */
    int page() throws Exception {
        Widget w = screen();
        return w instanceof MenuScreen ? ((MenuScreen) w).page : -1;
    }

    boolean waitPage(int page) throws Exception {
        // Exceptions count as "not there yet". Waits up to ten seconds.
        return waitFor(10000, () -> { try { return page() == page; } catch (Exception e) { return false; } });
    }

    /** Moves down the current list to the row showing the text id and selects it with FIRE. */
    void choose(int textId) throws Exception {
        short[] menu = ((MenuScreen) screen()).menu;
        // At most one full turn of presses, since moves wrap. Fails if the row never shows.
        for (int i = 0; i < GameCanvas.getMenuCount(menu) && GameCanvas.getMenuCurrent(menu) != textId; i++) press(DOWN);
        if (GameCanvas.getMenuCurrent(menu) != textId) throw new AssertionError("no row " + textId);
        press(FIRE);
    }

    BufferedImage frame() {
        // The component is shared, so this is the last frame any MIDlet drew.
        return (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
    }

    void stop() throws Exception {
        access().destroyApp(true);
    }
}
