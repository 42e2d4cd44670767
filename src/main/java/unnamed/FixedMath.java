package unnamed;

// fixed point arithmetic with 20 fractional bits
public final class FixedMath {

	/**
	 * Values are ints scaled by 2^20, so ONE is 1048576 and toInt truncates toward negative
	 * infinity.
	 */
	public static final int ONE = fromInt(1);

	public static final int TWO = fromInt(2);

	public static final int FIVE = fromInt(5);

	public static final int MINUS_ONE = fromInt(-1);

	private static final int LN10 = fromInt(230) / 100;

	public static final long[] POWERS_OF_TEN = { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L };

	public static final int toInt(int x) {
		return x >> 20;
	}

	public static final int fromInt(int x) {
		return x << 20;
	}

	/**
	 * Widens to long so the 40-bit product does not overflow before shifting back by 20 bits.
	 */
	public static final int mulFix(int x, int y) {
		return (int) (((long) x * (long) y) >> 20);
	}

	public static final int divFix(int x, int y) {
		// When y has no fractional bits, dividing by its integer part avoids the long shift; y
		// must not be zero.
		if ((y & 0xFFFFF) == 0)
			return x / (y >> 20);
		else
			return (int) ((((long) x) << 20) / y);
	}

	/**
	 * Six Newton steps starting from (x+1)/2; x must be positive or divFix divides by zero.
	 */
	public static int sqrt(int x) {
		int r = (x + ONE) >> 1;
		for (int i = 0; i < 6; i++)
			r = (r + FixedMath.divFix(x, r)) >> 1;
		return r;
	}

	public static int pow10(int x) {
		int count = 0;
		while (x > ONE) {
			count++;
			x -= ONE;
		}
		int ret = ONE;
		x -= ONE >> 1;
		int d = 1;
		int xx = x;
		int f = LN10;
		for (int i = 0; i < 6; i++) {
			ret += FixedMath.mulFix((f / d), xx);
			f = FixedMath.mulFix(f, LN10);
			d *= i + 2;
			xx = FixedMath.mulFix(xx, x);
		}
		for (int i = 0; i < count; i++)
			ret *= 10;
		return FixedMath.mulFix(fromInt(316) / 100, ret);
	}

	// generate a string representation of a fixed point number, eg 1.2345
	public static final String formatFixed(int x, int n) {
		StringBuffer buf = new StringBuffer();
		if (x < 0) {
			buf.append('-');
			x = -x;
		}
		// Adds one unit before splitting so truncation rounds up slightly, and a fraction of all
		// ones carries into the integer part; n must be 0 to 8 to index POWERS_OF_TEN.
		x += 1;
		buf.append(String.valueOf(x >> 20));
		buf.append('.');
		long thd = ((x & ((1 << 20) - 1)) * FixedMath.POWERS_OF_TEN[n]) >> 20;
		String thdS = String.valueOf(thd);
		// Pads with leading zeros so 0.05 at n=2 prints as .05, not .5.
		for (int i = thdS.length(); i < n; i++)
			buf.append('0');
		buf.append(thdS);
		return buf.toString();
	}

	public static int interpolate(int f1, int x1, int f2, int x2, int f) {
		// Equal f values would divide by zero, so the second point is returned.
		if (f2 == f1)
			return x2;
		return FixedMath.divFix(FixedMath.mulFix(f - f1, x2 - x1), f2 - f1) + x1;
	}

}
