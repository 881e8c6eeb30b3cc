package deit;

import javax.microedition.lcdui.Graphics;

/**
 * A wrapper for a Widget 
 * that positions it along one edge 
 * of this container.
 */
public final class AnchoredWidget extends Widget implements InputListener,Action,ActionHandler {
	
	private AlignMode    		horizontalAlign = new AlignMode(0);
	private Alignment			verticalAlign	= new Alignment(33);

	private Widget2			child		= null;

	//--------------------------------------------------------------------------
	public AnchoredWidget( Widget2 content,int horMode, int verMode) {
		child			= content;

		child.setListener(this);

		verticalAlign.value = verMode;
		horizontalAlign.value = horMode;
	}

	public AnchoredWidget( Widget2 content,int horMode) {
		child			= content.getPrimary();
		child.setListener(this);
		
		horizontalAlign.value = horMode;
	}
	
	public final void onAction(Widget2 hSource) {
		
		if( layout != null ) {
			layout.relayout();
		}
	}
	
	
	//--------------------------------------------------------------------------
	public final void onSize( int w, int h ) {
		marginLeft = 0;
		marginTop = 0;
		marginRight = 0;
		marginBottom = 0;

		if( horizontalAlign.isLeft() || horizontalAlign.isRight() ) {
			if( horizontalAlign.isLeft() ) {
				marginLeft = child.getWidth();
			}
			else {
				marginRight = child.getWidth();
			}

			if( !getParent().isHeightFixed() && h < child.getHeight()) {
				final int iDim		= child.getHeight() - h;

				if( verticalAlign.isVCenter() ) {
					marginTop			= iDim >> 1;
					marginBottom		= iDim >> 1;
				}
				else if( verticalAlign.isTop() ) {
					marginBottom		= iDim;
				}
				else {
					marginTop			= iDim;
				}				
			}

			return;
		}

		if( horizontalAlign.isTop() || horizontalAlign.isBottom() ) {
			if( horizontalAlign.isTop() ) {
				marginTop		= child.getHeight();
			}
			else {
				marginBottom	= child.getHeight();
			}
			
			if( !getParent().isWidthFixed() && w < child.getWidth()) {
				final int iDim		= child.getWidth() - w;

				if( verticalAlign.isHCenter() ) {
					marginLeft		= iDim >> 1;
					marginRight		= iDim >> 1;
				}
				else if( verticalAlign.isLeft() ) {
					marginRight		= iDim;
				}
				else {
					marginLeft		= iDim;
				}				
			}
		}
	}

	
	//--------------------------------------------------------------------------
	//  Action callback: updates the wrapped widget.
	//--------------------------------------------------------------------------
	public final void execute() {
		child.update();
	}



	//--------------------------------------------------------------------------
	//	Paints the container, then the wrapped widget at its anchored position.
	//--------------------------------------------------------------------------
	public final void paint( Graphics g, int cx1, int cy1, int cx2, int cy2 ) {
		super.paint( g, cx1, cy1, cx2, cy2 );

		int x = cx1;
		int y = cy1;

		if( horizontalAlign.isLeft() || horizontalAlign.isRight() ) {
			//	Corner offsets.
			x = horizontalAlign.isLeft() ? cx1 : cx2 - child.getWidth();

			if( verticalAlign.isTop() ) {
				y = cy1;
			}
			else if( verticalAlign.isBottom() ) {
				y = cy2 - child.getHeight();
			}
			else if( verticalAlign.isVCenter() ) {
				y = cy1 + ( (cy2 - cy1) / 2 - child.getHeight() / 2 );
			}
		}
		
		if( horizontalAlign.isTop() || horizontalAlign.isBottom() ) {
			//	Corner offsets.
			y = horizontalAlign.isTop() ? cy1 : cy2 - child.getHeight();

			if( verticalAlign.isLeft() ) {
				x = cx1;
			}
			else if( verticalAlign.isRight() ) {
				x = cx2 - child.getWidth();
			}
			else if( verticalAlign.isHCenter() ) {
				x = cx1 + ( (cx2 - cx1) / 2 - child.getWidth() / 2 );
			}
		}

		child.paintAt( g, x, y );
	}

	public final InputListener getInputListener(){
		return this;
	}
	
		
	//--------------------------------------------------------------------------
	// Event handlers.
	//--------------------------------------------------------------------------
	public final void keyPressed( InputEvent event, int iKey ) {
		if( child.getInputListener() != null)
			child.getInputListener().keyPressed(event, iKey);
	}
	
	public final void keyReleased( InputEvent event, int key ) {
		if( child.getInputListener() != null)
			child.getInputListener().keyReleased(event, key);
	}
	
	public final void keyRepeated( InputEvent event, int iKey ) {
		if( child.getInputListener() != null)
			child.getInputListener().keyRepeated(event, iKey);
	}
	
	//--------------------------------------------------------------------------
	// Touch screen event handlers.
	//--------------------------------------------------------------------------
	public final void pointerPressed ( InputEvent event, int x, int y) {
		if( child.getInputListener() != null){
			child.getInputListener().pointerPressed( event,( x ), ( y ));	
		}
	}
	
	public final void pointerReleased ( InputEvent event, int x, int y) {

		if( child.getInputListener() != null){
			child.getInputListener().pointerReleased( event,( x ), ( y ));
		}
	}
	
    public final void pointerDragged ( InputEvent event, int x, int y) {
    	if( child.getInputListener() != null){
			child.getInputListener().pointerDragged(event,( x ), ( y ));
		}
	
    }

}
