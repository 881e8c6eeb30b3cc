package deit;

/**
 * A simple interface which invokes custom behavior upon execution.
 */
public interface Action {
  /**
   * Runs this action.
   */
  void execute();
}
