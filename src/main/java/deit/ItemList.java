/*
 * Keeps an ordered Vector of child widgets laid end to end along one axis (vertical for
 * orientation 0, horizontal otherwise) and sizes the list's scroll bounds from their summed
 * lengths and their largest cross size. One child at a time is selected: selecting records a
 * target pixel range, and each update() call moves the painted highlight range toward it through
 * applyScroll, scrolling to keep it in view, then enables the selected child and notifies the
 * SelectionListener. A child's enabled state marks it as the selected one, and painting draws
 * disabled children first so the enabled one lies on top. Key, pointer and Event input either goes
 * to the selected child or moves the selection, and the methods that change the list are
 * synchronized on it.
 */
package deit;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A widget that arranges a number of child widgets in a vertical or
 * horizontal list and lets one of them be selected.
 */
public class ItemList extends Widget2 implements InputListener, Focusable, ActionHandler {
  /**
   * Offering this event to offer() moves the selection forward; it is compared with Event.matches.
   */
  public static final Event nextKey=new Event();
  /**
   * Offering this event to offer() moves the selection backward.
   */
  public static final Event prevKey=new Event();

  /** Layout direction: 0 for vertical, 1 for horizontal. */
  private final int orientation;

  /** A vector of child widgets. */
  private Vector items = new Vector();

  /** Notified when scrolling to a newly selected item has finished. */
  private SelectionListener selectionListener=null;

  /**
   * When set and the list's width is fixed, each child is given the list's visible width when it
   * is attached, when the list's width changes and when the child reports a change through
   * onAction.
   */
  private boolean wrapX=false;
  /**
   * Same as wrapX, but for heights and the visible height.
   */
  private boolean wrapY=false;

  /** Index of the selected element. */
  private int selectedIndex=-1;

  /** Whether the list will cycle. */
  private boolean cyclic=false;
  /** Widget painted behind the selected item. */
  private Widget2 highlight;
  /** Whether the highlight is painted even when the list is disabled. */
  private boolean highlightWhenDisabled=true;
  /** Whether the highlight is still moving towards the selected item. */
  private boolean focusPending=false;
  /** When false, the highlight jumps to a newly selected item at once. */
  private boolean animateHighlight=true;

  /** Current start of the highlighted range. */
  private int highlightStart=0;
  /** Current end of the highlighted range. */
  private int highlightEnd=0;
  /** Start of the highlighted range to move to. */
  private int targetStart=0;
  /** End of the highlighted range to move to. */
  private int targetEnd=0;

  /** Whether an item is selected automatically when one is added. */
  private boolean autoSelect=true;
  /** Whether dragging the pointer scrolls the list. */
  private boolean dragScrolls=true;
  /**
   * Compared with KeyUtil.matches in keyPressed; the constructor picks UP and DOWN for a vertical
   * list, LEFT and RIGHT for a horizontal one.
   */
  private final int prevKeyCode;
  private final int nextKeyCode;

  /** Whether the list handles input events that move between elements of the
   * list.*/
  private boolean handlesNext=true;

  /**
  * Whether a tap on a newly selected item is passed on to that item.
  */
  private boolean handlesSelect=true;

  /** Whether the list handles input nested within the list. */
  private boolean handlesNested=true;

  private boolean dirty=false;

  public final ItemList setListener(SelectionListener listener) {
    this.selectionListener=listener; return this;
  }
  public final void setWrapX(boolean b) {this.wrapX=b;}
  public final void setWrapY(boolean b) {this.wrapY=b;}

  public final int getSelectedIndex() {return selectedIndex;}
  private boolean hasSelection() {
    if(selectedIndex>=0) return true;
    return false;
  }
  public final ItemList setCyclic(boolean b) {
    this.cyclic=b; return this;
  }
  /** Sets the widget painted behind the selected item. */
  public ItemList setHighlight(Widget2 highlight) {
    // The primary of the widget is kept, and it is the one that gets resized and painted behind
    // the selection.
    this.highlight=highlight.getPrimary(); return this;
  }
  public final ItemList clearHighlight() {
    this.highlight=null; return this;
  }
  public final void setAnimateHighlight(boolean b) {this.animateHighlight=b;}
  public final void setAutoSelect(boolean b) {this.autoSelect=b;}
  public final void setDragScrolls(boolean b) {this.dragScrolls=b;}
  public final void setHandlesNext(boolean handlesNext) {
    this.handlesNext=handlesNext;
  }
  public final void setHandlesSelect(boolean b) {this.handlesSelect=b;}

