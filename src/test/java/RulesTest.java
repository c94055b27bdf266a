/*
 * JUnit tests of the table's rules that skip physics: each raises a rule event straight through
 * GameCanvas.triggerEvent, then checks the score, lights, state containers, light sequences,
 * ticker text and balls it leaves behind. Every test starts from the same setup, and its steps
 * must run in order. The game starts and a game begins. The left flipper is held and a ball is
 * placed on it. A launch is raised, time runs, and the score is reset. Only the event under test
 * and its timers then change the state.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The table's rules, raised as the game raises them. Events are LogicBlock.conditionNames' indices. */
public class RulesTest {

	/**
	 * Event type codes passed to raise; the values must match the condition indices the rules are
	 * written against.
	 */
	static final int BUMPER = 1, COLLISION = 2, FLIPPER = 3, ENTER_PATH = 4, EXIT_PATH = 5, SINKHOLE = 6, ORBIT = 7,
			BALL_LAUNCH = 9, BALL_LOST = 10, GATE = 11, TARGET = 12;

	@Before
	public void start() throws Exception {
		Pinball.start();
		Pinball.newGame();
		// the ball in play rests on the raised left flipper
		Pinball.canvas().keyPressed('4');
		Pinball.place(60, 176, 0, 0);
		// Raising the launch starts the skill-shot timer.
		raise(BALL_LAUNCH, 0);
		// After 70 frames the skill-shot timer, which ends within 61 frames of a launch, has run
		// out before any test begins.
		Pinball.frames(70);
		// Zeroed last, so each test's score checks count only its own events.
		GameCanvas.scoreUnits = 0;
	}

	/**
	 * Every event in these tests is raised with 0 as its third argument.
	 */
	static void raise(int type, int argument) {
		GameCanvas.triggerEvent(type, argument, 0);
	}

	@Test
	public void targetBankLightsTheSinkholeUntilItsTimerRunsOut() {
		// i % 3 gives targets 0, 1, 2, 0, so the fourth event repeats a target already down.
		for (int i = 0; i < 4; i++) {
			raise(TARGET, i % 3);
		}
		// each target scores the targets down so far; the fourth finds the bank complete
		assertEquals(1 + 2 + 3, GameCanvas.scoreUnits);
		assertTrue(GameCanvas.lights[0] && GameCanvas.lights[1] && GameCanvas.lights[2]);
		assertTrue(GameCanvas.stateContainers[0].finished);
		assertTrue(GameCanvas.lights[6]);
		// Light 6 is still on after 380 frames and off after 410, so the bank's timer ends between
		// the two.
		Pinball.frames(380);
		assertTrue(GameCanvas.lights[6]);
		Pinball.frames(30);
		assertFalse(GameCanvas.lights[6]);
		assertFalse(GameCanvas.lights[0]);
		assertFalse(GameCanvas.stateContainers[0].finished);
		assertEquals(GameCanvas.texts[13], GameCanvas.ticker.text);
	}

	@Test
	public void sinkholeHoldsTheBallUntilFiveAndWhenLitGivesAnExtraBall() {
		// With all three targets down, the sinkhole is lit for the next sinkhole event.
		raise(TARGET, 0);
		raise(TARGET, 1);
		raise(TARGET, 2);
		Ball b = Pinball.ball();
		raise(SINKHOLE, 0);
		assertEquals(3, GameCanvas.extraBalls);
		assertFalse(GameCanvas.lights[6]);
		assertEquals(40, Pinball.x(b));
		assertEquals(100, Pinball.y(b));
		Pinball.frames(50);
		assertEquals(100, Pinball.y(b));
		assertEquals(GameCanvas.texts[12], GameCanvas.ticker.text);
		// One frame with the action key held releases the held ball with velX 48.
		Pinball.canvas().keyPressed('5');
		Pinball.frames(1);
		Pinball.canvas().keyReleased('5');
		assertEquals(48, b.velX);
		Pinball.frames(3);
		assertTrue(Pinball.x(b) > 40);
		// unlit, the sinkhole holds the ball but gives nothing
		raise(SINKHOLE, 0);
		assertEquals(3, GameCanvas.extraBalls);
		// After the unlit sinkhole, holdCounter reads -1.
		assertEquals(-1, b.holdCounter);
	}

	@Test
	public void threeRampsStartMultiballWithAFlipperHint() {
		raise(ENTER_PATH, 0);
		raise(ENTER_PATH, 0);
		assertFalse(GameCanvas.balls[1].active);
		// the ramp lights: two lit, the third blinking
		Pinball.frames(60);
		// Over 16 frames light 10 must be seen both on and off, so it blinks, while lights 8 and 9
		// stay on throughout.
		boolean[] seen = new boolean[2];
		for (int f = 0; f < 16; f++, Pinball.frames(1)) {
			assertTrue(GameCanvas.lights[8] && GameCanvas.lights[9]);
			seen[GameCanvas.lights[10] ? 1 : 0] = true;
		}
		assertTrue(seen[0] && seen[1]);
		raise(ENTER_PATH, 0);
		assertTrue(GameCanvas.balls[1].active);
		assertEquals(84, Pinball.x(GameCanvas.balls[1]));
		assertTrue(GameCanvas.flippers[0].flipsLeft > 0);
		assertEquals(GameCanvas.texts[10], GameCanvas.ticker.text);
		assertFalse(GameCanvas.stateContainers[2].finished);
		Pinball.frames(100);
		assertEquals(0, GameCanvas.flippers[1].flipsLeft);
	}

