package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's rules: item steps, equipment stat change, skill damage from /script/; damage, targets, HP and MP. */
public class BattleTest {
    private static ClassLoader loader;

    @BeforeClass
    public static void startGame() throws Exception {
        loader = Host.start().getClass().getClassLoader();
        newBattle();
    }

    private static Object make(String cls, String table) throws Exception {
        return Class.forName("unnamed." + cls, true, loader).getConstructor(new Class[] {String.class}).newInstance(new Object[] {table});
    }

    private static Object call(Object o, String name, int a, int b) throws Exception {
        Method m = o.getClass().getMethod(name, new Class[] {int.class, int.class});
        return m.invoke(o, new Object[] {new Integer(a), new Integer(b)});
    }

    private static int[] step(Object list, int i) throws Exception {
        return (int[]) list.getClass().getMethod("get", new Class[] {int.class}).invoke(list, new Object[] {new Integer(i)});
    }

    /** Steps of types 1 and 3 carry a fifth value of 100; other types four; the count is the record's. */
    @Test
    public void itemStepsByType() throws Exception {
        Object items = make("EventScript", "item");
        Method steps = items.getClass().getMethod("getEventSteps", new Class[] {int.class});
        Object two = steps.invoke(items, new Object[] {new Integer(2)});
        assertEquals(2, ((Integer) two.getClass().getMethod("size", new Class[0]).invoke(two, new Object[0])).intValue());
        assertArrayEquals(new int[] {3, 0, 30, 1, 100}, step(two, 0));
        assertArrayEquals(new int[] {2, 1, 10, 1}, step(two, 1));
        assertArrayEquals(new int[] {1, 0, 50, 1, 100}, step(steps.invoke(items, new Object[] {new Integer(1)}), 0));
    }

    /** Changing equipment gives new minus old; an empty slot gives the full stats. */
    @Test
    public void equipmentStatDelta() throws Exception {
        Object equipment = make("ScriptTable", "equipment");
        assertArrayEquals(new int[] {3, 0, -1, 3, 0}, (int[]) call(equipment, "getStatDelta", 102, 101));
        assertArrayEquals(new int[] {5, 0, 2, 0, 0}, (int[]) call(equipment, "getStatDelta", 101, -1));
    }

    /** Skill damage grows with level and range; type 5 multiplies by 25 then divides by 10; doubled. */
    @Test
    public void skillDamage() throws Exception {
        Object skills = make("ScriptData", "skill");
        assertEquals(8, ((Integer) call(skills, "calcDamage", 1, 5)).intValue());
        assertEquals(26, ((Integer) call(skills, "calcDamage", 2, 5)).intValue());
    }

    // The battle's own rules, driven on a BattleAssets with heroes and enemies built as setupBattle builds them.

    private static Object battle;

