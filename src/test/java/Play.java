import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game in MicroEmulator's headless launcher on the project's device and JAD, and plays
 * it with the device's keys as a player would. The game keeps its state in statics, so each test
 * class runs in a JVM of its own (surefire forks per class).
 */
final class Play {
    /** Key codes the device sends (see stubs/device/device.xml). */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, BACK = -21, OK = -22;

    /**
     * Starts the MIDlet on the portal's first screen; the record stores live in memory, or in
     * files under user.home with rms "file".
     */
    static void start(String jad, String rms) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "-d", "device/device.xml",
                "--usesystemclassloader", "--rms", rms, "--propertiesjad", jad, "GloftASP6"});
        waitFor("the portal", new Check() {
            public boolean ok() {
                return current() instanceof javax.microedition.lcdui.Form;
            }
        }, 10000);
    }

    static void start(String jad) throws Exception {
        start(jad, "memory");
    }

    static void start() throws Exception {
        start("game.jad");
    }

    /** Chooses Play on the portal's screen and waits for the canvas. */
    static void portalPlay() throws Exception {
        button("SOFT2");
        waitFor("the canvas", new Check() {
            public boolean ok() {
                return current() instanceof Canvas;
            }
        }, 10000);
    }

    /** From the portal to the main menu: language, sound prompt, loading, title. */
    static void toMainMenu() throws Exception {
        portalPlay();
        waitState(59);
        key(FIRE);
        waitState(14);
        key(FIRE);
        waitState(15, 30000);
        key(FIRE);
        waitState(16);
    }

    /** From the main menu into the career (paid): name entry with the name A, then the hub. */
    static void toCareerHub() throws Exception {
        keys(DOWN, 2);
        key(FIRE);
        waitState(29);
        key(FIRE);
        keys(DOWN, 4);
        keys(RIGHT, 7);
        key(FIRE);
        waitState(30);
    }

    static Displayable current() {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Presses and releases a device button by name (SOFT1, SOFT2, UP, ...). */
    static void button(String name) throws Exception {
        Device d = DeviceFactory.getDevice();
        J2SEInputMethod im = (J2SEInputMethod) d.getInputMethod();
        for (int i = 0; i < d.getButtons().size(); i++) {
            J2SEButton b = (J2SEButton) d.getButtons().elementAt(i);
            if (b.getName().equals(name)) {
                im.buttonPressed(b, '\0');
                Thread.sleep(150);
                im.buttonReleased(b, '\0');
                Thread.sleep(250);
                return;
            }
        }
        fail("no button " + name);
    }

    /** Presses a key on the canvas for about two frames and releases it. */
    static void key(int code) throws Exception {
        hold(code, 150);
        Thread.sleep(250);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Puts a finger down on the canvas at x, y, or lifts it there. */
    static void touch(int x, int y, boolean down) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (down) {
            da.pointerPressed(x, y);
        } else {
            da.pointerReleased(x, y);
        }
    }

    static void hold(int code, long ms) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
        Thread.sleep(ms);
        da.keyReleased(code);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")");
            }
            Thread.sleep(50);
        }
    }

    static void waitState(final int state, long ms) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                return GameCanvas.currentState == state;
            }
        }, ms);
        Thread.sleep(200);
    }

    /** Presses a key every half second until the state is reached (screens that count up first). */
    static void pressUntil(int code, int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > end) {
                fail("timed out pressing toward state " + state + " (state " + GameCanvas.currentState + ")");
            }
            key(code);
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }

    static void waitState(int state) throws Exception {
        waitState(state, 10000);
    }

    /** A private static of the canvas, read by reflection. */
    static Object get(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void assertState(int state) {
        assertTrue("state " + GameCanvas.currentState + ", expected " + state, GameCanvas.currentState == state);
    }
}
