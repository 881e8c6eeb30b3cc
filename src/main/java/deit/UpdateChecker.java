/*
 * Polls the feed URL on a Timer with HTTP HEAD requests and posts CollapsibleWidget.SHOW on
 * EventBus when the Last-Modified header differs from FeedFetcher's stored value. One static
 * instance owns the timer: start replaces any running instance via stop, and stop cancels the
 * timer.
 */
package deit;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UpdateChecker extends TimerTask {
  private Timer timer = null;
  private boolean checking = false;
  /**
   * Built once per instance, so each start uses the URL current at that moment.
   */
  private String url = FeedFetcher.buildFeedUrl();

  /**
   * In milliseconds: the first check runs 10 s after start, then every 10 s.
   */
  private static int checkInterval = 10000;
  private static UpdateChecker instance = null;

  private UpdateChecker() {
  }

  public static boolean isRunning() {
    if (instance != null) return true;
    return false;
  }

  public static void start() {
    stop();
    instance = new UpdateChecker();
    if (instance.timer == null) {
      Log.info("Demon: start");
      instance.timer = new Timer();
      instance.timer.schedule(instance, checkInterval, checkInterval);
    }
  }

  public static void stop() {
    if (instance != null) {
      Log.info("Demon: stop");

      if (instance != null) instance.timer.cancel();

      instance = null;
    }
  }

  public final void run() {
    Log.info("Demon: run");

    synchronized(this) {
      // A run that finds a check still in progress returns at once.
      if (checking) {
        return;
      }

      checking = true;
    }

    HttpConnection conn = null;
    try {
      Log.info("Demon: check");

      conn = (HttpConnection) Connector.open(url);
      conn.setRequestMethod(HttpConnection.HEAD);

      conn.getResponseCode();
      String lastModified = conn.getHeaderField("Last-Modified");

      // Both values must exist and differ, so nothing is posted while FeedFetcher has no stored
      // value.
      if (lastModified != null && FeedFetcher.lastModified != null && !FeedFetcher.lastModified.equals(lastModified)) {
        EventBus.getInstance().post(CollapsibleWidget.SHOW);
      }
    } catch (SecurityException e) {
      // A permission refusal stops polling until start is called again; other errors are only
      // logged and retried on the next tick.
      stop();
    } catch (Exception e) {
      Log.info("GPRSSaver: " + e + " " + e.getMessage());
    } finally {
      try { if (conn != null) conn.close(); } catch (Exception e) {}
    }

    synchronized(this) {
      checking = false;
    }
  }
}
