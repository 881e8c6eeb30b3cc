/*
 * Drives «Обновить» and checks how a downloaded feed is merged, saved and shown, and what the user
 * sees when nothing is new, when the server is gone, when the download is cancelled and when the
 * reply is bad. a_ calls ArticleFeed.mergeFeed directly; the later tests press the soft keys and
 * wait on the status text. The tests run in name order on one phone; b_ stops the server, so c_
 * and d_ point the HTTP proxy port at their own sockets to make a download hang or fail.
 */
package deit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** «Обновить»: the feed downloaded, merged and shown; nothing new; the key blinking; Cancel; the error messages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /**
   * A null description leaves the key out, as an sfeed_ article has none.
   */
  private static String article(int id, String description) {
    return "{\"id\":" + id + ",\"category\":1,\"title\":\"t" + id + "\",\"body\":\"b\""
        + (description != null ? ",\"description\":\"" + description + "\"" : "") + "}";
  }

  @Test
  public void a_mergeKeepsTheListAndDropsWhatLeftIt() throws Exception {
    ArticleFeed feed = ArticleFeed.getInstance();
    // Both articles are new to the feed, so 2.
    assertEquals(2, feed.mergeFeed(new FeedParser("{\"articles\":[" + article(1, "d1") + "," + article(2, null) + "]}")));
    // Saves a text for article 2 so the next merge can be seen deleting it.
    RecordCache.get("text").save(new FeedParser("{\"articles\":[" + article(2, null) + "]}").get(0).getKey(), new byte[] { 1 });

    // Only article 3 is new, so 1; it goes to the front, article 1 keeps its old description
    // though the new entry has none, and article 2, no longer listed, must lose its saved text.
    assertEquals(1, feed.mergeFeed(new FeedParser("{\"articles\":[" + article(3, null) + "," + article(1, null) + "]}")));
    assertEquals(3, ((Article) feed.items.elementAt(0)).id);
    assertEquals("d1", ((Article) feed.items.elementAt(1)).description);
    assertFalse("text of the article that left", RecordCache.get("text").contains("t2"));

    // Reloading from storage must give the same two articles in the same order.
    feed.load();
    assertEquals(2, feed.items.size());
    assertEquals("t1", ((Article) feed.items.elementAt(1)).title);
    // An empty feed is expected to give -1.
    assertEquals(-1, feed.mergeFeed(new FeedParser("{\"articles\":[]}")));
  }

  @Test
  public void b_updatesThenFindsNothingNewThenBlinksOnNewsThenFailsWithoutServer() throws Exception {
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the slides", () -> Phone.view() instanceof SlideView && Phone.view().getCurrentItem() != null);
    Phone.idle();
    assertEquals(101, Phone.view().getCurrentItem().getId());
    assertEquals(7, ArticleFeed.getInstance().items.size());
    assertTrue(RecordCache.get("feed").contains("list"));
    assertTrue(PropertyStore.getInt("rms_traf", 0) > 0);
    // A Last-Modified is now held and the keep-alive runs, both needed by the steps below.
    assertNotNull(FeedFetcher.lastModified);
    assertTrue("the GPRS keep-alive", UpdateChecker.isRunning());

    Phone.press(Phone.SOFT_RIGHT);
    // A second update on the unchanged feed is expected to report no new news.
    Phone.waitFor("no news", () -> "Новых новостей нет.".equals(Phone.status()));
    Phone.waitFor("the slides", () -> Phone.view() != null);
    Phone.idle();

    // the server's news change: the keep-alive's HEAD finds a new Last-Modified
    File articles = new File(Phone.data, "articles.json");
    // Moves the feed file's mtime a minute ahead; NewsServer takes the feed's Last-Modified from
    // it and compares whole seconds, so the keep-alive's HEAD now sees a newer feed.
    articles.setLastModified(articles.lastModified() + 60000);
    Phone.waitFor("the update key to blink", () -> (Boolean) Phone.get(Phone.softkeys()[2].getBase(), "waiting"));

    // With the server stopped the update must fail with a connection error, which FIRE dismisses.
    Phone.server.stop();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the error", () -> Phone.status() != null && Phone.status().startsWith("Ошибка. Не удаётся установить соединение"));
    Phone.idle();
    Phone.press(Phone.FIRE);
    Phone.waitFor("the slides", () -> Phone.view() != null);
    // The update attempt must clear the blinking even though it failed.
    assertFalse("the key stops blinking on update", (Boolean) Phone.get(Phone.softkeys()[2].getBase(), "waiting"));
  }

  @Test
  public void c_cancelStopsADownload() throws Exception {
    // This socket accepts the connection but never answers, so the download stays pending until
    // cancelled.
    try (ServerSocket silent = new ServerSocket(0)) {
      System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
      FeedFetcher.reset();
      Phone.idle();
      Phone.press(Phone.SOFT_RIGHT);
      // accept() blocks until the update's request arrives, so the status check runs with the
      // connection open.
      try (Socket request = silent.accept()) {
        Phone.waitFor("the download screen", () -> "Обновление новостей...".equals(Phone.status()));
        Phone.press(Phone.SOFT_RIGHT); // «Отмена»
        Phone.waitFor("the slides", () -> Phone.view() != null);
      }
    }
  }

  @Test
  public void d_saysWhenTheFeedIsMissingOrUnreadable() throws Exception {
    // An array, so the handler lambda sees the code change to 200 for the second round.
    int[] code = { 404 };
    HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    feed.createContext("/", exchange -> {
      byte[] body = "not a feed".getBytes();
      exchange.sendResponseHeaders(code[0], body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    feed.start();
    try {
      System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));
      // Round one answers 404 and must give the not-found message; round two answers 200 with a
      // body that is not a feed and must give the format message.
      for (String message : new String[] { "Ошибка. Ресурс не найден на сервере.", "Ошибка. Неизвестный формат данных." }) {
        Phone.idle();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(message, () -> Phone.status() != null && Phone.status().startsWith(message));
        Phone.idle();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the slides", () -> Phone.view() != null);
        code[0] = 200;
      }
    } finally {
      // Stopped in finally so a failed wait does not leave the port bound.
      feed.stop(0);
    }
  }
}
