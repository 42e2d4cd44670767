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

	public final int getSideOnRoll() {
		return Board.mirrorPoint(inner.getSideOnRoll());
	}

	public final int getDie1() {
		// When die 1 is 7, the dice pass through unchanged; otherwise the two values
		// are swapped.
		if (inner.getDie1() == 7)
			return inner.getDie1();
		return inner.getDie2();
	}

	public final int getDie2() {
		if (inner.getDie1() != 7)
			return inner.getDie1();
		return inner.getDie2();
	}

	public final int getMatchLength() {
		return inner.getMatchLength();
	}

	/**
	 * The start scores are swapped, and so are the names; the remaining flags pass through
	 * unchanged.
	 */
	public final int getStartScore2() {
		return inner.getStartScore1();
	}

	public final int getStartScore1() {
		return inner.getStartScore2();
	}

	public final String getName2() {
		return inner.getName1();
	}

	public final String getName1() {
		return inner.getName2();
	}

	public final boolean isSoundOn() {
		return inner.isSoundOn();
	}

	public final boolean isJacoby() {
		return inner.isJacoby();
	}

	public final boolean isVibrating() {
		return inner.isVibrating();
	}

	public final boolean isCrawford() {
		return inner.isCrawford();
	}

}
