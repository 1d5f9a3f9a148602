package unnamed;

/**
 * Plain data holder for a spawn point; all fields are public and set by callers.
 */
public final class SpawnInfo {
	public short x;

	public short y;

	public byte type;

	public String scriptPath;

	public short[] size;

	public int count;
}
