/*
 * Starts the pet game, seeds persistent stats and best scores in ScoreStore when stored version
 * numbers differ from the built-in ones, plays MIDI music and performs the game's HTTP POST
 * requests. fetchResource is the entry point for requests. While no route is known, it runs this
 * object's run() on a worker thread, first over the gateway route and then over the direct route.
 * It busy-waits on workerDone while a one-second Timer acts as a one-minute watchdog. Whichever
 * route returns a stream is remembered in connectState, so later calls post synchronously on that
 * route. The caller, worker and watchdog coordinate only through the static flag and result
 * fields, and openBrowser hands two stored name slots to the platform browser.
 */
package QDog;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.ScoreStore;

/**
 * Single MIDlet that publishes itself in instance; most members are static so screens reach music,
 * exit and networking through the class.
 */
public class QDogMIDlet extends MIDlet implements Runnable {
    private boolean firstRun = true; // tracks first load to initialize stored defaults
    public static Image menuArrowImage;
    public static Image downArrowImage;
    public static QDogMIDlet instance;
    public static int dogType = 3; // starting dog type index
    public static int gameType = 9; // game data version
    public static Player player; // MIDI player instance
    public static boolean soundEnabled = true;
    public static long elapsedMillis; // millisecond counter for watchdog timer
    public static Timer timer; // watchdog timer for network requests
    public static InputStream result = null; // response of the last request
    public static InputStream httpResult = null; // result from gateway connection attempt
    public static InputStream directResult = null; // result from direct connection attempt
    public static int connectState = 0; // 0=unknown, 1=gateway, 2=direct
    public static int threadMode = 1; // worker thread mode (1=gateway, 2=direct)
    public static boolean requestDone = false; // flag: async request completed
    public static Thread worker = null; // background request thread
    public static String request = ""; // current HTTP POST request body
    public static boolean workerDone = false; // flag: worker thread finished

    /**
     * instance is set first because the Display lookups here, in exit, in fetchResource's workers
     * and in the menu screens all go through it.
     */
    public QDogMIDlet() {
        instance = this;

        // A failed image load is swallowed and leaves that field null.
        try {
            menuArrowImage = Image.createImage("/images/ui/menuarrow.png");
            downArrowImage = Image.createImage("/images/ui/downarrow.png");
        } catch (Exception ex) {
        }

        if (firstRun) {
            firstRun = false;
            // Slot 25 records which dog type the stored stats belong to; changing dogType makes
            // the next launch reset stats, skills and experience to the defaults below.
            int savedDogType = ScoreStore.getScore(25);
            // Reset the dog's stats when the stored dog type differs
            if (savedDogType != dogType) {
                ScoreStore.saveScore(25, dogType, "dogtype");
                // Base attributes start at 20, 15, 15 and 10, and their caps in slots 39-42 at
                // 200, 150, 150 and 100, ten times each base.
                ScoreStore.saveScore(13, 20, "str");
                ScoreStore.saveScore(14, 15, "val");
                ScoreStore.saveScore(15, 15, "dex");
                ScoreStore.saveScore(16, 10, "itl");
                ScoreStore.saveScore(36, 0, "");
                ScoreStore.saveScore(37, 0, "dogsex");
                ScoreStore.saveScore(38, 0, "dogid");
                ScoreStore.saveScore(8, 0, "skill0");
                ScoreStore.saveScore(9, 0, "skill1");
                ScoreStore.saveScore(10, 0, "skill2");
                ScoreStore.saveScore(11, 0, "skill3");
                ScoreStore.saveScore(12, 0, "skill4");
                ScoreStore.saveScore(26, 0, "exp0");
                ScoreStore.saveScore(27, 0, "exp1");
                ScoreStore.saveScore(28, 0, "exp2");
                ScoreStore.saveScore(29, 0, "exp3");
                ScoreStore.saveScore(30, 0, "exp4");
                ScoreStore.saveScore(31, 0, "exp0add");
                ScoreStore.saveScore(32, 0, "exp1add");
                ScoreStore.saveScore(33, 0, "exp2add");
                ScoreStore.saveScore(34, 0, "exp3add");
                ScoreStore.saveScore(35, 0, "exp4add");
                ScoreStore.saveScore(39, 200, "maxstr");
                ScoreStore.saveScore(40, 150, "maxval");
                ScoreStore.saveScore(41, 150, "maxdex");
                ScoreStore.saveScore(42, 100, "maxitl");
            }

            // Slot 43 versions the best-score slots 0-6, one per menu game index, so a changed
            // gameType clears every stored best score.
            int savedGameType = ScoreStore.getScore(43);
            if (savedGameType != gameType) {
                ScoreStore.saveScore(43, gameType, "gametype");
                ScoreStore.saveScore(0, 0, "game0");
                ScoreStore.saveScore(1, 0, "game1");
                ScoreStore.saveScore(2, 0, "game2");
                ScoreStore.saveScore(3, 0, "game3");
                ScoreStore.saveScore(4, 0, "game4");
                ScoreStore.saveScore(5, 0, "game5");
                ScoreStore.saveScore(6, 0, "game6");
            }

            // The first screen is shown only after both resets, so it reads the seeded values.
            Display.getDisplay(instance).setCurrent(GameCanvas.getInstance(8));
        }
    }

