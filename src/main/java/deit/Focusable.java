package deit;

/** Receives events, from the event bus or directly from a button. */
public interface Focusable {
  /** Returns true when the event was recognised. Must not block. */
  boolean offer(Event e);
}
