// NewsServer: a local stand-in for the news servers newsfeed.example,
// mobile.news.example, media.newsfeed.example and mobile.newsportal.example,
// which can't be had. The news reader reaches it through the JVM's
// http.proxyHost/http.proxyPort, so requests arrive proxy-style with absolute URIs
// (GET http://newsfeed.example/feed/feed_1111.txt HTTP/1.1) and are routed on host + path.
//
// Run:   java stubs/news/newsstub/NewsServer.java PORT DATA_DIR   (PORT 0 = any free port)
// Tests: NewsServer s = NewsServer.start(0, dataDir); ... s.getPort() ... s.stop();
// The data files are read on every request; nothing is cached.
package newsstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;
import javax.imageio.*;
import javax.imageio.stream.ImageOutputStream;

public final class NewsServer {
  private static final DateTimeFormatter HTTP_DATE =
      DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
  private static final Pattern FEED = Pattern.compile("/feed/(s?feed)_([01]{4})\\.txt");
  private static final Pattern TEXT = Pattern.compile("/text/(\\d{1,9})\\.txt");
  private static final Pattern IMAGE = // /image/{id}.0.{width}.{quality}.{format}
      Pattern.compile("/image/(\\d+)\\.\\d+\\.(\\d{1,5})\\.(\\d{1,2})\\.(\\w+)");
  private static final Pattern VIDEO = Pattern.compile("/video/(\\d+)\\.\\d+\\.\\d+\\.vsf");
  private static final String JAD_TYPE = "text/vnd.sun.j2me.app-descriptor";

  /** One answer: status, type, body, mtime for Last-Modified (0 = none), gzip allowed. */
  private record Reply(int code, String type, byte[] body, long modified, boolean zip) {}

  private static final Reply NOT_FOUND = plain(404, "not found");

  private final HttpServer server;
  private final File data;

