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
	/**
	 * The one Phone is shared by every test in the JVM, so each test starts from whatever screen
	 * and settings the one before left behind.
	 */
	private Phone p;

	@Before
	public void newGame() throws Exception {
		p = Phone.start();
		// The first start may show a language menu, and every label the tests look for is the
		// English one.
		if (p.menu().contains("|English|")) {
			p.choose("English");
		}
		// These are written straight into the MIDlet's static fields before New game is chosen, so
		// the game started below runs with them.
		p.set("obmevex.Obmevex", "gameLength", Byte.valueOf((byte) 3));
		p.set("obmevex.Obmevex", "tutor", Boolean.FALSE);
		p.set("obmevex.Obmevex", "animation", Byte.valueOf((byte) 0));
		p.set("obmevex.Obmevex", "aiLevel", Byte.valueOf((byte) 3));
		p.set("obmevex.Obmevex", "nackgammon", Boolean.FALSE);
		// the trial version ends a game no earlier than its tenth turn, which no game here reaches
		p.call("obmevex.Obmevex", "returnToMenu");
		p.choose("New game");
		waitForHumanTurn();
	}

	/** waits until the human may roll or move */
	private void waitForHumanTurn() throws Exception {
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				String c = p.commands();
				// The human's turn shows one of these: Dice before the roll, Accept when doubled,
				// and Switch dice, Confirm or Reset while moving.
				return c.startsWith("Dice|") || c.startsWith("Accept|") || c.contains("Switch dice|") || c.contains("Confirm|") || c.contains("Reset|");
			}
		});
	}

	/**
	 * Counts one side's checkers over all 28 slots, the four beyond the points included; the
	 * human's are negative, so side -1 turns points[5] = -5 into 5.
	 */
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
		// points() hands back the live array, which moves change in place, so the position is
		// copied before anything moves.
		int[] before = p.points().clone();
		// a tap on a point with no checker of the human's enters nothing
		p.call(p.get("unnamed.BackgammonCanvas", "listener"), "onPointPressed", Byte.valueOf((byte) 20));
		assertTrue(Arrays.equals(before, p.points()));
		// Each press of 5 plays part of the roll; the loop ends once Confirm shows that the move
		// is complete.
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
		// The AI's reply changed the board but must keep 15 checkers on each side.
		assertEquals(15, checkers(answered, 1));
		assertEquals(15, checkers(answered, -1));
	}

	/** plays the human's turns with the keys, taking every double, until the human may roll */
	private void toHumanRoll() throws Exception {
		// Each step waits for the turn to settle so that the next reading of the commands comes
		// from a finished screen.
		while (!p.commands().startsWith("Dice|")) {
			String c = p.commands();
			if (c.startsWith("Accept|")) {
				p.command("Accept");
			} else if (c.contains("Confirm|")) {
				p.command("Confirm");
			} else if (c.contains("Switch dice|") || c.contains("Reset|")) {
				p.key('5');
			}
			waitForHumanTurn();
		}
	}

	/** sets the position, with the cube at the value and owner (0 centred), at the human's roll */
	private void position(int cube, int owner, int... triples) throws Exception {
		toHumanRoll();
		p.setPoints(RulesTest.board(triples).points);
		// as in a resumed game, the record is not replayed from the start position
		p.call(p.game(), "setResumeGame", p.create("unnamed.SearchOptions"), Boolean.TRUE);
		// Both the live board and the one the turn started from get the cube; the field turn takes
		// its owner, -1 being the human and 1 the AI.
		for (Object board : new Object[] { p.get(p.game(), "board"), p.call(p.game(), "getBoard") }) {
			p.set(board, "cubeValue", Integer.valueOf(cube));
			p.set(board, "turn", Integer.valueOf(owner));
		}
	}

	/** the human's last checker on the 1-point and the AI's all at home: any roll wins a gammon */
	private void humanBearsOffTheLast(int cube, int owner) throws Exception {
		position(cube, owner, -1, 1, 1, -1, 0, 14, 1, 6, 5, 1, 5, 5, 1, 4, 5);
		p.command("Dice");
		waitForHumanTurn();
		p.key('5');
	}

	@Test
	public void aMatchToThreeEndsWithItsCrawfordGameAndCountsInTheStatistics() throws Exception {
		// Read before the match, so the check below sees exactly one more win.
		int wins = ((Integer) p.get("unnamed.GameStats", "wins")).intValue();
		final Thread runner = (Thread) p.get(p.game(), "thread");
		humanBearsOffTheLast(1, 0);
		// A gammon at cube 1 is 2 points; at 2-0 in a match to 3 the next game is the Crawford
		// game, with no Double on offer.
		p.waitMessage("White wins the game with 2 points. (2-0)");
		p.command("Continue");
		waitForHumanTurn();
		toHumanRoll();
		assertEquals(Boolean.TRUE, p.get(p.game(), "crawford"));
		assertFalse(p.commands(), p.commands().contains("Double|"));
		humanBearsOffTheLast(1, 0);
		p.waitMessage("White wins the game with 2 points and the match. (4-0)");
		assertTrue(p.commands().startsWith("Ok|"));
		assertEquals(Integer.valueOf(wins + 1), p.get("unnamed.GameStats", "wins"));
		// the game's thread ends with the match
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				return !runner.isAlive();
			}
		});
	}

	@Test
	public void theCubeMultipliesThePointsAndTheMoneyScoreGoesOn() throws Exception {
		p.call("obmevex.Obmevex", "returnToMenu");
		p.set("obmevex.Obmevex", "gameLength", Byte.valueOf((byte) -1));
		// get hands back the MIDlet's own array, so these writes set the money score and money[0]
		// shows the update afterwards.
		int[] money = (int[]) p.get("obmevex.Obmevex", "moneyScore");
		money[0] = 3;
		money[1] = 1;
		p.choose("New game");
		waitForHumanTurn();
		humanBearsOffTheLast(2, -1);
		// A gammon at cube 2 is 4 points, so 3-1 becomes 7-1.
		p.waitMessage("White wins the game with 4 points. Money score 7-1.");
		assertEquals(7, money[0]);
	}

	@Test
	public void everyGameOfANackgammonMatchStartsFromItsSetup() throws Exception {
		p.call("obmevex.Obmevex", "returnToMenu");
		p.set("obmevex.Obmevex", "nackgammon", Boolean.TRUE);
		p.set("obmevex.Obmevex", "gameLength", Byte.valueOf((byte) 5));
		p.choose("New game");
		toHumanRoll();
		p.command("Resign backgammon");
		p.command("Yes");
		p.waitMessage("Red wins the game with 3 points. (0-3)");
		p.command("Continue");
		waitForHumanTurn();
		// the human's checkers stand as Nackgammon sets them up, two on the 23-point and four on the 13-point
		assertEquals(-2, p.points()[22]);
		assertEquals(-4, p.points()[12]);
	}

	@Test
	public void newGameCountsTheGameLeftAsLostOnceAndResumeNoLongerOffersIt() throws Exception {
		toHumanRoll();
		dice(2, 1);
		p.command("Dice"); // every roll saves the game
		waitForHumanTurn();
		p.key(-11); // the phone's key that leaves the game
		assertTrue(p.menu().startsWith("Resume|"));
		int losses = ((Integer) p.get("unnamed.GameStats", "losses")).intValue();
		p.choose("New game");
		waitForHumanTurn();
		p.key(-11);
		assertEquals(Integer.valueOf(losses + 1), p.get("unnamed.GameStats", "losses"));
		assertFalse(p.menu(), p.menu().contains("Resume|"));
	}

	/** the human 18 pips behind in a short race: after the human's move the AI doubles */
	private void aiDoubles() throws Exception {
		// Pips: the human's 6·2 + 5·2 + 4·2 = 30 against the AI's 3·2 + 2·2 + 1·2 = 12, so the
		// human trails by 18.
		position(1, 0, -1, 6, 2, -1, 5, 2, -1, 4, 2, -1, 0, 9, 1, 3, 2, 1, 2, 2, 1, 1, 2, 1, 0, 9);
		dice(2, 1);
		p.command("Dice");
		waitForHumanTurn();
		toHumanRoll();
	}

	@Test
	public void theAiDoublesWhenStrongAndTheHumanTakes() throws Exception {
		aiDoubles();
		// toHumanRoll took the double, so the human owns the cube at 2
		Object board = p.get(p.call("unnamed.BackgammonCanvas", "getInstance"), "board");
		assertEquals(Integer.valueOf(2), p.get(board, "cubeValue"));
		assertEquals(Integer.valueOf(-1), p.get(board, "turn"));
	}

	@Test
	public void theAiDoublesWhenStrongAndTheHumanDrops() throws Exception {
		position(1, 0, -1, 6, 2, -1, 5, 2, -1, 4, 2, -1, 0, 9, 1, 3, 2, 1, 2, 2, 1, 1, 2, 1, 0, 9);
		dice(2, 1);
		p.command("Dice");
		while (!p.commands().startsWith("Accept|")) {
			p.key('5');
			if (p.commands().contains("Confirm|")) {
				p.command("Confirm");
			}
			waitForHumanTurn();
		}
		assertEquals("Double?", p.message());
		p.command("Drop");
		p.waitMessage("Red wins the game with 1 points. (0-1)");
	}

	@Test
	public void theAiTakesAnEvenDoubleAndDropsAHopelessOne() throws Exception {
		// Both sides stand on the same 15 checkers, so the AI takes, leaving the cube at 2 on its
		// side; the gammon position below makes it drop for 1 point.
		position(1, 0, -1, 6, 5, -1, 8, 3, -1, 13, 5, -1, 24, 2, 1, 6, 5, 1, 8, 3, 1, 13, 5, 1, 24, 2);
		dice(2, 1); // not a double, so the human's turn shows Switch dice
		p.command("Double");
		waitForHumanTurn();
		assertEquals(Integer.valueOf(2), p.get(p.get(p.game(), "board"), "cubeValue"));
		assertEquals(Integer.valueOf(1), p.get(p.get(p.game(), "board"), "turn"));
		p.call("obmevex.Obmevex", "returnToMenu");
		p.choose("New game");
		waitForHumanTurn();
		position(1, 0, -1, 1, 1, -1, 0, 14, 1, 6, 5, 1, 5, 5, 1, 4, 5);
		p.command("Double");
		p.waitMessage("White wins the game with 1 points. (1-0)");
	}

	@Test
	public void theAiRejectsTooSmallAResignAndAcceptsAGammon() throws Exception {
		// the AI's last checker on its 1-point and all the human's in its outfield
		position(1, 0, 1, 1, 1, 1, 0, 14, -1, 13, 15);
		p.command("Resign normal");
		p.command("Yes");
		p.waitMessage("Resign rejected");
		p.waitCommand("Dice|");
		p.command("Resign gammon");
		p.command("Yes");
		p.waitMessage("Red wins the game with 2 points. (0-2)");
	}

	/** the next roll */
	private void dice(int one, int two) throws Exception {
		((java.util.Vector) p.get("unnamed.Dice", "pending")).addElement(p.create("unnamed.Dice", Integer.valueOf(-1),
				Integer.valueOf(one), Integer.valueOf(two)));
	}

	/** the human rolls 2-1 from three checkers on the 1-point; the AI can't bear off its ten before the last goes */
	private void aiOffersToResign() throws Exception {
		// The AI holds ten checkers on 46 pips, and the human's three on the 1-point are gone
		// within two rolls.
		position(1, 0, -1, 1, 3, -1, 0, 12, 1, 9, 2, 1, 5, 2, 1, 4, 2, 1, 3, 2, 1, 2, 2, 1, 0, 5);
		dice(2, 1);
		p.command("Dice");
		p.waitCommand("Confirm|");
		p.command("Confirm");
		p.waitCommand("Reject|");
		assertEquals("Resign normal?", p.message());
	}

	@Test
	public void theAiOffersToResignALostGameAndTheHumanAnswers() throws Exception {
		aiOffersToResign();
		p.command("Reject");
		p.waitCommand("Dice|");
		p.command("Dice");
		p.waitCommand("Confirm|");
		p.command("Confirm");
		// The AI has five off, so the game is won without a gammon.
		p.waitMessage("White wins the game with 1 points. (1-0)");
		p.command("Continue");
		waitForHumanTurn();
		aiOffersToResign();
		p.command("Accept");
		p.waitMessage("White wins the game with 1 points. (2-0)");
	}

	@Test
	public void exitGameThenResumeGoesOnInTheSamePositionWithTheSameScore() throws Exception {
		humanBearsOffTheLast(1, 0);
		p.waitMessage("(2-0)");
		p.command("Continue");
		waitForHumanTurn();
		// At 2-0 this is the Crawford game; the cube at 2 is the human's, which Resume must bring
		// back.
		position(2, -1, -1, 6, 4, -1, 5, 4, -1, 4, 4, -1, 3, 3, 1, 6, 5, 1, 5, 5, 1, 4, 5);
		dice(3, 1);
		p.command("Dice");
		p.waitCommand("Switch dice|");
		p.key('5');
		p.key('5');
		p.command("Confirm");
		toHumanRoll();
		int[] points = p.points().clone();
		p.command("Exit game");
		// Exit game clears gameContext, so what follows is read from the saved game.
		assertEquals(null, p.game());
		p.choose("Resume");
		waitForHumanTurn();
		assertTrue(Arrays.toString(p.points()), Arrays.equals(points, p.points()));
		assertEquals(Integer.valueOf(2), p.get(p.game(), "score1"));
		assertEquals(Boolean.TRUE, p.get(p.game(), "crawford"));
		assertEquals(Integer.valueOf(2), p.get(p.get(p.game(), "board"), "cubeValue"));
		assertTrue(p.commands(), p.commands().startsWith("Dice|"));
	}
}
