package deit;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A class used to request delayed method evaluation.
 */
public final class DelayedTask extends TimerTask {
  private IntHandler target;
  private int tick;
  private boolean repeating = false;
  
  private static Vector pending = new Vector();
  
  private DelayedTask(IntHandler target, int tick) {
    this.target = target;
    this.tick = tick;
  }
  
  private DelayedTask(IntHandler target, int tick, boolean t) {
    this.target = target;
    this.tick = tick;
    this.repeating = true;
  }
  
  public static void schedule(int delay, IntHandler target, int tick) {
    Timer timer = new Timer();
    DelayedTask task = new DelayedTask(target, 0);
    pending.addElement(task);
    timer.schedule(task, delay);
  }
  
  public static void scheduleRepeating(int delay, int interval, IntHandler target, int tick) {
    Timer timer = new Timer();
    DelayedTask task = new DelayedTask(target, 0, true /*repeats*/);
    pending.addElement(task);
    timer.schedule(task, 500L, 500L);
  }
  
  public static void cancel(IntHandler target) {
    TimerTask task = find(target, true /* cancelling */);
    if (task != null) { task.cancel(); }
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
    this.target.handle(this.tick);
  }
}
