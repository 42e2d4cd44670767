/*
 * Drives the app through Phone against a FIBS server process started once per class on a free
 * port, with Remote sockets as the other players who log in and type FIBS commands. serverAndJad
 * picks the port, starts the server and writes a JAD whose Fibs-Url points at it. Before each test
 * a fresh phone gets a new user name and login options and returns to the menu, and after it the
 * app's connection and every Remote opened are closed. The server's output, read by a shared
 * Lines, shows each command it got as "user> command", so what the app sent is checked by waiting
 * for those lines in order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Online play against the stand-in FIBS server (stubs/FibsServer.java), started here on a free
 * port; the other player is a socket that types FIBS commands.
 */
public class FibsTest {
	/**
	 * The class name passed to Phone to set, read and call the app's settings and methods.
	 */
	private static final String O = "obmevex.Obmevex";
	/**
	 * Chosen once in serverAndJad and reused by startServer, so a restarted server listens where
	 * the app and the Remotes connect.
	 */
	private static int port;
	private static Process server;
	/** what the stand-in prints: the commands it gets, as "user> command" */
	private static Lines log;
	/**
	 * Bumped for each test, so the user "me1", "me2"… and the remote names such as "bob2" differ
	 * from test to test.
	 */
	private static int count;
	private Phone p;
	private String user;
	private final Vector remotes = new Vector();

	/** lines read from a stream, waited for in order */
	static class Lines {
		/**
		 * Grows for the life of the reader; next is the index of the first line waitFor has not
		 * yet passed.
		 */
		private final Vector lines = new Vector();
		private int next;

		/**
		 * A daemon-less thread reads ISO-8859-1 lines until the stream ends; a read error, as when
		 * the socket is closed, just ends the thread.
		 */
		Lines(final InputStream in) {
			new Thread() {
				public void run() {
					try {
						BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
						for (String s; (s = r.readLine()) != null;) {
							add(s);
						}
					} catch (Exception e) {
					}
				}
			}.start();
		}

		/**
		 * notifyAll wakes a waitFor blocked in wait(100) at once instead of at its next poll.
		 */
		synchronized void add(String s) {
			lines.addElement(s);
			notifyAll();
		}

