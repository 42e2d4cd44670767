package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import obmevex.Obmevex;

/**
 * Shows a short notice over the current screen, which comes back when the notice times out.
 */
public final class MessageNotifier {
	public MessageNotifier(String text, Displayable current) {
		// An alert cannot return to another alert.
		if (current == null || current instanceof Alert) {
			// With no current screen there is nothing to return to, so no notice is shown.
			return;
		}
		Alert alert = new Alert(null, text, null, AlertType.INFO);
		alert.setTimeout(2000);
		Obmevex.getDisplay().setCurrent(alert, current);
	}
}
