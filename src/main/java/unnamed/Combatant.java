/*
 * Abstract battle participant built on Animator: a set of public flags, counters and positions
 * that battle code and subclasses set and read each frame, plus stat getters, setState and draw
 * that each subclass supplies. Hero, for example, queues heals, regen and mana loss in fields here
 * and applies them inside its own draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Combatant extends Animator {
    public boolean statusShown;
    public boolean showBubble;
    public int storedDamage;
    public int posX;
    public int posY;
    public byte command;
    boolean targeted;
    public int homeX;
    public int homeY;
    public int itemStep;
    public int health;
    public byte turnState;
    public int maxHits;
    public int lastHitFrame;
    public boolean evading;
    /**
     * Damage about to land; Hero compares playerData.hp minus this value with zero to set
     * isDefeated before the damage is applied, and any nonzero value forces currentState to 6.
     */
    public int incomingDamage;
    public int hits;
    public int actionType;
    byte actionsLeft;
    byte moveDirY;
    public boolean ailmentPending;
    public int hitCount = 0;
    public int stageLevel = 1;
    public int recoveryRate = 10;
    /**
     * Queued amounts that Hero.draw applies on its next call and then resets to zero; only
     * positive values are applied.
     */
    public int pendingHeal;
    public int pendingRegen;
    public int poseSequence;
    boolean isEffect = false;
    boolean isPaused = false;
    public boolean isDefeated;
    public int currentState;
    public int stateTimer;
    public boolean defending;
    public boolean isLowHealth;
    public GameObject linkedUnit;
    int shakeAmplitude;
    public boolean dissolving;
    public boolean hiddenBySkill;
    public int energy;
    public int absorbed;
    public int actionTimer;
    public boolean boosted;
    public int deliveryMode;
    public int scriptedDamage;
    public int actionId;
    public boolean usingItem;
    public int targetCount;
    public int skillLevel;
    public int defense;
    public boolean critical;
    public int mpLoss;
    public int pendingMpLoss;
    public int maxEnergy;
    public String name;
    boolean turnDone;
    boolean isControllable;
    boolean isHidden;
    /**
     * Starts at 7, the value Hero restores whenever its health reaches zero.
     */
    public int ailment = 7;
    public boolean launched;
    public boolean done;
    /**
     * Subclasses size these arrays; Hero uses 7 buff slots and 6 ailment slots and clears them
     * all when health runs out.
     */
    public int[][] buffTicks;
    public int[][] ailmentTicks;
    public int attackBonus;
    public int agilityBonus;
    public int defenseBonus;
    public int attackPower;
    // Battle state the battle sets and reads on both sides.
    public boolean isFlying;
    public int kind;
    public int stateId;
    public int resistType;
    public boolean reflecting;
    public boolean dodgeShown;
    public boolean finished;
    public int savedStandX;
    public int savedStandY;
    public int height;
    public int meterTarget;
    public int spacing;
    public int hitShakeTime;

    public Combatant() {
    }

    public Combatant(TileMap resourcePath) {
        super(resourcePath);
    }

    /**
     * Stat getters; Hero returns attack, defence and speed from its record, each plus a bonus.
     */
    public abstract int getX();

    public abstract int getY();

    public abstract int getZ();

    public abstract void setState(int i);

    public abstract void draw(Graphics graphics);
}
