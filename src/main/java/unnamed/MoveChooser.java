/*
 * Turns win, gammon and race statistics into a cube decision held in one shared Outcome: an action
 * code from 1 to 4, a status of 5 or 6, the equities compared, and a needsRetry flag set when two
 * of them lie within an epsilon. evaluateCube asks MoveEvaluation for its equities, while
 * evaluateMove builds race lengths from three point arguments and asks Estimator. Both cap their
 * model with an equity limit taken from setLevel and the cube. Every public result is a copy, so
 * the next call can reset the shared object without changing what callers hold.
 */
package unnamed;

/**
 * Decides cube actions: whether to double and whether to take.
 */
public final class MoveChooser {
	// equity differences below these thresholds mark a close decision

	public static final int mediumEpsilon = FixedMath.fromInt(2) / 100;
	public static final int smallEpsilon = FixedMath.fromInt(6) / 100;
	public static final int largeEpsilon = FixedMath.fromInt(5) / 1000;
	public static final int tinyEpsilon = FixedMath.fromInt(15) / 1000;

	/**
	 * These caps are 0.56, 0.63 and 0.70 of fromInt(1), chosen by setLevel 0, 1 and 2. The four
	 * epsilons above are 0.02, 0.06, 0.005 and 0.015 of the same unit.
	 */
	public static final int lowFactor = FixedMath.fromInt(56) / 100;
	public static final int midFactor = FixedMath.fromInt(63) / 100;
	public static final int highFactor = FixedMath.fromInt(70) / 100;
	private final static int topLimit = FixedMath.fromInt(8) / 10,
			minLimit = FixedMath.fromInt(2) / 10;
	private int limit = midFactor;
	private MoveEvaluation scoreModel = new MoveEvaluation();
	private int opponentPips;
	private Estimator evaluator = new Estimator();
	private boolean jacoby;
	private Outcome result = new Outcome();
	private int level = 1;

	public final void setJacoby(boolean d) {
		jacoby = d;
	}

	private Outcome buildResult(boolean doubleAction, boolean playAction) {
		result.action = doubleAction ? 2 : 1;
		result.status = playAction ? 5 : 6;
		// A copy is returned because result is reused and reset by every evaluation.
		return (Outcome) result.copy();
	}

	private static boolean bothBearingOff(Board p) {
		// Each side's checkers on points 1 to 6 are weighted by point number. Both sides need at
		// least 11 on point 0 and a weighted sum of at most 6, such as one checker left on point 6
		// or two on point 3.
		int i, sumMe = 0, sumYou = 0;
		for (i = 1; i <= 6; i++) {
			sumMe += p.getPoint(-1, i) * i;
			sumYou += p.getPoint(1, i) * i;
		}
		sumMe = Math.abs(sumMe);
		sumYou = Math.abs(sumYou);
		return Math.abs(p.getPoint(-1, 0)) >= 11 && (Math.abs(p.getPoint(1, 0)) >= 11 && (sumMe <= 6 && sumYou <= 6));
	}

	public final boolean shouldTake(Board p, EquityStats ns, int side, int cubeValue) {
		return evaluateCube(p, ns, cubeValue).isTake();
	}

	public final boolean shouldDouble(Board p, EquityStats ns, int side, int cubeValue) {
		return evaluateCube(p, ns, cubeValue).isDouble();
	}

	public final boolean shouldTakeAt(Board p, EquityStats ns, int side, int matchLength, int score2, int score1, int cubeValue, int crawfordState) {
		return evaluateMove(p, ns, side, matchLength, score2, score1, cubeValue, crawfordState).isTake();
	}

	public final boolean shouldDoubleAt(Board p, EquityStats ns, int side, int matchLength, int score2, int score1, int cubeValue, int crawfordState) {
		return evaluateMove(p, ns, side, matchLength, score2, score1, cubeValue, crawfordState).isDouble();
	}

