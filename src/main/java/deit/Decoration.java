package deit;

import javax.microedition.lcdui.Graphics;

/**
 * Paints one layer around its parent panel's item: background, then an image or icon, then border,
 * then corners. A colour or image of -1 means "none". The active fields apply only while the
 * parent's item is enabled.
 */
public class Decoration extends Widget
{


/**
 * Creates an empty decoration.
 */
public Decoration ()
{
  super ();
}

/**
 * Arguments run left, top, right, bottom, the same order LayoutPanel.setMargins passes them in.
 */
public Decoration (int left, int top, int right, int bottom)
{
  super (left, top, right, bottom);
}


/**
 * Border color used while the parent is disabled or <code>-1</code> for none.
 * Defaults to <code>-1</code>.
 */
public int inactiveBorder = -1;

public final Decoration setInactiveBorder (int color)
{
  this.inactiveBorder = color;
  return (this);
}



/**
 * Background color or <code>-1</code> if this item has no background.
 * Defaults to <code>-1</code>.
 */
public int background = -1;

public final Decoration setBackground (int color)
{
  this.background = color;
  return (this);
}



/**
 * Packed image reference for the icon or <code>-1</code> if this item has no icon.
 * Defaults to <code>-1</code>.
 */
public int icon = -1;

/** 
 * Height of the icon in pixels or <code>0</code> if there is no icon.
 */
public int iconHeight = 0;

/** 
 * Width of the icon in pixels or <code>0</code> if there is no icon.
 */
public int iconWidth = 0;

public final Decoration setIcon (int image)
{
  this.icon       = image;
  // Both sizes come from the packed reference itself, so they always match the image just set.
  this.iconHeight = DrawUtil.getPackedHeight (this.icon);
  this.iconWidth  = DrawUtil.getPackedWidth  (this.icon);
  return (this);
}

public final Decoration setIconWithAlignment (int image, int alignment)
{
  this.setIcon (image);
  this.iconAlignment.value = alignment;
  return (this);
}

/**
 * Alignment of item when image is smaller than widget.
 */
public Alignment iconAlignment = new Alignment (9);



/**
 * Packed image reference drawn instead of the icon while the parent is enabled,
 * or <code>-1</code> for none. Defaults to <code>-1</code>.
 */
public int activeImage = -1;

/** 
 * Height of this image in pixels or <code>0</code> if there is none.
 */
public int activeImageHeight = 0;

/** 
 * Width of this image in pixels or <code>0</code> if there is none.
 */
public int activeImageWidth = 0;

public final Decoration setActiveImage (int image, int height)
{
  this.activeImage       = image;
  this.activeImageHeight = DrawUtil.getPackedHeight (this.activeImage);
  this.activeImageWidth  = DrawUtil.getPackedWidth  (this.activeImage);
  // Every call resets the alignment to 9, so change activeImageAlignment after this call, not
  // before.
  this.activeImageAlignment.value = 9;
  return (this);
}

/**
 * Alignment of item when image is smaller than widget.
 */
public Alignment activeImageAlignment = new Alignment (9);



/**
* Corner color used while the parent is disabled or <code>-1</code> for none.
* Defaults to <code>-1</code>.
*/
public int inactiveCornerColor = -1;

public final Decoration setInactiveCornerColor (int color)
{
  this.inactiveCornerColor = color;
  return (this);
}


/**
* Border color used while the parent is enabled or <code>-1</code> for none.
* Defaults to <code>-1</code>.
*/
public int activeBorder = -1;



/**
* Background color or <code>-1</code> if this item has no active background.
* Defaults to <code>-1</code>.
*/
public int activeBackground = -1;

/**
* Corner color used while the parent is enabled or <code>-1</code> for none.
* Defaults to <code>-1</code>.
*/
public int activeCornerColor = -1;


/**
 * Colours and margins set by name: <code>-1</code> leaves the slot as it is.
 * They go into the slots above before each layout.
 */
public int color = -1, fillColor = -1, borderColor = -1, shadowColor = -1;
public int focusColor = -1, focusFillColor = -1, focusBorderColor = -1, focusTextColor = -1;
public int marginX = -1, marginY = -1;

public final Decoration setColor (int color)
{
  this.color = color;
  return (this);
}

public final Decoration setFillColor (int color)
{
  this.fillColor = color;
  return (this);
}

public final Decoration setBorderColor (int color)
{
  this.borderColor = color;
  return (this);
}

/**
 * Copies the named colours and margins into the paint slots. A value of -1 leaves a slot as it
 * was. Order matters: fillColor overrides color and focusFillColor overrides focusColor.
 * LayoutPanel calls this before reading margins, so marginX and marginY take effect in the same
 * layout.
 */
public final void onSize (int width, int height)
{
  if (this.color != -1) this.background = this.color;
  if (this.fillColor != -1) this.background = this.fillColor;
  if (this.borderColor != -1) this.inactiveBorder = this.borderColor;
  if (this.shadowColor != -1) this.inactiveCornerColor = this.shadowColor;
  if (this.focusColor != -1) this.activeBackground = this.focusColor;
  if (this.focusFillColor != -1) this.activeBackground = this.focusFillColor;
  if (this.focusBorderColor != -1) this.activeBorder = this.focusBorderColor;
  // A single value sets both sides, e.g. marginX 3 gives left 3 and right 3.
  if (this.marginX != -1) this.marginLeft = this.marginRight = this.marginX;
  if (this.marginY != -1) this.marginTop = this.marginBottom = this.marginY;
}


/**
 * Paints the decoration into the given bounds.
 *
 * @param g Graphics context to render to.
 * @param minX left edge
 * @param minY top edge
 * @param maxX right edge
 * @param maxY bottom edge
 */
public void paint (Graphics g, int minX, int minY, int maxX, int maxY)
{
   /* Draw background.
   */
   if (this.activeBackground != -1 && this.getParent () != null && this.getParent ().item.isEnabled ())
   {
     g.setColor (this.activeBackground);
     DrawUtil.drawBeveledRect (g, minX, minY, maxX - minX, maxY - minY);
   }
   else
   if (this.background != -1)
   {
      g.setColor (this.background);
      DrawUtil.drawBeveledRect (g, minX, minY, maxX - minX, maxY - minY);
   };
  
   /* Draw the enabled image or the icon.
    */
   if (this.activeImage != -1 && this.getParent () != null && this.getParent ().item.isEnabled ())
   { 
      // Right alignment puts the image flush with maxX. Centring with minX 10, maxX 110 and width
      // 20 gives left = 10 + 50 - 10 = 50.
      int left = minX, top = minY;
       if (this.activeImageAlignment.isRight ())
         left = maxX - this.activeImageWidth;
       else
       if (this.activeImageAlignment.isHCenter ())
         left = minX + ((maxX - minX) >> 1) - (this.activeImageWidth >> 1);
       
       if (this.activeImageAlignment.isBottom ())
         top = maxY - this.activeImageHeight;
       else
       if (this.activeImageAlignment.isVCenter ())
         top = minY + ((maxY - minY) >> 1) - (this.activeImageHeight >> 1);
      
      // The clip keeps repeated tiles and offset images inside the bounds. Every push here is
      // matched by the pop below.
      DrawUtil.pushClip (g, minX, minY, maxX - minX, maxY - minY);
      {
        // An image whose left edge stays at minX is repeated across to maxX, and the clip cuts the
        // last tile. Any other position draws it once.
        if (left == minX)
          Decoration.drawTiled (g, this.activeImage, this.activeImageWidth, left, top, maxX);
        else
          DrawUtil.drawTile (g, this.activeImage, left, top);
      };
      DrawUtil.popClip (g);
   } 
   else
   if (this.icon != -1)
   { 
      int left = minX, top = minY;
       if (this.iconAlignment.isRight ())
         left = maxX - this.iconWidth;
       else
       if (this.iconAlignment.isHCenter ())
         left = minX + ((maxX - minX) >> 1) - (this.iconWidth >> 1);
       
       if (this.iconAlignment.isBottom ())
         top = maxY - this.iconHeight;
       else
       if (this.iconAlignment.isVCenter ())
         top = minY + ((maxY - minY) >> 1) - (this.iconHeight >> 1);
      
      // Same clip rule as for the active image: each push is paired with the pop after the block.
      DrawUtil.pushClip (g, minX, minY, maxX - minX, maxY - minY);
      {
        if (left == minX)
          Decoration.drawTiled (g, this.icon, this.iconWidth, left, top, maxX);
        else
          DrawUtil.drawTile (g, this.icon, left, top);
      };
      DrawUtil.popClip (g);
   };

   /* Draw border.
   */
   if (this.activeBorder != -1 && this.getParent () != null && this.getParent ().item.isEnabled ())
   {
       g.setColor (this.activeBorder);
       DrawUtil.drawRectOutline (g, minX, minY, maxX - minX, maxY - minY); 
   }
   else
   if (this.inactiveBorder != -1 && this.getParent () != null && !this.getParent ().item.isEnabled ())
   {
      g.setColor (this.inactiveBorder);
      DrawUtil.drawRectOutline (g, minX, minY, maxX - minX, maxY - minY);
   };

   /* Draw corners.
   */
   if (this.activeCornerColor != -1 && this.getParent () != null && this.getParent ().item.isEnabled ())
   {
       g.setColor (this.activeCornerColor);
       // A line with equal ends plots one pixel. maxX and maxY are exclusive edges, so the last
       // column and row are maxX - 1 and maxY - 1.
       g.drawLine (minX, minY, minX, minY);
       g.drawLine (maxX - 1, minY, maxX - 1, minY);
       g.drawLine (minX, maxY - 1, minX, maxY - 1);
       g.drawLine (maxX - 1, maxY - 1, maxX - 1, maxY - 1);
   }
   else
   if (this.inactiveCornerColor != -1 && this.getParent () != null && !this.getParent ().item.isEnabled ())
   {
      g.setColor (this.inactiveCornerColor);
       g.drawLine (minX, minY, minX, minY);
       g.drawLine (maxX - 1, minY, maxX - 1, minY);
       g.drawLine (minX, maxY - 1, minX, maxY - 1);
       g.drawLine (maxX - 1, maxY - 1, maxX - 1, maxY - 1);
   };
}

/**
 * Repeats a tile horizontally from x0 up to xlim.
 */
public static final void drawTiled (Graphics g, int image, int tileWidth, int x0, int y, int xlim)
{
  // tileWidth must be positive. With zero or a negative width the loop never ends whenever x0 <
  // xlim.
  for (int x1 = x0; x1 < xlim; x1 += tileWidth)
    DrawUtil.drawTile (g, image, x1, y);
}
};
