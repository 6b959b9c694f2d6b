// Stand-in for the Siemens phone API's media manager: MIDI only, played by javax.sound.midi.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;

public class Manager {
    /**
     * The type argument is ignored and every stream is parsed as MIDI.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, InvalidMidiDataException {
        return new Player(stream);
    }
}
