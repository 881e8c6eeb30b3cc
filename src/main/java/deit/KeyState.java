package deit;

/**
 * The key held down on a widget: 0 when none.
 */
public final class KeyState {
  public int keyCode = 0;

  /** Whether the held key is the given key or game action. */
  public final boolean isKey(int key) {
    return keyCode != 0 && KeyUtil.matches(keyCode, key);
  }

  /** Lets go of the key, given as a key code or a game action. */
  public final void release(int key) {
    if (keyCode == key || isKey(key)) keyCode = 0;
  }
}
