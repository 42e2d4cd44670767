package unnamed;

import obmevex.Obmevex;

import java.util.Vector;

public final class Dice {
	public int dieOne, dieTwo;
	public int player;
	public static int rollCount = 0;
	public static boolean swapOpeningRoll = false;
	private static int batchSize = 3;
	private static Vector pending = new Vector();
	private static DiceSource defaultSource = new RandomDice();
	public static DiceSource source = defaultSource;

	public Dice() {
    }
    
    public Dice(int player, int one, int two) {
        this.player=player;
        dieOne=one;
        dieTwo=two;
    }

	public final void copyFrom(Dice d) {
		dieOne = d.dieOne;
		dieTwo = d.dieTwo;
		player = d.player;
	}
	
	
    public static void resetSeed() {
        if (Obmevex.replayDices != Obmevex.REPLAY_NONE) {
			if (Obmevex.replayDices == Obmevex.REPLAY_SWAP) {
				// Replay mode 3 swaps the opening roll; any nonzero mode keeps the seed and is
				// cleared after use.
				swapOpeningRoll = true;
			}
			Obmevex.replayDices = Obmevex.REPLAY_NONE;
        } else {
			Obmevex.seed = System.currentTimeMillis();
        }
        // The seed is saved before the source resets so a replay can restore it.
        Obmevex.save();
		source.reset();
        rollCount = 0;
    }

	public static Vector fillPending() {
		// Prefetching only happens when the source can roll ahead, topping the queue up to
		// batchSize.
		if (source.canRollAhead()) {
			for (int i = pending.size(); i < batchSize; i++) {
				// Each roll counts two dice.
				rollCount += 2;
				pending.addElement(source.getDice(false));
			}
		}
		return pending;
	}

	public static void seedRandom(long seed, int plies) {
		Obmevex.seed = seed;
        rollCount = plies;
		source.replay(seed, plies);
	}

	/**
	 * A function for returning a new pair of dice
	 * 
	 * @param reset resets the die list which contains the current die + all
	 *          dice which may be rolled after the current die
	 */
	public static Dice nextRoll(boolean reset) {
		if (reset) {
			// Reset discards prefetched rolls so the next roll comes fresh from the source.
			pending.removeAllElements();
		}
		if (pending.size() > 0) {
			Dice dice = (Dice) pending.elementAt(0);
			pending.removeElementAt(0);
			return dice;
		}
		rollCount += 2;
		return source.getDice(reset);
	}

	public final void swapDice() {
		int i = dieOne;
		dieOne = dieTwo;
		dieTwo = i;
	}
}
