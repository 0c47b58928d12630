import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMidlet in the emulator's headless context on the handset's descriptor, and drives
 * its GameCanvas frame by frame, as the handset's repaints do.
 */
class GameDriver {
	static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
			FIRE = -26, STAR = 42, POUND = 35;

	final GameMidlet midlet;
	final GameCanvas game;
	final Graphics graphics = Image.createImage(132, 176).getGraphics();

	/** A new emulator with the given record store ("memory" or "file"). */
	static void startEmulator(String rms) {
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent displayComponent = new NoUiDisplayComponent();
			final InputMethod inputMethod = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return GameDriver.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add(rms);
		params.add("--device");
		params.add("siemens/device.xml");
		new Common(context).initParams(params,
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
	}

	/** Creates the MIDlet as the handset does; its game thread starts in the constructor. */
	GameDriver() {
		MIDletContext context = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(context);
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		midlet = new GameMidlet();
		game = midlet.game;
		MIDletBridge.setCurrentMIDlet(midlet);
		MIDletBridge.setThreadMIDletContext(null);
		while (game.softKeys == null) {
			Thread.yield();
		}
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			game.paint(graphics);
		}
	}

	/** A short tap of each key, each followed by the frames it takes to act. */
	void tap(int... keys) {
		for (int key : keys) {
			game.keyPressed(key);
			game.keyReleased(key);
			frames(20);
		}
	}

	/** A tap followed by only a few frames, as quick key presses come. */
	void quick(int... keys) {
		for (int key : keys) {
			game.keyPressed(key);
			game.keyReleased(key);
			frames(3);
		}
	}

	/** Taps the keys, then waits for the scene and its slide-in. */
	void go(int scene, int... keys) {
		tap(keys);
		until(scene);
		frames(15);
	}

	/** Runs frames until the scene is reached; fails after 400. */
	void until(int scene) {
		for (int i = 0; i < 400 && game.sceneId != scene; i++) {
			frames(1);
		}
		if (game.sceneId != scene) {
			throw new AssertionError("scene " + game.sceneId + " instead of " + scene);
		}
	}

	/** From the intro to the main menu. */
	void toMainMenu() {
		until(2);
		frames(2);
		go(3, FIRE);
	}

	/** From the main menu into the sound menu, where the keys choose, and back. */
	void chooseSound(int... keys) {
		go(23, DOWN, FIRE);
		tap(keys);
		until(3);
	}

	/** From a new game's save with the level unlocked, through the level select into play. */
	void play(int level) {
		game.resetSaveFile();
		game.writeSaveByte(124 + level, 1);
		game.writeSaveByte(169, level);
		toMainMenu();
		go(4, FIRE);
		go(8, FIRE);
		tap(FIRE);
		frames(15);
		tap(FIRE);
		until(0);
		for (int i = 0; i < 50 && game.phase != 10; i++) {
			frames(1);
		}
		frames(1);
	}

	/** Holds a key down for that many frames of play. */
	void hold(int key, int count) {
		game.keyPressed(key);
		frames(count);
		game.keyReleased(key);
	}

	/** Puts the player at a place of the level, with the view there. */
	void teleport(int x, int y) {
		game.actorX[game.playerIdx] = x;
		game.actorY[game.playerIdx] = y;
		game.centerView(x, y);
		frames(1);
	}

	/** Dismisses an in-play dialog. */
	void dismiss() {
		until(10);
		frames(2);
		game.keyPressed(FIRE);
		game.keyReleased(FIRE);
		for (int i = 0; i < 20 && game.sceneId != 0; i++) {
			frames(1);
		}
	}

	/** Ends the game thread as quitting does. */
	void stop() {
		midlet.state = GameMidlet.STATE_UNINITIALISED;
		try {
			midlet.gameThread.join(5000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
