package unnamed;

import obmevex.Obmevex;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements a board canvas using graphics
 */
public final class BackgammonCanvas extends BoardCanvas {
	/** cell size */
	public static byte cellSize;
	/** checker size */
	public static byte pieceSize;
	/** margin */
	public static int margin;
	/** stack size */
	public static byte stackSize;
	/** backgammon board */
	public Board board;
	/** color mode -1, 0 or 1 */
	private int highlightSide;
	/** top count */
	private int topCount;
	/** bottom count */
	private int bottomCount;
	/** match length, shown between top and bottom count */
	private int matchLength;
	/** dice used for rolls */
	private Dice dice;
	/** number of dice used */
	private int diceUsed;
	/** board width */
	public static int boardWidth;
	/** board height */
	public static int boardHeight;

	/**
	 * Twelve column offsets are filled by layout. The array is allocated for 24 entries.
	 */
	public static final int []pointX;
	/** bevel offsets */
	public static int []bevelOffsets;
	/** y position of the pip counts */
	private static int pipY;
	/** background image */
	private static Image boardBackground;
	/** active point */
	private byte selectedPoint = -1;
	/** previous active point */
	private byte previousPoint = -1;
	/** hint point */
	private byte hintPoint = -1;
	/** repaint board */
	private boolean needsRedraw;
	/** board canvas instance */
	private static BackgammonCanvas instance;
	/** offcreen image */
	private static Image offscreen;
	/** dice centres */
	private static int[][] diceCenters;
	/** timer angle length */
	private short arcAngle = -1;
	/** offset of the board from the left */
	private static int boardOffset;
	/** vertical orientation */
	private static boolean isVertical;
	/** last flip mode */
	private static byte flipMode;
	/** bounds rect */
	private static int[] bearOffRect;
	/** bar rect */
	private static int[] barRect;
	/** size of a die */
	private static int dieFaceSize;
	/** screen height */
	private static short screenHeight;
	/** screen width */
	private static short screenWidth;
	/** position of timer */
	private static int[] timerRect;
	/** size(diameter) of timer */
	private static int timerSize;
	/** count font*/
	private static final Font countFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** message string to show when painting */
	private static String message;
	/** message should align left */
	private static boolean messageLeft = false;
	/** delayed show */
	private static boolean messageHidden;
	/** board theme */
	private static BoardStyle theme;
	/** animated checker position */
	private static int animX = -1, animY;
	/** animating side */
	private static byte movingSide;
	/** source point of the animated move */
	private static byte movingValue;
	/** show pip counts */
	private static boolean showPip;
	/** overlay image */
	private static Image overlayImage;
	/** overlay image */
	private static int overlayX, overlayY;
	private static short lastArcAngle;
	public int[] graphData;

	/** initialize backammon canvas */
	static {
		// The instance is created and laid out when the class loads, so the static helpers can use
		// it from the start.
		pointX = new int[24];
		// create board canvas instance
		instance = new BackgammonCanvas();
		// calculate size
		instance.layout();
	}

	/**
	 * Returns the shared canvas instance
	 * @return the backgammon canvas
	 */
	public static BackgammonCanvas getInstance() {
		return instance;
	}

	/**
	 * Create a rectangle for the given parameters
	 * @return flipped on a 90 degree angle only if vertical is specified or just a normal rectangle
	 */
	private static int []makeRect(int x, int y, int width, int height) {
		if(isVertical) {
			// Swaps the axes, so layout code written for the horizontal board also yields screen
			// rectangles for the vertical board.
			return new int[]{y, x, height, width};
		}
		return new int[]{x, y, width, height};
	}

	/**
	 * Simple helper method to create a flipped point
	 * @return a new pair of points
	 */
	private static int []makePoint(int x, int y) {
		if(isVertical) {
			return new int[]{y, x};
		}
		return new int[]{x, y};
	}

