/*
 * Provides one shared cost model, created lazily as an AdaptiveCostModel with default settings.
 * The two totals each mix six lookups, one, two and three steps off each count, weighted by the
 * win, gammon and backgammon shares of an EquityStats for each side. probability maps a pair of
 * counts to a value from the interpolated stretch table through a z ratio.
 */
package unnamed;

public abstract class CostModel {

    private static CostModel instance = null;
    public static final int THRESHOLD = (FixedMath.fromInt(24) / 100);

    private static InterpolatedTable stretchTable = InterpolatedTable.getNrmTable();

    /**
     * Creates an AdaptiveCostModel on the first call and returns that same object afterwards.
     */
    public static CostModel getInstance() {
	if (instance == null)
	    instance = new AdaptiveCostModel();
	return instance;
    }

    /**
     * Does nothing here; AdaptiveCostModel overrides it to grow its table.
     */
    public void setLength(int l) {
    }

    public abstract int cost(int r1, int r2);

    /**
     * For one side, the three weights are wins minus gammons, gammons minus backgammons, and
     * backgammons, so they add up to that side's win share. For example, winFor 0.6, gammonFor 0.2
     * and backgammonFor 0.05 give 0.4, 0.15 and 0.05.
     */
    public final int totalCost(int step, int rr, int r2, EquityStats probs) {
	int R, T, W, L;
	R = FixedMath.mulFix(cost(rr - step, r2), probs.winFor(true) - probs.gammonFor(true));
	L = FixedMath.mulFix(cost(rr - 2 * step, r2), probs.gammonFor(true) - probs.backgammonFor(true));
	W = FixedMath.mulFix(cost(rr - 3 * step, r2), probs.backgammonFor(true));
	T = FixedMath.mulFix(cost(rr, r2 - step), probs.winFor(false) - probs.gammonFor(false));
	L += FixedMath.mulFix(cost(rr, r2 - 2 * step), probs.gammonFor(false) - probs
		.backgammonFor(false));
	W += FixedMath.mulFix(cost(rr, r2 - 3 * step), probs.backgammonFor(false));

	return R + T + L + W;
    }

    /**
     * totalCostReversed fails with this exception unless a subclass overrides evaluate.
     */
    public int evaluate(int rr, int r2) {
	throw new RuntimeException("implemented by subclass");
    }

    /**
     * Uses the same weighting as totalCost but reads evaluate, so with AdaptiveCostModel every
     * shifted pair needs a count at most 0 or equal to 1.
     */
    public final int totalCostReversed(int step, int rr, int r2, EquityStats probs) {
	int R, T, W, L;
	R = FixedMath.mulFix(evaluate(rr - step, r2), probs.winFor(true) - probs.gammonFor(true));
	L = FixedMath.mulFix(evaluate(rr - 2 * step, r2), probs.gammonFor(true) - probs
		.backgammonFor(true));
	W = FixedMath.mulFix(evaluate(rr - 3 * step, r2), probs.backgammonFor(true));
	T = FixedMath.mulFix(evaluate(rr, r2 - step), probs.winFor(false) - probs.gammonFor(false));
	L += FixedMath.mulFix(evaluate(rr, r2 - 2 * step), probs.gammonFor(false) - probs
		.backgammonFor(false));
	W += FixedMath.mulFix(evaluate(rr, r2 - 3 * step), probs.backgammonFor(false));

	return R + T + L + W;
    }

    /**
     * The z ratio is (rn - (rr - 4)) / sqrt(2 * (rn + rr - 4)). For rr = 10 and rn = 4, that is -2
     * / sqrt(20), about -0.45.
     */
    public static int probability(int rr, int rn) {
	int eX = rn;
	int eY = rr - 4;
	int m = 2 * (eX + eY);
	int sd = FixedMath.fromInt(m);
	int eD = eX - eY;
	int top = FixedMath.fromInt(eD);
	int zRatio = FixedMath.divFix(top, FixedMath.sqrt(sd));
	return stretchTable.interpolate(zRatio);
    }

}
