/*
 * Opens the high-score table from the fourth main-menu entry, checks the first stored score, and
 * confirms back to phase 1 with the main menu's flags (25).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's high-score entry shows the table screen and a key returns to the menu. */
public class HighScoresTest {
    @Test
    public void highScoreTableOpensAndReturns() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        for (int i = 0; i < 3; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.SELECT);
        // The table is a separate phase (6), not a menu page. Waiting on phase and flags instead
        // of sleeping keeps the score check from running mid-transition.
        game.waitFor("phase", 6, 5000);
        game.waitFor("flags", 26658, 5000);  // wipe in done, table shown
        assertEquals(50000, ((int[]) game.get("highScores"))[0]);
        Thread.sleep(600);
        game.press(GameDriver.SELECT);
        game.waitFor("phase", 1, 5000);
        // 25 is the flags value the main menu also shows in NoSubscriptionCheckTest and
        // StartScreensTest.
        assertEquals(25, game.getInt("flags"));
        GameDriver.settle();
        assertTrue(game.looping());
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
