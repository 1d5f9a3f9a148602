package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;

public final class Hero2 extends GameObject {
   private short[] stats;
   private static int STAT_COUNT = 27;
   public int exp;
   public int[] equipment = new int[3];
   private byte skillCount = 4;
   private byte maxSkillLevel = 10;
   public boolean dead2 = false;
   public boolean visible2 = false;
   public ObjectList messages = new ObjectList();

   public Hero2(int unitType, int x, int y, int facing) {
      int index = 0;
      this.stats = new short[STAT_COUNT];
      if (unitType >= 1001) {
         index = unitType - 1001;
         for(int i = 0; i < STAT_COUNT; ++i) {
            // Each hero owns STAT_COUNT consecutive shorts in heroStats; types from 1001 up index
            // from 1001, lower types index directly.
            this.stats[i] = GameData.heroStats[index * STAT_COUNT + i];
         }
      } else {
         index = unitType;
         for(int i = 0; i < STAT_COUNT; ++i) {
            this.stats[i] = GameData.heroStats[index * STAT_COUNT + i];
         }
      }

      this.screenX = x;
      this.screenY = y;
      this.facing = facing;
      this.frameId = unitType;
      this.equipment = new int[]{-1, -2, -3};
      this.effects = new ObjectList();
      this.scriptId = -1;
      // heroNames holds four entries per hero, so this reads the first of the hero's group.
      this.name = GameData.heroNames[index << 2];
      this.element = this.stats[1];
      this.setup(this.stats);
      this.text = GameData.getHeroInfo(unitType, 2);
      this.label = GameData.getHeroInfo(unitType, 3);
   }

   public final void setAnimation(int column) {
      switch(column) {
      case 2:
         this.animation = new Animator(new TileMap("/hero/" + this.text + ".j10"));
         // Path is built but not used.
         new StringBuffer().append("/hero/").append(GameData.getHeroInfo(this.frameId, 2)).append(".j10").toString();
         break;
      case 3:
         this.animation = new Animator(new TileMap("/hero/" + this.label + ".j10"));
         new StringBuffer().append("/hero/").append(GameData.getHeroInfo(this.frameId, 3)).append(".j10").toString();
      }

   }

   public final void recalcStats() {
      this.level = this.stats[9];
      this.setup(this.stats);
      // Derived stats grow linearly per level above 1 in tenths, e.g. base 100, growth 15 at level
      // 5 gives 100 + 4*15/10 = 106.
      this.tileX = this.stats[4] + (this.level - 1) * this.stats[10] / 10;
      this.tileY = this.tileX;
      this.startX = this.stats[6] + (this.level - 1) * this.stats[12] / 10;
      this.startY = this.stats[7] + (this.level - 1) * this.stats[13] / 10;
      this.spawnIndex = this.stats[8] + (this.level - 1) * this.stats[14] / 10;
      this.offsetX = this.stats[5] + (this.level - 1) * this.stats[11] / 10;
      this.offsetY = this.offsetX;
      this.element = this.stats[1];
   }

   public final int getIndex() {
      return this.frameId - 1001;
   }

   public final int getEquipped(int slot) {
      return this.equipment[slot];
   }

   public final void applyBonus(int[] delta) {
      this.startX += delta[2];
      this.startY += delta[3];
      this.spawnIndex += delta[4];
      this.tileX += delta[0];
      this.offsetX += delta[1];
      // tileY and offsetY act as current values capped by tileX and offsetX maximums.
      if (this.tileY > this.tileX) {
         this.tileY = this.tileX;
      }

      if (this.offsetY > this.offsetX) {
         this.offsetY = this.offsetX;
      }

   }

   /**
    * Skills are unique by id; a second add of an id already present is ignored and k is unused.
    */
   public final void addSkill(int skillId, int level, int k) {
      for(int idx = 0; idx < this.effects.size(); ++idx) {
         if (((int[])this.effects.get(idx))[0] == skillId) {
            return;
         }
      }

      int[] entry = new int[3];
      entry[0] = skillId;
      entry[1] = level;
      entry[2] = 0;
      this.effects.add(entry);
   }

