/*
 * Loads the font, numbered images, texts, menu script, saved high scores, sounds, help pages and
 * table data in the constructor, then runs a loop of about 40 ms frames that calls tick, repaint
 * and serviceRepaints. Each tick first drains the key queue into keyDown, then, only in PLAY, runs
 * updateGame: flippers, each active ball's move, light sequences, timers, sequencers, ticker and
 * the end of a ball. moveBall resolves hits against flippers, walls, bumpers and path entries, and
 * every table happening goes through triggerEvent to all logic blocks. All game state is static
 * and shared between the loop thread, key callbacks and paint, and loadTable must have filled the
 * table arrays before tick or paint read them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: loads the table and the resources, runs the game loop, and draws the table, the menus
 * and the screens. Game state is static; ball units are table pixels << fixedShift.
 */
public class GameCanvas extends Canvas implements Runnable {

	// settings
	public static int fixedShift = 4;
	/**
	 * Ball units are pixels << fixedShift, so one pixel is 16 units; velocities and gravity are
	 * per frame in these units.
	 */
	public static int maxBallSpeed = 176;
	public static int ballSpeedLimit = 32;
	public static int gravity = 3;
	public static int unitScale = 3;
	public static int scale = 16;
	public static int swingFrames = 6;
	public static int defaultTimer = 60;
	public static int maxBalls = 3;
	/**
	 * Set from the canvas size in the constructor; moveBall loses a ball once its pixel y passes
	 * screenHeight.
	 */
	public static int screenWidth, screenHeight;

	// the menu option: vibration on or off
	public static boolean optionEnabled = true;

	// screens
	static final int MENU = 0, PLAY = 1, SCORES = 2, HELP = 3, NAME = 4;
	/**
	 * tick runs updateGame only in PLAY, so any other screen freezes the table as it stands.
	 */
	static int state = MENU;

	// menu actions, as the menu script names them
	static final int NEW_GAME = 0, OPTION_ON = 1, OPTION_OFF = 2, HIGH_SCORES = 3, SHOW_HELP = 4, EXIT = 5,
			MAIN_MENU = 6, CONTINUE = 7, PAUSE_OPTION_ON = 8, PAUSE_OPTION_OFF = 9;

	// the pause menu's entry in the menu script
	static final int PAUSE_MENU = 14;

	// key indices of GameSystem: left flipper keys, then right flipper keys
	static final int[] FLIPPER_KEYS = {1, 4, 7, 12, 3, 6, 9, 13};

	// the table
	public static boolean[] lights;
	/**
	 * A fixed row of eight lamps that paint draws at x = 64 + 6 per lamp along the top.
	 */
	public static boolean[] auxLights = new boolean[8];
	public static LightSequence[] lightSequences;
	public static Sequencer[] stateContainers;
	/**
	 * Pairs per timer: a running count at the even index, zero while stopped, and the frame limit
	 * that loadTable reads into the odd index.
	 */
	public static int[] timers;
	public static LogicBlock[] logicBlocks;
	/**
	 * Pixel pairs; the first pair is where newBall places each new ball.
	 */
	public static int[] hotspots;
	/**
	 * Ball-unit pairs; the first pair is the launch velocity used by launch.
	 */
	public static int[] ballVectors;
	public static int[] lightPositions;
	/**
	 * A wall whose packedVel has a negative high half is a line the ball passes through, which
	 * only raises events when crossed; the rest are solid and bounce the ball.
	 */
	public static Puck[] walls;
	// two a wall: the event it raises and its argument
	public static int[] wallEvents;
	public static Bumper[] bumpers;
	public static Flipper[] flippers;
	public static PathTracker[] paths;
	public static Ball[] balls;
	public static Ball currentBall;

	// score, in units of 10,000
	public static int scoreUnits, bonus, bonusMultiplier, extraBalls;

	// output
	public static ScrollingLabel ticker;
	public static String[] texts;
	/**
	 * The one canvas instance; the test harness reads it to know the game has started.
	 */
	public static GameCanvas effects;
	static BitmapFont font;
	static Image[] images;
	static TextPager help;
	static Image overlay;
	/**
	 * overlayTimer counts down one per PLAY frame and paint shows the overlay while it is above
	 * zero.
	 */
	static int overlayX, overlayY, overlayTimer;

	static MIDlet midlet;
	static Display display;
	static boolean running;
	static int frameCount;
	static final Random rnd = new Random();

