package deit;

/** An update step was cancelled or gave up; the caller already told the user. */
public final class FeedException extends RuntimeException {
  public FeedException() { super(); }
}
