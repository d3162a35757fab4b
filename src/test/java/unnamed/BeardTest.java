/*
 * Plays game 4 alone through Games.playAlone.
 */
package unnamed;

import org.junit.Test;

public class BeardTest {
    @Test
    public void beardClearsLevelsPausesAndEndsWithTheResult() {
        Phone.start();
        Games.playAlone(4); // BeardCanvas
    }
}
