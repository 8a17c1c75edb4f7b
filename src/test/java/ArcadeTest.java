/*
 * Plays a first arcade match through GameDriver. It starts at the first fighter, waits out the
 * round intro, and then checks that the CPU and the player each land a hit while the round clock
 * falls. Each of two rounds is shortened by setting the opponent's health to 10 and punching until
 * the round flags change. After the second win it waits for the map, checks that the beaten
 * opponent's clearedStages entry is set and that a different opponent comes next, and checks that
 * nothing was logged as a problem.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeTest {
    @Test
    public void winsAMatchAndTheMapCrossesTheOpponentOut() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        game.toSelect();
        game.press(GameDriver.SELECT);
        game.toFight();
        game.waitFor("flags", 0x080, 30000); // round intro
        game.waitFight();
        // Read before the fight so that the cleared flag and the next-opponent check can refer to
        // this opponent.
        int foe = game.getInt("player2", "character");
        long clock = ((Number) game.get("timeLeft")).longValue();
        game.waitUntil(() -> game.getInt("player1", "health") < 96, 30000, "a hit by the CPU");
        game.attack(() -> game.getInt("player2", "health") < 96, 30000);
        assertTrue(((Number) game.get("timeLeft")).longValue() < clock);
        for (int round = 1; round <= 2; round++) {
            game.waitFight();
            game.set("player2", "health", 10); // reflection: a shorter round
            game.attack(() -> game.getInt("flags") != GameDriver.FIGHT, 30000);
            assertEquals(7, game.getInt("player2", "state"));
            // Copied into an effectively final local because the lambda cannot capture round,
            // which the loop changes.
            int wins = round;
            game.waitUntil(() -> game.getInt("player1", "wins") == wins, 20000, "round won");
        }
        game.waitFor("flags", 0x1909, 30000);
        game.waitUntil(() -> game.getInt("phase") == 3 && game.getInt("flags") == 24, 30000, "map");
        game.waitUntil(() -> ((boolean[]) game.get("clearedStages"))[foe], 10000, "foe crossed out");
        game.waitUntil(() -> game.getInt("flags") == 39 || game.getInt("flags") == 19, 10000, "next foe");
        assertNotEquals(foe, game.getInt("player2", "character"));
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
