package deit;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The video screen: the article's title, and below it the messages of the player.
 */
public final class ArticleDetail extends ItemList2 {
  /**
   * Static, so getTitleHeight reports the article last set on any instance, not on a given one.
   */
  private static int titleHeight = 0;
  /** Screen y of this view, from its last paint. */
  public int top = 0;
  private final ScrollingText title = new ScrollingText();
  private final ScrollingText message = new ScrollingText();

  public ArticleDetail() {
    title.setFont(new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)));
    title.addWidget(new Widget(5, 5, 5, 5));
    title.setProperty(Widget2.KEY_WRAP_X, new Boolean(true));
    message.addWidget(new Widget(5, 5, 5, 5));
    message.setProperty(Widget2.KEY_WRAP_X, new Boolean(true));
    addItem(title.getPrimary());
    addItem(message.getPrimary());
  }

  /** The height of the title block of the last article shown. */
  public static int getTitleHeight() {
    return titleHeight;
  }

  public final void setArticle(Article article) {
    title.setText(article.title);
    // Read right after setText, so it is the height with the new title wrapped.
    titleHeight = title.getPrimary().getHeight();
    Game.getInstance().skipFrame();
  }

  public final void setMessage(String text) {
    message.setText(text);
    Game.getInstance().skipFrame();
  }

  /** Clears the message. */
  public final void reset() {
    setMessage("");
  }

  public final void paint(Graphics g) {
    super.paint(g);
    // positionY is taken from the paint just done, so top holds 0 until the first paint.
    top = positionY;
  }
}
