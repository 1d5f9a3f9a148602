/*
 * Holds a name with a byte array and a short array; no behaviour.
 */
package unnamed;

public final class DataBlock {
    public String name;
    public byte[] byteData;
    public short[] shortData;
}
