package deit;

/** Told by an {@link ItemList} when the scroll to a newly selected item has finished. */
public interface SelectionListener {
  void onSelect();
}
