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

	@Test
	public void debugRun() {
		GameCanvas.performMenuAction(GameCanvas.NEW_GAME);
		GameCanvas.effects.keyPressed(-5);
		GameCanvas.effects.keyReleased(-5);
		for (int f = 0; f < 400; f++) {
			GameCanvas.tick();
			Ball b = GameCanvas.balls[0];
			if (f % 5 == 0) System.out.println(f + ": " + (b.posX >> 2) + "," + (b.posY >> 2) + " v=" + b.velX + "," + b.velY + " act=" + b.active + " hold=" + b.holdCounter + " path=" + b.onObstacle + " score=" + GameCanvas.scoreUnits + " t=" + GameCanvas.ticker.text);
		}
	}
}
