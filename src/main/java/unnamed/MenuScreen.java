/*
 * Shows recent log messages in an implicit list where the user can view one entry in full, go
 * back, change the log level or save the log to a file. Saving is a chain of callbacks: the Save
 * command opens a DirectoryList, directoryChosen keeps the path and opens a NameEntryForm, and
 * nameEntered joins path and name and writes the file with a FileSaver. The screen to return to is
 * captured when the list is built, so show() has to be called while that screen is current.
 */
package unnamed;

import obmevex.Obmevex;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuScreen extends List  implements CommandListener, StatusListener, ChatListener{

		private final Command cmdShow = new Command( "Show", Command.SCREEN, 0 );
		private final Command cmdReturn = new Command( "Return", Command.SCREEN, 1 );
		private final Command cmdSave = new Command( "Save", Command.SCREEN, 5);
		private final Command cmdLevelDebug = new Command( "Level debug", Command.SCREEN, 10 );
		private final Command cmdLevelInfo = new Command( "Level info", Command.SCREEN, 11 );
		private final Command cmdLevelWarning = new Command( "Level warning", Command.SCREEN, 12 );
		private final Command cmdLevelSevere = new Command( "Level severe", Command.SCREEN, 13 );
		private final Command cmdNoDebug = new Command( "No debug", Command.SCREEN, 14 );
	
		private Displayable previousDisplay;
		private String logPrefix;
		
		private MenuScreen(Vector messages ){
			super( "Debug", List.IMPLICIT );
			for ( int i = 0; i < messages.size(); i++ ) {
				 append( (String) messages.elementAt( i ), null );
			}
			this.addCommand( cmdShow );
			this.addCommand( cmdReturn );
			this.addCommand( cmdSave );
			this.addCommand( cmdLevelDebug );
			this.addCommand( cmdLevelInfo );
			this.addCommand( cmdLevelWarning );
			this.addCommand( cmdLevelSevere );     
			this.addCommand( cmdNoDebug );                  
			
			this.setCommandListener( this );

			// Read before show() makes this list current, so it holds the screen that was active
			// when show() was called, which cmdReturn later restores.
			previousDisplay = Obmevex.getDisplay().getCurrent();			
		}

		/**
		 * Any other command with priority 10 or more sets the log level to its priority minus 10:
		 * for example, Level warning (12) gives level 2 and No debug (14) gives 4.
		 */
		public final void commandAction( Command c, Displayable d ) {
			// getSelectedIndex() is -1 on an empty list, so Show then does nothing.
			if( c == cmdShow && getSelectedIndex() >= 0 ) {
				Alert alert = new Alert( "", getString( getSelectedIndex() ), null, AlertType.INFO );				
				alert.setTimeout( Alert.FOREVER );
				Obmevex.getDisplay().setCurrent( alert, this );
			} else if( c == cmdReturn ) {
				Obmevex.getDisplay().setCurrent( previousDisplay );
			
			} else if( c == cmdSave ) {
				Obmevex.getDisplay().setCurrent( new DirectoryList( this, false, true ) );
				
				
			} else if (c.getPriority() >=10)  Log.setLevel( c.getPriority() -10 ); // level commands have priorities 10 and up
		}
		 /** shows recent log messages in a list */
		public  static void show(){
		    Obmevex.getDisplay().setCurrent( new MenuScreen( Log.getRecentMessages() ) );
		}
		
		 /**
	     * Remembers the chosen path and asks for the name of the log file.
	     * @param path path to the file
	     * @param debug passed on to the name entry form
	     */
	    public final void directoryChosen( String path, boolean debug ) {
					logPrefix = path;
	                new NameEntryForm( Localizer.translate( "Save" ), Localizer.translate( "Save" ), "debug.log", this, debug );
		}
		
	    
	    public final void saveCancelled() {		    	
	    	
    	    Obmevex.getDisplay().setCurrent( this );	    	
	    }
	    
	    public final void nameEntered( String msg, boolean isPrivate ){
	    	// logPrefix comes from directoryChosen, and no separator is inserted between the path
	    	// and the entered name.
	    	final String fileName = logPrefix + msg;
	    	// Shown first, so an alert about a failed save comes on top of this list.
	    	Obmevex.getDisplay().setCurrent( this );
	    	// The file is written on its own thread, so nameEntered returns before saving
	    	// finishes.
	    	new Thread() {
		        public final void run() {
		        	new FileSaver( fileName, null, true ).run();
		        }
	    	}.start();
	    	}
	    	
	    
	    
	    public final void onClosed() {
	    	Obmevex.getDisplay().setCurrent( this );
	    }
}
