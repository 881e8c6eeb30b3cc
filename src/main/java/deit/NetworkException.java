package deit;

/** A network request failed; the message is shown to the user. */
public final class NetworkException extends RuntimeException {
  public int code;

  public NetworkException(int code, String message) {
    super(message);
    this.code = code;
  }
}
