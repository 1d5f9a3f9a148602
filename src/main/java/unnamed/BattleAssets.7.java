package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Image;

/**
 * Battle controller: owns the hero (actors) and enemy lists and runs each unit's turn frame by
 * frame, using the unit's knockback field as the frame counter. Several flags and counters are
 * static, so they are shared by every instance.
 */
public final class BattleAssets {

    public boolean autoBattle = false;
    private EventScript effectLayer;
    private int stage = 2;
    public static boolean fastForward;
    public static boolean debugMode;
    public static boolean paused;
    public int battleState;
    private boolean active = true;
    private boolean hasPendingEvent = false;
    public ObjectList actors;
    private ObjectList enemyList;
    private ObjectList actorList;
    public static ObjectList tempList;
    private static ObjectList debugList;
    public static Image fieldImage;
    /**
     * Each row is x, y, width, height of a 15×15 cell in one strip; the five cells sit at x = 0,
     * 15, 30, 45, 60.
     */
    private static short[][] frameRects = {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};
    private int selectedIndex = -1;
    private boolean battleOver2;
    private Image background2;
    private TileMap attackAnim;
    private TileMap heroAnim;
    public boolean actionDone;
    private Image overlayImage;
    private Animator actionDispatcher;
    private ObjectList effectList;
    private TileMap effectSprite;
    private Enemy battleData;
    public static long frameCounter;
    private boolean fadeEnabled = false;
    private static int alphaLevel = 191;
    /**
     * 16777215 is 0xFFFFFF, opaque-free RGB white.
     */
    private static int white = 16777215;
    private int counter2;
    private boolean allowInput = true;
    private int animTimer;
    private int delay2;
    private int animationFrame;
    private static int stageNumber;
    private static int cursorMax;
    private static int centerX;
    public static int bonusExp;
    public static int bonusGold;
    private static int debugSlot;
    private static int scrollX;
    private static int scrollY;

