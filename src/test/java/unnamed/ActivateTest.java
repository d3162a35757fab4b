/*
 * Checks activation at map place 2 against a server that is down and then one that is running. The
 * refused request shows 激活失败 and stores no id in slot 17. The reached server stores the id 10001
 * and a six-digit password in slots 17 and 18.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gameserver.GameServer;

public class ActivateTest {
    @Test
    public void activationFailsWithoutTheServerAndStoresTheNewAccountWithIt() throws Exception {
        // Starting a server on port 0 and stopping it at once leaves a port where nothing listens,
        // so the game's request is refused.
        GameServer down = GameServer.start(0);
        down.stop();
        System.setProperty("qdog.gateway", "localhost:" + down.port());
        Phone.start();
        Phone.toMap();
        Phone.enterPlace(2);
        Phone.press(Phone.FIRE);
        Phone.reached(1, 3, "激活失败");
        assertNull(ScoreStore.getName(17));

        GameServer server = GameServer.start(0);
        System.setProperty("qdog.gateway", "localhost:" + server.port());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.enterPlace(2);
        Phone.press(Phone.FIRE);
        Phone.reached(1, 2, "激活成功");
        String id = ScoreStore.getName(17), password = ScoreStore.getName(18);
        assertEquals("10001", id);
        assertTrue(password, password.matches("[0-9]{6}"));
        assertTrue(GameCanvas.hasAccount());
    }
}
