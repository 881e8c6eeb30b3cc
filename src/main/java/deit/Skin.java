package deit;

/**
 * Resource ids that depend on the screen size; Main switches to the small ones on
 * screens narrower than 240 pixels.
 */
public final class Skin {
  /** The splash image entry. */
  public static int splashImage = Constants.RES_SPLASH, splashImageSmall = Constants.RES_SPLASH_SMALL;
  public static int arrow = 0, arrowSmall = 0;
  public static int badge = 0, badgeSmall = 0;
  public static int banner = 0, bannerSmall = 0;
  public static int bar = 0, barSmall = 0;
  public static int body = 0, bodySmall = 0;
  public static int border = 0, borderSmall = 0;
  public static int box = 0, boxSmall = 0;
  public static int bullet = 0, bulletSmall = 0;
  public static int button = 0, buttonSmall = 0;
  public static int caption = 0, captionSmall = 0;
  public static int cell = 0, cellSmall = 0;
  public static int column = 0, columnSmall = 0;
  public static int corner = 0, cornerSmall = 0;
  public static int cursor = 0, cursorSmall = 0;
  public static int divider = 0, dividerSmall = 0;
  public static int edge = 0, edgeSmall = 0;
  public static int focus = 0, focusSmall = 0;
  public static int footer = 0, footerSmall = 0;
  public static int frame = 0, frameSmall = 0;
  public static int gap = 0, gapSmall = 0;
  public static int glyph = 0, glyphSmall = 0;
  public static int grid = 0, gridSmall = 0;
  public static int header = 0, headerSmall = 0;
  public static int hint = 0, hintSmall = 0;
  public static int icon = 0, iconSmall = 0;
  public static int indent = 0, indentSmall = 0;
  public static int label = 0, labelSmall = 0;
  public static int line = 0, lineSmall = 0;
  public static int logo = 0, logoSmall = 0;
  public static int margin = 0, marginSmall = 0;
  public static int mark = 0, markSmall = 0;
  public static int menu = 0, menuSmall = 0;
  public static int padding = 0, paddingSmall = 0;
  public static int pane = 0, paneSmall = 0;
  public static int panel = 0, panelSmall = 0;
  public static int row = 0, rowSmall = 0;
  public static int scroll = 0, scrollSmall = 0;
  public static int shade = 0, shadeSmall = 0;
  public static int spacing = 0, spacingSmall = 0;
  public static int strip = 0, stripSmall = 0;
  public static int tab = 0, tabSmall = 0;
  public static int thumb = 0, thumbSmall = 0;
  public static int tile = 0, tileSmall = 0;
  public static int title = 0, titleSmall = 0;
  public static int track = 0, trackSmall = 0;
}
