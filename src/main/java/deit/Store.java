package deit;

/**
 * A data storage interface.
 */
public interface Store {
  /**
   * Saves binary data at the given path.
   * 
   * @param data Data to store.
   * @param path Path at which to store data.
   */
  void saveBytes(byte[] data, String path);
  
  /**
   * Saves text at the given path.
   * 
   * @param text Text to store.
   * @param path Path at which to store text.
   */
  void saveText(String text, String path);
  
  /**
   * Deletes any stored data at the given path.
   * 
   * @param path Path from which to delete.
   */
  void delete(String path);
}
