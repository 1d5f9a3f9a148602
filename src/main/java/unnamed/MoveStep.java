package unnamed;

/**
 * One movement step from an origin; a zero delta leaves dx, dy and sum at 0.
 */
final class MoveStep {
    public int order;
    public MoveStep next;
    public byte originX;
    public byte originY;
    public byte dx;
    public byte dy;
    public byte sum;

    public MoveStep(final byte originX, final byte originY, final byte dx, final byte dy) {
        this.originX = originX;
        this.originY = originY;
        if (dx == 0 && dy == 0) {
            return;
        }
        this.dx = dx;
        this.dy = dy;
        // The sum is cut to a byte, so 100 plus 100 wraps to -56.
        this.sum = (byte) (this.dx + this.dy);
    }
}
