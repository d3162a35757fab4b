/*
 * Checks mail deletion on the server. Marked mails are sent as one operation, and a reopened inbox
 * lists only what is left. A full box of 20 can be marked and emptied at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeleteMailTest {
    @Test
    public void markedMailsAreDeletedOnTheServer() throws Exception {
        Phone.startWithServer();
        Phone.postOffice();
        String[] other = Phone.otherPlayer(1);
        for (String text : new String[] {"first", "second"}) {
            Phone.mailFrom(other, text);
        }
        GameCanvas mail = MailboxTest.openMailbox();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // 管理
        Phone.press(Phone.FIRE); // marks the first mail
        // Marking takes a mail off the list at once, before anything is sent: of 2 mails, 1 is
        // left.
        assertEquals(1, Phone.get(mail, "mailCount"));
        Phone.press(Phone.DOWN, Phone.FIRE); // 上传全部操作
        Phone.await("删除成功", () -> (Integer) Phone.get(mail, "subState") == 7);

        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        GameCanvas again = MailboxTest.openMailbox();
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(again, "mailCount"));
        // The unmarked mail now comes first in mailBodies.
        assertEquals("second", ((StringBuffer[]) Phone.get(again, "mailBodies"))[0].toString());

        for (int i = 0; i < 19; i++) { // a full box of 20, after one mail deleted before
            Phone.mailFrom(other, "more");
        }
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        GameCanvas full = MailboxTest.openMailbox();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // 管理
        // Marking removes the mail under the cursor, so FIRE on the same spot marks the next one.
        // Once all 20 are gone, the spot holds 上传全部操作, which the next FIRE sends without a DOWN.
        for (int i = 0; i < 20; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("all 20 marked", 0, Phone.get(full, "mailCount"));
        Phone.press(Phone.FIRE); // 上传全部操作
        Phone.await("删除成功", () -> (Integer) Phone.get(full, "subState") == 7);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        GameCanvas empty = MailboxTest.openMailbox();
        Phone.press(Phone.FIRE);
        assertEquals("未发现新邮件", 3, Phone.get(empty, "subState"));
    }
}
