package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle class: turn-order and skill-casting logic, item and status-effect handling,
// target list rotation helpers and the digit drawing routine.
public final class BattleAssets {
    public boolean autoBattle = false;

    public boolean autoPlay = false;
    private int rowHeight = GameData.config.lineHeight() + 4;

    private Animation effectLayer;
    private int stage = 2;

    public static boolean exiting;
    public static boolean debugMode;
    public static boolean battleOver;

    public ObjectList actors;
    private ObjectList enemyList;

    private static ObjectList afterMessages;
    private static short[][] cursorFrames = {
        { 60, 0, 15, 15 }, { 0, 0, 15, 15 }, { 45, 0, 15, 15 }, { 30, 0, 15, 15 }, { 15, 0, 15, 15 }
    };


    private Image background2;
    private ResourcePath deathAnim;
    private Image overlayImage;
    public static Image digitImage;

    private BattleData battleData;
    private String currentText;
    private int delay;
    private static int alphaLevel = 191;
    private static int fillColor = 16777215;
    private int counter2;
    private int cursorMode = 5;
    private boolean finished;
    private static int battleRound;
    private static int dragCount;
    private void advanceAction(Actor actor) {
        int index = 0;

        // recoveryFrames picks which imageCache queue applies this turn. Mode 9 applies nothing
        // but still consumes from queue 0, and unknown modes return before any queue changes.
        switch (actor.recoveryFrames) {
            case 1:
                index = 0;
                if (actor.imageCache[0] != null) {
                    actor.incomingDamage += actor.imageCache[0][0];
                    actor.setState(6);
                    spawnFloatText(actor, !actor.isControllable, actor.imageCache[0][0], 0);
                    drawUnitSprite(actor.recoveryFrames, actor);
                } else {
                    // An empty queue 0 leaves recoveryFrames unchanged, so mode 1 is retried on
                    // the next call.
                    return;
                }
                break;
            case 2:
                index = 1;
                actor.incomingDamage++;
                actor.setState(6);
                spawnFloatText(actor, !actor.isControllable, 1, 0);
                drawUnitSprite(actor.recoveryFrames, actor);
                break;
            case 3:
                index = 2;

                if (actor.isControllable) {
                    actor.maxHealthPoints = actor.imageCache[2][0];
                    actor.pendingDamage = actor.maxHealthPoints;
                    spawnFloatText(actor, !actor.isControllable, actor.maxHealthPoints, 2);
                }

                actor.grounded = true;
                actor.attackType = 1;
                drawUnitSprite(actor.recoveryFrames, actor);
                break;
            case 4:
                index = 3;
                actor.yOffset = -scaleValue(actor.linkedUnit.spawnIndex, 30);
                actor.incomingDamage += actor.imageCache[3][0];
                actor.setState(6);
                spawnFloatText(actor, !actor.isControllable, actor.imageCache[3][0], 0);
                drawUnitSprite(actor.recoveryFrames, actor);
                break;
            case 5:
                index = 4;
                drawUnitSprite(actor.recoveryFrames, actor);
                actor.grounded = true;
                actor.attackType = 1;
                break;
            case 9:
                break;
            default:
                return;
        }

        // For units with frameId above 3000 the queue collapses to its last entry, which the
        // consumption below then removes, so one call empties it. For example [5, 3, 2] becomes
        // [2] and then null, and only the head 5 was applied above.
        if (actor.linkedUnit.frameId > 3000 && actor.imageCache[index] != null && actor.imageCache[index].length > 1) {
            int[] kept = new int[1];
            System.out.println(new StringBuffer().append("Fight::setContinueEstate Index = ").append(index).append(", unit.continueEstate[Index].length = ").append(actor.imageCache[index].length)
                .toString());
            kept[0] = actor.imageCache[index][actor.imageCache[index].length - 1];
            actor.imageCache[index] = kept;
        }

        // Mode 2 never consumes its queue here, so the same slot keeps its entries on later calls.
        if (actor.recoveryFrames == 2) {
            return;
        } else if (actor.imageCache[index] != null) {
            if (actor.imageCache[index].length > 1) {
                int[] rest = new int[actor.imageCache[index].length - 1];

                for (int i = 0; i < rest.length; i++) {
                    rest[i] = actor.imageCache[index][i + 1];
                }

                actor.imageCache[index] = rest;
                return;
            } else {
                actor.imageCache[index] = null;
                actor.recoveryFrames = 7;
                return;
            }
        } else {
            return;
        }
    }

