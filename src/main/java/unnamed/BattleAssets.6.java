package unnamed;
import javax.microedition.lcdui.Image;

/**
 * Per-frame battle driver: each step method advances the acting unit by one call and keys its work
 * off knockback or animTimer.
 */
public final class BattleAssets {

    public boolean              autoBattle = false;
    /**
     * Line height plus 4 px of padding per row.
     */
    private int                 rowHeight = dream.GameData.textFont.getLineHeight() + 4;
    private EventScript         effectLayer;
    private int                 stage = 2;
    public static boolean       exiting;
    public static boolean       battleOver;
    private int                 commandIndex;
    public ObjectList           actors;
    private ObjectList          enemyList;
    /**
     * Shared by every instance and emptied at the end of each action.
     */
    public static ObjectList    activeSprites;
    private int                 selectedIndex = -1;
    private boolean             hasSelection;
    private boolean             eventPending;
    private boolean             battleOver2;
    private Image               background2;
    private Image               highlightImage;
    private TileMap             attackAnim;
    private TileMap             heroAnim;
    private TileMap             deathAnim;
    private Image               overlayImage;
    public static long          battleTime;
    private ObjectList          effectList;
    private TileMap             resultEffect;
    private TileMap             effectSprite;
    private TileMap             skillAnimFive;
    private int                 delay;
    private boolean             animating;
    private static int          fillColor = 0xFFFFFF;
    private static int          activeColor;
    /**
     * 5 is the value resetBattle restores after each action.
     */
    private int                 cursorMode = 5;
    private int                 animTimer;
    private int                 frameIndex;
    private int                 animationFrame;
    private int[]               shakeOffsets;
    private static int          battleRound;
    private static boolean      autoBattle2;
    private static int          attackIndex;
    private static int          cursorMax;
    private static boolean      cleared;
    public static int           bonusExp;
    public static int           bonusGold;
    private static int          viewX;

    /**
     * Sets eventPending when any event of the effect is type 2 and stops at the first one. A null
     * effect or one with no events leaves the flag as it was, and the flag is never cleared here.
     */
    private void markEventFlag(Npc effect) {
        if ((effect != null) && (effect.getEventCount() > 0)) {
            final int np = effect.getEventCount();
            for (int i = 0; i < np; i++) {
                if (effect.getEventType(i, (byte) 1) == 2) {
                    eventPending = true;
                    break;
                }
            }
        }
    }

