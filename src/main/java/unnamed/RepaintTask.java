package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Clears the board message when it runs, unless a newer message has cancelled it.
 */
public final class RepaintTask extends TimerTask {
	private static RepaintTask current;
	/**
	 * May be null; then only the message is cleared.
	 */
	private Canvas canvas;

	public RepaintTask(Canvas canvas) {
		this.canvas = canvas;
		// Only the newest task may clear the message, so the older one is cancelled first.
		cancelCurrent();
		current = this;
	}

	public static synchronized void cancelCurrent() {
		if (current != null) {
			current.cancel();
			current = null;
		}
	}

	public final void run() {
		// Cleared first so a later cancelCurrent does not cancel a task that has already run.
		current = null;
		BackgammonCanvas.showMessage(null);
		if (canvas != null) {
			canvas.repaint();
		}
	}
}
