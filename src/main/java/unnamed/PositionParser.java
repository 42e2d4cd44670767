package unnamed;

import java.util.Vector;

/**
 * This class parses a position inside a string, splitting and evaluating the
 * fields inside the string.
 */
public final class PositionParser {
	private static boolean reversed;

	/**
	 * Splits a string into its separated parts, skipping empty parts.
	 * 
	 * @param line
	 *            the line to split
	 * @return a string array with the separated position fields
	 */
	public static String[] split(String line, char seperator) {
		Vector gameParts = new Vector();
		int begin = 0;
		// Consecutive separators produce no empty fields, so "a::b" gives two parts and field
		// positions shift.
		int end = line.indexOf(seperator);
		while (end != -1) {
			if (end != begin) {
				gameParts.addElement(line.substring(begin, end));
			}
			begin = end + 1;
			if (begin < line.length()) {
				end = line.indexOf(seperator, begin);
			} else {
				end = -1;
			}
		}
		if (begin < line.length()) {
			gameParts.addElement(line.substring(begin));
		}

		String gameArray[] = new String[gameParts.size()];
		for (int i = 0; i < gameParts.size(); i++) {
			gameArray[i] = (String) gameParts.elementAt(i);
		}

		return gameArray;
	}

	/**
	 * Returns true if field 42 of the last parsed position was "1".
	 */
	public static boolean isReversed() {
		return reversed;
	}

	/**
	 * Parses a colon separated position line into game settings.
	 * 
	 * @param line
	 *            the colon separated fields with the game's settings
	 * @return the settings for the game
	 */
	public static SearchOptions parsePosition(String line) {
		// Fixed indices below assume at least 49 non-empty fields; fewer throw
		// ArrayIndexOutOfBoundsException.
		String fields[] = split(line, ':');
		SearchOptions settings = new SearchOptions();
		Board board = new Board();
		final boolean isComputer = "1".equals(fields[41]);
		reversed = fields[42].equals("1");
		for (int i = 1; i < 25; i++) {
			// Points 1 to 24 come from fields 7 to 30; they are negated when field 41 is "1".
			int field = Integer.parseInt(fields[i + 6]);
			if (isComputer)
				field = -field;
			board.setPoint(reversed ? 1 : -1, i, field);
		}
		board.setPoint(-1, 25, -Integer.parseInt(fields[47]));
		board.setPoint(1, 25, Integer.parseInt(fields[48]));
		board.setPoint(1, 0, Integer.parseInt(fields[46]));
		board.setPoint(-1, 0, -Integer.parseInt(fields[45]));
		boolean leftSide = fields[41].equals(fields[32]);
		int fieldIndex = leftSide ? 33 : 35;
		settings.die2 = Short.parseShort(fields[fieldIndex]);
		settings.die1 = Short.parseShort(fields[fieldIndex + 1]);
		settings.player = (short) (leftSide ? -1 : 1);
		// Makes sure die1 and die2 are ordered by the side that is recorded in player.
		if ((settings.player == -1 && settings.die1 > settings.die2)
				|| (settings.player == 1 && settings.die2 > settings.die1)) {
			short temp = settings.die2;
			settings.die2 = settings.die1;
			settings.die1 = temp;
		}
		settings.score1 = Short.parseShort(fields[4]);
		settings.score2 = Short.parseShort(fields[5]);
		settings.matchLength = Short.parseShort(fields[3]);
		board.cubeValue = Math.abs(Integer.parseInt(fields[37]));
		// The turn is the sign of field 37 times field 41, and the cube value is the magnitude of
		// field 37.
		board.turn = Integer.parseInt(fields[37]) * Integer.parseInt(fields[41]) > 0 ? 1
				: -1;
		settings.position = board;
		settings.crawford = true;

		// crawford is cleared when either score equals matchLength - 1 and field 38 or 39 is "1".
		if ((settings.score1 == settings.matchLength - 1 || settings.score2 == settings.matchLength - 1)
				&& ("1".equals(fields[38]) || "1".equals(fields[39])))
			settings.crawford = false;
		return settings;
	}
}
