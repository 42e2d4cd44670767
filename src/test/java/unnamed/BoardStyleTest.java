package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The theme lines as BoardStyle parses them for the canvas. */
public class BoardStyleTest {
	@Test
	public void missingFieldsKeepDefaultsAndBadNumbersThrow() {
		// Fields are split on semicolons and the outer spaces are trimmed. Empty fields keep their
		// defaults. The palette numbers after the last semicolon read as hex, so "20" gives 0x20.
		BoardStyle style = new BoardStyle(" Plain;1;2;3;;;;4;5;6;7;A;B;8;9;10/20 ");
		assertEquals("Plain", style.name);
		assertEquals("B", style.secondSideName);
		assertTrue(style.hasPalette);
		assertEquals(0x20, style.palette[1]);
		assertEquals(0xaaaaaa, style.lightColors[2]);
		// an empty name is read once, and the colours after it
		style = new BoardStyle(";1;2");
		assertEquals("", style.name);
		assertEquals(2, style.evenPointColor);
		try {
			// A colour that is not a number throws.
			new BoardStyle("Bad;red");
			fail();
		} catch (NumberFormatException expected) {
		}
	}
}
