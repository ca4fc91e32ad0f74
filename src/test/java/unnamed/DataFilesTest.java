package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data files, as GameCanvas loads them, hold what the menus and the race index into. */
public class DataFilesTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void load() throws Exception {
        canvas = Harness.load();
    }

    static boolean named(int textId, int font) {
        return GameCanvas.measureText(textId, font) > 0;
    }

    @Test(timeout = 30000)
    public void carsFileHoldsTheDealersCarsTheCopAndTraffic() {
        int cars = canvas.getPartCount();
        assertTrue(cars > 8);
        for (int car = 0; car < cars; car++) {
            assertTrue(named(canvas.getPartType(car), 3));
            assertEquals(car < canvas.countFlagged(), canvas.getPartStart(car) > 0);
            canvas.setSelectedPart(car);
            canvas.setFrame(0, 0, 0);
            assertTrue(canvas.getCurrentFlags() > 0);
            for (int gear = 0; gear < canvas.getCurrentFlags(); gear++) assertTrue(canvas.getCurrentPoints()[gear] > 0);
        }
        canvas.initRandomPool();
        for (int car : GameCanvas.getRandomPool()) assertTrue(car < cars);
    }

    @Test(timeout = 30000)
    public void tunerFileHoldsFourCategoriesOfPricedLevels() {
        short[] categories = GameCanvas.getSpriteTypes();
        assertEquals(4, categories.length);
        for (int category = 0; category < 4; category++) {
            assertTrue(named(categories[category], 3));
            short[] levels = GameCanvas.getTileFrames()[category];
            assertTrue(levels.length > 0);
            for (int level = 0; level < levels.length; level++) {
                assertTrue(named(levels[level], 1));
                assertTrue(GameCanvas.getTileOffsets()[category][level] > 0);
                assertTrue(GameCanvas.getLevelScale(category, level + 1) > 0);
            }
        }
    }

    @Test(timeout = 30000)
    public void eventsFileLinksToTracksCarsAndTextsWithOneBossADistrict() {
        canvas.setSelectedPart(0);
        for (int stage = 0; stage < canvas.getStateCount(); stage++) {
            assertTrue(named(canvas.getStateId(stage), 3));
            int bosses = 0;
            for (int event = 0; event < canvas.getFrameCount(stage); event++) {
                if (canvas.getFrameCode(stage, event) == 6) bosses++;
                int track = canvas.getFrameLink(stage, event);
                assertTrue(named(canvas.getItemLabel(track), 3));
                canvas.setCurrentIndex(track);
                assertNotNull(canvas.getResourceLoader().openStream(canvas.getCurrentId()));
                canvas.setFrame(3, stage, event);
                for (int car : canvas.getCurrentFrameRefs()) assertTrue(car < canvas.getPartCount());
                for (short[][] talk : canvas.getCurrentFrameRanges()) {
                    for (int line = 0; talk != null && line < talk.length; line++) {
                        assertTrue(talk[line][0] < 324 && named(talk[line][1], 1));
                    }
                }
            }
            assertEquals(1, bosses);
        }
    }

    @Test(timeout = 30000)
    public void theFontsDrawEveryCharacterOfEveryText() {
        for (int id = 2; id < 384; id++) {
            TextBuffer text = TextRenderer.getString(id, new TextBuffer());
            for (int i = 0; i < text.length; i++) {
                char c = text.charAt(i);
                for (int font = 0; font < 4 && c != ' ' && c != '|' && c != '\\'; font++) {
                    GameCanvas.getFontAscent(font);
                    assertTrue("text " + id + " '" + c + "' font " + font, TextRenderer.getTextWidth(new TextBuffer(String.valueOf(c))) > 0);
                }
            }
        }
    }
}
