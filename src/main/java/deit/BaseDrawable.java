/*
 * Holds a drawable's public position, size and visibility; paint draws nothing until a subclass
 * overrides it.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public class BaseDrawable implements Drawable2 {

	public int x, y;
	public int width, height;
	public boolean visible = true;

	public final void setPosition (int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void paint (Graphics g)
	{
	}
}