    /**
     * Replaces any current player, so at most one is held in player; a loop count of -1 repeats
     * the tune until closed. Nothing happens while sound is off, and any failure, such as a
     * missing resource, is swallowed and can leave player closed.
     */
    public final void playMidi(String midiPath, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        try {
            Object obj = null;
            InputStream midiStream = this.getClass().getResourceAsStream(midiPath);
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(midiStream, "audio/midi");
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception ex) {
        }
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    /**
     * Closing the player stops music on shutdown; the catch also covers player still being null
     * when nothing was ever played.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            player.close();
        } catch (Exception ex) {
        }
    }

    /**
     * destroyApp runs before notifyDestroyed so music is released before the platform tears the
     * MIDlet down.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Ticks once a second starting at zero, so the 60000 check is reached on the 61st tick, about
     * a minute after the worker starts. If the request is still unfinished then, it marks the
     * worker done and unregisters it so fetchResource stops waiting, and cancels itself.
     */
    private static void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        elapsedMillis = 0L;
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public final void run() {
                if (timer != null) {
                    if (elapsedMillis == 60000L && !requestDone) {
                        workerDone = true;
                        worker = null;
                        timer.cancel();
                    }
                    elapsedMillis += 1000L;
                }
            }
        };
        timer.scheduleAtFixedRate(task, 0L, 1000L);
    }

    /**
     * Returns the response stream, or null on failure; the body is passed to the worker through
     * the static request field because run() takes no arguments.
     */
    public static InputStream fetchResource(String postData) throws Exception {
        request = postData;
        result = null;
        httpResult = null;
        directResult = null;

        switch (connectState) {
            // Route unknown: the gateway is probed on a worker while the caller spins until
            // workerDone is set by the worker's end or by the watchdog, so each probe blocks for
            // at most about a minute.
            case 0:
                try {
                    requestDone = false;
                    workerDone = false;
                    threadMode = 1;
                    worker = new Thread(instance);
                    worker.start();
                    int count = 0;
                    while (!workerDone) {
                        count++;
                        System.out.println(count);
                    }
                } catch (Exception ex) {
                }
                // A non-null stream fixes the gateway route for all later calls.
                if (httpResult != null) {
                    connectState = 1;
                    return httpResult;
                } else {
                    try {
                        requestDone = false;
                        workerDone = false;
                        threadMode = 2;
                        worker = new Thread(instance);
                        worker.start();
                        int count = 0;
                        while (!workerDone) {
                            count++;
                            System.out.println(count);
                        }
                    } catch (Exception ex) {
                    }
                    if (directResult != null) {
                        connectState = 2;
                        return directResult;
                    } else {
                        // Neither route answered, so probing is kept for next time and result,
                        // cleared on entry, is returned, giving the caller null.
                        connectState = 0;
                        return result;
                    }
                }
            // Known route: post on the calling thread with no watchdog, and drop back to probing
            // next time if it fails.
            case 1:
                try {
                    result = postRequest(postData);
                } catch (Exception ex) {
                }
                if (result == null) connectState = 0;
                return result;
            case 2:
                try {
                    result = postRequestDirect(postData);
                } catch (Exception ex) {
                }
                if (result == null) connectState = 0;
                return result;
        }
        return result;
    }

    /**
     * Worker body for fetchResource: threadMode picks the route, and the stream lands in
     * httpResult or directResult for the waiting caller to read.
     */
    public final void run() {
        requestDone = false;
        workerDone = false;
        httpResult = null;
        directResult = null;

        try {
            // The timer starts before the blocking post so the one-minute limit covers connecting,
            // sending and opening the response.
            startTimer();
            switch (threadMode) {
                case 1:
                    httpResult = postRequest(request);
                    break;
                case 2:
                    directResult = postRequestDirect(request);
                    break;
            }
        } catch (Exception ex) {
        }

        // A worker that the watchdog gave up on leaves the flags and the timer to the one after it.
        if (worker == Thread.currentThread()) {
            workerDone = true;
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    // HTTP POST through the WAP gateway, naming the real host in X-Online-Host
    private static InputStream postRequest(String postData) throws Exception {
        // Any exception from open, write or openInputStream is swallowed and yields null, which
        // fetchResource treats as a failed route.
        InputStream responseStream = null;
        try {
            DataOutputStream dataOutput = null;
            String host = "www.petgame.example";
            // The setting qdog.gateway (host:port) points the gateway elsewhere, e.g. at a test server.
            String gateway = System.getProperty("qdog.gateway");
            // The third argument asks for timeout exceptions; the connection goes to the gateway
            // address while X-Online-Host carries the real server name.
            HttpConnection conn = (HttpConnection) Connector.open("http://" + (gateway != null ? gateway : "10.0.0.172:80") + "/" + "mobileserve/usermobile9.aspx", Connector.READ_WRITE, true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-Online-Host", host);
            conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Content-Language", "en-US");
            
            // Content-Length is the byte count of the body in the platform default encoding, the
            // same bytes that are written below.
            byte[] dataBytes = postData.getBytes();
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", Integer.toString(dataBytes.length));
            
            dataOutput = conn.openDataOutputStream();
            dataOutput.write(dataBytes, 0, dataBytes.length);
            
            responseStream = conn.openInputStream();
        } catch (Exception ex) {
        }
        // Only the thread still registered as worker reports completion, so a thread dropped by
        // the watchdog, or a synchronous call from fetchResource, leaves requestDone alone.
        if (worker == Thread.currentThread()) {
            requestDone = true;
        }
        return responseStream;
    }

    // HTTP POST straight to the server (no gateway)
    private static InputStream postRequestDirect(String postData) throws Exception {
        InputStream responseStream = null;
        try {
            DataOutputStream dataOutput = null;
            // Same request as postRequest but opened on the server's own address, with no timeout
            // flag and no X-Online-Host.
            HttpConnection conn = (HttpConnection) Connector.open("http://www.petgame.example/mobileserve/usermobile9.aspx", Connector.READ_WRITE);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Content-Language", "en-US");
            
            byte[] dataBytes = postData.getBytes();
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", Integer.toString(dataBytes.length));
            
            dataOutput = conn.openDataOutputStream();
            dataOutput.write(dataBytes, 0, dataBytes.length);
            
            responseStream = conn.openInputStream();
        } catch (Exception ex) {
        }
        if (worker == Thread.currentThread()) {
            requestDone = true;
        }
        return responseStream;
    }

    /**
     * Stops playing music, then asks the platform to open a web address carrying name slots 17 and
     * 18 as query values, each percent-encoded. platformRequest returns true when the MIDlet must
     * exit first; that value is only printed here, and a missing handler only prints its stack
     * trace.
     */
    public final void openBrowser() {
        try {
            if (player.getState() == Player.STARTED) {
                player.close();
            }
        } catch (Exception ex) {
        }
        String userName = ScoreStore.getName(17);
        String password = ScoreStore.getName(18);
        String url = "http" + "://" + "wap.petgame.example" + "/" + "default.aspx?moUser=" + encodeQuery(userName) + "&moPwd=" + encodeQuery(password);
        try {
            boolean mustExit = super.platformRequest(url);
            System.out.println(mustExit);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Percent-encodes all but ASCII letters and digits, so that a value keeps its place in a query.
    private static String encodeQuery(String value) {
        StringBuffer sb = new StringBuffer();
        try {
            // Works on UTF-8 bytes, so a character outside ASCII becomes one escape per byte; e.g.
            // a space gives %20, byte 0x0A gives %0a, and toHexString always yields lower-case
            // hex.
            byte[] bytes = value.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 255 maps the signed byte to 0-255, so bytes above 127 stay positive
                // and are escaped as two hex digits.
                char c = (char) (bytes[i] & 255);
                if (c < 128 && (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c))) {
                    sb.append(c);
                } else {
                    sb.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c));
                }
            }
        } catch (Exception ex) {
        }
        return sb.toString();
    }
}
