/*
 * Uploads twice from a new account. The first upload should give the dog id 1001 and three of each
 * goods in slots 19 to 22. It should keep slots 13, 8 and 26 and zero slot 31. The second upload
 * keeps id 1001 and leaves the goods at 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UploadTest {
    @Test
    public void uploadGivesANewDogItsIdAndBringsGoodsStatsAndExperience() throws Exception {
        Phone.startWithServer();
        Phone.postOffice();
        // as a game leaves it: skill 0 rose from 0 to 2 on 250 points, 30 left over
        ScoreStore.saveScore(8, 2, "skill0");
        ScoreStore.saveScore(26, 30, "exp0");
        ScoreStore.saveScore(31, 250, "skillAdd");
        ScoreStore.saveScore(13, 33, "str");

        Phone.upload();
        assertEquals(1001, ScoreStore.getScore(38));
        // Slots 19 to 22 are four goods, the same count the server stocks at 3 for a new account.
        for (int slot = 19; slot < 23; slot++) {
            assertEquals("the new account's goods", 3, ScoreStore.getScore(slot));
        }
        assertEquals(33, ScoreStore.getScore(13));
        assertEquals(2, ScoreStore.getScore(8));
        assertEquals(30, ScoreStore.getScore(26));
        assertEquals(0, ScoreStore.getScore(31));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.upload();
        assertEquals("the same dog", 1001, ScoreStore.getScore(38));
        assertEquals("goods arrive once", 3, ScoreStore.getScore(19));
    }
}
