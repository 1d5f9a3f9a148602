package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 7: the system menu (right soft key) through the running game: purchases, load, music, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    private static Object game;

    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
        Host.frames(3);
        Host.idle();
        game = Host.get("dream.MainMidlet", "theGame");
    }

    /** A key pressed between frames (a popup's frame drops keys that come while it runs) and released. */
    private static void key(int code) throws Exception {
        synchronized (game) {
            Host.display().keyPressed(code);
        }
        Host.frames(2);
        Host.display().keyReleased(code);
        Host.frames(2);
    }

    /** Opens the system menu and picks entry n (arrow down n times, then fire). */
    private static void pick(int n) throws Exception {
        key(-7);
        assertTrue("the right soft key opens the menu", b("systemOpen"));
        for (int i = 0; i < n; i++)
            key(-2);
        key(-5);
    }

    /** The game's message now shown, closed with fire, then the menu closed. */
    private static String answer() throws Exception {
        Host.frames(10);
        Object lines = Host.member(Host.get("dream.GameData", "screen"), "dialogLines");
        String s = (String) ((Object[]) Host.member(lines, "items"))[0];
        key(-5);
        Host.frames(2);
        assertFalse("fire closes the message", b("messageShown"));
        key(-7);
        assertFalse("the right soft key closes the menu", b("systemOpen"));
        return s;
    }

    private static boolean b(String name) throws Exception {
        return ((Boolean) Host.member(game, name)).booleanValue();
    }

    private static int flags() throws Exception {
        return ((Integer) Host.get("dream.GameData", "flags")).intValue();
    }

    private static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
        Method m = (o instanceof Class ? (Class) o : o.getClass()).getMethod(name, types);
        synchronized (game) {
            return m.invoke(o instanceof Class ? null : o, args);
        }
    }

    private static Class type(String name) throws Exception {
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    @Test
    public void aEachPurchaseIsRefusedAndItsFlagStaysOff() throws Exception {
        int[] entries = {0, 1, 2, 3, 4, 8};
        for (int i = 0; i < entries.length; i++) {
            pick(entries[i]);
            assertTrue("the prompt", ((Integer) Host.member(game, "offered")).intValue() >= 0);
            key(-6);
            assertTrue(answer().endsWith(GameConfig.menuLabels[entries[i]] + "未开启"));
        }
        assertEquals(0, flags());
    }

    @Test
    public void bPaidExtrasDoubleExpAndDrops() throws Exception {
        Object enemy = type("unnamed.Enemy").newInstance();
        short[] record = (short[]) call(type("dream.GameData"), "enemyRecord", new Class[] {int.class}, new Object[] {new Integer(2001)});
        java.lang.reflect.Field stats = enemy.getClass().getDeclaredField("stats");
        stats.setAccessible(true);
        stats.set(enemy, record);
        enemy.getClass().getField("width").setInt(enemy, record[5]);
        int gold = ((Integer) call(enemy, "getGoldReward", new Class[0], new Object[0])).intValue();
        call(type("billing.Billing"), "setPaid", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
        pick(2);
        key(-5);
        assertTrue(answer().endsWith("已开启"));
        pick(3);
        key(-5);
        answer();
        assertEquals(4 | 8, flags());
        assertTrue(gold > 0);
        assertEquals("加倍掉率 doubles the gold", 2 * gold, ((Integer) call(enemy, "getGoldReward", new Class[0], new Object[0])).intValue());
        Object hero = Host.member(game, "hero");
        Class[] ints = {int.class, int.class, int.class};
        call(hero, "addSkill", ints, new Object[] {new Integer(1), new Integer(1), new Integer(0)});
        int last = ((Integer) Host.member(Host.member(hero, "effects"), "size")).intValue() - 1;
        int[] skill = (int[]) ((Object[]) Host.member(Host.member(hero, "effects"), "items"))[last];
        int exp = skill[2];
        call(hero, "trainSkill", new Class[] {int.class, int.class}, new Object[] {new Integer(last), new Integer(5)});
        assertEquals("加倍经验 doubles skill training", exp + 10, skill[2]);
        call(type("billing.Billing"), "setPaid", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        Host.set("dream.GameData", "flags", new Integer(0));
    }

    @Test
    public void cEmptyStoreGetsTheGamesAnswer() throws Exception {
        call(type("javax.microedition.rms.RecordStore"), "deleteRecordStore", new Class[] {String.class}, new Object[] {"dream"});
        pick(5);
        assertEquals("没有进度", answer());
    }

    @Test
    public void dASavedGameLoadsBackAsItWas() throws Exception {
        Object hero = Host.member(game, "hero"), controller = Host.get("dream.GameData", "controller");
        int x = ((Integer) Host.member(hero, "screenX")).intValue();
        boolean[] switches = (boolean[]) Host.member(game, "switches");
        switches[9] = true;
        call(game, "placeObject", new Class[] {int.class, int.class, int.class}, new Object[] {new Integer(0), new Integer(1), new Integer(3)});
        call(controller, "saveGame", new Class[] {String.class}, new Object[] {"test"});
        synchronized (game) {
            hero.getClass().getField("screenX").setInt(hero, x + 32);
            hero.getClass().getField("exp").setInt(hero, 7);
            switches[9] = false;
            call(game, "placeObject", new Class[] {int.class, int.class, int.class}, new Object[] {new Integer(0), new Integer(1), new Integer(5)});
        }
        boolean had = ((Boolean) call(type("dream.GameData"), "hasItem", new Class[] {int.class, int.class}, new Object[] {new Integer(1), new Integer(8)})).booleanValue();
        pick(5);
        Host.frames(15);
        Host.idle();
        assertTrue(had);
        assertEquals(x, ((Integer) Host.member(hero, "screenX")).intValue());
        assertEquals(0, ((Integer) Host.member(hero, "exp")).intValue());
        assertTrue(switches[9]);
        assertFalse(((Boolean) call(type("dream.GameData"), "hasItem", new Class[] {int.class, int.class}, new Object[] {new Integer(1), new Integer(8)})).booleanValue());
        assertFalse(b("systemOpen"));
    }

    @Test
    public void eMusicTurnsOffAndOnAndStopsOnPause() throws Exception {
        pick(6);
        assertFalse((Boolean) Host.get("dream.GameData", "soundOn"));
        assertEquals("off: no track", null, Host.get("dream.GameData", "music"));
        key(-5);
        assertTrue((Boolean) Host.get("dream.GameData", "soundOn"));
        assertTrue("on: the map's track again", Host.get("dream.GameData", "music") != null);
        key(-7);
        Host.access().pauseApp();
        assertEquals("paused: no track", null, Host.get("dream.GameData", "music"));
        Host.access().startApp();
        assertTrue(Host.get("dream.GameData", "music") != null);
    }

    @Test
    public void zExitEndsTheGame() throws Exception {
        key(-7);
        for (int i = 0; i < 7; i++)
            key(-2);
        Host.display().keyPressed(-5);
        Thread.sleep(500);
        assertEquals(null, Host.get("dream.GameData", "loop"));
    }
}
