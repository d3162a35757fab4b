package unnamed;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import QDog.QDogMIDlet;
import gameserver.GameServer;

/**
 * Test helper: starts QDog.QDogMIDlet in MicroEmulator without a window, as the README starts it
 * in its window, and presses keys and commands on whatever the MIDlet displays.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final List<Throwable> crashes = new ArrayList<Throwable>();
    static int serverPort;

    private Phone() {
    }

    /** Starts the MIDlet (its record store in memory) and waits for the start menu. */
    static void start() {
        if (System.getProperty("qdog.gateway") == null) {
            System.setProperty("qdog.gateway", "localhost:9"); // no server here: requests are refused at once
        }
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Headless.main(new String[] {"--appclassloader", "system", "QDog.QDogMIDlet"});
        await("the start menu, its music and its thread", () -> current() instanceof GameCanvas && GameCanvas.stage == 0
                && QDogMIDlet.player != null && sleeping(get(current(), "worker")));
    }

    /** Whether a canvas's worker thread has read its task and sleeps between frames. */
    static boolean sleeping(Object worker) {
        return worker != null && ((Thread) worker).getState() == Thread.State.TIMED_WAITING;
    }

    /** Starts the game server's stand-in, points the game's gateway setting at it, then the MIDlet. */
    static GameServer startWithServer() throws IOException {
        GameServer server = GameServer.start(0);
        serverPort = server.port();
        System.setProperty("qdog.gateway", "localhost:" + serverPort);
        start();
        return server;
    }

    static GameCanvas canvas(int stage) {
        await("GameCanvas state " + stage, () -> current() instanceof GameCanvas && GameCanvas.stage == stage);
        return (GameCanvas) current();
    }

    /** From the start menu, 进入地图. */
    static void toMap() {
        press(DOWN, FIRE);
        canvas(12);
    }

    /**
     * On the map, moves to a place and enters it, once the map takes keys again and its cloud
     * thread has read its task (a place sets the next task for the next thread).
     */
    static void enterPlace(int place) {
        Object clouds = get(canvas(12), "worker");
        while ((Integer) get(GameCanvas.class, "mainMenuIndex") != place) {
            press(UP);
        }
        await("the map to take keys", () -> SkillCanvas.mapReady && sleeping(clouds));
        press(FIRE);
    }

    /** Waits for a GameCanvas state's sub-state, once the canvas takes keys again (busy cleared). */
    static GameCanvas reached(int stage, int subState, String what) {
        await(what, () -> (Integer) get(canvas(stage), "subState") == subState && !(Boolean) get(canvas(stage), "busy"));
        return canvas(stage);
    }

    /** In the post office menu: 上传成绩, until 同步成功. */
    static GameCanvas upload() {
        choose(0);
        return reached(2, 2, "同步成功");
    }

    /** From the start menu: map place 2 -> 激活游戏, then back to the map. */
    static void activate() {
        toMap();
        enterPlace(2);
        press(FIRE);
        reached(1, 2, "激活成功");
        press(RIGHT_SOFT);
        canvas(12);
    }

    /** Waits for an alert whose text starts with these words. */
    static void awaitAlert(String start) {
        await(start, () -> current() instanceof Alert && ((Alert) current()).getString().startsWith(start));
    }

    /** Fills the displayed DogForm's text fields (null: left as it is) and presses its OK command. */
    static void submit(String input, String value) {
        await("a form done with its last request", () -> current() instanceof DogForm && (Boolean) get(current(), "idle"));
        if (input != null) {
            ((TextField) get(current(), "inputField")).setString(input);
        }
        if (value != null) {
            ((TextField) get(current(), "valueField")).setString(value);
        }
        command("okCommand");
    }

    /** Fills the naming form (DogForm type 3) that a first visit to the post office opens. */
    static void nameDog(String name, int sex) {
        await("the naming form", () -> current() instanceof DogForm);
        ((ChoiceGroup) get(current(), "genderChoice")).setSelectedIndex(sex, true);
        submit(name, null);
    }

    /** From the start menu: an account, then map place 4 and a named dog: the post office menu. */
    static GameCanvas postOffice() {
        activate();
        enterPlace(4);
        nameDog("Rex", 0);
        return canvas(2);
    }

    /** In the post office menu, chooses an item. */
    static void choose(int item) {
        while ((Integer) get(canvas(2), "cursor") != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Sends a request to the stand-in as another player's phone would, and returns the reply. */
    static String ask(String payload) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + serverPort + "/").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("param=" + payload).getBytes(StandardCharsets.ISO_8859_1));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Another player's upload of a dog ("new" for a new one). */
    static String uploadAs(String id, String password, String dog, int sex) throws IOException {
        return ask(DogForm.scramble("29|3|20|15|10|15" + "|0".repeat(16) + "|" + id + "|" + password + "|" + dog + "|")
                + "G^O^DBoG^O^D" + DogForm.scramble("|" + sex + "|4.3.9|300|200|120|180|0|0|0$"));
    }

    /** Another player's mail (its id and password first) to this phone's account. */
    static String mailFrom(String[] player, String text) throws IOException {
        return ask(DogForm.scramble("5|501|" + player[0] + "|" + player[1] + "|" + ScoreStore.getName(17) + "|")
                + "S^O^P" + text + "$");
    }

    /** Another player: a new account with one uploaded dog; its id, password and dog id. */
    static String[] otherPlayer(int sex) throws IOException {
        String[] account = ask(DogForm.scramble("2|1|new$")).split("[|$]");
        String reply = uploadAs(account[1], account[2], "new", sex);
        return new String[] {account[1], account[2], reply.split("\\^")[7]};
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            settle();
        }
    }

    /** Waits until the emulator's event queue has delivered what was posted before. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError("the emulator's event thread stopped; crashes: " + crashes);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Triggers the command that the displayed screen holds in the named field. */
    static void command(String field) {
        Displayable screen = current();
        display().commandAction((Command) get(screen, field), screen);
        settle();
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + current() + ", GameCanvas state " + GameCanvas.stage);
            }
            SkillCanvas.sleep(20);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            for (; type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
