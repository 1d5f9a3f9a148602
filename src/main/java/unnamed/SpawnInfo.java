package unnamed;

/**
 * Plain data holder for a map trigger (GameData reads them from /gut/NN.evt): the tile
 * rectangle at x, y of size {width, height} and the script it runs; all fields are public and set
 * by callers.
 */
public final class SpawnInfo {
	public short x;

	public short y;

	public byte type;

	public String scriptPath;

	public short[] size;

	public int count;
}
