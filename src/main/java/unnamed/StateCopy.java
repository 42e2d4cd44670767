/*
 * A Move that carries over only another move's equity and turn.
 */
package unnamed;

public final class StateCopy extends Move {

	public StateCopy() {
		super();
	}
	public StateCopy(Move move) {
		super();
		equity = move.equity;
		turn = move.turn;
	}



}
