/*
 * Checks the 高级 start. A game whose saved best is past a threshold offers 高级 beside 开始, and 高级
 * starts above level 1. A failed 高级 run still leaves that game's 开始 at level 1, with the normal
 * gain of skill points.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdvancedTest {
    /** From the playground's game list: the game, then 高级 beside 开始. */
    private static SkillCanvas advanced(int downs) {
        for (int i = 0; i < downs; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("高级 offered", 1, MainMenuScreen.advanceLevel);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        SkillCanvas game = Games.current();
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT); // pause, then back to the game list
        return game;
    }

    @Test
    public void aBestPastTheThresholdOffersAnAdvancedStart() {
        Phone.start();
        // Bests of 41, 31 and 31 are saved for games 3, 4 and 6. Game 2, opened next, has none.
        ScoreStore.saveScore(3, 41, "teeth_trail");
        ScoreStore.saveScore(4, 31, "cut_beard");
        ScoreStore.saveScore(6, 31, "mix");
        Phone.press(Phone.FIRE);
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("no 高级 below the threshold", 0, MainMenuScreen.advanceLevel);
        Phone.press(Phone.RIGHT_SOFT);

        // The cursor stays on game 2 after leaving its menu, so the downs reach games 3, 4 and 6.
        // A best of 41 starts at level 25, and a best of 31 at level 20.
        assertEquals(25, Games.level(advanced(1)));
        assertEquals(20, Games.level(advanced(1)));
        assertEquals(20, Games.level(advanced(2)));

        // Three UPs go back from game 6 to game 3, the one with a best of 41.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.FIRE); // 皓齿 高级
        SkillCanvas game = Games.current();
        Games.fail(game);
        Games.awaitResult(game);
        Phone.press(Phone.RIGHT_SOFT); // 退出, back to the game's 开始
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);
        Phone.press(Phone.FIRE);
        SkillCanvas normal = Games.current();
        assertEquals("开始 starts at level 1", 1, Games.level(normal));
        // Skill 4 is read before solving, so the wait below sees this level's credit and the
        // difference can be checked as exactly 10.
        int points = MainMenuScreen.skillLevels[4];
        Games.solve(normal);
        Phone.await("level 2", () -> Games.level(normal) == 2);
        Phone.await("the cleared level's points", () -> MainMenuScreen.skillLevels[4] != points);
        assertEquals("the normal gain", points + 10, MainMenuScreen.skillLevels[4]);
        assertEquals("高级 still offered", 1, MainMenuScreen.advanceLevel);
    }
}
