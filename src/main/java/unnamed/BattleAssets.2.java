package unnamed;
import dream.GameData;
import javax.microedition.lcdui.Image;

public final class BattleAssets
{
    public boolean autoBattle = false;
    private Animation effectLayer;
    public static boolean fastForward;
    public static boolean paused;
    public int battleState;
    private boolean hasPendingEvent = false;
    public ObjectList actors;
    private ObjectList enemyList;
    private ObjectList actorList;
    public static ObjectList tempList;
    private static ObjectList debugList;
    private Image background;
    private static Image tileImage;
    public static Image fieldImage;
    private static short frameRects[][] = {
        {
            60, 0, 15, 15
        }, {
            0, 0, 15, 15
        }, {
            45, 0, 15, 15
        }, {
            30, 0, 15, 15
        }, {
            15, 0, 15, 15
        }
    };
    private Image background2;
    private TileMap attackAnim;
    public static Image hudImage;
    private static Image bgImage;
    private Image iconImage;
    private Image fightMenuImage;
    private Image menuImage;
    private Image overlayImage;
    private Animator actionDispatcher;
    public static Image stateImage;
    private ObjectList effectList;
    private TileMap resultEffect;
    private TileMap effectSprite;
    private TileMap skillAnimFive;
    private TileMap estateEffect;
    private TileMap skillFxAnim;
    private Enemy battleData;
    private boolean eventPending;
    public static long frameCounter;
    public int pendingCount;
    private ObjectList dropItems;
    private int pendingCount2 = 0;
    private boolean fadeEnabled = false;
    private boolean highlight = false;
    private static int white = 0xffffff;
    private int cursorMode = 5;
    private boolean allowInput = true;
    public static int barOffset = 15;
    private int animTimer;
    private int animationFrame;
    private static int stage;
    private static boolean hitFlag;
    private static int centerX;
    private static int centerY;
    private static int mapWidth;
    private static int mapHeight;

    /**
     * Fills one slot of actor.animationCache. Null stats marks the actor statusShown and sets slot
     * 5 to {1, 1}. Otherwise nothing changes unless stats[3] > 1.
     */
    private static void applyUnitStats(int stats[], int index, Combatant actor, int caster_pa)
    {
        if(stats == null)
        {
            actor.statusShown = true;
            actor.animationCache[5] = null;
            actor.animationCache[5] = new int[2];
            for(int i = 0; i < actor.animationCache[5].length; i++)
                actor.animationCache[5][i] = 1;

            return;
        }
        if(stats[3] > 1)
        {
            int pos = 0;
            switch(index)
            {
            case 1:
                pos = 0;
                break;

            case 3:
                pos = 1;
                break;

            case 5:
                pos = 2;
                break;

            case 6:
                pos = 3;
                break;

            case 7:
                pos = 4;
                break;

            case 11:
                pos = 5;
                break;

            case 12:
                pos = 6;
                break;
            }
            // Indices 1 and 3 get stats[3] - 1 entries. Every other index gets stats[3] entries of
            // percentOf(caster_pa, stats[2]).
            if(index == 1 || index == 3)
            {
                actor.animationCache[pos] = null;
                actor.animationCache[pos] = new int[stats[3] - 1];
                for(int j = 0; j < actor.animationCache[pos].length; j++)
                    if(stats.length == 4)
                    {
                        // The share uses integer division. With stats[3] = 4 there are 3 entries
                        // of percentOf(caster_pa, 25), and with stats[3] = 3 the share is 33.
                        actor.animationCache[pos][j] = percentOf(caster_pa, 100 / stats[3]);
                        continue;
                    }
                    // A stats array that is neither 4 nor 5 long leaves these entries at 0.
                    if(stats.length == 5)
                        actor.animationCache[pos][j] = percentOf(actor.linkedUnit.maxHp, GameUtil.randomInt(1, 10));

            } else
            {
                actor.animationCache[pos] = null;
                actor.animationCache[pos] = new int[stats[3]];
                for(int j = 0; j < actor.animationCache[pos].length; j++)
                    actor.animationCache[pos][j] = percentOf(caster_pa, stats[2]);

            }
        }
    }

