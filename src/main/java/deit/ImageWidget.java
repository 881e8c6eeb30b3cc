/*
 * Shows one image decoded from bytes, a centred spinner while loading, or a text message after a
 * failure, all chosen by a small state byte. Data arrives through loadFromCache or the Store
 * callbacks saveBytes, saveText and delete. A successful decode sets the scroll extents and writes
 * the bytes to the "imgm" record cache.
 */
package deit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Widget2 implements Store {

	//--------------------------------------------------------------------------
	//	Image.
	//--------------------------------------------------------------------------
	private Image			bitmap			= null;
	private ScrollingText	messageBox		= new ScrollingText();

	/**
	 * Package-visible; paintContent draws nothing while it is IMAGE_UNINITIALIZED.
	 */
	byte					state			= 0;
	final static int	IMAGE_UNINITIALIZED	= 0;
	private final static int	IMAGE_READY			= 1;
	private final static int	IMAGE_FAILURE		= 3;
	final static int	IMAGE_LOADING		= 4;


	//--------------------------------------------------------------------------
	//	Constructor.
	//--------------------------------------------------------------------------
	public ImageWidget() {
		super();

		messageBox.setAlignment( 48 );
		messageBox.setColor( 0xFFFFFF );
	}


	//--------------------------------------------------------------------------
	//	Whether the image has been decoded and can be drawn.
	//--------------------------------------------------------------------------
	public final boolean isImageReady() {
		return state == IMAGE_READY && bitmap != null;
	}


	//--------------------------------------------------------------------------
	//  Paints the image, the loading indicator or the error message.
	//--------------------------------------------------------------------------
	public final void paintContent( Graphics g ) {
		if( state == IMAGE_READY && bitmap != null ) {
			try {
				// An IllegalArgumentException from drawImage is ignored, so that frame is left
				// without the image.
				g.drawImage( bitmap, 0, 0, Graphics.TOP | Graphics.LEFT );
			} catch( final IllegalArgumentException e ) {
			}

		} else {
			if( state == IMAGE_LOADING ) {
				Assets.spinner.setPosition( getWidth() >> 1, getHeight() >> 1 );

				Assets.spinner.paint( g );
			} else if( state == IMAGE_FAILURE ) {
				messageBox.paint( g );
			}
		}
	}


	//--------------------------------------------------------------------------
	public final boolean loadFromCache( String src ) {
		// Returns false without reading the cache when an image is already shown or src is not
		// cached.
		if( isImageReady() || !RecordCache.get( "imgm" ).contains( src ) ) {
			return false;
		}

		Log.debug( "=============== load for cache" );

		byte[] abyData;

		try {
			abyData = RecordCache.get( "imgm" ).load( src );
		} catch( final Exception ex ) {
			// A cached entry that cannot be read is removed, so later calls do not hit it again.
			try {
				RecordCache.get( "imgm" ).remove( src );
			} catch( final Exception e ) {}

			return false;
		}

		// saveBytes decodes the data and also stores it back into the same cache.
		saveBytes( abyData, src );

		return true;
	}


	//--------------------------------------------------------------------------
	//	Decodes the image data, updates the scroll bounds and caches the data.
	//--------------------------------------------------------------------------
	public final void saveBytes( byte[] content, String url ) {
		bitmap = null;

		try {
			bitmap = Image.createImage( content, 0, content.length );

			// A null image is handled like a decode failure.
			if( bitmap == null ) {
				messageBox.setText( "Ошибка чтения изображения" );
				state = IMAGE_FAILURE;
			}

		} catch( final Exception ex ) {
			Log.error( ex );
			messageBox.setText( "Ошибка чтения изображения" );
			state = IMAGE_FAILURE;
		} catch( final OutOfMemoryError e ) {
			Log.debug( e );
			messageBox.setText( "Не хватает памяти" );
			state = IMAGE_FAILURE;
		}

		// On any failure the cache entries matching the URL are removed, so loadFromCache will not
		// serve the bad data again.
		if( bitmap == null ) {
			RecordCache.get( "imgm" ).removeMatching( url );

			return;
		}

		//	Sets scrolling limit in pixels.
		verticalBounds.setTotalSize( ( bitmap.getHeight() ) );
		horizontalBounds.setTotalSize( bitmap.getWidth() );

		state = IMAGE_READY;

		Game.getInstance().skipFrame();

		RecordCache.get( "imgm" ).saveWithEviction( url, content, true );
	}


	//--------------------------------------------------------------------------
	public final void saveText( String text, String url ) {
		state = IMAGE_FAILURE;

		messageBox.setText( text );
		Game.getInstance().skipFrame();
	}

	//--------------------------------------------------------------------------
	public final void delete( String url ) {
		// Unlike PhotoWidget, the url argument is not compared; any delete resets the state.
		state = IMAGE_UNINITIALIZED;
		Game.getInstance().skipFrame();
	}



	//--------------------------------------------------------------------------
	//	Resize event handler.
	//--------------------------------------------------------------------------
	protected final void onWidthChanged() {
		// The message box follows the visible area, not the image size.
		messageBox.setWidth( horizontalBounds.visibleSize );
	}


	//--------------------------------------------------------------------------
	//	Resize event handler.
	//--------------------------------------------------------------------------
	protected final void onHeightChanged() {
		messageBox.setHeight( verticalBounds.visibleSize );
	}


}
