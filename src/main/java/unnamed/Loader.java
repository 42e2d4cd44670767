package unnamed;

import obmevex.Obmevex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Loader extends Canvas implements Runnable, CommandListener {

    private Image image;
    private int backgroundColor;
    private long loadDelay;
    private static Loader instance;
    /** loading progress in percent */
    private int progress;
     
    private boolean repaintRequested = false;

    /*
     * Creates a new loader, loading the given image from file.
     */
    private Loader(final String file, final int color ) {
        try {
            this.image = Image.createImage( file );
            this.backgroundColor = color;
        } catch( IOException e ) {
            // image stays null, so show() displays nothing
        }
    }
   


    /**
     * Shows the splash if its image was loaded. A delay of -1 shows it
     * with an Ok command instead of closing it after loading.
     */
    public final void showSplash(final long delay) {
        this.loadDelay = delay;
    	if ( image != null ) {
            if ( delay == -1 ){
                addCommand( new Command( Localizer.translate("Ok"), Command.SCREEN, 1 ) );
                setCommandListener( this );
            }
            Obmevex.getDisplay().setCurrent( this );
            repaint();
        }
    }

    /**
     * Paints the splash image with either the background or the progress bar,
     * and the version when the splash was shown without delay.
     */
    public final synchronized void paint( final Graphics g ) {
        final int screenWidth = getWidth();
        final int screenHeight = getHeight();

        // Progress 0 means loading has not started yet or has finished, so the full background is
        // painted.
        if( progress == 0 ) {
        	g.setColor( backgroundColor );
        	g.fillRect( 0, 0, screenWidth, screenHeight );
            g.drawImage( image, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
            if(!repaintRequested) {
                // Queues run() after this paint. The flag keeps this to a single call however
                // often the splash repaints.
                Obmevex.getDisplay().callSerially( this );
                repaintRequested = true;
            }
        } else {
            g.drawImage( image, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
            // The bar sits right below the centred image, starting at its left edge. A 120 px wide
            // image at 50 % gives a 60 px bar.
            final int progressX = ( screenWidth - image.getWidth() ) >> 1;
            final int progressY = ( screenHeight + image.getHeight() ) >> 1;
            g.setColor( 255, 0, 0 );
            g.fillRect( progressX, progressY, image.getWidth() * progress / 100, 4 );
        }
        if( loadDelay == -1 ) {
        	final Font font = g.getFont();
        	final String version = Localizer.translate( "Version: " ) + Obmevex.getInstance().getAppProperty("MIDlet-Version");
        	final int versionWidth = font.stringWidth( version );
        	// Clears a box the size of the text in the bottom-right corner, so the version stays
        	// readable over the image.
        	g.setColor( backgroundColor );
            g.fillRect( screenWidth - versionWidth, screenHeight - font.getHeight(), versionWidth, font.getHeight() );
            // 16777215 is 0xFFFFFF, white.
            g.setColor( 16777215 );
        	g.drawString( version, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString( "(c)2009 J.Doe/R.Roe", 0, 0, Graphics.LEFT | Graphics.TOP );
        }
    }

    /**
     * Sets the loading progress to the specified percentage.
     */
    
    public static void setProgress( int value ) {
        // Maps two 0-100 passes onto one bar. The first pass fills 0-50, e.g. 60 gives 30. Once
        // the bar has reached 50, the second pass fills 50-100, e.g. 60 gives 80. Requires
        // getInstance() to have been called and the image to have loaded.
        value >>= 1;
        if ( instance.progress >= 50 ) value += 50;
        if ( value != instance.progress ) {
            instance.progress = value;
            // Repaints only the 4 px strip of the bar. serviceRepaints makes the bar update before
            // this call returns.
            instance.repaint( 0, ( instance.getHeight() + instance.image.getHeight() ) >> 1, instance.getWidth(), 4 );
            instance.serviceRepaints();
        }
    }

    /**
     * Returns the splash, using the larger image on screens whose shorter side
     * is at least 198 pixels.
     */
    public static Loader getInstance() {
        if ( instance == null ) {
            // base result on the available area, as we cannot determine the real display size
            Canvas c = new Canvas() { public final void paint( final Graphics g ) {} };
            // The shorter side decides. A 176x208 area gives 176 and the small image; a 240x320
            // area gives 240 and the large one.
            final int height = Math.min( c.getHeight(), c.getWidth() );
            String fileName = "/media/splash.png";
            if(height >= 198) {
            	fileName = "/media/splash2.png";
            }
            instance = new Loader( fileName, 0 );
        }
        return instance;
    }

    /**
     * Waits for the delay and until the menu has been loaded, then hands over
     * to the application.
     */
    public final void run() {
       // With a delay of -1 nothing happens here; the Ok command returns to the menu instead.
       if(loadDelay != -1) {
	        try {
	        	// constructed for its side effects only
	        	new NetPlayer(null, null, 3);

	        	Thread.sleep( loadDelay );
	            // Polls every 100 ms with no time limit.
	            while(!Obmevex.loaded) {
	                Thread.sleep( 100 );
	            }
	            // Reset so that a later paint draws the background again.
	            progress = 0;
	            
	        } catch( InterruptedException e ) {
	        } catch( OutOfMemoryError e ) {
	        	Runtime rt = Runtime.getRuntime();	        	
	             Log.log( 3, "Out of MEM!!! total mem:"+ rt.totalMemory() + " freeMem:"+ rt.freeMemory() );
	             // The error is recorded and postSplash still runs.
	             Obmevex.severeError = e;
	        }
        
	        Obmevex.postSplash();
       }
    }

    public final void commandAction( final Command c, final Displayable d ) {
        // Removing the Ok command means a later showSplash(-1) adds it again rather than a second time.
        removeCommand( c );
        Obmevex.returnToMenu();        
    }
}