    /**
     * Returns a percent multiplier: 50 for a running target, 100 for one that canJump, otherwise
     * 100 or 150. It also writes order.isDead, which calcDamage reads afterwards.
     */
    private static int rollDamageBonus(Combatant caster, Combatant order)
    {
        if(order.isRunning)
        {
            order.isDead = false;
            return 50;
        }
        if(order.canJump)
        {
            order.isDead = false;
            return 100;
        }
        int rand = GameUtil.randomInt(0, 100);
        // With caster luck 20 and target luck 10, limit is 10, so rand must fall below 10. The
        // chance is capped at 50.
        int limit = 5 * caster.linkedUnit.luck / order.linkedUnit.luck;
        limit = limit >= 50 ? 50 : limit;
        if(rand < limit)
            order.isDead = true;
        // isDead is only ever set true here. A true value left from before still returns 150.
        if(order.isDead)
            return 150;
        else
            return 100;
    }

    /**
     * Computes damage and may also put a status on the target. It returns -999 when the target
     * canJump, and at least 1 otherwise.
     */
    private int calcDamage(Combatant caster, Combatant order)
    {
        // Returns straight away, so it skips the status roll, the isDead side effects and the
        // pendingCount2 increment.
        if(caster.hitBoxY == 22)
            return order.linkedUnit.maxHp;
        ObjectList effectList = null;
        int effect[] = null;
        order.posY = order.offsetY;
        int pa;
        int fe = 0;
        // stateId 1 attacks with getX and loads no effect list. stateId 2 also uses getX but still
        // loads effects. Other states use getZ.
        if(caster.stateId == 1)
        {
            pa = caster.getX();
        } else
        {
            pa = caster.getZ();
            if(caster.stateId == 2)
                pa = caster.getX();
            effectList = GameData.scriptData.getEffects(caster.hitBoxY, caster.skillLevel);
        }
        // In auto battle isDead is not cleared, so an earlier true carries into rollDamageBonus.
        if(!autoBattle)
            order.isDead = false;
        if(effectList != null)
            effect = (int[])effectList.get(0);
        // equipment 119 or 117 on a hero raises how much defence is ignored
        int defenceRate = 10;
        if(caster.isHero && (((HeroUnit)caster.linkedUnit).getEquipId(0) == 119 || ((HeroUnit)caster.linkedUnit).getEquipId(0) == 117))
            defenceRate = 15;
        switch(caster.stateId)
        {
        case 1:
            pa = percentOf(percentOf(pa - order.getY(), rollDamageBonus(caster, order)), 50);
            break;

        default:
            // range * defenceRate / 10 is the percent of defence ignored. With attack 200, defence
            // 50, range 20, rate 10, effect[2] 100, effect[3] 1, bonus 100 and random 100: (200 -
            // 40) * 100 * 100 / 100 / 1 * 100 / 10000 = 160. Keep the order of the divisions,
            // since each step truncates.
            pa = (pa - (order.getY() * 100 - order.getY() * GameData.scriptData.getRange(caster.hitBoxY) * defenceRate / 10) / 100) * effect[2] * rollDamageBonus(caster, order) / 100 / effect[3] * GameUtil.randomInt(90, 110) / 10000;
            if(pa <= 0)
                pa = 1;
            break;
        }
        // A target already in state 3 leaves it before any new status roll, and imageCache[2] is
        // dropped.
        if(order.recoveryFrames == 3)
        {
            order.recoveryFrames = 7;
            order.imageCache[2] = null;
        }
        // The element comes from the skill's script row, or from the unit's own posX for stateId
        // 1.
        if(caster.stateId != 1)
        {
            ScriptData scriptData = GameData.scriptData;
            int character = caster.hitBoxY;
            fe = scriptData.data[scriptData.indexOf(character) * scriptData.stride + 1];
        } else
        {
            fe = caster.linkedUnit.posX;
        }
        // elemental advantage table: 120% when strong, 85% when weak
        int robber = 100;
        switch(fe)
        {
        case 1:
            if(order.linkedUnit.posX == 2)
                robber = 120;
            else
            if(order.linkedUnit.posX == 4 || order.linkedUnit.posX == 6)
                robber = 85;
            break;

        case 2:
            if(order.linkedUnit.posX == 5)
                robber = 120;
            else
            if(order.linkedUnit.posX == 1 || order.linkedUnit.posX == 6)
                robber = 85;
            break;

        case 3:
            if(order.linkedUnit.posX == 4)
                robber = 120;
            else
            if(order.linkedUnit.posX == 5 || order.linkedUnit.posX == 6)
                robber = 85;
            break;

        case 4:
            if(order.linkedUnit.posX == 1)
                robber = 120;
            else
            if(order.linkedUnit.posX == 3 || order.linkedUnit.posX == 6)
                robber = 85;
            break;

        case 5:
            if(order.linkedUnit.posX == 3)
                robber = 120;
            else
            if(order.linkedUnit.posX == 2 || order.linkedUnit.posX == 6)
                robber = 85;
            break;

        case 6:
            // Element 6 is strong against every other element. Every other element is weak against
            // 6. An unlisted element keeps 100.
            if(order.linkedUnit.posX != 6)
                robber = 120;
            break;
        }
        // For example, pa 100 becomes 120 when strong or 85 when weak.
        pa = pa * robber / 100;
        // A status is only tried when the target's maxJumps reaches caster.jumpPower - 1.
        if(order.maxJumps >= caster.jumpPower - 1)
        {
            boolean go = false;
            if(order.isDead)
                eventPending = true;
            // Without a second effect entry, go stays false, so the default one-zero detail is
            // never read as a status.
            int detail[] = new int[1];
            if(effectList != null && effectList.size() > 1)
            {
                detail = (int[])effectList.get(1);
                go = GameUtil.randomInt(0, 100) < detail[2];
                // Type 2 effects only land on a target flagged isDead.
                if(detail[1] == 2 && !order.isDead)
                    go = false;
            }
            // Resist types 1, 5 and 8 only accept statuses from stateId 1 or 2. Types 2, 4 and 7
            // refuse them.
            switch(order.resistType)
            {
            case 1:
            case 5:
            case 8:
                if(caster.stateId != 2 && caster.stateId != 1)
                    go = false;
                break;

            case 2:
            case 4:
            case 7:
                if(caster.stateId == 2 || caster.stateId == 1)
                    go = false;
                break;

            case 3:
            case 6:
            default:
                break;
            }
            if(go && !order.canJump)
            {
                if(!order.isDefeated)
                    order.isDodging = true;
                int status = detail[0];
                // An actor already marked statusShown, or status 7, gets no new status. The
                // message for its current recoveryFrames still shows.
                if(!order.statusShown && status != 7)
                {
                    int damage = 0;
                    // stateId 1 uses fixed durations. Other states take the duration from field 3
                    // of the second effect entry.
                    if(caster.stateId == 1)
                    {
                        switch(status)
                        {
                        default:
                            break;

                        case 5:
                            damage = 1;
                            break;

                        case 3:
                            damage = 2;
                            break;

                        case 1:
                        case 2:
                        case 4:
                            damage = 3;
                            break;
                        }
                    } else
                    {
                        ObjectList slist;
                        if((slist = GameData.scriptData.getEffects(caster.hitBoxY, caster.skillLevel)) != null && slist.size() > 1)
                            damage = ((int[])slist.get(1))[3];
                    }
                    switch(status)
                    {
                    case 1:
                        order.imageCache[0] = null;
                        order.imageCache[0] = new int[damage];
                        for(int j = 0; j < order.imageCache[0].length; j++)
                            order.imageCache[0][j] = percentOf(order.linkedUnit.maxHp, 3 * (j + 1));

                        order.recoveryFrames = 1;
                        break;

                    case 2:
                        order.imageCache[1] = null;
                        order.imageCache[1] = new int[damage];
                        order.recoveryFrames = 2;
                        break;

                    case 3:
                        order.imageCache[2] = null;
                        order.imageCache[2] = new int[damage];
                        for(int j = 0; j < order.imageCache[2].length; j++)
                        {
                            order.imageCache[2][j] = percentOf(order.linkedUnit.maxMp, 5);
                            // Each tick takes at least 1, even when maxMp is small.
                            if(order.imageCache[2][j] <= 1)
                                order.imageCache[2][j] = 1;
                        }

                        order.recoveryFrames = 3;
                        break;

                    case 4:
                        order.imageCache[3] = null;
                        // Always 3 entries, whatever damage was worked out. The target also gets
                        // yOffset lowered by 30% of getY.
                        order.imageCache[3] = new int[3];
                        order.yOffset = -percentOf(order.getY(), 30);
                        for(int j = 0; j < order.imageCache[3].length; j++)
                        {
                            order.imageCache[3][j] = percentOf(order.linkedUnit.maxHp, 2);
                            if(order.imageCache[3][j] <= 1)
                                order.imageCache[3][j] = 1;
                        }

                        order.recoveryFrames = 4;
                        break;

                    case 5:
                        order.imageCache[4] = null;
                        order.imageCache[4] = new int[damage];
                        for(int j = 0; j < order.imageCache[4].length; j++)
                            order.imageCache[4][j] = 0;

                        order.recoveryFrames = 5;
                        break;
                    }
                }
                // State 7 means no active status, so no message is shown.
                if(order.recoveryFrames != 7)
                {
                    debugList.clear();
                    System.out.println((new StringBuffer()).append("Fight::addEstateInfo()  unit.name  = ").append(order.linkedUnit.name).append(", unit.unNormal_state = ").append(order.recoveryFrames).toString());
                    String text = order.linkedUnit.name;
                    switch(order.recoveryFrames)
                    {
                    case 1:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u6d41\u8840\u4e86").toString(), 0xff0000, 0xff0000);
                        break;

                    case 2:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u4e2d\u6bd2\u4e86").toString(), 0x65c410, 0x65c410);
                        break;

                    case 3:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u51bb\u4f24\u4e86").toString(), 0x3e6cf0, 0x3e6cf0);
                        break;

                    case 4:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u70e7\u4f24\u4e86").toString(), 0x39040a, 0x39040a);
                        break;

                    case 5:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u9ebb\u75f9\u4e86").toString(), 0xe2b53a, 0xe2b53a);
                        break;
                    }
                }
            }
        }
        // An actor marked statusShown takes exactly 1 damage, unless it canJump.
        if(order.statusShown)
            pa = 1;
        pendingCount2++;
        // The -999 check comes before the floor of 1, so callers can tell a target that canJump
        // apart from a weak hit.
        if(order.canJump)
            return -999;
        if(pa <= 0)
            return 1;
        return pa;
    }

