/*
 * Reads event records from resources under /script/ and answers lookups by id for script and hero
 * code. The constructor loads a flat array of shorts cut into 14-short records and a text grid cut
 * into rows of three. Every lookup scans from the start, so the first record with a matching id
 * wins. runEvent is the one method that acts: it feeds a record's steps, built by getEventSteps,
 * to the hero, then may clear the hero's ailment according to the record's group.
 */
package unnamed;

public final class EventScript extends Actor
{
    /**
     * Record i spans records[i*14] to records[i*14+13]: id at offset 0, type at 1, value at 2,
     * group at 3, step count at 5, and steps from offset 6.
     */
    private short[] records;
    /**
     * Read as rows of three cells: the id as decimal text, the name, then the description.
     */
    private String[] descriptions;
    private int recordSize;
    private int stringRecordSize;

    public EventScript(final String name) {
        this.recordSize = 14;
        this.stringRecordSize = 3;
        // For name "e1" the records come from /script/e1 and the texts from /script/e1_des.txt.
        this.records = GameUtil.readShortArray(new StringBuffer().append("/script/").append(name).toString());
        this.descriptions = GameUtil.readStringGrid(new StringBuffer().append("/script/").append(name).append("_des").append(".txt").toString());
    }

    public final int getValue(final int id) {
        final int index = this.indexOf(id);
        // An unknown id gives 0, as getGroup and getType do.
        return index < 0 ? 0 : this.records[index * this.recordSize + 2];
    }

    /**
     * The id must name an existing record, since its index is used without a check.
     */
    public final ObjectList getEventSteps(final int id) {
        final ObjectList list = new ObjectList();
        int stepOffset = 0;
        final int index = this.indexOf(id);
        // Each step takes four shorts starting at offset 6, but only its first three are copied;
        // stepOffset moves by four per step.
        for (int i = 0; i < this.records[index * this.recordSize + 5]; ++i) {
            int[] step;
            // Step codes 1 and 3 give a five-element array ending in 1 and 100, and every other
            // code gives four elements ending in 1: shorts 3, 5, 20 give [3, 5, 20, 1, 100], while
            // 2, 5, 20 give [2, 5, 20, 1].
            if (this.records[index * this.recordSize + 5 + 1 + stepOffset] != 1 && this.records[index * this.recordSize + 5 + 1 + stepOffset] != 3 || this.records[index * this.recordSize + 5 + 1 + stepOffset] == 177) {
                step = new int[4];
                step[0] = this.records[index * this.recordSize + 5 + 1 + stepOffset];
                step[1] = this.records[index * this.recordSize + 5 + 2 + stepOffset];
                step[2] = this.records[index * this.recordSize + 5 + 3 + stepOffset];
                step[3] = 1;
            }
            else {
                step = new int[5];
                step[0] = this.records[index * this.recordSize + 5 + 1 + stepOffset];
                step[1] = this.records[index * this.recordSize + 5 + 2 + stepOffset];
                step[2] = this.records[index * this.recordSize + 5 + 3 + stepOffset];
                step[3] = 1;
                step[4] = 100;
            }
            list.add(step);
            stepOffset += 4;
        }
        return list;
    }

    /**
     * The group at offset 3 is the field runEvent compares with the hero's ailment.
     */
    public final int getGroup(final int id) {
        for (int i = 0; i < this.records.length / this.recordSize; ++i) {
            if (this.records[i * this.recordSize] == id) {
                return this.records[i * this.recordSize + 3];
            }
        }
        return 0;
    }

    /**
     * Ids 250 and 260 read no record: 250 grants 3000 experience, and 260 trains each skill by 300
     * before checking level-ups. Other ids apply their steps in list order.
     */
    public final void runEvent(final int id, final Hero2 hero) {
        if (id == 250) {
            hero.gainExp(3000);
            return;
        }
        if (id == 260) {
            for (int i = 0; i < hero.skillList.size(); ++i) {
                hero.trainSkill(i, 300);
            }
            hero.checkLevelUps();
            return;
        }
        final ObjectList eventSteps = this.getEventSteps(id);
        for (int j = 0; j < eventSteps.size(); ++j) {
            hero.applyEffect((int[])eventSteps.get(j));
        }
        // Status is read after the steps run, so an ailment set by a step is compared too.
        final byte ailment = hero.status;
        final int index = this.indexOf(id);
        // When the record's group is 6 or matches the hero's ailment, the ailment becomes 7 (none);
        // ailment 7 is never changed.
        if (ailment != 7 && (this.records[index * this.recordSize + 3] == 6 || this.records[index * this.recordSize + 3] == ailment)) {
            hero.status = 7;
        }
    }

    /**
     * A negative id or one with no row gives the fixed placeholder string; each row's first cell
     * is parsed, so a non-numeric cell throws NumberFormatException.
     */
    public final String getName(final int id) {
        if (id < 0) {
            return "\u65e0";
        }
        for (int i = 0; i < this.descriptions.length / this.stringRecordSize; ++i) {
            if (id == Integer.parseInt(this.descriptions[i * this.stringRecordSize])) {
                return this.descriptions[i * this.stringRecordSize + 1];
            }
        }
        return "\u65e0";
    }

    /**
     * Same search as getName, returning the third cell of the matching row.
     */
    public final String getDescription(final int id) {
        if (id < 0) {
            return "\u65e0";
        }
        for (int i = 0; i < this.descriptions.length / this.stringRecordSize; ++i) {
            if (id == Integer.parseInt(this.descriptions[i * this.stringRecordSize])) {
                return this.descriptions[i * this.stringRecordSize + 2];
            }
        }
        return "\u65e0";
    }

    public final int getType(final int id) {
        for (int i = 0; i < this.records.length / this.recordSize; ++i) {
            if (this.records[i * this.recordSize] == id) {
                return this.records[i * this.recordSize + 1];
            }
        }
        return 0;
    }

    /**
     * Returns the record number, not the array offset, so callers multiply by recordSize; -1 when
     * no record has the id.
     */
    private int indexOf(final int id) {
        for (int i = 0; i < this.records.length / this.recordSize; ++i) {
            if (this.records[i * this.recordSize] == id) {
                return i;
            }
        }
        return -1;
    }
}
