import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class HighScoreTest {

	@Before
	public void start() throws Exception {
		Pinball.start();
		// no record: the name entry starts at AAA
		HighScoreMenu.loadHighScores(new DataInputStream(new ByteArrayInputStream(new byte[0])));
	}

	static Object table(String name) throws Exception {
		Field f = HighScoreMenu.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int score(int rank) throws Exception {
		return ((int[]) table("scores"))[rank];
	}

	static String name(int rank) throws Exception {
		return ((String[]) table("names"))[rank];
	}

	@Test
	public void qualifyingGameTakesANameIntoTheTableAndTheRecordStore() throws Exception {
		Pinball.newGame();
		GameCanvas.extraBalls = 0;
		// One unit above the top score, so the game ranks first.
		GameCanvas.scoreUnits = score(0) / 10000 + 1;
		int top = GameCanvas.scoreUnits * 10000;
		// With no extra ball, a ball falling from (82,200) is lost within 30 frames and the game
		// ends.
		Pinball.place(82, 200, 0, 20);
		Pinball.frames(30);
		assertEquals(GameCanvas.NAME, GameCanvas.state);
		// B; then A down to the last character and back up to A; then C
		Pinball.press(Pinball.UP);
		Pinball.press(Pinball.RIGHT);
		Pinball.press(Pinball.DOWN);
		Pinball.press('6');
		Pinball.press('6');
		Pinball.press('2');
		Pinball.press('2');
		Pinball.press(Pinball.LEFT);
		Pinball.press('2');
		Pinball.press(Pinball.FIRE);
		assertEquals(GameCanvas.SCORES, GameCanvas.state);
		assertEquals("BAC", name(0));
		assertEquals(top, score(0));
		// Any key leaves the score table for the menu.
		Pinball.press('0');
		assertEquals(GameCanvas.MENU, GameCanvas.state);

		// started again, the game reads the table back from the record store
		String second = name(1);
		// This higher score is only in memory; the constructor below must replace it with the
		// saved table.
		HighScoreMenu.insertHighScore(top + 10000);
		GameCanvas canvas = Pinball.canvas();
		// Constructing again rereads the record; effects is then put back to the canvas the tests
		// step.
		new GameCanvas(GameCanvas.midlet, GameCanvas.display);
		GameCanvas.effects = canvas;
		assertEquals("BAC", name(0));
		assertEquals(top, score(0));
		assertEquals(second, name(1));
	}

	@Test
	public void aScoreRanksBelowItsEqualAndOnlyAboveTheLastQualifies() throws Exception {
		// Ranks 0 to 4: five entries.
		int third = score(2), last = score(4);
		assertFalse(HighScoreMenu.qualifiesForHighScore(last));
		// Equal to the last is not enough, and inserting it changes nothing there.
		HighScoreMenu.insertHighScore(last);
		assertEquals(last, score(4));
		// An equal score goes in below its equal, under the name being entered.
		HighScoreMenu.insertHighScore(third);
		assertEquals(third, score(2));
		assertEquals(third, score(3));
		assertEquals("AAA", name(3));
		// the one that was fourth is now last, and the last has dropped off
		assertTrue(score(4) > last);
	}
}