    /**
     * Skill attack driven by unit.knockback: frame 1 starts the animation, frame 6 sets up hit
     * caps and launches any effect, frames after 6 position the unit and resolve hits. A
     * controllable unit hits enemyList; any other unit hits actors.
     */
    private void runAttackTurn(Combatant unit) {
        Combatant actor = unit;
        BattleAssets battle = this;
        ObjectList list = actor.isControllable ? battle.enemyList : battle.actors;
        unit.knockback++;
        if (unit.knockback == 1) {
            animateActor(unit, 1);
        }

        if (unit.knockback == 6) {
            loadUnitSprite(false, unit);
            ScriptData scriptData = GameData.scriptData;
            int skillId = unit.hitBoxY;
            ScriptData table = scriptData;
            // The skill table is one flat array of rows `stride` wide; column 19 of the skill's
            // row is the most hits one target can take. For example, row index 3 with stride 24
            // reads element 3 × 24 + 19 = 91.
            unit.jumpPower = scriptData.data[table.indexOf(skillId) * table.stride + 19];
            unit.lastTurn = -1;

            int i;
            Combatant other;
            // Reset every opponent's hit count and last-hit tick, so the cap and the once-per-tick
            // check below start fresh for this skill.
            for (i = 0; i < list.size(); ++i) {
                (other = (Combatant) list.get(i)).maxJumps = 0;
                other.lastTurn = 0;
            }

            clearUnitFlags(list);
            // Only controllable units pay the cost: getSkillPower's value is stored in both
            // maxHealthPoints and pendingDamage before applyDamage runs.
            if (unit.isControllable) {
                unit.maxHealthPoints = getSkillPower(unit.hitBoxY, unit.hitBoxH);
                unit.pendingDamage = unit.maxHealthPoints;
                System.out.println(new StringBuffer().append("Attack.Mp_reduce = ").append(unit.maxHealthPoints).toString());
                applyDamage((Hero) unit);
            }

            // velocityY picks the delivery: modes 0 and 2 launch an effect from the unit's home
            // offset here and end the frame; mode 1 moves the unit to the target instead.
            if (unit.velocityY == 0 || unit.velocityY == 2) {
                int offX = unit.offsetX;
                int offY = unit.offsetY;
                int endY = unit.offsetY + 1;
                battle.addEffect(effectSprite, offX, offY, unit.offsetX, endY, true, false, 2, 0, 0, 0, 0, -1, unit.hitBoxY, 2, 0);
                if (unit.isControllable && unit.velocityY == 0) {
                    unit.setState(18);
                    unit.setAnimMode((byte) 3);
                }

                return;
            }
        } else if (unit.knockback > 6) {
            Npc npc;
            int idx;
            Combatant other;
            // wasBlocked false means the unit has not been placed beside a target yet. Placement
            // happens once, and hits are only checked from the next frame on.
            if (!unit.wasBlocked) {
                // Mode 1 places the unit at the first opponent with facingLeft set at once. Heroes
                // stand 20 further out on the target's right; others stand on its left.
                if (unit.velocityY == 1) {
                    for (idx = 0; idx < list.size(); ++idx) {
                        other = (Combatant) list.get(idx);
                        if (other.facingLeft) {
                            if (unit.isControllable) {
                                applyHitResult(unit, other, 20);
                            } else {
                                applyDodgeResult(unit, other);
                            }

                            break;
                        }
                    }

                    unit.wasBlocked = true;
                    unit.setAnimMode((byte) 1);
                    unit.setState(3);
                    return;
                }

                // Other modes wait for an effect tagged with this skill (targetX equal to the
                // skill id) to finish before placing the unit.
                for (int i = 0; i < battle.effectList.size(); ++i) {
                    npc = (Npc) battle.effectList.get(i);
                    if (npc.targetX == unit.hitBoxY && npc.isFinished()) {
                        for (int j = 0; j < list.size(); ++j) {
                            other = (Combatant) list.get(j);
                            if (other.facingLeft) {
                                if (unit.isControllable) {
                                    applyHitResult(unit, other, 0);
                                } else {
                                    applyDodgeResult(unit, other);
                                }

                                break;
                            }
                        }

                        unit.wasBlocked = true;
                        unit.setState(3);
                        unit.setAnimMode((byte) 1);
                    }
                }

                return;
            }

            // Mode 1 goes home when its effect reaches the last tick of its current phase; other
            // modes go home when the unit's own animation finishes.
            if (unit.velocityY == 1) {
                npc = findEffect(-1, 2, 0, unit.hitBoxY);
                if (npc != null && npc.getTick() == npc.getDuration(npc.getPhase())) {
                    resetFighter(unit);
                    unit.setAnimMode((byte) 0);
                    unit.setState(0);
                }
            } else if (unit.isFinished()) {
                resetFighter(unit);
                unit.setAnimMode((byte) 0);
                unit.setState(0);
            }

            for (int i = 0; i < list.size(); ++i) {
                other = (Combatant) list.get(i);
                if (other.facingLeft) {
                    // Comparing against the unit's tick lets each target take at most one hit per
                    // animation tick. maxJumps is then capped by the column-19 value.
                    if (hasHitTarget(unit, other, false) && other.lastTurn != unit.getTick()) {
                        other.lastTurn = unit.getTick();
                        if (unit.velocityY == 0) {
                            if (other.maxJumps < unit.jumpPower) {
                                if (unit.isControllable) {
                                    attackTarget(unit, other, false, true);
                                } else {
                                    performAttack(unit, other, false);
                                }

                                ++other.maxJumps;
                            }
                        } else if (unit.velocityY == 1 || unit.velocityY == 2) {
                            int effectY = other.posY - other.getHeight(0) / 2;
                            int animIdx = 0;
                            switch (unit.hitBoxY) {
                                case 14:
                                case 27:
                                    animIdx = 0;
                                    break;
                                case 15:
                                case 28:
                                    animIdx = 3;
                                    break;
                                case 17:
                                case 30:
                                    animIdx = 1;
                                    break;
                                case 29:
                                    animIdx = 4;
                                    break;
                                case 31:
                                    animIdx = 2;
                                    break;
                                default:
                                    break;
                            }

                            battle.addEffect(effectSprite, other.posX, effectY, other.posX, 287, true, false, 2, animIdx, 0, 0, 0, -1, unit.hitBoxY, 2, 0);
                        }
                    }

                    // Each tagged effect overlapping the target can hit once per effect tick,
                    // under the same per-target cap. Reaching the cap sets that target's
                    // statusShown.
                    for (int j = 0; j < battle.effectList.size(); ++j) {
                        Npc npc2 = (Npc) battle.effectList.get(j);
                        if (npc2.targetX == unit.hitBoxY && hasHitTarget(npc2, other, false) && npc2.lastTurn != npc2.getTick()) {
                            npc2.lastTurn = npc2.getTick();
                            if (other.maxJumps < unit.jumpPower) {
                                if (unit.isControllable) {
                                    attackTarget(unit, other, false, true);
                                } else {
                                    performAttack(unit, other, false);
                                }

                                ++other.maxJumps;
                                if (other.maxJumps == unit.jumpPower) {
                                    other.statusShown = true;
                                }
                            }
                        }
                    }
                }
            }

            // Passing frame 20 ends the turn even if nothing set statusShown.
            if (unit.statusShown || unit.knockback > 20) {
                resetBattle(unit);
            }
        }
    }

