/*
 * Visits the ranking twice and expects different results. With no account activated yet, the first
 * visit should show subState 3. The test then activates, saves a best of 640 in slot 0 and
 * uploads. After that, the second visit should reach subState 1 with one filled row: the account
 * name from slot 17 beside 640.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankingTest {
    /**
     * Both visits reach the ranking by this same key sequence and expect canvas state 4, so a
     * change to the menu order must be made here once.
     */
    private static GameCanvas openRanking() {
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        return Phone.canvas(4);
    }

    @Test
    public void rankingAsksForAnAccountThenListsTheServersBest() throws Exception {
        Phone.startWithServer();
        Phone.press(Phone.FIRE); // 快速开始
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);
        assertEquals("请先激活游戏", 3, Phone.get(openRanking(), "subState"));

        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.canvas(12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.canvas(0);
        Phone.postOffice();
        ScoreStore.saveScore(0, 640, "position_nose");
        Phone.upload();
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.enterPlace(0);
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);

        GameCanvas ranking = openRanking();
        Phone.await("the ranking", () -> (Integer) Phone.get(ranking, "subState") == 1);
        StringBuffer[] names = (StringBuffer[]) Phone.get(ranking, "pageNames");
        StringBuffer[] values = (StringBuffer[]) Phone.get(ranking, "pageValues");
        assertEquals(ScoreStore.getName(17), names[0].toString());
        assertEquals(ScoreStore.getName(17), Phone.get(ranking, "selectedName"));
        assertEquals("640", values[0].toString());
        assertEquals("1", values[5].toString());
        // Only one account has a best, so the second row's name is expected to be empty.
        assertEquals("", names[1].toString());
    }
}
