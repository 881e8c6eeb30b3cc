/*
 * One worker thread, started by the first request, takes queued downloads in order, fetches each
 * with a new HttpFetcher, adds the fetched length to the traffic counter and turns failures into
 * user messages. The queue, the entry under way, its cancel flag and its fetcher are shared
 * between callers and the worker and changed only under this object's lock, while the Store
 * callbacks run outside it. cancel drops the queued entries of a target and aborts the running
 * one, whose result is then replaced by delete.
 */
package deit;

import java.io.IOException;
import java.util.Vector;

/**
 * Downloads texts and images one after the other on its own thread and hands
 * each result to the {@link Store} that asked: the bytes, an error message,
 * or delete() when the request was cancelled.
 */
public final class ImageLoader implements EntryOwner, Runnable {
  private static ImageLoader instance = null;
  private final Event abortEvent = new Event();
  private final Vector queue = new Vector();
  private KeyedEntry current = null;
  private boolean currentCancelled = false;
  private HttpFetcher fetcher = null;
  private Thread thread = null;

  public static synchronized ImageLoader getInstance() {
    if (instance == null) { instance = new ImageLoader(); }
    return instance;
  }
  private ImageLoader() {}

  /** Queues a download of url for target; gzip asks the server to compress it. */
  public final synchronized void request(String url, Store target, boolean gzip) {
    KeyedEntry entry = new KeyedEntry(this, url, target, gzip);
    for (int i = 0; i < queue.size(); i++) {
      // A request that sameAs matches to a queued entry, or to the running one while it is not
      // cancelled, is dropped, so a duplicate downloads only once.
      if (((KeyedEntry) queue.elementAt(i)).sameAs(entry)) return;
    }
    // A cancelled running entry does not count, so asking again after a cancel queues a new
    // download.
    if (current != null && !currentCancelled && current.sameAs(entry)) return;
    queue.addElement(entry);
    // thread is never cleared, so the worker started here serves every later request.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
    notifyAll();
  }

  /** Drops the requests of target, stopping the one under way. */
  public final void cancel(Store target) {
    // Dropped entries are collected under the lock and delivered after it, so Store code never
    // runs while the lock is held.
    Vector dropped = new Vector();
    synchronized (this) {
      for (int i = queue.size() - 1; i >= 0; i--) {
        KeyedEntry e = (KeyedEntry) queue.elementAt(i);
        if (e.target == target) {
          dropped.addElement(e);
          queue.removeElementAt(i);
        }
      }
      if (current != null && current.target == target) {
        // fetcher is set together with current under the lock, so it is non-null here; the running
        // entry is not delivered now, the worker delivers it once fetch returns.
        currentCancelled = true;
        fetcher.offer(abortEvent);
      }
    }
    for (int i = 0; i < dropped.size(); i++) {
      KeyedEntry e = (KeyedEntry) dropped.elementAt(i);
      deliver(e, null, null);
    }
  }

  public final void run() {
    while (true) {
      KeyedEntry entry;
      HttpFetcher f;
      synchronized (this) {
        while (queue.isEmpty()) {
          try { wait(); } catch (InterruptedException e) {}
        }
        entry = (KeyedEntry) queue.firstElement();
        queue.removeElementAt(0);
        current = entry;
        currentCancelled = false;
        fetcher = f = new HttpFetcher();
      }
      byte[] data = null;
      String message = null;
      try {
        data = f.fetch(entry.url, abortEvent, entry.gzip, null);
        // Counted only when fetch returns, including a return with no data.
        PropertyStore.setInt("rms_traf", (int) (PropertyStore.getInt("rms_traf", 0) + f.length));
        // A null result without an exception means the fetch was aborted.
        if (data == null) message = "Загрузка прервана.";
      } catch (DecodeException e) {
        message = "Ошибка чтения данных.";
      } catch (HttpException e) {
        message = "Ресурс не найден на сервере.";
      } catch (FeedException e) {
        // cancelled
      } catch (IOException e) {
        message = "Не удаётся установить соединение с сервером.";
      } catch (TimeoutException e) {
        message = "Сервер не отвечает.";
      } catch (Exception e) {
        message = "Ошибка загрузки: " + e.getMessage();
      }
      synchronized (this) {
        // A cancel that arrived during the fetch wins over data or a message, so the target gets
        // delete.
        if (currentCancelled) {
          data = null;
          message = null;
        }
        current = null;
        fetcher = null;
      }
      deliver(entry, data, message);
    }
  }

  /**
   * Bytes go to saveBytes, a message to saveText, neither to delete; anything a Store throws is
   * logged so the worker loop keeps running.
   */
  private static void deliver(KeyedEntry entry, byte[] data, String message) {
    try {
      if (data != null) entry.target.saveBytes(data, entry.url);
      else if (message != null) entry.target.saveText(message, entry.url);
      else entry.target.delete(entry.url);
    } catch (Throwable t) {
      Log.error(t);
    }
  }
}
