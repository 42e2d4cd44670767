package unnamed;

import obmevex.Obmevex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The players logged in at FIBS, kept up to date from the server's who lines. Selecting a player
 * opens the invitation form, invitations from others can be accepted or declined, and a match
 * that starts is played on the board against a FibsAgent.
 */
public final class PlayerListScreen extends List implements GameListener, CommandListener {

    /**
     * Set by the constructor; registerListener and restoreList need a screen to have been built
     * first.
     */
    public static PlayerListScreen instance;

    private SortedEntryList players = new SortedEntryList();
    private Command logoutCommand = new Command(Localizer.translate("Back"), Command.BACK, 1);
    private Command acceptCommand = new Command(Localizer.translate("Accept"), Command.OK, 1);
    private Command declineCommand = new Command(Localizer.translate("Reject"), Command.CANCEL, 2);
    private String inviter;
    /** The opponent of the last match, until it ends; a match left unfinished can be resumed. */
    private String opponent;

    public PlayerListScreen() {
        super(Localizer.translate("Fibs"), List.IMPLICIT);
        // The latest screen built replaces any earlier one.
        instance = this;
        addCommand(logoutCommand);
        setCommandListener(this);
        // The who lines also reach the list while a match has the connection.
        FibsConnection.setSecondListener(this);
    }

    public static void registerListener() {
        FibsConnection.setListener(instance);
    }

    /**
     * Shows the list again after a match and gives it the connection.
     */
    public static void restoreList() {
        instance.opponent = null;
        registerListener();
        Obmevex.getDisplay().setCurrent(instance);
    }

    public final void receiveLine(String line) {
        // The fields are split on single spaces; a 5 line is read up to field 7, so a shorter one
        // throws.
        String[] fields = PositionParser.split(line, ' ');
        if (line.startsWith("5 ") || line.startsWith("8 ")) {
            // Any old row for the name is removed first, so an update replaces the row instead of
            // adding a second one.
            int i = players.removeByName(fields[1]);
            if (i != -1) {
                // The List rows and the players list keep the same order, so an index from one is
                // valid in the other.
                delete(i);
            }
            if (line.startsWith("5 ")) {
                // Only a 5 line puts the player back in; an 8 line just removes it.
                PlayerInfo info = new PlayerInfo(fields[1], fields[6], fields[7], "1".equals(fields[5]));
                insert(players.addSorted(info), info.toString(), null);
            }
        } else if (line.endsWith(" with you.")) {
            // An invitation: "<name> wants to play a 5 point match with you."
            inviter = fields[0];
            Alert alert = new Alert(Localizer.translate("Fibs"), line, null, AlertType.CONFIRMATION);
            // The alert stays until the user accepts or rejects.
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(acceptCommand);
            alert.addCommand(declineCommand);
            alert.setCommandListener(this);
            Obmevex.getDisplay().setCurrent(alert);
        } else if (line.startsWith("board:")) {
            startMatch(line);
        }
    }

    /**
     * The first board of a match starts the game: the human against a FibsAgent named as the
     * opponent, which also gives the dice.
     */
    private void startMatch(String line) {
        SearchOptions start = PositionParser.parsePosition(line);
        // The third colon field names the opponent, as in "board:You:bob:...".
        opponent = PositionParser.split(line, ':')[2];
        AgentSettings settings = new AgentSettings();
        Game game = Obmevex.gameContext = new Game(settings);
        settings.setMatchLength(start.matchLength);
        // The agent type must be set before createAgent(1), whose result is cast to FibsAgent.
        settings.setAgentType(1, "Fibs");
        settings.setAgentName(1, opponent);
        PlayerBase human = settings.createAgent(-1, game);
        FibsAgent agent = (FibsAgent) settings.createAgent(1, game);
        // From here on the dice come from the server through the agent.
        Dice.source = agent;
        game.setResumeGame(start, false);
        agent.registerListener();
        // The human takes the board's commands at once, for messages that come before its turn.
        BackgammonCanvas.getInstance().setCommandListener((CommandListener) human);
        Obmevex.getDisplay().setCurrent(BackgammonCanvas.getInstance());
        game.setPlayers(human, agent);
        game.wakeRunner();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // An empty list has no selected row to look up.
        if (command == List.SELECT_COMMAND && size() > 0) {
            PlayerInfo info = players.getAt(getSelectedIndex());
            // The form is told whether this is the last opponent, so an unfinished match can be
            // offered again.
            Obmevex.getDisplay().setCurrent(new InviteForm(info, info.playerName.equals(opponent), this));
        } else if (command == logoutCommand) {
            // The server is told goodbye before the socket closes.
            FibsConnection.sendCommand("bye");
            FibsConnection.close();
            Obmevex.returnToMenu();
        } else if (command == acceptCommand || command == declineCommand) {
            // Accepting joins the inviter; rejecting tells the inviter the configured decline
            // message. Both return to the list.
            FibsConnection.sendCommand(command == acceptCommand ? "join " + inviter : "TELL " + inviter + " " + Obmevex.fibsDeclineMessage);
            Obmevex.getDisplay().setCurrent(this);
        }
    }
}
