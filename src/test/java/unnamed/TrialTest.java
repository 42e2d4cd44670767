package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The unregistered version ends about every second game early. */
public class TrialTest {
	@Test
	public void anUnregisteredGameMayEndEarlyWithItsMessage() throws Exception {
		final Phone p = Phone.start();
		p.choose("English");
		// No tutor, no animation and a fixed AI level keep the loop below to only the commands it
		// handles.
		p.set("obmevex.Obmevex", "tutor", Boolean.FALSE);
		p.set("obmevex.Obmevex", "animation", Byte.valueOf((byte) 0));
		p.set("obmevex.Obmevex", "aiLevel", Byte.valueOf((byte) 3));
		// a limited game is followed by an unlimited one, so one of two games in a row is limited
		do {
			p.call("obmevex.Obmevex", "returnToMenu");
			p.choose("New game");
			p.waitFor(new Phone.Check() {
				public boolean done() throws Exception {
					return p.game() != null && p.get(p.game(), "currentRecord") != null;
				}
			});
		} while (((Integer) p.get(p.game(), "seedLimit")).intValue() == 1959);
		// Plays until Ok is offered, taking any double and confirming each move made with the 5
		// key.
		while (!p.commands().startsWith("Ok|")) {
			String c = p.commands();
			if (c.startsWith("Accept|")) {
				p.command("Accept");
			} else if (c.startsWith("Dice|")) {
				p.command("Dice");
			} else if (c.contains("Confirm|")) {
				p.command("Confirm");
			} else {
				p.key('5');
			}
			Thread.sleep(50);
		}
		assertTrue(p.message(), p.message().startsWith("The evaluation version does only allow approx. every second games to end."));
	}
}
