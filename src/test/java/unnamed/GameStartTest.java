package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GameStartTest {
    static int field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    @Test(timeout = 60000)
    public void bootsThroughLoadingAndTitleToTheMainMenu() throws Exception {
        Harness h = Harness.start();
        assertTrue(Harness.waitFor(10000, () -> { try { return h.screen() instanceof MenuScreen && field(h.screen(), "page") == 1; } catch (Exception e) { return false; } }));
        h.press(Harness.FIRE);
        assertTrue(Harness.waitFor(5000, () -> { try { return field(h.screen(), "page") == 2; } catch (Exception e) { return false; } }));
        Thread.sleep(500);
        BufferedImage img = h.frame();
        ImageIO.write(img, "png", new File("target/menu.png"));
        h.stop();
    }
}
