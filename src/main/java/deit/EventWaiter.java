/*
 * Blocks a caller until the event bus offers an event matching one of a given set. waitFor
 * registers this object with the bus and waits on a shared lock, checking each offered event in
 * turn. offer stores the event and wakes the waiter only while one is waiting, so events offered
 * at other times are dropped.
 */
package deit;

/**
 * A singleton class which waits for event notification.
 */
public final class EventWaiter implements Focusable {
  private static EventWaiter instance = null;
  private static Object lock = new Object();
  private volatile boolean waiting = false;
  private Event result = Event.getNone();
  
  public static EventWaiter getInstance() {
    if (instance == null) { instance = new EventWaiter(); }
    return instance;
  }
  private EventWaiter() {}

  /** Forgets the last result, so that a new wait starts clean. */
  public final void clear() {
    synchronized (lock) {
      result = Event.getNone();
    }
  }

  public final synchronized boolean offer(Event result) {
    synchronized (lock) {
      if (this.waiting) {
        this.result = result;
        lock.notifyAll();
      }
    }
    return false;
  }
  
  public final Event waitFor(Event[] events) {
    try {
      EventBus.getInstance().register(this);
      while (true) {
        try {
          synchronized (lock) {
            waiting = true;
            lock.wait();
            waiting = false;
          }
        } catch (InterruptedException ie) {
          return Event.getNone();
        }
        
        // A null set ends the wait after the first wake-up and returns the none event.
        if (events == null) {
          return Event.getNone();
        }
        // An event that matches nothing loops back to wait again.
        for (int i=0; i<events.length; i++) {
          if (result.matches(events[i])) { return result; }
        }
      }
    } finally {
      EventBus.getInstance().unregister(this);
    }
  }
}
