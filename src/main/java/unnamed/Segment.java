/*
 * Captures two table values around a pair of counts and maps a value between them to a signed
 * fraction.
 */
package unnamed;

public final class Segment {
	private int costA;
	private int costB;
	/**
	 * For example, costB maps to -ONE, costA maps to ONE, and their midpoint maps to 0.
	 */
	public final int cost(int cost) {
	    int da = costA - cost;
	    int db = cost - costB;

	    return FixedMath.divFix(db - da,da + db);
	}

	/**
	 * A null model falls back to the shared instance, grown to cover both counts. When either
	 * count is 1, evaluate supplies the bounds instead of cost.
	 */
	public Segment(int rdouble, int r2double, CostModel costModel, int n) {
	    if(costModel == null) {
		costModel = CostModel.getInstance();
		costModel.setLength(Math.max(rdouble, r2double));
	    }
	    boolean isLastRowComputation = (rdouble == 1 || r2double == 1) ? true : false;
	    if(isLastRowComputation) {
		if(rdouble == 1) {
		    costA = FixedMath.ONE;
		    costB = costModel.evaluate(1, r2double - n);
		} else {
		    costB = 0;
		    costA = costModel.evaluate(rdouble - n, 1);
		}
		return;
	    } else {
		costA = costModel.cost(rdouble - n, r2double);
		costB = costModel.cost(rdouble, r2double - n);
	    }
	}

}
