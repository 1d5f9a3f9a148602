/*
 * Connects script commands to the running game: camera placement and scrolling, animation,
 * movement and stat changes for objects found by scriptId, variables, items and switches, battle
 * hand-offs, emote bubbles, pop-up dialogs, a multi-entry conversation panel, moving text effects,
 * tints, overlays and full-screen pictures. Most commands come in pairs, where a setter stores
 * state in fields and a boolean query is then called once per frame to draw or advance that state
 * and report when it is done. Examples are setRegion with isEnabled, addEntry with hasFlag,
 * showDialog with isDirty, loadTable with isMarked, setSixParams with checkCode, setPairAlt with
 * matchesCode, and setColor with isActive. All drawing and camera clamping use a hard-coded 240 by
 * 320 screen. Static helpers at the top parse delimited strings into int arrays of one, two or
 * three dimensions.
 */
package unnamed;

import dream.GameConfig;
import dream.GameData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Object lookups by scriptId search the npc list first and then the actor list, and act only on
 * the first match.
 */
public class SceneController implements DisplayControl {

    public ObjectList npcList;
    public Camera camera;
    /**
     * Number of text layouts in slots. Slot 1 holds the conversation panel text, and findFreeSlot
     * hands out slots for the moving text effects.
     */
    public int slotCount;
    public RichTextLayout[] slots;
    /**
     * Page currently shown in the conversation box. pageCount comes from laying out the current
     * entry's text.
     */
    int pageIndex;
    int pageCount;
    GameData game;
    /**
     * True from setRegion until isEnabled reports arrival. While it is set, further setRegion
     * calls are ignored.
     */
    public boolean scrolling;
    int targetX;
    int targetY;
    int startX;
    int startY;
    /**
     * Approximate pixel distance from start to target. isEnabled divides by it and by scrollSpeed
     * to interpolate.
     */
    int scrollDistance;
    int scrollFrame;
    int scrollSpeed;
    /**
     * Each element is an int[6] built by addEntry and consumed by hasFlag.
     */
    public ObjectList emoteQueue;
    public Animator emoteSprite;
    public int scriptId;
    public int[] scriptArgs;
    public int[] scriptFlags;
    public boolean scriptDone;
    public boolean windowReady;
    public boolean optionPending;
    /**
     * Each element is an int[2] holding a code and the number of matchesCode calls still needed.
     */
    ObjectList waitList;
	/**
	 * Pop-up dialog phase driven by isDirty: 0 grows the box, 1 shows it, 2 closes and resets.
	 */
	private int dialogState;
	private int dialogTimer;
	private int dialogPhase;
	private int dialogHeight;
	private int dialogWidth;
	private int dialogSteps;
	/**
	 * Growth frame for dialogState 0. It runs from 0 up to dialogSteps and is cleared when the
	 * dialog closes.
	 */
	private int dialogStep;
	boolean dialogFromTextData;
	boolean dialogActive;
	int dialogFrames;
	ObjectList dialogLines;
	/**
	 * False before each entry's first display. isMarked then waits delayFrames frames before
	 * showing text.
	 */
	boolean delayDone;
	int textEntryIndex;
	int entryIndex;
    /**
     * Conversation rows. Column 0 is the speaker key passed to lookupString and drawDialogPanel,
     * column 1 is passed to drawDialogPanel, and column 2 is the text id laid out into slot 1.
     */
    int[][] entries;
    public int textX;
	private int boxHeight;
    int panelHeight;
	public Animator portrait;
	public Animator nextButton;
	private Image boxImage;
	private Graphics boxGraphics;
	/**
	 * Conversation state for isMarked: 0 sets up an entry, 1 waits out the delay, 2 shows pages, 4
	 * means all entries are done, and -1 means idle after cleanup.
	 */
	public int state;
    int delayFrames;
	int counter;
	boolean advancing;
	/**
	 * Frames left before another key press may turn the page. It only counts down while the page
	 * reveal is complete.
	 */
	int cooldown;
    int textGap;
	/**
	 * Last tint colour without alpha. isActive reapplies it after a transition when pendingTarget
	 * is 0.
	 */
	int tintColor;
	ObjectList effectQueue;
    int pendingTarget;
    public int overlayX;
    public int overlayY;
    public int overlayColor;
    public int overlayWidth;
    public int overlayHeight;
    public int overlayAlpha;
    public boolean overlayActive;
    public boolean cgActive;
    public Image cgImage;
    public int cgX;
    public int cgY;
    public int cgFrame;
	int textDirection;
	int columnOrder;
	int charAlign;
	int lineAlign;
	int typeSpeed;
	int charGap;
	int lineGap;
	boolean textStyled;

    /**
     * Leaves every field at its Java default. No slots, game reference or camera are set up.
     */
    public SceneController() {}

    /**
     * Splits at every occurrence of delim and trims each piece.
     */
    public static String[] splitString(String s, String delim) {
        return splitStringLimit(s, delim, -1);
    }

    // Returns the index of key, or Short.MIN_VALUE when it is not present.
    public static int binarySearchShort(short[] arr, int key) {
        int low = 0;
        int high = arr.length - 1;
        while (low <= high) {
            // The array must be sorted ascending. Because + binds tighter than >>, this computes
            // (low + high) / 2.
            int mid = low + high >> 1;
            short midVal = arr[mid];
            if (key < midVal) {
                high = mid - 1;
                continue;
            }
            // This is reached only when key is not less than midVal, so passing this test means
            // the two are equal.
            if (key <= midVal) {
                return mid;
            }
            low = mid + 1;
        }
        // Valid indices are never negative, so this sentinel cannot be mistaken for a found
        // position.
        return Short.MIN_VALUE;
    }

    // Splits at most limit times; a negative limit splits at every delimiter.
    public static String[] splitStringLimit(String s, String delim, int limit) {
        int index;
        // A null delimiter or a limit of 0 returns the whole string, trimmed, as the only element.
        if (delim == null || limit == 0) {
            String[] ret = new String[1];
            ret[0] = s.trim();
            return ret;
        }
        ObjectList parts = new ObjectList();
        int start = 0;
        do {
            // Example: "a, b,c" with "," and limit 1 adds "a", moves start past the comma, and
            // brings limit to 0. The remainder "b,c" is added after the loop, giving {"a","b,c"}.
            if ((index = s.indexOf(delim, start)) == -1) break;
            parts.add(s.substring(start, index).trim());
            start = index + delim.length();
            // A negative limit only moves further from zero, so splitting continues until no
            // delimiter is left.
            --limit;
        } while (limit != 0);
        // The text after the last delimiter is always added. A trailing delimiter therefore yields
        // a final empty string, and an empty input yields {""}.
        parts.add(s.substring(start, s.length()).trim());
        String[] result = new String[parts.size()];
        int i = 0;
        while (i < result.length) {
            result[i] = (String)parts.get(i++);
        }
        return result;
    }

