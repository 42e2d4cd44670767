package unnamed;

/**
 * Receives a player's reputation as FibsConnection reads it from RepBot.
 */
public interface RatingListener {
	/**
	 * Called each time a RepBot line yields a reputation number.
	 */
	void setReputation(int reputation);
}
