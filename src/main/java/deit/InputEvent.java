package deit;

import java.util.Vector;

/**
 * Takes the canvas's key and pointer events and sends each gesture down the
 * widget tree: first to the listeners added on top (popups, newest first),
 * then to the root. The first listener that takes the gesture owns it and
 * gets the rest of it directly: drags, the release (as keyReleased and then
 * keyRepeated, the "key up" of every owner) and repeats. Every event wakes
 * the game loop, so that what it changed moves and is painted at once.
 */
public final class InputEvent {
  private static InputEvent instance = null;

  private InputListener root = null;
  private final Vector overlays = new Vector();
  /** The listener that took the gesture, and the ones it took it from. */
  private InputListener owner = null;
  private final Vector previous = new Vector();
  /** Grabs so far, and at the start of the release being handled. */
  private int grabs = 0, releaseGrabs = 0;
  private boolean redirecting = false;

  private int keyCode = 0;
  private int pressX, pressY;
  private int lastX, lastY;

  public static synchronized InputEvent getInstance() {
    if (instance == null) { instance = new InputEvent(); }
    return instance;
  }
  private InputEvent() {}

  public final synchronized void setInputTarget(InputListener target) { root = target; }

  public final synchronized void addListener(InputListener l) {
    // Added once; later listeners are asked first.
    if (overlays.indexOf(l) < 0) overlays.addElement(l);
  }

  public final synchronized void removeListener(InputListener l) {
    overlays.removeElement(l);
    // Removing the owner ends the gesture.
    if (owner == l) reset();
  }

  //--------------------------------------------------------------------------
  // The owner of the gesture.
  //--------------------------------------------------------------------------

  /** Takes the gesture for l. */
  public final void grab(InputListener l) {
    // Pushes the previous owner, null too, so release can give it back. Listeners call this from
    // handlers, which run inside the synchronized canvas methods.
    previous.addElement(owner);
    owner = l;
    grabs++;
  }

  /** Gives the gesture back to whom l took it from. */
  public final void release(InputListener l) {
    // Only the current owner can give the gesture back; other calls are ignored.
    if (owner != l) return;
    if (previous.isEmpty()) {
      owner = null;
    } else {
      owner = (InputListener) previous.lastElement();
      previous.removeElementAt(previous.size() - 1);
    }
  }

  public final boolean isOwnedBy(InputListener l) { return owner == l; }
  public final InputListener getOwner() { return owner; }
  /** The listener the owner took the gesture from. */
  public final InputListener getPreviousOwner() { return previous.isEmpty() ? null : (InputListener) previous.lastElement(); }

  //--------------------------------------------------------------------------
  // Key and pointer positions of the gesture.
  //--------------------------------------------------------------------------

  public final void setKey(int k) { keyCode = k; }

  public final void setPointer(int x, int y) { pressX = lastX = x; pressY = lastY = y; }

  /** The last pointer position: the press, then each drag. */
  public final int getX() { return lastX; }
  public final int getY() { return lastY; }

  /** Where the gesture's press was. */
  public final int getPointerX() { return pressX; }
  public final int getPointerY() { return pressY; }

  /**
   * From a release handler that made a press on a child: gives the release
   * to the listener that took that press.
   */
  public final void redirect(int x, int y) {
    InputListener o = owner;
    // Runs only when the owner grabbed during this release (grabs moved past releaseGrabs), and
    // never from within itself, which stops recursion.
    if (o == null || redirecting || grabs == releaseGrabs) return;
    redirecting = true;
    try {
      o.pointerReleased(this, x, y);
    } finally {
      redirecting = false;
    }
  }

  //--------------------------------------------------------------------------
  // Canvas events.
  //--------------------------------------------------------------------------

  public final synchronized void keyPressed(int k) {
    // Sees presses first; repeats do not reach it.
    ActionHandler2.getInstance().keyPressed(k);
    press(k);
  }

  public final synchronized void keyRepeated(int k) {
    press(k);
  }

  public final synchronized void keyReleased(int k) {
    Game.getInstance().skipFrame();
    InputListener o = owner;
    if (o != null) {
      o.keyReleased(this, k);
      o.keyRepeated(this, k);
    }
    reset();
  }

  public final synchronized void pointerPressed(int x, int y) {
    Game.getInstance().skipFrame();
    // The owner of the last gesture sees the new press first; then ownership is cleared and the
    // press is offered anew.
    if (owner != null) owner.pointerPressed(this, x, y);
    reset();
    setPointer(x, y);
    // Newest overlay first, stopping at the first one that grabs.
    for (int i = overlays.size() - 1; i >= 0 && owner == null; i--) {
      ((InputListener) overlays.elementAt(i)).pointerPressed(this, x, y);
    }
    if (owner == null && root != null) root.pointerPressed(this, x, y);
  }

  public final synchronized void pointerDragged(int x, int y) {
    Game.getInstance().skipFrame();
    if (owner != null) owner.pointerDragged(this, x, y);
    // Set after the owner's handler, so during it getX and getY still give the previous point.
    lastX = x;
    lastY = y;
  }

  public final synchronized void pointerReleased(int x, int y) {
    Game.getInstance().skipFrame();
    InputListener o = owner;
    if (o != null) {
      // Marks the grab count so redirect can tell whether the handler grabbed anew.
      releaseGrabs = grabs;
      o.pointerReleased(this, x, y);
    }
    reset();
  }

  private void press(int k) {
    Game.getInstance().skipFrame();
    // As for a pointer press: the old owner sees it, then the press is offered anew.
    if (owner != null) owner.keyPressed(this, k);
    reset();
    keyCode = k;
    for (int i = overlays.size() - 1; i >= 0 && owner == null; i--) {
      ((InputListener) overlays.elementAt(i)).keyPressed(this, k);
    }
    if (owner == null && root != null) root.keyPressed(this, k);
  }

  private void reset() {
    owner = null;
    // grabs is kept across gestures; only its difference from releaseGrabs is used.
    previous.removeAllElements();
  }
}