    public static int[] parseIntArray(String s, String delim) {
        String[] tokens = SceneController.splitStringLimit(s, delim, -1);
        int[] values = new int[tokens.length];
        int i = 0;
        while (i < values.length) {
            // Only a lower-case "0x" prefix selects hex. Parsing through long lets values above
            // 0x7FFFFFFF wrap into negative ints, so "0xFFFFFFFF" gives -1. Any other token,
            // including an empty one, goes to Integer.parseInt and throws NumberFormatException if
            // it is not a decimal number.
            if (tokens[i].startsWith("0x")) {
                values[i] = (int)Long.parseLong(tokens[i].substring(2).toUpperCase(), 16);
            } else {
                values[i] = Integer.parseInt(tokens[i]);
            }
            ++i;
        }
        return values;
    }

    /**
     * rowDelim separates rows and valueDelim separates values within a row, so "1,2;3" with ","
     * and ";" gives {{1,2},{3}}.
     */
    public static int[][] parseIntMatrix(String s, String valueDelim, String rowDelim) {
        String[] rows = SceneController.splitStringLimit(s, rowDelim, -1);
        int[][] matrix = new int[rows.length][];
        int i = 0;
        while (i < matrix.length) {
            matrix[i] = SceneController.parseIntArray(rows[i], valueDelim);
            ++i;
        }
        return matrix;
    }

    /**
     * layerDelim is the outermost separator, then rowDelim, then valueDelim.
     */
    public static int[][][] parseIntCube(String s, String valueDelim, String rowDelim, String layerDelim) {
        // Example: "1,2;3|4" with ",", ";" and "|" gives {{{1,2},{3}},{{4}}}.
        String[] layers = SceneController.splitStringLimit(s, layerDelim, -1);
        int[][][] cube = new int[layers.length][][];
        int i = 0;
        while (i < cube.length) {
            cube[i] = SceneController.parseIntMatrix(layers[i], valueDelim, rowDelim);
            ++i;
        }
        return cube;
    }

    /**
     * GameData.font and GameData.layoutTable must be ready before construction, because the box
     * and panel heights are computed from them here.
     */
    public SceneController(GameData gd) {
        this.slotCount = 4;
        this.slots = new RichTextLayout[this.slotCount];
        this.dialogWidth = 220;
        this.dialogSteps = 3;
        // The text box holds three font lines plus 6 pixels.
        this.boxHeight = 3 * GameData.font.getLineHeight() + 6;
        // The panel height adds column 3 of layout rows 1 and 0 to twice column 3 of row 16.
        this.panelHeight = GameData.layoutTable[1][3] + GameData.layoutTable[0][3] + (GameData.layoutTable[16][3] << 1);
        this.delayFrames = 2;
        this.textGap = 20;
        this.tintColor = 0xFFFFFF;
        this.overlayX = 0;
        this.overlayY = 0;
        this.overlayColor = 30;
        this.overlayWidth = 30;
        this.overlayHeight = 10;
        this.overlayAlpha = 10;
        this.overlayActive = false;
        this.game = gd;
        this.npcList = gd.npcs;
        this.camera = GameData.camera;
        int i = 0;
        while (i < this.slotCount) {
            // All slotCount layouts are created up front and reused by the conversation panel and
            // the text effects.
            this.slots[i] = GameData.createTextSlot(true);
            ++i;
        }
    }

    @Override
    public void setLevel(int id) {
        // A negative index means no npc has this id, so the actors are searched next. If neither
        // list has it, the camera and focus are left unchanged.
        int p = this.game.indexOfNpc(id);
        if (p < 0) {
            for (int i = 0; i < this.game.actors.size(); ++i) {
                if (((GameObject)this.game.actors.get(i)).scriptId != id) continue;
                this.camera.updateCamera((GameObject)this.game.actors.get(i));
                this.game.focusObject = (GameObject)this.game.actors.get(i);
                return;
            }
            return;
        }
        this.camera.updateCamera((GameObject)this.npcList.get(p));
        this.game.focusObject = (GameObject)this.npcList.get(p);
    }

    @Override
    public void setPosition(int centerX, int centerY) {
        // Subtracting half the screen size makes the point the centre of the view.
        int x = centerX - 120;
        int y = centerY - 160;
        // The clamp to the far edge runs before the clamp to 0. On a map smaller than the screen,
        // the result is therefore 0. For example, a map 200 wide with centerX 150 gives x 30, then
        // -40, then 0.
        if (x >= this.camera.mapWidthPx - 240) {
            x = this.camera.mapWidthPx - 240;
        }
        if (x < 0) {
            x = 0;
        }
        if (y >= this.camera.mapHeightPx - 320) {
            y = this.camera.mapHeightPx - 320;
        }
        if (y < 0) {
            y = 0;
        }
        Camera.setCameraX(x);
        Camera.setCameraY(y);
        // Clearing focusObject stops the camera being tied to an object after this explicit
        // placement.
        this.game.focusObject = null;
    }

    @Override
    public void setRegion(int centerX, int centerY, int speed) {
        this.game.focusObject = null;
        // A scroll already in progress is not restarted or retargeted.
        if (!this.scrolling) {
            this.scrollFrame = 0;
            // Edge clamping applies only when the map is at least screen-sized. On smaller maps
            // the target is the raw centre minus half the screen, which may be negative. Example:
            // on a map 480 wide, centerX 400 is at least 360, so targetX becomes 240.
            if (this.camera.mapWidthPx >= 240 && this.camera.mapHeightPx >= 320) {
                if (centerX >= this.camera.mapWidthPx - 120) {
                    this.targetX = this.camera.mapWidthPx - 240;
                } else if (centerX <= 120) {
                    this.targetX = 0;
                } else {
                    this.targetX = centerX - 120;
                }
                if (centerY >= this.camera.mapHeightPx - 160) {
                    this.targetY = this.camera.mapHeightPx - 320;
                } else if (centerY <= 160) {
                    this.targetY = 0;
                } else {
                    this.targetY = centerY - 160;
                }
            } else {
                this.targetX = centerX - 120;
                this.targetY = centerY - 160;
            }
            // The approximate distance serves as the scroll length, and speed is the number of
            // pixels moved per frame.
            this.scrollDistance = GameUtil.approxDistance(this.targetX, this.targetY, Camera.xCamera, Camera.yCamera);
            this.startX = Camera.xCamera;
            this.startY = Camera.yCamera;
            this.scrolling = true;
            this.scrollSpeed = speed;
        }
    }

