package deit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The list of articles, newest first, kept in the "feed" store; their
 * descriptions are kept in "desc".
 */
public final class ArticleFeed {
  private static ArticleFeed instance = null;
  private static final String LIST_KEY = "list";

  public final Vector items = new Vector();

  public static synchronized ArticleFeed getInstance() {
    if (instance == null) { instance = new ArticleFeed(); }
    return instance;
  }
  private ArticleFeed() {}

  /** Reads the list kept in the "feed" store; an empty list when there is none. */
  public final synchronized void load() {
    items.removeAllElements();
    try {
      // No stored list yet is not an error: items is simply left empty.
      if (!RecordCache.get("feed").contains(LIST_KEY)) return;
      RecordInputStream in = new RecordInputStream(RecordCache.get("feed").load(LIST_KEY));
      // Layout matches save(): a u16 count, then per article six ints and two UTF strings, in this
      // order.
      for (int i = in.readUnsignedShort(); i > 0; i--) {
        Article a = new Article();
        a.id = in.readInt();
        a.category = in.readInt();
        a.flags = in.readInt();
        a.imageCount = in.readInt();
        a.imageId = in.readInt();
        a.videoLength = in.readInt();
        a.title = in.readUTF();
        a.body = in.readUTF();
        // Only stored descriptions are read, so description stays null when none is kept.
        if (RecordCache.get("desc").contains(a.getDescKey())) a.description = a.readDescription();
        items.addElement(a);
      }
    } catch (Exception e) {
      Log.error(e);
      // A damaged record gives an empty list rather than a partial one.
      items.removeAllElements();
    }
  }

  /**
   * Replaces the list with the parsed feed, keeps the descriptions it brings
   * and drops the texts and descriptions of the articles that left it.
   *
   * @return the number of articles that are new, or -1 when the list is empty
   */
  public final synchronized int mergeFeed(FeedParser feed) {
    Hashtable old = new Hashtable();
    for (int i = 0; i < items.size(); i++) {
      Article a = (Article) items.elementAt(i);
      old.put(new Integer(a.id), a);
    }
    int added = 0;
    items.removeAllElements();
    for (int i = 0; i < feed.size(); i++) {
      Article a = feed.get(i);
      // remove, not get: afterwards old holds exactly the articles that left the feed.
      if (old.remove(new Integer(a.id)) == null) added++;
      // A description in the feed replaces the stored one; otherwise the stored one, if any, is
      // kept.
      if (a.description != null) {
        RecordCache.get("desc").saveWithEviction(a.getDescKey(), utf8(a.description), true);
      } else if (RecordCache.get("desc").contains(a.getDescKey())) {
        a.description = a.readDescription();
      }
      items.addElement(a);
    }
    for (java.util.Enumeration gone = old.elements(); gone.hasMoreElements();) {
      Article a = (Article) gone.nextElement();
      RecordCache.get("text").remove(a.getKey());
      RecordCache.get("desc").remove(a.getDescKey());
    }
    save();
    // -1 for an empty feed is distinct from 0 new articles.
    return items.isEmpty() ? -1 : added;
  }

  /** Drops the downloaded texts and descriptions; the list stays. */
  public final synchronized void clearCache() {
    RecordCache.get("text").clear();
    RecordCache.get("desc").clear();
    // Cleared in memory too, so the items agree with the emptied store.
    for (int i = 0; i < items.size(); i++) {
      ((Article) items.elementAt(i)).description = null;
    }
  }

  private void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Written as 16 bits and read back unsigned, so the count must stay within 0..65535.
      out.writeShort(items.size());
      for (int i = 0; i < items.size(); i++) {
        Article a = (Article) items.elementAt(i);
        out.writeInt(a.id);
        out.writeInt(a.category);
        out.writeInt(a.flags);
        out.writeInt(a.imageCount);
        out.writeInt(a.imageId);
        out.writeInt(a.videoLength);
        out.writeUTF(a.title);
        out.writeUTF(a.body);
      }
      RecordCache.get("feed").saveWithEviction(LIST_KEY, bytes.toByteArray(), false);
    } catch (Exception e) {
      Log.error(e);
    }
  }

  private static byte[] utf8(String s) {
    try {
      return s.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      // Falls back to the platform's default encoding only if UTF-8 is unsupported.
      return s.getBytes();
    }
  }
}
