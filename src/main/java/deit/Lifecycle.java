package deit;

/** Shown by {@link ScreenLoader} while it loads a screen's resources. */
public interface Lifecycle extends Action {
  void start();
  void stop();
}
