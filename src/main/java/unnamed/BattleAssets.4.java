package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景逻辑，管理回合制战斗流程、事件响应和UI绘制
 */
public final class BattleAssets {

    /** 自动战斗标志 */
    public boolean autoBattle = false;
    /** 自动游玩标志 */
    public boolean autoPlay = false;
    private Animation effectLayer;
    private int stage = 2;
    /**
     * While true, update returns at once and nothing in the battle advances. finish and the
     * fade-out path set it.
     */
    public static boolean fastForward;
    public static boolean debugMode;
    public static boolean paused;
    /** 当前战斗状态机 */
    public int battleState;
    private boolean active = true;
    private boolean waiting = false;
    private int actionPhase;
    /** 我方单位列表 */
    public ObjectList actors;
    /** 敌方单位列表 */
    private ObjectList enemyList;
    private ObjectList actionList;
    /** 待显示的消息列表 */
    public static ObjectList tempList;
    private static ObjectList debugList;
    public static Image fieldImage;
    /** 图标在图集中的区域（x, y, 宽, 高） */
    private static short[][] iconRects = {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};
    private int selection = -1;
    private boolean highlighted;
    private Image backgroundImage;
    private TileMap baseMap;
    private TileMap upperMap;
    private TileMap effectMap;
    public static Image fieldImageAlt;
    /** 全员倒下时是否复活 */
    public boolean canRevive;
    private AnimationSet animations;
    private ObjectList effectList;
    private Enemy enemy;
    private short[] frameData;
    private String title;
    private boolean choosing;
    /** 当前状态经过的帧数 */
    public static long battleTime;
    private ObjectList dropItems;
    public GameData game;
    private int delay;
    private int counter;
    private boolean animating;
    private static int[] damageTable;
    private static int stripeWidth;
    private boolean flashing = false;
    private boolean fadingOut = false;
    /**
     * Default stripe alpha. The fade-out path resets it to 127.
     */
    private static int stripeAlpha = 191;
    /**
     * Stripe fill color, white. The fade-out path restores it.
     */
    private static int fillColor = 16777215;
    private static int tintColor;
    private int messageDelay;
    /** 战斗结算的步骤 */
    private int resultStep;
    private int menuMode = 5;
    private boolean spinning = true;
    private boolean stopTimer;
    private int spinAngle;
    private int angleStep;
    private static int turnCount;
    private static boolean bonusPending;
    private static boolean battleRunning;
    public static int bonusExp;
    public static int bonusGold;
    private static int tick;
    private boolean heroTurn;

    /**
     * 用半透明的填充色逐两行绘制240像素宽的横条。
     */
    private static void drawStripes(int[] stripes, Graphics g, int x, int y, int w, int h){
        // With no buffer given, a 240 by 2 pixel block is built in the fill color, with
        // stripeAlpha as its alpha byte. A supplied buffer is used as is and must hold at least
        // 480 values, since rows are read with a scan length of 240.
        int alpha = stripeAlpha;
        int color = fillColor;
        int[] buffer;
        if (stripes != null)
        {
            buffer = stripes;
        } else
        {
            stripeWidth = 240;
            buffer = new int[240 << 1];
            if (alpha <= 255)
            {
                alpha ^= 0xffffffff;
            }
            int argb = alpha << 24 | color;
            for (int i = 0; i < buffer.length; i++)
            {
                buffer[i] = argb;
            }
        }
        // Draws h / 2 bands of two rows each, so an odd h leaves its last row undrawn.
        for (int i = 0; i < h / 2; i++)
        {
            g.drawRGB(buffer, 0, 240, 0, 0 + (i << 1), 240, 2, true);
        }

    }