    @Override
    public boolean isEnabled() {
        // The scroll ends when the camera is within one step of the target on both axes, or when
        // the frame count passes distance / speed. A speed of 0 makes this division throw
        // ArithmeticException.
        if (Math.abs(Camera.xCamera - this.targetX) <= this.scrollSpeed && Math.abs(Camera.yCamera - this.targetY) <= this.scrollSpeed || this.scrollFrame > this.scrollDistance / this.scrollSpeed) {
            Camera.xCamera = this.targetX;
            Camera.yCamera = this.targetY;
            this.scrollFrame = 0;
            this.scrolling = false;
            return true;
        }
        // Linear interpolation: start + delta * frame * speed / distance. Example: from 0 to 100
        // with distance 100 and speed 4, frame 24 gives 96. On the next call the gap of 4 is at
        // most the speed, so the camera snaps to 100 and true is returned.
        Camera.xCamera = this.startX + (this.targetX - this.startX) * this.scrollFrame * this.scrollSpeed / this.scrollDistance;
        Camera.yCamera = this.startY + (this.targetY - this.startY) * this.scrollFrame * this.scrollSpeed / this.scrollDistance;
        // Expected to be called once per frame after setRegion. Each call moves the camera one
        // step.
        ++this.scrollFrame;
        return false;
    }

    @Override
    public void clearRegion(int xDistance, int yDistance, int time) {
        this.camera.shake(xDistance, yDistance, time);
    }

    @Override
    public boolean isVisible() {
        // Reports true once the shake started by clearRegion has ended.
        if (!this.camera.shaking) {
            return true;
        }
        return false;
    }

    @Override
    public void removeItem(int item) {
        // The flags stay set until reset clears them.
        GameData.eventActive = true;
        GameData.eventItem = item;
        GameData.eventRedraw = true;
    }

    @Override
    public void reset() {
        GameData.eventActive = false;
        GameData.eventRedraw = false;
    }

    @Override
    public void moveTo(int dx, int dy) {
        this.game.moveHero(dx, dy);
    }

    @Override
    public void selectIndex(int facing) {
        this.game.turnHero(facing);
    }

    /**
     * Frame numbers are 1-based here: frame 1 becomes index 0, and frame 0 also stays 0. playMode
     * 2 is stored as type 3.
     */
    @Override
    public void fillRect(int id, int sequence, int frame, int playMode) {
        int i = 0;
        while (i < this.game.npcs.size()) {
            if (((GameObject)this.game.npcs.get(i)).scriptId == id) {
                byte type = (byte)playMode;
                if (playMode == 2) {
                    type = 3;
                }
                // Only the npc branch handles playMode 3, which also sets the object's stage to 2.
                if (playMode == 3) {
                    type = 3;
                    ((GameObject)this.game.npcs.get(i)).stage = 2;
                }
                // An object without an animation is left untouched, and the actor list is not
                // searched.
                if (((GameObject)this.game.npcs.get(i)).animation == null) {
                    return;
                }
                ((GameObject)this.game.npcs.get(i)).animation.init(sequence, frame - 1 >= 0 ? frame - 1 : frame, type);
                ((GameObject)this.game.npcs.get(i)).sequence = sequence;
                ((GameObject)this.game.npcs.get(i)).frame = frame - 1 >= 0 ? frame - 1 : frame;
                ((GameObject)this.game.npcs.get(i)).playMode = type;
                ((GameObject)this.game.npcs.get(i)).state = 14;
                return;
            }
            ++i;
        }
        int i1 = 0;
        while (i1 < this.game.actors.size()) {
            if (((GameObject)this.game.actors.get(i1)).scriptId == id) {
                byte type = (byte)playMode;
                if (playMode == 2) {
                    type = 3;
                }
                if (((GameObject)this.game.actors.get(i1)).animation == null) {
                    return;
                }
                ((GameObject)this.game.actors.get(i1)).animation.init(sequence, frame - 1 >= 0 ? frame - 1 : frame, type);
                ((GameObject)this.game.actors.get(i1)).sequence = sequence;
                ((GameObject)this.game.actors.get(i1)).state = 14;
                return;
            }
            ++i1;
        }
    }

    @Override
    public void drawSprite(int id, int x, int y) {
        int i = 0;
        while (i < this.npcList.size()) {
            if (((GameObject)this.npcList.get(i)).scriptId == id) {
                ((GameObject)this.npcList.get(i)).setScreenPosition(x, y);
                return;
            }
            ++i;
        }
        int i1 = 0;
        while (i1 < this.game.actors.size()) {
            if (((GameObject)this.game.actors.get(i1)).scriptId == id) {
                ((GameObject)this.game.actors.get(i1)).setScreenPosition(x, y);
                return;
            }
            ++i1;
        }
    }

    @Override
    public void copyRegion(int id, int stat, int mode, int amount) {
        int i = 0;
        while (i < this.npcList.size()) {
            if (((GameObject)this.npcList.get(i)).scriptId == id) {
                SceneController.applyStatChange((GameObject)this.npcList.get(i), stat, mode, amount);
                return;
            }
            ++i;
        }
        int i1 = 0;
        while (i1 < this.game.actors.size()) {
            if (((GameObject)this.game.actors.get(i1)).scriptId == id) {
                SceneController.applyStatChange((GameObject)this.game.actors.get(i1), stat, mode, amount);
                return;
            }
            ++i1;
        }
    }

    // A mode of 0 treats the amount as a percentage of the current value.
    public static void applyStatChange(GameObject gameObject, int stat, int mode, int amount) {
        switch (stat) {
            case 1: {
                // Cases 1 and 3 raise a current value and cap it at its maximum (maxHp or
                // maxMp). Cases 2 and 4 change that maximum itself.
                gameObject.hp += mode == 0 ? gameObject.maxHp * amount / 100 : amount;
                gameObject.hp = gameObject.hp > gameObject.maxHp ? gameObject.maxHp : gameObject.hp;
                break;
            }
            case 2: {
                gameObject.maxHp += mode == 0 ? gameObject.maxHp * amount / 100 : amount;
                break;
            }
            case 3: {
                gameObject.mp += mode == 0 ? gameObject.maxMp * amount / 100 : amount;
                gameObject.mp = gameObject.mp > gameObject.maxMp ? gameObject.maxMp : gameObject.mp;
                break;
            }
            case 4: {
                gameObject.maxMp += mode == 0 ? gameObject.maxMp * amount / 100 : amount;
                break;
            }
            // Cases 5 to 7 have no cap. Stat numbers outside 1 to 7 change nothing.
            case 5: {
                gameObject.attackStat += mode == 0 ? gameObject.attackStat * amount / 100 : amount;
                break;
            }
            case 6: {
                gameObject.defenseStat += mode == 0 ? gameObject.defenseStat * amount / 100 : amount;
                break;
            }
            case 7: {
                gameObject.speedStat += mode == 0 ? gameObject.speedStat * amount / 100 : amount;
                break;
            }
        }
    }