  private NewsServer(HttpServer server, File data) { this.server = server; this.data = data; }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: java NewsServer.java PORT DATA_DIR");
      System.exit(2);
    }
    start(Integer.parseInt(args[0]), new File(args[1]));
  }

  public static NewsServer start(int port, File dataDir) throws IOException {
    System.setProperty("java.awt.headless", "true");
    HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    NewsServer ns = new NewsServer(hs, dataDir);
    hs.createContext("/", ns::handle);
    hs.start();
    System.out.println("news server listening on 127.0.0.1:" + ns.getPort());
    return ns;
  }

  public int getPort() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  // ---- request handling ----

  private void handle(HttpExchange ex) throws IOException {
    try (ex) {
      Reply r;
      try {
        URI uri = ex.getRequestURI();
        String host = Objects.toString(uri.getHost(), "").toLowerCase(Locale.ROOT);
        String method = ex.getRequestMethod();
        r = method.equals("GET") || method.equals("HEAD") ? route(host, Objects.toString(uri.getPath(), ""))
            : plain(405, "method not allowed");
      } catch (Exception e) {
        e.printStackTrace();
        r = plain(500, "error: " + e);
      }
      send(ex, r);
    }
  }

  private Reply route(String host, String path) throws IOException {
    Matcher m;
    if (host.equals("newsfeed.example") && (m = FEED.matcher(path)).matches())
      return feed(m.group(1).equals("feed"), m.group(2));
    if (host.equals("mobile.news.example") && (m = TEXT.matcher(path)).matches())
      return text(Long.parseLong(m.group(1)));
    if (host.equals("media.newsfeed.example") && (m = IMAGE.matcher(path)).matches())
      return image(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
    if (host.equals("mobile.newsportal.example")) {
      if (path.equals("/unsigned/newsapp.jad")) return jad();
      if ((m = VIDEO.matcher(path)).matches()) return video(m.group(1));
    }
    return NOT_FOUND;
  }

  /** Writes a reply: Last-Modified / If-Modified-Since, gzip, Content-Length, HEAD. */
  private static void send(HttpExchange ex, Reply r) throws IOException {
    Headers in = ex.getRequestHeaders(), out = ex.getResponseHeaders();
    if (r.modified() > 0) {
      out.set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(r.modified())));
      if (r.code() == 200 && notModified(in.getFirst("If-Modified-Since"), r.modified())) {
        ex.sendResponseHeaders(304, -1);
        return;
      }
    }
    byte[] body = r.body();
    String enc = in.getFirst("Accept-Encoding");
    if (r.zip() && enc != null && enc.toLowerCase(Locale.ROOT).contains("gzip")) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
        gz.write(body);
      }
      body = buf.toByteArray();
      out.set("Content-Encoding", "gzip");
    }
    out.set("Content-Type", r.type());
    if (ex.getRequestMethod().equals("HEAD")) {
      out.set("Content-Length", Integer.toString(body.length));
      ex.sendResponseHeaders(r.code(), -1);
      return;
    }
    ex.sendResponseHeaders(r.code(), body.length == 0 ? -1 : body.length);
    ex.getResponseBody().write(body);
  }

  /** True if the data (mtime in ms) has not changed after the given HTTP date. */
  private static boolean notModified(String since, long mtime) {
    if (since == null) return false;
    try {
      long s = ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
      return mtime / 1000 <= s;
    } catch (RuntimeException e) {
      return false; // unparsable date: answer in full
    }
  }

  // ---- endpoints ----

  private Reply feed(boolean full, String mask) throws IOException {
    File file = new File(data, "articles.json");
    List<Object> items = new ArrayList<>();
    for (Object o : articles()) {
      Map<?, ?> a = (Map<?, ?>) o;
      long cat = num(a, "category"), id = num(a, "id"), img = num(a, "imageId");
      int section = cat == 1 ? 0 : cat == 5 ? 1 : cat == 3 ? 2 : cat == 4 || cat == 20 ? 3 : -1;
      if (section < 0 || mask.charAt(section) != '1') continue;
      byte[] vsf = Boolean.TRUE.equals(a.get("video")) ? vsf(Long.toString(id)) : null;
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("id", id);
      item.put("category", cat);
      item.put("title", str(a, "title"));
      if (full) item.put("description", str(a, "description"));
      item.put("body", str(a, "body"));
      item.put("imageCount", img > 0 ? 1 : 0);
      item.put("imageId", img);
      item.put("videoLength", vsf == null ? 0 : vsf.length);
      item.put("flags", num(a, "flags"));
      items.add(item);
    }
    byte[] body = json(Map.of("articles", items));
    return new Reply(200, "text/plain; charset=utf-8", body, file.lastModified(), true);
  }

  private Reply text(long id) throws IOException {
    for (Object o : articles()) {
      Map<?, ?> a = (Map<?, ?>) o;
      if (num(a, "id") != id) continue;
      Object market = a.get("market"); // four tables of rows of strings
      byte[] body = json(market != null ? Map.of("market", market) : Map.of("text", str(a, "text")));
      return new Reply(200, "text/plain; charset=utf-8", body, 0, true);
    }
    return NOT_FOUND;
  }

  private Reply image(String id, int width, int quality, String format) throws IOException {
    boolean jpg = format.equals("jpg");
    File file = new File(data, "images/" + id + ".png");
    if (!(jpg || format.equals("png")) || !file.isFile()) return NOT_FOUND;
    BufferedImage src = ImageIO.read(file);
    if (src == null) return NOT_FOUND;
    int w = Math.max(16, Math.min(640, width)), h = w * 3 / 4;
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(src, 0, 0, w, h, null);
    g.dispose();
    ImageWriter writer = ImageIO.getImageWritersByFormatName(jpg ? "jpeg" : "png").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    if (jpg) { // quality level 0/1/2 (others clamped)
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(new float[] {0.3f, 0.6f, 0.9f}[Math.min(2, quality)]);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(img, null, null), param);
    } finally {
      writer.dispose();
    }
    return new Reply(200, jpg ? "image/jpeg" : "image/png", out.toByteArray(), 0, false);
  }

  private Reply jad() throws IOException {
    File file = new File(data, "version.txt");
    if (!file.isFile()) return NOT_FOUND;
    String body = "MIDlet-Name: deit\n"
        + "MIDlet-Vendor: portal.example\n"
        + "MIDlet-Version: " + Files.readString(file.toPath()).trim() + "\n"
        + "MIDlet-Jar-URL: http://mobile.newsportal.example/newsapp.jar\n";
    return new Reply(200, JAD_TYPE, body.getBytes(StandardCharsets.UTF_8), file.lastModified(), false);
  }

  private Reply video(String id) throws IOException {
    byte[] vsf = vsf(id);
    return vsf == null ? NOT_FOUND : new Reply(200, "application/octet-stream", vsf, 0, false);
  }

  /** Video chunks: video/{id}-*.3gp in name order. */
  private List<File> chunks(String id) {
    File dir = new File(data, "video");
    File[] parts = dir.listFiles((d, n) -> n.startsWith(id + "-") && n.endsWith(".3gp"));
    List<File> list = new ArrayList<>(parts == null ? List.of() : Arrays.asList(parts));
    list.sort(Comparator.comparing(File::getName));
    return list;
  }

  /** The .vsf stream: "size1 size2 ... Z" then the chunk bytes back to back; null if no chunks. */
  private byte[] vsf(String id) throws IOException {
    List<File> chunks = chunks(id);
    if (chunks.isEmpty()) return null;
    StringBuilder head = new StringBuilder();
    for (File f : chunks) head.append(f.length()).append(' ');
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(ascii(head.append('Z').toString()));
    for (File f : chunks) Files.copy(f.toPath(), out);
    return out.toByteArray();
  }

  // ---- data and JSON ----

  private List<?> articles() throws IOException {
    String s = Files.readString(new File(data, "articles.json").toPath(), StandardCharsets.UTF_8);
    return (List<?>) new Json(s.startsWith("\uFEFF") ? s.substring(1) : s).parse();
  }

  private static long num(Map<?, ?> a, String key) {
    return a.get(key) instanceof Number n ? n.longValue() : 0;
  }

  private static String str(Map<?, ?> a, String key) {
    return a.get(key) == null ? "" : a.get(key).toString();
  }

  private static Reply plain(int code, String msg) {
    return new Reply(code, "text/plain", ascii(msg + "\n"), 0, false);
  }

  private static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  /** Serializes maps, lists, strings, numbers and booleans as pure-ASCII JSON. */
  private static byte[] json(Object v) {
    StringBuilder b = new StringBuilder();
    write(b, v);
    return ascii(b.toString());
  }

  private static void write(StringBuilder b, Object v) {
    if (v instanceof Map<?, ?> m) {
      String sep = "{";
      for (Map.Entry<?, ?> e : m.entrySet()) {
        b.append(sep);
        quote(b, e.getKey().toString());
        b.append(':');
        write(b, e.getValue());
        sep = ",";
      }
      b.append(m.isEmpty() ? "{}" : "}");
    } else if (v instanceof List<?> l) {
      String sep = "[";
      for (Object o : l) {
        b.append(sep);
        write(b, o);
        sep = ",";
      }
      b.append(l.isEmpty() ? "[]" : "]");
    } else if (v instanceof String s) {
      quote(b, s);
    } else {
      b.append(v); // number, boolean or null
    }
  }

  private static void quote(StringBuilder b, String s) {
    b.append('"');
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c == '\n') b.append("\\n");
      else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    }
    b.append('"');
  }

  /** A tiny JSON reader: ordered objects, arrays, strings, numbers (integers as Long), literals. */
  private static final class Json {
    private final String s;
    private int i;

    Json(String s) { this.s = s; }

    Object parse() {
      Object v = value();
      skip();
      if (i != s.length()) throw error();
      return v;
    }

    private Object value() {
      if (eat('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (eat('}')) return m;
        do {
          String k = string();
          expect(':');
          m.put(k, value());
        } while (eat(','));
        expect('}');
        return m;
      }
      if (eat('[')) {
        List<Object> l = new ArrayList<>();
        if (eat(']')) return l;
        do l.add(value()); while (eat(','));
        expect(']');
        return l;
      }
      if (i < s.length() && s.charAt(i) == '"') return string();
      for (String w : new String[] {"true", "false", "null"}) {
        if (s.startsWith(w, i)) {
          i += w.length();
          return w.equals("null") ? null : Boolean.valueOf(w.equals("true"));
        }
      }
      int start = i;
      while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(start, i);
      if (n.isEmpty()) throw error();
      return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    private String string() {
      expect('"');
      StringBuilder b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; ) {
        if (c != '\\') b.append(c);
        else if ((c = s.charAt(i++)) == 'u') b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
        else b.append(switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b';
                                   case 'f' -> '\f'; default -> c; });
      }
      return b.toString();
    }

    private void skip() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    /** Skips whitespace, then consumes c if it is next. */
    private boolean eat(char c) {
      skip();
      if (i >= s.length() || s.charAt(i) != c) return false;
      i++;
      return true;
    }

    private void expect(char c) {
      if (!eat(c)) throw error();
    }

    private IllegalArgumentException error() {
      return new IllegalArgumentException("articles.json: bad JSON at offset " + i);
    }
  }
}