    /**
     * 战斗结束后的结算流程：经验、升级信息与掉落物分页显示。
     */
    private void updateBattle(KeyState keys){
        // Runs only in the result state (3). Steps advance on a confirm key after more than 4
        // frames, or on their own after more than 12. The order is 1 (level lines), 3 (texts), 4,
        // then 2 (drops), and any step with nothing to show is skipped.
        if (battleState != 3)
        {
            return;
        }
        if (resultStep == 0)
        {
            for (int i = 0; i < actors.size(); i++)
            {
                Hero hero;
                // A fallen hero's gain is zeroed before it is shown, so step 1 also asks getLines
                // for a gain of 0.
                if ((hero = (Hero)actors.get(i)).currentState == 8)
                {
                    hero.spawnDelay = 0;
                }
                showMessage(false, (new StringBuffer()).append(hero.playerData.name).append(" \u7ECF\u9A8C + ").append(hero.spawnDelay).toString(), 0xffffff, 0xffffff);
            }

            resultStep = 1;
            battleTime = 0L;
            // The first page ends at index pageStart + pageSize, clipped to the last item. With no
            // drops, pageEnd becomes -1.
            dropItems.pageStart = 0;
            dropItems.pageSize = 5;
            dropItems.pageEnd = dropItems.pageStart + dropItems.pageSize;
            if (dropItems.pageEnd >= dropItems.size())
            {
                dropItems.pageEnd = dropItems.size() - 1;
            }
        }
        if (keys.isPressed(12320) && battleTime > 4L || battleTime > 12L)
        {
            switch (resultStep)
            {
            case 1: // '\001'
            {
                tempList.clear();
                for (int k = 0; k < actors.size(); k++)
                {
                    Hero hero1 = (Hero)actors.get(k);
                    hero1.playerData.messages.clear();
                    ObjectList lines;
                    if ((lines = hero1.playerData.getLines(hero1.spawnDelay)) != null)
                    {
                        for (int m = 0; m < lines.size(); m++)
                        {
                            String s2;
                            if ((s2 = (String)lines.get(m)) != null)
                            {
                                showMessage(false, s2, 0xffffff, 0xffffff);
                            }
                        }

                    }
                }

                // These lines stay on screen until the next advance, then the texts follow.
                if (tempList.size() > 0)
                {
                    battleTime = 0L;
                    resultStep = 3;
                    return;
                }
                if (hasDamageText())
                {
                    resultStep = 4;
                    return;
                }
                if (dropItems.size() > 0)
                {
                    resultStep = 2;
                    battleTime = 0L;
                    return;
                }
                exitFight();
                return;
            }

            case 2: // '\002'
                // Later pages span pageSize items. With 12 drops, the pages run 0 to 5, then 5 to
                // 9, then 10 to 11. The next advance exits because 10 + 5 + 1 is not below 12.
                if (dropItems.pageStart + dropItems.pageSize + 1 < dropItems.size())
                {
                    dropItems.pageStart += dropItems.pageSize;
                    dropItems.pageEnd = dropItems.pageStart + dropItems.pageSize - 1;
                    if (dropItems.pageEnd >= dropItems.size())
                    {
                        dropItems.pageEnd = dropItems.size() - 1;
                    }
                    return;
                }
                // Last page reached, so this falls through to exitFight.
                break;

            case 3: // '\003'
                if (hasDamageText())
                {
                    resultStep = 4;
                    battleTime = 0L;
                    return;
                }
                if (dropItems.size() > 0)
                {
                    resultStep = 2;
                    battleTime = 0L;
                    return;
                }
                exitFight();
                return;

            case 4: // '\004'
                if (dropItems.size() > 0)
                {
                    resultStep = 2;
                    battleTime = 0L;
                    return;
                }
                // No drops, so this falls through to exitFight.
                break;

            default:
                return;
            }
            exitFight();
        }
    }

    /**
     * Clears the message list and gathers the texts of the first hero that has any, headed once by
     * its name. On success, actors.index points at that hero and the step timer restarts. Later
     * heroes are not visited in the same call.
     */
    private boolean hasDamageText(){
        tempList.clear();
        actors.index = 0;
        for (int i = 0; i < actors.size(); i++)
        {
            Hero hero;
            String as[];
            if ((as = (hero = (Hero)actors.get(i)).playerData.getTexts()) != null)
            {
                for (int j = 0; j < as.length; j++)
                {
                    if (as[j] != null)
                    {
                        if (tempList.size() == 0)
                        {
                            showActorName(false, hero);
                        }
                        showMessage(false, as[j], 0xffffff, 0xffffff);
                    }
                }

            }
            if (tempList.size() > 0)
            {
                actors.index = i;
                battleTime = 0L;
                return true;
            }
        }

        return false;
    }