    @Override
    public void setTile(int id, int tileX, int tileY, int layer, int count) {
        int i = 0;
        while (i < this.npcList.size()) {
            if (((GameObject)this.npcList.get(i)).scriptId != id) {
                ++i;
                continue;
            }
            // Starts the walk with the fixed argument 1, then marks the object grounded.
            GameData.startWalk((GameObject)this.npcList.get(i), tileX, tileY, layer, 1, count);
            ((GameObject)this.npcList.get(i)).grounded = true;
            return;
        }
        int i1 = 0;
        while (i1 < this.game.actors.size()) {
            if (((GameObject)this.game.actors.get(i1)).scriptId != id) {
                ++i1;
                continue;
            }
            GameData.startWalk((GameObject)this.game.actors.get(i1), tileX, tileY, layer, 1, count);
            ((GameObject)this.game.actors.get(i1)).grounded = true;
            return;
        }
    }

    @Override
    public boolean isBlocked(int id) {
        int i = 0;
        while (i < this.npcList.size()) {
            if (((GameObject)this.npcList.get(i)).scriptId == id) {
                return GameData.isActorIdle((GameObject)this.npcList.get(i));
            }
            ++i;
        }
        int i1 = 0;
        while (i1 < this.game.actors.size()) {
            if (((GameObject)this.game.actors.get(i1)).scriptId == id) {
                return GameData.isActorIdle((GameObject)this.game.actors.get(i1));
            }
            ++i1;
        }
        return true;
    }

    @Override
    public void addEntry(int id, int sequence, int duration) {
        // The queue and the emote sprite are created lazily. An existing sprite is kept, but a
        // missing sprite also replaces the queue, which drops any pending entries.
        if (this.emoteQueue == null || this.emoteSprite == null) {
            this.emoteQueue = new ObjectList();
            if (this.emoteSprite == null) {
                this.emoteSprite = new Animator(new TileMap("/npc/phiz.j10"));
            }
            this.emoteSprite.setMode((byte)0);
        }
        // id, sequence, duration, frame counter, list index, list flag (0 = npcs, 1 = actors)
        int[] entry = new int[]{id, sequence, duration, 0, this.game.indexOfNpc(id), 0};
        // A value of -1 from indexOfNpc means no npc matched. The actor loop does not stop at a
        // match, so the last matching actor is used, and an id found nowhere adds nothing.
        if (entry[4] == -1) {
            int i = 0;
            while (i < this.game.actors.size()) {
                if (((GameObject)this.game.actors.get(i)).scriptId == id) {
                    entry[4] = i;
                    entry[5] = 1;
                }
                ++i;
            }
            if (entry[4] == -1) {
                return;
            }
        }
        this.emoteQueue.add(entry);
    }

    /**
     * Called every frame. An empty queue reports completion at once.
     */
    @Override
    public boolean hasFlag(int id) {
        if (this.emoteQueue.size() == 0) {
            return true;
        }
        int i = 0;
        // Every queued entry with this id is drawn and advanced, and the call returns on the first
        // one that finishes.
        while (i < this.emoteQueue.size()) {
            if (((int[])this.emoteQueue.get(i))[0] == id) {
                int[] entry = (int[])this.emoteQueue.get(i);
                // The bubble sits to the right of the object's screenX by the emote width minus 2,
                // and above it by the object's current animation height. Both are world
                // coordinates, converted to screen by subtracting the camera.
                int x = entry[5] == 0 ? ((GameObject)this.npcList.get(entry[4])).screenX + this.emoteSprite.getWidth(entry[1]) - 2 : ((GameObject)this.game.actors.get(entry[4])).screenX + this.emoteSprite.getWidth(entry[1]) - 2;
                int y = entry[5] == 0 ? ((GameObject)this.npcList.get(entry[4])).screenY - ((GameObject)this.npcList.get(entry[4])).animation.getHeight(((GameObject)this.npcList.get(entry[4])).sequence) : ((GameObject)this.game.actors.get(entry[4])).screenY - ((GameObject)this.game.actors.get(entry[4])).animation.getHeight(((GameObject)this.game.actors.get(entry[4])).sequence);
                // entry[3] counts frames shown and is taken modulo the sequence length, so the
                // emote loops until its duration is reached. Example: duration 30 returns true on
                // the 30th call.
                this.emoteSprite.drawFrame(GameData.graphics, x - Camera.xCamera, y - Camera.yCamera, entry[1], entry[3] % this.emoteSprite.frameLength(entry[1]));
                ++entry[3];
                if (entry[3] >= entry[2]) {
                    entry[3] = 0;
                    this.emoteQueue.removeAt(i);
                    return true;
                }
            }
            ++i;
        }
        // Returns false while the entry is still playing, and also when the non-empty queue holds
        // nothing with this id.
        return false;
    }

    @Override
    public void setScale(int variable, int value) {
        // This and the next six commands pass their arguments straight to GameData without other
        // work.
        GameData.setVariable(variable, value);
    }

    @Override
    public void setOffset(int variable, int amount) {
        this.game.addToVariable(variable, amount);
    }

    @Override
    public void setSpeed(int variable, int amount) {
        this.game.subtractFromVariable(variable, amount);
    }

    @Override
    public void setBounds(int variable, int max) {
        this.game.rollVariable(variable, max);
    }

    @Override
    public void placeObject(int category, int id, int count) {
        this.game.giveItem(category, id, count);
    }

    @Override
    public void removeFlag(int n) {
        this.game.removeFlag(n);
    }

    @Override
    public void unlock(int n) {
        this.game.unlock(n);
    }

    @Override
    public void updateValues(int id, int[] args, int[] flags) {
        // Starts an immediate transition, switches to game mode 3, keeps the script parameters for
        // the battle code, and shows the scripted battle window with a menu open.
        this.game.startTransition(0, 0, 0, false);
        GameData.gameMode = 3;
        this.scriptId = id;
        this.scriptArgs = args;
        this.scriptFlags = flags;
        this.game.scriptBattle.visible = true;
        this.game.menuOpen = true;
    }

    @Override
    public boolean isLocked() {
        return BattleAssets.locked;
    }