	@Test
	public void rampLightsRunInSequenceAndTheExitSetsTheBallsCourse() {
		raise(ENTER_PATH, 0);
		// Entering the ramp scores 5; the end of sequence 4 later adds 2, giving 7.
		assertEquals(5, GameCanvas.scoreUnits);
		assertEquals(1, Pinball.ball().frameIndex);
		assertTrue(GameCanvas.lightSequences[2].running);
		Pinball.frames(6);
		assertTrue(GameCanvas.lightSequences[3].running);
		Pinball.frames(40);
		// sequence 3 handed on to 4, whose end scores
		assertFalse(GameCanvas.lightSequences[3].running);
		assertFalse(GameCanvas.lightSequences[4].running);
		assertEquals(7, GameCanvas.scoreUnits);
		raise(EXIT_PATH, 0);
		assertFalse(GameCanvas.lightSequences[2].running);
		assertEquals(24, Pinball.ball().velY);
		// a flipper puts the ball back as it was
		raise(FLIPPER, 1);
		assertEquals(0, Pinball.ball().frameIndex);
	}

	@Test
	public void topLanesShowTheirPicturesAndRaiseTheMultiplier() {
		raise(GATE, 1);
		raise(GATE, 1);
		// The repeated lane-1 event leaves the container's position at 1.
		assertEquals(1, GameCanvas.stateContainers[1].pos);
		assertSame(GameCanvas.imageAt(3), GameCanvas.overlay);
		raise(GATE, 2);
		raise(GATE, 3);
		assertSame(GameCanvas.imageAt(5), GameCanvas.overlay);
		assertEquals(2, GameCanvas.bonusMultiplier);
		assertFalse(GameCanvas.lights[3] || GameCanvas.lights[4] || GameCanvas.lights[5]);
		assertTrue(GameCanvas.lightSequences[1].running);
		// the action key stops the chase and scores its position
		Pinball.frames(7);
		int position = GameCanvas.lightSequences[1].position;
		int score = GameCanvas.scoreUnits;
		Pinball.press('5');
		assertFalse(GameCanvas.lightSequences[1].running);
		assertEquals(score + position, GameCanvas.scoreUnits);
		assertEquals(GameCanvas.texts[24 + position], GameCanvas.ticker.text);
	}

	@Test
	public void skillShotOnlyWhileItsTimerRuns() {
		raise(BALL_LAUNCH, 0);
		raise(GATE, 0);
		assertEquals(10, GameCanvas.scoreUnits);
		raise(BALL_LAUNCH, 0);
		Pinball.frames(61);
		raise(GATE, 0);
		assertEquals(10, GameCanvas.scoreUnits);
	}

	@Test
	public void tickerHoldsAnImportantTextAndRestoresADelayedOne() {
		// The skill-shot text texts[3] is not replaced by the orbit text right after it.
		raise(BALL_LAUNCH, 0);
		raise(GATE, 0);
		raise(ORBIT, 0);
		assertEquals(GameCanvas.texts[3], GameCanvas.ticker.text);
		Pinball.frames(70);
		raise(ORBIT, 0);
		String orbit = GameCanvas.ticker.text;
		assertTrue(orbit.equals(GameCanvas.texts[20]) || orbit.equals(GameCanvas.texts[21]) || orbit.equals(GameCanvas.texts[22]));
		// the ramp's text shows for 40 frames, then the one before comes back
		raise(ENTER_PATH, 0);
		assertEquals(GameCanvas.texts[11], GameCanvas.ticker.text);
		Pinball.frames(41);
		assertEquals(orbit, GameCanvas.ticker.text);
		// a cleared ticker takes a text again
		GameCanvas.ticker.setText(null, 0, 0);
		GameCanvas.ticker.setText(orbit, 0, 0);
		assertEquals(orbit, GameCanvas.ticker.text);
	}

	@Test
	public void bumpersSlingshotsAndOrbitsScoreAndFillTheBonus() {
		for (int i = 0; i < 4; i++) {
			raise(BUMPER, i % 3);
		}
		// Four bumper hits leave bonus at 4 + 5 and the container's position back at 0.
		assertEquals(4 + 5, GameCanvas.bonus);
		assertEquals(0, GameCanvas.stateContainers[3].pos);
		raise(COLLISION, 23);
		raise(COLLISION, 24);
		raise(COLLISION, 0);
		// The four bumper hits and the three collisions score 4 + 2 together.
		assertEquals(4 + 2, GameCanvas.scoreUnits);
		raise(ORBIT, 0);
		assertEquals(4 + 2 + 2, GameCanvas.scoreUnits);
		// with the targets all down an orbit scores more
		raise(TARGET, 0);
		raise(TARGET, 1);
		raise(TARGET, 2);
		int score = GameCanvas.scoreUnits;
		raise(ORBIT, 0);
		// With the bank complete an orbit adds 10 more than its usual 2.
		assertEquals(score + 2 + 10, GameCanvas.scoreUnits);
		raise(BALL_LOST, 0);
		assertTrue(GameCanvas.ticker.text.startsWith(" " + GameCanvas.texts[55] + " = 110000 "));
	}
}
