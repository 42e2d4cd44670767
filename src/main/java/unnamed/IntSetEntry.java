package unnamed;

/**
 * A simple set entry
 */
public final class IntSetEntry {
	/**
	 * Keys are compared by value; one entry per distinct key.
	 */
	public int key;
	public IntSetEntry next;
}
