package deit;

import java.util.Vector;

/**
 * The slide view: one {@link PhotoScreen} per article, side by side; left and
 * right (or the slides' arrow buttons) move through them in a circle.
 */
public final class SlideView extends ItemList implements Screen {

  public SlideView() {
    super(1);
    setVisible(true);
    clearHighlight();
    setWrapX(true);
    setWrapY(true);
    // With wrapping on both axes and cyclic on, moving past the last slide goes to the first.
    setCyclic(true);
    setWidth(DrawUtil.getScreenWidth());
    setHeight(DrawUtil.getScreenHeight());
  }

  /** Shows the articles and selects the one with the given id, or the first. */
  public final void showArticles(int articleId) {
    // Old slides are cancelled first, so their image loads stop before new slides are made.
    removeArticles();
    Vector articles = ArticleFeed.getInstance().items;
    int selected = 0;
    for (int i = 0, size = articles.size(); i < size; i++) {
      Article a = (Article) articles.elementAt(i);
      PhotoScreen slide = new PhotoScreen(this);
      slide.setWidth(getWidth());
      slide.setHeight(getHeight());
      slide.showItem(a);
      append(slide);
      // With no match, the first slide stays selected; with repeated ids, the last match wins.
      if (a.id == articleId) selected = i;
    }
    // An empty feed leaves nothing selected.
    if (size() > 0) selectAndRefresh(selected);
  }

  /** Removes the slides, stopping their image loads. */
  public final void removeArticles() {
    for (int i = 0, size = size(); i < size; i++) {
      PhotoScreen slide = (PhotoScreen) getItem(i);
      slide.cancelLoad();
      slide.setEnabled(false);
    }
    clear();
    System.gc();
  }

  public final Article getCurrentItem() {
    Widget2 slide = getSelectedItem();
    // null when nothing is selected, as with an empty feed.
    return slide != null ? ((PhotoScreen) slide).getItem() : null;
  }

  public final boolean isSlideMode() {
    // Always true for this view.
    return true;
  }

  /** Leaves out the current slide's caption, under a popup. */
  public final void hideCaption() {
    Widget2 slide = getSelectedItem();
    if (slide != null) ((PhotoScreen) slide).hideCaption();
  }

  /** Shows the current slide's caption again once the popup has closed. */
  public final void showCaption() {
    Widget2 slide = getSelectedItem();
    if (slide != null) ((PhotoScreen) slide).showCaption();
  }
}
