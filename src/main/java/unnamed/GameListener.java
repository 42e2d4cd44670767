package unnamed;

/**
 * Receives the lines that FibsConnection reads from the server.
 */
public interface GameListener {
	/**
	 * Called once for each line read from the server.
	 */
	void receiveLine(String line);
}
