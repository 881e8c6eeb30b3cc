/*
 * Checks the parts under the update and the reader that can run without the phone: the feed
 * parser, the market-table check, gunzip, releasing a resource pack and version comparison. Each
 * test builds its input inline and calls one class directly, so the tests share no state.
 */
package deit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The rules under the update and the reader that need no phone. */
public class RulesTest {
  @Test
  public void parsesTheFeedAndRejectsABadOne() throws Exception {
    FeedParser feed = new FeedParser("{\"articles\":[{\"id\":7,\"category\":20,\"title\":\"\\u041a\\u0443\\u0440\\u0441\","
        + "\"description\":\"a \\\"b\\\"\\nc\",\"body\":\"x\",\"imageCount\":1,\"imageId\":9,\"videoLength\":12,\"flags\":1},"
        + "{\"id\":8,\"title\":\"t\"}]}");
    assertEquals(2, feed.size());
    Article a = feed.get(0);
    assertEquals(7, a.getId());
    assertEquals(20, a.category);
    assertEquals("Курс", a.title);
    assertEquals("a \"b\"\nc", a.description);
    assertEquals(9, a.imageId);
    assertEquals(12, a.getVideoLength());
    assertNull("sfeed_ carries no description", feed.get(1).description);

    // In order: empty text, no articles key, an article without an id, text cut off inside the
    // array, and text after a complete object; each must throw ParseException before fail() is
    // reached.
    String[] bad = { "", "{\"items\":[]}", "{\"articles\":[{\"title\":\"no id\"}]}", "{\"articles\":[", "{\"articles\":[]} x" };
    for (String text : bad) {
      try {
        new FeedParser(text);
        fail("accepted " + text);
      } catch (ParseException expected) {
      }
    }
  }

  @Test
  public void rejectsAMarketReplyWithFewerThanFourTables() throws Exception {
    // Only three tables are given, so parseOwner must throw.
    Node market = new Node("{\"market\":[[[\"RTSI\",\"1450.2\",\"+1.2%\"]],[],[]]}").getChild("market");
    try {
      new Article().parseOwner(market, 3);
      fail("a fourth table");
    } catch (ParseException expected) {
    }
  }

  @Test
  public void rejectsDataThatIsNotGzip() {
    try {
      // Any exception passes; UTF-8 text does not start with the gzip header.
      GzipInflater.gunzip("новость".getBytes(StandardCharsets.UTF_8));
      fail("inflated plain text");
    } catch (Exception expected) {
    }
  }

  @Test
  public void releasesAPackWhoseFactoryMadeNoEntry() throws Exception {
    // The factory makes no entry for any type, and the test passes only if neither load nor
    // releaseAll throws.
    ResourceLoader.load("file:///res/main.rp", type -> null);
    ResourceLoader.releaseAll();
  }

  @Test
  public void comparesVersions() {
    // 1.10 above 1.9 means parts compare as numbers, not text; the other two cases fit a missing
    // part counting as 0.
    assertTrue(Version.compare("1.10", "1.9") > 0);
    assertTrue(Version.compare("0.48", "0.48.1") < 0);
    assertEquals(0, Version.compare("1.2", "1.2.0"));
  }
}
