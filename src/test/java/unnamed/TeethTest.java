/*
 * Plays the teeth game through, then pauses a new round and checks 200 generated grids. Each round
 * calls generateSequence and generateGrid by reflection with choiceCount forced to 5. The row at
 * answerIndex must equal the sequence, and no other of the four rows may equal it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class TeethTest {
    @Test
    public void teethClearsLevelsPausesAndEndsWithTheResult() throws Exception {
        Phone.start();
        Games.playAlone(3); // TeethGameCanvas

        Phone.press(Phone.FIRE); // 开始 again
        SkillCanvas game = Games.current();
        Phone.press(Phone.LEFT_SOFT); // paused: from here on only the grids drawn below change
        Field columns = TeethGameCanvas.class.getDeclaredField("choiceCount");
        Method sequence = TeethGameCanvas.class.getDeclaredMethod("generateSequence");
        Method grid = TeethGameCanvas.class.getDeclaredMethod("generateGrid");
        columns.setAccessible(true);
        sequence.setAccessible(true);
        grid.setAccessible(true);
        columns.setInt(game, 5); // from level 20 on, each decoy copies five columns of the sequence
        for (int i = 0; i < 200; i++) {
            sequence.invoke(game);
            grid.invoke(game);
            int[] drawn = (int[]) Phone.get(game, "sequence");
            int[][] rows = (int[][]) Phone.get(game, "grid");
            int answer = (Integer) Phone.get(game, "answerIndex");
            assertArrayEquals(drawn, rows[answer]);
            for (int row = 0; row < 4; row++) {
                // The message prints the whole grid whenever a row other than the answer matches
                // the sequence.
                assertFalse("a decoy as the answer: " + Arrays.deepToString(rows), row != answer && Arrays.equals(drawn, rows[row]));
            }
            SkillCanvas.sleep(2);
        }
    }
}
