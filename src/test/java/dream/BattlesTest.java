package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 5: battles, started on the field by a monster that reaches the hero and driven by keys. */
public class BattlesTest {
    private static Object game;

    private static void startOn(String map) throws Exception {
        Host.start();
        Host.frames(2);
        Host.access().pauseApp();
        Thread.sleep(150);
        game = Host.get("dream.MainMidlet", "theGame");
        Host.set("dream.GameData", "FIRST_MAP", map);
        Host.set("dream.GameData", "camera", null);
        setInt(get(game, "npcs"), "size", 0);
        setInt(get(game, "actors"), "size", 0);
        Host.access().startApp();
        Host.frames(3);
    }

    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
    }

    static int i(Object o, String name) throws Exception {
        Object v = get(o, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    private static void setInt(Object o, String name, int v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    private static int mode() throws Exception {
        return ((Integer) Host.get("dream.GameData", "gameMode")).intValue();
    }

    private static void place(Object o, int x, int y) throws Exception {
        Class c = o.getClass().getSuperclass();
        c.getField("screenX").setInt(o, x);
        c.getField("screenY").setInt(o, y);
    }

    private static void press(int key) throws Exception {
        Host.display().keyPressed(key);
        Host.frames(1);
        Host.display().keyReleased(key);
        Host.frames(2);
    }

    /** The first monster chases the hero put beside it, and the battle starts on contact. */
    private static Object meetMonster() throws Exception {
        startOn("/map/yewai.j11");
        Object m = ((Object[]) get(get(game, "actors"), "items"))[0], hero = get(game, "hero");
        int cx = (i(m, "maxHealth") + i(m, "jumpHeight")) / 2, cy = (i(m, "maxSpeed") + i(m, "gravity")) / 2;
        place(m, cx, cy);
        place(hero, cx + 30, cy + 4);
        for (int f = 0; f < 60 && mode() != 20; f++)
            Host.frames(1);
        assertEquals("a battle", 20, mode());
        return m;
    }

    private static Object battle() throws Exception {
        return get(game, "battle");
    }

    private static Object hero() throws Exception {
        return get(game, "hero");
    }

    /** The hero's agility (the third stat): at or below the enemy's 5 it never dodges. */
    private static void agility(int v) throws Exception {
        hero().getClass().getSuperclass().getField("spawnIndex").setInt(hero(), v);
    }

    private static void bag(int id, int count) throws Exception {
        Class.forName("dream.GameData", true, game.getClass().getClassLoader()).getMethod("restoreTile", new Class[] {int.class, int.class})
                .invoke(null, new Object[] {new Integer(id), new Integer(count)});
    }

    private static int bagCount(int id) throws Exception {
        Object items = Host.get("dream.GameData", "itemList");
        for (int k = 0; k < i(items, "size"); k++) {
            int[] row = (int[]) ((Object[]) get(items, "items"))[k];
            if (row[0] == id)
                return row[1];
        }
        return 0;
    }

    private static boolean ringShown() throws Exception {
        Object b = battle();
        return i(b, "battleState") == 1 && i(b, "active") == 1 && (i(b, "cursorMode") == 0 || i(b, "cursorMode") == 5);
    }

    /** One turn: the hero's command ring turned right to command n (0 attack, 1 skill, 2 item, 3 defend), then fire until the ring shows again or the battle ends. */
    private static void turn(int n) throws Exception {
        for (int f = 0; f < 100 && !ringShown() && mode() == 20; f++)
            Host.frames(1);
        Host.frames(4);
        Object h = ((Object[]) get(get(battle(), "actors"), "items"))[0];
        if (i(battle(), "cursorMode") == 5)
            press(-5);
        for (int k = 0; k < 5 && i(h, "direction") != n; k++)
            press(-4);
        for (int f = 0; f < 60 && mode() == 20 && (f < 3 || !ringShown()); f++)
            press(-5);
    }

    /** Skill, item and defend, then attacks until won: exp, gold, level-up, skill learned; the monster dissolves. */
    @Test
    public void eachCommandThenVictory() throws Exception {
        Object m = meetMonster(), h = hero();
        agility(5);
        bag(1, 1);
        turn(1);
        assertEquals("skill 1 spent its MP", 16, i(h, "offsetY"));
        turn(2);
        assertEquals("the potion is used", 0, bagCount(1));
        int hp = i(h, "tileY");
        turn(3);
        assertEquals("defending halves the blow: (40 - 10) / 2 / 2", hp - 7, i(h, "tileY"));
        for (int k = 0; k < 10 && mode() == 20; k++)
            turn(0);
        for (int f = 0; f < 100 && mode() == 20; f++)
            press(-5);
        assertEquals("back on the field", 0, mode());
        assertEquals("gold of enemy level 1", 15, ((Integer) Host.get("dream.GameData", "gold")).intValue());
        assertEquals("level 2 with 20-25 exp", 2, i(h, "width"));
        assertEquals("and skill 2 learned", 2, ((int[]) ((Object[]) get(get(h, "effects"), "items"))[1])[0]);
        assertTrue("the monster dissolves", i(m, "speedX") == 7 || i(m, "active") == 1);
    }

    /** A party that falls sees the game-over screen, then a new game. */
    @Test
    public void defeatIsGameOver() throws Exception {
        meetMonster();
        hero().getClass().getSuperclass().getField("tileY").setInt(hero(), 1);
        agility(1);
        turn(0);
        for (int f = 0; f < 60 && mode() == 20; f++)
            Host.frames(1);
        assertEquals("game over", 21, mode());
        Host.frames(45);
        assertEquals("a new game", 0, mode());
        assertEquals(100, i(hero(), "tileY"));
    }

    /** Item 220 used in battle escapes it. */
    @Test
    public void escapeWithItem220() throws Exception {
        meetMonster();
        bag(220, 1);
        turn(2);
        for (int f = 0; f < 60 && mode() == 20; f++)
            Host.frames(1);
        assertEquals("back on the field", 0, mode());
        assertEquals(0, bagCount(220));
    }
}
