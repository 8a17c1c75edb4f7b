/*
 * Runs the game for the tests. start() copies stdout and stderr into a buffer, collects emulator
 * log messages and uncaught exceptions, launches the headless emulator with the descriptor, and
 * polls until an SSF2 MIDlet with a canvas exists. Every read and write of game state then goes
 * through reflection on that canvas (get, getInt, read, set). Keys go through the emulator's
 * display access, with sleeps so that each press lands in a game frame. Waits poll against a
 * deadline and throw AssertionError on timeout, and problems() gathers what the tests assert to be
 * empty.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiSystem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Starts SSF2 in MicroEmulator without a display, as its host does, drives it with the game's
 * keys and reads the canvas state. One game per JVM: MicroEmulator keeps its MIDlet in static
 * state.
 */
final class GameDriver {
    /**
     * Key codes passed to keyPressed: the soft keys, select, clear and the four directions are
     * negative, while digit keys are passed as their chars, such as '6'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, CLEAR = -8;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Receives a copy of every byte written to System.out and System.err; problems() searches it.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Filled by the log appender with messages of ERROR level or above, and by the default
     * uncaught-exception handler.
     */
    private static final List<String> errors = new ArrayList<String>();
    /**
     * Every log message; both the appender and logged() lock it, because they run on different
     * threads.
     */
    private static final List<String> messages = new ArrayList<String>();

    /**
     * The MIDlet's canvas field; every get, read and set of game state starts from it.
     */
    private final Object canvas;

    private GameDriver(Object canvas) {
        this.canvas = canvas;
    }

    /**
     * Starts the MIDlet with the descriptor properties of a test resource or a project file; further
     * arguments go to MicroEmulator (e.g. "--resizableDevice", "176", "220").
     */
    static GameDriver start(String descriptor, String... emulatorArgs) throws Exception {
        // Both tees are installed before the emulator starts, so output is captured from its first
        // line; the true argument turns on autoflush.
        PrintStream both = new PrintStream(new TeeStream(System.out, output), true);
        System.setOut(both);
        System.setErr(new PrintStream(new TeeStream(System.err, output), true));
        Logger.addAppender(event -> {
            synchronized (messages) {
                messages.add(event.getMessage());
            }
            if (event.getLevel() >= LoggingEvent.ERROR) {
                errors.add(event.getMessage());
            }
        });
        // Exceptions that no handler catches on any thread are recorded with the thread's name, so
        // that problems() reports them.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(t.getName() + ": " + e));
        // A descriptor on the test classpath is used first; otherwise the name is taken as a path
        // relative to the working directory.
        java.net.URL resource = GameDriver.class.getResource("/" + descriptor);
        String jad = resource != null ? resource.getFile() : new java.io.File(descriptor).getAbsolutePath();
        // The first argument names the MIDlet class; --propertiesjad gives the descriptor whose
        // properties the MIDlet sees.
        List<String> args = new ArrayList<String>(java.util.Arrays.asList("SSF2", "--propertiesjad", jad));
        args.addAll(java.util.Arrays.asList(emulatorArgs));
        Headless.main(args.toArray(new String[0]));
        // Headless.main has returned by this point, and attach polls until the MIDlet is up.
        return attach(null);
    }

    /** Waits for a running SSF2 MIDlet other than the one given and returns a driver for its canvas. */
    private static GameDriver attach(Object previous) throws Exception {
        // Polls every 50 ms for up to 20 s. A MIDlet counts only if it is an SSF2 instance, is not
        // previous, and has its canvas field set, so the driver never gets a null canvas.
        long end = System.currentTimeMillis() + 20000;
        Object midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == previous
                || !midlet.getClass().getName().equals("SSF2") || read(midlet, "canvas") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        return new GameDriver(read(midlet, "canvas"));
    }

    /**
     * Starts the MIDlet again in the same emulator, as the host does at the next start of the
     * game: the record stores (kept in memory by the headless emulator) stay as they are. Call it
     * after the game has exited.
     */
    GameDriver restart() throws Exception {
        // Remembered so that attach waits for the new instance instead of returning this one
        // again.
        Object previous = MIDletBridge.getCurrentMIDlet();
        // The emulator's Common singleton is read from its static field instance, with access
        // checks lifted.
        Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((org.microemu.app.Common) instance.get(null)).initMIDlet(true);
        return attach(previous);
    }

