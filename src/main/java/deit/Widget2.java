package deit;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/** 
 * A base class representing any kind of content,
 * whether a named item in the list, or a centered text box.
 */
public class Widget2 implements Drawable {
  /**
   * Properties live on the base widget. A LayoutPanel stores them on the item it wraps.
   */
  private Hashtable properties = null;
  
  public final void setProperty(Object key, Object value) {
    Widget2 owner = this;
    // setProperty walks through nested panels. getProperty and getFlag read from getBase() of this
    // widget only.
    while (owner instanceof LayoutPanel) { owner = owner.getBase(); }
    if (owner.properties == null) { owner.properties = new Hashtable(); }
    owner.properties.put(key, value);
  }
  /** Stores TRUE under the given key; the value argument is not used. */
  public final void setFlag(Object key, boolean value) { setProperty(key, new Boolean(true)); }
  public final Object getProperty(Object key, Object defaultValue) { return (getBase().properties != null && getBase().properties.containsKey(key)) ? getBase().properties.get(key) : defaultValue; }
  public final boolean getFlag(Object key, boolean defaultValue) {
    try { 
      // A value that is not a Boolean makes the cast throw, and the result is false, not
      // defaultValue.
      return (getBase().properties != null && getBase().properties.containsKey(key)) ? (Boolean)getBase().properties.get(key) : defaultValue;
    } catch (Exception e) { return false; }
  }
  
  /** Stretch the item to the width of its list. */
  public static final Integer KEY_WRAP_X = new Integer(100);
  /** Stretch the item to the height of its list. */
  public static final Integer KEY_WRAP_Y = new Integer(101);
  /** An {@link Alignment} that places the item in its list. */
  public static final Integer KEY_ALIGNMENT = new Integer(200);
  
  /**
   * An optional handler, notified when this widget changes.
   * May be <code>null</code>.
   */
  public ActionHandler listener = null;
  
  public final void setListener(ActionHandler handler) { listener = handler; }
  
  /**
   * Per axis, visibleSize is the allocated size, totalSize is the content size and position is the
   * scroll offset, as paint uses them.
   */
  public final ScrollBar horizontalBounds = new ScrollBar(this);
  public final ScrollBar verticalBounds = new ScrollBar(this);
  private Alignment layoutParams = new Alignment(5);
  private boolean visible = true;
  private boolean enabled = false;
  /**
   * -1 means no background fill.
   */
  private int fillColor = -1;
  
  public final int getFillColor() { return getBase().fillColor; }
  /** Applies a fixed fill color; the argument is not used. */
  public final void setFillColor(int color) { getBase().fillColor = 14212579; }
  
  private LayoutPanel childLayout = null;
  
  /**
   * Created on first use. Once it exists, getPrimary returns it instead of this widget.
   */
  public LayoutPanel layout() {
    if (childLayout == null) {
      childLayout = new LayoutPanel(this);
    }
    return childLayout;
  }
  
  /**
   * Returns this only when a subclass implements InputListener.
   */
  public InputListener getInputListener() { return (this instanceof InputListener) ? (InputListener) this : null; }
  
  public Widget2 getPrimary() { return childLayout != null ? childLayout : this; }
  /**
   * A LayoutPanel maps to the item it wraps; any other widget is its own base.
   */
  public Widget2 getBase() { return this instanceof LayoutPanel ? ((LayoutPanel)this).item : this; }
  
  /** Offset recorded during last paint call. */
  public int positionX = 1000;
  /** Offset recorded during last paint call. */
  public int positionY = 1000;
  public final int translateX(int x) { return this.positionX + x; }
  public final int translateY(int y) { return this.positionY + y; }
  /**
   * Uses the position recorded by the last paint, so it is only meaningful after this widget has
   * been painted.
   */
  public final boolean contains(int x, int y) { return inBounds(
    this.positionX, this.positionY, 
    this.positionX + this.horizontalBounds.visibleSize, 
    this.positionY + this.verticalBounds.visibleSize, x, y); }
  /**
   * Inclusive on all four edges, so a point on the right or bottom edge counts as inside.
   */
  public static boolean inBounds(int left, int top, int right, int bottom, int x, int y) {
    return left <= x && x <= right && top <= y && y <= bottom;
  }
  
