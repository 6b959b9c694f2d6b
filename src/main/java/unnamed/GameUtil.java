/*
 * Static helpers shared by the scenes: resource loading, a pool of millisecond timers addressed by
 * index, random numbers, vibration, and MIDI music through one current player. A timer is used as
 * createTimer, then startTimer, then elapsedSince or waitUntil, and finally freeTimer. cacheMusic
 * copies a whole resource into memory so that playMusic can replay it from a byte array. Otherwise
 * playMusic streams the resource directly. The sound flag is checked before both caching and
 * playing, so it should be set first.
 */
package unnamed;

import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

public final class GameUtil {
    /**
     * Each entry is -1 while free, or else the start time in milliseconds of the timer with that
     * index; ten entries allow ten live timers at once.
     */
    private static long[] timers = {
       -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };


    private static Random random = new Random();
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    private static Player currentPlayer = null;


    /**
     * Parallel arrays: a name at index i pairs with the bytes at the same index, and a null name
     * marks a free slot.
     */
    private static String[] cachedNames = new String[32];
    private static byte[][] cachedData = new byte[32][];


    public static final DataInputStream openResource(String resourceName) {
        return new DataInputStream(
            AppControl.instance.getClass()
                .getResourceAsStream("/" + resourceName));
    }

  
    /**
     * Reserves the first free slot by writing 0, so the slot is taken even before startTimer;
     * returns -1 when all ten are in use.
     */
    public static final int createTimer() {
        for(int i = 0; i < timers.length; i++) {
            if(timers[i] == -1) {
                timers[i] = 0;
                return i;
            }
        }
        return -1;
    }

    public static final void freeTimer(int timerIndex) {
        timers[timerIndex] = -1;
    }

    public static final void startTimer(int timerIndex) {
        timers[timerIndex] = System.currentTimeMillis();
    }

    public static final long elapsedSince(int timerIndex) {
        return System.currentTimeMillis()-timers[timerIndex];
    }

    /**
     * Sleeps only for the rest of the interval; for example, with timeout 70 and 25 ms already
     * elapsed it sleeps 45, and once past 70 it returns at once.
     */
    public static final void waitUntil(int timerIndex, long timeout) {
        long remaining = timeout - elapsedSince(timerIndex);
        if(remaining > 0) sleep(remaining);
    }

    public static final void sleep(long duration) {
        try {
            Thread.sleep(duration);
        } catch(Exception e) {}
    }


    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final int randomRange(int min, int max) {
        // For example, min 3 and max 5: nextInt % 3 gives -2..2, abs gives 0..2, and adding 3
        // gives 3..5.
        return Math.abs(nextRandom()%((max-min)+1))+min;
    }


    public static final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static final void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }


    /**
     * Does nothing when sound is off, when all 32 slots are full, or when the resource is empty;
     * read errors are ignored and leave the slot free.
     */
    public static final void cacheMusic(String songFile) {
        if(!soundEnabled) return;

        int emptySlot = -1;
        for(int i = 0; i < cachedNames.length; i++) {
            if(cachedNames[i] == null) {
                emptySlot = i;
                break;
            }
        }
        if(emptySlot < 0) return;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataInputStream midiFile = openResource(songFile);
            int byteRead;
            while((byteRead = midiFile.read()) != -1)
                bos.write(byteRead);
            midiFile.close();

            if(bos.size() > 0) {
                cachedData[emptySlot] = bos.toByteArray();
                cachedNames[emptySlot] = songFile;
            }
            
        } catch(Exception e) {
            return;
        }
    }

    public static final void playMusic(String songFile, boolean loop) {
        if(!soundEnabled) return;

        // Stops the previous player first, so at most one player is held in currentPlayer.
        stopMusic();

        int cacheIndex = -1;
        for(int i = 0; i < cachedNames.length; i++) {
            // Free slots hold null, and equals(null) is false, so they never match.
            if(songFile.equals(cachedNames[i])) {
                cacheIndex = i;
                break;
            }
        }

        if(cacheIndex >= 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(cachedData[cacheIndex]);
            startPlayer(songFile, bais, loop);
        } else {
            startPlayer(songFile, openResource(songFile), loop);
        }
    }

    private static void startPlayer(String songFile, InputStream is, boolean loop) {
        try {
            currentPlayer = Manager.createPlayer(is, "audio/x-mid");
            // In MMAPI, a loop count of -1 repeats playback indefinitely.
            if(loop) currentPlayer.setLoopCount(-1);
            currentPlayer.realize();
            currentPlayer.prefetch();
            currentPlayer.start();
            
        } catch(Exception e) {
            
        }
    }

    public static final void stopMusic() {
        try {
            if(currentPlayer != null) {
                // Releases in MMAPI order: stop, deallocate, close. An exception in any step skips
                // the rest, including clearing the field.
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
            }
            
        } catch(Exception e) {
            
        }
    }


    public static final void vibrate(int duration) {
        if(vibrationEnabled)
            Vibrator.triggerVibrator(duration);
    }
}