    /**
     * Leaves the result screen. Fallen heroes stand again with 1 health, each drop's two stored
     * values go to GameData.restoreTile, and the state moves to exit (7).
     */
    private void exitFight(){
        System.out.println("readyExitFight()");
        resultStep = 0;
        for (int i = 0; i < actors.size(); i++)
        {
            Hero hero;
            (hero = (Hero)actors.get(i)).linkedUnit.moveDirX = (byte)hero.recoveryFrames;
            if (hero.currentState == 8)
            {
                hero.setState(0);
                hero.playerData.health = 1;
            }
        }

        for (int j = 0; j < dropItems.size(); j++)
        {
            GameData.restoreTile(((int[])dropItems.get(j))[0], ((int[])dropItems.get(j))[1]);
        }

        tempList.clear();
        debugMode = true;
        battleState = 7;
        battleTime = 0L;
        tempList.clear();
    }

    private void showLevelInfo(Combatant actor){
        tempList.clear();
        showMessage(false, (new StringBuffer()).append("\u7B49\u7EA7").append(actor.linkedUnit.level).toString(), 0xffffff, 0xffffff);
        showActorName(false, actor);
    }

    private void showActorName(boolean flag, Combatant actor){
        showMessage(false, actor.linkedUnit.name, 0xffffff, 0xffffff);
    }

    /**
     * Shows the number in the shared message box at (240, 310) and queues an entry with no text.
     */
    private void showNumber(int value){
        tempList.clear();
        GameData.messageBox.show(GameData.messageIcon, 3, (new StringBuffer()).append(value).append("").toString());
        GameData.messageBox.move(240, 310);
        queueMessage(false, null, 3, null, 0, 0, 3, 0, 0, 0xffffff, 0xfffffff);
    }

    /**
     * The text width in font styles 0 and 3 and the line height are measured on each call, so
     * every entry carries its own size.
     */
    private void showMessage(boolean flag, String msg, int color1, int color2){
        queueMessage(flag, msg, 0, null, GameData.textLayout.measureWidth(msg, (byte)0), 0, 0, GameData.textLayout.measureWidth(msg, (byte)3), GameData.textLayout.getLineHeight(), color1, color2);
    }

    /**
     * When flag is set, the entry goes to the debug list and starts a 12 frame delay. Otherwise it
     * joins the shown message list.
     */
    private void queueMessage(boolean flag, String text, int lineIndex, Image icon, int x, int y, int width, int height, int spacing, int color1, int color2){
        Npc npc1;
        (npc1 = new Npc(null)).kind = lineIndex;
        npc1.textX = x;
        npc1.text = text;
        npc1.offsetX = 0;
        npc1.boxWidth = width;
        npc1.boxHeight = height;
        npc1.spacing = spacing;
        npc1.icon = null;
        npc1.color = color1;
        npc1.outlineColor = color2;
        npc1.pinned = false;
        if (flag)
        {
            debugList.add(npc1);
            messageDelay = 12;
            return;
        }
        tempList.add(npc1);
    }

    /**
     * 效果3：按单位的数量生成特效对象，第一个额外生成一个主特效
     */
    public final void spawnEffect(BattleActor battleActor, int skillId){
        // Only skill 3 spawns anything. Since count / count is 1, each effect gets startY -(count
        // - 1) and speedY i. The first pass adds a leader and repeats i = 0, so count units give
        // count + 1 effects. For example, count 3 gives startY -2 for all and speedY 0, 0, 1, 2. A
        // count of 0 spawns none, so the division is never reached.
        switch (skillId)
        {
        case 0: // '\0'
            return;

        case 1: // '\001'
            return;

        case 2: // '\002'
            return;

        case 3: // '\003'
        {
            int count = battleActor.getCount(0);
            boolean flag = false;
            for (int i = 0; i < count; i++)
            {
                Npc npc2;
                (npc2 = new Npc(battleActor.getSprite(), battleActor.posX, battleActor.posY)).kind = -12;
                npc2.startX = 0;
                npc2.startY = -count / count * (count - 1);
                npc2.speedX = 0;
                npc2.speedY = i * count / count;
                npc2.accelX = 0;
                npc2.accelY = 0;
                npc2.offsetY = battleActor.offsetY;
                npc2.isSpawning = battleActor.isSpawning;
                npc2.effectType = skillId;
                npc2.ownerIndex = enemyList.indexOf(battleActor);
                if (!flag)
                {
                    npc2.leader = true;
                    flag = true;
                    i--;
                }
                effectList.add(npc2);
                actionList.add(npc2);
            }

            break;
        }

        default:
            break;
        }
    }

