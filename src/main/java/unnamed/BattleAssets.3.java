package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleAssets {
    public boolean autoBattle = false;
    private int rowHeight = GameData.font.getHeight() + 4;
    private EventScript effectLayer;
    private int stage = 2;
    public static boolean exiting;
    public static boolean debugMode;
    public static boolean battleOver;
    public int battleState;
    private boolean active = true;
    private int commandIndex;
    public ObjectList actors;
    private ObjectList enemyList;
    private ObjectList actorList;
    public static ObjectList activeSprites;
    private static ObjectList afterMessages;
    private Image background;
    public static Image backgroundImage;
    private int selectedIndex = -1;
    private boolean battleOver2;
    private Image background2;
    private Image highlightImage;
    private TileMap heroAnim;
    private static Image barImage;
    /**
     * Each row is x, y, width and height in barImage. paint centers row 0 by its width and uses
     * its height to place the result rows.
     */
    private static short[][] barRects = {{1, 1, 75, 21}, {3, 23, 73, 25}};
    private Image iconSheet;
    private AnimationSet actionDispatcher;
    private TileMap effectSprite;
    private Enemy battleData;
    private short[] bannerRect;
    private boolean eventPending;
    private boolean hasSelection;
    public static long battleTime;
    public int pendingCount;
    private ObjectList dropItems;
    public GameData game;
    private boolean introDone;
    private int delay;
    private int counter;
    private boolean animating;
    private static int[] damageTable;
    private boolean fadeEnabled = false;
    private boolean selectionLocked = false;
    private static int alphaLevel = 191;
    private static int fillColor = 16777215;
    private static int activeColor;
    private int counter2;
    private int fightPhase;
    private int cursorMode = 5;
    private boolean isHovered = false;
    private boolean allowInput = true;
    private boolean finished;
    private int animTimer;
    private boolean isBlanked;
    private int delay2;
    private static int battleRound;
    private static boolean autoBattle2;
    private static int attackIndex;
    private static int cursorMax;
    private static boolean cleared;
    public static int bonusExp;
    public static int bonusGold;
    private static int viewX;
    private static int viewY;
    private static int dragCount;
    /**
     * Pairs of opposite offsets whose size grows toward the tail, so reading backward gives a
     * decaying shake.
     */
    private static byte[] jitterOffsets = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};

    public final void paint(Graphics graphics) {
        if (game.scriptRunning) {
            boolean ready = game.runScript(GameData.currentScript, GameData.gameState);
            if (!introDone) {
                introDone = game.scriptDone;
            }
            // introDone latches scriptDone across frames because it is only reassigned while
            // false. It is reset after the skill fires, so the trigger runs once per completed
            // script in state 11.
            if (ready && introDone && GameData.gameState == 11) {
                allowInput = false;
                // The skill is cast for the hero at actors.scratch. activeSprites is kept only
                // under autoBattle.
                castSkill((Hero) actors.get(actors.scratch), 22);
                finished = false;
                if (!autoBattle) {
                    ObjectList list;
                    (list = activeSprites).clear();
                }
                introDone = false;
            }
            // While a script runs, nothing else of the battle is drawn or updated this frame.
            return;
        }
        // During exit, drawing continues only when keepDrawing is set.
        if (!game.exitingBattle || game.exitingBattle && GameData.keepDrawing) {
            Graphics canvas = graphics;
            BattleAssets battle = this;
            removeDead(this.actorList);
            // screen shake: ease back to rest, or step through the jitter table
            if (!autoBattle2) {
                if (bonusExp != 0) {
                    int prevExp = bonusExp;
                    int prevExp2 = bonusExp;
                    int step = 2;
                    int value = prevExp2;
                    bonusExp = prevExp - (2 <= Math.abs(value) && Math.abs(value) > 0 ? value > 0 ? value - step : value + step : 0);
                }
            } else {
                if (!cleared) {
                    viewX++;
                }
                // viewX wraps to 0 after battleRound frames and bumps viewY, so the shake stops
                // after cursorMax such passes. While cleared is set viewX never advances.
                if (!cleared && viewY >= cursorMax) {
                    autoBattle2 = false;
                    viewY = 0;
                    viewX = 0;
                } else {
                    // As viewX rises, index counts down from battleRound, so the table is read
                    // from its tail toward entry 0 and the shake shrinks. With battleRound 20,
                    // viewX 1 gives index 19, which is past the end, so odd parity picks the last
                    // entry, 4. viewX 16 gives index 4, which reads -2.
                    int remaining = battleRound - viewX;
                    int index = cleared ? (int) battleTime : remaining;
                    byte[] jitter = jitterOffsets;
                    int pos = index;
                    byte raw;
                    // While cleared is set, and for any index past the end, the offset alternates
                    // between the last two entries by parity, holding the widest shake.
                    if (cleared) {
                        raw = jitter[pos % 2 == 0 ? jitter.length - 2 : jitter.length - 1];
                    } else if (pos > jitter.length - 1) {
                        raw = jitter[pos % 2 == 0 ? jitter.length - 2 : jitter.length - 1];
                    } else {
                        if (pos < 0) {
                            pos = 0;
                        }
                        raw = jitter[pos];
                    }
                    byte delta = raw;
                    // attackIndex 0 feeds the table into bonusExp, and 1 feeds it into bonusGold,
                    // the x offset the background is drawn at. 2 drives bonusExp from the table
                    // and swings bonusGold by dragCount, with the sign flipping on each viewX
                    // parity.
                    switch (attackIndex) {
                        case 0:
                        case 1:
                            if (attackIndex == 0) {
                                bonusExp += delta;
                                break;
                            }
                            bonusGold += delta;
                            break;
                        case 2:
                            bonusExp += delta;
                            if (viewX % 2 == 0) {
                                bonusGold -= dragCount;
                                break;
                            }
                            bonusGold += dragCount;
                            break;
                        default:
                            break;
                    }
                    if (viewX >= battleRound) {
                        viewX = 0;
                        viewY++;
                    }
                }
            }
            canvas.setClip(0, 0, 240, 320);
            canvas.setColor(0);
            canvas.fillRect(0, 0, 240, 320);
            if (battle.isBlanked) {
                canvas.setColor(16777215);
                canvas.fillRect(0, 0, 240, 320);
            } else {
                GameUtil.drawImage(canvas, battle.background, bonusGold, 0);
            }
            // fillColor and alphaLevel are static and feed drawFrame. Whatever set them last is
            // what later frames draw with, until they are set again.
            if (battle.animating) {
                fillColor = 0;
                alphaLevel = 63;
                drawFrame(null, canvas, 0, 0, 240, 286);
            }
            if (battle.battleOver2) {
                Graphics layerGfx = canvas;
                BattleAssets battleAlias = battle;
                layerGfx.setClip(0, 0, 240, 320);
                layerGfx.setColor(0);
                layerGfx.fillRect(0, 0, 240, 320);
                // Up to 28 cells on a 4 by 7 grid, filled top to bottom, with columns taken right
                // to left: i 8 lands in column 2, row 1. Cells up to selectedIndex are drawn, so
                // none are drawn while it is -1. The selected cell shows the highlight image
                // shifted 7 px.
                for (int i = 0; i <= battleAlias.selectedIndex && i < 28; i++) {
                    int srcX = battleAlias.background2.getWidth() * (3 - i / 7) / 4;
                    int srcY = battleAlias.background2.getHeight() * (i % 7) / 7;
                    int dstX = battleAlias.background.getWidth() * (3 - i / 7) / 4 + 14;
                    int dstY = battleAlias.background.getHeight() * (i % 7) / 7 + 7;
                    if (i == battleAlias.selectedIndex) {
                        GameUtil.drawImageRegion(layerGfx, battleAlias.highlightImage, dstX + 7, dstY + 7, 0, 0, battleAlias.highlightImage.getWidth(), battleAlias.highlightImage.getHeight());
                    } else {
                        GameUtil.drawImageRegion(layerGfx, battleAlias.background2, dstX, dstY, srcX, srcY, battleAlias.background2.getWidth() / 4, battleAlias.background2.getHeight() / 7);
                    }
                }
            }
            // insertion sort of the actors by depth
            ObjectList sorted = battle.actorList;
            for (int i = 1; i < sorted.size(); i++) {
                for (int j = i; j > 0; j--) {
                    Combatant first = (Combatant) sorted.get(j);
                    Combatant second = (Combatant) sorted.get(j - 1);
                    Combatant pair = first;
                    // Ascending insertion sort in which paused actors are keyed by height instead
                    // of posY. Breaking on "not less" keeps equal keys in their order. Actors
                    // later in the list are drawn later, so larger keys end up on top.
                    if ((first.isPaused && second.isPaused ? pair.height < second.height ? 1 : 0
                            : pair.isPaused ? pair.height < second.posY ? 1 : 0 : second.isPaused ? pair.posY < second.height ? 1 : 0 : pair.posY < second.posY ? 1 : 0) == 0) {
                        break;
                    }
                    Combatant swapTmp = (Combatant) sorted.get(j);
                    sorted.set(sorted.get(j - 1), j);
                    sorted.set(swapTmp, j - 1);
                }
            }
            for (int i = 0; i < battle.actorList.size(); i++) {
                Combatant actor;
                Npc npc;
                // The Npc cast runs only for facingLeft actors, so any actor with facingLeft set
                // must be an Npc or this throws. Selected ones move each frame by defense and
                // speed, used as a velocity.
                if ((actor = (Combatant) battle.actorList.get(i)).facingLeft && (npc = (Npc) actor).selected) {
                    npc.posX += npc.defense;
                    npc.posY += npc.speed;
                }
                switch (actor.kind) {
                    case -20:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            Graphics layerGfx = canvas;
                            int alpha;
                            // duration must be nonzero or the division throws. With duration 10
                            // and elapsed 4, alpha is 102 fading in and 153 fading out. The clamps
                            // below also pin the value once elapsed runs past duration.
                            if (fx.flag) {
                                alpha = 255 * fx.elapsed / fx.duration;
                            } else {
                                alpha = 255 - 255 * fx.elapsed / fx.duration;
                            }
                            if (alpha < 5) {
                                alpha = 0;
                            }
                            if (alpha > 250) {
                                alpha = 255;
                            }
                            GameUtil.fillRectAlpha(layerGfx, fx.posX, fx.posY, fx.defense, fx.speed, fx.variant, alpha);
                            fx.elapsed++;
                            break;
                        }
                    case -18:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            canvas.setColor(16777215);
                            canvas.setClip(0, 0, 240, 320);
                            GameData.drawString(canvas, "闪避", fx.posX, fx.posY - fx.heightOffset, (byte) 0, battle.game.dodgeStyle, true, 20);
                            break;
                        }
                    case -14:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            battle.drawBytes(canvas, fx.hp, fx.posX, fx.posY - fx.heightOffset, 1, fx.numberStyle);
                            break;
                        }
                    case -12:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            Graphics layerGfx = canvas;
                            BattleAssets battleAlias = battle;
                            if (fx != null) {
                                switch (fx.cooldown) {
                                    case 3:
                                        // Only cooldown 3 effects move and draw here, and only
                                        // while enemies remain.
                                        if (battleAlias.enemyList.size() > 0) {
                                            fx.timer += 2;
                                            if (!fx.flag) {
                                                fx.drawFrame(layerGfx, fx.posX, fx.posY, 0, fx.getHeight(), 0, fx.frames, 0, fx.originY);
                                            }
                                            // Drift is picked once, only while defense is still 0
                                            // and flag is clear. A roll under 10 gives -5 and over
                                            // 90 gives 5. 10 to 19 and 30 to 39 give -3, 20 to 29
                                            // gives -6, 40 to 49 gives 3, 60 to 69 gives 4, and
                                            // anything else gives 6.
                                            if (fx.defense == 0 && !fx.flag) {
                                                int roll;
                                                if ((roll = GameUtil.randomInt(0, 100)) < 10) {
                                                    fx.defense = -5;
                                                } else if (roll > 90) {
                                                    fx.defense = 5;
                                                } else if (roll < 20) {
                                                    fx.defense = -3;
                                                } else if (roll < 30) {
                                                    fx.defense = -6;
                                                } else if (roll < 40) {
                                                    fx.defense = -3;
                                                } else if (roll < 50) {
                                                    fx.defense = 3;
                                                } else if (roll >= 60 && roll < 70) {
                                                    fx.defense = 4;
                                                } else {
                                                    fx.defense = 6;
                                                }
                                            }
                                            fx.posX += fx.defense;
                                            fx.posY += fx.speed;
                                            // The effect is set to state 11 once it drifts more
                                            // than 18 px from originX. With flag set it also
                                            // switches once timer passes 15, which at 2 per frame
                                            // takes eight frames from 0.
                                            if (Math.abs(fx.posX - fx.originX) > 18) {
                                                fx.state = 11;
                                            }
                                            if (fx.flag && fx.timer > 15) {
                                                fx.state = 11;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                    case -11:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            canvas.setColor(16711680);
                            canvas.setClip(0, 0, 240, 320);
                            canvas.drawLine(fx.posX, fx.posY - fx.heightOffset, fx.posX + 1, fx.posY - fx.heightOffset);
                            break;
                        }
                    default:
                        actor.draw(canvas);
                        if (battle.battleState == 1) {
                            if (battle.active && battle.battleState != 3 && battle.battleState != 4 && battle.battleState != 0) {
                                switch (battle.cursorMode) {
                                    case 1:
                                        if (battle.enemyList.size() > 0 && actor.isAttacking && !actor.isControllable) {}
                                        break;
                                    case 2:
                                        if (battle.actors.size() > 0 && actor.isAttacking && actor.isControllable) {
                                            battle.drawSelectionMarker(canvas, actor);
                                        }
                                        break;
                                    case 5:
                                        if (actor == battle.actors.get(battle.actors.scratch) && !actor.grounded) {
                                            battle.drawSelectionMarker(canvas, actor);
                                        }
                                        break;
                                    case 6:
                                        if (battle.actors.size() > 0 && !actor.grounded && actor == battle.actors.get(battle.actors.scratch)) {
                                            battle.drawSelectionMarker(canvas, actor);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (battle.battleState == 2) {
                            switch (battle.cursorMode) {
                                case 1:
                                    if (battle.enemyList.size() > 0 && actor.isAttacking && !actor.isControllable) {}
                                    break;
                                case 2:
                                    if (battle.actors.size() > 0 && actor.isAttacking && actor.isControllable) {
                                        battle.drawSelectionMarker(canvas, actor);
                                    }
                                    break;
                                case 5:
                                    if (actor == battle.actors.get(battle.actors.scratch) && !actor.grounded) {
                                        battle.drawSelectionMarker(canvas, actor);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            }
            Graphics layerGfx = canvas;
            BattleAssets battleAlias = battle;
            if (battle.active) {
                battleAlias.isHovered = false;
                switch (battleAlias.cursorMode) {
                    // cursorMode 4 lists the item list and 6 lists the current hero's skills. The
                    // same modes hide the status panel below.
                    case 0:
                        battleAlias.isHovered = true;
                        break;
                    case 4:
                        battleAlias.drawResultPanel(GameData.itemList, layerGfx, 2);
                        break;
                    case 6:
                        battleAlias.drawResultPanel(((Hero) battleAlias.actors.get(battleAlias.actors.scratch)).playerData.skillList, layerGfx, 1);
                        break;
                    default:
                        break;
                }
            }
            // status panel of the current hero
            Graphics statusGfx = canvas;
            BattleAssets battleB = battle;
            if (battle.actors != null && battleB.actors.size() != 0 && battleB.active) {
                Hero hero = (Hero) battleB.actors.get(battleB.actors.scratch);
                // The status panel is hidden in cursor modes 1, 4 and 6, while leaving the battle,
                // and for heroes with attackType 2. Under autoBattle it shows only when battleMode
                // is not 2 and commandIndex is 3.
                if (battleB.cursorMode != 1 && battleB.cursorMode != 4 && battleB.cursorMode != 6 && !battleB.game.exitingBattle && hero.attackType != 2
                        && (GameData.config.battleMode != 2 || !battleB.autoBattle) && (battleB.commandIndex == 3 || !battleB.autoBattle)) {
                    GameUtil.drawImageRect(statusGfx, battleB.iconSheet, 5, 220, statusRects[0]);
                    // offsetX counts from 1001, so 1001 selects sequence 0 and 1003 selects
                    // sequence 2.
                    battleB.actionDispatcher.setSequence(hero.linkedUnit.offsetX - 1001, (byte) 0);
                    battleB.actionDispatcher.draw(statusGfx, 5 + statusRects[0][2] / 2 + 6, 220 + statusRects[0][3] - 12);
                    GameUtil.drawImageRect(statusGfx, battleB.iconSheet, 13, 260, statusRects[1]);
                    // The two drawActionBar calls differ only in their last argument and straddle
                    // the frame images drawn between them. Both need isHovered, which only
                    // cursorMode 0 sets.
                    if (battleB.isHovered) {
                        battleB.drawActionBar(statusGfx, 5 + statusRects[0][2] + 10, 250, 130, 10, hero.direction, hero.multiplier, true);
                    }
                    GameUtil.drawImageRect(statusGfx, battleB.iconSheet, 5 + statusRects[0][2], 242, statusRects[2]);
                    GameUtil.drawImageRect(statusGfx, battleB.iconSheet, 65, 273, statusRects[3]);
                    // Class icons start at index 8 in statusRects, one per value of getClassIndex.
                    GameUtil.drawImageRect(statusGfx, battleB.iconSheet, 15, 290, statusRects[8 + hero.playerData.getClassIndex()]);
                    battleB.game.drawFraction(hero.playerData.hp, hero.playerData.maxHp, statusGfx, 110, 280, (byte) 3, 4, true, 16777215);
                    drawHpBar(statusGfx, 105, 285, 80, hero.playerData.hp, hero.playerData.maxHp, true, false);
                    battleB.game.drawFraction(hero.playerData.mp, hero.playerData.maxMp, statusGfx, 105, 295, (byte) 3, 4, true, 16777215);
                    drawHpBar(statusGfx, 100, 300, 60, hero.playerData.mp, hero.playerData.maxMp, false, false);
                    if (battleB.isHovered) {
                        battleB.drawActionBar(statusGfx, 5 + statusRects[0][2] + 10, 250, 130, 10, hero.direction, hero.multiplier, false);
                    }
                }
            }
            canvas.setClip(0, 0, 240, 320);
            int topY = 10;
            int centerX = 120;
            Graphics barGfx = canvas;
            BattleAssets battleC = battle;
            // queued messages: show each for a while, then shift the queue
            if (afterMessages.size() > 0) {
                // counter2 ticks down each frame. At 1 the head message is dropped by shifting the
                // rest left, and the next one gets 12 frames. With counter2 at 0 the queue is held
                // as it is.
                if (battleC.counter2 > 1) {
                    battleC.counter2--;
                } else if (battleC.counter2 == 1) {
                    if (afterMessages.size() == 1) {
                        ObjectList emptied;
                        (emptied = afterMessages).clear();
                        battleC.counter2 = 0;
                    } else {
                        for (int k = 0; k < afterMessages.size() - 1; k++) {
                            afterMessages.set(afterMessages.get(k + 1), k);
                        }
                        afterMessages.removeAt(afterMessages.size() - 1);
                        battleC.counter2 = 12;
                    }
                }
            }
            int totalWidth = 0;
            barGfx.setClip(0, 0, 240, 20);
            barGfx.setColor(0);
            ObjectList lines;
            // Queued messages take priority over activeSprites, and only the first of them is
            // drawn, centered at x 120.
            if (afterMessages.size() == 0) {
                lines = activeSprites;
            } else {
                lines = afterMessages;
            }
            if (battleC.battleState != 3) {
                for (int k = 0; k < lines.size(); k++) {
                    totalWidth += ((Combatant) lines.get(k)).spacing + 4;
                }
                // Entries are centered as one row: spacings of 40 and 56 give a total width of 104
                // and a start x of 68.
                int startX = (240 - totalWidth) / 2;
                int offsetX = 0;
                for (int k = 0; k < lines.size(); k++) {
                    Npc line = (Npc) lines.get(k);
                    if (battleC.battleState == 3) {
                        startX = 120 - line.height / 2;
                        if (20 < 60 + battleC.rowHeight * lines.size()) {
                            break;
                        }
                        offsetX = 0;
                    }
                    switch (line.kind) {
                        case 0:
                            barGfx.setClip(0, 0, 240, 320);
                            if (battleC.battleState == 3) {
                                GameData.drawString(barGfx, line.text, startX + offsetX, 10 + k * battleC.rowHeight + 1, (byte) 3, battleC.game.messageStyle, true, 68);
                                break;
                            }
                            // Blink: colorOn for 4 of every 10 frames (battleTime % 10 from 6 to
                            // 9), colorOff for the other 6.
                            if (battleTime % 10L > 5L) {
                                barGfx.setColor(line.colorOn);
                            } else {
                                barGfx.setColor(line.colorOff);
                            }
                            if (afterMessages.size() > 0) {
                                GameData.drawString(barGfx, line.text, 120, 10 - battleC.rowHeight / 2 + 1, (byte) 3, battleC.game.messageStyle, true, 17);
                                break;
                            }
                            GameData.drawString(barGfx, line.text, startX + offsetX, 10 - battleC.rowHeight / 2 + 1, (byte) 3, battleC.game.messageStyle, true, 20);
                            break;
                        case 1:
                            GameUtil.drawImageRegion(barGfx, line.icon, startX + offsetX, 10 - line.height / 2, line.posX, line.posY, line.width, line.height);
                            break;
                        case 2:
                            {
                                int dy = 5;
                                if (battleC.battleState != 3) {
                                    dy = -5;
                                }
                                battleC.drawBytes(barGfx, line.posX, startX + offsetX, dy + 10 + k * battleC.rowHeight - battleC.rowHeight + 1, 0, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    offsetX += line.spacing + 4;
                    if (afterMessages.size() > 0) {
                        break;
                    }
                }
            }
            int barLeft = 170;
            int barTop = 150;
            int barWidth = 75;
            int barHeight = 45;
            Graphics labelGfx = canvas;
            BattleAssets battleD = battle;
            // result panel
            if (battle.battleState == 3) {
                // The star image is loaded on first use and kept in GameData for later frames.
                if (GameData.starImage == null) {
                    GameData.starImage = GameUtil.loadImage("/UI/star.png");
                }
                drawPanelFrame(labelGfx, 45, 75, 150, 170);
                GameUtil.drawImageRect(labelGfx, barImage, 120 - barRects[0][2] / 2, 85, barRects[0]);
                // rowY starts below the title strip: 10 + 21 + 12 = 43, so the first row sits at y
                // 118.
                int rowY = 10 + (barRects[0][3] + 12);
                switch (battleD.fightPhase) {
                    case 1:
                        for (int k = 0; k < battleD.actors.size(); k++) {
                            GameData.font.drawText(labelGfx, ((Hero) battleD.actors.get(k)).linkedUnit.nameText, 75, rowY + 75, (byte) 4, battleD.game.nameStyle,
                                    false, 20);
                            GameData.drawValue(labelGfx, ((Hero) battleD.actors.get(k)).name, 135, rowY + 75 + 5, (byte) 0, (byte) 0, 4, false,
                                    0);
                            rowY += 20;
                        }
                        rowY += 10;
                        GameData.drawDivider(labelGfx, 120, rowY + 75);
                        battleD.game.drawGold(labelGfx, 75, rowY + 75 + 10, battleD.pendingCount);
                        break;
                    case 2:
                        {
                            battleD.game.drawItemList(labelGfx, battleD.dropItems, 4, 120, rowY + 75, 70, 0, 320);
                            break;
                        }
                    case 3:
                        for (int k = 0; k < activeSprites.size(); k++) {
                            GameData.drawString(labelGfx, ((Npc) activeSprites.get(k)).text, 120, rowY + 75, (byte) 4, battleD.game.resultStyle, true, 3);
                            rowY += 20;
                        }
                        break;
                    case 4:
                        for (int k = 0; k < activeSprites.size(); k++) {
                            GameData.drawString(labelGfx, ((Npc) activeSprites.get(k)).text, 75, rowY + 75, (byte) 4, battleD.game.resultStyle, true, 0);
                            rowY += 20;
                        }
                        break;
                    default:
                        break;
                }
                GameData.drawCommandBar(labelGfx, 55, 222, 0);
            }
            // flash overlay, its strength depends on the remaining frames
            if (battle.delay > 0) {
                fillColor = activeColor;
                // Remaining frames map to strength: 6 gives 127, 5 and 4 give 63, and 2 and 1 give
                // 255. At 3 a plain white fill is drawn below instead. Above 6 the previous
                // alphaLevel is kept.
                switch (battle.delay) {
                    case 1:
                        alphaLevel = 255;
                        break;
                    case 2:
                        alphaLevel = 255;
                        break;
                    case 3:
                        alphaLevel = 127;
                        break;
                    case 4:
                        alphaLevel = 63;
                        break;
                    case 5:
                        alphaLevel = 63;
                        break;
                    case 6:
                        alphaLevel = 127;
                        break;
                    default:
                        break;
                }
                // With fadeEnabled the countdown steps only on even battleTime, so the flash lasts
                // about twice as long.
                if (!battle.fadeEnabled) {
                    battle.delay--;
                } else if (battleTime % 2L == 0L) {
                    battle.delay--;
                    damageTable = null;
                }
                canvas.setClip(0, 0, 240, 320);
                if (battle.delay == 3) {
                    canvas.setColor(16777215);
                    canvas.fillRect(0, 0, 240, 286);
                } else {
                    drawFrame(null, canvas, 0, 0, 240, 286);
                }
            }
            // One-frame flashes: each flag is cleared right after drawing, so it must be set again
            // for every frame it should show.
            if (battle.eventPending) {
                canvas.setClip(0, 20, 240, 266);
                canvas.setColor(16777215);
                canvas.fillRect(0, 20, 240, 266);
                battle.eventPending = false;
            }
            if (battle.hasSelection) {
                GameUtil.fillRectAlpha(canvas, 0, 20, 240, 266, 16711680, 100);
                battle.hasSelection = false;
            }
            canvas.setColor(16777215);
            canvas.setClip(0, 0, 240, 320);
            if (battle.selectionLocked) {
                battle.drawFadeStep(canvas, 20, 0, 2, true);
            }
        }
        // Once the exit path switches gameState to 4, the fallen-unit updates below are skipped.
        if (game.exitingBattle) {
            GameData.gameState = 4;
            GameData.screen.reset();
            return;
        }
        // Enemies and heroes are passed opposite signs, -8 and 8.
        for (int i = 0; i < this.enemyList.size(); i++) {
            updateFallenHero((BattleUnit) this.enemyList.get(i), -8);
        }
        for (int i = 0; i < actors.size(); i++) {
            updateFallenUnit((Hero) actors.get(i), 8);
        }
    }

    private void drawSelectionMarker(Graphics graphics, Combatant actor) {
        if (actors.size() <= 0) {
            return;
        }
        // The marker sits 20 px left of the sprite's half width. Subtracting battleTime % 4 - 2
        // makes it bob by 2, 1, 0 and -1 px over four frames.
        int x = actor.posX - actor.getSpriteWidth(0) / 2 - 20;
        int y = actor.posY - actor.getSpriteHeight(0) / 2;
        GameUtil.drawImageRect(graphics, GameData.uiImage, x - ((int) (battleTime % 4L) - 2), y, GameData.uiRects[13]);
    }

    /**
     * Precondition: when counter is nonzero it must not exceed total, or step becomes 0 and 255 /
     * step throws. With total 20 and counter 4, step is 5, giving alpha 51 fading in or 204
     * otherwise. A counter of 0 falls back to step 5.
     */
    private void drawFadeStep(Graphics graphics, int total, int value, int interval, boolean fadeIn) {
        fillColor = value;
        if (battleTime % interval == 0L) {
            damageTable = null;
            int step;
            if (counter != 0) {
                step = total / counter;
            } else {
                step = 5;
            }
            if (fadeIn) {
                alphaLevel = 255 / step;
            } else {
                alphaLevel = (step - 1) * 255 / step;
            }
            // counter drops once every interval frames. Only the step after it reaches 0 clears
            // selectionLocked, so the lock outlasts the countdown by one interval.
            if (counter > 0) {
                counter--;
            } else {
                selectionLocked = false;
            }
        }
        drawFrame(null, graphics, 0, 0, 240, 320);
    }
}
