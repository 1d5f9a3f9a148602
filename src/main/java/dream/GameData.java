package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.Animator;
import unnamed.BattleAssets;
import unnamed.Camera;
import unnamed.Enemy;
import unnamed.EventScript;
import unnamed.GameController;
import unnamed.GameObject;
import unnamed.GameUtil;
import unnamed.Hero2;
import unnamed.KeyState;
import unnamed.LevelData;
import unnamed.Npc2;
import unnamed.ObjectList;
import unnamed.RichTextLayout;
import unnamed.SceneController;
import unnamed.ScriptData;
import unnamed.ScriptTable;
import unnamed.SpawnInfo;
import unnamed.StateTable;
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
    public static ScriptData skillTable;
    public static ScriptTable equipmentTable;
    /** Rows of 10: id, solid, showsCursor, talkable, showsBubble, facesHero, pushable, canBeHit, attack and draw group. */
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
    public static Animator talkMarker;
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
        // A running loop is kept, so start never runs two loops.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
        resumeMusic();
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
    }

    /** Stops the frame loop; start() resumes it. */
    public void pause() {
        loop = null;
        // A key let go while the canvas is hidden would otherwise stay held.
        input.reset();
        stopMusic();
    }

    /** Ends the frame loop for good, before the MIDlet is destroyed. */
    public static void shutdown() {
        loop = null;
        stopMusic();
    }

    public void run() {
        Thread self = Thread.currentThread();
        // pause() and shutdown() null loop, and start() makes a new thread, so an old thread sees
        // it is no longer loop and ends. Only one loop draws at a time.
        while (loop == self) {
            long begin = System.currentTimeMillis();
            drawFrame(graphics);
            repaint();
            // This waits until paint has copied the buffer, so the next frame never draws into the
            // buffer while it is being shown.
            serviceRepaints();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - begin);
            try {
                // The thread sleeps at least 1 ms so it yields even after an overlong frame. A 38
                // ms frame sleeps 12 ms and a 70 ms frame sleeps 1 ms.
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends this thread only; loop is left as it is.
                return;
            }
        }
    }

    /** One frame, keys polled first; synchronized, so keys and changes that hold the monitor fall between frames. */
    private synchronized void drawFrame(Graphics g) {
        // Keys are polled once at the start, so every isNewlyPressed in this frame sees the same
        // presses.
        input.poll();
        frameTick++;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // camera is null on the first frame and after game over, which clears it, so either one
        // builds a new game here.
        if (camera == null)
            newGame();
        if (gameMode == BATTLE_MODE || gameMode == GAME_OVER_MODE)
            fight(g);
        else {
            if (focusObject != null && !camera.shaking)
                camera.updateCamera(focusObject);
            camera.render(g);
            renderer.draw(g);
            if (gameMode == 4)
                subGame(g);
            // Only one of these claims the field each frame, in this order: a running script, then
            // the new map's script, then the menus and scripts that start. The hero walks and
            // monsters meet him only when none of them does.
            if (scriptRunning)
                runScript(scriptPath, gameMode);
            else if (arrival != null) {
                // arrival is cleared before its script runs, so it runs once, and a map it loads
                // can set a new arrival. If it waits, it goes on through scriptRunning.
                String path = arrival;
                arrival = null;
                runScript(path, gameMode);
            } else if (!(partyPage != 0 ? partyMenu(g) : systemMenu(g) || startScripts() || partyMenu(g))) {
                walk();
                meetMonster();
            }
        }
        // The transition and popups are drawn after the field or battle, so they cover both.
        drawTransition(g);
        messageBox.draw(g);
    }

    /** Loads the tables and the font, then puts the hero on the first map. */
    private void newGame() {
        propertyTable = GameUtil.readShortArray("/script/property");
        heroStats = GameUtil.readShortArray("/script/hero");
        heroNames = GameUtil.readStringGrid("/script/hero_des.txt");
        layoutTable = GameUtil.readShortRows("/script/layout.txt");
        uiImage = GameUtil.loadImage(Camera.uiImagePath);
        cursorImage = GameUtil.loadImage("/UI/cursor.png");
        talkMarker = new Animator(new TileMap("/UI/bubble.j10"));
        loadBattleTables();
        font = new RichTextLayout("/font/", new String[] {"defaultFont", "default.lf"}, true);
        faceTable = GameUtil.readStringGrid("/script/face_des.txt");
        hero = new Hero2(1001, Camera.tileToPixel(START_TX), Camera.tileToPixel(START_TY), 0);
        hero.setAnimation(2);
        hero.recalcStats();
        setupParty();
        scriptRunning = false;
        battle = scriptBattle = new BattleAssets(this);
        screen = new SceneController(this);
        controller = new GameController(this);
        controller.playSound(FIRST_MAP);
    }

    /** Walks the hero one step the way a held key points, pushing a block ahead; blocked, it slides round a corner. */
    private void walk() {
        // Directions are tried in the order down, left, right, up, and the last one held wins, so
        // up beats all the others.
        int dir = -1;
        for (int d = 0; d < WALK_KEYS.length; d++)
            if (input.isHeld(WALK_KEYS[d]))
                dir = d;
        // With no direction held, only a hero in state 1 is put back with update(0).
        if (dir < 0) {
            if (hero.state == 1)
                hero.update(0);
            return;
        }
        hero.facing = dir;
        int block = camera.findBlockingActor(hero, dir, 6);
        // The hero steps only when no actor blocks and the tiles let him. With STEP 4 that is 4 px
        // on one axis: left is -x, right +x, up -y and down +y.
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

    /** Column col of the hero's heroNames row; columns 2 and 3 name its sprites. Types from 1001 count from 1001, as in Hero2. */
    public static String getHeroInfo(int type, int col) {
        // Four columns a hero: type 1002 with col 2 reads heroNames[6]. Types below 1001 are used
        // as they stand.
        return heroNames[((type >= 1001 ? type - 1001 : type) << 2) + col];
    }

    /** n in decimal, led by zeros to at least width digits. */
    public static String zeroPad(int n, int width) {
        // zeroPad(7, 2) gives "07". A number that already has width digits or more is left as it
        // is: zeroPad(123, 2) gives "123".
        StringBuffer b = new StringBuffer().append(n);
        while (b.length() < width)
            b.insert(0, '0');
        return b.toString();
    }

    /** Whether extra n has been bought; nothing sets a bit but the purchase. */
    public static boolean hasFlag(int n) {
        // Java's shift keeps only the low 5 bits of n, so only extras 0-31 have bits of their own.
        return (flags & (1 << n)) != 0;
    }

    /** 3 with extra k bought, else 1: callers take (m + 1) / 2 as the factor. */
    public static int getMultiplier(int k) {
        return hasFlag(k) ? 3 : 1;
    }

    /** The sprite name of enemy id: the third column of its enemyNames row. */
    public static String getEnemySprite(int id, int variant) {
        // Rows of three strings with the id first. An id that is not found gives "".
        for (int i = 0; i < enemyNames.length / 3; i++)
            if (Integer.parseInt(enemyNames[i * 3]) == id)
                return enemyNames[i * 3 + 2];
        return "";
    }

    /** A drop pair is won when the shared percent roll falls under its chance. */
    public static boolean rollChance(int chance, int pair, int roll) {
        // chance and roll share a unit: a chance of 30 wins for rolls 0-29.
        return roll < chance;
    }

    /** A drop's count from its quantity code, doubled with extra 2. */
    public static int getDropQuantity(int code) {
        // The multiplication comes before the division, so odd codes stay exact. Code 5 gives 5 *
        // 4 / 2 = 10 with extra 2 bought and 5 * 2 / 2 = 5 without.
        return code * (getMultiplier(2) + 1) / 2;
    }

    /** Begins a pixel move of o from (moveFromX,moveFromY) to (health,moveToY): faces it that way. */
    public static void startMove(GameObject o) {
        face(o, o.health - o.moveFromX, o.moveToY - o.moveFromY);
    }

    /** Sets o's facing (0 down, 1 left, 2 right, 3 up) along the larger of dx, dy. */
    private static void face(GameObject o, int dx, int dy) {
        // Ties go to the vertical axis. With dx and dy both 0 the facing is kept.
        if (Math.abs(dx) > Math.abs(dy))
            o.facing = dx < 0 ? 1 : 2;
        else if (dy != 0)
            o.facing = dy < 0 ? 3 : 0;
    }

    /** One of moveSteps steps of that move; true, with moveSteps spent, on arrival. */
    public static boolean stepMove(GameObject o) {
        // lives is the step counter and is not reset here, so a full move needs it at 0. When
        // moveSteps is 0, the first call arrives, so the division below never sees 0.
        if (++o.lives >= o.moveSteps) {
            o.screenX = o.health;
            o.screenY = o.moveToY;
            o.moveSteps = 0;
            return true;
        }
        // From x 0 to 32 in 4 steps, lives 1-3 give 8, 16 and 24. The 4th step snaps to 32, so the
        // rounding of the integer division never leaves it short.
        o.screenX = o.moveFromX + (o.health - o.moveFromX) * o.lives / o.moveSteps;
        o.screenY = o.moveFromY + (o.moveToY - o.moveFromY) * o.lives / o.moveSteps;
        return false;
    }

    /** Walks o speed px along its path to tile (tx,ty), finding the path first; arrived 1 on arrival. */
    public static void walkToTile(GameObject o, int tx, int ty, int speed) {
        // The path is found only when there is none, so a path being walked is kept. If it is
        // still empty afterwards, the tile is taken as reached.
        if (o.path == null || o.path.size() == 0)
            Camera.setActorPath(o, tx, ty, speed);
        if (o.path == null || o.path.size() == 0) {
            o.arrived = 1;
            return;
        }
        // The next tile is the last element, and it is removed once reached.
        int[] tile = (int[]) o.path.get(o.path.size() - 1);
        int dx = Camera.tileToPixel(tile[0]) - o.screenX, dy = Camera.tileToPixel(tile[1]) - o.screenY;
        face(o, dx, dy);
        // Each axis moves at most speed px, so the object does not overshoot. With dx 3 and speed
        // 4 it moves 3.
        o.screenX += Math.max(-speed, Math.min(speed, dx));
        o.screenY += Math.max(-speed, Math.min(speed, dy));
        // The tile is reached when both axes are within speed, and then the next one comes up.
        if (Math.abs(dx) <= speed && Math.abs(dy) <= speed)
            o.path.removeAt(o.path.size() - 1);
    }

    /** Turns the NPC the hero stands by to face the hero. */
    public void turnToHero(GameObject npc) {
        face(npc, hero.screenX - npc.screenX, hero.screenY - npc.screenY);
    }

    /** Takes the object with script id id off the map. */
    public void removeActorById(int id) {
        npcs.removeAt(indexOfNpc(id));
        for (int i = 0; i < camera.actors.size(); i++)
            if (((GameObject) camera.actors.get(i)).scriptId == id) {
                camera.actors.removeAt(i);
                return;
            }
    }

    // Scripts: the interpreter of /gut/ files, which drives SceneController and GameController.

    /** The dialogue text, groups </Dn>...</Dn> (RichTextLayout.loadText). */
    public static String dialogPath = "/script/dialog.txt";
    /** The scene and the game side of the script commands. */
    public static SceneController screen;
    public static GameController controller;
    /** The running script: lines holds its count lines, each {command, arguments}; scriptLine is the next. */
    public static LevelData scriptLines;
    public static int scriptLine;
    /** Speakers: rows key, name, face file ("null": none), face sequence. */
    public static String[] faceTable;
    /** The item bag (ids 0-99) and the equipment bag (100-199): int[] {id, count}. */
    public static ObjectList itemList = new ObjectList(), equipmentList = new ObjectList();
    /** Script variables by name (setScale, checkCounter). */
    public static Hashtable variables = new Hashtable();
    public static World worldState = new World();
    public static Renderer renderer = new Renderer();
    public static Loader loader = new Loader();
    public static Object menuData;
    public static Image panelImage, sceneCacheA, sceneCacheB;
    public static int screenMode, eventItem, buttonMask;
    public static boolean repaintAll, eventActive, eventRedraw, partyMode, inBattle, soundOn = true, scriptFlag, debugLog, loading, justPressed;
    public static String saveName, musicPath, currentMap;
    private static Player music;

    /** The battle as the script that starts it (updateValues) drives it: the same object as battle. */
    public BattleAssets scriptBattle;
    public GameObject focusObject;
    public boolean[] switches = new boolean[32], enabled = new boolean[32], tabEnabled = new boolean[4];
    public boolean scriptRunning, scriptDone, mapChanged, transitioning, pending, fadeIn, priorityChanged, speedChanged, skipIntro, menuOpen, showHint;
    public String mapName = "", prevMapName = "";
    public ObjectList tempList, goodsList;
    public int transitionTime, transitionLength, transitionColor, priority, speedValue, selectedTab, blinkPhase, itemCursor, eventId;
    public Image loadingImage, overlayImage;
    public Graphics overlayGraphics;
    /** The trigger the hero stands in, so that it runs once on entering. */
    private SpawnInfo standing;
    /** The script of the map just loaded, run once the script that loaded it ends. */
    private static String arrival;

    /** A map's record: its StateTables by map name, the events setPalette keeps, and the map shown. */
    public static final class World {
        public ObjectList stateTables = new ObjectList(), events = new ObjectList();
        public String currentMap;
        public int currentMapId;
        /** The map's event triggers: x, y, size {w, h} in tiles, scriptPath the script. */
        public ObjectList triggers = new ObjectList();

        /** Makes map path the current one. */
        public void load(String path, int w, int h) {
            currentMap = path;
        }

        /** Reads the current map's triggers, /gut/NN.evt: lines x,y,w,h,script. */
        void readTriggers() {
            triggers = new ObjectList();
            // A map with no .evt file has no triggers. Coordinates and sizes are in tiles.
            byte[] b = GameUtil.readResourceBytes("/gut/" + mapCode(currentMap) + ".evt");
            String[] rows = b == null ? new String[0] : SceneController.splitString(new String(b).trim(), "\n");
            for (int i = 0; i < rows.length; i++) {
                String[] f = SceneController.splitString(rows[i], ",");
                SpawnInfo t = new SpawnInfo();
                t.x = (short) Integer.parseInt(f[0]);
                t.y = (short) Integer.parseInt(f[1]);
                t.size = new short[] {(short) Integer.parseInt(f[2]), (short) Integer.parseInt(f[3])};
                t.scriptPath = f[4];
                triggers.add(t);
            }
        }

        public int indexOfMap(String path) {
            for (int i = 0; i < stateTables.size(); i++)
                if (((StateTable) stateTables.get(i)).name.equals(path))
                    return i;
            return -1;
        }

        /** The index of the current map's StateTable, made when it has none. */
        public int stateTableIndex() {
            // A map's table is made on first use. Tables are only added here, so an index stays
            // valid until loadGameSave clears the list.
            if (indexOfMap(currentMap) < 0)
                stateTables.add(new StateTable(currentMap));
            return indexOfMap(currentMap);
        }

        public void switchTo(int id) {
            currentMapId = id;
        }

        public int findSlot(int id) {
            for (int i = 0; i < events.size(); i++)
                if (((int[]) events.get(i))[0] == id)
                    return i;
            return -1;
        }
    }

    /**
     * Black rectangles over the field (letterbox bars): fillRect queues one, present shows the queued
     * ones in place of those shown (none: the bars go), isDone is true once they have been drawn.
     */
    public static final class Renderer {
        public int queued;
        private ObjectList waiting = new ObjectList(), shown = new ObjectList();
        private boolean drawn = true;

        public void fillRect(int x, int y, int w, int h) {
            waiting.add(new int[] {x, y, w, h});
            queued = waiting.size();
        }

        /**
         * present with nothing queued clears the bars. drawn stays false until the next draw shows
         * the new set.
         */
        public void present() {
            shown = waiting;
            waiting = new ObjectList();
            queued = 0;
            drawn = false;
        }

        public boolean isDone() {
            return drawn;
        }

        /** True while nothing is queued. */
        public boolean isReady() {
            return queued == 0;
        }

        void draw(Graphics g) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            for (int i = 0; i < shown.size(); i++) {
                int[] r = (int[]) shown.get(i);
                g.fillRect(r[0], r[1], r[2], r[3]);
            }
            drawn = true;
        }
    }

    /** Brings up the music player that playMusic made a step a pump: realized, prefetched, started. */
    public static final class Loader {
        public boolean isLoaded() {
            return music == null || music.getState() == Player.STARTED;
        }

        /**
         * Each call moves the player one state: realize, then prefetch, then start. The slow steps
         * are spread over frames. A failure, or no player at all (a NullPointerException here),
         * drops the player, and isLoaded then holds, so a wait on it ends.
         */
        public void pump() {
            try {
                if (music.getState() == Player.UNREALIZED)
                    music.realize();
                else if (music.getState() == Player.REALIZED)
                    music.prefetch();
                else
                    music.start();
            } catch (Exception e) {
                music = null;
            }
        }
    }

    /** The two-digit number of map path (map_des column 2): taoyuan is 01. */
    public static String mapCode(String path) {
        return zeroPad(camera.getMapNumber(path), 2);
    }

    /** A new camera on worldState's map: its objects numbered 1, 2, ... in npcs, the hero added. */
    public static Camera buildCamera() {
        GameData game = MainMidlet.theGame;
        game.npcs.clear();
        game.actors.clear();
        Camera c = new Camera(game);
        c.loadMap(worldState.currentMap, 0, 0);
        // camera is set before readTriggers and mapCode below, since mapCode reads the static
        // camera.
        camera = c;
        // Objects are numbered from 1 in load order. This is the ID in /gut/MM_ID.gut and the id
        // that removeActorById and indexOf look for. npcs was cleared first, so only the new map's
        // objects count. The hero is added afterwards and gets no number here.
        for (int i = 0; i < game.npcs.size(); i++)
            ((GameObject) game.npcs.get(i)).scriptId = i + 1;
        c.addMover(game.hero);
        c.updateCamera(game.hero);
        screen.camera = c;
        worldState.readTriggers();
        // For map number 1 this is "/gut/01.gut". drawFrame runs it only once no script is
        // running, that is after the script that loaded the map has ended.
        arrival = "/gut/" + mapCode(worldState.currentMap) + ".gut";
        return c;
    }

    /**
     * One frame of script path (loaded on its first frame): its actions run, each wait is polled
     * until true, an "if" line whose condition fails skips to its "end". True once it has ended.
     */
    public boolean runScript(String path, int state) {
        // The script is loaded only when none is running or another path is asked for, so a wait
        // is polled by calling the same command again on later frames from the same scriptLine.
        // Actions before it that returned true are not repeated.
        if (!scriptRunning || !path.equals(scriptPath)) {
            byte[] b = GameUtil.readResourceBytes(path);
            // A missing file counts as a script that ended at once and changes no running state.
            if (b == null)
                return true;
            String[] rows = SceneController.splitString(new String(b), "\n");
            scriptLines = new LevelData();
            scriptLines.lines = new String[rows.length][];
            // Empty lines and lines starting with '#' are dropped, so count can be below
            // rows.length. Each kept line is split once at its first space into {command,
            // arguments}.
            for (int i = 0; i < rows.length; i++)
                if (rows[i].length() > 0 && rows[i].charAt(0) != '#')
                    scriptLines.lines[scriptLines.count++] = SceneController.splitStringLimit(rows[i], " ", 1);
            scriptPath = path;
            scriptLine = 0;
            scriptRunning = true;
            scriptDone = false;
        }
        while (scriptLine < scriptLines.count) {
            String[] line = scriptLines.lines[scriptLine];
            if (line[0].equals("if") && !test(line[1])) {
                // The skip starts on the failing "if" itself, which raises depth to 1; each nested
                // "if" adds one and each "end" takes one, and the loop stops on the "end" that
                // brings depth to 0. For "if A / if B / x / end / end" it stops on the second
                // "end", and the increment below steps past it. A passing "if" and every "end" do
                // nothing, so there is no else.
                for (int depth = 0; !scriptLines.lines[scriptLine][0].equals("end") || --depth > 0; scriptLine++)
                    if (scriptLines.lines[scriptLine][0].equals("if"))
                        depth++;
            } else if (!line[0].equals("if") && !line[0].equals("end") && !command(line[0], line.length > 1 ? line[1] : ""))
                return false;
            // scriptLine moves on only after a line is done, so a command returning false is
            // retried next frame.
            scriptLine++;
        }
        // scriptPath is cleared so that the same file, run again later, reloads from its first
        // line, and so that fight() stops polling a battle script that has ended.
        scriptRunning = false;
        scriptDone = true;
        scriptPath = "";
        return true;
    }

    /** A condition: queries joined by && (LevelData's operators), each may be negated by !. */
    private boolean test(String condition) {
        String[] terms = SceneController.splitString(condition, "&&");
        for (int i = 0; i < terms.length; i++) {
            boolean not = terms[i].startsWith("!");
            String[] q = SceneController.splitStringLimit(not ? terms[i].substring(1) : terms[i], " ", 1);
            // A term fails when its result equals its negation flag: a plain query that is false,
            // or a "!" query that is true. Terms are checked in order and the first failure stops
            // the rest. There is no "||". An action written as a term runs and counts as true.
            if (command(q[0], q.length > 1 ? q[1] : "") == not)
                return false;
        }
        return true;
    }

    /**
     * Calls command name with its arguments, split by ',' (rows by ';', tables by '|'): a
     * DisplayControl method, or a GameEventSink one where only it has the name or it is written
     * "game.name". False for a wait or query that is false.
     */
    private boolean command(String name, String args) {
        SceneController s = screen;
        int[] a = null;
        try {
            // When the arguments are not all integers, a stays null. Only commands that read args
            // or t themselves may take text.
            a = SceneController.parseIntArray(args, ",");
        } catch (RuntimeException e) {
            // text arguments: the command reads args itself
        }
        // "game." sends a name straight to the game side even when the scene side has the same
        // name, such as setPosition, fillRect, drawSprite, removeItem, resetState, setLevel,
        // setSpeed, isPaused or isRunning.
        if (name.startsWith("game."))
            return sink(name.substring(5), args, a);
        switch (name) {
        case "setLevel": s.setLevel(a[0]); break;
        case "setPosition": s.setPosition(a[0], a[1]); break;
        case "setRegion": s.setRegion(a[0], a[1], a[2]); break;
        case "isEnabled": return s.isEnabled();
        case "clearRegion": s.clearRegion(a[0], a[1], a[2]); break;
        case "isVisible": return s.isVisible();
        case "removeItem": s.removeItem(a[0]); break;
        case "reset": s.reset(); break;
        case "setColor": s.setColor(a[0], a[1], a[2]); break;
        case "isActive": return s.isActive();
        case "moveTo": s.moveTo(a[0], a[1]); break;
        case "selectIndex": s.selectIndex(a[0]); break;
        case "fillRect": s.fillRect(a[0], a[1], a[2], a[3]); break;
        case "drawSprite": s.drawSprite(a[0], a[1], a[2]); break;
        case "copyRegion": s.copyRegion(a[0], a[1], a[2], a[3]); break;
        case "setTile": s.setTile(a[0], a[1], a[2], a[3], a[4]); break;
        case "isBlocked": return s.isBlocked(a[0]);
        case "addEntry": s.addEntry(a[0], a[1], a[2]); break;
        case "hasFlag": return s.hasFlag(a[0]);
        case "setScale": s.setScale(a[0], a[1]); break;
        case "setOffset": s.setOffset(a[0], a[1]); break;
        case "setSpeed": s.setSpeed(a[0], a[1]); break;
        case "setBounds": s.setBounds(a[0], a[1]); break;
        case "placeObject": s.placeObject(a[0], a[1], a[2]); break;
        case "removeFlag": s.removeFlag(a[0]); break;
        case "unlock": s.unlock(a[0]); break;
        case "updateValues":
        case "applyValues": {
            // The args are "id;values;flags". For example "5;2001,2003;0,1" gives id 5, v {2001,
            // 2003} and f {0, 1}. For updateValues, v also becomes the enemy ids of the scripted
            // battle.
            String[] p = SceneController.splitString(args, ";");
            int id = Integer.parseInt(p[0]);
            int[] v = SceneController.parseIntArray(p[1], ","), f = SceneController.parseIntArray(p[2], ",");
            if (name.equals("updateValues")) {
                s.updateValues(id, v, f);
                scriptedBattle(v);
            } else
                s.applyValues(id, v, f);
            break;
        }
        case "isLocked": return s.isLocked();
        case "isDone": return s.isDone();
        case "clearAll": s.clearAll(); break;
        case "isOpen": return s.isOpen();
        case "setAllParams": s.setAllParams(a[0], a[1], a[2], a[3], a[4], a[5], a[6]); break;
        case "isSelected": return s.isSelected();
        case "setRect": s.setRect(a[0], a[1], a[2], a[3]); break;
        case "isFinished": return s.isFinished();
        case "setGroup": s.setGroup(a[0], a[1], a[2]); break;
        case "isPaused": return s.isPaused();
        case "setMode": s.setMode(a[0]); break;
        case "canUse": return s.canUse(a[0]);
        case "selectGroup": s.selectGroup(a[0]); break;
        case "isSupported": return s.isSupported(a[0]);
        case "mixValues": s.mixValues(a[0], a[1], a[2]); break;
        case "isRunning": return s.isRunning();
        case "blendValues": s.blendValues(a[0], a[1], a[2]); break;
        case "isReady": return s.isReady();
        case "scaleValues": s.scaleValues(a[0], a[1], a[2]); break;
        case "isSealed": return s.isSealed();
        case "setPair": s.setPair(a[0], a[1]); break;
        case "isHidden": return s.isHidden();
        case "setPairAlt": s.setPairAlt(a[0], a[1]); break;
        case "matchesCode": return s.matchesCode(a[0]);
        case "setTriple": s.setTriple(a[0], a[1], a[2]); break;
        case "showDialogText": {
            // The text is split at its last comma, so the text may hold commas. "Hello, there,40"
            // shows "Hello, there" with 40.
            int comma = args.lastIndexOf(',');
            s.showDialogText(args.substring(0, comma), Integer.parseInt(args.substring(comma + 1).trim()), false);
            break;
        }
        case "isDirty": return s.isDirty();
        case "loadTable": s.loadTable(SceneController.parseIntMatrix(args, ",", ";")); break;
        case "isMarked": return s.isMarked();
        case "flushBuffer": s.flushBuffer(); break;
        case "isStable": return s.isStable();
        case "selectOption": s.selectOption(a[0]); break;
        case "resetState": s.resetState(); break;
        case "setSixParams": s.setSixParams(a[0], a[1], a[2], a[3], a[4], a[5]); break;
        case "checkCode": return s.checkCode(a[0]);
        case "setIndex": s.setIndex(a[0]); break;
        case "isTransparent": return s.isTransparent();
        case "setPriority": s.setPriority(a[0]); break;
        case "setTimer": s.setTimer(a[0]); break;
        case "setLimit": s.setLimit(a[0], a[1]); break;
        case "setCount": s.setCount(a[0]); break;
        case "fillValues": s.fillValues(a[0], a[1], a[2], a[3], a[4], a[5]); break;
        case "commit": s.commit(); break;
        case "setTriad": s.setTriad(a[0], a[1], a[2]); break;
        case "flushQueue": s.flushQueue(); break;
        case "writeAll": s.writeAll(a[0], a[1], a[2], a[3], a[4], a[5], a[6]); break;
        case "finishAll": s.finishAll(); break;
        case "setAux": s.setAux(a[0]); break;
        // Switch and enabled numbers count from 1: "switch 1" reads switches[0], and 1-32 are
        // valid.
        case "switch": return switches[a[0] - 1];
        case "enabled": return enabled[a[0] - 1];
        case "eventActive": return eventActive;
        case "scriptFlag": return scriptFlag;
        // A name the scene side lacks goes to the game side, where an unknown name throws
        // IllegalArgumentException.
        default: return sink(name, args, a);
        }
        return true;
    }

    /** A GameEventSink command: text arguments are args, or its fields split by ','. */
    private boolean sink(String name, String args, int[] a) {
        GameController c = controller;
        // t is split even for commands that ignore it, so text and mixed arguments are both at
        // hand.
        String[] t = SceneController.splitString(args, ",");
        switch (name) {
        case "hasVariable": return c.hasVariable(args);
        case "hasItem": return c.hasItem(a[0], a[1]);
        case "checkCounter": return c.checkCounter(t[0], Integer.parseInt(t[1]), Integer.parseInt(t[2]));
        case "inRect": return c.inRect(a[0], a[1], a[2], a[3], a[4]);
        case "isFlagSet": return c.isFlagSet(a[0]);
        case "isSwitchOn": return c.isSwitchOn(a[0]);
        case "canMoveTo": return c.canMoveTo(a[0], a[1]);
        case "isKeyHeld": return c.isKeyHeld(a[0]);
        case "resetState": c.resetState(); break;
        case "hasEvent": return c.hasEvent(a[0]);
        case "nextTurn": c.nextTurn(); break;
        case "testRange": return c.testRange(a[0], a[1], a[2]);
        case "showMessage": c.showMessage(args); break;
        case "playSound": c.playSound(args); break;
        case "loadScript": c.loadScript(args); break;
        case "setPosition": c.setPosition(a[0], a[1]); break;
        case "drawSprite": c.drawSprite(a[0], a[1], a[2], a[3], a[4]); break;
        case "loadMap": {
            // The map number comes before the first space. The rest is a cube of tables split by
            // '|', rows by ';' and values by ','. For example "3 1,0;7,12" gives 3 and {{{1, 0},
            // {7, 12}}}.
            int bar = args.indexOf(' ');
            c.loadMap(Integer.parseInt(args.substring(0, bar)), SceneController.parseIntCube(args.substring(bar + 1), ",", ";", "|"));
            break;
        }
        case "removeEntity": c.removeEntity(args); break;
        case "isBusy": return c.isBusy();
        case "fillRect": c.fillRect(a[0], a[1], a[2], a[3]); break;
        case "flush": c.flush(); break;
        case "isPaused": return c.isPaused();
        case "setTitle": c.setTitle(args); break;
        case "isRunning": return c.isRunning();
        case "applyItems": c.applyItems(a); break;
        case "hasSaveData": return c.hasSaveData();
        case "setVolume": c.setVolume(a[0]); break;
        case "isUnlocked": return c.isUnlocked(a[0]);
        case "isGameOver": return c.isGameOver();
        case "setLevel": c.setLevel(a[0]); break;
        case "setSpeed": c.setSpeed(a[0]); break;
        case "startBattle": c.startBattle(); break;
        case "endBattle": c.endBattle(); break;
        case "removeItem": c.removeItem(a[0]); break;
        case "logError": c.logError(args); break;
        case "saveGame": c.saveGame(args); break;
        case "addScript": c.addScript(args); break;
        case "moveCursor": c.moveCursor(a[0], a[1]); break;
        case "setPalette": c.setPalette(a); break;
        case "addText": c.addText(Integer.parseInt(t[0]), t[1], t[2]); break;
        default: throw new IllegalArgumentException(name);
        }
        return true;
    }

    /** Runs the marked NPC's script /gut/MM_ID.gut on fire, or a trigger's on stepping in; true while one runs. */
    private boolean startScripts() {
        if (scriptRunning)
            return true;
        // On a frame that starts an NPC script, the trigger check below is skipped and standing
        // keeps its old value.
        if (input.isNewlyPressed(32 | 262144))
            for (int i = 0; i < npcs.size(); i++)
                if (((GameObject) npcs.get(i)).selected) {
                    input.reset();
                    // With map code 01 and scriptId 3 this runs "/gut/01_3.gut". Keys are reset so
                    // the fire that started it is not seen by its first command. It returns false
                    // when the script ends in its first frame, so the field goes on.
                    return !runScript("/gut/" + mapCode(camera.mapPath) + "_" + ((GameObject) npcs.get(i)).scriptId + ".gut", gameMode);
                }
        SpawnInfo in = null;
        for (int i = 0; i < worldState.triggers.size(); i++) {
            SpawnInfo t = (SpawnInfo) worldState.triggers.get(i);
            // Pixels >> 4 give 16 px tiles. When triggers overlap, the last one in the list that
            // holds the hero wins.
            int tx = hero.screenX >> 4, ty = hero.screenY >> 4;
            if (tx >= t.x && tx < t.x + t.size[0] && ty >= t.y && ty < t.y + t.size[1])
                in = t;
        }
        // standing is updated every frame, so a trigger runs once on entering. Stepping out (in
        // null) lets it run again on the next entry.
        boolean entered = in != null && in != standing;
        standing = in;
        return entered && !runScript(in.scriptPath, gameMode);
    }

    /** A text slot like font. */
    public static RichTextLayout createTextSlot(boolean bitmap) {
        return new RichTextLayout("/font/", new String[] {"defaultFont", "default.lf"}, bitmap);
    }

    /** Lays text group (3: D) id of path out in w x h pages on slot; the page count. */
    public static int layoutPages(String path, RichTextLayout slot, int group, int id, int w, int h) {
        // The slot's earlier text is replaced. measureText does this to the shared font.
        slot.loadText(path, group, "" + id);
        slot.layout(w, h);
        return slot.getPageCount();
    }

    /** Lays text group id out on font, w wide; the height it takes. */
    public static int measureText(String path, int group, int id, int w, int h) {
        layoutPages(path, font, group, id, w, h);
        return font.getTotalHeight();
    }

    public static void drawText(Graphics g, RichTextLayout text, int page, int x, int y, int mode) {
        text.drawPage(g, page, x, y, mode);
    }

    /** Column col of speaker key's faceTable row. */
    public static String lookupString(int key, int col) {
        for (int i = 0; i < faceTable.length; i += 4)
            if (Integer.parseInt(faceTable[i]) == key)
                return faceTable[i + col];
        // "null" is what the face column holds for no face, so a missing speaker reads the same
        // way.
        return "null";
    }

    /** Popups draw over the whole frame. */
    public static void beginOverlay() {
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x5A2D0C);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xFFE9A0);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** The conversation panel: a bordered box, the portrait at its left, the speaker's name over it. */
    public void drawDialogPanel(Graphics g, int x, int y, int w, int h, int style, Animator face, int mode, int key) {
        g.setClip(0, 0, 240, 320);
        GameUtil.fillRect(g, x, y, w, h, 0xFFFEF0);
        drawBorder(g, x, y, w, h);
        if (face != null) {
            face.draw(g, x + 40, y + h - 4);
            // The face's animation moves on one step each time it is drawn.
            face.update();
        }
        drawString(g, lookupString(key, 1), x + screen.textX, y + 4, (byte) 0, textColors, false, Graphics.TOP | Graphics.LEFT);
    }

    public int indexOfNpc(int id) {
        return indexOf(npcs, id);
    }

    public int indexOfId(int id) {
        return indexOf(npcs, id);
    }

    /** The index of the object with script id id (scriptId) in list, or -1. */
    public static int indexOf(ObjectList list, int id) {
        for (int i = 0; i < list.size(); i++)
            if (((GameObject) list.get(i)).scriptId == id)
                return i;
        return -1;
    }

    public GameObject getNpc(int id) {
        int i = indexOfNpc(id);
        return i < 0 ? null : (GameObject) npcs.get(i);
    }

    /** Starts a scripted walk of o to tile (x, y): Npc2.think walks it (state 15) until it arrives. */
    public static void startWalk(GameObject o, int x, int y, int layer, int action, int count) {
        // The path is dropped so walkToTile finds a new one to the new tile.
        o.path = null;
        o.targetTileX = x;
        o.targetTileY = y;
        o.arrived = 0;
        o.state = 15;
    }

    /** Whether o is not on a scripted walk; on arrival it stands again. */
    public static boolean isActorIdle(GameObject o) {
        // On arrival update(0) stands the object, so its state may leave 15 before the check.
        if (o.state == 15 && o.arrived == 1)
            o.update(0);
        return o.state != 15;
    }

    public static void setVariable(int n, int value) {
        variables.put("" + n, new Integer(value));
    }

    /** Whether variable name lies in [min, max]; an unset one is 0. */
    public static boolean variableInRange(String name, int min, int max) {
        Integer v = (Integer) variables.get(name);
        int n = v == null ? 0 : v.intValue();
        return n >= min && n <= max;
    }

    private static int variable(int n) {
        Integer v = (Integer) variables.get("" + n);
        return v == null ? 0 : v.intValue();
    }

    /** Adds value to variable n (setOffset). */
    public void addToVariable(int n, int value) {
        setVariable(n, variable(n) + value);
    }

    /** Takes value from variable n (setSpeed). */
    public void subtractFromVariable(int n, int value) {
        setVariable(n, variable(n) - value);
    }

    /** Sets variable n to a roll in [0, max] (setBounds). */
    public void rollVariable(int n, int max) {
        setVariable(n, GameUtil.randomInt(0, max));
    }

    /** Shifts the hero by dx, dy pixels (moveTo); the camera follows him. */
    public void moveHero(int dx, int dy) {
        hero.setScreenPosition(hero.screenX + dx, hero.screenY + dy);
    }

    /** Turns the hero to face dir (selectIndex): 0 down, 1 left, 2 right, 3 up, as face() sets it. */
    public void turnHero(int dir) {
        hero.facing = dir;
    }

    /** Turns bought extra n off (removeFlag); nothing turns one on but a purchase. */
    public void removeFlag(int n) {
        flags &= ~(1 << n);
    }

    /** Whether the bag of id (equipment 100-199, items the rest) holds at least count. */
    public static boolean hasItem(int id, int count) {
        ObjectList bag = id >= 100 && id < 200 ? equipmentList : itemList;
        for (int i = 0; i < bag.size(); i++)
            if (((int[]) bag.get(i))[0] == id)
                return ((int[]) bag.get(i))[1] >= count;
        // A count of 0 or below is held even when the bag has no row for id.
        return count <= 0;
    }

    /** Puts count of item id into its bag; the id tells the bag. */
    public void giveItem(int category, int id, int count) {
        addToBag(id, count);
    }

    /** Starts a transition of length frames: target 0 fades in from colour, any other fades to it; hold keeps scripts waiting. */
    public void startTransition(int length, int color, int target, boolean hold) {
        transitionTime = 0;
        transitionLength = length;
        transitionColor = color;
        fadeIn = target == 0;
        pending = length > 0;
        // Only a held transition makes canAct false.
        transitioning = pending && hold;
        keepDrawing = fadeIn;
    }

    /** Starts the transition startTransition set up, over length frames. */
    public void beginTransition(int length) {
        transitionTime = 0;
        transitionLength = length;
        pending = length > 0;
    }

    private void drawTransition(Graphics g) {
        if (!pending)
            return;
        // Over 16 frames, frame 4 gives alpha 255 * 4 / 16 = 63. A fade-in draws 255 - alpha, so
        // it starts fully covered. pending is only set with a length above 0, so the division
        // never sees 0.
        int alpha = 255 * transitionTime / transitionLength;
        g.setClip(0, 0, 240, 320);
        GameUtil.fillRectAlpha(g, 0, 0, 240, 320, transitionColor, fadeIn ? 255 - alpha : alpha);
        // A fade-in ends fully once it passes its length. A fade-out stays pending, so the screen
        // stays covered until the next transition; only transitioning is released, so scripts
        // waiting on it go on.
        if (++transitionTime > transitionLength && fadeIn)
            pending = transitioning = false;
        else if (transitionTime > transitionLength)
            transitioning = false;
    }

    /** The hero to pixel (x, y) on the map, the view on it. */
    public void setPosition(int x, int y) {
        hero.screenX = x;
        hero.screenY = y;
        camera.updateCamera(hero);
    }

    /** Plays /music/... looping (loop) while music is on. */
    public static void playMusic(String path, boolean loop) {
        stopMusic();
        // Only looping tracks are remembered, so an effect does not replace the track resumeMusic
        // plays again.
        if (loop)
            musicPath = path;
        if (soundOn)
            try {
                // String.class resolves the absolute /music/ path. With music off, no player is
                // made, but musicPath is still updated, so turning music on plays the track last
                // asked for.
                music = Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/midi");
                // A loop count of -1 repeats until the player is stopped.
                music.setLoopCount(loop ? -1 : 1);
            } catch (Exception e) {
                music = null;
            }
    }

    public static void startMusic() {
        try {
            if (music != null)
                music.start();
        } catch (Exception e) {
            music = null;
        }
    }

    public void refreshMusic() {
        startMusic();
    }

    public static void stopMusic() {
        // close releases the player. The null lets isLoaded and isStopped see that there is no
        // music.
        if (music != null)
            music.close();
        music = null;
    }

    public boolean canAct() {
        return !scriptRunning && !transitioning;
    }

    public void setMode(int mode) {
        gameMode = mode;
    }

    /** Screen update: the frame drawn so far is shown now (flushBuffer), and isStable once it is. */
    public void flush() {
        repaint();
    }

    public boolean isStable() {
        // serviceRepaints returns once the pending repaint has been painted, so true means the
        // frame is on screen.
        serviceRepaints();
        return true;
    }

    /** The overlay and the CG picture, drawn over the field each frame while on; screen mode n for isTransparent. */
    public void setScreenMode(int n) {
        screenMode = n;
    }

    /** Draws the CG picture or the overlay rectangle screen mode frames; true when they are done. */
    public boolean updateScreen(Graphics g, int frames) {
        g.setClip(0, 0, 240, 320);
        if (screen.cgActive)
            g.drawImage(screen.cgImage, screen.cgX, screen.cgY, Graphics.TOP | Graphics.LEFT);
        if (screen.overlayActive)
            GameUtil.fillRectAlpha(g, screen.overlayX, screen.overlayY, screen.overlayWidth, screen.overlayHeight, screen.overlayColor, screen.overlayAlpha);
        return screen.cgFrame++ >= frames;
    }

    /** Places objects of map n: rows {id, sprite} {tile x, tile y}; musicPath is the music then. */
    public void placeNpcs(int n, String music, int[][][] placements) {
        for (int i = 0; i < placements.length; i++) {
            int k = indexOfNpc(placements[i][0][0]);
            // Objects not on this map are skipped.
            if (k >= 0)
                ((GameObject) npcs.get(k)).setScreenPosition(Camera.tileToPixel(placements[i][1][0]), Camera.tileToPixel(placements[i][1][1]));
        }
    }

    public static boolean isUnlocked(int n) {
        return hasFlag(n);
    }

    /** A switch command of the game side: the event flag. */
    public void setEventActive(boolean on) {
        eventActive = on;
    }

    /** setAux: the hero's alternative key mode (5 as bit 262144). */
    public void setAltKeyMode(boolean on) {
        altKeyMode = on;
    }

    /** A script trigger n (setLevel of the game side); 9 skips the battle's intro. */
    public void setEventId(int n) {
        eventId = n;
    }

    /** The panel scene's result is cleared (nextTurn). */
    public void clearEventId() {
        eventId = 0;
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

    // Battle: a monster that reaches the hero, the fight, and game over.

    public static final int BATTLE_MODE = 20, GAME_OVER_MODE = 21;
    public BattleAssets battle;
    /** The monster being fought; it dissolves once the battle is over. */
    private GameObject foe;
    private int overTime;

    /** A chasing monster within 16 px of the hero starts a battle. */
    private void meetMonster() {
        for (int i = 0; i < actors.size(); i++) {
            GameObject m = (GameObject) actors.get(i);
            // Only the first monster in list order that is close enough starts a battle in a
            // frame.
            if (m.state == 15 && !m.hidden && GameUtil.approxDistance(m.screenX, m.screenY, hero.screenX, hero.screenY) <= 16) {
                startBattle(m);
                return;
            }
        }
    }

    /**
     * Fights monster m: its enemy is the enemyTable row of its spawn entry (Camera.indexOfSpawn of
     * its cell value); the party is the hero, in its battle sprite. The field's last frame is the
     * battle's background.
     */
    public void startBattle(GameObject m) {
        foe = m;
        // A cell with no spawn entry (-1) falls back to the first enemy row.
        int row = Math.max(0, camera.indexOfSpawn(m.frameId));
        ObjectList enemies = new ObjectList();
        // The first short of a record is the enemy's id, as enemyRecord matches it.
        enemies.add(new Enemy(enemyTable[row * Enemy.recordSize]));
        beginBattle(enemies);
    }

    /**
     * The scripted battle updateValues starts: enemies of the ids given, in auto battle; the
     * running script goes on in the battle (battleScript, in state gameState) until it has ended.
     */
    private void scriptedBattle(int[] ids) {
        ObjectList enemies = new ObjectList();
        for (int i = 0; i < ids.length; i++)
            enemies.add(new Enemy(ids[i]));
        BattleAssets.locked = false;
        scriptBattle.autoBattle = true;
        battleScript = scriptPath;
        gameState = gameMode;
        beginBattle(enemies);
    }

    /** The hero, in its battle sprite, fights enemies; the field's last frame is the background. */
    private void beginBattle(ObjectList enemies) {
        ObjectList party = new ObjectList();
        party.add(hero);
        hero.setAnimation(3);
        // The buffer is redrawn every frame, so the field is copied now to stay behind the whole
        // battle.
        Image field = Image.createImage(240, 320);
        field.getGraphics().drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        battle.setupBattle(field, party, enemies);
        // Keys are reset so the key that led into the battle is not taken as a battle command.
        input.reset();
        gameMode = BATTLE_MODE;
    }

    /** One frame of the battle, or of the game-over screen. */
    private void fight(Graphics g) {
        if (gameMode == GAME_OVER_MODE) {
            drawGameOver(g);
            return;
        }
        // A scripted battle's script is polled here; while it waits, the battle updates and draws.
        if (scriptBattle.visible && scriptPath.equals(battleScript)) {
            // runScript reloads whenever scriptRunning is false, so it is set around the call to
            // go on from scriptLine. It is cleared again afterwards so that changeScene decides
            // whether the script goes on on the field.
            scriptRunning = true;
            runScript(battleScript, gameState);
            scriptRunning = false;
        }
        battle.update(input);
        // update may end the battle (changeScene sets mode 0 and startTurn sets game over), so the
        // battle is drawn only while it is still on.
        if (gameMode == BATTLE_MODE)
            battle.paint(g);
    }

    /** "Game over" on black; after 40 frames, or fire after 10, a new game starts, with none of the fallen game's state. */
    private void drawGameOver(Graphics g) {
        drawString(g, "\u6e38\u620f\u7ed3\u675f", 120, 150, (byte) 0, messageStyle, false, Graphics.TOP | Graphics.HCENTER);
        // The screen takes fire only after 10 frames, so a press left over from the battle does
        // not skip it.
        if (++overTime > 40 || overTime > 10 && input.isNewlyPressed(32 | 262144)) {
            battle.reset();
            // A null camera makes the next frame call newGame. flags is not cleared, so bought
            // extras outlast a game over.
            camera = null;
            actors.clear();
            npcs.clear();
            itemList.clear();
            equipmentList.clear();
            variables.clear();
            worldState = new World();
            switches = new boolean[32];
            enabled = new boolean[32];
            scriptFlag = false;
            mapName = prevMapName = "";
            gameMode = 0;
            // The new game fades in from black over 16 frames, held so scripts wait for it.
            startTransition(16, 0, 0, true);
        }
    }

    // Party menu, and the screens scripts open.

    /** The heroes (Hero2) the party menu lists. */
    public static ObjectList party = new ObjectList();
    /** The party menu's tab labels (items, equipment, skills) and the tabbed list's (items, then equipment categories 1-3). */
    private static final String[] PARTY_TABS = {"\u7269\u54c1", "\u88c5\u5907", "\u6280\u80fd"}, LIST_TABS = {"\u7269\u54c1", "\u6b66\u5668", "\u9632\u5177", "\u9970\u54c1"};
    /** Text palettes on the light panels: the marked row, and a disabled tab (textColors: the rest). */
    private static final int[] MARKED = {0, 0xC04000, 0, 0xFFE9A0, 0, 0xFFFEF0}, GREYED = {0, 0xA09080, 0, 0xFFFEF0, 0, 0xFFFEF0};
    private static final String[] STAT_NAMES = {"\u751f\u547d", "\u6cd5\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u901f\u5ea6"};
    /** The party menu: page 0 closed, 1 a hero and a tab are chosen, 2 a row of the tab's list is chosen; partyNote is the last result. */
    private int partyPage, partyTab;
    private ObjectList partyRows;
    private String partyNote = "";
    /** The panel scene's choices: dialogue text ids, laid out a slot each. */
    private RichTextLayout[] choices;
    private int subTime;

    /** The tables the menu reads, and the party of the hero. */
    private void setupParty() {
        party.clear();
        party.add(hero);
        party.pageSize = 4;
        panelImage = uiImage;
    }

    /** The name of an item (ids 100-199: equipment) or, for kind 1, of a skill. */
    private static String nameOf(int id, int kind) {
        return kind == 1 ? skillTable.getName(id) : id >= 100 && id < 200 ? equipmentTable.getLabel(id) : itemTable.getName(id);
    }

    /** The left soft key opens the party menu on the field; true while it is open. */
    private boolean partyMenu(Graphics g) {
        if (partyPage == 0) {
            if (!input.isNewlyPressed(4096))
                return false;
            partyPage = 1;
            partyTab = 0;
            partyNote = "";
            party.selected = 0;
            input.reset();
        }
        Hero2 h = (Hero2) party.get(party.selected);
        boolean up = input.isNewlyPressed(4 | 16384), down = input.isNewlyPressed(256 | 131072);
        if (partyPage == 1) {
            if (up || down)
                GameUtil.moveCursor(party, up, true, 0);
            // Left adds 2 mod 3, which is back one, so tab 0 goes to 2. Right adds 1.
            if (input.isNewlyPressed(16 | 32768 | 64 | 65536))
                partyTab = (partyTab + (input.isNewlyPressed(16 | 32768) ? 2 : 1)) % 3;
            // Rows are rebuilt every frame of page 1, and showRows puts the window and the mark
            // back at the top, so page 1 always lists from the first row.
            partyRows = partyTab == 0 ? itemList : partyTab == 1 ? equipmentList : skillRows(h);
            showRows(partyRows);
            if (input.isNewlyPressed(32 | 262144) && partyRows.size() > 0)
                partyPage = 2;
            else if (input.isNewlyPressed(8192))
                partyPage = 0;
        } else {
            if (up || down)
                GameUtil.moveCursor(partyRows, up, true, 0);
            if (input.isNewlyPressed(32 | 262144))
                partyNote = useRow(h, (int[]) partyRows.get(partyRows.selected));
            // A list used up back to empty returns to page 1.
            if (partyRows.size() == 0 || input.isNewlyPressed(8192))
                partyPage = 1;
        }
        drawParty(g, h);
        return true;
    }

    /** Every skill of the table as {id, level, index in the hero's list or -1}. */
    private static ObjectList skillRows(Hero2 h) {
        ObjectList rows = new ObjectList();
        for (int i = 0; i < skillTable.data.length / skillTable.stride; i++) {
            int id = skillTable.data[i * skillTable.stride], at = -1;
            for (int k = 0; k < h.skillList.size(); k++)
                if (((int[]) h.skillList.get(k))[0] == id)
                    at = k;
            rows.add(new int[] {id, at < 0 ? 0 : ((int[]) h.skillList.get(at))[1], at});
        }
        return rows;
    }

    /** What choosing row does to hero h, said before it is done (the equipment's stat change, the skill's cost). */
    private String preview(Hero2 h, int[] row) {
        if (partyTab == 0)
            return itemTable.getDescription(row[0]);
        if (partyTab == 1) {
            if (!mayWear(h, row[0]))
                return "\u4e0d\u80fd\u88c5\u5907";
            return statText(equipmentTable.getStatDelta(row[0], h.getEquipped(equipmentTable.getSlot(row[0]))));
        }
        if (!mayTrain(row))
            return "\u4e0d\u80fd\u4fee\u70bc";
        return "\u7ecf\u9a8c " + skillCost(h, row) + "/" + h.exp;
    }

    /** A stat change as "生命+5 攻击+2", unchanged stats left out. */
    private static String statText(int[] d) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < d.length; i++)
            if (d[i] != 0)
                b.append(STAT_NAMES[i]).append(d[i] > 0 ? "+" : "").append(d[i]).append(' ');
        return b.toString();
    }

    /** Whether h may wear equipment id: one of its wearers, at its level or above (ScriptTable.isAvailable). */
    private static boolean mayWear(Hero2 h, int id) {
        return equipmentTable.isAvailable(h, id, true);
    }

    /** Whether skill row may be trained: below level 10, and not locked (Hero2.trainSkill). */
    private static boolean mayTrain(int[] row) {
        return row[1] < 10 && !skillTable.isLocked(row[0]);
    }

    /** The exp that takes skill row to its next level: calcExpCost less what it holds. */
    private static int skillCost(Hero2 h, int[] row) {
        // A skill not yet learned takes the next free index, size(). It holds no exp yet.
        int index = row[2] < 0 ? h.skillList.size() : row[2], held = row[2] < 0 ? 0 : ((int[]) h.skillList.get(index))[2];
        // The cost never drops below 0. A cost of 120 with 30 held gives 90.
        return Math.max(0, skillTable.calcExpCost(index, row[0], row[1]) - held);
    }

    /** Uses item row on h, or wears equipment row (the worn piece back into the bag), or trains skill row; the result. */
    private String useRow(Hero2 h, int[] row) {
        if (partyTab == 0) {
            itemTable.runEvent(row[0], h);
            takeOne(itemList, row);
            return h.name + "\u4f7f\u7528\u4e86" + nameOf(row[0], 0);
        }
        String said = preview(h, row);
        if (partyTab == 1) {
            if (!mayWear(h, row[0]))
                return said;
            int worn = h.getEquipped(equipmentTable.getSlot(row[0]));
            equipmentTable.applyTo(row[0], h);
            // worn below 0 means the slot was empty. The old piece goes back into the bag before
            // the new one leaves it.
            if (worn >= 0)
                addToBag(worn, 1);
            takeOne(equipmentList, row);
            return h.name + "\u88c5\u5907\u4e86" + nameOf(row[0], 0);
        }
        // The cost is taken before addSkill, with index size(), which is the index the new skill
        // then gets as the last row.
        int cost = skillCost(h, row);
        if (!mayTrain(row))
            return said;
        if (h.exp < cost)
            return "\u7ecf\u9a8c\u4e0d\u8db3";
        if (row[2] < 0)
            h.addSkill(row[0], 0, 0);
        int index = row[2] < 0 ? h.skillList.size() - 1 : row[2];
        h.exp -= cost;
        h.trainSkill(index, cost);
        String[] up = h.checkLevelUps();
        // The row is updated in place so the menu shows the new level without a rebuild.
        row[1] = ((int[]) h.skillList.get(index))[1];
        row[2] = index;
        // up holds one entry per skill index; null there means no level-up, and the preview is
        // shown.
        return up[index] == null ? said : up[index];
    }

    /** One of bag row used: a row used up goes, and the window shows the first rows again. */
    private static void takeOne(ObjectList bag, int[] row) {
        // A row whose count reaches 0 leaves the bag.
        if (--row[1] <= 0)
            bag.remove(row);
        showRows(bag);
    }

    /** A list window of six rows from the first, the first marked. */
    private static void showRows(ObjectList list) {
        list.pageSize = 6;
        list.selected = list.firstShown = 0;
        // An empty list gets a lastShown of -1, so no row is drawn.
        list.lastShown = Math.min(5, list.size() - 1);
    }

    /** The party menu: the heroes with level, HP and MP (the chosen one marked), the tabs, the chosen tab's list, the preview and the result. */
    private void drawParty(Graphics g, Hero2 h) {
        drawPanel(uiImage, 8, 8, 224, 304);
        for (int i = 0; i < party.size(); i++) {
            Hero2 p = (Hero2) party.get(i);
            int[] style = i == party.selected ? MARKED : textColors;
            drawString(g, p.name + " Lv" + p.level, 20, 20 + i * 50, (byte) 0, style, false, Graphics.TOP | Graphics.LEFT);
            drawString(g, "EXP " + p.exp, 220, 20 + i * 50, (byte) 0, textColors, false, Graphics.TOP | Graphics.RIGHT);
            drawString(g, "HP " + p.hp + "/" + p.maxHp, 20, 36 + i * 50, (byte) 0, textColors, false, Graphics.TOP | Graphics.LEFT);
            drawString(g, "MP " + p.mp + "/" + p.maxMp, 20, 52 + i * 50, (byte) 0, textColors, false, Graphics.TOP | Graphics.LEFT);
        }
        // Each hero takes 50 px from y 20. With one hero the tabs are at 74 and the rows start at
        // 96, 18 px apart.
        int y = 24 + party.size() * 50;
        for (int t = 0; t < 3; t++)
            drawString(g, PARTY_TABS[t], 50 + t * 70, y, (byte) 0, t == partyTab ? MARKED : textColors, false, Graphics.TOP | Graphics.HCENTER);
        ObjectList rows = partyRows;
        for (int i = rows.firstShown; i <= rows.lastShown && i < rows.size(); i++) {
            int[] row = (int[]) rows.get(i);
            int[] style = partyPage == 2 && i == rows.selected ? MARKED : textColors;
            drawString(g, nameOf(row[0], partyTab == 2 ? 1 : 0), 30, y + 22 + (i - rows.firstShown) * 18, (byte) 0, style, false, Graphics.TOP | Graphics.LEFT);
            drawString(g, partyTab == 2 ? "Lv" + row[1] : "" + row[1], 210, y + 22 + (i - rows.firstShown) * 18, (byte) 0, style, false, Graphics.TOP | Graphics.RIGHT);
        }
        if (partyPage == 2)
            drawLines(g, preview(h, (int[]) rows.get(rows.selected)), 20, 248, 200, textColors);
        drawLines(g, partyNote, 20, 282, 200, MARKED);
    }

    /** The tabbed list's (GameController.setTitle) goods list n: the rows n, id, count of /script/list.txt as {id, count}. */
    public static ObjectList loadGoods(int n) {
        ObjectList goods = new ObjectList();
        short[][] rows = GameUtil.readShortRows("/script/list.txt");
        for (int i = 0; i < rows.length; i++)
            if (rows[i][0] == n)
                goods.add(new int[] {rows[i][1], rows[i][2]});
        return goods;
    }

    /** Tab tab of goods: 0 the items, 1-3 the equipment of that category (ScriptTable.getCategory). */
    public static ObjectList goodsOfTab(int tab, ObjectList goods) {
        ObjectList rows = new ObjectList();
        for (int i = 0; i < goods.size(); i++) {
            int id = ((int[]) goods.get(i))[0];
            if (id >= 100 && id < 200 ? equipmentTable.getCategory(id) == tab : tab == 0)
                rows.add(goods.get(i));
        }
        return rows;
    }

    /** The tabbed list opens on its first tab, its hint hidden. */
    public void resetGoodsList() {
        selectedTab = 0;
        blinkPhase = 0;
        showHint = false;
    }

    /** The list takes no key that was down when it opened. */
    public static void beginGoodsList() {
        input.reset();
    }

    /** The list closed: nor does the field take the key that closed it. */
    public static void endGoodsList() {
        input.reset();
        MainMidlet.theGame.goodsList = null;
    }

    /** Whether a hero of the party may have the marked goods: any item, equipment that one of them may wear. */
    public static boolean canPartyUseMarked() {
        ObjectList list = MainMidlet.theGame.goodsList;
        int id = ((int[]) list.get(list.selected))[0];
        for (int i = 0; i < party.size(); i++)
            if (id < 100 || id >= 200 || mayWear((Hero2) party.get(i), id))
                return true;
        return false;
    }

    /** A panel at (x, y), w x h: a light round box, its frame, the corners of image (layoutTable rows 26-29). */
    public void drawPanel(Image image, int x, int y, int w, int h) {
        Graphics g = graphics;
        GameUtil.fillRoundRect(g, x, y, w, h, 0xFFFEF0);
        GameUtil.drawImageRegion(g, image, x + 4, y + 4, layoutTable[26]);
        GameUtil.drawImageRegion(g, image, x + w - 4 - layoutTable[27][2], y + 4, layoutTable[27]);
        GameUtil.drawImageRegion(g, image, x + 4, y + h - 4 - layoutTable[28][3], layoutTable[28]);
        GameUtil.drawImageRegion(g, image, x + w - 4 - layoutTable[29][2], y + h - 4 - layoutTable[29][3], layoutTable[29]);
        drawFrame(g, x, y, w, h);
    }

    /**
     * The tabbed list in the panel at (x, y), w x h: the four tabs (a disabled one greyed), the rows of
     * list in its window, gap px apart, the marked one named in the title style, and, as showHint says,
     * the marked goods' description (equipment: its stat change) or that no hero may wear it; rows outside top..bottom are not drawn.
     */
    public void drawGoodsList(Image image, int x, int y, int w, int h, ObjectList list, int gap, int top, int bottom) {
        Graphics g = graphics;
        // The tabs are centred at 1/8, 3/8, 5/8 and 7/8 of w. With w 224 those are 28, 84, 140 and
        // 196.
        for (int t = 0; t < 4; t++)
            drawString(g, LIST_TABS[t], x + w * (2 * t + 1) / 8, y + 10, (byte) 0, t == selectedTab ? MARKED : tabEnabled[t] ? textColors : GREYED, false, Graphics.TOP | Graphics.HCENTER);
        int step = font.getLineHeight() + gap, rowY = y + 34;
        for (int i = list.firstShown; i <= list.lastShown; i++, rowY += step) {
            int[] row = (int[]) list.get(i);
            // Rows outside top..bottom are skipped but still take their step, so the rows after
            // them keep their places.
            if (rowY < top || rowY + step > bottom)
                continue;
            int[] style = i == list.selected ? MARKED : textColors;
            drawString(g, nameOf(row[0], 0), x + 20, rowY, (byte) 0, style, false, Graphics.TOP | Graphics.LEFT);
            drawString(g, "" + row[1], x + w - 20, rowY, (byte) 0, style, false, Graphics.TOP | Graphics.RIGHT);
        }
        int id = ((int[]) list.get(list.selected))[0];
        String hint = !showHint ? "\u4e0d\u80fd\u88c5\u5907" : id >= 100 && id < 200 ? statText(equipmentTable.getStatDelta(id, -1)) : itemTable.getDescription(id);
        drawLines(g, hint, x + 20, y + h - 44, w - 40, textColors);
    }

    /** s from (x, y) in lines at most w px wide, each broken after its last space that fits, or else after its last glyph that does: the font draws unclipped. */
    private static void drawLines(Graphics g, String s, int x, int y, int w, int[] palette) {
        // Each line keeps its trailing space and the rest starts after it.
        for (int n; s.length() > 0; s = s.substring(n), y += font.getLineHeight() + 2) {
            // The search for a space starts before the last kept glyph, so every try makes the
            // line shorter. A space at 0 is never a break, and without one the line loses one
            // glyph at a time.
            for (n = s.length(); font.measureWidth(s.substring(0, n), (byte) 0) > w; )
                n = s.lastIndexOf(' ', n - 2) > 0 ? s.lastIndexOf(' ', n - 2) + 1 : n - 1;
            drawString(g, s.substring(0, n), x, y, (byte) 0, palette, false, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The tabbed list's keys: up and down move the mark, left and right go to the next enabled tab, fire puts the marked goods in the bag and closes, the right soft key closes. */
    public void updateMenu() {
        ObjectList list = goodsList;
        if (input.isNewlyPressed(4 | 16384 | 256 | 131072))
            GameUtil.moveCursor(list, input.isNewlyPressed(4 | 16384), true, 0);
        if (input.isNewlyPressed(16 | 32768 | 64 | 65536)) {
            // Left adds 3 mod 4, which is back one. Disabled tabs are passed over, so at least one
            // tab has to be enabled.
            int step = input.isNewlyPressed(16 | 32768) ? 3 : 1;
            do
                selectedTab = (selectedTab + step) % 4;
            while (!tabEnabled[selectedTab]);
            goodsList = goodsOfTab(selectedTab, controller.goods);
            showRows(goodsList);
        } else if (input.isNewlyPressed(32 | 262144)) {
            int[] row = (int[]) list.get(list.selected);
            addToBag(row[0], row[1]);
            menuOpen = false;
        } else if (input.isNewlyPressed(8192))
            menuOpen = false;
    }

    /** The panel scene (GameController.applyItems): choice i is dialogue text script[i], laid out a slot each. */
    public void startScene(int[] textIds) {
        choices = new RichTextLayout[textIds.length];
        for (int i = 0; i < textIds.length; i++) {
            choices[i] = createTextSlot(true);
            layoutPages(dialogPath, choices[i], 3, textIds[i], 133, 20);
            choices[i].setColor(0, 0x5A2D0C);
        }
        input.reset();
    }

    /** The choices, a row each from (x, y), the one at itemCursor marked; up and down move it; fire chooses it (eventId, from 1): true then. */
    public boolean updateChoices(Image image, int x, int y, int w, int h) {
        // Up adds length - 1, which is back one with wrapping. eventId counts from 1, so 0, which
        // clearEventId sets, stays no choice.
        if (input.isNewlyPressed(4 | 16384 | 256 | 131072))
            itemCursor = (itemCursor + (input.isNewlyPressed(4 | 16384) ? choices.length - 1 : 1)) % choices.length;
        for (int i = 0; i < choices.length; i++) {
            if (i == itemCursor)
                GameUtil.fillRect(graphics, x, y + i * 24, w, 22, GameConfig.PAUSEMENU_COLORS[0]);
            drawText(graphics, choices[i], 0, x + 8, y + i * 24 + 4, 0);
        }
        if (!input.isNewlyPressed(32 | 262144))
            return false;
        eventId = itemCursor + 1;
        return true;
    }

    /**
     * The sub-game of SceneController.applyValues (mode 4): a mark runs to and fro along a 200 px bar,
     * args[0] px a frame; fire stops it, and switch flags[0] says whether it stopped in [args[1], args[2]).
     * The script's isDone then holds.
     */
    private void subGame(Graphics g) {
        int[] a = screen.scriptArgs;
        // The mark moves to and fro over 400 steps a cycle. With a[0] 6 and frame 40, 240 folds to
        // 160.
        int x = subTime++ * a[0] % 400;
        x = x > 200 ? 400 - x : x;
        drawPanel(uiImage, 10, 120, 220, 70);
        GameUtil.fillRect(g, 20, 150, 200, 12, GameConfig.PAUSEMENU_COLORS[0]);
        GameUtil.fillRect(g, 20 + a[1], 150, a[2] - a[1], 12, GameConfig.accentColor);
        GameUtil.fillRect(g, 18 + x, 144, 4, 24, 0x5A2D0C);
        if (input.isNewlyPressed(32 | 262144)) {
            // The switch number counts from 1, as scripts write it. The range includes a[1] and
            // excludes a[2].
            switches[screen.scriptFlags[0] - 1] = x >= a[1] && x < a[2];
            subTime = 0;
            gameMode = 0;
            screen.scriptDone = true;
            input.reset();
        }
    }

    // System menu: purchases, load and save, music, exit.

    /**
     * The extra each entry of GameConfig.menuLabels buys (hasFlag's bit), -1 for no purchase: 正版激活 lifts
     * the level-20 cap (6), 加倍经验 doubles skill training (2), 加倍掉率 the multiplier of extra 3.
     */
    public static final int[] EXTRAS = {6, 1, 2, 3, 4, -1, -1, -1, 8};
    /** The RecordStore of the saved game: one record, the save's name and then the game. */
    public static final String SAVE_STORE = "dream";
    /** The system menu is open; a message of the game shows (SceneController's popup). */
    public boolean systemOpen, messageShown;
    /** The menu's cursor, and the extra the purchase prompt offers (-1: no prompt). */
    public int systemCursor, offered = -1;

    /** One field frame of the system menu, which the right soft key opens and closes; true while it holds the field. */
    private boolean systemMenu(Graphics g) {
        if (!systemOpen && offered < 0 && !messageShown) {
            if (!input.isNewlyPressed(8192))
                return false;
            systemOpen = true;
            systemCursor = 0;
            input.reset();
        }
        if (systemOpen)
            drawSystemMenu(g);
        // While a prompt or a message shows, menu keys are not read, but the field stays held.
        if (!checkButton(panelImage, buttonMask) || !systemOpen)
            return true;
        // Adding length - 1 mod 9 moves the cursor up one and wraps from the first entry to the
        // last.
        if (input.isNewlyPressed(16384 | 4))
            systemCursor = (systemCursor + EXTRAS.length - 1) % EXTRAS.length;
        else if (input.isNewlyPressed(131072 | 256))
            systemCursor = (systemCursor + 1) % EXTRAS.length;
        else if (input.isNewlyPressed(8192))
            systemOpen = false;
        else if (input.isNewlyPressed(32 | 4096))
            choose(systemCursor);
        return true;
    }

    /** The nine entries in GameConfig's order and colours, the marked one lit; the soft keys' labels at the corners. */
    private void drawSystemMenu(Graphics g) {
        // The menu is centred on y 160. With a 12 px line, h is 20 and top is 160 - 90 = 70.
        int h = font.getLineHeight() + 8, top = 160 - h * EXTRAS.length / 2;
        g.setClip(0, 0, 240, 320);
        GameUtil.fillRect(g, 60, top - 6, 120, h * EXTRAS.length + 12, GameConfig.PAUSEMENU_COLORS[0]);
        drawBorder(g, 60, top - 6, 120, h * EXTRAS.length + 12);
        for (int i = 0; i < EXTRAS.length; i++) {
            GameUtil.fillRect(g, 66, top + i * h + 1, 108, h - 2, GameConfig.PAUSEMENU_COLORS[i == systemCursor ? 2 : 1]);
            String label = GameConfig.menuLabels[i] + (i != 6 ? "" : soundOn ? " \u5f00" : " \u5173");
            drawString(g, label, 120, top + i * h + 4, (byte) 0, textColors, false, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys(g);
    }

    private void drawSoftKeys(Graphics g) {
        drawString(g, GameConfig.primaryLabel, 4, 316, (byte) 0, textColors, false, Graphics.LEFT | Graphics.BOTTOM);
        drawString(g, GameConfig.tertiaryLabel, 236, 316, (byte) 0, textColors, false, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /** Entry i: a purchase prompt, loading the saved game, music on or off, or the end of the game. */
    private void choose(int i) {
        // Entries with no extra are 5 (load), 6 (music) and 7 (exit).
        if (EXTRAS[i] >= 0)
            unlock(EXTRAS[i]);
        else if (i == 5)
            loadGameSave(null);
        else if (i == 6) {
            // Music is stopped and then resumed, so turning it off silences it, and turning it on
            // plays the last track, or the first of GameConfig's if none was asked for.
            soundOn = !soundOn;
            stopMusic();
            if (musicPath == null)
                musicPath = GameConfig.musicPaths[0];
            resumeMusic();
        } else
            MainMidlet.instance.destroyApp(true);
    }

    /** The purchase prompt for extra n (a script's unlock, or the menu); an extra bought already is said so. */
    public void unlock(int n) {
        // The mask lets fire and the left soft key order, and the right soft key cancel.
        buttonMask = 32 | 4096 | 8192;
        if (hasFlag(n))
            say(extraName(n) + "\u5df2\u5f00\u542f");
        else
            offered = n;
    }

    /**
     * One frame of the purchase prompt and then of the message that answers it (a script's isGameOver waits on
     * it): of the keys in mask, fire or the left soft key orders the extra through the billing, the right soft
     * key cancels; image, where there is one, is drawn behind the prompt. True once both have closed.
     */
    public boolean checkButton(Image image, int mask) {
        // While the message shows, this is false. The frame the popup closes clears messageShown
        // and returns true.
        if (messageShown)
            return !(messageShown = !screen.isDirty());
        if (offered < 0)
            return true;
        Graphics g = graphics;
        g.setClip(0, 0, 240, 320);
        GameUtil.fillRect(g, 30, 135, 180, 50, GameConfig.PAUSEMENU_COLORS[2]);
        if (image != null)
            g.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        drawBorder(g, 30, 135, 180, 50);
        drawString(g, GameConfig.secondaryLabel + extraName(offered) + "\uff1f", 120, 154, (byte) 0, textColors, false, Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(g);
        // Only keys in mask count. The extra's bit is set only when the billing order returns
        // true. Either way a message says whether it is on.
        if (input.isNewlyPressed(mask & (32 | 4096))) {
            if (billing.Billing.order(offered))
                flags |= 1 << offered;
            say(hasFlag(offered) ? extraName(offered) + "\u5df2\u5f00\u542f" : GameConfig.secondaryLabel + "\u5931\u8d25\uff0c" + extraName(offered) + "\u672a\u5f00\u542f");
            offered = -1;
        } else if (input.isNewlyPressed(mask & 8192))
            offered = -1;
        // Keys are reset every frame of the prompt, so none reaches the menu or the field behind
        // it.
        input.reset();
        return false;
    }

    /** The menu label of extra n. */
    private static String extraName(int n) {
        for (int i = 0; i < EXTRAS.length; i++)
            if (EXTRAS[i] == n)
                return GameConfig.menuLabels[i];
        return "";
    }

    /** Shows the game's message s in SceneController's popup until a key or its time closes it. */
    private void say(String s) {
        screen.showDialogText(s, 40, false);
        messageShown = true;
    }

    /** Plays the track last asked for again while music is on (on resume, and when music is turned on). */
    private void resumeMusic() {
        if (soundOn && music == null && musicPath != null) {
            playMusic(musicPath, true);
            startMusic();
        }
    }

    /** Saves the game as name in the RecordStore: the party, the bags, the map and the hero's place, every map's StateTable, switches and variables. */
    public void saveGame(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The name comes first so loadGameSave can check it before reading the rest.
            // Everything after it must be read back in the order it is written here.
            out.writeUTF(name);
            out.writeUTF(worldState.currentMap);
            Hero2 h = hero;
            writeRow(out, new int[] {h.screenX, h.screenY, h.facing, h.level, h.exp, h.maxHp, h.hp, h.maxMp, h.mp,
                    h.attackStat, h.defenseStat, h.speedStat, h.element, h.equipment[0], h.equipment[1], h.equipment[2]});
            // Each list is written as its size followed by rows of length and ints. loadGameSave
            // clears and refills these same lists in this order.
            ObjectList[] lists = {h.skillList, itemList, equipmentList, worldState.events};
            for (int i = 0; i < lists.length; i++) {
                out.writeInt(lists[i].size());
                for (int k = 0; k < lists[i].size(); k++)
                    writeRow(out, (int[]) lists[i].get(k));
            }
            out.writeInt(worldState.stateTables.size());
            for (int i = 0; i < worldState.stateTables.size(); i++)
                ((StateTable) worldState.stateTables.get(i)).save(out);
            for (int i = 0; i < switches.length; i++) {
                out.writeBoolean(switches[i]);
                out.writeBoolean(enabled[i]);
            }
            out.writeBoolean(scriptFlag);
            out.writeInt(variables.size());
            for (Enumeration e = variables.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                out.writeInt(((Integer) variables.get(key)).intValue());
            }
            byte[] b = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            // The store holds a single record. The first save adds it as record 1, the first id a
            // RecordStore gives, and later saves overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(b, 0, b.length);
            else
                store.setRecord(1, b, 0, b.length);
            store.closeRecordStore();
        } catch (Exception e) {
            say("\u8fdb\u5ea6\u672a\u80fd\u4fdd\u5b58");
        }
    }

    private static void writeRow(DataOutputStream out, int[] row) throws IOException {
        out.writeInt(row.length);
        for (int i = 0; i < row.length; i++)
            out.writeInt(row[i]);
    }

    private static int[] readRow(DataInputStream in) throws IOException {
        int[] row = new int[in.readInt()];
        for (int i = 0; i < row.length; i++)
            row[i] = in.readInt();
        return row;
    }

    /** Loads the saved game named name (null: whatever is saved) onto its map, as saveGame wrote it; none: the game says so. */
    public void loadGameSave(String name) {
        byte[] b = null;
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() > 0)
                b = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b == null ? new byte[0] : b));
            String saved = b == null ? null : in.readUTF();
            // A null name takes any saved game. No record, or a different name, loads nothing.
            if (saved == null || name != null && !name.equals(saved)) {
                say("\u6ca1\u6709\u8fdb\u5ea6");
                return;
            }
            String map = in.readUTF();
            int[] v = readRow(in);
            Hero2 h = hero;
            h.level = v[3];
            h.exp = v[4];
            h.maxHp = v[5];
            h.hp = v[6];
            h.maxMp = v[7];
            h.mp = v[8];
            h.attackStat = v[9];
            h.defenseStat = v[10];
            h.speedStat = v[11];
            h.element = v[12];
            System.arraycopy(v, 13, h.equipment, 0, 3);
            ObjectList[] lists = {h.skillList, itemList, equipmentList, worldState.events};
            for (int i = 0; i < lists.length; i++) {
                lists[i].clear();
                for (int k = in.readInt(); k > 0; k--)
                    lists[i].add(readRow(in));
            }
            worldState.stateTables.clear();
            for (int k = in.readInt(); k > 0; k--) {
                // Each table's name is read as a byte count and then that many chars before load,
                // so StateTable.save has to write it that way.
                char[] c = new char[in.readByte()];
                for (int i = 0; i < c.length; i++)
                    c[i] = in.readChar();
                StateTable t = new StateTable(new String(c));
                t.load(in);
                worldState.stateTables.add(t);
            }
            for (int i = 0; i < switches.length; i++) {
                switches[i] = in.readBoolean();
                enabled[i] = in.readBoolean();
            }
            scriptFlag = in.readBoolean();
            variables.clear();
            for (int k = in.readInt(); k > 0; k--)
                variables.put(in.readUTF(), new Integer(in.readInt()));
            saveName = saved;
            systemOpen = false;
            // The hero's facing and place are set after the map calls, so they land on the map
            // those calls bring up. Entries 0 and 1 of the saved row are pixels.
            controller.showMessage(map);
            prevMapName = "";
            controller.playSound(map);
            // Entries 13-15 of the saved row are the three equipment slots, copied above. The hero
            // row's layout is the one saveGame writes.
            h.facing = v[2];
            setPosition(v[0], v[1]);
        } catch (Exception e) {
            say("\u6ca1\u6709\u8fdb\u5ea6");

        }
    }

    // Battle: tables, party and bag, and the drawing helpers the battle uses.

    /** The item table the battle reads names, steps and values from (/script/item). */
    public static EventScript itemTable;
    /** The battle's on-screen flag checks (the boss pattern); getState gives 0 set, 1 clear. */
    public static StateTable eventFlags = new StateTable("battle");
    /** Shown and queued popup messages, drawn over the frame. */
    public static Popup messageBox = new Popup();
    public static Image messageIcon, blankImage, fontImage, starImage;
    /** The digits 0-9 of fontImage, 6 px apart. */
    public static short[][] fontOffsets = new short[10][];
    /** The list panels' titles: regions of uiImage (layoutTable rows 30-32), set with layoutTable. */
    public static short[][] titleRects = {null, null, null};
    /** The battle's ui.j10 animation: the command ring's arrows. */
    public static Animator uiPanel;
    /** Music and sound: one player; soundId is the command ring's sound. */
    public static Sound soundPlayer = new Sound();
    public static int soundId = 1;
    /** 2: the status panel stays hidden through an auto battle. */
    public static int battleMode;
    /** Bought extras the battle's break command and its save need; no purchase, no command. */
    public static boolean menuAvailable;
    public boolean saveAllowed;
    /** The script a scripted battle runs, and the battle state it runs in (11: the break skill). */
    public static String battleScript;
    public static int gameState;
    /** Whether the battle is drawn while a transition holds the game. */
    public static boolean keepDrawing;
    /** The summon of enemy type 3009: enemy 2072's sprite, record and name. */
    public String summonSprite, summonName;
    public short[] summonRecord;
    /** Text palettes {dir, colour} for body, outline and background. */
    public int[] nameStyle = {0, 0xFFFFFF, 0, 0x5A2D0C, 0, 0};
    public int[] messageStyle = {0, 0xFFFFFF, 0, 0x000000, 0, 0};
    public int[] resultStyle = {0, 0x5A2D0C, 0, 0xFFE9A0, 0, 0};
    public int[] dodgeStyle = {0, 0xFFFFFF, 0, 0x0079C5, 0, 0};

    static {
        // Digit d sits at x = d * 6 in fontImage, 6 x 11 px, so 7 is at x 42.
        for (int d = 0; d < 10; d++)
            fontOffsets[d] = new short[] {(short) (d * 6), 0, 6, 11};
    }

    /** Loads the enemy tables and the battle's item and skill tables. */
    private void loadBattleTables() {
        enemyTable = GameUtil.readShortArray("/script/enemy");
        enemyNames = GameUtil.readStringGrid("/script/enemy_des.txt");
        dropTable = GameUtil.readShortArray("/script/drop");
        expTable = GameUtil.readShortArray("/script/exp");
        equipmentTable = new ScriptTable("equipment");
        itemTable = new EventScript("item");
        skillTable = new ScriptData("skill");
        for (int i = 0; i < titleRects.length; i++)
            titleRects[i] = layoutTable[30 + i];
        summonRecord = enemyRecord(2072);
        if (summonRecord != null) {
            summonSprite = "/enemy/" + getEnemySprite(2072, 0) + ".j10";
            summonName = new Enemy(2072).name;
        }
    }

    /** The 29-short enemyTable record of enemy id, or null. */
    public static short[] enemyRecord(int id) {
        // Records are Enemy.recordSize shorts, id first. The match is copied, so changing it
        // leaves enemyTable as it is.
        for (int i = 0; i + Enemy.recordSize <= enemyTable.length; i += Enemy.recordSize)
            if (enemyTable[i] == id) {
                short[] r = new short[Enemy.recordSize];
                System.arraycopy(enemyTable, i, r, 0, r.length);
                return r;
            }
        return null;
    }

    /** Puts count more of item id in its bag (equipment 100-199, items the rest), in a new row if it has none. */
    public static void addToBag(int id, int count) {
        ObjectList bag = id >= 100 && id < 200 ? equipmentList : itemList;
        for (int i = 0; i < bag.size(); i++) {
            int[] row = (int[]) bag.get(i);
            if (row[0] == id) {
                row[1] += count;
                return;
            }
        }
        bag.add(new int[] {id, count});
    }

    /** Scenes 10 (after the results) and 38 (after an escape) lead back to the field, faded in from black; the monster fought dissolves. */
    public void changeScene(int scene) {
        if (foe != null)
            ((Npc2) foe).update(7);
        foe = null;
        hero.setAnimation(2);
        gameMode = 0;
        // A scripted battle's script goes on (isLocked).
        scriptRunning = scriptBattle.visible;
        BattleAssets.locked = true;
        scriptBattle.visible = menuOpen = scriptBattle.autoBattle = false;
        // The fade in from black lasts 18 frames after an escape and 10 after the results. It is
        // not held, so the field takes keys at once.
        startTransition(scene == 38 ? 18 : 10, 0, 0, false);
    }

    /** Turn 0 is game over: the party fell; the game-over screen shows, then a new game starts on the first map. */
    public void startTurn(int turn) {
        // Only turn 0 ends the game. Other turns change nothing here.
        if (turn == 0) {
            foe = null;
            overTime = 0;
            gameMode = GAME_OVER_MODE;
        }
    }

    /** The frame of a dialog box: a two-pixel border. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x5A2D0C);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Title index (0 status, 1 skills, 2 items) of a list panel: its uiImage region, layoutTable rows 30-32. */
    public static void drawTitle(Graphics g, int index, int x, int y, boolean grey) {
        GameUtil.drawImageRegion(g, uiImage, x, y, titleRects[index]);
        if (grey)
            GameUtil.fillRectAlpha(g, x, y, titleRects[index][2], titleRects[index][3], 0x808080, 127);
    }

    /** The soft-key bar: its button (layoutTable row 38) with label 2 cancel, else confirm. */
    public static void drawCommandBar(Graphics g, int x, int y, int label) {
        GameUtil.drawImageRegion(g, uiImage, x, y, layoutTable[38]);
        drawString(g, label == 2 ? GameConfig.tertiaryLabel : GameConfig.primaryLabel, x + layoutTable[38][2] / 2, y,
                (byte) 0, new int[] {0, 0xFFFEF0, 0, 0x5A2D0C, 0, 0}, false,
                Graphics.TOP | Graphics.HCENTER);
    }

    /** A line across a list panel, centred on x. */
    public static void drawDivider(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x5A2D0C);
        g.drawLine(x - 60, y, x + 60, y);
    }

    /** n in the font, led by zeros to width digits, horizontally anchored at x (TOP added): colour on its inverse (outline, and the background an opaque draw fills). */
    public static void drawValue(Graphics g, int n, int x, int y, byte style, byte width, int anchor, boolean outline, int color) {
        // The outline and background take the inverse colour: 0xFFFFFF becomes 0x000000 and
        // 0x0079C5 becomes 0xFF863A.
        drawString(g, zeroPad(n, width), x, y, style, new int[] {0, color, 0, color ^ 0xFFFFFF, 0, color ^ 0xFFFFFF}, outline, anchor | Graphics.TOP);
    }

    /** "value/max", as drawValue draws a number. */
    public void drawFraction(int value, int max, Graphics g, int x, int y, byte style, int anchor, boolean outline, int color) {
        drawString(g, value + "/" + max, x, y, style, new int[] {0, color, 0, color ^ 0xFFFFFF, 0, color ^ 0xFFFFFF}, outline, anchor | Graphics.TOP);
    }

    /** The gold won, in a result panel's row. */
    public void drawGold(Graphics g, int x, int y, int gold) {
        drawString(g, "\u91d1\u94b1 " + gold, x, y, (byte) 4, nameStyle, false, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A list panel's rows from y down to bottom, a row a line: list 1 holds skills {id, level},
     * else items {id, count}; the row at selected is marked. Names are centred on x, counts at x + w.
     */
    public void drawItemList(Graphics g, ObjectList list, int kind, int x, int y, int w, int top, int bottom) {
        int step = font.getLineHeight() + 4;
        // Rows above top are skipped but move y on. Drawing stops at the first row that would pass
        // bottom.
        for (int i = list.firstShown; i < list.size() && y + step <= bottom; i++, y += step) {
            int[] row = (int[]) list.get(i);
            if (y < top)
                continue;
            String name = kind == 1 ? skillTable.getName(row[0]) : itemTable.getName(row[0]);
            // Kind 4 never marks a row.
            int[] style = i == list.selected && kind != 4 ? nameStyle : resultStyle;
            drawString(g, name, x, y, (byte) 4, style, false, Graphics.TOP | Graphics.HCENTER);
            drawString(g, "" + row[1], x + w, y, (byte) 4, style, false, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Popup messages: one shown for its frames, the rest queued behind it. */
    public static final class Popup {
        private final ObjectList queue = new ObjectList();
        public String text;
        public Image icon;
        public int time, x = 120, y = 160;
        public boolean centred = true;

        /** Shows text after icon for time frames at the position move gives. */
        public void show(Image icon, int time, String text) {
            // The text is shown first because that call clears icon.
            show(text, time, false);
            this.icon = icon;
        }

        /** Shows text for time frames, centred on the screen or at the position move gives. */
        public void show(String text, int time, boolean centred) {
            this.text = text;
            this.time = time;
            this.centred = centred;
            icon = null;
        }

        /** The popup's bottom-right corner. */
        public void move(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /** Queues text to show once the shown popup closes. */
        public void add(String text, int time, boolean centred) {
            queue.add(new Object[] {text, new Integer(time), centred ? Boolean.TRUE : Boolean.FALSE});
        }

        /** One frame: the shown popup counts down; a closed one gives way to the next queued. */
        public void flush() {
            if (time > 0)
                time--;
            // The next queued popup shows only once the current one reaches 0, so popups never
            // overlap.
            if (time == 0 && queue.size() > 0) {
                Object[] next = (Object[]) queue.get(0);
                queue.removeAt(0);
                show((String) next[0], ((Integer) next[1]).intValue(), ((Boolean) next[2]).booleanValue());
            }
        }

        public void draw(Graphics g) {
            if (time <= 0 || text == null)
                return;
            // For 60 px of text and no icon, w is 72, and a centred popup's left edge is 120 - 36
            // = 84.
            int w = font.measureWidth(text, (byte) 0) + 12 + (icon == null ? 0 : icon.getWidth() + 4);
            int h = font.getLineHeight() + 8;
            int left = centred ? 120 - w / 2 : x - w, top = centred ? 160 - h / 2 : y - h;
            g.setClip(0, 0, 240, 320);
            GameUtil.fillRectAlpha(g, left, top, w, h, 0, 160);
            drawFrame(g, left, top, w, h);
            if (icon != null)
                g.drawImage(icon, left + 6, top + h / 2, Graphics.LEFT | Graphics.VCENTER);
            drawString(g, text, left + w - 6, top + 4, (byte) 0, new int[] {0, 0xFFFFFF, 0, 0, 0, 0}, false, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** The battle's tracks (/music/sgN.mid, looping) and sound effects (played once), on the game's one music player. */
    public static final class Sound {
        public void playTrack(int n) {
            play(n, true);
        }

        public void playEffect(int n) {
            play(n, false);
        }

        private void play(int n, boolean loop) {
            // Sound shares the one player with the field music, so an effect stops the track.
            // Effects do not loop and are not remembered, so resumeMusic plays the last track.
            playMusic("/music/sg" + n + ".mid", loop);
            startMusic();
        }

        public boolean isStopped() {
            return music == null || music.getState() != Player.STARTED;
        }

        public void stop() {
            stopMusic();
        }
    }
}
