/*
 * Walks a first start with ssf2.jad. Two downs and a confirm on the language screen choose
 * language 2, which is stored in the SSF2lang record. One down and a confirm on the sound question
 * set options entry 2 to 1. The logo then ends by itself, leading to a seven-entry main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Language screen, sound question and logo, as at a first start, up to the main menu. */
public class StartScreensTest {
    @Test
    public void languageSoundQuestionAndLogoLeadToTheMainMenu() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        assertEquals("1.0.1", game.get("version"));
        game.waitFor("phase", 4, 10000);
        game.waitFor("flags", 99, 5000);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SELECT);
        game.waitFor("flags", 42, 5000);
        assertEquals(2, game.getInt("language"));
        byte[] stored = GameDriver.record("SSF2lang");
        // The record's first four bytes are read as a big-endian int, as DataInputStream reads
        // them, and must give 2.
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(stored)).readInt());

        game.press(GameDriver.DOWN);
        game.press(GameDriver.SELECT);
        game.waitFor("flags", 31, 5000);
        assertEquals(4, game.getInt("phase"));
        // Value 1 in options entry 2 is what OptionsMusicOffTest sets to switch music off, so the
        // answer chosen here starts with music off.
        assertEquals(1, ((Number) GameDriver.read(game.menuEntry(2, 2), "value")).intValue());

        // The logo ends by itself after 5 s.
        Thread.sleep(3000);
        // After 3 s the logo's flags (31) must still hold; the phase-1 wait then allows 6 s more,
        // enough for a 5 s logo.
        assertEquals(31, game.getInt("flags"));
        game.waitFor("phase", 1, 6000);
        assertEquals(25, game.getInt("flags"));
        GameDriver.settle();
        assertEquals(0, game.getInt("currentMenu"));
        assertEquals(7, ((Number) GameDriver.read(java.lang.reflect.Array.get(game.get("menus"), 0), "entryCount")).intValue());
        assertTrue(game.looping());
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
