package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first start with its language choice, a restart, and the end of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void firstStartAsksTheLanguageWhichStaysAfterARestart() throws Exception {
		Phone p = Phone.start();
		assertTrue(p.menu(), p.menu().contains("Language: |English|Deutsch|Svenska|"));
		p.choose("Deutsch");
		assertTrue(p.menu(), p.menu().startsWith("Neues Spiel|"));
		// a restart: the settings are read again and the splash ends in the main menu
		p.set("obmevex.Obmevex", "language", Byte.valueOf((byte) -1));
		p.call("unnamed.Localizer", "setLanguage", Integer.valueOf(0));
		p.call("obmevex.Obmevex", "loadSettings");
		p.call("obmevex.Obmevex", "postSplash");
		assertTrue(p.menu(), p.menu().startsWith("Neues Spiel|"));
		p.choose("Einstellungen");
		p.choose("Anzeigeeinstellungen");
		p.choose("Sprache", '6');
		assertTrue(p.menu(), p.menu().startsWith("Sprache: Svenska|"));
		assertTrue(((Alert) p.current()).getString().startsWith("Zum Aktivieren"));
	}

	@Test
	public void thenExitEndsTheMidlet() throws Exception {
		Phone p = Phone.start();
		p.call("obmevex.Obmevex", "returnToMenu");
		p.choose("Beenden");
		// Exiting from the menu must leave microemu with no context for the MIDlet.
		assertEquals(null, org.microemu.MIDletBridge.getMIDletContext(p.midlet));
	}
}