    @Override
    public void applyValues(int id, int[] args, int[] flags) {
        this.game.startTransition(0, 0, 0, false);
        // Game mode 4 is used with scriptDone cleared. isDone reports true only after other code
        // sets the public scriptDone flag.
        GameData.gameMode = 4;
        this.scriptId = id;
        this.scriptArgs = args;
        this.scriptFlags = flags;
        this.scriptDone = false;
    }

    @Override
    public boolean isDone() {
        return this.scriptDone;
    }

    @Override
    public void clearAll() {
        // Opens the battle menu and arms optionPending. isOpen fires once windowReady is set
        // elsewhere.
        this.game.scriptBattle.open(GameData.menuData);
        this.windowReady = false;
        this.optionPending = true;
        BattleAssets.refreshed = true;
        this.game.scriptBattle.active = false;
    }

    @Override
    public boolean isOpen() {
        // One-shot result: the first true clears optionPending, so later calls return false until
        // clearAll runs again.
        if (this.windowReady && this.optionPending) {
            this.optionPending = false;
            return true;
        }
        return false;
    }

    @Override
    public void setAllParams(int actorId, int targetId, int move, int evades, int critical, int damage, int unused) {
        // The seventh argument is not passed on.
        this.game.scriptBattle.setup(actorId, targetId, move, evades, critical, damage);
    }

    @Override
    public boolean isSelected() {
        return this.game.scriptBattle.isSelected();
    }

    @Override
    public boolean isFinished() {
        return this.game.scriptBattle.isFinished();
    }

    @Override
    public void setGroup(int actorId, int targetId, int itemId) {
        this.game.scriptBattle.setGroup(actorId, targetId, itemId);
    }

    @Override
    public boolean isPaused() {
        return this.game.scriptBattle.isPaused();
    }

    @Override
    public void setMode(int unitId) {
        this.game.scriptBattle.setMode(unitId);
    }

    @Override
    public boolean canUse(int n) {
        // Always true regardless of n.
        return true;
    }

    @Override
    public void selectGroup(int unitId) {
        this.game.scriptBattle.selectGroup(unitId);
    }

    @Override
    public boolean isSupported(int unitId) {
        return this.game.scriptBattle.isSupported(unitId);
    }

    @Override
    public void mixValues(int number, int heroId, int command) {
        this.game.scriptBattle.mixValues(number, heroId, command);
    }

    @Override
    public boolean isRunning() {
        return this.game.scriptBattle.isRunning();
    }

    @Override
    public void blendValues(int number, int heroId, int skillIndex) {
        this.game.scriptBattle.blendValues(number, heroId, skillIndex);
    }

    @Override
    public boolean isReady() {
        return this.game.scriptBattle.isReady();
    }

    @Override
    public void setRect(int unitId, int damage, int unused, int ailment) {
        // The third argument is not passed on.
        this.game.scriptBattle.setRect(unitId, damage, ailment);
    }

    @Override
    public void scaleValues(int number, int heroId, int itemId) {
        this.game.scriptBattle.scaleValues(number, heroId, itemId);
    }

    @Override
    public boolean isSealed() {
        return this.game.scriptBattle.isSealed();
    }

    @Override
    public void setPair(int number, int targetId) {
        this.game.scriptBattle.setPair(number, targetId);
    }

    @Override
    public boolean isHidden() {
        return this.game.scriptBattle.isHidden();
    }

    @Override
    public void setPairAlt(int code, int count) {
        // Adds a countdown that matchesCode decrements once for each call with this code.
        if (this.waitList == null) {
            this.waitList = new ObjectList();
        }
        this.waitList.add(new int[]{code, count});
    }

    @Override
    public boolean matchesCode(int code) {
        int i = 0;
        while (i < this.waitList.size()) {
            int[] entry = (int[])this.waitList.get(i);
            if (entry[0] == code) {
                // The post-decrement compares the old count. A count of 3 yields false, false,
                // true, and a count of 0 or 1 finishes on the first call. Only the first entry
                // with the code is considered.
                if (entry[1]-- <= 1) {
                    this.waitList.removeAt(i);
                    return true;
                }
                return false;
            }
            ++i;
        }
        return false;
    }

    @Override
    public void setTriple(int textId, int timer, int phase) {
        // Shows the text with id textId from group 3 of the dialog text as a centred pop-up
        // measured at width 180 with the given timer and phase.
        this.showDialog(GameData.dialogPath, 3, textId, 180, 320, timer, phase);
    }

    public void showDialog(String path, int group, int id, int width, int height, int timer, int phase) {
        // dialogHeight is the vertical extent and dialogWidth the horizontal one, as isDirty
        // draws them. The height has a floor of 60.
        this.dialogHeight = GameData.measureText(path, group, id, 180, height) + 40;
        if (this.dialogHeight < 60) {
            this.dialogHeight = 60;
        }
        this.dialogWidth = 220;
        this.dialogTimer = timer;
        this.dialogPhase = phase;
        // This flag tells isDirty to draw laid-out text with drawText instead of dialogLines.
        this.dialogFromTextData = true;
        this.dialogActive = true;
    }

    public void showDialogLines(ObjectList lines, int timer, int phase) {
        this.dialogLines = lines;
        // Each line takes one font line plus a 1-pixel gap between lines, plus 40 for margins.
        // Example: line height 12 with 3 lines gives 36 + 2 + 40 = 78. lines must not be empty.
        this.dialogHeight = GameData.font.getLineHeight() * lines.size() + (lines.size() - 1) + 40;
        // Only the first line's width sets the box width, and no minimum is applied to it.
        this.dialogWidth = GameData.font.measureWidth((String)lines.get(0), (byte)0) + 40;
        if (this.dialogHeight < 60) {
            this.dialogHeight = 60;
        }
        this.dialogTimer = timer;
        this.dialogPhase = phase;
        this.dialogFromTextData = false;
        this.dialogActive = true;
    }

    public void showDialogText(String text, int timer, boolean b) {
        ObjectList lines = new ObjectList();
        lines.add(text);
        // Phase 0 lets a key press close the dialog once it has been shown for a few frames.
        this.showDialogLines(lines, timer, 0);
    }

