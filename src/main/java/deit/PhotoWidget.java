/*
 * Shows a photo fetched by URL, with a placeholder, spinner or message painted until it is ready.
 * Loading tries the "imgb" record cache first and otherwise asks ImageLoader for the photo.
 * setImageUrl chooses the photo and resets the status, and startLoad begins loading, either called
 * directly or when offer receives an event matching loadToken. The Store callbacks then deliver
 * bytes, text or a delete for a URL, and each ignores any URL other than the current one. A
 * failure status returns to uninitialized after three seconds, so loading can be tried again.
 */
package deit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhotoWidget extends Widget2 implements InputListener, IntHandler, Focusable, Store {

	private Image			photo			= null;
	private ScrollingText	messageBox		= new ScrollingText();

	private String imageUrl;
	private Widget2 placeholder;
	/**
	 * The status goes from UNINITIALIZED to LOADING to READY, or to FAILURE, which resetStatus
	 * later turns back into UNINITIALIZED. NO_IMAGE is set only by a null URL and stays until a
	 * new URL is set.
	 */
	private  byte imageStatus = IMAGE_UNINITIALIZED;
	final static int IMAGE_UNINITIALIZED = 0;
	private final static int	IMAGE_READY			= 1;
	private final static int IMAGE_NO_IMAGE		=2;
	final static int	IMAGE_FAILURE		= 3;
	private final static int	IMAGE_LOADING		= 4;
	

	public final byte getImageStatus() {
		return imageStatus;
	}

	/**
	 * One static token shared by every instance; each constructor registers its own placeholder
	 * with it, and offer reacts only to events matching it.
	 */
	private static Event loadToken = new Event();

	
	//--------------------------------------------------------------------------
	public final boolean offer(Event evt) {
		if( evt.matches(loadToken)) {
			startLoad();
			return true;
		}
		return false;
	}

	//--------------------------------------------------------------------------
	//	Constructor.
	//--------------------------------------------------------------------------
	public PhotoWidget() {
		super();
		messageBox.setAlignment(48);
		messageBox.setColor(0xFFFFFF);
		
		placeholder = new FrameImage().asFrame(Assets.placeholder);
		placeholder.addFocusCodeTarget(loadToken,this,1);
		
	}
	
	
	//--------------------------------------------------------------------------
	//	Whether the photo has been decoded and can be drawn.
	//--------------------------------------------------------------------------
	private boolean isPhotoLoaded() {
		return imageStatus == IMAGE_READY && photo != null;
	}

	
	public final void setImageUrl(String infoImageUrl) {
		// A null URL shows the fixed message under NO_IMAGE, which startLoad never acts on. Any
		// other URL clears the old photo and waits for startLoad.
		if (infoImageUrl == null) {
			photo = null;
			imageUrl = infoImageUrl;
			messageBox.setText("Нет фото.");
			imageStatus = IMAGE_NO_IMAGE;
			
		} else {
			photo = null;
			imageStatus = IMAGE_UNINITIALIZED;
			imageUrl = infoImageUrl;
		}
	}
	
	public final void startLoad() {
	
		// The cache is tried first; it returns true only after handing the data to saveBytes.
		if (tryLoadFromCache()) return;
		if (imageUrl != null && !isPhotoLoaded())
		{
			String url = imageUrl;
			// Only FAILURE and UNINITIALIZED start a request, so a load in progress, a ready photo
			// or NO_IMAGE never triggers another one.
			if (imageStatus == IMAGE_FAILURE || imageStatus == IMAGE_UNINITIALIZED)
			{
				imageStatus = IMAGE_LOADING;
				Game.getInstance().skipFrame();
				System.out.println("imageStatus = IMAGE_LOADING");
				ImageLoader.getInstance().request(url, this,false);
			}
		
		}
	}
	
	
	//--------------------------------------------------------------------------
	public final boolean tryLoadFromCache() {
		if (imageUrl==null || isPhotoLoaded() ||! RecordCache.get("imgb").contains(imageUrl)) return false;
		byte[] abyData;
		
		try {
			abyData = RecordCache.get("imgb").load(imageUrl);
		} catch (Exception ex) {
			try {
				RecordCache.get("imgb").remove(imageUrl);
			} catch (Exception e) {}
			
			return false;
		}	
		saveBytes(abyData, imageUrl);
		return true;
	}

	//--------------------------------------------------------------------------
	//	Decodes the photo data, updates the scroll bounds and caches the data.
	//--------------------------------------------------------------------------
	public final void saveBytes( byte[] content,String url ) {
		
		// Bytes for any URL other than the current one are dropped, so a late reply after
		// setImageUrl changed the photo cannot replace it.
		if (!url.equals(imageUrl)) return;
		
		photo = null;
		
		try {	
			photo = Image.createImage( content, 0, content.length);
			// A null result is thrown so that it takes the same failure path as a decode error.
			if(photo == null) throw new Exception("image == null");
			
		} catch ( Exception ex ) {
			Log.error( ex );
			showMessage("Ошибка чтения изображения");
		}
		 catch ( OutOfMemoryError e ) {
			Log.debug( e );
			showMessage("Недостаточно памяти");
		}
				
		// On failure showMessage has already set FAILURE; the matching cache entries are removed
		// so the bad data is not loaded again.
		if(photo == null){
			RecordCache.get("imgb").removeMatching(url);
			return;
		}
		verticalBounds.setTotalSize( ( photo.getHeight() )  );
		horizontalBounds.setTotalSize( photo.getWidth()  );
		
		imageStatus = IMAGE_READY;

		Game.getInstance().skipFrame();
		
		// Stores the data even when tryLoadFromCache has just read it from this cache.
		RecordCache.get("imgb").saveWithEviction(url, content, true);
		
	}

	//--------------------------------------------------------------------------
	public final void saveText(String text,String url) {
		if (!url.equals(imageUrl)) return;
		showMessage(text);
		Game.getInstance().skipFrame();
	}

	//--------------------------------------------------------------------------
	public final void delete(String url) {
		if (!url.equals(imageUrl)) return;
		imageStatus = IMAGE_UNINITIALIZED;
		photo = null;
		Game.getInstance().skipFrame();
	}

	//--------------------------------------------------------------------------
	//  Paints the photo, the loading indicator, the message or the placeholder.
	//--------------------------------------------------------------------------
	public final void paintContent( Graphics g ) {
		if ( imageStatus == IMAGE_READY && photo != null ) {
			try {
				g.drawImage( photo, 0, 0, Graphics.TOP |Graphics.LEFT);
			} catch(IllegalArgumentException e) {}
			
			

		} else if(imageStatus == IMAGE_LOADING) {
			Assets.spinner.setPosition( getWidth() >> 1, getHeight() >> 1 );
			Assets.spinner.paint( g );
		} else  {
			if (imageStatus == IMAGE_FAILURE || imageStatus == IMAGE_NO_IMAGE) {
			messageBox.paint( g );
			}
			else  {
				// Centres the placeholder: for a widget 240 wide and a placeholder 40 wide, x is
				// 120 - 20 = 100; y follows the same rule.
				placeholder.getPrimary().paintAt( g, (getWidth() >> 1) - (placeholder.getPrimary().getWidth() >> 1),(getHeight() >> 1) - (placeholder.getPrimary().getHeight() >> 1) );
			}
		} 
	}

	//--------------------------------------------------------------------------
	//	Resize event handler.
	//--------------------------------------------------------------------------
	protected final void onWidthChanged() {
		messageBox.setWidth( horizontalBounds.visibleSize );
	}

	//--------------------------------------------------------------------------
	//	Resize event handler.
	//--------------------------------------------------------------------------
	protected final void onHeightChanged() {
		messageBox.setHeight( verticalBounds.visibleSize );
	}

	//--------------------------------------------------------------------------
	//	Shows the message and resets the status after three seconds.
	//--------------------------------------------------------------------------
	private void showMessage(String message) {
		imageStatus = IMAGE_FAILURE;
		messageBox.setText(message);
		Game.getInstance().skipFrame();
		// Schedules handle(0) on this widget after 3000 ms, which calls resetStatus.
		DelayedTask.schedule(3 * 1000, this, 0);
	}
	
		
	//--------------------------------------------------------------------------
	//  Callback from delayed actions.
	//--------------------------------------------------------------------------
	public final void handle(final int i) {
		switch (i) {
			case 0:
				resetStatus(); break;
		}
	}

	//--------------------------------------------------------------------------
	public final void resetStatus() {
		// Only FAILURE is reset, so a load started while the message was showing keeps its LOADING
		// status when the delayed call arrives.
		if (imageStatus == IMAGE_FAILURE) imageStatus = IMAGE_UNINITIALIZED;
		Game.getInstance().skipFrame();
	}

	
	public final void cancelLoad() {
		// Cancels only while a request is in flight; imageStatus itself is not changed here.
		if(imageStatus == IMAGE_LOADING) ImageLoader.getInstance().cancel(this);
	}
	
	

	//--------------------------------------------------------------------------
	// Input listener of this widget.
	//--------------------------------------------------------------------------    
	public final InputListener getInputListener() { return this; }



	//--------------------------------------------------------------------------
	// Event handlers.
	//--------------------------------------------------------------------------
	 public final void keyPressed( InputEvent event, int iKey ) {
		 // Key presses go to the placeholder's primary widget when it has a listener; key releases
		 // and repeats are ignored.
		 if(placeholder != null  && placeholder.getPrimary().getInputListener() != null) {
				placeholder.getPrimary().getInputListener().keyPressed( event, iKey );
		}
	}
    public final void keyReleased( InputEvent event, int key ) {	}
    public final void keyRepeated( InputEvent event, int iKey ) {	}


    //--------------------------------------------------------------------------
    // Touch screen event handlers. 
    //--------------------------------------------------------------------------
    public final void pointerPressed( InputEvent event, int x, int y ) {
    	// Presses are forwarded only when the point lies inside the placeholder's primary widget;
    	// releases and drags are ignored.
    	if(placeholder != null  && placeholder.getPrimary().getInputListener() != null && placeholder.getPrimary().contains(x, y )) {
	        placeholder.getPrimary().getInputListener().pointerPressed(event, x, y );
		}

   }
    public final void pointerReleased( InputEvent event, int x, int y ) {
		}
    public final void pointerDragged( InputEvent event, int x, int y ) {
    }
    
}
