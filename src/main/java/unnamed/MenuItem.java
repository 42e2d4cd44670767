package unnamed;

import obmevex.Obmevex;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** This is a menu list item. 
 * It can draw and handle keys and pointers for its item. */
public final class MenuItem implements Painter, CommandListener{
	private String _str;
	private boolean _enabled;
	public int _actionId;
	private static class CommandGroups{
		public static final int SIMPLE=0;
		public static final int NUMERIC=1;
		public static final int CHOICE_CHANGE=2;
	}
	private int _commandGroup=CommandGroups.SIMPLE;
	// these are shared for all menu items
	private static Command _select;
	private static Command _decrease;
	private static Command _increase;
	private static Command _change;
	private static Font _fontBold;
	private static Font _fontPlain;
	static{
		initCommands(null);
	}
	private static int _textX=40;
	private static int _defaultActionId=-1;
	private static int _listTop;
	private static final MenuItem _instance=new MenuItem(null,false,0);
	private static int _enabledCount;
	private static int _currentCommandGroup=-1;
	private static int _textHeight;
	private static Vector _items=new Vector();
	private static int _cursor=0;
	private static MenuItem _cursorItem;

	public MenuItem(String str,boolean enabled,int actionId){
		_str=str;
		_enabled=enabled;
		_actionId=actionId;
	}
	
	/**
	 * Creates a menu item with default commands.
	 * @param str the item label
	 * @param actionId the action id
	 * @param commandGroup one of CommandGroups
	 */
	public MenuItem(String str, int actionId, int commandGroup) {
		this(str,true,actionId);
		_commandGroup=commandGroup;
	}

	/**
	 * Creates a menu item whose action id is also used as the default action.
	 * @param str label
	 * @param defaultactionId id
	 */
	public MenuItem(String str, int defaultactionId) {
		this(str,true,defaultactionId);
		_defaultActionId=defaultactionId;
	}

	/** Removes all items from the menu and resets the cursor and the default action. */
	public static final void clearItems(){
		_items.removeAllElements();
		_cursor=0;
		_enabledCount=0;
		_defaultActionId=-1;
	}
	/** Add menu item. Use clearItems to remove items added by this method. */
	public static final void addItem(MenuItem mi){
		_items.addElement(mi);
		if(mi._enabled)
			_enabledCount++;
	}
	public static final void drawItems(Graphics g){
		int y=_listTop;
		int enabledCtr=0;
		for (int i=0;i<_items.size();i++){
			MenuItem mi=(MenuItem)_items.elementAt(i);
			// The cursor counts enabled items only, so the highlighted row is the cursor-th
			// enabled item; disabled rows are drawn plain and skipped by the counter.
			if(enabledCtr==_cursor && mi._enabled){
				g.setFont(_fontBold);
				g.setColor(0xffff3c);
				_cursorItem=mi;
			}else{
				g.setFont(_fontPlain);
				g.setColor(0x000000);
			}
			if(mi._enabled)
				enabledCtr++;
			g.drawString(mi._str,_textX,y,Graphics.LEFT|Graphics.TOP);
			y+=_textHeight;
		}
		// let the menu handle the canvas input
		BoardCanvas.setInputHandler(_instance);
		// can be null so be careful
		Canvas c=(Canvas)Obmevex.getDisplay().getCurrent();
		// The cursor item is set only while drawing, so this needs at least one enabled item at or
		// after the cursor, or the previous frame's item is used.
		applyCommands(c,_cursorItem._commandGroup);
	}
	private static void applyCommands(final Canvas c, int commandGroup) {
		// Skips the remove and add when the group is unchanged, so commands are swapped only when
		// the cursor moves to an item of another group; -1 forces a refresh.
		if(_currentCommandGroup!=commandGroup && c!=null){
			// add the commands that we need
			c.removeCommand(_select);
			c.removeCommand(_increase);
			c.removeCommand(_decrease);
			c.removeCommand(_change);
			switch (commandGroup) {
			case CommandGroups.NUMERIC:
				c.addCommand(_increase);
				c.addCommand(_decrease);
				break;
			case CommandGroups.CHOICE_CHANGE:
				c.addCommand(_change);
				break;
			case CommandGroups.SIMPLE:
			default:
				c.addCommand(_select);
				break;
			}
			_currentCommandGroup=commandGroup;
			// The shared instance receives commands for every item, and it acts on whichever item
			// is under the cursor.
			c.setCommandListener(_instance);
		}
	}
	public final void handleKey(int keyCode,Canvas canvas) {
		try{
			Log.pushTrace(this.getClass(),"keyPressed");
			int actionId;
			// UP and DOWN wrap around within the enabled items: from 0 UP goes to _enabledCount-1,
			// and DOWN from the last goes back to 0.
			if(keyCode==Canvas.UP){
				_cursor--;
				if(_cursor<0)
					_cursor=_enabledCount-1;
			}else if(keyCode==Canvas.DOWN){
				_cursor++;
				if(_cursor==_enabledCount)
					_cursor=0;
			}else if(keyCode==-11 && _defaultActionId!=-1){// call the default command here instead
				actionId=_defaultActionId;
				Obmevex.menuAction(actionId,keyCode);
				Log.popTrace(this.getClass(),"keyPressed");
				return;
			}else{
				actionId=_cursorItem._actionId;
				Obmevex.menuAction(actionId,keyCode);
				Log.popTrace(this.getClass(),"keyPressed");
				return;
			}
			// Only cursor moves reach the repaint; the action paths return early.
			canvas.repaint();
			Log.popTrace(this.getClass(),"keyPressed");
		}catch(Throwable e){
			Log.error("test", e);
		}
	}
	public static final void handlePointer(int x, int y, Canvas c) {
		for(int i=0,enabledCtr=-1;i<_items.size();i++){
			MenuItem mi=((MenuItem)_items.elementAt(i));
			if(!mi._enabled)
				continue;
			enabledCtr++;
			// The hit box uses the row index over all items, so disabled rows still take up space,
			// matching drawItems.
			if (x>=_textX && y >= i*_textHeight +_listTop && x<=(_textX+_fontPlain.stringWidth(mi._str))
					     &&	y<=i*_textHeight +_listTop+_fontPlain.getHeight())
			{
				// The cursor counts enabled items only, as drawItems does.
				_cursor=enabledCtr;
				c.repaint();
				Obmevex.menuAction(mi._actionId,Canvas.FIRE);
				return;
			}
		}
	}
	/** Sets the label of the menu item with the given action id. */
	public static final void setItemLabel(int optionId,String label,Canvas c){
		for(int i=0;i<_items.size();i++){
			// Only the first item with this action id is relabelled.
			if(((MenuItem)_items.elementAt(i))._actionId==optionId){
				((MenuItem)_items.elementAt(i))._str=label;
				c.repaint();
				break;
			}
		}
  	}

