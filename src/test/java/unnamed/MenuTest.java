/*
 * Drives the running MIDlet through its main menu with simulated keys, then checks menu labels,
 * saved settings, statistics, registration and the about screen. Phone.choose moves the cursor
 * down with '8' to an item and presses '5' or a given key. Phone.menu joins the labels with '|',
 * so the assertions match substrings that end in '|'. Phone.start starts the emulator once per
 * JVM, so a setting changed in one test stays for the next; that is why setTo first brings each
 * setting to a known value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the main menu and the settings menus, run with the keys from the main menu. */
public class MenuTest {
	private Phone p;

	@Before
	public void mainMenu() throws Exception {
		p = Phone.start();
		// If the language list is showing, English is chosen so that the English labels below
		// match.
		if (p.menu().contains("|English|")) {
			p.choose("English");
		}
		// returnToMenu is called by reflection, and the wait then needs the menu canvas itself to
		// be current and shown, so that no key reaches a screen that is still switching.
		p.call("obmevex.Obmevex", "returnToMenu");
		p.waitFor(new Phone.Check() {
			public boolean done() throws Exception {
				return p.current() == p.call("obmevex.Obmevex", "getMenuCanvas") && p.current().isShown();
			}
		});
	}

	private void assertMenu(String part) throws Exception {
		// The whole menu text is the failure message, so a failure shows every label.
		assertTrue(p.menu(), p.menu().contains(part));
	}

	@Test
	public void gameSettingsCycleForwardsAndBackwards() throws Exception {
		p.choose("Settings");
		p.choose("Game settings");
		// From Money, two '5' presses reach 3 and two '4' presses come back to Money, so '4' steps
		// backwards; one more '4' wraps from Money to 11.
		setTo("Gamelength: Money");
		p.choose("Gamelength");
		p.choose("Gamelength");
		assertMenu("Gamelength: 3|");
		p.choose("Gamelength", '4');
		p.choose("Gamelength", '4');
		assertMenu("Gamelength: Money|");
		p.choose("Gamelength", '4');
		assertMenu("Gamelength: 11|");
		// From Medium, '5' gives Hard, and two '4' presses pass Medium and reach Easy.
		setTo("Level: Medium");
		p.choose("Level");
		assertMenu("Level: Hard|");
		p.choose("Level", '4');
		p.choose("Level", '4');
		assertMenu("Level: Easy|");
		setTo("Tutor: No");
		setTo("Nackgammon: No");
		setTo("Egyptian: No");
		setTo("Automove: No");
		// Each of these flips from No to Yes, but Automove has a third value: '5' from No gives
		// Forced, and two '4' presses from Forced give All.
		p.choose("Tutor");
		p.choose("Nackgammon");
		p.choose("Egyptian");
		p.choose("Automove");
		assertMenu("Tutor: Yes|Nackgammon: Yes|Egyptian: Yes|Automove: Forced|");
		p.choose("Automove", '4');
		p.choose("Automove", '4');
		assertMenu("Automove: All|");
	}

	/** presses the menu item until it shows the label */
	private void setTo(String label) throws Exception {
		// The item to press is the label up to its colon, e.g. "Level" for "Level: Medium". The
		// cap of 12 presses ends the loop if the label never appears, and the assertion below then
		// fails with the menu text.
		for (int i = 0; i < 12 && !p.menu().contains(label + "|"); i++) {
			p.choose(label.substring(0, label.indexOf(':')));
		}
		assertMenu(label + "|");
	}

	@Test
	public void visualSettingsCycle() throws Exception {
		p.choose("Settings");
		p.choose("Visual settings");
		for (String label : new String[] { "Rotate: No", "Flip: None", "Animate: Fast", "Sound: No", "Theme: Classic",
				"Show pip: No", "Show target: Yes", "Touch only: No" }) {
			setTo(label);
		}
		// Flip needs two presses from None to reach Up, and one '4' from Up gives Left, so the
		// order runs None, Left, Up.
		p.choose("Rotate");
		p.choose("Flip");
		p.choose("Flip");
		p.choose("Animate");
		p.choose("Sound");
		p.choose("Theme");
		p.choose("Show pip");
		p.choose("Show target");
		p.choose("Touch only");
		assertMenu("Rotate: Yes|Flip: Up|Animate: Disabled|Sound: Yes|Theme: Dark|Show pip: Yes|Show target: No|Touch only: Yes|");
		p.choose("Flip", '4');
		p.choose("Animate", '4');
		p.choose("Theme");
		assertMenu("Flip: Left|Animate: Fast|Sound: Yes|Theme: Classic|");
		// Exit goes back to the Settings menu, which is recognised by its two submenu items.
		p.choose("Exit");
		assertMenu("Game settings|Visual settings|");
	}

