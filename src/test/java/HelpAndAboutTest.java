/*
 * Drives the game through GameDriver, reading its fields by name to check where each key leaves
 * it. Four downs and a confirm from the main menu open the help list, page 3. Each of the 19
 * entries is then opened and left in turn. After that the test goes back to the main menu and
 * opens the entry below help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help list opens each of its 19 text pages and returns; the about page scrolls. */
public class HelpAndAboutTest {
    @Test
    public void helpPagesAndAboutOpenScrollAndReturn() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        for (int i = 0; i < 4; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.SELECT);
        assertEquals(3, game.getInt("currentMenu"));
        for (int entry = 0; entry < 19; entry++) {
            game.press(GameDriver.SELECT);
            // Help entry n opens menu page 6 + n, so entry 0 opens page 6 and entry 18 opens page
            // 24.
            assertEquals(6 + entry, game.getInt("currentMenu"));
            if (entry == 0) {
                game.press('8');            // a long page scrolls
                assertTrue(game.getInt("boxOffset") > 0);
            }
            game.press(GameDriver.SOFT_RIGHT);
            assertEquals(3, game.getInt("currentMenu"));
            // Back on the list, the cursor of menus[3] must still be on the entry just left; the
            // down press after it moves on to the next entry.
            assertEquals(entry, ((Number) GameDriver.read(java.lang.reflect.Array.get(game.get("menus"), 3), "cursor")).intValue());
            game.press(GameDriver.DOWN);
        }
        // After the last entry, the right soft key leaves the list for the main menu, page 0.
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, game.getInt("currentMenu"));

        game.press(GameDriver.DOWN);        // from HELP to ABOUT
        game.press(GameDriver.SELECT);
        assertEquals(4, game.getInt("currentMenu"));
        game.press('8');
        assertTrue(game.getInt("boxOffset") > 0);
        // The about page is left with a confirm here, which returns straight to page 0.
        game.press(GameDriver.SELECT);
        assertEquals(0, game.getInt("currentMenu"));
        assertTrue(game.looping());
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
