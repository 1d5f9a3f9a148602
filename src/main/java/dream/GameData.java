package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.Animator;
import unnamed.BattleAssets;
import unnamed.Camera;
import unnamed.DisplayControl;
import unnamed.Enemy;
import unnamed.EventScript;
import unnamed.GameObject;
import unnamed.GameUtil;
import unnamed.Hero2;
import unnamed.KeyState;
import unnamed.Npc2;
import unnamed.ObjectList;
import unnamed.RichTextLayout;
import unnamed.ScriptData;
import unnamed.ScriptTable;
import unnamed.TileMap;
import unnamed.StateTable;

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
        if (gameMode == BATTLE_MODE || gameMode == GAME_OVER_MODE)
            fight(g);
        else {
            walk();
            camera.render(g);
            meetMonster();
        }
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
        hitAnimator = new Animator(new TileMap("/UI/bubble.j10"));
        loadBattleTables();
        font = new RichTextLayout("/font/", new String[] {"defaultFont", "default.lf"}, true);
        hero = new Hero2(1001, Camera.tileToPixel(START_TX), Camera.tileToPixel(START_TY), 0);
        hero.setAnimation(2);
        hero.recalcStats();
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

    // Battle: a monster that reaches the hero, the fight, and game over.

    public static final int BATTLE_MODE = 20, GAME_OVER_MODE = 21;
    /** The party's gold; battles add what they win. */
    public static int gold;
    public BattleAssets battle;
    /** The monster being fought; it dissolves once the battle is over. */
    private GameObject foe;
    private int overTime;

    /** A chasing monster within 16 px of the hero starts a battle. */
    private void meetMonster() {
        for (int i = 0; i < actors.size(); i++) {
            GameObject m = (GameObject) actors.get(i);
            if (m.speedX == 15 && !m.active && GameUtil.approxDistance(m.screenX, m.screenY, hero.screenX, hero.screenY) <= 16) {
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
        int row = Math.max(0, camera.indexOfSpawn(m.frameId));
        ObjectList party = new ObjectList(), enemies = new ObjectList();
        party.add(hero);
        hero.setAnimation(3);
        enemies.add(new Enemy(enemyTable[row * Enemy.recordSize]));
        if (battle == null)
            battle = new BattleAssets(this);
        Image field = Image.createImage(240, 320);
        field.getGraphics().drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        battle.setupBattle(field, party, enemies);
        input.reset();
        gameMode = BATTLE_MODE;
    }

    /** One frame of the battle, or of the game-over screen. */
    private void fight(Graphics g) {
        if (gameMode == GAME_OVER_MODE) {
            drawGameOver(g);
            return;
        }
        battle.update(input);
        if (gameMode == BATTLE_MODE)
            battle.paint(g);
    }

    /** "Game over" on black; after 40 frames, or fire after 10, a new game starts. */
    private void drawGameOver(Graphics g) {
        drawString(g, "\u6e38\u620f\u7ed3\u675f", 120, 150, (byte) 0, messageStyle, false, Graphics.TOP | Graphics.HCENTER);
        if (++overTime > 40 || overTime > 10 && input.isNewlyPressed(32 | 262144)) {
            battle.reset();
            camera = null;
            actors.clear();
            npcs.clear();
            itemList.clear();
            gold = 0;
            gameMode = 0;
            startTransition(16, 0, 0, true);
        }
    }

    // Battle: tables, party and bag, and the drawing helpers the battle uses.

    /** The bag: one int[] {id, count} an item; scratch is the chosen row. */
    public static ObjectList itemList = new ObjectList();
    /** The item table the battle reads names, steps and values from (/script/item). */
    public static EventScript emptyScript;
    /** The battle's on-screen flag checks (the boss pattern); getState gives 0 set, 1 clear. */
    public static StateTable eventFlags = new StateTable("battle");
    /** The scene the script commands drive; the battle resets it on leaving. */
    public static DisplayControl screen;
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
    public static String currentScript;
    public static int gameState;
    /** Whether the battle is drawn while a transition holds the game. */
    public static boolean keepDrawing;
    public boolean scriptRunning, scriptDone;
    /** A colour transition: holds the game (scripts and battle wait) while transitioning. */
    public boolean transitioning, pending, fadeIn;
    public int frameIndex, frameTotal, transitionColor;
    /** The summon of enemy type 3009: enemy 2072's sprite, record and name. */
    public String defaultText, defaultBanner;
    public short[] defaultRect;
    /** Text palettes {dir, colour} for body, outline and background. */
    public int[] nameStyle = {0, 0xFFFFFF, 0, 0x5A2D0C, 0, 0};
    public int[] messageStyle = {0, 0xFFFFFF, 0, 0x000000, 0, 0};
    public int[] resultStyle = {0, 0x5A2D0C, 0, 0xFFE9A0, 0, 0};
    public int[] dodgeStyle = {0, 0xFFFFFF, 0, 0x0079C5, 0, 0};

    static {
        for (int d = 0; d < 10; d++)
            fontOffsets[d] = new short[] {(short) (d * 6), 0, 6, 11};
    }

    /**
     * One frame of the script a scripted battle runs, in battle state state; true when it is ready.
     * The commands belong to the script interpreter (job 4), which is not in the build yet: until
     * it is, a script ends on its first frame.
     */
    public boolean runScript(String script, int state) {
        scriptRunning = false;
        scriptDone = true;
        return true;
    }

    /** Loads the enemy tables and the battle's item and skill tables. */
    private void loadBattleTables() {
        enemyTable = GameUtil.readShortArray("/script/enemy");
        enemyNames = GameUtil.readStringGrid("/script/enemy_des.txt");
        dropTable = GameUtil.readShortArray("/script/drop");
        expTable = GameUtil.readShortArray("/script/exp");
        unitRegistry = new ScriptTable("equipment");
        emptyScript = new EventScript("item");
        scriptData = new ScriptData("skill");
        for (int i = 0; i < titleRects.length; i++)
            titleRects[i] = layoutTable[30 + i];
        defaultRect = enemyRecord(2072);
        if (defaultRect != null) {
            defaultText = "/enemy/" + getEnemyName(2072, 0) + ".j10";
            defaultBanner = new Enemy(2072).name;
        }
    }

    /** The 29-short enemyTable record of enemy id, or null. */
    public static short[] enemyRecord(int id) {
        for (int i = 0; i + Enemy.recordSize <= enemyTable.length; i += Enemy.recordSize)
            if (enemyTable[i] == id) {
                short[] r = new short[Enemy.recordSize];
                System.arraycopy(enemyTable, i, r, 0, r.length);
                return r;
            }
        return null;
    }

    /** Puts count more of item id in the bag, in a new row if it has none. */
    public static void restoreTile(int id, int count) {
        for (int i = 0; i < itemList.size(); i++) {
            int[] row = (int[]) itemList.get(i);
            if (row[0] == id) {
                row[1] += count;
                return;
            }
        }
        itemList.add(new int[] {id, count});
    }

    /**
     * Starts a transition of length frames: target 0 fades from colour to the scene, any other
     * fades to colour; hold keeps the game waiting (transitioning) until it ends; length 0 ends any.
     */
    public void startTransition(int length, int color, int target, boolean hold) {
        frameIndex = 0;
        frameTotal = length;
        transitionColor = color;
        fadeIn = target == 0;
        pending = length > 0;
        transitioning = pending && hold;
        keepDrawing = fadeIn;
    }

    /** One frame of the transition, drawn over g (each frame of the frame loop). */
    public void drawTransition(Graphics g) {
        if (!pending)
            return;
        int alpha = 255 * frameIndex / frameTotal;
        GameUtil.fillRectAlpha(g, 0, 0, 240, 320, transitionColor, fadeIn ? 255 - alpha : alpha);
        if (++frameIndex > frameTotal)
            pending = transitioning = false;
    }

    /** Scenes 10 (after the results) and 38 (after an escape) lead back to the field, faded in from black; the monster fought dissolves. */
    public void changeScene(int scene) {
        if (foe != null)
            ((Npc2) foe).update(7);
        foe = null;
        hero.setAnimation(2);
        gameMode = 0;
        scriptRunning = false;
        startTransition(scene == 38 ? 18 : 10, 0, 0, false);
    }

    /** Turn 0 is game over: the party fell; the game-over screen shows, then a new game starts on the first map. */
    public void startTurn(int turn) {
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

    /** n in the font, led by zeros to width digits, horizontally anchored at x (TOP added). */
    public static void drawValue(Graphics g, int n, int x, int y, byte style, byte width, int anchor, boolean outline, int color) {
        drawString(g, zeroPad(n, width), x, y, style, new int[] {0, color, 0, color, 0, color}, outline, anchor | Graphics.TOP);
    }

    /** "value/max", as drawValue draws a number. */
    public void drawFraction(int value, int max, Graphics g, int x, int y, byte style, int anchor, boolean outline, int color) {
        drawString(g, value + "/" + max, x, y, style, new int[] {0, color, 0, color, 0, color}, outline, anchor | Graphics.TOP);
    }

    /** The gold won, in a result panel's row. */
    public void drawGold(Graphics g, int x, int y, int gold) {
        drawString(g, "\u91d1\u94b1 " + gold, x, y, (byte) 4, nameStyle, false, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A list panel's rows from y down to bottom, a row a line: list 1 holds skills {id, level},
     * else items {id, count}; the row at scratch is marked. Names are centred on x, counts at x + w.
     */
    public void drawItemList(Graphics g, ObjectList list, int kind, int x, int y, int w, int top, int bottom) {
        int step = font.getLineHeight() + 4;
        for (int i = list.savedIndex; i < list.size() && y + step <= bottom; i++, y += step) {
            int[] row = (int[]) list.get(i);
            if (y < top)
                continue;
            String name = kind == 1 ? scriptData.getName(row[0]) : emptyScript.getName(row[0]);
            int[] style = i == list.scratch && kind != 4 ? nameStyle : resultStyle;
            drawString(g, name, x, y, (byte) 4, style, false, Graphics.TOP | Graphics.HCENTER);
            drawValue(g, row[1], x + w, y, (byte) 4, (byte) 0, Graphics.RIGHT, false, style[1]);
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
            if (time == 0 && queue.size() > 0) {
                Object[] next = (Object[]) queue.get(0);
                queue.removeAt(0);
                show((String) next[0], ((Integer) next[1]).intValue(), ((Boolean) next[2]).booleanValue());
            }
        }

        public void draw(Graphics g) {
            if (time <= 0 || text == null)
                return;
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

    /** One player for music tracks (/music/sgN.mid, looping) and sound effects (played once). */
    public static final class Sound {
        private Player player;

        public void playTrack(int n) {
            play(n, -1);
        }

        public void playEffect(int n) {
            play(n, 1);
        }

        private void play(int n, int loops) {
            stop();
            try {
                player = Manager.createPlayer(GameData.class.getResourceAsStream("/music/sg" + n + ".mid"), "audio/midi");
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {
                player = null;
            }
        }

        public boolean isStopped() {
            return player == null || player.getState() != Player.STARTED;
        }

        public void stop() {
            if (player != null)
                player.close();
            player = null;
        }
    }
}
