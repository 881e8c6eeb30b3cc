package deit;

/**
 * Alignment bits: LEFT 1, RIGHT 2, TOP 4, BOTTOM 8, HCENTER 16, VCENTER 32.
 * No bit on an axis means left or top.
 */
public final class Alignment {
  public int value;

  public Alignment(int value) { this.value = value; }

  public boolean isRight() { return (value & 2) != 0; }
  public boolean isHCenter() { return (value & 16) != 0; }
  /**
   * Also left when neither RIGHT nor HCENTER is set, so the value 0 means left and top.
   */
  public boolean isLeft() { return (value & 1) != 0 || (value & (2 | 16)) == 0; }
  public boolean isBottom() { return (value & 8) != 0; }
  public boolean isVCenter() { return (value & 32) != 0; }
  public boolean isTop() { return (value & 4) != 0 || (value & (8 | 32)) == 0; }
}