    /**
     * True if any hit slot has flag 1 set to 1; a unit with no hits gives false.
     */
    private static boolean hasTriggeredSkill(Combatant unit) {
        if (unit.getHitCount() > 0) {
            for (int i = 0; i < unit.getHitCount(); ++i) {
                if (unit.getHitFlag(i, (byte) 1) == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plain single-hit attack. In battleState 8 the pool is the unit's own side and the target is
     * taken from pool.tag; otherwise the pool is the opposing side and the target is taken from
     * pool.scratch.
     */
    private void runEnemyTurn(Combatant unit) {
        Combatant target;
        ObjectList pool;
        if (battleState == 8) {
            pool = !unit.isControllable ? enemyList : actors;
        } else {
            pool = unit.isControllable ? enemyList : actors;
        }

        if (!autoBattle) {
            if (battleState == 8) {
                target = (Combatant) pool.get(pool.tag);
            } else {
                target = (Combatant) pool.get(pool.scratch);
                if (target == null) {
                    target = (Combatant) pool.get(pool.scratch);
                }
            }
        } else if (battleState == 8) {
            target = (Combatant) pool.get(pool.tag);
        } else {
            target = (Combatant) pool.get(pool.scratch);
            if (target == null) {
                target = (Combatant) pool.get(pool.scratch);
            }
        }

        unit.knockback++;
        if (unit.knockback == 1) {
            clearUnitFlags(pool);
            // One hit only, tracked through the same maxJumps cap as skills.
            unit.jumpPower = 1;
            unit.lastTurn = -1;
            unit.posX -= 2;

            // The caption is drawn in white for both colour arguments.
            showMessage(false, "普通攻击", 16777215, 16777215);

            unit.lastTurn = -1;
            if (!autoBattle) {
                // chance for the target to evade, from how far its agility exceeds the attacker's
                boolean evaded;
                if (unit != null && target != null && !target.isRunning) {
                    int attackerAgility = unit.linkedUnit.agility;
                    int targetAgility = target.linkedUnit.agility;
                    // Worked numbers: attacker 20, target 30 gives percentGap 50 and scaledGap 30;
                    // 55 < 30 fails, so chance is 30. Attacker 100, target 110 gives 10 and 30; 15
                    // < 30 holds, so chance is 10.
                    int percentGap = targetAgility > attackerAgility ? 100 * (targetAgility - attackerAgility) / attackerAgility : 0;
                    int scaledGap = targetAgility > attackerAgility ? 3 * (targetAgility - attackerAgility) : 0;
                    int chance = percentGap + 5 < scaledGap ? percentGap : scaledGap;
                    evaded = GameUtil.randomInt(0, 100) <= chance;
                } else {
                    evaded = false;
                }
                // canJump carries the evade result for this attack. Frame 3 onward reads it to
                // make the attack miss.
                target.canJump = evaded;
                // A target with recoveryFrames 3 never evades.
                if (target.recoveryFrames == 3) {
                    target.canJump = false;
                    return;
                }
            }
        } else if (unit.knockback == 2) {
            // Frame 2 places the attacker beside the target, on the side that depends on which
            // team attacks.
            if (target != null) {
                if (unit.isControllable) {
                    applyHitResult(unit, target, 0);
                } else {
                    applyDodgeResult(unit, target);
                }

                return;
            }
        } else if (unit.knockback >= 3) {
            if (unit.knockback == 3) {
                unit.setAnimMode((byte) 1);
                unit.setState(3);
            }

            if (hasHitTarget(unit, target, false)) {
                if (target.canJump) {
                    // An evading target steps back from its home spot (heroes +10, others −15) and
                    // shows the miss text instead of taking damage.
                    target.posX = target.offsetX + (target.isControllable ? 10 : -15);
                    spawnDamageText(target);
                } else if (target.maxJumps < unit.jumpPower) {
                    if (unit.isControllable) {
                        attackTarget(unit, target, false, true);
                    } else {
                        performAttack(unit, target, false);
                    }

                    ++target.maxJumps;
                }
            }

            // The turn lasts at least 9 frames and then waits for the animation to finish. In
            // battleState 8 the unit is also marked grounded.
            if (unit.isFinished() && unit.knockback >= 9) {
                if (battleState == 8) {
                    unit.grounded = true;
                }

                resetBattle(unit);
            }
        }
    }

    /**
     * Applies a skill to dstUnit. With isEvent, the steps come from effectLayer; otherwise they
     * come from the skill table at the caster's selected skill level. Ids 220/34000, 230 and 240
     * are handled specially and return early.
     */
    private void applySkillEffect(boolean isEvent, Combatant srcUnit, Combatant dstUnit) {
        Combatant dst = dstUnit;
        Combatant src = srcUnit;
        boolean event = isEvent;
        BattleAssets battle = this;
        int amount = 0;
        if (event) {
            int skillId;
            if ((skillId = src.hitBoxY) == 220) {
                // Moves the battle to state 4 and revives every hero in state 8 with one life.
                battle.battleState = 4;
                tempList.clear();
                frameCounter = 0L;
                paused = true;

                for (int i = 0; i < battle.actors.size(); ++i) {
                    Hero hero;
                    if ((hero = (Hero) battle.actors.get(i)).currentState == 8) {
                        hero.playerData.lives = 1;
                        hero.setState(0);
                    }
                }

                return;
            }

            if (skillId == 230) {
                for (int i = 0; i < battle.enemyList.size(); ++i) {
                    BattleActor foe;
                    // Ends any enemy with experience under 3000 that is not already taking damage,
                    // by giving it 99999 pending damage.
                    if ((foe = (BattleActor) battle.enemyList.get(i)).linkedUnit.experience < 3000 && foe.incomingDamage == 0) {
                        foe.incomingDamage = 99999;
                        battle.spawnFloatText(foe, true, foe.incomingDamage, 0);
                        battle.spawnEffect(foe, true);
                        foe.isActive = true;
                    }
                }

                return;
            }

            if (skillId == 240) {
                // Adds stage times the current value. isAttacking lets the non-event path divide
                // power by stage + 1 later.
                dst.xOffset += dst.getX() * battle.stage;
                dst.zOffset += dst.getZ() * battle.stage;
                dst.isAttacking = true;
                return;
            }

            ObjectList steps = battle.effectLayer.getEventSteps(skillId);
            int group;
            // Group 8 revives a downed target first, so that target also receives the steps below.
            // Group 6, or a group equal to the target's recoveryFrames, replaces recoveryFrames
            // with 7.
            if ((group = battle.effectLayer.getGroup(skillId)) == 8) {
                if (dst.currentState == 8) {
                    dst.setState(0);
                    dst.linkedUnit.lives = 1;
                }
            } else if (group == 6 || group == dst.recoveryFrames) {
                dst.recoveryFrames = 7;
            }

            // Targets still in state 8 receive no steps.
            if (dst.currentState != 8) {
                for (int i = 0; i < steps.size(); ++i) {
                    int[] entry;
                    // Step layout: [0] kind, [1] 0 for a percent of a base stat or otherwise a
                    // flat value, [2] the amount, [3] the number of turns. More than one turn also
                    // registers the effect through applyUnitStats.
                    switch ((entry = (int[]) steps.get(i))[0]) {
                        case 1:
                            if (entry[1] == 0) {
                                setActorLayer(dst, percentOf(dst.linkedUnit.baseAttack, entry[2]));
                            } else {
                                setActorLayer(dst, entry[2]);
                            }

                            amount = dst.pendingHeal;
                            break;
                        case 3:
                            if (entry[1] == 0) {
                                if (dst.isControllable) {
                                    dst.pendingRegen = percentOf(((Hero) dst).playerData.baseDefense, entry[2]);
                                    amount = dst.pendingRegen;
                                }
                            } else {
                                dst.pendingRegen = entry[2];
                                amount = dst.pendingRegen;
                            }
                            break;
                        case 5:
                            dst.xOffset = percentOf(dst.linkedUnit.baseOffsetX, entry[2]);
                            dst.zOffset = percentOf(dst.linkedUnit.baseOffsetX, entry[2]);
                            break;
                        case 7:
                            dst.yOffset = percentOf(dst.linkedUnit.baseOffsetY, entry[2]);
                            break;
                        default:
                            break;
                    }

                    if (entry[3] > 1) {
                        int bonus = 0;
                        int percent = entry[2];
                        switch (entry[0]) {
                            case 1:
                                bonus = percentOf(((Hero) dst).playerData.baseAttack, percent);
                                break;
                            case 3:
                                bonus = percentOf(((Hero) dst).playerData.baseDefense, percent);
                                break;
                            case 5:
                                bonus = percentOf(((Hero) dst).playerData.baseOffsetX, percent);
                                break;
                            case 6:
                                bonus = percentOf(((Hero) dst).playerData.baseOffsetZ, percent);
                                break;
                            case 7:
                                bonus = percentOf(((Hero) dst).playerData.baseOffsetY, percent);
                                break;
                            default:
                                break;
                        }

                        battle.applyUnitStats(entry, entry[0], dst, bonus);
                    }

                    // amount keeps its value from earlier steps, because it is not cleared for
                    // each step.
                    if (amount > 0) {
                        if (entry[0] == 3) {
                            battle.spawnFloatText(dst, false, amount, 2);
                        } else if (entry[0] == 1) {
                            battle.spawnFloatText(dst, false, amount, 1);
                        }
                    }
                }

                return;
            }
        } else {
            int skillId;
            if ((skillId = src.hitBoxY) == 34000) {
                battle.battleState = 4;
                tempList.clear();
                frameCounter = 0L;
                paused = true;

                for (int i = 0; i < battle.actors.size(); ++i) {
                    Hero hero;
                    if ((hero = (Hero) battle.actors.get(i)).currentState == 8) {
                        hero.playerData.lives = 1;
                        hero.setState(0);
                    }
                }

                return;
            }

            // Column 1 of the caster's selected skill entry is the skill level.
            int skillLevel = ((int[]) src.linkedUnit.skillList.get(src.linkedUnit.skillList.scratch))[1];
            ObjectList effects = GameData.scriptData.getEffects(skillId, skillLevel);
            ScriptData scriptData = GameData.scriptData;
            int rowId = skillId;
            ScriptData table = scriptData;
            // Column 9 of the skill's row is its group, used the same way as the event path's
            // group.
            short group = scriptData.data[table.indexOf(rowId) * table.stride + 9];
            src.maxHealthPoints = battle.getSkillPower(skillId, skillLevel);
            src.pendingDamage = src.maxHealthPoints;
            if (group == 8) {
                if (dst.currentState == 8) {
                    dst.setState(0);
                    dst.linkedUnit.lives = 1;
                }
            } else if (group == 6 || group == dst.recoveryFrames) {
                dst.recoveryFrames = 7;
            }

            for (int i = 0; i < effects.size(); ++i) {
                int[] entry;
                switch ((entry = (int[]) effects.get(i))[0]) {
                    case 1:
                        if (entry[1] == 0) {
                            if (entry[3] == 1) {
                                setActorLayer(dst, percentOf(dst.linkedUnit.baseAttack, entry[2]));
                                amount = dst.pendingHeal;
                            } else {
                                // When the effect is split over turns, only a 100 / entry[3]
                                // percent share lands now. This is integer division, so 3 turns
                                // gives 33 and the shares add up to less than the whole.
                                setActorLayer(dst, percentOf(percentOf(dst.linkedUnit.baseAttack, entry[2]), 100 / entry[3]));
                                amount = dst.pendingHeal;
                                applyUnitStats(entry, 1, dst, percentOf(((Hero) dst).playerData.baseAttack, entry[2]));
                            }

                            // A hero caster earns skill points equal to a tenth of the amount
                            // applied.
                            if (src.isControllable) {
                                ((Hero) src).playerData.addSkillPoints(((Hero) src).playerData.skillList.scratch, dst.pendingHeal / 10);
                            }
                        } else if (entry[3] == 1) {
                            int power = src.getZ();
                            if (src.isAttacking) {
                                // This undoes the skill-240 boost; with stage 2, a getZ of 30
                                // becomes 10.
                                power /= battle.stage + 1;
                            }

                            setActorLayer(dst, power * entry[2] / 100);
                            amount = dst.pendingHeal;
                            if (src.isControllable) {
                                ((Hero) src).playerData.addSkillPoints(((Hero) src).playerData.skillList.scratch, percentOf(dst.linkedUnit.baseAttack, entry[2]) / 10);
                            }
                        } else {
                            int power = src.getZ();
                            if (src.isAttacking) {
                                power /= battle.stage + 1;
                            }

                            setActorLayer(dst, percentOf(power * entry[2] / 100, 100 / entry[3]));
                            amount = dst.pendingHeal;
                            applyUnitStats(entry, 1, dst, percentOf(src.getZ(), entry[2]));
                            if (src.isControllable) {
                                ((Hero) src).playerData.addSkillPoints(((Hero) src).playerData.skillList.scratch, dst.pendingHeal / 10);
                            }
                        }
                        break;
                    case 3:
                        switch (entry[1]) {
                            case 0:
                                // For example, defense 80 with entry[2] 25 gives 20.
                                amount = dst.linkedUnit.baseDefense * entry[2] / 100;
                                break;
                            case 1:
                                amount = entry[2];
                                break;
                            default:
                                break;
                        }

                        dst.pendingRegen = amount;
                        break;
                    default:
                        break;
                }

                if (amount > 0) {
                    if (entry[0] == 3) {
                        battle.spawnFloatText(dst, false, amount, 2);
                    } else if (entry[0] == 1) {
                        battle.spawnFloatText(dst, false, amount, 1);
                    }
                }
            }
        }

    }

    /**
     * Hits target from attacker. With flag2 false the damage only builds up in spriteIndex. With
     * flag2 true that stored damage plus this hit moves into incomingDamage and the target goes to
     * state 6.
     */
    private void attackTarget(Combatant attacker, Combatant target, boolean flag1, boolean flag2) {
        if (autoBattle) {
            restartTurn(target, target.hitBoxX, true, flag1);
        } else {
            target.knockback = 0;
            int dmg = calcDamage(attacker, target);
            // A reflecting target returns the damage to the attacker instead. Multi-hit attackers
            // (hitBoxW > 1) take a third of it, and at least 1.
            if (target.reflecting) {
                int pct = percentOf(dmg, 100);
                if (attacker.hitBoxW > 1) {
                    pct /= 3;
                }

                if (pct <= 0) {
                    pct = 1;
                }

                attacker.incomingDamage += pct;
                spawnFloatText(attacker, false, pct, 0);
                spawnEffect(attacker, flag1);
                if (!attacker.canJump) {
                    attacker.setState(6);
                }
            } else if (dmg == -999) {
                spawnDamageText(target);
            } else {
                int amount;
                if ((amount = adjustDamage(attacker, target, flag1, dmg)) > 0) {
                    spawnFloatText(target, attacker.isControllable, amount, 0);
                }

                spawnEffect(target, flag1);
                if (flag2) {
                    target.incomingDamage += target.spriteIndex;
                    target.spriteIndex = 0;
                    target.incomingDamage += amount;
                    target.setState(6);
                } else {
                    target.spriteIndex += amount;
                }

            }
        }
    }

    /**
     * Returns the damage dealt: 0 if the target is down, hitBoxX in autoBattle, and 1 when the
     * damage is reflected.
     */
    private int performAttack(Combatant attacker, Combatant target, boolean flag) {
        if (target.currentState == 8) {
            return 0;
        } else if (autoBattle) {
            restartTurn(target, target.hitBoxX, false, false);
            return target.hitBoxX;
        } else {
            int dmg = calcDamage(attacker, target);
            int pct;
            if (target.reflecting) {
                if ((pct = percentOf(dmg, 100)) <= 0) {
                    pct = 1;
                }

                attacker.incomingDamage += pct;
                spawnFloatText(attacker, false, pct, 0);
                spawnEffect(attacker, flag);
                if (!attacker.canJump) {
                    attacker.setState(6);
                }

                return 1;
            } else if (dmg == -999) {
                spawnDamageText(target);
                return dmg;
            } else {
                // showBubble targets take nothing and send 30% back to the attacker.
                if (target.showBubble) {
                    pct = percentOf(dmg, 30);
                    attacker.incomingDamage += pct;
                    spawnFloatText(attacker, false, pct, 0);
                    spawnEffect(attacker, flag);
                    if (!attacker.canJump) {
                        attacker.setState(6);
                    }

                    return pct;
                } else {
                    dmg = adjustDamage(attacker, target, flag, dmg);
                    target.incomingDamage += dmg;
                    if (target.incomingDamage > 0) {
                        spawnFloatText(target, false, dmg, 0);
                    }

                    spawnEffect(target, flag);
                    // A target that evaded (canJump) does not switch to the hit state.
                    if (!target.canJump) {
                        target.setState(6);
                    }

                    return dmg;
                }
            }
        }
    }

    /**
     * Target state first: 1 and 2 send the full damage back (2 only when flag is false); 4 and 5
     * halve it or turn half into target stamina; 7 and 8 cancel it; 9 doubles it. The attacker's
     * state applies only if none of these returned.
     */
    private int adjustDamage(Combatant attacker, Combatant target, boolean flag, int damage) {
        switch (target.stateId) {
            case 1:
                if (flag) {
                    attacker.incomingDamage += damage;
                    spawnFloatText(attacker, !attacker.isControllable, damage, 0);
                    spawnEffect(attacker, flag);
                    return 0;
                }
                break;
            case 2:
                if (!flag) {
                    attacker.incomingDamage += damage;
                    spawnFloatText(attacker, !attacker.isControllable, damage, 0);
                    spawnEffect(attacker, flag);
                    return 0;
                }
                break;
            case 4:
                if (flag) {
                    // Integer halving, so 41 becomes 20.
                    return damage / 2;
                }

                target.stamina += damage / 2;
                spawnFloatText(target, !target.isControllable, target.stamina, 1);
                return 0;
            case 5:
                if (!flag) {
                    return damage / 2;
                }

                target.stamina += damage / 2;
                spawnFloatText(target, target.isControllable, target.stamina, 1);
                return 0;
            case 7:
                if (!flag) {
                    return 0;
                }
                break;
            case 8:
                if (flag) {
                    return 0;
                }
                break;
            case 9:
                return damage << 1;
            default:
                break;
        }

        switch (attacker.stateId) {
            case 3:
                System.out.println(new StringBuffer().append("Fight::cal_boss_state    beAttack.isDefend = ").append(target.isRunning).toString());
                if (target.isRunning) {
                    damage *= 5;
                }
                break;
            case 6:
                // Attacker state 6 is an instant kill (99999) unless the target isRunning, which
                // holds it to 1.
                if (target.isRunning) {
                    return 1;
                }

                return 99999;
            default:
                break;
        }

        return damage;
    }

    private static void applyHitResult(Combatant attacker, Combatant target, int value) {
        // Places the attacker right of the target: target 100 wide 40, attacker 30 wide, value 20
        // gives 100 + 20 + 20 + 10 = 150.
        attacker.posX = value + target.posX + target.getWidth(0) / 2 + attacker.getWidth(0) / 3;
        attacker.posY = target.posY + 3;
    }

    private static void applyDodgeResult(Combatant attacker, Combatant target) {
        attacker.posX = target.posX - target.getWidth(0) / 2 - attacker.getWidth(0) / 3;
        attacker.posY = target.posY + 3;
    }

    /**
     * Sends the unit back to its home offsets and also clears the shared bonus counters.
     */
    private static void resetFighter(Combatant unit) {
        unit.posX = unit.offsetX;
        unit.posY = unit.offsetY;
        bonusGold = 0;
        bonusExp = 0;
    }

    /**
     * Enemy-side controller; it does nothing while active is true. Each frame it acts for the
     * enemy at enemyList.scratch, and it waits while that enemy still has pending hits.
     */
    private void updateBattle() {
        if (!active) {
            if (enemyList.size() > 0) {
                BattleActor current;
                if ((current = (BattleActor) enemyList.get(enemyList.scratch)).pendingHits != 0) {
                    return;
                }

                outer:
                switch (current.attackType) {
                    case 0: {
                        BattleActor foe = current;
                        BattleAssets battle = this;
                        if (actors.size() > 0 && foe.currentState == 0) {
                            if (foe.isDefeated) {
                                foe.grounded = true;
                            } else {
                                for (int i = 0; i < battle.actors.size(); ++i) {
                                    Hero hero;
                                    // The choice waits until no living hero is still taking damage
                                    // or being defeated.
                                    if ((hero = (Hero) battle.actors.get(i)).currentState != 8 && (hero.isDefeated || hero.incomingDamage > 0)) {
                                        break outer;
                                    }
                                }

                                int chance = 40;
                                // Enemies with experience over 3000 always try a skill; others try
                                // one 40% of the time, and only if they have any skills.
                                if (foe.linkedUnit.experience > 3000) {
                                    chance = 100;
                                }

                                if (GameUtil.randomInt(0, 100) <= chance && foe.stats.skillList.size() > 0) {
                                    foe.stats.skillList.scratch = GameUtil.randomInt(0, foe.stats.skillList.size() - 1);
                                    int skillId = ((int[]) foe.stats.skillList.get(foe.stats.skillList.scratch))[0];
                                    battle.trimTargets(GameData.scriptData.getType(skillId));
                                    battle.castUnitSkill(foe, skillId);
                                } else {
                                    battle.trimTargets(1);
                                    foe.velocityX = 1;
                                }

                                tempList.clear();
                                // attackType 2 makes the following frames run processEvent for
                                // this enemy.
                                foe.attackType = 2;
                                foe.knockback = 0;
                                battle.clearUnitFlags(battle.actors);
                            }
                        }
                        break;
                    }
                    case 1: {
                        // The next enemy that is neither grounded nor defeated takes over. Once
                        // none is left and heroes have no hit damage pending, the battle moves to
                        // state 5.
                        for (int i = 0; i < enemyList.size(); ++i) {
                            BattleActor foe;
                            if (!(foe = (BattleActor) enemyList.get(i)).grounded && !foe.isDefeated) {
                                enemyList.scratch = i;
                                foe.setState(0);
                                return;
                            }
                        }

                        for (int i = 0; i < actors.size(); ++i) {
                            if (((Hero) actors.get(i)).incomingHitDamage != 0) {
                                return;
                            }
                        }

                        tempList.clear();
                        battleState = 5;
                        frameCounter = 0L;
                        break;
                    }
                    case 2:
                        processEvent(current);
                        return;
                    default:
                        break;
                }

            }
        }
    }
}
