/*
 * Renames the dog through item 3 of the post office menu. An empty name, or one containing |, is
 * refused with a message written into the input field itself, and the stored name stays. A valid
 * name returns to the menu and replaces the name in slot 36.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ChangeNameTest {
    /**
     * The field is fetched before submitting, so its text can be read after the form has answered.
     */
    private static TextField rename(String name) {
        TextField field = (TextField) Phone.get(Phone.current(), "inputField");
        Phone.submit(name, null);
        return field;
    }

    @Test
    public void aValidNameIsStoredAndABadOneIsAnsweredInTheField() throws Exception {
        Phone.startWithServer();
        Phone.postOffice();
        Phone.choose(3); // 更改名字
        Phone.await("the rename form", () -> Phone.current() instanceof DogForm);
        assertEquals("名字不能为空", rename("").getString());
        assertEquals("名字不能含有无效符号", rename("a|b").getString());
        assertEquals("Rex", ScoreStore.getName(36));

        rename("Max");
        Phone.canvas(2);
        assertEquals("Max", ScoreStore.getName(36));
    }
}
