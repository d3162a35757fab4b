/*
 * Checks that the first post office visit after activation opens the naming form. An empty name
 * keeps the form. Rex returns to the menu and stores the name, a 1 in slot 36 and the chosen sex
 * in slot 37.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameDogTest {
    @Test
    public void firstVisitToThePostOfficeNamesTheDogAndRefusesAnEmptyName() throws Exception {
        Phone.startWithServer();
        Phone.activate();
        Phone.enterPlace(4);
        Phone.nameDog("", 1);
        assertTrue(Phone.current() instanceof DogForm);
        assertEquals(0, ScoreStore.getScore(36));

        Phone.nameDog("Rex", 1);
        Phone.canvas(2);
        assertEquals(1, ScoreStore.getScore(36));
        assertEquals("Rex", ScoreStore.getName(36));
        assertEquals(1, ScoreStore.getScore(37));
    }
}
