/*
 * Checks the ending and the name entry. It raises the difficulty on the options page, marks by
 * reflection every fight won except opponent 11 and all three bonus stages played, and then wins
 * the match against opponent 11. It confirms its way through the ending and enters the name BCA
 * with key 8 and SELECT. It then checks that the high-score table holds that name and the final
 * score in the row that menuPage gave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
    @Test
    public void beatingTheLastOpponentPlaysTheEndingAndTakesAName() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        game.choose(2); // Options: difficulty "1" -> "3", the lowest at which the ending plays
        game.press(GameDriver.SELECT);
        game.press(GameDriver.SELECT);
        game.press(GameDriver.SOFT_RIGHT);
        game.toSelect();
        boolean[] cleared = (boolean[]) game.get("clearedStages");
        boolean[] played = (boolean[]) game.get("bonusFlags");
        for (int i = 0; i < 16; i++) {
            cleared[i] = i != 11; // reflection: every fight won but the last boss
        }
        // All three bonus stages are marked played, since after this many wins one would otherwise
        // be due, as BonusTest shows.
        played[0] = played[1] = played[2] = true;
        game.press(GameDriver.SELECT);
        while (game.getInt("player1", "wins") < 2) {
            game.waitFight();
            assertEquals(11, game.getInt("player2", "character"));
            game.set("player2", "health", 10); // reflection: a shorter round
            game.attack(() -> game.getInt("flags") != GameDriver.FIGHT, 30000);
            game.waitUntil(() -> game.getInt("flags") != 0x482, 20000, "round result");
        }
        game.waitFor("flags", 0x879B, 60000); // the ending
        // Each SELECT advances the ending until the name entry (0xC79D) opens; the phase check
        // fails the test if a press leaves the fight screen first.
        while (game.getInt("flags") != 0xC79D) {
            game.press(GameDriver.SELECT);
            assertTrue(game.getInt("phase") == 2);
        }
        // menuPage holds the high-score row that the new entry takes; it is compared with the
        // table at the end.
        int rank = game.getInt("menuPage");
        Thread.sleep(600); // the name entry takes confirms 500 ms after it opens
        game.press('8'); // A -> B
        game.press(GameDriver.SELECT);
        game.press('8');
        game.press('8'); // A -> C
        game.press(GameDriver.SELECT);
        // The third letter is left at A; this SELECT confirms it and the next one closes the
        // entry. Traced: B, then C, then A gives BCA.
        game.press(GameDriver.SELECT);
        game.press(GameDriver.SELECT);
        game.waitFor("flags", 32, 10000);
        game.press(GameDriver.SELECT);
        game.waitUntil(() -> game.getInt("phase") == 1, 10000, "main menu");
        // Pauses like settle() after the main menu loads, so the next key is not lost.
        Thread.sleep(500);
        game.toFirstPage();
        game.choose(3);
        game.waitFor("flags", 0x6822, 10000); // the high-score table
        char[][] names = (char[][]) game.get("highScoreNames");
        assertEquals("BCA", new String(names[rank], 0, 3));
        assertEquals(game.getInt("score"), ((int[]) game.get("highScores"))[rank]);
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
