package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animator;
import unnamed.Camera;
import unnamed.GameObject;
import unnamed.GameUtil;
import unnamed.Hero2;
import unnamed.KeyState;
import unnamed.ObjectList;
import unnamed.RichTextLayout;
import unnamed.ScriptData;
import unnamed.ScriptTable;
import unnamed.TileMap;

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

    /** The first map of a new game (a test may set another before the first frame), and the hero's tile on it. */
    public static String FIRST_MAP = "/map/taoyuan.j11";
    private static final int START_TX = 7, START_TY = 12;
    /** Pixels the hero walks a frame. */
    private static final int STEP = 4;
    /** Held-key masks by facing: 0 down, 1 left, 2 right, 3 up (arrow or 8/4/6/2). */
    private static final int[] WALK_KEYS = {131072 | 256, 32768 | 16, 65536 | 64, 16384 | 4};

    public static RichTextLayout font;
    public static Camera camera;
    public static ScriptData scriptData;
    public static ScriptTable unitRegistry;
    /** Rows of 10: id, solid, blocked, canWalk, canClimb, canJump, canAttack, canBeHit, attack and draw group. */
    public static short[] propertyTable;
    /** 27 shorts a hero, from type 1001; heroNames holds 4 strings a hero: name, title, two sprite names. */
    public static short[] heroStats;
    public static String[] heroNames;
    public static short[] enemyTable, expTable, dropTable;
    public static String[] enemyNames;
    public static String[] mapTable, colorTable;
    public static int mapTableStride = 5, colorTableStride = 3;
    /** {x, y, w, h} regions of uiImage; rows 36-39 are the corners of the map title panel. */
    public static short[][] layoutTable;
    public static Image uiImage, cursorImage;
    public static int[][] imageCache;
    public static Animator hitAnimator;
    public static boolean paletteMode, tintMode, hudHidden, clearBackground, paused, offsetHeroLabel;
    public static int clearColor;
    public static String scriptPath = "";
    /** Bought extras, one bit each (see hasFlag). */
    public static int flags;

    public ObjectList actors = new ObjectList();
    public ObjectList npcs = new ObjectList();
    public Hero2 hero;
    public boolean selectionLocked;
    /** Label palette {dir, colour} for body, outline and background. */
    public int[] textColors = {0, 0x5A2D0C, 0, 0xFFE9A0, 0, 0xFFFEF2};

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
        if (camera == null)
            newGame();
        walk();
        camera.render(g);
    }

    /** Loads the tables and the font, then puts the hero on the first map. */
    private void newGame() {
        propertyTable = GameUtil.readShortArray("/script/property");
        heroStats = GameUtil.readShortArray("/script/hero");
        heroNames = GameUtil.readStringGrid("/script/hero_des.txt");
        layoutTable = GameUtil.readShortRows("/script/layout.txt");
        uiImage = GameUtil.loadImage(Camera.uiImagePath);
        cursorImage = GameUtil.loadImage("/UI/cursor.png");
        hitAnimator = new Animator(new TileMap("/UI/bubble.j10"));
        font = new RichTextLayout("/font/", new String[] {"defaultFont", "default.lf"}, true);
        hero = new Hero2(1001, Camera.tileToPixel(START_TX), Camera.tileToPixel(START_TY), 0);
        hero.setAnimation(2);
        camera = new Camera(this);
        camera.loadMap(FIRST_MAP, 0, 0);
        camera.addMover(hero);
        camera.updateCamera(hero);
    }

    /** Walks the hero one step the way a held key points, pushing a block ahead; blocked, it slides round a corner. */
    private void walk() {
        int dir = -1;
        for (int d = 0; d < WALK_KEYS.length; d++)
            if (input.isHeld(WALK_KEYS[d]))
                dir = d;
        if (dir < 0) {
            if (hero.speedX == 1)
                hero.update(0);
            return;
        }
        hero.height = dir;
        int block = camera.findBlockingActor(hero, dir, 6);
        if (block < 0 && camera.canMove(hero, STEP, dir, 12, 5)) {
            hero.screenX += dir == 1 ? -STEP : dir == 2 ? STEP : 0;
            hero.screenY += dir == 3 ? -STEP : dir == 0 ? STEP : 0;
        } else if (block < 0 || !camera.tryPush(hero, block, STEP)) {
            camera.turnActor(hero, STEP, dir);
        }
        hero.update(1);
        camera.updateCamera(hero);
    }

    public static void drawString(Graphics g, String s, int x, int y, byte style, int[] palette, boolean isStory, int anchor) {
        font.drawString(g, s, x, y, style, palette, isStory, anchor);
    }

    /** Column col of the hero's heroNames row; columns 2 and 3 name its sprites. */
    public static String getHeroInfo(int type, int col) {
        return heroNames[((type - 1001) << 2) + col];
    }

    /** n in decimal, led by zeros to at least width digits. */
    public static String zeroPad(int n, int width) {
        StringBuffer b = new StringBuffer().append(n);
        while (b.length() < width)
            b.insert(0, '0');
        return b.toString();
    }

    /** Whether extra n has been bought; nothing sets a bit but the purchase. */
    public static boolean hasFlag(int n) {
        return (flags & (1 << n)) != 0;
    }

    /** 3 with extra k bought, else 1: callers take (m + 1) / 2 as the factor. */
    public static int getMultiplier(int k) {
        return hasFlag(k) ? 3 : 1;
    }

    /** The sprite name of enemy id: the third column of its enemyNames row. */
    public static String getEnemyName(int id, int variant) {
        for (int i = 0; i < enemyNames.length / 3; i++)
            if (Integer.parseInt(enemyNames[i * 3]) == id)
                return enemyNames[i * 3 + 2];
        return "";
    }

    /** A drop pair is won when the shared percent roll falls under its chance. */
    public static boolean rollChance(int chance, int pair, int roll) {
        return roll < chance;
    }

    /** A drop's count from its quantity code, doubled with extra 2. */
    public static int getDropQuantity(int code) {
        return code * (getMultiplier(2) + 1) / 2;
    }

    /** Begins a pixel move of o from (hitWidth,hitHeight) to (health,timer): faces it that way. */
    public static void startMove(GameObject o) {
        face(o, o.health - o.hitWidth, o.timer - o.hitHeight);
    }

    /** Sets o's facing (0 down, 1 left, 2 right, 3 up) along the larger of dx, dy. */
    private static void face(GameObject o, int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy))
            o.height = dx < 0 ? 1 : 2;
        else if (dy != 0)
            o.height = dy < 0 ? 3 : 0;
    }

    /** One of score steps of that move; true, with score spent, on arrival. */
    public static boolean stepMove(GameObject o) {
        if (++o.lives >= o.score) {
            o.screenX = o.health;
            o.screenY = o.timer;
            o.score = 0;
            return true;
        }
        o.screenX = o.hitWidth + (o.health - o.hitWidth) * o.lives / o.score;
        o.screenY = o.hitHeight + (o.timer - o.hitHeight) * o.lives / o.score;
        return false;
    }

    /** Walks o speed px along its path to tile (tx,ty), finding the path first; mask 1 on arrival. */
    public static void walkToTile(GameObject o, int tx, int ty, int speed) {
        if (o.properties == null || o.properties.size() == 0)
            Camera.setActorPath(o, tx, ty, speed);
        if (o.properties == null || o.properties.size() == 0) {
            o.mask = 1;
            return;
        }
        int[] tile = (int[]) o.properties.get(o.properties.size() - 1);
        int dx = Camera.tileToPixel(tile[0]) - o.screenX, dy = Camera.tileToPixel(tile[1]) - o.screenY;
        face(o, dx, dy);
        o.screenX += Math.max(-speed, Math.min(speed, dx));
        o.screenY += Math.max(-speed, Math.min(speed, dy));
        if (Math.abs(dx) <= speed && Math.abs(dy) <= speed)
            o.properties.removeAt(o.properties.size() - 1);
    }

    /** Turns the NPC the hero stands by to face the hero. */
    public void removeNpc(GameObject npc) {
        face(npc, hero.screenX - npc.screenX, hero.screenY - npc.screenY);
    }

    /** Takes the object with script id id off the map. */
    public void removeActorById(int id) {
        for (int i = 0; i < camera.actors.size(); i++)
            if (((GameObject) camera.actors.get(i)).posY == id) {
                camera.actors.removeAt(i);
                return;
            }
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
