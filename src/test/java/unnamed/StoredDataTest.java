/*
 * Restarts the MIDlet over the same record store to see what survives. The first start writes the
 * listed defaults, and later starts keep saved values. A stored dog type other than 3 restores
 * slot 25 and slot 13 to their defaults, while slot 0 keeps 640.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import QDog.QDogMIDlet;

public class StoredDataTest {
    /** What a new run of the MIDlet sees: ScoreStore reads the record store afresh. */
    private static void startAgain() {
        Phone.set(ScoreStore.class, "loaded", false);
        new QDogMIDlet();
    }

    @Test
    public void theFirstStartWritesTheDefaultsAndTheNextKeepsWhatWasStored() {
        Phone.start();
        // Each pair holds a slot number and the default value expected in it after the first
        // start.
        int[][] defaults = {{25, 3}, {13, 20}, {14, 15}, {15, 15}, {16, 10}, {39, 200}, {40, 150}, {41, 150},
            {42, 100}, {43, 9}, {8, 0}, {0, 0}, {6, 0}};
        startAgain();
        for (int[] slot : defaults) {
            assertEquals("slot " + slot[0], slot[1], ScoreStore.getScore(slot[0]));
        }

        ScoreStore.saveScore(13, 42, "str");
        ScoreStore.saveScore(0, 640, "position_nose");
        startAgain();
        assertEquals(42, ScoreStore.getScore(13));
        assertEquals(640, ScoreStore.getScore(0));

        ScoreStore.saveScore(25, 2, "dogtype"); // a dog of another type
        startAgain();
        assertEquals(3, ScoreStore.getScore(25));
        assertEquals("the dog starts anew", 20, ScoreStore.getScore(13));
        assertEquals("the bests stay", 640, ScoreStore.getScore(0));
    }
}