  /**
   * Draws this widget and its descendants at the given coordinates.
   */
  public final void paintAt(Graphics g, int x, int y) {
    // The translation is undone in finally, and exceptions from painting are swallowed, so one
    // failing widget does not stop its siblings.
    try {
      g.translate(x,y);
      paint(g);
    } catch (Exception e) {
    } finally {
      g.translate(-x, -y);
    }
  }
  
  public void paint(Graphics g) {
    // Records the absolute offset that translateX, translateY and contains rely on.
    this.positionX = g.getTranslateX();
    this.positionY = g.getTranslateY();
    
    try {
      DrawUtil.pushClip(g, 0, 0, this.horizontalBounds.visibleSize, this.verticalBounds.visibleSize);
      
      // fill the background when a fill color is set
      if (getBase().fillColor != -1) {
        g.setColor(getBase().fillColor);
        g.fillRect(0, 0, this.horizontalBounds.visibleSize, this.verticalBounds.visibleSize);
      }
      
      // A scrollable axis shifts by -position. Otherwise the content is aligned right or bottom,
      // or centered. Example: visible 101 and total 61 center at 50-30 = 20, since each size is
      // halved separately.
      final int x = 0 + (horizontalBounds.isScrollable() ? -horizontalBounds.position 
        : layoutParams.isRight() ? (horizontalBounds.visibleSize - horizontalBounds.totalSize) 
        : layoutParams.isHCenter() ? ((horizontalBounds.visibleSize>>1) - (horizontalBounds.totalSize>>1)) 
        : 0);
      final int y = 0 + (verticalBounds.isScrollable() ? -verticalBounds.position 
        : layoutParams.isBottom() ? (verticalBounds.visibleSize - verticalBounds.totalSize) 
        : layoutParams.isVCenter() ? ((verticalBounds.visibleSize>>1) - (verticalBounds.totalSize>>1)) 
        : 0);
      try {
        g.translate(x, y);
        paintContent(g);
      } finally {
        g.translate(-x, -y);
      }
    } catch (Exception e) {
    } finally {
      // Always pops, keeping the clip stack balanced when painting throws.
      DrawUtil.popClip(g);
    }
  }
  
  protected void paintContent(Graphics g) {}
  
  public void update() {}

  /**
   * Alignment options used to position this widget, within its parent.
   * @see Alignment
   */
  public final Widget2 setAlignment(int alignment) { this.layoutParams.value = alignment; return this; }
  
  /**
   * Configures alignment options used to position this widget, within its parent.
   * @see Alignment
   */
  public final Alignment getAlignment() { return this.layoutParams; }

  /** The width, in pixels, allocated for the item's drawing area. */
  public final int getWidth() { return this.horizontalBounds.visibleSize; }
  /** The height, in pixels, allocated for the item's drawing area. */
  public final int getHeight() { return this.verticalBounds.visibleSize; }
  /** The width, in pixels, allocated for the item's drawing area. */
  public final Widget2 setWidth(int width) { this.horizontalBounds.setVisibleSize(width); return this; }
  /** The height, in pixels, allocated for the item's drawing area. */
  public final Widget2 setHeight(int height) { this.verticalBounds.setVisibleSize(height); return this; }
  
  /**
   * Fitting acts on the base widget's bounds.
   */
  public void fitHorizontal() { this.getBase().horizontalBounds.fitToContent(); }
  public void fitVertical() { this.getBase().verticalBounds.fitToContent(); }
  /**
   * Fits to the content first, then caps the height at the maximum.
   */
  public final void limitHeight(int maximumHeight) { fitVertical(); if (getHeight() > maximumHeight) { setHeight(maximumHeight); } }
  
  protected void onWidthChanged() {}
  protected void onHeightChanged() {}

