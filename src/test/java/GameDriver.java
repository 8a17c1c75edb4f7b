import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, CLEAR = -8;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static final List<String> errors = new ArrayList<String>();

    private final Object canvas;

    private GameDriver(Object canvas) {
        this.canvas = canvas;
    }

    /** Starts the MIDlet with the descriptor properties of a test resource or of a project file. */
    static GameDriver start(String descriptor) throws Exception {
        PrintStream both = new PrintStream(new TeeStream(System.out, output), true);
        System.setOut(both);
        System.setErr(new PrintStream(new TeeStream(System.err, output), true));
        Logger.addAppender(event -> {
            if (event.getLevel() >= LoggingEvent.ERROR) {
                errors.add(event.getMessage());
            }
        });
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(t.getName() + ": " + e));
        java.net.URL resource = GameDriver.class.getResource("/" + descriptor);
        String jad = resource != null ? resource.getFile() : new java.io.File(descriptor).getAbsolutePath();
        Headless.main(new String[] {"SSF2", "--propertiesjad", jad});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || read(MIDletBridge.getCurrentMIDlet(), "canvas") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        return new GameDriver(read(MIDletBridge.getCurrentMIDlet(), "canvas"));
    }

    /** Presses and releases a key, leaving the game a few frames for each. */
    void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(120);
        display.keyReleased(keyCode);
        Thread.sleep(120);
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
        while (getInt(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + getInt(field) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** What the game and the emulator logged as warnings, errors and uncaught exceptions. */
    static List<String> problems() {
        List<String> found = new ArrayList<String>(errors);
        for (String line : output.toString().split("\n")) {
            if (line.contains("Exception") || line.contains("Error")) {
                found.add(line);
            }
        }
        return found;
    }

    static Object read(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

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
