package deit;

import javax.microedition.lcdui.Font;

/**
 * Resource ids of the pack /res/main.rp, shared objects and the choices of the settings pages.
 */
public final class Constants {
  /** Entries of the pack. */
  public static final byte RES_BASE = 0, RES_SOFTKEYS = 1, RES_ICONS = 2, RES_LOADING = 3,
      RES_MENU = 4, RES_CONTROLS = 5, RES_FONTS = 6, RES_SPLASH = 7, RES_SPLASH_SMALL = 8;
  public static final byte DEFAULT_SPRITE = RES_LOADING;

  /** Entry types of the pack. */
  public static final byte TYPE_IMAGE = 0, TYPE_FRAMES = 1, TYPE_COMPOUND = 2;

  /** Tiles: title bar and backgrounds. */
  public static final int IMG_TITLE_BAR = 0, IMG_TITLE_LOGO = 1, IMG_BAR_BACKGROUND = 2, IMG_BUTTON_BACKGROUND = 3;
  /** Tiles: soft-key labels and icons. */
  public static final int IMG_SELECT = 4, IMG_PLAY = 5, IMG_UPDATE = 6, IMG_CANCEL = 7, IMG_BACK = 8,
      IMG_YES = 9, IMG_NO = 10;
  public static final int ICON_MENU = 11, ICON_UPDATE = 12, ICON_CONFIRM = 13, ICON_CANCEL = 14, ICON_BACK = 15;
  /** Tiles: the list view's category icons, header frames and marks. */
  public static final int FIRST_ICON = 16, SECOND_ICON = 17, THIRD_ICON = 18, FOURTH_ICON = 19, FIFTH_ICON = 20;
  public static final int FIRST_LEFT_FRAME = 21, FIRST_RIGHT_FRAME = 22, SECOND_LEFT_FRAME = 23,
      SECOND_RIGHT_FRAME = 24, THIRD_LEFT_FRAME = 25, THIRD_RIGHT_FRAME = 26, FOURTH_LEFT_FRAME = 27,
      FOURTH_RIGHT_FRAME = 28, FIFTH_LEFT_FRAME = 29, FIFTH_RIGHT_FRAME = 30;
  public static final int CATEGORY_LABEL = 31, ARROW_FRAME = 32;
  /** Tiles: the slides' footer icons and arrow buttons. */
  public static final int footerIcon3 = 33, footerIcon4 = 34, footerIcon5 = 35, footerIconDefault = 36;
  public static final int leftIcon1 = 37, rightIcon1 = 38, leftIcon3 = 39, rightIcon3 = 40, leftIcon4 = 41,
      rightIcon4 = 42, leftIcon20 = 43, rightIcon20 = 44, leftIconDefault = 45, rightIconDefault = 46;
  /** Tiles: controls. */
  public static final int IMG_CHECKED = 47, IMG_UNCHECKED = 48, IMG_CHOICE_ARROW = 49, TAB_TEXT_STYLE = 50,
      TAB_ICON = 51, IMG_PHOTO_PLACEHOLDER = 52;
  /** Tiles: the list view's category headers, for categories 1, 5, 3, 4 and 20. */
  public static final int CATEGORY_FIRST = 61, CATEGORY_SECOND = 62, CATEGORY_THIRD = 63, CATEGORY_FOURTH = 64,
      CATEGORY_FIFTH = 65;

  /** The spinner shown over the screen while the program is busy. */
  public static AnimatedSprite loadingIndicator = null;
  /** The traffic counter at the start of this session. */
  public static int sessionTrafficStart = 0;
  /** Posted by the article reader on a key it does not use to scroll. */
  public static final Event EVENT_BACK = new Event();

  private static final String[] IMAGE_FORMATS = { "jpg", "png" };
  /**
   * Three entries each, matching the indices 0, 1 and 2 of the settings.
   */
  private static final String[] IMAGE_QUALITY_NAMES = { "Низкое", "Среднее", "Высокое" };
  private static final String[] FONT_SIZE_NAMES = { "Мелкий", "Средний", "Крупный" };

  /** Makes the resource object for each entry type of the pack. */
  public static ResourceFactory getResourceFactory() {
    return new ResourceFactory() {
      public Resource createResource(byte type) {
        if (type == TYPE_FRAMES) return new FrameSet();
        if (type == TYPE_COMPOUND) return new CompoundResource();
        // Any other type, TYPE_IMAGE among them, makes an ImageItem.
        return new ImageItem();
      }
    };
  }

  public static String[] getImageFormats() { return IMAGE_FORMATS; }
  /**
   * The first format, jpg.
   */
  public static String getDefaultImageFormat() { return IMAGE_FORMATS[0]; }
  public static String[] getImageQualityNames() { return IMAGE_QUALITY_NAMES; }
  public static String[] getFontSizeNames() { return FONT_SIZE_NAMES; }

  /** The font size of a font-size setting. */
  public static int scaleFont(int index) {
    // 0 or less is small, 1 medium, anything above large; an out-of-range index still gives a
    // valid size.
    return index <= 0 ? Font.SIZE_SMALL : index == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
  }
}
