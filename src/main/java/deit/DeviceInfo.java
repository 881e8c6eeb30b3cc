package deit;

import javax.microedition.midlet.MIDlet;

/**
 * The device's unique id, kept with the settings, and the query that tells the news server who asks.
 */
public final class DeviceInfo {
  public static String getUid() {
    return PropertyStore.getString("prop_uid", null);
  }

  public static void setUid(String uid) {
    PropertyStore.setString("prop_uid", uid);
  }

  /** The query of a feed request, without its '?'. */
  public static String buildQuery(MIDlet midlet) {
    StringBuffer query = new StringBuffer("v=").append(encode(midlet.getAppProperty("MIDlet-Version")));
    String uid = getUid();
    if (uid != null) query.append("&uid=").append(encode(uid));
    return query.toString();
  }

  private static String encode(String s) {
    if (s == null) return "";
    StringBuffer out = new StringBuffer();
    try {
      byte[] bytes = s.getBytes("UTF-8");
      for (int i = 0; i < bytes.length; i++) {
        int c = bytes[i] & 0xFF;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
          out.append((char) c);
        } else {
          out.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
        }
      }
    } catch (java.io.UnsupportedEncodingException e) {
      return s;
    }
    return out.toString();
  }
}
