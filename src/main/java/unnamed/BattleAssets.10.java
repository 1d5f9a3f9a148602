package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Image;

// Battle system controller — manages battle actors, menus, skill effects
// and battle flow (select action → execute → return to field).
public final class BattleAssets {
    public boolean autoBattle = false;
    /**
     * Four pixels of padding added to the font's line height.
     */
    private int rowHeight = GameData.settings.getLineHeight() + 4;
    private EventScript effectLayer;
    private int stage = 2;
    public static boolean fastForward;
    public static boolean skipAnimations;
    public static boolean paused;
    public int battleState;
    private boolean active = true;
    private int commandIndex;
    public ObjectList actors;
    private ObjectList enemyList;
    private ObjectList actorList;
    public static ObjectList tempList;
    private static ObjectList debugList;
    public static Image fieldImage;
    private static short[][] frameRects = {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};
    private int selectedIndex = -1;
    private Image background2;
    private TileMap attackAnim;
    private TileMap heroAnim;
    public boolean isDirty;
    private Animator actionDispatcher;
    private int bottomY = 118;
    private TileMap effectSprite;
    private Enemy battleData;
    private short[] bannerRect;
    private String currentText;
    private String bannerText;
    public GameData game;
    private boolean animating;
    private static int white = 16777215;
    private static int textColor;
    private int counter2;
    private int cursorMode = 5;
    private boolean allowInput = true;
    private boolean finished;
    public static int barOffset = 15;
    private int animTimer;
    private int[] knockbackOffsets;
    private int animationFrame;
    private static int stageNumber;
    private static int cursorMax;
    private static int centerY;
    private static int mapWidth;
    /**
     * The offsets come in mirrored pairs that grow from 0 to 4.
     */
    private static byte[] jitterOffsets = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
    // True when the acting unit belongs to the hero side.
    private boolean isDirty1;