    /**
     * Index 7 draws nothing. Index 5 also switches the unit to state 6. Unlisted indices use info
     * 0 with no shift.
     */
    private void drawUnitSprite(int index, Combatant unit)
    {
        if(index == 7)
            return;
        int x = unit.offsetX;
        // Anchored at half sprite height, and lifted by barOffset while the unit is spawning.
        int y = unit.posY - (unit.isSpawning ? barOffset : 0) - unit.getHeight(unit.getFrameId()) / 2;
        int shift_y = 0;
        int infoId = 0;
        switch(index)
        {
        case 1:
            infoId = 2;
            shift_y = 4;
            break;

        case 2:
            infoId = 0;
            shift_y = 1;
            break;

        case 3:
            infoId = 0;
            shift_y = 0;
            break;

        case 4:
            infoId = 0;
            shift_y = 2;
            break;

        case 5:
            infoId = 2;
            shift_y = 3;
            unit.setState(6);
            break;
        }
        addEffect(estateEffect, x, y, unit.offsetX, unit.offsetY + 10, true, false, infoId, shift_y, 0, 0, 0, actorList.indexOf(unit), -200, -16, 12);
    }

    /**
     * Both branches differ only in baseY, which is offset +1 or +10. The arrow is added to
     * effectList and to actorList.
     */
    private void spawnEffect(Combatant unit, boolean vertical)
    {
        Npc arrow;
        if(vertical)
        {
            int x = unit.posX;
            int y = unit.posY - unit.getHeight(0) / 2;
            (arrow = new Npc(resultEffect, x, y, (byte)0)).baseY = unit.offsetY + 1;
            if(unit.isSpawning)
                arrow.posY -= barOffset;
            arrow.visible = true;
        } else
        {
            int x = unit.posX;
            int y = unit.posY - unit.getHeight(0) / 2;
            (arrow = new Npc(resultEffect, x, y, (byte)0)).baseY = unit.offsetY + 10;
            if(unit.isSpawning)
                arrow.posY -= barOffset;
            arrow.visible = true;
        }
        arrow.setMode((byte)2);
        arrow.setSequence(0, (byte)2);
        // Kind -10 is ended by updateEffects once its last frame shows.
        arrow.kind = -10;
        effectList.add(arrow);
        actorList.add(arrow);
    }

