package unnamed;

/**
 * A generic player.
 */
public abstract class PlayerBase implements Runnable {
    public String name;
    public Game owner;
	public int jobKind, rollIndex;

    public PlayerBase(String name) {
        this.name = name;
    }

	/**
	 * Called when the opponent offers the cube.
	 */
	public abstract void onDoubleOffered();

	/**
	 * true when the player has already moved its checkers on the game board
	 */
	public boolean movesOwnCheckers() {
		return false;
	}

	/**
	 * true for the AI
	 */
	public boolean isComputer() {
		return false;
	}

	/**
	 * Does the player accept the opponent's resign of the given level?
	 */
	public boolean acceptsResign(int level, Board b, int die1, int die2) {
		return false;
	}

	public static boolean isEnabled() {
		return true;
	}

	public static boolean isVisible() {
		return true;
	}

    public void run() {
    }

	public static boolean isSupported() {
		return true;
	}

    /**
     * @return this player
     */
	public final PlayerBase asBase() {
		return this;
	}

	public abstract void startTurn(boolean mayDouble, boolean rolled);

	public void onGameEnd() {
	}

	public void onGameStart() {
	}

	public void onChat(String code, String msg) {
	}

	public void onStop() {
	}

	public void onGameScored(boolean enabled) {
	}

	public void onDoubleRejected(PlayerBase other) {
	}
}
