package unnamed;

/**
 * A Point with a width and a height, as filled by Board.getScoreInfo.
 */
public final class Box extends Point {
	/**
	 * The size of the box; its position comes from Point.
	 */
	public int width;
	public int height;
}
