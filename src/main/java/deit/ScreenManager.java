package deit;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that paints the registered layers and passes input on.
 */
public final class ScreenManager extends Canvas {

	//--------------------------------------------------------------------------
	private static ScreenManager				instance		= null;


	private BaseScreen							mainScreen		= null;

	private Drawable2							topLayer		= null;
	private Action							actionHandler	= null;

	/**
	 * Painted in insertion order after topLayer. Later layers therefore draw over earlier ones and
	 * over topLayer.
	 */
	private final Vector						layers			= new Vector();
	private final Vector						actionListeners	= new Vector();

	private Rect							repaintRegion	= null;


	private boolean								hasFocus		= false;


	public final synchronized void addLayer(Drawable2 layer) {
		// Duplicate layers are ignored. Action listeners are not checked, so one added twice runs
		// twice.
		if (layers.indexOf(layer) < 0) {
			layers.addElement(layer);
		}
	}


	public final synchronized void removeLayer(Drawable2 layer) {
		layers.removeElement(layer);
	}


	public final synchronized void addActionListener(Action listener) {
		actionListeners.addElement(listener);
	}


	public final synchronized void removeActionListener(Action listener) {
		actionListeners.removeElement(listener);
	}


	public final void setRepaintRegion( Rect region ) {
		repaintRegion = region;
	}


	public final void clearRepaintRegion() {
		repaintRegion = null;
	}


	public final boolean shouldRemapKeys() {
		return false;
	}

	/** Off-screen buffer, used when the canvas is not double buffered. */
	private Image repaintBuffer;
	private Graphics							repaintBufferGraphics;

	/** Set once the off-screen buffer setup has run. */
	private volatile boolean					repaintBufferCreated		= false;


	/** When set, paint() only clears the screen to black. */
	private boolean								blank						= false;


	/** When set, paint() leaves the screen untouched while blank. */
	private boolean								suppressPaint				= false;


	//--------------------------------------------------------------------------
	// Static and singleton methods.
	//--------------------------------------------------------------------------
	/** Returns the single instance of this class. */
	public static ScreenManager getInstance() {
		if( instance == null ) {
			instance = new ScreenManager();
		}

		return instance;
	}


	/** Private constructor.  Only getInstance() may instantiate this class. */
	private ScreenManager() {
		setFullScreenMode( true );
	}

	//--------------------------------------------------------------------------
	private boolean isNotDoubleBuffered() {
		return !isDoubleBuffered();
	}


	//--------------------------------------------------------------------------
	// sizeChanged()
	//--------------------------------------------------------------------------
	public final void sizeChanged( int w, int h ) {
		super.sizeChanged( w, h );

		Log.debug( "sizeChanged " + w + " " + h );

		// Sizes smaller than the recorded screen size in either dimension are ignored. Example:
		// with 240x320 recorded, 240x300 changes nothing.
		if( w < DrawUtil.getScreenWidth() || h < DrawUtil.getScreenHeight() ) {
			return;
		}

		DrawUtil.setScreenSize( w, h );

		//	Creates the off-screen buffer once the size is known.
		if( !repaintBufferCreated ) {
			createBackBuffer();
		}
	}

	//--------------------------------------------------------------------------
	public final void show(Display hDisplay) {
		setFullScreenMode( true );
		hDisplay.setCurrent( this );

		//	Makes sure the canvas has been fully set and is ready for painting by waiting up to a second.
		if( !repaintBufferCreated ) {
			// Waits at most 10 x 100 ms for sizeChanged() to set up the buffer.
			for( int i = 0; i < 10 && !repaintBufferCreated; ++i ) {
				try {
					Thread.sleep( 100L );
				} catch( final InterruptedException ex ) {}
			}
		}

		if( !repaintBufferCreated ) {
			// Fallback when no usable sizeChanged() arrived in time: the canvas's current size is
			// used instead.
			DrawUtil.setScreenSize( getWidth(), getHeight() );

			createBackBuffer();
		}
	}

	//--------------------------------------------------------------------------
	private void createBackBuffer()	{
		repaintBufferGraphics	= null;
		repaintBuffer = null;

		// A double-buffered canvas gets no buffer, and paint() draws straight to the screen.
		if( isNotDoubleBuffered() ) {
			repaintBuffer = Image.createImage( DrawUtil.getScreenWidth(), DrawUtil.getScreenHeight() );
     		repaintBufferGraphics = repaintBuffer.getGraphics();
		}

		// Set even when no buffer is made, so show() stops waiting.
		repaintBufferCreated = true;
	}


