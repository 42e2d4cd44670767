package unnamed;

public final class ScheduledRender {
  private boolean oneAway;
  private int cube, myAway, oppAway;
  private CostModel source;

  public ScheduledRender(CostModel source, boolean oneAway, int myAway, int oppAway, int cube) {
    this.source = source;
    this.oneAway = oneAway;
    this.myAway = myAway;
    this.oppAway = oppAway;
    this.cube = cube;
  }

  /**
   * oneAway chooses the reversed cost calculation, and the result is stored in the same scratch
   * object that is passed in.
   */
  public final void applyMatchEquity(EquityStats scratch) {
    if (oneAway) {
      scratch.setMatchEquity(source.totalCostReversed(cube, myAway, oppAway, scratch), true);
    } else {
      scratch.setMatchEquity(source.totalCost(cube, myAway, oppAway, scratch), true);
    }
  }
}
