package unnamed;

/**
 * Holds a target index and a count.
 */
public final class MoveSlot {

	/**
	 * the index of the target, -1 if unset
	 */
	public int index = -1;
	
	/**
	 * The count for the target.
	 */
	public int count;
}
