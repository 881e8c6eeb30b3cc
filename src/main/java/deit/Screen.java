package deit;

/** A screen that receives input and can be redrawn. */
public interface Screen {
  /** Handles the user's key press event or a simulated input event. */
  void handleKey(int k);
  /** Draws the current screen contents to the viewport. */
  void refresh();
  /** Returns the region of this screen. */
  Article getCurrentItem();
  
  /**
   * States whether the screen is active.
   */
  boolean isSlideMode();
}