  public ItemList() {
    // The default highlight is a layout widget holding a Decoration filled with Theme.maskColor;
    // paintContent resizes it to the selected range on every paint.
    highlight=new Widget2().layout().addWidget(new Decoration()
      .setBackground(Theme.maskColor));
    orientation=0;
    prevKeyCode=Canvas.UP; nextKeyCode=Canvas.DOWN;
  }
  /**
   * Orientation 0 is vertical; any other value lays the items out horizontally.
   */
  public ItemList(int orientation) {
    highlight=new Widget2().layout().addWidget(new Decoration()
      .setBackground(Theme.maskColor));
    this.orientation=orientation;
    prevKeyCode=orientation==0 ? Canvas.UP : Canvas.LEFT;
    nextKeyCode=orientation==0 ? Canvas.DOWN : Canvas.RIGHT;
  }

  public final void addScrollIndicator() {
    // The indicator tracks verticalBounds, in horizontal lists as well.
    layout().addWidget(new ScrollAnimation(verticalBounds, 2));
  }

  public final void addScrollIndicator(int backColor, int borderColor) {
    layout().addWidget(new ScrollAnimation(verticalBounds, 2, backColor, borderColor));
  }

  /**
   * A null item is ignored; storing the primary means every later lookup, size change and paint
   * acts on the primary.
   */
  public final synchronized ItemList append(Widget2 item) {
    if(item==null) return this;
    items.addElement(item.getPrimary());
    attachItem(items.size()-1);
    return this;
  }

  /** Adds a scroll indicator on the right when b is true. */
  public final void setShowScrollbar(boolean b) {if(b) addScrollIndicator();}
  /** Paints no highlight behind the selected item when b is false. */
  public final void setShowBackground(boolean b) {if(!b) clearHighlight();}
  /** Sizes the list to its items when b is true. */
  public final void setAutoSize(boolean b) {if(b) {fitHorizontal(); fitVertical();}}
  /** Fills the screen and stretches the items to its width. */
  public final void fitToScreen() {
    // With wrapX set, attachItem, onAction and onWidthChanged give each child the list's visible
    // width.
    wrapX=true;
    setWidth(DrawUtil.getScreenWidth());
    setHeight(DrawUtil.getScreenHeight());
  }
  /** Makes every item the given width. */
  public final void setItemWidth(int width) {wrapX=true; setWidth(width);}
  /** Whether the highlight is painted even when the list is disabled. */
  public final ItemList setHighlightWhenDisabled(boolean b) {highlightWhenDisabled=b; return this;}

  /**
   * The index goes to Vector.insertElementAt, which throws for an index beyond size(). Items at
   * and after it move one place, so a later selection gets its index and pixel ranges shifted by
   * the new item's length. Example: vertical list, selected index 2 with range 40..60; inserting a
   * 15 px item at index 1 gives index 3 and range 55..75.
   */
  public final synchronized ItemList insert(Widget2 item, int index) {
    if(item==null) return this;

    items.insertElementAt(item.getPrimary(), index);
    // attachItem may auto-select, so the earlier selection is saved to compare against.
    int oldSelectedIndex=selectedIndex; // save state
    attachItem(index);
    // The selected index now names the new item, so selectNext searches forward and normally lands
    // on the previously selected item at index+1, recomputing its range; failing that the search
    // goes backward, and with nothing found the selection is cleared.
    if(oldSelectedIndex==index) {
      if(!selectNext()) { // try to select next item below it
        if(!selectPrevious()) { // try to select next item above it
          unselectAll(); // no other items, clear the selection
        }
      }
    } else if(oldSelectedIndex>index) { // increase index of new selected item
      ++selectedIndex;
      int diff;
      switch(orientation) {
      case 0: diff=item.getPrimary().getHeight(); break;
      default: diff=item.getPrimary().getWidth(); break;
      }
      highlightStart+=diff; highlightEnd+=diff;
      targetStart+=diff; targetEnd+=diff;
    }
    // clampPosition is given the current highlight range so the scroll position follows the
    // shifted selection.
    switch(orientation) {
    case 0: verticalBounds.clampPosition(highlightStart, highlightEnd); break;
    default: horizontalBounds.clampPosition(highlightStart, highlightEnd); break;
    }
    return this;
  }

