package unnamed;
import dream.GameData;
import javax.microedition.lcdui.Image;

/**
 * Holds battle state and steps skills one call at a time. In a skill, knockback counts calls since
 * it began, battleTimer holds the current step, and wasHit marks a finished skill.
 */
public final class BattleAssets {
    private int rowHeight = GameData.font.getLineHeight() + 4;
    private Mover entity;
    private int stage = 2;
    public static boolean exiting;
    public static boolean debugMode;
    public static boolean battleOver;
    private boolean active = true;
    private int commandIndex;
    public ObjectList actorList;
    private ObjectList enemyList;
    public static ObjectList units;
    private int unitCursor = -1;
    private Image headerBar;
    private TileMap atkAnims;
    public boolean isAnimating;
    private ObjectList actorQueue;
    private TileMap effects;
    private boolean eventPending;
    private boolean hpAnimating;
    private static int maxTime = 0xffffff;
    private static int counter;
    private int counter2;
    private int fightPhase;
    private boolean allowInput = true;
    private int battleTimer;
    private boolean isPaused;
    private int delay2;
    private int[] order;
    private int randomOffset;
    private static int heroTurn;
    private static int matrixBase2;
    private static int matrixBase3;

    /**
     * Advances the skill of the acting unit by one step, choosing the handler
     * by the unit's category and skill id.
     */
    private void dispatchAction(Hero unit) {
        switch (unit.velocityX) {
            case 1:
                runEnemyTurn(unit);
                return;
            case 2:
                runAttackTurn(unit);
                return;
            case 3:
                switch (unit.hitBoxY) {
                    case 1: {
                        unit.knockback++;

                        // beginRound runs on every call of the skill, not only the first.
                        // Thresholds such as 5 are counts of calls.
                        ObjectList targets = beginRound(unit, true, 5);

                        if (unit.knockback == 5) {
                            unit.setState(3);
                        } else if (unit.knockback > 5) {
                            for (int i = 0; i < targets.size(); i++) {
                                Combatant target = (Combatant) targets.get(i);
                                if (!target.facingLeft) {
                                    continue;
                                }

                                // battleTimer is one counter for all targets. A step advanced
                                // while handling one target changes the step that later targets
                                // see in the same pass.
                                switch (battleTimer) {
                                    case 0: {
                                        Npc npc = findEffect(i, -13, 1, unit.hitBoxY);
                                        if (npc == null && hasTriggeredSkill(unit)) {
                                            // Adds the first effect for this target, sub 1, at
                                            // half the target's frame height. It is added only
                                            // after the unit's own animation has triggered and
                                            // only while no such effect exists. Effects are keyed
                                            // by id (target index), type, sub and skill id.
                                            addEffect(effects, target.posX, target.posY - target.getFrameHeight(target.attackWindow) / 2, target.posX, target.posY - 1, true, true, 2, 0, 0, 0, 0, i, unit.hitBoxY, -13, 1);

                                            battleTimer++;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        Npc npc = findEffect(i, -13, 1, unit.hitBoxY);
                                        // wasBlocked marks here that the sub-2 effect has been
                                        // added. Steps 2 and 3 test it.
                                        if (!unit.wasBlocked && npc != null && npc.getFrame() >= 1) {
                                            unit.wasBlocked = true;

                                            addEffect(effects, target.posX, target.posY - target.getFrameHeight(target.attackWindow) / 2, target.posX, 320, true, true, 2, 1, 0, 0, 0, i, unit.hitBoxY, -13, 2);

                                            battleTimer++;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        Npc npc = findEffect(i, -13, 2, unit.hitBoxY);
                                        if (unit.wasBlocked && npc != null && hasTriggeredSkill(npc)
                                                && target.maxJumps < unit.jumpPower) {
                                            target.maxJumps++;

                                            if (unit.isControllable) {
                                                attackTarget(unit, target, true, true);
                                            } else {
                                                performAttack(unit, target, true);
                                            }

                                            eventPending = true;

                                            battleTimer++;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        Npc npc = findEffect(i, -13, 2, unit.hitBoxY);
                                        // The skill ends once the sub-2 effect is gone. wasHit
                                        // acts as the finished flag that triggers resetBattle
                                        // below.
                                        if (unit.wasBlocked && npc == null) {
                                            unit.wasHit = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (unit.wasHit) {
                            resetBattle(unit);
                        }
                        return;
                    }
                    case 2:
                    case 7:
                    case 10:
                    case 11: {
                        unit.knockback++;
                        ObjectList targets = beginRound(unit, false, 5);
                        if (unit.knockback > 5) {
                            switch (battleTimer) {
                                case 0:
                                    unit.setState(3);
                                    battleTimer++;
                                    break;
                                case 1:
                                    if (hasTriggeredSkill(unit)) {
                                        isPaused = true;

                                        battleTimer++;
                                    }
                                    break;
                                case 2:
                                    isPaused = false;

                                    for (int i = 0; i < targets.size(); i++) {
                                        Combatant target = (Combatant) targets.get(i);
                                        if (target.facingLeft) {
                                            // unit.maxJumps rises on every call of this step, so
                                            // it counts calls rather than effects actually added.
                                            // Only counts 0 to 2 get a random offset; higher
                                            // counts keep an offset of zero and spawn at the
                                            // target's own point.
                                            if (unit.maxJumps < unit.jumpPower) {
                                                int[] offset = {0, 0};
                                                switch (unit.maxJumps) {
                                                    case 0:
                                                        offset[0] = GameUtil.randomInt(-25, -20);
                                                        offset[1] = GameUtil.randomInt(-15, -25);
                                                        break;
                                                    case 1:
                                                        offset[0] = GameUtil.randomInt(20, 25);
                                                        offset[1] = GameUtil.randomInt(-5, -15);
                                                        break;
                                                    case 2:
                                                        offset[0] = GameUtil.randomInt(-5, 15);
                                                        offset[1] = GameUtil.randomInt(20, 25);
                                                        break;
                                                }

                                                addEffect(effects, target.posX + offset[0], target.posY - target.getFrameHeight(target.attackWindow) / 2 + offset[1], target.posX, 320, true, true, 2, 0, 0, 0, 0, i, unit.hitBoxY, -13, unit.maxJumps);
                                            }

                                            for (int j = 0; j < unit.jumpPower; j++) {
                                                Npc npc = findEffect(i, -13, j, unit.hitBoxY);
                                                if (npc != null && hasTriggeredSkill(npc)) {
                                                    target.maxJumps++;
                                                    if (unit.isControllable) {
                                                        // The last argument is true only for the hit that
                                                        // brings this target up to jumpPower.
                                                        attackTarget(unit, target, true, target.maxJumps == unit.jumpPower);
                                                    } else {
                                                        performAttack(unit, target, true);
                                                    }
                                                }
                                            }

                                            // Any one target reaching jumpPower hits moves the
                                            // skill to step 3.
                                            if (target.maxJumps >= unit.jumpPower) {
                                                battleTimer++;
                                            }
                                        }
                                    }

                                    unit.maxJumps++;
                                    break;
                                case 3:
                                    unit.wasHit = true;

                                    resetBattle(unit);
                                    break;
                            }
                        }
                        return;
                    }
                    case 6: {
                        unit.knockback++;
                        if (unit.knockback == 1) {
                            // Places the caster at x 140 on the first call only.
                            unit.posX = 140;
                        }

                        ObjectList targets = beginRound(unit, true, 5);

                        if (unit.knockback >= 5) {
                            switch (battleTimer) {
                                case 0: {
                                    // Holds step 0 until 10 calls have passed. Both effects use id
                                    // 10, the id for effects tied to the unit rather than to a
                                    // target index.
                                    if (unit.knockback >= 10) {
                                        addEffect(effects, unit.posX - 15, -180, 240, 320, true, true, 3, 0, 0, 50, 0, 10, unit.hitBoxY, -13, 1);

                                        addEffect(effects, unit.posX - 20, 0, 240, 320, true, true, 3, 1, 0, 50, 0, 10, unit.hitBoxY, -13, 2);
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 1: {
                                    Npc npc = findEffect(10, -13, 2, unit.hitBoxY);
                                    // Waits until the falling sub-2 effect's bottom edge (its y
                                    // plus half its frame height) reaches the unit's y. It then
                                    // pins the effect there and places sub 1 100 pixels above it.
                                    // Steps 1 to 5 do not check for null, so they rely on both
                                    // effects added in step 0 still existing.
                                    if (npc.posY + npc.getFrameHeight(npc.getAction()) / 2 >= unit.posY) {
                                        npc.posY = unit.posY - npc.getFrameHeight(npc.getAction()) / 2;
                                        npc.speed = 0;
                                        npc.setPlayMode((byte) 1);

                                        npc = findEffect(10, -13, 1, unit.hitBoxY);
                                        npc.posY = unit.posY - npc.getFrameHeight(npc.getAction()) / 2 - 100;
                                        npc.speed = 0;
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 2: {
                                    Npc npc = findEffect(10, -13, 2, unit.hitBoxY);
                                    if (hasTriggeredSkill(npc)) {
                                        // Acts once per animation frame. jumpCount records the
                                        // frame already handled.
                                        if (npc.jumpCount != npc.getFrame()) {
                                            npc.jumpCount = npc.getFrame();

                                            unit.setState(3);
                                        } else {
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 3: {
                                    Npc npc = findEffect(10, -13, 2, unit.hitBoxY);
                                    if (hasTriggeredSkill(npc)) {
                                        if (npc.jumpCount != npc.getFrame()) {
                                            npc.jumpCount = npc.getFrame();
                                            for (int i = 0; i < targets.size(); i++) {
                                                Combatant target = (Combatant) targets.get(i);
                                                if (target.facingLeft) {
                                                    target.maxJumps++;

                                                    if (unit.isControllable) {
                                                        attackTarget(unit, target, true, true);
                                                    } else {
                                                        performAttack(unit, target, true);
                                                    }
                                                }
                                            }

                                            // Advances here and returns, so the shared advance
                                            // below does not run a second time.
                                            battleTimer++;
                                            return;
                                        } else {
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                }
                                case 4: {
                                    Npc npc = findEffect(10, -13, 2, unit.hitBoxY);
                                    if (npc.getFrame() >= npc.getFrameCount(npc.getAction()) - 1) {
                                        // A negative speed sends both effects back up once sub 2
                                        // shows the last frame of its action.
                                        npc.speed = -50;

                                        npc = findEffect(10, -13, 1, unit.hitBoxY);
                                        npc.speed = -50;
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 5: {
                                    Npc npc = findEffect(10, -13, 2, unit.hitBoxY);
                                    // State 11 marks both effects for removal once sub 2 has
                                    // passed above y 0.
                                    if (npc.posY < 0) {
                                        npc.currentState = 11;

                                        npc = findEffect(10, -13, 1, unit.hitBoxY);
                                        npc.currentState = 11;
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 6: {
                                    unit.wasHit = true;

                                    resetBattle(unit);
                                    return;
                                }
                            }
                            // Steps that break fall through to this shared advance. Steps that
                            // must wait return before it, and steps that advance the counter
                            // themselves also return, so it is not advanced twice.
                            battleTimer++;
                        }
                        return;
                    }
                    default: {
                        stepSpecialSkill(unit);
                        return;
                    }
                }
            case 4:
                switch (unit.hitBoxY) {
                    case 4:
                    case 9:
                        stepHeroEntrance(unit);
                        break;
                    case 13:
                        stepGroupSkill(unit);
                        break;
                    case 22: {
                        unit.knockback++;
                        ObjectList targets = beginRound(unit, false, 5);

                        // hpAnimating is set on call 5. Effects are added on call 8 only and
                        // tracked from call 9 on.
                        if (unit.knockback == 5) {
                            hpAnimating = true;
                        }
                        if (unit.knockback == 8) {
                            // order is a flat array holding delay2 ints per effect. Slot 1 is x,
                            // slot 2 is y (drawn 20 lower), and slots 0 and 3 are passed through.
                            // For example, 12 ints with delay2 of 4 give three effects with subs
                            // 0, 1 and 2.
                            for (int i = 0; i < order.length / delay2; i++) {
                                addEffect(effects, order[i * delay2 + 1], order[i * delay2 + 2] + 20, 240, 320, true, true, 0, order[i * delay2 + 0], order[i * delay2 + 3], 0, 0, 10, unit.hitBoxY, -15, i);
                            }
                        } else if (unit.knockback > 8) {
                            for (int i = 0; i < order.length / delay2; i++) {
                                Npc npc = findEffect(10, -15, i, unit.hitBoxY);
                                // An effect counts as a hit at most once per animation frame, and
                                // only while it is left of x 50. jumpCount stores the frame that
                                // last hit.
                                if (npc != null && hasTriggeredSkill(npc) && npc.posX < 50
                                        && npc.jumpCount != npc.getFrame()) {
                                    npc.jumpCount = npc.getFrame();
                                    for (int j = 0; j < targets.size(); j++) {
                                        Combatant target = (Combatant) targets.get(j);
                                        if (target.facingLeft) {
                                            target.maxJumps++;
                                            if (unit.isControllable) {
                                                // For this skill the final flag turns true one hit
                                                // before jumpPower, and stays true for any later
                                                // hit.
                                                attackTarget(unit, target, true, target.maxJumps >= unit.jumpPower - 1);
                                            } else {
                                                performAttack(unit, target, true);
                                            }
                                        }
                                    }
                                }
                                if (npc != null && npc.posX <= -20) {
                                    // mark the matching effect for removal
                                    boolean deleted = false;
                                    // Matches on type -15, sub i, id 10 and skill id. A failed
                                    // match only logs, and the skill still ends if i is the last
                                    // record.
                                    for (int k = 0; k < actorQueue.size(); k++) {
                                        Npc effect = (Npc) actorQueue.get(k);
                                        if (effect.effectType == -15 && effect.subIndex == i && effect.effectId == 10
                                                && effect.skillId == unit.hitBoxY) {
                                            effect.currentState = 11;
                                            deleted = true;
                                            break;
                                        }
                                    }
                                    if (!deleted) {
                                        System.out.println("Fight::deleteEffect()   delete type -15, sub " + i
                                                + ", id 10, skill " + unit.hitBoxY + " failed");
                                    }
                                    // Only removing the effect of the last record ends the skill.
                                    // This happens even if effects of earlier records are still on
                                    // screen.
                                    if (i == order.length / delay2 - 1) {
                                        hpAnimating = false;

                                        unit.wasHit = true;
                                    }
                                }
                            }
                        }
                        // allowInput is restored only when this skill finishes.
                        if (unit.wasHit) {
                            resetBattle(unit);

                            allowInput = true;
                        }
                        break;
                    }
                    default:
                        System.out.println("unknown skill");
                        break;
                }
                break;
            case 5:
                switch (unit.hitBoxY) {
                    case 5:
                        unit.knockback++;

                        System.out.println("Fight::actXinyoulingxi()------skill_step = " + battleTimer);

                        ObjectList targets = beginRound(unit, false, 5);

                        // Replaces the list from beginRound with the unit's own side, so this
                        // skill acts on its allies. The beginRound call is kept; only its result
                        // is replaced.
                        targets = unit.isControllable ? actorList : enemyList;

                        if (unit.knockback >= 5) {
                            switch (battleTimer) {
                                case 0: {
                                    hpAnimating = true;
                                    // Sets hpAnimating at once but holds step 0 until 10 calls
                                    // have passed.
                                    if (unit.knockback >= 10) {
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 1: {
                                    addEffect(effects, unit.posX, unit.posY, unit.posX, unit.posY - 1, true, true, 2, 0, 0, 0, 0, 10, unit.hitBoxY, -13, 1);
                                    break;
                                }
                                case 2: {
                                    Npc npc = findEffect(10, -13, 1, unit.hitBoxY);
                                    // Waits for sub 1 to reach the last frame of action 0, then
                                    // adds sub 2 160 pixels above the unit.
                                    if (npc != null && npc.getFrame() >= npc.getFrameCount(0) - 1) {
                                        addEffect(effects, unit.posX, unit.posY - 160, unit.posX, unit.posY - 1, true, true, 2, 1, 0, 0, 0, 10, unit.hitBoxY, -13, 2);
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 3: {
                                    Npc npc = findEffect(10, -13, 2, unit.hitBoxY);
                                    // Once sub 2 is gone, each live target gets its own sub-3
                                    // effect, keyed by the target's index.
                                    if (npc == null) {
                                        for (int i = 0; i < targets.size(); i++) {
                                            Combatant target = (Combatant) targets.get(i);
                                            if (target.facingLeft) {
                                                addEffect(effects, target.posX, target.posY - 160, target.posX, target.posY - 1, true, true, 2, 1, 0, 0, 0, i, unit.hitBoxY, -13, 3);
                                            }
                                        }
                                        battleTimer++;
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                                case 4: {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Combatant target = (Combatant) targets.get(i);
                                        if (target.facingLeft) {
                                            addEffect(effects, target.posX, target.posY, target.posX, target.posY - 1, true, true, 2, 2, 0, 0, 0, i, unit.hitBoxY, -13, 3);
                                        }
                                    }
                                    battleTimer++;
                                    return;
                                }
                                case 5: {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Combatant target = (Combatant) targets.get(i);
                                        if (target.facingLeft) {
                                            Npc npc = findEffect(i, -13, 3, unit.hitBoxY);
                                            // Applies the skill to each target once per animation
                                            // frame. Every target that triggers also advances the
                                            // counter, so several targets can move it past step 5
                                            // in one call.
                                            if (hasTriggeredSkill(npc) && npc.jumpCount != npc.getFrame()) {
                                                npc.jumpCount = npc.getFrame();
                                                applySkillEffect(false, unit, target);

                                                hpAnimating = false;

                                                battleTimer++;
                                            }
                                        }
                                    }
                                    return;
                                }
                                case 10: {
                                    unit.wasHit = true;
                                    resetBattle(unit);
                                    return;
                                }
                            }
                            // Every step that does not wait advances here. After step 5 the
                            // counter runs through 6, 7, 8 and 9, which have no case, one call
                            // each. It reaches step 10 on the fourth call after step 5.
                            battleTimer++;
                        }
                        return;
                    default:
                        // Only an invincible unit with skill id 230 moves against enemyList. Every
                        // other skill in this category uses actorList.
                        if (unit.isInvincible && unit.hitBoxY == 230) {
                            stepUnitMove(enemyList, unit);
                        } else {
                            stepUnitMove(actorList, unit);
                        }
                }
                break;
            case 6:
                updateUnit(unit);
                break;
            case 7:
                stepAttackAnimation(unit);
                break;
        }
    }

}
