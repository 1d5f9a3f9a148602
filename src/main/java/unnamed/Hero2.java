/*
 * Builds a party member from a 27-value row of GameData.heroStats. Each combat stat comes out as
 * base plus (level - 1) times a growth value, divided by 10. Skills are kept as {skillId, level,
 * xp} int arrays and come from four level-gated slots of three values each, starting at index 15
 * of the row. gainExp drives level-ups: it recomputes stats, re-applies equipment through
 * GameData.equipmentTable, learns new skills and queues text into messages. paint needs the
 * Animator that setAnimation creates; it draws it, advances it and turns state plus facing into
 * the next animation sequence.
 */
package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;

public final class Hero2 extends GameObject {
   /**
    * This hero's own copy of the stat row: 1 element, 4 to 8 base hp, mp, attack, defense and
    * speed, 9 level, 10 to 14 their growth values, and 15 onward the skill slots.
    */
   private short[] stats;
   private static int STAT_COUNT = 27;
   public int exp;
   public int[] equipment = new int[3];
   /**
    * Number of three-value skill slots read from the stat row.
    */
   private byte skillCount = 4;
   private byte maxSkillLevel = 10;
   public boolean dead2 = false;
   public boolean visible2 = false;
   /**
    * Level-up and skill texts; this class only ever adds to it.
    */
   public ObjectList messages = new ObjectList();

