/*
 * Covers the new-version offer, the video player's stream, the popup on a video slide and the
 * hidden key sequences, all on one phone started once. The tests run in name order: d_ reaches
 * article 103, on which e_ and f_ work, g_ ends the program, and h_ restarts it to accept the
 * offer. The version checks are steered by rewriting version.txt, which NewsServer serves as the
 * MIDlet-Version of its jad, with the file's mtime as Last-Modified.
 */
package deit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The new-version offer, the video stream, the slide's video popup and its choices, and the key sequences. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VideoTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  private static void serverVersion(String version) throws Exception {
    // The mtime is set a second in the future, so the jad reads as changed since any earlier
    // check.
    File file = new File(Phone.data, "version.txt");
    Files.write(file.toPath(), version.getBytes());
    file.setLastModified(System.currentTimeMillis() + 1000);
  }

  @Test
  public void a_offersANewVersionAndGoesOnWhenDeclined() throws Exception {
    // 0.50 is above the running 0.48, so an update brings the offer.
    serverVersion("0.50");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the offer", () -> Phone.status() != null && Phone.status().startsWith("Доступна новая версия приложения (0.50)"));
    Phone.idle();
    Phone.press(Phone.SOFT_RIGHT); // Нет
    Phone.waitFor("the news", () -> Phone.view() != null && Phone.view().getCurrentItem() != null);
    // Declining must not store prop_jlmd.
    assertFalse(RecordCache.get("prop").contains("prop_jlmd"));
  }

  @Test
  public void b_theVersionCheckPassesTheSameVersionAndAnUnchangedFile() throws Exception {
    String jad = "http://mobile.newsportal.example/unsigned/newsapp.jad";
    serverVersion("0.48");
    // The same version as the running one gives null.
    assertNull("the same version", Version.fetchVersion(jad, Main.getInstance()));
    File file = new File(Phone.data, "version.txt");
    long modified = file.lastModified();
    serverVersion("0.50");
    // Puts back the mtime the previous check saw, so the file reads as unchanged and the check
    // gives null although it now says 0.50.
    file.setLastModified(modified);
    assertNull("not changed since", Version.fetchVersion(jad, Main.getInstance()));
  }

  @Test
  public void c_playerReadsTheStreamAndRejectsABadHeader() throws Exception {
    StreamLoader loader = new StreamLoader("http://mobile.newsportal.example/video/103.0.0.vsf");
    int traffic = PropertyStore.getInt("rms_traf", 0);
    List<String> progress = new ArrayList<>();
    VideoPlayer player = new VideoPlayer();
    // run() is called on this thread, so progress holds every message once it returns.
    player.setup(loader.open(loader.url), ScreenManager.getInstance(), progress::add, new Rect(0, 0, 240, 100));
    player.run();
    // The first message is Init..., and full buffering must be reported at some point.
    assertEquals("Init...", progress.get(0));
    assertTrue(progress.toString(), progress.contains("Buf: 100%"));
    // Reading the stream counts against rms_traf.
    assertTrue("the first chunk was read", PropertyStore.getInt("rms_traf", 0) > traffic);

    VideoPlayer bad = new VideoPlayer();
    // NewsServer's vsf header is chunk sizes separated by spaces and ended by Z; 12x is no number,
    // so the player must report a format error.
    bad.setup(new ByteArrayInputStream("12x 7 Z".getBytes()), ScreenManager.getInstance(), progress::add, new Rect());
    bad.run();
    assertTrue(bad.getErrorMessage(), bad.getErrorMessage().startsWith("Ошибка формата данных."));
    // stop() runs on a daemon thread joined for two seconds, so if it blocks the assert fails and
    // the suite goes on.
    Thread stop = new Thread(bad::stop);
    stop.setDaemon(true);
    stop.start();
    stop.join(2000);
    assertFalse("stop() after the end returns", stop.isAlive());
  }

  @Test
  public void d_theCaptionShowsAgainWhenThePopupCloses() {
    Phone.idle();
    // Two slides to the right is expected to be the video article 103.
    Phone.press(Phone.RIGHT, Phone.RIGHT);
    Phone.waitFor("the video article", () -> Phone.view().getCurrentItem().getId() == 103);
    Phone.idle();
    Phone.press(Phone.FIRE); // Текст, Видео on-line, Скачать 3gp
    Phone.idle();
    PhotoScreen slide = (PhotoScreen) ((SlideView) Phone.view()).getSelectedItem();
    // The caption is hidden while the popup is open and must return once SOFT_RIGHT closes it.
    assertTrue("hidden under the popup", (Boolean) Phone.get(slide, "captionHidden"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.idle();
    assertFalse((Boolean) Phone.get(slide, "captionHidden"));
  }

  @Test
  public void e_download3gpHandsTheVideoToThePhone() {
    Phone.idle();
    Phone.press(Phone.FIRE);
    Phone.idle();
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Скачать 3gp
    // The 3gp address must reach the phone, as recorded in Phone.requests.
    Phone.waitFor("the request", () -> Phone.requests.contains("http://mobile.newsportal.example/video/103.0.0.3gp"));
  }

  @Test
  public void f_videoOnlineSaysItIsNotSupported() {
    Phone.idle();
    Phone.press(Phone.FIRE); // Текст, Видео on-line, Скачать 3gp
    Phone.idle();
    Phone.press(Phone.DOWN, Phone.FIRE);
    // «Видео on-line» opens an ArticleDetail whose second item holds the not-supported message.
    Phone.waitFor("the video screen", () -> Phone.content() instanceof ArticleDetail);
    Phone.idle();
    ArticleDetail detail = (ArticleDetail) Phone.content();
    List<?> items = (List<?>) Phone.get(detail, "items");
    assertEquals("Видео не поддерживается вашим телефоном.", ((Widget2) items.get(1)).getBase().toString());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the slides", () -> Phone.view() != null && Phone.view().getCurrentItem() != null);
    // Closing it returns to the same slide.
    assertEquals(103, Phone.view().getCurrentItem().getId());
  }

  @Test
  public void g_keySequencesShowTheLogAndExit() {
    Phone.idle();
    // 313317 shows the log console and the same keys again hide it; 30 ends the program, which
    // must save the current article as prop_lastAid.
    Phone.press('3', '1', '3', '3', '1', '7');
    Phone.waitFor("the log console", Log::isVisible);
    Phone.press('3', '1', '3', '3', '1', '7');
    Phone.waitFor("the log console to go", () -> !Log.isVisible());
    Phone.press('3', '0');
    Phone.waitFor("the program to end", () -> ResourceLoader.entries == null);
    assertEquals(103, PropertyStore.getInt("prop_lastAid", 0));
  }

  @Test
  public void h_acceptingANewVersionEndsAndHandsItsJadToThePhone() throws Exception {
    // g_ ended the program, so it is started again before the offer.
    Phone.restart();
    serverVersion("0.50");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the offer", () -> Phone.status() != null && Phone.status().startsWith("Доступна новая версия приложения (0.50)"));
    Phone.idle();
    Phone.press(Phone.SOFT_LEFT); // Да
    // Accepting ends the program and hands the jad address to the phone.
    Phone.waitFor("the program to end", () -> ResourceLoader.entries == null);
    Phone.waitFor("the request", () -> Phone.requests.contains("http://mobile.newsportal.example/newsapp.jad"));
  }
}