  /**
  * Moves the last item to the first index of the list and moves all
  * the others up one.
  */
  public final void moveLastToFirst() {
    // On an empty list lastElement throws NoSuchElementException.
    int lastIndex=items.size()-1;
    Widget2 item=(Widget2)items.lastElement();
    items.removeElementAt(lastIndex);
    items.insertElementAt(item.getPrimary(), 0);
    int diff;
    // The selected index moves up one modulo the size, so a selected last item becomes index 0.
    // Example: 5 items, selected 4 gives 0; selected 2 gives 3.
    if(selectedIndex>=0) selectedIndex=(selectedIndex+1)%items.size();
    // Every other item moves down by the moved item's length. Example: moved item 20 px high,
    // selected range 40..60 becomes 60..80.
    switch(orientation) {
    case 0: diff=item.getPrimary().getHeight(); break;
    default: diff=item.getPrimary().getWidth(); break;
    }
    if(selectedIndex==0) diff=-targetStart; // the selected item itself moved to the front
    highlightStart+=diff; highlightEnd+=diff;
    targetStart+=diff; targetEnd+=diff;
    switch(orientation) {
    case 0: verticalBounds.clampPosition(highlightStart, highlightEnd); break;
    default: horizontalBounds.clampPosition(highlightStart, highlightEnd); break;
    }
  }

  /**
  * Moves the first item to the last index of the list and moves all
  * the others down one.
  */
  public final void moveFirstToLast() {
    // The selected first item is about to move to the end, so the selection moves to a neighbour
    // first; cycling is switched off during the search so it cannot wrap, and the old setting is
    // restored afterward.
    if(selectedIndex==0) {
      boolean oldcyclic=cyclic;
      this.cyclic=false;
      if(!selectNext()) { // try to select next item below it
        if(!selectPrevious()) { // try to select next item above it
          unselectAll(); // no other items, clear the selection
        }
      }
      this.cyclic=oldcyclic;
    }
    // On an empty list firstElement throws NoSuchElementException.
    Widget2 item=(Widget2)items.firstElement();
    items.removeElementAt(0);
    items.addElement(item.getPrimary());
    int diff;
    // Items after the first move up by its length. Example: selected index 3 with range 50..70 and
    // a 20 px first item give index 2 and range 30..50.
    if(selectedIndex>0) {
      --selectedIndex;
      if(orientation==0) {
        diff=item.getPrimary().getHeight();
        highlightStart-=diff; highlightEnd-=diff;
        targetStart-=diff; targetEnd-=diff;
        verticalBounds.clampPosition(highlightStart, highlightEnd);
      } else {
        diff=item.getPrimary().getWidth();
        highlightStart-=diff; highlightEnd-=diff;
        targetStart-=diff; targetEnd-=diff;
        horizontalBounds.clampPosition(highlightStart, highlightEnd);
      }
    }
  }

  /**
   * Registers the list as the child's listener so the child's size changes reach onAction, applies
   * wrapping, recomputes totals, then may select and enable an item.
   */
  private void attachItem(int index) {
    Widget2 ps=(Widget2)items.elementAt(index);
    ps.getPrimary().setListener(this);
    if(wrapX&&isWidthFixed()) ps.getPrimary()
      .setWidth(horizontalBounds.visibleSize);
    if(wrapY&&isHeightFixed()) ps.getPrimary()
      .setHeight(verticalBounds.visibleSize);
    updateMaxY();
    updateMaxX();

    // On a list without a selection, adding an item selects the first visible one when autoSelect
    // is on; resetScroll jumps the highlight there instead of animating.
    if(!hasSelection()&&autoSelect) {
      selectNext();
      resetScroll();
    }
    // A visible selected child is enabled at once, since being enabled is what marks the selected
    // item during painting.
    if(hasSelection()&&getSelectedItem().isVisible()
    &&!getSelectedItem().isEnabled()) {
      getSelectedItem().setEnabled(true);
    }
  }

  public final synchronized ItemList clear() {
    // Unselecting first disables the selected child; clearing the listeners stops removed children
    // from calling onAction.
    unselectAll();
    int count=items.size();
    for(int i=0; i<count; ++i) ((Widget2)items.elementAt(i)).getPrimary()
      .setListener(null);
    items.removeAllElements();
    horizontalBounds.setTotalSize(0);
    verticalBounds.setTotalSize(0);
    return this;
  }
  /**
   * Both ranges are zeroed, so paintContent draws no highlight because start equals end.
   */
  private synchronized void unselectAll() {
    if(!hasSelection()) return;
    if(getSelectedItem().isEnabled()) getSelectedItem().setEnabled(false);
    selectedIndex=-1;
    focusPending=false;
    highlightStart=0; highlightEnd=0;
    targetStart=0; targetEnd=0;
  }

