/*
 * Checks the answering side of breeding. Another player, made on the server, applies to this
 * phone's uploaded dog. The breeding house shows the application, refuses it once and agrees the
 * second time. The applicant's status request then answers 1 and 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BreedingAnswerTest {
    @Test
    public void anApplicantIsRefusedThenAgreedTo() throws Exception {
        Phone.startWithServer();
        Phone.postOffice();
        Phone.press(Phone.RIGHT_SOFT);
        BreedingTest.upload();
        String[] other = Phone.otherPlayer(1);
        // The same scrambled application is sent before each answer. status is the applicant's own
        // upload, whose reply carries the breeding result.
        String applies = "4|11|" + other[0] + "|" + other[1] + "|1001|" + other[2] + "$";
        String status = DogForm.scramble("29|7" + "|0".repeat(20) + "|" + other[0] + "|" + other[1] + "|" + other[2] + "|")
                + "G^O^DBoG^O^D" + DogForm.scramble("|1|4.3.9|0|0|0|0|0|0|0$");
        assertEquals("|1", Phone.ask(DogForm.scramble(applies)));

        DogAdoptionCanvas house = BreedingTest.breedingHouse(1);
        assertEquals(other[2], ((StringBuffer[]) Phone.get(house, "fields"))[2].toString());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // 拒绝
        Phone.canvas(12);
        assertEquals("|1||$", Phone.ask(status));

        assertEquals("|1", Phone.ask(DogForm.scramble(applies)));
        BreedingTest.breedingHouse(1);
        Phone.press(Phone.DOWN, Phone.FIRE); // 同意
        Phone.canvas(12);
        assertEquals("a puppy waits for the applicant", "|2||$", Phone.ask(status));
    }
}
