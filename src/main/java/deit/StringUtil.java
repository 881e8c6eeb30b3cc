/*
 * Splits text into pieces on a delimiter.
 */
package deit;

import java.util.Vector;

public final class StringUtil {
  /** Splits text at each delimiter, leaving out empty pieces. */
  public static String[] split(String delimiter, String text) {
    Vector parts = new Vector();
    int start = 0;
    // With "," on "a,,b", the pieces are "a" and "b"; the empty piece between the commas is
    // skipped.
    while (start <= text.length()) {
      int end = text.indexOf(delimiter, start);
      if (end < 0) end = text.length();
      if (end > start) parts.addElement(text.substring(start, end));
      start = end + delimiter.length();
    }
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }
}
