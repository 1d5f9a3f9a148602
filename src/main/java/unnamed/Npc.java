/*
 * A Combatant used as a battle visual. Every constructor sets isEffect, and the position
 * constructors copy the given point into both the home position and the current position. draw
 * paints at posX/posY, then advances the inherited animation, and in mode 2 it switches
 * currentState to 11 once the final frame has run out. getX, getY and getZ return 0 whatever the
 * position is.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Combatant {
   public int amount;
   public int startMoveX;
   public int startMoveY;
   public int moveX;
   public int moveY;
   public int armor;
   public boolean alive = true;
   public int dropRate;
   public int expReward;
   public int level;
   public int frames;
   public int style;
   public boolean flag;
   public int owner;
   public int originY;
   public int skillId;
   public int lifetime;
   public Image icon;
   public boolean selected;
   // Effect, floating number and message line fields the battle sets.
   public int tick;
   public int variant;
   public int riseHeight;
   public boolean bounces;
   public boolean visible;
   public int elapsed;
   public int timer;
   public int duration;
   public String text;
   public int width;
   public int shiftX;
   public int shiftY;
   public boolean flipped;
   public boolean enabled;
   public boolean fixedOrigin;
   public int baseY;
   public int colorOn;
   public int colorOff;
   public boolean pinned;
   public boolean leader;
   public int accelX;
   public int accelY;
   public int startX;
   public int startY;
   public int targetIndex;
   public int sequence;

   public Npc(TileMap animation) {
      super(animation);
      this.isEffect = true;
   }

   public Npc(int x, int y) {
      this.homeX = x;
      this.homeY = y;
      this.posX = this.homeX;
      this.posY = this.homeY;
      this.isEffect = true;
   }

   /**
    * Only the sprite and the position are taken from these arguments.
    */
   public Npc(TileMap animation, int x, int y, byte dropRate) {
      super(animation);
      this.homeX = x;
      this.homeY = y;
      this.posX = this.homeX;
      this.posY = this.homeY;
      this.isEffect = true;
   }

   public Npc(TileMap animation, int x, int y) {
      super(animation);
      this.homeX = x;
      this.homeY = y;
      this.posX = this.homeX;
      this.posY = this.homeY;
      this.isEffect = true;
   }

   /**
    * A stateTimer of -19 skips both drawing and advancing. Otherwise the frame shown is the one
    * from before this call's update.
    */
   public final void draw(Graphics g) {
      if (this.stateTimer == -19) {
         return;
      }

      this.draw(g, this.posX, this.posY);
      this.update();
      switch(this.getMode()) {
      case 2:
         if (this.isLastFrame()) {
            this.currentState = 11;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Sets the state directly; draw may later overwrite it with 11.
    */
   public final void setState(int state) {
      this.currentState = state;
   }

   public final int getX() {
      return 0;
   }

   public final int getY() {
      return 0;
   }

   public final int getZ() {
      return 0;
   }
}
