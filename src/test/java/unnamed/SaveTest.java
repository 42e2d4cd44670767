/*
 * Saves positions, matches and the debug log through the running MIDlet, with MicroEmulator's file
 * system rooted at a new temporary folder under target that holds the single root "c". The tests
 * share the Phone and the folder. Helpers wait for screens by class name and then press commands
 * and keys: human brings a game to the human's turn, play enters moves until a command is offered,
 * and name types a file name. read finds a written file by name anywhere below the folder, so each
 * test can check its text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving positions, matches and the log to the phone's file system, a fresh folder per run. */
public class SaveTest {
	static Phone p;
	static File root;

	@BeforeClass
	public static void start() throws Exception {
		// A new folder per run means no file from an earlier run exists, so the first save of
		// same.pos below can succeed.
		root = Files.createTempDirectory(Paths.get("target"), "phone-files").toFile();
		new File(root, "c").mkdir();
		HashMap config = new HashMap();
		config.put("fsRoot", root.getAbsolutePath());
		new org.microemu.cldc.file.FileSystem().registerImplementation(config);
		p = Phone.start();
		// The check chooses English on each poll in which the language list is showing, until the
		// main menu offers New game.
		p.waitFor(new Phone.Check() { // a first key can come too early
			public boolean done() throws Exception {
				if (p.menu().contains("English|"))
					p.choose("English");
				return p.menu().contains("New game|");
			}
		});
		// 1 point matches, without the tutor's warnings
		p.choose("Settings");
		p.choose("Game settings");
		p.choose("Gamelength");
		p.choose("Tutor");
		// The two Exits leave Game settings and then Settings for the main menu.
		p.choose("Exit");
		p.choose("Exit");
	}

	@Test
	public void savePositionWithCancelAtEachStep() throws Exception {
		Object human = human();
		String commands = p.commands();
		// Cancel is tried at each stage, and each time the board must come back with the same
		// commands it had before.
		p.command("Save Position");
		roots();
		p.command("Cancel");
		show("BackgammonCanvas", commands);
		p.command("Save Position");
		roots();
		select("c/");
		p.command("Enter");
		show("DirectoryList", "..|");
		// Make dir is cancelled once and then used to make "games", which the list shows and the
		// test then enters.
		p.command("Make dir");
		show("NameEntryForm", null);
		p.command("Cancel");
		show("DirectoryList", "..|");
		p.command("Make dir");
		name("games");
		show("DirectoryList", "games/|");
		select("games/");
		p.command("Enter");
		show("DirectoryList", "..|");
		p.command("Save");
		show("NameEntryForm", null);
		p.command("Cancel");
		show("BackgammonCanvas", commands);
		p.command("Save Position");
		show("DirectoryList", "..|");
		p.command("Save");
		name("a.pos");
		show("BackgammonCanvas", commands);
		// The file is parsed back, and its points must equal those of the board the human's game
		// holds, with player -1.
		SearchOptions read = PositionParser.parsePosition(read("a.pos"));
		assertArrayEquals((int[]) p.get(p.call(p.get(human, "owner"), "getBoard"), "points"), read.position.points);
		assertEquals(-1, read.player);
	}

	@Test
	public void positionReadsBackWithOwnedCubeBarAndDice() throws Exception {
		Object human = human(), game = p.get(human, "owner"), board = p.call(game, "getBoard");
		int[] points = (int[]) p.get(board, "points");
		points[5]++; // a checker of side -1 from its 6 point to the bar, two of side 1 borne off
		points[24] = -1;
		points[18] -= 2;
		points[27] = 2;
		// Cube, turn and dice are set straight in the fields. The assertion prints die2 before
		// die1, so "4 1 5 3" means die1 3 and die2 5.
		p.set(board, "cubeValue", 4);
		p.set(board, "turn", 1);
		p.set(game, "noDice", false);
		p.set(p.get("unnamed.Game", "sharedSession"), "dieOne", 3);
		p.set(p.get("unnamed.Game", "sharedSession"), "dieTwo", 5);
		p.set(human, "positionMode", true);
		// FileSaver is built with a file URL, the human player and false, and run on this thread,
		// not through the menus.
		p.call(p.create("unnamed.FileSaver", "file:///c/b.pos", human, false), "run");
		SearchOptions read = PositionParser.parsePosition(read("b.pos"));
		assertArrayEquals(points, read.position.points);
		assertEquals("4 1 5 3", read.position.cubeValue + " " + read.position.turn + " " + read.die2 + " " + read.die1);
	}