    /**
     * Advances once per call. At 1 the attacker is posed, at 6 the skill and its cost are
     * committed, and every later call launches projectiles and applies their hits until every
     * target is finished.
     */
    private void stepAttackAnimation(Combatant unit) {
        // Incremented before any check, so the first call after knockback is 0 sees 1.
        unit.knockback++;
        ObjectList side;
        // Player-controlled units aim at enemyList, the rest at actors.
        if (unit.isControllable) {
            side = enemyList;
        } else {
            side = actors;
        }
        if (unit.knockback == 1) {
            unit.setMode((byte) 0);
            unit.setFrame(0, (byte) 0);
            if (unit.isControllable) {
                // facingAway true moves the hero 24 px to the left.
                placeActor(unit, 24, unit.posY, unit.isControllable);
            }
            animateActor(unit, 1);
            unit.wasHit = false;
            for (int i = 0; i < side.size(); i++) {
                final Combatant actor = (Combatant) side.get(i);
                actor.wasHit = false;
            }
            clearUnitFlags(enemyList);
            clearUnitFlags(actors);
        } else if (unit.knockback == 6) {
            markTargets(false, unit);
            unit.setMode((byte) 1);
            unit.setState(4);
            unit.wasBlocked = false;
            unit.wasHit = false;

            // The cost is charged only when the player picked the skill; auto battle and enemies
            // skip it.
            if (!autoBattle && unit.isControllable) {
                unit.maxHealthPoints = getSkillPower(unit.hitBoxY, unit.hitBoxH);
                unit.pendingDamage = unit.maxHealthPoints;
                System.out.println("hero_temp.Mp_reduce = " + unit.maxHealthPoints);
                applyDamage((Hero) unit);
            }
            animTimer = 0;
        } else if (unit.knockback > 6) {
            // launch a projectile towards every targeted actor
            if ((hasTriggeredSkill(unit)) && (unit.maxJumps < unit.jumpPower)) {
                int width = 0, px = 0, py = 0;
                unit.maxJumps++;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.facingLeft) {
                        switch (unit.hitBoxY) {
                            case 16:
                            case 17:
                                // The step of 25 is mirrored so each side fires toward the other.
                                // px starts half the attack frame's width in front of the caster
                                // and py half its height above posY.
                                width = 25 * (unit.isControllable ? -1 : 1);
                                px = unit.posX + unit.getWidthOf(unit.attackWindow) * (unit.isControllable ? -1 : 1) / 2;
                                py = unit.posY - unit.getHeightOf(unit.attackWindow) / 2;
                                break;
                            default:
                                break;
                        }
                        // The vertical step is scaled to the horizontal one so the path aims 20 px
                        // short of the target's x. For example dy 40, width 25 and dx 100 give 10.
                        int startXX = (actor.posY - unit.posY) * width / (actor.posX - 20 - unit.posX);
                        addEffect(effectSprite, px, py, 100, 310, true, false, 1, 0, width, startXX, 0, actor.linkedUnit.slotIndex, unit.hitBoxY, 7, 0);
                        if (unit.hitBoxY == 17) {
                            addEffect(effectSprite, unit.posX + 25, py, 100, 310, true, false, 2, 1, 0, 0, 0, actor.linkedUnit.slotIndex, unit.hitBoxY, 7, 0);
                        }

                    }
                }
            }
            // apply the hits of the projectiles that belong to this skill
            for (int i = 0; i < effectList.size(); i++) {
                final Npc effect = (Npc) effectList.get(i);
                // An effect belongs to this skill when its targetX equals the caster's hitBoxY,
                // and only variant 0 effects deal hits.
                if (effect.targetX == unit.hitBoxY) {
                    if (effect.variant == 0) {
                        markEventFlag(effect);
                        for (int j = 0; j < side.size(); j++) {
                            final Combatant actor = (Combatant) side.get(j);
                            if (actor.facingLeft) {
                                // jumpCount keeps the last frame that dealt a hit, so one effect
                                // hits at most once per animation frame. maxJumps caps each target
                                // at jumpPower hits.
                                if ((effect.jumpCount != effect.getFrame())
                                        && (actor.linkedUnit.slotIndex == effect.originX) && hasHitTarget(effect, actor, true)
                                        && (actor.maxJumps < unit.jumpPower)) {
                                    effect.jumpCount = effect.getFrame();
                                    actor.maxJumps++;
                                    if (unit.isControllable) {
                                        attackTarget(unit, actor, true, true);
                                    } else {
                                        performAttack(unit, actor, true);
                                    }
                                }
                            }
                            if ((actor.facingLeft) && (actor.linkedUnit.slotIndex == effect.originX)) {
                                boolean hitEvent = false;
                                switch (unit.hitBoxY) {
                                    case 16:
                                    case 17:
                                        hitEvent = true;
                                        if (hasHitTarget(effect, actor, true)) {
                                            effect.status = 11;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // A target counts as finished only after its last allowed hit, and
                                // only for skills 16 and 17.
                                if ((hitEvent) && (actor.maxJumps >= unit.jumpPower)) {
                                    actor.wasHit = true;
                                }
                            }
                        }
                    }
                }
            }
            // The round ends only when every targeted actor is finished. With no targeted actors
            // it ends on the first call past 6.
            unit.wasHit = true;
            for (int i = 0; i < side.size(); i++) {
                final Combatant actor = (Combatant) side.get(i);
                if (actor.facingLeft) {
                    if (!actor.wasHit) {
                        unit.wasHit = false;
                    }
                }
            }

            if (unit.wasHit) {
                resetBattle(unit);
            }
        }

    }

