package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Tutor, analysis keys, game and board settings, and the benchmark, from the main menu. */
public class AnalysisTest {
	private Phone p;

	@Before
	public void menu() throws Exception {
		p = Phone.start();
		// A first start shows the language menu.
		if (p.menu().contains("|English|")) {
			p.choose("English");
		}
		// Fixed settings keep each test independent of the ones before it.
		p.set("obmevex.Obmevex", "tutor", Boolean.FALSE);
		p.set("obmevex.Obmevex", "animation", Byte.valueOf((byte) 0));
		p.set("obmevex.Obmevex", "aiLevel", Byte.valueOf((byte) 3));
		p.set("obmevex.Obmevex", "autoMove", Byte.valueOf((byte) 0));
		p.set("obmevex.Obmevex", "nackgammon", Boolean.FALSE);
		p.set("obmevex.Obmevex", "egyptian", Boolean.FALSE);
		p.set("obmevex.Obmevex", "vertical", Boolean.FALSE);
		p.set("obmevex.Obmevex", "flip", Byte.valueOf((byte) 0));
		// the trial version ends a game no earlier than its tenth turn, which no game here reaches
		p.call("obmevex.Obmevex", "returnToMenu");
	}

	/** starts a new game and plays on until the human may roll */
	private void newGame() throws Exception {
		p.choose("New game");
		toRoll();
	}

	private void toRoll() throws Exception {
		// Answers each prompt until the human may roll: accepts a double, confirms a move, or
		// presses fire to play on.
		while (true) {
			p.waitFor(new Phone.Check() {
				public boolean done() throws Exception {
					String c = p.commands();
					return c.contains("Dice|") || c.contains("Drop|") || c.contains("Switch dice|") || c.contains("Confirm|") || c.contains("Reset|");
				}
			});
			String c = p.commands();
			if (c.contains("Dice|")) {
				return;
			}
			if (c.contains("Drop|")) {
				p.command("Accept");
			} else if (c.contains("Confirm|")) {
				p.command("Confirm");
				// Waits for Confirm to go, so the same move is not confirmed twice.
				p.waitFor(new Phone.Check() {
					public boolean done() throws Exception {
						return !p.commands().contains("Confirm|");
					}
				});
			} else {
				p.key('5');
			}
		}
	}

	/**
	 * Puts the checkers on the board at the human's turn, given as point,count pairs seen from
	 * each side, the rest borne off, and the next roll. The game then counts as resumed, so its
	 * record is not replayed from the starting position.
	 */
	private void position(int[] human, int[] ai, int die1, int die2) throws Exception {
		// Indexes 0 to 23 are points seen from the human, human checkers negative and AI checkers
		// positive; 24 and 25 are the bars; 26 and 27 count borne-off checkers. With START on both
		// sides, 26 and 27 end at 0.
		int[] b = new int[28];
		b[26] = -15;
		b[27] = 15;
		for (int i = 0; i < human.length; i += 2) {
			b[human[i] - 1] = -human[i + 1];
			b[26] += human[i + 1];
		}
		for (int i = 0; i < ai.length; i += 2) {
			// The AI's point n is stored at 24 - n, so its 24 point is index 0.
			b[24 - ai[i]] = ai[i + 1];
			b[27] -= ai[i + 1];
		}
		p.setPoints(b);
		p.set(p.game(), "resumeGame", p.create("unnamed.SearchOptions"));
		// With no dice given, the queued roll stays as it was.
		if (die1 == 0) {
			return;
		}
		// The next roll takes these dice from the queue.
		Vector pending = (Vector) p.get("unnamed.Dice", "pending");
		pending.removeAllElements();
		pending.addElement(p.create("unnamed.Dice", Integer.valueOf(0), Integer.valueOf(die1), Integer.valueOf(die2)));
	}

