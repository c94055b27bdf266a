import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Static helpers for sound playback, key input and record storage; all state is class-wide and
 * shared by every caller.
 */
public final class GameSystem {

    private static Sound[] sounds;
    /**
     * -1 means no sound has been started, or the last one was stopped while playing.
     */
    private static int currentSound = -1;
    private static int volume = 80;
    private static final boolean muted;
    private static final int[] keyCodes;
    private static int[] keyStates;
    private static int queueHead;
    private static int queueTail;
    private static final int[] keyQueue;

    static {
        // Turn the backlight on at full level:
        DeviceControl.setLights(0, 100);
        muted = false;
        // Position in this table is the key index used by keyStates, keyQueue and isKeyDown().
        // 0x30 to 0x39 are the digit keys '0' to '9' at indexes 0 to 9, 0x2a is '*' at 16 and 0x23
        // is '#' at 17. There are 19 entries, matching keyStates.
        keyCodes = new int[]{0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, -1, -2, -3, -4, -6, -7, 0x2a, 0x23, -5};
        keyStates = new int[19];
        queueHead = 0;
        queueTail = 0;
        // Ring buffer. head == tail means empty, so at most 19 of its 20 slots hold pending keys.
        keyQueue = new int[20];
    }

    /**
     * Loads the sounds contained in the specified stream. The stream holds the 
     * sound count followed by (data length, byte data) pairs. Lengths are 
     * big endian 32-bit integers (like DataOutputStream.writeInt).
     */
    public static void loadSounds(DataInputStream in) {
        try {
            int len = in.readInt();
            sounds = new Sound[len];
            // Any read or Sound failure ends the loop silently, leaving the remaining slots null.
            for (int n = 0; n < len; n++) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                sounds[n] = new Sound(data, 1);
                // Release the sound data before collecting garbage:
                data = null;
                System.gc();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Plays a sound, stopping the one currently playing.
     * @param snd item index for a sound loaded with loadSounds()
     * @param loops number of repeats, values <= 0 loop
     */
    public static void playSound(int snd, int loops) {
        // Sound 2 is only interrupted by itself while it is playing:
        try {
            // Interrupting sound 2 is refused only while it is still in the playing state; once it
            // has finished, any sound may replace it.
            if (currentSound == 2 && sounds[currentSound].getState() == 0) {
                if (snd != 2) {
                    return;
                }
            }
            stopSound();
            // Only sounds below 8 play while muted:
            if (muted && snd >= 8) {
                return;
            }
            // Any non-positive count becomes Integer.MAX_VALUE, which in practice is an endless
            // loop.
            if (loops <= 0) {
                loops = Integer.MAX_VALUE;
            }
            currentSound = snd;
            sounds[currentSound].setGain(volume);
            sounds[currentSound].play(loops);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stopSound() {
        // currentSound is cleared only if the sound was still playing. A finished sound keeps its
        // index until the next playSound() overwrites it.
        if (currentSound >= 0) {
            // State 0 means the sound is playing:
            if (sounds[currentSound].getState() == 0) {
                sounds[currentSound].stop();
                currentSound = -1;
            }
        }
    }

    public static void ignoreKey(int key, int value) {
    }
    private static final String recordStoreName = "RS";

    /**
     * Loads a record from persistent storage.
     */
    public static byte[] loadRecord(int index) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Passing true creates the store if it does not exist.
            store = RecordStore.openRecordStore(recordStoreName, true);
            // Record ids start at 1:
            if (store.getNumRecords() > index) {
                // A zero-based index maps to a record id, e.g. index 0 reads record 1. Returns
                // null if the index is past the last record or on any failure.
                data = store.getRecord(index + 1);
            }
        } catch (Exception ignore) {
        }
        // The store is closed whether or not the read succeeded.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignore) {
            }
        }
        System.gc();
        return data;
    }

    /**
     * Saves a record to persistent storage.
     */
    public static boolean saveRecord(int index, byte[] data) {
        RecordStore store = null;
        boolean saved = false;
        try {
            // Replace the whole store with a single record:
            RecordStore.deleteRecordStore(recordStoreName);
            store = RecordStore.openRecordStore(recordStoreName, true);
            // A null array throws here. It is caught, and the method returns false.
            store.addRecord(data, 0, data.length);
            saved = true;
        } catch (Exception ignore) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignore) {
            }
        }
        System.gc();
        return saved;
    }

    private static int keyIndex(int key) {
        for (int n = keyCodes.length; --n >= 0;) {
            if (key == keyCodes[n]) {
                return n;
            }
        }
        // -66 is the "no such key" sentinel, shared with pollKey().
        return -66;
    }

    public static void pressKey(int key) {
        int index = keyIndex(key);
        // Unmapped key codes are ignored and neither queued nor marked down.
        if (index == -66) {
            return;
        }
        enqueueKey(index);
        keyStates[index] = 1;
    }

    public static void releaseKey(int key) {
        int index = keyIndex(key);
        if (index == -66) {
            return;
        }
        if (keyStates[index] > 0)
            keyStates[index] = 0;
    }

    private static void enqueueKey(int index) {
        keyQueue[queueTail++] = index;
        if (queueTail >= keyQueue.length) {
            queueTail = 0;
        }
        // When the buffer is full the oldest entry is dropped. After 20 presses with no polling,
        // the 19 newest remain.
        if (queueTail == queueHead) {
            queueHead++;
            if (queueHead >= keyQueue.length) {
                queueHead = 0;
            }
        }
    }

    /**
     * Takes a key index from 0 to 18, not a raw key code. Values outside that range throw.
     */
    public static boolean isKeyDown(int index) {
        return keyStates[index] > 0;
    }

    public static int pollKey() {
        if (queueHead == queueTail) {
            // Same -66 sentinel as keyIndex(), meaning the queue is empty.
            return -66;
        }
        int key = keyQueue[queueHead++];
        if (queueHead >= keyQueue.length) {
            queueHead = 0;
        }
        return key;
    }

    /**
     * Only the held-down states are cleared; queued presses stay pending.
     */
    public static void clearKeys() {
        for (int n = keyStates.length; --n >= 0;) {
            keyStates[n] = 0;
        }
    }

    public static void flushKeyQueue() {
        // Discards pending presses without touching held-down states.
        queueTail = queueHead;
    }
}
