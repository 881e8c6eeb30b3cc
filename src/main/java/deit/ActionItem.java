package deit;

/**
 * An item which handles input events, firing its event if
 * user input indicates that the item is selected.
 */
public final class ActionItem extends Widget implements InputListener {
  private Event target = null;
  public Focusable notifier = null;
  public int[] keyCodes = new int[0];
  public int keyCode = -1;
  
  /**
   * Creates an item that fires the given event.
   */
  public ActionItem(Event target) {
    this.target = target;
  }
  
  /** Changes the keys used to activate this button. */
  public final ActionItem setKeyCodes(int[] keyCodes) { this.keyCodes = keyCodes; return this; }
  
  /**
   * When a notifier is set it gets the event instead of the EventBus; with no target, nothing is
   * sent.
   */
  private void fire() {
    if (this.target != null) {
      if (this.notifier != null) { this.notifier.offer(target); }
      else { EventBus.getInstance().post(target); }
    }
  }
  
  /** Returns this, since this object dispatches its own events. */
  public final InputListener getInputListener() { return this; }
  
  /**
   * A matching press grabs the event. A press while this item still owns it releases it and passes
   * the key on. keyCode, unless -1, is checked before keyCodes.
   */
  public final void keyPressed(InputEvent e, int k) {
    if (e.isOwnedBy(this)) {
      e.release(this);
      e.setKey(k);
    } else if (this.keyCode != -1 && KeyUtil.matches(k, this.keyCode)) {
      e.grab(this);
    } else if (KeyUtil.matchesAny(k, this.keyCodes)) {
      e.grab(this);
    }
  }
  public final void keyReleased(InputEvent e, int k) {
  }
  /**
   * Firing happens on repeat rather than on release. The event is released whether or not the key
   * matched.
   */
  public final void keyRepeated(InputEvent e, int k) {
    if (this.keyCode != -1 && KeyUtil.matches(k, this.keyCode)) {
      fire();
    } else if (KeyUtil.matchesAny(k, this.keyCodes)) {
      fire();
    }
    e.release(this);
  }
  public final void pointerPressed(InputEvent e, int x, int y) {
    if (e.isOwnedBy(this)) { 
      e.release(this);
      e.setPointer(x, y);
    } else {
      e.grab(this);
    }
  }
  public final void pointerDragged(InputEvent e, int x, int y) {
    InputListener previousOwner = e.getPreviousOwner();    
    
    // forward the drag to an owning list
    if (previousOwner != null && (previousOwner instanceof ItemList)) {
      previousOwner.pointerDragged(e, x, y);
      
      // if the owner is scrollable, allow the scrolling to start
      if (Math.abs(e.getX() - x) > 10 || Math.abs(e.getY() - y) > 10
        || !getParent().containsItem(this, x, y)) {
        if (((ItemList)previousOwner).verticalBounds.isScrollable()) {
          e.release(this);
        }
      }
    }
  }
  public final void pointerReleased(InputEvent e, int x, int y) {
    // Fires only if the release lands inside this item.
    if (getParent().containsItem(this, x, y)) { fire(); }
    e.release(this);
  }
}
