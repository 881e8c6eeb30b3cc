package deit;

/**
 * Global style properties and shared layout objects.
 */
public final class Theme {
  /** The default foreground color. */
  public static int foregroundColor = 16777215;
  /** The default background color. */
  public static int backgroundColor = 8027262;
  /** The root panel for the entire application. */
  public static Widget2 rootWidget;

  static {
    // Static initializers run in textual order, so this block runs while spacing, the colors and
    // textRenderer below are still zero or null.
    Decoration decoration = new Decoration(2, 3, 2, 2);
    decoration.color = 2174781;
    rootWidget = (new Widget2()).addWidget(decoration);
  }

  /** The default spacing value. */
  public static int spacing = 155;
  /** The default mask color. */
  public static int maskColor = 13101566;
  /** The default step size. */
  public static int stepSize = 13107;
  /** Colours of labels, frames and highlights; set when the program starts. */
  public static int textColor, darkColor, accentColor, shadeColor;
  /** The widget painted behind the selected item of a list. */
  public static Widget2 selectionStyle;
  /** The tile of a choice's arrow. */
  public static int choiceArrowImage;
  /** The global text renderer. */
  public static TextRenderer textRenderer = new TextRenderer();

  static {
    // created but not kept
    new Rect(2, 2, 0, 0);
  }
}
