/*
 * Wraps a child widget and reserves room for it along one edge by turning the child's size into
 * this widget's margins. It then paints the child inside that edge and forwards key and pointer
 * input to it. The constructors make this object the child's listener, so an action from the child
 * asks the parent to lay out again. onSize then recomputes the margins from the child's current
 * size. The same edge and alignment bits drive onSize and paint, so the reserved space and the
 * drawn position stay in step.
 */
package deit;

import javax.microedition.lcdui.Graphics;

/**
 * A wrapper for a Widget 
 * that positions it along one edge 
 * of this container.
 */
public final class AnchoredWidget extends Widget implements InputListener,Action,ActionHandler {
	
	/**
	 * Edge bits set by the constructor. onSize handles a left or right edge first and returns, so
	 * it uses top or bottom bits only when neither side bit is set.
	 */
	private AlignMode    		edge = new AlignMode(0);
	private Alignment			alignment	= new Alignment(33);

	private Widget2			child		= null;

	//--------------------------------------------------------------------------
	public AnchoredWidget( Widget2 content,int edgeBits, int alignmentBits) {
		child			= content;

		child.setListener(this);

		alignment.value = alignmentBits;
		edge.value = edgeBits;
	}

	/**
	 * Wraps the content's primary widget rather than the content itself, and leaves alignment at
	 * its initial value.
	 */
	public AnchoredWidget( Widget2 content,int edgeBits) {
		child			= content.getPrimary();
		child.setListener(this);
		
		edge.value = edgeBits;
	}
	
	public final void onAction(Widget2 hSource) {
		
		if( parent != null ) {
			parent.relayout();
		}
	}
	
	
	//--------------------------------------------------------------------------
	public final void onSize( int w, int h ) {
		marginLeft = 0;
		marginTop = 0;
		marginRight = 0;
		marginBottom = 0;

		if( edge.isLeft() || edge.isRight() ) {
			if( edge.isLeft() ) {
				marginLeft = child.getWidth();
			}
			else {
				marginRight = child.getWidth();
			}

			// When the parent's height can grow and the child is taller than h, the shortfall
			// becomes vertical margin placed by alignment. For a child 30 high and h 20, iDim is
			// 10: centred gives 5 above and 5 below, top-aligned puts all 10 below.
			if( !getParent().isHeightFixed() && h < child.getHeight()) {
				final int iDim		= child.getHeight() - h;

				if( alignment.isVCenter() ) {
					marginTop			= iDim >> 1;
					marginBottom		= iDim >> 1;
				}
				else if( alignment.isTop() ) {
					marginBottom		= iDim;
				}
				else {
					marginTop			= iDim;
				}				
			}

			return;
		}

		if( edge.isTop() || edge.isBottom() ) {
			if( edge.isTop() ) {
				marginTop		= child.getHeight();
			}
			else {
				marginBottom	= child.getHeight();
			}
			
			// Same rule on the horizontal axis; a left-aligned child puts the whole surplus into
			// the right margin.
			if( !getParent().isWidthFixed() && w < child.getWidth()) {
				final int iDim		= child.getWidth() - w;

				if( alignment.isHCenter() ) {
					marginLeft		= iDim >> 1;
					marginRight		= iDim >> 1;
				}
				else if( alignment.isLeft() ) {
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

		if( edge.isLeft() || edge.isRight() ) {
			//	Corner offsets.
			x = edge.isLeft() ? cx1 : cx2 - child.getWidth();

			if( alignment.isTop() ) {
				y = cy1;
			}
			else if( alignment.isBottom() ) {
				y = cy2 - child.getHeight();
			}
			else if( alignment.isVCenter() ) {
				// Centres within the clip rectangle: with cy1 0, cy2 100 and a child 30 high, y is
				// 0 + (50 - 15) = 35.
				y = cy1 + ( (cy2 - cy1) / 2 - child.getHeight() / 2 );
			}
		}
		
		// Runs even after the left/right block. With both kinds of edge bits set, this block takes
		// y from the edge and x from the horizontal alignment.
		if( edge.isTop() || edge.isBottom() ) {
			//	Corner offsets.
			y = edge.isTop() ? cy1 : cy2 - child.getHeight();

			if( alignment.isLeft() ) {
				x = cx1;
			}
			else if( alignment.isRight() ) {
				x = cx2 - child.getWidth();
			}
			else if( alignment.isHCenter() ) {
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
		// Key events go to the child's listener only when it has one; otherwise they are dropped.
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
		// Pointer coordinates are forwarded as received, not shifted to the child's painted
		// position.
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
