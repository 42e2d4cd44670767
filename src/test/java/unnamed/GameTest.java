package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Games against the AI, from the main menu's New game. */
public class GameTest {
	private Phone p;

	@Before
	public void newGame() throws Exception {
		p = Phone.start();
		if (p.menu().contains("|English|")) {
			p.choose("English");
		}
		p.set("obmevex.Obmevex", "gameLength", Byte.valueOf((byte) 3));
		p.set("obmevex.Obmevex", "tutor", Boolean.FALSE);
		p.set("obmevex.Obmevex", "animation", Byte.valueOf((byte) 0));
		p.set("obmevex.Obmevex", "aiLevel", Byte.valueOf((byte) 3));
		// every game plays to its end; the trial limit has a test of its own
		p.set("unnamed.Game", "paused", Boolean.TRUE);
		p.call("obmevex.Obmevex", "returnToMenu");
		p.choose("New game");
		waitForHumanTurn();
	}

	/** waits until the human may roll or move */
	private void waitForHumanTurn() throws Exception {
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				String c = p.commands();
				return c.startsWith("Dice|") || c.startsWith("Accept|") || c.contains("Switch dice|") || c.contains("Confirm|") || c.contains("Reset|");
			}
		});
	}

	private static int checkers(int[] points, int side) {
		int n = 0;
		for (int i = 0; i < 28; i++) {
			if (points[i] * side > 0) {
				n += points[i] * side;
			}
		}
		return n;
	}

	@Test
	public void humanMovesWithTheKeysAndTheAiAnswers() throws Exception {
		if (p.commands().startsWith("Dice|")) {
			p.command("Dice");
		}
		int[] before = p.points().clone();
		// a tap on a point with no checker of the human's enters nothing
		p.call(p.get("unnamed.BackgammonCanvas", "listener"), "onPointPressed", Byte.valueOf((byte) 20));
		assertTrue(Arrays.equals(before, p.points()));
		while (!p.commands().contains("Confirm|")) {
			p.key('5');
		}
		int[] moved = p.points().clone();
		assertFalse(Arrays.equals(before, moved));
		p.command("Confirm");
		waitForHumanTurn();
		if (p.commands().startsWith("Accept|")) {
			// the AI doubled before its roll
			p.command("Accept");
			waitForHumanTurn();
		}
		int[] answered = p.points();
		assertFalse(Arrays.equals(moved, answered));
		assertEquals(15, checkers(answered, 1));
		assertEquals(15, checkers(answered, -1));
	}
}
