package unnamed;

/**
 * This class holds the rollout evaluation for a position.
 * <p>
 * A rollout evaluation holds the equity and the chances of winning, of
 * winning a gammon and of winning a backgammon for the onplaying side and
 * his opponent, optionally together with a match equity.
 * </p>
 * The utility methods of this class allow to swap sides or get winning
 * probabilities for either side.
 */
public class EquityStats {

	/**
	 * A single shared buffer, so format is not reentrant across threads.
	 */
	private static StringBuffer buffer = new StringBuffer(50);
	/**
	 * The rollout cube value.
	 */
	public int cube;

	/**
	 * The equity value on a scale from -1 (losing) to +1 (winning)
	 */
	private int equity;

	private int win;
	private int gammon;
	private int backgammon;
	private int lose;
	private int loseGammon;
	private int loseBackgammon;

	/**
	 * -99999 means "no match equity"; setMatchEquity and reset both rely on this value.
	 */
	private int matchEquity = -99999;
	private boolean hasMatchEquity;

	/**
	 * Resets all values to their default value of 0.
	 */
	public final void reset() {
		loseBackgammon = 0;
		loseGammon = 0;
		lose = 0;
		backgammon = 0;
		gammon = 0;
		win = 0;
		equity = 0;
		cube = 0;
		hasMatchEquity = false;
		matchEquity = -99999;
	}

	/**
	 * Swaps the views of this evaluation for the onplaying side.
	 * 
	 * @return an object that represents the evaluation data for the current
	 *         onplaying side.
	 */
	public final EquityStats swapSides() {
		// Swaps the two sides in place and returns this same object, not a copy.
		equity = -equity;
		int tmp = win;
		win = lose;
		lose = tmp;
		tmp = gammon;
		gammon = loseGammon;
		loseGammon = tmp;
		tmp = backgammon;
		backgammon = loseBackgammon;
		loseBackgammon = tmp;
		
		// Match equity is on a 0 to 1 scale, so swapping sides takes 1 - value rather than
		// negating it.
		if (hasMatchEquity) {
			matchEquity = FixedMath.ONE - matchEquity;			
		}
		return this;
	}

	/**
	 * Retrieves the equity for the given side.
	 * 
	 * @param leftSide
	 *            <code>true</code>, if the left board side is requested,
	 *            <code>false</code> otherwise
	 * @return the equity for the given side represented in the range from -1
	 *         to +1.
	 */
	public final int equityFor(boolean leftSide) {
		if (leftSide)
			return equity;
		return -equity;
	}

	/**
	 * Retrieves the probability, that the given side wins for any kind.
	 * 
	 * @param leftSide
	 *            <code>true</code>, if the left board side is requested,
	 *            <code>false</code> otherwise
	 * @return the winning probability for the given side ranging from 0 to 1.
	 */
	public final int winFor(boolean leftSide) {
		if (leftSide)
			return win;
		return lose;
	}

	/**
	 * Retrieves the probability, that the given side wins a gammon.
	 * 
	 * @param leftSide
	 *            <code>true</code>, if the left board side is requested,
	 *            <code>false</code> otherwise
	 * @return the gammon probability for the given side ranging from 0 to 1.
	 */
	public final int gammonFor(boolean leftSide) {
		if (leftSide)
			return gammon;
		return loseGammon;
	}

	/**
	 * Retrieves the probability, that the given side wins a backgammon.
	 * 
	 * @param leftSide
	 *            <code>true</code>, if the left board side is requested,
	 *            <code>false</code> otherwise
	 * @return the backgammon probability for the given side ranging from 0
	 *         to 1.
	 */
	public final int backgammonFor(boolean leftSide) {
		if (leftSide)
			return backgammon;
		return loseBackgammon;
	}

	/**
	 * Computes the equity from the winning chances and overwrites the old
	 * equity value with the new equity computed.
	 * 
	 * @return the equity computed
	 */
	public final int computeEquity() {
		// Each gammon and backgammon adds one more point on top of the plain win; for example win
		// 0.6, gammon 0.2 and lose 0.4 gives 0.4.
		equity = win + gammon + backgammon - lose - loseGammon - loseBackgammon;
		return equity;
	}