	/**
	 * Sets the correct frame and positions of the game board
	 */
	private void layout() {
		// grab current theme
		theme = Obmevex.getTheme();
		// adjust border size based on width
		margin = Obmevex.getTheme().hasPalette ? getWidth() / 20 : 0;
		// portions to rotate (or not)
		if(Obmevex.vertical) {
			boardWidth = getWidth();
			boardHeight = getHeight();
		} else {
			boardWidth = getHeight();
			boardHeight = getWidth();
		}
		isVertical = Obmevex.vertical;
		flipMode = Obmevex.flip;
		showPip = Obmevex.showPip;
		screenHeight = (short) getHeight();
		screenWidth = (short) getWidth();
		// Point columns are laid out along boardHeight: 12 point columns, the bar and the bear-off
		// tray share 14 cells. For example boardHeight 320 with margin 16 gives (320 - 32) / 14 =
		// 20 pixels per cell.
		cellSize = (byte) ((boardHeight - 2 * margin) / 14);

		if(Obmevex.showPip) {
			if(isVertical) {
				boardHeight -= (cellSize + 2);
				pipY = boardHeight - margin;
			} else {
				boardWidth -= (cellSize + 2);
				pipY = screenHeight - margin - cellSize - 2;
			}
			// this is adjusted once to keep all calculation in order
			cellSize = (byte) ((boardHeight - 2 * margin) / 14);
		}
		// checker size based on the smaller board side
		pieceSize = (byte) ((Math.min(boardHeight, boardWidth) - 2 * margin) / 14);
		// 1/4 of a checker width
		stackSize = (byte) (pieceSize >> 2);

		timerSize = cellSize * 2;

		// 1 1/2 piece size
		dieFaceSize = pieceSize + (pieceSize >> 1);
		// Rounds the die face up to a multiple of 5, so the pip size dieFaceSize / 5 divides
		// it evenly. For example pieceSize 12 gives 18, which becomes 20 with pips of 4.
		while((dieFaceSize % 5) > 0) {
			dieFaceSize++;
		}
		// Flip modes 1 and 3 put the bear-off tray at the left edge, and the other modes put it
		// right of the 13 cells. Its width is whatever boardHeight remains after 13 cells and both
		// margins.
		bearOffRect = makeRect(flipMode == Obmevex.UPPER_LEFT || flipMode == Obmevex.LOWER_LEFT ? margin : 13 * cellSize + margin, margin, boardHeight - 13 * cellSize - 2 * margin, boardWidth
				- 2 * margin);

		// adjust board for offset
		boardOffset = (flipMode == Obmevex.UPPER_LEFT || flipMode == Obmevex.LOWER_LEFT ? boardHeight - 13 * cellSize - 2 * margin : 0);
		// bar rectangle
		barRect = makeRect(margin + cellSize * 6 + boardOffset, margin, cellSize, boardWidth - 2 * margin);
		// timer position
		timerRect = makePoint(margin + cellSize * 6 + boardOffset, (boardWidth - cellSize) >> 1);
		// dice centers
		diceCenters = new int[][] {
				makePoint(margin + cellSize * 3 + boardOffset, (boardWidth) >> 1),
				makePoint(margin + cellSize * 10 + boardOffset, (boardWidth) >> 1)
		};
		// calculate offsets
		for(int i = 0; i < 6; i++) {
			// Columns 0 to 5 sit left of the bar and the next six skip cell 6, which is the bar.
			// pointX therefore holds 12 column offsets, reused for the upper and the lower row.
			pointX[i] = margin + cellSize * i + boardOffset;
			pointX[i + 6] = margin + cellSize * (i + 7) + boardOffset;
		}
		// get a bevel length based on boardWidth and cellSize (all needs to be signed integers
		bevelOffsets = new int[(cellSize >> 1) + 1];
		// height of a point triangle
		int cellMultiplicator = (2 * boardWidth / 6);
		// create bezel offsets as a pyramid
		for(int i = 0; i < (cellSize >> 1) + 1; i++) {
			// Each column of a point triangle gets a height that grows linearly from 0 at its
			// outer edge. With boardWidth 240 and cellSize 20, cellMultiplicator is 80 and entry i
			// is 8 * i, so entry 10 is 80.
			bevelOffsets[i] = cellMultiplicator * i * 2 / cellSize;
		}
		// The offscreen image is recreated at the current size, because paintBoard and
		// drawMovingChecker both draw through it.
		offscreen = Image.createImage(getWidth(), getHeight());
		renderBoard();
	}

	/**
	 * draws a die face centered at the given position
	 */
	private void drawDie(Graphics g, int cx, int cy, int quantity, boolean dice) {
		// upper left corner
		int x = cx - (dieFaceSize >> 1);
		int y = cy - (dieFaceSize >> 1);
		int radius = dieFaceSize / 5;
		int middle = (dieFaceSize - radius) / 2;
		int bottom = dieFaceSize - radius - 2;
		g.setColor(Obmevex.getTheme().lightColors[dice ? 2 : highlightSide == 1 ? 1 : 0]);
		g.fillRect(x, y, dieFaceSize, dieFaceSize);
		g.setColor(Obmevex.getTheme().darkColors[dice ? 2 : highlightSide == 1 ? 1 : 0]);
		g.drawRect(x, y, dieFaceSize - 1, dieFaceSize - 1);
		if(quantity % 2 == 1) {
			g.fillRect(x + middle, y + middle, radius, radius);
		}
		if(quantity != 1) {
			g.fillRect(x + 2, y + 2, radius, radius);
			g.fillRect(x + bottom, y + bottom, radius, radius);
		}
		if(quantity >= 4) {
			g.fillRect(x + bottom, y + 2, radius, radius);
			g.fillRect(x + 2, y + bottom, radius, radius);
		}
		if(quantity == 6 && !isVertical) {
			g.fillRect(x + 2, y + middle, radius, radius);
			g.fillRect(x + bottom, y + middle, radius, radius);
		} else if(quantity == 6 && isVertical) {
			g.fillRect(x + middle, y + 2, radius, radius);
			g.fillRect(x + middle, y + bottom, radius, radius);
		}
	}

	/**
	 * draws a checker at the current position
	 * @param g graphics
	 * @param x position
	 * @param y position
	 * @param colors colors for the checker
	 */
	private static void drawChecker(Graphics g, int x, int y, int []colors) {
		// draw piece
		g.setColor(colors[0]);
		g.fillArc(x, y, cellSize, pieceSize, 0, 360);
		// draw border
		if(colors.length > 1 && colors[0] != colors[1]) {
			g.setColor(colors[1]);
			g.drawArc(x, y, cellSize, pieceSize, 0, 360);
		}
	}

	/**
	 * draws the checkers of a point
	 * @param g graphics
	 * @param point point
	 */
	private void drawPoint(Graphics g, int point) {
		// nothing to draw without a point
		if(point == -1) {
			return;
		}
		// Index 0 is drawn as point 25 seen from the opposite direction, so the same loop covers
		// both players' bar checkers.
		int dir = point == 0 ? 1 : -1;
		int pt = point == 0 ? 25 : point;
		int count;
		if((count = board.getPoint(dir, pt)) == 0) {
			return;
		}
		int abs = Math.abs(count);
		// The selected point draws its checkers in a single colour, so drawChecker skips the border.
		// touchOnly devices do not mark the selection this way.
		int []colors = point == selectedPoint && !Obmevex.touchOnly ? new int[]{theme.selectedColor} : (count < 0 ? theme.firstSideColors :
			theme.secondSideColors);
		// go through correct point
		for(int k = 0; k < abs; k++) {
			// compute checker position based in spacing
			int []position = checkerPosition(board, dir, pt, k, abs);
			// stop when the first checker lies outside the clip
			if(k == 0 && (g.getClipX() > position[0] + cellSize || g.getClipX() + g.getClipWidth() < position[0] || g.getClipY() > position[1] + cellSize || g
					.getClipY() + g.getClipHeight() < position[1])) {
				return;
			}
			// draw pip
			drawChecker(g, position[0], position[1], colors);
		}
	}