	/** Called for the select, increase, decrease and change commands.
	 */
	public final void commandAction(Command command, Displayable disp) {
		// Select, increase and change all act like FIRE; every other command, meaning decrease,
		// acts like LEFT.
		if(command==_select || command==_increase || command==_change)
			handleKey(Canvas.FIRE, (Canvas)disp);
		else
			// decrease is handled like the left key
			handleKey(Canvas.LEFT, (Canvas)disp);		
	}

	private static void initFonts(int fontSize) {
		_fontBold=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
		_fontPlain=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		_textHeight=_fontPlain.getHeight();
	}
	/** Omits the use of graphics objects. Initializes the fonts and layout on first use.
	 * @param c the canvas
	 * @return <code>true</code> if the text indent had to be reduced to fit the canvas.
	 */
	public static boolean isIndentReduced(final Canvas c){
		if(_fontBold==null){
			// The list starts below a large bold heading line plus an 8 pixel margin.
			_listTop=8+Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE).getHeight();
			// item rows, plus one with pointer support
			int itemCount=9+(c.hasPointerEvents()?1:0);
			initFonts(Font.SIZE_MEDIUM);
			// check with level string too
			final String testStr = Localizer.translate("Level: ")+Localizer.translate(Localizer.levelNames[0]);
			final int strWidth=_fontPlain.stringWidth(testStr);
			// Either overflowing the height or the level label overflowing the width drops both
			// fonts to small.
			if((_textHeight*(itemCount)+_listTop) > c.getHeight() || (strWidth+_textX)>c.getWidth()){
				initFonts(Font.SIZE_SMALL);
			}
			// if the text still does not fit, reduce the indent
			if(_fontPlain.stringWidth(testStr)+_textX > c.getWidth())
				_textX=5;
		}
		return (5==_textX)?true:false;
	}
	/** 
	 * (Re)initialize the commands. Safe to call more than once.
	 * @param c the canvas to remove the old commands from; may be null
	 */
	public static void initCommands(final Canvas c) {
		if(c!=null){
			c.removeCommand(_select);
			c.removeCommand(_increase);
			c.removeCommand(_decrease);
			c.removeCommand(_change);
		}
		_select=new Command(Localizer.translate("Select"),Command.SCREEN,0);
		_decrease=new Command(Localizer.translate("Decrease"), Command.SCREEN, 1);
		_increase=new Command(Localizer.translate("Increase"), Command.SCREEN, 2);
		_change=new Command(Localizer.translate("Change"), Command.SCREEN, 3);
		// Passing -1 as the group makes applyCommands always install the fresh commands on a
		// non-null canvas.
		applyCommands(c,-1);
	}
}
