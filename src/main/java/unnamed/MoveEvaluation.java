package unnamed;

/**
 * Keeps track of the equity bounds at different cube values.
 */
public final class MoveEvaluation {
	private static String noWinMessage = "no winning probability given";
	/** 0.5 in fixed point arithmetic */
	private static int halfValue = FixedMath.fromInt(5) / 10;
	/** 0.25 in fixed point arithmetic */
	private static int quarterValue = FixedMath.fromInt(25)/100;
	/** 4.0 in fixed point arithmetic */
	private static int fourValue = FixedMath.fromInt(4);
	/**
	 * Ratio of all wins (including gammons and backgammons) to the wins of
	 * the first side.
	 */
	private int firstSum;
	/**
	 * Ratio of all wins (including gammons and backgammons) to the wins of
	 * the second side.
	 */
	private int secondSum;
	/**
	 * The cube level for which these bounds are calculated.
	 */
	private int cubeLevel;
	/**
	 * This flag indicates if the game is played under the Jacoby rule.
	 */
	private boolean jacoby;
	/**
	 * The winning probability of the first side.
	 */
	private int equityValue;
	/**
	 * The lower winning probability bound of the linear range.
	 */
	private int lowerBound;
	/**
	 * The upper winning probability bound of the linear range.
	 */
	public int upperBound;
	/**
	 * The center winning probability bound.
	 */
	public int centerBound;

	/**
	 * Updates the equity bounds for the given rollout and cube value.
	 * 
	 * @param data
	 *            the rollout evaluation
	 * @param cube
	 *            the current cube value
	 * @param jacoby
	 *            true, if the Jacoby rule is in effect
	 */
	public final void evaluate(EquityStats data, int cube, boolean jacoby) {
		// Both sums are computed before the bounds below, which read them; a side without wins
		// gets 0 rather than a division by zero.
		firstSum = computeFirstSide(data);
		secondSum = computeSecondSide(data);
		this.cubeLevel = cube;
		this.jacoby = jacoby;
		this.equityValue = data.winFor(true);
		lowerBound = lowerEquity(firstSum, secondSum, cubeLevel);
		upperBound = upperEquity(firstSum, secondSum, cubeLevel);
		centerBound = centerEquity(firstSum, secondSum, cubeLevel);
	}

	private static int computeFirstSide(EquityStats data) {
		int win = data.winFor(true);
		if (win == 0)
			return 0;
		// Ratio of all wins to plain wins, so it is at least 1.0 when gammons are non-negative;
		// for example win 0.5 with gammon 0.1 and backgammon 0 gives 1.2.
		return FixedMath.divFix(
				win
						+ data.gammonFor(true)
						+ data.backgammonFor(true),
				win);
	}

	private static int computeSecondSide(EquityStats data) {
		int win = data.winFor(false);
		if (win == 0)
			return 0;
		return FixedMath.divFix(
				win
						+ data.gammonFor(false)
						+ data.backgammonFor(false),
				win);
	}

	private static int upperEquity(int winning, int losing, int cubeMove) {
		// The three bounds share the denominator winning + losing + cube/2; they differ only in
		// the numerator, losing + 0.5 + cube/2, losing + 1 and losing - 0.5.
		return FixedMath.divFix(losing + halfValue
				+ FixedMath.mulFix(halfValue, cubeMove), winning + losing
				+ FixedMath.mulFix(halfValue, cubeMove));
	}

	private static int centerEquity(int winning, int losing, int cubeMove) {
		return FixedMath.divFix(losing + FixedMath.ONE, winning + losing
				+ FixedMath.mulFix(halfValue, cubeMove));
	}

	private static int lowerEquity(int winning, int losing, int cubeMove) {
		return FixedMath.divFix(losing - halfValue, winning + losing
				+ FixedMath.mulFix(halfValue, cubeMove));
	}

	private int equityAt(int value) {
		// Below the lower bound the equity runs linearly from -secondSum at probability 0 to the
		// value at the bound; under Jacoby it is fixed at -1.
		if (value < lowerBound) {
			// The recursion ends after one step because lowerBound is not below itself.
			int lowEquity = equityAt(lowerBound);
			return jacoby ? FixedMath.MINUS_ONE : FixedMath.interpolate(0,
					-secondSum, lowerBound, lowEquity, value);
		}
		if (value > upperBound) {
			int highEquity = equityAt(upperBound);
			return jacoby ? FixedMath.ONE : FixedMath.interpolate(
					upperBound, highEquity, FixedMath.ONE, firstSum, value);
		}

		// Inside the linear range the equity is value * (firstSum + secondSum + cube/2) -
		// secondSum - cube/4, scaled by 4 / (4 - cube).
		int equity = FixedMath.mulFix(value, firstSum + secondSum
				+ FixedMath.mulFix(halfValue, cubeLevel))
				- secondSum
				- FixedMath.mulFix(quarterValue, cubeLevel);
		// A cube level of 4 makes this divisor zero.
		return FixedMath.mulFix(FixedMath.divFix(fourValue, fourValue
				- cubeLevel), equity);
	}

	/**
	 * Returns the current undoubled equity.
	 * 
	 * @return the current undoubled equity in fixed point arithmetic
	 */
	public final int currentEquity() {
		// A winning probability equal to -1 is treated as "not given" and is rejected.
		if (equityValue == FixedMath.MINUS_ONE)
			throw new IllegalStateException(noWinMessage);
		return equityAt(equityValue);
	}

	private int doubledEquityAt(int value) {
		// Above the upper bound the doubled equity runs linearly up to 2 * firstSum at probability
		// 1; there is no lower clamp here.
		if (value > upperBound)
			return FixedMath.interpolate(upperBound, 2 * (FixedMath.mulFix(
					upperBound, firstSum + secondSum
							+ FixedMath.mulFix(halfValue, cubeLevel))
					- secondSum), FixedMath.ONE, 2 * firstSum, value);
		return 2 * (FixedMath.mulFix(value, firstSum + secondSum
				+ FixedMath.mulFix(halfValue, cubeLevel))
				- secondSum);
	}

	/**
	 * Returns the current doubled equity.
	 * 
	 * @return the current doubled equity in fixed point arithmetic
	 */
	public final int currentDoubledEquity() {
		if (equityValue == FixedMath.MINUS_ONE)
			throw new IllegalStateException(noWinMessage);
		return doubledEquityAt(equityValue);
	}

	private int doubledLowerAt(int value) {
		// Above the lower bound the doubled line is lowered by cube/2; below it the line is
		// interpolated from -2 * secondSum at probability 0.
		if (value > lowerBound)
			return 2 * (FixedMath.mulFix(value, firstSum + secondSum
					+ FixedMath.mulFix(halfValue, cubeLevel))
					- secondSum - FixedMath.mulFix(halfValue, cubeLevel));
		return FixedMath.interpolate(0, 2 * -secondSum, lowerBound, 2 * (FixedMath
				.mulFix(lowerBound, firstSum + secondSum
						+ FixedMath.mulFix(halfValue, cubeLevel))
				- secondSum - FixedMath.mulFix(halfValue, cubeLevel)), value);
	}

	/**
	 * Returns the current doubled equity below the lower bound.
	 * 
	 * @return the current doubled equity in fixed point arithmetic
	 */
	public final int currentDoubledLower() {
		if (equityValue == FixedMath.MINUS_ONE)
			throw new IllegalStateException(noWinMessage);
		return doubledLowerAt(equityValue);
	}
}
