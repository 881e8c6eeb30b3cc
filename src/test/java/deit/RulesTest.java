package deit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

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
  public void readsArticleTexts() throws Exception {
    Node text = new Node("{\"text\":\"\\u0422\\u0435\\u043a\\u0441\\u0442\\t1\"}");
    assertEquals("Текст\t1", text.getString("text", null));
    assertNull(text.getChild("market"));
    Node market = new Node("{\"market\":[[[\"RTSI\",\"1450.2\",\"+1.2%\"]],[],[],[[\"USD\",null,\"1\"]]]}").getChild("market");
    assertEquals(4, market.size());
    assertEquals("1450.2", market.getChild(0).getChild(0).getString(1));
    assertNull(market.getChild(3).getChild(0).getString(1));
    try {
      new Article().parseOwner(market, 4);
      fail("a fifth table");
    } catch (ParseException expected) {
    }
  }

  @Test
  public void inflatesGzip() throws Exception {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 2000; i++) text.append("новость ").append(i % 37).append(' ');
    byte[] plain = text.toString().getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
      out.write(plain);
    }
    assertArrayEquals(plain, GzipInflater.gunzip(zipped.toByteArray()));
    try {
      GzipInflater.gunzip(plain);
      fail("inflated plain text");
    } catch (Exception expected) {
    }
  }

  @Test
  public void comparesVersions() {
    assertTrue(Version.compare("0.38", "0.42") < 0);
    assertTrue(Version.compare("0.48", "0.46") > 0);
    assertEquals(0, Version.compare("1.2", "1.2.0"));
    assertTrue(Version.compare("1.10", "1.9") > 0);
    assertTrue(Version.compare("0.48", "0.48.1") < 0);
  }
}
