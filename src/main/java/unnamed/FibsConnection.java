/*
 * Keeps the single live server session: the constructor opens a stream connection, hands the
 * output to a FibsWriter queue and starts this thread to read input. The reader builds lines from
 * bytes, ends each at a carriage return and drops line feeds. It answers lines starting "13 " once
 * with "toggle silent", sends "12 RepBot" lines to the reputation listener, and passes every other
 * line to the listener, or buffers it until setListener replays it. The static instance is shared
 * by all static methods; close stops the writer, closes both streams and clears instance.
 */
package unnamed;

import obmevex.Obmevex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class FibsConnection extends Thread {

    /**
     * Starts at 0 and becomes 1 once the login prompt has been passed on, so the prompt, which
     * arrives without a line end, is only handled once.
     */
    private int loginState;
    private RatingListener reputationListener;
    private GameListener listener;
    private GameListener secondListener;
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private FibsWriter writer;
    /**
     * Set by close; it ends the read loop and stops reportError from showing another alert for
     * this connection.
     */
    private boolean closing;
    /**
     * Keeps "toggle silent" to at most one send per connection, however many "13 " lines arrive.
     */
    private boolean silentToggled;

    /**
     * The instance of this class in use. There should only ever be one, since
     * this represents the connection.
     */
    public static FibsConnection instance;

    /**
     * Holds lines that arrive while no listener is set. It is also the lock shared by the reader
     * and setListener, so that replayed and new lines keep their order.
     */
    private Vector bufferedLines;

    public FibsConnection() {
        this.bufferedLines = new Vector();

        try {
            instance = this;
            this.loginState = 0;
            // An application property can override the address; when it is absent the built-in
            // socket address is used.
            String url = Obmevex.getInstance().getAppProperty("Fibs-Url");
            this.connection = (StreamConnection) Connector.open(url != null ? url : "socket://fibs.com:4321");
            this.input = this.connection.openInputStream();
            this.output = this.connection.openOutputStream();
            this.writer = new FibsWriter(this, output);
            // Priority 3 is below Thread.NORM_PRIORITY (5), which leaves the UI thread ahead of
            // the reader.
            setPriority(3);
            this.start();
        } catch (Exception ioe) {
            // On failure the thread is never started, no session is left open and the user is sent
            // back to the menu.
            instance = null;
            Alert alert = new Alert("Fibs", "There was an error connecting to Fibs. Please make sure that you configured your internet accounts for Java properly.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Obmevex.getDisplay().setCurrent(alert, Obmevex.getMenuCanvas());
        }
    }

    public final void run() {
        Log.pushTrace(this.getClass(), "run");
        // Holds the characters of the current line; it is reset after each line or login prompt.
        StringBuffer buf = new StringBuffer();
        while (!this.closing) {
            try {
                int ib;
                // A -1 read means the server closed the connection.
                if ((ib = this.input.read()) == -1) {
                    throw new IOException("closed by the server");
                } else {
                    // Byte 13 is a carriage return and ends a line. Line feeds (10) are skipped
                    // below, so the bytes "ab\r\n" yield the single line "ab".
                    if (ib == 13) {
                        Log.log(0, new StringBuffer().append("C:").append(listener != null ? new StringBuffer().append(listener.getClass().getName()).append(":").toString() : "").append(buf.toString()).toString());
                        if (buf.toString().startsWith("13 ")) {
                            if (!this.silentToggled) {
                                FibsConnection.sendCommand("toggle silent");
                                this.silentToggled = true;
                            }
                        } else if (buf.toString().startsWith("12 RepBot")) {
                            if (this.reputationListener != null) {
                                this.handleReputationLine(buf.toString());
                            }
                        } else {
                            // Lines go to the listener under the buffer lock that setListener
                            // holds while it replays; lines that arrive before any listener is
                            // set are kept in order and replayed by setListener.
                            synchronized (this.bufferedLines) {
                                if (this.listener != null) {
                                    this.listener.receiveLine(buf.toString());
                                } else {
                                    Log.log(0, new StringBuffer().append("Buffering string: ").append(buf.toString()).toString());
                                    this.bufferedLines.addElement(buf.toString());
                                }
                            }
                        }
                        // The second listener also gets lines starting "2" or "5", after the main
                        // routing. It is skipped when it is the same object as the listener, which
                        // would otherwise receive each such line twice.
                        if (this.secondListener != null & this.secondListener != this.listener) {
                            String line = buf.toString();
                            if (line.startsWith("2") || line.startsWith("5")) {
                                this.secondListener.receiveLine(line);
                            }
                        }
                        buf.setLength(0);
                        // Gives other threads a turn after every complete line.
                        yield();
                    } else if (this.loginState == 0 && ib == 32 && buf.toString().trim().startsWith("login:")) {
                        // The prompt has no line end; it is passed on, or kept like a line until a
                        // listener is set.
                        if (this.listener != null) {
                            this.listener.receiveLine(buf.toString().trim());
                        } else {
                            synchronized (this.bufferedLines) {
                                this.bufferedLines.addElement(buf.toString().trim());
                            }
                        }
                        // Only the first "login:" followed by a space is handled specially; after
                        // this, such text builds up as an ordinary line.
                        this.loginState = 1;
                        buf.setLength(0);
                    } else if (ib != 10) {
                        buf.append((char) ib);
                    }
                }
            } catch (IOException ioe) {
                // handleError ends up in reportError, which closes the connection; that sets
                // closing, so this loop stops on its next check.
                handleError(ioe);
            } catch (Throwable t) {
                // Records which kind of listener was active when a line caused an unexpected
                // exception, before the error handling closes the session.
                if (this.listener instanceof PlayerListScreen) {
                    Log.log(3, "Listener: FibsList");
                } else if (this.listener instanceof FibsAgent) {
                    Log.log(3, "Listener: FibsAgent");
                }
                Log.logException(3, "Exception thrown on line: " + buf, t);
                handleError(t);
            }
        }
        try {
            // The input is closed once the loop ends. Any IOException at this point is ignored,
            // because the session is already over.
            this.input.close();
        } catch (IOException ioe) {
        }
        Log.popTrace(this.getClass(), "run");
    }

    /**
     * Parses a RepBot reply; if the fields are not as expected, the Throwable catch ignores it and
     * no reputation is set.
     */
    private void handleReputationLine(String s) {
        try {
            if (s.indexOf("saved game)") != -1
                    || s.indexOf("saved games)") != -1
                    || s.indexOf("has no complainers or") != -1
                    || s.indexOf("reputation is") != -1) {
                // Fields are split on single spaces. When the third field is "User", the
                // reputation stays 0; otherwise the sixth field is read up to any '(', so a field
                // of 17(3 gives 17.
                String[] tokens;
                tokens = PositionParser.split(s, ' ');
                tokens[2].substring(0, tokens[2].length() - 2);

                int reputation = 0;
                if (!tokens[2].equals("User")) {
                    int ip;
                    reputation = Integer.parseInt((ip = tokens[5].indexOf('(')) == -1 ? tokens[5] : tokens[5].substring(0, ip));
                }
                this.reputationListener.setReputation(reputation);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Writes through the static instance, so a connection must be open; with instance null this
     * throws.
     */
    public static void setSecondListener(GameListener listener) {
        FibsConnection.instance.secondListener = listener;
    }

    /**
     * Like setSecondListener, this needs an open connection. InviteForm calls it before asking
     * RepBot, so the reply has somewhere to go.
     */
    public static void setReputationListener(RatingListener listener) {
        FibsConnection.instance.reputationListener = listener;
    }

    /**
     * Sets the listener and replays the buffered lines under the buffer lock, which the reader
     * thread also holds to pass a line on, so it cannot slip a new line in before or between them.
     */
    public static void setListener(GameListener listener) {
        Log.log(0, new StringBuffer().append("setListener size=").append(FibsConnection.instance.bufferedLines.size()).toString());
        synchronized (FibsConnection.instance.bufferedLines) {
            FibsConnection.instance.listener = listener;
            // The listener field is read again on each pass. The monitor is reentrant, so a
            // receiveLine that calls setListener hands the remaining lines to the new listener, or
            // leaves them buffered if it sets null.
            while (FibsConnection.instance.bufferedLines.size() > 0 && FibsConnection.instance.listener != null) {
                String str = (String) FibsConnection.instance.bufferedLines.elementAt(0);
                Log.log(0, new StringBuffer().append("Buffered: ").append(str).toString());
                FibsConnection.instance.bufferedLines.removeElementAt(0);
                FibsConnection.instance.listener.receiveLine(str);
            }
        }
    }

    /**
     * Acts only while a connection exists and is not closing. Because close clears instance, later
     * errors from the reader or writer for the same session show no second alert.
     */
    private static void reportError(Throwable t) {
        if (FibsConnection.instance != null && !FibsConnection.instance.closing) {
            Alert alert = new Alert(Localizer.translate("Connection error"), Localizer.translate("Connection to fibs lost: ") + t.getMessage(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);

            Obmevex.getDisplay().setCurrent(alert, Obmevex.getMenuCanvas());
            // The game context is cleared along with the session before close runs.
            Obmevex.gameContext = null;

            close();
        }
    }

    /**
     * Without a connection the command is only logged and dropped. Otherwise it goes onto the
     * writer's queue with CR LF appended, and the writer sends one command per second.
     */
    public static void sendCommand(String cmdString) {
        if (instance == null) {
            Log.log(2, new StringBuffer().append("Communicator instance not found, command: ").append(cmdString).toString());
            return;
        }

        // Useful for debugging:
        Log.log(1, new StringBuffer().append(">").append(cmdString).append("\r\n").toString());

        instance.writer.enqueue(new StringBuffer().append(cmdString).append("\r\n").toString());
    }

    /**
     * Stops the writer, closes the connection's streams and gives the dice back to the random
     * source.
     */
    public static synchronized void close() {
        // This is static and synchronized, so two callers, such as an error path and the UI,
        // cannot close the same session at once.
        FibsConnection current = FibsConnection.instance;
        if (current != null) {
            try {
                current = FibsConnection.instance;
                // closing is set before the streams are closed, so an IOException the reader then
                // gets is ignored by reportError.
                current.closing = true;
                if (current.writer != null) {
                    current.writer.shutdown();
                }
                if (current.input != null) {
                    current.input.close();
                }
                if (current.output != null) {
                    current.output.close();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            // instance is cleared even if closing a stream threw, so sendCommand drops later
            // commands and a new FibsConnection can take its place.
            FibsConnection.instance = null;
            Dice.source = new RandomDice();
        }
    }

    /**
     * This is the shared error entry point for the reader and for FibsWriter.
     */
    public static void handleError(Throwable t) {
        reportError(t);
    }
}
