package unnamed;

/**
 * A candidate move with its evaluation, as listed by the tutor and the hints.
 */
public class Move {
	public Action turn;
	public EquityStats equity;

	/** the steps of the move and its equity, for the move list */
	public final String describe() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < turn.firstFreeSlot(); i++) {
			sb.append(turn.fromPoints[i]).append('/').append(turn.toPoints[i]).append(' ');
		}
		// The equity from equityFor(true), with three decimal places, follows the steps.
		return sb.append(FixedMath.formatFixed(equity.equityFor(true), 3)).toString();
	}

	public String toString() {
		return turn + " " + equity;
	}
}
