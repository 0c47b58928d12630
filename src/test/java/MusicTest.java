import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.siemens.mp.media.Player;

public class MusicTest {
	GameDriver d;

	@Before
	public void start() {
		GameDriver.startEmulator("memory");
		GameCanvas.currentSong = -1;
		GameCanvas.player = null;
		d = new GameDriver();
	}

	@After
	public void stop() {
		d.stop();
	}

	/** The sequencer the handset's player runs, or null once freed. */
	static Sequencer sequencer(Player player) throws Exception {
		// A null field means deallocate has freed the player.
		Field field = Player.class.getDeclaredField("sequencer");
		field.setAccessible(true);
		return (Sequencer) field.get(player);
	}

	/** Fails unless the player is running the song read from that song's own file. */
	static void assertPlaying(int song) throws Exception {
		assertEquals(song, GameCanvas.currentSong);
		Sequencer sequencer = sequencer(GameCanvas.player);
		assertTrue(sequencer.isRunning());
		// Song numbers name the files, song 1 being /1.mid; tick length and first-track event
		// count must match.
		Sequence file = MidiSystem.getSequence(MusicTest.class.getResourceAsStream("/" + song + ".mid"));
		assertEquals(file.getTickLength(), sequencer.getSequence().getTickLength());
		assertEquals(file.getTracks()[0].size(), sequencer.getSequence().getTracks()[0].size());
	}

	@Test
	public void titleSongPlaysUntilTheMenuOpens() throws Exception {
		d.until(2);
		d.frames(1);
		assertPlaying(1);
		Player title = GameCanvas.player;
		d.tap(GameDriver.FIRE);
		d.until(3);
		assertNull(sequencer(title));
	}

	@Test
	public void aNewSongFreesThePlayerOfTheOneBefore() throws Exception {
		d.play(0);
		d.teleport(352, PlayTest.GROUND);
		d.frames(3);
		Player kill = GameCanvas.player;
		// Moving to x 56 brings a dialog with song 3, which must have freed the player started at
		// x 352.
		d.teleport(56, PlayTest.GROUND);
		d.until(10);
		assertPlaying(3);
		assertNull(sequencer(kill));
	}

	@Test
	public void soundOffStartsNoSongAndOnBringsThemBack() throws Exception {
		d.toMainMenu();
		d.chooseSound(GameDriver.FIRE);
		d.stop();
		// Cleared again before the restart, as start does.
		GameCanvas.currentSong = -1;
		GameCanvas.player = null;

		d = new GameDriver();
		d.until(2);
		d.frames(5);
		assertNull(GameCanvas.player);
		d.go(3, GameDriver.FIRE);
		d.chooseSound(GameDriver.DOWN, GameDriver.FIRE);
		assertEquals(1, d.game.soundSetting);
		d.stop();

		d = new GameDriver();
		d.until(2);
		d.frames(1);
		assertPlaying(1);
	}
}
