package deit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import newsstub.NewsServer;

/**
 * The MIDlet running headless in this JVM on a 240x320 screen, the local news
 * server on a copy of its data, and the phone's keys.
 */
final class Phone {
  /**
   * The key codes as the emulated canvas gets them; soft keys and arrows are negative.
   */
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  static NewsServer server;
  static File data;
  /** The URLs the program handed to the phone with platformRequest. */
  static final List<String> requests = new CopyOnWriteArrayList<>();
  private static MicroEmulator microEmulator;

  static void start() throws Exception {
    // A temporary copy, so every run starts from the same stub data.
    data = Files.createTempDirectory("news").toFile();
    copy(new File("stubs/news/data").toPath(), data.toPath());
    // Port 0 lets the system pick a free port, read back with getPort().
    server = NewsServer.start(0, data);
    // Sent through the local server as a proxy, the MIDlet's HTTP requests reach the stub data;
    // set before the emulator starts.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    Thread emulator = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system",
        "--resizableDevice", "240", "320", "deit.Main", "--propertiesjad", "target/deit.jad" }));
    // A daemon thread, so the JVM can exit when the tests end.
    emulator.setDaemon(true);
    emulator.start();
    waitFor("the main screen", () -> Main.getInstance() != null && waiting() && content() != null);
    // The real emulator is kept; the proxy records platformRequest and forwards everything else to
    // it.
    microEmulator = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
        new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
          if (method.getName().equals("platformRequest")) {
            requests.add((String) args[0]);
            return false; // the MIDlet need not exit first
          }
          try {
            return method.invoke(microEmulator, args);
          } catch (InvocationTargetException e) {
            // Unwrapped, so the MIDlet sees the emulator's own exception.
            throw e.getCause();
          }
        }));
  }

  /** Starts the MIDlet again after it ended, on the same record stores, as a new start of the phone's VM. */
  static void restart() throws Exception {
    // the old run ends with Main.getInstance().notifyDestroyed(): let it finish before a new Main replaces it
    waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    // Clearing the singleton and the property cache makes the new run read the record stores as on
    // a fresh start.
    Field instance = NewsController.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    PropertyStore.clearCache();
    ((Common) microEmulator).initMIDlet(true);
    waitFor("the main screen", () -> waiting() && content() != null);
  }

  /** «Обновить», and waits for the news. */
  static void update() {
    press(SOFT_RIGHT);
    waitFor("the news", () -> view() != null && view().getCurrentItem() != null);
    idle();
  }

  /** Presses and lets go of a key, as the canvas gets it. */
  static void press(int... keys) {
    DisplayAccess display = MIDletBridge.getMIDletAccess(Main.getInstance()).getDisplayAccess();
    for (int key : keys) {
      display.keyPressed(key);
      // Held 30 ms, then 250 ms before the next key, so each press is handled as its own.
      sleep(30);
      display.keyReleased(key);
      sleep(250);
    }
  }

  /** Waits until the program waits for a key again. */
  static void idle() {
    // The pause lets a key just pressed be taken up before waiting is checked, since it may still
    // read true from before.
    sleep(300);
    waitFor("the program to wait for a key", Phone::waiting);
  }

  static void waitFor(String what, BooleanSupplier done) {
    // A 20-second limit; on timeout every thread's stack is printed to show where the program
    // hangs.
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
          System.out.println("THREAD " + e.getKey().getName() + " " + e.getKey().getState());
          for (StackTraceElement el : e.getValue()) System.out.println("    " + el);
        }
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(50);
    }
  }

  static boolean waiting() {
    // Reads the private field by reflection; the program exposes no getter for it.
    return (Boolean) get(EventWaiter.getInstance(), "waiting");
  }

  static Widget2 content() {
    return NewsController.getInstance().getContent();
  }

  /** The text shown in place of the content, or null. */
  static String status() {
    Widget2 c = content();
    return c instanceof ScrollingText ? c.toString() : null;
  }

  /** The news view (slides or list) while it is shown. */
  static Screen view() {
    Widget2 c = content();
    // The news view is the first item of the content list.
    return c instanceof ItemList && ((ItemList) c).getItem(0) instanceof Screen ? (Screen) ((ItemList) c).getItem(0) : null;
  }

  /** The article reader while it is shown. */
  static NewsViewScreen reader() {
    Widget2 c = content();
    // The reader is the second item, and counts only while it is selected.
    return c instanceof ItemList && ((ItemList) c).getSelectedIndex() == 1
        ? (NewsViewScreen) ((ItemList) c).getSelectedItem().getBase() : null;
  }

  /** The text under the reader's title: the article's text, its description or a message. */
  static String readerText() {
    return get(reader(), "statusLabel").toString();
  }

  /** The soft-key buttons now bound: left, middle, right. */
  static Widget2[] softkeys() {
    return (Widget2[]) get(Input.getInstance(), "slots");
  }

  /**
   * Walks up the superclasses, as the field may be declared in a parent; AssertionError when none
   * has it.
   */
  static Object get(Object o, String name) {
    try {
      Class<?> c = o.getClass();
      while (true) {
        try {
          Field f = c.getDeclaredField(name);
          f.setAccessible(true);
          return f.get(o);
        } catch (NoSuchFieldException e) {
          c = c.getSuperclass();
          if (c == null) throw e;
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Restores the interrupt flag instead of losing it.
      Thread.currentThread().interrupt();
    }
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // Files.walk yields a directory before its contents, so it is created before any file in
        // it is copied.
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
