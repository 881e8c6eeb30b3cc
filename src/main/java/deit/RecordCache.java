/*
 * Keeps named byte arrays in one MIDP record store, with record 1 holding the index of keys and
 * record ids. open loads that index into ids and keys, and save and remove change a record and
 * then rewrite the index. keys runs from least to most recently saved, which is the order
 * saveWithEviction drops entries in.
 */
package deit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Named byte arrays kept in one record store. Record 1 is the index:
 * u16 count, then count times (UTF key, int record id), oldest first.
 * The store opens again by itself when it is used after close().
 */
public final class RecordCache {
  /**
   * One shared instance per store name.
   */
  private static final Hashtable caches = new Hashtable();

  private final String name;
  private RecordStore store = null;
  private final Hashtable ids = new Hashtable();
  private final Vector keys = new Vector();

  public static synchronized RecordCache get(String name) {
    RecordCache cache = (RecordCache) caches.get(name);
    if (cache == null) {
      cache = new RecordCache(name);
      caches.put(name, cache);
    }
    return cache;
  }

  private RecordCache(String name) { this.name = name; }

  public final synchronized void open() throws Exception {
    if (store != null) return;
    RecordStore rs = RecordStore.openRecordStore(name, true);
    ids.clear();
    keys.removeAllElements();
    // A new store gets an empty index as its first record, record 1.
    if (rs.getNumRecords() == 0) {
      rs.addRecord(new byte[] { 0, 0 }, 0, 2);
    } else {
      try {
        RecordInputStream in = new RecordInputStream(rs.getRecord(1));
        for (int i = in.readUnsignedShort(); i > 0; i--) {
          String key = in.readUTF();
          ids.put(key, new Integer(in.readInt()));
          keys.addElement(key);
        }
      } catch (Exception e) {
        // store is set only after the index has been read, so a failed open leaves the cache
        // closed for the next try.
        rs.closeRecordStore();
        throw e;
      }
    }
    store = rs;
  }

  public final synchronized void close() {
    if (store == null) return;
    try {
      store.closeRecordStore();
    } catch (Exception e) {
      Log.error(e);
    }
    // Cleared even when closing failed, so the next use opens the store again.
    store = null;
  }

  /** Deletes every entry. */
  public final synchronized void clear() {
    // Closed first, as MIDP cannot delete an open record store; the next use creates it again,
    // empty.
    close();
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
      // nothing stored yet
    }
    ids.clear();
    keys.removeAllElements();
  }

  public final synchronized boolean contains(String key) {
    // Opening reads the index first; a failed open answers false.
    return opened() && ids.containsKey(key);
  }

  public final synchronized byte[] load(String key) throws Exception {
    open();
    Integer id = (Integer) ids.get(key);
    if (id == null) throw new IllegalArgumentException("no entry " + key + " in " + name);
    return store.getRecord(id.intValue());
  }

  public final synchronized void save(String key, byte[] data) throws Exception {
    open();
    Integer id = (Integer) ids.get(key);
    if (id != null) {
      store.setRecord(id.intValue(), data, 0, data.length);
      // A saved key moves to the end: with keys [a, b, c], save(a) gives [b, c, a].
      keys.removeElement(key);
    } else {
      ids.put(key, new Integer(store.addRecord(data, 0, data.length)));
    }
    keys.addElement(key);
    writeIndex();
  }

  /** Saves; when the store is full and evict is set, drops the oldest entries until it fits. */
  public final synchronized void saveWithEviction(String key, byte[] data, boolean evict) {
    while (true) {
      try {
        save(key, data);
        return;
      } catch (RecordStoreFullException e) {
        // Stops when eviction is off, nothing is left, or the oldest entry is the key being saved;
        // otherwise drops that entry and tries again.
        String oldest = keys.isEmpty() ? null : (String) keys.firstElement();
        if (!evict || oldest == null || oldest.equals(key)) {
          Log.error("cache " + name + " full");
          return;
        }
        remove(oldest);
      } catch (Exception e) {
        Log.error(e);
        return;
      }
    }
  }

  public final synchronized void remove(String key) {
    Integer id = (Integer) ids.get(key);
    // A failed delete is logged, yet the entry still leaves the index.
    if (id == null || !opened()) return;
    try {
      store.deleteRecord(id.intValue());
    } catch (Exception e) {
      Log.error(e);
    }
    ids.remove(key);
    keys.removeElement(key);
    try {
      writeIndex();
    } catch (Exception e) {
      Log.error(e);
    }
  }

  /** Removes the entry of key and those whose keys start with it. */
  public final synchronized void removeMatching(String key) {
    // Walks backwards so each removal leaves the indexes still to visit in place.
    for (int i = keys.size() - 1; i >= 0; i--) {
      if (i < keys.size() && ((String) keys.elementAt(i)).startsWith(key)) remove((String) keys.elementAt(i));
    }
  }

  private boolean opened() {
    try {
      open();
      return true;
    } catch (Exception e) {
      Log.error(e);
      return false;
    }
  }

  private void writeIndex() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Written in the layout open reads: a u16 count, then key and id pairs in keys order.
    out.writeShort(keys.size());
    for (int i = 0; i < keys.size(); i++) {
      String key = (String) keys.elementAt(i);
      out.writeUTF(key);
      out.writeInt(((Integer) ids.get(key)).intValue());
    }
    byte[] index = bytes.toByteArray();
    store.setRecord(1, index, 0, index.length);
  }
}
