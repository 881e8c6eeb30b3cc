/*
 * Calls an IntHandler's handle(timerId) after a delay, once or repeatedly, with each task on its
 * own Timer. Every task is recorded in a shared pending list that cancel and run search by handler
 * reference. One-shot entries leave the list when they run; repeating ones leave it only when
 * cancelled.
 */
package deit;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A class used to request delayed method evaluation.
 */
public final class DelayedTask extends TimerTask {
  private IntHandler target;
  private int timerId;
  private boolean repeating = false;
  private Timer timer = null;
  
  /**
   * Shared by all tasks. When a handler is scheduled twice, the first entry in the list is the one
   * matched.
   */
  private static Vector pending = new Vector();
  
  private DelayedTask(IntHandler target, int timerId) {
    this.target = target;
    this.timerId = timerId;
  }
  
  private DelayedTask(IntHandler target, int timerId, boolean t) {
    this.target = target;
    this.timerId = timerId;
    this.repeating = true;
  }
  
  public static void schedule(int delay, IntHandler target, int timerId) {
    Timer timer = new Timer();
    DelayedTask task = new DelayedTask(target, timerId);
    task.timer = timer;
    pending.addElement(task);
    timer.schedule(task, delay);
  }
  
  public static void scheduleRepeating(int delay, int interval, IntHandler target, int timerId) {
    Timer timer = new Timer();
    DelayedTask task = new DelayedTask(target, timerId, true /*repeats*/);
    task.timer = timer;
    pending.addElement(task);
    timer.schedule(task, delay, interval);
  }
  
  public static void cancel(IntHandler target) {
    DelayedTask task = find(target, true /* cancelling */);
    // Cancelling the Timer stops further runs; a handler with no pending entry is ignored.
    if (task != null) { task.timer.cancel(); }
  }
  
  private static synchronized DelayedTask find(IntHandler target, boolean cancellation) {
    DelayedTask entry = null;
    for (int i=0; i<pending.size(); i++) {
      entry = (DelayedTask)pending.elementAt(i);
      if (entry.target == target) {
        if (!entry.repeating || cancellation) { pending.removeElementAt(i); } // keep repeaters unless cancelling
        return entry;
      }
    }
    return null;
  }
  
  public final void run() {
    // remove the pending entry before running the target
    find(this.target, false);
    // A one-shot task stops its own Timer after this run, while repeaters keep theirs until
    // cancel.
    if (!this.repeating) { this.timer.cancel(); }
    this.target.handle(this.timerId);
  }
}
