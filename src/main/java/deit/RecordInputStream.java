package deit;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** Reads the fields of one record. */
public final class RecordInputStream extends DataInputStream {
  public RecordInputStream(byte[] record) {
    super(new ByteArrayInputStream(record));
  }
}
