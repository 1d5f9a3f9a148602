/*
 * Holds an equipment table loaded at construction from a script resource: a flat array of
 * fixed-size short records, plus a description grid read as consecutive triples of id, label and
 * number. Every lookup scans linearly and stops at the first matching id, so a duplicate id hides
 * later entries. applyTo combines the parts: it finds the slot, applies the stat difference
 * against the hero's current item, then stores the new id.
 */
package unnamed;

public final class ScriptTable extends Actor {

    private String[] descriptionLines;
    private short[] records;
    /**
     * Each record is 13 shorts: id, slot, four wearer flags, category, required level, then five
     * stat values.
     */
    private int recordSize = 13;

    public ScriptTable(String scriptName) {
        this.records = GameUtil.readShortArray("/script/" + scriptName);
        // getTextValue and getLabel read this grid in triples, so any strings beyond the last full
        // triple are ignored.
        this.descriptionLines = GameUtil.readStringGrid("/script/" + scriptName + "_des" + ".txt");
    }

    public final int getTextValue(int id) {
        // parseInt throws NumberFormatException if an id or value string is not numeric.
        for (int i = 0; i < this.descriptionLines.length / 3; i++) {
            if (Integer.parseInt(this.descriptionLines[i * 3]) == id) {
                return Integer.parseInt(this.descriptionLines[i * 3 + 2]);
            }
        }
        return -1;
    }

    public final int getSlot(int id) {
        for (int i = 0; i < this.records.length / this.recordSize; i++) {
            if (this.records[i * this.recordSize] == id) {
                // Slots are stored 1-based in the record and returned 0-based.
                return this.records[i * this.recordSize + 1] - 1;
            }
        }
        return -1;
    }

    public final boolean isAvailable(GameObject target, int id, boolean checkRequirement) {
        // If no record matches, offset stays 0 and the first record's flags and level are used.
        int offset = 0;
        for (int i = 0; i < this.records.length / this.recordSize; i++) {
            if (this.records[i * this.recordSize] == id) {
                offset = i * this.recordSize;
                break;
            }
        }
        boolean available = false;
        // Wearer flags are indexed by target.frameId - 1001, so frameIds 1001 to 1004 map to
        // record positions 2 to 5; for example, frameId 1003 reads offset + 4.
        if (this.records[(offset + 2) + (target.frameId - 1001)] == 1) {
            available = true;
        }
        if (!checkRequirement) {
            return available;
        }
        if (target.level < this.records[offset + 7]) {
            available = false;
        }
        return available;
    }

    public final int getRequiredLevel(int id) {
        for (int i = 0; i < this.records.length / this.recordSize; i++) {
            if (this.records[i * this.recordSize] == id) {
                return this.records[(i * this.recordSize) + 7];
            }
        }
        return -1;
    }

    public final int[] getStats(int id) {
        int[] stats = new int[5];
        for (int i = 0; i < this.records.length / this.recordSize; i++) {
            if (this.records[i * this.recordSize] == id) {
                for (int j = 8; j < stats.length + 8; j++) {
                    stats[j - 8] = this.records[(i * this.recordSize) + j];
                }
                return stats;
            }
        }
        return null;
    }

    public final int[] getStatDelta(int newId, int oldId) {
        int[] newStats = new int[5];
        int[] oldStats = new int[5];
        // A negative id counts as an empty slot and contributes zeros. For example, new
        // {5,0,2,0,0} against old {3,1,2,0,0} gives {2,-1,0,0,0}. An unknown non-negative id makes
        // getStats return null.
        if (newId >= 0) {
            newStats = getStats(newId);
        }
        if (oldId >= 0) {
            oldStats = getStats(oldId);
        }
        for (int i = 0; i < newStats.length; i++) {
            newStats[i] = newStats[i] - oldStats[i];
        }
        return newStats;
    }

    public final void applyTo(int id, Hero2 hero) {
        // A negative id encodes the slot directly as -(slot + 1)
        int slot = -(id + 1);
        if (id >= 0) {
            slot = getSlot(id);
        }
        // For example, id -3 targets slot 2: the delta is zero minus the stats of the item now in
        // slot 2, which removes its bonus, and slot 2 then holds -3.
        hero.applyBonus(getStatDelta(id, hero.getEquipped(slot)));
        hero.equipment[slot] = id;
    }

    public final String getLabel(int id) {
        // Both special ids return fixed strings before any search, and an unmatched id falls back
        // to the same string as a negative id.
        if (id == -100) {
            return "\u5378\u4e0b";
        }
        if (id < 0) {
            return "\u65e0";
        }
        for (int i = 0; i < this.descriptionLines.length / 3; i++) {
            if (id == Integer.parseInt(this.descriptionLines[i * 3])) {
                return this.descriptionLines[(i * 3) + 1];
            }
        }
        return "\u65e0";
    }


    public final int getCategory(int id) {
        for (int i = 0; i < this.records.length / this.recordSize; i++) {
            if (this.records[i * this.recordSize] == id) {
                return this.records[(i * this.recordSize) + 6];
            }
        }
        // Unlike the other lookups, an unmatched id yields 1 rather than -1.
        return 1;
    }
}