  /**
   * The index must be in range: getItem yields null otherwise and the getPrimary call below
   * throws.
   */
  public final synchronized void removeAt(int index) {
    Widget2 item=getItem(index);
    // The selection moves to a neighbour without cycling, so it cannot jump to the far end; its
    // range is computed while the removed item is still present, which is why the shift below
    // follows.
    if(selectedIndex==index) {
      boolean oldcyclic=cyclic;
      this.cyclic=false;
      if(!selectNext()) { // try to select next item below it
        if(!selectPrevious()) { // try to select next item above it
          unselectAll(); // no other items, clear the selection
        }
      }
      this.cyclic=oldcyclic;
    }
    item.getPrimary().setListener(null);
    items.removeElement(item);
    updateMaxX();
    updateMaxY();
    int diff;
    // Example: removing a 20 px item at index 1 while index 3 with range 50..70 is selected gives
    // index 2 and range 30..50.
    if(selectedIndex>index) {
      --selectedIndex;
      if(orientation==0) {
        diff=item.getPrimary().getHeight();
        highlightStart-=diff; highlightEnd-=diff;
        targetStart-=diff; targetEnd-=diff;
        verticalBounds.clampPosition(highlightStart, highlightEnd);
      } else {
        diff=item.getPrimary().getWidth();
        highlightStart-=diff; highlightEnd-=diff;
        targetStart-=diff; targetEnd-=diff;
        horizontalBounds.clampPosition(highlightStart, highlightEnd);
      }
    }
  }

  /**
   * An index out of range yields null rather than an exception.
   */
  public final Widget2 getItem(int index) {
    try {return(Widget2)items.elementAt(index);}
    catch(Exception np){return null;}
  }

  public final int size() {return items.size();}

  /**
   * Yields null while selectedIndex is -1.
   */
  public final Widget2 getSelectedItem() {
    try {return(Widget2)items.elementAt(selectedIndex);}
    catch(Exception np){return null;}
  }

  /**
   * Called by children, registered in attachItem, when they change; it reapplies the wrap size and
   * recomputes both totals.
   */
  public final void onAction(Widget2 source) {
    if(wrapX&&isWidthFixed()) source.setWidth(horizontalBounds.visibleSize);
    if(wrapY&&isHeightFixed()) source.setHeight(verticalBounds.visibleSize);
    updateMaxX(); updateMaxY();
  }
  /**
   * Total width is the widest child for a vertical list and the sum of widths for a horizontal
   * one. Example: widths 30, 50, 40 give 50 vertically and 120 horizontally.
   */
  private void updateMaxX() {switch(orientation) {
  case 0: {
    int maxX=0;
    Widget2 item;
    for(int i=0, size=items.size(); i<size; ++i) {
      item=(Widget2)items.elementAt(i);
      if(maxX<item.getWidth()) {
        maxX=item.getWidth();
      }
    }
    horizontalBounds.setTotalSize(maxX);
    break;
  }
  case 1: {
    int sumX=0;
    Widget2 item;
    for(int i=0, size=items.size(); i<size; ++i) {
      item=(Widget2)items.elementAt(i);
      // With a fixed list width, a child wider than the visible width is cut to it; the listener
      // is detached meanwhile so the child's change report does not call back into onAction.
      if(isWidthFixed()&&item.getPrimary().getWidth()>horizontalBounds
      .visibleSize) {
        item.getPrimary().setListener(null);
        item.getPrimary().setWidth(horizontalBounds.visibleSize);
        item.getPrimary().setListener(this);
      }
      sumX+=item.getWidth();
    }
    horizontalBounds.setTotalSize(sumX);
    break;
  }
  }}
  /**
   * Total height is the sum of heights for a vertical list and the tallest child for a horizontal
   * one. Example: heights 20, 35, 25 give 80 vertically and 35 horizontally.
   */
  private void updateMaxY() {switch(orientation) {
  case 0: {
    int sumY=0;
    Widget2 item;
    for(int i=0, size=items.size(); i<size; ++i) {
      item=(Widget2)items.elementAt(i);
      if(isHeightFixed()&&item.getPrimary().getHeight()>verticalBounds
      .visibleSize) {
        item.getPrimary().setListener(null);
        item.getPrimary().setHeight(verticalBounds.visibleSize);
        item.getPrimary().setListener(this);
      }
      sumY+=item.getHeight();
    }
    verticalBounds.setTotalSize(sumY);
    break;
  }
  case 1: {
    int maxY=0;
    Widget2 item;
    for(int i=0, size=items.size(); i<size; ++i) {
      item=(Widget2)items.elementAt(i);
      if(maxY<item.getHeight()) {
        maxY=item.getHeight();
      }
    }
    verticalBounds.setTotalSize(maxY);
    break;
  }
  }}

