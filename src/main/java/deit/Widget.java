package deit;

import javax.microedition.lcdui.Graphics;

/**
 * A child of a {@link LayoutPanel}: takes its margins around the panel's item
 * and may paint into them or handle input. A plain Widget is a spacer.
 */
public class Widget extends Margins {
  /** The panel this widget belongs to. */
  public LayoutPanel parent = null;
  /** Whether the widget takes pointer presses. */
  public boolean takesPointer = true;
  /** Whether the widget takes key presses. */
  public boolean takesKeys = true;
  /** false: input reaches this widget before the panel's item, true: after it. */
  public boolean behindItem = false;

  public Widget() {
  }

  /**
   * Margins in the order left, top, right, bottom; a subclass reserves its strip this way.
   */
  public Widget(int left, int top, int right, int bottom) {
    super(left, top, right, bottom);
  }

  public LayoutPanel getParent() { return parent; }

  /**
   * Only stores the reference; it does not add this widget to the panel.
   */
  public void setParent(LayoutPanel parent) { this.parent = parent; }

  /** Called before the panel lays out, with the size inside this widget's margins. */
  public void onSize(int width, int height) {}

  /** Paints into the given bounds of the panel. */
  public void paint(Graphics g, int minX, int minY, int maxX, int maxY) {}

  /** The input listener of this widget, or null when it takes no input. */
  public InputListener getInputListener() { return null; }
}
