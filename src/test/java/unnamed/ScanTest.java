/*
 * Runs Games.playAlone on game 5 and asserts nothing of its own.
 */
package unnamed;

import org.junit.Test;

public class ScanTest {
    @Test
    public void scanClearsLevelsPausesAndEndsWithTheResult() {
        Phone.start();
        Games.playAlone(5); // PlayScreen
    }
}
