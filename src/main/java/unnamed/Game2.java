package unnamed;

/**
 * A calculating task that is queried regularly until it is done.
 *
 */
public interface Game2 {
	/** Resets the state. */
	public abstract void reset();
	/**
	 * Creates a state object.
	 */
	public Dice createState(boolean optimal);
	/**
	 * <code>true</code> when done.
	 */
	public abstract boolean isDone();
	/**
	 * Runs a step of the task on the calling thread.
	 * @param elapsed
	 * @param budget
	 */
	public abstract void tick(long elapsed, int budget);
}
