package deit;

/**
 * The owner a {@link ScrollBar} notifies when its sizes change.
 */
public interface Drawable {
  void onBoundsChanged(ScrollBar bounds);
  void notifyChanged();
}
