package unnamed;

import obmevex.Obmevex;

import java.util.Random;

/**
 * Represents a random dice source generating dice, using the platform's
 * default random number generator.
 */
public final class RandomDice implements DiceSource {

	private static Random random = new Random();

	public final Dice getDice(boolean newGame) {
		Dice dice = new Dice();
		// abs of the remainder gives 0 to 5, so each die ends up between 1 and 6.
		dice.dieTwo = Math.abs(random.nextInt() % 6) + 1;
		dice.dieOne = Math.abs(random.nextInt() % 6) + 1;
		// An opening roll must not be a double, so it is redrawn until the two dice differ.
		while (newGame && dice.dieTwo == dice.dieOne) {
			dice.dieTwo = Math.abs(random.nextInt() % 6) + 1;
			dice.dieOne = Math.abs(random.nextInt() % 6) + 1;
		}
		if (!newGame) {
			// Non-opening rolls are ordered so that dieOne is not greater than dieTwo.
			if (dice.dieOne > dice.dieTwo) {
				dice.swapDice();
			}
		} else {
			if (Dice.swapOpeningRoll) {
				Dice.swapOpeningRoll = false;
				dice.swapDice();
			}
		}
		return dice;
	}

	public final void reset() {
		random.setSeed(Obmevex.seed);
	}

	public final boolean canRollAhead() {
		return true;
	}

	/**
	 * Reseeds and then discards two numbers per count, which replays the sequence to the same point
	 * for a given seed.
	 */
	public final void replay(long baseSeed, int count) {
		random.setSeed(baseSeed);
		for (int i = 0; i < count; i++) {
			random.nextInt();
			random.nextInt();
		}
	}
}
