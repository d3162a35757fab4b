/*
 * Drives the breeding house at map place 5 as the applying side. Before an upload it shows state
 * 9. An application is then refused for an unknown dog and an unsuitable one, accepted for another
 * player's dog, cancelled, and made again. Once that player answers through the server, the puppy
 * is adopted into the ScoreStore slots. breedingHouse and upload are shared with
 * BreedingAnswerTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class BreedingTest {
    /**
     * Enters place 5 and returns the DogAdoptionCanvas once its private state field holds the
     * value asked for: 9 before an upload, 1 for applying, 6 for a puppy to adopt.
     */
    static DogAdoptionCanvas breedingHouse(int state) {
        Phone.enterPlace(5);
        Phone.await("breeding state " + state, () -> Phone.current() instanceof DogAdoptionCanvas
                && (Integer) Phone.get(Phone.current(), "state") == state);
        return (DogAdoptionCanvas) Phone.current();
    }

    /**
     * Uploads from the post office (place 4), then leaves with two RIGHT_SOFTs back to the map,
     * where enterPlace waits.
     */
    static void upload() {
        Phone.enterPlace(4);
        Phone.upload();
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    }

    /**
     * Submits the dog id with the value field left as it is, then waits for an alert starting with
     * the expected answer.
     */
    private static void apply(String dog, String answer) {
        Phone.submit(dog, null);
        Phone.awaitAlert(answer);
    }

    @Test
    public void applyCancelApplyAgainAndAdoptThePuppy() throws Exception {
        Phone.startWithServer();
        Phone.postOffice();
        Phone.press(Phone.RIGHT_SOFT);
        breedingHouse(9); // 狗年龄太小: not uploaded yet
        Phone.press(Phone.RIGHT_SOFT);
        upload();
        String[] other = Phone.otherPlayer(1);

        breedingHouse(1);
        Phone.press(Phone.FIRE); // 申请育婴
        Phone.await("the application form", () -> Phone.current() instanceof DogForm);
        Phone.command("okCommand");
        assertTrue("an empty id does nothing", Phone.current() instanceof DogForm);
        apply("9999", "对方狗不存在");
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        apply("1001", "对方狗不符合条件");
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        // A successful application names the chosen dog: 已向狗 followed by its id.
        apply(other[2], "已向狗" + other[2] + "提交申请");
        Phone.canvas(12);

        DogAdoptionCanvas house = breedingHouse(1);
        assertEquals(other[2], ((StringBuffer[]) Phone.get(house, "fields"))[1].toString());
        Phone.press(Phone.DOWN, Phone.FIRE); // 取消
        Phone.canvas(12);
        assertEquals("", ((StringBuffer[]) Phone.get(breedingHouse(1), "fields"))[1].toString());

        Phone.press(Phone.FIRE);
        apply(other[2], "已向狗");
        Phone.canvas(12);
        // The other player's scrambled request, answered with |1 by the server, lets the house
        // move on to state 6, 领养小狗.
        assertEquals("|1", Phone.ask(DogForm.scramble("5|10|" + other[0] + "|" + other[1] + "|1001|" + other[2] + "$")));
        breedingHouse(6); // 领养小狗
        Phone.press(Phone.FIRE);
        Phone.canvas(12);
        // the puppy's bases (str, val, dex, itl) are the means of its parents' (20,15,15,10) and (30,18,20,12)
        assertEquals(25, ScoreStore.getScore(13));
        // Halves are dropped: (15 + 18) / 2 = 16.5 gives 16, and (15 + 20) / 2 = 17.5 gives 17.
        assertEquals(16, ScoreStore.getScore(14));
        assertEquals(17, ScoreStore.getScore(15));
        assertEquals(11, ScoreStore.getScore(16));
        assertEquals(250, ScoreStore.getScore(39));
        assertEquals(110, ScoreStore.getScore(42));
        assertEquals("a dog still to be named", 0, ScoreStore.getScore(36));
        assertEquals(0, ScoreStore.getScore(38));
    }
}