	public final Outcome evaluateCube(Board board, EquityStats ns, int roll) {
		result.reset();
		// The returned copy is discarded; this call only preloads action 1 and status 5 into
		// result.
		buildResult(false, true);
		int equityLimit = computeEquityLimit(board, ns);
		scoreModel.evaluate(ns, equityLimit, jacoby);
		int pw = ns.winFor(true), pl = FixedMath.ONE - pw;
		opponentPips = scoreModel.upperBound;
		int lpw = FixedMath.ONE - opponentPips;
		result.spareEquity = ns.equityFor(true);
		result.action = 1;
		result.needsRetry = false;
		// roll is the cubeValue passed in by shouldTake and shouldDouble. A value of 1 compares
		// currentEquity and uses action 2; any other value halves currentDoubledEquity and uses
		// action 3.
		if (roll == 1) {
				result.equity = scoreModel.currentEquity();
				result.cubefulEquity = scoreModel.currentDoubledLower();
				result.cubelessEquity = FixedMath.ONE;
				if (result.cubefulEquity > result.equity) {
					result.action = 2;
					if (result.equity > FixedMath.ONE && ns.gammonFor(true) > largeEpsilon && scoreModel.centerBound <= pw && !jacoby) {
						result.action = 4;
					}
				}
				if (Math.abs(result.cubefulEquity - result.equity) < smallEpsilon
						|| Math.abs(result.equity - result.cubelessEquity) < smallEpsilon) {
					result.needsRetry = true;
				}
		} else {
			result.equity = scoreModel.currentDoubledEquity() / 2;
			result.cubefulEquity = scoreModel.currentDoubledLower();
			result.cubelessEquity = FixedMath.ONE;
			if (result.cubefulEquity > result.equity) {
				result.action = 3;
				if (result.equity > FixedMath.ONE && scoreModel.centerBound <= pw && ns.gammonFor(true) > largeEpsilon) {
					result.action = 4;
				}
			}
			if (Math.abs(result.cubefulEquity - result.equity) < smallEpsilon
					|| Math.abs(result.cubefulEquity - FixedMath.ONE) < smallEpsilon) {
				result.needsRetry = true;
			}
		}
		// Status compares the loss chance 1 - pw with 1 - upperBound. For example, pw 0.3 and
		// upperBound 0.8 give 0.7 against 0.2, so status 5; a gap under 0.06 also marks the
		// decision for retry.
		result.status = pl >= lpw ? 5 : 6;
		if (Math.abs(pl - lpw) < smallEpsilon) {
			result.needsRetry = true;
		}
		// When isDouble holds, spareValue takes cubefulEquity if isTake also holds and
		// cubelessEquity otherwise; without a double it is the plain equity. The same rule ends
		// evaluateMove.
		if (result.isDouble()) {
			result.spareValue = result.isTake() ? result.cubefulEquity : result.cubelessEquity;
		} else {
            result.spareValue = result.equity;
        }
		return (Outcome) result.copy();
	}

	/**
	 * equity limit for the current cube; zero when both sides are bearing off
	 */
	private int computeEquityLimit(Board board, EquityStats ns) {
		int equityLimit = 0;
		// A zero ns.cube uses the level cap directly. Both branches drop the limit to zero when
		// bothBearingOff holds.
		if (ns.cube == 0) {
			equityLimit = limit;
			if (bothBearingOff(board)) {
				equityLimit = 0;
			}
		} else {
			equityLimit = computeLimit(ns.cube);
			if (bothBearingOff(board)) {
				equityLimit = 0;
			}
		}
		return equityLimit;
	}

	public final void setLevel(int l) {
		level = l;
		// Levels other than 0, 1 and 2 fall back to 1, so the switch always sets limit.
		if (l != 0 && l != 2 && l != 1)
			level = 1;
		switch (level) {
		case 0:
			limit = lowFactor;
			break;
		case 1:
			limit = midFactor;
			break;
		case 2:
			limit = highFactor;
			break;
		}
	}

	private int computeLimit(int dc) {
		// Clamps ONE - dc*topLimit into [minLimit, limit]. If mulFix gives 0.4, the result is 0.6
		// at level 1 but 0.56 at level 0; a product above 0.8 floors at 0.2.
		return Math.min(limit, Math.max(minLimit, FixedMath.ONE - FixedMath.mulFix(dc, topLimit)));
	}

