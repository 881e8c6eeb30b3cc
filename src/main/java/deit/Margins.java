package deit;

/**
 * Space reserved on each side of a widget inside its layout.
 */
public class Margins {
  public int marginLeft, marginTop, marginRight, marginBottom;

  public Margins() {
  }

  public Margins(int left, int top, int right, int bottom) {
    marginLeft = left;
    marginTop = top;
    marginRight = right;
    marginBottom = bottom;
  }
}