    /** Turns the emulated screen to the given size and tells the MIDlet, as a host does. */
    void resize(int width, int height) throws InterruptedException {
        org.microemu.device.impl.DeviceDisplayImpl display = (org.microemu.device.impl.DeviceDisplayImpl)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Polls up to 100 times at 20 ms, about 2 s, for the canvas to be shown; after that the
        // resize goes ahead anyway.
        for (int i = 0; i < 100 && access.getCurrent() != canvas; i++) {
            Thread.sleep(20); // the host shows the canvas a little after starting the MIDlet
        }
        // The new rectangle is set before sizeChanged reports it, so the MIDlet sees the new size;
        // the waitFor confirms that screenWidth took the width.
        display.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, width, height));
        access.sizeChanged();
        waitFor("screenWidth", width, 2000);
    }

    /** Record 1 of a record store of the MIDlet, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        javax.microedition.rms.RecordStore rs;
        try {
            // Opened without creating it, so a missing store gives null rather than a new empty
            // store.
            rs = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return rs.getRecord(1);
        } finally {
            // The store is closed even when getRecord throws.
            rs.closeRecordStore();
        }
    }

    /** Whether the game loop still advances (it ends silently on an exception or on exit). */
    boolean looping() throws InterruptedException {
        // The loop counts as running only if loopFrames rises within 200 ms and running is true; a
        // stopped or stuck loop fails one of the two.
        int before = getInt("loopFrames");
        Thread.sleep(200);
        return Boolean.TRUE.equals(get("running")) && getInt("loopFrames") > before;
    }

    /** Whether the emulator logged a message containing the text. */
    static boolean logged(String text) {
        synchronized (messages) {
            for (String m : messages) {
                // Null messages are skipped.
                if (m != null && m.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Presses and releases a key, leaving the game a few frames for each. */
    void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(120);
        // The release is always sent, so no key is left held down for later steps.
        display.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** From the first screen to the main menu: the language so many rows down, music off, logo skipped. */
    void toMainMenu(int languageRows) throws InterruptedException {
        // Expects phase 4 and the language list (flags 99). After the language, DOWN on screen 42
        // picks the second answer (music off), and SELECT on screen 31 skips the logo.
        waitFor("phase", 4, 10000);
        waitFor("flags", 99, 5000);
        for (int i = 0; i < languageRows; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("flags", 42, 5000);
        press(DOWN);
        press(SELECT);
        waitFor("flags", 31, 5000);
        press(SELECT);
        waitFor("phase", 1, 10000);
        // A key pressed right after the menu loads can be lost, hence the pause before returning.
        settle();
    }

    /** Leaves the game the pause it takes after loading a screen (a key pressed meanwhile can be lost). */
    static void settle() throws InterruptedException {
        Thread.sleep(700);
    }

    /** Entry `entry` of menu page `page` (a SlotEntry: text, target, count, value). */
    Object menuEntry(int page, int entry) {
        // menus is reached through java.lang.reflect.Array, so the game's element type need not be
        // known here.
        Object slot = java.lang.reflect.Array.get(get("menus"), page);
        return java.lang.reflect.Array.get(read(slot, "entries"), entry);
    }

    /** Waits until the pixel of the canvas's off-screen buffer has the colour (0xRRGGBB); fails after the timeout. */
    void waitForPixel(int x, int y, int rgb, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        int[] px = new int[1];
        do {
            try {
                ((javax.microedition.lcdui.Image) get("offscreenBuffer")).getRGB(px, 0, 1, x, y, 1, 1);
                if ((px[0] & 0xffffff) == rgb) {
                    return;
                }
            } catch (IllegalArgumentException e) {
                px[0] = -1; // the buffer is not (yet) that large
            }
            // Checks every 10 ms; a failure after the buffer stayed too small reports ffffff,
            // since -1 & 0xffffff is 0xffffff.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("pixel " + x + "," + y + " is " + Integer.toHexString(px[0] & 0xffffff));
    }

    /** A field of the canvas, read by name. */
    Object get(String field) {
        return read(canvas, field);
    }

    int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    /** Waits until the named int field of the canvas holds the value; fails after the timeout. */
    void waitFor(String field, int value, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The field is read again on each pass, and once more for the failure message.
        while (getInt(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + getInt(field) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /**
     * From the first screen: takes the first language, answers the sound question with its first
     * choice (music on) and skips the logo.
     */
    void throughLogo() throws InterruptedException {
        // A press counts only once no screen change is queued, so each screen's SELECT waits for
        // pendingPhase 5 first.
        for (int screen : new int[] {99, 42, 31}) {
            waitFor("flags", screen, 10000);
            waitFor("pendingPhase", 5, 10000);
            // A change of screen is queued in pendingPhase (5: none) within the frame of the key.
            pressUntil(SELECT, () -> getInt("flags") != screen || getInt("pendingPhase") != 5, 5000);
        }
        // Makes sure the change queued by the logo's SELECT has been applied before the caller
        // goes on.
        waitFor("pendingPhase", 5, 10000);
    }

    /**
     * From the main menu to a time-trial fight (Play, its item 1, the first fighter twice, and the
     * one-time hint when it comes): ends on the pre-fight screen (phase 2, flags 0x1007).
     */
    void toTimeTrialFight() throws InterruptedException {
        waitFor("phase", 1, 5000);
        // Each step presses until its effect shows: currentMenu 1 is the Play page, DOWN moves its
        // cursor to item 1, and SELECT either starts a delay (waitingForDelay) or goes straight to
        // phase 3.
        pressUntil(SELECT, () -> getInt("currentMenu") == 1, 5000);
        pressUntil(DOWN, () -> menuCursor(1) == 1, 5000);
        pressUntil(SELECT, () -> (Boolean) get("waitingForDelay") || getInt("phase") == 3, 5000);
        waitFor("phase", 3, 10000);
        waitFor("flags", 17, 10000);
        // flags 17 is the select screen; pressing until it changes picks the fighter, and the next
        // press confirms the fight or dismisses the hint (296).
        pressUntil(SELECT, () -> getInt("flags") != 17, 5000);
        waitUntil("the fight or its hint", () -> getInt("pendingPhase") == 2 || getInt("flags") == 296, 10000);
        pressUntil(SELECT, () -> getInt("pendingPhase") == 2 || getInt("phase") == 2, 5000);
        waitFor("phase", 2, 20000);
        waitFor("flags", 0x1007, 5000);
    }

    /** The cursor of a menu page (menus[page].cursor). */
    int menuCursor(int page) {
        // cursor is an int field, so it comes back boxed as an Integer.
        return (Integer) read(Array.get(get("menus"), page), "cursor");
    }

    /** The value of a menu item (menus[page].entries[item].value); options page 2, item 2 is music (0 on). */
    int menuValue(int page, int item) {
        // value is a byte field, so it comes back as a Byte and widens to int.
        return (Byte) read(menuEntry(page, item), "value");
    }

    /** The playing time of a music track, /01/<track>.mid, in milliseconds. */
    static long trackMillis(String track) throws Exception {
        // The sequence length is in microseconds; dividing by 1000 gives milliseconds, so
        // 90,000,000 µs becomes 90,000 ms.
        return MidiSystem.getSequence(GameDriver.class.getResource("/01/" + track + ".mid")).getMicrosecondLength() / 1000;
    }

    /** Presses the key until the condition holds (a press that comes between two frames can be lost). */
    void pressUntil(int keyCode, BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each press, so no key is sent if it already holds; each
        // press takes about 240 ms.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key " + keyCode + " had no effect");
            }
            press(keyCode);
        }
    }

    /** Waits until the condition holds; fails after the timeout. */
    static void waitUntil(String what, BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** True once the game has ended its loop and the MIDlet is gone. */
    boolean exited() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Both must hold: running is false, and the current MIDlet is absent or is not an SSF2
        // instance.
        return !((Boolean) get("running")) && (midlet == null || !midlet.getClass().getName().equals("SSF2"));
    }

    /** flags of a running fight round. */
    static final int FIGHT = 0x481;

    /** Holds a key down for the given time (fights read held keys), then releases it. */
    void hold(int keyCode, long ms) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Unlike press, the key stays down for the whole time; the 60 ms after the release lets
        // the game see it.
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** On the menu page shown, moves the cursor to the item and confirms it. */
    void choose(int item) throws InterruptedException {
        Object page = java.lang.reflect.Array.get(get("menus"), getInt("currentMenu"));
        // The page is read once, but its cursor is read again each pass; after 11 DOWN presses (i
        // from 0 to 10) without reaching the item, the method fails.
        for (int i = 0; ((Number) read(page, "cursor")).intValue() != item; i++) {
            if (i > 10) {
                throw new AssertionError("no item " + item + " on menu page " + getInt("currentMenu"));
            }
            press(DOWN);
        }
        press(SELECT);
    }

    /** Goes back to the first menu page. */
    void toFirstPage() throws InterruptedException {
        // At most four SOFT_RIGHT presses (i from 0 to 3) before it fails.
        for (int i = 0; getInt("currentMenu") != 0; i++) {
            if (i > 3) {
                throw new AssertionError("menu page " + getInt("currentMenu"));
            }
            press(SOFT_RIGHT);
        }
    }

    /** From the main menu: Play, Arcade, the new-game dialog, then the select screen. */
    void toSelect() throws InterruptedException {
        // Play is item 0 of the first page and Arcade is item 0 of the next. The new-game dialog
        // appears as flags 26 or 36 and is confirmed with SELECT; flags 17 is the select screen.
        toFirstPage();
        choose(0);
        choose(0);
        waitUntil(() -> getInt("flags") == 26 || getInt("flags") == 36, 5000, "new-game dialog");
        press(SELECT);
        waitFor("flags", 17, 10000);
    }

    /** Waits for the fight screen, confirming the pre-fight dialog of the map on the way. */
    void toFight() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (getInt("phase") != 2) {
            // The pre-fight dialog of the map is phase 3 with flags 296; any other state is only
            // polled every 50 ms, for up to 30 s.
            if (getInt("phase") == 3 && getInt("flags") == 296) {
                press(SELECT);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no fight screen, flags " + getInt("flags"));
            }
            Thread.sleep(50);
        }
    }

    /** Waits for the next fight round to run. */
    void waitFight() throws InterruptedException {
        toFight();
        // toFight only ensures phase 2; waiting for FIGHT makes sure the round itself is running.
        waitUntil(() -> getInt("phase") == 2 && getInt("flags") == FIGHT, 30000, "fight round");
    }

    /** Player 1 walks at the opponent and punches until the condition holds. */
    void attack(BooleanSupplier until, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("attack timed out, flags " + getInt("flags"));
            }
            // Facing 0 walks with key 6 and any other value with key 4, each held 100 ms; key 7
            // then punches. The condition is checked before each step.
            hold(getInt("player1", "facing") == 0 ? '6' : '4', 100);
            press('7');
        }
    }

    void waitUntil(BooleanSupplier condition, long timeoutMs, String what) throws InterruptedException {
        // The timeout message also gives the flags read when the wait began; the argument order
        // differs from the static overload.
        waitUntil(what + " (flags " + getInt("flags") + " when the wait began)", condition, timeoutMs);
    }

    /** A field of an object field of the canvas, e.g. get("player1", "health"). */
    Object get(String object, String field) {
        return read(get(object), field);
    }

    int getInt(String object, String field) {
        return ((Number) get(object, field)).intValue();
    }

    /** Sets a field by reflection: only to reach a state that keys would take minutes to reach. */
    void set(String object, String field, Object value) throws ReflectiveOperationException {
        // A null object name means the field belongs to the canvas itself.
        Object target = object == null ? canvas : get(object);
        Field f = null;
        // Walks up from the target's class until some class declares the field.
        for (Class<?> c = target.getClass(); f == null; c = c.getSuperclass()) {
            try {
                f = c.getDeclaredField(field);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        f.setAccessible(true);
        // Field.set unwraps the boxed value and widens it where needed; for example, the Integer
        // 10 sets the int health.
        f.set(target, value);
    }

    /** What the game and the emulator logged as warnings, errors and uncaught exceptions. */
    static List<String> problems() {
        // Starts with the recorded errors, then adds every output line containing Exception or
        // Error, so stack-trace lines count too.
        List<String> found = new ArrayList<String>(errors);
        for (String line : output.toString().split("\n")) {
            if (line.contains("Exception") || line.contains("Error")) {
                found.add(line);
            }
        }
        return found;
    }

    static Object read(Object target, String name) {
        // Searches the class and then each superclass, so private fields declared in a superclass
        // are found too; setAccessible lifts the access checks.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // An access failure is wrapped unchecked, so callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
        // No class in the chain declares the name.
        throw new IllegalArgumentException("no field " + name);
    }

    /**
     * Writes every byte to both streams in order. Its methods are synchronized, so one call's
     * bytes are never split by a write from another thread.
     */
    private static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
