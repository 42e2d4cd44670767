/*
 * Given two counts, a step and an EquityStats, setup precomputes an offset and several cut points
 * in win chance from the shared cost model. The currentCost methods then interpolate
 * piecewise-linearly between table values at those cut points for side true's current win chance,
 * and blend the result with an offset by weight. setup must run before any currentCost call, since
 * those calls read the saved position, step, state and cut points. loadBounds overwrites the four
 * rate fields that sumRow callers pass in, so each calculation reloads them first.
 */
package unnamed;

public final class Estimator {

    private int leftA, leftB, rightA, rightB;

    private int baseCost, nextCost, minCost, maxCost, weight, offset;

    private EquityStats currentState, scratchState;

    private int step;

    public CostModel model = CostModel.getInstance();

    private int posX, posY;

    /**
     * Complements cutCost with the two counts exchanged.
     */
    private int halfCostA(EquityStats p, int left, int right, int n) {
	return FixedMath.ONE - cutCost(p, right, left, n);
    }

    private int halfCostB(EquityStats p, int left, int right, int n) {
	return FixedMath.ONE - bestCut(p, right, left, n);
    }

    /**
     * Returns the base value when it is below one fifty-thousandth of ONE or when left is at most
     * 2n. Otherwise it scales by the ratio As and recurses with the counts exchanged and the step
     * doubled, which ends the recursion. baseCostAt has just loaded p's rates, which the leftA and
     * rightA reads below rely on.
     */
    private int cutCost(EquityStats p, int left, int right, int n) {
	int bc = baseCostAt(p, left, right, n);
	if (bc < FixedMath.ONE / 50000 || left <= 2 * n)
	    return bc;

	int M, R;
	int Rl;

	M = model.cost(right - n, left);
	R = model.cost(right, left - 2 * n);
	Rl = sumRowDoubled(right, left, n, leftA, rightA);
	int As = FixedMath.divFix(M - Rl, R - Rl);

	// The side swap is done on a copy of p rather than on p itself.
	p = (EquityStats) p.copy();
	p.swapSides();

	return FixedMath.mulFix(As, FixedMath.ONE - (cutCost(p, right, left, 2 * n)));
    }

    /**
     * m1 equals what baseCostAt returns for the same arguments. m2 repeats it with R and Rl at the
     * doubled step but the same M, and the smaller of the two is returned.
     */
    private int bestCut(EquityStats p, int rr, int left, int n) {
	loadBounds(p);
	int R = sumRowDoubled(rr, left, n, leftB, rightB);
	int Rl = sumRowDoubled(left, rr, n, leftA, rightA);
	Rl = FixedMath.ONE - Rl;
	int M = model.cost(rr, left - n);
	int m1 = FixedMath.divFix(M - Rl, R - Rl);

	R = sumRowDoubled(rr, left, 2 * n, leftB, rightB);
	Rl = sumRowDoubled(left, rr, 2 * n, leftA, rightA);
	Rl = FixedMath.ONE - Rl;
	int m2 = FixedMath.divFix(M - Rl, R - Rl);
	if (m2 < m1)
	    return (m2);
	return (m1);

    }

    /**
     * The result is the ratio (M - Rl) / (R - Rl), showing where M falls between Rl and R. For R =
     * 0.8, Rl = 0.4 and M = 0.5 it gives 0.25.
     */
    private int baseCostAt(EquityStats p, int left, int right, int n) {
	loadBounds(p);
	int R = sumRowDoubled(left, right, n, leftB, rightB);
	int Rl = sumRowDoubled(right, left, n, leftA, rightA);
	Rl = FixedMath.ONE - Rl;
	int M = model.cost(left, right - n);
	return FixedMath.divFix(M - Rl, R - Rl);
    }

    /**
     * Side true fills the A fields and side false fills the B fields. Callers then pass these into
     * sumRow as wpa and wpg.
     */
    private void loadBounds(EquityStats ps) {
	leftA = ps.plainGammonRate(true);
	rightA = ps.backgammonRate(true);
	leftB = ps.plainGammonRate(false);
	rightB = ps.backgammonRate(false);
    }

    /**
     * Because the step is doubled, sumRow looks back 2n, 4n and 6n on left.
     */
    private int sumRowDoubled(int left, int right, int n, int wpa, int wpg) {
	return sumRow(left, right, 2 * n, wpa, wpg);
    }