	/**
	 * Order matters: the font and images must exist before the ticker and help pager take them,
	 * and the table is built last.
	 */
	public GameCanvas(MIDlet midlet, Display display) {
		GameCanvas.midlet = midlet;
		GameCanvas.display = display;
		effects = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();

		font = new BitmapFont("/font.bin");
		Vector v = new Vector();
		// Tries /img0.png, /img1.png and so on, using the count so far as the next number, and
		// stops at the first missing resource; an unreadable image throws
		// IllegalArgumentException.
		for (InputStream in; (in = getClass().getResourceAsStream("/img" + v.size() + ".png")) != null;) {
			try {
				v.addElement(Image.createImage(in));
			}
			catch (Exception e) {
				throw new IllegalArgumentException();
			}
		}
		images = new Image[v.size()];
		v.copyInto(images);

		// texts[0] is the label paint puts before the ball count.
		texts = lines(read("/texts.txt"));
		String[] script = lines(read("/menu.txt"));
		String[] labels = new String[script.length];
		byte[] code = new byte[script.length << 1];
		for (int i = 0; i < script.length; i++) {
			// Each script line holds two integers and a label separated by single spaces, so "3 14
			// Options" gives code bytes 3 and 14 and the label "Options".
			int a = script[i].indexOf(' '), b = script[i].indexOf(' ', a + 1);
			code[i << 1] = (byte) Integer.parseInt(script[i].substring(0, a));
			code[(i << 1) + 1] = (byte) Integer.parseInt(script[i].substring(a + 1, b));
			labels[i] = script[i].substring(b + 1);
		}
		HighScoreMenu.setScript(labels, code);
		HighScoreMenu.menuBottom = 4;
		HighScoreMenu.titleOffset = 6;
		HighScoreMenu.listTopOffset = 26;
		HighScoreMenu.columnMargin = 10;
		HighScoreMenu.headerOffset = 6;
		HighScoreMenu.rankOffset = 24;
		HighScoreMenu.scoreOffset = 60;

		// Record 0 holds the table that keyDown saves after a name is entered; when it is absent
		// HighScoreMenu keeps what it had.
		byte[] record = GameSystem.loadRecord(0);
		if (record != null) {
			HighScoreMenu.loadHighScores(new DataInputStream(new ByteArrayInputStream(record)));
		}
		GameSystem.loadSounds(new DataInputStream(getClass().getResourceAsStream("/sounds.bin")));

		// the ticker keeps the priority of the text it holds (a lower number is more important)
		ticker = new ScrollingLabel(screenWidth, 30, 2, 1, 0x301008, font) {
			// The reference comparison tells whether super kept the new text; only then is its
			// limitTime stored as the held priority.
			public void setText(String text, int delayFrames, int limitTime) {
				super.setText(text, delayFrames, limitTime);
				if (this.text == text) {
					minInterval = limitTime;
				}
			}
		};
		// Eight pixels narrower and 24 shorter than the screen, leaving room for the page number
		// paint draws at the bottom.
		help = new TextPager(new String(read("/help.txt")), images, screenWidth - 8, screenHeight - 24, font);
		loadTable(ints(new String(read("/table.txt"))));
	}

	// the table's data, read in order
	static int[] data;
	/**
	 * Read cursor into data; every reader below advances it, so loadTable's order of reads must
	 * match the file's order exactly.
	 */
	static int at;

	static int next() {
		return data[at++];
	}

	/** A count, then that many pairs. */
	static int[] pairs() {
		// The count gives pairs, not values: data "2 5 6 7 8" yields {5, 6, 7, 8}.
		int[] a = new int[next() << 1];
		for (int i = 0; i < a.length; i++) {
			a[i] = next();
		}
		return a;
	}

