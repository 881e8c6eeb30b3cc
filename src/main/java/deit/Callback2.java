package deit;

/**
 * A callback interface which is invoked with a character string.
 */
public interface Callback2 {
  /**
   * Invoked with a string value.
   * 
   * @param value Text to be processed.
   */
  void accept(String value);
}
