package unnamed;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import obmevex.Obmevex;

/**
 * Writes a new file: the recent log messages, the position as a FIBS board line (.pos) or the
 * match in the text match format (.mat). A failure is shown in an alert. The game, if any, is told
 * when it is done.
 */
public final class FileSaver implements Runnable {
	private String url;
	private BackgammonGame game;
	private boolean debug;
	private Alert alert;

	public FileSaver(String url, BackgammonGame game, boolean debug) {
		this.url = url;
		this.game = game;
		this.debug = debug;
	}

	public final void run() {
		// Only the second pass, which is queued on the UI thread below, finds an alert here; it
		// shows the alert and nothing else.
		if (alert != null) {
			// called serially, so the screen the game went back to is current by now
			Obmevex.getDisplay().setCurrent(alert, Obmevex.getDisplay().getCurrent());
			return;
		}
		try {
			// The text is built before the file is opened, so a failure while building it creates
			// no file.
			byte[] data = text().getBytes("UTF-8");
			FileConnection fc = (FileConnection) Connector.open(url);
			try {
				// create fails on a name that already exists
				fc.create();
				OutputStream os = fc.openOutputStream();
				os.write(data);
				os.close();
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			alert = alert(Localizer.translate("Save failed"), e);
		}
		// The game is told after a failure too, before the alert is shown.
		if (game != null)
			game.onClosed();
		if (alert != null)
			Obmevex.getDisplay().callSerially(this);
	}

	/** an error alert that stays until it is dismissed */
	static Alert alert(String title, Exception e) {
		Log.log(3, title + ": " + e);
		Alert alert = new Alert(title, e.toString(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		return alert;
	}

	private String text() {
		StringBuffer sb = new StringBuffer();
		if (debug) {
			Vector messages = Log.getRecentMessages();
			for (int i = 0; i < messages.size(); i++)
				sb.append(messages.elementAt(i)).append('\n');
		} else if (game.positionMode) {
			position(sb, new SearchOptions(game.owner));
		} else {
			match(sb, game.owner);
		}
		return sb.toString();
	}

	/**
	 * The FIBS board line, seen by side -1 moving from 24 to 1. The colour is the cube owner's
	 * side, as PositionParser takes the owner from the colour; a centred cube reads back as owned
	 * by side -1.
	 */
	private static void position(StringBuffer sb, SearchOptions o) {
		Board b = o.position;
		int c = b.turn == 1 ? 1 : -1;
		sb.append("board:").append(o.name1).append(':').append(o.name2).append(':').append(o.matchLength).append(':')
				.append(o.score1).append(':').append(o.score2);
		// position 0 holds the opponent's bar, 1 to 24 the points and 25 side -1's bar, in the
		// colours' signs
		for (int i = 0; i <= 25; i++)
			sb.append(':').append(-c * (i == 0 ? b.getPoint(1, 25) : b.getPoint(-1, i)));
		// A die below zero, meaning no roll, is written as 0.
		String dice = Math.max(0, o.getDie2()) + ":" + Math.max(0, o.getDie1());
		// The dice go in the first pair when side -1 is on roll and in the second pair when side 1
		// is. The turn field is the colour of the side on roll.
		sb.append(':').append(o.player == -1 ? c : -c).append(':').append(o.player == -1 ? dice + ":0:0" : "0:0:" + dice)
				.append(':').append(b.cubeValue).append(':').append(!o.crawford && b.turn != 1 ? 1 : 0).append(':')
				.append(!o.crawford && b.turn != -1 ? 1 : 0).append(":0:").append(c).append(":-1:0:25:")
				.append(-b.getPoint(-1, 0)).append(':').append(b.getPoint(1, 0)).append(':').append(-b.getPoint(-1, 25))
				.append(':').append(b.getPoint(1, 25)).append(":0:0:0:0\n");
	}

	/**
	 * Each game with its players and start scores, then numbered lines with side -1's turns on the
	 * left and side 1's on the right. The points won are the next start score, or the final one,
	 * less this game's.
	 */
	private static void match(StringBuffer sb, Game g) {
		// a money session (no match length) is a 0 point match
		sb.append(' ').append(Math.max(0, g.matchLength)).append(" point match\n");
		int games = g.gameLog.getMaxSize();
		for (int i = 0; i < games; i++) {
			Position p = g.gameLog.get(i);
			// doubleCube and cubeOwner are read as side -1's and side 1's start scores. For
			// example, a start score of 3 and a next game starting at 5 mean 2 points won.
			int won1 = (i + 1 < games ? g.gameLog.get(i + 1).doubleCube : g.score1) - p.doubleCube;
			int won2 = (i + 1 < games ? g.gameLog.get(i + 1).cubeOwner : g.score2) - p.cubeOwner;
			sb.append("\n Game ").append(i + 1).append('\n');
			pad(sb, " " + p.name + " : " + p.doubleCube, 37).append(p.description).append(" : ").append(p.cubeOwner)
					.append('\n');
			// cube is kept only to print each new value, starting from 1; two doubles print 2,
			// then 4.
			int cube = 1, line = 0;
			String left = null, right = null;
			for (int j = 0; j < p.moves.size(); j++) {
				Action a = (Action) p.moves.elementAt(j);
				// A win leaves s null, which closes the open line.
				String s = a.state != 7 ? a.toString()
						: a.kind == 1 ? " Doubles => " + (cube *= 2) : a.kind == 2 ? " Takes" : a.kind == 3 ? " Drops" : null;
				// A line holds one side -1 turn followed by at most one side 1 turn. It is flushed
				// when side -1 moves again after anything, or when side 1 finds its slot taken.
				if (s == null || (a.player == -1 ? left != null || right != null : right != null)) {
					if (left != null || right != null)
						turn(sb, ++line, left, right);
					left = right = null;
				}
				if (s == null) {
					int won = a.player == -1 ? won1 : won2;
					// A win is indented to the winner's column: 6 for side -1, 38 for side 1.
					pad(sb, "", a.player == -1 ? 6 : 38).append("Wins ").append(won).append(won == 1 ? " point" : " points")
							.append(i + 1 == games && g.matchLength > 0 && (g.score1 >= g.matchLength || g.score2 >= g.matchLength) ? " and the match\n" : "\n");
				} else if (a.player == -1) {
					left = s;
				} else {
					right = s;
				}
			}
			if (left != null || right != null)
				turn(sb, line + 1, left, right);
		}
	}

	private static void turn(StringBuffer sb, int line, String left, String right) {
		// Right-aligns the number to three columns, e.g. "  7) " or " 42) ".
		pad(sb, "", line < 10 ? 2 : line < 100 ? 1 : 0).append(line).append(") ");
		if (right == null)
			sb.append(left);
		else
			pad(sb, left == null ? "" : left, 32).append(right);
		sb.append('\n');
	}

	private static StringBuffer pad(StringBuffer sb, String s, int width) {
		sb.append(s);
		// A string already at or past the width is not cut.
		for (int i = s.length(); i < width; i++)
			sb.append(' ');
		return sb;
	}
}
