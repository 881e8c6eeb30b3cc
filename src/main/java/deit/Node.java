/*
 * Reads JSON text with a recursive descent parser whose cursor is the text and pos fields.
 * readValue builds nested objects and arrays as new Node instances, and their members as String,
 * Integer, Boolean or the null marker. The public constructor parses the whole text, demands that
 * nothing but whitespace follows the value, then takes over the tables of the top-level object or
 * array. The getters return their default, or null, when a member is missing or has the wrong
 * type.
 */
package deit;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A JSON value read from text: an object, an array or a plain value
 * (String, Integer, Boolean or {@link NullMarker}).
 */
public final class Node {
  /**
   * A JSON null is stored as this marker, because a Hashtable cannot hold a null value and a
   * missing key must still read as absent.
   */
  private static final Object NULL = new NullMarker();

  /**
   * An object node has only fields, an array node has only items; the other one is null.
   */
  private final Hashtable fields;
  private final Vector items;

  /**
   * The text and cursor are used only while parsing; the text is dropped once the top-level value
   * is read.
   */
  private String text;
  private int pos;

  /** Parses a JSON object or array. */
  public Node(String text) throws ParseException {
    this.text = text;
    this.pos = 0;
    Object value = readValue();
    skipSpace();
    if (pos != text.length()) throw error("text after the value");
    this.text = null;
    if (value instanceof Node) {
      this.fields = ((Node) value).fields;
      this.items = ((Node) value).items;
    } else {
      throw new ParseException("not an object or array");
    }
  }

  private Node(Hashtable fields, Vector items) {
    this.fields = fields;
    this.items = items;
  }

  /** Members of an array; 0 for an object. */
  public final int size() { return items != null ? items.size() : 0; }

  public final Node getChild(String key) { return asNode(fields != null ? fields.get(key) : null); }
  public final Node getChild(int i) { return asNode(item(i)); }
  public final String getString(String key, String def) { return asString(fields != null ? fields.get(key) : null, def); }
  public final String getString(int i) { return asString(item(i), null); }

  public final int getInt(String key, int def) {
    Object v = fields != null ? fields.get(key) : null;
    return v instanceof Integer ? ((Integer) v).intValue() : def;
  }

  /**
   * An index outside the array, or any index on an object, gives null, so the getters fall back to
   * their default.
   */
  private Object item(int i) { return items != null && i >= 0 && i < items.size() ? items.elementAt(i) : null; }
  private static Node asNode(Object v) { return v instanceof Node ? (Node) v : null; }
  private static String asString(Object v, String def) {
    // Strings come back as they are and Integer or Boolean through toString, while null, the
    // marker and nested nodes give def.
    return v == null || v == NULL || v instanceof Node ? def : v.toString();
  }

  //--------------------------------------------------------------------------
  private Object readValue() throws ParseException {
    skipSpace();
    if (pos >= text.length()) throw error("unexpected end");
    char c = text.charAt(pos);
    if (c == '{') {
      pos++;
      Hashtable map = new Hashtable();
      if (!take('}')) {
        do {
          skipSpace();
          // Object keys must be quoted strings, because readString is entered only at a double
          // quote.
          if (pos >= text.length() || text.charAt(pos) != '"') throw error("key expected");
          String key = readString();
          if (!take(':')) throw error("':' expected");
          map.put(key, readValue());
        } while (take(','));
        if (!take('}')) throw error("'}' expected");
      }
      return new Node(map, null);
    }
    if (c == '[') {
      pos++;
      Vector list = new Vector();
      if (!take(']')) {
        do {
          list.addElement(readValue());
        } while (take(','));
        if (!take(']')) throw error("']' expected");
      }
      return new Node(null, list);
    }
    if (c == '"') return readString();
    // Literals are matched by prefix alone, so "trueX" reads true and then fails on the leftover
    // X.
    if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
    if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
    if (text.startsWith("null", pos)) { pos += 4; return NULL; }
    // Numbers are an optional minus and decimal digits: "1.5" reads 1 and then fails at the dot,
    // while "-" or a value past the int range fails here with "value expected".
    int start = pos;
    if (c == '-') pos++;
    while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
    try {
      return Integer.valueOf(text.substring(start, pos));
    } catch (NumberFormatException e) {
      throw error("value expected");
    }
  }

  private String readString() throws ParseException {
    StringBuffer out = new StringBuffer();
    pos++;
    while (true) {
      if (pos >= text.length()) throw error("unterminated string");
      char c = text.charAt(pos++);
      if (c == '"') return out.toString();
      if (c != '\\') { out.append(c); continue; }
      if (pos >= text.length()) throw error("unterminated string");
      c = text.charAt(pos++);
      switch (c) {
        case 'n': out.append('\n'); break;
        case 't': out.append('\t'); break;
        case 'r': out.append('\r'); break;
        case 'b': out.append('\b'); break;
        case 'f': out.append('\f'); break;
        case 'u':
          if (pos + 4 > text.length()) throw error("bad escape");
          try {
            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
          } catch (NumberFormatException e) {
            throw error("bad escape");
          }
          pos += 4;
          break;
        // Any other escaped char, such as a quote, backslash or slash, is kept as it stands.
        default: out.append(c);
      }
    }
  }

  private boolean take(char c) {
    skipSpace();
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  /**
   * Every char up to and including the space is skipped, control characters as well as tabs and
   * newlines.
   */
  private void skipSpace() {
    while (pos < text.length() && text.charAt(pos) <= ' ') pos++;
  }

  /**
   * The message carries the cursor position at the point of failure.
   */
  private ParseException error(String what) {
    return new ParseException(what + " at " + pos);
  }
}
