package dream;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts dream.MainMidlet in MicroEmulator's headless host, whose MIDlet class loader
 * loads the game's classes and resources as a phone does, and reaches into them by reflection.
 */
public final class Host {
    private Host() {
    }

    /** Starts the MIDlet once for this JVM and waits until the host has it running. */
    public static synchronized MIDlet start() throws Exception {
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

    /** Reads a static field of a game class as the MIDlet's class loader sees it. */
    public static Object get(String className, String field) throws Exception {
        return field(className, field).get(null);
    }

    public static void set(String className, String field, Object value) throws Exception {
        field(className, field).set(null, value);
    }

    private static Field field(String className, String name) throws Exception {
        Class c = Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Field name of o, declared by its class or a superclass. */
    public static Object member(Object o, String name) throws Exception {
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

    /** Waits until no script runs (a new game's intro has ended). */
    public static void idle() throws Exception {
        Object game = get("dream.MainMidlet", "theGame");
        Field running = game.getClass().getDeclaredField("scriptRunning");
        for (int i = 0; i < 400 && (running.getBoolean(game) || get("dream.GameData", "camera") == null); i++)
            frames(1);
    }

    /** Waits until the frame loop has run n more frames. */
    public static void frames(int n) throws Exception {
        int start = ((Integer) get("dream.GameData", "frameTick")).intValue();
        long end = System.currentTimeMillis() + 20000;
        while (((Integer) get("dream.GameData", "frameTick")).intValue() - start < n) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the frame loop stopped");
            Thread.sleep(5);
        }
    }
}
