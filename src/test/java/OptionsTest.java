/*
 * Sets difficulty and time limit on the options page and checks how leaving the page stores them
 * in the 83-byte SSF2 record. It then exits, restarts, and checks that both values and language 1
 * are read back. The saved data is reset first through the fifth options entry, with its dialog on
 * flags 96, so a stored value from an earlier run cannot pass for a read-back one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options change, are stored in "SSF2" on leaving the page and are read back at the next start. */
public class OptionsTest {
    private static int value(GameDriver game, int entry) {
        // Reads the value field of entry n on menu page 2, the options page.
        return ((Number) GameDriver.read(game.menuEntry(2, entry), "value")).intValue();
    }

    @Test
    public void changedOptionsAndLanguageSurviveARestart() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(1);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SELECT);
        assertEquals(2, game.getInt("currentMenu"));
        // Until a fight or a data reset, every start puts the defaults back: reset the data first.
        for (int i = 0; i < 4; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.SELECT);
        game.waitFor("flags", 96, 2000);
        // When the dialog cursor is not already on answer 0, one down puts it there, and the
        // confirm after it accepts that answer.
        if (game.getInt("selectedIndex") != 0) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.SELECT);
        // The accepted reset clears gameStarted, and flags 25 then show the options page again.
        assertEquals(false, game.get("gameStarted"));
        game.waitFor("flags", 25, 2000);
        assertEquals(2, game.getInt("currentMenu"));
        for (int i = 0; i < 4; i++) {
            game.press(GameDriver.UP);
        }
        // Difficulty cycles through 7 values and is stepped twice below, so d becomes (d + 2) % 7;
        // for example 6 becomes 1.
        int difficulty = (value(game, 0) + 2) % 7;
        game.press(GameDriver.SELECT);      // difficulty + 1
        game.press(GameDriver.RIGHT);       // difficulty + 1
        game.press(GameDriver.DOWN);
        game.press(GameDriver.LEFT);        // time limit off
        assertEquals(difficulty, value(game, 0));
        // A left press on entry 1 sets the time limit's value to 1.
        assertEquals(1, value(game, 1));
        game.press(GameDriver.SOFT_RIGHT);  // leave the page: saves
        assertEquals(0, game.getInt("currentMenu"));
        // Leaving the page wrote the record: byte 55 holds difficulty, byte 60 the time limit and
        // byte 61 music.
        byte[] saved = GameDriver.record("SSF2");
        assertEquals(83, saved.length);
        assertEquals(difficulty, saved[55]);
        assertEquals(1, saved[60]);
        assertEquals(1, saved[61]);         // music off (stored, not read back by the code)

        game.press(GameDriver.SOFT_RIGHT);  // exit dialog
        game.press(GameDriver.SELECT);      // yes
        Thread.sleep(500);
        assertFalse(game.looping());

        GameDriver again = game.restart();
        again.waitFor("phase", 4, 10000);
        // After the restart the boot screen (phase 4, flags 99) already has language 1, where
        // StartScreensTest, at this point, still has to choose a language.
        again.waitFor("flags", 99, 5000);
        Thread.sleep(200);
        assertEquals(1, again.getInt("language"));
        again.toMainMenu(0);
        assertEquals(1, again.getInt("language"));
        assertEquals(difficulty, value(again, 0));
        assertEquals(1, value(again, 1));
        assertTrue(again.looping());
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
