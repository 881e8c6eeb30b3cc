/*
 * Shows a label after a check-box tile that follows the checked field. FIRE on the focused box
 * sends the toggle event back to offer, which flips the state and wakes the game loop so the new
 * tile is painted.
 */
package deit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A label with a check box before it; FIRE or a tap turns it on or off.
 */
public final class CheckBox extends ScrollingText implements Focusable {
  private static final Event toggle = new Event();
  public boolean checked = false;
  private final int checkedImage;
  private final int uncheckedImage;

  public CheckBox(String text, int checkedImage, int uncheckedImage) {
    super(text);
    this.checkedImage = checkedImage;
    this.uncheckedImage = uncheckedImage;
    // Reserves the tile width plus 4 pixels before the label and draws the tile 1 pixel in,
    // centred vertically: a 12-pixel tile in a 20-pixel row goes at minY + 4.
    addWidget(new Widget(DrawUtil.getPackedWidth(checkedImage) + 4, 0, 0, 0) {
      public void paint(Graphics g, int minX, int minY, int maxX, int maxY) {
        int image = CheckBox.this.checked ? CheckBox.this.checkedImage : CheckBox.this.uncheckedImage;
        DrawUtil.drawTile(g, image, minX + 1, minY + ((maxY - minY - DrawUtil.getPackedHeight(image)) >> 1));
      }
    });
    addFocusCodeTarget(toggle, this, Canvas.FIRE);
  }

  public final void setChecked(boolean checked) {
    this.checked = checked;
    Game.getInstance().skipFrame();
  }

  public final boolean offer(Event e) {
    // Any other event returns false, so another Focusable can still take it.
    if (!e.matches(toggle)) return false;
    setChecked(!checked);
    return true;
  }
}
