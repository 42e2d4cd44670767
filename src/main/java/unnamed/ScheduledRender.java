package unnamed;

public final class ScheduledRender {
  private boolean useOther;
  private int index, lo, hi;
  private CostModel source;

  public ScheduledRender(CostModel source, boolean useOther, int lo, int hi, int index) {
    this.source = source;
    this.useOther = useOther;
    this.lo = lo;
    this.hi = hi;
    this.index = index;
  }

  /**
   * useOther chooses the reversed cost calculation, and the result is stored in the same scratch
   * object that is passed in.
   */
  public final void render(EquityStats scratch) {
    if (useOther) {
      scratch.setMatchEquity(source.totalCostReversed(index, lo, hi, scratch), true);
    } else {
      scratch.setMatchEquity(source.totalCost(index, lo, hi, scratch), true);
    }
  }
}
