/*
 * Carries level data as public fields with no behaviour: counts, mode, dimensions, and
 * two-dimensional arrays of shorts, bytes and strings.
 */
package unnamed;

public final class LevelData {
   public short count;
   public byte mode;
   public byte width;
   public byte height;
   public short[][] tileIds;
   public String[][] lines;
   public byte[][] flags;
   public short[][] tileGrid;
   public short[][] heights;
   public String[][] labels;

   static {
      String[] operators = new String[]{"&&", "!"};
   }
}