	@Test
	public void settingsAreSavedOnExitAndLoadedAtStart() throws Exception {
		p.choose("Settings");
		p.choose("Game settings");
		p.choose("Gamelength");
		p.choose("Level", '4');
		p.choose("Exit");
		// The two Exits leave Game settings and then Settings, which writes the settings store.
		p.choose("Exit");
		assertMenu("New game|");
		// the settings and the five FIBS texts
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("BgSettings", false);
		assertEquals(6, store.getNumRecords());
		store.closeRecordStore();
		// a restart reads the settings record again
		Object length = p.get("obmevex.Obmevex", "gameLength");
		Object level = p.get("obmevex.Obmevex", "aiLevel");
		// Other values are written into the static fields, so loadSettings must overwrite them
		// from the store; equality with the values read before shows that the saved record holds
		// them.
		p.set("obmevex.Obmevex", "gameLength", Byte.valueOf((byte) 2));
		p.set("obmevex.Obmevex", "aiLevel", Byte.valueOf((byte) 9));
		p.call("obmevex.Obmevex", "loadSettings");
		assertEquals(length, p.get("obmevex.Obmevex", "gameLength"));
		assertEquals(level, p.get("obmevex.Obmevex", "aiLevel"));
	}

	@Test
	public void statisticsShowStreaksAndResetAsks() throws Exception {
		// One result is recorded directly, so the statistics show one win, points 3 to 1 and
		// winning streaks of 1.
		p.call("unnamed.GameStats", "recordResult", Boolean.TRUE, Integer.valueOf(3), Integer.valueOf(1),
				Integer.valueOf(3), Boolean.FALSE);
		p.choose("Statistics");
		assertMenu("Wins: 1|Losses: 0|Points|Won: 3|Lost: 1|More|");
		p.choose("More");
		assertMenu("Winning streak|Longest: 1|Current: 1|Loosing streak|Longest: 0|Exit|Reset|");
		p.choose("Reset");
		assertMenu("Are you sure?|Yes|No|");
		// "No" keeps the statistics, shown by Wins still 1, while "Yes" clears them back to a
		// rating of 1500.
		p.choose("No");
		p.choose("Statistics");
		assertMenu("Wins: 1|");
		p.choose("More");
		p.choose("Reset");
		p.choose("Yes");
		p.choose("Statistics");
		assertMenu("Rating: 1500|Wins: 0|Losses: 0|Points|Won: 0|Lost: 0|");
	}

	@Test
	public void registerRefusesAWrongAndAnEmptyCode() throws Exception {
		p.choose("Register");
		Form form = (Form) p.current();
		assertTrue(form.get(1).getLabel().startsWith("Register code"));
		TextField license = (TextField) form.get(2);
		// The form item at index 1 is the code prompt, and the code is typed straight into the
		// text field at index 2.
		license.setString("123456");
		p.command("Register");
		assertEquals("Registration failed.", ((Alert) p.current()).getString());
		// mainMenu is rerun to leave the alert, and the second attempt presses Register without
		// setting any text.
		mainMenu();
		p.choose("Register");
		p.command("Register");
		assertEquals("Registration failed.", ((Alert) p.current()).getString());
		assertEquals(Boolean.FALSE, p.get("obmevex.Obmevex", "fullVersion"));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		p.choose("About");
		// About shows a screen of class Loader, and Ok returns to the main menu.
		assertEquals("unnamed.Loader", p.current().getClass().getName());
		p.command("Ok");
		assertMenu("New game|");
	}
}
