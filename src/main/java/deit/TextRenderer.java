package deit;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font wrapper for use in an application layout.
 * 
 * The visible glyph bounds are measured by rendering a test string
 * to an image, then scanning the rendered image.
 */
public final class TextRenderer {
  private Font font = null;
  private int fontHeight = 0;
  private int baseOffset = 0;
  private int topPad = 2;
  private int bottomPad = 2;
  private int lineHeight = 0;
  
  private static TextRenderer defaultRenderer = null;
  private static TextRenderer fallbackRenderer = null;
  /**
   * Set only by the no-argument constructor. Until that runs, getFallback builds the medium font.
   */
  private static boolean isNokia = false;
  
  /** Returns a renderer for the small system font. */
  public static TextRenderer getDefault() {
    if (defaultRenderer == null) {
      defaultRenderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }
    return defaultRenderer;
  }
  /**
   * Returns a renderer for the medium system font. On Nokia devices
   * this returns the value of {@link TextRenderer#getDefault}.
   */
  public static TextRenderer getFallback() {
    if (isNokia) {
      return getDefault();
    } else {
      if (fallbackRenderer == null) {
        fallbackRenderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      }
      return fallbackRenderer;
    }
  }
  
  /**
   * Creates a text renderer using the font of {@link TextRenderer#getFallback}.
   * 
   * This font's dimensions are estimated by rendering a test string
   * to a new image, then calculating the upper and lower boundary
   * pixels of the test image.
   */
  public TextRenderer() {
    String deviceType = System.getProperty("microedition.platform");
    // A missing platform property leaves the flag unchanged.
    if (deviceType != null) { isNokia = deviceType.indexOf("Nokia") != -1; }
    
    // Runs after the flag is set, so on Nokia devices this takes the small default font.
    this.font = TextRenderer.getFallback().font;
    measure();
  }
  
  /**
   * Constructs a text renderer using a custom font.
   * This font's dimensions are estimated by rendering a test string
   * to a new image, then calculating the upper and lower boundary
   * pixels of the test image.
   */
  public TextRenderer(Font font) {
    this.font = font;
    measure();
  }
  
  /** Determines font dimensions by scanning a rendered sample, then sets properties. */
  private void measure() {
    baseOffset = 0;
    fontHeight = this.font.getHeight();
    String text = "Pp";
    int textWidth = this.font.stringWidth(text);
    int textHeight = this.font.getHeight();
    
    Image image = null;
    try {
      image = Image.createImage(textWidth,textHeight);
    } catch (Exception ex) {
      // no image available: use the plain font height without padding
      topPad = 0;
      bottomPad = 0;
      lineHeight = fontHeight;
      return;
    }
    Graphics g = null;
    g = image.getGraphics();
    g.setFont(this.font);
    // -1 is opaque white in the ARGB ints returned by getRGB, so it matches the scan test below.
    g.setColor(-1);
    g.fillRect(0,0,textWidth,textHeight);
    g.setColor(0);
    g.drawString(text, 0, 0, Graphics.LEFT|Graphics.TOP);
    
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    
    // If no ink is found these defaults stay: top row 0 and the last row.
    int topY = 0;
    int bottomY = image.getHeight() - 1;
    
    {
      int y = 0;
      for (y = 0; y < image.getHeight(); y++) {
        int baseIndex = y * image.getWidth();
        for (int x = 0; x < image.getWidth(); x++) {
          // Any pixel that is not exactly white counts as ink, including blended edge pixels.
          if (pixels[baseIndex + x] != -1) {
            topY = y;
            // Pushing y past the end stops the outer loop as well.
            y = image.getHeight(); // end
            break;
          }
        }
      }
    }
    
    {
      int y = 0;
      for (y = image.getHeight() - 1; y >= 0; y--) {
        int baseIndex = y * image.getWidth();
        for (int x = 0; x < image.getWidth(); x++) {
          if (pixels[baseIndex + x] != -1) {
            bottomY = y;
            y = -1; // end
            break;
          }
        }
      }
    }
    
    baseOffset = topY;
    // This is the distance between the first and last ink rows, one less than the number of inked
    // rows.
    fontHeight = (bottomY - topY);
    lineHeight = fontHeight + topPad + bottomPad;
  }

  /** Returns the line height, including padding. */
  public final int getLineHeight() { return lineHeight; }
  
  /**
   * Returns the pixel width of a string rendered with the font
   * associated with this object.
   */
  public final int stringWidth(String text) { return this.font.stringWidth(text); }
  
