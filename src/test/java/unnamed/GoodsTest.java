/*
 * Checks the goods screen (map place 2, GameCanvas state 10) after an upload brings the account's
 * goods. Using a 红宝石 raises strength in slot 13 and lowers the count in slot 19. Giving sends
 * goods to another player through the server: nothing happens on an empty id, an unknown id gives
 * 连接错误, and the amount is capped at what is held.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class GoodsTest {
    @Test
    public void goodsAreUsedOnTheDogOrGivenToAnotherPlayer() throws Exception {
        Phone.startWithServer();
        Phone.postOffice();
        Phone.upload(); // brings the new account's goods
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.enterPlace(2);
        GameCanvas goods = Phone.canvas(10);
        Phone.press(Phone.FIRE, Phone.FIRE); // 红宝石 -> 使用
        assertEquals(30, ScoreStore.getScore(13));
        assertEquals(2, ScoreStore.getScore(19));

        String[] other = Phone.otherPlayer(1);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE); // 转赠
        Phone.await("the giving form", () -> Phone.current() instanceof DogForm);
        // The giving form takes a player id in inputField and an amount in valueField.
        Phone.submit("", "1");
        assertTrue("an empty field does nothing", Phone.current() instanceof DogForm);
        Phone.submit("99999", "1");
        Phone.awaitAlert("连接错误");
        assertEquals(2, ScoreStore.getScore(19));
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        Phone.await("the form again", () -> Phone.current() instanceof DogForm);
        // Asking to give 5 with 2 held gives 2 and leaves 0. The other player's next upload reply
        // then starts with goods1^2.
        Phone.submit(other[0], "5");
        Phone.canvas(10);
        assertEquals("capped at what is held", 0, ScoreStore.getScore(19));
        assertTrue(Phone.uploadAs(other[0], other[1], other[2], 1).startsWith("|goods1^2|"));
    }
}
