/*
 * Queues incoming name-value messages in a static list and shows them one at a time in a form with
 * Done, Respond and Next commands. enqueue adds to the queue, updates an open form's count and
 * raises a notifier. show builds a form that takes the first queued message, so the queue must be
 * non-empty when it is called. Each form reports to its ActionHandler how many messages remain
 * after every message it takes, showing the value as title and the name as body.
 */
package unnamed;

import obmevex.Obmevex;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class InboxForm extends Form implements CommandListener {

    private static final Command RESPOND_COMMAND = new Command("Respond", Command.SCREEN, 5);

    private static final Command DONE_COMMAND = new Command(Localizer.translate("Done"),
	    Command.SCREEN, 10);

    private static final Command NEXT_COMMAND = new Command(Localizer.translate("Next"),
	    Command.SCREEN, 7);

    private Displayable returnScreen;

    private NameValuePair current;

    /**
     * This queue is shared by every form, and a message leaves it when a form takes it for
     * display.
     */
    private static Vector pending = new Vector();

    /**
     * Set by each constructor and not cleared by Done, so enqueue updates the last form built.
     */
    private static InboxForm active = null;

    private ActionHandler listener;

    /**
     * Updates the open form's pending count so its display stays current, and offers Next on it.
     */
    public static void enqueue(NameValuePair m) {
	pending.addElement(m);
	if (active != null) {
	    active.listener.setPendingCount(pendingCount());
	    active.addCommand(NEXT_COMMAND);
	}
	// A notifier is raised for every message, whether or not a form is open.
	new MessageNotifier(Localizer.translate("Message received"), Obmevex.getDisplay().getCurrent());
    }

    public static int pendingCount() {
	return pending.size();
    }

    /**
     * The screen on display beforehand becomes the return target for Done and for the reply form.
     */
    public static void show(ActionHandler listener) {
	Obmevex.getDisplay().setCurrent(new InboxForm(listener, Obmevex.getDisplay().getCurrent()));
    }

    private InboxForm(ActionHandler listener, Displayable returnScreen) {
	super("");
	active = this;
	current = (NameValuePair) pending.firstElement();
	pending.removeElementAt(0);
	listener.setPendingCount(pending.size());
	setTitle(current.value);
	append(current.name);
	setCommandListener(this);
	addCommand(DONE_COMMAND);
	addCommand(RESPOND_COMMAND);
	if (pending.size() > 0) {
	    addCommand(NEXT_COMMAND);
	}
	this.returnScreen = returnScreen;
	this.listener = listener;
    }

    public final void commandAction(Command command, Displayable d) {
	if (command == DONE_COMMAND) {
	    Obmevex.getDisplay().setCurrent(returnScreen);
	} else if (command == RESPOND_COMMAND) {
	    // The reply form gets the message's value and this form's return screen.
	    Obmevex.getDisplay().setCurrent(new MessageForm(current.value, returnScreen));
	} else if (command == NEXT_COMMAND) {
	    showNext();
	}
    }

    /**
     * The form's items are cleared before the next body is appended. Next is removed once the
     * queue is empty, since another press would find no first element.
     */
    private void showNext() {
	current = (NameValuePair) pending.firstElement();
	pending.removeElementAt(0);
	listener.setPendingCount(pending.size());
	setTitle(current.value);
	while (this.size() > 0) {
	    this.delete(0);
	}
	append(current.name);
	if (pending.size() == 0) {
	    removeCommand(NEXT_COMMAND);
	}
    }

}
