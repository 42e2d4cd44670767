package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas painting a background, a title and the menu items, with a limited
 * aspect ratio.
 */
public class BoardCanvas extends Canvas {
	private static Painter inputHandler;
	public static boolean clipped;
	public static Image background;

	static {
		try {
			background = Image.createImage("/media/bg.png");
		} catch (IOException ex) {

		}
	}

	private int pressCount = 0;
	
	/** Caches the values of width and height for this canvas. */
	public int cachedWidth = -1;
	public int cachedHeight = -1;

	/**
	 * Sets the current input handler that is used to handle keypresses.
	 * 
	 * @param handler
	 *            the handler receiving key presses
	 */
	public final static void setInputHandler(Painter handler) {
		inputHandler = handler;
	}

	public final void keyPressed(int keyCode) {
		// # has to be pressed five times in a row to open the debug log; any other key resets the
		// count.
		if (keyCode == KEY_POUND) {
			if (pressCount > 3)
				MenuScreen.show();
			else
				pressCount++;
		} else {
			pressCount = 0;
			if (inputHandler != null) {
				switch (keyCode) {
				// These keys are passed on unchanged; the digit keys 2, 4, 5, 6 and 8 map to
				// directions and fire.
				case -11:
				case KEY_POUND:
				case KEY_STAR:
				case KEY_NUM1:
				case KEY_NUM3:
				case KEY_NUM7:
				case KEY_NUM9:
					break;
				case KEY_NUM2:
					keyCode = UP;
					break;
				case KEY_NUM4:
					keyCode = LEFT;
					break;
				case KEY_NUM5:
					keyCode = FIRE;
					break;
				case KEY_NUM6:
					keyCode = RIGHT;
					break;
				case KEY_NUM8:
					keyCode = DOWN;
					break;
				default:
					keyCode = getGameAction(keyCode);
				}
				inputHandler.handleKey(keyCode, this);
			}
		}
	}

	public void paint(Graphics g) {
		// A clip of exactly x = 2 and width 1 sets the static clipped flag, which is never reset
		// here.
		if (g.getClipX() == 2 && g.getClipWidth() == 1) {
			clipped = true;
		}
		g.setColor(0x2079E6);
		// The fill uses the raw size so the area outside the aspect-limited region is covered too.
		g.fillRect(0, 0, rawWidth(), rawHeight());
		g.setColor(0);
		/* paint the background image if the indent was not reduced */
		if (!MenuItem.isIndentReduced(this)) {
			g.drawImage(background, 0, getHeight(), Graphics.LEFT
					| Graphics.BOTTOM);
		}
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		g.drawString(Localizer.translate("BGBlitz2Go"), 30, 5, Graphics.TOP | Graphics.LEFT);
		MenuItem.drawItems(g);
	}

	public void pointerPressed(int x, int y) {
		if (inputHandler != null) {
			MenuItem.handlePointer(x, y, this);
		}
	}

	/** Computes the dimensions of the canvas with the correct aspect ratio. */
	private void computeSize() {
		this.cachedWidth = super.getWidth();
		this.cachedHeight = super.getHeight();
		// Limits the aspect ratio to 1.8 either way; for example 400x200 becomes 360x200. A zero
		// dimension would divide by zero here.
		if (10 * cachedWidth / cachedHeight > 18) {
			cachedWidth = cachedHeight * 18 / 10;
		}
		if (10 * cachedHeight / cachedWidth > 18) {
			cachedHeight = cachedWidth * 18 / 10;
		}
	}
	
	public int getWidth() {
		if (cachedWidth == -1)
			computeSize();
		return cachedWidth;
	}

	public int getHeight() {
		if (cachedHeight == -1)
			computeSize();
		return cachedHeight;
	}

	/**
	 * Returns the system reported width of the canvas.
	 * 
	 * @return the system reported width of the canvas
	 */
	public final int rawWidth() {
		return super.getWidth();
	}
	
	/**
	 * Returns the system reported height of the canvas.
	 * 
	 * @return the system reported height of the canvas
	 */
	public final int rawHeight() {
		return super.getHeight();
	}
}
