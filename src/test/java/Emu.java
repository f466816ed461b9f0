import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test driver: runs the MIDlet in MicroEmulator's headless host (once per test JVM), sends keys
 * the way the phone does and reads the game's state.
 */
final class Emu {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    private Emu() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static synchronized void start() {
        if (!started) {
            started = true;
            Thread t = new Thread(() -> Headless.main(new String[] {
                "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"}));
            t.setDaemon(true);
            t.start();
        }
        waitFor(() -> Engine.screen == Engine.MAIN, 20000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets the loop run a few frames. */
    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        frames(3);
    }

    static void keys(int... codes) {
        for (int c : codes) {
            key(c);
        }
    }

    static void frames(int n) {
        sleep(n * (long) BoardScreen.frameDelay + 20);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check holds; fails after timeout ms. */
    static void waitFor(Check c, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            try {
                if (c.ok()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    /** A whole frame of the current screen. */
    static Image screenshot() {
        GameState.dirty = true;
        Image img = Image.createImage(240, 320);
        display().paint(img.getGraphics());
        return img;
    }

    /** A private static field of BoardScreen. */
    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            Field f = BoardScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = BoardScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a private static method of BoardScreen; the argument types are those of the values (int, byte, short, boolean unboxed). */
    static Object call(String name, Object... args) {
        for (java.lang.reflect.Method m : BoardScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Leaves whatever screen is up for the main menu. */
    static void toMainMenu() {
        if (Engine.screen != Engine.MAIN) {
            key(SOFT_RIGHT);
        }
        waitFor(() -> Engine.screen == Engine.MAIN, 3000);
    }

    /** A static field of Engine. */
    static Object engine(String name) throws Exception {
        Field f = Engine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int engineInt(String name) throws Exception {
        return ((Number) engine(name)).intValue();
    }

    /** Moves the menu's selection with key to the Engine item of that constant name. */
    static void select(String item, int key) throws Exception {
        int want = engineInt(item);
        for (int n = 0; ((int[]) engine("items"))[engineInt("selected")] != want; n++) {
            if (n >= ((int[]) engine("items")).length) {
                throw new AssertionError(item + " is not in the menu");
            }
            int before = engineInt("selected");
            key(key);
            waitFor(() -> engineInt("selected") != before, 2000);
        }
    }

    /** Selects the Engine item of that constant name and presses Fire. */
    static void pick(String item) throws Exception {
        select(item, DOWN);
        key(FIRE);
    }

    /** From the main menu with New game selected: the first board, the video skipped, the first leader. */
    static void newCampaign() {
        keys(FIRE, FIRE);
        waitFor(() -> num("phase") == 9, 10000);
        frames(2);
        key(FIRE);
        waitFor(() -> num("phase") == 7, 10000);
        key(FIRE);
    }
}