  /**
   * A vertical list with wrapY already gives children its own height, so only the list itself is
   * fitted. Otherwise each child fits with its listener detached, totals are recomputed, and the
   * list's own fit runs last with totals current.
   */
  public final void fitVertical() {
    if(orientation==0&&wrapY) {
      super.fitVertical();
      return;
    }
    for(int i=0, size=items.size(); i<size; ++i) {
      Widget2 ps=(Widget2)items.elementAt(i);
      ps.getPrimary().setListener(null);
      ps.getPrimary().fitVertical();
      ps.getPrimary().setListener(this);
    }
    updateMaxX(); updateMaxY();
    super.fitVertical();
  }

  /**
   * Mirror of fitVertical for widths, short-circuiting for a horizontal list with wrapX.
   */
  public final void fitHorizontal() {
    if(orientation==1&&wrapX) {
      super.fitHorizontal();
      return;
    }
    for(int i=0, size=items.size(); i<size; ++i) {
      Widget2 ps=(Widget2)items.elementAt(i);
      ps.getPrimary().setListener(null);
      ps.getPrimary().fitHorizontal();
      ps.getPrimary().setListener(this);
    }
    updateMaxX(); updateMaxY();
    super.fitHorizontal();
  }

  /**
   * Acts only when wrapX is set and the width is fixed, stretching every child to the new visible
   * width with its listener detached, then recomputing totals.
   */
  protected final void onWidthChanged() {
    if(wrapX&&isWidthFixed()) {
      for(int i=0, size=items.size(); i<size; ++i) {
        Widget2 ps=(Widget2)items.elementAt(i);
        ps.getPrimary().setListener(null);
        ps.getPrimary().setWidth(horizontalBounds.visibleSize);
        ps.getPrimary().setListener(this);
      }
      updateMaxX(); updateMaxY();
    }
  }

  /**
   * Height counterpart of onWidthChanged, governed by wrapY.
   */
  protected final void onHeightChanged() {
    if(wrapY&&isHeightFixed()) {
      for(int i=0, size=items.size(); i<size; ++i) {
        Widget2 ps=(Widget2)items.elementAt(i);
        ps.getPrimary().setListener(null);
        ps.getPrimary().setHeight(verticalBounds.visibleSize);
        ps.getPrimary().setListener(this);
      }
      updateMaxX(); updateMaxY();
    }
  }

