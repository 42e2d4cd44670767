/*
 * Checks MoveChooser's money cube answers on the starting board, with winChance standing for a
 * position known only by its chance to win: it doubles at 75 percent but not at 55, and it takes
 * at 70 but passes at 85.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The money cube decisions on plain positions with no gammons, at the medium cube efficiency. */
public class CubeTest {
	private final MoveChooser chooser = new MoveChooser();

	private static EquityStats winChance(int percent) {
		EquityStats stats = new EquityStats();
		// Multiplies before dividing, so 75 gives three quarters of FixedMath.ONE; 75 / 100 in int
		// arithmetic would be 0.
		int win = FixedMath.fromInt(percent) / 100;
		stats.setWinLose(win, FixedMath.ONE - win);
		return stats;
	}

	@Test
	public void doublesAStrongPositionButNotAnEvenOne() {
		Board board = new Board();
		assertTrue(chooser.shouldDouble(board, winChance(75), -1, 1));
		assertFalse(chooser.shouldDouble(board, winChance(55), -1, 1));
		assertTrue(chooser.shouldDouble(board, winChance(75), -1, 2));
		assertFalse(chooser.shouldDouble(board, winChance(55), -1, 2));
	}

	@Test
	public void takesUpToTheTakePointAndPassesBeyond() {
		Board board = new Board();
		assertTrue(chooser.shouldTake(board, winChance(70), 1, 1));
		assertFalse(chooser.shouldTake(board, winChance(85), 1, 1));
	}
}
