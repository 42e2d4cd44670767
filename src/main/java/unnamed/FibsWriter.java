package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Sends queued commands in order, one at a time, so command writes never block the reader thread.
 */
public final class FibsWriter extends Thread {

    private OutputStream output;
    private boolean stopped;
    private Vector pending;

    public FibsWriter(FibsConnection connection, OutputStream internalOutput) {
        this.pending = new Vector();
        this.output = internalOutput;
        this.start();
    }

    /**
     * Only the wait holds the lock, so enqueue does not wait while a command is being written or
     * the one second pause runs.
     */
    public final void run() {
        while (!this.stopped) {
            while (this.pending.size() > 0) {
                if (this.stopped) {
                    return;
                }

                String output = (String) this.pending.firstElement();
                this.pending.removeElement(output);

                try {
                    this.output.write(output.getBytes());
                    this.output.flush();

                    // Pause between commands.
                    sleep(1000);
                } catch (IOException ioe) {
                    FibsConnection.handleError(ioe);
                } catch (InterruptedException ie) {
                }
            }

            synchronized (this) {
                try {
                    // Checks stopped and the queue again before waiting, so a shutdown or a
                    // command that came in during the last send is not missed.
                    if (!this.stopped && this.pending.isEmpty()) {
                        wait();
                    }
                } catch (InterruptedException ie) {
                    FibsConnection.handleError(ie);
                }
            }
        }
    }

    public synchronized final void enqueue(String s) {
        this.pending.addElement(s);
        notifyAll();
    }

    public synchronized final void shutdown() {
        this.stopped = true;
        notifyAll();
    }
}
