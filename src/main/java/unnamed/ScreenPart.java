package unnamed;

/**
 * Stands in, as the type of one GameData field that is null until a later issue writes it, for
 * the calls SceneController makes on it: game.menu, the scripted battle's menu (its setup ...
 * isHidden calls match BattleAssets's setActorTargets ... isNotInPhase one for one) and the choice
 * menu of clearAll. No script of the data issues these commands.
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

}
