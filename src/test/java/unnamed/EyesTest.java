/*
 * Starts the MIDlet in the emulator, then plays game 1 alone through Games.playAlone.
 */
package unnamed;

import org.junit.Test;

public class EyesTest {
    @Test
    public void eyesClearsLevelsPausesAndEndsWithTheResult() {
        Phone.start();
        Games.playAlone(1); // QDogGameScreen
    }
}
