import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts PubPinball once in MicroEmulator's headless mode, stops its loop, and steps it frame by frame. */
class Pinball {

	static final int FIRE = -5, DOWN = -2, UP = -1, LEFT = -3, RIGHT = -4, SOFT = -6;

	static synchronized void start() throws Exception {
		if (GameCanvas.effects == null) {
			// The record store lives in memory, so saved scores vanish with the JVM.
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "PubPinball"});
			// Waits up to 10 seconds for the game thread, then stops its loop and gives its last
			// frame 200 ms to finish, leaving the tests to step frames alone.
			for (int i = 0; i < 200 && !GameCanvas.running; i++) {
				Thread.sleep(50);
			}
			GameCanvas.running = false;
			Thread.sleep(200);
		}
		// Every test starts with no key held or queued.
		GameSystem.clearKeys();
		GameSystem.flushKeyQueue();
	}

	static GameCanvas canvas() {
		return GameCanvas.effects;
	}

	/** Presses and releases a key, with a frame between. */
	static void press(int keyCode) {
		canvas().keyPressed(keyCode);
		// One tick between press and release, so keyDown runs and updateGame sees the key held.
		GameCanvas.tick();
		canvas().keyReleased(keyCode);
	}

	static Graphics screen;

	/** Runs frames as the game loop does, drawing each. */
	static void frames(int n) {
		if (screen == null) {
			// paint draws into an off-screen image of the screen's size.
			screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
		}
		for (int i = 0; i < n; i++) {
			GameCanvas.tick();
			canvas().paint(screen);
		}
	}

	static Ball ball() {
		return GameCanvas.balls[0];
	}

	static void mainMenu() {
		GameCanvas.state = GameCanvas.MENU;
		HighScoreMenu.openMenu(0);
	}

	/** Starts a new game from the main menu, with its ball on the plunger. */
	static void newGame() {
		mainMenu();
		press(FIRE);
	}

	/** Puts the ball in play at a table position (pixels) with a velocity (ball units). */
	static Ball place(int x, int y, int vx, int vy) {
		Ball b = ball();
		b.captive = false;
		b.posX = x << GameCanvas.fixedShift;
		b.posY = y << GameCanvas.fixedShift;
		b.velX = vx;
		b.velY = vy;
		return b;
	}

	static int x(Ball b) {
		return b.posX >> GameCanvas.fixedShift;
	}

	static int y(Ball b) {
		return b.posY >> GameCanvas.fixedShift;
	}
}