    private void updateEffects()
    {
        // Effects set to state 11 are only removed on the next call, so each one draws its final
        // frame.
        removeDead(effectList);
        for(int i = 0; i < effectList.size(); i++)
        {
            Npc movement;
            switch((movement = (Npc)effectList.get(i)).kind)
            {
            case -10:
                if(movement.isLastFrame())
                    movement.state = 11;
                break;

            // On tick 1 it copies maxHp into defense and attack into speed. After that it drifts
            // by defense while rising by a growing speed, and it ends after tick 10.
            case -11:
                movement.tick++;
                if(movement.tick == 1)
                {
                    movement.defense = movement.maxHp;
                    movement.speed = movement.attack;
                } else
                if(movement.tick >= 1)
                {
                    movement.moveX += movement.defense;
                    movement.life -= movement.speed;
                    movement.speed++;
                    if(movement.tick > 9)
                        movement.state = 11;
                }
                break;

            case -14:
            case -18:
                movement.tick++;
                // Flying effects speed up by 2 per frame and end when life reaches 0 or less. The
                // others end after tick 10.
                if(movement.flying)
                {
                    if(movement.tick == 1)
                    {
                        movement.defense = movement.maxHp;
                        movement.speed = movement.attack;
                    } else
                    if(movement.tick >= 1)
                    {
                        movement.moveX += movement.defense;
                        movement.life -= movement.speed;
                        movement.speed += 2;
                        if(movement.life <= 0)
                            movement.state = 11;
                    }
                } else
                if(movement.tick == 1)
                {
                    movement.speed = movement.attack;
                } else
                if(movement.tick >= 1)
                {
                    // rises only every other frame
                    if(frameCounter % 2L == 0L)
                    {
                        movement.life -= movement.speed;
                        movement.speed++;
                    }
                    if(movement.tick > 10)
                        movement.state = 11;
                }
                break;

            // Lives for targetY ticks.
            case -16:
                movement.tick++;
                if(movement.tick > movement.targetY)
                    movement.state = 11;
                break;
            }
        }

    }

