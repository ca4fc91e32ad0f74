/*
 * Loads the game data once and walks every car, upgrade, event and text, asserting that each id
 * points at something real: a named text, a positive price or speed, an openable track stream or
 * an in-range model index.
 */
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

    /**
     * A text counts as present when it measures wider than zero in the given font.
     */
    static boolean named(int textId, int font) {
        return GameCanvas.measureText(textId, font) > 0;
    }

    @Test(timeout = 30000)
    public void carsFileHoldsTheDealersCarsTheCopAndTraffic() {
        int cars = canvas.getModelCount();
        assertTrue(cars > 8);
        for (int car = 0; car < cars; car++) {
            assertTrue(named(canvas.getModelName(car), 3));
            // Exactly the first countDealerModels cars carry a price; those after them have none.
            assertEquals(car < canvas.countDealerModels(), canvas.getModelPrice(car) > 0);
            canvas.setSelectedModel(car);
            // Sets each car up for a mode-0 race of the first event so its gearbox can be checked
            // for positive top speeds.
            canvas.setupRace(0, 0, 0);
            assertTrue(canvas.getPlayerGearCount() > 0);
            for (int gear = 0; gear < canvas.getPlayerGearCount(); gear++) assertTrue(canvas.getPlayerGearTopSpeeds()[gear] > 0);
        }
        canvas.pickTrafficModels();
        for (int car : GameCanvas.getTrafficModels()) assertTrue(car < cars);
    }

    @Test(timeout = 30000)
    public void tunerFileHoldsFourCategoriesOfPricedLevels() {
        short[] categories = GameCanvas.getUpgradeCategoryNames();
        assertEquals(4, categories.length);
        for (int category = 0; category < 4; category++) {
            assertTrue(named(categories[category], 3));
            short[] levels = GameCanvas.getUpgradeLevelNames()[category];
            assertTrue(levels.length > 0);
            for (int level = 0; level < levels.length; level++) {
                assertTrue(named(levels[level], 1));
                assertTrue(GameCanvas.getUpgradePrices()[category][level] > 0);
                // Scales are looked up by level + 1, matching buyUpgrade in MenuScreen, which is
                // passed the current level plus one.
                assertTrue(GameCanvas.getUpgradeScale(category, level + 1) > 0);
            }
        }
    }

    @Test(timeout = 30000)
    public void eventsFileLinksToTracksCarsAndTextsWithOneBossADistrict() {
        canvas.setSelectedModel(0);
        for (int stage = 0; stage < canvas.getStageCount(); stage++) {
            assertTrue(named(canvas.getStageName(stage), 3));
            int bosses = 0;
            for (int event = 0; event < canvas.getStageEventCount(stage); event++) {
                if (canvas.getEventMode(stage, event) == 6) bosses++;
                int track = canvas.getEventTrack(stage, event);
                assertTrue(named(canvas.getTrackName(track), 3));
                canvas.setCurrentTrack(track);
                assertNotNull(canvas.getResourceLoader().openStream(canvas.getCurrentTrackAssetId()));
                canvas.setupRace(3, stage, event);
                for (int car : canvas.getOpponentModels()) assertTrue(car < canvas.getModelCount());
                for (short[][] talk : canvas.getCurrentDialogues()) {
                    for (int line = 0; talk != null && line < talk.length; line++) {
                        // Dialogue lines need an animation id below 324 and a named text; null
                        // dialogue slots are allowed.
                        assertTrue(talk[line][0] < 324 && named(talk[line][1], 1));
                    }
                }
            }
            // Each district must have exactly one event of mode 6, its boss.
            assertEquals(1, bosses);
        }
    }

    @Test(timeout = 30000)
    public void theFontsDrawEveryCharacterOfEveryText() {
        // Ids up to 383 span the three 128-id string banks.
        for (int id = 2; id < 384; id++) {
            TextBuffer text = TextRenderer.getString(id, new TextBuffer());
            for (int i = 0; i < text.length; i++) {
                char c = text.charAt(i);
                // Space, '|' and '\\' are exempt from the width check.
                for (int font = 0; font < 4 && c != ' ' && c != '|' && c != '\\'; font++) {
                    // getTextWidth measures with TextRenderer's static current font, so the loop's
                    // font index reaches the check only through this call.
                    GameCanvas.getFontLineHeight(font);
                    assertTrue("text " + id + " '" + c + "' font " + font, TextRenderer.getTextWidth(new TextBuffer(String.valueOf(c))) > 0);
                }
            }
        }
    }
}
