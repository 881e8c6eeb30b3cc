/*
 * Runs the program's main loop on one low-priority background thread, kept as a single shared
 * instance. Each pass of run waits out a pause or a frame-limiter delay. It then turns elapsed
 * wall time into whole 40 ms ticks, calls ScreenManager.performAction once per tick and repaints
 * once. Other threads steer the loop through volatile flags: requestPause and resume gate it,
 * skipFrame cuts the current wait short, and stop asks it to end and joins the thread. Both waits
 * block on one shared lock object, which resume and skipFrame notify.
 */
package deit;

public final class Game implements Runnable {
   private static Game instance = null;
   /**
    * Checked at several points in each pass, so a stop request ends the loop without running the
    * remaining ticks or the repaint.
    */
   private volatile boolean stopRequested = false;
   private volatile boolean stopped = true;
   private Thread thread = null;
   /**
    * Incremented once per repaint, so it counts frames rather than ticks.
    */
   private int loopCount = 0;
   private int tickCount = 0;
   private long startTime = 0L;
   private boolean initialized = false;
   private static Object lock = new Object();
   private boolean frameLimiterEnabled = true;
   /**
    * Lets a pass skip both the pause and the limiter waits; run clears it only when the limiter is
    * on and at least one tick has elapsed.
    */
   private volatile boolean wakeRequested = false;
   private int frameWaitMillis = 200;
   private volatile boolean pauseRequested = false;

   public static Game getInstance() {
      if(instance == null) {
         instance = new Game();
      }

      return instance;
   }

   private Game() {
   }

   public final boolean isFinished() {
      return false;
   }

   public final int getFrameCount() {
      return this.loopCount;
   }

   public final void requestPause() {
      this.pauseRequested = true;
   }

   /**
    * The flag is cleared before the notify, so a loop that has not yet entered the lock finds it
    * false on its re-check and never waits.
    */
   public final void resume() {
      if(this.pauseRequested) {
         this.pauseRequested = false;
         synchronized(lock) {
            lock.notifyAll();
         }
      }

   }

   public final boolean isFrameLimited() {
      return this.frameLimiterEnabled;
   }

   /**
    * Has an effect only while the limiter is on: it sets the wake flag and notifies, which ends a
    * pause or limiter wait early.
    */
   public final synchronized void skipFrame() {
      if(this.frameLimiterEnabled) {
         this.wakeRequested = true;
         synchronized(lock) {
            lock.notifyAll();
         }
      }

   }

   /** The frame count is shown while the log console is. */
   public final boolean isDebugEnabled() {
      return Log.isVisible();
   }

   public final String getDebugInfo() {
      return "frame " + this.loopCount;
   }

   /**
    * Marks the loop stopped until run begins, launches it on a minimum-priority thread and blocks
    * until that thread is alive.
    */
   public final synchronized void start() {
      this.stopped = true;
      this.thread = new Thread(this);
      this.thread.setPriority(Thread.MIN_PRIORITY);
      this.thread.start();
      this.waitForThread();
   }

   public final void run() {
      try {
         long prevTime = System.currentTimeMillis();
         this.stopRequested = false;
         this.stopped = false;

         while(!this.stopRequested) {
            if(this.pauseRequested && !this.wakeRequested) {
               long waitStart = System.currentTimeMillis();
               synchronized(lock) {
                  // Re-checked under the lock, because resume or skipFrame may have changed the
                  // flags between the outer check and entering the lock.
                  if(this.pauseRequested && !this.wakeRequested) {
                     lock.wait();
                  }
               }

               // Adding the paused time to prevTime keeps it from turning into a burst of ticks on
               // wake.
               prevTime += System.currentTimeMillis() - waitStart;
            }

            // Waits up to frameWaitMillis or until skipFrame notifies; this waited time is also
            // added to prevTime, so it does not count toward ticks.
            if(this.frameLimiterEnabled && !this.wakeRequested) {
               long waitStart = System.currentTimeMillis();
               synchronized(lock) {
                  if(!this.wakeRequested) {
                     lock.wait(this.frameWaitMillis);
                  }
               }

               prevTime += System.currentTimeMillis() - waitStart;
            }

            long now = System.currentTimeMillis();
            long deltaTime = now - prevTime;
            // number of whole 40 ms ticks elapsed since the last update
            long ticks = deltaTime / 40L;
            // A pending wake is consumed only once a tick actually runs; otherwise the next pass
            // skips the waits again.
            if(this.frameLimiterEnabled && ticks > 0L) {
               this.wakeRequested = false;
            }

            // The pre-decrement runs the body exactly ticks times, e.g. 3 ticks gives remaining 2,
            // 1, 0; a stop request ends it early.
            for(long remaining = ticks; --remaining >= 0L && !this.stopRequested; ) {
               ScreenManager.getInstance().performAction();
            }

            if(this.stopRequested) {
               break;
            }

            ScreenManager.getInstance().repaintNow();
            ++this.loopCount;
            if(this.stopRequested) {
               break;
            }

            // Only whole ticks are consumed: with deltaTime 130 ms, 3 ticks run, prevTime advances
            // 120 ms and 10 ms carries into the next pass.
            prevTime += 40L * ticks;
            // If the pass took 2 ms or less, a 1 ms sleep keeps the loop from spinning; an
            // interrupt during it is ignored.
            if(System.currentTimeMillis() - now <= 2L) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
                  ;
               }
            }

            Thread.yield();
         }

         this.stopped = true;
      } catch (Exception e) {
         System.out.println(" MainLoop.run: " + e);
      }

   }

   /**
    * Throws if the loop was never started or was already stopped; otherwise it requests the stop
    * and joins the thread unless it has already ended.
    */
   public final void stop() {
      if(this.thread == null) {
         throw new IllegalStateException("GameLoop not started");
      } else {
         this.stopRequested = true;
         if(this.thread != null) {
            try {
               if(this.thread.isAlive()) {
                  this.thread.join();
               }
            } catch (InterruptedException e) {
               ;
            }
         }

         this.thread = null;
      }
   }

   /**
    * Polls every 50 ms until the thread is alive; an interrupt ends the wait early.
    */
   private void waitForThread() {
      if(this.thread == null) {
         return;
      }
      try {
         while(!this.thread.isAlive()) {
            Thread.sleep(50L);
            Thread.yield();
         }
      } catch (InterruptedException e) {
         ;
      }

   }
}
