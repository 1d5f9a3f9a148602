/*
 * Combatant backed by a Hero2 record that holds its hp, mp and base stats. Unless hidden, each
 * draw call first applies the queued heal, mana loss and regen with clamping, then hit damage,
 * then defeat and low-health pose changes, and only then draws the shadow, sprite and buff icons.
 * It ends by running update and recomputing isDefeated. setState turns a battle state number into
 * an animation sequence for the current mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Combatant {
    public Hero2 playerData;
    public int idleTime;
    public int incomingHitDamage;
    public int multiplier;
    public int expGain;

    public Hero(TileMap resourcePath, Hero2 playerData) {
        super(resourcePath);

        this.playerData = playerData;
        // linkedUnit points at the same Hero2, so code holding either field reaches one shared
        // record.
        this.linkedUnit = playerData;
        this.isControllable = true;
        this.buffTicks = new int[7][];
        this.ailmentTicks = new int[6][];
    }

    /**
     * Dissolving or hidden heroes skip both drawing and every state update in this method.
     */
    public final void draw(Graphics g) {
        if (dissolving || hiddenBySkill) {
            return;
        }

        // Shake offsets move only the shadow and body; the buff and bubble icons below use homeX
        // and homeY, so they stay still while the hero shakes.
        int drawX = posX + BattleAssets.shakeX;
        int drawY = posY + BattleAssets.shakeY;

        // Heals are added to playerData.hp, which acts as current health here, capped
        // at playerData.maxHp.
        if (pendingHeal > 0) {
            playerData.hp += pendingHeal;
            pendingHeal = 0;
            if (playerData.hp > playerData.maxHp) {
                playerData.hp = playerData.maxHp;
            }
        }

        if (pendingMpLoss > 0) {
            playerData.mp -= pendingMpLoss;
            pendingMpLoss = 0;
            if (playerData.mp < 0) {
                playerData.mp = 0;
            }
        }

        if (pendingMpLoss > 0) {
            playerData.mp -= pendingMpLoss;
            pendingMpLoss = 0;
            if (playerData.mp < 0) {
                playerData.mp = 0;
            }
        }

        // Regen raises playerData.mp, capped at playerData.maxMp.
        if (pendingRegen > 0) {
            playerData.mp += pendingRegen;
            pendingRegen = 0;
            if (playerData.mp > playerData.maxMp) {
                playerData.mp = playerData.maxMp;
            }
        }

        // isDefeated predicts the outcome before the damage lands: with hp 30 and incomingDamage
        // 30, 30 minus 30 is 0, so the hero is already marked defeated.
        if (incomingDamage != 0) {
            currentState = 6;
        }
        if (playerData.hp - incomingDamage <= 0) {
            isDefeated = true;
        } else {
            isDefeated = false;
        }

        // Hit damage goes straight into playerData.hp and is consumed here; on that call the death
        // and low-health checks in the else branch are skipped until the next call.
        if (incomingHitDamage > 0) {
            playerData.hp -= incomingHitDamage;
            incomingHitDamage = 0;

            // Overkill clamps hp to 0; hp 12 hit for 40 ends at 0, not minus 28.
            if (playerData.hp < 0) {
                playerData.hp = 0;
                ailment = 7;
            }
            if (playerData.mp < 0) {
                playerData.mp = 0;
            }
        } else {
            idleTime = 0;
            incomingHitDamage = 0;

            // With no hit pending, zero health sends the hero to state 8 and drops every bonus,
            // the bubble and all buff and ailment timers, so none outlives the defeat.
            if (playerData.hp <= 0) {
                setState(8);
                ailment = 7;
                statusShown = false;
                showBubble = false;
                attackBonus = 0;
                defenseBonus = 0;
                agilityBonus = 0;
                for (int i = 0; i < ailmentTicks.length; i++) {
                    ailmentTicks[i] = null;
                }
                for (int i = 0; i < buffTicks.length; i++) {
                    buffTicks[i] = null;
                }
            }

            // At or below 20 percent of max health, an idle hero switches to a low-health pose,
            // chosen by turnState.
            if (playerData.hp <= BattleAssets.percentOf(playerData.maxHp, 20)) {
                // Poses change only from the idle state 0, so a hero in any other state keeps its
                // current pose; isLowHealth is still updated on every call.
                if (currentState == 0) {
                    if (turnState == 2) {
                        setMode((byte) 0);
                        setState(18);
                    } else {
                        setMode((byte) 0);
                        setState(7);
                    }
                }
                isLowHealth = true;
            } else {
                // Above the threshold, an idle hero returns to the defending pose 5 or the plain
                // idle pose 0.
                if (currentState == 0) {
                    if (defending) {
                        setMode((byte) 0);
                        setState(5);
                    } else {
                        setMode((byte) 0);
                        setState(0);
                    }
                }
                isLowHealth = false;
            }
        }

        GameUtil.drawImage(g, BattleAssets.shadowImage, drawX - (BattleAssets.shadowImage.getWidth() / 2), drawY - (BattleAssets.shadowImage.getHeight() / 2));

        // The clip is reset to a 240 by 320 screen only when the hero is targeted.
        if (targeted) {
            g.setClip(0, 0, 240, 320);
        }
        draw(g, drawX, drawY);

        if (turnState == 0 || turnState == 1) {
            int adjust = 0;
            if (showBubble) {
                adjust = 30;
            }
            // When both buffs show, the attack icon sits 15 pixels above the agility icon; a
            // visible bubble lifts both by 30.
            if (attackBonus > 0) {
                BattleAssets.drawAttackBuffIcon(g, homeX + (getWidth(0) / 5), -adjust + homeY - getHeight(0) - 10 - ((agilityBonus > 0) ? 15 : 0));
            }
            if (agilityBonus > 0) {
                BattleAssets.drawAgilityBuffIcon(g, homeX + (getWidth(0) / 5), -adjust + homeY - getHeight(0) - 10);
            }
            if (showBubble) {
                BattleAssets.drawBubbleIcon(g, homeX + (getWidth(0) / 4), homeY - getHeight(0) - 10);
            }
            if (statusShown) {
                BattleAssets.drawStatusMarker(g, this);
            }
        }

        // update runs after the sprite is drawn and before the checks below, so they see whatever
        // state it leaves.
        update();

        if (currentState == 0) {
            BattleAssets.drawStatusMarker(g, this);
        }

        if (incomingDamage != 0) {
            currentState = 6;
        }
        // Once in state 8, isDefeated keeps the value set earlier in this call.
        if (currentState != 8) {
            if (playerData.hp - incomingDamage <= 0) {
                isDefeated = true;
            } else {
                isDefeated = false;
            }
        }
    }

    /**
     * Stores the state and picks a sequence: state 3 uses 1, state 8 uses 2 and the other listed
     * states use 0. A state with no case, such as 5, keeps the previous poseSequence, and the
     * chosen sequence is applied in the current mode.
     */
    public final void setState(int state) {
        currentState = state;

        switch (state) {
            case 0:
                if (!defending && !isLowHealth) {
                    poseSequence = 0;
                } else {
                    poseSequence = 0;
                }
                break;
            case 1:
                poseSequence = 0;
                break;
            case 2:
                poseSequence = 0;
                break;
            case 3:
                poseSequence = 1;
                break;
            case 4:
                poseSequence = 0;
                break;
            case 6:
                if (!defending) {
                    poseSequence = 0;
                } else {
                    poseSequence = 0;
                }
                break;
            case 7:
                poseSequence = 0;
                break;
            case 8:
                poseSequence = 2;
                break;
            case 9:
                poseSequence = 0;
                break;
            case 10:
                poseSequence = 0;
                break;
            case 11:
                poseSequence = 0;
                break;
            case 18:
                poseSequence = 0;
                break;
        }
        setSequence(poseSequence, getMode());
    }

    /**
     * Battle stats: playerData's attack, defence and speed plus this hero's bonuses; Y reads
     * agilityBonus and Z reads defenseBonus.
     */
    public final int getX() {
        return playerData.attackStat + attackBonus;
    }

    public final int getY() {
        return playerData.defenseStat + agilityBonus;
    }

    public final int getZ() {
        return playerData.speedStat + defenseBonus;
    }
}