   /**
    * Types 1001 and up select row unitType - 1001, and lower types select row unitType itself;
    * 1003 copies shorts 54 to 80. frameId keeps the raw type, so getIndex is negative for types
    * below 1001.
    */
   public Hero2(int unitType, int x, int y, int facing) {
      int index = 0;
      this.stats = new short[STAT_COUNT];
      if (unitType >= 1001) {
         index = unitType - 1001;
         for(int i = 0; i < STAT_COUNT; ++i) {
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
      this.skillList = new ObjectList();
      this.scriptId = -1;
      // heroNames holds four entries per hero, so this reads the first of the hero's group.
      this.name = GameData.heroNames[index << 2];
      this.element = this.stats[1];
      this.setup(this.stats);
      this.spriteName = GameData.getHeroInfo(unitType, 2);
      this.altSpriteName = GameData.getHeroInfo(unitType, 3);
   }

   /**
    * Column 2 loads the main sprite and column 3 the alternate one; any other value leaves
    * animation as it was.
    */
   public final void setAnimation(int column) {
      switch(column) {
      case 2:
         this.animation = new Animator(new TileMap("/hero/" + this.spriteName + ".j10"));
         // Path is built but not used.
         new StringBuffer().append("/hero/").append(GameData.getHeroInfo(this.frameId, 2)).append(".j10").toString();
         break;
      case 3:
         this.animation = new Animator(new TileMap("/hero/" + this.altSpriteName + ".j10"));
         new StringBuffer().append("/hero/").append(GameData.getHeroInfo(this.frameId, 3)).append(".j10").toString();
      }

   }

   /**
    * Example: base hp 100 with growth 25 at level 5 gives 100 + 4 * 25 / 10 = 110. Current hp and
    * mp are refilled to the new maxima.
    */
   public final void recalcStats() {
      this.level = this.stats[9];
      this.setup(this.stats);
      this.maxHp = this.stats[4] + (this.level - 1) * this.stats[10] / 10;
      this.hp = this.maxHp;
      this.attackStat = this.stats[6] + (this.level - 1) * this.stats[12] / 10;
      this.defenseStat = this.stats[7] + (this.level - 1) * this.stats[13] / 10;
      this.speedStat = this.stats[8] + (this.level - 1) * this.stats[14] / 10;
      this.maxMp = this.stats[5] + (this.level - 1) * this.stats[11] / 10;
      this.mp = this.maxMp;
      this.element = this.stats[1];
   }

   public final int getIndex() {
      return this.frameId - 1001;
   }

   public final int getEquipped(int slot) {
      return this.equipment[slot];
   }

   /**
    * Delta order is hp, mp, attack, defense, speed; a negative maxHp or maxMp delta can pull the
    * current value down through the clamps below.
    */
   public final void applyBonus(int[] delta) {
      this.attackStat += delta[2];
      this.defenseStat += delta[3];
      this.speedStat += delta[4];
      this.maxHp += delta[0];
      this.maxMp += delta[1];
      // hp and mp act as current values capped by maxHp and maxMp maximums.
      if (this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }

      if (this.mp > this.maxMp) {
         this.mp = this.maxMp;
      }

   }

   /**
    * A skill already in the list is left as it is, including its level; a new one starts with 0
    * xp.
    */
   public final void addSkill(int skillId, int level, int k) {
      for(int idx = 0; idx < this.skillList.size(); ++idx) {
         if (((int[])this.skillList.get(idx))[0] == skillId) {
            return;
         }
      }

      int[] entry = new int[3];
      entry[0] = skillId;
      entry[1] = level;
      entry[2] = 0;
      this.skillList.add(entry);
   }

   /**
    * Stops at the first slot whose required level is above the hero's, so slots after it are not
    * checked. Slots with id 177 are skipped, and ids already in the list are not checked for.
    */
   public final void initialize() {
      for(int i = 0; i < this.skillCount && this.level >= this.stats[15 + i * 3]; ++i) {
         if (this.stats[15 + i * 3 + 1] != 177) {
            int[] entry = new int[3];
            entry[0] = this.stats[15 + i * 3 + 1];
            entry[1] = this.stats[15 + i * 3 + 2];
            entry[2] = 0;
            this.skillList.add(entry);
         }
      }

   }

   /**
    * Locked skills, skills at the maximum level and skill id 12 gain nothing. With flag 2 set the
    * xp counts twice, so 5 becomes 10.
    */
   public final void trainSkill(int index, int xp) {
      int[] entry = (int[]) this.skillList.get(index);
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

   /**
    * Raises each skill by at most one level per call and resets its xp to 0, dropping any surplus.
    * The returned array is as long as the skill list.
    */
   public final String[] checkLevelUps() {
      String[] result = new String[this.skillList.size()];

      for(int i = 0; i < this.skillList.size(); ++i) {
         int[] entry = (int[])this.skillList.get(i);
         // Cost is looked up by list position as well as skill id, so reordering skillList changes
         // costs; result slots stay null for skills that did not level.
         if (entry[1] < this.maxSkillLevel && entry[2] >= GameData.skillTable.calcExpCost(i, ((int[])this.skillList.get(i))[0], entry[1])) {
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

   /**
    * Exact match; gainExp sets exp to exactly this value while a level-20 hero is held back
    * without flag 6.
    */
   public final boolean isExpFull() {
      return this.exp == this.getExpNeeded();
   }

   /**
    * Gives at most one level per call and sets exp to 0 on a level-up, dropping the surplus. At
    * level 20 without flag 6, exp is pinned at the threshold instead. Returns messages only when a
    * level was gained.
    */
   public final ObjectList gainExp(int amount) {
      if (this.level >= 999) {
         return null;
      } else {
         this.exp += amount;
         boolean levelUp = false;
         if (this.level == 20 && !GameData.hasFlag(6)) {
            this.exp = this.getExpNeeded();
            this.level = 20;
         } else if (this.exp >= this.getExpNeeded()) {
            this.exp = 0;
            ++this.level;
            this.maxHp = this.stats[4] + (this.level - 1) * this.stats[10] / 10;
            this.hp = this.maxHp;
            this.maxMp = this.stats[5] + (this.level - 1) * this.stats[11] / 10;
            this.mp = this.maxMp;
            this.attackStat = this.stats[6] + (this.level - 1) * this.stats[12] / 10;
            this.speedStat = this.stats[8] + (this.level - 1) * this.stats[14] / 10;
            this.defenseStat = this.stats[7] + (this.level - 1) * this.stats[13] / 10;
            // Copied before the reset below, because equipment is replaced by the placeholders.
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
            // Refilled again after the equipment is applied, so the values match the maxima as
            // they then stand.
            this.hp = this.maxHp;
            this.mp = this.maxMp;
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

         // addAndMove appends, then swaps the text into slot 0, so the previous first entry moves
         // to the end. The text is added even when no level was gained.
         this.messages.addAndMove(this.name + "升到" + this.level + "级", 0);
         return levelUp ? this.messages : null;
      }
   }

   /**
    * expTable holds three ints per level, and the first one is the threshold. A level past the
    * table uses the last row: with 60 entries, level 25 reads index 57.
    */
   public final int getExpNeeded() {
      int expLevel = this.level > GameData.expTable.length / 3 ? GameData.expTable.length / 3 : this.level;
      return GameData.expTable[(expLevel - 1) * 3];
   }

   /**
    * effectData is {type, mode, value}: mode 1 adds value directly, any other mode adds value
    * percent of the maximum. Types: 1 heals hp, 2 raises maxHp, 3 restores mp, 4 raises maxMp.
    * Only type 1 reports a gain. Example: maxHp 200, hp 180, 25% gives +50, capped to a gain of
    * 20, returned as 20 / 10 = 2.
    */
   public final int applyEffect(int[] effectData) {
      int gained = 0;
      switch(effectData[0]) {
      case 1:
         if (effectData[1] == 1) {
            this.hp = this.hp + effectData[2];
            gained = effectData[2];
         } else {
            this.hp = this.hp + this.maxHp * effectData[2] / 100;
            gained = this.maxHp * effectData[2] / 100;
         }

         if (this.hp >= this.maxHp) {
            // When healing hits the cap, only what was restored up to it counts.
            gained -= this.hp - this.maxHp;
            this.hp = this.maxHp;
         }
         break;
      case 2:
         if (effectData[1] == 1) {
            this.maxHp = this.maxHp + effectData[2];
         } else {
            this.maxHp = this.maxHp + this.maxHp * effectData[2] / 100;
         }
         break;
      case 3:
         if (effectData[1] == 1) {
            this.mp = this.mp + effectData[2];
         } else {
            this.mp = this.mp + this.maxMp * effectData[2] / 100;
         }

         if (this.mp >= this.maxMp) {
            this.mp = this.maxMp;
         }
         break;
      case 4:
         if (effectData[1] == 1) {
            this.maxMp = this.maxMp + effectData[2];
         } else {
            this.maxMp = this.maxMp + this.maxMp * effectData[2] / 100;
         }
      }

      return gained / 10;
   }

   public final void think() {
   }

   /**
    * Draws first and advances afterwards, so a sequence chosen by update(state) at the end shows
    * from the next paint on. Hero type 1001 is drawn 10 pixels higher while offsetHeroLabel is
    * set.
    */
   public final void paint(Graphics g) {
      if (GameData.offsetHeroLabel && this.frameId == 1001) {
         this.animation.draw(g, this.screenX - Camera.xCamera, this.screenY - Camera.yCamera - 10);
      } else {
         this.animation.draw(g, this.screenX - Camera.xCamera, this.screenY - Camera.yCamera);
      }

      if (this.state != 14) {
         // State 14 keeps whatever sequence is playing; passing mode 0 only takes effect when the
         // sequence actually changes.
         this.animation.setSequence(this.sequence, (byte)0);
      }

      this.animation.update();
      // A finished animation drops the hero back to state 0, except in mode 1.
      if (this.animation.isLastFrame() && this.animation.getMode() != 1) {
         this.state = 0;
      }

      this.update(this.state);
   }

   /**
    * Maps state to sequence: 0 and 12 give facing, 1 gives 4 + facing, 16 gives 8 + facing, 17
    * gives 9 + facing. Every other state keeps the current sequence.
    */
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

   /**
    * Unlike initialize, this checks all four slots and skips ids already known. It returns the
    * names of the skills newly added.
    */
   private ObjectList searchSkillToLearn() {
      ObjectList learned = new ObjectList();
      nextSlot:
      for(int i = 0; i < this.skillCount; ++i) {
         if (this.level >= this.stats[15 + i * 3]) {
            short skillId = this.stats[15 + i * 3 + 1];

            for(int cur = 0; cur < this.skillList.size(); ++cur) {
               if (((int[])this.skillList.get(cur))[0] == skillId) {
                  continue nextSlot;
               }
            }

            if (skillId != 177) {
               int[] entry = new int[3];
               entry[0] = this.stats[15 + i * 3 + 1];
               entry[1] = this.stats[15 + i * 3 + 2];
               entry[2] = 0;
               learned.add(GameData.skillTable.getName(entry[0]));
               // When the last skill is locked, the new entry is swapped into the next-to-last
               // slot, so the locked skill stays at the end of the list.
               if (this.skillList.size() > 0 && GameData.skillTable.isLocked(((int[])this.skillList.get(this.skillList.size() - 1))[0])) {
                  int insertIndex = this.skillList.size() - 1;
                  if (insertIndex < 0) {
                     insertIndex = 0;
                  }
                  this.skillList.addAndMove(entry, insertIndex);
               } else {
                  this.skillList.add(entry);
               }
            }
         }
      }

      return learned;
   }
}
