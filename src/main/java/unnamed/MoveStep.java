package unnamed;

/**
 * One movement step from an origin; a zero delta leaves dx, dy and sum at 0.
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
