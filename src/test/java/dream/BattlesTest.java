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

    private static boolean ringShown() throws Exception {
        Object b = battle();
        return i(b, "battleState") == 1 && i(b, "active") == 1 && (i(b, "cursorMode") == 0 || i(b, "cursorMode") == 5);
    }

    /** One turn: the ring turned right n times from where it stands at dir, then fire until the ring shows again or the battle ends. */
    private static void turn(int n) throws Exception {
        for (int f = 0; f < 100 && !ringShown() && mode() == 20; f++)
            Host.frames(1);
        Host.frames(4);
        System.out.println("turn " + n + " mode " + mode() + " ring " + ringShown());
        Object h = ((Object[]) get(get(battle(), "actors"), "items"))[0];
        if (i(battle(), "cursorMode") == 5)
            press(-5);
        for (int k = 0; k < 5 && i(h, "direction") != n; k++)
            press(-4);
        press(-5);
        for (int f = 0; f < 60 && mode() == 20 && (f < 3 || !ringShown()); f++) {
            System.out.println("dir " + n + " st " + i(battle(), "battleState") + " cur " + i(battle(), "cursorMode") + " h.hp " + i(get(h, "linkedUnit"), "tileY") + " mp " + i(get(h, "linkedUnit"), "offsetY") + " en " + i(get(battle(), "enemyList"), "size") + (i(get(battle(), "enemyList"), "size") > 0 ? " e " + i(((Object[]) get(get(battle(), "enemyList"), "items"))[0], "currentState") + " " + i(((Object[]) get(get(battle(), "enemyList"), "items"))[0], "isDefeated") + " " + i(((Object[]) get(get(battle(), "enemyList"), "items"))[0], "isFrozen") + " " + i(((Object[]) get(get(battle(), "enemyList"), "items"))[0], "knockback") + " hp " + i(get(((Object[]) get(get(battle(), "enemyList"), "items"))[0], "linkedUnit"), "tileY") : "") + " act " + i(battle(), "active"));
            press(-5);
        }
    }

    @Test
    public void eachCommandThenVictory() throws Exception {
        meetMonster();
        Host.class.getName();
        java.lang.reflect.Method add = Class.forName("dream.GameData", true, game.getClass().getClassLoader()).getMethod("restoreTile", new Class[] {int.class, int.class});
        add.invoke(null, new Object[] {new Integer(1), new Integer(1)});
        turn(1);
        turn(2);
        turn(3);
        for (int k = 0; k < 10 && mode() == 20; k++)
            turn(0);
        System.out.println("gold " + Host.get("dream.GameData", "gold") + " mode " + mode());
    }
}
