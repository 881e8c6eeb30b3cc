package deit;

/**
 * What the image widgets draw before their image is there: the spinner while
 * it loads and the tile to press to load it.
 */
public final class Assets {
  public static final int placeholder = Constants.IMG_PHOTO_PLACEHOLDER;
  /** The program's loading indicator, which the game loop already animates. */
  public static final AnimatedSprite spinner = Constants.loadingIndicator;
}
