package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the scripted battle a script starts (updateValues), played by the script in auto battle. */
public class ScriptedBattleTest {

    private static int mode() throws Exception {
        return ((Integer) Host.get("dream.GameData", "gameMode")).intValue();
    }

    /** 02_2.gut: the battle starts, the script's strike fells the wolf, the battle ends and the script goes on (isLocked). */
    @Test
    public void theScriptPlaysItsBattleAndGoesOn() throws Exception {
        Host.start();
        Host.frames(3);
        Host.idle();
        Object game = Host.get("dream.MainMidlet", "theGame");
        ((boolean[]) Host.member(game, "switches"))[4] = false;
        Host.set("dream.GameData", "arrival", "/gut/02_2.gut");
        for (int f = 0; f < 20 && mode() != 20; f++)
            Host.frames(1);
        Object battle = Host.member(game, "menu");
        assertTrue("a battle, in auto battle", mode() == 20 && Host.member(game, "battle") == battle
                && ((Boolean) Host.member(battle, "autoBattle")).booleanValue());
        for (int f = 0; f < 400 && mode() == 20; f++) {
            Host.display().keyPressed(-5);
            Host.frames(1);
            Host.display().keyReleased(-5);
            Host.frames(1);
        }
        assertEquals("back on the field", 0, mode());
        Host.idle();
        assertTrue("the script went on past isLocked", ((boolean[]) Host.member(game, "switches"))[4]
                && ((Boolean) Host.get("unnamed.BattleAssets", "locked")).booleanValue());
        assertTrue("auto battle off again", !((Boolean) Host.member(battle, "autoBattle")).booleanValue());
    }
}