	@Test
	public void saveMatchWithDoubleAndResign() throws Exception {
		toMenu();
		human();
		play("Double");
		p.command("Double");
		play("Resign backgammon"); // which the AI always accepts
		p.command("Resign backgammon");
		p.command("Yes");
		play("Save");
		p.command("Save");
		show("DirectoryList", "|");
		p.command("Save");
		name("m.mat");
		show("BoardCanvas", null);
		String mat = read("m.mat");
		assertTrue(mat, mat.startsWith(" 1 point match\n\n Game 1\n White : 0 "));
		// 6 points is the doubled cube of 2 times the 3 of a backgammon resign.
		assertTrue(mat, mat.matches("(?s).*\n +\\d+\\)  Doubles => 2 +Takes\n.*\n {38}Wins 6 points and the match\n"));
	}

	@Test
	public void matchTextHasEveryGameWithItsCubeAndWins() throws Exception {
		Object human = human(), game = p.get(human, "owner"), log = p.create("unnamed.MatchHistory");
		Object[] one = { move(-1, 3, 1, 8, 5, 6, 5), event("ofDouble", 1), event("ofReject", -1), event("ofWin", 1) };
		Object[] two = { move(1, 6, 4, 24, 18, 13, 9), move(-1, 5, 2, -1, -1, -1, -1), event("ofWin", -1) };
		// The loop index also sets each record's cubeOwner, 0 for the first game and 1 for the
		// second.
		for (int score = 0; score < 2; score++) {
			Object record = p.create("unnamed.Position");
			p.set(record, "name", "Ann");
			p.set(record, "description", "Bob");
			p.set(record, "cubeOwner", score);
			for (Object action : score == 0 ? one : two)
				((Vector) p.get(record, "moves")).addElement(action);
			p.call(log, "add", record);
		}
		// The hand-built log and the scores replace the game's own, so FileSaver writes this 2
		// point match.
		p.set(game, "gameLog", log);
		p.set(game, "matchLength", 2);
		p.set(game, "score1", 2);
		p.set(game, "score2", 1);
		p.set(human, "positionMode", false);
		p.call(human, "removeAllCommands"); // as Save does before the directory list
		p.call(p.create("unnamed.FileSaver", "file:///c/t.mat", human, false), "run");
		// Side -1 moves fill the left column and side 1 moves the right; each shows die2 then die1
		// and its steps, and -1 steps print nothing, as in "52:".
		assertEquals(" 2 point match\n\n Game 1\n Ann : 0                             Bob : 0\n"
				+ "  1) 31: 8/5 6/5                      Doubles => 2\n  2)  Drops\n"
				+ "                                      Wins 1 point\n\n Game 2\n Ann : 0                             Bob : 1\n"
				+ "  1)                                 64: 24/18 13/9\n  2) 52:\n      Wins 2 points and the match\n",
				read("t.mat"));
	}

