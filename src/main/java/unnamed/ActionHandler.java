package unnamed;

/**
 * Told how many chat messages are waiting.
 */
public interface ActionHandler {
	/**
	 * Called with the new count whenever the inbox queue grows or shrinks.
	 */
	void setPendingCount(int n);
}
