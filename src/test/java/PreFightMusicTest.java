/*
 * Follows a time-trial start with music on. The pre-fight track (startingMusic 3) plays to its end
 * before the fight's flags 0x481 appear; then startingMusic becomes 5 + stageIndex and a player
 * exists.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Music on: the pre-fight screen waits for its track to end, then the fight starts and plays its stage track. */
public class PreFightMusicTest {
    @Test
    public void thePreFightWaitEndsAndTheFightStarts() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.throughLogo();
        game.toTimeTrialFight();
        game.waitFor("startingMusic", 3, 5000);
        // The wait allows one versus track plus 10 s, since the fight begins only after that track
        // has ended.
        game.waitFor("flags", 0x481, GameDriver.trackMillis("versus") + 10000);
        GameDriver.waitUntil("the stage track", () -> game.getInt("startingMusic") == 5 + game.getInt("stageIndex")
                && game.get("musicPlayer") != null, 5000);
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
