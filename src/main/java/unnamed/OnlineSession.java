package unnamed;

/**
 * Tells whether a FIBS session is open.
 */
public final class OnlineSession {
	/**
	 * A session counts as open exactly while FibsConnection.instance is set.
	 */
	public static boolean isActive() {
		return FibsConnection.instance != null;
	}
}
