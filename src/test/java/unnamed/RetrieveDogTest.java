/*
 * Logs in through the retrieve-dog form and checks the listed dog and what choosing it writes.
 * Empty fields leave the form up, a wrong password raises an alert, and the right one lists "Rex".
 * Choosing Rex should set slot 13 to 20, slot 36 to its name and slot 38 to 1001. A later login
 * that picks the entry below must leave slot 13 at the 55 saved just before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class RetrieveDogTest {
    @Test
    public void logInListsTheAccountsDogsAndChoosingOneStoresIt() throws Exception {
        Phone.startWithServer();
        Phone.postOffice();
        Phone.upload();
        String id = ScoreStore.getName(17), password = ScoreStore.getName(18);
        // Values that differ from Rex's in slots 13, 36 and 38 show that choosing the dog
        // overwrites them.
        ScoreStore.saveScore(13, 77, "str");
        ScoreStore.saveScore(36, 1, "Other");
        ScoreStore.saveScore(38, 0, "dogid");

        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(2); // 取回小狗
        Phone.submit("", "");
        assertTrue("an empty field does nothing", Phone.current() instanceof DogForm);
        Phone.submit(id, "wrong");
        Phone.awaitAlert("您的ID或密码错误");
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        Phone.submit(id, password);
        GameCanvas list = Phone.canvas(7);
        assertEquals("Rex", ((DogRecord) ((Vector) Phone.get(GameCanvas.class, "dogList")).elementAt(0)).name);
        Phone.press(Phone.FIRE);
        assertEquals("设置成功", 1, Phone.get(list, "subState"));
        assertEquals(20, ScoreStore.getScore(13));
        assertEquals("Rex", ScoreStore.getName(36));
        assertEquals(1001, ScoreStore.getScore(38));

        ScoreStore.saveScore(13, 55, "str");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.enterPlace(4);
        Phone.choose(2);
        Phone.submit(id, password);
        Phone.canvas(7);
        Phone.press(Phone.DOWN, Phone.FIRE); // 创建新狗
        assertEquals("the dog on the phone stays", 55, ScoreStore.getScore(13));
    }
}