	public final Outcome evaluateMove(Board board, EquityStats ns, int myDir, int mineFrom, int mineTo, int yourTo, int trys, int usDiff) {
		result.reset();
		if (usDiff == 1)
			return buildResult(false, true);
		result.needsRetry = false;
		int myRace, yourRace;
		// The race lengths swap roles with direction. With myDir 1, mineFrom 11, mineTo 7 and
		// yourTo 5, myRace is 4 and yourRace is 6; with myDir -1 they are 6 and 4.
		if (myDir == -1) {
			myRace = mineFrom - yourTo;
			yourRace = mineFrom - mineTo;
		} else {
			myRace = mineFrom - mineTo;
			yourRace = mineFrom - yourTo;
		}
		if (trys >= myRace) {
			return buildResult(false, true);
		}
		// usDiff 2 decides from race parity and win or gammon chances only.
		if (usDiff == 2) {
			if (myRace > 1) {
				// Even races give status 6 when this side's equity is positive for races up to 6,
				// or above 0.015 for longer ones. Odd races give status 5 only when the opponent's
				// win chance exceeds both this side's gammon chance and 0.015.
				if (myRace % 2 == 0) {
					if (myRace <= 6 && ns.equityFor(true) > 0 || myRace > 6 && ns.equityFor(true) > tinyEpsilon) {
						result.status = 6;
					} else {
						result.status = 5;
					}
				} else {
					if (ns.gammonFor(true) < ns.winFor(false) && ns.winFor(false) > tinyEpsilon) {
						result.status = 5;
					} else {
						result.status = 6;
					}
				}
				result.action = trys == 1 ? 2 : 3;
			} else {
				result.action = 1;
				result.status = 5;
			}
			return (Outcome) result.copy();
		}
		int equityLimit = computeEquityLimit(board, ns);
		// A race no longer than twice trys turns the limit off; trys 2 with myRace 4 is one such
		// case.
		if (myRace <= trys << 1) {
			equityLimit = 0;
		}

 		evaluator.setup(trys, myRace, yourRace, equityLimit, ns);
		result.action = 1;
		result.spareEquity = ns.matchEquityFor(true);
		if (trys == 1) {
			result.equity = evaluator.currentCost();
			if (myRace <= trys << 1 && equityLimit > 0) {
				// Close races with a positive limit take the cubeful value from the model's totalCost
				// with four times trys.
				result.cubefulEquity = evaluator.model.totalCost(trys << 2, myRace, yourRace, ns);
			} else
				result.cubefulEquity = evaluator.currentCostC();
			result.cubelessEquity = evaluator.model.cost(myRace - trys, yourRace);
			if (result.cubefulEquity > result.equity) {
				result.action = 2;
				if (result.equity > result.cubelessEquity && ns.gammonFor(true) > largeEpsilon) {
					result.action = 4;
				}
			}
		} else {
			result.equity = evaluator.currentCostB();
			if (myRace <= trys << 1 && equityLimit > 0) {
				result.cubefulEquity = evaluator.model.totalCost(trys << 2, myRace, yourRace, ns);
			} else {
                result.cubefulEquity = evaluator.currentCostC();
            }
			result.cubelessEquity = evaluator.model.cost(myRace - trys, yourRace);
			if (result.cubefulEquity > result.equity) {
				result.action = 3;
				if (result.equity > result.cubelessEquity && ns.gammonFor(true) > largeEpsilon) {
					result.action = 4;
				}
			}
		}
		// Status is 5 when the cubeless value exceeds the cubeful one, else 6. The retry check
		// uses the tighter 0.02 threshold on all three pairs.
		result.status = result.cubelessEquity > result.cubefulEquity ? 5 : 6;

		if (Math.abs(result.cubefulEquity - result.equity) < mediumEpsilon
				|| Math.abs(result.equity - result.cubelessEquity) < mediumEpsilon
				|| Math.abs(result.cubelessEquity - result.cubefulEquity) < mediumEpsilon) {
			result.needsRetry = true;
		}
		// When the opponent's race is within trys, the action is forced to 2 or 3 by trys,
		// replacing action 1 or 4, before spareValue is chosen.
		if (yourRace <= trys) {
			result.action = trys == 1 ? 2 : 3;
		}
		if (result.isDouble()) {
			result.spareValue = result.isTake() ? result.cubefulEquity : result.cubelessEquity;
		} else {
            result.spareValue = result.equity;
        }
		return (Outcome) result.copy();
	}

}
