import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	@Before
	public void start() throws Exception {
		Pinball.start();
		Pinball.mainMenu();
	}

	@Test
	public void keysWalkTheMainMenuAndChooseItsItems() {
		// The arrow and '8' both move down: two steps reach high scores.
		Pinball.press(Pinball.DOWN);
		Pinball.press('8');
		Pinball.press(Pinball.FIRE);
		assertEquals(GameCanvas.SCORES, GameCanvas.state);
		// Any key leaves the score table.
		Pinball.press('5');
		assertEquals(GameCanvas.MENU, GameCanvas.state);
		// up from the first item wraps round to the last (exit), then up to help
		Pinball.press(Pinball.UP);
		Pinball.press('2');
		Pinball.press('5');
		assertEquals(GameCanvas.HELP, GameCanvas.state);
		Pinball.press(Pinball.FIRE);
		Pinball.press(Pinball.FIRE);
		assertEquals(GameCanvas.PLAY, GameCanvas.state);
		assertTrue(Pinball.ball().captive);
		assertEquals(2, GameCanvas.extraBalls);
	}

	@Test
	public void optionMenuStartsOnTheCurrentSettingAndChangesIt() {
		GameCanvas.optionEnabled = true;
		Pinball.press(Pinball.DOWN);
		// Fire on the option item opens its ON/OFF menu; down selects OFF.
		Pinball.press(Pinball.FIRE);
		Pinball.press(Pinball.DOWN);
		Pinball.press(Pinball.FIRE);
		assertFalse(GameCanvas.optionEnabled);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
		// the cursor now starts on OFF: choosing at once keeps it off
		Pinball.press(Pinball.DOWN);
		Pinball.press(Pinball.FIRE);
		Pinball.press(Pinball.FIRE);
		assertFalse(GameCanvas.optionEnabled);
		Pinball.press(Pinball.DOWN);
		Pinball.press(Pinball.FIRE);
		Pinball.press(Pinball.UP);
		Pinball.press(Pinball.FIRE);
		assertTrue(GameCanvas.optionEnabled);
	}

	@Test
	public void softKeyPausesThePlayUntilContinue() {
		Pinball.newGame();
		Pinball.press(Pinball.FIRE);
		Pinball.frames(5);
		// The soft key pauses; frames no longer move the ball because tick updates the table only
		// in PLAY.
		Pinball.press(Pinball.SOFT);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
		int y = Pinball.ball().posY;
		Pinball.frames(10);
		assertEquals(y, Pinball.ball().posY);
		// the pause menu's option returns to the pause menu, whose first item continues
		Pinball.press(Pinball.DOWN);
		Pinball.press(Pinball.FIRE);
		Pinball.press(Pinball.FIRE);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
		Pinball.press(Pinball.FIRE);
		assertEquals(GameCanvas.PLAY, GameCanvas.state);
		Pinball.frames(2);
		// posY falls after continuing, so the launched ball moves up the table again.
		assertTrue(Pinball.ball().posY < y);
		// and its last item goes back to the main menu
		Pinball.press(Pinball.SOFT);
		// Up wraps to the pause menu's last item, which returns to the main menu, whose fire
		// starts a new game.
		Pinball.press(Pinball.UP);
		Pinball.press(Pinball.FIRE);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
		Pinball.press(Pinball.FIRE);
		assertEquals(GameCanvas.PLAY, GameCanvas.state);
	}
}
