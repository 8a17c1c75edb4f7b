/*
 * Follows the menu music from the logo. The game sets startingMusic to 1 and creates a Player.
 * When that player's track ends, a different Player object takes its place and startingMusic still
 * holds 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music on: the main menu plays its track, and plays it again when it ends. */
public class MenuMusicTest {
    @Test
    public void theMenuTrackPlaysAndStartsAgainWhenItEnds() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.throughLogo();
        game.waitFor("phase", 1, 5000);
        game.waitFor("startingMusic", 1, 5000);
        GameDriver.waitUntil("a player", () -> game.get("musicPlayer") != null, 5000);
        Player first = (Player) game.get("musicPlayer");
        // A media time above zero shows the track is really playing, not just created.
        GameDriver.waitUntil("the track to play", () -> first.getMediaTime() > 0, 3000);
        // The wait allows one title track plus 3 s, so the new player must appear soon after the
        // first ends; comparing references tells the new player from the first.
        GameDriver.waitUntil("the track to start again", () -> game.get("musicPlayer") != null
                && game.get("musicPlayer") != first, GameDriver.trackMillis("title") + 3000);
        assertEquals(1, game.getInt("startingMusic"));
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }
}
