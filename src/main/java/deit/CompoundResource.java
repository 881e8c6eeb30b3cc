/*
 * Loads a resource file as rows of three shorts: a short count comes first, then that many triples
 * are read in order through a DataInputStream. isLoaded reports whether rows are held, and unload
 * drops them. Any read failure, including a file shorter than its count or a negative count,
 * leaves parts null so isLoaded reports false.
 */
package deit;

import java.io.DataInputStream;

/**
 * A resource holding a list of three-value short records read from a file.
 */
public final class CompoundResource extends Resource {
  public short[][] parts = null;
  
  public final void unload() { parts = null; System.gc(); }
  public final void load() {
    System.out.println("Laod compound object "+this.url+"");
    DataInputStream in = null;
    try {
      in = new DataInputStream(ResourceLoader.open(this.url));
      short partCount = in.readShort();
      parts = new short[partCount][3];
      for (int i=0; i<partCount; i++) {
        parts[i][0] = in.readShort();
        parts[i][1] = in.readShort();
        parts[i][2] = in.readShort();
      }
      System.out.println("Laod compound object "+this.url+"- OK");
      
      in.close();
    } catch (Exception e) {
      parts = null;
      System.out.println("Laod compound object "+this.url+"- ERROR");
      System.out.println("CompoundResource.load() : exception "+e);
      try { if (in != null) in.close(); } catch (Exception ce) {}
    }
  }
  public final boolean isLoaded() { return parts != null; }
}