	/**
	 * Sets the winning and losing values.
	 * 
	 * @param leftSideWinning
	 *            the left side's winning probability in the range from 0 to 1.
	 * @param rightSideWinning
	 *            the right side's winning probability in the range from 0 to
	 *            1.
	 */
	public final void setWinLose(int leftSideWinning, int rightSideWinning) {
		win = leftSideWinning;
		lose = rightSideWinning;
	}

	/**
	 * Sets the gammon value for the given side.
	 * 
	 * @param gammon
	 *            the winning probability in the range from 0 to 1.
	 * @param isLeft
	 *            true if the left side's gammon is requested
	 */
	public final void setGammon(int gammon, boolean isLeft) {
		if (isLeft)
			this.gammon = gammon;
		else
			this.loseGammon = gammon;
	}

	/**
	 * Sets the backgammon value for the given side.
	 * 
	 * @param backgammon
	 *            the winning probability in the range from 0 to 1.
	 * @param isLeft
	 *            flag if the left side's winning probability is set
	 */
	public final void setBackgammon(int backgammon, boolean isLeft) {
		if (isLeft)
			this.backgammon = backgammon;
		else
			this.loseBackgammon = backgammon;
	}

	/**
	 * Sets the gammon chances for both sides.
	 * 
	 * @param leftSideGammon
	 *            the left winning gammon chances from 0 to 1.
	 * @param rightSideGammon
	 *            the right winning gammon chances from 0 to 1.
	 */
	public final void setGammons(int leftSideGammon, int rightSideGammon) {
		gammon = leftSideGammon;
		loseGammon = rightSideGammon;
	}

	/**
	 * Sets the backgammon chances for both sides.
	 * 
	 * @param leftSideBackgammon
	 *            the left winning backgammon chances from 0 to 1.
	 * @param rightSideBackgammon
	 *            the right winning backgammon chances from 0 to 1.
	 */
	public final void setBackgammons(int leftSideBackgammon,
			int rightSideBackgammon) {
		backgammon = leftSideBackgammon;
		loseBackgammon = rightSideBackgammon;
	}

	/**
	 * Copies the values of another rollout evaluation for the same position.
	 * 
	 * @param source
	 *            the source to copy the values from
	 * @return this object
	 */
	public final EquityStats copyFrom(EquityStats source) {
		cube = source.cube;
		equity = source.equity;
		win = source.win;
		gammon = source.gammon;
		backgammon = source.backgammon;
		lose = source.lose;
		loseGammon = source.loseGammon;
		loseBackgammon = source.loseBackgammon;
		this.hasMatchEquity = source.hasMatchEquity;
		this.matchEquity = source.matchEquity;
		return this;
	}

	/**
	 * Adds the equity values of the other source position to this one.
	 * 
	 * @param source
	 *            the source to be added to this one
	 * @param factor
	 *            an integer multiplication factor
	 */
	public final void addScaled(EquityStats source, int factor) {
		// The factor is a plain integer, not a fixed-point value; match equity and cube are left
		// untouched.
		equity += factor * source.equity;
		win += factor * source.win;
		gammon += factor * source.gammon;
		backgammon += factor * source.backgammon;
		lose += factor * source.lose;
		loseGammon += factor * source.loseGammon;
		loseBackgammon += factor * source.loseBackgammon;
	}

	/**
	 * Multiplies the current values with a constant.
	 * 
	 * @param value
	 *            the value in fixed point arithmetic format
	 */
	public final void multiplyBy(int value) {
		// Match equity and cube are not scaled.
		equity = FixedMath.mulFix(equity, value);
		win = FixedMath.mulFix(win, value);
		gammon = FixedMath.mulFix(gammon, value);
		backgammon = FixedMath.mulFix(backgammon, value);
		lose = FixedMath.mulFix(lose, value);
		loseGammon = FixedMath.mulFix(loseGammon, value);
		loseBackgammon = FixedMath.mulFix(loseBackgammon, value);
	}

	public String toString() {
		return format(null, false);
	}