    private static Object make(String cls, Class[] types, Object[] args) throws Exception {
        return Class.forName("unnamed." + cls, true, loader).getConstructor(types).newInstance(args);
    }

    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        throw new NoSuchFieldException(name);
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o instanceof Class ? (Class) o : o.getClass(), name).get(o instanceof Class ? null : o);
    }

    private static int num(Object o, String name) throws Exception {
        Object v = get(o, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets name=value pairs; ints, and booleans given as Boolean. */
    private static void set(Object o, Object[] pairs) throws Exception {
        for (int i = 0; i < pairs.length; i += 2) {
            Field f = field(o.getClass(), (String) pairs[i]);
            if (f.getType() == byte.class)
                f.setByte(o, ((Integer) pairs[i + 1]).byteValue());
            else
                f.set(o, pairs[i + 1]);
        }
    }

    private static Object run(Object o, String name, Object[] args) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Method[] ms = c.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++)
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                return ms[i].invoke(o instanceof Class ? null : o, args);
            }
        throw new NoSuchMethodException(name);
    }

    private static Integer i(int v) {
        return new Integer(v);
    }

    /** A hero with hp/max and mp/max, as setupBattle wraps a Hero2. */
    private static Object hero(int hp, int max, int mp, int maxMp) throws Exception {
        Object data = make("Hero2", new Class[] {int.class, int.class, int.class, int.class}, new Object[] {i(1001), i(0), i(0), i(0)});
        set(data, new Object[] {"tileY", i(hp), "tileX", i(max), "offsetY", i(mp), "offsetX", i(maxMp), "spawnIndex", i(1)});
        Object map = make("TileMap", new Class[] {String.class}, new Object[] {"/hero/hero.j10"});
        return make("Hero", new Class[] {map.getClass(), data.getClass()}, new Object[] {map, data});
    }

    /** Enemy id from /script/enemy, as setupBattle wraps it. */
    private static Object enemy(int id) throws Exception {
        Object data = make("Enemy", new Class[0], new Object[0]);
        Class e = data.getClass();
        set(data, new Object[] {"stats", run(Class.forName("dream.GameData", true, loader), "enemyRecord", new Object[] {i(id)})});
        run(data, "loadStats", new Object[0]);
        return make("BattleActor", new Class[] {Class.forName("unnamed.TileMap", true, loader), e, battle.getClass()}, new Object[] {null, data, battle});
    }

    private static ObjectListView list(Object[] items) throws Exception {
        Object l = make("ObjectList", new Class[0], new Object[0]);
        for (int k = 0; k < items.length; k++)
            run(l, "add", new Object[] {items[k]});
        return new ObjectListView(l);
    }

    private static final class ObjectListView {
        final Object list;

        ObjectListView(Object list) {
            this.list = list;
        }

        int size() throws Exception {
            return ((Integer) run(list, "size", new Object[0])).intValue();
        }
    }

    private static int damage(Object a, Object b, long seed) throws Exception {
        field(Class.forName("unnamed.GameUtil", true, loader), "random").set(null, new Random(seed));
        return ((Integer) run(battle, "calcDamage", new Object[] {a, b})).intValue();
    }

    private static void newBattle() throws Exception {
        Host.frames(2);
        battle = make("BattleAssets", new Class[] {Class.forName("dream.GameData", true, loader)}, new Object[] {null});
        field(battle.getClass(), "afterMessages").set(null, list(new Object[0]).list);
        field(battle.getClass(), "activeSprites").set(null, list(new Object[0]).list);
    }

    /** A plain attack: attack less defence, halved; element 3 on 4 gives 120%, on 5 85%; a defending target takes half. */
    @Test
    public void damageByElementAndDefence() throws Exception {
        Object h = hero(50, 50, 10, 10), foe = enemy(2001);
        set(h, new Object[] {"velocityX", i(1), "xOffset", i(24)});
        set(get(h, "linkedUnit"), new Object[] {"startX", i(0), "posX", i(0), "spawnIndex", i(0)});
        int plain = damage(h, foe, 1);
        assertEquals((24 - num(get(foe, "stats"), "startY")) / 2, plain);
        set(get(h, "linkedUnit"), new Object[] {"posX", i(3)});
        set(get(foe, "stats"), new Object[] {"posX", i(4)});
        assertEquals(plain * 120 / 100, damage(h, foe, 1));
        set(get(foe, "stats"), new Object[] {"posX", i(5)});
        assertEquals(plain * 85 / 100, damage(h, foe, 1));
        set(get(foe, "stats"), new Object[] {"posX", i(0)});
        set(foe, new Object[] {"isRunning", Boolean.TRUE});
        assertEquals(50, ((Integer) run(battle, "rollDamageBonus", new Object[] {h, foe})).intValue());
    }

    /** Skill 2 (element 2) poisons: five ticks of 3%, 6%, ... of the target's max HP. */
    @Test
    public void skillStatus() throws Exception {
        Object h = hero(50, 50, 10, 10), foe = enemy(2002);
        set(h, new Object[] {"velocityX", i(0), "hitBoxY", i(2), "hitBoxH", i(1), "zOffset", i(30)});
        assertTrue(damage(h, foe, 3) >= 1);
        assertEquals(1, num(foe, "recoveryFrames"));
        int[] ticks = (int[]) ((Object[]) get(foe, "imageCache"))[0];
        assertEquals(5, ticks.length);
        assertEquals(90 * 3 / 100, ticks[0]);
        assertEquals(90 * 6 / 100, ticks[1]);
    }

    /** trimTargets keeps count living heroes; rotation moves the marks and the cursor (tag) round, wrapping. */
    @Test
    public void targetsAndRotation() throws Exception {
        Object a = hero(10, 10, 0, 0), b = hero(10, 10, 0, 0), c = hero(10, 10, 0, 0);
        set(b, new Object[] {"currentState", i(8)});
        ObjectListView heroes = list(new Object[] {a, b, c});
        set(battle, new Object[] {"actors", heroes.list});
        run(battle, "trimTargets", new Object[] {i(5)});
        assertEquals(2, num(a, "facingLeft") + num(c, "facingLeft"));
        assertEquals(0, num(b, "facingLeft"));
        assertEquals(0, num(heroes.list, "scratch"));
        run(battle, "trimTargets", new Object[] {i(1)});
        assertEquals(1, num(a, "facingLeft") + num(c, "facingLeft"));
        set(a, new Object[] {"facingLeft", Boolean.FALSE});
        set(c, new Object[] {"facingLeft", Boolean.TRUE});
        run(battle, "rotateForward", new Object[] {heroes.list});
        assertEquals(1, num(a, "facingLeft"));
        assertEquals(1, num(heroes.list, "tag"));
        run(battle, "rotateBackward", new Object[] {heroes.list});
        run(battle, "rotateBackward", new Object[] {heroes.list});
        assertEquals(1, num(b, "facingLeft"));
        assertEquals(2, num(heroes.list, "tag"));
    }

    /** removeDead takes out every unit in state 11, neighbours included, and resets the cursor. */
    @Test
    public void removeDead() throws Exception {
        Object a = hero(1, 1, 0, 0), b = hero(1, 1, 0, 0), c = hero(1, 1, 0, 0);
        set(a, new Object[] {"currentState", i(11)});
        set(b, new Object[] {"currentState", i(11)});
        ObjectListView l = list(new Object[] {a, b, c});
        set(l.list, new Object[] {"scratch", i(2)});
        run(battle, "removeDead", new Object[] {l.list});
        assertEquals(1, l.size());
        assertEquals(0, num(l.list, "scratch"));
    }

    /** Hero.draw applies a heal (capped at max HP), an MP regen (capped), and a hit; a fatal hit floors HP at 0 and the hero falls next frame. */
    @Test
    public void heroHpAndMp() throws Exception {
        Object h = hero(30, 50, 2, 10);
        Class image = Class.forName("javax.microedition.lcdui.Image", true, loader);
        Object img = run(image, "createImage", new Object[] {i(240), i(320)});
        field(battle.getClass(), "shadowImage").set(null, img);
        Object g = run(img, "getGraphics", new Object[0]);
        Object data = get(h, "playerData");
        set(h, new Object[] {"pendingHeal", i(40), "pendingRegen", i(5)});
        run(h, "draw", new Object[] {g});
        assertEquals(50, num(data, "tileY"));
        assertEquals(7, num(data, "offsetY"));
        set(h, new Object[] {"incomingHitDamage", i(80)});
        run(h, "draw", new Object[] {g});
        assertEquals(0, num(data, "tileY"));
        assertFalse(num(h, "currentState") == 8);
        run(h, "draw", new Object[] {g});
        assertEquals(8, num(h, "currentState"));
    }

    /** An enemy's plain attack on a hero far more agile is dodged: the miss text (effect -18) instead of damage. */
    @Test
    public void dodge() throws Exception {
        Object h = hero(50, 50, 0, 0), foe = enemy(2001);
        Class map = Class.forName("unnamed.TileMap", true, loader);
        Object sprite = map.getConstructor(new Class[] {String.class}).newInstance(new Object[] {"/enemy/shanzei.j10"});
        Class animator = Class.forName("unnamed.Animator", true, loader);
        field(animator, "sprite").set(foe, sprite);
        set(get(h, "linkedUnit"), new Object[] {"spawnIndex", i(100)});
        set(get(foe, "stats"), new Object[] {"spawnIndex", i(1)});
        ObjectListView effects = list(new Object[0]);
        set(battle, new Object[] {"actors", list(new Object[] {h}).list, "enemyList", list(new Object[] {foe}).list,
            "effectList", effects.list, "actorList", list(new Object[0]).list, "battleState", i(1)});
        for (int k = 0; k < 20 && num(h, "defeatShown") == 0; k++) {
            run(battle, "runEnemyTurn", new Object[] {foe});
            animator.getMethod("update", new Class[0]).invoke(foe, new Object[0]);
        }
        assertEquals(1, num(h, "canJump"));
        assertEquals(1, effects.size());
        assertEquals(-18, num(run(effects.list, "get", new Object[] {i(0)}), "kind"));
        assertEquals(0, num(h, "incomingDamage"));
    }
}
