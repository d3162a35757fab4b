package unnamed;

import org.junit.Test;

public class GatherTest {
    @Test
    public void gatherClearsLevelsPausesAndEndsWithTheResult() {
        Phone.start();
        Games.playAlone(2); // LevelScreen

        Phone.press(Phone.FIRE); // 开始 again
        SkillCanvas game = Games.current();
        Games.fail(game);
        Games.awaitResult(game);
        Phone.press(Phone.LEFT_SOFT, '1'); // 重玩, and a lane key before the first face is there
        Games.solve(game);
        Phone.await("level 2", () -> Games.level(game) == 2);
    }
}
