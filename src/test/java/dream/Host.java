package dream;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts dream.MainMidlet in MicroEmulator's headless host, whose MIDlet class loader
 * loads the game's classes and resources as a phone does, and reaches into them by reflection.
 * Changes and key presses hold the game's monitor, so they fall between frames.
 */
public final class Host {
    private Host() {
    }

    /** Starts the MIDlet once for this JVM and waits until the host has it running. */
    public static synchronized MIDlet start() throws Exception {
        // Synchronized and checked, so the host starts at most once per JVM. The second check
        // turns a failed start into a clear error.
        if (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("dream.MainMidlet"))
            Headless.main(new String[] {"--resizableDevice", "240", "320", "dream.MainMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("dream.MainMidlet"))
            throw new IllegalStateException("the host did not start dream.MainMidlet");
        return midlet;
    }

    public static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess();
    }

    public static DisplayAccess display() {
        return access().getDisplayAccess();
    }

    /** MainMidlet.theGame, the GameData whose frames are synchronized on it. */
    public static Object game() throws Exception {
        return get("dream.MainMidlet", "theGame");
    }

    /** A game class as the MIDlet's class loader sees it. */
    public static Class type(String name) throws Exception {
        // The test's own loader would give different Class objects, and then isInstance checks and
        // casts against game types would fail. The class is initialised so its static fields are
        // set up.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Class classOf(Object o) throws Exception {
        // A String always names a class, so a String object itself can never be the target.
        return o instanceof String ? type((String) o) : o instanceof Class ? (Class) o : o.getClass();
    }

    /** Field name of o (an object; a class or class name: its static field), declared by its class or a superclass. */
    private static Field field(Object o, String name) throws Exception {
        // Walks up through superclasses so inherited fields are found, and setAccessible opens
        // private ones.
        for (Class c = classOf(o); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        throw new NoSuchFieldException(name);
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o instanceof String || o instanceof Class ? null : o);
    }

    /** An int field, or a boolean one as 1 or 0. */
    public static int i(Object o, String name) throws Exception {
        Object v = get(o, name);
        // Any other field type fails with ClassCastException.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    public static boolean b(Object o, String name) throws Exception {
        return i(o, name) != 0;
    }

    /** Sets name, value pairs of o between frames; an Integer into a byte field as a byte. */
    public static void set(Object o, Object... pairs) throws Exception {
        // The lock is taken once per call, so all pairs land in the same gap between frames. Pairs
        // must come in twos.
        synchronized (game()) {
            for (int k = 0; k < pairs.length; k += 2) {
                Field f = field(o, (String) pairs[k]);
                // Reflection only widens, so an Integer for a byte field is narrowed here. Short
                // and char fields get no such help.
                Object v = f.getType() == byte.class ? (Object) Byte.valueOf(((Number) pairs[k + 1]).byteValue()) : pairs[k + 1];
                f.set(o instanceof String || o instanceof Class ? null : o, v);
            }
        }
    }

    /** Whether args (boxed) fit parameter types t. */
    private static boolean fits(Class[] t, Object[] args) {
        if (t.length != args.length)
            return false;
        for (int k = 0; k < t.length; k++)
            if (args[k] != null && !(t[k].isPrimitive() ? args[k].getClass().getSimpleName().toLowerCase().startsWith(t[k].getName().substring(0, 3)) : t[k].isInstance(args[k])))
                return false;
        return true;
    }

    /** Calls method name of o (a class or class name: its static one) that takes args, between frames. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        // Methods of the subclass are tried first. Within a class the first match wins, in the
        // unspecified order getDeclaredMethods returns, so same-arity overloads can be ambiguous.
        for (Class c = classOf(o); c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int k = 0; k < ms.length; k++)
                if (ms[k].getName().equals(name) && fits(ms[k].getParameterTypes(), args)) {
                    ms[k].setAccessible(true);
                    // Needs MainMidlet.theGame set, or this throws NullPointerException.
                    // Exceptions from the method arrive wrapped in InvocationTargetException.
                    synchronized (game()) {
                        return ms[k].invoke(o instanceof String || o instanceof Class ? null : o, args);
                    }
                }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new object of game class cls (a name in package unnamed unless it names its package) built from args. */
    public static Object make(String cls, Object... args) throws Exception {
        // Only public constructors are tried, and construction is not under the game lock.
        Constructor[] cs = type(cls.indexOf('.') < 0 ? "unnamed." + cls : cls).getConstructors();
        for (int k = 0; k < cs.length; k++)
            if (fits(cs[k].getParameterTypes(), args))
                return cs[k].newInstance(args);
        throw new NoSuchMethodException(cls);
    }

    /** Item k of an ObjectList, read through its fields: a method called often through reflection fails in this host. */
    public static Object item(Object list, int k) throws Exception {
        // k is not checked against size, and the array may be longer than the list.
        return ((Object[]) get(list, "items"))[k];
    }

    /** How many of item id the bag holds. */
    public static int count(int id) throws Exception {
        Object bag = get("dream.GameData", "itemList");
        for (int k = 0; k < i(bag, "size"); k++)
            if (((int[]) item(bag, k))[0] == id)
                return ((int[]) item(bag, k))[1];
        return 0;
    }

    public static int mode() throws Exception {
        return i("dream.GameData", "gameMode");
    }

    /** Puts an object at pixel (x, y) of the field. */
    public static void place(Object o, int x, int y) throws Exception {
        set(o, "screenX", x, "screenY", y);
    }

    /** A new game on map, as if it were the first map, on the field: the frame loop is paused, its frame done, while it is set. */
    public static Object startOn(String map) throws Exception {
        start();
        // One frame first so the loop is running before it is paused. The 150 ms lets any frame
        // under way finish.
        frames(1);
        access().pauseApp();
        Thread.sleep(150);
        Object game = game();
        set("dream.GameData", "FIRST_MAP", map, "camera", null, "gameMode", 0);
        set(get(game, "npcs"), "size", 0);
        set(get(game, "actors"), "size", 0);
        // Resumes the loop after the map, camera and lists were reset, then gives it three frames.
        access().startApp();
        frames(3);
        return game;
    }

    /** Holds key code down for n frames, pressed and released between frames as the host hands keys to the game. */
    public static void hold(int code, int n) throws Exception {
        // Goes straight into the game under its lock, not through the display.
        call(game(), "keyPressed", code);
        frames(n);
        call(game(), "keyReleased", code);
        // Two frames after release so the stop is seen before the caller reads positions.
        frames(2);
    }

    public static void key(int code) throws Exception {
        hold(code, 2);
    }

    /** Starts the game and waits until its first map is up and no script runs; returns it. */
    public static Object ready() throws Exception {
        start();
        frames(3);
        idle();
        return game();
    }

    /** Waits until no script runs (a new game's intro has ended). */
    public static void idle() throws Exception {
        // Gives up without failing after 400 frames.
        for (int k = 0; k < 400 && (b(game(), "scriptRunning") || get("dream.GameData", "camera") == null); k++)
            frames(1);
    }

    /** Waits until the frame loop has run n more frames, the last one done. */
    public static void frames(int n) throws Exception {
        int start = i("dream.GameData", "frameTick");
        long end = System.currentTimeMillis() + 20000;
        // Counts by difference, so frameTick wrapping past Integer.MAX_VALUE still works. 20 s
        // without enough frames fails the test.
        while (i("dream.GameData", "frameTick") - start < n) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the frame loop stopped");
            Thread.sleep(5);
        }
        // Frames run holding this monitor, so taking it once waits out the frame still in
        // progress.
        synchronized (game()) {
        }
    }
}
