package deit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the main screen, the main menu, and exit through «Выход». */
public class StartTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void reachesTheMainScreenAndExitsFromTheMenu() {
    assertTrue(Phone.status().startsWith("Для обновления новостей нажмите кнопку \"Обновить\""));
    Widget2[] keys = Phone.softkeys();
    assertNotNull("menu key", keys[0]);
    assertNotNull("play key", keys[1]);
    assertNotNull("update key", keys[2]);
    assertEquals("0.48", PropertyStore.getString("prop_lastVer", null));

    // the menu opens on the left soft key and the right one cancels it
    Phone.press(Phone.SOFT_LEFT);
    Phone.idle();
    assertEquals(1, ((java.util.Vector<?>) Phone.get(InputEvent.getInstance(), "overlays")).size());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.idle();
    assertEquals(0, ((java.util.Vector<?>) Phone.get(InputEvent.getInstance(), "overlays")).size());

    // Списком, Настройки, Свернуть, Выход
    Phone.press(Phone.SOFT_LEFT);
    Phone.idle();
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitFor("the program to end", () -> ResourceLoader.entries == null);
    assertNull(Phone.get(NewsController.getInstance(), "newsList"));
    assertEquals(0, PropertyStore.getInt("prop_lastAid", -1));
  }
}
