package dream;

import static dream.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the data's /gut/ scripts run by the interpreter on the real SceneController and GameController. */
public class ScriptsTest {
    private static Object game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = ready();
    }

    /** Runs script path as the frame loop runs a map's script, and waits until it has ended. */
    private static void run(String path) throws Exception {
        set("dream.GameData", "arrival", path);
        frames(2);
        idle();
    }

    private static boolean sw(String array, int n) throws Exception {
        return ((boolean[]) get(game, array))[n - 1];
    }

    private static Object npc(int id) throws Exception {
        Object list = get(game, "npcs");
        for (int k = 0; k < i(list, "size"); k++)
            if (i(item(list, k), "posY") == id)
                return item(list, k);
        throw new AssertionError("no object " + id);
    }

    private static boolean st(String name) throws Exception {
        return b("dream.GameData", name);
    }

    /** 01.gut's intro (bars, caption, scroll, wait, jump, switches) and 01_4.gut's stone event (actors, tint, shake, music), run once. */
    @Test
    public void theIntroAndTheStoneEventRunOnce() throws Exception {
        Object screen = get("dream.GameData", "screen"), renderer = get("dream.GameData", "renderer");
        ((boolean[]) get(game, "switches"))[1] = false;
        ((boolean[]) get(game, "switches"))[2] = false;
        set("dream.GameData", "altKeyMode", Boolean.TRUE);
        set("dream.GameData", "arrival", "/gut/01.gut");
        frames(8);
        assertTrue("letterbox bars and the caption in its style", i(get(renderer, "shown"), "size") == 2 && i(get(screen, "effectQueue"), "size") == 1 && b(screen, "shaking"));
        idle();
        assertTrue("setAux 0, switch 2", !st("altKeyMode") && sw("switches", 2));
        assertEquals("bars gone", 0, i(get(renderer, "shown"), "size"));
        assertEquals("jumped to 120,200", 40, i("unnamed.Camera", "yCamera"));
        assertEquals("桃源村", get("dream.GameData", "saveName"));

        int hp = i(npc(1), "tileX");
        run("/gut/01_4.gut");
        Object block = npc(1);
        assertEquals("re-skinned", "15", get(block, "text"));
        assertEquals("teleported, then walked to column 10", 10, i(block, "screenX") / 16);
        assertTrue("dissolving", i(block, "speedX") == 7 || b(block, "active"));
        assertEquals("its max HP +50", hp + 50, i(block, "tileX"));
        Object camera = get("dream.GameData", "camera");
        assertTrue("tint and shake over, event flag off", !b(camera, "changeLightSwitch") && !b(camera, "yaoHuang") && !st("eventActive"));
        assertEquals("/music/sg1.mid", get("dream.GameData", "scriptName"));
        assertNull(get(game, "focusObject"));
        run("/gut/01_4.gut");
        assertEquals("a false condition skips its lines", hp + 50, i(block, "tileX"));
    }

    /** 02.gut's vision: loadScript and isBusy, overlay and CG shown while isTransparent is polled; the chest's && and !. */
    @Test
    public void aWaitIsPolledUntilTrueAndTheChestOpensOnce() throws Exception {
        Object screen = get("dream.GameData", "screen");
        ((boolean[]) get(game, "enabled"))[0] = false;
        set("dream.GameData", "arrival", "/gut/02.gut");
        frames(15);
        assertTrue("still waiting, the picture over the veil", b(game, "scriptRunning") && b(screen, "overlayActive") && b(screen, "cgActive"));
        idle();
        assertTrue(!b(screen, "overlayActive") && !b(screen, "cgActive") && sw("enabled", 1));
        assertEquals("/music/sg2.mid", get("dream.GameData", "scriptName"));
        assertEquals("野外", get("dream.GameData", "saveName"));

        int n = count(1);
        run("/gut/01_3.gut");
        assertEquals("opened: a potion", n + 1, count(1));
        run("/gut/01.gut");
        run("/gut/01_3.gut");
        assertEquals("once, and still open after the map's arrival script", n + 1, count(1));
    }
}
