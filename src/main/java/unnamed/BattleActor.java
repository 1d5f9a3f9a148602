/*
 * Draws one enemy in battle each frame and moves it through its hit, death and dissolve states.
 * Each frame, draw first handles a skill-hidden actor, a running dissolve and the state
 * transitions. It then paints the shadow, the sprite and, when showBar is set, a name plate with a
 * health bar, followed by the buff icons. After painting, it applies pending heal, MP loss and HP
 * loss to the Enemy record and sets isDefeated from the enemy's health less incomingDamage.
 * setState maps a battle state to an animation set, and the stat getters add the bonus fields to
 * the enemy's stats.
 */
package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;

/**
 * Battle-side actor bound to one Enemy; reads and writes the enemy's health through enemy, so the
 * enemy record owns the lasting values.
 */
public final class BattleActor extends Combatant {

    /**
     * The same object is stored in linkedUnit, so the name, hp and maxHp on the name plate come
     * from this record.
     */
    public Enemy enemy;
    /**
     * Set on a frame that applies HP loss and cleared on a frame that does not, so the plate is
     * drawn on the frame after each applied loss.
     */
    public boolean showBar;

    private BattleAssets battle;
    public boolean bonusPaid;
    public boolean bonusDoubled;
    /**
     * Set when state 8 is handled and compared with actionTimer while dissolving.
     */
    private int dissolveFrames;
    public int facedHero;
    public int pendingHits;
    /**
     * Consumed in draw, which subtracts it from enemy.hp, clamps the result at 0 and resets this
     * to 0.
     */
    public int pendingHpLoss;
    /**
     * Reset to 0 on every frame that applies no HP loss.
     */
    public int patternIndex;
    private int dissolveStyle;
    /**
     * Gates the switch to state 6 when incomingDamage is nonzero.
     */
    private boolean autoStart = true;

    public BattleActor(TileMap sprite, Enemy enemy, BattleAssets battle) {
        super(sprite);
        this.enemy = enemy;
        this.linkedUnit = enemy;
        this.battle = battle;
        this.isControllable = false;
        // Only the outer arrays are created here, so every inner row starts as null.
        this.buffTicks = new int[7][];
        this.ailmentTicks = new int[6][];
    }

    /**
     * Sets currentState and picks animation set 1 only for states 3 and 4; every other listed
     * state uses set 0, and an unlisted state keeps the previous poseSequence.
     */
    public final void setState(int state) {
        currentState = state;
        switch (state) {
            case 0: case 18:
                if (defending) {
                    poseSequence = 0;
                } else {
                    poseSequence = 0;
                }
                break;
            case 1: poseSequence = 0;
                break;
            case 2: poseSequence = 0;
                break;
            case 3: poseSequence = 1;
                break;
            case 4: poseSequence = 1;
                break;
            case 5: poseSequence = 0;
                break;
            case 6:
                if (defending) {
                    poseSequence = 0;
                } else {
                    poseSequence = 0;
                }
                break;
            case 7: poseSequence = 0;
                break;
            case 8: poseSequence = 0;
                break;
            case 9: poseSequence = 0;
                break;
            case 10: poseSequence = 0;
                break;
            case 11: poseSequence = 0;
                break;
        }
        // The sequence uses the current mode, so a caller sets the mode first, as draw does with
        // setMode(1) before setState(8).
        setSequence(poseSequence, getMode());
    }

    /**
     * Battle stats: the enemy's attack, defence and speed plus this actor's bonuses; getY pairs
     * enemy.defenseStat with agilityBonus and getZ pairs enemy.speedStat with defenseBonus, so keep those pairings
     * when editing.
     */
    public final int getX() {
        return enemy.attackStat + attackBonus;
    }

    public final int getY() {
        return enemy.defenseStat + agilityBonus;
    }

    public final int getZ() {
        return enemy.speedStat + defenseBonus;
    }