	public String format(String head, boolean multiLine) {
		// Output is rebuilt in the shared buffer on every call, and each number is shown with four
		// decimals.
		buffer.setLength(0);
		if (head != null)
			buffer.append(Localizer.translate(head)).append(" ");
		buffer.append(Localizer.translate("equity")).append(":")
				.append(FixedMath.formatFixed(equity, 4)).append(multiLine ? '\n'
						: ' ');
		buffer.append(Localizer.translate("Win")).append(":")
				.append(FixedMath.formatFixed(win, 4)).append(" ")
				.append(Localizer.translate("Gam")).append(":")
				.append(FixedMath.formatFixed(gammon, 4)).append(" ")
				.append(Localizer.translate("BG")).append(":")
				.append(FixedMath.formatFixed(backgammon, 4)).append(multiLine ? '\n'
						: ' ');
		buffer.append(Localizer.translate("Los")).append(":")
				.append(FixedMath.formatFixed(lose, 4)).append(" ")
				.append(Localizer.translate("Gam")).append(":")
				.append(FixedMath.formatFixed(loseGammon, 4)).append(" ")
				.append(Localizer.translate("BG")).append(":")
				.append(FixedMath.formatFixed(loseBackgammon, 4));
		if (hasMatchEquity)
			buffer.append(multiLine ? '\n' : ' ').append(Localizer.translate("Match-Eq")).append(":")
					.append(FixedMath.formatFixed(matchEquity, 4));
		return buffer.toString();
	}

	public final Object copy() {
		EquityStats copy = new EquityStats();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Sets the match equity for this position. Passing the value -99999
	 * clears the match equity.
	 * 
	 * @param matchEquity
	 *            the match equity to store
	 * @param left
	 *            true if left side's game points are tracked
	 */
	public final void setMatchEquity(int matchEquity, boolean left) {
		// The value is stored from the left side's view; a right-side value is flipped to 1 -
		// value.
		hasMatchEquity = (matchEquity != -99999);
		this.matchEquity = left ? matchEquity : FixedMath.ONE - matchEquity;
	}

	/**
	 * Returns the match equity for the given player.
	 * 
	 * @param left
	 *            true if left side's game points are tracked
	 * @return a match equity for winning or losing
	 */
	public final int matchEquityFor(boolean left) {
		// When no match equity is set, this still returns -99999, or 1 + 99999 for the right side.
		return left ? matchEquity : FixedMath.ONE - matchEquity;
	}

	/**
	 * Returns the effective equity of this rollout. If the match equity is
	 * stored, this is returned. Otherwise, the equity is returned.
	 * 
	 * @param left
	 *            true to query the equity for the left side
	 * @return the appropriate equity or match equity
	 */
	public final int effectiveEquityFor(boolean left) {
		if (hasMatchEquity)
			return matchEquityFor(left);
		return equityFor(left);
	}

	public boolean equals(Object other) {
		if (!(other instanceof EquityStats))
			return false;
		EquityStats otherStats = (EquityStats) other;
		if (win != otherStats.win)
			return false;
		if (gammon != otherStats.gammon)
			return false;
		if (backgammon != otherStats.backgammon)
			return false;
		if (lose != otherStats.lose)
			return false;
		if (loseGammon != otherStats.loseGammon)
			return false;
		if (loseBackgammon != otherStats.loseBackgammon)
			return false;
		if (equity != otherStats.equity)
			return false;
		if (cube != otherStats.cube)
			return false;
		if (hasMatchEquity != otherStats.hasMatchEquity)
			return false;
		// Match equity values are only compared when both objects have one.
		if (hasMatchEquity && matchEquity != otherStats.matchEquity)
			return false;
		return true;
	}

	/**
	 * Returns the share of the specified side's wins that are gammons but
	 * not backgammons.
	 * 
	 * @param left
	 *            set to true if the rate for the left side is to be returned
	 * @return the fixed-point value denoting the rate, 0 without wins
	 */
	public final int plainGammonRate(boolean left) {
		// Returns 0 when the side has no wins, which avoids division by zero. The result is
		// (gammon - backgammon) / win.
		if (winFor(left) > 0)
			return FixedMath
					.divFix(gammonFor(left) - backgammonFor(left), winFor(left));
		return 0;
	}

	/**
	 * Returns the share of the specified side's wins that are backgammons.
	 * 
	 * @param left
	 *            set to true if the rate for the left side is to be returned
	 * @return the fixed-point value denoting the rate, 0 without wins
	 */
	public final int backgammonRate(boolean left) {
		// Returns backgammon / win for the side, and 0 when the side has no wins.
		if (winFor(left) > 0)
			return FixedMath.divFix(backgammonFor(left), winFor(left));
		return 0;
	}

}
