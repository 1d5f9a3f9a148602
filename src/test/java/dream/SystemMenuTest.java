/*
 * Drives the system menu with key presses against one shared game. Tests run in name order, so
 * zExitEndsTheGame, which ends the loop, always runs last. The tests cover refused purchases, paid
 * extras through Billing.setPaid, loading with an empty record store and with a saved game, and
 * turning music off and on. pick opens the menu and chooses an entry. answer reads the message
 * shown, then closes it and the menu.
 */
package dream;

import static dream.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The system menu (right soft key) through the running game: purchases, load, music, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    /**
     * Set once by startGame. Every test shares it together with the GameData statics.
     */
    private static Object game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = ready();
    }

    /** Opens the system menu and picks entry n (arrow down n times, then fire). */
    private static void pick(int n) throws Exception {
        key(-7);
        assertTrue("the right soft key opens the menu", b("systemOpen"));
        // Entry n is reached by n DOWN presses from the top, so pick(0) is a fire press alone.
        for (int i = 0; i < n; i++)
            key(-2);
        key(-5);
    }

    /** The game's message now shown, closed with fire, then the menu closed. */
    private static String answer() throws Exception {
        // Ten frames let the message appear, and its first dialog line is read before fire closes
        // it.
        frames(10);
        String s = (String) item(get(get("dream.GameData", "screen"), "dialogLines"), 0);
        key(-5);
        frames(2);
        assertFalse("fire closes the message", b("messageShown"));
        // answer always ends with the menu closed, so the next pick starts from the field.
        key(-7);
        assertFalse("the right soft key closes the menu", b("systemOpen"));
        return s;
    }

    private static boolean b(String name) throws Exception {
        return Host.b(game, name);
    }

    private static int flags() throws Exception {
        return i("dream.GameData", "flags");
    }

    @Test
    public void aEachPurchaseIsRefusedAndItsFlagStaysOff() throws Exception {
        // setPaid has not been called yet, so each of these six orders answers unpaid and no flag
        // bit is set.
        int[] entries = {0, 1, 2, 3, 4, 8};
        for (int i = 0; i < entries.length; i++) {
            pick(entries[i]);
            assertTrue("the prompt", i(game, "offered") >= 0);
            key(-6);
            assertTrue(answer().endsWith(GameConfig.menuLabels[entries[i]] + "未开启"));
        }
        assertEquals(0, flags());
    }

    @Test
    public void bPaidExtrasDoubleExpAndDrops() throws Exception {
        Object enemy = make("Enemy");
        short[] record = (short[]) call("dream.GameData", "enemyRecord", 2001);
        set(enemy, "stats", record, "level", (int) record[5]);
        int gold = ((Integer) call(enemy, "getGoldReward")).intValue();
        // From here on, orders answer paid. Entries 2 and 3 then set flag bits 4 and 8, which make
        // 12.
        call("billing.Billing", "setPaid", true);
        pick(2);
        key(-5);
        assertTrue(answer().endsWith("已开启"));
        pick(3);
        key(-5);
        answer();
        assertEquals(4 | 8, flags());
        assertTrue(gold > 0);
        assertEquals("加倍掉率 doubles the gold", 2 * gold, ((Integer) call(enemy, "getGoldReward")).intValue());
        Object hero = get(game, "hero");
        call(hero, "addSkill", 1, 1, 0);
        int last = i(get(hero, "skillList"), "size") - 1;
        int[] skill = (int[]) item(get(hero, "skillList"), last);
        int exp = skill[2];
        // Training by 5 adds 10 exp to the skill while the doubling flag is on.
        call(hero, "trainSkill", last, 5);
        assertEquals("加倍经验 doubles skill training", exp + 10, skill[2]);
        // Resets billing and flags, so later tests start unpaid with no extras.
        call("billing.Billing", "setPaid", false);
        set("dream.GameData", "flags", 0);
    }

    @Test
    public void cEmptyStoreGetsTheGamesAnswer() throws Exception {
        // With the record store deleted there is nothing to load, so entry 5 answers with the
        // game's no-save message.
        call("javax.microedition.rms.RecordStore", "deleteRecordStore", "dream");
        pick(5);
        assertEquals("没有进度", answer());
    }

    @Test
    public void dASavedGameLoadsBackAsItWas() throws Exception {
        Object hero = get(game, "hero"), controller = get("dream.GameData", "controller");
        int x = i(hero, "screenX");
        boolean[] switches = (boolean[]) get(game, "switches");
        switches[9] = true;
        call(game, "giveItem", 0, 1, 3);
        call(controller, "saveGame", "test");
        // Changes made after the save sit inside synchronized(game), so any code that also locks
        // game sees them as one block.
        synchronized (game) {
            set(hero, "screenX", x + 32, "exp", 7);
            switches[9] = false;
            call(game, "giveItem", 0, 1, 5);
        }
        // After both gifts hasItem(1, 8) holds. After loading it must not, because only the first
        // gift was saved.
        boolean had = ((Boolean) call("dream.GameData", "hasItem", 1, 8)).booleanValue();
        pick(5);
        frames(15);
        idle();
        assertTrue(had);
        assertEquals(x, i(hero, "screenX"));
        assertEquals(0, i(hero, "exp"));
        assertTrue(switches[9]);
        assertFalse(((Boolean) call("dream.GameData", "hasItem", 1, 8)).booleanValue());
        assertFalse(b("systemOpen"));
    }

    @Test
    public void eMusicTurnsOffAndOnAndStopsOnPause() throws Exception {
        pick(6);
        // Entry 6 turns sound off and drops the track. A second fire press, with the menu still
        // open, turns sound and the map's track back on.
        assertFalse((Boolean) get("dream.GameData", "soundOn"));
        assertEquals("off: no track", null, get("dream.GameData", "music"));
        key(-5);
        assertTrue((Boolean) get("dream.GameData", "soundOn"));
        assertTrue("on: the map's track again", get("dream.GameData", "music") != null);
        key(-7);
        // Pausing drops the track even with sound on, and startApp brings it back.
        Host.access().pauseApp();
        assertEquals("paused: no track", null, get("dream.GameData", "music"));
        Host.access().startApp();
        assertTrue(get("dream.GameData", "music") != null);
    }

    @Test
    public void zExitEndsTheGame() throws Exception {
        key(-7);
        // Seven DOWN presses reach the exit entry. The sleep gives the loop time to end and clear
        // GameData.loop.
        for (int i = 0; i < 7; i++)
            key(-2);
        call(game, "keyPressed", -5);
        Thread.sleep(500);
        assertEquals(null, get("dream.GameData", "loop"));
    }
}
