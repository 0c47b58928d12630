/*
 * Drives the game's menus through GameDriver and checks scene changes, menu selection, name entry,
 * the sound choice and the save data they leave. Each test builds a new in-memory emulator and a
 * driver whose constructor starts the game thread, which stop ends afterwards. Tests that restart
 * the game stop the old driver before replacing d, so the after method stops the newest one.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	GameDriver d;

	@Before
	public void start() {
		GameDriver.startEmulator("memory");
		d = new GameDriver();
	}

	@After
	public void stop() {
		d.stop();
	}

	@Test
	public void introTitleAndMainMenu() {
		// The game is in scene 1 as the constructor returns; scene 2 follows by itself and shows
		// the Start soft key.
		assertEquals(1, d.game.sceneId);
		d.until(2);
		d.frames(1);
		assertEquals("Start", d.game.softKeys.leftText);
		d.frames(2);
		d.go(3, GameDriver.FIRE);
		assertEquals("Play", d.game.texts[44].toString());
		assertEquals(0, d.game.menuSel);
		// UP from entry 0 wraps to entry 4, and DOWN from there wraps back to 0.
		d.tap(GameDriver.UP);
		assertEquals(4, d.game.menuSel);
		d.tap(GameDriver.DOWN);
		assertEquals(0, d.game.menuSel);
		d.tap(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		d.until(19);
		d.go(3, GameDriver.SOFT_RIGHT);
		d.tap(GameDriver.POUND);
		d.until(14);
	}

	@Test
	public void helpTopicsOpenScrollingPages() {
		d.toMainMenu();
		d.go(19, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		d.go(20, GameDriver.FIRE);
		int firstHeight = d.game.itemSize[1];
		assertTrue("page taller than the screen", d.game.itemSize[1] > 135);
		// DOWN is held for ten frames, not tapped, so the page scrolls far enough for the offset
		// to go below zero.
		d.game.keyPressed(GameDriver.DOWN);
		d.frames(10);
		d.game.keyReleased(GameDriver.DOWN);
		d.frames(5);
		assertTrue(d.game.scrollOffset < 0);
		d.tap(GameDriver.UP, GameDriver.UP);
		assertTrue(d.game.scrollTarget > d.game.scrollOffset - 20);
		d.go(19, GameDriver.SOFT_RIGHT);
		d.go(20, GameDriver.DOWN, GameDriver.FIRE);
		assertNotEquals("the other page", firstHeight, d.game.itemSize[1]);
		d.tap(GameDriver.POUND);
		d.until(19);
		d.tap(GameDriver.POUND);
		d.until(3);
	}

	@Test
	public void aboutEntriesOpenTheirPages() {
		d.toMainMenu();
		// Two UP taps from entry 0 wrap to 4 and then 3, which opens scene 15.
		d.go(15, GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
		d.go(16, GameDriver.FIRE);
		d.go(15, GameDriver.POUND);
		d.go(17, GameDriver.DOWN, GameDriver.FIRE);
		d.go(15, GameDriver.SOFT_RIGHT);
		d.tap(GameDriver.SOFT_RIGHT);
		d.until(3);
	}

	@Test
	public void soundChoiceIsStoredAndReadAtTheNextStart() throws Exception {
		d.toMainMenu();
		d.chooseSound(GameDriver.FIRE);
		assertEquals(0, d.game.soundSetting);
		// The choice is written as the first byte of record 1 in store S0.
		RecordStore store = RecordStore.openRecordStore("S0", false);
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();
		d.stop();
		d = new GameDriver();
		assertEquals(0, d.game.soundSetting);
	}

	@Test
	public void quitConfirmGoesBackOrEndsTheMidlet() throws Exception {
		d.toMainMenu();
		d.go(14, GameDriver.UP, GameDriver.FIRE);
		d.go(3, GameDriver.FIRE);
		assertEquals("the selection is kept", 4, d.game.menuSel);
		d.go(14, GameDriver.FIRE);
		// DOWN and FIRE in scene 14 end the MIDlet: the thread stops, the state is uninitialised
		// and the bridge no longer holds it.
		d.tap(GameDriver.DOWN, GameDriver.FIRE);
		d.midlet.gameThread.join(2000);
		assertFalse(d.midlet.gameThread.isAlive());
		assertEquals(GameMidlet.STATE_UNINITIALISED, d.midlet.state);
		assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	}

	@Test
	public void newGameEntersANameAndStartsProgress() throws Exception {
		d.toMainMenu();
		d.go(4, GameDriver.FIRE);
		d.go(11, GameDriver.FIRE);
		assertEquals("JAVA", d.game.nameBuf.toString());
		// Two presses of 5 turn J into K, UP after RIGHT turns A into B, and 9 after the next
		// RIGHT turns V into W, giving KBWA.
		d.quick('5', '5', GameDriver.RIGHT, GameDriver.UP, GameDriver.RIGHT, '9');
		assertEquals("KBWA", d.game.nameBuf.toString());
		d.quick(GameDriver.LEFT, GameDriver.LEFT, GameDriver.DOWN, GameDriver.STAR);
		d.until(12);
		assertEquals(57, d.game.subMenuId);
		assertEquals(9, d.game.portraitId);
		assertEquals("JBWA", new String(d.game.readPlayerName()));
		// Byte 124 is the one play sets to 1 to unlock level 0.
		assertEquals(1, d.game.readSaveByte(124));
		d.frames(15);
		d.tap(GameDriver.FIRE);
		d.until(8);
		d.stop();

		d = new GameDriver();
		d.toMainMenu();
		d.go(4, GameDriver.FIRE);
		d.go(5, GameDriver.DOWN, GameDriver.FIRE);
		d.go(11, GameDriver.FIRE);
		assertEquals("JBWA", d.game.nameBuf.toString());
		d.tap('2', GameDriver.POUND);
		d.until(4);
		assertEquals("ABWA", new String(d.game.readPlayerName()));
	}

	@Test
	public void continueOpensTheLevelSelect() {
		d.game.resetSaveFile();
		d.game.writeSaveInt(0, 321);
		d.toMainMenu();
		d.go(4, GameDriver.FIRE);
		assertEquals("continue is offered first", 1, d.game.menuSel);
		d.go(8, GameDriver.FIRE);
		assertEquals(0, d.game.subPage);
		// RIGHT on group page 0 moves level to 5, a locked group, so FIRE stays on page 0.
		d.tap(GameDriver.RIGHT);
		assertEquals(5, d.game.level);
		d.tap(GameDriver.FIRE);
		assertEquals("locked group", 0, d.game.subPage);
		d.tap(GameDriver.LEFT, GameDriver.FIRE);
		assertEquals(1, d.game.subPage);
		d.frames(15);
		d.tap(GameDriver.RIGHT);
		assertEquals(1, d.game.level);
		d.tap(GameDriver.FIRE);
		assertEquals("locked level", 8, d.game.sceneNext);
		d.tap(GameDriver.SOFT_RIGHT);
		assertEquals(0, d.game.subPage);
		d.frames(15);
		d.tap(GameDriver.SOFT_RIGHT);
		d.until(4);
	}

	@Test
	public void nameSoundAndProgressStayInTheFileRecordStore() throws Exception {
		d.stop();
		// The file store lives under the home folder; deleting it first keeps saves from earlier
		// runs out of this test.
		deleteAll(new java.io.File(System.getProperty("user.home"), ".microemulator"));
		GameDriver.startEmulator("file");
		d = new GameDriver();
		d.toMainMenu();
		d.chooseSound(GameDriver.FIRE);
		d.frames(15);
		d.go(4, GameDriver.UP, GameDriver.FIRE);
		d.go(11, GameDriver.FIRE);
		d.quick('7', GameDriver.FIRE);
		d.until(12);
		d.stop();

		GameDriver.startEmulator("file");
		d = new GameDriver();
		assertEquals(0, d.game.soundSetting);
		assertEquals("PAVA", new String(d.game.readPlayerName()));
		assertEquals(1, d.game.readSaveByte(124));
	}

	/**
	 * Deletes children before their folder, which deletes only when empty; listFiles returns null
	 * for a plain file, which ends the recursion.
	 */
	static void deleteAll(java.io.File file) {
		java.io.File[] children = file.listFiles();
		if (children != null) {
			for (java.io.File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
}
