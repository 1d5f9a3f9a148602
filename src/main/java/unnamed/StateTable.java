/*
 * Holds saved per-map state under a map name: five slots, each an int pair with a used flag, and
 * up to ten id entries with a boolean each. setEntry writes the entries and getState reads them
 * back. save writes the name and then the fixed layout. load reads back only the layout, so the
 * caller must already have read the name from the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StateTable {
    /**
     * Slot i uses pairs[2i] and pairs[2i+1]; both start at -1.
     */
    public int[] pairs;
    public boolean[] slotUsed;
    public String name;
    /**
     * An id of 0 marks a free entry, so id 0 matches the first free one.
     */
    private int[] entryIds;
    private boolean[] entryValues;
    private static int slotCount;
    private static int entryCount;

    static {
        StateTable.slotCount = 5;
        StateTable.entryCount = 10;
    }

    public StateTable(final String name) {
        this.name = name;
        this.pairs = new int[StateTable.slotCount << 1];
        this.slotUsed = new boolean[StateTable.slotCount];
        this.entryIds = new int[StateTable.entryCount];
        this.entryValues = new boolean[StateTable.entryCount];
        for (int i = 0; i < this.pairs.length; ++i) {
            this.pairs[i] = -1;
        }
        for (int j = 0; j < this.slotUsed.length; ++j) {
            this.slotUsed[j] = false;
        }
    }

    /**
     * Scans in order, stopping at a matching id or at the first free entry; when all ten hold
     * other ids, nothing is stored.
     */
    public final void setEntry(final int id, final boolean value) {
        for (int i = 0; i < this.entryIds.length; ++i) {
            if (this.entryIds[i] == id) {
                this.entryValues[i] = value;
                return;
            }
            if (this.entryIds[i] == 0) {
                this.entryIds[i] = id;
                this.entryValues[i] = value;
                return;
            }
        }
    }

    /**
     * A stored true gives 0, a stored false gives 1, and an absent id gives -1.
     */
    public final int getState(final int id) {
        for (int i = 0; i < this.entryIds.length; ++i) {
            if (this.entryIds[i] == id) {
                if (this.entryValues[i]) {
                    return 0;
                }
                return 1;
            }
        }
        return -1;
    }

    public final void save(final DataOutputStream out) throws IOException {
        // The length goes in one byte and each char in two, so the name "m1" takes 5 bytes.
        out.writeByte(this.name.length());
        out.writeChars(this.name);
        for (int i = 0; i < StateTable.slotCount; ++i) {
            out.writeInt(this.pairs[i << 1]);
            out.writeInt(this.pairs[(i << 1) + 1]);
            out.writeBoolean(this.slotUsed[i]);
        }
        for (int j = 0; j < StateTable.entryCount; ++j) {
            out.writeInt(this.entryIds[j]);
            out.writeBoolean(this.entryValues[j]);
        }
    }

    public final void load(final DataInputStream in) throws IOException {
        for (int i = 0; i < StateTable.slotCount; ++i) {
            this.pairs[i << 1] = in.readInt();
            this.pairs[(i << 1) + 1] = in.readInt();
            this.slotUsed[i] = in.readBoolean();
        }
        for (int j = 0; j < StateTable.entryCount; ++j) {
            this.entryIds[j] = in.readInt();
            this.entryValues[j] = in.readBoolean();
        }
    }
}
