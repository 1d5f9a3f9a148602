package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's data rules: item steps, equipment stat change, skill damage, from /script/. */
public class BattleTest {
    private static ClassLoader loader;

    @BeforeClass
    public static void startGame() throws Exception {
        loader = Host.start().getClass().getClassLoader();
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
}
