/*
 * Keeps a window of the latest key codes, as long as the longest registered sequence, and after
 * each press checks whether the window ends in a registered sequence. Sequences are tried in
 * registration order and the first match wins. On a match the window is emptied and, outside the
 * lock, the sequence's event is offered to its target.
 */
package deit;

import java.util.Vector;

/**
 * Watches the keys pressed and tells a target when they end in a registered sequence.
 */
public final class ActionHandler2 {
  private static ActionHandler2 instance = null;
  private final Vector sequences = new Vector();
  /**
   * Holds the window of recent presses; only the first count slots are meaningful, and its length
   * is the longest sequence's length.
   */
  private int[] history = new int[0];
  private int count = 0;

  public static synchronized ActionHandler2 getInstance() {
    if (instance == null) { instance = new ActionHandler2(); }
    return instance;
  }
  private ActionHandler2() {}

  public final synchronized void registerSequence(int[] keys, Event event, Focusable target) {
    sequences.addElement(new Object[] { keys, event, target });
    // Growing the window drops the presses seen so far, so a longer sequence can only match on
    // presses made after it was registered.
    if (keys.length > history.length) {
      history = new int[keys.length];
      count = 0;
    }
  }

  /** Takes one key press. */
  public final void keyPressed(int code) {
    Object[] found = null;
    synchronized (this) {
      if (history.length == 0) return;
      // With a window of 3 already full, the oldest press is shifted out, count drops to 2, and
      // the new code fills slot 2.
      if (count == history.length) {
        System.arraycopy(history, 1, history, 0, count - 1);
        count--;
      }
      history[count++] = code;
      for (int s = 0; s < sequences.size() && found == null; s++) {
        Object[] sequence = (Object[]) sequences.elementAt(s);
        int[] keys = (int[]) sequence[0];
        if (keys.length > count) continue;
        boolean match = true;
        for (int i = 0; i < keys.length && match; i++) {
          match = KeyUtil.matches(history[count - keys.length + i], keys[i]);
        }
        if (match) {
          found = sequence;
          // Emptying the window keeps the same presses from matching again on the next key.
          count = 0;
        }
      }
    }
    // The target is called outside the lock, so it may register sequences or feed keys without
    // blocking on this handler.
    if (found != null) ((Focusable) found[2]).offer((Event) found[1]);
  }
}
