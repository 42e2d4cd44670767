package unnamed;

import obmevex.Obmevex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * This form prompts the user to select Fibs server specific options, like
 * name and password.
 */
public final class FibsOptionsForm extends Form implements
		CommandListener {
	/**
	 * Each field starts out with the value currently stored in the static settings.
	 */
	private TextField userField = new TextField(Localizer.translate("User name"), Obmevex.fibsUser, 50, TextField.ANY);
	private TextField passwordField = new TextField(Localizer.translate("Password"), Obmevex.fibsPassword, 50, TextField.PASSWORD);
	private TextField newGameField = new TextField(Localizer.translate("New game message"), Obmevex.fibsNewGameMessage, 100, TextField.ANY);
	private ChoiceGroup sortChoice = new ChoiceGroup(Localizer.translate("Sort by"), Choice.EXCLUSIVE, new String[] { Localizer.translate("Rating"), Localizer.translate("Name") },
			null);
	private TextField endGameField = new TextField(Localizer.translate("End game message"), Obmevex.fibsEndGameMessage, 100, TextField.ANY);
	private TextField declineField = new TextField(Localizer.translate("Decline message"), Obmevex.fibsDeclineMessage, 100, TextField.ANY);

	private Command saveCommand = new Command("Save", Command.SCREEN, 1);

	private boolean connectAfterSave;

	/**
	 * Constructs a new options form for the Fibs server.
	 * 
	 * @param startSession set if Fibs session should start after saving
	 * options
	 */
	public FibsOptionsForm(boolean startSession) {
		super(Localizer.translate("Fibs"));

		append(userField);
		append(passwordField);
		append(sortChoice);
		append(newGameField);
		append(endGameField);
		append(declineField);
		// The stored sort index selects the entry in the order given: 0 is rating, 1 is name.
		sortChoice.setSelectedIndex(Obmevex.fibsSorting, true);
		setCommandListener(this);
		addCommand(saveCommand);
		this.connectAfterSave = startSession;
	}

	/**
	 * If save was selected in options screen, the options are saved to the
	 * record store.
	 */
	public final void commandAction(Command command, Displayable screen) {
		if (command == saveCommand) {
			// All fields are copied back into the static settings before the save, so the saved
			// values match what the form shows.
			Obmevex.fibsUser = userField.getString();
			Obmevex.fibsPassword = passwordField.getString();
			Obmevex.fibsSorting = (byte) sortChoice.getSelectedIndex();
			Obmevex.fibsNewGameMessage = newGameField.getString();
			Obmevex.fibsEndGameMessage = endGameField.getString();
			Obmevex.fibsDeclineMessage = declineField.getString();
			Obmevex.save();
			// Login is only offered when the form was opened to start a session and a user name
			// was entered; otherwise the form returns to the menu.
			if (connectAfterSave == true && Obmevex.fibsUser.length() > 0) {
				Obmevex.confirmFibsLogin();
			} else {
				Obmevex.returnToMenu();
			}
		}
	}

}
