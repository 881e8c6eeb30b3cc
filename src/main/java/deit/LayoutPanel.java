/*
 * Wraps a single item in a stack of decoration widgets, each of which reserves margins around the
 * item. layoutChildren walks the children from last to first and sums their margins into the four
 * offsets. It then either grows the panel to fit the item plus margins, or shrinks the item to fit
 * a panel of fixed size. Painting, hit testing and pointer dispatch walk the children from first
 * to last, narrowing the area by each child's margins, so index 0 is the outermost ring. Presses
 * and keys go to front decorations, then the item, then decorations marked behindItem, and stop
 * once the event's owner changes.
 */
package deit;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Acts as the item's listener, so actions raised by the item come back here as onAction and
 * trigger a relayout.
 */
public final class LayoutPanel extends Widget2 implements InputListener, Parent, ActionHandler
{

/**
 * Never null, as the constructor checks; its width and height are set from the panel size minus
 * the margin offsets.
 */
public final Widget2 item;

/**
 * Creates layout for given item.
 */
public LayoutPanel (Widget2 item)
{
  super ();
  
  if (item == null)
    throw new IllegalArgumentException ("item must be not null");

  this.item = item;
  // Hooks the item's actions into onAction, which lays out again and notifies this panel's own
  // listener.
  this.item.setListener (this);
  
  /* Initial content-fixed positioning.
   */
  this.onAction (item);  
  // With a fixed-size item, the panel starts at the item's visible size; the margins just computed
  // by onAction are not added at this point.
  if (this.item.horizontalBounds.sizeFixed)
    this.setWidth (this.item.horizontalBounds.visibleSize);
  if (this.item.verticalBounds.sizeFixed)
    this.setHeight (this.item.verticalBounds.visibleSize);
}

public final LayoutPanel layout ()
{
  return this;
}

public final Widget2 getPrimary ()
  { return this; }

public final Widget2 getBase ()
  { return this.item; }

  
/**
 * Paints layout to the graphics context.
 */
public final void paint (Graphics g)
{
  /* Paint into assigned bounds.
   */
  this.positionX = g.getTranslateX ();
  // Stores the current translation as the panel position before anything is drawn.
  this.positionY = g.getTranslateY ();
  try 
  {
    // Clips to the panel's own box; the matching pop in the finally block restores the clip even
    // if painting throws.
    DrawUtil.pushClip (g, 0, 0, this.getWidth (), this.getHeight ());
    
    /* Should paint background prior to children.
     */
    if (this.getFillColor () != -1)
    {
      // The fill is drawn before the decorations, so they paint on top of it.
      g.setColor       (this.getFillColor ());
      g.fillRect       (0, 0, this.getWidth (), this.getHeight ());
    };
      
    /* Paint decorations.
     */
    this.paintChildren (g, true);

    // The item is drawn at the summed top-left margins, inside its own clip; an exception from it
    // is swallowed so the rest of paint still runs and both clips are popped.
    try
    {
      DrawUtil.pushClip (g, this.offsetX, this.offsetY, this.item.getWidth (), this.item.getHeight ());
      {
        this.item.paintAt (g, this.offsetX, this.offsetY);
      };
    }
    catch (Exception _ex) {}
    finally
    {
      DrawUtil.popClip (g);
    };
      
    this.paintChildren (g, false);
  }
  catch (Exception _ex) {}
  finally
  {
    DrawUtil.popClip (g);
  };
}

public final void update ()
{
  this.item.update ();
}

private boolean laidOut = false;

/**
 * Offsets
 */
private int offsetX = 0;
/**
 * offsetX and offsetY hold the summed left and top margins of every child, and offsetRight and
 * offsetBottom the summed right and bottom margins; layoutChildren sets them, e.g. left margins 2
 * and 3 give offsetX 5.
 */
public int offsetY = 0;
private int offsetRight = 0;
public int offsetBottom = 0;

/**
 * Each child gets the current rectangle, which then shrinks by that child's margins; e.g. in a
 * 100-wide panel, child 0 with left and right margins of 2 spans 0..100 and child 1 spans 2..98.
 */
private void paintChildren (Graphics g, boolean isBelow)
{
  int minX = 0, minY = 0;
  int maxX = this.getWidth (), maxY = this.getHeight ();
  for (int i = 0, ii = this.children.size (); i < ii; i++)
  {
    Widget widget = (Widget) this.children.elementAt (i);
    try
    {
      if (isBelow)
      {
        widget.paint (g, minX, minY, maxX, maxY);
      };
    }
    catch (Throwable t)
    {
      // Rethrows to paint, whose outer catch swallows it and pops the clip.
      throw t;
    };
    
    /* Transform for next item.
     */
    minX += widget.marginLeft;
    minY += widget.marginTop;
    maxX     -= widget.marginRight;
    maxY     -= widget.marginBottom;
  };
}

/**
 * Holds Widget instances; index 0 is the most recently added and therefore the outermost.
 */
private Vector children = new Vector ();

/**
 * Adds a decoration in front of the others and lays out again.
 */
public final Widget2 addWidget (Widget w)
{
  // Adding a widget that is already present does nothing; a new one goes to index 0, becoming the
  // outermost ring, and the layout is redone.
  if (this.children.indexOf (w) < 0)
  {
    w.setParent (this);
    // Both the setter and the field are written, and remove clears both the same way.
    w.parent = this;
    this.children.insertElementAt (w, 0);
    this.layoutChildren ();
  };
  
  return this;
};

/**
 * Removes a decoration and lays out again.
 */
public final Widget2 remove (Widget w)
{
  // A widget that is not a child is ignored.
  if (this.children.indexOf (w) >= 0)
  {
    w.setParent (null);
    w.parent = null;
    this.children.removeElement (w);
    this.layoutChildren ();
  };
  
  return this;
};

public final LayoutPanel addSpacer (int flipWidth, int flipHeight, int weight)
{
  // Adds a decoration with 2-pixel margins on all four sides and no inactive border, whatever the
  // three arguments are.
  LayoutPanel.this.addWidget (new Decoration (2, 2, 2, 2).setInactiveBorder (-1));
  return this;
}


/**
 * Lay out children and resize the item or this panel.
 */
private void layoutChildren ()
{
  // Walks from the innermost child (last) outward, so each child's onSize receives the item's
  // visible size plus the margins of the children inside it; e.g. item width 50 with an inner
  // child of margins 2 and 2 gives 50 to that child and 54 to the next.
  int hMargins = 0, hAfter = 0;
  int vMargins = 0, vAfter = 0;
  
  /* Process children and define used margins.
   */
  for (int i = this.children.size () - 1; i >= 0; i--)
  {
    Widget w = (Widget) this.children.elementAt (i);
    // onSize comes before the margins are read because a Decoration copies marginX and marginY
    // into its margins inside onSize.
    w.onSize (hMargins + this.item.horizontalBounds.visibleSize + hAfter, vMargins + this.item.verticalBounds.visibleSize + vAfter);
    hMargins += w.marginLeft;
    hAfter += w.marginRight;
    vMargins  += w.marginTop;
    vAfter += w.marginBottom;
  };
  
  this.offsetX    = hMargins;
  this.offsetRight = hAfter;
  this.offsetY     = vMargins;
  // A free axis sets the panel's total to margins plus item size; a fixed axis shrinks the item
  // instead, e.g. visible width 100 with offsets 5 and 5 gives an item width of 90.
  this.offsetBottom = vAfter;

  /* Bounds component.
   */
  if (!this.horizontalBounds.sizeFixed)
    this.horizontalBounds.setTotalSize (this.offsetX + this.offsetRight + this.item.getWidth ());
  else
    this.item.setWidth (this.horizontalBounds.visibleSize - (this.offsetX + this.offsetRight));
 
  /* Bounds panel.
   */
  if (!this.verticalBounds.sizeFixed)
    this.verticalBounds.setTotalSize (this.offsetY + this.offsetBottom + this.item.getHeight ());
  else
    this.item.setHeight (this.verticalBounds.visibleSize - (this.offsetY + this.offsetBottom));
}

/**
 * Relays upward with this panel as the source, so an enclosing panel lays itself out in turn.
 */
public final void onAction (Widget2 actionSource)
{
  /* Lay out to acquire total sizes.
   */
  this.layoutChildren ();
  
  /* Propagate to parent.
   */
  if (this.listener != null)
    this.listener.onAction (this);
}

public final void relayout ()
{
  this.layoutChildren ();
}

/**
 * Adds the margins, wrapped in a spacer unless they are a widget already.
 */
public final Widget2 setMargins (Margins m)
{
  // A Widget passed in is added itself; any other Margins is copied into a new Widget with the
  // same four margins, which becomes the outermost ring.
  return this.addWidget ((m instanceof Widget) ? (Widget) m : new Widget (m.marginLeft, m.marginTop, m.marginRight, m.marginBottom));
}

/**
 * The item is resized only on an axis whose size is fixed; the listener is told either way.
 */
public final void onBoundsChanged (ScrollBar source)
{
  if (source == this.horizontalBounds && this.isWidthFixed ())
    this.item.setWidth (this.horizontalBounds.visibleSize - (this.offsetX + this.offsetRight));
  if (source == this.verticalBounds && this.isHeightFixed ())
    this.item.setHeight (this.verticalBounds.visibleSize - (this.offsetY + this.offsetBottom));
  if (this.listener != null)
    this.listener.onAction (this);
}

public final String toString ()
{
  return this.item.toString ();
}


public final InputListener getInputListener ()
 { return this; }

/**
 * Enabled state lives on the item, which is what a Decoration reads through getParent().item when
 * picking its active or inactive colours.
 */
public final void setEnabled (boolean flag)
{
  this.item.setEnabled (flag);
}

public final boolean isEnabled ()
{
  return this.item.isEnabled ();
}

/**
 * Returns <code>true</code> when the given child's area inside this panel contains the given coordinates.
 */
public final boolean containsItem (Widget target, int x, int y)
{
  // Follows the same nesting as paintChildren until it reaches the target; if the target is not a
  // child the method returns false.
  int minX = 0, minY = 0;
  int maxX = this.getWidth (), maxY = this.getHeight ();
  for (int i = 0, ii = this.children.size (); i < ii; i++)
  {
    Widget widget = (Widget) this.children.elementAt (i);
    if (widget == target)
    {
      /* Test result and exit.
       */
       int x1 = minX, y1 = minY;
       int x2 = maxX, y2 = maxY;
       
       /* Interior specification.
        */
       if (target.marginTop == 0 && target.marginBottom != 0)
         y1 = y2 - target.marginBottom;
       else
       if (target.marginTop != 0 && target.marginBottom == 0)
         y2 = y1 + target.marginTop;
       
       if (target.marginLeft == 0 && target.marginRight != 0)
         x1 = x2 - target.marginRight;
       else
       if (target.marginLeft != 0 && target.marginRight == 0)
         x2 = x1 + target.marginLeft;
       
       // Panel-local corners are turned into the coordinate space of x and y before the bounds
       // test.
       return (Widget2.inBounds (this.translateX (x1), this.translateY (y1)
                               , this.translateX (x2), this.translateY (y2), x, y));
    }
    else
    {
      /* Transform for next item and continue.
       */
      minX += widget.marginLeft;
      minY += widget.marginTop;
      maxX     -= widget.marginRight;
      maxY     -= widget.marginBottom;
    };
  }
  
  return (false);
}


/**
 * Input handling for inter-panel navigation.
 */
public final void pointerPressed (InputEvent event, int x, int y)
{
  /* First, test overlays and then its parent.
   */
  this.dispatchPointer (event, x, y, false);
  // The item sees the press only if it has a listener and contains the point; the front overlay
  // pass just before it does not stop this.
  if (this.item.getInputListener () != null && this.item.contains (x, y))
  {
    // A snapshot of the owner; if the item's handler changes it, the item has claimed the press
    // and the widgets behind it are skipped.
    InputListener delegate = event.getOwner ();
    
    this.item.getInputListener ().pointerPressed  (event, x, y);
    
    if (delegate != event.getOwner ())
      return;
  };
  this.dispatchPointer (event, x, y, true);
}
  
/**
 * The first widget whose band contains the point, which takes pointers, has a listener and matches
 * the isBelow layer, receives the press, and the loop ends there.
 */
private void dispatchPointer (InputEvent event, int x, int y, boolean isBelow)
{
  int minX = 0, minY = 0;
  int maxX = this.getWidth (), maxY = this.getHeight ();
  for (int i = 0, ii = this.children.size (); i < ii; i++)
  {
    Widget widget = (Widget) this.children.elementAt (i);
    
    int x1 = minX, y1 = minY;
    int x2 = maxX, y2 = maxY;
       
       /* Interior specification.
        */
       if (widget.marginTop == 0 && widget.marginBottom != 0)
         y1 = y2 - widget.marginBottom;
       else
       if (widget.marginTop != 0 && widget.marginBottom == 0)
         y2 = y1 + widget.marginTop;
       
       if (widget.marginLeft == 0 && widget.marginRight != 0)
         x1 = x2 - widget.marginRight;
       else
       if (widget.marginLeft != 0 && widget.marginRight == 0)
         x2 = x1 + widget.marginLeft;
    
    if (widget.getInputListener () != null 
    &&   widget.takesPointer
    &&   widget.behindItem == isBelow
    &&   Widget2.inBounds (this.translateX (x1), this.translateY (y1), this.translateX (x2), this.translateY (y2), x, y))
    {
      widget.getInputListener ().pointerPressed (event, x, y);
      return;
    };
    
    /* Transform for next item.
     */
    minX += widget.marginLeft;
    minY += widget.marginTop;
    maxX     -= widget.marginRight;
    maxY     -= widget.marginBottom;
  };
}

/**
 * Release and drag go only to the item, and only when it contains the point; decorations never see
 * them.
 */
public final void pointerReleased (InputEvent event, int x, int y)
{
  if (this.item.getInputListener () != null)
  {
    if (this.item.contains (x, y))
      this.item.getInputListener ().pointerReleased (event, x, y);
  };
}

public final void pointerDragged (InputEvent event, int x, int y)
{
  if (this.item.getInputListener () != null)
  {
    if (this.item.contains (x, y))
      this.item.getInputListener ().pointerDragged (event, x, y);
  };
}

/**
 * Three passes in order, front decorations, then the item, then decorations behind it, each
 * returning as soon as a handler changes the event's owner.
 */
public final void keyPressed (InputEvent event, int keyCode)
{
  InputListener delegate = event.getOwner ();
  
  /* First, test overlays and then its parent.
   */
  for (int i = 0, ii = this.children.size (); i < ii; i++)
  {
    Widget widget = (Widget) this.children.elementAt (i);
    if (widget.getInputListener () != null 
    &&   widget.takesKeys
    && !widget.behindItem)
    {
      widget.getInputListener ().keyPressed (event, keyCode);
      if (delegate != event.getOwner ())
        return;
    };
  };
    if (this.item.getInputListener () != null)
    {
      this.item.getInputListener ().keyPressed (event, keyCode);
      if (delegate != event.getOwner ())
        return;
    };
  for (int i = 0, ii = this.children.size (); i < ii; i++)
  {
    Widget widget = (Widget) this.children.elementAt (i);
    if (widget.getInputListener () != null 
    &&   widget.takesKeys
    &&   widget.behindItem)
    {
      widget.getInputListener ().keyPressed (event, keyCode);
      if (delegate != event.getOwner ())
        return;
    };
  };
}

/**
 * Key release and repeat go straight to the item, bypassing every decoration.
 */
public final void keyReleased (InputEvent event, int keyCode)
{
  if (this.item.getInputListener () != null)
  {
    this.item.getInputListener ().keyReleased (event, keyCode);
  };
}

public final void keyRepeated (InputEvent event, int keyCode)
{
  if (this.item.getInputListener () != null)
  {
    this.item.getInputListener ().keyRepeated (event, keyCode);
  };
}
};