    private void applyEffects(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            Actor actor;

            if ((actor = (Actor) list.get(i)).isAttacking) {
                actor.isAttacking = false;
                // The offsets are undone with the old startX and startY before one of five
                // linked-unit fields, picked at random, drops by one.
                actor.xOffset -= actor.linkedUnit.startX * stage;
                actor.zOffset -= actor.linkedUnit.startY * stage;
                int choice;
                switch (choice = MathUtil.randomInt(0, 4)) {
                    case 0:
                        actor.linkedUnit.startX--;
                        break;
                    case 1:
                        actor.linkedUnit.spawnIndex--;
                        break;
                    case 2:
                        actor.linkedUnit.startY--;
                        break;
                    case 3:
                        actor.linkedUnit.tileX--;
                        break;
                    case 4:
                        actor.linkedUnit.offsetX--;
                        break;
                }
            }

            for (int j = 0; j < actor.animationCache.length; j++) {
                if (actor.animationCache[j] != null) {
                    int[][] cache;
                    int slot;
                    int[] result;

                    // A unit in state 8 has all effect queues dropped without applying their
                    // heads.
                    if (actor.currentState == 8) {
                        cache = actor.animationCache;
                        slot = j;
                        result = null;
                    } else {
                        cache = actor.animationCache;
                        slot = j;
                        Actor target = actor;
                        int kind = j;
                        BattleAssets battle = this;
                        int[] rest = null;

                        int length;

                        // A zero-length queue is replaced by null, and nothing is applied.
                        if ((length = target.animationCache[kind].length) <= 0) {
                            result = null;
                        } else {
                            // Apply the head value of the effect queue
                            switch (kind) {
                                case 0:
                                    setActorLayer(target, target.animationCache[kind][0]);
                                    battle.spawnFloatText(target, false, target.pendingHeal, 1);
                                    break;
                                case 1: {
                                    int value = target.animationCache[kind][0];
                                    target.pendingRegen = value;
                                    battle.spawnFloatText(target, false, target.pendingRegen, 2);
                                    break;
                                }
                                case 2:
                                    target.xOffset = target.animationCache[kind][0];
                                    break;
                                case 3:
                                    target.zOffset = target.animationCache[kind][0];
                                    break;
                                case 4:
                                    target.yOffset = target.animationCache[kind][0];
                                    break;
                                case 5:
                                    if (target.animationCache[kind] != null) {
                                        target.showBubble = true;
                                    }
                                    break;
                                case 6:
                                    target.statusShown = true;
                                    break;
                            }

                            // Each slot is a queue consumed one entry per call.
                            if (length > 1) {
                                rest = new int[length - 1];

                                for (int k = 0; k < rest.length; k++) {
                                    rest[k] = target.animationCache[kind][k + 1];
                                }
                            } else {
                                // Last entry consumed: clear the effect
                                switch (kind) {
                                    case 5:
                                        target.statusShown = false;
                                        break;
                                    case 6:
                                        target.statusShown = false;
                                        break;
                                    case 2:
                                        target.xOffset = 0;
                                        break;

                                    case 3:
                                        target.showBubble = false;
                                        break;

                                    case 4:
                                        target.yOffset = 0;
                                        break;
                                }
                            }

                            result = rest;
                        }
                    }

                    cache[slot] = result;
                }
            }
        }
    }

    private int getSkillPower(int value, int level) {
        return GameData.skills.lookup(value, level);
    }

    private void resetUnits(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            Actor actor = (Actor) list.get(i);

            // Under auto battle the running flag is kept, so units carry on without input.
            if (!autoBattle) {
                actor.isRunning = false;
            }

            resetFighter(actor);

            // Units in state 8 keep their state and are only grounded.
            if (actor.currentState != 8) {
                actor.setState(0);
                actor.setMode((byte) 0);
                actor.attackType = 0;
            } else {
                actor.grounded = true;
            }
        }

        // The cursor goes back to the first entry.
        list.scratch = 0;
    }

    private void trimTargets(int count) {
        ObjectList alive = new ObjectList();

        for (int i = 0; i < actors.size(); i++) {
            Actor actor;

            (actor = (Actor) actors.get(i)).facingLeft = false;

            if (actor.currentState != 8 && !actor.isDefeated) {
                alive.add(actor);
            }
        }

        // This keeps at most count living actors, chosen at random. If count is at least the
        // number alive, all of them stay.
        while (alive.size() > count) {
            alive.removeAt(MathUtil.randomInt(0, alive.size() - 1));
        }

        int found = 0;

        for (int j = 0; j < alive.size(); j++) {
            Actor actor;

            (actor = (Actor) alive.get(j)).facingLeft = true;

            // The cursor lands on the first chosen actor. If none is alive, scratch keeps its old
            // value.
            if (found == 0) {
                actors.scratch = actors.indexOf(actor);
                found = 1;
            }
        }
    }

    private void selectLastLiving() {
        // Scanning downward and overwriting leaves scratch on the lowest matching index. If
        // nothing matches it is unchanged, and every entry must be an AllyUnit.
        for (int i = actors.size() - 1; i >= 0; i--) {
            AllyUnit ally;

            if ((ally = (AllyUnit) actors.get(i)).currentState != 8 && !ally.grounded) {
                actors.scratch = i;
            }
        }
    }

    private static void removeDead(ObjectList list) {
        if (list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                Actor actor;

                if ((actor = (Actor) list.get(i)).currentState == 11 || actor == null) {
                    list.removeAt(i);
                    list.scratch = 0;
                    // The index steps back so the entry that shifted into this slot is checked
                    // too. Any removal also resets the cursor to 0.
                    i--;
                }
            }
        }
    }

    private void useItem(Actor actor, int itemId) {
        int value = effectLayer.getValue(itemId);
        actor.hitBoxW = value;
        actor.hitBoxY = itemId;
        actor.isInvincible = true;
        actor.velocityX = 5;
        actor.wasHit = false;
        actor.wasBlocked = false;
        actor.knockback = 0;

        // Item 220 is refused under auto battle or auto play, and while any enemy has frameId
        // above 3000.
        if (actor.hitBoxY == 220) {
            if (autoBattle || autoPlay) {
                ObjectList messages;
                (messages = afterMessages).clear();
                showMessage(true, "现在不能使用", 16777215, 16777215);
                actor.hitBoxY = -1;
                finished = false;
                return;
            }

            for (int i = 0; i < enemyList.size(); i++) {
                BattleUnit unit;

                if ((unit = (BattleUnit) enemyList.get(i)).stats.frameId > 3000) {
                    ObjectList messages;
                    (messages = afterMessages).clear();
                    showMessage(true, "现在不能使用", 16777215, 16777215);
                    return;
                }
            }
        }

        // Items 250 and 260 are always refused in battle, and 240 is refused once the actor is
        // already attacking.
        if (actor.hitBoxY == 260 || actor.hitBoxY == 250) {
            ObjectList messages;
            (messages = afterMessages).clear();
            showMessage(true, "战斗时不可用", 16777215, 16777215);
            return;
        } else if (actor.hitBoxY == 240 && actor.isAttacking) {
            ObjectList messages;
            (messages = afterMessages).clear();
            showMessage(true, "无法再使用", 16777215, 16777215);
            return;
        } else {
            this.cursorMode = 2;

            if (autoBattle) {
                this.cursorMode = 3;
            } else {
                // The item's effect-layer value is used as the number of targets to mark.
                markActive(value, this.actors);
            }

            if (actor.hitBoxY == 230) {
                this.cursorMode = 1;
                markActive(value, this.enemyList);
            }

            return;
        }
    }

    private void castSkill(Actor actor, int skillId) {
        int cost = GameData.skills.costOf(skillId);
        actor.hitBoxW = cost;
        actor.hitBoxY = skillId;
        actor.isInvincible = false;
        actor.knockback = 0;
        int primaryMode, secondaryMode;

        if (actor.isControllable) {
            primaryMode = 2;
            secondaryMode = 1;
        } else {
            primaryMode = 1;
            secondaryMode = 2;
        }

        Sprite sprite = actor.linkedUnit;
        int id = skillId;
        Sprite lookup = sprite;
        int index = 0;
        int level;

        // Find the learned level of this skill, defaulting to 1
        while (true) {
            if (index >= lookup.effects.size()) {
                level = 1;
                break;
            } else if (((int[]) lookup.effects.get(index))[0] == id) {
                level = ((int[]) lookup.effects.get(index))[1];
                break;
            } else {
                index++;
            }
        }

        int[] costs;
        actor.hitBoxH = level;

        // Only controllable actors outside auto battle are checked against linkedUnit.offsetY. The
        // message is only queued when no other message is pending, so it appears once.
        if (!autoBattle && actor.isControllable && actor.linkedUnit.offsetY < getSkillPower(actor.hitBoxY, actor.hitBoxH)) {
            if (afterMessages.size() == 0) {
                showMessage(true, "灵力不足", 16711680, 16777215);
            }

            return;
        }

        costs = (int[]) GameData.skills.levelRecord(skillId, actor.hitBoxH).get(0);
        
        System.out.println(new StringBuffer().append("MainCanvas.skill.getFightType(SkillID) = ").append(GameData.skills.fightType(skillId)).toString());
        
        // Every branch sets velocityX equal to the fight type.
        switch (GameData.skills.fightType(skillId)) {
            case 4:
                this.cursorMode = secondaryMode;
                actor.velocityX = 4;
                actor.wasHit = false;
                actor.wasBlocked = false;
                break;
            case 3:
            case 7:
                actor.velocityX = GameData.skills.fightType(skillId);
                this.cursorMode = secondaryMode;
                actor.wasHit = false;
                actor.wasBlocked = false;
               break;
            case 1:
                this.cursorMode = secondaryMode;
                actor.velocityX = 1;
                break;
            case 5:
                actor.wasHit = false;
                actor.wasBlocked = false;
                actor.velocityX = 5;
                this.cursorMode = primaryMode;
                break;
            case 2:
                actor.velocityX = 2;
                actor.velocityY = 0;

                // Under fight type 2 only the listed skill ids set velocityY to 1.
                switch (skillId) {
                    case 3:
                    case 18:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        actor.velocityY = 1;
                        break;

                    default:
                        actor.velocityY = 0;
                        break;
                }
                this.cursorMode = secondaryMode;
                actor.wasHit = false;
                actor.wasBlocked = false;
                break;
            case 6:
                this.cursorMode = primaryMode;
                actor.velocityX = 6;
                // Skill -100 returns here, so jumpPower and the later target marking are skipped.
                if (skillId == -100) {
                    this.cursorMode = 3;
                    if (actor.isControllable) {
                        markActive(cost, this.enemyList);
                    }
                    return;
                }
                break;
        }
        // Skills cast by units that are not controllable always end in cursor mode 3.
        if (!actor.isControllable) {
    		this.cursorMode = 3;
    	}
        if (autoBattle) {
            this.cursorMode = 3;

            // In auto battle, targets are marked only when the costOf value is above 1. Types 5
            // and 6 mark the caster's own side, and the rest mark the opposing side.
            if (cost > 1) {
                if (actor.velocityX != 5 && actor.velocityX != 6) {
                    if (!actor.isControllable) {
                        markActive(cost, this.actors);
                    } else {
                        markActive(cost, this.enemyList);
                    }
                } else if (actor.isControllable) {
                    markActive(cost, this.actors);
                } else {
                    markActive(cost, this.enemyList);
                }
            }

            actor.jumpPower = costs[3];
            return;
        } else if (GameData.skills.fightType(skillId) != 5 && actor.velocityX != 6) {
            actor.jumpPower = costs[3];

            if (actor.isControllable) {
                markActive(cost, this.enemyList);
            }
        } else {
            actor.jumpPower = 1;

            if (actor.isControllable) {
                markActive(cost, this.actors);
            }
        }

        actor.knockback = 0;
    }

    private void rotateForward(ObjectList list) {
        // The list must not be empty. The facingLeft flags move one place toward higher indices
        // and wrap, so [T, F, F] becomes [F, T, F].
        boolean lastFacing = ((Actor) list.get(list.size() - 1)).facingLeft;

        for (int i = list.size() - 1; i >= 0; i--) {
            if (i == 0) {
                ((Actor) list.get(i)).facingLeft = lastFacing;
            } else {
                ((Actor) list.get(i)).facingLeft = ((Actor) list.get(i - 1)).facingLeft;
            }
        }

        // The actors list keeps its cursor in tag and other lists in scratch; both wrap from the
        // last index to 0.
        if (list != this.actors) {
            list.scratch = ++list.scratch > list.size() - 1 ? 0 : list.scratch;
        } else {
            list.tag = ++list.tag > list.size() - 1 ? 0 : list.tag;
        }
    }

    private void rotateBackward(ObjectList list) {
        // This is the mirror of rotateForward: flags move one place toward index 0, the first flag
        // wraps to the end, and the cursor steps back with wrap to size - 1.
        boolean firstFacing = ((Actor) list.get(0)).facingLeft;

        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                ((Actor) list.get(i)).facingLeft = firstFacing;
            } else {
                ((Actor) list.get(i)).facingLeft = ((Actor) list.get(i + 1)).facingLeft;
            }
        }

        if (list != this.actors) {
            list.scratch = --list.scratch < 0 ? list.size() - 1 : list.scratch;
        } else {
            list.tag = --list.tag < 0 ? list.size() - 1 : list.tag;
        }
    }

    private static void markActive(int count, ObjectList list) {
        // When more targets are asked for than exist, every living entry is selected and fallen
        // ones are unselected.
        if (count > list.size()) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Actor actor;
                (actor = (Actor) list.get(i)).facingLeft = true;
                if (actor.currentState != 8 && !actor.isDefeated) {
                    actor.wasBlocked = false;
                    actor.wasHit = false;
                } else {
                    actor.facingLeft = false;
                }
            }
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            ((Actor) list.get(i)).facingLeft = false;
            ((Actor) list.get(i)).wasBlocked = false;
            ((Actor) list.get(i)).wasHit = false;
        }
        // A count of 1 selects only the cursor entry, and a count of 0 leaves everything
        // unselected.
        if (count == 1) {
            for (int i = 0; i < list.size(); i++) {
                if (i == list.scratch) {
                    ((Actor) list.get(i)).facingLeft = true;
                    ((Actor) list.get(i)).wasBlocked = false;
                    ((Actor) list.get(i)).wasHit = false;
                }
            }
        } else {
            // Larger counts select the first count entries, including fallen ones, but only living
            // ones get their hit flags reset.
            for (int i = 0; i < count; i++) {
                Actor actor = (Actor) list.get(i);
                ((Actor) list.get(i)).facingLeft = true;
                if (actor.currentState != 8 && !actor.isDefeated) {
                    ((Actor) list.get(i)).wasBlocked = false;
                    ((Actor) list.get(i)).wasHit = false;
                }
            }
        }
    }

    public final void drawBytes(Graphics graphics, int value, int x, int y, int style, int colorIndex) {
        // The clip is saved here and restored at the end, so the caller's clip survives the glyph
        // draws.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        byte[] bs = MathUtil.toDigitBytes(value);

        switch (style) {
            case 1:
                // The run is centred on x at 7 pixels per digit, so 3 digits start 10 pixels left
                // of x.
                int totalWidth = 7 * bs.length / 2;
                int offset = 0;

                for (int i = 0; i < bs.length; i++) {
                    byte digit = bs[i];
                    int colorIdx = colorIndex;
                    int ty = y - 6;
                    int tx = x + offset - totalWidth;
                    byte b2 = digit;
                    Graphics graphics1 = graphics;
                    // Glyph strip layout: 0 at x 0 with width 8, 1 at x 8 with width 5, and digit
                    // d of 2 or more at 13 + (d - 2) * 8, so 4 is at 29.
                    int sx = 0 + (b2 << 3);
                    int sw = 8;

                    // The digit "1" is narrower, so later glyphs are shifted
                    if (b2 == 1) {
                        sw = 5;
                    }

                    if (b2 > 1) {
                        sx = 13 + (b2 - 2 << 3);
                    }

                    if (digitImage != null) {
                        // Rows are 11 pixels tall. Indices 2 and 3 use row 0, index 0 uses row 11
                        // and index 1 uses row 22; other indices draw nothing.
                        switch (colorIdx) {
                            case 2:
                            case 3:
                                MathUtil.drawImageRegion(graphics1, digitImage, tx, ty, sx, 0, sw, 11);
                                break;
                            case 1:
                                MathUtil.drawImageRegion(graphics1, digitImage, tx, ty, sx, 22, sw, 11);
                                break;
                            case 0:
                                MathUtil.drawImageRegion(graphics1, digitImage, tx, ty, sx, 11, sw, 11);
                                break;
                        }
                    }

                    if (bs[i] == 1) {
                        offset += 5;
                    } else {
                        offset += 7;
                    }
                }

                break;
            // Style 2 draws left-aligned from the font frames, advancing 6 pixels per digit or 5
            // for a 1. Other styles draw nothing.
            case 2:
                offset = 0;

                for (int i = 0; i < bs.length; i++) {
                    byte digit = bs[i];
                    int py = y;
                    int px = x + offset;
                    byte b2 = digit;
                    Graphics graphics1 = graphics;
                    BattleAssets battle = this;
                    MathUtil.drawFrame(graphics1, GameData.fontImage, px, py, GameData.fontOffsets[b2 + 0]);

                    if (bs[i] == 1) {
                        offset += 5;
                    } else {
                        offset += 6;
                    }
                }

                break;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void updateFallenHero(BattleUnit unit, int time) {
        if (unit.currentState == 0 && unit.isDodging) {
            if (!unit.isDefeated) {
                drawUnitSprite(unit.recoveryFrames, unit);
            }

            unit.isDodging = false;
        }

        if (unit.currentState != 6) {
            return;
        }

        // speedX counts frames spent in state 6.
        unit.speedX++;

        if (unit.speedX == 1) {
            // The shake starts at -8 from offsetX, and posX is snapped back to offsetX when it
            // ends.
            unit.comboIndex = -8;
            unit.posX = unit.offsetX;
            return;
        } else if (unit.speedX > 1) {
            if (unit.comboIndex != 0) {
                unit.posX += unit.comboIndex;
                unit.comboIndex = decay(unit.comboIndex, 1);
                return;
            } else {
                // Once the shake dies out, the damage received during it is added to pendingHits
                // and the incoming total is cleared.
                unit.posX = unit.offsetX;
                unit.speedX = 0;
                unit.setState(0);
                unit.pendingHits += unit.incomingDamage;
                unit.incomingHitDamage = unit.pendingHits;
                unit.incomingDamage = 0;

                if (unit.isDefeated) {
                    ObjectList messages;
                    (messages = afterMessages).clear();
                    showMessage(true, new StringBuffer().append(unit.linkedUnit.name).append(" 倒下了").toString(), 16777215, 16777215);
                    distributeBonus(unit);
                }
            }

            return;
        } else {
            return;
        }
    }

    private void updateFallenUnit(AllyUnit ally, int value) {
        if (ally.currentState == 0 && ally.isDodging) {
            drawUnitSprite(ally.recoveryFrames, ally);
            ally.isDodging = false;
        }

        // A unit with no tileY left is clamped to 0 and put into state 8 before the state 6 check,
        // so no shake runs for it.
        if (ally.linkedUnit.tileY <= 0) {
            ally.linkedUnit.tileY = 0;
            ally.setState(8);
        }

        if (ally.currentState != 6) {
            return;
        }

        ally.speedX++;

        if (ally.speedX == 1) {
            // The caller sets the starting amplitude. A value of 0 ends the shake on the next
            // frame.
            ally.comboIndex = value;
            return;
        } else if (ally.speedX > 1) {
            if (ally.comboIndex != 0) {
                ally.posX += ally.comboIndex;
                ally.comboIndex = decay(ally.comboIndex, 1);
                return;
            } else {
                resetFighter(ally);
                ally.speedX = 0;
                ally.setState(0);
                ally.pendingHits += ally.incomingDamage;
                ally.incomingHitDamage = ally.pendingHits;
                ally.incomingDamage = 0;

                if (ally.isDefeated) {
                    ObjectList messages;
                    (messages = afterMessages).clear();
                    showMessage(true, new StringBuffer().append(ally.linkedUnit.name).append(" 倒下了").toString(), 16777215, 16777215);
                }
            }

            return;
        } else {
            return;
        }
    }

    // Flips the sign and shrinks the magnitude by one, giving a damped shake
    private static int decay(int value, int step) {
        if (1 > Math.abs(value)) {
            return 0;
        } else if (Math.abs(value) > 0) {
            if (value > 0) {
                return -(value - 1);
            } else {
                return -value - 1;
            }
        } else {
            return 0;
        }
    }

    private static boolean hasHitTarget(Actor attacker, Actor target, boolean checkBoxes) {
        if (target != null && attacker != null) {
            // Targets in state 8 or 11 can be hit only if they are controllable.
            if (target.currentState != 8 && target.currentState != 11 || target.isControllable) {
                if (attacker.hitBoxCount() <= 0) {
                    return false;
                }

                if (attacker.hitBoxCount() > 0) {
                    for (int i = 0; i < attacker.hitBoxCount(); i++) {
                        // Attack boxes have type 1 and body boxes have type 0, with fields 2 to 5
                        // giving x, y, width and height relative to the position. Without
                        // checkBoxes, any attack box counts as a hit.
                        if (attacker.hitBoxValue(i, (byte) 1) == 1) {
                            if (!checkBoxes) {
                                return true;
                            }

                            if (target.hitBoxCount() > 0) {
                                for (int j = 0; j < target.hitBoxCount(); j++) {
                                    if (target.hitBoxValue(j, (byte) 1) == 0) {
                                        if (MathUtil.rectsIntersect(attacker.posX + attacker.hitBoxValue(i, (byte) 2), attacker.posY + attacker.hitBoxValue(i, (byte) 3), attacker.hitBoxValue(i, (byte) 4),
                                            attacker.hitBoxValue(i, (byte) 5), target.posX + target.hitBoxValue(j, (byte) 2), target.posY + target.hitBoxValue(j, (byte) 3), target.hitBoxValue(j, (byte) 4),
                                            target.hitBoxValue(j, (byte) 5))) {
                                                return true;
                                        } else {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return false;
            }

            return false;
        } else {
            return false;
        }
    }

}
