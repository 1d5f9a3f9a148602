package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleAssets {
   public boolean autoBattle = false;
   private int rowHeight = GameData.textFont.getLineHeight() + 4;
   private EventScript effectLayer;
   private int stage = 2;
   public static boolean exiting;
   public static boolean debugMode;
   public int battleState;
   private boolean active = true;
   private int commandIndex;
   public ObjectList actors;
   private ObjectList enemyList;
   public static ObjectList activeSprites;
   private static short[][] cursorFrames;
   private Image background2;
   private TileMap attackAnim;
   public boolean actionDone;
   private static Image barImage;
   private static short[][] barRects;
   private Image iconSheet;
   private Image fightMenuImage;
   private Image menuImage;
   private Image overlayImage;
   private Animator actionDispatcher;
   private ObjectList effectList;
   private TileMap effectSprite;
   private Animator breakAnim;
   private Enemy battleData;
   public static long battleTime;
   public GameData game;
   private int counter;
   private static int fillColor = 16777215;
   private int counter2;
   private int cursorMode = 5;
   private boolean allowInput = true;
   private boolean finished;
   private int animationFrame;
   private static int battleRound;
   private static int attackIndex;
   private static int cursorMax;
   private static int dragCount;

   private void drawActionBar(Graphics g, int xStart, int yStart, int xEnd, int width, int selectedIndex, int hoverIndex, boolean greyHighlight) {
      short barY = barRects[1][3];
      if (greyHighlight) {
         // Example with barRects[1] = {3, 23, 73, 25}: a 57-wide white strip 25 high, filled black
         // from y 252 for 21 rows. That leaves a 2 px white border top and bottom. The end cap is
         // then drawn at x + 57.
         GameUtil.fillRect(g, xStart, 250, 130 - barRects[1][2], barY, 16777215);
         GameUtil.fillRect(g, xStart, 252, 130 - barRects[1][2], barY - 4, 0);
         GameUtil.drawImageRegion(g, barImage, xStart + 130 - barRects[1][2], 250, barRects[1]);
      } else {
         int midX = xStart + 65;
         // The five commands form a ring around the selected one. Slots at ±32 use frames 12..16
         // and slots at ±21 use frames 17..21. Example: selection 0 shows 15 and 14 outside and 21
         // and 18 inside.
         GameUtil.drawImageRegion(g, this.iconSheet, midX - 32 - uiSpriteRects[12][2] / 2, 250 + barY / 2 - uiSpriteRects[12][3] / 2, uiSpriteRects[12 + (selectedIndex + 3) % 5]);
         GameUtil.drawImageRegion(g, this.iconSheet, midX + 32 - uiSpriteRects[12][2] / 2, 250 + barY / 2 - uiSpriteRects[12][3] / 2, uiSpriteRects[12 + (selectedIndex + 2) % 5]);
         GameUtil.drawImageRegion(g, this.iconSheet, midX - 21 - uiSpriteRects[12][2] / 2, 250 + barY / 2 - uiSpriteRects[12][3] / 2, uiSpriteRects[17 + (selectedIndex + 4) % 5]);
         GameUtil.drawImageRegion(g, this.iconSheet, midX + 21 - uiSpriteRects[12][2] / 2, 250 + barY / 2 - uiSpriteRects[12][3] / 2, uiSpriteRects[17 + (selectedIndex + 1) % 5]);
         Image centerImage;
         if (this.autoBattle) {
            if (hoverIndex == selectedIndex) {
               if (selectedIndex == 4) {
                  centerImage = GameData.blankImage;
               } else {
                  centerImage = this.fightMenuImage;
               }
            } else if (selectedIndex == 4) {
               centerImage = this.overlayImage;
            } else {
               centerImage = this.menuImage;
            }
         } else if (selectedIndex == 4) {
            centerImage = GameData.blankImage;
         } else {
            centerImage = this.fightMenuImage;
         }

         // Command 4 uses layoutTable[19], unless the overlay image is drawn whole. faceRegions
         // covers commands 0..3.
         if (selectedIndex == 4) {
            if (centerImage == this.overlayImage) {
               GameUtil.drawImage(g, centerImage, midX - centerImage.getWidth() / 2, 250 + barY / 2 - centerImage.getHeight() / 2);
            } else {
               GameUtil.drawImageRegion(g, centerImage, midX - GameData.layoutTable[19][2] / 2, 250 + barY / 2 - GameData.layoutTable[19][3] / 2, GameData.layoutTable[19]);
            }
         } else if (selectedIndex == 5) {
            GameUtil.drawImageRegion(g, centerImage, midX - faceRegions[0][2] / 2, 250 + barY / 2 - faceRegions[0][3] / 2, faceRegions[0]);
         } else {
            GameUtil.drawImageRegion(g, centerImage, midX - faceRegions[0][2] / 2, 250 + barY / 2 - faceRegions[0][3] / 2, faceRegions[selectedIndex]);
         }

         // The arrows sway every 3 ticks, with a 6-tick period. The right arrow subtracts the
         // offset, so both arrows move outward together.
         int flickerX = GameData.frameTick % 6 < 3 ? -3 : -5;
         GameUtil.drawImageRegion(g, this.iconSheet, midX - 43 - uiSpriteRects[22][2] / 2 + flickerX, 250 + barY / 2 - uiSpriteRects[22][3] / 2 - 2, uiSpriteRects[22]);
         GameUtil.drawImageRegion(g, this.iconSheet, midX + 43 - uiSpriteRects[22][2] / 2 - flickerX, 250 + barY / 2 - uiSpriteRects[22][3] / 2 - 2, uiSpriteRects[23]);
         // The number font frame follows frameTick modulo its frame count, so it loops with the
         // game clock.
         GameData.numberFont.draw(g, midX - 43 - uiSpriteRects[22][2] / 2 + flickerX - 10, 250 + barY / 2 + 10, 0, GameData.frameTick % GameData.numberFont.frameCount(GameData.numberFont.currentKind()));
         GameData.numberFont.draw(g, midX + 43 - uiSpriteRects[22][2] / 2 - flickerX + 20, 250 + barY / 2 + 10, 1, GameData.frameTick % GameData.numberFont.frameCount(GameData.numberFont.currentKind()));
         if (GameData.menuAvailable) {
            this.breakAnim.draw(g, 120, 160);
            this.breakAnim.update();
         }

      }
   }

   private void handleBattleInput(KeyState keys) {
      if (this.actors.size() < 0) {
         return;
      }

      if (this.active) {
         Hero current = (Hero)this.actors.get(this.actors.scratch);
         // attackType 0 means the current hero is choosing a command. 1 means it has acted and the
         // next hero is looked up. 2 only shows the hero's info.
         switch(current.attackType) {
         case 0:
            switch(this.cursorMode) {
            case 0:
               this.handleAttackInput(current, keys);
               return;
            case 1:
               this.handleTargetSelect(current, keys);
               return;
            case 2:
               this.handlePlayerCommand(current, keys);
               return;
            case 3:
            default:
               return;
            case 4:
               this.handleSkillMenu(GameData.itemList, current, keys);
               return;
            case 5:
               this.handleItemInput(current, keys);
               return;
            case 6:
               this.handleSkillMenu(current.playerData.skills, current, keys);
               return;
            }
         case 1:
            for (int i = 0; i < this.actors.size(); i++) {
               Combatant member;
               // Heroes in state 8 are marked grounded so they are skipped. The first hero that is
               // not grounded becomes current and starts at actor selection (mode 5).
               if ((member = (Combatant)this.actors.get(i)).currentState == 8) {
                  member.grounded = true;
               } else if (!member.grounded) {
                  this.actors.scratch = i;
                  this.cursorMode = 5;
                  // Sequence ids start at 1001, so id 1001 selects sequence 0.
                  this.actionDispatcher.setSequence(member.linkedUnit.id - 1001, (byte)0);
                  return;
               }
            }

            // Reached only when every hero is grounded. It ends the command phase and restarts
            // battleTime.
            this.battleState = 6;
            battleTime = 0L;
            return;
         case 2:
            this.showLevelInfo(current);
         default:
         }
      }
   }

   /**
    * moveDirX counts down one per call and keeps the unit choosing. Once it is 1 or less the unit
    * is grounded. Example: 3 gives two more turns, then grounding.
    */
   private static void advanceTimer(Combatant unit) {
      if (unit.moveDirX > 1) {
         unit.moveDirX--;
         unit.attackType = 0;
      } else {
         unit.grounded = true;
         return;
      }
   }

   private static void setWindow(ObjectList list, int windowSize) {
      // the visible window is always five rows
      list.cursor = 5;
      list.savedIndex = 0;
      // lastIndex is min(4, size - 1). A 3-entry list gives 2, and an empty list gives -1.
      list.lastIndex = list.savedIndex + list.cursor - 1 > list.size() - 1 ? list.size() - 1 : list.savedIndex + list.cursor - 1;
      list.scratch = 0;
   }

   private void handlePlayerCommand(Hero unit, KeyState keys) {
      if (keys.isNewlyPressed(262176)) {
         if (this.autoBattle) {
            // In autoBattle, confirm advances only when the selection matches incomingHitDamage or
            // the command hits several targets. Otherwise nothing happens.
            if (unit.multiplier == 1) {
               if (((Hero)this.actors.get(unit.incomingHitDamage)).facingLeft) {
                  this.commandIndex = 0;
                  this.cursorMode = 3;
               }
            } else if (unit.multiplier > 1) {
               this.commandIndex = 0;
               this.cursorMode = 3;
            }

            return;
         } else {
            // Confirm is refused only when hitBoxY is 5, the unit is facingLeft and it is not
            // isInvincible.
            if (unit.hitBoxY != 5 || !unit.facingLeft || unit.isInvincible) {
               unit.knockback = 0;
               this.cursorMode = 3;
               unit.attackType = 2;
               activeSprites.clear();
            }

            return;
         }
      } else if (keys.isNewlyPressed(16388)) {
         // Cycling between actors is locked while isInvincible is set and hitBoxY is 240.
         if (unit.isInvincible && unit.hitBoxY == 240) {
            return;
         }

         rotateBackward(this.actors);
         if (!this.autoBattle) {
            activeSprites.clear();
         }
      } else if (keys.isNewlyPressed(131328)) {
         if (unit.isInvincible && unit.hitBoxY == 240) {
            return;
         }

         rotateForward(this.actors);
         if (!this.autoBattle) {
            activeSprites.clear();
         }
      } else if (keys.isNewlyPressed(8192)) {
         if (this.autoBattle) {
            return;
         }

         // Back returns to the item list (mode 4) when isInvincible is set, otherwise to the skill
         // list (mode 6).
         if (unit.isInvincible) {
            this.cursorMode = 4;
         } else {
            this.cursorMode = 6;
         }

         unit.knockback = 0;
         activeSprites.clear();
         return;
      }

      // The hint is issued only while activeSprites is empty. That is why every cursor move clears
      // activeSprites.
      if (activeSprites.size() <= 0) {
         if (unit.multiplier == 1) {
            for (int i = 0; i < this.actors.size(); i++) {
               if (((Hero)this.actors.get(i)).facingLeft) {
                  this.showLevelInfo((Combatant)(Hero)this.actors.get(i));
                  return;
               }
            }
         } else {
            this.showMessage(false, "", 16777215, 16777215);
         }

      }
   }

   private void handleTargetSelect(Hero unit, KeyState keys) {
      // Counts calls since entering target selection. Input is ignored until the second call, so
      // the confirm press that opened this mode is not read again.
      unit.knockback++;
      if (unit.knockback >= 2) {
         if (keys.isNewlyPressed(266272)) {
            // In autoBattle only the expected target, the one at index incomingHitDamage, is
            // accepted. A wrong pick shows a message in red (0xFF0000) and keeps the cursor here.
            if (this.autoBattle) {
               if (unit.multiplier == 1) {
                  if (((BattleActor)this.enemyList.get(unit.incomingHitDamage)).facingLeft) {
                     this.commandIndex = 0;
                     this.cursorMode = 3;
                  } else {
                     this.showMessage(true, "选错了", 16777215, 16711680);
                  }
               } else if (unit.multiplier > 1) {
                  this.commandIndex = 0;
                  this.cursorMode = 3;
               }

               return;
            }

            unit.attackType = 2;
            unit.knockback = 0;
            this.cursorMode = 3;
            activeSprites.clear();
            return;
         }

         if (keys.isNewlyPressed(16388)) {
            rotateBackward(this.enemyList);
            if (!this.autoBattle) {
               activeSprites.clear();
            }
         } else if (keys.isNewlyPressed(131328)) {
            rotateForward(this.enemyList);
            if (!this.autoBattle) {
               activeSprites.clear();
            }
         } else if (keys.isNewlyPressed(8192)) {
            if (this.autoBattle) {
               return;
            }

            // Backing out is refused while hitBoxY is 22.
            if (unit.hitBoxY == 22) {
               return;
            }

            this.cursorMode = 0;
            unit.knockback = 0;
            activeSprites.clear();
            this.allowInput = true;
            return;
         }

         // Only enemies marked facingLeft, which is the selection marker, show their bar.
         for (int i = 0; i < this.enemyList.size(); i++) {
            BattleActor enemy;
            if ((enemy = (BattleActor)this.enemyList.get(i)).facingLeft) {
               enemy.showBar = true;
            } else {
               enemy.showBar = false;
            }
         }

         if (activeSprites.size() <= 0) {
            if (unit.multiplier == 1) {
               for (int i = 0; i < this.enemyList.size(); i++) {
                  if (((BattleActor)this.enemyList.get(i)).facingLeft) {
                     this.showLevelInfo((Combatant)(BattleActor)this.enemyList.get(i));
                     return;
                  }
               }
            } else {
               this.showMessage(false, "对全体攻击", 16777215, 16777215);
            }

         }
      }
   }

   private void handleSkillMenu(ObjectList list, Hero unit, KeyState keys) {
      // Direction 1 browses skills and 2 browses items. After a cursor move the case falls through
      // to default, so the description refreshes in the same call.
      switch(unit.direction) {
      case 1:
      case 2:
         if (keys.isNewlyPressed(8192)) {
            if (this.autoBattle) {
               return;
            }

            unit.knockback = 0;
            this.cursorMode = 0;
            activeSprites.clear();
            return;
         }

         if (keys.isNewlyPressed(131328)) {
            GameUtil.moveCursor(list, false, true, 2);
            if (!this.autoBattle) {
               activeSprites.clear();
            }
         } else if (keys.isNewlyPressed(16388)) {
            GameUtil.moveCursor(list, true, true, 2);
            if (!this.autoBattle) {
               activeSprites.clear();
            }
         } else if (keys.isNewlyPressed(266272)) {
            // Guards against an empty list or a cursor past the end. Each entry is an int[] with
            // its id at index 0.
            if (list.size() > 0 && list.scratch < list.size()) {
               int entryId = ((int[])list.get(list.scratch))[0];
               if (this.autoBattle) {
                  // In autoBattle a confirm only clears commandIndex, and only on the expected
                  // entry. Nothing is cast or used.
                  if (list.scratch == unit.incomingHitDamage) {
                     this.commandIndex = 0;
                  }

                  return;
               }

               // The same list code serves both menus, so cursorMode decides whether the id is
               // cast as a skill or used as an item.
               if (this.cursorMode == 6) {
                  this.castSkill(unit, entryId);
                  this.finished = false;
               } else if (this.cursorMode == 4) {
                  this.useItem(unit, entryId);
                  this.finished = false;
               }

               if (!this.autoBattle) {
                  activeSprites.clear();
               }
            }

            return;
         }
      default:
         if (activeSprites.size() <= 0) {
            if (unit.direction == 2) {
               if (GameData.itemList.size() > 0) {
                  int itemId = ((int[])GameData.itemList.get(GameData.itemList.scratch))[0];
                  this.showMessage(false, this.effectLayer.getItemDescription(itemId), 16777215, 16777215);
               } else {
                  this.showMessage(false, "无可用道具", 16777215, 16777215);
               }
            } else if (unit.direction == 1) {
               if (unit.playerData.skills.size() > 0) {
                  int skillId = ((int[])unit.playerData.skills.get(unit.playerData.skills.scratch))[0];
                  this.showMessage(false, GameData.scriptData.getDescription(skillId), 16777215, 16777215);
               } else {
                  this.showMessage(false, "无可用技能", 16777215, 16777215);
               }
            }

         }
      }
   }

   private void handleAttackInput(Hero unit, KeyState keys) {
      if (unit.currentState == 8) {
         unit.grounded = true;
         unit.attackType = 1;
      }

      // knockback is a frame counter here. While allowInput is set it climbs to a cap of 6.
      // Confirming clears allowInput, the next call resets knockback to 0, and the call after that
      // runs the chosen command. Example: confirm on frame n gives knockback 0 on n+1 and the
      // command on n+2.
      if (this.allowInput) {
         if (unit.knockback < 6) {
            unit.knockback++;
         }
      } else if (unit.knockback > 0) {
         unit.knockback = 0;
      } else if (unit.knockback == 0) {
         // The chosen command waits as long as any enemy is still flagged isDefeated.
         for (int i = 0; i < this.enemyList.size(); i++) {
            if (((BattleActor)this.enemyList.get(i)).isDefeated) {
               return;
            }
         }

         this.allowInput = true;
         switch(unit.direction) {
         case 0:
            this.cursorMode = 1;
            unit.velocityX = 1;
            this.enemyList.scratch = 0;
            unit.multiplier = 1;
            unit.hitBoxW = 1;
            markActive(1, this.enemyList);
            activeSprites.clear();
            if (this.autoBattle) {
               this.cursorMode = 3;
               this.commandIndex = 0;
            }
            return;
         case 1:
            this.cursorMode = 6;
            setWindow(unit.playerData.skills, 5);
            break;
         case 2:
            this.cursorMode = 4;
            setWindow(GameData.itemList, 5);
            break;
         case 3:
            unit.grounded = true;
            unit.attackType = 1;
            unit.currentState = 0;
            if (!this.autoBattle) {
               unit.isRunning = true;
            }
            break;
         case 4:
            GameData.soundPlayer.playEffect(GameData.soundId);
            break;
         case 5:
            if (this.autoBattle) {
               if (unit.direction == unit.incomingHitDamage) {
                  unit.grounded = true;
                  this.commandIndex = 0;
                  this.cursorMode = 3;
                  this.allowInput = false;
               }
            } else {
               this.allowInput = false;
            }

            this.castSkill(unit, 22);
            this.finished = false;
            if (!this.autoBattle) {
               activeSprites.clear();
            }
         }

         // Runs for every command that does not return early, so the hint is rebuilt for the new
         // menu.
         activeSprites.clear();
      }

      // Keys are read only once knockback reaches 3, so a freshly entered menu ignores input for
      // its first three calls.
      if (unit.knockback >= 3) {
         if (keys.isNewlyPressed(262176)) {
            if (this.autoBattle) {
               if (unit.direction == unit.incomingHitDamage) {
                  unit.grounded = true;
                  this.commandIndex = 0;
                  this.cursorMode = 3;
               }
            } else {
               this.allowInput = false;
            }
         } else if (keys.isNewlyPressed(32784)) {
            // The cursor wraps over 0..4. Direction 5 is reached only through the special key
            // below.
            unit.direction--;
            if (unit.direction < 0) {
               unit.direction = 4;
            }

            if (!this.autoBattle) {
               activeSprites.clear();
            }
         } else if (keys.isNewlyPressed(65600)) {
            unit.direction++;
            if (unit.direction > 4) {
               unit.direction = 0;
            }

            if (!this.autoBattle) {
               activeSprites.clear();
            }
         } else if (keys.isNewlyPressed(8192)) {
            if (this.autoBattle) {
               return;
            }

            this.showLevelInfo(unit);
            this.cursorMode = 5;
            if (!this.autoBattle) {
               activeSprites.clear();
            }

            return;
         } else if (keys.isNewlyPressed(2048)) {
            // The special command needs menuAvailable. Outside autoBattle it also plays track 11
            // and stops there unless saveAllowed is set.
            if (!GameData.menuAvailable) {
               return;
            }

            if (!this.autoBattle) {
               GameData.musicPlayer.playTrack(11);
               if (!this.game.saveAllowed) {
                  return;
               }
            }

            unit.direction = 5;
            if (this.autoBattle) {
               if (unit.direction != unit.incomingHitDamage) {
                  return;
               }

               unit.grounded = true;
               this.commandIndex = 0;
               this.cursorMode = 3;
            } else {
               this.allowInput = false;
            }

            this.castSkill(unit, 22);
            this.finished = false;
            if (!this.autoBattle) {
               activeSprites.clear();
            }
         }

         if (activeSprites.size() <= 0) {
            switch(unit.direction) {
            case 0:
               this.showMessage(false, "发起普通攻击", 16777215, 16777215);
               return;
            case 1:
               this.showMessage(false, "使用法术技能", 16777215, 16777215);
               return;
            case 2:
               this.showMessage(false, "使用道具", 16777215, 16777215);
               return;
            case 3:
               this.showMessage(false, "进行防御", 16777215, 16777215);
               return;
            case 4:
               this.showMessage(false, "进入", 16777215, 16777215);
               this.showMessage(false, "游戏商城", 15789630, 16327973);
               return;
            case 5:
               this.showMessage(false, "破阵杀，敌全灭", 16777215, 16777215);
            default:
            }
         }
      }
   }

   private void handleItemInput(Hero unit, KeyState keys) {
      // Actor selection waits while any enemy is in state 6 or 8 or still has pendingDamage2 to
      // apply.
      for (int i = 0; i < this.enemyList.size(); i++) {
         BattleActor enemy;
         if ((enemy = (BattleActor)this.enemyList.get(i)).currentState == 8 || enemy.currentState == 6 || enemy.pendingDamage2 != 0) {
            return;
         }
      }

      if (unit.currentState == 8) {
         unit.grounded = true;
         unit.attackType = 1;
      }

      if (keys.isNewlyPressed(16388)) {
         unit.knockback = 0;
         GameUtil.moveCursor(this.actors, true, true, 0);

         // Keeps stepping past grounded heroes. It is bounded by the list size, so a list with
         // every hero grounded cannot loop forever.
         for (int i = 0; i < this.actors.size(); i++) {
            if (((Combatant)this.actors.get(this.actors.scratch)).grounded) {
               GameUtil.moveCursor(this.actors, true, true, 0);
            }
         }

         activeSprites.clear();
         this.actionDispatcher.setSequence(((Hero)this.actors.get(this.actors.scratch)).linkedUnit.id - 1001, (byte)0);
      } else if (keys.isNewlyPressed(131328)) {
         unit.knockback = 0;
         GameUtil.moveCursor(this.actors, false, true, 0);

         for (int i = 0; i < this.actors.size(); i++) {
            if (((Combatant)this.actors.get(this.actors.scratch)).grounded) {
               GameUtil.moveCursor(this.actors, false, true, 0);
            }
         }

         activeSprites.clear();
         this.actionDispatcher.setSequence(((Hero)this.actors.get(this.actors.scratch)).linkedUnit.id - 1001, (byte)0);
      } else if (keys.isNewlyPressed(266272)) {
         activeSprites.clear();
         this.cursorMode = 0;
         unit.direction = 0;
         unit.knockback = 0;
         return;
      }

      if (activeSprites.size() <= 0) {
         this.showLevelInfo((Combatant)(Hero)this.actors.get(this.actors.scratch));
      }

   }

   private void loadUnitSprite(boolean flag, Combatant unit) {
      // Skills 103 and 105 reuse the unit's own icon as the effect sprite.
      if (unit.hitBoxY != 103 && unit.hitBoxY != 105) {
         int variant = 0;
         String path;
         if (variant != 0) {
            path = "/hero/jineng05.j10";
         } else if (unit.hitBoxY >= 27 && unit.hitBoxY <= 31) {
            path = "/hero/efe_Estate.j10";
         } else if (unit.hitBoxY == 12) {
            path = "/hero/jineng08.j10";
         } else {
            ScriptData scripts = GameData.scriptData;
            String number;
            // Column 4 of the skill's script row holds the effect file number, padded to two
            // digits. Example: 7 gives "/hero/jineng07.j10".
            if ((number = Integer.toString(scripts.data[scripts.stride * scripts.indexOf(unit.hitBoxY) + 4])).length() == 1) {
               number = "0" + number;
            }

            path = "/hero/jineng" + number + ".j10";
         }

         this.effectSprite = new TileMap(path);
      } else {
         this.effectSprite = unit.getIcon();
      }
   }

   private void showHitEffect(Combatant attacker, int attackerY, Combatant target, int targetY) {
      // No effect is spawned on an isInvincible target or for a skill whose cooldown entry is 5.
      if (!target.isInvincible && GameData.scriptData.getCooldown(target.hitBoxY) != 5) {
         addEffect(this.effectSprite, attacker.posX, 0, attacker.posX, attacker.posY + 1, false, false, 2, 0, 0, 0, 0, attackerY, target.hitBoxY, -13, 0);
      }
   }

   private void updateUnit(Combatant unit) {
      // Effects land on the unit's own list: actors for controllable units, enemyList otherwise.
      ObjectList side = unit.isControllable ? this.actors : this.enemyList;
      unit.knockback++;
      this.animateActor(unit, 1);
      // Frame 6 of the counter starts the skill. It loads the sprite, clears the side's flags, and
      // for heroes charges the skill power as the cost.
      if (unit.knockback == 6) {
         this.loadUnitSprite(false, unit);
         clearUnitFlags(side);
         unit.wasBlocked = false;
         unit.jumpCount = -1;
         unit.resetMotion((byte)1);
         unit.setState(4);
         if (unit.isControllable) {
            unit.maxHealthPoints = this.getSkillPower(unit.hitBoxY, unit.skillLevel);
            unit.pendingDamage = unit.maxHealthPoints;
            System.out.println("useUnit.Mp_reduce = " + unit.maxHealthPoints);
            this.applyDamage((Hero)unit);
         }

      } else if (unit.knockback > 6) {
         // wasBlocked makes the per-target effects spawn only once. A target already showing its
         // status completes the hit at once.
         if (!unit.wasBlocked) {
            for (int i = 0; i < side.size(); i++) {
               Combatant target;
               if ((target = (Combatant)side.get(i)).facingLeft) {
                  if (target.statusShown) {
                     unit.wasBlocked = true;
                     unit.wasHit = true;
                  } else {
                     int effectY = target.posY + 1;
                     addEffect(this.effectSprite, target.posX, effectY, target.posX, target.posY + 1, true, false, 2, 0, 0, 0, 0, -1, unit.hitBoxY, 6, 0);
                     unit.wasBlocked = true;
                  }
               }
            }
         }

         if (unit.wasBlocked) {
            for (int i = 0; i < this.effectList.size(); i++) {
               Npc effect;
               // Effects are matched to the skill by effectId. Stats change only on targets that
               // are not in state 8.
               if ((effect = (Npc)this.effectList.get(i)).effectId == unit.hitBoxY) {
                  for (int j = 0; j < side.size(); j++) {
                     Combatant target;
                     if ((target = (Combatant)side.get(j)).facingLeft && hasHitTarget(effect, target, false)) {
                        if (target.currentState != 8) {
                           GameData.scriptData.setSequence(unit.hitBoxY, 1);
                           switch(unit.hitBoxY) {
                           case 8:
                              this.applyUnitStats(new int[]{5, 0, 10, 3}, 5, target, target.linkedUnit.statA);
                              this.applyUnitStats(new int[]{6, 0, 10, 3}, 6, target, target.linkedUnit.statB);
                              target.xOffset = percentOf(target.linkedUnit.statA, 10);
                              target.zOffset = percentOf(target.linkedUnit.statB, 10);
                              break;
                           case 12:
                              this.applyUnitStats(new int[]{7, 0, 30, 3}, 7, target, target.linkedUnit.statC);
                              target.yOffset = percentOf(target.linkedUnit.statC, 30);
                           }
                        }

                        unit.wasHit = true;
                     }
                  }
               }
            }
         }

         // Once any target is hit, the unit's action is wrapped up through resetBattle.
         if (unit.wasHit) {
            this.resetBattle(unit);
         }

      }
   }

   static {
      // Five 15×15 cursor frames taken from one strip. The list order, not the x order, gives the
      // animation sequence.
      cursorFrames = new short[][]{{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};
      barRects = new short[][]{{1, 1, 75, 21}, {3, 23, 73, 25}};
   }

   /**
    * Four 41-wide faces stacked vertically, indexed by command 0..3.
    */
   private static final short[][] faceRegions = new short[][]{{0, 0, 41, 34}, {0, 67, 41, 33}, {0, 100, 41, 34}, {0, 34, 41, 33}};
}
