package unnamed;

import org.junit.Test;

public class GatherTest {
    @Test
    public void gatherClearsLevelsPausesAndEndsWithTheResult() {
        Phone.start();
        Games.playAlone(2); // LevelScreen
    }
}
