/*
 * Plays game 0, where key 5 stops a moving head. After a pause and return, the head is stopped
 * near the target. The score is saved as the best and turned into points and experience for skills
 * 0 and 3. A second round shows that best.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NoseStopTest {
    private static int field(Object screen, String name) {
        return (Integer) Phone.get(screen, name);
    }

    /** Waits for the head to go dark, then stops it with key 5 once the nose nears the target. */
    private static void stop(SkillCanvas nose, int within) {
        Phone.await("the dark", () -> field(nose, "phase") == 2 && field(nose, "holdCounter") > field(nose, "targetHold"));
        // headY + 70 is compared with 84. within is the distance allowed in pixels: 4 for a good
        // stop, 200 for any stop.
        Phone.await("the nose near the target", () -> Math.abs(field(nose, "headY") + 70 - 84) <= within);
        Phone.press(Canvas.KEY_NUM5);
        // This game's finished result table is state -1 with both flags set, not the state 2 that
        // Games.awaitResult waits for.
        Phone.await("the result table", () -> field(nose, "state") == -1 && nose.transitionDone && nose.mBResultShown);
    }

    @Test
    public void key5StopsTheHeadAndTheScoreTrainsItsSkills() {
        Phone.start();
        SkillCanvas nose = Games.startFromPlayground(0);
        Phone.await("the game", () -> field(nose, "state") == 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);
        SkillCanvas.sleep(1000); // a while in the list, long enough for the compiler to take the hidden loop
        Phone.press(Phone.FIRE); // 返回游戏
        assertSame(nose, Games.current());

        stop(nose, 4);
        int score = field(nose, "score");
        // The gain is 10 points for each full 100 of score, less 10. For example, 560 gives 5 * 10
        // - 10 = 40.
        int gain = score / 100 * 10 - 10;
        assertTrue("score " + score, score >= 500); // within 15 px: (95 - offset) * 10 plus a bonus
        assertEquals("the best", score, ScoreStore.getScore(0));
        for (int skill : new int[] {0, 3}) {
            assertEquals(1, ScoreStore.getScore(8 + skill));
            // Experience starts at 95, so any gain of 40 or more passes 100. That gives skill 1
            // and keeps the rest: 95 + 40 - 100 = 35.
            assertEquals(95 + gain - 100, ScoreStore.getScore(26 + skill));
            assertEquals(gain, ScoreStore.getScore(31 + skill));
        }
        assertEquals("skill 1 untrained", 0, ScoreStore.getScore(9));

        Phone.press(Phone.LEFT_SOFT);
        Phone.await("a new round", () -> field(nose, "state") == 1);
        assertEquals("the best beside the score", score, field(nose, "bestScore"));
        // A distance of 200 takes the first position after the dark, so the round ends whatever
        // its score.
        stop(nose, 200);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);
        assertNull(SkillCanvas.currentScreen);
    }
}