	/**
	 * Each value is narrowed to a byte, so numbers outside -128..127 wrap.
	 */
	static byte[] bytes(int count) {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			b[i] = (byte) next();
		}
		return b;
	}

	/** Builds the table from its data: see table.txt for the layout. */
	static void loadTable(int[] table) {
		// Coordinates arrive in pixels and are shifted into ball units: pixel 10 becomes 160.
		int n, s = fixedShift;
		data = table;
		at = 0;

		hotspots = pairs();
		ballVectors = pairs();
		lightPositions = pairs();
		lights = new boolean[lightPositions.length >> 1];

		// Per wall: start x, y and end x, y in pixels, stored as a start and a delta, then three
		// speed values and the event type and argument it raises; "10 20 30 20" becomes Puck(160,
		// 320, 320, 0).
		walls = new Puck[n = next()];
		wallEvents = new int[n << 1];
		for (int i = 0; i < n; i++) {
			int x = next() << s, y = next() << s;
			walls[i] = new Puck(x, y, (next() << s) - x, (next() << s) - y);
			walls[i].setSpeed(next(), next(), next());
			wallEvents[i << 1] = next();
			wallEvents[(i << 1) + 1] = next();
		}

		bumpers = new Bumper[n = next()];
		for (int i = 0; i < n; i++) {
			// Java evaluates arguments left to right, so the six next() calls take x, y, radius,
			// damping, kick and type in file order.
			bumpers[i] = new Bumper(next() << s, next() << s, next() << s, next(), next(), next());
		}

		flippers = new Flipper[n = next()];
		for (int i = 0; i < n; i++) {
			// Per flipper: pivot, two tip positions, pivot and tip push values, then three speed
			// values shared by both segments; the flipper's own vector runs from the first tip to
			// the second.
			int px = next() << s, py = next() << s;
			int[] tips = {next() << s, next() << s, next() << s, next() << s};
			Flipper f = flippers[i] = new Flipper(tips[2] - tips[0], tips[3] - tips[1], 0, 0, 0);
			f.pivotX = px;
			f.pivotY = py;
			f.pivotPushX = next();
			f.pivotPushY = next();
			f.tipPushX = next();
			f.tipPushY = next();
			int z = next(), boost = next(), kick = next();
			Puck[] segments = new Puck[2];
			for (int k = 0; k < 2; k++) {
				int tx = tips[k << 1], ty = tips[(k << 1) + 1];
				// each segment runs right to left, so that its normal faces up the table
				segments[k] = tx > px ? new Puck(tx, ty, px - tx, py - ty) : new Puck(px, py, tx - px, ty - py);
				segments[k].setSpeed(z, boost, kick);
			}
			f.attachSegments(segments);
			// Every flipper starts released; updateGame releases it the same way when its keys let
			// go.
			f.activate(false);
		}

		paths = new PathTracker[n = next()];
		for (int i = 0; i < n; i++) {
			PathTracker t = paths[i] = new PathTracker();
			// Points are kept twice: in pixels for paint to draw and in ball units for the
			// sampler, whose bounds become the area moveBall tests for entry.
			int halfWidth = next() << s, slope = next(), points = next();
			int[] xs = new int[points], ys = new int[points];
			t.positions = new int[points << 1];
			for (int k = 0; k < points; k++) {
				xs[k] = (t.positions[k << 1] = next()) << s;
				ys[k] = (t.positions[(k << 1) + 1] = next()) << s;
			}
			t.path = new PathSampler(halfWidth, points, xs, ys, slope);
			t.area = t.path.bounds;
		}

		lightSequences = new LightSequence[n = next()];
		for (int i = 0; i < n; i++) {
			LightSequence l = lightSequences[i] = new LightSequence(i);
			l.targetType = next();
			l.mode = next();
			l.frameDelay = next();
			// The count is stored in the field inside the argument, so it is read before its
			// bytes.
			l.lightIndices = bytes(l.lightCount = next());
			l.pattern = bytes(l.patternLength = next());
		}

		stateContainers = new Sequencer[n = next()];
		for (int i = 0; i < n; i++) {
			int kind = next(), mode = next(), length = next();
			// Two byte runs of the same length follow kind, mode and length: the first goes to the
			// constructor, the second becomes keys.
			stateContainers[i] = new Sequencer(kind, mode, length, bytes(length));
			stateContainers[i].keys = bytes(length);
		}

		timers = new int[(n = next()) << 1];
		for (int i = 0; i < n; i++) {
			// Only the limits are read; the counts at even indices start at zero, so no timer runs
			// until something sets its count.
			timers[(i << 1) + 1] = next();
		}

		logicBlocks = new LogicBlock[n = next()];
		for (int i = 0; i < n; i++) {
			// Each count is in pairs, so count 3 reads six bytes; conditions are read before
			// actions.
			byte[] conditions = bytes(next() << 1);
			logicBlocks[i] = new LogicBlock(i, conditions, bytes(next() << 1));
		}

		// Ball objects are created anew, one per allowed ball, on each load.
		balls = new Ball[maxBalls];
		for (int i = 0; i < maxBalls; i++) {
			balls[i] = new Ball(i);
		}
	}

	/**
	 * Reads a whole resource in 1 KB chunks; a missing resource makes getResourceAsStream return
	 * null, and that failure, like any read error, becomes an IllegalArgumentException naming the
	 * resource.
	 */
	byte[] read(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e) {
			throw new IllegalArgumentException(name);
		}
	}

	static String[] lines(byte[] data) {
		String s = new String(data);
		Vector v = new Vector();
		// Splits on '\n' only: "a\n\nb\n" gives "a", "" and "b", with no empty last line, and any
		// '\r' stays in the line.
		for (int start = 0, end; start < s.length(); start = end + 1) {
			end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			v.addElement(s.substring(start, end));
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/** The integers of a text, skipping comment lines that start with '#'. */
	static int[] ints(String s) {
		// Example: "3 -12 # x\n7" gives {3, -12, 7}; after a number the loop's own increment also
		// steps past the character that ended it.
		int[] a = new int[s.length() >> 1];
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '#') {
				// Jumps to the newline, which the loop increment then skips; a comment with no
				// newline ends the scan.
				i = s.indexOf('\n', i);
				if (i < 0) {
					break;
				}
			}
			else if (c == '-' || Character.isDigit(c)) {
				int j = i + 1;
				while (j < s.length() && Character.isDigit(s.charAt(j))) {
					j++;
				}
				a[n++] = Integer.parseInt(s.substring(i, j));
				i = j;
			}
		}
		int[] b = new int[n];
		System.arraycopy(a, 0, b, 0, n);
		return b;
	}

	public void start() {
		// Set before the thread starts so that run's loop does not exit at once; shutdown clears
		// it and the loop stops at its next check.
		running = true;
		new Thread(this).start();
	}

	public static void shutdown() {
		running = false;
		GameSystem.stopSound();
	}

	public void run() {
		while (running) {
			long time = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			try {
				// Aims at 40 ms a frame: a frame that took 12 ms sleeps 28, and a slow frame still
				// sleeps at least 5.
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - time)));
			}
			catch (InterruptedException e) {
			}
		}
	}

	protected void keyPressed(int keyCode) {
		GameSystem.pressKey(keyCode);
	}

	protected void keyReleased(int keyCode) {
		GameSystem.releaseKey(keyCode);
	}

	/** One frame: the keys pressed since the last frame, then the table. */
	static void tick() {
		// pollKey returns -66 once no key is queued, so every press since the last frame is
		// handled before the table moves.
		for (int key; (key = GameSystem.pollKey()) != -66;) {
			keyDown(key);
		}
		if (state == PLAY) {
			updateGame();
		}
		frameCount++;
	}

	static void keyDown(int key) {
		// Each direction, fire and soft accepts either of two GameSystem key indices.
		boolean up = key == 10 || key == 2, down = key == 11 || key == 8;
		boolean left = key == 12 || key == 4, right = key == 13 || key == 6;
		boolean fire = key == 18 || key == 5, soft = key == 14 || key == 15;
		switch (state) {
			case MENU:
				if (up || down || fire) {
					// navigate takes 0 for up, 1 for down and 2 to choose.
					HighScoreMenu.navigate(up ? 0 : down ? 1 : 2);
				}
				break;
			case PLAY:
				if (soft) {
					state = MENU;
					HighScoreMenu.openMenu(PAUSE_MENU);
				}
				else if (fire) {
					// Fire launches the first captive ball and returns, so that press neither
					// raises the action event nor moves a flipper.
					for (int i = 0; i < maxBalls; i++) {
						if (balls[i].active && balls[i].captive) {
							launch(balls[i]);
							return;
						}
					}
					// ACTION_KEY_PRESSED
					triggerEvent(13, key, 0);
				}
				// Positions 0-3 of FLIPPER_KEYS drive flipper 0 and 4-7 flipper 1: key index 12
				// sits at position 3, so it lifts flipper 0.
				for (int i = 0; i < FLIPPER_KEYS.length; i++) {
					if (key == FLIPPER_KEYS[i]) {
						flippers[i >> 2].activate(true);
					}
				}
				break;
			case SCORES:
				state = MENU;
				break;
			case HELP:
				// lastPage stays within 0..pageCount; paint shows it as lastPage + 1 of pageCount
				// + 1.
				if (left && help.lastPage > 0) {
					help.lastPage--;
				}
				else if (right && help.lastPage < help.pageCount) {
					help.lastPage++;
				}
				else if (fire || soft) {
					state = MENU;
				}
				break;
			case NAME:
				if (up) {
					HighScoreMenu.nextLetter();
				}
				else if (down) {
					HighScoreMenu.previousLetter();
				}
				else if (left) {
					HighScoreMenu.previousColumn();
				}
				else if (right) {
					HighScoreMenu.nextColumn();
				}
				else if (fire) {
					// Scores go into the table in full points, then the whole table is written to
					// record 0, which the constructor reads on the next start.
					HighScoreMenu.insertHighScore(scoreUnits * 10000);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					HighScoreMenu.saveHighScores(new DataOutputStream(out));
					GameSystem.saveRecord(0, out.toByteArray());
					state = SCORES;
				}
				break;
		}
	}

	public static void performMenuAction(int action) {
		switch (action) {
			case NEW_GAME:
				newGame();
				break;
			case OPTION_ON:
			case OPTION_OFF:
			case PAUSE_OPTION_ON:
			case PAUSE_OPTION_OFF:
				optionEnabled = action == OPTION_ON || action == PAUSE_OPTION_ON;
				// Only the pause variants (8 and 9) are above CONTINUE, and they reopen the pause
				// menu rather than leaving the menu as it is.
				if (action > CONTINUE) {
					HighScoreMenu.openMenu(PAUSE_MENU);
				}
				break;
			case HIGH_SCORES:
				state = SCORES;
				break;
			case SHOW_HELP:
				help.lastPage = 0;
				state = HELP;
				break;
			case EXIT:
				((PubPinball) midlet).destroyApp(true);
				midlet.notifyDestroyed();
				break;
			case MAIN_MENU:
				state = MENU;
				break;
			case CONTINUE:
				state = PLAY;
				break;
		}
	}

	/**
	 * Clears lights, stops sequences, resets sequencers and timer counts while keeping their
	 * limits; two extra balls mean three in all.
	 */
	static void newGame() {
		scoreUnits = 0;
		extraBalls = 2;
		for (int i = 0; i < lights.length; i++) {
			lights[i] = false;
		}
		for (int i = 0; i < auxLights.length; i++) {
			auxLights[i] = false;
		}
		for (int i = 0; i < lightSequences.length; i++) {
			lightSequences[i].running = false;
		}
		for (int i = 0; i < stateContainers.length; i++) {
			stateContainers[i].reset();
		}
		for (int i = 0; i < timers.length; i += 2) {
			timers[i] = 0;
		}
		state = PLAY;
		newBall();
	}

	/** Puts a ball on the plunger. */
	static void newBall() {
		// Deactivating every ball first makes addBall pick balls[0], which is why currentBall is
		// balls[0].
		bonus = 0;
		bonusMultiplier = 1;
		for (int i = 0; i < maxBalls; i++) {
			balls[i].active = false;
			balls[i].onPath = false;
			balls[i].holdCounter = 0;
		}
		addBall(hotspots[0] << fixedShift, hotspots[1] << fixedShift);
		currentBall = balls[0];
		currentBall.captive = true;
		// BALL_ON_PLUNGER
		triggerEvent(0, 0, 0);
	}

	static void launch(Ball b) {
		b.captive = false;
		b.velX = ballVectors[0];
		// Subtracts 0-15 from the y velocity so that launches differ slightly.
		b.velY = ballVectors[1] - random(16);
		currentBall = b;
		// BALL_LAUNCH
		triggerEvent(9, b.index, 0);
	}

	/** When no ball is in play: the bonus, then the next ball or the end of the game. */
	static void endBall() {
		// The bonus is added before the high-score check, so it counts toward qualifying.
		scoreUnits += bonus * bonusMultiplier;
		if (extraBalls > 0) {
			extraBalls--;
			newBall();
		}
		else if (HighScoreMenu.qualifiesForHighScore(scoreUnits * 10000)) {
			HighScoreMenu.resetNameCursor();
			state = NAME;
		}
		else {
			HighScoreMenu.openMenu(0);
			state = MENU;
		}
	}

	static void updateGame() {
		for (int i = 0; i < flippers.length; i++) {
			Flipper f = flippers[i];
			boolean held = false;
			// Flipper i reads keys 4i to 4i+3; only a flipper with direction 1 is released, and
			// only when none of its keys is down.
			for (int k = i << 2; k < (i << 2) + 4; k++) {
				held |= GameSystem.isKeyDown(FLIPPER_KEYS[k]);
			}
			if (f.direction == 1 && !held) {
				f.activate(false);
			}
			f.animate();
		}

		boolean inPlay = false;
		for (int i = 0; i < maxBalls; i++) {
			if (balls[i].active) {
				// currentBall follows the ball being moved so events raised during its move
				// concern it; inPlay is read after the move, so a ball lost this frame counts as
				// gone.
				moveBall(currentBall = balls[i]);
				inPlay |= balls[i].active;
			}
		}

		for (int i = 0; i < lightSequences.length; i++) {
			lightSequences[i].advance();
		}
		for (int i = 0; i < timers.length; i += 2) {
			// Only a nonzero count advances: with limit 50, a count set to 1 fires when it reaches
			// 51, fifty frames later, then stops at zero.
			if (timers[i] > 0 && ++timers[i] > timers[i + 1]) {
				timers[i] = 0;
				// TIMER_COMPLETE
				triggerEvent(15, i >> 1, 0);
			}
		}
		// Every eighth frame, mode 6 sequencers apply their outputs and mode 4 ones rotate; other
		// modes are left alone.
		if ((frameCount & 7) == 0) {
			for (int i = 0; i < stateContainers.length; i++) {
				Sequencer c = stateContainers[i];
				if (c.mode == 6) {
					c.applyOutputs();
				}
				else if (c.mode == 4) {
					c.rotate();
				}
			}
		}

		// the ticker holds its text for its time; a text with a delay gives way to the one before
		ticker.update();
		if (ticker.timer == 0) {
			// Once the text's time runs out the held priority drops to 1000, so the next text can
			// take the ticker.
			ticker.minInterval = 1000;
		}
		if (ticker.pendingHold > 0 && --ticker.pendingHold == 0) {
			ticker.setText(ticker.prevText, 0, ticker.minInterval);
		}
		if (overlayTimer > 0) {
			overlayTimer--;
		}

		// The ball ends only while still in PLAY, so pausing on the frame a last ball drains does
		// not end it.
		if (!inPlay && state == PLAY) {
			endBall();
		}
	}

	/** One frame of a ball: a path, or a move against the table's elements, then gravity. */
	static void moveBall(Ball b) {
		// A ball on the plunger, or one whose countDelay returns true, skips the frame.
		if (b.captive || b.countDelay()) {
			return;
		}
		if (b.onPath) {
			PathSampler path = b.currentPath;
			// advance returns what is left of the move; zero means the ball is still on the path,
			// otherwise it leaves with that remainder and every tracker using this sampler is
			// cleared.
			int left = path.advance(b);
			if (left == 0) {
				return;
			}
			b.detach(path, left);
			for (int i = 0; i < paths.length; i++) {
				if (paths[i].path == path) {
					paths[i].active = false;
					// EXIT_PATH
					triggerEvent(5, i, 0);
				}
			}
			if (b.holdCounter != 0) {
				return;
			}
		}
		else {
			b.buildFrame();
		}
		// The start point is kept for the crossing test after the move.
		int fromX = b.posX, fromY = b.posY;

		// Up to eight passes a frame, each resolving the nearest hit and retrying the rest of the
		// move while speedScale stays above zero; a flipper hit skips the other tests for that
		// pass.
		for (int pass = 0; pass < 8 && b.speedScale > 0; pass++) {
			boolean hit = false;
			for (int i = 0; i < flippers.length; i++) {
				if (flippers[i].collide(b) != null) {
					hit = true;
					// FLIPPER
					triggerEvent(3, i, 0);
				}
			}
			if (hit) {
				continue;
			}

			// the nearest of the walls, bumpers and path entries on the move
			Puck f = b.frame;
			// Starting at 257 means a hit counts only when its distance value is at most 256.
			int nearest = 257, kind = -1, which = 0;
			int[] res = null;
			for (int i = 0; i < walls.length + paths.length; i++) {
				Puck w = i < walls.length ? walls[i] : paths[i - walls.length].area;
				// Pass-through lines are skipped here, and a line counts only when its
				// vectors[2..3] dotted with the velocity is zero or less, so a ball moving away
				// from a line's front goes through it.
				if ((w.packedVel >> 16) >= 0 && w.vectors[2] * b.velX + w.vectors[3] * b.velY <= 0) {
					int[] r = w.intersectPuck(f);
					if (r != null && r[3] < nearest) {
						nearest = r[3];
						res = r;
						kind = i < walls.length ? 0 : 2;
						which = i < walls.length ? i : i - walls.length;
					}
				}
			}
			for (int i = 0; i < bumpers.length; i++) {
				Bumper u = bumpers[i];
				// A bumper counts only when its centre lies ahead of the ball, so a ball leaving
				// one is not caught again.
				if ((u.centerX - b.posX) * b.velX + (u.centerY - b.posY) * b.velY > 0) {
					int[] r = f.intersectCircle(u);
					if (r != null && r[2] < nearest) {
						nearest = r[2];
						res = r;
						kind = 1;
						which = i;
					}
				}
			}

			if (kind == 0) {
				Puck w = walls[which];
				b.collideWithPath(w, res, w.vectors[2] * b.velX + w.vectors[3] * b.velY);
				triggerEvent(wallEvents[which << 1], wallEvents[(which << 1) + 1], 0);
			}
			else if (kind == 1) {
				b.bounceOff(bumpers[which], res);
				// BUMPER
				triggerEvent(1, which, 0);
			}
			else if (kind == 2) {
				// Entering a path ends the frame here, so neither gravity nor the crossing test
				// applies.
				b.attachTo(paths[which].path);
				paths[which].active = b.onPath;
				// ENTER_PATH
				triggerEvent(4, which, 0);
				return;
			}
			else {
				break;
			}
			// A nonzero holdCounter after a hit stops the ball for this frame, skipping gravity
			// and crossings.
			if (b.holdCounter != 0) {
				return;
			}
		}

		// The frame's start is packed with x in the high 16 bits and y in the low 16, which are
		// read without sign.
		b.posX = (b.frame.packedPos >> 16) + b.frame.vectors[0];
		b.posY = (b.frame.packedPos & 0xffff) + b.frame.vectors[1];
		b.velY += gravity;

		// lines the ball crossed from their front: rollovers, gates, orbits, sinkholes
		Puck move = new Puck(fromX, fromY, b.posX - fromX, b.posY - fromY);
		for (int i = 0; i < walls.length; i++) {
			Puck w = walls[i];
			if ((w.packedVel >> 16) < 0 && w.vectors[2] * move.vectors[0] + w.vectors[3] * move.vectors[1] < 0
					&& w.intersectPuck(move) != null) {
				triggerEvent(wallEvents[i << 1], wallEvents[(i << 1) + 1], 0);
			}
		}

		if (b.posY >> fixedShift > screenHeight) {
			b.active = false;
			// BALL_LOST
			triggerEvent(10, b.index, 0);
		}
	}

	/** Raises a table event: every logic block weighs it. The types are LogicBlock.conditionNames' indices. */
	public static void triggerEvent(int type, int argument, int unused) {
		// The third argument is ignored; blocks weigh the event in index order.
		for (int i = 0; i < logicBlocks.length; i++) {
			logicBlocks[i].evaluate(type, argument);
		}
	}

	public static void addBall(int x, int y) {
		// When all balls are active the request is dropped.
		for (int i = 0; i < maxBalls; i++) {
			if (!balls[i].active) {
				balls[i].initialize(x, y, 3, false);
				return;
			}
		}
	}

	public static void addScore(int units) {
		scoreUnits += units;
	}

	public static int random(int n) {
		// Clearing the sign bit keeps the result in 0..n-1.
		return (rnd.nextInt() & 0x7fffffff) % n;
	}

	public static String getText(int i) {
		return texts[i];
	}

	public static Image imageAt(int i) {
		return images[i];
	}

	public static void playSound(int n) {
		GameSystem.playSound(n, 1);
	}

	public static void vibrate(int ms) {
		if (optionEnabled) {
			display.vibrate(ms);
		}
	}

	/** Shows an image over the table for a while. */
	public void draw(Image image, int x, int y) {
		overlay = image;
		overlayX = x;
		overlayY = y;
		// Replaces any earlier overlay, shown for 60 frames, about 2.4 s at 40 ms a frame.
		overlayTimer = defaultTimer;
	}

	/**
	 * Bit-by-bit integer square root, rounded down: 50 gives 7, 64 gives 8, and any negative input
	 * gives 0.
	 */
	public static int sqrt(int n) {
		int root = 0;
		for (int bit = 1 << 30; bit > 0; bit >>= 2) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			}
			else {
				root >>= 1;
			}
		}
		return root;
	}

	public static int vectorLength(int x, int y) {
		// x * x + y * y overflows int once a component passes about 46340.
		return sqrt(x * x + y * y);
	}

	/**
	 * Layers draw in order: table, lights, flippers, balls, overlay, score and ticker, then the
	 * screen's panel on top; path positions are already pixels, unlike the other elements.
	 */
	protected void paint(Graphics g) {
		int s = fixedShift;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x0c1830);
		g.fillRect(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < paths.length; i++) {
			int[] p = paths[i].positions;
			g.setColor(paths[i].active ? 0x60c0ff : 0x306080);
			for (int k = 2; k < p.length; k += 2) {
				g.drawLine(p[k - 2], p[k - 1], p[k], p[k + 1]);
			}
		}
		for (int i = 0; i < walls.length; i++) {
			Puck w = walls[i];
			// Pass-through lines dark green, walls whose packedVel low half is positive orange,
			// the rest grey.
			g.setColor((w.packedVel >> 16) < 0 ? 0x406040 : (w.packedVel & 0xffff) > 0 ? 0xff8040 : 0xc0c0c0);
			segment(g, w, 0);
		}
		for (int i = 0; i < bumpers.length; i++) {
			Bumper u = bumpers[i];
			int r = sqrt(u.radiusSq) >> s;
			g.setColor(0xd04040);
			g.fillArc((u.centerX >> s) - r, (u.centerY >> s) - r, r << 1, r << 1, 0, 360);
			g.setColor(0xffffff);
			g.drawArc((u.centerX >> s) - r, (u.centerY >> s) - r, r << 1, r << 1, 0, 360);
		}
		for (int i = 0; i < lights.length; i++) {
			g.setColor(lights[i] ? 0xffe040 : 0x504010);
			g.fillRect(lightPositions[i << 1] - 2, lightPositions[(i << 1) + 1] - 2, 5, 5);
		}
		for (int i = 0; i < auxLights.length; i++) {
			g.setColor(auxLights[i] ? 0x40ff40 : 0x104010);
			g.fillRect(64 + i * 6, 3, 4, 4);
		}
		g.setColor(0xf0f0f0);
		for (int i = 0; i < flippers.length; i++) {
			Flipper f = flippers[i];
			// the flipper hint flaps the flipper up and down
			Puck w = f.flipsLeft > 0 && f.frame << 1 >= swingFrames ? f.segments[1] : f.currentSeg;
			segment(g, w, 0);
			segment(g, w, 1);
		}
		for (int i = 0; i < maxBalls; i++) {
			Ball b = balls[i];
			if (b.active && b.visible) {
				g.setColor(b.frameIndex == 0 ? 0xe0e0f0 : 0xffc040);
				g.fillArc((b.posX >> s) - b.radius, (b.posY >> s) - b.radius, b.radius << 1, b.radius << 1, 0, 360);
			}
		}
		if (overlayTimer > 0) {
			g.drawImage(overlay, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
		}

		font.drawString(g, String.valueOf(scoreUnits * 10000), 2, 1, Graphics.TOP | Graphics.LEFT);
		font.drawString(g, texts[0] + " " + (extraBalls + 1), screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
		ticker.draw(g, 0, 0);

		// The operator - binds tighter than >>, so a 320-pixel screen gives y = (320 - 110) >> 1 =
		// 105, centring the panel.
		int w = screenWidth - 16, h = 110, x = 8, y = screenHeight - h >> 1;
		switch (state) {
			case MENU:
				HighScoreMenu.drawPopupMenu(g, screenWidth, screenHeight, 130, 0, Graphics.HCENTER, Graphics.VCENTER,
						Graphics.HCENTER, font.lineHeight + 4, font, images[0]);
				break;
			case SCORES:
				panel(g, x, y, w, h);
				HighScoreMenu.drawHighScoreTable(g, font, w, h);
				break;
			case NAME:
				panel(g, x, y, w, h);
				HighScoreMenu.drawNameEntry(g, font, font, images[1], w, h);
				break;
			case HELP:
				panel(g, 0, 0, screenWidth, screenHeight);
				help.drawCurrentPage(g, 4, 4);
				font.drawString(g, (help.lastPage + 1) + "/" + (help.pageCount + 1), screenWidth >> 1, screenHeight - 4,
						Graphics.HCENTER | Graphics.BOTTOM);
				break;
		}
	}

	/** Draws a wall or flipper segment on the screen, dy pixels lower. */
	static void segment(Graphics g, Puck w, int dy) {
		// Unpacks the start like moveBall does and shifts both ends down to pixels.
		int x = w.packedPos >> 16, y = w.packedPos & 0xffff, s = fixedShift;
		g.drawLine(x >> s, (y >> s) + dy, (x + w.vectors[0]) >> s, ((y + w.vectors[1]) >> s) + dy);
	}

	/** A framed box, as the menus are drawn. */
	static void panel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xEECE9D);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		// Leaves a three-pixel frame of the first colour around a black inside.
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
	}
}
