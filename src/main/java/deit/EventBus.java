/*
 * Queues posted events and delivers them in posting order on one worker thread, handing each event
 * to a snapshot of the registered receivers. The queue and the receiver list each have their own
 * lock, so posting and registering don't wait on delivery. The thread field doubles as the run
 * flag: start creates the worker, and stop clears the flag, empties the queue and wakes the
 * worker.
 */
package deit;

import java.util.Vector;

/**
 * Delivers posted events, on its own thread, to every registered receiver.
 */
public final class EventBus implements Runnable {
  private static EventBus instance = null;
  private final Vector receivers = new Vector();
  private final Vector queue = new Vector();
  /**
   * While this names the running worker, run keeps looping; clearing it is how stop ends the loop.
   */
  private Thread thread = null;

  public static synchronized EventBus getInstance() {
    if (instance == null) { instance = new EventBus(); }
    return instance;
  }
  private EventBus() {}

  public final void register(Focusable receiver) {
    synchronized (receivers) {
      if (receivers.indexOf(receiver) < 0) receivers.addElement(receiver);
    }
  }

  public final void unregister(Focusable receiver) {
    synchronized (receivers) { receivers.removeElement(receiver); }
  }

  public final void post(Event e) {
    synchronized (queue) {
      queue.addElement(e);
      queue.notifyAll();
    }
  }

  public final synchronized void start() {
    if (thread != null) return;
    thread = new Thread(this);
    thread.start();
  }

  public final void stop() {
    Thread t;
    // Clearing the field first means the woken worker sees that it is no longer the current thread
    // and leaves.
    synchronized (this) { t = thread; thread = null; }
    synchronized (queue) {
      queue.removeAllElements();
      queue.notifyAll();
    }
    // A receiver calling stop runs on the worker itself, and joining its own thread would never
    // return.
    if (t != null && t != Thread.currentThread()) {
      try { t.join(); } catch (InterruptedException e) {}
    }
  }

  public final void run() {
    Thread self = Thread.currentThread();
    while (thread == self) {
      Event e;
      synchronized (queue) {
        if (queue.isEmpty()) {
          try { queue.wait(); } catch (InterruptedException ie) {}
          // Looping back after a wake re-checks the run flag before looking at the queue again.
          continue;
        }
        e = (Event) queue.firstElement();
        queue.removeElementAt(0);
      }
      Focusable[] targets;
      // Copying the receivers lets them register or unregister during delivery without changing
      // this round.
      synchronized (receivers) {
        targets = new Focusable[receivers.size()];
        receivers.copyInto(targets);
      }
      for (int i = 0; i < targets.length; i++) {
        try {
          targets[i].offer(e);
        } catch (Throwable t) {
          Log.error(t);
        }
      }
    }
  }
}
