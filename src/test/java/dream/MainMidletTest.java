/*
 * Drives the MIDlet through its lifecycle in the MIDP host. It starts the MIDlet and checks the
 * 240x320 screen. It then holds RIGHT until GameData.input reports mask 64 held, and releases it
 * until the mask clears. Finally it checks that frameTick stops moving while paused and after
 * destroyApp.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, keys, pause, resume and exit, in the MIDP host. */
public class MainMidletTest {
    private static boolean inputHeld(int mask) throws Exception {
        return (Boolean) Host.call(Host.get("dream.GameData", "input"), "isHeld", mask);
    }

    @Test
    public void startsRunsTakesKeysPausesResumesAndExits() throws Exception {
        Host.start();
        Host.frames(3);
        assertEquals(240, Host.display().getCurrent().getWidth());
        assertEquals(320, Host.display().getCurrent().getHeight());

        Host.display().keyPressed(-4);
        // Key input reaches GameData only on a later frame, so the loop advances up to 20 frames,
        // one at a time, polling the mask.
        for (int k = 0; k < 20 && !inputHeld(64); k++)
            Host.frames(1);
        assertTrue("RIGHT reaches GameData.input", inputHeld(64));
        Host.display().keyReleased(-4);
        for (int k = 0; k < 20 && inputHeld(64); k++)
            Host.frames(1);
        assertFalse(inputHeld(64));

        Host.access().pauseApp();
        // The first sleep lets a frame already under way finish before frameTick is read. The
        // second gives a loop that is still running time to move it.
        Thread.sleep(200);
        int tick = Host.i("dream.GameData", "frameTick");
        Thread.sleep(300);
        assertEquals("paused: no frames", tick, Host.i("dream.GameData", "frameTick"));
        Host.access().startApp();
        Host.frames(2);

        Host.access().destroyApp(true);
        Thread.sleep(300);
        tick = Host.i("dream.GameData", "frameTick");
        Thread.sleep(300);
        assertEquals("destroyed: the loop has ended", tick, Host.i("dream.GameData", "frameTick"));
    }
}