	@Test
	public void debugLogShowsLevelsAndSaves() throws Exception {
		toMenu();
		// Five '#' presses open the log list, whose first line is shown in an alert by Show.
		p.call("unnamed.Log", "log", 3, "first");
		for (int i = 0; i < 5; i++)
			p.key('#');
		show("MenuScreen", null);
		String first = ((List) p.current()).getString(0);
		p.command("Show");
		show("Alert", null);
		assertEquals(first, ((Alert) p.current()).getString());
		back();
		// After No debug, the level 3 text is not kept; after Level warning, level 1 is not kept
		// but level 2 is, so the saved log has "first" and "shown" but no "hidden".
		p.command("No debug");
		p.call("unnamed.Log", "log", 3, "hidden");
		p.command("Level warning");
		p.call("unnamed.Log", "log", 1, "hidden");
		p.call("unnamed.Log", "log", 2, "shown");
		p.command("Level debug");
		p.command("Save");
		show("DirectoryList", "|");
		p.command("Save");
		name("debug.log");
		String log = read("debug.log");
		assertTrue(log, log.indexOf(first + "\n") >= 0 && log.indexOf("\nshown\n") > 0 && log.indexOf("hidden") < 0);
		show("MenuScreen", null);
		p.command("Return");
		show("BoardCanvas", null);
	}

	@Test
	public void failedSaveIsShownAndTheGameGoesOn() throws Exception {
		human();
		String commands = p.commands();
		// The second save of the same name fails, and the alert says the file exists; dismissing
		// it returns to the board with its commands.
		for (int i = 0; i < 2; i++) {
			p.command("Save Position");
			show("DirectoryList", "|");
			p.command("Save");
			name("same.pos");
			if (i == 0)
				show("BackgammonCanvas", commands);
		}
		show("Alert", null);
		assertTrue(((Alert) p.current()).getString(), ((Alert) p.current()).getString().indexOf("exists") > 0);
		back();
		show("BackgammonCanvas", commands);
	}

	@Test
	public void fileBrowserGoesIntoAndUpAndMakesDirectories() throws Exception {
		new File(root, "c/t/x").mkdirs();
		final List list = (List) p.create("unnamed.DirectoryList", null, false, false);
		Object browser = p.get(list, "dirTree");
		p.waitFor(new Phone.Check() { // the first listing has started; run waits for its end
			public boolean done() {
				return list.size() > 0;
			}
		});
		String[] steps = { "x/", "..", "..", "..", "c/" };
		String[] paths = { "file:///c/t/x/", "file:///c/t/", "file:///c/", "file:///", "file:///c/" };
		p.set(browser, "path", "file:///c/t/");
		for (int i = 0; i < steps.length; i++) {
			p.call(browser, "changeDirectory", steps[i]);
			assertEquals(paths[i], p.get(browser, "path"));
		}
		p.set(browser, "path", "file:///c/t/x/");
		// With newDir set, run makes y inside x and lists ".." and "y/".
		p.set(browser, "newDir", "y");
		p.call(browser, "run");
		assertEquals("..|y/|", entries(list));
		p.set(browser, "path", "file:///c/gone/");
		p.call(browser, "run");
		assertEquals("file:///", p.get(browser, "path"));
		assertEquals("c/|", entries(list));
	}

	/** a step of side -1 or 1 with the dice and up to two moves; -1 for none */
	static Object move(int side, int die2, int die1, int from1, int to1, int from2, int to2) throws Exception {
		// ofCantMove gives an action with the side and dice, and its first two steps are then
		// overwritten in place; die2 prints first, so 3 and 1 show as "31".
		Object action = p.call("unnamed.Action", "ofCantMove", side, die2, die1);
		byte[] from = (byte[]) p.get(action, "fromPoints"), to = (byte[]) p.get(action, "toPoints");
		from[0] = (byte) from1;
		to[0] = (byte) to1;
		from[1] = (byte) from2;
		to[1] = (byte) to2;
		return action;
	}

	static Object event(String kind, int side) throws Exception {
		// kind names a static factory of Action, such as ofDouble or ofWin.
		return p.call("unnamed.Action", kind, side);
	}

	/** a game at the human's turn, its player */
	static Object human() throws Exception {
		// A new game is started unless the board is showing. The command listener of the board is
		// the human player, and its owner is the game.
		if (!p.current().getClass().getName().equals("unnamed.BackgammonCanvas"))
			p.choose("New game");
		play("Save Position");
		return p.call(p.current(), "getCommandListener");
	}

