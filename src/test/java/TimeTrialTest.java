/*
 * Enters time trial through main-menu entry 0 and then its entry 1. It picks player 1 and an
 * opponent, wins one round and checks that the best time is kept. The round is shortened by
 * lowering player 2's health, and attack is given until the flags leave FIGHT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTrialTest {
    @Test
    public void theSecondPlayEntryTakesTwoPicksAndKeepsTheBestTime() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        game.choose(0);
        game.choose(1);
        game.waitFor("flags", 17, 10000);
        game.press(GameDriver.SELECT); // first pick: player 1
        int first = game.getInt("player1", "character");
        game.press('6');
        game.press(GameDriver.SELECT); // second pick: the opponent
        game.waitFight();
        assertTrue((Boolean) game.get("timeTrial"));
        // The first pick must still be player 1's character once the fight starts.
        assertEquals(first, game.getInt("player1", "character"));
        // playTime counts up while the fight runs, so it must grow within half a second.
        int time = game.getInt("playTime");
        Thread.sleep(500);
        assertTrue(game.getInt("playTime") > time);
        game.set("player2", "health", 10); // reflection: a shorter round
        game.attack(() -> game.getInt("flags") != GameDriver.FIGHT, 30000);
        game.waitFor("flags", 0x00C, 20000); // one won round ends the match; the tally keeps the time
        // Within a second of the match ending, bestTime must have taken the value of playTime.
        game.waitUntil(() -> game.getInt("bestTime") == game.getInt("playTime"), 1000, "best time kept");
        game.waitUntil(() -> game.getInt("phase") == 3 && game.getInt("flags") == 17, 60000, "select screen");
        assertTrue(game.getInt("bestTime") < 50000);
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
