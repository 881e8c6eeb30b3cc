/*
 * Runs one blocking HTTP GET on a worker thread while the calling thread polls, so that an
 * event-bus abort or a response timeout can end the call early. execute registers with EventBus,
 * starts the request through startAction(0) and waits on this monitor. run dispatches on the
 * action field: action 2 is a watchdog thread, and action 1 closes an aborted connection off the
 * caller's thread. offer turns the abort event or the timeout event into a stored error and sets
 * aborted, and execute rethrows that error. Subclasses adjust the request in onConnected and read
 * the body in onStream.
 */
package deit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequest implements Focusable, Runnable {
  public static final Event abortState = new Event(1001);
  /**
   * Raised internally by the watchdog when no response code arrives within timeoutMillis.
   */
  private static Event timeoutState = new Event(1002);

  private String requestUrl = "";
  private Event abortEvent = null;
  private Exception error = null;
  private volatile boolean running = false;
  private volatile boolean finished = true;

  public volatile boolean aborted = false;

  private HttpConnection connection = null;
  private volatile boolean awaitingResponse = false;
  /**
   * Watchdog limit in milliseconds; 120000 is two minutes.
   */
  private volatile long timeoutMillis = 120000;
  /**
   * Monitor the watchdog sleeps on; releaseWait notifies it, so the watchdog wakes as soon as a
   * response code, an error or an abort arrives.
   */
  private Object lock = new Object();

  /**
   * Tells the new thread which task to run: 0 is the request, 1 closes the connection after an
   * abort, 2 is the response watchdog. run resets it to -1.
   */
  private int action = -1;

  /**
   * Blocks until the worker sets finished or an event sets aborted, polling every second, so a
   * missed notify delays the exit by at most one second. On abort, a separate thread closes the
   * connection before the stored error (FeedException, TimeoutException or the worker's exception)
   * is thrown. A request that is still running makes it throw IllegalStateException.
   */
  protected final void execute(String url, Event abortEvent) throws Exception {
    if (running)
      throw new IllegalStateException("Previous connection not finished");
    requestUrl = url;
    this.abortEvent = abortEvent;

    EventBus.getInstance().register(this);
    // Reset on each call so that an error from an earlier request is not rethrown.
    error = null;
    finished = false;
    aborted = false;

    startAction(0);

    while (!finished && !aborted) {
      synchronized (this) {
        try {
          wait(1000);
        } catch (InterruptedException ie) {
        }
      }
    }
    if (aborted) startAction(1);
    EventBus.getInstance().unregister(this);
    if (error != null) throw error;
  }

  /**
   * Returns true when it handled the event. The abort path also wakes the watchdog through
   * releaseWait; the timeout path is entered from the watchdog itself. Both paths store error
   * before setting aborted, so execute finds the error once it stops waiting.
   */
  public final boolean offer(Event state) {
    if (state.matches(abortEvent)) {
      Log.debug("Connection \u0430borting...");
      releaseWait();
      error = new FeedException();
      aborted = true;
      synchronized (this) {
        notifyAll();
      }
      return true;
    }

    if (state.matches(timeoutState)) {
      Log.debug("Connection timeout...");
      error = new TimeoutException();
      aborted = true;
      synchronized (this) {
        notifyAll();
      }
      return true;
    }

    return false;
  }

  private void releaseWait() {
    awaitingResponse = false;
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /**
   * Each call starts a new max-priority thread, and that thread reads action at the start of run.
   */
  private synchronized void startAction(int actionCode) {
    action = actionCode;
    Thread connectionThread = new Thread(this);
    connectionThread.setPriority(Thread.MAX_PRIORITY);
    connectionThread.start();
  }

  public void run() {
    // Copied and cleared first, so a later startAction can set the next action for its own thread.
    int prevAction = action;
    action = -1;

    switch (prevAction) {
      case 0:
        // 0 - выполнение запроса
        if (running) return;
        // A second guard against overlapping requests on one instance.
        running = true;
        try {
          Log.debug(requestUrl);
          if (!aborted) {
            connection = null;
            // IO failures while waiting for the response code are retried until the third attempt.
            // For example, two timeouts followed by a success return normally, while three
            // timeouts rethrow the last one.
            int attemptCount = 0;
            try {
              while (true) {
                attemptCount++;

                // aborted is checked again between blocking steps, so an abort stops the sequence
                // without further network calls.
                if (aborted) break;
                connection = (HttpConnection) Connector.open(requestUrl);

                if (aborted) break;
                connection.setRequestMethod(HttpConnection.GET);

                // Subclass hook, called after the method is set to GET and before anything is
                // sent.
                onConnected(connection);

                if (aborted) break;
                if (connection.getRequestMethod() == HttpConnection.POST) {
                  flushOutput(connection);
                }

                if (aborted) break;
                Log.debug("getResponseCode...");
                int rcode;
                try {
                  awaitingResponse = true;

                  // The watchdog starts before the blocking getResponseCode; releaseWait on the
                  // normal and IO-error paths lets it return without raising a timeout.
                  startAction(2);
                  rcode = connection.getResponseCode();
                  releaseWait();
                  Log.debug("responseCode = " + rcode);
                } catch (ConnectionNotFoundException e) {
                  // A ConnectionNotFoundException is rethrown at once, without retry.
                  releaseWait();
                  throw e;
                } catch (InterruptedIOException e) {
                  releaseWait();
                  if (aborted) break;
                  // The failed connection is closed before the retry opens a new one.
                  closeConnection(connection);
                  if (attemptCount < 3) continue;
                  throw e;
                } catch (IOException e) {
                  releaseWait();
                  if (aborted) break;
                  if (attemptCount < 3) {
                    closeConnection(connection);
                    continue;
                  }
                  throw e;
                } catch (Exception e) {
                  // Any other exception is rethrown as an IOException with the same message.
                  throw new IOException(e.getMessage());
                }

                if (aborted) break;
                // Any status other than 200 becomes an HttpException carrying the code.
                if (rcode != HttpConnection.HTTP_OK) {
                  throw new HttpException(rcode, "code " + rcode);
                }

                if (aborted) break;
                readResponse(connection);

                break;
              }
            } finally {
              // After an abort, action 1 started from execute closes the connection, so it is not
              // closed here as well.
              if (!aborted) closeConnection(connection);
            }
          }
        } catch (Exception e) {
          error = e;
        } catch (Error e) {
          // Errors such as OutOfMemoryError are stored as a RuntimeException so that execute can
          // rethrow them.
          error = new RuntimeException("Network error: " + e + " " + e.getMessage());
        }
        // finished is set on failure too, so execute stops waiting and rethrows error.
        finished = true;
        running = false;
        synchronized (this) {
          notifyAll();
        }
        break;
      // Runs on its own thread so that execute does not block on close.
      case 1:
        // 1 - закрытие соединения после прерывания
        closeConnection(connection);
        connection = null;
        break;
      // Skipped when the response arrived before this thread ran. Otherwise it waits up to
      // timeoutMillis for releaseWait.
      case 2:
        // 2 - ожидание ответа с таймаутом
        if (awaitingResponse) {
          synchronized (lock) {
            try {
              lock.wait(timeoutMillis);
            } catch (InterruptedException ie) {
            }
          }
          // If it is still awaiting, neither a response nor releaseWait came in time, so the
          // request fails with TimeoutException.
          if (awaitingResponse) {
            offer(timeoutState);
          }
        }
        break;
    }
  }

  /**
   * Ignores null and swallows any exception from close.
   */
  private static void closeConnection(HttpConnection con) {
    if (con != null) {
      try {
        con.close();
      } catch (Exception e) {
      }
    }
  }

  private void readResponse(HttpConnection connection) throws Exception {
    if (aborted) return;
    InputStream stream = null;
    try {
      stream = connection.openInputStream();
      onStream(stream);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Opens the output stream and closes it at once, without writing to it.
   */
  private void flushOutput(HttpConnection connection) throws IOException {
    OutputStream stream = null;
    try {
      stream = connection.openOutputStream();
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Empty hook, called once per attempt on the freshly opened connection.
   */
  protected void onConnected(HttpConnection connection) throws IOException {
  }

  /**
   * Empty hook that receives the response body; readResponse closes the stream after it returns.
   */
  protected void onStream(InputStream stream) throws Exception {
  }
}