  /**
   * The highlight is painted first so children draw over it; two passes then paint disabled
   * children and afterward the enabled (selected) one, which ends up on top where they overlap.
   */
  protected final synchronized void paintContent(Graphics g) {
    // paint the highlight behind the selected element
    if(highlightWhenDisabled||isEnabled()) {
      if(highlight!=null) {
        if(orientation==0) {
          // Equal ends mean nothing is selected or the item has zero length; the highlight spans
          // the full cross size of the list.
          if(highlightStart!=highlightEnd) {
            highlight.setWidth(horizontalBounds.totalSize);
            highlight.setHeight(highlightEnd-highlightStart);
            highlight.paintAt(g, 0, highlightStart);
          }
        } else {
          if(highlightStart!=highlightEnd) {
            highlight.setWidth(highlightEnd-highlightStart);
            highlight.setHeight(verticalBounds.totalSize);
            highlight.paintAt(g, highlightStart, 0);
          }
        }
      }
    }
    Widget2 item;
    int current;
    switch(orientation) {
    case 0:
      // paint non-selected elements
      current=0;
      for(int i=0, size=items.size(); i<size; ++i) {
        item=(Widget2)items.elementAt(i);
        // An item is painted when its span touches the clip, bounds inclusive. Example: clip y
        // 100, height 50; an item at 90 with height 10 reaches 100 and is painted.
        if(current+item.getHeight()>=g.getClipY()
        &&current<=g.getClipY()+g.getClipHeight()) {
          if(!item.getPrimary().isEnabled()) {
            paintItemVertical(g, item.getPrimary(), current);
          }
        } else {
          // mark hidden to disable input
          item.positionX=1000; item.positionY=1000;
        }
        // The offset grows by every item's height, painted or not, so positions stay cumulative.
        current+=item.getHeight();
      }
      // paint selected item
      current=0;
      for(int i=0, size=items.size(); i<size; ++i) {
        item=(Widget2)items.elementAt(i);
        if(current+item.getHeight()>=g.getClipY()
        &&current<=g.getClipY()+g.getClipHeight()) {
          if(item.getPrimary().isEnabled()) {
            paintItemVertical(g, item.getPrimary(), current);
          }
        } else {
          // mark hidden to disable input
          item.positionX=1000; item.positionY=1000;
        }
        current+=item.getHeight();
      }
      break;
    case 1:
      // paint non-selected elements
      current=0;
      for(int i=0, size=items.size(); i<size; ++i) {
        item=(Widget2)items.elementAt(i);
        if(current+item.getWidth()>=g.getClipX()
        &&current<=g.getClipX()+g.getClipWidth()) {
          if(!item.getPrimary().isEnabled()) {
            paintItemHorizontal(g, item, current);
          }
        } else {
          item.positionX=1000; item.positionY=1000;
        }
        // The offset grows by the primary's width while the clip test uses item.getWidth().
        current+=item.getPrimary().getWidth();
      }
      // paint selected item
      current=0;
      for(int i=0, size=items.size(); i<size; ++i) {
        item=(Widget2)items.elementAt(i);
        if(current+item.getWidth()>=g.getClipX()
        &&current<=g.getClipX()+g.getClipWidth()) {
          if(item.getPrimary().isEnabled()) {
            paintItemHorizontal(g, item, current);
          }
        } else {
          item.positionX=1000; item.positionY=1000;
        }
        current+=item.getPrimary().getWidth();
      }
      break;
    }
  }
  /**
   * Right alignment puts the item at total width minus its width, centring uses halves. Example:
   * total 100, item 60 gives x 40 right-aligned and 50-30=20 centred. An exception while painting
   * is logged so the remaining items still paint.
   */
  private void paintItemVertical(Graphics g, Widget2 item, int line) {
    int alignX=0;
    if(getAlignment().isRight()) {
      alignX=horizontalBounds.totalSize-item.getPrimary().getWidth();
    } else if(getAlignment().isHCenter()) {
      alignX=(horizontalBounds.totalSize>>1)-(item.getPrimary().getWidth()>>1);
    }
    try {
      item.getPrimary().paintAt(g, alignX, line);
    } catch(Exception ex) {
      Log.error("ItemList.paintItemVert "+ex);
    }
  }
  /**
   * Mirror of paintItemVertical: bottom alignment uses total height minus item height, vertical
   * centring uses halves.
   */
  private void paintItemHorizontal(Graphics g, Widget2 item, int line) {
    int alignY=0;
    if(getAlignment().isBottom()) {
      alignY=verticalBounds.totalSize-item.getPrimary().getHeight();
    } else if(getAlignment().isVCenter()) {
      alignY=(verticalBounds.totalSize>>1)-(item.getPrimary().getHeight()>>1);
    }
    try {
      item.getPrimary().paintAt(g, line, alignY);
    } catch(Exception ex) {
      Log.error("ItemList.paintItemHoriz "+ex);
    }
  }

  /**
   * The highlight animation is advanced before each child's own update.
   */
  public synchronized void update() {
    applyScroll();
    for(int i=0, size=items.size(); i<size; ++i) {
      Widget2 ps=(Widget2)items.elementAt(i);
      ps.getPrimary().update();
    }
  }
  /**
   * While a selection is pending, each highlight end approaches its target. The scroll position is
   * left alone while the highlight moves forward and the view already starts after the highlight,
   * or moves back while the view starts before it; otherwise clampPosition brings the range into
   * view.
   */
  private synchronized void applyScroll() {
    if(focusPending) {
      highlightStart=DrawUtil.approach(highlightStart, targetStart, 3, 0);
      highlightEnd=DrawUtil.approach(highlightEnd, targetEnd, 3, 0);
      switch(orientation) {
      case 0:
        if((highlightStart<targetStart&&verticalBounds.position>highlightStart)
        || (highlightEnd>targetEnd&&verticalBounds.position<highlightStart)) {
          // do nothing
        } else {
          verticalBounds.clampPosition(highlightStart, highlightEnd);
        }
        break;
      case 1:
        if((highlightStart<targetStart&&horizontalBounds.position>highlightStart)
        || (highlightEnd>targetEnd&&horizontalBounds.position<highlightStart)) {
          // do nothing
        } else {
          horizontalBounds.clampPosition(highlightStart, highlightEnd);
        }
        break;
      }
      // On arrival the pending flag is cleared, the selected child is enabled and the listener
      // notified, once per selection.
      if(highlightStart==targetStart&&highlightEnd==targetEnd) {
        focusPending=false;
        // A null selection here throws inside the try and is logged as a warning.
        try {
          if(!getSelectedItem().isEnabled()) {
            getSelectedItem().setEnabled(true);
          }
        } catch(Exception ex) {
          Log.warn("ItemList: setFocus() "+ex+" "+ex.getMessage());
        }
        if(selectionListener!=null) selectionListener.onSelect();
      }
      Game.getInstance().skipFrame();
    }
  }

