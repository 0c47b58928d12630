import static org.junit.Assert.*;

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
		assertEquals(1, d.game.sceneId);
		d.until(2);
		d.frames(1);
		assertEquals("Start", d.game.softKeys.leftText);
		d.frames(2);
		d.tap(GameDriver.FIRE);
		d.until(3);
		d.frames(15);
		assertEquals(0, d.game.menuSel);
		d.tap(GameDriver.UP);
		assertEquals(4, d.game.menuSel);
		d.tap(GameDriver.DOWN);
		assertEquals(0, d.game.menuSel);
		d.tap(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		d.until(19);
		d.tap(GameDriver.SOFT_RIGHT);
		d.until(3);
		d.frames(15);
		d.tap(GameDriver.POUND);
		d.until(14);
	}
}
