package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * This class facilitates several tables that hold function approximations
 * using piecewise linear interpolation.
 */
public final class InterpolatedTable {
	public int count;
	public int minValue;
	public int maxValue;
	public int stepInverse;
	public int table[];
	public int stepSize;

	public static final int dsaLow = FixedMath.fromInt(-10);
	public static final int dsaHigh = FixedMath.fromInt(10);
	public static final InterpolatedTable dsaTable = new InterpolatedTable(
			"/net/dsa.table", 1001, dsaLow, dsaHigh);
	public static final int nrmLow = FixedMath.fromInt(-7);
	public static final int nrmHigh = FixedMath.fromInt(7);
	public static final InterpolatedTable nrmTable = new InterpolatedTable(
			"/net/nrm.table", 701, nrmLow, nrmHigh);

	private InterpolatedTable(String resource, int count, int minValue,
			int maxValue)

	{
		this.count = count;
		this.minValue = minValue;
		this.maxValue = maxValue;
		// A missing or short resource ends the constructor silently, leaving the table partly
		// filled or null.
		try {
			final InputStream stream = getClass().getResourceAsStream(resource);
			DataInputStream input = new DataInputStream(stream);
			table = new int[count];
			// The step is the range width divided by (count - 1); for the dsa table that is 20 /
			// 1000 = 0.02, so 1001 entries cover -10 to 10.
			stepSize = FixedMath.divFix(maxValue - minValue, FixedMath
					.fromInt(count - 1));
			stepInverse = FixedMath.divFix(FixedMath.ONE, stepSize);
			for (int i = 0; i < count; i++) {
				table[i] = input.readInt();
			}
			input.close();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Computes the table value through interpolation.
	 * 
	 * @param value
	 *            the value to query
	 * @return the interpolated value
	 */
	public final int interpolate(int value) {
		// Values outside the range are clamped to the first or last entry.
		if (value < minValue)
			return table[0];
		if (value >= maxValue)
			return table[count - 1];
		int index = FixedMath.toInt(FixedMath.mulFix(value - minValue,
				stepInverse));
		// Rounding in stepInverse can put the index at the last entry, which has no successor to
		// interpolate toward.
		if (index >= count - 1)
			return table[count - 1];
		// Adds the offset into the step times the slope between neighbouring entries.
		return table[index]
				+ FixedMath.mulFix(
						value - (minValue + index * stepSize),
						FixedMath.mulFix(table[index + 1] - table[index],
								stepInverse));
	}

	/**
	 * Returns the table loaded from the dsa table resource.
	 * 
	 * @return the dsa table
	 */
	public static InterpolatedTable getDsaTable() {
		return dsaTable;
	}

	/**
	 * Returns the table loaded from the nrm table resource.
	 * 
	 * @return the nrm table
	 */
	public static InterpolatedTable getNrmTable() {
		return nrmTable;
	}
}
