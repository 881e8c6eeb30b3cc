/*
 * Turns feed text into a list of articles in the order the feed gives them, using a JSON reader
 * for the structure. A missing articles array or any bad entry rejects the whole feed.
 */
package deit;

import java.util.Vector;

/**
 * Reads a feed: {"articles":[{"id":..,"category":..,"title":"..","description":"..",
 * "body":"..","imageCount":..,"imageId":..,"videoLength":..,"flags":..},...]}, newest first.
 */
public final class FeedParser {
  private final Vector articles = new Vector();

  public FeedParser(String text) throws ParseException {
    Node list = new Node(text).getChild("articles");
    if (list == null) throw new ParseException("no articles");
    for (int i = 0; i < list.size(); i++) {
      Node a = list.getChild(i);
      // An entry that isn't an object, or lacks a positive integer id, fails the whole feed rather
      // than being skipped.
      if (a == null || a.getInt("id", 0) <= 0) throw new ParseException("bad article " + i);
      Article article = new Article();
      article.id = a.getInt("id", 0);
      article.category = a.getInt("category", 0);
      article.title = a.getString("title", "");
      // Unlike title and body, which default to empty text, a missing description stays null.
      article.description = a.getString("description", null);
      article.body = a.getString("body", "");
      article.imageCount = a.getInt("imageCount", 0);
      article.imageId = a.getInt("imageId", 0);
      article.videoLength = a.getInt("videoLength", 0);
      article.flags = a.getInt("flags", 0);
      articles.addElement(article);
    }
  }

  public final int size() { return articles.size(); }

  public final Article get(int i) { return (Article) articles.elementAt(i); }
}
