package unnamed;

/**
 * The parts of the screen that the scripted battle's menu, the renderer and the loader are, as
 * SceneController and GameController call them. They come with later issues; until one sets
 * GameData.menu, renderer or loader, scripts don't use these commands. GameData.menu also takes
 * the calls of the tabbed list, the panel scene and the purchase prompt.
 */
public abstract class ScreenPart {
    /** Set by the scripted battle when it ends (isLocked), and when its menu is reopened (clearAll). */
    public static boolean locked, refreshed;
    public boolean visible, active;
    public int queued;

    public abstract void open(Object data);

    public abstract void setup(int a, int b, int c, int d, int e, int f);

    public abstract boolean isSelected();

    public abstract boolean isFinished();

    public abstract void setGroup(int a, int b, int c);

    public abstract boolean isPaused();

    public abstract void setMode(int mode);

    public abstract void selectGroup(int code);

    public abstract boolean isSupported(int code);

    public abstract void mixValues(int a, int b, int c);

    public abstract boolean isRunning();

    public abstract void blendValues(int a, int b, int c);

    public abstract boolean isReady();

    public abstract void setRect(int a, int b, int c);

    public abstract void scaleValues(int a, int b, int c);

    public abstract boolean isSealed();

    public abstract void setPair(int a, int b);

    public abstract boolean isHidden();

    public abstract void fillRect(int x, int y, int w, int h);

    public abstract void present();

    public abstract boolean isDone();

    public abstract boolean isLoaded();

    public abstract void pump();

    public abstract void loadGameSave(String name);

    public abstract void init();

    public abstract void drawPanel(javax.microedition.lcdui.Image image, int x, int y, int w, int h);

    public abstract void drawPanelSprite(javax.microedition.lcdui.Image image, int x, int y, int w, int h, ObjectList list, int rows, int a, int b);

    public abstract void updateMenu();

    public abstract void startScene(int[] script);

    public abstract boolean isInside(javax.microedition.lcdui.Image image, int x, int y, int w, int h);

    public abstract boolean checkButton(javax.microedition.lcdui.Image image, int mask);

    public abstract void handleMove(int dx, int dy);

    public abstract void handleSelect(int n);

    public abstract void applyOffset(int x, int y);

    public abstract void applySpeed(int dx, int dy);

    public abstract void applyBounds(int w, int h);

    public abstract void removeFlag(int flag);

    public abstract void unlock(int code);

    public abstract ObjectList loadParty(int n);

    public abstract ObjectList getList(int tab, ObjectList party);

    public abstract void prepareBattle();

    public abstract void finishBattle();

    public abstract boolean isPanelReady();
}