  /**
   * Out-of-range or invisible indexes are ignored. The target range is the running length up to
   * and including the item. Example: heights 20, 30, 25 and index 2 give diff 75 and target
   * 50..75. With animateHighlight off, resetScroll completes the selection within this call.
   */
  public final void selectItem(int index) {
    if(index>=0&&index<items.size()) {
      if(!((Widget2)items.elementAt(index)).isVisible()) {
        return;
      }
      // The new item is enabled only when applyScroll sees the highlight arrive.
      if(hasSelection()) getSelectedItem().setEnabled(false);
      selectedIndex=index;
      int i=selectedIndex;
      if(orientation==0) {
        int diff=0;
        for(int j=0; j<=i; ++j) {
          diff+=((Widget2)items.elementAt(j)).getHeight();
        }
        targetStart=diff-((Widget2)items.elementAt(i)).getHeight();
        targetEnd=diff;
      } else {
        int diff=0;
        for(int j=0; j<=i; ++j) {
          diff+=((Widget2)items.elementAt(j)).getWidth();
        }
        targetStart=diff-((Widget2)items.elementAt(i)).getWidth();
        targetEnd=diff;
      }
      focusPending=true;
      if(!animateHighlight) resetScroll();
    }
  }
  /**
   * Jumps the highlight to the target, so applyScroll completes the selection at once; for an
   * ignored index the old targets are reapplied.
   */
  public final void selectAndRefresh(int index) {
    selectItem(index);
    resetScroll();
  }
  private void resetScroll() {
    highlightStart=targetStart; highlightEnd=targetEnd;
    applyScroll();
  }

  /**
   * Scans forward from selectedIndex (from 0 when nothing is selected) for the first visible item,
   * wrapping to 0 only when cyclic; j stops the scan after size steps. Forward moves animate,
   * while a wrap to a lower index jumps so the highlight does not sweep back across the list.
   * Example: 4 items, cyclic, selected 3, item 0 visible: target 0 via selectAndRefresh. Returns
   * whether the selection changed.
   */
  public boolean selectNext() {
    int targetIndex=selectedIndex;
    int i=selectedIndex;
    int j=0;
    while(true) {
      ++i;
      if(i>=items.size()) {
        // wrapped to top
        if(!cyclic) break;
        i=0;
      }
      // should I continue searching?
      if(j++>=items.size()) break;
      // is selectable?
      if(((Widget2)items.elementAt(i)).isVisible()) {
        targetIndex=i;
        break;
      }
    }
    if(targetIndex!=selectedIndex) {
      if(selectedIndex<targetIndex) {
        selectItem(targetIndex);
      } else {
        selectAndRefresh(targetIndex);
      }
      return true;
    } else return false;
  }

  /**
   * Mirror of selectNext scanning backward, wrapping to the last item when cyclic; the bound lets
   * it examine at most size-1 items, and backward moves animate while wraps jump.
   */
  public boolean selectPrevious() {
    int targetIndex=selectedIndex;
    int i=selectedIndex;
    int j=0;
    while(true) {
      --i;
      if(i<0) {
        // wrapped to bottom
        if(!cyclic) break;
        i=items.size()-1;
      }
      // should we continue searching?
      if(j++>=items.size()-1) break;
      // is selectable?
      if(((Widget2)items.elementAt(i)).isVisible()) {
        targetIndex=i;
        break;
      }
    }
    if(targetIndex!=selectedIndex) {
      if(selectedIndex>targetIndex) {
        selectItem(targetIndex);
      } else {
        selectAndRefresh(targetIndex);
      }
      return true;
    } else return false;
  }

