/*
 * Starts from link.jad, whose main menu has eight entries instead of the seven StartScreensTest
 * counts with ssf2.jad. It selects the added entry and expects the URL to be logged and the game
 * loop to stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A descriptor naming a link property adds the menu entry that hands the link to the host and exits. */
public class MoreGamesTest {
    @Test
    public void extraEntryHandsTheLinkToTheHost() throws Exception {
        GameDriver game = GameDriver.start("link.jad");
        game.toMainMenu(0);
        assertEquals("http://games.example/more", game.get("linkUrl"));
        assertEquals(8, ((Number) GameDriver.read(java.lang.reflect.Array.get(game.get("menus"), 0), "entryCount")).intValue());
        game.press(GameDriver.UP);
        // With eight entries, two ups from entry 0 go 0 to 7 to 6.
        game.press(GameDriver.UP);          // entry 6
        game.press(GameDriver.SELECT);
        Thread.sleep(1000);
        assertTrue(GameDriver.logged("following URL: http://games.example/more"));
        // The stopped loop shows the game exited after handing over the link.
        assertFalse(game.looping());
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