    @Override
    public boolean isDirty() {
        // true means no dialog is running or the dialog has just closed. false means it is still
        // on screen.
        if (!this.dialogActive) {
            return true;
        }
        if (this.dialogLines == null && !this.dialogFromTextData) {
            return true;
        }
        GameData.beginOverlay();
        switch (this.dialogState) {
            case 0: {
                // the box grows from 60x40 to its full size over dialogSteps frames
                GameUtil.fillRect(GameData.graphics, (240 - (60 + this.dialogStep * (this.dialogWidth - 60) / this.dialogSteps)) / 2, (320 - (40 + this.dialogStep * (this.dialogHeight - 40) / this.dialogSteps)) / 2, 60 + this.dialogStep * (this.dialogWidth - 60) / this.dialogSteps, 40 + this.dialogStep * (this.dialogHeight - 40) / this.dialogSteps, 0xFFFFFF);
                GameData.drawBorder(GameData.graphics, (240 - (60 + this.dialogStep * (this.dialogWidth - 60) / this.dialogSteps)) / 2, (320 - (40 + this.dialogStep * (this.dialogHeight - 40) / this.dialogSteps)) / 2, 60 + this.dialogStep * (this.dialogWidth - 60) / this.dialogSteps, 40 + this.dialogStep * (this.dialogHeight - 40) / this.dialogSteps);
                if (this.dialogStep == this.dialogSteps) {
                    ++this.dialogState;
                }
                // The step is incremented after the check, so the box is drawn at full size once
                // before state 1 starts.
                ++this.dialogStep;
                this.dialogFrames = 0;
                break;
            }
            case 1: {
                GameUtil.fillRect(GameData.graphics, (240 - this.dialogWidth) / 2, (320 - this.dialogHeight) / 2, this.dialogWidth, this.dialogHeight, 0xFFFFFF);
                GameData.drawBorder(GameData.graphics, (240 - this.dialogWidth) / 2, (320 - this.dialogHeight) / 2, this.dialogWidth, this.dialogHeight);
                if (dialogFromTextData) {
                    GameData.font.setColor(2, 0xFFFFFF);
                    GameData.drawText(GameData.graphics, GameData.font, 0, (240 - this.dialogWidth) / 2 + 20, (320 - this.dialogHeight) / 2 + 20, 0);
                } else {
                    int i = 0;
                    while (i < this.dialogLines.size()) {
                        GameData.drawString(GameData.graphics, (String)this.dialogLines.get(i), (240 - this.dialogWidth) / 2 + 20, (320 - this.dialogHeight) / 2 + 20 + i * (GameData.font.getLineHeight() + 1), (byte)0, this.game.textColors, false, 20);
                        ++i;
                    }
                }
                // The dialog advances only when the timer hits exactly 0. A timer that starts at 0
                // goes negative, so only a key press in phase 0 ends the dialog.
                --this.dialogTimer;
                if (this.dialogTimer == 0) {
                    ++this.dialogState;
                }
                ++this.dialogFrames;
                break;
            }
            case 2: {
                this.dialogTimer = 0;
                // Every field is reset here so the next showDialog starts from the growing phase
                // with a fresh step count.
                this.dialogState = 0;
                this.dialogLines = null;
                this.dialogActive = false;
                this.dialogStep = 0;
                GameData.repaintAll = true;
                return true;
            }
        }
        // Keys are accepted only in the showing state and after more than 4 shown frames, which
        // keeps the press that opened the dialog from closing it.
        if (this.dialogPhase == 0 && this.dialogState == 1 && this.dialogFrames > 4 && (GameData.input.isNewlyPressed(32) || GameData.input.isNewlyPressed(4096) || GameData.input.isNewlyPressed(8192))) {
            this.dialogState = 2;
        }
        // Input is reset every frame while the dialog is up, so its key presses are not seen by
        // other handlers.
        GameData.input.reset();
        return false;
    }

    @Override
    public void loadTable(int[][] table) {
        this.entries = table;
        this.state = 0;
        this.entryIndex = 0;
        this.textEntryIndex = 0;
        this.resetTextX();
        // An off-screen image 140 wide and boxHeight tall holds the current page. isMarked draws
        // the text into it and then blits it into the panel.
        this.boxImage = Image.createImage(140, this.boxHeight);
        this.boxGraphics = this.boxImage.getGraphics();
        this.boxGraphics.setColor(0xFFFFFF);
        this.boxGraphics.fillRect(0, 0, this.boxImage.getWidth(), this.boxImage.getHeight());
        this.nextButton = new Animator(new TileMap("/UI/buttom.j10"));
    }

