package unnamed;

/**
 * This class runs a thread that evaluates game positions for the tutor in
 * the background.
 */
public final class TutorThread extends Thread {
	private static GameEngine tutor = GameEngine.getInstance();
	private SearchOptions pendingPosition;
	public BackgammonGame game;
	private boolean running = true;
	public boolean hintRequested = false;
	public ObjectList lastHint;

	/**
	 * Sets the initial position to evaluate and starts the thread.
	 * 
	 * @param position
	 *            the first settings to evaluate
	 * @param client
	 *            the game using move advice
	 */
	public TutorThread(SearchOptions position, BackgammonGame client) {
		this.pendingPosition = position;
		this.game = client;
		// The thread starts inside the constructor, so every field must be set before start() is
		// called.
		start();
	}

	/**
	 * Returns the appropriate tutor instance that can be used to calculate
	 * move equity values.
	 * 
	 * @return the tutor element generating move advice
	 */
	public static GameEngine getTutor() {
		return tutor;
	}

	/**
	 * Notifies the thread that a new position must be evaluated.
	 * 
	 * @param position
	 *            the position to store for later evaluation
	 */
	public final synchronized void setPosition(SearchOptions position) {
		this.pendingPosition = position;
		notify();
	}

	/**
	 * Terminates the hint generating tutor thread.
	 */
	public final synchronized void shutdown() {
		this.running = false;
		notify();
	}

	/**
	 * run holds the monitor for its whole loop and only releases it in wait(), so setPosition and
	 * shutdown block while an evaluation is in progress.
	 */
	public final synchronized void run() {
		while (true) {
			if (pendingPosition != null) {
				try {
					lastHint = tutor.bestMoves(pendingPosition);
				} catch (Throwable t) {
					// A failed evaluation leaves an empty hint list rather than null.
					lastHint = new ObjectList();
					t.printStackTrace();
				}
				pendingPosition = null;
				synchronized (this) {
					Log.log(1, "Tutor is ready: "
							+ (lastHint.size > 0 ? lastHint.first()
									: "No move"));
					game.tutorFinished = true;
					// A hint requested while the tutor was busy is answered here by confirming on
					// the game.
					if (hintRequested) {
						hintRequested = false;

						game.commandAction(
								BackgammonGame.confirmCommand,
								BackgammonCanvas.getInstance());
					}
				}
			}
			try {
				// A notify that arrives while the thread is not waiting is not lost: callers
				// cannot take the monitor until run reaches wait(), and a shutdown before run
				// started is seen here.
				if (running)
					wait();
			} catch (InterruptedException ex) {
			}
			// Running is checked only after waking, so a position set together with shutdown is
			// not evaluated.
			if (!running)
				break;
		}
	}

}
