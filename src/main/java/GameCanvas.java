/*
 * Runs a small MIDP platform game on one full-screen canvas, where run() asks for a repaint about
 * every 80 ms and paint() does both the logic and the drawing of each frame. paint() dispatches on
 * sceneId. Nonzero scenes are menus, text pages and dialogs whose items slide in and out, and
 * scene 0 is the game, driven by the phase field: phases 1 to 8 load actors, tiles and objects a
 * step per frame, 10 plays and 90 scores and frees the level. Key events become bit sets that are
 * kept both as held bits and in a 16-slot ring read once per frame. Progress lives in a 1781-byte
 * saveData array written back to a record store by flushSaveFile. The level is drawn from a
 * wrap-around tile buffer refreshed a row and a column at a time, and actors follow byte-coded
 * animation scripts plus a per-type update method.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run() is the frame thread and paint() mutates the game state, so most changes below happen
 * inside a paint call, while the key callbacks only touch the input fields.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	int frames = 0;
	SoftKeyBar softKeys;
	/**
	 * A raw key code to inject once; both input updaters replay it as a press followed by a
	 * release, then set it back to 0.
	 */
	public int pendingKey = 0;
	public long elapsed;
	/**
	 * Target frame period in milliseconds, set to 80 by run(); the loop waits for whatever part of
	 * it the repaint request did not use.
	 */
	public long frameDelay;
	public long frameStart;
	/**
	 * Id of the song loaded into player, -1 before any load; startSong reloads only when a
	 * different id is asked for, so replaying the current song reuses the player.
	 */
	static int currentSong = -1;
	public static Player player;
	/**
	 * Twelve-byte copy of the name record in DataOutputStream.writeUTF form: a two-byte length
	 * followed by the encoded characters, with any spare bytes after them.
	 */
	public byte[] nameBytes;
	/**
	 * Paint counter since the current scene began, 0 on a scene's first frame. clearKeyState also
	 * uses it as a loop counter and leaves it at 16, so paint sets it back to 0 right after
	 * calling that method on a scene change.
	 */
	int tick = 0;
	Graphics screen;
	Graphics lastGraphics;
	/**
	 * 0 makes startSong return at once; loadSoundSetting stores any other saved value as 1.
	 */
	int soundSetting = 1;
	public static Font smallFont;
	public static int maxTextWidth;
	/**
	 * Substitution strings; drawText replaces a word containing "&" with labels[0].
	 */
	public static StringBuffer[] labels = new StringBuffer[20];
	public static int imageWidth;
	public static int imageHeight;
	/**
	 * Read and write positions in the 16-slot key event ring; both wrap with & 15.
	 */
	int keyReadIdx;
	int keyWriteIdx;
	/**
	 * Bits of the keys held right now, changed at once by pressKey and releaseKey; in-game input
	 * reads this directly.
	 */
	int heldKeys;
	/**
	 * Bits rebuilt by updateKeysHeld from one ring slot per frame, so menus still see a press and
	 * release that both landed between two frames.
	 */
	int keysState;
	int[] pressQueue;
	int[] releaseQueue;
	int keysDown;
	int prevKeys;
	/**
	 * Bits that became set this frame, (keysDown ^ prevKeys) & keysDown; with prevKeys 1 and
	 * keysDown 3 this is 2.
	 */
	int keysPressed;
	/**
	 * Raw code of the latest press; repeatCount counts presses in a row of that same code, which
	 * editName uses to cycle a key's letters.
	 */
	int lastKey;
	int repeatCount;
	/**
	 * texts holds every string read from data.dat; menuTexts shares its first 41 entries so they
	 * outlive releaseTexts.
	 */
	StringBuffer[] texts;
	StringBuffer[] menuTexts;
	int spriteCount;
	/**
	 * Per-sprite table filled by loadSpriteTable: sheet offset, size and the anchor point
	 * subtracted from the draw position.
	 */
	int[] spriteW;
	int[] spriteH;
	int[] anchorX;
	int[] anchorY;
	int[] spriteOffX;
	int[] spriteOffY;
	/**
	 * Index of the sprite whose separate image is held in spriteImg; drawSprite loads a new image
	 * whenever a different index is drawn.
	 */
	int lastSpriteIdx;
	Image spriteSheetImg;
	Image spriteImg;
	String imagePrefix;
	Random random;
	/**
	 * In-game stage: 1 to 8 load the level a step per frame, 9 places the view, 10 plays, 90 ends
	 * the level and returns to the menus.
	 */
	int phase;
	int animTick;
	int level = 0;
	/**
	 * Pause dialog stage: 1 first question, 2 second question, 0 when no pause dialog is up.
	 */
	int exitMode;
	/**
	 * Story event queued for scene 13, which turns 1, 2, 3 or 4 into a text page; -1 means none.
	 */
	int pendingEvent = -1;
	int loadProgress = 0;
	public byte[] saveData;
	/**
	 * Count of unsaved changes to saveData; flushSaveFile writes the record only while it is
	 * nonzero and then clears it.
	 */
	public int saveDirty;
	/**
	 * Level pixel at the screen's top-left corner; scrollView keeps it inside 0..levelPxW-132 and
	 * 0..levelPxH-156.
	 */
	public int scrollX;
	public int scrollY;
	/**
	 * Size of the wrap-around tile buffer, set in loadTileset to 18 by 21 tiles of 8 px, that is
	 * 144 by 168 pixels against a 132 by 156 screen.
	 */
	public int tileCols;
	public int tileRows;
	public int tileBufW;
	public int tileBufH;
	/**
	 * Level size in map cells, each a 4 by 4 block of 8 px tiles, so a cell spans 32 px; levelPxW
	 * and levelPxH give the same size in pixels.
	 */
	public int levelCols;
	public int levelRows;
	public int levelPxW;
	public int levelPxH;
	public int levelCells;
	/**
	 * View box widened by 32 px on each side; updateActiveList runs only actors inside it unless
	 * they carry flag 16.
	 */
	public int viewLeft;
	public int viewRight;
	public int viewTop;
	public int viewBottom;
	/**
	 * Sixteen bytes per module, one tileset index per tile of its 4 by 4 block, row by row.
	 */
	public byte[] moduleData;
	/**
	 * One module index per map cell, row by row with levelCols cells per row.
	 */
	public byte[] levelData;
	/**
	 * Tile class per tileset index after loadTileset remaps it: 8 lets probeGround move down, -1
	 * makes it move up, 6 stops it, and 98 and 99 end the scan at once.
	 */
	public byte[] tileAttr;
	/**
	 * Tile class found by the latest probeGround call; 99 also marks a probe point below the
	 * level.
	 */
	public int probeResult;
	/**
	 * Pixels added to the camera target while the player holds down, changed in steps of 4 up to
	 * 78.
	 */
	public int lookDownY;
	public int tilesetGroup;
	public int screenX;
	public int screenY;
	public Image tilesetImg;
	public Image tileBuf;
	public Graphics tileBufGraphics;
	/**
	 * Actor animation data: a frame table of 7-byte entries at actorTableOff, a table of 16-bit
	 * script start addresses at actorIndexOff, and the scripts that updateActor steps through.
	 */
	public byte[] actorData;
	public int actorTableOff;
	public int actorIndexOff;
	/**
	 * Actor sheets, each split into two images with the second drawn 77 px below the first.
	 */
	public Image imgNormal1;
	public Image imgNormal2;
	public Image imgFlipped1;
	public Image imgFlipped2;
	/**
	 * Widths of the flipped and side sheets, used to mirror a frame's source x when drawing it
	 * flipped.
	 */
	public int flippedWidth;
	public Image imgSide;
	public int sideWidth;
	/**
	 * Per-actor arrays of 100 slots, filled by loadObjects; index i of every array describes the
	 * same actor, and type -1 with flags 1 marks a free slot.
	 */
	public byte[] actorType;
	/**
	 * Flag bits as the code uses them: 1 stopped, 2 not drawn, 4 touched, 8 facing left, 16 always
	 * updated, 32 drifts sideways, 64 inside the view box.
	 */
	public byte[] actorFlags;
	public int[] actorX;
	public int[] actorY;
	/**
	 * Offset in actorData of each actor's next script instruction.
	 */
	public int[] actorPC;
	/**
	 * Current animation number; setAnim restarts the script only when this changes.
	 */
	public byte[] actorState;
	public byte[] actorSprite;
	public byte[] actorSub;
	public byte[] actorTimer;
	/**
	 * Slots to update and draw this frame, rebuilt by updateActiveList; only the first activeCount
	 * entries are valid.
	 */
	public byte[] activeList;
	public byte activeCount;
	/**
	 * Number of slots that actor loops scan: the level's object count plus 10 spare slots for
	 * actors spawned during play.
	 */
	public int actorCount;
	/**
	 * Slots of special actors, -1 when the level has none or the role is not taken.
	 */
	public int playerIdx;
	public int walkerIdx;
	public int grabIdx;
	public int pickIdx;
	public int shieldIdx;
	public int carryIdx;
	/**
	 * popupIdx is the item chooser while open and cursorIdx the item it carries; cursorType is the
	 * item kind, 20 to 23, shown first next time.
	 */
	public int popupIdx;
	public int popupText;
	public int cursorIdx;
	public int cursorType;
	public int cursorCount;
	public int cursorDx;
	public int cursorDy;
	public int hintCount;
	/**
	 * Placeable item counts, one per kind 20 to 23; loadObjects reads them from save bytes 177 to
	 * 180.
	 */
	public int gem1;
	public int gem2;
	public int gem3;
	public int gem4;
	public int kills;
	/**
	 * Time bonus, set to levelPxW * 2 when play starts and lowered by 1 every playing frame;
	 * drawMenu clamps it at 0.
	 */
	public int score;
	/**
	 * Kill count as decimal digits, least significant first, with -1 for digits not yet reached.
	 */
	public byte[] killDigits;
	/**
	 * Slot of the level's type-6 actor, -1 when the level has none.
	 */
	public int goalIdx;
	/**
	 * dyingTimer is 0 while alive, 1 when hit and then counts up to 21 before the level ends;
	 * hurtTimer counts down while a held hint absorbs a hit; fallTimer counts frames spent in
	 * state 30.
	 */
	public int dyingTimer;
	public int hurtTimer;
	public int fallTimer;
	/**
	 * Nonzero once the player has dropped below the level; each frame then moves the player 8 px
	 * down until it leaves the view box.
	 */
	public int endFlag;
	/**
	 * Set by grabActor; shows the kill counter and lets the level's end count as completed.
	 */
	public int exitOpen;
	public int msgTimer;
	int introFrames;
	byte introStep = 0;
	/**
	 * Sprite indices shown by the intro, one per introStep 0 to 3.
	 */
	int[] introImages = {0, 17, 1, 2};
	/**
	 * sceneId is the scene running, sceneNext the one asked for, sceneLast the one paint last saw
	 * and transPrev the one before it; scene 0 is the game.
	 */
	byte sceneId = 1;
	byte sceneLast = 0;
	byte sceneNext = 1;
	byte transPrev;
	/**
	 * 0 items sliding in, 1 interactive, 2 sliding out.
	 */
	byte transPhase = 0;
	/**
	 * 0 while the current scene's menu images still need building; set to 1 once built, and
	 * cleared again to force a rebuild.
	 */
	byte menuFlag = 0;
	/**
	 * Frames since the scene or its slide phase began; paint increments it at the end of each menu
	 * frame.
	 */
	int sceneTimer = 0;
	int menuSel = 1;
	int menuSelPrev = 1;
	int listTop = 0;
	int itemCount = 0;
	/**
	 * Per menu item, x,y pairs at index slot*2: resting position, last drawn position, images,
	 * off-screen slide position and image size.
	 */
	int[] itemPos;
	int[] itemLast;
	Image[] itemImages;
	int[] itemSize;
	/**
	 * Remembered selection per scene, restored by runMenu; -1 turns a menu into a scrolling text
	 * page.
	 */
	int[] sceneSel;
	/**
	 * Menu slide direction chosen in drawMenu: 0 up, 1 down, 2 left, 3 right.
	 */
	int transType = 2;
	int[] itemTarget;
	/**
	 * Vertical offset applied to drawn menu items, eased halfway toward scrollTarget each
	 * interactive frame.
	 */
	int scrollOffset;
	int scrollTarget;
	int editPos;
	StringBuffer nameBuf;
	int editLastTick;
	int editLastKey;
	int dialogId;
	int subMenuId;
	int portraitId;
	int portraitY;
	int subPage;
	/**
	 * Set to 1 by the first loadSoundSetting so later calls keep the value already in memory.
	 */
	int soundLoaded = -1;
	Image[] imgCache;
	int itemHeight;
	String[] cachedLines;

	private GameMidlet midlet;
	/**
	 * When set, the next paint skips its scene work, resets tick and clears the flag.
	 */
	boolean skipPaint = false;
	/**
	 * Set by hideNotify; run() sleeps in 500 ms steps while it stays true.
	 */
	boolean paused = false;
	boolean cachingText = false;
	int cacheCount;

	final void playMidi(int songId) {
		try {
			// Reads the song with one read call into a 1000-byte buffer and keeps exactly the
			// bytes that call returned.
			InputStream in = getClass().getResourceAsStream("/" + songId + ".mid");
			byte[] temp = new byte[1000];
			int len = in.read(temp);
			in.close();
			byte[] data = new byte[len];
			System.arraycopy(temp, 0, data, 0, len);
			// Only one player exists at a time: the previous one is closed before the new one is
			// made, and any failure leaves currentSong at the old id.
			if (player != null) {
				player.close();
			}
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-mid");
			player.setLoopCount(1);
			currentSong = songId;
		} catch (Exception e) {
		}
	}

	final void startSong(int songId) {
		// With sound off nothing loads or starts, so currentSong keeps whatever was loaded before.
		if (soundSetting == 0)
			return;
		if (songId != currentSong) {
			playMidi(songId);
		}
		try {
			// Exceptions from start, including one from a player that never got created, are
			// swallowed so music never stops a frame.
			player.start();
		} catch (Exception e) {
		}
	}

	final void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			// Deallocate keeps currentSong, so a later startSong with the same id starts this
			// player again instead of reloading the file.
			player.deallocate();
		}
	}

	final char[] readPlayerName() {
		String name = null;
		// loadRecord returns the stored record, or the default name "JAVA" encoded the same way
		// when the store is empty; readUTF reads the two-byte length and then that many bytes.
		nameBytes = loadRecord("/PName");
		byte[] bs = new byte[12];
		for (int index = 0; index < 12; ++index)
			bs[index] = nameBytes[index];
		ByteArrayInputStream bais = new ByteArrayInputStream(bs);
		DataInputStream dis = new DataInputStream(bais);
		try {
			name = dis.readUTF();
		} catch (IOException e) {
		}

		return name.toCharArray();
	}

	public final void writePlayerName(StringBuffer nameStr) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// writeUTF emits a two-byte length and the characters, so a four-letter name takes 6
			// bytes and overwrites only the front of nameBytes.
			dos.writeUTF(nameStr.toString());
		} catch (IOException e) {
		}
		byte[] data = baos.toByteArray();
		for (int index = 0; index < data.length; ++index)
			nameBytes[index] = data[index];
		// saveDirty is raised as well so the caller's next flushSaveFile also rewrites the main
		// save data.
		saveRecord("/PName", nameBytes);
		++saveDirty;
	}

	public static final void saveRecord(String name, byte[] data) {
		RecordStore store = null;

		try {
			// Exactly 12 bytes go to record 1, added on first use and overwritten afterwards; a
			// data array shorter than 12 would make addRecord or setRecord throw.
			store = RecordStore.openRecordStore(name, true);
			int sz = store.getNumRecords();
			if (sz == 0) {
				store.addRecord(data, 0, 12);
			} else {
				store.setRecord(1, data, 0, 12);
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
		}
	}

	public static final byte[] loadRecord(String name) {
		RecordStore store = null;
		String playerName = "JAVA";
		byte[] nameBytes = new byte[12];

		try {
			store = RecordStore.openRecordStore(name, true);
			int sz = store.getNumRecords();
			// An empty store only gets a default value in memory; nothing is written back here.
			if (sz == 0) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				try {
					dos.writeUTF(playerName);
				} catch (IOException e) {
				}
				byte[] data = baos.toByteArray();
				for (int index = 0; index < data.length; ++index)
					nameBytes[index] = data[index];

			} else {
				// Returns the stored record as it is, whatever its length.
				nameBytes = store.getRecord(1);
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
		}

		return nameBytes;
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	public final void run() {
		// The frame period and soft-key bar are set up on this thread before the first repaint
		// request.
		frameDelay = 80L;
		softKeys = new SoftKeyBar();
		// The loop ends when a scene sets midlet.state to STATE_UNINITIALISED, for example the
		// quit choice of scene 14.
		while (midlet.state != GameMidlet.STATE_UNINITIALISED) {
			frames++;
			// Every 1001 loop passes paused is cleared as well, so a lost showNotify does not hold
			// the loop forever once the loop runs.
			if (frames > 1000) {
				frames = 0;
				paused = false;
			}

			if (paused) {
				// While paused no repaint is requested; the loop polls twice a second until
				// showNotify clears the flag.
				while (paused) {
					try {
						Thread.sleep(500L);
					} catch (Exception e) {
					}
				}
				continue;
			}

			try {
				frameStart = System.currentTimeMillis();
				// repaint() only queues a paint request, so elapsed measures the request itself
				// and the wait below makes up the rest of the 80 ms.
				repaint();
				elapsed = System.currentTimeMillis() - frameStart;
			} catch (Throwable e) {
			}

			if (elapsed < frameDelay) {
				try {
					synchronized (this) {
						wait(frameDelay - elapsed);
					}
				} catch (Exception e) {
				}
			}
		}

		// Reached only after the state check fails, so the midlet is torn down from this thread.
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
	}

	protected final void hideNotify() {
		// In game (scene 0) a hide opens the pause dialog directly, setting both sceneId and
		// sceneNext to 6 so no slide is played, and stops the music.
		paused = true;
		if (sceneId == 0) {
			exitMode = 1;
			sceneNext = 6;
			sceneId = 6;
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	protected final void showNotify() {
		if (paused) {
			// Keys held when the canvas was hidden would never see their release, so all key state
			// is wiped on return.
			paused = false;
			clearKeyState();
		}
	}

	// Keys map to bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 extra, 128 back.
	protected final void keyReleased(int keyCode) {
		// The corner digits combine directions: KEY_NUM1 gives left|up = 5 and KEY_NUM9 gives
		// right|down = 10.
		if (keyCode == KEY_NUM1) {
			releaseKey(5);
			return;
		}
		if (keyCode == KEY_NUM2) {
			releaseKey(4);
			return;
		}
		if (keyCode == KEY_NUM3) {
			releaseKey(6);
			return;
		}
		if (keyCode == KEY_NUM4) {
			releaseKey(1);
			return;
		}
		if (keyCode == KEY_NUM5) {
			releaseKey(16);
			return;
		}
		if (keyCode == KEY_NUM6) {
			releaseKey(2);
			return;
		}
		if (keyCode == KEY_NUM7) {
			releaseKey(9);
			return;
		}
		if (keyCode == KEY_NUM8) {
			releaseKey(8);
			return;
		}
		if (keyCode == KEY_NUM9) {
			releaseKey(10);
			return;
		}
		if (keyCode == KEY_NUM0) {
			releaseKey(32);
			return;
		}
		if (keyCode == KEY_POUND) {
			releaseKey(128);
			return;
		}
		if (keyCode == KEY_STAR) {
			releaseKey(48);
			return;
		}
		// Codes -1 and -4 count only while SoftKeyBar's matching flag is set; -12 always gives the
		// 128 bit.
		if (keyCode == -1 && SoftKeyBar.leftDirty) {
			releaseKey(48);
			return;
		}
		if (keyCode == -4 && SoftKeyBar.rightDirty) {
			releaseKey(128);
			return;
		}
		if (keyCode == -12) {
			releaseKey(128);
			return;
		}
		// Remaining keys go through getGameAction; GAME_A to GAME_D all give the fire bit 16.
		int gameAction;
		// FIRE gives 80, the fire bit plus 64.
		if ((gameAction = getGameAction(keyCode)) == UP) {
			releaseKey(4);
			return;
		}
		if (gameAction == DOWN) {
			releaseKey(8);
			return;
		}
		if (gameAction == LEFT) {
			releaseKey(1);
			return;
		}
		if (gameAction == RIGHT) {
			releaseKey(2);
			return;
		}
		if (gameAction == FIRE) {
			releaseKey(80);
			return;
		}
		if (gameAction == GAME_A) {
			releaseKey(16);
			return;
		}
		if (gameAction == GAME_B) {
			releaseKey(16);
			return;
		}
		if (gameAction == GAME_C) {
			releaseKey(16);
			return;
		}
		if (gameAction == GAME_D) {
			releaseKey(16);
		}
	}

	protected final void keyPressed(int keyCode) {
		// repeatCount rises for repeated presses of the same raw code and restarts at 0 on a
		// different code, before the code is mapped to bits.
		if (lastKey == keyCode) {
			repeatCount++;
		} else {
			repeatCount = 0;
		}
		lastKey = keyCode;
		// The mapping mirrors keyReleased exactly, so each release clears the same bits its press
		// set.
		if (keyCode == KEY_NUM1) {
			pressKey(5);
			return;
		}
		if (keyCode == KEY_NUM2) {
			pressKey(4);
			return;
		}
		if (keyCode == KEY_NUM3) {
			pressKey(6);
			return;
		}
		if (keyCode == KEY_NUM4) {
			pressKey(1);
			return;
		}
		if (keyCode == KEY_NUM5) {
			pressKey(16);
			return;
		}
		if (keyCode == KEY_NUM6) {
			pressKey(2);
			return;
		}
		if (keyCode == KEY_NUM7) {
			pressKey(9);
			return;
		}
		if (keyCode == KEY_NUM8) {
			pressKey(8);
			return;
		}
		if (keyCode == KEY_NUM9) {
			pressKey(10);
			return;
		}
		if (keyCode == KEY_NUM0) {
			pressKey(32);
			return;
		}
		if (keyCode == KEY_POUND) {
			pressKey(128);
			return;
		}
		if (keyCode == KEY_STAR) {
			pressKey(48);
			return;
		}
		if (keyCode == -1 && SoftKeyBar.leftDirty) {
			pressKey(48);
			return;
		}
		if (keyCode == -4 && SoftKeyBar.rightDirty) {
			pressKey(128);
			return;
		}
		if (keyCode == -12) {
			pressKey(128);
			return;
		}
		int gameAction;
		if ((gameAction = getGameAction(keyCode)) == UP) {
			pressKey(4);
			return;
		}
		if (gameAction == DOWN) {
			pressKey(8);
			return;
		}
		if (gameAction == LEFT) {
			pressKey(1);
			return;
		}
		if (gameAction == RIGHT) {
			pressKey(2);
			return;
		}
		if (gameAction == FIRE) {
			pressKey(80);
			return;
		}
		if (gameAction == GAME_A) {
			pressKey(16);
			return;
		}
		if (gameAction == GAME_B) {
			pressKey(16);
			return;
		}
		if (gameAction == GAME_C) {
			pressKey(16);
			return;
		}
		if (gameAction == GAME_D) {
			pressKey(16);
		}
	}

	final void pressKey(int code) {
		// Held bits change at once; the same bits are ORed into the current ring slot, and the
		// write position moves on, so each event takes its own slot.
		heldKeys |= code;
		pressQueue[keyWriteIdx] |= code;
		keyWriteIdx = keyWriteIdx + 1 & 15;
	}

	final void releaseKey(int code) {
		// 255 - code is a mask that clears just the code's bits, for example releaseKey(5) masks
		// with 250 and clears bits 1 and 4; releaseKey(255) clears everything.
		heldKeys &= 255 - code;
		// Releases go into a separate queue so updateKeysHeld can apply a slot's releases before
		// its presses.
		releaseQueue[keyWriteIdx] |= code;
		keyWriteIdx = keyWriteIdx + 1 & 15;
	}

	final void updateKeysPressed() {
		// A pending code is pressed and released within this call; keysDown is read between the
		// two, and keysPressed is forced to 128 whatever the code maps to.
		if (pendingKey != 0) {
			keyPressed(pendingKey);
			keysDown = heldKeys;
			keyReleased(pendingKey);
			pendingKey = 0;
			keysPressed = 128;
		} else {
			// Used in game: reads the held bits directly, so a press and release that both fall
			// between two frames are not seen.
			keysDown = heldKeys;
			keysPressed = (keysDown ^ prevKeys) & keysDown;
			prevKeys = keysDown;
		}

	}

	final void updateKeysHeld() {
		// Used by menus; an injected code goes through the ring like any other event.
		if (pendingKey != 0) {
			keyPressed(pendingKey);
			keyReleased(pendingKey);
			pendingKey = 0;
		}

		// Releases of this slot are applied before its presses, then the slot is emptied for
		// reuse.
		keysState &= 255 - releaseQueue[keyReadIdx];
		keysState |= pressQueue[keyReadIdx];
		pressQueue[keyReadIdx] = 0;
		releaseQueue[keyReadIdx] = 0;
		// The read position stops at the write position; more than 16 events before the reader
		// catches up OR into unread slots and merge.
		if (keyReadIdx != keyWriteIdx)
			keyReadIdx = keyReadIdx + 1 & 15;

		// With one slot per frame, a tap whose press and release land in consecutive slots shows
		// as down for one frame and pressed once.
		keysDown = keysState;
		keysPressed = (keysDown ^ prevKeys) & keysDown;
		prevKeys = keysDown;
	}

	final void clearKeyState() {
		tick = 0;

		while (tick < 16) {
			pressQueue[tick] = 0;
			releaseQueue[tick] = 0;
			++tick;
		}

		// The write position starts at 0 and the read position at 15, so the next updateKeysHeld
		// reads the empty slot 15 and then moves on to slot 0.
		keyWriteIdx = 0;
		heldKeys = 0;
		keysState = 0;
		keysDown = 0;
		prevKeys = 0;
		keysPressed = 0;
		lastKey = 0;
		repeatCount = 0;
		keyReadIdx = 15;
	}

	public final void releaseTexts() {
		// Only the texts array is dropped; menuTexts still refers to its first 41 strings, so
		// those stay alive.
		smallFont = null;
		if (texts != null) {
			for (int index = 0; index < 91; ++index) {
				texts[index] = null;
			}

			texts = null;
		}

		System.gc();
	}

	public final void initGame() {
		setCommandListener(this);
		// The queues must exist before clearKeyState, which writes to them.
		pressQueue = new int[16];
		releaseQueue = new int[16];
		clearKeyState();
		loadSoundSetting();
		// The sprite table sits inside data.dat, 4881 bytes after the start of the file.
		loadSpriteTable("/data.dat", "", 4881);
		sceneSel = new int[25];
		itemPos = new int[30];
		itemTarget = new int[30];
		itemLast = new int[30];
		itemSize = new int[30];
		itemImages = new Image[15];
		random = new Random();
		phase = 0;
		level = 0;
		// Loads or creates the save data before any scene can read it.
		loadSaveFile();
		midlet.mode = GameMidlet.STATE_UNINITIALISED;
	}

	protected final void paint(Graphics g) {
		try {
			++tick;
			screen = g;
			lastGraphics = g;
			// Every frame starts with the clip on the whole 132 by 156 screen.
			screen.setClip(0, 0, 132, 156);
			if (sceneLast != sceneId) {
				// A scene change wipes key state so the key that caused it does not act in the new
				// scene; tick 0 then marks its first frame.
				clearKeyState();
				transPrev = sceneLast;
				sceneLast = sceneId;
				tick = 0;
			}

			// The game reads held bits directly, menus read the queued bits.
			if (sceneId == 0)
				updateKeysPressed();
			else
				updateKeysHeld();
			if (skipPaint) {
				skipPaint = false;
				tick = 0;
			} else {
				if (sceneId != 0) {
					int menuResult = 0;
					if (tick == 0) {
						// Entering the game releases the strings, so the first menu frame
						// afterwards reloads them.
						if (texts == null) {
							menuResult = (sceneSel[24] & 127) + 48;
							loadData();
						}

						sceneTimer = 0;
						// Coming from the title, from the game or from no scene, menus start their
						// list at y 1.
						if (transPrev == 2 || transPrev == 0 || transPrev == -1) {
							listTop = 1;
						}
					}

					if (sceneId != 1 && sceneId != 2 && sceneId != 6
							&& sceneId != 7) {
						// In phase 0 a built menu becomes interactive after 10 frames, or at once
						// on any key, which skips the slide-in; scene 10 is made interactive
						// immediately.
						if (transPhase == 0) {
							if (menuFlag == 1) {
								if (sceneTimer == 10 || keysPressed != 0) {
									transPhase = 1;
									keysPressed = 0;
								}

								if (sceneId == 10) {
									transPhase = 1;
								}
							}
						} else if (transPhase == 2) {
							// During slide-out a key jumps the timer to 5, which ends the slide
							// this frame; scene 10 always ends at once and drops all held keys.
							if (sceneTimer == 5 || keysPressed != 0) {
								sceneTimer = 5;
								keysPressed = 0;
							}

							if (sceneId == 10) {
								sceneTimer = 5;
								keysPressed = 0;
								releaseKey(255);
								lastKey = 0;
							}
						}

						screen.setClip(0, 0, 132, 156);
						// Scene 10 skips the background fill.
						if (sceneId != 10) {
							screen.setColor(16776164);
							screen.fillRect(0, 0, 132, 156);
						}
					} else {
						softKeys.setLabels(null, null);
					}

					if (sceneId == 1) {
						// Intro: each of four images is drawn once on its first frame, and after
						// introFrames frames introStep advances; step 4 switches straight to the
						// title without a slide.
						if (introStep == 4) {
							introStep = 0;
							sceneNext = 2;
							sceneId = 2;
						} else if (sceneTimer == 0) {
							softKeys.setLabels(null, null);
							screen.setClip(0, 0, 132, 156);
							screen.setColor(16777215);
							screen.fillRect(0, 0, 132, 156);
							lastSpriteIdx = -1;
							// (132 - w) >> 1 because minus binds tighter than shift, so a 100 px
							// wide image starts at x 16.
							int imgX = 132 - spriteW[introImages[introStep]] >> 1;
							int imgY = 156 - spriteH[introImages[introStep]] >> 1;
							if (introStep == 0) {
								imgY -= 10;
							}

							introFrames = 5;
							if (introStep == 1) {
								// Step 1 shifts the image right by half its width.
								imgX += spriteW[introImages[introStep]] >> 1;
							}

							drawSpriteIndex(imgX, imgY,
									introImages[introStep], 0, screen,
									lastGraphics, 132, 136);
							int spriteResult = -1;
							if (introStep == 1) {
								spriteResult = 11;
								// Aligns sprite 11's right edge with the shifted image's right
								// edge and puts it 2 px below the image.
								imgX += (spriteW[introImages[introStep]] >> 1) - spriteW[11];
								imgY += spriteH[introImages[introStep]] + 2;
							}

							if (introStep == 2) {
								spriteResult = 10;
								imgX = 5;
								imgY = 5;
							}

							if (introStep == 3) {
								spriteResult = 11;
								imgX = 5;
								imgY = 5;
								introFrames = 5;
							}

							if (spriteResult != -1) {
								drawSpriteIndex(imgX, imgY, spriteResult, 0,
									screen, lastGraphics, 132, 136);
								if (introStep == 2 || introStep == 3) {
									drawSpriteIndex(imgX, imgY + spriteH[spriteResult] + 2, 12, 0,
										screen, lastGraphics, 132, 136);
								}
							}
						} else if (sceneTimer >= introFrames) {
							++introStep;
							// -1 becomes 0 after the increment at the end of this frame, so the
							// next step is drawn on the following frame.
							sceneTimer = -1;
						}
					} else if (sceneId == 2) {
						softKeys.setLabels(menuTexts[36], null);
						Image bitmap = null;
						// The title image is drawn only on the scene's first frame and the title
						// song starts at the same time.
						if (sceneTimer == 0) {
							try {
								bitmap = Image.createImage("/titre.png");
							} catch (Throwable e) {
							}
							screen.setClip(0, 0, 132, 156);
							screen.drawImage(bitmap, 1, 0, Graphics.TOP | Graphics.LEFT);
							loadSoundSetting();
							startSong(1);
							softKeys.setLabels(menuTexts[36], null);
						}

						// Any newly pressed key stops the music and asks for the main menu.
						if (keysPressed != 0) {
							stopMusic();
							sceneNext = 3;
						}
					} else if (sceneId == 3) {
						if (tick == 0) {
							// Text caching from the help pages is switched off and released when
							// the main menu opens.
							if (cachingText) {
								stopCachingText();
								releaseCaches();
							}

							softKeys.setLabels(menuTexts[38], menuTexts[39]);
							loadSoundSetting();
						}

						int choice;
						// runMenu returns -1 for back and the chosen index on fire: back and item
						// 4 go to the quit confirmation 14, items 0 to 3 to scenes 4, 23, 19 and
						// 15.
						if ((choice = runMenu(screen, 44, 5, 1, 1)) == -1)
							sceneNext = 14;
						else if (choice == 0)
							sceneNext = 4;
						else if (choice == 1)
							sceneNext = 23;
						else if (choice == 2)
							sceneNext = 19;
						else if (choice == 3)
							sceneNext = 15;
						else if (choice == 4)
							sceneNext = 14;

					} else if (sceneId == 8) {
						int optPage = 0;
						if (tick == 0) {
							softKeys.setLabels(menuTexts[38], menuTexts[39]);
							// Level select. level runs 0 to 14 as group (level / 5) and index
							// (level % 5); subPage 0 picks a group and subPage 1 a level in it.
							level = readSaveByte(169);
						}

						if (menuFlag == 0) {
							menuFlag = 1;
							transType = 1;
							// The group title is texts 31 + group, so the box is rebuilt whenever
							// level changes group or the page changes.
							drawMenu(screen, 31 + level / 5, 0, 8, 1, 130, 0);
							menuSel = level;
						}

						// Row centre below the title box, derived from where drawMenuItem last put
						// it.
						int rowBase = itemLast[1] + itemImages[0].getHeight() + 34 + 2 + (spriteH[6] >> 1);
						int lvlGroup = level / 5;
						int lvlIdx = level % 5;
						int pageMax = 2;
						int pageMin = 1;
						drawMenuItem(0, false, 0);
						int pageSprite;
						if (subPage == 0) {
							// optPage bits: 1 a page to the left, 2 a page to the right, 4
							// unlocked; a group counts as unlocked when any of its five unlock
							// bytes at 124 + group * 5 is nonzero.
							if (lvlGroup > 0)
								optPage = 1;
							if (lvlGroup < 2)
								optPage |= 2;

							for (int slot = 0; slot < 5; ++slot) {
								if (readSaveByte(124 + lvlGroup * 5 + slot) != 0)
									optPage |= 4;
							}

							pageSprite = 3 + lvlGroup;
						} else {
							// On the level page the left and right key masks drop to 0 at the
							// ends, so for level 5, index 0, left does nothing.
							if (lvlIdx > 0)
								optPage = 1;
							if (lvlIdx < 4)
								optPage |= 2;
							if (readSaveByte(124 + level) != 0)
								optPage |= 4;
							if ((optPage & 1) == 0)
								pageMin = 0;
							if ((optPage & 2) == 0)
								pageMax = 0;
							pageSprite = 6;
						}

						int cellW = spriteW[6] - 1;
						int cellH = spriteH[6] - 1;
						int cellX = 132 - spriteW[6] >> 1;
						int cellY = rowBase - (spriteH[6] >> 1);
						if (pageSprite != -1) {
							// Arrows blink by being drawn only when tick bit 2 is clear.
							if ((optPage & 1) != 0 && (tick & 2) == 0) {
								int arrowX = (132 - spriteW[pageSprite] >> 2)
										- (spriteW[13] >> 1);
								int arrowY = cellY - 25 + (spriteH[pageSprite] - spriteH[13] >> 1);
								drawSpriteIndex(arrowX, arrowY, 13, 0,
										screen, lastGraphics, 132, 136);
							}

							if ((optPage & 2) != 0 && (tick & 2) == 0) {
								int arrowX = 132 - (132 - spriteW[pageSprite] >> 2)
										- (spriteW[13] >> 1);
								int arrowY = cellY - 25 + (spriteH[pageSprite] - spriteH[14] >> 1);
								drawSpriteIndex(arrowX, arrowY, 14, 0,
										screen, lastGraphics, 132, 136);
							}

							drawSpriteIndex(132 - spriteW[pageSprite] >> 1, cellY - 25, pageSprite, 0,
									screen, lastGraphics, 132, 136);

							if ((optPage & 4) == 0) {
								// locked page: draw a dither pattern and a lock sprite
								screen.setColor(0);
								int endX = cellW + cellX;
								int endY = cellH + cellY;
								// Locked pages get a diagonal 2 by 2 dither over the cell, 25 px
								// higher like the rest of the page, and sprite 25 on top.
								for (int gx = cellX; gx < endX; gx += 2) {
									for (int gy = cellY; gy < endY; gy += 2) {
										screen.drawLine(gx, gy - 25, gx + 1, gy + 1 - 25);
									}
								}

								drawSpriteIndex(66, rowBase - 25, 25, 0, screen, lastGraphics, 132, 136);
							}
						}

						if (subPage != 0) {
							screen.setColor(0);
							smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
							screen.setFont(smallFont);
							int textY = rowBase - (spriteH[6] >> 1) - 34;
							textY += 15;
							// Level page text: best score from the saved int for this level, then
							// the level number within its group, for example level 7 shows 3.
							String s = new StringBuffer().append(texts[52].toString()).append(" ").append(Integer.toString(readSaveInt(level))).toString();
							screen.drawString(s, 132 - stringWidth(smallFont, s) >> 1, textY - 30, 0);
							textY += 11;
							s = new StringBuffer().append((Object) texts[40]).append(" ").append(lvlIdx + 1).toString();
							screen.drawString(s, 132 - stringWidth(smallFont, s) >> 1, textY - 30, 0);
							byte statusVal;
							// Status byte 154 + level: 2 shows 0/1 and 3 shows 1/1; 0 and 1 show
							// nothing.
							if ((statusVal = readSaveByte(154 + level)) != 0) {
								if (statusVal == 2) {
									s = new StringBuffer().append((Object) texts[9]).append(" 0/1").toString();
									screen.drawString(s, 132 - stringWidth(smallFont, s) >> 1, rowBase + (spriteH[6] >> 1) + 1 + 1 - 20, 0);
								}

								if (statusVal == 3) {
									s = new StringBuffer().append((Object) texts[9]).append(" 1/1").toString();
									screen.drawString(s, 132 - stringWidth(smallFont, s) >> 1, rowBase + (spriteH[6] >> 1) + 1 + 1 - 20, 0);
								}
							}
						}

						if (transPhase == 1) {
							// Left and right move the group on page 0, resetting the index, or the
							// index on page 1; level is rebuilt from both at the end of the frame.
							if ((keysPressed & pageMin) != 0) {
								if (subPage == 0) {
									lvlIdx = 0;
									if (lvlGroup > 0)
										--lvlGroup;
								} else if (level > 0) {
									--lvlIdx;
								}
							} else if ((keysPressed & pageMax) != 0) {
								if (subPage == 0) {
									lvlIdx = 0;
									if (lvlGroup < 2)
										++lvlGroup;
								} else if (level < 14) {
									++lvlIdx;
								}
							}

							// Fire acts only on an unlocked page: page 0 opens the level page,
							// page 1 starts the game as scene 0; keys are dropped either way so
							// fire is not seen twice.
							if ((keysPressed & 16) != 0) {
								if ((optPage & 4) != 0) {
									if (subPage == 0) {
										++subPage;
										menuFlag = 0;
									} else {
										sceneNext = 0;
									}
								}

								keysPressed = 0;
								releaseKey(255);
							}

							// Back returns from the level page to the group page, or from the
							// group page to scene 4.
							if ((keysPressed & 128) != 0) {
								if (subPage == 0)
									sceneNext = 4;
								else {
									--subPage;
									menuFlag = 0;
								}

								keysPressed = 0;
								releaseKey(255);
							}

							// menuSel holds the level the box was built for; a change clears
							// menuFlag so the next frame rebuilds it.
							if (menuSel != level)
								menuFlag = 0;
						}
						// Example: group 1, index 2 gives level 7.
						level = lvlGroup * 5 + lvlIdx;

					} else if (sceneId == 9) {
						// Results page: a single item with no selection, so any key closes it
						// through runMenu returning -1.
						if (tick == 0) {
							softKeys.setLabels(menuTexts[38], null);
							sceneSel[sceneId] = -1;
							menuSel = 1;
						}

						int choice = runMenu(screen, 75, 1, 1, 0);
						menuFlag = 1;
						if (choice == -1) {
							// Save byte 172 records that the first results page has been seen; the
							// first time, event 4 is queued and shown through scene 13.
							if (readSaveByte(172) != 0) {
								sceneNext = 8;
							} else {
								subMenuId = -1;
								pendingEvent = 4;
								sceneNext = 13;
								writeSaveByte(172, 1);
							}
						}
					} else if (sceneId == 4) {
						int startOpt = 0;
						// The second entry of this menu exists only once level 0 is unlocked, that
						// is after a new game has been started.
						if (readSaveByte(124) != 0) {
							startOpt = 1;
						}

						if (tick == 0)
							sceneSel[sceneId] = startOpt;
						int choice;
						if ((choice = runMenu(screen, 49, 1 + startOpt, 1,
								1)) == -1) {
							sceneNext = 3;
						} else if (choice == 0) {
							// The first entry goes to the confirmation scene 5 when a game exists,
							// and straight to name entry 11 when none does.
							sceneNext = 5;
							if (startOpt == 0) {
								sceneNext = 11;
							}
						} else if (choice == 1) {
							sceneNext = 8;
							subPage = 0;
							level = readSaveByte(169);
						}
					} else if (sceneId == 5) {
						if (tick == 0) {
							softKeys.setLabels(menuTexts[38], menuTexts[39]);
						}

						int choice;
						if ((choice = runMenu(screen, 51, 1, 1, 0)) == -1)
							sceneNext = 4;
						else if (choice == 0)
							sceneNext = 11;

					} else if (sceneId == 14) {
						if (tick == 0)
							softKeys.setLabels(menuTexts[38], menuTexts[39]);
						int choice;
						if ((choice = runMenu(screen, 3, 2, 1, 1)) == -1)
							sceneNext = 3;
						else if (choice == 0)
							sceneNext = 3;
						else if (choice == 1) {
							// Ends the run() loop, which then destroys the midlet.
							midlet.state = GameMidlet.STATE_UNINITIALISED;
						}

					} else if (sceneId == 11) {
						if (tick == 0)
							softKeys.setLabels(menuTexts[38], menuTexts[39]);
						// The box image is built once per scene entry; level is stored in menuSel
						// as in scene 8.
						if (menuFlag == 0) {
							menuFlag = 1;
							transType = 1;
							drawMenu(screen, 62, 0, 17, 1, 130, 0);
							menuSel = level;
						}

						drawMenuItem(0, false, 0);
						int nameY = itemLast[1]
								+ itemImages[0].getHeight() + 17 + 1;
						int editResult;
						// editName returns 0 while editing, 1 on confirm, -1 on cancel and 128
						// when idle; -1 and 128 have bit 128 set, so the name record is written
						// after each edit and on confirm.
						if (((editResult = editName(readPlayerName(), 4)) & 128) == 0) {
							writePlayerName(nameBuf);
							flushSaveFile();
						}

						screen.setColor(0);
						smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						screen.setFont(smallFont);
						// the character being edited blinks
						for (int cx = 0; cx < 4; ++cx) {
							// The character at editPos is hidden while tick bit 2 is set, which
							// makes it blink; characters are 10 px apart from x 46.
							if (cx != editPos || (tick & 4) == 0) {
								screen.drawSubstring(nameBuf.toString(), cx, 1, 46 + cx * 10, nameY, 0);
							}
						}

						if (editResult == -1) {
							sceneNext = 4;
						} else if (editResult == 1) {
							// Confirming starts a new game: save bytes from 28 on are wiped, level
							// 0 is unlocked and the story page 57 opens.
							sceneNext = 12;
							subMenuId = 57;
							portraitId = 9;
							subPage = 0;
							resetSaveFile();
							flushSaveFile();
						}
					} else if (sceneId == 12) {
						if (tick == 0) {
							if (cachingText) {
								stopCachingText();
								releaseCaches();
							}

							softKeys.setLabels(menuTexts[38], null);
							sceneSel[sceneId] = -1;
						}

						if (runMenu(screen, subMenuId, 1, 1, 0) == -1) {
							// Text pages 57 and 60 lead to level select; any other page goes on to
							// scene 13.
							if (subMenuId != 57 && subMenuId != 60)
								sceneNext = 13;
							else {
								sceneNext = 8;
							}

							subMenuId = -1;
						}
					} else if (sceneId == 13) {
						// subMenuId -1 means no page is waiting: the queued event picks one, or
						// with none the results page 9 follows.
						if (subMenuId == -1) {
							sceneNext = 9;
							if (pendingEvent == 1) {
								subMenuId = 56;
								portraitId = -1;
								sceneNext = 12;
							}
							if (pendingEvent == 2) {
								subMenuId = 19;
								portraitId = -1;
								// Event 2 fills labels[0] for the "&" in page 19; the word chosen
								// depends on whether the last played level is in group 1.
								if (readSaveByte(169) / 5 == 1) {
									labels[0] = new StringBuffer(new StringBuffer().append(
													(Object) texts[31]).append(
													" ").toString());
									labels[1] = new StringBuffer(new StringBuffer().append(
													(Object) texts[32]).append(
													" ").toString());
								} else {
									labels[0] = new StringBuffer(new StringBuffer().append(
													(Object) texts[32]).append(
													" ").toString());
									labels[1] = new StringBuffer(new StringBuffer().append(
													(Object) texts[33]).append(
													" ").toString());
								}
								sceneNext = 12;
								subPage = 0;
							}
							if (pendingEvent == 3) {
								subMenuId = 59;
								portraitId = -1;
								sceneNext = 12;
							}
							if (pendingEvent == 4) {
								subMenuId = 60;
								portraitId = -1;
								sceneNext = 12;
							}
							pendingEvent = -1;
						} else {
							sceneNext = 12;
						}
					} else if (sceneId == 10) {
						if (tick == 0) {
							sceneSel[sceneId] = -1;
							softKeys.setLabels(menuTexts[38], null);
						}
						subMenuId = -1;
						portraitY = 8;
						// Maps each dialog id to a text page and an actor frame shown as its
						// portrait; an id with no page returns straight to the game.
						if (dialogId == 3) {
							subMenuId = 14;
							portraitId = 6;
						} else if (dialogId == 20) {
							subMenuId = 10;
							portraitId = 50;
						} else if (dialogId == 21) {
							subMenuId = 11;
							portraitId = 51;
						} else if (dialogId == 22) {
							subMenuId = 12;
							portraitId = 52;
						} else if (dialogId == 23) {
							subMenuId = 13;
							portraitId = 47;
							portraitY = 0;
						} else if (dialogId == 6) {
							// Dialog 6 picks page 15 while 6 minus the collected count minus 1 is
							// above 0, otherwise page 16.
							if (6 - readSaveByte(175) - 1 > 0) {
								subMenuId = 15;
								portraitId = 2;
							} else {
								subMenuId = 16;
								portraitId = 2;
							}
						} else if (dialogId == 14) {
							subMenuId = 17;
							portraitId = 7;
						} else if (dialogId == 5) {
							subMenuId = 18;
							portraitId = 8;
						} else if (dialogId == 99) {
							subMenuId = 35;
							portraitId = -1;
						}
						if (subMenuId != -1) {
							runMenu(screen, subMenuId, 1, 1, 0);
							// The dialog closes only when keysPressed is exactly 80, 48 or 16.
							if (keysPressed == 80 || keysPressed == 48 || keysPressed == 16) {
								sceneNext = 0;
							}
						} else {
							sceneNext = 0;
						}
					} else if (sceneId == 6) {
						softKeys.setLabels(menuTexts[38], null);
						if (sceneTimer == 0) {
							menuSel = 0;
						}

						// exitMode 1 shows texts 1 and 2, exitMode 2 shows texts 3 and 4; with
						// exitMode 0 menuResult stays 0 and the game resumes.
						if (exitMode == 1) {
							menuResult = drawList(screen, 1, 2, -1, 1);
						}

						if (exitMode == 2) {
							menuResult = drawList(screen, 3, 2, -1, 1);
						}

						// The first choice resumes; setting sceneId as well as sceneNext skips the
						// slide.
						if (menuResult == 0) {
							softKeys.setLabels(null, menuTexts[0]);
							sceneNext = 0;
							sceneId = 0;
							exitMode = 0;
							clearKeyState();
						} else if (menuResult == 1 && exitMode == 2) {
							endFlag = 1;
							phase = 90;
							sceneNext = 0;
							sceneId = 0;
							exitMode = 0;
							clearKeyState();
						} else if (menuResult == 1 && exitMode == 1) {
							menuSel = 0;
							exitMode = 2;
							clearKeyState();
						}

					} else if (sceneId == 7) {
						// Scene 7 lasts one frame and goes back to the game without a slide.
						sceneNext = 0;
						sceneId = 0;
					} else if (sceneId == 21) {
						if (tick == 0) {
							softKeys.setLabels(menuTexts[38], menuTexts[39]);
						}

						int choice;
						if ((choice = runMenu(screen, 71, 2, 1, 1)) == -1) {
							sceneNext = 3;
						} else if (choice == 0) {
							sceneNext = 24;
						} else if (choice == 1) {
							sceneNext = 23;
						}
					} else if (sceneId == 19) {
						if (tick == 0 && cachingText) {
							stopCachingText();
							releaseCaches();
						}

						int choice;
						if ((choice = runMenu(screen, 63, 2, 1, 1)) == -1) {
							sceneNext = 3;
						} else if ((choice & 128) == 0) {
							// Bit 128 clear means fire was pressed; the chosen entry picks which
							// help page scene 20 shows.
							menuSel = choice & 127;
							sceneNext = 20;
						}
					} else if (sceneId == 23) {
						if (tick == 0) {
							softKeys.setLabels(menuTexts[38], menuTexts[39]);
						}

						int choice;
						if ((choice = runMenu(screen, 73, 2, 1, 1)) == -1) {
							sceneNext = 3;
						} else if ((choice & 128) == 0) {
							// The chosen entry, 0 or 1, becomes the sound setting and is saved at
							// once.
							soundSetting = menuSel;
							sceneNext = 3;
							saveSoundSetting();
						}
					} else if (sceneId == 20) {
						if (tick == 0) {
							softKeys.setLabels(null, menuTexts[39]);
						}

						sceneSel[sceneId] = -1;
						// Help text pages 65 and 66 scroll; any key other than up or down returns
						// -1 and goes back.
						if (runMenu(screen, 65 + menuSel, 1, 1, 0) == -1) {
							sceneNext = 19;
						}
					} else if (sceneId == 15) {
						if (tick == 0) {
							softKeys.setLabels(menuTexts[38], menuTexts[39]);
						}

						int choice;
						if ((choice = runMenu(screen, 67, 2, 1, 1)) == -1) {
							sceneNext = 3;
						}

						if (choice == 0) {
							sceneNext = 16;
						}

						if (choice == 1) {
							sceneNext = 17;
						}
					} else if (sceneId == 16 || sceneId == 17) {
						if (tick == 0) {
							softKeys.setLabels(null, menuTexts[39]);
						}

						sceneSel[sceneId] = -1;
						if (sceneId == 16) {
							menuResult = runMenu(screen, 69, 1, 1, 0);
						}

						if (sceneId == 17) {
							menuResult = runMenu(screen, 70, 1, 1, 0);
						}

						if (menuResult == -1) {
							sceneNext = 15;
						}
					}

					if (sceneId != 1 && sceneId != 2 && transPhase == 2) {
						// While sliding out the scroll offset halves each frame; at frame 5 the
						// scene switches and its items start sliding in.
						scrollOffset >>= 1;
						if (sceneTimer == 5) {
							scrollOffset = 0;
							menuFlag = 0;
							transPrev = sceneId;
							sceneId = sceneNext;
							sceneTimer = 0;
							transPhase = 0;
							itemCount = 0;
							// nextInt() % 4 lies in -3..3, so negating negative values gives 0..3,
							// one of drawMenu's four slide directions.
							transType = random.nextInt() % 4;
							if (transType < 0) {
								transType = -transType;
							}
						}
					}

					++sceneTimer;
					// Entering the game releases menu images and texts; sceneLast 0 and tick -1
					// keep the next paint from treating this as a scene change.
					if (sceneId == 0) {
						stopMusic();
						if (phase < 10)
							softKeys.setLabels(null, null);
						else
							softKeys.setLabels(null, menuTexts[0]);

						// Coming from level select or scene 4 the screen is filled once before the
						// first game frame.
						if (transPrev == 8 || transPrev == 4) {
							screen.setClip(0, 0, 132, 156);
							screen.setColor(16776164);
							screen.fillRect(0, 0, 132, 156);
						}

						releaseMenuState();
						if (transPrev != 18) {
							sceneLast = 0;
							tick = -1;
						}
					} else if (sceneNext != sceneId) {
						if (sceneId != 2) {
							// The selection is saved for later and slide-out begins; the title
							// scene instead switches at once.
							sceneSel[sceneId] = menuSel;
							if (transPhase != 2) {
								transPhase = 2;
								sceneTimer = 0;
							}
						} else {
							menuFlag = 0;
							sceneId = sceneNext;
							sceneTimer = 0;
							transPhase = 0;
							itemCount = 0;
							transType = random.nextInt() % 4;
							if (transType < 0) {
								transType = -transType;
							}
						}
					} else if (menuSel != menuSelPrev) {
						menuSelPrev = menuSel;
					}
				} else {
					// In game, the save data is written each frame it has changed, and back during
					// play opens the pause dialog.
					if (screen == null)
						return;

					flushSaveFile();
					if (phase >= 10 && (keysPressed & 128) != 0) {
						exitMode = 1;
						clearKeyState();
						sceneId = 6;
						sceneNext = 6;
					}

					++animTick;

					// Phases 0 to 8 redraw a loading screen: a box with the group title and level
					// number, and a bar out of 50.
					if (phase < 9) {
						fillScreen(16777215);
						screen.setClip(0, 0, 132, 156);
						screen.setColor(0);
						screen.fillRect(2, 34, 128, 70);
						screen.setColor(0);
						screen.drawRect(2, 34, 128, 70);
						drawText(menuTexts[34], screen, 66, 35, Graphics.TOP | Graphics.HCENTER, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL,
								11, 128, 16777215, 1, 0);
						drawText(menuTexts[31 + level / 5], screen, 66, 47, Graphics.TOP | Graphics.HCENTER,
								Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 128, 16777215, 1, 0);
						drawText(
								new StringBuffer(new StringBuffer().append((Object) menuTexts[40]).append(" ").append(level % 5 + 1).toString()),
								screen, 66, 71, Graphics.TOP | Graphics.HCENTER, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 128, 16777215, 1, 0);
						drawProgressBar(2, 131, 128, 10, loadProgress, 50, 0, 30719, screen);
						System.gc();
					}

					switch (phase) {
					// Loader phases call their loader once per frame; each call does one step and
					// returns progress up to 100, which advances the phase.
					case 1: {
						int res = loadActorSet("anim", "spr");
						if (res == 100) {
							++phase;
						}

						// Bar units out of 50: actors fill 0 to 20, tiles 20 to 30 and objects 30
						// to 40; for loadTileset returning 60 the bar shows 20 + 6 = 26.
						loadProgress = res / 5;
						break;
					}
					case 2: {
						int res = loadTileset(level);
						if (res == 100) {
							++phase;
						}

						loadProgress = 20 + res / 10;
						break;
					}
					case 3:
						++phase;
						break;
					case 4: {
						int res = loadObjects(level);
						if (res == 100) {
							++phase;
						}

						loadProgress = 30 + res / 10;
						break;
					}
					case 5:
						loadProgress = 50;
						++phase;
						break;
					case 9:
						// Marks the level as started in byte 139 + level and as last played in
						// 169, then centres the camera on the player.
						writeSaveByte(139 + level, 1);
						writeSaveByte(169, level);
						centerView(actorX[playerIdx], actorY[playerIdx]);
						// Time bonus starts at twice the level width in pixels and drops by 1 per
						// playing frame.
						score = levelPxW * 2;
						loadProgress = 0;
						softKeys.setLabels(null, menuTexts[0]);
						++phase;
						break;
					case 10:
						// Order matters: actors are listed, updated, the view follows, and only
						// then are background and actors drawn.
						--score;
						updateActiveList();
						updateActors();
						followView(actorX[playerIdx], actorY[playerIdx]);
						drawBackground();
						drawActors();
						break;
					case 90:
						// level finished or abandoned: record progress and go back to the menus
						subPage = 1;
						portraitId = -1;
						subMenuId = -1;
						pendingEvent = -1;
						sceneId = 8;
						sceneNext = 8;
						// Completed only if the player neither fell out nor died; an abandoned
						// level has endFlag set and skips this.
						if (endFlag + dyingTimer <= 0) {
							if (exitOpen != 0) {
								if (goalIdx == -1) {
									// Status 1 for a level without a type-6 actor, 2 for a level
									// with one; the checkpoint byte 170 is cleared.
									writeSaveByte(154 + level, 1);
								} else {
									writeSaveByte(154 + level, 2);
								}
								writeSaveByte(170, -1);
								if (level < 14) {
									writeSaveByte(169, level + 1);
									// The next level's unlock byte is incremented; when it was
									// still 0, event 1 is queued, or event 2 when the next level
									// starts a group, for example level 4 leading to 5.
									if (readSaveByte(124 + level + 1) == 0) {
										pendingEvent = 1;
										if ((level + 1) % 5 == 0) {
											pendingEvent = 2;
										}
									}

									writeSaveByte(124 + level + 1,
											readSaveByte(124 + level + 1) + 1);
								}
								sceneId = 13;
								sceneNext = 13;
							}

							if (readSaveByte(154 + level) == 2) {
								// With status 2 and an item carried, the collected count at 175
								// rises, the actor is listed so it stays gone, and the status
								// becomes 3.
								if (carryIdx != -1) {
									writeSaveByte(175,
											readSaveByte(175) + 1);
									addItem(level, carryIdx);
									writeSaveByte(154 + level, 3);
									writeSaveByte(174, -1);
								} else if (goalIdx != -1
										&& readSaveByte(154 + level) != 3) {
									subMenuId = 58;
									portraitId = -1;
									labels[0] = new StringBuffer(
											new StringBuffer().append(
											Integer.toString(
											6 - readSaveByte(175)))
											.append(" ").toString());
									if (readSaveByte(173) == 0) {
										writeSaveByte(173, 1);
										pendingEvent = 3;
									}

									if (pendingEvent == 1) {
										pendingEvent = -1;
									}
								}

								// A collected count of 6 overrides the other pages with page 61.
								if (readSaveByte(175) == 6) {
									subMenuId = 61;
									portraitId = 7;
									sceneId = 12;
									sceneNext = 12;
								}
							}
						}

						// Level memory is freed before phase 0, and all keys are released so
						// nothing carries into the menus.
						releaseObjects();
						releaseActorData();
						releaseTiles();
						System.gc();
						phase = 0;
						releaseKey(255);
						flushSaveFile();
						break;
					default:
						++phase;
						break;
					}
				}
				// The soft-key bar is painted last, above the scene.
				softKeys.paint(g);
				skipPaint = false;
			}
			screen = null;
			lastGraphics = null;
			midlet.mode = GameMidlet.STATE_UNINITIALISED;
		} catch (Throwable e) {
			// Any exception in a frame is printed on screen instead of stopping the paint thread.
			g.drawString(e.toString(), 5, 20, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * data.dat starts with a 16-bit string count and that many UTF strings, with room for 91.
	 * menuTexts shares the first 41, so they survive releaseTexts.
	 */
	public final void loadData() {
		releaseTexts();

		DataInputStream is = null;
		try {
			is = new DataInputStream(getClass().getResourceAsStream("/data.dat"));
			// The count comes from the file; texts past it stay null, and an IOException leaves
			// only the strings read so far.
			int stringCount = is.readShort();
			texts = new StringBuffer[91];
			for (int index = 0; index < stringCount; ++index) {
				texts[index] = new StringBuffer();
				texts[index].append(is.readUTF());
			}

			is.close();
		} catch (IOException e) {
		}

		// menuTexts is rebuilt from the new array so both share the same first 41 objects.
		menuTexts = null;
		System.gc();
		menuTexts = new StringBuffer[41];
		for (int index = 0; index < 41; ++index) {
			menuTexts[index] = texts[index];
		}

		softKeys.setLabels(null, null);
	}

	final int loadSpriteTable(String filename, String resSubDir, int startOffset) {
		InputStream in = null;
		// Old tables and images are dropped before allocating, so the garbage collector can
		// reclaim them first.
		anchorY = null;
		anchorX = null;
		spriteW = null;
		spriteH = null;
		spriteOffY = null;
		spriteOffX = null;
		spriteImg = null;
		spriteSheetImg = null;
		System.gc();
		imagePrefix = resSubDir;

		try {
			in = getClass().getResourceAsStream(filename);
			// Skips to the table inside the file and past four bytes before the little-endian
			// 32-bit sprite count.
			in.skip(startOffset);
			in.read();
			in.read();
			in.read();
			in.read();
			spriteCount = in.read();
			spriteCount |= in.read() << 8;
			spriteCount |= in.read() << 16;
			spriteCount |= in.read() << 24;
			spriteOffX = new int[spriteCount];
			spriteOffY = new int[spriteCount];
			spriteW = new int[spriteCount];
			spriteH = new int[spriteCount];
			anchorX = new int[spriteCount];
			anchorY = new int[spriteCount];

			for (int index = 0; index < spriteCount; ++index) {
				// Twelve bytes per sprite: sheet x, sheet y, width and height as unsigned 16-bit
				// little-endian values, then the anchors as signed 16-bit values.
				spriteOffX[index] = in.read();
				spriteOffX[index] |= in.read() << 8;
				spriteOffY[index] = in.read();
				spriteOffY[index] |= in.read() << 8;
				spriteW[index] = in.read();
				spriteW[index] |= in.read() << 8;
				spriteH[index] = in.read();
				spriteH[index] |= in.read() << 8;
				anchorX[index] = in.read();
				int result;
				// The high byte is sign-extended, so bytes 246 and 255 give 246 | -256 = -10.
				if ((result = in.read()) > 127) {
					result -= 256;
				}

				anchorX[index] |= result << 8;
				anchorY[index] = in.read();
				if ((result = in.read()) > 127) {
					result -= 256;
				}

				anchorY[index] |= result << 8;
			}

			in.close();
		} catch (IOException e) {
		}

		return spriteCount;
	}

	public final void drawSpriteIndex(int x, int y, int index, int layout,
			Graphics g, Graphics g2, int clipW, int clipH) {
		// A negative index draws the same sprite as its absolute value.
		int absIdx = Math.abs(index);
		int w = spriteW[absIdx];
		int h = spriteH[absIdx];
		if (absIdx == 0) {
			// Sprite 0 is drawn 20 px taller than its table height.
			h += 20;
		}

		drawSprite(x, y, index, w, h, layout, g, g2, clipW, clipH);
	}

	public final void drawSprite(int x, int y, int index, int width, int height,
		int layout, Graphics g, Graphics g2, int clipW, int clipH) {
		if (index < 0) {
			index = -index;
		}

		// The anchor is subtracted, so the sprite's anchor point lands on x, y.
		int dx = x - anchorX[index];
		int dy = y - anchorY[index];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int sx = dx;
		int sy = dy;
		int sw = width;
		int sh = height;
		// The sprite box is cut to the current clip; for a clip starting at 0, x -5 with width 20
		// becomes x 0 with width 15, and nothing is drawn when the result is empty.
		if (sx + sw > clipX + clipWidth) {
			sw = clipX + clipWidth - sx;
		}

		if (sy + sh > clipY + clipHeight) {
			sh = clipY + clipHeight - sy;
		}

		if (sx < clipX) {
			sw -= clipX - sx;
			sx = clipX;
		}

		if (sy < clipY) {
			sh -= clipY - sy;
			sy = clipY;
		}

		if (sw > 0 && sh > 0) {
			g.setClip(sx, sy, sw, sh);
			// Bit 15 of the sheet x marks a sprite cut from the shared sheet at (x & 32767, y);
			// others have their own image named after the index.
			if ((spriteOffX[index] & 32768) == 32768) {
				if (spriteSheetImg == null) {
					spriteSheetImg = loadSpriteSheet(spriteSheetImg, "MMM");
				}

				int drawX = dx - (spriteOffX[index] & 32767);
				int drawY = dy - spriteOffY[index];
				g.drawImage(spriteSheetImg, drawX, drawY, 0);
			} else {
				// Only one separate sprite image is kept, so drawing two such sprites in turn
				// reloads an image each time.
				if (spriteImg == null || lastSpriteIdx != index) {
					lastSpriteIdx = index;
					spriteImg = loadSpriteSheet(spriteImg, Integer.toString(index));
				}

				g.drawImage(spriteImg, dx, dy, 0);
			}

			// The caller's clip is put back after drawing.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	final Image newImage(Image image, int width, int height) {
		// A new blank image of the given size; the image passed in is not reused.
		return Image.createImage(width, height);
	}

	final Image loadSpriteSheet(Image existing, String name) {
		try {
			// Names are padded to three characters, so sprite 7 loads 007.png and sprite 12 loads
			// 012.png; on IOException the image passed in is returned.
			if (name.length() > 2) {
				existing = Image.createImage("/" + imagePrefix + name + ".png");
			} else if (name.length() == 2) {
				existing = Image.createImage("/" + imagePrefix + "0" + name + ".png");
			} else {
				existing = Image.createImage("/" + imagePrefix + "00" + name + ".png");

			}
		} catch (IOException e) {
		}

		return existing;
	}

	public final void fillScreen(int color) {
		screen.setClip(0, 0, 132, 156);
		screen.setColor(color);
		screen.fillRect(0, 0, 132, 156);
	}

	public final InputStream openResource(String name) {
		return getClass().getResourceAsStream("/" + name);
	}

	public final void closeStream(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	public final byte readByte(InputStream in) {
		try {
			// read() gives -1 at end of stream, which becomes byte -1, the same value returned on
			// an exception.
			return (byte) in.read();
		} catch (Exception e) {
			return -1;
		}
	}

	public final int readShortLE(InputStream src) {
		// Low byte unsigned, high byte signed, so bytes 52 and 18 give 4660 and bytes 255 and 255
		// give -1.
		int b0 = unsignedByte(readByte(src));
		int b1 = readByte(src);
		return b0 + 256 * b1;
	}

	public static final int unsignedByte(byte b) {
		// (b + 256) & 255 maps -1 to 255 and leaves 0..127 unchanged.
		return b + 256 & 255;
	}

	public final int readBytes(InputStream in, byte[] buf, int off, int len) {
		try {
			for (int index = 0; index < len; ++index) {
				buf[off + index] = readByte(in);
			}
		} catch (Exception e) {
		}

		// The result is -1 whatever was read; callers here ignore it.
		return -1;
	}

	public final int skipBytes(InputStream in, int len) {
		try {
			return (int) in.skip(len);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Both boxes are given as corner pairs; touching edges count as overlap.
	 */
	public final boolean rectOverlaps(int ax1, int ay1, int ax2, int ay2, int bx1,
			int by1, int bx2, int by2) {
		return ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1;
	}

	public final boolean pointInRect(int x0, int y0, int x1, int y1, int px,
			int py) {
		// Bounds are inclusive on all four sides.
		return px >= x0 && px <= x1 && py >= y0 && py <= y1;
	}


	public final void loadSaveFile() {
		openSaveFile();
		if (saveData == null) {
			// A new file is 1781 zero bytes with the first four set to 65. Layout used here: best
			// scores at 28, unlock counters at 124, started flags at 139, level status at 154,
			// last level 169, checkpoint 170, flags 172 and 173, carried item 174, collected count
			// 175, hint 176, item counts 177 to 180, dialog-seen flags from 181, and
			// collected-actor lists from 281.
			saveData = new byte[1781];
			for (int index = 0; index < 1781; ++index) {
				saveData[index] = 0;
			}

			saveData[3] = saveData[2] = saveData[1] = saveData[0] = 65;
			flushSaveFile();
		}

	}

	public final void openSaveFile() {
		// Record 1 of the store holds the whole array; a missing store leaves saveData null for
		// loadSaveFile to handle.
		saveData = loadRecordAt("SW", 0);
		saveDirty = 0;
	}

	public final void flushSaveFile() {
		if (saveDirty != 0) {
			saveRecordAt("SW", 0, 1781, saveData);
			saveDirty = 0;
		}

	}

	public final byte readSaveByte(int offset) {
		return saveData[offset];
	}

	public final void writeSaveByte(int offset, int value) {
		// Only the low byte is kept, so writing -1 stores 255, which reads back as -1.
		saveData[offset] = (byte) value;
		++saveDirty;
	}

	public final void resetSaveFile() {
		// Bytes 0 to 27 survive a new game; levels, items and flags are wiped, level 0 unlocked
		// and both slot markers set to -1.
		for (int index = 28; index < 1781; ++index) {
			saveData[index] = 0;
		}

		saveData[124] = 1;
		saveData[170] = -1;
		saveData[174] = -1;
		++saveDirty;
	}

	public final void writeSaveInt(int slot, int value) {
		// Little-endian at 28 + slot * 4, one int per level, so slot 2 uses bytes 36 to 39 and
		// 1200 is stored as 176, 4, 0, 0.
		int pos = 28 + slot * 4;
		saveData[pos++] = (byte) (value & 255);
		saveData[pos++] = (byte) (value >> 8 & 255);
		saveData[pos++] = (byte) (value >> 16 & 255);
		saveData[pos] = (byte) (value >> 24 & 255);
		++saveDirty;
	}

	public final int readSaveInt(int slot) {
		int pos = 28 + slot * 4;
		// Bytes are read unsigned before being shifted, so no byte's sign spreads into the higher
		// ones.
		int b0 = unsignedByte(saveData[pos++]);
		int b1 = unsignedByte(saveData[pos++]);
		int b2 = unsignedByte(saveData[pos++]);
		int b3 = unsignedByte(saveData[pos]);
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
	}

	/**
	 * Each level's list is a count byte followed by actor indices; an entry is stored at the old
	 * count. For level 2 the count sits at 481 and the first index at 482. More than 99 entries
	 * run into the next level's list.
	 */
	public final void addItem(int slot, int value) {
		int pos = 281 + slot * 100;
		saveData[pos + 1 + saveData[pos]++] = (byte) value;
		++saveDirty;
	}

	public final void applyItems(int slot) {
		// Runs at level load so every actor recorded by addItem starts deactivated.
		int pos = 281 + slot * 100;
		byte count = saveData[pos++];
		for (int index = 0; index < count; ++index) {
			deactivateActor(saveData[pos++]);
		}

	}

	public final int loadTileset(int slot) {
		// One step per call with progress returned: image 0, tile classes 20, modules 40, map 60,
		// tile buffer 80, then 100 once everything exists.
		tilesetGroup = slot / 5;
		lookDownY = 0;
		if (tilesetImg == null) {
			// The group 0 to 2 selects the tileset image; loadImage also leaves its size in
			// imageWidth.
			if (tilesetGroup == 0) {
				tilesetImg = loadImage("tileseta");
			}

			if (tilesetGroup == 1) {
				tilesetImg = loadImage("tilesetb");
			}

			if (tilesetGroup == 2) {
				tilesetImg = loadImage("tilesetc");
			}

			return 0;
		}  else {
			int size = imageWidth / 8;
			InputStream in;
			if (tileAttr == null) {
				in = openResource("tileset");

				// The tileset file holds, per group, a length byte and that many class bytes;
				// earlier groups are skipped.
				for (int index = 0; index <= tilesetGroup; ++index) {
					size = unsignedByte(readByte(in));
					if (index < tilesetGroup) {
						skipBytes(in, size);
					} else {
						tileAttr = new byte[size];
						readBytes(in, tileAttr, 0, size);
					}
				}

				closeStream(in);

				for (int index = 0; index < size; ++index) {
					// The low four bits are remapped: 1 to -1, 2 to 6, 3 to 98, 4 to 99, anything
					// else to 8.
					int kind = tileAttr[index] & 15;
					tileAttr[index] = 8;
					if (kind == 1) {
						tileAttr[index] = -1;
					}

					if (kind == 2) {
						tileAttr[index] = 6;
					}

					if (kind == 4) {
						tileAttr[index] = 99;
					}

					if (kind == 3) {
						tileAttr[index] = 98;
					}
				}

				return 20;
			} else if (moduleData == null) {
				in = openResource("moduleset");
				// A count byte, then 16 bytes per module.
				byte moduleCount = readByte(in);
				moduleData = new byte[moduleCount * 4 * 4];

				for (int index = 0; index < moduleCount; ++index) {
					readBytes(in, moduleData, index * 4 * 4, 16);
				}

				closeStream(in);
				return 40;
			} else if (levelData == null) {
				in = openResource("levelset");
				// Each level record is a column byte, a row byte and columns * rows module
				// indices; earlier levels are skipped.
				for (int index = 0; index <= slot; ++index) {
					levelCols = readByte(in);
					levelRows = readByte(in);
					levelCells = levelCols * levelRows;
					if (index < slot) {
						skipBytes(in, levelCells);
					} else {
						levelData = new byte[levelCells];
						readBytes(in, levelData, 0, levelCells);
					}
				}

				closeStream(in);
				// Each cell is 4 tiles of 8 px, so 20 columns make a 640 px wide level.
				levelPxW = levelCols * 4 * 8;
				levelPxH = levelRows * 4 * 8;
				scrollX = 0;
				scrollY = 0;
				return 60;
			} else if (tileBuf == null) {
				// One tile more than the screen needs in each direction, so a partly scrolled edge
				// always has a tile to show.
				tileCols = 17;
				tileCols++;
				tileBufW = tileCols * 8;
				screenX = 0;
				tileRows = 20;
				tileRows++;
				tileBufH = tileRows * 8;
				screenY = 0;
				tileBuf = Image.createImage(tileBufW, tileBufH);
				tileBufGraphics = tileBuf.getGraphics();

				return 80;
			} else {
				return 100;
			}
		}
	}

	public final void drawBackground() {
		screen.setClip(screenX, screenY, 132, 156);
		// The buffer is a wrap-around window into the level, so up to four copies cover the
		// screen; for scrollX 200, offX is 56 and the second copy starts at x 88.
		int offX = scrollX % tileBufW;
		int offY = scrollY % tileBufH;
		screen.drawImage(tileBuf, screenX - offX, screenY - offY, Graphics.TOP | Graphics.LEFT);
		if (tileBufW - offX < 132) {
			screen.drawImage(tileBuf, screenX - offX
					+ tileBufW, screenY - offY, Graphics.TOP | Graphics.LEFT);
		}

		if (tileBufH - offY < 156) {
			screen.drawImage(tileBuf, screenX - offX, screenY - offY
					+ tileBufH, Graphics.TOP | Graphics.LEFT);
			if (tileBufW - offX < 132) {
				screen.drawImage(tileBuf, screenX - offX + tileBufW, screenY - offY + tileBufH, Graphics.TOP | Graphics.LEFT);
				// Near the level's right end an extra 8 by 8 corner is drawn, taken from 8 px
				// lower in the buffer.
				if (levelPxW - 100 < actorX[playerIdx]) {
					screen.setClip(132 - 8, 156 - 8, 8, 8);
					screen.drawImage(tileBuf, screenX - offX + tileBufW, screenY
									- offY + tileBufH + 8, Graphics.TOP | Graphics.LEFT);

				}
			}
		}
	}

	public final void releaseTiles() {
		moduleData = null;
		levelData = null;
		tilesetImg = null;
		tileAttr = null;
		tileBuf = null;
		tileBufGraphics = null;
		System.gc();
	}

	public final void centerView(int x, int y) {
		// The start position is put 10 px further left than centre, then followView moves it and
		// drawTileRows fills the whole buffer.
		scrollX = x - 66 - 10;
		scrollY = y - 78;
		if (scrollX < 0) {
			scrollX = 0;
		}

		if (scrollY < 0) {
			scrollY = 0;
		}

		followView(x, y);
		drawTileRows();
	}

	/**
	 * lookDownY shifts the target down while the player holds down.
	 */
	public final void followView(int x, int y) {
		scrollView(x - 132 / 2, y - 156 / 2 + lookDownY);
	}

	public final void scrollView(int targetX, int targetY) {
		// The target is clamped to the level and then limited to 8 px per axis per call, one tile,
		// so drawing one column and one row per call keeps the buffer complete.
		if (targetX < 0) {
			targetX = 0;
		}

		if (targetY < 0) {
			targetY = 0;
		}

		if (targetX > levelPxW - 132) {
			targetX = levelPxW - 132;
		}

		if (targetY > levelPxH - 156) {
			targetY = levelPxH - 156;
		}

		int dirX;
		// For example scrollX 100 with target 130 moves only to 108.
		if (scrollX <= targetX) {
			dirX = 1;
			if (scrollX + 8 < targetX) {
				targetX = scrollX + 8;
			}
		} else {
			dirX = 0;
			if (scrollX - 8 > targetX) {
				targetX = scrollX - 8;
			}
		}

		scrollX = targetX;
		int dirY;
		if (scrollY <= targetY) {
			dirY = 1;
			if (scrollY + 8 < targetY) {
				targetY = scrollY + 8;
			}
		} else {
			dirY = 0;
			if (scrollY - 8 > targetY) {
				targetY = scrollY - 8;
			}
		}

		scrollY = targetY;
		// Moving left refreshes the column at the left edge, otherwise the column just past the
		// right edge; rows work the same way.
		if (dirX == 0)
			drawTileColumn(scrollX, scrollY);
		else
			drawTileColumn(scrollX + 132, scrollY);

		if (dirY == 0)
			drawTileRow(scrollX, scrollY);
		else
			drawTileRow(scrollX, scrollY + 156);

		// This view box, with a 32 px margin, decides which actors updateActiveList activates.
		viewLeft = scrollX - 32;
		viewTop = scrollY - 32;
		viewRight = scrollX + 132 + 32;
		viewBottom = scrollY + 156 + 32;
	}

	public final void drawTileRows() {
		// Fills every buffer row from the current scroll position.
		for (int index = 0; index < tileRows; ++index) {
			drawTileRow(scrollX, scrollY + (index << 3));
		}
	}

	public final void drawTileColumn(int x, int y) {
		// Negative coordinates are mirrored to positive ones and x is held inside the level.
		if (x < 0) {
			x = -x;
		}

		if (y < 0) {
			y = -y;
		}

		if (x >= levelPxW) {
			x = levelPxW - 1;
		}

		// Converts the pixel to a tile, its wrapped buffer slot, its map cell and its place inside
		// the 4 by 4 module; x 100, y 40 gives column 12, row 5, cell (3, 1) and byte module * 16
		// + 4.
		int col = x >> 3;
		int tileX = col % tileCols;
		int row = y >> 3;
		int tileY = row % tileRows;
		int subX = col & 3;
		int subY = row & 3;
		int levelIdx = (col >> 2) + (row >> 2) * levelCols;
		int dataIdx = (levelData[levelIdx] << 4) + subX + (subY << 2);
		int count;
		// Stops at the level's bottom edge or after one buffer height of tiles.
		if ((count = levelPxH - 1 - y >> 3) >= tileRows)
			count = tileRows;

		for (int step = 0; step < count; ++step) {
			drawTile(tileX, tileY, moduleData[dataIdx]);
			++tileY;
			if (tileY == tileRows)
				tileY = 0;

			// Moving down a tile adds 4 within the module, and every fourth tile moves to the next
			// map row.
			if (++subY == 4) {
				levelIdx += levelCols;
				subY = 0;
				dataIdx = (levelData[levelIdx] << 4) + subX + 0;
			} else {
				dataIdx += 4;
			}
		}
	}

	public final void drawTileRow(int x, int y) {
		if (x < 0) {
			x = -x;
		}

		if (y < 0) {
			y = -y;
		}

		if (y >= levelPxH) {
			y = levelPxH - 1;
		}

		int col = x >> 3;
		int tileX = col % tileCols;
		int row = y >> 3;
		int tileY = row % tileRows;
		int subX = col & 3;
		int subY = row & 3;
		int levelIdx = (col >> 2) + (row >> 2) * levelCols;
		int dataIdx = (levelData[levelIdx] << 4) + subX + (subY << 2);
		int count;
		// Stops at the level's right edge or after one buffer width of tiles.
		if ((count = levelPxW - 1 - x >> 3) >= tileCols)
			count = tileCols;

		for (int step = 0; step < count; ++step) {
			drawTile(tileX, tileY, moduleData[dataIdx]);
			++tileX;
			if (tileX == tileCols)
				tileX = 0;

			// Moving right adds 1 within the module, and every fourth tile moves to the next map
			// cell.
			if (++subX == 4) {
				++levelIdx;
				subX = 0;
				dataIdx = (levelData[levelIdx] << 4) + 0 + (subY << 2);
			} else {
				++dataIdx;
			}
		}
	}

	public final void drawTile(int tx, int ty, int tileIdx) {
		if (tileIdx < 0) {
			// Bytes above 127 are stored negative, so 256 is added back to get indices 128 to 255.
			tileIdx += 256;
		}

		int px = tx << 3;
		int py = ty << 3;
		// The tileset is 16 tiles wide, so tile 37 comes from x 40, y 16.
		int srcX = (tileIdx & 15) << 3;
		int srcY = tileIdx >> 4 << 3;
		tileBufGraphics.setClip(px, py, 8, 8);
		tileBufGraphics.drawImage(tilesetImg, -srcX + px, -srcY + py, Graphics.TOP | Graphics.LEFT);
		// One buffer position, x 72 and y 144, also gets the tile below it drawn 8 px lower.
		if (py == 144 && px == 72) {
			tileBufGraphics.setClip(px, py + 8, 8, 8);
			tileBufGraphics.drawImage(tilesetImg, -srcX + px, -srcY + py + 8, Graphics.TOP | Graphics.LEFT);
		}

	}

	public final int probeGround(int x, int y, int count) {
		probeResult = -1;
		// Probes beyond the left, right or top edge return a value 100 px above, which callers
		// treat as blocked; below the level the result is 100 px lower with class 99.
		if (x < 4) {
			return y - 100;
		}

		if (y < 0) {
			return y - 100;
		}

		if (y > levelPxH) {
			probeResult = 99;
			return y + 100;
		}

		if (x >= levelPxW - 4) {
			return y - 100;
		}

		int col = x >> 3;
		int row = y >> 3;
		int subX = col & 3;
		int subY = row & 3;
		int cellCol = col >> 2;
		int cellRow = row >> 2;
		int levelIdx = cellCol + cellRow * levelCols;
		byte cellType = 0;
		// Walks up to count tiles from the point: class 8 moves down, -1 moves up, 0 to 7 stop,
		// and 98 or 99 return y at once.
		for (int step = 0; step < count; ++step) {
			int dataIdx = (levelData[levelIdx] << 4) + subX + (subY << 2);
			int attr;
			if ((attr = moduleData[dataIdx]) < 0) {
				attr += 256;
			}

			cellType = tileAttr[attr];
			// probeResult keeps the class of the first tile unless 98 or 99 turns up.
			if (probeResult == -1) {
				probeResult = cellType;
			}

			if (cellType == 99) {
				probeResult = cellType;
				return y;
			}

			if (cellType == 98) {
				probeResult = cellType;
				return y;
			}

			if (cellType < 8 && cellType >= 0) {
				break;
			}

			if (cellType > 0) {
				++subY;
				if (subY == 4) {
					++cellRow;
					levelIdx += levelCols;
					subY = 0;
				}
			} else {
				--subY;
				if (subY == -1) {
					--cellRow;
					levelIdx -= levelCols;
					subY = 3;
				}
			}
		}

		// Top of the final tile plus its class: stopping on class 6 at row 12 gives 102, and two
		// class-8 tiles from y 100 give 14 * 8 + 8 = 120. Callers treat a result more than 6 below
		// the actor as a fall and more than 4 above as a wall.
		return ((cellRow << 2) + subY << 3) + cellType;
	}

	public final int loadActorSet(String resName, String imgPrefix) {
		if (actorData == null) {
			InputStream in = openResource(resName);
			// Header of four little-endian shorts: data size, frame table offset, script index
			// offset and one skipped value, then the data.
			int size = readShortLE(in);
			actorTableOff = readShortLE(in);
			actorIndexOff = readShortLE(in);
			readShortLE(in);
			actorData = new byte[size];
			readBytes(in, actorData, 0, size);
			closeStream(in);
			return 0;
		} else if (imgNormal1 == null) {
			// Each call loads one pair of images and returns progress 20, 40, 60, then 100.
			imgNormal1 = loadImage(imgPrefix + "1n1");
			imgNormal2 = loadImage(imgPrefix + "1n2");
			return 20;
		} else if (imgFlipped1 == null) {
			imgFlipped1 = loadImage(imgPrefix + "1f1");
			imgFlipped2 = loadImage(imgPrefix + "1f2");
			// loadImage leaves the last image's width in imageWidth; flippedWidth and sideWidth
			// keep it for mirroring.
			flippedWidth = imageWidth;
			return 40;
		} else if (imgSide == null) {
			imgSide = loadImage(imgPrefix + "2n");
			sideWidth = imageWidth;
			return 60;
		} else {
			return 100;
		}
	}

	public final void drawActor(int index, int x, int y, int flags) {
		// A frame entry is 7 bytes: source x and y, width, height, pivot x and y, and a mode byte.
		int ai = actorTableOff + index * 7;
		int offX = -unsignedByte(actorData[ai++]);
		int offY = -unsignedByte(actorData[ai++]);
		int width = actorData[ai++];
		int height = actorData[ai++];
		byte pivotX = actorData[ai++];
		byte pivotY = actorData[ai++];
		int mode = unsignedByte(actorData[ai]);
		int flipped;
		// Only modes above 1 can be flipped, and only when the actor faces left.
		if (mode > 1)
			flipped = flags & 8;
		else
			flipped = 0;

		int dx;
		if (flipped == 0) {
			dx = x - pivotX;
		} else {
			dx = x + (pivotX - width);
			if (mode == 0 || mode == 128) {
				// The source x is mirrored inside the flipped sheet: width 200, source x 30 and
				// frame width 16 give -154, so the frame comes from x 154 of the mirrored image.
				offX = -flippedWidth - offX + width;
			}

			if (mode == 1) {
				offX = -sideWidth - offX + width;
			}
		}

		int dy = y - pivotY;
		int px = offX + dx;
		int py = offY + dy;
		// The clip is the frame box cut to the 132 by 156 screen; the images are placed so the
		// frame's source area falls inside it.
		if (dx < screenX) {
			width += dx - screenX;
			dx = screenX;
		}

		if (dy < screenY) {
			height += dy - screenY;
			dy = screenY;
		}

		if (dx + width - 1 >= screenX + 132) {
			width = screenX + 132 - dx;
		}

		if (dy + height - 1 >= screenY + 156) {
			height = screenY + 156 - dy;
		}

		if (width > 0 && height > 0) {
			screen.setClip(dx, dy, width, height);
			// Modes 0 and 128 draw from the two-part sheet, mode 1 from the side sheet; other
			// modes draw nothing.
			if (mode == 0 || mode == 128) {
				if (flipped == 0) {
					screen.drawImage(imgNormal1, px, py, Graphics.TOP | Graphics.LEFT);
					screen.drawImage(imgNormal2, px, py + 77, Graphics.TOP | Graphics.LEFT);
				} else {
					screen.drawImage(imgFlipped1, px, py, Graphics.TOP | Graphics.LEFT);
					screen.drawImage(imgFlipped2, px, py + 77, Graphics.TOP | Graphics.LEFT);
				}
			}

			if (mode == 1) {
				screen.drawImage(imgSide, px, py, Graphics.TOP | Graphics.LEFT);
			}

		}
	}

	// Runs one step of the actor's animation script.
	public final void updateActor(int index) {
		int pc = actorPC[index];
		// Opcode 251 applies AND, OR and XOR masks to the flags and takes this frame.
		if (unsignedByte(actorData[pc + 0]) == 251) {
			actorFlags[index] &= unsignedByte(actorData[pc + 1]);
			actorFlags[index] |= unsignedByte(actorData[pc + 2]);
			actorFlags[index] ^= unsignedByte(actorData[pc + 3]);
			actorPC[index] = pc + 4;
			return;
		}
		// Opcode 255 jumps to a 16-bit address; the instruction there runs in the same call.
		if (unsignedByte(actorData[pc + 0]) == 255) {
			int low = unsignedByte(actorData[pc + 1]);
			int high = unsignedByte(actorData[pc + 2]);
			pc = low + high * 256;
		}

		// Opcode 254 switches animation and skips that many 4-byte steps into the new script.
		if (unsignedByte(actorData[pc + 0]) == 254) {
			setAnim(index, actorData[pc + 1]);
			actorPC[index] += unsignedByte(actorData[pc + 2]) * 4;
			pc = actorPC[index];
		}

		// Opcode 253 ends the actor; opcode 252 holds for one frame.
		if (unsignedByte(actorData[pc + 0]) == 253) {
			deactivateActor(index);
			return;
		} else if (unsignedByte(actorData[pc + 0]) == 252) {
			actorPC[index] = pc + 4;
			return;
		} else {
			// Any other first byte is a frame: sprite number, then x and y steps, with x reversed
			// while the actor faces left.
			actorSprite[index] = actorData[pc + 0];
			if ((actorFlags[index] & 8) == 0) actorX[index] += actorData[pc + 1];
			else actorX[index] -= actorData[pc + 1];
			actorY[index] += actorData[pc + 2];
			actorPC[index] = pc + 4;
		}
	}

	public final void releaseActorData() {
		actorData = null;
		imgNormal1 = null;
		imgNormal2 = null;
		imgFlipped1 = null;
		imgFlipped2 = null;
		imgSide = null;
		System.gc();
	}

	public final int loadObjects(int slot) {
		// Fresh arrays for 100 slots, every one marked free before the level's objects are placed.
		actorType = new byte[100];
		actorFlags = new byte[100];
		actorX = new int[100];
		actorY = new int[100];
		actorPC = new int[100];
		actorState = new byte[100];
		actorSprite = new byte[100];
		actorSub = new byte[100];
		actorTimer = new byte[100];
		activeList = new byte[100];

		for (int index = 0; index < 100; ++index) {
			deactivateActor(index);
		}

		goalIdx = -1;
		shieldIdx = -1;
		pickIdx = -1;
		popupIdx = -1;
		walkerIdx = -1;
		playerIdx = -1;
		exitOpen = 0;
		endFlag = 0;
		fallTimer = 0;
		hurtTimer = 0;
		dyingTimer = 0;
		// Items and the hint carry over between levels through the save data; the kill count
		// starts again.
		hintCount = readSaveByte(176);
		gem1 = readSaveByte(177);
		gem2 = readSaveByte(178);
		gem3 = readSaveByte(179);
		gem4 = readSaveByte(180);
		kills = 0;
		killDigits = new byte[3];
		killDigits[2] = -1;
		killDigits[1] = -1;
		killDigits[0] = -1;
		cursorType = 20;
		InputStream in = openResource("objectset");

		for (int index = 0; index <= slot; ++index) {
			// Each level record is a count byte and 8 bytes per object: type, flags, x and y as
			// little-endian shorts halved, sub and timer.
			actorCount = readByte(in);
			if (index < slot) {
				skipBytes(in, actorCount * 8);
			} else {
				for (int obj = 0; obj < actorCount; ++obj) {
					byte type = readByte(in);
					byte flagsB = readByte(in);
					int cx = readShortLE(in);
					int cy = readShortLE(in);
					byte subB = readByte(in);
					byte timerB = readByte(in);
					int hx = cx >> 1;
					int hy = cy >> 1;
					// The type is also the starting animation, so type n starts anim n.
					switch (type) {
					case 0:
						playerIdx = obj;
						// The player always updates; the walker starts facing left.
						flagsB |= 16;
						break;
					case 1:
						walkerIdx = obj;
						flagsB |= 8;
						break;
					case 6:
						// On level slot 13 a type-6 object is dropped and the count reduced.
						if (slot == 13) {
							type = -1;
							--actorCount;
							break;
						}
						goalIdx = obj;
						break;
					case 7:
						// A nonzero sub makes a type-7 actor drift sideways; all of them start
						// rising at 7 px per frame.
						if (subB != 0) {
							flagsB |= 32;
						}

						subB = -7;
						timerB = 7;
						break;
					case 14:
						grabIdx = obj;
						break;
					case 30:
						subB = (byte) (unsignedByte(subB) >> 1);
						timerB = (byte) (unsignedByte(timerB) >> 1);
						break;
					default:
						break;
					}

					if (type >= 0) {
						addActor(obj, type, flagsB, hx, hy, type, subB, timerB);
					}
				}
			}
		}

		closeStream(in);
		if (readSaveByte(170) == slot) {
			// When the checkpoint byte equals this level, the player starts at the grab object
			// facing left and the carried item's actor is removed.
			actorX[playerIdx] = actorX[grabIdx];
			actorY[playerIdx] = actorY[grabIdx];
			actorFlags[playerIdx] |= 8;
			byte f;
			if ((f = readSaveByte(174)) != -1) {
				deactivateActor(f);
			}
		} else {
			writeSaveByte(170, -1);
			writeSaveByte(174, -1);
		}

		carryIdx = readSaveByte(174);
		grabIdx = -1;
		// Ten spare slots beyond the level's objects are scanned by the actor loops, for actors
		// spawned during play.
		actorCount += 10;
		applyItems(slot);
		return 100;
	}

	public final int setAnim(int index, int anim) {
		// Returns -1 without restarting when the animation is already running; otherwise the PC
		// comes from the 16-bit index table and the old animation is returned.
		if (actorState[index] == (byte) anim) {
			return -1;
		}

		byte prev = actorState[index];
		actorState[index] = (byte) anim;
		int pos = actorIndexOff + anim * 2;
		actorPC[index] = unsignedByte(actorData[pos + 0]) + unsignedByte(actorData[pos + 1]) * 256;
		return prev;
	}

	public final int addActor(int index, byte type, byte flags, int x, int y,
			int anim, byte sub, byte timer) {
		// A -1 slot from findFreeSlot is ignored.
		if (index < 0) {
			return -1;
		}

		actorType[index] = type;
		actorFlags[index] = flags;
		actorX[index] = x;
		actorY[index] = y;
		actorSub[index] = sub;
		actorTimer[index] = timer;
		// State -1 forces setAnim to start the script, and types below 30 run one step at once so
		// the first draw has a sprite.
		actorState[index] = -1;
		setAnim(index, anim);
		if (type < 30) {
			updateActor(index);
		}

		return index;
	}

	public final void releaseObjects() {
		actorType = null;
		actorFlags = null;
		actorX = null;
		actorY = null;
		actorPC = null;
		actorState = null;
		actorSprite = null;
		actorSub = null;
		actorTimer = null;
		activeList = null;
		System.gc();
	}

	public final void deactivateActor(int index) {
		// Exactly the pair findFreeSlot looks for; flag 1 also keeps the slot out of activeList
		// and stops its script.
		actorType[index] = -1;
		actorFlags[index] = 1;
	}

	public final void hitActors(int x1, int y1, int x2, int y2) {
		for (int index = 0; index < actorCount; ++index) {
			byte type;
			// Actors of these types inside the area are knocked out 10 px up; the player is hurt
			// instead.
			if ((type = actorType[index]) == 2 || type == 4 || type == 7 || type == 9 || type == 10 || type == 11 || type == 12 || type == 13 || type == 0) {
				int tbl = unsignedByte(actorSprite[index]) * 7;
				int hx;
				int hx2 = (hx = actorX[index] - actorData[tbl + 4]) + actorData[tbl + 2];
				int hy;
				int hy2 = (hy = actorY[index] - actorData[tbl + 5]) + actorData[tbl + 3];
				if (rectOverlaps(x1, y1, x2, y2, hx, hy, hx2, hy2)) {
					if (type == 0) {
						onPlayerHurt();
					} else {
						knockActor(index, -10);
					}
				}
			}
		}

	}

	public final int findFreeSlot(int start) {
		for (; start < 100; ++start) {
			if (actorType[start] == -1 && actorFlags[start] == 1) {
				return start;
			}
		}

		return -1;
	}

	public final int checkCollision(int a, int b) {
		int tblA = unsignedByte(actorSprite[a]) * 7;
		// Boxes come from each actor's frame entry: left = x - pivot x, right = left + width, and
		// the same for y.
		int ax1 = actorX[a] - actorData[tblA + 4];
		int ax2 = ax1 + actorData[tblA + 2];
		int ay1 = actorY[a] - actorData[tblA + 5];
		int ay2 = ay1 + actorData[tblA + 3];
		int tblB = unsignedByte(actorSprite[b]) * 7;
		int bx1 = actorX[b] - actorData[tblB + 4];
		int bx2 = bx1 + actorData[tblB + 2];
		int by1 = actorY[b] - actorData[tblB + 5];
		int by2 = by1 + actorData[tblB + 3];
		if (!rectOverlaps(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
			return -999;
		} else {
			// A hit marks actor a with flag 4 and returns its y; -999 means no overlap.
			actorFlags[a] |= 4;
			return actorY[a];
		}
	}

	public final int findBlocker(int self, int px, int py, int w, int h) {
		for (int index = 0; index < actorCount; ++index) {
			// Skips stopped actors, types 30 and above, the caller and types 27, 0, 5 and 23;
			// returns the frame table offset of the first actor hit, or -1.
			if ((actorFlags[index] & 1) == 0 && actorType[index] < 30 && index != self && actorType[index] != 27 && actorType[index] != 0 && actorType[index] != 5 && actorType[index] != 23) {
				int tbl = unsignedByte(actorSprite[index]) * 7;
				if (pointInRect(px - actorData[tbl + 2], py - actorData[tbl + 3], w, h, actorX[index] - unsignedByte(actorData[tbl + 4]), actorY[index] - unsignedByte(actorData[tbl + 5]))) {
					return tbl;
				}
			}
		}

		return -1;
	}

	public final void updateActiveList() {
		activeCount = 0;
		for (int index = 0; index < actorCount; ++index) {
			// Flag 64 is recomputed each frame from the view box; an actor at x 150 with scrollX 0
			// is inside, since viewRight is 164.
			byte flags = (byte) (actorFlags[index] & ~64);
			if (actorX[index] > viewLeft && actorX[index] < viewRight && actorY[index] > viewTop && actorY[index] < viewBottom && (flags & 1) == 0 && actorType[index] < 30) {
				flags |= 64;
			}

			// Actors in view or carrying flag 16 are listed, and only those get their flags
			// written back.
			if ((flags & 80) != 0) {
				activeList[activeCount++] = (byte) index;
				actorFlags[index] = flags;
			}
		}

	}

	public final void updateActors() {
		for (int index = 0; index < activeCount; ++index) {
			byte slot = activeList[index];
			byte type;
			// Dispatches each listed actor by type; types without a case only run their script in
			// drawActors.
			if ((type = actorType[slot]) == 0) {
				updatePlayer(slot);
			}

			if (type == 1) {
				updateWalker(slot);
			}

			if (type == 2) {
				stomp(slot);
			}

			if (type == 3) {
				pickupGem(slot);
			}

			if (type == 4) {
				settle(slot);
			}

			if (type == 5) {
				pickupHint(slot);
			}

			if (type == 6) {
				pickItem(slot);
			}

			if (type == 7) {
				updateShell(slot);
			}

			if (type == 8) {
				updateEnemy(slot);
			}

			if (type == 9) {
				updateChaser(slot);
			}

			if (type == 10) {
				updateTrap(slot);
			}

			if (type == 11) {
				updateHazard(slot);
			}

			if (type == 12) {
				updateSpring(slot);
			}

			if (type == 13) {
				updateCrate(slot);
			}

			if (type == 14) {
				grabActor(slot);
			}

			if (type == 20) {
				updatePop(slot);
			}

			if (type == 21) {
				updateRise(slot);
			}

			if (type == 22) {
				updateBomb(slot);
			}

			if (type == 23) {
				updateShield(slot);
			}

			if (type == 27) {
				updateCursor(slot);
			}

			if (type == 29) {
				updateTimer(slot);
			}
		}

		// While shieldIdx is set, that actor is pinned 10 px above the player.
		if (shieldIdx != -1) {
			actorX[shieldIdx] = actorX[playerIdx] + 0;
			actorY[shieldIdx] = actorY[playerIdx] - 10;
		}

	}

	public final void drawActors() {
		for (int index = 0; index < activeCount; ++index) {
			byte slot = activeList[index];
			// Flag 2 skips drawing, used for blinking; flag 1 stops the script.
			if ((actorFlags[slot] & 2) == 0) {
				drawActor(actorSprite[slot], actorX[slot] - scrollX + screenX,
						actorY[slot] - scrollY + screenY, actorFlags[slot]);
			}

			if ((actorFlags[slot] & 1) == 0) {
				updateActor(slot);
			}
		}

		// The item chooser draws its text page, the chosen item at its offset, the chooser and the
		// count digit; arrows blink in when more than one kind is held.
		if (popupIdx != -1) {
			int cx = actorX[popupIdx] - scrollX + screenX;
			int cy = actorY[popupIdx] - scrollY + screenY;
			if (actorSub[popupIdx] == 0 && popupText != -1) {
				screen.setClip(0, 0, 132, 156);
				drawList(screen, popupText, 1, 0, 0);
				cy += 20;
			}

			screen.setClip(0, 0, 132, 156);
			drawActor(actorSprite[cursorIdx], cx + cursorDx, cy + cursorDy, 0);
			updateActor(cursorIdx);
			drawActor(actorSprite[popupIdx], cx, cy, actorFlags[popupIdx]);
			updateActor(popupIdx);
			if (actorSub[popupIdx] == 0) {
				drawActor(70 + cursorCount, cx + 0, cy + 20, 0);
				if ((animTick & 8) == 0) {
					int count = 0;
					if (gem1 != 0) {
						++count;
					}

					if (gem2 != 0) {
						++count;
					}

					if (gem3 != 0) {
						++count;
					}

					if (gem4 != 0) {
						++count;
					}

					if (count > 1) {
						drawActor(23, cx - 20, cy + 0, 0);
						drawActor(24, cx + 20, cy + 0, 0);
					}
				}
			}
		}

		// The hint icon blinks while a hit is being absorbed.
		if (hintCount != 0 && (hurtTimer <= 0 || (animTick & 1) == 0)) {
			drawActor(0, 10, 10, 0);
		}

		if (msgTimer > 0) {
			--msgTimer;
			// Twenty-five frames after an item is collected, dialog 99 opens, shown only once per
			// save.
			if (msgTimer == 0) {
				showDialog(99);
			}
		}

		// Digits are drawn most significant first, from killDigits[2] down to killDigits[0], 8 px
		// apart from x 44, with -1 digits left blank. Two trailing 0 sprites follow, matching
		// kills * 100: kills 12 gives killDigits {2,1,-1} and shows 1200. With no kills a single 0
		// shows.
		if (exitOpen != 0) {
			int x = 44;
			int count = 0;

			int index;
			for (index = 2; index >= 0; --index) {
				if (killDigits[index] != -1) {
					++count;
					drawActor(70 + killDigits[index], x, 12, 0);
				}

				x += 8;
			}

			if (count != 0) {
				drawActor(70, x, 12, 0);
			}

			x += 8;
			drawActor(70, x, 12, 0);
		}

	}

	public final int sideOf(int index) {
		byte ref = actorTimer[index];
		// Compares the actor with the span from its reference actor's x to x plus sub: 1 right of
		// it, -1 left, 0 inside.
		if (actorX[index] > actorX[ref] + unsignedByte(actorSub[ref]))
			return 1;
		else if (actorX[index] < actorX[ref])
			return -1;
		else
			return 0;
	}

	public final int findActor(int type, int ref) {
		for (int index = 0; index < actorCount; ++index) {
			// Finds the actor of a type whose timer byte refers to ref.
			if (actorType[index] == type && actorTimer[index] == ref) {
				return index;
			}
		}

		return -1;
	}

	public final int findTargetY(int self, int x, int y) {
		int result = -999;
		if (self == playerIdx)
			pickIdx = -1;

		// Scans active actors from the end for tops to stand on: type 13 returns at once, types 4,
		// 20 and 21 raise y for later checks, and -999 means none.
		for (int index = activeCount - 1; index >= 0; --index) {
			byte slot = activeList[index];
			if ((actorFlags[slot] & 3) == 0 && slot != self) {
				byte t;
				if ((t = actorType[slot]) == 13 && x >= actorX[slot] - 4 && x <= actorX[slot] + 4 && y >= actorY[slot] - 15 && y <= actorY[slot] + 6 + 1) {
					return actorY[slot] - 11;
				}

				if (t == 4 && x >= actorX[slot] - 8 && x <= actorX[slot] + 8 && y >= actorY[slot] - 20 && y <= actorY[slot] + 6 + 1) {
					y = result = actorY[slot] - 16;
				}

				if (t == 20 && x >= actorX[slot] - 10 && x <= actorX[slot] + 10 && y >= actorY[slot] - 10 && y <= actorY[slot] + 6 + 1) {
					y = result = actorY[slot] - 7;
				}

				if (t == 21 && x >= actorX[slot] - 10 && x <= actorX[slot] + 10 && y >= actorY[slot] - 20 && y <= actorY[slot] + 6 + 1) {
					y = result = actorY[slot] - 4;
					// Standing on type 21 records it in pickIdx for the player.
					if (self == playerIdx)
						pickIdx = slot;
				}
			}
		}

		return result;
	}

	public final void resetTargets() {
		for (int index = 0; index < actorCount; ++index) {
			byte type;
			// Placed items are removed and the listed hazards become bouncing type-8 enemies.
			if ((type = actorType[index]) == 20 || type == 21 || type == 22 || type == 23) {
				deactivateActor(index);
			}

			if (type == 2 || type == 3 || type == 4 || type == 7 || type == 9 || type == 10 || type == 11 || type == 12 || type == 13) {
				bounceActor(index);
			}
		}

	}

	// Shows a dialog the first time its id is triggered; the flag is stored in the save data.
	public final int showDialog(int id) {
		if (readSaveByte(181 + id) != 0) {
			return 0;
		} else {
			writeSaveByte(181 + id, 1);
			dialogId = id;
			sceneId = 10;
			sceneNext = 10;
			// Keys are cleared so the key that triggered the dialog does not close it; returns 1
			// when shown, 0 when already seen.
			releaseKey(255);
			lastKey = 0;
			keysDown = 0;
			keysPressed = 0;
			return 1;
		}
	}

	/**
	 * Ignored while shieldIdx is set or hurtTimer runs. A held hint absorbs the hit; otherwise
	 * dyingTimer goes from 0 to 1 and updatePlayer takes over.
	 */
	public final void onPlayerHurt() {
		if (shieldIdx == -1 && hurtTimer == 0) {
			if (hintCount != 0) {
				hurtTimer = 20;
				return;
			}
			if (dyingTimer == 0) {
				++dyingTimer;
			}

			return;
		}
	}

	public final void updatePlayer(int index) {
		byte state = actorState[index];
		int dx = 0;
		int key;
		// Digits 7 and 9 (bit sets 9 and 10) do not move the player; key 9 is read separately
		// through lastKey.
		if ((key = keysDown) == 10) {
			key = 0;
		}

		if (key == 9) {
			key = 0;
		}

		int move = key & 239;
		if (popupIdx != -1) {
			move = 0;
		}

		if (state == 30) {
			++fallTimer;
		} else {
			fallTimer = 0;
		}

		actorFlags[index] &= 253;
		// A hint absorbs the hit: the player blinks for 20 frames and then loses it.
		if (hurtTimer > 0) {
			--hurtTimer;
			if (hurtTimer == 0) {
				hintCount = 0;
			} else if ((animTick & 1) == 0) {
				actorFlags[index] |= 2;
			}
		}

		// Holding down slides the view lower, 4 px per frame, up to 78 or the level's bottom edge.
		if (dyingTimer == 0 && endFlag == 0 && (move & 8) != 0 && popupIdx == -1) {
			if (lookDownY < 78 && lookDownY < levelPxH - 156 - scrollY) {
				lookDownY += 4;
			}
		} else if (lookDownY > 0) {
			lookDownY -= 4;
		}

		if (dyingTimer == 0 && endFlag == 0) {
			// Key 9 while standing, with at least one item held, opens the item chooser and goes
			// through scene 7 for one frame.
			if (lastKey == KEY_NUM9 && popupIdx == -1 && exitOpen == 0 && (state == 28 || state == 0 || state == 27) && gem1 + gem2 + gem4 + gem3 > 0) {
				startSong(2);
				lastKey = 0;
				move = 0;
				releaseKey(255);
				popupIdx = findFreeSlot(0);
				addActor(popupIdx, (byte) 27, (byte) 18, 0, 0, 20, (byte) 0, (byte) 0);
				cursorIdx = findFreeSlot(0);
				addActor(cursorIdx, (byte) cursorType, (byte) 18, 0, 0, 22, (byte) 0, (byte) 0);
				sceneId = 7;
				sceneNext = 7;
				popupText = -1;
			}

			if (move == 0 && state != 27 && state != 29 && state != 32 && state != 30 && state != 33) {
				// Standing still shows state 27 on every 64th frame and state 0 otherwise.
				if ((animTick & 63) == 0) {
					state = 27;
				} else {
					state = 0;
				}
			}

			if ((move & 1) != 0) {
				if (state != 29 && state != 32 && state != 30 && state != 33) {
					state = 28;
				}

				// Walking moves 3 px per frame and sets or clears the facing flag.
				dx = -3;
				actorFlags[index] |= 8;
			}

			if ((move & 2) != 0) {
				if (state != 29 && state != 32 && state != 30 && state != 33) {
					state = 28;
				}

				dx = 3;
				actorFlags[index] &= 247;
			}

			if ((move & 4) != 0 && (state == 28 || state == 0 || state == 27)) {
				state = 29;
			}
		}

		if (state == 33) {
			dx = 0;
		}

		while (true) {
			int dyStep;
			if (endFlag == 0) {
				// The target is the higher of tile ground and an actor top to stand on; class 99
				// starts the fall out and 98 ends the level.
				int ground = probeGround(actorX[index] + dx, actorY[index], 2);
				int blocker = findTargetY(index, actorX[index] + dx, actorY[index]);
				if (probeResult == 99) {
					ground = actorY[index] + 8;
					blocker = -999;
					++endFlag;
				}

				if (probeResult == 98) {
					phase = 90;
					if (grabIdx != -1) {
						startSong(5);
					}

					return;
				}

				int target;
				if (blocker != -999 && blocker < ground) {
					target = blocker;
				} else {
					target = ground;
				}

				dyStep = target - actorY[index];
			} else {
				dyStep = 8;
				++endFlag;
				if ((actorFlags[index] & 64) == 0) {
					phase = 90;
					return;
				}
			}

			// More than 6 px down falls, -4 to 6 steps onto it, for example ground 104 from y 100
			// steps down 4; more than 4 px up is a wall, retried with no x movement.
			if (dyStep > 6) {
				if (state != 29 && state != 32) {
					state = 30;
				}
				break;
			}

			if (dyStep >= -4) {
				if (state != 29 && state != 32) {
					actorY[index] += dyStep;
					if (state == 30) {
						state = 0;
						// A fall longer than 25 frames lands in state 33, which holds the player
						// still.
						if (fallTimer > 25) {
							state = 33;
						}

						releaseKey(4);
					}

					if (pickIdx != -1 && dyingTimer == 0) {
						state = 32;
					}
				}
				break;
			}

			if (dx == 0) {
				break;
			}

			dx = 0;
		}

		if (dyingTimer != 0) {
			// Once hit, the player waits until standing, then plays state 31 and the level ends
			// when the timer passes 20.
			if (dyingTimer == 1) {
				if (state == 28 || state == 0 || state == 27) {
					state = 31;
					++dyingTimer;
					if (grabIdx != -1) {
						deactivateActor(grabIdx);
					}
				}
			} else {
				++dyingTimer;
				if (dyingTimer > 20) {
					phase = 90;
					return;
				}
			}
		}

		if (actorState[index] != state) {
			setAnim(index, state);
			updateActor(index);
		}

		actorX[index] += dx;
		// The grabbed actor rides 25 px above the player.
		if (grabIdx != -1) {
			actorX[grabIdx] = actorX[index];
			actorY[grabIdx] = actorY[index] - 25;
		}

	}

	public final void updateWalker(int index) {
		// Touching within 12 px hurts the player.
		if (pointInRect(actorX[index] - 12, actorY[index] - 12, actorX[index] + 12, actorY[index] + 12, actorX[playerIdx], actorY[playerIdx])) {
			onPlayerHurt();
		}

		byte state = actorState[index];
		--actorTimer[index];
		// Woken by grabActor, the walker waits out its timer, then chases, turning toward the
		// player every 30 frames.
		if (actorSub[index] == 1 && actorTimer[index] <= 0) {
			actorSub[index] = 2;
			state = 34;
		}

		if (actorSub[index] == 2) {
			int dx;
			if (actorTimer[index] <= 0 && state == 34) {
				actorTimer[index] = 30;
				if (actorX[index] > actorX[playerIdx]) {
					actorFlags[index] |= 8;
				} else {
					actorFlags[index] &= 247;
				}
			}

			if ((actorFlags[index] & 8) != 0) {
				dx = -3;
			} else {
				dx = 3;
			}

			while (true) {
				int ground = probeGround(actorX[index] + dx, actorY[index], 2);
				if (probeResult == 99) {
					ground += 16;
					actorSub[index] = 5;
				}

				int diff;
				// Falling picks state 37 or 38 depending on height against the player; a wall
				// stops state 34 and switches it to 37.
				if ((diff = ground - actorY[index]) > 6) {
					if (state != 38 && state != 37) {
						if (actorY[index] - actorY[playerIdx] > -16) {
							state = 37;
						} else {
							state = 38;
						}
					}
					break;
				}

				if (diff >= -4) {
					if (state != 37) {
						actorY[index] += diff;
						if (state == 38) {
							state = 34;
						}
					}
					break;
				}

				if (dx == 0) {
					break;
				}

				dx = 0;

				if (state == 37) {
					break;
				}

				if (state == 34) {
					state = 37;
					break;
				}
			}

			setAnim(index, state);
			actorX[index] += dx;
		}

		// After falling out through class 99 it is removed once below the level.
		if (actorSub[index] == 5 && actorY[index] > levelPxH) {
			deactivateActor(index);
			return;
		}

	}

	public final void stomp(int index) {
		if (checkCollision(index, playerIdx) != -999) {
			onPlayerHurt();
			knockActor(index, -8);
		}

	}

	public final void pickupGem(int index) {
		// Timer 0 means still in place; the first touch only shows dialog 3, so the item is taken
		// on a later touch.
		if (actorTimer[index] == 0) {
			if (checkCollision(index, playerIdx) != -999) {
				startSong(3);
				if (showDialog(3) != 0) {
					return;
				}

				if (actorSub[index] == 0) {
					setAnim(index, 22);
					++gem1;
					writeSaveByte(177, readSaveByte(177) + 1);
					showDialog(20);
					msgTimer = 25;
				}

				if (actorSub[index] == 1) {
					setAnim(index, 23);
					++gem2;
					writeSaveByte(178, readSaveByte(178) + 1);
					showDialog(21);
					msgTimer = 25;
				}

				if (actorSub[index] == 2) {
					setAnim(index, 24);
					++gem3;
					writeSaveByte(179, readSaveByte(179) + 1);
					showDialog(22);
					msgTimer = 25;
				}

				if (actorSub[index] == 3) {
					setAnim(index, 25);
					++gem4;
					writeSaveByte(180, readSaveByte(180) + 1);
					showDialog(23);
					msgTimer = 25;
				}

				// A collected item is listed so it stays gone and then rises 1, 2, 3 px and so on
				// each frame until it leaves the view.
				++actorTimer[index];
				actorFlags[index] |= 16;
				addItem(level, index);
				return;
			}
		} else {
			if ((actorFlags[index] & 64) == 0) {
				deactivateActor(index);
			}

			actorY[index] -= actorTimer[index]++;
		}

	}

	public final void settle(int index) {
		int st;
		if ((st = actorSub[index]) != 0) {
			// Drops by sub at up to 3 px per frame: sub 7 moves 3, 3 then 1.
			if (st > 3) {
				actorY[index] += 3;
				st -= 3;
			} else {
				actorY[index] += st;
				st = 0;
			}

			actorSub[index] = (byte) st;
		}

	}

	public final void pickupHint(int index) {
		// Taken only while no hint is held; the actor becomes a 20-frame blinking timer.
		if (hintCount == 0 && checkCollision(index, playerIdx) != -999) {
			startSong(3);
			resetActor(index);
			++hintCount;
			showDialog(5);
		}

	}

	public final void pickItem(int slot) {
		if (checkCollision(slot, playerIdx) != -999) {
			startSong(3);
			carryIdx = slot;
			// The carried item is saved at once, and flag 187, dialog 6's seen flag, is cleared so
			// that dialog can show again.
			writeSaveByte(174, carryIdx);
			labels[0] = new StringBuffer(
					new StringBuffer().append(
					Integer.toString(6 - readSaveByte(175) - 1)).append(
					" ").toString());
			resetActor(slot);
			showDialog(6);
			writeSaveByte(187, 0);
		}

	}

	public final void updateShell(int index) {
		if (checkCollision(index, playerIdx) != -999) {
			onPlayerHurt();
			knockActor(index, -30);
			return;
		} else {
			// sub is a vertical speed that rises each frame; past timer it flips to -timer, so a
			// type-7 actor starting at -7 swings between -7 and 7, reversing sideways drift at
			// each turn.
			if (actorSub[index] > actorTimer[index]) {

				if ((actorFlags[index] & 32) != 0) {
					actorFlags[index] ^= 8;
				}

				actorSub[index] = (byte) -actorTimer[index];
			}

			actorY[index] += actorSub[index];
			if ((actorFlags[index] & 32) != 0) {
				if ((actorFlags[index] & 8) == 0) {
					actorX[index] += 2;
				} else {
					actorX[index] -= 2;
				}
			}

			if (Math.abs(actorSub[index]) > 6 || (phase & 1) == 0) {
				++actorSub[index];
			}

			return;
		}
	}

	public final void updateEnemy(int index) {
		actorFlags[index] |= 16;
		if (checkCollision(index, playerIdx) != -999) {
			++kills;
			startSong(2);
			deactivateActor(index);

			// increment the decimal kill counter
			for (int digit = 0; digit < 3; ++digit) {
				if (killDigits[digit] == -1) {
					killDigits[digit] = 1;
					return;
				}

				++killDigits[digit];
				if (killDigits[digit] != 10) {
					break;
				}

				killDigits[digit] = 0;
			}

			return;
		} else {
			// Two actors on two levels are held at a fixed height.
			if (index == 4 && level == 5) {
				actorY[index] = 190;
				return;
			}

			if (index == 2 && level == 8) {
				actorY[index] = 125;
				return;
			}

			if ((actorFlags[index] & 64) == 0) {
				deactivateActor(index);
			}

			// Falls with speed rising to 4, then bounces off the ground with the speed reversed.
			if (actorSub[index] < 4) {
				++actorSub[index];
			}

			actorY[index] += actorSub[index];
			int ground;
			if (actorSub[index] > 0 && (ground = probeGround(
					actorX[index], actorY[index], 2)) < actorY[index]) {
				actorSub[index] = (byte) -actorSub[index];
				actorY[index] = ground;
			}

			return;
		}
	}

	public final void updateChaser(int index) {
		if (actorSub[index] == 0) {
			for (int slot = 0; slot < activeCount; ++slot) {
				byte other = activeList[slot];
				byte typeB;
				int dyy;
				// Waits until the player is below in a steep cone, half the drop above the side
				// gap: 40 down and 15 across triggers, as does an item 20 or 22 below within 32
				// px.
				if ((typeB = actorType[other]) == 0 && (dyy = actorY[index] - actorY[other]) < 0) {
					int absDy = -dyy >> 1;
					int absDx;
					if ((absDx = actorX[index] - actorX[other]) < 0) {
						absDx = -absDx;
					}

					if (absDy > absDx) {
						actorSub[index] = 1;
						setAnim(index, 15);
						actorFlags[index] |= 16;
					}
				}

				if ((typeB == 20 || typeB == 22) && actorY[index] - actorY[other] < 0) {
					int adx;
					if ((adx = actorX[index] - actorX[other]) < 0) {
						adx = -adx;
					}

					if (adx < 32) {
						actorSub[index] = 1;
						setAnim(index, 15);
						actorFlags[index] |= 16;
					}
				}
			}
		} else {
			// Falls 3 px per frame; hitting the player hurts, item 20 knocks it out, item 22 is
			// armed with sub 2, and landing knocks it out as well.
			actorY[index] += 3;

			for (int slot = 0; slot < activeCount; ++slot) {
				byte other = activeList[slot];
				byte typeC;
				if ((typeC = actorType[other]) == 0 && checkCollision(index, other) != -999) {
					onPlayerHurt();
					knockActor(index, 4);
					return;
				}

				if (typeC == 20 && checkCollision(index, other) != -999) {
					knockActor(index, 12);
					return;
				}

				if (typeC == 22 && checkCollision(index, other) != -999) {
					actorSub[other] = 2;
					knockActor(index, 12);
					return;
				}
			}

			int probeY = actorY[index] + 16;
			int ground = probeGround(actorX[index], probeY, 2);
			if (probeResult == 99) {
				deactivateActor(index);
				return;
			}

			if (ground < probeY) {
				knockActor(index, 8);
				return;
			}

			if ((actorFlags[index] & 64) == 0) {
				deactivateActor(index);
			}

			return;
		}
	}

	public final void updateTrap(int index) {
		// Trap box is 8 px each way from its position.
		if (pointInRect(actorX[index] - 8, actorY[index] - 8, actorX[index] + 8, actorY[index] + 8, actorX[playerIdx], actorY[playerIdx])) {
			onPlayerHurt();
			knockActor(index, -10);
		}

	}

	public final void updateHazard(int index) {
		if (checkCollision(index, playerIdx) != -999) {
			onPlayerHurt();
			knockActor(index, 0);
		}

	}

	public final void updateSpring(int index) {
		if (checkCollision(index, playerIdx) != -999) {
			onPlayerHurt();
			knockActor(index, -16);
			return;
		} else {
			int side;
			// Faces away from its reference span when outside it.
			if ((side = sideOf(index)) > 0) {
				actorFlags[index] |= 8;
			}

			if (side < 0) {
				actorFlags[index] &= 247;
			}

			return;
		}
	}

	public final void updateCrate(int index) {
		// State 13 switches to 16 whenever animTick bit 64 is clear; only state 17 hurts.
		if ((animTick & 64) == 0 && actorState[index] == 13) {
			setAnim(index, 16);
		}

		if (actorState[index] == 17 && checkCollision(index, playerIdx) != -999) {
			onPlayerHurt();
		}

	}

	/**
	 * Collecting the type-14 actor wakes the walkerIdx actor after 20 frames and frees placed
	 * objects. It also turns hazards into bouncing enemies, opens the exit and saves the level at
	 * 170, so a restart puts the player here.
	 */
	public final void grabActor(int index) {
		if (grabIdx == -1 && checkCollision(index, playerIdx) != -999) {
			startSong(4);
			grabIdx = index;
			setAnim(walkerIdx, 36);
			actorSub[walkerIdx] = 1;
			actorTimer[walkerIdx] = 20;
			actorFlags[walkerIdx] |= 16;
			resetTargets();
			exitOpen = 1;
			showDialog(14);
			writeSaveByte(170, level);
			if (shieldIdx != -1) {
				deactivateActor(shieldIdx);
			}

			shieldIdx = -1;
		}

	}

	public final void updatePop(int index) {
		// sub 1 is armed, 2 used, 0 inert; touching while armed plays animation 18 once.
		if (actorSub[index] != 0) {
			if (checkCollision(index, playerIdx) != -999) {
				if (actorSub[index] == 1) {
					setAnim(index, 18);
					actorSub[index] = 2;
					return;
				}
			} else {
				actorSub[index] = 1;
			}
		}

	}

	public final void updateRise(int index) {
		// sub 1 falls 4 px per frame; landing sets sub 2 and flags 0, and falling out of the level
		// removes it.
		if (actorSub[index] == 1) {
			actorFlags[index] = 16;
			int y1 = actorY[index] + 4;
			int ground = probeGround(actorX[index], y1, 2);
			if (probeResult == 99) {
				deactivateActor(index);
				return;
			}

			if (ground < y1) {
				y1 = ground;
				actorSub[index] = 2;
				actorFlags[index] = 0;
			}

			actorY[index] = y1;
		}
	}

	public final void updateBomb(int index) {
		if (actorSub[index] != 0) {
			int x1 = actorX[index];
			int y1 = actorY[index];
			// Touching another actor cuts the fuse to 2, so it goes off next frame.
			if (findBlocker(cursorIdx, x1 - 6, y1 - 14, x1 + 6, y1 + 2) >= 0) {
				actorSub[index] = 2;
			}

			if (actorSub[index] == 1) {
				actorFlags[index] = 16;
				int y3 = actorY[index] + 4;
				int ground = probeGround(actorX[index], y3, 2);
				if (probeResult == 99) {
					deactivateActor(index);
					return;
				}

				if (ground < y3) {
					y3 = ground;
					// Landing starts a 25-frame fuse; timer -1 means no countdown actor yet.
					actorSub[index] = 25;
					actorTimer[index] = -1;
					actorFlags[index] = 0;
				}

				actorY[index] = y3;
			}

			if (actorSub[index] > 1) {
				--actorSub[index];
				if (actorSub[index] < 2) {
					// At sub 1 the bomb is knocked out and every listed actor within 16 px is hit.
					knockActor(index, -10);
					hitActors(actorX[index] - 16, actorY[index] - 16, actorX[index] + 16, actorY[index] + 16);
					return;
				}

				if (actorTimer[index] == -1) {
					// The countdown actor is type 99, which updateActiveList never lists, so it is
					// pushed onto activeList by hand each frame.
					actorTimer[index] = (byte) addActor(findFreeSlot(0), (byte) 99, (byte) 0, actorX[index] + 0, actorY[index] + 10, 26, (byte) 0, (byte) 0);
					return;
				}

				// Countdown sprite is 71 + (sub - 2) / 8: sub 23 shows 73 and sub 9 shows 71.
				actorSprite[actorTimer[index]] = (byte) (71 + (actorSub[index] - 2 >> 3));
				activeList[activeCount++] = actorTimer[index];
			}
		}

	}

	/**
	 * While sub is set this actor is shieldIdx, which blocks damage and pins it above the player.
	 * timer rises every 4 frames; past 23 the actor blinks and past 30 it ends, about 124 frames
	 * from 0.
	 */
	public final void updateShield(int slot) {
		if (actorSub[slot] != 0) {
			shieldIdx = slot;
			if ((animTick & 3) == 0) {
				++actorTimer[slot];
				if (actorTimer[slot] > 23) {
					actorFlags[slot] ^= 2;
				}

				if (actorTimer[slot] > 30) {
					deactivateActor(slot);
					shieldIdx = -1;
				}
			}
		}

	}

	public final void updateCursor(int index) {
		if (actorSub[index] == 0) {
			// choosing which collected item to place
			actorX[index] = scrollX + 66;
			actorY[index] = scrollY + 20;
			int dirX = 0;
			if ((keysDown & 2) != 0) {
				startSong(2);
				releaseKey(255);
				dirX = 1;
			}

			if ((keysDown & 1) != 0) {
				startSong(2);
				releaseKey(255);
				dirX = -1;
			}

			int cur = actorType[cursorIdx] + dirX;
			int anim = 20;
			cursorCount = 0;
			cursorDy = 0;
			cursorDx = 0;

			// Ends only on a kind with a count above 0; updatePlayer opens the chooser only when
			// some count is positive.
			do {
				if (cur > 23) {
					cur = 20;
				}

				if (cur < 20) {
					cur = 23;
				}

				if (cur == 20) {
					popupText = 5;
					cursorCount = gem1;
					cursorDy = 5;
					anim = 22;
					if (gem1 == 0) {
						cur += dirX;
					}
				}

				if (cur == 21) {
					popupText = 6;
					cursorCount = gem2;
					cursorDy = 4;
					anim = 23;
					if (gem2 == 0) {
						cur += dirX;
					}
				}

				if (cur == 22) {
					popupText = 7;
					cursorCount = gem3;
					cursorDy = 7;
					anim = 24;
					if (gem3 == 0) {
						cur += dirX;
					}
				}

				if (cur == 23) {
					popupText = 8;
					cursorCount = gem4;
					cursorDy = 2;
					anim = 25;
					if (gem4 == 0) {
						cur += dirX;
					}
				}

				if (cursorCount == 0 && dirX == 0) {
					dirX = 1;
				}
			} while (cursorCount <= 0);

			// Fire switches to placement mode, starting at the centre of the view.
			if ((keysDown & 16) != 0 && cursorCount > 0) {
				startSong(2);
				releaseKey(255);
				actorSub[index] = 1;
				actorX[index] = scrollX + 66;
				actorY[index] = scrollY + 78;
			}

			actorType[cursorIdx] = (byte) cur;
			if (lastKey != KEY_NUM9)
				cursorType = cur;

			if (setAnim(cursorIdx, anim) >= 0) {
				updateActor(cursorIdx);
			}
		} else {
			// moving the chosen item to its drop position
			int x1 = actorX[index];
			int y1 = actorY[index];
			// Placement moves 2 px per frame within 15 px of the view's edges.
			if ((keysDown & 1) != 0 && x1 > scrollX + 15) {
				x1 -= 2;
			}

			if ((keysDown & 2) != 0 && x1 < scrollX + 132 - 15) {
				x1 += 2;
			}

			if ((keysDown & 4) != 0 && y1 > scrollY + 15) {
				y1 -= 2;
			}

			if ((keysDown & 8) != 0 && y1 < scrollY + 132 - 15) {
				y1 += 2;
			}

			actorX[index] = x1;
			actorY[index] = y1;
			byte cur = actorType[cursorIdx];
			int ground = y1 - 1;
			// Kinds 20 and 21 need ground below and no blocking actor, kind 22 needs ground, and
			// kind 23 is valid only while it overlaps the player.
			if (cur == 20) {
				if ((ground = probeGround(x1, y1, 2)) >= y1 && findBlocker(cursorIdx, x1 - 12, y1 - 10, x1 + 10, y1 + 4) >= 0) {
					ground = y1 - 1;
				}
			} else if (cur == 21) {
				if ((ground = probeGround(x1, y1, 10)) >= y1 && findBlocker(cursorIdx, x1 - 13, y1 - 13, x1 + 12, ground + 4) >= 0) {
					ground = y1 - 1;
				}
			} else if (cur == 22) {
				ground = probeGround(x1, y1, 10);
			} else if (cur == 23 && checkCollision(index, playerIdx) != -999) {
				ground = y1 + 1;
			}

			if (ground >= y1) {
				setAnim(index, 20);
				// Fire on a valid spot spends one item, drops the chosen actor there and live, and
				// closes the chooser.
				if ((keysDown & 16) != 0) {
					startSong(2);
					releaseKey(255);
					lastKey = 0;
					keysDown = 0;
					if (cur == 20) {
						--gem1;
					}

					if (cur == 21) {
						--gem2;
					}

					if (cur == 22) {
						--gem3;
					}

					if (cur == 23) {
						--gem4;
					}

					actorX[cursorIdx] = x1 + cursorDx;
					actorY[cursorIdx] = y1 + cursorDy;
					actorFlags[cursorIdx] = 0;
					actorSub[cursorIdx] = 1;
					deactivateActor(popupIdx);
					popupIdx = -1;
				}
			} else {
				setAnim(index, 21);
			}

			updateActor(index);
		}

		// Key 9 again cancels and removes both actors; lastKey is cleared so it acts once.
		if (lastKey == KEY_NUM9) {
			startSong(2);
			deactivateActor(popupIdx);
			deactivateActor(cursorIdx);
			popupIdx = -1;
			releaseKey(255);
		}

		lastKey = 0;
	}

	public final void resetActor(int index) {
		// Becomes a type-29 actor that blinks and disappears after 20 frames.
		actorTimer[index] = 20;
		actorType[index] = 29;
	}

	public final void updateTimer(int index) {
		actorFlags[index] &= 253;
		if ((animTick & 1) == 0) {
			actorFlags[index] |= 2;
		}

		--actorTimer[index];
		if (actorTimer[index] <= 0) {
			deactivateActor(index);
		}

	}

	public final void knockActor(int index, int dy) {
		int k;
		// A type-4 actor passes its fall on to the type-4 actor referring to it: sub grows by the
		// height gap, so 16 px apart adds 16 for settle to drop.
		if (actorType[index] == 4 && (k = findActor(4, index)) != -1) {
			actorTimer[k] = actorTimer[index];
			actorSub[k] += actorY[index] - actorY[k] + actorSub[index];
		}

		actorY[index] += dy;
		// Type 28 has no update case, and flag 16 keeps its script running.
		actorType[index] = 28;
		actorFlags[index] = 16;
		setAnim(index, 19);
		updateActor(index);
	}

	public final void bounceActor(int index) {
		// Becomes a type-8 enemy starting upward at 4 px per frame.
		actorY[index] -= 4;
		actorSub[index] = -4;
		actorType[index] = 8;
		actorFlags[index] = 0;
		setAnim(index, 8);
		updateActor(index);
	}

	final void saveSoundSetting() {
		byte[] bs = new byte[1];
		bs[0] = (byte) soundSetting;
		// One byte in store S0, record 1.
		saveRecordAt("S0", 0, 1, bs);
	}

	final void loadSoundSetting() {
		if (soundLoaded == 1) {
			return;
		}

		soundLoaded = 1;
		byte[] bs;
		// Only the first call loads; a missing record leaves sound on.
		if ((bs = loadRecordAt("S0", 0)) != null) {
			soundSetting = bs[0];
			if (soundSetting != 0) {
				soundSetting = 1;
			}
		} else {
			soundSetting = 1;
		}

	}

	public final void releaseMenuState() {
		for (int index = 0; index < 15; ++index) {
			// Images, name buffer and strings are dropped before play starts.
			itemImages[index] = null;
		}
		nameBuf = null;
		releaseTexts();
		System.gc();
	}

	// Renders one menu box into its own image and records its position and slide-in start.
	public final int drawMenu(Graphics g, int titleIdx, int slot, int y,
			int align, int width, int arrows) {
		int total = 0;
		int extraH = 0;
		int extraW = 0;
		if (arrows != 0) {
			// With arrows the box shrinks to leave room for arrow sprites on both sides.
			extraW = spriteW[19] + 1;
			width = 132 - (extraW + 1 << 1);
		}

		if (sceneId == 10 && portraitId != -1) {
			extraH = 35;
		}

		if (sceneId == 12) {
			extraH = 1 + spriteH[24] + 1 + 1;
			if (portraitId != -1) {
				extraH += spriteH[portraitId] + 1;
			}
		}

		// A pass with no Graphics only measures: it returns the text height and leaves the widest
		// line in maxTextWidth.
		int textH = drawText(texts[titleIdx], null, 66, 0, Graphics.TOP | Graphics.HCENTER,
				Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, width, 16777215, 0, 0);
		int textBoxH = textH + 2;

		int scoreY = 0;
		int bonusY = 0;
		int killsY = 0;
		// Box height rounds up to a multiple of 8, so 22 becomes 24; width rounds maxTextWidth + 6
		// the same way, so 60 gives 72.
		int boxH = textH + 7 >> 3 << 3;
		int textY = (boxH - textBoxH >> 1) + extraH;
		int imgH = boxH + extraH;
		int imgW = maxTextWidth + 6 + 7 >> 3 << 3;
		if (arrows != 0) {
			imgW = width;
		}

		if (sceneId == 4) {
			imgW += 2;
		}

		if (sceneId == 9) {
			if (score < 0) {
				score = 0;
			}

			int adjusted = score;
			if (hintCount != 0) {
				adjusted += 500;
			}

			// Results total is time bonus, plus 500 with a hint, plus 100 per kill; a new best
			// adds one row.
			total = adjusted + kills * 100;
			imgW = 132;
			int rows = 5;
			if (total > readSaveInt(level)) {
				rows++;
			}

			imgH = rows * 16 + spriteH[20] + spriteH[21] + spriteH[22];
			if (level < 6) {
				imgH += 11;
			}
		}

		// Align 0 puts the box at the left, 2 at the right, anything else centred.
		if (align == 0) {
			itemPos[slot << 1] = 11 + extraW;
		} else if (align == 2) {
			itemPos[slot << 1] = 122 - imgW - 1 + extraW;
		} else {
			itemPos[slot << 1] = 1 + (width - imgW >> 1) + extraW;
		}

		itemPos[(slot << 1) + 1] = y;

		int textColor = 16777215;
		++imgH;
		itemHeight = imgH;
		itemImages[slot] = newImage(itemImages[slot], imgW, imgH);
		Graphics imgGraphics = itemImages[slot].getGraphics();
		int halfW = imgW >> 1;
		imgGraphics.setColor(0);
		imgGraphics.fillRect(0, 0, imgW, imgH);
		imgGraphics.setColor(0);
		imgGraphics.drawRect(0, 0, imgW, imgH);
		if (sceneId == 9) {
			imgGraphics.setColor(0);
			textY++;
			drawText(texts[31 + level / 5], imgGraphics, halfW,
					textY, Graphics.TOP | Graphics.HCENTER, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, width, textColor, 1, 0);
			textY += 30;
			String s = new StringBuffer().append((Object) texts[40]).append(
					" ").append(level % 5 + 1).toString();
			drawText(new StringBuffer(s), imgGraphics, halfW,
					textY, Graphics.TOP | Graphics.HCENTER, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 17, width, textColor, 1, 0);
			textY += 11;
			drawText(texts[52], imgGraphics, 10, textY, Graphics.TOP | Graphics.LEFT, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL,
					16, width, textColor, 1, 0);
			drawText(new StringBuffer(Integer.toString(readSaveInt(level))),
					imgGraphics, imgW - 10, textY, Graphics.TOP | Graphics.RIGHT, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 17, width,
					textColor, 1, 0);
			textY += 11;
			drawText(texts[53], imgGraphics, halfW, textY, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 16, width, textColor, 1, 0);
			textY += 11;
			scoreY = textY;
			drawText(new StringBuffer(Integer.toString(score)), imgGraphics,
					imgW - 10, textY, Graphics.TOP | Graphics.RIGHT, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 17, width, textColor, 1, 0);
			if (spriteH[20] > 11) {
				textY += spriteH[20];
			} else {
				textY += 11;
			}

			bonusY = textY;
			if (hintCount != 0) {
				drawText(new StringBuffer(Integer.toString(500)), imgGraphics, imgW - 10, textY, Graphics.TOP | Graphics.RIGHT, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, width, textColor, 1, 0);
			} else {
				drawText(new StringBuffer(Integer.toString(0)), imgGraphics, imgW - 10, textY, Graphics.TOP | Graphics.RIGHT, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, width, textColor, 1, 0);
			}

			if (spriteH[21] > 16) {
				textY += spriteH[21];
			} else {
				textY += 11;
			}

			textY++;
			killsY = textY;
			drawText(new StringBuffer(Integer.toString(kills * 100)), imgGraphics, imgW - 10, textY - 6, Graphics.TOP | Graphics.RIGHT, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 17, width, textColor, 1, 0);
			if (spriteH[22] > 16) {
				textY += spriteH[22];
			} else {
				textY += 11;
			}

			textY++;
			drawText(texts[55], imgGraphics, 10, textY, Graphics.TOP | Graphics.LEFT, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL,
					16, width, textColor, 1, 0);
			drawText(new StringBuffer(Integer.toString(total)), imgGraphics,
					imgW - 10, textY, Graphics.TOP | Graphics.RIGHT, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 17, width, textColor, 1, 0);
			textY += 11;
			// A new best is written and flushed while this box is built.
			if (total > readSaveInt(level)) {
				drawText(texts[54], imgGraphics, halfW, textY, Graphics.TOP | Graphics.HCENTER, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 17, width, textColor, 1, 0);
				writeSaveInt(level, total);
				flushSaveFile();
			}

		} else {
			drawText(texts[titleIdx], imgGraphics, imgW >> 1, textY + 1, Graphics.TOP | Graphics.HCENTER, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, width, textColor, 1, 0);
		}

		if (sceneId == 9) {
			drawSpriteIndex(10, scoreY - 1, 20, 0, imgGraphics, imgGraphics, imgW, imgH);
			drawSpriteIndex(10, bonusY, 21, 0, imgGraphics, imgGraphics, imgW, imgH);
			drawSpriteIndex(10, killsY, 22, 0, imgGraphics, imgGraphics, imgW, imgH);
		}

		if (sceneId == 12) {
			if (portraitId != -1) {
				drawSpriteIndex(imgW - spriteW[portraitId] >> 1, 1, portraitId, 0, imgGraphics, imgGraphics, imgW, imgH);
				drawSpriteIndex(3 + (spriteW[24] >> 1), 2 + spriteH[portraitId], 24, 0, imgGraphics, imgGraphics, imgW, imgH);
			} else {
				drawSpriteIndex(1 + (spriteW[24] >> 1), 1, 24, 0, imgGraphics, imgGraphics, imgW, imgH);
			}
		}

		if (sceneId == 10) {
			// drawActor draws on screen, so screen is pointed at the box image for the portrait
			// and then put back.
			Graphics savedScreen = screen;
			screen = imgGraphics;
			if (portraitId != -1) {
				drawActor(portraitId, screenX + (imgW >> 1), screenY + (extraH >> 1) + portraitY, 0);
			}

			screen = savedScreen;
		}

		itemTarget[slot << 1] = itemPos[slot << 1];
		itemTarget[(slot << 1) + 1] = itemPos[(slot << 1) + 1];
		// The off-screen slide position depends on transType: right, left, above or below.
		if (transType == 3) {
			itemTarget[slot << 1] = 2 + width;
		} else if (transType == 2) {
			itemTarget[slot << 1] = -imgW;
		} else if (transType == 0) {
			itemTarget[(slot << 1) + 1] = -itemHeight;
		} else if (transType == 1) {
			itemTarget[(slot << 1) + 1] = 136;
		}

		itemSize[slot << 1] = imgW;
		itemSize[(slot << 1) + 1] = itemHeight;
		return imgH;
	}

	public final void drawMenuItem(int index, boolean animate, int arrows) {
		int x = itemPos[index << 1];
		int y = itemPos[(index << 1) + 1];
		if (transPhase == 0) {
			// Sliding in moves from the off-screen position over 10 frames: target -72, position
			// 30, frame 5 gives -72 + 51 = -21; sliding out takes 5 frames.
			x = itemTarget[index << 1] + sceneTimer
					* (x - itemTarget[index << 1]) / 10;
			y = itemTarget[(index << 1) + 1] + sceneTimer
					* (y - itemTarget[(index << 1) + 1]) / 10;
		} else if (transPhase == 2) {
			x += sceneTimer * (itemTarget[index << 1] - x) / 5;
			y += sceneTimer
					* (itemTarget[(index << 1) + 1] - y) / 5;
		}

		if (sceneId == 10) {
			y = itemPos[(index << 1) + 1];
		}

		if (arrows != 0) {
			int width = itemImages[index].getWidth();
			int height = itemImages[index].getHeight();
			int arrowY = y + scrollOffset + (height - spriteH[15] >> 1);
			int arrowY2 = y + scrollOffset
					+ (height - spriteH[18] >> 1);
			drawSpriteIndex(x - 1, arrowY, 15, 0, screen, screen, width, height);
			drawSpriteIndex(x + width, arrowY, 16, 0, screen, screen, width, height);
			// The selected item gets a second pair of arrows.
			if (animate && index == menuSel) {
				drawSpriteIndex(x - 2, arrowY2, 19, 0, screen, screen, width, height);
				drawSpriteIndex(x + width + 1, arrowY2, 18, 0, screen, screen, width, height);
			}

		}

		// The level page of scene 8 draws its own content instead of the box.
		if (sceneId != 8 || subPage != 1)
			screen.drawImage(itemImages[index], x, y + scrollOffset, 0);

		itemLast[index << 1] = x;
		itemLast[(index << 1) + 1] = y;
	}

	// Builds one menu item per call; once all are built, draws them and handles navigation.
	public final int runMenu(Graphics g, int firstText, int count, int align, int arrows) {
		// One item image is built per frame, and 128 is returned until all count items exist.
		if (menuFlag == 0) {
			if (sceneTimer == 0) {
				for (int index = 0; index < 15; ++index) {
					itemImages[index] = null;
				}

				itemCount = 0;
			}

			System.gc();
			listTop = 1;
			int top = listTop;
			if (sceneId == 8 || sceneId == 9 || sceneId == 12) {
				top = 1;
				listTop = 1;
			}

			// Items stack 2 px apart.
			if (itemCount != 0) {
				top = itemPos[1 + (itemCount - 1 << 1)]
						+ itemSize[1 + (itemCount - 1 << 1)] + 2;
			}

			drawMenu(g, firstText + itemCount, itemCount, top, align, 130, arrows);
			++itemCount;
			if (itemCount != count) {
				return 128;
			}

			menuFlag = 1;
			// A short list is centred: one item at y 1 and 40 high moves down 47 to y 48.
			if (itemPos[1 + (itemCount - 1 << 1)]
					+ itemSize[1 + (itemCount - 1 << 1)] < 135) {
				int shift = (135 - listTop)
						- (itemPos[1 + (itemCount - 1 << 1)]
								+ itemSize[1 + (itemCount - 1 << 1)]
								- itemPos[1]);
				for (int index = 0; index < itemCount; ++index) {
					itemPos[1 + (index << 1)] += shift >> 1;
					if (transType == 2 || transType == 3) {
						itemTarget[1 + (index << 1)] += shift >> 1;
					}
				}

			}

			sceneTimer = 0;
			// The remembered selection is restored once the list is complete.
			menuSel = sceneSel[sceneId];
			scrollOffset = 0;
			scrollTarget = 0;
		}

		if (transPhase == 1) {
			if (menuSel != -1) {
				scrollTarget = 0;
				// Scrolls so the selected item's bottom stays at or above 135, easing halfway each
				// frame.
				if (itemPos[(menuSel << 1) + 1]
						+ itemSize[(menuSel << 1) + 1] > 135) {
					scrollTarget = 135
							- (itemPos[(menuSel << 1) + 1] + itemSize[(menuSel << 1) + 1]);
				}
			}

			int diffS;
			if ((diffS = scrollOffset - scrollTarget) != 0) {
				scrollOffset -= diffS >> 1;
			}
		}

		for (int index = 0; index < itemCount; ++index) {
			drawMenuItem(index, true, arrows);
		}

		// Back returns -1, fire the index, and up and down wrap: with 3 items, down from 2 goes to
		// 0; otherwise index | 128 is returned.
		if (menuSel != -1) {
			if ((keysPressed & 128) != 0) {
				return -1;
			}

			if ((keysPressed & 8) != 0) {
				++menuSel;
			} else if ((keysPressed & 4) != 0) {
				--menuSel;
			} else if ((keysPressed & 16) != 0) {
				return menuSel;
			}

			if (menuSel < 0) {
				menuSel = count - 1;
			} else if (menuSel == count) {
				menuSel = 0;
			}

			return menuSel | 128;
		}

		// With menuSel -1 the item is a text page: up and down scroll, any other key returns -1,
		// and the scroll stays within the item.
		if ((keysPressed & 4) != 0) {
			scrollTarget += 5;
		} else if ((keysPressed & 8) != 0) {
			scrollTarget -= 5;
		} else if ((keysDown & 4) != 0) {
			scrollTarget += 3;
		} else if ((keysDown & 8) != 0) {
			scrollTarget -= 3;
		} else if (keysPressed != 0) {
			return -1;
		}

		if (itemSize[1] > 136 - listTop) {
			if (scrollTarget + itemPos[1] + itemSize[1] + 1 < 136) {
				scrollTarget = 135 - itemPos[1] - itemSize[1];
			}

			if (scrollTarget > 0) {
				scrollTarget = 0;
			}
		} else {
			scrollTarget = 0;
		}

		return 0;
	}


	public final int drawList(Graphics imgGraphics, int firstText, int count, int startTop, int arrows) {
		// Drawn directly each frame, centred on y 78 with 18 px rows; 2 rows start at 59.
		int top = 78 - (count * 18 + 2) / 2;
		int[] itemY = new int[count];
		int maxW = 0;
		if (startTop != -1) {
			top = startTop;
		}

		if (smallFont == null) {
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			if (imgGraphics != null) {
				imgGraphics.setFont(smallFont);
			}
		}

		int index;
		for (index = 0; index < count; ++index) {
			itemY[index] = top + 2 + index * 18;
			if (stringWidth(smallFont, menuTexts[firstText + index]
					.toString()) > maxW) {
				maxW = stringWidth(smallFont, menuTexts[firstText + index]
						.toString());
			}

		}

		int listW = maxW + 36;
		int listH = count * 18 + 2;
		imgGraphics.setColor(0);
		imgGraphics.drawRect(-1, top - 1, 133, listH + 1);
		imgGraphics.setColor(0);
		imgGraphics.fillRect(0, top, 132, listH);

		for (index = 0; index < count; ++index) {
			if (index == menuSel && arrows != 0) {
				drawActor(24, 66 - (listW >> 1) + 7, itemY[index] + 8 + 12 - 8 - 4, 0);
			}

			imgGraphics.setClip(-1, top - 1, 133, listH + 1);
			drawText(menuTexts[firstText + index], imgGraphics, 66, itemY[index], Graphics.TOP | Graphics.HCENTER, Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 16, 132, 16777215, 0, 0);
		}

		if (menuSel != -1) {
			// Any key while the last code is -22 returns -1; otherwise the keys work as in runMenu
			// and 128 means no choice yet.
			if (keysPressed != 0 && lastKey == -22) {
				return -1;
			}

			if ((keysPressed & 128) != 0) {
				return -1;
			}

			if ((keysPressed & 8) != 0) {
				++menuSel;
			} else if ((keysPressed & 4) != 0) {
				--menuSel;
			} else if ((keysPressed & 16) != 0) {
				return menuSel;
			}

			if (menuSel < 0) {
				menuSel = count - 1;
			} else if (menuSel == count) {
				menuSel = 0;
			}
		}

		return 128;
	}

	// Name entry: digit keys cycle through letter groups, up/down cycle the alphabet.
	final int editName(char[] chars, int maxLen) {
		// Returns 0 while editing, 1 on confirm, -1 on cancel and 128 when nothing happened.
		if (tick == 0) {
			editPos = 0;
			nameBuf = new StringBuffer().append(chars);
			return 0;
		}

		if (keysPressed != 0) {
			if (lastKey >= KEY_NUM0 && lastKey <= KEY_NUM9) {
				// texts 80 + digit holds that key's letters; repeats pick the next one, so three
				// presses on a three-letter group give the third letter.
				StringBuffer buffer = texts[lastKey - KEY_NUM0 + 80];
				// A different digit key moves to the next character first, except on the very
				// first digit.
				if (editLastKey != lastKey) {
					if (editLastKey != 0 && editPos < maxLen - 1)
						++editPos;

					repeatCount = 0;
					editLastKey = lastKey;
					editLastTick = tick;
				}

				nameBuf.setCharAt(editPos,
					buffer.charAt(repeatCount % buffer.length()));

				return 0;
			}

			editLastKey = 0;
			if (lastKey == KEY_POUND || lastKey == -4) {
				return -1;
			}

			if (lastKey == KEY_STAR || lastKey == -1) {
				return 1;
			}

			if (lastKey == -21) {
				return 1;
			}

			if (lastKey == -22) {
				return -1;
			}

			int gameAction;
			if ((gameAction = getGameAction(lastKey)) == FIRE) {
				return 1;
			}

			String set = texts[79].toString();
			if (editPos > 0 && gameAction == LEFT) {
				--editPos;
			}

			if (editPos < maxLen - 1 && gameAction == RIGHT) {
				++editPos;
			}

			if (gameAction == UP || gameAction == DOWN) {
				// Up takes the next character of texts[79] and down the previous one, wrapping; a
				// character not in the set becomes the first on up and the last on down.
				int indexOf = set.indexOf(nameBuf.charAt(editPos));
				indexOf++;

				if (gameAction == DOWN) {
					indexOf -= 2;
				}

				if (indexOf >= set.length()) {
					indexOf = 0;
				}

				if (indexOf < 0) {
					indexOf = set.length() - 1;
				}

				nameBuf.setCharAt(editPos, set.charAt(indexOf));
				return 0;
			}
		} else if (tick - editLastTick > 15 && editPos < maxLen - 1 && editLastKey != 0) {
			editLastKey = 0;
			repeatCount = 0;
			++editPos;
		}

		return 128;
	}

	public final void releaseCaches() {
		if (imgCache != null) {
			for (int index = 0; index < cacheCount; ++index) {
				imgCache[index] = null;
			}

			imgCache = null;
		}

		if (cachedLines != null) {
			for (int index = 0; index < 50; ++index) {
				cachedLines[index] = null;
			}

			cachedLines = null;
		}

		System.gc();
	}

	public final void stopCachingText() {
		cachingText = false;
	}

	public static final byte[] loadRecordAt(String name, int record) {
		RecordStore store = null;
		byte[] recordBytes = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			int rec = store.getNumRecords();
			// Records are numbered from 1, so record 0 is read as record 1; a missing store or
			// record gives null.
			if (rec >= record + 1) {
				recordBytes = store.getRecord(record + 1);
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (RecordStoreException rse) {
		}

		return recordBytes;
	}

	public static final int saveRecordAt(String name, int record, int length, byte[] data) {
		int written = -1;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, true);

			// Empty records are added until the target exists, and writing fails with -1 when free
			// space plus that record's size is below length.
			for (int rec = store.getNumRecords(); rec < record + 1; ++rec) {
				store.addRecord(null, 0, 0);
			}

			int available = store.getSizeAvailable() + store.getRecordSize(record + 1);
			if (available < length) {
				store.closeRecordStore();
				return -1;
			}

			store.setRecord(record + 1, data, 0, length);
			written = length;
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
			written = -1;
		}

		return written;
	}

	static public final void drawOutlinedString(String s, Graphics g, int x, int y, int align) {
		// Draws the string at all nine 1 px offsets in the current colour, making an outline that
		// drawText then overdraws in the text colour.
		for (int w = -1; w < 2; w++) {
			for (int h = -1; h < 2; h++) {
				g.drawString(s, x + w, y + h, align);
			}
		}
	}

	static public final int stringWidth(Font f, String s) {
		return f.stringWidth(s);
	}

	// Word-wraps text into lines; "§" forces a break and "&" inserts labels[0].
	public final int drawText(StringBuffer text, Graphics imgGraphics, int startX, int startY, int align, int face, int style, int size, int lineHeight, int maxWidth, int color, int flags, int outlineColor) {
		int lineIndex = 0;
		if (sceneId != 400 && sceneId != 1900) {
			String s = text.toString();
			smallFont = Font.getFont(face, style, size);
			if (imgGraphics != null)
				imgGraphics.setFont(smallFont);

			int pos = 0;
			int consumed = 0;
			int totalLength = s.length();
			StringBuffer lineBuffer = new StringBuffer();
			maxTextWidth = 0;
			int originalY = startY;
			// Flag 2 first measures from y 0, then redraws centred on the original y.
			if ((flags & 2) != 0)
				startY = 0;

			// Splits on spaces, each word keeping its trailing space, and puts words on a line
			// until adding one would pass maxWidth.
			while (consumed < totalLength) {
				int spaceIdx;
				if ((spaceIdx = s.indexOf(" ", pos)) == -1)
					spaceIdx = s.length() - 1;

				String token = s.substring(pos, spaceIdx + 1);
				int sepIdx;
				// A word with "§" ends the line there, and "<" in that part becomes "/".
				if ((sepIdx = token.indexOf("§")) != -1) {
					token = token.substring(0, sepIdx);
					token = token.replace('<', '/');
					consumed++;
				} else if (token.indexOf("&") != -1) {
					int tokenLen = token.length();
					String tempL = labels[0].toString();
					s = new StringBuffer().append(s.substring(0, pos)).append(tempL).append(s.substring(pos + tokenLen)).toString();
					consumed += tokenLen;
					totalLength += tempL.length();
					token = "";
				} else {
					pos += token.length();
				}
				if (stringWidth(smallFont, new StringBuffer().append(token).append(lineBuffer.toString()).toString()) > maxWidth || consumed + lineBuffer.length() >= totalLength || sepIdx != -1) {
					if (sepIdx != -1) {
						if (stringWidth(smallFont, new StringBuffer().append(token).append(lineBuffer.toString()).toString()) < maxWidth) {
							lineBuffer.append(token);
							pos += sepIdx + 1;
						}
						token = "";
					}
					if ((flags & 2) == 0) {
						if (imgGraphics != null) {
							int offset = 0;
							if ((align & Graphics.HCENTER) != 0)
								offset = lineBuffer.length() * 0 >> 1;
							if ((flags & 1) != 0) {
								imgGraphics.setColor(outlineColor);
								drawOutlinedString(lineBuffer.toString(), imgGraphics, startX - offset, startY, align);
							}
							imgGraphics.setColor(color);
							imgGraphics.drawString(lineBuffer.toString(), startX - offset, startY, align);

							if (cachingText) {
								cachedLines[lineIndex] = lineBuffer.toString();
								lineIndex++;
							}
						}

						int lineWidth;
						if ((lineWidth = stringWidth(smallFont, lineBuffer.toString())) > maxTextWidth)
							maxTextWidth = lineWidth;

					}
					consumed += lineBuffer.length();
					lineBuffer.setLength(0);
					startY += lineHeight;
				}
				lineBuffer.append(token);
			}
			// The second pass starts half the measured height above the original y, without flag
			// 2.
			if ((flags & 2) != 0)
				return drawText(text, imgGraphics, startX, originalY - (startY >> 1), align, face, style, size, lineHeight, maxWidth, color, flags & ~2, outlineColor);

			// Returns the y below the last line, so a measuring pass from 0 gives the text height.
			return startY;
		}
		smallFont = Font.getFont(face, style, size);
		if (imgGraphics != null) {
			imgGraphics.setFont(smallFont);
			imgGraphics.setColor(color);
			imgGraphics.drawString(text.toString(), 39, 3, align);
		}
		return 24;

	}

	public static final Image loadImage(String name) {
		String path = "/" + name + ".png";

		try {
			Image img = Image.createImage(path);
			// The size is kept in static fields, which loadTileset and loadActorSet read right
			// after loading.
			imageWidth = img.getWidth();
			imageHeight = img.getHeight();
			return img;
		} catch (Exception e) {
			return null;
		}
	}

	public static final void drawProgressBar(int posX, int posY, int width, int height, int progress, int total, int borderColor, int color, Graphics g) {
		int innerWidth = width - 4;

		g.setColor(16777215);
		g.fillRect(posX, posY, width, height);
		g.setColor(borderColor);
		g.drawRect(posX, posY, width - 1, height - 1);
		// Fill width is progress * (width - 4) / total: 26 of 50 on a 128 px bar gives 64 px.
		int barWidth = progress * innerWidth / total;
		g.setColor(color);
		g.fillRect(posX + 2, posY + 2, barWidth, height - 4);
	}

}