  /** Draws the text at the top left corner using the default anchor. */
  public final void drawText(Graphics g, String text, int x, int y) {
    drawTextAligned(g, text, x, y, Graphics.LEFT | Graphics.TOP);
  }
  
  /**
   * Draws the text with a {@link Graphics} anchor, adjusting top, bottom
   * and vertical center anchors to the measured glyph bounds.
   */
  public final void drawTextAligned(Graphics g, String text, int x, int y, int anchor) {
    g.setFont(this.font);
    // For TOP, the first ink row lands at y+topPad. BOTTOM is redrawn top-anchored so the last ink
    // row lands at y-bottomPad. For VCENTER the first ink row lands at y-lineHeight/2. Other
    // anchors, such as BASELINE, pass through unchanged.
    if ((anchor&Graphics.TOP) != 0) { g.drawString(text, x, y-this.baseOffset+topPad, anchor); }
    else if ((anchor&Graphics.BOTTOM) != 0) { g.drawString(text, x, y-this.baseOffset-this.fontHeight-bottomPad, (anchor-Graphics.BOTTOM)|Graphics.TOP); }
    else if ((anchor&Graphics.VCENTER) != 0) { g.drawString(text, x, y-this.baseOffset-(this.lineHeight/2), (anchor-Graphics.VCENTER)|Graphics.TOP); }
    else { g.drawString(text, x, y, anchor); }
  }
  
  
  /**
   * Breaks a string into lines, each not exceeding a given width.
   * Non-positive limits are treated as unlimited. When the lines would
   * exceed the given height, the last line is shortened and ends with "...".
   */
  public final String[] wrap(String text, int w, int h) {
    String entryBreaker = "...";
    // Non-positive limits become 50000, which behaves as unlimited.
    if (w <= 0) { w = 50000; }
    if (h <= 0) { h = 50000; }
    
    Vector items = new Vector();
    int begin = 0;
    int position = 0;
    // text must not be null. Empty text returns an empty array.
    final int length = text.length();
    while (begin < length) {
      // bound to maximum entries
      if (items.size() > 0 && 
          (items.size() + 1) * this.getLineHeight() > h) {
        int entryBreakerWidth = this.stringWidth(entryBreaker);
        String entry = (String)items.lastElement();
        while (this.stringWidth(entry) + entryBreakerWidth > w) {
          // Shortens the last line two characters at a time until it plus "..." fits in w.
          entry = entry.substring(0, entry.length() - 2);
        }
        entry = entry + entryBreaker;
        items.setElementAt(entry, items.size() - 1);
        break;
      }
      
      position = begin;
      int steps = 0;
      
      // advance word by word while the line still fits
      while (position < length &&
          text.charAt(position) != '\r' &&
          text.charAt(position) != '\n' &&
          this.stringWidth(text.substring(begin, position)) < w) {
        steps++;
        int nextSpace = text.indexOf(' ', position+1);
        int nextCr = text.indexOf('\r', position+1);
        int nextLf = text.indexOf('\n', position+1);
        if (nextSpace < 0) { nextSpace = text.length(); }
        if (nextCr < 0) { nextCr = text.length(); }
        if (nextLf < 0) { nextLf = text.length(); }
        position = Math.min(Math.min(nextSpace, nextCr), nextLf);
      }
        
      // A single word that is too wide is cut character by character, keeping at least one
      // character. Otherwise the line backs off to an earlier space or line break.
      if (steps == 1) {
        while (position > begin + 1 &&
            this.stringWidth(text.substring(begin, position)) > w) {
          position--;
        } 
      } else {
        while (position > begin &&
            this.stringWidth(text.substring(begin, position)) > w) {
          position--;
          while (position > begin &&
              text.charAt(position) != ' ' && 
              text.charAt(position) != '\r' && 
              text.charAt(position) != '\n') {
            position--;
          }
        } 
      }
      items.addElement(text.substring(begin, position));
      begin = position;
      // One space after a line is dropped. CRs are skipped and then one LF, so "\r\n" is a single
      // break and "\n\n" gives an empty line.
      if (position < text.length() && text.charAt(begin) == ' ') { begin++; continue; }
      while (begin < length && text.charAt(begin) == '\r') { begin++; }
      if (begin < length && text.charAt(begin) == '\n') { begin++; }
    }
    
    String[] stringItems = new String[items.size()];
    items.copyInto(stringItems);
    return stringItems;
  }
}
