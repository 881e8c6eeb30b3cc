/*
 * Wraps one widget, taking its primary, and draws it at this frame's origin, keeps the frame's
 * size equal to it, enables and updates it with the frame and forwards every key and pointer event
 * to the child's own input listener. The frame registers as the child's listener so size
 * notifications reach onAction. After reset the child is detached and painting, updating and input
 * all do nothing.
 */
package deit;

import javax.microedition.lcdui.Graphics;

/**
 * The frame of a popup list: shows the list inside its own decorations and
 * passes it the input.
 */
public final class ArticleHeader extends Widget2 implements InputListener, ActionHandler {
  private Widget2 child;

  public ArticleHeader(Widget2 child) {
    this.child = child.getPrimary();
    // The call below copies the child's current size, so the frame is sized before any
    // notification arrives.
    this.child.setListener(this);
    onAction(this.child);
  }

  /** Follows the size of the list. */
  public final void onAction(Widget2 source) {
    setWidth(source.getWidth());
    setHeight(source.getHeight());
  }

  public final void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (child != null) child.setEnabled(enabled);
  }

  /** Lets the list go. */
  public final void reset() {
    if (child != null) child.setListener(null);
    child = null;
  }

  protected final void paintContent(Graphics g) {
    // Reads child once, so the null check and the paint use the same widget even if reset runs in
    // between.
    Widget2 c = child;
    if (c != null) c.paintAt(g, 0, 0);
  }

  public final void update() {
    Widget2 c = child;
    if (c != null) c.update();
  }

  private InputListener target() {
    Widget2 c = child;
    return c != null ? c.getInputListener() : null;
  }

  /**
   * Events are dropped once reset has run or when the child has no input listener.
   */
  public final void keyPressed(InputEvent e, int k) { if (target() != null) target().keyPressed(e, k); }
  public final void keyReleased(InputEvent e, int k) { if (target() != null) target().keyReleased(e, k); }
  public final void keyRepeated(InputEvent e, int k) { if (target() != null) target().keyRepeated(e, k); }
  public final void pointerPressed(InputEvent e, int x, int y) { if (target() != null) target().pointerPressed(e, x, y); }
  public final void pointerReleased(InputEvent e, int x, int y) { if (target() != null) target().pointerReleased(e, x, y); }
  public final void pointerDragged(InputEvent e, int x, int y) { if (target() != null) target().pointerDragged(e, x, y); }
}
