package deit;

import java.io.DataInputStream;

/**
 * The frames of an animation: sequences[sequence][frame] holds the frame's
 * delay in 40 ms ticks (bits 16-23 of element 0), then its parts as
 * tile &lt;&lt; 16 | dx &lt;&lt; 8 | dy, with dx and dy signed bytes.
 * File: u8 sequences; per sequence u8 frames; per frame u8 parts, s32 header, parts x s32.
 */
public final class FrameSet extends Resource {
  public int[][][] sequences = null;

  public final void load() {
    try {
      DataInputStream in = new DataInputStream(ResourceLoader.open(url));
      int[][][] sequences = new int[in.readUnsignedByte()][][];
      for (int s = 0; s < sequences.length; s++) {
        sequences[s] = new int[in.readUnsignedByte()][];
        for (int f = 0; f < sequences[s].length; f++) {
          // One more than the parts: element 0 is the frame header with the delay.
          int[] frame = new int[in.readUnsignedByte() + 1];
          for (int p = 0; p < frame.length; p++) frame[p] = in.readInt();
          sequences[s][f] = frame;
        }
      }
      in.close();
      // Set only after the whole file is read, so a failed load leaves the previous value, never a
      // half-built array.
      this.sequences = sequences;
    } catch (Exception e) {
      Log.error("FrameSet " + url + ": " + e);
    }
  }

  public final void unload() { sequences = null; }

  public final boolean isLoaded() { return sequences != null; }
}
