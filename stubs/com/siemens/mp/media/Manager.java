/*
 * Stand-in for the Siemens handset's media manager, firmware that no registry serves: only the
 * member the game calls. javax.sound.midi parses the song.
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

public class Manager {

	/**
	 * Reads a whole Standard MIDI File; bytes that are not one throw, as on the handset.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException {
		try {
			return new Player(MidiSystem.getSequence(stream));
		} catch (InvalidMidiDataException e) {
			throw new IOException("not a MIDI file: " + e.getMessage());
		}
	}
}
