package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The backgammon rules that Board applies, from the human's side (-1, green) unless said. */
public class RulesTest {
	/** an empty board with checkers put as (side, point, count) triples; point 0 is off, 25 the bar */
	static Board board(int... triples) {
		Board b = new Board();
		// A fresh array of 28 empty slots replaces the starting position, so only the given
		// triples are on the board.
		b.points = new int[28];
		for (int i = 0; i < triples.length; i += 3) {
			// The stored value is count times side, so green's counts are negative: the triple
			// (-1, 13, 14) stores -14 on point 13.
			b.setPoint(triples[i], triples[i + 1], triples[i + 2] * triples[i]);
		}
		return b;
	}

	/** the moves for the dice, each as its steps "from/to from/to" */
	private static String moves(Board b, int side, int die1, int die2) {
		ObjectList list = new ObjectList();
		int n = b.generateMoves(side, die1, die2, list);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			Action a = (Action) list.get(i);
			// Only the slots before firstFreeSlot hold steps, so a one-step move prints as a
			// single "from/to".
			for (int j = 0; j < a.firstFreeSlot(); j++) {
				sb.append(j == 0 ? "" : " ").append(a.fromPoints[j]).append('/').append(a.toPoints[j]);
			}
			sb.append(';');
		}
		return sb.toString();
	}

	@Test
	public void aCheckerOnTheBarEntersFirstAndBlockedPointsStayShut() {
		// red holds its 6 and 5 points, where green enters with a 6 and a 5
		Board b = board(-1, 25, 1, -1, 13, 14, 1, 6, 2, 1, 5, 2, 1, 1, 11);
		// With both entry points held, the whole roll is lost, and the checkers on 13 may not move
		// either.
		assertEquals("", moves(b, -1, 6, 5));
		String moves = moves(b, -1, 6, 4);
		assertTrue(moves, moves.startsWith("25/21 ") && moves.contains("25/21 21/15;") && moves.contains("25/21 13/7;"));
		// No move may begin from 13 while a checker is still on the bar.
		assertEquals(-1, moves.indexOf(";13/"));
	}

	@Test
	public void bearingOffTakesTheHighestCheckerWithALargerDieOnly() {
		Board b = board(-1, 3, 1, -1, 2, 1, -1, 0, 13, 1, 1, 15);
		// Each die order gives its own entry, so the same bear-off appears twice.
		assertEquals("3/0 2/0;3/0 2/0;", moves(b, -1, 6, 5));
		b = board(-1, 6, 1, -1, 2, 1, -1, 0, 13, 1, 1, 15);
		String moves = moves(b, -1, 5, 4);
		// The 2 goes off with the 4 only after the checker on 6 has moved; before that, a larger
		// die may not bear it off.
		assertTrue(moves, moves.contains("6/1 2/0;") && moves.contains("6/2 2/0;") && !moves.contains("2/0 6"));
	}

	@Test
	public void bothDiceMustBePlayedOrElseTheHigherOne() {
		// 13/7 and 13/8 each block the other die, so only the 6 is played
		Board b = board(-1, 13, 1, -1, 0, 14, 1, 23, 2, 1, 1, 13);
		// Both orders of the dice end in the same single move, so it is listed twice.
		assertEquals("13/7;13/7;", moves(b, -1, 6, 5));
		// where both dice can be played, moves that play one are dropped
		b = board(-1, 13, 2, -1, 0, 13, 1, 23, 2, 1, 1, 13);
		String moves = moves(b, -1, 6, 5);
		assertEquals("13/7 13/8;13/8 13/7;", moves);
	}

	/** the most checkers green gets on one point with any move of 2-1 */
	private static int fullest(Board b) {
		ObjectList list = new ObjectList();
		int most = 0;
		for (int i = b.generateMoves(-1, 2, 1, list) - 1; i >= 0; i--) {
			Board after = b.copy();
			after.applyMove((Action) list.get(i));
			for (int point = 1; point <= 24; point++) {
				most = Math.min(most, after.getPoint(-1, point));
			}
		}
		return most;
	}

	@Test
	public void egyptianAllowsNoSixthCheckerAndNackgammonStartsShort() {
		Board b = board(-1, 6, 5, -1, 8, 1, -1, 7, 1, -1, 0, 8, 1, 1, 15);
		assertTrue(fullest(b) < -5);
		b.strictMode = true;
		// In strict mode no point may take a sixth checker.
		assertEquals(-5, fullest(b));
		Board nack = new Board(true);
		// Nackgammon takes one checker each from the 6 and 13 points to put two on the 23 point.
		assertEquals(-4, nack.getPoint(-1, 6));
		assertEquals(-4, nack.getPoint(-1, 13));
		assertEquals(-2, nack.getPoint(-1, 23));
		assertEquals(2, nack.getPoint(1, 24));
		assertTrue(nack.isStartingPosition());
	}

	@Test
	public void aHitSendsTheBlotToTheBarAndAMoveAppliesAllItsSteps() {
		Board b = board(-1, 13, 2, 1, 17, 1, -1, 0, 13, 1, 1, 14);
		Action move = new Action();
		move.player = -1;
		move.fromPoints[0] = 13;
		move.toPoints[0] = 8;
		move.fromPoints[1] = 13;
		move.toPoints[1] = 10;
		b.applyMove(move);
		// red's 17 is green's 8
		assertEquals(-1, b.getPoint(-1, 8));
		assertEquals(-1, b.getPoint(-1, 10));
		assertEquals(1, b.getPoint(1, 25));
		assertEquals(0, b.getPoint(-1, 13));
	}

	@Test
	public void winTypeIsSingleGammonOrBackgammon() {
		// Single when the loser has borne off, gammon when it has not, and backgammon when it
		// still has a checker on green's side or on the bar.
		assertEquals(1, board(-1, 0, 15, 1, 0, 1, 1, 1, 14).getWinType(-1));
		assertEquals(2, board(-1, 0, 15, 1, 7, 15).getWinType(-1));
		assertEquals(3, board(-1, 0, 15, 1, 7, 14, 1, 20, 1).getWinType(-1));
		assertEquals(3, board(-1, 0, 15, 1, 7, 14, 1, 25, 1).getWinType(-1));
	}

	@Test
	public void netsLoadAndGiveOrderedChancesThatFollowThePosition() throws Exception {
		PositionEvaluator evaluator = new PositionEvaluator();
		EquityStats start = new EquityStats();
		evaluator.evaluateAtLevel(new Board(), -1, -1, start);
		int win = start.winFor(true);
		// FixedMath.ONE stands for certainty, so the starting win chance must lie between 0.4 and
		// 0.6.
		assertTrue(start.toString(), win > FixedMath.ONE * 4 / 10 && win < FixedMath.ONE * 6 / 10);
		assertTrue(start.gammonFor(true) <= win && start.backgammonFor(true) <= start.gammonFor(true));
		// green far ahead in a race, then far behind
		EquityStats race = new EquityStats();
		// Green has all 15 checkers on its 1 point and red has all 15 on its 6 point, with green
		// to move.
		evaluator.evaluateAtLevel(board(-1, 1, 15, 1, 6, 15), -1, -1, race);
		assertTrue(race.toString(), race.winFor(true) > FixedMath.ONE * 9 / 10);
		evaluator.evaluateAtLevel(board(-1, 6, 15, 1, 1, 15), -1, -1, race);
		assertTrue(race.toString(), race.winFor(true) < FixedMath.ONE / 10);
	}
}
