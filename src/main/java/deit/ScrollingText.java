/*
 * Shows text as lines that scroll by keys or pointer. setText wraps the text, sets the scrollable
 * sizes from the widest line and the line count, and computes an x offset per line for the
 * alignment; paintContent draws only lines near the clip. In scrollMode 1 keys only mark the held
 * key and update moves by a velocity that builds while held and decays after release; in
 * scrollMode 0 keyPressed moves by a fixed step.
 */
package deit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScrollingText extends Widget2 implements InputListener {

    /**
     * lines and lineX are parallel; setText rebuilds both to the same length.
     */
    private String[] lines=new String[0];
    private int [] lineX=new int[0];
    private boolean wrap=false;
    private int color=Theme.foregroundColor;
    private TextRenderer font=Theme.textRenderer;

    private int scrollStep=26;

    private int scrollMode=1;
    private int scrollVelocity=0;
    /**
     * These values are in FixedMath form and go through FixedMath.toInt before scrolling.
     */
    private int maxScrollVelocity = FixedMath.fromInt(13);
    private int damping = FixedMath.fromInt(2);
    private int scrollAcceleration=FixedMath.parse("0.5");

    public String text;

    public final void enableWrap(boolean f) {
	wrap=f;
    }

    private static Callback2 defaultCursor=null;

    public ScrollingText(){
	setText("");
    }

    public ScrollingText(String text){
	setText(text);
    }    

    public final void paintContent(final Graphics g) {
	final int h = font.getLineHeight();
	int y = 0;
	g.setColor(color);
	for(int i = 0, n2 = lines.length; i < n2; i++) {
	    // Lines ending above the clip are skipped, and the loop stops once y passes the clip
	    // bottom.
	    if (y + h >= g.getClipY()) {
	    font.drawText(g, lines[i], lineX[i], y);
	    }
	    y+=h;
	    if (y > g.getClipY() + g.getClipHeight()) break;
	}
    }

    private KeyState keys = new KeyState();
 
    public String toString() {
	return text;
    }

    public final void setText(String text){
	if (text==null) text="";
	this.text=text;

	if (isWidthFixed()) {
	    wrapLines(horizontalBounds.visibleSize); // use visible size
	    horizontalBounds.setTotalSize(maxLineWidth());
	} else {
	    wrapLines(0);           // auto width
	    horizontalBounds.setTotalSize(maxLineWidth());
	}

	int hh = lines.length;
	// Empty text still reserves one line of height.
	if (hh == 0) hh = 1;
	verticalBounds.setTotalSize(font.getLineHeight() * hh);

	// align aware
	lineX = new int[lines.length];
	for (int i = 0, n = lines.length; i < n; i++) {
	    int val=0;
	    if (!getAlignment().isLeft()) {
                if (getAlignment().isHCenter()) {
		    val=(horizontalBounds.totalSize >> 1)-(font.stringWidth(lines[i]) >> 1);
                }
                else if (getAlignment().isRight()) {     
		    val=horizontalBounds.totalSize-font.stringWidth(lines[i]);	
		}
	    }
            lineX[i]=val;
	}
	// The listener hears every change, including re-wraps after width or font changes.
	if (listener!=null)  listener.onAction(this);
    }

    public final void onWidthChanged() {
        if (isWidthFixed()) {  // re-wrap to the new width
	  setText(toString()); 
	}
    }

    public final void fitHorizontal() {
        clearWidthFixed();         // allow re-wrapping
	setText(toString());
    }

    private int wrapLines(int width) {
	try {
	  // With wrap on, the widget height goes in as third argument, otherwise 0; a failing wrap
	  // becomes one error line so the sizes can still be set.
	  lines=font.wrap(text,width,(wrap ? getHeight() : 0));
	} catch (Exception e){
	  lines=new String[1];
	  lines[0]="Error text wraping: "+e;
	}
	return lines.length * font.getLineHeight();
    }

    private int maxLineWidth() {
	// pick widest line:
	int w = 0;
	for (int i = 0, n = lines.length; i < n; i++) {
	    final String line= lines[i];
	    final int w2;
	    // calculate width of line:
	    w2 = font.stringWidth(line);
	    if (w < w2) {
		w = w2;
	    }
	}
	return w;
    }

    public final ScrollingText setColor(final int color){
	this.color = color;
	return this;
    }

    public final int getColor() {
	return color;
    }
		
    public final void setFont(TextRenderer f){
	font=f;
	// Re-runs setText so lines, sizes and offsets follow the new metrics.
	setText(text);
    }

    public final void update() {
	// Example: holding DOWN adds 0.5 a frame and hits the cap of 13 after 26 frames; after release
	// 13 becomes 6.5, 3.25, 1.625, 0.8125, then 0, since 0.40625 is below 0.5.
	if (scrollMode==1) { 
	    if (keys.isKey(Canvas.DOWN)) {
		// if direction changes, reset acceleration  
		if (scrollVelocity < 0) scrollVelocity = 0;     
		// accelerate scroll
		scrollVelocity += scrollAcceleration;
		// limit to max speed
		if (scrollVelocity > maxScrollVelocity) scrollVelocity = maxScrollVelocity;
	    } else if (keys.isKey(Canvas.UP)) {
		// if direction changes, reset acceleration
		if (scrollVelocity > 0) scrollVelocity = 0;
		// accelerate scroll
		scrollVelocity -= scrollAcceleration;
		// limit to max speed
		if (scrollVelocity < -maxScrollVelocity) scrollVelocity = -maxScrollVelocity;
	    } else { 
		// dampen movement with drag 	  
		if (scrollVelocity != 0) {
		    scrollVelocity = FixedMath.divide(scrollVelocity, damping);
		    // stop once slower than one acceleration step
		    if (FixedMath.abs(scrollVelocity) < scrollAcceleration) scrollVelocity = 0;
		}
	    }
	    if (scrollVelocity != 0) {
		verticalBounds.scrollBy(FixedMath.toInt(scrollVelocity));
		Game.getInstance().skipFrame();
	    }
	}
    }

    public final InputListener getInputListener() { return this; }

    public final void keyPressed(final InputEvent m, final int keyCode) {
	// A press while this widget already owns the event hands ownership back and stores the key on
	// the event instead of scrolling.
	if (m.isOwnedBy(this)) {
	    m.release(this);
	    m.setKey(keyCode);
	    return;
	}
	
	// game actions are stored as their key codes
	if (KeyUtil.isGameKey(keyCode)) keys.keyCode = ScreenManager.getInstance().getKeyCode(keyCode);
	else keys.keyCode = keyCode;

	// The event is grabbed only while UP or DOWN can still move; otherwise the key is released and
	// the press left unhandled.
	if (keys.isKey(Canvas.DOWN) && !verticalBounds.isAtEnd()) m.grab(this);
	else if (keys.isKey(Canvas.UP) && !verticalBounds.isAtStart()) m.grab(this);
	else {
	    keys.release(keyCode); // manual release if not handled
	    return;
	}

	// Each press moves by scrollStep, and the key is released once that end is reached.
	if (scrollMode==0) {

	    // scroll up
	    if (!verticalBounds.isAtStart() && keys.isKey(Canvas.UP)) {
	      verticalBounds.scrollBy(-scrollStep);
		if (verticalBounds.isAtStart()) {
		    keys.release(Canvas.UP);
		}
	    }         	
	    // scroll down
	    if (!verticalBounds.isAtEnd() && keys.isKey(Canvas.DOWN)) {
		verticalBounds.scrollBy(scrollStep);
		if (verticalBounds.isAtEnd()) {
		    keys.release(Canvas.DOWN);
		}
	    }
	    // horizontal <<
	    if (!horizontalBounds.isAtStart() && keys.isKey(Canvas.LEFT)) {
		horizontalBounds.scrollBy(-scrollStep);
		if (horizontalBounds.isAtStart()) {
		    keys.release(Canvas.LEFT);
		}
	    }
	    // horizontal >>
	    if (!horizontalBounds.isAtEnd() && keys.isKey(Canvas.RIGHT)) {
		horizontalBounds.scrollBy(scrollStep);
		if (horizontalBounds.isAtEnd()) {
		    keys.release(Canvas.RIGHT);
		}
	    }
	}
    }

    public final void keyReleased(final InputEvent m, final int keyCode) {
    }

    public final void keyRepeated(final InputEvent m, final int keyCode) {
	keys.release(keyCode);
	m.release(this);
    }

    public final void pointerPressed(final InputEvent m, final int x, final int y) {
	if (m.isOwnedBy(this)) {
	    m.release(this);
	    m.setPointer(x,y);
	    return;
	}
	// Takes the pointer only when either axis reports it can scroll.
	if (verticalBounds.isScrollable() || horizontalBounds.isScrollable()) m.grab(this);
    }

   public final void pointerReleased(final InputEvent m, final int x, final int y) {
       // Scrolls by the gap between the event's recorded pointer and the new position; moving
       // upward gives a positive delta.
       verticalBounds.scrollBy(m.getY() - y);
       horizontalBounds.scrollBy(m.getX() - x);
    }
								       
    public final void pointerDragged(final InputEvent m, final int x, final int y) {
	// Gives the event up when a drag would push past the vertical end or start; horizontal
	// movement is not limited here.
	if (m.getY() - y > 0 && verticalBounds.isAtEnd()) {
	    m.release(this);
	    return;	
	} else if (m.getY() - y < 0 && verticalBounds.isAtStart()) {
	    m.release(this);
	    return;	
	}
	verticalBounds.scrollBy(m.getY() - y);
	horizontalBounds.scrollBy(m.getX() - x);
    }

}
