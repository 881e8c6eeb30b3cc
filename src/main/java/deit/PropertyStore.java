/*
 * Typed name-value settings kept in the "prop" record store through RecordCache, with a static
 * Hashtable in front of it. Getters answer from the cache first; otherwise they load and decode
 * the stored bytes, fall back to the default when the name is absent or unreadable, and cache the
 * result. Setters update the cache and then write through, skipping both steps when the cached
 * value already matches. Each name must be used with one type only, because the cached object is
 * cast to the type the getter expects.
 */
package deit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class PropertyStore {

    /**
     * Holds a String, Integer or Boolean for each name and never holds null.
     */
    private static Hashtable cache = new Hashtable();

    private static void updateCache(String name, Object val) {
        // Null means the name is unset, so its entry is dropped rather than stored.
        if (val == null) {
            if (cache.containsKey(name)) {
                cache.remove(name);
            }
        } else {
            cache.put(name, val);
        }
    }

    /** Forgets the values read, after the "prop" store was cleared. */
    public static void clearCache() {
        cache.clear();
    }

    public static String getString(String name, String def) {
        if (cache.containsKey(name)) {
            return (String) cache.get(name);
        }
        // The default is cached too, so a missing name is not looked up in storage again until
        // clearCache runs.
        String val = def;

        try {
            if ((RecordCache.get("prop")).contains(name)) {
                byte[] data = ((RecordCache.get("prop"))).load(name);
                val = new String(data, "UTF-8");
            }
        } catch (Exception ioe) {
        }

        updateCache(name, val);
        return val;
    }

    public static void setString(String name, String value) {
        // The cache never holds null, so setting null on a cached name always passes this check
        // and the stored record is removed below.
        if (cache.containsKey(name) && ((String) cache.get(name)).equals(value)) {
            return;
        }
        updateCache(name, value);
        // The cache keeps the new value even when saving fails; the failure is only logged.
        if (value != null) {
            try {
                ((RecordCache.get("prop"))).save(name, value.getBytes("UTF-8"));
            } catch (Exception ioe) {
                Log.error(ioe);
            }
        } else if (((RecordCache.get("prop"))).contains(name)) {
            ((RecordCache.get("prop"))).remove(name);
        }
    }

    public static int getInt(String name, int def) {
        if (cache.containsKey(name)) {
            return ((Integer) cache.get(name)).intValue();
        }
        int val = def;

        try {
            if ((RecordCache.get("prop")).contains(name)) {
                byte[] data = ((RecordCache.get("prop"))).load(name);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // Expects the four big-endian bytes written by setInt; a short or unreadable
                // record throws, and the default is kept.
                val = dis.readInt();
            }
        } catch (Exception ioe) {
        }

        updateCache(name, new Integer(val));
        return val;
    }

    public static void setInt(String name, int value) {
        if (cache.containsKey(name) && ((Integer) cache.get(name)).intValue() == value) {
            return;
        }
        // As with strings, the new value stays cached even if the save below fails.
        updateCache(name, new Integer(value));
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(value);
            ((RecordCache.get("prop"))).save(name, bos.toByteArray());
        } catch (Exception ioe) {
            Log.error(ioe);
        }
    }

    public static boolean getBoolean(String name, boolean def) {
        if (cache.containsKey(name)) {
            return ((Boolean) cache.get(name)).booleanValue();
        }
        boolean val = def;

        try {
            if ((RecordCache.get("prop")).contains(name)) {
                byte[] data = ((RecordCache.get("prop"))).load(name);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // Expects the single byte written by setBoolean.
                val = dis.readBoolean();
            }
        } catch (Exception ioe) {
        }

        updateCache(name, new Boolean(val));
        return val;
    }

    public static void setBoolean(String name, boolean value) {
        if (cache.containsKey(name) && ((Boolean) cache.get(name)).booleanValue() == value) {
            return;
        }
        updateCache(name, new Boolean(value));
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(value);
            ((RecordCache.get("prop"))).save(name, bos.toByteArray());
        } catch (Exception ioe) {
            Log.error(ioe);
        }
    }
}
