package unnamed;

/**
 * Callback surface for a display; every argument is a plain int code or coordinate, and the
 * meaning of each code is defined by the implementing class.
 */
public interface DisplayControl {
    void setLevel(int level);

    void setPosition(int x, int y);

    /**
     * Region calls take a width only, so the height is fixed by the implementation.
     */
    void setRegion(int x, int y, int w);

    boolean isEnabled();

    void clearRegion(int x, int y, int w);

    boolean isVisible();

    void removeItem(int index);

    void reset();

    void setColor(int a, int b, int c);

    boolean isActive();

    void moveTo(int dx, int dy);

    void selectIndex(int index);

    void fillRect(int x, int y, int w, int h);

    void drawSprite(int clipId, int spriteId, int flags);

    void copyRegion(int sx, int sy, int w, int h);

    /**
     * The count argument lets one call place several tiles starting at tileX, tileY on the given
     * layer.
     */
    void setTile(int tileX, int tileY, int layer, int tile, int count);

    boolean isBlocked(int index);

    void addEntry(int category, int id, int param);

    boolean hasFlag(int flag);

    void setScale(int x, int y);

    void setOffset(int x, int y);

    void setSpeed(int dx, int dy);

    void setBounds(int w, int h);

    void placeObject(int category, int index, int payload);

    void removeFlag(int flag);

    void unlock(int code);

    /**
     * Both arrays are passed by reference, so an implementation may keep or change them.
     */
    void updateValues(int index, int[] values, int[] values2);

    boolean isLocked();

    void applyValues(int index, int[] values, int[] values2);

    boolean isDone();

    void clearAll();

    boolean isOpen();

    void setAllParams(int a, int b, int c, int d, int e, int f, int g);

    boolean isSelected();

    void setRect(int x, int y, int w, int h);

    boolean isFinished();

    void setGroup(int a, int b, int c);

    boolean isPaused();

    void setMode(int mode);

    boolean canUse(int code);

    void selectGroup(int code);

    boolean isSupported(int code);

    void mixValues(int a, int b, int c);

    boolean isRunning();

    void blendValues(int a, int b, int c);

    boolean isReady();

    void scaleValues(int a, int b, int c);

    boolean isSealed();

    void setPair(int a, int b);

    boolean isHidden();

    void setPairAlt(int a, int b);

    boolean matchesCode(int code);

    void setTriple(int a, int b, int c);

    boolean isDirty();

    /**
     * The table is a grid of rows; row lengths are not required to match.
     */
    void loadTable(int[][] table);

    boolean isMarked();

    void flushBuffer();

    boolean isStable();

    void selectOption(int code);

    void resetState();

    void setSixParams(int a, int b, int c, int d, int e, int f);

    boolean checkCode(int code);

    void setIndex(int code);

    boolean isTransparent();

    void setPriority(int level);

    void setTimer(int a);

    void setLimit(int a, int b);

    void setCount(int count);

    void fillValues(int a, int b, int c, int d, int e, int f);

    void commit();

    void setTriad(int a, int b, int c);

    void flushQueue();

    void writeAll(int a, int b, int c, int d, int e, int f, int g);

    void finishAll();

    void setAux(int a);
}