   public final void initialize() {
      // Skill slots hold three shorts from stat 15: unlock level, skill id, starting level; the
      // loop stops at the first slot still locked, and id 177 marks an empty slot.
      for(int i = 0; i < this.skillCount && this.level >= this.stats[15 + i * 3]; ++i) {
         if (this.stats[15 + i * 3 + 1] != 177) {
            int[] entry = new int[3];
            entry[0] = this.stats[15 + i * 3 + 1];
            entry[1] = this.stats[15 + i * 3 + 2];
            entry[2] = 0;
            this.effects.add(entry);
         }
      }

   }

   public final void trainSkill(int index, int xp) {
      int[] entry = (int[]) this.effects.get(index);
      if (entry[1] < this.maxSkillLevel && !GameData.skillTable.isLocked(entry[0])) {
         if (entry[0] == 12) {
            return;
         }

         entry[2] = entry[2] + xp;
         if (GameData.hasFlag(2)) {
            entry[2] = entry[2] + xp;
         }

      }
   }

   public final String[] checkLevelUps() {
      String[] result = new String[this.effects.size()];

      for(int i = 0; i < this.effects.size(); ++i) {
         int[] entry = (int[])this.effects.get(i);
         // Cost is looked up by list position as well as skill id, so reordering effects changes
         // costs; result slots stay null for skills that did not level.
         if (entry[1] < this.maxSkillLevel && entry[2] >= GameData.skillTable.calcExpCost(i, ((int[])this.effects.get(i))[0], entry[1])) {
            entry[2] = 0;
            ++entry[1];
            if (entry[1] >= this.maxSkillLevel) {
               entry[1] = this.maxSkillLevel;
               entry[2] = 0;
            }

            String skillName = GameData.skillTable.getName(entry[0]);
            result[i] = skillName + "升到" + entry[1] + "级";
         }
      }

      return result;
   }

   public final boolean isExpFull() {
      return this.exp == this.getExpNeeded();
   }

   public final ObjectList gainExp(int amount) {
      if (this.level >= 999) {
         return null;
      } else {
         this.exp += amount;
         boolean levelUp = false;
         // At level 20, unless flag 6 is set, experience is pinned at the requirement and the
         // level stays put.
         if (this.level == 20 && !GameData.hasFlag(6)) {
            this.exp = this.getExpNeeded();
            this.level = 20;
         } else if (this.exp >= this.getExpNeeded()) {
            this.exp = 0;
            ++this.level;
            this.tileX = this.stats[4] + (this.level - 1) * this.stats[10] / 10;
            this.tileY = this.tileX;
            this.offsetX = this.stats[5] + (this.level - 1) * this.stats[11] / 10;
            this.offsetY = this.offsetX;
            this.startX = this.stats[6] + (this.level - 1) * this.stats[12] / 10;
            this.spawnIndex = this.stats[8] + (this.level - 1) * this.stats[14] / 10;
            this.startY = this.stats[7] + (this.level - 1) * this.stats[13] / 10;
            int[] oldEquipment = new int[this.equipment.length];

            for(int j = 0; j < this.equipment.length; ++j) {
               oldEquipment[j] = this.equipment[j];
            }

            // The old equipment ids are handed to the registry before the placeholders -1, -2, -3
            // take their place.
            this.equipment = new int[]{-1, -2, -3};
            GameData.equipmentTable.applyTo(oldEquipment[0], this);
            GameData.equipmentTable.applyTo(oldEquipment[1], this);
            GameData.equipmentTable.applyTo(oldEquipment[2], this);
            this.tileY = this.tileX;
            this.offsetY = this.offsetX;
            ObjectList learned = this.searchSkillToLearn();
            if (learned != null) {
               for(int i = 0; i < learned.size(); ++i) {
                  if (learned.get(i) != null) {
                     this.messages.add(this.name + "学会了 ");
                     this.messages.add((String)learned.get(i));
                  }
               }
            }

            levelUp = true;
         }

         // The level message is queued even without a level-up, but the list is only returned when
         // one happened.
         this.messages.addAndMove(this.name + "升到" + this.level + "级", 0);
         return levelUp ? this.messages : null;
      }
   }

