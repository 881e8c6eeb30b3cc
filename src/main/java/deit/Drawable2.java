/*
 * Something that can paint itself onto an LCDUI Graphics context.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public interface Drawable2 {
  public void paint(Graphics g);
}
