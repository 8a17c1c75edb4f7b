/*
 * Starts subscription.jad with no server answering. After the logo it expects the screen on flags
 * 48 to stay in phase 4 until the clear key ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the subscription check on and nothing answering at subscriptions.example (127.0.0.1 by
 * stubs/hosts): the network-error screen. No confirmation was ever stored, so mrc-lock has passed
 * and it stays there until a key exits.
 */
public class SubscriptionUnreachableTest {
    @Test
    public void theCheckFailsAndTheLockedGameExits() throws Exception {
        GameDriver game = GameDriver.start("subscription.jad");
        game.throughLogo();
        game.waitFor("flags", 48, 10000);
        // A second's wait confirms flags 48 stays shown rather than moving on.
        Thread.sleep(1000);
        assertEquals(4, game.getInt("phase"));
        assertEquals(48, game.getInt("flags"));
        game.pressUntil(GameDriver.CLEAR, game::exited, 5000);
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
