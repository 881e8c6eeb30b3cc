/*
 * Events are compared only by integer code: the no-argument constructor takes a fresh code from a
 * static counter starting at 10001, while getNone returns a shared event coded -1.
 */
package deit;

public final class Event {
  private int code;

  private static int nextId = 10000;

  public static Event getNone() {
    return NONE;
  }

  private static Event NONE = new Event(-1);

  public Event() {
    ++nextId;
    code = nextId;
  }

  public Event(int code) {
    this.code = code;
  }

  public final String toString() {
    return "event(" + code + ")";
  }

  public final boolean matches(Event other) {
    if (other == null)
      return false;
    if (code == other.code)
      return true;
    return false;
  }
}
