/*
 * Walks the map. UP and DOWN move the place index. Places 0 and 1 open the playground and the
 * stats screen. Places 2, 4 and 5 offer activation while there is no account. Place 3 opens a
 * popup whose first item returns to the map and whose second ends the MIDlet, with no uncaught
 * exception along the way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import QDog.QDogMIDlet;

public class MapTest {
    private static int place() {
        return (Integer) Phone.get(GameCanvas.class, "mainMenuIndex");
    }

    @Test
    public void placesLeadToTheirScreensAndThePopupExits() {
        Phone.start();
        Phone.toMap();
        Phone.press(Phone.UP);
        assertEquals(1, place());
        // After UP gives 1, two DOWNs give 5, so DOWN lowers the index and wraps past 0 to 5.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(5, place());

        Phone.enterPlace(0);
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.enterPlace(1);
        Phone.canvas(3);
        Phone.press(Phone.RIGHT_SOFT);
        for (int online : new int[] {2, 4, 5}) {
            Phone.enterPlace(online);
            assertEquals("激活游戏", 0, Phone.get(Phone.canvas(1), "subState"));
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.enterPlace(3);
        GameCanvas map = Phone.canvas(12);
        // popupState 1 means the popup is showing, and 0 that it is closed.
        assertEquals(1, Phone.get(map, "popupState"));
        Phone.press(Phone.FIRE); // 返回游戏
        assertEquals(0, Phone.get(map, "popupState"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.canvas(0);

        Phone.toMap();
        Phone.enterPlace(3);
        Phone.press(Phone.UP);
        Phone.display().keyPressed(Phone.FIRE); // 退出游戏: the display goes with the MIDlet
        Phone.await("the MIDlet to end", () -> QDogMIDlet.instance == null);
        // crashes collects every uncaught exception seen by Phone's default handler, so the whole
        // walk must leave it empty.
        assertTrue(Phone.crashes.toString(), Phone.crashes.isEmpty());
    }
}
