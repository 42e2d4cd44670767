package unnamed;

/**
 * Where the rolls come from: the random dice, or the server in a FIBS match.
 *
 */
public interface DiceSource {
	/** Reseeds the source. */
	public abstract void reset();
	/**
	 * Returns the next roll.
	 */
	public Dice getDice(boolean opening);
	/**
	 * <code>true</code> when rolls may be taken ahead of their turn.
	 */
	public abstract boolean canRollAhead();
	/**
	 * Reseeds the source and skips the given number of rolls.
	 * @param seed
	 * @param count
	 */
	public abstract void replay(long seed, int count);
}
