package unnamed;

/**
 * A record of one turn: a move of up to four steps, or, with state 7, a cube or game event whose
 * kind is 1 double, 2 accept, 3 reject or 4 win. For a move, state and kind hold the dice.
 */
public final class Action {
	/**
	 * 7 marks a cube or game event; any other value is a die of a move, so a move is never read as
	 * an event.
	 */
	public int state;
	public int kind;
	public int player;
	public byte[] fromPoints = new byte[4];
	public byte[] toPoints = new byte[4];

	public Action() {
		for (int i = 0; i < 4; i++) {
			// -1 marks an empty slot. Steps must fill from slot 0 without gaps, since
			// firstFreeSlot and movesNoChecker stop at the first -1.
			fromPoints[i] = toPoints[i] = -1;
		}
	}

	private static Action event(int player, int kind) {
		Action action = new Action();
		action.state = 7;
		action.kind = kind;
		action.player = player;
		return action;
	}

	public static Action ofDouble(int player) {
		return event(player, 1);
	}

	public static Action ofAccept(int player) {
		return event(player, 2);
	}

	public static Action ofReject(int player) {
		return event(player, 3);
	}

	public static Action ofWin(int player) {
		return event(player, 4);
	}

	public static Action ofCantMove(int player, int dieTwo, int dieOne) {
		Action action = new Action();
		action.player = player;
		// The dice are stored as a move stores them, second die in state, and no steps are added,
		// so isCantMove holds.
		action.state = dieTwo;
		action.kind = dieOne;
		return action;
	}

	public final boolean isAccept() {
		return state == 7 && kind == 2;
	}

	public final boolean isReject() {
		return state == 7 && kind == 3;
	}

	public final boolean isWin() {
		return state == 7 && kind == 4;
	}

	public final boolean isCantMove() {
		return state != 7 && fromPoints[0] == -1;
	}

	/** true for anything that moves no checker */
	public final boolean movesNoChecker() {
		return state == 7 || fromPoints[0] == -1;
	}

	/** the number of steps */
	public final int firstFreeSlot() {
		int i = 0;
		// Stops at the first empty slot, so any steps after a gap are not counted.
		while (i < 4 && fromPoints[i] != -1) {
			i++;
		}
		return i;
	}

	public final void swapPoints(int i, int j) {
		byte from = fromPoints[i];
		byte to = toPoints[i];
		fromPoints[i] = fromPoints[j];
		toPoints[i] = toPoints[j];
		fromPoints[j] = from;
		toPoints[j] = to;
	}

	public final Action copy() {
		Action action = new Action();
		action.state = state;
		action.kind = kind;
		action.player = player;
		// The arrays are copied, so steps changed on the copy leave this action as it was.
		System.arraycopy(fromPoints, 0, action.fromPoints, 0, 4);
		System.arraycopy(toPoints, 0, action.toPoints, 0, 4);
		return action;
	}

	/** the move in the usual notation, e.g. "52: 13/8 6/4", or the event */
	public final String toString() {
		if (state == 7) {
			// Any kind other than 1 to 3 prints as a win.
			return player + (kind == 1 ? " Doubles" : kind == 2 ? " Takes" : kind == 3 ? " Drops" : " Wins");
		}
		// The second die comes first, e.g. state 5 and kind 2 print as "52:".
		StringBuffer sb = new StringBuffer().append(state).append(kind).append(':');
		for (int i = 0; i < firstFreeSlot(); i++) {
			sb.append(' ').append(fromPoints[i]).append('/').append(toPoints[i]);
		}
		return sb.toString();
	}
}