	/**
	 * draws a background using the theme
	 */
	private void drawThemeBackground(BoardStyle theme) {
		Graphics g = boardBackground.getGraphics();
		try {
			// get the images
			Image dead = Image.createImage(theme.backgroundImage);
			Image whitePoint = Image.createImage(theme.evenPointImage);
			Image blackPoint = Image.createImage(theme.oddPointImage);
			int deadWidth = dead.getWidth();
			int deadHeight = dead.getHeight();
			for(int i = 0; i < getWidth(); i += deadWidth) {
				for(int j = 0; j < getHeight(); j += deadHeight) {
					// draw the image tiling as a background
					g.drawImage(dead, i, j, Graphics.TOP | Graphics.LEFT);
				}
			}
			// draw all points
			for(int i = 1; i <= 24; i++) {
				// draw points
				drawPointTriangles(g, i, 0, i % 2 == 0 ? whitePoint : blackPoint);
			}
			// reset the clip
			g.setClip(0, 0, getWidth(), getHeight());
		} catch(IOException e) {
			// missing images leave the background unfinished
		}
	}

	/**
	 * renders board background to alternative, off-screen image
	 */
	private void renderBoard() {
		BoardStyle theme = Obmevex.getTheme();
		// create an image
		boardBackground = Image.createImage(screenWidth, screenHeight);
		Graphics g = boardBackground.getGraphics();
		// draw parts of the game
		if(theme.backgroundImage != null && theme.backgroundImage.length() > 0) {
			// draw parts of the game
			drawThemeBackground(theme);
		} else {
			// create point color
			g.setColor(theme.boardColor);
			// fill frame
			g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
			// draw all points
			for(int i = 1; i <= 24; i++) {
				// draw points
				drawPointTriangles(g, i, i % 2 == 0 ? theme.evenPointColor : theme.oddPointColor, null);
			}
		}
		// frame background
		g.setColor(theme.outlineColor);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		drawFrame(g);
		// boundaries are always empty space
		g.setColor(theme.outlineColor);
		g.drawRect(bearOffRect[0], bearOffRect[1], bearOffRect[2], bearOffRect[3]);
		g.drawRect(barRect[0], barRect[1], barRect[2], barRect[3]);
	}

	/**
	 * Draws frame around board
	 */
	private static void drawFrame(final Graphics g) {
		// draw frame
		if(margin > 0) {
			int t = Obmevex.getTheme().palette.length - 1;
			for(int i = 0; i < margin; i++) {
				// draw rectangle
				g.setColor(Obmevex.getTheme().palette[t - i * t / (margin - 1)]);
				g.drawLine(i, i, screenWidth - i, i);
				g.drawLine(i, screenHeight - i, screenWidth - i, screenHeight - i);
				g.drawLine(i, i, i, screenHeight - i);
				g.drawLine(screenWidth - i, i, screenWidth - i, screenHeight - i);
			}
		}
	}

