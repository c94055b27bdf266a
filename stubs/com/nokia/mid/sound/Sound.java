package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound (a device API no registry serves): it plays nothing, but keeps
 * the state the device reports. A tune (Smart Messaging ringing tone, FORMAT_TONE) plays for its
 * length, read from its notes and tempo, times its loops.
 */
public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private static final int[] BPM = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
        160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};

    private final long length;
    private long endTime;
    private int gain;

    /**
     * The type is ignored: all data is timed as a ringing tone, whereas the device plays the given
     * format.
     */
    public Sound(byte[] data, int type) {
        length = toneLength(data);
    }

    public int getState() {
        return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }

    /**
     * Kept only; on the device the gain sets the volume.
     */
    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        endTime = System.currentTimeMillis() + length * loops;
    }

    public void stop() {
        endTime = 0;
    }

    /** Milliseconds the notes of a ringing tone last: each pattern's notes at its tempo, times its loops. */
    static long toneLength(byte[] data) {
        Bits in = new Bits(data);
        in.read(8 + 8 + 7 + 3); // command length, ringing tone programming, sound, song type
        in.read(in.read(4) * 8); // title
        int bpm = 63;
        long ms = 0;
        for (int p = in.read(8); --p >= 0;) {
            in.read(3 + 2); // pattern header, pattern id
            int loops = in.read(4) + 1;
            long patternMs = 0;
            for (int i = in.read(8); --i >= 0;) {
                switch (in.read(3)) {
                    case 1: // note: value, duration (full note >> n), duration specifier
                        in.read(4);
                        long note = (240000 / bpm) >> in.read(3);
                        int spec = in.read(2);
                        patternMs += spec == 1 ? note * 3 / 2 : spec == 2 ? note * 7 / 4 : spec == 3 ? note * 2 / 3 : note;
                        break;
                    case 4: // tempo
                        bpm = BPM[in.read(5)];
                        break;
                    case 5: // volume
                        in.read(4);
                        break;
                    default: // scale, style
                        in.read(2);
                        break;
                }
            }
            ms += patternMs * loops;
        }
        return ms;
    }

    /** Reads a byte array as a stream of big-endian bit fields. */
    private static final class Bits {
        private final byte[] data;
        private int pos;

        Bits(byte[] data) {
            this.data = data;
        }

        int read(int bits) {
            int value = 0;
            for (; bits > 0; bits--, pos++) {
                int b = pos >> 3 < data.length ? data[pos >> 3] >> (7 - (pos & 7)) & 1 : 0;
                value = value << 1 | b;
            }
            return value;
        }
    }
}
