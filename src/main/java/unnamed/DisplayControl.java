/*
 * Declares commands and boolean queries whose parameters are all ints or int arrays. It has no
 * state or default bodies, so every result and side effect comes from the implementing class.
 */
package unnamed;

/**
 * Queries come in two forms: parameterless ones that report the implementer's state, and
 * isBlocked, hasFlag, canUse, isSupported, matchesCode and checkCode, which each test one int
 * argument.
 */
public interface DisplayControl {
    void setLevel(int objectId);

    void setPosition(int x, int y);

    /**
     * Scrolls the view to centre on (x, y), speed pixels a frame.
     */
    void setRegion(int x, int y, int speed);

    boolean isEnabled();

    void clearRegion(int maxX, int maxY, int frames);

    boolean isVisible();

    void removeItem(int item);

    void reset();

    void setColor(int target, int color, int length);

    boolean isActive();

    void moveTo(int dx, int dy);

    void selectIndex(int index);

    void fillRect(int objectId, int sequence, int frame, int playMode);

    void drawSprite(int objectId, int x, int y);

    void copyRegion(int objectId, int stat, int mode, int amount);

    /**
     * Starts a scripted walk of the object to tile (tileX, tileY); layer and count are passed on
     * to GameData.startWalk, which does not use them.
     */
    void setTile(int objectId, int tileX, int tileY, int layer, int count);

    boolean isBlocked(int objectId);

    void addEntry(int objectId, int sequence, int duration);

    boolean hasFlag(int objectId);

    void setScale(int variable, int value);

    void setOffset(int x, int y);

    void setSpeed(int dx, int dy);

    void setBounds(int w, int h);

    void placeObject(int category, int index, int payload);

    void removeFlag(int flag);

    void unlock(int code);

    /**
     * Shares its exact signature with applyValues. The interface sets no length or null rule for
     * the two arrays, so each implementation decides its own.
     */
    void updateValues(int scriptId, int[] args, int[] flags);

    boolean isLocked();

    void applyValues(int scriptId, int[] args, int[] flags);

    boolean isDone();

    void clearAll();

    boolean isOpen();

    void setAllParams(int actorId, int targetId, int move, int evades, int critical, int damage, int unused);

    boolean isSelected();

    void setRect(int unitId, int damage, int unused, int ailment);

    boolean isFinished();

    void setGroup(int actorId, int targetId, int itemId);

    boolean isPaused();

    void setMode(int unitId);

    boolean canUse(int code);

    void selectGroup(int unitId);

    boolean isSupported(int unitId);

    /**
     * mixValues, blendValues and scaleValues share the shape (number, heroId, third int) and
     * differ only in what the third int names: a command, a skill index or an item id.
     */
    void mixValues(int number, int heroId, int command);

    boolean isRunning();

    void blendValues(int number, int heroId, int skillIndex);

    boolean isReady();

    void scaleValues(int number, int heroId, int itemId);

    boolean isSealed();

    void setPair(int number, int targetId);

    boolean isHidden();

    void setPairAlt(int code, int count);

    boolean matchesCode(int code);

    void setTriple(int textId, int timer, int phase);

    boolean isDirty();

    /**
     * Row lengths are not constrained by the type, so ragged tables compile and any row-size rule
     * belongs to the implementation.
     */
    void loadTable(int[][] table);

    boolean isMarked();

    void flushBuffer();

    boolean isStable();

    void selectOption(int argb);

    void resetState();

    void setSixParams(int textId, int startX, int startY, int endX, int endY, int duration);

    boolean checkCode(int textId);

    void setIndex(int code);

    boolean isTransparent();

    void setPriority(int level);

    void setTimer(int track);

    void setLimit(int switchNumber, int value);

    void setCount(int objectId);

    void fillValues(int x, int y, int z, int width, int height, int depth);

    void commit();

    void setTriad(int picture, int x, int y);

    void flushQueue();

    /**
     * The seven ints are identified only by position, so a swapped argument at a call site
     * compiles without complaint.
     */
    void writeAll(int a, int b, int c, int d, int e, int f, int g);

    void finishAll();

    void setAux(int a);
}
