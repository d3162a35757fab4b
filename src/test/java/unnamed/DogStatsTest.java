/*
 * Saves a dog's values straight into ScoreStore slots, opens the stats screen at map place 1
 * (GameCanvas state 3) and reads its fields. Strength is capped at its maximum, the other values
 * show as stored, and UP and DOWN scroll the menu between bounds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DogStatsTest {
    @Test
    public void statsShowTheStoredDogCappedAtItsMaximaAndScroll() {
        Phone.start();
        // Slots 13, 8 and 26 hold strength, skill 0 and its experience. Slots 36, 37 and 38 hold
        // the dog's name, sex and id, and slots 17 and 18 the account.
        ScoreStore.saveScore(13, 250, "str");
        ScoreStore.saveScore(8, 2, "skill0");
        ScoreStore.saveScore(26, 30, "exp0");
        ScoreStore.saveScore(36, 1, "Rex");
        ScoreStore.saveScore(37, 1, "dogsex");
        ScoreStore.saveScore(38, 1001, "dogid");
        ScoreStore.saveScore(17, 1, "10001");
        ScoreStore.saveScore(18, 1, "123456");
        Phone.toMap();
        Phone.enterPlace(1);
        GameCanvas stats = Phone.canvas(3);
        int[] attributes = (int[]) Phone.get(stats, "attributes");
        assertEquals("capped at its maximum", 200, attributes[0]);
        assertEquals(15, attributes[1]);
        assertEquals(2, ((int[]) Phone.get(stats, "skillLevels"))[0]);
        assertEquals(30, ((int[]) Phone.get(stats, "skillExp"))[0]);
        assertEquals("Rex", Phone.get(stats, "dogName"));
        assertEquals(1, Phone.get(stats, "dogSex"));
        assertEquals(1001, Phone.get(stats, "dogId"));
        assertEquals("10001", Phone.get(stats, "userId"));
        assertEquals("123456", Phone.get(stats, "password"));

        // menuY is already at its top, 62, so UP leaves it there. Two DOWNs move it to 52.
        Phone.press(Phone.UP);
        assertEquals("the top", 62, Phone.get(stats, "menuY"));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(52, Phone.get(stats, "menuY"));
    }
}
