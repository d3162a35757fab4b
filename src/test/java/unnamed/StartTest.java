/*
 * Times the start to check that the splash lasts over three seconds. It then expects the cursor at
 * 2 after two DOWNs and at 5 after three UPs, so moving up from 0 wraps to the last entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashGivesWayToTheStartMenuWhoseCursorFollowsTheArrows() {
        long started = System.currentTimeMillis();
        Phone.start();
        assertTrue("the splash stays up a while", System.currentTimeMillis() - started > 3000);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.get(Phone.current(), "cursor"));
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(5, Phone.get(Phone.current(), "cursor"));
        assertTrue(Phone.crashes.toString(), Phone.crashes.isEmpty());
    }
}
