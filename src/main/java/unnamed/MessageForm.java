package unnamed;

import obmevex.Obmevex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * This class allows to send a single line message to a Fibs client. The
 * receiver's name is the title of the form.
 */
public final class MessageForm extends Form implements
		CommandListener {

	private TextField messageField;
	private Command sendCommand;
	private Command cancelCommand;
	private Displayable returnScreen;

	/**
	 * Creates a new message panel to send a message.
	 * 
	 * @param receiverName
	 *            the name of the message's receiver
	 * @param previousScreen
	 *            the previously activated screen
	 */
	public MessageForm(String receiverName, Displayable previousScreen) {
		super(receiverName);
		messageField = new TextField(Localizer.translate("Message"), "", 200, TextField.ANY);
		sendCommand = new Command(Localizer.translate("Send"), Command.SCREEN, 5);
		cancelCommand = new Command(Localizer.translate("Cancel"), Command.SCREEN, 5);
		append(messageField);
		this.returnScreen = previousScreen;
		addCommand(sendCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	/**
	 * Sends the message if send was selected and returns to the previous
	 * screen.
	 */
	public final void commandAction(Command command, Displayable screen) {
		if (command == sendCommand) {
			// The form title doubles as the receiver name in the TELL command.
			FibsConnection.sendCommand("TELL " + getTitle() + " "
					+ messageField.getString());
		}
		// The form returns to the previous screen on both send and cancel.
		Obmevex.getDisplay().setCurrent(returnScreen);
	}
}
