package deit;

/**
 * One news article of the feed. Its full text is kept in the "text" store,
 * its description in "desc".
 */
public final class Article {
  public int id;
  /** 1, 3, 4, 5 or 20. */
  public int category;
  public String title = "";
  /** The short description, when the feed carries them. */
  public String description;
  /** The line under the title in the reader: date and source. */
  public String body = "";
  public int imageCount;
  public int imageId;
  public int videoLength;
  /** Not 0: the slide shows the category's footer icon. */
  public int flags;

  public final int getId() { return id; }
  public final int getVideoLength() { return videoLength; }

  /** Key of the full text in the "text" store. */
  public final String getKey() { return "t" + id; }
  /** Key of the description in the "desc" store. */
  public final String getDescKey() { return "d" + id; }

  /** Whether the full text has been downloaded. */
  public final boolean hasBody() {
    // True once the full text is stored, whether or not it has ever been read.
    return RecordCache.get("text").contains(getKey());
  }

  public final String readFullText() {
    return read("text", getKey());
  }

  /** The description kept in the "desc" store. */
  public final String readDescription() {
    return read("desc", getDescKey());
  }

  /**
   * Any checked failure, such as a missing record or encoding, is rethrown unchecked with only its
   * toString() as message, so callers need no throws clause.
   */
  private static String read(String store, String key) {
    try {
      return new String(RecordCache.get(store).load(key), "UTF-8");
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Builds market table i of a market text: an array of the four tables
   * (Индексы, ММВБ, РТС, Forex), each an array of rows of strings.
   */
  public final Owner parseOwner(Node market, int i) throws ParseException {
    Node table = market.getChild(i);
    // A missing table is an error rather than an empty result.
    if (table == null) throw new ParseException("no market table " + i);
    String[][] rows = new String[table.size()][];
    for (int r = 0; r < rows.length; r++) {
      Node row = table.getChild(r);
      // A missing row fails the whole table instead of leaving a null row.
      if (row == null) throw new ParseException("bad row " + r + " of market table " + i);
      rows[r] = new String[row.size()];
      for (int c = 0; c < rows[r].length; c++) rows[r][c] = row.getString(c);
    }
    return new Owner(rows);
  }
}
