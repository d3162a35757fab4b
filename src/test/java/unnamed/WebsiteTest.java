/*
 * Wraps the emulator's MicroEmulator in a proxy that records each platformRequest URL and passes
 * every call on to the original. It then checks the URL built by entry 4, which carries the
 * account id from slot 17 and the password from slot 18, percent-encoded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class WebsiteTest {
    @Test
    public void enterWebsiteHandsTheAccountsUrlToTheHost() throws Exception {
        Phone.startWithServer();
        Phone.postOffice();
        List<String> requested = new ArrayList<String>();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requested.add((String) args[0]);
                    }
                    // Every call is still passed to the original host, so recording the URL does
                    // not stop the request itself.
                    return method.invoke(host, args);
                }));

        Phone.choose(4); // 进入网站
        assertEquals(1, requested.size());
        assertEquals("http://wap.petgame.example/default.aspx?moUser=" + ScoreStore.getName(17)
                + "&moPwd=" + ScoreStore.getName(18), requested.get(0));

        ScoreStore.saveScore(18, 1, "p&w d"); // a password as 取回小狗 stores what was typed
        Phone.choose(4);
        assertEquals("http://wap.petgame.example/default.aspx?moUser=" + ScoreStore.getName(17)
                + "&moPwd=p%26w%20d", requested.get(1));
    }
}
