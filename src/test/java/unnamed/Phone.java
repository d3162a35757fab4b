package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts QDog.QDogMIDlet in MicroEmulator without a window, as the README starts it
 * in its window, and presses keys and commands on whatever the MIDlet displays.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final List<Throwable> crashes = new ArrayList<Throwable>();

    private Phone() {
    }

    /** Starts the MIDlet (its record store in memory) and waits for the start menu. */
    static void start() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Headless.main(new String[] {"--appclassloader", "system", "QDog.QDogMIDlet"});
        await("the start menu", () -> current() instanceof GameCanvas && GameCanvas.stage == 0);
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
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            done.await();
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
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + current());
            }
            SkillCanvas.sleep(20);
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
