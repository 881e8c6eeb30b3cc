/*
 * Shows one article as a slide: showItem lays out a photo above a coloured caption footer, picks a
 * palette and arrow icons by category, and points a PhotoWidget at the article's image. The font,
 * title height, photo rectangle and footer position are static, so every instance shares the
 * layout computed by the first showItem after resetPhotoRect. setEnabled arms a timer whose handle
 * callback loads the image, and cancels pending work on disable; painting and updates wait until
 * showItem has run.
 */
package deit;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Photo Screen represents the screen view, containing
 * a photo item, its title and description.
 */
public final class PhotoScreen
  extends Widget2
  implements InputListener, IntHandler {
  private boolean active = false;
  private Article item;
  private ScrollingText caption = null;
  private PhotoWidget imageView = null;

  /**
   * Shared by all screens and rebuilt only together with photoRect, so a new stored font size
   * applies only after resetPhotoRect.
   */
  private static TextRenderer font;
  private static int titleHeight = 0;
  /**
   * Written by each showItem, so getFooterY reports the most recently shown slide.
   */
  private static int footerY = 0;
  public static int getFooterY() {
    return footerY;
  }

  private static Rect photoRect = null;
  public static void resetPhotoRect() {
    photoRect = null;
  }

  private int bgColor = 0xff, stripeColor = 0xff, captionColor = 0xff;
  private FrameImage leftButton = new FrameImage();
  private FrameImage rightButton = new FrameImage();
  private Focusable slideList = null;

  public PhotoScreen(Focusable listener) {
    slideList = listener;
  }

  public final void showItem(Article item) {
    this.item = item;
    active = true;

    // Example for a 176x208 view with 15-pixel lines: titleHeight = min(55, 52) = 52; photo height
    // 176*240/320 = 132; 132+52 < 208 so titleHeight becomes 76 (under the 90 cap); width 176, x =
    // 0, y = ((208-76)>>1) - 66 = 0.
    if (photoRect == null) {
      int size = Constants.scaleFont(PropertyStore.getInt("prop_sfs", 1));
      font = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size));

      int maxTitleHeight = DrawUtil.getScreenHeight() / 4;
      titleHeight = Math.min(font.getLineHeight() * 3 + 10, maxTitleHeight);

      photoRect = new Rect();
      // Photo height is at most 240; narrower views use 240/320 of the width.
      photoRect.height = horizontalBounds.visibleSize > 240 ? 240 : horizontalBounds.visibleSize * 240 / 320;
      // Leftover height goes to the title area, capped at six lines plus padding; otherwise the
      // photo shrinks to leave room for the title.
      if ((photoRect.height + titleHeight) < getHeight()) {
        titleHeight = getHeight() - photoRect.height;
        if (titleHeight > (font.getLineHeight() * 6)) {
          titleHeight = font.getLineHeight() * 6 + 10;
        }
      }
      else {
        photoRect.height = getHeight() - titleHeight;
      }
      // Keeps a 4:3 aspect and centres the photo horizontally.
      photoRect.width = photoRect.height * 4 / 3;
      photoRect.x = (horizontalBounds.visibleSize >> 1) - (photoRect.width >> 1);
      // Centring within the space above the title happens only when photo and title do not fill
      // the height; otherwise y keeps its initial value.
      if ((photoRect.height + titleHeight) < getHeight()) {
        photoRect.y = (verticalBounds.visibleSize - titleHeight >> 1) - (photoRect.height >> 1);
      }
    }

    switch (this.item.category) {
      case 1:
        bgColor = 0xFFE400;
        stripeColor = 0xFFFC00;
        captionColor = 0;
        break;
      case 3:
        bgColor = 0x72B948;
        stripeColor = 0x93FF5D;
        captionColor = 0x004303;
        break;
      case 4:
        bgColor = 0x2389E5;
        stripeColor = 0x7AB4EC;
        captionColor = 0xE5F7FC;
        break;
      case 5:
        bgColor = 0x001C42;
        stripeColor = 0x00439F;
        captionColor = 0xFFFFFF;
        break;
      case 20:
        bgColor = 0x4D4845;
        stripeColor = 0x686753;
        captionColor = 0xC1D06A;
        break;
      default:
        bgColor = 0x4D4845;
        stripeColor = 0x686753;
        captionColor = 0xC1D06A;
        break;
    }

    caption = new ScrollingText();
    caption.setFont(font);
    caption.enableWrap(true);
    caption.setAlignment(32);
    caption.setHeight(titleHeight);
    caption.setWidth(horizontalBounds.totalSize);
    caption.addWidget(new Widget(4, 5, 1, 5));

    // Places the footer so the caption's primary widget ends at the bottom of this screen.
    footerY = getHeight() - caption.getPrimary().getHeight();

    if (ScreenManager.getInstance().hasPointerEvents()) {
      caption.addTarget(NewsController.cmdPlay);
    }

    int left = 0, right = 0;
    switch (this.item.category) {
      case 1:
        left = Constants.leftIcon1;
        right = Constants.rightIcon1;
        break;
      case 3:
        left = Constants.leftIcon3;
        right = Constants.rightIcon3;
        break;
      case 4:
        left = Constants.leftIcon4;
        right = Constants.rightIcon4;
        break;
      case 5:
        left = Constants.leftIconDefault;
        right = Constants.rightIconDefault;
        break;
      case 20:
        left = Constants.leftIcon20;
        right = Constants.rightIcon20;
        break;
      default:
        left = Constants.leftIconDefault;
        right = Constants.rightIconDefault;
        break;
    }

    leftButton.asFrame(left);
    rightButton.asFrame(right);
    leftButton.setAlignment(48);
    rightButton.setAlignment(48);

    // On touch screens wider than 240 the buttons get four times the default icon width.
    if (ScreenManager.getInstance().hasPointerEvents() && DrawUtil.getScreenWidth() > 240) {
      leftButton.setWidth(DrawUtil.getPackedWidth(Constants.leftIconDefault) << 2);
      rightButton.setWidth(DrawUtil.getPackedWidth(Constants.rightIconDefault) << 2);
    }

    // Buttons take three quarters of the title height, at least 40: 76 gives 76-19 = 57, while 52
    // gives 39 and is raised to 40.
    int h = titleHeight - (titleHeight >> 2);
    h = Math.max(h, 40);
    leftButton.setHeight(h);
    rightButton.setHeight(h);

    // Each arrow button is tied to slideList with the previous or next key before being anchored
    // inside the caption.
    caption.addWidget(new AnchoredWidget(leftButton.addFocusTarget(ItemList.prevKey, slideList), 8));
    caption.addWidget(new AnchoredWidget(rightButton.addFocusTarget(ItemList.nextKey, slideList), 2));

    // Created once per screen, the image widget keeps the photoRect size current at that moment
    // even if the shared layout is later recomputed.
    if (imageView == null) {
      imageView = new PhotoWidget();
      imageView.setWidth(photoRect.width);
      imageView.setHeight(photoRect.height);
    }

    caption.setText(item.description);

    // start image load
    int w = DrawUtil.getScreenWidth();
    // The address combines the image id, screen width and the stored quality and format
    // properties; an article with no images passes null.
    imageView.setImageUrl(
        item.imageCount <= 0
        ? null
          : "http://media.newsfeed.example/image/"
          + item.imageId + ".0."
          + w + "."
          + PropertyStore.getInt("prop_iq", 2) + "."
          + PropertyStore.getString("prop_imgf", Constants.getDefaultImageFormat()));
  }

  /** The article shown on this slide. */
  public final Article getItem() {
    return item;
  }

  /** Leaves the caption out while a popup covers it. */
  public final void hideCaption() {
    captionHidden = true;
  }
  public final void showCaption() {
    captionHidden = false;
  }
  private boolean captionHidden = false;

  public final void tryLoadFromCache() {
    if (imageView != null) {
      imageView.tryLoadFromCache();
    }
  }

  protected final void onWidthChanged() {
    horizontalBounds.fitContentToVisible();
  }

  protected final void onHeightChanged() {
    verticalBounds.fitContentToVisible();
  }

  public final void paintContent(Graphics g) {
    if (!active)
      return;

    // paint image
    if (imageView != null) {
      imageView.paintAt(g, photoRect.x, photoRect.y);
    }

    // footer bg
    {
      g.setColor(bgColor);
      // The fill starts below the 3-pixel stripe and uses the full content height so it reaches
      // the bottom.
      g.fillRect(0, footerY + 3,
                 horizontalBounds.totalSize,
                 verticalBounds.totalSize);

      g.setColor(stripeColor);
      g.fillRect(0, footerY,
          horizontalBounds.totalSize, 3);
    }

    // content icons
    if (item.flags != 0) {
      int icon = 0;
      switch (item.category) {
      case 1:
          icon = Constants.footerIconDefault;
          break;
      case 3:
          icon = Constants.footerIcon3;
          break;
      case 4:
          icon = Constants.footerIcon4;
          break;
      case 5:
          icon = Constants.footerIcon5;
          break;
      case 20:
          icon = Constants.footerIcon3;
          break;
      default:
          icon = Constants.footerIconDefault;
          break;
      }

      DrawUtil.drawTile(g, icon,
                        DrawUtil.getScreenWidth() - DrawUtil.getPackedWidth(icon) - 1,
                        footerY + 3 + 1);
    }

    caption.setColor(captionColor);
    if (!captionHidden)
    caption.getPrimary().paintAt(g, 0, footerY);

    // title
    g.setColor(0xffffff);
    TextRenderer f = TextRenderer.getDefault();
    // Anchored by its bottom at footerY, the title sits over the photo just above the stripe.
    f.drawTextAligned(g, item.title,
                      DrawUtil.getScreenWidth() >> 1, footerY,
                      Graphics.BOTTOM | Graphics.HCENTER);
  }

  public final void update() {
    if (!active)
      return;

    if (caption != null) {
      caption.update();
    }
  }

  public final void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    captionHidden = false;

    // schedule image load when shown, cancel it when the screen moves out of focus
    if (enabled
        && imageView != null
        && imageView.getImageStatus() == PhotoWidget.IMAGE_UNINITIALIZED) {
      DelayedTask.schedule(1000, this, 0);
    }

    if (!enabled) {
      // Disabling cancels this screen's pending timer and the image widget's tasks, and resets a
      // failed image status.
      DelayedTask.cancel(this);
      if (imageView != null) {
        DelayedTask.cancel(imageView);
        if (imageView.getImageStatus() == PhotoWidget.IMAGE_FAILURE) {
          imageView.resetStatus();
        }
      }
    }
  }

  public final void handle(int timerId) {
    if (timerId == 0 && imageView != null) {
      // check setting
      if (!PropertyStore.getBoolean("prop_ali", true)) {
        imageView.tryLoadFromCache();
      }
      else {
        imageView.startLoad();
      }
    }
  }

  public final void cancelLoad() {
    if (imageView != null) {
      imageView.cancelLoad();
    }
  }

  public final InputListener getInputListener() {
    return this;
  }

  public final void keyPressed(InputEvent src, int key) {
    // Keys go only to the image widget's listener; the caption receives none.
    if (imageView != null && imageView.getPrimary().getInputListener() != null) {
      imageView.getPrimary().getInputListener().keyPressed(src, key);
    }
  }

  public final void keyReleased(InputEvent src, int key) {
  }

  public final void keyRepeated(InputEvent src, int key) {
  }

  public final void pointerPressed(InputEvent src, int x, int y) {
    // Caption and image are tested independently, so a press inside both reaches both listeners.
    if (caption != null
        && caption.getPrimary().getInputListener() != null
        && caption.getPrimary().contains(x, y)) {
      caption.getPrimary().getInputListener().pointerPressed(src, x, y);
    }
    if (imageView != null
        && imageView.getPrimary().getInputListener() != null
        && imageView.getPrimary().contains(x, y)) {
      imageView.getPrimary().getInputListener().pointerPressed(src, x, y);
    }
  }

  public final void pointerReleased(InputEvent src, int x, int y) {
  }

  public final void pointerDragged(InputEvent src, int x, int y) {
  }
}
