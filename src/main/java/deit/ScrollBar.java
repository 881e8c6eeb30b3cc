/*
 * Tracks a one-dimensional scroll range: a total content size, a visible window size, and a
 * position that its methods clamp between 0 and total minus visible. Unless the visible size was
 * set explicitly, setting the total makes the window as large as the content. Visible-size changes
 * report to the owner through onBoundsChanged and total-size changes through notifyChanged, while
 * setPosition reports nothing. The paint methods draw a thumb scaled to the track length inside an
 * outline.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
    public int position = 0;
    public int visibleSize = 0;
    public int totalSize = 0;
    public boolean sizeFixed = false;
    private int obj;

    private Drawable owner = null;

//========================================================================

    public ScrollBar ()
    {
    }


    public ScrollBar (Drawable owner)
    {
        this.owner = owner;
    }

//========================================================================

    public final void updateVisibleSize (int visibleSize)
    {
        if (this.visibleSize == visibleSize)
            return;

        this.visibleSize = visibleSize;
        // A larger window leaves less room to scroll, so the position is clamped again.
        position = clampToRange(position);
        if (owner != null)
            owner.onBoundsChanged(this);
    }


    public final void setVisibleSize (int visibleSize)
    {
        // keeps the visible size when the total size changes
        sizeFixed = true;
        updateVisibleSize(visibleSize);
    }

//========================================================================

    public final void setTotalSize (int totalSize)
    {
        if (this.totalSize == totalSize) {
            return;
        }

        this.totalSize = totalSize;
        if (sizeFixed == false) {
            // Without a fixed visible size, the window grows or shrinks with the content, so
            // nothing is left to scroll.
            fitToContent();
        }

        position = clampToRange(position);
        if (owner != null) {
            owner.notifyChanged();
        }
    }


//========================================================================

    public final void fitToContent ()
    {
        sizeFixed = false;

        updateVisibleSize(totalSize);
    }


    public final void fitContentToVisible ()
    {
        // makes the content as large as the visible area: PhotoScreen paints by it
        setTotalSize(visibleSize);
    }

    public final void clampPosition (int top, int bot)
    {
        if (totalSize <= visibleSize) {
            return;
        }

        // A span taller than the window is cut to its top part, so its top stays in view.
        if ((bot - top) > visibleSize) {
            bot = top + visibleSize;
        }

        int newPosition = position;
        if (top < position) {
            newPosition = top;
        }
        // Scrolls only as far as needed: a window of 100 at position 50 and a span of 200 to 240
        // move the position to 140.
        if (bot > (position + visibleSize)) {
            newPosition = bot - visibleSize;
        }

        setPosition(newPosition);
        return;
    }


    public final boolean isAtStart ()
        { return position == 0; }
    /**
     * Also true whenever the content fits in the window.
     */
    public final boolean isAtEnd ()
        { return (position + visibleSize) >= totalSize; }


    public final void scrollBy (int distance)
    {
        setPosition(position + distance);
    }


    private int scaledPosition (int paintableHeight)
    {
        // Maps a content position onto a track paintableHeight long: position 250 of a total of
        // 1000 on a track of 100 gives 25. A total of 0 gives 0 instead of dividing by zero.
        return (totalSize == 0) ? 0 : (position * paintableHeight) / totalSize;
    }

    private int scaledVisible (int paintableHeight)
    {
        return (totalSize == 0) ? 0 : (visibleSize * paintableHeight) / totalSize;
    }

    public final boolean isScrollable ()
        { return (totalSize > visibleSize); }


//========================================================================

    public final void setPosition (int newPosition)
    {
        newPosition = clampToRange(newPosition);
        if (position == newPosition) {
            return;
        }

        position = newPosition;
    }


    private int clampToRange (int newPosition)
    {

    	// The upper bound is applied first and the lower bound second, so content that fits always
    	// yields 0 and the result is never negative.
    	if (isScrollable() == false) {
            newPosition = 0;
        }
    	else if (newPosition + visibleSize > totalSize) {
            newPosition = totalSize - visibleSize;
        }
    	
        if (newPosition < 0) {
            newPosition = 0;
        }

    	return newPosition;
    }

//========================================================================

    public final void paintVertical (Graphics g, int x, int y, int width, int height, int backColor, int borderColor)
    {
	    g.setColor(backColor);
	    DrawUtil.drawBeveledRect(g, x, y+scaledPosition(height), width, scaledVisible(height));
	    g.setColor(borderColor);
	    DrawUtil.drawRectOutline(g, x, y, width, height);
    }

    public final void paintHorizontal (Graphics g, int x, int y, int width, int height, int backColor, int borderColor)
    {
        g.setColor(backColor);
        DrawUtil.drawBeveledRect(g, x + scaledPosition(width), y, scaledVisible(width), height);
        g.setColor(borderColor);
        DrawUtil.drawRectOutline(g, x, y, width, height);
    }
}
