/*
 * Builds and serves a square fixed-point table of values indexed by two positive counts, growing
 * it on demand. A one-dimensional profile, built by a recurrence over its own earlier entries,
 * feeds the edge cases where either count is 1, which evaluate serves. Every other entry is a
 * weighted average of the two neighbours that each lower one count, with weights from the
 * recursive estimate. Off-diagonal entries are stored in pairs that sum to ONE, so cost(a, b) for
 * a > b reads ONE minus the value computed for (b, a).
 */
package unnamed;

public final class AdaptiveCostModel extends CostModel {

    private static final int low = FixedMath.fromInt(15) / 100;

    private static final int hi = FixedMath.fromInt(36) / 100;

    private static final int delta = FixedMath.fromInt(13) / 1000;

    private int size;

    private int[] table;

    private int[] profile;

    private int threshold;

    /**
     * A threshold above ONE is taken as a percentage, so fromInt(24) becomes 0.24. After that,
     * anything outside 0.15 to 0.36 falls back to THRESHOLD.
     */
    private AdaptiveCostModel(int size, int threshold) {
	this.size = size;
	if (threshold > FixedMath.ONE)
	    threshold /= 100;
	if (threshold < low || threshold > hi)
	    threshold = THRESHOLD;
	this.threshold = threshold;
	rebuild(true);
    }

    public AdaptiveCostModel() {
	this(11, THRESHOLD);
    }

    /**
     * The table only grows. A request at or below the current size keeps it, while a larger one
     * reallocates and recomputes every entry.
     */
    public final void setLength(int n) {
	if (n > size) {
	    size = n;
	    rebuild(true);
	}
    }

    /**
     * The profile is filled before the table because computeEntry reads it through evaluate.
     */
    private void rebuild(boolean resize) {
	if (resize) {
	    table = new int[size * size];
	    profile = new int[size];
	}
	for (int i = 0; i < size; i++) {
	    // Each value halves a threshold-weighted mix of the entries four and two places back,
	    // using ONE where that index would be negative. With threshold 0.24: profile[0] = (0.24 +
	    // 0.76) / 2 = 0.5, profile[1] = 0.5 - 0.013 = 0.487, and profile[2] = (0.24 + 0.76 * 0.5)
	    // / 2 = 0.31.
	    profile[i] = FixedMath.mulFix(threshold, i - 4 >= 0 ? profile[i - 4] : FixedMath.ONE)
		    + FixedMath.mulFix(FixedMath.ONE - threshold,
			    i - 2 >= 0 ? profile[i - 2] : FixedMath.ONE);
	    profile[i] >>= 1;
	    if (i == 1)
		profile[1] -= delta;
	}
	// Filling by increasing i and then j means the lookups in computeEntry that lower a coordinate
	// find entries already written in this pass.
	for (int i = 0; i < size; i++) {
	    for (int j = i; j < size; j++) {
		table[j * size + i] = computeEntry(i + 1, j + 1);
		table[i * size + j] = FixedMath.ONE - table[j * size + i];
	    }
	}
    }

    /**
     * When either count is 1, four evaluate terms are averaged: one and two steps off each count,
     * weighted ONE - threshold and threshold, and halved because the weights sum to 2.
     */
    private int computeEntry(int r, int r2) {
	int r2PassesF, r2ClearsF;
	int r1PassesF;

	if (r == 1 || r2 == 1)
	    return (FixedMath.mulFix(FixedMath.ONE - threshold, evaluate(r - 1, r2))
		    + FixedMath.mulFix(threshold, evaluate(r - 2, r2))
		    + FixedMath.mulFix(FixedMath.ONE - threshold, evaluate(r, r2 - 1)) + FixedMath
		    .mulFix(threshold, evaluate(r, r2 - 2))) >> 1;

	r2PassesF = estimate(r, r2, 1);
	r1PassesF = estimate(r2, r, 1);

	// Each neighbour is weighted by the other side's estimate: the one lowering r2 gets r1PassesF,
	// and the one lowering r gets r2PassesF.
	r2ClearsF = FixedMath.mulFix(r1PassesF, cost(r, r2 - 1))
		+ FixedMath.mulFix(r2PassesF, cost(r - 1, r2));

	return FixedMath.divFix(r2ClearsF, r2PassesF + r1PassesF);
    }

    /**
     * Defined only where a count is at most 0 or equal to 1. Both equal to 1 gives profile[0],
     * which is 0.5.
     */
    public final int evaluate(int r1, int r2) {
	if (r1 <= 0 && r2 <= 0)
	    throw new IllegalArgumentException("getPC x,y both <= 0");
	if (r1 <= 0)
	    return FixedMath.ONE;
	if (r2 <= 0)
	    return 0;
	if (!(r1 == 1 || r2 == 1))
	    throw new IllegalArgumentException("getPC x,y both != 1");
	if (r2 == 1)
	    return profile[r1 - 1];
	return FixedMath.ONE - profile[r2 - 1];
    }

    public final int cost(int r1, int r2) {
	if (r1 <= 0 && r2 <= 0)
	    throw new IllegalArgumentException("get x,y both <= 0");
	if (r1 <= 0)
	    return FixedMath.ONE;
	if (r2 <= 0)
	    return 0;
	// The lookup grows the table first if either count exceeds its size. The index puts r2 on the
	// row, matching how rebuild stores computeEntry(r1, r2) for r1 <= r2.
	setLength(Math.max(r1, r2));
	return table[(r1 - 1) + (r2 - 1) * size];
    }

    /**
     * Recurses with the counts swapped and the step doubled until steps reaches the second count,
     * where it returns ONE + threshold. Each level combines the ratio As of neighbour differences
     * with the deeper result.
     */
    private int estimate(int r1, int r2, int steps) {
	if (steps >= r2)
	    return FixedMath.ONE + threshold;

	int f1double = estimate(r2, r1, 2 * steps);
	int R = cost(r1, r2 - steps);
	int Rl = (FixedMath.mulFix(threshold, cost(r1, r2 - 4 * steps)) + FixedMath.mulFix(
		FixedMath.ONE - threshold, cost(r1, r2 - 2 * steps)));
	int W = cost(r1 - 2 * steps, r2);
	int As = FixedMath.divFix(W - R, R - Rl);
	int Asdouble = FixedMath.mulFix(threshold + FixedMath.ONE, As);
	int f2double = FixedMath.divFix(Asdouble - f1double, As + FixedMath.ONE);

	return f2double;
    }
}
