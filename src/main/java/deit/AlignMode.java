package deit;

/**
 * The edge an {@link AnchoredWidget} sticks to: TOP 1, RIGHT 2, BOTTOM 4, LEFT 8.
 */
public final class AlignMode {
  public int value;

  public AlignMode(int value) { this.value = value; }

  public boolean isTop() { return (value & 1) != 0; }
  public boolean isRight() { return (value & 2) != 0; }
  public boolean isBottom() { return (value & 4) != 0; }
  public boolean isLeft() { return (value & 8) != 0; }
}