	//--------------------------------------------------------------------------
	public final void setBlank( boolean value ) {
		blank			= value;
		// Clears suppression, so suppressNextPaint() takes effect only when called after
		// setBlank(). It matters only while blank.
		suppressPaint	= false;
	}


	public final void suppressNextPaint( boolean value ) {
		suppressPaint	= value;
	}


	//--------------------------------------------------------------------------
	/** Repaints the repaint region, or the whole canvas if none is set, and waits for it. */
	public final void repaintNow() {
		if( repaintRegion != null ) {
			repaint( repaintRegion.x, repaintRegion.y, repaintRegion.width, repaintRegion.height );
		} else {
			repaint();
		}

		// Blocks until the requested repaint has been painted.
		serviceRepaints();
	}


	//--------------------------------------------------------------------------
	/**
	 * Renders the layers, through the off-screen buffer when the canvas is not
	 * double buffered.  While blank, only clears the screen.
	 *
	 * @param g		The phone's <code>Graphics</code> object. */

	public final void paint( Graphics g ) {
		if( blank ) {
			if( !suppressPaint ) {
				g.setColor( 0 );
				g.fillRect( 0, 0, DrawUtil.getScreenWidth(), DrawUtil.getScreenHeight() );
			}

			return;
		}

		try {
			if( this.isNotDoubleBuffered() ) {
				// Relies on createBackBuffer() having run. Layers draw into the buffer, which is
				// copied to the screen in one step.
				this.paintLayers( repaintBufferGraphics );
			} else {
				this.paintLayers( g );
			}
			if( this.isNotDoubleBuffered() ) {
				g.drawImage( repaintBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
			}
		} catch( final Exception ex ) {
			Log.error( "ScreenManager.render(): " + ex );
		}

	}


	/**
	 * Draws the top layer and then all added layers to the specified <code>Graphics</code> object.
	 *
	 * @param g The <code>Graphics</code> object on which to draw.
	 *
	 * @see #setTopLayer
	 * @see #addLayer
	 * @see #removeLayer
	 */
	private void paintLayers( Graphics g ) {
		// An exception in one layer skips the remaining layers for this frame and is only logged.
		try {

			if( topLayer != null ) {
				topLayer.paint( g );
			}

			final int len = layers.size();

			for( int i = 0; i < len; ++i ) {
				( (Drawable2)layers.elementAt( i ) ).paint( g );
			}

		} catch( final Exception ex ) {
			Log.error( "ScreenManager.gamePaint(): " + ex );
		}
	}



	//--------------------------------------------------------------------------
	/**
	 * Runs the action handler and then every added action listener.
	 */
	public final synchronized void performAction() {
		// Synchronized with add/removeActionListener, so the list cannot change during the loop.
		// An exception stops the listeners after it.
		try {
			if( actionHandler != null ) {
				actionHandler.execute();
			}

			final int len = actionListeners.size();

			for( int i = 0; i < len; ++i ) {
				( (Action)actionListeners.elementAt( i ) ).execute();
			}

		} catch( final Exception ex ) {
			Log.error( "ScreenManager.action(): " + ex );
		}
	}


	//--------------------------------------------------------------------------
	// Setter methods.
	//--------------------------------------------------------------------------
	public final void setTopLayer( Drawable2 layer ) 					{ topLayer = layer; }
	public final void setActionHandlerTo( Action handler ) 				{ actionHandler = handler; }

	public final BaseScreen getMainScreen() {
		return mainScreen;
	}


	public final void setMainScreen( BaseScreen value ) {
		mainScreen	= value;
	}

	//--------------------------------------------------------------------------
	//  Input handling.
	//--------------------------------------------------------------------------

	public final void pointerPressed( int x, int y ) {
		// All input is handed to the InputEvent singleton. For key events the Canvas handler runs
		// first.
		InputEvent.getInstance().pointerPressed( x, y );
	}

	public final void pointerReleased( int x, int y ) {
		InputEvent.getInstance().pointerReleased( x, y );
	}

	public final void pointerDragged( int x, int y ) {
		InputEvent.getInstance().pointerDragged( x, y );
	}

	protected final void keyPressed( int code ) {

		super.keyPressed( code );
		InputEvent.getInstance().keyPressed( code );
	}

	protected final void keyRepeated( int code ) {
		super.keyRepeated( code );
		InputEvent.getInstance().keyRepeated( code );
	}

	protected final void keyReleased( int code ) {

		super.keyReleased( code );
		InputEvent.getInstance().keyReleased( code );
	}
}
