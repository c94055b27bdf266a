import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		if (GameCanvas.effects == null) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "PubPinball"});
		}
		for (int i = 0; i < 100 && !GameCanvas.running; i++) {
			Thread.sleep(50);
		}
		GameCanvas.running = false;
		Thread.sleep(200);
	}

	static void dump(int f) {
		Ball b = GameCanvas.balls[0];
		System.out.println(f + ": " + (b.posX >> GameCanvas.fixedShift) + "," + (b.posY >> GameCanvas.fixedShift) + " v=" + b.velX + "," + b.velY + " act=" + b.active + " hold=" + b.holdCounter + " path=" + b.onObstacle + " score=" + GameCanvas.scoreUnits + " fl=" + GameCanvas.flippers[0].direction);
	}

	@Test
	public void debugFlip() {
		GameCanvas.performMenuAction(GameCanvas.NEW_GAME);
		Ball b = GameCanvas.balls[0];
		b.captive = false;
		b.posX = 64 << 4; b.posY = 150 << 4; b.velX = 0; b.velY = 0;
		for (int f = 0; f < 120; f++) {
			if (f == Integer.getInteger("press", 14)) GameCanvas.effects.keyPressed('4');
			if (f == 60) GameCanvas.effects.keyReleased('4');
			GameCanvas.tick();
			dump(f);
		}
	}
}
