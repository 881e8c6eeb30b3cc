/*
 * Blinks a frame image: on SHOW, offer starts a repeating timer whose handle callback flips the
 * shown flag and repaints, and on HIDE it cancels that timer and restores the visible state.
 */
package deit;

import javax.microedition.lcdui.Graphics;

/**
 * This widget starts blinking on the SHOW event and stops on the HIDE event
 */
public final class CollapsibleWidget
  extends FrameImage
  implements IntHandler, Focusable {
  
  private boolean shown = true;
  private boolean waiting = false;

  public static final Event SHOW = new Event();
  public static final Event HIDE = new Event();

  public CollapsibleWidget() {
    EventBus.getInstance().register(this);
  }

  public final void handle(int timerId) {
    // toggle
    shown = !shown;
    ScreenManager.getInstance().repaint();
  }

  public final void paintContent(Graphics g) {
    // Painting is skipped only in the hidden half of a blink, so the image always draws when not
    // blinking.
    if (!waiting || shown) {
      super.paintContent(g);
    }
  }

  public final boolean offer(Event e) {
    if (e.matches(SHOW)) {
      if (!waiting) {
        DelayedTask.scheduleRepeating(500, 500, this, 0);
        waiting = true;
      }
      return true;
    }
    else if (e.matches(HIDE)) {
      if (waiting) {
        DelayedTask.cancel(this);
        shown = true;
        waiting = false;
      }
      return true;
    }
    return false;
  }
}
