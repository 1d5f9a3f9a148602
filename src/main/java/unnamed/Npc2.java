package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;

/**
 * NPC with two movement styles: visible ones wander between random passable tiles on the world
 * grid, while the others move by pixel toward random points.
 */
public final class Npc2 extends GameObject {
   public boolean blinking;
   public boolean isFixed;
   public boolean isScripted;
   int waitTimer;
   /** A chest's look from its map's StateTable: 0 closed, 1 opened (GameController.setPalette). */
   public int choice;
   public boolean ready;
   private int dissolveFrame;
   private int[] sliceOffsets;
   private int blinkCount;
   private int countdown;

   public Npc2() {
   }

   public Npc2(int scriptId, int id) {
      this.scriptId = scriptId;
      this.loadSprite(id);
   }

   /**
    * forceControl is never read; this constructor differs from the two-argument one only by
    * setting visible before loading the sprite.
    */
   public Npc2(int scriptId, int id, boolean forceControl) {
      this.scriptId = scriptId;
      this.visible = true;
      this.loadSprite(id);
   }

   private void loadSprite(int id) {
      if(this.visible) {
         this.frameId = id;
         this.animation = new Animator(new TileMap("/npc/" + GameData.zeroPad(id, 2) + ".j10"));
         // The starting frame is random, so NPCs sharing a sprite do not animate in step.
         this.animation.setFrame(GameUtil.randomInt(0, this.animation.getFrame()));
         this.moveSpeed = 4;
         super.loadProperties(id);
      } else {
         this.animation = new Animator(new TileMap("/npc/" + GameData.zeroPad(id, 2) + ".j10"));
         this.animation.init(this.sequence, 1, (byte)0);
         this.state = 0;
         this.screenX = 0;
         this.screenY = 0;
         this.frameId = id;
         super.loadProperties(this.frameId);
      }

      if(this.animation != null) {
         // spriteWidth and energy hold the width and height of the current sequence's first frame
         // once the sprite is loaded.
         this.spriteWidth = this.animation.getWidth(this.animation.getSequence());
         this.energy = this.animation.getHeight(this.animation.getSequence());
      }

   }

   public final void reloadSprite() {
      if(this.visible) {
         this.animation = new Animator(new TileMap("/npc/" + GameData.zeroPad(this.frameId, 2) + ".j10"));
         this.animation.setFrame(GameUtil.randomInt(0, this.animation.getFrame()));
      } else {
         this.animation = new Animator(new TileMap("/npc/" + GameData.zeroPad(this.frameId, 2) + ".j10"));
         this.animation.init(this.sequence, 1, (byte)0);
      }

   }

