/*
 * Walks the start menu. Turning sound off should clear soundEnabled and close the current Player;
 * turning it on should make a new Player that is not closed. Help and about both show state 9,
 * with creditsPage 0 and 1. The last entry ends the MIDlet with no crashes recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import QDog.QDogMIDlet;

public class StartMenuTest {
    @Test
    public void soundHelpAboutAndExit() {
        Phone.start();
        GameCanvas menu = Phone.canvas(0);
        // Kept so the test can check that the old Player is closed and replaced rather than
        // restarted.
        Player music = QDogMIDlet.player;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // 关闭声音
        assertFalse(QDogMIDlet.soundEnabled);
        assertEquals(Player.CLOSED, music.getState());
        Phone.press(Phone.FIRE); // 开启声音
        assertTrue(QDogMIDlet.soundEnabled);
        assertNotSame(music, QDogMIDlet.player);
        assertNotEquals(Player.CLOSED, QDogMIDlet.player.getState());

        Phone.press(Phone.DOWN, Phone.FIRE); // 游戏帮助
        Phone.canvas(9);
        assertEquals(0, menu.creditsPage);
        int top = (Integer) Phone.get(menu, "menuY");
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Each DOWN on the help page is expected to move menuY up by 30, and each UP to move it
        // back by 30.
        assertEquals(top - 60, Phone.get(menu, "menuY"));
        Phone.press(Phone.UP);
        assertEquals(top - 30, Phone.get(menu, "menuY"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.canvas(0);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // 关于游戏
        Phone.canvas(9);
        assertEquals(1, menu.creditsPage);
        Phone.press(Phone.LEFT_SOFT);
        Phone.canvas(0);

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.display().keyPressed(Phone.FIRE); // 退出游戏: the display goes with the MIDlet
        Phone.await("the MIDlet to end", () -> QDogMIDlet.instance == null);
        assertTrue(Phone.crashes.toString(), Phone.crashes.isEmpty());
    }
}
