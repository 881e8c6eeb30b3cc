/*
 * Starts the phone once and walks the main screen: the update hint and soft keys, the main menu
 * opening and closing, then exit through the menu and a restart. The tests run in name order on
 * the same phone, so b_ works from the state a_ left.
 */
package deit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the main screen, the main menu, exit through «Выход», and a new start on the view and article left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void a_reachesTheMainScreenAndOpensTheMenu() {
    assertTrue(Phone.status().startsWith("Для обновления новостей нажмите кнопку \"Обновить\""));
    Widget2[] keys = Phone.softkeys();
    assertNotNull("menu key", keys[0]);
    assertNotNull("play key", keys[1]);
    assertNotNull("update key", keys[2]);
    // The running version is expected to be recorded at start.
    assertEquals("0.48", PropertyStore.getString("prop_lastVer", null));

    // the menu opens on the left soft key and the right one cancels it
    Phone.press(Phone.SOFT_LEFT);
    Phone.idle();
    // The open menu is one entry in InputEvent's overlays; cancelling it leaves none.
    assertEquals(1, ((java.util.Vector<?>) Phone.get(InputEvent.getInstance(), "overlays")).size());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.idle();
    assertEquals(0, ((java.util.Vector<?>) Phone.get(InputEvent.getInstance(), "overlays")).size());
  }

  @Test
  public void b_exitsFromTheMenuAndStartsAgainOnTheViewAndArticleLeft() throws Exception {
    // Updates first so there are articles; the view and article chosen next must come back after
    // the restart.
    Phone.update();
    Phone.press(Phone.RIGHT);
    Phone.waitFor("the next slide", () -> Phone.view().getCurrentItem().getId() == 102);
    Phone.idle();
    Phone.press(Phone.SOFT_LEFT);
    Phone.idle();
    Phone.press(Phone.FIRE); // Списком
    Phone.waitFor("the list", () -> Phone.view() instanceof ListScreen && Phone.view().getCurrentItem() != null);
    Phone.idle();

    // Слайдами, Настройки, Свернуть, Выход
    Phone.press(Phone.SOFT_LEFT);
    Phone.idle();
    // Three DOWN presses reach the fourth entry, «Выход».
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    // ResourceLoader.entries going null is taken as the sign the program has ended.
    Phone.waitFor("the program to end", () -> ResourceLoader.entries == null);
    assertNull(Phone.get(NewsController.getInstance(), "reader"));

    Phone.restart();
    // After the restart the list view and article 102 must be restored.
    assertTrue(Phone.view() instanceof ListScreen);
    assertEquals(102, Phone.view().getCurrentItem().getId());
  }
}