    private void processEvent(final BattleActor battleActor) {
        switch (battleActor.actionType) {
            case 1: {
                this.runEnemyTurn(battleActor);
                return;
            }
            // Type 2 breaks out instead of returning. Types 4 and unknown types do nothing.
            case 2: {
                this.runAttackTurn(battleActor);
                break;
            }
            case 3: {
                switch (battleActor.actionId) {
                    case 15: {
                        battleActor.knockback += 1;
                        if (battleActor.knockback == 1) {
                            battleActor.posX = 60;
                        }
                        final ObjectList beginRound2 = this.beginRound(battleActor, true, 5);
                        if (battleActor.knockback >= 5) {
                            // The phase ticks only once knockback reaches 5, and phase 0 holds
                            // until knockback reaches 10. Phases 1 to 3 each launch one effect, 10
                            // px lower than the one before. Phase 4 repeats every tick until a
                            // third-wave hit lands.
                            switch (this.animTimer) {
                                case 0: {
                                    this.animating = true;
                                    if (battleActor.knockback >= 10) {
                                        break;
                                    }
                                    return;
                                }
                                case 1: {
                                    this.addEffect(this.effectSprite, battleActor.posX + 15, battleActor.posY - 30, 240, 320, true, true, 1, 0, 30, 0, 0, 10, battleActor.actionId, -13, 1);
                                    break;
                                }
                                case 2: {
                                    this.addEffect(this.effectSprite, battleActor.posX + 15, battleActor.posY - 20, 240, 320, true, true, 1, 0, 30, 0, 0, 10, battleActor.actionId, -13, 2);
                                    break;
                                }
                                case 3: {
                                    this.addEffect(this.effectSprite, battleActor.posX + 15, battleActor.posY - 10, 240, 320, true, true, 1, 0, 30, 0, 0, 10, battleActor.actionId, -13, 3);
                                    break;
                                }
                                case 4: {
                                    for (int k = 1; k <= 3; ++k) {
                                        for (int l = 0; l < beginRound2.size(); ++l) {
                                            final Combatant combatant3 = (Combatant)beginRound2.get(l);
                                            if (!combatant3.facingLeft) {
                                                continue;
                                            }
                                            // Looks up the wave-k effect launched in phases 1 to 3
                                            // under index 10. Once it triggers on a target, a
                                            // second effect is spawned under that target's list
                                            // index l.
                                            final Npc effect3 = this.findEffect(10, -13, k, battleActor.actionId);
                                            if (effect3 != null && this.hasTriggeredSkill(effect3) && effect3.hitCount != effect3.maxHits()) {
                                                this.addEffect(this.effectSprite, effect3.posX, effect3.posY - 10, 240, 320, true, true, 2, 1, 0, 0, 0, l, battleActor.actionId, -13, k);
                                                effect3.frameIndex = 11;
                                            }
                                            // This finds the per-target effect spawned above.
                                            // Setting hitCount to maxHits makes the != test fail
                                            // from then on, so each wave damages each target once.
                                            final Npc effect4 = this.findEffect(l, -13, k, battleActor.actionId);
                                            if (effect4 != null && this.hasTriggeredSkill(effect4) && effect4.hitCount != effect4.maxHits()) {
                                                effect4.hitCount = effect4.maxHits();
                                                ++combatant3.maxJumps;
                                                if (battleActor.isControllable) {
                                                    // The last argument is true only when this hit
                                                    // brings the target's counter up to the actor's
                                                    // jumpPower.
                                                    this.attackTarget(battleActor, combatant3, true, combatant3.maxJumps == battleActor.jumpPower);
                                                }
                                                else {
                                                    this.performAttack(battleActor, combatant3, true);
                                                }
                                                // Only a third-wave hit moves the timer out of phase
                                                // 4. The increment runs once for each such hit.
                                                if (k == 3) {
                                                    ++this.animTimer;
                                                    this.animating = false;
                                                }
                                            }
                                        }
                                    }
                                    return;
                                }
                                case 10: {
                                    // Phase 10 is reached only after phase 4 pushes the timer past
                                    // 4; phases 5 to 9 fall to the default branch and only count
                                    // up, so the reset comes a few ticks after the last hit.
                                    battleActor.actionDone = true;
                                    this.resetBattle(battleActor);
                                    return;
                                }
                                default: {
                                    break;
                                }
                            }
                            ++this.animTimer;
                        }
                        return;
                    }
                    case 32: {
                        battleActor.knockback += 1;
                        // If the summoning side is already full (3 controllable units, or 4
                        // others), the action is marked done at once and reset below without
                        // spawning.
                        if (battleActor.isControllable) {
                            if (this.actors.size() >= 3) {
                                battleActor.actionDone = true;
                            }
                        }
                        else if (this.enemyList.size() >= 4) {
                            battleActor.actionDone = true;
                        }
                        this.beginRound(battleActor, false, 6);
                        if (battleActor.knockback > 6) {
                            // The effect is launched once, at tick 7. On later ticks the code
                            // waits until findEffect returns null, meaning the effect has ended,
                            // before it creates the unit.
                            if (battleActor.knockback == 7) {
                                this.addEffect(this.effectSprite, this.menuLayoutB[2][4] + 5, this.menuLayoutB[2][5] - 10, this.menuLayoutB[2][4] + 5, this.menuLayoutB[2][5] - 10, true, false, 2, 0, 0, 0, 0, -1, battleActor.actionId, 3, 0);
                            }
                            else {
                                final Npc effect2 = this.findEffect(-1, 3, 0, battleActor.actionId);
                                if (effect2 == null) {
                                    // Type 3009 swaps in the game's default text and banner. Any
                                    // other type reuses whatever currentText, bannerRect and
                                    // bannerText already hold.
                                    if (battleActor.linkedUnit.typeId == 3009) {
                                        this.currentText = this.game.defaultText;
                                        this.bannerRect = this.game.defaultRect;
                                        this.bannerText = this.game.defaultBanner;
                                    }
                                    this.battleData = new Enemy(2072, this.currentText, this.bannerRect, this.bannerText);
                                    final BattleActor battleActor2 = new BattleActor(this.battleData.roster.size(), this.battleData, this);
                                    // 2 << 1 is 4, so the new unit stands at the same slot used
                                    // for the effect, 10 px higher. careTimer and bravery keep
                                    // that spawn position.
                                    battleActor2.posX = this.menuLayoutB[2][2 << 1];
                                    battleActor2.posY = this.menuLayoutB[2][(2 << 1) + 1] - 20;
                                    battleActor2.careTimer = battleActor2.posX;
                                    battleActor2.bravery = battleActor2.posY;
                                    battleActor2.isControllable = false;
                                    battleActor2.grounded = true;
                                    battleActor2.attackType = 1;
                                    battleActor2.setState(0);
                                    battleActor2.isFrozen = false;
                                    // The new unit joins the battle lists only for type 3006. For
                                    // other types it is built and then dropped, and the action
                                    // still ends.
                                    if (battleActor.linkedUnit.typeId == 3006) {
                                        this.enemyList.add(battleActor2);
                                        this.actorList.add(battleActor2);
                                    }
                                    battleActor.actionDone = true;
                                }
                            }
                        }
                        if (battleActor.actionDone) {
                            this.resetBattle(battleActor);
                        }
                        return;
                    }
                    default: {
                        this.stepSkillAnimation(battleActor);
                        return;
                    }
                }
            }
            case 4: {
                return;
            }
            case 5: {
                this.stepUnitMove(this.enemyList, battleActor);
                return;
            }
            case 6: {
                this.updateUnit(battleActor);
                return;
            }
            case 7: {
                switch (battleActor.actionId) {
                    case 19: {
                        battleActor.knockback += 1;
                        final ObjectList beginRound = this.beginRound(battleActor, false, 5);
                        if (battleActor.knockback == 5) {
                            for (int i = 0; i < beginRound.size(); ++i) {
                                final Combatant combatant = (Combatant)beginRound.get(i);
                                if (!combatant.facingLeft) {
                                    continue;
                                }
                                // The slope is integer math: vertical gap times 20, divided by the
                                // horizontal gap less 20. For example, a target 10 px lower and
                                // 120 px to the right gives 10*20/100 = 2.
                                this.addEffect(this.effectSprite, battleActor.posX, battleActor.posY - battleActor.getZ(battleActor.attackWindow) / 2, battleActor.posX, battleActor.posY - 1, true, true, 1, 0, 20, (combatant.posY - battleActor.posY) * 20 / (combatant.posX - 20 - battleActor.posX), 0, i, battleActor.actionId, -13, 1);
                            }
                            // Marks that projectiles exist, so that a later missing effect means
                            // the skill has finished rather than not yet started.
                            battleActor.wasBlocked = true;
                        }
                        else if (battleActor.knockback > 5) {
                            for (int j = 0; j < beginRound.size(); ++j) {
                                final Combatant combatant2 = (Combatant)beginRound.get(j);
                                if (!combatant2.facingLeft) {
                                    continue;
                                }
                                final Npc effect = this.findEffect(j, -13, 1, battleActor.actionId);
                                // The effect walks through knockbackOffsets one entry per tick and
                                // stops at the last index. A negative hitCount is clamped so the
                                // array read stays in range.
                                if (effect != null && effect.hitCount < this.knockbackOffsets.length - 1) {
                                    if (effect.hitCount < 0) {
                                        effect.hitCount = 0;
                                    }
                                    effect.posY += this.knockbackOffsets[effect.hitCount++];
                                }
                                // A target is damaged when its projectile triggers on it while it
                                // is still under jumpPower hits, or when the projectile has run
                                // through every offset.
                                if (battleActor.wasBlocked && effect != null && ((this.hasTriggeredSkill(effect) && this.hasHitTarget(effect, combatant2, true) && combatant2.maxJumps < battleActor.jumpPower) || effect.hitCount >= this.knockbackOffsets.length - 1)) {
                                    ++combatant2.maxJumps;
                                    if (battleActor.isControllable) {
                                        this.attackTarget(battleActor, combatant2, true, true);
                                    }
                                    else {
                                        this.performAttack(battleActor, combatant2, true);
                                    }
                                    this.addEffect(this.effectSprite, combatant2.posX, combatant2.posY - combatant2.getZ(combatant2.getX()) / 2, combatant2.posX, combatant2.posY + 1, true, true, 2, 1, 0, 10, 0, j, battleActor.actionId, -13, 2);
                                    effect.frameIndex = 11;
                                }
                                // The action ends only after launch, when this target's projectile
                                // is gone.
                                if (battleActor.wasBlocked && effect == null) {
                                    battleActor.actionDone = true;
                                }
                            }
                        }
                        if (battleActor.actionDone) {
                            this.resetBattle(battleActor);
                        }
                        return;
                    }
                    default: {
                        this.stepAttackAnimation(battleActor);
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    private void restartTurn(final Combatant combatant, final int n, final boolean b, final boolean b2) {
        combatant.knockback = 0;
        this.spawnFloatText(combatant, b, n, 0);
        this.spawnEffect(combatant, b2);
        combatant.setState(6);
    }

    /**
     * i is the acting unit's id and n the target unit's id. j selects the move: -1 is a plain
     * attack, -2 is skill 22, and any other value is an ability index clamped to the last ability.
     * Units with isEnemy set are skipped.
     */
    public final void setActorTargets(int i, final int n, int j, final int n2, final int n3, final int hitBoxX) {
        Combatant grounded = null;
        this.autoBattle = true;
        for (int k = 0; k < this.actorList.size(); ++k) {
            final Combatant combatant = (Combatant)this.actorList.get(k);
            if (combatant.isEnemy) {
                continue;
            }
            if (combatant.linkedUnit.unitId == i) {
                if (combatant.isControllable) {
                    this.isDirty1 = true;
                    // The acting side's scratch is set here. When target and actor share a list,
                    // the target branch below overwrites it with the target's index.
                    this.actors.scratch = this.actors.indexOf(combatant);
                }
                else {
                    this.isDirty1 = false;
                    this.enemyList.scratch = this.enemyList.indexOf(combatant);
                }
                grounded = combatant;
                combatant.knockback = 0;
            }
            if (combatant.linkedUnit.unitId != n) {
                continue;
            }
            if (combatant.isControllable) {
                this.actors.scratch = this.actors.indexOf(combatant);
            }
            else {
                this.enemyList.scratch = this.enemyList.indexOf(combatant);
            }
            combatant.knockback = 0;
            if (n2 == 1) {
                combatant.canJump = true;
            }
            else {
                combatant.canJump = false;
            }
            if (n3 == 1) {
                combatant.isDead = true;
            }
            else {
                combatant.isDead = false;
            }
            combatant.hitBoxX = hitBoxX;
        }
        // With no acting unit, the call returns with autoBattle already set and the menu state
        // untouched.
        if (grounded == null) {
            return;
        }
        this.autoBattle = true;
        if (j == -1) {
            if (this.isDirty1) {
                // A plain attack hits one unit: only the entry at the opposing list's scratch is
                // flagged, and all others are cleared.
                for (int l = 0; l < this.enemyList.size(); ++l) {
                    if (l == this.enemyList.scratch) {
                        ((BattleActor)this.enemyList.get(l)).facingLeft = true;
                        ((BattleActor)this.enemyList.get(l)).hitBoxX = hitBoxX;
                    }
                    else {
                        ((BattleActor)this.enemyList.get(l)).facingLeft = false;
                    }
                }
            }
            else {
                for (int n4 = 0; n4 < this.actors.size(); ++n4) {
                    if (n4 == this.actors.scratch) {
                        ((Hero)this.actors.get(n4)).facingLeft = true;
                        ((Hero)this.actors.get(n4)).hitBoxX = hitBoxX;
                    }
                    else {
                        ((Hero)this.actors.get(n4)).facingLeft = false;
                    }
                }
            }
            grounded.actionType = 1;
            grounded.jumpPower = 1;
        }
        else {
            int n5 = 0;
            if (j == -2) {
                n5 = 22;
            }
            else if (grounded.linkedUnit.abilities.size() > 0) {
                if (j >= grounded.linkedUnit.abilities.size()) {
                    j = grounded.linkedUnit.abilities.size() - 1;
                }
                n5 = ((int[])grounded.linkedUnit.abilities.get(j))[0];
            }
            this.castSkill(grounded, n5);
            // A count of 1 after castSkill means a single target and re-flags one unit. A count
            // above 1 gives the whole opposing side hitBoxX but leaves their flags as they were.
            if (grounded.velocityX == 1) {
                if (this.isDirty1) {
                    for (int n6 = 0; n6 < this.enemyList.size(); ++n6) {
                        if (n6 == this.enemyList.scratch) {
                            ((BattleActor)this.enemyList.get(n6)).facingLeft = true;
                            ((BattleActor)this.enemyList.get(n6)).hitBoxX = hitBoxX;
                        }
                        else {
                            ((BattleActor)this.enemyList.get(n6)).facingLeft = false;
                        }
                    }
                }
                else {
                    for (int n7 = 0; n7 < this.actors.size(); ++n7) {
                        if (n7 == this.actors.scratch) {
                            ((Hero)this.actors.get(n7)).facingLeft = true;
                            ((Hero)this.actors.get(n7)).hitBoxX = hitBoxX;
                        }
                        else {
                            ((Hero)this.actors.get(n7)).facingLeft = false;
                        }
                    }
                }
            }
            else if (grounded.velocityX > 1) {
                if (this.isDirty1) {
                    for (int n8 = 0; n8 < this.enemyList.size(); ++n8) {
                        ((BattleActor)this.enemyList.get(n8)).hitBoxX = hitBoxX;
                    }
                }
                else {
                    for (int n9 = 0; n9 < this.actors.size(); ++n9) {
                        ((Hero)this.actors.get(n9)).hitBoxX = hitBoxX;
                    }
                }
            }
            grounded.grounded = false;
            grounded.knockback = 0;
        }
        grounded.grounded = false;
        grounded.knockback = 0;
        // commandIndex 1 is what isNotIdle and isNotReady poll for.
        this.commandIndex = 1;
        this.battleState = 2;
        this.cursorMode = 3;
        tempList.clear();
    }

    /**
     * commandIndex is a shared step flag. Value 1 is set by setActorTargets and selectActor, 2 by
     * beginSkill, and 3 by the menu and target setters. Each isNot... query reports whether that
     * step is still pending.
     */
    public final boolean isNotIdle() {
        return this.commandIndex != 1;
    }

    /**
     * Only the first unit with the id is handled. This loop does not skip isEnemy units, and
     * commandIndex becomes 2 only if a unit is found.
     */
    public final void beginSkill(int i, final int n, final int n2) {
        this.autoBattle = true;
        for (int j = 0; j < this.actorList.size(); ++j) {
            final Combatant combatant = (Combatant)this.actorList.get(j);
            if (combatant.linkedUnit.unitId == i) {
                combatant.knockback = 0;
                combatant.hitBoxX = n;
                this.spawnFloatText(combatant, !combatant.isControllable, n, 0);
                combatant.setState(6);
                if (n2 != 0) {
                    combatant.isDodging = true;
                    this.drawUnitSprite(n2, combatant);
                }
                this.commandIndex = 2;
                combatant.knockback = 0;
                return;
            }
        }
    }

    public final boolean isNotWaiting() {
        return this.commandIndex != 2;
    }

    public final void selectActor(int i, final int n, final int n2) {
        Combatant grounded = null;
        for (int j = 0; j < this.actorList.size(); ++j) {
            final Combatant combatant = (Combatant)this.actorList.get(j);
            if (combatant.isEnemy) {
                continue;
            }
            if (combatant.linkedUnit.unitId == i) {
                // A second unit with the acting id aborts the whole call before any item is used.
                // Only the facing flags set so far remain.
                if (grounded != null) {
                    return;
                }
                grounded = combatant;
                if (combatant.isControllable) {
                    this.isDirty1 = true;
                    this.actors.scratch = this.actors.indexOf(combatant);
                }
                else {
                    this.isDirty1 = false;
                    this.enemyList.scratch = this.enemyList.indexOf(combatant);
                }
            }
            if (combatant.linkedUnit.unitId != n) {
                continue;
            }
            // Targets are flagged, but other units' flags are not cleared here.
            combatant.facingLeft = true;
        }
        if (grounded == null) {
            return;
        }
        tempList.clear();
        this.useItem(grounded, n2);
        this.finished = false;
        grounded.attackType = 3;
        grounded.knockback = 0;
        this.commandIndex = 1;
        // itemTable.scratch ends on the last entry whose id matches. It is left unchanged if none
        // matches.
        for (i = 0; i < GameData.itemTable.size(); ++i) {
            if (((int[])GameData.itemTable.get(i))[0] == n2) {
                GameData.itemTable.scratch = i;
            }
        }
    }

    public final boolean isNotReady() {
        return this.commandIndex != 1;
    }

    public final void toggleFlag(final int n) {
        for (int i = 0; i < this.actorList.size(); ++i) {
            final Combatant combatant = (Combatant)this.actorList.get(i);
            if (combatant.isEnemy) {
                continue;
            }
            if (combatant.linkedUnit.unitId != n) {
                continue;
            }
            // Every unit with this id is toggled, not just the first.
            combatant.isRunning = !combatant.isRunning;
        }
    }

    public final void knockOut(final int n) {
        for (int i = 0; i < this.actorList.size(); ++i) {
            final Combatant combatant = (Combatant)this.actorList.get(i);
            if (combatant.isEnemy) {
                continue;
            }
            if (combatant.linkedUnit.unitId != n) {
                continue;
            }
            combatant.linkedUnit.lastDamage = 0;
            tempList.clear();
            // The same white (0xFFFFFF) as the field white, passed for both colours.
            this.showMessage(true, new StringBuffer().append(combatant.linkedUnit.name).append(" 倒下了").toString(), 16777215, 16777215);
            return;
        }
    }

    public final boolean isStunned(final int n) {
        for (int i = 0; i < this.actorList.size(); ++i) {
            final Combatant combatant = (Combatant)this.actorList.get(i);
            if (combatant.isEnemy) {
                continue;
            }
            if (combatant.linkedUnit.unitId != n) {
                continue;
            }
            return combatant.currentState == 8;
        }
        // An id with no matching unit counts as stunned, so a caller waiting on this does not
        // block.
        return true;
    }

    public final void beginCombat(final int i, final int n, final int multiplier) {
        // A multiplier outside 0 to 5 makes the whole call a no-op, including the menu state.
        if (multiplier < 0 || multiplier > 5) {
            return;
        }
        for (int j = 0; j < this.actors.size(); ++j) {
            final Hero hero = (Hero)this.actors.get(j);
            if (hero.linkedUnit.unitId == n) {
                this.actors.scratch = j;
                hero.direction = 0;
                hero.multiplier = multiplier;
                hero.knockback = 0;
                hero.grounded = false;
                hero.attackType = 0;
                // Sequence index is typeId - 1001, so hero type ids are expected from 1001 up.
                this.actionDispatcher.setSequence(hero.linkedUnit.typeId - 1001, (byte)0);
            }
        }
        this.autoBattle = true;
        this.cursorMode = 0;
        this.commandIndex = 3;
        this.showNumber(i);
    }

    public final boolean isNotInMenu() {
        return this.commandIndex != 3;
    }

    public final void selectItem(final int n, final int n2, int i) {
        for (int j = 0; j < this.actors.size(); ++j) {
            final Hero hero = (Hero)this.actors.get(j);
            if (hero.playerData.heroId != n2) {
                continue;
            }
            // The skill index is clamped to the last skill. An empty skill list gives -1.
            if (i >= hero.playerData.skills.size()) {
                i = hero.playerData.skills.size() - 1;
            }
            this.actors.scratch = this.actors.indexOf(hero);
            hero.multiplier = i;
            hero.knockback = 0;
            hero.grounded = false;
            hero.attackType = 0;
            hero.playerData.skills.scratch = 0;
        }
        this.autoBattle = true;
        this.cursorMode = 6;
        this.commandIndex = 3;
        this.showNumber(n);
        // If no hero matched, this opens the skill list of the hero scratch already pointed to.
        this.setWindow(((Hero)this.actors.get(this.actors.scratch)).playerData.skills, 5);
    }

    public final boolean isNotInTargeting() {
        return this.commandIndex != 3;
    }

    public final void chooseItem(final int n, final int n2, final int n3) {
        for (int i = 0; i < this.actors.size(); ++i) {
            final Hero hero = (Hero)this.actors.get(i);
            if (hero.playerData.heroId != n2) {
                continue;
            }
            hero.multiplier = -1;
            // The item index is the last itemTable row whose first value equals n3.
            for (int j = 0; j < GameData.itemTable.size(); ++j) {
                if (((int[])GameData.itemTable.get(j))[0] == n3) {
                    hero.multiplier = j;
                }
            }
            // An unknown item returns before any menu state changes, so commandIndex keeps its old
            // value.
            if (hero.multiplier == -1) {
                return;
            }
            this.actors.scratch = this.actors.indexOf(hero);
            hero.knockback = 0;
            hero.grounded = false;
            hero.attackType = 0;
            GameData.itemTable.scratch = 0;
            break;
        }
        this.autoBattle = true;
        this.cursorMode = 4;
        this.commandIndex = 3;
        this.showNumber(n);
        this.setWindow(GameData.itemTable, 5);
    }

    public final boolean isNotInAnimation() {
        return this.commandIndex != 3;
    }

    public final void chooseTarget(final int n, final int n2) {
        this.trimTargets(1);
        // This depends on actors.scratch having been set by an earlier selection, and reads the
        // hero it points to.
        final Hero hero = (Hero)this.actors.get(this.actors.scratch);
        this.autoBattle = true;
        // -1 targets every enemy and -2 every controllable unit. Any other value targets one unit
        // by id. velocityX holds the target count and multiplier the single target's list index.
        if (n2 == -1) {
            this.markActive(this.enemyList.size(), this.enemyList);
            hero.velocityX = this.enemyList.size();
            this.cursorMode = 1;
            this.enemyList.scratch = 0;
        }
        else {
            if (n2 == -2) {
                this.markActive(this.actors.size(), this.actors);
                hero.velocityX = this.actors.size();
                this.cursorMode = 2;
                this.commandIndex = 3;
                this.showNumber(n);
                return;
            }
            // If no unit has the id, cursorMode and velocityX keep their previous values, but the
            // state still becomes 3.
            for (int i = 0; i < this.actorList.size(); ++i) {
                final Combatant combatant = (Combatant)this.actorList.get(i);
                if (combatant.isEnemy) {
                    continue;
                }
                if (combatant.linkedUnit.unitId != n2) {
                    continue;
                }
                if (combatant.isControllable) {
                    this.cursorMode = 2;
                    hero.velocityX = 1;
                    hero.multiplier = this.actors.indexOf(combatant);
                    this.markActive(hero.velocityX, this.actors);
                    break;
                }
                this.cursorMode = 1;
                this.enemyList.scratch = 0;
                hero.velocityX = 1;
                hero.multiplier = this.enemyList.indexOf(combatant);
                this.markActive(hero.velocityX, this.enemyList);
                break;
            }
        }
        this.commandIndex = 3;
        this.showNumber(n);
    }

    public final boolean isNotInPhase() {
        return this.commandIndex != 3;
    }
}