    /**
     * Looks up an effect by its owner, kind, variant and skill id.
     */
    private Npc findEffect(int belongList, int targetX, int level, int time) {
        for (int i = 0; i < effectList.size(); i++) {
            final Npc npc = (Npc) effectList.get(i);
            // belongList is matched against originX, targetX against kind, level against variant
            // and time against targetX. The first match in list order wins, and null is returned
            // when none matches.
            if (npc.originX == belongList) {
                if (npc.kind == targetX) {
                    if (npc.variant == level) {
                        if (npc.targetX == time) {
                            return npc;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs the shared opening steps of a skill and returns the side it is aimed at.
     */
    private ObjectList beginRound(Combatant unit, boolean isCombatant, int priority) {
        ObjectList side;
        if (unit.isControllable) {
            side = enemyList;

        } else {
            side = actors;
        }
        // Expects the caller to have incremented knockback already.
        if (unit.knockback == 1) {
            unit.setMode((byte) 0);
            unit.setFrame(0, (byte) 0);

            if (isCombatant) {
                // With several targets the caster steps 24 px per target and ends on the last
                // target's row.
                for (int i = 0; i < side.size(); i++) {
                    if (((Combatant) side.get(i)).facingLeft) {
                        placeActor(unit, 24, ((Combatant) side.get(i)).posY, false);
                    }
                }
            }
            animateActor(unit, 1);
        }
        // priority is the knockback count at which the skill commits; both callers pass 5.
        if (unit.knockback == priority) {
            unit.wasBlocked = false;
            unit.wasHit = false;
            for (int i = 0; i < side.size(); i++) {
                final Combatant actor = (Combatant) side.get(i);
                actor.wasHit = false;
                actor.wasBlocked = false;
            }
            markTargets(false, unit);
            unit.setMode((byte) 1);
            unit.setState(4);
            // As in stepAttackAnimation, the cost is charged only for a player-picked skill
            // outside auto battle.
            if (!autoBattle && unit.isControllable) {
                unit.maxHealthPoints = getSkillPower(unit.hitBoxY, unit.hitBoxH);
                unit.pendingDamage = unit.maxHealthPoints;
                applyDamage((Hero) unit);
            }
            clearUnitFlags(enemyList);
            clearUnitFlags(actors);
        }
        return side;
    }

    /**
     * Ends the current action. It clears shared battle state and bonuses, resets every fighter
     * still marked canJump on both sides, returns the unit to idle with knockback 0, and sets
     * animTimer back to 0.
     */
    private void resetBattle(Combatant unit) {
        animating = false;
        eventPending = false;
        delay = 0;
        cleared = false;
        autoBattle2 = false;
        bonusGold = 0;
        bonusExp = 0;
        unit.jumpCount = -1;
        activeColor = 0xffffff;
        resetFighter(unit);

        for (int i = 0; i < enemyList.size(); i++) {
            final BattleActor enemy = (BattleActor) enemyList.get(i);
            if (enemy.canJump) {
                resetFighter(enemy);
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            final Hero actor = (Hero) actors.get(i);
            if (actor.canJump) {
                resetFighter(actor);
            }
        }

        clearUnitFlags(enemyList);
        clearUnitFlags(actors);

        unit.wasBlocked = false;
        unit.wasHit = false;
        unit.setState(0);
        unit.setMode((byte) 0);
        unit.attackType = 1;
        unit.knockback = 0;
        unit.canJump = false;
        unit.hitBoxY = 0;
        cursorMode = 5;
        advanceTimer(unit);
        // In auto battle the command list starts over from its first entry.
        if (autoBattle) {
            commandIndex = 0;
        }
        final ObjectList effectss = activeSprites;
        effectss.clear();
        animTimer = 0;
    }

    /**
     * Resets the per-round hit counters of every unit in the list, but canJump survives in auto
     * battle. cleared is set false even for an empty list.
     */
    private void clearUnitFlags(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            ((Combatant) list.get(i)).maxJumps = 0;
            ((Combatant) list.get(i)).jumpCount = -1;
            if (!autoBattle) {
                ((Combatant) list.get(i)).canJump = false;
            }
            ((Combatant) list.get(i)).wasBlocked = false;
        }
        cleared = false;
    }

    /**
     * Adds up the damage the hero's skill would deal to all targeted enemies and stores it in the
     * current player data entry. Attack modes other than 2, 3, 4 and 7 add nothing.
     */
    private void applyDamage(Hero hero) {
        int damageValue = 0;
        int factor = 0;
        ObjectList tempAttackList = dream.GameData.skillTable.getSkillData(hero.hitBoxY, hero.hitBoxH);
        int[] attackData = null;
        if (tempAttackList != null) {
            // Only the first row of the skill data is used; attackData[2] is the power.
            attackData = (int[]) tempAttackList.get(0);
        }
        // sum up the damage dealt to every targeted enemy
        for (int i = 0; i < enemyList.size(); i++) {
            final BattleActor enemy = (BattleActor) enemyList.get(i);
            if (enemy.facingLeft) {
                switch (hero.activeAttackMode) {
                    case 2:
                        factor = percentOf(hero.getX() - enemy.getY(), attackData[2]) / 10;
                        damageValue += factor;
                        break;
                    case 3:
                        // Defense is cut by the skill's defense-ignore percent, then the gap is
                        // scaled by power per mille. For example Z 200, Y 80, ignore 25 and power
                        // 500: 80 less 25% is 60, and (200 - 60) * 500 / 1000 = 70.
                        factor = (hero.getZ() - ((enemy.getY() * 100 - enemy.getY() * dream.GameData.skillTable.getDefenseIgnore(hero.hitBoxY)) / 100)) * attackData[2] / 1000;
                        damageValue += factor;
                        break;
                    case 4:
                        factor = (hero.getZ() - ((enemy.getY() * 100 - enemy.getY() * dream.GameData.skillTable.getDefenseIgnore(hero.hitBoxY)) / 100)) * attackData[2] / 1000;
                        damageValue += factor;
                        break;
                    case 7:
                        factor = (hero.getZ() - ((enemy.getY() * 100 - enemy.getY() * dream.GameData.skillTable.getDefenseIgnore(hero.hitBoxY)) / 100)) * attackData[2] / 1000;
                        damageValue += factor;
                        break;
                    default:
                        break;
                }
            }
        }
        // With direction 5 the sum is computed but not stored.
        if (hero.direction != 5) {
            hero.playerData.setEntry(hero.playerData.entries.index, damageValue);
        }


    }

    /**
     * Moves the actor one step of 24 pixels towards its target and puts it on the given row.
     */
    private static void placeActor(Combatant actor, int indent, int top, boolean facingAway) {
        actor.posX += (24 * (facingAway ? -1 : 1));
        actor.posY = top;
    }

    /**
     * Unlike stepAttackAnimation, the cost at knockback 6 is charged for every player-controlled
     * unit, auto battle included, and only the target side's flags are cleared.
     */
    private void stepSkillAnimation(Combatant unit) {
        ObjectList side;
        if (unit.isControllable) {
            side = enemyList;
        } else {
            side = actors;
        }
        // Incremented after the side is chosen and before animating, so the first call after
        // knockback is 0 sees 1.
        unit.knockback++;
        animateActor(unit, 6);
        if (unit.knockback == 6) {
            unit.wasBlocked = false;
            markTargets(false, unit);
            unit.setMode((byte) 1);
            unit.setState(4);
            if (unit.isControllable) {
                unit.maxHealthPoints = getSkillPower(unit.hitBoxY, unit.hitBoxH);
                unit.pendingDamage = unit.maxHealthPoints;
                System.out.println("hero_temp2.Mp_reduce = " + unit.maxHealthPoints);
                applyDamage((Hero) unit);
            }
            clearUnitFlags(side);
        } else if (unit.knockback > 6) {

            // wasBlocked makes the launch happen once per use.
            if ((hasTriggeredSkill(unit) && !unit.wasBlocked)) {
                // Skill 205 places a single effect 20 px right of and 20 px above menuLayoutB[2]'s
                // position, with origin 99 so it hits every target. Other skills get one hit
                // effect per target.
                if (unit.hitBoxY == 205) {
                    int xtemp = menuLayoutB[2][2] + 20;
                    int ytemp = menuLayoutB[2][3] - 20;
                    addEffect(effectSprite, xtemp, ytemp, xtemp, ytemp + 100, true, false, 2, 0, 0, 0, 0, 99, 25, -13, 0);
                } else {
                    for (int i = 0; i < side.size(); i++) {
                        final Combatant actor = (Combatant) side.get(i);
                        if (actor.facingLeft) {
                            showHitEffect(actor, i, unit, 0);

                        }
                    }
                }
                unit.wasBlocked = true;
            }

            for (int j = 0; j < effectList.size(); j++) {
                final Npc npc = (Npc) effectList.get(j);
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.facingLeft) {
                        if (npc.targetX == unit.hitBoxY) {
                            // 99 marks an effect that hits every target
                            if (((npc.originX == i) || (npc.originX == 99))) {
                                // Any event of type 0 on a matching effect requests the pending
                                // event.
                                if(npc.getEventCount()>0) {
                                    for (int z =0;z<npc.getEventCount();z++){
                                        if (npc.getEventType(z,(byte)1)==0) {
                                            eventPending =true;
                                        }
                                    }
                                }

                                // As in stepAttackAnimation, one hit per effect frame and at most
                                // jumpPower hits per target.
                                if ((npc.jumpCount != npc.getFrame()) && (hasHitTarget(npc, actor, false))) {
                                    npc.jumpCount = npc.getFrame();
                                    if (actor.maxJumps < unit.jumpPower) {
                                        actor.maxJumps++;
                                        if (unit.isControllable) {
                                            attackTarget(unit, actor, true, true);
                                        } else {
                                            performAttack(unit, actor, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Ends at a fixed count of 25, 19 calls after the commit, whether or not all hits
            // landed.
            if (unit.knockback >= 25) {
                resetBattle(unit);
            }
        }
    }

    private void stepHeroEntrance(Combatant unit) {
        unit.knockback++;
        ObjectList side = beginRound(unit, false, 5);
        ObjectList enemies;
        if (unit.isControllable) {
            enemies = actors;
        } else {
            enemies = enemyList;
        }
        // Steps by animTimer: 0 waits for knockback 5, 1 freezes bystanders, 2 slides in, 3 places
        // the caster, 4 strikes and shakes, 5 to 9 are idle calls, 10 fades to white and 11
        // restores everyone.
        switch (animTimer) {

            case 0:
                if (unit.knockback >= 5) {
                    animating = true;
                    animTimer++;
                }
                background2 = GameUtil.loadImage("/hero/jineng04.png");
                highlightImage = GameUtil.loadImage("/hero/jineng05.png");
                break;
            case 1:
                for (int i = 0; i < enemies.size(); i++) {
                    final Combatant actor = (Combatant) enemies.get(i);
                    actor.isStunned = true;

                }
                unit.isStunned = false;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (!actor.facingLeft) {
                        actor.isStunned = true;
                    }
                }
                animTimer++;
                break;
            case 2:
                unit.posX += 20;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.facingLeft) {
                        actor.posX += 20;
                        // The first target to reach x 120 is clamped there and ends the slide. For
                        // example a target starting at x 60 arrives after three calls.
                        if (actor.posX >= 120) {
                            animTimer = 3;
                            actor.posX = 120;
                            // keep the standing position so it can be restored afterwards
                            actor.savedStandX = actor.standX;
                            actor.savedStandY = actor.standY;
                            actor.standX = actor.posX;
                            actor.standY = actor.posY;
                        }
                    }

                }
                break;

            case 3:
                selectedIndex = 0;
                hasSelection = true;
                unit.setState(3);
                unit.setMode((byte) 0);
                // Puts the caster against the right edge of the 240 px screen with a 5 px margin;
                // a 60 px wide frame gives x 175.
                unit.posX = 240 - unit.getWidthOf(unit.getAction()) - 5;
                unit.posY = 180;
                animTimer++;
                break;

            case 4:
                if (hasTriggeredSkill(unit)) {
                    addEffect(effectSprite, 0, 160, 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.hitBoxY, -15, 1);
                    for (int i = 0; i < side.size(); i++) {
                        final Combatant actor = (Combatant) side.get(i);
                        if (actor.facingLeft) {
                            actor.maxJumps++;
                            if (unit.isControllable) {

                                // The last argument is true only on the hit that brings the target
                                // to jumpPower.
                                attackTarget(unit, actor, true, actor.maxJumps == unit.jumpPower);
                            } else {
                                performAttack(unit, actor, true);
                            }
                        }
                    }

                }
                // shakeOffsets holds absolute x values, not deltas. Each full pass decrements
                // animationFrame, and the state ends when it reaches 0.
                unit.posX = shakeOffsets[frameIndex++];
                if (frameIndex >= shakeOffsets.length) {
                    frameIndex = 0;
                    animationFrame--;
                    if (animationFrame <= 0) {
                        animTimer++;
                        unit.setState(0);
                    }
                }
                selectedIndex++;
                break;
            case 10:
                eventPending = true;
                animTimer++;
                startTransition(dream.GameData.screen, 10, 0xffffff, 5, false);
                break;
            case 11:
                unit.wasHit = true;
                hasSelection = false;
                animating = false;
                resetBattle(unit);
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    actor.isStunned = false;
                    if (actor.facingLeft) {
                        // Restores the stand position saved in state 2 before the actor is reset.
                        actor.standX = actor.savedStandX;
                        actor.standY = actor.savedStandY;
                        resetBattle(actor);
                    }
                }
                for (int i = 0; i < enemies.size(); i++) {
                    final Combatant actor = (Combatant) enemies.get(i);
                    actor.isStunned = false;
                }
                selectedIndex = 0;
                frameIndex = 0;
                // Sets two shake passes for the next entrance, since state 4 only counts down.
                animationFrame = 2;
                break;
            default:
                selectedIndex++;
                animTimer++;
                break;
        }

    }

    /**
     * Timed by animTimer like stepHeroEntrance. Cases ending in break advance at the bottom, cases
     * ending in return hold their state unless they advance themselves.
     */
    private void stepSpecialSkill(Combatant unit) {
        unit.knockback++;
        final ObjectList side = beginRound(unit, true, 5);
        ObjectList enemies;
        if (unit.isControllable) {
            enemies = actors;
        } else {
            enemies = enemyList;
        }
        switch (animTimer) {
            case 0:
                if (unit.knockback >= 5) {
                    animating = true;
                    animTimer++;
                    deathAnim = new TileMap("/hero/jineng03.j10");
                    heroAnim = new TileMap("/hero/jineng02.j10");
                    attackAnim = new TileMap("/hero/jineng04.j10");
                }
                // State 0 always returns; it advances itself once knockback reaches 5, the count
                // at which beginRound commits.
                return;
            case 1:
                for (int i = 0; i < enemies.size(); i++) {
                    final Combatant actor = (Combatant) enemies.get(i);
                    actor.isStunned = true;

                }
                unit.isStunned = false;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (!actor.facingLeft) {
                        actor.isStunned = true;
                    }
                }
                animTimer++;
                return;
            case 2:
                unit.posX += 20;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.facingLeft) {
                        actor.posX += 20;
                        // Moves a fifth of the gap to row 160 per call; standY 240 gives -16 per
                        // call.
                        actor.posY += (160 - actor.standY) / 5;
                        if (actor.posX >= 120) {
                            animTimer = 3;
                            actor.savedStandX = actor.standX;
                            actor.savedStandY = actor.standY;
                            actor.standX = actor.posX;
                            actor.standY = actor.posY;
                        }
                        // stop at the middle row instead of overshooting it
                        if (((actor.standY > 160) && (actor.posY < 160)) || ((actor.standY <= 160) && (actor.posY > 160))) {
                            actor.posY = 160;
                        }
                    }

                }
                return;
            case 3:
                selectedIndex = 0;
                unit.setState(3);
                unit.setMode((byte) 0);
                unit.posX = 240 - unit.getWidthOf(unit.getAction()) - 5;
                unit.posY = 180;
                break;
            case 4:
                if (hasTriggeredSkill(unit)) {
                    addEffect(attackAnim, 0, 160, 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.hitBoxY, -15, 1);
                    battleOver2 = true;
                }
                // Only the first half of shakeOffsets is played. With 8 entries, indices 0 to 3
                // are used and the fifth call ends the shake.
                if (frameIndex >= (shakeOffsets.length / 2)) {
                    frameIndex = 0;
                    animTimer++;
                    unit.setState(0);
                    addEffect(effectSprite, unit.posX, unit.posY - 50, 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.hitBoxY, -15, 4);
                    return;
                }
                unit.posX = shakeOffsets[frameIndex++];
                return;

            case 7:
                // Waits until the variant 4 effect from case 4 is gone. Each later call adds one
                // batch of four effects with variants 10 and 20 plus the batch count, so ten
                // batches fill variants 10 to 29, the range cases 8 and 14 scan.
                Npc effect = findEffect(10, -15, 4, unit.hitBoxY);
                if (effect == null) {
                    addEffect(deathAnim, 120 + GameUtil.randomInt(-50, 50), 160 + GameUtil.randomInt(-50, 50), 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.hitBoxY, -15, 10 + unit.maxJumps);
                    addEffect(resultEffect, 120 + GameUtil.randomInt(-50, 50), 160 + GameUtil.randomInt(-50, 50), 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.hitBoxY, -15, 9);
                    addEffect(heroAnim, 120 + GameUtil.randomInt(-50, 50), 160 + GameUtil.randomInt(-50, 50), 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.hitBoxY, -15, 20 + unit.maxJumps);
                    addEffect(resultEffect, 120 + GameUtil.randomInt(-50, 50), 160 + GameUtil.randomInt(-50, 50), 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.hitBoxY, -15, 9);
                    unit.maxJumps++;
                    // After the tenth batch the break advances to case 8; earlier batches return
                    // and stay in case 7.
                    if (unit.maxJumps == 10) {
                        break;
                    }
                }
                return;
            case 8:
                for (int i = 10; i < 30; i++) {
                    effect = findEffect(10, -15, i, unit.hitBoxY);
                    if (effect != null) {
                        effect.setMode((byte) 3);
                    }
                }
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.facingLeft) {
                        actor.maxJumps++;
                        if (unit.isControllable) {

                            attackTarget(unit, actor, true, actor.maxJumps == unit.jumpPower);
                        } else {
                            performAttack(unit, actor, true);
                        }
                    }
                }
                bonusExp = 0;
                autoBattle2 = true;
                battleRound = 6;
                viewX = 0;
                battleTime = 0L;
                cleared = false;
                attackIndex = 0;
                cursorMax = 1;
                eventPending = true;
                // The break advances to 9, and cases 9 to 13 fall to the default, giving five idle
                // calls before case 14.
                break;
            case 14:
                for (int i = 10; i < 30; i++) {
                    effect = findEffect(10, -15, i, unit.hitBoxY);
                    if (effect != null) {
                        effect.setMode((byte) 2);
                    }
                }
                animTimer++;
                // Returns after its own increment so it advances exactly once; 15 to 19 are idle
                // calls before the transition at 20.
                return;
            case 20:
                eventPending = true;
                startTransition(dream.GameData.screen, 10, 0xffffff, 5, false);
                break;
            case 21:
                unit.wasHit = true;
                hasSelection = false;
                animating = false;
                resetBattle(unit);
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    actor.isStunned = false;
                    if (actor.facingLeft) {
                        actor.standX = actor.savedStandX;
                        actor.standY = actor.savedStandY;
                        resetBattle(actor);
                    }
                }
                for (int i = 0; i < enemies.size(); i++) {
                    final Combatant actor = (Combatant) enemies.get(i);
                    actor.isStunned = false;
                }
                deathAnim = null;
                heroAnim = null;
                attackAnim = null;

                frameIndex = 0;
                // Returns without advancing; resetBattle has already set animTimer back to 0 for
                // the next skill.
                return;
            default:
                break;
        }
        // Reached only by cases that break, and by unlisted values through the default.
        animTimer++;
    }

    private void stepUnitMove(ObjectList side, Combatant unit) {
        // isInvincible is read once here as the escape flag and cleared at the end, so it applies
        // to one use only.
        final boolean canEscape = unit.isInvincible;
        unit.knockback++;
        animateActor(unit, 1);
        if (unit.knockback == 6) {
            skillAnimFive = new TileMap("/hero/jineng05.j10");
            unit.setState(4);
            unit.setMode((byte) 1);
            if (unit.isControllable && canEscape) {
                // using the escape item consumes one of it
                final int[] escapeJade = (int[]) dream.GameData.itemBag.get(dream.GameData.itemBag.index);
                // A stack of 1 is removed from the bag rather than left at 0.
                if (escapeJade[1] > 1) {
                    escapeJade[1] -= 1;
                } else {
                    dream.GameData.itemBag.remove(escapeJade);
                }
            }
        } else if (unit.knockback > 6) {
            // Hits start only once the attack window has reached its last frame.
            if (unit.getFrame() >= (unit.getFrameCount(unit.attackWindow) - 1)) {
                if (!unit.wasBlocked) {
                    for (int i = 0; i < side.size(); i++) {
                        final Combatant actor = (Combatant) side.get(i);
                        if (actor.facingLeft) {
                            showHitEffect(actor, i, unit, 0);
                            actor.depth = -1;
                        }
                    }
                    unit.wasBlocked = true;
                }
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.facingLeft) {
                        // depth is a per-target step counter: -1 shows the escape notice, 0 spawns
                        // the effect, 1 waits for a marked frame and 2 finishes.
                        switch (actor.depth) {
                            case -1:
                                if (unit.isInvincible && unit.hitBoxY == 220) {
                                    dream.GameData.messageBox.show("逃跑了", 10, true);
                                }
                                actor.depth++;
                                break;
                            case 0:
                                addEffect(skillAnimFive, actor.posX, actor.posY, actor.posX, actor.posY + 1, true, true, 2, 0, 0, 0, 0, i, unit.hitBoxY, -13, 0);
                                actor.depth++;
                                break;
                            case 1:
                                for (int j = 0; j < effectList.size(); j++) {
                                    final Npc npc = findEffect(i, -13, 0, unit.hitBoxY);
                                    if (npc != null) {
                                        // The frame guard makes the effect apply at most once per
                                        // frame however many times the loop repeats.
                                        if (npc.jumpCount != npc.getFrame()) {
                                            if (npc.getFrameMark(npc.attackWindow, npc.getFrame()) == 1) {
                                                npc.jumpCount = npc.getFrame();
                                                applySkillEffect(canEscape, unit, actor);
                                                actor.depth = 2;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 2:
                                // The move ends as soon as any one target reaches step 2.
                                unit.wasHit = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        if (unit.wasHit) {
            unit.jumpCount = 0;
            unit.setState(0);
            unit.setMode((byte) 0);
            resetFighter(unit);
            clearUnitFlags(actors);
            clearUnitFlags(enemyList);
            animating = false;
            // An escape with skill 240 leaves the unit in attackType 0 with cursorMode 0,
            // knockback unchanged and no timer advance. Other outcomes end the turn normally.
            if ((unit.hitBoxY == 240) && unit.isInvincible) {
                unit.attackType = 0;
                unit.setState(0);
                unit.setMode((byte) 0);
                unit.wasHit = false;
                cursorMode = 0;
            } else {
                unit.attackType = 1;
                unit.knockback = 0;
                cursorMode = 5;
                advanceTimer(unit);
            }
            unit.isInvincible = false;
            final ObjectList effects = activeSprites;
            effects.clear();
            if (autoBattle) {
                commandIndex = 0;
            }
        }
    }

}
