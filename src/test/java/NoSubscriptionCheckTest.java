/*
 * With ssf2.jad the logo is followed at once by the main menu's flags (25) and then phase 1, with
 * no subscription screen in between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Without CAPCOM_ENABLE_MRC the logo leads straight to the main menu. */
public class NoSubscriptionCheckTest {
    @Test
    public void theLogoLeadsToTheMenu() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.throughLogo();
        assertEquals(25, game.getInt("flags"));
        game.waitFor("phase", 1, 5000);
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
