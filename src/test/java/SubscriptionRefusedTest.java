/*
 * Starts RefusingSubscriptionServer on port 80 and the game from subscription.jad. After the logo
 * it expects the screen on flags 49 to stay shown in phase 4 until the right soft key ends the
 * game. The server is stopped in finally, so a failed assertion does not leave port 80 taken for
 * later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** With the subscription check on and the refusing stand-in answering: the cancelled screen, then exit. */
public class SubscriptionRefusedTest {
    @Test
    public void theCheckEndsOnTheCancelledScreenWhoseKeysExit() throws Exception {
        // stubs/ is on the tests' class path only when they run, hence the look-up by name.
        HttpServer server = (HttpServer) Class.forName("stubs.RefusingSubscriptionServer")
                .getMethod("start", int.class).invoke(null, 80);
        try {
            GameDriver game = GameDriver.start("subscription.jad");
            game.throughLogo();
            game.waitFor("flags", 49, 10000);
            // One more second with flags 49 unchanged shows it is a screen that stays, not a step
            // passed through.
            Thread.sleep(1000);
            assertEquals(4, game.getInt("phase"));
            assertEquals(49, game.getInt("flags"));
            game.pressUntil(GameDriver.SOFT_RIGHT, game::exited, 5000);
            assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
