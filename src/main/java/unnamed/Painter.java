package unnamed;

import javax.microedition.lcdui.Canvas;

public interface Painter {

    /**
     * Draws content for the given key onto the canvas.
     */
    void paint(final int key, final Canvas g);

}
