/*
 * Reaches a time-trial fight and waits for its stage track, then pauses. It switches music off in
 * the pause menu and resumes the fight. It then checks that the player is dropped once the current
 * track ends and that no new one starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Switching music off in a fight's pause menu stops the fight's music (at the end of the playing track: see README). */
public class PauseMusicOffTest {
    @Test
    public void musicOffInThePauseMenuStopsTheMusic() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.throughLogo();
        game.toTimeTrialFight();
        game.waitFor("flags", 0x481, 20000);
        GameDriver.waitUntil("the stage track", () -> game.get("musicPlayer") != null, 5000);
        // Right soft key pauses; pause item 1 is music, which a confirm switches; right soft resumes.
        game.pressUntil(GameDriver.SOFT_RIGHT, () -> (Boolean) game.get("paused"), 5000);
        game.pressUntil(GameDriver.DOWN, () -> game.getInt("submenuIndex") == 1, 5000);
        // The pause menu's music switch writes the same setting the options page shows, so the
        // switch is checked through menu page 2, entry 2.
        game.pressUntil(GameDriver.SELECT, () -> game.menuValue(2, 2) == 1, 5000);
        game.pressUntil(GameDriver.SOFT_RIGHT, () -> !(Boolean) game.get("paused"), 5000);
        // The stage track's file is musicFiles[5 + stageIndex], the index PreFightMusicTest
        // expects in startingMusic during a fight; its length sets both waits below.
        long track = GameDriver.trackMillis(((String[]) game.get("musicFiles"))[5 + game.getInt("stageIndex")]);
        GameDriver.waitUntil("the music to stop", () -> game.get("musicPlayer") == null, track + 3000);
        // Another track plus 1 s would reveal a player started again after music was switched off.
        Thread.sleep(track + 1000);
        assertNull(game.get("musicPlayer"));
        assertEquals(22, game.getInt("startingMusic"));
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
