/*
 * Runs the game on a resizable 176 by 220 screen and turns it to 220 by 176 twice: first on the
 * boot screen, then on the main menu. Landscape sets orientation 1 and shows PANEL at a sampled
 * pixel, and a down press leaves the menu cursor at 0. Back in portrait, orientation is 0 and the
 * same press moves the cursor to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Turned to landscape the game shows its turn-the-phone panel and ignores keys; turned back it goes on. */
public class RotationTest {
    /**
     * RGB colour expected at the sampled pixels while the panel is shown.
     */
    private static final int PANEL = 0x203850;

    private static int cursor(GameDriver game) {
        // Field cursor of menus[0], the main menu page.
        return ((Number) GameDriver.read(java.lang.reflect.Array.get(game.get("menus"), 0), "cursor")).intValue();
    }

    @Test
    public void landscapeShowsTheNoticeAndPortraitRestoresTheLayout() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad", "--resizableDevice", "176", "220");
        game.waitFor("phase", 4, 10000);
        game.waitFor("flags", 99, 5000);
        game.resize(220, 176);              // before the texts are loaded: the boot text panel
        assertEquals(1, game.getInt("orientation"));
        game.waitForPixel(200, 20, PANEL, 2000);
        game.resize(176, 220);
        game.toMainMenu(0);

        game.resize(220, 176);
        assertEquals(1, game.getInt("orientation"));
        // screenWidth takes the new width at once, 220 here.
        assertEquals(220, game.getInt("screenWidth"));
        game.waitForPixel(180, 115, PANEL, 2000);
        game.press(GameDriver.DOWN);
        assertEquals(0, cursor(game));

        game.resize(176, 220);
        assertEquals(0, game.getInt("orientation"));
        // Back in portrait, clipWidth is 176 again, matching the restored width.
        assertEquals(176, game.getInt("clipWidth"));
        game.press(GameDriver.DOWN);
        assertEquals(1, cursor(game));
        assertTrue(game.looping());
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