	/** rolls and waits until the turn is set up for entering a move */
	private void roll() throws Exception {
		final Object h = human();
		p.command("Dice");
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				synchronized (h) {
					// A non-null dice field marks the turn as ready for a move.
					return p.get(h, "dice") != null;
				}
			}
		});
	}

	private static final int[] START = { 24, 2, 13, 5, 8, 3, 6, 5 };

	private Object human() throws Exception {
		return p.get("unnamed.BackgammonCanvas", "listener");
	}

	private void tap(int point) throws Exception {
		p.call(human(), "onPointPressed", Byte.valueOf((byte) point));
	}

	@Test
	public void tutorWarnsOfAWorseMoveAndHintPlaysTheBest() throws Exception {
		newGame();
		p.set("obmevex.Obmevex", "tutor", Boolean.TRUE);
		position(START, START, 6, 1);
		roll();
		// 8/2 6/5 leaves two blots where 13/7 8/7 makes a point; a tap moves the checker
		tap(8);
		tap(6);
		p.command("Confirm");
		p.waitMessage("Tutor warning");
		assertTrue(p.commands().contains("Continue|") && p.commands().contains("Rethink|") && p.commands().contains("Hint|"));
		p.command("Rethink");
		// Rethink puts the checker back: the 8 point holds its three again.
		assertEquals(-3, p.points()[7]);
		p.command("Hint");
		// The hint plays 13/7 8/7: two on the 7 point, four on the 13 and two on the 8.
		assertEquals(-2, p.points()[6]);
		assertEquals(-4, p.points()[12]);
		assertEquals(-2, p.points()[7]);
		// key 1 evaluates the hint's move as it evaluates the same move entered by hand
		p.key('1');
		p.waitMessage("Win:");
		String hinted = p.message();
		p.command("Ok");
		// Reset, then the same move entered by hand.
		p.command("Reset");
		tap(13);
		tap(8);
		assertEquals(-2, p.points()[6]);
		p.key('1');
		p.waitMessage("Win:");
		assertEquals(hinted, p.message());
		p.command("Ok");
		// the best move passes the tutor
		p.command("Confirm");
		toRoll();
		p.set("obmevex.Obmevex", "tutor", Boolean.FALSE);
	}

	@Test
	public void tutorWarnsOfAHopelessDouble() throws Exception {
		newGame();
		p.set("obmevex.Obmevex", "tutor", Boolean.TRUE);
		// the AI bears off its last two checkers next roll; the human is far behind
		position(new int[] { 24, 15 }, new int[] { 2, 2 }, 6, 5);
		// the turn starts again in the new position, as Game starts it
		p.call(human(), "startTurn", Boolean.TRUE, Boolean.FALSE);
		p.command("Double");
		p.waitMessage("Tutor recommends you not to double");
		roll();
		p.set("obmevex.Obmevex", "tutor", Boolean.FALSE);
	}

	@Test
	public void analysisKeysShowEvaluationMovesPipsDiceAndGraph() throws Exception {
		newGame();
		// the move list waits for the roll
		p.key('3');
		assertTrue(p.commands().contains("Dice|"));
		p.key('7');
		int[] b = p.points();
		// A human checker on point i+1 counts i+1 pips, an AI checker at index i counts 24 - i,
		// and a checker on the bar counts 25; the start position gives 167 each.
		int human = 25 * -b[24], ai = 25 * b[25];
		for (int i = 0; i < 24; i++) {
			human += b[i] < 0 ? -b[i] * (i + 1) : 0;
			ai += b[i] > 0 ? b[i] * (24 - i) : 0;
		}
		assertEquals("White: " + human + "  Red: " + ai, p.message());
		p.command("Ok");
		p.key('9');
		Object next = ((Vector) p.get("unnamed.Dice", "pending")).elementAt(0);
		int one = ((Integer) p.get(next, "dieOne")).intValue(), two = ((Integer) p.get(next, "dieTwo")).intValue();
		// The move list shows the queued dice, dieTwo before dieOne.
		p.waitMessage("1)  " + two + " - " + one);
		p.command("Ok");
		// the graph of the game's moves is drawn once, with Ok to go back
		p.key('*');
		assertEquals("Ok|", p.commands());
		p.command("Ok");
		// before the roll key 1 evaluates the position for the side to roll
		p.key('1');
		p.waitMessage("Win:");
		p.command("Ok");
		roll();
		Object rolled = p.call("unnamed.Game", "getSession");
		// The sums are compared, which holds whichever die is stored first.
		assertEquals(one + two, ((Integer) p.get(rolled, "dieOne")).intValue() + ((Integer) p.get(rolled, "dieTwo")).intValue());
		p.key('3');
		p.waitMessage("/");
		final String list = p.message();
		assertTrue(p.commands().contains("2-Ply|"));
		p.command("2-Ply");
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				return !list.equals(p.message());
			}
		});
		p.command("Ok");
	}

	@Test
	public void numbersRoundUpIntoTheWholePart() {
		// ONE - 1 rounds up to 1.0000 at four digits.
		assertEquals("1.0000", FixedMath.formatFixed(FixedMath.ONE - 1, 4));
		assertEquals("-0.1000", FixedMath.formatFixed(-FixedMath.ONE / 10, 4));
	}

	@Test
	public void aMessageWithoutASpaceIsDrawn() throws Exception {
		newGame();
		Object canvas = p.get("unnamed.BackgammonCanvas", "instance");
		// a line that ends in a break, and a word wider than the board
		for (String message : new String[] { "12/8\n", "x".repeat(80) }) {
			p.call("unnamed.BackgammonCanvas", "showMessage", message);
			p.call(canvas, "drawMessage", Image.createImage(240, 320).getGraphics());
		}
		p.call("unnamed.BackgammonCanvas", "showMessage", (Object) null);
	}

	@Test
	public void showMoveReplaysTheAisLastMoveFromThePositionBefore() throws Exception {
		newGame();
		final Object canvas = p.get("unnamed.BackgammonCanvas", "instance");
		final Object live = p.get(p.game(), "board");
		p.command("Show move");
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				// The canvas switches to a replay board and later back to the live one.
				return p.get(canvas, "board") != live;
			}
		});
		Object replay = p.get(canvas, "board");
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				return p.get(canvas, "board") == live;
			}
		});
		// the replay ends where the move ended
		assertTrue(Arrays.equals(p.points(), (int[]) p.get(replay, "points")));
	}

	@Test
	public void nackgammonStartsItsPositionAndEgyptianStopsAtFive() throws Exception {
		p.choose("Settings");
		p.choose("Game settings");
		p.choose("Nackgammon");
		p.choose("Egyptian");
		p.choose("Exit");
		p.choose("Exit");
		newGame();
		int[] start = (int[]) p.get(p.get(p.get(p.game(), "currentRecord"), "board"), "points");
		// The human's 23 point holds 2 and the 13 point holds 4.
		assertEquals(-2, start[22]);
		assertEquals(-4, start[12]);
		// 8/6 would put a sixth checker on the 6 point
		position(new int[] { 8, 10, 6, 5 }, new int[] { 6, 15 }, 2, 2);
		roll();
		boolean[] movable = (boolean[]) p.get(human(), "pointIsMovable");
		// pointIsMovable is indexed by point number: 6/4 is allowed, while 8/6 would make six.
		assertTrue(movable[6]);
		assertFalse(movable[8]);
	}

	@Test
	public void automovePlaysForcedMovesAndBearsOff() throws Exception {
		p.set("obmevex.Obmevex", "autoMove", Byte.valueOf((byte) 1));
		newGame();
		// 12/3 is the only move with 5-4
		position(new int[] { 12, 1, 1, 14 }, new int[] { 1, 15 }, 5, 4);
		roll();
		assertTrue(p.commands().contains("Confirm|"));
		// The checker ends on the 3 point, at index 2.
		assertEquals(-1, p.points()[2]);
		p.command("Confirm");
		toRoll();
		// All also bears off when a move takes every checker it moves off
		p.set("obmevex.Obmevex", "autoMove", Byte.valueOf((byte) 2));
		position(new int[] { 6, 2, 3, 13 }, new int[] { 1, 15 }, 6, 3);
		roll();
		assertTrue(p.commands().contains("Confirm|"));
		// Both checkers borne off, 6 with the 6 and 3 with the 3, leaving one on the 6 point.
		assertEquals(-2, p.points()[26]);
		assertEquals(-1, p.points()[5]);
	}

	@Test
	public void mipsEvaluatesForTwoSecondsAndShowsTheRate() throws Exception {
		java.io.PrintStream out = System.out;
		long start = System.currentTimeMillis();
		// the benchmark prints every evaluation
		System.setOut(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
		try {
			p.choose("Mips");
			p.waitFor(new Phone.Check() {
				public boolean done() throws Exception {
					return p.menu().contains("per Second:|");
				}
			});
		} finally {
			// Output is restored even when waiting fails.
			System.setOut(out);
		}
		assertTrue(System.currentTimeMillis() - start >= 2000);
		// The rate is the item after "per Second:" in the menu.
		String rate = p.menu().split("per Second:\\|")[1].split("\\|")[0];
		assertTrue(Integer.parseInt(rate) > 0);
		p.choose("Exit");
	}
}
