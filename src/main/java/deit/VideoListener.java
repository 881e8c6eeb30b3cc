package deit;

/**
 * The left soft key of the video screen: shows the player's progress as its label.
 */
public final class VideoListener extends ScrollingText implements Callback2 {
  public final void accept(String value) {
    setText(value);
    Game.getInstance().skipFrame();
  }
}
