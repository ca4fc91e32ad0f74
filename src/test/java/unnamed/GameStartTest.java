/*
 * Boots the real game headless, waits for the title page (1), presses FIRE to reach the main menu
 * (page 2), and saves that frame as target/menu.png.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GameStartTest {
    @Test(timeout = 60000)
    public void bootsThroughLoadingAndTitleToTheMainMenu() throws Exception {
        Harness h = Harness.start();
        assertTrue(h.waitPage(1));
        h.press(Harness.FIRE);
        assertTrue(h.waitPage(2));
        Thread.sleep(500);
        ImageIO.write(h.frame(), "png", new File("target/menu.png"));
        h.stop();
    }
}
