package deit;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ResourceLoader {
  public static int[] tileRects = null;
  public static byte[] tileEntries = null;
  public static Resource[] entries = null;
  public static byte[] refCounts = null;
  private static ResourceFactory factory = null;

  public static void load(String path, ResourceFactory factory) throws IOException {
    ResourceLoader.factory = factory;

    InputStream is = open(path);

    DataInputStream dis = new DataInputStream(is);

    // The stream starts with a short tile count, and each tile is one entry byte followed by four
    // bytes of packed rectangle.
    tileRects = new int[dis.readShort()];
    tileEntries = new byte[tileRects.length];

    for (int i = 0; i < tileRects.length; i++) {
      byte entry = dis.readByte();

      // The four unsigned bytes are joined big-endian: 0x01, 0x02, 0x03 and 0x04 give 0x01020304.
      int rect = (dis.readUnsignedByte() << 24) + (dis.readUnsignedByte() << 16) + (dis.readUnsignedByte() << 8) + dis.readUnsignedByte();

      tileRects[i] = rect;
      tileEntries[i] = entry;
    }

    // Next comes a byte count of resources, each a type byte followed by a path of single-byte
    // characters ended by '|'.
    entries = new Resource[dis.readByte()];
    refCounts = new byte[entries.length];

    for (int i = 0; i < entries.length; i++) {
      byte type = dis.readByte();

      String entryPath = "";
      byte b;

      while ((b = dis.readByte()) != '|') {
        entryPath += (char) b;
      }

      // A type the factory does not create leaves a null slot.
      if ((entries[i] = factory.createResource(type)) != null) {
        entries[i].url = entryPath;
      }
    }

    is.close();
  }

  /**
   * Decrements are applied before increments and never take a count below zero, while increments
   * have no cap. Counts {1, 0} with decrements {0, 1} and increments {1} become {0, 1}.
   */
  public static void updateRefCounts(byte[] decrements, byte[] increments) {
    if (decrements != null) {
      for (int i = decrements.length - 1; i >= 0; i--) {
        if (refCounts[decrements[i]] > 0) refCounts[decrements[i]]--;
      }
    }

    if (increments != null) {
      for (int i = increments.length - 1; i >= 0; i--) {
        refCounts[increments[i]]++;
      }
    }
  }

  public static void releaseAll() {
    for (int i = 0, size = entries.length; i < size; i++) {
      byte id = (byte) i;

      if (id < 0 || id >= entries.length) continue;

      Resource resource = entries[id];

      // Only loaded entries are unloaded, each lowering its count by one.
      if (resource != null && resource.isLoaded()) {
        resource.unload();
        refCounts[id]--;
      }
    }

    // refCounts is kept while the other tables are dropped, so load must run again before
    // releaseAll is called another time.
    entries = null;
    tileRects = null;
    tileEntries = null;

    System.gc();
  }

  public static InputStream open(String filePath) {
    try {
      if (filePath.startsWith("file://")) {
        String path = filePath.substring("file://".length());

        return ResourceLoader.class.getResourceAsStream(path);
      } else if (filePath.startsWith("offset://")) {
        String path = filePath.substring("offset://".length());

        int offset = 0;

        if (path.lastIndexOf(':') != -1) {
          String offsetString = path.substring(path.lastIndexOf(':') + 1, path.length());

          path = path.substring(0, path.lastIndexOf(':'));

          try {
            offset = Integer.parseInt(offsetString);
          } catch (NumberFormatException e) {
            offset = 0;
          }
        }

        InputStream is = ResourceLoader.class.getResourceAsStream(path);
        is.skip(offset);

        return is;
      } else if (filePath.startsWith("rms://")) {
        final String path = filePath.substring("rms://".length());

        throw new IOException("File " + path + " not found in (RMS)");
      } else if (filePath.startsWith("remote://")) {
        // remote files are not opened here
      } else if (filePath.startsWith("local://")) {
        final String path = filePath.substring("local://".length());

        return ResourceLoader.class.getResourceAsStream(path);
      } else if (filePath.startsWith("http://")) {
        HttpConnection conn = (HttpConnection) Connector.open(filePath);
        conn.setRequestMethod(HttpConnection.GET);

        int status = conn.getResponseCode();

        // A reply other than 200 closes the connection before throwing.
        if (status != HttpConnection.HTTP_OK) {
          conn.close();
          throw new IOException("HTTP reaponce code is " + status);
        }

        return conn.openInputStream();
      }

      return null;
    } catch (Throwable t) {
      // Any failure, checked or not, leaves as the original throwable even though open declares
      // none.
      throw ResourceLoader.<RuntimeException>sneakyThrow(t);
    }
  }

  public static String getPath(String fileUri) {
    if (fileUri.startsWith("file://")) {
      return fileUri.substring("file://".length());
    } else if (fileUri.startsWith("offset://")) {
      return fileUri.substring("offset://".length());
    } else if (fileUri.startsWith("rms://")) {
      return fileUri.substring("rms://".length());
    } else if (fileUri.startsWith("remote://")) {
      return fileUri.substring("remote://".length());
    }

    return "";
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is erased, so the cast does nothing at run time and the original object is thrown
    // unchanged.
    throw (T) thrown;
  }

}
