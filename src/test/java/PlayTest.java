import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	static final int GROUND = 150, PLAYER = 0, CREATURE = 1, STOMPER = 9, BLOCK = 10, HAZARD = 14, GOAL = 19;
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
		d.hold(GameDriver.RIGHT, 5);
		assertEquals(43, x());
		assertTrue(g.score < score);
		d.teleport(116, GROUND);
		d.hold(GameDriver.RIGHT, 10);
		assertTrue("the 8 px step blocks", x() < 128);
		d.hold(GameDriver.UP, 1);
		d.hold(GameDriver.RIGHT, 12);
		assertEquals("on the step", GROUND - 8, y());
		d.teleport(186, GROUND - 8);
		d.hold(GameDriver.RIGHT, 2);
		assertEquals("falls from the step", 30, g.actorState[PLAYER]);
		d.frames(10);
		assertEquals(GROUND, y());
		d.hold(GameDriver.DOWN, 10);
		assertTrue(g.menuScrollY > 0);
	}

	/** Starts the level again in a new start of the game. */
	void replay(int level) {
		d.stop();
		d = new GameDriver();
		g = d.game;
		d.play(level);
	}

	/** Runs play until the level has ended and the level select or its dialogs show. */
	void untilLevelEnds() {
		for (int i = 0; i < 200 && g.sceneId == 0; i++) {
			d.frames(1);
		}
		assertNotEquals(0, g.sceneId);
	}

	@Test
	public void gemsAndTheHintArePickedWithTheirDialogs() {
		d.play(0);
		d.hold(GameDriver.RIGHT, 8);
		d.until(10);
		assertEquals("first gem ever", 3, g.levelId);
		assertEquals(3, GameCanvas.currentSong);
		d.dismiss();
		d.frames(1);
		d.until(10);
		assertEquals("first platform gem", 20, g.levelId);
		assertEquals(1, g.gem1);
		assertEquals(1, g.readSaveByte(177));
		d.dismiss();
		d.frames(30);
		d.until(10);
		assertEquals("how to place", 99, g.levelId);
		d.dismiss();
		d.teleport(72, GROUND);
		d.until(10);
		assertEquals("first spring gem", 21, g.levelId);
		assertEquals(1, g.gem2);
		d.dismiss();
		d.teleport(224, GROUND);
		d.until(10);
		assertEquals(5, g.levelId);
		assertEquals(1, g.hintCount);
		d.dismiss();
		d.teleport(290, GROUND);
		assertEquals("the hint takes the hit", 0, g.dyingTimer);
		assertTrue(g.hurtTimer > 0);
		d.frames(25);
		assertEquals(0, g.hintCount);
		assertEquals(0, g.dyingTimer);
	}

	@Test
	public void hazardsDeadlyTilesAndFallsEndTheLevelUnfinished() {
		d.play(0);
		d.teleport(560, GROUND);
		assertEquals(1, g.dyingTimer);
		d.frames(2);
		assertEquals("dying", 31, g.actorState[PLAYER]);
		untilLevelEnds();
		assertEquals(8, g.sceneId);
		assertEquals(0, g.readSaveByte(125));

		replay(0);
		d.teleport(352, GROUND);
		d.frames(3);
		assertEquals(1, g.kills);
		assertEquals(1, g.slots[0]);
		assertEquals(-1, g.actorType[11]);
		assertEquals(2, GameCanvas.currentSong);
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
	public void theKeyOpensTheExitAndWakesTheCreature() {
		d.play(0);
		d.teleport(710, GROUND);
		d.until(10);
		assertEquals(14, g.levelId);
		assertEquals(4, GameCanvas.currentSong);
		assertEquals(1, g.exitOpen);
		assertEquals(0, g.readSaveByte(170));
		assertEquals("hazards bounce", 8, g.actorType[STOMPER]);
		assertEquals(8, g.actorType[HAZARD]);
		d.dismiss();
		int x = g.actorX[CREATURE];
		d.frames(30);
		assertEquals(2, g.actorSub[CREATURE]);
		assertTrue("chases", g.actorX[CREATURE] > x);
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
		assertEquals("restarts at the key", 710, x());
	}
}
