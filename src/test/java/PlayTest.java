import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {

	@Before
	public void start() throws Exception {
		Pinball.start();
		Pinball.newGame();
	}

	@Test
	public void launchedBallGoesUpTheLaneThroughTheGateIntoThePlayfield() {
		Ball b = Pinball.ball();
		Pinball.frames(20);
		assertTrue(b.captive);
		assertEquals(166, Pinball.x(b));
		Pinball.press('5');
		int top = 220;
		// A smaller y is higher up, so the minimum over 40 frames is the top of the ball's climb.
		for (int f = 0; f < 40; f++, Pinball.frames(1)) {
			top = Math.min(top, Pinball.y(b));
		}
		assertTrue("reached " + top, top < 58);
		// through the gate at once: the skill shot
		assertTrue(GameCanvas.scoreUnits >= 10 && !GameCanvas.lights[16]);
		Pinball.frames(40);
		assertTrue(Pinball.x(b) < 150);
		assertTrue(b.active);
	}

	@Test
	public void raisedFlipperSendsAFallingBallBackUpAndHoldsASlowOne() {
		Ball b = Pinball.place(64, 150, 0, 0);
		// Wait until the ball has fallen to the flipper before raising it.
		while (Pinball.y(b) < 188) {
			Pinball.frames(1);
		}
		Pinball.canvas().keyPressed('4');
		Pinball.frames(8);
		assertTrue(b.velY < -60);
		assertTrue(Pinball.y(b) < 175);

		// a slow ball rolls down the raised flipper to its pivot, and stays there while the key is held
		Pinball.place(60, 176, 0, 0);
		Pinball.frames(60);
		assertEquals(48, Pinball.x(b));
		assertEquals(185, Pinball.y(b));
		Pinball.canvas().keyReleased('4');
		Pinball.frames(10);
		assertTrue(Pinball.y(b) > 186);
	}

	@Test
	public void drainEndsTheBallAndTheLastOneTheGame() {
		GameCanvas.bonus = 2;
		GameCanvas.bonusMultiplier = 3;
		Ball b = Pinball.place(82, 200, 0, 20);
		Pinball.frames(30);
		// The drain pays bonus times multiplier, 2 × 3 = 6, then clears the bonus.
		assertEquals(6, GameCanvas.scoreUnits);
		assertEquals(1, GameCanvas.extraBalls);
		assertTrue(b.captive);
		assertEquals(0, GameCanvas.bonus);
		assertEquals(GameCanvas.PLAY, GameCanvas.state);

		GameCanvas.extraBalls = 0;
		Pinball.place(82, 200, 0, 20);
		Pinball.frames(30);
		assertFalse(b.active);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
	}

	@Test
	public void wallsBounceTheBallFromTheirFrontOnly() {
		// the gate is solid from above: a ball falling on it stays above
		Ball b = Pinball.place(166, 40, 0, 40);
		Pinball.frames(30);
		assertTrue(Pinball.y(b) < 60);
		// a slingshot kicks: the ball leaves faster than it came
		Pinball.place(36, 150, -60, 0);
		Pinball.frames(4);
		assertTrue(b.velX > 60);
	}

	@Test
	public void bumperKicksTheBallBack() {
		Ball b = Pinball.place(60, 40, 0, 40);
		Pinball.frames(6);
		assertTrue(b.velY < 0);
		assertTrue(Pinball.y(b) < 56);
		assertEquals(1, GameCanvas.scoreUnits);
	}

	@Test
	public void rampCarriesTheBallToItsExit() {
		Ball b = Pinball.place(140, 126, 0, -100);
		Pinball.frames(2);
		assertTrue(b.onPath);
		assertTrue(GameCanvas.paths[0].active);
		for (int f = 0; f < 200 && b.onPath; f++) {
			Pinball.frames(1);
		}
		assertFalse(GameCanvas.paths[0].active);
		assertEquals(10, Pinball.x(b));
		assertTrue(Pinball.y(b) > 100);
		assertTrue(b.velY > 0);

		// a ball whose step ends right at the exit leaves the ramp too
		int[] p = GameCanvas.paths[0].positions;
		// Offsets of the last segment, shifted into fixed point like the other ball values.
		int dx = p[p.length - 2] - p[p.length - 4] << GameCanvas.fixedShift, dy = p[p.length - 1] - p[p.length - 3] << GameCanvas.fixedShift;
		b.onPath = true;
		b.currentPath = GameCanvas.paths[0].path;
		// Positions hold x, y pairs, so n points make n - 1 segments and the last starts at
		// p.length / 2 - 2 (10 ints: 5 points, segment 3).
		b.pathSegment = p.length / 2 - 2;
		b.pathDistance = 0;
		// A speed of exactly the last segment's length makes one step end right on the exit.
		b.maxSpeed = GameCanvas.vectorLength(dx, dy);
		Pinball.frames(3);
		assertFalse(b.onPath);
	}
}
