package unnamed;

/**
 * Stands in, as the type of three GameData fields that are null until later issues write them, for
 * the calls SceneController and GameController make on them: game.menu, the scripted battle's menu
 * (its setup ... isHidden calls match BattleAssets's setActorTargets ... isNotInPhase one for one)
 * and the choice menu of clearAll; game.tabbedList (setTitle, isRunning); game.panelScene
 * (applyItems, hasSaveData). No script of the data issues these commands.
 */
public abstract class ScreenPart {
    /** Set by the scripted battle when it ends (isLocked), and when its menu is reopened (clearAll). */
    public static boolean locked, refreshed;
    public boolean visible, active;

    // game.menu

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

    public abstract void handleMove(int dx, int dy);

    public abstract void handleSelect(int n);

    public abstract void applyOffset(int x, int y);

    public abstract void applySpeed(int dx, int dy);

    public abstract void applyBounds(int w, int h);

    public abstract void removeFlag(int flag);

    // game.tabbedList

    public abstract ObjectList loadParty(int n);

    public abstract void init();

    public abstract ObjectList getList(int tab, ObjectList party);

    public abstract void prepareBattle();

    public abstract void finishBattle();

    public abstract boolean isPanelReady();

    public abstract void drawPanelSprite(javax.microedition.lcdui.Image image, int x, int y, int w, int h, ObjectList list, int rows, int a, int b);

    public abstract void updateMenu();

    // game.tabbedList and game.panelScene

    public abstract void drawPanel(javax.microedition.lcdui.Image image, int x, int y, int w, int h);

    // game.panelScene

    public abstract void startScene(int[] script);

    public abstract boolean isInside(javax.microedition.lcdui.Image image, int x, int y, int w, int h);
}
