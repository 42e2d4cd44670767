package unnamed;

/**
 * This class presents the settings of another instance as seen from the
 * opposite side.
 */
public final class ForwardingPosition implements Settings {
	private Settings inner;

	/**
	 * Wraps the given settings in a view from the opposite side.
	 * 
	 * @param inner
	 *            the settings to read from
	 */
	public ForwardingPosition(Settings inner) {
		this.inner = inner;
	}

	/**
	 * The mirrored board is copied, so changes to the result do not reach the wrapped settings.
	 */
	public final Board getBoard() {
		Board board = inner.getBoard();
		Board mirror = board.copy().flip();
		return mirror.copy();
	}

	public final int getWidth() {
		return Board.mirrorPoint(inner.getWidth());
	}

	public final int getHeight() {
		// When the height is 7, height and score pass through unchanged; otherwise the two values
		// are swapped.
		if (inner.getHeight() == 7)
			return inner.getHeight();
		return inner.getScore();
	}

	public final int getScore() {
		if (inner.getHeight() != 7)
			return inner.getHeight();
		return inner.getScore();
	}

	public final int getLevel() {
		return inner.getLevel();
	}

	/**
	 * Lives and speed are swapped, and so are name and title; the remaining flags pass through
	 * unchanged.
	 */
	public final int getLives() {
		return inner.getSpeed();
	}

	public final int getSpeed() {
		return inner.getLives();
	}

	public final String getName() {
		return inner.getTitle();
	}

	public final String getTitle() {
		return inner.getName();
	}

	public final boolean isSoundOn() {
		return inner.isSoundOn();
	}

	public final boolean isMusicOn() {
		return inner.isMusicOn();
	}

	public final boolean isVibrating() {
		return inner.isVibrating();
	}

	public final boolean isPaused() {
		return inner.isPaused();
	}

}