    /**
     * Weights the lookups one, two and three steps back on left by ONE - wpa - wpg, wpa and wpg.
     * For example, wpa 0.2 and wpg 0.05 give 0.75, 0.2 and 0.05.
     */
    private int sumRow(int left, int right, int n, int wpa, int wpg) {
	int cwin;
	cwin = FixedMath.mulFix(FixedMath.ONE - wpa - wpg, model.cost(left - n, right));
	cwin += FixedMath.mulFix(wpa, model.cost(left - 2 * n, right));
	cwin += FixedMath.mulFix(wpg, model.cost(left - 3 * n, right));
	return cwin;
    }

    /**
     * offset is the model's probability-weighted total at step n. scratchState is a side-swapped
     * copy used by bestCut, cutCost and later computeCostC, while the two half-cost values use ps
     * as given.
     */
    public final void setup(int n, int left, int right, int a, EquityStats ps) {
	posX = left;
	posY = right;
	currentState = ps;
	step = n;
	offset = model.totalCost(n, left, right, ps);
	scratchState = (EquityStats) ps.copy();
	scratchState.swapSides();
	weight = a;
	baseCost = bestCut(scratchState, left, right, n);
	nextCost = halfCostB(ps, left, right, n);
	minCost = cutCost(scratchState, left, right, n);
	maxCost = halfCostA(ps, left, right, n);
    }

    /**
     * Three linear pieces over win chance wr: from cmax to M between 0 and minCost, from M to Rl
     * between minCost and maxCost, and from Rl to right between maxCost and ONE. interpolate
     * returns the second end value when the two cut points coincide.
     */
    private int computeCost(int wr) {
	loadBounds(currentState);
	int cmax = sumRow(posY, posX, step, leftB, rightB);
	cmax = FixedMath.ONE - cmax;

	int M = model.cost(posX, posY - step);
	int Rl = model.cost(posX - step, posY);

	int cost;
	int right = sumRow(posX, posY, step, leftA, rightA);

	if (wr < minCost) {
	    cost = FixedMath.interpolate(0, cmax, minCost, M, wr);
	} else if (wr > maxCost) {
	    cost = FixedMath.interpolate(maxCost, Rl, FixedMath.ONE, right, wr);
	} else {
	    cost = FixedMath.interpolate(minCost, M, maxCost, Rl, wr);
	}

	// For weight 0.75 and offset 0.4, a cost of 0.6 yields 0.45 + 0.1 = 0.55.
	return FixedMath.mulFix(weight, cost) + FixedMath.mulFix(FixedMath.ONE - weight, offset);
    }

    public final int currentCost() {
	return computeCost(currentState.winFor(true));
    }

    /**
     * Two pieces split at maxCost only: from ca at 0 up to M, then from M to right at ONE. A
     * maxCost of 0 gives M when wr is not above it.
     */
    private int computeCostB(int wr) {
	loadBounds(currentState);
	int ca = sumRow(posY, posX, step, leftB, rightB);
	ca = FixedMath.ONE - ca;

	int M = model.cost(posX - step, posY);
	int cost;
	int right = sumRow(posX, posY, step, leftA, rightA);

	if (wr > maxCost) {
	    cost = FixedMath.interpolate(maxCost, M, FixedMath.ONE, right, wr);
	} else if (maxCost == 0) {
	    cost = M;
	} else {
	    cost = FixedMath.interpolate(0, ca, maxCost, M, wr);
	}

	return FixedMath.mulFix(weight, cost) + FixedMath.mulFix(FixedMath.ONE - weight, offset);
    }

    public final int currentCostB() {
	return computeCostB(currentState.winFor(true));
    }

    /**
     * Works like computeCostB but at twice the step, with its own cut point from cutCost on
     * scratchState and its own offset from totalCost at that step. A cut point of ONE or 0 gives
     * M.
     */
    private int computeCostC(int wr) {
	loadBounds(currentState);
	int n = step << 1;
	int cmax = sumRow(posY, posX, n, leftB, rightB);
	cmax = FixedMath.ONE - cmax;
	int M = model.cost(posX, posY - n);
	int cost;
	int right = sumRow(posX, posY, n, leftA, rightA);

	int offset2 = model.totalCost(n, posX, posY, currentState);

	int cif = cutCost(scratchState, posX, posY, n);

	if (wr > cif) {
	    if (cif == FixedMath.ONE)
		cost = M;
	    else
		cost = FixedMath.interpolate(cif, M, FixedMath.ONE, right, wr);
	} else if (cif == 0) {
	    cost = M;
	} else {
	    cost = FixedMath.interpolate(0, cmax, cif, M, wr);
	}

	return FixedMath.mulFix(weight, cost) + FixedMath.mulFix(FixedMath.ONE - weight, offset2);
    }

    public final int currentCostC() {
	return computeCostC(currentState.winFor(true));
    }

}
