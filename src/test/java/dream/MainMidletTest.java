package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 1: start, keys, pause, resume and exit, in the MIDP host. */
public class MainMidletTest {
    private static boolean inputHeld(int mask) throws Exception {
        Object input = Host.get("dream.GameData", "input");
        Method isHeld = input.getClass().getMethod("isHeld", new Class[] {int.class});
        return ((Boolean) isHeld.invoke(input, new Object[] {new Integer(mask)})).booleanValue();
    }

    @Test
    public void startsRunsTakesKeysPausesResumesAndExits() throws Exception {
        Host.start();
        Host.frames(3);
        assertEquals(240, Host.display().getCurrent().getWidth());
        assertEquals(320, Host.display().getCurrent().getHeight());

        Host.display().keyPressed(-4);
        Host.frames(2);
        assertTrue("RIGHT reaches GameData.input", inputHeld(64));
        Host.display().keyReleased(-4);
        Host.frames(2);
        assertFalse(inputHeld(64));

        Host.access().pauseApp();
        Thread.sleep(200);
        int tick = ((Integer) Host.get("dream.GameData", "frameTick")).intValue();
        Thread.sleep(300);
        assertEquals("paused: no frames", tick, ((Integer) Host.get("dream.GameData", "frameTick")).intValue());
        Host.access().startApp();
        Host.frames(2);

        Host.access().destroyApp(true);
        Thread.sleep(300);
        tick = ((Integer) Host.get("dream.GameData", "frameTick")).intValue();
        Thread.sleep(300);
        assertEquals("destroyed: the loop has ended", tick, ((Integer) Host.get("dream.GameData", "frameTick")).intValue());
    }
}
