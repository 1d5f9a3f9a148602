package unnamed;

/**
 * A node of the A* search: a cell, its cost from the start, its estimate to the goal and their
 * sum; a zero cost and estimate leave all three at 0.
 */
final class MoveStep {
    public int heapIndex;
    public MoveStep parent;
    public byte row;
    public byte col;
    public byte cost;
    public byte estimate;
    public byte sum;

    public MoveStep(final byte row, final byte col, final byte cost, final byte estimate) {
        this.row = row;
        this.col = col;
        if (cost == 0 && estimate == 0) {
            return;
        }
        this.cost = cost;
        this.estimate = estimate;
        // The sum is cut to a byte, so 100 plus 100 wraps to -56.
        this.sum = (byte) (this.cost + this.estimate);
    }
}
