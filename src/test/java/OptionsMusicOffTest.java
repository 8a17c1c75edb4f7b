/*
 * Waits for the menu music to start, then switches music off on the options page. It checks that
 * the player is dropped and that no new one appears during another whole track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Switching music off in the options stops the menu's music (at the end of the playing track: see README). */
public class OptionsMusicOffTest {
    @Test
    public void musicOffInTheOptionsStopsTheMusic() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.throughLogo();
        game.waitFor("startingMusic", 1, 5000);
        // Main menu item 2 opens the options (page 2); their item 2 is music, which a confirm switches.
        game.pressUntil(GameDriver.DOWN, () -> game.menuCursor(0) == 2, 5000);
        game.pressUntil(GameDriver.SELECT, () -> game.getInt("currentMenu") == 2, 5000);
        game.pressUntil(GameDriver.DOWN, () -> game.menuCursor(2) == 2, 5000);
        game.pressUntil(GameDriver.SELECT, () -> game.menuValue(2, 2) == 1, 5000);
        // The playing track runs to its end before the player goes, so the wait allows one title
        // track plus 3 s.
        long track = GameDriver.trackMillis("title");
        GameDriver.waitUntil("the music to stop", () -> game.get("musicPlayer") == null, track + 3000);
        // Sleeping another track plus 1 s would catch a player started again after music was
        // switched off.
        Thread.sleep(track + 1000);
        assertNull(game.get("musicPlayer"));
        // startingMusic ends at 22, the value PauseMusicOffTest also expects after music is
        // switched off there.
        assertEquals(22, game.getInt("startingMusic"));
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
