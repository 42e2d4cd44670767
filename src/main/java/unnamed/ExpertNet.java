package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A single-layer net over the inputs PositionEvaluator fills in. The resource holds big-endian
 * ints: nIn, nOut (5), then per output a bias and nIn weights, all fixed point with 20 bits.
 * Outputs 0, 1, 3 and 4 are conditional: backgammon given gammon, gammon given win, win, gammon
 * given loss, backgammon given gammon loss; evaluate turns them into plain probabilities.
 */
public final class ExpertNet {
	/**
	 * One array serves both nets and every caller, so two evaluations must not run at once on
	 * different threads.
	 */
	private static final int[] inputs = new int[257];
	private static ExpertNet contactNet;
	private static ExpertNet raceNet;

	private final int nIn;
	private final int[][] weights;

	private ExpertNet(String resource) throws IOException {
		DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resource));
		try {
			nIn = input.readInt();
			input.readInt(); // nOut
			// Each row holds the bias in [0] and the weight of input i in [i + 1].
			weights = new int[5][nIn + 1];
			for (int o = 0; o < 5; o++)
				for (int i = 0; i <= nIn; i++)
					weights[o][i] = input.readInt();
		} finally {
			input.close();
		}
	}

	public static synchronized ExpertNet getContactNet() throws IOException {
		if (contactNet == null)
			contactNet = new ExpertNet("/net/contact.net");
		return contactNet;
	}

	public static synchronized ExpertNet getRaceNet() throws IOException {
		if (raceNet == null)
			raceNet = new ExpertNet("/net/race.net");
		return raceNet;
	}

	/**
	 * The one input array shared by all evaluators; it is filled in place.
	 */
	public static int[] getInputValues() {
		return inputs;
	}

	/**
	 * Returns a new array for the side to move: win backgammon, win gammon, win, lose gammon,
	 * lose backgammon, with [0] <= [1] <= [2] and [4] <= [3] <= ONE - [2].
	 */
	public int[] evaluate() {
		InterpolatedTable sigmoid = InterpolatedTable.getDsaTable();
		int[] out = new int[5];
		for (int o = 0; o < 5; o++) {
			int[] w = weights[o];
			int sum = w[0];
			for (int i = 0; i < nIn; i++) {
				// A zero input adds nothing to the sum, so it is skipped.
				if (inputs[i] != 0)
					sum += FixedMath.mulFix(inputs[i], w[i + 1]);
			}
			out[o] = sigmoid.interpolate(sum);
		}
		// Order matters: gammon must be scaled by the win before backgammon is scaled by it. For
		// example, a win of 0.6 and a conditional gammon of 0.5 give a gammon of 0.3.
		out[1] = FixedMath.mulFix(out[2], out[1]);
		out[0] = FixedMath.mulFix(out[1], out[0]);
		// A loss is ONE minus the win, so the losing gammons are scaled by that.
		out[3] = FixedMath.mulFix(FixedMath.ONE - out[2], out[3]);
		out[4] = FixedMath.mulFix(out[3], out[4]);
		return out;
	}
}
