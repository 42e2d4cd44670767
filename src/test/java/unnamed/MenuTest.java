package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	@Test
	public void firstStartShowsLanguageMenuThenMainMenu() throws Exception {
		Phone p = Phone.start();
		assertTrue(p.menu(), p.menu().contains("English|Deutsch|Svenska"));
		p.choose("English");
		assertTrue(p.menu(), p.menu().contains("New game|"));
	}
}
