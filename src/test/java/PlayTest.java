/*
 * Plays levels through GameDriver and checks the game's actor arrays, timers, dialogs and save
 * bytes as the player walks, places items, is hurt and ends levels. The constants are actor slots
 * in those arrays, except GROUND, the player's y on the floor. Tests move the player with teleport
 * and held keys; replay restarts the game on a level, and untilLevelEnds and untilMenu wait for
 * what follows a level.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	static final int GROUND = 150, PLAYER = 0, CREATURE = 1, STOMPER = 9, CHASER = 12, TRAP = 13, HAZARD = 14,
			WALKER = 15, CRATE = 16, SHELL = 17, GOAL = 19;
	GameDriver d;
	GameCanvas g;

	@Before
	public void start() {
		GameDriver.startEmulator("memory");
		d = new GameDriver();
		g = d.game;
	}

	@After
	public void stop() {
		d.stop();
	}

	int x() {
		return g.actorX[g.playerIdx];
	}

	int y() {
		return g.actorY[g.playerIdx];
	}

	@Test
	public void levelLoadsAndThePlayerWalksJumpsAndFalls() {
		d.play(0);
		assertEquals(10, g.phase);
		assertEquals(PLAYER, g.playerIdx);
		assertEquals(GROUND, y());
		int score = g.score;
		// Five frames of RIGHT take the player to x 43, and the score goes down while play runs.
		d.hold(GameDriver.RIGHT, 5);
		assertEquals(43, x());
		assertTrue(g.score < score);
		d.teleport(116, GROUND);
		d.hold(GameDriver.RIGHT, 10);
		assertTrue("the 8 px step blocks", x() < 128);
		// One frame of UP starts a jump, and RIGHT then lands it on the step 8 pixels up.
		d.hold(GameDriver.UP, 1);
		d.hold(GameDriver.RIGHT, 12);
		assertEquals("on the step", GROUND - 8, y());
		// The view keeps the player 66 pixels right of its left edge.
		assertEquals("the view follows", x() - 66, g.scrollX);
		d.teleport(186, GROUND - 8);
		d.hold(GameDriver.RIGHT, 2);
		assertEquals("falls from the step", 30, g.actorState[PLAYER]);
		d.frames(10);
		assertEquals(GROUND, y());
		d.hold(GameDriver.DOWN, 10);
		assertTrue(g.lookDownY > 0);
	}

	/** Starts the level again in a new start of the game. */
	void replay(int level) {
		// The old game thread stops before the new driver starts, and play resets the save, so
		// each replay starts from a new save with only that level unlocked.
		d.stop();
		d = new GameDriver();
		g = d.game;
		d.play(level);
	}

	/** Runs play until the level has ended and the level select or its dialogs show. */
	void untilLevelEnds() {
		// Any scene other than 0 counts as the end, within 200 frames.
		for (int i = 0; i < 200 && g.sceneId == 0; i++) {
			d.frames(1);
		}
		assertNotEquals(0, g.sceneId);
	}

	@Test
	public void gemsAndTheHintArePickedWithTheirDialogs() throws Exception {
		d.play(0);
		d.hold(GameDriver.RIGHT, 8);
		d.until(10);
		assertEquals("first gem ever", 3, g.dialogId);
		MusicTest.assertPlaying(3);
		d.dismiss();
		d.frames(1);
		d.until(10);
		assertEquals("first platform gem", 20, g.dialogId);
		assertEquals(1, g.gem1);
		assertEquals(1, g.readSaveByte(177));
		d.dismiss();
		d.frames(30);
		d.until(10);
		assertEquals("how to place", 99, g.dialogId);
		d.dismiss();
		d.teleport(72, GROUND);
		d.until(10);
		assertEquals("first spring gem", 21, g.dialogId);
		assertEquals(1, g.gem2);
		d.dismiss();
		d.teleport(224, GROUND);
		d.until(10);
		assertEquals(5, g.dialogId);
		assertEquals(1, g.hintCount);
		d.dismiss();
		d.teleport(290, GROUND);
		// With a hint held, the hit at x 290 sets hurtTimer, not dyingTimer, and 25 frames later
		// the hint is gone.
		assertEquals("the hint takes the hit", 0, g.dyingTimer);
		assertTrue(g.hurtTimer > 0);
		d.frames(25);
		assertEquals(0, g.hintCount);
		assertEquals(0, g.dyingTimer);
	}

	@Test
	public void hazardsDeadlyTilesAndFallsEndTheLevelUnfinished() throws Exception {
		d.play(0);
		d.teleport(560, GROUND);
		assertEquals(1, g.dyingTimer);
		d.frames(2);
		assertEquals("dying", 31, g.actorState[PLAYER]);
		untilLevelEnds();
		assertEquals(8, g.sceneId);
		// Byte 125 is the one play sets to unlock level 1, so it staying 0 shows the level was not
		// finished.
		assertEquals(0, g.readSaveByte(125));

		replay(0);
		d.teleport(352, GROUND);
		d.frames(3);
		// At x 352 an actor dies: kills becomes 1, slot 11 is emptied to -1 and song 2 starts.
		assertEquals(1, g.kills);
		assertEquals(1, g.killDigits[0]);
		assertEquals(-1, g.actorType[11]);
		MusicTest.assertPlaying(2);
		d.teleport(358, GROUND);
		d.hold(GameDriver.RIGHT, 6);
		assertTrue(g.endFlag > 0);
		untilLevelEnds();
		assertEquals(8, g.sceneId);

		replay(0);
		d.teleport(240, GROUND);
		d.hold(GameDriver.RIGHT, 6);
		untilLevelEnds();
		assertEquals(8, g.sceneId);
		assertEquals(0, g.readSaveByte(125));
	}

	@Test
	public void theKeyOpensTheExitAndWakesTheCreature() throws Exception {
		d.play(0);
		d.teleport(710, GROUND);
		d.until(10);
		assertEquals(14, g.dialogId);
		MusicTest.assertPlaying(4);
		assertEquals(1, g.exitOpen);
		assertEquals(0, g.readSaveByte(170));
		// Taking the key turns both the stomper and the hazard into type 8.
		assertEquals("hazards bounce", 8, g.actorType[STOMPER]);
		assertEquals(8, g.actorType[HAZARD]);
		d.dismiss();
		int x = g.actorX[CREATURE];
		d.frames(30);
		assertEquals(2, g.actorSub[CREATURE]);
		assertTrue("chases", g.actorX[CREATURE] > x);
		// POUND opens pause scene 6, where DOWN, FIRE, DOWN, FIRE quit the level.
		d.hold(GameDriver.POUND, 1);
		d.until(6);
		d.frames(2);
		d.tap(GameDriver.DOWN, GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE);
		untilLevelEnds();
		assertEquals(8, g.sceneId);
		d.frames(15);
		d.tap(GameDriver.FIRE);
		d.until(0);
		for (int i = 0; i < 50 && g.phase != 10; i++) {
			d.frames(1);
		}
		// Starting the level again from the select puts the player at x 710, where the key was.
		assertEquals("restarts at the key", 710, x());
	}

	/** Takes the key, then walks into the exit. */
	void keyThenExit() {
		d.teleport(710, GROUND);
		d.dismiss();
		d.teleport(728, GROUND);
		d.hold(GameDriver.RIGHT, 4);
	}

	/** Runs the menus after a level until the dialog, results or level select asked for. */
	void untilMenu(int scene, int dialog) {
		// Each of up to 12 rounds runs 20 frames, then taps FIRE in scene 12 or 9 unless the
		// wanted dialog shows; dialog -1 takes any sub-menu.
		for (int i = 0; i < 12 && !(g.sceneId == scene && (dialog < 0 || g.subMenuId == dialog)); i++) {
			d.frames(20);
			if ((g.sceneId == 12 || g.sceneId == 9) && !(g.sceneId == scene && g.subMenuId == dialog)) {
				d.tap(GameDriver.FIRE);
			}
		}
		assertEquals(scene, g.sceneId);
	}

	@Test
	public void finishingAfterTheKeyShowsResultsAndUnlocksTheNextLevel() throws Exception {
		d.play(1);
		keyThenExit();
		MusicTest.assertPlaying(5);
		d.until(12);
		d.frames(2);
		assertEquals("next level unlocked", 56, g.subMenuId);
		d.frames(15);
		d.go(9, GameDriver.FIRE);
		// The saved best is score plus 100 per kill plus 500 while a hint is held; score 300 with
		// 2 kills and a hint gives 300 + 200 + 500 = 1000.
		int total = g.score + g.kills * 100 + (g.hintCount != 0 ? 500 : 0);
		assertTrue(total > 0);
		assertEquals("new best", total, g.readSaveInt(1));
		// Byte 126 unlocks level 2, the one after level 1.
		assertEquals(1, g.readSaveByte(126));
		assertEquals(1, g.readSaveByte(155));
		d.tap(GameDriver.FIRE);
		d.until(12);
		d.frames(2);
		assertEquals("first results", 60, g.subMenuId);
		untilMenu(8, -1);
		assertEquals(2, g.level);

		replay(9);
		keyThenExit();
		untilMenu(12, 19);
		assertEquals("Caves ", GameCanvas.labels[0].toString());

		replay(1);
		d.teleport(728, GROUND);
		d.hold(GameDriver.RIGHT, 4);
		untilLevelEnds();
		assertEquals("no key, no unlock", 8, g.sceneId);
		assertEquals(0, g.readSaveByte(126));
	}

	@Test
	public void theGoalItemIsCarriedAndDelivered() {
		d.play(0);
		// Dropping onto x 608, 24 above the floor, picks up the goal item and carries it in
		// carryIdx.
		d.teleport(608, GROUND - 24);
		d.until(10);
		d.frames(2);
		assertEquals(15, g.subMenuId);
		assertEquals("5 ", GameCanvas.labels[0].toString());
		assertEquals(GOAL, g.carryIdx);
		d.dismiss();
		keyThenExit();
		untilMenu(8, -1);
		assertEquals(3, g.readSaveByte(154));
		assertEquals(1, g.readSaveByte(175));

		replay(0);
		keyThenExit();
		untilMenu(12, 58);
		assertEquals("6 ", GameCanvas.labels[0].toString());
		untilMenu(12, 59);
		assertEquals(2, g.readSaveByte(154));

		replay(2);
		// With byte 175 at 5 this pickup shows dialog 16, and delivering it raises the byte to 6.
		g.writeSaveByte(175, 5);
		d.teleport(608, GROUND - 24);
		d.until(10);
		d.frames(2);
		assertEquals("the last one", 16, g.subMenuId);
		d.dismiss();
		keyThenExit();
		untilMenu(12, 61);
		assertEquals(6, g.readSaveByte(175));
	}

	@Test
	public void pauseMenuResumesOrQuitsTheLevel() {
		d.play(0);
		d.hold(GameDriver.POUND, 1);
		d.until(6);
		d.frames(2);
		d.tap(GameDriver.FIRE);
		assertEquals(0, g.sceneId);
		d.hold(GameDriver.SOFT_RIGHT, 1);
		d.until(6);
		d.frames(2);
		d.tap(GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE);
		assertEquals("go back", 0, g.sceneId);
		// hideNotify, which MIDP calls when the canvas leaves the screen, switches play to the
		// pause scene; showNotify lets it run again.
		g.hideNotify();
		assertEquals(6, g.sceneId);
		g.showNotify();
		d.frames(2);
		d.tap(GameDriver.DOWN, GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE);
		untilLevelEnds();
		assertEquals(8, g.sceneId);
		assertEquals(0, g.readSaveByte(125));
		assertEquals(0, g.readSaveByte(154));
	}

	/** Opens the popup with key 9, chooses the kind, takes it and drops it at (x, y). */
	void place(int kind, int x, int y) {
		// Waits up to 40 frames for the player's state to return to 0 before key 9 opens the
		// popup.
		for (int i = 0; i < 40 && g.actorState[PLAYER] != 0; i++) {
			d.frames(1);
		}
		d.hold('9', 1);
		d.frames(1);
		assertNotEquals(-1, g.popupIdx);
		while (g.actorType[g.cursorIdx] != kind) {
			d.hold(GameDriver.RIGHT, 1);
		}
		d.hold(GameDriver.FIRE, 1);
		int marker = g.popupIdx;
		// The marker is held for half the distance in frames, so 30 pixels from x 180 to 150 takes
		// 15 frames of LEFT.
		d.hold(x < g.actorX[marker] ? GameDriver.LEFT : GameDriver.RIGHT, Math.abs(x - g.actorX[marker]) / 2);
		d.hold(y < g.actorY[marker] ? GameDriver.UP : GameDriver.DOWN, Math.abs(y - g.actorY[marker]) / 2);
		d.hold(GameDriver.FIRE, 1);
		assertEquals(-1, g.popupIdx);
		assertEquals(kind, g.actorType[g.cursorIdx]);
	}

	@Test
	public void itemsArePlacedAndEachDoesItsPart() {
		d.play(1);
		g.gem1 = g.gem2 = g.gem3 = g.gem4 = 1;
		d.teleport(150, GROUND - 8);
		GameCanvas.currentSong = -1;
		d.hold('9', 1);
		assertEquals("the popup's song", 2, GameCanvas.currentSong);
		d.frames(1);
		assertEquals(20, g.actorType[g.cursorIdx]);
		d.hold(GameDriver.RIGHT, 1);
		assertEquals(21, g.actorType[g.cursorIdx]);
		d.hold('9', 1);
		assertEquals("9 cancels", -1, g.popupIdx);

		place(20, 150, 120);
		assertEquals(0, g.gem1);
		int platform = g.cursorIdx;
		d.teleport(150, 100);
		d.frames(10);
		// The player stands 7 pixels above the platform's y.
		assertEquals("stands on the platform", g.actorY[platform] - 7, y());
		assertEquals(18, g.actorState[platform]);

		d.teleport(170, GROUND - 8);
		place(21, 186, 120);
		int spring = g.cursorIdx;
		d.frames(10);
		assertEquals("fell to the ground", GROUND - 8, g.actorY[spring]);
		d.teleport(186, 120);
		d.frames(6);
		assertEquals("bounces", 32, g.actorState[PLAYER]);

		d.teleport(306, GROUND);
		place(22, 276, 130);
		int bomb = g.cursorIdx;
		d.frames(40);
		// The bomb dropped at x 276 turns the stomper and itself into type 28.
		assertEquals("knocked away", 28, g.actorType[STOMPER]);
		assertEquals(28, g.actorType[bomb]);
		assertEquals("the countdown did not take the player's slot", 0, g.actorType[PLAYER]);

		d.teleport(540, GROUND);
		place(23, 540, GROUND - 6);
		assertEquals(g.cursorIdx, g.shieldIdx);
		d.teleport(560, GROUND);
		d.frames(3);
		assertEquals("shielded", 0, g.dyingTimer);
	}

	@Test
	public void eachDangerHurtsAndTheCrateOnlyInItsDangerousState() {
		// For each danger, the player is put on its x once a frame for up to 30 frames until
		// dyingTimer starts.
		for (int danger : new int[] {STOMPER, TRAP, WALKER, SHELL, CREATURE}) {
			replay(0);
			for (int i = 0; i < 30 && g.dyingTimer == 0; i++) {
				d.teleport(g.actorX[danger], GROUND);
			}
			assertTrue("hurt by " + danger, g.dyingTimer > 0);
		}

		replay(0);
		d.teleport(420, GROUND);
		assertEquals("the chaser falls", 15, g.actorState[CHASER]);
		d.frames(30);
		assertTrue(g.dyingTimer > 0);

		replay(0);
		d.teleport(466, GROUND);
		int left = 999, right = 0;
		for (int i = 0; i < 150; i++) {
			d.frames(1);
			left = Math.min(left, g.actorX[WALKER]);
			right = Math.max(right, g.actorX[WALKER]);
		}
		// Over 150 frames the walker must reach both ends of its zone and stay between x 478 and
		// 546.
		assertTrue("the walker turns within its zone", left >= 478 && left < 490 && right > 534 && right <= 546);

		replay(0);
		// Crate state 13 is harmless at x 584; state 17, up to 200 frames later, hurts.
		while (g.actorState[CRATE] != 13) {
			d.frames(1);
		}
		d.teleport(584, GROUND);
		assertEquals(0, g.dyingTimer);
		for (int i = 0; i < 200 && g.actorState[CRATE] != 17; i++) {
			d.frames(1);
		}
		d.frames(1);
		assertTrue("hurt by the crate", g.dyingTimer > 0);
	}
}
