package unnamed;

/**
 * This class represents a move filter, controlled by filter depth, width and
 * threshold.
 */
public final class FilterSettings {
	/** default filter threshold of 0.12 in fixed point arithmetic */
	public static final int defaultFilter = FixedMath.fromInt(12) / 100;
	/** depth 2, width 7 and the default threshold */
	public static final FilterSettings standardFilter = new FilterSettings("STD_FILTER", 2,
			7, defaultFilter);
	/** depth 1, width 2 and a threshold of 0.15 */
	public static final FilterSettings maxTwo = new FilterSettings("MAX_TWO", 1, 2,
			FixedMath.fromInt(15) / 100);
	/** depth 1, width 4 and a threshold of 0.15 */
	public static final FilterSettings maxFour = new FilterSettings("MAX_FOUR", 1, 4,
			FixedMath.fromInt(15) / 100);

	/**
	 * Depth of the filter.
	 */
	public int depth;
	
	/**
	 * Width of the filter, kept between 1 and 12.
	 */
	public int width;
	
	/**
	 * The filter threshold in fixed point arithmetic.
	 */
	public int threshold;

	/**
	 * The name is not stored; it only tells the static filters apart.
	 */
	private FilterSettings(String name, int depth, int value, int percentage) {
		this(depth, value, percentage);
	}

	/**
	 * Creates a new search filter.
	 * 
	 * @param depth
	 *            the depth of the filter
	 * @param value
	 *            the width of the filter
	 * @param percentage
	 *            the threshold value
	 */
	public FilterSettings(int depth, int value, int percentage) {
		this.depth = depth;
		setWidth(value);
		this.threshold = percentage;
	}

	/**
	 * Creates a default filter object with a depth of two, a width of seven
	 * and the default threshold.
	 */
	public FilterSettings() {
		depth = 2;
		setWidth(7);
		threshold = FilterSettings.defaultFilter;
	}

	/**
	 * Widths are clamped to the range 1 to 12, so 0 becomes 1 and 20 becomes 12.
	 */
	private void setWidth(int minimum) {
		if (minimum < 1)
			minimum = 1;
		if (minimum > 12)
			minimum = 12;
		this.width = minimum;
	}

}
