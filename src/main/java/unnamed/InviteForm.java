/*
 * Shows an opponent's rating and experience and lets the user pick a match length and send an
 * invite. When built, the form registers itself as the reputation listener and asks RepBot about
 * the opponent. FibsConnection's reader later calls setReputation with the parsed reply.
 * Unregistered versions may send only one invite per run, and only for a 1-point match.
 */
package unnamed;

import obmevex.Obmevex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InviteForm extends Form implements CommandListener, RatingListener {

    private PlayerInfo opponent;
    private Displayable returnScreen;
    private ChoiceGroup matchLength;
    private StringItem reputationItem;
    private Command inviteCommand;
    private Command backCommand;
    /**
     * This is static, so it counts invites across every form for the whole run, not per opponent.
     */
    public static boolean inviteSent = false;

    public InviteForm(PlayerInfo opponent, boolean canJoinMatch, Displayable returnScreen) {
        super(opponent.playerName);

        // There are seven fixed choices; the last is the translated "Unlimited".
        this.matchLength =
                new ChoiceGroup("Matchlength",
                ChoiceGroup.EXCLUSIVE,
                new String[]{"1", "3", "5", "7", "9", "11",
                    Localizer.translate("Unlimited")},
                null);
        this.reputationItem =
                new StringItem(Localizer.translate("Reputation: "), null);
        this.inviteCommand = new Command(Localizer.translate("Invite"), Command.SCREEN, 1);
        this.backCommand = new Command(Localizer.translate("Back"), Command.SCREEN, 2);

        this.opponent = opponent;
        this.returnScreen = returnScreen;

        this.append(new StringItem(Localizer.translate("Rating:"), new StringBuffer().append("").append(this.opponent.rating).append("\n").toString()));
        this.append(new StringItem(Localizer.translate("Experience:"), new StringBuffer().append(this.opponent.experience).append("\n").toString()));
        this.append(this.reputationItem);
        if (this.matchLength.size() > 7) {
            this.matchLength.delete(0);
        }
        if (canJoinMatch) {
            // Offering Resume puts it at index 0 and makes eight entries, which is how size() > 7
            // identifies it when the invite is sent.
            this.matchLength.insert(0, Localizer.translate("Resume"), null);
        }
        this.append(this.matchLength);
        // The default is Resume when it is offered, otherwise "1".
        this.matchLength.setSelectedIndex(0, true);
        this.setCommandListener(this);
        this.addCommand(this.backCommand);
        this.addCommand(this.inviteCommand);

        // Set as reputation listener before the RepBot question goes out, so the reply reaches this
        // form.
        FibsConnection.setReputationListener(this);
        FibsConnection.sendCommand(new StringBuffer().append("TELL repbot ASK ").append(opponent.playerName).toString());
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            Obmevex.getDisplay().setCurrent(this.returnScreen);
        } else if (command == this.inviteCommand) {
            if (InviteForm.inviteSent && Obmevex.fullVersion == false) {
                Alert calculating = new Alert("Register", "Only allowed to send one invite in the unregistered version", null, AlertType.INFO);
                Obmevex.getDisplay().setCurrent(calculating);
                return;
            }
            // The selected text must be exactly "1", so an unregistered user cannot choose Resume
            // or Unlimited either.
            if (Obmevex.fullVersion == false && !matchLength.getString(matchLength.getSelectedIndex()).equals("1")) {
                Alert calculating = new Alert("Register", "Only allowed to invite a 1-point game in unregistered", null, AlertType.INFO);
                Obmevex.getDisplay().setCurrent(calculating);
                return;
            }

            InviteForm.inviteSent = true;
            // Resume sends the invite with no length. Any other choice appends its text, for
            // example "invite <name> 5", or the translated Unlimited string.
            if (this.matchLength.size() > 7 && this.matchLength.getSelectedIndex() == 0) {
                FibsConnection.sendCommand(new StringBuffer().append("invite ").append(this.opponent.playerName).toString());
            } else {
                FibsConnection.sendCommand(new StringBuffer().append("invite ").append(this.opponent.playerName).append(" ").append(this.matchLength.getString(this.matchLength.getSelectedIndex())).toString());
            }
            // The alert is shown first, then the display returns to the screen the form was opened
            // from.
            Obmevex.getDisplay().setCurrent(new Alert(Localizer.translate("Invite sent")), this.returnScreen);
        }
    }

    /**
     * This is called from the connection's reader thread with the RepBot value, which is 0 when
     * the parsed third field is "User".
     */
    public final void setReputation(int reputation) {
        this.reputationItem.setText(Integer.toString(reputation));
    }
}
