package unnamed;

import obmevex.Obmevex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;

/**
 * Connects to FIBS and logs in with the user and password from the options; on success the player
 * list takes over the connection. A second login prompt or no answer means the login failed.
 */
public final class LoginScreen implements Runnable, GameListener {

    private boolean loginSent;
    private boolean done;

    public final void run() {
        Form form = new Form(Localizer.translate("Fibs"));
        form.append(Localizer.translate("Please Wait"));
        Obmevex.getDisplay().setCurrent(form);
        new FibsConnection();
        // A connection that failed has already shown its error.
        if (FibsConnection.instance == null) {
            return;
        }
        // The prompt and any lines before it are replayed to this listener.
        FibsConnection.setListener(this);
        synchronized (this) {
            try {
                // done may already be set by a line that was replayed during setListener; the wait
                // is skipped in that case.
                if (!done) {
                    // The server gets 20 seconds. A timeout and a wakeup both go on to
                    // finish(false), which does nothing if the login already ended.
                    wait(20000);
                }
            } catch (InterruptedException e) {
            }
        }
        finish(false);
    }

    public final void receiveLine(String line) {
        // Only lines starting with "login" or "1 " count; all other lines are ignored.
        if (line.startsWith("login")) {
            // A second login prompt means the first login was refused.
            if (loginSent) {
                finish(false);
            } else {
                loginSent = true;
                FibsConnection.sendCommand("login Obmevex 1008 " + Obmevex.fibsUser + " " + Obmevex.fibsPassword);
            }
        } else if (line.startsWith("1 ") && finish(true)) {
            // PositionParser reads the style 3 board lines.
            FibsConnection.sendCommand("set boardstyle 3");
            // Reached only when finish(true) ended the login first, so a login that timed out or
            // failed never opens the list.
            new PlayerListScreen();
            PlayerListScreen.restoreList();
        }
    }

    /**
     * Ends the login once; a failure closes the connection and returns to the menu with an error.
     */
    private synchronized boolean finish(boolean success) {
        // The first call decides the outcome; later calls, from a late line or the timeout, return
        // false and do nothing.
        if (done) {
            return false;
        }
        done = true;
        // Wakes the wait in run, so that thread ends without waiting out the timeout.
        notifyAll();
        if (!success) {
            FibsConnection.close();
            Alert alert = new Alert(Localizer.translate("Fibs"), Localizer.translate("Login failed"), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Obmevex.getDisplay().setCurrent(alert, Obmevex.getMenuCanvas());
        }
        return true;
    }
}