		/** waits for the next line that contains the text and returns it */
		synchronized String waitFor(String part) throws InterruptedException {
			// Gives up after 20 seconds; wait(100) releases the monitor so the reader thread can
			// add lines meanwhile.
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				// Scans only from next, and next jumps past the match, so lines before a match can
				// never match a later call, and a second waitFor for the same text needs a second
				// such line.
				for (int i = next; i < lines.size(); i++) {
					if (((String) lines.elementAt(i)).contains(part)) {
						next = i + 1;
						return (String) lines.elementAt(i);
					}
				}
				wait(100);
			}
			// Lists only the unread lines, which shows what the server or remote did say instead.
			throw new AssertionError("no line with " + part + " after " + lines.subList(next, lines.size()));
		}
	}

	/** the other player */
	static class Remote extends Lines {
		final String name;
		final Socket socket;

		/**
		 * Logs in as soon as it connects and returns only after a line containing "1 " and the
		 * name arrives, so a test can send commands at once.
		 */
		Remote(Socket socket, String name) throws Exception {
			super(socket.getInputStream());
			this.socket = socket;
			this.name = name;
			send("login test 1008 " + name + " pw");
			waitFor("1 " + name);
		}

		/**
		 * FIBS commands are CRLF-terminated lines; getBytes uses the platform's default charset.
		 */
		void send(String command) throws Exception {
			OutputStream out = socket.getOutputStream();
			out.write((command + "\r\n").getBytes());
			out.flush();
		}
	}

	/**
	 * Launches stubs/FibsServer.java as a single-file source program with the JVM running the
	 * tests, and merges its error output into the log.
	 */
	private static void startServer() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FibsServer.java", "" + port)
				.redirectErrorStream(true).start();
		log = new Lines(server.getInputStream());
		// Waits for the server's start line, so no socket connects before it listens.
		log.waitFor("Stand-in FIBS server");
	}

	@BeforeClass
	public static void serverAndJad() throws Exception {
		// Binding port 0 lets the system pick a free port, which is released again for the server
		// to take.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		startServer();
		// the JAD with the stand-in's port
		File jad = new File("target/fibs-test-" + port + ".jad");
		// Copies obmevex.jad with only its Fibs-Url line replaced by a socket URL to this port,
		// and puts the copy's path in the "jad" system property.
		String text = new String(Files.readAllBytes(new File("obmevex.jad").toPath()));
		Files.write(jad.toPath(), text.replaceAll("Fibs-Url: .*", "Fibs-Url: socket://127.0.0.1:" + port).getBytes());
		jad.deleteOnExit();
		System.setProperty("jad", jad.getPath());
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void mainMenu() throws Exception {
		// Picks English when the language menu comes first, as the command and menu labels checked
		// below are English.
		p = Phone.start();
		if (p.menu().contains("|English|")) {
			p.choose("English");
		}
		user = "me" + ++count;
		p.set(O, "fibsUser", user);
		p.set(O, "fibsPassword", "pw");
		// With fibsAlwaysLogin on, login() reaches the player list without the airtime alert that
		// fibsFromTheMenuAsksFirstThenLogsInOrFails answers.
		p.set(O, "fibsAlwaysLogin", Boolean.TRUE);
		p.set(O, "animation", Byte.valueOf((byte) 0));
		p.call(O, "returnToMenu");
	}

	@After
	public void logout() throws Exception {
		// Closing the app's connection and the remote sockets leaves the next test to log in
		// afresh.
		p.call("unnamed.FibsConnection", "close");
		for (int i = 0; i < remotes.size(); i++) {
			((Remote) remotes.elementAt(i)).socket.close();
		}
	}

	private Remote remote(String name) throws Exception {
		Remote r = new Remote(new Socket("127.0.0.1", port), name + count);
		remotes.addElement(r);
		return r;
	}

	private void waitScreen(final String className) throws Exception {
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				// Compares the exact class name of the current screen, so a subclass does not
				// count.
				return p.current() != null && p.current().getClass().getName().equals(className);
			}
		});
	}

	private void waitAlert(final String part) throws Exception {
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				// Joins title and text, so the part may be in either.
				return p.current() instanceof Alert
						&& (((Alert) p.current()).getTitle() + ((Alert) p.current()).getString()).contains(part);
			}
		});
	}

	private void login() throws Exception {
		p.choose("Fibs");
		waitScreen("unnamed.PlayerListScreen");
	}

	/** the players in the list, in its order */
	private String names() {
		List list = (List) p.current();
		StringBuffer sb = new StringBuffer("|");
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.getString(i)).append('|');
		}
		return sb.toString();
	}

	/**
	 * Each entry must be found after the one before: with "|ann 1490|me3 1500|" the order ann, me3
	 * passes and me3, ann fails.
	 */
	private void waitNames(final String... inOrder) throws Exception {
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				int at = -1;
				for (String s : inOrder) {
					int i = names().indexOf("|" + s + "|");
					if (i <= at) {
						return false;
					}
					at = i;
				}
				return true;
			}
		});
	}

	private void select(String name) throws Exception {
		List list = (List) p.current();
		for (int i = 0; i < list.size(); i++) {
			// Matching on the name plus a space keeps "bob1" from picking "bob12 1500".
			if (list.getString(i).startsWith(name + " ")) {
				list.setSelectedIndex(i, true);
				((CommandListener) p.call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(name + " not in " + names());
	}

	@Test
	public void fibsOptionsAreSavedAndLoadedAtStart() throws Exception {
		p.choose("Settings");
		p.choose("Fibs");
		Form form = (Form) p.current();
		((TextField) form.get(0)).setString("carol");
		((TextField) form.get(1)).setString("secret");
		((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
		// an empty message is a text like any other
		((TextField) form.get(3)).setString("");
		((TextField) form.get(4)).setString("gg");
		((TextField) form.get(5)).setString("later");
		p.command("Save");
		assertTrue(p.menu().contains("New game|Fibs|"));
		// a restart reads them again
		p.set(O, "fibsUser", "x");
		p.set(O, "fibsSorting", Byte.valueOf((byte) 0));
		p.set(O, "fibsEndGameMessage", "x");
		p.call(O, "loadSettings");
		assertEquals("carol|secret|1||gg|later", p.get(O, "fibsUser") + "|" + p.get(O, "fibsPassword") + "|"
				+ p.get(O, "fibsSorting") + "|" + p.get(O, "fibsNewGameMessage") + "|"
				+ p.get(O, "fibsEndGameMessage") + "|" + p.get(O, "fibsDeclineMessage"));
	}

	@Test
	public void fibsFromTheMenuAsksFirstThenLogsInOrFails() throws Exception {
		// With no user name, choosing Fibs opens the options form before anything else.
		p.set(O, "fibsUser", "");
		p.set(O, "fibsAlwaysLogin", Boolean.FALSE);
		p.choose("Fibs");
		// no user: the options come first
		Form form = (Form) p.current();
		((TextField) form.get(0)).setString(user);
		p.command("Save");
		waitAlert("Operator airtime charges may apply.");
		p.command("No");
		assertTrue(p.menu().contains("New game|Fibs|"));
		p.choose("Fibs");
		waitAlert("Operator airtime");
		p.command("Yes");
		waitScreen("unnamed.PlayerListScreen");
		// the handshake: the login line on the prompt, then the board style the parser reads
		log.waitFor("?> login Obmevex 1008 " + user + " ***");
		log.waitFor(user + "> set boardstyle 3");
		waitNames(user + " 1500");
		p.command("Back");
		assertEquals(Boolean.FALSE, p.call("unnamed.OnlineSession", "isActive"));
		assertTrue(p.menu().contains("New game|Fibs|"));
		// a wrong password: the server prompts again
		p.set(O, "fibsPassword", "wrong");
		p.choose("Fibs");
		waitAlert("Operator airtime");
		// "Yes, always" is what lets the last login() below pass with no alert after
		// fibsAlwaysLogin was set FALSE.
		p.command("Yes, always");
		waitAlert("Login failed");
		assertEquals(Boolean.FALSE, p.call("unnamed.OnlineSession", "isActive"));
		assertTrue(p.menu().contains("New game|Fibs|"));
		// not asked again
		p.set(O, "fibsPassword", "pw");
		p.call(O, "returnToMenu");
		login();
	}

	@Test
	public void thePlayerListIsSortedKeptUpToDateAndInvites() throws Exception {
		// fibsSorting 0 lists players by rating, lowest first.
		Remote ann = remote("ann"), zoe = remote("zoe");
		p.set(O, "fibsSorting", Byte.valueOf((byte) 0));
		login();
		// a match between the two: the who lines after it give ann 1490 and zoe 1510, lowest first
		zoe.send("invite " + ann.name + " 1");
		ann.waitFor("wants to play");
		ann.send("join " + zoe.name);
		ann.waitFor("board:");
		ann.send("resign n");
		zoe.waitFor("wants to resign");
		zoe.send("accept");
		waitNames(ann.name + " 1490", user + " 1500", zoe.name + " 1510");
		// by name, with a player coming and one going
		p.command("Back");
		// fibsSorting 1 lists by name, so bea and the user, both at 1500, appear in name order.
		p.set(O, "fibsSorting", Byte.valueOf((byte) 1));
		login();
		Remote bea = remote("bea");
		waitNames(ann.name + " 1490", bea.name + " 1500", user + " 1500", zoe.name + " 1510");
		// Closing ann's socket must take her out of the list, which the Check waits for.
		ann.socket.close();
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				return !names().contains(ann.name);
			}
		});
		select(zoe.name);
		waitScreen("unnamed.InviteForm");
		Form form = (Form) p.current();
		assertEquals(zoe.name, form.getTitle());
		assertEquals("1510\n", ((StringItem) form.get(0)).getText());
		assertEquals("1\n", ((StringItem) form.get(1)).getText());
		final StringItem reputation = (StringItem) form.get(2);
		// Waits for the reputation item to read "1" before the RepBot lines below are fed by hand.
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				return "1".equals(reputation.getText());
			}
		});
		// the RepBot replies the form reads
		String[] replies = { "zoe's reputation is 12(14 completed matches, 2 dropped)", "12",
				"zoe's reputation is 7 (1 saved game)", "7", "Usage: ask <name>", "7",
				"User zoe has no complainers or vouchers.", "0" };
		for (int i = 0; i < replies.length; i += 2) {
			// Prefixes each reply with "12 RepBot ", the line form handleReputationLine is given
			// by the connection.
			p.call(p.get("unnamed.FibsConnection", "instance"), "handleReputationLine", "12 RepBot " + replies[i]);
			assertEquals(replies[i], replies[i + 1], reputation.getText());
		}
		// unregistered: 1-point matches only, one invitation per run
		ChoiceGroup length = (ChoiceGroup) form.get(3);
		// Index 1 asks for a longer match, which the server refuses; index 0 is the 1-point match
		// it allows.
		length.setSelectedIndex(1, true);
		p.command("Invite");
		waitAlert("Only allowed to invite a 1-point game in unregistered");
		p.command("OK");
		waitScreen("unnamed.InviteForm");
		length.setSelectedIndex(0, true);
		p.command("Invite");
		zoe.waitFor(user + " wants to play a 1 point match with you.");
		waitAlert("Invite sent");
		p.command("OK");
		waitScreen("unnamed.PlayerListScreen");
		select(bea.name);
		waitScreen("unnamed.InviteForm");
		// A second invitation in the same run is refused, even to another player.
		p.command("Invite");
		waitAlert("Only allowed to send one invite");
		p.command("OK");
		waitScreen("unnamed.InviteForm");
		p.command("Back");
		waitScreen("unnamed.PlayerListScreen");
		p.command("Back");
		zoe.waitFor("8 " + user + " ");
		assertTrue(p.menu().contains("New game|Fibs|"));
	}

	/** the remote invites, the human accepts; true if the remote moves first */
	private boolean startMatch(Remote r, int length) throws Exception {
		// the trial version ends a game no earlier than its tenth turn, which no match here reaches
		r.send("invite " + user + " " + length);
		waitAlert(r.name + " wants to play a " + length + " point match with you.");
		p.command("Accept");
		waitScreen("unnamed.BackgammonCanvas");
		return r.waitFor(" the first move.").startsWith("You");
	}

	@Test
	public void anInvitationIsDeclinedWithTheMessageOrAccepted() throws Exception {
		Remote bob = remote("bob");
		login();
		bob.send("invite " + user + " 3");
		waitAlert(bob.name + " wants to play a 3 point match with you.");
		p.command("Reject");
		// Reject sends the decline message to the inviter as a tell, seen there as a line "12 user
		// message".
		bob.waitFor("12 " + user + " " + p.get(O, "fibsDeclineMessage"));
		waitScreen("unnamed.PlayerListScreen");
		startMatch(bob, 3);
		bob.waitFor("12 " + user + " " + p.get(O, "fibsNewGameMessage"));
		// Checks the opponent of player1 is the remote inviter.
		assertEquals(bob.name, p.get(p.call(p.game(), "opponentOf", p.get(p.game(), "player1")), "name"));
		assertEquals(Integer.valueOf(3), p.get(p.game(), "matchLength"));
	}

	/** the human rolls if it has to and plays with the fire key */
	private void humanMoves(Remote r) throws Exception {
		// Each poll presses Dice if offered, else the fire key until Confirm appears, so it
		// handles both a turn that still has to roll and one already rolled.
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				String c = p.commands();
				if (c.contains("Dice|")) {
					p.command("Dice");
				} else if (!c.contains("Confirm|")) {
					p.key('5');
				}
				return c.contains("Confirm|");
			}
		});
		p.command("Confirm");
		// Returns only once the server has told the remote the move, so the next remote command
		// comes after it.
		r.waitFor(user + " moves");
	}

	/** the remote rolls if it has to and bears off two checkers, from its 6-point or 13-point in turn */
	private void remoteMoves(Remote r, boolean roll) throws Exception {
		// Index 27 of the canvas's points is the count the remote has borne off, which rises by
		// two with each of its moves.
		int off = p.points()[27];
		if (roll) {
			r.send("roll");
			r.waitFor("You roll");
		}
		// Alternates the source: 0 off gives 6, 2 gives 13, 4 gives 6 again.
		String from = off % 4 == 0 ? "6" : "13";
		r.send("move " + from + "-off " + from + "-off");
		final int expected = off + 2;
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				return p.points()[27] == expected;
			}
		});
	}

	@Test
	public void aMatchWithDoublesAndResignsEndsInTheListWithTheRatingChange() throws Exception {
		Remote bob = remote("bob");
		login();
		if (startMatch(bob, 3)) {
			remoteMoves(bob, false);
		}
		humanMoves(bob);
		// the remote doubles, the human takes and the server rolls for the remote
		bob.send("double");
		p.waitMessage("Double?");
		p.command("Accept");
		bob.waitFor(user + " accepts the double. The cube shows 2.");
		remoteMoves(bob, false);
		// the human offers a resign, the remote rejects
		p.waitCommand("Dice|");
		p.command("Resign normal");
		p.command("Yes");
		bob.waitFor(user + " wants to resign. You will win 2 points.");
		bob.send("reject");
		p.waitMessage("Resign rejected");
		// the human redoubles, the remote takes and the human rolls at once
		p.command("Double");
		bob.waitFor(user + " doubles.");
		bob.send("accept");
		humanMoves(bob);
		// the remote offers a resign, the human rejects
		bob.send("resign n");
		p.waitMessage("Resign normal?");
		p.command("Reject");
		bob.waitFor(user + " rejects. The game continues.");
		remoteMoves(bob, true);
		humanMoves(bob);
		// the remote redoubles, the human drops: 4 points end the match
		bob.send("double");
		p.waitMessage("Double?");
		p.command("Drop");
		bob.waitFor(user + " gives up. You win 4 points.");
		bob.waitFor("You win the 3 point match 4-0 .");
		p.waitMessage(bob.name + " wins the game with 4 points and the match. (0-4)");
		bob.waitFor("12 " + user + " " + p.get(O, "fibsEndGameMessage"));
		p.command("Ok");
		// The rating change appears after the result, and the list then shows the user at 1482.
		assertEquals("Rating change\n" + user + ": -17.32\n" + bob.name + ": 17.32", p.message());
		p.command("Ok");
		waitScreen("unnamed.PlayerListScreen");
		waitNames(user + " 1482");
	}

	@Test
	public void aMessageIsShownReadAndAnswered() throws Exception {
		Remote bob = remote("bob");
		login();
		startMatch(bob, 1);
		bob.send("tell " + user + " hello there");
		waitAlert("Message received");
		p.waitCommand("Message|");
		p.command("Message");
		Form form = (Form) p.current();
		assertEquals(bob.name, form.getTitle());
		assertEquals("hello there", ((StringItem) form.get(0)).getText());
		// a message that comes while the form is open is offered with Next
		bob.send("tell " + user + " still there?");
		waitAlert("Message received");
		p.waitCommand("Next|");
		p.command("Next");
		assertEquals("still there?", ((StringItem) form.get(0)).getText());
		// Respond opens a form whose text is sent to the remote as a tell, seen there as "12 user
		// hi".
		p.command("Respond");
		((TextField) ((Form) p.current()).get(0)).setString("hi");
		p.command("Send");
		bob.waitFor("12 " + user + " hi");
		waitScreen("unnamed.BackgammonCanvas");
		p.waitCommand("Send message|");
		p.command("Send message");
		assertEquals(bob.name, ((Form) p.current()).getTitle());
		((TextField) ((Form) p.current()).get(0)).setString("gg");
		p.command("Send");
		bob.waitFor("12 " + user + " gg");
	}

	@Test
	public void aLostConnectionIsShownAndReturnsToTheMenu() throws Exception {
		Remote bob = remote("bob");
		login();
		startMatch(bob, 1);
		// Kills the server mid-match; the app must report the lost connection, end the session and
		// drop the game.
		server.destroy();
		waitAlert("Connection to fibs lost: closed by the server");
		// The server is started again on the same port for the later tests and for stopServer.
		startServer();
		assertTrue(p.menu().contains("New game|Fibs|"));
		assertEquals(Boolean.FALSE, p.call("unnamed.OnlineSession", "isActive"));
		assertNull(p.game());
	}

	/** a style 3 board line with the given points 1..24, dice and fields 37..48 */
	private static String board(String dice, String rest, int... points) {
		// Match length 5 and scores 1 and 2, which the parse test below reads back, then the 24
		// points, a 0, the dice fields and the rest.
		StringBuffer sb = new StringBuffer("board:You:bob:5:1:2:0");
		for (int i = 0; i < 24; i++) {
			sb.append(':').append(points[i]);
		}
		return sb.append(":0:").append(dice).append(':').append(rest).toString();
	}

	@Test
	public void boardLinesAreReadForBothColoursAndDirections() {
		int[] points = new int[24];
		points[0] = -2;
		points[5] = 5;
		points[12] = 3;
		points[23] = -1;
		// X (colour -1) moving down to 0, to roll 6-2, the cube 2 owned by the player
		SearchOptions x = PositionParser.parsePosition(board("-1:2:6:0:0", "2:1:0:0:-1:-1:0:25:3:4:1:0", points));
		// For X, moving down, the board is not reversed: raw point 1 holding -2 reads as
		// getPoint(-1, 1) = -2, raw point 6 holding 5 as getPoint(1, 19) = 5.
		assertFalse(PositionParser.isReversed());
		assertEquals("-2 5 -1", x.position.getPoint(-1, 1) + " " + x.position.getPoint(1, 19) + " " + x.position.getPoint(-1, 24));
		// The dice fields "2:6" come back as die1 2 and die2 6; the cube field 2 and the owner
		// show as cubeValue 2 and turn -1.
		assertEquals("-1 6 2 5 1 2 -3 4 -1 0 2 -1", x.player + " " + x.die2 + " " + x.die1 + " " + x.matchLength + " "
				+ x.score1 + " " + x.score2 + " " + x.position.getPoint(-1, 0) + " " + x.position.getPoint(1, 0) + " "
				+ x.position.getPoint(-1, 25) + " " + x.position.getPoint(1, 25) + " " + x.position.cubeValue + " "
				+ x.position.turn);
		// O (colour 1) moving up to 25, the opponent to play 3-5
		SearchOptions o = PositionParser.parsePosition(board("-1:0:0:3:5", "2:1:0:0:1:1:25:0:0:0:0:2", points));
		// For O, moving up, the board is reversed and the signs flip: raw point 1 holding -2 reads
		// as 2 on the 24-point, raw point 6 holding 5 as -5 on the 19-point.
		assertTrue(PositionParser.isReversed());
		assertEquals("2 -5 -3 1", o.position.getPoint(-1, 24) + " " + o.position.getPoint(-1, 19) + " "
				+ o.position.getPoint(-1, 12) + " " + o.position.getPoint(-1, 1));
		assertEquals("1 3 5 2 1", o.player + " " + o.die2 + " " + o.die1 + " " + o.position.getPoint(1, 25) + " "
				+ o.position.turn);
	}

	@Test
	public void movesAreReadAndSentWithBarAndOff() throws Exception {
		login();
		Object agent = p.create("unnamed.FibsAgent", "bob");
		int[] points = new int[24];
		// X moving down: the remote's points are mirrored
		p.call(agent, "receiveLine", board("1:0:0:0:0", "1:1:0:0:-1:-1:0:25:0:0:0:0", points));
		// With X moving down the remote's points are mirrored: bar-22 gives 25/3, 6-off 19/0 and
		// 13-7 12/18.
		p.call(agent, "receiveLine", "bob moves bar-22 6-off 13-7 .");
		assertEquals("00: 25/3 19/0 12/18", p.get(agent, "pendingMove").toString());
		// the human's move, bar first and off last
		Object own = p.create("unnamed.Action");
		System.arraycopy(new byte[] { 6, 25, 13 }, 0, (byte[]) p.get(own, "fromPoints"), 0, 3);
		System.arraycopy(new byte[] { 0, 22, 7 }, 0, (byte[]) p.get(own, "toPoints"), 0, 3);
		// The human's 6/0 25/22 13/7 goes out bar first and off last: "b 22", "13 7", "6 o".
		p.call(agent, "sendMove", own);
		log.waitFor(user + "> move b 22 13 7 6 o");
		// O moving up: the remote's points are kept, the human's mirrored
		p.call(agent, "receiveLine", board("1:0:0:0:0", "1:1:0:0:1:1:25:0:0:0:0:0", points));
		p.call(agent, "receiveLine", "The only possible move is b-3 19-o .");
		assertEquals("00: 25/3 19/0", p.get(agent, "pendingMove").toString());
		p.call(agent, "sendMove", own);
		// With O moving up the human's points are mirrored instead: 25/22 gives "b 3", 13/7 "12
		// 18" and 6/0 "19 o".
		log.waitFor(user + "> move b 3 12 18 19 o");
		// commands are queued at once while the writer sends and pauses
		long start = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			p.call("unnamed.FibsConnection", "sendCommand", "set delay " + i);
		}
		// The three sendCommand calls must return within 500 ms, queuing rather than waiting for
		// the writer; the log then shows the last.
		assertTrue(System.currentTimeMillis() - start < 500);
		log.waitFor(user + "> set delay 2");
	}
}
