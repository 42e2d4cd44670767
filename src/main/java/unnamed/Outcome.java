/*
 * Holds one cube decision and its equities as plain public ints, which reset clears for reuse and
 * copy duplicates field by field; isDouble and isTake read the action and status codes.
 */
package unnamed;

/**
 * A cube decision: action 1 no double, 2 double, 3 redouble, 4 too good; status 5 take, 6 pass.
 */
public final class Outcome {
	public int action;
	public int status;
	public int equity;
	public int cubefulEquity;
	public int cubelessEquity;
	public int spareEquity;
	public int spareValue;
	public boolean needsRetry;

	public final void reset() {
		action = status = equity = cubefulEquity = cubelessEquity = spareEquity = spareValue = 0;
		needsRetry = false;
	}

	/**
	 * Declared to return Object, so a caller must cast the copy back to Outcome.
	 */
	public final Object copy() {
		Outcome copy = new Outcome();
		copy.action = action;
		copy.status = status;
		copy.equity = equity;
		copy.cubefulEquity = cubefulEquity;
		copy.cubelessEquity = cubelessEquity;
		copy.spareEquity = spareEquity;
		copy.spareValue = spareValue;
		copy.needsRetry = needsRetry;
		return copy;
	}

	public final boolean isDouble() {
		// Counts a redouble as a double too, while no double and too good give false.
		return action == 2 || action == 3;
	}

	public final boolean isTake() {
		return status == 5;
	}
}
