/*
 * Drives the exit dialog (flags 43) twice from the main menu. The right soft key opens it, DOWN
 * then SELECT answers no, and the flags must return to the menu (25) with the game loop still
 * advancing. UP wraps to the exit entry, whose dialog opens on entry 0, and SELECT confirms it.
 * The test then checks that the loop has stopped, that the emulator no longer holds the same
 * MIDlet, and that the SSF2 store holds an 83-byte record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit dialog: "no" keeps the menu, "yes" on the menu's exit entry saves and ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitDialogCancelsOrExits() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        // Kept so that, after the exit, the test can show that the emulator no longer runs this
        // instance.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(43, game.getInt("flags"));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SELECT);      // no
        assertEquals(25, game.getInt("flags"));
        assertTrue(game.looping());

        game.press(GameDriver.UP);          // wraps to the last entry, exit
        game.press(GameDriver.SELECT);
        assertEquals(43, game.getInt("flags"));
        assertEquals(0, game.getInt("selectedIndex"));
        game.press(GameDriver.SELECT);      // yes
        // Gives the game time to save and end its loop before the checks.
        Thread.sleep(500);
        assertFalse(game.looping());
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(83, GameDriver.record("SSF2").length);
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