	static void toMenu() throws Exception {
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				// Key -11 is pressed on each poll while the board is current, until BoardCanvas is
				// the current screen.
				if (p.current().getClass().getName().equals("unnamed.BackgammonCanvas"))
					p.key(-11);
				return p.current().getClass().getName().equals("unnamed.BoardCanvas");
			}
		});
	}

	/** waits for the directory list and goes up to the roots */
	static void roots() throws Exception {
		// ".." is entered until the first entry is "c/"; the sleep gives each new listing time to
		// load.
		for (show("DirectoryList", "|"); !entries((List) p.current()).startsWith("c/"); show("DirectoryList", "|")) {
			select("..");
			p.command("Enter");
			Thread.sleep(300);
		}
	}

	/**
	 * The counter carries over from one call to the next, so every third key pressed is '6' and
	 * the others are '5'.
	 */
	static int keys;

	/** enters the human's moves until the game offers the command */
	static void play(final String command) throws Exception {
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				if (!p.current().getClass().getName().equals("unnamed.BackgammonCanvas"))
					return false;
				Object human = p.call(p.current(), "getCommandListener");
				if (human == null)
					return false;
				synchronized (human) { // the game's thread has left startTurn
					if (p.commands().contains(command + "|"))
						return true;
					// Confirm is pressed whenever it is offered. Keys are pressed only while Save
					// Position is offered and inputState equals 15.
					if (p.commands().contains("Confirm|"))
						p.command("Confirm");
					else if (p.commands().contains("Save Position|") && p.get(human, "inputState").equals(15))
						p.key(++keys % 3 == 0 ? '6' : '5'); // now and then another checker
				}
				return false;
			}
		});
	}

	/** waits for the screen of the class showing the entries or commands, any for null */
	static void show(final String className, final String content) throws Exception {
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				Object d = p.current();
				// Class names match by suffix. For a List the content is matched against its
				// entries, else against the commands, so "|" matches any non-empty list.
				return d.getClass().getName().endsWith(className)
						&& (content == null || (d instanceof List ? entries((List) d) : p.commands()).indexOf(content) >= 0);
			}
		});
	}

	static String entries(List list) {
		StringBuffer sb = new StringBuffer();
		// Each entry is followed by '|', giving for example "..|y/|".
		for (int i = 0; i < list.size(); i++)
			sb.append(list.getString(i)).append('|');
		return sb.toString();
	}

	static void select(String entry) {
		List list = (List) p.current();
		// Every entry equal to the text is selected; if none matches, nothing changes.
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(entry))
				list.setSelectedIndex(i, true);
	}

	/** types the name over the one in the name form and confirms it */
	static void name(String name) throws Exception {
		show("NameEntryForm", null);
		TextField field = (TextField) p.get(p.current(), "nameField");
		// One BackSpace per character clears the field before the name is typed.
		for (int i = field.size(); i > 0; i--)
			p.typeKeys("\b");
		p.typeKeys(name);
		assertEquals(name, field.getString());
		p.command("Ok");
	}

	/** dismisses the alert */
	static void back() throws Exception {
		// The screen is set to the one held in the static nextDisplayable field of Alert, read by
		// reflection.
		Display.getDisplay(p.midlet).setCurrent((javax.microedition.lcdui.Displayable) p.get("javax.microedition.lcdui.Alert", "nextDisplayable"));
		Thread.sleep(200);
	}

	/** the content of the file, found anywhere below the root */
	static String read(final String name) throws Exception {
		final Path[] found = new Path[1];
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				// The search repeats until a non-empty file ends with the name, since saving may
				// not have finished yet.
				for (java.util.Iterator i = Files.walk(root.toPath()).iterator(); i.hasNext();) {
					found[0] = (Path) i.next();
					if (found[0].endsWith(name) && found[0].toFile().length() > 0)
						return true;
				}
				return false;
			}
		});
		return new String(Files.readAllBytes(found[0]), "UTF-8");
	}
}
