/*
 * Plays game 6, the mixed game. A cleared level hands over to another game at level 2 and credits
 * 10 points to all five skills. The failed run saves a best of 2, with skill 1 and 10 points in
 * every skill.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class MixedTest {
    @Test
    public void eachClearedLevelHandsOverToARandomGameAndAllSkillsAreCredited() {
        Phone.start();
        SkillCanvas first = Games.startFromPlayground(6);
        assertEquals(1, Games.level(first));
        Games.solve(first);
        Phone.await("the next game", () -> Phone.current() instanceof SkillCanvas && Phone.current() != first);
        SkillCanvas second = Games.current();
        assertNotSame(first, second);
        assertEquals(2, Games.level(second));
        for (int skill = 0; skill < 5; skill++) {
            assertEquals("skill " + skill, 10, MainMenuScreen.skillLevels[skill]);
        }

        Games.fail(second);
        Games.awaitResult(second);
        assertEquals("the mixed best", 2, ScoreStore.getScore(6));
        for (int skill = 0; skill < 5; skill++) {
            assertEquals("skill " + skill, 1, ScoreStore.getScore(8 + skill));
            assertEquals("points " + skill, 10, ScoreStore.getScore(31 + skill));
        }
    }
}
