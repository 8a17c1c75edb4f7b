/*
 * Checks how a run is saved and cleared. It wins two rounds against the first opponent and leaves
 * the map with the right soft key, which saves the win. It then forgets that win in memory and
 * checks that Continue reads it back from the record. Starting a new game must erase the run, so
 * Continue shows its no-run dialog. Finally a win set by reflection is cleared by the reset-data
 * dialog of the options page, and Continue again finds no run.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void aSavedRunContinuesAndTheNewGameAndResetDialogsClearIt() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        game.toSelect();
        game.press(GameDriver.SELECT);
        while (game.getInt("player1", "wins") < 2) {
            game.waitFight();
            game.set("player2", "health", 10); // reflection: a shorter round
            game.attack(() -> game.getInt("flags") != GameDriver.FIGHT, 30000);
            // Waits while flags read 0x482 so the loop condition is checked only after the round
            // result has moved on.
            game.waitUntil(() -> game.getInt("flags") != 0x482, 20000, "round result");
        }
        int foe = game.getInt("player2", "character");
        game.waitUntil(() -> game.getInt("phase") == 3 && game.getInt("flags") == 24, 60000, "map");
        game.press(GameDriver.SOFT_RIGHT); // back to the menu: the won fight is saved
        game.waitUntil(() -> game.getInt("phase") == 1, 10000, "main menu");
        boolean[] cleared = (boolean[]) game.get("clearedStages");
        cleared[foe] = false; // forget it in memory: continuing must read it from the record
        game.toFirstPage();
        // The Continue entry loads the saved run and then opens the select screen (flags 17),
        // where the forgotten win must be back.
        game.choose(1); // continue
        game.waitFor("flags", 17, 10000);
        assertTrue(cleared[foe]);

        game.press(GameDriver.SOFT_RIGHT);
        game.waitUntil(() -> game.getInt("phase") == 1, 10000, "main menu");
        game.toSelect(); // the new-game dialog (36) erases the run
        assertFalse(cleared[foe]);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitUntil(() -> game.getInt("phase") == 1, 10000, "main menu");
        assertNoRun(game);

        cleared[foe] = true; // reflection: a won fight, saved on leaving the options page
        // Opening and leaving the options page (item 2) is what saves the win that was set by
        // reflection.
        game.choose(2);
        game.press(GameDriver.SOFT_RIGHT);
        game.choose(2);
        game.choose(4); // reset data
        game.waitFor("flags", 96, 5000);
        // Presses DOWN until the dialog's cursor is on entry 0, which the SELECT below confirms as
        // the reset.
        while (game.getInt("selectedIndex") != 0) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.SELECT);
        game.waitFor("flags", 25, 5000);
        assertFalse(cleared[foe]);
        game.toFirstPage();
        assertNoRun(game);
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }

    /** Continue finds no saved run: it shows its dialog (37) and stays in the menu. */
    private static void assertNoRun(GameDriver game) throws InterruptedException {
        // Starts from the first page so that choose(1) is Continue, whatever page the caller left
        // open.
        game.toFirstPage();
        game.choose(1);
        game.waitFor("flags", 37, 5000);
        game.press(GameDriver.SELECT);
        game.waitFor("flags", 25, 5000);
    }
}
