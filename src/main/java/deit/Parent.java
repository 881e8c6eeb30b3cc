package deit;

/** A container its children can ask to lay out again. */
public interface Parent {
  void relayout();
}
