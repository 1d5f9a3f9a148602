/*
 * Builds an enemy from a 29-short record of the shared enemy table, and derives its stats, skills,
 * flying flag and name from fixed offsets in that record. Both filling constructors run setup,
 * initialize and initFlags before they copy the stat fields. The reward methods scale gold,
 * experience and drops by GameData multipliers.
 */
package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;

public final class Enemy extends GameObject {
	private short[] stats;

	public static int recordSize = 29;
	public boolean isFlying;

	public Enemy(int id) {
		// Keeps the last record whose first short equals id; id must be present, since stats[5] is
		// read right after.
		for (int i = 0; i < GameData.enemyTable.length / recordSize; i++) {
			if (GameData.enemyTable[i * recordSize] == id) {
				this.stats = new short[recordSize];
				for (int j = 0; j < recordSize; j++) {
					this.stats[j] = GameData.enemyTable[i * recordSize + j];
				}
			}
		}
		this.frameId = id;
		this.level = this.stats[5];

		// Both branches build the same path; only a zero stats[7] also creates the Animator that
		// paint uses.
		if (this.stats[7] != 0) {
			this.spriteName = "/enemy/" + GameData.getEnemySprite(id, this.state) + ".j10";
		} else {
			this.spriteName = "/enemy/" + GameData.getEnemySprite(id, this.state) + ".j10";
			this.animation = new Animator(new TileMap(this.spriteName));
		}
		loadStats();
	}

	public Enemy() {

	}

	public Enemy(int id, String bitmapPath, short[] stats, String name) {
		this.frameId = id;
		this.stats = stats;
		this.level = stats[5];
		this.animation = new Animator(new TileMap(bitmapPath));
		super.setup(stats);
		initialize();
		initFlags();
		this.maxHp = stats[1];
		this.hp = this.maxHp;
		this.attackStat = stats[2];
		this.defenseStat = stats[3];
		this.speedStat = stats[4];
		this.element = stats[6];
		this.name = name;
	}

	private void loadStats() {
		super.setup(this.stats);

		initialize();
		initFlags();

		this.maxHp = this.stats[1];
		this.hp = this.maxHp;
		this.attackStat = this.stats[2];
		this.defenseStat = this.stats[3];
		this.speedStat = this.stats[4];
		this.element = this.stats[6];

		// Names are stored as triples led by the numeric id; the last match wins.
		for (int i = 0; i < GameData.enemyNames.length / 3; i++) {
			if (Integer.parseInt(GameData.enemyNames[i * 3]) == this.frameId) {
				this.name = GameData.enemyNames[i * 3 + 1];
			}
		}
		if (this.name == null) {
			this.name = "无";
		}
	}

	public final int getGoldReward() {
		int gold = 0;
		// Only a stats[15] of 1 or 2 reads gold from the drop table, at row level - 1; otherwise
		// gold stays 0.
		switch (this.stats[15]) {
		case 1:
		case 2:
			gold = GameData.dropTable[(this.level - 1) * 3 + 2];
			break;
		}
		// Example: table gold 40 with getMultiplier(3) at 1 gives 40 * 2 / 2 = 40.
		return gold * (GameData.getMultiplier(3) + 1) / 2;
	}

	public final int rollExpReward() {
		int amount = GameUtil.randomInt(this.stats[16], this.stats[17]);
		return amount * (GameData.getMultiplier(3) + 1) / 4;
	}

	public final void initialize() {
		this.skillList = new ObjectList();
		for (int i = 0; i < 3; i++) {
			// Reads up to three {id, value} pairs at offsets 9, 11 and 13; ids of 1 or less, and
			// 177, are skipped.
			if (this.stats[9 + (i << 1)] > 1 && this.stats[9 + (i << 1)] != 177) {
				int[] effect = new int[2];
				effect[0] = this.stats[9 + (i << 1)];
				effect[1] = this.stats[9 + (i << 1) + 1];
				this.skillList.add(effect);
			}
		}
	}

	private void initFlags() {
		this.isFlying = this.stats[8] == 0;
	}

	public final void think() {

	}

	public final ObjectList rollDrops(int levelGap) {
		ObjectList list = new ObjectList();
		int divisor = 1;

		// Gaps of 6 to 9 halve every chance, gaps above 10 drop nothing, and all other gaps keep
		// the full chance.
		if (levelGap > 5 && levelGap < 10) {
			divisor = 2;
		} else {
			if (levelGap > 10) {
				return list;
			}
		}
		int multiplier = GameData.getMultiplier(2) + 1;

		for (int j = 0; j < 5; j++) {
			int roll = GameUtil.randomInt(1, 10000);
			// The item id sits at 19 + 2j and its chance at 20 + 2j. Example: chance 5, divisor 1
			// and multiplier 4 give 500, so any roll up to 500 of 10000 drops it.
			if (roll <= this.stats[19 + (j << 1) + 1] * 100 / divisor * multiplier / 4
					&& this.stats[19 + (j << 1)] != 0) {
				int[] item = { this.stats[19 + (j << 1)], 1 };
				boolean found = false;

				// A repeated item raises the count in its existing {id, count} entry.
				for (int k = 0; k < list.size(); k++) {
					if (((int[]) list.get(k))[0] == item[0]) {
						((int[]) list.get(k))[1] = ((int[]) list.get(k))[1] + 1;
						found = true;
					}
				}
				if (!found)
					list.add(item);
			}
		}
		return list;
	}

	public final void paint(Graphics g) {
		this.animation.draw(g, this.screenX, this.screenY);
	}

	public final void update(int c) {
	}
}
