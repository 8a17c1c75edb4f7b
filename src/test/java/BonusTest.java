/*
 * Checks that the car, the bricks and the barrels follow three, six and nine won fights. Each pass
 * marks three more clearedStages entries by reflection, expects gameMode 3, 2 and then 1 with
 * phase 2, and hits until a part breaks and the bonus score is above zero. It then cuts the bonus
 * clock, waits for the map, and checks that the stage's bonusFlags entry is set.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusTest {
    @Test
    public void carBricksAndBarrelsFollowThreeSixAndNineWins() throws Exception {
        GameDriver game = GameDriver.start("ssf2.jad");
        game.toMainMenu(0);
        game.toSelect();
        // Reflection hands back the canvas's own arrays and bonus object, so writes here change
        // the game's state and reads see its live values.
        boolean[] cleared = (boolean[]) game.get("clearedStages");
        boolean[] played = (boolean[]) game.get("bonusFlags");
        Object meters = game.get("bonusObject");
        for (int stage = 0; stage < 3; stage++) {
            for (int i = 0; i < 3; i++) {
                cleared[stage * 3 + i] = true; // reflection: three more won fights
            }
            // Only the first pass confirms on the select screen; later passes reach their bonus
            // stage from the map without a key.
            if (stage == 0) {
                game.press(GameDriver.SELECT);
            }
            // Stage 0 gives mode 3 (car), stage 1 gives 2 (bricks), stage 2 gives 1 (barrels).
            int mode = 3 - stage; // car, bricks, barrels
            game.waitUntil(() -> game.getInt("gameMode") == mode && game.getInt("phase") == 2, 30000, "bonus " + mode);
            game.waitFight();
            // hit until a part breaks: a full car bar, a broken brick piece, a broken barrel
            game.attack(() -> mode == 3 ? meter(meters, "meterA") >= 40
                    : mode == 2 ? meter(meters, "meterA") >= 45 : game.getInt("barrelsDestroyed") >= 1, 30000);
            assertTrue(game.getInt("bonusScore") > 0);
            game.set(null, "timeLeft", 1000L); // reflection: the 41 s bonus clock runs out sooner
            game.waitUntil(() -> game.getInt("phase") == 3, 40000, "map after bonus " + mode);
            assertTrue(played[stage]);
        }
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }

    /**
     * The meter fields are read as a Number and narrowed to int, so any numeric field type works
     * here.
     */
    private static int meter(Object meters, String field) {
        return ((Number) GameDriver.read(meters, field)).intValue();
    }
}
