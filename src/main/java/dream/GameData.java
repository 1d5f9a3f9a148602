package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.KeyState;

/**
 * The game's full-screen 240x320 Canvas and its frame loop, which runs in its own thread and
 * draws each frame through the static graphics of an off-screen buffer.
 */
public class GameData extends Canvas implements Runnable {
    public static final int FRAME_MILLIS = 50;

    public static KeyState input = new KeyState();
    public static Graphics graphics;
    public static boolean altKeyMode;
    public static int gameMode;
    public static int frameTick;

    private static volatile Thread loop;
    private final Image buffer;

    public GameData() {
        setFullScreenMode(true);
        buffer = Image.createImage(240, 320);
        graphics = buffer.getGraphics();
    }

    /** Starts the frame loop, or resumes it after pause(). */
    public void start() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
        Display.getDisplay(MainMidlet.mid).setCurrent(this);
    }

    /** Stops the frame loop; start() resumes it. */
    public void pause() {
        loop = null;
        input.reset();
    }

    /** Ends the frame loop for good, before the MIDlet is destroyed. */
    public static void shutdown() {
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (loop == self) {
            long begin = System.currentTimeMillis();
            input.poll();
            frameTick++;
            drawFrame(graphics);
            repaint();
            serviceRepaints();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void drawFrame(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int action = KeyState.keyToAction(keyCode);
        if (action != -1)
            input.press(action);
    }

    protected void keyReleased(int keyCode) {
        int action = KeyState.keyToAction(keyCode);
        if (action != -1)
            input.release(action);
    }
}
