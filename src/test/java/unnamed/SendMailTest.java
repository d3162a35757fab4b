/*
 * Sends mail from the mailbox's second entry and reads it back. Empty text leaves the form shown,
 * and text with a null recipient returns to the mailbox. The unknown recipient 99999 raises the
 * alert 发送失败! and brings the form back. Mail to the account's own id, from slot 17, should then be
 * the only body in its mailbox.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class SendMailTest {
    @Test
    public void mailReachesTheRecipientsBoxAndAnUnknownRecipientFails() throws Exception {
        Phone.startWithServer();
        Phone.postOffice();
        GameCanvas mail = MailboxTest.openMailbox();
        Phone.press(Phone.DOWN, Phone.FIRE); // 发件箱
        Phone.await("the mail form", () -> Phone.current() instanceof DogForm);
        Phone.submit(null, "");
        assertTrue("empty text does nothing", Phone.current() instanceof DogForm);
        Phone.submit(null, "to the forum");
        Phone.await("sent", () -> Phone.current() == mail);

        Phone.press(Phone.FIRE);
        Phone.submit("99999", "lost");
        Phone.await("发送失败", () -> Phone.current() instanceof Alert
                && "发送失败!".equals(((Alert) Phone.current()).getString()));
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        Phone.await("the form again", () -> Phone.current() instanceof DogForm);
        Phone.submit(ScoreStore.getName(17), "hello dog");
        Phone.await("sent", () -> Phone.current() == mail);

        Phone.press(Phone.RIGHT_SOFT);
        MailboxTest.openMailbox();
        Phone.press(Phone.FIRE);
        // Only the mail addressed to slot 17's id is expected in this box, so the count is 1.
        assertEquals(1, Phone.get(Phone.current(), "mailCount"));
        assertEquals("hello dog", ((StringBuffer[]) Phone.get(Phone.current(), "mailBodies"))[0].toString());
    }
}
