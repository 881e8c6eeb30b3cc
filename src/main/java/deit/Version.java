package deit;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Version numbers, and the check for a newer version of the program.
 */
public final class Version {
  /** Compares dotted version numbers part by part, a missing part counting as 0. */
  public static int compare(String a, String b) {
    // Parts compare as numbers: "1.10" is newer than "1.9". A part that is not a number throws
    // NumberFormatException.
    String[] x = StringUtil.split(".", a.trim());
    String[] y = StringUtil.split(".", b.trim());
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      // The sign of the first differing part decides; its size carries no meaning.
      int d = part(x, i) - part(y, i);
      if (d != 0) return d;
    }
    return 0;
  }

  private static int part(String[] parts, int i) {
    return i < parts.length ? Integer.parseInt(parts[i]) : 0;
  }

  /**
   * Reads the version from the JAD at jadUrl. Returns it when it is newer than
   * the running MIDlet's, otherwise null. Every failure, and the Cancel key,
   * becomes a FeedException.
   */
  public static String fetchVersion(String jadUrl, MIDlet midlet) {
    HttpFetcher fetcher = new HttpFetcher();
    byte[] jad;
    try {
      jad = fetcher.fetch(jadUrl, HttpRequest.abortState, false, PropertyStore.getString("prop_jlmd", null));
    } catch (HttpException e) {
      // 304: the JAD is unchanged since the stored Last-Modified, so there is nothing newer to
      // report.
      if (e.code == HttpConnection.HTTP_NOT_MODIFIED) return null;
      throw new FeedException();
    } catch (Exception e) {
      throw new FeedException();
    }
    if (jad == null) throw new FeedException();
    String newVersion = null;
    try {
      String[] lines = StringUtil.split("\n", new String(jad, "UTF-8"));
      for (int i = 0; i < lines.length; i++) {
        // 15 is the length of "MIDlet-Version:". If the line appears twice, the last one wins.
        if (lines[i].startsWith("MIDlet-Version:")) newVersion = lines[i].substring(15).trim();
      }
    } catch (java.io.UnsupportedEncodingException e) {
      throw new FeedException();
    }
    if (newVersion == null) throw new FeedException();
    // Last-Modified is stored only after a version was read, so a failed read fetches in full next
    // time.
    if (fetcher.getLastModified() != null) PropertyStore.setString("prop_jlmd", fetcher.getLastModified());
    String current = midlet.getAppProperty("MIDlet-Version");
    // When the running MIDlet reports no version, any fetched version counts as newer.
    return current == null || compare(current, newVersion) < 0 ? newVersion : null;
  }
}