  public void onBoundsChanged(ScrollBar bounds) {
    // The listener is muted during the size callbacks, so changes made inside them send no
    // notifications. It is then notified once.
    ActionHandler save = this.listener;
    this.listener = null;
    if (bounds == horizontalBounds) { onWidthChanged(); }
    if (bounds == verticalBounds) { onHeightChanged(); }
    this.listener = save;
    
    if (this.listener != null) { listener.onAction(this); }
  }
  public final void notifyChanged() {
    if (this.listener != null) { this.listener.onAction(this); }
  }
  
  /** Returns the horizontal bounds' fixed-size flag. */
  public final boolean isWidthFixed() { return this.horizontalBounds.sizeFixed; }
  /** Returns the vertical bounds' fixed-size flag. */
  public final boolean isHeightFixed() { return this.verticalBounds.sizeFixed; }
  /** Clears the horizontal bounds' fixed-size flag. */
  public final void clearWidthFixed() { this.horizontalBounds.sizeFixed = false; }
  
  /** Hides (when <code>false</code>) or shows this item (when <code>true</code>). */
  public final boolean isVisible() { return getBase().visible; }
  /** Hides (when <code>false</code>) or shows this item (when <code>true</code>). */
  public final Widget2 setVisible(boolean visible) { getBase().visible = visible; return this; }
  
  /** Returns the enabled flag. */
  public boolean isEnabled() { return getBase().enabled; }
  /** Sets the enabled flag. */
  public void setEnabled(boolean enabled) { getBase().enabled = enabled; getBase().onEnabledChanged(enabled); }
  /** Called when this item becomes the shown (enabled) one, or stops being it. */
  public void onEnabledChanged(boolean enabled) {}
  
  /** Adds an item to this widget's layout. */
  public Widget2 addWidget(Widget widget) { layout().addWidget(widget); return this; }
  /** Adds margins, as a spacer unless they are a widget already. */
  public final Widget2 addLayout(Margins m) { layout().setMargins(m); return this; }
  /**
   * Adds a click handler which generates an event when selected.
   * 
   * @return The result of adding the handler to the layout.
   */
  public final Widget2 addTarget(Event target) { return layout().addWidget(new ActionItem(target)); }
  /**
   * Adds a click handler which generates an event when selected.
   * 
   * @return The result of adding the handler to the layout.
   */
  public final Widget2 addFocusTarget(Event target, Focusable notifier) {
    // The notifier receives the event instead of the EventBus.
    ActionItem item = new ActionItem(target);
    item.notifier = notifier;
    return layout().addWidget(item);
  }
  /**
   * Adds a click handler which generates an event when selected.
   * 
   * @return The result of adding the handler to the layout.
   */
  public final Widget2 addFocusKeysTarget(Event target, Focusable notifier, int[] keyCodes) {
    ActionItem item = new ActionItem(target);
    item.notifier = notifier;
    item.keyCodes = keyCodes;
    return layout().addWidget(item);
  }

  /**
   * Adds a click handler which generates an event when selected.
   * 
   * @return The result of adding the handler to the layout.
   */
  public final Widget2 addFocusCodeTarget(Event target, Focusable notifier, int keyCode) {
    ActionItem item = new ActionItem(target);
    item.notifier = notifier;
    // In ActionItem, keyCode is checked before keyCodes.
    item.keyCode = keyCode;
    return layout().addWidget(item);
  }

  /**
   * Adds a click handler which generates an event when selected.
   * 
   * @return The result of adding the handler to the layout.
   */
  public final Widget2 addKeysTarget(Event target, int[] keyCodes) {
    ActionItem item = new ActionItem(target);
    item.keyCodes = keyCodes;
    return layout().addWidget(item);
  }
  /**
   * Adds a click handler which generates an event when selected.
   * 
   * @return The result of adding the handler to the layout.
   */
  public final Widget2 addCodeTarget(Event target, int keyCode) {
    ActionItem item = new ActionItem(target);
    item.keyCode = keyCode;
    return layout().addWidget(item);
  }
}
