package deit;

import javax.microedition.lcdui.Graphics;

/**
 * The frame of a tab: also paints the tab's text in {@link #focusTextColor}
 * while the tab is the current one.
 */
public final class HighlightCell extends Decoration {
  private int textColor = -1;

  public HighlightCell(int left, int top, int right, int bottom) {
    super(left, top, right, bottom);
  }

  public final void paint(Graphics g, int minX, int minY, int maxX, int maxY) {
    Widget2 item = getParent() != null ? getParent().item : null;
    if (this.focusTextColor != -1 && item instanceof ScrollingText) {
      ScrollingText text = (ScrollingText) item;
      if (textColor == -1) textColor = text.getColor();
      text.setColor(item.isEnabled() ? this.focusTextColor : textColor);
    }
    super.paint(g, minX, minY, maxX, maxY);
  }
}
