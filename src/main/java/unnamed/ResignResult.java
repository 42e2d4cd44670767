package unnamed;

/**
 * The win type and the winner of an accepted resign. The constructor takes the win type before
 * the winner, although the winner is declared first.
 */
public final class ResignResult {
	public int winner;
	public int winType;
	
	/**
	 * The win type comes first and the winner second; swapping them still compiles.
	 */
	public ResignResult(int winType,int winner) {
		this.winner = winner;
		this.winType = winType;
	}
}
