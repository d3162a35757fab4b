package unnamed;

import org.junit.Test;

public class TeethTest {
    @Test
    public void teethClearsLevelsPausesAndEndsWithTheResult() {
        Phone.start();
        Games.playAlone(3); // TeethGameCanvas
    }
}
