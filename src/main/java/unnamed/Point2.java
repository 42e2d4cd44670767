package unnamed;

/**
 * The constructor takes x before y, although y is declared first.
 */
public final class Point2 {
	public int y;
	public int x;
	
	public Point2(int x,int y) {
		this.y = y;
		this.x = x;
	}
}
