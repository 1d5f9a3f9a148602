package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: walking the first map, and the collision, path, archive and font rules it rests on. */
public class FieldTest {
    private static Object camera;

    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
        Host.frames(3);
        Host.idle();
        camera = Host.get("dream.GameData", "camera");
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getField(name);
        return f.get(o);
    }

    private static int intField(Object o, String name) throws Exception {
        return ((Integer) field(o, name)).intValue();
    }

    /** Calls the public method name with args on o, or on class o when it is a class name. */
    private static Object call(Object o, String name, Object[] args) throws Exception {
        Class c = o instanceof String ? Class.forName((String) o, true, camera.getClass().getClassLoader()) : o.getClass();
        Method[] ms = c.getMethods();
        for (int i = 0; i < ms.length; i++)
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length)
                return ms[i].invoke(o instanceof String ? null : o, args);
        throw new NoSuchMethodException(name);
    }

    private static Object[] ints(int[] v) {
        Object[] a = new Object[v.length];
        for (int i = 0; i < v.length; i++)
            a[i] = new Integer(v[i]);
        return a;
    }

    /** A walker at pixel (x, y) on the loaded map, apart from the running hero. */
    private static Object walker(int x, int y) throws Exception {
        Class c = Class.forName("unnamed.Hero2", true, camera.getClass().getClassLoader());
        return c.getConstructor(new Class[] {int.class, int.class, int.class, int.class}).newInstance(ints(new int[] {1001, x, y, 0}));
    }

    private static boolean canMove(Object o, int dir) throws Exception {
        return ((Boolean) call(camera, "canMove", new Object[] {o, new Integer(4), new Integer(dir), new Integer(12), new Integer(5)})).booleanValue();
    }

    @Test
    public void heroWalksRightTheViewFollowsAndTheEastWallStopsIt() throws Exception {
        Object hero = field(Host.get("dream.MainMidlet", "theGame"), "hero");
        assertEquals("桃源村", Host.get("unnamed.Camera", "mapTitle"));
        int x0 = intField(hero, "screenX");
        assertEquals(0, ((Integer) Host.get("unnamed.Camera", "xCamera")).intValue());

        Host.display().keyPressed(-4);
        Host.frames(20);
        assertTrue("the hero walks right", intField(hero, "screenX") >= x0 + 40);
        assertEquals("facing right", 2, intField(hero, "height"));
        assertEquals("the view keeps the hero centred", intField(hero, "screenX") - 120,
                ((Integer) Host.get("unnamed.Camera", "xCamera")).intValue(), 4);

        Host.frames(80);
        int x1 = intField(hero, "screenX");
        Host.frames(10);
        Host.display().keyReleased(-4);
        assertEquals("the wall stops it", x1, intField(hero, "screenX"));
        assertTrue("short of the wall at column 29", x1 + 6 <= 29 * 16);
        assertEquals("the view stops at the map's edge", 480 - 240, ((Integer) Host.get("unnamed.Camera", "xCamera")).intValue());
    }

    @Test
    public void wallCornersBlockAndTurnActorSlidesRoundThem() throws Exception {
        // the house is wall from column 12 to 17 and row 5 to 8 (pixels 192-287, 80-143)
        Object o = walker(184, 148);
        assertTrue(!canMove(o, 2));
        assertTrue(canMove(o, 0));
        call(camera, "turnActor", new Object[] {o, new Integer(4), new Integer(2)});
        assertEquals("slides down past the corner", 152, intField(o, "screenY"));
        assertEquals(0, intField(o, "height"));
        assertTrue(canMove(o, 2));

        o = walker(296, 84);
        assertTrue(!canMove(o, 1));
        call(camera, "turnActor", new Object[] {o, new Integer(4), new Integer(1)});
        assertEquals("the opening above is nearer: slides up", 80, intField(o, "screenY"));
        assertEquals(3, intField(o, "height"));
    }

    @Test
    public void pathFinderGoesRoundTheHouse() throws Exception {
        Object o = walker(11 * 16 + 8, 7 * 16 + 8);
        call("unnamed.Camera", "setActorPath", new Object[] {o, new Integer(18), new Integer(7), new Integer(16)});
        Object path = field(o, "properties");
        int n = ((Integer) call(path, "size", new Object[0])).intValue();
        assertTrue(n > 0);
        Object tileMap = field(camera, "tileMap");
        int px = 11, py = 7;
        for (int i = n - 1; i >= 0; i--) {
            int[] t = (int[]) call(path, "get", ints(new int[] {i}));
            assertEquals("one tile a step", 1, Math.abs(t[0] - px) + Math.abs(t[1] - py));
            assertEquals("never through a wall", 0, ((Integer) call(tileMap, "layerCell", ints(new int[] {1, t[1], t[0]}))).intValue());
            px = t[0];
            py = t[1];
        }
    }

    @Test
    public void archiveFindsItsNamesAndNotOthers() throws Exception {
        assertNotNull(call("unnamed.JfsArchive", "loadImage", new Object[] {"/t.png", "/map/map.JFS"}));
        assertNull(call("unnamed.JfsArchive", "readBytes", new Object[] {"/nothere.png", "/map/map.JFS"}));
        assertNull(call("unnamed.JfsArchive", "openStream", new Object[] {"/nothere.j11", "/map/map.JFS"}));
    }

    @Test
    public void fontMeasuresLabelsByStyle() throws Exception {
        Object font = Host.get("dream.GameData", "font");
        assertEquals(12, ((Integer) call(font, "getLineHeight", new Object[0])).intValue());
        // 12 px glyphs; the gap is 1, one more for the outline, four more for the halo
        assertEquals(40, ((Integer) call(font, "measureWidth", new Object[] {"桃源村", new Byte((byte) 3)})).intValue());
        assertEquals(46, ((Integer) call(font, "measureWidth", new Object[] {"桃源村", new Byte((byte) 4)})).intValue());
        assertEquals(0, ((Integer) call(font, "measureWidth", new Object[] {null, new Byte((byte) 0)})).intValue());
    }
}
