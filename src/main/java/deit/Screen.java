package deit;

/** A view of the articles: the slides or the list. */
public interface Screen {
  /** Shows the articles and selects the one with the given id. */
  void showArticles(int articleId);
  /** Removes the articles from the view. */
  void removeArticles();
  /** Returns the selected article. */
  Article getCurrentItem();
  
  /**
   * States whether this is the slide view.
   */
  boolean isSlideMode();
}
