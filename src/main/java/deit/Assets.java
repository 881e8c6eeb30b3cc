package deit;

/**
 * What the image widgets draw before their image is there: the spinner while
 * it loads and the tile to press to load it.
 */
public final class Assets {
  public static final int placeholder = Constants.IMG_PHOTO_PLACEHOLDER;
  public static final AnimatedSprite spinner = new AnimatedSprite(Constants.RES_LOADING);

  static {
    spinner.setSequence(0);
    ScreenManager.getInstance().addActionListener(spinner);
  }
}
