package deit;

import javax.microedition.lcdui.Graphics;

/**
 * A row of the list view: the article's title, with its thumbnail when pictures
 * are shown in lists. The thumbnail loads when the row is first painted.
 */
public final class ArticleItem extends ScrollingText {
  public Article article = null;
  public ImageWidget image = null;

  public final void paint(Graphics g) {
    super.paint(g);
    // Loads only once: any state but uninitialised means the image came from the cache or is
    // already being fetched.
    if (image != null && image.state == ImageWidget.IMAGE_UNINITIALIZED && article != null) {
      String url = "http://media.newsfeed.example/image/" + article.imageId + ".0." + image.getWidth() + "."
          + PropertyStore.getInt("prop_iq", 2) + "." + PropertyStore.getString("prop_imgf", Constants.getDefaultImageFormat());
      if (!image.loadFromCache(url)) {
        // Marked loading before the request, so the next paint does not ask again.
        image.state = ImageWidget.IMAGE_LOADING;
        ImageLoader.getInstance().request(url, image, false);
      }
    }
  }
}
