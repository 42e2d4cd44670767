/*
 * Shows a titled form with one text field and OK and Cancel commands as soon as it is constructed,
 * and reports the outcome to a ChatListener.
 */
package unnamed;

import obmevex.Obmevex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A form allowing the user to enter a name
 */
public final class NameEntryForm extends Form implements CommandListener {
	public ChatListener listener;
	public TextField nameField;
	public Command okCommand = new Command(Localizer.translate("Ok"), Command.SCREEN, 0), cancelCommand = new Command(
			Localizer.translate("Cancel"), Command.SCREEN, 1);
	public boolean debug;

	public NameEntryForm(String title, String message, String defaultName, ChatListener listener, boolean value) {
		super(title);
		// The field accepts any text up to 100 characters and starts filled with defaultName.
		nameField = new TextField(message, defaultName, 100, TextField.ANY);
		append(nameField);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		this.listener = listener;
		Obmevex.getDisplay().setCurrent(this);
		// debug is passed through unchanged as the second argument to nameEntered.
		debug = value;
	}

	/**
	 * The form never changes the display itself, so the listener must show another screen in
	 * nameEntered or onClosed.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			listener.nameEntered(nameField.getString(), debug);
		} else if (command == cancelCommand) {
				listener.onClosed();
		}
	}
}
