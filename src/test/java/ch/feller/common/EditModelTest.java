package ch.feller.common;

import static ch.feller.common.SceneTest.data;
import static ch.feller.common.SceneTest.field;
import static ch.feller.common.SceneTest.rowOf;
import static ch.feller.common.SceneTest.switchTitled;
import static ch.feller.common.SceneTest.tapSymbol;
import static ch.feller.common.SceneTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.utils.data.StringUtils;

/**
 * Editing the home model of the demo site (E1, E2): a function's name, symbol, category and room;
 * the rooms' names, symbols, order and deletion.
 */
@Config(qualifiers = "h1200dp")
public class EditModelTest extends AppTest {

  @Test
  public void editFunction() throws Exception {
    Activity activity = SceneTest.start("Functions");
    Switch light = switchTitled("STR_CEILING_LIGHT");
    AppDriver.tap("Lights");
    AppDriver.tap("Edit");
    AppDriver.tap("Ceiling light");

    type(field(), "Reading light");
    field().clearFocus();
    assertEquals("Reading light", light.getTitle());

    // The symbol row shows the symbol's title and opens the symbol chooser.
    AppDriver.tap("Ceiling light");
    tapSymbol("1425_Aussenleuchte_Garten");
    AppDriver.tap("Function");
    AppDriver.tap("Other functions");
    AppDriver.tap("Room");
    AppDriver.tap("Bedroom");

    assertEquals("1425_Aussenleuchte_Garten", light.getSymbol());
    assertEquals("Others", light.getGroup());
    assertEquals("STR_BEDROOM", light.getRoom().getTitle());
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Reading light", "Garden light", "Other functions", "Bedroom")));

    // It has left the lights and shows among the other functions, in the bedroom.
    activity.onBackPressed();
    AppDriver.settle();
    assertNull(AppDriver.findText("Reading light"));
    activity.onBackPressed();
    activity.onBackPressed();
    AppDriver.settle();
    AppDriver.tap("Other functions");
    String texts = AppDriver.texts().toString();
    assertTrue(texts, texts.contains("Bedroom, Reading light"));
  }

  @Test
  public void editRooms() throws Exception {
    Activity activity = SceneTest.start("Rooms");
    Room kitchen = room("STR_KITCHEN");
    AppDriver.tap("Edit");

    // Drag the kitchen below the bedroom.
    drag("Kitchen", 1);
    assertEquals(Arrays.asList("Living room", "Bedroom", "Kitchen"), rooms());
    assertEquals(2, kitchen.getOrder());

    // A room that still holds functions is not deleted.
    SceneTest.delete("Kitchen");
    // the dialog's title, just before its message
    List<String> texts = AppDriver.texts();
    assertEquals(texts.toString(), "Kitchen", texts.get(texts.indexOf("The room is not empty.") - 1));
    AppDriver.tap("OK");
    assertNotNull(data().getRoomById(kitchen.getId()));

    // Rename it and give it another symbol.
    AppDriver.tap("Kitchen");
    type(field(), "Dining room");
    field().clearFocus();
    AppDriver.tap("Door");
    tapSymbol("1458_Tag");
    activity.onBackPressed();
    AppDriver.settle();
    assertEquals("Dining room", kitchen.getTitle());
    assertEquals("1458_Tag", kitchen.getSymbol());
    assertNotNull(AppDriver.findText("Dining room"));
  }

  private static Room room(String title) {
    for (Room room : data().getAvailableRooms(data().getActiveSiteId())) {
      if (title.equals(room.getTitle())) {
        return room;
      }
    }
    return null;
  }

  /** The rooms as the rooms screen orders them. */
  private static List<String> rooms() {
    List<String> titles = new ArrayList<>();
    for (CommonMenuItem item : data().getRoomsForMenu()) {
      titles.add(StringUtils.getStringResourceByName(item.getTitle(), RuntimeEnvironment.getApplication()));
    }
    return titles;
  }

  /** Drags the row by its handle the given number of rows down, as a finger does. */
  private static void drag(String text, int rows) throws InterruptedException {
    View row = rowOf(text);
    View list = (View) row.getParent();
    View handle = row.findViewById(R.id.drag_and_drop);
    int[] listAt = new int[2];
    int[] handleAt = new int[2];
    list.getLocationInWindow(listAt);
    handle.getLocationInWindow(handleAt);
    float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
    float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
    long down = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int step = 1; step <= 10; step++) {
      y += row.getHeight() * rows / 10f + 1;
      list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
    }
    list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    AppDriver.settle(300);
  }
}
