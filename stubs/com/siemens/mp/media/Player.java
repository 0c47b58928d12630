/*
 * Stand-in for the Siemens handset's media player, firmware that no registry serves: only the
 * members the game calls, playing the song with javax.sound.midi.
 */
package com.siemens.mp.media;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public class Player {
	private final Sequence sequence;
	private Sequencer sequencer;
	private int loopCount = 1;

	Player(Sequence sequence) {
		this.sequence = sequence;
	}

	/**
	 * 1 plays the song once, n plays it n times, -1 repeats it until stopped.
	 */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	/**
	 * Goes on from where stop left the song; a song played to its end starts again.
	 */
	public synchronized void start() throws MidiUnavailableException, InvalidMidiDataException {
		if (sequencer == null) {
			Sequencer opened = openSequencer();
			opened.setSequence(sequence);
			sequencer = opened;
		}
		if (sequencer.isRunning()) {
			return;
		}
		if (sequencer.getTickPosition() >= sequence.getTickLength()) {
			sequencer.setTickPosition(0);
		}
		sequencer.setLoopCount(loopCount < 0 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
		sequencer.start();
	}

	public synchronized void stop() {
		if (sequencer != null) {
			sequencer.stop();
		}
	}

	/**
	 * Frees the sequencer; a later start opens a new one.
	 */
	public synchronized void deallocate() {
		if (sequencer != null) {
			sequencer.close();
			sequencer = null;
		}
	}

	/**
	 * Frees the player for good; the game makes a new one for the next song.
	 */
	public void close() {
		deallocate();
	}

	/**
	 * Without a sound output the synthesizer cannot open: the song then runs on a sequencer with
	 * no synthesizer attached.
	 */
	private static Sequencer openSequencer() throws MidiUnavailableException {
		try {
			Sequencer connected = MidiSystem.getSequencer(true);
			connected.open();
			return connected;
		} catch (MidiUnavailableException e) {
			Sequencer bare = MidiSystem.getSequencer(false);
			bare.open();
			return bare;
		}
	}
}