	/**
	 * draw a triangle at given position
	 * @param g graphics
	 * @param point point
	 * @param color line color, used when no image is given
	 * @param image image to tile the triangle with, or null
	 */
	private static void drawPointTriangles(Graphics g, int point, int color, Image image) {
		// y1 and y2 > position of each triangle
		int y1 = (point <= 12 ? boardWidth - margin - 1 : margin + 1);
		int x1 = pointX[point > 12 ? point - 13 : 12 - point];
		int x2 = x1 + cellSize;
		// bevel routines
		for(int j = 0; j < (cellSize >> 1) + 1; j++) {
			// the sign indicates whether or not this is drawn upwards or downwards
			int dir = bevelOffsets[j];
			if(point <= 12) {
				dir = -dir;
			}
			int height = Math.abs(dir);
			if(image != null) {
				// The clip covers one column of the triangle, from the baseline to its height, and
				// narrows by one pixel on each side as j grows, so the tiled image takes a
				// triangle shape.
				int start = Math.min(y1 + dir, y1);
				// figure out how much
				if(Obmevex.vertical) {
					g.setClip(boardWidth - start - height, x1 + j, height, cellSize - 2 * j + 1);
				} else {
					g.setClip(x1 + j, start, cellSize - 2 * j + 1, height);
				}
				// decide on the increment
				int thumnailWidth = isVertical ? image.getWidth() : image.getHeight();
				int thumnailHeight = isVertical ? image.getHeight() : image.getWidth();
				// draw the image tiling as a background
				for(int i = 0; i < height; i += thumnailWidth) {
					// Tiles are snapped to multiples of the image size, so neighbouring columns
					// line up and the texture looks continuous.
					int oi = (x1 + j) / thumnailHeight * thumnailHeight, ii = (x2 - j) / thumnailHeight * thumnailHeight;
					int a = (dir < 0) ? (y1 + dir + i) : (i + margin);
					// draw two images per line
					if(Obmevex.vertical) {
						// mirrored from the opposite edge, as the lines are
						g.drawImage(image, boardWidth - a, oi, Graphics.TOP | Graphics.RIGHT);
						g.drawImage(image, boardWidth - a, ii, Graphics.TOP | Graphics.RIGHT);
					} else {
						g.drawImage(image, oi, a, Graphics.TOP | Graphics.LEFT);
						g.drawImage(image, ii, a, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				// decide whether this should be flipped
				g.setColor(color);
				if(isVertical) {
					// On a vertical board the line runs along the x axis, measured from the
					// opposite edge.
					g.drawLine(boardWidth - y1, x1 + j, boardWidth - (y1 + dir), x1 + j);
					g.drawLine(boardWidth - y1, x2 - j, boardWidth - (y1 + dir), x2 - j);
				} else {
					g.drawLine(x1 + j, y1, x1 + j, y1 + dir);
					g.drawLine(x2 - j, y1, x2 - j, y1 + dir);
				}
			}
		}
	}

	/** Draws a graph */
	private final void drawGraph(Graphics g) {
		// return when no graph data exists
		if(graphData == null) {
			return;
		}
		// fill rectangle in
		g.setColor(0x00ffffff);
		// fill rectangle in
		g.fillRoundRect(0, 0, getWidth(), getHeight(), 3, 3);
		g.setColor(0x00888888);
		g.drawLine(5, getHeight() >> 1, getWidth() - 5, getHeight() >> 1);
		g.drawLine(5, 5, 5, getHeight() - 5);
		g.setColor(0);
		int graphLength = FixedMath.fromInt(getHeight() - 10);
		int center = FixedMath.divFix(FixedMath.ONE, FixedMath.TWO);
		// get first data point
		int oldX = 5;
		// Samples are fixed point with one half as the centre line. A sample of 0.5 lands on the
		// horizontal axis, and 0 or 1 land half the graph height below or above it.
		int oldY = (getHeight() >> 1) - FixedMath.toInt(FixedMath.mulFix(graphData[0] - center, graphLength));
		// draw line for each sample
		for(int i = 1; i < graphData.length; i++) {
			int x = ((getWidth() - 10) * i) / (graphData.length - 1) + 5;
			int y = (getHeight() >> 1) - FixedMath.toInt(FixedMath.mulFix(graphData[i] - center, graphLength));
			g.drawLine(oldX, oldY, x, y);
			oldX = x;
			oldY = y;
		}
		// The graph is shown for one full paint only. The next full repaint draws the board again.
		graphData = null;
	}

	/** Draws a message on the board */
	private final void drawMessage(Graphics g) {
		// return when no message exists
		if(message == null) {
			return;
		}
		// show message
		Font f = Font.getDefaultFont();
		String rest = new String(message);
		Vector split = new Vector();
		int maxString = 0;
		while(rest.length() > 0) {
			// this can be multiline
			if(f.stringWidth(rest) >= getWidth() - 10 || rest.indexOf('\n') != -1) {
				// strip ending line breaks
				if(rest.charAt(rest.length() - 1) == '\n') {
					rest = rest.substring(0, rest.length() - 1);
				}
				// first line break or last space
				int l = rest.lastIndexOf(' ');
				int np = rest.indexOf('\n');
				if(np >= 0) {
					l = np;
				}
				// a line without a break or space is kept whole
				if(l < 0) {
					l = rest.length();
				}
				// shift until the text reaches the width
				while(f.stringWidth(rest.substring(0, l)) > getWidth() - 10 && rest.lastIndexOf(' ', l - 1) >= 0) {
					l = rest.lastIndexOf(' ', l - 1);
				}
				// save piece
				split.addElement(rest.substring(0, l));
				if(f.stringWidth(rest.substring(0, l)) > maxString) {
					maxString = f.stringWidth(rest.substring(0, l));
				}
				// rest is trimmed
				rest = rest.substring(Math.min(l + 1, rest.length()));
			} else {
				// this is just one line
				if(f.stringWidth(rest) > maxString) {
					maxString = f.stringWidth(rest);
				}
				split.addElement(rest);
				rest = new String();
			}
		}
		// draw text
		g.setFont(f);
		// fill rectangle in
		g.setColor(0x00ffffff);
		// calculate position
		int x1 = ((getWidth() - maxString) >> 1) - 5;
		int y1 = ((getHeight() - f.getHeight() * split.size()) >> 1) - 2;
		// fill rectangle in
		g.fillRoundRect(x1, y1, maxString + 10, f.getHeight() * split.size() + 4, 3, 3);
		// go through split rest and draw strings depending on side
		g.setColor(0);
		g.drawRoundRect(x1, y1, maxString + 10, f.getHeight() * split.size() + 4, 3, 3);
		for(int m = 0; m < split.size(); m++) {
			// message string
			String s = (String) split.elementAt(m);
			int px = messageLeft ? x1 + 4 : (getWidth() >> 1);
			int a = messageLeft ? (Graphics.LEFT | Graphics.TOP) : (Graphics.HCENTER | Graphics.TOP);
			// Lines are drawn from the vertical centre of the box, each one font height below the
			// last.
			g.drawString(s, px, ((getHeight() - f.getHeight() * split.size()) >> 1) + m * f.getHeight(), a);
		}
	}

	/** draws the timer arc at the centre of the bar */
	private final void drawTimer(Graphics g) {
		g.setColor(theme.timerColor);
		g.fillArc(timerRect[0], timerRect[1], timerSize, timerSize, 90, arcAngle);
		// setTimer compares the next angle with this value, to skip repaints for small changes.
		lastArcAngle = arcAngle;
	}

	/**
	 * Draws a stack for each checker on point 0 of both players.
	 */
	private void drawBorneOff(Graphics g) {
		// process for player 0 and 1
		for(byte i = 0; i < 2; i++) {
			// direction
			boolean flip = i == ((Obmevex.flip & Obmevex.FLIP_UP) >> 1);
			g.setColor(i == 1 ? theme.secondSideColors[0] : theme.firstSideColors[0]);
			// margin at the top of each borne-off stack.
			int marginTop = margin + (matchLength <= 1 ? 1 : 1 + g.getFont().getHeight());
			// if we are flipped add some more space
			if(!flip) {
				marginTop += stackSize;
			}
			// paint number of 'stacks' for each side
			for(byte j = 0; j < Math.abs(board.getPoint(i == 0 ? -1 : 1, 0)); j++) {
				// get y position
				int position = marginTop + j * stackSize + j;
				// paint on the correct side
				if(isVertical) {
					g.fillRect(flip ? position : boardWidth - position - stackSize, bearOffRect[1] + 2, stackSize, cellSize);
				} else {
					g.fillRect(bearOffRect[0] + 2, flip ? boardWidth - position - stackSize : position, cellSize, stackSize);
				}
			}
		}
	}

	/** Resets the layout when canvas has been resized without canvasresize */
	private final void checkResize() {
		// check to set orientation and sizes. Only recompute,
		// if settings have changed or the current graphics object have changed size
		if(getWidth() != screenWidth || getHeight() != screenHeight || Obmevex.vertical != isVertical || Obmevex.flip != flipMode || Obmevex.showPip != showPip) {
			// this can't be done without redrawing the background
			layout();
			needsRedraw = true;
		}
	}

	/**
	 * draw the current board
	 * @param g graphics to paint with
	 * @param fullRedraw repaint board
	 */
	private final void paintBoard(Graphics g, boolean fullRedraw) {
		// make sure resized boards are accounted for
		checkResize();
		// make sure that board is always painted
		if(boardBackground == null) {
			renderBoard();
		}
		// prepare to draw sharp
		if(getWidth() == g.getClipWidth() && getHeight() == g.getClipHeight()) {
			fullRedraw = true;
		}
		// draw moving animation instead
		if(animX != -1) {
			drawMovingChecker(g);
			return;
		} else if(arcAngle != -1) {
			drawTimer(g);
			return;
		}
		// check if the default mode is used
		Graphics b = g;
		// Without platform double buffering, drawing goes to the offscreen image and is copied to
		// the screen at the end, which avoids flicker.
		if(!isDoubleBuffered()) {
			b = offscreen.getGraphics();
			b.setFont(countFont);
			// clip according to graphics
			b.clipRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
		// paint entire board on initial draw
		if(fullRedraw) {
			// paint the graph
			if(graphData != null) {
				drawGraph(b);
				if(!isDoubleBuffered()) {
					g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}
			// draws board with background
			drawBackground(b);
			// draw the hint
			drawHint(b);
			if(board.cubeValue > 1) {
				// paint cube
				drawCube(b);
			}
			// Indices 0 to 25 cover both bars and all 24 points.
			for(int i = 0; i < 26; i++) {
				drawPoint(b, i);
			}
			// draw top and bottom counts
			drawCounts(b);
			// draws the borne-off checkers
			drawBorneOff(b);
			// paint dice over the board
			drawDice(b);
			// overlay message if necessary
			drawMessage(b);
			// draw pips
			drawPipCounts(b);
		} else {
			// draw point
			drawPoint(b, previousPoint);
			drawPoint(b, selectedPoint);
		}
		// draw the buffer
		if(!isDoubleBuffered()) {
			g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * draw background
	 * @param g graphics
	 */
	private static void drawBackground(Graphics g) {
		// paint board
		g.drawImage(boardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		// paint over board
		if(overlayImage != null) {
			g.drawImage(overlayImage, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawHint(Graphics g) {
		// A hint value of 0 or less means no hint.
		if(hintPoint > 0 && Obmevex.showTarget) {
			// draw the hint target
			drawPointTriangles(g, flipPoint(hintPoint), theme.hintColor, null);
		}
	}

	private void drawPipCounts(Graphics g) {
		if(Obmevex.showPip == false) {
			return;
		}
		Point pip = board.getPipCounts();
		// List offsets from the side of board
		g.setColor(Obmevex.getTheme().outlineColor);
		g.drawLine(margin, pipY, getWidth() - margin, pipY);
		// draw pip placeholders
		drawChecker(g, margin + 2, pipY + 1, theme.firstSideColors);
		drawChecker(g, (screenWidth >> 1), pipY + 1, theme.secondSideColors);
		// draw counts
		g.setColor(Obmevex.getTheme().textColor);
		// draw the counts
		g.drawString("" + (pip.positionY + (movingSide == -1 ? movingValue : 0)), margin + 4 + cellSize, pipY + 1,
				Graphics.LEFT | Graphics.TOP);
		g.drawString("" + (pip.positionX + (movingSide == 1 ? movingValue : 0)), (screenWidth >> 1) + cellSize + 2, pipY + 1,
				Graphics.LEFT | Graphics.TOP);
	}

	private void drawDice(Graphics g) {
		if(dice != null) {
			// dieTwo is drawn on the left and dieOne on the right. A die is greyed out once
			// diceUsed passes its index.
			drawDie(g, diceCenters[0][0], diceCenters[0][1], dice.dieTwo, diceUsed > 0);
			drawDie(g, diceCenters[1][0], diceCenters[1][1], dice.dieOne, diceUsed > 1);
		}
	}

	private void drawCounts(Graphics b) {
		boolean flipped = (flipMode & Obmevex.FLIP_UP) > 0;
		if(matchLength > 1) {
			b.setColor(Obmevex.getTheme().textColor);
			if(isVertical) {
				b.drawString(new Integer(flipped ? topCount : bottomCount).toString(), bearOffRect[0] + bearOffRect[2] - 2, bearOffRect[1] + 1, Graphics.RIGHT
						| Graphics.TOP);
				b.drawString(new Integer(flipped ? bottomCount : topCount).toString(), bearOffRect[0] + 2, bearOffRect[1] + 1, Graphics.LEFT | Graphics.TOP);
				b.drawString(new Integer(matchLength).toString(), bearOffRect[0] + (bearOffRect[2] >> 1), bearOffRect[1] + 1, Graphics.LEFT | Graphics.TOP);
			} else {
				b.drawString(new Integer(flipped ? topCount : bottomCount).toString(), bearOffRect[0] + 2, bearOffRect[1] + 1, Graphics.LEFT | Graphics.TOP);
				b.drawString(new Integer(flipped ? bottomCount : topCount).toString(), bearOffRect[0] + 2, bearOffRect[1] + bearOffRect[3] - 1, Graphics.LEFT
						| Graphics.BOTTOM);
				b.drawString(new Integer(matchLength).toString(), bearOffRect[0] + 2, bearOffRect[1] + ((bearOffRect[3] - countFont.getHeight()) >> 1),
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void drawCube(Graphics b) {
		// Check if top and bottom are flipped
		boolean flipped = (flipMode & Obmevex.FLIP_UP) > 0;
		// paint single cube
		String str = new Integer(board.cubeValue).toString();
		b.setColor(Obmevex.getTheme().textColor);
		// display the cube
		if(isVertical) {
			int y = 1 + margin;
			// The cube is drawn next to its owner's side. Bit 2 of the flip mode swaps which side
			// that is.
			if((board.turn == 1 && !flipped) || (board.turn == -1 && flipped)) {
				y = boardWidth - margin - 1 - b.getFont().stringWidth(str);
			}
			b.drawString(str, y, barRect[1], Graphics.LEFT | Graphics.TOP);
		} else {
			int y = boardWidth - 1 - margin;
			if((board.turn == 1 && !flipped) || (board.turn == -1 && flipped)) {
				y = 1 + margin + b.getFont().getHeight();
			}
			b.drawString(str, barRect[0] + (cellSize / 2), y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	private void drawMovingChecker(Graphics g) {
		// The frame rendered before the loop sits under the moving checker, so only the checker
		// and the bar stacks are drawn fresh.
		g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
		int []colors = movingSide == 1 ? theme.secondSideColors : theme.firstSideColors;
		// draw piece
		g.setColor(colors[0]);
		g.fillArc(animX, animY, cellSize, pieceSize, 0, 360);
		// draw border
		if(colors[0] != colors[1]) {
			g.setColor(colors[1]);
			g.drawArc(animX, animY, cellSize, pieceSize, 0, 360);
		}
		drawBorneOff(g);
	}

	/**
	 * paints the board
	 * @param g graphics
	 */
	public final void paint(Graphics g) {
		// paint the board
		paintBoard(g, needsRedraw);
		// reset variable
		needsRedraw = false;
	}

	/**
	 * draws a checker(s) at the given point position
	 * @param i point to repaint
	 */
	public final static void repaintPoint(int i) {
		// don't repaint missing point
		if(i == -1) {
			return;
		}
		// flip point from coordinates
		int j = flipPoint(i);
		// repaint this point;
		instance.needsRedraw = true;
		// repaint or return
		if(clipped) {
			// clipped forces full repaints instead of region repaints.
			instance.repaint();
		} else if(j == 0 || j == 25) {
			instance.repaint(barRect[0], barRect[1], barRect[2], barRect[3]);
		} else if(j == 26) {
			instance.repaint(bearOffRect[0], bearOffRect[1], bearOffRect[2], bearOffRect[3]);
		} else if(j > 0) {
			// Maps a point to its column. Points 13 to 24 use columns 0 to 11 from the left, and
			// points 1 to 12 use them in reverse.
			int y = j > 12 ? pointX[j - 13] : pointX[12 - j];
			// vertical or not?
			if(isVertical) {
				instance.repaint(j > 12 ? boardWidth / 2 : 0, y, boardWidth / 2, cellSize);
			} else {
				instance.repaint(y, j > 12 ? 0 : boardWidth / 2, cellSize, boardWidth / 2);
			}
		}
	}

	/**
	 * sets both point and selection and repaints said points
	 * @param pl player
	 * @param position position
	 * @param h hint position
	 */
	public final static void setSelection(int pl, byte position, byte h) {
		// repaint old point
		if(h <= 0) {
			// Values of 0 or less are stored as -1, which repaintPoint and drawPoint treat as no
			// point.
			h = -1;
		}
		// draw point
		repaintPoint(instance.hintPoint);
		repaintPoint(h);
		// set hint and previous point
		instance.hintPoint = h;
		instance.previousPoint = instance.selectedPoint;
		// set current selection
		instance.selectedPoint = (byte) (pl == 1 ? (25 - position) : position);
		// draw current
		if(instance.previousPoint != instance.selectedPoint) {
			repaintPoint(instance.selectedPoint);
			repaintPoint(instance.previousPoint);
		}
	}

	/** repaints the currently selected point. */
	public final static void clearSelection() {
		// repaint old
		instance.previousPoint = instance.selectedPoint;
		repaintPoint(instance.selectedPoint);
		instance.selectedPoint = -1;
		repaintPoint(instance.hintPoint);
		instance.hintPoint = -1;
	}

	/**
	 * repaint a board. used to repaint board while traversing the history
	 * @param board board
	 * @param draw force redraw
	 */
	private void setBoardRedraw(Board board, boolean draw) {
		// set board
		this.board = board;
		// redraw the whole board
		needsRedraw = true;
		// draw board
		repaint();
		// forcibly paint board
		if(draw) {
			serviceRepaints();
		}
	}

	/**
	 * @param b board to be set
	 */
	public final void setBoard(Board b) {
		setBoardRedraw(b, true);
	}

	/**
	 * set dice used for graphics to determine when to show played dice
	 * @param used number of dice used
	 */
	public final void setDiceUsed(int used) {
		diceUsed = used;
		// add doubles
		if(dice != null && dice.dieTwo == dice.dieOne) {
			// With doubles each die stands for two moves, so the count is halved to match the two
			// dice drawn.
			diceUsed /= 2;
		}
		// redraw board
		redraw();
	}

	/**
	 * draws the timer arc at the centre of the bar
	 * @param percent elapsed percentage, or -1 to hide the timer
	 */
	public final static void setTimer(byte percent) {
		if(percent == -1) {
			instance.arcAngle = -1;
			instance.repaint();
		} else {
			// The arc runs clockwise from 12 o'clock. For example 25 percent gives -90 degrees.
			instance.arcAngle = (short) (-360 * percent / 100);
		}
		// only draw when the angle has changed enough
		if(instance.arcAngle < lastArcAngle - 20 || instance.arcAngle > lastArcAngle || instance.arcAngle == -1) {
			// size of arc
			if(clipped) {
				instance.repaint();
			} else {
				instance.repaint(timerRect[0], timerRect[1], timerSize, timerSize);
			}
			instance.serviceRepaints();
		}
	}

	private static BackgammonGame listener;

	/**
	 * @param g backgammon
	 */
	public final static void setListener(BackgammonGame g) {
		listener = g;
	}

	/** handles touch input on the board */
	public final void pointerPressed(int topX, int topY) {
		// rotate coordinates
		int x = topX, y = topY;
		if(isVertical) {
			x = topY;
			y = topX;
		}
		// return if no listener is attached
		if(listener == null) {
			return;
		}
		int h = (dieFaceSize >> 1);
		// dice pressed
		if((Math.abs(diceCenters[0][0] - topX) < h && Math.abs(diceCenters[0][1] - topY) < h)
				|| (Math.abs(diceCenters[1][0] - topX) < h && Math.abs(diceCenters[1][1] - topY) < h)) {
			listener.onPointPressed((byte) -1);
			return;
		}
		// handle off button presses
		if(topX > bearOffRect[0] && topX < (bearOffRect[0] + bearOffRect[2]) && topY > bearOffRect[1] && topY < (bearOffRect[3] + bearOffRect[1])) {
			listener.onPointPressed((byte) 26);
			return;
		}
		// calculate a number from 0 - 12
		// 6 is the bar, 0 - 5 and 7 - 12 are the point columns
		int draw = ((x - margin - boardOffset) / cellSize);
		// alter bits when flipped
		if((flipMode & Obmevex.FLIP_LEFT) != 0) {
			draw = 12 - draw;
		}
		if((flipMode & Obmevex.FLIP_UP) != 0) {
			// alter direction when flipped
			y = boardWidth - y;
		}
		// inside the board
		if(y >= margin && y <= boardWidth - margin && draw >= 0 && draw <= 12) {
			if(draw == 6) {
				listener.onPointPressed((byte) 0);
				return;
			}
			// upper or lower half
			if(isVertical ? y > boardWidth >> 1 : y < boardWidth >> 1) // on top
			{
				// Upper-half columns map to points 13 to 24, and lower-half columns map to points
				// 12 down to 1.
				listener.onPointPressed((byte) ((draw > 6 ? draw - 1 : draw) + 13));
			} else
			{
				listener.onPointPressed((byte) (12 - (draw > 6 ? draw - 1 : draw)));
			}
		}
	}

	/* keeps the message on the board until a timer clears it */
	public final static void startMessageTimer(Canvas canvas) {
		// a timed message is not handed out by getMessage, so it is never shown again later
		messageHidden = true;
		// RepaintTask clears the message after 3000 milliseconds. Each call starts its
		// own Timer thread.
		new Timer().schedule(new RepaintTask(canvas), 3000);
	}

	/*
	 * Sets the message to be displayed by backgammon canvas
	 */
	public final static void showMessage(String msg) {
		showMessageText(msg, false);
	}

	/*
	 * Returns the message to be displayed by backgammon canvas
	 */
	public final static String getMessage() {
		if(messageHidden == false) {
			return message;
		}
		return null;
	}

	/*
	 * Sets the message to be displayed by backgammon canvas with the given alignment
	 */
	public final static void showMessageText(String msg, boolean left) {
		// message is visible again
		messageHidden = false;
		// and ensure, that message times don't conflict
		RepaintTask.cancelCurrent();
		// set left alignment for message
		messageLeft = left;
		message = msg;
		// set repaint
		instance.needsRedraw = true;
		// repaint canvas
		instance.repaint();
	}

	/*
	 * Returns the board position based on rotation
	 * @param pos board point
	 * @return required point
	 */
	private final static int flipPoint(int pos) {
		// The bars, 0 and 25, keep their place under every flip mode.
		if(pos != 0 && pos != 25) {
			switch(flipMode) {
			case Obmevex.UPPER_LEFT:
				// Mode 3 swaps the two halves, so point 1 becomes 13 and point 13 becomes 1.
				return pos > 12 ? pos - 12 : (pos + 12);
			case Obmevex.UPPER_RIGHT:
				return 25 - pos;
			case Obmevex.LOWER_LEFT:
				// Mode 1 mirrors each half in place, so point 1 becomes 12 and point 13 becomes
				// 24.
				return pos > 12 ? (37 - pos) : 13 - pos;
			default:
				return pos;
			}
		}
		return pos;
	}

	/**
	 * returns the position for the checker
	 * @param board board
	 * @param plr player
	 * @param position point
	 * @param i checker index
	 * @param c number of checkers on the point
	 * @return new x and y positions for this checker
	 */
	private final static int[] checkerPosition(Board board, int plr, int position, int i, int c) {
		// get containing bounds
		int x = 0, y = 0;
		boolean top = false, left = false;
		boolean rightTop = (flipMode & Obmevex.FLIP_UP) > 0;
		// screen dependent
		byte offset = (byte) (((pieceSize * c) > (instance.getHeight() >> 1) - margin ? (instance.getHeight() - pieceSize - margin) / (c << 1) : pieceSize));
		// reverse ways
		if(position > 0 && position < 25) {
			// Player 1's points are mirrored into the shared 1 to 24 numbering before any flip is
			// applied.
			position = plr == 1 ? 25 - position : position;
		}

		// take it from a flipped position
		position = flipPoint(position);

		// lower half
		if(position <= 12) {
			// negative offset needed
			x = boardWidth - 1 - pieceSize - margin;
			left = false;
		} else {
			x = 1 + margin;
			left = true;
		}
		if(position == 25) {
			// point in the middle
			if((rightTop && plr == 1) || (!rightTop && plr == -1)) {
				x = 1 + margin;
				left = true;
			} else if((rightTop && plr == -1) || (!rightTop && plr == 1)) {
				x = boardWidth - 1 - pieceSize - margin;
				left = false;
			}
			y = barRect[isVertical ? 1 : 0];
			// make room for the cube on the correct side
			if(board.cubeValue > 1 && board.turn != plr) {
				// Leaves room for the cube label on the side where it is drawn.
				x += (left ? 1 : -1) * (countFont.getHeight() + 1);
			}
		} else if(position == 0) {
			// reverse directions
			if((rightTop && plr == -1) || (!rightTop && plr == 1)) {
				x = 1 + margin;
			} else if((rightTop && plr == 1) || (!rightTop && plr == -1)) {
				x = boardWidth - 1 - pieceSize - margin;
			}
			y = bearOffRect[isVertical ? 1 : 0];
			// reset position
			i = 0;
		} else {
			// set offsets in board
			if(position <= 12) {
				y = pointX[12 - position];
			} else {
				y = pointX[position - 13];
			}
		}
		// left side of board
		x += i * (left ? offset : -offset);
		// return point with height
		if(isVertical) {
			return new int[] {
					boardWidth - x - pieceSize, y
			};
		}
		// return point with width
		return new int[] {
				y, x
		};
	}

	/**
	 * animates the move
	 * @param src source board
	 * @param move move
	 * @param update displayed board will be updated
	 */
	public final void animateMove(Board src, Action move, boolean update) {
		// set moving side
		movingSide = (byte) (move.player);
		// return maximum number of moves
		int amount = move.firstFreeSlot();
		// backup backgammon board
		Board a = board;
		// create a copy of the source board where the move is executed
		Board b = src.copy();
		// go through all moves
		for(int m = 0; m < amount; m++) {
			int fromPos = move.fromPoints[m];
			int toPos = move.toPoints[m];
			// save source point of the move
			movingValue = move.fromPoints[m];
			// clear point
			b.setPoint(movingSide, fromPos, b.getPoint(movingSide, fromPos) - movingSide);
			// paint board with highlight
			setBoardRedraw(b, false);
			// draw the new board
			instance.paintBoard(offscreen.getGraphics(), true);
			// paint board and current num of chips at from position
			int fromT = Math.abs(b.getPoint(movingSide, fromPos));
			int toT = Math.abs(b.getPoint(movingSide, toPos));
			// get positions and target
			// vertical or not?
			int[] p1 = checkerPosition(b, movingSide, fromPos, fromT, fromT);
			// A lone opposing checker on the target is about to be hit, so the mover lands in slot
			// 0.
			int[] p2 = checkerPosition(b, movingSide, toPos, b.getPoint(movingSide, toPos) == -movingSide ? 0 : toT, toT);
			// exchange coordinates if vertical
			boolean vertical = Math.abs(p1[0] - p2[0]) > Math.abs(p1[1] - p2[1]) ? true : false;
			animX = p1[0];
			animY = p1[1];
			// coordinates are flipped
			int a1 = (vertical) ? 0 : 1;
			int a2 = (vertical) ? 1 : 0;
			// calculate parabola
			int x = p1[a1];
			while(x != p2[a1]) {
				int oldX = animX - 1;
				int oldY = animY - 1;
				// calculate new point
				x += (p2[a1] > p1[a1] ? 2 : -2);
				// fix rounding errors
				if(Math.abs(x - p2[a1]) == 1) {
					x = p2[a1];
				}
				// update position
				animY = p1[a2] + ((p1[a2] - p2[a2]) * (x * x - p1[a1] * p1[a1]))
						/ (p1[a1] * p1[a1] - p2[a1] * p2[a1]);
				animX = x;
				// flip coordinates again
				if(!vertical) {
					animX = animY;
					animY = x;
				}
				// measure how quickly the animation will be done
				long start = System.currentTimeMillis();
				// The repaint area joins the old and the new checker position with a 3 pixel
				// border. The last two values are end coordinates, not sizes.
				instance.repaint(Math.max(Math.min(animX - 1, oldX), 0), Math.max(Math.min(animY - 1, oldY), 0), Math.max(animX - 1, oldX) + cellSize + 3,
						Math.max(animY - 1, oldY) + cellSize + 3);
				// call repaint to repaint immidetly
				instance.serviceRepaints();
				// calculate time it took to draw the point and compensate by delaying the drawing a
				// little more
				// Show move replays at the slow speed when animation is off
				long d = (250 / Math.max(Obmevex.animation, Obmevex.ANIMATION_SLOW)) / cellSize;
				try {
					Thread.sleep(d - (System.currentTimeMillis() - start));
				} catch(Exception e) {
					// ignore
				}
			}
			// clear drawing
			animX = -1;
			// hit my opponent
			if(b.getPoint(movingSide, toPos) == -movingSide) {
				// clear point shifting only
				b.setPoint(movingSide, toPos, 0); // clear point
				b.setPoint(-movingSide, 25, b.getPoint(-movingSide, 25) - movingSide);// move point to bar
			}
			b.setPoint(movingSide, toPos, b.getPoint(movingSide, toPos) + movingSide);
		}
		// apply the result to the displayed board
		if(update) {
			// The moves were played on a copy. The displayed board changes only if the caller asks
			// for it.
			a.copyFrom(b);
		}
		// restore board and redraw
		setBoardRedraw(a, false);
		// set moving side to 0
		movingSide = 0;
	}

	/**
	 * <p>setDice.</p>
	 *
	 * @param dice dice to show, or null
	 */
	public final void setDice(Dice dice) {
		this.dice = dice;
		if(dice == null) {
			needsRedraw = true;
			return;
		}
		// set dice to 0 (all dice available)
		setDiceUsed(0);
	}

	/**
	 * sets which side is active
	 * @param active side
	 */
	public final void setHighlight(int active) {
		highlightSide = active;
		// redraw only when dice are set
		if(dice != null) {
			needsRedraw = true;
			repaint();
		}
	}

	/**
	 * redraw the board
	 */
	public final void redraw() {
		needsRedraw = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * sets counts and redraws this board
	 *
	 * @param top
	 * @param bottom
	 */
	public final void setCounts(int top, int bottom, int matchLength) {
		topCount = top;
		bottomCount = bottom;
		this.matchLength = matchLength;
		redraw();
	}

	/**
	 * Shows the various dice permutations
	 * @param list list of dice permutations
	 */
	public final void setPreview(Vector list) {
		// nothing had been passed
		if(list == null) {
			// Clearing the preview also clears any message being shown.
			message = null;
		} else {
			// create message
			StringBuffer preview = new StringBuffer(Localizer.translate("Preview dice")).append('\n');
			// all possible variations
			for(int i = 0; i < list.size(); i++) {
				// get they containing dice
				Dice dice = (Dice) list.elementAt(i);
				// add variation
				preview.append(i + 1).append(")  ").append(dice.dieTwo).append(" - ").append(dice.dieOne).append('\n');
			}
			// set as message
			message = preview.toString();
		}
		// show the message
		repaint();
		serviceRepaints();
	}

	/**
	 * <p>Recomputes the layout and drops the background image, which is rendered again on the next paint.</p>
	 */
	public static void reset() {
		getInstance().layout();
		// drop the background
		boardBackground = null;
	}
}