   public final void think() {
      // State 7 is the dissolve driven from paint, so think does nothing while it runs.
      if(this.state != 7 && !this.dead) {
         int delta2;
         int countBefore;
         if(this.hidden && !this.blinking) {
            // While paused or in mode 34 the countdown is bumped first, so with the decrement
            // below it stays where it is.
            if(GameData.paused || GameData.gameMode == 34) {
               ++this.countdown;
            }

            countBefore = this.countdown--;
            // The post-increment reads the old value, so this fires one poll after the countdown
            // passes zero; with scriptId -11 roughly one time in a hundred the NPC takes scriptId -2
            // instead of -1.
            if(countBefore < 0 && this.scriptId == -11) {
               this.hidden = false;
               this.blinking = true;
               this.countdown = 2;
               this.screenX = GameUtil.randomInt(this.wanderMinX, this.wanderMaxX);
               this.screenY = GameUtil.randomInt(this.wanderMinY, this.wanderMaxY);
               if(!this.isScripted) {
                  delta2 = GameUtil.randomInt(1, 100);
                  if(delta2 <= 1) {
                     this.scriptId = -2;
                     this.reloadSprite();
                     return;
                  }

                  this.scriptId = -1;
                  this.reloadSprite();
               }
            }

            return;
         }

         // Blinking flips hidden every three polls; after the seventh flip it stops with hidden
         // false.
         if(this.blinking) {
            countBefore = this.countdown--;
            if(countBefore < 0) {
               this.hidden = !this.hidden;
               this.countdown = 2;
               delta2 = this.blinkCount++;
               if(delta2 > 5) {
                  this.blinkCount = 0;
                  this.blinking = false;
                  this.hidden = false;
               }
            }

            if(this.hidden) {
               return;
            }
         }

         if(!GameData.paused) {
            if(!this.visible) {
               switch(this.state) {
               case 0:
                  --this.waitTimer;
                  if(this.waitTimer <= 0 && this.moveSpeed != 0) {
                     this.moveFromX = this.screenX;
                     this.moveFromY = this.screenY;
                     this.health = GameUtil.randomInt(this.wanderMinX, this.wanderMaxX);
                     this.moveToY = GameUtil.randomInt(this.wanderMinY, this.wanderMaxY);
                     // moveSteps is the estimated distance divided by moveSpeed; moveSpeed is checked
                     // non-zero above, so the division is safe.
                     this.moveSteps = GameUtil.approxDistance(this.moveFromX, this.moveFromY, this.health, this.moveToY) / this.moveSpeed;
                     this.lives = 0;
                     this.state = 1;
                     this.arrived = 0;
                     GameData.startMove(this);
                  }
                  break;
               case 1:
                  if(!this.grounded && GameData.stepMove(this)) {
                     this.state = 0;
                     this.waitTimer = GameUtil.randomInt(1, 30);
                  }
                  break;
               case 12:
                  this.update(12);
               }

               // Outside the moving state, stepMove keeps being called while moveSteps is left over
               // and stage is 1.
               if(this.state != 1 && this.moveSteps > 0 && this.stage == 1) {
                  GameData.stepMove(this);
               }

               this.update(this.state);
            }

            if(this.visible && !this.hidden) {
               switch(this.state) {
               case 0:
                  --this.waitTimer;
                  if(this.waitTimer <= 0 && this.moveSpeed != 0) {
                     // Pick a random passable tile other than the current one.
                     do {
                        this.targetTileX = GameUtil.randomInt(this.wanderMinX, this.wanderMaxX) / 16;
                        this.targetTileY = GameUtil.randomInt(this.wanderMinY, this.wanderMaxY) / 16;
                     } while(!GameData.camera.isWalkable(this.targetTileX, this.targetTileY) || this.targetTileX == this.screenX / 16 && this.targetTileY == this.screenY / 16);

                     this.lives = 0;
                     this.state = 1;
                     this.arrived = 0;
                  }
                  break;
               case 1:
                  GameData.walkToTile(this, this.targetTileX, this.targetTileY, this.moveSpeed);
                  // walkToTile sets arrived to 1 on arrival, and the NPC then idles for 1 to 30
                  // polls.
                  if(this.arrived == 1) {
                     this.state = 0;
                     this.waitTimer = GameUtil.randomInt(1, 30);
                  }
                  break;
               case 15:
                  GameData.walkToTile(this, this.targetTileX, this.targetTileY, 3);
               }

               this.update(this.state);
            }

            if(this.animation != null) {
               this.animation.update();
            }
         }

      }
   }

   public final void paint(Graphics g) {
      if(!this.hidden && this.animation != null) {
         // In mode 34 visible NPCs are hidden, except while that one script runs.
         if(GameData.gameMode == 34 && this.visible && !GameData.scriptPath.equals("/gut/01_3.gut")) {
            this.enabled = false;
         } else {
            this.enabled = true;
            if(this.state == 7) {
               for(int i = 0; i < this.animation.getHeight(this.sequence); ++i) {
                  this.animation.drawClipped(g, this.screenX - Camera.xCamera + this.dissolveFrame * this.sliceOffsets[i], this.screenY - Camera.yCamera, this.sequence, this.frame, 0, i, this.animation.getWidth(this.sequence), 1);
               }

               // The dissolve draws about seven frames, then the offsets are freed and the NPC is
               // hidden with its countdown at 250.
               if(this.dissolveFrame++ > 5) {
                  this.sliceOffsets = null;
                  this.startWaiting();
                  this.update(0);
               }
            } else {
               this.animation.draw(g, this.screenX - Camera.xCamera, this.screenY - Camera.yCamera);
            }

         }
      }
   }

   public final void startWaiting() {
      this.showsCursor = false;
      this.hidden = true;
      this.countdown = 250;
   }

   public final void update(int state) {
      // state takes the new state before the switch, so case 7 allocates offsets sized by the
      // height of the current sequence.
      switch(this.state = state) {
      case 0:
         this.sequence = 0 + this.facing;
         break;
      case 1:
         this.sequence = 4 + this.facing;
         break;
      case 7:
         this.dissolveFrame = 0;
         this.sliceOffsets = new int[this.animation.getHeight(this.sequence)];
         // Offsets are non-zero and each differs from the one before, so neighbouring slices never
         // move together.
         this.sliceOffsets[0] = 1;

         for(int t = 1; t < this.sliceOffsets.length; ++t) {
            do {
               this.sliceOffsets[t] = GameUtil.randomInt(-2, 2);
            } while(this.sliceOffsets[t] == 0 || this.sliceOffsets[t] == this.sliceOffsets[t - 1]);
         }
         break;
      case 12:
         if(this.facesHero) {
            this.sequence = 0 + this.facing;
         }
      }

      // State 14 keeps the current sequence running.
      if(state != 14 && this.animation != null) {
         this.animation.setSequence(this.sequence, (byte)0);
      }

   }
}
