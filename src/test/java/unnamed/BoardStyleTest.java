package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** The theme lines as BoardStyle parses them for the canvas. */
public class BoardStyleTest {
	@Test
	public void shippedThemesGiveNamesColoursAndNoFrame() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("src/main/resources/media/themes.thm"));
		assertEquals(2, lines.size());
		BoardStyle classic = new BoardStyle(lines.get(0));
		assertEquals("Classic", classic.name);
		assertEquals(0x7F4F24, classic.pointColor);
		assertEquals("", classic.fontName);
		assertEquals("White", classic.firstSideName);
		assertEquals("Red", classic.secondSideName);
		assertEquals(0xC00000, classic.diceOffsets[0]);
		assertFalse(classic.hasPalette);
		assertEquals(0x004080, classic.maxBrightness);
		assertEquals("Dark", new BoardStyle(lines.get(1)).name);
	}

	@Test
	public void missingFieldsKeepDefaultsAndBadNumbersThrow() {
		BoardStyle style = new BoardStyle(" Plain;1;2;3;;;;4;5;6;7;A;B;8;9;10/20 ");
		assertEquals("Plain", style.name);
		assertEquals("B", style.secondSideName);
		assertTrue(style.hasPalette);
		assertEquals(0x20, style.palette[1]);
		assertEquals(0xaaaaaa, style.lightColors[2]);
		try {
			new BoardStyle("Bad;red");
			fail();
		} catch (NumberFormatException expected) {
		}
	}
}
