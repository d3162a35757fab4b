/*
 * Checks the arithmetic of levelUpSkill for skill 0, with experience and points set directly in
 * MainMenuScreen and ScoreStore.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkillRulesTest {
    @Test
    public void pointsPayForLevelsWhoseCostGrowsAndRaiseAttributesUpToTheirMaxima() {
        Phone.start();
        SkillCanvas game = new TeethGameCanvas();
        ScoreStore.saveScore(14, 149, "val"); // maximum 150: a +2 would pass it
        // Worked example: 250 points plus 0 experience pay 100 for level 1 and 120 for level 2,
        // which leaves 30. Level 3 would cost 180, so the level stops at 2.
        MainMenuScreen.skillLevels[0] = 250;
        MainMenuScreen.expLevels[0] = 0;
        game.levelUpSkill(0);
        assertEquals("100 then 120 paid", 2, ScoreStore.getScore(8));
        assertEquals(30, ScoreStore.getScore(26));
        assertEquals(30, MainMenuScreen.expLevels[0]);
        assertEquals(250, ScoreStore.getScore(31));
        assertEquals("levels shown on the result", 2, game.levelsGained[0]);
        assertEquals(22, ScoreStore.getScore(13));
        assertEquals(149, ScoreStore.getScore(14));
        assertEquals("gains shown even when capped", 4, game.increased[1]);

        // The 30 left plus 100 make 130, still below 180, so the level stays 2 while slot 31 adds
        // up to 350.
        MainMenuScreen.skillLevels[0] = 100; // 130 in all, short of the 180 that level 3 costs
        game.levelUpSkill(0);
        assertEquals(2, ScoreStore.getScore(8));
        assertEquals(130, ScoreStore.getScore(26));
        assertEquals(350, ScoreStore.getScore(31));
    }
}
