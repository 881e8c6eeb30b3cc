package deit;

/**
 * Fires its event when one of its keys goes up, for the keys the panel's
 * item did not use. Added to a panel, it gets the keys after the item.
 */
public final class KeyTrigger extends Widget implements InputListener {
  private final Event event;
  private int[] keys = new int[0];
  private boolean repeat = true;
  private boolean active = false;

  public KeyTrigger(Event event) {
    this.event = event;
    this.behindItem = true;
  }

  public final KeyTrigger setKeys(int[] keys) { this.keys = keys; return this; }
  /** When false, a key held down fires once. */
  public final KeyTrigger setRepeat(boolean repeat) { this.repeat = repeat; return this; }
  public final KeyTrigger setEnabled(boolean enabled) { this.active = enabled; return this; }

  public final InputListener getInputListener() { return this; }

  public final void keyPressed(InputEvent e, int k) {
    // A press while it already owns the key is a held-down repeat: it lets go and fires only when
    // repeating.
    if (e.isOwnedBy(this)) {
      e.release(this);
      if (repeat) EventBus.getInstance().post(event);
    } else if (active && KeyUtil.matchesAny(k, keys)) {
      // Takes the key on press and fires on key up, so a key the item took never fires it.
      e.grab(this);
    }
  }

  /**
   * Nothing: InputEvent sends keyRepeated right after this, and that is where the trigger fires.
   */
  public final void keyReleased(InputEvent e, int k) {
  }

  public final void keyRepeated(InputEvent e, int k) {
    if (e.isOwnedBy(this)) {
      // Posted before letting go, so each press fires once on key up.
      EventBus.getInstance().post(event);
      e.release(this);
    }
  }

  public final void pointerPressed(InputEvent e, int x, int y) {}
  public final void pointerReleased(InputEvent e, int x, int y) {}
  public final void pointerDragged(InputEvent e, int x, int y) {}
}