    /**
     * Units tick before the state machine runs. While the game is scripted or transitioning, only
     * effects update and battleTime does not advance.
     */
    public final void update(KeyState keys){
        // Auto modes stop the sound player on any frame where it is playing.
        if ((autoBattle || autoPlay) && !GameData.soundPlayer.isStopped())
        {
            GameData.soundPlayer.stop();
        }
        if (fastForward)
        {
            return;
        }
        GameData.messageLog.flush();
        tickUnits(enemyList);
        tickUnits(actors);
        if (!game.scripted && !game.transitioning)
        {
            switch (battleState)
            {
            case 0: // '\0' 入场
                // Unlike the other states, entry checks for frame 0 to fire its screen effect.
                if (battleTime == 0L)
                {
                    game.startEffect(16, 0, 0, 1);
                }
                // Waits for the effect to end. Auto battle then goes to state 2, otherwise the
                // hero turn opens (5).
                if (!game.pending)
                {
                    if (autoBattle)
                    {
                        battleState = 2;
                        break;
                    }
                    battleState = 5;
                }
                break;

            case 1: // '\001' 战斗进行中
            {
                // 只有全员倒下时才会走到最后一个单位
                for (int i = 0; i < actors.size() && ((Hero)actors.get(i)).currentState == 8; i++)
                {
                    if (i == actors.size() - 1)
                    {
                        // Whole party down and no revive: the pending bonus is dropped and the
                        // game is handed turn 0.
                        if (!canRevive)
                        {
                            if (bonusPending)
                            {
                                bonusPending = false;
                                bonusGold = 0;
                                bonusExp = 0;
                            }
                            game.startTurn(0);
                        } else
                        {
                            // Revive: every hero is restored from its stored values, cleared of
                            // statuses and set back to state 0, then both sides are reset.
                            for (int i1 = 0; i1 < actors.size(); i1++)
                            {
                                Hero hero1;
                                (hero1 = (Hero)actors.get(i1)).playerData.health = hero1.playerData.pendingDamage;
                                hero1.playerData.energy = hero1.playerData.recoveryFrames;
                                hero1.incomingDamage = 0;
                                hero1.isInvincible = true;
                                // isInvincible is held true only around showHitEffect.
                                showHitEffect(hero1, i1, hero1, 0);
                                hero1.isInvincible = false;
                                hero1.currentState = 0;
                                tempList.clear();
                                hero1.stunned = false;
                                hero1.setState(0);
                                hero1.recoveryFrames = 7;
                                menuMode = 5;
                                hero1.grounded = false;
                                hero1.recoveryFrames = 7;
                                hero1.statusShown = false;
                                hero1.showBubble = false;
                                hero1.xOffset = 0;
                                hero1.zOffset = 0;
                                hero1.yOffset = 0;
                                if (((Hero2)hero1.linkedUnit).getSkill(0) == 119 || ((Hero2)hero1.linkedUnit).getSkill(0) == 115)
                                {
                                    applyUnitStats(new int[] {
                                        1, 1, 1, 100, 10
                                    }, 1, (Combatant)actors.get(i1), 500000);
                                }
                            }

                            active = true;
                            resetUnits(actors);
                            resetUnits(enemyList);
                            animations.setIndex(((Combatant)actors.get(0)).linkedUnit.id - 1001, (byte)0);
                            // Spawned effects go to state 11 and leave the action queue, so they
                            // no longer act after the revive.
                            for (int j1 = 0; j1 < effectList.size(); j1++)
                            {
                                Npc npc = (Npc)effectList.get(j1);
                                npc.currentState = 11;
                                actionList.remove(npc);
                            }

                            choosing = false;
                            animating = false;
                            canRevive = false;
                            tintColor = 16777215;
                            // A running delay is kept. Only an idle one is set to 6 frames.
                            if (delay == 0)
                            {
                                delay = 6;
                            }
                            flashing = false;
                        }
                    }
                }

                updateActors();
                handleInput(keys);
                // With no enemies left, the battle goes to the result state at step 0 with its
                // queues cleared.
                if (enemyList.size() <= 0)
                {
                    battleRunning = false;
                    battleState = 3;
                    resultStep = 0;
                    battleTime = 0L;
                    animating = false;
                    choosing = false;
                    delay = 0;
                    tempList.clear();
                    debugList.clear();
                    resetUnits(actors);
                }
                break;
            }

            case 2: // '\002' 自动战斗
                for (int j = 0; j < actors.size(); j++)
                {
                    updateFallenUnit((Hero)actors.get(j), 6);
                }

                for (int k = 0; k < enemyList.size(); k++)
                {
                    updateFallenHero((BattleActor)enemyList.get(k), -8);
                }

                // Phase 1 runs the current unit's action. Phase 2 waits until no unfinished action
                // is in state 6. Phase 3 routes the hero's input by menuMode.
                switch (actionPhase)
                {
                case 1: // '\001'
                    if (heroTurn)
                    {
                        dispatchAction((Hero)actors.get(actors.index));
                        break;
                    }
                    processEvent((BattleActor)enemyList.get(enemyList.index));
                    // The enemy's action ends once it is grounded.
                    if (((BattleActor)enemyList.get(enemyList.index)).grounded)
                    {
                        actionPhase = 0;
                    }
                    break;

                case 2: // '\002'
                {
                    boolean flag1 = true;
                    for (int l = 0; l < actionList.size(); l++)
                    {
                        Combatant combatant;
                        if (!(combatant = (Combatant)actionList.get(l)).finished && combatant.currentState == 6)
                        {
                            flag1 = false;
                            break;
                        }
                    }

                    if (flag1)
                    {
                        actionPhase = 0;
                    }
                    break;
                }

                case 3: // '\003'
                {
                    Hero hero2 = (Hero)actors.get(actors.index);
                    switch (menuMode)
                    {
                    case 0: // '\0'
                        handleAttackInput(hero2, keys);
                        break;

                    case 1: // '\001'
                        handleTargetSelect(hero2, keys);
                        break;

                    case 2: // '\002'
                        handlePlayerCommand(hero2, keys);
                        break;

                    case 4: // '\004'
                        handleSkillMenu(GameData.skillId, hero2, keys);
                        break;

                    case 5: // '\005'
                        handleItemInput(hero2, keys);
                        break;

                    case 6: // '\006'
                        handleSkillMenu(hero2.playerData.skillList, hero2, keys);
                        break;

                    default:
                        break;
                    }
                    break;
                }

                default:
                    break;
                }
                break;

            case 3: // '\003' 结算
                updateBattle(keys);
                break;

            case 4: // '\004' 淡出后切换场景
                if (battleTime == 1L)
                {
                    // Starts an 18 step fade. The scene changes once counter has dropped to 1 or
                    // below.
                    counter = 18;
                    fadingOut = true;
                    break;
                }
                if (battleTime > 1L && counter <= 1)
                {
                    // finish() runs before the scene change. fastForward then keeps this state
                    // from running again.
                    finish();
                    fastForward = true;
                    debugMode = false;
                    fadingOut = false;
                    damageTable = null;
                    fillColor = 16777215;
                    stripeAlpha = 127;
                    battleState = 7;
                    game.changeScene(38);
                    keys.reset();
                    return;
                }
                break;

            case 5: // '\005' 我方回合开始
            {
                // Waits 5 frames before acting, or 15 if any hero's recoveryFrames is not 7. The
                // scan stops at that hero, so only heroes before it can set the animation flag.
                int j1 = 5;
                boolean flag2 = false;
                for (int i2 = 0; i2 < actors.size(); i2++)
                {
                    if (((Hero)actors.get(i2)).recoveryFrames != 7)
                    {
                        j1 = 15;
                        break;
                    }
                    if (((Hero)actors.get(i2)).animationCache != null)
                    {
                        flag2 = true;
                    }
                }

                // First frame of the turn: clears the enemies' turn marks, resets the heroes and
                // advances each hero's action.
                if (battleTime == 1L)
                {
                    tempList.clear();
                    showMessage(false, "\u6211\u65B9\u884C\u52A8", 0xffffff, 0xffffff);
                    for (int k2 = 0; k2 < enemyList.size(); k2++)
                    {
                        BattleActor battleactor;
                        (battleactor = (BattleActor)enemyList.get(k2)).attackType = 0;
                        battleactor.grounded = false;
                    }

                    menuMode = 5;
                    resetUnits(actors);
                    for (int k3 = 0; k3 < actors.size(); k3++)
                    {
                        advanceAction((Combatant)actors.get(k3));
                    }

                    refreshOrder();
                    break;
                }
                if (battleTime == j1)
                {
                    if (flag2)
                    {
                        applyEffects(actors);
                        refreshOrder();
                    }
                    for (int l2 = 0; l2 < enemyList.size(); l2++)
                    {
                        BattleActor battleactor1;
                        // Enemies of type 3001 cycle pendingHeal2 through 0 to patterns.size().
                        // The extra value, size, turns the enemy to stone (stateId 99). With 3
                        // patterns, values 0, 1 and 2 use a pattern, 3 is stone, then the cycle
                        // returns to 0.
                        if ((battleactor1 = (BattleActor)enemyList.get(l2)).stats.type == 3001)
                        {
                            if (battleactor1.pendingHeal2 == battleactor1.stats.patterns.size())
                            {
                                tempList.clear();
                                GameData.messageLog.add((new StringBuffer()).append(battleactor1.stats.name).append("\u53D8\u6210\u4E86\u77F3\u50CF").toString(), 15, true);
                                battleactor1.isRunning = true;
                                battleactor1.stateId = 99;
                            } else
                            {
                                battleactor1.stateId = 0;
                                battleactor1.stats.patterns.index = battleactor1.pendingHeal2;
                                // The pattern's first value is checked as an event flag. When it
                                // is set, the enemy faces the last actor whose facingLeft is true.
                                battleactor1.hitBoxY = ((int[])battleactor1.stats.patterns.get(battleactor1.stats.patterns.index))[0];
                                if (GameData.eventFlags.hasEvent(battleactor1.hitBoxY) == 1)
                                {
                                    trimTargets(1);
                                    for (int i4 = 0; i4 < actors.size(); i4++)
                                    {
                                        if (((Combatant)actors.get(i4)).facingLeft)
                                        {
                                            battleactor1.bonusA = i4;
                                        }
                                    }

                                    tempList.clear();
                                    GameData.messageLog.add((new StringBuffer()).append(battleactor1.stats.name).append("\u9762\u5411").append(((Hero)actors.get(battleactor1.bonusA)).playerData.name).toString(), 15, true);
                                } else
                                {
                                    battleactor1.bonusA = -1;
                                }
                            }
                            battleactor1.pendingHeal2 = (battleactor1.pendingHeal2 + 1) % (battleactor1.stats.patterns.size() + 1);
                        }
                    }

                    break;
                }
                // After the wait, any actor with recoveryFrames 9 sends the battle to state 8
                // first. Otherwise the fight state starts with active true.
                if (battleTime > j1)
                {
                    for (int j2 = 0; j2 < actors.size(); j2++)
                    {
                        Combatant combatant1;
                        if ((combatant1 = (Combatant)actors.get(j2)).recoveryFrames == 9)
                        {
                            battleState = 8;
                            battleTime = 0L;
                            active = true;
                            combatant1.attackType = 0;
                            actors.index = 0;
                            animations.setIndex(((Combatant)actors.get(0)).linkedUnit.id - 1001, (byte)0);
                            return;
                        }
                    }

                    battleState = 1;
                    for (int k1 = 0; k1 < actors.size(); k1++)
                    {
                        ((Hero)actors.get(k1)).moveDirY = 1;
                    }

                    active = true;
                    animations.setIndex(((Combatant)actors.get(0)).linkedUnit.id - 1001, (byte)0);
                    battleTime = 0L;
                    tempList.clear();
                }
                break;
            }

            case 6: // '\006' 敌方回合开始
            {
                // The enemy turn waits 5 frames, or 20 if any enemy's recoveryFrames is not 7.
                int l1 = 5;
                for (int i3 = 0; i3 < enemyList.size(); i3++)
                {
                    if (((BattleActor)enemyList.get(i3)).recoveryFrames != 7)
                    {
                        l1 = 20;
                        break;
                    }
                }

                if (battleTime == 1L)
                {
                    tempList.clear();
                    showMessage(false, "\u654C\u4EBA\u884C\u52A8", 0xffffff, 0xffffff);
                    for (int j3 = 0; j3 < actors.size(); j3++)
                    {
                        Hero hero4;
                        if ((hero4 = (Hero)actors.get(j3)).currentState != 8)
                        {
                            hero4.grounded = false;
                            hero4.attackType = 0;
                            menuMode = 5;
                            actors.index = 0;
                        }
                    }

                    resetUnits(enemyList);
                    for (int k4 = 0; k4 < enemyList.size(); k4++)
                    {
                        advanceAction((BattleActor)enemyList.get(k4));
                    }

                    applyEffects(enemyList);
                    break;
                }
                // active is false while the enemy side acts in the fight state.
                if (battleTime != l1 && battleTime > l1)
                {
                    battleState = 1;
                    battleTime = 0L;
                    active = false;
                }
                break;
            }

            case 7: // '\007' 退出战斗
                if (battleTime == 1L)
                {
                    game.startEffect(16, 0, 0, 0);
                }
                // Calls finish(10) once the effect is within 6 frames of its end. finish sets
                // fastForward, so update stops after the first call.
                if (game.frameIndex + 6 > game.frameTotal)
                {
                    finish(10);
                }
                break;

            case 8: // '\b' 混乱单位的行动
                if (active)
                {
                    if (actors.index < actors.size())
                    {
                        Combatant combatant2 = (Combatant)actors.get(actors.index);
                        switch (combatant2.attackType)
                        {
                        case 0: // '\0'
                        {
                            ObjectList list;
                            // Controllable units pick targets among the heroes, others among the
                            // enemies.
                            if (combatant2.isControllable)
                            {
                                list = actors;
                            } else
                            {
                                list = enemyList;
                            }
                            if (combatant2.recoveryFrames == 9 && combatant2.currentState != 8)
                            {
                                // 随机向前或向后寻找一个未倒下的目标
                                list.targetIndex = list.index;
                                // Each direction has a 50% chance. The search wraps at both ends
                                // and stops back at the unit itself when every other member is
                                // down.
                                if (GameUtil.randomInt(0, 100) < 50)
                                {
                                    list.targetIndex = --list.targetIndex < 0 ? list.size() - 1 : list.targetIndex;
                                    while (list.targetIndex != list.index && ((Combatant)list.get(list.targetIndex)).currentState == 8)
                                    {
                                        list.targetIndex = --list.targetIndex < 0 ? list.size() - 1 : list.targetIndex;
                                    }
                                } else
                                {
                                    list.targetIndex = ++list.targetIndex > list.size() - 1 ? 0 : list.targetIndex;
                                    while (list.targetIndex != list.index && ((Combatant)list.get(list.targetIndex)).currentState == 8)
                                    {
                                        list.targetIndex = ++list.targetIndex > list.size() - 1 ? 0 : list.targetIndex;
                                    }
                                }
                                // No other standing member: the turn ends without an attack.
                                if (list.index == list.targetIndex)
                                {
                                    battleState = 1;
                                    combatant2.knockback = 0;
                                    endTurn(list);
                                    break;
                                }
                                combatant2.velocityX = 1;
                                tempList.clear();
                                combatant2.attackType = 2;
                                combatant2.knockback = 0;
                                endTurn(list);
                                break;
                            }
                            // Units that do not meet the condition are passed by moving list.index
                            // on. After the last one, the fight state resumes.
                            if (list.index < list.size() - 1)
                            {
                                list.index++;
                                break;
                            }
                            battleState = 1;
                            combatant2.knockback = 0;
                            endTurn(list);
                            break;
                        }

                        case 1: // '\001'
                            if (actors.index < actors.size())
                            {
                                actors.index++;
                                break;
                            }
                            battleState = 1;
                            actors.index = 0;
                            menuMode = 5;
                            break;

                        case 2: // '\002'
                            runEnemyTurn(combatant2);
                            break;

                        default:
                            break;
                        }
                        break;
                    }
                    // Past the last hero: leaves state 8 and restarts from the first hero.
                    tempList.clear();
                    actors.index = 0;
                    battleState = 1;
                    return;
                }
                break;

            default:
                break;
            }
            updateEffects();
            battleTime += 1L;
            return;
        }
        updateEffects();
    }

    /**
     * Timers stop and fastForward is set before the scene change, then finish() runs.
     */
    public final void finish(int targetScene)
    {
        battleTime = 0L;
        fastForward = true;
        animating = false;
        game.changeScene(targetScene);
        finish();
    }
}
