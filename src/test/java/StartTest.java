import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAndShowsTheFirstScreen() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.waitFor("pendingScreen", 5, 10000);
        assertEquals("1.0.1", game.get("version"));
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
