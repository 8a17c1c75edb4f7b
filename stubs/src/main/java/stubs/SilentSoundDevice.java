/*
 * Stand-in for a missing sound device (stubs/, not part of the game).
 *
 * A Java Sound mixer provider, registered in META-INF/services, whose one mixer offers
 * SourceDataLines for integer PCM at any rate. A line takes the audio written to it at its
 * playback rate, as sound hardware would (write() blocks while the line's buffer is full and the
 * buffer empties at the frame rate while the line runs), and discards it. With it on the class
 * path, Java's own MIDI synthesizer and sequencer open on a machine without sound hardware, so
 * MicroEmulator's MIDI player plays the game's music silently, in real time, and reports the end
 * of each track as it would with sound.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentSoundDevice extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent sound device", "stubs",
            "Plays audio at its rate and discards it", "1.0") {
    };

    private static final SilentMixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** Integer PCM, 8 to 32 bits, 1 or 2 channels, any rate. */
    static final DataLine.Info LINE_INFO;

    static {
        List<AudioFormat> formats = new ArrayList<AudioFormat>();
        int any = AudioSystem.NOT_SPECIFIED;
        for (AudioFormat.Encoding encoding : new AudioFormat.Encoding[] {
                AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED}) {
            for (int bits = 8; bits <= 32; bits += 8) {
                for (int channels = 1; channels <= 2; channels++) {
                    int frameSize = bits / 8 * channels;
                    formats.add(new AudioFormat(encoding, any, bits, channels, frameSize, any, false));
                    formats.add(new AudioFormat(encoding, any, bits, channels, frameSize, any, true));
                }
            }
        }
        LINE_INFO = new DataLine.Info(SourceDataLine.class, formats.toArray(new AudioFormat[0]), any, any);
    }

    /** Base of the mixer and its lines: open state and listeners. */
    abstract static class BaseLine implements Line {
        private final List<LineListener> listeners = new ArrayList<LineListener>();
        volatile boolean open;

        void fire(LineEvent.Type type, long position) {
            List<LineListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<LineListener>(listeners);
            }
            for (LineListener l : copy) {
                l.update(new LineEvent(this, type, position));
            }
        }

        @Override
        public void open() throws LineUnavailableException {
            if (!open) {
                open = true;
                fire(LineEvent.Type.OPEN, 0);
            }
        }

        @Override
        public void close() {
            if (open) {
                open = false;
                fire(LineEvent.Type.CLOSE, 0);
            }
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("unsupported control type: " + control);
        }

        @Override
        public void addLineListener(LineListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeLineListener(LineListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    static final class SilentMixer extends BaseLine implements Mixer {
        private final List<SilentLine> lines = new ArrayList<SilentLine>();

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info != null && info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("unsupported line: " + info);
            }
            AudioFormat format = null;
            if (info instanceof DataLine.Info) {
                for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                    if (f.getSampleRate() != AudioSystem.NOT_SPECIFIED) {
                        format = f;
                        break;
                    }
                }
            }
            SilentLine line = new SilentLine(this, format);
            synchronized (lines) {
                lines.add(line);
            }
            return line;
        }

        void closed(SilentLine line) {
            synchronized (lines) {
                lines.remove(line);
            }
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            synchronized (lines) {
                List<Line> open = new ArrayList<Line>();
                for (SilentLine l : lines) {
                    if (l.isOpen()) {
                        open.add(l);
                    }
                }
                return open.toArray(new Line[0]);
            }
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("synchronization is not supported");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("synchronization is not supported");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /**
     * A line that plays silently: its buffer empties at the frame rate while it runs, and write()
     * waits for room as it would on sound hardware.
     */
    static final class SilentLine extends BaseLine implements SourceDataLine {
        private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);

        private final SilentMixer mixer;
        private AudioFormat format;
        private int bufferSize;
        /** Frames written and frames played before the current run; both only grow. */
        private long written, playedBefore;
        /** System.nanoTime() when the current run began, or -1 while stopped. */
        private long runStart = -1;

        SilentLine(SilentMixer mixer, AudioFormat format) {
            this.mixer = mixer;
            this.format = format != null ? format : DEFAULT_FORMAT;
        }

        @Override
        public Line.Info getLineInfo() {
            return LINE_INFO;
        }

        @Override
        public void open() throws LineUnavailableException {
            open(format);
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!LINE_INFO.isFormatSupported(format) || format.getFrameRate() <= 0) {
                throw new IllegalArgumentException("unsupported format: " + format);
            }
            synchronized (this) {
                // An open line ignores a second open here, keeping its format and buffer size,
                // whereas SourceDataLine allows an IllegalStateException for that call.
                if (open) {
                    return;
                }
                this.format = format;
                int frameSize = format.getFrameSize();
                int size = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * frameSize;
                this.bufferSize = Math.max(frameSize, size - size % frameSize);
                written = 0;
                playedBefore = 0;
                runStart = -1;
            }
            super.open();
        }

        @Override
        public void close() {
            synchronized (this) {
                runStart = -1;
                notifyAll();
            }
            super.close();
            mixer.closed(this);
        }

        /** Frames played so far: the buffer's content drains at the frame rate while running. */
        private synchronized long played() {
            long p = playedBefore;
            if (runStart >= 0) {
                // Position comes from the wall clock, not from a device: at 44100 frames/s, half a
                // second of running adds 22050 frames, capped at the frames written.
                p += (long) ((System.nanoTime() - runStart) / 1e9 * format.getFrameRate());
            }
            return Math.min(p, written);
        }

        private long bufferFrames() {
            return bufferSize / format.getFrameSize();
        }

        @Override
        public int write(byte[] b, int off, int len) {
            int frameSize = format.getFrameSize();
            if (len % frameSize != 0) {
                throw new IllegalArgumentException("not a whole number of frames: " + len);
            }
            if (off < 0 || len < 0 || off + len > b.length) {
                throw new ArrayIndexOutOfBoundsException(off + len);
            }
            int done = 0;
            try {
                while (done < len) {
                    synchronized (this) {
                        if (!open) {
                            break;
                        }
                        // The bytes in b are never read, only counted as written frames, whereas a
                        // sound-card line sends them to its output.
                        long room = bufferFrames() - (written - played());
                        if (room > 0) {
                            long frames = Math.min(room, (len - done) / frameSize);
                            written += frames;
                            done += (int) frames * frameSize;
                            continue;
                        }
                        if (runStart < 0) {
                            // A stopped line with a full buffer blocks until it is started.
                            wait();
                            continue;
                        }
                    }
                    // Full: wait until some of the buffer has been played.
                    Thread.sleep(Math.max(1, (long) (bufferFrames() * 250 / format.getFrameRate())));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return done;
        }

        @Override
        public void drain() {
            try {
                // Here a stopped line returns at once even with data queued, whereas
                // DataLine.drain blocks on a stopped line until it runs and its queue empties.
                while (isOpen() && isRunning() && played() < written) {
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public synchronized void flush() {
            written = played();
            notifyAll();
        }

        @Override
        public void start() {
            synchronized (this) {
                if (!open || runStart >= 0) {
                    return;
                }
                runStart = System.nanoTime();
                notifyAll();
            }
            fire(LineEvent.Type.START, getLongFramePosition());
        }

        @Override
        public void stop() {
            synchronized (this) {
                if (runStart < 0) {
                    return;
                }
                playedBefore = played();
                runStart = -1;
                notifyAll();
            }
            fire(LineEvent.Type.STOP, getLongFramePosition());
        }

        @Override
        public synchronized boolean isRunning() {
            return open && runStart >= 0;
        }

        @Override
        public boolean isActive() {
            // Active here simply means started, even with an empty buffer, whereas DataLine
            // defines an active line as one engaged in actual I/O.
            return isRunning();
        }

        @Override
        public synchronized AudioFormat getFormat() {
            return format;
        }

        @Override
        public synchronized int getBufferSize() {
            return bufferSize;
        }

        @Override
        public synchronized int available() {
            return (int) (bufferFrames() - (written - played())) * format.getFrameSize();
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public long getLongFramePosition() {
            return played();
        }

        @Override
        public long getMicrosecondPosition() {
            return (long) (played() * 1e6 / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
