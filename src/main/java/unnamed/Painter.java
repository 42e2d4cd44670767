package unnamed;

import javax.microedition.lcdui.Canvas;

public interface Painter {

    /**
     * Handles a key pressed on the canvas.
     */
    void handleKey(final int key, final Canvas g);

}
