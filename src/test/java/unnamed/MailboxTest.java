/*
 * Checks the inbox against the server. An empty box shows 未发现新邮件. Mails from another player are
 * listed in pages with their subjects, and an opened mail shows its text in an alert. A stopped
 * server gives 连接错误 and a return to the post office menu. openMailbox is shared with
 * DeleteMailTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import gameserver.GameServer;

public class MailboxTest {
    static GameCanvas openMailbox() {
        Phone.choose(1); // 打开邮箱
        GameCanvas mail = Phone.canvas(6);
        // subState leaves 0 once the mail menu is up, so keys pressed after the return reach that
        // menu.
        Phone.await("the mail menu", () -> (Integer) Phone.get(mail, "subState") != 0);
        return mail;
    }

    @Test
    public void inboxListsTheServersMailsByPageAndOpensOne() throws Exception {
        GameServer server = Phone.startWithServer();
        Phone.postOffice();
        GameCanvas mail = openMailbox();
        Phone.press(Phone.FIRE); // 收件箱
        assertEquals("未发现新邮件", 3, Phone.get(mail, "subState"));

        String[] other = Phone.otherPlayer(1);
        for (int i = 1; i <= 6; i++) {
            Phone.mailFrom(other, "mail" + i);
        }
        // The mailbox is left and opened again so the inbox fetches the six new mails.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        mail = openMailbox();
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.get(mail, "subState"));
        assertEquals(6, Phone.get(mail, "mailCount"));
        StringBuffer subject = ((StringBuffer[]) Phone.get(mail, "mailSubjects"))[5];
        // The subject holds the UTF-8 bytes as ISO-8859-1 chars, so it is decoded again before
        // comparing it with 来自 and the sender's id.
        assertEquals("来自" + other[0], new String(subject.toString().getBytes("ISO-8859-1"), "UTF-8"));
        // Five DOWNs move from mail 1 to mail 6, which is on the second page.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN); // to the second page
        Phone.press(Phone.FIRE);
        Phone.await("the sixth mail", () -> Phone.current() instanceof Alert);
        assertEquals("mail6", ((Alert) Phone.current()).getString());

        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        server.stop();
        Phone.choose(1);
        GameCanvas failed = Phone.canvas(6);
        Phone.await("连接错误", () -> (Integer) Phone.get(failed, "subState") == 4);
        // With no key pressed after the error, the phone returns to the post office menu,
        // GameCanvas state 2.
        Phone.canvas(2);
    }
}