    @Override
    public boolean isMarked() {
        // In state 4 this releases the portrait and button and returns true. In state -1 the
        // switch matches nothing, so later calls only return false.
        if (this.state == 4) {
            this.state = -1;
            this.entryIndex = 0;
            this.textEntryIndex = 0;
            this.delayDone = false;
            this.portrait.releaseSprite();
            this.portrait = null;
            this.nextButton = null;
            return true;
        }
        switch (this.state) {
            case 0: {
                // Only the first setup of an entry goes through the delay state. delayDone is set
                // when that delay ends.
                if (this.delayDone) {
                    this.state = 2;
                } else {
                    this.counter = 0;
                    this.state = 1;
                }
                // Lays out the current entry's text into slot 1 at the box size and counts its
                // pages.
                this.pageCount = GameData.layoutPages(GameData.dialogPath, this.slots[1], 3, this.entries[this.textEntryIndex][2], 140, this.boxHeight);
                this.pageIndex = 0;
                this.slots[1].rewind();
                this.applyTextStyle(this.slots[1]);
                // Column 2 of the speaker's strings names the face file and column 3 gives its
                // sequence. The literal string "null" selects the default face with sequence 0.
                if (!GameData.lookupString(this.entries[this.entryIndex][0], 2).equals("null")) {
                    if (this.portrait != null) {
                        this.portrait.releaseSprite();
                    }
                    this.portrait = new Animator(new TileMap(new StringBuffer().append("/face/").append(GameData.lookupString(this.entries[this.entryIndex][0], 2)).append(".j10").toString()));
                    this.portrait.setSequence(Integer.parseInt(GameData.lookupString(this.entries[this.entryIndex][0], 3)), (byte)0);
                    break;
                }
                if (this.portrait != null) {
                    this.portrait.releaseSprite();
                }
                this.portrait = new Animator(new TileMap("/face/14.j10"));
                this.portrait.setSequence(0, (byte)0);
                break;
            }
            case 1: {
                ++this.counter;
                // After delayFrames frames the state moves to 2. advancing is set so a key press
                // in that same frame cannot turn the page.
                if (this.counter == this.delayFrames) {
                    ++this.state;
                    this.delayDone = true;
                    this.advancing = true;
                }
                this.game.drawDialogPanel(GameData.graphics, 0, 320 - this.panelHeight, 240, this.panelHeight, this.entries[this.entryIndex][1], this.portrait, 1, this.entries[this.entryIndex][0]);
                this.slots[1].setColor(2, GameConfig.PAUSEMENU_COLORS[GameConfig.PAUSEMENU_COLORS.length - 1]);
                break;
            }
            case 2: {
                // advancing is cleared on the first frame of state 2.
                if (this.advancing) {
                    this.advancing = false;
                }
                this.game.drawDialogPanel(GameData.graphics, 0, 320 - this.panelHeight, 240, this.panelHeight, this.entries[this.entryIndex][1], this.portrait, 1, this.entries[this.entryIndex][0]);
                // The page is drawn into boxImage first, then copied onto the screen clipped to
                // the box at textX.
                this.slots[1].drawPage(this.boxGraphics, this.pageIndex, 0, 0, 2);
                GameData.graphics.setClip(this.textX, 320 - this.panelHeight + this.textGap, 140, this.boxHeight);
                GameData.graphics.drawImage(this.boxImage, this.textX, 320 - this.panelHeight + this.textGap, 20);
                // The next button is hidden only while the reveal is complete and the cooldown is
                // not yet negative.
                if (this.slots[1].isRevealDone() && this.cooldown >= 0) break;
                this.nextButton.draw(GameData.graphics, 210, 320 - GameData.layoutTable[16][3] - 8);
                this.nextButton.update();
                break;
            }
            case 3: {
                if (this.portrait != null) {
                    this.portrait.releaseSprite();
                }
                break;
            }
            case 4: {
                this.counter = 0;
                this.slots[1].resetReveal();
            }
        }
        if (this.slots[1].isRevealDone()) {
            // The cooldown falls once per frame after the reveal completes. From 5 it needs six
            // frames to reach -1, when another page turn is allowed.
            --this.cooldown;
        }
        if (this.state == 2 && GameData.input.isNewlyPressed(12320)) {
            // The first press while text is still revealing skips ahead instead of turning the
            // page.
            if (!this.slots[1].isRevealDone()) {
                this.slots[1].seekPage(this.pageIndex + 1);
            } else if (this.cooldown < 0) {
                this.cooldown = 5;
                // Either the next page is shown or, on the last page, the next entry starts. Both
                // paths clear boxImage to white so old glyphs do not remain.
                if (this.pageIndex < this.pageCount - 1) {
                    if (!this.advancing) {
                        ++this.pageIndex;
                        this.boxGraphics.setColor(0xFFFFFF);
                        this.boxGraphics.setClip(0, 0, this.boxImage.getWidth(), this.boxImage.getHeight());
                        this.boxGraphics.fillRect(0, 0, this.boxImage.getWidth(), this.boxImage.getHeight());
                    }
                } else {
                    this.nextEntry();
                    this.slots[1].resetReveal();
                    this.boxGraphics.setColor(0xFFFFFF);
                    this.boxGraphics.setClip(0, 0, this.boxImage.getWidth(), this.boxImage.getHeight());
                    this.boxGraphics.fillRect(0, 0, this.boxImage.getWidth(), this.boxImage.getHeight());
                }
            }
            GameData.input.reset();
        }
        return false;
    }

    public void nextEntry() {
        ++this.entryIndex;
        // After the last row the state becomes 4, so the next isMarked call cleans up and returns
        // true.
        if (this.entryIndex >= this.entries.length) {
            this.entryIndex = 0;
            this.state = 4;
            return;
        }
        // Loads the new speaker's portrait using the same rule as state 0 of isMarked.
        if (!GameData.lookupString(this.entries[this.entryIndex][0], 2).equals("null")) {
            this.portrait.releaseSprite();
            this.portrait = new Animator(new TileMap(new StringBuffer().append("/face/").append(GameData.lookupString(this.entries[this.entryIndex][0], 2)).append(".j10").toString()));
            this.portrait.setSequence(Integer.parseInt(GameData.lookupString(this.entries[this.entryIndex][0], 3)), (byte)0);
        } else {
            this.portrait.releaseSprite();
            this.portrait = new Animator(new TileMap("/face/14.j10"));
            this.portrait.setSequence(0, (byte)0);
        }
        this.textEntryIndex = this.entryIndex;
        // State 0 lays out the new entry on the next call. Clearing delayDone makes that entry
        // wait out the delay again.
        this.state = 0;
        this.delayDone = false;
        this.resetTextX();
    }

    public void resetTextX() {
        // Left edge, in screen pixels, at which isMarked draws the text box.
        this.textX = 88;
    }

    @Override
    public void flushBuffer() {
        this.game.flush();
    }

    @Override
    public boolean isStable() {
        if (this.game.isStable()) {
            return true;
        }
        return false;
    }

    @Override
    public void selectOption(int color) {
        // only fully opaque or fully transparent alpha values are accepted
        if ((color & 0xFF000000) != -0x1000000 && (color & 0xFF000000) != 0) {
            return;
        }
        this.camera.changeLightSwitch = true;
        this.camera.changeLightColor = color & 0xFFFFFF;
        // The shift sign-extends, so the mask brings the alpha back to 0 to 255.
        this.camera.changeLightAlpha = color >> 24 & 0xFF;
        this.tintColor = color & 0xFFFFFF;
    }

    @Override
    public void resetState() {
        // Turns the light tint off and restores white at zero alpha.
        this.camera.changeLightSwitch = false;
        this.camera.changeLightColor = 0xFFFFFF;
        this.camera.changeLightAlpha = 0;
    }

    @Override
    public void setSixParams(int textId, int fromX, int fromY, int toX, int toY, int duration) {
        // A duration of zero or less would make checkCode divide by zero, so such effects are not
        // queued.
        if (duration <= 0) {
            return;
        }
        // The first effect creates the queue, preloads the dialog text, and styles slot 0.
        if (this.effectQueue == null) {
            this.effectQueue = new ObjectList();
            RichTextLayout.preload(GameData.dialogPath);
            this.applyTextStyle(this.slots[0]);
        }
        int slot = this.findFreeSlot();
        if (slot == -1) {
            return;
        }
        // slot, text id, start x, start y, end x, end y, duration, elapsed
        int[] effect = new int[]{slot, textId, fromX, fromY, toX, toY, duration, 0};
        this.effectQueue.add(effect);
        // The text is laid out across the whole screen area.
        GameData.layoutPages(GameData.dialogPath, this.slots[effect[0]], 3, effect[1], 240, 320);
        // The fade receives the duration and one fifth of it. Example: duration 50 gives 10.
        this.slots[effect[0]].startFade(effect[6], 2 * effect[6] / 10);
        this.slots[effect[0]].setColor(0, 0xFFFFFF);
        this.applyTextStyle(this.slots[effect[0]]);
    }

