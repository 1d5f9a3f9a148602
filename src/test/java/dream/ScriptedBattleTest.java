package dream;

import static dream.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scripted battle a script starts (updateValues), played by the script in auto battle. */
public class ScriptedBattleTest {
    /** 02_2.gut: the battle starts, the script's strike fells the wolf, the battle ends and the script goes on (isLocked). */
    @Test
    public void theScriptPlaysItsBattleAndGoesOn() throws Exception {
        Object game = ready();
        ((boolean[]) get(game, "switches"))[4] = false;
        set("dream.GameData", "arrival", "/gut/02_2.gut");
        // Mode 20 is the battle. It is polled for up to 20 frames after the script starts.
        for (int f = 0; f < 20 && mode() != 20; f++)
            frames(1);
        Object battle = get(game, "scriptBattle");
        assertTrue("a battle, in auto battle", mode() == 20 && get(game, "battle") == battle && b(battle, "autoBattle"));
        // The auto battle plays itself, and the fire presses only move its messages on (at most
        // 400).
        for (int f = 0; f < 400 && mode() == 20; f++)
            key(-5);
        assertEquals("back on the field", 0, mode());
        idle();
        // The script sets switch 4 only after the battle, which shows it went on.
        assertTrue("the script went on past isLocked", ((boolean[]) get(game, "switches"))[4] && b("unnamed.BattleAssets", "locked"));
        assertTrue("auto battle off again", !b(battle, "autoBattle"));
    }
}
