/*
 * Tracks a playback position, a sequence and a frame, inside a TileMap and moves it one tick per
 * update call, counting down each frame's duration attribute (attribute 5). Call init or
 * setSequence before update or any draw method so that frameTime is loaded. Mode 0 loops, modes 1
 * and 2 stop on the final frame, and other modes never advance. Mode 2 draws its finished final
 * frame only once, guarded by the dirty flag that init and setSequence raise. Every draw method
 * passes the position and its clip values on to TileMap.draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Animator {
   private int sequence;
   private int frame;
   private TileMap sprite;
   /**
    * Ticks left on the current frame, reloaded from the frame's attribute 5 each time the frame
    * changes.
    */
   private short frameTime;
   private byte playMode;
   /**
    * Raised by init and setSequence, cleared by the first mode 2 draw after the final frame has
    * run out.
    */
   private boolean dirty;

   /**
    * Frame count of a sequence, taken as the TileMap's entry count; update uses the same count to
    * wrap frames.
    */
   public final int frameLength(int sequence) {
      return this.sprite.getEntryCount(sequence);
   }

   public Animator(TileMap sprite) {
      this.sprite = sprite;
   }

   /**
    * Leaves sprite null; in that case getWidth and getHeight return -1.
    */
   public Animator() {
   }

   public final TileMap getSprite() {
      return this.sprite;
   }

   public final byte getMode() {
      return this.playMode;
   }

   public final void setMode(byte mode) {
      this.playMode = mode;
   }

   /**
    * Reads the current frame's duration in update ticks.
    */
   private short computeFrameTime() {
      return this.sprite.getEntryAttribute(this.sequence, this.frame, (byte)5);
   }

   public final short getPartAttribute(int part, byte attribute) {
      return this.sprite.getPartAttribute(this.sequence, this.frame, part, attribute);
   }

   public final short getPartCount(int sequence, int frame) {
      return this.sprite.getPartCount(sequence, frame);
   }

   public final short getPartCount() {
      return this.sprite.getPartCount(this.sequence, this.frame);
   }

   public final int getSequence() {
      return this.sequence;
   }

   public final int getFrame() {
      return this.frame;
   }

   /**
    * Calling this again with the current sequence changes nothing, not even the play mode, so a
    * caller can call it every paint without restarting the animation.
    */
   public final void setSequence(int sequence, byte playMode) {
      if (sequence != this.sequence) {
         this.sequence = sequence;
         this.frame = 0;
         this.frameTime = this.computeFrameTime();
         this.playMode = playMode;
         this.dirty = true;
      }

   }

   public final void setFrame(int f) {
      this.frame = f;
   }

   /**
    * Width comes from attribute 3 of frame 0, so it describes the whole sequence; height below
    * uses attribute 4.
    */
   public final int getWidth(int sequence) {
      if (this.sprite == null) {
         return -1;
      } else {
         return this.sprite.getEntryAttribute(sequence, 0, (byte)3);
      }
   }

   public final int getHeight(int sequence) {
      if (this.sprite == null) {
         return -1;
      } else {
         return this.sprite.getEntryAttribute(sequence, 0, (byte)4);
      }
   }

   /**
    * Unlike setSequence, this resets every time, even when the sequence has not changed.
    */
   public final void init(int sequence, int frame, byte playMode) {
      this.sequence = sequence;
      this.frame = frame;
      this.frameTime = this.computeFrameTime();
      this.playMode = playMode;
      this.dirty = true;
   }

   /**
    * A count of -1 or 0 leaves the state untouched. Example in mode 0: with 4 frames, frame 3
    * whose time reaches 0 wraps to 4 % 4 = 0 and loads frame 0's duration.
    */
   public final void update() {
      short frameCount;
      if ((frameCount = this.sprite.getEntryCount(this.sequence)) != -1) {
         if (frameCount == 0) {
            return;
         }

         switch(this.playMode) {
         case 0:
            --this.frameTime;
            if (this.frameTime <= 0) {
               this.frame = ++this.frame % frameCount;
               this.frameTime = this.computeFrameTime();
            }
            break;
         case 1:
         case 2:
            --this.frameTime;
            // On the final frame the countdown keeps running without advancing, which is what lets
            // isLastFrame turn true.
            boolean atLastFrame = this.frame == this.sprite.getEntryCount(this.sequence) - 1;
            if (!atLastFrame && this.frameTime <= 0) {
               this.frame = ++this.frame % frameCount;
               this.frameTime = this.computeFrameTime();
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * True only when the position is on the final frame and that frame's time has run out. In modes
    * 1 and 2, a final frame with a duration of 3 reports true after three updates.
    */
   public final boolean isLastFrame() {
      if (this.frame == this.sprite.getEntryCount(this.sequence) - 1 && this.frameTime <= 0) {
         return true;
      } else {
         return false;
      }
   }

   public final void draw(Graphics g, int x, int y) {
      this.drawFrame(g, x, y, this.sequence, this.frame);
   }

   /**
    * The sequence and frame drawn may differ from the tracked ones, but the mode 2 check still
    * uses the tracked position through isLastFrame. All four clip values are passed as 0.
    */
   public final void drawFrame(Graphics g, int x, int y, int sequence, int frame) {
      switch(this.playMode) {
      case 0:
      case 1:
      case 3:
         this.sprite.draw(g, x, y, sequence, frame, 0, 0, 0, 0);
         break;
      case 2:
         if (!this.isLastFrame()) {
            this.sprite.draw(g, x, y, sequence, frame, 0, 0, 0, 0);
         } else if (this.dirty) {
            this.sprite.draw(g, x, y, sequence, frame, 0, 0, 0, 0);
            this.dirty = false;
         }
      }

   }

   /**
    * Always draws sequence 0 with the given frame; the fourth argument is ignored.
    */
   public final void drawFrameEx(Graphics g, int x, int y, int unused, int frame, int clipOffsetX, int clipOffsetY, int clipExtraWidth, int clipExtraHeight) {
      switch(this.playMode) {
      case 0:
      case 1:
      case 3:
         this.sprite.draw(g, x, y, 0, frame, clipOffsetX, clipOffsetY, clipExtraWidth, clipExtraHeight);
         break;
      case 2:
         if (!this.isLastFrame()) {
            this.sprite.draw(g, x, y, 0, frame, clipOffsetX, clipOffsetY, clipExtraWidth, clipExtraHeight);
         } else if (this.dirty) {
            this.sprite.draw(g, x, y, 0, frame, clipOffsetX, clipOffsetY, clipExtraWidth, clipExtraHeight);
            this.dirty = false;
         }
      }

   }

   /**
    * Converts an absolute clip size into the extra size TileMap.draw takes. A sequence 32 wide
    * with a clipWidth of 20 passes -12. The horizontal clip offset is always 0.
    */
   public final void drawClipped(Graphics g, int x, int y, int sequence, int frame, int unused, int clipOffsetY, int clipWidth, int clipHeight) {
      switch(this.playMode) {
      case 0:
      case 1:
      case 3:
         // clipHeight minus the frame's height is the height added to the clip, so 1 draws a
         // one-pixel slice.
         this.sprite.draw(g, x, y, sequence, frame, 0, clipOffsetY, clipWidth - this.getWidth(sequence), clipHeight - this.getHeight(sequence));
         break;
      case 2:
         if (!this.isLastFrame()) {
            this.sprite.draw(g, x, y, sequence, frame, 0, clipOffsetY, clipWidth - this.getWidth(sequence), clipHeight - this.getHeight(sequence));
         } else if (this.dirty) {
            this.sprite.draw(g, x, y, sequence, frame, 0, clipOffsetY, clipWidth - this.getWidth(sequence), clipHeight - this.getHeight(sequence));
            this.dirty = false;
         }
      }

   }

   public final void releaseSprite() {
      this.sprite.release();
   }
}
