package unnamed;

/**
 * Fixed-width table of 14 shorts per record, keyed by the first short, with a text table of three
 * columns: id, name and description.
 */
public final class EventScript extends Actor
{
    private short[] script;
    private String[] descriptions;
    private int recordSize;
    private int stringRecordSize;

    public EventScript(final String s) {
        this.recordSize = 14;
        this.stringRecordSize = 3;
        this.script = GameUtil.readShortArray(new StringBuffer().append("/script/").append(s).toString());
        this.descriptions = GameUtil.readStringGrid(new StringBuffer().append("/script/").append(s).append("_des").append(".txt").toString());
    }

    public final int getValue(final int n) {
        final int index = this.indexOf(n);
        // An unknown id gives 0, as getGroup and getType do.
        return index < 0 ? 0 : this.script[index * this.recordSize + 2];
    }

    public final ObjectList getEventSteps(final int n) {
        final ObjectList list = new ObjectList();
        int n2 = 0;
        final int index = this.indexOf(n);
        // The sixth short of a record is the step count; each step takes four shorts, of which the
        // first three are copied.
        for (int i = 0; i < this.script[index * this.recordSize + 5]; ++i) {
            int[] array;
            // Types 1 and 3 get a fifth value of 100; all other types get four values.
            if (this.script[index * this.recordSize + 5 + 1 + n2] != 1 && this.script[index * this.recordSize + 5 + 1 + n2] != 3 || this.script[index * this.recordSize + 5 + 1 + n2] == 177) {
                (array = new int[4])[0] = this.script[index * this.recordSize + 5 + 1 + n2];
                array[1] = this.script[index * this.recordSize + 5 + 2 + n2];
                array[2] = this.script[index * this.recordSize + 5 + 3 + n2];
                array[3] = 1;
            }
            else {
                (array = new int[5])[0] = this.script[index * this.recordSize + 5 + 1 + n2];
                array[1] = this.script[index * this.recordSize + 5 + 2 + n2];
                array[2] = this.script[index * this.recordSize + 5 + 3 + n2];
                array[3] = 1;
                array[4] = 100;
            }
            list.add(array);
            n2 += 4;
        }
        return list;
    }

    public final int getGroup(final int n) {
        for (int i = 0; i < this.script.length / this.recordSize; ++i) {
            if (this.script[i * this.recordSize] == n) {
                return this.script[i * this.recordSize + 3];
            }
        }
        return 0;
    }

    public final void runEvent(final int n, final Hero2 hero2) {
        // Ids 250 and 260 are special: 250 grants 3000 experience, and 260 trains every learnable
        // skill by 300 and then checks level ups.
        if (n == 250) {
            hero2.gainExp(3000);
            return;
        }
        if (n == 260) {
            for (int i = 0; i < hero2.effects.size(); ++i) {
                hero2.trainSkill(i, 300);
            }
            hero2.checkLevelUps();
            return;
        }
        final ObjectList eventSteps = this.getEventSteps(n);
        for (int j = 0; j < eventSteps.size(); ++j) {
            hero2.applyEffect((int[])eventSteps.get(j));
        }
        final byte jobClass = hero2.phase;
        final int index = this.indexOf(n);
        // When the record's group is 6 or matches the hero's class, the hero's class becomes 7;
        // class 7 is never changed.
        if (jobClass != 7 && (this.script[index * this.recordSize + 3] == 6 || this.script[index * this.recordSize + 3] == jobClass)) {
            hero2.phase = 7;
        }
    }

    public final String getName(final int n) {
        if (n < 0) {
            return "\u65e0";
        }
        // Ids in the text table must be numeric, or parseInt throws.
        for (int i = 0; i < this.descriptions.length / this.stringRecordSize; ++i) {
            if (n == Integer.parseInt(this.descriptions[i * this.stringRecordSize])) {
                return this.descriptions[i * this.stringRecordSize + 1];
            }
        }
        return "\u65e0";
    }

    public final String getDescription(final int n) {
        if (n < 0) {
            return "\u65e0";
        }
        for (int i = 0; i < this.descriptions.length / this.stringRecordSize; ++i) {
            if (n == Integer.parseInt(this.descriptions[i * this.stringRecordSize])) {
                return this.descriptions[i * this.stringRecordSize + 2];
            }
        }
        return "\u65e0";
    }

    public final int getType(final int n) {
        for (int i = 0; i < this.script.length / this.recordSize; ++i) {
            if (this.script[i * this.recordSize] == n) {
                return this.script[i * this.recordSize + 1];
            }
        }
        return 0;
    }

    private int indexOf(final int n) {
        for (int i = 0; i < this.script.length / this.recordSize; ++i) {
            if (this.script[i * this.recordSize] == n) {
                return i;
            }
        }
        return -1;
    }
}