    private void addActors(ObjectList list)
    {
        for(int i = 0; i < list.size(); i++)
        {
            Combatant unit = (Combatant)list.get(i);
            actorList.add(unit);
        }
    }

    /**
     * Tears down a battle. Heroes and enemies get their background restored, recoveryFrames set to
     * 7, and their animators released.
     */
    public final void reset()
    {
        if(autoBattle)
            pendingCount = 0;
        if(actors != null)
        {
            for(int i = 0; i < actors.size(); i++)
            {
                Hero hero;
                (hero = (Hero)actors.get(i)).playerData.background = hero.background;
                hero.linkedUnit.phase = 7;
                // A hero leaving in state 2 keeps phase 2, while all others get phase 7.
                if(hero.recoveryFrames == 2)
                {
                    hero.recoveryFrames = 7;
                    hero.linkedUnit.phase = 2;
                } else
                {
                    hero.recoveryFrames = 7;
                }
                hero.getAnimator().release();
            }

            ObjectList actorsList;
            (actorsList = actors).clear();
            actors = null;
        }
        if(enemyList != null)
        {
            for(int i = 0; i < enemyList.size(); i++)
            {
                BattleActor foe;
                (foe = (BattleActor)enemyList.get(i)).stats.background = foe.background;
                foe.recoveryFrames = 7;
                foe.linkedUnit.phase = 7;
                // Only enemy animators are null-checked here. Hero animators are released without
                // a check.
                if(foe.getAnimator() != null)
                    foe.getAnimator().release();
            }

            ObjectList enemyList;
            (enemyList = this.enemyList).clear();
            this.enemyList = null;
        }
        if(tempList != null)
        {
            ObjectList tempList;
            (tempList = BattleAssets.tempList).clear();
            BattleAssets.tempList = null;
        }
        background = null;
        tileImage = null;
        if(dropItems != null)
        {
            ObjectList dropItems;
            (dropItems = this.dropItems).clear();
            this.dropItems = null;
        }
        cursorMode = 5;
        // Only resultEffect is tested. The other three maps are released alongside it and their
        // references are kept.
        if(resultEffect != null)
        {
            resultEffect.release();
            estateEffect.release();
            skillAnimFive.release();
            skillFxAnim.release();
        }
        if(effectSprite != null)
        {
            effectSprite.release();
            effectSprite = null;
        }
        fightMenuImage = null;
        menuImage = null;
        overlayImage = null;
        stateImage = null;
        fieldImage = null;
        BattleAssets.hudImage = null;
        iconImage = null;
        BattleAssets.bgImage = null;
        fightMenuImage = null;
        actionDispatcher = null;
        stateImage = null;
    }

}
