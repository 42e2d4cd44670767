package unnamed;

/**
 * A pair of values; Board.getPipCounts puts red's count in positionX and green's in positionY.
 */
public class Point {
	/**
	 * Plain public fields; this type puts no rule on their values.
	 */
	public int positionX;
	public int positionY;
}
