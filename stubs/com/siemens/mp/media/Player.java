// Stand-in for the Siemens phone API's player: a javax.sound.midi Sequencer. Without a sound
// device realize throws MidiUnavailableException.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public class Player {
    private final Sequence sequence;
    private Sequencer sequencer;
    private int loopCount = 1;

    Player(InputStream stream) throws IOException, InvalidMidiDataException {
        sequence = MidiSystem.getSequence(stream);
    }

    // The number of times to play; -1 plays for ever.
    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void realize() throws MidiUnavailableException, InvalidMidiDataException {
        if (sequencer == null) {
            Sequencer s = MidiSystem.getSequencer();
            s.open();
            sequencer = s;
            sequencer.setSequence(sequence);
        }
    }

    /**
     * Does nothing here; start's realize does the loading.
     */
    public void prefetch() {
    }

    public void start() throws MidiUnavailableException, InvalidMidiDataException {
        realize();
        sequencer.setLoopCount(loopCount == -1 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
        sequencer.start();
    }

    public void stop() {
        if (sequencer != null) {
            sequencer.stop();
        }
    }

    public void deallocate() {
        // Only stops, keeping the sequencer open until close, whereas MMAPI's deallocate releases
        // the player's resources.
        stop();
    }

    public void close() {
        if (sequencer != null) {
            sequencer.close();
            sequencer = null;
        }
    }
}