    public final void draw(Graphics g) {
        int globalX;
        int globalY;
        // Shake offsets move the whole actor, its shadow included.
        globalX = posX + BattleAssets.shakeX;
        globalY = posY + BattleAssets.shakeY;
        // Returning here also skips the pending heal and loss updates, so they wait until the
        // actor is visible again.
        if (hiddenBySkill) {
            return;
        }
        // While dissolving, actionTimer counts frames; once it exceeds dissolveFrames the state becomes
        // 11, but dissolving stays set, so drawing stays suppressed until other code clears it.
        if (dissolving) {
            actionTimer++;
            if (actionTimer > dissolveFrames) {
                currentState = 11;
            }
            return;
        }
        // Repeats every frame while incomingDamage stays nonzero, and state 6 is excluded from the
        // death check further down.
        if (incomingDamage != 0 && autoStart) {
            setState(6);
        }
        // Entering state 8 applies dissolveStyle 3 and starts the freeze; with dissolveStyle fixed at 3 the
        // duration is always 10 frames.
        if (currentState == 8) {
            dissolveStyle = 3;
            battle.spawnEffectCopies(this, dissolveStyle);
            switch (dissolveStyle) {
                case 0: dissolveFrames = 15;
                    break;
                case 1: dissolveFrames = 12;
                    break;
                case 2: dissolveFrames = 12;
                    break;
                case 3: dissolveFrames = 10;
                    break;
                case 4: dissolveFrames = 15;
                    break;
            }
            actionTimer = 0;
            dissolving = true;
            return;
        }
        // Re-selects the idle pose each frame: state 5 while defending, otherwise state 0.
        if (currentState == 0) {
            if (defending) {
                setMode((byte) 0);
                setState(5);
            } else {
                setMode((byte) 0);
                setState(0);
            }
        }
        GameUtil.drawImage(g, BattleAssets.shadowImage, globalX - BattleAssets.shadowImage.getWidth() / 2, globalY - BattleAssets.shadowImage.getHeight() / 2);
        g.setClip(0, 0, 240, 320);
        // A flying enemy is drawn flyLift pixels higher while its shadow stays at ground level.
        draw(g, globalX, globalY - (enemy.isFlying ? BattleAssets.flyLift : 0));
        if (showBar) {
            // name plate with health bar above the actor
            int baseX = posX + BattleAssets.shakeX + 10;
            int baseY = posY + BattleAssets.shakeY - 20;
            // The name is drawn three times, one pixel apart, with the last pass on top in the
            // main palette, giving a shadowed outline.
            GameData.drawString(g, linkedUnit.name, baseX + 22, baseY + 9, (byte) 3, BattleAssets.colorPalette2, true, 36);
            GameData.drawString(g, linkedUnit.name, baseX + 21, baseY + 8, (byte) 3, BattleAssets.colorPalette2, true, 36);
            GameData.drawString(g, linkedUnit.name, baseX + 20, baseY + 7, (byte) 3, BattleAssets.colorPalette, true, 36);
            g.setClip(0, 0, 240, 320);
            g.setColor(BattleAssets.bgColor);
            g.drawLine(baseX, baseY + 1, baseX + 10, baseY + 1);
            g.drawLine(baseX + 1, baseY + 2, baseX + 10, baseY + 2);
            g.drawLine(baseX + 10, baseY + 1, baseX + 20, baseY + 11);
            g.drawLine(baseX + 20, baseY + 11, baseX + 80, baseY + 11);
            g.drawLine(baseX + 21, baseY + 12, baseX + 81, baseY + 12);
            g.setColor(16777215);
            g.drawLine(baseX, baseY, baseX + 10, baseY);
            g.drawLine(baseX + 11, baseY, baseX + 20, baseY + 9);
            g.drawLine(baseX + 10, baseY, baseX + 20, baseY + 10);
            g.drawLine(baseX + 20, baseY + 10, baseX + 80, baseY + 10);
            g.setClip(0, 0, 240, 320);
            g.setColor(BattleAssets.bgColor);
            // Two dark offset boxes sit behind the 30 by 6 bar frame; with a baseX of 100 the
            // frame starts at x 123.
            g.fillRect(baseX + 50 - 25, baseY + 4 - 15, 30, 6);
            g.fillRect(baseX + 49 - 25, baseY + 3 - 15, 30, 6);
            g.setColor(9013354);
            g.fillRect(baseX + 48 - 25, baseY + 2 - 15, 30, 6);
            g.setColor(16777215);
            g.drawRect(baseX + 48 - 25, baseY + 2 - 15, 29, 5);
            // Fill width scales current health to 27 pixels, e.g. 50 of 200 health gives 50 * 27 /
            // 200 = 6; maxHp must be nonzero.
            GameUtil.drawGradientLines(g, 32356, 10354438, baseX + 50 - 25, baseY + 3 - 15, 27, linkedUnit.hp * 27 / linkedUnit.maxHp, 3, true, true);
            // Writes hp over maxHp as a fraction to the right of the bar.
            battle.game.drawFraction(linkedUnit.hp, linkedUnit.maxHp, g, baseX + 75, baseY + 12, (byte) 0, 8, false, 0);
        }
        // Animation advances only after the sprite is drawn, and not at all while hidden,
        // dissolving or entering state 8.
        update();
        if (currentState == 0 || currentState == 5) {
            BattleAssets.drawStatusMarker(g, this);
        }
        // Buff icons stack: with both buffs active, the attack icon sits 15 pixels above the
        // agility icon, and a bubble raises both by 30.
        if (turnState == 0 || turnState == 1) {
            int lift = 0;
            if (showBubble) {
                lift = 30;
            }
            if (attackBonus > 0) {
                BattleAssets.drawAttackBuffIcon(g, posX - getWidth(0) / 4, -lift + posY - getHeight(0) - 10 - (agilityBonus > 0 ? 15 : 0));
            }
            if (agilityBonus > 0) {
                BattleAssets.drawAgilityBuffIcon(g, posX - getWidth(0) / 4, -lift + posY - getHeight(0) - 10);
            }
            if (showBubble) {
                BattleAssets.drawBubbleIcon(g, posX + getWidth(0) / 4, posY - getHeight(0) - 10);
            }
        }
        // Healing is added to enemy.hp, which holds remaining health here, and capped
        // at enemy.maxHp.
        if (pendingHeal > 0) {
            enemy.hp += pendingHeal;
            pendingHeal = 0;
            if (enemy.hp > enemy.maxHp) {
                enemy.hp = enemy.maxHp;
            }
        }
        // MP loss is applied once and then cleared.
        if (pendingMpLoss > 0) {
            enemy.mp -= pendingMpLoss;
            pendingMpLoss = 0;
        }
        if (pendingHpLoss > 0) {
            enemy.hp -= pendingHpLoss;
            pendingHpLoss = 0;
            if (enemy.hp < 0) {
                enemy.hp = 0;
            }
            showBar = true;
        } else {
            patternIndex = 0;
            pendingHpLoss = 0;
            showBar = false;
            // Death starts only when no HP loss arrived this frame and the enemy is not already
            // dying or reacting. The next draw call then finds state 8 and begins the dissolve.
            if (currentState != 8 && currentState != 6 && enemy.hp <= 0) {
                setMode((byte) 1);
                setState(8);
                actionTimer = 0;
            }
        }
        if (currentState == 8) {
            return;
        }
        // Defeat counts damage not yet applied: hp 30 with incomingDamage 30 gives 0, so
        // isDefeated becomes true, and the return skips the reset below.
        if (enemy.hp - incomingDamage <= 0) {
            isDefeated = true;
            return;
        }
        isDefeated = false;
    }
}
