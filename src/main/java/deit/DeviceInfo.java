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
    StringBuffer query = new StringBuffer("v=").append(midlet.getAppProperty("MIDlet-Version"));
    String uid = getUid();
    if (uid != null) query.append("&uid=").append(uid);
    return query.toString();
  }
}