   public final int getExpNeeded() {
      // Levels beyond the table reuse its last row; rows are three ints, the first being the
      // requirement.
      int expLevel = this.level > GameData.expTable.length / 3 ? GameData.expTable.length / 3 : this.level;
      return GameData.expTable[(expLevel - 1) * 3];
   }

   public final int applyEffect(int[] effectData) {
      int gained = 0;
      switch(effectData[0]) {
      case 1:
         if (effectData[1] == 1) {
            this.tileY = this.tileY + effectData[2];
            gained = effectData[2];
         } else {
            this.tileY = this.tileY + this.tileX * effectData[2] / 100;
            gained = this.tileX * effectData[2] / 100;
         }

         if (this.tileY >= this.tileX) {
            // When healing hits the cap, only what was restored up to it counts.
            gained -= this.tileY - this.tileX;
            this.tileY = this.tileX;
         }
         break;
      case 2:
         if (effectData[1] == 1) {
            this.tileX = this.tileX + effectData[2];
         } else {
            this.tileX = this.tileX + this.tileX * effectData[2] / 100;
         }
         break;
      case 3:
         if (effectData[1] == 1) {
            this.offsetY = this.offsetY + effectData[2];
         } else {
            this.offsetY = this.offsetY + this.offsetX * effectData[2] / 100;
         }

         if (this.offsetY >= this.offsetX) {
            this.offsetY = this.offsetX;
         }
         break;
      case 4:
         if (effectData[1] == 1) {
            this.offsetX = this.offsetX + effectData[2];
         } else {
            this.offsetX = this.offsetX + this.offsetX * effectData[2] / 100;
         }
      }

      // Effect values are kept in tenths, so the reported gain is divided by 10.
      return gained / 10;
   }

   public final void think() {
   }

   public final void paint(Graphics g) {
      if (GameData.offsetHeroLabel && this.frameId == 1001) {
         this.animation.draw(g, this.screenX - Camera.xCamera, this.screenY - Camera.yCamera - 10);
      } else {
         this.animation.draw(g, this.screenX - Camera.xCamera, this.screenY - Camera.yCamera);
      }

      if (this.state != 14) {
         this.animation.setSequence(this.sequence, (byte)0);
      }

      this.animation.update();
      if (this.animation.isLastFrame() && this.animation.getMode() != 1) {
         this.state = 0;
      }

      this.update(this.state);
   }

   public final void update(int state) {
      this.state = state;
      switch(state) {
      case 0:
         this.sequence = 0 + this.facing;
         return;
      case 1:
         this.sequence = 4 + this.facing;
         return;
      case 12:
         this.sequence = 0 + this.facing;
      // Type 12 falls through to the empty cases, so it sets the direction and leaves without
      // further change.
      case 13:
      case 15:
      default:
         return;
      case 14:
         return;
      case 16:
         this.sequence = 8 + this.facing;
         return;
      case 17:
         this.sequence = 9 + this.facing;
      }
   }

   private ObjectList searchSkillToLearn() {
      ObjectList learned = new ObjectList();
      nextSlot:
      for(int i = 0; i < this.skillCount; ++i) {
         if (this.level >= this.stats[15 + i * 3]) {
            short skillId = this.stats[15 + i * 3 + 1];

            for(int cur = 0; cur < this.effects.size(); ++cur) {
               if (((int[])this.effects.get(cur))[0] == skillId) {
                  continue nextSlot;
               }
            }

            if (skillId != 177) {
               int[] entry = new int[3];
               entry[0] = this.stats[15 + i * 3 + 1];
               entry[1] = this.stats[15 + i * 3 + 2];
               entry[2] = 0;
               learned.add(GameData.skillTable.getName(entry[0]));
               // When the last skill is locked, the new entry swaps into its place so the locked
               // one stays last.
               if (this.effects.size() > 0 && GameData.skillTable.isLocked(((int[])this.effects.get(this.effects.size() - 1))[0])) {
                  int insertIndex = this.effects.size() - 1;
                  if (insertIndex < 0) {
                     insertIndex = 0;
                  }
                  this.effects.addAndMove(entry, insertIndex);
               } else {
                  this.effects.add(entry);
               }
            }
         }
      }

      return learned;
   }
}
