/*
 * Keeps three soft-key widgets, stored as their primaries, and paints them left-aligned, centred
 * and right-aligned, each centred vertically. The slots array is replaced whole under the lock
 * instead of being changed in place, so paint, update and input, which read it once without
 * locking, see a complete set. A key press is offered to the buttons in order until one takes the
 * gesture; a pointer press goes only to the button containing the point. Releases, repeats and
 * drags are ignored, as the owner gets them directly from InputEvent.
 */
package deit;

import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar: a left, a middle and a right button, each taking its own keys.
 */
public final class Input extends Widget2 implements InputListener {
  private static Input instance = null;
  private Widget2[] slots = new Widget2[3];

  public static synchronized Input getInstance() {
    if (instance == null) { instance = new Input(); }
    return instance;
  }
  private Input() {}

  /** Replaces the three buttons; null leaves a place empty. */
  public final synchronized void setSoftkeys(Widget2 left, Widget2 middle, Widget2 right) {
    slots = new Widget2[] { primary(left), primary(middle), primary(right) };
    Game.getInstance().skipFrame();
  }

  /** Sets the left button. */
  public final void setLeftButton(Widget2 w) { setSlot(0, w); }
  /** Sets the middle button. */
  public final void setMiddleButton(Widget2 w) { setSlot(1, w); }
  /** Sets the right button. */
  public final void setRightButton(Widget2 w) { setSlot(2, w); }

  private synchronized void setSlot(int i, Widget2 w) {
    // Copies the array before changing one place, keeping the readers' array intact.
    Widget2[] s = new Widget2[3];
    System.arraycopy(slots, 0, s, 0, 3);
    s[i] = primary(w);
    slots = s;
    Game.getInstance().skipFrame();
  }

  private static Widget2 primary(Widget2 w) { return w != null ? w.getPrimary() : null; }

  protected final void paintContent(Graphics g) {
    Widget2[] s = slots;
    for (int i = 0; i < 3; i++) {
      if (s[i] == null) continue;
      // With a width of 240 and a button 60 wide, the middle one goes at x 90 and the right one at
      // x 180.
      int x = i == 0 ? 0 : i == 1 ? (getWidth() - s[i].getWidth()) >> 1 : getWidth() - s[i].getWidth();
      s[i].paintAt(g, x, (getHeight() - s[i].getHeight()) >> 1);
    }
  }

  public final void update() {
    Widget2[] s = slots;
    for (int i = 0; i < 3; i++) {
      if (s[i] != null) s[i].update();
    }
  }

  public final void keyPressed(InputEvent e, int k) {
    Widget2[] s = slots;
    InputListener owner = e.getOwner();
    for (int i = 0; i < 3; i++) {
      if (s[i] != null && s[i].getInputListener() != null) {
        s[i].getInputListener().keyPressed(e, k);
        // Stops once a button changed the gesture's owner, so a key is acted on by one button
        // only.
        if (owner != e.getOwner()) return;
      }
    }
  }

  public final void pointerPressed(InputEvent e, int x, int y) {
    Widget2[] s = slots;
    for (int i = 0; i < 3; i++) {
      // Only the first button whose area contains the point gets the press.
      if (s[i] != null && s[i].getInputListener() != null && s[i].contains(x, y)) {
        s[i].getInputListener().pointerPressed(e, x, y);
        return;
      }
    }
  }

  public final void keyReleased(InputEvent e, int k) {}
  public final void keyRepeated(InputEvent e, int k) {}
  public final void pointerReleased(InputEvent e, int x, int y) {}
  public final void pointerDragged(InputEvent e, int x, int y) {}
}
