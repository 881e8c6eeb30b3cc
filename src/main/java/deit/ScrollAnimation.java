package deit;

import javax.microedition.lcdui.Graphics;

/**
 * A scroll indicator: reserves a strip on the right of its panel and shows
 * there which part of the bounds is visible.
 */
public final class ScrollAnimation extends Widget {
  private final ScrollBar bounds;
  private final int backColor;
  private final int borderColor;
  /** Paint the indicator even when everything is visible. */
  public boolean alwaysShow = false;

  public ScrollAnimation(ScrollBar bounds, int width) {
    this(bounds, width, Theme.maskColor, 0x7A7A7A);
  }

  public ScrollAnimation(ScrollBar bounds, int width, int backColor, int borderColor) {
    // The width becomes the right margin, which reserves the strip the indicator paints into.
    super(0, 0, width, 0);
    this.bounds = bounds;
    this.backColor = backColor;
    this.borderColor = borderColor;
  }

  public final void paint(Graphics g, int minX, int minY, int maxX, int maxY) {
    // Nothing is painted for empty bounds, or when everything fits unless alwaysShow is set.
    if (bounds.totalSize > 0 && (alwaysShow || bounds.isScrollable())) {
      // The strip is the rightmost marginRight pixels of the given bounds.
      bounds.paintVertical(g, maxX - marginRight, minY, marginRight, maxY - minY, backColor, borderColor);
    }
  }
}