    public int findFreeSlot() {
        // Returns the lowest slot not used by a queued effect. With an empty queue or with all
        // four slots in use it returns 0, so a fifth effect shares slot 0.
        if (this.effectQueue.size() == 0) {
            return 0;
        }
        int i = 0;
        while (i < this.slotCount) {
            int used = 0;
            int j = 0;
            while (j < this.effectQueue.size()) {
                if (i == ((int[])this.effectQueue.get(j))[0]) {
                    used = 1;
                }
                ++j;
            }
            if (used == 0) {
                return i;
            }
            ++i;
        }
        return 0;
    }

    @Override
    public boolean checkCode(int textId) {
        int i = 0;
        while (i < this.effectQueue.size()) {
            if (((int[])this.effectQueue.get(i))[1] == textId) {
                int[] effect = (int[])this.effectQueue.get(i);
                ++effect[7];
                // Drawing happens while elapsed is 1 to duration. The effect is removed, with true
                // returned, on the call after that.
                if (effect[7] > effect[6]) {
                    this.effectQueue.removeAt(i);
                    return true;
                }
                // The position is interpolated from start to end. From (0,0) to (100,50) with
                // duration 10, elapsed 5 draws at (50,25).
                this.slots[effect[0]].drawPage(GameData.graphics, 0, effect[2] + (effect[4] - effect[2]) * effect[7] / effect[6], effect[3] + (effect[5] - effect[3]) * effect[7] / effect[6], 0);
                return false;
            }
            ++i;
        }
        return false;
    }

    /**
     * Any tint is cleared before the transition. target records whether isActive should reapply the
     * colour afterwards.
     */
    @Override
    public void setColor(int target, int color, int length) {
        this.resetState();
        this.game.startTransition(length, color, target, true);
        // Game mode 5 is used while the colour transition runs. isActive then reports when it
        // ends.
        GameData.gameMode = 5;
        this.tintColor = color;
        this.pendingTarget = target;
    }

    @Override
    public boolean isActive() {
        // A pending target of 0 reapplies tintColor as a tint once the transition ends, subject
        // to the alpha rule in selectOption.
        if (!this.game.transitioning && this.pendingTarget == 0) {
            // Runs on every call after the transition ends, not only the first.
            this.selectOption(this.tintColor);
        }
        if (!this.game.transitioning) {
            return true;
        }
        return false;
    }

    @Override
    public void setIndex(int screenMode) {
        this.game.setScreenMode(screenMode);
    }

    @Override
    public boolean isTransparent() {
        // Draws the current screen mode and passes on updateScreen's result.
        return this.game.updateScreen(GameData.graphics, GameData.screenMode);
    }

    @Override
    public void setPriority(int priority) {
        this.game.priority = priority;
        // Raises priorityChanged so the new priority takes effect.
        this.game.priorityChanged = true;
    }

    @Override
    public void setTimer(int track) {
        // The track number forms the resource path, so track 3 gives "/music/sg3.mid".
        this.game.playMusic(new StringBuffer().append("/music/sg").append(track).append(".mid").toString(), true);
        this.game.startMusic();
    }

    @Override
    public void setLimit(int switchNumber, int value) {
        // Switch numbers are 1-based, so switch 1 is switches[0] and 0 is out of range. Any
        // non-zero value turns the switch on.
        this.game.switches[switchNumber - 1] = value != 0;
    }

    @Override
    public void fillValues(int x, int y, int color, int width, int height, int alpha) {
        // Stores the overlay rectangle and allocates a full-screen 240x320 buffer for it on every
        // call. commit frees that buffer.
        this.overlayX = x;
        this.overlayY = y;
        this.overlayColor = color;
        this.overlayWidth = width;
        this.overlayHeight = height;
        this.overlayAlpha = alpha;
        this.overlayActive = true;
        this.game.overlayImage = Image.createImage(240, 320);
        this.game.overlayGraphics = this.game.overlayImage.getGraphics();
    }

    @Override
    public void commit() {
        this.overlayActive = false;
        this.game.overlayImage = null;
        this.game.overlayGraphics = null;
    }

    @Override
    public void setTriad(int picture, int x, int y) {
        this.cgActive = true;
        // Example: picture 2 loads "/cg2.png". cgFrame restarts at 0 for each new picture.
        this.cgImage = GameUtil.loadImage(new StringBuffer().append("/cg").append(Integer.toString(picture)).append(".png").toString());
        this.cgX = x;
        this.cgY = y;
        this.cgFrame = 0;
    }

    @Override
    public void flushQueue() {
        this.cgActive = false;
        this.cgImage = null;
    }

    @Override
    public void setCount(int id) {
        // Only npcs are searched. The first match gets update(7) and a removal countdown of 6.
        int i = 0;
        while (i < this.game.npcs.size()) {
            if (((GameObject)this.game.npcs.get(i)).scriptId == id) {
                ((GameObject)this.game.npcs.get(i)).update(7);
                ((GameObject)this.game.npcs.get(i)).removeCountdown = 6;
                return;
            }
            ++i;
        }
    }

    @Override
    public void writeAll(int textDirection, int columnOrder, int charAlign, int lineAlign, int typeSpeed, int charGap, int lineGap) {
        // The stored style is applied by applyTextStyle to layouts prepared afterwards: slot 1 at
        // each conversation entry and the effect slots in setSixParams.
        this.textDirection = textDirection;
        this.columnOrder = columnOrder;
        this.charAlign = charAlign;
        this.lineAlign = lineAlign;
        this.typeSpeed = typeSpeed;
        this.charGap = charGap;
        this.lineGap = lineGap;
        this.textStyled = true;
    }

    @Override
    public void finishAll() {
        // Layouts that are already styled keep their style. Only those prepared afterwards use the
        // default style again.
        this.textStyled = false;
    }

    /**
     * The text style stored by writeAll replaces the default one, but only for layouts made while
     * textStyled is on.
     */
    private void applyTextStyle(RichTextLayout layout) {
        if (this.textStyled) {
            layout.initType(this.textDirection, this.columnOrder, this.charAlign, this.lineAlign);
            layout.setPaintSpeed(this.typeSpeed);
            layout.setCharGap(this.charGap);
            layout.setLineGap(this.lineGap);
        } else {
            // Default style used when writeAll has not been called or finishAll has been called:
            // type 0, 1, 4, 0, paint speed 100, char gap 1 and line gap 3.
            layout.initType(0, 1, 4, 0);
            layout.setPaintSpeed(100);
            layout.setCharGap(1);
            layout.setLineGap(3);
        }
    }

    @Override
    public void setAux(int value) {
        // Only a value of 1 turns the alternate key mode on. Any other value turns it off.
        this.game.setAltKeyMode(value == 1);
    }
}
