/*
 * Runs the reading tests in name order on one phone started once, each test starting from the
 * screen and slide the previous one left. Helpers hold a text download on a socket that never
 * answers, to check what happens when the user leaves or updates while it loads.
 */
package deit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Slides and list, the keys that move in them, reading an article (plain and market), and photos. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadingTest {
  /**
   * The key the first slide's photo is expected under in the imgb cache.
   */
  private static final String PHOTO = "http://media.newsfeed.example/image/5001.0.240.2.jpg";

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.update();
  }

  /**
   * The reader's first item, compared by identity with the market tables to tell which one is
   * shown.
   */
  private static Object shown(NewsViewScreen reader) {
    return ((java.util.Vector<?>) Phone.get(reader, "items")).elementAt(0);
  }

  @Test
  public void a_loadsTheSlidesPhotoIntoItsCache() {
    // Waits for the photo in the cache, then expects the selected slide's image status to be 1.
    Phone.waitFor("the photo", () -> RecordCache.get("imgb").contains(PHOTO));
    PhotoScreen slide = (PhotoScreen) ((SlideView) Phone.view()).getSelectedItem();
    assertEquals(1, ((PhotoWidget) Phone.get(slide, "imageView")).getImageStatus());
  }

  @Test
  public void b_readsATextAndGoesBack() throws Exception {
    Phone.press(Phone.FIRE);
    Phone.waitFor("the text", () -> Phone.reader() != null && Phone.readerText().startsWith("Правительство утвердило программу"));
    // The text is expected to be cached under t101 for article 101.
    assertTrue(RecordCache.get("text").contains("t101"));
    Phone.idle();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the slides", () -> Phone.reader() == null);
    // Going back must leave the same slide selected.
    assertEquals(101, Phone.view().getCurrentItem().getId());
  }

  @Test
  public void c_upAndDownKeepTheSlide() {
    Phone.idle();
    // On the slides, up and down must neither open the reader nor change the slide.
    Phone.press(Phone.DOWN, Phone.UP);
    assertNull("the reader pane", Phone.reader());
    assertEquals(101, Phone.view().getCurrentItem().getId());
  }

  @Test
  public void d_aTextAskedAgainAfterACancelIsLoaded() throws Exception {
    Phone.press(Phone.RIGHT);
    Phone.waitFor("the next slide", () -> Phone.view().getCurrentItem().getId() == 102);
    Phone.idle();
    // The reader is opened again while the first request is still held; leaving the try closes
    // both sockets, and the text must then arrive from the news server.
    try (ServerSocket silent = new ServerSocket(0); Socket request = openTheTextHeldThenUpdate(silent)) {
      Phone.waitFor("the slides", () -> Phone.view() != null);
      Phone.idle();
      Phone.press(Phone.FIRE);
      Phone.waitFor("the reader", () -> Phone.reader() != null);
    }
    Phone.waitFor("the text", () -> Phone.readerText().startsWith("Годовая инфляция"));
    Phone.idle();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the slides", () -> Phone.reader() == null);
  }

  @Test
  public void e_switchesToTheListAndBackOnTheSameArticle() {
    Phone.idle();
    Phone.press(Phone.SOFT_LEFT);
    Phone.idle();
    Phone.press(Phone.FIRE); // Списком
    Phone.waitFor("the list", () -> Phone.view() instanceof ListScreen && Phone.view().getCurrentItem() != null);
    assertEquals(102, Phone.view().getCurrentItem().getId());
    // Each default passed is the wrong answer, so a missing property fails the check.
    assertEquals(1, PropertyStore.getInt("prop_lastView", 0));
    Phone.idle();

    // sections in the order 1, 5, 3, 4, 20; up and down within one
    ListScreen list = (ListScreen) Phone.view();
    assertEquals(1, list.getSelectedIndex());
    Phone.press(Phone.DOWN); // Экономика has one article
    assertNull("the reader pane", Phone.reader());
    assertEquals(102, Phone.view().getCurrentItem().getId());
    // LEFT then DOWN must reach 104, the second article of the first section.
    Phone.press(Phone.LEFT, Phone.DOWN);
    Phone.waitFor("the second article of the first section", () -> Phone.view().getCurrentItem().getId() == 104);

    Phone.press(Phone.SOFT_LEFT);
    Phone.idle();
    Phone.press(Phone.FIRE); // Слайдами
    Phone.waitFor("the slides", () -> Phone.view() instanceof SlideView);
    assertEquals(104, Phone.view().getCurrentItem().getId());
    // Back on the slides the article stays 104 and the stored view is 0.
    assertEquals(0, PropertyStore.getInt("prop_lastView", 1));
    Phone.idle();
  }

  @Test
  public void f_readsTheMarketTables() throws Exception {
    Phone.press(Phone.RIGHT, Phone.RIGHT);
    Phone.waitFor("the market article", () -> Phone.view().getCurrentItem().getId() == 106);
    Phone.idle();
    Phone.press(Phone.FIRE);
    Phone.waitFor("the tables", () -> Phone.reader() != null && Phone.get(Phone.reader(), "markets") != null);
    NewsViewScreen reader = Phone.reader();
    Object[] markets = (Object[]) Phone.get(reader, "markets");
    assertEquals(4, markets.length);
    ItemList tabs = (ItemList) Phone.get(reader, "tabs");
    assertEquals(0, tabs.getSelectedIndex());
    assertSame(markets[0], shown(reader));

    // Tabs wrap: from table 1, LEFT goes to 0 and LEFT again to the last, index 3.
    Phone.press(Phone.RIGHT);
    Phone.waitFor("the ММВБ table", () -> shown(reader) == markets[1]);
    Phone.press(Phone.LEFT, Phone.LEFT);
    Phone.waitFor("the Forex table", () -> shown(reader) == markets[3]);
    Phone.idle();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the slides", () -> Phone.reader() == null);
  }

  @Test
  public void g_aTextThatArrivesAfterAnUpdateEndsItsLoading() throws Exception {
    Phone.idle();
    Phone.press(Phone.LEFT);
    Phone.waitFor("the slide of 105", () -> Phone.view().getCurrentItem().getId() == 105);
    Phone.idle();
    // Taken before the update, so the check still reaches the reader that the update cleared.
    NewsViewScreen reader = (NewsViewScreen) Phone.get(NewsController.getInstance(), "reader");
    try (ServerSocket silent = new ServerSocket(0); Socket request = openTheTextHeldThenUpdate(silent)) {
      // «Обновить» cleared the reader while its text still loaded
      request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"text\":\"late\"}".getBytes());
    }
    // The late answer to the held request must end the reader's loading.
    Phone.waitFor("the end of the loading", () -> !(Boolean) Phone.get(reader, "loading"));
  }

  @Test
  public void h_slidesLeaveNoTimerThreads() {
    Phone.idle();
    // Counts java.util.Timer threads, whose names start with Timer-, before four slide moves;
    // afterwards there must be no more of them.
    long before = timerThreads();
    Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    Phone.idle();
    Phone.sleep(1500); // the photo of the last slide is asked for after a second
    assertTrue(before + " timer threads, then " + timerThreads(), timerThreads() <= before);
  }

  /** Opens the slide's text with its download held by silent, goes back and presses «Обновить»; returns the held request. */
  private static Socket openTheTextHeldThenUpdate(ServerSocket silent) throws IOException {
    String port = System.getProperty("http.proxyPort");
    // Points the proxy at silent, so the text download is accepted but never answered; accept
    // waits for it, and the port is then restored for later requests.
    System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
    Phone.press(Phone.FIRE);
    Socket request = silent.accept();
    System.setProperty("http.proxyPort", port);
    Phone.idle();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the slides", () -> Phone.reader() == null);
    Phone.idle();
    Phone.press(Phone.SOFT_RIGHT); // «Обновить» while the text still loads
    // Waits for the status text the update shows when there is nothing new.
    Phone.waitFor("no news", () -> "Новых новостей нет.".equals(Phone.status()));
    // The caller answers or closes the held request.
    return request;
  }

  private static long timerThreads() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
  }
}
