/*
 * Holds a skill table of 20-short records and a text grid of {id, name, description} triples, both
 * loaded from the given script path. Each lookup scans by skill id, and indexOf maps an id to its
 * record so the getters and formulas can read fixed offsets within it.
 */
package unnamed;

public final class ScriptData {
	public final short[] data;
	private String[] texts;
	public int stride = 20;
	private int textStride = 3;

	public ScriptData(String scriptPath) {
		this.data = GameUtil.readShortArray("/script/" + scriptPath);
		this.texts = GameUtil.readStringGrid("/script/" + scriptPath + "_des" + ".txt");
	}

	public final String getName(int skillId) {
		// Each triple's first cell is parsed as an integer; the first match wins, and no match
		// gives an empty string.
		for (int i = 0; i < this.texts.length / this.textStride; i++)
			if (Integer.parseInt(this.texts[i * this.textStride]) == skillId)
				return this.texts[i * this.textStride + 1];
		return "";
	}

	public final String getDescription(int skillId) {
		for (int i = 0; i < this.texts.length / this.textStride; i++)
			if (Integer.parseInt(this.texts[i * this.textStride]) == skillId)
				return this.texts[i * this.textStride + 2];
		return "";
	}

	public final int indexOf(int skillId) {
		// Returns the record number, not the array offset, or -1; the methods below index with it
		// directly, so skillId must exist in the table.
		for (int i = 0; i < this.data.length / this.stride; i++) {
			if (this.data[this.stride * i] == skillId)
				return i;
		}
		return -1;
	}

	public final boolean isLocked(int skillId) {
		if (this.data[this.stride * indexOf(skillId) + 3] == 1)
			return true;
		return false;
	}

	public final int getRange(int skillId) {
		return this.data[this.stride * indexOf(skillId) + 2];
	}

	private int getGroup(int skillId) {
		return this.data[indexOf(skillId) * this.stride + 5];
	}

	public final int getCooldown(int skillId) {
		// Skill 12 always reports 6 and ignores its record.
		if (skillId == 12)
			return 6;
		return this.data[indexOf(skillId) * this.stride + 7];
	}

	public final int calcDamage(int skillId, int level) {
		int multiplier = 1;
		int divisions = 0;

		// Each raise of multiplier pairs with one later division by 10, so the net boost is 2, 2.5
		// or 5 times.
		if (getGroup(skillId) == 0 && this.data[indexOf(skillId) * this.stride + 10] == 1) {
			multiplier = 20;
			divisions++;
		}
		if (this.data[indexOf(skillId) * this.stride + 6] == 5) {
			multiplier *= 25;
			divisions++;
		}

		// Example: offsets 11 and 12 at 40 and 10, level 5, range 0, multiplier 1: (20 + 10) * 15
		// * 100 / 10000 = 4, doubled to 8.
		int baseDamage = (this.data[indexOf(skillId) * this.stride + 10 + 1] / 2
				+ this.data[indexOf(skillId) * this.stride + 10 + 2] * level / 5) * (level + 10) * (100 + getRange(skillId))
				* multiplier / 10000;

		for (int i = 0; i < divisions; i++) {
			baseDamage /= 10;
		}

		// Clamping before the shift makes every result at least 2.
		if (baseDamage < 1)
			baseDamage = 1;

		return baseDamage << 1;
	}

	public final ObjectList getEffects(int skillId, int level) {
		ObjectList effects = new ObjectList();
		int row = indexOf(skillId);

		// The first event gets kind 1 and flag 1 only when offsets 10 and 5 both hold 1; otherwise
		// its kind comes from offset 10 and its last value from offset 13.
		if (this.data[row * this.stride + 10] == 1 && this.data[row * this.stride + 5] == 1) {
			int[] evt = new int[4];
			evt[0] = 1;
			evt[1] = 1;
			evt[2] = this.data[row * this.stride + 11] + this.data[row * this.stride + 12] * level;
			evt[3] = this.data[row * this.stride + 19];
			effects.add(evt);
		} else {
			int[] evt = new int[4];
			evt[0] = this.data[row * this.stride + 10];
			evt[1] = 0;
			evt[2] = this.data[row * this.stride + 11] + this.data[row * this.stride + 12] * level;

			evt[3] = this.data[row * this.stride + 10 + 3];
			effects.add(evt);
		}
		// A second event exists only when offset 14 holds 9; kinds 5, 1, 3 and 4 override its last
		// value, which then grows by one, so kind 3 ends at 5.
		if (this.data[row * this.stride + 10 + 4] == 9) {
			int[] evt = new int[4];
			evt[0] = this.data[row * this.stride + 10 + 5];
			evt[1] = this.data[row * this.stride + 10 + 6];
			evt[2] = this.data[row * this.stride + 10 + 7] + this.data[row * this.stride + 10 + 8] * level;
			evt[3] = this.data[row * this.stride + 10 + 9];

			switch (evt[0]) {
			case 5:
				evt[3] = 2;
				break;
			case 1:
			case 3:
			case 4:
				evt[3] = 4;
				break;
			}
			evt[3]++;

			effects.add(evt);
		}
		return effects;
	}

	public final int getType(int skillId) {
		return this.data[indexOf(skillId) * this.stride + 6];
	}

	public final int calcExpCost(int listIndex, int skillId, int level) {
		// Level 10 costs nothing; level 0 also gives 0, since nextLevel - 1 is 0.
		if (level == 10)
			return 0;

		int nextLevel = level + 1;
		int costFactor = 10 + (listIndex + 2);

		if (this.data[indexOf(skillId) * this.stride + 6] == 5)
			costFactor += 25;
		if (getGroup(skillId) == 0 && this.data[indexOf(skillId) * this.stride + 10] == 1)
			costFactor += 15;
		// Example: listIndex 0, level 1, no bonuses: 1 * 12 * 2 * 12 / 10 = 28.
		return (nextLevel - 1) * (nextLevel * 3 + 6) * nextLevel * costFactor / 10;
	}
}
