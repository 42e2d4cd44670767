package unnamed;

/**
 * A generic player.
 */
public abstract class PlayerBase implements Runnable {
    public String name;
    public Game owner;
	public int moveIndex, rollIndex;

    public PlayerBase(String name) {
        this.name = name;
    }

	/**
	 * Subclasses supply the player's own turn logic.
	 */
	public abstract void execute();

	/**
	 * ok to roll
	 */
	public boolean isReady() {
		return false;
	}

	/**
	 * does player want to move?
	 */
	public boolean isBusy() {
		return false;
	}

	/**
	 * Is it valid to move checkers according to the die?
	 */
	public boolean canMove(int die, Board b, int from, int to) {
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

	public abstract void setState(boolean visibility, boolean selected);

	public void onStart() {
	}

	public void onUpdate() {
	}

	public void onEvent(String code, String msg) {
	}

	public void onStop() {
	}

	public void onToggle(boolean enabled) {
	}

	public void onAttach(PlayerBase other) {
	}
}
