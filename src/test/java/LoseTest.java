/*
 * Starts a fight and presses no keys, so the CPU wins. Both rounds are shortened by reflection:
 * the first by cutting the round clock, the second by leaving player 1 one hit from a knockout.
 * The test then expects the select screen back with two wins for player 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseTest {
    @Test
    public void aLostMatchReturnsToTheSelectScreen() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        game.toSelect();
        game.press(GameDriver.SELECT);
        game.waitFight();
        // A first CPU hit (health below 96) shows the fight is under way before the clock is cut.
        game.waitUntil(() -> game.getInt("player1", "health") < 96, 30000, "a hit by the CPU");
        game.set(null, "timeLeft", 1000L); // reflection: the 99 s round clock runs out sooner
        game.waitUntil(() -> game.getInt("player2", "wins") == 1, 30000, "round lost on time");
        // The clock stops at exactly zero when time runs out; it does not go below.
        assertEquals(0L, ((Number) game.get("timeLeft")).longValue());
        game.waitFight();
        game.set("player1", "health", 5); // reflection: one more CPU hit ends the round
        game.waitUntil(() -> game.getInt("player1", "state") == 7, 30000, "knocked out");
        // The second lost round ends the match, so the game returns to phase 3 with flags 17, the
        // state TimeTrialTest also waits for as the select screen.
        game.waitUntil(() -> game.getInt("phase") == 3 && game.getInt("flags") == 17, 60000, "select screen");
        assertEquals(2, game.getInt("player2", "wins"));
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
