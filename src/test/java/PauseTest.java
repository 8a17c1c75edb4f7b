/*
 * Pauses a running fight twice and judges stopped or running by the round clock. The first pause
 * comes from the right soft key, which also resumes it. The second comes from pausing and
 * restarting the MIDlet through MicroEmulator's MIDletBridge, and the first pause-menu item
 * resumes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void thePauseMenuAndAPausedMidletStopAndResumeTheFight() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        game.toSelect();
        game.press(GameDriver.SELECT);
        game.waitFight();
        game.press(GameDriver.SOFT_RIGHT);
        assertTrue((Boolean) game.get("paused"));
        assertStopped(game);
        game.press(GameDriver.SOFT_RIGHT);
        assertRunning(game);
        // pauseApp then startApp must leave the game paused in its pause menu, not back in the
        // fight.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue((Boolean) game.get("paused"));
        assertStopped(game);
        game.press(GameDriver.SELECT); // first item of the pause menu: resume
        assertRunning(game);
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }

    private static void assertStopped(GameDriver game) throws InterruptedException {
        // timeLeft is kept boxed, so the equality below compares the values, not identities.
        Object clock = game.get("timeLeft");
        Thread.sleep(1000);
        assertEquals(clock, game.get("timeLeft"));
    }

    /**
     * A running fight must have counted timeLeft down within one second, and paused must be false.
     */
    private static void assertRunning(GameDriver game) throws InterruptedException {
        assertFalse((Boolean) game.get("paused"));
        long clock = ((Number) game.get("timeLeft")).longValue();
        Thread.sleep(1000);
        assertTrue(((Number) game.get("timeLeft")).longValue() < clock);
    }
}
