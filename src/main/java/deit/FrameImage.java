/*
 * Widget that paints one packed frame and is sized to that frame's packed width and height. A
 * compound model id is drawn instead only when no frame id is set.
 */
package deit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameImage extends Widget2 {
  private int frameID = -1;
  private int compoundId = -1;
  private Image image = null;

  public FrameImage() {
  }

  /**
   * Returns this for chaining; an id outside the packed tables is rethrown as
   * IndexOutOfBoundsException with its own message.
   */
  public final FrameImage asFrame(int frameID) {
    this.frameID = frameID;

    try {
      horizontalBounds.setTotalSize(DrawUtil.getPackedWidth(frameID));
      verticalBounds.setTotalSize(DrawUtil.getPackedHeight(frameID));
    } catch (IndexOutOfBoundsException e) {
      throw new IndexOutOfBoundsException("FrameImage.asFrame: idFrame faild!");
    }

    return this;

  }

  public void paintContent(Graphics g) {
    if (frameID != -1) {
      DrawUtil.drawTile(g, frameID, 0, 0);
    }
    else if (compoundId != -1) {
      DrawUtil.drawModel(g, (byte) compoundId, 0, 0);
    }
  }

  /**
   * The frame is static, so there is nothing to advance per tick.
   */
  public final void update() {

  }
}