  /**
   * Enabling a list without a selection selects its first visible item and jumps the highlight
   * there.
   */
  public final void setEnabled(boolean value) {
    super.setEnabled(value);
    if(value&&!hasSelection()) {
      selectNext();
      resetScroll();
    }
  }

  public final InputListener getInputListener() {return this;}
  /**
   * An event the list already owns is released and given the key. Otherwise the selected child's
   * listener gets it first, and a changed owner afterward is taken as the child handling it. Only
   * then do prev and next keys move the selection, grabbing the event on success so later
   * listeners skip it.
   */
  public final void keyPressed(InputEvent event, int key) {
    if(event.isOwnedBy(this)) {
      event.release(this);
      event.setKey(key); return;
    }
    InputListener oldKeyListener=event.getOwner();
    if(handlesNested) {
      if(getSelectedItem()!=null
      &&getSelectedItem().getInputListener()!=null) getSelectedItem()
        .getInputListener().keyPressed(event, key);
      if(oldKeyListener!=event.getOwner()) return; // handled by child
    }
    if(handlesNext) {
      boolean result=false;
      if(KeyUtil.matches(key, prevKeyCode)) result=selectPrevious();
      else if(KeyUtil.matches(key, nextKeyCode)) result=selectNext();
      if(result) {
        // handled. block other listeners from receiving it
        event.grab(this);
      }
    }
  }
  public final void keyReleased(InputEvent event, int key) {
  }
  /**
   * Repeated keys do not move the selection; they only release the list's hold on the event.
   */
  public final void keyRepeated(InputEvent event, int key) {
    event.release(this);
  }
  /**
   * The owner is read after the list grabs the event, so a child that takes the event changes the
   * owner; the press is forwarded only when it lies inside the selected item.
   */
  public final void pointerPressed(InputEvent event, int x, int y) {
    if(event.isOwnedBy(this)) {
      event.release(this);
      event.setPointer(x, y); return;
    }
    event.grab(this);
    InputListener oldKeyListener=event.getOwner();
    if(handlesNested) {
      if(getSelectedItem()!=null
      &&getSelectedItem().getInputListener()!=null
      &&getSelectedItem().contains(x, y)) getSelectedItem()
        .getInputListener().pointerPressed(event, x, y);
      if(oldKeyListener!=event.getOwner()) return; // handled by child
    }
  }
  /**
   * The first visible, unselected child containing the event's stored pointer position must also
   * contain the release point, so press and release both fall on it; it is then selected with
   * animation. When handlesSelect is on, the selection jumps there, the child receives a press and
   * the event is redirected to the release point.
   */
  public final void pointerReleased(InputEvent event, int x, int y) {
    event.release(this);
    // test if it hits any element that isn't selected. if so, select it
    int candidateIndex=-1;
    Widget2 candidate=null;
    for(int i=0, size=items.size(); i<size; ++i) {
      Widget2 ps=(Widget2)items.elementAt(i);
      if(ps.isVisible()&&getSelectedItem()!=ps
      &&ps.contains(event.getPointerX(), event.getPointerY())) {
        candidateIndex=i; candidate=ps;
        break;
      }
    }
    if(candidate!=null&&candidate.contains(x, y)) {
      selectItem(candidateIndex);
    } else {
      candidate=null;
    }
    if(candidate!=null&&handlesSelect&&getSelectedItem()!=null
    &&getSelectedItem().getInputListener()!=null
    &&getSelectedItem().contains(x, y)) {
      selectAndRefresh(selectedIndex);
      getSelectedItem().getInputListener().pointerPressed(event, x, y);
      event.redirect(x, y);
    }
  }

  /**
   * Each axis scrolls by the event's stored coordinate minus the current one. Example: the pointer
   * moving down 10 px scrolls vertically by -10.
   */
  public final void pointerDragged(InputEvent event, int x, int y) {
    if(dragScrolls) {
      verticalBounds.scrollBy(event.getY()-y);
      horizontalBounds.scrollBy(event.getX()-x);
    }
  }

  /**
  * Handles the next and previous commands.
  */
  public final boolean offer(Event event) {
    // Both events count as handled even when the selection could not move.
    if(event.matches(nextKey)) {selectNext(); return true;}
    else if(event.matches(prevKey)) {selectPrevious(); return true;}
    return false;
  }
}
