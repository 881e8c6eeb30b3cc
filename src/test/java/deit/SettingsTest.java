/*
 * Drives the settings menu on one running phone and checks what each of its pages and its two
 * actions change: saved properties, caches, fonts, the downloaded feed and the keep-alive. The
 * tests run in name order and build on each other's state: a_ turns descriptions on for c_, b_
 * leaves a png photo cached that f_ expects cleared, and g_ restores what a_ changed. The helpers
 * track the menu cursor in selected, so every entry is reached by counting DOWN presses from the
 * top after openSettings.
 */
package deit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings menu and the effect of each of its six pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
  /**
   * After the id, the path parts follow NewsServer's image pattern: width 240, then quality 1 and
   * format png, the two values b_ picks.
   */
  private static final String PNG = "http://media.newsfeed.example/image/5001.0.240.1.png";
  /** The page the settings menu has selected. */
  private static int selected = 0;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    // Downloads the feed and opens the current article so its text is cached before any test runs;
    // f_ later expects that text to be gone.
    Phone.update();
    Phone.press(Phone.FIRE);
    Phone.waitFor("the text", () -> RecordCache.get("text").contains("t101"));
    Phone.idle();
    // Leaving the reader returns to the slides, where openSettings expects to start.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the slides", () -> Phone.reader() == null);
  }

  private static void openSettings() {
    Phone.idle();
    Phone.press(Phone.SOFT_LEFT);
    Phone.idle();
    Phone.press(Phone.DOWN, Phone.FIRE); // Настройки
    // The menu is told apart from its pages only by the content's base being a Menu.
    Phone.waitFor("the settings menu", () -> Phone.content() != null && Phone.content().getBase() instanceof Menu);
    selected = 0;
    Phone.idle();
  }

  private static void openPage(int page) {
    choose(page);
    // Pages open after the key press returns, so the wait ends once the content is no longer the
    // menu.
    Phone.waitFor("page " + page, () -> !(Phone.content().getBase() instanceof Menu));
    Phone.idle();
  }

  private static void choose(int page) {
    // Moves down only from the remembered position and never up; for example, choose(4) right
    // after openSettings presses DOWN four times, then FIRE.
    while (selected < page) {
      Phone.press(Phone.DOWN);
      selected++;
    }
    Phone.press(Phone.FIRE);
  }

  private static void back() {
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the settings menu", () -> Phone.content().getBase() instanceof Menu);
    Phone.idle();
  }

  private static void leaveSettings() {
    Phone.idle();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the news", () -> Phone.view() != null && Phone.view().getCurrentItem() != null);
    Phone.idle();
  }

  private static Object item(int i) {
    Widget2 page = Phone.content().getBase();
    // Reads the page's items field through Phone.get and returns the base of entry i, whose state
    // or label the tests check.
    Vector<?> items = (Vector<?>) Phone.get(page, "items");
    return ((Widget2) items.elementAt(i)).getBase();
  }

  @Test
  public void a_newsPagePicksTheFeedFile() {
    openSettings();
    openPage(0);
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Спорт off
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // descriptions on
    back();
    // Спорт off leaves the third digit 0; NewsServer's feed maps category 3 to that digit, hence
    // the category check after the update.
    assertEquals("1101", PropertyStore.getString("prop_feedmask", null));
    assertTrue(PropertyStore.getBoolean("prop_nld", false));
    assertNull("the next update downloads again", FeedFetcher.lastModified);
    leaveSettings();

    // SOFT_RIGHT on the news starts an update with the new mask; five articles are expected and
    // none of category 3.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the new feed", () -> ArticleFeed.getInstance().items.size() == 5);
    Phone.waitFor("the slides", () -> Phone.view() != null);
    for (Object a : ArticleFeed.getInstance().items) assertTrue(((Article) a).category != 3);
    // With prop_nld on, the description of article 101 is expected in the desc cache.
    assertTrue(RecordCache.get("desc").contains("d101"));
  }

  @Test
  public void b_picturesPageGoesIntoThePhotoUrls() {
    openSettings();
    openPage(1);
    Phone.press(Phone.FIRE); // pictures in lists on
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // the format's list
    Phone.idle();
    Phone.press(Phone.DOWN, Phone.FIRE); // png
    Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE); // quality: Среднее
    assertEquals("png", item(2).toString());
    back();
    assertTrue(PropertyStore.getBoolean("prop_siil", false));
    assertEquals("png", PropertyStore.getString("prop_imgf", null));
    // Среднее is stored as 1; the 2 passed is only the fallback for a missing key.
    assertEquals(1, PropertyStore.getInt("prop_iq", 2));
    leaveSettings();
    // The selected slide's photo URL must now carry the png format and quality 1.
    PhotoScreen slide = (PhotoScreen) ((SlideView) Phone.view()).getSelectedItem();
    assertEquals(PNG, Phone.get(Phone.get(slide, "imageView"), "imageUrl"));
    // The photo is fetched and cached under its URL in imgb, which f_ relies on.
    Phone.waitFor("the png photo", () -> RecordCache.get("imgb").contains(PNG));
  }

  @Test
  public void c_detailsLoadTheFullTextAfterTheDescription() {
    Phone.press(Phone.RIGHT);
    // Runs on the slides b_ left; RIGHT moves to article 102.
    Phone.waitFor("the next slide", () -> Phone.view().getCurrentItem().getId() == 102);
    Phone.idle();
    Phone.press(Phone.FIRE);
    // The reader shows the description first because a_ turned descriptions on; the full text
    // comes only after «Подробности...».
    Phone.waitFor("the description", () -> Phone.reader() != null && Phone.readerText().startsWith("Росстат отметил"));
    Phone.idle();
    Phone.press(Phone.DOWN, Phone.FIRE); // «Подробности...»
    Phone.waitFor("the full text", () -> Phone.readerText().startsWith("Годовая инфляция"));
    Phone.idle();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the slides", () -> Phone.reader() == null);
  }

  @Test
  public void d_textPageChangesTheFonts() {
    openSettings();
    openPage(2);
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // the text font's list
    Phone.idle();
    Phone.press(Phone.DOWN, Phone.FIRE); // Крупный
    Phone.press(Phone.DOWN, Phone.FIRE); // compression off
    back();
    assertEquals(2, PropertyStore.getInt("prop_tfs", 1));
    assertFalse(PropertyStore.getBoolean("rms_gzip", true));
    // The reader object stays in NewsController after c_ closed it; its status label's font
    // wrapper holds an lcdui Font whose size must now be large.
    Object reader = Phone.get(NewsController.getInstance(), "reader");
    Object font = Phone.get(Phone.get(Phone.get(reader, "statusLabel"), "font"), "font");
    assertEquals(Font.SIZE_LARGE, ((Font) font).getSize());
    leaveSettings();
  }

  @Test
  public void e_networkPageResetsTheTrafficAndStopsTheKeepAlive() {
    // The counter is nonzero from the downloads made by the earlier tests.
    assertTrue(PropertyStore.getInt("rms_traf", 0) > 0);
    openSettings();
    openPage(3);
    Phone.press(Phone.DOWN, Phone.FIRE); // GPRS session off
    Phone.press(Phone.DOWN, Phone.FIRE); // Сброс
    Phone.waitFor("the counter reset", () -> PropertyStore.getInt("rms_traf", -1) == 0);
    // Items 3 and 4 are the total and session counters, both 0 after the reset.
    assertEquals("Всего скачено: 0", item(3).toString());
    assertEquals("За этот сеанс: 0", item(4).toString());
    back();
    assertFalse(PropertyStore.getBoolean("prop_gprs", true));
    // Turning the GPRS session off is expected to stop the keep-alive.
    assertFalse(UpdateChecker.isRunning());
    leaveSettings();
  }

  @Test
  public void f_clearingTheCacheKeepsTheList() {
    assertTrue(RecordCache.get("imgb").contains(PNG) && RecordCache.get("text").contains("t101"));
    openSettings();
    // Entry 4 is an action, not a page, so it is chosen without waiting for a page; the wait is on
    // the text cache instead.
    choose(4);
    Phone.waitFor("the texts cleared", () -> !RecordCache.get("text").contains("t101"));
    Phone.idle();
    assertFalse(RecordCache.get("desc").contains("d101"));
    assertFalse(RecordCache.get("imgb").contains(PNG));
    // Clearing the cache must leave the five articles from a_ in the list.
    assertEquals(5, ArticleFeed.getInstance().items.size());
    leaveSettings();
  }

  @Test
  public void g_resetRestoresTheDefaultsButKeepsTheUid() {
    // Set before the reset so the uid can be seen to survive it.
    DeviceInfo.setUid("device-7");
    openSettings();
    choose(5);
    // prop_feedmask leaving the prop store marks the reset as done.
    Phone.waitFor("the settings cleared", () -> !RecordCache.get("prop").contains("prop_feedmask"));
    Phone.idle();
    assertEquals("device-7", DeviceInfo.getUid());
    assertTrue(RecordCache.get("prop").contains("prop_uid"));
    assertFalse(RecordCache.get("prop").contains("prop_feedmask"));
    assertFalse(PropertyStore.getBoolean("prop_nld", false));
    leaveSettings();

    // Reopens the news page to check its boxes follow the restored defaults.
    openSettings();
    openPage(0);
    assertTrue("Спорт is on again", ((CheckBox) item(3)).checked);
    assertFalse(((CheckBox) item(6)).checked);
  }
}
