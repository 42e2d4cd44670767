package unnamed;

/**
 * The base of the move finders used by the tutor, the hints and the benchmark.
 */
public abstract class GameEngine {
	/** how many moves the quick first pass keeps for the deeper evaluation */
	protected int maxCandidates = 8;

	/**
	 * volatile, so a stop set on another thread is seen by a search that is running.
	 */
	protected volatile boolean stopped;

	private static GameEngine instance;

	/** the engine shared by the tutor */
	public static synchronized GameEngine getInstance() {
		// The engine is created once; the method is synchronized, so two threads never get
		// different engines.
		if (instance == null) {
			instance = createDefault();
		}
		return instance;
	}

	public static GameEngine createDefault() {
		return new MoveFinder();
	}

	public abstract void setLevel(int level);

	public abstract ObjectList bestMoves(SearchOptions params);

	public abstract MoveResult evaluate(SearchOptions params, boolean evaluateCube);
}
