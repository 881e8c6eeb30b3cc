package deit;

/** The server did not answer in time. */
public final class TimeoutException extends Exception {
  public TimeoutException() { super("timeout"); }
}
