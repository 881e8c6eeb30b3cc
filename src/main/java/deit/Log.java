package deit;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The program's log: keeps the recent lines, prints them, and shows them as a
 * console over the screen while it is switched on (key sequence, {@link #consoleEvent}).
 */
public final class Log implements Focusable, Drawable2 {
  public static final Event consoleEvent = new Event();
  /**
   * At most 40 lines are kept; adding the 41st drops the oldest.
   */
  private static final int MAX_LINES = 40;
  private static final Vector lines = new Vector();
  private static Log instance = null;
  private static boolean visible = false;

  public static synchronized Log getInstance() {
    if (instance == null) { instance = new Log(); }
    return instance;
  }
  private Log() {}

  public static void debug(Object o) { add("D", o); }
  public static void print(Object o) { add("P", o); }
  public static void info(Object o) { add("I", o); }
  public static void warn(Object o) { add("W", o); }
  public static void error(Object o) { add("E", o); }
  /** A line for the user, logged without switching the console on. */
  public static void show(String s) { add("S", s); }

  /**
   * Every level goes to standard output as well as to the kept lines, prefixed by its one-letter
   * tag.
   */
  private static void add(String level, Object o) {
    String line = level + " " + o;
    System.out.println(line);
    synchronized (lines) {
      lines.addElement(line);
      // Trims after adding, so the Vector never holds more than MAX_LINES once the lock is
      // released.
      if (lines.size() > MAX_LINES) lines.removeElementAt(0);
    }
    // Only while the console is shown, since a new line changes what it paints.
    if (visible) Game.getInstance().skipFrame();
  }

  /** The recent lines, oldest first. */
  public static String[] getLines() {
    // Copies under the lock, so paint works on a snapshot while other threads keep adding.
    synchronized (lines) {
      String[] copy = new String[lines.size()];
      lines.copyInto(copy);
      return copy;
    }
  }

  public static boolean isVisible() { return visible; }

  /** Shows or hides the console over the screen. */
  public static void setVisible(boolean show) {
    visible = show;
    if (show) ScreenManager.getInstance().addLayer(getInstance());
    else ScreenManager.getInstance().removeLayer(getInstance());
    Game.getInstance().skipFrame();
  }

  public final boolean offer(Event e) {
    if (!e.matches(consoleEvent)) return false;
    // Each matching event toggles the console; it is consumed either way.
    setVisible(!visible);
    return true;
  }

  public final void paint(Graphics g) {
    String[] all = getLines();
    TextRenderer font = TextRenderer.getDefault();
    int h = font.getLineHeight();
    // Only as many lines as fit: on a 320-pixel screen with 16-pixel lines, 20 of the 40 are
    // shown.
    int count = Math.min(all.length, DrawUtil.getScreenHeight() / h);
    g.setClip(0, 0, DrawUtil.getScreenWidth(), DrawUtil.getScreenHeight());
    g.setColor(0x000000);
    // The black background covers only the rows about to be drawn, not the whole screen.
    g.fillRect(0, 0, DrawUtil.getScreenWidth(), count * h);
    g.setColor(0x00FF00);
    for (int i = 0; i < count; i++) {
      // Draws the newest count lines, oldest at the top: with 40 kept and count 20, indices 20 to
      // 39.
      font.drawText(g, all[all.length - count + i], 0, i * h);
    }
  }
}
